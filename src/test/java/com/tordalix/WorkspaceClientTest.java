package com.tordalix;

import static com.tordalix.Fixtures.code;
import static com.tordalix.Fixtures.key;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

class WorkspaceClientTest extends StandInTest {
  static List<String> starts(Models.Availability a) { return a.slots.stream().map(s -> s.start).toList(); }

  @Test void resources() {
    Models.Resource a = ws.createResource(new Models.ResourceInput("Room A", "Europe/Paris", 2), key()).join();
    Models.Resource b = ws.createResource(new Models.ResourceInput("Room B", "UTC", 1), key()).join();
    // Ids grow in creation order, so Room A sorts first. With limit 1 and two rows, the first page
    // is full and more follow, so nextAfter is A's id.
    Models.ResourcePage first = ws.listResources(null, 1).join();
    assertEquals(a.id, first.items.get(0).id);
    assertEquals(a.id, first.nextAfter);
    Models.ResourcePage second = ws.listResources(first.nextAfter, 1).join();
    assertEquals(b.id, second.items.get(0).id);
    assertNull(second.nextAfter);
    assertEquals("Room A", ws.getResource(a.id).join().name);
    assertEquals(5, ws.updateResource(a.id, new Models.ResourceInput("Room A", "UTC", 5), key()).join().capacity);
    assertTrue(ws.archiveResource(a.id, key()).join().archived);
  }

  @Test void hours() {
    Models.Resource room = ws.createResource(new Models.ResourceInput("Room", "UTC", 1), key()).join();
    // Weekday 1 is Monday and 5 is Friday. An end of 24:00 means the midnight that ends the day,
    // and it is read back unchanged.
    ws.setHours(room.id, new Models.Hours(List.of(new Models.HoursWindow(1, "09:00", "12:00"), new Models.HoursWindow(5, "18:00", "24:00"))), key()).join();
    assertEquals("24:00", ws.getHours(room.id).join().windows.get(1).end);
    // Two Tuesday windows, 09:00 to 11:00 and 10:00 to 12:00, share the hour from 10:00, so the
    // whole set is refused.
    Models.Hours overlapping = new Models.Hours(List.of(new Models.HoursWindow(2, "09:00", "11:00"), new Models.HoursWindow(2, "10:00", "12:00")));
    assertEquals("invalid_input", code(() -> ws.setHours(room.id, overlapping, key())));
  }

  @Test void offerings() {
    Models.Offering offering = offering(1);
    assertEquals(60, ws.getOffering(offering.id).join().durationMinutes);
    assertEquals("Long consultation", ws.updateOffering(offering.id, new Models.OfferingInput("Long consultation", offering.resourceId, 90), key()).join().name);
    assertEquals(List.of(offering.id), ws.listOfferings(null, 10).join().items.stream().map(o -> o.id).toList());
    assertTrue(ws.archiveOffering(offering.id, key()).join().archived);
    // 08:00 UTC is 09:00 in Paris, an open Monday slot, so the refusal comes only from the
    // archived offering.
    assertEquals("catalog_archived", code(() -> ws.book(new Models.BookingInput(offering.id, "2027-01-04T08:00:00Z"), key())));
  }

  @Test void availabilityFollowsHoursTimeZoneAndCapacity() {
    Models.Offering offering = offering(2);
    // Capacity is 2, so this one booking leaves the 09:00 UTC slot half taken.
    ws.book(new Models.BookingInput(offering.id, "2027-01-04T09:00:00Z"), key()).join();
    Models.Availability monday = ws.availability(offering.id, MONDAY, TUESDAY).join();
    // Paris is UTC+1 in January, so the 09:00 to 12:00 window gives hourly starts at 08, 09 and 10
    // UTC. An 11:00 start would end past the window.
    assertEquals(List.of("2027-01-04T08:00:00Z", "2027-01-04T09:00:00Z", "2027-01-04T10:00:00Z"), starts(monday));
    assertEquals(1, monday.slots.get(1).remainingCapacity);
    // Tuesday has no window, so this range yields no slots.
    assertEquals(List.of(), starts(ws.availability(offering.id, TUESDAY, "2027-01-06T00:00:00Z").join()));
  }

