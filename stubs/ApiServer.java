/*
 * Stand-in for the monitoring API server, which this machine lacks. It serves the two calls the
 * SDK makes (ApiService) on loopback only:
 *   POST /push_monitoring_info  prints each JSON batch of events, appends it as a line to the
 *                               store file and answers 200 with the number of batches stored;
 *   GET  /get_time              answers this machine's current time in epoch milliseconds.
 * Run: java stubs/ApiServer.java [port, default 8080] [store file, default received-events.jsonl]
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;

public class ApiServer {

	private static int batches;

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		Path store = Paths.get(args.length > 1 ? args[1] : "received-events.jsonl");
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/push_monitoring_info", exchange -> {
			if (!"POST".equals(exchange.getRequestMethod())) {
				answer(exchange, 405, "");
				return;
			}
			String batch = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			int stored;
			synchronized (ApiServer.class) {
				Files.writeString(store, batch + System.lineSeparator(), StandardOpenOption.CREATE,
						StandardOpenOption.APPEND);
				stored = ++batches;
			}
			System.out.println("batch " + stored + ": " + batch);
			answer(exchange, 200, "{\"batches\":" + stored + "}");
		});
		server.createContext("/get_time", exchange -> answer(exchange, 200, String.valueOf(System.currentTimeMillis())));
		server.start();
		System.out.println("API server stand-in on http://127.0.0.1:" + port + "/, storing batches in " + store);
	}

	private static void answer(HttpExchange exchange, int status, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}
}
