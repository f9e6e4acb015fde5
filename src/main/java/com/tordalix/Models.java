/*
 * Defines the JSON request and response shapes for a booking API as nested static final classes
 * with public final fields. Jackson builds each one through its @JsonCreator constructor and
 * writes it from the @JsonProperty-annotated fields. Each type that holds a list copies the
 * incoming list into a new ArrayList and wraps it read-only, so later changes to the caller's list
 * are not seen and the stored list cannot be altered. Larger shapes are built from smaller ones:
 * pages hold an item list plus a nextAfter value, PublicBooking embeds PublicOffering and
 * PublicPage, Usage nests a period and a set of counters, and PublicBookingInput reuses
 * CustomerInput as its contact. No constructor validates, parses or null-checks its arguments.
 * Each toString returns a fixed label and never a field value.
 */
package com.tordalix;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Plain immutable data models for the TordaLix API, mapped from camelCase JSON. Every model renders a
 * redacted {@code toString} so field values never leak into logs.
 */
public final class Models {
    /**
     * The private constructor means Models cannot be instantiated from outside, so it only groups
     * the nested types. Combined with final, it cannot be subclassed either.
     */
    private Models() {}

    public static final class Empty {
        @JsonCreator
        public Empty() {}
        /**
         * Returns a constant label rather than field values. Every type below repeats this
         * pattern, so logging a model or concatenating it into a string prints only its type name,
         * never contact details, identifiers or the webhook signing secret.
         */
        @Override public String toString() { return "TordaLix.Empty [redacted]"; }
    }

    /**
     * Field values are stored exactly as received. A durationMinutes of zero or below, or an
     * archived flag on an offering whose resource is archived, is kept as given, because the class
     * checks nothing.
     */
    public static final class Offering {
        /**
         * The field annotation sets the key Jackson writes, and the matching constructor-parameter
         * annotation sets the key it reads. When renaming, change both to the same name, or
         * serialization and deserialization will use different JSON keys for one value.
         */
        @JsonProperty("id") @NotNull public final String id;
        @JsonProperty("name") @NotNull public final String name;
        @JsonProperty("resourceId") @NotNull public final String resourceId;
        @JsonProperty("durationMinutes") public final long durationMinutes;
        @JsonProperty("archived") public final boolean archived;

        @JsonCreator
        public Offering(@JsonProperty("id") @NotNull final String id, @JsonProperty("name") @NotNull final String name,
                        @JsonProperty("resourceId") @NotNull final String resourceId, @JsonProperty("durationMinutes") final long durationMinutes,
                        @JsonProperty("archived") final boolean archived) {
            this.id = id; this.name = name; this.resourceId = resourceId;
            this.durationMinutes = durationMinutes; this.archived = archived;
        }
        @Override public String toString() { return "TordaLix.Offering [redacted]"; }
    }

    public static final class OfferingPage {
        @JsonProperty("items") @NotNull public final List<Offering> items;
        @Nullable @JsonProperty("nextAfter") public final String nextAfter;
        @JsonCreator
        public OfferingPage(@JsonProperty("items") @NotNull final List<Offering> items, @JsonProperty("nextAfter") @Nullable final String nextAfter) {
            // new ArrayList<>(items) snapshots the caller's list, and unmodifiableList makes add,
            // set and remove throw UnsupportedOperationException. The elements themselves are
            // shared, not copied. A null argument skips both steps and leaves items null rather
            // than an empty list, despite the @NotNull mark.
            this.items = items == null ? null : Collections.unmodifiableList(new ArrayList<>(items));
            this.nextAfter = nextAfter;
        }
        @Override public String toString() { return "TordaLix.OfferingPage [redacted]"; }
    }

    /**
     * Carries the same name, resourceId and durationMinutes as Offering but has no id or archived
     * field. Its constructor order is name, resourceId, durationMinutes.
     */
    public static final class OfferingInput {
        @JsonProperty("name") @NotNull public final String name;
        @JsonProperty("resourceId") @NotNull public final String resourceId;
        /**
         * A primitive long, so the value can never be null. A caller building this in Java must
         * always supply a number.
         */
        @JsonProperty("durationMinutes") public final long durationMinutes;
        @JsonCreator
        public OfferingInput(@JsonProperty("name") @NotNull final String name, @JsonProperty("resourceId") @NotNull final String resourceId,
                             @JsonProperty("durationMinutes") final long durationMinutes) {
            this.name = name; this.resourceId = resourceId; this.durationMinutes = durationMinutes;
        }
        @Override public String toString() { return "TordaLix.OfferingInput [redacted]"; }
    }

