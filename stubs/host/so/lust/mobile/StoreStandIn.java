// Stand-in for the store app, package so.lust.mobile (a sign-in service, not rebuilt here). Its SSO
// service and its auth activity answer from the request alone: a new session token each call, the
// request's nonce echoed, and the device's one signed-in player. install() puts it on the
// Robolectric device; compiled with the tests only.
package so.lust.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.IBinder;

import java.util.UUID;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPackageManager;

public final class StoreStandIn {
    public static final String PACKAGE = "so.lust.mobile";
    public static final String SSO_ACTION = "so.lust.mobile.STORE_SSO";
    public static final String AUTH_ACTION = "so.lust.mobile.AUTH";
    public static final ComponentName SSO_COMPONENT = new ComponentName(PACKAGE, SsoService.class.getName());
    public static final String PLAYER_ID = "standin-player-1";
    private static final String PLAYER_DISPLAY_NAME = "Stand-in Player";

    private StoreStandIn() {}

    /** The store's answer to a session request from either entry point. */
    static Bundle answer(Bundle request) {
        Bundle result = new Bundle();
        String gamePackage = request != null ? request.getString("game_package") : null;
        String nonce = request != null ? request.getString("nonce") : null;
        if (gamePackage == null || gamePackage.isEmpty() || nonce == null || nonce.isEmpty()) {
            result.putString("status", "error");
            result.putString("error_code", "INVALID_REQUEST");
            result.putString("error_message", "game_package and nonce are required.");
            return result;
        }
        result.putString("status", "ok");
        result.putString("game_session_token", UUID.randomUUID().toString());
        result.putString("token_type", "Bearer");
        result.putInt("expires_in", 3600);
        result.putString("nonce", nonce);
        result.putString("player_id", PLAYER_ID);
        result.putString("player_display_name", PLAYER_DISPLAY_NAME);
        return result;
    }

    public static class SsoService extends Service {
        @Override public IBinder onBind(Intent intent) {
            return new IStoreSso.Stub() {
                @Override public Bundle requestSession(Bundle request) { return answer(request); }
            };
        }
    }

    public static class AuthActivity extends Activity {
        @Override protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setResult(RESULT_OK, new Intent().putExtras(answer(getIntent().getExtras())));
            finish();
        }
    }

    /** Installs the store on the device: its package, its bindable SSO service and its auth activity. */
    public static void install(Application application) throws Exception {
        ShadowPackageManager packageManager = shadowOf(application.getPackageManager());
        PackageInfo packageInfo = new PackageInfo();
        packageInfo.packageName = PACKAGE;
        packageInfo.applicationInfo = new ApplicationInfo();
        packageInfo.applicationInfo.packageName = PACKAGE;
        packageManager.installPackage(packageInfo);

        packageManager.addServiceIfNotPresent(SSO_COMPONENT);
        packageManager.addIntentFilterForService(SSO_COMPONENT, new IntentFilter(SSO_ACTION));
        IBinder binder = Robolectric.setupService(SsoService.class).onBind(new Intent(SSO_ACTION));
        shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(SSO_ACTION).setPackage(PACKAGE), SSO_COMPONENT, binder);

        ComponentName auth = new ComponentName(PACKAGE, AuthActivity.class.getName());
        packageManager.addActivityIfNotPresent(auth);
        IntentFilter authFilter = new IntentFilter(AUTH_ACTION);
        authFilter.addCategory(Intent.CATEGORY_DEFAULT);
        packageManager.addIntentFilterForActivity(auth, authFilter);
    }

    /**
     * Does Android's part once caller has started the auth activity for a result: runs it and hands
     * its result back to caller. Returns the store's result data.
     */
    public static Intent completeSignIn(Activity caller) {
        ShadowActivity.IntentForResult started = shadowOf(caller).getNextStartedActivityForResult();
        // buildActivity sets the component on the intent it gets, so it gets a copy.
        Activity store = Robolectric.buildActivity(AuthActivity.class, new Intent(started.intent)).setup().get();
        Intent data = shadowOf(store).getResultIntent();
        // The result reaches the caller at once and in its own process, whereas on a device the
        // store activity runs in its own app and Android delivers the result later on the caller's
        // main thread.
        shadowOf(caller).receiveResult(started.intent, shadowOf(store).getResultCode(), data);
        return data;
    }
}
