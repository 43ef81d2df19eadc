/*
 * Keeps a client's link to the LPACP service. It binds to whichever package resolves the service
 * intent, claims a session there, and forwards session events and received packets to a Listener.
 * Session state lives in three fields guarded by the object's lock: sessionId (-1 when no session
 * is held), sessionWanted (set by open, cleared by shutdown) and sessionEstablished (driven by
 * service callbacks). open may run before the binder arrives, in which case onServiceConnected
 * retains the session. A package receiver rebinds when the service package is installed while no
 * binder is held, and close unregisters that receiver and unbinds.
 */
package jp.co.ralvivia.rd.dispaudio.lib.lpacommunication;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

@SuppressWarnings("unused")
class LpacpConnection {
    /**
     * All three methods run with the connection's lock held, so an implementation that blocks on
     * another thread using this connection can deadlock.
     */
    public interface Listener {
        void onConnected();
        void onDisconnected();
        void onLpapPacketReceived(byte[] payload);
    }

    /**
     * The action string is the interface's class name, and resolveService finds the package that
     * serves it.
     */
    private static final Intent SERVICE_INTENT = new Intent(ILpacpService.class.getName());

    private final Context context;
    private final Listener listener;
    private final ComponentName serviceName;

    private boolean bound;
    private ILpacpService service;

    /**
     * -1 means no session is held. retainSession stores only a non-negative id returned by the
     * service.
     */
    private int sessionId = -1;
    private boolean sessionWanted;
    private boolean sessionEstablished;

    public LpacpConnection(Context context, ComponentName componentName, Listener listener) {
        if (context == null) {
            throw new NullPointerException("null context");
        }
        if (componentName == null) {
            throw new NullPointerException("null component name");
        }

        this.context = context;
        this.serviceName = componentName;

        this.listener = listener;

        // Binding starts here, but no session is claimed until open sets sessionWanted.
        bindService();

        registerPackageReceiver();
    }

    public synchronized void close() {
        unregisterPackageReceiver();
        unbindService();
    }

    /**
     * Returns false without contacting the service unless a binder, a session id and an
     * established session are all present. A RemoteException also gives false.
     */
    public synchronized boolean sendData(byte[] data) {
        if (data == null) {
            return false;
        }
        final ILpacpService service = this.service;
        if (service == null) {
            return false;
        }
        final int sessionId = this.sessionId;
        if (sessionId == -1) {
            return false;
        }
        if (!sessionEstablished) {
            return false;
        }

        try {
            return service.sendData(sessionId, data);
        } catch (RemoteException e) {
            return false;
        }
    }

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            synchronized (LpacpConnection.this) {
                service = ILpacpService.Stub.asInterface(binder);
                // Claims the session now if open ran before the binder arrived. Without this, an
                // early open would never get a session.
                if (sessionWanted && sessionId == -1) {
                    retainSession();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            synchronized (LpacpConnection.this) {
                // The service process went away. Listeners get onDisconnected if a session was up,
                // and the binder and id are dropped, so sendData refuses until a new connection
                // arrives.
                markSessionTerminated();

                sessionId = -1;
                service = null;
            }
        }
    };

    private void bindService() {
        if (bound) {
            return;
        }
        // A service intent must be explicit: bind the package that resolves SERVICE_INTENT.
        final ResolveInfo resolveInfo = context.getPackageManager().resolveService(SERVICE_INTENT, 0);
        if (resolveInfo == null || resolveInfo.serviceInfo == null) {
            return;
        }
        final Intent intent = new Intent(SERVICE_INTENT).setPackage(resolveInfo.serviceInfo.packageName);
        final boolean result = context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        // Android keeps the connection registered even when bindService returns false, so it is
        // released here and bound stays false.
        if (!result) {
            context.unbindService(serviceConnection);
            return;
        }
        bound = true;
    }

    private void unbindService() {
        if (!bound) {
            return;
        }
        context.unbindService(serviceConnection);
        bound = false;

        // Runs before the id and binder are cleared, so the listener hears onDisconnected for a
        // session that was up.
        markSessionTerminated();

        sessionId = -1;
        service = null;
    }

