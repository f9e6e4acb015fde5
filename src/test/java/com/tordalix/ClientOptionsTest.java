/*
 * Checks ClientOptions validation. It accepts https origins, and plain http only on loopback,
 * trimming a trailing slash. It refuses paths, queries, user info, port 0, other schemes and null
 * as invalid_base_url, and a zero limit as invalid_limits.
 */
package com.tordalix;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class ClientOptionsTest {
  @Test void acceptsHttpsAndLoopbackHttpOrigins() {
    assertEquals("https://api.example.com", new ClientOptions("https://api.example.com/", 1000, 1000).baseUrl);
    assertEquals("http://127.0.0.1:8080", new ClientOptions("http://127.0.0.1:8080", 1000, 1000).baseUrl);
    assertEquals("http://[::1]:9", new ClientOptions("http://[::1]:9", 1000, 1000).baseUrl);
  }

  @Test void refusesOtherOriginsAndLimits() {
    for (String url : new String[]{"http://example.com", "https://example.com/v1", "https://example.com?a=1", "https://user@example.com", "https://example.com:0", "ftp://example.com", null})
      assertEquals("invalid_base_url", Fixtures.code(() -> new ClientOptions(url, 1000, 1000)), String.valueOf(url));
    assertEquals("invalid_limits", Fixtures.code(() -> new ClientOptions("https://example.com", 0, 1000)));
  }
}
