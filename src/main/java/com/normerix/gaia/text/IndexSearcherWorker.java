/*
 * Serves requests from the in-process REP socket. Each message is deserialized into a
 * LuceneTextSearchPacket and dispatched by its function name to add documents, search, report the
 * largest stored id, commit, or delete. Work after deserialization runs under the shared read
 * lock, so DiskReclaimationWorker's merge pass waits for it. Writers, commit counters and searcher
 * managers are shared lists indexed by the packet's luceneIndexId. A reply follows each message,
 * as the REP socket's strict receive/send alternation needs: OK, a payload (Snappy-compressed
 * bitset of matching docId values for search, a 28-byte record for init) or FAIL.
 */
package com.normerix.gaia.text;

import com.normerix.gaia.text.util.LuceneTextSearchPacket;
import com.normerix.gaia.text.util.LuceneTextSearchPacketSerializer;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.BitSet;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Lock;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.lucene.analysis.core.WhitespaceAnalyzer;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.LegacyLongField;
import org.apache.lucene.document.NumericDocValuesField;
import org.apache.lucene.document.StringField;
import org.apache.lucene.document.TextField;
import org.apache.lucene.index.Fields;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.index.MultiFields;
import org.apache.lucene.index.NumericDocValues;
import org.apache.lucene.index.Term;
import org.apache.lucene.index.Terms;
import org.apache.lucene.index.TermsEnum;
import org.apache.lucene.queryparser.classic.MultiFieldQueryParser;
import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.lucene.queryparser.classic.QueryParser;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.LegacyNumericRangeQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.SearcherFactory;
import org.apache.lucene.search.SearcherManager;
import org.apache.lucene.search.SimpleCollector;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.util.BytesRef;
import org.apache.lucene.util.LegacyNumericUtils;
import org.xerial.snappy.Snappy;
import org.zeromq.ZMQ;

public class IndexSearcherWorker extends Thread {

	public static Logger log = LogManager.getLogger(IndexSearcherWorker.class.getName());
	private ZMQ.Context context;
	private List<IndexWriter> iws;
	/**
	 * Per-index document counts since the last size-triggered commit, shared with the other
	 * workers and hence atomic.
	 */
	private List<AtomicInteger> commitHelp;
	/**
	 * Per-index managers created by the server and shared by all workers.
	 */
	private List<SearcherManager> sms;
	private List<AtomicLong> searcherRefreshTimes;
	/**
	 * Read side of the server's shared lock: many workers can hold it at once, but none can while
	 * the reclaimer holds the write side.
	 */
	private Lock readLock;
	
	/**
	 * Compared with the packet's function string through name(). Any value other than INDX, SRCH,
	 * INIT and FORCECOMMIT, including UPDATE and unknown strings, goes to deleteFromLucene, which
	 * acts only on the three DELETE_BY kinds.
	 */
	private enum TEXT_INDX_FUNCTION {
		INIT, INDX, SRCH, DELETE_BY_SETID, DELETE_BY_DOCIDS, DELETE_BY_CHUNKID, UPDATE, FORCECOMMIT
	}

	public IndexSearcherWorker(ZMQ.Context context, List<IndexWriter> iws, List<AtomicInteger> commitHelp, List<SearcherManager> sms, List<AtomicLong> searcherRefreshTimes, Lock readLock) {
		this.context = context;
		this.iws = iws;
		this.commitHelp = commitHelp;
		this.sms = sms; // RT Searcher
		this.searcherRefreshTimes = searcherRefreshTimes;
		this.readLock=readLock;
	}

