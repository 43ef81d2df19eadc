/*
 * Static helpers for binary I/O and display that keep no state and can be called in any order.
 * formatBytes and formatHex turn bytes, or the low bytes of a long, into lowercase hex using the
 * shared HEX_DIGITS table. readAll, readBytes and readString pull raw data from streams.
 * writeSized and the two Pascal writers put big-endian integers and length-prefixed byte runs onto
 * a DataOutputStream. resize copies into a new array, and getPreferences opens a private
 * SharedPreferences file named after the runtime class of the given Context.
 */
package jp.co.ralvivia.rd.dispaudio.lib.lpacommunication;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

class ByteUtils {

    /**
     * Wraps the hex in angle brackets and puts a space between each group of four bytes, so
     * {1,2,3,4,5} gives "<01020304 05>"; null gives "(null)" and an empty array gives "<>".
     */
    public static String formatBytes(byte[] bytes) {
        if (bytes == null) {
            return "(null)";
        }
        StringBuilder sb = new StringBuilder(bytes.length * 5 / 4);
        sb.append('<');
        // The test is a post-decrement starting from 4, so indices 0-3 pass without a space, index
        // 4 finds zero, adds the space and resets to 3, and the next space comes at index 8.
        for (int i = 0, fourBytes = 4; i < bytes.length; i++) {
            if (fourBytes-- == 0) {
                fourBytes = 3;
                sb.append(' ');
            }
            // The shift sign-extends a negative byte, and the mask keeps only the high nibble, so
            // (byte)0xab yields 'a'.
            sb.append(HEX_DIGITS[(bytes[i] >> 4) & 0x0f]);
            sb.append(HEX_DIGITS[bytes[i] & 0x0f]);
        }
        sb.append('>');
        return sb.toString();
    }

    private static final char[] HEX_DIGITS = {
            '0', '1', '2', '3', '4', '5', '6', '7',
            '8', '9', 'a', 'b', 'c', 'd', 'e', 'f',
    };

    /**
     * Writes the low size bytes of id as 2*size hex digits, most significant first, by falling
     * through the cases; size 2 with id 0x12345 gives "2345". A size above 7 or a negative size
     * takes default and writes all 16 digits, and size 0 gives "".
     */
    public static String formatHex(long id, int size) {
        StringBuilder sb = new StringBuilder();
        switch (size) {
            default:
                sb.append(HEX_DIGITS[(int) (id >> 60) & 0xf]);
                sb.append(HEX_DIGITS[(int) (id >> 56) & 0xf]);
                //noinspection fallthrough
            case 7:
                sb.append(HEX_DIGITS[(int) (id >> 52) & 0xf]);
                sb.append(HEX_DIGITS[(int) (id >> 48) & 0xf]);
                //noinspection fallthrough
            case 6:
                sb.append(HEX_DIGITS[(int) (id >> 44) & 0xf]);
                sb.append(HEX_DIGITS[(int) (id >> 40) & 0xf]);
                //noinspection fallthrough
            case 5:
                sb.append(HEX_DIGITS[(int) (id >> 36) & 0xf]);
                sb.append(HEX_DIGITS[(int) (id >> 32) & 0xf]);
                //noinspection fallthrough
            case 4:
                sb.append(HEX_DIGITS[(int) (id >> 28) & 0xf]);
                sb.append(HEX_DIGITS[(int) (id >> 24) & 0xf]);
                //noinspection fallthrough
            case 3:
                sb.append(HEX_DIGITS[(int) (id >> 20) & 0xf]);
                sb.append(HEX_DIGITS[(int) (id >> 16) & 0xf]);
                //noinspection fallthrough
            case 2:
                sb.append(HEX_DIGITS[(int) (id >> 12) & 0xf]);
                sb.append(HEX_DIGITS[(int) (id >> 8) & 0xf]);
                //noinspection fallthrough
            case 1:
                sb.append(HEX_DIGITS[(int) (id >> 4) & 0xf]);
                sb.append(HEX_DIGITS[(int) (id >> 0) & 0xf]);
                //noinspection fallthrough
            case 0:
                // NOP
                break;
        }
        return sb.toString();
    }

