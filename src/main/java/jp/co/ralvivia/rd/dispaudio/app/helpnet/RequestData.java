/*
 * Turns a sequence of CAN messages into a URL-encoded form request, and records a retry count and
 * the E_ID value alongside it. handleCanData reads the messages up to P_NO, then the position
 * groups after it, and then folds the SRS signal fragments into S_KIND, S_KIND2 and the S_DV
 * values. The generate methods then emit the listed names in a fixed order as SJIS-escaped
 * key=value pairs and return them as ASCII bytes. A second constructor builds the shorter
 * AUTO_MAINTE request straight from a map. Both static date formats are shared by every instance.
 */
package jp.co.ralvivia.rd.dispaudio.app.helpnet;

import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import jp.co.ralvivia.rd.dispaudio.lib.lpacommunication.CanMessage;
import jp.co.ralvivia.rd.dispaudio.lib.lpacommunication.CanSignal;
import jp.ne.taldevo.helpcall.type13m.Config;

import org.apache.http.util.EncodingUtils;

public class RequestData {
	private static final boolean LOGV = true;
	private static final String TAG = "RequestDataCreator";

	/**
	 * Charset used by URLEncoder for every key and value, so non-ASCII text becomes SJIS percent
	 * escapes.
	 */
	private static final String CHARSET_NAME = "SJIS";
	/**
	 * The "+09:00" offset is a quoted literal, not computed, so it matches only because the static
	 * block sets the zone to Asia/Tokyo.
	 */
	private static final DateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'+09:00'", Locale.US);
	/**
	 * Time-only format used for position times in abbreviated form; for example 9:30:15 becomes
	 * "093015".
	 */
	private static final DateFormat sAbbreviatedDateFormat = new SimpleDateFormat("HHmmss", Locale.US);

	static {
		// Both formats use Japan time, the zone the "+09:00" label names, so output does not depend on
		// the device's default zone.
		TimeZone tz = TimeZone.getTimeZone("Asia/Tokyo");
		sDateFormat.setTimeZone(tz);
		sAbbreviatedDateFormat.setTimeZone(tz);
	}

	/**
	 * Output order of the main request. Every name is required except R_KIND; keys in the map that
	 * are not listed here never reach the request.
	 */
	private static final String[] PARAMETER_NAMES = {
		"E_ID",	"SQ_NO",	"E_TIM",	"TEL",	"U_ID",
		"S_ID",	"T_TYPE",	"D_TYPE",	"C_TYPE", "S_KIND",
		"S_KIND2", "S_DVL1", "S_DVW1",	"S_DVL2", "S_DVW2",
		"R_KIND", "UNIT", "DTUM", "FORM", "P_NO"
	};

	/**
	 * Per-position names; each is suffixed with the position index 1..P_NO, for example "P_LAT2".
	 */
	private static final String[] POSITION_INFO_PARAMETER_NAMES = {
		"P_TIM", "P_LAT", "P_LON", "P_DIR", "P_SPD", "P_DEF"
	};

	private static final String[] AUTO_MAINTE_PARAMETER_NAMES = {
		"E_ID",	"S_ID"
	};

	/**
	 * Request body as ASCII bytes, or null when the input was empty or a required parameter could
	 * not be produced.
	 */
	public final byte[] data;

	/**
	 * Taken from getRetryCountFromParameters: 0, 2 or -1 depending on E_ID and C_TYPE.
	 */
	public final int retryCount;

	/**
	 * E_ID as a two-digit string, for example "00", or null when parsing failed.
	 */
	public final String eId;

	/**
	 * Parses the messages into a parameter map, then derives all three fields from that same map;
	 * a null map yields null data, retry count 0 and a null eId.
	 */
	public RequestData(CanMessage[] messages) {
		if (LOGV) {
			Log.v(TAG, "RequestData: messages(" + ((messages != null) ? (messages.length + " items") : "null") + ")");
		}

		Map<String, String> params = handleCanData(messages);
		if (Config.LOGLEVEL <= Log.DEBUG) {
			Log.d(TAG, "Log出力開始");
			if (params == null) {
				Log.d(TAG, "no parameter from message");
			} else {
				for (String param : params.keySet()) {
					Log.d(TAG, "key : " + param + " / param : " + params.get(param));
				}
			}
			Log.d(TAG, "Log出力終了");
		}
		// The map has already been aggregated at this point, so S_KIND and the normalized C_TYPE,
		// UNIT and FORM are present.
		this.data = generateRequestDataFromParameters(params);

		this.retryCount = getRetryCountFromParameters(params);

		this.eId = (params != null) ? params.get("E_ID") : null;
	}

