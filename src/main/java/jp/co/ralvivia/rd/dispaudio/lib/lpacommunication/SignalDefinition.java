package jp.co.ralvivia.rd.dispaudio.lib.lpacommunication;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Signal information to extract signal from CAN message. This is class is immutable.
 */
class SignalDefinition {
    /** name of the signal. */
    public final String name;
    /** data type of the signal: 1 = unsigned, 2 = signed, 0 = unknown. */
    public final int dataType;
    /** number of bits of the signal. */
    public final int numBits;
    /** number of bits to be shifted to right. */
    public final int trailingOffset;
    /** scale factor. */
    public final double valueFactor;
    /** value offset. */
    public final double valueOffset;

    // true if scaling is needed.
    public final boolean hasScaling;

    /**
     * Reads every field from the JSON first and validates afterwards, so a missing key fails with
     * JSONException before any range check. Matching of the type text is case-sensitive.
     */
    public SignalDefinition(JSONObject signal) throws JSONException {
        name = signal.getString("name");
        dataType = parseDataType(signal.getString("dataType"));
        numBits = signal.getInt("numBits");
        trailingOffset = signal.getInt("trailingOffset");
        valueFactor = signal.getDouble("valueFactor");
        valueOffset = signal.getDouble("valueOffset");
        // Exact comparison, so only a factor of exactly 1.0 with an offset of exactly 0.0 skips
        // scaling.
        hasScaling = (valueFactor != 1.0 || valueOffset != 0.0);

        if (dataType == 0) {
            throw new IllegalArgumentException(String.format(
                    "CAN signal type is unknown: %s",
                    signal.getString("dataType")));
        }
        // 64 bits is the upper limit because raw signal bits are held in a long.
        if (numBits > 64) {
            throw new IllegalArgumentException(String.format(
                    "CAN signal %s is too large: %d bits",
                    name, numBits));
        }
    }

    /**
     * Maps "UNSIGNED" to 1, "SIGNED" to 2 and any other text to 0, which the constructor rejects.
     */
    public static int parseDataType(String text) {
        return text.equals("UNSIGNED")
                ? 1
                : (text.equals("SIGNED")
                        ? 2
                        : 0);
    }
}