	public void run() {
	
		// Each worker owns its socket, because ZeroMQ sockets are not shared between threads; the
		// DEALER passes it one request at a time.
		ZMQ.Socket socket = this.context.socket(ZMQ.REP);
		socket.connect("inproc://indexsearcherworkers");

		log.info("Entering while...");
		for (;;) {

			// Recieve request and process;
			// Based on request call appropriate method
			// Return appropriate response
			boolean locked = false;
			try {
				byte[] ba = socket.recv(0);

				log.info("Got something; ba.length:" + ba.length);

				byte[] compressed = null;
				// Deserialized before locking, so a malformed message fails without taking the
				// lock; the locked flag tells the finally block whether to unlock.
				LuceneTextSearchPacket lspp = LuceneTextSearchPacketSerializer.get().deserialize(ba);
				//Obtain a read lock
				readLock.lock();
				locked = true;
				
				if (lspp.getFunction().equals(TEXT_INDX_FUNCTION.INDX.name())) {
					this.writeToLucene(lspp);
					compressed = "OK".getBytes();
				} else if (lspp.getFunction().equals(TEXT_INDX_FUNCTION.SRCH.name())) {
					
					IndexSearcher searcher = null;
					try {
						// A manager built on the writer opens a near-real-time reader, which sees
						// documents added but not yet committed.
						SearcherManager sm = new SearcherManager(iws.get(lspp.getLuceneIndexId()), new SearcherFactory());
						searcher = sm.acquire();
						compressed = this.searchLuceneIndex(searcher, lspp);
					}finally {
						SearcherManager sm  = this.sms.get(lspp.getLuceneIndexId());
						searcher.getIndexReader().close(); // drops the new manager's reference when the search failed before closing it
						sm.release(searcher);
					}
					
				} else if (lspp.getFunction().equals(TEXT_INDX_FUNCTION.INIT.name())) {
					
					IndexSearcher searcher = null;

					try {
						log.info("Init executing...");
						SearcherManager sm = new SearcherManager(iws.get(lspp.getLuceneIndexId()), new SearcherFactory());
						searcher = sm.acquire();
						// The INIT reply is the raw 28-byte record and is not compressed.
						compressed = this.getMaxDocIdInIndex(searcher, lspp);
						log.info("Init received and handled, compressed bytes length:" + compressed.length);
					}finally {
						SearcherManager sm  = this.sms.get(lspp.getLuceneIndexId());
						sm.release(searcher);
					}
				} else if(lspp.getFunction().equals(TEXT_INDX_FUNCTION.FORCECOMMIT.name())) {
					// Commits on demand and leaves the per-index counter unchanged.
					iws.get(lspp.getLuceneIndexId()).commit();
					compressed = "OK".getBytes();
				}
				else {
					// Every other function name ends here; only the DELETE_BY kinds build a query,
					// and the rest are just logged.
					this.deleteFromLucene(lspp);
					compressed = "OK".getBytes();
				}

				log.debug("send response...ba.length:" + ba.length);

				socket.send(compressed, 0);
				log.debug("sent response");

			} catch (Exception e) {
				e.printStackTrace();
				// Any failure, such as a bad index id or a query syntax error, is still answered
				// with FAIL so the REP socket can receive again.
				socket.send("FAIL".getBytes(), 0);
				log.debug("sent failed response");
			}
			finally {
				//Release the lock
				if (locked) {
					readLock.unlock();
				}
			}

		}

	}

