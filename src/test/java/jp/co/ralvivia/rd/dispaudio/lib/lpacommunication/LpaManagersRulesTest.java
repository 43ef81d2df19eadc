/*
 * Checks the communicator's helpers on their own. DividedCanDataManager holds the parts of a
 * divided CAN report until they are all in, and passes the number of a timed-out report to its
 * callback. DataSendingManager sends and resends payloads through a sender that can refuse them,
 * and reports each send's result to its handler. MessagePool recycles holders, and
 * MultiSourceSignal takes one value from the first live source among several, held in a
 * PermanentDataStore. Timers run on the main looper, which idle advances, and heard collects the
 * callbacks in order.
 */
package jp.co.ralvivia.rd.dispaudio.lib.lpacommunication;

import static jp.co.ralvivia.rd.dispaudio.lib.lpacommunication.LpapRulesTest.bytes;
import static jp.co.ralvivia.rd.dispaudio.lib.lpacommunication.LpapRulesTest.hex;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.util.SparseArray;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Reassembly of divided CAN data, resends, the holder pool and the vehicle-info definitions' rules. */
@RunWith(RobolectricTestRunner.class)
public class LpaManagersRulesTest {

    /**
     * VSP carries C_VSP and NAVI carries C_DIST_NUM in the multi-source check.
     */
    private static final int VSP = 0x12F85050, NAVI = 0x12F95955;

    private final List<Object> heard = new ArrayList<>();

    @Test
    public void dividedReportIsHeldUntilEveryPositionArrivesAndDroppedWhenOutOfShape() {
        // The callback receives the number of a report whose parts stopped arriving.
        DividedCanDataManager manager = new DividedCanDataManager(heard::add);
        // A first part has E_ID and P_NO, here 2 positions; each position part carries P_TIM and
        // P_DEF.
        CanMessage[] first = {named("HELPNET_E_ID", 0), named("HELPNET_P_NO", 2)};
        CanMessage[] position = {named("HELPNET_P_TIM", 0), named("HELPNET_P_DEF", 1)};
        CanMessage[] noEid = {named("HELPNET_P_NO", 2)};
        CanMessage[] noDef = {named("HELPNET_P_TIM", 0)};

        // Other data types, and a first part without E_ID, are handed on as they are.
        assertSame(first, manager.reassemble(first, (byte) 1, 1));
        assertSame(noEid, manager.reassemble(noEid, (byte) 1, 7));

        // Two positions: held until the second, then every part in arrival order.
        assertNull(manager.reassemble(first, (byte) 1, 7));
        assertNull(manager.reassemble(position, (byte) 1, 7));
        CanMessage[] all = manager.reassemble(position, (byte) 1, 7);
        assertEquals(Arrays.asList(first[0], first[1], position[0], position[1], position[0], position[1]), Arrays.asList(all));

        // A later part out of shape drops what was held: the next part is taken as a first part.
        assertNull(manager.reassemble(first, (byte) 2, 7));
        assertSame(noDef, manager.reassemble(noDef, (byte) 2, 7));
        // With nothing held, a position part is not a first part and is handed on as well.
        assertSame(position, manager.reassemble(position, (byte) 2, 7));

        // 800 ms between parts, counted again from each part; a discarded one times out silently.
        assertNull(manager.reassemble(first, (byte) 3, 7));
        idle(600);
        assertNull(manager.reassemble(position, (byte) 3, 7));
        assertNull(manager.reassemble(first, (byte) 4, 7));
        manager.discard((byte) 4);
        idle(600);
        assertEquals(Collections.emptyList(), heard);
        idle(200);
        assertEquals(Arrays.asList((byte) 3), heard);
    }

    @Test
    public void partsResendFromTheFirstAndReplacedFailedOrCancelledSendsEndAsTheirRulesSay() {
        List<String> out = new ArrayList<>();
        boolean[] refuseTwo = {true};
        DataSendingManager manager = new DataSendingManager(payload -> {
            out.add(hex(payload));
            // Refuses payloads whose first byte is 2 while the flag is set, so the second part
            // fails.
            return !(refuseTwo[0] && payload[0] == 2);
        });

        // A refused part stops the attempt; a first attempt refused is neither retried nor reported.
        assertFalse(manager.sendParts((byte) 1, new byte[][] {bytes(1), bytes(2), bytes(3)}, 800, r -> heard.add("parts " + r)));
        idle(5000);
        assertEquals(Arrays.asList("01", "02"), out);

        refuseTwo[0] = false;
        out.clear();
        assertTrue(manager.sendParts((byte) 1, new byte[][] {bytes(1), bytes(2)}, 800, r -> heard.add("parts " + r)));
        idle(800);
        // After 800 ms with no reply, the whole set is sent again from part 1.
        assertEquals(Arrays.asList("01", "02", "01", "02"), out);

        // The same number again: the send it replaced fails at its next timeout.
        assertTrue(manager.send((byte) 1, bytes(9), 800, r -> heard.add("new " + r)));
        idle(800);
        manager.complete((byte) 1, true);
        // idle(0) runs the result callbacks already posted to the looper.
        idle(0);
        assertEquals(Arrays.asList("parts " + LpaCommunicator.SEND_RESULT_NO_REPLY, "new " + LpaCommunicator.SEND_RESULT_ACK), heard);

        // On a lost link every send fails at once; on release they end unheard. Neither is resent.
        heard.clear();
        manager.send((byte) 2, bytes(2), 800, r -> heard.add("two " + r));
        // failAll reports NO_REPLY at once, so the later complete finds nothing to report.
        manager.failAll();
        manager.complete((byte) 2, true);
        idle(0);
        assertEquals(Arrays.asList("two " + LpaCommunicator.SEND_RESULT_NO_REPLY), heard);
        manager.send((byte) 3, bytes(3), 800, r -> heard.add("three " + r));
        // cancelAll drops the send with no report, and no resend follows within 5 s.
        manager.cancelAll();
        out.clear();
        idle(5000);
        assertEquals(Arrays.asList("two " + LpaCommunicator.SEND_RESULT_NO_REPLY), heard);
        assertEquals(Collections.emptyList(), out);
    }

