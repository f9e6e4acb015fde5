package com.tordalix;

import java.security.SecureRandom;
import java.util.Base64;

/** CSPRNG generators for idempotency keys and booking tokens. */
public final class Secrets {
    /**
     * One shared SecureRandom serves all callers, and SecureRandom is thread-safe.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    private Secrets() {
    }

    /** Idempotency key (24 CSPRNG bytes, URL-safe). */
    public static String newIdempotencyKey() {
        return random(24);
    }

    /** Booking token (256 bits). */
    public static String newBookingToken() {
        return random(32);
    }

    /** Contact token (256 bits). */
    public static String newContactToken() {
        return random(32);
    }

    private static String random(int length) {
        byte[] b = new byte[length];
        RANDOM.nextBytes(b);
        // Unpadded URL-safe Base64 turns 24 bytes into 32 characters and 32 bytes into 43
        // characters.
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }
}
