/*
 * Frames byte payloads as LPAP packets and unframes them again. A packet is DLE STX (0x9f 0x02),
 * then the payload with each 0x9f byte doubled, then one XOR checksum byte (also doubled if it is
 * 0x9f), then DLE ETX (0x9f 0x03). getPacketDataFromPayload builds this form, and
 * getPayloadDataFromPacket reverses it and returns null for input that breaks it.
 */
package jp.co.ralvivia.rd.dispaudio.lib.lpacommunication;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

class LpapPacket {
    private LpapPacket() {
    }

    /**
     * Works in a single pass in which escaping means the previous byte was DLE. After STX, every
     * unescaped byte and every DLE DLE pair adds one byte to the output and XORs into the
     * checksum. The checksum byte is included, so a valid packet XORs to zero, and the last output
     * byte is then cut off. For example, 9f 02 01 9f 9f 9e 9f 03 collects 01 9f 9e, which XORs to
     * 0, and returns 01 9f.
     */
    public static byte[] getPayloadDataFromPacket(byte[] packetData) {
        if (packetData == null || packetData.length == 0) {
            return null;
        }

        final ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            boolean escaping = false;
            boolean stxReceived = false;
            boolean etxReceived = false;
            int checksum = 0x00;

            final int length = packetData.length;
            for (int index = 0; index < length; index++) {
                final byte b = packetData[index];
                // Any byte after DLE ETX rejects the packet.
                if (etxReceived) {
                    Log.w("LpaPacket", "Packet data contains unncessary bytes after ETX");
                    return null;
                }

                if (escaping) {
                    switch (b) {
                        // DLE DLE stands for a single 0x9f data byte.
                        case (byte) 0x9f:  // DLE
                            if (!stxReceived) {
                                Log.w("LpaPacket", "Packet data contains ETX before STX");
                                return null;
                            }
                            baos.write(b);
                            checksum ^= b;
                            break;
                        case (byte) 0x03:  // ETX
                            if (!stxReceived) {
                                Log.w("LpaPacket", "Packet data contains ETX before STX");
                                return null;
                            }
                            etxReceived = true;
                            break;
                        case (byte) 0x02:  // STX
                            if (stxReceived) {
                                Log.w("LpaPacket", "Packet data contains multiple STX");
                                return null;
                            }
                            stxReceived = true;
                            break;
                        // Any other byte after DLE rejects the packet.
                        default:
                            Log.w("LpaPacket",
                                    String.format("Packet data contains unknown escape sequence: 0x%x%x",
                                            (byte) 0x9f,  // DLE
                                            b));
                            return null;
                    }
                    escaping = false;
                } else {
                    switch (b) {
                        case (byte) 0x9f:  // DLE
                            escaping = true;
                            break;

                        default:
                            // Data bytes before STX reject the packet.
                            if (!stxReceived) {
                                Log.w("LpaPacket", "Packet data contains ETX before STX");
                                return null;
                            }
                            baos.write(b);
                            checksum ^= b;
                            break;
                    }
                }
            }

            if (!etxReceived) {
                Log.w("LpaPacket", "Packet data is not terminated with ETX");
                return null;
            }

            // A nonzero XOR means a payload byte or the checksum byte was altered.
            if (checksum != 0x00) {
                Log.w("LpaPacket", "Checksum is not matched to the one of payload");
                return null;
            }

            final byte[] payloadData = baos.toByteArray();
            // Drops the trailing checksum byte.
            return ByteUtils.resize(payloadData, payloadData.length - 1);
        } finally {
            try {
                baos.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * For example, payload 01 9f gives 9f 02 01 9f 9f 9e 9f 03, with checksum 0x01 ^ 0x9f = 0x9e.
     * An empty payload gives 9f 02 00 9f 03, and null gives null.
     */
    public static byte[] getPacketDataFromPayload(byte[] payload) {
        if (payload == null) {
            return null;
        }

        final ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            baos.write((byte)0x9f /* DLE */);
            baos.write((byte)0x02 /* STX */);

            int checksum = 0;
            final int length = payload.length;
            for (int i = 0; i < length; i++) {
                final byte b = payload[i];
                // A 0x9f payload byte is doubled so the decoder reads it as data, not as the start
                // of an escape.
                if (b == (byte)0x9f) {
                    baos.write(b);
                }
                baos.write(b);
                // checksum holds sign-extended bytes, so its upper bits are all ones exactly when
                // bit 7 of its low byte is set. A low byte of 0x9f therefore makes it equal to
                // (byte)0x9f in the comparison below.
                checksum ^= b;
            }

            // A checksum of 0x9f is doubled like payload data so the decoder does not take it for
            // DLE.
            if (checksum == (byte)0x9f) {
                baos.write((byte) checksum);
            }
            baos.write((byte) checksum);

            baos.write((byte)0x9f /* DLE */);
            baos.write((byte)0x03 /* ETX */);

            return baos.toByteArray();
        } finally {
            try {
                baos.close();
            } catch (IOException e) {
            }
        }
    }
}