	/**
	 * Builds the AUTO_MAINTE request from a map supplied by the caller, without the CAN parsing or
	 * aggregation steps; the retry count reads the raw C_TYPE value.
	 */
	public RequestData(Map<String, String> params) {
		if (LOGV) {
			Log.v(TAG, "RequestData: parameters(" + ((params != null) ? (params.size() + " items") : "null") + ")");
		}

		this.data = generateAutoMainteRequestDataFromParameters(params);

		this.retryCount = getRetryCountFromParameters(params);

		this.eId = (params != null) ? params.get("E_ID") : null;
	}

	/**
	 * Returns null for null or empty input and on any failure at any stage; partial maps are never
	 * returned.
	 */
	private static Map<String, String> handleCanData(CanMessage[] messages) {
		if (LOGV) {
			Log.v(TAG, "handleCanData: messages(" + ((messages != null) ? (messages.length + " items") : "null") + ")");
		}

		if ((messages == null) || (messages.length == 0)) {
			return null;
		}

		Map<String, String> parameters = new HashMap<String, String>();

		// Returns the index of the P_NO message, so the position step starts at that message
		// itself.
		int offset = handleCanDataBeforePositionInfo(messages, 0, parameters);

		if (offset < 0) {
			Log.w(TAG, "Unable to handle CAN data to generate request parameters");
			return null;
		}

		offset = handlePositionInfoCanData(messages, offset, parameters);

		if (offset < 0) {
			Log.w(TAG, "Unable to handle CAN data of position info to generate request parameters");
			return null;
		}

		// Aggregation runs last because it needs values from both SRS messages and from C_TYPE,
		// which can arrive in any order before P_NO.
		if (!aggregateParameters(parameters)) {
			Log.w(TAG, "Unable to aggregate parameters to generate server request");
			return null;
		}

		return parameters;
	}

	/**
	 * CAN ids whose payloads are read as named signals instead of as a single value.
	 */
	private static final int ID_SRS_039 = 0x039;
	private static final int ID_SRS_305 = 0x305;

