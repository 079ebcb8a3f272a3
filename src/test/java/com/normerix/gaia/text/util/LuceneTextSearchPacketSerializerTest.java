/*
 * Checks the binary form of LuceneTextSearchPacket with the shared serializer. A full packet must
 * survive serialize and deserialize at the expected byte count, and patched bytes with impossible
 * lengths or counts must end in BufferUnderflowException.
 */
package com.normerix.gaia.text.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;

class LuceneTextSearchPacketSerializerTest {

	private static final LuceneTextSearchPacketSerializer serializer = LuceneTextSearchPacketSerializer.get();

	@Test
	void roundTripKeepsEveryFieldInTheDocumentedSize() throws Exception {
		LuceneTextSearchPacket packet = new LuceneTextSearchPacket("SRCH", 3, 100, 1, "set-1", "fox AND dog",
				Arrays.asList("caf\u00e9 \u00fcber", ""), Arrays.asList(7L, -12L));
		byte[] bytes = packet.serialize();

		// 40 fixed bytes, then 4 for the function, 5 for the set id, 11 for the query, 11 for
		// "café über" in UTF-8 (é and ü take two each), 0 for the empty text and 16 per id/text
		// pair: 103 in all.
		assertEquals(40 + 4 + 5 + 11 + 11 + 0 + 2 * 16, bytes.length);
		// The detail strings must match, including the negative id -12 and the empty text.
		assertEquals(packet.toStringDetail(), serializer.deserialize(bytes).toStringDetail());
	}

	@Test
	void badLengthsAndCountsThrowBufferUnderflow() throws Exception {
		byte[] empty = new LuceneTextSearchPacket("INIT", 0, 0, 0, "", "", Collections.<String>emptyList(),
				Collections.<Long>emptyList()).serialize();
		// the function length sits after the three ints, the count at the end
		assertThrows(BufferUnderflowException.class, () -> serializer.deserialize(patchLong(empty, 12, -1)));
		// Both -1 and 1 << 32, which is past the int range, are expected to underflow.
		assertThrows(BufferUnderflowException.class, () -> serializer.deserialize(patchLong(empty, 12, 1L << 32)));
		byte[] counted = empty.clone();
		// A count of 1 with no entry bytes after it leaves nothing to read for that entry.
		ByteBuffer.wrap(counted).order(ByteOrder.LITTLE_ENDIAN).putInt(counted.length - 4, 1);
		assertThrows(BufferUnderflowException.class, () -> serializer.deserialize(counted));
	}

	/**
	 * Overwrites 8 little-endian bytes on a copy, so the same empty packet can be patched again.
	 */
	private static byte[] patchLong(byte[] bytes, int offset, long value) {
		byte[] patched = bytes.clone();
		ByteBuffer.wrap(patched).order(ByteOrder.LITTLE_ENDIAN).putLong(offset, value);
		return patched;
	}
}
