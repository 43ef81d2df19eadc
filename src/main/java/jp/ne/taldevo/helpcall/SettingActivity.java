/*
 * Preference screen that seeds the target Bluetooth name through
 * PreferenceManager.initTargetBTName, so a value exists before the preference resource is loaded.
 */
package jp.ne.taldevo.helpcall;

import android.os.Bundle;
import android.preference.PreferenceActivity;

public class SettingActivity  extends PreferenceActivity {
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PreferenceManager.initTargetBTName(this);
        addPreferencesFromResource(R.xml.pref);
    }
}
