/*
 * Runs the whole report path end to end: AppHost launches the app, a StubServer on a free loopback
 * port receives the reports, and the HeadUnit class plays the device at the other end of the
 * shadow RFCOMM socket. connect accepts through HelpNetService's accept task, runs the
 * authentication exchange that derives the AES key, and answers the CAN data settings. sendReport
 * then frames, encrypts and sends a report built by report and Can, and awaits the app's
 * acknowledgement. Helpers read the service state and the activity's message panel, while
 * waitUntil and idleFor drive the main looper in real and moved time. Each test calls start before
 * connect.
 */
package jp.co.ralvivia.rd.dispaudio.app.helpnet;

import static java.nio.charset.StandardCharsets.US_ASCII;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.view.View;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Arrays;
import java.util.Date;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import jp.ne.taldevo.helpcall.AppHost;
import jp.ne.taldevo.helpcall.R;
import stubs.server.StubServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/**
 * 14M reports end to end: the head unit (played through the Bluetooth shadows) connects to
 * HelpNetService as HelpCallActivity starts it, authenticates, sends its encrypted CAN data, and
 * the report goes to the stand-in report server.
 */
@RunWith(RobolectricTestRunner.class)
public class HelpNetReportTest {

    /**
     * The number the stub server puts in its answer as TelNo, which is checked in the answer the
     * head unit gets back.
     */
    private static final String TEL_NO = "0120999999";
    private static final long E_TIM = 1700000000L; // 2023-11-14T22:13:20 UTC

    private StubServer server;
    private int port;
    private AppHost host;
    private long changeAt;

