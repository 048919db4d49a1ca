/*
 * Produces the patched archive either from a retail-sized copy or by upgrading an older patched
 * archive in place. The constructor reads the expected sizes and hashes from a bundled properties
 * asset and builds a map from accepted SHA-256 hex to file size, retail included. update copies
 * only the retail prefix of the installed file into a temporary file while hashing the whole file,
 * then runs applyToRetail on the copy, which calls VeilPak.apply and checks the full result hash.
 * The installed file is replaced by rename only after the copy is verified and the original is
 * unchanged.
 */
package org.caltanex.originalengine;

import android.content.res.AssetManager;
import android.system.ErrnoException;
import android.system.Os;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Applies the bundled Veil edit recipe to a retail archive and updates known
 * older archives. The updater copies the retail prefix of a predecessor whose
 * hash and size are listed, rebuilds it, and the complete result must match
 * the bundled Veil archive hash.
 */
final class VeilPatch {
   private static final String ASSET_ROOT = "local-build/";
   /**
    * Progress is reported about every 32 MiB copied.
    */
   private static final long PROGRESS_INTERVAL = 32L * 1024 * 1024;

   private final AssetManager assets;
   private final long retailBytes;
   private final long retailDirectory;
   private final long archiveBytes;
   private final long archiveDirectory;
   /**
    * Hash of the bytes after retailBytes, used by isCurrent instead of hashing the whole archive.
    */
   private final String tailHash;
   private final String archiveHash;
   /**
    * Maps accepted whole-file hashes to the file size each must have.
    */
   private final Map<String, Long> predecessors = new HashMap<>();
   /**
    * Shared by copyVerifiedPrefix and hashFrom.
    */
   private final byte[] buffer = new byte[1024 * 1024];

   VeilPatch(AssetManager assets, long retailBytes, long retailDirectory, String retailHash)
         throws IOException {

      this.assets = assets;
      this.retailBytes = retailBytes;
      this.retailDirectory = retailDirectory;

      Properties properties = new Properties();
      try (InputStream input = assets.open(ASSET_ROOT + "veil-edits.properties")) {
         properties.load(input);
      } catch (IllegalArgumentException e) {
         throw new IOException("This APK has invalid Veil update information.", e);
      }

      archiveBytes = getPositiveSize(properties.getProperty("archive.bytes"));
      archiveDirectory = getPositiveSize(properties.getProperty("archive.directory"));
      // The patched archive must be larger than retail and its directory must lie in the appended
      // area with its 8-byte head inside the file.
      if (archiveBytes <= retailBytes || archiveDirectory < retailBytes ||
            archiveDirectory > archiveBytes - 8L) {
         throw new IOException("This APK has invalid Veil update information.");
      }
      tailHash = requireHash(properties.getProperty("tail.sha256"));
      archiveHash = requireHash(properties.getProperty("archive.sha256"));
      // The retail file itself counts as an accepted predecessor.
      predecessors.put(retailHash, retailBytes);

      String prefix = "previous.";
      for (String name : properties.stringPropertyNames()) {
         if (name.startsWith(prefix)) {
            // Keys named previous.<hash> give the size of another accepted older archive.
            predecessors.put(requireHash(name.substring(prefix.length())),
                  getPositiveSize(properties.getProperty(name)));
         }
      }
   }

   /** Applies the bundled Veil edit recipe to a retail-sized archive and verifies the result. */
   void applyToRetail(File target, File retail, GameFiles.Progress progress) throws IOException {
      // The target must hold only the retail bytes, since apply appends from retailBytes on.
      if (target.length() != retailBytes) throw unsupportedArchive();
      progress.report("Building Veil menus", 0, -1);
      try (RandomAccessFile writable = new RandomAccessFile(target, "rw");
            InputStream recipe = assets.open(ASSET_ROOT + "veil-edits.bin")) {
         VeilPak.apply(writable, retail, retailBytes, retailDirectory, recipe, GameFiles.sha256());
         progress.report("Verifying Veil", 0, -1);
         // The whole rebuilt file must match both the expected size and hash.
         if (writable.length() != archiveBytes || !archiveHash.equals(hashFrom(writable, 0))) {
            throw invalidRecipe();
         }
      }
   }

