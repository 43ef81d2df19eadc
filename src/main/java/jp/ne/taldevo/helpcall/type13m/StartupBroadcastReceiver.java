/*
 * Reacts to a BOOT_COMPLETED broadcast by starting HelpCallService as a foreground service.
 * Attempts closer together than delay_time are throttled: the later attempt is retried on a
 * background thread after a pause. The static fields start_tried and stopping are shared by every
 * instance. registerSelf and unregisterSelf add and remove the receiver at runtime.
 */
package jp.ne.taldevo.helpcall.type13m;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;

import java.util.Iterator;

public class StartupBroadcastReceiver extends BroadcastReceiver {

	/**
	 * The no-argument Handler binds to the looper of the thread that constructs this receiver, and
	 * the posted work runs on that looper.
	 */
	Handler handler=new Handler();

	void dumpExtras(Bundle extras) {
		Iterator<String> keys = extras.keySet().iterator();
		MyLog.d(this.getClass().getSimpleName(),"DUMP_EXTRAS");
		while (keys.hasNext()) {
			String key = keys.next();
			String val = extras.get(key) == null ? "null" : extras.get(key).toString();
			MyLog.d(this.getClass().getSimpleName(), String.format("key:%s val:%s", key, val));
		}
	}
	
	@Override
	public void onReceive(final Context context, final Intent intent) {
		MyLog.d(this.getClass().getSimpleName(),"receive intent:"+intent.getAction());
		handler.post(new Runnable(){
			@Override
			public void run(){	
				MyLog.d(this.getClass().getSimpleName(), intent.getAction());
				Bundle extras = intent.getExtras();
				if (extras != null) {
					dumpExtras(extras);
				}
				MyLog.d(this.getClass().getSimpleName(), "boot completed.");
				MyLog.d(this.getClass().getSimpleName(), "service start");
				
				startService(context);
			}
		});
	}
	/**
	 * The value -1 means no start has been attempted yet.
	 */
	static long start_tried=-1;
	private static final int delay_time=2000;
	static boolean stopping=false;
	private void startService(final Context context){
		MyLog.d(this.getClass().getSimpleName(), "Service start:");
		synchronized(context){stopping=false;}
		long now=new java.util.Date().getTime();
		MyLog.d(this.getClass().getSimpleName(), "now:"+now);
		MyLog.d(this.getClass().getSimpleName(), "prev_start:" + start_tried);
		// a start attempted less than delay_time ago is retried later
		if(start_tried!=-1 && now < (start_tried+delay_time)){
				delayedStartService(context);
		} else {
			// If the service is already running, start_tried is left unchanged.
			if(HelpCallService.isServiceRunning(context)){
				MyLog.d(this.getClass().getSimpleName(),"Service is running. start:canceled.");
			} else {
				start_tried = now;
				Intent intent=new Intent(context, HelpCallService.class);
				// startForegroundService requires the service to call startForeground promptly.
				ContextCompat.startForegroundService(context, intent);
			}
		}
	}
	private void delayedStartService(final Context context) {
		MyLog.d(this.getClass().getSimpleName(), "delayedStartService:");
		new Thread(new Runnable(){
			@Override
			public void run(){
				try{
					Thread.sleep(delay_time);
				}catch(Exception e){}
				startService(context);
			}
		}).start();
	}
		
	/**
	 * Registers this instance for boot-completed broadcasts at runtime; unregisterSelf must be
	 * called on the same instance.
	 */
	public void registerSelf(final Context context) {
		  context.registerReceiver(this, new IntentFilter(Intent.ACTION_BOOT_COMPLETED));
	  }

	  public void unregisterSelf(final Context context) {
		  context.unregisterReceiver(this);
	  }

}
