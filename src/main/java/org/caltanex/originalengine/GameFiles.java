/*
 * Validates a retail Re-Reckoning install from a user-picked Storage Access Framework folder and
 * imports it into app-specific external storage, along with the later steps that extend or repair
 * it. Folders are listed by list and checked by require, and each file is streamed by copy, which
 * enforces free space, exact size and an optional SHA-256 while reporting progress. A full import
 * is built in a "-partial" directory, marked with a ".ready" file and renamed into place, and
 * installedGame only prefers that imported copy when the marker is present. Instance operations
 * and updateInstalledVeil all lock GameFiles.class, so imports, Fatesworn additions and Veil
 * updates never overlap. The shader compiler DLL is checked for length and hash and, when it
 * matches the expected original, is rebased in memory before being written.
 */
package org.caltanex.originalengine;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.system.ErrnoException;
import android.system.Os;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

final class GameFiles {
    /**
     * Receives the display name, the bytes copied so far and the expected total; the total is 0
     * for the compiler download notice and can be -1 when the source size is unknown.
     */
    interface Progress { void report(String fileName, long copied, long total); }

    /**
     * Name of the external-storage subdirectory that holds an imported install; a sibling with
     * "-partial" appended is used while it is being built.
     */
    static final String IMPORTED = "imported-install";
    private static final String EXE_HASH =
        "";
    private static final long TITLE_VIDEO_BYTES = 2884472L;

    private static final long PATCH_BYTES = 1119582387L;
    private static final long PATCH_DIRECTORY = 1119434323L;
    private static final String FATESWORN_DIR = "data_1278260";
    private static final String FATESWORN_ARCHIVE = "";
    private static final long FATESWORN_BYTES = 5098328372L;
    private static final String BINK_HASH = "";
    private static final String COMPILER_HASH = "";
    private static final String REBASED_HASH = "";
    private static final String[] BASE_ARCHIVES = {"", "", "", "",
        "", ""};
    private static final long[] BASE_ARCHIVE_BYTES = {};
    /**
     * A 1 MiB scratch buffer owned by each instance and reused by every copy call; copy only runs
     * under the class lock, so two copies never share it at once.
     */
    private final byte[] buffer = new byte[1 << 20];
    private final Context context;
    private final Uri tree;
    private final ContentResolver resolver;
    private final Progress progress;

    static boolean ready(Context context, File external) {
        // ready and needsTitleRepair split a found install by whether its title video has the
        // exact expected size; both return false when no valid install is found.
        File game = installedGame(context, external);
        return game != null && hasTitleVideo(game);
    }

    static boolean needsTitleRepair(Context context, File external) {
        File game = installedGame(context, external);
        return game != null && !hasTitleVideo(game);
    }

    private static boolean hasTitleVideo(File game) {
        // Only an exact length match counts, so a truncated or different video is treated as
        // absent, and importGame then takes its repair path.
        File video = new File(game, "game/data/videos/well.bik");
        return video.isFile() && video.length() == TITLE_VIDEO_BYTES;
    }

    static boolean hasFatesworn(Context context, File external) {
        File game = installedGame(context, external);
        if (game == null) return false;
        // The archive must exist with exactly FATESWORN_BYTES; any other length reports Fatesworn
        // as absent.
        File archive = fateswornArchive(new File(game, "game"));
        return archive.isFile() && archive.length() == FATESWORN_BYTES;
    }

    private static File fateswornArchive(File gameData) {
        return new File(new File(gameData, FATESWORN_DIR), FATESWORN_ARCHIVE);
    }

    private static File installedGame(Context context, File external) {
        // Prefers the imported copy only when its ".ready" marker exists, which importGame creates
        // just before renaming; otherwise the external directory itself is checked as an install.
        // The compiler file is required only when the build lacks the native-reflection flag.
        if (external == null) return null;
        File imported = new File(external, IMPORTED);
        if (new File(imported, ".ready").isFile()) external = imported;
        return valid(external, !hasNativeReflection(context)) ? external : null;
    }

