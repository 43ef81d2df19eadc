/*
 * Stand-in (stubs/): the LPACP service is another program on the phone. It holds the link to the
 * head unit and lends one session of it to a client through ILpacpService; it is not part of this
 * project. This plain replacement implements the calls LpacpConnection makes and relays the LPAP
 * packets between the session owner and a head-unit side that a test plays. Like a binder's
 * one-way calls, its callbacks reach the owner later, on the main looper.
 */
package jp.co.ralvivia.rd.dispaudio.lpacp;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import java.util.ArrayDeque;

import jp.co.ralvivia.rd.dispaudio.lib.lpacommunication.ILpacpService;
import jp.co.ralvivia.rd.dispaudio.lib.lpacommunication.ILpacpServiceCallback;

public class LpacpService extends Service {

    private interface Call {
        void run() throws RemoteException;
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    /** Packets the session owner sent, in order, until the head unit takes them. */
    private final ArrayDeque<byte[]> sentByApp = new ArrayDeque<>();

    private ILpacpServiceCallback owner;
    private int sessionId = -1;
    private int nextSessionId = 1;

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /** Head-unit side: the next packet the owner sent, or null when there is none. */
    public synchronized byte[] takeSentByApp() {
        return sentByApp.poll();
    }

    /** Head-unit side: hands a packet to the session owner. False when no one owns the session. */
    public synchronized boolean deliverToApp(final byte[] packet) {
        final ILpacpServiceCallback callback = owner;
        final int id = sessionId;
        if (callback == null) {
            return false;
        }
        post(() -> callback.onDataRecieved(id, packet));
        return true;
    }

    private void post(final Call call) {
        handler.post(() -> {
            try {
                call.run();
            } catch (RemoteException e) {
                Log.w("LpacpService", "session owner is gone", e);
            }
        });
    }

    private final ILpacpService.Stub binder = new ILpacpService.Stub() {
        @Override
        public int retainSessionOwnership(ComponentName component, final ILpacpServiceCallback callback) {
            if (callback == null) {
                return -1;
            }
            synchronized (LpacpService.this) {
                // A new owner takes the session over from the one before.
                final ILpacpServiceCallback previous = owner;
                final int previousId = sessionId;
                if (previous != null) {
                    post(() -> previous.onSessionOwnershipLost(previousId));
                }
                owner = callback;
                final int id = sessionId = nextSessionId++;
                post(() -> callback.onSessionEstablished(id));
                return id;
            }
        }

        @Override
        public boolean releaseSessionOwnership(final int id) {
            synchronized (LpacpService.this) {
                final ILpacpServiceCallback callback = owner;
                if (callback == null || id != sessionId) {
                    return false;
                }
                owner = null;
                sessionId = -1;
                post(() -> callback.onSessionTerminated(id));
                post(() -> callback.onSessionOwnershipLost(id));
                return true;
            }
        }

        @Override
        public boolean sendData(int id, byte[] payload) {
            synchronized (LpacpService.this) {
                if (owner == null || id != sessionId || payload == null) {
                    return false;
                }
                sentByApp.add(payload.clone());
                return true;
            }
        }
    };
}