    /**
     * timeZone stays a plain String and is never turned into a ZoneId, so an unrecognised zone
     * name is stored without complaint. capacity is a long with no lower or upper bound enforced.
     */
    public static final class Resource {
        @JsonProperty("id") @NotNull public final String id;
        @JsonProperty("name") @NotNull public final String name;
        @JsonProperty("timeZone") @NotNull public final String timeZone;
        @JsonProperty("capacity") public final long capacity;
        @JsonProperty("archived") public final boolean archived;
        @JsonCreator
        public Resource(@JsonProperty("id") @NotNull final String id, @JsonProperty("name") @NotNull final String name,
                        @JsonProperty("timeZone") @NotNull final String timeZone, @JsonProperty("capacity") final long capacity,
                        @JsonProperty("archived") final boolean archived) {
            this.id = id; this.name = name; this.timeZone = timeZone; this.capacity = capacity; this.archived = archived;
        }
        @Override public String toString() { return "TordaLix.Resource [redacted]"; }
    }

    /**
     * Follows the same shape as OfferingPage: an item list that is copied and made read-only, plus
     * a nullable nextAfter string.
     */
    public static final class ResourcePage {
        @JsonProperty("items") @NotNull public final List<Resource> items;
        @Nullable @JsonProperty("nextAfter") public final String nextAfter;
        @JsonCreator
        public ResourcePage(@JsonProperty("items") @NotNull final List<Resource> items, @JsonProperty("nextAfter") @Nullable final String nextAfter) {
            // Same snapshot-and-wrap step as the other pages. A null list stays null.
            this.items = items == null ? null : Collections.unmodifiableList(new ArrayList<>(items));
            this.nextAfter = nextAfter;
        }
        @Override public String toString() { return "TordaLix.ResourcePage [redacted]"; }
    }

    /**
     * Holds Resource's name, timeZone and capacity without id or archived. Note that the
     * constructor order here is name, timeZone, capacity, which differs from the order of
     * Resource's constructor.
     */
    public static final class ResourceInput {
        @JsonProperty("name") @NotNull public final String name;
        @JsonProperty("timeZone") @NotNull public final String timeZone;
        @JsonProperty("capacity") public final long capacity;
        @JsonCreator
        public ResourceInput(@JsonProperty("name") @NotNull final String name, @JsonProperty("timeZone") @NotNull final String timeZone,
                             @JsonProperty("capacity") final long capacity) {
            this.name = name; this.timeZone = timeZone; this.capacity = capacity;
        }
        @Override public String toString() { return "TordaLix.ResourceInput [redacted]"; }
    }

    /**
     * Wraps a list of windows without any nextAfter field, unlike the page types. The list gets
     * the same copy and read-only treatment.
     */
    public static final class Hours {
        @JsonProperty("windows") @NotNull public final List<HoursWindow> windows;
        @JsonCreator
        public Hours(@JsonProperty("windows") @NotNull final List<HoursWindow> windows) {
            this.windows = windows == null ? null : Collections.unmodifiableList(new ArrayList<>(windows));
        }
        @Override public String toString() { return "TordaLix.Hours [redacted]"; }
    }

    /**
     * weekday is a long with no range check, and start and end are unparsed strings. Nothing here
     * compares them, so a window whose start string sorts after its end string is stored as given.
     */
    public static final class HoursWindow {
        @JsonProperty("weekday") public final long weekday;
        @JsonProperty("start") @NotNull public final String start;
        @JsonProperty("end") @NotNull public final String end;
        @JsonCreator
        public HoursWindow(@JsonProperty("weekday") final long weekday, @JsonProperty("start") @NotNull final String start,
                           @JsonProperty("end") @NotNull final String end) {
            this.weekday = weekday; this.start = start; this.end = end;
        }
        @Override public String toString() { return "TordaLix.HoursWindow [redacted]"; }
    }

    /**
     * Holds a read-only copy of the slot list. If the constructor receives null, slots is null
     * rather than an empty list.
     */
    public static final class Availability {
        @JsonProperty("slots") @NotNull public final List<Slot> slots;
        @JsonCreator
        public Availability(@JsonProperty("slots") @NotNull final List<Slot> slots) {
            this.slots = slots == null ? null : Collections.unmodifiableList(new ArrayList<>(slots));
        }
        @Override public String toString() { return "TordaLix.Availability [redacted]"; }
    }

    /**
     * remainingCapacity is stored as received and is not derived from any capacity field. Zero or
     * a negative number passes through unchanged.
     */
    public static final class Slot {
        @JsonProperty("start") @NotNull public final String start;
        @JsonProperty("end") @NotNull public final String end;
        @JsonProperty("remainingCapacity") public final long remainingCapacity;
        @JsonCreator
        public Slot(@JsonProperty("start") @NotNull final String start, @JsonProperty("end") @NotNull final String end,
                    @JsonProperty("remainingCapacity") final long remainingCapacity) {
            this.start = start; this.end = end; this.remainingCapacity = remainingCapacity;
        }
        @Override public String toString() { return "TordaLix.Slot [redacted]"; }
    }

