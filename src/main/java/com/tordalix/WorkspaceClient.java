/*
 * Wraps the workspace-side operations of the booking API. Reads go through get, which hands
 * ClientCore.call no body and no idempotency key. Every change is first built as a RequestIntent
 * by a prepareX method and then sent by execute, so an intent can be exported and sent again
 * later. Each operation is named by a string such as "createResource", takes path ids in a String
 * array and query values from query, and decodes into the Models class it passes. The constructor
 * fixes the two auth headers and the scope once, and every request of the instance shares them.
 */
package com.tordalix;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Client for one workspace, identified by the workspaceId given to the constructor, in one
 * environment and with one API key.
 */
public final class WorkspaceClient extends ClientCore {
  /**
   * Delegates to the four-argument constructor with a default ClientOptions. The scope therefore
   * reads, for workspace w1 in TEST, as the default base URL followed by ":workspace:w1:test:" and
   * the key's hash.
   */
  public WorkspaceClient(String workspaceId, Environment environment, String apiKey) { this(workspaceId, environment, apiKey, new ClientOptions()); }

  /**
   * The scope ties prepared intents to this base URL, workspace, environment and key; it holds a
   * hash of the key, never the key itself.
   */
  public WorkspaceClient(String workspaceId, Environment environment, String apiKey, ClientOptions options) { super(workspaceId, options, false, headers(environment, apiKey), checkedOptions(options).baseUrl + ":workspace:" + workspaceId + ":" + name(environment) + ":" + Protocol.hash(apiKey)); }

  /**
   * Gives the lower-case environment name used in both the X-TordaLix-Environment header and the
   * scope, so Environment.TEST becomes "test". Locale.ROOT keeps the result the same under any
   * default locale, such as Turkish, where lower-casing "I" gives a different letter.
   */
  private static String name(Environment environment) { return environment.name().toLowerCase(Locale.ROOT); }

  /**
   * Builds the two headers every request of this client carries. LinkedHashMap keeps Authorization
   * ahead of the environment header. The bearer value is whatever Protocol.token returns for the
   * key.
   */
  private static Map<String, String> headers(Environment environment, String apiKey) { Map<String, String> h = new LinkedHashMap<>(); h.put("Authorization", "Bearer " + Protocol.token(apiKey)); h.put("X-TordaLix-Environment", name(environment)); return h; }

  /**
   * Read path: call gets a null body, a null idempotency key and an empty per-request header map,
   * so reads are never keyed and carry only the constructor headers.
   */
  private <T> CompletableFuture<T> get(String op, String[] ids, Map<String, String> q, Class<T> type) { return call(op, ids, null, q, null, Collections.emptyMap(), type); }

  /**
   * Write path: fills in an empty per-request header map. Unlike PublicBookingClient.book,
   * workspace writes take no booking or contact token.
   */
  private RequestIntent prepare(String op, String[] ids, Object body, String idempotencyKey) { return prepare(op, ids, body, idempotencyKey, Collections.emptyMap()); }

  /**
   * after is a cursor that may be null for the first page, as in the listBookings(null, 10) calls
   * in the tests. query is given alternating names and values.
   */
  public @NotNull CompletableFuture<Models.ResourcePage> listResources(@Nullable String after, long limit) { return get("listResources", new String[0], query("after", after, "limit", limit), Models.ResourcePage.class); }

  /**
   * Single-entity reads pass the id in the ids array and send an empty query.
   */
  public @NotNull CompletableFuture<Models.Resource> getResource(String resourceId) { return get("getResource", new String[]{resourceId}, Collections.emptyMap(), Models.Resource.class); }

  public @NotNull CompletableFuture<Models.Hours> getHours(String resourceId) { return get("getHours", new String[]{resourceId}, Collections.emptyMap(), Models.Hours.class); }

  /**
   * Lists every offering of the workspace, archived ones included as far as this code goes. The
   * public list leaves out archived offerings.
   */
  public @NotNull CompletableFuture<Models.OfferingPage> listOfferings(@Nullable String after, long limit) { return get("listOfferings", new String[0], query("after", after, "limit", limit), Models.OfferingPage.class); }

  public @NotNull CompletableFuture<Models.Offering> getOffering(String offeringId) { return get("getOffering", new String[]{offeringId}, Collections.emptyMap(), Models.Offering.class); }

