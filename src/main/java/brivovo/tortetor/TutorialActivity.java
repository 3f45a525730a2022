/*
 * Runs a multi-page tutorial in which each page is a separate instance of this activity, started
 * with a "page" intent extra that selects an entry of the pages table for its localized title,
 * description, button text and image. Some pages also run a live demo. onCreate creates the sound
 * players and calls initSensors, which starts text-to-speech and registers one motion sensor plus
 * a proximity sensor. onSensorChanged turns motion readings into a calibrated magnitude threshold
 * that drives the magnet view and an alert sound, and turns proximity readings into the proximity
 * view's state. onClick moves to the next page, hands off to VoiceSelectionActivity before page 6,
 * and on the last page records that the tutorial was shown. onPause releases text-to-speech and
 * all listeners, and onResume sets them up again.
 */
package brivovo.tortetor;

import app.camera.LanguageAdapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.widget.ImageView;
import android.widget.TextView;

import com.tortetor.utils.TorteTor;
import com.tortetor.utils.TutorialHelper;

import compat.DrawableLoader;

import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class TutorialActivity extends Activity implements SensorEventListener, TextToSpeech.OnInitListener {

    /**
     * Title, description and button text are keys passed to TorteTor.getLocalizedString. An imageResId of
     * -1 means the page shows no image.
     */
    private static class TutorialPage {
        final String title;
        final String description;
        final String buttonText;
        final int imageResId;

        public TutorialPage(String title, String description, String buttonText, int imageResId) {
            this.title = title;
            this.description = description;
            this.buttonText = buttonText;
            this.imageResId = imageResId;
        }
    }

    /**
     * Index order matters: onCreate and onClick test indices 1 (dictionary demo), 2 (proximity), 3
     * (sound wave), 4 (magnet), 6 (hand-off) and 7 (final page), so inserting or reordering
     * entries shifts those behaviors.
     */
    public final static TutorialPage[] pages = new TutorialPage[] {
            new TutorialPage("TutorialTitleWelcome", "TutorialDescriptionWelcome", "Next", R.drawable.original_symbol),
            new TutorialPage("TutorialTitleDictionary", "TutorialDescriptionDictionary", "Next", R.drawable.original_symbol),
            new TutorialPage("TutorialTitleProximity", "TutorialDescriptionProximity", "Next", -1),
            new TutorialPage("Visualizer", "TutorialDescriptionSound", "Next", -1),
            new TutorialPage("Magnetometer", "TutorialDescriptionMagnet", "Next", R.drawable.magnet_ghost),
            new TutorialPage("Debunking your evidence", "DebunkTipOriginal", "Next", R.drawable.ic_baseline_saved_search_24),
            new TutorialPage("TutorialTitlePermissions", "TutorialDescriptionPermission", "Next", R.drawable.ic_baseline_lock_24),
            new TutorialPage("YoureReadySLS", "TutorialOriginalEnd", "Next", R.drawable.thumbs_up_fill),
    };

    /**
     * Index into pages, read from the launching intent's "page" extra in onCreate; it is 0 when
     * the extra is absent.
     */
    int currentPage = 0;

    DictionaryView dictionaryView;
    ProximityView proximityView;
    SoundWaveView soundWaveView;
    MagnetView magnetView;

    MediaPlayer alertPlayer;
    MediaPlayer proximityPlayer;

    TextToSpeech textToSpeech;
    /**
     * Set only by onInit on success and cleared in onPause; applyLanguage and announceHello check
     * it before using textToSpeech.
     */
    boolean ttsReady = false;

    SensorManager sensorManager = null;
    Sensor magnetSensor = null;
    Sensor accelerometerSensor = null;
    Sensor gyroSensor = null;

    /**
     * Null when there is no usable proximity sensor, which makes onClick skip page 2.
     */
    Sensor proximitySensor = null;

    /**
     * Cleared when magnetometer, accelerometer and gyroscope are all missing; page 1 then shows an
     * alert instead of its demo.
     */
    boolean hasEnvironmentSensors = true;

    //AVG
    double lastMagnitude;
    /**
     * Running statistics for the current calibration window, reset by resetCalibration and at each
     * recalibration interval.
     */
    double averageMagnitude = 0;
    double minMagnitude = 0;
    double maxMagnitude = 0;
    double magnitudeSum = 0;
    /**
     * Samples in the current window; 0 marks a window start, where the next reading seeds min, max
     * and the start time.
     */
    int sampleCount = 0;
    long calibrationStartTime = 0;
    /**
     * Starts true, so the first readings after registration calibrate before any alert can fire.
     */
    boolean calibrating = true;
    final int calibrationSampleLimit = 100;

    //threshold
    int threshold = 0;
    /**
     * Edge latch: set when a reading rises above threshold so the alert fires once per crossing,
     * and cleared when a reading drops below it.
     */
    boolean wasAboveThreshold = false;
    /**
     * Becomes true after the first completed window; later windows then move only baseline and
     * threshold and keep the bounds.
     */
    boolean calibrated = false;
    final int sampleWindow = 10;
    double baseline = 0;
    double lowBound = 0;
    double highBound = 0;
    /**
     * Time the last window ended; once Config.MAGNET_CALIBRATION_INTERVAL has passed,
     * onSensorChanged opens a new sampling window.
     */
    long lastCalibrationTime = 0;

    /**
     * Completion callback handed to TorteTor.checkIn when the tutorial ends; it does nothing.
     */
    private static void noOp() {
    }

    /**
     * Callback of the no-sensors alert on page 1; terminates the whole process with status 1.
     */
    private static void exitApp() {
        System.exit(1);
    }

    /**
     * Runs on the UI thread 2 seconds after page 1 opens. If text-to-speech is not ready
     * yet, the alert sound plays instead.
     */
    private void announceHello() {

        dictionaryView.showWord(this, TorteTor.getLocalizedString(this, "Hello"), TorteTor.getLocalizedString(this, "Hello"));

        if (ttsReady) {
            try {
                // QUEUE_ADD appends to anything already queued; the localized word also serves as
                // the utterance ID.
                textToSpeech.speak(TorteTor.getLocalizedString(this,"Hello"), TextToSpeech.QUEUE_ADD, null, TorteTor.getLocalizedString(this,"Hello"));
            } catch (Exception ignored) {
            }
        } else {
            // Fallback sound when speech is not ready, skipped while the alert is still playing so
            // it is not restarted.
            if (!alertPlayer.isPlaying()) {
                try {
                    // MediaPlayer.create hands back an already prepared player, so prepare can
                    // throw here; the error is ignored and start still runs.
                    alertPlayer.prepare();
                } catch (Exception ignored) {
                }
                alertPlayer.start();
            }
        }
    }

    /**
     * Runs on the UI thread 8 seconds after page 1 opens and only shows text, with no speech or
     * sound.
     */
    private void announceListening() {
        dictionaryView.showWord(this, TorteTor.getLocalizedString(this,"Listening"), TorteTor.getLocalizedString(this,"Listening"));
    }

    /**
     * Posted to the UI thread by onSensorChanged when the first calibration window completes.
     */
    private void deactivateMagnet() {
        magnetView.setCalibrating(false);
    }

    /**
     * Starts a fresh first calibration: clearing calibrated makes the next finished window
     * recompute the bounds as well as the threshold. magnetView is still null when initSensors
     * runs from onCreate, before the view lookup, hence the check.
     */
    public void resetCalibration() {
        calibrated = false;
        calibrating = true;

        sampleCount = 0;

        minMagnitude = 0;
        maxMagnitude = 0;
        averageMagnitude = 0;
        magnitudeSum = 0;

        if (magnetView != null) {
            magnetView.setCalibrating(true);
        }
    }

    /**
     * Does nothing until speech reports ready; the call in onCreate comes before textToSpeech
     * exists, so onInit calls this again once initialization succeeds.
     */
    public void applyLanguage() {
        if (ttsReady && textToSpeech != null) {

            Locale locale;

            // Throws NullPointerException if no language has been selected yet.
            Objects.requireNonNull(LanguageAdapter.currentLanguage);
            // Maps the app's language code to a speech locale; any code not listed falls back to
            // Locale.US.
            switch (LanguageAdapter.currentLanguage.getCode()) {
                case "ar" -> locale = new Locale("ar", "SA");
                case "cs" -> locale = new Locale("cs", "CZ");
                case "da" -> locale = new Locale("da", "DA");
                case "de" -> locale = Locale.GERMAN;
                case "el" -> locale = new Locale("el", "GR");
                case "es" -> locale = new Locale("spa", "ESP");
                case "fi" -> locale = new Locale("fi", "FI");
                case "fr" -> locale = Locale.FRENCH;
                case "he" -> locale = new Locale("he", "IL");
                case "hi" -> locale = new Locale("hi", "IN");
                case "hr" -> locale = new Locale("hr", "HR");
                case "id" -> locale = new Locale("id", "ID");
                case "it" -> locale = Locale.ITALIAN;
                case "ja" -> locale = Locale.JAPANESE;
                case "ko" -> locale = Locale.KOREAN;
                case "ms" -> locale = new Locale("ms", "MS");
                case "nb" -> locale = new Locale("nb", "NB");
                case "nl" -> locale = new Locale("nl", "NL");
                case "pl" -> locale = new Locale("pl", "PL");
                case "pt" -> locale = new Locale("pt", "PT");
                case "ro" -> locale = new Locale("ro", "RO");
                case "rs" -> locale = new Locale("rs", "RS");
                case "sv" -> locale = new Locale("sv", "SV");
                case "th" -> locale = new Locale("th", "TH");
                case "tl" -> locale = new Locale("tl", "PH");
                case "tr" -> locale = new Locale("tr", "TR");
                case "vi" -> locale = new Locale("vi", "VI");
                case "zh" -> locale = Locale.CHINESE;
                default -> locale = Locale.US;
            }

            try {
                // Uses the mapped locale only if the engine reports it available, with or without
                // a country match; otherwise it uses US English. Engine errors are swallowed,
                // leaving the current language.
                if (textToSpeech.isLanguageAvailable(locale) == TextToSpeech.LANG_COUNTRY_AVAILABLE
                        || textToSpeech.isLanguageAvailable(locale) == TextToSpeech.LANG_AVAILABLE) {
                    textToSpeech.setLanguage(locale);
                } else {
                    textToSpeech.setLanguage(Locale.US);
                }
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Creates a new speech engine, which becomes ready later through onInit, and registers
     * listeners. Only one motion sensor is registered, preferring magnetometer, then
     * accelerometer, then gyroscope, and all three feed the same magnitude logic in
     * onSensorChanged. Called from onCreate and, after onPause, from onResume.
     */
    public void initSensors() {
        textToSpeech = new TextToSpeech(this, this);

        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);

        // Without a sensor service, hasEnvironmentSensors stays true and no listener is
        // registered.
        if (sensorManager == null)
            return;

        magnetSensor = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        accelerometerSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        gyroSensor = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);

        if (magnetSensor == null && accelerometerSensor == null && gyroSensor == null) {
            hasEnvironmentSensors = false;
        }

        // Skips sensors whose name contains "palm"; among the rest, the last one listed wins.
        for (Sensor proxSensor : sensorManager.getSensorList(Sensor.TYPE_PROXIMITY)) {
            if (proxSensor.getName().toLowerCase().contains("palm")) {
                continue;
            }
            proximitySensor = proxSensor;
        }

        if (magnetSensor != null) {
            sensorManager.registerListener(this, magnetSensor, SensorManager.SENSOR_DELAY_UI);
            // Every registration restarts calibration, so a resume after a pause calibrates from
            // scratch.
            resetCalibration();
        } else {

            if (accelerometerSensor != null) {
                sensorManager.registerListener(this, accelerometerSensor, SensorManager.SENSOR_DELAY_UI);
            } else if (gyroSensor != null) {
                sensorManager.registerListener(this, gyroSensor, SensorManager.SENSOR_DELAY_UI);
            }
        }

        if (proximitySensor != null) {
            // Proximity uses the normal delay, while the motion sensor uses the faster UI delay.
            sensorManager.registerListener(this, proximitySensor, SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    /**
     * Copies the latest reading, the bounds and the threshold into the view, truncated to ints.
     * readingRange is fixed at 100, the span that the first calibration puts between lowBound and
     * highBound.
     */
    void updateMagnetView() {

        magnetView.reading = (int) lastMagnitude;
        magnetView.minReading = (int) lowBound;
        magnetView.maxReading = (int) highBound;
        magnetView.targetReading = threshold;
        magnetView.readingRange = 100;
        magnetView.updateLayout();
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {
    }

    /**
     * Moves forward by starting a new instance for the next page and finishing this one. Examples:
     * from page 1 with no proximity sensor, page goes 2 then 3; from page 5, page 6 opens
     * VoiceSelectionActivity instead; from page 7, page 8 reaches pages.length and ends the
     * tutorial.
     */
    public void onClick(View view) {
        int page = currentPage + 1;

        if (page >= pages.length) {
            // Persisting this flag makes onCreate finish at once on later launches.
            TorteTor.setGlobalBoolean("hasShownTutorial", true);
            TorteTor.checkIn(
                    true,
                    false,
                    TutorialActivity::noOp
            );
            finish();
            return;
        }

        if (page == 2 && proximitySensor == null) {
            page++;
        }

        if (page == 6) {

            Intent intent = new Intent(
                    TutorialActivity.this,
                    VoiceSelectionActivity.class
            );

            // The no-animation flag together with overridePendingTransition(0, 0) makes the page
            // swap instant.
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            intent.putExtra("tutorial", true);
            startActivity(intent);
            overridePendingTransition(0, 0);
            finish();
        } else {
            Intent intent = new Intent(
                    TutorialActivity.this,
                    TutorialActivity.class
            );
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            intent.putExtra(
                    "page",
                    page
            );
            startActivity(intent);
            overridePendingTransition(0, 0);
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.tutorial_activity);

        alertPlayer = MediaPlayer.create(this, R.raw.alert);
        proximityPlayer = MediaPlayer.create(this, R.raw.proximityfade);

        applyLanguage();

        overridePendingTransition(0, 0);

        // Sensors and speech are set up even when the tutorial was already shown, because finish
        // below does not stop the rest of onCreate.
        initSensors();

        // finish() returns normally, so the remaining setup still runs before the activity closes.
        if (TorteTor.getBooleanPref("hasShownTutorial", false)) {
            finish();
        }

        // On API 30 and later only the navigation bar is hidden, and a swipe brings it back; older
        // versions use the fullscreen flag instead, which hides the status bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            getWindow().setDecorFitsSystemWindows(false);

            if (getWindow().getInsetsController() != null) {
                getWindow().getInsetsController().setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
                getWindow().getInsetsController().hide(WindowInsets.Type.navigationBars());
            }
        } else {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
        }

        getWindow().setNavigationBarColor(getColor(R.color.colorBlack));

        // Must be 0 to 7, since the pages lookups below index the array directly.
        currentPage = getIntent().getIntExtra("page", 0);
        ((TextView) findViewById(R.id.tutorialDescription)).setText(
                TorteTor.getLocalizedString(
                        this,
                        pages[currentPage].description
                ));
        ((TextView) findViewById(R.id.tutorialTitle)).setText(TorteTor.getLocalizedString(
                this,
                pages[currentPage].title)
        );

        ((TextView) findViewById(R.id.tutorialProgressButton)).setText(
                TorteTor.getLocalizedString(
                        this,
                        pages[currentPage].buttonText
                ));

        // -1 hides the image. Otherwise the image is shown only when the resource's type is
        // drawable, and any other type leaves the image view as the layout set it.
        if (pages[currentPage].imageResId == -1) {
            findViewById(R.id.tutorialImage).setVisibility(View.GONE);
        } else if (getResources().getResourceTypeName(pages[currentPage].imageResId).equals("drawable")) {
            findViewById(R.id.tutorialImage).setVisibility(View.VISIBLE);
            ((ImageView) findViewById(R.id.tutorialImage)).setImageDrawable(DrawableLoader.getDrawable(this, pages[currentPage].imageResId));
        }

        dictionaryView = findViewById(R.id.tutorialDictionaryView);
        // Page 1 dictionary demo: shows the localized Hello and then Listening words on a timer.
        if (currentPage == 1) {

            if (!hasEnvironmentSensors) {
                TorteTor.showAlertCallback(
                        this,
                        "NoEnviroSensorsErrorMainScreen",
                        TutorialActivity::exitApp
                );
            } else {

                dictionaryView.setVisibility(View.VISIBLE);

                // One single-thread scheduler, shut down once both are queued (they still run).
                // Hello shows at 2 seconds and Listening at 8 seconds.
                ScheduledExecutorService announcer = Executors.newSingleThreadScheduledExecutor();
                announcer.schedule(() -> runOnUiThread(this::announceHello), 2000, TimeUnit.MILLISECONDS);

                announcer.schedule(() -> runOnUiThread(this::announceListening), 8000, TimeUnit.MILLISECONDS);
                announcer.shutdown();
            }
        }

        magnetView = findViewById(R.id.tutorialMagnetView);
        // On page 4 without a magnetometer, the live magnet view gives way to a missing-sensor
        // title, description and static image; the button text stays the page's own.
        if (currentPage == 4) {
            if (magnetSensor != null) {
                magnetView.setVisibility(View.VISIBLE);
            } else {
                magnetView.setVisibility(View.GONE);

                ((TextView) findViewById(R.id.tutorialTitle)).setText(TorteTor.getLocalizedString(this, "MissingSensors"));
                ((TextView) findViewById(R.id.tutorialDescription)).setText(TorteTor.getLocalizedString(this, "NoMagnetometerTutorial"));
                ((TextView) findViewById(R.id.tutorialProgressButton)).setText(TorteTor.getLocalizedString(this, pages[currentPage].buttonText));

                findViewById(R.id.tutorialImage).setVisibility(View.VISIBLE);
                ((ImageView) findViewById(R.id.tutorialImage)).setImageDrawable(DrawableLoader.getDrawable(this, R.drawable.mag_on));
            }
        }

        proximityView = findViewById(R.id.tutorialProximityView);
        if (currentPage == 2) {
            // Page 2 reveals the proximity demo, which onSensorChanged updates from proximity
            // readings.
            findViewById(R.id.proximityContainer).setVisibility(View.VISIBLE);
            proximityView.setVisibility(View.VISIBLE);
        }

        soundWaveView = findViewById(R.id.tutorialSoundWaveView);
        if (currentPage == 3) {
            findViewById(R.id.soundWaveContainer).setVisibility(View.VISIBLE);
            soundWaveView.setVisibility(View.VISIBLE);

            // Page 3 runs the sound wave view in random mode, which motion events also keep
            // switched on.
            soundWaveView.enableRandomMode();
        }

        if (currentPage == 7) {
            // The final page's extra behavior is left to TutorialHelper.
            TutorialHelper.handleFinalPage(this);
        }
    }

    /**
     * Callback from the speech engine created in initSensors. On failure ttsReady stays false, and
     * announceHello plays the alert sound instead of speaking.
     */
    @Override
    public void onInit(int status) {
        if (status == TextToSpeech.SUCCESS) {
            ttsReady = true;
            applyLanguage();
        }
    }

    /**
     * Stops and shuts down text-to-speech and removes all sensor listeners. onResume sets them up
     * again.
     */
    @Override
    protected void onPause() {
        super.onPause();

        if (textToSpeech != null) {
            textToSpeech.stop();
            textToSpeech.shutdown();
            ttsReady = false;
            textToSpeech = null;
        }

        if (sensorManager == null)
            return;

        if (proximitySensor != null || magnetSensor != null
                || accelerometerSensor != null || gyroSensor != null) {
            // unregisterListener(this) removes this listener from every sensor it was registered
            // for.
            sensorManager.unregisterListener(this);
        }
    }


    @Override
    protected void onResume() {
        super.onResume();

        // onPause left textToSpeech null. On the first resume, what onCreate set up is still in
        // place.
        if (textToSpeech == null) {
            initSensors();
        }
    }

    /**
     * Motion events run calibration, the threshold check and the magnet view update on each call.
     * Proximity events toggle the proximity view and its sound.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        switch (event.sensor.getType()) {
            // All motion types share one magnitude computation, so accelerometer or gyroscope
            // readings drive the same calibration when there is no magnetometer.
            case Sensor.TYPE_ACCELEROMETER,
                    Sensor.TYPE_MAGNETIC_FIELD,
                    Sensor.TYPE_GYROSCOPE,
                    Sensor.TYPE_AMBIENT_TEMPERATURE,
                    Sensor.TYPE_MAGNETIC_FIELD_UNCALIBRATED -> {
                if (!soundWaveView.randomMode) {
                    soundWaveView.enableRandomMode();
                }

                // Every motion event also keeps the sound view in random mode with no levels.
                soundWaveView.setLevels(null);

                float x = event.values[0];
                float y = event.values[1];
                float z = event.values[2];

                // Vector magnitude; for example, (3, 4, 12) gives 13.
                lastMagnitude = Math.sqrt(x * x + y * y + z * z);

                if (calibrating) {
                    if (sampleCount == 0) {
                        calibrationStartTime = System.currentTimeMillis();

                        minMagnitude = lastMagnitude;
                        maxMagnitude = lastMagnitude;
                    } else {
                        if (lastMagnitude < minMagnitude) {
                            minMagnitude = lastMagnitude;
                        }

                        if (lastMagnitude > maxMagnitude) {
                            maxMagnitude = lastMagnitude;
                        }
                    }

                    magnitudeSum += lastMagnitude;
                    sampleCount += 1;

                    // Running mean of the window, so the window's final value becomes the
                    // baseline.
                    averageMagnitude = magnitudeSum / sampleCount;

                    // Calibration ends after 500 samples or 3 seconds
                    if (sampleCount > Config.MAGNET_CALIBRATION_FRAMES || System.currentTimeMillis() - calibrationStartTime > Config.MAGNET_CALIBRATION_TIME) {
                        calibrating = false;

                        // First calibration sets a 100-wide band around the mean. Example: an
                        // average of 50 gives baseline 50, lowBound 35, highBound 135 and
                        // threshold (int)(50 + 100 × 0.10) = 60.
                        if (!calibrated) {
                            baseline = averageMagnitude;
                            highBound = 100.0 + averageMagnitude - 15.0;
                            lowBound = averageMagnitude - 15.0;
                            threshold = (int) (baseline + ((highBound - lowBound) * 0.10f));

                            if (threshold < lowBound) {
                                threshold = (int) (lowBound + ((highBound - lowBound) * 0.10f));
                            }

                            calibrated = true;

                            runOnUiThread(this::deactivateMagnet);
                        } else {
                            // Recalibration keeps the bounds and moves the threshold to baseline
                            // plus 10% of the span, but no lower than lowBound plus 20%. Example:
                            // bounds 35..135 and a new average of 40 give 50, which is below 55,
                            // so the threshold becomes 55.
                            baseline = averageMagnitude;
                            threshold = (int) (baseline + ((highBound - lowBound) * 0.10f));
                            if (threshold < lowBound + ((highBound - lowBound) * 0.10f) * 2) {
                                threshold = (int) (lowBound + ((highBound - lowBound) * 0.10f) * 2.f);
                            }
                        }

                        // Starts the interval after which onSensorChanged opens the next sampling
                        // window.
                        lastCalibrationTime = System.currentTimeMillis();
                    }
                } else {
                    // After the interval a new sampling window opens; calibrated stays true, so
                    // the bounds survive and alerts keep working against the old threshold
                    // meanwhile.
                    if (System.currentTimeMillis() - lastCalibrationTime > Config.MAGNET_CALIBRATION_INTERVAL) {
                        calibrating = true;

                        averageMagnitude = 0;
                        minMagnitude = 0;
                        maxMagnitude = 0;
                        sampleCount = 0;
                        magnitudeSum = 0;
                        calibrationStartTime = 0;
                    }
                }

                // Runs on every motion event, including before the first calibration, when the
                // bounds and threshold are still 0.
                updateMagnetView();

                // Rising-edge trigger, active only after calibration. Example with threshold 60
                // and readings 58, 62, 65, 59, 61: the alert fires at 62, the latch holds through
                // 65, clears at 59 and fires again at 61.
                if (!wasAboveThreshold && calibrated) {
                    if (lastMagnitude > threshold) {
                        // The sound is not restarted while still playing, but startAlert runs on
                        // every crossing.
                        if (!alertPlayer.isPlaying()) {
                            try {
                                alertPlayer.prepare();
                            } catch (Exception ignored) {
                            }
                            alertPlayer.start();
                        }

                        magnetView.startAlert();
                        wasAboveThreshold = true;
                    }
                } else {
                    if (lastMagnitude < threshold) {
                        wasAboveThreshold = false;
                    }
                }
            }
            case Sensor.TYPE_LIGHT, Sensor.TYPE_PROXIMITY -> {
                // A value below the sensor's maximum range counts as near; a value at or above it
                // counts as far.
                if (event.values[0] < proximitySensor.getMaximumRange()) {
                    proximityView.setTriggered(true);

                    try {
                        if (!proximityPlayer.isPlaying()) {
                            try {
                                proximityPlayer.prepare();
                            } catch (Exception ignored) {
                            }
                            // Plays the proximity sound quietly, at 0.05 on both channels.
                            proximityPlayer.setVolume(0.05f, 0.05f);
                            proximityPlayer.start();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    proximityView.setTriggered(false);
                }
            }
            default -> {
            }
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }
}
