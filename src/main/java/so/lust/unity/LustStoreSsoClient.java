/*
 * Obtains a session result from a service in another installed package by binding to it over AIDL
 * and returning the string that LustAuthBridge builds, either a parsed reply or an error result. A
 * caller on a worker thread passes the checks, including one-request-at-a-time gating by thread,
 * then a preflight checks that the package and service resolve. Binding and unbinding are posted
 * to the main looper, and the blocking remote call runs on its own thread. Latches signal each
 * phase back to the waiting caller, and a single deadline spans the bind, connect and response
 * waits.
 */
package so.lust.unity;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import so.lust.mobile.IStoreSso;

/**
 * Client-side adapter for the store's SSO AIDL service.
 */
public final class LustStoreSsoClient {

  private static final String TAG = "LustSDK.StoreSso";
  private static final String STORE_PACKAGE = "so.lust.mobile";
  private static final String SSO_ACTION = "so.lust.mobile.STORE_SSO";
  private static final long DEFAULT_TIMEOUT_MS = 30000L;
  /**
   * Guards every read and write of inFlightThread, so checking for another request and claiming
   * the slot happen as one step.
   */
  private static final Object FLIGHT_LOCK = new Object();
  /**
   * The thread currently running a request, or null when idle; a second request from the same
   * thread is not rejected.
   */
  private static volatile Thread inFlightThread;

  private LustStoreSsoClient() {}

  public static String requestSession(
      Context context,
      String requestId,
      String gamePackage,
      String nonce,
      String scope,
      int timeoutMs
  ) {
    // Widens the int timeout to long; the overload below replaces zero or negative values with the
    // default.
    return requestSession(context, requestId, gamePackage, nonce, scope, (long) timeoutMs);
  }

  public static String requestSession(
      Context context,
      String requestId,
      String gamePackage,
      String nonce,
      String scope,
      long timeoutMs
  ) {
    Log.i(TAG, "Store SSO requestSession entry requestId=" + requestId +
        " thread=" + Thread.currentThread().getName() +
        " timeoutMs=" + timeoutMs +
        " hasContext=" + (context != null) +
        " gamePackage=" + gamePackage +
        " scope=" + scope);

    if (context == null) {
      return LustAuthBridge.buildErrorResult(requestId, "INVALID_REQUEST", "Context is required.");
    }
    if (isEmpty(gamePackage) || isEmpty(nonce)) {
      return LustAuthBridge.buildErrorResult(requestId, "INVALID_REQUEST", "game_package and nonce are required.");
    }
    // For example, a timeout of 0 or -5 becomes 30000 ms, while 5000 is kept as is.
    final long safeTimeoutMs = timeoutMs > 0L ? timeoutMs : DEFAULT_TIMEOUT_MS;
    synchronized (FLIGHT_LOCK) {
      if (inFlightThread != null && inFlightThread != Thread.currentThread()) {
        Log.w(TAG, "Rejecting concurrent Store SSO request requestId=" + requestId);
        return LustAuthBridge.buildErrorResult(requestId, "CALL_FAILED", "Another Store SSO request is already in progress.");
      }
      inFlightThread = Thread.currentThread();
    }
    try {
      // Bind and unbind both go through this one application context, so the same context that
      // registered the connection also releases it.
      return requestSessionInternal(context.getApplicationContext(), requestId, gamePackage, nonce, scope, safeTimeoutMs);
    } finally {
      synchronized (FLIGHT_LOCK) {
        if (inFlightThread == Thread.currentThread()) {
          inFlightThread = null;
        }
      }
    }
  }

