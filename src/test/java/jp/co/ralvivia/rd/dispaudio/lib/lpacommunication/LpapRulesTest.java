package jp.co.ralvivia.rd.dispaudio.lib.lpacommunication;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** LPAP framing, the payload parser's error branches and ByteUtils' sized writes. */
@RunWith(RobolectricTestRunner.class)
public class LpapRulesTest {

    private final List<String> heard = new ArrayList<>();
    private final LpapPayloadParser.ParseResultRecipient recipient = (LpapPayloadParser.ParseResultRecipient)
            Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {LpapPayloadParser.ParseResultRecipient.class},
                    (proxy, method, args) -> {
                heard.add(method.getName() + Arrays.deepToString(args));
                return null;
            });
    private final LpapPayloadParser parser = new LpapPayloadParser(null, CanMessageTranslator.getInstance());

    @Test
    public void framesDoubleDleAndMalformedFramesGiveNull() {
        // A DLE in the payload and a checksum equal to DLE are both doubled, and read back.
        byte[] frame = LpapPacket.getPacketDataFromPayload(bytes(0x9F));
        assertArrayEquals(bytes(0x9F, 0x02, 0x9F, 0x9F, 0x9F, 0x9F, 0x9F, 0x03), frame);
        assertArrayEquals(bytes(0x9F), LpapPacket.getPayloadDataFromPacket(frame));

        // Each would read as a payload but for its flaw: data after ETX, data or escapes before
        // STX, STX twice, an unknown escape, no ETX, a wrong checksum.
        assertNull(LpapPacket.getPayloadDataFromPacket(bytes(0x9F, 0x02, 0x01, 0x01, 0x9F, 0x03, 0x00)));
        assertNull(LpapPacket.getPayloadDataFromPacket(bytes(0x01, 0x9F, 0x02, 0x01, 0x00, 0x9F, 0x03)));
        assertNull(LpapPacket.getPayloadDataFromPacket(bytes(0x9F, 0x9F, 0x9F, 0x02, 0x01, 0x9E, 0x9F, 0x03)));
        assertNull(LpapPacket.getPayloadDataFromPacket(bytes(0x9F, 0x03)));
        assertNull(LpapPacket.getPayloadDataFromPacket(bytes(0x9F, 0x02, 0x9F, 0x02, 0x01, 0x01, 0x9F, 0x03)));
        assertNull(LpapPacket.getPayloadDataFromPacket(bytes(0x9F, 0x02, 0x01, 0x9F, 0x05, 0x01, 0x9F, 0x03)));
        assertNull(LpapPacket.getPayloadDataFromPacket(bytes(0x9F, 0x02, 0x01, 0x01)));
        assertNull(LpapPacket.getPayloadDataFromPacket(bytes(0x9F, 0x02, 0x01, 0x02, 0x9F, 0x03)));
    }

    @Test
    public void unknownCommandsAndTruncatedPayloadsAreRefusedOrReportedIncomplete() {
        for (byte[] refused : new byte[][] {bytes(0xA0, 0x00), bytes(0xB1, 0x02), bytes(0xB3, 0x01),
                bytes(0xC1, 0x03), bytes(0xC1, 0x00, 0x04, 0x00), bytes(0xC1), bytes(0xC1, 0x00, 0x00)}) {
            assertFalse(parser.parse(refused, recipient));
        }
        assertEquals(Collections.emptyList(), heard);

        // Once the transmission ID is read, a shortage is reported against it.
        assertTrue(parser.parse(bytes(0xC1, 0x00, 0x00, 0x05, 0x01, 0x00, 0x03, 'a'), recipient));
        assertTrue(parser.parse(bytes(0xC1, 0x00, 0x03, 0x06, 0x01, 0x00, 0x02, 0x00, 0x09, 0x00, 0x02, 'a'), recipient));
        assertTrue(parser.parse(canData(0x07, 12000000, 0, 0, 0x10, 0, 0), recipient));
        // CAN data that can't be translated (a message cut short) is incomplete as well.
        assertTrue(parser.parse(canData(0x08, 12000000, 0, 0, 0x03, 0, 1, 0x12), recipient));
        assertEquals(Arrays.asList("incompleteBinaryData[5]", "incompleteBinaryDataFragment[6]",
                "incompleteCanData[7]", "incompleteCanData[8]"), heard);
    }

    @Test
    public void payloadFieldsAreReadAsTheHeadUnitLaysThemOut() {
        // Fragment: category, packet group number, total length, then the fragment's own data.
        parser.parse(bytes(0xC1, 0x00, 0x03, 0x06, 0x01, 0x00, 0x02, 0x00, 0x09, 0x00, 0x02, 'a', 'b'), recipient);
        // Hundredths of a second: 12:34:56.78 GMT.
        parser.parse(canData(0x07, 12345678, 0, 0, 0x02, 0, 0), recipient);
        // Settings response: nonzero is a failure.
        parser.parse(bytes(0xC1, 0x02, 0x01, 0x03), recipient);
        // Auth finish with encryption off: the key field is skipped and no key is given.
        parser.parse(bytes(0xB1, 0x01, 0x00, 'A', 'A', 'E', 'C', 'A', 'w', 'Q', 'F', 0x02, 'H', 'U'), recipient);
        assertEquals(Arrays.asList("binaryDataFragment[6, 1, 2, 9, [97, 98]]",
                "canData[7, 1735821296780, 7, []]", "canDataCommSettingsResponse[false, 3]",
                "appAuthFinishResponse[false, null, 2, HU]"), heard);
    }

    @Test
    public void sizedWritesKeepTheLowBytesAndPascalLimitsCountEncodedBytes() throws IOException {
        StringBuilder written = new StringBuilder();
        for (int size = 0; size <= 8; size++) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ByteUtils.writeSized(new DataOutputStream(bytes), 0x0102030405060708L, size);
            written.append(hex(bytes.toByteArray())).append('|');
        }
        assertEquals("|08|0708|060708|05060708|0405060708|030405060708|02030405060708|0102030405060708|",
                written.toString());
        try {
            ByteUtils.writeSized(new DataOutputStream(new ByteArrayOutputStream()), 1, 9);
            fail();
        } catch (IllegalArgumentException expected) {
        }

        // 128 characters, 256 bytes in UTF-8: too long; 255 bytes fit behind a length of 0xFF.
        char[] accents = new char[128];
        Arrays.fill(accents, '\u00e9');
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            ByteUtils.writePascalString(new String(accents), "UTF-8", out);
            fail();
        } catch (IllegalArgumentException expected) {
        }
        try {
            ByteUtils.writePascalBytes(new byte[256], out);
            fail();
        } catch (IllegalArgumentException expected) {
        }
        ByteUtils.writePascalString(new String(accents, 0, 127) + "a", "UTF-8", out);
        assertEquals(256, bytes.size());
        assertEquals((byte) 0xFF, bytes.toByteArray()[0]);
    }

    /** A plain CAN data command of mode 7 dated 2025-01-02: ID, time, 24-bit length and data. */
    private static byte[] canData(int id, int time, int... data) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            out.write(bytes(0xC1, 0x00, 0x02, id));
            out.writeInt(20250102);
            out.writeInt(time);
            out.write(7);
            out.write(bytes(data));
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        return bytes.toByteArray();
    }

    static byte[] bytes(int... values) {
        byte[] result = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            result[i] = (byte) values[i];
        }
        return result;
    }

    static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02X", b));
        }
        return sb.toString();
    }
}
