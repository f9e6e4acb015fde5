/*
 * Exposes the page-scoped public booking operations: reading the page, listing its offerings,
 * querying availability, and booking, viewing, cancelling or rescheduling a booking. Each method
 * names a contract operation and passes path ids, query values, a body, an idempotency key and
 * access tokens to the inherited helpers, together with the response type to decode. Mutating
 * operations come in pairs: prepareX builds a RequestIntent, and X passes it straight to execute.
 * An intent can therefore also be built now and executed later through execute(intent).
 */
package com.tordalix;

import java.util.Collections;
import java.util.concurrent.CompletableFuture;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PublicBookingClient extends ClientCore {
  /**
   * Uses a fresh default ClientOptions.
   */
  public PublicBookingClient(String pageId) { this(pageId, new ClientOptions()); }

  public PublicBookingClient(String pageId, ClientOptions options) { super(pageId, options); }

  public @NotNull CompletableFuture<Models.PublicPage> getPage() { return call("getPublicPage", new String[0], null, Collections.emptyMap(), null, Collections.emptyMap(), Models.PublicPage.class); }

  public @NotNull CompletableFuture<Models.PublicOfferingPage> listOfferings(@Nullable String after, long limit) { return call("listPublicOfferings", new String[0], null, query("after", after, "limit", limit), null, Collections.emptyMap(), Models.PublicOfferingPage.class); }

  public @NotNull CompletableFuture<Models.Availability> availability(String offeringId, String from, String to) { return call("publicAvailability", new String[0], null, query("offeringId", offeringId, "from", from, "to", to), null, Collections.emptyMap(), Models.Availability.class); }

  /**
   * Booking is the only operation here that passes a contact token alongside the booking token.
   */
  public @NotNull RequestIntent prepareBook(Models.PublicBookingInput body, String idempotencyKey, String bookingToken, String contactToken) { return prepare("bookPublic", new String[0], body, idempotencyKey, access(bookingToken, contactToken)); }

  public @NotNull CompletableFuture<Models.PublicBooking> book(Models.PublicBookingInput body, String idempotencyKey, String bookingToken, String contactToken) { return execute(prepareBook(body, idempotencyKey, bookingToken, contactToken), Models.PublicBooking.class); }

  public @NotNull CompletableFuture<Models.PublicBooking> getBooking(String bookingId, String bookingToken) { return call("getPublicBooking", new String[]{bookingId}, null, Collections.emptyMap(), null, access(bookingToken, null), Models.PublicBooking.class); }

  /**
   * Cancel sends an empty Models.Empty object as its body, not null.
   */
  public @NotNull RequestIntent prepareCancel(String bookingId, String idempotencyKey, String bookingToken) { return prepare("cancelPublicBooking", new String[]{bookingId}, new Models.Empty(), idempotencyKey, access(bookingToken, null)); }

  public @NotNull CompletableFuture<Models.PublicBooking> cancel(String bookingId, String idempotencyKey, String bookingToken) { return execute(prepareCancel(bookingId, idempotencyKey, bookingToken), Models.PublicBooking.class); }

  public @NotNull RequestIntent prepareReschedule(String bookingId, Models.RescheduleInput body, String idempotencyKey, String bookingToken) { return prepare("reschedulePublicBooking", new String[]{bookingId}, body, idempotencyKey, access(bookingToken, null)); }

  public @NotNull CompletableFuture<Models.PublicBooking> reschedule(String bookingId, Models.RescheduleInput body, String idempotencyKey, String bookingToken) { return execute(prepareReschedule(bookingId, body, idempotencyKey, bookingToken), Models.PublicBooking.class); }

  /**
   * All three prepare methods here produce operations answering with a PublicBooking, so a stored
   * intent decodes to that type.
   */
  public @NotNull CompletableFuture<Models.PublicBooking> execute(RequestIntent intent) { return execute(intent, Models.PublicBooking.class); }
}
