package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.Executors;

/**
 * Stand-in for the exam server, which is not served: a small HTTP server on the JDK's
 * com.sun.net.httpserver that does the server's work on a small question bank. The app posts forms to it; it answers JSON objects with "code" 0 on
 * success, or 1 and a "msg". It loads its question bank from bank.txt beside it (the system
 * property "bank" names another file). Run on its own with {@code java -cp target/test-classes
 * stubserver.ExamServer [port]}; the tests start it in-process on the server_url port.
 */
public class ExamServer {

	/** Answers one path. */
	interface Route {
		Json handle(Map<String, String> params) throws Exception;
	}

	public static final int PORT = 8088;

	private final HttpServer http;
	private final Map<String, Route> routes = new HashMap<>();

	/** Registered users, kept in memory: user name to {id, password, name}. */
	private final Map<String, String[]> users = new ConcurrentHashMap<>();
	private final AtomicInteger lastUserId = new AtomicInteger(10000);

	private ExamServer(int port) throws IOException {
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		http.setExecutor(Executors.newCachedThreadPool());
		http.createContext("/", this::serve);
		routes.put("/register", this::register);
		routes.put("/login", this::login);
		Bank bank = Bank.load(Paths.get(System.getProperty("bank", "stubs/server/bank.txt")));
		Store store = new Store();
		new ExamApi(bank, store).register(routes);
		new ReportApi(bank, store).register(routes);
		new PushApi().register(routes);
	}

	public static ExamServer start(int port) throws IOException {
		ExamServer server = new ExamServer(port);
		server.http.start();
		return server;
	}

	public void stop() {
		http.stop(0);
	}

	public static void main(String[] args) throws IOException {
		start(args.length > 0 ? Integer.parseInt(args[0]) : PORT);
		System.out.println("exam server stand-in listening on 127.0.0.1:" + (args.length > 0 ? args[0] : PORT));
	}

	private Json register(Map<String, String> p) {
		String username = p.getOrDefault("username", "");
		if (username.isEmpty() || p.getOrDefault("password", "").isEmpty()) {
			return Json.fail("用户名和密码不能为空");
		}
		String id = String.valueOf(lastUserId.incrementAndGet());
		if (users.putIfAbsent(username, new String[] { id, p.get("password"), p.getOrDefault("name", "") }) != null) {
			return Json.fail("该用户名已被注册");
		}
		return Json.ok("userid", id, "username", username);
	}

	private Json login(Map<String, String> p) {
		String[] user = users.get(p.getOrDefault("username", ""));
		if (user == null || !user[1].equals(p.get("password"))) {
			return Json.fail("用户名或密码错误");
		}
		return Json.ok("userid", user[0], "username", p.get("username"));
	}

	private void serve(HttpExchange exchange) throws IOException {
		String body;
		int status = 200;
		try {
			Map<String, String> params = new HashMap<>();
			parse(exchange.getRequestURI().getRawQuery(), params);
			parse(read(exchange.getRequestBody()), params);
			Route route = routes.get(exchange.getRequestURI().getPath());
			if (route == null) {
				status = 404;
				body = Json.fail("no such path").toString();
			} else {
				body = route.handle(params).toString();
			}
		} catch (Exception e) {
			status = 500;
			body = Json.fail(String.valueOf(e)).toString();
		}
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private static String read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		in.transferTo(out);
		return out.toString(StandardCharsets.UTF_8);
	}

	private static void parse(String form, Map<String, String> into) {
		if (form == null || form.isEmpty()) {
			return;
		}
		for (String pair : form.split("&")) {
			int eq = pair.indexOf('=');
			String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
			into.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
	}
}
