/*
 * Defines a single-method Binder interface: a caller sends an optional Bundle through
 * requestSession and gets an optional Bundle back, possibly from another process. On the calling
 * side, Stub.asInterface returns either the local implementation or a Proxy that marshals the call
 * into a Parcel and sends it with transaction code 1. On the receiving side, Stub.onTransact
 * unmarshals the request, calls the implementor's requestSession and writes the reply. Both sides
 * rely on _Parcel to encode each Bundle as an int presence flag followed by its contents, so the
 * read order in one side must match the write order in the other.
 */
package so.lust.mobile;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

public interface IStoreSso extends IInterface {
    public static final String DESCRIPTOR = "so.lust.mobile.IStoreSso";

    /**
     * Fallback implementation that answers every call with null and has no binder behind it.
     */
    public static class Default implements IStoreSso
    {
        @Override public android.os.Bundle requestSession(android.os.Bundle extras) throws android.os.RemoteException
        {
            return null;
        }
        @Override
        public IBinder asBinder() {
          return null;
        }
    }
    public static abstract class Stub extends Binder implements IStoreSso {
        public Stub()
        {
            // Registers this object under DESCRIPTOR so that queryLocalInterface in the same
            // process hands back this instance instead of a Proxy.
            this.attachInterface(this, DESCRIPTOR);
        }
        public static IStoreSso asInterface(IBinder iBinder)
        {
            if (iBinder == null) {
                return null;
            }
            // A non-null local interface means caller and implementation share a process, so calls
            // go straight to the object; otherwise they travel through the Proxy.
            IInterface query = iBinder.queryLocalInterface(DESCRIPTOR);
            return query instanceof IStoreSso ? (IStoreSso)query : new Proxy(iBinder);
        }

        @Override public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException
        {
            // Only user call codes carry the interface token that Proxy writes first, so only they
            // are checked; a mismatched token makes enforceInterface throw.
            if (code >= IBinder.FIRST_CALL_TRANSACTION && code <= IBinder.LAST_CALL_TRANSACTION){
                data.enforceInterface(DESCRIPTOR);
            }
            if (code == INTERFACE_TRANSACTION){
                reply.writeString(DESCRIPTOR);
                return true;
            }
            switch (code){
                case TRANSACTION_requestSession:{
                    // writeNoException must precede the result because the Proxy calls
                    // readException before reading the Bundle.
                    Bundle _result = this.requestSession(_Parcel.readTypedObject(data, Bundle.CREATOR));
                    reply.writeNoException();
                    _Parcel.writeTypedObject(reply, _result, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    return true;
                }
                default:{
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }
        /**
         * Equals IBinder.FIRST_CALL_TRANSACTION (1), so this call falls inside the range where
         * onTransact enforces the interface token.
         */
        static final int TRANSACTION_requestSession = 1;

        @Override
        public IBinder asBinder()
        {
            return this;
        }
        private static class Proxy implements IStoreSso
        {
            private IBinder mRemote;
            Proxy(IBinder iBinder) {
                mRemote = iBinder;
            }
            @Override public IBinder asBinder() {
                return this.mRemote;
            }
            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override public android.os.Bundle requestSession(android.os.Bundle extras) throws android.os.RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                Bundle _result;
                try {
                    // Written first because Stub.onTransact checks this token before reading the
                    // Bundle.
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _Parcel.writeTypedObject(_data, extras, 0);
                    // Flags 0 make this a blocking call that returns only after the remote side
                    // has filled _reply.
                    this.mRemote.transact(Stub.TRANSACTION_requestSession, _data, _reply, 0);
                    // Rethrows an exception written by the remote side before any result is read.
                    _reply.readException();
                    _result = _Parcel.readTypedObject(_reply, Bundle.CREATOR);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }
        }
    }
    public android.os.Bundle requestSession(android.os.Bundle extras) throws android.os.RemoteException;

    class _Parcel {
        /**
         * A zero flag means the writer had null, so nothing follows and null is returned.
         */
        private static <T> T readTypedObject(Parcel parcel, Parcelable.Creator<T> creator){
            return parcel.readInt() != 0 ? creator.createFromParcel(parcel) : null;
        }
        /**
         * A null value is encoded as a single 0, so null extras arrive as null on the other side.
         */
        private static <T extends Parcelable> void writeTypedObject(Parcel parcel, T value, int flag){
            if (value != null){
                parcel.writeInt(1);
                value.writeToParcel(parcel, flag);
                return;
            }
            parcel.writeInt(0);
        }
    }
}