    public static final class Booking {
        @JsonProperty("id") @NotNull public final String id;
        @JsonProperty("offeringId") @NotNull public final String offeringId;
        @JsonProperty("resourceId") @NotNull public final String resourceId;
        @JsonProperty("start") @NotNull public final String start;
        @JsonProperty("end") @NotNull public final String end;
        @JsonProperty("status") @NotNull public final String status;
        @Nullable @JsonProperty("customerId") public final String customerId;

        @JsonCreator
        public Booking(@JsonProperty("id") @NotNull final String id, @JsonProperty("offeringId") @NotNull final String offeringId,
                       @JsonProperty("resourceId") @NotNull final String resourceId, @JsonProperty("start") @NotNull final String start,
                       @JsonProperty("end") @NotNull final String end, @JsonProperty("status") @NotNull final String status,
                       @Nullable @JsonProperty("customerId") final String customerId) {
            this.id = id; this.offeringId = offeringId; this.resourceId = resourceId;
            this.start = start; this.end = end; this.status = status; this.customerId = customerId;
        }

        /** A booking without a linked customer. */
        public Booking(@NotNull final String id, @NotNull final String offeringId, @NotNull final String resourceId,
                       @NotNull final String start, @NotNull final String end, @NotNull final String status) {
            // Delegates with a null customerId, which keeps every field assignment in the
            // seven-argument constructor.
            this(id, offeringId, resourceId, start, end, status, null);
        }
        @Override public String toString() { return "TordaLix.Booking [redacted]"; }
    }

    /**
     * Pairs a read-only copy of the booking list with a nullable nextAfter string, like the other
     * page types.
     */
    public static final class BookingPage {
        @JsonProperty("items") @NotNull public final List<Booking> items;
        @Nullable @JsonProperty("nextAfter") public final String nextAfter;
        @JsonCreator
        public BookingPage(@JsonProperty("items") @NotNull final List<Booking> items, @Nullable @JsonProperty("nextAfter") final String nextAfter) {
            this.items = items == null ? null : Collections.unmodifiableList(new ArrayList<>(items));
            this.nextAfter = nextAfter;
        }
        @Override public String toString() { return "TordaLix.BookingPage [redacted]"; }
    }

    /**
     * Carries only offeringId, start and an optional customerId. It has no resourceId or end
     * field.
     */
    public static final class BookingInput {
        @JsonProperty("offeringId") @NotNull public final String offeringId;
        @JsonProperty("start") @NotNull public final String start;
        @Nullable @JsonProperty("customerId") public final String customerId;

        @JsonCreator
        public BookingInput(@JsonProperty("offeringId") @NotNull final String offeringId, @JsonProperty("start") @NotNull final String start,
                            @Nullable @JsonProperty("customerId") final String customerId) {
            this.offeringId = offeringId; this.start = start; this.customerId = customerId;
        }

        /** A booking input without a customer link. */
        public BookingInput(@NotNull final String offeringId, @NotNull final String start) {
            // Passes null for customerId. The result is the same as calling the three-argument
            // constructor with an explicit null.
            this(offeringId, start, null);
        }
        @Override public String toString() { return "TordaLix.BookingInput [redacted]"; }
    }

    /**
     * Both values are Strings, and the constructor takes expectedStart first and start second, so
     * reversing the two arguments compiles silently. The class itself never compares them.
     */
    public static final class RescheduleInput {
        @JsonProperty("expectedStart") @NotNull public final String expectedStart;
        @JsonProperty("start") @NotNull public final String start;
        @JsonCreator
        public RescheduleInput(@JsonProperty("expectedStart") @NotNull final String expectedStart, @JsonProperty("start") @NotNull final String start) {
            this.expectedStart = expectedStart; this.start = start;
        }
        @Override public String toString() { return "TordaLix.RescheduleInput [redacted]"; }
    }

    /**
     * Unlike the page types, nextAfter here is a primitive long, so it can never be null.
     * retentionFloor and highWater are further longs, and the constructor enforces no ordering
     * among the three or against any event's sequence.
     */
    public static final class Events {
        @JsonProperty("events") @NotNull public final List<BookingEvent> events;
        @JsonProperty("nextAfter") public final long nextAfter;
        @JsonProperty("retentionFloor") public final long retentionFloor;
        @JsonProperty("highWater") public final long highWater;
        @JsonCreator
        public Events(@JsonProperty("events") @NotNull final List<BookingEvent> events, @JsonProperty("nextAfter") final long nextAfter,
                      @JsonProperty("retentionFloor") final long retentionFloor, @JsonProperty("highWater") final long highWater) {
            // Copies and wraps the event list, the same way the page types do. A null argument
            // stays null.
            this.events = events == null ? null : Collections.unmodifiableList(new ArrayList<>(events));
            this.nextAfter = nextAfter; this.retentionFloor = retentionFloor; this.highWater = highWater;
        }
        @Override public String toString() { return "TordaLix.Events [redacted]"; }
    }

