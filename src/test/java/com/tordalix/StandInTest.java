package com.tordalix;

import static com.tordalix.Fixtures.key;

import com.tordalix.stub.StandInServer;

import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;

/** Each test gets a new stand-in API server on loopback and a workspace client for it. */
abstract class StandInTest {
  static final String WORKSPACE = "5f1d2c3b4a5968778695a4b3c2d1e0f0", MONDAY = "2027-01-04T00:00:00Z", TUESDAY = "2027-01-05T00:00:00Z";
  final String apiKey = Secrets.newBookingToken();
  StandInServer server;
  ClientOptions options;
  WorkspaceClient ws;

  @BeforeEach void startStandIn() throws Exception {
    // Port 0 leaves the choice of a free port to the system, and baseUrl reports the one taken.
    server = StandInServer.start(0, WORKSPACE, apiKey);
    options = new ClientOptions(server.baseUrl(), 10_000, 1_048_576);
    ws = new WorkspaceClient(WORKSPACE, Environment.TEST, apiKey, options);
  }

  @AfterEach void stopStandIn() {
    ws.close();
    server.close();
  }

  /** A one-hour offering on a resource in Paris that is open on Mondays from 09:00 to 12:00 local time (08:00 to 11:00 UTC in January). */
  Models.Offering offering(long capacity) {
    Models.Resource room = ws.createResource(new Models.ResourceInput("Room", "Europe/Paris", capacity), key()).join();
    ws.setHours(room.id, new Models.Hours(List.of(new Models.HoursWindow(1, "09:00", "12:00"))), key()).join();
    return ws.createOffering(new Models.OfferingInput("Consultation", room.id, 60), key()).join();
  }
}