    private static boolean hasNativeReflection(Context context) {
        return localBuildFlag(context, "native-reflection");
    }

    /** True only when the build bundles local-build/name starting with '1'. */
    static boolean localBuildFlag(Context context, String name) {
        // Reads just the first byte: a missing asset makes open throw and yields false, and an
        // empty asset makes read return -1, which is also false.
        try (InputStream asset = context.getAssets().open("local-build/" + name)) {
            return asset.read() == '1';
        } catch (IOException e) {
            return false;
        }
    }

    private static boolean valid(File game, boolean requiresCompiler) {
        // Checks that the files are present, not their sizes or hashes; copy performs those checks
        // when files are imported.
        if (requiresCompiler && !new File(game, "").isFile()) return false;
        String[] top = {"", "binkw32.dll"};
        for (String name : top) if (!new File(game, name).isFile()) return false;
        for (String archive : BASE_ARCHIVES)
            if (!new File(game, "game/data/" + archive).isFile()) return false;
        return true;
    }

    /** Creates the offline save folder, a random offline profile and the default render scale. */
    static void prepareLocalProfile(File external) throws IOException {
        // Can be called repeatedly: the saves folder is created if needed, and an existing profile
        // returns early, so the render-scale file is only written on the call that creates the
        // profile.
        if (external == null) throw new IOException("Android game storage is unavailable.");
        makeDirectory(new File(external, "offline-saves/working"));
        File profile = new File(external, "offline-profile.bin");
        if (profile.exists()) return;
        // nextInt(Integer.MAX_VALUE) yields 0 to 2147483646, so adding 1L gives a low part from 1
        // to 2147483647 that is never zero; the constant has no bits in the low 32, so the OR
        // leaves that random part intact.
        long profileId = (new SecureRandom().nextInt(Integer.MAX_VALUE) + 1L) | 0x110000100000000L;
        // The record is little-endian and fixed at 31 bytes; array() returns the whole backing
        // array, so all 31 bytes are written however many were filled.
        ByteBuffer record = ByteBuffer.allocate(31).order(ByteOrder.LITTLE_ENDIAN);
        record.put(new byte[]{});
        record.putLong(profileId).putInt(0).putInt(7);
        record.put(new byte[]{});
        File setup = new File(external, "offline-profile.bin.setup");
        // Writing to a ".setup" file and then moving it means offline-profile.bin only appears
        // after it is fully written; a leftover setup file is simply overwritten by the next
        // attempt.
        Files.write(setup.toPath(), record.array());
        Files.move(setup.toPath(), profile.toPath());
        File renderScale = new File(external, "render-scale");
        if (!renderScale.exists()) Files.write(renderScale.toPath(), new byte[]{});
    }

    GameFiles(Context context, Uri tree, Progress progress) {
        this.context = context;
        resolver = context.getContentResolver();
        this.tree = tree;
        this.progress = progress;
    }

    void install(Uri compilerUri) throws IOException {
        // Locks GameFiles.class, the same monitor that the static synchronized updateInstalledVeil
        // uses, so an import cannot run alongside a Fatesworn copy or a Veil update.
        synchronized (GameFiles.class) {
            importGame(compilerUri);
        }
    }

