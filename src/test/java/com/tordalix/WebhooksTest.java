/*
 * Tests Webhooks.verify against headers signed here with HMAC-SHA256 over the timestamp, a dot and
 * the body, keyed with the base64url-decoded secret.
 */
package com.tordalix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HexFormat;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;

class WebhooksTest {
  private final String secret = Secrets.newBookingToken();
  private final byte[] body = "{\"type\":\"booking.created\"}".getBytes(StandardCharsets.UTF_8);

  private String sign(long time, byte[] data) throws Exception {
    Mac mac = Mac.getInstance("HmacSHA256");
    mac.init(new SecretKeySpec(Base64.getUrlDecoder().decode(secret), "HmacSHA256"));
    mac.update((time + ".").getBytes(StandardCharsets.US_ASCII));
    // The header has the form t=<seconds>,v1=<lowercase hex digest>.
    return "t=" + time + ",v1=" + HexFormat.of().formatHex(mac.doFinal(data));
  }

  @Test void verifiesItsOwnSignatureAndRefusesChanges() throws Exception {
    long now = 1_800_000_000L;
    assertTrue(Webhooks.verify(body, sign(now - 10, body), secret, now, 300));
    // Each refusal changes one thing: the body, the age (301 seconds old against a 300-second
    // tolerance, where 10 seconds passed), or the separator before v1.
    assertFalse(Webhooks.verify("{}".getBytes(StandardCharsets.UTF_8), sign(now, body), secret, now, 300));
    assertFalse(Webhooks.verify(body, sign(now - 301, body), secret, now, 300));
    assertFalse(Webhooks.verify(body, sign(now, body).replace(",v1=", ";v1="), secret, now, 300));
  }

  @Test void toleranceOutOfRangeThrows() {
    // A tolerance of 3601 seconds is itself out of range, so verify fails with this code instead
    // of returning false.
    assertEquals("invalid_webhook_tolerance", Fixtures.code(() -> Webhooks.verify(body, "t=1,v1=00", secret, 0, 3601)));
  }
}
