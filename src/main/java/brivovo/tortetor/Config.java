/*
 * Gathers compile-time constants shared across the app: identifiers, server and ad settings, video
 * and audio encoder parameters, recording length limits, sensor and calibration defaults, setting
 * ranges, HTTP status codes, error messages and a word list. Every value is fixed when the app is
 * built.
 */
package brivovo.tortetor;

import android.media.AudioFormat;
import android.media.MediaCodecInfo;

public class Config {
    public static final String APP_IDENTIFIER = "original";

    public static final String DEVICE_TYPE = "android";
    public static final String FACEBOOK_APP_ID = "YOUR_FACEBOOK_APP_ID";
    public static final String AD_APP_ID_ADMOB = "YOUR_ADMOB_APP_ID";
    public static final String AD_UNIT_FEED_ID = "YOUR_ADMOB_FEED_AD_UNIT_ID";
    public static final String AD_UNIT_FEED_ID_DEBUG = "ca-app-pub-3940256099942544/3986624511";
    public static final String SERVER_URL_DEBUG = "http://192.168.1.9:8080";
    public static final String SERVER_URL_PRODUCTION = "https://server.example";

    /**
     * Page sizes for comment and post listings, 10 items each.
     */
    public static final int MAX_COMMENTS_PER_PAGE = 10;
    public static final int MAX_POSTS_PER_PAGE = 10;

    /**
     * AAC Low Complexity profile, paired with the AAC MIME type and the 128000 bits per second
     * below.
     */
    public static final int ENCODER_AAC_PROFILE =  MediaCodecInfo.CodecProfileLevel.AACObjectLC;
    public static final String VIDEO_MIME_TYPE = "video/avc";
    /**
     * At 30 frames per second with an I-frame every 5 seconds, a key frame comes every 150 frames.
     */
    public static final int VIDEO_FRAME_RATE = 30;               // 30fps
    public static final int VIDEO_IFRAME_INTERVAL = 5;           // 5 seconds between I-frames
    public static final String ENCODER_AUDIO_FORMAT = "audio/mp4a-latm";
    public static final int AUDIO_BIT_RATE = 128000;

    public static final String SAVE_DIRECTORY_NAME = "tortetor";

    public static final int CURRENT_TUTORIAL_VERSION = 6;

    public static final int MIN_VIDEO_LENGTH = 5;
    /**
     * The premium limit is four times the normal one, 120 against 30, with 5 as the lower bound in
     * the same unit.
     */
    public static final int MAX_VIDEO_LENGTH = 30;
    public static final int MAX_VIDEO_LENGTH_PREMIUM = 120;


    // Audio
    public static final int RECORDER_CHANNELS = 1;
    /**
     * Mono 16-bit PCM at 44100 Hz, so one sample is AUDIO_BYTES_PER_ELEMENT = 2 bytes; a
     * 1024-sample frame is 2048 bytes, and 25 frames per buffer hold 25600 samples, about 0.58
     * seconds.
     */
    public static final int RECORDER_SAMPLE_RATE = 44100;
    public static final int AUDIO_SAMPLE_RATE = 44100;
    public static final int RECORDER_AUDIO_ENCODING = AudioFormat.ENCODING_PCM_16BIT;
    public static final int AUDIO_NUMBER_OF_SPECTRUM_BINS = 20;
    public static final int AUDIO_BYTES_PER_ELEMENT = 2;
    public static final int AUDIO_SAMPLES_PER_FRAME = 1024;
    public static final int AUDIO_FRAMES_PER_BUFFER = 25;

    // Magnet
    public static final int MAGNET_MIN_DEFAULT = 40;
    public static final int MAGNET_MAX_DEFAULT = 300;

    // Magnet Calibration
    public static final int MAGNET_CALIBRATION_FRAMES = 500;
    public static final int MAGNET_CALIBRATION_TIME = 3000;
    public static final int MAGNET_CALIBRATION_INTERVAL = 3000;

    // Magnet Alert
    public static final long MAGNET_ALERT_DURATION = 3000;
    public static final int ALERT_ANIMATION_REFRESH_RATE = 200;

    // Dictionary
    public static final int DICTIONARY_MAX_CUSTOM_WORDS = 20;

