/*
 * Drives HelpCallService end to end between a simulated head unit and a local HTTPS stub server.
 * Each test starts the service, lets HeadUnit connect and waits for the service's SESSION_INIT,
 * then sends upload frames whose JSON names a URL, a method, headers and a form body. relay()
 * waits for the service's ACK, POSTRSLT and RESPONSE frames in that order and decodes the RESPONSE
 * parameter. StubServer.next shows what the service actually posted, and serviceFuncs collects the
 * func extras of the service's status broadcasts. setting() changes debug preferences, and
 * tearDown resets Config so those changes do not reach the next test.
 */
package jp.ne.taldevo.helpcall.type13m;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import jp.ne.taldevo.helpcall.AppHost;
import jp.ne.taldevo.helpcall.R;

import net.arnx.jsonic.JSON;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import stubs.server.StubServer;

/** J5/J6: the 13M relay, head unit -> HelpCallService -> HTTPS server -> head unit. */
@RunWith(RobolectricTestRunner.class)
public class RelayTest {

    /**
     * The number the stub server answers with; the first test expects it back inside the XML body
     * of the RESPONSE.
     */
    private static final String TEL_NO = "0120111222";
    /**
     * Form-encoded upload body with TEL in international form; the tests expect the server to
     * receive it as 09012345678, while S_ID arrives unchanged as 121.
     */
    private static final String BODY = "E_ID=00&SQ_NO=00&E_TIM=1970%2D01%2D01T00%3A00%3A00%2B09%3A00&TEL=819012345678"
            + "&U_ID=0110&S_ID=121&T_TYPE=C&D_TYPE=0&C_TYPE=0&S_KIND=21202100&S_KIND2=10100000&S_DVL1=0&S_DVW1=0"
            + "&S_DVL2=0&S_DVW2=0&R_KIND=02&UNIT=0&DTUM=0&FORM=1&P_NO=1&P_TIM1=1970%2D01%2D01T00%3A00%3A00%2B09%3A00"
            + "&P_LAT1=N35.33.49.53&P_LON1=E139.35.17.40&P_DIR1=238&P_SPD1=0&P_DEF1=99999";

    private StubServer server;
    private int port;
    /**
     * Set only by the test that launches the app through AppHost; tearDown destroys its service
     * only when it exists.
     */
    private AppHost host;
    /**
     * Stays null in the AppHost test, which is why tearDown checks it before destroying.
     */
    private ServiceController<HelpCallService> service;
    private HeadUnit unit;

