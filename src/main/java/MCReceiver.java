/*
 * Joins one multicast group and turns every received datagram into an INFO log record queued for
 * the logger thread. The constructor parses the address and opens the socket. run joins the group
 * and then loops forever: receive, build a header summary, queue it, then zero the start of the
 * buffer. Receive failures are queued as text records rather than ending the loop. shutdown,
 * called from the shutdown hook on another thread, leaves the group.
 */
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.UnknownHostException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Level;
import java.util.logging.LogRecord;

//----------------------------------------------------
// Given one channel join it and use a queue to
// place datapackets of that channel
//----------------------------------------------------

class MCReceiver implements Runnable {

	/**
	 * Channel indices match the order of MCHANNEL_DESC and the order of the address arguments.
	 */
	static final int MDB_CHANNEL 			= 1;	
	static final int MDR_CHANNEL			= 2;
	static final int MC_CHANNEL 			= 0;

	/**
	 * Caps how many leading buffer bytes are zeroed after each packet.
	 */
	static final int MAX_HEADER_SIZE 		= 1024;
	static final int MAX_DATAGRAM_SIZE 		= 64*1024;
	/**
	 * One megabyte receive buffer, applied only to the two data channels.
	 */
	static final int DATA_SO_RCV_BUF_SIZE 	= 1024*1024;	

	static final String[] MCHANNEL_DESC = {"MC_CHANNEL", "MDB_CHANNEL", "MDR_CHANNEL"};

	//----------------------------------------------------

	int which;
	InetAddress inAddr;
	int port;
	MulticastSocket mcSo = null;
	LinkedBlockingQueue<LogRecord> queue;
	

	//----------------------------------------------------
	
	void shutdown() {
		if (inAddr != null && mcSo != null) {
			try {
				mcSo.leaveGroup(inAddr);
				System.out.println(
						"MCReceiver::shutdown on channel: " + MCHANNEL_DESC[which]);
			} catch (IOException e) {
				System.out.println(
						"MCReceiver:shutdown: IOException upon leaveGroup(" + inAddr + ")");
			}
		}
	}
	
	
	//----------------------------------------------------

	void parseHeader(String hdr) {
		// Prints each CRLF-separated line of the header with its index.
		String[] lines = hdr.split("\r\n");
		for (int i = 0; i < lines.length; i++) {
			System.out.println(				
					"parseHeader: line " + i + ": " + lines[i]);
		}	
	}

	
	//----------------------------------------------------
	
	void checkBody(String body) {
		// Reports the length in characters, not bytes.
		System.out.println("Body size is: " + body.length());
	}
	
	
	//----------------------------------------------------
	
	String getMsgDesc(String rcvdMsg, int bBuffSize) {
		String bodyDesc = "";
		String bodyPart = null;
		String msgDesc;
		String hdrTruncated = "... HEADER TOO LONG";
		// Splits only at the first blank line, so parts[0] is the header and any further CRLFCRLF
		// stays in the body.
		String[] parts = rcvdMsg.split("\r\n\r\n", 2);
		// headers longer than 256 chars are cut and marked as truncated
		if (parts[0].length() > 256) {
			StringBuilder hdr = new StringBuilder();
			hdr.append(parts[0]);
			// The marker is 19 characters, so the text from 237 onward is replaced; a
			// 300-character header becomes 237 characters plus the marker, 256 in all.
			hdr.replace(256 - hdrTruncated.length(), hdr.length(), hdrTruncated);
			msgDesc = hdr.substring(0);		
 		} else {
			msgDesc = parts[0];		
		}
		
		if (parts.length > 1) {
			// The body length is the packet size minus the header and the 4-character separator; a
			// 120-byte packet with a 40-character header reports 76.
			bodyDesc = "\r\n\tBODY(len = " + (bBuffSize - parts[0].length() - 4) + ")\r\n";
		}
		
		msgDesc = "\tHEADER:\r\n\t\t" + msgDesc + bodyDesc;
		return msgDesc;
	}

	//----------------------------------------------------
	
	void cleanBuffer(byte[] buffer, int len) {
		for (int i = 0; i < len; i++) {
			// Zeroes only the first len bytes; the rest of the buffer keeps old data.
			buffer[i] = 0;
		}
	}
	
	
	//----------------------------------------------------
	
