package jp.co.ralvivia.rd.dispaudio.lib.lpacommunication;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 車載情報を管理するクラス。
 * 当クラスには、コンテキストのクラスと接続先車両のVINの組毎に1インスタンスが存在する。
 * 車載情報のリアルタイム通知を受け取りたい場合には、
 * 接続先VINに対応するVehicleInfoProviderを指定すること。
 */
public class VehicleInfoProvider {

	/**
	 * Keyed by createInstanceKey(context, vin) and guarded by its own lock, which release takes
	 * under the instance lock, so never the class lock that getInstance holds while it takes an
	 * instance lock. An entry is removed when its provider's retain count drops to zero.
	 */
	private static final Map<String, VehicleInfoProvider> INSTANCES = Collections.synchronizedMap(new HashMap<String, VehicleInfoProvider>());

	// このインスタンスの保持数を保持する。0になったらインスタンス削除
	private int retainCount = 1;

	private final Context context;
	private final String vin;

	private final VehicleInfoNotifier infoNotifier;
	private final VehicleLocationManager locationManager;
	private final DrivingStatusNotifier drivingStatusManager;
	private final PermanentDataStore dataSource;

	// 受信を要求されている情報ID
	private Set<Integer> requestedCanIds = new HashSet<Integer>();

	/**
	 * Private, so instances come only from getInstance, which also registers them in INSTANCES. An
	 * empty VIN is rejected with NullPointerException, the same as a null one.
	 */
	private VehicleInfoProvider(final Context context, final String vin) {
		if (context == null) throw new NullPointerException("null context");
		if (vin == null || vin.length() == 0) throw new NullPointerException("null vin");

		Log.d(VehicleInfoProvider.class.getSimpleName(), "ctor(): context(" + context.getClass().getName() + ") vin(" + vin + ")");

		this.context = context;
		this.vin = vin;
		// The data store is created first because the notifier and the location manager both take
		// it. The location manager also reads the latest stored location while it is being
		// constructed.
		this.dataSource = new PermanentDataStore(context, vin);

		this.infoNotifier = new VehicleInfoNotifier(this, this.dataSource);
		this.locationManager = new VehicleLocationManager(this, this.dataSource);
		this.drivingStatusManager = new DrivingStatusNotifier();
	}

	/**
	 * このインスタンスへの保存カウンターに 1 を加える。<br>
	 *
	 * 既に解放済みの場合は何もしない。カウンターが最大値に達している場合、IllegalStateExceptionを投げる。
	 */
	private void retain() {
		// Called only from getInstance while it holds this instance's monitor, which serializes it
		// with release.
		final int count = retainCount;
		if (count < 1) {
			return;
		}

		if (count == Integer.MAX_VALUE) {
			throw new IllegalStateException("retain count reaches max value");
		}

		retainCount = count + 1;
	}

	/**
	 * 先に {@code retain} を呼び出されているVehicleInfoProviderインスタンスを解放する。
	 * retainカウントが0の VehicleInfoProvider は破棄する。
	 */
	public synchronized void release() {
		Log.d(VehicleInfoProvider.class.getSimpleName(), "release(): retainCount(" + retainCount + ")");

		final int count = retainCount;
		if (count < 1) {
			return;
		}

		// A count already at 0 returns above, so extra release calls never drive the count
		// negative or tear down twice.
		retainCount = count - 1;
		if (retainCount > 0) {
			return;
		}

		Log.d(VehicleInfoProvider.class.getSimpleName(), "release(): destroy VehicleInfoProvider for VIN " + vin);

		// Listener sets are emptied first. Each component then drops its queued main-thread
		// callbacks, and the shared data store is closed last because the notifier and location
		// manager hold it.
		drivingStatusManager.clearListeners();
		locationManager.clearLocationListeners();
		infoNotifier.clearAllInfoListeners();

		requestedCanIds.clear();

		drivingStatusManager.release();
		locationManager.release();
		infoNotifier.clearListeners();
		dataSource.close();

		synchronized (INSTANCES) {
			// Dropping the map entry makes the next getInstance for this key build a fresh
			// provider.
			final String key = createInstanceKey(context, vin);
			INSTANCES.remove(key);
		}
	}

	/**
	 * For a context class "a.b.MainActivity" and VIN "ABC" this gives "a.b.MainActivity_ABC".
	 * Different Context objects of the same class therefore share one provider.
	 */
	private static String createInstanceKey(final Context context, final String vin) {
		return new StringBuilder(context.getClass().getName()).append('_').append(vin).toString();
	}

