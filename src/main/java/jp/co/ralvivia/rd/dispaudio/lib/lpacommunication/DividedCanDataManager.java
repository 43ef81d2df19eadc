/*
 * Reassembles CAN data of type 7 that arrives as several fragments under one sequence number;
 * every other type passes through unchanged. The first fragment must contain HELPNET_E_ID and end
 * with HELPNET_P_NO, whose number sets how many HELPNET_P_TIM entries to expect. Each later
 * fragment must start with HELPNET_P_TIM and end with HELPNET_P_DEF. reassemble returns null while
 * waiting, then the joined messages once enough HELPNET_P_TIM entries have arrived. If 800 ms pass
 * without the next fragment, the partial data is dropped and the listener is told the sequence
 * number.
 */
package jp.co.ralvivia.rd.dispaudio.lib.lpacommunication;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * For managing the fragments CAN data which is received in loose sequence.
 * 
 * @hide
 */
class DividedCanDataManager {

    private final Map<Byte, PartialMessage> pendingParts = new HashMap<Byte, PartialMessage>();
    
    private final Listener listener;

    private final TimeoutHandler timeoutHandler;

    public DividedCanDataManager(Listener listener) {
        if (listener == null) {
            throw new NullPointerException();
        }

        // Handler() binds to the constructing thread's Looper, so this object must be created on a
        // thread that has one, and timeouts run on that thread.
        this.timeoutHandler = new TimeoutHandler();
        this.listener = listener;
    }

    public synchronized void clearAll() {
        timeoutHandler.removeCallbacksAndMessages(null);
        pendingParts.clear();
    }

    /**
     * Add the CAN data. 
     * @param canData
     * @param sequenceNo Sequence # to identify the segment which the CAN data belongs to.
     * @param canDataType Type of CAN data.
     * @return a completed CAN data if given argument completes the CAN data, 
     *         or null if waiting the successive fragments. 
     */
    public synchronized CanMessage[] reassemble(CanMessage[] canData, byte sequenceNo, int canDataType) {
        // Null or empty input is returned as is, without touching pending state.
        if (canData == null || canData.length == 0) {
            return canData;
        }

        if (canDataType != 7) {
            return canData;
        }

        PartialMessage partial = pendingParts.get(sequenceNo);
        // A fragment that fails the first-part checks is returned unchanged and nothing is stored,
        // so later fragments with that number are also checked as first parts.
        if (partial == null) { // first fragment
            CanMessage trailer = canData[canData.length - 1];
            if (indexOfMessage(canData, "HELPNET_E_ID") < 0 || !"HELPNET_P_NO".equals(trailer.getName())) {
                Log.w("DividedCanDataManager", "LPA communicator detects received CAN" //
                                             + " data (sequence #" + sequenceNo + ") is invalid" //
                                             + " as first part of HELPNET");
                return canData;
            }

            // The count starts at 0, and HELPNET_P_TIM entries inside this first fragment are not
            // counted. With HELPNET_P_NO = 3, three HELPNET_P_TIM entries must arrive in later
            // fragments; a value of 0 still waits for one valid later fragment.
            int currentCount = trailer.getNumberData().intValue();
            partial = new PartialMessage(canDataType, sequenceNo, currentCount, canData);
            pendingParts.put(sequenceNo, partial);
            timeoutHandler.scheduleTimeout(partial);
            return null;

        } else { // later part

            // The timer is cancelled before the checks, so a rejected fragment also ends the wait
            // with no timeout.
            timeoutHandler.cancelTimeout(partial);

            if (!"HELPNET_P_TIM".equals(canData[0].getName())
             || !"HELPNET_P_DEF".equals(canData[canData.length - 1].getName())) {
                Log.w("DividedCanDataManager", "LPA communicator detects received CAN" //
                                             + " data (sequence #" + sequenceNo + ") is invalid" //
                                             + " as divided data of HELPNET");
                // The whole partial is discarded and only this fragment is returned; the listener
                // is not notified.
                pendingParts.remove(sequenceNo);
                return canData;
            }

            partial.append(canData);

            // Completion uses >=, so a fragment carrying more HELPNET_P_TIM entries than needed
            // still completes. The result holds all fragments in arrival order.
            if (partial.currentCount >= partial.totalCount) {
                // completed
                pendingParts.remove(sequenceNo);
                return partial.canData.toArray(new CanMessage[partial.canData.size()]);
            }

            // Each accepted fragment restarts the full 800 ms wait.
            timeoutHandler.scheduleTimeout(partial);
            return null;
        }
    }

    /**
     * Any pending timer is left queued. When it fires, onTimeout finds no entry and returns
     * quietly, so the listener is not told.
     */
    public synchronized void discard(byte sequenceNo) {
        pendingParts.remove(sequenceNo);
    }

    private synchronized void onTimeout(PartialMessage partial) {
        // The identity check makes a timer for an entry that has since been removed do nothing.
        if (partial != pendingParts.get(partial.sequenceNo)) {
            return;
        }

        pendingParts.remove(partial.sequenceNo);
        // Runs on the handler's thread with this object's lock held.
        listener.onTiredOfWaiting(partial.sequenceNo);
    }

    public interface Listener {
        public void onTiredOfWaiting(byte sequenceNo);
    }

    private class TimeoutHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            // Other message codes are ignored.
            switch (msg.what) {
            case 1:
                onTimeout((PartialMessage)msg.obj);
                break;
            }
        }

        public void scheduleTimeout(PartialMessage partial) {
            Message msg = obtainMessage(1, partial);
            sendMessageDelayed(msg, 800);
        }

        public void cancelTimeout(PartialMessage pendingMsg) {
            // Removes only timers whose obj is this same PartialMessage.
            removeMessages(1, pendingMsg);
        }
    }
    
    private static class PartialMessage {

        public final int canDataType;

        public final byte sequenceNo;

        public int currentCount;

        public final int totalCount;

        public final List<CanMessage> canData;

        public PartialMessage(int canDataType, byte sequenceNo, int totalPositionCount,
                              CanMessage[] firstCanData) {
            this.canDataType = canDataType;
            this.sequenceNo = sequenceNo;
            this.currentCount = 0;
            this.totalCount = totalPositionCount;
            // The input array is copied into a growable list so that later fragments can be
            // appended to it.
            this.canData = new ArrayList<CanMessage>(Arrays.asList(firstCanData));
        }

        public void append(CanMessage[] lastCanData) {
            int addedCount = 0;
            // Only entries named HELPNET_P_TIM count, so a fragment holding two of them raises the
            // count by 2.
            for (CanMessage positionHeader : lastCanData) {
                if ("HELPNET_P_TIM".equals(positionHeader.getName())) {
                    ++addedCount;
                }
            }

            this.currentCount += addedCount;
            this.canData.addAll(Arrays.asList(lastCanData));
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append("{ canDataType=").append(canDataType)
              .append(", sequenceNo=").append(sequenceNo)
              .append(", currentPositionCount=").append(currentCount)
              .append(", totalPositionCount=").append(totalCount)
              .append(", canData=").append(canData.size()).append("items }");
            return sb.toString();
        }
    }

    /**
     * Linear search by name. It returns the first match, or -1 for null input or no match.
     */
    private static int indexOfMessage(CanMessage[] messages, String id) {
        if (messages == null || id == null) {
            return -1;
        }

        for (int i = 0, len = messages.length; i < len; ++i) {
            if (id.equals(messages[i].getName())) {
                return i;
            }
        }
        return -1;
    }
}
