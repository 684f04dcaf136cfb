/*
 * Drains log records from a shared blocking queue on its own thread and hands each to a
 * java.util.logging logger named MCLogger, optionally backed by a file in the system temp
 * directory. Receiver threads put records into the same queue. shutdown, run from the JVM shutdown
 * hook, closes the logger's handlers so file output is flushed.
 */
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

class MCLogger implements Runnable, IShutdownThreadParent {

	LinkedBlockingQueue<LogRecord> queue;
	Logger log;
	
	/**
	 * Without a file handler, records reach only the handlers this logger inherits from its parent
	 * loggers.
	 */
	MCLogger(LinkedBlockingQueue<LogRecord> queue) {
		log = Logger.getLogger("MCLogger");
		this.queue = queue;
	}
	
	MCLogger(String fLogName, LinkedBlockingQueue<LogRecord> queue) throws Exception {
		try {
			// %t expands to the system temp directory and %g to the generation number, so the name
			// "snoop" yields <tmp>/snoop0.log.
			FileHandler fH = new FileHandler("%t/" + fLogName + "%g.log");
			fH.setFormatter(new SimpleFormatter());
			log = Logger.getLogger("MCLogger");
			log.addHandler(fH);
			this.queue = queue;
		} catch (Exception e) {
			throw new Exception("Failed to set up logger thread: " + e);
		}
	}
	
	public void run() {
		LogRecord logRec = null;
		while(true) {
			boolean done = false;
			// Retries take() after an interruption, so a record is logged only after a successful
			// take.
			while(!done) {
				try {
					logRec = queue.take();
					done = true;
				} catch (Exception e) {
					System.out.println("MCLogger on queue.take(): " + e);
				}
			}
			log.log(logRec);
		}	
	}

	@Override
	public void shutdown() {
		System.out.println("MCLogger::shutdown()");
		// getLogger returns the same named logger, so this closes every handler attached to it.
		for (Handler fHandler : log.getHandlers()) {
			if (fHandler != null) {
				System.out.println("MCLogger::shutdown():: closing " + fHandler);
				fHandler.close();
			}
		}
	}


}
