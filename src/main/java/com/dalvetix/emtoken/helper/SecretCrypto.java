/*
 * Encrypts and decrypts byte arrays with AES-GCM under a 128-bit key kept in a file, wrapped by
 * the RSA pair KeyStoreWrapper holds under the alias settings. Callers get the key from
 * loadOrCreateKey, then pass it to encrypt, whose output is the 12-byte IV followed by the
 * ciphertext; decrypt expects exactly that layout.
 */
package com.dalvetix.emtoken.helper;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class SecretCrypto {

    public static SecretKey loadOrCreateKey(Context context, File keyFile) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableEntryException, CertificateException, IllegalBlockSizeException, NoSuchPaddingException {
        KeyStoreWrapper keyStoreWrapper = new KeyStoreWrapper(context, "settings");
        // Only a missing key file triggers a new random 16-byte key; an existing file is reused as
        // is.
        if (!keyFile.exists()) {
            byte[] keyBytes = new byte[16];
            new SecureRandom().nextBytes(keyBytes);
            SecretKey key = new SecretKeySpec(keyBytes, "AES");
            byte[] wrappedKey = keyStoreWrapper.wrapKey(key);
            FileUtils.writeBytes(keyFile, wrappedKey);
        }
        // The key is always read back and unwrapped from the file, so a newly created key takes
        // the same path as a stored one.
        byte[] wrappedKey = FileUtils.readBytes(keyFile);
        return keyStoreWrapper.unwrapKey(wrappedKey);
    }

    public static byte[] decryptGcm(SecretKey key, IvParameterSpec iv, byte[] input) throws InvalidAlgorithmParameterException,
            InvalidKeyException, NoSuchAlgorithmException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, key, iv);
        // A wrong key or altered data fails the tag check here and throws instead of returning
        // bytes.
        return cipher.doFinal(input);
    }

    public static byte[] encrypt(SecretKey secretKey, byte[] input) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        byte[] iv = new byte[12];
        // A fresh random IV per call is needed because GCM must never reuse an IV with the same
        // key.
        new SecureRandom().nextBytes(iv);

        byte[] encrypted = encryptGcm(secretKey, new IvParameterSpec(iv), input);

        // Layout: bytes 0 to 11 are the IV, and the rest is the GCM output, which includes the
        // authentication tag.
        byte[] combined = new byte[iv.length + encrypted.length];
        System.arraycopy(iv, 0, combined, 0, iv.length);
        System.arraycopy(encrypted, 0, combined, iv.length, encrypted.length);

        return combined;
    }

    private static byte[] encryptGcm(SecretKey key, IvParameterSpec iv, byte[] input) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");

        cipher.init(Cipher.ENCRYPT_MODE, key, iv);

        return cipher.doFinal(input);
    }

    public static byte[] decrypt(SecretKey secretKey, byte[] encrypted) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // Splits off the first 12 bytes as the IV; input shorter than 12 bytes makes copyOfRange
        // throw.
        byte[] iv = Arrays.copyOfRange(encrypted, 0, 12);
        byte[] input = Arrays.copyOfRange(encrypted, 12, encrypted.length);

        return decryptGcm(secretKey, new IvParameterSpec(iv), input);
    }
}
