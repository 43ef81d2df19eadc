package jp.co.ralvivia.rd.dispaudio.lib.lpacommunication;

/**
 * Constants shared by the CAN signal code.
 */
final class Lpa {
    /** BIT_MASKS[n] keeps the low n bits of a long, for n from 0 to 64. */
    static final long[] BIT_MASKS = new long[65];

    static {
        for (int n = 0; n < 64; n++) {
            BIT_MASKS[n] = (1L << n) - 1;
        }
        BIT_MASKS[64] = -1L;
    }

    private Lpa() {
    }
}
