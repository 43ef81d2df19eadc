package jp.co.ralvivia.rd.dispaudio.lib.lpacommunication;

import android.util.SparseArray;

import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 車載情報IDを基に車載情報を生成・保持するクラス。<br>
 */
class VehicleInfoDefinition {

	/**
	 * VehicleInfoのCANソースを分類する。
	 */
	private static final int
		SOURCE_SIGNAL = 1,
		SOURCE_SIGNAL_POLYMORPHISM = 2,
		SOURCE_MESSAGE = 3;

	private final int id;
	private final int dataType;

	/**
	 * Missing keys throw JSONException. An unknown sourceType returns null, which
	 * VehicleInfoDefinitions treats as fatal. An unknown dataType is not rejected and is stored as
	 * -1.
	 */
	public static VehicleInfoDefinition parse(final JSONObject definition) throws JSONException {
		final int id = definition.getInt("id");
		final String sourceTypeStr = definition.getString("sourceType");
		final String dataTypeStr = definition.getString("dataType");

		final int sourceType = parseSourceType(sourceTypeStr);
		final int dataType = parseDataType(dataTypeStr);

		switch (sourceType) {
			case SOURCE_SIGNAL:
				return new SingleSourceSignal(id, dataType, definition);
			case SOURCE_SIGNAL_POLYMORPHISM:
				return new MultiSourceSignal(id, dataType, definition);
			case SOURCE_MESSAGE:
				return new CanMessageSignalSource(id, dataType, definition);
			default:
				return null;
		}
	}

	protected VehicleInfoDefinition(final int id, final int dataType) {
		// Info IDs must be positive: VehicleInfoNotifier reads negative IDs as groups and ignores
		// 0.
		if (id < 1) {
			throw new IllegalArgumentException("info ID is not positive");
		}
		this.id = id;
		this.dataType = dataType;
	}

	public int getId() {
		return id;
	}

	private static int parseSourceType(final String sourceType) {
		if ("SIGNAL".equals(sourceType)) return SOURCE_SIGNAL;
		if ("SIGNAL_POLYMORPHISM".equals(sourceType)) return SOURCE_SIGNAL_POLYMORPHISM;
		if ("MESSAGE".equals(sourceType)) return SOURCE_MESSAGE;
		// 0 matches no SOURCE_ constant, so parse returns null for it.
		return 0;
	}

	private static int parseDataType(final String dataType) {
		// Codes 1 to 4 follow this order; any other string maps to -1.
		if ("BOOLEAN".equals(dataType)) return 1;
		if ("INT32".equals(dataType)) return 2;
		if ("INT64".equals(dataType)) return 3;
		if ("DOUBLE".equals(dataType)) return 4;
		return -1;
	}

	/**
	 * The base version adds nothing.
	 */
	public int addRequiredIdentifiers(Set<CanDataIdentifier> resolved) {
		return 0;
	}

	/**
	 * @param timeStamp
	 * @param dataResolutions
	 * @return data object of the specified type generated from this
	 *         definition's fields and parameters. Returns null if invalid
	 *         messages were encountered.
	 */
	public VehicleInfo buildInfo(long timeStamp,
	SparseArray<CanMessageRecord> dataResolutions, PermanentDataStore dataSource) {
		// Callers skip null results; the notifier posts only non-null infos.
		return null;
	}

	/**
	 * Builds the data object from stored data only, without newly
	 * received messages.
	 *
	 * @param dataSource access to the database for loading stored data
	 * @return a data object of the specified type generated from this
	 *         definition's fields and parameters. Returns null if invalid
	 *         messages were encountered.
	 *
	 */
	public VehicleInfo buildInfo(PermanentDataStore dataSource) {
		// Null here makes getVehicleInfo report the ID as having no info.
		return null;
	}

	/** interface method for retrieving data type of resulting parsed value */
	public int getDataType() {
		return dataType;
	}

	/**
	 * Adds all CAN IDs required to build this data item to the specified
	 * collection.
	 *
	 * @param ids collection of unique CAN IDs to be updated
	 * @return number of new IDs added to collection (accounts for overwrites)
	 */
	public int addRequiredIds(Set<Integer> ids) {
		// The base version adds no CAN IDs, so a definition that does not override this gets no
		// messages forwarded for it.
		return 0;
	}
}