	void parseSoAddr(String soAddr) {
				
		try {	
		// 	multi cast socket address is in the format <IPv4 addr>:<port> 
			inAddr = null;
			// Needs exactly one colon. Any other count leaves inAddr null and port unchanged.
			String[] mcAddrInfo = soAddr.split(":");
			if (mcAddrInfo.length == 2) {
				// getByName also accepts a host name and resolves it.
				inAddr = InetAddress.getByName(mcAddrInfo[0]);
				port = Integer.parseInt(mcAddrInfo[1]); 
			}
		} catch(NumberFormatException e) {
			System.out.println ("Port number should be an interger: " + e);
			// Both parse errors are rethrown as IllegalArgumentException, which the constructor
			// does not catch.
			throw new IllegalArgumentException("Invalid portnumber");
		} catch(UnknownHostException e) {
			System.out.println ("Failed to create InetSocketAddress: " + e);
			throw new IllegalArgumentException("Invalid INET address");
		}
	}
	
	//----------------------------------------------------
	
	LogRecord getLogRecord(DatagramPacket rcvPkt) {
		int bBuffSize = rcvPkt.getLength();
		// Only getLength bytes are decoded, so bytes left over from a longer earlier packet are
		// excluded.
		String data = rcvPkt.getAddress() 
				+ ":" + rcvPkt.getPort() + "]" + "\n" 
				+ getMsgDesc(new String(rcvPkt.getData(), 0, bBuffSize), bBuffSize);
		return new LogRecord(Level.INFO, "RCVD from [" + data);
	}
	//----------------------------------------------------
	
	MCReceiver(String mcSoAddress, LinkedBlockingQueue<LogRecord> queue, int iMChannel) throws Exception {
		
	// create the multicast socket; the group is joined in run()
		this.queue = queue;
		which = iMChannel;
		// Must run before the socket is created, because it sets port.
		parseSoAddr(mcSoAddress);
		
		try {
			// Binds to the port only; the group is joined later in run, on the receiving thread.
			mcSo = new MulticastSocket(port);
			if (which == MDB_CHANNEL || which == MDR_CHANNEL) {
				mcSo.setReceiveBufferSize(DATA_SO_RCV_BUF_SIZE);	
			}
		} catch (Exception e) {
			throw new Exception("Failed to set up " + MCHANNEL_DESC[iMChannel] + ": " + e);
		}		
		System.out.println(MCHANNEL_DESC[which] + ": using " + inAddr + ":" + port);
	}

	
	//----------------------------------------------------
	
	public void run() {

		byte[] buf = new byte[MAX_DATAGRAM_SIZE];		
		DatagramPacket rcvPkt = new DatagramPacket(buf, buf.length);	
		LogRecord logRec;
		
		
		try {
			// If joining fails, this channel's thread ends while the other channels keep running.
			mcSo.joinGroup(inAddr);
		} catch (IOException e) { 
			System.out.println(
				"Failed to join multicast group (" + MCHANNEL_DESC[which] + "): " 
				+ inAddr + ":" + port);
			e.printStackTrace();
			return;			
		}
		System.out.println("MCReceiver[" + MCHANNEL_DESC[which] + "] entering endless loop");
		
		while (true) {
			try {
				// Blocks until a datagram arrives.
				mcSo.receive(rcvPkt);
				logRec = getLogRecord(rcvPkt);				
			} catch (IOException e) {
				// Failures are queued as records so they appear in the log output.
				logRec = new LogRecord(Level.INFO, 
						"MCReceiver[" + MCHANNEL_DESC[which] + "]: Failed to receive packet");
			} catch (NullPointerException e) {
				logRec = new LogRecord(Level.INFO,
						"MCReceiver[" + MCHANNEL_DESC[which] + "]: Failed to get proper log record");
			}
			boolean done = false;
			// The queue is unbounded, so put waits only if interrupted; the loop retries until the
			// record is queued.
			while(!done) {
				try {
					queue.put(logRec);
					done = true;
				} catch (Exception e) {
					System.out.println(MCHANNEL_DESC[which] + " on queue.put(): " + e);
				}
			}
			
			int size = rcvPkt.getLength();
			if (size != 0) {
				// A 5000-byte packet clears 1024 bytes; a 300-byte packet clears 300.
				int actSize = size < MAX_HEADER_SIZE ? size : MAX_HEADER_SIZE;
				cleanBuffer(buf, actSize);
			}
		}	
	}	
}
