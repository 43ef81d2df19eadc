/*
 * Runs the 13M relay end to end: each test starts HelpCallService, connects a HeadUnit over the
 * shadowed Bluetooth socket and exchanges ACP frames with it, while StubServer answers the HTTPS
 * side. setUp clears the app's connector, protocol and send queue singletons before the service is
 * built, and tearDown destroys the service, clears them again and initialises Config afresh, so no
 * test inherits another's link or settings. Helpers wrap the repeated steps: waiting for
 * SESSION_INIT, writing a preference and broadcasting func 7, and awaiting the ACK, NAK or
 * RESPONSE for one msg-id.
 */
package jp.ne.taldevo.helpcall.type13m;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.preference.PreferenceManager;

import java.lang.reflect.Constructor;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import jp.ne.taldevo.helpcall.type13m.acp.BluetoothConnector;
import jp.ne.taldevo.helpcall.type13m.acp.Frame;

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
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import stubs.server.StubServer;

/**
 * The rules under the 13M relay: how Protocol answers each kind of frame, how SendQueue resends,
 * how the debug settings steer the relay, and the HTTP branches RelayTest does not take.
 */
@RunWith(RobolectricTestRunner.class)
public class AcpRulesTest {

    /**
     * NAK message the tests expect for a malformed frame; the other NAK messages checked here
     * differ only in their second byte.
     */
    private static final byte[] GENERAL = {0, 0, 0, 0};
    /**
     * Form body carried by every upload json() builds.
     */
    private static final String BODY = "E_ID=00&TEL=819012345678";

    private StubServer server;
    private int port;
    private ServiceController<HelpCallService> service;
    private HeadUnit unit;

