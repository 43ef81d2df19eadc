/*
 * Keeps a Bluetooth link to a device, relays HTTP upload requests carried in its frames to a web
 * server, and sends the server's reply back over the same link. BluetoothConnector posts messages
 * to `handler` on the main thread; MSG_READ bytes go to `acp.read`, and frames are handled by
 * `Delegate.processFrame`. An upload frame starts a single-thread worker that ACKs, POSTs the
 * JSON-described request and answers with a RESPONSE frame. The shared `executor_running` flag,
 * cleared by a cancel broadcast, is checked under the service's monitor at several points so the
 * worker can stop early. Setup waits until `checkPermission` succeeds, and each stage is announced
 * to the UI through package-scoped broadcasts and one shared notification id.
 */
package jp.ne.taldevo.helpcall.type13m;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jp.ne.taldevo.helpcall.R;
import jp.ne.taldevo.helpcall.type13m.acp.BluetoothConnector;
import jp.ne.taldevo.helpcall.type13m.acp.Frame;
import jp.ne.taldevo.helpcall.type13m.acp.Protocol;

import net.arnx.jsonic.JSON;
import net.arnx.jsonic.JSONException;

public class HelpCallService extends Service {

/**
 * `what` codes for messages handled by `handler`; `arg1` carries the connector state for
 * MSG_STATE_CHANGE, the byte count for MSG_DUMP and the error code for MSG_RAISE_ERROR.
 */
public static final int MSG_STATE_CHANGE = 1;
public static final int MSG_READ = 2;
public static final int MSG_DUMP = 3;
public static final int MSG_RAISE_ERROR = 4;

public static final String ACTION_TESTUIACTV = "HNDALP_HN_TSTACTV";
private static final String CLASSNAME = "BKService";
/**
 * Four zero bytes appended after `Protocol.OID_HELPNET_POSTRSLT` to form the POSTRSLT request
 * payload.
 */
private static final byte[] zero_data = { 0x00, 0x00, 0x00, 0x00 };
/**
 * Single NUL byte that ends every JSON payload of an outgoing RESPONSE frame; the receive side in
 * `processFrame` likewise drops the last byte of a RESPONSE parameter before decoding it.
 */
private static final byte[] str_term = { 0x00 };
/**
 * Resolved in `onCreate` from a string resource; every notification built here opens this activity
 * when tapped, so it must be set before any notification is posted.
 */
private static Class<?> mainActivityClass = null;

// URLオーバーライド
public static boolean IS_OVERWRITE_URL = false;

/**
 * Created once, together with `connector`, in `onCreateExec`, and bound to the `delegate` that
 * existed at that moment; stays null until the permission check passes.
 */
protected Protocol acp = null;
Delegate delegate;
private IntentFilter intentFilter;
private BroadcastReceiver receiver;
/**
 * Also null until permission is granted, so code that uses it before `onCreateExec` has run would
 * fail.
 */
private BluetoothConnector connector;
private BluetoothAdapter btAdapter;
/**
 * Cached result of the last `checkPermission` call; that method overwrites it as a side effect, so
 * any call to it refreshes this value.
 */
private boolean mIsPermissionGranted = false;
/**
 * Set true only by a `serviceForground` call made while permission is granted; lets later calls
 * skip rebuilding the foreground notification.
 */
private boolean mIsServiceStarted = false;
/** Below Android 13 the app's dynamic receivers take broadcasts only from holders of this signature permission (this app), as the manifest declares it. */
public static final String RECEIVER_PERMISSION = "jp.ne.taldevo.helpcall.DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION";

@Override
public void onCreate() {
    super.onCreate();
    // A name that cannot be resolved makes `onCreate` throw, so the service cannot start at all
    // without a valid main activity class.
    try {
        mainActivityClass = Class.forName(getResources().getString(R.string.type13m_main_activity_name));
    } catch (ClassNotFoundException e) {
        e.printStackTrace();
        throw new RuntimeException("Cannot find class:" + getResources().getString(R.string.type13m_main_activity_name));
    }
    MyLog.d(CLASSNAME, "onCreate invoked.");

    // Without the permission, setup is postponed; `onStartCommand` retries it every time it is
    // called until the check passes.
    if (checkPermission()) {
        onCreateExec();
    }
}

/**
 * Builds the Bluetooth objects and registers the broadcast receiver; runs from `onCreate`, or
 * later from `onStartCommand` once permission is first seen as granted.
 */
private void onCreateExec() {
    MyLog.d(CLASSNAME, "onCreateExec invoked.");

    delegate = new Delegate();

    btAdapter = BluetoothAdapter.getDefaultAdapter();

    // The null guard keeps a second call from replacing the connector and protocol, so `acp` keeps
    // the delegate it was first given.
    if (connector == null) {
        connector = BluetoothConnector.getInstance(this, handler);
        acp = Protocol.getInstance().initialize(delegate, connector);
    }

    // The error is posted to `handler` rather than handled here, so `notifyError` runs later on
    // the main thread's message queue.
    if (connector.isBTEnabled() == false) {
        handler.obtainMessage(MSG_RAISE_ERROR, BluetoothConnector.ERR_BT_TURNOFF, -1).sendToTarget();
    }

    // BroadcastIntentを受け取るためのIntentListenerの生成
    receiver = new BroadcastReceiver(){
        @Override
            public void onReceive(Context context, Intent intent) {
                // Forwards every matching broadcast to the service's own `onReceive`, which
                // dispatches on the action.
                HelpCallService.this.onReceive(intent);
            }
    };  
    // Intentフィルターの生成
    intentFilter = new IntentFilter(); 
    // The three actions handled in `onReceive`: test UI commands, main UI commands and Bluetooth
    // on/off reports.
    intentFilter.addAction(HelpCallService.ACTION_TESTUIACTV);  
    intentFilter.addAction(Action.MAIN_UI);   
    intentFilter.addAction(Action.BT_EVENT);   
    // Intentフィルターの登録(このサービス内ではDynamic BroadcastReceiver)
    // Android 12以前はsignature権限を持つ送信元(このアプリ)のIntentだけを受け取る
    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
        registerReceiver(receiver, intentFilter, RECEIVER_NOT_EXPORTED);
    else
        registerReceiver(receiver, intentFilter, RECEIVER_PERMISSION, null);

    // Lets `onDestroy` unregister only after a registration has actually happened.
    mIsRegister = true;
}

/**
 * Posts the service notification and promotes the service to the foreground when permission
 * allows; it returns at once once that has been done.
 */
private void serviceForground(){
    if(mIsServiceStarted && mIsPermissionGranted){
        MyLog.d(CLASSNAME,"ServiceStarted.");
        return;
    }

    // With permission missing this stores false, so the next call builds the notification again;
    // e.g. a first call without permission shows the permission message, and a call after the
    // grant switches to `startForeground`.
    mIsServiceStarted = mIsPermissionGranted;
    final NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
    // Channel id and channel name both come from `notification_name`; the same id is passed to
    // every builder in this class.
    final NotificationChannel channel = 
        new NotificationChannel(getString(R.string.notification_name), getString(R.string.notification_name), NotificationManager.IMPORTANCE_DEFAULT);
    channel.setShowBadge(false);
    channel.setSound(null, null);
    notificationManager.createNotificationChannel(channel);

    Intent bkIntent = new Intent(this, mainActivityClass);
    // FLAG_IMMUTABLE is required for PendingIntents on Android 12 and later; the same flag is used
    // by every notification here.
    PendingIntent contentIntent = PendingIntent.getActivity(getBaseContext(), 0, bkIntent, PendingIntent.FLAG_IMMUTABLE);
    Notification notice = new NotificationCompat.Builder(this,getString(R.string.notification_name))
        .setContentIntent(contentIntent)
        .setSmallIcon(mIsPermissionGranted ? R.drawable.type13m_notif_icon : android.R.drawable.ic_menu_info_details)
        .setTicker(getResources().getString(mIsPermissionGranted ? R.string.type13m_notice_starting : R.string.type13m_notice_permission))
        .setContentTitle(getResources().getString(R.string.type13m_app_name))
        .setContentText(getResources().getString(mIsPermissionGranted ? R.string.type13m_notice_running : R.string.type13m_notice_permission_mes))
        .setWhen(System.currentTimeMillis())
        .getNotification();
    // Assigned rather than OR-ed, so the flags are exactly no-clear and ongoing.
    notice.flags = Notification.FLAG_NO_CLEAR | Notification.FLAG_ONGOING_EVENT;

    // Re-checks permission; every notification in this class uses the same id, so the plain
    // `notify` fallback is replaced by whatever is posted next.
    if(checkPermission()){
        startForeground(R.string.type13m_app_name, notice);
    } else {
        notificationManager.notify(R.string.type13m_app_name, notice);
    }
}

@Override
public int onStartCommand(Intent intent, int flags, int startId) {
    // Entry point for every start request; it can run many times while one instance lives.
    MyLog.i(CLASSNAME, "onStartCommand()");
    super.onStartCommand(intent, flags, startId);

    // Completes setup that `onCreate` had to skip because permission was missing then.
    if (!mIsPermissionGranted && checkPermission()) {
        MyLog.i(CLASSNAME, "permission granted.");
        onCreateExec();
    }
    // サービスをフォアグランド化
    serviceForground();

    // パーミッションが許可されているときのみ処理
    if(mIsPermissionGranted){
        // Bluetooth状態を取得
        if (connector.getState() == BluetoothConnector.STATE_NONE) {
            // Starts the connector only when it is idle, so repeated start requests do not restart
            // a live link.
            connector.start();
        }
        // 設定を初期化
        Config.initialize(this);
        // 常駐状態を通知
        if (connector.isBTEnabled()) {
            // Replaces the foreground notification's content with the running message, since all
            // notifications share one id.
            notifyOnGoing();
        }
    }

    MyLog.i(CLASSNAME, "start BKService.(" + mIsPermissionGranted + ")");

    // START_STICKY asks the system to recreate the service after it is killed; the intent is then
    // null, which is harmless here because it is not read.
    return START_STICKY;
}

// 常駐状態を通知
private void notifyOnGoing() {
    // Shows the running notice under the shared id, which turns whatever notice was shown before
    // back into the ongoing one.
    Context context = this.getApplicationContext();
    Intent intent = new Intent(context, mainActivityClass);
    PendingIntent pendingintent = PendingIntent.getActivity(getBaseContext(), 0, intent, PendingIntent.FLAG_IMMUTABLE);

    Notification notice = new NotificationCompat.Builder(context, getString(R.string.notification_name))
        .setContentIntent(pendingintent)
        .setSmallIcon(R.drawable.type13m_notif_icon)
        .setTicker(getResources().getString(R.string.type13m_notice_starting))
        .setContentTitle(getResources().getString(R.string.type13m_app_name))
        .setContentText(getResources().getString(R.string.type13m_notice_running))
        .setWhen(System.currentTimeMillis())
        .getNotification();
    notice.flags = Notification.FLAG_NO_CLEAR | Notification.FLAG_ONGOING_EVENT;

    // NotificationManagerサービスを取得
    NotificationManager notificationmanager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
    // 通知の登録
    notificationmanager.notify(R.string.type13m_app_name, notice);
}

// 常駐中止を通知
private void notifyStopping() {
    // NotificationManagerサービスを取得
    NotificationManager notificationmanager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
    // 通知を消す(旧いもの)
    notificationmanager.cancel(0);
    // Removes the shared-id notice before the stopping notice is posted under the same id and then
    // cancelled.
    notificationmanager.cancel(R.string.type13m_app_name);

    Context context = this.getApplicationContext();
    Intent intent = new Intent(context, mainActivityClass);
    PendingIntent pendingintent = PendingIntent.getActivity(getBaseContext(), 0, intent, PendingIntent.FLAG_IMMUTABLE);

    Notification notice = new NotificationCompat.Builder(context,getString(R.string.notification_name))
        .setContentIntent(pendingintent)
        .setSmallIcon(R.drawable.type13m_notif_icon)
        .setTicker(getResources().getString(R.string.type13m_notice_stopping))
        .setContentTitle(getResources().getString(R.string.type13m_app_name))
        .setContentText(getResources().getString(R.string.type13m_notice_stopping))
        .setWhen(System.currentTimeMillis())
        .getNotification();
    notice.flags |= Notification.FLAG_AUTO_CANCEL;


    // 通知の登録
    notificationmanager.notify(R.string.type13m_app_name, notice);
    // 通知の解除
    notificationmanager.cancel(R.string.type13m_app_name);
}

// Bluetooth状態に対するエラーを通知
private void notifyError() {
    // Warns that Bluetooth is off, using the stock info icon and texts that differ from the
    // running notice.
    Context context = this.getApplicationContext();
    Intent intent = new Intent(context, mainActivityClass);
    PendingIntent pendingintent = PendingIntent.getActivity(getBaseContext(), 0, intent, PendingIntent.FLAG_IMMUTABLE);

    Notification notice = new NotificationCompat.Builder(context,getString(R.string.notification_name))
        .setContentIntent(pendingintent)
        .setSmallIcon(android.R.drawable.ic_menu_info_details)
        .setTicker(getResources().getString(R.string.type13m_notice_btoff_btn))
        .setContentTitle(getResources().getString(R.string.type13m_app_name))
        .setContentText(getResources().getString(R.string.type13m_notice_btoff_mes))
        .setWhen(System.currentTimeMillis())
        .getNotification();
    // NO_CLEAR keeps the notice through a clear-all, while AUTO_CANCEL removes it once the user
    // taps it.
    notice.flags |= Notification.FLAG_AUTO_CANCEL | Notification.FLAG_NO_CLEAR;

    // NotificationManagerサービスを取得
    NotificationManager notificationmanager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
    // 通知の登録
    notificationmanager.notify(R.string.type13m_app_name, notice);
}

/**
 * Tears down in order: receiver, connector link, protocol sender, then the connector's own
 * cleanup; each of the first three is guarded so one failure does not skip the rest.
 */
@Override
public void onDestroy() {
    MyLog.d(CLASSNAME, "onDestroy invoked.");
    if (mIsRegister) {
        try {
            // `unregisterReceiver` throws IllegalArgumentException for a receiver that is not
            // registered; it is caught and logged.
            unregisterReceiver(receiver);
        } catch (java.lang.RuntimeException re) {
            re.printStackTrace();
        }
        mIsRegister = false;
    }

    if (connector != null) {
        try {
            connector.stop();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    if (acp != null) {
        try {
            acp.stopSender();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    if (connector != null) {
        connector.onDestroy();
    }

    MyLog.i(CLASSNAME, " destroyed.");
    super.onDestroy();
}

@Override
public IBinder onBind(Intent intent) {
    // Binding is not supported; the service is used only through start requests and broadcasts.
    return null;
}

/**
 * UIの通常状態の通知を行う
 */
private void showNotification(int message_id) {
    // Only the ticker text changes with `message_id`; the title and body always show the app name
    // and the running message.
    MyLog.d(getClass().getSimpleName(), "showNotification.");

    Context context = this
        .getApplicationContext();
    Intent intent = new Intent(context,
            mainActivityClass);
    PendingIntent pendingintent = PendingIntent
        .getActivity(getBaseContext(), 0, intent, PendingIntent.FLAG_IMMUTABLE);

    // アプリ名
    String title = getResources().getString(
            R.string.type13m_app_name);
    // とりあえず常駐メッセージを出しておく
    String text = getResources().getString(
            R.string.type13m_notice_running);
    // イベントメッセージを表示する
    CharSequence tickerText = getResources()
        .getString(message_id);

    MyLog.d(getClass().getSimpleName(), "message.[" + text + "]");
    // Posted under the shared id with ongoing and no-clear flags, so it replaces the foreground
    // notice instead of adding a second one.
    Notification notice = new NotificationCompat.Builder(context, getString(R.string.notification_name))
        .setContentIntent(pendingintent)
        .setSmallIcon(R.drawable.type13m_notif_icon)
        .setTicker(tickerText)
        .setContentTitle(title)
        .setContentText(text)
        .setWhen(System.currentTimeMillis())
        .getNotification();
    // アイコンの差し替え,個別メッセージ呼び出しに伴い通知の継続
    notice.flags |= Notification.FLAG_ONGOING_EVENT
        | Notification.FLAG_NO_CLEAR;

    // NotificationManagerサービスを取得
    NotificationManager notificationmanager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
    // 通知の登録
    notificationmanager.notify(R.string.type13m_app_name, notice);
}

/*
 * HELPNET接続中処理要求
 */
private void _displayHNConnect() {
    // The status suffix marks `Config.HTTP_RETRY == 0`, the mode in which `processFrame` answers
    // with a configured pseudo response instead of making an HTTP request.
    this.showNotification(R.string.type13m_notice_connectiong);
    this._displayStatus("HELPNET接続中"
            + (Config.HTTP_RETRY == 0 ? "(無実施)" : ""));
    // `setPackage` restricts delivery to the one named package; the `func` extra tells the
    // receiver which stage was reached.
    Intent output_intent = new Intent()
        .setAction(Action.SERVICE)
        .setPackage("jp.ne.taldevo.helpcall")
        .putExtra("func", Function.HN_CONNECT);
    getBaseContext().sendBroadcast(output_intent);
}

/*
 * HELPNETデータ送信中処理要求
 */
private void _displayHNSending() {
    this._displayStatus("HELPNET送信中"
            + (Config.HTTP_RETRY == 0 ? "(無実施)" : ""));
    Intent output_intent = new Intent()
        .setAction(Action.SERVICE)
        .setPackage("jp.ne.taldevo.helpcall")
        .putExtra("func", Function.HN_SENDING);
    getBaseContext().sendBroadcast(output_intent);
}

/*
 * HELPNET処理完了要求
 */
private void _displayHNComplete() {
    this._displayStatus("HELPNET通報完了"
            + (Config.HTTP_RETRY == 0 ? "(無実施)" : ""));
    Intent output_intent = new Intent()
        .setAction(Action.SERVICE)
        .setPackage("jp.ne.taldevo.helpcall")
        .putExtra("func", Function.HN_COMPLETE);
    getBaseContext().sendBroadcast(output_intent);
    // The completion ticker is shown only after the completion broadcast has been sent.
    this.showNotification(R.string.type13m_notice_completed);
}

/*
 * HELPNETエラー要求
 */
private void _displayHNError(String errmes) {
    // Unlike the other stage broadcasts, this one also carries the error text in the `text` extra.
    Intent output_intent = new Intent()
        .setAction(Action.SERVICE)
        .setPackage("jp.ne.taldevo.helpcall")
        .putExtra("func", Function.HN_RAISEERR)
        .putExtra("text", errmes);
    getBaseContext().sendBroadcast(output_intent);
    this.showNotification(R.string.type13m_notice_error_connect);
}

/*
 * HELPNET取消要求
 */
private void _displayHNCanceled() {
    // Sends only the broadcast and leaves the notification as it is.
    Intent output_intent = new Intent()
        .setAction(Action.SERVICE)
        .setPackage("jp.ne.taldevo.helpcall")
        .putExtra("func", Function.HN_CANCELED);
    getBaseContext().sendBroadcast(output_intent);
}

/*
 * Service間Broadcast受信処理 Intentを解析後振り分ける。
 */
private Boolean mIsRegister = false;
/**
 * Dispatches a broadcast by action and then by the `func` extra; it runs on the main thread via
 * the receiver registered in `onCreateExec`.
 */
public void onReceive(Intent input_intent) {
    MyLog.d(CLASSNAME, "onReceive invoked.");
    Bundle input_extras = input_intent.getExtras();
    MyLog.d(CLASSNAME, "dump extras._");
    if (input_extras != null) {
        Set<String> keys = input_extras.keySet();
        Iterator<String> it = keys.iterator();
        while (it.hasNext()) {
            String key = it.next();
            MyLog.d("INTENT_EXTRAS", key);
        }
    }

    // Mainからのbroadcast受信時処理
    String action = input_intent.getAction();
    // The action is never null here because the registered filter only lets through the three
    // listed actions.
    if (action.equals(Action.MAIN_UI)) {
        MyLog.d(CLASSNAME, "receive Main UI event.");
        // `Bundle.getInt` returns 0 for a missing key, which falls to the default branch unless 0
        // is a defined code.
        int func = input_extras
            .getInt("func");
        switch (func) {
            // Cancellation only clears the flag; the worker notices it at its next check and
            // returns, so a network call already in progress is not interrupted.
            case Function.HN_CANCEL:
                // 実行中の通報を取り消す
                if (executor_running == true) {
                    // Uses the same monitor, the service instance, that the worker holds when it
                    // checks and clears the flag.
                    synchronized (this) {
                        executor_running = false;
                    }
                    MyLog.i(CLASSNAME, "■HELPNET canceled.");
                    MyLog.d(CLASSNAME, String.format(
                                " excutor_running = %s",
                                executor_running == true ? "TRUE"
                                : "FALSE"));
                    this._displayHNCanceled();
                    break;
                }
                break;
            default:
                MyLog.w(CLASSNAME, "unknown Function.");
        }
    } else if (action.equals(Action.BT_EVENT)) { // Bluetoothのイベント発生時の処理
        MyLog.i(CLASSNAME, "receive Bluetooth event.");
        int func = input_extras
            .getInt("func");
        
        switch (func) {
        // Bluetooth came back: restore the running notice and restart the connector if it is idle.
        case Function.REPORT_BTON:
            notifyOnGoing();
            if (connector.getState() == BluetoothConnector.STATE_NONE) {
                connector.start();
            }
            break;
        case Function.REPORT_BTOFF:
            // `stopSelf` leads to `onDestroy`, which stops the connector and the protocol sender.
            notifyStopping();
            stopSelf();
            break;
        default:
            MyLog.w(CLASSNAME, "unknown Function.");
        }
    } else if (action.equals(HelpCallService.ACTION_TESTUIACTV)) {
        MyLog.i(CLASSNAME, "receive Test UI event.");
        int func = input_extras.getInt("func");
        switch (func) {
            case TestFunction.BT_CONNECT:
                MyLog.i(CLASSNAME, "FUNC_CONNECT");
                // The `message` bytes are read as a Bluetooth address string; `getRemoteDevice`
                // throws IllegalArgumentException if it is not a valid address.
                byte[] macaddr = input_extras
                    .getByteArray("message");
                String mac_address = new String(macaddr);
                BluetoothDevice connecttarget = btAdapter
                    .getRemoteDevice(mac_address);
                connector.connect(connecttarget);
                break;
            case TestFunction.SEND_RAW:
                MyLog.i(CLASSNAME, "FUNC_SEND_RAW:");
                byte[] data = input_extras
                    .getByteArray("message");
                MyLog.d(CLASSNAME, "  TEXT:" + new String(data));
                // An empty payload is skipped so that no zero-length write reaches the connector.
                if (data.length > 0) {
                    connector.write(data);
                }
                break;
            case TestFunction.SEND_ACP_WITH_CHECKSUM:
                MyLog.i(CLASSNAME, "FUNC_SEND_WITH_CHECKSUM");
                data = input_extras.getByteArray("message");
                // Unlike SEND_RAW, this goes through the protocol layer, which handles the
                // checksum.
                acp.sendRequestWithChecksum(data);
                break;
            case TestFunction.BT_DISCONNECT:
                MyLog.i(CLASSNAME, "FUNC_DISCONNECT:");
                connector.stop();
                MyLog.d(CLASSNAME, "BT_disconnect");
                break;
            case TestFunction.INIT_CONFIG:
            // INIT_CONFIG and UPDATE_CONFIG share this case: UPDATE breaks after `updateConfig`,
            // while INIT skips that branch and reaches `Config.initialize`; both log the same four
            // values.
            case TestFunction.UPDATE_CONFIG:
                if (func == TestFunction.UPDATE_CONFIG) {
                    MyLog.i(CLASSNAME, "FUNC_UPDATE_CONFIG:");
                    Config.updateConfig(this);
                    MyLog.d(CLASSNAME, String.format("  %-10s: %d", "BT_RETRY", Config.BT_RETRY));
                    MyLog.d(CLASSNAME, String.format("  %-10s: %d", "HTTP_RETRY", Config.HTTP_RETRY));
                    MyLog.d(CLASSNAME, String.format("  %-10s: %d", "ACK_DELAY", Config.ACK_DELAY));
                    MyLog.d(CLASSNAME, String.format("  %-10s: %d", "RESP_DELAY", Config.RESP_DELAY));
                    break;
                }
                MyLog.i(CLASSNAME, "FUNC_INIT_CONFIG:");
                Config.initialize(this);
                MyLog.d(CLASSNAME, String.format("  %-10s: %d", "BT_RETRY", Config.BT_RETRY));
                MyLog.d(CLASSNAME, String.format("  %-10s: %d", "HTTP_RETRY", Config.HTTP_RETRY));
                MyLog.d(CLASSNAME, String.format("  %-10s: %d", "ACK_DELAY", Config.ACK_DELAY));
                MyLog.d(CLASSNAME, String.format("  %-10s: %d", "RESP_DELAY", Config.RESP_DELAY));
                break;
            default:
                MyLog.w(CLASSNAME, "unknown TestFunction.");
                break;
        }
    }
}

/**
 * Walks the response headers by index until `getHeaderField(i)` returns null and returns the value
 * of the first key that matches, ignoring case, or null. Index 0 is the status line, whose key is
 * null, so `equalsIgnoreCase` returns false for it and the lookup moves on.
 */
private static String _getHeader(HttpURLConnection http_con, String key) {
    for (int i = 0;; i++) {
        if (http_con.getHeaderField(i) == null) {
            return null;
        }
        if (key.equalsIgnoreCase(http_con.getHeaderFieldKey(i))) {
            return http_con.getHeaderField(i);
        }
    }
}

/**
 * このサービスが実行中かどうかを返す
 */
public static boolean isServiceRunning(Context context) {
    // Since Android 8 `getRunningServices` only lists the caller's own services, which is enough
    // to find this class by name.
    ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
    List<ActivityManager.RunningServiceInfo> services = activityManager.getRunningServices(Integer.MAX_VALUE);
    String name = HelpCallService.class.getName();
    for (ActivityManager.RunningServiceInfo info : services) {
        MyLog.d(name, "service: " + info.service.getClassName() + " : " + info.started);
        if (name.equals(info.service.getClassName())) {
            MyLog.d(name, "running");
            return true;
        }
    }
    return false;
}

/**
 * 状態表示用（処理なし）
 */
public void _displayStatus(String text) {

}

/**
 * 受信データ表示用（処理なし）
 */
private void _displayReceiveText(String text) {

}

/**
 * 送信データ表示用（処理なし）
 */
private void _displaySentText(String text) {

}

/**
 * Request built from an upload frame's JSON; `MsgHdrArray` is package-private and null until
 * `_sendToHN(Map, Token)` replaces it with a list.
 */
public class DataJSON {
    public String URL;
    public String Method;
    public String Body;
    List<HeaderJSON> MsgHdrArray = null;
}

/**
 * One request header, taken from an element of the JSON `MsgHdrArray`.
 */
public class HeaderJSON {
    public String MsgHdrName;
    public String MsgHdrValue;
}

/**
 * Reply encoded with JSONIC into a RESPONSE frame: `HTTPResp` is the status code as text, or empty
 * when no HTTP reply was received, and `Body` is the server body or an error message.
 */
public class ResponseJSON {
    public String HTTPResp;
    public String Body;
}

/**
 * Holds the frame handling and the HTTP forwarding; it is passed to `Protocol.initialize` together
 * with the connector.
 */
public class Delegate {
    private final String CLASSNAME = getClass().getSimpleName();

    /**
     * Timeouts in milliseconds: 100000 ms is 100 s to connect, 150000 ms is 150 s per read.
     */
    private static final int CONNECT_TIMEOUT = 100000; /* 100sec */
    private static final int READ_TIMEOUT = 150000;    /* 150sec */
    /**
     * `Config` delays count whole seconds; e.g. an ACK_DELAY of 3 sleeps 3 × 1000 = 3000 ms.
     */
    private static final int UNIT_WAIT_MSEC = 1000;       // 待ち時間のため1秒を1ユニットとしての単位

    /**
     * The most recent upload frame; a worker clears `executor_running` at the end only if its
     * frame is still this one, so a finishing older worker does not cancel a newer upload.
     */
    protected Frame targetFrame;

    Delegate() {
    }

    public void displayReceived(String data) {
        _displayReceiveText(data);
    }

    /**
     * フレームを処理
     *
     * @param frame 受信フレーム
     * @return 常にnull
     */
    public byte[] processFrame(Frame frame) {

        MyLog.d(CLASSNAME, "processFrame invoked.");

        // A frame with no OHL header gets a NAK with no error code, and nothing else is done.
        byte[] ohl = frame.getOHLHeader();
        if (ohl == null) {
            acp.sendNAK(frame);
            return null;
        }
        if (ohl != null) {
            MyLog.d(CLASSNAME, String.format("  OHL HEADER::") + Byte.dump(ohl));
        }

        if (ohl != null && Arrays.equals(ohl, Protocol.OID_HELPNET_UPLOAD)) {
            MyLog.i(CLASSNAME, "  receive OHL_HELPNET_UPLOAD:");
            // The parameter is checked here so an empty upload is rejected at once, before any
            // worker is started.
            byte[] param = frame.getOHLPrameter();
            if (param == null) {
                acp.sendNAK(frame, Protocol.ACP_ECODE_UNACCEPTABLE);
                return null;
            }

            this.targetFrame = frame;
            final Frame uploadFrame = frame;

            // Each upload gets a fresh single-thread executor stored in the shared field;
            // `shutdown` below lets the queued task finish and then lets its thread end.
            executor = Executors.newSingleThreadExecutor();
            // Set before the task runs, so a cancel that arrives during the ACK delay is seen at
            // the worker's first check.
            executor_running = true;
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    final Frame frame = uploadFrame;
                    try {
                        // ACK DELEY
                        _delayACK();

                        // The whole parameter is decoded as JSON; a top-level value that is not an
                        // object fails this cast with a RuntimeException and ends in the "General
                        // Error" reply.
                        LinkedHashMap<String, Object> sendinfo = (LinkedHashMap<String, Object>) JSON
                            .decode(new String(frame.getOHLPrameter()));
                        String err_key = checkIllegalJSONKey(sendinfo);
                        if (err_key != null) {
                            throw new NoMandatoryKeyException(err_key);
                        }
                        // The ACK goes out only after the JSON has been parsed and checked, so
                        // parse and key errors can still be answered with a NAK.
                        acp.sendACK(frame);
                        // A positive HTTP_RETRY selects the real HTTP path; zero plays back a
                        // fixed exchange: status broadcasts, a delay, an optional POSTRSLT,
                        // another delay, then `Config.PSEUDO_RESP` as the response.
                        if (Config.HTTP_RETRY > 0) {
                            _sendToHN(sendinfo, new Token(frame));
                        } else {
                            _displayHNConnect();
                            _displayHNSending();
                            // RESPONSE DELEY
                            _delayResponse();
                            MyLog.i(CLASSNAME, "  send HELPNET_POSTRSLT");
                            MyLog.d(CLASSNAME, String.format(" excutor_running = %s",
                                        executor_running == true ? "TRUE" : "FALSE"));
                            // Cancellation check: if `onReceive` cleared the flag during the
                            // delay, nothing more is sent for this upload.
                            synchronized (HelpCallService.this) {
                                if (executor_running == false) {
                                    return;
                                }
                            }
                            if (Config.SEND_POSTRESULT) {
                                acp.sendRequestWithChecksum(Byte.concatBytes(Protocol.OID_HELPNET_POSTRSLT, zero_data));
                            }
                            // RESPONSE DELEY
                            _delayResponse();
                            MyLog.i(CLASSNAME, "  send HELPNET_RESPONSE");
                            MyLog.d(CLASSNAME, String
                                    .format(" excutor_running = %s",
                                        executor_running == true ? "TRUE"
                                        : "FALSE"));
                            synchronized (HelpCallService.this) {
                                if (executor_running == false) {
                                    return;
                                }
                            }
                            // send HELPNET Respone(PesudeResp)
                            byte[] payload = Byte.concatBytes(Protocol.OID_HELPNET_RESPONSE, Config.PSEUDO_RESP.getBytes(), str_term);
                            acp.sendRequestWithChecksum(payload);
                            _displayHNComplete();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        MyLog.w("processFrame", "JSONException: " + e.getMessage());
                        acp.sendNAK(frame, Protocol.ACP_ECODE_SYNTAX);
                        _displayHNError(e.toString());
                    } catch (NoMandatoryKeyException e) {
                        e.printStackTrace();
                        MyLog.w("processFrame", "NoMandatoryKeyException: " + e.getIllegalKey());
                        acp.sendNAK(frame, Protocol.ACP_ECODE_SYNTAX);
                        _displayHNError(e.toString());
                    } catch (RuntimeException e) {
                        e.printStackTrace();
                        MyLog.w("processFrame", "RuntimeException");
                        _sendError("General Error");
                        _displayHNError(e.toString());
                    }
                    synchronized (HelpCallService.this) {
                        // Identity comparison with `targetFrame`: only the worker for the latest
                        // upload clears the flag.
                        if (targetFrame == frame) {
                            executor_running = false;
                        }
                    }
                }
            });
            executor.shutdown();
        } else if (ohl != null &&
                Arrays.equals(ohl, Protocol.OID_HELPNET_RESPONSE)) {
            MyLog.i(CLASSNAME, "  receive OHL_HELPNET_RESPONSE:");
            byte[] param = frame.getOHLPrameter();
            if (param == null) {
                acp.sendNAK(frame, Protocol.ACP_ECODE_UNACCEPTABLE);
                return null;
            }
            try {
                // The last byte of the parameter, the terminator, is dropped before decoding; an
                // empty parameter gives a length of -1 and throws, which the catch below turns
                // into a GENERAL NAK.
                MyLog.d(CLASSNAME, "  receive json:" + new String(param, 0, param.length - 1));
                LinkedHashMap<String, String> recvdata = (LinkedHashMap<String, String>) JSON.decode(new String(param, 0, param.length - 1));
                _receiveResponse(recvdata, new Token(frame));
            } catch (RuntimeException e) {
                e.printStackTrace();
                MyLog.w("processFrame", "RuntimeException");
                acp.sendNAK(frame, Protocol.ACP_ECODE_GENERAL);
            }
        } else if (ohl != null &&
                Arrays.equals(ohl, Protocol.OID_HELPNET_POSTRSLT)) {
            MyLog.i(CLASSNAME, "  receive OHL_HELPNET_POSTRSLT:");
            // POSTRSLT, CANCELED and SESSION_INIT frames are only ACKed; no further action is
            // taken for them.
            acp.sendACK(frame);
        } else if (ohl != null &&
                Arrays.equals(ohl, Protocol.OID_HELPNET_CANCELED)) {
            MyLog.i(CLASSNAME, "  receive OHL_HELPNET_CANCELED:");
            acp.sendACK(frame);
        } else if (ohl != null &&
                Arrays.equals(ohl, Protocol.OID_SYSTEM_SESSION_INIT)) {
            MyLog.i(CLASSNAME, "  receive OHL_SYSTEM_SESSION_INIT:");
            acp.sendACK(frame);
        } else {
            MyLog.d(CLASSNAME, "  receive undefined OHL:");
            // Any OHL header not matched above is refused with UNACCEPTABLE.
            acp.sendNAK(frame, Protocol.ACP_ECODE_UNACCEPTABLE);
        }
        // Replies go out through `acp` calls, so the return value is null on every path.
        return null;
    }

    /**
     * ACK遅延を実行する
     */
    private void _delayACK() {
        // An interrupted sleep is logged and the worker carries on without waiting the rest of the
        // delay.
        if (Config.ACK_DELAY > 0) {
            MyLog.i(CLASSNAME, String.format("  ACK_DELAY %d", Config.ACK_DELAY));
            try {
                Thread.sleep(Config.ACK_DELAY * UNIT_WAIT_MSEC);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Response遅延を実行する
     */
    private void _delayResponse() {
        if (Config.RESP_DELAY > 0) {
            try {
                MyLog.i(CLASSNAME, String.format("  RESP_DELAY %d", Config.RESP_DELAY));
                Thread.sleep(Config.RESP_DELAY * UNIT_WAIT_MSEC);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    private void _receiveResponse(LinkedHashMap<String, String> parsedmes, Token token) {
        // The parsed content is not used; the frame is only ACKed.
        acp.sendACK(token.frame);
    }

    /**
     * Returns the first missing mandatory key, checked in the order URL, Method, then MsgHdrName
     * and MsgHdrValue for each header in turn, or null when all are present.
     */
    private String checkIllegalJSONKey(Map<String, Object> map) {
        MyLog.d(CLASSNAME, map.toString());
        if (!map.containsKey("URL")) {
            return "URL";
        }
        if (!map.containsKey("Method")) {
            return "Method";
        }
        if (map.containsKey("MsgHdrArray")) {
            ArrayList<LinkedHashMap<String, String>> headerarray = (ArrayList<LinkedHashMap<String, String>>) map.get("MsgHdrArray");
            Iterator<LinkedHashMap<String, String>> it = headerarray.iterator();
            while (it.hasNext()) {
                Map<String, String> header = it.next();
                if (!header.containsKey("MsgHdrName")) {
                    return "MsgHdrName";
                }
                if (!header.containsKey("MsgHdrValue")) {
                    return "MsgHdrValue";
                }
            }
        }
        return null;
    }

    /**
     * Carries the missing key's name up to the worker's handler, which answers with a SYNTAX NAK.
     */
    private class NoMandatoryKeyException extends Exception {
        private static final long serialVersionUID = -8379063996989685653L;
        private final String illegalKey;
        NoMandatoryKeyException(String key) {
            illegalKey = key;
        }
        public String getIllegalKey() {
            return illegalKey;
        }
    }

    private void _sendToHN(Map<String, Object> sendinfo, Token token)
        throws NoMandatoryKeyException
    {
        // ロギングレベルがデバッグ以下の場合、受信した送信情報を出力する
        if(Config.LOGLEVEL <= android.util.Log.DEBUG){
            MyLog.d(CLASSNAME, "ログ出力開始");
            Set<String> keys = sendinfo.keySet();
            for (String key : keys)  {
                MyLog.d(CLASSNAME, "key : " + key + " / param : " + sendinfo.get(key));
            }
            MyLog.d(CLASSNAME, "ログ出力終了");
        }

        DataJSON request = new DataJSON();

        request.URL = (String) sendinfo.get("URL");
        MyLog.d(CLASSNAME, "request url:" + sendinfo.get("URL"));
        request.Method = (String) sendinfo
            .get("Method");
        request.Body = (String) sendinfo
            .get("Body");
        // The header list is always non-null from here on, even when the JSON has none, so the
        // header loop in the three-argument overload can iterate it directly.
        request.MsgHdrArray = new ArrayList<HeaderJSON>();
        // Must run after URL and Body are set, because it reads Body and may replace URL.
        overwriteUrl(request);
        ArrayList<LinkedHashMap<String, String>> headerarray = null;
        if (sendinfo.get("MsgHdrArray") != null) {
            headerarray = (ArrayList<LinkedHashMap<String, String>>) sendinfo
                .get("MsgHdrArray");
            Iterator<LinkedHashMap<String, String>> it = headerarray
                .iterator();
            while (it.hasNext()) {
                Map<String, String> header = it
                    .next();
                HeaderJSON headerjson = new HeaderJSON();
                headerjson.MsgHdrName = header
                    .get("MsgHdrName");
                headerjson.MsgHdrValue = header
                    .get("MsgHdrValue");
                // A header named TestNo adds a load-test log marker when the request is received.
                if (headerjson.MsgHdrName.equals("TestNo")) {
                    MyLog.i("LOAD_TEST", "ACPREQ_RECV:" + headerjson.MsgHdrValue);
                }
                request.MsgHdrArray.add(headerjson);
            }
        }
        _sendToHN(request, token);
    }

    private void _sendToHN(DataJSON sendinfo, Token token) {
        MyLog.d(CLASSNAME,
                "_sendToHN(DataJSON sendinfo, Token token) invoked.");
        Iterator<HeaderJSON> it_header = null;
        if (sendinfo.MsgHdrArray != null) {
            it_header = sendinfo.MsgHdrArray.iterator();
            while (it_header.hasNext()) {
                HeaderJSON header = it_header.next();
                MyLog.d(CLASSNAME, String.format("  sendinfo %s %s",
                            header.MsgHdrName, header.MsgHdrValue));
            }
        }
        MyLog.d("sendinfo", sendinfo.Body);
        // Starts at the request's own URL; redirects later call the three-argument overload again
        // with the Location value.
        _sendToHN(sendinfo.URL, sendinfo, token);
    }

    /**
     * Makes one HTTP attempt and relays its result over the link; the URL is separate from
     * `sendinfo` so a redirect can reuse the same request and token with a new target.
     */
    private void _sendToHN(String url_string, DataJSON sendinfo, Token token) {
        HttpURLConnection http_connection = null;
        OutputStream out = null;
        int respcd = 0;

        // Counts attempts per upload, including each redirect hop.
        token.try_counter++;

        MyLog.d(CLASSNAME, "_sendToHN(String url_string, DataJSON sendinfo, Token token) invoked.");

        HelpCallService.this._displayHNConnect();
        
        MyLog.d(CLASSNAME, "connect change before url : "+ url_string);
        // get up https protocol
        if (url_string!= null && url_string.startsWith("http:")) {
            url_string = url_string.replaceFirst("http:", "https:");
            MyLog.d(CLASSNAME, "connect change after url : "+ url_string);
        }

        try {
            URL url = new URL(url_string);
            // リダイレクトは自前で処理する
            HttpURLConnection.setFollowRedirects(false);
            http_connection = (HttpURLConnection) url.openConnection();
            http_connection.setConnectTimeout(CONNECT_TIMEOUT);
            http_connection.setReadTimeout(READ_TIMEOUT);
            http_connection.setRequestMethod("POST");
            Iterator<HeaderJSON> it_header = sendinfo.MsgHdrArray.iterator();
            // Rewrites only the first match, e.g. `a=1&TEL=8190` becomes `a=1&TEL=090`; the
            // pattern has no regex metacharacters, so it matches literally.
            String post_info = sendinfo.Body.replaceFirst("&TEL=81", "&TEL=0");
            String test_no = null;
            while (it_header.hasNext()) {
                HeaderJSON header = it_header.next();
                if (header.MsgHdrName.equals("Content-Length")) {
                    // Content-Length is recomputed from the rewritten body instead of copied,
                    // because the rewrite above can change the body's length.
                    http_connection.setRequestProperty(header.MsgHdrName, String.valueOf(post_info.length()));
                } else if (header.MsgHdrName.equalsIgnoreCase("User-Agent")) {
                    // User-Agent is matched ignoring case, and the app version is appended after a
                    // space.
                    http_connection.setRequestProperty(header.MsgHdrName, header.MsgHdrValue + " "
                            + HelpCallService.this.getResources().getString(R.string.type13m_app_version));
                } else {
                    http_connection.setRequestProperty(header.MsgHdrName, header.MsgHdrValue);
                }
                if (header.MsgHdrName.equals("TestNo")) {
                    test_no = header.MsgHdrValue;
                }
            }
            // MsgDataをPOSTする
            http_connection.setDoOutput(true);
            // The connection is opened before POSTRSLT is sent, but the body is written only after
            // that frame has gone out.
            http_connection.connect();

            // ログ情報追加：POSTしました
            if (test_no != null) {
                MyLog.i("LOAD_TEST", "HNREQ_SENT:" + test_no);
            }
            // First cancellation check after the connection is open; returning here still runs the
            // `finally` block, which disconnects.
            synchronized (HelpCallService.this) {
                if (executor_running == false) {
                    MyLog.i(CLASSNAME, " excutor is not running.stop this process.");
                    return;
                }
            }
            HelpCallService.this._displayHNSending();

            // RESPONSE DELEY
            _delayResponse();
            MyLog.i(CLASSNAME, "  send HELPNET_POSTRSLT");
            synchronized (HelpCallService.this) {
                if (executor_running == false) {
                    MyLog.i(CLASSNAME, " excutor is not running.stop this process.");
                    return;
                }
            }
            // POSTRSLT goes to the device before the request body is written to the server.
            if (Config.SEND_POSTRESULT) {
                acp.sendRequestWithChecksum(Byte.concatBytes(Protocol.OID_HELPNET_POSTRSLT, zero_data));
            }

            out = http_connection.getOutputStream();
            // The body is sent as UTF-8 and the stream is closed right after writing, so the
            // finally block has nothing left to close on this path.
            byte[] data = post_info.getBytes("UTF-8");
            out.write(data);
            if (out != null) {
                out.close();
                out = null;
            }

            // RESPONSE DELEY
            _delayResponse();
            MyLog.i(CLASSNAME, "  send HELPNET_RESPONSE");
            MyLog.d(CLASSNAME, String.format(" excutor_running = %s",
                        executor_running == true ? "TRUE" : "FALSE"));
            // Last cancellation check before `getResponseCode`, which waits for the server's
            // reply.
            synchronized (HelpCallService.this) {
                if (executor_running == false) {
                    MyLog.i(CLASSNAME, " excutor is not running.stop this process.");
                    return;
                }
            }
            respcd = http_connection.getResponseCode();
            MyLog.d(CLASSNAME, " server response code:" + respcd);

            // 2xx: the completion status is shown and the response body is relayed with its code.
            if (200 <= respcd && respcd <= 299) {
                // ログ情報追加：HNから２００応答を受信しました
                if (test_no != null) {
                    MyLog.d("LOAD_TEST", "LOAD_TEST HNRESP_SUC:" + test_no);
                }
                // 成功レスポンス受信
                this._sendResponseACP(http_connection);
                // ログ情報追加：ACPで成功応答を送信しました
                if (test_no != null) {
                    MyLog.d("LOAD_TEST", "ACPRES_SENT:" + test_no);
                }
            } else if (300 <= respcd && respcd <= 399) {
                // ここにリダイレクト
                MyLog.d(CLASSNAME, " respcd:30x");
                String location = _getHeader(http_connection, "Location");
                MyLog.d("HTTP_QUERY", "Redirect to " + location);
                // 304 and 305 are reported as errors and relayed to the device with code 404
                // instead of the real code.
                if (respcd == 304 || respcd == 305) {
                    HelpCallService.this._displayHNError("Server Response:" + respcd);
                    _sendResponseACP(http_connection, 404);
                } else if (location != null) {
                    http_connection.disconnect();
                    _sendToHN(location, sendinfo, token);
                    // ログ情報追加：ACPで成功応答を送信しました
                    if (test_no != null) {
                        MyLog.d("LOAD_TEST", "ACPRES_SENT:" + test_no);
                    }
                } else {
                    // A 3xx reply without Location is thrown as UnknownHostException, which the
                    // handler below reports as "Network Down".
                    throw new UnknownHostException("no redirect target.");
                }
            } else {
                // Every code outside 2xx and 3xx, such as 4xx or 5xx, is shown as an error but
                // still relayed with its real code and body.
                MyLog.d(CLASSNAME, " respcd:err");
                // ログ情報追加：応答コード異常を受信しました
                if (test_no != null) {
                    MyLog.d("LOAD_TEST", "HNRESP_ERR:" + test_no);
                }
                _displayHNError("Server Response:" + respcd);
                _sendResponseACP(http_connection);
                // ログ情報追加：ACPでエラー応答を送信しました
                if (test_no != null) {
                    MyLog.d("LOAD_TEST", "ACPRES_SENT:" + test_no);
                }
            }

        } catch (UnknownHostException e) {
            HelpCallService.this._displayHNError(e.toString());
            e.printStackTrace();
            this._sendError("Network Down");
        } catch (MalformedURLException e) {
            HelpCallService.this._displayHNError(e.toString());
            e.printStackTrace();
            this._sendError("General Error");
        } catch (SocketTimeoutException e) {
            HelpCallService.this._displayHNError(e.toString());
            e.printStackTrace();
            this._sendError("No Server Response");
        } catch (IOException e) {
            HelpCallService.this._displayHNError(e.toString());
            e.printStackTrace();
            this._sendError("General Error");
        } catch (RuntimeException e) {
            HelpCallService.this._displayHNError(e.toString());
            e.printStackTrace();
            this._sendError("General Error");
        } finally {
            // Releases the stream and the connection on every exit, including the early returns
            // after cancellation.
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignore) {
                }
            }
            if (http_connection != null) {
                http_connection.disconnect();
            }
        }
    }

    private void _sendError(String errmes) {
        ResponseJSON postdata = new ResponseJSON();
        // An empty HTTPResp marks a local failure; Body then holds the error text instead of a
        // server body.
        postdata.HTTPResp = "";
        postdata.Body = errmes;
        byte[] payload = Byte.concatBytes(Protocol.OID_HELPNET_RESPONSE, JSON.encode(postdata).getBytes(), str_term);
        acp.sendRequestWithChecksum(payload);
    }

    private void _sendResponseACP(HttpURLConnection http_connection)
        throws IOException {
        // `getResponseCode` returns the same status already read in `_sendToHN`.
        int respcd = http_connection.getResponseCode();
        _sendResponseACP(http_connection, respcd);
    }

    private void _sendResponseACP(HttpURLConnection http_connection, int resp_code) throws IOException {

        // For 2xx, the completion status is shown before the body is read and sent.
        if (200 <= resp_code && resp_code <= 299) {
            _displayHNComplete();
        }
        ResponseJSON postdata = new ResponseJSON();
        InputStream in = null;
        ByteArrayOutputStream baos = null;
        try {
            byte[] data = new byte[1024];
            // `getInputStream` throws IOException for 4xx and 5xx replies; the error stream is
            // read instead so the server's error body is still relayed.
            try {
                in = new BufferedInputStream(
                        http_connection.getInputStream(), 8192);
            } catch (IOException e) {
                in = new BufferedInputStream(
                        http_connection.getErrorStream(), 8192);
            }
            baos = new ByteArrayOutputStream();

            // Reads in 1024-byte chunks until `read` returns -1 at end of stream.
            for (;;) {
                int len = in.read(data);
                if (len > 0) {
                    baos.write(data, 0, len);
                } else {
                    break;
                }
            }
            postdata.HTTPResp = String.valueOf(resp_code);
            // `baos.toString()` decodes the body with the platform default charset.
            postdata.Body = baos.toString();
            byte[] payload = Byte.concatBytes(Protocol.OID_HELPNET_RESPONSE, JSON.encode(postdata).getBytes(), str_term);
            acp.sendRequestWithChecksum(payload);

        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignore) {
                }
            }
            if (baos != null) {
                try {
                    baos.close();
                } catch (IOException ignore) {
                }
            }
        }
    }
}

/**
 * Shared between the main thread, which clears it on cancel, and the upload worker, which checks
 * it under the service's monitor before each send.
 */
private boolean executor_running = false;
private ExecutorService executor = null;

/**
 * Travels with one upload through the `_sendToHN` overloads and redirect recursion, holding the
 * frame to answer and the attempt count.
 */
private class Token {
    Frame frame;
    int try_counter = 0;
    Token(Frame frame) {
        this.frame = frame;
    }
}

/**
 * The no-argument Handler binds to the looper of the thread that builds the service, the main
 * thread, so these messages run there with the broadcast handling.
 */
private final Handler handler = new Handler() {

    // The state before the current one; on CONNECTED it decides whether the protocol waits for the
    // peer's initiation or sends its own.
    private int prev_state = 0;

    @Override
    public void handleMessage(Message msg) {
        MyLog.d(CLASSNAME, "handleMessage invoked.");
        switch (msg.what) {
            case MSG_STATE_CHANGE:
                MyLog.i(CLASSNAME, "receive MSG_STATE_CHANGE.");
                switch (msg.arg1) {
                    // Bluetooth初期状態
                    case BluetoothConnector.STATE_NONE:
                        _displayStatus("BT切断");
                        // Stops the protocol's sender whenever the link drops to NONE or LISTEN.
                        acp.stopSender();
                        break;
                    // Bluetooth待機
                    case BluetoothConnector.STATE_LISTEN:
                        _displayStatus("BT待機");
                        acp.stopSender();
                        break;
                    // Bluetooth接続処理中
                    case BluetoothConnector.STATE_CONNECTING:
                        _displayStatus("BT接続処理中");
                        break;
                    // Bluetooth接続完了
                    case BluetoothConnector.STATE_CONNECTED:
                        _displayStatus("BT接続完了");
                        // Message ids restart on each new connection.
                        acp.resetMsgid();

                        // A link that came up straight from CONNECTING waits for the peer to
                        // initiate; from any other previous state, such as LISTEN, this side sends
                        // the initiation.
                        if (prev_state == BluetoothConnector.STATE_CONNECTING) {
                            acp.waitInitiation();
                        } else {
                            acp.sendInitiation();
                        }
                        break;
                    default:
                        MyLog.w(CLASSNAME, "unknown BluetoothConnector state.");
                }
                prev_state = msg.arg1;
                break;
            case MSG_READ:
                MyLog.i(CLASSNAME, "receive MSG_READ.");
                if (Config.DEBUG_MODE) {
                    Frame recv = new Frame((byte[]) msg.obj);
                    _displayReceiveText("ACP:" + System.getProperty("line.separator") + recv.dump());
                }
                // When ARREST_RESPONSE is set, incoming bytes are dropped and never parsed, so no
                // frame gets a reply.
                if (Config.ARREST_RESPONSE == false) {
                    acp.read((byte[]) msg.obj);
                }
                break;
            case MSG_DUMP:
                MyLog.i(CLASSNAME, "receive MSG_DUMP.");
                byte[] data_binary = (byte[]) msg.obj;
                // `arg1` gives the number of valid bytes at the start of the buffer; only those
                // are shown.
                byte[] payload = Byte.subBytes(data_binary, 0, msg.arg1);
                _displayReceiveText(new String(payload));
                break;
            case MSG_RAISE_ERROR:
                MyLog.i(CLASSNAME, "receive MSG_RAISE_ERROR.");
                switch (msg.arg1) {
                    // Bluetooth OFF
                    case BluetoothConnector.ERR_BT_TURNOFF:
                        notifyError();
                        break;
                    default:
                        MyLog.w(CLASSNAME, "unknown error.");
                        break;
                }
                break;
            default:
                MyLog.w(CLASSNAME, "unknown message.");
        }
    }
};

//URLオーバーライド
private void overwriteUrl(DataJSON request) {
    // Applies only while the static override flag is set; the URL then comes from the stored
    // `mainte_url` preference, or from its built-in default.
    if(!IS_OVERWRITE_URL) return;
    // URL読み込み
    SharedPreferences data=PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
    request.URL = data.getString("mainte_url", "http://taldevo.helpnet.jp/emg_packet_isp/emg_packet_isp.jsp");

    // When the two characters five places after `E_ID` are `00` (e.g. `E_ID=00`), `help_url` is
    // used instead; a body too short for that substring throws, which is caught, and `mainte_url`
    // is kept.
    int index = request.Body.indexOf("E_ID");
    if(index>=0){
        try {
            if("00".equals(request.Body.substring(index+5,index+7))){
                // E_IDが00なら
                request.URL = data.getString("help_url", "http://taldevo.helpnet.jp/emg_packet_isp/emg_packet_isp.jsp");
            }
        } catch(Exception e){}
    }
    MyLog.i(CLASSNAME, "overwrite request url:" + request.URL);
}

private boolean checkPermission() {
    MyLog.d(CLASSNAME, "checkPermission invoked");
    // BLUETOOTH_CONNECT exists only from Android 12 (API 31), so at API 30 and below permission
    // counts as granted; the result is also stored in the field.
    mIsPermissionGranted = Build.VERSION.SDK_INT <= Build.VERSION_CODES.R
        || (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED);
    MyLog.d(CLASSNAME, "mIsPermissionGranted is " + mIsPermissionGranted);
    return mIsPermissionGranted;
}
}