    /**
     * sequence is a primitive long, and type is unrestricted text. occurredAt is kept as an
     * unparsed string, so no time-format check happens here.
     */
    public static final class BookingEvent {
        @JsonProperty("id") @NotNull public final String id;
        @JsonProperty("sequence") public final long sequence;
        @JsonProperty("type") @NotNull public final String type;
        @JsonProperty("bookingId") @NotNull public final String bookingId;
        @JsonProperty("occurredAt") @NotNull public final String occurredAt;
        @JsonCreator
        public BookingEvent(@JsonProperty("id") @NotNull final String id, @JsonProperty("sequence") final long sequence,
                            @JsonProperty("type") @NotNull final String type, @JsonProperty("bookingId") @NotNull final String bookingId,
                            @JsonProperty("occurredAt") @NotNull final String occurredAt) {
            this.id = id; this.sequence = sequence; this.type = type; this.bookingId = bookingId; this.occurredAt = occurredAt;
        }
        @Override public String toString() { return "TordaLix.BookingEvent [redacted]"; }
    }

    /**
     * Has no signingSecret field, so a Webhook instance cannot carry the secret.
     */
    public static final class Webhook {
        @JsonProperty("id") @NotNull public final String id;
        @JsonProperty("url") @NotNull public final String url;
        @JsonProperty("enabled") public final boolean enabled;
        @JsonProperty("createdAt") @NotNull public final String createdAt;
        @JsonCreator
        public Webhook(@JsonProperty("id") @NotNull final String id, @JsonProperty("url") @NotNull final String url,
                       @JsonProperty("enabled") final boolean enabled, @JsonProperty("createdAt") @NotNull final String createdAt) {
            this.id = id; this.url = url; this.enabled = enabled; this.createdAt = createdAt;
        }
        @Override public String toString() { return "TordaLix.Webhook [redacted]"; }
    }

    /**
     * Repeats Webhook's four fields and adds signingSecret, but the two classes are not related by
     * inheritance. A WebhookCreated cannot be passed where a Webhook is expected without building
     * a new Webhook from its first four fields.
     */
    public static final class WebhookCreated {
        @JsonProperty("id") @NotNull public final String id;
        @JsonProperty("url") @NotNull public final String url;
        @JsonProperty("enabled") public final boolean enabled;
        @JsonProperty("createdAt") @NotNull public final String createdAt;
        /**
         * As a public final field, the secret can be read by any code holding the object. Only
         * toString withholds it.
         */
        @JsonProperty("signingSecret") @NotNull public final String signingSecret;
        @JsonCreator
        public WebhookCreated(@JsonProperty("id") @NotNull final String id, @JsonProperty("url") @NotNull final String url,
                              @JsonProperty("enabled") final boolean enabled, @JsonProperty("createdAt") @NotNull final String createdAt,
                              @JsonProperty("signingSecret") @NotNull final String signingSecret) {
            this.id = id; this.url = url; this.enabled = enabled; this.createdAt = createdAt; this.signingSecret = signingSecret;
        }
        @Override public String toString() { return "TordaLix.WebhookCreated [redacted]"; }
    }

    /**
     * Its items are Webhook values, which have no signingSecret field, so no page of this type
     * exposes a secret.
     */
    public static final class WebhookPage {
        @JsonProperty("items") @NotNull public final List<Webhook> items;
        @Nullable @JsonProperty("nextAfter") public final String nextAfter;
        @JsonCreator
        public WebhookPage(@JsonProperty("items") @NotNull final List<Webhook> items, @Nullable @JsonProperty("nextAfter") final String nextAfter) {
            this.items = items == null ? null : Collections.unmodifiableList(new ArrayList<>(items));
            this.nextAfter = nextAfter;
        }
        @Override public String toString() { return "TordaLix.WebhookPage [redacted]"; }
    }

    /**
     * url is stored as a plain String and never parsed as a URL, so a malformed address is
     * accepted here.
     */
    public static final class WebhookCreate {
        @JsonProperty("url") @NotNull public final String url;
        @JsonCreator
        public WebhookCreate(@JsonProperty("url") @NotNull final String url) { this.url = url; }
        @Override public String toString() { return "TordaLix.WebhookCreate [redacted]"; }
    }

    public static final class WebhookDisable {
        @JsonCreator
        public WebhookDisable() {}
        @Override public String toString() { return "TordaLix.WebhookDisable [redacted]"; }
    }