  private static String requestSessionInternal(
      Context context,
      String requestId,
      String gamePackage,
      String nonce,
      String scope,
      long timeoutMs
  ) {
    // The caller blocks on latches while bindService and the connection callbacks need the main
    // looper, so waiting here on the main thread could only end in a timeout.
    if (Looper.myLooper() == Looper.getMainLooper()) {
      Log.e(TAG, "Store SSO requestSession must not run on the main thread requestId=" + requestId);
      return LustAuthBridge.buildErrorResult(requestId, "CALL_FAILED", "Store SSO requestSession must not run on the main thread.");
    }

    Log.i(TAG, "Store SSO preflight requestId=" + requestId +
        " package=" + context.getPackageName() +
        " timeoutMs=" + timeoutMs);

    // NameNotFoundException covers both a missing package and one this app cannot see, and both
    // are reported as BIND_FAILED.
    if (!isStoreInstalled(context)) {
      Log.w(TAG, "Store App is not installed requestId=" + requestId);
      return LustAuthBridge.buildErrorResult(requestId, "BIND_FAILED", "Example Market App is not installed on this device.");
    }
    if (!isServiceAvailable(context)) {
      Log.w(TAG, "Store SSO service is not available requestId=" + requestId);
      return LustAuthBridge.buildErrorResult(requestId, "BIND_FAILED", "Example Market SSO service is not available.");
    }

    // One absolute deadline for all three waits; with 30000 ms, a bind taking 100 ms and a connect
    // taking 400 ms leave about 29500 ms for the response.
    final long deadlineMs = System.currentTimeMillis() + timeoutMs;
    final Handler mainHandler = new Handler(Looper.getMainLooper());
    final AtomicReference<Bundle> responseRef = new AtomicReference<>();
    final AtomicReference<String> clientCodeRef = new AtomicReference<>();
    // Lets the disconnect callback signal doneLatch and set its code at most once.
    final AtomicBoolean completed = new AtomicBoolean(false);
    // connectedLatch releases the caller once the service connects; every failure path also counts
    // it down so the caller is never left waiting until the deadline.
    final CountDownLatch connectedLatch = new CountDownLatch(1);
    final CountDownLatch doneLatch = new CountDownLatch(1);
    final AtomicReference<ServiceConnection> connectionRef = new AtomicReference<>();

    final ServiceConnection connection = new ServiceConnection() {
      @Override
      public void onServiceConnected(ComponentName name, IBinder service) {
        Log.i(TAG, "Store SSO service connected requestId=" + requestId + " component=" + name);
        // The callback runs on the main looper, so the synchronous binder call is moved to a new
        // named thread to keep the main thread free.
        connectedLatch.countDown();
        new Thread(() -> {
          try {
            IStoreSso ssoService = IStoreSso.Stub.asInterface(service);
            Bundle request = new Bundle();
            request.putString("game_package", gamePackage);
            request.putString("nonce", nonce);
            if (!isEmpty(scope)) {
              request.putString("requested_scope", scope);
            }
            Log.i(TAG, "Calling Store SSO requestSession requestId=" + requestId);
            // A null reply from the service leaves responseRef null, which the caller later
            // reports as INVALID_RESPONSE.
            responseRef.set(ssoService.requestSession(request));
          } catch (RemoteException e) {
            Log.e(TAG, "Store SSO remote call failed requestId=" + requestId, e);
            // RemoteException maps to SERVICE_DISCONNECTED; any other exception from the call maps
            // to CALL_FAILED.
            clientCodeRef.set("SERVICE_DISCONNECTED");
          } catch (Exception e) {
            Log.e(TAG, "Store SSO call failed requestId=" + requestId, e);
            clientCodeRef.set("CALL_FAILED");
          } finally {
            doneLatch.countDown();
          }
        }, "LustStoreSso-" + requestId).start();
      }

      @Override
      public void onServiceDisconnected(ComponentName name) {
        Log.w(TAG, "Store SSO service disconnected requestId=" + requestId + " component=" + name);
        // A disconnect after the reply arrived, or after doneLatch was already released, does not
        // overwrite the outcome.
        if (responseRef.get() != null || doneLatch.getCount() == 0) {
          Log.i(TAG, "Ignoring Store SSO disconnect after request completion requestId=" + requestId);
          return;
        }
        if (completed.compareAndSet(false, true)) {
          clientCodeRef.set("SERVICE_DISCONNECTED");
          doneLatch.countDown();
        }
      }
    };
    connectionRef.set(connection);

    // Setting the package means only a service in that one package can match the action.
    Intent intent = new Intent(SSO_ACTION).setPackage(STORE_PACKAGE);
    final AtomicBoolean boundFlag = new AtomicBoolean(false);
    final CountDownLatch bindLatch = new CountDownLatch(1);
    Log.i(TAG, "Posting bindService to main looper requestId=" + requestId +
        " action=" + SSO_ACTION);
    boolean posted = mainHandler.post(() -> {
      try {
        boolean bound = context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
        boundFlag.set(bound);
        Log.i(TAG, "bindService completed requestId=" + requestId + " bound=" + bound);
        // A false return means no connection callback will ever come, so both latches are released
        // at once with BIND_FAILED.
        if (!bound) {
          Log.w(TAG, "bindService returned false requestId=" + requestId);
          clientCodeRef.set("BIND_FAILED");
          connectedLatch.countDown();
          doneLatch.countDown();
        }
      } catch (Exception e) {
        Log.e(TAG, "bindService threw requestId=" + requestId, e);
        clientCodeRef.set("BIND_FAILED");
        connectedLatch.countDown();
        doneLatch.countDown();
      }
      finally {
        // Counted down on success, false return and exception alike, so the caller learns the bind
        // attempt has finished.
        bindLatch.countDown();
      }
    });
    // If the main looper does not accept the post, every latch is released so the waits below
    // return at once and report BIND_FAILED.
    if (!posted) {
      Log.e(TAG, "Failed to post bindService to main looper requestId=" + requestId);
      clientCodeRef.set("BIND_FAILED");
      bindLatch.countDown();
      connectedLatch.countDown();
      doneLatch.countDown();
    }

    try {
      if (!awaitRemaining(bindLatch, deadlineMs)) {
        // The bind may still run later; an unbind queued behind it on the main looper releases it.
        mainHandler.post(() -> safeUnbind(mainHandler, context, connectionRef, boundFlag));
        return LustAuthBridge.buildErrorResult(requestId, "TIMEOUT", "Timed out while binding Store SSO service.");
      }
      // At this point a code can only come from the bind step, so a failed bind returns without
      // waiting for a connection.
      if (clientCodeRef.get() != null) {
        return LustAuthBridge.buildErrorResult(requestId, clientCodeRef.get(), "Failed to bind Store SSO service.");
      }
      if (!awaitRemaining(connectedLatch, deadlineMs)) {
        safeUnbind(mainHandler, context, connectionRef, boundFlag);
        return LustAuthBridge.buildErrorResult(requestId, "TIMEOUT", "Timed out while connecting to Store SSO service.");
      }

      if (!awaitRemaining(doneLatch, deadlineMs)) {
        safeUnbind(mainHandler, context, connectionRef, boundFlag);
        return LustAuthBridge.buildErrorResult(requestId, "TIMEOUT", "Timed out while waiting for Store SSO response.");
      }

      // Unbinding before reading the results is possible because the worker and the callbacks
      // already stored the outcome in the atomic references.
      safeUnbind(mainHandler, context, connectionRef, boundFlag);

      // A client-side error code takes precedence over any reply Bundle.
      if (clientCodeRef.get() != null) {
        return LustAuthBridge.buildErrorResult(requestId, clientCodeRef.get(), "Store SSO service call failed.");
      }
      Bundle result = responseRef.get();
      if (result == null) {
        return LustAuthBridge.buildErrorResult(requestId, "INVALID_RESPONSE", "Store SSO service returned no response.");
      }
      // The nonce is passed along with the raw reply Bundle for LustAuthBridge to use when
      // building the result.
      return LustAuthBridge.parseSsoResult(requestId, nonce, result);
    } catch (InterruptedException e) {
      // Restores the interrupt flag that await cleared, so code further up still sees the
      // interruption.
      Thread.currentThread().interrupt();
      safeUnbind(mainHandler, context, connectionRef, boundFlag);
      return LustAuthBridge.buildErrorResult(requestId, "CALL_FAILED", "Store SSO request was interrupted.");
    }
  }

