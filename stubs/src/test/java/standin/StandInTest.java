/*
 * Stand-in for the mainframe side: its test. The plug-in's own message classes talk to the running
 * stand-in over a real web socket and over HTTP.
 */
package standin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ca.intertest.tools.BreakMessage;
import com.ca.intertest.tools.CVMI;
import com.ca.intertest.tools.CVMO;
import com.ca.intertest.tools.ChannelReturnMessage;
import com.ca.intertest.tools.DataRequestMessage;
import com.ca.intertest.tools.DebugMessage;
import com.ca.intertest.tools.ExecuteMessage;
import com.ca.intertest.tools.GDSNMessage;
import com.ca.intertest.tools.InitMessage;
import com.ca.intertest.tools.MemberInfo;
import com.ca.intertest.tools.MonitorMessage;
import com.ca.intertest.tools.ProtsymMessage;
import com.ca.intertest.tools.SETBKPMessage;
import com.ca.intertest.tools.SignonMessage;
import com.ca.intertest.tools.UnconditionalBreakpointMessage;
import com.ca.testingtools.common.XMLRequest;

import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Base64;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.websocket.ClientEndpointConfig;
import javax.websocket.ContainerProvider;
import javax.websocket.Endpoint;
import javax.websocket.EndpointConfig;
import javax.websocket.MessageHandler;
import javax.websocket.Session;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class StandInTest {
	private static StandIn standIn;

	@BeforeAll
	static void start() throws Exception {
		Properties settings = new Properties();
		try (InputStream in = Files.newInputStream(Path.of("stand-in.properties"))) {
			settings.load(in);
		}
		settings.setProperty("port", "0");
		settings.setProperty("ftp.port", "0");
		settings.setProperty("bind", "127.0.0.1");
		standIn = new StandIn(settings, Path.of("."));
	}

	@AfterAll
	static void stop() throws Exception {
		standIn.stop();
	}

	/** A batch job stops at program entry, takes a breakpoint, resumes and breaks there with its data. */
	@Test
	void breakpointStopsTheJob() throws Exception {
		BlockingQueue<CVMO> replies = new LinkedBlockingQueue<CVMO>();
		Session ws = ContainerProvider.getWebSocketContainer().connectToServer(new Endpoint() {
			@Override
			public void onOpen(Session session, EndpointConfig config) {
				session.addMessageHandler(new MessageHandler.Whole<ByteBuffer>() {
					@Override
					public void onMessage(ByteBuffer packet) {
						replies.add(new CVMO(packet));
					}
				});
			}
		}, ClientEndpointConfig.Builder.create().build(), URI.create("ws://127.0.0.1:" + standIn.port + "/intertest/websocket"));
		try {
			CVMO refused = send(ws, replies, signon("wrong"));
			assertEquals(8, refused.getErrorLevel());

			InitMessage init = new InitMessage();
			init.setSessionID(4711);
			init.setProjecttype((short) 2);
			MonitorMessage monitor = new MonitorMessage();
			monitor.setProgram("PAYCALC.intertest");
			monitor.setEnabled(true);
			send(ws, replies, init, monitor, signon("secret"));
			BreakMessage entry = (BreakMessage) next(replies).getMessage(1);
			assertEquals(25, entry.getStatement());

			UnconditionalBreakpointMessage bp = new UnconditionalBreakpointMessage();
			bp.setProgram("PAYCALC");
			bp.setSubmessageID(2);
			bp.setStatement(40);
			bp.setEnabled(true);
			long id = ((SETBKPMessage) send(ws, replies, bp).getMessage(1)).getBreakpointID();

			ExecuteMessage resume = new ExecuteMessage();
			resume.setMessageID((short) 10);
			resume.setProgram("PAYCALC");
			resume.setStatement(entry.getStatement());
			assertEquals(0, send(ws, replies, resume).getErrorLevel());
			BreakMessage hit = (BreakMessage) next(replies).getMessage(1);
			assertEquals(Arrays.asList("PAYCALC", 40, 2, id), Arrays.asList(hit.getProgram(), hit.getStatement(), hit.getType(), hit.getBreakpointID()));

			DataRequestMessage data = new DataRequestMessage((short) 4);
			data.setProgram("PAYCALC");
			data.setCoreCmd("WS-GROSS");
			ChannelReturnMessage gross = (ChannelReturnMessage) send(ws, replies, data).getMessage(1);
			assertEquals("F0F0F7F0F3F0F0", gross.getSegChars().get(0));	// 38 hours at 18.50 = 00703.00
		} finally {
			ws.close();
		}
	}

	/** The file service lists the PROTSYM members (GDSN through passthru) and hands out a listing (getfile). */
	@Test
	void fileServiceListsAndFetchesListings() throws Exception {
		CVMI cvmi = new CVMI();
		GDSNMessage gdsn = new GDSNMessage();
		gdsn.setDSName("STANDIN.PROTSYM");
		cvmi.addMessage(gdsn);
		HttpResponse<byte[]> passthru = post("passthru", "", "secret", cvmi.getArray());
		int xml = Integer.parseInt(passthru.headers().firstValue("X-XML-Length").orElseThrow());
		CVMO cvmo = new CVMO(ByteBuffer.wrap(Arrays.copyOfRange(passthru.body(), xml, passthru.body().length)));
		StringBuilder names = new StringBuilder();
		for (MemberInfo member : ((ProtsymMessage) cvmo.getMessage(1)).getMembers())
			names.append(member.getMember()).append(' ');
		assertEquals("CUSTINQ PAYCALC TAXCALC ", names.toString());

		HttpResponse<byte[]> getfile = post("getfile", "&dsn=STANDIN.PROTSYM&member=TAXCALC", "secret", new byte[0]);
		xml = Integer.parseInt(getfile.headers().firstValue("X-XML-Length").orElseThrow());
		assertEquals(0, new XMLRequest(Arrays.copyOf(getfile.body(), xml), null).getErrorLevel());
		String listing = new String(getfile.body(), xml, getfile.body().length - xml, StandardCharsets.UTF_8);
		assertTrue(listing.contains("  000002                PROGRAM-ID. TAXCALC."), listing);

		assertEquals(401, post("getfile", "&dsn=STANDIN.PROTSYM&member=TAXCALC", "wrong", new byte[0]).statusCode());
	}

	private static SignonMessage signon(String password) {
		SignonMessage signon = new SignonMessage();
		signon.setUserid("DEVUSER");
		signon.setPassword(password);
		return signon;
	}

	private static CVMO send(Session ws, BlockingQueue<CVMO> replies, DebugMessage... messages) throws Exception {
		CVMI cvmi = new CVMI();
		cvmi.setMessages(messages);
		ws.getBasicRemote().sendBinary(ByteBuffer.wrap(cvmi.getArray()));
		return next(replies);
	}

	private static CVMO next(BlockingQueue<CVMO> replies) throws InterruptedException {
		CVMO reply = replies.poll(10, TimeUnit.SECONDS);
		assertTrue(reply != null, "no reply");
		return reply;
	}

	private static HttpResponse<byte[]> post(String command, String parms, String password, byte[] body) throws Exception {
		String auth = Base64.getEncoder().encodeToString(("DEVUSER:" + password).getBytes(StandardCharsets.UTF_8));
		HttpRequest request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + standIn.port + "/intertest/server?command=" + command + parms))
				.header("Authorization", "Basic " + auth).header("Content-Type", "application/vnd.ca.intertest.dsect")
				.POST(HttpRequest.BodyPublishers.ofByteArray(body)).build();
		return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofByteArray());
	}
}