	// Returns the next offset for position info.
	private static int handleCanDataBeforePositionInfo(CanMessage[] canData, int offset, Map<String, String> parameters) {
		if (LOGV) {
			Log.v(TAG, "handleCanDataBeforePositionInfo: canData(" + canData.length
					+ "), offset(" + offset + "), parameters(" + parameters.size() + ")");
		}

		if (offset < 0) {
			return -1;
		}

		// Scans until P_NO returns early; if the array ends without P_NO, canData.length is
		// returned and the position handler rejects it.
		for ( ; offset < canData.length ; ++offset) {
			CanMessage message=canData[offset];
			if (message == null) {
				return -1;
			}
			Log.d("", "id = " + message.getId() + " / ");

			// The id is narrowed to int so it can be switched on; the cases compare its low 32
			// bits.
			switch ((int) message.getId()) {
		case ID_SRS_039:
			if (!handleSrs039Signals(message, parameters)) {
				return -1;
			}
			break;

		case ID_SRS_305:
			if (!handleSrs305Signals(message, parameters)) {
				return -1;
			}
			break;

			// Range 0..99 keeps the value within two digits; 7 is stored as "07".
			case 0x99F10001: // E_ID
			{
				int eId = message.getNumberData().intValue();
				if ((eId < 0) || (eId > 99)) {
					Log.w(TAG, "Value is out of range: name(" + message.getName() + "), value(" + eId + ")");
					return -1;
				}
				parameters.put("E_ID", String.format("%02d", eId));
			}
			break;

			case 0x99F10002: // SQ_NO
			{
				int sqNo = message.getNumberData().intValue();
				if ((sqNo < 0) || (sqNo > 99)) {
					Log.w(TAG, "Value is out of range: name(" + message.getName() + "), value(" + sqNo + ")");
					return -1;
				}
				parameters.put("SQ_NO", String.format("%02d", sqNo));
			}
			break;

			case 0x99F10003: // E_TIM
			{
				long eTim = message.getDateTimeData();
				// Treated as epoch milliseconds and written in the fixed "+09:00" layout.
				parameters.put("E_TIM", sDateFormat.format(new Date(eTim)));
			}
			break;

			case 0x99F10004: // U_INF
			{
				String uInf = message.getStringData();
				if (uInf.length() != 1) {
					Log.w(TAG, "Invalid length of string: name(" + message.getName() + "), length(" + uInf.length() + ")");
					return -1;
				}
				parameters.put("U_INF", uInf);
			}
			break;

			case 0x99F10005: // TEL
			{
				String tel = message.getStringData();
				parameters.put("TEL", tel);
			}
			break;

			case 0x99F10006: // U_ID
			{
				String uId = message.getStringData();
				parameters.put("U_ID", uId);
			}
			break;

			case 0x99F10007: // S_ID
			{
				int sId = message.getNumberData().intValue();
				// No range check, unlike E_ID; the number is stored in plain decimal.
				parameters.put("S_ID", Integer.toString(sId));
			}
			break;

			case 0x99F10008: // T_TYPE
			{
				String tType = message.getStringData();
				if (tType.length() != 1) {
					Log.w(TAG, "Invalid length of string: name(" + message.getName() + "), length(" + tType.length() + ")");
					return -1;
				}
				parameters.put("T_TYPE", tType);
			}
			break;

			case 0x99F10009: // D_TYPE
			{
				String dType = message.getStringData();
				if (dType.length() != 1) {
					Log.w(TAG, "Invalid length of string: name(" + message.getName() + "), length(" + dType.length() + ")");
					return -1;
				}
				parameters.put("D_TYPE", dType);
			}
			break;

			case 0x99F1000A: // C_TYPE
			{
				String cType = message.getStringData();
				if (cType.length() != 1) {
					Log.w(TAG, "Invalid length of string: name(" + message.getName() + "), length(" + cType.length()+ ")");
					return -1;
				}
				parameters.put("C_TYPE", cType);
			}
			break;

			case 0x99F1000B: // P_KIND
			{
				String pKind = message.getStringData();
				if (pKind.length() != 1) {
					Log.w(TAG, "Invalid length of string: name(" + message.getName() + "), length(" + pKind.length()+ ")");
					return -1;
				}
				parameters.put("P_KIND", pKind);
			}
			break;

			case 0x99F1000C: // P_NAM
			{
				String pNam = message.getStringData();
				parameters.put("P_NAM", pNam);
			}
			break;

			case 0x99F1000D: // K_NAM
			{
				String kNam = message.getStringData();
				parameters.put("K_NAM", kNam);
			}
			break;

			case 0x99F1000E: // E_ADR, first part
			{
				// If the next message is the second part, its bytes are appended and offset
				// advances so the loop skips it; otherwise only the first part's bytes are
				// decoded.
				byte[] buf = message.getBinaryData();
				int nextOffset = offset + 1;
				if (nextOffset < canData.length) {
					CanMessage nextCan = canData[nextOffset];
					// The second part is consumed here together with the first one.
					if ((nextCan != null) && (nextCan.getId() == 0x99F1000F)) {
						buf = Utils.concat(buf, nextCan.getBinaryData());
						offset = nextOffset;
					}
				}
				parameters.put("E_ADR", Utils.getUtf16String(buf));
			}
			break;

			case 0x99F1000F: // E_ADR, second part
			// Prohibit unexpected CAN messages.
				Log.w(TAG, "Encounter unexpected CAN messages: " + message.getName());
				// Reached only when a second part is not directly after its first part, because a
				// paired second part is skipped by the E_ADR case.
				return -1;

			case 0x99F10010: // E_MARK
			{
				String eMark = message.getStringData();
				parameters.put("E_MARK", eMark);
			}
			break;

			case 0x99F10011: // M_ADR, first part
			{
				byte[] buf = message.getBinaryData();
				int nextOffset = offset + 1;
				if (nextOffset < canData.length) {
					CanMessage nextCan = canData[nextOffset];
					// The second part is consumed here together with the first one.
					if ((nextCan != null) && (nextCan.getId() == 0x99F10012)) {
						buf = Utils.concat(buf, nextCan.getBinaryData());
						offset = nextOffset;
					}
				}
				parameters.put("M_ADR", Utils.getUtf16String(buf));
			}
			break;

			case 0x99F10012: // M_ADR, second part
			// Prohibit unexpected CAN messages.
				Log.w(TAG, "Encounter unexpected CAN messages: " + message.getName());
				// Same rule as the E_ADR second part: it is valid only right after M_ADR's first
				// part.
				return -1;

			case 0x99F10013: // R_KIND
			{
				int rKind = message.getNumberData().intValue();
				if ((rKind < 0) || (rKind > 99)) {
					Log.w(TAG, "Value is out of range: name(" + message.getName() + "), value(" + rKind + ")");
					return -1;
				}
				// Stored as two digits, for example 3 becomes "03"; it is the only optional name
				// when the request is built.
				parameters.put("R_KIND", String.format("%02d", rKind));
			}
			break;

			case 0x99F10014: // C_NUM
			{
				String cNum = message.getStringData();
				parameters.put("C_NUM", cNum);
			}
			break;

			case 0x99F10015: // C_NAM
			{
				String cNam = message.getStringData();
				parameters.put("C_NAM", cNam);
			}
			break;

			case 0x99F10016: // V_NAM
			{
				String vNam = message.getStringData();
				parameters.put("V_NAM", vNam);
			}
			break;

			case 0x99F10017: // T_NAM
			{
				String tNam = message.getStringData();
				parameters.put("T_NAM", tNam);
			}
			break;

			case 0x99F10018: // C_COL
			{
				String cCol = message.getStringData();
				parameters.put("C_COL", cCol);
			}
			break;

			case 0x99F10019: // UNIT
			{
				String unit = message.getStringData();
				if (unit.length() != 1) {
					Log.w(TAG, "Invalid length of string: name(" + message.getName() + "), length(" + unit.length()+ ")");
					return -1;
				}
				parameters.put("UNIT", unit);
			}
			break;

			case 0x99F1001A: // DTUM
			{
				String dtum = message.getStringData();
				if (dtum.length() != 1) {
					Log.w(TAG, "Invalid length of string: name(" + message.getName() + "), length(" + dtum.length()+ ")");
					return -1;
				}
				parameters.put("DTUM", dtum);
			}
			break;

			case 0x99F1001B: // FORM
			{
				String form = message.getStringData();
				if (form.length() != 1) {
					Log.w(TAG, "Invalid length of string: name(" + message.getName() + "), length(" + form.length()+ ")");
					return -1;
				}
				parameters.put("FORM", form);
			}
			break;

			case 0x99F1001C: // P_NO
			// Position info starts here.
			return offset;

			// Prohibit position info CAN messages before P_NO.
			case 0x99F1001D:
			case 0x99F1001E:
			case 0x99F1001F:
			case 0x99F10020:
			case 0x99F10021:
			case 0x99F10022:
			case 0x99F10023:
			case 0x99F10024:
			case 0x99F10025:
			case 0x99F10026:
			case 0x99F10027:
			case 0x99F10028:
				Log.w(TAG, "Encounter unexpected CAN messages: " + message.getName());
				return -1;

		// Other ids, including ones not listed here, are ignored, so unrelated traffic does not
		// stop parsing.
		default: break;
			}
		}

		return offset;
	}

