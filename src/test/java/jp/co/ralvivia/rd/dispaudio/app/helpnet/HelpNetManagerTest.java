/*
 * Tests HelpNetManager's handling of server answers and ServerCommunicator's error paths against
 * an HTTPS server on the loopback address. setUp builds the server from the stub keystore; its
 * handler records each request path and answers with the shared status and answer fields, which
 * each case sets through answer. /redirect and /slow are special paths. connect makes a fresh
 * manager and brings it to the CAN-data waiting state by calling its private listener fields, and
 * send hands CAN messages to its low-level handler. waitUntil and idleFor couple real-time
 * background work with the Robolectric main looper's clock.
 */
package jp.co.ralvivia.rd.dispaudio.app.helpnet;

import static jp.co.ralvivia.rd.dispaudio.app.helpnet.RequestDataTest.report;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import jp.co.ralvivia.rd.dispaudio.lib.lpacommunication.CanMessage;
import jp.co.ralvivia.rd.dispaudio.lib.lpacommunication.LpaCommunicator;
import stubs.server.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/**
 * HelpNetManager's handling of the server's answers and ServerCommunicator's error paths, against a
 * local HTTPS server whose answer each case sets; the manager driven as HelpNetService and the library do.
 */
@RunWith(RobolectricTestRunner.class)
public class HelpNetManagerTest {

    /**
     * Date strings in the +09:00 form the maintenance answer carries: FUTURE is far ahead of any
     * run's current time and PAST is well behind it.
     */
    private static final String FUTURE = "2099-01-01T09:00:00+09:00";
    private static final String PAST = "2000-01-01T09:00:00+09:00";

    private HttpsServer server;
    /**
     * Synchronized because the server's handler threads add paths while the test thread reads and
     * clears them.
     */
    private final List<String> paths = Collections.synchronizedList(new ArrayList<String>());
    /**
     * volatile so that values set on the test thread are seen by the server's handler thread.
     */
    private volatile int status = 200;
    private volatile byte[] answer = new byte[0];
    private HelpNetManager manager;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        char[] password = StubServer.KEYSTORE_PASSWORD.toCharArray();
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        // The keystore file comes from the stubs.server.keystore system property, and StubServer's
        // password opens both the store and its key.
        kmf.init(KeyStore.getInstance(new File(System.getProperty("stubs.server.keystore")), password), password);
        SSLContext tls = SSLContext.getInstance("TLS");
        // Null trust managers and random source leave the defaults; only the server's own key is
        // set.
        tls.init(kmf.getKeyManagers(), null, null);
        // Port 0 lets the system pick a free port, which url reads back.
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            paths.add(path);
            // The status is read once per request, so a later change by the test does not affect
            // an answer already under way.
            int code = status;
            // /redirect always answers 302 with Location set to /moved, whatever status is set,
            // and it carries the current body.
            if (path.equals("/redirect")) {
                code = 302;
                ex.getResponseHeaders().set("Location", url("/moved"));
            } else if (path.equals("/slow")) {
                // /slow delays its answer by 1 s of real time, for the timeout and
                // one-request-at-a-time cases.
                sleep(1000);
            }
            // With an empty answer the length is 0, which HttpExchange takes as a chunked body of
            // unknown length; nothing is written, so the body stays empty.
            ex.sendResponseHeaders(code, answer.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // commit, not apply, so the URLs are written before any manager reads them.
        prefs.edit().putString("help_url", url("/help")).putString("mainte_url", url("/mainte")).commit();
    }

