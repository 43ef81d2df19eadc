/*
 * Debug preference screen that notes whether any setting changed while it was visible. When it is
 * left, it reloads the configuration and broadcasts an update-config request to the service.
 */
package jp.ne.taldevo.helpcall.type13m.tester;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.util.Log;

import jp.ne.taldevo.helpcall.R;
import jp.ne.taldevo.helpcall.type13m.Config;
import jp.ne.taldevo.helpcall.type13m.HelpCallService;
import jp.ne.taldevo.helpcall.type13m.TestFunction;

public class DebugSettingActivity extends PreferenceActivity implements
        SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Reset on each resume and set by the listener; it decides whether onPause pushes the new
     * configuration.
     */
    boolean changed = false;

    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.type13m_debug_conf_pref);
    }

    @Override
    public void onResume() {
        super.onResume();
        changed = false;
        // Registered only while visible, so changes made elsewhere do not set the flag.
        getPreferenceScreen().getSharedPreferences()
        .registerOnSharedPreferenceChangeListener(this);
    }
    @Override
    public void onPause() {
        super.onPause();
        Log.d(getClass().getSimpleName(), "onPause invoked.");
        getPreferenceScreen().getSharedPreferences()
        .unregisterOnSharedPreferenceChangeListener(this);
        // Config is reloaded before the broadcast so the receiver sees the new values; setPackage
        // limits delivery to receivers in that package.
        if( changed ){
            Log.d(getClass().getSimpleName(), "Configration is changed.");
            Config.updateConfig(this);
            Intent intent = new Intent()
            .setAction(HelpCallService.ACTION_TESTUIACTV)
            .setPackage("jp.ne.taldevo.helpcall")
            .putExtra("func", TestFunction.UPDATE_CONFIG);
            getBaseContext().sendBroadcast(intent);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        Log.d(getClass().getSimpleName(), "onSharedPreferenceChanged invoked.");
        changed = true;
    }
}