    /**
     * Reads 4096-byte chunks until read returns -1 and returns all of them; an empty stream gives
     * an empty array, and in is left open.
     */
    public static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            byte[] buffer = new byte[4096];
            for (; ; ) {
                int numRead = in.read(buffer);
                if (numRead < 0) {
                    break;
                }
                out.write(buffer, 0, numRead);
            }
            return out.toByteArray();
        } finally {
            out.close();
        }
    }

    /**
     * readFully blocks until size bytes arrive and throws EOFException if the stream ends first.
     */
    public static byte[] readBytes(DataInputStream in, int size) throws IOException {
        byte[] buffer = new byte[size];
        in.readFully(buffer);
        return buffer;
    }

    /**
     * The charset is passed by name, so an unknown name throws UnsupportedEncodingException after
     * the bytes have already been consumed.
     */
    public static String readString(DataInputStream in, int size, String charSet)
            throws IOException {
        byte[] bytes = new byte[size];
        in.readFully(bytes);
        return new String(bytes, charSet);
    }

    /**
     * Writes the low bytes of value big-endian; for 3 bytes of 0x123456 it writes the byte 0x12
     * and then the short 0x3456. Case 7 writes one byte and falls into case 6 (short plus int),
     * for 7 bytes in all; 0 writes nothing, and any other count outside 0-8 throws.
     */
    public static void writeSized(DataOutputStream out, long value, int bytes) throws IOException {
        switch (bytes) {
            default:
                throw new IllegalArgumentException(
                        String.format("size is too large: %d bytes", bytes));
            case 8:
                out.writeLong(value);
                break;
            case 7:
                out.writeByte((int) (value >> 48));
                //noinspection fallthrough
            case 6:
                out.writeShort((int) (value >> 32));
                out.writeInt((int) (value));
                break;
            case 5:
                out.writeByte((int) (value >> 32));
                out.writeInt((int) (value));
                break;
            case 4:
                out.writeInt((int) (value));
                break;
            case 3:
                out.writeByte((int) (value >> 16));
                //noinspection fallthrough
            case 2:
                out.writeShort((int) (value));
                break;
            case 1:
                out.writeByte((int) (value));
                break;
            case 0:
                break;
        }
    }

    /**
     * One unsigned length byte precedes the data, so 255 bytes is the limit.
     */
    public static void writePascalBytes(byte[] bytes, DataOutputStream out) throws IOException {
        if (bytes.length > 255) {
            throw new IllegalArgumentException(String.format(
                    "String is too long to write as Pascal string: %d bytes", bytes.length));
        }
        out.writeByte(bytes.length);
        out.write(bytes);
    }

    public static void writePascalString(String str, String charSet, DataOutputStream out)
            throws IOException {
        // The limit applies to the encoded bytes, so 200 characters in UTF-16BE become 400 bytes
        // and are rejected.
        byte[] bytes = str.getBytes(charSet);
        if (bytes.length > 255) {
            throw new IllegalArgumentException(String.format(
                    "String is too long to write as Pascal string: %d bytes", bytes.length));
        }
        out.writeByte(bytes.length);
        out.write(bytes);
    }

    /**
     * Truncates or zero-pads a copy: {1,2,3} resized to 5 gives {1,2,3,0,0}, and to 2 gives {1,2}.
     */
    public static byte[] resize(byte[] array, int newLength) {
        if (newLength < 0) {
            throw new NegativeArraySizeException();
        }
        byte[] newArray = new byte[newLength];
        System.arraycopy(array, 0, newArray, 0, Math.min(array.length, newLength));
        return newArray;
    }

    public static SharedPreferences getPreferences(Context context) {
        // The file name comes from the concrete Context class, so an Activity and the Application
        // context read different files.
        return context.getSharedPreferences(context.getClass().getName() + "_preferences",
                Context.MODE_PRIVATE);
    }
}
