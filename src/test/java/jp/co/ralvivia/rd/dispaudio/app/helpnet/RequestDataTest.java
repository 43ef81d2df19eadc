/*
 * Checks how RequestData turns CAN messages into a form-encoded report body, and when it refuses
 * to build one. report builds a complete, valid message list, and with and insert edit it in place
 * to make one case per check. fields decodes the body into name and value pairs. A rejected report
 * shows up as null data. Message order matters: the report fields and SRS signal messages come
 * first, then P_NO, then each position's P_TIM and its values.
 */
package jp.co.ralvivia.rd.dispaudio.app.helpnet;

import static java.nio.charset.StandardCharsets.US_ASCII;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jp.co.ralvivia.rd.dispaudio.lib.lpacommunication.CanMessage;
import jp.co.ralvivia.rd.dispaudio.lib.lpacommunication.CanSignal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules RequestData builds the report body by, from CAN messages as the library hands them over. */
@RunWith(RobolectricTestRunner.class)
public class RequestDataTest {

    /**
     * These are the message ids the report is built from; E_ADR + 1 and M_ADR + 1 are used as the
     * second parts of those addresses. The two small ids carry SRS signal maps rather than single
     * values.
     */
    static final int E_ID = 0x99F10001, SQ_NO = 0x99F10002, E_TIM = 0x99F10003, U_INF = 0x99F10004, TEL = 0x99F10005,
            U_ID = 0x99F10006, S_ID = 0x99F10007, T_TYPE = 0x99F10008, D_TYPE = 0x99F10009, C_TYPE = 0x99F1000A,
            P_KIND = 0x99F1000B, E_ADR = 0x99F1000E, M_ADR = 0x99F10011, R_KIND = 0x99F10013, UNIT = 0x99F10019,
            DTUM = 0x99F1001A, FORM = 0x99F1001B, P_NO = 0x99F1001C, P_TIM = 0x99F1001D, P_LAT = 0x99F1001E,
            P_LON = 0x99F1001F, P_FM = 0x99F10025, P_DIR = 0x99F10026, P_SPD = 0x99F10027, P_DEF = 0x99F10028,
            SRS_039 = 0x039, SRS_305 = 0x305;
    static final long TIME = 1700000000000L; // 2023-11-14T22:13:20 UTC, 2023-11-15T07:13:20+09:00

    /** An emergency report of the given call type, fields before P_NO, then one position. */
    static List<CanMessage> report(int eId, String cType) {
        // Latitude and longitude are given in milliseconds of arc: 35*3600000 + 40*60000 + 30120 =
        // 128430120 is 35°40'30.120", which is sent as N35.40.30.12. In degree form, 128430120 /
        // 3600000 = 35.675033°, and 35.675033 × 131072 ≈ 4675997 = 0x47599D.
        return new ArrayList<CanMessage>(Arrays.asList(
                num(E_ID, eId), num(SQ_NO, 1), time(E_TIM, TIME), str(TEL, "09012345678"), str(U_ID, "U1"),
                num(S_ID, 101), str(T_TYPE, "1"), str(D_TYPE, "1"), str(C_TYPE, cType), num(R_KIND, 1),
                str(UNIT, "0"), str(DTUM, "1"), str(FORM, "1"),
                sig(SRS_039, "SRS_CDS_FRONT", 1, "SRS_CDS_SIDE", 0),
                sig(SRS_305, "SRS_DR_BELT_STATUS", 1, "SRS_PS1_BELT_STATUS", 0, "SRS_PS_OCCUPIED", 1),
                num(P_NO, 1), time(P_TIM, TIME + 5000), num(P_LAT, 35 * 3600000L + 40 * 60000 + 30120),
                num(P_LON, 139 * 3600000L + 45 * 60000 + 10500), num(P_DIR, 90), num(P_SPD, 40), num(P_DEF, 1)));
    }

    static CanMessage num(int id, long value) {
        return CanMessage.createCanMessage(id, null, CanMessage.DATA_TYPE_NUMBER, value);
    }
    static CanMessage str(int id, String value) {
        return CanMessage.createCanMessage(id, null, CanMessage.DATA_TYPE_STRING, value);
    }
    static CanMessage time(int id, long value) {
        return CanMessage.createCanMessage(id, null, CanMessage.DATA_TYPE_DATE_TIME, value);
    }
    static CanMessage bin(int id) {
        return CanMessage.createCanMessage(id, null, CanMessage.DATA_TYPE_BINARY_DATA, new byte[] {0, 0x41});
    }