	//CAN信号からSRSの内容を判断
	private static boolean handleSrs039Signals(CanMessage message, Map<String, String> parameters) {
		if (message == null) {
			return false;
		}

		// Counts true signals among the three; absent ones count as not deployed.
		int deployed = 0;

		CanSignal signalFront = message.getSignalData("SRS_CDS_FRONT");
		CanSignal signalSide  = message.getSignalData("SRS_CDS_SIDE");
		CanSignal signalRear  = message.getSignalData("SRS_CDS_REAR");

		if (signalFront != null && signalFront.booleanValue()) {
			deployed++;
		}

		if (signalSide != null && signalSide.booleanValue()) {
			deployed++;
		}

		if (signalRear != null && signalRear.booleanValue()) {
			deployed++;
		}

		// Put variables for later aggregation
		parameters.put("_S_KIND_1", (signalFront == null) ? "0" : ((signalFront.booleanValue()) ? "2" : "1"));
		parameters.put("_S_KIND_2", (signalSide == null) ? "0" : ((signalSide.booleanValue()) ? "2" : "1"));
		parameters.put("_S_KIND_3", (signalRear == null) ? "0" : ((signalRear.booleanValue()) ? "2" : "1"));
		// "2" only when at least two signals are true; for example front and side true with rear
		// false gives "2".
		parameters.put("_S_KIND2_3", (deployed <= 1) ? "1" : "2");

		return true;
	}

	private static boolean handleSrs305Signals(CanMessage message, Map<String, String> parameters) {
		if (message == null) {
			return false;
		}

		CanSignal signalDrBeltStatus    = message.getSignalData("SRS_DR_BELT_STATUS");
		CanSignal signalPs1BeltStatus   = message.getSignalData("SRS_PS1_BELT_STATUS");
		CanSignal signalPsOccupied      = message.getSignalData("SRS_PS_OCCUPIED");

		CanSignal signalEdrDeltaVmaxX1  = message.getSignalData("SRS_EDR_DELTA_VMAX_X_1");
		CanSignal signalEdrDeltaVmaxY1  = message.getSignalData("SRS_EDR_DELTA_VMAX_Y_1");
		CanSignal signalEdrDeltaVmaxX2  = message.getSignalData("SRS_EDR_DELTA_VMAX_X_2");
		CanSignal signalEdrDeltaVmaxY2  = message.getSignalData("SRS_EDR_DELTA_VMAX_Y_2");

		// Belt status is copied as its raw integer, with "0" when the signal is absent.
		parameters.put("_S_KIND_5", (signalDrBeltStatus == null) ? "0" : Integer.toString(signalDrBeltStatus.intValue()));
		parameters.put("_S_KIND_6", (signalPs1BeltStatus == null) ? "0" : Integer.toString(signalPs1BeltStatus.intValue()));
		parameters.put("_S_KIND2_1", (signalPsOccupied == null) ? "0" : ((signalPsOccupied.booleanValue()) ? "2" : "1"));
		// The four values become signed strings; aggregateSDv may overwrite them with "0" for
		// manual calls.
		parameters.put("S_DVL1", getDvIntValueStr(signalEdrDeltaVmaxX1));
		parameters.put("S_DVW1", getDvIntValueStr(signalEdrDeltaVmaxY1));
		parameters.put("S_DVL2", getDvIntValueStr(signalEdrDeltaVmaxX2));
		parameters.put("S_DVW2", getDvIntValueStr(signalEdrDeltaVmaxY2));

		return true;
	}

