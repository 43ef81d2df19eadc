package jp.ne.taldevo.helpcall.type13m;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/**
 * The head unit's side of the 13M ACP link, played through Robolectric's Bluetooth shadows: it
 * connects to HelpCallService's RFCOMM server (BT_HELPNET), writes ACP frames and reads the
 * service's frames, ACKing every request as a head unit does. Test code only.
 */
public final class HeadUnit {

    public static final int REQUEST = 0, ACK = 1, NAK = 2;
    public static final byte[] OID_SESSION_INIT = {3, 0, 0, 0};
    public static final byte[] OID_UPLOAD = {4, -128, 1, 0, 0};
    public static final byte[] OID_RESPONSE = {4, -128, 1, 0, 1};
    public static final byte[] OID_POSTRSLT = {4, -128, 1, 0, 2};

    /** One frame read from the service. */
    public static final class In {
        public final int kind;
        public final int msgId;
        /** The whole frame as it came. */
        public final byte[] bytes;
        /** The bytes after the CML header and its option headers. */
        public final byte[] message;

        In(byte[] f) {
            bytes = f;
            kind = f[5];
            msgId = ((f[6] & 0xFF) << 8) | (f[7] & 0xFF);
            message = Arrays.copyOfRange(f, 12 + (f[8] & 0xFF) * 4, f.length);
        }

        public boolean is(byte[] oid) {
            return kind == REQUEST && message.length >= oid.length && Arrays.equals(Arrays.copyOf(message, oid.length), oid);
        }

        /** The parameter after the OHL header, up to its terminating NUL if any. */
        public String parameter() {
            int start = (message[0] & 0xFF) + 1;
            int end = message.length;
            while (end > start && message[end - 1] == 0) {
                end--;
            }
            return new String(message, start, end - start);
        }
    }

    private final InputStream in;
    private final OutputStream out;
    private final InputStream appIn;
    private final List<In> received = new ArrayList<In>();
    private int nextId = 1;
    /** false: requests are read and left unanswered, so a test answers them itself. */
    public boolean ackRequests = true;

