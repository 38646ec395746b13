/*
 * Turns every auth outcome into a flat JSON object string built by hand with a StringBuilder:
 * Store App activity results (Intent extras), Store SSO replies (a Bundle) and locally detected
 * failures. Each object carries request_id, result_ok and status. Success objects add the session
 * fields in a fixed order, with absent strings written as JSON null. Error objects add error_code
 * and error_message as strings that are never null. Every path that fails funnels into
 * buildErrorResult, and string values pass through escape so quotes, backslashes and line breaks
 * cannot break the JSON.
 */
package so.lust.unity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

public final class LustAuthBridge {
    private static final String TAG = "LustSDK.AndroidAuth";

    private LustAuthBridge() {}

    /**
     * Decides in order: result code not OK, then missing data, then a status other than "ok", and
     * only then builds the success object.
     */
    public static String parseResult(String requestId, int resultCode, Intent data) {
        Log.i(TAG, "Parsing Store App auth result requestId=" + requestId + " resultCode=" + resultCode + " hasData=" + (data != null));
        // Anything other than RESULT_OK (-1) lands here, including RESULT_CANCELED (0) and custom
        // codes.
        if (resultCode != Activity.RESULT_OK) {
            if (data == null) {
                Log.i(TAG, "Store App auth result cancelled without data");
                // A non-OK result with no data at all is treated as the user backing out.
                return buildErrorResult(requestId, "USER_CANCELLED", "User cancelled the authentication flow.");
            }

            String errorCode = data.getStringExtra("error_code");
            // isEmpty trims, so an error_code of "  " is handled the same as a missing one.
            if (isEmpty(errorCode)) {
                Log.w(TAG, "Store App auth error result missing error_code");
                return buildErrorResult(requestId, "INVALID_AUTH_RESPONSE", data.getStringExtra("error_message"));
            }

            Log.w(TAG, "Store App auth returned error code=" + errorCode);
            return buildErrorResult(requestId, errorCode, data.getStringExtra("error_message"));
        }

        if (data == null) {
            Log.w(TAG, "Store App auth success result had no data");
            return buildErrorResult(requestId, "INVALID_AUTH_RESPONSE", "Store App returned no result payload.");
        }

        String status = data.getStringExtra("status");
        // equalsIgnoreCase accepts "OK" or "Ok", and a missing status (null) is false, so it takes
        // the error path.
        if (!"ok".equalsIgnoreCase(status)) {
            String errorCode = data.getStringExtra("error_code");
            Log.w(TAG, "Store App auth returned non-ok status=" + status + " errorCode=" + errorCode);
            if (isEmpty(errorCode)) errorCode = "INVALID_AUTH_RESPONSE";
            return buildErrorResult(requestId, errorCode, data.getStringExtra("error_message"));
        }

        // The extra may be an int, long or numeric string, e.g. "3600" gives 3600; a missing or
        // unparseable value gives 0.
        int expiresIn = getIntExtra(data, "expires_in", 0);
        // Only the presence of the token and nonce is logged, never their values.
        Log.i(TAG, "Store App auth returned success tokenType=" + data.getStringExtra("token_type") + " expiresIn=" + expiresIn + " hasSessionToken=" + !isEmpty(data.getStringExtra("game_session_token")) + " hasNonce=" + !isEmpty(data.getStringExtra("nonce")) + " playerId=" + data.getStringExtra("player_id") + " offlineLimited=" + data.getBooleanExtra("offline_limited", false) + " refreshSupported=" + data.getBooleanExtra("refresh_supported", false));

        StringBuilder json = new StringBuilder();
        json.append('{');
        appendStr(json, "request_id", requestId); json.append(',');
        json.append("\"result_ok\":true,");
        appendStr(json, "status", "ok"); json.append(',');
        // A missing string extra becomes JSON null here; the booleans default to false.
        appendStr(json, "game_session_token", data.getStringExtra("game_session_token")); json.append(',');
        appendStr(json, "token_type", data.getStringExtra("token_type")); json.append(',');
        json.append("\"expires_in\":").append(expiresIn).append(',');
        appendStr(json, "nonce", data.getStringExtra("nonce")); json.append(',');
        appendStr(json, "player_id", data.getStringExtra("player_id")); json.append(',');
        appendStr(json, "player_display_name", data.getStringExtra("player_display_name")); json.append(',');
        appendStr(json, "player_avatar_url", data.getStringExtra("player_avatar_url")); json.append(',');
        json.append("\"offline_limited\":").append(data.getBooleanExtra("offline_limited", false)).append(',');
        appendStr(json, "offline_expires_at", data.getStringExtra("offline_expires_at")); json.append(',');
        json.append("\"refresh_supported\":").append(data.getBooleanExtra("refresh_supported", false));
        json.append('}');
        return json.toString();
    }