    /**
     * nameValue alternates names and Integer values; a non-Integer value fails the cast, and an
     * odd count runs past the end of the array.
     */
    static CanMessage sig(int id, Object... nameValue) {
        Map<String, CanSignal> signals = new HashMap<String, CanSignal>();
        for (int i = 0; i < nameValue.length; i += 2) {
            signals.put((String) nameValue[i], new CanSignal((Integer) nameValue[i + 1]));
        }
        return CanMessage.createCanMessage(id, null, CanMessage.DATA_TYPE_SIGNALS, signals);
    }

    /** The list with the message of that id replaced, or removed for null. */
    private static List<CanMessage> with(List<CanMessage> list, int id, CanMessage replacement) {
        // Only the first message with that id is replaced or removed, and the same list is
        // returned; an id that is absent fails the test instead of passing silently.
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).getId() == id) {
                if (replacement == null) {
                    list.remove(i);
                } else {
                    list.set(i, replacement);
                }
                return list;
            }
        }
        throw new AssertionError("no message " + Integer.toHexString(id));
    }

    private static List<CanMessage> insert(List<CanMessage> list, int index, CanMessage... messages) {
        // A negative index counts from the end, so -1 appends: with 22 messages, -1 becomes index
        // 22, and -2 inserts before the last message.
        list.addAll(index < 0 ? list.size() + index + 1 : index, Arrays.asList(messages));
        return list;
    }

    private static RequestData build(List<CanMessage> list) {
        return new RequestData(list.toArray(new CanMessage[0]));
    }

    private static String body(List<CanMessage> list) {
        byte[] data = build(list).data;
        // Null data is how a rejected report is seen; otherwise the body is read as ASCII.
        return (data == null) ? null : new String(data, US_ASCII);
    }

    private static Map<String, String> fields(List<CanMessage> list) throws Exception {
        String body = body(list);
        assertNotNull("no request", body);
        Map<String, String> fields = new LinkedHashMap<String, String>();
        for (String pair : body.split("&")) {
            // The limit of 2 keeps any '=' inside a value; values are decoded as SJIS, and a
            // repeated name keeps its last value.
            String[] kv = pair.split("=", 2);
            fields.put(kv[0], URLDecoder.decode(kv[1], "SJIS"));
        }
        return fields;
    }

    @Test
    public void valueChecksRejectTheWholeReport() throws Exception {
        // A sequence number of 7 is sent zero-padded to two digits.
        assertEquals("07", fields(with(report(7, "1"), SQ_NO, num(SQ_NO, 7))).get("SQ_NO"));
        CanMessage[] bad = {
            num(E_ID, 100), num(SQ_NO, -1), num(R_KIND, 100), num(P_NO, -1), str(T_TYPE, "12"), str(D_TYPE, ""),
            str(C_TYPE, "01"), str(UNIT, "10"), str(DTUM, ""), str(FORM, "12"),
        };
        for (CanMessage m : bad) {
            // The hex id is the failure message, so a failure names the field whose value was not
            // rejected.
            assertNull(Integer.toHexString(m.getId()), body(with(report(0, "1"), (int) m.getId(), m)));
        }
        // U_INF and P_KIND are placed before P_NO, and P_FM after the last position, so each bad
        // value is checked where it counts.
        assertNull(body(insert(report(0, "1"), 0, str(U_INF, "ab"))));
        assertNull(body(insert(report(0, "1"), 0, str(P_KIND, ""))));
        assertNull(body(insert(report(0, "1"), -1, str(P_FM, "ab"))));
    }

    @Test
    public void mandatoryFieldsAndMessageOrder() throws Exception {
        for (int id : new int[] {E_ID, SQ_NO, E_TIM, TEL, U_ID, S_ID, T_TYPE, D_TYPE, DTUM, SRS_039, P_NO, P_DEF}) {
            // Removing any one of these messages rejects the whole report.
            assertNull(Integer.toHexString(id), body(with(report(0, "1"), id, null)));
        }
        assertFalse(fields(with(report(0, "1"), R_KIND, null)).containsKey("R_KIND")); // the only optional one

        // position fields only after P_NO, and only those after a P_TIM count
        assertNull(body(insert(report(0, "1"), 0, num(P_DIR, 90))));
        List<CanMessage> early = with(report(0, "1"), P_LAT, null);
        // After P_LAT is removed, the list ends in P_NO, P_TIM, P_LON, P_DIR, P_SPD, P_DEF; index
        // size-5 is P_TIM's slot, so the new P_LAT sits after P_NO but before any P_TIM.
        assertNull(body(insert(early, early.size() - 5, num(P_LAT, 1))));
        // P_NO 0 needs no position and sends none
        Map<String, String> none = fields(with(report(0, "1"), P_NO, num(P_NO, 0)));
        assertEquals("0", none.get("P_NO"));
        assertFalse(none.containsKey("P_TIM1"));

        // the second part of E_ADR / M_ADR only right after its first part
        assertNotNull(body(insert(report(0, "1"), 0, bin(E_ADR), bin(E_ADR + 1), bin(M_ADR), bin(M_ADR + 1))));
        assertNull(body(insert(report(0, "1"), 0, bin(E_ADR + 1))));
        assertNull(body(insert(report(0, "1"), 0, bin(M_ADR + 1))));

        // a missing message, before or after P_NO, fails it all
        assertNull(body(insert(report(0, "1"), 0, (CanMessage) null)));
        assertNull(body(insert(report(0, "1"), -1, (CanMessage) null)));
        // With no messages there is no body, no E_ID and no retries.
        RequestData empty = new RequestData(new CanMessage[0]);
        assertNull(empty.data);
        assertNull(empty.eId);
        assertEquals(0, empty.retryCount);
    }

    @Test
    public void unitAndFormRulesShapePositions() throws Exception {
        // With UNIT "1", positions are sent as hex steps instead of degrees, minutes and seconds.
        Map<String, String> degree = fields(with(report(0, "1"), UNIT, str(UNIT, "1")));
        assertEquals("1", degree.get("UNIT"));
        assertEquals("N47599D", degree.get("P_LAT1")); // 1/131072 degree steps in hex
        assertEquals("E117817E", degree.get("P_LON1"));

        // UNIT and FORM count only before P_NO; what isn't "1" / "2" is sent as "0" / "1"
        Map<String, String> late = fields(insert(with(with(report(0, "1"), UNIT, null), FORM, str(FORM, "3")),
                -1, str(UNIT, "1")));
        assertEquals("0", late.get("UNIT"));
        assertEquals("1", late.get("FORM"));
        assertEquals("N35.40.30.12", late.get("P_LAT1"));

        // abbreviated form: P_TIM as HHmmss, the other values follow it without names
        String abbr = body(insert(with(with(report(0, "1"), FORM, str(FORM, "2")), P_NO, num(P_NO, 2)), -1,
                time(P_TIM, TIME + 65000), num(P_LAT, 0), num(P_LON, 0), num(P_DIR, 1), num(P_SPD, 2),
                num(P_DEF, 3)));
        assertTrue(abbr, abbr.contains("&FORM=2&P_NO=2&P_TIM1=071325,N35.40.30.12,E139.45.10.50,90,40,1"
                + "&P_TIM2=071425,N00.00.00.00,E000.00.00.00,1,2,3")); // Japan time, as the full form's +09:00
    }

    @Test
    public void sKindDeltaVAndRetryFollowTheCallType() throws Exception {
        // The call type "7" is sent as C_TYPE "1" below, and the SRS messages are replaced with
        // side and rear deployed and with delta-V signals.
        List<CanMessage> srs = with(with(report(0, "7"), SRS_039, sig(SRS_039, "SRS_CDS_SIDE", 1, "SRS_CDS_REAR", 1)),
                SRS_305, sig(SRS_305, "SRS_DR_BELT_STATUS", 1, "SRS_EDR_DELTA_VMAX_X_1", 0,
                        "SRS_EDR_DELTA_VMAX_X_2", 5, "SRS_EDR_DELTA_VMAX_Y_2", -3));
        Map<String, String> auto = fields(srs);
        assertEquals("1", auto.get("C_TYPE"));
        assertEquals("02201000", auto.get("S_KIND")); // front absent, side and rear deployed, belts 1 and absent
        assertEquals("00200000", auto.get("S_KIND2")); // occupancy absent, two deployed
        assertEquals(Arrays.asList("0", "0", "+5", "-3"),
                Arrays.asList(auto.get("S_DVL1"), auto.get("S_DVW1"), auto.get("S_DVL2"), auto.get("S_DVW2")));
        assertEquals(-1, build(srs).retryCount); // an automatic emergency call is retried without end

        // with edits srs itself, so manualList is the same list with C_TYPE changed to "0".
        List<CanMessage> manualList = with(srs, C_TYPE, str(C_TYPE, "0"));
        Map<String, String> manual = fields(manualList);
        assertEquals("0", manual.get("C_TYPE"));
        assertEquals("11101000", manual.get("S_KIND")); // SRS slots reported as not deployed
        assertEquals(Arrays.asList("0", "0", "0", "0"),
                Arrays.asList(manual.get("S_DVL1"), manual.get("S_DVW1"), manual.get("S_DVL2"), manual.get("S_DVW2")));
        assertEquals(2, build(manualList).retryCount);

        // E_ID 11 comes back as "11"; with a manual call type it gets no retries, unlike E_ID 0
        // above.
        RequestData mainte = build(report(11, "0"));
        assertEquals("11", mainte.eId);
        assertEquals(0, mainte.retryCount); // only E_ID 00 is retried
    }
}
