package nlk.resio;

import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.rmi.server.UID;

import nlk.indexer.CMIndex;

/**
 * The server: its settings are the system properties, loaded at start from the file named by the first argument.
 */
public class PrivServer {
	private static final PrivServer _privServer=new PrivServer();
	private final UID _serverId=new UID();

	public static PrivServer getPrivServer() {
		return _privServer;
	}

	public UID getServerId() {
		return _serverId;
	}

	public String getSetting(String name) {
		return System.getProperty(name);
	}

	public static void main(String[] args) throws IOException {
		if (args.length>0) {
			try (Reader settings=new FileReader(args[0])) {
				System.getProperties().load(settings);
			}
		}
		CMIndex.startFeed();
	}
}
