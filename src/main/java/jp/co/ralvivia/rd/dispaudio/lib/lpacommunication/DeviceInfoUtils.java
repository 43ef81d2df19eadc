package jp.co.ralvivia.rd.dispaudio.lib.lpacommunication;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Collections;
import java.util.UUID;

/**
 * Provides methods to get information of mobile device.
 */
class DeviceInfoUtils {
    private static final String TAG = "DeviceInfoUtils";

    /**
     * Gets device ID for the specified link mode.
     * @param context the context.
     * @param settings LPA communication settings.
     * @return device ID in bytes.
     */
    public static byte[] getDeviceIdBytes(Context context, LpaCommunicator.Settings settings) {
        // Mode 1 gives the 16-byte persisted UUID, mode 2 gives "uuid:" plus the 36-character UUID
        // as 41 ASCII bytes, and mode 3 gives the 6-byte Bluetooth MAC, which may be null.
        switch (settings.mode) {
            case 1:
                return getPersistedUuidBytes(context);

            case 2:
                return uuidToBytes(settings.udn);

            case 3:
                return getBluetoothAddressBytes();

            default:
                throw new IllegalArgumentException("unknown link mode: " + settings.mode);
        }
    }

    /** Converts UUID to ASCII string that can be used for device ID. */
    private static byte[] uuidToBytes(UUID uuid) {
        // The "uuid:" prefix keeps this form distinct from the 16-byte binary UUID used in mode 1.
        String uuidText = "uuid:" + uuid.toString();
        try {
            return uuidText.getBytes("US-ASCII");
        } catch (UnsupportedEncodingException e) {
            return null;
        }
    }

