/*
 * Shows and handles the settings screen. When the user edits the server entry, the maintenance URL
 * or the auto-maintenance interval, the listener turns the raw input into stored URLs or a
 * next-maintenance time in the default shared preferences, then refreshes the summaries. The
 * listener is registered only between onStart and onStop. mIsExec keeps writes made during that
 * handling from being handled a second time.
 */
package jp.co.ralvivia.rd.dispaudio.app.helpnet;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import jp.ne.taldevo.helpcall.R;

/**
 * 設定アクティビティクラス
 * 
 */
public class Preferences extends PreferenceActivity implements
		OnSharedPreferenceChangeListener {

	public static final String SERVER_URL_KEY = "server_url";
	public static final String MAINTE_URL_KEY = "mainte_url";
	public static final String AUTO_MAINTE_KEY = "auto_mente_sec";
	public static final String AUTOCALL = "autocall";
	public static final String RESTART_AFTER_KILL = "restart_after_kill";
	private static final String KEY_HELP_URL = "help_url";
	private static final String KEY_HELP_NEXT_URL = "help_next_url";
	private static final String KEY_MAINTE_URL = "mainte_url";
	private static final String KEY_MAINTE_NEXT_URL = "mainte_next_url";
	private static final String KEY_MAINTE_DATE = "mainte_date";
	private static final String KEY_CHANGE_DATE = "change_date";
	/**
	 * The pattern gives the date, a literal 'T', the time and a numeric zone offset such as +0900.
	 */
	private static final SimpleDateFormat mDateFmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ",Locale.getDefault());
	private SharedPreferences mPrefs;
	private EditTextPreference mServerUrlPref;
	private EditTextPreference mMainteUrlPref;
	private EditTextPreference mMainteDatePref;
	/**
	 * True while onSharedPreferenceChanged is handling a change. The commits and setText calls
	 * made during that handling fire the listener again, and this flag turns those nested calls
	 * into no-ops.
	 */
	private boolean mIsExec = false;

	public Preferences() {
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
		
		PreferenceManager prefMgr = getPreferenceManager();
		mPrefs = prefMgr.getSharedPreferences();
		mServerUrlPref = (EditTextPreference) prefMgr
				.findPreference(SERVER_URL_KEY);
		mMainteUrlPref = (EditTextPreference) prefMgr
				.findPreference(MAINTE_URL_KEY);
		mMainteDatePref = (EditTextPreference) prefMgr
				.findPreference(AUTO_MAINTE_KEY);
		
		// Uses the three preferences found above without null checks, so their keys must exist in
		// R.xml.preferences.
		updatePreferenceDisplay();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Registered in onStart and removed in onStop, so edits are handled only while the screen
		// is visible.
		mPrefs.registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		mPrefs.unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Refreshes on each return so the summaries show the values stored while the screen was
		// away.
		updatePreferenceDisplay();
	}

	@Override
	public void onSharedPreferenceChanged(
		final SharedPreferences prefs, final String key) {
		if(mIsExec) {
			return;
		}
		try{
			mIsExec = true;
			// The server entry takes either a number, which picks a numbered path under the base
			// URL, or any other text, which is taken as a full server URL; an empty entry resets
			// to the fallback.
			if (SERVER_URL_KEY.equals(key)) {
				// 末尾の"/"を除いたサーバURL
				String help = "http://web02.example:49155/";
				String mainte = "http://web02.example:49155/";
				int portNo = -1;
				// Strips the trailing slash so a number can be appended; the slash is added back
				// further down.
				help = help.substring(0,help.length()-1);
				mainte = mainte.substring(0,mainte.length()-1);
				String hostStr = mPrefs.getString(SERVER_URL_KEY, "");
				if (TextUtils.isEmpty(hostStr)) {
					portNo=0;
				}else{
				//ポート番号の場合
				try{
					// A numeric entry keeps the base URLs. Non-numeric text lands in the catch and
					// leaves portNo at -1, so both branches below are skipped.
					portNo = Integer.parseInt(hostStr);
				}catch(NumberFormatException e){
					//ポートではないが受付
					if(hostStr.indexOf(":/")<0){
						hostStr="http://"+hostStr;
					}
					help = hostStr;
					mainte = null;
				}
				}
				// Zero comes from an empty entry, and also from an entered "0", which parses to
				// zero and likewise resets to the fallback.
				if(portNo==0){
					help=HelpNetManager.SERVER_URL_FALLBACK;
					mainte=null;
				}else if(portNo>0){
					//ポート転送のみ受け付ける
					switch(portNo){
					 default:
							break;
					 case 3022:
							portNo=3;
							break;
					case 503:
						portNo = 4;
						break;
					case 302:
						portNo = 2;
						break;
					}
					// After mapping, any value above 9 (e.g. 8080) ends handling with nothing
					// saved; the finally block still clears mIsExec.
					if(portNo>9){
						return;
					}
					String slash = "/";
					// Only numbers from 2 up get a suffix. Entering 302 gives the base plus "2/",
					// while 1 just restores the base with its slash.
					if(portNo>1){
						help = help+portNo;
						mainte = mainte+portNo;
					}
					help = help+slash;
					mainte = mainte+slash;
				}
	
				SharedPreferences defaultPrefs = PreferenceManager
						.getDefaultSharedPreferences(this);
				Editor editor = defaultPrefs.edit();
				editor.putString(KEY_HELP_URL, help);
				// Putting null removes the next-URL entry alongside writing the new URL.
				editor.putString(
						KEY_HELP_NEXT_URL,
						null);
				// Null here means the maintenance URL stays as stored.
				if(mainte !=null){
				editor.putString(KEY_MAINTE_URL, mainte);
				editor.putString(
						KEY_MAINTE_NEXT_URL,
						null);
				}
				// commit writes synchronously, so updatePreferenceDisplay reads the new values
				// right after.
				editor.commit();
				updatePreferenceDisplay();
			} else if (MAINTE_URL_KEY.equals(key)) {
				String mainte_url = mPrefs.getString(MAINTE_URL_KEY, "");
				if(TextUtils.isEmpty(mainte_url)){
					mainte_url = HelpNetManager.MAINTE_URL_FALLBACK;
				}else{
					// Same scheme rule as the server entry; an empty entry was replaced with the
					// fallback above.
					if(mainte_url.indexOf(":/")<0){
						mainte_url="http://"+mainte_url;
					}
				}
				SharedPreferences defaultPrefs = PreferenceManager
						.getDefaultSharedPreferences(this);
				Editor editor = defaultPrefs.edit();
				editor.putString(KEY_MAINTE_URL, mainte_url);
				editor.putString(
						KEY_MAINTE_NEXT_URL,
						null);
				editor.commit();
				updatePreferenceDisplay();
			}else if(AUTO_MAINTE_KEY.equals(key)){
				int mainteSec;
				try{
					mainteSec = Integer.parseInt(mPrefs.getString(AUTO_MAINTE_KEY, ""));
					// Zero or a negative value falls back to 86400 seconds. Non-numeric input ends
					// handling with nothing saved and no service started.
					if(mainteSec<=0){
						mainteSec=86400;
					}
				}catch(Exception e){
					return;
				}
				SharedPreferences defaultPrefs = PreferenceManager
						.getDefaultSharedPreferences(this);
				Editor editor = defaultPrefs.edit();
				// The next maintenance time is now plus the interval, e.g. 3600 gives one hour
				// ahead.
				Calendar cal = Calendar.getInstance(Locale.JAPAN);
				cal.add(Calendar.SECOND, mainteSec);
				Date date = cal.getTime();
				
				editor.putString(KEY_MAINTE_DATE, mDateFmt.format(date));
				editor.commit();
				updatePreferenceDisplay();
				Intent intent = new Intent(this,HelpNetService.class);
				intent.putExtra(HelpNetService.EXTRA_AUTO_MAINTE, true);
				// Starts the service in the foreground with the auto-maintenance flag, only after
				// the new time is committed.
				ContextCompat.startForegroundService(this,intent);
			}
		}finally{
			mIsExec = false;	
		}
	}
	/**
	 * Copies the stored URLs into both the summaries and the edit fields, using the HelpNetManager
	 * fallbacks when unset. The maintenance-date summary stays blank until a date is stored.
	 */
	private void updatePreferenceDisplay() {
		SharedPreferences defaultPrefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		String help = defaultPrefs.getString(KEY_HELP_URL,
				HelpNetManager.SERVER_URL_FALLBACK);
		String mainte = defaultPrefs.getString(KEY_MAINTE_URL,
				HelpNetManager.MAINTE_URL_FALLBACK);
		mServerUrlPref.setSummary(help);
		mMainteUrlPref.setSummary(mainte);
		String mainte_date = defaultPrefs.getString(KEY_MAINTE_DATE,
				"");
		mMainteDatePref.setSummary(mainte_date);
		// setText persists the value and notifies listeners, which is why calls made inside the
		// listener depend on mIsExec.
		mServerUrlPref.setText(help);
		mMainteUrlPref.setText(mainte);
				
	}
}