    /**
     * Stricter than parseResult: a successful reply must carry a non-blank token and player id,
     * and its nonce must match the one sent with the request.
     */
    public static String parseSsoResult(String requestId, String expectedNonce, Bundle data) {
        Log.i(TAG, "Parsing Store SSO result requestId=" + requestId + " hasData=" + (data != null));
        if (data == null) return buildErrorResult(requestId, "INVALID_RESPONSE", "Store SSO returned no response payload.");

        String status = data.getString("status");
        // An explicit "error" status without a code defaults to INTERNAL_ERROR, while any other
        // non-ok status defaults to INVALID_RESPONSE.
        if ("error".equalsIgnoreCase(status)) {
            String errorCode = data.getString("error_code");
            Log.w(TAG, "Store SSO returned error status errorCode=" + errorCode);
            if (isEmpty(errorCode)) errorCode = "INTERNAL_ERROR";
            return buildErrorResult(requestId, errorCode, data.getString("error_message"));
        }
        if (!"ok".equalsIgnoreCase(status)) {
            String errorCode = data.getString("error_code");
            Log.w(TAG, "Store SSO returned non-ok status=" + status + " errorCode=" + errorCode);
            if (isEmpty(errorCode)) errorCode = "INVALID_RESPONSE";
            return buildErrorResult(requestId, errorCode, data.getString("error_message"));
        }

        String token = data.getString("game_session_token");
        String playerId = data.getString("player_id");
        String responseNonce = data.getString("nonce");
        if (isEmpty(token) || isEmpty(playerId)) {
            Log.w(TAG, "Store SSO success response missing token or player id");
            return buildErrorResult(requestId, "INVALID_RESPONSE", "Store SSO response is missing required fields.");
        }
        // The comparison is exact and case-sensitive; a null expected nonce passes only if the
        // reply also has no nonce.
        if (!stringEquals(expectedNonce, responseNonce)) {
            Log.w(TAG, "Store SSO nonce mismatch");
            return buildErrorResult(requestId, "NONCE_MISMATCH", "Store SSO response nonce does not match request.");
        }

        // Uses the Bundle overload directly, since the SSO reply is already a Bundle.
        int expiresIn = getIntExtra(data, "expires_in", 0);
        Log.i(TAG, "Store SSO returned success tokenType=" + data.getString("token_type") + " expiresIn=" + expiresIn + " playerId=" + playerId + " offlineLimited=" + data.getBoolean("offline_limited", false) + " refreshSupported=" + data.getBoolean("refresh_supported", false));
        StringBuilder json = new StringBuilder();
        json.append('{');
        appendStr(json, "request_id", requestId); json.append(',');
        json.append("\"result_ok\":true,");
        appendStr(json, "status", "ok"); json.append(',');
        appendStr(json, "game_session_token", token); json.append(',');
        appendStr(json, "token_type", data.getString("token_type")); json.append(',');
        json.append("\"expires_in\":").append(expiresIn).append(',');
        // By this point responseNonce equals expectedNonce, so the request's nonce is echoed.
        appendStr(json, "nonce", responseNonce); json.append(',');
        appendStr(json, "player_id", playerId); json.append(',');
        appendStr(json, "player_display_name", data.getString("player_display_name")); json.append(',');
        appendStr(json, "player_avatar_url", data.getString("player_avatar_url")); json.append(',');
        json.append("\"offline_limited\":").append(data.getBoolean("offline_limited", false)).append(',');
        appendStr(json, "offline_expires_at", data.getString("offline_expires_at")); json.append(',');
        json.append("\"refresh_supported\":").append(data.getBoolean("refresh_supported", false));
        json.append('}');
        return json.toString();
    }

