/*
 * Stand-in (stubs/): the maker's SecureKeyStore hid its keys and CAN layouts and is not part of
 * this project. This plain replacement hands its callers this project's own key bytes and the
 * smallest CAN layout JSON that the library's callers name. It decodes nothing.
 */
package jp.co.ralvivia.rd.dispaudio.lib.lpacommunication;

/**
 * Each key method returns a fixed ASCII string's bytes, built anew on every call, and
 * decryptCdlString joins the report, vehicle and request layout objects, in that order, into one
 * JSON array text.
 */
final class SecureKeyStore {

    private SecureKeyStore() {
    }

    /** Base key that CanDataCryptor mixes with the two seeds of app authentication. */
    static byte[] decryptKsp() {
        return "taldevo-helpcall-ksp".getBytes(java.nio.charset.StandardCharsets.US_ASCII);
    }

    /** AES-128 key of the records that PermanentDataStore keeps. */
    static byte[] deriveDigestKey() {
        return "taldevo-helpcall".getBytes(java.nio.charset.StandardCharsets.US_ASCII);
    }

    /**
     * CAN layouts of the HELPNET report: what RequestData, DividedCanDataManager and
     * LpaCommunicator read. One JSON object (CanLayout's format) an entry.
     */
    private static final String[] REPORT_LAYOUTS = {
        // 0x039 and 0x305: SRS signals (RequestData.handleSrs039Signals, handleSrs305Signals)
        "{\"id\":57,\"name\":\"SRS_039\",\"canType\":\"F-CAN\",\"dataType\":\"SIGNAL_PACK\",\"size\":1,\"sizeVariable\":false,"
                + "\"signals\":[{\"name\":\"SRS_CDS_FRONT\",\"dataType\":\"UNSIGNED\",\"numBits\":1,\"trailingOffset\":2,\"valueFactor\":1,\"valueOffset\":0}"
                + ",{\"name\":\"SRS_CDS_SIDE\",\"dataType\":\"UNSIGNED\",\"numBits\":1,\"trailingOffset\":1,\"valueFactor\":1,\"valueOffset\":0}"
                + ",{\"name\":\"SRS_CDS_REAR\",\"dataType\":\"UNSIGNED\",\"numBits\":1,\"trailingOffset\":0,\"valueFactor\":1,\"valueOffset\":0}]}",
        "{\"id\":773,\"name\":\"SRS_305\",\"canType\":\"F-CAN\",\"dataType\":\"SIGNAL_PACK\",\"size\":5,\"sizeVariable\":false,"
                + "\"signals\":[{\"name\":\"SRS_EDR_DELTA_VMAX_X_1\",\"dataType\":\"SIGNED\",\"numBits\":8,\"trailingOffset\":32,\"valueFactor\":1,\"valueOffset\":0}"
                + ",{\"name\":\"SRS_EDR_DELTA_VMAX_Y_1\",\"dataType\":\"SIGNED\",\"numBits\":8,\"trailingOffset\":24,\"valueFactor\":1,\"valueOffset\":0}"
                + ",{\"name\":\"SRS_EDR_DELTA_VMAX_X_2\",\"dataType\":\"SIGNED\",\"numBits\":8,\"trailingOffset\":16,\"valueFactor\":1,\"valueOffset\":0}"
                + ",{\"name\":\"SRS_EDR_DELTA_VMAX_Y_2\",\"dataType\":\"SIGNED\",\"numBits\":8,\"trailingOffset\":8,\"valueFactor\":1,\"valueOffset\":0}"
                + ",{\"name\":\"SRS_DR_BELT_STATUS\",\"dataType\":\"UNSIGNED\",\"numBits\":2,\"trailingOffset\":4,\"valueFactor\":1,\"valueOffset\":0}"
                + ",{\"name\":\"SRS_PS1_BELT_STATUS\",\"dataType\":\"UNSIGNED\",\"numBits\":2,\"trailingOffset\":2,\"valueFactor\":1,\"valueOffset\":0}"
                + ",{\"name\":\"SRS_PS_OCCUPIED\",\"dataType\":\"UNSIGNED\",\"numBits\":1,\"trailingOffset\":0,\"valueFactor\":1,\"valueOffset\":0}]}",
        // 0x99F10001-0x99F1001C: report fields up to P_NO (RequestData; DividedCanDataManager reads HELPNET_E_ID, HELPNET_P_NO)
        "{\"id\":-1712259071,\"name\":\"HELPNET_E_ID\",\"canType\":\"OTHER\",\"dataType\":\"UNSIGNED_INT\",\"size\":1,\"sizeVariable\":false}",
        "{\"id\":-1712259070,\"name\":\"HELPNET_SQ_NO\",\"canType\":\"OTHER\",\"dataType\":\"UNSIGNED_INT\",\"size\":1,\"sizeVariable\":false}",
        "{\"id\":-1712259069,\"name\":\"HELPNET_E_TIM\",\"canType\":\"OTHER\",\"dataType\":\"DATE_TIME_EPOCH_SECONDS\",\"size\":4,\"sizeVariable\":false}",
        "{\"id\":-1712259068,\"name\":\"HELPNET_U_INF\",\"canType\":\"OTHER\",\"dataType\":\"ASCII_STRING\",\"size\":1,\"sizeVariable\":false}",
        "{\"id\":-1712259067,\"name\":\"HELPNET_TEL\",\"canType\":\"OTHER\",\"dataType\":\"ASCII_STRING\",\"size\":20,\"sizeVariable\":true}",
        "{\"id\":-1712259066,\"name\":\"HELPNET_U_ID\",\"canType\":\"OTHER\",\"dataType\":\"ASCII_STRING\",\"size\":32,\"sizeVariable\":true}",
        "{\"id\":-1712259065,\"name\":\"HELPNET_S_ID\",\"canType\":\"OTHER\",\"dataType\":\"UNSIGNED_INT\",\"size\":2,\"sizeVariable\":false}",
        "{\"id\":-1712259064,\"name\":\"HELPNET_T_TYPE\",\"canType\":\"OTHER\",\"dataType\":\"ASCII_STRING\",\"size\":1,\"sizeVariable\":false}",
        "{\"id\":-1712259063,\"name\":\"HELPNET_D_TYPE\",\"canType\":\"OTHER\",\"dataType\":\"ASCII_STRING\",\"size\":1,\"sizeVariable\":false}",
        "{\"id\":-1712259062,\"name\":\"HELPNET_C_TYPE\",\"canType\":\"OTHER\",\"dataType\":\"ASCII_STRING\",\"size\":1,\"sizeVariable\":false}",
        "{\"id\":-1712259061,\"name\":\"HELPNET_P_KIND\",\"canType\":\"OTHER\",\"dataType\":\"ASCII_STRING\",\"size\":1,\"sizeVariable\":false}",
        "{\"id\":-1712259060,\"name\":\"HELPNET_P_NAM\",\"canType\":\"OTHER\",\"dataType\":\"UNICODE_STRING\",\"size\":64,\"sizeVariable\":true}",
        "{\"id\":-1712259059,\"name\":\"HELPNET_K_NAM\",\"canType\":\"OTHER\",\"dataType\":\"UNICODE_STRING\",\"size\":64,\"sizeVariable\":true}",
        "{\"id\":-1712259058,\"name\":\"HELPNET_E_ADR_1\",\"canType\":\"OTHER\",\"dataType\":\"BINARY_DATA\",\"size\":128,\"sizeVariable\":true}",
        "{\"id\":-1712259057,\"name\":\"HELPNET_E_ADR_2\",\"canType\":\"OTHER\",\"dataType\":\"BINARY_DATA\",\"size\":128,\"sizeVariable\":true}",
        "{\"id\":-1712259056,\"name\":\"HELPNET_E_MARK\",\"canType\":\"OTHER\",\"dataType\":\"UNICODE_STRING\",\"size\":64,\"sizeVariable\":true}",
        "{\"id\":-1712259055,\"name\":\"HELPNET_M_ADR_1\",\"canType\":\"OTHER\",\"dataType\":\"BINARY_DATA\",\"size\":128,\"sizeVariable\":true}",
        "{\"id\":-1712259054,\"name\":\"HELPNET_M_ADR_2\",\"canType\":\"OTHER\",\"dataType\":\"BINARY_DATA\",\"size\":128,\"sizeVariable\":true}",
        "{\"id\":-1712259053,\"name\":\"HELPNET_R_KIND\",\"canType\":\"OTHER\",\"dataType\":\"UNSIGNED_INT\",\"size\":1,\"sizeVariable\":false}",
        "{\"id\":-1712259052,\"name\":\"HELPNET_C_NUM\",\"canType\":\"OTHER\",\"dataType\":\"UNICODE_STRING\",\"size\":32,\"sizeVariable\":true}",
        "{\"id\":-1712259051,\"name\":\"HELPNET_C_NAM\",\"canType\":\"OTHER\",\"dataType\":\"UNICODE_STRING\",\"size\":64,\"sizeVariable\":true}",
        "{\"id\":-1712259050,\"name\":\"HELPNET_V_NAM\",\"canType\":\"OTHER\",\"dataType\":\"UNICODE_STRING\",\"size\":64,\"sizeVariable\":true}",
        "{\"id\":-1712259049,\"name\":\"HELPNET_T_NAM\",\"canType\":\"OTHER\",\"dataType\":\"UNICODE_STRING\",\"size\":64,\"sizeVariable\":true}",
        "{\"id\":-1712259048,\"name\":\"HELPNET_C_COL\",\"canType\":\"OTHER\",\"dataType\":\"UNICODE_STRING\",\"size\":32,\"sizeVariable\":true}",
        "{\"id\":-1712259047,\"name\":\"HELPNET_UNIT\",\"canType\":\"OTHER\",\"dataType\":\"ASCII_STRING\",\"size\":1,\"sizeVariable\":false}",
        "{\"id\":-1712259046,\"name\":\"HELPNET_DTUM\",\"canType\":\"OTHER\",\"dataType\":\"ASCII_STRING\",\"size\":1,\"sizeVariable\":false}",
        "{\"id\":-1712259045,\"name\":\"HELPNET_FORM\",\"canType\":\"OTHER\",\"dataType\":\"ASCII_STRING\",\"size\":1,\"sizeVariable\":false}",
        "{\"id\":-1712259044,\"name\":\"HELPNET_P_NO\",\"canType\":\"OTHER\",\"dataType\":\"UNSIGNED_INT\",\"size\":1,\"sizeVariable\":false}",
        // 0x99F1001D-0x99F10028: one position record each (RequestData; DividedCanDataManager reads HELPNET_P_TIM, HELPNET_P_DEF)
        "{\"id\":-1712259043,\"name\":\"HELPNET_P_TIM\",\"canType\":\"OTHER\",\"dataType\":\"DATE_TIME_EPOCH_SECONDS\",\"size\":4,\"sizeVariable\":false}",
        "{\"id\":-1712259042,\"name\":\"HELPNET_P_LAT\",\"canType\":\"OTHER\",\"dataType\":\"UNSIGNED_INT\",\"size\":4,\"sizeVariable\":false}",
        "{\"id\":-1712259041,\"name\":\"HELPNET_P_LON\",\"canType\":\"OTHER\",\"dataType\":\"UNSIGNED_INT\",\"size\":4,\"sizeVariable\":false}",
        "{\"id\":-1712259040,\"name\":\"HELPNET_P_HGT\",\"canType\":\"OTHER\",\"dataType\":\"SIGNED_INT\",\"size\":2,\"sizeVariable\":false}",
        "{\"id\":-1712259039,\"name\":\"HELPNET_P_SMJ\",\"canType\":\"OTHER\",\"dataType\":\"UNSIGNED_INT\",\"size\":2,\"sizeVariable\":false}",
        "{\"id\":-1712259038,\"name\":\"HELPNET_P_SMIN\",\"canType\":\"OTHER\",\"dataType\":\"UNSIGNED_INT\",\"size\":2,\"sizeVariable\":false}",
        "{\"id\":-1712259037,\"name\":\"HELPNET_P_VRT\",\"canType\":\"OTHER\",\"dataType\":\"UNSIGNED_INT\",\"size\":2,\"sizeVariable\":false}",
        "{\"id\":-1712259036,\"name\":\"HELPNET_P_MAJ\",\"canType\":\"OTHER\",\"dataType\":\"UNSIGNED_INT\",\"size\":2,\"sizeVariable\":false}",
        "{\"id\":-1712259035,\"name\":\"HELPNET_P_FM\",\"canType\":\"OTHER\",\"dataType\":\"ASCII_STRING\",\"size\":1,\"sizeVariable\":false}",
        "{\"id\":-1712259034,\"name\":\"HELPNET_P_DIR\",\"canType\":\"OTHER\",\"dataType\":\"UNSIGNED_INT\",\"size\":2,\"sizeVariable\":false}",
        "{\"id\":-1712259033,\"name\":\"HELPNET_P_SPD\",\"canType\":\"OTHER\",\"dataType\":\"UNSIGNED_INT\",\"size\":2,\"sizeVariable\":false}",
        "{\"id\":-1712259032,\"name\":\"HELPNET_P_DEF\",\"canType\":\"OTHER\",\"dataType\":\"UNSIGNED_INT\",\"size\":1,\"sizeVariable\":false}",
        // 0x99F00006 and 0x99F00007: head unit ID and VIN (LpaCommunicator.tryUpdateHeadUnitInfo, CanDataCommSetting)
        "{\"id\":-1712324602,\"name\":\"HU_ID\",\"canType\":\"OTHER\",\"dataType\":\"UNSIGNED_INT\",\"size\":4,\"sizeVariable\":false}",
        "{\"id\":-1712324601,\"name\":\"VIN\",\"canType\":\"OTHER\",\"dataType\":\"ASCII_STRING\",\"size\":17,\"sizeVariable\":false}",
    };

