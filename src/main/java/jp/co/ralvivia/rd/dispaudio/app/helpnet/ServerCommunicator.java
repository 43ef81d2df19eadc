/*
 * Sends one byte payload by HTTP POST on a background AsyncTask and reports progress and outcome
 * through Listener callbacks on the main thread. sendRequest accepts a request only while no task
 * is current. The task clears itself as current before notifying, and
 * cancelUndergoingCommunication turns callbacks off and aborts the connection. Failures carry T1T
 * when the body was not sent and T2T when it was; a received response carries its HTTP status as a
 * decimal string.
 */
package jp.co.ralvivia.rd.dispaudio.app.helpnet;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * サーバ通信を実施するクラス
 */
public class ServerCommunicator {

	private static final String TAG = "ServerCommunicator";
	private static final boolean LOGV = true;

	/**
	 * LPAP CONTROL ヘッダー送信失敗時のバージョンコード
	 */
	public static final String SENDING_REQUEST_FAILED = "T1T";

	/**
	 * LPAP CONTROL ヘッダー(HTTP)送信
	 * 有効なレスポンス(LPAP XMLデータ)受信失敗時のバージョンコード
	 */
	public static final String RECEIVING_RESPONSE_FAILED = "T2T";

	/**
	 * The single in-flight task, or null; read and written only while holding this communicator's
	 * lock.
	 */
	private ServerCommunicationAsyncTask mAsyncTaskLocked;

	/**
	 * サーバーと通信するための処理のコールバックインタフェース
	 */
	public interface Listener {
		void onRequestSent();
		void onResponseReceived(String statusCode, byte[] responseData);
		void onCommunicationFailed(String statusCode);
	}

	/**
	 * Only validates the context; nothing is kept from it.
	 */
	public ServerCommunicator(Context context) {
		if (context == null) {
			throw new NullPointerException("context is null");
		}
	}

