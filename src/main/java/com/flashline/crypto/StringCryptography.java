package com.flashline.crypto;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts and decrypts passwords for settings files and command lines. The encrypted form is
 * "{enc}" followed by Base64 of a random 16-byte IV and the AES/CBC ciphertext of the UTF-8 text.
 * The key is derived from a constant in this class, so this is obfuscation only, not protection
 * against anyone who has the code.
 */
public class StringCryptography {

    private static final String MARKER = "{enc}";
    private static final String KEY_TEXT = "metadata-harvester-password-key";
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final int IV_LENGTH = 16;

    public StringCryptography() {
    }

    public boolean isEncrypted(String s) {
        return s != null && s.startsWith(MARKER);
    }

    public String encrypt(String s) throws CryptographyException {
        if (s == null || s.isEmpty()) {
            return s;
        }
        try {
            byte[] iv = new byte[IV_LENGTH];
            new SecureRandom().nextBytes(iv);
            byte[] encrypted = cipher(Cipher.ENCRYPT_MODE, iv).doFinal(s.getBytes(StandardCharsets.UTF_8));
            byte[] data = Arrays.copyOf(iv, IV_LENGTH + encrypted.length);
            System.arraycopy(encrypted, 0, data, IV_LENGTH, encrypted.length);
            return MARKER + Base64.getEncoder().encodeToString(data);
        } catch (GeneralSecurityException e) {
            throw new CryptographyException("Unable to encrypt", e);
        }
    }

    /**
     * Text without the marker, including null and "", is returned unchanged.
     */
    public String decrypt(String s) throws CryptographyException {
        if (!isEncrypted(s)) {
            return s;
        }
        try {
            byte[] data = Base64.getDecoder().decode(s.substring(MARKER.length()));
            if (data.length <= IV_LENGTH) {
                throw new CryptographyException("Unable to decrypt: no ciphertext", null);
            }
            byte[] iv = Arrays.copyOf(data, IV_LENGTH);
            byte[] decrypted = cipher(Cipher.DECRYPT_MODE, iv).doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
            return new String(decrypted, StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw new CryptographyException("Unable to decrypt", e);
        }
    }

    private static Cipher cipher(int mode, byte[] iv) throws GeneralSecurityException {
        byte[] key = Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(KEY_TEXT.getBytes(StandardCharsets.UTF_8)), 16);
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        return cipher;
    }

    /**
     * Prints the encrypted form of the only argument, or a usage line when there is not exactly one.
     */
    public static void main(String[] args) throws CryptographyException {
        if (args.length != 1) {
            System.out.println("usage: StringCryptography <password>");
            return;
        }
        System.out.println(new StringCryptography().encrypt(args[0]));
    }

    public static class CryptographyException extends Exception {

        public CryptographyException(String message, Throwable cause) {
            super(message, cause);
        }
    }
}
