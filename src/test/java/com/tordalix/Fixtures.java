/*
 * Shared helpers: fixed 32-character ids, fresh idempotency keys, extraction of the
 * TordaLixException from a failing call, canned JSON responses, and a canned public booking body
 * and input.
 */
package com.tordalix;

import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import okhttp3.mockwebserver.MockResponse;

final class Fixtures {
  static final String PAGE = "0123456789abcdef0123456789abcdef", OFFERING = "00112233445566778899aabbccddeeff", BOOKING = "ffeeddccbbaa99887766554433221100";

  private Fixtures() { }

  static String key() { return Secrets.newIdempotencyKey(); }

  /** The failure of a call, whether it throws at once or its future completes exceptionally. */
  static TordaLixException failure(Callable<?> call) {
    try {
      // A result that is not a future counts as success and falls through to the closing
      // AssertionError. A future is joined, so an exceptional completion surfaces as
      // CompletionException.
      if (call.call() instanceof CompletableFuture<?> future) future.join();
    } catch (CompletionException e) {
      // The cast expects a TordaLixException cause; any other cause throws ClassCastException and
      // fails the test.
      return (TordaLixException) e.getCause();
    } catch (TordaLixException e) {
      return e;
    } catch (Exception e) {
      // Any other exception is a test failure, not an expected API error.
      throw new AssertionError(e);
    }
    throw new AssertionError("the call did not fail");
  }

  static String code(Callable<?> call) { return failure(call).code; }

  static MockResponse json(int status, String body) {
    // Every canned response carries a JSON content type and Cache-Control: no-store; tests that
    // need another content type overwrite the header afterwards.
    return new MockResponse().setResponseCode(status).setHeader("Content-Type", "application/json").setHeader("Cache-Control", "no-store").setBody(body);
  }

  static String publicBooking(String start, String end) {
    // Only start and end vary; the status is always confirmed and the ids are the fixed constants.
    return "{\"id\":\"" + BOOKING + "\",\"start\":\"" + start + "\",\"end\":\"" + end + "\",\"status\":\"confirmed\",\"offering\":{\"id\":\"" + OFFERING
        + "\",\"name\":\"Cut\",\"durationMinutes\":60,\"timeZone\":\"UTC\"},\"page\":{\"id\":\"" + PAGE + "\",\"title\":\"Salon\",\"environment\":\"test\"},\"pageEnabled\":true}";
  }

  static Models.PublicBookingInput booking(String start) {
    return new Models.PublicBookingInput(OFFERING, start, new Models.CustomerInput("Ada Lovelace", "ada@example.com", null));
  }
}
