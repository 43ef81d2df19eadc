package jp.co.ralvivia.rd.dispaudio.lib.lpacommunication;

import android.database.Cursor;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encryptor/decryptor for CAN message records in database.
 */
final class CanMessageRecordCipher {

    private final Cipher cipher;
    private final MessageDigest digest;
    private final ByteBuffer buffer;
    private final SecretKeySpec key;

    /**
     * Constructor.
     */
    public CanMessageRecordCipher() {
        try {
            cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
            digest = MessageDigest.getInstance("MD5");
            key = new SecretKeySpec(SecureKeyStore.deriveDigestKey(), "AES");
            buffer = ByteBuffer.allocate(8);
        } catch (GeneralSecurityException ex) {
            throw new IllegalStateException("cipher is not available");
        }
    }

    /**
     * Encrypt a message record.
     *
     * @param record record to encode
     * @return encrypted record, or <code>null</code> if fail to encode
     */
    public synchronized byte[] encryptRecord(CanMessageRecord record) {
        try {

            // Get 128-bit hash by computing MD5 checksum of last update date.
            ((Buffer) buffer).rewind();
            buffer.putLong(record.lastUpdateDate);
            byte[] iv = digest.digest(buffer.array());

            // Encrypt.
            cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
            ((Buffer) buffer).rewind();
            buffer.putLong(record.rawBits);
            return cipher.doFinal(buffer.array());
        } catch (GeneralSecurityException ex) {
            return null;
        }
    }

    /**
     * Decrypt a message record.
     *
     * @param source cursor to read
     * @return decoded record, or <code>null</code> if fail to decode
     */
    public synchronized CanMessageRecord decryptRecord(Cursor source) {
        try {

            // Read from cursor.
            final int canId = source.getInt(0);
            final long lastUpdateDate = source.getLong(1);
            final byte[] encryptedData = source.getBlob(2);

            // Get 128-bit hash by computing MD5 checksum of last update date.
            ((Buffer) buffer).rewind();
            buffer.putLong(lastUpdateDate);
            byte[] iv = digest.digest(buffer.array());

            // Decrypt.
            cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(iv));
            ((Buffer) buffer).rewind();
            final long rawBits = ByteBuffer.wrap(cipher.doFinal(encryptedData)).getLong();

            // Create entry.
            return new CanMessageRecord(canId, lastUpdateDate, rawBits);
        } catch (GeneralSecurityException ex) {
            return null;
        }
    }
}
