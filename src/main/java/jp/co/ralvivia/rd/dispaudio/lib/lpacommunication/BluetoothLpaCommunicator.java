/*
 * Carries LPA payloads over a Bluetooth link. Outgoing payloads are wrapped into LPAP packets and
 * handed to an LpacpConnection. Packets arriving on that connection are unwrapped and passed up
 * through notifyLpapPayloadReceived, and its connect and disconnect events are reported to the
 * base class as lower-layer connectivity changes. activateConnection opens the link,
 * deactivateConnection shuts it down, and release closes it before the base class releases its own
 * state.
 */
package jp.co.ralvivia.rd.dispaudio.lib.lpacommunication;

import android.content.ComponentName;
import android.content.Context;
import android.util.Log;

/**
 * 「Bluetooth接続」を下位の伝送路とする
 * {@link jp.co.ralvivia.rd.dispaudio.lib.lpacommunication.LpaCommunicator}
 * の実装。
 */
public class BluetoothLpaCommunicator extends LpaCommunicator {

    private final LpacpConnection connection;

    public BluetoothLpaCommunicator(Context context, Settings settings) {
        super(context, settings);
        Log.d("BluetoothLpaCommunicator", "ctor()");

        // The context's own class is named as the component given to the connection.
        ComponentName profileServiceClass = new ComponentName(context, context.getClass());
        // Field initializers run right after super(), so the listener field is already set when it
        // is passed here.
        connection = new LpacpConnection(context, profileServiceClass, listener);
    }

    @Override
    public void release() {
        Log.d("BluetoothLpaCommunicator", "release()");
        connection.close();

        super.release();
    }

    @Override
    protected boolean sendLpapPayload(byte[] payloadData) {
        byte[] packetData = LpapPacket.getPacketDataFromPayload(payloadData);
		// A payload that cannot be packed is reported as a failed send, and the connection is
		// never touched.
		if (packetData == null) {
            Log.w("BluetoothLpaCommunicator", "failed to generate LPAP packet");
			return false;
		}
		return connection.sendData(packetData);
    }

    public void activateConnection() {
        Log.d("BluetoothLpaCommunicator", "activateConnection()");
        connection.open();
    }

    public void deactivateConnection() {
        Log.d("BluetoothLpaCommunicator", "deactivateConnection()");
        connection.shutdown();
    }

    private final LpacpConnection.Listener listener = new LpacpConnection.Listener() {

        @Override
        public void onLpapPacketReceived(byte[] packetData) {
            byte[] payloadData = LpapPacket.getPayloadDataFromPacket(packetData);
            // A packet that yields no payload is dropped without notifying the base class.
            if (payloadData == null) {
                return;
            }

            notifyLpapPayloadReceived(payloadData);
        }

        @Override
        public void onConnected() {
            notifyLowerLayerConnectivityChanged(true);
        }

        @Override
        public void onDisconnected() {
            notifyLowerLayerConnectivityChanged(false);
        }
    };
}