   /** Upgrades a known older archive through a temporary copy beside it. */
   void update(File target, File retail, GameFiles.Progress progress) throws IOException {
      File temporary = new File(target.getParentFile(), ".patch_0.pak.veil-update");
      // Removes a leftover temporary file, which the CREATE_NEW copy would otherwise refuse.
      Files.deleteIfExists(temporary.toPath());

      // An archive that already matches is left untouched.
      if (isCurrent(target)) return;

      long originalLength = target.length();
      long originalModified = target.lastModified();
      // A quick size check before hashing; copyVerifiedPrefix later checks hash and size together.
      if (!predecessors.containsValue(originalLength)) throw unsupportedArchive();
      if (target.getParentFile().getUsableSpace() < archiveBytes) {
         throw new IOException("Free about 1.2 GB on this device, then retry the Veil update.");
      }

      try {
         copyVerifiedPrefix(target, temporary, originalLength, progress);
         applyToRetail(temporary, retail, progress);
         // Length and modification time are compared so an archive changed during the rebuild is
         // not overwritten.
         if (target.length() != originalLength || target.lastModified() != originalModified) {
            throw new IOException("The installed game archive changed during the update. Retry Veil.");
         }
         // Os.rename replaces the target in one step on the same file system.
         Os.rename(temporary.getPath(), target.getPath());
         Log.i("VeilSetup", "Veil update applied: " + archiveHash);
      } catch (ErrnoException e) {
         throw new IOException("Android could not replace the game archive. Retry the Veil update.", e);
      } finally {
         // After a successful rename the temporary path no longer exists, so this only cleans up
         // failures.
         Files.deleteIfExists(temporary.toPath());
      }
   }

   private boolean isCurrent(File target) throws IOException {
      if (target.length() != archiveBytes) return false;
      try (RandomAccessFile reader = new RandomAccessFile(target, "r")) {
         if (VeilPak.readDirectoryOffset(reader) != archiveDirectory) return false;
         // Only the appended tail is hashed, starting at retailBytes.
         return tailHash.equals(hashFrom(reader, retailBytes));
      }
   }

   private void copyVerifiedPrefix(File source, File target, long sourceBytes,
         GameFiles.Progress progress) throws IOException {

      MessageDigest digest = GameFiles.sha256();
      long copied = 0;
      long nextProgress = PROGRESS_INTERVAL;
      progress.report("Updating Veil", 0, retailBytes);

      try (InputStream input = Files.newInputStream(source.toPath());
            OutputStream output = Files.newOutputStream(target.toPath(),
                  StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE)) {
         int count;
         while ((count = input.read(buffer)) != -1) {
            // A file that grows past its recorded size while being read is rejected.
            if (count > sourceBytes - copied) throw unsupportedArchive();
            digest.update(buffer, 0, count);
            if (copied < retailBytes) {
               // Only the first retailBytes are written, while the digest covers the whole source.
               output.write(buffer, 0, (int) Math.min(count, retailBytes - copied));
            }
            copied += count;
            if (copied >= nextProgress) {
               progress.report("Updating Veil", Math.min(retailBytes, copied), retailBytes);
               // The next report is scheduled from the current count, so a large read does not
               // trigger several reports at once.
               nextProgress = copied + PROGRESS_INTERVAL;
            }
         }
      }

      Long predecessor = predecessors.get(GameFiles.hex(digest.digest()));
      // The whole-file hash must be listed and its listed size must equal the bytes actually read.
      if (copied != sourceBytes || predecessor == null || predecessor != sourceBytes) {
         throw unsupportedArchive();
      }
   }

   /**
    * Hashes from offset to the end of the file.
    */
   private String hashFrom(RandomAccessFile file, long offset) throws IOException {
      MessageDigest digest = GameFiles.sha256();
      file.seek(offset);
      int count;
      while ((count = file.read(buffer)) != -1) digest.update(buffer, 0, count);
      return GameFiles.hex(digest.digest());
   }

   private static long getPositiveSize(String value) throws IOException {
      long size;
      try {
         // A missing property passes null, which parseLong rejects with NumberFormatException.
         size = Long.parseLong(value);
      } catch (NumberFormatException e) {
         throw new IOException("This APK has invalid Veil update information.", e);
      }
      if (size <= 0) throw new IOException("This APK has invalid Veil update information.");
      return size;
   }

   private static String requireHash(String value) throws IOException {
      // Accepts only 64 lowercase hex digits.
      if (value == null || !value.matches("[0-9a-f]{64}")) {
         throw new IOException("This APK has invalid Veil update information.");
      }
      return value;
   }

   private static IOException invalidRecipe() {
      return new IOException("The Veil update did not pass verification. Try reinstalling this APK.");
   }

   private static IOException unsupportedArchive() {
      return new IOException("This game archive is from an unsupported version or has been modified. " +
            "Restore a supported game archive and retry.");
   }
}