    public static final class WebhookDelivery {
        @JsonProperty("id") @NotNull public final String id;
        @JsonProperty("subscriptionId") @NotNull public final String subscriptionId;
        @JsonProperty("eventId") @NotNull public final String eventId;
        @JsonProperty("state") @NotNull public final String state;
        @JsonProperty("createdAt") @NotNull public final String createdAt;
        /**
         * attempts and maxAttempts are independent longs. Nothing checks that attempts stays at or
         * below maxAttempts.
         */
        @JsonProperty("attempts") public final long attempts;
        @JsonProperty("maxAttempts") public final long maxAttempts;
        @Nullable @JsonProperty("nextAttemptAt") public final String nextAttemptAt;
        @Nullable @JsonProperty("leaseExpiresAt") public final String leaseExpiresAt;
        @Nullable @JsonProperty("lastAttemptAt") public final String lastAttemptAt;
        @Nullable @JsonProperty("lastOutcome") public final String lastOutcome;
        /**
         * A boxed Long, so it can be null, which a primitive long could not. Code that unboxes it,
         * for example in arithmetic or a comparison with an int, must check for null first or it
         * will throw NullPointerException.
         */
        @Nullable @JsonProperty("lastHttpStatus") public final Long lastHttpStatus;

        @JsonCreator
        public WebhookDelivery(@JsonProperty("id") @NotNull final String id, @JsonProperty("subscriptionId") @NotNull final String subscriptionId,
                               @JsonProperty("eventId") @NotNull final String eventId, @JsonProperty("state") @NotNull final String state,
                               @JsonProperty("createdAt") @NotNull final String createdAt, @JsonProperty("attempts") final long attempts,
                               @JsonProperty("maxAttempts") final long maxAttempts, @Nullable @JsonProperty("nextAttemptAt") final String nextAttemptAt,
                               @Nullable @JsonProperty("leaseExpiresAt") final String leaseExpiresAt,
                               @Nullable @JsonProperty("lastAttemptAt") final String lastAttemptAt,
                               @Nullable @JsonProperty("lastOutcome") final String lastOutcome,
                               @Nullable @JsonProperty("lastHttpStatus") final Long lastHttpStatus) {
            this.id = id; this.subscriptionId = subscriptionId; this.eventId = eventId; this.state = state; this.createdAt = createdAt;
            this.attempts = attempts; this.maxAttempts = maxAttempts; this.nextAttemptAt = nextAttemptAt;
            this.leaseExpiresAt = leaseExpiresAt; this.lastAttemptAt = lastAttemptAt; this.lastOutcome = lastOutcome;
            this.lastHttpStatus = lastHttpStatus;
        }
        @Override public String toString() { return "TordaLix.WebhookDelivery [redacted]"; }
    }

    /**
     * Wraps a read-only copy of the delivery list with a nullable nextAfter string.
     */
    public static final class WebhookDeliveryPage {
        @JsonProperty("items") @NotNull public final List<WebhookDelivery> items;
        @Nullable @JsonProperty("nextAfter") public final String nextAfter;
        @JsonCreator
        public WebhookDeliveryPage(@JsonProperty("items") @NotNull final List<WebhookDelivery> items,
                                   @Nullable @JsonProperty("nextAfter") final String nextAfter) {
            this.items = items == null ? null : Collections.unmodifiableList(new ArrayList<>(items));
            this.nextAfter = nextAfter;
        }
        @Override public String toString() { return "TordaLix.WebhookDeliveryPage [redacted]"; }
    }

    /**
     * archived is a primitive boolean, while erased is a boxed Boolean that may be null. Writing
     * if (customer.erased) throws NullPointerException when erased is null, so compare with
     * Boolean.TRUE.equals(customer.erased) instead.
     */
    public static final class Customer {
        @JsonProperty("id") @NotNull public final String id;
        @JsonProperty("displayName") @NotNull public final String displayName;
        @Nullable @JsonProperty("email") public final String email;
        @Nullable @JsonProperty("phone") public final String phone;
        @JsonProperty("archived") public final boolean archived;
        @Nullable @JsonProperty("erased") public final Boolean erased;

        @JsonCreator
        public Customer(@JsonProperty("id") @NotNull final String id, @JsonProperty("displayName") @NotNull final String displayName,
                        @Nullable @JsonProperty("email") final String email, @Nullable @JsonProperty("phone") final String phone,
                        @JsonProperty("archived") final boolean archived, @Nullable @JsonProperty("erased") final Boolean erased) {
            this.id = id; this.displayName = displayName; this.email = email; this.phone = phone;
            this.archived = archived; this.erased = erased;
        }

        /** A customer without the optional erased flag. */
        public Customer(@NotNull final String id, @NotNull final String displayName,
                        @Nullable final String email, @Nullable final String phone, final boolean archived) {
            // Passes null for erased, so a customer built this way always has erased == null,
            // never false.
            this(id, displayName, email, phone, archived, null);
        }
        @Override public String toString() { return "TordaLix.Customer [redacted]"; }
    }

    /**
     * Pairs a read-only copy of the customer list with a nullable nextAfter string.
     */
    public static final class CustomerPage {
        @JsonProperty("items") @NotNull public final List<Customer> items;
        @Nullable @JsonProperty("nextAfter") public final String nextAfter;
        @JsonCreator
        public CustomerPage(@JsonProperty("items") @NotNull final List<Customer> items,
                            @Nullable @JsonProperty("nextAfter") final String nextAfter) {
            this.items = items == null ? null : Collections.unmodifiableList(new ArrayList<>(items));
            this.nextAfter = nextAfter;
        }
        @Override public String toString() { return "TordaLix.CustomerPage [redacted]"; }
    }

