/*
 * Runs a voice picker that waits for a voice list, lets the user choose a voice mode, saves that
 * choice to global preferences and plays a short sample. onCreate hides the choices behind a
 * spinner and asks VoiceSettingsFragment for voices. Its callback either reveals the buttons and
 * stores the list, or acts as though the progress button were tapped. onClick updates the button
 * tints and writes VoiceMode, then speaks the sample through TextToSpeech or plays a cached or
 * downloaded clip through fetchAndPlay and playSound. Both playback paths share the soundPlaying
 * flag, so only one sample starts at a time.
 */
package brivovo.tortetor

import android.app.Activity
import android.content.Intent
import android.media.MediaPlayer
import android.media.PlaybackParams
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.speech.tts.TextToSpeech
import android.util.Log
import android.view.View
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.widget.TextView
import app.crypto.CryptoUtil
import app.camera.LanguageAdapter
import com.tortetor.utils.TorteTor
import com.tortetor.utils.getLocalizedString
import java.io.File
import java.util.Locale
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

class VoiceSelectionActivity : Activity(), TextToSpeech.OnInitListener, View.OnClickListener {

    /**
     * Mode last chosen on this screen. It is null until the first pick, so the first tap on any
     * choice always passes the guards in onClick.
     */
    private var voiceMode: DisplayMode? = null
    /**
     * True when the launching intent carried tutorial=true; finishing then also opens
     * TutorialActivity at page 6.
     */
    private var fromTutorial=false
    private var tts: TextToSpeech? = null
    /**
     * Set in onInit and cleared in onPause; speak does nothing while it is false.
     */
    private var ttsReady = false

    /**
     * Queues an utterance without flushing and holds soundPlaying for a fixed one second, since no
     * utterance progress listener is registered. Calls made during that second, or while a clip
     * from playSound is playing, are dropped.
     */
    fun speak(message: String) {
        Log.v("voiceSpeak","Trying to speak: "+message)
        if ( soundPlaying ) {
            Log.v("voiceSpeak","Sound already playing!")
            // Sound is already playing, so do nothing.
            return
        }

        // Not yet initialized? Then return.
        if ( !ttsReady ) {
            Log.v("voiceSpeak","TTS not ready!")
            return
        }

        // Play the sound
        soundPlaying = true
        // The message doubles as the utterance id.
        val utteranceId = message
        try{
            tts!!.speak(message, TextToSpeech.QUEUE_ADD, null, utteranceId)
            // Assume sound finishes playing after 1 second
            val executor = Executors.newSingleThreadScheduledExecutor()
            // After one second a background thread clears soundPlaying through onSpeechFinished,
            // whether or not the speech has ended.
            executor.schedule(Runnable { onSpeechFinished() }, 1, TimeUnit.SECONDS)
            // The scheduled reset still runs; the thread ends after it.
            executor.shutdown()
        } catch( e: Exception) {
            Log.v("voiceSpeak","Error playing sound: "+e)
            // Any failure clears the flag at once, so later calls can try again.
            soundPlaying = false
        }
    }


    /**
     * Chooses the engine language from LanguageAdapter.defaultLanguage, falling back to US English
     * when there is no default or the engine reports the locale as unavailable. The availability
     * result decides how much of the locale is kept. For example, a locale with language fr and
     * country CA that yields LANG_COUNTRY_AVAILABLE becomes Locale(fr, CA), while LANG_AVAILABLE
     * keeps only fr.
     */
    override fun onInit(status: Int) {
        // If onPause has already cleared the engine, nothing happens and ttsReady stays false.
        tts?.let { tts ->
            ttsReady = true

            val defaultLanguage = LanguageAdapter.defaultLanguage

            if (defaultLanguage == null) {
                tts.language = Locale.US
                return
            }

            val locale = defaultLanguage.getTtsLocale()

            when(tts.isLanguageAvailable(locale)) {
                TextToSpeech.LANG_AVAILABLE -> {
                    tts.language = Locale(locale.language)
                }
                TextToSpeech.LANG_COUNTRY_AVAILABLE -> {
                    tts.language = Locale(locale.language, locale.country)
                }
                TextToSpeech.LANG_COUNTRY_VAR_AVAILABLE -> {
                    tts.language = Locale(locale.language, locale.country, locale.variant)
                }
                else -> {
                    tts.language = Locale.US
                }
            }
        }
    }

