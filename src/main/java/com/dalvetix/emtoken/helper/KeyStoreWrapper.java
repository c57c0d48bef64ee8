/*
 * Holds an RSA key pair kept in the Android key store under a given alias, creating it on first
 * use, and uses it to wrap and unwrap AES secret keys so they can be stored as bytes. The
 * constructor loads or generates the pair; wrapKey and unwrapKey then share one Cipher,
 * re-initialising it in the needed mode on each call.
 */
package com.dalvetix.emtoken.helper;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.security.KeyPairGeneratorSpec;

import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.util.Calendar;
import java.util.GregorianCalendar;

import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.security.auth.x500.X500Principal;

public class KeyStoreWrapper {

    /**
     * One cipher instance serves both directions, so calls on the same wrapper should not overlap.
     */
    private final Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
    private final KeyPair keyPair;

    @SuppressLint("GetInstance")
    public KeyStoreWrapper(Context context, String alias) throws IOException, InvalidAlgorithmParameterException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableEntryException, CertificateException, NoSuchPaddingException {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        // The key store must be loaded before it can be queried; the Android key store takes null
        // because it is not read from a stream.
        store.load(null);

        if (!store.containsAlias(alias)) {
            generateKey(context, alias);
        }

        // The entry is read back even right after generation, since generateKey stores the pair
        // instead of returning it here.
        KeyStore.PrivateKeyEntry privateKeyEntry = (KeyStore.PrivateKeyEntry) store.getEntry(alias, null);
        keyPair = new KeyPair(privateKeyEntry.getCertificate().getPublicKey(), privateKeyEntry.getPrivateKey());
    }

    public SecretKey unwrapKey(byte[] input) throws InvalidKeyException, NoSuchAlgorithmException {
        cipher.init(Cipher.UNWRAP_MODE, keyPair.getPrivate());
        // The unwrapped bytes are typed as an AES key; the input must come from wrapKey with the
        // same key pair.
        return (SecretKey) cipher.unwrap(input, "AES", Cipher.SECRET_KEY);
    }

    public byte[] wrapKey(SecretKey key) throws InvalidKeyException, IllegalBlockSizeException {
        cipher.init(Cipher.WRAP_MODE, keyPair.getPublic());
        return cipher.wrap(key);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private static void generateKey(Context context, String alias) throws InvalidAlgorithmParameterException, NoSuchAlgorithmException, NoSuchProviderException {
        Calendar start = new GregorianCalendar();
        Calendar end = new GregorianCalendar();
        // The self-signed certificate runs from now for 100 years, so its validity window is not a
        // practical limit.
        end.add(Calendar.YEAR, 100);

        KeyPairGeneratorSpec spec = new KeyPairGeneratorSpec.Builder(context)
                .setAlias(alias)
                .setSubject(new X500Principal("CN=" + alias))
                .setSerialNumber(BigInteger.ONE)
                .setStartDate(start.getTime())
                .setEndDate(end.getTime())
                .build();

        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore");
        generator.initialize(spec);

        // The returned pair is dropped; the provider stores it under the alias, where the
        // constructor reads it back.
        generator.generateKeyPair();
    }
}
