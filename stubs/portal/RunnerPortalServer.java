// Stand-in for the runner portal server (remote races, messages, store, purchases, previews, downloads).
// Its state comes from one JSON file (portal-data.json) and lives in memory; submissions are kept in memory.
package portal;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RunnerPortalServer {

	static class PortalData {
		List<Map<String, String>> races = new ArrayList<>();
		List<Map<String, String>> registrations = new ArrayList<>();
		Map<String, List<String>> purchases = new HashMap<>();
		List<String> linked = new ArrayList<>();
		List<Map<String, String>> products = new ArrayList<>();
		List<Map<String, String>> messages = new ArrayList<>();
		Map<String, List<String>> previews = new HashMap<>();
	}

	private final Gson gson = new Gson();
	private final PortalData data;
	private final File archiveDir;
	// "raceId/accessKey" -> finish time
	private final Map<String, String> finishTimes = new HashMap<>();
	private HttpServer server;
	private int port;

	public RunnerPortalServer(File dataFile, File archiveDir) throws IOException {
		try (Reader reader = new FileReader(dataFile, StandardCharsets.UTF_8)) {
			data = gson.fromJson(reader, PortalData.class);
		}
		this.archiveDir = archiveDir;
	}

	public int start(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.start();
		this.port = server.getAddress().getPort();
		return this.port;
	}

	public String getBaseURL() {
		return "http://127.0.0.1:" + port;
	}

	public void stop() {
		server.stop(0);
	}

	private synchronized void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Map<String, String> params = new HashMap<>();
		parseForm(exchange.getRequestURI().getRawQuery(), params);
		try (InputStream in = exchange.getRequestBody()) {
			parseForm(new String(in.readAllBytes(), StandardCharsets.UTF_8), params);
		}
		String raceId = params.get("raceId");
		String accessKey = params.get("accessKey");

		if (path.equals("/remoteraces/getRemoteRaceList.php")) {
			send(exchange, 200, "application/json", gson.toJson(data.races));
		} else if (path.equals("/remoteraces/getAccessKeyForCurrentUser.php")) {
			String key = "not found";
			for (Map<String, String> registration : data.registrations) {
				if (registration.get("raceId").equals(raceId) && registration.get("uuid").equals(params.get("uuid"))) {
					key = registration.get("accessKey");
				}
			}
			send(exchange, 200, "text/plain", key);
		} else if (path.equals("/remoteraces/validateRemoteRunner.php")) {
			String answer = "invalid";
			if (isRegistered(raceId, accessKey)) {
				answer = finishTimes.containsKey(raceId + "/" + accessKey) ? "invalid - race already completed" : "valid";
			}
			send(exchange, 200, "text/plain", answer);
		} else if (path.equals("/remoteraces/submitRemoteRunnerFinishTime.php")) {
			String answer = "invalid";
			if (isRegistered(raceId, accessKey) && params.get("finishTime") != null) {
				finishTimes.put(raceId + "/" + accessKey, params.get("finishTime"));
				answer = "valid";
			}
			send(exchange, 200, "text/plain", answer);
		} else if (path.equals("/messageDetails.php")) {
			Map<String, Object> details = new HashMap<>();
			details.put("messageDetails", data.messages);
			send(exchange, 200, "application/json", gson.toJson(details));
		} else if (path.equals("/purchasedlist")) {
			List<String> bought = data.purchases.get(params.get("uuid"));
			send(exchange, 200, "application/json", gson.toJson(bought != null ? bought : new ArrayList<String>()));
		} else if (path.equals("/islinked")) {
			send(exchange, 200, "text/plain", String.valueOf(data.linked.contains(params.get("uuid"))));
		} else if (path.equals("/store/products")) {
			send(exchange, 200, "application/json", gson.toJson(data.products));
		} else if (path.startsWith("/merch/") && path.endsWith(".php")
				&& data.previews.containsKey(path.substring(7, path.length() - 4))) {
			send(exchange, 200, "application/json", gson.toJson(data.previews.get(path.substring(7, path.length() - 4))));
		} else if (path.startsWith("/previews/") && isPreviewPage(path)) {
			send(exchange, 200, "text/html", "<html><body><h1>Preview " + path.substring(10) + "</h1></body></html>");
		} else if (path.startsWith("/download/") && path.endsWith(".oir")
				&& new File(archiveDir, path.substring(10)).isFile()) {
			byte[] archive = Files.readAllBytes(new File(archiveDir, path.substring(10)).toPath());
			exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
			exchange.sendResponseHeaders(200, archive.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(archive);
			}
		} else {
			send(exchange, 404, "text/plain", "not found");
		}
	}

	private boolean isRegistered(String raceId, String accessKey) {
		for (Map<String, String> registration : data.registrations) {
			if (registration.get("raceId").equals(raceId) && registration.get("accessKey").equals(accessKey)) {
				return true;
			}
		}
		return false;
	}

	private boolean isPreviewPage(String path) {
		for (List<String> pages : data.previews.values()) {
			if (pages.contains(path)) {
				return true;
			}
		}
		return false;
	}

	private static void parseForm(String form, Map<String, String> params) {
		if (form == null) {
			return;
		}
		for (String pair : form.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
	}

	private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", type + "; charset=UTF-8");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	// args: [port (default 8080)] [data file (default stubs/portal/portal-data.json)] [archive dir (default stubs/portal/archives)]
	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		File dataFile = new File(args.length > 1 ? args[1] : "stubs/portal/portal-data.json");
		File archiveDir = new File(args.length > 2 ? args[2] : "stubs/portal/archives");
		RunnerPortalServer portal = new RunnerPortalServer(dataFile, archiveDir);
		portal.start(port);
		System.out.println(portal.getBaseURL());
	}
}
