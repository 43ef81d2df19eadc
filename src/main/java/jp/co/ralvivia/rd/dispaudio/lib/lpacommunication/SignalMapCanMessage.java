/*
 * A CAN message that keeps named signals in its own map. write packs the signals that the target
 * layout defines into one payload, placing each at its offset, and emits a size byte followed by
 * that payload.
 */
package jp.co.ralvivia.rd.dispaudio.lib.lpacommunication;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/* package */ class SignalMapCanMessage extends CanMessage {

    // instance members
    private final Map<String, CanSignal> signals;

    public SignalMapCanMessage(int id, String label, int dataType, Map<String, CanSignal> signals) {
        super(id, label, dataType);
        // The map is copied, so later changes to the caller's map, such as clearing and refilling
        // it, do not alter this message.
        this.signals = new HashMap<String, CanSignal>(signals);
    }

    @Override
    public Set<String> getSignalNames() {
        return signals.keySet();
    }

    @Override
    public CanSignal getSignalData(String signalName) {
        return signals.get(signalName);
    }

    @Override
    boolean write(DataOutputStream dst, CanLayout layout) throws IOException {
        switch (layout.dataType) {
            case 1:
                break;
            default:
                throw new IllegalArgumentException("invalid layout");
        }
        long payload = 0;
        // The loop follows the layout's definitions, so signals in the map that the layout does
        // not define are never written.
        for (SignalDefinition signalDef : layout.signals.values()) {
            CanSignal signal = signals.get(signalDef.name);
            // A signal that is left out stays as zero bits in the payload.
            if (signal == null) {
                // data of signal is not provided
                continue;
            }

            // The value is masked to its width before shifting, so excess high bits cannot spill
            // into neighbouring signals; value 3 at offset 4 gives 0x30.
            long signalBits = (signal.rawBits() & Lpa.BIT_MASKS[signalDef.numBits])
                    << signalDef.trailingOffset;

            payload |= signalBits;
        }
        dst.writeByte(layout.size);
        ByteUtils.writeSized(dst, payload, layout.size);
        return true;
    }

    @Override
    public String toString() {
        return "SignalMapCM{" +
                getName() + "(0x" + Integer.toHexString(getId()) + "), " + signals +
                "}";
    }
}
