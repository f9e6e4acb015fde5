/*
 * Reads and creates small owner-only files through direct libc calls on Linux x86-64, refusing
 * anything that is not a regular file or directory owned by the effective user with exactly 0600
 * or 0700 permission bits. Each public operation opens the parent directory, verifies it with
 * statx, then opens the leaf relative to that descriptor and verifies it again, so checks and I/O
 * act on the same open objects. Failures surface as TordaLixException input codes, while
 * private_storage_unavailable passes through unchanged.
 */
package com.tordalix;

import com.sun.jna.Library;
import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.NativeLong;
import com.sun.jna.Pointer;

import java.nio.ByteBuffer;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

public final class PrivateFiles {
  private static final int CLOEXEC = 0x80000, NOFOLLOW = 0x20000, NONBLOCK = 0x800;
  private static final int DIRECTORY = 0x10000, AT_EMPTY_PATH = 0x1000, STATX_BASIC_STATS = 0x7ff;

  private PrivateFiles() { }

  private interface LibC extends Library {
    int open(String path, int flags);

    int openat(int directory, String name, int flags, int mode);

    int statx(int descriptor, String path, int flags, int mask, Pointer buffer);

    int geteuid();

    NativeLong read(int descriptor, Pointer buffer, NativeLong count);

    NativeLong write(int descriptor, Pointer buffer, NativeLong count);

    int fsync(int descriptor);

    int close(int descriptor);
  }

  /**
   * The platform test runs before Linux.C is first touched, so the nested holder class, and with
   * it Native.load, is only initialised on supported hosts.
   */
  private static LibC libc() {
    String architecture = System.getProperty("os.arch", "");
    if (!System.getProperty("os.name", "").equals("Linux") || !(architecture.equals("amd64") || architecture.equals("x86_64"))) {
      throw TordaLixException.input("private_storage_unavailable");
    }
    return Linux.C;
  }

  private static final class Linux {
    static final LibC C = Native.load("c", LibC.class);

    private Linux() { }
  }

  /**
   * Returns the size after checking the open descriptor itself (empty path with AT_EMPTY_PATH); a
   * negative descriptor from a failed open is rejected here, so callers pass open results straight
   * in.
   */
  private static long check(LibC lib, int descriptor, boolean directory) {
    if (descriptor < 0) throw TordaLixException.input("invalid_private_file");
    try (Memory memory = new Memory(256)) {
      // The statx result must report type, mode, uid and size, and the owner must be the effective user.
      if (lib.statx(descriptor, "", AT_EMPTY_PATH, STATX_BASIC_STATS, memory) != 0
          || (memory.getInt(0) & 0x20b) != 0x20b || memory.getInt(20) != lib.geteuid()) {
        throw TordaLixException.input("invalid_private_file");
      }
      // The high nibble is the file type (0x4000 directory, 0x8000 regular file) and the low
      // twelve bits include setuid, setgid and sticky, so those must be clear too; a file with
      // mode 0644 fails because 0644 is not 0600.
      int mode = memory.getShort(28) & 0xffff;
      if (((mode & 0xf000) != (directory ? 0x4000 : 0x8000)) || (mode & 0xfff) != (directory ? 0700 : 0600)) {
        throw TordaLixException.input("invalid_private_file");
      }
      long size = memory.getLong(40);
      if (size < 0) throw TordaLixException.input("invalid_private_file");
      return size;
    }
  }

  /**
   * A failure keeps private_storage_unavailable as it is; any other becomes the given code.
   */
  private static TordaLixException reported(Throwable cause, String code) {
    return cause instanceof TordaLixException t && t.code.equals("private_storage_unavailable") ? t : TordaLixException.input(code);
  }

  /**
   * On success the caller owns the returned descriptor; if the check fails it is closed before
   * rethrowing. A root path has no parent and is refused.
   */
  private static int parent(LibC lib, Path path) {
    Path parent = path.toAbsolutePath().normalize().getParent();
    if (parent == null) throw TordaLixException.input("invalid_private_file");
    int descriptor = lib.open(parent.toString(), DIRECTORY | NONBLOCK | CLOEXEC | NOFOLLOW);
    try {
      check(lib, descriptor, true);
      return descriptor;
    } catch (RuntimeException | LinkageError failure) {
      if (descriptor >= 0) lib.close(descriptor);
      throw failure;
    }
  }