	/**
	 * Returns false without starting anything for null data, a null listener, or while another
	 * request is current. True means the task was queued, not that the data was sent. A null url
	 * is not rejected here; it fails URL parsing and ends as T1T.
	 */
	public boolean sendRequest(byte[] requestData, Listener listener, String url) {
		if (requestData == null) {
			Log.w(TAG, "sendRequest(): requestData is null");
			return false;
		}
		if (listener == null) {
			Log.w(TAG, "sendRequest(): listener is null");
			return false;
		}
		Log.v(TAG, "sendRequest(): requestData(" + requestData.length
				+ " bytes)");

		synchronized (this) {
			if (mAsyncTaskLocked != null) {
				Log.w(TAG,
						"sendRequest(): Abort because there is another"
								+ " communication with HELPNET server");
				return false;
			}
			mAsyncTaskLocked = new ServerCommunicationAsyncTask(requestData,
					listener, url);
			// The thread pool executor lets this task run alongside other AsyncTasks instead of
			// waiting on the serial default.
			mAsyncTaskLocked.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
					(Void[]) null);

			return true;
		}
	}

	public void cancelUndergoingCommunication() {
		Log.v(TAG, "cancelUndergoingCommunication()");

		synchronized (this) {
			if (mAsyncTaskLocked == null) {
				Log.d(TAG,
						"cancelUndergoingCommunication(): Abort because there"
								+ " is no undergoing communication");
				return;
			}

			// Callbacks are turned off before the reference is dropped, so the cancelled task
			// reports nothing and a new sendRequest is accepted at once.
			mAsyncTaskLocked.cancelCommunication();

			releaseCommunicationInstancesLocked();
		}
	}

	/**
	 * Caller must hold this communicator's lock.
	 */
	private void releaseCommunicationInstancesLocked() {
		Log.v(TAG, "releaseCommunicationInstancesLocked()");
		if (mAsyncTaskLocked == null) {
			Log.d(TAG,
					"releaseCommunicationInstancesLocked(): Communication task"
							+ " is already released");
			return;
		}

		mAsyncTaskLocked = null;
	}

	/** Releases the task only while it is still the current one, not a request started after its cancel. */
	private synchronized void releaseCommunicationInstances(ServerCommunicationAsyncTask task) {
		if (mAsyncTaskLocked == task) {
			releaseCommunicationInstancesLocked();
		}
	}

	/**
	 * Immutable pair handed from doInBackground to onPostExecute or onCancelled; toString shows
	 * only the length, for logging.
	 */
	private static class ServerCommunicationResult {

		public final String statusCode;
		public final byte[] responseData;

		public ServerCommunicationResult(String statusCode, byte[] responseData) {
			this.statusCode = statusCode;
			this.responseData = responseData;
		}

		@Override
		public String toString() {
			return (responseData != null) ? (statusCode + ":"
					+ responseData.length + " bytes") : (statusCode + ":(null)");
		}
	}

	private class ServerCommunicationAsyncTask extends
			AsyncTask<Void, Void, ServerCommunicationResult> {

		private final byte[] mRequestData;
		private final Listener mListener;
		private String mUrl;
		/**
		 * When false, no listener callback is made. It is cleared only by cancelCommunication and
		 * read under the task's lock.
		 */
		private boolean mNotificationEnabledLocked;
		private HttpURLConnection mConnection;

		public ServerCommunicationAsyncTask(byte[] requestData,
				Listener listener, String url) {
			Log.i(TAG, "ServerCommunicationAsyncTask() : " + url);

			mRequestData = requestData;
			mListener = listener;
			mNotificationEnabledLocked = true;
			Log.v(TAG, "connect change before url : " + url);
			if (url != null && url.startsWith("http:")) {
				url = url.replaceFirst("http:", "https:");
				Log.v(TAG, "connect change after url : " + url);
			}
			mUrl = url;
			mConnection = null;
		}

		@Override
		protected void onProgressUpdate(Void... values) {
			if (LOGV)
				Log.v(TAG, "ServerCommunicationAsyncTask.onProgressUpdate");

			synchronized (this) {
				if (mNotificationEnabledLocked) {
					// Triggered by publishProgress after the body has been written and flushed.
					mListener.onRequestSent();
				}
			}
		}

		@Override
		protected void onCancelled(ServerCommunicationResult result) {
			Log.v(TAG, "ServerCommunicationAsyncTask.onCancelled: result("
					+ result + ")");

			// Released before notifying, so the listener may start a new request from inside its
			// callback.
			releaseCommunicationInstances(this);
			synchronized (this) {
				if (mNotificationEnabledLocked) {
					// Reached for a malformed URL, a non-positive response code or an I/O error.
					// statusCode is then T1T if the body was never flushed, otherwise T2T.
					mListener.onCommunicationFailed(result.statusCode);
				}
			}
		}

		@Override
		protected void onPostExecute(ServerCommunicationResult result) {
			Log.v(TAG, "ServerCommunicationAsyncTask.onPostExecute: result("
					+ result + ")");
			releaseCommunicationInstances(this);
			synchronized (this) {
				if (mNotificationEnabledLocked) {
					mListener.onResponseReceived(result.statusCode,
							result.responseData);
				}
			}
		}

		/**
		 * Returns false when the task has already finished or been cancelled. Otherwise it
		 * interrupts the worker, waits 100 ms, then closes the connection to break any blocked
		 * read or write. Holding the task's lock keeps a callback from running partway through.
		 */
		public synchronized boolean cancelCommunication() {
			mNotificationEnabledLocked = false;
			if (!cancel(true)) {
				return false;
			}

			try {
				Thread.sleep(100);
			} catch (InterruptedException ie) {
			}

			disconnect();

			return true;
		}

		@Override
		protected ServerCommunicationResult doInBackground(Void... params) {
			if (LOGV)
				Log.v(TAG, "ServerCommunicationAsyncTask.doInBackground()");

			/*
			 * LPAP CONTROL ヘッダーバージョンコード
			 */
			String statusCode = SENDING_REQUEST_FAILED;
			byte[] responseData = null;

			URL url;
			try {
				url = new URL(mUrl);
			} catch (MalformedURLException e) {
				e.printStackTrace();
				url = null;
			}
			Log.v(TAG, "server connect start");

			if (url == null) {
				Log.w(TAG,
						"ServerCommunicationAsyncTask.doInBackground(): Unable"
								+ " to obtain server\'s URL");

				// Cancelling makes AsyncTask deliver this T1T result to onCancelled instead of
				// onPostExecute.
				cancel(false);
				return new ServerCommunicationResult(statusCode, responseData);
			}
			if (LOGV)
				Log.v(TAG,
						"ServerCommunicationAsyncTask.doInBackground(): url("
								+ url + ")");

			BufferedOutputStream postOutput = null;
			InputStream responseInput = null;
			try {
					mConnection = (HttpURLConnection) url.openConnection();
					mConnection.setRequestProperty("Accept",
							"text/html");
					mConnection.setRequestProperty("Accept-Language", "ja");
					mConnection.setRequestProperty("Accept-Encoding",
							"identity");
					mConnection.setRequestProperty("Connection", "close");
					// Redirects are not followed, so a 3xx Location header can be passed back to
					// the caller.
					mConnection.setInstanceFollowRedirects(false);
					mConnection.setDoOutput(true);
					// Fixed-length mode streams the body without buffering it and requires exactly
					// this many bytes to be written.
					mConnection.setFixedLengthStreamingMode(mRequestData.length);
					if (LOGV)
						Log.v(TAG,
								"ServerCommunicationAsyncTask.doInBackground():"
										+ " call HttpURLConnection.getOutputStream()");
					postOutput = new BufferedOutputStream(
							mConnection.getOutputStream());
					postOutput.write(mRequestData);
					postOutput.flush();

					/*
					 * LPAP CONTROL ヘッダー送信完了バージョンコード
					 */
					statusCode = RECEIVING_RESPONSE_FAILED;

					// Status is already T2T here, so any later failure reports a failed response
					// rather than a failed send. This call leads to onRequestSent.
					publishProgress((Void) null);

					if (LOGV)
						Log.v(TAG,
								"ServerCommunicationAsyncTask.doInBackground():"
										+ " call HttpURLConnection.getInputStream()");
					try {
						// An error status makes getInputStream throw FileNotFoundException, and
						// the body is then read from the error stream instead.
						responseInput = new BufferedInputStream(
								mConnection.getInputStream());
					} catch (FileNotFoundException fileNotFoundException) {
						// Sometimes a server write a response data to the error
						// stream and
						// responds an HTTP 404 error.
						responseInput = new BufferedInputStream(
								mConnection.getErrorStream());
					}

					responseData = Utils.readFully(responseInput);
					if (LOGV)
						Log.v(TAG,
								"ServerCommunicationAsyncTask.doInBackground(): responseData("
										+ responseData.length + " bytes)");

					int statusCodeInt = mConnection.getResponseCode();
					if (LOGV)
						Log.v(TAG,
								"ServerCommunicationAsyncTask.doInBackground(): statusCode("
										+ statusCodeInt + ")");

					// A positive code replaces T2T, e.g. 200 becomes "200". The -1 that
					// HttpURLConnection returns for a reply it cannot parse cancels the task and
					// reports T2T.
					if (statusCodeInt > 0) {
						statusCode = Integer.toString(statusCodeInt);
						// For 300 to 399, except 304 and 305, the body is replaced by the Location
						// header's bytes in the default charset, or by an empty array if there is
						// no such header. For example, 302 with Location /next yields the bytes of
						// "/next".
						if (statusCodeInt >= HttpURLConnection.HTTP_MULT_CHOICE
								&& statusCodeInt <= 399) {
							if (statusCodeInt == HttpURLConnection.HTTP_NOT_MODIFIED
									|| statusCodeInt == HttpURLConnection.HTTP_USE_PROXY) {
								// do nothing
							} else {
								String header = mConnection
										.getHeaderField("Location");
								if (header != null && !header.isEmpty()) {
									responseData = header.getBytes();
								} else {
									responseData = new byte[0];
								}
							}
						}
					} else {
						cancel(false);
					}
			} catch (IOException e) {
				Log.w(TAG, "Unable to communicate with HELPNET server", e);

				// Cancelling routes the result to onCancelled, so the listener gets
				// onCommunicationFailed.
				cancel(false);
			} finally {
				if (postOutput != null) {
					try {
						postOutput.close();
					} catch (IOException cioe) {
						// do nothing
					}
				}
				if (responseInput != null) {
					try {
						responseInput.close();
					} catch (IOException cioe) {
						// do nothing
					}
				}

				// Runs on every path. If cancelCommunication already disconnected, this finds
				// mConnection null and does nothing.
				disconnect();
			}

			return new ServerCommunicationResult(statusCode, responseData);
		}

		/**
		 * Synchronized and null-checked, so the worker and cancelCommunication can both call it
		 * and only the first call disconnects.
		 */
		protected synchronized void disconnect() {
			if (mConnection == null) {
				return;
			}

			mConnection.disconnect();
			mConnection = null;
		}
	}
}
