/*
 * Checks that SetupDownload.open refuses a plain http address and a different host before any
 * connection, and that CompilerDownload.extract refuses zero-filled buffers with its verification
 * message.
 */
package org.caltanex.originalengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.IOException;

import org.junit.Test;

public class CompilerDownloadTest {
	@Test
	public void onlyTheKnownArchiveFromItsHostOverHttpsIsTaken() {
		// Plain http fails the protocol check even though the host matches.
		assertEquals("Refused to download from http://example.test/a.cab.", assertThrows(IOException.class,
				() -> SetupDownload.open("http://example.test/a.cab", "example.test")).getMessage());
		assertEquals("Refused to download from https://other.test/a.cab.", assertThrows(IOException.class,
				() -> SetupDownload.open("https://other.test/a.cab", "example.test")).getMessage());
		String unverified = "The Microsoft shader compiler download could not be verified.";
		assertEquals(unverified, assertThrows(IOException.class,
				() -> CompilerDownload.extract(new byte[1000])).getMessage());
		// A zero-filled buffer of 934,679 bytes fails the same way as the 1000-byte one.
		assertEquals(unverified, assertThrows(IOException.class,
				() -> CompilerDownload.extract(new byte[934_679])).getMessage());
	}
}
