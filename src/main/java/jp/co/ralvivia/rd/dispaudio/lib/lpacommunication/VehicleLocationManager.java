/*
 * Keeps the last known vehicle position and persists each new position reported as a pair of
 * latitude and longitude CAN messages. It notifies location listeners on the main thread. The
 * constructor seeds the position from the data store. updateLocation writes to the store outside
 * the lock, then swaps the position and posts one message per listener while holding it. release
 * also drops queued deliveries and nulls the set, while clearLocationListeners only empties it.
 */
package jp.co.ralvivia.rd.dispaudio.lib.lpacommunication;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.HashSet;
import java.util.Random;
import java.util.Set;

/**
 * 保存された位置情報を取得し、位置情報を格納する。<br>
 * 位置情報の更新通知を提供する。
 */
class VehicleLocationManager {

	private final PermanentDataStore dataSource;
	private final LocationListenerHandler handler;
	private final Random random = new Random(System.currentTimeMillis());

	private Set<VehicleLocationListener> locationListeners;
	private VehicleLocation lastLocation;

	public VehicleLocationManager(VehicleInfoProvider provider, PermanentDataStore dataSource) {
		if (provider == null || dataSource == null) throw null;

		this.dataSource = dataSource;
		// Seeded from the store, so getLastLocation can return a position before any new message
		// arrives, or null if none is stored.
		this.lastLocation = dataSource.loadLatestLocation();

		// must use the main looper for potential UI work in listeners
		this.handler = new LocationListenerHandler(Looper.getMainLooper(), provider);
	}

	/**
	 * Lifecycle release operation.
	 */
	public synchronized void release() {
		this.handler.removeCallbacksAndMessages(null);
		if (this.locationListeners != null) {
			this.locationListeners.clear();
			this.locationListeners = null;
		}
	}

	/**
	 * Registers an {@link VehicleLocationListener}.
	 *
	 * @param l
	 *            the new listener
	 */
	public synchronized void addLocationListener(VehicleLocationListener l) {
		// A null listener is ignored rather than rejected.
		if (l == null) return;

		if (this.locationListeners == null) {
			this.locationListeners = new HashSet<VehicleLocationListener>();
		}
		this.locationListeners.add(l);
	}

	/**
	 * Removes an {@link VehicleLocationListener} from listener notification.
	 *
	 * @param l
	 *            the listener to remove
	 */
	public synchronized void removeLocationListener(VehicleLocationListener l) {
		if (l == null || this.locationListeners == null) return;
		this.locationListeners.remove(l);
	}

	/**
	 * 登録したリスナーをすべて解除する。
	 */
	public synchronized void clearLocationListeners() {
		if (this.locationListeners != null) {
			this.locationListeners.clear();
		}
	}

	/**
	 * 車の最後の位置座標を取得する。<br>
	 * 位置座標が無い場合はnullを返す。
	 * @return 最後の位置座標。またはnull
	 */
	public synchronized VehicleLocation getLastLocation() {
		return this.lastLocation;
	}

	/**
	 * 新しい車の位置座標を生成し、登録しているリスナーにコールバックで発行する。<br>
	 *
	 * @param timeStamp
	 *            車載情報を受信した時間
	 * @param latitude
	 *            位置座標の緯度
	 * @param longitude
	 *            位置座標の経度
	 */
	public void updateLocation(long timeStamp, NumberCanMessage latitude, NumberCanMessage longitude) {
		final int lat = latitude.getNumberData().intValue();
		final int lon = longitude.getNumberData().intValue();

		// If either value equals Integer.MIN_VALUE, nothing is stored, lastLocation stays as it
		// was and no listener is told.
		if (lat == Integer.MIN_VALUE || lon == Integer.MIN_VALUE) {
			return;
		}

		// Raw values are divided by 3600000, so a raw latitude of 126000000 becomes 35.0. A null
		// from the store also ends the update.
		final VehicleLocation location =
			this.dataSource.insertLocation((lat / 3600000.0d), (lon / 3600000.0d), timeStamp);

		if (location == null) return;

		// On average one update in 32 calls trimLocations(64), so that store work is spread over
		// updates instead of running every time.
		if (this.random.nextInt(32) == 0) {
			this.dataSource.trimLocations(64);
		}

		// Holding the lock while posting keeps addLocationListener and removeLocationListener from
		// changing the set while postLocation iterates it.
		synchronized(this) {
			this.lastLocation = location;

			if (this.locationListeners == null) {
				return;
			}

			this.handler.postLocation(this.locationListeners, location);
		}
	}

	private static final class LocationListenerHandler extends Handler {

		private final VehicleInfoProvider provider;

		public LocationListenerHandler(Looper looper, VehicleInfoProvider provider) {
			super(looper);
			this.provider = provider;
		}

		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				final MessagePool pool = (MessagePool) msg.obj;
				final VehicleLocationListener listener = (VehicleLocationListener) pool.first;
				final VehicleLocation location = (VehicleLocation) pool.second;
				listener.onVehicleLocationChanged(this.provider, location);
				pool.recycle();
			}
		}

		/**
		 * Each listener gets its own message and pooled object carrying the same location.
		 */
		public void postLocation(Set<VehicleLocationListener> listeners, VehicleLocation location) {
			for (VehicleLocationListener listener : listeners) {
				obtainMessage(1, MessagePool.obtain(listener, location, null)).sendToTarget();
			}
		}
	}
}
