/*
 * A CAN message keeping its payload as one long of raw bits, aligned to the layout size.
 * getSignalData cuts a named signal out of these bits by shifting and masking with the layout's
 * signal definition, and write emits a size byte followed by the bits in layout.size bytes.
 */
package jp.co.ralvivia.rd.dispaudio.lib.lpacommunication;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Set;

/* package */ class SignalBytesCanMessage extends CanMessage {

    // instance members
    private final long rawBits;

    private final CanLayout layout;

    protected SignalBytesCanMessage(byte[] data, CanLayout layout) {
        super(layout.canId, layout.name, DATA_TYPE_SIGNALS);

        long rawBits = getLongFromBytes(data);

        // align the data to the layout size
        int usedBytes = layout.size;
        // Shorter data is shifted left by 8 bits per missing byte (layout size 8 with 6 data bytes
        // shifts by 16), so the signal offsets still match the full-size layout.
        if (data.length < usedBytes) {
            usedBytes = data.length;
            rawBits <<= (layout.size - usedBytes) * 8;
        } else if (data.length > usedBytes) {
            rawBits >>>= (data.length - usedBytes) * 8;
        }
        this.rawBits = rawBits;

        this.layout = layout;
    }

    @Override
    public Set<String> getSignalNames() {
        return layout.signals.keySet();
    }

    @Override
    public CanSignal getSignalData(String signalName) {
        SignalDefinition signalDef = layout.signals.get(signalName);
        // A name the layout does not define yields null rather than an exception.
        if (signalDef == null) {
            return null;
        }

        // Shifts the signal's lowest bit down to bit 0, then keeps only numBits bits via the mask
        // table entry for that width.
        long rawSignal = (rawBits >>> signalDef.trailingOffset) & Lpa.BIT_MASKS[signalDef.numBits];
        return new CanSignal(rawSignal, signalDef);
    }

    @Override
    long getLongData() {
        return rawBits;
    }

    @Override
    boolean write(DataOutputStream dst, CanLayout layout) throws IOException {
        // Only signal layouts (type 1) can be written; any other type throws.
        switch (layout.dataType) {
            case 1:
                break;
            default:
                throw new IllegalArgumentException("invalid layout");
        }
        dst.writeByte(layout.size);
        ByteUtils.writeSized(dst, rawBits, layout.size);
        return true;
    }

    @Override
    public String toString() {
        return "SignalBytesCM{" +
                getName() + "(0x" + Integer.toHexString(getId()) +
                ", 0x" + Long.toHexString(rawBits) +
                "}";
    }
}
