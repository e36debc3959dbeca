package com.dorbero.nc2600;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the firmware server behind Config.VER_URL, on 127.0.0.1. A POST with ?SN= answers
 * a JSON array of one object: the version of its newest firmware, the checksum it states for the
 * image (the sum of the image's bytes unless set otherwise) and the URL of the image, which a GET
 * sends with its Content-Length, or in chunks without one when chunked is set.
 */
public class FirmwareServer {
	private final String version;
	private final byte[] image;
	public long checksum;
	public boolean chunked;
	private final HttpServer server;

	public FirmwareServer(String version, byte[] image) throws IOException {
		this.version = version;
		this.image = image;
		for (byte b : image) {
			checksum += b & 0xff;
		}
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	/** The setting for Config.VER_URL. */
	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/?SN=";
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String query = exchange.getRequestURI().getQuery();
		byte[] body;
		if ("POST".equals(exchange.getRequestMethod()) && query != null && query.startsWith("SN=")) {
			String download = "http://127.0.0.1:" + server.getAddress().getPort() + "/update.bin";
			body = String.format("[{\"version\":\"%s\",\"checksum\":%d,\"download_url\":\"%s\"}]", version, checksum, download)
					.getBytes(StandardCharsets.UTF_8);
		} else if ("GET".equals(exchange.getRequestMethod()) && "/update.bin".equals(exchange.getRequestURI().getPath())) {
			body = image;
		} else {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		exchange.sendResponseHeaders(200, chunked ? 0 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
