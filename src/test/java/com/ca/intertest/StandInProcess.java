package com.ca.intertest;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.ca.intertest.server.FileServer;
import com.ca.intertest.server.ServerElement;
import com.ca.intertest.server.ServerList;
import com.ca.testingtools.core.TTServer;

/**
 * Test helper: runs the mainframe stand-in of stubs/ (built by `mvn -f stubs/pom.xml verify`) as a
 * child process on free ports, and defines it as a server of the plug-in.
 */
public final class StandInProcess implements AutoCloseable {

	public static final String USER = "DEVUSER", PASSWORD = "secret"; //$NON-NLS-1$ //$NON-NLS-2$

	private final Process process;
	public final int port, ftpPort;

	/** @param overrides further "key=value" lines of the stand-in's settings, which win over stand-in.properties */
	public StandInProcess(String... overrides) throws Exception {
		// Relative to the working directory, so the tests must run from the folder that holds
		// stubs/.
		File stubs = new File("stubs").getAbsoluteFile(); //$NON-NLS-1$
		// Written by the stubs build; its content goes after target/classes on the child's class
		// path.
		File classpath = new File(stubs, "target/classpath.txt"); //$NON-NLS-1$
		if (!classpath.isFile())
			throw new IllegalStateException("build the stand-in first: mvn -f stubs/pom.xml verify"); //$NON-NLS-1$
		Path settings = Files.createTempFile("stand-in", ".properties"); //$NON-NLS-1$ //$NON-NLS-2$
		String text = Files.readString(new File(stubs, "stand-in.properties").toPath()) //$NON-NLS-1$
				.replaceAll("(?m)^port=.*$", "port=0").replaceAll("(?m)^ftp\\.port=.*$", "ftp.port=0") //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
				.replaceAll("(?m)^data=.*$", Matcher.quoteReplacement("data=" + new File(stubs, "data"))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		// The overrides come after the file's lines, so a key repeated in them is the one that
		// counts.
		Files.writeString(settings, text + "\n" + String.join("\n", overrides) + "\n"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		// Standard error is merged into the one stream read here.
		process = new ProcessBuilder("java", "-cp", //$NON-NLS-1$ //$NON-NLS-2$
				new File(stubs, "target/classes") + File.pathSeparator + Files.readString(classpath.toPath()).trim(), //$NON-NLS-1$
				"standin.StandIn", settings.toString()).redirectErrorStream(true).start(); //$NON-NLS-1$
		BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
		Pattern started = Pattern.compile("on port (\\d+),.* on port (\\d+),"); //$NON-NLS-1$
		int found = -1, ftp = -1;
		// Reads only up to the start line; if the output ends before it, found stays -1.
		for (String line; found < 0 && (line = out.readLine()) != null;) {
			Matcher m = started.matcher(line);
			if (m.find()) {
				found = Integer.parseInt(m.group(1));
				ftp = Integer.parseInt(m.group(2));
			}
		}
		if (found < 0)
			throw new IllegalStateException("the stand-in did not start"); //$NON-NLS-1$
		port = found;
		ftpPort = ftp;
		// Keeps reading the rest of the output so the child never blocks on a full pipe; as a
		// daemon it does not keep the JVM alive.
		Thread drain = new Thread(() -> out.lines().forEach(l -> { }), "stand-in output"); //$NON-NLS-1$
		drain.setDaemon(true);
		drain.start();
	}

	/** Adds the stand-in to the server list, with the user and password of its settings. */
	public FileServer defineServer(String name) throws Exception {
		FileServer server = new FileServer(name, "localhost", port, "HTTP"); //$NON-NLS-1$ //$NON-NLS-2$
		// Added before the sign-on, which looks the server up in the list by name.
		ServerList.getInstance().addServerElement(server, true);
		server.setUser(USER);
		server.setPassword(PASSWORD);
		signOn(server);
		return server;
	}

	/** Signs the server on with the stand-in's user, as after the logon dialog: a connection asks for no logon. */
	public static void signOn(ServerElement server) {
		TTServer signon = ServerList.getInstance().getInterTestServerByName(server.getName());
		signon.setUser(USER);
		signon.setPassword(PASSWORD);
		signon.setUserDialog(true);
	}

	@Override
	public void close() {
		process.destroy();
	}
}