	//CAN信号からDV値を判断
	private static String getDvIntValueStr(CanSignal can) {
		// Absent signals and zero both give "0"; other values keep an explicit sign, for example 5
		// gives "+5" and -3 gives "-3".
		int i = 0;
		if (can == null) {
			i = 0;
		} else {
			i = can.intValue();
		}

		return (i == 0) ? "0" : String.format("%+d", i);
	}

	//位置情報データをparametersに追加
	// Returns the offset after the position info, or -1 on error.
	private static int handlePositionInfoCanData(CanMessage[] canData, int offset, Map<String, String> parameters) {
		if (LOGV) {
			Log.v(TAG, "handlePositionInfoCanData: canData(" + canData.length
					+ "), offset(" + offset + "), parameters(" + parameters.size() + ")");
		}
		// The offset must point at the P_NO message, which handleCanDataBeforePositionInfo
		// guarantees when it succeeds.
		if ((offset < 0) || (offset >= canData.length)) {
			return -1;
		}

		CanMessage message = canData[offset++];

		if ((message == null) || (message.getId() != 0x99F1001C)) {
			Log.w(TAG, "Encounter unexpected CAN message: " + message);
			return -1;
		}

		// Zero is accepted and means no position groups are required when the request is built.
		int numPositions = message.getNumberData().intValue();
		if (numPositions < 0) {
			Log.w(TAG, "The number of position information is not positive: " + numPositions);
			return -1;
		}
		parameters.put("P_NO", Integer.toString(numPositions));

		// Called with update=true, these write normalized UNIT and FORM values into the map. That
		// makes both present for the required-name check and fixes how every following position is
		// formatted.
		boolean degreeUnit = isDegreeUnit(parameters, true);
		boolean abbrForm = isAbbrForm(parameters, true);

		int positionNo = 0;
		// Reads to the end of the array and returns canData.length on success; a P_FM of the wrong
		// length or a null entry aborts with -1.
		for (;;) {
			if (offset >= canData.length) {
				break;
			}

			message = canData[offset++];
			if(message == null){
				if (LOGV) {
					if(Config.LOGLEVEL <= Log.DEBUG){
						Log.v(TAG, "offset  :" + offset + " : nothing data");
					}
				}
				return -1;
			}
			// Debug dump of each payload as uppercase hex pairs; it does not affect parsing.
			if (LOGV) {
				if(Config.LOGLEVEL <= Log.DEBUG){
					byte[] byteData = message.getBinaryData();
					if( (null == byteData) || (0 == byteData.length)){
						Log.v(TAG, "offset  :" + offset + " / id = 0x"+Integer.toHexString((int)message.getId())+" / no msg ");
					}else{
						StringBuilder msg = new StringBuilder();
						for(byte unitByte : byteData){
							msg.append(String.format("%02X", unitByte));
						}
						Log.v(TAG, "offset  :" + offset + " / id = 0x"+Integer.toHexString((int)message.getId())+" / msg(byte) =  "+msg);
					}
				}
			}

			switch ((int) message.getId()) {
			case 0x99F1001D: // P_TIM
			{
				// Each P_TIM starts a new group, and the fields after it are stored under the same
				// index. Fields seen before the first P_TIM get index 0, which the request builder
				// never reads.
				positionNo++;

				// FORM "2" gives "HHmmss"; otherwise the full timestamp with offset is used.
				DateFormat fmt = abbrForm ? sAbbreviatedDateFormat : sDateFormat;
				String name = "P_TIM" + positionNo;
				long pTim = message.getDateTimeData();
				parameters.put(name, fmt.format(new Date(pTim)));
			}
			break;

			case 0x99F1001E: // P_LAT
			{
				String name = "P_LAT" + positionNo;
				String pLat = getLocationString(message.getNumberData().longValue(), degreeUnit, 2);
				parameters.put(name, "N" + pLat);
			}
			break;

			case 0x99F1001F: // P_LON
			{
				String name = "P_LON" + positionNo;
				String pLon = getLocationString(message.getNumberData().longValue(), degreeUnit, 3);
				parameters.put(name, "E" + pLon);
			}
			break;

			case 0x99F10020: // P_HGT
			{
				String name = "P_HGT" + positionNo;
				int pHgt = message.getNumberData().intValue();
				parameters.put(name, Integer.toString(pHgt));
			}
			break;

			case 0x99F10021: // P_SMJ
			{
				String name = "P_SMJ" + positionNo;
				int pSmj = message.getNumberData().intValue();
				parameters.put(name, Integer.toString(pSmj));
			}
			break;

			case 0x99F10022: // P_SMIN
			{
				String name = "P_SMIN" + positionNo;
				int pSmin = message.getNumberData().intValue();
				parameters.put(name, Integer.toString(pSmin));
			}
			break;

			case 0x99F10023: // P_VRT
			{
				String name = "P_VRT" + positionNo;
				int pVrt = message.getNumberData().intValue();
				parameters.put(name, Integer.toString(pVrt));
			}
			break;

			case 0x99F10024: // P_MAJ
			{
				String name = "P_MAJ" + positionNo;
				int pMaj = message.getNumberData().intValue();
				parameters.put(name, Integer.toString(pMaj));
			}
			break;

			case 0x99F10025: // P_FM
			{
				String name = "P_FM" + positionNo;
				String pFm = message.getStringData();
				// P_FM must be exactly one character, and a mismatch fails the whole parse.
				if (pFm.length() != 1) {
					Log.w(TAG, "Invalid length of string: name(" + message.getName() + "), length(" + pFm.length()+ ")");
					return -1;
				}
				parameters.put(name, pFm);
			}
			break;

			case 0x99F10026: // P_DIR
			{
				String name = "P_DIR" + positionNo;
				int pDir = message.getNumberData().intValue();
				parameters.put(name, Integer.toString(pDir));
			}
			break;

			case 0x99F10027: // P_SPD
			{
				String name = "P_SPD" + positionNo;
				int pSpd = message.getNumberData().intValue();
				parameters.put(name, Integer.toString(pSpd));
			}
			break;

			case 0x99F10028: // P_DEF
			{
				String name = "P_DEF" + positionNo;
				int pDef = message.getNumberData().intValue();
				parameters.put(name, Integer.toString(pDef));
			}
			break;

			default:
			break;
			}
		}

		return offset;
	}

