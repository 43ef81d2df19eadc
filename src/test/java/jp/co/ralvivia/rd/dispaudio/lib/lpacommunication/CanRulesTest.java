/*
 * Checks CanMessageTranslator's round trip between CanMessage arrays and the byte form that
 * translate reads. That form is a two-byte message count, then for each message a four-byte ID, a
 * one-byte size and the data, as the message and concat helpers build it. The shared translator
 * works from its built-in layouts, while the custom translators are built from JSON text made by
 * the layout and signal helpers. CanDataLayouts rejects layouts that break its rules by throwing
 * IllegalStateException, and CanDataCryptor is checked on its own.
 */
package jp.co.ralvivia.rd.dispaudio.lib.lpacommunication;

import static jp.co.ralvivia.rd.dispaudio.lib.lpacommunication.LpapRulesTest.bytes;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** CAN messages, signals and layouts as the translator reads and writes them, and the CAN data cipher. */
@RunWith(RobolectricTestRunner.class)
public class CanRulesTest {

    /**
     * IDs with built-in layouts, used by several tests; the first round trip shows that the name
     * HELPNET_S_ID resolves to S_ID.
     */
    private static final int E_ID = 0x99F10001, E_TIM = 0x99F10003, TEL = 0x99F10005, S_ID = 0x99F10007;
    private static final int U_INF = 0x99F10004, P_NAM = 0x99F1000C, E_ADR = 0x99F1000E, P_HGT = 0x99F10020;

    /**
     * getInstance returns one shared translator, so these tests all read the same built-in
     * layouts.
     */
    private final CanMessageTranslator translator = CanMessageTranslator.getInstance();

    @Test
    public void eachDataTypeGoesOutAndComesBackThroughItsLayout() {
        Map<String, CanSignal> srs = new HashMap<>();
        srs.put("SRS_EDR_DELTA_VMAX_X_1", new CanSignal(-3));
        srs.put("SRS_DR_BELT_STATUS", new CanSignal(1));
        srs.put("SRS_PS_OCCUPIED", new CanSignal(0xFF)); // one bit wide: 1, nothing spills over
        // The messages come back in the order given, so back[i] matches the i-th message created
        // here.
        byte[] data = translator.encode(new CanMessage[] {
                // Found by name when the ID is unknown.
                CanMessage.createCanMessage(0, "HELPNET_S_ID", CanMessage.DATA_TYPE_NUMBER, 0xFFFF),
                CanMessage.createCanMessage(P_HGT, null, CanMessage.DATA_TYPE_NUMBER, -5),
                CanMessage.createCanMessage(TEL, null, CanMessage.DATA_TYPE_STRING, "0120\0\0"),
                CanMessage.createCanMessage(P_NAM, null, CanMessage.DATA_TYPE_STRING, "\u99c5\0"),
                CanMessage.createCanMessage(E_TIM, null, CanMessage.DATA_TYPE_DATE_TIME, 1500L),
                CanMessage.createCanMessage(E_ADR, null, CanMessage.DATA_TYPE_BINARY_DATA, bytes(1, 2, 3)),
                CanMessage.createCanMessage(0x305, null, CanMessage.DATA_TYPE_SIGNALS, srs)});
        CanMessage[] back = translator.translate(data);
        assertEquals(7, back.length);
        // A message with ID 0 and a name gets its ID from the layouts on the way out, so the
        // translated copy carries S_ID.
        assertEquals(S_ID, back[0].getId());
        // 0xFFFF comes back as 65535, not -1, so this field is read unsigned; P_HGT's -5 survives,
        // so that one is signed.
        assertEquals(65535L, back[0].getNumberData());
        assertEquals(-5L, back[1].getNumberData());
        // Trailing NULs are dropped on the way back: "0120\0\0" returns as "0120".
        assertEquals("0120", back[2].getStringData());
        assertEquals("\u99c5", back[3].getStringData());
        // The date-time keeps only whole seconds: 1500 ms goes out and 1000 comes back.
        assertEquals(Long.valueOf(1000), back[4].getDateTimeData());
        assertArrayEquals(bytes(1, 2, 3), back[5].getBinaryData());
        // All three signals come back packed into one long read from the data of ID 0x305.
        assertEquals(0xFD00000011L, back[6].getLongData());

        // No layout, a fixed size missed, a variable size exceeded: nothing is encoded.
        assertNull(translator.encode(new CanMessage[] {CanMessage.createCanMessage(1, "NONE", CanMessage.DATA_TYPE_NUMBER, 1)}));
        // Two characters don't match U_INF's fixed size, so the whole encode returns null rather
        // than a partial array.
        assertNull(translator.encode(new CanMessage[] {CanMessage.createCanMessage(U_INF, null, CanMessage.DATA_TYPE_STRING, "AB")}));
        // 129 bytes exceed E_ADR's variable size, while the three bytes sent above fit.
        assertNull(translator.encode(new CanMessage[] {CanMessage.createCanMessage(E_ADR, null, CanMessage.DATA_TYPE_BINARY_DATA, new byte[129])}));
    }

