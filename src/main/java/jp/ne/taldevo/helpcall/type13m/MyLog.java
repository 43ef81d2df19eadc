/*
 * Wraps android.util.Log, prefixing "HN13_" to each message. A message below Config.LOGLEVEL is
 * dropped and the method returns 0 without logging.
 */
package jp.ne.taldevo.helpcall.type13m;

import android.util.Log;

class MyLog {
	private MyLog() {        }
	static int d(String TAG, String message) {
		if(Config.LOGLEVEL>Log.DEBUG) return 0;
		return Log.d(TAG, "HN13_"+message);
	}
	static int i(String TAG, String message) {
		if(Config.LOGLEVEL>Log.INFO) return 0;
		return Log.i(TAG, "HN13_"+message);
	}
	static int w(String TAG, String message) {
		if(Config.LOGLEVEL>Log.WARN) return 0;
		return Log.w(TAG, "HN13_"+message);
	}
}
