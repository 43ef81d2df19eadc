/*
 * Resolves the definition's "source" CAN ID to a known layout once, at construction, and then
 * turns the record stored for that CAN ID into a NumberVehicleInfo holding the record's raw bits
 * and last update time. Records come either from the persistent store or from a batch passed in by
 * the caller, and a missing record yields null.
 */
package jp.co.ralvivia.rd.dispaudio.lib.lpacommunication;

import android.util.SparseArray;

import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds VehicleInfo from the record of one CAN message, which is specified by "source" ID.
 */
class CanMessageSignalSource extends VehicleInfoDefinition {

    private final CanLayout source;

    /**
     * Creates VehicleInfo source from specified JSONObject.
     * @param configJson configuration object in JSON.
     */
    public CanMessageSignalSource(int id, int dataType, JSONObject configJson) throws JSONException {
        super(id, dataType);

        int sourceId = configJson.getInt("source");
        // An ID with no known layout is rejected with IllegalArgumentException, so a built
        // instance always has a non-null layout.
        CanLayout layout = CanDataLayouts.getInstance().findLayoutById(sourceId);
        if (layout == null) {
            throw new IllegalArgumentException("unknown CAN message is specified as source");
        }
        this.source = layout;
    }

    @Override
    public int addRequiredIdentifiers(Set<CanDataIdentifier> destIds) {
        destIds.add(new CanDataIdentifier(source.canId));
        // Returns 1 even if the ID was already in the set.
        return 1;
    }

    @Override
    public int addRequiredIds(Set<Integer> destIds) {
        destIds.add(source.canId);
        return 1;
    }

    @Override
    public VehicleInfo buildInfo(PermanentDataStore dataStore) {
        CanMessageRecord record = dataStore.loadRecord(source.canId);
        if (record == null) {
            return null;
        }
        return buildVehicleInfo(record);
    }

    @Override
    public VehicleInfo buildInfo(long timestamp, SparseArray<CanMessageRecord> records, PermanentDataStore dataStore) {
        // The batch is keyed by CAN ID, and the timestamp argument is not used.
        CanMessageRecord record = records.get(source.canId);
        if (record == null) {
            return null;
        }
        return buildVehicleInfo(record);
    }

    private VehicleInfo buildVehicleInfo(CanMessageRecord record) {
        // This switches on the layout's data type, not the definition's; types other than 2 and 3
        // yield null.
        switch (source.dataType) {
            case 2:
            case 3:
                return new NumberVehicleInfo(
                        getId(),
                        getDataType(),
                        record.lastUpdateDate,
                        record.rawBits);
        }
        return null;
    }
}