    /**
     * Gets MAC address of Bluetooth device.<br/>
     * Requires android.permission.BLUETOOTH permission:
     * <pre>
     * &lt;uses-permission android:name="android.permission.BLUETOOTH" /&gt;
     * </pre>
     * @return MAC address in 6 bytes.
     */
    private static byte[] getBluetoothAddressBytes() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        String address = adapter.getAddress();
        // Returns null instead of throwing, so callers must handle a device ID that is absent.
        if (address == null || address.length() == 0) {
            Log.w(TAG, "getBluetoothDeviceAddress(): unable to obtain bluetooth device address");
            return null;
        } else {
            return macToBytes(address);
        }
    }

    /**
     * Gets UUID associated with the application. The UUID will be persisted and reused on
     * next call to this method.
     *
     * @param context the context.
     * @return UUID in bytes.
     */
    public static byte[] getPersistedUuidBytes(Context context) {
        SharedPreferences preferences = ByteUtils.getPreferences(context);

        // -1 in either half marks "not yet stored".
        long upper = preferences.getLong("uiid_upper", -1);
        long lower = preferences.getLong("uiid_lower", -1);

        // This is a loop rather than an if because a random half can itself equal -1, which would
        // read as unset on the next call. It repeats until neither half is the marker.
        while (upper == -1 || lower == -1) {
            UUID uuid = UUID.randomUUID();
            upper = uuid.getMostSignificantBits();
            lower = uuid.getLeastSignificantBits();
            // commit() writes synchronously, so the same UUID is read back on the next call.
            preferences.edit()
                    .putLong("uiid_upper", upper)
                    .putLong("uiid_lower", lower)
                    .commit();
        }

        // Fixed endian as 'big-endian'
        return ByteBuffer.allocate(16).order(ByteOrder.BIG_ENDIAN)
                .putLong(upper)
                .putLong(lower)
                .array();
    }

    /**
     * Converts colon-separated MAC addresses into array of bytes.
     * @param mac MAC address in colon-separated hex string.
     * @return MAC address in bytes.
     */
    public static byte[] macToBytes(String mac) {
        if (mac == null) {
            return null;
        }

        // Needs exactly six colon-separated groups; any other count returns null.
        String[] parts = mac.split(":");
        if (parts.length != 6) {
            return null;
        }

        try {
            byte[] macBytes = new byte[parts.length];
            for (int i = 0; i < macBytes.length; i++) {
                // Parsed as a short and then cast, so "ff" becomes (byte)0xFF. Larger values keep
                // only the low 8 bits: "1ff" also becomes 0xFF.
                short byteValue = Short.parseShort(parts[i], 16);
                macBytes[i] = (byte)byteValue;
            }
            return macBytes;

        } catch (NumberFormatException e) {
            // A group that is not hex returns null for the whole address rather than a partial
            // array.
            return null;
        }
    }

    /**
     * Parses dot-separated version name (up to four parts are used) and creates version code
     * in 16-bit integer. Each part is clamped to 0 - 15.<br/>
     * The format of version code is:
     * <pre>
     * &lt;---------4-bit---------&gt;
     * xxxx xxxx xxxx xxxx
     * ~~~~ ~~~~ ~~~~ ~~~~
     * 1st  2nd  3rd  4th
     * </pre>
     * @param versionName the version name in text.
     * @return version code in 16-bit integer.
     */
    public static int parseVersionCode(String versionName) {
        if (TextUtils.isEmpty(versionName)) {
            return 0;
        }

        // Example: "1.2.3" gives 0x1230. "1.20.3.4.5" uses only the first four parts, clamps 20 to
        // 15, and gives 0xF34 | 0x1000 = 0x1F34.
        int versionCode = 0;
        // A part that is not a number makes parseInt throw NumberFormatException out of this
        // method.
        String[] parts = versionName.split("\\.");
        switch (parts.length) {
            // Five or more parts also land here, so any parts after the fourth are ignored.
            default:
                versionCode = Math.max(0, Math.min(0x0F, Integer.parseInt(parts[3]))) << 0;
                // fall-through
            case 3:
                versionCode |= Math.max(0, Math.min(0x0F, Integer.parseInt(parts[2]))) << 4;
                // fall-through
            case 2:
                versionCode |= Math.max(0, Math.min(0x0F, Integer.parseInt(parts[1]))) << 8;
                // fall-through
            case 1:
                versionCode |= Math.max(0, Math.min(0x0F, Integer.parseInt(parts[0]))) << 12;
                // fall-through
            case 0:
                break;
        }
        return versionCode;
    }

    /**
     * Gets device manufacturer name from Build.MANUFACTURER.
     * @return the manufacturer name. It may be an empty string, if the value is invalid.
     */
    public static String getManufacturer() {
        String manufacturer = Build.MANUFACTURER;
        // The literal "unknown" is treated like a missing value and mapped to an empty string.
        return (manufacturer == null || manufacturer.equals("unknown")) ? "" : manufacturer;
    }

    /**
     * Gets device model name from Build.MODEL.
     * @return the model name. It may be an empty string, if the value is invalid.
     */
    public static String getModel() {
        String model = Build.MODEL;
        return (model == null || model.equals("unknown")) ? "" : model;
    }

    /**
     * Gets device serial number from Build.SERIAL.
     * @return the serial number. It may be an empty string, if the value is invalid.
     */
    public static String getSerialNumber() {
        String serialNumber = Build.SERIAL;
        return (serialNumber == null || serialNumber.equals("unknown")) ? "" : serialNumber;
    }

    /**
     * Checks if head unit is attached as USB accessory.
     * @return true if head unit is attached, otherwise returns false.
     */
    public static boolean isHeadUnitAttachedAsUsbAccessory(Context context) {
        try {
            // Any exception during the lookup is swallowed, and the method reports false.
            UsbManager usbManager = (UsbManager)context.getSystemService(Context.USB_SERVICE);
            if (usbManager == null) {
                Log.w(TAG, "getHeadUnitAttachedAsUsbAccessary(): unable to get UsbManager");
                return false;
            }

            UsbAccessory[] accessories = usbManager.getAccessoryList();
            if (accessories != null && accessories.length != 0) {
                for (UsbAccessory accessory : accessories) {
                    // Matches only when manufacturer, model and version all equal these exact
                    // strings. The first match ends the search.
                    if ("RealVNC".equals(accessory.getManufacturer()) &&
                            "AAPTest".equals(accessory.getModel()) &&
                            "0.1".equals(accessory.getVersion())) {
                        // head unit is found
                        return true;
                    }
                }
            }
        } catch (Exception e) {
        }

        // head unit is not found
        Log.d(TAG, "getHeadUnitAttachedAsUsbAccessary(): head unit is not found in attached USB accessories");
        return false;
    }

    /**
     * Gets Wi-Fi IP address.
     * @param context the context.
     * @return the IP address in 4 bytes.
     * */
    public static byte[] getWifiIpAddress(Context context) {
        byte[] mac;  // MAC address in bytes(6bytes)

        try {
            // get connection info of Wi-Fi
            WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
            if (wifiManager == null) {
                Log.w(TAG, "getWifiIpAddress(): unable to get WifiManager");
                return null;
            }
            WifiInfo info = wifiManager.getConnectionInfo();
            if (info == null) {
                Log.w(TAG, "getWifiIpAddress(): unable to get WifiInfo");
                return null;
            }

            // convert MAC address into bytes
            // (interface name is checked only if mac == null)
            mac = macToBytes(info.getMacAddress());
            // A null MAC does not abort. The interface search below then falls back to the first
            // interface whose name starts with "wlan".
            if (mac == null) {
                Log.w(TAG, "getWifiIpAddress(): MAC address of Wi-Fi is unknown");
            }

        } catch (Exception e) {
            // Wi-Fi IP address is unknown
            Log.d(TAG, "getWifiIpAddress(): unable to find Wi-Fi IP address");
            return null;
        }

        // find network interface for given MAC address
        try {
            for (NetworkInterface iface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                // With a known MAC, the interface must have that exact hardware address.
                if ((mac != null)
                        ? Arrays.equals(mac, iface.getHardwareAddress())
                        : (iface.getName().indexOf("wlan") == 0)) {
                    for (InetAddress address : (Collections.list(iface.getInetAddresses()))) {
                        byte[] addressBytes = address.getAddress();
                        // Only a 4-byte (IPv4) address is returned. IPv6 addresses on the same
                        // interface are skipped.
                        if (addressBytes.length == 4) {
                            // return Wi-Fi IP address
                            return addressBytes;
                        }
                    }
                }
            }
        } catch (Exception e) {
            // ignore
        }

        // Wi-Fi IP address is unknown
        Log.d(TAG, "getWifiIpAddress(): unable to find Wi-Fi IP address");
        return null;
    }
}
