/*
 * Serves the SDK's exchange from one handler. The ads are read once at construction, and only /ad
 * requests with the accepted key advance the counter that picks the next ad. A click's parameters
 * are queued only after its reply is sent, and any decode or decrypt failure becomes a 400
 * carrying the exception text.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * A stand-in for the ad server, not the real one: just enough of the SDK's exchange with it for
 * the SDK to run against on this machine.
 * POST /ad and /click take Base64(DES(params)) under the app key's first and last four
 * characters and need the header appkey to be the one key accepted (others get 403). /ad replies
 * with the next line of the ads file (one JSON object a line, handed out in turn), encrypted the
 * same way. GET serves the files beside the ads file (images, pages).
 *
 * Run: java stubs/AdServer.java PORT ADS_FILE APP_KEY
 */
public final class AdServer {

	/** The decoded params of each click received, for whoever watches the server. */
	public final BlockingQueue<String> clicks = new LinkedBlockingQueue<String>();

	private final HttpServer server;
	private final File dir;
	private final List<String> ads = new ArrayList<String>();
	private final String appKey;
	private int next;

	public AdServer(int port, File adsFile, String appKey) throws IOException {
		for (String line : Files.readAllLines(adsFile.toPath(), StandardCharsets.UTF_8)) {
			if (!line.trim().isEmpty()) {
				ads.add(line.trim());
			}
		}
		this.dir = adsFile.getAbsoluteFile().getParentFile();
		this.appKey = appKey;
		this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		this.server.createContext("/", this::handle);
	}

	public static void main(String[] args) throws IOException {
		new AdServer(Integer.parseInt(args[0]), new File(args[1]), args[2]).start();
		System.out.println("ad server stand-in on http://127.0.0.1:" + args[0] + "/");
	}

	public void start() {
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		byte[] body = exchange.getRequestBody().readAllBytes();
		try {
			if ("GET".equals(exchange.getRequestMethod())) {
				File file = new File(dir, new File(path).getName());
				reply(exchange, file.isFile() ? 200 : 404, file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0]);
			} else if (!appKey.equals(exchange.getRequestHeaders().getFirst("appkey"))) {
				reply(exchange, 403, "refused".getBytes(StandardCharsets.UTF_8));
			} else {
				String params = URLDecoder.decode(new String(des(Cipher.DECRYPT_MODE,
						Base64.getMimeDecoder().decode(new String(body, StandardCharsets.UTF_8))), StandardCharsets.UTF_8), "UTF-8");
				String answer;
				if (path.equals("/ad") && !ads.isEmpty()) {
					answer = ads.get(next++ % ads.size());
					System.out.println("served ad: " + answer);
				} else if (path.equals("/click")) {
					System.out.println("click: " + params);
					answer = "{}";
				} else {
					reply(exchange, 404, new byte[0]);
					return;
				}
				byte[] encrypted = des(Cipher.ENCRYPT_MODE, answer.getBytes(StandardCharsets.UTF_8));
				reply(exchange, 200, Base64.getEncoder().encode(encrypted));
				if (path.equals("/click")) {
					clicks.add(params);
				}
			}
		} catch (Exception e) {
			reply(exchange, 400, String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
	}

	private byte[] des(int mode, byte[] data) throws Exception {
		String key = appKey.substring(0, 4) + appKey.substring(appKey.length() - 4);
		Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
		cipher.init(mode, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "DES"));
		return cipher.doFinal(data);
	}

	private static void reply(HttpExchange exchange, int status, byte[] body) throws IOException {
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
