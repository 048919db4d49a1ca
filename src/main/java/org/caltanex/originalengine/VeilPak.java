/*
 * Extends a little-endian record archive by appending records rebuilt from a binary recipe, then
 * writing a fresh directory after them and pointing the header at it. apply reads the directories
 * of the archive being extended and of a read-only retail archive. For each recipe entry it loads
 * a source record through readRecord, checks its SHA-256, builds the target with applyEdits,
 * checks that hash too, and appends the result uncompressed. Compressed source records are split
 * into fixed-size blocks, each expanded by ApLibBlock, whose matches never reach outside their own
 * block. The header's directory pointer is rewritten only after every entry passes, so a failure
 * leaves it unchanged.
 */
package org.caltanex.originalengine;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;

/**
 * Reconstructs patch_0.pak from Veil's bounded record recipe.
 *
 * <p>Each patched record is rebuilt from a hash-verified source record, either
 * from the archive being written or from the retail archive, and appended
 * before a rewritten directory.
 */
final class VeilPak {
   /**
    * Upper bound on directory entries accepted by readDirectory, alongside the check that entries
    * times 12 bytes fit in the file.
    */
   private static final int MAX_DIRECTORY_ENTRIES = 250_000;
   /**
    * Cap on any decoded record, for both source records and recipe targets, which bounds arrays
    * sized from file or recipe values.
    */
   private static final int MAX_ENTRY_BYTES = 64 * 1024 * 1024;
   /**
    * Decoded size of each compressed block; a block's compressed size may be at most twice this.
    */
   private static final int BLOCK_BYTES = 4096;
   private static final int MAX_PATCHED_ENTRIES = 128;
   /**
    * Compared with the recipe's first eight bytes, which DataInputStream reads big-endian.
    */
   private static final long MAGIC = 0x5645494c45443031L;
   /**
    * The directory stores offsets divided by this, so every record must start on a multiple of 16.
    */
   private static final int RECORD_ALIGNMENT = 16;

   /**
    * Header position of the 8-byte little-endian directory offset.
    */
   static final int DIRECTORY_FIELD = 16;

