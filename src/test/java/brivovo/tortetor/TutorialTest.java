/*
 * Robolectric tests of the tutorial pages and of the voice, language and translate settings.
 * Shared helpers start activities from intents, host fragments in a plain FragmentActivity, store
 * int settings, and count the requests the class-wide server has received on a path. await pumps
 * the main looper until a condition holds. The app writes settings in the background and the
 * server answers from other threads, so checks of stored values and of requests go through await
 * rather than running at once.
 */
package brivovo.tortetor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.test.core.app.ApplicationProvider;

import app.camera.LanguageAdapter;
import app.camera.LanguageEntry;
import app.camera.TranslateSettingsFragment;
import com.tortetor.billing.PurchasePopupActivity;
import com.tortetor.settings.LanguageActivity;
import com.tortetor.utils.TorteTor;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowTextToSpeech;

import server.ApiServer;
import server.VoiceRoutes;

@RunWith(RobolectricTestRunner.class)
public class TutorialTest {
    /**
     * Its requests list and VoiceRoutes.synthesized are read to see what the app asked for.
     */
    static final ApiServer server = ApiServer.start();
    final Application app = ApplicationProvider.getApplicationContext();
    final SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
    /**
     * The same sensor object is registered in device() and used by magnet() to send readings.
     */
    final Sensor magnetometer = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);

    /** The host's device: a magnetometer, and sounds that play. */
    @Before
    public void device() {
        // Only a magnetometer is added, so there is no proximity sensor, which the tutorial walk
        // relies on.
        shadowOf(sensors).addSensor(magnetometer);
        // Every data source gets an empty MediaInfo, so players accept any source and play.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        // Up to 250 rounds of idle plus 20 ms, about 5 s, ending early once the condition holds.
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // Checked once more, so a timeout fails the test instead of returning quietly.
        assertTrue(condition.getAsBoolean());
    }

    @SuppressWarnings("unchecked")
    static <T extends Activity> T start(Intent intent) throws Exception {
        // The class comes from the intent's component, so the intent must name a class explicitly;
        // T is whatever the caller assigns to.
        return Robolectric.buildActivity((Class<T>) Class.forName(intent.getComponent().getClassName()), intent).setup().get();
    }

    /** Stores an int setting and waits until it can be read (the app writes settings in the background). */
    static void store(String key, int value) throws InterruptedException {
        // The wait uses -1 as its default, so storing -1 itself would pass at once without proving
        // the write.
        TorteTor.setIntPrefGlobal(key, value);
        await(() -> TorteTor.getIntPrefDefault(key, -1) == value);
    }

    long requests(String path) {
        // Counts every request to this exact path across the whole class run, so tests compare
        // counts taken before and after.
        return server.requests.stream().filter(request -> request.path.equals(path)).count();
    }

    FragmentActivity show(Fragment fragment) {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // commitNow makes the fragment's views findable right after this returns.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        return host;
    }

    @Test
    public void tutorialWalksItsPagesThroughVoiceSelectionAndMarksItselfShown() throws Exception {
        Activity screen = start(new Intent(app, TutorialActivity.class));
        List<Object> walked = new ArrayList<>();
        // A baseline, since other tests in the run may already have checked in.
        long checkIns = requests("/checkin");
        // Each pass records the page, presses the progress button and starts whatever activity the
        // press launched, until a press starts nothing.
        while (true) {
            if (screen instanceof TutorialActivity) {
                walked.add(((TutorialActivity) screen).currentPage);
            } else {
                // Any non-tutorial screen is taken to be voice selection, and its normal voice is
                // picked once the button becomes visible.
                Activity voices = screen;
                walked.add("voices");
                await(() -> voices.findViewById(R.id.normalVoice).getVisibility() == View.VISIBLE);
                voices.findViewById(R.id.normalVoice).performClick();
            }
            screen.findViewById(R.id.tutorialProgressButton).performClick();
            // getNextStartedActivity consumes the intent; no intent, or one with no component,
            // ends the walk.
            Intent next = shadowOf(screen).getNextStartedActivity();
            if (next == null || next.getComponent() == null) break;
            // Every step finishes the screen it leaves.
            assertTrue(screen.isFinishing());
            screen = start(next);
        }
        // no proximity sensor: page 2 is skipped; the final page asks for camera and microphone
        assertEquals(Arrays.asList(0, 1, 3, 4, 5, "voices", 6, 7), walked);
        // The last screen is page 7, whose final press asked for permissions, CAMERA among them.
        assertTrue(Arrays.asList(shadowOf(screen).getLastRequestedPermission().requestedPermissions).contains(Manifest.permission.CAMERA));
        assertTrue(screen.isFinishing());
        // Both are awaited, since the flag write and the check-in request can land after the click
        // returns.
        await(() -> TorteTor.getBooleanPref("hasShownTutorial", false));
        await(() -> requests("/checkin") > checkIns);
        // shown once: a later start closes at once
        assertTrue(start(new Intent(app, TutorialActivity.class)).isFinishing());
    }

    @Test
    public void magnetReadingPastTheThresholdAlertsOnce() throws Exception {
        // paused and resumed (screen off and on): the page listens and speaks again
        TutorialActivity page = Robolectric.buildActivity(TutorialActivity.class, new Intent(app, TutorialActivity.class).putExtra("page", 4)).setup().pause().resume().get();
        // The pause and resume must leave textToSpeech in place and the magnet view shown.
        assertNotNull(page.textToSpeech);
        assertEquals(View.VISIBLE, page.magnetView.getVisibility());
        // calibration ends after 500 readings: a field of about 47 sets the threshold to 56
        for (int i = 0; i <= 501; i++) magnet(30, 30, 20);
        // Each reading is (30, 30, 20), whose magnitude is √2200 ≈ 46.9; the loop sends 502
        // readings, so calibration has ended before this check.
        assertEquals(56, page.threshold);
        assertFalse(page.magnetView.calibrating);
        assertFalse(page.alertPlayer.isPlaying());
        // (60, 50, 20) has magnitude √6500 ≈ 80.6, above 56, so the alert starts.
        magnet(60, 50, 20);
        assertTrue(page.alertPlayer.isPlaying());
        assertTrue(page.magnetView.alertActive);
        page.alertPlayer.stop();
        // (61, 50, 20), √6621 ≈ 81.4, is still above the threshold, yet the stopped player stays
        // silent: the alert sounds once, not on every reading.
        magnet(61, 50, 20);
        assertFalse(page.alertPlayer.isPlaying());
    }

    void magnet(float x, float y, float z) {
        // Goes to every listener registered with the shadow manager, which includes the page while
        // it listens.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(magnetometer, new float[]{x, y, z}).build());
    }

    @Test
    public void voiceChoicesAreStoredAndDynamicIsForSubscribersOnly() throws Exception {
        // Starts from Dynamic, so the click below has to change the stored mode to Classic.
        store("VoiceMode", DisplayMode.Dynamic.getCode());
        VoiceSelectionActivity screen = Robolectric.buildActivity(VoiceSelectionActivity.class).setup().pause().resume().get();
        // The last engine created must still be running after the pause and resume.
        assertFalse(shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).isShutdown());
        await(() -> screen.findViewById(R.id.normalVoice).getVisibility() == View.VISIBLE);
        // The dynamic button stays gone for this user.
        assertEquals(View.GONE, screen.findViewById(R.id.dynamicVoice).getVisibility());
        screen.findViewById(R.id.normalVoice).performClick();
        await(() -> TorteTor.getIntPrefDefault("VoiceMode", -1) == DisplayMode.Classic.getCode());

        // the custom (whisper) voice stores its defaults and plays a sample the server speaks
        int spoken = VoiceRoutes.synthesized.size();
        // spoken is the list size before the click, so the sample this click causes sits at that
        // index.
        screen.findViewById(R.id.creepyVoice).performClick();
        await(() -> TorteTor.getIntPrefDefault("VoiceMode", -1) == DisplayMode.Custom.getCode()
                && TorteTor.getStringGlobal("VoiceId", "").equals("Whisper"));
        await(() -> VoiceRoutes.synthesized.size() > spoken);
        // The first request synthesized after the click.
        JSONObject sample = VoiceRoutes.synthesized.get(spoken);
        assertEquals("en-US", sample.getString("languageCode"));
        assertTrue(sample.getBoolean("whisper"));
    }

    @Test
    public void voiceSettingsReadAndSavePitchAndSpeed() throws Exception {
        // what voice selection stores for the custom voice
        store("VoiceMode", DisplayMode.Custom.getCode());
        // Speed and pitch are set directly, as voice selection would set them, and then awaited.
        TorteTor.setGlobalFloat("VoiceSpeed", 0.9f);
        TorteTor.setGlobalFloat("VoicePitch", 1.0f);
        // Exact equality holds because the same float literal is stored and read back.
        await(() -> TorteTor.getFloatPref("VoiceSpeed", 0) == 0.9f && TorteTor.getFloatPref("VoicePitch", 0) == 1.0f);
        FragmentActivity host = show(new VoiceSettingsFragment());
        // The voicesSpinner going away is taken as the load having finished before the sliders are
        // read.
        await(() -> host.findViewById(R.id.voicesSpinner).getVisibility() == View.GONE);
        SeekBar pitch = host.findViewById(R.id.PitchSlider);
        SeekBar speed = host.findViewById(R.id.SpeedSlider);
        // Pitch 1.0 and speed 0.9 both sit at 500; the moves below show pitch 750 reads 1.15 and
        // speed 250 reads 0.7, so 250 steps are worth 0.15 of pitch and 0.2 of speed.
        assertEquals(500, pitch.getProgress());
        assertEquals(500, speed.getProgress());
        assertEquals(3, ((android.widget.Spinner) host.findViewById(R.id.voiceSpinner)).getCount());

        pitch.setProgress(750);
        // Progress is set first, then the end-of-drag callback is called by hand, as lifting a
        // finger would call it.
        shadowOf(pitch).getOnSeekBarChangeListener().onStopTrackingTouch(pitch);
        speed.setProgress(250);
        shadowOf(speed).getOnSeekBarChangeListener().onStopTrackingTouch(speed);
        // Compared within 0.001 because the values are computed from progress in float.
        await(() -> Math.abs(TorteTor.getFloatPref("VoicePitch", 0) - 1.15f) < 0.001f
                && Math.abs(TorteTor.getFloatPref("VoiceSpeed", 0) - 0.7f) < 0.001f);
        // testing the whisper voice speaks the first server voice, whispered, and releases its player
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Every MediaPlayer created from here on is recorded, so the test can follow the one the
        // test sound uses.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        int spoken = VoiceRoutes.synthesized.size();
        host.findViewById(R.id.testSoundButton).performClick();
        await(() -> VoiceRoutes.synthesized.size() > spoken);
        assertEquals("en-US-Voice-A", VoiceRoutes.synthesized.get(spoken).getString("voice"));
        assertTrue(VoiceRoutes.synthesized.get(spoken).getBoolean("whisper"));
        // Exactly one player is created for the sample.
        await(() -> players.size() == 1);
        // Advances two seconds of looper time, not real time, so the sample finishes and the
        // player reaches END, the state after release.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());

        // the dynamic voice is not kept for a non-subscriber, who is shown the upgrade
        ViewGroup modes = host.findViewById(R.id.voiceModePicker);
        // Mode buttons are taken by position, so the children of voiceModePicker must be ordered
        // by mode code.
        modes.getChildAt(DisplayMode.Dynamic.getCode()).performClick();
        assertEquals(View.VISIBLE, host.findViewById(R.id.premiumView).getVisibility());
        // The sleep gives a background write time to land, so the next check shows the mode really
        // stayed Custom and hadn't just not changed yet.
        Thread.sleep(300);
        assertEquals(DisplayMode.Custom.getCode(), TorteTor.getIntPrefDefault("VoiceMode", -1));
        modes.getChildAt(DisplayMode.Classic.getCode()).performClick();
        await(() -> TorteTor.getIntPrefDefault("VoiceMode", -1) == DisplayMode.Classic.getCode());
        // Switching to Classic hides the pitch controls.
        assertEquals(View.GONE, host.findViewById(R.id.pitchView).getVisibility());
    }

    @Test
    public void voiceSettingsShowAgainWhenAReloadSucceedsAndStopTheirEngine() throws Exception {
        // the server has no Thai voices: the load shows its error
        LanguageEntry language = LanguageAdapter.currentLanguage;
        // currentLanguage is static, so the earlier value is held in language and put back further
        // down.
        LanguageAdapter.currentLanguage = new LanguageEntry("th", "Thai", 0, new Locale("th", "TH"));
        ActivityController<FragmentActivity> host = Robolectric.buildActivity(FragmentActivity.class).setup();
        VoiceSettingsFragment settings = new VoiceSettingsFragment();
        host.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, settings).commitNow();
        View modeView = host.get().findViewById(R.id.modeView);
        // modeView going GONE is how the failed load shows.
        await(() -> modeView.getVisibility() == View.GONE);
        // back with a language that has voices
        LanguageAdapter.currentLanguage = language;
        // Pausing and resuming runs the load again with the restored language.
        host.pause().resume();
        // Voices present and the spinner hidden together mark a finished reload.
        await(() -> settings.getVoices().length > 0 && settings.voicesSpinner.getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, modeView.getVisibility());
        assertEquals(View.VISIBLE, settings.modeIcon.getVisibility());
        // leaving the settings shuts their speech engine down
        TextToSpeech engine = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // commitNow runs the fragment's teardown at once, so the shutdown can be checked right
        // after.
        host.get().getSupportFragmentManager().beginTransaction().remove(settings).commitNow();
        assertTrue(shadowOf(engine).isShutdown());
    }

    @Test
    public void lockedLanguageOpensThePurchasePopup() throws Exception {
        // the device speaks English; the server also offers French
        TorteTor.setSupportedLanguages(new String[]{"en", "fr"});
        // With English and French supported, the list has two rows.
        LanguageActivity screen = start(new Intent(app, LanguageActivity.class));
        // The list is taken as the content view's first child, so the screen's content must be
        // that ListView.
        ListView list = (ListView) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(2, list.getAdapter().getCount());

        // getView builds a fresh row for position 1, French, so the click only works if the
        // adapter sets its listener on the row itself.
        list.getAdapter().getView(1, null, list).performClick();
        Intent popup = shadowOf(screen).getNextStartedActivity();
        assertEquals(PurchasePopupActivity.class.getName(), popup.getComponent().getClassName());
        // The popup's title is the localized text for DictionaryLanguageErrorTitle.
        assertEquals(TorteTor.getLocalizedString(app, "DictionaryLanguageErrorTitle"), popup.getStringExtra("title"));
        // The screen stays open behind the popup.
        assertFalse(screen.isFinishing());

        // Position 0, English, is open to this user: the click closes the screen and stores en.
        list.getAdapter().getView(0, null, list).performClick();
        assertTrue(screen.isFinishing());
        await(() -> TorteTor.getStringGlobal("languageCode", "").equals("en"));
    }

    @Test
    public void translateSwitchStoresItsValue() throws Exception {
        FragmentActivity host = show(new TranslateSettingsFragment());
        SwitchCompat translate = host.findViewById(R.id.translateSwitch);
        // Starts unchecked in a fresh run.
        assertFalse(translate.isChecked());
        translate.performClick();
        await(() -> TorteTor.getBooleanPref("translate", false));
        translate.performClick();
        // The two awaits use opposite defaults, so neither can pass on a missing value: the first
        // needs true stored, this one needs false stored.
        await(() -> !TorteTor.getBooleanPref("translate", true));
    }
}
