/*
 * Integer command codes for test operations such as Bluetooth control, raw sends, config reload
 * and reset, and echo events. The values are distinct but not contiguous.
 */
package jp.ne.taldevo.helpcall.type13m;

public final class TestFunction {
	public static final int BT_CONNECT     =  1;
	public static final int BT_ENDISCOVERABLE =  2;
	public static final int BT_DISCONNECT  =  10;
	public static final int SEND_RAW  =  4;
	public static final int SEND_ACP_WITH_CHECKSUM  =  6;
	public static final int UPDATE_CONFIG = 7;
	public static final int INIT_CONFIG = 8;
	public static final int ECHO_RECV = 11;
	public static final int ECHO_SENT = 12;
	public static final int CALL = 13;
	public static final int ECHO_CHANGE_STATUS=14;
	
	private TestFunction(){}
}
