package jp.co.ralvivia.rd.dispaudio.app.helpnet;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Input handler for VS/SPP input.
 *
 * <p>
 * Reads VS/SPP input stream and convert it into LPAP payload.
 * </p>
 *
 * <dl>
 * <dt>Lifecycle</dt>
 * <dd>A stream handler is created with both I/O streams being left open.
 * A stream handler may be created for each I/O stream. Each stream must be closed a stream handler has been released.
 * A stream handler will stop its operation once it finds that the associated input stream has been closed.
 * A stream handler cannot be restarted once it has been stopped.</dd>
 *
 * <dt>Notification</dt>
 * <dd>A stream handler will notity the followings to the registered listener.</dd>
 * <dd><ul>
 * <li>Input stream is closed by the remote peer</li>
 * <li>LPAP packet payload is received in the input stream</li>
 * </ul></dd>
 * </dl>
 */
public class VsSppInputHandler extends Thread {
	
	private static final String TAG = "VsSppInputHandler";
	
	private static final boolean LOGV = true;

	private static final int STX = 0x02;
	private static final int ETX = 0x03;
	private static final int DLE = 0x9f;

	private final Handler mHandler;
	private final InputStream mInput;

	private static final int MSG_LPAP_PAYLOAD_RECEIVED = 1;
	private static final int MSG_INPUT_STREAM_CLOSED = 2;

	/**
	 * Listener to receive LPAP packet payload from VS/SPP input stream.
	 */
	public interface Listener {
		void onLpapPayloadReceived(byte[] lpapPayload);
		void onInputStreamClosed();
	}

	private static final class H extends Handler {

		private final Listener mListener;

		public H(Listener listener) {
			mListener = listener;
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_LPAP_PAYLOAD_RECEIVED:
				final byte[] payload = (byte[]) msg.obj;
				mListener.onLpapPayloadReceived(payload);
				break;
			case MSG_INPUT_STREAM_CLOSED:
				mListener.onInputStreamClosed();
				break;
			default:
				throw new AssertionError();
			}
		}
	}

	public VsSppInputHandler(InputStream input, Listener listener) {
		if (LOGV) Log.v(TAG, "ctor()");

		if (input == null) {
			throw new NullPointerException("null input stream");
		}
		if (listener == null) {
			throw new NullPointerException("null listener");
		}

		mInput = new BufferedInputStream(input);
		mHandler = new H(listener);
	}

	@Override
	public void run() {
		if (LOGV) Log.v(TAG, "run()");

		try {
			while (!Thread.interrupted()) {
				try {
					readInput(mInput);
				} catch (IOException ioe) {
					if (LOGV) Log.i(TAG, ioe.toString());
					break;
				}
			}
		} finally {
			mHandler.obtainMessage(MSG_INPUT_STREAM_CLOSED).sendToTarget();
		}
	}

	private boolean readInput(InputStream input) throws IOException {

		if (LOGV) Log.v(TAG, "readInput()");

		if (!readHeader(input)) {
			if (LOGV) Log.i(TAG, "Invalid packet header");
			return false;
		}
		if (LOGV) Log.v(TAG, "readHeader() end");

		// まずヘッダーを読む
		// ヘッダーSTXと受け取ったら次のデータを見て処理を分ける
		// 2回とも0x9fならペイロード
		// 0x9f→0x02ならエラー、0x9f→0x03ならペイロード取り込み終了
		ByteArrayOutputStream payload = new ByteArrayOutputStream();
		try {
			boolean readEscapeSequence = false;
			int checksum = 0;
			int data = 0;

			READ_LOOP: while (true) {
				data = input.read();
				if (data < 0) {
					throw new EOFException("Input stream is closed");
				}

				if (readEscapeSequence) {
					switch (data) {
					case STX: // DLEの次がSTX
						return false;
					case ETX: // DLEの次がETX
						break READ_LOOP;
					case DLE: // DLEの次がDLE(エスケープした文字列)
						payload.write(data);
						checksum ^= data;
						readEscapeSequence = false;
						break;
					default:
						Log.i(TAG, String.format("Packet data contains unknown escape sequence: 0x%x%x", DLE, data));
						return false;
					}

				} else {
					switch (data) {
					case DLE:
						readEscapeSequence = true;
						break;
					default:
						payload.write(data);
						checksum ^= data;
					break;
					}
				}
			}

			// An empty frame has no checksum byte.
			if (checksum != 0 || payload.size() == 0) {
				Log.i(TAG, "Checksum is not matched");
				return false;
			}

			// 最後のchecksumは含まない
			byte[] payloadWithChecksum = payload.toByteArray();
			mHandler.obtainMessage(MSG_LPAP_PAYLOAD_RECEIVED, Utils.copyOf(payloadWithChecksum, payloadWithChecksum.length - 1)).sendToTarget();
			return true;

		} finally {
			payload.close();
		}
	}

	private static boolean readHeader(InputStream input) throws IOException {
		int data = input.read();
		if (data < 0) {
			throw new EOFException("Input stream is closed");
		}
		if (data != DLE) {
			return false;
		}
		if (LOGV) Log.v(TAG, "readHeader() STX");
		data = input.read();
		if (data < 0) {
			throw new EOFException("Input stream is closed");
		}
		return (data == STX);
	}

	public void release() {
		if (LOGV) Log.v(TAG, "release()");

		try {
			mInput.close();

		} catch (IOException ioe) {
			// do nothing
		}

		// Interrupt an operation if it is awaiting a read event.
		interrupt();
	}
}
