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

    /** CAN layouts as the JSON array that CanDataLayouts reads. */
    static String decryptCdlString() {
        return "[]";
    }
}