  @Test void bookings() {
    Models.Offering offering = offering(1);
    Models.Booking booking = ws.book(new Models.BookingInput(offering.id, "2027-01-04T08:00:00Z"), key()).join();
    assertEquals("2027-01-04T09:00:00Z", booking.end);
    assertEquals("capacity_exceeded", code(() -> ws.book(new Models.BookingInput(offering.id, "2027-01-04T08:00:00Z"), key())));
    // 08:30 is off the hourly grid that starts at 08:00, so no slot fits and the call fails with
    // the same code.
    assertEquals("capacity_exceeded", code(() -> ws.book(new Models.BookingInput(offering.id, "2027-01-04T08:30:00Z"), key())));
    assertEquals(List.of(booking.id), ws.listBookings(null, 10).join().items.stream().map(b -> b.id).toList());
    assertEquals("confirmed", ws.getBooking(booking.id).join().status);
    // expectedStart must match the booking's current start: 09:00 differs from the actual 08:00.
    assertEquals("version_conflict", code(() -> ws.rescheduleBooking(booking.id, new Models.RescheduleInput("2027-01-04T09:00:00.000Z", "2027-01-04T10:00:00.000Z"), key())));
    // The .000Z form names the same instant as 08:00:00Z, so the move goes through. The answer is
    // written without milliseconds.
    assertEquals("2027-01-04T10:00:00Z", ws.rescheduleBooking(booking.id, new Models.RescheduleInput("2027-01-04T08:00:00.000Z", "2027-01-04T10:00:00.000Z"), key()).join().start);
    assertEquals("cancelled", ws.cancel(booking.id, key()).join().status);
  }

  @Test void eventFeedPagesBySequence() {
    Models.Offering offering = offering(1);
    Models.Booking booking = ws.book(new Models.BookingInput(offering.id, "2027-01-04T08:00:00Z"), key()).join();
    // Cancelling frees the slot, so the same start can be booked again, giving three events:
    // created, cancelled, created.
    ws.cancel(booking.id, key()).join();
    ws.book(new Models.BookingInput(offering.id, "2027-01-04T08:00:00Z"), key()).join();
    // From after 0 with limit 2, the page holds sequences 1 and 2, and nextAfter names the last
    // one returned.
    Models.Events first = ws.events(0, 2).join();
    assertEquals(List.of("booking.created", "booking.cancelled"), first.events.stream().map(e -> e.type).toList());
    assertEquals(2, first.nextAfter);
    Models.Events rest = ws.events(first.nextAfter, 2).join();
    assertEquals(3, rest.events.get(0).sequence);
    // highWater is the newest sequence, 3, so the feed has been read to its end.
    assertEquals(3, rest.highWater);
    assertEquals(0, ws.events(3, 2).join().events.size());
  }

  @Test void webhooks() {
    Models.Offering offering = offering(2);
    Models.WebhookCreated hook = ws.createWebhook(new Models.WebhookCreate("https://hooks.example.com/tordalix"), key()).join();
    assertEquals(43, hook.signingSecret.length());
    assertTrue(ws.listWebhooks(null, 10).join().items.get(0).enabled);
    ws.book(new Models.BookingInput(offering.id, "2027-01-04T08:00:00Z"), key()).join();
    assertFalse(ws.disableWebhook(hook.id, key()).join().enabled);
    ws.book(new Models.BookingInput(offering.id, "2027-01-04T08:00:00Z"), key()).join();
    List<Models.WebhookDelivery> deliveries = ws.listWebhookDeliveries(hook.id, null, 10).join().items;
    assertEquals(1, deliveries.size());
    assertEquals("pending", deliveries.get(0).state);
  }