    @Test
    public void unknownOrMissizedMessagesAreSkipped() {
        // A size that TEL's layout doesn't take.
        byte[] tel = new byte[21];
        // Count 4, then an unknown ID 1, S_ID with three bytes, TEL with 21 bytes and E_ID with
        // the one byte 5; only the last survives, so reading carries on past each skipped message.
        CanMessage[] messages = translator.translate(concat(bytes(0, 4), message(1, 0), message(S_ID, 0, 0, 0),
                message(TEL, tel), message(E_ID, 5)));
        assertEquals(1, messages.length);
        assertEquals(5L, messages[0].getNumberData());
    }

    @Test
    public void utf16StringsKeepALastCharacterWhoseLowByteIsZero() {
        // The data 99 C5 30 00 00 00: the trailing 00 00 is taken as one UTF-16 NUL and dropped,
        // while 30 00 stays as U+3000, so trimming works on whole characters, not on single zero
        // bytes.
        CanMessage[] messages = translator.translate(concat(bytes(0, 1), message(P_NAM, 0x99, 0xC5, 0x30, 0x00, 0, 0)));
        assertEquals("\u99c5\u3000", messages[0].getStringData());
    }

    @Test
    public void signalsAreAlignedToTheLayoutAndScaledWhenDefined() {
        // Layout 1 is four variable bytes, with TOP in the top byte (trailing offset 24) and TEMP,
        // signed, with factor 0.5 and offset -40, in the next byte (offset 16). Layout 2 is eight
        // fixed bytes holding one unsigned 64-bit signal.
        CanMessageTranslator custom = new CanMessageTranslator(new CanDataLayouts("["
                + layout(1, "SIGNAL_PACK", 4, true, signal("TOP", "UNSIGNED", 8, 24, 1, 0) + "," + signal("TEMP", "SIGNED", 8, 16, 0.5, -40))
                + "," + layout(2, "SIGNAL_PACK", 8, false, signal("ALL", "UNSIGNED", 64, 0, 1, 0)) + "]"));
        // Short data moves up to the top of the layout; long data loses its low bytes; over 8 is refused.
        CanMessage[] messages = custom.translate(concat(bytes(0, 4), message(1, 0xAB, 0xFF),
                message(1, 0x12, 0x50, 0x56, 0x78, 0x9A, 0xBC), message(1, new byte[9]),
                message(2, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF)));
        assertEquals(3, messages.length);
        assertEquals(0xAB, messages[0].getSignalData("TOP").intValue());
        CanSignal temp = messages[0].getSignalData("TEMP");
        // -1 x 0.5 - 40 gives -40.5; intValue and longValue cut the fraction toward zero, and
        // booleanValue is true because the scaled value isn't zero.
        assertEquals(-40.5, temp.doubleValue(), 0);
        assertEquals(-40, temp.intValue());
        assertEquals(-40L, temp.longValue());
        assertTrue(temp.booleanValue());
        assertEquals(0x12, messages[1].getSignalData("TOP").intValue());
        // 80 x 0.5 - 40 is 0: false, though the raw value isn't.
        assertFalse(messages[1].getSignalData("TEMP").booleanValue());
        // Sixty-four one bits read as unsigned are -1 once held in a long.
        assertEquals(-1L, messages[2].getSignalData("ALL").longValue());
    }