   /**
    * archiveLength is where appended records begin, and the archive's current directory must lie
    * before it; the one digest instance is reused, since digest() resets it after each hash.
    */
   static void apply(RandomAccessFile archive, File retail, long archiveLength,
         long directoryOffset, InputStream recipeStream, MessageDigest sha) throws IOException {

      try (RandomAccessFile retailArchive = new RandomAccessFile(retail, "r");
            DataInputStream recipe = new DataInputStream(new BufferedInputStream(recipeStream))) {
         // current becomes the new directory: patched keys are replaced or added, untouched keys
         // keep their old offsets.
         Map<Integer, Record> current = readDirectory(archive, directoryOffset, archiveLength);
         Map<Integer, Record> retailRecords =
               readDirectory(retailArchive, readDirectoryOffset(retailArchive), retailArchive.length());

         if (recipe.readLong() != MAGIC) throw invalidRecipe();

         int patchedEntries = recipe.readInt();
         if (patchedEntries < 1 || patchedEntries > MAX_PATCHED_ENTRIES) throw invalidRecipe();

         long end = archiveLength;
         long previousKey = -1L;
         // Keys must strictly increase as unsigned values; previousKey starts at -1 so key 0
         // passes, and key -1 reads as 0xFFFFFFFF, the largest.
         for (int index = 0; index < patchedEntries; index++) {
            int key = recipe.readInt();
            int sourceKind = recipe.readUnsignedByte();
            int sourceLength = recipe.readInt();
            int targetLength = recipe.readInt();
            long unsignedKey = key & 0xffff_ffffL;

            if (unsignedKey <= previousKey || sourceKind > 1 ||
                  targetLength < 1 || targetLength > MAX_ENTRY_BYTES) {
               throw invalidRecipe();
            }

            // Kind 0 reads the archive being written, but since keys strictly increase it always
            // gets the record present before this run, never one appended here.
            byte[] source = sourceKind == 0 ? readRecord(archive, current.get(key), sourceLength) :
                  readRecord(retailArchive, retailRecords.get(key), sourceLength);

            byte[] expectedSource = new byte[32];
            byte[] expectedResult = new byte[32];
            recipe.readFully(expectedSource);
            recipe.readFully(expectedResult);
            // A wrong source hash is reported as an archive problem, a wrong result hash as a
            // recipe problem.
            if (!Arrays.equals(expectedSource, sha.digest(source))) throw invalidArchive();

            byte[] result = applyEdits(recipe, source, targetLength);
            if (!Arrays.equals(expectedResult, sha.digest(result))) throw invalidRecipe();

            // Records start on a RECORD_ALIGNMENT boundary; the gap is zero-filled.
            long newOffset = (end + RECORD_ALIGNMENT - 1) & ~(long) (RECORD_ALIGNMENT - 1);
            // For example end 1000 gives newOffset 1008, so eight zero bytes are written before
            // the record header.
            archive.seek(end);
            archive.write(new byte[(int) (newOffset - end)]);
            writeInt(archive, targetLength);
            // A block count of 0 marks the record as stored raw, which readRecord reads back with
            // a single readFully.
            writeInt(archive, 0);
            archive.write(result);
            current.put(key, new Record(newOffset, targetLength));

            // The next record aligns from the byte after this one's data.
            end = archive.getFilePointer();
            previousKey = unsignedKey;
         }
         // Any bytes after the last entry reject the recipe.
         if (recipe.read() != -1) throw invalidRecipe();

         // The directory begins right after the last record, unpadded: a count, a zero word, then
         // 12 bytes per entry in unsigned key order from the TreeMap.
         writeInt(archive, current.size());
         writeInt(archive, 0);
         for (Map.Entry<Integer, Record> entry : current.entrySet()) {
            writeInt(archive, entry.getKey());
            // Exact division, because every record offset in current is a multiple of 16.
            writeInt(archive, (int) (entry.getValue().offset / RECORD_ALIGNMENT));
            writeInt(archive, entry.getValue().length);
         }

         long newLength = archive.getFilePointer();
         archive.seek(DIRECTORY_FIELD);
         // The header points at the new directory only after every record and the directory are
         // written.
         archive.writeLong(Long.reverseBytes(end));
         // Drops any bytes left past the new directory.
         archive.setLength(newLength);
         archive.getFD().sync();
      }
   }

   /**
    * Reads the 8-byte directory offset stored little-endian at byte 16.
    */
   static long readDirectoryOffset(RandomAccessFile file) throws IOException {
      file.seek(DIRECTORY_FIELD);
      return Long.reverseBytes(file.readLong());
   }

   private static Map<Integer, Record> readDirectory(RandomAccessFile file, long directoryOffset, long length)
         throws IOException {

      file.seek(0);
      // The first int is read big-endian and compared directly; the next three are little-endian
      // and must be 1, the directory field position and the block size.
      if (file.readInt() != 0x4b41526c || readInt(file) != 1 || readInt(file) != DIRECTORY_FIELD ||
            readInt(file) != BLOCK_BYTES) {
         throw invalidArchive();
      }
      // 32 is the smallest allowed offset, and the directory's 8-byte head must fit inside the
      // file.
      if (directoryOffset < 32L || directoryOffset > length - 8) throw invalidArchive();

      file.seek(directoryOffset);
      int entries = readInt(file);
      // Second directory word is read and ignored.
      readInt(file);
      // Multiplying by 12L in long keeps a large count from overflowing before the size check.
      if (entries < 1 || entries > MAX_DIRECTORY_ENTRIES || entries * 12L > length - directoryOffset - 8) {
         throw invalidArchive();
      }

      // Unsigned order matches the ascending key rule in apply and the order the directory is
      // rewritten.
      Map<Integer, Record> records = new TreeMap<>(Integer::compareUnsigned);
      for (int index = 0; index < entries; index++) {
         int key = readInt(file);
         // The stored offset is unsigned and scaled back by 16, so it can reach past 2^32 bytes.
         long offset = Integer.toUnsignedLong(readInt(file)) * RECORD_ALIGNMENT;
         int recordLength = readInt(file);
         // put returning a previous value means a duplicate key, which is rejected like an
         // out-of-range offset.
         if (offset < 32L || offset > directoryOffset - 8 ||
               records.put(key, new Record(offset, recordLength)) != null) {
            throw invalidArchive();
         }
      }
      return records;
   }

