/*
 * Computes time-based one-time codes: currentCode turns the clock into seconds, and hotp hashes
 * the 30-second step count with HMAC-SHA1 and then truncates the result to decimal digits.
 */
package com.dalvetix.emtoken.helper;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class TotpGenerator {

    public static int hotp(byte[] key, long time, int returnDigits) {
        try {
            int windowSize = 30;
            long counter = time / windowSize;

            byte[] data = new byte[8];
            long value = counter;
            // Writes the counter big-endian into 8 bytes; for example, time 59 gives counter 1 and
            // bytes 00..00 01.
            for (int i = 8; i-- > 0; value >>>= 8) {
                data[i] = (byte) value;
            }

            SecretKeySpec signKey = new SecretKeySpec(key, "HmacSHA1");
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(signKey);
            byte[] hash = mac.doFinal(data);

            // The low nibble of the last of the 20 hash bytes picks an offset from 0 to 15, so
            // offset+3 stays inside the hash.
            int offset = hash[20 - 1] & 0xF;

            long truncatedHash = 0;
            for (int i = 0; i < 4; ++i) {
                truncatedHash <<= 8;
                truncatedHash |= (hash[offset + i] & 0xFF);
            }

            truncatedHash &= 0x7FFFFFFF;
            truncatedHash %= Math.pow(10, returnDigits);

            return (int) truncatedHash;
        } catch (Exception e) {

        }
        // Any failure yields 0, which currentCode shows as 000000.
        return 0;
    }

    public static String currentCode(byte[] secret) {
        long t = System.currentTimeMillis() / 1000L;
        int curOTP = hotp(secret, t, 6);
        // Zero-pads to six digits, so 42 becomes 000042.
        return String.format("%06d", curOTP);
    }


}
