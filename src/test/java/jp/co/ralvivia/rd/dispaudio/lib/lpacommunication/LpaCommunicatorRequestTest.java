/*
 * Drives a HelpnetLpaCommunicator from the app side through its head-unit protocol. join creates
 * it with a delegate that collects each outgoing LPAP payload into sent, feeds the authentication
 * start and reads the device ID from the answer. authenticate then finishes the handshake and
 * builds a CanDataCryptor with the same seeds the head unit would use, so encrypted CAN data can
 * be checked. feed plays incoming payloads and idles the main looper so that posted work runs,
 * next takes the oldest outgoing payload, and hex compares whole payloads as uppercase text. Send
 * results and listener events all land in heard in arrival order.
 */
package jp.co.ralvivia.rd.dispaudio.lib.lpacommunication;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Build;
import android.os.Looper;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.co.ralvivia.rd.dispaudio.lib.lpacommunication.LpaCommunicator.Settings;

/**
 * Head-unit requests and messages (J14): a communicator joined as HelpNetManager joins it, with
 * the head unit's side played by a delegate that takes the LPAP packets and by payloads fed back.
 */
@RunWith(RobolectricTestRunner.class)
public class LpaCommunicatorRequestTest {

    /**
     * Six bytes whose Base64 text, AAECAwQF, is what authenticate sends; they are the head unit's
     * seed two.
     */
    private static final byte[] SEED_TWO = {0, 1, 2, 3, 4, 5};

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * CRM and meter features together; without the meter feature, sendMeterGuidanceInfo returns
     * false, as the end of canCommSettingsFollowTheSettingsBuilt shows.
     */
    private final Settings crmAndMeter = new Settings.Builder()
            .setEnabledFeatures(Settings.CRM_COMMUNICATION | Settings.METER_COMMUNICATION).build();
    /**
     * Outgoing payloads in send order, filled by the delegate set in join and emptied by next.
     */
    private final List<byte[]> sent = new ArrayList<>();
    /**
     * Send results and listener events in arrival order.
     */
    private final List<Object> heard = new ArrayList<>();
    private final LpaCommunicator.SendResultHandler handler = heard::add;
    /**
     * Taken from the authentication-start answer; it becomes the head unit's seed one.
     */
    private byte[] deviceId;
    private CanDataCryptor headUnit;

