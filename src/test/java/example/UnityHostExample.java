package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import java.time.Instant;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

import keystore.AndroidKeyStoreStandIn;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import so.lust.mobile.StoreStandIn;
import so.lust.unity.LustAuthActivity;
import so.lust.unity.LustSdkInitProvider;
import so.lust.unity.LustSecureSessionStorage;
import so.lust.unity.LustStoreSsoClient;

/**
 * Plays the Unity game's part, which Unity's C# code does on a device: signs the player in, gets a
 * session and keeps it. Robolectric is the device. Run it with
 * mvn -B -q test -Dtest=UnityHostExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
    @Test public void run() throws Exception {
        // 1. The device's part: the store app and keystore, and the providers created at app start.
        Application application = RuntimeEnvironment.getApplication();
        StoreStandIn.install(application);
        AndroidKeyStoreStandIn.install();
        // Robolectric does not create manifest providers by itself, so this call must precede
        // building the storage in step 4.
        Robolectric.setupContentProvider(LustSdkInitProvider.class);

        // 2. Sign in: the game starts the proxy activity; the store answers it.
        Intent signIn = new Intent(application, LustAuthActivity.class)
                .putExtra(LustAuthActivity.EXTRA_CALLBACK_OBJECT, "LustCallback")
                .putExtra(LustAuthActivity.EXTRA_REQUEST_ID, "auth-1")
                .putExtra(LustAuthActivity.EXTRA_GAME_PACKAGE, application.getPackageName())
                .putExtra(LustAuthActivity.EXTRA_STORE_PACKAGE, StoreStandIn.PACKAGE)
                .putExtra(LustAuthActivity.EXTRA_AUTH_ACTION, StoreStandIn.AUTH_ACTION)
                .putExtra(LustAuthActivity.EXTRA_NONCE, UUID.randomUUID().toString())
                .putExtra(LustAuthActivity.EXTRA_SCOPE, "profile")
                .putExtra(LustAuthActivity.EXTRA_SDK_VERSION, "1.0.0");
        // setup() takes the activity through create, start and resume, by which point it has
        // started the store's auth activity for a result, which completeSignIn then picks up.
        Activity activity = Robolectric.buildActivity(LustAuthActivity.class, signIn).setup().get();
        StoreStandIn.completeSignIn(activity);
        // Each sent message is an array whose first two items are the callback object and method;
        // the third, printed here, is the JSON payload.
        System.out.println("1. OnAuthResult: " + UnityPlayer.sentMessages.get(UnityPlayer.sentMessages.size() - 1)[2]);

        // 3. A session from the store's SSO service, off the main thread; Android runs the main loop.
        AtomicReference<String> sso = new AtomicReference<>();
        Thread worker = new Thread(() -> sso.set(LustStoreSsoClient.requestSession(
                application, "sso-1", application.getPackageName(), UUID.randomUUID().toString(), "profile", 10000)));
        worker.start();
        // Joining in 5 ms slices while idling the main looper lets work posted to the main thread
        // during binding run; a plain join would leave it waiting until the 10000 ms timeout ended
        // the call.
        while (worker.isAlive()) {
            shadowOf(Looper.getMainLooper()).idle();
            worker.join(5);
        }
        System.out.println("2. requestSession: " + sso.get());

        // 4. Keep the session, read it back, then forget it.
        JSONObject session = new JSONObject(sso.get());
        Instant now = Instant.now();
        LustSecureSessionStorage storage = new LustSecureSessionStorage("lust_session");
        // save takes nine values in a fixed order, and load gives them back as strings in the same
        // order, so offline_limited prints as "true" or "false".
        storage.save(text(session, "game_session_token"), now.plusSeconds(session.getInt("expires_in")).toString(),
                session.getBoolean("offline_limited"), text(session, "offline_expires_at"),
                text(session, "player_id"), text(session, "player_display_name"),
                text(session, "player_avatar_url"), now.toString(), now.toString());
        System.out.println("3. load: " + Arrays.toString(storage.load()));
        storage.clear();
        // After clear, load returns null, which Arrays.toString prints as "null".
        System.out.println("4. load after clear: " + Arrays.toString(storage.load()));
    }

    /** A string field, or null where the JSON has null. */
    private static String text(JSONObject json, String key) throws Exception {
        // getString would turn a JSON null into the text "null", so isNull is checked first; a
        // missing key also counts as null here.
        return json.isNull(key) ? null : json.getString(key);
    }
}
