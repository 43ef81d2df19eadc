/*
 * Stand-in (stubs/): the maker's SecureKeyStore hid its keys and CAN layouts and is not part of
 * this project. This plain replacement hands its callers this project's own key bytes and the
 * smallest CAN layout JSON that the library's callers name. It decodes nothing.
 */
package jp.co.ralvivia.rd.dispaudio.lib.lpacommunication;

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
        // 0x99F00006 and 0x99F00007: head unit ID and VIN (LpaCommunicator, CanDataCommSetting).
        // Report ids: here only until REPORT_LAYOUTS defines them.
        "{\"id\":-1712324602,\"name\":\"HU_ID\",\"canType\":\"OTHER\",\"dataType\":\"UNSIGNED_INT\",\"size\":4,\"sizeVariable\":false}",
        "{\"id\":-1712324601,\"name\":\"VIN\",\"canType\":\"OTHER\",\"dataType\":\"ASCII_STRING\",\"size\":17,\"sizeVariable\":false}",
    };

    /** CAN layouts of the data the library's callers send to the head unit. */
    private static final String[] REQUEST_LAYOUTS = {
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
