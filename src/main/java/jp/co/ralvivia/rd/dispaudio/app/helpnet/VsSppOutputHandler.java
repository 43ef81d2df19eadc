package jp.co.ralvivia.rd.dispaudio.app.helpnet;

import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Output handler for VS/SPP output.
 *
 * <p>
 * Converts LPAP packet payload to the corresponding VS/SPP packet, and writes it to VS/SPP output stream.
 * </p>
 *
 * <dl>
 * <dt>Lifecycle</dt>
 * <dd>A stream handler is created with both I/O streams being left open.
 * A stream handler may be created for each I/O stream. Each stream must be closed a stream handler has been released.
 * A stream handler will never be changed its state once it has been created.</dd>
 * </dl>
 */
public class VsSppOutputHandler {
	
	private static final String TAG = "VsSppOutputHandler";
	
	private static final boolean LOGV = true;

	private final OutputStream mOutput;

	public VsSppOutputHandler(OutputStream output) {
		if (LOGV) Log.v(TAG, "ctor()");

		if (output == null) {
			throw new NullPointerException("null output");
		}

		mOutput = new BufferedOutputStream(output);
	}

	/**
	 * Writes one LPAP packet to the associated VS/SPP
	 * output stream.
	 *
	 * @param lpapPayload
	 *            Payload of LPAP packet, including CB.
	 * @return {@code true} if the LPAP packet is handled appropriately and the VS/SPP packet is regarded to have been sent.
	 */
	public synchronized boolean sendLpapPacket(byte[] lpapPayload) {
		if (LOGV) Log.v(TAG, "sendLpapPayload(): packet(" + lpapPayload.length + " bytes)");

		try {
			mOutput.write(lpapPayload);

			mOutput.flush();
		} catch (IOException ioe) {
			Log.v(TAG, null, ioe);
			return false;
		}
		return true;
	}

	public synchronized void release() {
		if (LOGV) Log.v(TAG, "release()");
		try {
			mOutput.close();
		} catch (IOException ioe) {
			// do nothing
		}
	}
}
