/*
 * Stores two string settings. The last-connected Bluetooth value is kept in a private file named
 * "pref", and the target Bluetooth name is kept in the default shared preferences.
 * initTargetBTName seeds the target name with DEFAULT_TARGET_BT_NAME when it is missing or empty,
 * and SettingActivity calls it before loading its preference screen.
 */
package jp.ne.taldevo.helpcall;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

class PreferenceManager {

    public static final String DEFAULT_TARGET_BT_NAME = "taldevo";
    private static final String LAST_BT_CONNECTED = "bt_last_connected";
    private static final String TARGET_BT_NAME = "target_bt_name";

    static String getBTLastConnected(Context context) {
        SharedPreferences pref = context.getSharedPreferences("pref",Context.MODE_PRIVATE);
        // Returns "" when nothing has been stored.
        return pref.getString(LAST_BT_CONNECTED, "");
    }

    static boolean setBTLastConnected(Context context, String str) {
        SharedPreferences pref = context.getSharedPreferences("pref",Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(LAST_BT_CONNECTED,str.toString());
        // commit writes synchronously and reports success; str must be non-null because toString
        // is called on it.
        return editor.commit();
    }


    static void initTargetBTName(Context context){
        SharedPreferences pref = android.preference.PreferenceManager
                .getDefaultSharedPreferences(context);
        Log.d("PreferenceManager",String.format("%s %s",TARGET_BT_NAME
                ,pref.getString(TARGET_BT_NAME, null)));
        // A missing key and a stored "" both compare equal to "", so either case receives the
        // default.
        if (pref.getString(TARGET_BT_NAME, "").equals("")){
            SharedPreferences.Editor editor = pref.edit();
            editor.putString(TARGET_BT_NAME, DEFAULT_TARGET_BT_NAME);
            editor.commit();
        }
    }

    static String getTargetBTName(Context context) {
        SharedPreferences pref = android.preference.PreferenceManager
                .getDefaultSharedPreferences(context);
        // This default covers reads made before initTargetBTName has run.
        return pref.getString(TARGET_BT_NAME, DEFAULT_TARGET_BT_NAME);
    }

    static boolean setTargetBTName(Context context, String str) {
        SharedPreferences pref = android.preference.PreferenceManager
                .getDefaultSharedPreferences(context);

        SharedPreferences.Editor editor = pref.edit();
        editor.putString(TARGET_BT_NAME,str.toString());
        return editor.commit();
    }
}
