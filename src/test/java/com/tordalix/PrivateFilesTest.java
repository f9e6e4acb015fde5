/*
 * Exercises PrivateFiles inside a temporary owner-only folder: writing a new file, reading it back
 * under a size cap, reading a credential, and refusing an existing file, a symbolic link and a
 * group-readable file. On any platform except Linux on amd64 or x86_64, it instead expects each
 * operation to fail with private_storage_unavailable.
 */
package com.tordalix;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PrivateFilesTest {
  /**
   * Both names the JVM may report for 64-bit x86 are accepted.
   */
  static final boolean SUPPORTED = System.getProperty("os.name").equals("Linux") && (System.getProperty("os.arch").equals("amd64") || System.getProperty("os.arch").equals("x86_64"));

  @TempDir Path temp;

  static Path ownerOnlyFolder(Path parent) throws Exception {
    // rwx------ grants access only to the owner, so every file the tests create sits in an
    // owner-only folder.
    return Files.createDirectory(parent.resolve("private"), PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rwx------")));
  }

  @Test void writesReadsAndRefusesOwnerOnlyFiles() throws Exception {
    Path file = ownerOnlyFolder(temp).resolve("intent.json"), key = file.resolveSibling("api-key"), link = file.resolveSibling("link");
    String token = Secrets.newBookingToken();
    if (!SUPPORTED) {
      assertEquals("private_storage_unavailable", Fixtures.code(() -> { PrivateFiles.writeNew(file, new byte[]{1}); return null; }));
      assertEquals("private_storage_unavailable", Fixtures.code(() -> PrivateFiles.read(file, 100)));
      assertEquals("private_storage_unavailable", Fixtures.code(() -> PrivateFiles.credential(key)));
      return;
    }
    PrivateFiles.writeNew(file, new byte[]{1, 2, 3});
    assertArrayEquals(new byte[]{1, 2, 3}, PrivateFiles.read(file, 100));
    PrivateFiles.writeNew(key, (token + "\n").getBytes());
    // The key file was written with a trailing newline, and credential returns the token without
    // it.
    assertEquals(token, PrivateFiles.credential(key));
    // writeNew refuses a file that already exists instead of overwriting it.
    assertEquals("intent_persistence_failed", Fixtures.code(() -> { PrivateFiles.writeNew(file, new byte[]{2}); return null; }));
    Files.createSymbolicLink(link, file);
    // A symbolic link to a valid private file is still refused.
    assertEquals("invalid_private_file", Fixtures.code(() -> PrivateFiles.read(link, 100)));
    // Adding group read turns the same file from accepted into invalid_private_file.
    Files.setPosixFilePermissions(file, PosixFilePermissions.fromString("rw-r-----"));
    assertEquals("invalid_private_file", Fixtures.code(() -> PrivateFiles.read(file, 100)));
  }
}
