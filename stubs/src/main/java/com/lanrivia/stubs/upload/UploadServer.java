// Stand-in for the usage upload server (not available): a small HTTP server on this machine.
// A GET (the upload job's ping) gets 200. A POST of usage data is checked against its X-Signature
// (the MD5 of the body in hex), kept, printed with its headers and answered 200, or 400 when the
// signature doesn't match. Run: java -cp stubs/target/classes com.lanrivia.stubs.upload.UploadServer PORT
package com.lanrivia.stubs.upload;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class UploadServer extends Thread {
	private static final String[] PRINTED_HEADERS = {"X-MachineID", "X-OSName", "X-EclipseVersion", "X-ProfilerVersion", "X-Signature"};

	/** One accepted upload: its request headers (names in lower case) and its body. */
	public static final class Upload {
		public final Map<String, String> headers;
		public final String body;

		Upload(Map<String, String> headers, String body) {
			this.headers = headers;
			this.body = body;
		}
	}

	private final ServerSocket serverSocket;
	private final List<Upload> uploads = Collections.synchronizedList(new ArrayList<Upload>());

	public UploadServer(int port) throws IOException {
		super("Usage upload server");
		serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		setDaemon(true);
	}

	public static void main(String[] args) throws Exception {
		UploadServer server = new UploadServer(Integer.parseInt(args[0]));
		System.out.println("Usage upload server listening on http://localhost:" + server.serverSocket.getLocalPort() + "/");
		server.run();
	}

	public List<Upload> getUploads() {
		return uploads;
	}

	public void close() throws IOException {
		serverSocket.close();
	}

	public void run() {
		while (!serverSocket.isClosed()) {
			try (Socket socket = serverSocket.accept()) {
				handle(socket.getInputStream(), socket.getOutputStream());
			} catch (IOException e) {
				if (!serverSocket.isClosed()) {
					System.err.println("Upload server: " + e);
				}
			}
		}
	}

	private void handle(InputStream in, OutputStream out) throws IOException {
		String requestLine = readLine(in);
		Map<String, String> headers = new TreeMap<String, String>();
		for (String line = readLine(in); line.length() > 0; line = readLine(in)) {
			int colon = line.indexOf(':');
			if (colon > 0) {
				headers.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
			}
		}
		if (!requestLine.startsWith("POST ")) {
			respond(out, 200, "OK", "ready");
			return;
		}
		byte[] body = in.readNBytes(Integer.parseInt(headers.getOrDefault("content-length", "0")));
		String signature = md5(body);
		if (!signature.equals(headers.get("x-signature"))) {
			System.out.println("Refused an upload: X-Signature " + headers.get("x-signature") + ", body MD5 " + signature);
			respond(out, 400, "Bad Request", "signature mismatch");
			return;
		}
		Upload upload = new Upload(headers, new String(body, StandardCharsets.UTF_8));
		uploads.add(upload);
		StringBuilder report = new StringBuilder("Upload received:\n");
		for (String name : PRINTED_HEADERS) {
			report.append(name).append(": ").append(headers.get(name.toLowerCase())).append('\n');
		}
		System.out.println(report.append(upload.body));
		respond(out, 200, "OK", "thank you");
	}

	private static String md5(byte[] data) {
		try {
			return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(data));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		for (int c = in.read(); c != -1 && c != '\n'; c = in.read()) {
			if (c != '\r') {
				line.write(c);
			}
		}
		return line.toString(StandardCharsets.ISO_8859_1);
	}

	private static void respond(OutputStream out, int code, String reason, String text) throws IOException {
		byte[] body = text.getBytes(StandardCharsets.UTF_8);
		out.write(("HTTP/1.1 " + code + " " + reason + "\r\nContent-Type: text/plain\r\nContent-Length: " + body.length
				+ "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
		out.write(body);
		out.flush();
	}
}
