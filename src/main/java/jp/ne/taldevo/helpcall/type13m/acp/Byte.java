/*
 * Static byte-array helpers for the frame code: joining, slicing, hex dumps for logs, and
 * conversion between an int and two big-endian bytes.
 */
package jp.ne.taldevo.helpcall.type13m.acp;

import java.io.ByteArrayOutputStream;

final class Byte {
	private final static int MAX_BYTE_VALUE = 0xFF;		// 1Byteの最大値＝2^8-1
	private final static int SHIFT_1_BYTE = 8;
	
	private Byte(){
		// インスタンス化禁止
	}


	/**
	 * With no arguments the result is an empty array; a null element throws NullPointerException
	 * when its length is read.
	 */
	static byte[] concatBytes(byte[]...byteSequence){
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		for(byte[] s: byteSequence){
			bos.write(s, 0, s.length);
		}
		return bos.toByteArray();
	}

	static byte[] subBytes(byte[] sequence,int start,int length){
		// For example, start 3 and length 5 on a 6-byte array throws; a negative start is left for
		// arraycopy to reject.
		if(length+start > sequence.length){
			throw new IllegalArgumentException();
		}
		byte[] subed = new byte[length];
		System.arraycopy(sequence, start, subed, 0, length);
		return subed;
	}

	static String dump(byte[] bytes){						//ログ用
		StringBuilder sb = new StringBuilder();
		for(int i=0;i<bytes.length;i++){
			sb.append(String.format("%02x", bytes[i]));
			// A line break follows indices 3, 7, 11 and so on.
			if(i%4==3) sb.append('\n');						//4バイトごとに改行。
		}
		return sb.toString();
	}

	static String dump8(byte[] bytes){						//ログ用
		StringBuilder sb = new StringBuilder();
		StringBuilder asc = new StringBuilder();

		for(int i=0;i<bytes.length;i++){
			sb.append(String.format("%02x", bytes[i]));
			// Each group of 8 hex bytes is followed by the same bytes cast to chars; a last,
			// shorter group is flushed after the loop.
			asc.append((char)bytes[i]);
			if(i%8==7) {									//8バイトごとに改行。
				sb.append(" " + asc.toString() + "\n");
				asc = new StringBuilder();
			}
		}
		if(asc.length()>0){
			sb.append(" " + asc.toString() + "\n");
		}
		
		return sb.toString();
	}
	
	static String dump(byte[] bytes, int offset, int length){	//ログ用
		StringBuilder sb = new StringBuilder();
		// The end is clamped to the array length. Breaks use the absolute index, so with offset 2
		// the first line holds only 2 bytes.
		int max = Math.min(bytes.length, offset + length);
		for(int i = offset; i < max; i++){
			sb.append(String.format("%02x", bytes[i]));
			if(i%4==3) sb.append('\n');						//4バイトごとに改行。
		}
		return sb.toString();
	}

	static byte[] bytes(byte...bs){
		return bs;
	}
	
	static int bytes2int(byte upper, byte lower){
		// Masking stops sign extension: upper 0x01 and lower 0xF4 give 256 + 244 = 500, while 0xF4
		// alone as a byte is -12.
		return ((upper & 0xFF) << SHIFT_1_BYTE) + (lower & MAX_BYTE_VALUE);
	}

	/**
	 * Only the low 16 bits are kept: 500 gives {0x01, 0xF4}, and 70000 gives 4464, or {0x11,
	 * 0x70}. Round trips through bytes2int hold only for 0 to 65535.
	 */
	static byte[] int2bytes(final int value) {
		byte[] bytes = new byte[2];
		bytes[0] = (byte)((value >> SHIFT_1_BYTE) & MAX_BYTE_VALUE);
		bytes[1] = (byte)(value & MAX_BYTE_VALUE);
		return bytes;
	}
}
