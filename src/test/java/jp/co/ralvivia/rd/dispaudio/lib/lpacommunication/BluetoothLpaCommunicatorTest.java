package jp.co.ralvivia.rd.dispaudio.lib.lpacommunication;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.ByteArrayInputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import jp.co.ralvivia.rd.dispaudio.lpacp.LpacpService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** BluetoothLpaCommunicator over the LPACP service; the test plays the head unit behind it. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothLpaCommunicatorTest {

    private final List<String> events = new ArrayList<>();
    private LpacpService lpacp;

    @Test
    public void authenticatesSendsAndReceivesThroughLpacpService() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The LPACP service is another program, installed with a filter for the connection's action.
        ComponentName name = new ComponentName("jp.co.ralvivia.rd.dispaudio.lpacp", LpacpService.class.getName());
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(name);
        shadowOf(app.getPackageManager()).addIntentFilterForService(name, new IntentFilter(ILpacpService.class.getName()));
        lpacp = Robolectric.buildService(LpacpService.class).create().get();
        Intent bind = new Intent(ILpacpService.class.getName()).setPackage(name.getPackageName());
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, name, lpacp.onBind(bind));

        BluetoothLpaCommunicator communicator = new BluetoothLpaCommunicator(app,
                new LpaCommunicator.Settings.Builder().setEnabledFeatures(LpaCommunicator.Settings.HELPNET_COMMUNICATION).build());
        communicator.addHeadUnitStatusListener(new LpaCommunicator.HeadUnitStatusListener() {
            public void onHeadUnitConnected(HeadUnitInfo info) { events.add("connected " + info.getDestinationPlace()); }
            public void onHeadUnitDisconnected(HeadUnitInfo info) { events.add("disconnected"); }
            public void onVinAvailable(String vin, HeadUnitInfo info) { }
            public void onHeadUnitIdAvailable(String id, HeadUnitInfo info) { }
        });
        communicator.setLowLevelDataHandler(new LpaCommunicator.LowLevelDataHandler() {
            public boolean onMessageReceived(int type, int value) { return false; }
            public int onBinaryDataReceived(int type, byte[] data) { return ACK; }
            public int onCanDataReceived(int type, long time, CanMessage[] messages) {
                events.add("can " + type + " " + messages.length);
                return ACK;
            }
        });
        ShadowLooper.idleMainLooper();
        communicator.activateConnection();
        ShadowLooper.idleMainLooper();
        byte[] seedOne = authenticateAndSend(communicator);

        // Receive: CAN data (mode 7, no messages) ciphered with the key of both seeds is read and acknowledged.
        MessageDigest md5 = MessageDigest.getInstance("MD5");
        md5.update(SecureKeyStore.decryptKsp());
        md5.update("seed-2".getBytes("US-ASCII"));
        md5.update(seedOne);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(md5.digest(), "AES"), new IvParameterSpec(new byte[16]));
        byte[] canData = cipher.doFinal(new byte[2]);
        ByteArrayOutputStream can = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(can);
        out.write(bytes(0xC1, 0x00, 0x02, 0x21));
        out.writeInt(20240102);
        out.writeInt(3040500);
        out.write(bytes(0x07, 0x00, 0x00, canData.length));
        out.write(canData);
        headUnitSends(can.toByteArray());
        assertArrayEquals(bytes(0xC2, 0x01, 0x21, 0x01), appSent());
        assertEquals("[connected TL, can 7 0]", events.toString());

        // Deactivate: the session is released and ended, so the head unit counts as gone.
        communicator.deactivateConnection();
        ShadowLooper.idleMainLooper();
        assertFalse(communicator.isConnected());
        assertEquals("[connected TL, can 7 0, disconnected]", events.toString());
        assertFalse(communicator.sendMessage(0));
        assertNull(lpacp.takeSentByApp());

        // Turned on again, the connection opens a new session: authentication and packets work again.
        communicator.activateConnection();
        ShadowLooper.idleMainLooper();
        authenticateAndSend(communicator);
        communicator.release();
    }

    /** Plays the app authentication and a call request; returns seed one. */
    private byte[] authenticateAndSend(BluetoothLpaCommunicator communicator) throws Exception {
        // App authentication: B1 00 asks, B2 00 answers with the device info, whose device ID is seed one.
        headUnitSends(0xB1, 0x00);
        DataInputStream info = new DataInputStream(new ByteArrayInputStream(appSent()));
        assertEquals(0xB2, info.readUnsignedByte());
        assertEquals(0x00, info.readUnsignedByte());
        info.skipBytes(info.readUnsignedByte());
        info.skipBytes(info.readUnsignedByte());
        info.skipBytes(2);
        byte[] seedOne = new byte[info.readUnsignedByte()];
        info.readFully(seedOne);
        assertEquals(16, seedOne.length);
        // B1 01: encryption on, seed two in Base64 ("seed-2"), call link capable, destination "TL".
        byte[] finish = {(byte) 0xB1, 0x01, 0x01, 'c', '2', 'V', 'l', 'Z', 'C', '0', 'y', 0x02, 'T', 'L'};
        headUnitSends(finish);
        assertTrue(communicator.isConnected());
        assertEquals("connected TL", events.get(events.size() - 1));
        // The HELPNET CAN data communication settings follow (set 3, no signals) and are answered.
        byte[] settings = appSent();
        assertArrayEquals(bytes(0xC2, 0x02, 0x01, 0x00, 0x0A, 0x03, 0x00), settings);
        headUnitSends(0xC1, 0x02, 0x00, 0x03);

        // Send: a call request goes out as binary data type 1 and the head unit's receipt completes it.
        final int[] result = {-1};
        assertTrue(communicator.sendCallRequest("110", r -> result[0] = r));
        byte[] call = appSent();
        assertArrayEquals(bytes(0xC2, 0x00, 0x00, call[3], 0x01, 0x00, 0x03, '1', '1', '0'), call);
        headUnitSends(0xC1, 0x01, call[3], 0x01);
        assertEquals(LpaCommunicator.SEND_RESULT_ACK, result[0]);

        return seedOne;
    }

    private void headUnitSends(int... payload) {
        headUnitSends(bytes(payload));
    }

    private void headUnitSends(byte[] payload) {
        assertTrue(lpacp.deliverToApp(LpapPacket.getPacketDataFromPayload(payload)));
        ShadowLooper.idleMainLooper();
    }

    private byte[] appSent() {
        return LpapPacket.getPayloadDataFromPacket(lpacp.takeSentByApp());
    }

    private static byte[] bytes(int... values) {
        byte[] result = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            result[i] = (byte) values[i];
        }
        return result;
    }
}
