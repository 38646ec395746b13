package so.lust.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import so.lust.mobile.StoreStandIn;

@RunWith(RobolectricTestRunner.class)
public class LustAuthActivityTest {
    private Application application;

    @Before public void setUp() {
        application = RuntimeEnvironment.getApplication();
        UnityPlayer.sentMessages.clear();
    }

    /**
     * Fixes the request id at "req-1" and the nonce at "nonce-1", and runs setup, so on return the
     * activity has either started the store for a result or already finished with an error.
     */
    private ActivityController<LustAuthActivity> start(String gamePackage) {
        Intent intent = new Intent(application, LustAuthActivity.class)
                .putExtra(LustAuthActivity.EXTRA_CALLBACK_OBJECT, "LustCallback")
                .putExtra(LustAuthActivity.EXTRA_REQUEST_ID, "req-1")
                .putExtra(LustAuthActivity.EXTRA_GAME_PACKAGE, gamePackage)
                .putExtra(LustAuthActivity.EXTRA_STORE_PACKAGE, StoreStandIn.PACKAGE)
                .putExtra(LustAuthActivity.EXTRA_AUTH_ACTION, StoreStandIn.AUTH_ACTION)
                .putExtra(LustAuthActivity.EXTRA_NONCE, "nonce-1")
                .putExtra(LustAuthActivity.EXTRA_SCOPE, "profile")
                .putExtra(LustAuthActivity.EXTRA_SDK_VERSION, "1.0.0");
        return Robolectric.buildActivity(LustAuthActivity.class, intent).setup();
    }

    /** The one message sent to the game, as JSON. */
    private static JSONObject onlyResult() throws Exception {
        // Exactly one message is required, so a flow that reports twice fails here as well as one
        // that reports nothing.
        assertEquals(1, UnityPlayer.sentMessages.size());
        String[] message = UnityPlayer.sentMessages.get(0);
        assertEquals("LustCallback", message[0]);
        assertEquals("OnAuthResult", message[1]);
        return new JSONObject(message[2]);
    }

    @Test public void signsInThroughTheStoreApp() throws Exception {
        StoreStandIn.install(application);
        Activity activity = start(application.getPackageName()).get();
        Intent storeResult = StoreStandIn.completeSignIn(activity);

        JSONObject result = onlyResult();
        assertTrue(result.getBoolean("result_ok"));
        assertEquals("req-1", result.getString("request_id"));
        assertEquals(storeResult.getStringExtra("game_session_token"), result.getString("game_session_token"));
        assertEquals("nonce-1", result.getString("nonce"));
        assertEquals(StoreStandIn.PLAYER_ID, result.getString("player_id"));
        assertTrue(activity.isFinishing());
    }

    @Test public void endsWithAnErrorBeforeOrInsteadOfTheStore() throws Exception {
        StoreStandIn.install(application);
        // A game package other than the app's own is refused before anything is started, so no
        // store activity is pending afterwards.
        Activity mismatch = start("com.other.game").get();
        assertNull(shadowOf(mismatch).getNextStartedActivityForResult());
        assertEquals("INVALID_REQUEST", onlyResult().getString("error_code"));
        assertTrue(mismatch.isFinishing());

        UnityPlayer.sentMessages.clear();
        Activity cancelled = start(application.getPackageName()).get();
        // A back press while waiting on the store ends the flow as cancelled and finishes the
        // activity.
        cancelled.onBackPressed();
        assertEquals("USER_CANCELLED", onlyResult().getString("error_code"));
        assertTrue(cancelled.isFinishing());
    }

    @Test public void reportsStoreNotInstalled() throws Exception {
        // Without install the package manager knows no store package or auth activity, so the flow
        // fails during setup.
        Activity activity = start(application.getPackageName()).get();
        assertEquals("STORE_NOT_INSTALLED", onlyResult().getString("error_code"));
        assertTrue(activity.isFinishing());
    }

    @Test public void ignoresOtherRequestCodesAndRecreationStartsNoSecondFlow() throws Exception {
        StoreStandIn.install(application);
        ActivityController<LustAuthActivity> controller = start(application.getPackageName());
        assertNotNull(shadowOf(controller.get()).getNextStartedActivityForResult());

        // Request code 7 is not the code the activity used, so this result is dropped: nothing is
        // sent and the activity stays open.
        shadowOf(controller.get()).callOnActivityResult(7, Activity.RESULT_OK, new Intent());
        assertTrue(UnityPlayer.sentMessages.isEmpty());
        assertFalse(controller.get().isFinishing());

        // After recreate the new instance neither starts the store a second time nor reports, so
        // one sign-in never becomes two flows.
        controller.recreate();
        assertNull(shadowOf(controller.get()).getNextStartedActivityForResult());
        assertTrue(UnityPlayer.sentMessages.isEmpty());
    }
}
