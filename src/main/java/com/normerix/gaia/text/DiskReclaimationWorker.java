/*
 * Runs a background loop that, while holding the exclusive side of a lock shared with the request
 * workers, waits briefly for open readers on each index writer to drop. It then removes unused
 * files, merges away deleted documents and commits, and sleeps 12 hours before the next pass; a
 * failure is logged and retried on the next pass.
 */
package com.normerix.gaia.text;

import java.util.List;
import java.util.concurrent.locks.Lock;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.SearcherFactory;
import org.apache.lucene.search.SearcherManager;

public class DiskReclaimationWorker extends Thread {

	public static Logger log = LogManager.getLogger(DiskReclaimationWorker.class.getName());
	private List<IndexWriter> iws;
	/**
	 * Write side of the lock whose read side each IndexSearcherWorker holds for every request, so
	 * while it is held no request is handled.
	 */
	private Lock writeLock;
	
	public DiskReclaimationWorker(List<IndexWriter> indexWriters, Lock writeLock)
	{
		this.iws = indexWriters;		
		this.writeLock=writeLock;
	}
	
	@SuppressWarnings("deprecation")
	public void run() {
		
		log.info("Entering sleep/reclaim loop...");
		for(;;)
		{
			try {
				writeLock.lock();
				int cnt = 0;
				for(IndexWriter iw : this.iws) 
				{
					//Close open searcher/reader on this index
					//After closing put to sleep by 200ms if still readers
					for(int ii=0;ii<10;ii++) {
						// Probe at most 10 times: open a reader through a new manager, read its
						// reference count, then close it. A count of 2 or less ends the wait;
						// otherwise sleep 200 ms, so one writer waits up to 10 × 200 ms = 2 s
						// before merging anyway.
						SearcherManager sm =new SearcherManager(iw, new SearcherFactory());
						IndexSearcher is = sm.acquire();
						int refcnt = is.getIndexReader().getRefCount();
						is.getIndexReader().close();
						sm.release(is);
						if(refcnt <= 2)
							break;
						else {
							try {
								Thread.sleep(200);
							}catch(InterruptedException ie) {
								//Ignore
							}
						}
						
					}
					log.info(" Optimizing/Merging index from reclaim thread = " + cnt++);
					iw.deleteUnusedFiles();
					iw.forceMergeDeletes();
					log.info(" Optimizing/Merging completed from reclaim thread... ");
					iw.commit();
				}
			}
			catch(Exception e) {
				e.printStackTrace();
				log.error("disk reclaim thread failed...");
				//Retry after the sleep
			}
			finally {
				writeLock.unlock();
			}
			log.info("Sleep for a while....");
			// Interrupts are swallowed, so the loop never ends and the thread stops only with the
			// process.
			try {
				//12 hours
				Thread.sleep(43200000L);
			}catch(InterruptedException ie) {
				//Ignore
			}
		}
		
	}
}
