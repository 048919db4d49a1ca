package org.caltanex.originalengine;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

/**
 * Builds archives in the format VeilPak reads: a 32-byte header, records on 16-byte boundaries,
 * then the directory that the header points at.
 */
final class Pak {
	/**
	 * "abcabcaabcc\0z" as one aPLib block: the literal a, literals b and c, a gamma-coded match of 4
	 * at distance 3, a short match of 3 at distance 7, 4-bit codes for 5 back and for zero, the
	 * literal z and the end marker.
	 */
	static final byte[] APLIB_BLOCK = { 0x61, 0x28, 0x62, 0x63, 0x03, (byte) 0xdd, 0x0f, 0x78, 0x30, 0x7a, 0x00 };

	/** A record stored raw. */
	static byte[] raw(String data) {
		return ByteBuffer.allocate(8 + data.length()).order(ByteOrder.LITTLE_ENDIAN)
				.putInt(data.length()).putInt(0).put(data.getBytes()).array();
	}

	/** A record of one compressed block. */
	static byte[] compressed(int length, byte[] block) {
		return ByteBuffer.allocate(12 + block.length).order(ByteOrder.LITTLE_ENDIAN)
				.putInt(length).putInt(1).putInt(block.length).put(block).array();
	}

	/** An archive of the stored records under keys 1, 2, ... */
	static byte[] archive(byte[]... records) {
		ByteBuffer pak = ByteBuffer.allocate(4096).order(ByteOrder.LITTLE_ENDIAN);
		pak.order(ByteOrder.BIG_ENDIAN).putInt(0x4b41526c).order(ByteOrder.LITTLE_ENDIAN)
				.putInt(1).putInt(16).putInt(4096).position(32);
		int[] offsets = new int[records.length];
		for (int i = 0; i < records.length; i++) {
			offsets[i] = pak.position();
			pak.put(records[i]).position((pak.position() + 15) & ~15);
		}
		pak.putLong(16, pak.position()).putInt(records.length).putInt(0);
		for (int i = 0; i < records.length; i++)
			pak.putInt(i + 1).putInt(offsets[i] / 16).putInt(ByteBuffer.wrap(records[i]).order(ByteOrder.LITTLE_ENDIAN).getInt());
		return Arrays.copyOf(pak.array(), pak.position());
	}
}
