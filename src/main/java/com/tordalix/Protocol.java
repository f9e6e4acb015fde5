/*
 * Validates requests and responses against a JSON contract loaded once from the classpath,
 * covering identifiers, credentials, idempotency keys, timestamps, query maps, request bodies and
 * the responses received. CONTRACT supplies route definitions and named schemas, which valid walks
 * recursively, while semantic adds the rules a schema cannot express. Outgoing data passes through
 * route, query and body. The decoded response then goes through relations, which checks it against
 * the request path, query and serialized body. Failures are raised as TordaLixException, either
 * with an input code or as protocol invalid_json or invalid_response.
 */
package com.tordalix;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.StreamReadConstraints;
import com.fasterxml.jackson.core.StreamReadFeature;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;

final class Protocol {
  /**
   * Parsing rejects duplicate keys, nesting deeper than 24 levels, strings over 131072 characters,
   * numbers over 32 characters and any tokens after the root value. Serialization omits null
   * fields and writes objects with no properties as {} instead of failing.
   */
  static final ObjectMapper JSON = new ObjectMapper(JsonFactory.builder()
      .enable(StreamReadFeature.STRICT_DUPLICATE_DETECTION)
      .streamReadConstraints(StreamReadConstraints.builder().maxNestingDepth(24).maxStringLength(131072).maxNumberLength(32).build())
      .build()).setSerializationInclusion(JsonInclude.Include.NON_NULL).enable(DeserializationFeature.FAIL_ON_TRAILING_TOKENS).disable(SerializationFeature.FAIL_ON_EMPTY_BEANS);
  /**
   * Assigned once in the static initializer. If loading fails, class initialization fails, and
   * every later use of Protocol fails too.
   */
  static final JsonNode CONTRACT;

  static {
    // Both a missing resource and unparsable JSON end in the catch block, which reports one fixed
    // message.
    try (InputStream in = Protocol.class.getResourceAsStream("/com/tordalix/contract.json")) { CONTRACT = JSON.readTree(in); }
    catch (Exception e) { throw new ExceptionInInitializerError("TordaLix contract unavailable"); }
  }

  /**
   * path yields a missing node when there is no routes object, and get on that returns null, so an
   * unknown operation always ends in invalid_operation.
   */
  static JsonNode route(String op) {
    var s = CONTRACT.path("routes").get(op);
    if (s == null) throw TordaLixException.input("invalid_operation");
    return s;
  }

  static String id(String s) {
    // Exactly 32 lowercase hex characters: uppercase hex or a 31-character value fails. The input
    // is returned unchanged so the call can be used inline.
    if (s == null || !s.matches("[0-9a-f]{32}")) throw TordaLixException.input("invalid_id");
    return s;
  }

  // 43-character unpadded base64url encoding of 32 bytes; the last character carries two zero padding bits.
  static String token(String s) {
    if (s == null || !s.matches("[A-Za-z0-9_-]{42}[AEIMQUYcgkosw048]")) throw TordaLixException.input("invalid_credential");
    return s;
  }

  static String key(String s) {
    // Allows 16 to 128 printable ASCII characters, including space, but the trim check rejects
    // leading or trailing spaces. For example, " abcdefghijklmnop" is 17 characters yet fails.
    if (s == null || !s.matches("[\\x20-\\x7e]{16,128}") || !s.trim().equals(s)) throw TordaLixException.input("invalid_idempotency_key");
    return s;
  }

  static Instant instant(String s) {
    try {
      // The regex accepts only UTC with a Z suffix and up to nine fractional digits, so offsets
      // such as +02:00 are rejected before Instant.parse runs. Parse errors such as month 13 are
      // reported under the same invalid_timestamp code.
      if (s == null || !s.matches("[0-9]{4}-[0-9]{2}-[0-9]{2}T[0-9]{2}:[0-9]{2}:[0-9]{2}(?:\\.[0-9]{1,9})?Z")) throw new Exception();
      return Instant.parse(s);
    } catch (Exception e) { throw TordaLixException.input("invalid_timestamp"); }
  }

  static boolean text(String s, int max) {
    // Requires at least one code point that is neither Java whitespace nor a Unicode space
    // character, at most max code points (a surrogate pair counts as one), and no ISO control
    // characters, so tabs and newlines fail. "  " is false, and "Ana" is true for max 160.
    return s != null && !s.codePoints().allMatch(c -> Character.isWhitespace(c) || Character.isSpaceChar(c)) && s.codePointCount(0, s.length()) <= max && s.codePoints().noneMatch(Character::isISOControl);
  }

