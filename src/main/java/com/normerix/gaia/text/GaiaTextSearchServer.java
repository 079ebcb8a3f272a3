/*
 * Starts the text search service: main reads the listen address, the index count and the base
 * directory (plus an optional refresh interval), opens one Lucene IndexWriter per index, registers
 * a shutdown hook that commits and closes them, and starts IndexerSearcher. That thread binds a
 * ZeroMQ ROUTER for clients and an in-process DEALER, starts 25 IndexSearcherWorker threads behind
 * the DEALER and one DiskReclaimationWorker, then proxies messages between the two sockets.
 * Workers and reclaimer share diskClaimLock: request handling takes its read side and reclamation
 * its write side.
 */
package com.normerix.gaia.text;

import java.io.IOException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.KeepOnlyLastCommitDeletionPolicy;
import org.apache.lucene.index.SnapshotDeletionPolicy;
import org.apache.lucene.index.TieredMergePolicy;
import org.apache.lucene.search.SearcherFactory;
import org.apache.lucene.search.SearcherManager;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.store.NIOFSDirectory;
import org.zeromq.ZMQ;

/**
 * Gaia Text Search server main program It listens on a ZMQ connection for a
 * request Based on the request type it calls other threads
 * 
 *
 */
public class GaiaTextSearchServer {

	public static Logger log = LogManager.getLogger(GaiaTextSearchServer.class.getName());
	
	/**
	 * Field names shared by the indexing, delete and search code in IndexSearcherWorker; a field
	 * must be queried under the same name it was written with.
	 */
	public static final String FIELD_CONTENTS = "contents";
	public static final String FIELD_SETID = "setId";
	public static final String FIELD_TOMID = "tomId";
	public static final String FIELD_CHUNKID = "chunkId";
	public static final String FIELD_GAIAID = "gaiaId";
	public static final String FIELD_DOCID = "docId";
	/**
	 * Assigned in main before the shutdown hook is attached and before IndexerSearcher starts, so
	 * both see the filled list.
	 */
	private static List<IndexWriter> writers = null;
	/**
	 * Milliseconds; main may override it from the fourth argument.
	 */
	public static int refreshInterval = 100000; //100 seconds for now
	/**
	 * Returned in every INIT reply after the maximum gaiaId, preceded by its length.
	 */
	public static final String TEXT_VERSION = "201606061700";
	/**
	 * Read side goes to every worker and write side to the reclaimer, so reclamation runs only
	 * when no request is in progress and holds off new requests until it finishes.
	 */
	private static ReadWriteLock diskClaimLock = new ReentrantReadWriteLock();

	
	/**
	 * Wires the sockets and threads; run blocks in ZMQ.proxy until the context is terminated or
	 * the proxy fails.
	 */
	private static class IndexerSearcher implements Runnable {

		String zmqConnection = null;
		/**
		 * Number of REP workers sharing the in-process endpoint; the DEALER hands requests to them
		 * in turn.
		 */
		int workerThreads = 25;
		List<IndexWriter> indexWriters = null;
		public IndexerSearcher(String zmqConnection, List<IndexWriter> writers) {
			this.zmqConnection = zmqConnection;
			this.indexWriters = writers;
		}

		public void run() {

			try {

				ZMQ.Context context1 = ZMQ.context(1);
				log.debug("create context1");
				ZMQ.Socket clients1 = context1.socket(ZMQ.ROUTER);
				log.debug("create zmq router1");
				// ROUTER keeps each client's identity with its request, so a worker's reply is
				// routed back to the client that asked.
				clients1.bind(zmqConnection);
				log.debug("Bound clients1");
				ZMQ.Socket workers1 = context1.socket(ZMQ.DEALER);
				// Each worker connects its REP socket to this in-process name.
				workers1.bind("inproc://indexsearcherworkers");
				log.info("Bound search workers");
				
				//Per-index document counters used to trigger commits
				//Atomic since multiple workers update them concurrently
				

				List<AtomicInteger> commitHelp = new ArrayList<AtomicInteger>();
				// One counter per index, at the same position as its writer, shared by all workers
				// to decide when to commit.
				for(int ii=0;ii<indexWriters.size();ii++) {
					commitHelp.add(new AtomicInteger());
				}
								
				List<SearcherManager> searcherManagers = new ArrayList<SearcherManager>();
				List<AtomicLong> searcherRefreshTimes = new ArrayList<AtomicLong>(); 
				
				System.out.println("Starting worker threads....");
				//Initializing the RT searchers
				for(IndexWriter iw : this.indexWriters) 
				{
					// One manager and one refresh timestamp per index, kept at the writer's
					// position and passed to every worker.
					searcherManagers.add(new SearcherManager(iw, new SearcherFactory()));
					searcherRefreshTimes.add(new AtomicLong(System.currentTimeMillis()));
				}
				
				for (int i = 0; i < workerThreads; i++) {
					
					Thread worker  = new IndexSearcherWorker(context1, this.indexWriters, commitHelp, searcherManagers, searcherRefreshTimes, diskClaimLock.readLock());
					worker.setName("Search-" + String.format("%02d", i));
					worker.start();
				}
				
				System.out.println("Started up worker threads....");

				Thread claimer  = new DiskReclaimationWorker(this.indexWriters, diskClaimLock.writeLock());
				claimer.start();
				
				System.out.println("Started up disk claimer thread....");

				// Forwards client requests to workers and replies back to clients. It returns only
				// when the context ends or an error occurs, so the close and term calls below run
				// only then.
				ZMQ.proxy(clients1, workers1, null);

				System.out.println("Started up worker threads....ZMQ.proxy done");

				clients1.close();
				System.out.println("Started up worker threads....clients1.close done");
				workers1.close();
				System.out.println("Started up worker threads....workers1.close done");
				context1.term();
				System.out.println("Started up worker threads....context1.term done");

			} catch (Exception e) {
				// Any setup failure exits with -1, which runs the shutdown hook and commits and
				// closes the writers.
				e.printStackTrace();
				System.exit(-1);
			}
		}
	}

