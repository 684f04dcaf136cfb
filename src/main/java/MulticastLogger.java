/*
 * Program entry point that wires one shared queue between a single logger thread, which consumes
 * it, and three receiver threads, which fill it: MC, MDB and MDR, in argument order. An optional
 * leading argument names the log file. A shutdown hook closes the log handlers and leaves the
 * multicast groups.
 */
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.LogRecord;

public class MulticastLogger {

	static MCLogger logger;
	static MCReceiver[] rcvr;
	private static ShutdownHandler shutHndlr;
	
	static void printUsage() {
		System.out.println("java -jar McastSnooper.jar "
				+ "[<logFileName>] <MC_addr>:<MC_port> <MDB_addr>:<MDB_port> " 
				+ "<MDR_addr>:<MDR_port>");
	}
	
	public static void shutdown() {
		//
		//	shutdown threads
		//		
		if (logger != null) {
			// Null checks cover a hook that fires before startup has created these objects.
			logger.shutdown();			
		}
		if (rcvr != null) {
			for (MCReceiver r : rcvr) {
				if (r != null) {
					r.shutdown();
				}
			}
		}
	}

	public static void main(String[] args) {
		
		LinkedBlockingQueue<LogRecord> queue = new LinkedBlockingQueue<>();
		
		// Three addresses are required; a fourth argument, first in order, is the log file name.
		if (args.length != 4 && args.length != 3) {
			printUsage();
			return;
		}
		
		shutHndlr = new ShutdownHandler();
		// Registered before any thread starts, so a partial startup is still cleaned up at exit.
		Runtime.getRuntime().addShutdownHook(shutHndlr);

		try {
			if (args.length == 3) {
				logger =  new MCLogger(queue);
			} else {
				logger =  new MCLogger(args[0], queue);
			}
			new Thread(logger).start();
			rcvr = new MCReceiver[3];
			for (int i = 0; i < 3; i++) {
				// The three addresses are always the last arguments: with four arguments, i = 0
				// reads args[1].
				rcvr[i] = new MCReceiver(args[args.length - 3 + i], queue, i);
				new Thread(rcvr[i]).start();
			}
				
		} catch(Exception e) {
			// Threads that were already started keep running after main returns.
			System.out.println("Fatal failure: " + e);
			e.printStackTrace();
		}
	}

}