	private void deleteFromLucene(LuceneTextSearchPacket ltsp) throws Exception {

		Date start = new Date();
		// WhitespaceAnalyzer splits only on spaces and keeps case, so the terms match the exact,
		// unanalyzed StringField values written for setId, tomId and chunkId.
		WhitespaceAnalyzer analyzer = new WhitespaceAnalyzer();
		String setId = ltsp.getSetId();
		// Escaping turns query syntax characters into literals, e.g. a:b becomes a\:b, so the set
		// id is matched as one term.
		String escapedSetId = setId == null ? null : QueryParser.escape(setId);
		Query q = null;

		// Without a set id, a DELETE_BY_SETID request leaves q null and is only logged.
		if (ltsp.getFunction().equals(TEXT_INDX_FUNCTION.DELETE_BY_SETID.name()) && setId != null) {
			String fields[] = new String[] { GaiaTextSearchServer.FIELD_SETID, GaiaTextSearchServer.FIELD_TOMID };
			// Example: setId s1 and tomId 7 give setId:s1 AND tomId:7, which deletes every
			// document of that set in that tom.
			String queries_str = GaiaTextSearchServer.FIELD_SETID + ":" + escapedSetId + " AND " + GaiaTextSearchServer.FIELD_TOMID + ":"
					+ Long.toString(ltsp.getTomId());
			MultiFieldQueryParser parser = new MultiFieldQueryParser(fields, analyzer);
			q = parser.parse(queries_str);

		} else if (ltsp.getFunction().equals(TEXT_INDX_FUNCTION.DELETE_BY_CHUNKID.name())) {
			String fields[] = new String[] { GaiaTextSearchServer.FIELD_CHUNKID, GaiaTextSearchServer.FIELD_SETID,
					GaiaTextSearchServer.FIELD_TOMID };
			String queries_str = GaiaTextSearchServer.FIELD_CHUNKID + ":" + Long.toString(ltsp.getChunkId()) + " AND " + GaiaTextSearchServer.FIELD_SETID
					+ ":" + escapedSetId + " AND " + GaiaTextSearchServer.FIELD_TOMID + ":" + Long.toString(ltsp.getTomId());
			MultiFieldQueryParser parser = new MultiFieldQueryParser(fields, analyzer);
			q = parser.parse(queries_str);

		} else if (ltsp.getFunction().equals(TEXT_INDX_FUNCTION.DELETE_BY_DOCIDS.name())) {
			BooleanQuery.Builder idsQuery = new BooleanQuery.Builder();
			// Each id becomes an exact range [id, id] on gaiaId, using the default precision step
			// LegacyLongField indexes with, and the ranges are OR-ed. The clause limit is the
			// process-wide BooleanQuery one, which searchLuceneIndex raises to 80000; going over
			// it throws, and the reply is FAIL.
			for (Long id : ltsp.getDataIds()) {
				idsQuery.add(LegacyNumericRangeQuery.newLongRange(GaiaTextSearchServer.FIELD_GAIAID, LegacyNumericUtils.PRECISION_STEP_DEFAULT, id, id, true, true),
						BooleanClause.Occur.SHOULD);
			}
			q = idsQuery.build();
		}

		if (q != null) {
			log.info("Query for delete : " + q.toString());
			IndexWriter iw = iws.get(ltsp.getLuceneIndexId());
			iw.deleteDocuments(q);

			// Deletes are committed at once instead of waiting for the size-triggered commit.
			iws.get(ltsp.getLuceneIndexId()).commit();
			log.info(" Attempted delete and committed from indexid " + ltsp.getLuceneIndexId());
		} else {
			// Reached for UPDATE, unknown names and a setId-less DELETE_BY_SETID; the caller still
			// answers OK.
			log.info(" Delete requested but data incorrect..." + ltsp);
		}

		Date end = new Date();
		long elapsed = end.getTime() - start.getTime();
		log.info("Deleted in " + elapsed + " milliseconds for threadid " + Thread.currentThread().getId());

	}

	private void writeToLucene(LuceneTextSearchPacket lip) throws IOException {
		Date start = new Date();
		try {
			long total = indexDocsNoFile(this.iws, lip);

			Date end = new Date();
			long elapsed = end.getTime() - start.getTime();
			log.debug(" Added" + total + " documents in " + elapsed
					+ " milliseconds for threadid " + Thread.currentThread().getId());

		} catch (IOException e) {
			e.printStackTrace();
			log.error(" Caught a " + e.getClass() + " with message: " + e.getMessage());
			// Rethrown after logging so run answers FAIL instead of OK.
			throw e;
		}

	}

	/**
	 * Adds one document per text entry of the packet to the packet's index,
	 * committing the writer once enough documents have accumulated.
	 * 
	 * @param writers Index writers, one per index
	 * @param lip     Packet holding the texts and their ids
	 * @return number of documents added
	 * @throws IOException If there is a low-level I/O error
	 */