    void addFatesworn() throws IOException {
        synchronized (GameFiles.class) {
            // Requires an existing valid install; the archive goes into whichever directory
            // installedGame resolves, imported or not.
            File external = context.getExternalFilesDir(null);
            File game = installedGame(context, external);
            if (game == null)
                throw new IOException("Open Amalur could not find the installed game.");
            Map<String, Entry> selected =
                list(DocumentsContract.getTreeDocumentId(tree));
            Entry directory = selected.get(FATESWORN_DIR);
            // Accepts two selections: the parent folder containing FATESWORN_DIR, or that folder
            // itself. When no such subdirectory is listed, the archive is looked up in the
            // selected folder directly.
            Map<String, Entry> documents =
                directory == null || !directory.directory ? selected : list(directory.id);
            Entry archive = documents.get(FATESWORN_ARCHIVE);
            if (archive == null || archive.directory)
                throw new IOException("Fatesworn was not found. Choose the "
                    + "Re-Reckoning folder containing " + FATESWORN_DIR
                    + ", or select that folder directly.");

            File destination = fateswornArchive(new File(game, "game"));
            makeDirectory(destination.getParentFile());
            File temporary = new File(destination.getParentFile(), "");
            // The archive is copied to a temporary name and then atomically moved over the
            // destination, so a failed or short copy never replaces the existing archive; the
            // finally deletes the temporary after a failure and finds nothing after a successful
            // move.
            try {
                Files.deleteIfExists(temporary.toPath());
                copy(archive, temporary, "", FATESWORN_BYTES);
                Files.move(temporary.toPath(), destination.toPath(),
                    StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
            } finally {
                Files.deleteIfExists(temporary.toPath());
            }
        }
    }

    private void importGame(Uri compilerUri) throws IOException {
        // Has two modes: if a valid install already exists but its title video is wrong, only that
        // video is copied and the method returns; otherwise a complete new import is built.
        File external = context.getExternalFilesDir(null);
        if (external == null) throw new IOException("Android game storage is unavailable.");

        // Listing top, data and videos first means a wrongly chosen folder fails through require
        // before any file is written.
        Map<String, Entry> top = list(DocumentsContract.getTreeDocumentId(tree));
        Map<String, Entry> data = list(require(top, "data", true).id);
        Map<String, Entry> videos = list(require(data, "videos", true).id);
        Entry titleVideo = require(videos, "", false);
        File installed = installedGame(context, external);
        if (installed != null && !hasTitleVideo(installed)) {
            File videoDirectory = new File(installed, "game/data/videos");
            makeDirectory(videoDirectory);
            // Uses the same temporary-then-atomic-move pattern as addFatesworn, so hasTitleVideo
            // never sees a half-written video.
            File temporary = new File(videoDirectory, ".well.bik.partial");
            try {
                copy(titleVideo, temporary, "", TITLE_VIDEO_BYTES);
                Files.move(temporary.toPath(), new File(videoDirectory, "").toPath(),
                    StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
            } finally {
                Files.deleteIfExists(temporary.toPath());
            }
            return;
        }

        // Every required file is resolved up front, so a missing archive is reported before the
        // long copy starts; the loop discards its results, and each archive is looked up again
        // when it is copied.
        Entry executable = require(top, "", false);
        Entry bink = require(top, "binkw32.dll", false);
        for (String archive : BASE_ARCHIVES) require(data, archive, false);
        boolean nativeReflection = hasNativeReflection(context);
        // Compiler sources are tried in order: an explicit Uri, then a compiler file found in the
        // selected folder, then a download when LocalEngine allows it. With none available,
        // CompilerRequired is thrown so the caller can ask for the file.
        if (!nativeReflection && compilerUri == null) {
            Entry packagedCompiler = top.get("");
            if (packagedCompiler != null && !packagedCompiler.directory)
                compilerUri = packagedCompiler.uri;
            if (compilerUri == null && !LocalEngine.downloadEnabled(context))
                throw new CompilerRequired();
        }

        Entry fatesworn = null;
        // Fatesworn is optional during import, but if its folder exists, the archive inside it
        // must exist too, or require fails the whole import.
        Entry fatesDirectory = top.get(FATESWORN_DIR);
        if (fatesDirectory != null)
            fatesworn = require(list(require(top, FATESWORN_DIR, true).id), FATESWORN_ARCHIVE, false);
        File destination = new File(external, IMPORTED);
        // An existing import is never overwritten; a partial directory left by an interrupted run
        // is removed and recreated first.
        if (destination.exists()) throw new IOException("An imported game already exists.");
        File temporary = new File(external, IMPORTED + "-partial");
        removePartial(temporary);
        makeDirectory(temporary);
        try {
            // Each expected size is checked against free space before copying and must match
            // exactly afterwards; a non-null hash is also verified, while a null hash skips
            // hashing.
            copy(executable, new File(temporary, ""), EXE_HASH, 23741952L);
            copy(bink, new File(temporary, "binkw32.dll"), BINK_HASH, 198144L);
            if (!nativeReflection) {
                File installedCompiler = new File(temporary, "");
                if (compilerUri == null) {
                    // Progress gets a zero total here because the fetch does not go through copy.
                    progress.report("Microsoft’s shader compiler", 0, 0);
                    prepareCompiler(CompilerDownload.fetch(), installedCompiler);
                } else {
                    prepareCompiler(compilerUri, installedCompiler);
                }
            }
            File gameData = new File(temporary, "game");
            File localData = new File(gameData, "data");
            makeDirectory(localData);
            // patch_0.pak is copied first, outside the loop, because the Veil patch takes it as
            // the retail input; the loop skips it so it is not copied twice.
            File retailPatch = new File(localData, "patch_0.pak");
            copy(require(data, "patch_0.pak", false), retailPatch, "", BASE_ARCHIVE_BYTES[2]);
            // BASE_ARCHIVES and BASE_ARCHIVE_BYTES are read in parallel, with index i giving an
            // archive and its exact size; these archives are copied without a hash check.
            for (int i = 0; i < BASE_ARCHIVES.length; i++) {
                String archive = BASE_ARCHIVES[i];
                if (archive.equals("patch_0.pak")) continue;
                copy(require(data, archive, false), new File(localData, archive), null,
                    BASE_ARCHIVE_BYTES[i]);
            }
            // The Veil patch runs only when the build bundles both recipe assets; it is given the
            // copied patch_0.pak and an initial_0.pak path in the same folder.
            if (hasVeilRecipe(context))
                new VeilPatch(context.getAssets(), PATCH_BYTES, PATCH_DIRECTORY, "")
                    .applyToRetail(retailPatch, new File(localData, "initial_0.pak"), progress);
            File localVideos = new File(localData, "videos");
            makeDirectory(localVideos);
            copy(titleVideo, new File(localVideos, ""), "", TITLE_VIDEO_BYTES);
            // Other videos are copied with the size the provider reported and no hash; when that
            // size is unknown (-1), copy only rejects an empty file.
            for (Entry video : videos.values()) {
                String name = video.name.toLowerCase(Locale.ROOT);
                if (!video.directory && name.endsWith("") && !name.equals(""))
                    copy(video, new File(localVideos, video.name), null, video.size);
            }
            if (fatesworn != null) {
                File archive = fateswornArchive(gameData);
                makeDirectory(archive.getParentFile());
                copy(fatesworn, archive, "", FATESWORN_BYTES);
            }
            // The ".ready" marker is created inside the partial directory before the rename, so
            // the imported folder appears under its final name already marked. Os.rename is a
            // single rename call, and its ErrnoException is wrapped as an IOException.
            Files.createFile(new File(temporary, ".ready").toPath());
            Os.rename(temporary.getPath(), destination.getPath());
        } catch (ErrnoException e) {
            throw new IOException("Android could not finish the import.", e);
        } finally {
            // After a successful rename the partial path no longer exists, so this cleanup does
            // nothing; after any failure it deletes everything copied so far.
            removePartial(temporary);
        }
    }

    static synchronized void updateInstalledVeil(Context context, File external,
            Progress progress) throws IOException {
        // Being static synchronized, it holds the same GameFiles.class lock as install and
        // addFatesworn. Without a recipe it returns without touching the install.
        File game = installedGame(context, external);
        if (game == null) throw new IOException("Open Amalur could not find the installed game.");
        if (!hasVeilRecipe(context)) return;
        File gameData = new File(game, "game/data");
        new VeilPatch(context.getAssets(), PATCH_BYTES, PATCH_DIRECTORY, "")
            .update(new File(gameData, "patch_0.pak"), new File(gameData, "initial_0.pak"), progress);
    }

    private static boolean hasVeilRecipe(Context context) throws IOException {
        // The recipe is two assets that must be bundled together; if only one is present, the APK
        // is treated as broken rather than as having no recipe.
        String[] assets = context.getAssets().list("local-build");
        if (assets == null) return false;
        boolean binary = Arrays.asList(assets).contains("veil-edits.bin");
        boolean properties = Arrays.asList(assets).contains("veil-edits.properties");
        if (binary != properties)
            throw new IOException("This APK contains an incomplete Veil recipe.");
        return binary;
    }

    private Map<String, Entry> list(String parent) throws IOException {
        // Queries the provider for the children of one document; columns are read by position, so
        // indices 0 to 3 follow the order of this array.
        Uri children = DocumentsContract.buildChildDocumentsUriUsingTree(tree, parent);
        String[] columns = {DocumentsContract.Document.COLUMN_DOCUMENT_ID,
            DocumentsContract.Document.COLUMN_DISPLAY_NAME, DocumentsContract.Document.COLUMN_MIME_TYPE,
            DocumentsContract.Document.COLUMN_SIZE};
        Map<String, Entry> found = new LinkedHashMap<>();
        try (Cursor cursor = resolver.query(children, columns, null, null, null)) {
            if (cursor == null) throw new IOException("Android could not read the selected folder.");
            while (cursor.moveToNext()) {
                String name = cursor.getString(1);
                // Hidden names and names containing a path separator are skipped, so names later
                // used as local file names never start with a dot or contain a separator.
                if (name == null || name.isEmpty() || name.startsWith(".")
                        || name.contains("/") || name.contains("\\")) continue;
                String id = cursor.getString(0);
                Entry entry = new Entry(
                    DocumentsContract.buildDocumentUriUsingTree(tree, id), id, name,
                    DocumentsContract.Document.MIME_TYPE_DIR.equals(cursor.getString(2)),
                    cursor.isNull(3) ? -1 : cursor.getLong(3));
                // Keys are lower-cased so lookups ignore case; if two children differ only by
                // case, the later one replaces the earlier, while Entry.name keeps the provider's
                // spelling. A null size column becomes -1.
                found.put(name.toLowerCase(Locale.ROOT), entry);
            }
        }
        return found;
    }

    private static Entry require(Map<String, Entry> entries, String name, boolean directory)
            throws IOException {
        // The entry's kind must match too, so a folder named like a required file, or a file named
        // like a required folder, is reported as missing.
        Entry entry = entries.get(name.toLowerCase(Locale.ROOT));
        if (entry == null || entry.directory != directory)
            throw new IOException("Missing " + name
                + ". Select the Re-Reckoning folder that contains koa.exe and data.");
        return entry;
    }

    private InputStream open(Uri uri) throws IOException {
        // A null stream from the resolver becomes an IOException, so callers handle a single
        // failure type.
        InputStream input = resolver.openInputStream(uri);
        if (input == null) throw new IOException("Android could not open the selected file.");
        return input;
    }

    private void copy(Entry source, File destination, String sha, long expectedBytes)
            throws IOException {
        // Free space is checked against the expected size before the source is opened; with an
        // unknown size of -1 this check always passes.
        if (expectedBytes > destination.getParentFile().getUsableSpace())
            throw new IOException("There is not enough free space to copy " + source.name + ".");
        MessageDigest hash = sha == null ? null : sha256();
        long copied = 0;
        long nextProgress = 0;
        try (InputStream input = open(source.uri); FileOutputStream output =
                new FileOutputStream(destination)) {
            int read;
            // A source that grows past the expected size is stopped as soon as it exceeds it,
            // rather than being copied to the end.
            while ((read = input.read(buffer)) != -1) {
                output.write(buffer, 0, read);
                if (hash != null) hash.update(buffer, 0, read);
                copied += read;
                if (expectedBytes >= 0 && copied > expectedBytes)
                    throw new IOException(source.name + " exceeds the supported file size.");
                // The first read always reports, since nextProgress starts at 0; after that,
                // reports come about every 16 MiB (buffer.length * 16 = 16,777,216 bytes).
                if (copied >= nextProgress) {
                    progress.report(source.name, copied, expectedBytes);
                    nextProgress = copied + buffer.length * 16L;
                }
            }
        }
        // An empty source always fails, even when the size is unknown, and a wrong length fails
        // before the hash is compared; copy itself never deletes the destination it wrote.
        if (copied == 0 || (expectedBytes >= 0 && copied != expectedBytes))
            throw new IOException(source.name + " is incomplete (" + copied + " bytes read).");
        // The digest is compared as lowercase hex from hex(), so an expected hash must be written
        // in the same form.
        if (hash != null && !sha.equals(hex(hash.digest())))
            throw new IOException(source.name + " does not match the supported Re-Reckoning version.");
    }

    private void prepareCompiler(Uri source, File destination) throws IOException {
        // Requires exactly DLL_BYTES: a stream that ends early, or that still has a byte left once
        // the array is full, is rejected with the same message.
        final int expectedBytes = CompilerDownload.DLL_BYTES;
        byte[] data = new byte[expectedBytes];
        try (InputStream input = new BufferedInputStream(open(source))) {
            int read = 0;
            while (read < expectedBytes) {
                int more = input.read(data, read, expectedBytes - read);
                if (more < 0)
                    throw new IOException("Select the supported 32-bit Microsoft d3dcompiler_43.dll.");
                read += more;
            }
            if (input.read() != -1)
                throw new IOException("Select the supported 32-bit Microsoft d3dcompiler_43.dll.");
        }
        prepareCompiler(data, destination);
    }

    private static void prepareCompiler(byte[] data, File destination) throws IOException {
        // Two inputs are accepted: the original DLL, which is rebased in place and then rehashed,
        // or one that already matches the rebased hash. Either way, only rebased bytes are
        // written.
        String actual = hex(sha256().digest(data));
        if (COMPILER_HASH.equals(actual)) {
            rebaseCompiler(data);
            actual = hex(sha256().digest(data));
        }
        if (!REBASED_HASH.equals(actual))
            throw new IOException("Use the 32-bit Microsoft d3dcompiler_43.dll from Windows SysWOW64.");
        Files.write(destination.toPath(), data);
    }

    /** Moves the PE image base to 0x20000000 by applying its HIGHLOW base relocations. */
    private static void rebaseCompiler(byte[] data) {
        // Offsets follow the PE format: 0x3C holds the PE header offset, and the optional header
        // starts 24 bytes after it, past the signature and COFF header. Section headers follow the
        // optional header, whose size is read at peOffset + 20.
        ByteBuffer file = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        int peOffset = file.getInt(0x3C);
        int optional = peOffset + 24;
        int sections = optional + (file.getShort(peOffset + 20) & 0xFFFF);
        int sectionCount = file.getShort(peOffset + 6) & 0xFFFF;
        // Offset 28 of a PE32 optional header is ImageBase, and offsets 136 and 140 hold the base
        // relocation directory's RVA and size. Example: an ImageBase of 0x10000000 gives a delta
        // of 0x10000000, so a stored pointer 0x10001234 becomes 0x20001234.
        int base = optional + 28;
        int delta = 0x20000000 - file.getInt(base);
        int relocationRva = file.getInt(optional + 136);
        int relocationSize = file.getInt(optional + 140);
        int relocationOffset = fileOffset(file, sections, sectionCount, relocationRva);
        int end = relocationOffset + relocationSize;
        // Each relocation block starts with a page RVA and a block size that includes its 8-byte
        // header, followed by 2-byte entries; a block size under 8 ends the walk, so the offset
        // always advances.
        while (relocationOffset < end) {
            int pageRva = file.getInt(relocationOffset);
            int blockSize = file.getInt(relocationOffset + 4);
            if (blockSize < 8) break;
            for (int offset = relocationOffset + 8; offset < relocationOffset + blockSize; offset += 2) {
                int relocation = file.getShort(offset) & 0xFFFF;
                // Only type 3 (HIGHLOW, a 32-bit absolute address) is adjusted; the low 12 bits
                // give the offset within the page, and targets outside every section's raw data
                // are skipped.
                if (relocation >>> 12 == 3) {
                    int target = fileOffset(file, sections, sectionCount,
                        pageRva + (relocation & 0xFFF));
                    if (target >= 0) file.putInt(target, file.getInt(target) + delta);
                }
            }
            relocationOffset += blockSize;
        }
        // The header's base is updated after the relocations, so image and base agree when
        // prepareCompiler rehashes the whole array.
        file.putInt(base, 0x20000000);
    }

    private static int fileOffset(ByteBuffer file, int sections, int count, int rva) {
        // Each section header is 40 bytes, with VirtualAddress at +12, SizeOfRawData at +16 and
        // PointerToRawData at +20. Example: VirtualAddress 0x1000, raw size 0x200 and pointer
        // 0x400 map RVA 0x1010 to file offset 0x410; the -4 bound keeps a 4-byte word inside the
        // raw data.
        for (int i = 0; i < count; i++) {
            int start = sections + i * 40;
            int delta = rva - file.getInt(start + 12);
            if (delta >= 0 && delta <= file.getInt(start + 16) - 4)
                return file.getInt(start + 20) + delta;
        }
        return -1;
    }

    static MessageDigest sha256() {
        // Every Java platform must provide SHA-256, so a missing algorithm is raised as an
        // internal error rather than a checked failure.
        try { return MessageDigest.getInstance("SHA-256"); }
        catch (NoSuchAlgorithmException impossible) { throw new AssertionError(impossible); }
    }

    static String hex(byte[] bytes) {
        // Produces two lowercase digits per byte; for example, the byte 0xAB is -85 as a Java
        // byte, and & 0xFF turns it into 171, giving "a" and "b".
        StringBuilder result = new StringBuilder(bytes.length * 2);
        for (byte value : bytes) {
            int unsigned = value & 0xFF;
            result.append(Character.forDigit(unsigned >>> 4, 16))
                .append(Character.forDigit(unsigned & 0x0F, 16));
        }
        return result.toString();
    }

    private static void makeDirectory(File directory) throws IOException {
        // mkdirs returns false when the directory already exists, so the isDirectory check keeps
        // that case from failing.
        if (!directory.mkdirs() && !directory.isDirectory())
            throw new IOException("Could not create " + directory.getName());
    }

    private static void removePartial(File path) {
        // Deletes depth-first, so directories are empty before their own delete; listFiles returns
        // null for a plain file or a missing path, and delete failures are ignored.
        File[] children = path.listFiles();
        if (children != null) for (File child : children) removePartial(child);
        if (path.exists()) path.delete();
    }

    private static final class Entry {
        /**
         * size is -1 when the provider reports none; uri is built against the picked tree, and id
         * is the document id used to list children.
         */
        final Uri uri; final String id; final String name; final boolean directory; final long size;

        Entry(Uri uri, String id, String name, boolean directory, long size) {
            this.uri = uri; this.id = id; this.name = name; this.directory = directory; this.size = size;
        }
    }

    /**
     * Extends IOException so it passes through the same throws clauses, while callers can still
     * catch this type and ask the user for the compiler file.
     */
    static final class CompilerRequired extends IOException {
        CompilerRequired() {
            super("Select the matching 32-bit Microsoft d3dcompiler_43.dll from Windows SysWOW64.");
        }
    }
}