    @Test
    public void binaryRequestsGoOutAndAckNakOrSilenceComeBack() {
        HelpnetLpaCommunicator lpa = connect(crmAndMeter, 0);

        assertTrue(lpa.sendCallRequest("0120", handler));
        byte[] out = next();
        // Request layout: C2 00 00, the request number at index 3, a kind byte, a two-byte length
        // and the body; "0120" is four ASCII bytes.
        assertEquals("C20000" + id(out) + "01" + "0004" + "30313230", hex(out));
        // The reply C1 01 carries the request's number, copied from out[3], then 1 for ACK or 0
        // for NAK.
        feed(lpa, 0xC1, 0x01, out[3], 1);

        // 35.5 and -0.5 degrees in milliarcseconds, the phone number, 0, the name in UTF-16BE.
        assertTrue(lpa.sendNavigationRequest(35.5, -0.5, "03", "\u99c5", handler));
        out = next();
        // 35.5 x 3,600,000 is 127,800,000, or 0x079E12C0; -0.5 gives -1,800,000, or 0xFFE488C0 in
        // two's complement; the length 13 is 4 + 4 + 2 + 1 + 2.
        assertEquals("C20000" + id(out) + "00" + "000D" + "079E12C0" + "FFE488C0" + "303300" + "99C5", hex(out));
        feed(lpa, 0xC1, 0x01, out[3], 0);

        assertTrue(lpa.sendDisplayAppRequest("navi", handler));
        out = next();
        assertEquals("C20000" + id(out) + "04" + "0004" + "6E617669", hex(out));
        feed(lpa, 0xC1, 0x01, out[3], 1);

        // Over 492 bytes: frames of 492 bytes and the rest, each with total, offset and length.
        byte[] data = new byte[500];
        Arrays.fill(data, (byte) 0x5A);
        assertTrue(lpa.sendBinaryData(9, data, handler));
        byte[] first = next(), second = next();
        // Each part's header is 11 bytes: C2 00 03, the number, kind 09, total 500 (01F4), offset
        // and length; the first part carries 492 (01EC) bytes from offset 0.
        assertEquals("C20003" + id(first) + "09" + "01F4" + "0000" + "01EC", hex(first).substring(0, 22));
        assertEquals(11 + 492, first.length);
        // The second part keeps the first part's number and carries the last 8 bytes from offset
        // 492 (01EC).
        assertEquals("C20003" + id(first) + "09" + "01F4" + "01EC" + "0008" + "5A5A5A5A5A5A5A5A", hex(second));
        // One reply with the shared number answers both parts.
        feed(lpa, 0xC1, 0x01, first[3], 1);
        // ACK for "0120", NAK for the navigation request, ACK for "navi" and ACK for the split
        // data.
        assertEquals(Arrays.asList(LpaCommunicator.SEND_RESULT_ACK, LpaCommunicator.SEND_RESULT_NAK,
                LpaCommunicator.SEND_RESULT_ACK, LpaCommunicator.SEND_RESULT_ACK), heard);

        // Silence: the request goes out five times, 800 ms apart, then no reply is reported.
        heard.clear();
        // The int overload sends the app as two bytes, 12 34, with length 0002.
        assertTrue(lpa.sendDisplayAppRequest(0x1234, handler));
        // Sends go out at 0, 800, 1600, 2400 and 3200 ms, all within 3900 ms; the result comes
        // when the fifth wait ends at 4000 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3900));
        assertEquals(5, sent.size());
        // The fifth send reuses the first send's number.
        assertEquals("C20000" + id(sent.get(0)) + "04" + "0002" + "1234", hex(sent.get(4)));
        assertEquals(Collections.emptyList(), heard);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(Arrays.asList(LpaCommunicator.SEND_RESULT_NO_REPLY), heard);
    }

