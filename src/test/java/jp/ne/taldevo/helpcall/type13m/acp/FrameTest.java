/*
 * Builds ACP frames with Frame, checks their bytes against a checksum computed in the test, and
 * parses them back. The first test covers the request layout, a checksum that carries twice and
 * msg-ids wider than 16 bits. The second covers which checksum option headers examineChecksum
 * rejects. The third covers the padding and parsing of arbitrary option headers.
 */
package jp.ne.taldevo.helpcall.type13m.acp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/** ACP frame rules: the layout and checksum of the frames Protocol sends, and how a checksum is judged. */
public class FrameTest {

    /** The ones' complement of the ones' complement sum of the 16-bit words from byte 4 up to end. */
    private static int checksum(byte[] f, int end) {
        // Words are read big-endian and end must be even, since byte i + 1 is read.
        long sum = 0;
        for (int i = 4; i < end; i += 2) {
            sum += ((f[i] & 0xFF) << 8) | (f[i + 1] & 0xFF);
        }
        // Folds carries back into the low 16 bits until none remain.
        while ((sum >> 16) != 0) {
            sum = (sum & 0xFFFF) + (sum >> 16);
        }
        return (int) (~sum & 0xFFFF);
    }

    private static void assertRequest(int msgId, byte[] message, int expectedChecksum) {
        // Expected layout: a 4-byte marker, 1 and 0, the msg-id, option header size 2 in 4-byte
        // words, the length, then the checksum option header 2 0 0 8 with the checksum at bytes 18
        // and 19.
        byte[] f = new Frame(msgId, message).addChecksumOptHeader().getBytes();
        // The length field counts every byte after the marker; a 7-byte message gives a 27-byte
        // frame and length 23.
        int length = f.length - 4;
        assertArrayEquals(new byte[] {-66, -95, -95, -9, 1, 0, (byte) (msgId >> 8), (byte) msgId, 2, 0,
                (byte) (length >> 8), (byte) length, 2, 0, 0, 8, 0, 0}, Arrays.copyOf(f, 18));
        assertEquals(12 + 8 + message.length, f.length);
        // Bytes 4 to 15, the fixed header and the option header's first word, produce the
        // checksum, and the value stored at bytes 18 and 19 must equal it.
        assertEquals(expectedChecksum, checksum(f, 16));
        assertEquals(expectedChecksum, ((f[18] & 0xFF) << 8) | (f[19] & 0xFF));
        Frame parsed = new Frame(f);
        assertEquals(msgId & 0xFFFF, parsed.getMsg_id());
        assertTrue(parsed.examineChecksum());
        assertArrayEquals(message, parsed.getMessage());
    }

    @Test
    public void requestsAreBuiltWithMarkerHeaderLengthAndHeaderChecksumAndReadBack() throws Exception {
        byte[] upload = {4, -128, 1, 0, 0, '{', '}'};
        byte[] f = new Frame(0x1234, upload).addChecksumOptHeader().getBytes();
        // The expected value comes from checksum() itself, so this call checks the layout, the
        // stored value and the parsing.
        assertRequest(0x1234, upload, checksum(f, 16));
        Frame parsed = new Frame(f);
        // The first five message bytes are the OHL header, and the rest is its parameter.
        assertArrayEquals(Arrays.copyOf(upload, 5), parsed.getOHLHeader());
        assertArrayEquals("{}".getBytes("US-ASCII"), parsed.getOHLPrameter());

        // the sum 0x1FFFF carries once more: 0xFFFF + 1 folds to 1, whose complement is 0xFFFE
        assertRequest(0xFFFF, new byte[0xFAF8 - 16], 0xFFFE);
        // msg-ids past 16 bits keep their low 16 bits, as Protocol's counter runs on
        assertRequest(0x10005, upload, checksum(new Frame(5, upload).addChecksumOptHeader().getBytes(), 16));
    }

    @Test
    public void aChecksumIsRefusedWhenMissingOfAnotherTypeOrNotMatchingTheHeader() {
        byte[] good = Frame.makeFrameBytes(7, new byte[] {3, 0, 0, 0});
        byte[] none = new Frame(7, new byte[] {3, 0, 0, 0}).getBytes();
        byte[] otherType = good.clone();
        // Byte 12 is the option header's type; the checksum is rewritten, so only the type is
        // wrong.
        otherType[12] = 1;
        int sum = checksum(otherType, 16);
        otherType[18] = (byte) (sum >> 8);
        otherType[19] = (byte) sum;
        byte[] badSum = good.clone();
        // Flips the lowest bit of the stored checksum.
        badSum[18] ^= 1;
        byte[] changedId = good.clone();
        // Changes the msg-id's low byte without recomputing the checksum.
        changedId[7] = 8;

        assertTrue(new Frame(good).examineChecksum());
        assertFalse(new Frame(none).examineChecksum());
        assertFalse(new Frame(otherType).examineChecksum());
        assertFalse(new Frame(badSum).examineChecksum());
        assertFalse(new Frame(changedId).examineChecksum());
    }

    @Test
    public void optionHeadersTakeTheirPaddedLengthAndAreReadBack() {
        // Needed only as the outer instance for creating OptionHeader objects.
        Frame any = new Frame(new byte[12]);
        byte[] message = {4, -128, 1, 0, 2};
        byte[] f = new Frame(9, message, Arrays.asList(any.new OptionHeader((byte) 5, (byte) 1, new byte[] {1, 2, 3, 4}),
                any.new OptionHeader((byte) 6, (byte) 0, new byte[] {7, 7, 7, 7, 7}))).getBytes();
        // Byte 8 is 5 because the two option headers take 8 and 12 bytes, 20 in all. The second
        // header's five data bytes are padded with three zeros, and its length field of 12
        // includes them. The length 33 is the frame's 37 bytes minus the marker.
        assertArrayEquals(new byte[] {-66, -95, -95, -9, 1, 0, 0, 9, 5, 0, 0, 33,
                5, 1, 0, 8, 1, 2, 3, 4, 6, 0, 0, 12, 7, 7, 7, 7, 7, 0, 0, 0, 4, -128, 1, 0, 2}, f);
        Frame parsed = new Frame(f);
        assertEquals(2, parsed.getOptionHeaders().size());
        assertArrayEquals(message, parsed.getMessage());
    }
}
