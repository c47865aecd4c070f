// Stand-in for the kdmServer daemon that KDMConnect and KDMController talk to on 127.0.0.1:5001:
// frames of an 8-digit decimal byte length then UTF-8 XML, many on one connection. It lists the
// titles of a folder (each regular file is one title: its name, then its uuid on the first line
// and its duration in seconds on the second). It verifies no licence, so it refuses every SETKDM
// and every PLAY, and as nothing then plays, PAUSE, RESUME and STOP are refused and the state is
// FREE.
package com.sellania.player.stubs;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Accepts connections on a fixed port in one daemon thread and serves each client on its own
 * daemon thread, answering frames in order until the client closes; close ends the listener and
 * every client still open. answer() records each cmd and switches on it, replying with the name in
 * lowercase, and unknown commands get error 200. SERVERUPDATE only checks that the url names a
 * readable local file. GETMOVIELIST sorts files by path and skips entries that are not regular
 * files or cannot be read, and a missing folder gives error 102.
 */
public class KdmDaemonStub implements Closeable {
	public static final String PLATFORM = System.getProperty("os.name");
	public static final String VERSION = "1.2.3";
	private static final String XML = "<?xml version=\"1.0\" encoding=\"utf-8\" ?>";

	private final ServerSocket server = new ServerSocket();
	private final List<Socket> clients = Collections.synchronizedList(new ArrayList<Socket>());
	/** Every command received, in order. */
	public final List<String> commands = Collections.synchronizedList(new ArrayList<String>());

	public KdmDaemonStub() throws IOException {
		server.setReuseAddress(true);
		server.bind(new InetSocketAddress("127.0.0.1", 5001));
		start(new Runnable() {
			public void run() {
				try {
					while (true) {
						final Socket socket = server.accept();
						clients.add(socket);
						start(new Runnable() {
							public void run() {
								serve(socket);
							}
						});
					}
				} catch (IOException e) {
					// closed
				}
			}
		});
	}

	private static void start(Runnable runnable) {
		Thread thread = new Thread(runnable, "kdmServer");
		thread.setDaemon(true);
		thread.start();
	}

	private void serve(Socket socket) {
		try {
			DataInputStream in = new DataInputStream(socket.getInputStream());
			OutputStream out = socket.getOutputStream();
			byte[] head = new byte[8];
			while (true) {
				in.readFully(head);
				byte[] body = new byte[Integer.parseInt(new String(head, StandardCharsets.US_ASCII))];
				in.readFully(body);
				byte[] reply = answer(new String(body, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
				out.write(String.format("%08d", reply.length).getBytes(StandardCharsets.US_ASCII));
				out.write(reply);
				out.flush();
			}
		} catch (IOException e) {
			// the client closed, often with a reset
		} finally {
			clients.remove(socket);
			try {
				socket.close();
			} catch (IOException e) {
			}
		}
	}

	private static String between(String text, String begin, String end) {
		int b = text.indexOf(begin);
		int e = b < 0 ? -1 : text.indexOf(end, b + begin.length());
		return e < 0 ? "" : text.substring(b + begin.length(), e);
	}

	private static String reply(String cmd, String status, String attrs, String body) {
		return XML + "<response cmd=\"" + cmd + "\" status=\"" + status + "\"" + attrs + ">" + body + "</response>";
	}

	private static String ok(String cmd) {
		return reply(cmd, "OK", "", "");
	}

	private static String error(String cmd, int code) {
		return reply(cmd, "ERROR", "", "<error>" + code + "</error>");
	}

	String answer(String request) {
		String cmd = between(request, "cmd=\"", "\"");
		commands.add(cmd);
		String name = cmd.toLowerCase();
		switch (cmd) {
		case "INIT":
			return reply(name, "OK", " type=\"2\"", "<errno>0</errno>");
		case "REGISTER":
		case "RECOVER":
		case "UNINIT":
		case "TAKEEFFECT":
		case "SETCERT":
		case "GETLOG":
			return ok(name);
		case "GETSERVERVERSION":
			return reply(name, "OK", "", "<platform>" + PLATFORM + "</platform><version>" + VERSION + "</version>");
		case "SERVERUPDATE":
			return new File(between(request, "<url>", "</url>")).canRead() ? ok(name) : error(name, 106);
		case "GETMOVIELIST":
			return movieList(name, new File(between(request, "<path>", "</path>")));
		case "SETKDM":
			return error(name, 124);
		case "PLAY":
			return error(name, 122);
		case "PAUSE":
			return error(name, 116);
		case "RESUME":
			return error(name, 117);
		case "STOP":
			return error(name, 119);
		case "GETPLAYBACKSTATUS":
			return reply(name, "OK", " state=\"FREE\" isBuffering=\"FALSE\"", "");
		default:
			return error(name, 200);
		}
	}

	private static String movieList(String name, File dir) {
		File[] files = dir.listFiles();
		if (files == null) {
			return error(name, 102);
		}
		Arrays.sort(files);
		StringBuilder list = new StringBuilder();
		for (File file : files) {
			if (!file.isFile()) {
				continue;
			}
			String uuid = "", duration = "0";
			try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
				String line = reader.readLine();
				if (line != null) {
					uuid = line;
					line = reader.readLine();
					duration = line != null ? line.trim() : duration;
				}
			} catch (IOException e) {
				continue;
			}
			list.append("<movie><uuid>").append(uuid).append("</uuid><name>").append(file.getName())
					.append("</name><duration>").append(duration)
					.append("</duration><resume>FALSE</resume><resource>TRUE</resource>")
					.append("<protect><authorize><after></after><before></before><count>0</count></authorize></protect></movie>");
		}
		return reply(name, "OK", "", "<movielist>" + list + "</movielist>");
	}

	@Override
	public void close() throws IOException {
		server.close();
		synchronized (clients) {
			for (Socket socket : clients) {
				socket.close();
			}
		}
	}
}
