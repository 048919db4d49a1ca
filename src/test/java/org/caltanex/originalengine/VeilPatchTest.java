/*
 * Tests, under Robolectric, how VeilPatch and VeilPak rebuild a game archive from the patch
 * archive, the retail archive and the recipe in the test assets. Each test writes archives built
 * in memory by Pak into a temporary folder, runs the patch on them, and then checks either the
 * rebuilt bytes or the start of the IOException message. patch() gives VeilPatch the patch
 * archive's length, directory offset and SHA-256 hex. apply() calls VeilPak directly, so the
 * recipe checks run without VeilPatch's own archive checks.
 */
package org.caltanex.originalengine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.res.AssetManager;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The recipe in the test assets rebuilds key 2, the aPLib record, as "abcWXYZ" from its own
 * archive, and key 3 as "retail" from the retail archive's "retail record".
 */
@RunWith(RobolectricTestRunner.class)
public class VeilPatchTest {
	private static final byte[] PATCH = Pak.archive(Pak.raw("untouched"), Pak.compressed(13, Pak.APLIB_BLOCK));
	private static final byte[] RETAIL = Pak.archive(Pak.raw("x"), Pak.raw("y"), Pak.raw("retail record"));
	private static final long DIRECTORY = 96;
	@Rule
	public final TemporaryFolder folder = new TemporaryFolder();
	private final AssetManager assets = RuntimeEnvironment.getApplication().getAssets();
	/**
	 * Ignores every progress report, since no test checks stages or counts.
	 */
	private final GameFiles.Progress progress = (stage, copied, total) -> { };

	private File file(String name, byte[] data) throws IOException {
		File file = new File(folder.getRoot(), name);
		Files.write(file.toPath(), data);
		return file;
	}

	private VeilPatch patch() throws IOException {
		// Expects PATCH exactly: its length, DIRECTORY and the hex of its SHA-256 digest.
		return new VeilPatch(assets, PATCH.length, DIRECTORY, GameFiles.hex(GameFiles.sha256().digest(PATCH)));
	}

	/** Applies a recipe through VeilPak alone, to the patch and retail archives. */
	private void apply(byte[] recipe) throws IOException {
		try (RandomAccessFile archive = new RandomAccessFile(file("patch_0.pak", PATCH), "rw")) {
			VeilPak.apply(archive, file("initial_0.pak", RETAIL), PATCH.length, DIRECTORY,
					new ByteArrayInputStream(recipe), GameFiles.sha256());
		}
	}

	private static void refused(String message, ThrowingRunnable run) {
		// Checks only the start of the message, so any detail after it does not affect the result.
		assertTrue(assertThrows(IOException.class, run).getMessage().startsWith(message));
	}

	@Test
	public void applyToRetailRebuildsRecordsDirectoryAndHeader() throws IOException {
		File target = file("patch_0.pak", PATCH);
		patch().applyToRetail(target, file("initial_0.pak", RETAIL), progress);
		ByteBuffer result = ByteBuffer.wrap(Files.readAllBytes(target.toPath())).order(ByteOrder.LITTLE_ENDIAN);
		// The patched archive grows to 202 bytes, while the first 16 header bytes stay as they
		// were in PATCH.
		assertEquals(202, result.capacity());
		assertArrayEquals(Arrays.copyOf(PATCH, 16), Arrays.copyOf(result.array(), 16));
		// The header holds the directory offset as a little-endian long at byte 16, and the
		// directory starts with its entry count.
		int directory = (int) result.getLong(16);
		assertEquals(3, result.getInt(directory));
		// Key, offset / 16 and length: key 1 stays, keys 2 and 3 are rebuilt raw past the old end.
		int[] entries = { 1, 2, 9, 2, 8, 7, 3, 9, 6 };
		// Entries start 8 bytes into the directory, with three ints each. For example, key 2 gives
		// offset 8 * 16 = 128 and length 7.
		for (int i = 0; i < entries.length; i++) assertEquals(entries[i], result.getInt(directory + 8 + 4 * i));
		// Each record's text is read 8 bytes past its listed offset: 128 + 8 = 136 for key 2 and
		// 144 + 8 = 152 for key 3.
		assertEquals("abcWXYZ", new String(result.array(), 136, 7));
		assertEquals("retail", new String(result.array(), 152, 6));
	}

	@Test
	public void updateTurnsAListedPredecessorIntoTheCurrentArchive() throws IOException {
		File current = file("current.pak", PATCH);
		patch().applyToRetail(current, file("initial_0.pak", RETAIL), progress);
		// Padding PATCH by 16 bytes gives an accepted predecessor length, while padding it by 17
		// bytes below is refused.
		File target = file("patch_0.pak", Arrays.copyOf(PATCH, PATCH.length + 16));
		patch().update(target, new File(folder.getRoot(), "initial_0.pak"), progress);
		assertArrayEquals(Files.readAllBytes(current.toPath()), Files.readAllBytes(target.toPath()));
		target.setLastModified(1000);
		// The modification time stays 1000, so update does not rewrite an archive that already
		// matches.
		patch().update(target, new File(folder.getRoot(), "initial_0.pak"), progress);
		assertEquals(1000, target.lastModified());
	}

	@Test
	public void mismatchedRecordsRecipesAndArchivesAreRefused() throws IOException {
		byte[] recipe;
		try (InputStream input = assets.open("local-build/veil-edits.bin")) {
			recipe = input.readAllBytes();
		}
		File retail = file("initial_0.pak", RETAIL);
		refused("A Veil source record does not match", () -> patch().applyToRetail(file("patch_0.pak",
				Pak.archive(Pak.raw("untouched"), Pak.raw("abcabcaabcc\0Z"))), retail, progress));
		refused("The Veil update did not pass", () -> patch().applyToRetail(file("patch_0.pak",
				Pak.archive(Pak.raw("UNTOUCHED"), Pak.compressed(13, Pak.APLIB_BLOCK))), retail, progress));
		// Byte 60 lies in the first entry's result hash.
		byte[] wrongResult = recipe.clone();
		wrongResult[60] ^= 1;
		refused("The Veil menu edits did not pass", () -> apply(wrongResult));
		// A recipe with one extra trailing byte is refused as well.
		refused("The Veil menu edits did not pass", () -> apply(Arrays.copyOf(recipe, recipe.length + 1)));
		refused("This game archive is from an unsupported version", () -> patch().update(
				file("patch_0.pak", Arrays.copyOf(PATCH, PATCH.length + 17)), retail, progress));
		// An empty hash string is refused by the constructor, before any archive is read.
		refused("This APK has invalid Veil update information", () -> new VeilPatch(assets, 202, DIRECTORY, ""));
	}
}