    /**
     * Also serves as the contact value inside PublicBookingInput, so adding or renaming a field
     * here changes that nested JSON as well.
     */
    public static final class CustomerInput {
        @JsonProperty("displayName") @NotNull public final String displayName;
        @Nullable @JsonProperty("email") public final String email;
        @Nullable @JsonProperty("phone") public final String phone;

        @JsonCreator
        public CustomerInput(@JsonProperty("displayName") @NotNull final String displayName,
                             @Nullable @JsonProperty("email") final String email,
                             @Nullable @JsonProperty("phone") final String phone) {
            this.displayName = displayName; this.email = email; this.phone = phone;
        }

        /** A customer input with no contact detail. */
        public CustomerInput(@NotNull final String displayName) {
            // Sets both email and phone to null, leaving displayName as the only value.
            this(displayName, null, null);
        }
        @Override public String toString() { return "TordaLix.CustomerInput [redacted]"; }
    }

    /**
     * Here erased is a primitive boolean and cannot be null, unlike the boxed erased field on
     * Customer.
     */
    public static final class CustomerErased {
        @JsonProperty("id") @NotNull public final String id;
        @JsonProperty("erased") public final boolean erased;
        @JsonCreator
        public CustomerErased(@JsonProperty("id") @NotNull final String id, @JsonProperty("erased") final boolean erased) {
            this.id = id; this.erased = erased;
        }
        @Override public String toString() { return "TordaLix.CustomerErased [redacted]"; }
    }

    /**
     * emailNotifications is a boxed Boolean, so it can be null as well as true or false. Unbox it
     * only after a null check.
     */
    public static final class PublicPage {
        @JsonProperty("id") @NotNull public final String id;
        @JsonProperty("title") @NotNull public final String title;
        @JsonProperty("environment") @NotNull public final String environment;
        @Nullable @JsonProperty("emailNotifications") public final Boolean emailNotifications;

        @JsonCreator
        public PublicPage(@JsonProperty("id") @NotNull final String id, @JsonProperty("title") @NotNull final String title,
                          @JsonProperty("environment") @NotNull final String environment,
                          @Nullable @JsonProperty("emailNotifications") final Boolean emailNotifications) {
            this.id = id; this.title = title; this.environment = environment; this.emailNotifications = emailNotifications;
        }

        /** A public page without the optional email-notification flag. */
        public PublicPage(@NotNull final String id, @NotNull final String title, @NotNull final String environment) {
            // Delegates with a null emailNotifications, so the flag stays unset rather than
            // becoming false.
            this(id, title, environment, null);
        }
        @Override public String toString() { return "TordaLix.PublicPage [redacted]"; }
    }

    /**
     * Carries timeZone directly and has no resourceId, so it is a separate shape from Offering,
     * not a subset of it.
     */
    public static final class PublicOffering {
        @JsonProperty("id") @NotNull public final String id;
        @JsonProperty("name") @NotNull public final String name;
        @JsonProperty("durationMinutes") public final long durationMinutes;
        @JsonProperty("timeZone") @NotNull public final String timeZone;
        @JsonCreator
        public PublicOffering(@JsonProperty("id") @NotNull final String id, @JsonProperty("name") @NotNull final String name,
                              @JsonProperty("durationMinutes") final long durationMinutes,
                              @JsonProperty("timeZone") @NotNull final String timeZone) {
            this.id = id; this.name = name; this.durationMinutes = durationMinutes; this.timeZone = timeZone;
        }
        @Override public String toString() { return "TordaLix.PublicOffering [redacted]"; }
    }

    /**
     * Pairs a read-only copy of the public offering list with a nullable nextAfter string.
     */
    public static final class PublicOfferingPage {
        @JsonProperty("items") @NotNull public final List<PublicOffering> items;
        @Nullable @JsonProperty("nextAfter") public final String nextAfter;
        @JsonCreator
        public PublicOfferingPage(@JsonProperty("items") @NotNull final List<PublicOffering> items,
                                  @Nullable @JsonProperty("nextAfter") final String nextAfter) {
            this.items = items == null ? null : Collections.unmodifiableList(new ArrayList<>(items));
            this.nextAfter = nextAfter;
        }
        @Override public String toString() { return "TordaLix.PublicOfferingPage [redacted]"; }
    }

    public static final class PublicBooking {
        @JsonProperty("id") @NotNull public final String id;
        @JsonProperty("start") @NotNull public final String start;
        @JsonProperty("end") @NotNull public final String end;
        @JsonProperty("status") @NotNull public final String status;
        @JsonProperty("offering") @NotNull public final PublicOffering offering;
        @JsonProperty("page") @NotNull public final PublicPage page;
        @JsonProperty("pageEnabled") public final boolean pageEnabled;

