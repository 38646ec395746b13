/*
 * Pins the exact JSON strings LustAuthBridge builds for the game. They cover errors from cancels,
 * store error codes and statuses other than ok; successes with a fixed key order, escaping and a
 * trimmed expires_in; SSO results that need certain fields and an exact nonce match; and the
 * defaults for blank error input. Whole strings are compared, so key order and the way nulls are
 * written are part of what is tested.
 */
package so.lust.unity;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LustAuthBridgeTest {
    /**
     * Error JSON always has these five keys in this order; code and message are pasted in without
     * escaping, so the tests pass only text that needs none.
     */
    private static String error(String requestId, String code, String message) {
        return "{\"request_id\":\"" + requestId + "\",\"result_ok\":false,\"status\":\"error\",\"error_code\":\""
                + code + "\",\"error_message\":\"" + message + "\"}";
    }

    @Test public void parseResultMapsCancelAndErrorResults() {
        assertEquals(error("r1", "USER_CANCELLED", "User cancelled the authentication flow."),
                LustAuthBridge.parseResult("r1", Activity.RESULT_CANCELED, null));
        Intent coded = new Intent().putExtra("error_code", "ACCOUNT_LOCKED").putExtra("error_message", "locked");
        assertEquals(error("r1", "ACCOUNT_LOCKED", "locked"), LustAuthBridge.parseResult("r1", Activity.RESULT_CANCELED, coded));
        Intent blank = new Intent().putExtra("error_code", " ");
        // A blank error_code is replaced by INVALID_AUTH_RESPONSE, and a missing error_message
        // becomes an empty string, not null.
        assertEquals(error("r1", "INVALID_AUTH_RESPONSE", ""), LustAuthBridge.parseResult("r1", Activity.RESULT_CANCELED, blank));
        // RESULT_OK is not enough: a status other than "ok" is an error too.
        Intent denied = new Intent().putExtra("status", "denied").putExtra("error_code", "DENIED");
        assertEquals(error("r1", "DENIED", ""), LustAuthBridge.parseResult("r1", Activity.RESULT_OK, denied));
        // RESULT_OK with status "pending" and no code falls back to the same
        // INVALID_AUTH_RESPONSE.
        assertEquals(error("r1", "INVALID_AUTH_RESPONSE", ""),
                LustAuthBridge.parseResult("r1", Activity.RESULT_OK, new Intent().putExtra("status", "pending")));
    }

    @Test public void parseResultBuildsSuccessWithFixedKeysAndEscaping() {
        // Status "OK" in capitals is accepted and written back as "ok"; expires_in arrives as the
        // string " 3600 " and must be trimmed and written as the number 3600.
        Intent data = new Intent()
                .putExtra("status", "OK")
                .putExtra("game_session_token", "tok")
                .putExtra("token_type", "Bearer")
                .putExtra("expires_in", " 3600 ")
                .putExtra("nonce", "n1")
                .putExtra("player_id", "p1")
                .putExtra("player_display_name", "Say \"hi\"\\\nbye")
                .putExtra("offline_limited", true);
        // All keys appear on success, with null for absent strings such as player_avatar_url and
        // offline_expires_at and false for refresh_supported; the display name's quotes, backslash
        // and newline come out escaped as \", \\ and \n.
        assertEquals("{\"request_id\":\"r2\",\"result_ok\":true,\"status\":\"ok\",\"game_session_token\":\"tok\","
                + "\"token_type\":\"Bearer\",\"expires_in\":3600,\"nonce\":\"n1\",\"player_id\":\"p1\","
                + "\"player_display_name\":\"Say \\\"hi\\\"\\\\\\nbye\",\"player_avatar_url\":null,"
                + "\"offline_limited\":true,\"offline_expires_at\":null,\"refresh_supported\":false}",
                LustAuthBridge.parseResult("r2", Activity.RESULT_OK, data));
    }

    @Test public void parseSsoResultMapsErrorStatuses() {
        Bundle error = new Bundle();
        error.putString("status", "error");
        // An error status without error_code falls back to INTERNAL_ERROR here, unlike the
        // activity path, which uses INVALID_AUTH_RESPONSE.
        assertEquals(error("s1", "INTERNAL_ERROR", ""), LustAuthBridge.parseSsoResult("s1", "n", error));
        error.putString("error_code", "RATE_LIMITED");
        assertEquals(error("s1", "RATE_LIMITED", ""), LustAuthBridge.parseSsoResult("s1", "n", error));
        Bundle other = new Bundle();
        other.putString("status", "pending");
        // Any status other than ok or error becomes INVALID_RESPONSE.
        assertEquals(error("s1", "INVALID_RESPONSE", ""), LustAuthBridge.parseSsoResult("s1", "n", other));
    }

    @Test public void parseSsoResultChecksRequiredFieldsAndNonce() {
        Bundle data = new Bundle();
        data.putString("status", "ok");
        data.putString("game_session_token", "tok");
        data.putString("nonce", "n1");
        // expires_in is stored as a long here and must still come out as the plain number 7200.
        data.putLong("expires_in", 7200L);
        // Token and nonce alone are not enough: without player_id the response counts as
        // incomplete.
        assertEquals(error("s2", "INVALID_RESPONSE", "Store SSO response is missing required fields."),
                LustAuthBridge.parseSsoResult("s2", "n1", data));
        data.putString("player_id", "p1");
        // The nonce comparison is case-sensitive, so "N1" does not match "n1".
        assertEquals(error("s2", "NONCE_MISMATCH", "Store SSO response nonce does not match request."),
                LustAuthBridge.parseSsoResult("s2", "N1", data));
        // An SSO success writes null for token_type and the display name when the bundle lacks
        // them, and false for offline_limited.
        assertEquals("{\"request_id\":\"s2\",\"result_ok\":true,\"status\":\"ok\",\"game_session_token\":\"tok\","
                + "\"token_type\":null,\"expires_in\":7200,\"nonce\":\"n1\",\"player_id\":\"p1\","
                + "\"player_display_name\":null,\"player_avatar_url\":null,\"offline_limited\":false,"
                + "\"offline_expires_at\":null,\"refresh_supported\":false}",
                LustAuthBridge.parseSsoResult("s2", "n1", data));
    }

    @Test public void buildErrorResultDefaults() {
        // A null request id becomes an empty string, a blank code becomes INTERNAL_ERROR and a
        // null message becomes an empty string.
        assertEquals(error("", "INTERNAL_ERROR", ""), LustAuthBridge.buildErrorResult(null, " ", null));
    }
}
