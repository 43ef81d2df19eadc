package jp.co.ralvivia.rd.dispaudio.lib.lpacommunication;

import android.util.SparseArray;

import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/* package */ class MultiSourceSignal extends  VehicleInfoDefinition {

  // instance members

  private final CanDataIdentifier[] identifiers;

  /**
   * signalDefinitions[i] is the signal definition for identifiers[i]; both arrays share indexes.
   */
  private final SignalDefinition[] signalDefinitions;

  /**
   * @param dataId identifier of the vehicle information
   * @param type data type of the vehicle information
   * @param jSignal JSON object holding the array of CAN signal sources under {@code "source"}
   */
  public MultiSourceSignal(int dataId, int type, JSONObject jSignal) throws JSONException {
    super(dataId, type);

    JSONArray jSources = jSignal.getJSONArray("source");

    CanDataLayouts canDef = CanDataLayouts.getInstance();

    int nSource = jSources.length();
    CanDataIdentifier[] identifiers = new CanDataIdentifier[nSource];
    SignalDefinition[] signalDefs = new SignalDefinition[nSource];
    for (int i = 0; i < nSource; ++i) {
      JSONObject jSignalOne = jSources.getJSONObject(i);
      CanDataIdentifier source = new CanDataIdentifier(jSignalOne);
      SignalDefinition signalDef = canDef.findSignal(source);
      if (signalDef == null) {
        throw new IllegalArgumentException("invalid source specifier");
      }
      identifiers[i] = source;
      signalDefs[i] = signalDef;
    }

    this.identifiers = identifiers;
    this.signalDefinitions = signalDefs;
  }

  @Override
  public int addRequiredIdentifiers(Set<CanDataIdentifier> dst) {
    for (CanDataIdentifier identifier : identifiers) {
      dst.add(identifier);
    }
    // Counts every identifier, including any the set already held.
    return identifiers.length;
  }

  @Override
  public int addRequiredIds(Set<Integer> canIds) {

    for (CanDataIdentifier identifier : identifiers) {
      canIds.add(identifier.messageId);
    }
    return identifiers.length;
  }

  @Override
  public VehicleInfo buildInfo(PermanentDataStore store) {

    // A later source replaces the current pick only if it is more than 30 s newer than that pick.
    // For example, with source 0 stored at t=100000, source 1 at 125000 is ignored, but at 131000
    // it replaces source 0.
    long newest = 0;
    CanMessageRecord record = null;
    SignalDefinition def = null;

    // pick up the first stored source, unless a later source is more than 30 seconds newer
    for (int i = 0, length = identifiers.length; i < length; ++i) {
      CanMessageRecord one = store.loadRecord(identifiers[i].messageId);
      if (one == null) {
        // no data for the source
      }
      else if (record == null) {
        // first source with stored data
        newest = one.lastUpdateDate;
        record = one;
        def = signalDefinitions[i];
      }
      else if ((one.lastUpdateDate - newest) > 30000L) {
        // this source is much newer than the current pick
        newest = one.lastUpdateDate;
        record = one;
        def = signalDefinitions[i];
      }
      else {
        // this source is not much newer; keep the current pick
      }
    }
    if (record == null) {
      return null;
    }

    return buildVehicleInfo(record, def);
  }

  /**
   * Earlier sources take precedence. If a source has no new data but a stored record under 30 s
   * old, the method returns null instead of falling back to a later source.
   */
  @Override
  public VehicleInfo buildInfo(long now, SparseArray<CanMessageRecord> data, PermanentDataStore store) {

    SignalDefinition def;
    int length = identifiers.length;

    // use the first source with new data, unless a preceding source has recent stored data
    for (int i = 0; i < length; ++i) {
      CanDataIdentifier one = identifiers[i];
      def = signalDefinitions[i];
      CanMessageRecord record = data.get(one.messageId);
      if (record != null) {
        // good target
        return buildVehicleInfo(record, def);
      }

      // no data ready; look up database to check whether this source is still active
      record  = store.loadRecord(one.messageId);
      if (record == null) {
        // no data loaded; this source is not usable
      }
      else if (now - record.lastUpdateDate < 30000L) {
        // this source is still active; avoid further search
        break;
      }
      else {
        // the data is too old; try the next source
      }
    }

    return null;
  }

  private VehicleInfo buildVehicleInfo(CanMessageRecord record, SignalDefinition def) {
    // The shift moves the signal's field down to bit 0, and the BIT_MASKS entry for numBits then
    // isolates it.
    long rawSignal = (record.rawBits >>> def.trailingOffset) & Lpa.BIT_MASKS[def.numBits];
    CanSignal signal = new CanSignal(rawSignal, def);
    return new CanSignalVehicleInfo(getId(), getDataType(), record.lastUpdateDate, signal);
  }
}
