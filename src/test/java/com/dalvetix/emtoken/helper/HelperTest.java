/*
 * Tests the helper classes directly, without the activity. It checks codes against fixed test
 * vectors and zero padding, parsing of scanned URIs and their JSON round trip, and the sealing of
 * the stored data. It also covers how AccountStorage handles a missing file, an unreadable file
 * and a failed save.
 */
package com.dalvetix.emtoken.helper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import com.dalvetix.emtoken.stubs.AndroidKeyStoreStub;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

@RunWith(RobolectricTestRunner.class)
public class HelperTest {
    /**
     * The 20 ASCII bytes used as the shared seed of the SHA-1 test vectors.
     */
    static final byte[] RFC_KEY = "12345678901234567890".getBytes(StandardCharsets.US_ASCII);

    @Rule
    public final TestRule keyStore = AndroidKeyStoreStub.rule();

    @Test
    public void hotpMatchesRfc6238Sha1Vectors() {
        // The second argument is a time in seconds, not a counter. The six-digit result at 59 is
        // the eight-digit 94287082 mod 1000000, which is 287082.
        assertEquals(94287082, TotpGenerator.hotp(RFC_KEY, 59, 8));
        assertEquals(7081804, TotpGenerator.hotp(RFC_KEY, 1111111109, 8));
        assertEquals(14050471, TotpGenerator.hotp(RFC_KEY, 1111111111, 8));
        assertEquals(89005924, TotpGenerator.hotp(RFC_KEY, 1234567890, 8));
        assertEquals(287082, TotpGenerator.hotp(RFC_KEY, 59, 6));
    }

    @Test
    public void currentCodeIsZeroPaddedToSixDigits() {
        long period;
        String code;
        byte[] key = new byte[10];
        // Raises key[0] until this period's code is below 100000, so the formatted code must start
        // with 0. For example, 42317 becomes "042317".
        do {
            period = System.currentTimeMillis() / 30000;
            while (TotpGenerator.hotp(key, period * 30, 6) >= 100000) {
                key[0]++;
            }
            code = TotpGenerator.currentCode(key);
        } while (period != System.currentTimeMillis() / 30000);
        assertEquals(String.format("%06d", TotpGenerator.hotp(key, period * 30, 6)), code);
        assertEquals('0', code.charAt(0));
    }

    @Test
    public void scannedUriGivesProtocolIssuerAndUsername() throws Exception {
        // Lowercase base32 is accepted. The emToken scheme gives protocol "dalvetix", and a
        // missing issuer gives an empty string.
        OtpAccount em = new OtpAccount("emToken://totp/carol?secret=jbakq3syrdoz7pza");
        assertEquals("dalvetix", em.getProtocol());
        assertEquals("", em.getIssuer());
        assertEquals("carol", em.getUsername());
        assertArrayEquals("Hello!\u00de\u00ad\u00be\u00ef".getBytes(StandardCharsets.ISO_8859_1), em.getSecretBytes());
        OtpAccount other = new OtpAccount("otpauth://totp/alice?secret=JBFHX9CSUMMI2IFV&issuer=Example");
        // An otpauth URI gives protocol "Others" and takes its issuer from the query.
        assertEquals("Others", other.getProtocol());
        assertEquals("Example", other.getIssuer());
        // The constructor also takes the account's own JSON, and the secret, username and protocol
        // survive the round trip.
        OtpAccount back = new OtpAccount(other.toJson());
        assertArrayEquals(other.getSecretBytes(), back.getSecretBytes());
        assertEquals("alice", back.getUsername());
        assertEquals("Others", back.getProtocol());
        // A URI without a secret must throw, and any exception type is accepted.
        try {
            new OtpAccount("otpauth://totp/alice?issuer=Example");
            fail("no secret");
        } catch (Exception expected) {
        }
    }

    @Test
    public void secretCryptoRoundTripsAndRefusesChangedData() throws Exception {
        SecretKey key = new SecretKeySpec(new byte[16], "AES");
        byte[] plain = "[{\"secret\":\"JBFHX9CSUMMI2IFV\"}]".getBytes(StandardCharsets.UTF_8);
        byte[] sealed = SecretCrypto.encrypt(key, plain);
        // The sealed form is 28 bytes longer than the plain text.
        assertEquals(12 + plain.length + 16, sealed.length);
        assertArrayEquals(plain, SecretCrypto.decrypt(key, sealed));
        // Flipping a single bit of the sealed bytes must make decryption fail instead of giving
        // altered plain text.
        sealed[20] ^= 1;
        try {
            SecretCrypto.decrypt(key, sealed);
            fail("changed data decrypted");
        } catch (javax.crypto.BadPaddingException expected) {
        }
    }

    @Test
    public void brokenOrMissingStorageLoadsEmptyAndFailuresAreKeptAndTold() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        java.util.ArrayList<OtpAccount> accounts = new java.util.ArrayList<>(java.util.Collections.singletonList(
                new OtpAccount("otpauth://totp/alice?secret=JBFHX9CSUMMI2IFV")));
        // A missing file loads as an empty list with no toast.
        assertTrue(AccountStorage.loadAccounts(context).isEmpty());
        assertNull(ShadowToast.getLatestToast());
        AccountStorage.saveAccounts(context, accounts);
        assertEquals(1, AccountStorage.loadAccounts(context).size());
        byte[] broken = new byte[40];
        // Bytes that cannot be decrypted also load as empty, but this time a toast is shown.
        FileUtils.writeBytes(new File(context.getFilesDir(), "secrets.dat"), broken);
        assertTrue(AccountStorage.loadAccounts(context).isEmpty());
        assertEquals("Stored accounts could not be read.", ShadowToast.getTextOfLatestToast());
        AccountStorage.saveAccounts(context, accounts);
        // The next save sets the unreadable file aside under a name starting with "secrets.dat.",
        // exactly once and with its bytes unchanged.
        File[] kept = context.getFilesDir().listFiles((dir, name) -> name.startsWith("secrets.dat."));
        assertEquals(1, kept.length);
        assertArrayEquals(broken, FileUtils.readBytes(kept[0]));
        // A five-byte otp.key makes the save fail, which is reported by a toast.
        FileUtils.writeBytes(new File(context.getFilesDir(), "otp.key"), new byte[5]);
        AccountStorage.saveAccounts(context, accounts);
        assertEquals("Accounts could not be saved.", ShadowToast.getTextOfLatestToast());
    }
}
