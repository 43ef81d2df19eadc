/*
 * Holds one CAN signal's raw bits and, optionally, a SignalDefinition that says how to read them.
 * Each value accessor repeats the same two steps before its own final conversion. First, when the
 * definition marks the signal as data type 2, it sign-extends the raw bits to the definition's bit
 * width. Second, when the definition has scaling, it computes raw × factor + offset. Without a
 * definition every accessor returns the raw bits, converted only to the requested type, and
 * rawBits returns them untouched in every case.
 */
package jp.co.ralvivia.rd.dispaudio.lib.lpacommunication;

/**
 * 信号種別のCAN情報クラス
 * 
 * このクラスは、CAN情報の信号1件の生の値を保持する。
 * 
 * <p/>
 * CAN情報の値を取り出す場合、以下のメソッドが使用可能。
 * <ul>
 * <li>{@link #booleanValue()}</li>
 * <li>{@link #intValue()}</li>
 * <li>{@link #longValue()}</li>
 * <li>{@link #doubleValue()}</li>
 * </ul>
 * <p/>
 * これらのメソッドのいずれかを呼び出すと、信号の設定情報がある場合は符号とスケール、オフセットから値を求めて返す。
 * 
 */
public class CanSignal {

    /**
     * ビット長ごとの最上位ビット（符号拡張に使用）
     */
    private static final long[] SIGN_BITS = {
        0x0000000000000000L,
        0x0000000000000001L,
        0x0000000000000002L,
        0x0000000000000004L,
        0x0000000000000008L,
        0x0000000000000010L,
        0x0000000000000020L,
        0x0000000000000040L,
        0x0000000000000080L,
        0x0000000000000100L,
        0x0000000000000200L,
        0x0000000000000400L,
        0x0000000000000800L,
        0x0000000000001000L,
        0x0000000000002000L,
        0x0000000000004000L,
        0x0000000000008000L,
        0x0000000000010000L,
        0x0000000000020000L,
        0x0000000000040000L,
        0x0000000000080000L,
        0x0000000000100000L,
        0x0000000000200000L,
        0x0000000000400000L,
        0x0000000000800000L,
        0x0000000001000000L,
        0x0000000002000000L,
        0x0000000004000000L,
        0x0000000008000000L,
        0x0000000010000000L,
        0x0000000020000000L,
        0x0000000040000000L,
        0x0000000080000000L,
        0x0000000100000000L,
        0x0000000200000000L,
        0x0000000400000000L,
        0x0000000800000000L,
        0x0000001000000000L,
        0x0000002000000000L,
        0x0000004000000000L,
        0x0000008000000000L,
        0x0000010000000000L,
        0x0000020000000000L,
        0x0000040000000000L,
        0x0000080000000000L,
        0x0000100000000000L,
        0x0000200000000000L,
        0x0000400000000000L,
        0x0000800000000000L,
        0x0001000000000000L,
        0x0002000000000000L,
        0x0004000000000000L,
        0x0008000000000000L,
        0x0010000000000000L,
        0x0020000000000000L,
        0x0040000000000000L,
        0x0080000000000000L,
        0x0100000000000000L,
        0x0200000000000000L,
        0x0400000000000000L,
        0x0800000000000000L,
        0x1000000000000000L,
        0x2000000000000000L,
        0x4000000000000000L,
        0x8000000000000000L,
    };

    /**
     * Never changed after construction; every accessor derives its result from it afresh.
     */
    private final long rawValue;

    /**
     * Null for signals built with the public constructor, which turns off both sign extension and
     * scaling.
     */
    private final SignalDefinition format;

    /**
     * Creates the instance for the supplied value.
     * 
     * @param value
     *            信号の生の値
     */
    public CanSignal(long value) {
        rawValue = value;
        format = null;
    }

    /**
     * 設定情報を使用するコンストラクタ
     * 
     * @param rawValue
     *            受信した値
     * @param format
     *            信号の設定情報
     */
    CanSignal(long rawValue, SignalDefinition format) {
        this.rawValue = rawValue;
        this.format = format;
    }

