// Stand-in for MapOSM's context and message server, which is not part of this project.
// Run: java stubs/ContextServer.java < stubs/session.txt
// Listens on 12011 (context readings) and 12012 (messages), takes one connection on each, then
// relays standard input line by line: "c 1&2" sends the record "1&2" to port 12011 with nothing
// between records, "m Bob|Move|to|B" sends "Bob|Move|to|B" and a newline to port 12012. At the
// end of its input it closes both connections.

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public class ContextServer {
	public static void main(String[] args) throws Exception {
		try (ServerSocket contextServer = new ServerSocket(12011);
				ServerSocket messageServer = new ServerSocket(12012);
				Socket context = contextServer.accept();
				Socket messages = messageServer.accept()) {
			BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
			String line;
			while ((line = in.readLine()) != null) {
				if (line.startsWith("c ")) {
					send(context.getOutputStream(), line.substring(2));
				} else if (line.startsWith("m ")) {
					send(messages.getOutputStream(), line.substring(2) + "\n");
				}
			}
		}
	}

	private static void send(OutputStream out, String text) throws Exception {
		out.write(text.getBytes(StandardCharsets.UTF_8));
		out.flush();
	}
}