    /**
     * With a null context the actual package shows as empty, e.g. "Configured game package does
     * not match caller package: com.a != ".
     */
    public static String buildPackageMismatchResult(String requestId, Context context, String configuredPackage) {
        String actualPackage = context != null ? context.getPackageName() : null;
        Log.w(TAG, "Building package mismatch result requestId=" + requestId + " configured=" + configuredPackage + " actual=" + actualPackage);
        return buildErrorResult(requestId, "INVALID_REQUEST", "Configured game package does not match caller package: " + safe(configuredPackage) + " != " + safe(actualPackage));
    }

    public static String buildNotInstalledResult(String requestId) {
        Log.w(TAG, "Building Store App not installed result requestId=" + requestId);
        return buildErrorResult(requestId, "STORE_NOT_INSTALLED", "Lust Store App is not installed on this device.");
    }

    public static String buildCancelledResult(String requestId) {
        Log.i(TAG, "Building auth cancelled result requestId=" + requestId);
        return buildErrorResult(requestId, "USER_CANCELLED", "User cancelled the authentication flow.");
    }

    /**
     * Blank codes become INTERNAL_ERROR, and a null request id or message becomes an empty string,
     * so error objects never contain JSON null.
     */
    public static String buildErrorResult(String requestId, String errorCode, String errorMessage) {
        if (isEmpty(errorCode)) errorCode = "INTERNAL_ERROR";
        Log.w(TAG, "Building auth error result requestId=" + requestId + " code=" + errorCode + " hasMessage=" + !isEmpty(errorMessage));
        StringBuilder json = new StringBuilder();
        json.append("{\"request_id\":\"").append(escape(requestId != null ? requestId : "")).append('"');
        json.append(",\"result_ok\":false");
        json.append(",\"status\":\"error\"");
        json.append(",\"error_code\":\"").append(escape(errorCode)).append('"');
        json.append(",\"error_message\":\"").append(escape(errorMessage != null ? errorMessage : "")).append('"');
        json.append('}');
        return json.toString();
    }

    /**
     * Only the value is escaped; the name is written as given, and every caller passes a fixed
     * key.
     */
    private static void appendStr(StringBuilder out, String name, String value) {
        out.append('"').append(name).append("\":");
        if (value == null) out.append("null");
        else out.append('"').append(escape(value)).append('"');
    }

    private static boolean isEmpty(String value) { return value == null || value.trim().length() == 0; }

    /**
     * Checks the key on the Intent's extras and otherwise returns the fallback, so an Intent with
     * no extras never reaches the Bundle overload.
     */
    private static int getIntExtra(Intent data, String name, int fallback) {
        Bundle extras = data.getExtras();
        return extras != null && extras.containsKey(name) ? getIntExtra(extras, name, fallback) : fallback;
    }

    private static int getIntExtra(Bundle data, String name, int fallback) {
        if (data == null || !data.containsKey(name)) return fallback;
        Object value = data.get(name);
        // Covers Integer, Long and Double; intValue truncates, e.g. 3600.9 gives 3600, and a long
        // outside the int range wraps.
        if (value instanceof Number) return ((Number)value).intValue();
        if (value instanceof String) {
            // Trimming accepts values like " 60 "; text such as "60s" throws and falls back.
            try { return Integer.parseInt(((String)value).trim()); }
            catch (NumberFormatException exception) {
                Log.w(TAG, "Store SSO numeric extra was not parseable key=" + name, exception);
                return fallback;
            }
        }
        // Reached for other types such as a Boolean, or when the key is present with a null value.
        Log.w(TAG, "Store SSO numeric extra had unsupported type key=" + name + " type=" + (value != null ? value.getClass().getName() : "null"));
        return fallback;
    }

    /**
     * Two nulls are equal; otherwise the comparison is a plain case-sensitive equals.
     */
    private static boolean stringEquals(String left, String right) { return left == null ? right == null : left.equals(right); }

    private static String safe(String value) { return value != null ? value : ""; }

    /**
     * The backslash is replaced first so the backslashes added by the later replacements are not
     * doubled; only these five characters are escaped.
     */
    private static String escape(String value) {
        if (value == null) return "";
        return value.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r").replace("\t", "\\t");
    }
}
