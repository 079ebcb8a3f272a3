/*
 * Drives GaiaTextSearchServer end to end over ZeroMQ, with one server started in-process for the
 * whole class and separate JVM processes for startup failures and a restart. Each request is built
 * by packet, which pairs ids with texts into a LuceneTextSearchPacket, and sent by request, which
 * uses a REQ socket cached per endpoint in the shared sockets map and returns the raw reply. The
 * call helper reads that reply as text (OK or FAIL), while search reads it as a Snappy-compressed
 * BitSet of doc ids. Results on disk are checked by opening the server's textindexN directories
 * with Lucene through committed and uncommittedSegments, and await polls them where the server
 * works in the background.
 */
package com.normerix.gaia.text;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.normerix.gaia.text.util.LuceneTextSearchPacket;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.SegmentInfos;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.xerial.snappy.Snappy;
import org.zeromq.ZMQ;

/**
 * Talks to the server as its clients do: one serialized packet a request on a REQ socket.
 * Index 0 of the shared server takes ids below 1000000, index 1 only the FORCECOMMIT test and a failed search.
 */
class GaiaTextSearchServerTest {

	/**
	 * Scope value for most requests; TOM + 1 serves as a neighbor whose documents a TOM search
	 * must not see.
	 */
	private static final int TOM = 5;
	/**
	 * One I/O thread; the context and the cached sockets serve every test, and a socket is closed
	 * only after a missed reply.
	 */
	private static final ZMQ.Context context = ZMQ.context(1);
	private static final Map<String, ZMQ.Socket> sockets = new HashMap<String, ZMQ.Socket>();
	private static Path base;
	private static String endpoint;

	@BeforeAll
	static void startServer() throws Exception {
		base = Files.createTempDirectory("gaia");
		endpoint = freeEndpoint();
		// The server runs on its own threads after main returns; "2" yields the indexes 0 and 1
		// that the tests use.
		GaiaTextSearchServer.main(new String[] { endpoint, "2", base + "/" });
		// the reclaim thread commits each index once at start
		await(() -> committed(base, 0) != null && committed(base, 1) != null);
	}

	@Test
	void searchFindsTheDocIdsOfItsOwnSetTomAndChunk() throws Exception {
		// Ids alternate with texts. Doc 7 shares the first search's scope but lacks "fox", and
		// each later document differs from that scope in exactly one of chunk, set id or TOM.
		assertEquals("OK", call(endpoint, "INDX", 0, TOM, 1, "search-A", "", 3L, "the quick brown fox", 7L, "lazy dog sleeps"));
		assertEquals("OK", call(endpoint, "INDX", 0, TOM, 2, "search-A", "", 12L, "quick red fox jumps"));
		assertEquals("OK", call(endpoint, "INDX", 0, TOM, 1, "search-B", "", 20L, "a fox too"));
		assertEquals("OK", call(endpoint, "INDX", 0, TOM + 1, 1, "search-A", "", 21L, "another tom's fox"));

		// Only 3 qualifies: 7 lacks the word, 12 is in chunk 2, 20 is in set B and 21 belongs to
		// TOM + 1.
		assertEquals(bits(3), search(endpoint, 0, TOM, 1, "search-A", "fox"));
		assertEquals(bits(12), search(endpoint, 0, TOM, 2, "search-A", "fox"));
		assertEquals(bits(20), search(endpoint, 0, TOM, 1, "search-B", "fox"));
		// A word found in no document gives an empty bitset, not FAIL.
		assertEquals(bits(), search(endpoint, 0, TOM, 1, "search-A", "cat"));
	}

	@Test
	void initAnswersTheLargestGaiaIdAndTheVersion() throws Exception {
		// Other tests put only ids below 1000000 in index 0, so the largest id stays 1000000 in
		// any test order; sending 5 last checks that the answer is the maximum, not the last id.
		assertEquals("OK", call(endpoint, "INDX", 0, TOM, 1, "init", "", 999999L, "x", 1000000L, "y", 5L, "z"));

		// The INIT reply is little-endian: the largest id as a long, the version's length as a
		// long, then its ASCII bytes to the end.
		ByteBuffer reply = ByteBuffer.wrap(request(endpoint, packet("INIT", 0, TOM, 1, "init", "").serialize()))
				.order(ByteOrder.LITTLE_ENDIAN);
		assertEquals(1000000L, reply.getLong());
		assertEquals(GaiaTextSearchServer.TEXT_VERSION.length(), reply.getLong());
		byte[] version = new byte[reply.remaining()];
		reply.get(version);
		assertEquals(GaiaTextSearchServer.TEXT_VERSION, new String(version, "US-ASCII"));
	}

