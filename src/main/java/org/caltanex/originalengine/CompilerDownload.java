/*
 * Downloads a fixed cabinet archive, checks its exact size and SHA-256 digest, then unpacks its
 * first folder by inflating each MSZIP data block in turn into one buffer. fetch passes the raw
 * bytes to extract, which returns only the leading DLL_BYTES of the unpacked folder.
 */
package org.caltanex.originalengine;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

final class CompilerDownload {
	private static final String CAB_URL =
			"https://download.microsoft.com/download/1/7/1/1718CCC4-6315-4D8E-9543-8E28A4E18C4C/Jun2010_D3DCompiler_43_x86.cab";
	private static final String CAB_SHA256 =
			"293ced557ad732abd2737333df39b08216f31601d7ab65b743fe51b4efb8b6f0";
	private static final int CAB_BYTES = 934_679;
	private static final int FOLDER_BYTES = 2_116_055;
	private static final int FIRST_BLOCK_OFFSET = 270;
	static final int DLL_BYTES = 2_106_216;

	/**
	 * A short body makes readFully throw, and any extra byte is rejected, so only a download of
	 * exactly CAB_BYTES reaches extract.
	 */
	static byte[] fetch() throws IOException {
		byte[] cab = new byte[CAB_BYTES];
		HttpURLConnection connection = SetupDownload.open(CAB_URL, "download.microsoft.com");
		try (DataInputStream input = new DataInputStream(connection.getInputStream())) {
			input.readFully(cab);
			if (input.read() != -1) {
				throw new IOException("Unexpected DirectX download size.");
			}
		} finally {
			connection.disconnect();
		}
		return extract(cab);
	}

	static byte[] extract(byte[] cab) throws IOException {
		// Length and digest are checked before any parsing, so the fixed offsets and sizes below
		// apply only to this exact archive.
		if (cab.length != CAB_BYTES || !CAB_SHA256.equals(
				GameFiles.hex(GameFiles.sha256().digest(cab)))) {
			throw new IOException("The Microsoft shader compiler download could not be verified.");
		}
		ByteBuffer input = ByteBuffer.wrap(cab).order(ByteOrder.LITTLE_ENDIAN);
		((Buffer) input).position(FIRST_BLOCK_OFFSET);
		byte[] output = new byte[FOLDER_BYTES];
		// Raw mode is needed because each block holds bare deflate data after its signature, with
		// no zlib header.
		Inflater inflater = new Inflater(true);
		try {
			for (int filled = 0; filled < output.length; ) {
				// Data block header: checksum (skipped), compressed size, uncompressed size.
				input.getInt();
				int compressed = Short.toUnsignedInt(input.getShort());
				int decompressed = Short.toUnsignedInt(input.getShort());
				// The stored compressed size includes the two signature bytes, so a block must be
				// at least 2 bytes, fit in the remaining input, and not overrun the output.
				int data = input.position();
				// Each MSZIP block starts with the "CK" signature.
				if (compressed < 2 || compressed > input.remaining() || decompressed <= 0
						|| decompressed > output.length - filled || input.getShort(data) != 0x4b43) {
					throw new IOException("Invalid Microsoft shader compiler archive.");
				}
				// Each block is inflated as its own stream, so the previous block's state is
				// cleared.
				inflater.reset();
				// MSZIP blocks use the preceding 32 KiB of output as their dictionary.
				int dictionary = Math.min(filled, 32_768);
				// The first block has filled 0 and gets no dictionary; after two 32,768-byte
				// blocks, filled is 65,536 and the window is output bytes 32,768 to 65,535.
				if (dictionary != 0) {
					inflater.setDictionary(output, filled - dictionary, dictionary);
				}
				// Skips the two signature bytes.
				inflater.setInput(cab, data + 2, compressed - 2);
				// A short or unfinished block would shift every later block and its dictionary.
				if (inflater.inflate(output, filled, decompressed) != decompressed
						|| !inflater.finished()) {
					throw new IOException("Incomplete Microsoft shader compiler archive.");
				}
				// The next header is found from the stated size, not from how much input the
				// inflater used.
				filled += decompressed;
				((Buffer) input).position(data + compressed);
			}
		} catch (DataFormatException exception) {
			throw new IOException("Could not extract the Microsoft shader compiler.", exception);
		} finally {
			inflater.end();
		}
		// The folder is larger than the DLL, so only its leading bytes are kept.
		return Arrays.copyOf(output, DLL_BYTES);
	}
}
