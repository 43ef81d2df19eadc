/*
 * Runs TestActivity under Robolectric with a real HelpCallService and drives it through its
 * options menu, button rows and view pager. The tests pick a Bluetooth device through
 * DeviceListActivity and check that a preset reaches that device as an ACP request frame. They
 * also post a frame to an HTTP push URL, change and reset debug settings through
 * DebugSettingActivity and Config, and check the pages and the menu. Helpers find menu items,
 * buttons and page texts by their text. requestMessage and upload check a frame's header and
 * checksum and extract its JSON.
 */
package jp.ne.taldevo.helpcall.type13m.tester;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import jp.ne.taldevo.helpcall.AppHost;
import jp.ne.taldevo.helpcall.HelpCallActivity;
import jp.ne.taldevo.helpcall.R;
import jp.ne.taldevo.helpcall.type13m.Config;
import jp.ne.taldevo.helpcall.type13m.HeadUnit;
import jp.ne.taldevo.helpcall.type13m.HelpCallService;
import jp.ne.taldevo.helpcall.type13m.acp.BluetoothConnector;
import jp.ne.taldevo.helpcall.type13m.acp.Frame;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import stubs.server.StubServer;

/** The tester (J12, J13): TestActivity driven through its menu and buttons against HelpCallService. */
@RunWith(RobolectricTestRunner.class)
public class TesterTest {

    /**
     * The first five message bytes of the upload request that both the device and the push URL
     * receive; UTF-8 JSON follows them.
     */
    private static final byte[] OID_HELPNET_UPLOAD = { 0x04, (byte) 0x80, 0x01, 0x00, 0x00 };
    /**
     * The address of the only bonded device in the first test.
     */
    private static final String DEVICE = "00:11:22:33:44:55";

    private AppHost host;
    private ActivityController<TestActivity> tester;
    /**
     * Set only by the first test; stop closes it before the service is destroyed.
     */
    private InputStream deviceIn;

    @Before
    public void startTester() throws Exception {
        // Clears HeadUnit state left by earlier tests.
        HeadUnit.reset();
        host = new AppHost().grantPermissions();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // setup() takes the activity through create, start and resume.
        tester = Robolectric.buildActivity(TestActivity.class).setup();
        // Starting the services the activity requested is what sets host.call, which every test
        // and stop() rely on.
        host.deliverServiceStarts();
        assertNotNull("TestActivity starts HelpCallService", host.call);
    }

    @After
    public void stop() throws Exception {
        if (deviceIn != null) deviceIn.close();   // the device goes away: the service's writes no longer block
        // The activity is destroyed before the service.
        tester.destroy();
        host.call.destroy();
    }

