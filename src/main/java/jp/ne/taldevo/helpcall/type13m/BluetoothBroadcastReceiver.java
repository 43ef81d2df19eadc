/*
 * Reacts to Bluetooth adapter state changes and ACL connect and disconnect broadcasts once
 * registerSelf has registered it. Each intent is posted to handler. Adapter ON starts
 * HelpCallService in the foreground, or broadcasts BT_EVENT with REPORT_BTON if the service is
 * already running. Adapter OFF broadcasts REPORT_BTOFF after an 8-second wait unless a later ON
 * has cleared the static stopping flag in the meantime. A start attempted within 2 seconds of the
 * previous one is retried on a background thread, and ACL events are only logged, and only when
 * Config.DEBUG_MODE is set.
 */
package jp.ne.taldevo.helpcall.type13m;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;

import java.util.Date;
import java.util.Iterator;

public class BluetoothBroadcastReceiver extends BroadcastReceiver {

    /**
     * Created without a Looper argument, so it binds to the thread that constructs the receiver,
     * and that thread needs a Looper.
     */
    Handler handler = new Handler();

    /**
     * Logs every extra key and value, writing a null value as "null"; the bundle must be non-null.
     */
    void dumpExtras(Bundle bundle) {
        Iterator<String> keys = bundle.keySet().iterator();
        MyLog.d("BluetoothBroadcastReceiver", "DUMP_EXTRAS");
        while(keys.hasNext())
        {
            String key = keys.next();
            MyLog.d("BluetoothBroadcastReceiver", String.format("key:%s val:%s", key,bundle.get(key) == null ? "null" : bundle.get(key).toString()));
        }
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        MyLog.d("BluetoothBroadcastReceiver", "receive intent:" + intent.getAction());
        // The work runs later on the thread that created handler, so onReceive returns at once.
        handler.post(new Runnable() {
            @Override
            public void run() {
                String action = intent.getAction();
                MyLog.d("BluetoothBroadcastReceiver", intent.getAction());
                Bundle bundle = intent.getExtras();
                dumpExtras(bundle);


                // EXTRA_STATE is read for every action; on ACL intents it is absent and getInt
                // returns 0, but state is only used in the state-change branch.
                final int state = bundle.getInt(BluetoothAdapter.EXTRA_STATE);
                if(action.equals(BluetoothAdapter.ACTION_STATE_CHANGED))
                {
                    switch(state)
                    {
                        case BluetoothAdapter.STATE_ON:
                            MyLog.i("BluetoothBroadcastReceiver", "BTAdapter.STATE_ON");
                            startService(context);
                            break;
                        case BluetoothAdapter.STATE_OFF:
                            MyLog.i("BluetoothBroadcastReceiver", "BTAdapter.STATE_OFF");
                            stopService(context);
                            break;

                        // Transitional states such as STATE_TURNING_ON and STATE_TURNING_OFF land
                        // here and only log a warning.
                        default:
                            MyLog.w("BluetoothBroadcastReceiver", "Unknown BTAdapter state");
                    }
                } else if(Config.DEBUG_MODE){
                    if(action.equals(BluetoothDevice.ACTION_ACL_CONNECTED)){
                        MyLog.i("BluetoothBroadcastReceiver", "device connected");
                        BluetoothDevice device = (BluetoothDevice)bundle.get(BluetoothDevice.EXTRA_DEVICE);
                        logDevice(device);
                    } else if(action.equals(BluetoothDevice.ACTION_ACL_DISCONNECTED)){
                        MyLog.i("BluetoothBroadcastReceiver", "device disconnect");
                        BluetoothDevice device = (BluetoothDevice)bundle.get(BluetoothDevice.EXTRA_DEVICE);
                        logDevice(device);
                    }
                }
            }
        });
    }

    /**
     * Shared by all instances: stopService sets it, startService clears it, and the delayed stop
     * thread checks it after waiting, so an ON within the 8000 ms window cancels the OFF report.
     */
    static boolean stopping = false;
    private static final int stop_delay_time = 8000;
    private static final int start_delay_time = 2000;
    /**
     * Time in milliseconds of the last start that reached startForegroundService; -1 means none
     * yet.
     */
    static long start_tried = -1;

