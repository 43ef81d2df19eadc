/*
 * Runs one session as a state machine guarded by mLock: a head unit connects, the LPA communicator
 * reports authentication, CAN data from the head unit becomes a server request, and the server's
 * reply is forwarded back to the head unit behind a three-byte status prefix. Server callbacks, a
 * 30-second response timeout and 30-second retries move the state forward. Failures and cancels
 * show a dialog and, after a short delay, end in changeStateToAbort. While no head unit is
 * connected, onStartAutoMaintenance sends a separate request whose XML reply updates URLs and
 * dates in SharedPreferences. Listener notifications, timers and dialog display pass through
 * HelpNetHandler.
 */
package jp.co.ralvivia.rd.dispaudio.app.helpnet;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.Xml;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

import jp.co.ralvivia.rd.dispaudio.app.helpnet.ConnectingDialog.DlgLay;
import jp.co.ralvivia.rd.dispaudio.lib.lpacommunication.CanMessage;
import jp.co.ralvivia.rd.dispaudio.lib.lpacommunication.HeadUnitInfo;
import jp.co.ralvivia.rd.dispaudio.lib.lpacommunication.HelpnetLpaCommunicator;
import jp.co.ralvivia.rd.dispaudio.lib.lpacommunication.LpaCommunicator;

import org.apache.http.util.EncodingUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * HelpNetの全体処理を行うクラス
 */
public class HelpNetManager {
    private static final String TAG = "HelpNetManager";

    /**
     * Gates most verbose log lines; a few Log.v calls, such as those in release, abort and
     * complete, log regardless of this flag.
     */
    private static final boolean LOGV = true;
    /**
     * Milliseconds between showing the connect-failed dialog and the MSG_TYPE_CLOSE_DIALOG message
     * that calls changeStateToAbort.
     */
    private static final long WAITING_TIME_TO_ERROR_DIALOG = 2000;
    /**
     * Milliseconds between showing the canceled dialog and the MSG_TYPE_CLOSE_DIALOG message, as
     * for the error dialog.
     */
    private static final long WAITING_TIME_TO_CANCEL_DIALOG = 2000;
    /**
     * Response timeout in milliseconds. It is armed when a request is reported sent, or when an
     * auto-maintenance request is accepted. On expiry the handler reports a failure with the
     * status "T2T".
     */
    private static final long WAITING_TIME_TO_RECEIVE_SERVER_RESPONSE = 30000;
    /**
     * Delay in milliseconds before retrySendingServerRequest runs after a failed attempt that
     * still has retries left.
     */
    private static final long WAITING_TIME_TO_RETRY_SERVER_REQUEST = 30000;
    private static final int TEST_URL_PORT = 49155;

    /**
     * Values of Message.what handled by HelpNetHandler.handleMessage; any other value makes it
     * throw AssertionError.
     */
    private static final int MSG_TYPE_STATE_CHANGED = 1;
    private static final int MSG_TYPE_ABORTED = 2;
    private static final int MSG_TYPE_COMPLETED = 3;
    private static final int MSG_TYPE_RETRY_SERVER_REQUEST = 4;
    private static final int MSG_TYPE_TIMEOUT_SERVER_RESPONSE = 5;
    private static final int MSG_TYPE_SHOW_DIALOG = 6;
    private static final int MSG_TYPE_CLOSE_DIALOG = 7;
    private static final int MSG_TYPE_AUTOMAINTE_FAILED = 8;

