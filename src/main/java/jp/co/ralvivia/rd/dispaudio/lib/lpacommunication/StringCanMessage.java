package jp.co.ralvivia.rd.dispaudio.lib.lpacommunication;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

/**
 * CAN message carrying a string value (ASCII or UTF-16BE).
 */
class StringCanMessage extends CanMessage {

    private final String data;

    public StringCanMessage(int id, String name, int dataType, String data) {
        super(id, name, dataType);
        this.data = data;
    }

    /**
     * Decodes a received payload by layout.dataType: 5 is US-ASCII and 6 is UTF-16BE, with
     * trailing zero bytes (for UTF-16BE, zero code units) dropped first. Any other type throws
     * IllegalArgumentException.
     */
    protected StringCanMessage(byte[] bytes, CanLayout layout) {
        super(layout.canId, layout.name, DATA_TYPE_STRING);
        switch (layout.dataType) {

            case 5:
                try {
                    data = new String(bytes, 0, trimmedLength(bytes), "US-ASCII");
                } catch (UnsupportedEncodingException e) {
                    throw new IllegalArgumentException("invalid bytes");
                }
                break;

            case 6:
                try {
                    // Zero bytes are dropped by whole code units: an odd trimmed length keeps the
                    // zero low byte of the last character.
                    final int length = trimmedLength(bytes);
                    data = new String(bytes, 0, Math.min(length + (length & 1), bytes.length), "UTF-16BE");
                } catch (UnsupportedEncodingException e) {
                    throw new IllegalArgumentException("invalid bytes");
                }
                break;

            default:
                throw new IllegalArgumentException("invalid data type");
        }
    }

    @Override
    boolean write(DataOutputStream dataOut, CanLayout canLayout) throws IOException {
        byte[] bytes;

        switch (canLayout.dataType) {

            case 5:
                bytes = data.getBytes("US-ASCII");
                break;

            case 6:
                bytes = data.getBytes("UTF-16BE");
                break;

            default:
                throw new IllegalArgumentException("invalid data type");
        }

        int length = bytes.length;
        // A variable-size layout allows any length up to size, while a fixed-size layout needs
        // exactly size. On a mismatch nothing is written and false is returned.
        if (canLayout.sizeVariable && length > canLayout.size ||
                !canLayout.sizeVariable && length != canLayout.size) {
            return false;
        }

        // The length prefix is one byte, so writeByte keeps only the low 8 bits of length.
        dataOut.writeByte(length);
        dataOut.write(bytes);

        return true;
    }

    @Override
    public String toString() {
        return "StringCM{" +
                getName() +
                "(0x" + Integer.toHexString(getId()) + ")" +
                ", \"" + data + "\"}";
    }

    /**
     * Length without trailing 0x00 bytes, e.g. {0x41, 0x42, 0, 0} gives 2. An all-zero or empty
     * array gives 0.
     */
    private static int trimmedLength(byte[] bytes) {
        int len = bytes.length;
        while (len >= 1 && bytes[len - 1] == 0) {
            len--;
        }
        return len;
    }

    @Override
    public String getStringData() {
        return data;
    }
}