	/**
	 * Only "1" means degree unit; a missing or other value is treated as "0" and, with update set,
	 * written back as "0".
	 */
	private static boolean isDegreeUnit(Map<String, String> parameters, boolean update) {
		boolean degreeUnit = "1".equals(parameters.get("UNIT"));
		if (update) {
			parameters.put("UNIT", degreeUnit ? "1" : "0");
		}
		return degreeUnit;
	}

	/**
	 * Only "0" counts as a manual call. With update set, any other value, including a missing one,
	 * is written back as "1", so C_TYPE is always "0" or "1" after aggregation.
	 */
	private static boolean isManualCallType(Map<String, String> parameters, boolean update) {
		boolean callTypeManualCall = "0".equals(parameters.get("C_TYPE"));
		if (update) {
			parameters.put("C_TYPE", callTypeManualCall ? "0" : "1");
		}
		return callTypeManualCall;
	}

	/**
	 * Only "2" selects abbreviated form; anything else is normalized to "1" when update is set.
	 */
	private static boolean isAbbrForm(Map<String, String> parameters, boolean update) {
		boolean abbrForm = "2".equals(parameters.get("FORM"));
		if (update) {
			parameters.put("FORM", abbrForm ? "2" : "1");
		}
		return abbrForm;
	}

	/**
	 * Returns -1 when P_NO is absent. When present, the value was written by Integer.toString, so
	 * it parses.
	 */
	private static int getNumPositions(Map<String, String> parameters) {
		String pNo = parameters.get("P_NO");
		if (pNo == null) {
			return -1;
		}
		return Integer.parseInt(pNo);
	}

