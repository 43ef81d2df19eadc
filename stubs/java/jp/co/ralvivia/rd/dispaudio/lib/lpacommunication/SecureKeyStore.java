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