    @Test
    public void poolKeepsTenEmptiedHolders() {
        List<MessagePool> held = new ArrayList<>();
        for (int n = 0; n < 20; n++) {
            held.add(MessagePool.obtain(n, null, null));
        }
        for (MessagePool holder : held) {
            // Twenty holders are recycled, but the pool keeps only the first ten.
            holder.recycle();
        }
        // The pool hands back the last holder it kept first, so holders 9 down to 0 come back in
        // that order, each with first cleared.
        for (int n = 9; n >= 0; n--) {
            MessagePool holder = MessagePool.obtain();
            assertSame(held.get(n), holder);
            assertNull(holder.first);
        }
        // With the pool empty, obtain makes a new holder.
        assertFalse(held.contains(MessagePool.obtain()));
    }

    @Test
    public void multiSourceInfoTakesTheFirstLiveSourceAndIdsAreChecked() throws Exception {
        // Info ID 152 with two sources in order: VSP first, NAVI second.
        MultiSourceSignal speed = new MultiSourceSignal(152, 2, new JSONObject("{\"source\":["
                + "{\"messageId\":" + VSP + ",\"signalName\":\"C_VSP\"},{\"messageId\":" + NAVI + ",\"signalName\":\"C_DIST_NUM\"}]}"));
        PermanentDataStore store = new PermanentDataStore(RuntimeEnvironment.getApplication(), "MULTI");
        try {
            // Only the second source has ever been heard.
            SparseArray<CanMessageRecord> batch = store.storeMessages(100000, numbers(NAVI, 7));
            // buildInfo with a batch reads that batch; buildInfo(store) reads what the store
            // keeps.
            assertEquals(7, speed.buildInfo(100000, batch, store).intValue());
            assertEquals(7, speed.buildInfo(store).intValue());

            batch = store.storeMessages(100000, numbers(VSP, 60));
            assertEquals(60, speed.buildInfo(100000, batch, store).intValue());

            // The first source, heard under 30 s ago, keeps the second out; past 30 s it gives way.
            batch = store.storeMessages(125000, numbers(NAVI, 8));
            // 125000 - 100000 is 25 s since VSP, under 30 s, so NAVI's value gives nothing and the
            // stored 60 stays.
            assertNull(speed.buildInfo(125000, batch, store));
            assertEquals(60, speed.buildInfo(store).intValue());
            batch = store.storeMessages(131000, numbers(NAVI, 9));
            // 131000 - 100000 is 31 s, so NAVI's 9 is taken and stored with its time, 131000.
            assertEquals(9, speed.buildInfo(131000, batch, store).intValue());
            VehicleInfo stored = speed.buildInfo(store);
            assertEquals(9, stored.intValue());
            assertEquals(131000, stored.getTime());
        } finally {
            // Closed in the finally block, so the store named MULTI is closed even when an
            // assertion fails.
            store.close();
        }

        // Both groups are refused with IllegalArgumentException, as is a multi-source signal with
        // no sources below.
        for (String group : new String[] {"{\"id\":0,\"infoIds\":[80]}", "{\"id\":-2,\"infoIds\":[80,0]}"}) {
            try {
                new VehicleInfoGroup(new JSONObject(group));
                fail(group);
            } catch (IllegalArgumentException expected) {
            }
        }
        try {
            new MultiSourceSignal(0, 2, new JSONObject("{\"source\":[]}"));
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    private static CanMessage named(String name, int value) {
        // With ID 0 the manager can go only by the name.
        return CanMessage.createCanMessage(0, name, CanMessage.DATA_TYPE_NUMBER, value);
    }

    private static List<CanMessage> numbers(int canId, long value) {
        return Collections.singletonList(CanMessage.createCanMessage(canId, null, CanMessage.DATA_TYPE_NUMBER, value));
    }

    private static void idle(long millis) {
        // idleFor moves the looper clock forward and runs each task due by then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
