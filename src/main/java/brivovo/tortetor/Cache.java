/*
 * Two-level cache keyed by the MD5 hex of a request string: values live in an in-memory LRU and
 * are mirrored to files in the app cache directory. Writes go to both levels, and read checks
 * memory first, then falls back to disk, where an expiry chosen from the request string can reject
 * a stale file. JSON is stored as its string form and parsed again by readJsonObject and
 * readJsonArray. Bitmaps are written as separate .jpg files that only readBitmap and delete touch,
 * and clear empties both levels.
 */
package brivovo.tortetor;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class Cache extends LruCache<String, Object> {

    public Cache(int maxSize) {
        super(maxSize);
    }

    /**
     * These sizes drive LruCache's eviction, so maxSize is in the same units. Strings and JSON
     * count their UTF-8 bytes, bitmaps their byte count, and anything else a flat 10000. If UTF-8
     * encoding fails, two bytes per char are assumed.
     */
    @Override
    protected int sizeOf(String key, Object object) {
        if (object instanceof String) {
            try {
                return ((String) object).getBytes("UTF-8").length;
            } catch (Exception e) {
                return ((String) object).length() * 2;
            }
        }
        if (object instanceof Bitmap) {
            return ((Bitmap) object).getByteCount();
        }
        if (object instanceof JSONObject) {
            String s = object.toString();
            try {
                return s.getBytes("UTF-8").length;
            } catch (Exception e) {
                return s.length() * 2;
            }
        }
        if (object instanceof JSONArray) {
            String s = object.toString();
            try {
                return s.getBytes("UTF-8").length;
            } catch (Exception e) {
                return s.length() * 2;
            }
        }
        return 10000;
    }

    /**
     * Keys are 32 lowercase hex characters from the MD5 of the string's bytes in the platform
     * default charset. If MD5 is unavailable, an empty string is returned.
     */
    public String md5(final String s) {
        final String MD5 = "MD5";
        try {
            // Create MD5 Hash
            MessageDigest digest = java.security.MessageDigest
                    .getInstance(MD5);
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();

            // Create Hex String
            StringBuilder hexString = new StringBuilder();
            for (byte aMessageDigest : messageDigest)
                hexString.append(toHex(aMessageDigest));
            return hexString.toString();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }

    private String toHex(byte b) {
        // Masking with 0xFF turns the signed byte into 0..255, and the loop pads to two digits:
        // byte -1 gives "ff", and byte 10 gives "a", then "0a".
        String hex = Integer.toHexString(b & 0xFF);
        while (hex.length() < 2)
            hex = "0" + hex;
        return hex;
    }

    /**
     * The object is stored as given, so it must be Serializable for the disk copy; a failure there
     * is only logged, and the memory copy stays.
     */
    public void write(String function, Object object) {
        String key = md5(function);
        TorteTor.print("Cache", "Writing generic object " + function + " (" + key + ") ");
        put(key, object);
        addToDisk(key, object);
    }

    /**
     * Stores the string form in both levels, so read returns a String for this entry, not a
     * JSONObject.
     */
    public void write(String function, JSONObject json) {
        String key = md5(function);
        TorteTor.print("Cache", "Writing JSONObject " + function + " (" + key + ") ");
        put(key, json.toString());
        addToDisk(key, json.toString());
    }

    public void write(String function, JSONArray json) {
        String key = md5(function);
        TorteTor.print("Cache", "Writing JSONArray " + function + " (" + key + ") ");
        put(key, json.toString());
        addToDisk(key, json.toString());
    }

    /**
     * The bitmap goes to memory under the plain key but to disk as key.jpg, so read's disk
     * fallback never finds it; readBitmap reads that file instead.
     */
    public void write(String function, Bitmap bitmap) {
        String key = md5(function);
        TorteTor.print("Cache", "Writing bitmap " + function + " (" + key + ") ");
        put(key, bitmap);
        addBitmapToDisk(key, bitmap);
    }

    /**
     * A disk hit is returned without being put back into memory, so later reads go to disk again
     * until the next write.
     */
    public Object read(String function) {
        String key = md5(function);
        TorteTor.print("Cache", "Reading generic object " + function + " (" + key + ") ");
        Object result = get(key);
        if (result == null) {
            TorteTor.print("Cache", "Not in cache... checking disk...");
            result = getFromDisk(key, function);
        }
        return result;
    }

    private void addToDisk(String key, Object object) {
        File f = new File(TorteTor.get().getCacheDir().toString() + "/" + key);
        if (f.exists()) {
            TorteTor.print("Cache", "Deleting... " + f.getAbsolutePath());
            f.delete();
        }
        TorteTor.print("Cache", "Writing... " + f.getAbsolutePath());
        try (FileOutputStream fos = new FileOutputStream(f);
             ObjectOutputStream oos = new ObjectOutputStream(fos)) {
            oos.writeObject(object);

            TorteTor.print("Cache", "Wrote to... " + f.getAbsolutePath());
        } catch (Exception e) {
            TorteTor.print("Cache", "Error saving data to disk:");
            e.printStackTrace();
        }
    }

    private void addBitmapToDisk(String key, Bitmap bitmap) {
        File f = new File(TorteTor.get().getCacheDir().toString() + "/" + key + ".jpg");
        if (f.exists()) {
            TorteTor.print("Cache", "Deleting... " + f.getAbsolutePath());
            f.delete();
            f = new File(TorteTor.get().getCacheDir().toString() + "/" + key + ".jpg");
        }
        TorteTor.print("Cache", "Writing... " + f.getAbsolutePath());
        try {
            FileOutputStream out = new FileOutputStream(f);
            // Encoded as JPEG at quality 100, so transparency is not kept.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.close();
            TorteTor.print("Cache", "Wrote bitmap to... " + f.getAbsolutePath());
        } catch (Exception e) {
            TorteTor.print("Cache", "Error saving bitmap to disk:");
            e.printStackTrace();
        }
    }

    private Object getFromDisk(String key, String function) {
        File f = new File(TorteTor.get().getCacheDir().toString() + "/" + key);
        if (!f.exists()) {
            TorteTor.print("TorteTor", "File doesn't exist");
            return null;
        }

        // -1 means the entry never expires
        int expiryHours = -1;

        // The first match wins. "/me/feed/page/3" gets 1 hour rather than 2 because "/me/feed" is
        // tested before "/page/", and a photo or video request never expires even when it also
        // contains "/comments".
        if (function.contains("/photo") || function.contains("/video")) {
            TorteTor.print("TorteTor", "never expires: " + function);
        } else if (function.contains("/avatar")) {
            TorteTor.print("TorteTor", "7 day expiry: " + function);
            expiryHours = 24 * 7;
        } else if (function.contains("/comments")) {
            TorteTor.print("TorteTor", "1 day expiry: " + function);
            expiryHours = 24;
        } else if (function.contains("/me/feed")) {
            TorteTor.print("TorteTor", "1 hour expiry: " + function);
            expiryHours = 1;
        } else if (function.contains("/page/")) {
            TorteTor.print("TorteTor", "2 hour expiry: " + function);
            expiryHours = 2;
        } else {
            TorteTor.print("TorteTor", "24 hour expiry: " + function);
            expiryHours = 24;
        }

        // For -1 this is -3600, but the expiryHours >= 0 check below skips the comparison, so
        // never-expiring files go straight to deserialisation.
        int expirySeconds = 60 * 60 * expiryHours;

        Date thisTime = new Date(f.lastModified());

        Date date = new Date();

        // Age comes from the file's last-modified time, which addToDisk's delete-then-write
        // resets. A "/me/feed" file written 4000 seconds ago exceeds 3600, so null is returned,
        // though the file stays on disk.
        long diff = date.getTime() - thisTime.getTime();
        long diffSeconds = diff / 1000;

        if (expiryHours >= 0 && diffSeconds > expirySeconds) {
            TorteTor.print("TorteTor", "File EXPIRED! " + date.getTime() + " - " + thisTime.getTime() + " = " + diffSeconds + " (" + expirySeconds + ")");
            return null;
        } else {
            TorteTor.print("TorteTor", "File not EXPIRED! " + date.getTime() + " - " + thisTime.getTime() + " = " + diffSeconds + " (" + expirySeconds + ")");
        }

        Object object = null;
        TorteTor.print("Cache", "Reading... " + f.getAbsolutePath());
        // Any read or deserialisation failure is logged and turned into null, so callers cannot
        // tell it apart from a miss.
        try (FileInputStream fis = new FileInputStream(f);
             ObjectInputStream ois = new ObjectInputStream(fis)) {
            object = ois.readObject();
        } catch (Exception e) {
            TorteTor.print("Cache", "Couldn't find on disk, returning null: " + e.toString());
            e.printStackTrace();
            return null;
        }

        return object;
    }

    /**
     * Removes only the disk files, both the serialised one and the .jpg; the memory entry under
     * the same key stays, so read can still return it. File.delete returns false rather than
     * throwing when a file is missing.
     */
    public void delete(String function) {
        String key = md5(function);
        TorteTor.print("Cache", "Delete cache with function " + function);
        TorteTor.print("Cache", "Delete cache with key " + key);
        try {
            File f = new File(TorteTor.get().getCacheDir().toString() + "/" + key);
            f.delete();
            f = new File(TorteTor.get().getCacheDir().toString() + "/" + key + ".jpg");
            f.delete();
            TorteTor.print("Cache", "Deleted!");
        } catch (Exception e) {
            TorteTor.print("Cache", "Couldn't delete cache: " + e.toString());
        }
    }

    /**
     * Deletes the entries for function + "/page/0" through "/page/99"; higher page numbers are
     * left.
     */
    public void deletePages(String function) {
        TorteTor.print("cache", "Deleting pages...");
        for (int i = 0; i < 100; i++) {
            delete(function + "/page/" + i);
        }
    }

    /**
     * Reads the .jpg file directly and skips the memory level. decodeFile returns null for a
     * missing or undecodable file, and that null is passed on.
     */
    public Bitmap readBitmap(String function) {
        String key = md5(function);
        TorteTor.print("Cache", "Reading bitmap object " + function + " (" + key + ") ");

        File f = new File(TorteTor.get().getCacheDir().toString() + "/" + key + ".jpg");

        TorteTor.print("Cache", "Reading from file " + f.getAbsolutePath());
        Bitmap bitmap;

        try {
            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            options.inJustDecodeBounds = false;

            bitmap = BitmapFactory.decodeFile(f.getAbsolutePath());

            if (bitmap != null)
                TorteTor.print("Cache", "Retrieved image from cache");


            return bitmap;
        } catch (Exception e) {
            TorteTor.print("Cache", "Couldn't find bitmap on disk, returning null " + e.toString());
            e.printStackTrace();
            return null;
        }
    }

    public String readString(String function) {
        // The cast throws ClassCastException if the cached value is of some other type.
        String result = (String) read(function);
        TorteTor.print("Cache", "Result is " + result);
        return result;
    }

    /**
     * Parses the cached string on each call; a miss, a non-string value or malformed JSON all give
     * null.
     */
    public JSONObject readJsonObject(String function) {
        JSONObject result = null;
        try {
            result = new JSONObject((String) read(function));
        } catch (Exception e) {
        }
        TorteTor.print("Cache", "Result is " + result);
        return result;
    }

    public JSONArray readJsonArray(String function) {
        JSONArray result = null;
        try {
            result = new JSONArray((String) read(function));
        } catch (Exception e) {
        }
        TorteTor.print("Cache", "Result is " + result);
        return result;
    }

    /**
     * evictAll empties memory first, then the whole cache directory is removed recursively,
     * including the directory itself.
     */
    public void clear() {
        evictAll();
        deleteCacheFiles();
    }

    private static void deleteCacheFiles() {
        try {
            deleteDir(TorteTor.get().getCacheDir());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Works depth first: children are deleted before their directory, and the first failure
     * returns false at once, leaving the rest of the tree in place.
     */
    private static boolean deleteDir(File dir) {
        if (dir != null && dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteDir(new File(dir, children[i]));
                if (!success) {
                    return false;
                }
            }
            return dir.delete();
        } else if (dir != null && dir.isFile()) {
            return dir.delete();
        } else {
            return false;
        }
    }
}
