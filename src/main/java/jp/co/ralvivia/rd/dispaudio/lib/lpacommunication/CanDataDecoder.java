package jp.co.ralvivia.rd.dispaudio.lib.lpacommunication;

/**
 * Decrypts the payload of a CAN data packet before it is translated.
 */
interface CanDataDecoder {
    byte[] decrypt(byte[] data);
}
