/*
 * Runs as a long-lived Android service that listens for a Bluetooth serial connection, connects
 * the accepted socket's streams to a HelpNetManager, and passes that manager's state callbacks on
 * to one client. Both onCreate and onStartCommand call onCreateExec only after the connect
 * permission check passes. onCreateExec builds the handler, the manager and the Bluetooth state
 * receiver, then posts the first accept request. Accept start, cancel and retry run as
 * ServiceHandler messages, while the accept callback, disconnect and the send delegate share the
 * socket and both stream handlers under the service's monitor. A connection takes a partial wake
 * lock and opens HelpCallActivity; disconnect releases the lock and can post a new accept.
 */
package jp.co.ralvivia.rd.dispaudio.app.helpnet;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Date;

import jp.ne.taldevo.helpcall.HelpCallActivity;
import jp.ne.taldevo.helpcall.R;

/**
 * Bluetooth SPPの接続を受け付け、HelpNetManagerとの通信を仲介する常駐サービス。
 */
public class HelpNetService extends Service{
    private static final String TAG = "HelpNetService";
	/**
	 * Gates the verbose logging; as a constant true, every guarded Log call runs.
	 */
	private static final boolean LOGV = true;

	/**
	 * 自動メンテナンスは無効
	 */
	protected static final boolean ENABLE_AUTOMAINTE = false;

	// for auto maintenance
	private static final int AUTO_MAINTE_RETRY_INTERMAL_SEC = 24 * 60 * 60;	// [sec]

	/**
	 * Delay before a new accept after a failed task start or failed stream setup: 10 * 1000 ms is
	 * ten seconds, which the accept callback logs as "10.0 secs" (10000 / 1000 = 10, 10000 % 1000
	 * = 0).
	 */
	private static final long RETRY_ACCEPT_BT_SOCKET_INTERVAL = 10 * 1000;	// [msec]

	/**
	 * Message codes handled by ServiceHandler; any other what value reaches its default branch and
	 * throws AssertionError.
	 */
	static final int MSG_START_ACCEPT_BT_SOCKET = 1;
	static final int MSG_CANCEL_ACCEPT_BT_SOCKET = 2;
	static final int MSG_START_AUTO_MAINTE = 3;

	/**
	 * Extras read in onStartCommand: an int connection state, with -1 when absent, and a
	 * BluetoothDevice parcelable.
	 */
	static final String EXTRA_CONNECTION_STATE = "jp.co.ralvivia.randd.lpa.lpacommunication.extra.CONNECTION_STATE";
	static final String EXTRA_REMOTE_DEVICE = "jp.co.ralvivia.randd.lpa.lpacommunication.extra.REMOTE_DEVICE";

	public static final String EXTRA_AUTO_MAINTE = "jp.co.ralvivia.rd.dispaudio.app.helpnet.extra.AUTO_MAINTE";

    /**
     * Resolved in onCreate from a string resource; if the class cannot be loaded, service creation
     * fails with a RuntimeException.
     */
    private Class<?> mainActivityClass;

	/**
	 * Created in onCreateExec, so it stays null until the permission check passes; onDestroy
	 * checks for that before removing messages.
	 */
	private Handler mHandler;

	/**
	 * Default adapter; onCreateExec throws UnsupportedOperationException when the device has none.
	 */
	private BluetoothAdapter mBluetoothAdapter;

	// Accept, Connected
	private BluetoothSocket mBluetoothSocket;
	/**
	 * Both handlers exist only while mBluetoothSocket is set; the accept callback and disconnect
	 * keep all three set or all null together under the service's monitor.
	 */
	private VsSppInputHandler mInputHandler;
	private VsSppOutputHandler mOutputHandler;
	private HelpNetManager mHelpNetManager;
	/**
	 * Held weakly, so a client object that has been collected stops receiving callbacks, and
	 * getClientStateListener then returns null.
	 */
	private WeakReference<HelpNetManager.StateListener> mClientStateListener;