  private static boolean isStoreInstalled(Context context) {
    try {
      context.getPackageManager().getPackageInfo(STORE_PACKAGE, 0);
      Log.i(TAG, "Store App package is installed package=" + STORE_PACKAGE);
      return true;
    } catch (PackageManager.NameNotFoundException ignored) {
      Log.w(TAG, "Store App package is not visible/installed package=" + STORE_PACKAGE);
      return false;
    }
  }

  private static boolean isServiceAvailable(Context context) {
    Intent intent = new Intent(SSO_ACTION).setPackage(STORE_PACKAGE);
    PackageManager packageManager = context.getPackageManager();
    // Resolves the same explicit intent used for binding, so a non-empty list means bindService
    // has a target.
    List<ResolveInfo> resolveInfos = packageManager.queryIntentServices(intent, 0);
    Log.i(TAG, "Store SSO queryIntentServices action=" + SSO_ACTION +
        " count=" + (resolveInfos != null ? resolveInfos.size() : 0));
    if (resolveInfos != null) {
      for (ResolveInfo resolveInfo : resolveInfos) {
        if (resolveInfo == null || resolveInfo.serviceInfo == null) {
          continue;
        }
        Log.i(TAG, "Store SSO service candidate=" + resolveInfo.serviceInfo.packageName +
            "/" + resolveInfo.serviceInfo.name);
      }
    }
    // Null and an empty list both count as unavailable.
    return resolveInfos != null && !resolveInfos.isEmpty();
  }