  @Test void customers() {
    Models.Customer ada = ws.createCustomer(new Models.CustomerInput("Ada Lovelace", "ada@example.com", null), key()).join();
    Models.Customer grace = ws.createCustomer(new Models.CustomerInput("Grace Hopper", "grace@navy.example", "+1 555 0100"), key()).join();
    // Search ignores case and matches the display name or the email. So ADA finds Ada Lovelace,
    // and navy finds Grace by her email domain.
    assertEquals(List.of(ada.id), ws.listCustomers("ADA", null, 10).join().items.stream().map(c -> c.id).toList());
    assertEquals(List.of(grace.id), ws.listCustomers("navy", null, 10).join().items.stream().map(c -> c.id).toList());
    assertEquals("ada@example.com", ws.getCustomer(ada.id).join().email);
    // Replace is not a merge: fields left out of the input, such as email, are cleared.
    Models.Customer replaced = ws.replaceCustomer(ada.id, new Models.CustomerInput("Ada King"), key()).join();
    assertEquals("Ada King", replaced.displayName);
    assertNull(replaced.email);
    assertTrue(ws.archiveCustomer(ada.id, key()).join().archived);
    // Erasing drops the contact fields but keeps the record, which still reads back with erased
    // set.
    assertTrue(ws.eraseCustomer(grace.id, key()).join().erased);
    Models.Customer erased = ws.getCustomer(grace.id).join();
    assertTrue(erased.erased);
    assertNull(erased.phone);
  }

  @Test void usageCountsTheStore() {
    Models.Offering offering = offering(1);
    ws.book(new Models.BookingInput(offering.id, "2027-01-04T08:00:00Z"), key()).join();
    Models.UsageCounters counters = ws.getUsage().join().counters;
    // catalogObjects counts resources plus offerings, here one room and one offering. The one
    // booking counts as one create this month and one stored record.
    assertEquals(2, counters.catalogObjects.used);
    assertEquals(1, counters.monthlyBookingCreates.used);
    assertEquals(counters.bookingRecords.limit - 1, counters.bookingRecords.remaining);
  }

  @Test void maintenance() {
    Models.HistoryPruneResult history = ws.pruneHistory(new Models.HistoryPruneInput("events", 10), key()).join();
    assertEquals(0, history.deleted);
    assertFalse(history.hasMore);
    assertEquals(0, ws.pruneExpiredReplays(new Models.MaintenanceInput(10), key()).join().deleted);
  }

  @Test void bookingPageSettings() {
    assertNull(ws.getBookingPage().join().pageId);
    Models.BookingPageSettings saved = ws.updateBookingPage(new Models.BookingPageInput("Clinic", true), key()).join();
    assertNotNull(saved.pageId);
    assertFalse(saved.needsRepublish);
    // Adding catalog after saving marks the page as needing republish while keeping its id.
    offering(1);
    Models.BookingPageSettings changed = ws.getBookingPage().join();
    assertEquals(saved.pageId, changed.pageId);
    assertTrue(changed.needsRepublish);
  }

  @Test void repeatedKeyReplaysAndOtherBodyIsRefused() {
    String key = key();
    Models.Resource first = ws.createResource(new Models.ResourceInput("Room", "UTC", 1), key).join();
    // The same key with the same body replays the first answer instead of creating a second room.
    // Reusing it with another body is refused.
    assertEquals(first.id, ws.createResource(new Models.ResourceInput("Room", "UTC", 1), key).join().id);
    assertEquals(1, ws.listResources(null, 10).join().items.size());
    assertEquals("idempotency_mismatch", code(() -> ws.createResource(new Models.ResourceInput("Hall", "UTC", 1), key)));
  }

  @Test void wrongApiKeyIsUnauthorized() {
    try (WorkspaceClient other = new WorkspaceClient(WORKSPACE, Environment.TEST, Secrets.newBookingToken(), options)) {
      assertEquals("unauthorized", code(() -> other.listResources(null, 10)));
    }
  }

  @Test void exportedWorkspaceIntentIsReplayed() {
    // The prepared intent is exported to its private form and read back, so execution runs from
    // the imported copy, and running it twice replays the same id.
    RequestIntent intent = RequestIntent.importPrivate(ws.prepareCreateResource(new Models.ResourceInput("Room", "UTC", 1), key()).exportPrivate());
    Models.Resource created = ws.execute(intent, Models.Resource.class).join();
    assertEquals(created.id, ws.execute(intent, Models.Resource.class).join().id);
    try (WorkspaceClient live = new WorkspaceClient(WORKSPACE, Environment.LIVE, apiKey, options)) {
      assertEquals("intent_scope_mismatch", code(() -> live.execute(intent, Models.Resource.class)));
      assertEquals(0, live.listResources(null, 10).join().items.size());
    }
  }
}
