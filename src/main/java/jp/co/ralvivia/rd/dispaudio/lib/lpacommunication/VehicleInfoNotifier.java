/*
 * Tracks which info IDs each listener watches. When CAN messages arrive, it stores them, builds
 * the watched infos from the stored records and hands each listener its batch on the main thread.
 * This object's lock guards the listener map, while callbacks run later through
 * InfoListenerHandler, outside that lock. Group IDs are expanded into info IDs when listeners are
 * added, so the map holds only positive IDs. Direct lookups build infos from stored data alone.
 */
package jp.co.ralvivia.rd.dispaudio.lib.lpacommunication;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 車載情報を取得する機能を提供するクラス。<br>
 * 車載情報をリスナーを通じて通知する機能も提供する。
 */
class VehicleInfoNotifier {

	private final InfoListenerHandler handler;
	private final PermanentDataStore dataSource;

	/**
	 * Lazily created by addInfoListener and set back to null by clearListeners, so every reader
	 * checks it for null first.
	 */
	private Map<VehicleInfoListener, Set<Integer>> listenersToInfoIds;

	public VehicleInfoNotifier(final VehicleInfoProvider provider, final PermanentDataStore dataSource) {
		// Throwing null raises a NullPointerException.
		if (provider == null || dataSource == null) throw null;

		this.dataSource = dataSource;

		// must use the main looper for potential UI work in listeners
		this.handler = new InfoListenerHandler(Looper.getMainLooper(), provider);
	}

	/**
	 * 未配信の通知を破棄し、リスナーをすべて登録解除する。
	 */
	public synchronized void clearListeners() {
		// Removes updates already queued on the main looper, so they are not delivered after the
		// map is dropped.
		this.handler.removeCallbacksAndMessages(null);
		if (this.listenersToInfoIds != null) {
			this.listenersToInfoIds.clear();
			this.listenersToInfoIds = null;
		}
	}

	/**
	 * リスナーを登録する。<br>
	 * グループIDが指定された場合、そのグループに属する車載情報が監視される。
	 *
	 * @param infoIds
	 *            監視対象の車載情報ID(正の値)か車載情報グループID(負の値)。0は無視される
	 * @param listener
	 *            リスナー
	 */
	public synchronized void addInfoListener(int[] infoIds, VehicleInfoListener listener) {
		if (listener == null) throw new NullPointerException("listener is null");
		if (infoIds == null || infoIds.length == 0) return;

		if (this.listenersToInfoIds == null) {
			this.listenersToInfoIds = new HashMap<VehicleInfoListener, Set<Integer>>();
		}

		Set<Integer> currentIds = this.listenersToInfoIds.get(listener);
		// The set is created before any ID is examined, so a call with only zeros or unknown group
		// IDs leaves the listener registered with an empty set.
		if (currentIds == null) {
			currentIds = new HashSet<Integer>();
			this.listenersToInfoIds.put(listener, currentIds);
		}

		final VehicleInfoDefinitions definitions = VehicleInfoDefinitions.getInstance();
		VehicleInfoGroup group;

		// Example: {5, -2, 0} adds 5 plus every member of group -2 if that group is defined, and
		// skips 0.
		for (int id : infoIds) {
			if (id > 0) {
				currentIds.add(id);
			} else if (id < 0) {
				group = definitions.getGroupDefinition(id);
				if (group != null) {
					currentIds.addAll(group.getInfoIds());
				}
			}
		}
	}

	/**
	 * リスナー登録を解除する。<br>
	 *
	 * @param infoIds
	 *            削除する車載情報ID(正の値)か車載情報グループID(負の値)。0は無視される
	 * @param listener
	 *            登録を解除するリスナー
	 */
	public synchronized void removeInfoListener(int[] infoIds, VehicleInfoListener listener) {
		if (listener == null) throw new NullPointerException("listener is null");
		if (infoIds == null || infoIds.length == 0) return;
		if (this.listenersToInfoIds == null) return;

		Set<Integer> currentIds = this.listenersToInfoIds.get(listener);
		if (currentIds == null) return;

		final VehicleInfoDefinitions definitions = VehicleInfoDefinitions.getInstance();
		VehicleInfoGroup group;

		for (int id : infoIds) {
			if (id > 0) {
				currentIds.remove(id);
			} else if (id < 0) {
				group = definitions.getGroupDefinition(id);
				if (group != null) {
					currentIds.removeAll(group.getInfoIds());
				}
			}
		}

		// A listener whose last ID is removed is dropped from the map, so notifyInfoListeners no
		// longer visits it.
		if (currentIds.isEmpty()) {
			this.listenersToInfoIds.remove(listener);
		}
	}

	/**
	 * リスナー登録を解除する。<br>
	 *
	 * 当リスナーが登録しているすべてのIDを削除する。
	 *
	 * @param listener 登録を解除するリスナー
	 */
	public synchronized void removeListenerFromAllInfo(VehicleInfoListener listener) {
		if (listener == null) throw new NullPointerException("listener is null");
		if (this.listenersToInfoIds == null) return;

		this.listenersToInfoIds.remove(listener);
	}

