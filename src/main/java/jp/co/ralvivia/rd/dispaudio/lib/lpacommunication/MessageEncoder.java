package jp.co.ralvivia.rd.dispaudio.lib.lpacommunication;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

/**
 * Encoder of messages.
 */
class MessageEncoder {
    /**
     * Calendar is not thread-safe, so writeTimestamp holds this shared instance's lock while using
     * it.
     */
    private static final Calendar UTC_CALENDAR = Calendar.getInstance(TimeZone.getTimeZone("GMT"));

    /**
     * May be null; frames are then sent unencrypted.
     */
    private final CanDataCryptor cipher;
    private final CanMessageTranslator canTranslator;

    /**
     * Creates message encoder.
     * @param cipher data cipher. Set null to disable encryption.
     * @param canTranslator CAN translator.
     */
    public MessageEncoder(CanDataCryptor cipher, CanMessageTranslator canTranslator) {
        if (canTranslator == null) {
            throw new NullPointerException("canTranslator is null");
        }

        this.cipher = cipher;
        this.canTranslator = canTranslator;
    }

    /**
     * Encodes device information message.
     * @param manufacturer manufacturer text. Truncated to 64 characters.
     * @param model model text. Truncated to 32 characters.
     * @param osVersion OS version code written in 2 bytes.
     * @param deviceId device ID in bytes.
     * @param appVersion app version written in 2 bytes.
     * @param appId app ID written in 4 bytes.
     */
    public byte[] encodeDeviceInfo(String manufacturer, String model, int osVersion, byte[] deviceId, int appVersion, long appId) {
        if (manufacturer == null || model == null || deviceId == null) {
            return null;
        }
        // Truncation counts characters, not bytes, so the UTF-8 output can be longer than 64
        // bytes.
        if (manufacturer.length() > 64) {
            manufacturer = manufacturer.substring(0, 64);
        }
        if (model.length() > 32) {
            model = model.substring(0, 32);
        }

        ByteArrayOutputStream output = new ByteArrayOutputStream();
        DataOutputStream writer = new DataOutputStream(output);

        try {
            writer.writeByte(0xB2);
            writer.writeByte(0x00);
            ByteUtils.writePascalString(manufacturer, "UTF-8", writer);
            ByteUtils.writePascalString(model, "UTF-8", writer);
            writer.writeShort(osVersion);
            ByteUtils.writePascalBytes(deviceId, writer);
            writer.writeShort(appVersion);
            // Only the low 32 bits of appId are written.
            writer.writeInt((int) appId);
            return output.toByteArray();

        } catch (IOException e) {
        } finally {
            // close output
            try {
                writer.close();
            } catch (IOException e) {
                // do nothing
            }
        }
        return null;
    }

    /**
     * Encodes binary data message. Data longer than 492 bytes is split into multiple frames.
     * @param messageId LPAP identifier of the message.
     * @param dataType binary data type.
     * @param data data. Maximum is 65535 bytes.
     * @return encoded frames.
     */
    public byte[][] encodeBinaryData(byte messageId, int dataType, byte[] data) {
        if (data == null) {
            return null;
        } else if (data.length > 65535) {
            return null;
        } else if (data.length > 492) {
            // multiple messages
            return encodeMultiFrame(messageId, dataType, data);
        } else {
            // single message
            return encodeSingleFrame(messageId, dataType, data);
        }
    }

    private byte[][] encodeSingleFrame(byte messageId, int dataType, byte[] data) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        DataOutputStream writer = new DataOutputStream(output);