	/**
	 * The running accept task, or null. While it is set, startAcceptBtScoket refuses to start a
	 * second one.
	 */
	private AcceptBluetoothSocketTask mAcceptTask;
	private final AcceptBluetoothSocketTask.OnAcceptedListener mAcceptedListener = new AcceptBluetoothSocketTask.OnAcceptedListener() {

		@Override
		public void onBluetoothSocketAccepted(BluetoothSocket socket) {
			if (LOGV) Log.v(TAG, "onBluetoothSocketAccepted(): socket(" + socket + ")");
			// Clearing the task first lets a later MSG_START_ACCEPT_BT_SOCKET start a new task,
			// since startAcceptBtScoket returns early while one is set.
			mAcceptTask = null;

			synchronized (HelpNetService.this) {
				// A new socket may only arrive when no connection is held; any of the three being
				// set breaks the all-or-none rule.
				if (mBluetoothSocket != null || mInputHandler != null || mOutputHandler != null) {
					throw new AssertionError();
				}

				// A null socket means the accept produced nothing, so control goes straight to the
				// cleanup and retry below.
				if (socket != null) {
					mBluetoothSocket = socket;
					try {
						if (LOGV) Log.d(TAG, "Open data streams on Bluetooth socket");
						// The input handler is started before the output stream is opened; if
						// getOutputStream throws, the cleanup below releases what was already
						// built.
						mInputHandler = new VsSppInputHandler(socket.getInputStream(), mInputListener);
						mInputHandler.start();
						mOutputHandler = new VsSppOutputHandler(socket.getOutputStream());
						// onConnected runs while the monitor is still held, and the return skips
						// the cleanup path.
						onConnected();
						return;
					} catch (IOException e) {
						Log.w(TAG, "", e);
						// fall through
					}
				}

				Log.w(TAG, "Unable to establish connection on Bluetooth socket");
				// Each part is checked for null because the failure may have happened after any
				// step of the setup.
				if (mOutputHandler != null) {
					mOutputHandler.release();
					mOutputHandler = null;
				}
				if (mInputHandler != null) {
					mInputHandler.release();
					mInputHandler = null;
				}
				if (mBluetoothSocket != null) {
					try { mBluetoothSocket.close(); } catch (IOException dummy) {}
					mBluetoothSocket = null;
				}

				// Retry only while the adapter is on; when it is off, the later STATE_ON broadcast
				// posts a fresh start instead.
				if (mBluetoothAdapter.isEnabled()) {
					Log.w(TAG, "Retry to accept Bluetooth socket after "
							+ RETRY_ACCEPT_BT_SOCKET_INTERVAL / 1000 + "." + RETRY_ACCEPT_BT_SOCKET_INTERVAL % 1000 + " secs");
					final Message msg = mHandler.obtainMessage(MSG_START_ACCEPT_BT_SOCKET);
					mHandler.sendMessageDelayed(msg, RETRY_ACCEPT_BT_SOCKET_INTERVAL);
				}
			}
		}
	};

