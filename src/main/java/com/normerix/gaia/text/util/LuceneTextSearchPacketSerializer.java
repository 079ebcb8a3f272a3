/*
 * Converts LuceneTextSearchPacket objects to and from a little-endian byte layout. serialize first
 * measures every field to size one exact buffer, then writes three ints, three length-prefixed
 * strings, an entry count, and each id with its length-prefixed text. deserialize reads fields in
 * the same order and checks each length against the bytes left before allocating. One shared
 * instance with no fields is reached through get.
 */
package com.normerix.gaia.text.util;

import java.io.UnsupportedEncodingException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class LuceneTextSearchPacketSerializer implements
		LuceneProcSerializer<LuceneTextSearchPacket, byte[]> {
	private static final long serialVersionUID = 1L;

	private static final LuceneTextSearchPacketSerializer INSTANCE = new LuceneTextSearchPacketSerializer();

	public static final LuceneTextSearchPacketSerializer get() {
		return INSTANCE;
	}

	@Override
	public byte[] serialize(LuceneTextSearchPacket lp)
			throws UnsupportedEncodingException {
		Integer tomId = lp.getTomId();
		Integer chunkId = lp.getChunkId();
		Integer luceneIndexId = lp.getLuceneIndexId();
		List<Long> dataIds = lp.getDataIds();
		List<String> dataList = lp.getDataList();
		String function = lp.getFunction();
		String setId = lp.getSetId();
		String query = lp.getQuery();

		// Summed as a long over the UTF-8 bytes of each text, because the texts are written in
		// UTF-8 below.
		long totalTextLength = 0;
		for (String s : dataList) {
			totalTextLength = totalTextLength + s.getBytes("UTF8").length;
		}
		
		// document data 
		// [id] [body]
		// long int bytes 8 8
		//                 length of [function] + chars
		//                 length of [setid] + chars
		//                 length of [query] + chars
		//                 int: list size
        int buffer_len = (int) (5*4+function.getBytes().length+8+setId.getBytes().length+4+totalTextLength+8*dataList.size()+8*dataList.size()+8L+query.getBytes().length);

		// The size counts 16 bytes of ints, 24 bytes of length prefixes, the string bytes, and 16
		// bytes per entry plus the text bytes, so the array is filled exactly. For example,
		// function 4, setId 36, query 12 and one 55-byte text give 40+52+16+55 = 163.
		ByteBuffer buf = ByteBuffer.wrap(new byte[buffer_len]);
		buf.order(ByteOrder.LITTLE_ENDIAN);
		buf.putInt(tomId);
		buf.putInt(chunkId);
		buf.putInt(luceneIndexId);

		// function
		buf.putLong(function.getBytes().length);
		// function, setId and query use the platform default charset, which matches the plain new
		// String calls in deserialize.
		buf.put(function.getBytes());

		// setId
		buf.putLong(setId.getBytes().length);
		buf.put(setId.getBytes());
		
        // query
        buf.putLong(query.getBytes().length);
        buf.put(query.getBytes());

		// data size (list)
		buf.putInt(dataList.size());

		// id and text
		int cnt=0;
        for( Iterator<String> iter=dataList.iterator();iter.hasNext();){
			// cnt walks dataIds alongside the iterator, so a shorter dataIds makes get throw
			// IndexOutOfBoundsException.
			buf.putLong(dataIds.get(cnt++));

			String text = iter.next();
			buf.putLong(text.getBytes("UTF8").length);
			buf.put(text.getBytes("UTF8"));
		}

		// Returns the backing array directly, since it is already exactly full.
		return buf.array();
	}

	@Override
	public LuceneTextSearchPacket deserialize(byte[] byteArray)
			throws UnsupportedEncodingException {
		List<String> dataList = new ArrayList<String>();
		List<Long> dataIds = new ArrayList<Long>();
		byte[] functionByte;
		byte[] textByte;

		ByteBuffer buf = ByteBuffer.wrap(byteArray);
		buf.order(ByteOrder.LITTLE_ENDIAN);
		int tomId = buf.getInt();
		int chunkId = buf.getInt();
		int luceneIndexId = buf.getInt();

		// function
		int functionLen = readLength(buf);
		functionByte = new byte[functionLen];
		buf.get(functionByte);
		String function = new String(functionByte);

		// setId
		int setIdLen = readLength(buf);
		textByte = new byte[setIdLen];
		buf.get(textByte);
		String setId = new String(textByte);

        // query
        int queryLen = readLength(buf);
        byte[] queryByte = new byte[queryLen];
        buf.get(queryByte);
        String query = new String(queryByte);

		// data size (list)
		int opsLength = buf.getInt();
		// Each entry takes at least 16 bytes (8 for the id, 8 for the length), so a count above
		// remaining/16 cannot fit and is rejected before any allocation. A negative count skips
		// the loop and yields empty lists.
		if (opsLength > buf.remaining() / 16) {
			throw new BufferUnderflowException();
		}

		int ii = 0;
		while (ii < opsLength) {
			long docId = buf.getLong();
			dataIds.add(docId);
			int textLength = readLength(buf);

			textByte = new byte[textLength];
			buf.get(textByte);
			String text = new String(textByte, "UTF8");
			dataList.add(text);
			ii++;
		}

		return new LuceneTextSearchPacket(function, tomId, chunkId,
				luceneIndexId, setId, query, dataList, dataIds);
	}

	private static int readLength(ByteBuffer buf) {
		long len = buf.getLong();
		// Rejecting negative lengths, or lengths beyond the remaining bytes, keeps the array size
		// within the input and makes the int cast lossless.
		if (len < 0 || len > buf.remaining()) {
			throw new BufferUnderflowException();
		}
		return (int) len;
	}

	/**
	 * Round-trips one sample packet and prints the encoded size and the decoded contents.
	 */
	public static void main(String args[]) throws UnsupportedEncodingException {
        String function = "INDX";
        Integer tomId = 0;
        Integer chunkId = 100;
        Integer luceneIndexId = 13;
        String setId = "b5bce700-61ef-11e4-af45-f4ce468030e6";
        String query = "whatever man";

        List<String> dataList = new ArrayList<String>();
		dataList.add("'Akkk gila udah lama banget gak danger cukuplah sudah :");

		List<Long> dataIds = new ArrayList<Long>();
		dataIds.add(123L);

		LuceneTextSearchPacket ltsp = new LuceneTextSearchPacket(function, tomId, chunkId, luceneIndexId, setId, query, dataList, dataIds);
		byte[] lb = LuceneTextSearchPacketSerializer.get().serialize(ltsp);
		System.out.println(" Total size is " + lb.length);
		ltsp = LuceneTextSearchPacketSerializer.get().deserialize(lb);
		System.out.println( ltsp.toStringDetail() );
    }
}
