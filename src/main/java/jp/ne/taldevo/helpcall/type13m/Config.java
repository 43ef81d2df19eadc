/*
 * Holds the module's runtime settings as mutable static fields, together with the constant
 * defaults and preference keys behind them. initialize writes every default into the default
 * SharedPreferences and then calls updateConfig. updateConfig copies the stored values back into
 * the static fields, so code reading those fields sees preference changes only after it runs. The
 * NOTIFY_ flags and BT_RETRY are never touched by either method.
 */
package jp.ne.taldevo.helpcall.type13m;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

public final class Config {
	public static boolean SEND_INITIATION=true;
	public static boolean SEND_POSTRESULT=true;
	/**
	 * Holds 3 until updateConfig runs; after that it comes from the stored string, or
	 * DEFAULT_HTTP_RETRY (1) if the key is absent.
	 */
	public static int HTTP_RETRY=3;
	/**
	 * Never loaded from preferences, so it keeps this initial value.
	 */
	public static int BT_RETRY=3;
	/**
	 * Java's implicit default makes this 0, as is RESP_DELAY below, until updateConfig sets it.
	 */
	public static int ACK_DELAY;
	public static int RESP_DELAY;
	public static String PSEUDO_RESP="{\"Body\":\"<?xml><Response><Data>not requested</Data></Response>\",\"HTTPResp\":\"9999\"}";
	public static boolean ARREST_RESPONSE;
	public static boolean EXAMINE_CHECKSUM=true;
	public static boolean DEBUG_MODE;
	/**
	 * MyLog compares against this level, so at INFO the debug dump in updateConfig is not printed.
	 */
	public static int LOGLEVEL=Log.INFO;
	
	public static final int DEFAULT_HTTP_RETRY=1;
	public static final int DEFAULT_ACK_DELAY=0;
	public static final int DEFAULT_RESP_DELAY=0;
	public static final String DEFAULT_PSEUDO_RESP="{\"Body\":\"<?xml><Response><Data>not requested</Data></Response>\",\"HTTPResp\":\"9999\"}";
	public static final boolean DEFAULT_ARREST_RESPONSE=false;
	public static final boolean DEFAULT_EXAMINE_CHECKSUM=true;
	public static final boolean DEFAULT_SEND_INITIATION=true;
	public static final boolean DEFAULT_SEND_POSTRESULT=true;
	public static final int DEFAULT_BT_RETRY=3;
	
	/**
	 * Each NOTIFY_ flag below ends in ||true, so it is true whatever this flag holds.
	 */
	public static final boolean TEST_MODE_FLG=false;
	public static final boolean NOTIFY_HN_CONNECT   =TEST_MODE_FLG||true;
	public static final boolean NOTIFY_HN_COMPLETE  =TEST_MODE_FLG||true;
	public static final boolean NOTIFY_HN_ERROR     =TEST_MODE_FLG||true;
	public static final boolean NOTIFY_SERVICE_START=TEST_MODE_FLG||true;
	public static final boolean NOTIFY_SERVICE_ERROR=TEST_MODE_FLG||true;
	public static final boolean NOTIFY_SERVICE_STOPPING=TEST_MODE_FLG||true;

	/**
	 * Overwrites all eight stored settings with their defaults. commit writes synchronously, so
	 * the updateConfig call that follows reads the new values.
	 */
	public static void initialize(Context context){
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor=preferences.edit();
		editor.putString("type13m_conf_http_retry",String.format("%d",Config.DEFAULT_HTTP_RETRY));
		editor.putString("type13m_conf_ack_delay",String.format("%d",Config.DEFAULT_ACK_DELAY));
		editor.putString("type13m_conf_resp_delay",String.format("%d",Config.DEFAULT_RESP_DELAY));
		editor.putString("type13m_conf_pseudo_resp",Config.DEFAULT_PSEUDO_RESP);
		editor.putBoolean("type13m_conf_arrest_response",Config.DEFAULT_ARREST_RESPONSE);
		editor.putBoolean("type13m_conf_examine_checksum",Config.DEFAULT_EXAMINE_CHECKSUM);
		editor.putBoolean("type13m_conf_send_initiation",Config.DEFAULT_SEND_INITIATION);
		editor.putBoolean("type13m_conf_send_postresult",Config.DEFAULT_SEND_POSTRESULT);
		editor.commit();
		updateConfig(context);
	}
	/**
	 * The numeric settings are stored as decimal strings such as "1" and parsed here. A
	 * non-numeric stored string throws NumberFormatException from Integer.valueOf, which leaves
	 * the fields after that point unchanged. Each default argument applies only when its key is
	 * missing.
	 */
	public static void updateConfig(Context context){
		SharedPreferences preferences= PreferenceManager.getDefaultSharedPreferences(context);
		HTTP_RETRY=Integer.valueOf(preferences.getString("type13m_conf_http_retry",String.format("%d",Config.DEFAULT_HTTP_RETRY)));
		ACK_DELAY =Integer.valueOf(preferences.getString("type13m_conf_ack_delay",String.format("%d",Config.DEFAULT_ACK_DELAY)));
		RESP_DELAY=Integer.valueOf(preferences.getString("type13m_conf_resp_delay",String.format("%d",Config.DEFAULT_RESP_DELAY)));
		PSEUDO_RESP       =preferences.getString("type13m_conf_pseudo_resp",Config.DEFAULT_PSEUDO_RESP);
		ARREST_RESPONSE=preferences.getBoolean("type13m_conf_arrest_response",Config.DEFAULT_ARREST_RESPONSE);
		EXAMINE_CHECKSUM =preferences.getBoolean("type13m_conf_examine_checksum",Config.DEFAULT_EXAMINE_CHECKSUM);
		SEND_INITIATION  =preferences.getBoolean("type13m_conf_send_initiation",Config.DEFAULT_SEND_INITIATION);
		SEND_POSTRESULT  =preferences.getBoolean("type13m_conf_send_postresult",Config.DEFAULT_SEND_POSTRESULT);
		MyLog.d("Config",String.format("HTTP_RETRY:%d", HTTP_RETRY));
		MyLog.d("Config",String.format("ACK_DELAY :%d", ACK_DELAY));
		MyLog.d("Config",String.format("RESP_DELAY:%d",RESP_DELAY));
		MyLog.d("Config","PSEUDO_RESP:"+PSEUDO_RESP);
		MyLog.d("Config",String.format("ARREST_RESPONSE:%s",ARREST_RESPONSE?"yes":"no"));
		MyLog.d("Config",String.format("EXAMINE_CHECKSUM:%s",EXAMINE_CHECKSUM?"yes":"no"));
		MyLog.d("Config",String.format("SEND_INITIATION:%s", SEND_INITIATION?"yes":"no"));
		MyLog.d("Config",String.format("SEND_POSTRESULT:%s", SEND_POSTRESULT?"yes":"no"));
	}
	/**
	 * The private constructor prevents instantiation, since every member is static.
	 */
	private Config(){}
}
