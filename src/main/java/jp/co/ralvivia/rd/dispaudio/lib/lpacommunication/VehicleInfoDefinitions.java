/*
 * Holds the vehicle info definitions and group definitions parsed once from one JSON document, in
 * two lookup tables. Info IDs are positive and group IDs are negative. Each entry of the "info"
 * array goes to VehicleInfoDefinition.parse and each entry of the "groups" array goes to
 * VehicleInfoGroup. Both getters return null for an unknown ID.
 */
package jp.co.ralvivia.rd.dispaudio.lib.lpacommunication;

import android.util.SparseArray;

import org.json.JSONArray;
import org.json.JSONObject;

class VehicleInfoDefinitions {

	/**
	 * Built eagerly when the class initializes, so a malformed document fails the class's static
	 * initialization instead of a later lookup.
	 */
	private static final VehicleInfoDefinitions INSTANCE = new VehicleInfoDefinitions();

	private final SparseArray<VehicleInfoDefinition> infoDefinitions;
	private final SparseArray<VehicleInfoGroup> groupDefinitions;

	private VehicleInfoDefinitions() {
		this(CanDataConstants.decryptVidString());
	}

	private VehicleInfoDefinitions(final String json) {
		try {
			final JSONObject definitions = new JSONObject(json);
			final JSONArray infos = definitions.getJSONArray("info");
			final JSONArray groups = definitions.getJSONArray("groups");
			int infosLen = infos.length();
			int groupsLen = groups.length();
			int n;

			SparseArray<VehicleInfoDefinition> defs = new SparseArray<VehicleInfoDefinition>(infosLen);
			SparseArray<VehicleInfoGroup> grps = new SparseArray<VehicleInfoGroup>(groupsLen);

			for (n = 0; n < infosLen; ++n) {
				VehicleInfoDefinition def = VehicleInfoDefinition.parse(infos.getJSONObject(n));
				if (def == null) {
					throw new IllegalArgumentException("unable to parse vehicle info definitions");
				}
				// A repeated ID replaces the earlier entry, so the last definition with that ID
				// wins.
				defs.put(def.getId(), def);
			}

			for (n = 0; n < groupsLen; ++n) {
				JSONObject grp = groups.getJSONObject(n);
				VehicleInfoGroup group = new VehicleInfoGroup(grp);
				grps.put(group.getId(), group);
			}

			infoDefinitions = defs;
			groupDefinitions = grps;
		} catch (final Exception ex) {
			// Every failure ends up as this one exception: bad JSON, a null from parse for an
			// unrecognised sourceType, or a rejected group or info ID.
			throw new IllegalStateException("unable to initialize vehicle info definitions");
		}
	}

	/**
	 * IDを指定して定義を取得する。
	 * @param id ID
	 * @return IDに対応する定義
	 */
	public VehicleInfoDefinition getInfoDefinition(int id) {
		return infoDefinitions.get(id);
	}

	/**
	 * IDを指定してグループを取得する。
	 * @param id ID
	 * @return IDに対応するグループ
	 */
	public VehicleInfoGroup getGroupDefinition(int id) {
		return groupDefinitions.get(id);
	}

	/**
	 * インスタンスを取得する。
	 */
	public static VehicleInfoDefinitions getInstance() {
		return INSTANCE;
	}
}
