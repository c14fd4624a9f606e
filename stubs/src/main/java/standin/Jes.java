/*
 * Stand-in for the mainframe side: JES through FTP. After SITE FILETYPE=JES, STOR hands the JCL to
 * JES and the reply names the job ("250-It is known to JES as JOBnnnnn name").
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.command.CommandFactoryFactory;
import org.apache.ftpserver.ftplet.DataConnection;
import org.apache.ftpserver.ftplet.DefaultFtpReply;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.ftplet.Authentication;
import org.apache.ftpserver.ftplet.AuthenticationFailedException;
import org.apache.ftpserver.ftplet.User;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.impl.DefaultFtpServer;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.UsernamePasswordAuthentication;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.ConcurrentLoginPermission;

final class Jes {
	private Jes() {
	}

	static FtpServer start(Host host, String bind, int port) throws FtpException {
		FtpServerFactory factory = new FtpServerFactory();
		ListenerFactory listener = new ListenerFactory();
		listener.setPort(port);
		if (!bind.isEmpty())
			listener.setServerAddress(bind);
		factory.addListener("default", listener.createListener());
		UserManager manager = new UserManager() {			// the stand-in's users, ids not case sensitive
			@Override
			public User authenticate(Authentication auth) throws AuthenticationFailedException {
				if (auth instanceof UsernamePasswordAuthentication
						&& host.signon(((UsernamePasswordAuthentication) auth).getUsername(), ((UsernamePasswordAuthentication) auth).getPassword()))
					return getUserByName(((UsernamePasswordAuthentication) auth).getUsername());
				throw new AuthenticationFailedException("User or password not valid");
			}

			@Override
			public User getUserByName(String name) {
				if (!doesExist(name))
					return null;
				BaseUser user = new BaseUser();
				user.setName(name.trim().toUpperCase(Locale.ROOT));
				user.setHomeDirectory(System.getProperty("java.io.tmpdir"));
				user.setAuthorities(List.of(new ConcurrentLoginPermission(0, 0)));
				return user;
			}

			@Override
			public String[] getAllUserNames() {
				return host.users().keySet().toArray(new String[0]);
			}

			@Override
			public boolean doesExist(String name) {
				return host.users().containsKey(name.trim().toUpperCase(Locale.ROOT));
			}

			@Override
			public void delete(String name) {
			}

			@Override
			public void save(User user) {
			}

			@Override
			public String getAdminName() {
				return "";
			}

			@Override
			public boolean isAdmin(String name) {
				return false;
			}
		};
		factory.setUserManager(manager);
		CommandFactoryFactory commands = new CommandFactoryFactory();
		commands.addCommand("SITE_FILETYPE=JES", (session, context, request) -> {
			session.resetState();
			session.setAttribute("FILETYPE", "JES");
			session.write(new DefaultFtpReply(200, "SITE command was accepted"));
		});
		commands.addCommand("STOR", (session, context, request) -> {
			try {
				// A STOR sent without SITE FILETYPE=JES is refused with 550 in this stub, while
				// the z/OS FTP server, under its default FILETYPE=SEQ, stores the sent data as a
				// data set.
				if (!"JES".equals(session.getAttribute("FILETYPE"))) {
					session.write(new DefaultFtpReply(550, "Only SITE FILETYPE=JES transfers are taken"));
					return;
				}
				session.write(new DefaultFtpReply(150, "Sending JCL to JES")).awaitUninterruptibly(10000);
				DataConnection data = session.getDataConnection().openConnection();
				ByteArrayOutputStream jcl = new ByteArrayOutputStream();
				data.transferFromClient(session.getFtpletSession(), jcl);
				String job = host.submit(jcl.toString(StandardCharsets.ISO_8859_1), session.getUser().getName());
				session.write(new DefaultFtpReply(250, "It is known to JES as " + job + "\nTransfer completed successfully."));
			} catch (Exception e) {
				session.write(new DefaultFtpReply(451, "JES did not take the job " + e.getMessage()));
			} finally {
				session.resetState();
				session.getDataConnection().closeDataConnection();
			}
		});
		factory.setCommandFactory(commands.createCommandFactory());
		FtpServer server = factory.createServer();
		server.start();
		return server;
	}

	/** The port the FTP listener took. */
	static int port(FtpServer server) {
		return ((DefaultFtpServer) server).getListener("default").getPort();
	}
}
