/*
 * Base type for one decoded CAN message: it holds the message number, name and data type ID, and
 * has one getter per kind of payload that returns null, 0 or false here. Messages are built in two
 * ways. createCanMessage takes an already-typed value and picks a subclass by DATA_TYPE_ code.
 * parseMessage takes received bytes, checks their size against a CanLayout and picks a subclass by
 * the layout's own type code. The layout codes (1 to 7) are a different numbering from the
 * DATA_TYPE_ constants (1 to 5).
 */
package jp.co.ralvivia.rd.dispaudio.lib.lpacommunication;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.Set;

/**
 * CAN規格の1メッセージに対応するデータクラス
 * 
 * 「メッセージ」とは、一括して送受信されるCAN情報の単位で、
 * メッセージ番号(id)で区別される。
 * 
 * また、各メッセージが持ち得る情報の種類をデータ種別と呼び、データ種別を区別する値をデータ種別ID(dataType)と呼ぶ。
 */
public class CanMessage {

    /**
     * データ種別ID
     */
    public static final int DATA_TYPE_SIGNALS = 1;

    /**
     * @hide
     */
    public static final int DATA_TYPE_NUMBER = 2;

    /**
     * @hide
     */
    public static final int DATA_TYPE_STRING = 3;

    /**
     * 日付時刻を表すデータ種別ID
     * 
     * @see #getDateTimeData()
     */
    public static final int DATA_TYPE_DATE_TIME = 4;

    /**
     * @hide
     */
    public static final int DATA_TYPE_BINARY_DATA = 5;

    /**
     * メッセージ番号
     */
    private final int id;

    /**
     * メッセージ名
     */
    private final String name;

    /**
     * データ種別ID
     */
    private final int dataType;

    /**
     * @hide
     */
    protected CanMessage(int id, String name, int dataType) {
        this.id = id;
        this.name = name;
        this.dataType = dataType;
    }

    /**
     * @hide
     */
    public static CanMessage createCanMessage(int id, String name, int dataType, Object data) {
        // Null data is rejected before the dispatch, so the error reports the null rather than a
        // type mismatch.
        if (data == null) {
            throw new NullPointerException("null data");
        }

        switch (dataType) {
        case DATA_TYPE_SIGNALS:
            // Only the Map itself is checked; its keys and values are taken as String and
            // CanSignal without inspection.
            if (!(data instanceof Map<?, ?>)) {
                throw new IllegalArgumentException("invalid data type: " + data.getClass().getSimpleName());
            }
            return new SignalMapCanMessage(id, name, dataType, (Map<String, CanSignal>)data);
        case DATA_TYPE_NUMBER:
            if (!(data instanceof Number)) {
                throw new IllegalArgumentException("invalid data type: " + data.getClass().getSimpleName());
            }
            return new NumberCanMessage(id, name, dataType, (Number)data);
        case DATA_TYPE_STRING:
            if (!(data instanceof String)) {
                throw new IllegalArgumentException("invalid data type: " + data.getClass().getSimpleName());
            }
            return new StringCanMessage(id, name, dataType, (String)data);
        case DATA_TYPE_DATE_TIME:
            // Only a boxed Long is accepted, not any Number, so an Integer value is rejected here.
            if (!(data instanceof Long)) {
                throw new IllegalArgumentException("invalid data type: " + data.getClass().getSimpleName());
            }
            return new DateTimeCanMessage(id, name, dataType, (Long)data);
        case DATA_TYPE_BINARY_DATA:
            if (!(data instanceof byte[])) {
                throw new IllegalArgumentException("invalid data type: " + data.getClass().getSimpleName());
            }
            return new BinaryDataMessage(id, name, dataType, (byte[])data);
        default:
            throw new IllegalArgumentException("unknown data type: " + dataType);
        }
    }

    /**
     * @hide
     */
    static CanMessage parseMessage(byte[] data, CanLayout layout) {
        // Variable-size layouts accept any length up to the layout size, except signal packs,
        // which accept up to 8 bytes whatever the layout size. Fixed-size layouts need the exact
        // size, so a 3-byte array for a fixed layout of size 4 throws.
        if ((layout.sizeVariable && data.length > ((layout.dataType == DATA_TYPE_SIGNALS) ? 8 : layout.size))
          || (!layout.sizeVariable && (data.length != layout.size))) {
            throw new IllegalArgumentException("invalid data size");
        }

        switch (layout.dataType) {
        case 1: // SIGNAL_PACK
            return new SignalBytesCanMessage(data, layout);
        // Codes 2 and 3 both map to NumberCanMessage, and codes 5 and 6 both map to
        // StringCanMessage; each subclass receives the layout along with the bytes.
        case 2: // SIGNED_INT
        case 3: // UNSIGNED_INT
            return new NumberCanMessage(data, layout);
        case 4: // DATE_TIME_EPOCH_SECONDS
            return new DateTimeCanMessage(data, layout);
        case 5: // ASCII_STRING
        case 6: // UNICODE_STRING
            return new StringCanMessage(data, layout);
        case 7: // BINARY_DATA
            return new BinaryDataMessage(data, layout);
        default:
            throw new IllegalArgumentException("unknown data type: " + layout.dataType);
        }
    }

    /**
     * Reads the bytes as one big-endian unsigned number, so {0x01, 0x02} gives 0x0102 = 258. An
     * empty array gives 0. With more than 8 bytes the leading bytes are shifted out, so only the
     * last 8 remain.
     */
    protected static long getLongFromBytes(byte[] data) {
        long value = 0;
        for (int i = 0, bytes = data.length; i < bytes; ++i) {
            value <<= 8;
            value |= data[i] & 0xFF;
        }
        return value;
    }

    /**
     * メッセージ番号を取得する
     * 
     * @return メッセージ番号
     */
    public int getId() {
        return id;
    }

    /**
     * メッセージ名を取得する
     * 
     * @return メッセージ名
     */
    public String getName() {
        return name;
    }

    /**
     * データ種別IDを取得する
     * 
     * @return データ種別ID。{@code DATA_TYPE_XXX}の一つが返る
     */
    public int getDataType() {
        return dataType;
    }

    /**
     * @hide
     */
    public CanSignal getSignalData(String name) {
        // Every payload getter in this base returns null, so a message yields data only from the
        // getters its subclass overrides.
        return null;
    }

    /**
     * @hide
     */
    public Set<String> getSignalNames() {
        return null;
    }

    /**
     * @hide
     */
    public String getStringData() {
        return null;
    }

    /**
     * @hide
     */
    public Number getNumberData() {
        return null;
    }

    /**
     * 日付時刻の値を取得する
     * 
     * 本メソッドの戻り値は{@link java.lang.Number}ではなく{@link java.lang.Long}なので、
     * 戻り値をint型に代入しなければならない場合は注意すること。
     * 
     * @return 日付時刻の値、存在しない場合はnull
     */
    public Long getDateTimeData() {
       return null;
    }

    /**
     * @hide
     */
    public byte[] getBinaryData() {
        return null;
    }

    /**
     * @hide
     */
    long getLongData() {
        // Returns 0 here, which a caller cannot tell apart from a real zero value.
        return 0;
    }

    /**
     * @hide
     */
    boolean write(DataOutputStream os, CanLayout layout) throws IOException {
        // Returns false here without writing anything to the stream.
        return false;
    }
}
