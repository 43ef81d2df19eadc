/*
 * Defines the Binder callback a session service uses to tell its client that a session came up,
 * ended, was taken away, or carried data. Like ILpacpService, it pairs a Stub that dispatches
 * incoming transactions to a local implementation with a proxy that parcels calls for a remote
 * binder. Every proxy call is sent one-way, so the service does not wait for the client and gets
 * no result or exception back from it.
 */
package jp.co.ralvivia.rd.dispaudio.lib.lpacommunication;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ILpacpServiceCallback extends IInterface {
    public void onSessionEstablished(int sessionId) throws RemoteException;
    public void onSessionTerminated(int sessionId) throws RemoteException;
    public void onSessionOwnershipLost(int sessionId) throws RemoteException;
    /**
     * Delivers a payload received on the given session. On the receiving side, the array is newly
     * created from the parcel.
     */
    public void onDataRecieved(int sessionId, byte[] payload) throws RemoteException;

    public static abstract class Stub extends Binder implements ILpacpServiceCallback {
        private static final java.lang.String DESCRIPTOR = "jp.co.ralvivia.rd.dispaudio.lib.lpacommunication.ILpacpServiceCallback";
        /**
         * Same scheme as in ILpacpService: these codes and the proxy methods must agree on order,
         * or callbacks are dispatched to the wrong method.
         */
        static final int TRANSACTION_ON_SESSION_ESTABLISHED = IBinder.FIRST_CALL_TRANSACTION + 0;
        static final int TRANSACTION_ON_SESSION_TERMINATED = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_ON_SESSION_OWNERSHIP_LOST = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_ON_DATA_RECEIVED = IBinder.FIRST_CALL_TRANSACTION + 3;

        /**
         * For a binder in this process, returns the local implementation without parceling.
         * Otherwise wraps the binder in a CallbackProxy, and a null binder gives null.
         */
        public static ILpacpServiceCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iface = obj.queryLocalInterface(DESCRIPTOR);
            if (iface != null) {
                if (iface instanceof ILpacpServiceCallback) {
                    return (ILpacpServiceCallback) iface;
                }
            }
            return new CallbackProxy(obj);
        }

        /**
         * Attaching under DESCRIPTOR lets asInterface find this object through
         * queryLocalInterface.
         */
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // These are one-way transactions, so apart from the interface query the branches below
            // never write to reply.
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;

                case TRANSACTION_ON_SESSION_ESTABLISHED:
                    // Rejects parcels whose interface token is not this descriptor.
                    data.enforceInterface(DESCRIPTOR);

                    final int sessionId0 = data.readInt();
                    this.onSessionEstablished(sessionId0);
                    return true;

                case TRANSACTION_ON_SESSION_TERMINATED:
                    data.enforceInterface(DESCRIPTOR);

                    final int sessionId1 = data.readInt();
                    this.onSessionTerminated(sessionId1);
                    return true;

                case TRANSACTION_ON_SESSION_OWNERSHIP_LOST:
                    data.enforceInterface(DESCRIPTOR);

                    final int sessionId2 = data.readInt();
                    this.onSessionOwnershipLost(sessionId2);
                    return true;

                case TRANSACTION_ON_DATA_RECEIVED:
                    data.enforceInterface(DESCRIPTOR);

                    final int sessionId3 = data.readInt();
                    // The payload is read after the session id, matching the order
                    // CallbackProxy.onDataRecieved writes them.
                    final byte[] payload3 = data.createByteArray();
                    this.onDataRecieved(sessionId3, payload3);
                    return true;
            }

            // Codes not listed here get Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * Sends each callback to a client in another process. Each method returns once transact
         * hands the call off, without waiting for the client to run it.
         */
        private static class CallbackProxy implements ILpacpServiceCallback {
            private IBinder remote;

            CallbackProxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void onSessionEstablished(int sessionId) throws RemoteException {
                final Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(sessionId);
                    // FLAG_ONEWAY with a null reply parcel: no result or exception is ever read
                    // back.
                    remote.transact(TRANSACTION_ON_SESSION_ESTABLISHED, data, null, FLAG_ONEWAY);
                } finally {
                    // The parcel is recycled even if transact throws.
                    data.recycle();
                }
            }

            @Override
            public void onSessionTerminated(int sessionId) throws RemoteException {
                final Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(sessionId);
                    remote.transact(TRANSACTION_ON_SESSION_TERMINATED, data, null, FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

            @Override
            public void onSessionOwnershipLost(int sessionId) throws RemoteException {
                final Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(sessionId);
                    remote.transact(TRANSACTION_ON_SESSION_OWNERSHIP_LOST, data, null, FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

            @Override
            public void onDataRecieved(int sessionId, byte[] payload) throws RemoteException {
                final Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(sessionId);
                    // A null payload is written as length -1 and arrives as null.
                    data.writeByteArray(payload);
                    remote.transact(TRANSACTION_ON_DATA_RECEIVED, data, null, FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

        }

    }
}