    /**
     * Runs on the scheduled executor's thread, not the main thread.
     */
    private fun onSpeechFinished() {
        soundPlaying = false
        Log.v("voiceSpeak","finished playing sound!")
    }


    /**
     * The engine is shut down here and created again in onResume; until its onInit, speak returns
     * early.
     */
    override fun onPause() {
        super.onPause()
        tts?.let{ tts ->
            tts.stop()
            tts.shutdown()
            ttsReady = false
            this.tts = null
        }
    }

    override fun onResume() {
        super.onResume()
        // Asks for the Google TTS engine package; the engine later calls onInit on this activity.
        tts = TextToSpeech(this,this@VoiceSelectionActivity,"com.google.android.tts")
    }

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)

        // Marks the new-voices popup as shown as soon as this screen opens.
        TorteTor.setGlobalBoolean("hasShownNewVoicesPopup", true)
        try{
            var extras = intent.extras
            // With no extras, the !! throws and the empty catch swallows it, so fromTutorial stays
            // false.
            fromTutorial = extras!!.getBoolean("tutorial")
        } catch(e: Exception){ }

        setContentView(R.layout.voice_selection_prompt)

        // Zero animations, so the screen swaps in without a transition.
        overridePendingTransition(0, 0)

        // Android 11 and later hide the navigation bar through the insets controller, with swipe
        // to reveal; older versions set the fullscreen flag instead.
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.setDecorFitsSystemWindows(false)
            window.insetsController?.setSystemBarsBehavior(
                WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            )
            window.insetsController?.hide(WindowInsets.Type.navigationBars())
        } else {
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_FULLSCREEN
        }

        findViewById<View>(R.id.noVoice).setOnClickListener(this)
        findViewById<View>(R.id.normalVoice).setOnClickListener(this)
        findViewById<View>(R.id.creepyVoice).setOnClickListener(this)
        findViewById<View>(R.id.dynamicVoice).setOnClickListener(this)

        // Hide all voice selections
        findViewById<View>(R.id.tutorialImage).visibility = View.GONE
        findViewById<View>(R.id.tutorialTitle).visibility = View.GONE
        findViewById<View>(R.id.tutorialDescription).visibility = View.GONE
        findViewById<View>(R.id.noVoice).visibility = View.GONE
        findViewById<View>(R.id.normalVoice).visibility = View.GONE
        findViewById<View>(R.id.creepyVoice).visibility = View.GONE
        findViewById<View>(R.id.dynamicVoice).visibility = View.GONE
        findViewById<View>(R.id.tutorialProgressButton).visibility = View.GONE

        // Only the spinner shows until the voice callback runs.
        findViewById<View>(R.id.spinner).visibility = View.VISIBLE

        window.navigationBarColor = getColor(R.color.colorBlack)

        findViewById<TextView>(R.id.tutorialTitle).apply {
            text = getLocalizedString("CustomizeYourVoice")
        }
        findViewById<TextView>(R.id.tutorialDescription).apply {
            text = getLocalizedString("CustomizeYourVoiceDescription")
        }

    
        // With one voice or none, the screen behaves as if the progress button were tapped: it
        // finishes, and opens the tutorial when launched from it, without showing any choices.
        // Otherwise every button appears except dynamicVoice for non-subscribers. setVoices
        // therefore only runs with at least two voices, which fetchAndPlay needs for voices[1].
        val callback: (Array<VoiceSettingsFragment.Voice>) -> Unit = voicesLoaded@{ voices ->
            if ( voices.size <= 1) { onClick(findViewById<View>(R.id.tutorialProgressButton)); return@voicesLoaded }
            // Show all voice selections
            findViewById<View>(R.id.tutorialImage).visibility = View.VISIBLE
            findViewById<View>(R.id.tutorialTitle).visibility = View.VISIBLE
            findViewById<View>(R.id.tutorialDescription).visibility = View.VISIBLE
            findViewById<View>(R.id.noVoice).visibility = View.VISIBLE
            findViewById<View>(R.id.normalVoice).visibility = View.VISIBLE
            findViewById<View>(R.id.creepyVoice).visibility = View.VISIBLE
            findViewById<View>(R.id.dynamicVoice).visibility = if (TorteTor.isSubscribed()) View.VISIBLE else View.GONE
            findViewById<View>(R.id.spinner).visibility = View.GONE
            // Record the voices for later access
            setVoices(voices)
        }


        // a typed value, so that Kotlin reads the static field and not the nested class of that name
        val voiceSettings: VoiceSettingsFragment.Companion = VoiceSettingsFragment.Companion
        // The callback is the only code that reveals the choices or hides the spinner.
        voiceSettings.fetchVoices(false, callback)
       
    }


    /**
     * The progress button finishes the screen. Each voice button acts only when its mode is not
     * already selected. It hides noVoice, gives the other two buttons the tapped button's tint,
     * gives the tapped button noVoice's tint, then shows the progress button and saves VoiceMode.
     */
    override fun onClick(v: View) {
        if ( v.id == R.id.tutorialProgressButton ) {
            if(fromTutorial) {
                val intent = Intent(this@VoiceSelectionActivity, TutorialActivity::class.java)
                intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
                intent.putExtra("page", 6)
                startActivity(intent)
                overridePendingTransition(0, 0)
            }
            // Finishes in both cases; outside the tutorial this simply closes the picker.
            finish()
        } else if (v.id == R.id.normalVoice && voiceMode != DisplayMode.Classic) {
            findViewById<View>(R.id.noVoice).visibility = View.INVISIBLE;
            // The swap works because the tapped button still has the unselected tint. For example,
            // after normalVoice is picked, creepyVoice still carries the plain tint, so tapping it
            // passes that tint to normalVoice and dynamicVoice and takes noVoice's tint for
            // itself.
            findViewById<View>(R.id.creepyVoice).backgroundTintList = findViewById<View>(R.id.normalVoice).backgroundTintList
            findViewById<View>(R.id.dynamicVoice).backgroundTintList = findViewById<View>(R.id.normalVoice).backgroundTintList
            findViewById<View>(R.id.normalVoice).backgroundTintList = findViewById<View>(R.id.noVoice).backgroundTintList
            findViewById<View>(R.id.tutorialProgressButton).visibility = View.VISIBLE;

            // Say message to select the voice.
            val message = "Ghost Tube";
            // Only the Classic sample goes through the TextToSpeech engine.
            speak(message)

            // Update the voice mode
            voiceMode = DisplayMode.Classic
            TorteTor.setIntPrefGlobal("VoiceMode", voiceMode!!.code)
        } else if (v.id == R.id.creepyVoice && voiceMode != DisplayMode.Custom) {
            findViewById<View>(R.id.noVoice).visibility = View.INVISIBLE;
            findViewById<View>(R.id.normalVoice).backgroundTintList = findViewById<View>(R.id.creepyVoice).backgroundTintList
            findViewById<View>(R.id.dynamicVoice).backgroundTintList = findViewById<View>(R.id.creepyVoice).backgroundTintList
            findViewById<View>(R.id.creepyVoice).backgroundTintList = findViewById<View>(R.id.noVoice).backgroundTintList
            findViewById<View>(R.id.tutorialProgressButton).visibility = View.VISIBLE;
            // voiceMode must be Custom before fetchAndPlay runs, because playSound applies pitch
            // and speed only in that mode.
            voiceMode = DisplayMode.Custom
            TorteTor.setIntPrefGlobal("VoiceMode", voiceMode!!.code)

            // Store the whisper voice settings, then fetch and play it
            TorteTor.setGlobalFloat("VoiceSpeed", VoiceSettingsFragment.defaultSpeed)
            TorteTor.setGlobalFloat("VoicePitch", VoiceSettingsFragment.defaultPitch)
            TorteTor.setStringGlobal("VoiceId", "Whisper")
            TorteTor.setStringGlobal("VoiceLanguageCode", "X")
            fetchAndPlay();

        } else if (v.id == R.id.dynamicVoice && voiceMode != DisplayMode.Dynamic) {
            findViewById<View>(R.id.noVoice).visibility = View.INVISIBLE;
            findViewById<View>(R.id.normalVoice).backgroundTintList = findViewById<View>(R.id.dynamicVoice).backgroundTintList
            findViewById<View>(R.id.creepyVoice).backgroundTintList = findViewById<View>(R.id.dynamicVoice).backgroundTintList
            findViewById<View>(R.id.dynamicVoice).backgroundTintList = findViewById<View>(R.id.noVoice).backgroundTintList
            findViewById<View>(R.id.tutorialProgressButton).visibility = View.VISIBLE;
            voiceMode = DisplayMode.Dynamic
            TorteTor.setIntPrefGlobal("VoiceMode", voiceMode!!.code)
        }
    }

    /**
     * Shared by speak, fetchAndPlay and playSound. While true it blocks new samples, until the
     * timer, the completion listener or a download error clears it.
     */
    private var soundPlaying = false
    /**
     * Empty until the voice callback stores at least two voices.
     */
    private var voices: Array<VoiceSettingsFragment.Voice> = arrayOf()

    // Play the specified sound
    fun playSound(soundFile: File, pitch: Float, speed: Float) {
        // Creates an already prepared player for the file and applies the given pitch and speed
        // only in Custom mode. On completion it clears soundPlaying and releases the player;
        // exceptions are only logged.
        try{
            val uri = Uri.fromFile(soundFile)
            val mediaPlayer =  MediaPlayer.create(this, uri)

            if ( voiceMode == DisplayMode.Custom ) {
                // Change the mediaPlayer
                val playbackParams = PlaybackParams()
                playbackParams.setPitch(pitch); // Higher value means higher pitch
                playbackParams.setSpeed(speed); // Higher value means faster playback
                mediaPlayer.playbackParams = playbackParams
            }

            // Sound is done playing
            mediaPlayer.setOnCompletionListener { soundPlaying = false; it.release() }
            // MediaPlayer.create returns a prepared player, so it starts at once
            mediaPlayer.start()

        } catch( e: Exception) {
            Log.v("VoiceSelectionActivity", "Error playing sound: " + e)
        }
    }

    /*
     Fetch the speach and play the specified sound
     */
    fun fetchAndPlay(){
        // Skip if already playing
        if ( soundPlaying ) return
        // Set before any branch, so a second tap during a download or playback returns early.
        soundPlaying = true

        // Get the voice at index 1
        val voice = voices[1]
        // Takes the second voice in the list; the callback guarantees at least two before calling
        // setVoices.
        var voiceId = voice.id
        var languageCode = voice.languageCode

        // Set the text and URL
        val text = "Ghost Tube";
        val salt = CryptoUtil.randomToken()
        // The key is sha256 over languageCode, text, the random salt, TorteTor.saltKey and the
        // app version code, concatenated in that order.
        var key = CryptoUtil.sha256(languageCode + text + salt + TorteTor.saltKey + TorteTor.getAppVersionCode())
        // The cache key is built without the salt and key, so the same voice and text map to one
        // cached entry across requests.
        var ttsUrl = "/tts/synthesize?voice=" + voiceId + "&languageCode=" + languageCode + "&text=" + Uri.encode(text)
        ttsUrl += "&whisper=true"
        val ttsMd5 = CryptoUtil.md5(ttsUrl); // MD5 reference key


        // Check the cache
        val cachedFile = TorteTor.getInstance().mediaCache.getCachedFile(ttsUrl)
        val pitch = VoiceSettingsFragment.defaultPitch
        val speed = VoiceSettingsFragment.defaultSpeed
        // A cached file that still exists on disk plays without a network request.
        if( cachedFile!=null && cachedFile.exists()) {
            // We have the file cached, to play that
            playSound(cachedFile, pitch, speed)
            return
        }

        // Only the outgoing request carries the per-call salt and key; ttsMd5, hashed from the
        // plain URL, goes with it to downloadFile.
        var ttsRequest = "$ttsUrl&salt=$salt&key=$key"
        val downloadCallBack: TorteTor.FileCallback = object : TorteTor.FileCallback {
            override fun onStart() { }
            override fun onError(errorCode: Int) {
                // A failed download clears the flag, so later samples are not blocked.
                setSoundPlaying(false)
            }
            override fun onFile(file: File?) {
                if ( file != null ) playSound(file, pitch, speed)
            }
        }
        TorteTor.downloadFile(ttsRequest, "GET", null, ttsMd5, downloadCallBack)

    }

    fun setSoundPlaying(value: Boolean){
        this.soundPlaying = value
    }

    fun setVoices(value: Array<VoiceSettingsFragment.Voice>){
        this.voices = value
    }
   
}
