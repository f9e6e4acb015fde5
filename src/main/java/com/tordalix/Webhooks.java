/*
 * Checks a webhook body against a signature holding a timestamp and a hex HMAC-SHA256 keyed by a
 * URL-safe Base64 secret. Checks run in order: caller arguments, signature shape, timestamp age,
 * then the MAC; the short overload uses the current time and a 300-second window.
 */
package com.tordalix;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/** Shared-secret HMAC-SHA256 webhook verification. */
public final class Webhooks {
    private Webhooks() {
    }

    public static boolean verify(byte[] body, String signature, String secret, long nowEpochSeconds, int toleranceSeconds) {
        // Bad caller arguments throw, while any problem with the body, signature or secret returns
        // false.
        if (toleranceSeconds < 0 || toleranceSeconds > 3600 || nowEpochSeconds < 0) {
            throw TordaLixException.input("invalid_webhook_tolerance");
        }
        try {
            // Signature format: "t=<epoch seconds>,v1=<64 hex chars of HMAC over "<t>." + body>"
            if (body == null || body.length > 16384 || signature == null
                    || !signature.matches("t=(0|[1-9][0-9]{0,19}),v1=[0-9a-f]{64}")) return false;
            Protocol.token(secret);
            int separator = signature.indexOf(",");
            String timestamp = signature.substring(2, separator);
            // Timestamps of up to 20 digits can exceed a long, hence BigInteger; the absolute
            // difference also accepts future times, e.g. now 1000 and t=1200 give age 200, within
            // 300.
            BigInteger age = BigInteger.valueOf(nowEpochSeconds).subtract(new BigInteger(timestamp)).abs();
            if (age.compareTo(BigInteger.valueOf(toleranceSeconds)) > 0) return false;
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(Base64.getUrlDecoder().decode(secret), "HmacSHA256"));
            mac.update((timestamp + ".").getBytes(StandardCharsets.US_ASCII));
            byte[] expected = mac.doFinal(body);
            byte[] actual = new byte[32];
            String hex = signature.substring(signature.indexOf("v1=") + 3);
            // Each hex pair becomes one byte, filling the 32 bytes of a SHA-256 MAC.
            for (int i = 0; i < actual.length; i++) actual[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
            return MessageDigest.isEqual(expected, actual);
        } catch (Exception e) { return false; }
    }

    public static boolean verify(byte[] body, String signature, String secret) {
        return verify(body, signature, secret, Instant.now().getEpochSecond(), 300);
    }
}