	@Test
	void deletesRemoveOnlyTheirOwnDocuments() throws Exception {
		call(endpoint, "INDX", 0, TOM, 1, "del-A", "", 101L, "alpha one", 102L, "alpha two", 105L, "alpha five");
		call(endpoint, "INDX", 0, TOM, 2, "del-A", "", 103L, "alpha three");
		call(endpoint, "INDX", 0, TOM, 1, "del-B", "", 104L, "alpha four");

		// Ids are sent with empty texts; removing 101 and 105 leaves 102 in chunk 1 of del-A.
		assertEquals("OK", call(endpoint, "DELETE_BY_DOCIDS", 0, TOM, 1, "del-A", "", 101L, "", 105L, ""));
		assertEquals(bits(102), search(endpoint, 0, TOM, 1, "del-A", "alpha"));

		// Only chunk 2 is cleared, so 103 goes and 102 stays.
		assertEquals("OK", call(endpoint, "DELETE_BY_CHUNKID", 0, TOM, 2, "del-A", ""));
		assertEquals(bits(), search(endpoint, 0, TOM, 2, "del-A", "alpha"));
		assertEquals(bits(102), search(endpoint, 0, TOM, 1, "del-A", "alpha"));

		// Sent with chunk 0, this removes what is left of del-A, while del-B's 104 remains.
		assertEquals("OK", call(endpoint, "DELETE_BY_SETID", 0, TOM, 0, "del-A", ""));
		assertEquals(bits(), search(endpoint, 0, TOM, 1, "del-A", "alpha"));
		assertEquals(bits(104), search(endpoint, 0, TOM, 1, "del-B", "alpha"));
	}

	@Test
	void forceCommitMakesIndexedDocumentsVisibleOnDisk() throws Exception {
		// With no commit since the startup one, index 1's last commit still holds no live
		// documents.
		call(endpoint, "INDX", 1, TOM, 1, "commit", "", 1L, "written", 2L, "twice");
		assertEquals(0, committed(base, 1)[0]);

		assertEquals("OK", call(endpoint, "FORCECOMMIT", 1, TOM, 1, "commit", ""));
		assertEquals(2, committed(base, 1)[0]);
	}

	@Test
	void badRequestsAnswerFailAndTheServerGoesOn() throws Exception {
		call(endpoint, "INDX", 1, TOM, 1, "bad", "", 1L, "flushed by the search");
		// The unbalanced query can't be parsed, so the answer is FAIL instead of a bitset.
		assertEquals("FAIL", call(endpoint, "SRCH", 1, TOM, 1, "bad", "fox AND ("));
		// the failed search lets go of its reader, so the emptied segment leaves the disk
		call(endpoint, "DELETE_BY_SETID", 1, TOM, 0, "bad", "");
		assertEquals(0, uncommittedSegments(base, 1));

		// Bytes that aren't a packet also get FAIL, and the same socket keeps working because it
		// received a reply.
		assertEquals("FAIL", new String(request(endpoint, "no packet".getBytes())));
		assertEquals("OK", call(endpoint, "INDX", 0, TOM, 1, "bad", "", 1L, "still up"));
		assertEquals(bits(1), search(endpoint, 0, TOM, 1, "bad", "still"));
	}

	@Test
	void processExitsOnAFailedStartAndKeepsItsIndexAcrossARestart(@TempDir Path dir) throws Exception {
		File log = dir.resolve("server.log").toFile();
		// With only two arguments, the process must exit with 255 and log the parameter-count
		// message.
		Process usage = server(log, "tcp://127.0.0.1:1", "1");
		assertEquals(255, usage.waitFor());
		assertTrue(new String(Files.readAllBytes(log.toPath())).contains("needs 3 parameters"));

		String processEndpoint = freeEndpoint();
		// A separate JVM lets destroy stop the server so the index can be read after the process
		// is gone.
		Process server = server(log, processEndpoint, "1", dir + "/");
		try {
			await(() -> committed(dir, 0) != null);
			File failed = dir.resolve("failed.log").toFile();
			// A second server on the same directory, and one on the endpoint already bound, must
			// each exit with 255.
			assertEquals(255, server(failed, freeEndpoint(), "1", dir + "/").waitFor());
			assertEquals(255, server(failed, processEndpoint, "1", dir + "/other/").waitFor());
			// é is sent as UTF-8 while the process's platform charset is ISO-8859-1, so the search
			// after the restart shows whether it was stored intact.
			call(processEndpoint, "INDX", 0, TOM, 1, "proc", "", 1L, "kept caf\u00e9", 2L, "kept deleted");
			call(processEndpoint, "DELETE_BY_DOCIDS", 0, TOM, 1, "proc", "", 2L, "");
			call(processEndpoint, "INDX", 0, TOM, 1, "proc", "", 3L, "kept later");
		} finally {
			// The assertion below expects destroy's shutdown path to commit, leaving 1 and 3 live
			// and 2 deleted.
			server.destroy();
		}
		// Waiting for the exit ensures the final commit is on disk before the directory is opened.
		server.waitFor();
		assertArrayEquals(new int[] { 2, 1 }, committed(dir, 0));

		server = server(log, processEndpoint, "1", dir + "/");
		try {
			assertEquals(bits(1, 3), search(processEndpoint, 0, TOM, 1, "proc", "kept"));
			// The query carries a literal backslash-u escape for é, which the test expects to
			// match document 1.
			assertEquals(bits(1), search(processEndpoint, 0, TOM, 1, "proc", "caf\\u00e9"));
			// Waits until a commit by the restarted server holds no deleted documents, meaning
			// document 2 is purged.
			await(() -> committed(dir, 0)[1] == 0);
		} finally {
			server.destroy();
			server.waitFor();
		}
	}

