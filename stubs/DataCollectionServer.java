import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.json.simple.JSONValue;

/**
 * Stand-in for the data collection server, which cannot be had here. It answers under any path
 * prefix:
 * 
 * java -cp target/dccwrapper.jar DataCollectionServer <port> <user> <password> <session seconds>
 * [<job>:<seconds>[:Failed] ...]
 * 
 * A session lives its seconds from its login, 0 meaning for ever. A started job runs for its
 * seconds, then ends Succeeded, or Failed where its spec says so.
 */
public class DataCollectionServer {

	private static String user;
	private static String password;
	private static long sessionMillis;

	// Job name to its spec, split at ':'
	private static Map<String, String[]> jobs = new LinkedHashMap<String, String[]>();

	// Session id to its login time
	private static Map<String, Long> sessions = new HashMap<String, Long>();

	// Every started run as { job name, end time, final status }, oldest first
	private static List<Object[]> runs = new ArrayList<Object[]>();

	public static void main(String[] args) throws IOException {
		user = args[1];
		password = args[2];
		sessionMillis = Long.parseLong(args[3]) * 1000;
		for (int i = 4; i < args.length; i++) {
			String[] spec = args[i].split(":");
			jobs.put(spec[0], spec);
		}
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", Integer.parseInt(args[0])), 0);
		server.createContext("/", DataCollectionServer::handle);
		server.start();
		System.out.println("http://localhost:" + server.getAddress().getPort());
	}

	private static void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		boolean post = "POST".equals(exchange.getRequestMethod());
		Map<String, String> query = parameters(exchange.getRequestURI().getQuery());
		long now = System.currentTimeMillis();
		if (post && path.endsWith("/j_security_check")) {
			Map<String, String> form = parameters(body);
			if (!user.equals(form.get("j_username")) || !password.equals(form.get("j_password"))) {
				send(exchange, 401, "");
				return;
			}
			String session = UUID.randomUUID().toString();
			sessions.put(session, now);
			exchange.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + session + "; Path=/");
			send(exchange, 200, "");
			return;
		}
		String cookie = exchange.getRequestHeaders().getFirst("Cookie");
		Long login = cookie == null ? null : sessions.get(cookie.replaceFirst(".*JSESSIONID=([^;]*).*", "$1"));
		if (login == null || (sessionMillis > 0 && now - login >= sessionMillis)) {
			send(exchange, 401, "");
		} else if (!path.endsWith("/datacollection/resource/task")) {
			send(exchange, 404, "");
		} else if (post) {
			if (!"TRUE".equals(exchange.getRequestHeaders().getFirst("RUN-DEFAULT")) || !"type=executeTask".equals(body)) {
				send(exchange, 400, "");
				return;
			}
			for (String[] spec : jobs.values()) {
				runs.add(new Object[] { spec[0], now + Long.parseLong(spec[1]) * 1000,
						spec.length > 2 ? spec[2] : "Succeeded" });
			}
			send(exchange, 200, JSONValue.toJSONString(Map.of("DCCArray", new ArrayList<String>(jobs.keySet()))));
		} else if ("history".equals(query.get("type"))) {
			// The newest finished runs first
			List<Map<String, Object>> history = runs.stream().filter(run -> (Long) run[1] <= now)
					.sorted(Comparator.comparing(run -> -(Long) run[1]))
					.limit(Long.parseLong(query.get("pageSize")))
					.map(run -> Map.of("id", run[0], "status", run[2])).collect(Collectors.toList());
			send(exchange, 200, JSONValue.toJSONString(Map.of("DCCArray", history)));
		} else {
			// A job's latest run tells its status
			Map<Object, Object> status = new LinkedHashMap<Object, Object>();
			for (Object[] run : runs) {
				status.put(run[0], Map.of("status", (Long) run[1] > now ? "running" : "idle"));
			}
			send(exchange, 200, JSONValue.toJSONString(status));
		}
	}

	private static Map<String, String> parameters(String encoded) {
		Map<String, String> parameters = new HashMap<String, String>();
		for (String parameter : (encoded == null ? "" : encoded).split("&")) {
			String[] pair = parameter.split("=", 2);
			parameters.put(URLDecoder.decode(pair[0], StandardCharsets.UTF_8),
					pair.length > 1 ? URLDecoder.decode(pair[1], StandardCharsets.UTF_8) : "");
		}
		return parameters;
	}

	private static void send(HttpExchange exchange, int status, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}
}
