/*
 * Keeps one login session per preferences file name in EncryptedSharedPreferences, with keys
 * encrypted by AES256-SIV and values by AES256-GCM under a master key from MasterKeys. A static
 * application context, set by initialize or by any constructor, lets the one-argument constructor
 * work without a Context being passed in. save writes all nine fields in a single commit, load
 * returns them as a nine-element string array or null when no token is stored, and clear empties
 * the whole file. Each of these calls reopens the encrypted preferences through open.
 */
package so.lust.unity;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKeys;

public final class LustSecureSessionStorage {
    /**
     * save and load must use the same key names; renaming one makes previously saved sessions
     * unreadable.
     */
    private static final String KEY_TOKEN = "lust_gst";
    private static final String KEY_EXPIRES_AT = "lust_exp";
    private static final String KEY_OFFLINE_LIM = "lust_ofl";
    private static final String KEY_OFFLINE_EXP = "lust_ofe";
    private static final String KEY_PLAYER_ID = "lust_pid";
    private static final String KEY_DISPLAY_NAME = "lust_pdn";
    private static final String KEY_AVATAR_URL = "lust_pau";
    private static final String KEY_LAST_AUTH = "lust_laa";
    private static final String KEY_LAST_ONLINE = "lust_loa";

    /**
     * volatile so that a context set on one thread is seen by a constructor called on another.
     */
    private static volatile Context applicationContext;
    private final Context context;
    private final String prefsName;

    public static void initialize(Context context) {
        if (context != null) applicationContext = context.getApplicationContext();
    }

    /**
     * Throws IllegalStateException unless initialize or the two-argument constructor has already
     * supplied a context.
     */
    public LustSecureSessionStorage(String prefsName) {
        this(resolveApplicationContext(), prefsName);
    }

    public LustSecureSessionStorage(Context context, String prefsName) {
        if (context == null) throw new IllegalArgumentException("context is required");
        if (prefsName == null || prefsName.trim().length() == 0) throw new IllegalArgumentException("prefsName is required");
        // Keeps the application context rather than the one passed in, so an Activity passed here
        // is not retained.
        this.context = context.getApplicationContext();
        // Also updates the shared context, so later one-argument constructions can use it.
        applicationContext = this.context;
        this.prefsName = prefsName;
    }

    public void save(
            String token,
            String expiresAt,
            boolean offlineLimited,
            String offlineExpiresAt,
            String playerId,
            String playerDisplayName,
            String playerAvatarUrl,
            String lastAuthenticatedAt,
            String lastOnlineVerificationAt) throws Exception {
        // A blank token is rejected here; load only treats null or "" as "no session".
        if (token == null || token.trim().length() == 0) throw new IllegalArgumentException("token is required");
        SharedPreferences preferences = open();
        SharedPreferences.Editor editor = preferences.edit();
        // putString removes a key for null or empty values, so each save fully replaces all nine
        // fields of the earlier record, e.g. a null avatar deletes the old avatar.
        putString(editor, KEY_TOKEN, token);
        putString(editor, KEY_EXPIRES_AT, expiresAt);
        editor.putBoolean(KEY_OFFLINE_LIM, offlineLimited);
        putString(editor, KEY_OFFLINE_EXP, offlineExpiresAt);
        putString(editor, KEY_PLAYER_ID, playerId);
        putString(editor, KEY_DISPLAY_NAME, playerDisplayName);
        putString(editor, KEY_AVATAR_URL, playerAvatarUrl);
        putString(editor, KEY_LAST_AUTH, lastAuthenticatedAt);
        putString(editor, KEY_LAST_ONLINE, lastOnlineVerificationAt);
        // commit writes synchronously and returns false on failure, which is turned into an
        // exception for the caller.
        if (!editor.commit()) throw new IllegalStateException("Secure session commit failed");
    }

    public String[] load() throws Exception {
        SharedPreferences preferences = open();
        String token = preferences.getString(KEY_TOKEN, null);
        // No stored token means no session, so null is returned instead of an array of nulls.
        if (token == null || token.length() == 0) return null;
        // Fixed order: 0 token, 1 expiresAt, 2 offline flag as "true"/"false", 3 offlineExpiresAt,
        // 4 playerId, 5 display name, 6 avatar URL, 7 last auth, 8 last online check.
        return new String[] {
                token,
                preferences.getString(KEY_EXPIRES_AT, null),
                Boolean.toString(preferences.getBoolean(KEY_OFFLINE_LIM, false)),
                preferences.getString(KEY_OFFLINE_EXP, null),
                preferences.getString(KEY_PLAYER_ID, null),
                preferences.getString(KEY_DISPLAY_NAME, null),
                preferences.getString(KEY_AVATAR_URL, null),
                preferences.getString(KEY_LAST_AUTH, null),
                preferences.getString(KEY_LAST_ONLINE, null)
        };
    }

    public void clear() throws Exception {
        // Clears every entry in this preferences file, not only the nine session keys.
        if (!open().edit().clear().commit()) throw new IllegalStateException("Secure session clear failed");
    }

    private SharedPreferences open() throws Exception {
        // Creates the Keystore key on first use and returns the same alias afterwards.
        String masterKeyAlias = MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC);
        return EncryptedSharedPreferences.create(
                prefsName,
                masterKeyAlias,
                context,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM);
    }

    private static void putString(SharedPreferences.Editor editor, String key, String value) {
        // Empty strings are removed as well as nulls, so load returns null for them.
        if (value == null || value.length() == 0) editor.remove(key);
        else editor.putString(key, value);
    }

    /**
     * Reads the shared field once into a local, so the null check and the returned value see the
     * same reference.
     */
    private static Context resolveApplicationContext() {
        Context context = applicationContext;
        if (context == null) {
            throw new IllegalStateException("Application context is not available. Ensure LustSdkInitProvider is merged into the Android manifest.");
        }
        return context;
    }

}
