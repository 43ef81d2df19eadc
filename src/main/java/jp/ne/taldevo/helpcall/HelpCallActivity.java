/*
 * Runs the help-call screen: it starts and binds HelpNetService, starts HelpCallService and drives
 * a shared ConnectingDialog from what those services report. onStart checks runtime permissions
 * and registers a broadcast receiver, and onResume starts the services once Bluetooth access is
 * granted, or posts an ongoing notification on API 31+ when it is not, then asks for Bluetooth to
 * be enabled. Service broadcasts arrive in onReceive and become handler messages, so handleMessage
 * switches or resets the dialog layout on the main thread. HelpNetService calls back through
 * mStateListener and through showDialog/closeDialog once bound. Each state can also be logged with
 * a timestamp in a debug list, which is shown only when DISP_DBG_INFO is true.
 */
package jp.ne.taldevo.helpcall;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import jp.co.ralvivia.rd.dispaudio.app.helpnet.ConnectingDialog;
import jp.co.ralvivia.rd.dispaudio.app.helpnet.ConnectingDialog.DlgLay;
import jp.co.ralvivia.rd.dispaudio.app.helpnet.ExecOnActivity;
import jp.co.ralvivia.rd.dispaudio.app.helpnet.HelpNetManager;
import jp.co.ralvivia.rd.dispaudio.app.helpnet.HelpNetService;
import jp.co.ralvivia.rd.dispaudio.app.helpnet.Preferences;
import jp.ne.taldevo.helpcall.type13m.Action;
import jp.ne.taldevo.helpcall.type13m.Function;
import jp.ne.taldevo.helpcall.type13m.HelpCallService;

/**
 * Receiver supplies onReceive for the MessageReceiver built in onStart, ExecOnActivity lets the
 * bound HelpNetService open and close the dialog, and ConnectingDialog.Listener delivers the
 * dialog's cancel button.
 */
public class HelpCallActivity extends Activity implements Receiver, View.OnClickListener, ExecOnActivity,ConnectingDialog.Listener {

	/* =============================================
	 * 定数定義
	 * ============================================= */
	private static final String TAG = "HelpCallActivity";
	/**
	 * Gates the verbose logs in checkPermission and mStateListener; it is static and not final, so
	 * every instance reads the same value.
	 */
	private static boolean		LOGV = true;

	/* =============================================
	 * リリースビルドフラグ
	 * ============================================= */
	public static final boolean	RELEASE_BUILD = true;

    // 接続待ち開始
    private static final int START_CONNECT = 1;
    // 送信処理開始
    private static final int START_SEND = 3;
    // 送信処理完了
    private static final int COMPLETED = 5;
    // エラー発生
    private static final int RAISE_ERROR = 6;
    // 送信キャンセル確認
    private static final int CONFIRMED = 7;
    // 送信キャンセル完了
    private static final int CANCELED = 8;
    /* 送信中画面でのキャンセルボタン押下 */
    private static final int SENDING_CANCELED = 4;
    /* 接続中画面でのキャンセルボタン押下 */
    private static final int CONNECTING_CANCELED = 2;
    /* Bluetooth 機能制御Activity連携 */
    private static final int RQ_ENABLE_BT = 2;

	// パーミッション基準コード
	private static final int REQUEST_CODE_PERMISSIONS = 1001;

	/**
	 * The order matters here: the static overrides and the debug flag must be set before initList,
	 * and the dialog must exist before any handler message or showDialog call uses it.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Cleared before initList runs, so initList takes the removal branch and mAdapter is never
		// created; displayNewState and displayServiceConnectionEvent test this flag first, so they
		// never reach the null adapter.
		DISP_DBG_INFO = false;
		// These are static fields of other classes, so the values written here stay in place for
		// every later read of those fields, not only for this activity.
		HelpCallService.IS_OVERWRITE_URL = false;
		HelpNetManager.SERVER_URL_FALLBACK = "http://emg-server.example/emg_packet_isp/emg_packet_isp.jsp";
		HelpNetManager.MAINTE_URL_FALLBACK = HelpNetManager.SERVER_URL_FALLBACK;

		setContentView(R.layout.main);

		// Created once per activity and reused; handleMessage, showDialog, closeDialog and
		// showInitial use it without a null check.
		mConnectingDialog = new ConnectingDialog(this);
		mConfirmDialog = null;

        // Needs setContentView to have run first, because it looks up the debugList view in the
        // inflated layout.
        initList();
	}

	/* =============================================
	 * パーミッションのチェック・要求
	 * ============================================= */
	private boolean mIsPermissionGranted = false;

