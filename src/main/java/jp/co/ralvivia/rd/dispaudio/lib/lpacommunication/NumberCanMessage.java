/*
 * A CAN message whose whole payload is one number. It is built either from a given Number or by
 * decoding raw bytes as unsigned (layout type 3) or signed (type 2). write emits a size byte
 * followed by the value in layout.size bytes.
 */
package jp.co.ralvivia.rd.dispaudio.lib.lpacommunication;

import java.io.DataOutputStream;
import java.io.IOException;

/* package */ class NumberCanMessage extends CanMessage {

    // instance members
    private final Number value;

    public NumberCanMessage(int id, String label, int dataType, Number value) {
        super(id, label, dataType);
        this.value = value;
    }

    public NumberCanMessage(byte[] data, CanLayout layout) {
        super(layout.canId, layout.name, DATA_TYPE_NUMBER);
        switch (layout.dataType) {
            case 3: // unsigned number
                this.value = getLongFromBytes(data);
                break;
            // Sign extension from the top bit of the data: with 2 bytes, signMask is 0x8000, and
            // raw 0xFFFE gives (0x7FFE) - 0x8000 = -2, while raw 0x0005 stays 5.
            case 2: { // signed number: sign-extend from the top bit of the data
                long rawBits = getLongFromBytes(data);
                long signMask = 1L << (data.length * 8 - 1);
                long value = (rawBits ^ signMask) - signMask;
                this.value = value;
                break;
            }
            default:
                throw new IllegalArgumentException("invalid data type");
        }
    }

    @Override
    public Number getNumberData() {
        return value;
    }

    @Override
    long getLongData() {
        return value.longValue();
    }

    @Override
    boolean write(DataOutputStream dst, CanLayout layout) throws IOException {
        // Only the number layouts (types 2 and 3) can be written; any other type throws instead of
        // writing partial output.
        switch (layout.dataType) {
            case 2:
            case 3:
                break;
            default:
                throw new IllegalArgumentException("invalid layout");
        }
        // The size byte goes first so the reader knows how many value bytes follow.
        dst.writeByte(layout.size);
        ByteUtils.writeSized(dst, value.longValue(), layout.size);
        return true;
    }

    @Override
    public String toString() {
        return "NumberCM{" +
                getName() + "(0x" + Integer.toHexString(getId()) + "), " + value +
                "}";
    }
}
