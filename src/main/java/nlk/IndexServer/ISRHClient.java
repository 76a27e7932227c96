/*
 * Holds one socket to an IndexServer address and runs every exchange through request, which writes
 * a UTF request name and an optional body, flushes, and reads one UTF reply. The two sendIndex
 * overloads frame a full or empty index, or the queued changes, and always end with
 * CMIndex.finishWrite. STATS and STATUS go through query, which turns an IOException into
 * GenericXcp. A failure closes the socket, so connected() turns false and the next init opens
 * fresh streams.
 */
package nlk.IndexServer;

import edu.uwf.exception.GenericXcp;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.util.List;

import nlk.indexer.CMIndex;
import nlk.indexer.IndexChangeTracker;
import nlk.util.GeneralUtils;

/**
 * Client of an IndexServer over one socket. A request that fails closes the socket, so that the feed reconnects.
 */
public class ISRHClient {
	/**
	 * Kept for every init; getHostString returns the host as it was passed, and the Socket
	 * constructor resolves it again.
	 */
	public InetSocketAddress _indexServerId;
	/**
	 * Null until a connect succeeds; init replaces the socket and both streams together.
	 */
	private Socket _socket;
	private DataInputStream _in;
	private DataOutputStream _out;

	/**
	 * Writes a request's fields after its name and before the flush; a query passes an empty body.
	 */
	private interface Body {
		void write() throws IOException;
	}

	public ISRHClient(String host, int port) {
		_indexServerId=new InetSocketAddress(host, port);
		init();
	}

	/**
	 * A failed connect is only logged and leaves the socket null or closed, so connected() stays
	 * false and a later init tries again.
	 */
	public void init() {
		String tag="ICS::ISRHClient::init:";
		if (connected())
			return;
		try {
			_socket=new Socket(_indexServerId.getHostString(), _indexServerId.getPort());
			// Buffered, so nothing reaches the server until request flushes.
			_in=new DataInputStream(new BufferedInputStream(_socket.getInputStream()));
			_out=new DataOutputStream(new BufferedOutputStream(_socket.getOutputStream()));
			GeneralUtils.log("Connected to IndexServer "+_indexServerId,tag);
		} catch (IOException ioe) {
			GeneralUtils.log("Could not connect to IndexServer "+_indexServerId+": "+ioe,tag);
		}
	}

	public boolean connected() {
		return _socket!=null && !_socket.isClosed();
	}

	/**
	 * Sends the files of the index in dir when sendFullIndex is set, else an empty index.
	 */
	public void sendIndex(String name, String dir, boolean sendFullIndex, String sid, boolean fullBroadcast) throws IOException {
		try {
			// An empty index still sends a count of 0 and no file data.
			File[] files=sendFullIndex ? CMIndex.getIndexFiles(dir) : new File[0];
			request("INDEX", () -> {
				_out.writeUTF(name);
				_out.writeUTF(sid);
				_out.writeBoolean(sendFullIndex);
				_out.writeBoolean(fullBroadcast);
				_out.writeInt(files.length);
				for (File f : files) {
					_out.writeUTF(f.getName());
					_out.writeLong(f.length());
					Files.copy(f.toPath(), _out);
				}
			});
		} finally {
			// Runs even if listing or the request throws, so the writer is closed, the sending
			// flag cleared and the next transfer scheduled either way.
			CMIndex.finishWrite();
		}
	}

	/**
	 * Sends the changes queued in ict.
	 */
	public void sendIndex(String name, String dir, boolean sendFullIndex, String sid, IndexChangeTracker ict, boolean fullBroadcast) throws IOException {
		try {
			// Taken before the request, so the changes move to ict's sent queue whether or not the
			// send succeeds.
			List<String> changes=ict.takeQueue();
			request("DELTA", () -> {
				_out.writeUTF(name);
				_out.writeUTF(sid);
				// Unlike INDEX, this frame has no full flag: name, sid, broadcast, count, then
				// that many changes.
				_out.writeBoolean(fullBroadcast);
				_out.writeInt(changes.size());
				for (String change : changes)
					_out.writeUTF(change);
			});
		} finally {
			CMIndex.finishWrite();
		}
	}

	public String getStatsFor() throws GenericXcp {
		return query("STATS");
	}

	public String getServerIndexStatus() throws GenericXcp {
		return query("STATUS");
	}

	private String query(String request) throws GenericXcp {
		try {
			// A query is only the request name and one reply string.
			return request(request, () -> {});
		} catch (IOException ioe) {
			// By this point request has already closed the socket.
			throw new GenericXcp(request+" from IndexServer "+_indexServerId+" failed: "+ioe);
		}
	}

	/**
	 * Blocks until one reply arrives. Closing the socket on any IOException means a half-written
	 * request is never followed by another on the same stream.
	 */
	private String request(String request, Body body) throws IOException {
		String tag="ICS::ISRHClient::request:";
		try {
			_out.writeUTF(request);
			body.write();
			_out.flush();
			String reply=_in.readUTF();
			GeneralUtils.log(request+" answered "+reply,tag);
			return reply;
		} catch (IOException ioe) {
			_socket.close();
			throw ioe;
		}
	}
}
