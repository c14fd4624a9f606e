/*
 * Stand-in for the mainframe side: the main class. It serves on one port the debug web socket
 * (ws://host:port/intertest/websocket, CVMI requests, CVMO replies) and the HTTP services
 * (intertest/server: passthru, getfile, putfile, cicscheck; testingtools/utility: validate, conf;
 * GET / for the status ping), and JES through FTP on the FTP port. Settings: stand-in.properties.
 */
package standin;

import com.ca.intertest.tools.CVMI;
import com.ca.intertest.tools.CVMO;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.websocket.CloseReason;
import javax.websocket.Endpoint;
import javax.websocket.EndpointConfig;
import javax.websocket.MessageHandler;
import javax.websocket.server.ServerEndpointConfig;

import org.apache.ftpserver.FtpServer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.websocket.jsr356.server.deploy.WebSocketServerContainerInitializer;

public final class StandIn {
	final Host host;
	final int port, ftpPort;
	private final Server http;
	private final FtpServer ftp;
	private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
		Thread t = new Thread(r, "stand-in timer");
		t.setDaemon(true);
		return t;
	});

	public static void main(String[] args) throws Exception {
		Path file = Paths.get(args.length > 0 ? args[0] : "stand-in.properties").toAbsolutePath();
		Properties settings = new Properties();
		try (InputStream in = Files.newInputStream(file)) {
			settings.load(in);
		}
		StandIn standIn = new StandIn(settings, file.getParent());
		Host.log("Mainframe stand-in: HTTP and web socket on port " + standIn.port + ", FTP (JES) on port " + standIn.ftpPort
				+ ", listings in " + standIn.host.protsym + " from " + standIn.host.data);
		standIn.http.join();
	}

	/** Starts the servers; port 0 in the settings takes a free port. */
	StandIn(Properties settings, Path base) throws Exception {
		host = new Host(settings, base);
		String bind = settings.getProperty("bind", "localhost").trim();
		http = new Server();
		ServerConnector connector = new ServerConnector(http);
		connector.setHost(bind.isEmpty() ? null : bind);
		connector.setPort(Integer.parseInt(settings.getProperty("port", "8080").trim()));
		http.addConnector(connector);
		ServletContextHandler context = new ServletContextHandler(ServletContextHandler.NO_SESSIONS);
		context.setContextPath("/");
		context.addServlet(new ServletHolder(new Http(host)), "/*");
		http.setHandler(context);
		WebSocketServerContainerInitializer.configure(context, (servletContext, container) -> {
			container.setDefaultMaxBinaryMessageBufferSize(1 << 24);
			container.setDefaultMaxSessionIdleTimeout(0);
			container.addEndpoint(ServerEndpointConfig.Builder.create(Socket.class, "/intertest/websocket")
					.configurator(new ServerEndpointConfig.Configurator() {
						@Override
						public <T> T getEndpointInstance(Class<T> type) {
							return type.cast(new Socket(host));
						}
					}).build());
		});
		http.start();
		port = connector.getLocalPort();
		for (String address : host.sysplex.values()) {		// the other systems of the sysplex answer on the same port
			ServerConnector member = new ServerConnector(http);
			member.setHost(address);
			member.setPort(port);
			http.addConnector(member);
			member.start();
		}
		host.port = port;
		ftp = Jes.start(host, bind, Integer.parseInt(settings.getProperty("ftp.port", "21").trim()));
		ftpPort = Jes.port(ftp);
		timer.scheduleWithFixedDelay(host::offer, 100, 100, TimeUnit.MILLISECONDS);
	}

	void stop() throws Exception {
		timer.shutdownNow();
		ftp.stop();
		http.stop();
	}

	/** The debug web socket: each binary message is one CVMI packet; each reply one CVMO packet. */
	public static final class Socket extends Endpoint {
		private static final AtomicInteger count = new AtomicInteger();
		private final Host host;
		private Host.Conn conn;			// one endpoint per connection

		Socket(Host host) {
			this.host = host;
		}

		@Override
		public void onOpen(javax.websocket.Session session, EndpointConfig config) {
			conn = new Host.Conn(session, "ws#" + count.incrementAndGet());
			session.addMessageHandler(new MessageHandler.Whole<ByteBuffer>() {
				@Override
				public void onMessage(ByteBuffer buffer) {
					receive(buffer);
				}
			});
		}

		@Override
		public void onClose(javax.websocket.Session session, CloseReason reason) {
			host.closed(conn);
		}

		private void receive(ByteBuffer buffer) {
			synchronized (conn) {			// a job started by the request sends its stop after the reply
				List<CVMO> replies;
				try {
					CVMI cvmi = new CVMI();
					cvmi.setArray(buffer, true);
					replies = host.process(conn, cvmi);
				} catch (Exception e) {
					CVMO bad = new CVMO();
					bad.addMessage(Host.status(32, "Bad packet " + e, null));
					replies = List.of(bad);
				}
				for (CVMO out : replies)
					if (out.size() > 0)
						try {
							conn.send(out);
						} catch (Exception e) {
							Host.log(conn.name + " cannot reply " + e);
						}
			}
		}
	}

	/** The HTTP services: XML reply, then with X-XML-Length the attachment (CVMO or file). */
	private static final class Http extends HttpServlet {
		private static final long serialVersionUID = 1L;
		private final transient Host host;

		Http(Host host) {
			this.host = host;
		}

		@Override
		protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
			String path = req.getRequestURI();
			if (!path.equals("/intertest/server") && !path.equals("/testingtools/utility")) {
				resp.setStatus(path.equals("/") ? 200 : 404);
				resp.setContentType("text/plain; charset=UTF-8");
				resp.getOutputStream().write(("Mainframe stand-in" + (path.equals("/") ? "" : ": no service " + path) + "\n")
						.getBytes(StandardCharsets.UTF_8));
				return;
			}
			String user = user(req);
			if (user == null) {
				resp.setHeader("WWW-Authenticate", "Basic realm=\"mainframe\"");
				resp.sendError(401, "User or password not valid");
				return;
			}
			String command = String.valueOf(req.getParameter("command"));
			byte[] body = req.getInputStream().readAllBytes();
			String dsn = req.getParameter("dsn"), member = req.getParameter("member");
			if (path.equals("/testingtools/utility") && command.equals("validate"))
				reply(resp, 0, "", "<validate user=\"" + xml(user) + "\"/>", null);
			else if (path.equals("/testingtools/utility") && command.equals("conf"))
				reply(resp, 0, "", "<conf><pint intci=\"" + xml(host.settings.getProperty("pint.cics", "Y").trim())
						+ "\" intbt=\"" + xml(host.settings.getProperty("pint.batch", "Y").trim()) + "\"/></conf>", null);
			else if (path.equals("/testingtools/utility"))
				reply(resp, 8, "Unknown command " + command, "<" + xml(command) + "/>", null);
			else if (command.equals("passthru")) {
				byte[] cvmo = null;
				if (body.length > 0) {
					CVMI cvmi = new CVMI();
					try {
						cvmi.setArray(ByteBuffer.wrap(body), true);
					} catch (Exception e) {
						reply(resp, 32, "Bad packet " + e, "<passthru/>", null);
						return;
					}
					Host.Conn conn = new Host.Conn(null, "http " + user);
					conn.user = user;
					try {
						cvmo = host.process(conn, cvmi).get(0).getArray();
					} catch (Exception e) {
						reply(resp, 63, String.valueOf(e), "<passthru/>", null);
						return;
					}
				}
				reply(resp, 0, "", "<passthru/>", cvmo);
			} else if (command.equals("getfile")) {
				byte[] file = host.file(dsn, member);
				StringBuilder attrs = new StringBuilder();
				for (String name : req.getParameterMap().keySet())
					if (!name.equals("command"))
						attrs.append(' ').append(xml(name)).append("=\"").append(xml(req.getParameter(name))).append('"');
				if (file == null)
					reply(resp, 8, "Member " + member + " not found in " + dsn, "<getfile" + attrs + "/>", null);
				else
					reply(resp, 0, "", "<getfile" + attrs + "/>", file);
			} else if (command.equals("putfile")) {
				host.putFile(dsn, member, body);
				Host.log("http " + user + " putfile " + dsn + "(" + member + ") " + body.length + " bytes");
				reply(resp, 0, "", "<putfile/>", null);
			} else if (command.equals("cicscheck")) {
				String applid = req.getParameter("applid");
				boolean known = applid != null && !applid.isBlank() && host.applid(applid);
				reply(resp, known ? 0 : 8, known ? "" : "APPLID " + applid + " is not a CICS region of this system",
						"<cicscheck applid=\"" + xml(String.valueOf(applid)) + "\"/>", null);
			} else
				reply(resp, 8, "Unknown command " + command, "<" + xml(command) + "/>", null);
		}

		/** The signed-on user of Basic authentication, or null when the user or password is wrong. */
		private String user(HttpServletRequest req) {
			String auth = req.getHeader("Authorization");
			if (auth == null || !auth.regionMatches(true, 0, "Basic ", 0, 6))
				return null;
			String pair = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8);
			int colon = pair.indexOf(':');
			return colon > 0 && host.signon(pair.substring(0, colon), pair.substring(colon + 1)) ? pair.substring(0, colon).toUpperCase() : null;
		}

		private static void reply(HttpServletResponse resp, int level, String message, String command, byte[] attachment) throws IOException {
			byte[] xml = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><reply errorlevel=\"" + level + "\" errormessage=\"" + xml(message)
					+ "\">" + command + "</reply>").getBytes(StandardCharsets.UTF_8);
			resp.setStatus(200);
			resp.setContentType(attachment == null ? "application/xml; charset=UTF-8" : "application/octet-stream");
			if (attachment != null)
				resp.setHeader("X-XML-Length", String.valueOf(xml.length));
			OutputStream out = resp.getOutputStream();
			out.write(xml);
			if (attachment != null)
				out.write(attachment);
		}

		private static String xml(String s) {
			return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
		}
	}
}