    /**
     * 信号種別ごとの値のスケールを取得
     * 
     * スケールが無い場合は、常に1[倍]を返す。
     * 
     * @return 設定情報から決まる倍率
     */
    public double getScale() {
        // Returns the factor even when hasScaling is false, while the value accessors apply it
        // only when hasScaling is set.
        return (format != null) ? format.valueFactor : 1.0;
    }

    /**
     * 信号種別ごとの値のオフセットを取得
     * 
     * オフセットが無い場合は、常に0を返す。
     * 
     * @return 設定情報から決まるオフセット
     */
    public double getOffset() {
        // Like getScale, this reads the offset regardless of hasScaling.
        return (format != null) ? format.valueOffset : 0;
    }

    /**
     * 信号の値を条件で判定したブール値で取得
     * 
     * <p/>
     * 換算後の値が0以外の場合に {@code true} とする。
     * 
     * @return boolean型相当の値
     */
    public boolean booleanValue() {
        // For signed signals (dataType 2), (v ^ m) - m sign-extends a numBits-wide field, where m
        // is SIGN_BITS[numBits]. With 8 bits, 0xFF gives (0x7F - 0x80) = -1 and 0x7F stays 127.
        // rawValue must hold only the low numBits bits, and numBits must be 0 to 64.
        long raw = (format != null && format.dataType == 2) ?
                   (rawValue ^ SIGN_BITS[format.numBits]) - SIGN_BITS[format.numBits] :
                   rawValue;
        // Any non-zero result counts as true. With factor 0.5 and offset -0.5, a raw 1 gives 0.0
        // and therefore false.
        if (format != null && format.hasScaling) {
            double scaled = raw * format.valueFactor + format.valueOffset;
            return scaled != 0.0;
        }
        return raw != 0;
    }

    /**
     * 信号の値をスケールとオフセットで換算した整数値で取得
     * 
     * <p/>
     * スケールとオフセットを有するデータの場合は、換算結果の小数点以下を切捨てて整数とする。
     * スケールやオフセットが無い場合は、そのまま値を返す。
     * 
     * @return 整数値
     */
    public int intValue() {
        // SIGN_BITS[n] holds only bit n-1, so index 0 is zero and leaves the value unchanged, and
        // index 64 is the top bit of the long. Signals whose data type is not 2 skip this step.
        long raw = (format != null && format.dataType == 2) ?
                   (rawValue ^ SIGN_BITS[format.numBits]) - SIGN_BITS[format.numBits] :
                   rawValue;
        if (format != null && format.hasScaling) {
            double scaled = raw * format.valueFactor + format.valueOffset;
            // The cast truncates toward zero: raw 0xFF as 8-bit signed is -1, which with factor
            // 2.5 and offset 0 gives -2.5, returned as -2. Results outside the int range clamp to
            // Integer.MIN_VALUE or Integer.MAX_VALUE.
            return (int)scaled;
        }
        // Without scaling, the cast keeps only the low 32 bits of the long.
        return (int)raw;
    }

    /**
     * 信号の値をスケールとオフセットで換算した長整数値で取得
     */
    public long longValue() {
        long raw = (format != null && format.dataType == 2) ?
                   (rawValue ^ SIGN_BITS[format.numBits]) - SIGN_BITS[format.numBits] :
                   rawValue;
        if (format != null && format.hasScaling) {
            double scaled = raw * format.valueFactor + format.valueOffset;
            // Truncates toward zero like intValue, but within the long range.
            return (long)scaled;
        }
        return raw;
    }

    /**
     * 信号の値をスケールとオフセットで換算した小数値で取得
     * 
     * @return 小数値
     */
    public double doubleValue() {
        long raw = (format != null && format.dataType == 2) ?
                   (rawValue ^ SIGN_BITS[format.numBits]) - SIGN_BITS[format.numBits] :
                   rawValue;
        if (format != null && format.hasScaling) {
            return raw * format.valueFactor + format.valueOffset;
        }
        // Magnitudes above 2^53 can lose precision in the long-to-double conversion.
        return raw;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // Shows the converted value followed by the raw bits, for example -1.0(0xff) for an 8-bit
        // signed 0xFF with no scaling.
        sb.append(doubleValue()).append("(0x").append(Long.toHexString(rawValue)).append(")");
        return sb.toString();
    }

    public long rawBits() {
        return rawValue;
    }
}
