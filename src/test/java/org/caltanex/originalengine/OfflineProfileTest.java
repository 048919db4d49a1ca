/*
 * Runs GameFiles.prepareLocalProfile on a temporary folder: the first call makes a 31-byte
 * profile, the working saves folder and the render-scale file, a second call leaves the profile's
 * bytes as they were, and a null folder fails with the storage message.
 */
package org.caltanex.originalengine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class OfflineProfileTest {
	@Rule
	public final TemporaryFolder external = new TemporaryFolder();

	@Test
	public void theProfileIsMadeOnceAndNeedsStorage() throws IOException {
		GameFiles.prepareLocalProfile(external.getRoot());
		File profile = new File(external.getRoot(), "offline-profile.bin");
		byte[] made = Files.readAllBytes(profile.toPath());
		assertEquals(31, made.length);
		assertTrue(new File(external.getRoot(), "offline-saves/working").isDirectory());
		assertTrue(new File(external.getRoot(), "render-scale").isFile());
		// Comparing the bytes after a second call shows the profile is kept rather than made
		// again.
		GameFiles.prepareLocalProfile(external.getRoot());
		assertArrayEquals(made, Files.readAllBytes(profile.toPath()));
		assertEquals("Android game storage is unavailable.",
				assertThrows(IOException.class, () -> GameFiles.prepareLocalProfile(null)).getMessage());
	}
}
