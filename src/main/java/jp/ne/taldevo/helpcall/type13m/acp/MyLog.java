/*
 * Thin wrappers over android.util.Log that drop messages below Config.LOGLEVEL, returning 0
 * instead of Log's result when a message is suppressed.
 */
package jp.ne.taldevo.helpcall.type13m.acp;

import android.util.Log;

import jp.ne.taldevo.helpcall.type13m.Config;

class MyLog {
	private MyLog() {}
	
	static int d(String tag, String msg) {
		if(Config.LOGLEVEL > Log.DEBUG) return 0;
		return Log.d(tag, msg);
	}
	
	static int i(String tag, String msg) {
		if(Config.LOGLEVEL > Log.INFO) return 0;
		return Log.i(tag, msg);
	}
	
	static int w(String tag, String msg) {
		if(Config.LOGLEVEL > Log.WARN) return 0;
		return Log.w(tag, msg);
	}
}
