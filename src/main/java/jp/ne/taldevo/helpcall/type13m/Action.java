/*
 * Holder of broadcast action strings that cannot be instantiated; BluetoothBroadcastReceiver sends
 * BT_EVENT, with a "func" extra, to report Bluetooth on or off.
 */
package jp.ne.taldevo.helpcall.type13m;

public final class Action {
    private Action() {
    }

    public static final String MAIN_UI = "HNDALP_HN_UIACTV";
    public static final String SERVICE = "HNDALP_HN_SERVICE";
    public static final String BT_EVENT = "HNDALP_HN_BT_EVENT";

}
