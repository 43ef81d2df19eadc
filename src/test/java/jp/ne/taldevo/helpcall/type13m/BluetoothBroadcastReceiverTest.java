/*
 * Plays Android's Bluetooth broadcasts against the app's receivers through one AppHost per test.
 * The first test follows an adapter ON, a quick OFF and ON, and a final OFF, counting
 * HelpCallService starts and BT_EVENT broadcasts by func and reading HelpNetService's accept task
 * by reflection; its real sleeps are what the delayed func 201 needs. The second checks that
 * registerSelf receives the adapter state and ACL link broadcasts in the order they were sent.
 */
package jp.ne.taldevo.helpcall.type13m;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jp.co.ralvivia.rd.dispaudio.app.helpnet.HelpNetService;
import jp.ne.taldevo.helpcall.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class BluetoothBroadcastReceiverTest {

    private final AppHost host = new AppHost().grantPermissions();
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

    /** Plays Android: the adapter changes state and the system broadcasts it. */
    private void turn(int state) {
        shadowOf(adapter).setState(state);
        host.app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, state));
        ShadowLooper.idleMainLooper();
    }

    /**
     * The shadow's list keeps every start since the test began, so the counts are cumulative.
     */
    private int starts(Class<?> service) {
        int n = 0;
        for (Intent i : shadowOf(host.app).getAllStartedServices()) {
            n += service.getName().equals(i.getComponent().getClassName()) ? 1 : 0;
        }
        return n;
    }

    private int btEvents(int func) {
        int n = 0;
        // Counts over a copy of the recorded broadcasts, taken when the count begins.
        for (Intent i : new ArrayList<>(shadowOf(host.app).getBroadcastIntents())) {
            n += Action.BT_EVENT.equals(i.getAction()) && i.getIntExtra("func", 0) == func ? 1 : 0;
        }
        return n;
    }

    /**
     * Polls every 100 ms and idles the main looper each time, so work posted to it can run;
     * returns the condition's final value, false on timeout.
     */
    private boolean waitFor(java.util.function.BooleanSupplier done, long millis) throws InterruptedException {
        long end = System.nanoTime() + millis * 1_000_000L;
        while (!done.getAsBoolean() && System.nanoTime() < end) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
        return done.getAsBoolean();
    }

    /**
     * The limit covers the real waits below, up to 9.5 s and then 12 s.
     */
    @Test(timeout = 40000)
    public void onStartsServiceOffStopsItUnlessBluetoothComesBack() throws Exception {
        ActivityManager am = host.app.getSystemService(ActivityManager.class);
        // An empty list makes the receivers see HelpCallService as not running.
        shadowOf(am).setServices(Collections.emptyList());

        // ON with nothing running: this receiver and BluetoothEventReceiver both start HelpCallService.
        turn(BluetoothAdapter.STATE_ON);
        assertEquals(2, starts(HelpCallService.class));
        // The shadow only records start intents; the first HelpNetService intent is turned into a
        // created and started service by hand.
        for (Intent i : shadowOf(host.app).getAllStartedServices()) {
            if (host.net == null && HelpNetService.class.getName().equals(i.getComponent().getClassName())) {
                host.net = Robolectric.buildService(HelpNetService.class, i).create().startCommand(0, 1);
            }
        }
        ShadowLooper.idleMainLooper();
        // A non-null accept task shows HelpNetService listening.
        Object accepting = ReflectionHelpers.getField(host.net.get(), "mAcceptTask");
        assertNotNull(accepting);

        // Android now reports HelpCallService running.
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(host.app, HelpCallService.class);
        shadowOf(am).setServices(Collections.singletonList(running));

        // OFF: HelpNetService cancels its accept; ON again at once: it accepts anew and the
        // running service gets func 200 instead of a second start.
        long off = System.nanoTime();
        turn(BluetoothAdapter.STATE_OFF);
        assertNull(ReflectionHelpers.getField(host.net.get(), "mAcceptTask"));
        turn(BluetoothAdapter.STATE_ON);
        assertNotSame(accepting, ReflectionHelpers.getField(host.net.get(), "mAcceptTask"));
        assertNotNull(ReflectionHelpers.getField(host.net.get(), "mAcceptTask"));
        assertTrue(waitFor(() -> btEvents(200) == 1, 5000));
        // The second ON adds two more HelpCallService starts to the first two.
        assertEquals(4, starts(HelpCallService.class));

        // Bluetooth came back within the delay: no func 201.
        Thread.sleep(Math.max(0, 9500 - (System.nanoTime() - off) / 1_000_000L));
        ShadowLooper.idleMainLooper();
        assertEquals(0, btEvents(201));

        // Android creates HelpCallService; OFF for good sends func 201 after the delay and it stops.
        host.deliverServiceStarts();
        assertFalse(shadowOf(host.call.get()).isStoppedBySelf());
        turn(BluetoothAdapter.STATE_OFF);
        // Allows up to 12 s for the delayed func 201 and the service stopping itself.
        assertTrue(waitFor(() -> shadowOf(host.call.get()).isStoppedBySelf(), 12000));
        assertEquals(1, btEvents(201));
    }

    @Test
    public void registerSelfTakesTheAdapterAndLinkBroadcasts() {
        final List<String> got = new ArrayList<>();
        // The subclass records each action before handing the intent to the real onReceive.
        BluetoothBroadcastReceiver receiver = new BluetoothBroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                got.add(intent.getAction());
                super.onReceive(context, intent);
            }
        };
        receiver.registerSelf(host.app);
        BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:55");
        host.app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_TURNING_ON));
        host.app.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        host.app.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        ShadowLooper.idleMainLooper();
        receiver.unregisterSelf(host.app);
        // The three actions arrive once each, in the order they were sent.
        assertEquals(List.of(BluetoothAdapter.ACTION_STATE_CHANGED, BluetoothDevice.ACTION_ACL_CONNECTED,
                BluetoothDevice.ACTION_ACL_DISCONNECTED), got);
    }
}