    @Test
    public void messagesAndMeterCanDataGoOutAndTheirResultsComeBack() throws IOException {
        HelpnetLpaCommunicator lpa = connect(crmAndMeter, 0);

        assertTrue(lpa.sendExitPhoneDisplayRequest());
        assertTrue(lpa.sendMeterLinkAvailabilityQuery());
        assertTrue(lpa.sendVoiceRecognitionAvailability(true));
        assertTrue(lpa.sendVoiceRecognitionStartNotice(false));
        assertTrue(lpa.sendVoiceRecognitionEndNotice());
        assertTrue(lpa.sendMessage(30, 7));
        // Each of these is five bytes: C2 00 01, a code and a value; sendMessage(30, 7) shows the
        // form as 1E 07, and a false argument goes out as 00.
        List<String> messages = new ArrayList<>();
        while (!sent.isEmpty()) {
            messages.add(hex(next()));
        }
        assertEquals(Arrays.asList("C200010000", "C200010A00", "C200011401", "C200011600", "C200011700",
                "C200011E07"), messages);

        // Guidance info: a header (control 0x20, length 9, 2 packets) and two numbered packets.
        long before = System.currentTimeMillis();
        assertTrue(lpa.sendMeterGuidanceInfo(new byte[] {1, 2, 3, 4, 5, 6, 7, 8, 9}, handler));
        byte[] out = next();
        assertEquals("C20002" + id(out), hex(out).substring(0, 8));
        assertStampedBetween(before, System.currentTimeMillis(), out);
        // Type 05 is for guidance info; location info is 06, the display request 04, and
        // sendCanData's first argument 7 gives 07.
        assertEquals("05", hex(out).substring(24, 26));
        // Decrypted: a message count, then each message's ID, size and data. Nine bytes at seven
        // per packet need two packets: the header 20 0009 02, then packet 01 with bytes 1 to 7,
        // and packet 02 with 8 and 9 padded with zeros.
        assertEquals("0003" + "12F95B55" + "04" + "20000902" + "12F95C55" + "08" + "0101020304050607"
                + "12F95C55" + "08" + "0208090000000000", hex(canData(out)));
        feed(lpa, 0xC1, 0x01, out[3], 1);

        // One byte fits in one packet, so the header gives length 1 and one packet.
        assertTrue(lpa.sendMeterLocationInfo(new byte[] {(byte) 0xAA}, handler));
        out = next();
        assertEquals("06", hex(out).substring(24, 26));
        assertEquals("0002" + "12F95D55" + "04" + "20000101" + "12F95E55" + "08" + "01AA000000000000",
                hex(canData(out)));
        feed(lpa, 0xC1, 0x01, out[3], 0);

        // Heading 359, to 90, angle, unverified, guide type 3, buffers 2 and 1, message type 4,
        // voice on (sent as 0), language 5, indicator 1, unit 2, 1500: one 64-bit message.
        assertTrue(lpa.sendMeterDisplayGuidanceRequest(359, 90, true, false, true, false, 3, 2, 1, 4,
                true, 5, 1, 2, 1500, handler));
        out = next();
        assertEquals("04", hex(out).substring(24, 26));
        // All sixteen arguments pack into one eight-byte message under one ID.
        assertEquals("0001" + "12F95955" + "08" + "B396A8C8505605DC", hex(canData(out)));
        feed(lpa, 0xC1, 0x01, out[3], 1);

        // A caller's own CAN data, stamped with its own time (2025-01-02 03:04:05.678 GMT).
        Map<String, CanSignal> brake = new HashMap<>();
        brake.put("C_PBRAKE", new CanSignal(1));
        CanMessage message = CanMessage.createCanMessage(0x12F85150, null, CanMessage.DATA_TYPE_SIGNALS, brake);
        assertTrue(lpa.sendCanData(7, 1735787045678L, new CanMessage[] {message}, handler));
        out = next();
        // The stamp is the caller's time: 20250102 is 0x0134FDF6, and 03:04:05.67 as 3040567 is
        // 0x002E6537, with 678 ms cut to hundredths.
        assertEquals("C20002" + id(out) + "0134FDF6" + "002E6537" + "07", hex(out).substring(0, 26));
        // C_PBRAKE 1 goes out as the one data byte 01 under 12F85150.
        assertEquals("0001" + "12F85150" + "01" + "01", hex(canData(out)));
        feed(lpa, 0xC1, 0x01, out[3], 1);

        // The replies fed were 1, 0, 1 and 1, in that order.
        assertEquals(Arrays.asList(LpaCommunicator.SEND_RESULT_ACK, LpaCommunicator.SEND_RESULT_NAK,
                LpaCommunicator.SEND_RESULT_ACK, LpaCommunicator.SEND_RESULT_ACK), heard);
    }