    private final ILpacpServiceCallback serviceCallback = new ILpacpServiceCallback.Stub() {
        @Override
        public void onSessionEstablished(int sessionId) throws RemoteException {
            // The establishment and termination callbacks ignore the id passed in and act on the
            // single session this object tracks.
            markSessionEstablished();
        }

        @Override
        public void onSessionTerminated(int sessionId) throws RemoteException {
            markSessionTerminated();
        }

        @Override
        public void onSessionOwnershipLost(int sessionId) throws RemoteException {
            // Losing ownership only clears the id. A later open or service reconnect can then
            // retain a new session.
            synchronized (LpacpConnection.this) {
                LpacpConnection.this.sessionId = -1;
            }
        }

        @Override
        public void onDataRecieved(int sessionId, byte[] payload) throws RemoteException {
            synchronized (LpacpConnection.this) {
                // Data that arrives outside an established session is logged and dropped.
                if (!sessionEstablished) {
                    Log.w("LpacpConnection", "Receive data while session is NOT establisehd");
                    return;
                }

                final Listener listener = LpacpConnection.this.listener;
                if (listener != null) {
                    listener.onLpapPacketReceived(payload);
                }
            }
        }
    };

    /**
     * Returns true when a session is already held or is newly granted. A RemoteException or a
     * negative id from the service leaves sessionId at -1 and returns false.
     */
    private boolean retainSession() {
        if (sessionId != -1) {
            return true;
        }
        final ILpacpService service = this.service;
        if (service == null) {
            return false;
        }

        int sessionId;
        try {
            sessionId = service.retainSessionOwnership(serviceName, serviceCallback);
        } catch (RemoteException e) {
            return false;
        }
        if (sessionId < 0) {
            return false;
        }

        this.sessionId = sessionId;
        return true;
    }

    /**
     * Returns true when no session is held or the service accepts the release. Returns false when
     * there is no binder, the service refuses, or the call throws.
     */
    private boolean releaseSession() {
        if (sessionId == -1) {
            return true;
        }
        final ILpacpService service = this.service;
        if (service == null) {
            return false;
        }

        try {
            final boolean result = service.releaseSessionOwnership(sessionId);
            if (!result) {
                return false;
            }
        } catch (RemoteException | NullPointerException e) {
            return false;
        }

        return true;
    }

    public synchronized void open() {
        // The wish is recorded before trying, so a binder that arrives later still triggers
        // retainSession.
        sessionWanted = true;
        retainSession();
    }

    public synchronized void shutdown() {
        // Clearing the flag stops onServiceConnected from claiming a session again.
        sessionWanted = false;
        releaseSession();
    }

    private synchronized void markSessionEstablished() {
        // Fires onConnected only on a change from false to true, so repeated establishment
        // callbacks notify once.
        if (!sessionEstablished) {
            sessionEstablished = true;
            final Listener listener = this.listener;
            if (listener != null) {
                listener.onConnected();
            }
        }
    }

    private synchronized void markSessionTerminated() {
        // Fires onDisconnected only on a change from true to false, so repeated termination from
        // callbacks, unbinding and disconnection notifies once.
        if (sessionEstablished) {
            sessionEstablished = false;
            final Listener listener = this.listener;
            if (listener != null) {
                listener.onDisconnected();
            }
        }
    }

    private final BroadcastReceiver packageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction())) {
                return;
            }
            // A package broadcast carries a URI of the form package:name, and the scheme-specific
            // part is the name.
            final String packageName = intent.getData().getSchemeSpecificPart();

            synchronized (LpacpConnection.this) {
                // A connection that already holds a binder needs no rebind.
                if (service != null) {
                    return;
                }
                final PackageManager packageManager = LpacpConnection.this.context.getPackageManager();
                final ResolveInfo resolveInfo = packageManager.resolveService(SERVICE_INTENT, 0);
                if (resolveInfo == null) {
                    return;
                }
                if (resolveInfo.serviceInfo == null) {
                    return;
                }
                // Ignores packages other than the one that now serves the intent.
                if (!resolveInfo.serviceInfo.packageName.equals(packageName)) {
                    return;
                }

                // The service package was (re)installed: rebind to it.
                unbindService();
                bindService();
            }
        }
    };

    private void registerPackageReceiver() {
        final IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_PACKAGE_ADDED);
        // Package broadcasts carry a package URI, so without this scheme the filter would match
        // none of them.
        filter.addDataScheme("package");
        context.registerReceiver(packageReceiver, filter);
    }

    private void unregisterPackageReceiver() {
        context.unregisterReceiver(packageReceiver);
    }

}