    @Test
    public void chosenDeviceIsConnectedToAndGetsPresetAsAcpFrame() throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(DEVICE);
        // Makes this the only bonded device.
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));

        // The device's end of the RFCOMM link: Robolectric's shared socket, told which device it reaches.
        BluetoothSocket socket = device.createRfcommSocketToServiceRecord(UUID.fromString("e1c8b595-8930-4658-bc91-b5ab9cb7461a"));
        ReflectionHelpers.setField(socket, "mDevice", device);
        // The sink yields what the service writes into the socket.
        deviceIn = shadowOf(socket).getOutputStreamSink();

        // Opens device selection, which the activity starts for a result.
        select("端末検索");
        ShadowActivity shadow = shadowOf(tester.get());
        Intent request = shadow.getNextStartedActivityForResult().intent;
        // Builds the list activity from the intent the tester sent, as the system would.
        ActivityController<DeviceListActivity> list = Robolectric.buildActivity(DeviceListActivity.class, request).setup();
        ListView view = (ListView) ((ViewGroup) list.get().findViewById(android.R.id.content)).getChildAt(0);
        // Clicking item 0 picks the device and finishes the list with a result.
        view.performItemClick(view.getAdapter().getView(0, null, view), 0, 0);
        assertTrue(list.get().isFinishing());
        // Hands that result back to TestActivity.
        shadow.receiveResult(request, shadowOf(list.get()).getResultCode(), shadowOf(list.get()).getResultIntent());
        ShadowLooper.idleMainLooper();

        // The service's connector dials out to the chosen device.
        BluetoothConnector connector = ReflectionHelpers.getField(host.call.get(), "connector");
        long deadline = System.currentTimeMillis() + 5000;
        // The connection completes off the test thread, so the test polls for up to 5 s.
        while (connector.getState() != BluetoothConnector.STATE_CONNECTED) {
            if (System.currentTimeMillis() > deadline) fail("not connected to " + DEVICE);
            Thread.sleep(10);
        }
        assertTrue(socket.isConnected());
        ShadowLooper.idleMainLooper();

        // Row 1's "200" button sends the preset upload to the connected device.
        button(1, "200").performClick();
        ShadowLooper.idleMainLooper();

        HeadUnit unit = HeadUnit.on(socket);
        // Waits up to 10 s for the upload request on the device's side.
        HeadUnit.In frame = unit.await(HeadUnit.REQUEST, HeadUnit.OID_UPLOAD, 10000);
        assertNotNull("the device got the preset", frame);
        // requestMessage checks the frame's header and checksum, and upload checks its OID and
        // parses its JSON.
        JSONObject json = upload(requestMessage(frame.bytes));
        assertEquals("http://pd.helpnet-test.example/tester/pseudoHelpnet.php", json.getString("URL"));
        assertEquals("POST", json.getString("Method"));
    }

    @Test
    public void headUnitConnectingWhileTheChosenDeviceIsDialedKeepsItsLink() throws Exception {
        // A second address, whose socket never finishes connecting.
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:66");
        // blockConnect makes connect() hang, so the service's dial stays pending.
        shadowOf(device.createRfcommSocketToServiceRecord(UUID.fromString("e1c8b595-8930-4658-bc91-b5ab9cb7461a"))).blockConnect();
        select("端末検索");
        ShadowActivity shadow = shadowOf(tester.get());
        // Supplies the selection result directly, without building DeviceListActivity.
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra(DeviceListActivity.EXTRA_DEVICE_ADDRESS, device.getAddress()));
        ShadowLooper.idleMainLooper();   // func 1: the service dials the device, which does not answer
        BluetoothConnector connector = ReflectionHelpers.getField(host.call.get(), "connector");
        assertEquals(BluetoothConnector.STATE_CONNECTING, connector.getState());

        // The head unit connects while the dial is still pending.
        HeadUnit unit = HeadUnit.connect();   // the head unit connects first
        Thread.sleep(500);
        // After 500 ms the connector reports CONNECTED over the head unit's link.
        assertEquals(BluetoothConnector.STATE_CONNECTED, connector.getState());
        int id = unit.request(HeadUnit.concat(HeadUnit.OID_SESSION_INIT, new byte[] {-128, 1, 0, 0}));
        // The link is usable: the service ACKs a SESSION_INIT sent over it.
        assertNotNull("ACK", unit.await(HeadUnit.ACK, null, id, 5000));
    }

    @Test
    public void webSendPostsFrameToPushUrlAndLogsAnswer() throws Exception {
        // Binds loopback port 80 with a backlog of 1 and never accepts, so a connection gets no
        // answer.
        try (ServerSocket silent = new ServerSocket(80, 1, InetAddress.getLoopbackAddress())) {
            // Closes the silent socket after 3 s.
            new Thread(() -> {   // a server that takes the post and never answers, then goes away
                try {
                    Thread.sleep(3000);
                    silent.close();
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }).start();
            long start = System.currentTimeMillis();
            button(3, "ios").performClick();
            // The click returned within 1 s, so it did not wait for the server to answer.
            assertTrue("the click waited for the server", System.currentTimeMillis() - start < 1000);
        }
        // After the silent server goes away, the received-data page reports the failure.
        awaitPage("受信データ:\n通信失敗しました");

        StubServer server = new StubServer("0120000000", "http://127.0.0.1/", "http://127.0.0.1/",
                "2030-01-01T00:00:00+09:00", "2030-01-01T00:00:00+09:00");
        try {
            // The stub takes port 80 once the silent socket has been closed.
            server.startHttp(80);
            button(3, "ios").performClick();

            StubServer.Received push = server.next(5000);
            assertNotNull("push URL reached", push);
            assertEquals("POST", push.method);
            assertEquals("/tester/a2i.php/push", push.path);
            // Bytes 6 and 7 of the pushed frame hold its msg-id, which must be 2 here.
            assertEquals(2, (push.body[6] & 0xFF) << 8 | (push.body[7] & 0xFF));
            JSONObject json = upload(requestMessage(push.body));
            // The preset URL ends with '?'.
            assertEquals("http://pd.helpnet-test.example/tester/pseudoHelpnet.php?", json.getString("URL"));
            long end = System.currentTimeMillis() + 5000;
            // Polls the HTTP_REQUEST log for up to 5 s for the result line naming frame 2 and the
            // body's byte count.
            while (!ShadowLog.getLogsForTag("HTTP_REQUEST").stream().anyMatch(
                    l -> l.msg.equals("RESULT:pushed frame 2 (" + push.body.length + " bytes)"))) {
                assertTrue("answer logged", System.currentTimeMillis() < end);
                Thread.sleep(20);
            }

            // HttpQuery is used directly; setHeader takes one "Name: value" line, and the stub
            // receives it as the X-Unit header.
            new HttpQuery().setURL("http://pd.helpnet-test.example/tester/a2i.php/push").setHeader("X-Unit: 7")
                    .setPostData(Frame.makeFrameBytes(3, OID_HELPNET_UPLOAD)).exec();
            assertEquals("7", server.next(1000).header("X-Unit"));
        } finally {
            server.stop();
        }
    }

    @Test
    public void debugSettingReachesConfigAndResetRestoresDefaults() {
        // Opens DebugSettingActivity through its menu item.
        select("デバッグ設定");
        Intent intent = shadowOf(tester.get()).getNextStartedActivity();
        ActivityController<DebugSettingActivity> debug = Robolectric.buildActivity(DebugSettingActivity.class, intent).setup();
        ((EditTextPreference) debug.get().findPreference("type13m_conf_http_retry")).setText("5");
        ((CheckBoxPreference) debug.get().findPreference("type13m_conf_examine_checksum")).setChecked(false);
        debug.pause();
        ShadowLooper.idleMainLooper();   // func 7 reaches HelpCallService
        // Config's static fields now hold the edited values.
        assertEquals(5, Config.HTTP_RETRY);
        assertFalse(Config.EXAMINE_CHECKSUM);

        // The reset menu item sends func 8.
        select("デバッグ設定初期化");
        ShadowLooper.idleMainLooper();   // func 8
        assertEquals(Config.DEFAULT_HTTP_RETRY, Config.HTTP_RETRY);
        assertTrue(Config.EXAMINE_CHECKSUM);
        // The reset also rewrites the stored preference, which reads "1" afterwards.
        assertEquals("1", PreferenceManager.getDefaultSharedPreferences(host.app).getString("type13m_conf_http_retry", null));
        debug.destroy();
    }

    @Test
    public void pagesShowAndMenuReachesMainScreenAndService() {
        // ViewPager keeps only the current page and its neighbours as children, so at page 0 only
        // the first two pages exist.
        ViewPager pager = tester.get().mViewPager;
        assertEquals(Arrays.asList("受信データ:", "状態:"), pageTexts(pager));
        // Moving to page 2 creates the sent-data page.
        pager.setCurrentItem(2, false);
        ShadowLooper.idleMainLooper();
        assertTrue(pageTexts(pager).contains("送信データ:"));
        pager.setCurrentItem(3, false);   // a swipe past the sent-data page
        ShadowLooper.idleMainLooper();
        // The pager stays on the sent-data page.
        assertEquals("送信データ:", shownPage(pager));
        // The test sends the status broadcast itself, through the service's base context.
        host.call.get().getBaseContext().sendBroadcast(new Intent()   // sent as HelpCallService sends its broadcasts
                .setAction("HNDALP_HN_SERVICE").putExtra("func", 14).putExtra("text", "BT接続完了"));
        ShadowLooper.idleMainLooper();
        pager.setCurrentItem(0, false);
        ShadowLooper.idleMainLooper();
        // The status page now shows the broadcast text after its label.
        assertTrue(pageTexts(pager).contains("状態:\nBT接続完了"));

        select("通報アプリ");
        // This menu item opens HelpCallActivity.
        assertEquals(HelpCallActivity.class.getName(), shadowOf(tester.get()).getNextStartedActivity().getComponent().getClassName());
        select(host.app.getString(R.string.type13m_menu_stopserv));
        // The stop and start menu items stop and start HelpCallService.
        assertEquals(HelpCallService.class.getName(), shadowOf(host.app).getNextStoppedService().getComponent().getClassName());
        select(host.app.getString(R.string.type13m_menu_startserv));
        assertEquals(HelpCallService.class.getName(), shadowOf(host.app).getNextStartedService().getComponent().getClassName());
    }

    /** The text of the page at the pager's scroll position. */
    private static String shownPage(ViewPager pager) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            // A page is the shown one when its left edge equals the scroll offset.
            if (pager.getChildAt(i).getLeft() == pager.getScrollX()) {
                return ((TextView) ((ViewGroup) pager.getChildAt(i)).getChildAt(0)).getText().toString();
            }
        }
        // Returns null when no child sits at the scroll position.
        return null;
    }

    /** Waits up to 5 s for a page of the pager to show text. */
    private void awaitPage(String text) throws InterruptedException {
        // Each pass runs the main looper so the page can update, then sleeps 20 ms.
        for (long end = System.currentTimeMillis() + 5000; !pageTexts(tester.get().mViewPager).contains(text); Thread.sleep(20)) {
            assertTrue("a page shows " + text, System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper();
        }
    }

    private static List<String> pageTexts(ViewPager pager) {
        List<String> texts = new ArrayList<String>();
        for (int i = 0; i < pager.getChildCount(); i++) {
            // Each page is a ViewGroup whose first child is the TextView.
            texts.add(((TextView) ((ViewGroup) pager.getChildAt(i)).getChildAt(0)).getText().toString());
        }
        return texts;
    }

    /** Selects the tester's options menu item with this title. */
    private void select(String title) {
        // A fresh RoboMenu filled by the activity's own onCreateOptionsMenu, so the titles are the
        // ones the activity sets.
        Menu menu = new RoboMenu(tester.get());
        tester.get().onCreateOptionsMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            // contentEquals compares the CharSequence title by its content.
            if (title.contentEquals(item.getTitle())) {
                // Selecting the item must report it as handled.
                assertTrue(tester.get().onOptionsItemSelected(item));
                return;
            }
        }
        fail("no menu item " + title);
    }

    /** The button with this label in the given row of the tester's screen (row 0 is the text field). */
    private Button button(int row, String label) {
        // The content view's first child is the screen, and each of its children is a row.
        ViewGroup screen = (ViewGroup) ((ViewGroup) tester.get().findViewById(android.R.id.content)).getChildAt(0);
        ViewGroup buttons = (ViewGroup) screen.getChildAt(row);
        for (int i = 0; i < buttons.getChildCount(); i++) {
            View v = buttons.getChildAt(i);
            if (label.contentEquals(((Button) v).getText())) return (Button) v;
        }
        throw new AssertionError("no button " + label);
    }

    /** Checks f as one ACP request frame carrying a valid checksum option header; returns its message. */
    static byte[] requestMessage(byte[] f) {
        // The frame must start with the ACP marker.
        assertArrayEquals(new byte[] { (byte) 0xBE, (byte) 0xA1, (byte) 0xA1, (byte) 0xF7 }, Arrays.copyOf(f, 4));
        // Bytes 4 and 5 must be 1 and 0, as in the frames FrameTest builds.
        assertEquals(1, f[4]);
        assertEquals(0, f[5]);
        // The length field counts all bytes after the marker.
        assertEquals(f.length - 4, (f[10] & 0xFF) << 8 | (f[11] & 0xFF));
        // Byte 8 gives the option headers' size in 4-byte words, so 2 means they end at byte 20.
        int end = 12 + (f[8] & 0xFF) * 4;
        // The checksum option header must be the last 8 bytes of the header.
        assertArrayEquals(new byte[] { 2, 0, 0, 8 }, Arrays.copyOfRange(f, end - 8, end - 4));
        long sum = 0;
        // Summing the header together with its stored checksum folds to 0xFFFF when the checksum
        // is right.
        for (int i = 4; i < end; i += 2) sum += (f[i] & 0xFF) << 8 | (f[i + 1] & 0xFF);
        while (sum > 0xFFFF) sum = (sum & 0xFFFF) + (sum >> 16);
        assertEquals("checksum", 0xFFFF, sum);
        // The message is everything after the option headers.
        return Arrays.copyOfRange(f, end, f.length);
    }

    /** The HELPNET_UPLOAD request's JSON. */
    private static JSONObject upload(byte[] message) throws Exception {
        assertArrayEquals(OID_HELPNET_UPLOAD, Arrays.copyOf(message, 5));
        // The JSON follows the five OID bytes and is decoded as UTF-8.
        return new JSONObject(new String(message, 5, message.length - 5, "UTF-8"));
    }
}