    private HeadUnit(BluetoothSocket socket) {
        in = shadowOf(socket).getOutputStreamSink();
        out = shadowOf(socket).getInputStreamFeeder();
        try {
            appIn = socket.getInputStream();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Connects to the listening BluetoothConnector, as a head unit pairing with the phone does. */
    public static HeadUnit connect() throws Exception {
        long deadline = System.currentTimeMillis() + 5000;
        BluetoothServerSocket server = null;
        while (server == null) {
            ShadowLooper.idleMainLooper();
            Object connector = ReflectionHelpers.getStaticField(Class.forName(
                    "jp.ne.taldevo.helpcall.type13m.acp.BluetoothConnector"), "self");
            Object accept = connector == null ? null : ReflectionHelpers.getField(connector, "_acceptThread");
            server = accept == null ? null : (BluetoothServerSocket) ReflectionHelpers.getField(accept, "serverSocket");
            if (server == null) {
                if (System.currentTimeMillis() > deadline) {
                    fail("HelpCallService is not listening");
                }
                Thread.sleep(20);
            }
        }
        BluetoothSocket socket = shadowOf(server).deviceConnected(
                BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55"));
        return new HeadUnit(socket);
    }

    /** The device's end of a link the app dialed out to (BluetoothConnector.connect). */
    public static HeadUnit on(BluetoothSocket socket) {
        return new HeadUnit(socket);
    }

    /** Drops the app's singletons (connector, protocol, send queue) so the next service starts afresh. */
    public static void reset() throws Exception {
        for (String name : new String[] {"acp.BluetoothConnector:self", "acp.Protocol:self", "acp.SendQueue:self"}) {
            String[] p = name.split(":");
            ReflectionHelpers.setStaticField(Class.forName("jp.ne.taldevo.helpcall.type13m." + p[0]), p[1], null);
        }
    }

    /** An ACP frame; the checksum option header covers the CML header, as Frame computes it. */
    public static byte[] frame(int kind, int msgId, byte[] message, boolean checksum) {
        int opt = checksum ? 8 : 0;
        byte[] f = new byte[12 + opt + message.length];
        System.arraycopy(new byte[] {-66, -95, -95, -9, 1, (byte) kind, (byte) (msgId >> 8), (byte) msgId,
                (byte) (opt / 4), 0, (byte) ((f.length - 4) >> 8), (byte) (f.length - 4)}, 0, f, 0, 12);
        if (checksum) {
            f[12] = 2;
            f[15] = 8;
            long sum = 0;
            for (int i = 4; i < 16; i += 2) {
                sum += ((f[i] & 0xFF) << 8) + (f[i + 1] & 0xFF);
            }
            sum = (sum & 0xFFFF) + (sum >> 16);
            if (sum > 0xFFFF) {
                sum -= 0xFFFF;
            }
            sum ^= 0xFFFF;
            f[18] = (byte) (sum >> 8);
            f[19] = (byte) sum;
        }
        System.arraycopy(message, 0, f, 12 + opt, message.length);
        return f;
    }

    public static byte[] concat(byte[] a, byte[] b) {
        byte[] r = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    /**
     * Writes and waits until the app has read the bytes, so the next write reaches it as a read of
     * its own, as frames sent apart in time do.
     */
    public void write(byte[] bytes) throws IOException {
        out.write(bytes);
        out.flush();
        long deadline = System.currentTimeMillis() + 2000;
        while (appIn.available() > 0 && System.currentTimeMillis() < deadline) {
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
        }
    }

    /** The msg-id for the next request. */
    public int nextId() {
        return nextId++;
    }

    /** Sends a checksummed request with the next msg-id; returns that id. */
    public int request(byte[] message) throws IOException {
        int id = nextId();
        write(frame(REQUEST, id, message, true));
        return id;
    }

    /** Sends a HELPNET_UPLOAD request carrying json; returns its msg-id. */
    public int upload(String json) throws IOException {
        return request(concat(OID_UPLOAD, json.getBytes("UTF-8")));
    }

    /** Waits for the first frame not yet taken that is of this kind (and OID, for requests). */
    public In await(int kind, byte[] oid, long timeoutMs) throws Exception {
        return await(kind, oid, -1, timeoutMs);
    }

    /** As await(kind, oid, timeoutMs), for the frame with this msg-id (-1: any). */
    public In await(int kind, byte[] oid, int msgId, long timeoutMs) throws Exception {
        long deadline = System.currentTimeMillis() + timeoutMs;
        while (true) {
            for (In f : received) {
                if (f.kind == kind && (oid == null || f.is(oid)) && (msgId < 0 || f.msgId == msgId)) {
                    received.remove(f);
                    return f;
                }
            }
            if (!poll()) {
                if (System.currentTimeMillis() > deadline) {
                    return null;
                }
                Thread.sleep(20);
            }
        }
    }

    /** Runs the app's main looper and reads one frame if one has arrived; ACKs requests. */
    public boolean poll() throws Exception {
        ShadowLooper.idleMainLooper();
        if (in.available() < 12) {
            return false;
        }
        byte[] head = in.readNBytes(12);
        int length = ((head[10] & 0xFF) << 8) | (head[11] & 0xFF);
        byte[] f = concat(head, in.readNBytes(length + 4 - 12));
        In frame = new In(f);
        received.add(frame);
        if (frame.kind == REQUEST && ackRequests) {
            write(frame(ACK, frame.msgId, new byte[0], true));
        }
        return true;
    }

    /** All frames read and not taken, after reading for waitMs. */
    public List<In> drain(long waitMs) throws Exception {
        long deadline = System.currentTimeMillis() + waitMs;
        while (System.currentTimeMillis() < deadline) {
            if (!poll()) {
                Thread.sleep(20);
            }
        }
        return new ArrayList<In>(received);
    }
}