   /**
    * The directory length, the caller's length and the record's own header must all agree before
    * anything is allocated.
    */
   private static byte[] readRecord(RandomAccessFile file, Record record, int expectedLength) throws IOException {
      if (record == null || expectedLength != record.length || expectedLength > MAX_ENTRY_BYTES ||
            expectedLength <= 0) {
         throw invalidArchive();
      }
      file.seek(record.offset);
      if (readInt(file) != expectedLength) throw invalidArchive();

      int blocks = readInt(file);
      byte[] result = new byte[expectedLength];
      if (blocks == 0) {
         file.readFully(result);
         return result;
      }
      // Compressed records need exactly ceil(length / 4096) blocks, e.g. 10000 bytes needs 3.
      if (blocks != (expectedLength + BLOCK_BYTES - 1) / BLOCK_BYTES) throw invalidArchive();

      int[] sizes = new int[blocks];
      for (int block = 0; block < blocks; block++) {
         sizes[block] = readInt(file);
         // Each block's compressed size is checked before reading, so it fits the shared
         // compressed buffer.
         if (sizes[block] < 2 || sizes[block] > BLOCK_BYTES * 2) throw invalidArchive();
      }

      byte[] compressed = new byte[BLOCK_BYTES * 2];
      for (int block = 0; block < blocks; block++) {
         file.readFully(compressed, 0, sizes[block]);
         int start = block * BLOCK_BYTES;
         // The last block may be short: with 10000 bytes the third block decodes 10000 - 8192 =
         // 1808 bytes.
         new ApLibBlock(compressed, sizes[block]).decode(result, start,
               Math.min(BLOCK_BYTES, expectedLength - start));
      }
      return result;
   }

   /**
    * Builds targetLength bytes from a list of operations ended by a zero byte: 1 copies a source
    * slice, 2 reads that many recipe bytes and XORs them with a source slice. For example target
    * 10 with copy(0, 6) then xor(20, 4) fills bytes 0 to 5 and 6 to 9.
    */
   private static byte[] applyEdits(DataInputStream recipe, byte[] source, int targetLength) throws IOException {
      byte[] result = new byte[targetLength];
      int output = 0;
      while (true) {
         int operation = recipe.readUnsignedByte();
         if (operation == 0) break;
         if (operation != 1 && operation != 2) throw invalidRecipe();

         int offset = recipe.readInt();
         int length = recipe.readInt();
         // Lengths are compared by subtraction rather than summed, so large offsets cannot
         // overflow past the checks.
         if (offset < 0 || length <= 0 || length > targetLength - output ||
               length > source.length - offset) {
            throw invalidRecipe();
         }
         if (operation == 1) {
            System.arraycopy(source, offset, result, output, length);
         } else {
            recipe.readFully(result, output, length);
            for (int index = 0; index < length; index++) {
               result[output + index] ^= source[offset + index];
            }
         }
         output += length;
      }
      // The operations must fill the target exactly.
      if (output != targetLength) throw invalidRecipe();
      return result;
   }

   /**
    * The archive stores ints little-endian, while RandomAccessFile reads big-endian.
    */
   private static int readInt(RandomAccessFile file) throws IOException {
      return Integer.reverseBytes(file.readInt());
   }

   private static void writeInt(RandomAccessFile file, int value) throws IOException {
      file.writeInt(Integer.reverseBytes(value));
   }

   private static IOException invalidArchive() {
      return new IOException("A Veil source record does not match the supported Re-Reckoning archives.");
   }

   private static IOException invalidRecipe() {
      return new IOException("The Veil menu edits did not pass verification. Try reinstalling this APK.");
   }

   /**
    * offset is a byte position already scaled by 16; length is the decoded record size.
    */
   private static final class Record {
      final long offset;
      final int length;

      Record(long offset, int length) {
         this.offset = offset;
         this.length = length;
      }
   }