    @Before
    public void setUp() throws Exception {
        // Clears HeadUnit state left by earlier tests before a new link is made; tearDown resets
        // it again.
        HeadUnit.reset();
        // Enables the shadow Bluetooth adapter before any service is created.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        server = new StubServer(TEL_NO, "http://127.0.0.1/", "http://127.0.0.1/",
                "2030-01-01T00:00:00+09:00", "2030-01-01T00:00:00+09:00");
        // Port 0 lets the stub pick a free port; the returned port is what url() puts into every
        // upload URL.
        port = server.startHttps(0);
    }

    @After
    public void tearDown() throws Exception {
        if (service != null) {
            service.destroy();
        }
        if (host != null && host.call != null) {
            host.call.destroy();
        }
        server.stop();
        HeadUnit.reset();
        // Runs Config.initialize again with the application, so values changed through setting()
        // do not carry into the next test.
        Config.initialize(RuntimeEnvironment.getApplication());
    }

    private void startService() throws Exception {
        // The permission is granted before the service is built, so its onCreate already has it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.BLUETOOTH_CONNECT);
        // create() and then startCommand(0, 1) run the service's onCreate and onStartCommand, with
        // flags 0 and start id 1.
        service = Robolectric.buildService(HelpCallService.class).create().startCommand(0, 1);
        connect();
    }

    /** Connects the head unit and answers the service's SESSION_INIT. */
    private void connect() throws Exception {
        unit = HeadUnit.connect();
        // Waits up to 5 s for the service to open the session with a SESSION_INIT request; the
        // test fails here if the service never sends one.
        assertNotNull("SESSION_INIT", unit.await(HeadUnit.REQUEST, HeadUnit.OID_SESSION_INIT, 5000));
    }

    private String url(String path) {
        // Adds the stub's port from setUp to the given path and query.
        return "http://pd.helpnet-test.example:" + port + path;
    }

    private static String json(String url, String body) {
        // Builds the upload JSON by plain concatenation, so body must contain no quotes.
        // Content-Length is given as 1, which is not the body's length; the first test checks that
        // the server receives the real length.
        return "{\"URL\" : \"" + url + "\", \"Method\" : \"POST\", \"MsgHdrArray\" : ["
                + "{\"MsgHdrName\" : \"User-Agent\", \"MsgHdrValue\" : \"ANY_USER_AGENT/0.0.0\"},"
                + "{\"MsgHdrName\" : \"Content-Type\", \"MsgHdrValue\" : \"application/x-www-form-urlencoded\"},"
                + "{\"MsgHdrName\" : \"Content-Length\", \"MsgHdrValue\" : \"1\"}], \"Body\" : \"" + body + "\"}";
    }

    /** Uploads json; the RESPONSE frame's JSON, after ACK and POSTRSLT. */
    @SuppressWarnings("unchecked")
    private Map<String, String> relay(String json) throws Exception {
        // upload returns the msg-id of the sent frame, and the ACK must carry the same id.
        int id = unit.upload(json);
        assertNotNull("ACK", unit.await(HeadUnit.ACK, null, id, 5000));
        HeadUnit.In postResult = unit.await(HeadUnit.REQUEST, HeadUnit.OID_POSTRSLT, 5000);
        assertNotNull("POSTRSLT", postResult);
        // POSTRSLT must carry four zero bytes at offsets 5 to 8 of its message.
        assertArrayEquals(new byte[4], Arrays.copyOfRange(postResult.message, 5, 9));
        HeadUnit.In response = unit.await(HeadUnit.REQUEST, HeadUnit.OID_RESPONSE, 5000);
        assertNotNull("RESPONSE", response);
        // The parameter is a JSON object; callers read HTTPResp and Body from it as strings.
        return (Map<String, String>) JSON.decode(response.parameter());
    }

    private List<Integer> serviceFuncs() {
        // Runs pending main-looper work, so broadcasts sent from there are recorded before they
        // are read.
        ShadowLooper.idleMainLooper();
        List<Integer> funcs = new ArrayList<Integer>();
        // Robolectric keeps every broadcast sent since the test began, so each call returns the
        // whole history and not only the new ones.
        for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if ("HNDALP_HN_SERVICE".equals(i.getAction())) {
                // -1 marks a broadcast that has no func extra.
                funcs.add(i.getIntExtra("func", -1));
            }
        }
        return funcs;
    }

    @Test
    public void uploadIsPostedAndTheAnswerGoesBackToTheHeadUnitAndTheMainScreen() throws Exception {
        host = new AppHost().grantPermissions().prepareHelpNetService().launch();
        connect();

        Map<String, String> response = relay(json(url("/tester/pseudoHelpnet.php"), BODY));
        // After the RESPONSE, no further frame is waiting at the head unit.
        assertTrue(unit.drain(0).isEmpty());

        // Takes the next request the stub recorded, waiting up to 1 s for it.
        StubServer.Received r = server.next(1000);
        assertEquals("POST", r.method);
        assertEquals("/tester/pseudoHelpnet.php", r.path);
        // The 819012345678 from the upload arrives as 09012345678.
        assertEquals("09012345678", r.fields.get("TEL"));
        assertEquals("121", r.fields.get("S_ID"));
        // The service adds a space and the app's version string after the head unit's User-Agent.
        assertEquals("ANY_USER_AGENT/0.0.0 " + host.app.getString(R.string.type13m_app_version), r.header("User-Agent"));
        // Content-Length is sent as the body's real byte count, not the 1 that json() put into the
        // upload.
        assertEquals(String.valueOf(r.body.length), r.header("Content-Length"));
        assertEquals("200", response.get("HTTPResp"));
        assertEquals("<?xml version=\"1.0\" encoding=\"Shift_JIS\"?><Result><TelNo>" + TEL_NO
                + "</TelNo><Reason>OK</Reason></Result>", response.get("Body"));

        // One relay produces the func broadcasts 101, 102 and 103, in that order.
        assertEquals(List.of(101, 102, 103), serviceFuncs());
        TextView message = host.activity.get().findViewById(R.id.messageText);
        // After the relay, the main screen's message text is the information string.
        assertEquals(host.app.getString(R.string.information), message.getText().toString());
    }

    @Test
    public void redirectsAreFollowedAndOtherAnswersAndFailuresGoBackAsTheyAre() throws Exception {
        startService();

        // The stub answers 302 here; the service follows the redirect to pseudoHelpnet.php and
        // posts the body again, with TEL converted there too.
        Map<String, String> response = relay(json(url("/tester/red.php?respcd=302"), BODY));
        // Both requests are recorded: the redirected one first, then the followed post.
        assertEquals("/tester/red.php", server.next(1000).path);
        StubServer.Received followed = server.next(1000);
        assertEquals("/tester/pseudoHelpnet.php", followed.path);
        assertEquals("09012345678", followed.fields.get("TEL"));
        assertEquals("200", response.get("HTTPResp"));
        assertTrue(response.get("Body").contains("<TelNo>" + TEL_NO + "</TelNo>"));

        response = relay(json(url("/tester/red.php?respcd=304"), BODY));
        // A 304 is not followed, and the RESPONSE reports 404.
        assertEquals("404", response.get("HTTPResp"));
        response = relay(json(url("/tester/red.php?respcd=305"), BODY));
        assertEquals("404", response.get("HTTPResp"));
        // A 305 likewise comes back as 404, carrying the stub's text.
        assertEquals("redirect 305", response.get("Body"));

        response = relay(json(url("/tester/err.php?respcd=503"), BODY));
        // An error status goes back with its code and its HTML body unchanged.
        assertEquals("503", response.get("HTTPResp"));
        assertEquals("<html><body>Error 503</body></html>", response.get("Body"));

        // With the host changed, the post does not reach the stub; HTTPResp is then empty and Body
        // holds the failure text.
        response = relay(json("http://ppd.helpnet-test.example:" + port + "/tester/pseudoHelpnet.php", BODY));
        assertEquals("", response.get("HTTPResp"));
        assertEquals("Network Down", response.get("Body"));

        // The func broadcasts of all five relays in the order they were sent; 103 appears once,
        // and only the redirect relay ended with 200.
        assertEquals(List.of(101, 102, 101, 102, 103, 101, 102, 104, 101, 102, 104, 101, 102, 104, 101, 104), serviceFuncs());
    }

    private byte[] nak(int msgId) throws Exception {
        // Waits up to 5 s for a NAK carrying msgId; the caller compares its four message bytes.
        HeadUnit.In nak = unit.await(HeadUnit.NAK, null, msgId, 5000);
        assertNotNull("NAK " + msgId, nak);
        return nak.message;
    }

    @Test
    public void badFramesAndRequestsAreRefusedWithTheirNaks() throws Exception {
        startService();
        // Expected NAK message for each of the three malformed uploads below.
        byte[] syntax = {0, 7, 0, 0};

        // The upload has no URL.
        int id = unit.upload("{\"Method\" : \"POST\", \"Body\" : \"" + BODY + "\"}");
        assertArrayEquals(syntax, nak(id));
        // The upload has no Method.
        id = unit.upload("{\"URL\" : \"" + url("/tester/pseudoHelpnet.php") + "\", \"Body\" : \"" + BODY + "\"}");
        assertArrayEquals(syntax, nak(id));
        // MsgHdrArray holds a bare name/value pair instead of an object, so the JSON does not
        // parse.
        id = unit.upload("{\"URL\" : \"" + url("/tester/pseudoHelpnet.php") + "\", \"Method\" : \"POST\", "
                + "\"MsgHdrArray\" : [ \"MsgHdrName\" : \"User-Agent\", \"MsgHdrValue\" : \"A\"} ], \"Body\" : \"" + BODY + "\"}");
        assertArrayEquals(syntax, nak(id));

        byte[] init = HeadUnit.concat(HeadUnit.OID_SESSION_INIT, new byte[] {-128, 1, 0, 0});
        // request() sends SESSION_INIT from the head unit and returns its msg-id.
        id = unit.request(init);
        assertNotNull(unit.await(HeadUnit.ACK, null, id, 5000));
        // The same frame is sent again under the id that was just acknowledged, and it gets a
        // different NAK.
        unit.write(HeadUnit.frame(HeadUnit.REQUEST, id, init, true));
        assertArrayEquals(new byte[] {0, 10, 0, 0}, nak(id));

        id = unit.nextId();
        // A fresh id, but the frame is built with false as its last argument; it gets a third kind
        // of NAK.
        unit.write(HeadUnit.frame(HeadUnit.REQUEST, id, init, false));
        assertArrayEquals(new byte[] {0, 0, 0, 22}, nak(id));

        // None of the refused frames led to an HTTP request.
        assertNull(server.next(0));
        // Five NAKs were sent but only three func broadcasts, each of them 104.
        assertEquals(List.of(104, 104, 104), serviceFuncs());
    }

    /** Changes a debug setting as the tester's DebugSettingActivity does: preference, then func 7. */
    private void setting(String key, String value) {
        // commit writes synchronously, so the preference is stored before the broadcast reaches
        // the service.
        PreferenceManager.getDefaultSharedPreferences(service.get()).edit().putString(key, value).commit();
        // setPackage keeps the broadcast inside the app.
        service.get().sendBroadcast(new Intent(HelpCallService.ACTION_TESTUIACTV)
                .setPackage(service.get().getPackageName()).putExtra("func", 7));
        // Delivers the broadcast before the caller continues.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void withoutHttpRetriesThePseudoResponseGoesBack() throws Exception {
        startService();
        // With no HTTP retries allowed, the service answers the head unit without contacting the
        // server.
        setting("type13m_conf_http_retry", "0");

        Map<String, String> response = relay(json(url("/tester/pseudoHelpnet.php"), BODY));

        // The RESPONSE equals Config.DEFAULT_PSEUDO_RESP decoded as JSON.
        assertEquals(JSON.decode(Config.DEFAULT_PSEUDO_RESP), response);
        // No request reaches the stub within 500 ms.
        assertNull(server.next(500));
        assertEquals(List.of(101, 102, 103), serviceFuncs());
    }

    @Test
    public void theMainScreenCancelsARunningRelay() throws Exception {
        startService();
        // Delays the response, so the relay is still running when the cancel arrives.
        setting("type13m_conf_resp_delay", "2");

        int id = unit.upload(json(url("/tester/pseudoHelpnet.php"), BODY));
        assertNotNull(unit.await(HeadUnit.ACK, null, id, 5000));
        long end = System.currentTimeMillis() + 5000;   // cancel once the main screen shows the sending
        while (!serviceFuncs().contains(102) && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        // func 105 on the main screen's action cancels the running relay.
        service.get().sendBroadcast(new Intent("HNDALP_HN_UIACTV")
                .setPackage(service.get().getPackageName()).putExtra("func", 105));

        // For 3 s after the cancel no frame reaches the head unit, so neither POSTRSLT nor
        // RESPONSE is sent.
        assertTrue(unit.drain(3000).isEmpty());
        assertNull(server.next(0));
        List<Integer> funcs = serviceFuncs();
        // The last broadcast is 106, and 103 never appears.
        assertEquals(Integer.valueOf(106), funcs.get(funcs.size() - 1));
        assertFalse(funcs.contains(103));
    }
}
