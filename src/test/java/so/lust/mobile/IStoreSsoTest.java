/*
 * Checks the binder plumbing of IStoreSso. A proxy from asInterface must carry a Bundle request
 * through transact to the stub and bring its reply back, nulls included, and a raw transact that
 * lacks the interface token must be refused with a SecurityException.
 */
package so.lust.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.os.Bundle;
import android.os.IInterface;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IStoreSsoTest {
    /** Echoes the request's nonce back, or null for a null request; hides itself from local lookups. */
    private static final class RemoteStore extends IStoreSso.Stub {
        /**
         * With no local interface reported, asInterface has to wrap the stub in a proxy rather
         * than return the stub itself, so the calls below go through Parcel marshalling as they
         * would across processes.
         */
        @Override public IInterface queryLocalInterface(String descriptor) { return null; }

        @Override public Bundle requestSession(Bundle request) {
            if (request == null) return null;
            Bundle result = new Bundle();
            result.putString("status", "ok");
            result.putString("nonce", request.getString("nonce"));
            result.putInt("expires_in", 3600);
            return result;
        }
    }

    @Test public void proxyMarshalsRequestAndResultThroughTransact() throws Exception {
        RemoteStore store = new RemoteStore();
        IStoreSso proxy = IStoreSso.Stub.asInterface(store);
        // This shows the call below reaches the stub through the proxy and transact, not as a
        // direct method call.
        assertFalse(proxy instanceof RemoteStore);
        Bundle request = new Bundle();
        request.putString("nonce", "n-42");
        Bundle result = proxy.requestSession(request);
        assertEquals("ok", result.getString("status"));
        assertEquals("n-42", result.getString("nonce"));
        assertEquals(3600, result.getInt("expires_in"));
        // Null framing: a null request reaches the stub as null and a null result comes back as null.
        assertNull(proxy.requestSession(null));
    }

    @Test public void callWithoutInterfaceTokenIsRefused() throws Exception {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        // Only an int goes into the parcel, with no interface token written ahead of it, so the
        // stub's token check cannot pass.
        data.writeInt(0);
        try {
            // As across processes, the remote side's exception comes back in the reply.
            new RemoteStore().transact(IStoreSso.Stub.TRANSACTION_requestSession, data, reply, 0);
            // readException rethrows the exception the stub wrote into the reply; fail is reached
            // only if none was written and transact threw nothing.
            reply.readException();
            fail("a call without the interface token must be refused");
        } catch (SecurityException expected) {
        } finally {
            reply.recycle();
            data.recycle();
        }
    }
}
