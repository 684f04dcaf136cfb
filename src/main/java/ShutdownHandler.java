/**
 * Shutdown-hook thread that calls MulticastLogger.shutdown when the JVM exits.
 */
class ShutdownHandler extends Thread {
	public ShutdownHandler() {	}

	public void run() {
		MulticastLogger.shutdown();
	}	
}
