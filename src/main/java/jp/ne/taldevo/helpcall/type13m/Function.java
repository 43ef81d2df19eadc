/*
 * Integer event codes: the 100-range codes relate to hn connection events and the 200-range codes
 * report Bluetooth turning on or off.
 */
package jp.ne.taldevo.helpcall.type13m;

public final class Function {
	public static final int HN_CONNECT   =  1+100; // hn event
	public static final int HN_SENDING   =  2+100; // hn event
	public static final int HN_COMPLETE  =  3+100; // hn event
	public static final int HN_RAISEERR  =  4+100; // hn event
	public static final int HN_CANCEL    =  5+100;
	public static final int HN_CANCELED  =  6+100;
	
	public static final int REPORT_BTON  =  0+200;
	public static final int REPORT_BTOFF =  1+200;
	
	private Function(){}
}