    /**
     * With start_tried at 10000 and now at 11000, 11000 is less than 12000, so the start is
     * deferred and retried about 2000 ms later, when the check passes.
     */
    private void startService(Context context) {
        MyLog.d("BluetoothBroadcastReceiver", "Service start:");
        synchronized (context){
            stopping = false;
        }
        long now = new Date().getTime();
        MyLog.d("BluetoothBroadcastReceiver", "now:" + now);
        MyLog.d("BluetoothBroadcastReceiver", "prev_start:" + start_tried);
        // a start attempted within start_delay_time is retried later
        if (start_tried == -1 || now >= (start_tried + start_delay_time)) {
            if(HelpCallService.isServiceRunning(context)){
                MyLog.d("BluetoothBroadcastReceiver", "Service is running. start:canceled.");
                // The running-service path reports ON and returns without updating start_tried.
                Intent intent = new Intent(Action.BT_EVENT)
                        .setPackage("jp.ne.taldevo.helpcall")
                        .putExtra("func", Function.REPORT_BTON);
                context.sendBroadcast(intent);
                return;
            }
            // Recorded before starting, so a second ON within 2 seconds goes to the delayed path.
            start_tried = now;
            Intent start = new Intent(context, HelpCallService.class);
            ContextCompat.startForegroundService(context,start);
        }else{
            delayedStartService(context);
        }
    }

    /**
     * Does not stop the service itself; it only broadcasts REPORT_BTOFF to the app's package, and
     * only if no start has cleared stopping during the wait.
     */
    private void stopService(final Context context) {

        // request service to stop
        MyLog.d("BluetoothBroadcastReceiver", "try stop Service.");
        synchronized (this){
            stopping = true;
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
            MyLog.d("BluetoothBroadcastReceiver", "wait to stop:" + stop_delay_time + "msec");

                try {
                    // An interrupt is swallowed and the stopping check runs early.
                    Thread.sleep(stop_delay_time);
                }
                catch(Exception e){
                    // nop
                }

                synchronized (context){
                    if(stopping) {
                        Intent intent = new Intent(Action.BT_EVENT)
                                .setPackage("jp.ne.taldevo.helpcall")
                                .putExtra("func", Function.REPORT_BTOFF);
                        context.sendBroadcast(intent);
                        MyLog.d("BluetoothBroadcastReceiver", "try service stoped:");
                    }else{
                        MyLog.d("BluetoothBroadcastReceiver", "Service stop:canceled.");
                    }
                }
            }
        }).start();
    }

    /**
     * Runs startService again after 2000 ms on a new thread rather than on the handler thread;
     * that call may defer once more if start_tried has moved, and each deferral starts another
     * thread.
     */
    private void delayedStartService(final Context context) {
        MyLog.d("BluetoothBroadcastReceiver", "delayedStartService:");
        new Thread(new Runnable() {
            @Override
            public void run() {
            MyLog.d("BluetoothBroadcastReceiver", "wait to start:" + start_delay_time + "msec");

                try {
                    Thread.sleep(start_delay_time);
                }
                catch(Exception e){
                    // nop
                }
                startService(context);
            }
        }).start();
    }

    /**
     * The device comes from EXTRA_DEVICE and is logged only in debug mode.
     */
    private static void logDevice(BluetoothDevice device){
        MyLog.d("BluetoothBroadcastReceiver", "device name     :" + device.getName());
        MyLog.d("BluetoothBroadcastReceiver", "device address  :" + device.getAddress());
        MyLog.d("BluetoothBroadcastReceiver", "device BTClass  :" + device.getBluetoothClass());
        MyLog.d("BluetoothBroadcastReceiver", "device BondState:" + device.getBondState());
    }

    /**
     * Must be paired with unregisterSelf on the same Context, because unregisterReceiver throws
     * IllegalArgumentException for a receiver that is not registered.
     */
    public void registerSelf(Context context) {
        IntentFilter filters = new IntentFilter();
        filters.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        filters.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        filters.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        context.registerReceiver(this,filters);
    }

    public void unregisterSelf(Context context) {
        context.unregisterReceiver(this);
    }
}
