/*
 * Singleton that runs the ACP link. read parses each incoming frame and dispatches on its kind.
 * The send methods build ACK, NAK and request frames, add a checksum option, and write them
 * through the BluetoothConnector. An incoming request must carry an id newer than the last
 * acknowledged one and, when Config.EXAMINE_CHECKSUM is set, a valid checksum. Accepted requests
 * go to the delegate, while ACK and NAK frames go to the SendQueue. initialize must run before
 * reading or sending, since it supplies the delegate, connector and queue and resets both id
 * counters.
 */
package jp.ne.taldevo.helpcall.type13m.acp;

import java.util.Arrays;
import java.util.List;

import jp.ne.taldevo.helpcall.type13m.Config;
import jp.ne.taldevo.helpcall.type13m.HelpCallService;

public class Protocol {
    /**
     * Every frame begins with these 4 bytes; isACP matches against them.
     */
    public static final byte[] FRAME_START_MARKER = {-66, -95, -95, -9};
    
    static final int FRAME_START_MARKER_LENGTH = 4;
    public static final byte VERSION		= 0x01;
    public static final byte MSG_KIND_REQUEST	= 0x00;
    public static final byte MSG_KIND_ACK		= 0x01;
    public static final byte MSG_KIND_NAK		= 0x02;
// Error Codes
    public static final byte[] ACP_ECODE_GENERAL			 = { 0, 0, 0, 0 };
	public static final byte[] ACP_ECODE_GENERAL_WITH_INVAL = { 0, 0, 0, 22 };
    public static final byte[] ACP_ECODE_OUT_RANGE			= { 0, 1, 0, 0 };
    public static final byte[] ACP_ECODE_NO_SUPPORT		= { 0, 2, 0, 0 };
    public static final byte[] ACP_ECODE_NET_DOWN			= { 0, 3, 0, 0 };
    public static final byte[] ACP_ECODE_NOT_CONTENT		= { 0, 4, 0, 0 };
    public static final byte[] ACP_ECODE_UNACCEPTABLE		= { 0, 5, 0, 0 };
    public static final byte[] ACP_ECODE_CONTENT_GONE		= { 0, 6, 0, 0 };
    public static final byte[] ACP_ECODE_SYNTAX			= { 0, 7, 0, 0 };
    public static final byte[] ACP_ECODE_BUSY				= { 0, 8, 0, 0 };
    public static final byte[] ACP_ECODE_NOSUP_REQ		= { 0, 9, 0, 0 };
    public static final byte[] ACP_ECODE_SEQ				= { 0, 10, 0, 0 };
    public static final byte[] ACP_APPID = {-128, 1, 0, 0};
// ACP OID
    public static final byte[] OID_SYSTEM_SESSION_INIT			= {3, 0, 0, 0};
	public static final byte[] OID_HELPNET_UPLOAD				= {4, -128, 1, 0, 0};
	public static final byte[] OID_HELPNET_RESPONSE				= {4, -128, 1, 0, 1};
	public static final byte[] OID_HELPNET_POSTRSLT				= {4, -128, 1, 0, 2};
	public static final byte[] OID_HELPNET_CANCELED				= {4, -128, 1, 0, 3};
	private static final int MAX_SHORT_VALUE	= 65535;
// シングルトンのため
	private static Protocol self = null;
	/**
	 * Header tail for an ACK with no body: no options, flag 0, message length 8 (header only).
	 */
	private static final byte[] ACK_BYTES = Byte.bytes((byte)0x00,(byte)0x00,(byte)0x00,(byte)0x08);
	private HelpCallService.Delegate delegate;
	/**
	 * Last request id sent; it is incremented before each request, so the first one after a reset
	 * is 0.
	 */
	private int sent_msgid = -1;
	/**
	 * Id last passed to sendACK(byte[]); an incoming request's id must be newer than this.
	 */
	private int prev_msgid = -1;
	private SendQueue sender;
	private BluetoothConnector _connector;
	private final String CLASSNAME = getClass().getSimpleName();
	
public static boolean isACP(byte[] bytes) {
		// Shorter input cannot hold the marker, so it is rejected before slicing.
		if( bytes.length < FRAME_START_MARKER_LENGTH ) return false;
		return Arrays.equals(Byte.subBytes(bytes, 0, FRAME_START_MARKER_LENGTH), FRAME_START_MARKER);
	}
	
	public static Protocol getInstance() {
		if( self == null ) {
			self = new Protocol();
		}
		return self;
	}

	private Protocol() {
	}
	
	public Protocol initialize(HelpCallService.Delegate delegate,
			BluetoothConnector connector) {
		this.delegate = delegate;
		_connector = connector;

		sender = SendQueue.getInstance();
		
		resetMsgid();
		
		// ここではInitiationしない。
		return this;
	}
	
