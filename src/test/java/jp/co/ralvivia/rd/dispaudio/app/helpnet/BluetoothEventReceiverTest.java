/*
 * Robolectric tests of how HelpNetService reacts to Bluetooth link events, to being started before
 * the connect permission is granted, and to being destroyed while it accepts. The helpers read the
 * service's private fields by reflection. connect plays a head unit connecting to the accept
 * task's shadow server socket and polls until the service holds a socket. event broadcasts a
 * disconnect, passes the service start it causes on to the service, and waits for the old reader
 * thread when the link was dropped. The first test relies on that order: connect, event, then
 * checks on mBluetoothSocket and mAcceptTask.
 */
package jp.co.ralvivia.rd.dispaudio.app.helpnet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;

import jp.ne.taldevo.helpcall.AppHost;
import jp.ne.taldevo.helpcall.R;
import jp.ne.taldevo.helpcall.type13m.HelpCallService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class BluetoothEventReceiverTest {

    private final AppHost host = new AppHost().grantPermissions();
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    private final BluetoothDevice headUnit = adapter.getRemoteDevice("00:11:22:33:44:55");

    private BluetoothSocket link() {
        // mBluetoothSocket holds the current link and is null while no head unit is linked.
        return ReflectionHelpers.getField(host.net.get(), "mBluetoothSocket");
    }

    /** The head unit connects to the accept HelpNetService has open. */
    private BluetoothSocket connect() throws InterruptedException {
        // Runs queued main-looper work so the accept task and its server socket exist before they
        // are read.
        ShadowLooper.idleMainLooper();
        Object task = ReflectionHelpers.getField(host.net.get(), "mAcceptTask");
        BluetoothServerSocket server = ReflectionHelpers.getField(task, "mServerSocket");
        shadowOf(server).deviceConnected(headUnit);
        // Accepting happens off the main thread, so this polls up to 50 times at 100 ms, about 5
        // s, idling the looper each time so posted callbacks run.
        for (int i = 0; i < 50 && link() == null; i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
        assertNotNull(link());
        return link();
    }

    /**
     * Android delivers the link event to the manifest receiver; the HelpNetService start it asks
     * for goes to the running service. Returns once the service has ended the dropped link's reader.
     */
    private void event(String action, BluetoothDevice device) throws InterruptedException {
        // Read before the broadcast, since the service may clear or replace the reader once the
        // link drops.
        Thread reader = ReflectionHelpers.getField(host.net.get(), "mInputHandler");
        host.app.sendBroadcast(new Intent(action).putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                .putExtra(BluetoothAdapter.EXTRA_CONNECTION_STATE, BluetoothAdapter.STATE_DISCONNECTED));
        ShadowLooper.idleMainLooper();
        // The first start queued by the broadcast is of HelpCallService; the next one, taken on
        // the following line, is handed to the HelpNetService controller.
        assertEquals(HelpCallService.class.getName(),
                shadowOf(host.app).getNextStartedService().getComponent().getClassName());
        host.net.withIntent(shadowOf(host.app).getNextStartedService()).startCommand(0, 2);
        ShadowLooper.idleMainLooper();
        // The helper waits, up to 5 s, for the old reader thread only when the link was actually
        // dropped.
        if (link() == null) {
            reader.join(5000);
            ShadowLooper.idleMainLooper();
        }
    }

    @Test(timeout = 30000)
    public void disconnectOfTheHeadUnitDropsItsLinkAndAcceptsAgain() throws Exception {
        host.net = Robolectric.buildService(HelpNetService.class).create();
        BluetoothSocket first = connect();

        // Another device going away leaves the head unit's link alone.
        event(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED, adapter.getRemoteDevice("66:77:88:99:AA:BB"));
        // assertSame checks that the very same socket object survived, not just that some link
        // exists.
        assertSame(first, link());

        event(BluetoothDevice.ACTION_ACL_DISCONNECTED, headUnit);
        // The head unit's own ACL disconnect drops its link.
        assertNull(link());

        connect();
        // A connection-state change naming the head unit also drops the link, and a new accept
        // task is then in place, so the service listens again.
        event(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED, headUnit);
        assertNull(link());
        assertNotNull(ReflectionHelpers.getField(host.net.get(), "mAcceptTask"));
    }

    /** Started by a link event before the permission; once it is granted the next start goes foreground. */
    @Test
    public void startedWithoutThePermissionGoesForegroundOnceGranted() {
        // With the permission denied, the start caused by the ACL broadcast happens without it,
        // and no foreground notification may appear.
        shadowOf(host.app).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        host.app.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, headUnit));
        ShadowLooper.idleMainLooper();
        host.deliverServiceStarts();
        assertNull(shadowOf(host.net.get()).getLastForegroundNotification());

        host.grantPermissions();
        // After the grant, each service gets a fresh start command, and both must then show the
        // running text as their foreground notification's android.text extra.
        host.net.withIntent(new Intent(host.app, HelpNetService.class)).startCommand(0, 2);
        host.call.withIntent(new Intent(host.app, HelpCallService.class)).startCommand(0, 2);
        String running = host.app.getString(R.string.type13m_notice_running);
        assertEquals(running, shadowOf(host.net.get()).getLastForegroundNotification().extras.getString("android.text"));
        assertEquals(running, shadowOf(host.call.get()).getLastForegroundNotification().extras.getString("android.text"));
    }

    /** Destroyed with a retry of the accept queued, or while accepting: nothing listens afterwards. */
    @Test
    public void destroyEndsTheAcceptAndItsRetry() {
        // With the adapter enabled, create sets up an accept task once the main looper runs.
        shadowOf(adapter).setEnabled(true);
        host.net = Robolectric.buildService(HelpNetService.class).create();
        ShadowLooper.idleMainLooper();
        // what the accept task hands over when its accept fails: a retry is queued
        ReflectionHelpers.<AcceptBluetoothSocketTask.OnAcceptedListener>getField(host.net.get(), "mAcceptedListener")
                .onBluetoothSocketAccepted(null);
        host.net.destroy();
        // Moving the clock 11 s lets any retry queued within that time run; mAcceptTask must still
        // be null afterwards.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertNull(ReflectionHelpers.getField(host.net.get(), "mAcceptTask"));

        host.net = Robolectric.buildService(HelpNetService.class).create();
        ShadowLooper.idleMainLooper();
        BluetoothServerSocket server = ReflectionHelpers.getField(
                ReflectionHelpers.getField(host.net.get(), "mAcceptTask"), "mServerSocket");
        host.net.destroy();
        // The shadow server socket's private closed flag shows that destroy closed the socket the
        // accept was waiting on.
        assertTrue(ReflectionHelpers.<Boolean>getField(shadowOf(server), "closed"));
    }
}