	/**
	 * VehicleInfoProviderインスタンスを取得する。
	 * contextとvinが一致した場合同じインスタンスを返す。
	 * @param context コンテキスト
	 * @param vin vin
	 */
	static synchronized VehicleInfoProvider getInstance(final Context context, final String vin) {
		// Bad arguments return null here instead of throwing the constructor's
		// NullPointerException.
		if (context == null || vin == null || vin.length() == 0) {
			Log.w(VehicleInfoProvider.class.getSimpleName(), "Unable to get VehicleInfoProvider instance because context or VIN is null");
			return null;
		}

		final String key = createInstanceKey(context, vin);
		VehicleInfoProvider provider = INSTANCES.get(key);
		if (provider != null) {
			synchronized (provider) {
				// A mapped provider whose count already reached 0 is not reused; it is replaced by
				// a new instance under the same key.
				if (provider.retainCount > 0) {
					provider.retain();
					return provider;
				}
			}
		}

		provider = new VehicleInfoProvider(context, vin);

		INSTANCES.put(key, provider);

		return provider;
	}

	void setDrivingStatusOverride(final boolean enabled) {
		drivingStatusManager.setEnabled(enabled);
	}

	/**
	 * (情報IDの)IDを指定し、車載情報を取得する。<br></br>
	 *
	 * @param id
	 *            車載情報ID
	 * @return IDに対応する車載情報。IDに対応する定義が無い場合はnull
	 * @see VehicleInfo
	 */
	public VehicleInfo getVehicleInfo(final int id) {
		Log.d(VehicleInfoProvider.class.getSimpleName(), "getVehicleInfo(): id(" + id + ")");

		return infoNotifier.getVehicleInfo(id);
	}

	/**
	 * (情報IDの)IDを指定し、車載情報を一括取得する。<br></br>
	 *
	 * @param ids
	 *            車載情報IDの配列
	 * @return IDに対応する車載情報の配列。IDのindexに対応したindexに格納される。
	 *         idに合致する車載情報が無い場合はnullを格納する
	 * @see VehicleInfo
	 */
	public VehicleInfo[] getVehicleInfo(int[] ids) {
		Log.d(VehicleInfoProvider.class.getSimpleName(), "getVehicleInfo(): ids(" + Arrays.toString(ids) + ")");

		return infoNotifier.getVehicleInfos(ids);
	}

	/**
	 * 車載情報の変更を監視するリスナーを追加する。
	 * @param ids 監視する車載情報ID
	 * @param l  変更に伴うコールバックが呼ばれるVehicleInfoListener。コールバックが呼ばれるのはIDに対応した車載情報変更時。
	 */
	public void addVehicleInfoListener(final int[] ids, final VehicleInfoListener l) {
		Log.d(VehicleInfoProvider.class.getSimpleName(), "addVehicleInfoListener(): listener(" + l + ") ids(" + Arrays.toString(ids) + ")");

		infoNotifier.addInfoListener(ids, l);
	}

	/**
	 * 車載情報の変更を監視していたリスナーを削除する。
	 * @param ids 監視を解除する車載情報ID
	 * @param l 削除する対象のVehicleInfoListener
	 */
	public void removeVehicleInfoListener(final int[] ids, final VehicleInfoListener l) {
		Log.d(VehicleInfoProvider.class.getSimpleName(), "removeVehicleInfoListener(): listener(" + l + ") ids(" + Arrays.toString(ids) + ")");

		infoNotifier.removeInfoListener(ids, l);
	}

	/**
	 * 車載情報の変更を監視していたリスナーを削除する。
	 * {@link #addVehicleInfoListener(int[], VehicleInfoListener)}メソッドで指定しているIDに関係なく変更を監視していた当該リスナーの全IDを削除する。
	 * @param l 削除対象のVehicleInfoListener
	 */
	public void removeVehicleInfoListener(final VehicleInfoListener l) {
		Log.d(VehicleInfoProvider.class.getSimpleName(), "removeVehicleInfoListenerFromAllInfo(): listener(" + l + ")");

		infoNotifier.removeListenerFromAllInfo(l);
	}

	/**
	 * Returns the last-known location of the vehicle. If the vehicle has never been reported as
	 * being in a particular location, null will be returned.
	 *
	 * @return the last-known location, or null if none
	 */
	public VehicleLocation getLastKnownVehicleLocation() {
		Log.d(VehicleInfoProvider.class.getSimpleName(), "getLastKnownVehicleLocation()");

		return locationManager.getLastLocation();
	}

	/**
	 * Registers a listener to be notified of new locations as they are
	 * reported. Callbacks are made on the main thread.
	 *
	 * @param l
	 *            new <code>VehicleLocationListener</code> to be notified
	 */
	public void addVehicleLocationListener(VehicleLocationListener l) {
		Log.d(VehicleInfoProvider.class.getSimpleName(), "addVehicleLocationListener(): listener(" + l + ")");

		locationManager.addLocationListener(l);
	}

