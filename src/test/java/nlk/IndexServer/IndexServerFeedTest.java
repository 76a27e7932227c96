package nlk.IndexServer;

import static org.junit.Assert.*;

import edu.uwf.exception.GenericXcp;

import java.io.*;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import nlk.indexer.CMIndex;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The feed's jobs against the IndexServer stand-in, stubs/IndexServer.java, run as a child process. Feeds built here
 * keep the default timeout of 10 minutes, and are stepped by running their transfer directly.
 */
public class IndexServerFeedTest {
	/**
	 * The running JVM's launcher, so the child processes use the same Java and can run the stub
	 * from its source file.
	 */
	private static final String JAVA=System.getProperty("java.home")+"/bin/java";
	private static final BlockingQueue<String> _lines=new LinkedBlockingQueue<String>();
	private static Process _standIn;
	private static File _store;
	private static int _port;

	@BeforeClass
	public static void startStandIn() throws Exception {
		_store=Files.createTempDirectory(Paths.get("target"), "is-store").toFile();
		try (ServerSocket free=new ServerSocket(0)) {
			_port=free.getLocalPort();
		}
		_standIn=new ProcessBuilder(JAVA, "stubs/IndexServer.java", ""+_port, _store.getPath()).redirectErrorStream(true).start();
		new Thread(() -> new BufferedReader(new InputStreamReader(_standIn.getInputStream())).lines().forEach(_lines::add)).start();
		next("IndexServer stand-in");
		System.setProperty("indexdir", Files.createTempDirectory(Paths.get("target"), "index").toString());
		System.setProperty("indexserver.host", "localhost");
		System.setProperty("indexserver.port", ""+_port);
		// checkAndAddMACL queues this value as "MACL admin,staff".
		System.setProperty("masteracl", "admin,staff");
	}

	@AfterClass
	public static void stopStandIn() {
		_standIn.destroy();
	}

	/** The stand-in's next line that starts with start, within ten seconds. */
	private static String next(String start) throws InterruptedException {
		// There is one deadline for the whole search, so skipped lines do not extend the ten
		// seconds; once no time is left, poll returns only a line that is already queued.
		long deadline=System.currentTimeMillis()+10000;
		String line;
		while ((line=_lines.poll(deadline-System.currentTimeMillis(), TimeUnit.MILLISECONDS))!=null)
			if (line.startsWith(start))
				return line;
		throw new AssertionError("the stand-in printed no line starting with "+start);
	}

	private static Process privServer(String name, String sendToIndexServer) throws IOException {
		Path settings=Files.createTempFile(Paths.get("target"), "privserver", ".properties");
		Files.writeString(settings, "indexname="+name+"\nindexdir="+Files.createTempDirectory(Paths.get("target"), "index")
				+"\nindexserver.host=localhost\nindexserver.port="+_port+"\nsendtoindexserver="+sendToIndexServer
				+"\nsendtoindexserver.timeout=0\n");
		return new ProcessBuilder(JAVA, "-cp", System.getProperty("java.class.path"), "nlk.resio.PrivServer", settings.toString())
				.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
	}

	private static IndexServerFeed feed(String name, boolean sendDeltas, ISRHClient isc) {
		System.setProperty("sendtoindexserver", "true");
		// CMIndex.getSendDeltas reads this property to choose DELTA over INDEX.
		System.setProperty("senddeltas", ""+sendDeltas);
		return new IndexServerFeed(name, CMIndex.getIndexFileName(), "test", isc, 10);
	}

	private static void step(IndexServerFeed feed) {
		// Runs a transfer on this thread instead of waiting for the feed's timer.
		feed.new SetupTransfer().run();
	}

	@Test
	public void startSendsTheFullIndexThenKeepsSending() throws Exception {
		Process server=privServer("start", "true");
		try {
			// A real PrivServer's first transfer must be full and its next one empty.
			assertTrue(next("INDEX start ").contains(" full=true "));
			assertTrue(next("INDEX start ").contains(" full=false "));
		} finally {
			server.destroy();
		}
	}

	@Test
	public void startWithoutSendingEnds() throws Exception {
		Process server=privServer("off", "false");
		assertTrue(server.waitFor(20, TimeUnit.SECONDS));
	}

