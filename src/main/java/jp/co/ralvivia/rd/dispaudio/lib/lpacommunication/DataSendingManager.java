/*
 * Tracks outgoing LPA payloads by sequence number until a reply settles them. A send hands the
 * payload, or each part in order, to the delegate at once, stores it under its sequence number and
 * starts a retry timer on a Handler bound to the main looper. Each timer expiry resends the
 * payload. complete, called with the reply for that number, stops the timer and reports ACK or
 * NAK. After five deliveries with no reply, the entry is dropped and NO_REPLY is reported. Every
 * result reaches its SendResultHandler through the main-looper handler, and the map is guarded by
 * this object's lock.
 */
package jp.co.ralvivia.rd.dispaudio.lib.lpacommunication;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.HashMap;
import java.util.Map;

/**
 * For managing data sending.
 * 
 * @hide
 */
class DataSendingManager {

    /**
     * Keyed by the byte sequence number, so at most 256 sends can be outstanding; a new send with
     * a number already in use replaces the old entry.
     */
    private final Map<Byte, PendingSend> pending = new HashMap<Byte, PendingSend>();

    private final Delegate delegate;

    private final SendHandler handler;

    public DataSendingManager(Delegate delegate) {
        if (delegate == null) {
            throw new NullPointerException();
        }

        // Timers and result callbacks always run on the main thread, whatever thread calls send or
        // complete.
        this.handler = new SendHandler(Looper.getMainLooper());
        this.delegate = delegate;
    }

    public synchronized void failAll() {
        // Clearing the handler also drops result messages already posted but not yet handled.
        // After that, every tracked send with a handler gets a failure result (no reply).
        handler.removeCallbacksAndMessages(null);

        for (PendingSend item : pending.values()) {
            if (item.resultHandler != null) {
                handler.postResult(item.resultHandler, LpaCommunicator.SEND_RESULT_NO_REPLY);
            }
        }

        pending.clear();
    }

    public synchronized void cancelAll() {
        // Unlike failAll, this drops pending sends without reporting any result.
        handler.removeCallbacksAndMessages(null);
        pending.clear();
    }

    /**
     * Start sending the response to given sequence #.
     * 
     * @param sequenceNo
     *            The sequence # of response to send.
     * @param payload
     *            The data payload to be sent.
     * @param timeout
     *            Retry interval with milliseconds.
     * @param resultHandler
     *            Notified when sending result is determined.
     * @return true if the response message sending started successfully.
     */
    public boolean send(byte sequenceNo, byte[] payload, long timeout,
	                    LpaCommunicator.SendResultHandler resultHandler) {
        // A null payload is refused before anything is tracked, and no result is posted.
        if (payload == null) {
            return false;
        }

        return enqueue(new PendingSend(sequenceNo, payload, null, timeout, resultHandler));
    }

    public boolean sendParts(byte sequenceNo, byte[][] payloadParts, long timeout,
                             LpaCommunicator.SendResultHandler resultHandler) {
        // A null or empty part array is refused the same way.
        if (payloadParts == null || payloadParts.length == 0) {
            return false;
        }

        return enqueue(new PendingSend(sequenceNo, null, payloadParts, timeout, resultHandler));
    }

    private synchronized boolean enqueue(PendingSend pendingSend) {
        byte sequenceNo = pendingSend.seqNo;
        // Removing an earlier entry with the same number leaves its timer queued. When that timer
        // fires, onRetryTimeout finds the entry stale and reports NO_REPLY for the old send.
        pending.remove(pendingSend.seqNo); // catch multiple enqueuing

        // If the first delivery fails, false is returned and nothing is tracked, so no result is
        // ever posted for this send; any older entry with the same number stays removed.
        if (!deliverPayload(pendingSend)) {
            return false;
        }

        pending.put(sequenceNo, pendingSend);
        handler.scheduleMessage(pendingSend);

        return true;
    }

    private synchronized void onRetryTimeout(PendingSend pendingSend) {
        // A timer whose entry was replaced by a newer send with the same number is stale, but its
        // own sender still gets NO_REPLY.
        if (pendingSend != pending.get(pendingSend.seqNo)) {
            if (pendingSend.resultHandler != null) {
                handler.postResult(pendingSend.resultHandler, LpaCommunicator.SEND_RESULT_NO_REPLY);
            }
            return;
        }

        // retryCount counts deliveries including the first. With a 1000 ms timeout, deliveries
        // happen at 0, 1, 2, 3 and 4 s, and NO_REPLY is posted at about 5 s.
        if (pendingSend.getRetryCount() >= 5) {
            // failed
            pending.remove(pendingSend.seqNo);
            if (pendingSend.resultHandler != null) {
                handler.postResult(pendingSend.resultHandler, LpaCommunicator.SEND_RESULT_NO_REPLY);
            }
            return;
        }

        // The result of a retry delivery is ignored, and the timer is rescheduled either way.
        deliverPayload(pendingSend);
        handler.scheduleMessage(pendingSend);
    }