  /**
   * The offering id travels as a query value, not a path id, so ids is empty. from and to are
   * instant strings; in the example they are the UTC starts of a Monday and the following Tuesday.
   */
  public @NotNull CompletableFuture<Models.Availability> availability(String offeringId, String from, String to) { return get("availability", new String[0], query("offeringId", offeringId, "from", from, "to", to), Models.Availability.class); }

  /**
   * Lists bookings made through either client; the replay test counts exactly one here after the
   * same intent is sent twice.
   */
  public @NotNull CompletableFuture<Models.BookingPage> listBookings(@Nullable String after, long limit) { return get("listBookings", new String[0], query("after", after, "limit", limit), Models.BookingPage.class); }

  /**
   * Also shows bookings made on the public page, for example a status of cancelled after a guest
   * cancels.
   */
  public @NotNull CompletableFuture<Models.Booking> getBooking(String bookingId) { return get("getBooking", new String[]{bookingId}, Collections.emptyMap(), Models.Booking.class); }

  /**
   * The event feed pages by sequence number rather than by id.
   */
  public @NotNull CompletableFuture<Models.Events> events(long after, long limit) { return get("events", new String[0], query("after", after, "limit", limit), Models.Events.class); }

  /**
   * Reading webhooks returns Webhook items, not the WebhookCreated that createWebhook decodes.
   */
  public @NotNull CompletableFuture<Models.WebhookPage> listWebhooks(@Nullable String after, long limit) { return get("listWebhooks", new String[0], query("after", after, "limit", limit), Models.WebhookPage.class); }

  /**
   * The webhook id is a path id, while after and limit page its deliveries.
   */
  public @NotNull CompletableFuture<Models.WebhookDeliveryPage> listWebhookDeliveries(String webhookId, @Nullable String after, long limit) { return get("listWebhookDeliveries", new String[]{webhookId}, query("after", after, "limit", limit), Models.WebhookDeliveryPage.class); }

  /**
   * q is a text filter placed before the cursor. The tests find the customer that a public booking
   * created with listCustomers("ada", null, 10).
   */
  public @NotNull CompletableFuture<Models.CustomerPage> listCustomers(@Nullable String q, @Nullable String after, long limit) { return get("listCustomers", new String[0], query("q", q, "after", after, "limit", limit), Models.CustomerPage.class); }

  public @NotNull CompletableFuture<Models.Customer> getCustomer(String customerId) { return get("getCustomer", new String[]{customerId}, Collections.emptyMap(), Models.Customer.class); }

  /**
   * Takes no ids and no query.
   */
  public @NotNull CompletableFuture<Models.Usage> getUsage() { return get("getUsage", new String[0], Collections.emptyMap(), Models.Usage.class); }

  /**
   * The returned settings hold the pageId that a PublicBookingClient is constructed with.
   */
  public @NotNull CompletableFuture<Models.BookingPageSettings> getBookingPage() { return get("getBookingPage", new String[0], Collections.emptyMap(), Models.BookingPageSettings.class); }

  /**
   * prepareX returns a RequestIntent without sending it; X prepares and executes in one step. Ids
   * come first, then the body, then the idempotency key.
   */
  public @NotNull RequestIntent prepareCreateResource(Models.ResourceInput body, String idempotencyKey) { return prepare("createResource", new String[0], body, idempotencyKey); }

  /**
   * The idempotency key is fixed when the intent is built, so sending one intent twice repeats a
   * single create. The replay test in PublicBookingClientTest shows this on the public side.
   */
  public @NotNull CompletableFuture<Models.Resource> createResource(Models.ResourceInput body, String idempotencyKey) { return execute(prepareCreateResource(body, idempotencyKey), Models.Resource.class); }

  /**
   * Updates pass the id as a path id and a whole ResourceInput, the same type used to create.
   */
  public @NotNull RequestIntent prepareUpdateResource(String resourceId, Models.ResourceInput body, String idempotencyKey) { return prepare("updateResource", new String[]{resourceId}, body, idempotencyKey); }

  public @NotNull CompletableFuture<Models.Resource> updateResource(String resourceId, Models.ResourceInput body, String idempotencyKey) { return execute(prepareUpdateResource(resourceId, body, idempotencyKey), Models.Resource.class); }

  /**
   * Archiving sends a Models.Empty body rather than null and decodes the answer as a Resource.
   */
  public @NotNull RequestIntent prepareArchiveResource(String resourceId, String idempotencyKey) { return prepare("archiveResource", new String[]{resourceId}, new Models.Empty(), idempotencyKey); }

