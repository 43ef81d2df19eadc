package jp.co.ralvivia.rd.dispaudio.lib.lpacommunication;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Translates CAN messages into a generic format and vice versa.
 */
class CanMessageTranslator implements CanTranslator {

    private static final CanMessageTranslator instance = new CanMessageTranslator();

    private final CanDataLayouts layouts;

    /**
     * Constructs with default CAN data layouts.
     */
    private CanMessageTranslator() {
        this(CanDataLayouts.getInstance());
    }

    /**
     * Constructs.
     *
     * @param layouts The CAN data layouts holder.
     */
    CanMessageTranslator(CanDataLayouts layouts) {
        if (layouts == null) {
            throw new NullPointerException("null CAN data layouts");
        }
        this.layouts = layouts;
    }

    /**
     * Decodes messages.
     *
     * @param data encoded messages
     * @return decoded messages, or <code>null</code> if unable to decode
     */
    @Override
    public CanMessage[] translate(byte[] data) {

        // Create data and input stream.
        ByteArrayInputStream byteIn = new ByteArrayInputStream(data);
        DataInputStream in = new DataInputStream(byteIn);
        try {

            // Read N of messages.
            int length = in.readUnsignedShort();

            // Read data.
            List<CanMessage> messages = new ArrayList<CanMessage>();
            for (int i = 0; i < length; i++) {
                int canId = in.readInt();
                int dataSize = in.readUnsignedByte();
                byte[] rawData = new byte[dataSize];
                in.readFully(rawData);

                // Find the corresponding entry.
                CanLayout entry = layouts.findLayoutById(canId);
                if (entry == null) {
                    Log.w("CanDataTranslator", "LPA communicator ignores unknown CAN ID 0x" + Integer.toHexString(canId));
                    continue;
                }

                try {
                    // Parse into CAN data fields.
                    messages.add(CanMessage.parseMessage(rawData, entry));
                } catch (IllegalArgumentException ex) {
                    Log.w("CanDataTranslator", "LPA communicator failed to parse CAN data for CAN ID 0x" + Integer
                            .toHexString(canId));
                    continue;
                }
            }

            // Finished decoding. Create result array.
            return messages.toArray(new CanMessage[messages.size()]);
        } catch (IOException ex) {
            return null;
        } finally {

            // Close resources.  I/O error in close can be disregarded.
            try {
                in.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Encodes messages.
     *
     * @param messages messages to encode
     * @return encoded messages, or <code>null</code> if unable to encode
     */
    public byte[] encode(CanMessage[] messages) {
        ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(byteOut);

        try {
            if (messages.length > 65535) {
                return null;
            }

            // Write number of messages.
            out.writeShort(messages.length);

            // Append data.
            for (CanMessage message : messages) {
                CanLayout entry = layouts.findLayout(message);
                if (entry == null) {
                    return null;
                }

                // Write header.
                out.writeInt(entry.canId);

                // Write body.
                if (!message.write(out, entry)) {
                    return null;
                }
            }

            return byteOut.toByteArray();
        } catch (IOException ex) {

            // Return null on I/O error.
        } finally {

            // Close resources.  I/O error in close can be disregarded.
            try {
                out.close();
            } catch (IOException ignored) {
            }
        }
        return null;
    }

    /**
     * Get singleton instance.
     */
    public static CanMessageTranslator getInstance() {
        return instance;
    }
}
