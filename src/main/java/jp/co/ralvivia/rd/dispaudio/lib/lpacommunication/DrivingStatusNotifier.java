/*
 * Tracks two driving states, vehicle running and parking brake engaged, from incoming CAN
 * messages, and tells registered listeners when either one changes. State is read and changed
 * under the object's lock. For each change, one message per listener is posted to a Handler on the
 * main looper, so callbacks run on the main thread after the state is already updated. While
 * disabled, incoming messages are ignored; enabling sets both states to true and disabling sets
 * both to false, with a notification for each state that changes.
 */
package jp.co.ralvivia.rd.dispaudio.lib.lpacommunication;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.HashSet;
import java.util.Set;

class DrivingStatusNotifier {
    /**
     * Bound to the main looper, so every listener callback is delivered later and on the main
     * thread, never inside the caller's lock.
     */
    private final DrivingStatusHandler handler = new DrivingStatusHandler(Looper.getMainLooper());
    /**
     * Created lazily by the first addListener; while it is null, state changes are recorded but
     * nothing is posted.
     */
    private Set<DrivingStatusListener> listeners;

    // running status
    private boolean enabled;
    private boolean running;
    private boolean parkingBrake;

    public DrivingStatusNotifier() {
    }

    public synchronized void release() {
        // Drops notifications that are queued but not yet delivered. The running and brake states
        // are kept.
        handler.removeCallbacksAndMessages(null);
        if (listeners != null) {
            listeners.clear();
        }
    }

    /**
     * Duplicate listeners are ignored by the set, and null is rejected with NullPointerException.
     */
    public synchronized void addListener(DrivingStatusListener listener) {
        if (listener == null) {
            throw new NullPointerException("null listener");
        }

        if (listeners == null) {
            listeners = new HashSet<>();
        }
        listeners.add(listener);
    }

    public synchronized void removeListener(DrivingStatusListener listener) {
        if (listener == null) {
            throw new NullPointerException("null listener");
        }

        if (listeners != null) {
            listeners.remove(listener);
        }
    }

    public synchronized void clearListeners() {
        if (listeners != null) {
            listeners.clear();
        }
    }

    public synchronized void setEnabled(boolean enabled) {
        if (this.enabled != enabled) {
            this.enabled = enabled;

            // both states are set to true when enabling and to false when disabling
            if (enabled) {
                // Running is posted before parking brake, so each listener receives the two
                // callbacks in that order.
                notifyRunningStatus(true);
                notifyParkingBrakeStatus(true);
            } else {
                notifyRunningStatus(false);
                notifyParkingBrakeStatus(false);
            }
        }
    }

    public synchronized boolean isRunning() {
        return running;
    }

    public synchronized boolean isParkingBrakeEngaged() {
        return parkingBrake;
    }

    /**
     * Callers hold the lock. Nothing is posted unless the value actually changes.
     */
    private void notifyRunningStatus(boolean running) {
        if (this.running != running) {
            this.running = running;

            Set<DrivingStatusListener> listeners = this.listeners;
            if (listeners != null) {
                // Each posted message holds its own listener reference, so removing a listener
                // afterwards does not cancel a callback that is already queued.
                handler.postRunningStatusChanged(listeners, running);
            }
        }
    }

    private void notifyParkingBrakeStatus(boolean parkingBrake) {
        if (this.parkingBrake != parkingBrake) {
            this.parkingBrake = parkingBrake;

            Set<DrivingStatusListener> listeners = this.listeners;
            if (listeners != null) {
                handler.postParkingBrakeChanged(listeners, parkingBrake);
            }
        }
    }

    /**
     * arg1 carries the boolean as 1 or 0, and obj carries the single listener that message
     * targets.
     */
    private static final class DrivingStatusHandler extends Handler {
        private static final int MSG_NOTIFY_BRAKE_STATUS = 1;
        private static final int MSG_NOTIFY_RUNNING_STATUS = 2;

        public DrivingStatusHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_NOTIFY_BRAKE_STATUS:
                    ((DrivingStatusListener)msg.obj).onParkingBrakeStatusChanged((msg.arg1 != 0));
                    break;

                case MSG_NOTIFY_RUNNING_STATUS:
                    ((DrivingStatusListener)msg.obj).onRunningStatusChanged((msg.arg1 != 0));
                    break;
            }
        }

        public void postParkingBrakeChanged(Set<DrivingStatusListener> listeners, boolean engaged) {
            for (DrivingStatusListener listener : listeners) {
                obtainMessage(MSG_NOTIFY_BRAKE_STATUS, engaged ? 1 : 0, 0, listener)
                        .sendToTarget();
            }
        }

        public void postRunningStatusChanged(Set<DrivingStatusListener> listeners, boolean running) {
            for (DrivingStatusListener listener : listeners) {
                obtainMessage(MSG_NOTIFY_RUNNING_STATUS, running ? 1 : 0, 0, listener)
                        .sendToTarget();
            }
        }
    }

    public void handleSpeedMessage(CanMessage msg) {
        // Signal名 C_VSP
        CanSignal vehicleSpeed = msg.getSignalData("C_VSP");
        if (vehicleSpeed == null) {
            return;
        }

        // The signal is read outside the lock; only the enabled check and the state update are
        // synchronized.
        int speed = vehicleSpeed.intValue();
        synchronized (this) {
            if (!enabled) {
                return;
            }

            // Hysteresis: running turns true only at speed 6 or more and false only at 0 or less.
            // For example, speeds 4, 6, 3, 0 give false, true, true, false.
            if (running) {
                // 車両停止と判定
                if (speed <= 0) {
                    notifyRunningStatus(false);
                }
            } else {
                // 車両走行と判定
                if (speed >= 6) {
                    notifyRunningStatus(true);
                }
            }
        }
    }

    public void handleParkingBrakeMessage(CanMessage msg) {
        // Signal名 C_PBRAKE
        CanSignal parkingBrakeSignal = msg.getSignalData("C_PBRAKE");
        if (parkingBrakeSignal == null) {
            return;
        }

        // While enabled, the brake state follows the signal on every message, with no hysteresis.
        boolean engaged = parkingBrakeSignal.booleanValue();
        synchronized (this) {
            if (enabled) {
                notifyParkingBrakeStatus(engaged);
            }
        }
    }
}
