package server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Text-to-speech of the server stand-in: the voices of a language (GET /tts/voices) and speech
 * in one of them (GET /tts/synthesize). The speech is a generated tone, one beep a word, pitched
 * by the voice and quieter when whispered; each request is recorded in {@link #synthesized}.
 */
public final class VoiceRoutes {
    /** voice id -> its language code, such as "en-US" */
    public static final Map<String, String> VOICES = new TreeMap<>();
    /** what was synthesized, oldest first: voice, languageCode, text, whisper */
    public static final List<JSONObject> synthesized = new CopyOnWriteArrayList<>();

    static {
        for (String locale : new String[]{"en-US", "en-GB", "en-AU", "fr-FR", "de-DE", "es-ES", "it-IT", "ja-JP", "nl-NL", "pt-PT"}) {
            VOICES.put(locale + "-Voice-A", locale);
            VOICES.put(locale + "-Voice-B", locale);
        }
    }

    private VoiceRoutes() {
    }

    static void register(ApiServer server) {
        server.on("GET", "/tts/voices", request -> {
            String language = request.query.get("language");
            if (language == null || language.isEmpty()) return ApiServer.Reply.error(400, "language missing");
            String country = request.query.getOrDefault("country", "");
            JSONArray ofLanguage = new JSONArray();
            JSONArray ofCountry = new JSONArray();
            for (Map.Entry<String, String> voice : VOICES.entrySet()) {
                String[] code = voice.getValue().split("-");
                if (!code[0].equalsIgnoreCase(language)) continue;
                JSONObject entry = new JSONObject().put("id", voice.getKey()).put("languageCode", voice.getValue());
                ofLanguage.put(entry);
                if (code[1].equalsIgnoreCase(country)) ofCountry.put(entry);
            }
            // the country's own voices where it has some, else every voice of the language
            return ApiServer.Reply.json(200, new JSONObject().put("voices", ofCountry.length() > 0 ? ofCountry : ofLanguage));
        });
        server.on("GET", "/tts/synthesize", request -> {
            String voice = request.query.get("voice");
            String text = request.query.get("text");
            if (voice == null || !VOICES.containsKey(voice)) return ApiServer.Reply.error(404, "no such voice");
            if (text == null || text.trim().isEmpty()) return ApiServer.Reply.error(400, "text missing");
            boolean whisper = "true".equals(request.query.get("whisper"));
            synthesized.add(new JSONObject().put("voice", voice).put("languageCode", VOICES.get(voice))
                    .put("text", text).put("whisper", whisper));
            return new ApiServer.Reply(200, "audio/wav", speech(voice, text.trim().split("\\s+").length, whisper));
        });
    }

    /** A mono 8 kHz 8-bit WAV: one 150 ms beep and 50 ms of silence a word. */
    private static byte[] speech(String voice, int words, boolean whisper) {
        int rate = 8000;
        double frequency = 200 + Math.floorMod(voice.hashCode(), 400);
        int amplitude = whisper ? 15 : 60;
        ByteArrayOutputStream samples = new ByteArrayOutputStream();
        for (int word = 0; word < words; word++) {
            for (int i = 0; i < rate * 15 / 100; i++) {
                samples.write((int) (128 + amplitude * Math.sin(2 * Math.PI * frequency * i / rate)));
            }
            for (int i = 0; i < rate * 5 / 100; i++) samples.write(128);
        }
        byte[] data = samples.toByteArray();
        ByteBuffer wav = ByteBuffer.allocate(44 + data.length).order(ByteOrder.LITTLE_ENDIAN);
        wav.put("RIFF".getBytes()).putInt(36 + data.length).put("WAVEfmt ".getBytes())
                .putInt(16).putShort((short) 1).putShort((short) 1).putInt(rate).putInt(rate)
                .putShort((short) 1).putShort((short) 8).put("data".getBytes()).putInt(data.length).put(data);
        return wav.array();
    }
}