    @Test
    public void layoutsOutOfTheirRulesAreRefused() {
        String one = signal("S", "UNSIGNED", 64, 0, 1, 0);
        // Accepted at their limits: a variable string of 255 bytes, a fixed four-byte date-time,
        // an eight-byte pack with one 64-bit signal, and an eight-byte signed integer.
        new CanDataLayouts("[" + layout(1, "ASCII_STRING", 255, true, null) + "," + layout(2, "DATE_TIME_EPOCH_SECONDS", 4, false, null)
                + "," + layout(3, "SIGNAL_PACK", 8, false, one) + "," + layout(4, "SIGNED_INT", 8, false, null) + "]");
        // Each entry breaks one rule that the accepted set keeps: canType X-CAN, dataType FLOAT,
        // an empty signal list, 256 variable bytes, a variable date-time, an eight-byte date-time,
        // nine bytes for a pack, nine bytes for an integer, a FLOAT signal, and a 65-bit signal.
        String[] refused = {
                layout(1, "ASCII_STRING", 1, false, null).replace("OTHER", "X-CAN"),
                layout(1, "FLOAT", 1, false, null),
                layout(1, "SIGNAL_PACK", 1, false, ""),
                layout(1, "BINARY_DATA", 256, true, null),
                layout(1, "DATE_TIME_EPOCH_SECONDS", 4, true, null),
                layout(1, "DATE_TIME_EPOCH_SECONDS", 8, false, null),
                layout(1, "SIGNAL_PACK", 9, false, one),
                layout(1, "UNSIGNED_INT", 9, false, null),
                layout(1, "SIGNAL_PACK", 8, false, signal("S", "FLOAT", 8, 0, 1, 0)),
                layout(1, "SIGNAL_PACK", 8, false, signal("S", "UNSIGNED", 65, 0, 1, 0))};
        // Each layout is tried alone, so a failure names the one layout that got through.
        for (String json : refused) {
            try {
                new CanDataLayouts("[" + json + "]");
                // fail throws AssertionError, which the IllegalStateException catch below lets
                // through.
                fail(json);
            } catch (IllegalStateException expected) {
            }
        }
    }

    @Test
    public void cipherNeedsBothSeedsAndRekeysWhenOneChanges() {
        // With only seed one set, encrypt returns null; the next cryptor shows the same with only
        // seed two set.
        CanDataCryptor cryptor = new CanDataCryptor();
        cryptor.setSeedOne(bytes(1, 2));
        assertNull(cryptor.encrypt(bytes(1)));
        cryptor = new CanDataCryptor();
        cryptor.setSeedTwo(bytes(3, 4));
        assertNull(cryptor.encrypt(bytes(1)));
        // Once both seeds are set, encrypt works and decrypt with the same seeds undoes it.
        cryptor.setSeedOne(bytes(1, 2));
        byte[] sealed = cryptor.encrypt(bytes(1));
        assertArrayEquals(bytes(1), cryptor.decrypt(sealed));
        // Changing seed two alone rekeys, so the old ciphertext no longer decrypts to the
        // plaintext.
        cryptor.setSeedTwo(bytes(3, 5));
        assertFalse(java.util.Arrays.equals(bytes(1), cryptor.decrypt(sealed)));
    }

    /**
     * Builds one layout JSON object, named "L" plus the ID and always of canType OTHER; null
     * signals leave out the key, while "" gives an empty array.
     */
    private static String layout(int id, String dataType, int size, boolean variable, String signals) {
        return "{\"id\":" + id + ",\"name\":\"L" + id + "\",\"canType\":\"OTHER\",\"dataType\":\"" + dataType + "\",\"size\":"
                + size + ",\"sizeVariable\":" + variable + (signals == null ? "" : ",\"signals\":[" + signals + "]") + "}";
    }

    /**
     * Builds one signal JSON object; trailingOffset counts the bits below the signal, as TOP at 24
     * in a four-byte layout shows.
     */
    private static String signal(String name, String dataType, int bits, int offset, double factor, double offsetValue) {
        return "{\"name\":\"" + name + "\",\"dataType\":\"" + dataType + "\",\"numBits\":" + bits + ",\"trailingOffset\":"
                + offset + ",\"valueFactor\":" + factor + ",\"valueOffset\":" + offsetValue + "}";
    }

    /** One CAN message as the head unit lays it out: ID, size, data. */
    private static byte[] message(int canId, int... data) {
        return message(canId, bytes(data));
    }

    private static byte[] message(int canId, byte[] data) {
        // The ID is written high byte first, then one size byte, then the data.
        return concat(bytes(canId >> 24, canId >> 16, canId >> 8, canId, data.length), data);
    }

    private static byte[] concat(byte[]... parts) {
        // ByteArrayOutputStream.write(byte[], int, int) throws no IOException, so no try is
        // needed.
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }
}