	@Test
	public void reconnectsAndSendsTheFullIndex() throws Exception {
		IndexServerFeed feed=feed("full", false, null);
		step(feed);
		step(feed);
		String line=next("INDEX full ");
		assertTrue(line.contains(" full=true "));
		assertEquals(CMIndex.getPrevStats(), line.substring(line.indexOf("files=")));
		feed.sendFullIndex();
		step(feed);
		assertTrue(next("INDEX full ").contains(" full=true "));
		// A loopback server that accepts once and closes, so the first request on the new client
		// fails.
		try (ServerSocket gone=new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			feed.setISClient(new ISRHClient("localhost", gone.getLocalPort()));
			gone.accept().close();
		}
		feed.sendFullIndex();
		step(feed); // the transfer fails
		step(feed);
		step(feed);
		// The full index asked for before the failure still arrives after reconnecting.
		assertTrue(next("INDEX full ").contains(" full=true "));
	}

	@Test
	public void sendsAnEmptyIndexUntilTheIndexChanges() throws Exception {
		IndexServerFeed feed=feed("plain", false, CMIndex.getISForServer());
		step(feed);
		step(feed);
		next("INDEX plain ");
		assertTrue(next("INDEX plain ").contains(" full=false "));
		// A changed index turns the next transfer back into a full one.
		feed.setIndexChanged(true);
		step(feed);
		assertTrue(next("INDEX plain ").contains(" full=true "));
	}

	@Test
	public void changesAreSentAsADeltaWithTheMasterAcl() throws Exception {
		IndexServerFeed feed=feed("delta", true, CMIndex.getISForServer());
		step(feed);
		CMIndex.masterAcl.setHasChanged(true);
		feed.setIndexChanged(true);
		step(feed);
		next("INDEX delta ");
		assertTrue(next("DELTA delta ").endsWith(" changes=1"));
		assertEquals(List.of("MACL admin,staff"), Files.readAllLines(new File(_store, "delta.changes").toPath()));
	}

	@Test
	public void anIndexServerWithoutTheLocalStatsGetsTheFullIndexAgain() throws Exception {
		IndexServerFeed feed=feed("stale", true, CMIndex.getISForServer());
		step(feed);
		next("INDEX stale ");
		for (File f : new File(_store, "stale").listFiles())
			f.delete();
		step(feed);
		assertTrue(next("INDEX stale ").contains(" full=true "));
	}

	@Test
	public void aRunSkipsWhileASendIsInProgress() throws Exception {
		IndexServerFeed feed=feed("busy", false, CMIndex.getISForServer());
		step(feed);
		next("INDEX busy ");
		// Marks a transfer as running, so this step must send nothing and the next line read is
		// the full transfer.
		CMIndex.setSending(true);
		step(feed); // would send an empty index
		CMIndex.setSending(false);
		feed.setIndexChanged(true);
		step(feed);
		assertTrue(next("INDEX busy ").contains(" full=true "));
	}

	@Test
	public void clearStopsScheduling() {
		System.setProperty("sendtoindexserver", "false");
		IndexServerFeed feed=new IndexServerFeed("clear", CMIndex.getIndexFileName(), "test", null, 10);
		feed.clear();
		feed.scheduleNextTimer(); // this feed has no timer: scheduling would throw
	}

	@Test
	public void theMasterAclIsQueuedOnceAndTakenOnce() {
		// The first check clears the flag, so the second adds nothing; takeQueue empties the
		// queue, so a second take is empty.
		CMIndex.masterAcl.setHasChanged(true);
		CMIndex.checkAndAddMACL();
		CMIndex.checkAndAddMACL();
		assertEquals(List.of("MACL admin,staff"), CMIndex.getICT().takeQueue());
		assertEquals(List.of(), CMIndex.getICT().takeQueue());
	}

	@Test
	public void aBrokenConnectionBecomesGenericXcpAndIsClosed() throws Exception {
		try (ServerSocket server=new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			ISRHClient isc=new ISRHClient("localhost", server.getLocalPort());
			// The accepted connection is closed at once, so the STATUS request fails and request
			// closes the client's socket.
			server.accept().close();
			assertThrows(GenericXcp.class, isc::getServerIndexStatus);
			assertFalse(isc.connected());
		}
	}
}