    /**
     * Starts the app as the launcher does, then the report server on 127.0.0.1, whose maintenance
     * answer names /next/help and /next/mainte and a change date changeSeconds from now.
     */
    private void start(String helpPath, int changeSeconds) throws Exception {
        host = new AppHost().grantPermissions().prepareHelpNetService().launch();
        // A socket on port 0 is opened and closed only to learn a free port for the stub server.
        try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = free.getLocalPort();
        }
        // Rounded down to a whole second because the date text carries no fraction; for example,
        // 1700000000500 ms now and 6 s give 1700000006000.
        changeAt = (System.currentTimeMillis() / 1000 + changeSeconds) * 1000;
        server = new StubServer(TEL_NO, url("/next/help"), url("/next/mainte"),
                jst(System.currentTimeMillis() + 86400000L), jst(changeAt));
        server.startHttps(port);
        // help_url uses the given path so that a case can send reports to a path that fails.
        prefs().edit().putString("help_url", url(helpPath)).putString("mainte_url", url("/mainte")).commit();
    }

    private String url(String path) {
        return "http://127.0.0.1:" + port + path;
    }

    private static String jst(long time) {
        // The +09:00 is literal text in the pattern; setting the zone to Asia/Tokyo makes the
        // formatted time match it.
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'+09:00'");
        fmt.setTimeZone(TimeZone.getTimeZone("Asia/Tokyo"));
        return fmt.format(new Date(time));
    }

    @After
    public void tearDown() {
        if (host != null) {
            // The activity goes through pause, stop and destroy before both services are
            // destroyed.
            host.activity.pause().stop().destroy();
            host.net.destroy();
            host.call.destroy();
        }
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void reportGoesToServerAndAnswerBackToHeadUnit() throws Exception {
        start("/help", 60);
        HeadUnit hu = connect();
        // Once the head unit waits for CAN data, the panel shows the connecting message.
        assertEquals(text(R.string.dialog_mes_connectiong), panel());

        // E_ID 0 and C_TYPE "1", with the 0x305 frame included.
        hu.sendReport(0, "1", true);
        StubServer.Received got = server.next(10000);
        assertEquals("/help", got.path);
        assertEquals("00", got.fields.get("E_ID"));
        assertEquals("2023-11-15T07:13:20+09:00", got.fields.get("E_TIM")); // the same instant in Japan time
        assertEquals("09012345678", got.fields.get("TEL"));
        assertEquals("21101000", got.fields.get("S_KIND"));
        assertEquals("20100000", got.fields.get("S_KIND2"));
        // The delta-V fields come from the 0x305 bytes: 0x0C is +12, and 0xFD as a signed byte is
        // -3.
        assertEquals("+12", got.fields.get("S_DVL1"));
        assertEquals("-3", got.fields.get("S_DVW1"));
        assertEquals("N35.40.30.12", got.fields.get("P_LAT1"));
        assertEquals("E139.45.10.50", got.fields.get("P_LON1"));

        // The server's answer comes back as binary data of type 2: the status code followed by the
        // XML, decoded as Shift_JIS.
        byte[] answer = hu.awaitBinary(2);
        String text = new String(answer, "Shift_JIS");
        assertTrue(text, text.startsWith("200<?xml"));
        assertTrue(text, text.contains("<TelNo>" + TEL_NO + "</TelNo><Reason>OK</Reason>"));
        // The acknowledgement names the binary packet's id, and the manager then completes.
        hu.ack();
        waitUntil(() -> state() == HelpNetManager.STATE_COMPLETED);
        assertEquals(text(R.string.information), panel());
    }

    @Test
    public void serverErrorsAndUnreachableServerRetryThenTellHeadUnitAndAbort() throws Exception {
        // help_url points at a path that this case expects to keep failing with 500.
        start("/tester/err.php?respcd=500", 60);
        HeadUnit hu = connect();
        hu.sendReport(0, "0", true); // a manual call is retried twice
        failThreeTimes();
        // After the third failure the head unit receives T2T here, while an unreachable server
        // below gives T1T; both cases end aborted.
        assertEquals("T2T", new String(hu.awaitBinary(2), US_ASCII));
        assertEquals(HelpNetManager.STATE_ABORTED, state());
        // All three attempts reached the server.
        assertEquals(3, server.pending().size());

        // nothing listens on the port: the request is never sent
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        // Closing the socket at once leaves a port that nothing listens on.
        closed.close();
        prefs().edit().putString("help_url", "http://127.0.0.1:" + closed.getLocalPort() + "/help").commit();
        // The head unit disconnects first so that connect can accept a new link.
        hu.close();
        hu = connect();
        hu.sendReport(0, "0", true);
        failThreeTimes();
        assertEquals("T1T", new String(hu.awaitBinary(2), US_ASCII));
        assertEquals(HelpNetManager.STATE_ABORTED, state());
    }

    private void failThreeTimes() {
        // Two 30 s waits separate the three attempts; after the third, the state is connect error
        // with the error message on the panel.
        for (int attempt = 1; attempt <= 2; attempt++) {
            waitUntil(() -> state() == HelpNetManager.STATE_WAITING_TO_SEND_SERVER_REQUEST);
            idleFor(30);
        }
        waitUntil(() -> state() == HelpNetManager.STATE_CONNECT_ERROR);
        assertEquals(text(R.string.dialog_mes_error_connect), panel());
        // Lets the 2 s dialog pass so the manager moves on and the head unit gets its answer.
        idleFor(2);
    }

    @Test
    public void canDataThatFailsToDecryptIsNakedAndInvalidCanDataAborts() throws Exception {
        start("/help", 60);
        HeadUnit hu = connect();
        hu.out.write(new byte[] {(byte) 0x9F, 0x02, (byte) 0x9F, 0x03}); // an empty frame is dropped, the link stays
        byte[] sealed = hu.encrypt(report(0, "1", true)[0]);
        // Dropping one byte leaves ciphertext that is no longer a multiple of 16, so decryption
        // fails; the app answers C2 01 with id 5 and 00 instead of 01, and it keeps waiting.
        hu.sendCan(5, Arrays.copyOf(sealed, sealed.length - 1));
        assertEquals("c2 01 05 00", hex(hu.await(0xC2, 0x01)));
        assertEquals(HelpNetManager.STATE_WAITING_CAN_DATA, state());

        hu.sendReport(0, "1", false); // no 0x305: S_KIND can't be made
        waitUntil(() -> state() == HelpNetManager.STATE_CONNECT_ERROR);
        idleFor(2);
        assertEquals(HelpNetManager.STATE_ABORTED, state());
        // Nothing reached the server.
        assertEquals(0, server.pending().size());
    }

    @Test
    public void cancelConfirmedDuringRetryWaitCompletesCancel() throws Exception {
        start("/tester/err.php?respcd=500", 60);
        HeadUnit hu = connect();
        hu.sendReport(0, "0", true);
        waitUntil(() -> state() == HelpNetManager.STATE_WAITING_TO_SEND_SERVER_REQUEST);
        View cancel = host.activity.get().findViewById(R.id.cancelButton);
        // The cancel button is shown during the retry wait, and confirming the dialog cancels at
        // once.
        assertEquals(View.VISIBLE, cancel.getVisibility());
        cancel.performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(HelpNetManager.STATE_CANCEL_COMPLETE, state());
        assertEquals(text(R.string.canceled), panel());

        // After 2 s the head unit receives T1T; another 30 s passes the retry time, and still only
        // the first request reached the server.
        idleFor(2);
        assertEquals("T1T", new String(hu.awaitBinary(2), US_ASCII));
        idleFor(30);
        assertEquals(1, server.pending().size());
    }

    @Test
    public void maintenanceAnswerUrlsAreUsedAfterChangeDate() throws Exception {
        // The change date is 6 s ahead, short enough for the test to sleep past it.
        start("/help", 6);
        HeadUnit hu = connect();
        // E_ID 11 sends the report to mainte_url instead of help_url.
        hu.sendReport(11, "1", true);
        assertEquals("/mainte", server.next(10000).path);
        String answer = new String(hu.awaitBinary(2), US_ASCII);
        assertTrue(answer, answer.startsWith("200") && answer.contains("<ChangeTM>"));
        hu.ack();
        waitUntil(() -> state() == HelpNetManager.STATE_COMPLETED);
        // The answer's URLs are kept as next URLs and are not used yet.
        assertEquals(url("/next/help"), prefs().getString("help_next_url", null));
        assertEquals(url("/next/mainte"), prefs().getString("mainte_next_url", null));

        // before the change date the report still goes to help_url
        hu = reconnect(hu);
        hu.sendReport(0, "1", true);
        assertEquals("/help", server.next(10000).path);
        hu.awaitBinary(2);
        hu.ack();
        waitUntil(() -> state() == HelpNetManager.STATE_COMPLETED);

        // Sleeps in real time, rather than moving the looper clock, until 100 ms after changeAt;
        // Math.max keeps the sleep from going below zero.
        Thread.sleep(Math.max(0, changeAt - System.currentTimeMillis() + 100));
        hu = reconnect(hu);
        hu.sendReport(0, "1", true);
        assertEquals("/next/help", server.next(10000).path);
        // Once used, the next URL becomes help_url, and help_next_url is removed.
        assertEquals(url("/next/help"), prefs().getString("help_url", null));
        assertNull(prefs().getString("help_next_url", null));
    }

    // ---- the head unit's side ----

    private HeadUnit reconnect(HeadUnit hu) throws Exception {
        // close waits for the no-connection state, so connect starts from a new accept.
        hu.close();
        return connect();
    }

    /** Connects over RFCOMM, authenticates and answers the CAN data settings. */
    private HeadUnit connect() throws Exception {
        // After an earlier link the service may not yet have an accept task, so this waits for
        // one.
        waitUntil(() -> ReflectionHelpers.getField(host.net.get(), "mAcceptTask") != null);
        BluetoothServerSocket serverSocket = ReflectionHelpers.getField(
                ReflectionHelpers.getField(host.net.get(), "mAcceptTask"), "mServerSocket");
        // The listening socket's service UUID must be exactly this value.
        assertEquals("5f49b195-4754-417f-ae4b-dbd2ea766aa7", ReflectionHelpers.getField(
                ReflectionHelpers.getField(serverSocket, "mSocket"), "mUuid").toString());
        // deviceConnected returns the socket that HeadUnit drives as the device.
        BluetoothSocket socket = shadowOf(serverSocket).deviceConnected(
                BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55"));
        waitUntil(() -> state() == HelpNetManager.STATE_AUTHENTICATING_APP);
        HeadUnit hu = new HeadUnit(socket);

        // B1 00 asks for device information; the B2 00 answer is walked as 2 bytes, two fields
        // each prefixed by a length byte, 2 more bytes, and then a length-prefixed device id that
        // goes into the key.
        hu.send(0xB1, 0x00);
        java.io.DataInputStream info = new java.io.DataInputStream(
                new java.io.ByteArrayInputStream(hu.await(0xB2, 0x00)));
        info.skipBytes(2);
        info.skipBytes(info.readUnsignedByte());
        info.skipBytes(info.readUnsignedByte());
        info.skipBytes(2);
        byte[] deviceId = new byte[info.readUnsignedByte()];
        info.readFully(deviceId);

        byte[] seed = "hu-sd1".getBytes(US_ASCII);
        ByteArrayOutputStream auth = new ByteArrayOutputStream();
        // Authentication packet: B1 01 01, the seed in Base64, a 0 byte, then "TL".
        auth.write(new byte[] {(byte) 0xB1, 0x01, 0x01});
        auth.write(Base64.encode(seed, Base64.NO_WRAP)); // 8 characters
        auth.write(0x00);
        auth.write("TL".getBytes(US_ASCII));
        hu.send(auth.toByteArray());
        // The AES key is the MD5 digest of the library's decrypted key, the seed and the device
        // id; its 16 bytes make an AES-128 key.
        MessageDigest md5 = MessageDigest.getInstance("MD5");
        md5.update((byte[]) ReflectionHelpers.callStaticMethod(
                Class.forName("jp.co.ralvivia.rd.dispaudio.lib.lpacommunication.SecureKeyStore"), "decryptKsp"));
        md5.update(seed);
        md5.update(deviceId);
        hu.key = md5.digest();

        // The app sends its CAN data settings as C2 02, and the head unit answers C1 02 00 with
        // byte 5 of them echoed back.
        byte[] settings = hu.await(0xC2, 0x02);
        hu.send(0xC1, 0x02, 0x00, settings[5]);
        waitUntil(() -> state() == HelpNetManager.STATE_WAITING_CAN_DATA);
        return hu;
    }

    /**
     * The device's end of the RFCOMM link. key is set by connect, canId counts the reports sent,
     * and binaryId keeps the last binary packet's id for ack.
     */
    private final class HeadUnit {
        final OutputStream out;
        final InputStream in;
        byte[] key;
        int canId;
        int binaryId;

        HeadUnit(BluetoothSocket socket) {
            // The names cross: bytes fed here arrive as the app's input, and the app's output is
            // read from the sink.
            out = shadowOf(socket).getInputStreamFeeder();
            in = shadowOf(socket).getOutputStreamSink();
        }

        void send(int... payload) throws IOException {
            byte[] b = new byte[payload.length];
            for (int i = 0; i < b.length; i++) {
                b[i] = (byte) payload[i];
            }
            send(b);
        }

        /** Frames one LPAP payload: DLE STX, payload and XOR checksum with DLE doubled, DLE ETX. */
        void send(byte[] payload) throws IOException {
            ByteArrayOutputStream frame = new ByteArrayOutputStream();
            frame.write(0x9F);
            frame.write(0x02);
            // The checksum is the XOR of all payload bytes; for example, B1 00 gives B1, and a 9F
            // in either payload or checksum is doubled so it cannot be read as a frame marker.
            int sum = 0;
            for (byte b : payload) {
                sum ^= b;
                escape(frame, b);
            }
            // sum can be negative after XOR of sign-extended bytes, but escape masks it and write
            // keeps only the low 8 bits.
            escape(frame, sum);
            frame.write(0x9F);
            frame.write(0x03);
            out.write(frame.toByteArray());
            out.flush();
        }

        private void escape(ByteArrayOutputStream frame, int b) {
            if ((b & 0xFF) == 0x9F) {
                frame.write(0x9F);
            }
            frame.write(b);
        }

        /** The next payload from the app, while the main looper runs. */
        byte[] receive() throws Exception {
            ByteArrayOutputStream payload = new ByteArrayOutputStream();
            boolean escaping = false;
            long end = System.currentTimeMillis() + 10000;
            while (true) {
                // Waits for bytes, failing after 10 s, and idles the looper so the app's posted
                // writes take place.
                while (in.available() == 0) {
                    if (System.currentTimeMillis() > end) {
                        fail("no packet from the app");
                    }
                    ShadowLooper.idleMainLooper();
                    Thread.sleep(5);
                }
                int b = in.read();
                // After a 9F, 02 starts the payload afresh, 03 ends it, and any other byte, such
                // as a doubled 9F, is kept as data.
                if (escaping) {
                    escaping = false;
                    if (b == 0x02) {
                        payload.reset();
                        continue;
                    } else if (b == 0x03) {
                        byte[] p = payload.toByteArray();
                        // The last byte is the checksum; it is cut off, not compared.
                        return Arrays.copyOf(p, p.length - 1);
                    }
                } else if (b == 0x9F) {
                    escaping = true;
                    continue;
                }
                payload.write(b);
            }
        }

        /** Skips packets until one that starts with the given bytes. */
        byte[] await(int b0, int b1) throws Exception {
            while (true) {
                byte[] p = receive();
                // Packets that do not match are thrown away, so a later call cannot see them.
                if ((p[0] & 0xFF) == b0 && (p[1] & 0xFF) == b1) {
                    return p;
                }
            }
        }

        /** The data of the next binary data packet (C2 00 00 id type length data). */
        byte[] awaitBinary(int type) throws Exception {
            while (true) {
                byte[] p = await(0xC2, 0x00);
                // Only C2 00 packets whose third byte is 00 are taken; the data starts at index 7,
                // after the id, the type and two length bytes.
                if (p[2] == 0x00) {
                    assertEquals(type, p[4]);
                    binaryId = p[3] & 0xFF;
                    return Arrays.copyOfRange(p, 7, p.length);
                }
            }
        }

        void ack() throws IOException {
            // C1 01, the id of the binary packet, then 01.
            send(0xC1, 0x01, binaryId, 0x01);
        }

        byte[] encrypt(byte[] plain) throws Exception {
            Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
            // CBC with a zero IV and PKCS5 padding, so the output is the input rounded up to the
            // next multiple of 16; for example, 100 bytes give 112.
            aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(new byte[16]));
            return aes.doFinal(plain);
        }

        /** CAN data command of mode 7: id, date and time, mode, 24-bit length, data. */
        void sendCan(int id, byte[] data) throws IOException {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            DataOutputStream d = new DataOutputStream(b);
            // The header is C1 00 02 and the id, followed by two ints for date and time and the
            // mode byte 7.
            d.write(new byte[] {(byte) 0xC1, 0x00, 0x02, (byte) id});
            d.writeInt(20240101);
            d.writeInt(12000000);
            d.writeByte(7);
            // The length goes in 3 big-endian bytes: writeShort of length >> 8 gives the top two
            // and writeByte the low one; for example, 300 gives 00 01 2C.
            d.writeShort(data.length >> 8);
            d.writeByte(data.length);
            d.write(data);
            send(b.toByteArray());
        }

        /** A report in two parts under one id, up to P_NO and one position, acknowledged. */
        void sendReport(int eId, String cType, boolean srs305) throws Exception {
            byte[][] parts = report(eId, cType, srs305);
            // Only the first part raises canId, so both parts share one id, and the app answers
            // them with a single C2 01 id 01.
            sendCan(++canId, encrypt(parts[0]));
            sendCan(canId, encrypt(parts[1]));
            assertEquals(hex(new byte[] {(byte) 0xC2, 0x01, (byte) canId, 0x01}), hex(await(0xC2, 0x01)));
        }

        void close() throws Exception {
            out.close();
            waitUntil(() -> state() == HelpNetManager.STATE_NO_CONNECTION_WITH_HEAD_UNIT);
        }
    }

    /** The plain CAN messages of a report: count, then id, size and data of each. */
    private static byte[][] report(int eId, String cType, boolean srs305) throws IOException {
        // The first part carries the airbag frame and the fields up to P_NO, each as a 4-byte id,
        // a size byte and big-endian data.
        Can first = new Can()
                .add(0x039, 0x04) // front deployed
                .num(0x99F10001, eId, 1).num(0x99F10002, 1, 1).num(0x99F10003, E_TIM, 4)
                .str(0x99F10005, "09012345678").str(0x99F10006, "U0001").num(0x99F10007, 101, 2)
                .str(0x99F10008, "1").str(0x99F10009, "1").str(0x99F1000A, cType)
                .str(0x99F10019, "0").str(0x99F1001A, "1").str(0x99F1001B, "1").num(0x99F10013, 1, 1);
        if (srs305) {
            first.add(0x305, 0x0C, 0xFD, 0x00, 0x00, 0x11); // dV +12, -3, 0, 0; belts 1, 0; occupied
        }
        // 0x99F1001C is added after the optional 0x305 frame, keeping the same order in both
        // cases.
        first.num(0x99F1001C, 1, 1);
        Can second = new Can()
                .num(0x99F1001D, E_TIM + 5, 4)
                .num(0x99F1001E, 35 * 3600000L + 40 * 60000 + 30120, 4)
                .num(0x99F1001F, 139 * 3600000L + 45 * 60000 + 10500, 4)
                .num(0x99F10026, 90, 2).num(0x99F10027, 40, 2).num(0x99F10028, 1, 1);
        return new byte[][] {first.bytes(), second.bytes()};
    }

    private static final class Can {
        private final ByteArrayOutputStream body = new ByteArrayOutputStream();
        private final DataOutputStream out = new DataOutputStream(body);
        private int count;

        Can add(int id, int... data) throws IOException {
            byte[] b = new byte[data.length];
            for (int i = 0; i < b.length; i++) {
                b[i] = (byte) data[i];
            }
            return add(id, b);
        }

        Can add(int id, byte[] data) throws IOException {
            count++;
            out.writeInt(id);
            out.writeByte(data.length);
            out.write(data);
            return this;
        }

        Can num(int id, long value, int size) throws IOException {
            byte[] b = new byte[size];
            // num writes the value big-endian into size bytes and drops any higher bits; for
            // example, 101 in 2 bytes gives 00 65.
            for (int i = size - 1; i >= 0; i--, value >>= 8) {
                b[i] = (byte) value;
            }
            return add(id, b);
        }

        Can str(int id, String value) throws IOException {
            return add(id, value.getBytes(US_ASCII));
        }

        byte[] bytes() {
            byte[] b = body.toByteArray();
            byte[] all = new byte[b.length + 2];
            // The message count goes first as 2 big-endian bytes, so 14 messages give 00 0E.
            all[0] = (byte) (count >> 8);
            all[1] = (byte) count;
            System.arraycopy(b, 0, all, 2, b.length);
            return all;
        }
    }

    // ---- helpers ----

    private int state() {
        return host.net.get().getHelpNetState();
    }

    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(host.app);
    }

    private String panel() {
        // The activity's message panel, which the tests compare with string resources.
        return ((TextView) host.activity.get().findViewById(R.id.messageText)).getText().toString();
    }

    private String text(int id) {
        return host.app.getString(id);
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // Lower-case hex with single spaces; for example, bytes 0xC2 and 0x01 give "c2 01",
            // and a negative byte still prints two digits.
            sb.append(sb.length() == 0 ? "" : " ").append(String.format("%02x", b));
        }
        return sb.toString();
    }

    /** Advances the main looper's clock: the app's 30 s retry wait and 2 s dialogs pass at once. */
    private static void idleFor(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** Runs the main looper until the condition holds; background work runs in real time. */
    private static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Idles before each check, so work already posted runs before the condition is first
            // tested.
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("condition not met in 10 s");
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
