/*
 * Parses one group entry of the definitions JSON into a negative group ID and a read-only set of
 * the positive info IDs it contains. VehicleInfoNotifier expands a group ID into this set when
 * listeners are added or removed.
 */
package jp.co.ralvivia.rd.dispaudio.lib.lpacommunication;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * グループ定義を定義内より取得するクラス。<br>
 */
class VehicleInfoGroup {
	private final int id;
	private final Set<Integer> infoIds;

	/**
	 * JSONObject から VehicleInfoGroup オブジェクトを生成します。
	 * @param def 車載情報定義
	 * @throws JSONException
	 */
	public VehicleInfoGroup(final JSONObject def) throws JSONException {
		if (def == null) throw new NullPointerException("null definition data");

		// throws JSONException
		final int id = def.getInt("id");
		final JSONArray jInfoIds = def.getJSONArray("infoIds");

		// validate group ID
		if (id > -1) {
			throw new IllegalArgumentException("invalid group ID: " + id);
		}

		final int size = jInfoIds.length();
		final Set<Integer> memberIds = new HashSet<Integer>(size);

		int infoId;
		for (int i = 0; i < size; ++i) {
			// throws JSONException
			infoId = jInfoIds.getInt(i);

			if (infoId < 1) {
				throw new IllegalArgumentException("invalid vehicle info ID: " + infoId);
			}

			// The set drops repeats, so the array [3, 3, 5] yields two members.
			memberIds.add(infoId);
		}

		this.id = id;
		this.infoIds = Collections.unmodifiableSet(memberIds);
	}

	public int getId() {
		return id;
	}

	/**
	 * 自身に定義された情報IDを取得します。
	 * @return 情報ID
	 */
	public Set<Integer> getInfoIds() {
		return infoIds;
	}
}
