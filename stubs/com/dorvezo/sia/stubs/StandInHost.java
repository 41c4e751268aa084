/*
 * STAND-IN: a small HTTP host on localhost that stands in for the podcast, download and radio
 * servers the playlists name (http://localhost:8089/...). It serves the files of its folder
 * stubs/host (the feed and its audio files), a live /stream of audio bytes, and the Shoutcast
 * status page /7.html computed from its own state. The start example and the tests run it.
 */
package com.dorvezo.sia.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class StandInHost {
	/** The port the resource URLs name. */
	public static final int PORT = 8089;
	/** The served folder, relative to the working directory (the project root under Maven). */
	static final String FOLDER = "stubs/host";
	/** The file whose bytes /stream sends over and over. */
	static final String STREAM_FILE = "stream.mp3";
	/** How often /stream sends the next piece of audio. */
	private static final int STREAM_TICK_MILLIS = 100;

	private final int port;
	private final File folder = new File(FOLDER);
	/** The open /stream connections and the address of each listener. */
	private final Map<HttpExchange, String> listeners = new ConcurrentHashMap<HttpExchange, String>();
	private HttpServer server;
	private ExecutorService executor;
	private volatile boolean running;
	private int peakListeners;
	private volatile int maxListeners = 32;
	/** In kbit/s; /stream sends audio at this rate. stream.mp3 is 32 kbit/s. */
	private volatile int bitrate = 32;
	private volatile String songTitle = "Stand-in radio";

	public StandInHost(int port) {
		this.port = port;
	}

	public synchronized void start() throws IOException {
		server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		executor = Executors.newCachedThreadPool();
		server.setExecutor(executor);
		server.createContext("/", this::handle);
		listeners.clear();
		peakListeners = 0;
		running = true;
		server.start();
	}

	/** Stops the host and ends every open stream. */
	public synchronized void stop() {
		running = false;
		if (server != null) {
			server.stop(0);
			executor.shutdownNow();
			server = null;
		}
	}

	public void setMaxListeners(int maxListeners) {
		this.maxListeners = maxListeners;
	}

	public void setBitrate(int bitrate) {
		this.bitrate = bitrate;
	}

	public void setSongTitle(String songTitle) {
		this.songTitle = songTitle;
	}

	private void handle(HttpExchange exchange) throws IOException {
		try {
			String path = exchange.getRequestURI().getPath();
			if (!"GET".equals(exchange.getRequestMethod())) {
				send(exchange, 405, "text/plain", new byte[0]);
			} else if ("/stream".equals(path)) {
				stream(exchange);
			} else if ("/7.html".equals(path)) {
				send(exchange, 200, "text/html", statusPage().getBytes(StandardCharsets.UTF_8));
			} else {
				serveFile(exchange, path.substring(1));
			}
		} finally {
			exchange.close();
		}
	}

	/**
	 * The Shoutcast status line: current listeners, stream status (1 while the stream's source file
	 * is there), peak, max, unique listener addresses, bitrate, song title.
	 */
	private String statusPage() {
		int current;
		int peak;
		int unique;
		synchronized (this) {
			current = listeners.size();
			peak = peakListeners;
			unique = new HashSet<String>(listeners.values()).size();
		}
		int status = new File(folder, STREAM_FILE).isFile() ? 1 : 0;
		return "<html><body>" + current + "," + status + "," + peak + "," + maxListeners + "," + unique + ","
				+ bitrate + "," + songTitle + "</body></html>";
	}

	private void serveFile(HttpExchange exchange, String name) throws IOException {
		File file = new File(folder, name);
		if (name.length() == 0 || name.contains("..") || !file.isFile()) {
			send(exchange, 404, "text/plain", ("Not found: /" + name).getBytes(StandardCharsets.UTF_8));
			return;
		}
		send(exchange, 200, contentType(name), Files.readAllBytes(file.toPath()));
	}

	private static String contentType(String name) {
		if (name.endsWith(".mp3")) {
			return "audio/mpeg";
		} else if (name.endsWith(".wav")) {
			return "audio/wav";
		} else if (name.endsWith(".xml")) {
			return "application/rss+xml";
		} else if (name.endsWith(".html")) {
			return "text/html";
		} else if (name.endsWith(".png")) {
			return "image/png";
		}
		return "application/octet-stream";
	}

	private static void send(HttpExchange exchange, int code, String contentType, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", contentType);
		exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		if (body.length > 0) {
			OutputStream out = exchange.getResponseBody();
			out.write(body);
			out.close();
		}
	}

	/**
	 * Sends the stream file's bytes in a loop at the bitrate until the client closes or the host
	 * stops. The connection counts as a listener while it is open; a closed client is noticed at
	 * the next write, within a tick or two.
	 */
	private void stream(HttpExchange exchange) throws IOException {
		File file = new File(folder, STREAM_FILE);
		if (!file.isFile()) {
			send(exchange, 404, "text/plain", ("Not found: /" + STREAM_FILE).getBytes(StandardCharsets.UTF_8));
			return;
		}
		byte[] audio = Files.readAllBytes(file.toPath());
		exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
		exchange.sendResponseHeaders(200, 0);
		// Every connection is admitted here and maxListeners only appears on the status page,
		// whereas a Shoutcast server turns new listeners away once it is full.
		synchronized (this) {
			listeners.put(exchange, exchange.getRemoteAddress().getAddress().getHostAddress());
			peakListeners = Math.max(peakListeners, listeners.size());
		}
		OutputStream out = exchange.getResponseBody();
		try {
			int position = 0;
			while (running) {
				int left = Math.max(1, bitrate * 1000 / 8 * STREAM_TICK_MILLIS / 1000);
				while (left > 0) {
					int count = Math.min(left, audio.length - position);
					out.write(audio, position, count);
					position = (position + count) % audio.length;
					left -= count;
				}
				out.flush();
				Thread.sleep(STREAM_TICK_MILLIS);
			}
		} catch (IOException e) {
			// the client closed the stream
		} catch (InterruptedException e) {
			// the host is stopping
			Thread.currentThread().interrupt();
		} finally {
			listeners.remove(exchange);
		}
	}
}