        @JsonCreator
        public PublicBooking(@JsonProperty("id") @NotNull final String id, @JsonProperty("start") @NotNull final String start,
                             @JsonProperty("end") @NotNull final String end, @JsonProperty("status") @NotNull final String status,
                             @JsonProperty("offering") @NotNull final PublicOffering offering,
                             @JsonProperty("page") @NotNull final PublicPage page,
                             @JsonProperty("pageEnabled") final boolean pageEnabled) {
            this.id = id; this.start = start; this.end = end; this.status = status;
            this.offering = offering; this.page = page; this.pageEnabled = pageEnabled;
        }
        @Override public String toString() { return "TordaLix.PublicBooking [redacted]"; }
    }

    /**
     * contact is a full CustomerInput, so the JSON nests an object with displayName, email and
     * phone keys under contact.
     */
    public static final class PublicBookingInput {
        @JsonProperty("offeringId") @NotNull public final String offeringId;
        @JsonProperty("start") @NotNull public final String start;
        @JsonProperty("contact") @NotNull public final CustomerInput contact;
        @JsonCreator
        public PublicBookingInput(@JsonProperty("offeringId") @NotNull final String offeringId,
                                  @JsonProperty("start") @NotNull final String start,
                                  @JsonProperty("contact") @NotNull final CustomerInput contact) {
            this.offeringId = offeringId; this.start = start; this.contact = contact;
        }
        @Override public String toString() { return "TordaLix.PublicBookingInput [redacted]"; }
    }

    /**
     * Composes a timestamp string, a UsagePeriod and a UsageCounters. Each nested value is stored
     * by reference as received.
     */
    public static final class Usage {
        @JsonProperty("asOf") @NotNull public final String asOf;
        @JsonProperty("period") @NotNull public final UsagePeriod period;
        @JsonProperty("counters") @NotNull public final UsageCounters counters;
        @JsonCreator
        public Usage(@JsonProperty("asOf") @NotNull final String asOf, @JsonProperty("period") @NotNull final UsagePeriod period,
                     @JsonProperty("counters") @NotNull final UsageCounters counters) {
            this.asOf = asOf; this.period = period; this.counters = counters;
        }
        @Override public String toString() { return "TordaLix.Usage [redacted]"; }
    }

    /**
     * start and end are unparsed strings with no ordering check.
     */
    public static final class UsagePeriod {
        @JsonProperty("start") @NotNull public final String start;
        @JsonProperty("end") @NotNull public final String end;
        @JsonCreator
        public UsagePeriod(@JsonProperty("start") @NotNull final String start, @JsonProperty("end") @NotNull final String end) {
            this.start = start; this.end = end;
        }
        @Override public String toString() { return "TordaLix.UsagePeriod [redacted]"; }
    }

    public static final class UsageCounters {
        @JsonProperty("monthlyBookingCreates") @NotNull public final UsageCounter monthlyBookingCreates;
        @JsonProperty("catalogObjects") @NotNull public final UsageCounter catalogObjects;
        @JsonProperty("bookingRecords") @NotNull public final UsageCounter bookingRecords;
        @JsonProperty("committedEvents") @NotNull public final UsageCounter committedEvents;
        @JsonProperty("webhookSubscriptions") @NotNull public final UsageCounter webhookSubscriptions;
        @JsonProperty("webhookDeliveries") @NotNull public final UsageCounter webhookDeliveries;
        @JsonProperty("liveReplays") @NotNull public final UsageCounter liveReplays;
        @JsonProperty("customerRecords") @NotNull public final UsageCounter customerRecords;
        @JsonCreator
        public UsageCounters(@JsonProperty("monthlyBookingCreates") @NotNull final UsageCounter monthlyBookingCreates,
                             @JsonProperty("catalogObjects") @NotNull final UsageCounter catalogObjects,
                             @JsonProperty("bookingRecords") @NotNull final UsageCounter bookingRecords,
                             @JsonProperty("committedEvents") @NotNull final UsageCounter committedEvents,
                             @JsonProperty("webhookSubscriptions") @NotNull final UsageCounter webhookSubscriptions,
                             @JsonProperty("webhookDeliveries") @NotNull final UsageCounter webhookDeliveries,
                             @JsonProperty("liveReplays") @NotNull final UsageCounter liveReplays,
                             @JsonProperty("customerRecords") @NotNull final UsageCounter customerRecords) {
            this.monthlyBookingCreates = monthlyBookingCreates; this.catalogObjects = catalogObjects;
            this.bookingRecords = bookingRecords; this.committedEvents = committedEvents;
            this.webhookSubscriptions = webhookSubscriptions; this.webhookDeliveries = webhookDeliveries;
            this.liveReplays = liveReplays; this.customerRecords = customerRecords;
        }
        @Override public String toString() { return "TordaLix.UsageCounters [redacted]"; }
    }