	/**
	 * Unregisters an existing listener to be notified of new locations as they
	 * are reported.
	 *
	 * @param l
	 *            existing <code>VehicleLocationListener</code> to remove
	 */
	public void removeVehicleLocationListener(VehicleLocationListener l) {
		Log.d(VehicleInfoProvider.class.getSimpleName(), "removeVehicleLocationListener(): listener(" + l + ")");

		locationManager.removeLocationListener(l);
	}

	/**
	 * Returns whether the vehicle is currently running.
	 *
	 * @return <code>true</code> if the vehicle is running.
	 */
	public boolean getRunningStatus() {
		Log.d(VehicleInfoProvider.class.getSimpleName(), "getRunningStatus()");

		return drivingStatusManager.isRunning();
	}

	/**
	 * Returns the parking brake state of the vehicle.
	 *
	 * @return <code>true</code> if parking brake is engaged.
	 */
	public boolean getParkingBrakeStatus() {
		Log.d(VehicleInfoProvider.class.getSimpleName(), "getParkingBrakeStatus()");

		return drivingStatusManager.isParkingBrakeEngaged();
	}

	/**
	 * @param l <code>DrivingStatusListener</code> to add
	 */
	public void addDrivingStatusListener(DrivingStatusListener l) {
		Log.d(VehicleInfoProvider.class.getSimpleName(), "addDrivingStatusListener(): listener(" + l + ")");

		drivingStatusManager.addListener(l);
	}

	/**
	 * @param l <code>DrivingStatusListener</code> to remove
	 */
	public void removeDrivingStatusListener(DrivingStatusListener l) {
		Log.d(VehicleInfoProvider.class.getSimpleName(), "removeDrivingStatusListener(): listener(" + l + ")");

		drivingStatusManager.removeListener(l);
	}

	/**
	 * 取得する共有変数情報IDを指定する。
	 * @param ids 取得する共有変数情報ID
	 * */
	void updateRequestedInfoIds(Set<Integer> ids) {
		// Replaces the whole set. Null or all-unknown IDs leave it empty, so dispatchCanMessages
		// then forwards nothing to the info notifier.
		synchronized (this) {
			// 要求IDセットを行う際、ユーザ利用IDから共有変数IDを取得し、
			// 各種共有変数IDを調べていく

			final VehicleInfoDefinitions definitions = VehicleInfoDefinitions
				.getInstance();

			this.requestedCanIds.clear();

			if (ids != null) {
				for (Integer id : ids) {
					final VehicleInfoDefinition vid = definitions
							.getInfoDefinition(id.intValue());
					if (vid == null) {
						continue;
					}

					// The set holds the CAN IDs each definition needs, not info IDs. IDs shared by
					// several definitions are stored once.
					vid.addRequiredIds(this.requestedCanIds);
				}
			}
		}
	}

	/**
	 * Dispatches CAN messages for this vehicle
	 * to be processed by the vehicle info definition framework.
	 *
	 * @param timeStamp the timestamp of the incoming CAN messages
	 * @param messages the collection of CAN messages to be dispatched
	 */
	synchronized void dispatchCanMessages(long timeStamp, CanMessage[] messages) {
		// Within one batch only the last message for each routed ID is kept. A message with a
		// routed ID is still passed on to info listeners when its ID was requested.
		List<CanMessage> strays = null;
		CanMessage speedMsg = null;
		NumberCanMessage longitude = null;
		NumberCanMessage latitude = null;
		CanMessage parkingBrake = null;
		for (CanMessage msg : messages) {
			switch (msg.getId()) {
				case 318263376:
					speedMsg = msg;
					break;
				case -1712324605:
					// These two IDs must arrive as NumberCanMessage; any other type throws
					// ClassCastException here.
					latitude = (NumberCanMessage)msg;
					break;
				case -1712324604:
					longitude = (NumberCanMessage)msg;
					break;
				case 318263632:
					parkingBrake = msg;
					break;
			}
			if (requestedCanIds.contains(msg.getId())) {
				if (strays == null) {
					strays = new ArrayList<CanMessage>();
				}
				strays.add(msg);
			}
		}

		if (speedMsg != null) {
			drivingStatusManager.handleSpeedMessage(speedMsg);
		}
		if (parkingBrake != null) {
			drivingStatusManager.handleParkingBrakeMessage(parkingBrake);
		}
		// Location is updated only when both coordinates arrive in the same batch.
		if (latitude != null && longitude != null) {
			locationManager.updateLocation(timeStamp, latitude, longitude);
		}
		if (strays != null) {
			infoNotifier.notifyInfoListeners(timeStamp, strays);
		}
	}

	public String getVin() {
		return vin;
	}
}
