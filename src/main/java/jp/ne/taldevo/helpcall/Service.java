/*
 * Checks whether a service class appears among the services that ActivityManager lists as running
 * by comparing fully qualified class names and logging each entry. Integer.MAX_VALUE keeps the
 * list from being capped, and the first match returns true.
 */
package jp.ne.taldevo.helpcall;

import android.app.ActivityManager;
import android.content.Context;
import android.util.Log;

public class Service{
    private static final String TAG = "util.Service";
    public static boolean isServiceRunning(Context context
            , Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            Log.d(TAG,"service: " + service.service.getClassName()+" : " + service.started);
            if (serviceClass.getName().equals(service.service.getClassName())) {
                Log.d(TAG,"running");
                return true;
            }

        }
        return false;
    }
}
