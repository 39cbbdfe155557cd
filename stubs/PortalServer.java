/*
 * Stand-in for the e2n staff portal (portal.example and app.example), which can't be had here.
 * Its own process, started from the project's root after the build has made target/portal.p12:
 *   java stubs/PortalServer.java
 * HTTPS on 127.0.0.1:443 for both host names, accounts from stubs/accounts.txt, sessions and
 * push registrations in memory. It prints one line a request: method, path, status.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class PortalServer {

	// fields of an account line: username;password;full_name;mandant;key;picture
	static final Map<String, String[]> accounts = new HashMap<>();
	static final Map<String, String[]> sessions = new ConcurrentHashMap<>();
	static final Map<String, Set<String>> registrations = new ConcurrentHashMap<>();
	static final SecureRandom random = new SecureRandom();

	public static void main(String[] args) throws Exception {
		for (String line : Files.readAllLines(Paths.get("stubs/accounts.txt"))) {
			if (!line.startsWith("#") && !line.isBlank()) {
				String[] account = line.split(";", -1);
				accounts.put(account[0], account);
			}
		}
		char[] password = "teamplanner".toCharArray();
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		keyStore.load(new FileInputStream("target/portal.p12"), password);
		KeyManagerFactory keys = KeyManagerFactory.getInstance("SunX509");
		keys.init(keyStore, password);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(keys.getKeyManagers(), null, null);

		HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/", PortalServer::handle);
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
	}

	static void handle(HttpExchange exchange) throws IOException {
		String method = exchange.getRequestMethod();
		String path = exchange.getRequestURI().getPath();
		String token = sessionToken(exchange.getRequestHeaders().getFirst("Cookie"));
		String[] account = token == null ? null : sessions.get(token);
		String[] parts = path.split("/");
		int status = 401;
		byte[] body = new byte[0];

		if (path.equals("/perso/api/access_token") && method.equals("POST")) {
			Map<String, String> form = form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			String[] user = accounts.get(form.get("username"));
			if (user != null && user[1].equals(form.get("password"))) {
				// base64 of 16 random bytes, "=="-padded, as many portals make them
				byte[] tokenBytes = new byte[16];
				random.nextBytes(tokenBytes);
				String newToken = Base64.getEncoder().encodeToString(tokenBytes);
				sessions.put(newToken, user);
				exchange.getResponseHeaders().add("Set-Cookie", "access_token=" + newToken + "; Domain=.example; Path=/");
				status = 200;
			}
		} else if (path.equals("/perso/api/access_token") && method.equals("DELETE")) {
			if (account != null) {
				sessions.remove(token);
				status = 200;
			}
		} else if (path.equals("/perso/api/profile") && method.equals("GET")) {
			if (account != null) {
				// the picture is optional: an account without one has none in its profile
				body = ("{\"full_name\":" + json(account[2]) + (account[5].isEmpty() ? "" : ",\"picture\":" + json(account[5]))
						+ ",\"mandant\":" + json(account[3]) + ",\"key\":" + json(account[4]) + "}")
						.getBytes(StandardCharsets.UTF_8);
				exchange.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
				status = 200;
			}
		} else if (parts.length == 6 && parts[1].equals("api") && parts[3].equals("android")
				&& parts[4].equals("registrationId")) {
			// /api/{key}/android/registrationId/{id}
			if (account != null && method.equals("POST")) {
				registrations.computeIfAbsent(parts[2], key -> ConcurrentHashMap.newKeySet()).add(parts[5]);
				status = 200;
			} else if (account != null && method.equals("DELETE")) {
				Set<String> ids = registrations.get(parts[2]);
				status = ids != null && ids.remove(parts[5]) ? 200 : 404;
			}
		} else {
			status = 404;
			for (String[] user : accounts.values()) {
				if (method.equals("GET") && URI.create(user[5]).getPath().equals(path)) {
					body = picture();
					exchange.getResponseHeaders().add("Content-Type", "image/png");
					status = 200;
				}
			}
		}

		System.out.println(method + " " + path + " " + status);
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}

	static String sessionToken(String cookieHeader) {
		if (cookieHeader != null) {
			for (String cookie : cookieHeader.split(";")) {
				if (cookie.trim().startsWith("access_token=")) {
					return cookie.trim().substring("access_token=".length());
				}
			}
		}
		return null;
	}

	static Map<String, String> form(String body) {
		Map<String, String> fields = new HashMap<>();
		for (String pair : body.split("&")) {
			String[] nameValue = pair.split("=", 2);
			if (nameValue.length == 2) {
				fields.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8), URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8));
			}
		}
		return fields;
	}

	static String json(String value) {
		return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	// a profile picture, wider than high as portraits from cameras often are
	static byte[] picture() throws IOException {
		BufferedImage image = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < 40; x++) {
			for (int y = 0; y < 30; y++) {
				image.setRGB(x, y, 0x3366cc);
			}
		}
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		return png.toByteArray();
	}
}
