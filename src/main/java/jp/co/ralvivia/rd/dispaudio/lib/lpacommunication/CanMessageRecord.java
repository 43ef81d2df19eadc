/*
 * Holds one stored CAN message row: its ID, last update time and raw bits. It also defines the
 * column names and a projection that lists them in the same order as the fields.
 */
package jp.co.ralvivia.rd.dispaudio.lib.lpacommunication;

import android.provider.BaseColumns;

/**
 * @hide
 */
class CanMessageRecord {

    public static final String[] PROJECTION = {
        Columns._ID,
        Columns.LAST_UPDATE_DATE,
        Columns.RAW_BITS
    };

    public final int id;

    public final long lastUpdateDate;

    public final long rawBits;

    public CanMessageRecord(int id, long lastUpdateDate, long rawBits) {
        this.id = id;
        this.lastUpdateDate = lastUpdateDate;
        this.rawBits = rawBits;
    }

    @Override
    public String toString() {
        // The ID and bits print in lower-case hex, while the date prints as a plain decimal
        // number.
        return "<CMRecord: id=0x" + Integer.toHexString(id)
            + ", date=" + lastUpdateDate
            + " bits=0x" + Long.toHexString(rawBits)
            + ">";
    }

    /**
     * 受信CANデータのカラム名定義。
     */
    public static final class Columns implements BaseColumns {

        public static final String LAST_UPDATE_DATE = "last_update_date";

        public static final String RAW_BITS = "raw_bits";

        private Columns() {}
    }
}
