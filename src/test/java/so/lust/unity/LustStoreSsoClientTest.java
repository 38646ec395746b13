package so.lust.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import so.lust.mobile.IStoreSso;
import so.lust.mobile.StoreStandIn;

@RunWith(RobolectricTestRunner.class)
public class LustStoreSsoClientTest {
    private final Application application = RuntimeEnvironment.getApplication();

    private static JSONObject request(String nonce, long timeoutMs) throws Exception {
        // Game package and request id are fixed; only the nonce and the timeout vary between
        // calls.
        return new JSONObject(LustStoreSsoClient.requestSession(
                RuntimeEnvironment.getApplication(), "sso-1", "so.lust.unity", nonce, "profile", timeoutMs));
    }

    /** Calls from a worker thread while this thread runs the main looper, as the game's thread would. */
    private static JSONObject requestOffMain(String nonce, long timeoutMs) throws Exception {
        AtomicReference<JSONObject> result = new AtomicReference<>();
        AtomicReference<Exception> failure = new AtomicReference<>();
        Thread worker = new Thread(() -> {
            try { result.set(request(nonce, timeoutMs)); }
            catch (Exception exception) { failure.set(exception); }
        });
        worker.start();
        // A bounded join keeps both threads moving: the main looper is idled about every 5 ms
        // until the worker's call returns.
        while (worker.isAlive()) {
            shadowOf(Looper.getMainLooper()).idle();
            worker.join(5);
        }
        // A failure on the worker, such as unparsable JSON, is rethrown here so the test fails on
        // its own thread.
        if (failure.get() != null) throw failure.get();
        return result.get();
    }

    /** Makes the store's SSO service answer through binder instead of the stand-in's own. */
    private void answerWith(IBinder binder) {
        shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(StoreStandIn.SSO_ACTION).setPackage(StoreStandIn.PACKAGE), StoreStandIn.SSO_COMPONENT, binder);
    }

    @Test public void getsASessionFromTheStoreService() throws Exception {
        StoreStandIn.install(application);
        JSONObject result = requestOffMain("nonce-7", 5000L);
        assertTrue(result.getBoolean("result_ok"));
        assertEquals("sso-1", result.getString("request_id"));
        assertEquals("nonce-7", result.getString("nonce"));
        assertEquals(StoreStandIn.PLAYER_ID, result.getString("player_id"));
        assertFalse(result.getString("game_session_token").isEmpty());
    }

    @Test public void refusesBadRequestsAndTheMainThread() throws Exception {
        StoreStandIn.install(application);
        // A blank nonce is refused as INVALID_REQUEST even though this call runs on the main
        // thread.
        assertEquals("INVALID_REQUEST", request(" ", 5000L).getString("error_code"));
        // A valid request made directly on the test thread, which is Robolectric's main thread,
        // comes back as CALL_FAILED.
        assertEquals("CALL_FAILED", request("nonce-7", 5000L).getString("error_code"));
    }

    @Test public void failsToBindWithoutAReachableStoreService() throws Exception {
        // Nothing is installed yet, so no SSO service can be found.
        assertEquals("BIND_FAILED", requestOffMain("nonce-7", 5000L).getString("error_code"));

        // Now the store package exists but declares no SSO service.
        PackageInfo storeOnly = new PackageInfo();
        storeOnly.packageName = StoreStandIn.PACKAGE;
        shadowOf(application.getPackageManager()).installPackage(storeOnly);
        assertEquals("BIND_FAILED", requestOffMain("nonce-7", 5000L).getString("error_code"));

        StoreStandIn.install(application);
        // Now the service resolves, but binding to it is made to fail.
        shadowOf(application).declareComponentUnbindable(StoreStandIn.SSO_COMPONENT);
        assertEquals("BIND_FAILED", requestOffMain("nonce-7", 5000L).getString("error_code"));
    }

    @Test public void timesOutAndRefusesASecondCallerMeanwhile() throws Exception {
        StoreStandIn.install(application);
        CountDownLatch release = new CountDownLatch(1);
        AtomicReference<JSONObject> second = new AtomicReference<>();
        // This binder calls requestSession again from inside its answer and then blocks until
        // release is counted down, so the outer request, with its 1500 ms limit, is still open
        // during the nested call and cannot complete in time.
        answerWith(new IStoreSso.Stub() {
            @Override public Bundle requestSession(Bundle request) {
                try {
                    second.set(request("nonce-8", 5000L));
                    release.await();
                } catch (Exception ignored) {
                }
                return null;
            }
        });
        try {
            // TIMEOUT comes back after the 1500 ms limit even though the binder call has not
            // returned.
            assertEquals("TIMEOUT", requestOffMain("nonce-7", 1500L).getString("error_code"));
            // The nested request is refused because the outer one is still in progress.
            assertEquals("CALL_FAILED", second.get().getString("error_code"));
            assertEquals("Another Store SSO request is already in progress.", second.get().getString("error_message"));
        } finally {
            // Counting down in finally releases the blocked binder call even when an assertion
            // fails.
            release.countDown();
        }
    }

    @Test public void passesTheStoreAnswerThroughItsChecks() throws Exception {
        StoreStandIn.install(application);
        answerWith(new IStoreSso.Stub() {
            @Override public Bundle requestSession(Bundle request) {
                Bundle answer = new Bundle();
                // The answer depends on the request's nonce, so one binder serves both cases.
                if ("nonce-error".equals(request.getString("nonce"))) {
                    answer.putString("status", "error");
                    answer.putString("error_code", "ACCOUNT_SUSPENDED");
                } else {
                    answer.putString("status", "ok");
                    answer.putString("game_session_token", "tok");
                    answer.putString("player_id", "p1");
                    answer.putString("nonce", "another-nonce");
                }
                return answer;
            }
        });
        // The store's own error_code reaches the game unchanged.
        assertEquals("ACCOUNT_SUSPENDED", requestOffMain("nonce-error", 5000L).getString("error_code"));
        // An ok answer with all required fields but another nonce than the request's becomes
        // NONCE_MISMATCH.
        assertEquals("NONCE_MISMATCH", requestOffMain("nonce-7", 5000L).getString("error_code"));
    }
}