    @Test
    public void headUnitMessagesReachTheirHandlersAndAreAnswered() throws IOException {
        TimeZone zone = TimeZone.getDefault();
        // The time sync answer uses the default zone, so setting Tokyo (+9:00, no DST) fixes its
        // offset; the finally block restores the zone for other tests.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
        try {
            HelpnetLpaCommunicator lpa = connect(crmAndMeter, 0);
            lpa.setSteeringRemoteControlListener(mode -> heard.add("steering " + mode));
            lpa.setMeterLinkHandler(available -> heard.add("meter link " + available));
            lpa.setVoiceRecognitionHandler(() -> heard.add("voice recognition"));
            lpa.setNavigationLinkHandler(success -> heard.add("navigation " + success));

            // Steering mode 1 (app) twice, then 0 (audio): the listener hears changes only.
            feed(lpa, 0xC1, 0x00, 0x01, 100, 1);
            assertEquals(LpaCommunicator.STEERING_REMOTE_CONTROL_MODE_APP, lpa.getSteeringRemoteControlMode());
            // The same mode again raises no event.
            feed(lpa, 0xC1, 0x00, 0x01, 100, 1);
            feed(lpa, 0xC1, 0x00, 0x01, 100, 0);
            assertEquals(LpaCommunicator.STEERING_REMOTE_CONTROL_MODE_AUDIO, lpa.getSteeringRemoteControlMode());
            // Codes 11, 21 and 40 carry the meter link with 1, voice recognition, and the
            // navigation link with 0, each reaching its handler.
            feed(lpa, 0xC1, 0x00, 0x01, 11, 1);
            feed(lpa, 0xC1, 0x00, 0x01, 21, 0);
            feed(lpa, 0xC1, 0x00, 0x01, 40, 0);
            // The wire mode 1 is heard as 2, and 0 as 1.
            assertEquals(Arrays.asList("steering 2", "steering 1", "meter link true", "voice recognition",
                    "navigation false"), heard);
            // None of these messages gets an answer.
            assertTrue(sent.isEmpty());

            // Time sync request: zone offset +9:00 in seconds, no DST, then local date and time.
            feed(lpa, 0xC1, 0x00, 0x01, 1, 0);
            byte[] out = next();
            // +9:00 is 32400 seconds, or 0x7E90; the following 00 is the DST flag.
            assertEquals("C20000" + id(out) + "03" + "0009" + "7E90" + "00", hex(out).substring(0, 20));
            Calendar synced = Calendar.getInstance();
            // Bytes 10 to 15 hold the year minus 2000, the month counted from 1, the day, hour,
            // minute and second; Calendar months start at 0, hence the -1.
            synced.set(2000 + out[10], out[11] - 1, out[12], out[13], out[14], out[15]);
            // 5 s leaves room for the gap between the communicator reading the clock and this
            // line.
            assertTrue(Math.abs(synced.getTimeInMillis() - System.currentTimeMillis()) < 5000);

            // Session info request: answered (subtype 0x10, not USB) with the IPv4 address of the
            // interface that has the Wi-Fi P2P device's MAC, then the device's names.
            String mac = "0a:00:00:00:00:00";
            byte[] ip = {0, 0, 0, 0};
            // Takes the first interface with a six-byte hardware address and an IPv4 address, and
            // uses that MAC as the P2P device's, so the communicator looks up that same interface.
            find:
            for (NetworkInterface iface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                byte[] hw = iface.getHardwareAddress();
                for (InetAddress address : Collections.list(iface.getInetAddresses())) {
                    if (hw != null && hw.length == 6 && address instanceof Inet4Address) {
                        mac = String.format("%02x:%02x:%02x:%02x:%02x:%02x", hw[0], hw[1], hw[2], hw[3], hw[4], hw[5]);
                        ip = address.getAddress();
                        break find;
                    }
                }
            }
            WifiP2pDevice device = new WifiP2pDevice();
            device.deviceAddress = mac;
            // The broadcast gives the communicator its own P2P device, whose MAC it matches to an
            // interface.
            context.sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION)
                    .putExtra(WifiP2pManager.EXTRA_WIFI_P2P_DEVICE, device));
            feed(lpa, 0xC1, 0x00, 0x01, 41, 0);
            out = next();
            assertEquals("C20000" + id(out) + "05", hex(out).substring(0, 10));
            // The body starts at byte 7, after the five header bytes and the two-byte length.
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(out, 7, out.length - 7));
            assertEquals(0x10, in.readUnsignedByte());
            assertEquals(0, in.readUnsignedByte());
            byte[] address = new byte[4];
            in.readFully(address);
            assertArrayEquals(ip, address);
            assertEquals(Build.MANUFACTURER, pascal(in));
            assertEquals(Build.MODEL, pascal(in));
            // A serial of "unknown" is sent as an empty string.
            assertEquals(Build.SERIAL.equals("unknown") ? "" : Build.SERIAL, pascal(in));

            // The head unit ends the connection: the mode falls back to unknown.
            feed(lpa, 0xB3, 0x00);
            // The listener hears the fall to unknown as mode 0.
            assertEquals("steering 0", heard.get(heard.size() - 1));
            assertEquals(LpaCommunicator.STEERING_REMOTE_CONTROL_MODE_UNKNOWN, lpa.getSteeringRemoteControlMode());
            assertFalse(lpa.isConnected());
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void canCommSettingsFollowTheSettingsBuilt() {
        UUID udn = UUID.fromString("5f49b195-0000-1000-8000-00805f9b34fb");
        Settings settings = new Settings.Builder()
                .setEnabledFeatures(Settings.CRM_COMMUNICATION | Settings.METER_COMMUNICATION | Settings.VEHICLE_LOCATION)
                .setCommunicatingVehicleInfo(new int[] {VehicleInfo.VEHICLE_SPEED})
                .setAdditionalRequiredCanData(0, new CanDataIdentifier[] {new CanDataIdentifier(0x12F95955, "C_DIST_NUM")})
                .setAdditionalRequiredCanData(1, new CanDataIdentifier[] {new CanDataIdentifier(0x12F95B55)})
                .setAdditionalRequiredCanData(3, new CanDataIdentifier[] {new CanDataIdentifier(0x12F85150, "C_PBRAKE")})
                .setAdditionalRequiredCanData(4, new CanDataIdentifier[] {new CanDataIdentifier(0x12F95D55)})
                .setVehicleInfoTransmissionInterval(2500)
                .enableMirrorLinkMode(udn)
                .build();
        HelpnetLpaCommunicator lpa = join(settings);
        // In MirrorLink mode the device ID is "uuid:" followed by the UDN, in ASCII.
        assertArrayEquals(("uuid:" + udn).getBytes(StandardCharsets.US_ASCII), deviceId);
        authenticate(lpa, 0);
        // Network 1, cyclic, every 25 x 100 ms: CAN data of the vehicle speed, the extra signal,
        // the location and the head unit's ID and VIN (each wanted bits or all ones), then the
        // CRM flags with networks 1 and 3's extra data. Network 2: the meter flags, not cyclic.
        String wildcard17 = "FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF";
        // The 2500 ms interval goes out as 25 (0x0019) hundreds of milliseconds. The third byte is
        // 00 on these cyclic frames, and 01 on the meter frame and when cyclic sending is off.
        // Each CAN entry gives its ID, a two-byte size and a mask; 12F95955's mask sets only
        // C_DIST_NUM's bits, and network 3's C_PBRAKE masks to 01.
        assertEquals("C20200" + "0019" + "01" + "06"
                + "0006" + "12F85050" + "0102" + "FFFF" + "12F95955" + "0008" + "000000000000FFFF"
                + "99F00003" + "0204" + "FFFFFFFF" + "99F00004" + "0204" + "FFFFFFFF"
                + "99F00006" + "0204" + "FFFFFFFF" + "99F00007" + "0211" + wildcard17
                + "0100000000" + "0101" + "12F95B55" + "0304" + "FFFFFFFF"
                + "0200000000" + "0300000000" + "0301" + "12F85150" + "0301" + "01", hex(next()));
        assertEquals("C20201" + "0019" + "02" + "03" + "0400000000" + "0500000000" + "0400000000", hex(next()));
        // Nothing else goes out until a test sends something.
        assertTrue(sent.isEmpty());

        // RealVNC mode (the Bluetooth address as device ID), driving status, no cyclic sending,
        // an interval under 100 ms, no meter feature.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setAddress("00:11:22:AA:BB:CC");
        settings = new Settings.Builder()
                .setEnabledFeatures(Settings.DRIVING_STATUS)
                .setCommunicatingVehicleInfo(new int[] {VehicleInfo.PARKING_BRAKE_STATUS})
                .setVehicleInfoCyclicTransmissionEnabled(false)
                .setVehicleInfoTransmissionInterval(50)
                .enableRealVncMode()
                .build();
        lpa = join(settings);
        assertArrayEquals(new byte[] {0x00, 0x11, 0x22, (byte) 0xAA, (byte) 0xBB, (byte) 0xCC}, deviceId);
        authenticate(lpa, 0);
        // 50 ms divides to 0 hundreds, hence 0000, and with cyclic sending off the frame starts C2
        // 02 01; the speed entry keeps its FFFF mask.
        assertEquals("C20201" + "0000" + "01" + "01"
                + "0004" + "12F85050" + "0102" + "FFFF" + "12F85150" + "0001" + "01"
                + "99F00006" + "0204" + "FFFFFFFF" + "99F00007" + "0211" + wildcard17, hex(next()));
        // Without METER_COMMUNICATION the meter send is refused at once and nothing goes out.
        assertFalse(lpa.sendMeterGuidanceInfo(new byte[] {1}, handler));
        assertTrue(sent.isEmpty());
    }

    @Test
    public void canCommSettingsFramesKeepTheirBodyWithinItsSize() {
        // A signal asked of a layout without signals is skipped. Network 1's four IDs (440 bytes
        // with their entry headers) fill the first frame, so the last CRM flag needs a second one.
        Settings settings = new Settings.Builder()
                .setEnabledFeatures(Settings.CRM_COMMUNICATION)
                .setAdditionalRequiredCanData(0, new CanDataIdentifier[] {new CanDataIdentifier(0x99F10001, "X")})
                .setAdditionalRequiredCanData(1, new CanDataIdentifier[] {new CanDataIdentifier(0x99F1000E),
                        new CanDataIdentifier(0x99F1000F), new CanDataIdentifier(0x99F10011), new CanDataIdentifier(0x99F10006)})
                .build();
        authenticate(join(settings), 0);
        byte[] first = next();
        // Header C2 02 00, interval 000A, then 01 and 05, then network 0's entries, starting with
        // the count 0002 and 99F00006.
        assertEquals("C20200000A0105" + "0002" + "99F00006" + "0204" + "FFFFFFFF", hex(first).substring(0, 38));
        // Header, 35 bytes of network 0's IDs, flag 1, 442 bytes of network 1's IDs, flag 2.
        assertEquals(7 + 35 + 5 + 442 + 5, first.length);
        assertEquals("C20200000A0105" + "0300000000", hex(next()));
    }

    /** Joins and authenticates; the head unit takes the CAN communication settings. */
    private HelpnetLpaCommunicator connect(Settings settings, int flags) {
        HelpnetLpaCommunicator lpa = join(settings);
        authenticate(lpa, flags);
        // After authentication the reply C1 02 00 00 is fed; sent.clear then drops the settings
        // frames and anything else sent so far, so next() starts at the test's own request.
        feed(lpa, 0xC1, 0x02, 0x00, 0x00);
        sent.clear();
        return lpa;
    }

    /** Joins a communicator as HelpNetManager does and asks for app authentication. */
    private HelpnetLpaCommunicator join(Settings settings) {
        // Cleared first, so the first next() is the authentication answer.
        sent.clear();
        HelpnetLpaCommunicator lpa = new HelpnetLpaCommunicator(context, settings);
        // Strips the LPAP framing, so sent holds payloads only.
        lpa.setDelegate(packet -> sent.add(LpapPacket.getPayloadDataFromPacket(packet)));
        lpa.notifyLowerLayerConnectivityChanged(true);

        // App auth start: the answer (B2 00, name, model, version, device ID, ...) gives seed one.
        feed(lpa, 0xB1, 0x00);
        byte[] answer = next();
        // Skips the two bytes B2 00, then two length-prefixed strings and a two-byte field, to
        // reach the length-prefixed device ID.
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(answer, 2, answer.length - 2));
        try {
            in.skipBytes(in.readUnsignedByte());
            in.skipBytes(in.readUnsignedByte());
            in.readShort();
            deviceId = new byte[in.readUnsignedByte()];
            in.readFully(deviceId);
        } catch (IOException e) {
            // An IOException here means the answer ran shorter than this layout, and the test
            // fails.
            throw new AssertionError(e);
        }
        return lpa;
    }

    /** App auth finish: encrypted, seed two in Base64, the head unit's flags, brand "HU". */
    private void authenticate(HelpnetLpaCommunicator lpa, int flags) {
        // 1 marks the message as encrypted, AAECAwQF is SEED_TWO in Base64, then come the flags
        // and the brand HU.
        feed(lpa, 0xB1, 0x01, 1, 'A', 'A', 'E', 'C', 'A', 'w', 'Q', 'F', flags, 'H', 'U');
        assertTrue(lpa.isConnected());
        // Built with the same two seeds, so it decrypts what the communicator encrypts.
        headUnit = new CanDataCryptor();
        headUnit.setSeedOne(deviceId);
        headUnit.setSeedTwo(SEED_TWO);
    }

    private void feed(LpaCommunicator lpa, int... payload) {
        // Each int is cut to its low byte, so 0xC1 fits as well as a byte such as out[3].
        byte[] bytes = new byte[payload.length];
        for (int i = 0; i < payload.length; i++) {
            bytes[i] = (byte) payload[i];
        }
        lpa.notifyLpapPayloadReceived(bytes);
        // idle runs the tasks posted to the main looper, so replies and handler calls happen
        // before feed returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private byte[] next() {
        // Removes the oldest payload; with none left, it throws IndexOutOfBoundsException.
        return sent.remove(0);
    }

    /** The CAN data of an outgoing CAN data payload, decrypted as the head unit does. */
    private byte[] canData(byte[] payload) {
        // Bytes 13 to 15 hold a 24-bit big-endian length for the encrypted data that starts at
        // byte 16.
        int length = ((payload[13] & 0xFF) << 16) | ((payload[14] & 0xFF) << 8) | (payload[15] & 0xFF);
        assertEquals(16 + length, payload.length);
        return headUnit.decrypt(Arrays.copyOfRange(payload, 16, payload.length));
    }

    /** The payload's YYYYMMDD and HHMMSScc (GMT) lie between the two times. */
    private static void assertStampedBetween(long before, long after, byte[] payload) {
        String stamp = hex(payload).substring(8, 24);
        // Both halves are decimal digits stored as binary: 0x0134FDF6 reads as 20250102, and
        // scaling by 10^8 puts the time of day below it.
        long value = Long.parseLong(stamp.substring(0, 8), 16) * 100000000L + Long.parseLong(stamp.substring(8), 16);
        assertTrue(stampOf(before) <= value && value <= stampOf(after));
    }

    private static long stampOf(long millis) {
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        // The same form as the payload: yyyyMMddHHmmss, then two digits of hundredths, so 678 ms
        // gives 67.
        return Long.parseLong(format.format(new Date(millis))) * 100 + millis % 1000 / 10;
    }

    private static String pascal(DataInputStream in) throws IOException {
        // One length byte, then that many UTF-8 bytes.
        byte[] bytes = new byte[in.readUnsignedByte()];
        in.readFully(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    private static String id(byte[] payload) {
        // The request number sits at index 3 of each outgoing request payload here.
        return String.format("%02X", payload[3]);
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // Two uppercase digits per byte, matching the expected strings.
            sb.append(String.format("%02X", b));
        }
        return sb.toString();
    }
}
