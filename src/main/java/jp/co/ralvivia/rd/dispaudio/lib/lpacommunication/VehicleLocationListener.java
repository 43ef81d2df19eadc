package jp.co.ralvivia.rd.dispaudio.lib.lpacommunication;

/**
 * VehicleLocationManager posts one main-looper message per registered listener for each stored
 * location.
 */
public interface VehicleLocationListener {

	/**
	 * Called each time the vehicle's location is reported. This callback
	 * <em>will not</em> be made unless all CanMessages required for vehicle
	 * location are received and successfully parsed.
	 *
	 * @param provider
	 *            the <code>VehicleInfoProvider</code> reporting the location
	 * @param location
	 *            newly reported <code>VehicleLocation</code>
	 */
	void onVehicleLocationChanged(VehicleInfoProvider provider, VehicleLocation location);
}
