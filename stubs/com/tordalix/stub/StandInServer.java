/*
 * A stand-in for the hosted TordaLix API, not the real service: the hosted API cannot be reached
 * here, so this small in-memory server answers every route of the contract on a loopback port,
 * computing each answer from what it was sent, for the tests and the README example.
 */
package com.tordalix.stub;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class StandInServer implements AutoCloseable {
  private static final ObjectMapper JSON = new ObjectMapper();
  private static final JsonNode CONTRACT;
  private static final Map<String, Pattern> PATHS = new HashMap<>();

  static {
    try (InputStream in = StandInServer.class.getResourceAsStream("/com/tordalix/contract.json")) { CONTRACT = JSON.readTree(in); }
    catch (IOException e) { throw new ExceptionInInitializerError(e); }
    CONTRACT.path("routes").fields().forEachRemaining(r -> PATHS.put(r.getKey(), Pattern.compile(r.getValue().path("path").asText().replaceAll("\\{[^}]+\\}", "([0-9a-f]{32})"))));
  }

  private final HttpServer http;
  private final String workspaceId, apiKey;
  private final Map<String, Store> stores = Map.of("test", new Store("test"), "live", new Store("live"));
  private final Map<String, Store> pages = new HashMap<>();
  private final long started = System.currentTimeMillis();
  private final SecureRandom random = new SecureRandom();
  private long counter;

  /** Arguments: port, workspace id, and a file that holds the workspace API key. */
  public static void main(String[] args) throws IOException {
    StandInServer server = start(Integer.parseInt(args[0]), args[1], Files.readString(Path.of(args[2])).strip());
    System.out.println("TordaLix stand-in API at " + server.baseUrl() + " for workspace " + args[1]);
  }

  public static StandInServer start(int port, String workspaceId, String apiKey) throws IOException { return new StandInServer(port, workspaceId, apiKey); }

  private StandInServer(int port, String workspaceId, String apiKey) throws IOException {
    this.workspaceId = workspaceId; this.apiKey = apiKey;
    http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
    http.createContext("/", this::handle);
    http.start();
  }

  public String baseUrl() { return "http://127.0.0.1:" + http.getAddress().getPort(); }

  @Override public void close() { http.stop(0); }

  private static final class Failure extends RuntimeException {
    final int status; final String code;
    Failure(int status, String code) { super(code, null, false, false); this.status = status; this.code = code; }
  }

  private record Reply(int status, byte[] body) { }

  private record Replay(String request, Reply reply, Instant at) { }

  private static final class Store {
    final String environment;
    final TreeMap<String, ObjectNode> resources = new TreeMap<>(), offerings = new TreeMap<>(), bookings = new TreeMap<>(), webhooks = new TreeMap<>(), deliveries = new TreeMap<>(), customers = new TreeMap<>();
    final Map<String, JsonNode> hours = new HashMap<>();
    final Map<String, String> bookingTokens = new HashMap<>();
    final TreeMap<Long, ObjectNode> events = new TreeMap<>();
    final List<Instant> bookingCreates = new ArrayList<>();
    final LinkedHashMap<String, Replay> replays = new LinkedHashMap<>();
    final ObjectNode page = JSON.createObjectNode().putNull("pageId").put("title", "Booking page").put("enabled", false).put("needsRepublish", false);
    long sequence, retentionFloor;
    Store(String environment) { this.environment = environment; }
  }

  private void handle(HttpExchange x) throws IOException {
    Reply reply;
    try { reply = answer(x, x.getRequestBody().readAllBytes()); }
    catch (Failure f) { reply = error(f.status, f.code); }
    catch (IOException | RuntimeException e) { reply = error(400, "invalid_input"); }
    x.getResponseHeaders().set("Content-Type", "application/json");
    x.getResponseHeaders().set("Cache-Control", "no-store");
    x.sendResponseHeaders(reply.status, reply.body.length);
    x.getResponseBody().write(reply.body);
    x.close();
  }

  private static Reply error(int status, String code) {
    ObjectNode e = JSON.createObjectNode();
    e.putObject("error").put("code", code).put("message", code.replace('_', ' '));
    return new Reply(status, bytes(e));
  }

  private static byte[] bytes(JsonNode node) {
    try { return JSON.writeValueAsBytes(node); } catch (IOException e) { throw new IllegalStateException(e); }
  }

  /** Finds the route by method and path, checks access and idempotency, then acts. */
  private Reply answer(HttpExchange x, byte[] raw) throws IOException {
    String method = x.getRequestMethod(), path = x.getRequestURI().getRawPath();
    for (var route : (Iterable<Map.Entry<String, JsonNode>>) CONTRACT.path("routes")::fields) {
      JsonNode spec = route.getValue();
      Matcher m = PATHS.get(route.getKey()).matcher(path);
      if (!spec.path("method").asText().equals(method) || !m.matches()) continue;
      List<String> ids = new ArrayList<>();
      for (int i = 1; i <= m.groupCount(); i++) ids.add(m.group(i));
      String op = route.getKey(), auth = x.getRequestHeaders().getFirst("Authorization");
      Store store;
      if (spec.path("public").asBoolean()) {
        store = pages.get(ids.get(0));
        if (store == null) throw new Failure(404, "not_found");
        if (!store.page.path("enabled").asBoolean() && !op.equals("getPublicBooking") && !op.equals("cancelPublicBooking")) throw new Failure(409, "booking_page_paused");
      } else {
        if (!("Bearer " + apiKey).equals(auth)) throw new Failure(401, "unauthorized");
        if (!workspaceId.equals(ids.get(0))) throw new Failure(404, "not_found");
        store = stores.get(x.getRequestHeaders().getFirst("X-TordaLix-Environment"));
        if (store == null) throw new Failure(400, "invalid_input");
      }
      Map<String, String> q = new HashMap<>();
      if (x.getRequestURI().getRawQuery() != null) for (String pair : x.getRequestURI().getRawQuery().split("&")) { String[] kv = pair.split("=", 2); q.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : ""); }
      if (method.equals("GET")) return new Reply(spec.path("status").asInt(), bytes(act(op, ids, q, null, store, x)));
      JsonNode in = JSON.readTree(raw), schema = CONTRACT.path("schemas").path(spec.path("request").path("$ref").asText().replaceAll(".*/", ""));
      if (in == null || !in.isObject()) throw new Failure(400, "invalid_input");
      for (JsonNode required : schema.path("required")) if (!in.has(required.asText())) throw new Failure(400, "invalid_input");
      in.fieldNames().forEachRemaining(f -> { if (!schema.path("properties").has(f)) throw new Failure(400, "invalid_input"); });
      String key = x.getRequestHeaders().getFirst("Idempotency-Key"), request = sha256(method + " " + path + " " + auth + " " + new String(raw, StandardCharsets.UTF_8));
      if (key == null) throw new Failure(400, "invalid_input");
      Replay seen = store.replays.get(key);
      if (seen != null) {
        if (!seen.request.equals(request)) throw new Failure(409, "idempotency_mismatch");
        return seen.reply;
      }
      Reply reply = new Reply(spec.path("status").asInt(), bytes(act(op, ids, q, in, store, x)));
      store.replays.put(key, new Replay(request, reply, Instant.now()));
      return reply;
    }
    throw new Failure(404, "not_found");
  }

  private JsonNode act(String op, List<String> ids, Map<String, String> q, JsonNode in, Store s, HttpExchange x) {
    String id = ids.size() > 1 ? ids.get(1) : null;
    switch (op) {
      case "listResources": return page(s.resources.values(), q);
      case "createResource": return saveResource(s, JSON.createObjectNode().put("id", newId()).put("archived", false), in);
      case "getResource": return find(s.resources, id);
      case "updateResource": return saveResource(s, find(s.resources, id), in);
      case "archiveResource": s.page.put("needsRepublish", true); return find(s.resources, id).put("archived", true);
      case "getHours": find(s.resources, id); return JSON.createObjectNode().set("windows", s.hours.getOrDefault(id, JSON.createArrayNode()));
      case "setHours": {
        find(s.resources, id);
        List<JsonNode> seen = new ArrayList<>();
        for (JsonNode w : in.path("windows")) {
          long weekday = w.path("weekday").asLong();
          if (weekday < 1 || weekday > 7 || !local(LocalDate.EPOCH, w.path("start").asText(), ZoneOffset.UTC).isBefore(local(LocalDate.EPOCH, w.path("end").asText(), ZoneOffset.UTC))) throw new Failure(400, "invalid_input");
          for (JsonNode p : seen) if (p.path("weekday").asLong() == weekday && p.path("start").asText().compareTo(w.path("end").asText()) < 0 && w.path("start").asText().compareTo(p.path("end").asText()) < 0) throw new Failure(400, "invalid_input");
          seen.add(w);
        }
        s.hours.put(id, in.path("windows"));
        s.page.put("needsRepublish", true);
        return in;
      }
      case "listOfferings": return page(s.offerings.values(), q);
      case "createOffering": return saveOffering(s, JSON.createObjectNode().put("id", newId()).put("archived", false), in);
      case "getOffering": return find(s.offerings, id);
      case "updateOffering": return saveOffering(s, find(s.offerings, id), in);
      case "archiveOffering": s.page.put("needsRepublish", true); return find(s.offerings, id).put("archived", true);
      case "availability": case "publicAvailability": {
        Instant from = Instant.parse(q.get("from")), to = Instant.parse(q.get("to"));
        if (!from.isBefore(to) || Duration.between(from, to).compareTo(Duration.ofDays(7)) > 0) throw new Failure(400, "invalid_range");
        return JSON.createObjectNode().set("slots", slots(s, bookable(s, q.get("offeringId")), from, to, null));
      }
      case "listBookings": return page(s.bookings.values(), q);
      case "book": {
        ObjectNode offering = bookable(s, in.path("offeringId").asText());
        if (in.hasNonNull("customerId") && find(s.customers, in.path("customerId").asText()).path("archived").asBoolean()) throw new Failure(409, "customer_archived");
        return book(s, offering, Instant.parse(in.path("start").asText()), in.hasNonNull("customerId") ? in.path("customerId").asText() : null);
      }
      case "getBooking": return find(s.bookings, id);
      case "cancel": return cancel(s, find(s.bookings, id));
      case "rescheduleBooking": return reschedule(s, find(s.bookings, id), in);
      case "events": {
        long after = Long.parseLong(q.getOrDefault("after", "0")), last = Math.max(after, s.retentionFloor);
        int limit = limit(q, 100);
        ArrayNode events = JSON.createArrayNode();
        for (ObjectNode e : s.events.tailMap(last, false).values()) if (events.size() < limit) { events.add(e); last = e.path("sequence").asLong(); }
        ObjectNode out = JSON.createObjectNode();
        out.set("events", events);
        return out.put("nextAfter", last).put("retentionFloor", s.retentionFloor).put("highWater", s.sequence);
      }
      case "listWebhooks": return page(s.webhooks.values(), q);
      case "createWebhook": {
        if (!in.path("url").asText().startsWith("https://")) throw new Failure(400, "invalid_input");
        byte[] secret = new byte[32];
        random.nextBytes(secret);
        ObjectNode hook = JSON.createObjectNode().put("id", newId()).put("url", in.path("url").asText()).put("enabled", true).put("createdAt", now().toString());
        s.webhooks.put(hook.path("id").asText(), hook);
        return hook.deepCopy().put("signingSecret", Base64.getUrlEncoder().withoutPadding().encodeToString(secret));
      }
      case "disableWebhook": return find(s.webhooks, id).put("enabled", false);
      case "listWebhookDeliveries": find(s.webhooks, id); return page(s.deliveries.values().stream().filter(d -> d.path("subscriptionId").asText().equals(id)).toList(), q);
      case "listCustomers": {
        String term = q.getOrDefault("q", "").toLowerCase(Locale.ROOT);
        return page(s.customers.values().stream().filter(c -> c.path("displayName").asText().toLowerCase(Locale.ROOT).contains(term) || c.path("email").asText().toLowerCase(Locale.ROOT).contains(term)).toList(), q);
      }
      case "createCustomer": return customer(s, in);
      case "getCustomer": return find(s.customers, id);
      case "replaceCustomer": {
        ObjectNode c = find(s.customers, id);
        if (c.path("archived").asBoolean() || c.path("erased").asBoolean()) throw new Failure(409, "customer_archived");
        c.remove(List.of("email", "phone"));
        return c.setAll((ObjectNode) in);
      }
      case "archiveCustomer": return find(s.customers, id).put("archived", true);
      case "eraseCustomer": {
        ObjectNode c = find(s.customers, id);
        c.remove(List.of("email", "phone"));
        c.put("displayName", "Erased customer").put("erased", true);
        return JSON.createObjectNode().put("id", id).put("erased", true);
      }
      case "getUsage": return usage(s);
      case "pruneHistory": {
        Instant asOf = now(), cutoff = asOf.minus(Duration.ofDays(30));
        long limit = in.path("limit").asLong();
        ObjectNode out = in.path("kind").asText().equals("events")
            ? prune(s.events.values(), e -> Instant.parse(e.path("occurredAt").asText()), asOf, cutoff, limit, e -> s.retentionFloor = e.path("sequence").asLong())
            : prune(s.deliveries.values(), d -> Instant.parse(d.path("createdAt").asText()), asOf, cutoff, limit, d -> { });
        return out.put("cutoff", cutoff.toString());
      }
      case "pruneExpiredReplays": {
        Instant asOf = now();
        return prune(s.replays.values(), r -> r.at, asOf, asOf.minus(Duration.ofHours(24)), in.path("limit").asLong(), r -> { });
      }
      case "getBookingPage": return s.page;
      case "updateBookingPage": {
        s.page.put("title", in.path("title").asText()).put("enabled", in.path("enabled").asBoolean()).put("needsRepublish", false);
        if (s.page.path("enabled").asBoolean() && s.page.path("pageId").isNull()) { s.page.put("pageId", newId()); pages.put(s.page.path("pageId").asText(), s); }
        return s.page;
      }
      case "getPublicPage": return publicPage(s);
      case "listPublicOfferings": return page(s.offerings.values().stream().filter(o -> !o.path("archived").asBoolean()).map(o -> publicOffering(s, o)).toList(), q);
      case "bookPublic": {
        String token = x.getRequestHeaders().getFirst("Authorization");
        if (token == null || !token.startsWith("Booking ") || x.getRequestHeaders().getFirst("X-TordaLix-Contact-Token") == null) throw new Failure(401, "unauthorized");
        ObjectNode booking = book(s, bookable(s, in.path("offeringId").asText()), Instant.parse(in.path("start").asText()), null);
        booking.put("customerId", customer(s, in.path("contact")).path("id").asText());
        s.bookingTokens.put(booking.path("id").asText(), sha256(token.substring(8)));
        return publicBooking(s, booking);
      }
      case "getPublicBooking": return publicBooking(s, owned(s, id, x));
      case "cancelPublicBooking": return publicBooking(s, cancel(s, owned(s, id, x)));
      case "reschedulePublicBooking": return publicBooking(s, reschedule(s, owned(s, id, x), in));
      default: throw new Failure(404, "not_found");
    }
  }

  /** Deletes, in order, up to "limit" rows older than the cutoff; hasMore tells whether older rows remain. */
  private static <T> ObjectNode prune(Collection<T> rows, Function<T, Instant> time, Instant asOf, Instant cutoff, long limit, Consumer<T> removed) {
    long deleted = 0;
    boolean more = false;
    for (var it = rows.iterator(); it.hasNext();) {
      T row = it.next();
      if (!time.apply(row).isBefore(cutoff)) continue;
      if (deleted == limit) { more = true; break; }
      it.remove();
      deleted++;
      removed.accept(row);
    }
    return JSON.createObjectNode().put("asOf", asOf.toString()).put("deleted", deleted).put("hasMore", more);
  }

  private String newId() { return String.format("%016x%016x", started, ++counter); }

  private static Instant now() { return Instant.now().truncatedTo(ChronoUnit.MILLIS); }

  private static String sha256(String value) {
    try {
      StringBuilder hex = new StringBuilder();
      for (byte b : MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8))) hex.append(String.format("%02x", b & 255));
      return hex.toString();
    } catch (Exception e) { throw new IllegalStateException(e); }
  }

  private static ObjectNode find(Map<String, ObjectNode> table, String id) {
    ObjectNode row = table.get(id);
    if (row == null) throw new Failure(404, "not_found");
    return row;
  }

  private static int limit(Map<String, String> q, int otherwise) {
    int limit = Integer.parseInt(q.getOrDefault("limit", String.valueOf(otherwise)));
    if (limit < 1 || limit > 100) throw new Failure(400, "invalid_limit");
    return limit;
  }

  /** Rows in id order after "after"; nextAfter is the last id when the page is full and more follow. */
  private static ObjectNode page(Collection<ObjectNode> rows, Map<String, String> q) {
    String after = q.getOrDefault("after", "");
    int limit = limit(q, 25);
    List<ObjectNode> rest = rows.stream().filter(r -> r.path("id").asText().compareTo(after) > 0).toList();
    ObjectNode out = JSON.createObjectNode();
    out.putArray("items").addAll(rest.subList(0, Math.min(limit, rest.size())));
    if (rest.size() > limit) out.put("nextAfter", rest.get(limit - 1).path("id").asText()); else out.putNull("nextAfter");
    return out;
  }

  private ObjectNode saveResource(Store s, ObjectNode r, JsonNode in) {
    ZoneId.of(in.path("timeZone").asText());
    if (in.path("capacity").asLong() < 1) throw new Failure(400, "invalid_input");
    r.put("name", in.path("name").asText()).put("timeZone", in.path("timeZone").asText()).put("capacity", in.path("capacity").asLong());
    s.resources.put(r.path("id").asText(), r);
    s.page.put("needsRepublish", true);
    return r;
  }

  private ObjectNode saveOffering(Store s, ObjectNode o, JsonNode in) {
    if (find(s.resources, in.path("resourceId").asText()).path("archived").asBoolean()) throw new Failure(409, "catalog_archived");
    if (in.path("durationMinutes").asLong() < 1) throw new Failure(400, "invalid_input");
    o.put("name", in.path("name").asText()).put("resourceId", in.path("resourceId").asText()).put("durationMinutes", in.path("durationMinutes").asLong());
    s.offerings.put(o.path("id").asText(), o);
    s.page.put("needsRepublish", true);
    return o;
  }

  /** An offering that can take bookings: it and its resource exist and are not archived. */
  private static ObjectNode bookable(Store s, String offeringId) {
    ObjectNode offering = find(s.offerings, offeringId);
    if (offering.path("archived").asBoolean() || find(s.resources, offering.path("resourceId").asText()).path("archived").asBoolean()) throw new Failure(409, "catalog_archived");
    return offering;
  }

  private static Instant local(LocalDate day, String time, ZoneId zone) {
    return time.equals("24:00") ? day.plusDays(1).atStartOfDay(zone).toInstant() : day.atTime(LocalTime.parse(time)).atZone(zone).toInstant();
  }

  /**
   * One slot every durationMinutes from each window's start while it ends within the window, kept
   * inside [from, to] and while the resource has room; the booking "ignore" takes no room.
   */
  private static ArrayNode slots(Store s, ObjectNode offering, Instant from, Instant to, String ignore) {
    ObjectNode resource = s.resources.get(offering.path("resourceId").asText());
    ZoneId zone = ZoneId.of(resource.path("timeZone").asText());
    Duration length = Duration.ofMinutes(offering.path("durationMinutes").asLong());
    TreeMap<Instant, ObjectNode> found = new TreeMap<>();
    for (LocalDate day = from.atZone(zone).toLocalDate().minusDays(1); !day.isAfter(to.atZone(zone).toLocalDate()); day = day.plusDays(1)) {
      for (JsonNode w : s.hours.getOrDefault(resource.path("id").asText(), JSON.createArrayNode())) {
        if (w.path("weekday").asInt() != day.getDayOfWeek().getValue()) continue;
        Instant end = local(day, w.path("end").asText(), zone);
        for (Instant a = local(day, w.path("start").asText(), zone); !a.plus(length).isAfter(end); a = a.plus(length)) {
          Instant start = a, stop = a.plus(length);
          if (start.isBefore(from) || stop.isAfter(to)) continue;
          long taken = s.bookings.values().stream().filter(b -> b.path("status").asText().equals("confirmed") && b.path("resourceId").equals(resource.path("id")) && !b.path("id").asText().equals(ignore)
              && Instant.parse(b.path("start").asText()).isBefore(stop) && start.isBefore(Instant.parse(b.path("end").asText()))).count();
          if (resource.path("capacity").asLong() > taken) found.put(start, JSON.createObjectNode().put("start", start.toString()).put("end", stop.toString()).put("remainingCapacity", resource.path("capacity").asLong() - taken));
        }
      }
    }
    return JSON.createArrayNode().addAll(found.values());
  }

  /** The start must be a slot with room, else capacity_exceeded. */
  private static Instant room(Store s, ObjectNode offering, Instant start, String ignore) {
    Instant end = start.plus(Duration.ofMinutes(offering.path("durationMinutes").asLong()));
    if (slots(s, offering, start, end, ignore).isEmpty()) throw new Failure(409, "capacity_exceeded");
    return end;
  }

  private ObjectNode book(Store s, ObjectNode offering, Instant start, String customerId) {
    Instant end = room(s, offering, start, null);
    ObjectNode b = JSON.createObjectNode().put("id", newId()).put("offeringId", offering.path("id").asText()).put("resourceId", offering.path("resourceId").asText())
        .put("start", start.toString()).put("end", end.toString()).put("status", "confirmed");
    if (customerId != null) b.put("customerId", customerId);
    s.bookings.put(b.path("id").asText(), b);
    s.bookingCreates.add(Instant.now());
    event(s, "booking.created", b);
    return b;
  }

  private ObjectNode cancel(Store s, ObjectNode b) {
    if (b.path("status").asText().equals("confirmed")) { b.put("status", "cancelled"); event(s, "booking.cancelled", b); }
    return b;
  }

  /** expectedStart must equal the current start, else version_conflict. */
  private ObjectNode reschedule(Store s, ObjectNode b, JsonNode in) {
    if (!b.path("status").asText().equals("confirmed") || !Instant.parse(in.path("expectedStart").asText()).equals(Instant.parse(b.path("start").asText()))) throw new Failure(409, "version_conflict");
    Instant start = Instant.parse(in.path("start").asText());
    Instant end = room(s, bookable(s, b.path("offeringId").asText()), start, b.path("id").asText());
    b.put("start", start.toString()).put("end", end.toString());
    event(s, "booking.rescheduled", b);
    return b;
  }

  /** Each event adds a pending delivery for every enabled webhook; nothing is sent out. */
  private void event(Store s, String type, ObjectNode booking) {
    String at = now().toString();
    ObjectNode e = JSON.createObjectNode().put("id", newId()).put("sequence", ++s.sequence).put("type", type).put("bookingId", booking.path("id").asText()).put("occurredAt", at);
    s.events.put(s.sequence, e);
    for (ObjectNode hook : s.webhooks.values()) {
      if (!hook.path("enabled").asBoolean()) continue;
      ObjectNode d = JSON.createObjectNode().put("id", newId()).put("subscriptionId", hook.path("id").asText()).put("eventId", e.path("id").asText()).put("state", "pending")
          .put("createdAt", at).put("attempts", 0).put("maxAttempts", 8).put("nextAttemptAt", at);
      s.deliveries.put(d.path("id").asText(), d);
    }
  }

  private ObjectNode customer(Store s, JsonNode in) {
    ObjectNode c = JSON.createObjectNode().put("id", newId()).put("archived", false).put("erased", false);
    c.setAll((ObjectNode) in.deepCopy());
    s.customers.put(c.path("id").asText(), c);
    return c;
  }

  private static ObjectNode usage(Store s) {
    Instant asOf = now(), start = asOf.atZone(ZoneOffset.UTC).withDayOfMonth(1).truncatedTo(ChronoUnit.DAYS).toInstant(), end = start.atZone(ZoneOffset.UTC).plusMonths(1).toInstant();
    long[][] counts = {
        {s.bookingCreates.stream().filter(t -> !t.isBefore(start) && t.isBefore(end)).count(), 1000}, {s.resources.size() + s.offerings.size(), 200}, {s.bookings.size(), 10000},
        {s.events.size(), 100000}, {s.webhooks.size(), 10}, {s.deliveries.size(), 100000}, {s.replays.size(), 10000}, {s.customers.size(), 10000}};
    String[] names = {"monthlyBookingCreates", "catalogObjects", "bookingRecords", "committedEvents", "webhookSubscriptions", "webhookDeliveries", "liveReplays", "customerRecords"};
    ObjectNode out = JSON.createObjectNode().put("asOf", asOf.toString());
    out.putObject("period").put("start", start.toString()).put("end", end.toString());
    ObjectNode counters = out.putObject("counters");
    for (int i = 0; i < names.length; i++) counters.putObject(names[i]).put("used", counts[i][0]).put("limit", counts[i][1]).put("remaining", Math.max(0, counts[i][1] - counts[i][0]));
    return out;
  }

  private static ObjectNode publicPage(Store s) {
    return JSON.createObjectNode().put("id", s.page.path("pageId").asText()).put("title", s.page.path("title").asText()).put("environment", s.environment);
  }

  private static ObjectNode publicOffering(Store s, ObjectNode o) {
    return JSON.createObjectNode().put("id", o.path("id").asText()).put("name", o.path("name").asText()).put("durationMinutes", o.path("durationMinutes").asLong())
        .put("timeZone", s.resources.get(o.path("resourceId").asText()).path("timeZone").asText());
  }

  private static ObjectNode publicBooking(Store s, ObjectNode b) {
    ObjectNode out = JSON.createObjectNode().put("id", b.path("id").asText()).put("start", b.path("start").asText()).put("end", b.path("end").asText()).put("status", b.path("status").asText());
    out.set("offering", publicOffering(s, s.offerings.get(b.path("offeringId").asText())));
    out.set("page", publicPage(s));
    return out.put("pageEnabled", s.page.path("enabled").asBoolean());
  }

  /** A public booking answers only to its own booking token; any other gets not_found. */
  private static ObjectNode owned(Store s, String bookingId, HttpExchange x) {
    String auth = x.getRequestHeaders().getFirst("Authorization"), hash = s.bookingTokens.get(bookingId);
    if (hash == null || auth == null || !auth.startsWith("Booking ") || !hash.equals(sha256(auth.substring(8)))) throw new Failure(404, "not_found");
    return s.bookings.get(bookingId);
  }
}