  static String hash(String value) {
    try {
      // A null value throws inside the try block and is reported as invalid_credential, like a
      // digest failure.
      byte[] raw = MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8));
      var s = new StringBuilder();
      // Masking with 255 keeps negative bytes as two hex digits, so the result is always 64
      // lowercase characters.
      for (byte b : raw) s.append(String.format(Locale.ROOT, "%02x", b & 255));
      return s.toString();
    } catch (Exception e) { throw TordaLixException.input("invalid_credential"); }
  }

  static JsonNode parse(byte[] data) {
    // Violations of the mapper's strict limits, such as duplicate keys or trailing tokens, also
    // land here as invalid_json.
    try { return JSON.readTree(data); }
    catch (Exception e) { throw new TordaLixException("protocol", "invalid_json", null, false); }
  }

  // Checks a value against the subset of JSON Schema used by the contract.
  static boolean valid(JsonNode v, JsonNode s, int depth) {
    // The depth cap of 20 bounds recursion through nested values and chains of $ref.
    if (v == null || s == null || s.isNull() || depth > 20) return false;
    // Only the text after the last slash of the reference is used as the schema name, so
    // "#/components/schemas/Hours" resolves to schemas.Hours.
    if (s.has("$ref")) return valid(v, CONTRACT.path("schemas").path(s.path("$ref").asText().replaceAll(".*/", "")), depth + 1);
    if (s.has("allOf")) for (var x : s.path("allOf")) if (!valid(v, x, depth + 1)) return false;
    if (s.has("anyOf")) {
      boolean ok = false;
      // Every anyOf branch is evaluated, with no short circuit, and at least one must pass.
      for (var x : s.path("anyOf")) ok |= valid(v, x, depth + 1);
      if (!ok) return false;
    }
    if (s.has("oneOf")) {
      int n = 0;
      for (var x : s.path("oneOf")) if (valid(v, x, depth + 1)) n++;
      // oneOf counts matching branches, so a value matching two branches fails just like one
      // matching none.
      if (n != 1) return false;
    }
    if (s.has("const") && !s.get("const").equals(v)) return false;
    if (s.has("enum")) {
      boolean ok = false;
      for (var x : s.path("enum")) ok |= x.equals(v);
      if (!ok) return false;
    }
    if (s.has("type")) {
      var types = s.get("type");
      boolean ok = false;
      if (types.isTextual()) ok = kind(v, types.asText());
      else for (var t : types) ok |= kind(v, t.asText());
      if (!ok) return false;
    }
    if (v.isObject()) {
      var props = s.path("properties");
      for (var r : s.path("required")) if (!v.has(r.asText())) return false;
      for (var it = v.fields(); it.hasNext();) {
        var f = it.next();
        if (!props.has(f.getKey())) {
          // Extra fields fail only when additionalProperties is the literal boolean false.
          // Otherwise they pass without being checked.
          if (s.path("additionalProperties").isBoolean() && !s.path("additionalProperties").asBoolean()) return false;
        } else if (!valid(f.getValue(), props.path(f.getKey()), depth + 1)) return false;
        // Any field named signingSecret must have the token format, whatever its schema says.
        if (f.getKey().equals("signingSecret")) try { token(f.getValue().asText()); } catch (Exception e) { return false; }
        // Textual fields named id, ending in Id, or a textual nextAfter must be 32 lowercase hex
        // characters. Nulls and numbers pass, so a numeric nextAfter is left to the schema.
        if ((f.getKey().equals("id") || f.getKey().endsWith("Id") || (f.getKey().equals("nextAfter") && f.getValue().isTextual())) && !f.getValue().isNull() && f.getValue().isTextual() && !f.getValue().asText().matches("[0-9a-f]{32}")) return false;
      }
    } else if (v.isArray()) {
      // Without minItems or maxItems, array sizes from 0 to 10000 are accepted.
      if (v.size() < s.path("minItems").asInt(0) || v.size() > s.path("maxItems").asInt(10000)) return false;
      for (var x : v) if (!valid(x, s.path("items"), depth + 1)) return false;
    } else if (v.isTextual()) {
      String z = v.asText();
      int n = z.codePointCount(0, z.length());
      // Lengths count code points, with a default maximum of 8192 when the schema sets none.
      if (n < s.path("minLength").asInt(0) || n > s.path("maxLength").asInt(8192)) return false;
      // find() matches anywhere in the string, so a pattern constrains the whole value only if it
      // anchors itself.
      if (s.has("pattern") && !Pattern.compile(s.path("pattern").asText()).matcher(z).find()) return false;
      // date-time reuses instant, so only Z-suffixed UTC timestamps pass.
      if ("date-time".equals(s.path("format").asText())) try { instant(z); } catch (Exception e) { return false; }
    } else if (v.isNumber()) {
      // Any number must be integral and fit in a long, so 1.5 fails even under type number. The
      // default bounds are ±(2^53−1), the largest integers a double holds exactly.
      if (!v.isIntegralNumber() || !v.canConvertToLong()) return false;
      long n = v.asLong();
      if (n < s.path("minimum").asLong(-9007199254740991L) || n > s.path("maximum").asLong(9007199254740991L)) return false;
    }
    return true;
  }

  static boolean kind(JsonNode v, String t) {
    // An unrecognized type name never matches.
    return switch (t) { case "object" -> v.isObject(); case "array" -> v.isArray(); case "string" -> v.isTextual(); case "null" -> v.isNull(); case "boolean" -> v.isBoolean(); case "integer" -> v.isIntegralNumber(); case "number" -> v.isNumber(); default -> false; };
  }

  static byte[] body(Object body, JsonNode schema) {
    // A route with no body schema takes no body: a non-null body is rejected, and null is returned
    // for sending.
    if (schema == null || schema.isNull()) { if (body != null) throw TordaLixException.input("invalid_input"); return null; }
    try {
      JsonNode v = JSON.valueToTree(body);
      if (!valid(v, schema, 0)) throw new Exception();
      // A schema without $ref yields an empty name, so no semantic rules run.
      semantic(v, schema.path("$ref").asText().replaceAll(".*/", ""));
      byte[] b = JSON.writeValueAsBytes(v);
      // The 16384-byte limit applies to the serialized form after null fields are dropped.
      if (b.length > 16384) throw new Exception();
      return b;
    } catch (Exception e) { throw TordaLixException.input("invalid_input"); }
  }

  static void semantic(JsonNode v, String name) {
    // asText on a missing field gives "", which text rejects, so a missing name fails here as
    // well.
    if ((name.equals("ResourceInput") || name.equals("OfferingInput")) && !text(v.path("name").asText(), 160)) throw TordaLixException.input("invalid_input");
    if (name.equals("ResourceInput") && !text(v.path("timeZone").asText(), 100)) throw TordaLixException.input("invalid_time_zone");
    // Email needs exactly one @ with non-whitespace text on each side: "a@b" passes and "a@b@c"
    // fails. Email and phone are checked only when present and non-null.
    if (name.equals("CustomerInput") && (!text(v.path("displayName").asText(), 160) || (v.hasNonNull("email") && (!text(v.path("email").asText(), 254) || !v.path("email").asText().matches("[^@\\s]+@[^@\\s]+"))) || (v.hasNonNull("phone") && !text(v.path("phone").asText(), 32)))) throw TordaLixException.input("invalid_customer");
    // The contact is checked with the customer rules, so its errors come back as invalid_customer.
    if (name.equals("PublicBookingInput")) semantic(v.path("contact"), "CustomerInput");
    if (name.equals("BookingPageInput") && !text(v.path("title").asText(), 160)) throw TordaLixException.input("invalid_input");
    // Both instants must be whole milliseconds: ".123Z" has 123000000 nanoseconds and passes,
    // while ".1234Z" leaves 400000 and fails.
    if (name.equals("RescheduleInput") && (instant(v.path("start").asText()).getNano() % 1000000 != 0 || instant(v.path("expectedStart").asText()).getNano() % 1000000 != 0)) throw TordaLixException.input("invalid_timestamp");
    if (name.equals("WebhookCreate")) try {
      var u = new URI(v.path("url").asText());
      // Requires https and a host containing a dot. Hosts made only of digits and dots (IPv4
      // literals) are rejected, and so are hosts with a colon (bracketed IPv6). User info, query,
      // fragment and any port other than 443 are rejected as well.
      if (!"https".equals(u.getScheme()) || u.getHost() == null || !u.getHost().contains(".") || u.getHost().matches("[0-9.]+") || u.getHost().contains(":") || u.getRawUserInfo() != null || u.getRawQuery() != null || u.getRawFragment() != null || (u.getPort() != -1 && u.getPort() != 443)) throw new Exception();
    } catch (Exception e) { throw TordaLixException.input("invalid_webhook_url"); }
    if (name.equals("Hours")) {
      List<JsonNode> seen = new ArrayList<>();
      // Windows are compared pairwise against all earlier ones. On one weekday, 09:00–12:00 and
      // 11:30–13:00 overlap and fail, while 09:00–12:00 and 12:00–14:00 only touch and pass.
      for (var w : v.path("windows")) {
        String a = w.path("start").asText(), b = w.path("end").asText();
        // Zero-padded HH:MM strings sort the same as times, so a string comparison orders them.
        // Only an end may be 24:00.
        if (!a.matches("(?:[01][0-9]|2[0-3]):[0-5][0-9]") || !b.matches("(?:(?:[01][0-9]|2[0-3]):[0-5][0-9]|24:00)") || a.compareTo(b) >= 0) throw TordaLixException.input("invalid_hours");
        // Windows on the same weekday must not overlap.
        for (var p : seen) if (p.path("weekday").equals(w.path("weekday")) && p.path("start").asText().compareTo(b) < 0 && a.compareTo(p.path("end").asText()) < 0) throw TordaLixException.input("invalid_hours");
        seen.add(w);
      }
    }
  }

  static void query(JsonNode route, Map<String, String> q) {
    var allowed = new HashSet<String>();
    for (var p : route.path("parameters")) {
      String n = p.path("name").asText();
      allowed.add(n);
      String v = q.get(n);
      // A missing optional parameter is skipped and a missing required one fails.
      if (v == null) { if (p.path("required").asBoolean()) throw TordaLixException.input("invalid_query"); continue; }
      var s = p.path("schema");
      JsonNode o;
      // Integer parameters go through Long.parseLong, so non-numeric text fails before the schema
      // check.
      try { o = "integer".equals(s.path("type").asText()) ? JSON.getNodeFactory().numberNode(Long.parseLong(v)) : JSON.getNodeFactory().textNode(v); } catch (Exception e) { throw TordaLixException.input("invalid_query"); }
      if (!valid(o, s, 0)) throw TordaLixException.input("invalid_query");
      // after must be a hex id, except on a route whose last path segment is events, where it is a
      // sequence number.
      if (n.equals("after") && !"events".equals(route.path("path").asText().replaceAll(".*/", ""))) id(v);
      if (n.equals("offeringId")) id(v);
      if (n.equals("q") && !text(v, 160)) throw TordaLixException.input("invalid_query");
    }
    // Runs after the loop so that any key not declared by the route is rejected.
    if (!allowed.containsAll(q.keySet())) throw TordaLixException.input("invalid_query");
    if (q.containsKey("from")) {
      // If from is present, to must be present and valid too, or instant throws invalid_timestamp.
      // The span must be positive and at most 7 days: from one midnight to the midnight eight days
      // later fails.
      var range = Duration.between(instant(q.get("from")), instant(q.get("to")));
      if (range.isZero() || range.isNegative() || range.compareTo(Duration.ofDays(7)) > 0) throw TordaLixException.input("invalid_range");
    }
  }

  // Cross-checks a response against the request that produced it.
  static void relations(String op, String path, Map<String, String> q, byte[] bytes, JsonNode d, String scopeId) {
    // The request body is re-parsed from the bytes actually sent, and is null for operations
    // without a body.
    JsonNode b = bytes == null ? null : parse(bytes);
    boolean ok = true;
    if (op.equals("setHours") || op.equals("getHours")) try { semantic(d, "Hours"); } catch (Exception e) { throw new TordaLixException("protocol", "invalid_response", null, false); }
    if (d.has("items")) {
      var items = d.path("items");
      // Default page size is 25, and limit was already validated by query.
      int limit = Integer.parseInt(q.getOrDefault("limit", "25"));
      String after = q.getOrDefault("after", "");
      ok = items.size() <= limit;
      // Ids are fixed-width hex, so string order is id order. Each id must be greater than the
      // previous one, starting from the after cursor.
      for (var item : items) { String next = item.path("id").asText(); ok &= next.compareTo(after) > 0; after = next; }
      // A non-null cursor requires a full page and must equal the last id. With limit 2 and items
      // x and y, nextAfter must be y.
      var next = d.path("nextAfter"); ok &= next.isNull() || (items.size() == limit && next.asText().equals(after));
      // Each delivery must belong to the subscription given by element 2 of the split path.
      if (op.equals("listWebhookDeliveries")) for (var item : items) ok &= item.path("subscriptionId").asText().equals(path.split("/")[2]);
    }
    var p = path.split("/");
    Set<String> identity = new HashSet<>(Arrays.asList("getResource", "updateResource", "archiveResource", "getOffering", "updateOffering", "archiveOffering", "getBooking", "cancel", "rescheduleBooking", "getCustomer", "replaceCustomer", "archiveCustomer", "eraseCustomer", "disableWebhook", "getPublicBooking", "cancelPublicBooking", "reschedulePublicBooking"));
    // Single-resource operations must return the resource whose id is element 2 of the split path.
    if (identity.contains(op)) ok &= d.path("id").asText().equals(p[2]);
    if (d.has("status") && d.has("start")) ok &= instant(d.path("end").asText()).isAfter(instant(d.path("start").asText()));
    if (op.equals("cancel") || op.equals("cancelPublicBooking")) ok &= d.path("status").asText().equals("cancelled");
    // Starts are compared as Instants, so ".000Z" and "Z" count as equal.
    if (Arrays.asList("book", "bookPublic", "rescheduleBooking", "reschedulePublicBooking").contains(op)) ok &= d.path("status").asText().equals("confirmed") && instant(d.path("start").asText()).equals(instant(b.path("start").asText()));
    if (op.equals("book")) ok &= d.path("offeringId").equals(b.path("offeringId")) && Objects.equals(d.get("customerId"), b.get("customerId"));
    if (op.equals("bookPublic")) ok &= d.path("offering").path("id").equals(b.path("offeringId"));
    if (op.startsWith("archive")) ok &= d.path("archived").asBoolean();
    if (op.equals("disableWebhook")) ok &= !d.path("enabled").asBoolean();
    if (op.equals("getPublicPage")) ok &= d.path("id").asText().equals(scopeId);
    if (d.has("page")) ok &= d.path("page").path("id").asText().equals(scopeId);
    if (op.equals("availability") || op.equals("publicAvailability")) {
      Instant lo = instant(q.get("from")), hi = instant(q.get("to")), last = null;
      // Slots must lie within [from, to], have positive length and have strictly increasing
      // starts.
      for (var slot : d.path("slots")) { Instant a = instant(slot.path("start").asText()), z = instant(slot.path("end").asText()); ok &= !a.isBefore(lo) && !z.isAfter(hi) && a.isBefore(z) && (last == null || a.isAfter(last)); last = a; }
    }
    if (op.equals("getUsage")) {
      Instant as = instant(d.path("asOf").asText());
      // The period must be the UTC calendar month containing asOf, from the first day at midnight
      // to the first day of the next month.
      ZonedDateTime start = as.atZone(ZoneOffset.UTC).withDayOfMonth(1).truncatedTo(ChronoUnit.DAYS);
      ok &= instant(d.path("period").path("start").asText()).equals(start.toInstant()) && instant(d.path("period").path("end").asText()).equals(start.plusMonths(1).toInstant());
      // remaining is clamped at zero: limit 100 and used 120 give 0.
      for (var v : d.path("counters")) ok &= v.path("remaining").asLong() == Math.max(0, v.path("limit").asLong() - v.path("used").asLong());
    }
    // No more rows may be deleted than were requested, hasMore is allowed only after a full batch,
    // and pruneHistory's cutoff must be exactly 30 days before asOf.
    if (op.equals("pruneHistory") || op.equals("pruneExpiredReplays")) { long n = d.path("deleted").asLong(), limit = b.path("limit").asLong(); ok &= n <= limit && (!d.path("hasMore").asBoolean() || n == limit); if (op.equals("pruneHistory")) ok &= Duration.between(instant(d.path("cutoff").asText()), instant(d.path("asOf").asText())).equals(Duration.ofDays(30)); }
    if (op.equals("events")) {
      // Sequences start above the larger of after and retentionFloor. With after 5 and floor 10,
      // events 11 and 12 require nextAfter 12, and an empty page requires nextAfter 10.
      long after = Long.parseLong(q.getOrDefault("after", "0")), floor = d.path("retentionFloor").asLong(), high = d.path("highWater").asLong(), prev = Math.max(after, floor);
      ok &= floor <= high && d.path("events").size() <= Integer.parseInt(q.getOrDefault("limit", "100"));
      for (var e : d.path("events")) { long n = e.path("sequence").asLong(); ok &= n > prev && n <= high; prev = n; }
      ok &= d.path("nextAfter").asLong() == prev && prev <= Math.max(after, high);
    }
    // All checks accumulate into ok, so any mismatch yields one invalid_response.
    if (!ok) throw new TordaLixException("protocol", "invalid_response", null, false);
  }
}
