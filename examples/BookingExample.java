/*
 * Runs the whole booking flow against the server named on the command line. The workspace client
 * creates a resource, sets its hours, adds an offering and enables the booking page. A
 * PublicBookingClient for that page then lists offerings, reads next Monday's slots, and books,
 * reads, reschedules and cancels the first slot. Every write gets a fresh idempotency key, and
 * each future is joined at once, so the steps run strictly in order. Try-with-resources closes the
 * guest client before the workspace client.
 */
import com.tordalix.ClientOptions;
import com.tordalix.Environment;
import com.tordalix.Models;
import com.tordalix.PublicBookingClient;
import com.tordalix.Secrets;
import com.tordalix.WorkspaceClient;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.temporal.TemporalAdjusters;
import java.util.List;

/**
 * A workspace sets up a bookable offering and an enabled booking page; a guest then books,
 * reschedules and cancels a slot on it. Arguments: base URL, workspace id, API key file.
 */
public final class BookingExample {
  public static void main(String[] args) throws Exception {
    // args[0] is the base URL and the other two values are the limits; both clients share this one
    // options object.
    ClientOptions options = new ClientOptions(args[0], 10_000, 1_048_576);
    // strip removes surrounding whitespace, such as the trailing newline a key file usually ends
    // with.
    String apiKey = Files.readString(Path.of(args[2])).strip();
    try (WorkspaceClient workspace = new WorkspaceClient(args[1], Environment.TEST, apiKey, options)) {
      Models.Resource room = workspace.createResource(new Models.ResourceInput("Room 1", "UTC", 1), Secrets.newIdempotencyKey()).join();
      workspace.setHours(room.id, new Models.Hours(List.of(new Models.HoursWindow(1, "09:00", "12:00"))), Secrets.newIdempotencyKey()).join();
      Models.Offering offering = workspace.createOffering(new Models.OfferingInput("Consultation", room.id, 30), Secrets.newIdempotencyKey()).join();
      // The true flag enables the page, and the returned pageId is all the guest client needs to
      // find it.
      Models.BookingPageSettings settings = workspace.updateBookingPage(new Models.BookingPageInput("Example clinic", true), Secrets.newIdempotencyKey()).join();
      System.out.println("workspace: offering " + offering.id + " on booking page " + settings.pageId);

      try (PublicBookingClient guest = new PublicBookingClient(settings.pageId, options)) {
        Models.PublicPage page = guest.getPage().join();
        System.out.println("page: " + page.title + " (" + page.environment + ")");
        for (Models.PublicOffering o : guest.listOfferings(null, 25).join().items) System.out.println("offering: " + o.name + ", " + o.durationMinutes + " min, " + o.timeZone);
        // TemporalAdjusters.next always moves forward, so a run on a Monday picks the Monday seven
        // days later, never the current day.
        LocalDate monday = LocalDate.now(ZoneOffset.UTC).with(TemporalAdjusters.next(DayOfWeek.MONDAY));
        // from and to cover that whole UTC day as ISO instants, from midnight to the next
        // midnight, each ending in T00:00:00Z.
        String from = monday.atStartOfDay(ZoneOffset.UTC).toInstant().toString(), to = monday.plusDays(1).atStartOfDay(ZoneOffset.UTC).toInstant().toString();
        List<Models.Slot> slots = guest.availability(offering.id, from, to).join().slots;
        // slots.get(0) here and slots.get(1) below expect at least two free slots that day; with
        // fewer, get throws IndexOutOfBoundsException.
        System.out.println("slots on " + monday + ": " + slots.size() + ", first at " + slots.get(0).start);

        // The booking token is what later reads, reschedules and cancels present; a different
        // token gets not_found.
        String bookingToken = Secrets.newBookingToken(), contactToken = Secrets.newContactToken();
        Models.CustomerInput contact = new Models.CustomerInput("Ada Lovelace", "ada@example.com", null);
        Models.PublicBooking booked = guest.book(new Models.PublicBookingInput(offering.id, slots.get(0).start, contact), Secrets.newIdempotencyKey(), bookingToken, contactToken).join();
        System.out.println("booked: " + booked.id + " " + booked.start + " to " + booked.end + ", " + booked.status);
        Models.PublicBooking read = guest.getBooking(booked.id, bookingToken).join();
        System.out.println("read: " + read.offering.name + " at " + read.start + ", " + read.status);
        // The reschedule names the booking's current start, booked.start, alongside the new one,
        // so a stale start is refused as version_conflict.
        Models.PublicBooking moved = guest.reschedule(booked.id, new Models.RescheduleInput(booked.start, slots.get(1).start), Secrets.newIdempotencyKey(), bookingToken).join();
        System.out.println("rescheduled: " + moved.start + " to " + moved.end + ", " + moved.status);
        // The id stays the same after a reschedule, so booked.id still addresses the moved
        // booking.
        Models.PublicBooking cancelled = guest.cancel(booked.id, Secrets.newIdempotencyKey(), bookingToken).join();
        System.out.println("cancelled: " + cancelled.id + ", " + cancelled.status);
      }
    }
  }
}