	/**
	 * 登録したリスナーをすべて解除する。
	 */
	public synchronized void clearAllInfoListeners() {
		// Unlike clearListeners, this keeps the map object and leaves queued deliveries in place.
		if (this.listenersToInfoIds != null) {
			this.listenersToInfoIds.clear();
		}
	}

	/**
	 * IDを指定して車載情報を取得する。<br>
	 *
	 * idに対応する車載情報が登録されていない場合、nullが返る。
	 *
	 * @param id 取得する車載情報のID
	 * @return 取得した車載情報
	 */
	public VehicleInfo getVehicleInfo(int id) {
		synchronized(this) {
			final VehicleInfoDefinition definition =
				VehicleInfoDefinitions.getInstance().getInfoDefinition(id);

			if (definition != null) {
				return definition.buildInfo(this.dataSource);
			}
		}

		return null;
	}

	/**
	 * IDを指定して車載情報を一括取得する。<br>
	 *
	 * idに対応する車載情報が登録されていない場合、nullがidのindexに対応した位置に格納される。
	 *
	 * @param ids 取得する車載情報IDの配列
	 * @return 取得した車載情報の配列。idのindexに対応したindexに格納される。
	 * 			または、該当する車載情報が未登録の場合nullが格納される
	 */
	public synchronized VehicleInfo[] getVehicleInfos(int[] ids) {
		final VehicleInfoDefinitions definitions = VehicleInfoDefinitions.getInstance();
		// ids must not be null. The result has the same length, with null where an ID has no
		// definition or buildInfo returns null.
		final VehicleInfo[] infos = new VehicleInfo[ids.length];
		int i;
		VehicleInfoDefinition definition;

		for (i = 0; i < ids.length; ++i) {
			definition = definitions.getInfoDefinition(ids[i]);
			infos[i] = (definition != null) ? definition.buildInfo(this.dataSource) : null;
		}

		return infos;
	}

	/**
	 * 受信した車載情報を格納した後、関連するリスナーに通知する。
	 *
	 * @param timeStamp
	 *            車載情報の受信時刻
	 * @param messages
	 *            受信した車載情報。<i>このリストに格納されているCANメッセージ
	 *            のIDに対応する車載情報のみ通知可能</i>
	 */
	public synchronized void notifyInfoListeners(long timeStamp, List<CanMessage> messages) {
		final VehicleInfoDefinitions definitions = VehicleInfoDefinitions.getInstance();

		// store the messages and get usable data
		final SparseArray<CanMessageRecord> records
			= this.dataSource.storeMessages(timeStamp, messages);

		// if no data, nothing to do
		if (records == null || records.size() == 0) return;

		// Messages are stored before this check, so they persist even when no listener is
		// registered.
		if (this.listenersToInfoIds == null) return;
		int id;
		List<VehicleInfo> infoCollection = null;
		VehicleInfo info;
		VehicleInfoDefinition definition;

		for (final VehicleInfoListener listener : this.listenersToInfoIds.keySet()) {
			// build the data objects
			for (final Integer infoId : this.listenersToInfoIds.get(listener)) {
				id = infoId.intValue();
				definition = definitions.getInfoDefinition(id);
				// listeners may watch IDs that have no definition
				if (definition == null) {
					continue;
				}
				// buildInfo reads the records just stored and may return null, in which case that
				// ID adds nothing to the batch.
				info = definition.buildInfo(timeStamp, records, this.dataSource);

				if (info != null) {
					if (infoCollection == null) {
						infoCollection = new ArrayList<VehicleInfo>();
					}
					infoCollection.add(info);
				}
			}

			// A listener gets a post only if at least one of its infos was built. toArray makes a
			// new array, so clearing the list afterwards leaves the posted batch intact.
			if (infoCollection != null && !infoCollection.isEmpty()) {
				// because our 'info update listeners' expect to be
				// on the UI thread, we need to use a handler
				this.handler.postInfoUpdate(listener, infoCollection.toArray(new VehicleInfo[infoCollection.size()]));

				// the collection is cleared and reused for the next listener
				infoCollection.clear();
			}
		}
	}

	/**
	 * Runs on the main looper. postInfoUpdate wraps the listener and its infos in a MessagePool
	 * sent with what 1, and handleMessage unpacks them, calls the listener and then recycles the
	 * pool.
	 */
	private static final class InfoListenerHandler extends Handler {

		private final VehicleInfoProvider provider;

		public InfoListenerHandler(Looper looper, VehicleInfoProvider provider) {
			super(looper);
			this.provider = provider;
		}

		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				final MessagePool pool = (MessagePool) msg.obj;
				final VehicleInfoListener listener = (VehicleInfoListener) pool.first;
				final VehicleInfo[] info = (VehicleInfo[]) pool.second;
				listener.onVehicleInfoUpdated(this.provider, info);
				pool.recycle();
			}
		}

		public void postInfoUpdate(VehicleInfoListener listener, VehicleInfo[] info) {
			obtainMessage(1, MessagePool.obtain(listener, info, null)).sendToTarget();
		}

	}

}
