package jp.co.ralvivia.rd.dispaudio.lib.lpacommunication;

import android.util.Log;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts and decrypts CAN data.
 */
class CanDataCryptor implements CanDataDecoder {

    /**
     * Fixed all-zero IV.
     */
    private static final byte[] iv = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

    private final Cipher encryptor;
    private final Cipher decryptor;

    private boolean keyReady;
    private byte[] seedOne;
    private byte[] seedTwo;

    /**
     * Constructor.
     */
    public CanDataCryptor() {

        // Initialize the cipher.
        try {
            encryptor = Cipher.getInstance("AES/CBC/PKCS7Padding");
            decryptor = Cipher.getInstance("AES/CBC/PKCS7Padding");
        } catch (GeneralSecurityException ex) {
            Log.e("CanDataCryptor", "Unable to use algorithms to encrypt or decrypt CAN data");
            throw new IllegalStateException();
        }
    }

    /**
     * Set first seed for encrypting and decrypting CAN data.
     *
     * @param value The value.
     */
    public synchronized void setSeedOne(byte[] value) {
        if (value == null) {
            seedOne = null;
        } else {
            seedOne = ByteUtils.resize(value, value.length);
        }
        keyReady = false;
    }

    /**
     * Set second seed for encrypting and decrypting CAN data.
     *
     * @param value The value.
     */
    public synchronized void setSeedTwo(byte[] value) {
        if (value == null) {
            seedTwo = null;
        } else {
            seedTwo = ByteUtils.resize(value, value.length);
        }
        keyReady = false;
    }

    /**
     * Encrypts CAN data.
     *
     * @param buffer The buffer to be encrypted.
     * @return Encrypted data.
     */
    public synchronized byte[] encrypt(byte[] buffer) {
        if (buffer == null) {
            return null;
        }

        // Ensure cipher is initialized.
        if (!ensureInitialized()) {
            return null;
        }

        // Encrypt.
        try {
            return encryptor.doFinal(buffer);
        } catch (GeneralSecurityException ex) {

            // Return null on failure.
            return null;
        }
    }

    /**
     * Decrypts CAN data.
     *
     * @param buffer The buffer to be decrypted.
     * @return Decrypted data.
     */
    public synchronized byte[] decrypt(byte[] buffer) {
        if (buffer == null) {
            return null;
        }

        // Ensure cipher is initialized.
        if (!ensureInitialized()) {
            return null;
        }

        // Decrypt.
        try {
            return decryptor.doFinal(buffer);
        } catch (GeneralSecurityException ex) {

            // Return null on failure.
            return null;
        }
    }

    // Ensures cipher is initialized.
    private boolean ensureInitialized() {
        if (keyReady) {
            return true;
        }

        // Derive key from seed.
        byte[] key = deriveKey(seedOne, seedTwo);
        if (key == null) {
            return false;
        }

        // Initialize encryptor.
        SecretKeySpec secretKeySpec = new SecretKeySpec(key, "AES");
        IvParameterSpec ivSpec = new IvParameterSpec(iv);
        try {
            encryptor.init(Cipher.ENCRYPT_MODE, secretKeySpec, ivSpec);
            decryptor.init(Cipher.DECRYPT_MODE, secretKeySpec, ivSpec);
            keyReady = true;
            return true;
        } catch (GeneralSecurityException ex) {

            // Ignore; reported as failure.
        }

        return false;
    }

    // Derives a key from seed.
    private static byte[] deriveKey(byte[] seedOne, byte[] seedTwo) {
        if (seedOne == null) {
            return null;
        }
        if (seedTwo == null) {
            return null;
        }
        try {
            byte[] baseKey = SecureKeyStore.decryptKsp();
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            messageDigest.update(baseKey);
            messageDigest.update(seedTwo);
            messageDigest.update(seedOne);
            return messageDigest.digest();
        } catch (NoSuchAlgorithmException ex) {
            throw new IllegalStateException();
        }
    }
}
