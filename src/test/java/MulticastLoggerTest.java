/*
 * Starts MulticastLogger through its main method with three group:port arguments, then sends
 * datagrams from a plain socket and checks the result in a temp log file, in the records of the
 * "MCLogger" logger, on standard output or in /proc/net/igmp. The receivers join their groups
 * asynchronously, so sendUntil keeps resending until a check passes or time runs out. The last
 * test calls MCReceiver.getMsgDesc directly, with no network.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.Test;

//----------------------------------------------------
// Runs MulticastLogger as users start it; each test has
// its own groups and ports. Run inside a private network
// namespace only (see README.md).
//----------------------------------------------------

public class MulticastLoggerTest {

	/**
	 * Message i goes to group i. The first has an empty body, the second a 10-byte body, and the
	 * third has no blank-line separator at all.
	 */
	static final String[] MSGS = {
			"STORED 1.0 peer1 file1 3\r\n\r\n",
			"PUTCHUNK 1.0 peer1 file1 3 1\r\n\r\nhello body",
			"CHUNK 1.0 peer1 file1 3"};

	//----------------------------------------------------

	static String runMain(String... args) {
		// The original stream is restored in finally, so an exception from main cannot leave
		// standard output captured for later tests.
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf, true));
		try {
			MulticastLogger.main(args);
		} finally {
			System.setOut(out);
		}
		return buf.toString();
	}

	// sends MSGS[i] to group i of groups(net) until the condition
	// holds, as the receivers join in their own threads
	static boolean sendUntil(int net, BooleanSupplier cond) throws Exception {
		String[] g = groups(net);
		try (DatagramSocket so = new DatagramSocket()) {
			// The condition is checked before each round, and there are at most 50 rounds with 100
			// ms sleeps, about five seconds in all; the final check catches datagrams handled
			// during the last sleep.
			for (int n = 0; n < 50 && !cond.getAsBoolean(); n++) {
				for (int i = 0; i < 3; i++) {
					byte[] b = MSGS[i].getBytes();
					String[] addr = g[i].split(":");
					so.send(new DatagramPacket(b, b.length,
							InetAddress.getByName(addr[0]), Integer.parseInt(addr[1])));
				}
				Thread.sleep(100);
			}
		}
		return cond.getAsBoolean();
	}

	static String[] groups(int net) {
		String[] g = new String[3];
		for (int i = 0; i < 3; i++) {
			g[i] = "224.1." + net + "." + (i + 1) + ":" + (net * 1000 + i + 1);
		}
		return g;
	}

	static String read(File f) {
		try {
			return new String(Files.readAllBytes(f.toPath()));
		} catch (Exception e) {
			// A file not yet created reads as empty, so the polling condition just stays false.
			return "";
		}
	}

	//----------------------------------------------------

	@Test
	public void snoopsToLogFile() throws Exception {
		File log = new File(System.getProperty("java.io.tmpdir"), "snoopFile0.log");
		// Deleting first keeps text from an earlier run from satisfying the check.
		log.delete();
		String[] g = groups(11);
		MulticastLogger.main(new String[] {"snoopFile", g[0], g[1], g[2]});
		// The third message, having no header end, is expected after two tabs with no BODY part.
		assertTrue(read(log), sendUntil(11, () -> {
			String s = read(log);
			return s.contains("STORED 1.0 peer1 file1 3\r\n\tBODY(len = 0)")
					&& s.contains("PUTCHUNK 1.0 peer1 file1 3 1\r\n\tBODY(len = 10)")
					&& s.contains("\t\tCHUNK 1.0 peer1 file1 3");
		}));
	}

	@Test
	public void snoopsToConsole() throws Exception {
		// Records are published from receiver threads while the condition reads the list, hence a
		// concurrent list.
		List<String> msgs = new CopyOnWriteArrayList<>();
		Handler h = new Handler() {
			public void publish(LogRecord r) { msgs.add(r.getMessage()); }
			public void flush() {}
			public void close() {}
		};
		Logger.getLogger("MCLogger").addHandler(h);
		String[] g = groups(12);
		MulticastLogger.main(g);
		assertTrue(msgs.toString(), sendUntil(12, () -> msgs.stream().anyMatch(m -> m.contains("STORED"))
				&& msgs.stream().anyMatch(m -> m.contains("PUTCHUNK") && m.contains("BODY(len = 10)"))
				&& msgs.stream().anyMatch(m -> m.contains("RCVD from [/127.0.0.1:") && m.endsWith("\t\tCHUNK 1.0 peer1 file1 3"))));
		Logger.getLogger("MCLogger").removeHandler(h);
	}

	@Test
	public void wrongArgumentCountPrintsUsage() {
		// Cleared first, so the assertNull below shows that two arguments create no receiver.
		MulticastLogger.rcvr = null;
		String out = runMain("224.1.13.1:13001", "224.1.13.2:13002");
		assertEquals("java -jar McastSnooper.jar [<logFileName>] <MC_addr>:<MC_port> "
				+ "<MDB_addr>:<MDB_port> <MDR_addr>:<MDR_port>" + System.lineSeparator(), out);
		assertNull(MulticastLogger.rcvr);
	}

	@Test
	public void shutdownClosesLogAndLeavesGroups() throws Exception {
		File lck = new File(System.getProperty("java.io.tmpdir"), "snoopShut0.log.lck");
		File igmp = new File("/proc/net/igmp");
		String[] g = groups(14);
		MulticastLogger.main(new String[] {"snoopShut", g[0], g[1], g[2]});
		// 224.1.14.x as /proc/net/igmp shows it
		String[] hex = {"010E01E0", "020E01E0", "030E01E0"};
		// The FileHandler lock file exists only while the log is open, so its removal shows
		// shutdown closed the log.
		assertTrue(lck.exists());
		assertTrue(sendUntil(14, () -> Arrays.stream(hex).allMatch(read(igmp)::contains)));
		MulticastLogger.shutdown();
		assertFalse(lck.exists());
		assertTrue(Arrays.stream(hex).noneMatch(read(igmp)::contains));
	}

	@Test
	public void badAddressIsFatal() {
		String out = runMain("224.1.15.1:port", "224.1.15.2:15002", "224.1.15.3:15003");
		assertTrue(out, out.contains("Invalid portnumber") && out.contains("Fatal failure"));
		out = runMain("no.such.host.invalid:15001", "224.1.15.2:15002", "224.1.15.3:15003");
		assertTrue(out, out.contains("Invalid INET address") && out.contains("Fatal failure"));
	}

	//----------------------------------------------------

	@Test
	public void msgDescCutsLongHeaderAndSkipsMissingBody() throws Exception {
		MCReceiver r = new MCReceiver("224.1.16.1:16001", null, MCReceiver.MC_CHANNEL);
		String hdr = "H".repeat(300);
		// The text is 300 + 4 + 4 = 308 bytes, so the body after the separator is 4 bytes long.
		String desc = r.getMsgDesc(hdr + "\r\n\r\nbody", 308);
		String cut = desc.substring("\tHEADER:\r\n\t\t".length(), desc.indexOf("\r\n\tBODY"));
		// The header of 300 characters is cut so that the kept part plus the marker totals 256
		// characters.
		assertEquals(256, cut.length());
		assertTrue(cut, cut.startsWith("HHHH") && cut.endsWith("... HEADER TOO LONG"));
		assertTrue(desc, desc.endsWith("BODY(len = 4)\r\n"));
		// With no separator the description has no BODY line and no trailing line break.
		assertEquals("\tHEADER:\r\n\t\tCHUNK 1.0", r.getMsgDesc("CHUNK 1.0", 9));
	}
}
