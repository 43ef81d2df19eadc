/*
 * Opens an RFCOMM server socket at construction, blocks on a background thread until one client
 * connects, then on the UI thread closes the server socket and passes the connected socket, or
 * null on failure, to the listener. cancel() closes that same socket, which ends the waiting
 * accept with an exception, so the listener still runs and gets null.
 */
package jp.co.ralvivia.rd.dispaudio.app.helpnet;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.util.UUID;

/**
 * Local Bluetooth ソケットを開き、Remote Client 側から接続を受け付ける{@link AsyncTask}<br>
 */
public class AcceptBluetoothSocketTask extends AsyncTask<Void, Void, BluetoothSocket> {

	/** Local Bluetooth Socket をオープンするときに使用するサービス名 */
	private static final String BT_SERVICE_NAME = "HelpnetCommunicationService";
	/** Serial Port Profile の UUID を指定する */
	private static final UUID VS_SPP_UUID = UUID.fromString("5F49B195-4754-417F-AE4B-DBD2EA766AA7");


	private static final String TAG = "AcceptBluetoothSocket";
	private static final boolean LOGV = true;
	/**
	 * リスナ<br>
	 * Bluetoothソケットを受け付けた後、呼び出される
	 */
	private final OnAcceptedListener mListener;

	public interface OnAcceptedListener {
		/**
		 * 接続されたBluetoothソケットを返す
		 * @param socket 接続されたBluetoothソケット、失敗してたら<code>null</code>が返る。
		 */
		void onBluetoothSocketAccepted(BluetoothSocket socket);
	}

	/** Local Bluetooth ソケット */
	private final BluetoothServerSocket mServerSocket;

	/**
	 * Throws IOException if the listening socket cannot be opened, so a task object exists only
	 * with an open server socket.
	 */
	public AcceptBluetoothSocketTask(BluetoothAdapter adapter, OnAcceptedListener listener) throws IOException {
		if (LOGV) Log.v(TAG, "AcceptThread.ctor()");
		mListener = listener;

		// Open local bluetooth server socket
		mServerSocket = adapter.listenUsingRfcommWithServiceRecord(BT_SERVICE_NAME, VS_SPP_UUID);
	}

	@Override
	protected BluetoothSocket doInBackground(Void... params) {
		if (LOGV) Log.v(TAG, "AcceptThread.run()");

		try {
			Log.d(TAG, "Start accepting connection on Bluetooth socket");
			BluetoothSocket socket = mServerSocket.accept();
			Log.i(TAG, "accepted Bluetooth socket : " + socket);

			return socket;
		} catch (Exception e) {
			Log.w(TAG, "doInBackground", e);
			return null;
		}
	}

	@Override
	protected void onPostExecute(BluetoothSocket result) {
		Log.w(TAG, "onPostExecute end");

		// Closing here stops further listening, so at most one client is accepted per task.
		try {
			mServerSocket.close();
		} catch (IOException e) {
			Log.w(TAG, "onPostExecute", e);
		}

		mListener.onBluetoothSocketAccepted(result);
	}

	/** キャンセルする場合に呼び出す必要がある */
	public void cancel() {
		if (LOGV) Log.v(TAG, "cancel()");
		try {
			mServerSocket.close();
		} catch (IOException e) {
			Log.w(TAG, "cancel", e);
		}
	}
}