   /**
    * Decodes one block of a bit-tag LZ format: control bits come from tag bytes read on demand
    * from the same stream as literal and distance bytes.
    */
   private static final class ApLibBlock {
      private final byte[] data;
      private final int length;
      /**
       * Read position in the compressed input; decode's local position, which tracks output,
       * shadows it, hence this.position in the end check.
       */
      private int position;
      private int tag;
      /**
       * Bits of tag not yet consumed.
       */
      private int bits;

      ApLibBlock(byte[] data, int length) {
         this.data = data;
         this.length = length;
      }

      /**
       * Fills output from start up to start + expectedLength, and succeeds only at an end marker
       * that arrives with the output full and every compressed byte used.
       */
      void decode(byte[] output, int start, int expectedLength) throws IOException {
         int end = start + expectedLength;
         int position = start;
         // The first output byte is always a raw literal, read before any control bit.
         output[position++] = (byte) read();
         // True right after a match; the previous distance may only be reused after a literal.
         boolean afterMatch = false;
         int distance = 0;

         while (true) {
            // Control 0: one literal byte.
            if (bit() == 0) {
               if (position == end) throw invalidArchive();
               output[position++] = (byte) read();
               afterMatch = false;
               continue;
            }

            int copyLength;
            // Control 10: a gamma-coded length code, then either the reused distance or a new
            // distance whose low byte follows.
            if (bit() == 0) {
               int lengthCode = gamma();
               if (!afterMatch && lengthCode == 2) {
                  // Reuse the previous distance.
                  copyLength = gamma();
               } else {
                  // After a literal, code 5 gives 2, and a following byte 0x10 makes distance 2 <<
                  // 8 | 16 = 528, which is neither short nor far, so the gamma length is kept as
                  // is.
                  lengthCode -= afterMatch ? 2 : 3;
                  distance = (lengthCode << 8) | read();
                  copyLength = gamma();
                  // Short and far distances add 2 to the length, mid-far ones add 1.
                  if (distance < 128 || distance >= 32000) {
                     copyLength += 2;
                  } else if (distance >= 1280) {
                     copyLength += 1;
                  }
               }
            } else if (bit() == 0) {
               int lengthAndDistance = read();
               distance = lengthAndDistance >> 1;
               if (distance == 0) {
                  // Distance 0 is the end marker.
                  if (position != end || this.position != length) throw invalidArchive();
                  return;
               }
               copyLength = (lengthAndDistance & 1) + 2;
            } else {
               // Control 111: a 4-bit distance copies one byte, and distance 0 writes a zero byte.
               int singleByteDistance = 0;
               for (int index = 0; index < 4; index++) singleByteDistance = (singleByteDistance * 2) + bit();
               if (singleByteDistance > position - start || position == end) throw invalidArchive();
               output[position] = singleByteDistance == 0 ? 0 : output[position - singleByteDistance];
               position++;
               afterMatch = false;
               continue;
            }

            // Matches must stay inside this block's output and not overrun its end.
            if (distance <= 0 || distance > position - start || copyLength > end - position) {
               throw invalidArchive();
            }
            // Copying byte by byte lets overlapping matches repeat data: distance 1 with length 4
            // repeats the last byte four times.
            for (int index = 0; index < copyLength; index++) {
               output[position] = output[position - distance];
               position++;
            }
            afterMatch = true;
         }
      }

      private int read() throws IOException {
         if (position == length) throw invalidArchive();
         return data[position++] & 0xff;
      }

      /**
       * Returns tag bits most significant first, reading a new tag byte when the current one runs
       * out.
       */
      private int bit() throws IOException {
         if (bits == 0) {
            tag = read();
            bits = 8;
         }
         return (tag >> --bits) & 1;
      }

      /**
       * Each step shifts in a bit and continues while the next bit is 1: bits 1, 0 give 3; bits 0,
       * 1, 1, 0 give 2 then 5; the smallest result is 2.
       */
      private int gamma() throws IOException {
         int value = 1;
         do {
            value = (value * 2) + bit();
            if (value > BLOCK_BYTES * 2) throw invalidArchive();
         } while (bit() != 0);
         return value;
      }
   }
}
