/*
 * Stand-in for the SensorLog upload server (http://sensorlog.example/upload), which can't be had
 * here. It takes UploaderService's form-encoded POSTs, stores each log under a folder and keeps
 * one record per device id (in memory, for as long as it runs): a device's first upload is
 * answered with a new record id, each later one with the negated id of the same record.
 * Run: java stubs/UploadServer.java <port> <folder>
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class UploadServer {
	private final Map<String, Long> records = new HashMap<>();
	private final File folder;

	UploadServer(File folder) {
		this.folder = folder;
	}

	/** Starts the server on the port (0 for a free one) of this machine's loopback address. */
	public static HttpServer start(int port, File folder) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		UploadServer uploads = new UploadServer(folder);
		server.createContext("/", uploads::handle);
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		HttpServer server = start(Integer.parseInt(args[0]), new File(args[1]));
		System.out.println("Upload server on http://localhost:" + server.getAddress().getPort() + "/upload");
	}

	private void handle(HttpExchange exchange) throws IOException {
		Map<String, String> form = new HashMap<>();
		for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		String data = form.remove("data");
		if (!"POST".equals(exchange.getRequestMethod()) || data == null || form.get("filename") == null) {
			answer(exchange, 400, "no log data");
			return;
		}
		long answer;
		File dir;
		synchronized (records) {
			String device = form.getOrDefault("device", "");
			Long record = records.get(device);
			answer = record == null ? records.size() + 1 : -record;
			if (record == null)
				records.put(device, answer);
			dir = new File(folder, String.valueOf(Math.abs(answer)));
		}
		dir.mkdirs();
		String name = new File(form.get("filename")).getName();
		try (OutputStream out = new FileOutputStream(new File(dir, name))) {
			out.write(data.getBytes(StandardCharsets.UTF_8));
		}
		Properties details = new Properties();
		details.putAll(form);
		try (OutputStream out = new FileOutputStream(new File(dir, name + ".properties"))) {
			details.store(out, null);
		}
		answer(exchange, 200, String.valueOf(answer));
	}

	private static void answer(HttpExchange exchange, int code, String text) throws IOException {
		byte[] body = text.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(code, body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}
}
