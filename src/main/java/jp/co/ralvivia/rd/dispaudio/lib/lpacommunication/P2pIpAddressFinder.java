package jp.co.ralvivia.rd.dispaudio.lib.lpacommunication;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pManager;
import android.util.Log;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Finds IP addresses corresponding to Wi-Fi P2P MAC addresses.
 */
class P2pIpAddressFinder {

    private final Context context;

    /**
     * Backing MAC address.
     */
    private byte[] macAddress;

    /**
     * Device change broadcast receiver.
     */
    private final BroadcastReceiver deviceChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION.equals(intent.getAction())) {
                WifiP2pDevice device = intent.getParcelableExtra(WifiP2pManager.EXTRA_WIFI_P2P_DEVICE);
                byte[] macAddress = DeviceInfoUtils.macToBytes(device.deviceAddress);
                if (macAddress != null) {
                    setMacAddress(macAddress);
                }
            }
        }
    };

    /**
     * Constructor.
     *
     * @param context context
     */
    public P2pIpAddressFinder(Context context) {
        if (context == null) {
            throw new NullPointerException("null context");
        }
        this.context = context;

        // Register broadcast receiver.
        context.registerReceiver(deviceChangeReceiver, new IntentFilter(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION));
    }

    public void unregister() {
        // Unregister broadcast receiver.
        context.unregisterReceiver(deviceChangeReceiver);
    }

    private synchronized void setMacAddress(byte[] address) {
        macAddress = address;
    }

    public synchronized byte[] getMacAddress() {
        return macAddress;
    }

    /**
     * Gets the IP address for the local Wi-Fi P2P device.
     *
     * @return IP address (big-endian), or <code>null</code> if not found
     */
    public byte[] getIpAddress() {

        // Sanity check: If MAC address of the Wi-Fi direct is unknown, we can not find the IP address.
        final byte[] macAddress = getMacAddress();
        if (macAddress == null) {
            Log.w("WifiP2pDeviceInfo", "getIpAddress(): MAC address of Wi-Fi direct is unknown");
            return null;
        }
        try {
            final List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());

            // Find interface with MAC address exactly match with Wi-Fi direct.
            for (NetworkInterface intf : interfaces) {
                byte[] addr = intf.getHardwareAddress();
                if (Arrays.equals(macAddress, addr)) {

                    // If there is any IPv4 IPs corresponding with it, return it.
                    for (InetAddress inetAddress : Collections.list(intf.getInetAddresses())) {
                        byte[] ipAddress = inetAddress.getAddress();
                        if (ipAddress.length == 4) {
                            return ipAddress;
                        }
                    }
                }
            }

            // No exact match. Find similar MAC address.
            for (NetworkInterface intf : interfaces) {

                // Find similar interface name and similar (differ in maximum 1-bit) MAC.
                final String name = intf.getName();
                if (name != null
                        && (name.contains("p2p") || name.indexOf("wlan") == 0)
                        && hammingDistance(macAddress, intf.getHardwareAddress()) <= 1) {

                    // If there is any IPv4 IPs corresponding with it, return it.
                    for (InetAddress inetAddress : Collections.list(intf.getInetAddresses())) {
                        byte[] ipAddress = inetAddress.getAddress();
                        if (ipAddress.length == 4) {
                            return ipAddress;
                        }
                    }
                }
            }
        } catch (Exception ex) {
        }
        Log.w("WifiP2pDeviceInfo", "getIpAddress(): unable to find corresponding IP address");
        return null;
    }

    private static int hammingDistance(byte[] left, byte[] right) {
        if (left == right) {
            return 0;
        }
        if (left == null || right == null || left.length != right.length || left.length > 8) {
            return Integer.MAX_VALUE;
        }
        long difference = bytesToLong(left) ^ bytesToLong(right);
        if (difference == 0) {
            return 0;
        }
        difference = (difference & 0x5555555555555555L) + ((difference >>> 1) & 0x5555555555555555L);
        difference = (difference & 0x3333333333333333L) + ((difference >>> 2) & 0x3333333333333333L);
        difference = (difference & 0x0F0F0F0F0F0F0F0FL) + ((difference >>> 4) & 0x0F0F0F0F0F0F0F0FL);
        difference = (difference & 0x00FF00FF00FF00FFL) + ((difference >>> 8) & 0x00FF00FF00FF00FFL);
        difference = (difference & 0x0000FFFF0000FFFFL) + ((difference >>> 16) & 0x0000FFFF0000FFFFL);
        difference = (difference & 0x00000000FFFFFFFFL) + ((difference >>> 32) & 0x00000000FFFFFFFFL);
        return (int) difference;
    }

    private static long bytesToLong(byte[] bytes) {
        long value = 0;
        for (byte b : bytes) {
            value = (value << 8) | (b & 0xFF);
        }
        return value;
    }
}
