package jp.co.ralvivia.rd.dispaudio.lib.lpacommunication;

/**
 * Turns the plain payload of a CAN data packet into CAN messages.
 */
interface CanTranslator {
    CanMessage[] translate(byte[] data);
}