    /** CAN layouts behind the vehicle-info definitions of CanDataConstants and VehicleInfoProvider. */
    private static final String[] VEHICLE_LAYOUTS = {
        // 0x12F85050: vehicle speed, km/h (VehicleInfoProvider, CanDataCommSetting)
        "{\"id\":318263376,\"name\":\"VSP\",\"canType\":\"F-CAN\",\"dataType\":\"SIGNAL_PACK\",\"size\":2,\"sizeVariable\":false,"
                + "\"signals\":[{\"name\":\"C_VSP\",\"dataType\":\"UNSIGNED\",\"numBits\":16,\"trailingOffset\":0,\"valueFactor\":1,\"valueOffset\":0}]}",
        // 0x12F85150: parking brake (VehicleInfoProvider, CanDataCommSetting)
        "{\"id\":318263632,\"name\":\"PBRAKE\",\"canType\":\"B-CAN\",\"dataType\":\"SIGNAL_PACK\",\"size\":1,\"sizeVariable\":false,"
                + "\"signals\":[{\"name\":\"C_PBRAKE\",\"dataType\":\"UNSIGNED\",\"numBits\":1,\"trailingOffset\":0,\"valueFactor\":1,\"valueOffset\":0}]}",
        // 0x99F00003 and 0x99F00004: latitude and longitude in milliarcseconds (VehicleLocationManager)
        "{\"id\":-1712324605,\"name\":\"LAT\",\"canType\":\"OTHER\",\"dataType\":\"SIGNED_INT\",\"size\":4,\"sizeVariable\":false}",
        "{\"id\":-1712324604,\"name\":\"LON\",\"canType\":\"OTHER\",\"dataType\":\"SIGNED_INT\",\"size\":4,\"sizeVariable\":false}",
    };