    // Runtime Settings
    public static final boolean VERBOSE = false;
    public static final boolean DEBUG_MODE = false;

    // Api call response codes
    public static final int HTTP_OK = 200;
    public static final int HTTP_BAD_REQUEST = 400;
    public static final int HTTP_UNAUTHORIZED = 401;
    public static final int HTTP_FORBIDDEN = 403;
    public static final int HTTP_NOT_FOUND = 404;
    public static final int HTTP_DUPLICATE_RESOURCE = 409;
    public static final int HTTP_PAYLOAD_TOO_BIG = 413;
    public static final int HTTP_TOO_MANY_REQUESTS = 429;
    public static final int HTTP_INTERNAL_SERVER_ERROR = 500;

    // Static Message Constants
    public static final String URL_ERROR =
            "Error: URL was not formatted correctly or there was an issue creating URL";
    public static final String JSON_OUTBOUND_ERROR
            = "Error: JSON data was not able to be sent. It may not be structured correctly.";
    public static final String HTTP_OUTBOUND_ERROR = "Error: Error creating HTTP request";
    public static final String JSON_INBOUND_ERROR
            = "Error: Data received was not able to be parsed into JSON";
    public static final String HTTP_INBOUND_ERROR = "Error: Bad HTTP response";
    public static final String NO_SESSION_ERROR = "Error: There is no user session";

    // Review stuff
    public static final int FIRST_REVIEW_CHECK = 10;
    public static final int REVIEW_CHECK_FREQUENCY = 10;
    public static final int FIRST_INAPP_CHECK = 12;
    public static final int INAPP_CHECK_FREQUENCY = 8;

    public static final String HTTP_BOUNDARY_CONSTANT
            = "--------------------------385268511887432987672305";

    /**
     * Entries are all lower-case, and some are word fragments or contain a space.
     */
    public static final String[] DICTIONARY_PROHIBITED_WORDS = {
            "poo", "shit", "piss", "cunt", "bitch", "fuck", "boob", "tits", "arse", "fag", "gay",
            "whore", "anal", "penis", "vagina", "semen", "pussy", "fart", "cock", "amys crypt",
            "sucks", "suck", "sux", "fux", "hump", "boner", "drugs", "suicide", "kill", "stab",
            "slit", "wrist", "ahole", "areola", "areole", "sack", "beastial", "biatch", "biotch",
            "blow j", "blowj", "camel toe", "chink", "nigga", "niga", "niger", "nigger", "chode",
            "clito", "coon", "cummin", "dong", "dawg", "douche", "dyke", "lesbian", "fellatio",
            "felatio", "foreskin", "spastic", "retard", "gook", "gringo", "homo", "herpes", "jerk",
            "jizz", "kkk", "lesbo", "lezzi", "masterb", "menstur", "muff", "milf", "niglet",
            "penile", "poon", "prude", "queef", "queaf", "queer", "rape", "rectum", "rectal", "rimj",
            "rim j", "nazi", "schlong", "scrot", "scrog", "seaman", "seamen", "skank", "skag",
            "slut", "smut", "snuff", "spooge", "stiff", "tampon", "teste", "thrust", "titi", "turd",
            "urine", "vag", "wang", "wank", "wazoo", "weewee", "whoring", "screw", "shag",
            "yourself", "your se", "urself", "poof"};


    /**
     * Dictionary sensitivity goes up to 10 with default 1. Magnet sensitivity runs from 50 to 150
     * with default 100, and the alert threshold from 5 to 15 with default 10, so each of the last
     * two defaults to the middle of its range.
     */
    public static final int DICTIONARY_SENSITVITY_SETTING_MAX = 10;
    public static final int DICTIONARY_SENSITVITY_SETTING_DEFAULT = 1;

    public static final int MAGNET_SENSITVITY_SETTING_MAX = 150;
    public static final int MAGNET_SENSITVITY_SETTING_DEFAULT = 100;
    public static final int MAGNET_SENSITVITY_SETTING_MIN = 50;

    public static final int MAGNET_ALERT_THRESHOLD_MAX_SETTING = 15;
    public static final int MAGNET_ALERT_THRESHOLD_MIN_SETTING = 5;
    public static final int MAGNET_ALERT_THRESHOLD_DEFAULT_SETTING = 10;
}