	// Degree unit: hex of the location scaled by 2^17 per degree; otherwise a dotted deg.min.sec.centisec string.
	private static String getLocationString(long location, boolean degreeUnit, int length) {
		if (degreeUnit) {
			// The millisecond value is scaled to 2^17 units per degree and printed as uppercase
			// hex; 3600000 (one degree) gives "20000".
			return Long.toHexString(location * (1 << 17) / (3600 * 1000)).toUpperCase(Locale.US);
		}

		long hour = location / (3600 * 1000);
		location -= hour * (3600 * 1000);
		long min = location / (60 * 1000);
		location -= min * (60 * 1000);
		long sec = location / (1000);
		location -= sec * (1000);
		long msec_10 = location / (10);

		return new StringBuilder()
				.append(String.format("%0" + length + "d", hour)).append('.')
				.append(String.format("%02d", min)).append('.')
				.append(String.format("%02d", sec)).append('.')
				.append(String.format("%02d", msec_10))
				.toString();
	}

	private static boolean aggregateParameters(Map<String, String> parameters) {
		// Short-circuit order: S_KIND must succeed before S_KIND2, and S_KIND2 before the DV step.
		if (aggregateSKind(parameters)
				&& aggregateSKind2(parameters)
				&& aggregateSDv(parameters)) {
			return true;
		}

		return false;
	}

	/**
	 * All five inputs must exist, so both SRS messages must precede P_NO. For example fragments 2,
	 * 1, 0 with belts 1 and 0 on a non-manual call give "21001000".
	 */
	private static boolean aggregateSKind(Map<String, String> parameters) {
		String sKind1 = parameters.get("_S_KIND_1");
		String sKind2 = parameters.get("_S_KIND_2");
		String sKind3 = parameters.get("_S_KIND_3");
		String sKind5 = parameters.get("_S_KIND_5");
		String sKind6 = parameters.get("_S_KIND_6");
		if ((sKind1 != null) && (sKind2 != null) && (sKind3 != null)
				&& (sKind5 != null) && (sKind6 != null)) {
			// For a manual call the three crash digits are forced to "1" whatever the signals
			// were; the same example then gives "11101000".
			if (isManualCallType(parameters, true)) {
				sKind1 = "1";
				sKind2 = "1";
				sKind3 = "1";
			}
			parameters.put("S_KIND", new StringBuilder()
					.append(sKind1).append(sKind2).append(sKind3)
					.append("0")
					.append(sKind5).append(sKind6).append("00")
					.toString());
			return true;
		}

		Log.w(TAG, "Failed to aggregate S_KIND");
		return false;
	}

	/**
	 * Occupancy digit, "0", deployment-count digit, then "00000"; occupied with two deployments
	 * gives "20200000".
	 */
	private static boolean aggregateSKind2(Map<String, String> parameters) {
		String sKind2_1 = parameters.get("_S_KIND2_1");
		String sKind2_3 = parameters.get("_S_KIND2_3");
		if ((sKind2_1 != null) && (sKind2_3 != null)) {
			parameters.put("S_KIND2", new StringBuilder()
					.append(sKind2_1).append("0").append(sKind2_3).append("00000")
					.toString());
			return true;
		}

		Log.w(TAG, "Failed to aggregate S_KIND2");
		return false;
	}

	/**
	 * Never fails; for a manual call it replaces the four signed DV values with "0".
	 */
	private static boolean aggregateSDv(Map<String, String> parameters) {
		if (isManualCallType(parameters, true)) {
			parameters.put("S_DVL1", "0");
			parameters.put("S_DVW1", "0");
			parameters.put("S_DVL2", "0");
			parameters.put("S_DVW2", "0");
		}

		return true;
	}

	private static byte[] generateRequestDataFromParameters(Map<String, String> parameters) {
		if (LOGV) {
			Log.v(TAG, "generateRequestDataFromParameters: parameters(" + ((parameters != null) ? ( parameters.size() + " items") : "null") + ")");
		}

		if (parameters == null) {
			return null;
		}

		String dataString = generateRequestStringFromParameters(parameters);
		if (dataString == null) {
			Log.w(TAG, "Unable to generate request string");
			return null;
		}

		// URLEncoder output contains only ASCII characters, so ASCII bytes carry the SJIS escapes
		// unchanged.
		return EncodingUtils.getAsciiBytes(dataString);
	}

	private static byte[] generateAutoMainteRequestDataFromParameters(Map<String, String> parameters) {
		if (LOGV) {
			Log.v(TAG, "generateAutoMainteRequestDataFromParameters: parameters(" + ((parameters != null) ? ( parameters.size() + " items") : "null") + ")");
		}

		if (parameters == null) {
			return null;
		}

		String dataString = generateAutoMainteRequestStringFromParameters(parameters);
		if (dataString == null) {
			Log.w(TAG, "Unable to generate request string");
			return null;
		}

		return EncodingUtils.getAsciiBytes(dataString);
	}

