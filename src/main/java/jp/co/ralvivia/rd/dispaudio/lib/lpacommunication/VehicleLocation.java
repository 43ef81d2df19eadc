/*
 * An immutable vehicle position made of latitude, longitude and time, built either from plain
 * values or from a database cursor row.
 */
package jp.co.ralvivia.rd.dispaudio.lib.lpacommunication;

import android.database.Cursor;

public class VehicleLocation {

	/**
	 * This column order must match the indices read by the Cursor constructor: 0 latitude, 1
	 * longitude, 2 time.
	 */
	static final String[] PROJECTION = { "latitude", "longitude", "time" };

	private final double latitude;
	private final double longitude;
	private final long time;

	VehicleLocation(double latitude, double longitude, long time) {
		this.latitude = latitude;
		this.longitude = longitude;
		this.time = time;
	}

	VehicleLocation(Cursor c) {
		this.latitude = c.getDouble(0);
		this.longitude = c.getDouble(1);
		this.time = c.getLong(2);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;

		if (!(obj instanceof VehicleLocation))
			return false;

		final VehicleLocation that = (VehicleLocation) obj;
		// Double.compare makes NaN equal to NaN and 0.0 differ from -0.0. This matches hashCode,
		// which folds each double's bits and the time by xoring their upper and lower 32 bits.
		return (Double.compare(this.latitude, that.latitude) == 0
			&& Double.compare(this.longitude, that.longitude) == 0
			&& this.time == that.time);
	}

	@Override
	public int hashCode() {
		long latitudeBits = Double.doubleToLongBits(this.latitude);
		long longitudeBits = Double.doubleToLongBits(this.longitude);
		int result = 31 + (int)(latitudeBits ^ (latitudeBits >>> 32));
		result = (31 * result) + (int)(longitudeBits ^ (longitudeBits >>> 32));
		result = (31 * result) + (int)(time ^ (time >>> 32));
		return result;
	}

	@Override
	public String toString() {
		return new StringBuilder("VL{")
			.append("lat=").append(this.latitude)
			.append(", lon=").append(this.longitude)
			.append(" time=").append(this.time)
			.append("}").toString();
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public long getTime() {
		return time;
	}
}
