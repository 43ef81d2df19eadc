/*
 * Frames payloads handed down by the LpaCommunicator base class into LPAP packets with LpapPacket,
 * then passes the framed bytes to a delegate that carries them over the caller's lower link.
 * Incoming payloads and connectivity changes are only logged here before they go to the base
 * class. The delegate is the one piece of state this class adds. It is written and read under the
 * instance lock, so a send sees either the delegate most recently set or none.
 */
package jp.co.ralvivia.rd.dispaudio.lib.lpacommunication;

import android.content.Context;
import android.util.Log;

@SuppressWarnings("unused")
public class HelpnetLpaCommunicator extends LpaCommunicator {
    private static final String TAG = "HelpnetLpaCommunicator";

    private static final boolean LOGV = true;

    public interface HelpnetLpaCommunicatorDelegate {
        /**
         * Receives a complete framed packet, from DLE STX through DLE ETX. Its return value
         * becomes the result of sendLpapPayload.
         */
        boolean onSendingLpapPacketNeeded(byte[] data);
    }

    /**
     * Null until setDelegate is called. While it is null, every send returns false.
     */
    private HelpnetLpaCommunicatorDelegate mDelegateLocked;

    public HelpnetLpaCommunicator(Context context, Settings settings) {
        super(context, settings);
        if (LOGV) {
            Log.v(TAG, "ctor()");
        }
    }

    public synchronized void setDelegate(HelpnetLpaCommunicatorDelegate delegate) {
        if (LOGV) {
            Log.v(TAG, "setDelegate(): " + "delegate(" + delegate + ")");
        }
        mDelegateLocked = delegate;
    }

    @Override
    public synchronized void notifyLowerLayerConnectivityChanged(boolean connected) {
        if (LOGV) {
            Log.v(TAG, "notifyLowerLayerConnectivityChanged(): " + "connected(" + connected + ")");
        }
        super.notifyLowerLayerConnectivityChanged(connected);
    }

    @Override
    protected boolean sendLpapPayload(byte[] payload) {
        if (LOGV) {
            Log.v(TAG, "sendLpapPacket() payload(" + payload.length + " bytes)");
        }
        final byte[] data = LpapPacket.getPacketDataFromPayload(payload);
        if (data == null) {
            Log.w(TAG, "sendLpapPayload(): failed to generate LPAP packet");
            return false;
        }
        synchronized (this) {
            final HelpnetLpaCommunicatorDelegate delegate = mDelegateLocked;
            if (delegate == null) {
                Log.w(TAG, "sendLpapPayload(): unable to send LPAP packet because delegate is not set");
                return false;
            }
            return delegate.onSendingLpapPacketNeeded(data);
        }
    }

    @Override
    public void notifyLpapPayloadReceived(byte[] payload) {
        if (LOGV) {
            Log.v(TAG, "notifyLpapPayloadReceived(): " + "payload(" + payload.length + " bytes)");
        }
        super.notifyLpapPayloadReceived(payload);
    }

}