	/**
	 * Runs the server class in a fresh JVM with this JVM's classpath and writes its stdout and
	 * stderr together to log.
	 */
	private static Process server(File log, String... args) throws IOException {
		List<String> command = new ArrayList<String>();
		command.add(System.getProperty("java.home") + "/bin/java");
		command.add("-Dfile.encoding=ISO-8859-1"); // a platform charset other than the texts' UTF-8
		command.add("-cp");
		command.add(System.getProperty("java.class.path"));
		command.add(GaiaTextSearchServer.class.getName());
		for (String arg : args) {
			command.add(arg);
		}
		return new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(log).start();
	}

	/** Live and deleted documents of the last commit of textindexN under base, or null before any. */
	private static int[] committed(Path base, int index) throws IOException {
		try (Directory dir = FSDirectory.open(base.resolve("textindex" + index))) {
			// Opening a reader on a directory with no commit would throw, hence this check.
			if (!DirectoryReader.indexExists(dir)) {
				return null;
			}
			try (DirectoryReader reader = DirectoryReader.open(dir)) {
				return new int[] { reader.numDocs(), reader.numDeletedDocs() };
			}
		}
	}

	/** Segments on disk in textindexN under base that its last commit doesn't hold: an open reader keeps them. */
	private static int uncommittedSegments(Path base, int index) throws IOException {
		try (Directory dir = FSDirectory.open(base.resolve("textindex" + index))) {
			int segments = 0;
			for (String file : dir.listAll()) {
				// Each segment has exactly one .si file.
				if (file.endsWith(".si")) {
					segments++;
				}
			}
			return segments - SegmentInfos.readLatestCommit(dir).size();
		}
	}

	private static void await(Callable<Boolean> condition) throws Exception {
		// Polls every 100 ms and fails after 30 s; a condition that throws ends the wait at once
		// with that exception.
		long end = System.currentTimeMillis() + 30000;
		while (!condition.call()) {
			assertTrue(System.currentTimeMillis() < end, "timed out");
			Thread.sleep(100);
		}
	}

	private static String freeEndpoint() throws IOException {
		// Port 0 lets the OS pick a free port; the socket is closed on return so the server can
		// bind it.
		try (ServerSocket socket = new ServerSocket(0)) {
			return "tcp://127.0.0.1:" + socket.getLocalPort();
		}
	}

	private static LuceneTextSearchPacket packet(String function, int index, int tom, int chunk, String setId,
			String query, Object... idsAndTexts) {
		List<Long> ids = new ArrayList<Long>();
		List<String> texts = new ArrayList<String>();
		// Arguments must alternate a Long id and a String text; an int literal or an odd count
		// throws here, hence 3L and the like.
		for (int i = 0; i < idsAndTexts.length; i += 2) {
			ids.add((Long) idsAndTexts[i]);
			texts.add((String) idsAndTexts[i + 1]);
		}
		// The constructor takes tom and chunk before index, unlike this helper's parameter order.
		return new LuceneTextSearchPacket(function, tom, chunk, index, setId, query, texts, ids);
	}

	private static String call(String endpoint, String function, int index, int tom, int chunk, String setId,
			String query, Object... idsAndTexts) throws Exception {
		return new String(request(endpoint, packet(function, index, tom, chunk, setId, query, idsAndTexts).serialize()));
	}

	private static BitSet search(String endpoint, int index, int tom, int chunk, String setId, String query)
			throws Exception {
		// The reply is decompressed, then read as little-endian BitSet bytes.
		return BitSet.valueOf(Snappy.uncompress(request(endpoint, packet("SRCH", index, tom, chunk, setId, query).serialize())));
	}

	/**
	 * One REQ socket an endpoint, as a client keeps it: sending only once connected keeps the
	 * connect clear of other socket traffic, where jeromq 0.6.0 can leave a fresh connection unpolled.
	 */
	private static byte[] request(String endpoint, byte[] bytes) {
		ZMQ.Socket socket = sockets.get(endpoint);
		if (socket == null) {
			socket = context.socket(ZMQ.REQ);
			// With immediate set, send waits for a finished connection, bounded by the 30 s send
			// timeout.
			socket.setImmediate(true);
			socket.setSendTimeOut(30000);
			socket.setReceiveTimeOut(30000);
			socket.connect(endpoint);
			sockets.put(endpoint, socket);
		}
		// A failed send or a receive timeout gives null.
		byte[] reply = socket.send(bytes, 0) ? socket.recv(0) : null;
		if (reply == null) {
			// A REQ socket that sent without getting a reply can't send again, so it is dropped
			// and the next request connects afresh.
			sockets.remove(endpoint).close();
		}
		assertNotNull(reply, "no reply");
		return reply;
	}

	/**
	 * No ids gives an empty set, which matches a search with no hits.
	 */
	private static BitSet bits(int... docIds) {
		BitSet bits = new BitSet();
		for (int docId : docIds) {
			bits.set(docId);
		}
		return bits;
	}
}