    @After
    public void tearDown() {
        if (manager != null) {
            manager.release();
        }
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** A head unit connected and authenticated, as HelpNetService and the library report them. */
    private void connect() {
        // A manager left from an earlier pass of a loop is released first, so each pass starts
        // with a fresh one.
        if (manager != null) {
            manager.release();
        }
        manager = new HelpNetManager(RuntimeEnvironment.getApplication(), new HelpNetManager.StateListener() {
            @Override public void onStateChanged(int oldState, int newState) { }
            @Override public void onCompleted(int state) { }
            @Override public void onAborted(int error, int state) { }
            @Override public void onAutoMainteFailed() { }
        }, payload -> true);
        // Two steps, as in the app: first the service's report of the link, then the library's
        // report that the head unit connected, given through the private listener with null.
        manager.onHeadUnitConnected();
        ReflectionHelpers.<LpaCommunicator.HeadUnitStatusListener>getField(manager, "mHeadUnitStatusListener")
                .onHeadUnitConnected(null);
        assertEquals(HelpNetManager.STATE_WAITING_CAN_DATA, manager.getState());
    }

    /** CAN data as the library hands it over; returns the library's answer. */
    private int send(int mode, List<CanMessage> messages) {
        // The mode and messages go straight to the private handler, with 0 as the second argument;
        // in these tests a mode 7 report returns 1 and mode 6 returns 2.
        return ReflectionHelpers.<LpaCommunicator.LowLevelDataHandler>getField(manager, "mLowLevelDataHandler")
                .onCanDataReceived(mode, 0, messages.toArray(new CanMessage[0]));
    }

    private void answer(int code, String body) {
        status = code;
        // US-ASCII is enough because every body set through this helper is ASCII XML or empty.
        answer = body.getBytes(StandardCharsets.US_ASCII);
    }

    @Test
    public void helpReportAnswerWithoutTelNoOrWithErrorReasonIsRetried() {
        // Each answer must put the manager into the wait before a resend instead of treating the
        // report as done.
        String[] bad = {
            "<A><TelNo>0120</TelNo><Result><Reason>OK</Reason></Result></A>", // TelNo outside Result
            "<Result><TelNo>0120</TelNo><Reason>System Err</Reason></Result>",
            "<Result><TelNo>0120</TelNo></Reason>", // not well formed
        };
        for (String xml : bad) {
            answer(200, xml);
            connect();
            // The mode 7 report is accepted with 1, and the bad answer then leads to the retry
            // wait.
            assertEquals(1, send(7, report(0, "0")));
            waitFor(HelpNetManager.STATE_WAITING_TO_SEND_SERVER_REQUEST);
        }
        connect();
        assertEquals(2, send(6, report(0, "0"))); // only mode 7 carries a report
        assertEquals(HelpNetManager.STATE_WAITING_CAN_DATA, manager.getState());
    }

    @Test
    public void retryCountFollowsTheReport() {
        // A 500 status with an empty body makes every attempt fail.
        answer(500, "");
        connect();
        send(7, report(0, "1")); // automatic emergency call: no end to retries
        // Each pass checks that one more request reached the server; idleFor(30) between passes
        // moves the looper clock on so that the next attempt goes out.
        for (int attempt = 1; attempt <= 3; attempt++) {
            waitFor(HelpNetManager.STATE_WAITING_TO_SEND_SERVER_REQUEST);
            assertEquals(attempt, paths.size());
            if (attempt < 3) {
                idleFor(30);
            }
        }

        paths.clear();
        connect();
        send(7, report(11, "0")); // maintenance: no retry
        waitFor(HelpNetManager.STATE_CONNECT_ERROR);
        // Only /mainte is requested, and only once, before the state ends in connect error.
        assertEquals(Arrays.asList("/mainte"), paths);

        paths.clear();
        connect();
        send(7, report(5, "0")); // no URL for other E_IDs: nothing is sent
        waitFor(HelpNetManager.STATE_CONNECT_ERROR);
        assertEquals(0, paths.size());
    }

    @Test
    public void maintenanceAnswerIsStoredOnlyWhenCompleteAndValid() {
        // The four cases: a next time in the past, a time that is not a date, an empty
        // MaintenanceURL, and an extra element inside NextTM; none may store anything.
        String[] bad = {
            mainte(PAST, FUTURE, "<URL>/m</URL>"),
            mainte("tomorrow", FUTURE, "<URL>/m</URL>"),
            mainte(FUTURE, FUTURE, ""), // no MaintenanceURL
            mainte(FUTURE, FUTURE, "<URL>/m</URL>").replace("<NextTM>", "<NextTM><Note/>"),
        };
        for (String xml : bad) {
            answer(200, xml);
            connect();
            send(7, report(11, "0"));
            waitFor(HelpNetManager.STATE_CONNECT_ERROR); // the head unit isn't in session: forwarding fails
            // The xml is the assertion message, so a failure shows which case stored a value.
            assertNull(xml, prefs.getString("mainte_next_url", null));
            assertNull(xml, prefs.getString("change_date", null));
        }

        // followed through a redirect, then stored with the zone's colon removed
        prefs.edit().putString("mainte_url", url("/redirect")).commit();
        paths.clear();
        answer(200, mainte(FUTURE, FUTURE, "<URL>" + url("/next") + "</URL>"));
        connect();
        send(7, report(11, "0"));
        waitFor(HelpNetManager.STATE_CONNECT_ERROR);
        // The 302 is followed, so the server logs /redirect and then /moved, in that order.
        assertEquals(Arrays.asList("/redirect", "/moved"), paths);
        // The colon in the zone is dropped: 2099-01-01T09:00:00+09:00 is stored as
        // 2099-01-01T09:00:00+0900 under both mainte_date and change_date.
        assertEquals("2099-01-01T09:00:00+0900", prefs.getString("mainte_date", null));
        assertEquals("2099-01-01T09:00:00+0900", prefs.getString("change_date", null));
        assertEquals(url("/next"), prefs.getString("mainte_next_url", null));

        // once the change date has passed the next maintenance goes to the next URL, which becomes the URL
        prefs.edit().putString("change_date", "2000-01-01T09:00:00+0900").commit();
        paths.clear();
        connect();
        send(7, report(11, "0"));
        waitFor(HelpNetManager.STATE_CONNECT_ERROR);
        // The first request after the change date goes to /next, and mainte_url is then replaced
        // by that URL.
        assertEquals("/next", paths.get(0));
        assertEquals(url("/next"), prefs.getString("mainte_url", null));
    }

    /**
     * The mainteUrl argument is put inside MaintenanceURL as given, so a case can pass "" to leave
     * the URL element out.
     */
    private static String mainte(String next, String change, String mainteUrl) {
        return "<?xml version=\"1.0\" encoding=\"Shift_JIS\"?><Result><NextTM><Time>" + next + "</Time></NextTM>"
                + "<ChangeTM><Time>" + change + "</Time></ChangeTM><HelpReportURL><URL>/h</URL></HelpReportURL>"
                + "<MaintenanceURL>" + mainteUrl + "</MaintenanceURL></Result>";
    }

    @Test
    public void autoMaintenanceWithoutAnswerInTimeReportsItsFailure() {
        // idleFor moves only the looper clock, so 31 s can pass for the manager while the /slow
        // answer, 1 s away in real time, has not yet come.
        prefs.edit().putString("mainte_url", url("/slow")).commit();
        List<String> calls = new ArrayList<String>();
        manager = new HelpNetManager(RuntimeEnvironment.getApplication(), new HelpNetManager.StateListener() {
            @Override public void onStateChanged(int oldState, int newState) { }
            @Override public void onCompleted(int state) { calls.add("completed"); }
            @Override public void onAborted(int error, int state) { calls.add("aborted"); }
            @Override public void onAutoMainteFailed() { calls.add("failed"); }
        }, payload -> true);
        // onStartAutoMaintenance returns true here even though no head unit is connected.
        assertTrue(manager.onStartAutoMaintenance());
        idleFor(31);
        // Only onAutoMainteFailed may be called, not onCompleted or onAborted.
        assertEquals(Arrays.asList("failed"), calls);
        assertEquals(HelpNetManager.STATE_NO_CONNECTION_WITH_HEAD_UNIT, manager.getState());
    }

    @Test
    public void serverCommunicatorHandsOnErrorBodiesAndOneRequestAtATime() {
        List<String> calls = new ArrayList<String>();
        // A one-element array lets the anonymous listener store the body it receives.
        byte[][] got = new byte[1][];
        ServerCommunicator.Listener listener = new ServerCommunicator.Listener() {
            @Override public void onRequestSent() { calls.add("sent"); }
            @Override public void onResponseReceived(String vcode, byte[] xml) { calls.add(vcode); got[0] = xml; }
            @Override public void onCommunicationFailed(String vcode) { calls.add(vcode); }
        };
        ServerCommunicator communicator = new ServerCommunicator(RuntimeEnvironment.getApplication());
        // A 5000-byte body of 'x', all of which must reach onResponseReceived unchanged.
        byte[] big = new byte[5000];
        Arrays.fill(big, (byte) 'x');
        status = 404;
        answer = big;
        // a 404 answer's body is read from the error stream and handed on, all of it
        assertTrue(communicator.sendRequest(new byte[] {1}, listener, url("/help")));
        // Two calls are expected: sent, then the status code as text in place of the vcode.
        waitUntil(() -> calls.size() == 2);
        assertEquals(Arrays.asList("sent", "404"), calls);
        assertArrayEquals(big, got[0]);

        // while one request is under way no other is taken; a cancelled one tells nothing
        calls.clear();
        assertTrue(communicator.sendRequest(new byte[] {1}, listener, url("/slow")));
        // The /slow request started on the line above is still under way, so this one is refused.
        assertFalse(communicator.sendRequest(new byte[] {1}, listener, url("/help")));
        communicator.cancelUndergoingCommunication();
        // one started at once stays the only one after the cancelled one ends
        assertTrue(communicator.sendRequest(new byte[] {1}, listener, url("/slow")));
        // Half a second in, the second /slow request still blocks new ones; the two calls awaited
        // below are its sent and 404, with none from the cancelled one.
        sleep(500);
        ShadowLooper.idleMainLooper();
        assertFalse(communicator.sendRequest(new byte[] {1}, listener, url("/help")));
        waitUntil(() -> calls.size() == 2);
        assertEquals(Arrays.asList("sent", "404"), calls);
        // Once that request has answered, a new one is taken again, and it adds its own two calls.
        assertTrue(communicator.sendRequest(new byte[] {1}, listener, url("/help")));
        waitUntil(() -> calls.size() == 4);
    }

    private void waitFor(int state) {
        waitUntil(() -> manager.getState() == state);
    }

    private static void idleFor(int seconds) {
        // Moves the main looper's clock without waiting in real time, so delayed callbacks within
        // that span run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private static void waitUntil(BooleanSupplier condition) {
        // 10 s real-time deadline; the condition is checked before idling, so one already true
        // returns without running the looper.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("condition not met in 10 s");
            }
            sleep(5);
            ShadowLooper.idleMainLooper();
        }
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // An interrupt becomes a test failure, since the callers cannot throw a checked
            // exception here.
            throw new AssertionError(e);
        }
    }
}
