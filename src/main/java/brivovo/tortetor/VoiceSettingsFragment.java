/*
 * Shows and stores the voice setup for spoken output, with three modes. Classic speaks a fixed
 * phrase through the platform TextToSpeech engine. Dynamic plays a server-made clip with a
 * randomly chosen voice. Custom lets the user pick a server voice and set pitch and speed with
 * sliders. The voice list for the active language is fetched from /tts/voices, gets a local
 * Whisper entry in front, and fills a spinner. Choices are saved through TorteTor, some only for
 * subscribers, and each change ends in refreshUi, which redraws all views on the UI thread from
 * the shared loading, failure and playing flags.
 */
package brivovo.tortetor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.net.Uri;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.fragment.app.Fragment;

import app.camera.LanguageAdapter;
import app.crypto.CryptoUtil;

import com.lorrera.segmented_control.SegmentedControlGroup;
import com.tortetor.billing.PurchasePopupActivity;
import com.tortetor.utils.TorteTor;
import com.tortetor.utils.TextUtilsKt;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import app.network.ApiClient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import kotlin.collections.CollectionsKt;
import kotlin.random.Random;
import kotlin.text.StringsKt;

/**
 * Implements OnInitListener so the engine created in onCreateView reports back through onInit once
 * it is ready.
 */
public final class VoiceSettingsFragment extends Fragment implements TextToSpeech.OnInitListener {
   /**
    * Single holder of the range getters and of fetchVoices, for callers that have no fragment
    * instance.
    */
   public static final VoiceSettingsFragment.Companion Companion = new VoiceSettingsFragment.Companion();
   /**
    * The bounds map linearly onto the 0..1000 slider range and also bound the random values picked
    * in Dynamic mode.
    */
   private static float minSpeed = 0.5F;
   private static float maxSpeed = 1.3F;
   /**
    * Package-visible defaults; onVoiceModeSelected resets to them and saves them whenever Custom
    * mode is chosen.
    */
   static float defaultSpeed = 0.9F;
   private static float minPitch = 0.7F;
   private static float maxPitch = 1.3F;
   static float defaultPitch = 1.0F;
   /**
    * True only between a successful onInit and onDestroyView; speak and updateLanguage do nothing
    * with the engine while it is false.
    */
   private boolean ttsReady;
   /**
    * When true, the default language drives both the TTS locale and the voice request; otherwise
    * the current language does.
    */
   private boolean translateEnabled;
   /**
    * Set by testSound and cleared by playback completion, a download error, or the timer in speak;
    * while true the test button is hidden and its clicks are ignored.
    */
   private boolean playing;
   /**
    * Together with loadFailed and voices, this decides whether updateModeViews shows the normal
    * controls or the loading error.
    */
   private boolean voicesLoading;
   private boolean loadFailed;
   private TextToSpeech textToSpeech;
   public SegmentedControlGroup modePicker;
   public View modeView;
   public View voiceView;
   private DisplayMode voiceMode;
   private float voiceSpeed;
   private float voicePitch;
   private boolean languageSupported;
   /**
    * Backs the spinner: the Whisper entry first, then the server voices in response order; empty
    * until a load succeeds with at least one voice.
    */
   private Voice[] voices;
   /**
    * Same content and order as voices, kept as a separate array; Dynamic mode draws its random
    * voice from it.
    */
   private Voice[] dynamicVoices;
   /**
    * May hold a non-Whisper voice for an unsubscribed user, because selectVoice always updates it
    * but saves only when allowed; the premium warning reads it.
    */
   private VoiceSettingsFragment.Voice selectedVoice;
   public SeekBar speedSlider;
   public View speedView;
   public SeekBar pitchSlider;
   public View pitchView;
   public TextView modeTitle;
   public TextView modeDescription;
   public Button testSoundButton;
   public ImageView modeIcon;
   public View premiumSubscriptionWarning;
   public Button upgradeButton;
   public ProgressBar voicesSpinner;
   public Spinner voiceSelector;
   public ProgressBar playingSoundSpinner;

   public VoiceSettingsFragment() {
      super();
      // Starts in the loading state, so the first render shows the spinner rather than the error
      // text while voices is still empty.
      this.voicesLoading = true;
      // Defaults when nothing is stored: mode code 0, speed 0.9, pitch 1.0, voice Whisper with
      // language code X.
      this.voiceMode = DisplayMode.lookup.fromCode(TorteTor.getIntPrefDefault("VoiceMode", 0));
      this.voiceSpeed = TorteTor.getFloatPref("VoiceSpeed", defaultSpeed);
      this.voicePitch = TorteTor.getFloatPref("VoicePitch", defaultPitch);
      String voiceId = TorteTor.getStringGlobal("VoiceId", "Whisper");
      String languageCode = TorteTor.getStringGlobal("VoiceLanguageCode", "X");
      this.selectedVoice = new VoiceSettingsFragment.Voice(voiceId, languageCode);
      this.translateEnabled = TorteTor.getBooleanPref("translate", false);
      this.languageSupported = true;
      this.voices = new VoiceSettingsFragment.Voice[0];
      this.dynamicVoices = new VoiceSettingsFragment.Voice[0];
   }

