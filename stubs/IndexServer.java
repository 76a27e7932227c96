/*
 * Stand-in for the IndexServer, which is another program: it lets the feed run against a real socket.
 * Run: java stubs/IndexServer.java PORT STORE. It listens on loopback, a thread a connection.
 * A full INDEX replaces STORE/<name>/ with the files received; one that is not full stores nothing.
 * DELTA appends each change as a line to STORE/<name>.changes.
 * STATS and STATUS answer with the stats of STORE/<name>/ for the index this connection sent last.
 */
import java.io.*;
import java.net.*;
import java.nio.file.*;

public class IndexServer {
	public static void main(String[] args) throws IOException {
		File store=new File(args[1]);
		store.mkdirs();
		try (ServerSocket server=new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress())) {
			System.out.println("IndexServer stand-in on "+server.getLocalSocketAddress()+", store "+store);
			while (true) {
				Socket socket=server.accept();
				new Thread(() -> serve(socket, store)).start();
			}
		}
	}

	static void serve(Socket socket, File store) {
		String last=null;
		try (socket; DataInputStream in=new DataInputStream(new BufferedInputStream(socket.getInputStream()));
				DataOutputStream out=new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()))) {
			while (true) {
				String request=in.readUTF();
				String reply="OK";
				if (request.equals("INDEX")) {
					String name=in.readUTF(), sid=in.readUTF();
					boolean full=in.readBoolean(), broadcast=in.readBoolean();
					int count=in.readInt();
					File dir=new File(store, name);
					if (full) {
						dir.mkdirs();
						for (File old : dir.listFiles())
							old.delete();
					}
					for (int i=0; i<count; i++) {
						String file=in.readUTF();
						byte[] data=in.readNBytes((int) in.readLong());
						if (full)
							Files.write(new File(dir, file).toPath(), data);
					}
					last=name;
					System.out.println("INDEX "+name+" sid="+sid+" full="+full+" broadcast="+broadcast+" "+stats(dir));
				} else if (request.equals("DELTA")) {
					String name=in.readUTF(), sid=in.readUTF();
					boolean broadcast=in.readBoolean();
					int count=in.readInt();
					try (PrintWriter changes=new PrintWriter(new FileWriter(new File(store, name+".changes"), true))) {
						for (int i=0; i<count; i++)
							changes.println(in.readUTF());
					}
					last=name;
					System.out.println("DELTA "+name+" sid="+sid+" broadcast="+broadcast+" changes="+count);
				} else if (last==null) {
					reply="none";
				} else if (request.equals("STATS")) {
					reply=stats(new File(store, last));
				} else {
					reply="index "+last+" "+stats(new File(store, last));
				}
				out.writeUTF(reply);
				out.flush();
			}
		} catch (IOException closed) {
			// The feed closed the connection, or broke it.
		}
	}

	/** files=N bytes=M over the files of dir but write.lock, as the feed reports its own index. */
	static String stats(File dir) {
		int files=0;
		long bytes=0;
		File[] all=dir.listFiles();
		for (File f : all==null ? new File[0] : all) {
			if (!f.getName().equals("write.lock")) {
				files++;
				bytes+=f.length();
			}
		}
		return "files="+files+" bytes="+bytes;
	}
}
