/*
 * Checks ClientCore's response handling through PublicBookingClient against a MockWebServer on
 * loopback. Each test queues scripted responses and asserts the error code carried by the failure,
 * whether it was thrown at once or came through the future. The options use limits of 500 and
 * 1024. A 2-second header delay goes past the first, and a 2000-character title goes past the
 * second.
 */
package com.tordalix;

import static com.tordalix.Fixtures.PAGE;
import static com.tordalix.Fixtures.json;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** ClientCore's response checks, through PublicBookingClient against a scripted server on loopback. */
class ClientCoreTest {
  MockWebServer server;
  PublicBookingClient client;

  @BeforeEach void start() throws Exception {
    server = new MockWebServer();
    server.start();
    client = new PublicBookingClient(PAGE, new ClientOptions("http://127.0.0.1:" + server.getPort(), 500, 1024));
  }

  @AfterEach void stop() throws Exception {
    client.close();
    server.shutdown();
  }

  /**
   * Queues one response and returns the failure of getPage on it; each use consumes exactly one
   * queued response.
   */
  TordaLixException pageFails(MockResponse response) {
    server.enqueue(response);
    return Fixtures.failure(client::getPage);
  }

  @Test void validPageDecodes() throws Exception {
    server.enqueue(json(200, "{\"id\":\"" + PAGE + "\",\"title\":\"Salon\",\"environment\":\"test\"}"));
    Models.PublicPage page = client.getPage().join();
    assertEquals("Salon", page.title);
    assertEquals("/v1/public/pages/" + PAGE, server.takeRequest().getPath());
  }

  /**
   * In order: a redirect is refused, not followed; a text/html content type is refused; an unknown
   * field fails decoding; a body over 1024 is response_too_large; and an error body without the
   * error object is invalid_error.
   */
  @Test void refusesResponsesOutsideTheContract() {
    assertEquals("invalid_response", pageFails(json(302, "{}").setHeader("Location", "https://example.com/")).code);
    assertEquals("invalid_response", pageFails(json(200, "{\"id\":\"" + PAGE + "\"}").setHeader("Content-Type", "text/html")).code);
    assertEquals("invalid_response", pageFails(json(200, "{\"id\":\"" + PAGE + "\",\"title\":\"Salon\",\"environment\":\"test\",\"extra\":1}")).code);
    assertEquals("response_too_large", pageFails(json(200, "{\"title\":\"" + "x".repeat(2000) + "\"}")).code);
    assertEquals("invalid_error", pageFails(json(400, "{\"message\":\"bad\"}")).code);
  }

  @Test void reportsKnownCodesAndHidesUnknownOnes() {
    TordaLixException known = pageFails(json(404, "{\"error\":{\"code\":\"not_found\",\"message\":\"no page\"}}"));
    assertEquals("api", known.kind);
    assertEquals("not_found", known.code);
    assertEquals(404, known.status);
    // A problem+json answer with a code the client does not list comes back as the generic
    // api_error instead of brand_new.
    assertEquals("api_error", pageFails(json(409, "{\"type\":\"urn:tordalix:problem\",\"status\":409,\"code\":\"brand_new\"}").setHeader("Content-Type", "application/problem+json")).code);
  }

  @Test void serverErrorOnMutationIsUncertain() {
    server.enqueue(json(503, "{\"error\":{\"code\":\"unavailable\",\"message\":\"later\"}}"));
    // The same 503 marks a cancel, which is a write, as uncertain, but the getPage read below as
    // not uncertain.
    TordaLixException e = Fixtures.failure(() -> client.cancel(Fixtures.BOOKING, Fixtures.key(), Secrets.newBookingToken()));
    assertEquals("unavailable", e.code);
    assertTrue(e.uncertain);
    assertFalse(pageFails(json(503, "{\"error\":{\"code\":\"unavailable\",\"message\":\"later\"}}")).uncertain);
  }

  @Test void requestThatCannotBeBuiltReleasesItsPermit() {
    // The key "short" fails validation 33 times in a row, so the call is never built. If each
    // failure kept its permit, enough would pile up to block the getPage that follows.
    for (int i = 0; i < 33; i++) assertEquals("invalid_idempotency_key", Fixtures.code(() -> client.call("getPublicPage", new String[0], null, Collections.emptyMap(), "short", Collections.emptyMap(), Models.PublicPage.class)));
    server.enqueue(json(200, "{\"id\":\"" + PAGE + "\",\"title\":\"Salon\",\"environment\":\"test\"}"));
    assertEquals("Salon", client.getPage().join().title);
  }

  @Test void passedDeadlineIsTimeout() {
    // The header delay outlasts the 500 set in the options, so the call ends as timeout, not as a
    // decoding error on the empty body.
    assertEquals("timeout", pageFails(json(200, "{}").setHeadersDelay(2, TimeUnit.SECONDS)).code);
  }
}
