/*
 * Adapts a CanSignal to VehicleInfo: getRawBits, toString and every value accessor delegate to the
 * wrapped signal, so how values are converted is decided by the signal.
 */
package jp.co.ralvivia.rd.dispaudio.lib.lpacommunication;

/**
 * Vehicle information that carries CanSignal.
 */
class CanSignalVehicleInfo extends VehicleInfo {
    private final CanSignal signal;

    public CanSignalVehicleInfo(int id, int dataType, long timestamp, CanSignal signal) {
        // The superclass takes the timestamp before the data type, which is the reverse of this
        // constructor's order.
        super(id, timestamp, dataType);
        this.signal = signal;
    }

    @Override
    public long getRawBits() {
        return signal.rawBits();
    }

    @Override
    public boolean booleanValue() {
        return signal.booleanValue();
    }

    @Override
    public int intValue() {
        return signal.intValue();
    }

    @Override
    public long longValue() {
        return signal.longValue();
    }

    @Override
    public double doubleValue() {
        return signal.doubleValue();
    }

    @Override
    public String toString() {
        return "<CanSignalVI: " + getId() + ", " + signal + ">";
    }
}
