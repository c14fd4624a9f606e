/*
 * Runs ServerConnect and ValidateCredentials against a JDK HttpServer on a free loopback port. The
 * server records what the client sent and replies with prepared XML. Each test registers only the
 * contexts it needs, so any other path gets the JDK server's 404, and
 * missingServiceThrowsHttpStatus relies on that. The TTServer points at the chosen port with a
 * fixed user and password, and the HTTP server is stopped after each test.
 */
package com.ca.testingtools.core;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.ca.testingtools.common.TTHttpException;
import com.ca.testingtools.common.XMLCavhuapi;
import com.ca.testingtools.common.XMLRequest;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.entity.ByteArrayEntity;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ServerConnectTest {

	private HttpServer http;
	private TTServer server;
	/**
	 * Filled in by the handler on the server's thread, and read by the test once connect has
	 * returned.
	 */
	private String query, auth, contentType;
	private byte[] body;

	@BeforeEach
	void start() throws IOException {
		// Port 0 lets the system pick a free port, which is read back through getAddress and
		// passed to TTServer as a string.
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.start();
		server = new TTServer("test", "127.0.0.1", Integer.toString(http.getAddress().getPort()), null, "HTTP");
		server.setUser("user1");
		server.setPassword("secret");
	}

	@AfterEach
	void stop() {
		http.stop(0);
	}

	private static void reply(HttpExchange ex, int status, byte[] xml, byte[] attachment) throws IOException {
		// With an attachment, the X-XML-Length header gives the XML's byte count, so the reader
		// can split the body. For example, a 90-byte XML followed by the 6-byte attachment sends
		// 96 bytes with the header set to 90.
		if (attachment != null)
			ex.getResponseHeaders().add("X-XML-Length", Integer.toString(xml.length));
		// ISO-8859-1 maps each byte to exactly one character and back, so the concatenation keeps
		// every attachment byte unchanged, including values above 0x7F.
		byte[] out = (attachment == null) ? xml : (new String(xml, StandardCharsets.ISO_8859_1)
				+ new String(attachment, StandardCharsets.ISO_8859_1)).getBytes(StandardCharsets.ISO_8859_1);
		// The exact length is sent, so the body goes out with a fixed Content-Length rather than
		// chunked.
		ex.sendResponseHeaders(status, out.length);
		ex.getResponseBody().write(out);
		ex.close();
	}

	@Test
	void commandRoundTrip() throws Exception {
		// The attachment bytes, compared byte for byte with the file the client writes.
		byte[] cvmo = { 0, 0, 0, 6, (byte) 0xC1, 0x0A };
		http.createContext("/intertest/server", ex -> {
			query = ex.getRequestURI().getRawQuery();
			auth = ex.getRequestHeaders().getFirst("Authorization");
			contentType = ex.getRequestHeaders().getFirst("Content-Type");
			body = ex.getRequestBody().readAllBytes();
			// errorlevel and errormessage on the reply root are expected to show up in
			// getErrorLevel and getErrorMessage, and the child element as the command.
			reply(ex, 200, "<reply errorlevel=\"4\" errormessage=\"warn\"><getfile dsn=\"A.B\" member=\"M1\"/></reply>"
					.getBytes(StandardCharsets.UTF_8), cvmo);
		});
		ByteArrayEntity entity = new ByteArrayEntity(new byte[] { 1, 2, 3 });
		entity.setContentType("application/vnd.ca.intertest.dsect");
		Map<String, Object> parms = new HashMap<>();
		// The space in the value is expected to be form-encoded as a plus sign after the leading
		// command parameter.
		parms.put("dsn", "A.B C");
		XMLRequest xml = new ServerConnect(server, "intertest/server").connect("getfile", parms, true, false, entity);

		assertEquals("command=getfile&dsn=A.B+C", query);
		// Basic authentication is the word Basic followed by the base64 of user:password in UTF-8.
		assertEquals("Basic " + Base64.getEncoder().encodeToString("user1:secret".getBytes(StandardCharsets.UTF_8)), auth);
		assertEquals("application/vnd.ca.intertest.dsect", contentType);
		assertArrayEquals(new byte[] { 1, 2, 3 }, body);
		assertEquals(4, xml.getErrorLevel());
		assertEquals("warn", xml.getErrorMessage());
		assertEquals("getfile", xml.getCommand().getTagName());
		assertEquals("M1", xml.getCommand().getAttribute("member"));
		// The attachment after the XML is expected to be saved to a file whose bytes equal the
		// attachment.
		assertArrayEquals(cvmo, Files.readAllBytes(xml.getAttachedFile().toPath()));
	}

	@Test
	void missingServiceThrowsHttpStatus() {
		// No context is registered at /testingtools/utility in this test, so the 404 must surface
		// as a TTHttpException that carries the status.
		TTHttpException e = assertThrows(TTHttpException.class, () -> new ServerConnect(server, "testingtools/utility")
				.connect("conf", new HashMap<String, Object>(), true, XMLCavhuapi.generatePintRequest()));
		assertEquals(404, e.getHttpStatusCode());
	}

	@Test
	void validateCredentials() {
		String good = "Basic " + Base64.getEncoder().encodeToString("user1:secret".getBytes(StandardCharsets.UTF_8));
		http.createContext("/testingtools/utility", ex -> {
			// The request body is read fully before the reply is sent.
			ex.getRequestBody().readAllBytes();
			if (good.equals(ex.getRequestHeaders().getFirst("Authorization")))
				reply(ex, 200, "<reply errorlevel=\"0\"><validate/></reply>".getBytes(StandardCharsets.UTF_8), null);
			else
				reply(ex, 401, "denied".getBytes(StandardCharsets.UTF_8), null);
		});
		// Accepted credentials are expected to give 0. After the password changes, the handler
		// answers 401, and run is expected to give 8.
		assertEquals(0, new ValidateCredentials(server).run(true));
		server.setPassword("wrong");
		assertEquals(8, new ValidateCredentials(server).run(true));
	}
}
