/*
 * Holds a date-time CAN message value in milliseconds, decoded from a count of seconds and written
 * back as seconds.
 */
package jp.co.ralvivia.rd.dispaudio.lib.lpacommunication;

import java.io.DataOutputStream;
import java.io.IOException;

class DateTimeCanMessage extends CanMessage {
    // data
    private final Long dateTime;

    public DateTimeCanMessage(int id, String name, int dataType,
                            Long dateTime) {
        super(id, name, dataType);
        this.dateTime = dateTime;
    }

    protected DateTimeCanMessage(byte[] data, CanLayout layout) {
        super(layout.canId, layout.name, DATA_TYPE_DATE_TIME);
        long seconds = getLongFromBytes(data);
        // Masks to the low 32 bits so the seconds count is read as unsigned, then scales it to
        // milliseconds; for example, 0xFFFFFFFF becomes 4294967295000.
        dateTime = (seconds & 0xFFFFFFFFL) * 1000L;
    }

    @Override
    boolean write(DataOutputStream output, CanLayout layout)
            throws IOException {

        // Only layouts of data type 4 are accepted.
        if (layout.dataType != 4) {
            throw new IllegalArgumentException("invalid layout");
        }

        output.writeByte(layout.size);
        // Milliseconds are cut back to whole seconds and truncated to 32 bits, so 1500 is written
        // as 1.
        output.writeInt((int)(dateTime / 1000L));
        return true;
    }

    @Override
    public String toString() {
        return "DateTimeCM{" + getName() + "(0x" + Integer.toHexString(getId()) + "), " + dateTime + "}";
    }

    @Override
    public Long getDateTimeData() {
        return dateTime;
    }
}