  public @NotNull CompletableFuture<Models.Resource> archiveResource(String resourceId, String idempotencyKey) { return execute(prepareArchiveResource(resourceId, idempotencyKey), Models.Resource.class); }

  /**
   * setHours sends a whole Models.Hours built from a list of windows; the example sends the single
   * window (1, "09:00", "12:00").
   */
  public @NotNull RequestIntent prepareSetHours(String resourceId, Models.Hours body, String idempotencyKey) { return prepare("setHours", new String[]{resourceId}, body, idempotencyKey); }

  public @NotNull CompletableFuture<Models.Hours> setHours(String resourceId, Models.Hours body, String idempotencyKey) { return execute(prepareSetHours(resourceId, body, idempotencyKey), Models.Hours.class); }

  /**
   * OfferingInput names a resource by id, so the example creates the room first and passes
   * room.id.
   */
  public @NotNull RequestIntent prepareCreateOffering(Models.OfferingInput body, String idempotencyKey) { return prepare("createOffering", new String[0], body, idempotencyKey); }

  public @NotNull CompletableFuture<Models.Offering> createOffering(Models.OfferingInput body, String idempotencyKey) { return execute(prepareCreateOffering(body, idempotencyKey), Models.Offering.class); }

  public @NotNull RequestIntent prepareUpdateOffering(String offeringId, Models.OfferingInput body, String idempotencyKey) { return prepare("updateOffering", new String[]{offeringId}, body, idempotencyKey); }

  public @NotNull CompletableFuture<Models.Offering> updateOffering(String offeringId, Models.OfferingInput body, String idempotencyKey) { return execute(prepareUpdateOffering(offeringId, body, idempotencyKey), Models.Offering.class); }

  /**
   * Archived offerings drop out of PublicBookingClient.listOfferings, as
   * offeringsArePagedWithoutArchivedOnes checks.
   */
  public @NotNull RequestIntent prepareArchiveOffering(String offeringId, String idempotencyKey) { return prepare("archiveOffering", new String[]{offeringId}, new Models.Empty(), idempotencyKey); }

  public @NotNull CompletableFuture<Models.Offering> archiveOffering(String offeringId, String idempotencyKey) { return execute(prepareArchiveOffering(offeringId, idempotencyKey), Models.Offering.class); }

  /**
   * The workspace-side booking takes a BookingInput and no tokens, unlike the public book, which
   * needs a booking token and a contact token.
   */
  public @NotNull RequestIntent prepareBook(Models.BookingInput body, String idempotencyKey) { return prepare("book", new String[0], body, idempotencyKey); }

  public @NotNull CompletableFuture<Models.Booking> book(Models.BookingInput body, String idempotencyKey) { return execute(prepareBook(body, idempotencyKey), Models.Booking.class); }

  /**
   * Cancelling sends a Models.Empty body and decodes the answer as a Booking.
   */
  public @NotNull RequestIntent prepareCancel(String bookingId, String idempotencyKey) { return prepare("cancel", new String[]{bookingId}, new Models.Empty(), idempotencyKey); }

  public @NotNull CompletableFuture<Models.Booking> cancel(String bookingId, String idempotencyKey) { return execute(prepareCancel(bookingId, idempotencyKey), Models.Booking.class); }

  /**
   * RescheduleInput carries the current start and the new one. On the public side a stale current
   * start answers version_conflict.
   */
  public @NotNull RequestIntent prepareRescheduleBooking(String bookingId, Models.RescheduleInput body, String idempotencyKey) { return prepare("rescheduleBooking", new String[]{bookingId}, body, idempotencyKey); }

  public @NotNull CompletableFuture<Models.Booking> rescheduleBooking(String bookingId, Models.RescheduleInput body, String idempotencyKey) { return execute(prepareRescheduleBooking(bookingId, body, idempotencyKey), Models.Booking.class); }

  /**
   * The created webhook carries its signing secret; later reads never show it again.
   */
  public @NotNull RequestIntent prepareCreateWebhook(Models.WebhookCreate body, String idempotencyKey) { return prepare("createWebhook", new String[0], body, idempotencyKey); }

  /**
   * Decodes into WebhookCreated, a separate type from the Webhook that disableWebhook returns and
   * from the items in WebhookPage.
   */
  public @NotNull CompletableFuture<Models.WebhookCreated> createWebhook(Models.WebhookCreate body, String idempotencyKey) { return execute(prepareCreateWebhook(body, idempotencyKey), Models.WebhookCreated.class); }