	private long indexDocsNoFile(List<IndexWriter> writers, LuceneTextSearchPacket lip) throws IOException {

		// Texts and ids are paired by position: the n-th text gets the n-th id. With fewer ids
		// than texts, the loop throws after the earlier texts were already added.
		List<String> dataList = lip.getDataList();
		List<Long> dataIds = lip.getDataIds();

		int cnt = 0;
		for (Iterator<String> iter = dataList.iterator(); iter.hasNext();) {
			String text = iter.next();

			Document doc = new Document();
			// Only contents is tokenized, by the writer's StandardAnalyzer, and it is searchable
			// but not stored. setId, tomId and chunkId are single exact stored terms.
			doc.add(new TextField(GaiaTextSearchServer.FIELD_CONTENTS, text, Field.Store.NO));
			doc.add(new StringField(GaiaTextSearchServer.FIELD_SETID, lip.getSetId(), Field.Store.YES));
			doc.add(new StringField(GaiaTextSearchServer.FIELD_TOMID, Long.toString(lip.getTomId()), Field.Store.YES));
			doc.add(new StringField(GaiaTextSearchServer.FIELD_CHUNKID, Long.toString(lip.getChunkId()), Field.Store.YES));
			// The same id goes to gaiaId as an indexed numeric value, used by range deletes and
			// the INIT maximum, and to docId as a doc value read back by DocIdCollector. cnt
			// advances once per text, on the second use.
			doc.add(new LegacyLongField(GaiaTextSearchServer.FIELD_GAIAID, dataIds.get(cnt).longValue(), Field.Store.NO));
			doc.add(new NumericDocValuesField(GaiaTextSearchServer.FIELD_DOCID, dataIds.get(cnt++).longValue()));

			log.debug(" Will try to write and commit");
			writers.get(lip.getLuceneIndexId()).addDocument(doc);
		}
		
		//Commit the lucene writer every 5M records
		AtomicInteger ai = this.commitHelp.get(lip.getLuceneIndexId());
		// Counts accumulate across workers for each index. E.g. a total of 4,999,000 plus a
		// 2,000-text batch gives 5,001,000, which is above 5,000,000, so the counter resets to 0
		// and the writer commits.
		int docCount = ai.addAndGet(dataList.size());
		if(docCount > 5000000) {
			log.info(" Committing writer for tom " + lip.getLuceneIndexId());
			ai.set(0);
			writers.get(lip.getLuceneIndexId()).commit();
		}

		// The number of texts, which equals the documents added when no exception occurred.
		return dataList.size();
	}

	private byte[] getMaxDocIdInIndex(IndexSearcher searcher, LuceneTextSearchPacket lqp) {

		// Stays 0 when the index has no gaiaId terms and becomes -1 if reading the terms fails, so
		// an empty index can be told from an error.
		long maxValue = 0;

		try {
	  
			IndexReader ir = searcher.getIndexReader();
			
			log.info(" Found numdocs and deldocs " + ir.numDocs() + " & " + ir.numDeletedDocs());
			Fields fields = MultiFields.getFields(ir);

			if (fields != null) {
				Terms terms = fields.terms(GaiaTextSearchServer.FIELD_GAIAID);
				if (terms != null) {
					TermsEnum termsEnum = terms.iterator();
					BytesRef term = null;
					// Walks the gaiaId terms in sorted byte order, decoding each prefix-coded
					// value and keeping the largest; the shift check on the first byte can end the
					// walk early.
					while ((term = termsEnum.next()) != null) {
						byte[] data = term.bytes;
						int shift = data[0] - LegacyNumericUtils.SHIFT_START_INT;
						if (shift > 0 && shift <= 31)
							break;
						long currentValue = LegacyNumericUtils.prefixCodedToLong(term);
						if (maxValue < currentValue) {
							maxValue = currentValue;
						}
					}
					log.info("Max gaiaId was found to be : " + maxValue);
				}
			}

			ir.close();

		} catch (IOException ioe) {
			maxValue = -1;
		}

		// Little-endian layout: 8-byte max id, 8-byte version length, then the version characters.
		// The 12-character TEXT_VERSION makes 8 + 8 + 12 = 28 bytes.
		int buffer_len = 2 * 8 + GaiaTextSearchServer.TEXT_VERSION.length();
		ByteBuffer buf = ByteBuffer.wrap(new byte[buffer_len]);
		buf.order(ByteOrder.LITTLE_ENDIAN);
		buf.putLong(maxValue);
		buf.putLong(GaiaTextSearchServer.TEXT_VERSION.length());
		buf.put(GaiaTextSearchServer.TEXT_VERSION.getBytes());
		byte[] uncompressed = buf.array();

		return uncompressed;

	}