    /** CAN layouts of the data the library's callers send to the head unit. */
    private static final String[] REQUEST_LAYOUTS = {
        // 0x12F95955: meter turn guidance, 64 bits (GuideMessageFactory.createNavigationMessages)
        "{\"id\":318331221,\"name\":\"NAVI_GUIDE\",\"canType\":\"B-CAN\",\"dataType\":\"SIGNAL_PACK\",\"size\":8,\"sizeVariable\":false,"
                + "\"signals\":[{\"name\":\"C_HEADING\",\"dataType\":\"UNSIGNED\",\"numBits\":9,\"trailingOffset\":55,\"valueFactor\":1,\"valueOffset\":0},{\"name\":\"C_HEADING_DEST\",\"dataType\":\"UNSIGNED\",\"numBits\":9,\"trailingOffset\":46,\"valueFactor\":1,\"valueOffset\":0},{\"name\":\"C_ANGLE_FLAG\",\"dataType\":\"UNSIGNED\",\"numBits\":1,\"trailingOffset\":45,\"valueFactor\":1,\"valueOffset\":0},{\"name\":\"C_STREET_FLAG\",\"dataType\":\"UNSIGNED\",\"numBits\":1,\"trailingOffset\":44,\"valueFactor\":1,\"valueOffset\":0},{\"name\":\"C_UNVERIFIED_FLAG\",\"dataType\":\"UNSIGNED\",\"numBits\":1,\"trailingOffset\":43,\"valueFactor\":1,\"valueOffset\":0},{\"name\":\"C_DOUBLE_MNVR_FLAG\",\"dataType\":\"UNSIGNED\",\"numBits\":1,\"trailingOffset\":42,\"valueFactor\":1,\"valueOffset\":0},{\"name\":\"C_GUIDE_TYPE\",\"dataType\":\"UNSIGNED\",\"numBits\":4,\"trailingOffset\":38,\"valueFactor\":1,\"valueOffset\":0},{\"name\":\"C_BUFF_NUM_DBL\",\"dataType\":\"UNSIGNED\",\"numBits\":4,\"trailingOffset\":34,\"valueFactor\":1,\"valueOffset\":0},{\"name\":\"C_BUFF_NUM_SINGLE\",\"dataType\":\"UNSIGNED\",\"numBits\":4,\"trailingOffset\":30,\"valueFactor\":1,\"valueOffset\":0},{\"name\":\"C_MSG_TYPE\",\"dataType\":\"UNSIGNED\",\"numBits\":4,\"trailingOffset\":26,\"valueFactor\":1,\"valueOffset\":0},{\"name\":\"C_VOICE_FLAG\",\"dataType\":\"UNSIGNED\",\"numBits\":1,\"trailingOffset\":25,\"valueFactor\":1,\"valueOffset\":0},{\"name\":\"C_NAVI_LANGUAGE_SETTING\",\"dataType\":\"UNSIGNED\",\"numBits\":5,\"trailingOffset\":20,\"valueFactor\":1,\"valueOffset\":0},{\"name\":\"C_DIST_INDICATOR\",\"dataType\":\"UNSIGNED\",\"numBits\":2,\"trailingOffset\":18,\"valueFactor\":1,\"valueOffset\":0},{\"name\":\"C_DIST_UNIT\",\"dataType\":\"UNSIGNED\",\"numBits\":2,\"trailingOffset\":16,\"valueFactor\":1,\"valueOffset\":0},{\"name\":\"C_DIST_NUM\",\"dataType\":\"UNSIGNED\",\"numBits\":16,\"trailingOffset\":0,\"valueFactor\":1,\"valueOffset\":0}]}",
        // 0x12F95B55 and 0x12F95C55: header and 7-byte packets of the meter guidance info (createGuideMessages)
        "{\"id\":318331733,\"name\":\"MP_GUIDE_HEAD\",\"canType\":\"B-CAN\",\"dataType\":\"SIGNAL_PACK\",\"size\":4,\"sizeVariable\":false,"
                + "\"signals\":[{\"name\":\"C_MP_CTRL_GUIDE\",\"dataType\":\"UNSIGNED\",\"numBits\":8,\"trailingOffset\":24,\"valueFactor\":1,\"valueOffset\":0},{\"name\":\"C_MP_BYTE_H_GUIDE\",\"dataType\":\"UNSIGNED\",\"numBits\":8,\"trailingOffset\":16,\"valueFactor\":1,\"valueOffset\":0},{\"name\":\"C_MP_BYTE_L_GUIDE\",\"dataType\":\"UNSIGNED\",\"numBits\":8,\"trailingOffset\":8,\"valueFactor\":1,\"valueOffset\":0},{\"name\":\"C_MP_PACKET_ALL_GUIDE\",\"dataType\":\"UNSIGNED\",\"numBits\":8,\"trailingOffset\":0,\"valueFactor\":1,\"valueOffset\":0}]}",
        "{\"id\":318331989,\"name\":\"MP_GUIDE_DATA\",\"canType\":\"B-CAN\",\"dataType\":\"SIGNAL_PACK\",\"size\":8,\"sizeVariable\":false,"
                + "\"signals\":[{\"name\":\"C_MP_PACKET_NO_GUIDE\",\"dataType\":\"UNSIGNED\",\"numBits\":8,\"trailingOffset\":56,\"valueFactor\":1,\"valueOffset\":0},{\"name\":\"C_MP_PACKET_DATA1_GUIDE\",\"dataType\":\"UNSIGNED\",\"numBits\":8,\"trailingOffset\":48,\"valueFactor\":1,\"valueOffset\":0},{\"name\":\"C_MP_PACKET_DATA2_GUIDE\",\"dataType\":\"UNSIGNED\",\"numBits\":8,\"trailingOffset\":40,\"valueFactor\":1,\"valueOffset\":0},{\"name\":\"C_MP_PACKET_DATA3_GUIDE\",\"dataType\":\"UNSIGNED\",\"numBits\":8,\"trailingOffset\":32,\"valueFactor\":1,\"valueOffset\":0},{\"name\":\"C_MP_PACKET_DATA4_GUIDE\",\"dataType\":\"UNSIGNED\",\"numBits\":8,\"trailingOffset\":24,\"valueFactor\":1,\"valueOffset\":0},{\"name\":\"C_MP_PACKET_DATA5_GUIDE\",\"dataType\":\"UNSIGNED\",\"numBits\":8,\"trailingOffset\":16,\"valueFactor\":1,\"valueOffset\":0},{\"name\":\"C_MP_PACKET_DATA6_GUIDE\",\"dataType\":\"UNSIGNED\",\"numBits\":8,\"trailingOffset\":8,\"valueFactor\":1,\"valueOffset\":0},{\"name\":\"C_MP_PACKET_DATA7_GUIDE\",\"dataType\":\"UNSIGNED\",\"numBits\":8,\"trailingOffset\":0,\"valueFactor\":1,\"valueOffset\":0}]}",
        // 0x12F95D55 and 0x12F95E55: header and 7-byte packets of the meter location info (createCurrentMessages)
        "{\"id\":318332245,\"name\":\"MP_CURRENT_HEAD\",\"canType\":\"B-CAN\",\"dataType\":\"SIGNAL_PACK\",\"size\":4,\"sizeVariable\":false,"
                + "\"signals\":[{\"name\":\"C_MP_CTRL_CURRENT\",\"dataType\":\"UNSIGNED\",\"numBits\":8,\"trailingOffset\":24,\"valueFactor\":1,\"valueOffset\":0},{\"name\":\"C_MP_BYTE_H_CURRENT\",\"dataType\":\"UNSIGNED\",\"numBits\":8,\"trailingOffset\":16,\"valueFactor\":1,\"valueOffset\":0},{\"name\":\"C_MP_BYTE_L_CURRENT\",\"dataType\":\"UNSIGNED\",\"numBits\":8,\"trailingOffset\":8,\"valueFactor\":1,\"valueOffset\":0},{\"name\":\"C_MP_PACKET_ALL_CURRENT\",\"dataType\":\"UNSIGNED\",\"numBits\":8,\"trailingOffset\":0,\"valueFactor\":1,\"valueOffset\":0}]}",
        "{\"id\":318332501,\"name\":\"MP_CURRENT_DATA\",\"canType\":\"B-CAN\",\"dataType\":\"SIGNAL_PACK\",\"size\":8,\"sizeVariable\":false,"
                + "\"signals\":[{\"name\":\"C_MP_PACKET_NO_CURRENT\",\"dataType\":\"UNSIGNED\",\"numBits\":8,\"trailingOffset\":56,\"valueFactor\":1,\"valueOffset\":0},{\"name\":\"C_MP_PACKET_DATA1_CURRENT\",\"dataType\":\"UNSIGNED\",\"numBits\":8,\"trailingOffset\":48,\"valueFactor\":1,\"valueOffset\":0},{\"name\":\"C_MP_PACKET_DATA2_CURRENT\",\"dataType\":\"UNSIGNED\",\"numBits\":8,\"trailingOffset\":40,\"valueFactor\":1,\"valueOffset\":0},{\"name\":\"C_MP_PACKET_DATA3_CURRENT\",\"dataType\":\"UNSIGNED\",\"numBits\":8,\"trailingOffset\":32,\"valueFactor\":1,\"valueOffset\":0},{\"name\":\"C_MP_PACKET_DATA4_CURRENT\",\"dataType\":\"UNSIGNED\",\"numBits\":8,\"trailingOffset\":24,\"valueFactor\":1,\"valueOffset\":0},{\"name\":\"C_MP_PACKET_DATA5_CURRENT\",\"dataType\":\"UNSIGNED\",\"numBits\":8,\"trailingOffset\":16,\"valueFactor\":1,\"valueOffset\":0},{\"name\":\"C_MP_PACKET_DATA6_CURRENT\",\"dataType\":\"UNSIGNED\",\"numBits\":8,\"trailingOffset\":8,\"valueFactor\":1,\"valueOffset\":0},{\"name\":\"C_MP_PACKET_DATA7_CURRENT\",\"dataType\":\"UNSIGNED\",\"numBits\":8,\"trailingOffset\":0,\"valueFactor\":1,\"valueOffset\":0}]}",
    };

    /** CAN layouts as the JSON array that CanDataLayouts reads. */
    static String decryptCdlString() {
        java.util.List<String> all = new java.util.ArrayList<String>();
        java.util.Collections.addAll(all, REPORT_LAYOUTS);
        java.util.Collections.addAll(all, VEHICLE_LAYOUTS);
        java.util.Collections.addAll(all, REQUEST_LAYOUTS);
        return "[" + String.join(",", all) + "]";
    }
}