  /**
   * Disabling sends a Models.WebhookDisable body instead of the Models.Empty used by the archive
   * operations.
   */
  public @NotNull RequestIntent prepareDisableWebhook(String webhookId, String idempotencyKey) { return prepare("disableWebhook", new String[]{webhookId}, new Models.WebhookDisable(), idempotencyKey); }

  public @NotNull CompletableFuture<Models.Webhook> disableWebhook(String webhookId, String idempotencyKey) { return execute(prepareDisableWebhook(webhookId, idempotencyKey), Models.Webhook.class); }

  public @NotNull RequestIntent prepareCreateCustomer(Models.CustomerInput body, String idempotencyKey) { return prepare("createCustomer", new String[0], body, idempotencyKey); }

  public @NotNull CompletableFuture<Models.Customer> createCustomer(Models.CustomerInput body, String idempotencyKey) { return execute(prepareCreateCustomer(body, idempotencyKey), Models.Customer.class); }

  /**
   * Replacing sends a whole CustomerInput, the same type as createCustomer.
   */
  public @NotNull RequestIntent prepareReplaceCustomer(String customerId, Models.CustomerInput body, String idempotencyKey) { return prepare("replaceCustomer", new String[]{customerId}, body, idempotencyKey); }

  public @NotNull CompletableFuture<Models.Customer> replaceCustomer(String customerId, Models.CustomerInput body, String idempotencyKey) { return execute(prepareReplaceCustomer(customerId, body, idempotencyKey), Models.Customer.class); }

  /**
   * Archiving answers with the Customer.
   */
  public @NotNull RequestIntent prepareArchiveCustomer(String customerId, String idempotencyKey) { return prepare("archiveCustomer", new String[]{customerId}, new Models.Empty(), idempotencyKey); }

  public @NotNull CompletableFuture<Models.Customer> archiveCustomer(String customerId, String idempotencyKey) { return execute(prepareArchiveCustomer(customerId, idempotencyKey), Models.Customer.class); }

  /**
   * Erasing answers with a CustomerErased rather than a Customer.
   */
  public @NotNull RequestIntent prepareEraseCustomer(String customerId, String idempotencyKey) { return prepare("eraseCustomer", new String[]{customerId}, new Models.Empty(), idempotencyKey); }

  public @NotNull CompletableFuture<Models.CustomerErased> eraseCustomer(String customerId, String idempotencyKey) { return execute(prepareEraseCustomer(customerId, idempotencyKey), Models.CustomerErased.class); }

  /**
   * Pruning is a keyed write like any other, so it can be prepared, exported and replayed.
   */
  public @NotNull RequestIntent preparePruneHistory(Models.HistoryPruneInput body, String idempotencyKey) { return prepare("pruneHistory", new String[0], body, idempotencyKey); }

  public @NotNull CompletableFuture<Models.HistoryPruneResult> pruneHistory(Models.HistoryPruneInput body, String idempotencyKey) { return execute(preparePruneHistory(body, idempotencyKey), Models.HistoryPruneResult.class); }

  /**
   * Takes a MaintenanceInput and decodes a MaintenanceResult; the key rules match every other
   * write.
   */
  public @NotNull RequestIntent preparePruneExpiredReplays(Models.MaintenanceInput body, String idempotencyKey) { return prepare("pruneExpiredReplays", new String[0], body, idempotencyKey); }

  public @NotNull CompletableFuture<Models.MaintenanceResult> pruneExpiredReplays(Models.MaintenanceInput body, String idempotencyKey) { return execute(preparePruneExpiredReplays(body, idempotencyKey), Models.MaintenanceResult.class); }

  public @NotNull RequestIntent prepareUpdateBookingPage(Models.BookingPageInput body, String idempotencyKey) { return prepare("updateBookingPage", new String[0], body, idempotencyKey); }

  /**
   * BookingPageInput(title, true) enables the page. Sending false pauses it, after which the
   * public page answers booking_page_paused for getPage and book.
   */
  public @NotNull CompletableFuture<Models.BookingPageSettings> updateBookingPage(Models.BookingPageInput body, String idempotencyKey) { return execute(prepareUpdateBookingPage(body, idempotencyKey), Models.BookingPageSettings.class); }

  /**
   * Replays an imported intent and decodes the answer as the given type.
   */
  @Override public @NotNull <T> CompletableFuture<T> execute(RequestIntent intent, Class<T> type) { return super.execute(intent, type); }
}