	private byte[] searchLuceneIndex(IndexSearcher searcher, LuceneTextSearchPacket ltsp)
			throws ParseException, IOException {

		log.debug("Getting indexreader...luceneIndex : " + ltsp.getLuceneIndexId());
		IndexReader ir = searcher.getIndexReader();
		int maxDoc = ir.maxDoc();

		StandardAnalyzer analyzer = new StandardAnalyzer();
		// Static and process-wide: raises the clause limit for every BooleanQuery built afterwards
		// in any thread, including delete-by-ids.
		BooleanQuery.setMaxClauseCount(80000);

		QueryParser parser = new QueryParser(GaiaTextSearchServer.FIELD_CONTENTS, analyzer);
		// The client query applies to contents unless it names other fields; a syntax error throws
		// ParseException and the reply is FAIL.
		Query query = parser.parse(ltsp.getQuery());

		TermQuery setIdQuery = new TermQuery(new Term(GaiaTextSearchServer.FIELD_SETID, ltsp.getSetId()));
		TermQuery tomQuery = new TermQuery(new Term(GaiaTextSearchServer.FIELD_TOMID, Long.toString(ltsp.getTomId())));
		TermQuery chunkQuery = new TermQuery(new Term(GaiaTextSearchServer.FIELD_CHUNKID, Long.toString(ltsp.getChunkId())));

		// All four clauses are required, so hits are limited to the packet's set, tom and chunk.
		BooleanQuery.Builder booleanQ = new BooleanQuery.Builder();
		booleanQ.add(setIdQuery, BooleanClause.Occur.MUST);
		booleanQ.add(tomQuery, BooleanClause.Occur.MUST);
		booleanQ.add(chunkQuery, BooleanClause.Occur.MUST);
		booleanQ.add(query, BooleanClause.Occur.MUST);

		log.debug("Total docs in collection : " + maxDoc + " for index : " + ltsp.getLuceneIndexId());
		

		// maxDoc is only the starting size; the BitSet grows if a docId value is larger.
		BitSet bits = new BitSet(maxDoc);
		searcher.search(booleanQ.build(), new DocIdCollector(bits));

		log.info("Search completed for query:" + ltsp.getQuery() + " for set, tom, chunk, index:" + ltsp.getSetId() + "-"
				+ ltsp.getTomId() + "-" + ltsp.getChunkId() + "-" + ltsp.getLuceneIndexId());
		// Bits are indexed by stored docId values, not Lucene document numbers. toByteArray packs
		// them little-endian by bit, e.g. ids 0 and 9 give the bytes 0x01 0x02, and no matches
		// give an empty array before compression.
		byte[] uncompressed = bits.toByteArray();

		log.debug("Cardinality = " + bits.cardinality() + " and uncompressed length = " + uncompressed.length);

		byte[] compressed = Snappy.compress(uncompressed);
		log.debug(" Compressed with Xerial from " + uncompressed.length + " snappy--> " + compressed.length);
		ir.close();

		return compressed;

	}

	/**
	 * Sets the docId doc value of each hit in a shared BitSet, so the result holds caller ids from
	 * all segments together.
	 */
	class DocIdCollector extends SimpleCollector {

        BitSet bits;
        int docBase;
        NumericDocValues docValues;
        
        public DocIdCollector(BitSet bits){
           this.bits = bits;
        }

		@Override
		public void collect(int doc) throws IOException {
			// doc is segment-local, which is what the current segment's doc values expect.
			long docInt = docValues.get(doc);// docId already holds the absolute id
			
			bits.set((int) docInt);
		}

		@Override
		public boolean needsScores() {
			// Only membership matters, so Lucene skips computing scores.
			return false;
		}
		
		@Override
		public void doSetNextReader(LeafReaderContext context) throws IOException {
			if(log.isDebugEnabled()) {
				log.debug("Call for setting next reader : " + context.docBase);
			}
			docBase = context.docBase;
            // Reloaded for each segment, because collect receives segment-local doc numbers.
            docValues = context.reader().getNumericDocValues(GaiaTextSearchServer.FIELD_DOCID);
			if(log.isDebugEnabled()) {
				log.debug("docValues received .....");
			}

		}
	}

}