    /**
     * For parts, delivery stops at the first part the delegate rejects, and every retry resends
     * all parts from the first. The finally block counts the attempt even when delivery fails or
     * the delegate throws.
     */
    private boolean deliverPayload(PendingSend pendingSend) {
        try {
            if (pendingSend.payload != null) {
                return delegate.onSendingPayloadRequired(pendingSend.payload);
            }

            for (byte[] payloadPart : pendingSend.payloadParts) {
                if (!delegate.onSendingPayloadRequired(payloadPart)) {
                    return false;
                }
            }
            return true;
        } finally {
            pendingSend.incrementRetryCount();
        }
    }

    public synchronized void complete(byte sequenceNo, boolean acknowledged) {
        // An unknown number, such as a late or duplicate reply, is ignored.
        PendingSend pendingSend = pending.remove(sequenceNo);
        if (pendingSend == null) {
            return;
        }

        // The timer is cancelled so that no retry follows the reply.
        handler.cancelMessage(pendingSend);

        if (pendingSend.resultHandler != null) {
            // Result codes are ACK, NAK, and NO_REPLY for failure, which is posted elsewhere.
            int result = acknowledged ? LpaCommunicator.SEND_RESULT_ACK : LpaCommunicator.SEND_RESULT_NAK;
            handler.postResult(pendingSend.resultHandler, result);
        }
    }

    public interface Delegate {
        public boolean onSendingPayloadRequired(byte[] payload);
    }

    private class SendHandler extends Handler {

        public SendHandler(Looper mainLooper) {
            super(mainLooper);
        }

        @Override
        public void handleMessage(Message msg) {
            // Code 1 carries a PendingSend for a retry timeout; code 2 carries a SendResultHandler
            // with the result code in arg1.
            switch (msg.what) {
            case 1:
                onRetryTimeout((PendingSend)msg.obj);
                break;
            case 2:
                int sendResult = msg.arg1;
                ((LpaCommunicator.SendResultHandler)msg.obj).handleSendResult(sendResult);
                break;
            default:
                throw new AssertionError();
            }
        }

        public void cancelMessage(PendingSend item) {
            // Messages are matched by object identity, so only this entry's timer is removed, not
            // that of another send with the same number.
            removeMessages(1, item);
        }

        public void scheduleMessage(PendingSend item) {
            Message msg = obtainMessage(1, item);
            sendMessageDelayed(msg, item.timeoutMillis);
        }

        public void postResult(LpaCommunicator.SendResultHandler callback, int result) {
            obtainMessage(2, result, 0, callback).sendToTarget();
        }
    }

    /**
     * Exactly one of payload and payloadParts is set, depending on whether send or sendParts
     * created the entry.
     */
    private static class PendingSend {

        public final byte seqNo;

        public final byte[] payload;

        public final byte[][] payloadParts;

        public final long timeoutMillis;

        public final LpaCommunicator.SendResultHandler resultHandler;

        private int retryCount = 0;

        public PendingSend(byte seqNo, byte[] payload, byte[][] payloadParts, long timeout,
                           LpaCommunicator.SendResultHandler resultHandler) {
            this.seqNo = seqNo;
            this.payload = payload;
            this.payloadParts = payloadParts;
            this.timeoutMillis = timeout;
            this.resultHandler = resultHandler;
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            // The sequence number prints unsigned, so byte -1 shows as 255. Parts list each length
            // in turn, for example <seqNo=3,payload=10 20 bytes>.
            sb.append("<seqNo=").append(seqNo & 0xFF).append(",payload=");
            if (payload != null) {
                sb.append(payload.length).append(" bytes");
            } else {
                for (byte[] item : payloadParts) {
                    sb.append(item.length).append(' ');
                }
                sb.append("bytes");
            }
            sb.append(">");
            return sb.toString();
        }

        public int getRetryCount() {
            return retryCount;
        }

        public int incrementRetryCount() {
            return ++retryCount;
        }
    }
}
