/*
 * Drives PublicBookingClient with ws and options inherited from StandInTest. Before each test it
 * enables a page titled Clinic and opens a guest on that page, and it closes the guest afterwards.
 * One booking token and one contact token serve each test instance, so reads, reschedules and
 * cancels present the token used to book. EIGHT and NINE are adjacent starts on one Monday.
 */
package com.tordalix;

import static com.tordalix.Fixtures.code;
import static com.tordalix.Fixtures.key;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PublicBookingClientTest extends StandInTest {
  static final String EIGHT = "2027-01-04T08:00:00Z", NINE = "2027-01-04T09:00:00Z";
  final String bookingToken = Secrets.newBookingToken(), contactToken = Secrets.newContactToken();
  Models.Offering offering;
  PublicBookingClient guest;

  @BeforeEach void openPage() {
    offering = offering(1);
    // The guest is built from the pageId returned when the page is enabled, so it always points at
    // the page as just updated.
    guest = new PublicBookingClient(ws.updateBookingPage(new Models.BookingPageInput("Clinic", true), key()).join().pageId, options);
  }

  @AfterEach void closeGuest() { guest.close(); }

  Models.PublicBookingInput input(String start) { return new Models.PublicBookingInput(offering.id, start, new Models.CustomerInput("Ada Lovelace", "ada@example.com", null)); }

  Models.PublicBooking book(String start) { return guest.book(input(start), key(), bookingToken, contactToken).join(); }

  @Test void page() {
    Models.PublicPage page = guest.getPage().join();
    assertEquals("Clinic", page.title);
    assertEquals("test", page.environment);
  }

  @Test void offeringsArePagedWithoutArchivedOnes() {
    Models.Offering second = ws.createOffering(new Models.OfferingInput("Follow-up", offering.resourceId, 30), key()).join();
    ws.archiveOffering(ws.createOffering(new Models.OfferingInput("Old", offering.resourceId, 30), key()).join().id, key()).join();
    // With limit 1 the first page holds one offering. nextAfter then yields exactly second, while
    // the archived Old offering never shows.
    Models.PublicOfferingPage first = guest.listOfferings(null, 1).join();
    assertEquals("Europe/Paris", first.items.get(0).timeZone);
    assertEquals(List.of(second.id), guest.listOfferings(first.nextAfter, 1).join().items.stream().map(o -> o.id).toList());
  }

  @Test void availability() {
    // Booking NINE takes that slot, leaving 08:00 and 10:00 on that day.
    book(NINE);
    assertEquals(List.of(EIGHT, "2027-01-04T10:00:00Z"), guest.availability(offering.id, MONDAY, TUESDAY).join().slots.stream().map(s -> s.start).toList());
  }

  @Test void bookThenRead() {
    Models.PublicBooking booked = book(EIGHT);
    assertEquals("confirmed", booked.status);
    // Reading with the same booking token shows the booking ending at NINE, one hour after EIGHT.
    assertEquals(NINE, guest.getBooking(booked.id, bookingToken).join().end);
    assertEquals("Ada Lovelace", ws.listCustomers("ada", null, 10).join().items.get(0).displayName);
  }

  @Test void rescheduleNeedsTheCurrentStart() {
    Models.PublicBooking booked = book(EIGHT);
    assertEquals(NINE, guest.reschedule(booked.id, new Models.RescheduleInput(EIGHT, NINE), key(), bookingToken).join().start);
    // The second reschedule still names EIGHT although the booking now starts at NINE, so it is
    // refused as version_conflict.
    assertEquals("version_conflict", code(() -> guest.reschedule(booked.id, new Models.RescheduleInput(EIGHT, "2027-01-04T10:00:00Z"), key(), bookingToken)));
  }

  @Test void cancel() {
    Models.PublicBooking booked = book(EIGHT);
    assertEquals("cancelled", guest.cancel(booked.id, key(), bookingToken).join().status);
    assertEquals("cancelled", ws.getBooking(booked.id).join().status);
  }

  @Test void anotherBookingTokenIsNotFound() {
    Models.PublicBooking booked = book(EIGHT);
    // A fresh token gets not_found rather than a permission error, for reads and cancels alike.
    assertEquals("not_found", code(() -> guest.getBooking(booked.id, Secrets.newBookingToken())));
    assertEquals("not_found", code(() -> guest.cancel(booked.id, key(), Secrets.newBookingToken())));
  }

  @Test void pausedPageRefusesAllButReadingAndCancelling() {
    Models.PublicBooking booked = book(EIGHT);
    ws.updateBookingPage(new Models.BookingPageInput("Clinic", false), key()).join();
    // While paused, getPage and book fail with booking_page_paused, but getBooking still answers
    // with pageEnabled false and cancel still succeeds.
    assertEquals("booking_page_paused", code(guest::getPage));
    assertEquals("booking_page_paused", code(() -> guest.book(input(NINE), key(), bookingToken, contactToken)));
    assertFalse(guest.getBooking(booked.id, bookingToken).join().pageEnabled);
    assertEquals("cancelled", guest.cancel(booked.id, key(), bookingToken).join().status);
  }

  @Test void savedBookingIntentIsReplayed(@TempDir Path temp) throws Exception {
    Path file = PrivateFilesTest.ownerOnlyFolder(temp).resolve("booking.json");
    // The intent is exported before any request is sent, then read back through an owner-only file
    // with a 131_072 cap.
    byte[] exported = guest.prepareBook(input(EIGHT), key(), bookingToken, contactToken).exportPrivate();
    if (!PrivateFilesTest.SUPPORTED) {
      assertEquals("private_storage_unavailable", code(() -> { PrivateFiles.writeNew(file, exported); return null; }));
      return;
    }
    PrivateFiles.writeNew(file, exported);
    RequestIntent intent = RequestIntent.importPrivate(PrivateFiles.read(file, 131_072));
    Models.PublicBooking booked = guest.execute(intent).join();
    // Sending the imported intent twice returns the same booking id and leaves a single booking,
    // since both sends carry one idempotency key.
    assertEquals(booked.id, guest.execute(intent).join().id);
    assertEquals(1, ws.listBookings(null, 10).join().items.size());
  }
}
