/*
 * Defines a Binder interface through which a client claims a session on a remote service, gives
 * the session up, and sends byte payloads on it. Stub turns incoming transactions into calls on a
 * local implementation, and ServiceProxy turns method calls into parcels sent to a remote binder.
 * Both sides must write and read arguments in the same order under the same transaction codes. A
 * caller retains ownership first and then passes the returned session id to
 * releaseSessionOwnership and sendData.
 */
package jp.co.ralvivia.rd.dispaudio.lib.lpacommunication;

import android.content.ComponentName;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ILpacpService extends IInterface {
    /**
     * Returns the id of the session granted to the caller. The callback is the channel the service
     * uses later to report session events and incoming data. LpacpConnection treats a negative
     * result as a refusal.
     */
    public abstract int retainSessionOwnership(ComponentName component, ILpacpServiceCallback callback) throws RemoteException;

    public abstract boolean releaseSessionOwnership(int sessionId) throws RemoteException;

    public abstract boolean sendData(int sessionId, byte[] payload) throws RemoteException;

    public static abstract class Stub extends Binder implements ILpacpService {
        private static final String DESCRIPTOR = "jp.co.ralvivia.rd.dispaudio.lib.lpacommunication.ILpacpService";
        /**
         * Each code is an offset from FIRST_CALL_TRANSACTION in method order. Proxy and stub share
         * these constants, so each call reaches the matching branch in onTransact.
         */
        static final int TRANSACTION_RETAIN_SESSION_OWNERSHIP = IBinder.FIRST_CALL_TRANSACTION + 0;
        static final int TRANSACTION_RELEASE_SESSION_OWNERSHIP = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_SEND_DATA = IBinder.FIRST_CALL_TRANSACTION + 2;

        /**
         * When the binder lives in this process, returns the implementation object itself so no
         * parceling happens. Otherwise wraps the binder in a proxy. A null binder gives null.
         */
        public static ILpacpService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iface = obj.queryLocalInterface(DESCRIPTOR);
            if (iface != null) {
                if (iface instanceof ILpacpService) {
                    return (ILpacpService) iface;
                }
            }
            return new ServiceProxy(obj);
        }

        public Stub() {
            // Registers this object under DESCRIPTOR, so queryLocalInterface in asInterface finds
            // it for in-process callers.
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                // Answers the framework's interface query with the descriptor string.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;

                case TRANSACTION_RETAIN_SESSION_OWNERSHIP:
                    // enforceInterface checks that the caller wrote this descriptor as its
                    // interface token, which rejects parcels meant for another interface.
                    data.enforceInterface(DESCRIPTOR);

                    final ComponentName component;
                    // Mirrors the proxy's encoding: an int flag of 1 precedes a parceled
                    // ComponentName, and 0 stands for null.
                    if (data.readInt() != 0) {
                        component = ComponentName.CREATOR.createFromParcel(data);
                    } else {
                        component = null;
                    }

                    // A callback binder from another process comes back as a CallbackProxy, and
                    // one from this process as the object itself.
                    final ILpacpServiceCallback callback = ILpacpServiceCallback.Stub.asInterface(data.readStrongBinder());
                    final int sessionId = this.retainSessionOwnership(component, callback);
                    // The no-exception marker is written before the result because the proxy calls
                    // readException before it reads the result.
                    reply.writeNoException();
                    reply.writeInt(sessionId);
                    return true;

                case TRANSACTION_RELEASE_SESSION_OWNERSHIP:
                    data.enforceInterface(DESCRIPTOR);

                    final int _sessionId = data.readInt();
                    final boolean result = this.releaseSessionOwnership(_sessionId);
                    reply.writeNoException();
                    // Booleans travel as ints, 1 for true and 0 for false. The proxy maps any
                    // nonzero value to true.
                    reply.writeInt(result ? 1 : 0);
                    return true;

                case TRANSACTION_SEND_DATA:
                    data.enforceInterface(DESCRIPTOR);

                    final int __sessionId = data.readInt();
                    final byte[] payload = data.createByteArray();
                    final boolean _result = this.sendData(__sessionId, payload);
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
            }

            // Unknown codes fall through to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        private static class ServiceProxy implements ILpacpService {
            private IBinder remote;

            ServiceProxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public int retainSessionOwnership(ComponentName component, ILpacpServiceCallback callback) throws RemoteException {
                final Parcel data = Parcel.obtain();
                final Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (component != null) {
                        data.writeInt(1);
                        component.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    // A null callback is sent as a null binder, which the stub turns back into a
                    // null callback.
                    data.writeStrongBinder(callback != null ? callback.asBinder() : null);

                    // Flag 0 makes this a two-way call, so transact waits for the reply parcel.
                    remote.transact(TRANSACTION_RETAIN_SESSION_OWNERSHIP, data, reply, 0);
                    // Rethrows any exception the remote side reported before the result is read.
                    reply.readException();
                    return reply.readInt();
                } finally {
                    // Both parcels go back to the pool whether the call returned or threw.
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean releaseSessionOwnership(int sessionId) throws RemoteException {
                final Parcel data = Parcel.obtain();
                final Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(sessionId);

                    remote.transact(TRANSACTION_RELEASE_SESSION_OWNERSHIP, data, reply, 0);
                    reply.readException();
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean sendData(int sessionId, byte[] payload) throws RemoteException {
                final Parcel data = Parcel.obtain();
                final Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(sessionId);
                    // writeByteArray writes the length and then the bytes, with -1 for null. The
                    // stub's createByteArray rebuilds a new array from them, or null.
                    data.writeByteArray(payload);

                    remote.transact(TRANSACTION_SEND_DATA, data, reply, 0);
                    reply.readException();
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

        }
    }
}
