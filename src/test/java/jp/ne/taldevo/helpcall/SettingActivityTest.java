/*
 * Checks under Robolectric that the settings screen seeds an empty target_bt_name with a default
 * name in its edit box, and that pressing OK on that preference's dialog writes the typed name
 * back to the default shared preferences.
 */
package jp.ne.taldevo.helpcall;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.EditTextPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {

    @Test
    public void showsTargetNameSeededWhenEmptyAndStoresWhatIsTyped() {
        SharedPreferences prefs = android.preference.PreferenceManager
                .getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // The stored name is emptied before the activity is built, so the screen must take its
        // seeding path; commit writes it at once.
        prefs.edit().putString("target_bt_name", "").commit();

        SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        // Clicking list position 0 opens the first preference's dialog, which only appears once
        // the main looper has run.
        activity.getListView().performItemClick(null, 0, 0);
        ShadowLooper.idleMainLooper();
        EditTextPreference pref = (EditTextPreference) activity.findPreference("target_bt_name");
        assertEquals("taldevo", pref.getEditText().getText().toString());

        pref.getEditText().setText("HU-2");
        ((AlertDialog) pref.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("HU-2", prefs.getString("target_bt_name", null));
    }
}