	/**
	 * Sets mIsPermissionGranted from BLUETOOTH_CONNECT alone; POST_NOTIFICATIONS is requested
	 * alongside it but never changes the flag. The request is asynchronous, so onResume can run
	 * while the flag is still false.
	 */
	private void checkPermission(){
		if (LOGV) Log.v(TAG, "checkPermission invoked");

        // While a confirm dialog is open (permission denied or Bluetooth still off), no new
        // permission request is made, so two system prompts cannot stack.
        if(mConfirmDialog != null){
            Log.v(TAG, "checkPermission: already shown dialog.");
            return;
        }

        ArrayList<String> permissions = new ArrayList<>();
		// Greater than R means API 31 and up, the same range as the ">= S" test in onResume; below
		// it the permission does not exist at runtime and is treated as granted.
		if(android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.R){
			int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT);
			if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
				permissions.add(Manifest.permission.BLUETOOTH_CONNECT);
				mIsPermissionGranted = false;
			} else {
				mIsPermissionGranted = true;
			}
		}else{
			mIsPermissionGranted = true;
		}

        if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU){
            int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS);
            if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.POST_NOTIFICATIONS);
            }
        }

        // Both missing permissions go out in one request under REQUEST_CODE_PERMISSIONS; on API 33
        // with both missing the array is [BLUETOOTH_CONNECT, POST_NOTIFICATIONS].
        if (!permissions.isEmpty()) {
            ActivityCompat.requestPermissions(this, permissions.toArray(new String[0]), REQUEST_CODE_PERMISSIONS);
            Log.d(TAG, "requested permissions");
        }
        if (LOGV) Log.v(TAG, "mIsPermissionGranted is " + mIsPermissionGranted);
    }

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Only index 0 is examined; BLUETOOTH_CONNECT is added first whenever it is missing, so it
		// sits at index 0. When only POST_NOTIFICATIONS was requested, index 0 is that permission
		// and nothing here changes.
		if(requestCode == REQUEST_CODE_PERMISSIONS) {
			if (permissions.length > 0 && permissions[0].equals(Manifest.permission.BLUETOOTH_CONNECT)) {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
					// onResume reads this flag to decide whether to start the services and run the
					// Bluetooth checks.
					mIsPermissionGranted = true;
					Log.v(TAG, "onRequestPermissionsResult: permissionGranted");

				} else {
					// パーミッションが許可されなかったため終了する旨を表示
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setIcon(android.R.drawable.ic_dialog_info);
					// With outside taps and back ignored, the user has to leave through one of the
					// two buttons, and both of them finish the activity.
					builder.setCancelable(false); // ダイアログの外側が押されてもダイアログが消されないようにする
					builder.setTitle(getString(R.string.dialog_title_confirm_finish));
					builder.setMessage( getString(R.string.dialog_mes_confirm_permission_finish) );
					builder.setPositiveButton( // OK ボタンが押された
							getString(R.string.dialog_btn_confirm_ok),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									// Cleared before finishing so the guards in checkPermission
									// and onResume no longer see an open dialog.
									mConfirmDialog = null;
									HelpCallActivity.this.finish();
								}
							});
					builder.setNeutralButton( // Neutral ボタンが押された
							getString(R.string.dialog_btn_confirm_setting),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									mConfirmDialog = null;

									// An app-details settings screen is opened for this package so
									// the permission can be granted by hand, and the activity
									// finishes right after starting it.
									String packageName = "package:"+HelpCallActivity.this.getPackageName();
									Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse(packageName));
									intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									startActivity(intent);

									//アプリを終了する
									finish();
								}
							});

					// ダイアログを表示する
					mConfirmDialog = builder.create();
					// Keeping the reference is what makes checkPermission and the Bluetooth check
					// in onResume skip their own dialogs while this one is open.
					mConfirmDialog.show();
				}
			}
		}
	}

	/**
	 * Formats the debug timestamps as date, then hours:minutes.seconds.milliseconds.
	 */
	private DateFormat mDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm.ss.SSS", Locale.JAPAN);
	/**
	 * Kept parallel to mTimes: both are appended together, so index i of each describes the same
	 * event.
	 */
	private List<String> mStateNames = new ArrayList<String>();
	private List<String> mTimes = new ArrayList<String>();
	private TaskListAdapter mAdapter;
	private ListView mListView;
	/**
	 * This initializer is overwritten in onCreate before initList reads it.
	 */
	private boolean DISP_DBG_INFO = true;
	private ConnectingDialog mConnectingDialog;
	/**
	 * setLinkButtonEnable returns at once while this is null.
	 */
	private Button mLinkButton;

    private void initList()
	{
		mListView = (ListView) findViewById(R.id.debugList);
		if (DISP_DBG_INFO) {
			mListView.setVisibility(View.VISIBLE);
			mAdapter = new TaskListAdapter();
			mListView.setAdapter(mAdapter);
		}else{
			mListView.setVisibility(View.GONE);
			// The list is taken out of its parent, not only hidden; mListView still points to the
			// detached view.
			ViewGroup vg = (ViewGroup) mListView.getParent();
			vg.removeView(mListView);
		}
	}

	/**
	 * Set by each onStart and consumed by the next onResume, which turns it into one
	 * Bluetooth-enable check.
	 */
	private boolean mOnStart = false;
    /**
     * Set by onActivityResult after the enable-Bluetooth request returns; if Bluetooth is still
     * off on the following resume, the finish dialog appears. It is cleared in onStart and at the
     * end of onResume.
     */
    protected boolean mConfirmBluetooth = false;
	/**
	 * When set, onCancelDecided forwards the cancel to it; otherwise the cancel becomes a
	 * CONNECTING_CANCELED message.
	 */
	protected ConnectingDialog.Listener mConnectingListener;

    @Override
	public void onStart() {
		super.onStart();

		// Runs on every start, so a permission revoked in settings is asked for again when the
		// user comes back.
		checkPermission();

		// onStart repeats on each return to the foreground; the null check registers the receiver
		// only once per instance, and onDestroy is where it is unregistered.
		if( receiver == null ){
			receiver = new MessageReceiver(this);
			intentFilter = new IntentFilter();
			intentFilter.addAction(Action.SERVICE);
			// API 33 and up take the not-exported flag, which keeps other apps' broadcasts out;
			// older versions only accept senders holding HelpCallService.RECEIVER_PERMISSION.
			if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
				this.registerReceiver(receiver, intentFilter, RECEIVER_NOT_EXPORTED);
			} else {
				this.registerReceiver(receiver, intentFilter, HelpCallService.RECEIVER_PERMISSION, null);
			}
		}
		mConfirmBluetooth = false;
		mOnStart = true;
	}

	/**
	 * Set in onServiceConnected and nulled in onServiceDisconnected; onResume copies it into a
	 * local before use.
	 */
	private HelpNetService mHelpNetService;
	/**
	 * Keeps bindService to one call even though onResume starts the services each time;
	 * unbindService clears it.
	 */
	private boolean mIsBindService = false;

	/**
	 * On connect, the listener and this activity are handed to the service before the current
	 * state is shown, so a state reached before binding still reaches the list and the link
	 * button.
	 */
	private final ServiceConnection mConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			mHelpNetService = ((HelpNetService.LocalBinder) binder).getService();
			mHelpNetService.setHelpNetStateListener(mStateListener);
			mHelpNetService.setExecOnActivity(HelpCallActivity.this);
			displayServiceConnectionEvent(true);
			displayNewState(mHelpNetService.getHelpNetState());
			setLinkButtonEnable(mHelpNetService.getHelpNetState());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			mHelpNetService = null;
			displayServiceConnectionEvent(false);
		}
	};

	/**
	 * Handler class to avoid memory leak
	 */
	static class MyHandler extends Handler {
		/**
		 * A weak reference, so a message still queued does not keep a destroyed activity alive.
		 */
		private final WeakReference<HelpCallActivity> mActivity;

		MyHandler(HelpCallActivity activity) {
			mActivity = new WeakReference<>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			HelpCallActivity activity = mActivity.get();
			// Messages that arrive after the activity has been collected are dropped.
			if (activity != null) {
				activity.handleMessage(msg);
			}
		}
	}

	/**
	 * Runs on every qualifying onResume; starting a service that is already running passes it a
	 * new start intent, while binding happens only once.
	 */
	private void startService(){
		startHelpNetService();
		startHelpCallService();
	}

	private void startHelpNetService(){
		Intent intentHN = new Intent(this, HelpNetService.class);
		intentHN.putExtra(HelpNetService.EXTRA_AUTO_MAINTE, true);
		// A foreground start on API 26 and up, so the service has to promote itself to the
		// foreground within the platform's time limit.
		ContextCompat.startForegroundService(this, intentHN);

		// A second intent, used only for binding; BIND_AUTO_CREATE creates the service if it is
		// not running yet.
		Intent intent = new Intent(HelpCallActivity.this, HelpNetService.class);
		if (! mIsBindService) {
			bindService(intent, mConnection,  Context.BIND_AUTO_CREATE);
			mIsBindService = true;
		}
	}

	private void startHelpCallService(){
		Intent intent = new Intent(this, HelpCallService.class);
		// A plain start, unlike onActivityResult and the START_SERVICE menu item, which use
		// startForegroundService.
		startService(intent);
	}

	/**
	 * Created during field initialization on the main thread, so the runnables posted by
	 * setLinkButtonEnable run there.
	 */
	private Handler mHandler = new Handler();

	/**
	 * Armed once per start, so the enable-Bluetooth request is launched at most once between one
	 * onStart and the next.
	 */
	private boolean mCheckBluetoothOn = false;

	/**
	 * On API 31+ without Bluetooth access, the services are not started; a persistent notification
	 * is posted instead and the rest of the method is skipped.
	 */
	@Override
	public synchronized void onResume() {
		super.onResume();

		if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			if (mIsPermissionGranted) {
				startService();
			} else {
				// 通知チャンネルを生成する。
				NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
				// The channel id and name are the same string resource; creating a channel that
				// already exists does not duplicate it, so repeating this on every resume is
				// harmless.
				NotificationChannel channel = new NotificationChannel(getString(R.string.notification_name), getString(R.string.notification_name), NotificationManager.IMPORTANCE_DEFAULT);
				channel.setShowBadge(false);
				channel.setSound(null, null);
				manager.createNotificationChannel(channel);

				Intent notificationIntent = new Intent(this, HelpCallActivity.class);
				// FLAG_IMMUTABLE is mandatory for PendingIntents on API 31+; tapping the
				// notification reopens this activity.
				PendingIntent contentIntent = PendingIntent.getActivity(getBaseContext(), 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);

				// 通知メッセージを構築する。
				NotificationCompat.Builder notifyBuilder = new NotificationCompat.Builder(this, getString(R.string.notification_name));
				notifyBuilder.setContentIntent(contentIntent);
				notifyBuilder.setSmallIcon(android.R.drawable.ic_menu_info_details);
				notifyBuilder.setTicker(getResources().getString(R.string.type13m_notice_permission));
				notifyBuilder.setContentTitle(getResources().getString(R.string.type13m_app_name));
				notifyBuilder.setContentText(getResources().getString(R.string.type13m_notice_permission_mes));
				notifyBuilder.setWhen(System.currentTimeMillis());
				Notification notification = notifyBuilder.getNotification();
				// NO_CLEAR with ONGOING means the user cannot swipe the notice away.
				notification.flags = Notification.FLAG_NO_CLEAR | Notification.FLAG_ONGOING_EVENT;

				// 通知メッセージを発行する。
				manager.notify(R.string.type13m_app_name, notification);
			}
		}else{
			startService();
		}

		// Everything below needs the Bluetooth permission, or a version before S where the flag
		// was set true.
		if(mIsPermissionGranted) {
			mIsActive = true;

            // The enable prompt is armed only on the first resume after a start, not on resumes
            // caused by dialogs closing.
            if (mOnStart) {
                mOnStart = false;
                mCheckBluetoothOn = true;
            }
            // Set by showDialog when a cancelable dialog was requested while paused; here the
            // deferred dialog is shown.
            if (mReqShowDialog) {
                mReqShowDialog = false;
                if (mConnectingDialog != null) {
                    if (!mConnectingDialog.isShowing()) {
                        mConnectingDialog.show();
                    }
                }
            }

            // Read into a local once, because onServiceDisconnected can null the field.
            HelpNetService helpNetService = mHelpNetService;
            if (null != helpNetService) {
                setLinkButtonEnable(helpNetService.getHelpNetState());
            }

            // Without a Bluetooth adapter the method returns here, so mConfirmBluetooth is not
            // cleared at the end.
            if (BluetoothAdapter.getDefaultAdapter() == null) {
                return;
            }

            if (!BluetoothAdapter.getDefaultAdapter().isEnabled() && mConfirmDialog == null) {
                // Example: onStart sets mOnStart, this resume arms mCheckBluetoothOn and launches
                // the request; the user declines, onActivityResult sets mConfirmBluetooth, and the
                // next resume finds Bluetooth still off and shows this finish dialog.
                if (mConfirmBluetooth) {
                    // ダイアログを生成
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setIcon(android.R.drawable.ic_dialog_info);
                    builder.setTitle(getString(R.string.dialog_title_confirm_finish));
                    builder.setMessage(getString(R.string.dialog_mes_confirm_finish));
                    builder.setPositiveButton( // OK ボタンが押された
                            getString(R.string.dialog_btn_confirm_ok),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    mConfirmDialog = null;
                                    HelpCallActivity.this.finish();
                                }
                            });

                    // ダイアログを表示する
                    mConfirmDialog = builder.create();
                    mConfirmDialog.show();

                } else if (mCheckBluetoothOn) {
                    mCheckBluetoothOn = false;

                    Log.d("MainActivity", "■■■BT service disabled.");
                    final Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    // Posted to the main looper, so the request is launched after onResume returns
                    // rather than from inside it.
                    new Handler().post(new Runnable() {
                        @Override
                        public void run() {
                            startActivityForResult(intent, RQ_ENABLE_BT);
                        }
                    });
                }
            }

            // Cleared so that the finish dialog depends only on the resume that directly follows
            // the enable-Bluetooth result.
            mConfirmBluetooth = false;
        }
	}

	private boolean mReqShowDialog;
	/**
	 * True from a permitted onResume until onPause; showDialog defers showing the dialog while it
	 * is false.
	 */
	private boolean mIsActive;

	@Override
	public void onPause() {
		super.onPause();
		mIsActive = false;
		// The link button stays disabled while the screen is paused.
		setLinkButtonEnable(false);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // resultCode is not checked; any return from the enable request sets mConfirmBluetooth,
        // and the next onResume then tests the real adapter state.
        if(requestCode == RQ_ENABLE_BT) {
            Log.d("BluetoothEx", "start BT service.");
            if(!Service.isServiceRunning(this, HelpCallService.class)) {
                ContextCompat.startForegroundService(this, new Intent(this, HelpCallService.class));
            }
            mConfirmBluetooth = true;
        }
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroy() {
		// Unregisters the receiver that onStart registered, before super.onDestroy, and then
		// releases the binding.
		this.unregisterReceiver(receiver);

		super.onDestroy();
		unbindService();
	}

	private void unbindService() {
		// Unbinding a connection that is not bound throws IllegalArgumentException, so the flag
		// guards it.
		if(mIsBindService) {
			unbindService(mConnection);
			mIsBindService = false;
		}
	}

	/**
	 * Routes message codes to handleMessage on the main thread, including those posted from the
	 * test_dialog thread.
	 */
	private Handler handler = new MyHandler(this);
	private BroadcastReceiver receiver;
	private IntentFilter intentFilter;

	@Override
	public void onReceive(Intent intent) {
		Log.d("MainActivity","RECECVE INTENT.");
		int no = -1;
		String errMsg = "";

		// トピックを解析して処理を振り分け
		String topic = intent.getAction();
		if (topic.equals(Action.SERVICE)) {
			Bundle bundle = intent.getExtras();
			Log.d("MainActivity","func:"+bundle.getInt("func"));
			int func = bundle.getInt("func");
			switch (func) {
			case Function.HN_CONNECT:
				/* ・接続中画面(インジケータ表示中) */
				handler.obtainMessage(START_CONNECT).sendToTarget();
				no = Function.HN_CONNECT;
				break;
			case Function.HN_SENDING:
				/* ・送信中画面 */
				handler.obtainMessage(START_SEND).sendToTarget();
				no = Function.HN_SENDING;
				break;
			case Function.HN_COMPLETE:
				handler.obtainMessage(COMPLETED).sendToTarget();
				no = Function.HN_COMPLETE;
				break;
			case Function.HN_RAISEERR:
				handler.obtainMessage(RAISE_ERROR).sendToTarget();
				no = Function.HN_RAISEERR;
				// The error text becomes the debug entry's supplement, appended after " / ".
				errMsg = bundle.getString("text");
				break;
			case Function.HN_CANCEL:
				handler.obtainMessage(CANCELED).sendToTarget();
				no = Function.HN_CANCEL;
				break;
			default:
				break;
			}
		}
		if (no != -1) {
			displayNewState(no, errMsg);
		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Returning true marks the item as handled; TEST_APP and DIALOG_TEST break out to the
		// final return true, while DEBUG_CONFIG_INIT runs _updateConfig and still returns false.
		switch (item.getItemId()) {
		case MenuID.PREFERENCE:
			startActivity(new Intent(this, SettingActivity.class));
			return true;

		case MenuID.STOP_SERVICE:
			stopService(new Intent(this, HelpCallService.class));
			return true;
		case MenuID.START_SERVICE:
			// Started only when Service.isServiceRunning reports that it is not already running.
			if(!Service.isServiceRunning(this, HelpCallService.class)) {
				ContextCompat.startForegroundService(this, new Intent(this, HelpCallService.class));
			}
			return true;
		case MenuID.TEST_APP:
			break;
		case MenuID.DIALOG_TEST:
			Log.d("xxxxx", "dsfdfdsdgasdga");
			test_dialog();
			break;
		case MenuID.DEBUG_CONFIG:
			startActivity(new Intent(this, Preferences.class));
			return true;
		case MenuID.DEBUG_CONFIG_INIT:
			_updateConfig();
			return false;
		default:
			return false;
		}
		return true;
	}

	private void _updateConfig(){
	}

	/**
	 * Menu item ids matched in onOptionsItemSelected.
	 */
	private class MenuID {
		static final int PREFERENCE = 1;
		static final int STOP_SERVICE = 2;
		static final int START_SERVICE = 3;
		static final int TEST_APP = 4;
		static final int DIALOG_TEST = 5;
		static final int DEBUG_CONFIG = 6;
		static final int DEBUG_CONFIG_INIT = 7;
	}

	/*************************************************************
	 * 最後に内部クラス
	 *************************************************************/
	/**
	 * 内部クラス：タスクリストAdapter
	 */
	private final class TaskListAdapter extends BaseAdapter {
		/**
		 * Inflater taken from the activity context, used to build each new row.
		 */
		private final LayoutInflater mInflater;

		public TaskListAdapter() {
			mInflater = LayoutInflater.from(HelpCallActivity.this);
		}

		@Override
		public int getCount() {
			// mTimes grows alongside mStateNames, so the row count from one list is also valid for
			// the other.
			return mStateNames.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final String state = mStateNames.get(position);
			final String time = mTimes.get(position);
			final StateViewHolder holder;

			// Recycled rows already carry their StateViewHolder in the tag, so findViewById runs
			// only for newly inflated rows.
			if (convertView != null) {
				holder = (StateViewHolder) convertView.getTag();
			} else {
				convertView = mInflater.inflate(
						android.R.layout.simple_list_item_2, parent, false);
				TextView tv1 = (TextView) convertView
						.findViewById(android.R.id.text1);
				tv1.setTextSize(16);
				TextView tv2 = (TextView) convertView
						.findViewById(android.R.id.text2);
				tv2.setTextSize(12);
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) tv1
						.getLayoutParams();
				params.setMargins(0, 2, 0, 0);
				AbsListView.LayoutParams rootParams = (AbsListView.LayoutParams) convertView
						.getLayoutParams();
				// Layout params are in pixels, so the row is 78 px tall and the title gets a 2 px
				// top margin, whatever the screen density.
				rootParams.height = 78;
				holder = new StateViewHolder(tv1, tv2);
				convertView.setTag(holder);
			}

			holder.text1.setText(state);
			holder.text2.setText(time);
			return convertView;
		}
	}

	/**
	 * Holds a row's two text views so a recycled row can be refilled without looking them up
	 * again.
	 */
	private static final class StateViewHolder {
		public final TextView text1;
		public final TextView text2;

		public StateViewHolder(TextView text1, TextView text2) {
			this.text1 = text1;
			this.text2 = text2;
		}
	}

	/**
	 * Simulates a service run from a background thread: START_CONNECT, then START_SEND 3 s later,
	 * then RAISE_ERROR 3 s after that, with each change applied on the main thread through
	 * handler.
	 */
	private void test_dialog() {
		new Thread() {
			public void run() {

				handler.obtainMessage(START_CONNECT).sendToTarget();
				wait(3000);

				handler.obtainMessage(START_SEND).sendToTarget();
				wait(3000);

				handler.obtainMessage(RAISE_ERROR).sendToTarget();
			}

			// An overload of wait taking an int, separate from Object.wait; an interrupt is
			// ignored, so the next message just comes early.
			private void wait(int wait_ms) {
				try {
					Thread.sleep(wait_ms);
				} catch (InterruptedException e) {
				}
			}
		}.start();
	}

	@Override
	public void onClick(View v) {

	}

	/**
	 * Runs on the main thread; START_CONNECT and START_SEND switch the dialog layout, and every
	 * other handled code resets it to its initial layout.
	 */
	public void handleMessage(Message msg) {
		Log.d("MainActivity",
				String.format("result:%d %d %d", msg.what, msg.arg1, msg.arg2));
		switch (msg.what) {
		case START_CONNECT:
			mConnectingDialog.selectLayout(DlgLay.LAY_CONNECTING);
			break;
		case START_SEND:
			mConnectingDialog.selectLayout(DlgLay.LAY_SEND);
			break;
		case COMPLETED:
			showInitial();
			break;
		case RAISE_ERROR:
			showInitial();
			break;
		case CONFIRMED:
			/* 確認ダイアログ(送信) ＞送信ボタン押下 */
			showInitial();
			break;
		case SENDING_CANCELED:
			/* 送信中画面 ＞キャンセルボタン押下 */
			showInitial();
			break;
		case CANCELED:
			/* 送信キャンセル */
			showInitial();
			break;
		case CONNECTING_CANCELED:
			Log.d("MainActivity","HN_CANCELED");
			showInitial();
			// After resetting the dialog, the cancel is broadcast as HN_CANCEL under
			// Action.MAIN_UI, restricted by setPackage to receivers in this package.
			Intent intent = new Intent().setAction(Action.MAIN_UI)
					.setPackage("jp.ne.taldevo.helpcall")
					.putExtra("func", Function.HN_CANCEL);
			getBaseContext().sendBroadcast(intent);
			break;
		}
	}

	void showInitial() {
		mConnectingDialog.showInitial();
	}

	@Override
	public void onCancelDecided() {
		// ダイアログのキャンセルボタンを通知
		if (mConnectingListener != null)
			mConnectingListener.onCancelDecided();
		else
			handler.obtainMessage(CONNECTING_CANCELED).sendToTarget();
	}

	@Override
	public boolean showDialog(DlgLay dlg, ConnectingDialog.Listener list) {
		mConnectingDialog.setListener(list);
		if (mConnectingDialog.isShowing()) {
			DlgLay cur = mConnectingDialog.getCurrentLayout();
			if (cur == DlgLay.LAY_CONFIRM && dlg == DlgLay.LAY_CANCELABLE)
				return false;
		}
		mConnectingDialog.selectLayout(dlg);
		if (dlg == DlgLay.LAY_CANCELABLE) {
			if (!mConnectingDialog.isShowing()) {
				if (mIsActive)
					mConnectingDialog.show();
				else {
					mReqShowDialog = true;
				}
			}
		}
		return true;
	}

	@Override
	public void closeDialog() {
		mConnectingDialog.showInitial();
	}

	/**
	 * Non-null while the permission-denied or Bluetooth finish dialog is open; checkPermission and
	 * onResume test it to avoid stacking dialogs.
	 */
	private AlertDialog mConfirmDialog;

	/**
	 * Registered with HelpNetService in onServiceConnected; each callback logs the state and may
	 * enable the link button.
	 */
	private final HelpNetManager.StateListener mStateListener = new HelpNetManager.StateListener() {

		@Override
		public void onStateChanged(int prevState, int state) {
			if (LOGV) Log.v(TAG, "onStateChanged: from(" + HelpNetManager.convertStateToString(prevState)
					+ "), to(" + HelpNetManager.convertStateToString(state) + ")");
			displayNewState(state);
			// Only the idle and terminal states enable the button; any other state leaves it as it
			// was.
			setLinkButtonEnable(state);
		}

		@Override
		public void onCompleted(int prevState) {
			if (LOGV) Log.v(TAG, "onCompleted: prevState(" + HelpNetManager.convertStateToString(prevState) + ")");
			// Completion and abort enable the button directly instead of going through the state
			// switch.
			displayNewState(HelpNetManager.STATE_COMPLETED);
			setLinkButtonEnable(true);
		}

		@Override
		public void onAborted(int error, int prevState) {
			if (LOGV) Log.v(TAG, "onAborted: error(" + HelpNetManager.convertErrorToString(error)
					+ "), prevState(" + HelpNetManager.convertStateToString(prevState) + ")");
			displayNewState(HelpNetManager.STATE_ABORTED);
			setLinkButtonEnable(true);
		}

		@Override
		public void onAutoMainteFailed() {
			if (LOGV) Log.v(TAG, "onAutoMainteFailed");
		}
	};

	/**
	 * Appends a timestamp and a state label, then scrolls to the newest row. Example: HN_RAISEERR
	 * with text "x" gives "13M-エラー発生 / x"; a null or empty supplement adds nothing.
	 */
	private void displayNewState(int state, String supplement) {
		if (!DISP_DBG_INFO) return;

		mTimes.add(mDateFormat.format(new Date()));
	    mStateNames.add(getDisplayStateName(state)+ (TextUtils.isEmpty(supplement) ? "" : " / " + supplement));
		mAdapter.notifyDataSetInvalidated();
		mListView.setSelection(mStateNames.size() - 1);
	}

	private void displayNewState(int state) {
		displayNewState(state, null);
	}

	/**
	 * HelpNetManager states and Function codes share one switch, which compiles only because every
	 * case constant is distinct; any other value maps to "不正状態".
	 */
	private static String getDisplayStateName(int state) {
		String stateText = "";
		switch (state) {
		case HelpNetManager.STATE_NO_CONNECTION_WITH_HEAD_UNIT:
			stateText = "14M-車載器との接続待ち";
			break;
		case HelpNetManager.STATE_AUTHENTICATING_APP:
			stateText = "14M-アプリ認証";
			break;
		case HelpNetManager.STATE_WAITING_CAN_DATA:
			stateText = "14M-車載器からのCANデータ受信待ち";
			break;
		case HelpNetManager.STATE_GENERATING_SERVER_REQUEST:
			stateText = "14M-受信CANデータ検査 & 通報リクエスト生成";
			break;
		case HelpNetManager.STATE_SENDING_SERVER_REQUEST:
			stateText = "14M-サーバへ通報リクエスト送信";
			break;
		case HelpNetManager.STATE_WAITING_SERVER_RESPONSE:
			stateText = "14M-サーバからのレスポンス待機";
			break;
		case HelpNetManager.STATE_WAITING_TO_SEND_SERVER_REQUEST:
			stateText = "14M-通報リクエスト送信のリトライ待機";
			break;
		case HelpNetManager.STATE_FORWARDING_SERVER_RESPONSE:
			stateText = "14M-車載器へ応答データ送信";
			break;
		case HelpNetManager.STATE_COMPLETED:
			stateText = "14M-正常完了";
			break;
		case HelpNetManager.STATE_ABORTED:
			stateText = "14M-異常終了";
			break;
		case HelpNetManager.STATE_WAITING_AUTO_MAINTE_RESPONSE:
			stateText = "14M-自動保守点検レスポンス待機中 ";
			break;
		case HelpNetManager.STATE_CANCEL_COMPLETE:
			stateText = "14M-キャンセル完了表示待機中 ";
			break;
		case HelpNetManager.STATE_CONNECT_ERROR:
			stateText = "14M-通信エラー表示待機中 ";
			break;
		case Function.HN_CONNECT:
			stateText = "13M-接続中";
			break;
		case Function.HN_SENDING:
			stateText = "13M-送信中";
			break;
		case Function.HN_COMPLETE:
			stateText = "13M-正常完了";
			break;
		case Function.HN_RAISEERR:
			stateText = "13M-エラー発生";
			break;
		case Function.HN_CANCEL:
			stateText = "13M-キャンセル中";
			break;
		case Function.HN_CANCELED:
			stateText = "13M-キャンセル完了";
			break;
		case Function.REPORT_BTON:
			stateText = "13M-BTオン";
			break;
		case Function.REPORT_BTOFF:
			stateText = "13M-BTオフ";
			break;
		default:
			stateText = "不正状態";
			break;
		}
		return stateText;
	}

	/**
	 * Logs service binding and unbinding in the same list format as state changes.
	 */
	private void displayServiceConnectionEvent(boolean isConnected) {
		if (!DISP_DBG_INFO) return;

		final String msg = isConnected ? "処理状態監視開始" : "処理状態監視停止";

		mTimes.add(mDateFormat.format(new Date()));
		mStateNames.add(msg);
		mAdapter.notifyDataSetInvalidated();
		mListView.setSelection(mStateNames.size() - 1);
	}

	/**
	 * Posts to mHandler, so the view update runs on the main thread whichever thread calls this
	 * method.
	 */
	private void setLinkButtonEnable(boolean enable) {
		if (mLinkButton == null) return;

		mHandler.post(new Runnable() {
			@Override
			public void run() {
				mLinkButton.setEnabled(enable);
				Log.v("", "**************** setLinkButtonEnable " + enable);
			}
		});
	}

	/**
	 * Example: STATE_COMPLETED enables the button, while STATE_SENDING_SERVER_REQUEST falls to
	 * default and does not disable it.
	 */
	private void setLinkButtonEnable(int state) {
		switch (state) {
		case HelpNetManager.STATE_NO_CONNECTION_WITH_HEAD_UNIT:
		case HelpNetManager.STATE_COMPLETED:
		case HelpNetManager.STATE_ABORTED:
			setLinkButtonEnable(true);
			break;

		default:
			break;
		}
	}

}