   // Rethrows a checked exception without wrapping it.
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      // At call sites T is inferred as RuntimeException, so no throws clause is needed; the erased
      // cast lets the original checked exception propagate, and the return type allows writing
      // throw rethrow(e).
      throw (T) thrown;
   }

   public final SegmentedControlGroup getModePicker() {
      return this.modePicker;
   }

   public final void setModePicker(SegmentedControlGroup modePicker) {
      this.modePicker = modePicker;
   }

   public final View getModeView() {
      return this.modeView;
   }

   public final void setModeView(View modeView) {
      this.modeView = modeView;
   }

   public final View getVoiceView() {
      return this.voiceView;
   }

   public final void setVoiceView(View voiceView) {
      this.voiceView = voiceView;
   }

   /**
    * Redraws every control from the fragment's fields; refreshUi calls it on the UI thread. The
    * normal branch runs while voices exist or are still loading and no load has failed. Otherwise
    * every control is hidden and an error title and description are shown.
    */
   private static final void updateModeViews(final VoiceSettingsFragment fragment, final Context context) {
      // Examples: loading with an empty list takes the normal branch with the spinner; a finished
      // load with an empty list, or any network error even with an older list kept, takes the
      // error branch.
      if ((fragment.voices.length != 0 || fragment.voicesLoading) && !fragment.loadFailed) {
         // The error branch below hides these two.
         fragment.getModeView().setVisibility(View.VISIBLE);
         fragment.getModeIcon().setVisibility(View.VISIBLE);
         if (fragment.voiceMode == DisplayMode.Custom) {
            fragment.getModeTitle().setText(TextUtilsKt.getLocalizedString("CustomVoiceTitle"));
            fragment.getModeDescription().setText(TextUtilsKt.getLocalizedString("CustomVoiceDescription"));
            fragment.getModeIcon().setImageDrawable(AppCompatResources.getDrawable(context, brivovo.tortetor.R.drawable.ic_baseline_settings_24));
         } else if (fragment.voiceMode == DisplayMode.Dynamic) {
            fragment.getModeTitle().setText(TextUtilsKt.getLocalizedString("DynamicVoiceTitle"));
            fragment.getModeDescription().setText(TextUtilsKt.getLocalizedString("DynamicVoiceDescription"));
            fragment.getModeIcon().setImageDrawable(AppCompatResources.getDrawable(context, brivovo.tortetor.R.drawable.icon_atom));
         } else {
            fragment.getModeTitle().setText(TextUtilsKt.getLocalizedString("ClassicVoiceTitle"));
            fragment.getModeDescription().setText(TextUtilsKt.getLocalizedString("ClassicVoiceDescription"));
            fragment.getModeIcon().setImageDrawable(AppCompatResources.getDrawable(context, brivovo.tortetor.R.drawable.ic_baseline_person_24));
         }

         if (fragment.voiceMode != DisplayMode.Custom) {
            // Voice, pitch and speed controls appear only in Custom mode.
            fragment.getVoiceView().setVisibility(View.GONE);
            fragment.getPitchView().setVisibility(View.GONE);
            fragment.getSpeedView().setVisibility(View.GONE);
         } else {
            fragment.getVoiceView().setVisibility(View.VISIBLE);
            fragment.getPitchView().setVisibility(View.VISIBLE);
            fragment.getPitchSlider().setMin(0);
            fragment.getPitchSlider().setMax(1000);
            // Worked example: pitch 1.0 gives (1.0 − 0.7) / (1.3 − 0.7) × 1000 = 500, so the
            // default sits mid-slider; speed 0.9 gives (0.4 / 0.8) × 1000 = 500 as well.
            fragment.getPitchSlider().setProgress((int)((fragment.voicePitch - minPitch) / (maxPitch - minPitch) * (float)fragment.getPitchSlider().getMax()));
            fragment.getSpeedView().setVisibility(View.VISIBLE);
            fragment.getSpeedSlider().setMin(0);
            fragment.getSpeedSlider().setMax(1000);
            fragment.getSpeedSlider().setProgress((int)((fragment.voiceSpeed - minSpeed) / (maxSpeed - minSpeed) * (float)fragment.getSpeedSlider().getMax()));
         }

         // Hidden first so that a subscriber, or an allowed choice, clears a warning left over
         // from an earlier render.
         fragment.getPremiumSubscriptionWarning().setVisibility(View.GONE);
         if (!TorteTor.isSubscribed()) {
            // && binds tighter than ||: warn for Dynamic always, or for Custom only when the
            // chosen voice is not Whisper.
            if (fragment.voiceMode == DisplayMode.Dynamic || fragment.voiceMode == DisplayMode.Custom && !Objects.equals(fragment.selectedVoice.getId(), "Whisper")) {
               fragment.getPremiumSubscriptionWarning().setVisibility(View.VISIBLE);
            }
         }

         // While loading, the progress bar replaces the selector, and the playing spinner replaces
         // the test button; after loading, the button returns unless a test is playing.
         fragment.getVoicesSpinner().setVisibility(fragment.voicesLoading ? View.VISIBLE : View.GONE);
         fragment.getVoiceSelector().setVisibility(fragment.voicesLoading ? View.GONE : View.VISIBLE);
         fragment.getPlayingSoundSpinner().setVisibility(!fragment.playing && !fragment.voicesLoading ? View.GONE : View.VISIBLE);
         fragment.getTestSoundButton().setVisibility(!fragment.playing && !fragment.voicesLoading ? View.VISIBLE : View.GONE);
      } else {
         fragment.getModeView().setVisibility(View.GONE);
         fragment.getVoiceView().setVisibility(View.GONE);
         fragment.getPitchView().setVisibility(View.GONE);
         fragment.getSpeedView().setVisibility(View.GONE);
         fragment.getTestSoundButton().setVisibility(View.GONE);
         fragment.getPremiumSubscriptionWarning().setVisibility(View.GONE);
         fragment.getModeIcon().setVisibility(View.GONE);
         fragment.getPlayingSoundSpinner().setVisibility(View.GONE);
         fragment.getModeTitle().setText(TextUtilsKt.getLocalizedString("CustomizeYourVoice"));
         fragment.getModeDescription().setText(TextUtilsKt.getLocalizedString("LanguageLoadingError"));
      }
   }

   /**
    * Called by the mode picker's callback with the picked index, which is taken as the mode code;
    * the in-memory mode always changes, so the UI follows even when saving is refused.
    */
   public final void onVoiceModeSelected(int newMode) {
      this.voiceMode = DisplayMode.lookup.fromCode(newMode);
      this.playing = false;
      // An unsubscribed user who picks Dynamic keeps the previously saved mode, but sees Dynamic
      // with the premium warning for now.
      if (TorteTor.isSubscribed() || this.voiceMode != DisplayMode.Dynamic) {
         TorteTor.setIntPrefGlobal("VoiceMode", this.voiceMode.getCode());
      }

      // Entering Custom always starts from defaults: saved speed 0.9, pitch 1.0 and voice id
      // Whisper, whatever was stored before.
      if (this.voiceMode == DisplayMode.Custom) {
         if (this.voices.length > 0) {
            // Index 0 is the Whisper entry that loadVoices puts first, matching the saved voice
            // id.
            this.getVoiceSelector().setSelection(0);
         }

         this.voiceSpeed = defaultSpeed;
         this.voicePitch = defaultPitch;
         TorteTor.setGlobalFloat("VoiceSpeed", this.voiceSpeed);
         TorteTor.setGlobalFloat("VoicePitch", this.voicePitch);
         TorteTor.setStringGlobal("VoiceId", "Whisper");
      }

      this.refreshUi();
   }

   public final float getVoiceSpeed() {
      return this.voiceSpeed;
   }

   public final void setVoiceSpeed(float voiceSpeed) {
      this.voiceSpeed = voiceSpeed;
   }

   public final float getVoicePitch() {
      return this.voicePitch;
   }

   public final void setVoicePitch(float voicePitch) {
      this.voicePitch = voicePitch;
   }

   public final SeekBar getSpeedSlider() {
      return this.speedSlider;
   }

   public final void setSpeedSlider(SeekBar speedSlider) {
      this.speedSlider = speedSlider;
   }

   public final View getSpeedView() {
      return this.speedView;
   }

   public final void setSpeedView(View speedView) {
      this.speedView = speedView;
   }

   public final SeekBar getPitchSlider() {
      return this.pitchSlider;
   }

   public final void setPitchSlider(SeekBar pitchSlider) {
      this.pitchSlider = pitchSlider;
   }

   public final View getPitchView() {
      return this.pitchView;
   }

   public final void setPitchView(View pitchView) {
      this.pitchView = pitchView;
   }

   public final TextView getModeTitle() {
      return this.modeTitle;
   }

   public final void setModeTitle(TextView modeTitle) {
      this.modeTitle = modeTitle;
   }

   public final TextView getModeDescription() {
      return this.modeDescription;
   }

   public final void setModeDescription(TextView modeDescription) {
      this.modeDescription = modeDescription;
   }

   public final Button getTestSoundButton() {
      return this.testSoundButton;
   }

   public final void setTestSoundButton(Button testSoundButton) {
      this.testSoundButton = testSoundButton;
   }

   public final ImageView getModeIcon() {
      return this.modeIcon;
   }

   public final void setModeIcon(ImageView modeIcon) {
      this.modeIcon = modeIcon;
   }

   public final View getPremiumSubscriptionWarning() {
      return this.premiumSubscriptionWarning;
   }

   public final void setPremiumSubscriptionWarning(View premiumSubscriptionWarning) {
      this.premiumSubscriptionWarning = premiumSubscriptionWarning;
   }

   public final Button getUpgradeButton() {
      return this.upgradeButton;
   }

   public final void setUpgradeButton(Button upgradeButton) {
      this.upgradeButton = upgradeButton;
   }

   public final ProgressBar getVoicesSpinner() {
      return this.voicesSpinner;
   }

   public final void setVoicesSpinner(ProgressBar voicesSpinner) {
      this.voicesSpinner = voicesSpinner;
   }

   public final Spinner getVoiceSelector() {
      return this.voiceSelector;
   }

   public final void setVoiceSelector(Spinner voiceSelector) {
      this.voiceSelector = voiceSelector;
   }

   public final ProgressBar getPlayingSoundSpinner() {
      return this.playingSoundSpinner;
   }

   public final void setPlayingSoundSpinner(ProgressBar playingSoundSpinner) {
      this.playingSoundSpinner = playingSoundSpinner;
   }

   public final Voice[] getVoices() {
      return this.voices;
   }

   public final boolean isPlaying() {
      return this.playing;
   }

   public final void setPlaying(boolean playing) {
      this.playing = playing;
   }

   public final void setVoicesLoading(boolean voicesLoading) {
      this.voicesLoading = voicesLoading;
   }

   public final void setLoadFailed(boolean loadFailed) {
      this.loadFailed = loadFailed;
   }

   /**
    * Picks the translate or current language's TTS locale and sets the engine to the most specific
    * part of it the engine reports as available; does nothing until onInit has succeeded.
    */
   public final void updateLanguage() {
      if (this.ttsReady) {
         int status;
         Locale locale = LanguageAdapter.defaultLanguage.getTtsLocale();
         if (!this.translateEnabled) {
            locale = LanguageAdapter.currentLanguage.getTtsLocale();
         }

         status = this.textToSpeech.isLanguageAvailable(locale);
         // The locale is cut down to the level the engine supports. Any other result falls back to
         // US English and marks the language as unsupported.
         switch(status) {
         case TextToSpeech.LANG_AVAILABLE:
            // Only the language part is kept, e.g. a locale with language and country becomes a
            // language-only locale.
            this.textToSpeech.setLanguage(new Locale(locale.getLanguage()));
            this.languageSupported = true;
            break;
         case TextToSpeech.LANG_COUNTRY_AVAILABLE:
            this.textToSpeech.setLanguage(new Locale(locale.getLanguage(), locale.getCountry()));
            this.languageSupported = true;
            break;
         case TextToSpeech.LANG_COUNTRY_VAR_AVAILABLE:
            this.textToSpeech.setLanguage(new Locale(locale.getLanguage(), locale.getCountry(), locale.getVariant()));
            this.languageSupported = true;
            break;
         default:
            this.textToSpeech.setLanguage(Locale.US);
            this.languageSupported = false;
         }
      }

   }

   @Override
   public final void onInit(int status) {
      // On failure ttsReady stays false, so speak only schedules the reset of the playing flag.
      if (status == TextToSpeech.SUCCESS) {
         this.ttsReady = true;
         this.updateLanguage();
         this.refreshUi();
      }

   }

   /**
    * Safe point for any thread to ask for a redraw: the network, download, timer and player
    * callbacks all end here.
    */
   public final void refreshUi() {
      final Context context;
      Activity activity;
      try {
         context = this.requireContext();
         activity = this.requireActivity();
      } catch (Exception e) {
         return;
      }

      activity.runOnUiThread(() -> {
         updateModeViews(this, context);
      });
   }

   public final Voice getSelectedVoice() {
      return this.selectedVoice;
   }

   public final void setVoices(Voice[] voices) {
      this.voices = voices;
   }

   public final void setDynamicVoices(Voice[] dynamicVoices) {
      this.dynamicVoices = dynamicVoices;
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      // Inflates the layout, wires every view and listener, starts the TTS engine and the voice
      // load, then draws once.
      View root = inflater.inflate(brivovo.tortetor.R.layout.voices_fragment, container, false);
      this.setModePicker(root.findViewById(brivovo.tortetor.R.id.voiceModePicker));
      // The picker opens on the stored mode's code, so the picker index and the mode code must
      // match.
      this.getModePicker().setSelectedIndex(this.voiceMode.getCode(), false);
      this.getModePicker().setOnSelectedOptionChangeCallback(new Function1<Integer, Unit>() {
         @Override
         public Unit invoke(Integer selected) {
            this.selectMode(selected);
            return Unit.INSTANCE;
         }

         public final void selectMode(int selectedMode) {
            VoiceSettingsFragment.this.onVoiceModeSelected(selectedMode);
         }
      });
      // Engine creation is asynchronous; onInit runs later and only then sets ttsReady and the
      // language.
      this.textToSpeech = new TextToSpeech(this.requireContext(), this, "com.google.android.tts");
      this.setModeView(root.findViewById(brivovo.tortetor.R.id.modeView));
      this.setModePicker(root.findViewById(brivovo.tortetor.R.id.voiceModePicker));
      this.setVoiceView(root.findViewById(brivovo.tortetor.R.id.voiceView));
      this.setVoiceSelector(root.findViewById(brivovo.tortetor.R.id.voiceSpinner));
      this.setSpeedView(root.findViewById(brivovo.tortetor.R.id.speedView));
      this.setSpeedSlider(root.findViewById(brivovo.tortetor.R.id.SpeedSlider));
      this.setPitchView(root.findViewById(brivovo.tortetor.R.id.pitchView));
      this.setPitchSlider(root.findViewById(brivovo.tortetor.R.id.PitchSlider));
      this.setModeTitle(root.findViewById(brivovo.tortetor.R.id.titleLabel));
      this.setModeDescription(root.findViewById(brivovo.tortetor.R.id.descriptionLabel));
      this.setTestSoundButton(root.findViewById(brivovo.tortetor.R.id.testSoundButton));
      this.setModeIcon(root.findViewById(brivovo.tortetor.R.id.iconView));
      this.setPremiumSubscriptionWarning(root.findViewById(brivovo.tortetor.R.id.premiumView));
      this.setUpgradeButton(root.findViewById(brivovo.tortetor.R.id.upgradeButton));
      this.setVoicesSpinner(root.findViewById(brivovo.tortetor.R.id.voicesSpinner));
      this.setPlayingSoundSpinner(root.findViewById(brivovo.tortetor.R.id.playSoundSpinner));
      // Both sliders act only when the drag ends, so one saved write happens per gesture rather
      // than one per progress step.
      this.getPitchSlider().setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
         @Override
         public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
         }

         @Override
         public void onStartTrackingTouch(SeekBar seekBar) {
         }

         @Override
         public void onStopTrackingTouch(SeekBar seekBar) {
            VoiceSettingsFragment fragment = VoiceSettingsFragment.this;
            // Worked example: progress 250 of 1000 gives fraction 0.25, pitch 0.25 × (1.3 − 0.7) +
            // 0.7 = 0.85.
            float fraction = (float)seekBar.getProgress() / (float)seekBar.getMax();
            VoiceSettingsFragment.Companion companion = VoiceSettingsFragment.Companion;
            fragment.setVoicePitch(fraction * (companion.getMaxPitch() - companion.getMinPitch()) + companion.getMinPitch());
            TorteTor.setGlobalFloat("VoicePitch", VoiceSettingsFragment.this.getVoicePitch());
         }
      });
      this.getSpeedSlider().setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
         @Override
         public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
         }

         @Override
         public void onStartTrackingTouch(SeekBar seekBar) {
         }

         @Override
         public void onStopTrackingTouch(SeekBar seekBar) {
            VoiceSettingsFragment fragment = VoiceSettingsFragment.this;
            // Worked example: progress 250 of 1000 gives speed 0.25 × (1.3 − 0.5) + 0.5 = 0.7.
            float fraction = (float)seekBar.getProgress() / (float)seekBar.getMax();
            VoiceSettingsFragment.Companion companion = VoiceSettingsFragment.Companion;
            fragment.setVoiceSpeed(fraction * (companion.getMaxSpeed() - companion.getMinSpeed()) + companion.getMinSpeed());
            TorteTor.setGlobalFloat("VoiceSpeed", VoiceSettingsFragment.this.getVoiceSpeed());
         }
      });
      this.getVoiceSelector().setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
         @Override
         public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // Spinner items are voice id strings, so the id is matched back to a Voice; the first
            // voice with that id wins, and an id not in voices changes nothing.
            String newSelectedId = VoiceSettingsFragment.this.getVoiceSelector().getItemAtPosition(position).toString();

            for (Voice voice : VoiceSettingsFragment.this.getVoices()) {
               if (Objects.equals(voice.getId(), newSelectedId)) {
                  VoiceSettingsFragment.this.selectVoice(voice);
                  return;
               }
            }

         }

         @Override
         public void onNothingSelected(AdapterView<?> parent) {
         }
      });
      this.getTestSoundButton().setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View view) {
            // Ignores clicks while a test is still playing.
            if (VoiceSettingsFragment.this.isPlaying()) {
               return;
            }

            VoiceSettingsFragment.this.testSound();
         }
      });
      this.getUpgradeButton().setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View view) {
            // Opens the purchase screen with a localized title and description and the dark flag
            // set.
            Intent intent = new Intent(VoiceSettingsFragment.this.requireContext(), PurchasePopupActivity.class);
            intent.putExtra("title", TextUtilsKt.getLocalizedString("CustomizeYourVoice"));
            intent.putExtra("description", TextUtilsKt.getLocalizedString("VoicesPremiumWarning"));
            intent.putExtra("isDark", true);
            VoiceSettingsFragment.this.startActivity(intent);
         }
      });
      // Starts the request before the first draw; voicesLoading is already true, so the draw shows
      // the spinner.
      this.loadVoices();
      this.refreshUi();
      return root;
   }

   @Override
   public void onDestroyView() {
      super.onDestroyView();
      // onCreateView makes a new engine each time.
      this.ttsReady = false;
      // onCreateView makes a new engine each time, so the old one is shut down here, after
      // ttsReady is cleared.
      this.textToSpeech.shutdown();
   }

   @Override
   public void onResume() {
      super.onResume();
      // The translate setting may have changed while away, so the language choice and the voice
      // list are refreshed on every resume.
      this.translateEnabled = TorteTor.getBooleanPref("translate", false);
      this.loadVoices();
      this.refreshUi();
   }

   /**
    * Saves the voice only for subscribers or when it is Whisper, but always keeps it in memory so
    * updateModeViews can show the premium warning.
    */
   public final void selectVoice(Voice newVoice) {
      if (TorteTor.isSubscribed() || Objects.equals(newVoice.getId(), "Whisper")) {
         TorteTor.setStringGlobal("VoiceId", newVoice.getId());
         TorteTor.setStringGlobal("VoiceLanguageCode", newVoice.getLanguageCode());
      }

      this.selectedVoice = newVoice;
      this.refreshUi();
   }

   /**
    * Requests the voice list for the chosen language and country, and puts the fragment into the
    * loading state at once. On success it rebuilds voices, dynamicVoices and the spinner adapter;
    * on error it marks the load failed. Either way it ends in a redraw.
    */
   public final void loadVoices() {
      String language = LanguageAdapter.defaultLanguage.getCode();
      String country = LanguageAdapter.defaultLanguage.getTtsLocale().getCountry();
      if (!this.translateEnabled) {
         language = LanguageAdapter.currentLanguage.getCode();
         country = LanguageAdapter.currentLanguage.getTtsLocale().getCountry();
      }

      // loadFailed is cleared so a retry, for example on resume, can leave the error view.
      this.voicesLoading = true;
      this.loadFailed = false;
      this.refreshUi();
      ApiClient.ResponseCallback callback = new ApiClient.ResponseCallback() {
         @Override
         public void onSuccess(int status, JSONObject json) {
            try {
               // If the fragment was detached before the reply, the result is dropped and the
               // flags are left as they were.
               Context context = null;
               try {
                  context = VoiceSettingsFragment.this.requireContext();
               } catch (Exception e) {
               }

               if (context == null) {
                  return;
               }

               ArrayList<Voice> list = new ArrayList<>();
               JSONArray jArray = json.getJSONArray("voices");
               int i = 0;

               for(int len = jArray.length(); i < len; ++i) {
                  JSONObject obj = jArray.getJSONObject(i);
                  String id = obj.getString("id");
                  String languageCode = obj.getString("languageCode");
                  list.add(new VoiceSettingsFragment.Voice(id, languageCode));
               }

               // Whisper is added only when the server sent voices, so an empty reply leaves
               // voices empty and the UI shows the error text.
               if (list.size() > 0) {
                  list.add(0, new VoiceSettingsFragment.Voice("Whisper", "X"));
               }

               VoiceSettingsFragment.Voice[] voiceArray = new VoiceSettingsFragment.Voice[list.size()];
               for (int index = 0; index < voiceArray.length; ++index) {
                  voiceArray[index] = list.get(index);
               }

               VoiceSettingsFragment.this.setVoices(voiceArray);
               // The adapter shows ids only; onItemSelected maps them back through voices.
               String[] voiceIds = new String[list.size()];
               for (int index = 0; index < voiceIds.length; ++index) {
                  voiceIds[index] = list.get(index).getId();
               }

               VoiceSettingsFragment.this.setDynamicVoices(CollectionsKt.toList(list).toArray(new VoiceSettingsFragment.Voice[0]));
               ArrayAdapter<String> adapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_dropdown_item, voiceIds);
               VoiceSettingsFragment.this.getVoiceSelector().setAdapter(adapter);
               // Position 0 is selected first, then a saved non-Whisper voice moves the selection
               // to its index if that id is still in the list; e.g. saved id at index 3 selects 3.
               if (list.size() > 0) {
                  VoiceSettingsFragment.this.getVoiceSelector().setSelection(0);
               }

               // Case-sensitive comparison, since the ignoreCase argument is false.
               if (!StringsKt.equals(VoiceSettingsFragment.this.getSelectedVoice().getId(), "Whisper", false)) {
                  for (int index = 0; index < list.size(); ++index) {
                     if (list.get(index).getId().equals(VoiceSettingsFragment.this.getSelectedVoice().getId())) {
                        VoiceSettingsFragment.this.getVoiceSelector().setSelection(index);
                        break;
                     }
                  }
               }

               VoiceSettingsFragment.this.setVoicesLoading(false);
               VoiceSettingsFragment.this.refreshUi();
            } catch (JSONException e) {
               // A reply without the expected voices, id or languageCode fields throws out of this
               // callback instead of going to onError.
               throw rethrow(e);
            }
         }

         @Override
         public void onError(String error, int status, JSONObject json) {
            // Failure keeps any earlier voices, but loadFailed alone sends updateModeViews to the
            // error branch.
            VoiceSettingsFragment.this.setLoadFailed(true);
            VoiceSettingsFragment.this.setVoicesLoading(false);
            VoiceSettingsFragment.this.refreshUi();
         }
      };
      TorteTor.getRequest("/tts/voices?language=" + language + "&country=" + country, null, true, this.requireContext(), callback);
   }

   /**
    * Used by Classic mode. Queues the text on the engine when it is ready, then clears playing one
    * second later, not when speech ends; if the engine is not ready, nothing is spoken but the
    * flag still clears after that second.
    */
   public final void speak(String text) {
      if (this.ttsReady) {
         try {
            // The text doubles as the utterance id.
            this.textToSpeech.speak(text, TextToSpeech.QUEUE_ADD, null, text);
         } catch (Exception e) {
            // A failed speak call clears playing at once and skips the timer.
            this.playing = false;
            this.refreshUi();
            return;
         }
      }

      // A fresh single-thread executor per call runs the one delayed reset.
      ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
      executor.schedule(() -> {
         onTestSoundFinished(this);
      }, 1L, TimeUnit.SECONDS);
      // The scheduled reset still runs; the thread ends after it.
      executor.shutdown();
   }

   /**
    * Runs on the executor thread; refreshUi moves the redraw to the UI thread.
    */
   private static final void onTestSoundFinished(VoiceSettingsFragment fragment) {
      fragment.playing = false;
      fragment.refreshUi();
   }

   /**
    * Plays a sample for the current mode: Classic goes through speak, while Dynamic and Custom
    * build a /tts/synthesize request, and play a cached file or download it first.
    */
   public final void testSound() {
      this.playing = true;
      this.refreshUi();
      String voiceId = this.selectedVoice.getId();
      String languageCode = this.selectedVoice.getLanguageCode();
      // One-element arrays let the anonymous callback below read values that the Dynamic branch
      // overwrites, which plain locals could not, since captured locals must be effectively final.
      final float[] pitch = {this.voicePitch};
      final float[] speed = {this.voiceSpeed};
      if (this.voiceMode == DisplayMode.Classic) {
         this.speak("Ghost Tube");
      } else {
         int i;
         if (this.voiceMode == DisplayMode.Dynamic) {
            // Needs a non-empty voices array, since nextInt requires a positive bound; indexes
            // above 6 become 0, e.g. with 10 voices a draw of 8 picks index 0.
            i = Random.Default.nextInt(this.voices.length);
            if (i > 6) {
               i = 0;
            }

            if (i > this.dynamicVoices.length) {
               i %= this.dynamicVoices.length;
            }

            voiceId = this.dynamicVoices[i].getId();
            languageCode = this.dynamicVoices[i].getLanguageCode();
            // Uniform in the ranges above: pitch in 0.7 to 1.3, speed in 0.5 to 1.3.
            pitch[0] = (float)(Math.random() * (double)(maxPitch - minPitch) + (double)minPitch);
            speed[0] = (float)(Math.random() * (double)(maxSpeed - minSpeed) + (double)minSpeed);
         }

         // "Whisper" is not a server voice: the second list entry is used with the whisper flag.
         boolean whisper = false;
         if (voiceId.equals("Whisper")) {
            // The loaded list always holds Whisper at index 0, so index 1 is the first server
            // voice.
            voiceId = this.voices[1].getId();
            languageCode = this.voices[1].getLanguageCode();
            whisper = true;
         }

         // The sample phrase is URI-encoded; voice id and language code are added as they are.
         String path = "/tts/synthesize?voice=" + voiceId + "&languageCode=" + languageCode + "&text=" + Uri.encode("Ghost Tube");
         if (whisper) {
            // Appends "&whisper=true", so whisper and normal requests for the same voice get
            // different cache entries.
            path = path + "&whisper=" + whisper;
         }

         // The download is stored under the MD5 of the full path, while the cache lookup above is
         // keyed by the path itself.
         String cacheKey = CryptoUtil.md5(path);
         File cachedFile = TorteTor.getInstance().mediaCache.getCachedFile(path);
         if (cachedFile == null || !cachedFile.exists()) {
            TorteTor.FileCallback fileCallback = new TorteTor.FileCallback() {
               @Override
               public void onStart() {
               }

               @Override
               public void onError(int status) {
                  VoiceSettingsFragment.this.setPlaying(false);
                  VoiceSettingsFragment.this.refreshUi();
               }

               @Override
               public void onFile(File file) {
                  if (file != null) {
                     // A null file starts no playback.
                     VoiceSettingsFragment.this.playFile(file, pitch[0], speed[0]);
                  }

               }
            };
            TorteTor.downloadFile(path, "GET", null, cacheKey, fileCallback);
         } else {
            this.playFile(cachedFile, pitch[0], speed[0]);
         }
      }

   }

   /**
    * Creates a player for the file and starts it; pitch and speed are applied only in Custom mode,
    * so other modes play the file at its own rate. Returns without playing when the fragment is
    * detached.
    */
   public final void playFile(File file, float pitch, float speed) {
      Context context;
      try {
         context = this.requireContext();
      } catch (Exception e) {
         return;
      }

      try {
         Uri uri = Uri.fromFile(file);
         MediaPlayer player = MediaPlayer.create(context, uri);
         if (this.voiceMode == DisplayMode.Custom) {
            player.setPlaybackParams(((new PlaybackParams()).setPitch(pitch)).setSpeed(speed));
         }

         player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public final void onCompletion(MediaPlayer player) {
               onPlaybackCompleted(VoiceSettingsFragment.this, player);
            }
         });
         // MediaPlayer.create returns a prepared player, so it starts at once.
         startPlayback(player);
      } catch (Exception e) {
         // A failure to create or start the player, including a null from MediaPlayer.create, is
         // only logged here.
         String message = "Unable to play file: " + e;
         Log.v("VoiceSettingsfragment", message);
      }
   }

   /**
    * Releases the player's resources and clears playing, so the test button returns.
    */
   private static final void onPlaybackCompleted(VoiceSettingsFragment fragment, MediaPlayer player) {
      player.release();
      fragment.playing = false;
      fragment.refreshUi();
   }

   private static final void startPlayback(MediaPlayer player) {
      player.start();
   }

   /**
    * Exposes the range constants and a voice fetch that needs no fragment instance.
    */
   public static final class Companion {
      private Companion() {
      }

      public final float getMinPitch() {
         return VoiceSettingsFragment.minPitch;
      }

      public final float getMaxPitch() {
         return VoiceSettingsFragment.maxPitch;
      }

      public final float getMinSpeed() {
         return VoiceSettingsFragment.minSpeed;
      }

      public final float getMaxSpeed() {
         return VoiceSettingsFragment.maxSpeed;
      }

      public final float getDefaultPitch() {
         return VoiceSettingsFragment.defaultPitch;
      }

      public final float getDefaultSpeed() {
         return VoiceSettingsFragment.defaultSpeed;
      }

      // Loads the voices of the default language; with skipWhisper the Whisper entry is left out.
      public final void fetchVoices(boolean skipWhisper, Function1 callback) {
         String language = LanguageAdapter.defaultLanguage.getCode();
         // Uses the TorteTor instance as context and always the default language, so it works
         // without a fragment and ignores the translate setting.
         TorteTor.getRequest("/tts/voices?language=" + language + "&country=" + LanguageAdapter.defaultLanguage.getTtsLocale().getCountry(), null, true, TorteTor.getInstance(), new VoiceSettingsFragment.Companion.VoiceListCallback(skipWhisper, callback));
      }

      /**
       * Parses the voice list for fetchVoices and always invokes the callback with a Voice array,
       * empty on error.
       */
      public static final class VoiceListCallback implements ApiClient.ResponseCallback {
         final boolean skipWhisper;
         final Function1 callback;

         VoiceListCallback(boolean skipWhisper, Function1 callback) {
            this.skipWhisper = skipWhisper;
            this.callback = callback;
         }

         @Override
         public void onSuccess(int status, JSONObject json) {
            try {
               ArrayList<Voice> list = new ArrayList<>();
               JSONArray jArray = json.getJSONArray("voices");
               int i = 0;

               for(int len = jArray.length(); i < len; ++i) {
                  JSONObject obj = jArray.getJSONObject(i);
                  String id = obj.getString("id");
                  String languageCode = obj.getString("languageCode");
                  list.add(new VoiceSettingsFragment.Voice(id, languageCode));
               }

               // Whisper goes first only for a non-empty list, and never with skipWhisper.
               if (list.size() > 0 && !this.skipWhisper) {
                  list.add(0, new VoiceSettingsFragment.Voice("Whisper", "X"));
               }

               if (this.skipWhisper) {
                  this.callback.invoke(CollectionsKt.toList(list).toArray(new VoiceSettingsFragment.Voice[0]));
               } else {
                  this.callback.invoke(list.toArray(new VoiceSettingsFragment.Voice[0]));
               }
            } catch (JSONException e) {
               throw rethrow(e);
            }
         }

         @Override
         public void onError(String error, int status, JSONObject json) {
            // Errors give callers an empty array rather than nothing.
            this.callback.invoke(new VoiceSettingsFragment.Voice[0]);
         }
      }
   }

   /**
    * Value pair of a server voice id and its language code; Whisper uses language code X.
    */
   public static final class Voice {
      private final String id;
      private final String languageCode;

      public Voice(String id, String languageCode) {
         this.id = id;
         this.languageCode = languageCode;
      }

      public final String getId() {
         return this.id;
      }

      public final String getLanguageCode() {
         return this.languageCode;
      }

      @Override
      public boolean equals(Object other) {
         if (this == other) {
            return true;
         } else if (!(other instanceof VoiceSettingsFragment.Voice)) {
            return false;
         } else {
            VoiceSettingsFragment.Voice voice = (VoiceSettingsFragment.Voice)other;
            if (!Objects.equals(this.id, voice.id)) {
               return false;
            } else {
               return Objects.equals(this.languageCode, voice.languageCode);
            }
         }
      }

      @Override
      public int hashCode() {
         // Combines both fields, as equals does, so equal voices hash alike.
         int result = this.id.hashCode();
         result = result * 31 + this.languageCode.hashCode();
         return result;
      }

      @Override
      public String toString() {
         return "Voice(id=" + this.id + ", languageCode=" + this.languageCode + ")";
      }
   }
}
