/*
 * Wraps one private SharedPreferences file that holds the player name, the server URL, the saved
 * room seat, and the accessibility, voice, speech-rate and haptics settings. Each getter reads
 * with a fixed default, and each setter writes asynchronously with apply. Null strings are stored
 * as empty strings, and empty means unset for the name, seat and URL.
 */
package cloud.tellevel.durak.util;

import android.content.Context;
import android.content.SharedPreferences;

import cloud.tellevel.durak.BuildConfig;

/** All persisted client settings/session data in one place. */
public final class Prefs {
    private static final String FILE = "durak_prefs";
    private static final String KEY_NAME = "player_name";
    private static final String KEY_SERVER = "server_url";
    private static final String KEY_ROOM = "seat_room";
    private static final String KEY_TOKEN = "seat_token";
    private static final String KEY_A11Y_MODE = "a11y_mode";
    private static final String KEY_VOICE_HINTS = "voice_hints";
    private static final String KEY_SPEECH_RATE = "speech_rate";
    private static final String KEY_HAPTICS = "haptics";

    public static final float RATE_SLOW = 0.75f;
    public static final float RATE_NORMAL = 1.0f;
    public static final float RATE_FAST = 1.25f;
    public static final float RATE_FASTEST = 1.5f;

    private Prefs() {
    }

    public static SharedPreferences raw(Context context) {
        // Going through the application context makes every caller read and write the same file,
        // whatever Context it passes.
        return context.getApplicationContext()
                .getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    public static String name(Context context) {
        return raw(context).getString(KEY_NAME, "");
    }

    public static void setName(Context context, String name) {
        raw(context).edit().putString(KEY_NAME, name == null ? "" : name).apply();
    }

    public static String serverUrl(Context context) {
        // A blank or missing stored value falls back to the build's default URL without storing
        // it, so resetServerUrl only needs to remove the key.
        String url = raw(context).getString(KEY_SERVER, "");
        if (url == null || url.trim().isEmpty()) {
            url = BuildConfig.DEFAULT_WS_URL;
        } else {
            url = url.trim();
            // Migrate URLs saved with the old host.
            if (url.contains("legacy-server.example")) {
                url = url.replace("legacy-server.example", "game-server.example");
                // The rewritten URL is saved, so later reads skip the replacement.
                raw(context).edit().putString(KEY_SERVER, url).apply();
            }
        }
        return url;
    }

    public static void setServerUrl(Context context, String url) {
        raw(context).edit().putString(KEY_SERVER, url == null ? "" : url.trim()).apply();
    }

    public static void resetServerUrl(Context context) {
        raw(context).edit().remove(KEY_SERVER).apply();
    }

    public static String room(Context context) {
        return raw(context).getString(KEY_ROOM, "");
    }

    public static String token(Context context) {
        return raw(context).getString(KEY_TOKEN, "");
    }

    public static boolean hasSeat(Context context) {
        // A seat counts only when both room and token are non-empty, so setSeat with a null token
        // leaves hasSeat false.
        return !room(context).isEmpty() && !token(context).isEmpty();
    }

    public static void setSeat(Context context, String room, String token) {
        raw(context).edit()
                .putString(KEY_ROOM, room == null ? "" : room)
                .putString(KEY_TOKEN, token == null ? "" : token)
                .apply();
    }

    public static void clearSeat(Context context) {
        // Both keys are removed in one edit, so room and token are cleared together.
        raw(context).edit().remove(KEY_ROOM).remove(KEY_TOKEN).apply();
    }

    public static boolean a11yMode(Context context) {
        return raw(context).getBoolean(KEY_A11Y_MODE, false);
    }

    public static void setA11yMode(Context context, boolean enabled) {
        raw(context).edit().putBoolean(KEY_A11Y_MODE, enabled).apply();
    }

    public static boolean voiceHints(Context context) {
        // Defaults to on; voiceHintsUnset below tells a stored true apart from this default.
        return raw(context).getBoolean(KEY_VOICE_HINTS, true);
    }

    public static boolean voiceHintsUnset(Context context) {
        return !raw(context).contains(KEY_VOICE_HINTS);
    }

    public static void setVoiceHints(Context context, boolean enabled) {
        raw(context).edit().putBoolean(KEY_VOICE_HINTS, enabled).apply();
    }

    public static float speechRate(Context context) {
        return raw(context).getFloat(KEY_SPEECH_RATE, RATE_NORMAL);
    }

    public static void setSpeechRate(Context context, float rate) {
        // Clamps to 0.5..2.0, so 3.0 is stored as 2.0 and 0.2 as 0.5; the four RATE constants all
        // lie inside this range.
        float clamped = Math.max(0.5f, Math.min(2.0f, rate));
        raw(context).edit().putFloat(KEY_SPEECH_RATE, clamped).apply();
    }

    public static boolean hapticsEnabled(Context context) {
        // Haptics, like voice hints, default to on when never set.
        return raw(context).getBoolean(KEY_HAPTICS, true);
    }

    public static void setHapticsEnabled(Context context, boolean enabled) {
        raw(context).edit().putBoolean(KEY_HAPTICS, enabled).apply();
    }
}