	/**
	 * Returns null if any required name, or any field of positions 1..P_NO, is missing.
	 */
	private static String generateRequestStringFromParameters(Map<String, String> parameters) {
		if (LOGV) {
			Log.v(TAG, "generateRequestStringFromParameters: parameters(" + parameters.size() + " items)");
		}

		StringBuilder param = new StringBuilder();
		try {
			for (String name : PARAMETER_NAMES) {
				String value = parameters.get(name);
				if (value == null) {
					// R_KIND is the only name that may be absent; it is skipped without leaving an
					// empty pair.
					if ("R_KIND".equals(name)) {
						Log.w(TAG, "Optional parameter " + name + " is missing");
						continue;
					}

					Log.w(TAG, "Required parameter " + name + " is missing");
					return null;
				}
				appendFormDataToStringBuilder(param, name, value);
			}

			int numPositionInfo = getNumPositions(parameters);
			if (numPositionInfo < 0) {
				Log.w(TAG, "Unable to detect the number of positions from parameters");
				return null;
			}

			// Read without update; FORM was already normalized during parsing.
			boolean abbrForm = isAbbrForm(parameters, false);
			// Only groups 1..P_NO are emitted, so groups beyond P_NO are left out. Each group must
			// have all six fields.
			for (int i = 1; i <= numPositionInfo; i++) {
				for (int j = 0; j < POSITION_INFO_PARAMETER_NAMES.length; j++) {
					String name = POSITION_INFO_PARAMETER_NAMES[j] + i;
					String value = parameters.get(name);
					if (value == null) {
						Log.w(TAG, "Required parameter " + name + " is missing");
						return null;
					}
					if ((j == 0) || (!abbrForm)) {
						appendFormDataToStringBuilder(param, name, value);
					} else {
						// In abbreviated form only P_TIM keeps its parameter name.
						appendFormDataToStringBuilder(param, value);
					}
				}
			}
		} catch (UnsupportedEncodingException e) {
			Log.e(TAG, "This Java VM does NOT support " + CHARSET_NAME + " character encoding");
			return null;
		}

		return param.toString();
	}

	/**
	 * Produces "E_ID=<value>&S_ID=<value>"; both must be present or null is returned.
	 */
	private static String generateAutoMainteRequestStringFromParameters(Map<String, String> parameters) {
		if (LOGV) {
			Log.v(TAG, "generateRequestStringFromParameters: parameters(" + parameters.size() + " items)");
		}

		StringBuilder param = new StringBuilder();
		try {
			for (String name : AUTO_MAINTE_PARAMETER_NAMES) {
				String value = parameters.get(name);
				if (value == null) {
					Log.w(TAG, "Required parameter " + name + " is missing");
					return null;
				}
				appendFormDataToStringBuilder(param, name, value);
			}
		} catch (UnsupportedEncodingException e) {
			Log.e(TAG, "This Java VM does NOT support " + CHARSET_NAME + " character encoding");
			return null;
		}

		return param.toString();
	}

	/**
	 * Adds '&' only between pairs, so there is no leading separator. A value such as "+5" is
	 * encoded as "%2B5".
	 */
	private static void appendFormDataToStringBuilder(StringBuilder sb, String key, String value) throws UnsupportedEncodingException {
		if (sb.length() > 0) {
			sb.append('&');
		}
		sb.append(URLEncoder.encode(key, CHARSET_NAME))
				.append('=')
				.append(URLEncoder.encode(value, CHARSET_NAME));
	}

	/**
	 * Comma-joins a bare value onto the previous pair, as used for abbreviated position fields
	 * after P_TIM.
	 */
	private static void appendFormDataToStringBuilder(StringBuilder sb, String value) throws UnsupportedEncodingException {
		if (sb.length() > 0) {
			sb.append(',');
		}
		sb.append(URLEncoder.encode(value, CHARSET_NAME));
	}

	/**
	 * A null map gives 0. Only E_ID "00" can produce a nonzero count.
	 */
	private static int getRetryCountFromParameters(Map<String, String> parameters) {
		if (LOGV) {
			Log.v(TAG, "getRetryCountFromParameters: parameters(" + ((parameters != null) ? (parameters.size() + " items") : "null") + ")");
		}

		if (parameters == null) {
			return 0;
		}

		// Only emergency requests are retried.
		boolean isEmergencyRequest = "00".equals(parameters.get("E_ID"));
		if (!isEmergencyRequest) {
			return 0;
		}

		boolean isManualCallRequest = "0".equals(parameters.get("C_TYPE"));
		// A manual call gives 2 and any other C_TYPE gives -1; the caller decides what these
		// counts mean.
		return isManualCallRequest ? 2 : -1;
	}

}
