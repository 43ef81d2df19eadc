package jp.co.ralvivia.rd.dispaudio.lib.lpacommunication;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Definition of a CAN layout.
 */
class CanLayout {

    /**
     * The CAN identifier.
     */
    public final int canId;

    /**
     * Symbolic name.
     */
    public final String name;

    /**
     * CAN type.
     */
    public final int canType;

    /**
     * Data type.
     */
    public final int dataType;

    /**
     * Size in bytes.
     */
    public final int size;

    /**
     * <code>true</code> if size is variable.
     */
    public final boolean sizeVariable;

    /**
     * Map of signals keyed by signal name.
     */
    public final Map<String, SignalDefinition> signals;

    /**
     * Constructs.
     *
     * @param entry JSON object object for CAN entry
     * @throws JSONException thrown if unable to find required property
     */
    public CanLayout(JSONObject entry) throws JSONException {

        // Read from JSON object.
        this.canId = entry.getInt("id");
        this.name = entry.getString("name");
        this.canType = parseCanType(entry.getString("canType"));
        this.dataType = parseDataType(entry.getString("dataType"));
        this.size = entry.getInt("size");
        this.sizeVariable = entry.getBoolean("sizeVariable");

        // Sanity check.
        if (canType == -1) {
            throw new IllegalArgumentException("unknown can type: " + entry.getString("canType"));
        }
        if (dataType == 0) {
            throw new IllegalArgumentException("unknown data type: " + entry.getString("dataType"));
        }

        // If signal packed, read signals.
        if (dataType == 1) {
            JSONArray signalsEntry = entry.getJSONArray("signals");
            if (signalsEntry == null || signalsEntry.length() < 1) {
                throw new IllegalArgumentException("signals data is empty");
            }

            // Load signals.
            int length = signalsEntry.length();
            signals = new HashMap<String, SignalDefinition>(length);
            for (int signalIndex = 0; signalIndex < length; signalIndex++) {
                JSONObject signalEntry = signalsEntry.getJSONObject(signalIndex);

                // Create entry.
                SignalDefinition definition = new SignalDefinition(signalEntry);

                // Add into map.
                signals.put(definition.name, definition);
            }
        } else {
            signals = null;
        }

        // Validate size.
        switch (dataType) {
            case 7: // BINARY_DATA
            case 5: // ASCII_STRING
            case 6: // UNICODE_STRING
                if (size > 255) {
                    throw new IllegalArgumentException("invalid size");
                }
                break;
            case 4: // DATE_TIME_EPOCH_SECONDS
                if (sizeVariable || size != 4) {
                    throw new IllegalArgumentException("invalid size");
                }
                break;
            case 1: // SIGNAL_PACK
                if (signals == null || size > 8) {
                    throw new IllegalArgumentException("invalid size");
                }
                break;
            case 2: // SIGNED_INT
            case 3: // UNSIGNED_INT
                if (size > 8) {
                    throw new IllegalArgumentException("invalid size");
                }
                break;

            default:
                throw new AssertionError();
        }
    }

    /**
     * Parses data type from string.
     *
     * @param type string to parse
     * @return parsed data type, or <code>0</code> if unknown
     */
    public static int parseDataType(String type) {
        if (type.equals("SIGNAL_PACK")) {
            return 1;
        }
        if (type.equals("SIGNED_INT")) {
            return 2;
        }
        if (type.equals("UNSIGNED_INT")) {
            return 3;
        }
        if (type.equals("DATE_TIME_EPOCH_SECONDS")) {
            return 4;
        }
        if (type.equals("ASCII_STRING")) {
            return 5;
        }
        if (type.equals("UNICODE_STRING")) {
            return 6;
        }
        if (type.equals("BINARY_DATA")) {
            return 7;
        }
        return 0;
    }

    /**
     * Parses CAN type from string.
     *
     * @param type string to parse
     * @return CAN type, or <code>-1</code> if unknown
     */
    public static int parseCanType(String type) {
        if (type.equals("B-CAN")) {
            return 0;
        }
        if (type.equals("F-CAN")) {
            return 1;
        }
        if (type.equals("OTHER")) {
            return 2;
        }
        return -1;
    }
}