	public void stopSender() {
		sender.stop();
	}
	
	public void read(byte[] ba){
		MyLog.d(CLASSNAME, "read() invoked.");
		// Guarantees the 12 header bytes exist, so the getters and the id slice in the catch block
		// stay in range.
		if( ba == null || ba.length < Frame.CML_HEADER_LENGTH ) {
			MyLog.d(CLASSNAME, "REJECT:short frame");
			return;
		}
		try {
			Frame frame = new Frame(ba);
			int msgid = frame.getMsg_id();
			
			switch( frame.getMsg_kind() ) {
			case Protocol.MSG_KIND_REQUEST:
				// With prev_msgid at -1, a first id of 0 passes; a repeated or older id is NAKed
				// with the sequence error.
				if( !_chkMsgid(prev_msgid, msgid) ) {
					MyLog.d(CLASSNAME, "REJECT:bad msgid");
					sendNAK(Byte.int2bytes(msgid), Protocol.ACP_ECODE_SEQ);
					return;
				}
				if( !Config.EXAMINE_CHECKSUM ) MyLog.d(CLASSNAME, "abort checksum examination.");
				if( Config.EXAMINE_CHECKSUM && !frame.examineChecksum() ) {
					MyLog.d(CLASSNAME, "REJECT:bad checksum");
					MyLog.d(CLASSNAME, "RECV_BADREQ:" + msgid);
					sendNAK(Byte.int2bytes(msgid), Protocol.ACP_ECODE_GENERAL_WITH_INVAL);
					return;
				}
				MyLog.d(CLASSNAME, "RECV_REQ:" + msgid);
				// read itself sends no ACK for an accepted request.
				delegate.processFrame(frame);
				break;
			case Protocol.MSG_KIND_NAK:
				// ACK and NAK frames with a bad checksum are only logged and dropped, never
				// answered.
				if( Config.EXAMINE_CHECKSUM && !frame.examineChecksum() ) {
					MyLog.d(CLASSNAME, "REJECT:bad checksum");
					MyLog.d(CLASSNAME, "RECV_BADNAK:" + msgid);
					MyLog.d(CLASSNAME, Byte.dump(ba));
					return;
				}
				MyLog.d(CLASSNAME, "RECV_NAK:" + msgid);
				sender.receiveNAK(msgid);
				break;
			case Protocol.MSG_KIND_ACK:
				if( Config.EXAMINE_CHECKSUM && !frame.examineChecksum() ) {
					MyLog.d(CLASSNAME, "REJECT:bad checksum");
					MyLog.d(CLASSNAME, "RECV_BADACK:" + msgid);
					MyLog.d(CLASSNAME, Byte.dump(ba));
					return;
				}
				MyLog.d(CLASSNAME, "RECV_ACK:" + msgid);
				sender.receiveACK(msgid);
				break;
			default:
				MyLog.d(CLASSNAME, "RECV_NAK(getMsg_kind):" + frame.getMsg_kind());
				// Unknown kinds are refused with the not-supported-request error.
				sendNAK(Byte.int2bytes(msgid), Protocol.ACP_ECODE_NOSUP_REQ);
				break;
			}
		} catch(IllegalArgumentException e) {
			MyLog.d(CLASSNAME, "ACP_EXCEPTION " + e.getStackTrace()[0].toString());
			MyLog.d(CLASSNAME, "ACP_EXCEPTION " + e.getStackTrace()[1].toString());
			// Parsing failed, so the id is read from the raw bytes; only requests get a NAK,
			// carrying the general error.
			byte[] msgid = Byte.subBytes(ba, Frame.IDX_MSGID1, 2);
			if( ba[Frame.IDX_MSGKIND] == Protocol.MSG_KIND_REQUEST ) {
				sendNAK(msgid, Protocol.ACP_ECODE_GENERAL);
			} // それ以外は何もしない
		}
	}

	void processFrame(Frame frame) {
		MyLog.d(CLASSNAME, "processFrame() invoked.");
		
		String message = new String(frame.getMessage());
		// The ACK echoes the received body after an "ACK:" prefix.
		byte[] ackMessage = Byte.concatBytes("ACK:".getBytes(), frame.getMessage());
		delegate.displayReceived("ACP:".concat(message));

		// This two-argument sendACK leaves prev_msgid unchanged.
		sendACK(Byte.int2bytes(frame.getMsg_id()), ackMessage);
	}
	
// チェックサム付きリクエストを送信キューに渡す
	public void sendRequestWithChecksum(byte[] message) {
		sender.sendWithChecksum(message, null);
	}
	
// リクエストを送信
	int writeRequest(byte[] message, List<Frame.OptionHeader> options) {
		// The id is bumped before building, so each request gets a fresh one; the returned value
		// is read back from the built frame.
		sent_msgid++;
		Frame frame = options == null ? new Frame(sent_msgid, message) : new Frame(sent_msgid, message, options);
		_connector.write(frame.getBytes());
		MyLog.d(CLASSNAME, "SEND_REQ:" + sent_msgid);
		return frame.getMsg_id();
	}
	
// チェックサム付きリクエストを送信
	int writeRequestWithChecksum(byte[] message, List<Frame.OptionHeader> options) {
		sent_msgid++;
		// Same as writeRequest, but the frame written is the checksummed copy.
		Frame frame = (options == null ? new Frame(sent_msgid, message) : new Frame(sent_msgid, message, options)).addChecksumOptHeader();
		_connector.write(frame.getBytes());
		MyLog.d(CLASSNAME, "SEND_REQ:" + sent_msgid);
		return frame.getMsg_id();
	}
	
