/*
 * Turns Bluetooth broadcasts and its own alarm action into a start request for HelpNetService,
 * copying a connection state and the remote device into the service intent's extras.
 * HelpCallService is started first on every broadcast. Each known action fills the extras in its
 * own way, and an action that matches none of the checks still starts HelpNetService, with no
 * extras.
 */
package jp.co.ralvivia.rd.dispaudio.app.helpnet;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import jp.ne.taldevo.helpcall.type13m.HelpCallService;

/**
 * Bluetooth Broadcast を監視し、{@link HelpNetService}を起動するブロードキャストレシーバー<br>
 */
public class BluetoothEventReceiver extends BroadcastReceiver {

	private static final boolean LOGV = true;
	private static final String TAG = "BluetoothEventReceiver";
	
	/** アラーム用intent action */
	public static final String ACTION_ALARM = "jp.co.ralvivia.rd.dispaudio.app.helpnet.BluetoothEventReceiver.ACTION_ALARM";
	
	@Override
	public void onReceive(Context context, Intent intent) {
		ContextCompat.startForegroundService(context, new Intent(context, HelpCallService.class));
		if (LOGV) Log.v(TAG, "onReceive(): intent(" + intent.toURI() + ")");

		String action = intent.getAction();

		Intent newintent = new Intent(context, HelpNetService.class);

		// A missing connection state is passed on as -1.
		if (BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED.equals(action)) {
			newintent.putExtra(HelpNetService.EXTRA_CONNECTION_STATE,
					intent.getIntExtra(BluetoothAdapter.EXTRA_CONNECTION_STATE, -1));
			newintent.putExtra(HelpNetService.EXTRA_REMOTE_DEVICE,
					(BluetoothDevice)intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE));
		}
		
		// ACL link events carry no state extra, so the matching fixed adapter constant is sent
		// instead.
		if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
			newintent.putExtra(HelpNetService.EXTRA_CONNECTION_STATE, BluetoothAdapter.STATE_CONNECTED);
			newintent.putExtra(HelpNetService.EXTRA_REMOTE_DEVICE,
					(BluetoothDevice)intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE));
		}
		
		if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
			newintent.putExtra(HelpNetService.EXTRA_CONNECTION_STATE, BluetoothAdapter.STATE_DISCONNECTED);
			newintent.putExtra(HelpNetService.EXTRA_REMOTE_DEVICE,
					(BluetoothDevice)intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE));
		}
		
		// Falls back to the adapter state and then to Integer.MIN_VALUE. For example, an intent
		// with EXTRA_STATE set to STATE_OFF and no connection extra forwards STATE_OFF. No device
		// extra is set for this action.
		if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
			// 接続状態が無ければアダプタの状態を渡す
			int connect_state = intent.getIntExtra(BluetoothAdapter.EXTRA_CONNECTION_STATE,
					intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, Integer.MIN_VALUE));
			newintent.putExtra(HelpNetService.EXTRA_CONNECTION_STATE, connect_state);
		}

		if (ACTION_ALARM.equals(action)) {
			/* アラーム動作 */
			Log.i(TAG, "ACTION_ALARM!!");
			// Marks the start as coming from the alarm; no state or device is attached for this
			// action.
			newintent.putExtra(HelpNetService.EXTRA_AUTO_MAINTE, true);
		}

		Log.d(TAG, "Start VS_SPP communication service");
		if (LOGV) Log.v(TAG, "onReceive(): startService: intent(" + newintent.toURI() + ")");
		ContextCompat.startForegroundService(context, newintent);
	}
}
