package androidx.viewbinding;

import android.view.View;

/** Stand-in for androidx.databinding:viewbinding (not served by the reachable registry); balloon needs it. */
public interface ViewBinding {
    View getRoot();
}
