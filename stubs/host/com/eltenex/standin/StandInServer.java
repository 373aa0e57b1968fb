/*
 * Stand-in for the vendor's servers (report server, satellite list and transponder servers,
 * update server), which can't be had. Host-side only, not part of the app.
 *
 * Listens on 127.0.0.1:80 (the port of the code's http:// URLs); the JVM's hosts file
 * (-Djdk.net.hosts.file=stubs/hosts) points the code's host names at this machine, so the URLs
 * stay as the code has them. Every GET is answered from the file stubs/data/<path of the URL>,
 * whatever the host (404 when there is none). Every POST is kept (method, path, body) and
 * answered with "{}"; a run reads them back with received(), or from the files in the
 * received folder when one is given.
 *
 * Usage in a test:   StandInServer server = StandInServer.start(); ... server.received() ...
 *                    server.stop();
 * Alone, next to the app:  java StandInServer.java [data folder] [received folder]
 */
package com.eltenex.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

public class StandInServer {
	public static final int PORT = 80;

	/** One request the server received with a body (a report upload). */
	public static class Received {
		public final String method;
		public final String path;
		public final String contentType;
		public final String body;

		Received(String method, String path, String contentType, String body) {
			this.method = method;
			this.path = path;
			this.contentType = contentType;
			this.body = body;
		}

		@Override
		public String toString() {
			return method + " " + path + " " + body;
		}
	}

	private final Path dataDir;
	private final Path receivedDir;
	private final List<Received> received = new ArrayList<>();
	private HttpServer server;

	public StandInServer(Path dataDir, Path receivedDir) {
		this.dataDir = dataDir.toAbsolutePath().normalize();
		this.receivedDir = receivedDir;
	}

	/** Starts a server on 127.0.0.1:80 serving stubs/data, keeping received POSTs in memory. */
	public static StandInServer start() throws IOException {
		return new StandInServer(Paths.get("stubs", "data"), null).listen(PORT);
	}

	public StandInServer listen(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.start();
		return this;
	}

	public void stop() {
		server.stop(0);
	}

	/** The POSTs received so far, oldest first. */
	public synchronized List<Received> received() {
		return new ArrayList<>(received);
	}

	public synchronized void clearReceived() {
		received.clear();
	}

	private void handle(HttpExchange exchange) throws IOException {
		String method = exchange.getRequestMethod();
		String path = exchange.getRequestURI().getPath();
		if ("POST".equals(method) || "PUT".equals(method)) {
			String body;
			try (InputStream in = exchange.getRequestBody()) {
				body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			}
			keep(new Received(method, path, exchange.getRequestHeaders().getFirst("Content-Type"), body));
			answer(exchange, 200, "application/json", "{}".getBytes(StandardCharsets.UTF_8));
			return;
		}
		Path file = dataDir.resolve(path.replaceFirst("^/+", "")).normalize();
		if (!file.startsWith(dataDir) || !Files.isRegularFile(file)) {
			answer(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
			return;
		}
		answer(exchange, 200, contentType(file.toString()), Files.readAllBytes(file));
	}

	private synchronized void keep(Received r) throws IOException {
		received.add(r);
		if (receivedDir != null) {
			Files.createDirectories(receivedDir);
			String name = String.format("%03d%s.txt", received.size(), r.path.replaceAll("[^A-Za-z0-9.]+", "_"));
			Files.write(receivedDir.resolve(name), r.body.getBytes(StandardCharsets.UTF_8));
		}
	}

	private static String contentType(String name) {
		if (name.endsWith(".json")) return "application/json; charset=utf-8";
		if (name.endsWith(".html")) return "text/html; charset=utf-8";
		if (name.endsWith(".apk")) return "application/vnd.android.package-archive";
		return "text/plain; charset=utf-8";
	}

	private static void answer(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	public static void main(String[] args) throws IOException {
		Path data = Paths.get(args.length > 0 ? args[0] : "stubs/data");
		Path receivedDir = args.length > 1 ? Paths.get(args[1]) : null;
		new StandInServer(data, receivedDir).listen(PORT);
		System.out.println("stand-in servers on 127.0.0.1:" + PORT + ", data " + data.toAbsolutePath());
	}
}
