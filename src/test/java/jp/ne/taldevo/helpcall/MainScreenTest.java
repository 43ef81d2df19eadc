/*
 * Checks HelpCallActivity's main screen through AppHost, which creates the services the app starts
 * or binds. The tests cover permission refusal and grant, the Bluetooth enable request, the status
 * panel driven by HelpNetService's manager and by HelpCallService broadcasts, and the HelpNet
 * button. Dialog clicks and broadcasts idle the main looper before checking, so posted work has
 * run. Panel reads the message, progress, cancel and HelpNet views and asserts the two states they
 * take: a status message, or the information text.
 */
package jp.ne.taldevo.helpcall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.lang.reflect.Field;

import jp.co.ralvivia.rd.dispaudio.app.helpnet.ConnectingDialog;
import jp.co.ralvivia.rd.dispaudio.app.helpnet.ConnectingDialog.DlgLay;
import jp.co.ralvivia.rd.dispaudio.app.helpnet.ExecOnActivity;
import jp.co.ralvivia.rd.dispaudio.app.helpnet.HelpNetManager;
import jp.co.ralvivia.rd.dispaudio.app.helpnet.HelpNetService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** J1: the main screen's permission, Bluetooth and panel branches. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /**
     * Request code handed back with each simulated permission result.
     */
    private static final int REQUEST_CODE_PERMISSIONS = 1001;

    @Test
    public void permissionRefused_noServices_dialogFinishesOrOpensSettings_grantStartsOnResume() {
        // Permissions are not granted, so launching must neither start the call service nor bind,
        // and must post the permission notice under the app-name notification ID.
        AppHost host = new AppHost().prepareHelpNetService().launch();
        HelpCallActivity activity = host.activity.get();

        assertNull(host.call);
        assertTrue(shadowOf(host.app).getBoundServiceConnections().isEmpty());
        NotificationManager nm = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(host.app.getString(R.string.type13m_notice_permission_mes),
                shadowOf(nm).getNotification(R.string.type13m_app_name).extras.getString("android.text"));
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.BLUETOOTH_CONNECT, asked[0]);

        // Refused: the dialog's Settings button opens the app's settings page and finishes.
        shadowOf(activity).clearNextStartedActivities();
        refuse(activity, asked);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        click(dialog, AlertDialog.BUTTON_NEUTRAL);
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals(Uri.parse("package:" + host.app.getPackageName()), settings.getData());
        assertTrue(activity.isFinishing());

        // Refused again on a new screen: OK finishes.
        AppHost second = new AppHost().launch();
        shadowOf(second.activity.get()).clearNextStartedActivities();
        refuse(second.activity.get(), asked);
        click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        assertTrue(second.activity.get().isFinishing());
        // OK only finishes; unlike the neutral button it starts no activity.
        assertNull(shadowOf(second.activity.get()).getNextStartedActivity());

        // Granted: the next resume starts and binds the services.
        AppHost third = new AppHost().prepareHelpNetService().launch();
        // The shadow grant comes before the result, so the later resume sees the permissions as
        // granted.
        third.grantPermissions();
        third.activity.get().onRequestPermissionsResult(REQUEST_CODE_PERMISSIONS, asked,
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        // The result alone starts nothing; services start on the following resume.
        assertNull(third.call);
        third.activity.pause().resume();
        // Starts are only recorded by Robolectric, so they must be handed to the services before
        // call exists.
        third.deliverServiceStarts();
        assertNotNull(third.call);
        assertEquals(HelpNetManager.STATE_NO_CONNECTION_WITH_HEAD_UNIT, third.net.get().getHelpNetState());
        // Exactly one connection, to the HelpNetService prepared above.
        assertEquals(1, shadowOf(third.app).getBoundServiceConnections().size());
    }

    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Runs handlers the button posted before the caller asserts.
        ShadowLooper.idleMainLooper();
    }

    private static void refuse(Activity activity, String[] asked) {
        activity.onRequestPermissionsResult(REQUEST_CODE_PERMISSIONS, asked,
                new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void bluetoothOff_asksOnce_finishDialogWhenStillOff() {
        // Permissions are granted but Bluetooth is off, so launching asks to enable it.
        AppHost host = new AppHost().grantPermissions().prepareHelpNetService().launch();
        HelpCallActivity activity = host.activity.get();

        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.getAction());
        // A second resume while the request is pending must not ask again.
        host.activity.pause().resume();
        ShadowLooper.idleMainLooper();
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        // The request returns with Bluetooth still off.
        host.activity.pause();
        // The result arrives between pause and resume, and the resume then finds Bluetooth still
        // off.
        shadowOf(activity).receiveResult(request, Activity.RESULT_CANCELED, null);
        host.activity.resume();
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(host.app.getString(R.string.dialog_mes_confirm_finish),
                shadowOf(dialog).getMessage().toString());
        click(dialog, AlertDialog.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void bluetoothTurnedOnByRequest_noFinishDialog() {
        AppHost host = new AppHost().grantPermissions().prepareHelpNetService().launch();
        HelpCallActivity activity = host.activity.get();
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;

        host.activity.pause();
        // Bluetooth is turned on before the result arrives, so the resume finds it enabled and
        // shows no finish dialog.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, null);
        host.activity.resume();
        ShadowLooper.idleMainLooper();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void panelFollowsHelpNetService() throws Exception {
        AppHost host = new AppHost().grantPermissions().prepareHelpNetService().launch();
        HelpCallActivity activity = host.activity.get();
        // Events are fed to the manager directly because no head-unit socket exists here.
        HelpNetManager manager = manager(host.net.get());
        Panel panel = new Panel(activity);
        panel.assertInformation();

        // The head unit connects: the service shows the connecting panel on the activity.
        manager.onHeadUnitConnected();
        ShadowLooper.idleMainLooper();
        panel.assertShows(R.string.dialog_mes_connectiong, true, false);

        // The other layouts, as the manager's handler shows them on the ExecOnActivity it holds.
        ExecOnActivity eoa = activity;
        final boolean[] decided = new boolean[1];
        eoa.showDialog(DlgLay.LAY_CANCELABLE, new ConnectingDialog.Listener() {
            @Override
            public void onCancelDecided() {
                decided[0] = true;
            }
        });
        panel.assertShows(R.string.dialog_mes_connectiong, true, true);
        // Cancel asks for confirmation first; the negative button leaves the listener uncalled,
        // and the positive button calls it.
        panel.cancel.performClick();
        click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEGATIVE);
        assertFalse(decided[0]);
        panel.cancel.performClick();
        click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        assertTrue(decided[0]);

        eoa.showDialog(DlgLay.LAY_CANCELING, null);
        panel.assertShows(R.string.canceling, true, false);
        eoa.showDialog(DlgLay.LAY_CANCELED, null);
        panel.assertShows(R.string.canceled, false, false);
        eoa.showDialog(DlgLay.LAY_CONNECT_FAILED, null);
        // Once cancel or connect failure ends the attempt, the panel shows no progress or cancel,
        // but the HelpNet button stays disabled.
        panel.assertShows(R.string.dialog_mes_error_connect, false, false);

        // The head unit goes away: back to the information text.
        manager.onHeadUnitDisconnected();
        ShadowLooper.idleMainLooper();
        panel.assertInformation();
        // After disconnection the service is back in the no-connection state.
        assertEquals(HelpNetManager.STATE_NO_CONNECTION_WITH_HEAD_UNIT, host.net.get().getHelpNetState());
    }

    @Test
    public void helpnetButtonOpensHelpnetUrlInBrowser() {
        AppHost host = new AppHost().grantPermissions().prepareHelpNetService().launch();
        HelpCallActivity activity = host.activity.get();
        Uri url = Uri.parse(host.app.getString(R.string.helpnet_url));
        // Registers an activity that takes VIEW for the URL's scheme, so the button's intent has
        // somewhere to resolve.
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Browser");
        shadowOf(host.app.getPackageManager()).addActivityIfNotPresent(browser);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(url.getScheme());
        shadowOf(host.app.getPackageManager()).addIntentFilterForActivity(browser, filter);
        // Clears earlier starts so the VIEW intent is the next one read.
        shadowOf(activity).clearNextStartedActivities();

        activity.findViewById(R.id.toHelpnetButton).performClick();
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(url, view.getData());
    }

    @Test
    public void helpCallServiceBroadcastsMovePanel() {
        AppHost host = new AppHost().grantPermissions().prepareHelpNetService().launch();
        Panel panel = new Panel(host.activity.get());

        // Each of three func codes ends the sequence and returns the panel to the information
        // text, and each is checked from a fresh start.
        for (int end : new int[] {103, 104, 105}) {
            broadcast(host, 101);
            panel.assertShows(R.string.dialog_mes_connectiong, true, false);
            broadcast(host, 102);
            panel.assertShows(R.string.dialog_mes_sending, true, false);
            broadcast(host, end);
            panel.assertInformation();
        }
    }

    /** Sends the broadcast HelpCallService sends to the main screen. */
    private static void broadcast(AppHost host, int func) {
        // Sent to the app's own package with a func code and a text extra.
        host.app.sendBroadcast(new Intent("HNDALP_HN_SERVICE").setPackage(host.app.getPackageName())
                .putExtra("func", func).putExtra("text", "E"));
        ShadowLooper.idleMainLooper();
    }

    /**
     * The manager the service made in onCreateExec; the service calls its onHeadUnitConnected and
     * onHeadUnitDisconnected when the head unit's socket is accepted and closed.
     */
    private static HelpNetManager manager(HelpNetService service) throws Exception {
        // Reads the private field by reflection, so renaming it breaks this lookup at run time.
        Field field = HelpNetService.class.getDeclaredField("mHelpNetManager");
        field.setAccessible(true);
        return (HelpNetManager) field.get(service);
    }

    /** The panel's views on R.layout.main. */
    private static final class Panel {
        final Activity activity;
        final TextView message;
        final View progress;
        final Button cancel;
        final Button helpnet;

        Panel(Activity activity) {
            this.activity = activity;
            message = activity.findViewById(R.id.messageText);
            progress = activity.findViewById(R.id.progressBar);
            cancel = activity.findViewById(R.id.cancelButton);
            helpnet = activity.findViewById(R.id.toHelpnetButton);
        }

        void assertShows(int text, boolean progressShown, boolean cancelShown) {
            ShadowLooper.idleMainLooper();
            assertEquals(activity.getString(text), message.getText().toString());
            assertEquals(progressShown, progress.getVisibility() == View.VISIBLE);
            assertEquals(cancelShown, cancel.getVisibility() == View.VISIBLE);
            // The HelpNet button is disabled whenever a status message is shown.
            assertFalse(helpnet.isEnabled());
        }

        void assertInformation() {
            ShadowLooper.idleMainLooper();
            assertEquals(activity.getString(R.string.information), message.getText().toString());
            // INVISIBLE rather than GONE, so the layout keeps their space.
            assertEquals(View.INVISIBLE, progress.getVisibility());
            assertEquals(View.INVISIBLE, cancel.getVisibility());
            assertTrue(helpnet.isEnabled());
        }
    }
}
