/*
 * Vehicle information taken from exactly one CAN signal. The constructor resolves the JSON
 * "source" entry to a signal definition once. Both buildInfo variants then locate a
 * CanMessageRecord for that message id and cut the signal's bits out of it, stamping the result
 * with the record's update time.
 */
package jp.co.ralvivia.rd.dispaudio.lib.lpacommunication;

import android.util.SparseArray;

import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/* package */ class SingleSourceSignal extends VehicleInfoDefinition {

  private final CanDataIdentifier identifier;

  private final SignalDefinition signalDefinition;

  /**
   * @param dataId identifier of the vehicle information
   * @param type data type of the vehicle information
   * @param jSignal JSON object holding the CAN signal source under {@code "source"}
   */
  public SingleSourceSignal(int dataId, int type, JSONObject jSignal) throws JSONException {
    super(dataId, type);

    JSONObject jSource = jSignal.getJSONObject("source");

    CanDataIdentifier source = new CanDataIdentifier(jSource);

    // Throwing here guarantees that every constructed instance has a non-null signal definition,
    // so buildVehicleInfo needs no null check.
    SignalDefinition signal = CanDataLayouts.getInstance().findSignal(source);
    if (signal == null) {
      // unknown signal is specified
      throw new IllegalArgumentException("unknown CAN signal is specified as source");
    }

    this.identifier = source;
    this.signalDefinition = signal;
  }

  @Override
  public int addRequiredIdentifiers(Set<CanDataIdentifier> dst) {
    dst.add(identifier);
    // Returns 1 whether or not the set already contained the identifier.
    return 1;
  }

  @Override
  public int addRequiredIds(Set<Integer> canIds) {

    canIds.add(identifier.messageId);
    return 1;
  }

  @Override
  public VehicleInfo buildInfo(PermanentDataStore store) {

    // Reads the persisted record, so the result may be arbitrarily old; null when nothing was ever
    // stored for this message id.
    CanMessageRecord record = store.loadRecord(identifier.messageId);
    if (record == null) {
      return null;
    }

    return buildVehicleInfo(record);
  }

  @Override
  public VehicleInfo buildInfo(long now, SparseArray<CanMessageRecord> data, PermanentDataStore store) {

    // Only the freshly received batch is consulted; if this batch lacks the message, the result is
    // null even when the store holds older data.
    CanMessageRecord record = data.get(identifier.messageId);
    if (record == null) {
      return null;
    }

    return buildVehicleInfo(record);
  }

  private VehicleInfo buildVehicleInfo(CanMessageRecord record) {
    // Moves the signal's lowest bit down to bit 0, then keeps numBits bits, using the same
    // extraction as SignalBytesCanMessage.getSignalData.
    long rawSignal = (record.rawBits >>> signalDefinition.trailingOffset) & Lpa.BIT_MASKS[signalDefinition.numBits];
    CanSignal signal = new CanSignal(rawSignal, signalDefinition);
    return new CanSignalVehicleInfo(getId(), getDataType(), record.lastUpdateDate, signal);
  }
}
