/*
 * One shared instance turns bytes into Base64 that uses - and _ instead of + and / and has no line
 * breaks; padding is kept because NO_PADDING is not set.
 */
package encoding;

import android.util.Base64;

/** Encodes bytes as URL-safe Base64 text, e.g. for a data parameter of a link. */
public final class Codec {
    private static final Codec instance = new Codec();

    public static Codec getInstance() {
        return instance;
    }

    public String encode(byte[] bytes) {
        return Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_WRAP);
    }
}
