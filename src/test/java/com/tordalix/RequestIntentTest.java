/*
 * Checks the export and import of a public booking intent. An imported intent sends exactly the
 * method, path, key, tokens and body that were prepared. Import refuses a changed or differently
 * versioned intent, and execute refuses one created more than a day earlier.
 */
package com.tordalix;

import static com.tordalix.Fixtures.PAGE;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.time.Duration;
import java.time.Instant;

import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.jupiter.api.Test;

class RequestIntentTest {
  static final String START = "2027-01-04T09:00:00Z";
  final String bookingToken = Secrets.newBookingToken(), contactToken = Secrets.newContactToken(), key = Fixtures.key();

  /**
   * The key, both tokens and START are fixed when the intent is prepared; the first test reads
   * each back from the recorded request.
   */
  byte[] exported(PublicBookingClient client) { return client.prepareBook(Fixtures.booking(START), key, bookingToken, contactToken).exportPrivate(); }

  @Test void exportedIntentIsReplayedAsPrepared() throws Exception {
    // The server is never started by name; MockWebServer.getPort starts it, and try-with-resources
    // closes both.
    try (MockWebServer server = new MockWebServer(); PublicBookingClient client = new PublicBookingClient(PAGE, new ClientOptions("http://127.0.0.1:" + (server.getPort()), 5000, 65536))) {
      server.enqueue(Fixtures.json(201, Fixtures.publicBooking(START, "2027-01-04T10:00:00Z")));
      Models.PublicBooking booking = client.execute(RequestIntent.importPrivate(exported(client))).join();
      assertEquals(Fixtures.BOOKING, booking.id);
      RecordedRequest sent = server.takeRequest();
      assertEquals("POST /v1/public/pages/" + PAGE + "/bookings", sent.getMethod() + " " + sent.getPath());
      assertEquals(key, sent.getHeader("Idempotency-Key"));
      assertEquals("Booking " + bookingToken, sent.getHeader("Authorization"));
      assertEquals(contactToken, sent.getHeader("X-TordaLix-Contact-Token"));
      // The body is parsed as JSON so only its start field is compared, whatever the order of the
      // other fields.
      assertEquals(START, Protocol.JSON.readTree(sent.getBody().readByteArray()).path("start").asText());
    }
  }

  @Test void importRefusesAlteredIntentsAndExecuteRefusesOldOnes() throws Exception {
    try (PublicBookingClient client = new PublicBookingClient(PAGE)) {
      ObjectNode extra = (ObjectNode) Protocol.JSON.readTree(exported(client)), version = extra.deepCopy(), old = extra.deepCopy();
      extra.put("note", "x");
      version.put("version", 2);
      // Three altered copies: one with an extra note field, one with version 2, and one whose
      // createdAt lies 25 hours back.
      old.put("createdAt", Instant.now().minus(Duration.ofHours(25)).toString());
      assertEquals("invalid_intent", Fixtures.code(() -> RequestIntent.importPrivate(Protocol.JSON.writeValueAsBytes(extra))));
      assertEquals("invalid_intent", Fixtures.code(() -> RequestIntent.importPrivate(Protocol.JSON.writeValueAsBytes(version))));
      // The old copy still imports; only execute checks its age and refuses it as intent_expired.
      RequestIntent expired = RequestIntent.importPrivate(Protocol.JSON.writeValueAsBytes(old));
      assertEquals("intent_expired", Fixtures.code(() -> client.execute(expired)));
    }
  }
}