    @Before
    public void setUp() throws Exception {
        // Cleared before the service is built; a singleton left by an earlier test would otherwise
        // serve this one.
        HeadUnit.reset();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        server = new StubServer("0120111222", "http://127.0.0.1/", "http://127.0.0.1/",
                "2030-01-01T00:00:00+09:00", "2030-01-01T00:00:00+09:00");
        // Port 0 lets the system pick a free port; the chosen one is returned and used in the test
        // URLs.
        port = server.startHttps(0);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.BLUETOOTH_CONNECT);
        service = Robolectric.buildService(HelpCallService.class).create().startCommand(0, 1);
        // connect polls up to 5 s for the connector's accept thread and its server socket, so it
        // must come after the service has started.
        unit = HeadUnit.connect();
    }

    @After
    public void tearDown() throws Exception {
        service.destroy();
        server.stop();
        HeadUnit.reset();
        Config.initialize(RuntimeEnvironment.getApplication());
    }

    private void initiated() throws Exception {
        // Tests wait for this first request before sending anything else.
        assertNotNull("SESSION_INIT", unit.await(HeadUnit.REQUEST, HeadUnit.OID_SESSION_INIT, 5000));
    }

    /**
     * Writes a Boolean or, for any other value, a String preference, then broadcasts func 7 to
     * this package only; idling the looper lets the receiver run before the test goes on.
     */
    private void setting(String key, Object value) {
        android.content.SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(service.get()).edit();
        (value instanceof Boolean ? e.putBoolean(key, (Boolean) value) : e.putString(key, (String) value)).commit();
        service.get().sendBroadcast(new Intent(HelpCallService.ACTION_TESTUIACTV)
                .setPackage(service.get().getPackageName()).putExtra("func", 7));
        ShadowLooper.idleMainLooper();
    }

    private byte[] nak(int msgId) throws Exception {
        // Matches a NAK of any content by msg-id alone, waiting up to 5 s.
        HeadUnit.In nak = unit.await(HeadUnit.NAK, null, msgId, 5000);
        assertNotNull("NAK " + msgId, nak);
        return nak.message;
    }

    private void acked(int msgId) throws Exception {
        assertNotNull("ACK " + msgId, unit.await(HeadUnit.ACK, null, msgId, 5000));
    }

    /**
     * The headers argument is pasted raw into MsgHdrArray, so callers pass comma-joined JSON
     * objects or an empty string; the URL is not escaped.
     */
    private static String json(String url, String headers) {
        return "{\"URL\" : \"" + url + "\", \"Method\" : \"POST\", \"MsgHdrArray\" : [" + headers + "], \"Body\" : \"" + BODY + "\"}";
    }

    /** The RESPONSE frame's JSON for an upload of json, skipping any POSTRSLT. */
    @SuppressWarnings("unchecked")
    private Map<String, String> response(String json) throws Exception {
        // await takes only the frame it matches, so a POSTRSLT request sent before the RESPONSE
        // stays in the received list and does not block this.
        acked(unit.upload(json));
        HeadUnit.In response = unit.await(HeadUnit.REQUEST, HeadUnit.OID_RESPONSE, 5000);
        assertNotNull("RESPONSE", response);
        return (Map<String, String>) JSON.decode(response.parameter());
    }

    @Test
    public void requestsAreAnsweredByTheirKindOidAndShape() throws Exception {
        initiated();
        // A RESPONSE, a POSTRSLT and an OID ending in 3 are all ACKed.
        byte[] response = HeadUnit.concat(HeadUnit.OID_RESPONSE, "{\"HTTPResp\":\"200\",\"Body\":\"\"}\0".getBytes("US-ASCII"));
        acked(unit.request(response));
        acked(unit.request(HeadUnit.OID_POSTRSLT));
        acked(unit.request(new byte[] {4, -128, 1, 0, 3}));
        // JSON cut off after its first key draws one GENERAL NAK; the next await proves no second
        // NAK follows within 500 ms.
        int id = unit.request(HeadUnit.concat(HeadUnit.OID_RESPONSE, "{\"HTTPResp\"\0".getBytes("US-ASCII")));
        assertArrayEquals(GENERAL, nak(id));
        assertNull("one NAK only", unit.await(HeadUnit.NAK, null, id, 500));
        id = unit.request(new byte[] {4, -128, 1, 0, 9});
        // The same OID prefix with last byte 9 is NAKed with 5 in the second byte.
        assertArrayEquals(new byte[] {0, 5, 0, 0}, nak(id));

        id = unit.nextId();
        // Kind 3 is none of REQUEST, ACK or NAK and draws a NAK with 9 in the second byte.
        unit.write(HeadUnit.frame(3, id, HeadUnit.OID_SESSION_INIT, true));
        assertArrayEquals(new byte[] {0, 9, 0, 0}, nak(id));
        // option headers said to run past the frame's end; an OHL length past its end
        id = unit.nextId();
        byte[] f = HeadUnit.frame(HeadUnit.REQUEST, id, HeadUnit.OID_SESSION_INIT, true);
        // Byte 8 counts option headers in 4-byte words: 9 claims 36 bytes after the 12-byte
        // header, but this frame is only 12 + 8 + 4 = 24 bytes long.
        f[8] = 9;
        unit.write(f);
        assertArrayEquals(GENERAL, nak(id));
        // The message's first byte gives its OHL header length; 9 runs past a 3-byte message.
        id = unit.request(new byte[] {9, 4, -128});
        assertArrayEquals(GENERAL, nak(id));

        // msg-ids count on past 0xFFFF to 0; one behind, across the wrap, is out of sequence
        for (int next : new int[] {0x7FF0, 0xFFF0, 5}) {
            unit.write(HeadUnit.frame(HeadUnit.REQUEST, next, HeadUnit.OID_POSTRSLT, true));
            acked(next);
        }
        unit.write(HeadUnit.frame(HeadUnit.REQUEST, 0xFFF8, HeadUnit.OID_POSTRSLT, true));
        assertArrayEquals(new byte[] {0, 10, 0, 0}, nak(0xFFF8));

        // a malformed ACK gets no answer, and the link goes on
        f = HeadUnit.frame(HeadUnit.ACK, 0x100, new byte[0], true);
        f[8] = 9;
        unit.write(f);
        assertNull(unit.await(HeadUnit.NAK, null, 0x100, 500));
        unit.write(HeadUnit.frame(HeadUnit.REQUEST, 0x100, HeadUnit.OID_POSTRSLT, true));
        acked(0x100);

        // a frame and the start of the next come in one read, the rest of the next in another
        byte[] two = HeadUnit.concat(HeadUnit.frame(HeadUnit.REQUEST, 0x101, HeadUnit.OID_POSTRSLT, true),
                HeadUnit.frame(HeadUnit.REQUEST, 0x102, HeadUnit.OID_POSTRSLT, true));
        // The first frame is 12 + 8 + 5 = 25 bytes, so 30 bytes carry it plus 5 bytes of the next;
        // write waits until the app has read, so the rest arrives as a separate read.
        unit.write(Arrays.copyOf(two, 30));
        unit.write(Arrays.copyOfRange(two, 30, two.length));
        acked(0x101);
        acked(0x102);
    }

    @Test
    public void queuedOptionHeadersGoOutBeforeTheChecksum() throws Exception {
        initiated();
        // OptionHeader is an inner class, so its constructor takes the enclosing Frame before its
        // own type, second byte and data.
        Constructor<?> option = Class.forName(Frame.class.getName() + "$OptionHeader")
                .getDeclaredConstructor(Frame.class, byte.class, byte.class, byte[].class);
        option.setAccessible(true);
        Object queue = ReflectionHelpers.getStaticField(Class.forName(Frame.class.getPackage().getName() + ".SendQueue"), "self");
        ReflectionHelpers.callInstanceMethod(queue, "sendWithChecksum", ClassParameter.from(byte[].class, HeadUnit.OID_POSTRSLT),
                ClassParameter.from(List.class, List.of(option.newInstance(new Frame(new byte[12]), (byte) 5, (byte) 1, new byte[] {1, 2, 3, 4}))));
        HeadUnit.In sent = unit.await(HeadUnit.REQUEST, HeadUnit.OID_POSTRSLT, 5000);
        assertNotNull(sent);
        assertEquals(4, sent.bytes[8]);
        // The queued header comes first (type 5, second byte 1, length 8 including its own 4
        // header bytes, then the data), and the checksum header of type 2 and length 8 follows; 8
        // + 8 bytes make the 4 words checked above.
        assertArrayEquals(new byte[] {5, 1, 0, 8, 1, 2, 3, 4, 2, 0, 0, 8}, Arrays.copyOfRange(sent.bytes, 12, 24));
    }

    @Test
    public void aServiceDestroyedWhileLinkedListensNoMore() throws Exception {
        initiated();
        CountDownLatch gone = new CountDownLatch(1);
        Thread device = new Thread(() -> {   // the head unit's last write; when it ends, the app's read fails
            try {
                unit.request(HeadUnit.OID_POSTRSLT);
                gone.await();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        device.start();
        // The destroy happens while the device thread may still be writing; the latch releases
        // that thread only afterwards.
        service.destroy();
        gone.countDown();
        device.join();
        // Gives the connector's threads time to see the failed read and settle before its state is
        // read.
        Thread.sleep(4000);
        BluetoothConnector connector = ReflectionHelpers.getStaticField(BluetoothConnector.class, "self");
        assertEquals(BluetoothConnector.STATE_NONE, connector.getState());
        // No accept thread means the destroyed service is not listening for a new link.
        assertNull(ReflectionHelpers.getField(connector, "_acceptThread"));
    }

    private void answer(int kind, int msgId, boolean goodChecksum) throws Exception {
        // A NAK carries the GENERAL message and an ACK an empty one.
        byte[] f = HeadUnit.frame(kind, msgId, kind == HeadUnit.NAK ? GENERAL : new byte[0], true);
        // Byte 19 is the checksum's low byte as frame() writes it; flipping its lowest bit makes
        // the checksum wrong.
        f[19] ^= goodChecksum ? 0 : 1;
        unit.write(f);
    }

    private HeadUnit.In awaitRequest(byte[] oid, long timeoutMs) throws Exception {
        // Takes the next request of any OID and then asserts its OID, so an unexpected request
        // fails the test instead of being passed over.
        HeadUnit.In in = unit.await(HeadUnit.REQUEST, null, timeoutMs);
        assertNotNull("request", in);
        assertTrue(in.is(oid));
        return in;
    }

    @Test
    public void sessionInitIsResentOnEveryNakAndHoldsTheQueueTillItsAck() throws Exception {
        // With this off, HeadUnit reads requests and leaves them unanswered, so the test sends
        // each ACK or NAK itself.
        unit.ackRequests = false;
        setting("type13m_conf_http_retry", "0");
        HeadUnit.In init = awaitRequest(HeadUnit.OID_SESSION_INIT, 5000);
        // Each of four NAKs brings SESSION_INIT again with a msg-id one higher.
        for (int i = 1; i <= 4; i++) {
            answer(HeadUnit.NAK, init.msgId, true);
            HeadUnit.In again = awaitRequest(HeadUnit.OID_SESSION_INIT, 1000);
            assertEquals(init.msgId + 1, again.msgId);
            init = again;
        }
        acked(unit.upload(json("https://127.0.0.1:" + port + "/", "")));
        // The upload itself is ACKed, but no request goes out while SESSION_INIT stays
        // unacknowledged; its ACK releases the POSTRSLT with the next msg-id.
        assertNull(unit.await(HeadUnit.REQUEST, null, 500));
        answer(HeadUnit.ACK, init.msgId, true);
        assertEquals(init.msgId + 1, awaitRequest(HeadUnit.OID_POSTRSLT, 1000).msgId);
    }

    @Test
    public void queuedRequestsAreResentOnNakOrTimeoutAndDroppedAfterThreeResends() throws Exception {
        initiated();
        unit.ackRequests = false;
        setting("type13m_conf_http_retry", "0");
        acked(unit.upload(json("https://127.0.0.1:" + port + "/", "")));
        HeadUnit.In sent = awaitRequest(HeadUnit.OID_POSTRSLT, 1000);

        // an ACK or NAK with a bad checksum and an ACK of another msg-id change nothing: resent at the timeout
        answer(HeadUnit.ACK, sent.msgId, false);
        answer(HeadUnit.NAK, sent.msgId, false);
        answer(HeadUnit.ACK, sent.msgId + 1, true);
        // Nothing is resent for 3 s after the ignored answers; the resend arrives within the next
        // 2.5 s.
        assertNull(unit.await(HeadUnit.REQUEST, null, 3000));
        HeadUnit.In again = awaitRequest(HeadUnit.OID_POSTRSLT, 2500);
        assertEquals(sent.msgId + 1, again.msgId);
        // Two NAKs bring the second and third resends; the third is left unanswered.
        for (int i = 0; i < 2; i++) {
            answer(HeadUnit.NAK, again.msgId, true);
            assertEquals(again.msgId + 1, (again = awaitRequest(HeadUnit.OID_POSTRSLT, 1000)).msgId);
        }
        // the third resend is the last: the queue moves on
        assertEquals(again.msgId + 1, awaitRequest(HeadUnit.OID_RESPONSE, 1000).msgId);
    }

    private String url(String path) {
        return "http://pd.helpnet-test.example:" + port + path;
    }

    @Test
    public void debugSettingsAreResetOnStartAndTakenOnFunc7() throws Exception {
        initiated();
        PreferenceManager.getDefaultSharedPreferences(service.get()).edit()
                .putString("type13m_conf_http_retry", "0").putBoolean("type13m_conf_send_postresult", false).commit();
        // The preferences are written directly and a new start command follows; the upload below
        // still produces a POSTRSLT and reaches the server, so the stored values were not used.
        service.startCommand(0, 2);
        acked(unit.upload(json(url("/"), "")));
        awaitRequest(HeadUnit.OID_POSTRSLT, 5000);
        assertNotNull(server.next(5000));
        awaitRequest(HeadUnit.OID_RESPONSE, 5000);

        setting("type13m_conf_examine_checksum", false);
        int id = unit.nextId();
        // With checksum checking off, a frame without a checksum header is ACKed.
        unit.write(HeadUnit.frame(HeadUnit.REQUEST, id, HeadUnit.OID_SESSION_INIT, false));
        acked(id);

        setting("type13m_conf_http_retry", "0");
        setting("type13m_conf_send_postresult", false);
        setting("type13m_conf_pseudo_resp", "{\"HTTPResp\":\"201\"}");
        setting("type13m_conf_ack_delay", "1");
        long start = System.currentTimeMillis();
        acked(unit.upload(json(url("/"), "")));
        // With ack_delay "1" the ACK comes no sooner than 900 ms after the upload was written.
        assertTrue(System.currentTimeMillis() - start >= 900);
        assertEquals("{\"HTTPResp\":\"201\"}", awaitRequest(HeadUnit.OID_RESPONSE, 1000).parameter());
        // The pseudo response goes back verbatim and nothing reaches the server.
        assertNull(server.next(0));

        setting("type13m_conf_ack_delay", "0");
        setting("type13m_conf_arrest_response", true);
        // With arrest_response on, the upload gets no ACK within a second.
        assertNull(unit.await(HeadUnit.ACK, null, unit.upload(json(url("/"), "")), 1000));
    }

    @Test
    public void headersGoAsGivenAndFailuresComeBackAsTheirErrors() throws Exception {
        initiated();
        Map<String, String> r = response(json(url("/"), "{\"MsgHdrName\" : \"user-agent\", \"MsgHdrValue\" : \"UA/1\"},"
                + "{\"MsgHdrName\" : \"X-Unit\", \"MsgHdrValue\" : \"7\"}"));
        assertEquals("200", r.get("HTTPResp"));
        StubServer.Received got = server.next(1000);
        // The header given as lower-case user-agent arrives as User-Agent, with the app version
        // appended after a space.
        assertEquals("UA/1 " + service.get().getString(jp.ne.taldevo.helpcall.R.string.type13m_app_version), got.header("User-Agent"));
        assertEquals("7", got.header("X-Unit"));

        // a redirect without a Location
        assertEquals("Network Down", response(json(url("/tester/err.php?respcd=302"), "")).get("Body"));
        int closed;
        // The socket is bound only to learn a free port and closed at once, so a connection to
        // that port fails.
        try (ServerSocket s = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) {
            closed = s.getLocalPort();
        }
        assertEquals("General Error", response(json("http://127.0.0.1:" + closed + "/", "")).get("Body"));
        // An unknown URL scheme also comes back as General Error.
        assertEquals("General Error", response(json("hxxp://127.0.0.1/", "")).get("Body"));
        // no Body: a RuntimeException while posting
        r = response("{\"URL\" : \"" + url("/") + "\", \"Method\" : \"POST\"}");
        assertEquals("", r.get("HTTPResp"));
        assertEquals("General Error", r.get("Body"));
    }
}
