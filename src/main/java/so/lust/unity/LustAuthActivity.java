/*
 * Bridges a Unity game and a separate Store App for login: it starts the Store App's auth screen
 * for a result, turns the outcome into a JSON string and delivers it to a Unity object's
 * OnAuthResult method. onCreate reads the callback object and request id from its launching
 * intent, then, on a first launch only, launchStoreApp checks the configured game package,
 * resolves the Store App activity and starts it. onActivityResult, onBackPressed and each early
 * failure in launchStoreApp all end in sendToUnity, which posts the JSON and finishes this
 * activity, so each launch yields at most one message.
 */
package so.lust.unity;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

public final class LustAuthActivity extends Activity {
    /**
     * Keys read from this activity's launching intent; the intent sent to the Store App uses its
     * own key names instead.
     */
    public static final String EXTRA_SCOPE = "lust_scope";
    public static final String EXTRA_NONCE = "lust_nonce";
    public static final String EXTRA_AUTH_ACTION = "lust_auth_action";
    public static final String EXTRA_REQUEST_ID = "lust_request_id";
    public static final String EXTRA_STORE_PACKAGE = "lust_store_package";
    public static final String EXTRA_GAME_PACKAGE = "lust_game_package";
    public static final String EXTRA_CALLBACK_OBJECT = "lust_callback_object";
    public static final String EXTRA_SDK_VERSION = "lust_sdk_version";

    /**
     * onActivityResult handles results carrying this code and ignores every other code.
     */
    private static final int LUST_AUTH_REQUEST_CODE = 19541;
    private static final String TAG = "LustSDK.AndroidAuth";

    /**
     * Both values are re-read from the intent in every onCreate, so they survive the activity
     * being recreated.
     */
    private String requestId;
    private String callbackObject;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(TAG, "Proxy auth activity created savedInstanceState=" + (savedInstanceState != null));
        // Sets the static context that the one-argument LustSecureSessionStorage constructor
        // depends on.
        LustSecureSessionStorage.initialize(getApplicationContext());
        Intent intent = getIntent();
        callbackObject = intent.getStringExtra(EXTRA_CALLBACK_OBJECT);
        requestId = intent.getStringExtra(EXTRA_REQUEST_ID);
        Log.i(TAG, "Proxy auth callback object=" + callbackObject + " requestId=" + requestId);
        // After recreation, the Store App started earlier still delivers its result to
        // onActivityResult, so launching again would start a second flow.
        if (savedInstanceState == null) launchStoreApp();
        else Log.i(TAG, "Proxy auth activity restored; waiting for existing Store App result");
    }

    private void launchStoreApp() {
        Intent intent = getIntent();
        String configuredGamePackage = intent.getStringExtra(EXTRA_GAME_PACKAGE);
        String actualGamePackage = getApplicationContext().getPackageName();
        // A missing configured package counts as a mismatch, e.g. configured "com.a" while the app
        // runs as "com.b" sends an INVALID_REQUEST error and never contacts the Store App.
        if (configuredGamePackage == null || !configuredGamePackage.equals(actualGamePackage)) {
            Log.w(TAG, "Configured game package mismatch configured=" + configuredGamePackage + " actual=" + actualGamePackage);
            sendToUnity(LustAuthBridge.buildPackageMismatchResult(requestId, getApplicationContext(), configuredGamePackage));
            return;
        }

        String storePackage = intent.getStringExtra(EXTRA_STORE_PACKAGE);
        String action = intent.getStringExtra(EXTRA_AUTH_ACTION);
        String scope = intent.getStringExtra(EXTRA_SCOPE);
        String sdkVersion = intent.getStringExtra(EXTRA_SDK_VERSION);
        Log.i(TAG, "Preparing Store App auth intent gamePackage=" + actualGamePackage + " storePackage=" + storePackage + " action=" + action + " scope=" + scope + " sdkVersion=" + sdkVersion);
        Intent authIntent = new Intent(action);
        authIntent.setPackage(storePackage);
        authIntent.putExtra("game_package", actualGamePackage);
        authIntent.putExtra("nonce", intent.getStringExtra(EXTRA_NONCE));
        authIntent.putExtra("requested_scope", scope);
        authIntent.putExtra("sdk_version", sdkVersion);

        // A null result means no activity in storePackage handles the action, which is reported to
        // Unity as STORE_NOT_INSTALLED.
        ComponentName resolved = authIntent.resolveActivity(getPackageManager());
        if (resolved == null) {
            Log.w(TAG, "Store App auth activity could not be resolved storePackage=" + storePackage + " action=" + action);
            sendToUnity(LustAuthBridge.buildNotInstalledResult(requestId));
            return;
        }

        Log.i(TAG, "Resolved Store App auth activity component=" + resolved.flattenToShortString());
        try {
            Log.i(TAG, "Starting Store App auth activity for result requestCode=" + LUST_AUTH_REQUEST_CODE);
            startActivityForResult(authIntent, LUST_AUTH_REQUEST_CODE);
            Log.i(TAG, "Store App auth activity started for result");
        } catch (Exception exception) {
            Log.e(TAG, "Failed to start Store App auth activity", exception);
            sendToUnity(LustAuthBridge.buildErrorResult(requestId, "INTERNAL_ERROR", exception.getMessage()));
        }
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != LUST_AUTH_REQUEST_CODE) {
            Log.w(TAG, "Ignoring unknown activity result requestCode=" + requestCode + " resultCode=" + resultCode);
            return;
        }

        Log.i(TAG, "Received Store App auth result resultCode=" + resultCode + " hasData=" + (data != null));
        // parseResult covers cancellation, error and success, so this path always produces one
        // JSON payload.
        final String json = LustAuthBridge.parseResult(requestId, resultCode, data);
        sendToUnity(json);
    }

    /**
     * super is not called; the activity still closes because sendToUnity calls finish.
     */
    @Override public void onBackPressed() {
        Log.i(TAG, "Auth proxy back pressed; cancelling");
        sendToUnity(LustAuthBridge.buildCancelledResult(requestId));
    }

    /**
     * Every outcome passes through here; finish runs even without a callback object, in which case
     * the result is only logged and then dropped.
     */
    private void sendToUnity(String json) {
        if (callbackObject != null) {
            Log.i(TAG, "Sending auth result to Unity callback=" + callbackObject + " payloadLength=" + (json != null ? json.length() : 0));
            // The Unity object named callbackObject must have an OnAuthResult method taking a
            // string to receive the JSON.
            UnityPlayer.UnitySendMessage(callbackObject, "OnAuthResult", json);
        }
        else Log.w(TAG, "Missing Unity callback object for auth result");
        Log.i(TAG, "Finishing proxy auth activity");
        finish();
    }
}
