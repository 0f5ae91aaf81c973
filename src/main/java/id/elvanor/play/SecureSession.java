package id.elvanor.play;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Sign-in values in the app's private storage; an absent value reads as "".
 */
final class SecureSession {
    // One lock for every instance, so removeIfMatches cannot interleave with a put.
    private static final Object LOCK = new Object();
    private final SharedPreferences preferences;

    SecureSession(Context context) {
        preferences = context.getSharedPreferences("session", Context.MODE_PRIVATE);
    }

    String get(String key) {
        return preferences.getString(key, "");
    }

    void put(String key, String value) {
        synchronized (LOCK) { preferences.edit().putString(key, value).commit(); }
    }

    void remove(String... keys) {
        synchronized (LOCK) {
            SharedPreferences.Editor editor = preferences.edit();
            for (String key : keys) editor.remove(key);
            editor.commit();
        }
    }

    void removeIfMatches(String key, String value) {
        synchronized (LOCK) { if (get(key).equals(value)) remove(key); }
    }
}
