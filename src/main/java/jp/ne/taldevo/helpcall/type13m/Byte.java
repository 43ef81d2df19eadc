/*
 * Static byte-array helpers for concatenation, range-checked slicing, hex dumps for logging, and
 * conversion between an int and a big-endian two-byte pair.
 */
package jp.ne.taldevo.helpcall.type13m;

import java.io.ByteArrayOutputStream;

final class Byte {
    private Byte() {
    }

    private static final int MAX_BYTE_VALUE = 255;

    private static final int SHIFT_1_BYTE = 8;

    /**
     * Appends the arrays in argument order; with no arguments the result is empty.
     */
    static byte[] concatBytes(byte[]... args) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        for (byte[] arg : args) {
            baos.write(arg, 0, arg.length);
        }
        return baos.toByteArray();
    }

    static byte[] subBytes(byte[] src, int start, int nBytes) {
        // Rejects a range that runs past the end; with length 10, start 8 and nBytes 3 it throws.
        if (start + nBytes > src.length) {
            throw new IllegalArgumentException();
        }

        byte[] dest = new byte[nBytes];
        System.arraycopy(src, start, dest, 0, nBytes);
        return dest;
    }

    /**
     * Two hex digits per byte, with a newline after each fourth byte.
     */
    static String dump(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < b.length; i++) {
            sb.append(String.format("%02x", b[i]));
            if (i % 4 == 3) {
                sb.append('\n');
            }
        }

        return sb.toString();
    }

    /**
     * Prints eight bytes per line as hex, then a space and the same bytes cast to chars; a short
     * final group still gets its own line, so 10 bytes produce two lines.
     */
    static String dump8(byte[] b) {
        StringBuilder sb = new StringBuilder();
        StringBuilder byte_sb = new StringBuilder();

        for (int i = 0; i < b.length; i++) {
            sb.append(String.format("%02x", b[i]));
            byte_sb.append( (char)b[i] );
            if (i % 8 == 7) {
                sb.append(" " + byte_sb.toString() + "\n");
                byte_sb = new StringBuilder();
            }
        }

        if(byte_sb.length() > 0)
        {
            sb.append(" " + byte_sb.toString() + "\n");
        }

        return sb.toString();
    }

    static String dump(byte[] b, int start, int nByte) {
        StringBuilder sb = new StringBuilder();
        // The end is clamped to the array length, and the newline test uses the absolute index, so
        // with start 2 the first line holds only two bytes.
        int end = Math.min(b.length, start + nByte);

        for (int i = start; i < end; i++) {
            sb.append(String.format("%02x", b[i]));
            if (i % 4 == 3) {
                sb.append('\n');
            }
        }

        return sb.toString();
    }

    static byte[] bytes(byte... args) {
        return args;
    }

    /**
     * Masks each byte to 0-255 and combines them big-endian: (0x01, 0xff) gives 1*256+255 = 511,
     * so the result always lies in 0-65535.
     */
    static int bytes2int(byte b1, byte b2) {
        return ((int) b1 & MAX_BYTE_VALUE) * (1 << SHIFT_1_BYTE) + ((int) b2 & MAX_BYTE_VALUE);
    }

    /**
     * Keeps only the low 16 bits: 511 gives {0x01, 0xff}, and 70000 (0x11170) gives {0x11, 0x70}.
     */
    static byte[] int2bytes(int value) {
        return new byte[] {
                (byte) ((value >> SHIFT_1_BYTE) & MAX_BYTE_VALUE),
                (byte) (value & MAX_BYTE_VALUE),
        };
    }
}
