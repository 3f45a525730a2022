/*
 * Holds one language's fixed code, name, index and speech locale, plus mutable enabled and
 * selected flags that other code sets directly.
 */
package app.camera;

import java.util.Locale;

/** One translation language: code, display name, index and text-to-speech locale. */
public final class LanguageEntry {
    private final String code;
    private final int index;
    private final String name;
    private final Locale ttsLocale;
    /**
     * These two flags are public and mutable, unlike the four fixed fields set in the constructor.
     */
    public boolean enabled;
    public boolean selected;

    public LanguageEntry(String code, String name, int index, Locale ttsLocale) {
        this.code = code;
        this.name = name;
        this.index = index;
        this.ttsLocale = ttsLocale;
    }

    public final String getCode() { return code; }

    public final int getIndex() { return index; }

    public final String getName() { return name; }

    public final Locale getTtsLocale() { return ttsLocale; }
}
