/*
 * Runs a minimum-priority writer thread that takes log entries from a synchronized list and passes
 * each one to the owning AppSettings through writeLog. Producers call enqueue, which appends an
 * entry and wakes the writer; run loops on dequeue, which waits in timed slices and flushes the
 * owner's log writer while idle. Setting stopRequested, through requestStop or signal, makes run
 * finish after at most one more entry. The list, the volatile flags and the owner's flush fields
 * are shared between producer threads and this one.
 */
package quarivia;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class LogQueueThread extends Thread {
	public List queue = null;
  	volatile boolean stopRequested = false;
  	volatile boolean finished = false;
	AppSettings owner = null;
	int timeoutMs = 6000;
	boolean running = false;
 	long lastOverflowWarn = 0;

	public LogQueueThread(AppSettings ownerA) {
		owner = ownerA;
		queue = Collections.synchronizedList(new LinkedList());
	}
	public void requestStop() {
		try {
			stopRequested = true;
			signal();
		}catch(Throwable t) {}
	}
	/**
	 * Besides waking waiters, this also sets stopRequested, so calling it starts shutdown. If
	 * notifying throws, the fallback writes a marker entry straight through writeEntry and may
	 * flush the owner's writer.
	 */
	public void signal() {
		try {
			stopRequested = true;
			if(queue==null) return;
			synchronized(queue) { queue.notifyAll(); }
		}
		catch(Throwable t) {
			try {
				LogEntry marker = new LogEntry();
				marker.level = 98222;
				writeEntry(marker);
				if (owner != null) {
		                	if ((owner.traceLevel > 1) || ((owner.traceLevel > 0) && (owner.logLevel > 2))) {
						if (!owner.diskFlushed && owner.logFileWriter != null) {
							owner.diskFlushed = true;
							owner.lastFlushTime = AppSettings.now();
							owner.logFileWriter.flush();	
						}
					}
				}
			}catch(Throwable t2) {}
		}
	}

	void writeEntry(LogEntry e) {
		owner.writeLog(e.level, e.message, e.details);
	}

	public void enqueue(LogEntry e) {
		if (queue == null) return;
		if (e == null) return;
		if (finished) return;

// when the queue is long, drop entries past a per-level limit and log a warning at most once a minute
		if (queue.size() > 1000) {
			// The multiplier starts at 1, gains 1 unless smallLogQueue is set, doubles for each
			// logLevel threshold passed (above 5, 7, 9, 10 and 11), then adds logQueueExtra.
			// Example: not small, logLevel 8, extra 0 gives 8, so the limit is 8000 for level 1
			// and below, 6400 for levels 2 to 4 and 4000 for level 5 and up.
			int multi = 1;
			if (!AppSettings.smallLogQueue) multi++;
			if (owner.logLevel > 5) {
				multi = multi * 2;
				if (owner.logLevel > 7) {
					multi = multi * 2;
					if (owner.logLevel > 9) {
						multi = multi * 2;
						if (owner.logLevel > 10) {
							multi = multi * 2;
							if (owner.logLevel > 11) {
								multi = multi * 2;
							}
						}
					}
				}
			}
			multi = multi + AppSettings.logQueueExtra;
			if (((e.level <= 1) && (queue.size() > (1000 * multi)) || ((e.level > 1) && (e.level < 5) && (queue.size() > (800 * multi)))) || ((e.level >= 5) && (queue.size() > (500 * multi)))) {

				// Within a minute of the last warning, an entry over the limit is dropped.
				// Otherwise the entry itself is rewritten as a level 2 warning and still queued.
				if ((lastOverflowWarn == 0) || ( ( AppSettings.now() - lastOverflowWarn) > 60 * 1000)) {
					lastOverflowWarn = AppSettings.now();
				}
				else {
					return;//avoid repeating the warning
				}

				e.message = "WARNING, log queue overflow ("+AppSettings.intToString(queue.size())+"/"+AppSettings.intToString(e.level)+"/"+AppSettings.intToString(multi)+"/"+AppSettings.intToString(AppSettings.logQueueExtra)+")";
				e.level = 2;
			}
		}

		synchronized(queue) {
			queue.add(e);
			queue.notifyAll();
		}
		return;
	}

	public LogEntry dequeue() {
		try {
			if(queue==null) return null;

			LogEntry e = null;

			synchronized (queue) {
				// While active, this waits in 2 s slices and flushes before each one. Once a stop
				// is requested or the owner is exiting, it waits in 200 ms slices and leaves as
				// soon as the list is empty, returning null.
				while (queue.isEmpty() && !finished) {
					if (!stopRequested && owner!=null && !owner.exiting) {

						flushIfNeeded();

						queue.wait(2000);
					}
					else {
						queue.wait(200);
					}
					if(stopRequested && queue.isEmpty()) break;
				}
				if (!queue.isEmpty()) {
					e = (LogEntry) queue.remove(0);
					// Marker-level entries are removed here and returned as null, so they are
					// never written.
					if (e!=null && e.level==98222) { 
					e=null;
					}
				}

				return e;
			}
		} catch (Throwable t) {
			if (!AppSettings.logDisabled) owner.logError(3, "LoggerGetData", t);
			return null;
		}
	}

	void flushIfNeeded() {
		try {
                	if (!stopRequested && owner!=null) {
				if (owner.traceLevel > 0) {
                			if ((owner.traceLevel > 1) || (owner.logLevel > 2)) {
						if (!owner.diskFlushed && owner.logFileWriter != null && ((AppSettings.now() - owner.lastFlushTime > 4500)||(owner.lastFlushTime==0))) {
							owner.diskFlushed = true;
							owner.lastFlushTime = AppSettings.now();
							owner.logFileWriter.flush();	
						}
					}
		        	}
			}
		} catch (Throwable t) {
			owner.logError(3,"LoggerCheckFlushToDisk",t);
		}
	}

	@Override
	public void run() {
		try{

		owner.registerThread("Logger");

		try{ setPriority(Thread.MIN_PRIORITY);}catch(Throwable t){};

		running = true;
		int counter=0;

		while (! (finished)) {

			// finished is set before this pass, so dequeue skips waiting and takes at most one
			// entry, and enqueue rejects new entries from then on.
			if (stopRequested || owner == null) finished = true;

			try {

				LogEntry entry = dequeue();
				if (entry!=null) {
					writeEntry(entry);
					counter++;
					// Yields briefly after every 1001 written entries.
					if (counter > 1000) {
						counter = 0;
				                Thread.sleep(0);
			        	        Thread.sleep(1);
					}
				}
				else {
					counter=0;
					flushIfNeeded();
					Thread.sleep(10);
				}

			} catch (Throwable t) {
				// An error while not stopping throws away every pending entry.
				if (!stopRequested) {
					AppSettings.sleep(20);
					clearQueue();
				}
			}

		}

		requestStop();

		}catch(Throwable t){AppSettings.logFatal("FATALCATCH: y4f35344r");}
		running = false;
	}

	void clearQueue() {
		try {
			if (!queue.isEmpty()) {
				synchronized (queue) {
					queue.clear();
				}
			}
		}catch(Throwable t) {}
	}
}
