package nlk.indexer;

import java.io.File;
import java.io.IOException;

import nlk.IndexServer.ISRHClient;
import nlk.IndexServer.IndexServerFeed;
import nlk.resio.PrivServer;
import nlk.util.GeneralUtils;

import org.apache.lucene.analysis.SimpleAnalyzer;
import org.apache.lucene.index.IndexWriter;

/**
 * This server's Lucene index and its feed to the IndexServer.
 */
public class CMIndex {
	public static MasterAcl masterAcl=new MasterAcl();
	private static IndexChangeTracker _ict=new IndexChangeTracker();
	private static IndexServerFeed _isf;
	private static IndexWriter _writer;
	private static boolean _sending=false;
	private static String _prevStats="";

	/**
	 * Synchronized with finishWrite(), so that a first transfer that ends before the feed is kept still
	 * schedules the next one.
	 */
	public static synchronized void startFeed() {
		PrivServer ps=PrivServer.getPrivServer();
		_isf=new IndexServerFeed(ps.getSetting("indexname"), getIndexFileName(), ps.getServerId().toString(), getISForServer(), 10);
	}

	public static String getIndexFileName() {
		return PrivServer.getPrivServer().getSetting("indexdir");
	}

	public static ISRHClient getISForServer() {
		PrivServer ps=PrivServer.getPrivServer();
		return new ISRHClient(ps.getSetting("indexserver.host"), Integer.parseInt(ps.getSetting("indexserver.port")));
	}

	public static boolean getSendDeltas() {
		return "true".equalsIgnoreCase(PrivServer.getPrivServer().getSetting("senddeltas"));
	}

	public static IndexChangeTracker getICT() {
		return _ict;
	}

	public static String getPrevStats() {
		return _prevStats;
	}

	public static boolean isSending() {
		return _sending;
	}

	public static void setSending(boolean sending) {
		_sending=sending;
	}

	public static void checkAndAddMACL() {
		if (masterAcl.hasChanged()) {
			_ict.add("MACL "+PrivServer.getPrivServer().getSetting("masteracl"));
			masterAcl.setHasChanged(false);
		}
	}

	/**
	 * Opens the writer, creating the index when there is none. It holds the directory's lock until finishWrite().
	 */
	public static void startWrite() throws IOException {
		if (_writer==null)
			_writer=new IndexWriter(getIndexFileName(), new SimpleAnalyzer(), IndexWriter.MaxFieldLength.UNLIMITED);
	}

	public static void finalizeIndex(boolean optimize) throws IOException {
		String tag="ICS::CMIndex::finalizeIndex:";
		if (optimize)
			_writer.optimize();
		_writer.commit();
		long bytes=0;
		File[] files=getIndexFiles(getIndexFileName());
		for (File f : files)
			bytes+=f.length();
		_prevStats="files="+files.length+" bytes="+bytes;
		GeneralUtils.log("Index stats: "+_prevStats,tag);
	}

	/**
	 * @return the files of the index in dir, but its lock.
	 */
	public static File[] getIndexFiles(String dir) {
		return new File(dir).listFiles(f -> !f.getName().equals("write.lock"));
	}

	public static boolean poolEmpty() {
		return _writer==null || _writer.numRamDocs()==0;
	}

	/**
	 * Ends a transfer: closes the writer, clears the sending flag and schedules the feed's next transfer.
	 */
	public static synchronized void finishWrite() {
		String tag="ICS::CMIndex::finishWrite:";
		if (_writer!=null) {
			try {
				_writer.close();
			} catch (IOException ioe) {
				GeneralUtils.log("Could not close the index writer: "+ioe,tag);
			}
			_writer=null;
		}
		_sending=false;
		if (_isf!=null)
			_isf.scheduleNextTimer();
	}
}