  /**
   * Converts the shared deadline into a per-wait limit; for example, a deadline 200 ms away waits
   * at most 200 ms, and a deadline already passed returns false without waiting.
   */
  private static boolean awaitRemaining(CountDownLatch latch, long deadlineMs) throws InterruptedException {
    final long remaining = deadlineMs - System.currentTimeMillis();
    if (remaining <= 0L) {
      return false;
    }
    return latch.await(remaining, TimeUnit.MILLISECONDS);
  }

  private static void safeUnbind(
      Handler mainHandler,
      Context context,
      AtomicReference<ServiceConnection> connectionRef,
      AtomicBoolean boundFlag
  ) {
    // Skips the unbind when bindService never returned true, since there is then no binding to
    // release.
    if (!boundFlag.get()) {
      return;
    }
    ServiceConnection connection = connectionRef.get();
    if (connection == null) {
      return;
    }
    // On the main looper itself, which is the path the bind timeout takes, the unbind runs
    // directly, because posting and then waiting would block the looper that has to run it.
    if (Looper.myLooper() == mainHandler.getLooper()) {
      try {
        Log.i(TAG, "Unbinding Store SSO service on main looper");
        context.unbindService(connection);
      } catch (Exception e) {
        Log.w(TAG, "unbindService failed", e);
      }
      return;
    }
    CountDownLatch unbindLatch = new CountDownLatch(1);
    Log.i(TAG, "Posting unbindService to main looper");
    boolean posted = mainHandler.post(() -> {
      try {
        context.unbindService(connection);
      } catch (Exception e) {
        Log.w(TAG, "unbindService failed", e);
      }
      finally {
        unbindLatch.countDown();
      }
    });
    if (!posted) {
      Log.w(TAG, "Failed to post unbindService to main looper");
      return;
    }
    try {
      // Waits at most two seconds for the posted unbind; the result is ignored, so a slow main
      // looper delays the return by no more than that.
      unbindLatch.await(2L, TimeUnit.SECONDS);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
  }

  private static boolean isEmpty(String value) {
    // Strings made only of whitespace count as empty, so a nonce of spaces is rejected as
    // INVALID_REQUEST.
    return value == null || value.trim().length() == 0;
  }
}