    /**
     * Parses and formats stored dates. The Z pattern reads numeric offsets without a colon, such
     * as +0900, which is why removeZoneColon runs before any text reaches this formatter.
     */
    private static final SimpleDateFormat mDateFmt =
            new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.getDefault());
    private static final String TEST_DATE = null;

    /**
     * Preference keys. Each *_NEXT_URL entry holds a pending URL that getServerUrl or getMainteUrl
     * promote to the matching current key once the stored change date is reached.
     */
    private static final String KEY_MAINTE_DATE   = "mainte_date";
    private static final String KEY_CHANGE_DATE   = "change_date";
    private static final String KEY_HELP_URL      = "help_url";
    private static final String KEY_HELP_NEXT_URL = "help_next_url";
    private static final String KEY_MAINTE_URL      = "mainte_url";
    private static final String KEY_MAINTE_NEXT_URL = "mainte_next_url";

    /**
     * Reentrant, so a method that already holds it can call abort, complete or
     * onServerCommunicationFailed, which lock it again without deadlocking.
     */
    private final ReentrantLock mLock = new ReentrantLock();
    private final HelpnetLpaCommunicator mLpaCommunicator;
    private final ServerCommunicator mServerCommunicator;
    private final HelpNetHandler mHandler;
    private final CommunicationDelegate mDelegate;
    /**
     * Default SharedPreferences of the context, holding the URLs and dates read and written by the
     * get/set helpers below.
     */
    private SharedPreferences mPrefs;
    /**
     * Held weakly, so getExecOnActivity may return null once the activity is collected; every
     * dialog path here checks for null before use.
     */
    private WeakReference<ExecOnActivity> mExecOnActivity;

    // 以下は mLockを用いて保護するフィールド
    private int mStateLocked = STATE_NO_CONNECTION_WITH_HEAD_UNIT;
    /**
     * The last request sent. Retries and redirects resend its data, and its eId chooses both the
     * URL and how a 200 response is parsed.
     */
    private RequestData mLastServerRequestLocked;
    /**
     * Copied from request.retryCount and decremented on each failure while positive. Zero means
     * the next failure is final; a negative value is never decremented, so retries continue
     * without limit.
     */
    private int mRemainingServerRetryCountLocked;
    /**
     * Set when the user cancels while a response is awaited; the next failure or timeout then ends
     * the session as CANCEL_COMPLETE instead of retrying.
     */
    private boolean mIsCancelReserved;

    /** ヘッドユニットとの切断状態 */
    public static final int STATE_NO_CONNECTION_WITH_HEAD_UNIT = 1;

    /** HelpNet対応アプリの認証状態 */
    public static final int STATE_AUTHENTICATING_APP = 2;

    /** 車両側ECUからのCANデータの受信待ち受け状態 */
    public static final int STATE_WAITING_CAN_DATA = 4;

    /** サーバ側へのリクエストの作成状態 */
    public static final int STATE_GENERATING_SERVER_REQUEST = 5;

    /** サーバ側へのリクエストの送信状態 */
    public static final int STATE_SENDING_SERVER_REQUEST = 6;

    /** サーバ側からのレスポンスの受信待ち受け状態 */
    public static final int STATE_WAITING_SERVER_RESPONSE = 7;

    /** サーバ側へのリクエストの再送信待ち受け状態 */
    public static final int STATE_WAITING_TO_SEND_SERVER_REQUEST = 8;

    /** サーバ側からのレスポンスのヘッドユニットへの転送状態 */
    public static final int STATE_FORWARDING_SERVER_RESPONSE = 9;

    /** HelpNetのセッションの正常完了状態 */
    public static final int STATE_COMPLETED = 10;

    /** HelpNetのセッションの異常中止状態 */
    public static final int STATE_ABORTED = 11;

    /** 点検送信実行中状態 */
    public static final int STATE_WAITING_AUTO_MAINTE_RESPONSE = 12;

    /** キャンセル完了状態 */
    public static final int STATE_CANCEL_COMPLETE = 13;

    /** 通信エラー状態 */
    public static final int STATE_CONNECT_ERROR = 14;

    /**
     * HelpNetセッションが undergoing 状態、かつヘッドユニットと接続している否かの状態を
     * 報告するリスナ。
     */
    public interface StateListener {
        /**
         * ステートの変化を通知するためのコールバック。
         *
         * @param oldState 以前のステート
         * @param newState 新しいステート
         */
        public void onStateChanged(int oldState, int newState);

        /**
         * HelpNetセッションの正常完了を通知するコールバック。
         *
         */
        public void onCompleted(int state);

        /**
         * HelpNetセッションの異常中止を通知するコールバック。
         *
         * @param error エラーコード
         * @param state ステート
         */
        public void onAborted(int error, int state);

        /**
         * Posted through MSG_TYPE_AUTOMAINTE_FAILED and run on the handler thread whenever
         * onAutoMainteCommunicationFailed runs.
         */
        public void onAutoMainteFailed();
    }

    /**
     * Receives LPAP packets the communicator needs sent; mLpaDelegate passes each packet here and
     * returns its boolean unchanged to the communicator.
     */
    public interface CommunicationDelegate {
        public boolean onSendingLpapPacketNeeded(byte[] payload);
     }

    // -------------------------------------
    // Public API
    // -------------------------------------
    public HelpNetManager(Context context, StateListener l, CommunicationDelegate del) {
        // Rejects null arguments before building anything. The instance-field listeners
        // (mLpaDelegate and the others) are already initialised when the body runs, because Java
        // runs field initialisers before the constructor body.
        if (LOGV) Log.v(TAG, "ctor");

        if (context == null) {
            throw new NullPointerException("null context");
        }

        if (l == null) {
            throw new NullPointerException("null listener");
        }

        if (del == null) {
            throw new NullPointerException("null delegate");
        }

        // Built with Handler's no-argument constructor, so it binds to the calling thread's
        // Looper; the constructor must run on a Looper thread, and all listener callbacks,
        // timeouts and retries run there.
        mHandler = new HelpNetHandler(l);
        mDelegate = del;
        mPrefs = PreferenceManager.getDefaultSharedPreferences(context);

        if (TEST_DATE != null) {
            setMainteDate(TEST_DATE);
        }

        // Enables only the HELPNET_COMMUNICATION feature in the communicator.
        final LpaCommunicator.Settings settings = new LpaCommunicator.Settings.Builder()
                .setEnabledFeatures(LpaCommunicator.Settings.HELPNET_COMMUNICATION)
                .build();

        mLpaCommunicator = new HelpnetLpaCommunicator(context, settings);
        // Wires the three callback objects before any payload can arrive. Authentication, CAN data
        // and outgoing packets all reach this class through them.
        mLpaCommunicator.setDelegate(mLpaDelegate);
        mLpaCommunicator.addHeadUnitStatusListener(mHeadUnitStatusListener);
        mLpaCommunicator.setLowLevelDataHandler(mLowLevelDataHandler);
        // Carries both the session requests (mServerListener) and the auto-maintenance requests
        // (mAutoMainteListener).
        mServerCommunicator = new ServerCommunicator(context);
    }

    /**
     * Drops every pending handler message, including timeouts, retries, delayed dialog closes and
     * queued listener notifications, then releases the communicator; the state field is left as it
     * is.
     */
    public void release() {
        Log.v(TAG, "release()");
        mHandler.removeCallbacksAndMessages(null);
        mLpaCommunicator.release();
    }

    /**
     * Reads the state under mLock so a caller on another thread sees the latest transition.
     */
    public int getState() {
        mLock.lock();
        try {
            return mStateLocked;
        } finally {
            mLock.unlock();
        }
    }

    /**
     * DeviceLink経由でLPAPのペイロードを処理するためのAPI。
     */
    public void onLpapPayloadReceived(byte[] payload) {
        // The payload must be non-null because the log line reads its length before the payload is
        // handed to the communicator.
        if (LOGV) Log.v(TAG, "onLpapPayloadReceived(): payload(" + payload.length + " bytes)");
        mLpaCommunicator.notifyLpapPayloadReceived(payload);
    }

    /**
     * True for any state except NO_CONNECTION_WITH_HEAD_UNIT, so finished states and an in-flight
     * auto-maintenance request also count as connected.
     */
    public boolean isHeadUnitConnected() {
        mLock.lock();
        try {
            return isHeadUnitConnectedLocked();
        } finally {
            mLock.unlock();
        }
    }

    /**
     * HelpNetセッションの完了、または最終的な失敗に到達したか否かを返します。
     *
     * @return HelpNetセッションの完了・失敗に達した場合はtrueを、
     *  進行中の場合はfalseを返します。
     */
    public boolean isFinished() {
        // True in CANCEL_COMPLETE, CONNECT_ERROR, ABORTED and COMPLETED; abort and complete do
        // nothing once this holds.
        mLock.lock();
        try {
            return isFinishedLocked();
        } finally {
            mLock.unlock();
        }
    }

    /**
     * Starts a session. It must be called on a fresh connection and is paired with
     * onHeadUnitDisconnected, which is the only path from a finished state back to
     * NO_CONNECTION_WITH_HEAD_UNIT.
     */
    public void onHeadUnitConnected() {
        if (LOGV) Log.v(TAG, "onHeadUnitConnected");

        mLock.lock();
        try {
            // An in-flight auto-maintenance request is stopped and the state reset here, without a
            // state-change notification, so the connected check below does not treat that request
            // as a head unit.
            if (isAutoMainteLocked()) {
                cancelAutoMainte();
                mStateLocked = STATE_NO_CONNECTION_WITH_HEAD_UNIT;
            }

            // Ignored while connected, and also in finished states, since they differ from
            // NO_CONNECTION_WITH_HEAD_UNIT; a new session therefore needs a disconnect first.
            if (isHeadUnitConnectedLocked()) return;

            // ヘッドユニットへの接続状態が記録されたらクラウドへの接続が可能になる
            mLpaCommunicator.notifyLowerLayerConnectivityChanged(true);

            // 起動時にNO_CONNECTION_WITH_HEAD_UNITステートに護照されているので、AUTHENTICATIG_APPに遷移
            final int oldState = mStateLocked;
            mStateLocked = STATE_AUTHENTICATING_APP;
            // Clears the per-session status and cancel flag so nothing from a previous session is
            // sent to the new head unit.
            mSendStatusCode = null;
            mIsCancelReserved = false;
            mHandler.notifyStateChanged(oldState, mStateLocked);
            // 通信中ダイアログを表示
            mHandler.showDialog(DlgLay.LAY_CONNECTING, getExecOnActivity(), mDialogListener);
        } finally {
            mLock.unlock();
        }
    }

    public void onHeadUnitDisconnected() {
        if (LOGV) Log.v(TAG, "onHeadUnitDisconnected");

        mLock.lock();
        try {
            // Repeated disconnects are ignored, so the lower layer is told only once.
            if (!isHeadUnitConnectedLocked()) {
                return;
            }

            // Removes pending retry and timeout messages. A queued MSG_TYPE_CLOSE_DIALOG is left,
            // but the handler then sees the head unit as disconnected and skips
            // changeStateToAbort.
            mHandler.unscheduleAllEvent();
            closeDialog();

            // ヘッドユニットとの切断を下位層に通知する
            mLpaCommunicator.notifyLowerLayerConnectivityChanged(false);

            final int oldState = mStateLocked;
            mStateLocked = STATE_NO_CONNECTION_WITH_HEAD_UNIT;
            mHandler.notifyStateChanged(oldState, mStateLocked);
        } finally {
            mLock.unlock();
        }
    }

    /**
     * Reached through the communicator's head-unit-connected callback. It is valid only in
     * AUTHENTICATING_APP; otherwise abort runs, which is a no-op in finished states and ends in
     * ABORTED from any other state.
     */
    private void onAppAuthenticationCompleted() {
        if (LOGV) Log.v(TAG, "onAppAuthenticationCompleted");

        mLock.lock();
        try {
            if (mStateLocked != STATE_AUTHENTICATING_APP) {
                abort(ERROR_UNEXPECTED_STATE_TRANSITION);
                return;
            }

            final int oldState = mStateLocked;
            mStateLocked = STATE_WAITING_CAN_DATA;
            mHandler.notifyStateChanged(oldState, mStateLocked);
        } finally {
            mLock.unlock();
        }
    }

    /**
     * Returns true, which becomes ACK, when the data is ignored or a request was generated. It
     * returns false, which becomes NAK, only after aborting because no request data could be
     * built.
     */
    private boolean onCanDataReceived(CanMessage[] messages) {
        if (LOGV) Log.v(TAG, "onCanDataReceived: messages(" + messages.length + ")");

        mLock.lock();
        try {
            // CAN data arriving outside WAITING_CAN_DATA is dropped but still acknowledged, so the
            // head unit does not resend it.
            if (mStateLocked != STATE_WAITING_CAN_DATA) {
                Log.w(TAG, "onCanDataReceived while not waiting");
                return true;
            }

            int oldState = mStateLocked;
            mStateLocked = STATE_GENERATING_SERVER_REQUEST;
            mHandler.notifyStateChanged(oldState, mStateLocked);

            // A null data field means the messages could not be turned into a request; abort then
            // runs in GENERATING_SERVER_REQUEST, so the error is kept and the state becomes
            // CONNECT_ERROR.
            RequestData request = new RequestData(messages);
            if (request.data != null) {
                // Called while mLock is held; the reentrant lock lets onServerRequestGenerated
                // lock it again.
                onServerRequestGenerated(request);
                return true;
            }

            abort(ERROR_INVALID_CAN_DATA_RECEIVED);
        } finally {
            mLock.unlock();
        }

        return false;
    }

    private void onServerRequestGenerated(RequestData request) {
        if (LOGV) Log.v(TAG, "onServerRequestGenerated");

        mLock.lock();
        try {
            if (mStateLocked != STATE_GENERATING_SERVER_REQUEST) {
                abort(ERROR_UNEXPECTED_STATE_TRANSITION);
                return;
            }

            final int oldState = mStateLocked;
            mStateLocked = STATE_SENDING_SERVER_REQUEST;
            mHandler.notifyStateChanged(oldState, mStateLocked);

            // Stored before sending so that retries, redirects and response parsing can refer to
            // this request later.
            mLastServerRequestLocked = request;
            mRemainingServerRetryCountLocked = request.retryCount;

            // A false return means no listener callback will follow, so the failure path runs
            // directly on this thread while the state is SENDING_SERVER_REQUEST, which that path
            // accepts.
            if (!mServerCommunicator.sendRequest(request.data, mServerListener, getConnectUrl(request))) {
                // Handler上でのコールバックを想定しているので、
                // 以降の処理を正しく記述するためエミュレートする
                onServerCommunicationFailed("T1T");
            }
        } finally {
            mLock.unlock();
        }
    }

    /**
     * Runs from mServerListener.onRequestSent; only a request in SENDING_SERVER_REQUEST may move
     * on to waiting for the response.
     */
    private void onServerRequestSent() {
        if (LOGV) Log.v(TAG, "onServerRequestSent");

        mLock.lock();
        try {
            if (mStateLocked != STATE_SENDING_SERVER_REQUEST) {
                abort(ERROR_UNEXPECTED_STATE_TRANSITION);
                return;
            }

            // サーバリクエストを送信したらヘッドユニットへ通知する
            mLpaCommunicator.sendMessage(30, 0);

            final int oldState = mStateLocked;
            mStateLocked = STATE_WAITING_SERVER_RESPONSE;
            mHandler.notifyStateChanged(oldState, mStateLocked);
            // The timeout is armed only now; if no response or failure arrives within 30000 ms,
            // the handler calls onServerCommunicationFailed with "T2T".
            mHandler.scheduleServerResponseTimeout(this);
        } finally {
            mLock.unlock();
        }
    }

    /**
     * Reached from the server listener, a synchronous send failure, the response timeout, a failed
     * redirect resend and a rejected help report. The statusCode argument is only logged and does
     * not change the outcome.
     */
    private void onServerCommunicationFailed(String statusCode) {
        Log.v(TAG, "onServerCommunicationFailed: statusCode(" + statusCode + "), retryCount("
                + mRemainingServerRetryCountLocked + ")");

        mLock.lock();
        try {
            // Clearing the timeout first keeps it from firing a second failure for the same
            // attempt.
            mHandler.unscheduleServerResponseTimeout();
            mServerCommunicator.cancelUndergoingCommunication();

            // A failure is accepted only while a request is being sent or awaited; from any other
            // state it is treated as an unexpected transition.
            if (mStateLocked != STATE_SENDING_SERVER_REQUEST
                    && mStateLocked != STATE_WAITING_SERVER_RESPONSE
                    && mStateLocked != STATE_WAITING_AUTO_MAINTE_RESPONSE) {
                abort(ERROR_UNEXPECTED_STATE_TRANSITION);
                return;
            }

            final int oldState = mStateLocked;

            // A cancel reserved by the dialog wins over any retry. The stored status is sent to
            // the head unit when the delayed close message runs changeStateToAbort.
            if (mIsCancelReserved) {
                mStateLocked = STATE_CANCEL_COMPLETE;
                mHandler.notifyStateChanged(oldState, mStateLocked);

                mSendStatusCode = "T1T";
                mHandler.notifyCancelCompleted(this, getExecOnActivity());
                return;
            }

            // Retries are exhausted. An auto-maintenance state just returns to
            // NO_CONNECTION_WITH_HEAD_UNIT; a session aborts, and abort picks "T2T" or "T1T" from
            // the state.
            if (mRemainingServerRetryCountLocked == 0) {
                if (mStateLocked == STATE_WAITING_AUTO_MAINTE_RESPONSE) {
                    mStateLocked = STATE_NO_CONNECTION_WITH_HEAD_UNIT;
                    mHandler.notifyStateChanged(oldState, mStateLocked);
                } else {
                    abort(ERROR_SERVER_COMMUNICATION_FAILED);
                }

                return;
            }

            // Example: with retryCount 2, the first failure leaves 1 and retries, the second
            // leaves 0 and retries, and the third aborts, giving three attempts in all.
            if (mRemainingServerRetryCountLocked > 0) {
                --mRemainingServerRetryCountLocked;
            }

            mStateLocked = STATE_WAITING_TO_SEND_SERVER_REQUEST;
            mHandler.notifyStateChanged(oldState, mStateLocked);

            mHandler.showDialog(DlgLay.LAY_CANCELABLE, getExecOnActivity(), mDialogListener);
            // Posts MSG_TYPE_RETRY_SERVER_REQUEST after 30000 ms; the cancelable dialog lets the
            // user end the wait before it fires.
            mHandler.scheduleRetryServerRequest(this);
        } finally {
            mLock.unlock();
        }
    }

    /**
     * Sends a status to the head unit as binary data of type 2, the same type used to forward
     * server responses. No result handler is passed, so the outcome is not checked.
     */
    private void sendStatusCode(String statusCode, int state) {
        int type = 2;

        byte[] raw = EncodingUtils.getAsciiBytes(statusCode);
        // Any status whose ASCII form is not exactly three bytes is replaced: "T2T" if the given
        // state is WAITING_SERVER_RESPONSE, otherwise "T1T".
        if (raw.length != 3) {
            // 不正なstatisCode発生時は通信エラーを返す
            raw = (state == STATE_WAITING_SERVER_RESPONSE)
                  ? EncodingUtils.getAsciiBytes("T2T") : EncodingUtils.getAsciiBytes("T1T");
        }

        mLpaCommunicator.sendBinaryData(type, raw, null);
    }

    /**
     * Pending status for the head unit, set by abort or a cancel and sent once by
     * changeStateToAbort, which then clears it; a new session also clears it.
     */
    private String mSendStatusCode;
    /**
     * Runs from the delayed retry message. It resends the stored request's data to a URL that
     * getConnectUrl looks up again, so a pending URL whose change date has passed is promoted
     * first.
     */
    private void retrySendingServerRequest() {
        if (LOGV) Log.v(TAG, "retrySendingServerRequest");

        mLock.lock();
        try {
            if (mStateLocked != STATE_WAITING_TO_SEND_SERVER_REQUEST) {
                abort(ERROR_UNEXPECTED_STATE_TRANSITION);
                return;
            }

            final int oldState = mStateLocked;
            mStateLocked = STATE_SENDING_SERVER_REQUEST;
            mHandler.notifyStateChanged(oldState, mStateLocked);

            // As in onServerRequestGenerated, a refused send goes straight to the failure path,
            // which decrements the remaining retries again.
            if (!mServerCommunicator.sendRequest(mLastServerRequestLocked.data, mServerListener, getConnectUrl(mLastServerRequestLocked))) {
                // Handler上でのコールバックを想定しているので、
                // 以降の処理を正しく記述するためエミュレートする
                onServerCommunicationFailed("T1T");
            }
        } finally {
            mLock.unlock();
        }
    }

    private void onServerResponseReceived(String statusCode, byte[] responseData) {
        if (LOGV) Log.v(TAG, "onServerResponseReceived: statusCode(" + statusCode + "), responseData(" + responseData.length + ")");

        mLock.lock();
        try {
            // Any response cancels the timeout first, so a late timeout cannot fail a request that
            // already answered.
            mHandler.unscheduleServerResponseTimeout();
            int oldState = mStateLocked;

            if (mStateLocked != STATE_WAITING_SERVER_RESPONSE) {
                abort(ERROR_UNEXPECTED_STATE_TRANSITION);
                return;
            }

            // 通信エラーの場合はT1TかT2Tを送っていくれるため、statusCodeをそのまま利用
            byte[] raw = EncodingUtils.getAsciiBytes(statusCode);
            if (raw.length != 3) {
                abort(ERROR_SERVER_COMMUNICATION_FAILED);
                return;
            }

            // Non-numeric statuses, such as "T2T", become 0 so they never match the redirect
            // range.
            int iStatus;
            try {
                iStatus = Integer.parseInt(statusCode);
            } catch(Exception e) {
                iStatus = 0;
            }
            // Any 3xx status except 304 and 305 is a redirect whose body holds the new URL. The
            // same data is resent there, and onRequestSent re-arms the timeout; an empty body
            // falls through and is forwarded like any other status.
            if ((300 <= iStatus && iStatus <= 399) && iStatus != 304 && iStatus != 305) {
                //リダイレクト処理
                String strUrl = responseData != null ? new String(responseData) : null;
                if (!TextUtils.isEmpty(strUrl)) {
                    // The retry count is not reset for a redirect, and a refused resend is handled
                    // while the state is still WAITING_SERVER_RESPONSE, which the failure path
                    // accepts.
                    if (!mServerCommunicator.sendRequest(mLastServerRequestLocked.data, mServerListener, strUrl)) {
                        // Handler上でのコールバックを想定しているので、
                        // 以降の処理を正しく記述するためエミュレートする
                        onServerCommunicationFailed("T1T");
                        return;
                    }
                    // The state moves back to SENDING_SERVER_REQUEST only after the resend was
                    // accepted, so onRequestSent finds the state it expects.
                    mStateLocked = STATE_SENDING_SERVER_REQUEST;
                    mHandler.notifyStateChanged(oldState, mStateLocked);
                    return;
                }
            }

            // Only a 200 body is parsed. A help report that fails validation is treated like a
            // "T2T" failure and retried; a maintenance body updates preferences, but its result is
            // ignored and the body is forwarded anyway.
            if ("200".equals(statusCode)) {
                if ("00".equals(mLastServerRequestLocked.eId)) {
                    if (!parseHelpReportResponse(responseData)) {
                        onServerCommunicationFailed("T2T");
                        return;
                    }
                } else if ("11".equals(mLastServerRequestLocked.eId)) {
                    parseMainteResponse(responseData);
                }
            }

            oldState = mStateLocked;
            mStateLocked = STATE_FORWARDING_SERVER_RESPONSE;
            mHandler.notifyStateChanged(oldState, STATE_FORWARDING_SERVER_RESPONSE);

            // The head unit receives the three status bytes followed by the unmodified response
            // body.
            byte[] payload = Utils.concat(raw, responseData);
            // A false return aborts at once; otherwise mForwardServerResponseResultHandler later
            // receives the send result and completes or aborts.
            if (!mLpaCommunicator.sendBinaryData(
                    2,
                    payload, mForwardServerResponseResultHandler)) {
                abort(ERROR_FORWARDING_SERVER_RESPONSE_FAILED);
                return;
            }
        } finally {
            mLock.unlock();
        }
    }

    /**
     * Ends the session with an error. It is a no-op once finished, so the first terminal outcome
     * wins.
     */
    private void abort(int error) {
        Log.v(TAG, "abort: error(" + error + ")");
        mLock.lock();
        try {
            if (isFinishedLocked()) {
                return;
            }

            // Each error is checked against the state in which it can arise; a mismatch is
            // downgraded to ERROR_UNEXPECTED_STATE_TRANSITION. Codes outside the switch pass
            // through unchanged.
            int checkedError = error;

            switch (checkedError) {
            case ERROR_APP_AUTHENTICATION_FAILED:
                if (mStateLocked != STATE_AUTHENTICATING_APP) {
                    checkedError = ERROR_UNEXPECTED_STATE_TRANSITION;
                }
                break;
            case ERROR_NO_CAN_DATA_RECEIVED:
                if (mStateLocked != STATE_WAITING_CAN_DATA) {
                    checkedError = ERROR_UNEXPECTED_STATE_TRANSITION;
                }
                break;
            case ERROR_INVALID_CAN_DATA_RECEIVED:
                if (mStateLocked != STATE_GENERATING_SERVER_REQUEST) {
                    checkedError = ERROR_UNEXPECTED_STATE_TRANSITION;
                }
                break;
            case ERROR_SERVER_COMMUNICATION_FAILED:
                if (mStateLocked == STATE_SENDING_SERVER_REQUEST
                        || mStateLocked == STATE_WAITING_SERVER_RESPONSE) {
                    // Records the status for the head unit: "T2T" when a response was being
                    // awaited, "T1T" while sending.
                    mSendStatusCode = (mStateLocked == STATE_WAITING_SERVER_RESPONSE) ? "T2T" : "T1T";
                } else {
                    checkedError = ERROR_UNEXPECTED_STATE_TRANSITION;
                }
                break;
            case ERROR_FORWARDING_SERVER_RESPONSE_FAILED:
                if (mStateLocked != STATE_FORWARDING_SERVER_RESPONSE) {
                    checkedError = ERROR_UNEXPECTED_STATE_TRANSITION;
                }
                break;
            case ERROR_AUTO_MAINTE_COMMUNICATION_FAILED:
                if (mStateLocked != STATE_WAITING_AUTO_MAINTE_RESPONSE) {
                    checkedError = ERROR_UNEXPECTED_STATE_TRANSITION;
                }
                break;
            }

            final int oldState = mStateLocked;
            // An unexpected transition goes straight to ABORTED, reported only through onAborted.
            // Other errors go to CONNECT_ERROR, show the failed dialog, and after 2000 ms
            // changeStateToAbort sends the stored status and moves to ABORTED.
            if (checkedError == ERROR_UNEXPECTED_STATE_TRANSITION) {
                mStateLocked = STATE_ABORTED;
                mHandler.notifyAborted(checkedError, oldState, getExecOnActivity());
            } else {
                mStateLocked = STATE_CONNECT_ERROR;
                mHandler.notifyStateChanged(oldState, mStateLocked);
                mHandler.notifyConnectError(this, getExecOnActivity());
            }
        } finally {
            mLock.unlock();
        }
    }

    /**
     * Runs after the head unit acknowledges the forwarded response. onCompleted receives the
     * previous state, normally FORWARDING_SERVER_RESPONSE, and no separate state-change message is
     * posted.
     */
    private void complete() {
        Log.v(TAG, "complete");
        mLock.lock();
        try {
            if (isFinishedLocked()) {
                return;
            }

            closeDialog();

            final int oldState = mStateLocked;
            mStateLocked = STATE_COMPLETED;
            mHandler.notifyCompleted(oldState);
        } finally {
            mLock.unlock();
        }
    }

    /**
     * Parses the help report body as Shift_JIS XML. It succeeds only when a TelNo appears inside a
     * Result element and the Reason is neither of the two error strings checked below; any
     * exception, including one from a null body, yields false.
     */
    private boolean parseHelpReportResponse(byte[] responseData) {
        XmlPullParser parser = Xml.newPullParser();
        boolean resultFlag = false;
        String telNo = "";
        String reason = "";

        try {
            parser.setInput(new ByteArrayInputStream(responseData), "Shift_JIS");
            boolean end = false;
            while (!end) {
                String strTag;
                int event = parser.next();
                switch (event) {
                case XmlPullParser.START_TAG:
                     strTag = parser.getName();
                     // Tracks whether the parser is inside Result, so a TelNo outside Result is
                     // ignored; a Reason is read wherever it appears. For repeated elements, the
                     // last value wins.
                     if ("Result".equals(strTag)) {
                         resultFlag = true;
                     } else if ("TelNo".equals(strTag)) {
                        if (resultFlag) {
                            // nextText consumes the element through its end tag, so the loop
                            // continues after the closing tag.
                            String tmpTelNo = parser.nextText();
                            if (tmpTelNo != null) {
                                Log.i(TAG, "telNo : " + tmpTelNo);
                                telNo = tmpTelNo;
                            }
                        }
                     } else if ("Reason".equals(strTag)) {
                        String tmpReason = parser.nextText();
                        if (tmpReason != null) {
                            Log.i(TAG, "Reason : " + tmpReason);
                            reason = tmpReason;
                        }
                     }
                     break;
                case XmlPullParser.END_TAG:
                     strTag = parser.getName();
                     if ("Result".equals(strTag)) {
                         resultFlag = false;
                     }
                     break;
                case XmlPullParser.END_DOCUMENT:
                     end = true;
                     break;
                }
            }
        } catch(Exception e) {
            Log.w(TAG, "parse error in parseHelpReportResponse() : " + e);
            return false;
        }
        if (TextUtils.isEmpty(telNo)) {
            Log.w(TAG, "TelNo is empty! in parseHelpReportResponse()");
            return false;
        }
        if ("Data Err".equals(reason) || "System Err".equals(reason)) {
            Log.w(TAG, "Reason is " + reason + "! in parseHelpReportResponse()");
            return false;
        }

        return true;
    }

    /**
     * 外部からの自動点検発動通知に呼ばれる。<br>
     * @return 自動点検実行可能時はtrue、不可時（既に通信中等）はfalse
     */
     public boolean onStartAutoMaintenance() {
        // Returns false without sending unless the state is NO_CONNECTION_WITH_HEAD_UNIT, so it
        // never interrupts a session or another maintenance request.
        if (LOGV) Log.v(TAG, "onStartAutoMaintenance");

        mLock.lock();
        try {
            int oldState = mStateLocked;
            if (oldState != STATE_NO_CONNECTION_WITH_HEAD_UNIT) {
                Log.i(TAG, "AutoMainte is not executed by invalid state : " + oldState);
                return false;
            }

            Map<String, String> parameters = generateAutoMainteParameters();
            RequestData request = new RequestData(parameters);
            // Shares the last-request and retry fields with the session path, but failures on this
            // path do not retry.
            mLastServerRequestLocked = request;
            mRemainingServerRetryCountLocked = request.retryCount;
            // Uses mAutoMainteListener, so callbacks go to the auto-maintenance handlers rather
            // than the session ones.
            if (!mServerCommunicator.sendRequest(request.data, mAutoMainteListener,
                                                 getConnectUrl(request))) {
                // The failure handler still runs while the state is NO_CONNECTION_WITH_HEAD_UNIT,
                // so it posts onAutoMainteFailed and a state change from NO_CONNECTION to
                // NO_CONNECTION before false is returned.
                onAutoMainteCommunicationFailed("T1T");
                return false;
            }

            mStateLocked = STATE_WAITING_AUTO_MAINTE_RESPONSE;
            mHandler.notifyStateChanged(oldState, mStateLocked);
            // The timeout is armed here because mAutoMainteListener.onRequestSent does nothing.
            mHandler.scheduleServerResponseTimeout(this);
            return true;
        } finally {
            mLock.unlock();
        }
     }

    private Map<String, String> generateAutoMainteParameters() {
        Map<String, String> result = new HashMap<String, String>();

        // Zero-padded to two and three digits; for example, %03d turns 7 into "007", and these
        // values already have that width.
        result.put("E_ID", String.format("%02d", 12));
        result.put("S_ID", String.format("%03d", 121));

        return result;
     }

    /**
     * Ends an auto-maintenance request without retrying, whatever the remaining retry count: it
     * stops the timeout and the transfer, closes any dialog, posts onAutoMainteFailed and returns
     * to NO_CONNECTION_WITH_HEAD_UNIT.
     */
    private void onAutoMainteCommunicationFailed(String statusCode) {
        Log.v(TAG, "onServerCommunicationFailed: statusCode(" + statusCode + "), retryCount(" + mRemainingServerRetryCountLocked + ")");

        mLock.lock();
        try {
            mHandler.unscheduleServerResponseTimeout();
            mServerCommunicator.cancelUndergoingCommunication();
            closeDialog();
            mHandler.notifyAutoMainteFailed();

            int oldState = mStateLocked;
            mStateLocked = STATE_NO_CONNECTION_WITH_HEAD_UNIT;
            mHandler.notifyStateChanged(oldState, mStateLocked);
        } finally {
            mLock.unlock();
        }
    }

    private void onAutoMainteResponseReceived(String statusCode, byte[] responseData) {
        if (LOGV) Log.v(TAG, "onServerResponseReceived: statusCode(" + statusCode + "), responseData(" + responseData.length + ")");

        mLock.lock();
        try {
            mHandler.unscheduleServerResponseTimeout();
            int oldState = mStateLocked;

            // A response outside WAITING_AUTO_MAINTE_RESPONSE is an unexpected transition and
            // aborts.
            if (mStateLocked != STATE_WAITING_AUTO_MAINTE_RESPONSE) {
                abort(ERROR_UNEXPECTED_STATE_TRANSITION);
                return;
            }

            // 通信エラーの場合はT1TかT2Tを送っていくれるため、statusCodeをそのまま利用
            byte[] raw = EncodingUtils.getAsciiBytes(statusCode);
            // A status that is not three bytes is a failure here, as the session path requires the
            // same length.
            if (raw.length != 3) {
                onAutoMainteCommunicationFailed("T1T");
                return;
            }

            int iStatus;
            try {
                iStatus = Integer.parseInt(statusCode);
            } catch(Exception e) {
                iStatus = 0;
            }
            if ((300 <= iStatus && iStatus <= 399) && iStatus != 304 && iStatus != 305) {
                //リダイレクト処理
                String strUrl = responseData != null ? new String(responseData) : null;
                // Unlike the session path, a redirect with an empty body fails the request instead
                // of being treated as a final response.
                if (TextUtils.isEmpty(strUrl)) {
                    onAutoMainteCommunicationFailed("T1T");
                    return;
                }
                if (!mServerCommunicator.sendRequest(mLastServerRequestLocked.data, mAutoMainteListener, strUrl)) {
                    onAutoMainteCommunicationFailed("T1T");
                    return;
                }
                // The timeout is re-armed directly, since this listener ignores onRequestSent.
                mHandler.scheduleServerResponseTimeout(this);
                mStateLocked = STATE_WAITING_AUTO_MAINTE_RESPONSE;
                mHandler.notifyStateChanged(oldState, mStateLocked);
                return;
            }

            // Only a 200 whose body passes parseMainteResponse succeeds. The state returns to
            // NO_CONNECTION_WITH_HEAD_UNIT, and onCompleted receives WAITING_AUTO_MAINTE_RESPONSE;
            // any other status fails with "T2T".
            if ("200".equals(statusCode)) {
                if (parseMainteResponse(responseData)) {
                    closeDialog();
                    mStateLocked = STATE_NO_CONNECTION_WITH_HEAD_UNIT;
                    mHandler.notifyCompleted(oldState);
                } else {
                    onAutoMainteCommunicationFailed("T2T");
                }
            } else {
                onAutoMainteCommunicationFailed("T2T");
            }
        } finally {
            mLock.unlock();
        }
    }

    /**
     * Reads four elements from Shift_JIS XML, each holding one child (Time or URL) read by
     * getXmlParam. It fails unless both URLs are non-empty and both dates parse and are not in the
     * past.
     */
    private boolean parseMainteResponse(byte[] responseData) {
        XmlPullParser parser = Xml.newPullParser();
        String nextDate = null;
        String changeDate = null;
        String helpUrl = null;
        String mainteUrl = null;

        try {
            parser.setInput(new ByteArrayInputStream(responseData), "Shift_JIS");
            boolean end = false;
            while (!end) {
                String strTag;
                int event = parser.next();
                switch (event) {
                case XmlPullParser.START_TAG:
                     strTag = parser.getName();
                     if ("NextTM".equals(strTag)) {
                        String tmpTime = getXmlParam(parser, "Time");
                        if (tmpTime != null) {
                            Log.i(TAG, "NextTM : " + tmpTime);
                            nextDate = tmpTime;
                        }
                     } else if ("ChangeTM".equals(strTag)) {
                        String tmpTime = getXmlParam(parser, "Time");
                        if (tmpTime != null) {
                            Log.i(TAG, "ChangeTM : " + tmpTime);
                            changeDate = tmpTime;
                        }
                     } else if ("HelpReportURL".equals(strTag)) {
                        String tmpUrl = getXmlParam(parser, "URL");
                        if (tmpUrl != null) {
                            Log.i(TAG, "HelpReportURL : " + tmpUrl);
                            helpUrl = tmpUrl;
                        }
                     } else if ("MaintenanceURL".equals(strTag)) {
                        String tmpUrl = getXmlParam(parser, "URL");
                        if (tmpUrl != null) {
                            Log.i(TAG, "MaintenanceURL : " + tmpUrl);
                            mainteUrl = tmpUrl;
                        }
                     }
                     break;
                case XmlPullParser.END_DOCUMENT:
                    end = true;
                    break;
                }
            }
        } catch(Exception e) {
            Log.e(TAG, "parse error in parseMainteResponse() : " + e);
            return false;
        }
        if (TextUtils.isEmpty(helpUrl) || TextUtils.isEmpty(mainteUrl)) {
            Log.w(TAG, "not enough element in parseMainteResponse()");
            return false;
        }

        if (!checkDate(nextDate) || !checkDate(changeDate)) {
            Log.e(TAG, "invalid date");
            return false;
        }

        // These calls run for their side effect: any pending URL is promoted using the stored
        // change date before setChangeDate replaces it. Reversing the order would test the old
        // pending URLs against the new date.
        getServerUrl();
        getMainteUrl();
        setMainteDate(nextDate);
        setChangeDate(changeDate);
        // New URLs are stored only as pending values; they become current once a later lookup
        // finds the change date reached.
        setServerNextUrl(helpUrl);
        setMainteNextUrl(mainteUrl);

        return true;
    }

    /**
     * Returns true only for a parseable date at or after now. The comparison uses instants, so the
     * Calendar locale does not affect the result.
     */
    private boolean checkDate(String strDate) {
        Date nextDate = null;
        Date nowDate = null;

        if (strDate == null) {
            return false;
        }

        int len = strDate.length();
        // Strings shorter than four characters are rejected, which also keeps removeZoneColon from
        // indexing before the start of the string.
        if (len < 4) {
            return false;
        }

        // ISO 8601拡張形式 :を取り除く
        strDate = removeZoneColon(strDate);

        try {
            nextDate = mDateFmt.parse(strDate);
        } catch (ParseException e) {
            return false;
        }
        nowDate = Calendar.getInstance(Locale.JAPAN).getTime();

        if (nextDate != null && nextDate.getTime() >= nowDate.getTime()) {
            return true;
        }

        return false;
    }

    /**
     * Returns null instead of throwing when the text does not match mDateFmt.
     */
    public Date parseDateStr(String strDate) {
        Date parseDate = null;
        try {
            parseDate = mDateFmt.parse(strDate);
        } catch (ParseException e) {
            Log.w(TAG, "Can't parse date str : " + strDate);
            return null;
        }

        return parseDate;
    }

    /**
     * Called right after a START_TAG. It advances one event, skips a single TEXT event such as
     * whitespace, and returns the text of the next start tag only if that tag has the given name;
     * anything else yields null. The parser is left after the child's end tag.
     */
    private String getXmlParam(final XmlPullParser parser, final String tag) throws XmlPullParserException, IOException {
        if (TextUtils.isEmpty(tag)) {
            return null;
        }

        // For example, in <NextTM> followed by whitespace and <Time>v</Time>, this yields TEXT,
        // the next call yields START_TAG Time, and nextText returns "v".
        int event = parser.next();  //<NextTM> の次へ

        if (event == XmlPullParser.TEXT) {
            event = parser.next();
        }

        if (event != XmlPullParser.START_TAG) {
            return null;
        }

        String strTag = parser.getName();
        if (!tag.equals(strTag)) {
            return null;
        }

        return parser.nextText();
    }

    /**
     * Stops the timeout and the in-flight transfer only; the caller resets the state.
     */
    private void cancelAutoMainte() {
        mLock.lock();
        try {
            mHandler.unscheduleServerResponseTimeout();
            mServerCommunicator.cancelUndergoingCommunication();
        } finally {
            mLock.unlock();
        }
    }

    /**
     * Promotes the pending help URL when now is not before the stored change date, then clears the
     * pending entry. It returns the current URL, or SERVER_URL_FALLBACK if none is stored.
     */
    private String getServerUrl() {
        String strNextUrl = mPrefs.getString(KEY_HELP_NEXT_URL, null);

        if (strNextUrl != null) {
            Date changeDate = getChangeDate();
            Calendar nowDate = Calendar.getInstance();

            if ((nowDate.getTime().before(changeDate) == false)) {
                setServerUrl(strNextUrl);
                // Storing null through putString removes the key in SharedPreferences, so the
                // pending-URL check sees null afterwards.
                setServerNextUrl(null);
            }
        }

        return mPrefs.getString(KEY_HELP_URL, SERVER_URL_FALLBACK);
    }

    /**
     * commit writes synchronously, so the value is stored before the next read.
     */
    private  void setServerUrl(final String value) {
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putString(KEY_HELP_URL, value);
        editor.commit();
    }

    private void setServerNextUrl(final String value) {
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putString(KEY_HELP_NEXT_URL, value);
        editor.commit();

    }

    /**
     * Same promotion as getServerUrl, for the maintenance keys, and it uses the same change date.
     */
    private String getMainteUrl() {
        String strNextUrl = mPrefs.getString(KEY_MAINTE_NEXT_URL, null);

        if (strNextUrl != null) {
            Date changeDate = getChangeDate();
            Calendar nowDate = Calendar.getInstance();

            if ((nowDate.getTime().before(changeDate) == false)) {
                setMainteUrl(strNextUrl);
                setMainteNextUrl(null);
            }
        }

        return mPrefs.getString(KEY_MAINTE_URL, MAINTE_URL_FALLBACK);
    }

    private  void setMainteUrl(final String value) {
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putString(KEY_MAINTE_URL, value);
        editor.commit();
    }

    private void setMainteNextUrl(final String value) {
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putString(KEY_MAINTE_NEXT_URL, value);
        editor.commit();

    }

    /**
     * A null request uses the help URL. An eId of "11" or "12" uses the maintenance URL, "00" uses
     * the help URL, and any other eId yields null, which is passed as is to sendRequest.
     */
    private String getConnectUrl(RequestData data) {
        if (data == null) {
            return getServerUrl();
        }

        String eId = data.eId;
        if ("11".equals(eId) || "12".equals(eId)) {
            return getMainteUrl();
        } else if ("00".equals(eId)){
            return getServerUrl();
        }

        return null;
    }

    /**
     * With nothing stored, the current time is saved and returned, so the first call initialises
     * the value. A stored value that cannot be parsed gives null.
     */
    public Date getMainteDate() {
        final String cdate = mPrefs.getString(KEY_MAINTE_DATE, null);
        Date ret = null;

        if (TextUtils.isEmpty(cdate)) {
            ret = new Date();
            setMainteDate(ret);
        } else {
            ret = parseDateStr(cdate);
        }

        return ret;
    }

    /**
     * The string must be non-null and at least three characters long, because removeZoneColon
     * reads the character three places from the end.
     */
    public void setMainteDate(String strDate) {
        SharedPreferences.Editor editor = mPrefs.edit();

        // ISO 8601拡張形式の場合は ":" を取り除いておく
        strDate = removeZoneColon(strDate);

        editor.putString(KEY_MAINTE_DATE, strDate);
        editor.commit();
    }

    /** "+09:00" のようなISO 8601拡張形式の時差から ":" を取り除く (mDateFmtが読める形にする) */
    private static String removeZoneColon(String strDate) {
        // Example: a value ending "+05:30" has ':' three places from the end, so it becomes
        // "+0530"; a string shorter than three characters throws StringIndexOutOfBoundsException.
        int len = strDate.length();
        char ch = strDate.charAt(len - 3);
        if (ch == ':') {
            strDate = strDate.substring(0, len - 3) + strDate.substring(len - 2);
        }
        return strDate;
    }

    /**
     * mDateFmt output already lacks the colon, so removeZoneColon leaves it unchanged.
     */
    public void setMainteDate(Date date) {
        setMainteDate(mDateFmt.format(date));
    }

    /**
     * Returns null when no change date is stored or it cannot be parsed.
     */
    private Date getChangeDate() {
        final String cdate = mPrefs.getString(KEY_CHANGE_DATE, null);
        Date ret = null;

        if (TextUtils.isEmpty(cdate)) {
            return ret;
        }

        ret = parseDateStr(cdate);

        return ret;
    }

    public void setChangeDate(final String strDate) {
        SharedPreferences.Editor editor = mPrefs.edit();
        // setMainteDateと同じく ":" を取り除いて保存する
        editor.putString(KEY_CHANGE_DATE, removeZoneColon(strDate));
        editor.commit();
    }

    /**
     * Acts in states AUTHENTICATING_APP through WAITING_TO_SEND_SERVER_REQUEST, relying on the
     * numeric order of the state constants. abort keeps the error only while sending or awaiting a
     * response; in the other states it becomes ABORTED.
     */
    public void onCancelPressed() {
        mLock.lock();
        try {
            int state = mStateLocked;
            if (state >= STATE_AUTHENTICATING_APP && state <= STATE_WAITING_TO_SEND_SERVER_REQUEST) {
                mHandler.unscheduleServerResponseTimeout();
                abort(ERROR_SERVER_COMMUNICATION_FAILED);
            }
        } finally {
            mLock.unlock();
        }
    }

    /**
     * Synchronised on this object, apart from mLock. It replaces the weak reference and re-shows
     * the dialog for the current state: connecting in states 2 to 7 and 9, cancelable in state 8,
     * none otherwise.
     */
    public synchronized void setExecOnActivity(ExecOnActivity eoa) {
        if (mExecOnActivity != null) {
            mExecOnActivity.clear();
        }
        mExecOnActivity = new WeakReference<ExecOnActivity>(eoa);

        mLock.lock();
        try {
            // 現在のステートに応じたダイアログを表示し直す
            DlgLay lay = DlgLay.LAY_INVALID;
            int state = mStateLocked;
            if ((state >= STATE_AUTHENTICATING_APP && state <= STATE_WAITING_SERVER_RESPONSE)
                    || state == STATE_FORWARDING_SERVER_RESPONSE) {
                lay = DlgLay.LAY_CONNECTING;
            } else if (state == STATE_WAITING_TO_SEND_SERVER_REQUEST) {
                lay = DlgLay.LAY_CANCELABLE;
            }
            if (lay != DlgLay.LAY_INVALID) {
                // A null eoa is skipped inside showDialog, so registering null only clears the
                // reference.
                mHandler.showDialog(lay, eoa, mDialogListener);
            }
        } finally {
            mLock.unlock();
        }
    }

    /**
     * Null when no activity was registered or it has been collected.
     */
    private ExecOnActivity getExecOnActivity() {
        if (mExecOnActivity == null) {
            return null;
        }
        return mExecOnActivity.get();
    }

    /**
     * Reached from the delayed close message after an error or cancel dialog. It sends any pending
     * status to the head unit once, then reports ABORTED with ERROR_SERVER_COMMUNICATION_FAILED,
     * whatever the cause.
     */
    public void changeStateToAbort() {
        mLock.lock();
        try {
            closeDialog();

            final int oldState = mStateLocked;
            if (mSendStatusCode != null) {
                sendStatusCode(mSendStatusCode, oldState);
                mSendStatusCode = null;
            }

            mStateLocked = STATE_ABORTED;
            mHandler.notifyAborted(ERROR_SERVER_COMMUNICATION_FAILED, oldState, getExecOnActivity());
        } finally {
            mLock.unlock();
        }
    }

    /**
     * Closes the dialog on the calling thread directly, not through the handler.
     */
    private void closeDialog() {
        ExecOnActivity eoa = getExecOnActivity();
        if (eoa != null) {
            eoa.closeDialog();
        }
    }

    /**
     * Log text for an error code; unknown codes give "UNKNOWN".
     */
    public static String convertErrorToString(int error) {
        switch (error) {
        case ERROR_APP_AUTHENTICATION_FAILED:
            return "ERROR_APP_AUTHENTICATION_FAILED";
        case ERROR_NO_CAN_DATA_RECEIVED:
            return "ERROR_NO_CAN_DATA_RECEIVED";
        case ERROR_INVALID_CAN_DATA_RECEIVED:
            return "ERROR_INVALID_CAN_DATA_RECEIVED";
        case ERROR_SERVER_COMMUNICATION_FAILED:
            return "ERROR_SERVER_COMMUNICATION_FAILED";
        case ERROR_FORWARDING_SERVER_RESPONSE_FAILED:
            return "ERROR_FORWARDING_SERVER_RESPONSE_FAILED";
        case ERROR_UNEXPECTED_STATE_TRANSITION:
            return "ERROR_UNEXPECTED_STATE_TRANSITION";
        case ERROR_AUTO_MAINTE_COMMUNICATION_FAILED:
            return "ERROR_AUTO_MAINTE_COMMUNICATION_FAILED";
        default:
            return "UNKNOWN";
        }
    }

    /**
     * Log text for a state; unknown values give "UNKNOWN".
     */
    public static String convertStateToString(int state) {
        switch (state) {
        case STATE_NO_CONNECTION_WITH_HEAD_UNIT:
            return "NO_CONNECTION_WITH_HEAD_UNIT";
        case STATE_AUTHENTICATING_APP:
            return "AUTHENTICATING_APP";
        case STATE_WAITING_CAN_DATA:
            return "WAITING_CAN_DATA";
        case STATE_GENERATING_SERVER_REQUEST:
            return "GENERATING_SERVER_REQUEST";
        case STATE_SENDING_SERVER_REQUEST:
            return "SENDING_SERVER_REQUEST";
        case STATE_WAITING_SERVER_RESPONSE:
            return "WAITING_SERVER_RESPONSE";
        case STATE_WAITING_TO_SEND_SERVER_REQUEST:
            return "WAITING_TO_SEND_SERVER_REQUEST";
        case STATE_FORWARDING_SERVER_RESPONSE:
            return "FORWARDING_SERVER_RESPONSE";
        case STATE_COMPLETED:
            return "COMPLETED";
        case STATE_ABORTED:
            return "ABORTED";
        case STATE_WAITING_AUTO_MAINTE_RESPONSE:
            return "STATE_WAITING_AUTO_MAINTE_RESPONSE";
        case STATE_CANCEL_COMPLETE:
            return "STATE_CANCEL_COMPLETE";
        case STATE_CONNECT_ERROR:
            return "STATE_CONNECT_ERROR";
        default:
            return "UNKNOWN";
        }
    }

    private boolean isFinishedLocked() {
        int state = mStateLocked;
        return state == STATE_CANCEL_COMPLETE || state == STATE_CONNECT_ERROR
                || state == STATE_ABORTED || state == STATE_COMPLETED;
    }

    /**
     * Any state other than NO_CONNECTION_WITH_HEAD_UNIT counts as connected, including finished
     * and auto-maintenance states.
     */
    private boolean isHeadUnitConnectedLocked() {
        return mStateLocked != STATE_NO_CONNECTION_WITH_HEAD_UNIT;
    }

    /**
     * True only while an auto-maintenance request is in flight; the timeout handler uses it to
     * choose the failure path.
     */
    public boolean isAutoMainteLocked() {
        return mStateLocked == STATE_WAITING_AUTO_MAINTE_RESPONSE;
    }

    // -------------------------------------
    // Callbacks
    // -------------------------------------
    private final LpaCommunicator.HeadUnitStatusListener mHeadUnitStatusListener =
            new LpaCommunicator.HeadUnitStatusListener() {
        @Override
        public void onHeadUnitConnected(HeadUnitInfo info) {
            Log.v(TAG, "onHeadUnitConnected(): info(" + info + ")");
            // The communicator's head-unit callback is treated as the end of app authentication;
            // the session's own start comes from the public onHeadUnitConnected.
            onAppAuthenticationCompleted();
        }

        @Override
        public void onHeadUnitDisconnected(HeadUnitInfo info) {
            Log.v(TAG, "onHeadUnitDisconnected(): info(" + info + ")");
            // Stops any server transfer; state changes are left to the public
            // onHeadUnitDisconnected.
            mServerCommunicator.cancelUndergoingCommunication();
        }

        @Override
        public void onVinAvailable(String vin, HeadUnitInfo info) {
            Log.v(TAG, "HeadUnitStatusListener.onVinAvailable(): vin(" + vin + ") info(" + info + ")");
            // TODO Not implemented.
        }

        @Override
        public void onHeadUnitIdAvailable(String headUnitId, HeadUnitInfo info) {
            Log.v(TAG, "HeadUnitStatusListener.onHeadUnitIdAvailable(): headUnitId(" + headUnitId + ") info(" + info + ")");
            // TODO Not implemented.
        }
    };

    private final LpaCommunicator.LowLevelDataHandler mLowLevelDataHandler =
            new LpaCommunicator.LowLevelDataHandler() {
        // Binary data and plain messages are only logged here.
        @Override
        public int onBinaryDataReceived(int type, byte[] data) {
            Log.v(TAG, "onBinaryDataReceived(): type(" + type + ") data(" + data.length + " bytes)");
            return NOT_HANDLED;
        }

        @Override
        public boolean onMessageReceived(int messageType, int parameter) {
            Log.v(TAG, "onMessageReceived(): type(" + messageType + ") value(" + parameter + ")");
            return false;
        }

        @Override
        public int onCanDataReceived(int mode, long canClock, CanMessage[] messages) {
            if (LOGV) Log.v(TAG, "onCanDataReceived: type("
                    + mode + ")"
                    + ", date(" + canClock + ")"
                    + ", messages(" + messages.length + " items)");

            // Only mode 7 is accepted; any other mode is answered with NAK without touching the
            // state.
            if (mode != 7) {
                return NAK;
            }

            // ACK unless the manager reports that it could not build a request.
            return HelpNetManager.this.onCanDataReceived(messages)
                   ? ACK
                   : NAK;
        }
    };

    private final HelpnetLpaCommunicator.HelpnetLpaCommunicatorDelegate mLpaDelegate
            = new HelpnetLpaCommunicator.HelpnetLpaCommunicatorDelegate() {
        @Override
        public boolean onSendingLpapPacketNeeded(byte[] packet) {
            if (LOGV) Log.v(TAG, "onSendingLpapPacketNeeded(): packet("
                    + packet.length + " bytes)");
            // Forwards each outgoing packet to the external delegate and returns its answer to the
            // communicator.
            return mDelegate.onSendingLpapPacketNeeded(packet);
       }
    };

    /**
     * Maps server events for session requests onto the state machine; each callback locks mLock
     * inside the called method.
     */
    private final ServerCommunicator.Listener mServerListener = new ServerCommunicator.Listener() {
        @Override
        public void onRequestSent() {
            if (LOGV) Log.v(TAG, "onRequestSent");
            onServerRequestSent();
        }

        @Override
        public void onCommunicationFailed(String statusCode) {
            if (LOGV) Log.v(TAG, "onCommunicationFailed: statusCode(" + statusCode + ")");
            onServerCommunicationFailed(statusCode);
        }

        @Override
        public void onResponseReceived(String statusCode, byte[] responseData) {
            // The log line reads responseData.length, so a null body would throw here before
            // onServerResponseReceived runs.
            if (LOGV) Log.v(TAG, "onResponseReceived: statusCode(" + statusCode + "), responseData(" + responseData.length + " bytes)");
            onServerResponseReceived(statusCode, responseData);
        }
    };

    private final ServerCommunicator.Listener mAutoMainteListener = new ServerCommunicator.Listener() {
        @Override
        public void onRequestSent() {
            // Ignored, because onStartAutoMaintenance arms the timeout itself.
            if (LOGV) Log.v(TAG, "onRequestSent");
        }

        @Override
        public void onCommunicationFailed(String statusCode) {
            if (LOGV) Log.v(TAG, "onCommunicationFailed: statusCode(" + statusCode + ")");
            onAutoMainteCommunicationFailed(statusCode);
        }

        @Override
        public void onResponseReceived(String statusCode, byte[] responseData) {
            if (LOGV) Log.v(TAG, "onResponseReceived: statusCode(" + statusCode + "), responseData(" + responseData.length + " bytes)");
            onAutoMainteResponseReceived(statusCode, responseData);
        }
    };

    /**
     * Result of forwarding the server response to the head unit: ACK completes the session, and
     * any other code aborts, which keeps the error only in FORWARDING_SERVER_RESPONSE.
     */
    public LpaCommunicator.SendResultHandler mForwardServerResponseResultHandler =
            new LpaCommunicator.SendResultHandler() {
        @Override
        public void handleSendResult(int resultCode) {
            if (resultCode != LpaCommunicator.SEND_RESULT_ACK) {
                abort(ERROR_FORWARDING_SERVER_RESPONSE_FAILED);
            } else {
                complete();
            }
        }
    };

    private final ConnectingDialog.Listener mDialogListener = new ConnectingDialog.Listener() {
        @Override
        public void onCancelDecided() {
            // User cancel from the dialog. Its effect depends on whether a response is awaited or
            // a retry is pending; in other states nothing happens.
            mLock.lock();
            try {
                int state = mStateLocked;

                switch (state) {
                case STATE_WAITING_SERVER_RESPONSE:
                    // Only reserves the cancel. The session ends when the next failure or the
                    // timeout reaches onServerCommunicationFailed, but a response that arrives
                    // first is still forwarded.
                    mHandler.showDialog(DlgLay.LAY_CANCELING, getExecOnActivity(), null);
                    mIsCancelReserved = true;
                    break;
                case STATE_WAITING_TO_SEND_SERVER_REQUEST:
                    mHandler.unscheduleServerResponseTimeout();
                    // Ends at once as CANCEL_COMPLETE. The queued retry still fires, but
                    // retrySendingServerRequest then calls abort, which returns immediately in
                    // this finished state.
                    mStateLocked = STATE_CANCEL_COMPLETE;
                    mHandler.notifyStateChanged(state, mStateLocked);
                    mSendStatusCode = "T1T";
                    mHandler.notifyCancelCompleted(HelpNetManager.this, getExecOnActivity());

                    // TODO 実際には通信基盤を停止する
                    break;
                default:
                    // TODO ここにくるならエラー処理をする
                    break;
                }
            } finally {
                mLock.unlock();
            }
        }
    };

    // -------------------------------------
    // Handler
    // -------------------------------------
    private static final class HelpNetHandler extends Handler {
        /**
         * Receives every listener notification on this handler's thread, in the order the messages
         * were posted.
         */
        private final StateListener mListener;

        public HelpNetHandler(StateListener l) {
            mListener = l;
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case MSG_TYPE_STATE_CHANGED:
                mListener.onStateChanged(msg.arg1, msg.arg2);
                break;
            case MSG_TYPE_ABORTED:
                mListener.onAborted(msg.arg1, msg.arg2);
                break;
            case MSG_TYPE_COMPLETED:
                mListener.onCompleted(msg.arg1);
                break;
            case MSG_TYPE_RETRY_SERVER_REQUEST:
                // msg.obj carries the manager for every message that needs to call back into it.
                HelpNetManager manager = (HelpNetManager) msg.obj;
                manager.retrySendingServerRequest();
                break;
            case MSG_TYPE_TIMEOUT_SERVER_RESPONSE:
                manager = (HelpNetManager) msg.obj;
                // An in-flight auto-maintenance request fails without retry; otherwise the session
                // failure path decides between retry, cancel and abort.
                if (manager.isAutoMainteLocked()) {
                    manager.onAutoMainteCommunicationFailed("T2T");
                } else {
                    manager.onServerCommunicationFailed("T2T");
                }
                break;
            case MSG_TYPE_SHOW_DIALOG:
                // The map keys match those written by showDialog.
                Map<String, Object> param = castToMap(msg.obj);
                DlgLay lay = (DlgLay)param.get("lay_no");
                ExecOnActivity eoa = (ExecOnActivity)param.get("eoa");
                ConnectingDialog.Listener listener = (ConnectingDialog.Listener)param.get("listener");
                if (eoa != null) {
                    eoa.showDialog(lay, listener);
                }
                break;
            case MSG_TYPE_CLOSE_DIALOG:
                manager = (HelpNetManager) msg.obj;
                // Skipped after a disconnect, so a session that ended while the delay ran is not
                // moved to ABORTED.
                if (manager.isHeadUnitConnected()) {
                    manager.changeStateToAbort();
                }
                break;
            case MSG_TYPE_AUTOMAINTE_FAILED:
                mListener.onAutoMainteFailed();
                break;
            default:
                throw new AssertionError("Unknown message type: " + msg.what);
            }
        }

        /**
         * Unchecked cast; showDialog is the only code that posts this message type, with a
         * Map<String, Object>.
         */
        private Map<String, Object> castToMap(Object obj) {
            return (Map<String, Object>) obj;
        }

        /**
         * Posted rather than called directly, so listeners run after the lock is released and see
         * old and new states in arg1 and arg2.
         */
        public void notifyStateChanged(int oldState, int newState) {
            obtainMessage(MSG_TYPE_STATE_CHANGED, oldState, newState).sendToTarget();
        }

        /**
         * arg1 carries the error code and arg2 the state before the abort, matching onAborted's
         * parameters.
         */
        public void notifyAborted(int error, int state, ExecOnActivity eoa) {
            obtainMessage(MSG_TYPE_ABORTED, error, state).sendToTarget();
        }

        /**
         * arg2 is -1 and is not read by handleMessage.
         */
        public void notifyCompleted(int oldState) {
            obtainMessage(MSG_TYPE_COMPLETED, oldState, -1).sendToTarget();
        }

        /**
         * Delays the retry by WAITING_TIME_TO_RETRY_SERVER_REQUEST; the manager travels in
         * msg.obj.
         */
        public void scheduleRetryServerRequest(HelpNetManager manager) {
            sendMessageDelayed(obtainMessage(MSG_TYPE_RETRY_SERVER_REQUEST, manager),
                    WAITING_TIME_TO_RETRY_SERVER_REQUEST);
        }

        public void unscheduleRetryServerRequest() {
             // Removes every pending retry message for this handler.
             removeMessages(MSG_TYPE_RETRY_SERVER_REQUEST);
        }

        public void scheduleServerResponseTimeout(HelpNetManager manager) {
            // Arms the response timeout; a second call without unscheduling queues a second
            // message.
            sendMessageDelayed(obtainMessage(MSG_TYPE_TIMEOUT_SERVER_RESPONSE, manager),
                    WAITING_TIME_TO_RECEIVE_SERVER_RESPONSE);
        }

        public void unscheduleServerResponseTimeout() {
            // Removes every pending timeout message for this handler.
            removeMessages(MSG_TYPE_TIMEOUT_SERVER_RESPONSE);
        }

        /**
         * Covers retries and timeouts only; queued dialog and close-dialog messages stay.
         */
        public void unscheduleAllEvent() {
            unscheduleRetryServerRequest();
            unscheduleServerResponseTimeout();
        }

        public void showDialog(
                DlgLay lay, ExecOnActivity eoa, ConnectingDialog.Listener listener) {
            // Nothing is posted without an activity, so dialogs requested before setExecOnActivity
            // are not queued.
            if (eoa == null) {
                return;
            }

            Map<String, Object> param = new HashMap<String, Object>();
            param.put("lay_no", lay);
            param.put("listener", listener);
            param.put("eoa", eoa);
            // The dialog is shown later on this handler's thread, never directly from the caller.
            obtainMessage(MSG_TYPE_SHOW_DIALOG, param).sendToTarget();
        }

        public void notifyCancelCompleted(HelpNetManager manager, ExecOnActivity eoa) {
            // Shows the canceled dialog now and posts MSG_TYPE_CLOSE_DIALOG after
            // WAITING_TIME_TO_CANCEL_DIALOG.
            showDialog(DlgLay.LAY_CANCELED, eoa, null);
            sendMessageDelayed(obtainMessage(MSG_TYPE_CLOSE_DIALOG, manager), WAITING_TIME_TO_CANCEL_DIALOG);
        }

        public void notifyConnectError(HelpNetManager manager, ExecOnActivity eoa) {
            // Shows the failed dialog now and posts MSG_TYPE_CLOSE_DIALOG after
            // WAITING_TIME_TO_ERROR_DIALOG.
            showDialog(DlgLay.LAY_CONNECT_FAILED, eoa, null);
            sendMessageDelayed(obtainMessage(MSG_TYPE_CLOSE_DIALOG, manager), WAITING_TIME_TO_ERROR_DIALOG);
        }

        public void notifyAutoMainteFailed() {
            // Posted so onAutoMainteFailed runs on the handler thread, outside mLock.
            obtainMessage(MSG_TYPE_AUTOMAINTE_FAILED).sendToTarget();
        }
    }

    // -------------------------------------
    // Constants
    // -------------------------------------
    /**
     * アプリ認証に失敗したことを表すエラーコード。
     */
    public static final int ERROR_APP_AUTHENTICATION_FAILED = 1;

    /**
     * 一定時間のうち、CANデータを一度も受信しなかったことを表すエラーコード。
     */
    public static final int ERROR_NO_CAN_DATA_RECEIVED = 3;

    /**
     * 不正なCANデータを受信したことを表すエラーコード。
     *
     * これは、受信したCANデータから、サーバへ送信するためのデータ列を生成する際に、
     * 何らかの不正が見つかった場合を意味する。
     */
    public static final int ERROR_INVALID_CAN_DATA_RECEIVED = 4;

    /**
     * サーバとの通信状態の異常を表すエラーコード。
     *
     * サーバへのリクエストの送信に失敗した場合や、応答の受信に失敗した場合に発生。
     */
    public static final int ERROR_SERVER_COMMUNICATION_FAILED = 5;

    /**
     * サーバの応答をヘッドユニットに転送する処理の失敗を表すエラーコード。
     */
    public static final int ERROR_FORWARDING_SERVER_RESPONSE_FAILED = 6;

    /**
     * 不正な状態遷移を表すエラーコード。
     */
    public static final int ERROR_UNEXPECTED_STATE_TRANSITION = 7;

    /**
     * 自動点検時のサーバとの通信状態の異常を表すエラーコード。
     */
    public static final int ERROR_AUTO_MAINTE_COMMUNICATION_FAILED = 8;

    public static final String MAINTE_DBG_URL = "http://web02.debug.example:49155/";
    public static final String SERVER_DBG_URL = "http://web02.debug.example:49155/";

    public static final String SERVER_URL_FALLBACK_FOR_RELEASE = "http://taldevo.helpnet.jp/emg_packet_isp/emg_packet_isp.jsp";

    /**
     * Returned by getServerUrl when no help URL is stored; it is a non-final public static field,
     * so other code may reassign it.
     */
    public static String SERVER_URL_FALLBACK = "http://taldevo.helpnet.jp/emg_packet_isp/emg_packet_isp.jsp";
    /**
     * Returned by getMainteUrl when no maintenance URL is stored; it is also a non-final public
     * static field.
     */
    public static String MAINTE_URL_FALLBACK = "http://taldevo.helpnet.jp/emg_packet_isp/emg_packet_isp.jsp";

}
