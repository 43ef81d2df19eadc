/*
 * Wraps one raw ACP/CML frame byte array, reading header fields at fixed offsets and building
 * outgoing request frames. The layout is a 4-byte start marker, then an 8-byte header: version,
 * kind, 2-byte id, option length in 4-byte words, flag, and a 2-byte length counting every byte
 * after the marker. Option headers follow, then the body. Outgoing frames are built without a
 * checksum; addChecksumOptHeader then returns a copy with a checksum option appended after the
 * existing options. Parsing methods find the body through _getEndOfHeader and throw
 * IllegalArgumentException when declared sizes run past the array.
 */
package jp.ne.taldevo.helpcall.type13m.acp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Frame {
// Field bytes in the ACP/CML frame (start...msg_length)
	static final int CML_HEADER_LENGTH	= 12;
	
// Header indices
	static final int IDX_VERSION 	= 4;
	static final int IDX_MSGKIND 	= 5;
	static final int IDX_MSGID1 	= 6;
	static final int IDX_MSGID2 	= 7;
	static final int IDX_HDRLEN 	= 8;
	static final int IDX_FLAG	 	= 9;
	static final int IDX_MSGLEN1 	= 10;
	static final int IDX_MSGLEN2 	= 11;
// message kinds
	private static final byte MSG_KIND_REQUEST	= 0x00;
	private static final byte MSG_KIND_READREQ	= 0x04;
	private static final byte MSG_KIND_READACK	= 0x05;
	private static final byte MSG_KIND_NOTE		= 0x06;
//
	private static final byte[] CHECKSUM_OPTHDR_WORD1 = Byte.bytes((byte)0x02, (byte)0x00, (byte)0x00, (byte)0x08);
/**
 * Zero bytes used to pad option data to a 4-byte boundary.
 */
private static final byte[] PAD_BYTES = {0, 0, 0, 0};
	
	
	private static final int MAX_BYTE_VALUE		= 255;
	private static final int MAX_SHORT_VALUE	= 65535;
	private static final int SHIFT_1_BYTE		= 8;
	private static final int SHIFT_2_BYTES		= 16;

	private final String CLASSNAME = getClass().getSimpleName();
	
	/**
	 * The whole frame, marker included; it is the caller's array as passed in, not copied, and
	 * getBytes hands out the same array.
	 */
	private byte[] frame_bytes;
	
	byte	getVersion()		{ return frame_bytes[IDX_VERSION]; }
	byte	getMsg_kind() 		{ return frame_bytes[IDX_MSGKIND]; }
	public int		getMsg_id()			{ return Byte.bytes2int(frame_bytes[IDX_MSGID1], frame_bytes[IDX_MSGID2]); }
	/**
	 * Counts 4-byte words, not bytes; it is a signed byte, so callers mask it with 0xFF before
	 * multiplying.
	 */
	byte	getOpt_hdr_length() { return frame_bytes[IDX_HDRLEN]; }
	byte	getFlag()			{ return frame_bytes[IDX_FLAG]; }
	int getMsg_length()		{ return Byte.bytes2int(frame_bytes[IDX_MSGLEN1], frame_bytes[IDX_MSGLEN2]); }
	
// コンストラクタ
// 機能：インスタンスを生成する
	public Frame(byte[] frame) {
		// No length check here: the getters index up to offset 11, so callers must pass at least
		// CML_HEADER_LENGTH bytes, as Protocol.read does.
		frame_bytes = frame;
	}
// 送信用フレームの作成
    Frame(int msg_id, byte[] message) {
    	
		// The length field is the body plus the 8 header bytes after the marker, e.g. a 10-byte
		// message gives 18 in a 22-byte frame; option length and flag are zero.
		frame_bytes = Byte.concatBytes(
				Protocol.FRAME_START_MARKER,
				Byte.bytes(Protocol.VERSION, MSG_KIND_REQUEST),
				Byte.int2bytes(msg_id),
				Byte.bytes((byte)0x00,(byte)0x00), //UINT16
				Byte.int2bytes((message.length + 8)), //UINT16
				message);
    }
	
// 送信用フレームの作成2(オプションヘッダあり)
    Frame(int msg_id, byte[] message, List<OptionHeader> opthdr_list) {
    	// Each option is already padded to a multiple of 4, so the byte count divided by 4 below
    	// is the word count stored in the header.
    	byte[] opthdr_bytes = _makeOptHdrBytes(opthdr_list);
    	byte[] temp = Byte.concatBytes(opthdr_bytes, message);
    	
		frame_bytes = Byte.concatBytes(
				Protocol.FRAME_START_MARKER,
				Byte.bytes(Protocol.VERSION, MSG_KIND_REQUEST),
				Byte.int2bytes(msg_id),
				Byte.bytes((byte)(opthdr_bytes.length / 4),(byte)0x00), //UINT16
				Byte.int2bytes((temp.length + 8)), //UINT16
				temp);
    }

// CML Headerをbyte バイト配列で返す
	byte[] getCMLHeader(){
		byte [] array = new byte[8];
		// Copies the 8 bytes after the start marker, version through message length.
		System.arraycopy(frame_bytes, IDX_VERSION, array, 0, 8);
		return array;
	}

// Option Headerを OptionHeader型のリストで返す
	List<OptionHeader> getOptionHeaders() {
		MyLog.d(CLASSNAME, "getOptionHeaders invoked.");
		List<OptionHeader> optionHeaders = new ArrayList<OptionHeader>();
		if( getOpt_hdr_length() == 0 ) return optionHeaders;

		int optionSize			= (getOpt_hdr_length() & 0xFF) * 4;
		final int end_position	= CML_HEADER_LENGTH + optionSize;
		// Each option starts with type, sub-type and a 2-byte length that includes those 4 bytes,
		// so the loop advances by that length.
		for(int start = CML_HEADER_LENGTH; start < end_position; ) {
			if( start > end_position ) throw new IllegalArgumentException();
			_checkRange(start, 4);
			int opt_length = Byte.bytes2int(frame_bytes[start + 2], frame_bytes[start + 3]);
			// A length under 4 would leave start unchanged or move it backwards, so the loop could
			// never end; such frames are rejected.
			if( opt_length < 4 ) throw new IllegalArgumentException();
			_checkRange(start + 4, opt_length - 4);
			// The OptionHeader recomputes its own length from the data size padded to 4, rather
			// than keeping opt_length.
			optionHeaders.add(new OptionHeader(frame_bytes[start], frame_bytes[start + 1], Byte.subBytes(frame_bytes, start + 4, (opt_length - 4))));
			start += opt_length;
		}
		
		return optionHeaders;
	}
	
// ＣＭＬヘッダとＯＰＴヘッダの直後の位置を返す
	private int _getEndOfHeader() {
		int optionSize	= (getOpt_hdr_length() & 0xFF) * 4;
		int end = CML_HEADER_LENGTH + optionSize;
		// Thrown when the declared option area exceeds the frame; Protocol.read catches it and
		// NAKs a request.
		if( end > frame_bytes.length ) throw new IllegalArgumentException();
		return end;
	}

// 指定範囲がフレーム内に収まるか調べる
	private void _checkRange(int start, int length) {
		// Written as start > length - length so that start + length cannot overflow; a zero length
		// ending exactly at the array end passes.
		if( start < 0 || length < 0 || start > frame_bytes.length - length ) throw new IllegalArgumentException();
	}

// メッセージ本文（ＣＭＬオプションヘッダよりも後ろ部分）
	public byte[] getMessage() {
		int message_start = _getEndOfHeader();
		return Byte.subBytes(frame_bytes, message_start, (frame_bytes.length - message_start));
	}

// ＯＨＬヘッダ（先頭部分）を返す
//  ＯＨＬヘッダの第１バイトは、長さ、そのあとにＯＨＬヘッダ本体が続く
	public byte[] getOHLHeader() {
		byte kind = getMsg_kind();
		// Only request, read-request, read-ack and note kinds are parsed for an OHL header; ACK
		// (1) and NAK (2) frames get null.
		if( kind != MSG_KIND_REQUEST && kind != MSG_KIND_READREQ && kind != MSG_KIND_READACK && kind != MSG_KIND_NOTE) return null;
		int start_position = _getEndOfHeader();
		_checkRange(start_position, 1);
		// The leading byte counts the bytes after it, so a value of 3 yields a 4-byte slice that
		// includes the length byte.
		int OHLEn = (frame_bytes[start_position] & 0xFF) + 1;
		_checkRange(start_position, OHLEn);
		return Byte.subBytes(frame_bytes, start_position, OHLEn);
		}

//	ＯＨＬヘッダ（パラメータ部分のみ）を返す
	public byte[] getOHLPrameter() {
		byte kind = getMsg_kind();
		if( kind != MSG_KIND_REQUEST && kind != MSG_KIND_READREQ && kind != MSG_KIND_READACK && kind != MSG_KIND_NOTE) return null;
		int OHL_start = _getEndOfHeader();
		_checkRange(OHL_start, 1);
		int OHLEn = (frame_bytes[OHL_start] & 0xFF) + 1;
		OHL_start += OHLEn;
		// If the OHL header runs past the frame, the length argument is negative and this throws.
		_checkRange(OHL_start, frame_bytes.length - OHL_start);
		return Byte.subBytes(frame_bytes, OHL_start, (frame_bytes.length - OHL_start));
		}
	
// チェックサムオプションヘッダを追加(チェックサム付加)
	Frame addChecksumOptHeader() {
		MyLog.d(CLASSNAME, "addChecksumOptHeader invoked.");

                int old_frame_length = frame_bytes.length;

                // 8 extra bytes: one word for the option's type and length, one for the checksum.
                byte[] tmp = new byte[old_frame_length + 8];
				int start_of_old_message = _getEndOfHeader();
        
                System.arraycopy(frame_bytes, 0, tmp, 0, start_of_old_message);
        
                // The body moves 8 bytes right, opening a gap directly after the existing options.
                System.arraycopy(frame_bytes, start_of_old_message, tmp, start_of_old_message + 8, (old_frame_length - start_of_old_message));
                
                // Adds 2 words (8 bytes) to the option length field.
                tmp[IDX_HDRLEN] = (byte)((tmp[IDX_HDRLEN] & 0xFF) + 2);
                // Derived from the array size, not the stored field: the new length minus the 4
                // marker bytes, i.e. old + 8 - 4.
                int msg_length = old_frame_length + 4;
                
                tmp[IDX_MSGLEN1] = (byte)(msg_length >> SHIFT_1_BYTE);
                tmp[IDX_MSGLEN2] = (byte)(msg_length & MAX_BYTE_VALUE);
                
                int pos = start_of_old_message;
                System.arraycopy(CHECKSUM_OPTHDR_WORD1, 0, tmp, pos, 4);
                pos += 4;
                
                // The checksum covers offset 4 up to pos, so it includes the CML header, all
                // options and the new option's first word, but not the body; it fills the option's
                // last 4 bytes.
                System.arraycopy(makeChecksum(tmp, pos), 0, tmp, pos, 4);
                
                // Returns a new Frame; this frame and its array are left unchanged.
                return new Frame(tmp);
	}
	

/**
 * チェックサムを作成
 */
private static byte[] makeChecksum(byte[] frame_bytes, int end_of_header) {
	long sum_long = 0;
	// Sums big-endian 16-bit words starting after the start marker; both callers pass an end that
	// leaves a whole number of 4-byte words, so i + 1 stays inside the span.
	for( int i = 4; i < end_of_header; i += 2 ) {
		sum_long += ((frame_bytes[i] & 0xFF)<< 8) + (frame_bytes[i + 1] & 0xFF);
	}
	// Folds the carry into the low 16 bits, then ones-complements: a sum of 0x12345 becomes 0x2345
	// + 0x1 = 0x2346, then XOR 0xFFFF gives 0xDCB9.
	sum_long = (sum_long & MAX_SHORT_VALUE) + ((sum_long >> 16) & MAX_SHORT_VALUE);
	// If folding carried again, subtracting 65535 is the same as dropping bit 16 and adding 1.
	if( sum_long > MAX_SHORT_VALUE )
		sum_long -= MAX_SHORT_VALUE;
	sum_long = sum_long ^ MAX_SHORT_VALUE;
	// Two zero bytes, then the checksum, matching the 4-byte word that examineChecksum compares.
	return new byte[] {
			0,
			0, 
			(byte)(sum_long >> SHIFT_1_BYTE),
			(byte)sum_long
	};
}

/**
 * チェックサムの有無を返す。
 */
boolean hasChecksum() {
	// Treats the last 8 bytes of the option area as the checksum option, where
	// addChecksumOptHeader puts it, and tests only its type byte.
	int opt_header_start = _getEndOfHeader() - 8;
	return ( getOpt_hdr_length() != 0 && (frame_bytes[opt_header_start] == 0x02) );
}


/**
 * チェックサムを調べる
 * @return true: OK  false: Bad
 */
boolean examineChecksum() {
	MyLog.d(CLASSNAME, "examineChecksum invoked.");
		if( !hasChecksum() ) return false;
		
		// calculate checksum
		int end_of_header	= _getEndOfHeader() - 4;
		byte[] calc_checksum = makeChecksum(frame_bytes, end_of_header);
		MyLog.d(CLASSNAME, "checksum:\n" + Byte.dump(calc_checksum));
		byte[] target_checksum = Byte.subBytes(frame_bytes, end_of_header, 4);
		MyLog.d(CLASSNAME, "target:\n" + Byte.dump(target_checksum));

		// The two leading zero bytes are compared too, so any nonzero value there fails the check.
		return Arrays.equals(calc_checksum, target_checksum);
}

	public String dump() {
		StringBuilder sb = new StringBuilder();
		String lineSep = System.getProperty("line.separator");
		sb.append("■CMLHeader" + lineSep);
		sb.append(Byte.dump(getCMLHeader()));
		sb.append("■CMLOptHeader" + lineSep);
		for( OptionHeader optHdr : getOptionHeaders() ) {
			sb.append(Byte.dump(optHdr.getBytes()));
		}
		// Kinds without an OHL header fall back to printing the whole body as text.
		if(getOHLHeader() != null){
		sb.append("■OHLHeader" + lineSep);
		sb.append(Byte.dump(getOHLHeader()) + lineSep);
		sb.append("■OHLParameter" + lineSep);
		sb.append(new String(getOHLPrameter()) + lineSep);
		}else{
		sb.append("■mesagebody");
		sb.append(new String(getMessage()) + lineSep);
		}
		return sb.toString();
	}

	
	public static byte[] makeFrameBytes(int msg_id, byte[] message) {
		// Builds a request without options and returns the bytes of its checksummed copy.
		Frame chksum_frame = new Frame(msg_id, message).addChecksumOptHeader();
		return chksum_frame.getBytes();
	}
	
	private static byte[] _makeOptHdrBytes(List<OptionHeader> opthdr_list) {
		// 情報を収集
		int byte_size = 0;
		// optionLength already includes the 4-byte prefix and padding, so this total is the exact
		// buffer size.
		for(OptionHeader opthdr : opthdr_list) {
			byte_size += opthdr.optionLength;
		}
		
		byte[] array = new byte[byte_size];
		int start = 0;
		for(OptionHeader opthdr : opthdr_list) {
			int options_length = opthdr.optionLength;
			System.arraycopy(opthdr.getBytes(), 0, array, start, options_length);
			start += options_length;
			int adj = 4 - options_length % 4;
			if(adj != 4) {
				System.arraycopy(PAD_BYTES, 0, array, start, adj);
				start += adj;
			}
		}
		return array;
	}
	
	static int getMsgLenByBytes(byte[] frame_bytes) {
		// Reads the length field straight from a raw array without building a Frame; the array
		// needs at least 12 bytes.
		return Byte.bytes2int(frame_bytes[IDX_MSGLEN1], frame_bytes[IDX_MSGLEN2]);
	}
	
	public byte[] getBytes() {
		return frame_bytes;
	}
	
	/**
	 * Inner, non-static class, so each instance needs an enclosing Frame, as getOptionHeaders has.
	 */
	class OptionHeader {
		static final int UNIT_OPTHDR_LENGTH = 4;
		
		byte optionType;
		byte subOptType;
		byte[] optionData;
		int optionLength; // オプションヘッダの長さ
		
		OptionHeader(byte optionType, byte subOptType, byte[] optionData) {
			this.optionType = optionType;
			this.subOptType = subOptType;
			// Rounds the data length up to a multiple of 4, e.g. 5 bytes gives 8 and an
			// optionLength of 12.
			int minLength = optionData.length + (UNIT_OPTHDR_LENGTH - optionData.length % UNIT_OPTHDR_LENGTH) % UNIT_OPTHDR_LENGTH;
			this.optionLength = minLength + UNIT_OPTHDR_LENGTH;
			this.optionData = optionData;
		}
		
		byte[] getBytes() {
			// Pad count; for 5 data bytes and an optionLength of 12 this is 3 zero bytes.
			int adj = optionLength - UNIT_OPTHDR_LENGTH - optionData.length;
			if(adj > 0) {
				return Byte.concatBytes(
					Byte.bytes(optionType, subOptType),
					Byte.int2bytes(optionLength),
					optionData,
					Byte.subBytes(PAD_BYTES, 0, adj)
				);
			} else {
				return Byte.concatBytes(
					Byte.bytes(optionType, subOptType),
					Byte.int2bytes(optionLength),
					optionData
				);
			}
		}
	}
}
