package com.ca.testingtools.core;

import com.ca.testingtools.common.TTException;
import com.ca.testingtools.common.TTHttpException;
import com.ca.testingtools.common.XMLDocument;
import com.ca.testingtools.common.XMLRequest;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Locale;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.auth.AuthenticationException;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.FileEntity;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.xml.sax.SAXException;

/**
 * Sends a command to a service of a TTServer and returns the parsed reply.
 * <p><b>Request</b>: {@code POST <protocol>://<host>:<port>/<contextPath>?command=<command>&<name>=<value>...}
 * (protocol in lower case; the parameters are UTF-8 URL-encoded query parameters, after {@code command},
 * each value as String.valueOf). With signon: {@code Authorization: Basic base64(user:password)}, UTF-8.
 * Body: a CVMI entity ({@code application/vnd.ca.intertest.dsect}), an uploaded file
 * ({@code application/octet-stream}), an XMLDocument ({@code application/xml; charset=UTF-8}) or none.
 * <p><b>Reply</b>: a status other than 2xx throws TTHttpException with that status (401 = bad credentials).
 * The body starts with the UTF-8 XML reply {@code <reply errorlevel="0" errormessage="text"><command .../></reply>}:
 * the root (any name) has {@code errorlevel} (an integer, required) and {@code errormessage} (optional);
 * its first child element is the command element (for getfile its attributes are the file parameters).
 * With the header {@code X-XML-Length: n} the first n bytes of the body are the XML and the rest, possibly
 * empty, is the attachment (the CVMO for passthru, the file for getfile), saved to a temporary file;
 * without the header the whole body is the XML and there is no attachment.
 */
public class ServerConnect {

	private final TTServer server;
	private final String contextPath;

	public ServerConnect(TTServer server, String contextPath) {
		this.server = server;
		this.contextPath = contextPath;
	}

	public XMLRequest connect(String command, Map<String, Object> parms, boolean signon) throws TTException {
		return send(command, parms, signon, null);
	}

	public XMLRequest connect(String command, Map<String, Object> parms, boolean signon, XMLDocument body)
			throws TTHttpException, TTException {
		// A null document posts no body. Otherwise it is serialized here, so a TTException from
		// toBytes comes before any connection is made.
		return send(command, parms, signon, (body == null) ? null
				: new ByteArrayEntity(body.toBytes(), ContentType.create("application/xml", StandardCharsets.UTF_8)));
	}

	/**
	 * @param flag	not used by this format (the callers pass false)
	 * @param body	the entity to post, or null
	 */
	public XMLRequest connect(String command, Map<String, Object> parms, boolean signon, boolean flag, HttpEntity body)
			throws TTException {
		return send(command, parms, signon, body);
	}

	/**
	 * @param flag	not used by this format (the callers pass false)
	 * @param upload	the file to post
	 */
	public XMLRequest connect(String command, Map<String, Object> parms, boolean signon, boolean flag, File upload)
			throws TTException {
		// The file is streamed while the request is sent; a file that cannot be read fails there
		// as an IOException, reported as TTException.
		return send(command, parms, signon, new FileEntity(upload, ContentType.APPLICATION_OCTET_STREAM));
	}

	private XMLRequest send(String command, Map<String, Object> parms, boolean signon, HttpEntity body) throws TTException {
		// A new client for each request, closed afterwards, so no connection is reused between
		// calls.
		try (CloseableHttpClient client = HttpClients.createDefault()) {
			URIBuilder uri = new URIBuilder().setScheme(server.getProtocol().toLowerCase(Locale.ROOT))
					.setHost(server.getHostname()).setPort(server.getPort()).setPath("/" + contextPath)
					.addParameter("command", command);
			// Parameters follow command in the map's iteration order; String.valueOf turns a null
			// value into the text null.
			for (Map.Entry<String, Object> parm : parms.entrySet()) {
				uri.addParameter(parm.getKey(), String.valueOf(parm.getValue()));
			}
			HttpPost post = new HttpPost(uri.build());
			// Preemptive Basic authentication: the header is sent with the first request rather
			// than after a 401 challenge.
			if (signon) {
				post.addHeader(new BasicScheme(StandardCharsets.UTF_8).authenticate(
						new UsernamePasswordCredentials(server.getUser(), server.getPassword()), post, null));
			}
			// A null entity posts an empty body.
			post.setEntity(body);
			try (CloseableHttpResponse response = client.execute(post)) {
				int status = response.getStatusLine().getStatusCode();
				// Any status outside 200..299, redirects included, becomes TTHttpException, and
				// the body is never read.
				if (status / 100 != 2) {
					throw new TTHttpException(status, uri + ": " + response.getStatusLine());
				}
				InputStream in = response.getEntity().getContent();
				Header length = response.getFirstHeader("X-XML-Length");
				// Without the length header the whole body is the XML, and no temporary file is
				// created.
				if (length == null) {
					return new XMLRequest(in.readAllBytes(), null);
				}
				// For example, X-XML-Length: 120 on a 500-byte body gives 120 bytes of XML and a
				// 380-byte attachment. A length beyond the body gives the whole body as XML and an
				// empty attachment. A non-numeric length throws NumberFormatException.
				byte[] xml = in.readNBytes(Integer.parseInt(length.getValue().trim()));
				File attachment = File.createTempFile("TTreply", ".bin");
				// Deleted when the JVM exits; until then the file belongs to the caller.
				attachment.deleteOnExit();
				// REPLACE_EXISTING is needed because createTempFile has already created the empty
				// file; without it the copy fails with FileAlreadyExistsException.
				Files.copy(in, attachment.toPath(), StandardCopyOption.REPLACE_EXISTING);
				return new XMLRequest(xml, attachment);
			}
		} catch (IOException | URISyntaxException | AuthenticationException | SAXException | ParserConfigurationException e) {
			// Transport, URI, credential and parse errors are wrapped with the command and the
			// server name. TTHttpException is a TTException, not one of these types, so it passes
			// through unwrapped.
			throw new TTException(command + " request to " + server.getName() + " failed: " + e.getMessage(), e);
		}
	}
}
