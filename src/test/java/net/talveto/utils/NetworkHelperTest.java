/*
 * Checks that postRequest gives null, not an exception, when the reply cannot be used. The two
 * cases are a 200 whose body is plain text and a 404 with no body.
 */
package net.talveto.utils;

import static org.junit.Assert.assertNull;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class NetworkHelperTest {

	@Test
	public void aReplyThatCannotBeReadGivesNull() throws Exception {
		// Port 0 lets the system pick a free port, which is read back to build base.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			exchange.getRequestBody().readAllBytes();
			boolean plain = exchange.getRequestURI().getPath().equals("/plain");
			byte[] body = "not encrypted".getBytes(StandardCharsets.UTF_8);
			// A length of -1 tells HttpServer to send no body.
			exchange.sendResponseHeaders(plain ? 200 : 404, plain ? body.length : -1);
			exchange.getResponseBody().write(plain ? body : new byte[0]);
			exchange.close();
		});
		server.start();
		String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		try {
			assertNull("200 not encrypted", NetworkHelper.getInstance().postRequest("a=1", base + "plain", "test-app-key-0042"));
			assertNull("404 without a body", NetworkHelper.getInstance().postRequest("a=1", base + "none", "test-app-key-0042"));
		} finally {
			server.stop(0);
		}
	}
}
