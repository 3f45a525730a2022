/*
 * Runs as a single Robolectric test with native graphics on a 360x640 dp xhdpi screen. It resolves
 * which class to show, hosts it according to its kind, and pumps the main looper for a fixed time.
 * It then walks the view tree printing texts and renders the root view to a PNG.
 */
package brivovo.tortetor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ProcessLifecycleOwnerInitializer;
import androidx.test.core.app.ApplicationProvider;

import com.tortetor.utils.MenuHost;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import server.ApiServer;

/**
 * The start command (README): runs the app in its host, Robolectric, against the server stand-in.
 * Robolectric creates the Application; this class does the host's part of a start (the
 * lifecycle-process provider, the activity of the launcher intent, or of -Dactivity=CLASS; a
 * Fragment class is shown in a plain FragmentActivity, a View class in a plain Activity), prints the
 * texts on the screen and writes the screen to target/screen.png (of -Dbuild.dir).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {
    /**
     * Started when the class loads, before the test method runs.
     */
    static final ApiServer server = ApiServer.start();

    @Test
    public void start() throws Exception {
        Application app = ApplicationProvider.getApplicationContext();
        // Set up before any activity is built, so the process lifecycle is ready when the screen's
        // code first reaches it; the authority is the package name plus .lifecycle-process.
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer.class, app.getPackageName() + ".lifecycle-process");
        // An empty value means the launcher activity; otherwise it must be a fully qualified class
        // name.
        String name = System.getProperty("activity", "");
        // A package with no launcher activity yields null here, and the getComponent call below
        // then fails.
        Intent intent = name.isEmpty() ? app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())
                : new Intent().setClassName(app, name);
        // The class must be on the test classpath, or Class.forName throws ClassNotFoundException.
        Class<?> type = Class.forName(intent.getComponent().getClassName());
        Activity activity;
        if (Fragment.class.isAssignableFrom(type)) {
            FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
            // commitNow attaches the fragment at once, so its view exists before the looper is
            // pumped.
            host.getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, (Fragment) type.getDeclaredConstructor().newInstance()).commitNow();
            activity = host;
        } else if (View.class.isAssignableFrom(type)) {
            activity = Robolectric.buildActivity(ViewHost.class).setup().get();
            // The View class needs the (Context, AttributeSet) constructor a layout inflater uses;
            // it gets the host activity and null attributes.
            activity.setContentView((View) type.getConstructor(Context.class, AttributeSet.class).newInstance(activity, null));
        } else {
            // Anything else must be an Activity, or asSubclass throws ClassCastException; the
            // intent is passed so its extras reach the screen.
            activity = Robolectric.buildActivity(type.asSubclass(Activity.class), intent).setup().get();
        }
        // Each round runs everything posted so far and then waits 20 ms, so work posted from other
        // threads during a wait runs in the next round; 100 rounds of 20 ms.
        for (int i = 0; i < 100; i++) { // two seconds for the server's answers
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // The root of the decor view covers the whole window, not only the content.
        View screen = activity.getWindow().getDecorView().getRootView();
        System.out.println("Screen of " + type.getName() + ":");
        printTexts(screen);
        // The size comes from the layout pass done during setup; a zero width or height would make
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File png = new File(System.getProperty("build.dir", "target"), "screen.png");
        // A relative build.dir resolves against the working directory, and mkdirs' result is
        // ignored.
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture of the screen: " + png.getAbsolutePath());
    }

    /** A plain Activity for a View class; it takes the notices of a menu (GTMenu) shown in it, as the menu's host would. */
    public static class ViewHost extends Activity implements MenuHost {
        /**
         * Ignores the notice; implementing MenuHost is all this class needs to do.
         */
        @Override
        public void setMenuOpen(boolean open) {
        }
    }

    private static void printTexts(View view) {
        // Views that are INVISIBLE or GONE are skipped together with everything beneath them.
        if (view.getVisibility() != View.VISIBLE) return;
        // Buttons and edit fields count too, being TextViews, while empty texts are skipped.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        // Children are visited depth-first in child order, so the output follows the view tree.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