        try {
            writer.writeByte(0xC2); // SOP
            writer.writeByte(0x00);
            writer.writeByte(0x00); // single frame
            writer.writeByte(messageId); // Message ID
            // Only the low 8 bits of dataType are written.
            writer.writeByte(dataType); // Data Type
            writer.writeShort(data.length);
            writer.write(data);
            return new byte[][]{ output.toByteArray() };
        } catch (IOException e) {
        } finally {
            // close output
            try {
                writer.close();
            } catch (IOException e) {
                // do nothing
            }
        }
        return null;
    }

    private byte[][] encodeMultiFrame(byte messageId, int dataType, byte[] data) {
        // Rounds up: 1000 bytes gives 3 frames carrying 492, 492 and 16 bytes at offsets 0, 492
        // and 984.
        int frameCount = (data.length - 1) / 492 + 1;
        byte[][] frames = new byte[frameCount][];
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        DataOutputStream writer = new DataOutputStream(output);

        try {
            for (int index = 0; index < frameCount; index++) {
                writer.writeByte(0xC2); // SOP
                writer.writeByte(0x00);
                writer.writeByte(0x03); // multiple frames
                writer.writeByte(messageId); // Message ID
                writer.writeByte(dataType); // Data Type
                // Every frame repeats the total length so the receiver can size the reassembly
                // buffer from any frame.
                writer.writeShort(data.length);
                int offset = index * 492;
                // The largest offset, 132 * 492 = 64944 for a 65535-byte payload, fits in the
                // 16-bit field.
                writer.writeShort(offset);
                int length = Math.min(492, data.length - offset);
                writer.writeShort(length);
                writer.write(data, offset, length);
                frames[index] = output.toByteArray();
                // The buffer is reused for the next frame; toByteArray has already copied this
                // one.
                output.reset();
            }
            return frames;
        } catch (IOException e) {
        } finally {
            // close output
            try {
                writer.close();
            } catch (IOException e) {
                // do nothing
            }
        }
        return null;
    }

    /**
     * Encodes message.
     * @param messageType message type.
     * @param value value.
     */
    public byte[] encodeMessage(int messageType, int value) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        DataOutputStream writer = new DataOutputStream(output);

        try {
            writer.writeByte(0xC2); // SOP
            writer.writeByte(0x00); // Command
            writer.writeByte(0x01); // Message
            writer.writeByte(messageType);
            writer.writeByte(value);
            return output.toByteArray();

        } catch (IOException e) {
        } finally {
            // close output
            try {
                writer.close();
            } catch (IOException e) {
                // do nothing
            }
        }
        return null;
    }

    /**
     * Encodes CAN bus message.
     * @param messageId LPAP identifier of the message.
     * @param timestamp date time in milliseconds of CAN bus message.
     * @param dataType CAN data type.
     * @param messages messages to send.
     * @return Encoded data frame.
     */
    public byte[] encodeCanMessages(byte messageId, long timestamp, int dataType, CanMessage[] messages) {
        if (messages == null) {
            return null;
        }
        // At most 70 messages per frame; more returns null rather than splitting.
        if (messages.length > 70) {
            return null;
        }

        ByteArrayOutputStream output = new ByteArrayOutputStream();
        DataOutputStream writer = new DataOutputStream(output);

        try {
            writer.writeByte(0xC2); // SOP
            writer.writeByte(0x00);
            writer.writeByte(0x02);
            writer.writeByte(messageId);
            writeTimestamp(timestamp, writer);
            writer.writeByte(dataType);

            // A null result from the translator or the cipher makes the whole frame null.
            byte[] encodedPlain = canTranslator.encode(messages);
            if (encodedPlain == null) {
                return null;
            }

            byte[] encodedData;
            if (cipher != null) {
                encodedData = cipher.encrypt(encodedPlain);
                if (encodedData == null) {
                    return null;
                }
            } else {
                encodedData = encodedPlain;
            }
            // length in 3 bytes
            writer.writeShort(encodedData.length >> 8);
            writer.writeByte(encodedData.length);
            writer.write(encodedData);
            return output.toByteArray();

        } catch (IOException e) {
        } finally {
            // close output
            try {
                writer.close();
            } catch (IOException e) {
                // do nothing
            }
        }
        return null;
    }

    /**
     * Encodes data receipt response.
     * @param messageId LPAP identifier of the received message.
     * @param acknowledged set true to acknowledge, false to refuse.
     */
    public byte[] encodeDataReceiptResponse(byte messageId, boolean acknowledged) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        DataOutputStream writer = new DataOutputStream(output);

        try {
            writer.writeByte(0xC2); // SOP
            writer.writeByte(0x01); // Data receipt response
            writer.writeByte(messageId); // Message ID
            writer.writeByte(acknowledged ? 0x01 : 0x00); // 0 = NAK, 1 = ACK
            return output.toByteArray();

        } catch (IOException e) {
        } finally {
            // close output
            try {
                writer.close();
            } catch (IOException e) {
                // do nothing
            }
        }
        return null;
    }

    /**
     * Encodes set of CAN Signal communication settings.
     * @param cyclic set true for cyclic transmission.
     * @param period period the specified CAN data is sent. Limited to 18000.
     * @param seqNumber row value of sequence number.
     * @param signals settings of CAN Signal.
     */
    public byte[][] encodeSignalFrames(boolean cyclic, int period, int seqNumber, CanDataCommSetting[] signals) {
        if (signals == null) {
            return null;
        }
        // The range check runs before the clamp below, so 30000 is accepted and sent as 18000,
        // while -1 or 70000 returns null.
        if (period < 0 || period > 65535) {
            return null;
        }
        // The total count is written in one byte, which caps it at 255 settings.
        if (signals.length > 255) {
            return null;
        }

        final int maxBodySize = 491;
        List<byte[]> frames = new ArrayList<byte[]>();
        // Emits one frame per pass. Every frame repeats the same header and total count, and each
        // pass resumes at the first setting not yet written.
        for (int index = 0; /* check in the loop */; ) {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            DataOutputStream writer = new DataOutputStream(output);

            try {
                writer.writeByte(0xC2); // SOP
                writer.writeByte(0x02); // CAN data communication settings
                writer.writeByte(cyclic ? 0x00 : 0x01); // 0 = cyclic
                period = Math.min(period, 18000);
                writer.writeShort(period); // period
                writer.writeByte(seqNumber); // sequence number

                int firstIndex = index;
                writer.writeByte(signals.length); // total number of CAN signal communication settings

                int finalSize = 0;
                for (/* index */; index < signals.length; index++) {
                    CanDataCommSetting signal = signals[index];
                    int nextSize = signal.encodedLength();
                    // The first setting of a frame is always written even if it alone exceeds 491
                    // bytes. This guarantees progress, so the loop cannot run forever.
                    if (index > firstIndex && (finalSize + nextSize) > maxBodySize) {
                        break;
                    }
                    signal.writeTo(writer);
                    finalSize += nextSize;
                }
                frames.add(output.toByteArray());

            } catch (IOException e) {
                return null;
            } finally {
                // close output
                try {
                    writer.close();
                } catch (IOException e) {
                    // do nothing
                }
            }

            // check if index has reached to the end of signals
            if (index >= signals.length) {
                byte[][] result = new byte[frames.size()][];
                frames.toArray(result);
                return result;
            }
        }
    }

    private static void writeTimestamp(long timestamp, DataOutputStream writer) throws IOException {
        long date;
        long time;
        synchronized (UTC_CALENDAR) {
            Calendar calendar = UTC_CALENDAR;
            calendar.setTimeInMillis(timestamp);
            int year = calendar.get(Calendar.YEAR);
            // Calendar months are zero-based, hence the +1.
            int month = calendar.get(Calendar.MONTH) + 1;
            int day = calendar.get(Calendar.DAY_OF_MONTH);
            int hour = calendar.get(Calendar.HOUR_OF_DAY);
            int minute = calendar.get(Calendar.MINUTE);
            int second = calendar.get(Calendar.SECOND);
            int millis = calendar.get(Calendar.MILLISECOND);

            // YYYYMMDD and HHMMSSCC (CC = 1/100 seconds)
            date = year * 10000L + month * 100L + day;
            // For example, 13:45:30.678 gives 13453067: milliseconds become hundredths, truncating
            // 678 to 67. A date of year Y, month M, day D gives Y*10000 + M*100 + D.
            time = hour * 1000000L + minute * 10000L + second * 100L + (millis / 10);
        }

        writer.writeInt((int) date);
        writer.writeInt((int) time);
    }
}
