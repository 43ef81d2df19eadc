/*
 * Drives the Preferences screen under Robolectric by tapping its list rows, typing into each row's
 * edit dialog and checking the default shared preferences, the row summaries and the service start
 * that follow. The single test walks the server URL, maintenance URL, auto-maintenance seconds and
 * restart rows in order. Each step builds on the stored values the previous step left behind.
 */
package jp.co.ralvivia.rd.dispaudio.app.helpnet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.EditTextPreference;
import android.preference.PreferenceManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {

    /**
     * Both fields are set up anew for each test instance; prefs is the default store the screen
     * writes to, so results are read back from it.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    private Preferences screen;

    /** Taps the setting at position, types text into its dialog and presses OK. */
    private EditTextPreference type(int position, String key, String text) {
        // The position is a row index in the screen's list, so 0 to 3 depend on the screen's row
        // order; reordering the rows breaks these taps.
        screen.getListView().performItemClick(null, position, 0);
        // The looper must idle before findPreference and getDialog, or the edit dialog has not
        // been shown yet.
        ShadowLooper.idleMainLooper();
        EditTextPreference pref = (EditTextPreference) screen.findPreference(key);
        pref.getEditText().setText(text);
        ((AlertDialog) pref.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling again lets the change handlers triggered by OK run before the caller asserts on
        // prefs or summaries.
        ShadowLooper.idleMainLooper();
        return pref;
    }

    @Test
    public void settingsWriteTheServerUrlsMainteDateAndRestart() throws Exception {
        // These values are stored before the activity is built, so the initial summary shows the
        // stored help_url, and the later steps show that the next URLs are cleared.
        prefs.edit().putString("help_url", "https://old.example/help").putString("help_next_url", "https://next.example/help")
                .putString("mainte_next_url", "https://next.example/mainte").commit();
        screen = Robolectric.buildActivity(Preferences.class).setup().get();
        ShadowLooper.idleMainLooper();
        assertEquals("https://old.example/help", screen.findPreference("server_url").getSummary());

        // An empty server URL falls back to the built-in one.
        EditTextPreference server = type(0, "server_url", "");
        assertEquals(HelpNetManager.SERVER_URL_FALLBACK, prefs.getString("help_url", null));
        assertFalse(prefs.contains("help_next_url"));
        assertEquals(HelpNetManager.SERVER_URL_FALLBACK, server.getSummary());

        // help_next_url is stored again so the second entry proves the clearing a second time, not
        // just that the key stays absent.
        prefs.edit().putString("help_next_url", "https://next.example/help").commit();
        type(0, "server_url", "127.0.0.1:8443/emg");
        assertEquals("http://127.0.0.1:8443/emg", prefs.getString("help_url", null));
        assertFalse(prefs.contains("help_next_url"));
        assertEquals("http://127.0.0.1:8443/emg", server.getSummary());

        EditTextPreference mainte = type(1, "mainte_url", "127.0.0.1:8443/mainte");
        assertEquals("http://127.0.0.1:8443/mainte", prefs.getString("mainte_url", null));
        assertFalse(prefs.contains("mainte_next_url"));
        assertEquals("http://127.0.0.1:8443/mainte", mainte.getSummary());
        type(1, "mainte_url", "");
        assertEquals(HelpNetManager.MAINTE_URL_FALLBACK, prefs.getString("mainte_url", null));

        // now is read before typing, so a due time of now plus 60 s lands in the 58 to 70 s
        // window, with room for clock rounding and the run's own delay.
        long now = new Date().getTime();
        EditTextPreference sec = type(2, "auto_mente_sec", "60");
        String date = prefs.getString("mainte_date", "");
        // mainte_date is parsed with the same pattern it is shown in; the summary check below
        // confirms that the row displays this exact string.
        long due = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.getDefault()).parse(date).getTime();
        assertTrue(date, due >= now + 58000 && due <= now + 70000);
        assertEquals(date, sec.getSummary());
        // This is the start that the seconds entry caused; it must target HelpNetService with the
        // auto-maintenance flag set.
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(new ComponentName(app, HelpNetService.class), start.getComponent());
        assertTrue(start.getBooleanExtra(HelpNetService.EXTRA_AUTO_MAINTE, false));

        // Unticking restart_after_kill: HelpNetService no longer asks to be restarted.
        screen.getListView().performItemClick(null, 3, 0);
        ShadowLooper.idleMainLooper();
        // The default of true means a false result can only come from a stored false.
        assertFalse(prefs.getBoolean("restart_after_kill", true));
        // The service is created with the same start intent, so onStartCommand reads the restart
        // setting that was just stored.
        HelpNetService service = Robolectric.buildService(HelpNetService.class, start).create().get();
        assertEquals(Service.START_NOT_STICKY, service.onStartCommand(start, 0, 1));
    }
}