	/**
	 * Bluetoothの状態監視
	 */
	private final BroadcastReceiver mBluetoothStateObserver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
				// A missing state reads as -1 and matches neither case, so it is ignored.
				final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
				switch (state) {
					case BluetoothAdapter.STATE_OFF:
							// Removing queued messages of the same kind before posting keeps one
							// request pending; for STATE_ON this also drops a delayed retry that
							// is still waiting.
							mHandler.removeMessages(MSG_CANCEL_ACCEPT_BT_SOCKET);
							mHandler.obtainMessage(MSG_CANCEL_ACCEPT_BT_SOCKET).sendToTarget();
						break;

					case BluetoothAdapter.STATE_ON:
							mHandler.removeMessages(MSG_START_ACCEPT_BT_SOCKET);	// retry
							mHandler.obtainMessage(MSG_START_ACCEPT_BT_SOCKET).sendToTarget();
						break;
				}
			}
		}
	};


	/**
	 * Payloads from the input handler go to the manager, and a closed stream tears the connection
	 * down.
	 */
	private final VsSppInputHandler.Listener mInputListener = new VsSppInputHandler.Listener() {

		@Override
		public void onLpapPayloadReceived(byte[] payload) {
			if (LOGV) Log.v(TAG, "onLpapPayloadReceived(): payload(" + payload.length + " bytes)");
			mHelpNetManager.onLpapPayloadReceived(payload);
		}

		@Override
		public void onInputStreamClosed() {
			if (LOGV) Log.v(TAG, "onInputStreamClosed()");
			// true so that, after teardown, the service listens again for the next connection.
			disconnect(true);
		}
	};



    // BLUETOOTH_CONNECT permission (Android 12+)
    private boolean mIsPermissionGranted = false;
    /**
     * Set by serviceForground to the permission result, so it becomes true only once a notice has
     * been posted while the permission was held.
     */
    private boolean mIsServiceStarted = false;
    /**
     * Tracks registration of the state receiver, so onDestroy unregisters only a receiver that was
     * registered.
     */
    private boolean mIsRegisterBluetoothState = false;

	/**
	 * Partial wake lock held from onConnected until disconnect or onDestroy; null when not held.
	 */
	private PowerManager.WakeLock mWakeLock;

	/**
	 * Outgoing path from the manager: returns false with no connection, otherwise the output
	 * handler's result. The monitor stops disconnect from clearing the handler between the check
	 * and the send.
	 */
	private final HelpNetManager.CommunicationDelegate mCommunicationDelegate = new HelpNetManager.CommunicationDelegate() {

		@Override
		public boolean onSendingLpapPacketNeeded(byte[] payload) {
			if (LOGV) Log.v(TAG, "CommunicationDelegate.onSendingLpapPayloadNeeded() packet(" + payload.length + " bytes)");
			synchronized (HelpNetService.this) {
				if (mOutputHandler == null) {
					return false;
				}
				return mOutputHandler.sendLpapPacket(payload);
			}
		}
	};

	/**
	 * バインドするためのクラス
	 */
	public class LocalBinder extends Binder {
		/**
		 * Hands a client bound in this process the service object itself, so it can call the
		 * public methods directly.
		 */
		public HelpNetService getService() {
			return HelpNetService.this;
		}
	}

	private final LocalBinder mBinder = new LocalBinder();

	/**
	 * Each manager callback is logged and forwarded to the client listener when one is set and
	 * still reachable.
	 */
	private final HelpNetManager.StateListener mStateListener = new HelpNetManager.StateListener() {

		@Override
		public void onStateChanged(int state, int nextState) {
			if (LOGV) Log.v(TAG, "onStateChanged: from(" + HelpNetManager.convertStateToString(state)
					+ "), to(" + HelpNetManager.convertStateToString(nextState) + ")");

			HelpNetManager.StateListener listener = getClientStateListener();
			if (listener != null) {
				listener.onStateChanged(state, nextState);
			}
		}

		@Override
		public void onCompleted(int state) {
			if (LOGV) Log.v(TAG, "onCompleted: prevState(" + HelpNetManager.convertStateToString(state) + ")");

			// Only completions from these two states reschedule maintenance, and
			// registerAlarmReceiver has an empty body.
			if (state == HelpNetManager.STATE_FORWARDING_SERVER_RESPONSE ||
					state == HelpNetManager.STATE_WAITING_AUTO_MAINTE_RESPONSE) {
				registerAlarmReceiver(getAutoMainteDate());
			}

			HelpNetManager.StateListener listener = getClientStateListener();
			if (listener != null) {
				listener.onCompleted(state);
			}
		}

		@Override
		public void onAborted(int error, int state) {
			if (LOGV) Log.v(TAG, "onAborted: error(" + HelpNetManager.convertErrorToString(error) + "), prevState("
					+ HelpNetManager.convertStateToString(state) + ")");

			HelpNetManager.StateListener listener = getClientStateListener();
			if (listener != null) {
				listener.onAborted(error, state);
			}
		}

		@Override
		public void onAutoMainteFailed() {
			// Also has no effect, because setAutoMainteRetryDate is empty.
			setAutoMainteRetryDate();
		}
	};

    @Override
    public void onCreate() {
        super.onCreate();
        Log.v(TAG, "onCreate()");
        try {
            this.mainActivityClass = Class.forName(this.getResources().getString(R.string.type13m_main_activity_name));
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            throw new RuntimeException("Cannot find class:" + this.getResources().getString(R.string.type13m_main_activity_name));
        }

        // Without the permission, setup waits; onStartCommand checks again and runs onCreateExec
        // once it is granted.
        if(checkPermission()){
            Log.v(TAG, "permission granted.");
            onCreateExec();
        }
    }

	private void onCreateExec(){
		if(LOGV) Log.v(TAG, "onCreateExec()");
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		if (mBluetoothAdapter == null) {
			Log.e(TAG, "Bluetooth is not available on this device");
			throw new UnsupportedOperationException("Bluetooth is required");
		}
		// Built on the thread that runs onCreateExec, the service's main thread, so accept start,
		// cancel and retry are all handled there.
		mHandler = new ServiceHandler();

		// The manager must exist before any accept completes, because the accept callback and the
		// input listener call into it.
		mHelpNetManager = new HelpNetManager(this, mStateListener, mCommunicationDelegate);

		//Bluetooth Serial Port Profileのリクエスト
		mHandler.obtainMessage(MSG_START_ACCEPT_BT_SOCKET).sendToTarget();

		//Bluetoothの状態監視
		registerReceiver(mBluetoothStateObserver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
		mIsRegisterBluetoothState = true;

		//自動メンテナンスの監視
		registerAlarmReceiver(getAutoMainteDate());
	}

	private Date getAutoMainteDate() {
		return mHelpNetManager.getMainteDate();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		Log.v(TAG, "onDestroy()");

        // Unregistering a receiver that was never registered throws IllegalArgumentException,
        // hence the flag.
        if (mIsRegisterBluetoothState) {
            unregisterReceiver(mBluetoothStateObserver);
            mIsRegisterBluetoothState = false;
        }

		// Stays null when the permission was never granted, so onCreateExec never ran.
		if (mHelpNetManager != null) {
			mHelpNetManager.release();
		}

		// false so that no new accept is posted while the service shuts down.
		disconnect(false);

		// A queued retry or a running accept would listen again for a service that is gone; the
		// cancelled task does not call back.
		if (mHandler != null) {
			mHandler.removeMessages(MSG_START_ACCEPT_BT_SOCKET);
		}
		if (mAcceptTask != null) {
			mAcceptTask.cancel(true);
			mAcceptTask.cancel();
			mAcceptTask = null;
		}

		releaseWakeLock();
	}

	private void releaseWakeLock() {
		if (mWakeLock != null) {
			if (LOGV) Log.v(TAG, "WakeLock#release");
			mWakeLock.release();
			mWakeLock = null;
		}
	}

    /**
     * Posts the ongoing notice: as the foreground notice when the permission is held, otherwise as
     * a plain notice asking for it. Once a notice has been posted with the permission held, later
     * start commands return early without posting again.
     */
    private void serviceForground() {

        //permissionがない場合、Notificationのみ
        if(mIsServiceStarted && mIsPermissionGranted){
            Log.v(TAG, "ServiceStarted.");
            return;
        }

        // Only a start with the permission (in the foreground) counts, so a start after the
        // permission is granted replaces the notice of a start without it.
        mIsServiceStarted = mIsPermissionGranted;

        //Serviceがスタートしていないとき
        String sNotification = getString(R.string.notification_name);
        NotificationManager manager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

        // Channel id and name come from one string; creating a channel with an id that already
        // exists does not add a second channel. The null sound makes the notices silent.
        NotificationChannel channel = new NotificationChannel(sNotification, sNotification, NotificationManager.IMPORTANCE_DEFAULT);
        channel.setShowBadge(false);
        //通知音を無効に
        channel.setSound(null, null);
        manager.createNotificationChannel(channel);

        Intent intent = null;
        if(mIsPermissionGranted){
            // The notice opens a screen, so it names the main activity, not this service.
            intent = new Intent(this, jp.ne.taldevo.helpcall.HelpCallActivity.class);
        }else{
            //Permissionがない場合はHelpCallActivityを開く
            intent = new Intent(this, jp.ne.taldevo.helpcall.HelpCallActivity.class);
        }

        PendingIntent pendingIntent =
                PendingIntent.getActivity(getBaseContext(), 0, intent, PendingIntent.FLAG_IMMUTABLE);

        Notification notice = new NotificationCompat.Builder(this, sNotification)
                .setContentIntent(pendingIntent)
                .setSmallIcon(mIsPermissionGranted ? R.drawable.type13m_notif_icon : android.R.drawable.ic_menu_info_details)
                .setTicker(getResources().getString(mIsPermissionGranted ? R.string.type13m_notice_starting : R.string.type13m_notice_permission))
                .setContentTitle(getResources().getString(R.string.type13m_app_name))
                .setContentText(getResources().getString(mIsPermissionGranted ? R.string.type13m_notice_running : R.string.type13m_notice_permission_mes))
                .setWhen(System.currentTimeMillis())
                .getNotification();

        // Marked ongoing and no-clear so the user cannot dismiss it.
        notice.flags = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;
        // The permission is checked again here. Both branches use the same notification id, so a
        // foreground notice replaces an earlier permission notice.
        if(checkPermission()) {
            startForeground(R.string.type13m_app_name, notice);
        }else{
            manager.notify(R.string.type13m_app_name, notice);
        }
    }

    /**
     * The permission is only checked on SDK levels above R; on older levels it counts as granted.
     * The result is also stored in mIsPermissionGranted, which onStartCommand and serviceForground
     * read.
     */
    private boolean checkPermission(){
        if(LOGV) Log.v(TAG, "checkPermission invoked");
        mIsPermissionGranted = true;
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R) {
            mIsPermissionGranted = ContextCompat.checkSelfPermission(
                    this, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED;
        }
        if(LOGV) Log.v(TAG, "mIsPermissionGranted is " + mIsPermissionGranted);
        return mIsPermissionGranted;
    }

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);

		if (LOGV) Log.v(TAG, "onStartCommand()");

        // Runs the deferred setup the first time a start finds the permission granted; after that
        // the flag stays true and setup is not repeated.
        if(mIsPermissionGranted == false ){
            if(checkPermission()) {
                Log.i(TAG, "permission granted.");
                onCreateExec();
            }
        }
        serviceForground();

		if(mIsPermissionGranted && intent != null){

			intent.getBooleanExtra(EXTRA_AUTO_MAINTE, false);

			// An absent state gives -1 and matches no case.
			int connectionState = intent.getIntExtra(EXTRA_CONNECTION_STATE, -1);
			BluetoothDevice remoteDevice = intent.getParcelableExtra(EXTRA_REMOTE_DEVICE);
			switch (connectionState) {
				// STATE_DISCONNECTED disconnects only when it refers to the device on the current socket. A
				// broadcast about another device is ignored.
				case BluetoothAdapter.STATE_DISCONNECTED:
						if (isAcceptedDevice(remoteDevice)) {
							disconnect(true);
						}
					break;
			}
		}

		// RESTART_AFTER_KILL defaults to true. START_STICKY lets the system recreate the service
		// with a null intent, which the intent check above already handles.
		SharedPreferences prefs =
				PreferenceManager.getDefaultSharedPreferences(this);
        if(prefs.getBoolean(Preferences.RESTART_AFTER_KILL, true) == true) {
			/**
			 * OSにKillされてもServiceを再起動するようにする（設定に応じて切り替え）。
			 */
			return START_STICKY;
		}
		return START_NOT_STICKY;
	}

	/**
	 * Synchronized so the socket cannot be cleared between the null check and the read. A null or
	 * different device gives false.
	 */
	private synchronized boolean isAcceptedDevice(BluetoothDevice remoteDevice) {
		if (mBluetoothSocket == null) {
			return false;
		}
		return mBluetoothSocket.getRemoteDevice().equals(remoteDevice);
	}

	/**
	 * Called from the accept callback while the monitor is held. The wake lock is only acquired
	 * when none is held, so a new connection does not stack a second lock.
	 */
	private void onConnected() {
		if (LOGV) Log.v(TAG, "onConnected()");

		if (mWakeLock == null) {
			if (LOGV) Log.v(TAG, "WakeLock#acquire");
			PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
			mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG + ":Connected");
			mWakeLock.acquire();
		}

		mHelpNetManager.onHeadUnitConnected();

		// Opens the help screen on each new connection.
		startHelpnetActivity();
	}

	/**
	 * Returns at once when there is no socket, so repeated calls, such as a stream close followed
	 * by a disconnect broadcast, are harmless.
	 */
	private synchronized void disconnect(boolean recoverAccept) {
		if (LOGV) Log.v(TAG, "disconnect()");

		if (mBluetoothSocket == null) {
			return;
		}

		// A set socket implies both handlers are set; anything else breaks the invariant kept by
		// the accept callback.
		if (mInputHandler == null || mOutputHandler == null) {
			throw new AssertionError();
		}

		mHelpNetManager.onHeadUnitDisconnected();

		mInputHandler.release();
		mOutputHandler.release();
		try {
			mBluetoothSocket.close();
		} catch (IOException e) {
			Log.w(TAG, "", e);
		}
		mInputHandler = null;
		mOutputHandler = null;
		mBluetoothSocket = null;

		// Only the stream-closed and broadcast paths pass true; onDestroy passes false.
		if (recoverAccept) {
			mHandler.obtainMessage(MSG_START_ACCEPT_BT_SOCKET).sendToTarget();
		}

		releaseWakeLock();
	}

    private boolean startHelpnetActivity() {

        Intent intent = new Intent(this,jp.ne.taldevo.helpcall.HelpCallActivity.class);

        return startActivitySafely(intent);
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a service context. Returns false
     * instead of throwing when the activity is missing or starting it is not permitted.
     */
    private boolean startActivitySafely(Intent intent) {
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			startActivity(intent);
			return true;
		} catch (ActivityNotFoundException e) {
			Log.w(TAG, "Unable to start activity because it's not found on this device: intent(" + intent + ")", e);
		} catch (SecurityException e) {
			Log.w(TAG, "Unable to start activity because this service does not have the permission to start it: intent(" + intent + ")", e);
		}
		return false;
	}

	public boolean isFinished() {
		return mHelpNetManager.isFinished();
	}

	/**
	 * Reads the manager's state under the service's monitor.
	 */
	public synchronized int getHelpNetState() {
		return mHelpNetManager.getState();
	}

	/**
	 * Replaces any earlier listener. Clearing the old reference only drops this service's hold on
	 * it, and passing null leaves no listener.
	 */
	public synchronized void setHelpNetStateListener(HelpNetManager.StateListener listener) {
		if (mClientStateListener != null) {
			mClientStateListener.clear();
		}
		mClientStateListener = new WeakReference<HelpNetManager.StateListener>(listener);
	}

	public synchronized void setExecOnActivity(ExecOnActivity exec) {
		mHelpNetManager.setExecOnActivity(exec);
	}

	private synchronized HelpNetManager.StateListener getClientStateListener() {
		if (mClientStateListener != null) {
			return mClientStateListener.get();
		}
		return null;
	}

	@Override
	public IBinder onBind(Intent param) {
		if (LOGV) Log.v(TAG, "onBind(): intent.action(" + param.getAction() + ")");
		return mBinder;
	}

	@Override
	public boolean onUnbind(Intent param) {
		if (LOGV) Log.v(TAG, "onUnbind(): intent.action(" + param.getAction() + ")");
		return super.onUnbind(param);
	}

	@Override
	public void onRebind(Intent param) {
		if (LOGV) Log.v(TAG, "onRebind(): intent.action(" + param.getAction() + ")");
		super.onRebind(param);
	}


	private void registerAlarmReceiver(Date date) {
		// 自動メンテナンスは無効のため処理なし
	}

	private void setAutoMainteRetryDate() {
		// 自動メンテナンスは無効のため処理なし
	}

	private final class ServiceHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			if (LOGV) Log.v(TAG, "H.handlerMessage(): msg.what(" + msg.what + ")");
			switch (msg.what) {
				case MSG_START_ACCEPT_BT_SOCKET:
						startAcceptBtScoket();
					break;

				case MSG_CANCEL_ACCEPT_BT_SOCKET:
					cancelAcceptBtSocket();
					break;

				case MSG_START_AUTO_MAINTE:
					startAutoMainte();
					break;

				default:
					throw new AssertionError();
			}
		}

		/**
		 * If building the task throws IOException, a retry is posted after
		 * RETRY_ACCEPT_BT_SOCKET_INTERVAL while the adapter is on. Removing queued starts first
		 * keeps only one retry pending.
		 */
		private void startAcceptBtScoket() {
			if (LOGV) Log.v(TAG, "H.startAcceptBtScoket()");

			if (mAcceptTask != null) {
				Log.w(TAG, "Accepting Bluetooth socket is already started");
				return;
			}

			try {
				mAcceptTask = new AcceptBluetoothSocketTask(mBluetoothAdapter, mAcceptedListener);
				// THREAD_POOL_EXECUTOR runs this task in parallel instead of on AsyncTask's
				// default serial executor.
				mAcceptTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
			} catch (IOException e) {
				Log.w(TAG, "", e);
				mAcceptTask = null;

				if (mBluetoothAdapter.isEnabled()) {
					final Message msg = obtainMessage(MSG_START_ACCEPT_BT_SOCKET);
					removeMessages(MSG_START_ACCEPT_BT_SOCKET);	// retry
					sendMessageDelayed(msg, RETRY_ACCEPT_BT_SOCKET_INTERVAL);
				}
			}
		}

		/**
		 * Handles STATE_OFF. Clearing the task lets a later STATE_ON start a new one; with no task
		 * running, it only logs.
		 */
		private void cancelAcceptBtSocket() {
			if (LOGV) Log.v(TAG, "H.cancelAcceptBtSocket()");

			if (mAcceptTask == null) {
				Log.w(TAG, "H.cancelAcceptBtSocket(): Accepting Bluetooth socket is not started");
				return;
			}

			mAcceptTask.cancel();
			mAcceptTask = null;
		}

		private void startAutoMainte() {
			// 自動メンテナンスは無効のため処理なし
		}
	}
}