  public static byte[] read(Path path, int limit) {
    int directory = -1, file = -1;
    LibC lib = null;
    byte[] result = null;
    try {
      // The limit must lie between 1 and 131072 bytes.
      if (limit < 1 || limit > 128 * 1024) throw TordaLixException.input("invalid_private_file");
      lib = libc();
      directory = parent(lib, path);
      file = lib.openat(directory, path.getFileName().toString(), CLOEXEC | NOFOLLOW | NONBLOCK, 0);
      long size = check(lib, file, false);
      if (size < 1 || size > limit) throw TordaLixException.input("invalid_private_file");
      // One spare byte lets growth after the statx be noticed: if size is 10 but the file now
      // holds 11 bytes, total reaches 11 and the read is refused.
      try (Memory memory = new Memory(size + 1)) {
        try {
          long total = 0;
          while (true) {
            long read = lib.read(file, memory.share(total), new NativeLong(size + 1 - total)).longValue();
            if (read < 0) throw TordaLixException.input("invalid_private_file");
            if (read == 0) break;
            total += read;
            if (total > size) throw TordaLixException.input("invalid_private_file");
          }
          // The second statx catches a size change during the read, and total != size catches a
          // short read.
          if (total != size || check(lib, file, false) != size) throw TordaLixException.input("invalid_private_file");
          result = memory.getByteArray(0, (int) size);
        } finally {
          // Zeroes the native copy before the Memory is released.
          memory.clear();
        }
      }
    } catch (RuntimeException | LinkageError unexpected) {
      throw reported(unexpected, "invalid_private_file");
    } finally {
      // A null lib means libc() threw before anything was opened.
      if (lib != null && file >= 0) lib.close(file);
      if (lib != null && directory >= 0) lib.close(directory);
    }
    return result;
  }

  public static void writeNew(Path path, byte[] data) {
    int directory = -1, file = -1;
    LibC lib = null;
    try {
      if (data == null || data.length < 1 || data.length > 128 * 1024) throw TordaLixException.input("intent_persistence_failed");
      lib = libc();
      directory = parent(lib, path);
      // 0301 is O_CREAT | O_EXCL | O_WRONLY.
      file = lib.openat(directory, path.getFileName().toString(), CLOEXEC | NOFOLLOW | NONBLOCK | 0301, 0600);
      // A freshly created file must be empty, and the check also rejects it if the umask removed
      // bits from 0600.
      if (check(lib, file, false) != 0) throw TordaLixException.input("intent_persistence_failed");
      try (Memory memory = new Memory(data.length)) {
        try {
          memory.write(0, data, 0, data.length);
          long written = 0;
          // write may accept fewer bytes than asked, so the offset advances by each count; a zero
          // count is treated as failure so the loop cannot spin.
          while (written < data.length) {
            long count = lib.write(file, memory.share(written), new NativeLong(data.length - written)).longValue();
            if (count <= 0) throw TordaLixException.input("intent_persistence_failed");
            written += count;
          }
        } finally {
          memory.clear();
        }
      }
      // After the size check, the file is synced first and then the directory, so both the
      // contents and the new directory entry reach storage.
      if (check(lib, file, false) != data.length || lib.fsync(file) != 0 || lib.fsync(directory) != 0)
        throw TordaLixException.input("intent_persistence_failed");
    } catch (RuntimeException | LinkageError unexpected) {
      throw reported(unexpected, "intent_persistence_failed");
    } finally {
      if (lib != null && file >= 0) lib.close(file);
      if (lib != null && directory >= 0) lib.close(directory);
    }
  }

  /**
   * Reads at most 4096 bytes, decodes strict UTF-8 so malformed bytes throw, and strips one
   * trailing LF then one CR, turning "abc\r\n" into "abc" before Protocol.token validates it.
   */
  public static String credential(Path path) {
    try {
      String value = StandardCharsets.UTF_8.newDecoder()
          .onMalformedInput(CodingErrorAction.REPORT).onUnmappableCharacter(CodingErrorAction.REPORT)
          .decode(ByteBuffer.wrap(read(path, 4096))).toString();
      if (value.endsWith("\n")) value = value.substring(0, value.length() - 1);
      if (value.endsWith("\r")) value = value.substring(0, value.length() - 1);
      return Protocol.token(value);
    } catch (Exception failure) {
      // Catching Exception also maps the checked decoding error to invalid_private_file.
      throw reported(failure, "invalid_private_file");
    }
  }

}
