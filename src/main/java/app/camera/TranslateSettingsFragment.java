/*
 * Shows the language list and, only when the app name is "original", a switch for automatic
 * translation. The switch starts from the "translate" preference read when the fragment is
 * constructed. Each change updates the fragment's field and writes the new value back through
 * TorteTor.setGlobalBoolean. The language section view is hidden in every case.
 */
package app.camera;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;

import app.resources.Ids;
import app.resources.Layouts;

import com.tortetor.utils.TorteTor;
import com.tortetor.utils.TextUtilsKt;

import kotlin.text.StringsKt;

/** Language list with a switch that turns automatic translation on or off. */
public final class TranslateSettingsFragment extends Fragment {
    private ListView languageList;
    private LanguageAdapter languageAdapter;
    private View translationView;
    private TextView translationLabel;
    private SwitchCompat translationSwitch;

    /**
     * Read once when the fragment is constructed, so changes saved elsewhere after that are not
     * seen until a new fragment is made.
     */
    private boolean translateEnabled = TorteTor.getBooleanPref("translate", false);

    public static final boolean isTranslateEnabled(TranslateSettingsFragment fragment){
        return fragment.translateEnabled;
    }

    public static final void setTranslateEnabled(TranslateSettingsFragment fragment, boolean enabled) {
        fragment.translateEnabled = enabled;
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(Layouts.fragmentTranslateSettings, container, false);
        languageList = root.findViewById(Ids.languageList);
        languageAdapter = new LanguageAdapter(requireContext());
        languageList.setAdapter(languageAdapter);

        translationView = root.findViewById(Ids.translateView);
        translationLabel = root.findViewById(Ids.translateLabel);
        translationSwitch = root.findViewById(Ids.translateSwitch);

        // For any other app name the whole translation row is hidden and no listener is attached.
        if(!TorteTor.appName.equals("original")) {
            translationView.setVisibility(View.GONE);
        }
        else {
            // Takes the localized "TranslateTo" text and replaces each "_" with the localized name
            // of the current language.
            translationLabel.setText(StringsKt.replace(TextUtilsKt.getLocalizedString("TranslateTo"), "_", TextUtilsKt.getLocalizedString(LanguageAdapter.currentLanguage.getName()), false));
            translationSwitch.setChecked(TranslateSettingsFragment.isTranslateEnabled(this));
            translationSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                    // The field is updated first and then saved, so the stored value matches what
                    // the switch shows.
                    setTranslateEnabled(TranslateSettingsFragment.this, checked);
                    TorteTor.setGlobalBoolean("translate", isTranslateEnabled(TranslateSettingsFragment.this));
                }
            });
        }
        // The language view is hidden whichever branch ran above.
        root.findViewById(Ids.languageView).setVisibility(View.GONE);
        return root;
    }
}