    /**
     * remaining is stored, not computed. For example, with used 3 and limit 10, remaining is
     * whatever was received, which need not be 7, because the constructor never derives one value
     * from the others.
     */
    public static final class UsageCounter {
        @JsonProperty("used") public final long used;
        @JsonProperty("limit") public final long limit;
        @JsonProperty("remaining") public final long remaining;
        @JsonCreator
        public UsageCounter(@JsonProperty("used") final long used, @JsonProperty("limit") final long limit,
                            @JsonProperty("remaining") final long remaining) {
            this.used = used; this.limit = limit; this.remaining = remaining;
        }
        @Override public String toString() { return "TordaLix.UsageCounter [redacted]"; }
    }

    /**
     * kind is free-form text and limit a primitive long. No value of either is checked here.
     */
    public static final class HistoryPruneInput {
        @JsonProperty("kind") @NotNull public final String kind;
        @JsonProperty("limit") public final long limit;
        @JsonCreator
        public HistoryPruneInput(@JsonProperty("kind") @NotNull final String kind, @JsonProperty("limit") final long limit) {
            this.kind = kind; this.limit = limit;
        }
        @Override public String toString() { return "TordaLix.HistoryPruneInput [redacted]"; }
    }

    /**
     * Stores deleted and hasMore exactly as received. A result with deleted 0 and hasMore true is
     * accepted.
     */
    public static final class HistoryPruneResult {
        @JsonProperty("asOf") @NotNull public final String asOf;
        @JsonProperty("cutoff") @NotNull public final String cutoff;
        @JsonProperty("deleted") public final long deleted;
        @JsonProperty("hasMore") public final boolean hasMore;
        @JsonCreator
        public HistoryPruneResult(@JsonProperty("asOf") @NotNull final String asOf, @JsonProperty("cutoff") @NotNull final String cutoff,
                                  @JsonProperty("deleted") final long deleted, @JsonProperty("hasMore") final boolean hasMore) {
            this.asOf = asOf; this.cutoff = cutoff; this.deleted = deleted; this.hasMore = hasMore;
        }
        @Override public String toString() { return "TordaLix.HistoryPruneResult [redacted]"; }
    }

    /**
     * The single limit is a primitive long, so it always has a value. Zero or a negative number is
     * stored unchanged.
     */
    public static final class MaintenanceInput {
        @JsonProperty("limit") public final long limit;
        @JsonCreator
        public MaintenanceInput(@JsonProperty("limit") final long limit) { this.limit = limit; }
        @Override public String toString() { return "TordaLix.MaintenanceInput [redacted]"; }
    }

    /**
     * Has the same asOf, deleted and hasMore fields as HistoryPruneResult but no cutoff. The two
     * classes are unrelated types.
     */
    public static final class MaintenanceResult {
        @JsonProperty("asOf") @NotNull public final String asOf;
        @JsonProperty("deleted") public final long deleted;
        @JsonProperty("hasMore") public final boolean hasMore;
        @JsonCreator
        public MaintenanceResult(@JsonProperty("asOf") @NotNull final String asOf, @JsonProperty("deleted") final long deleted,
                                 @JsonProperty("hasMore") final boolean hasMore) {
            this.asOf = asOf; this.deleted = deleted; this.hasMore = hasMore;
        }
        @Override public String toString() { return "TordaLix.MaintenanceResult [redacted]"; }
    }

    /**
     * Holds only a title and an enabled flag. Both are required by the constructor, and enabled is
     * a primitive boolean.
     */
    public static final class BookingPageInput {
        @JsonProperty("title") @NotNull public final String title;
        @JsonProperty("enabled") public final boolean enabled;
        @JsonCreator
        public BookingPageInput(@JsonProperty("title") @NotNull final String title, @JsonProperty("enabled") final boolean enabled) {
            this.title = title; this.enabled = enabled;
        }
        @Override public String toString() { return "TordaLix.BookingPageInput [redacted]"; }
    }

    /**
     * pageId is nullable while title is not. needsRepublish is a primitive flag stored as given,
     * with no link to enabled or pageId checked here.
     */
    public static final class BookingPageSettings {
        @Nullable @JsonProperty("pageId") public final String pageId;
        @JsonProperty("title") @NotNull public final String title;
        @JsonProperty("enabled") public final boolean enabled;
        @JsonProperty("needsRepublish") public final boolean needsRepublish;
        @JsonCreator
        public BookingPageSettings(@Nullable @JsonProperty("pageId") final String pageId, @JsonProperty("title") @NotNull final String title,
                                   @JsonProperty("enabled") final boolean enabled,
                                   @JsonProperty("needsRepublish") final boolean needsRepublish) {
            this.pageId = pageId; this.title = title; this.enabled = enabled; this.needsRepublish = needsRepublish;
        }
        @Override public String toString() { return "TordaLix.BookingPageSettings [redacted]"; }
    }
}