	public void sendACK(Frame request) {
		sendACK(Byte.int2bytes(request.getMsg_id()));
	}
		
	public void sendNAK(Frame request, byte[] error_code) {
		sendNAK(Byte.int2bytes(request.getMsg_id()), error_code);
	}
	
	public void sendNAK(Frame request) {
		sendNAK(Byte.int2bytes(request.getMsg_id()));
	}

//	ACKを送信
	public void sendACK(byte[] msgid) {
		// Recording the id here sets the value the next incoming request id must exceed in
		// _chkMsgid.
		prev_msgid = Byte.bytes2int(msgid[0], msgid[1]);
		byte[] ack_bytes = Byte.concatBytes(
				FRAME_START_MARKER,
				Byte.bytes(VERSION, MSG_KIND_ACK, msgid[0], msgid[1]),
				ACK_BYTES);
		Frame frame = new Frame(ack_bytes).addChecksumOptHeader();
		_connector.write(frame.getBytes());
		MyLog.d(CLASSNAME, "SEND_ACK:" + prev_msgid);
	}

	public void sendACK(byte[] msgid, byte[] message) {
		byte[] frame_bytes = Byte.concatBytes(
				FRAME_START_MARKER,
				Byte.bytes(VERSION, MSG_KIND_ACK, msgid[0], msgid[1]),
				Byte.bytes((byte)0x00,(byte)0x00), //UINT16
				Byte.int2bytes((message.length + 8)), //UINT16
				message);
		
		Frame frame = new Frame(frame_bytes).addChecksumOptHeader();
		_connector.write(frame.getBytes());
		MyLog.d(CLASSNAME, "SEND_ACK");
		
	}
	
	
	void sendNAK(byte[] msgid, byte[] error_code) {
		// Short codes are left-aligned into 4 zero bytes, e.g. {5} becomes {5,0,0,0}, so the body
		// is at least 4 bytes.
		if( error_code.length < 4 ) {
			byte[] tmp = {0, 0, 0, 0};
			System.arraycopy(error_code, 0, tmp, 0, error_code.length);
			error_code = tmp;
		}
		// The message length of 12 is the 8 header bytes plus the 4-byte error code.
		byte[] message = Byte.concatBytes(
			Byte.bytes(VERSION, MSG_KIND_NAK, msgid[0], msgid[1]), // フレーム
			Byte.concatBytes(
				Byte.bytes((byte)0x00,(byte)0x00), // オプションヘッダ
				Byte.int2bytes(Frame.CML_HEADER_LENGTH), // メッセージ長
				error_code
			)
		);
        byte[] frame_bytes = Byte.concatBytes(FRAME_START_MARKER, message);

		Frame frame = new Frame(frame_bytes).addChecksumOptHeader();
		_connector.write(frame.getBytes());

		MyLog.d(CLASSNAME, "SEND_NAK:" + prev_msgid);
	}
	
	public void sendNAK(byte[] msgid) {
		sendNAK(msgid, new byte[]{0, 0, 0, 0});
	}

// Initiationを送信し、送信キューを開始する
	public void sendInitiation() {
		// Either way, the queue is then started with this protocol.
		if(Config.SEND_INITIATION)
			sender.initiate(this);
		else
			MyLog.d(CLASSNAME, "bypass INITIATION.");
		sender.run(this);
	}
	
	public void waitInitiation() {
		// Starts the queue without sending an Initiation.
		sender.run(this);
	}
	
	boolean _chkMsgid(int prev, int now) {
		// 0xFFFFの前後のチェック
		long diff = (prev & MAX_SHORT_VALUE) - (now & MAX_SHORT_VALUE);
		return (short)(diff & MAX_SHORT_VALUE) < 0;
	}
	
	public void resetMsgid() {
		// Both counters go back to -1, so the next id sent is 0 and an incoming id of 0 is
		// accepted.
		sent_msgid = -1;
		prev_msgid = -1;
	}
}