	public static void main(String[] args) throws IOException {

		log.debug("major:" + ZMQ.getMajorVersion() + " minor:" + ZMQ.getMinorVersion());
		log.info("Total command line params is = " + args.length);
		// Fewer than three arguments exits with -1 before any index is opened.
		if (args.length < 3) {
			System.out.println(" GPUDB Text Search Server needs 3 parameters. <indexerseracher network path> <number of indexes> <base indexing directory> [<refreshinterval>]....Exiting");
			System.exit(-1);
		}
		
		log.info("IndexerSearcher network path is = " + args[0]);
		log.info("Number of indices = " + args[1]);
		log.info("Index base dir is  = " + args[2]);
		// The interval is read only with exactly four arguments, so with five or more it keeps its
		// default. A non-numeric value falls back to 100000 ms.
		if(args.length == 4) {
			try {
				refreshInterval = Integer.parseInt(args[3]);
			}catch(Exception e) {
				refreshInterval = 100000; //Fall back to the default
			}
		}
		log.info("Searcher refresh time has been set to (in milliseconds) = " + refreshInterval);

		try {
			log.info("Initializing.....");
			String indexConnection = args[0];
			// A non-numeric index count throws here and exits through the catch below.
			int totalToms = Integer.parseInt(args[1]);
			String indexBaseDir = args[2];
			
			log.info("Got connection string for indexer context: " + indexConnection);
			
			writers = initializeLuceneWriter(indexBaseDir, totalToms);
			attachShutDownHook();
			new Thread(new IndexerSearcher(indexConnection, writers)).start();
		} catch (Exception e) {
			e.printStackTrace();
			log.error("GPUDB text searcher failed....", e);
			System.exit(-1);
		}
		
	}
	
	public static void attachShutDownHook() {
		
		// Commits and closes the writers in list order. A failure on one writer is printed, and
		// the remaining writers are still committed and closed.
		Runtime.getRuntime().addShutdownHook(new Thread() {
            @Override
            public void run() {
                log.info("Inside Add Shutdown Hook");
    			int index = 0;
    			for(IndexWriter iw : writers) {
    				try {
        				log.info(" Indexwriter " + (index++)  + " closing with number of docs = " + iw.numDocs());
	    				iw.commit();
	    				iw.close();
    				}
    				catch(Exception e) {
    					e.printStackTrace();
    				}
    			}
            }
        });
		log.info("Shut Down Hook created for Index writer closing......");
	
	}
	
	
	/**
	 * Opens totalToms writers. Index ii goes to the base path with textindex and ii appended and
	 * no separator added, so base /data/ with ii=2 gives /data/textindex2, while base /data gives
	 * /datatextindex2. A count of zero yields an empty list.
	 */
	private static List<IndexWriter> initializeLuceneWriter(String indexBaseDir, int totalToms) throws IOException {
		FSDirectory dir;
		List<IndexWriter> writers = new ArrayList<IndexWriter>();
		
		for(int ii=0;ii< totalToms;ii++)
		{
			dir = NIOFSDirectory.open( Paths.get(indexBaseDir +"textindex"+ii));
			IndexWriterConfig iwc = new IndexWriterConfig(new StandardAnalyzer());
			//Custom tiered merge policy for the writer
			final TieredMergePolicy tmp = new TieredMergePolicy();
			// Allows up to 10 segments per tier before a merge is chosen.
			tmp.setSegmentsPerTier(10);
			iwc.setMergePolicy(tmp);
			// Reopens an existing index at the path, or creates one if none exists.
			iwc.setOpenMode(IndexWriterConfig.OpenMode.CREATE_OR_APPEND);
			// Without an active snapshot only the latest commit is kept; the snapshot wrapper lets
			// a caller pin a commit against deletion.
			iwc.setIndexDeletionPolicy(new SnapshotDeletionPolicy(new
			        KeepOnlyLastCommitDeletionPolicy()));
	
			log.info(" Merge policy is " + iwc.getMergePolicy()  + " for index " + ii);
			log.info(" Merge scheduler is " + iwc.getMergeScheduler()  + " for index " + ii);
			writers.add(new IndexWriter(dir, iwc));
	
			
		}

		return writers;

	}

}
