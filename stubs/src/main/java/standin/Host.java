/*
 * Stand-in for the mainframe side: the debug server's state (users, PROTSYM listings, debug
 * sessions, breakpoints, waiting batch jobs) and its answer to every request message.
 */
package standin;

import com.ca.intertest.tools.BackStepMessage;
import com.ca.intertest.tools.BlsEnqMessage;
import com.ca.intertest.tools.BreakMessage;
import com.ca.intertest.tools.BreakpointMessage;
import com.ca.intertest.tools.CVMI;
import com.ca.intertest.tools.CSect;
import com.ca.intertest.tools.CVMO;
import com.ca.intertest.tools.CompositeListMessage;
import com.ca.intertest.tools.DataRequestMessage;
import com.ca.intertest.tools.DebugMessage;
import com.ca.intertest.tools.EndTaskMessage;
import com.ca.intertest.tools.ExecuteMessage;
import com.ca.intertest.tools.ExecutionCountsMessage;
import com.ca.intertest.tools.FileGetMessage;
import com.ca.intertest.tools.FileNameExtended;
import com.ca.intertest.tools.FileReceiveMessage;
import com.ca.intertest.tools.FileType;
import com.ca.intertest.tools.GDSNMessage;
import com.ca.intertest.tools.GMBRMessage;
import com.ca.intertest.tools.GUEXIMessage;
import com.ca.intertest.tools.GetCompositeMessage;
import com.ca.intertest.tools.GetTracelogMessage;
import com.ca.intertest.tools.HexUtil;
import com.ca.intertest.tools.INQSYSMessage;
import com.ca.intertest.tools.INQSYSResponseMessage;
import com.ca.intertest.tools.ITException;
import com.ca.intertest.tools.InitMessage;
import com.ca.intertest.tools.ListQueueMessage;
import com.ca.intertest.tools.MemberInfo;
import com.ca.intertest.tools.MonitorMessage;
import com.ca.intertest.tools.NewcopyRequestMessage;
import com.ca.intertest.tools.PUEXIMessage;
import com.ca.intertest.tools.ProtsymMessage;
import com.ca.intertest.tools.QueueListMessage;
import com.ca.intertest.tools.RequestBreakpointMessage;
import com.ca.intertest.tools.SETBKPMessage;
import com.ca.intertest.tools.SetBacktraceMessage;
import com.ca.intertest.tools.SignonMessage;
import com.ca.intertest.tools.StatusMessage;
import com.ca.intertest.tools.StepSetMessage;
import com.ca.intertest.tools.SynchSymbolicMessage;
import com.ca.intertest.tools.SynchronizeMessage;
import com.ca.intertest.tools.TerminateProgramMessage;
import com.ca.intertest.tools.TerminateSessionMessage;
import com.ca.intertest.tools.UnsetBreakpointMessage;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

final class Host {
	/** A breakpoint (kind = request id: 1 unconditional, 2 conditional, 3 watch, 4 request, 7 monitor option). */
	static final class Bp {
		long id;
		int kind, sub, statement, op, skip, hits;
		String program = "", para, left, right;
		boolean enabled, after, was;
		byte[] last;
		final List<Short> codes = new ArrayList<Short>();
	}

	/** A debug session, named by the id of its Init messages. */
	static final class Session {
		final int id;
		boolean batch;
		String user;						// who signed on for the session
		volatile Conn home;				// CICS: the socket the host starts talkers on
		volatile Task task;
		CVMO pending;					// CICS: the stop waiting for a talker
		boolean offered;
		boolean asking;					// CICS: the host asked the debugger (listing, composite); its task waits for the answer
		long notBefore;
		final List<Bp> bps = new CopyOnWriteArrayList<Bp>();
		final Map<String, FileType> monitors = Collections.synchronizedMap(new LinkedHashMap<String, FileType>());
		final Set<String> traceOff = ConcurrentHashMap.newKeySet(), dataMonitor = ConcurrentHashMap.newKeySet(),
				counts = ConcurrentHashMap.newKeySet();

		Session(int id) {
			this.id = id;
		}
	}

	/** One client connection: a web socket, or (ws null) one HTTP request. */
	static final class Conn {
		final javax.websocket.Session ws;
		final String name;
		volatile long last = System.currentTimeMillis();
		Session session;
		String user;
		volatile boolean talking;		// a conversation (Init .. TerminateSession) is open on the connection

		Conn(javax.websocket.Session ws, String name) {
			this.ws = ws;
			this.name = name;
		}

		synchronized void send(CVMO cvmo) throws IOException, ITException {
			ws.getBasicRemote().sendBinary(ByteBuffer.wrap(cvmo.getArray()));
		}
	}

	/** A job that JES holds for a debugger (its step runs a program that has a listing). */
	static final class Job {
		String name, step, owner, program, number, token, system;
	}

	private static final Pattern JOB = Pattern.compile("^//([A-Z0-9@#$]{1,8})\\s+JOB\\b");
	private static final Pattern SYSAFF = Pattern.compile("^/\\*JOBPARM\\b.*\\bSYSAFF=([A-Z0-9@#$]{1,8})");
	private static final Pattern EXEC = Pattern.compile("^//([A-Z0-9@#$]{1,8})?\\s+EXEC\\s+PGM=([A-Z0-9@#$]{1,8})");

	final Properties settings;
	final String protsym;
	final Path data;
	private final Map<String, String> users = new HashMap<String, String>();
	private final Map<String, String> transactions = new HashMap<String, String>();
	/** The other systems of the sysplex and their addresses (setting sysplex); the stand-in serves them on its port too. */
	final Map<String, String> sysplex = new LinkedHashMap<String, String>();
	private final Map<String, Listing> listings = new ConcurrentHashMap<String, Listing>();
	private final Map<String, byte[]> files = new ConcurrentHashMap<String, byte[]>();
	private final Map<Integer, Session> sessions = new ConcurrentHashMap<Integer, Session>();
	private final List<Job> queue = new CopyOnWriteArrayList<Job>();
	private final AtomicLong ids = new AtomicLong(1000);
	private final AtomicInteger jobs = new AtomicInteger();
	volatile int port;
	/** Milliseconds each statement of a batch job takes (setting batch.pace). */
	final long pace;

	Host(Properties settings, Path base) throws IOException {
		this.settings = settings;
		protsym = settings.getProperty("protsym", "STANDIN.PROTSYM").trim().toUpperCase(Locale.ROOT);
		data = base.resolve(settings.getProperty("data", "data").trim());
		pace = Long.parseLong(settings.getProperty("batch.pace", "0").trim());
		for (String pair : settings.getProperty("users", "").split(","))
			if (pair.contains(":"))
				users.put(pair.substring(0, pair.indexOf(':')).trim().toUpperCase(Locale.ROOT), pair.substring(pair.indexOf(':') + 1).trim());
		for (String pair : settings.getProperty("transactions", "").split(","))
			if (pair.contains(":"))
				transactions.put(pair.substring(0, pair.indexOf(':')).trim().toUpperCase(Locale.ROOT), pair.substring(pair.indexOf(':') + 1).trim().toUpperCase(Locale.ROOT));
		for (String pair : settings.getProperty("sysplex", "").split(","))
			if (pair.contains(":"))
				sysplex.put(pair.substring(0, pair.indexOf(':')).trim().toUpperCase(Locale.ROOT), pair.substring(pair.indexOf(':') + 1).trim());
		try (Stream<Path> list = Files.list(data)) {
			for (Path file : (Iterable<Path>) list.filter(p -> p.toString().endsWith(".lst")).sorted()::iterator) {
				Listing listing = new Listing(file);
				listings.put(listing.name, listing);
			}
		}
	}

	Listing listing(String name) {
		return name == null ? null : listings.get(name);
	}

	Map<String, String> users() {
		return users;
	}

	boolean signon(String user, String password) {
		return user != null && password != null && password.equals(users.get(user.trim().toUpperCase(Locale.ROOT)));
	}

	boolean applid(String applid) {
		String known = settings.getProperty("applids", "").toUpperCase(Locale.ROOT);
		return applid == null || applid.isBlank() || known.isBlank()
				|| List.of(known.split("\\s*,\\s*")).contains(applid.trim().toUpperCase(Locale.ROOT));
	}

	/**
	 * The program name of a message: no item type prefix ($TERM_, $TRAN_), file extension or blanks,
	 * upper case; a section of a composite keeps its module's prefix (MODULE_SECTION).
	 */
	static String shortName(String program) {
		if (program == null)
			return "";
		String name = program.startsWith("$") ? program.substring(program.indexOf('_') + 1) : program;
		return (name.indexOf('.') < 0 ? name : name.substring(0, name.indexOf('.'))).trim().toUpperCase(Locale.ROOT);
	}

	void display(Task task, String text) {
		log(task.main.name + " session " + task.session.id + " DISPLAY " + text);
	}

	static void log(String text) {
		System.out.println(LocalTime.now().format(DateTimeFormatter.ofPattern("HH:mm:ss.SSS")) + " " + text);
	}

	// ---- requests

	/** Answers a request packet: the reply, then for batch the next stop of the job as a second packet. */
	List<CVMO> process(Conn c, CVMI in) {
		DebugMessage first = in.size() == 1 ? in.getMessage(1) : null;
		if (first instanceof ListQueueMessage && first.getSubmessageID() == 2)
			return attention(c, in, (ListQueueMessage) first);		// not held up by the job it interrupts
		synchronized (this) {
			return answer(c, in);
		}
	}

	private List<CVMO> answer(Conn c, CVMI in) {
		c.last = System.currentTimeMillis();
		List<CVMO> replies = new ArrayList<CVMO>();
		CVMO out = new CVMO();
		replies.add(out);
		for (DebugMessage m : in.getMessages())
			if (m instanceof SignonMessage) {
				SignonMessage s = (SignonMessage) m;
				if (!signon(s.getUserid(), s.getPassword())) {
					out.addMessage(status(8, "Sign-on refused for user " + s.getUserid(), m));
					trace(c, in, replies);
					return replies;
				}
				c.user = s.getUserid().trim().toUpperCase(Locale.ROOT);
			}
		Task job = null;
		for (DebugMessage m : in.getMessages()) {
			try {
				Task started = reply(c, m, out, replies);
				job = started != null ? started : job;
			} catch (RuntimeException e) {
				out.addMessage(status(12, "Request " + m.getMessageID() + " failed " + e, m));
			}
		}
		Session s = c.session;
		if (s != null && c.user != null)
			s.user = c.user;
		boolean submit = s != null && s.batch && s.task == null && job == null
				&& in.getMessages().stream().anyMatch(m -> m instanceof SignonMessage)
				&& in.getMessages().stream().anyMatch(m -> m instanceof InitMessage && m.getSubmessageID() == 0);
		if (submit) {				// the submitted job runs the first monitored program that has a listing
			Listing prog = null;
			synchronized (s.monitors) {
				for (Map.Entry<String, FileType> e : s.monitors.entrySet())
					prog = prog == null && e.getValue() == FileType.PROGID ? listing(e.getKey()) : prog;
			}
			if (prog == null)
				out.addMessage(status(8, "The job runs no monitored program that has a listing in " + protsym, in.getMessage(1)));
			else
				job = s.task = new Task(this, s, prog, null);
		}
		if (out.size() == 0 && in.size() > 0 && !(in.getLastMessage() instanceof TerminateProgramMessage))
			out.addMessage(status(0, "Done", in.getLastMessage()));		// a request packet is never left without a reply
		if (job != null) {
			job.session.home = c;
			if (c.ws == null)
				stopped(job.session, job.start(), replies);
			else
				runJob(c, job);
		}
		trace(c, in, replies);
		return replies;
	}

	/** A started batch job runs on by itself; its first stop follows the reply on the debugger's socket. */
	private void runJob(Conn c, Task job) {
		Thread run = new Thread(() -> {
			DebugMessage stop = job.start();
			synchronized (this) {
				if (stop instanceof EndTaskMessage && job.session.task == job)
					job.session.task = null;
			}
			CVMO cvmo = packet(job, stop);
			try {
				c.send(cvmo);
				log(c.name + " -> " + stop.getClass().getSimpleName().replace("Message", "") + " of session " + job.session.id);
			} catch (IOException | ITException e) {
				log(c.name + " cannot send the stop of session " + job.session.id + " " + e);
			}
		}, "job of session " + job.session.id);
		run.setDaemon(true);
		run.start();
	}

	/** Attention (ListQueue 2): the running job of the session stops at its next statement. */
	private List<CVMO> attention(Conn c, CVMI in, ListQueueMessage m) {
		Session s = sessions.get(m.getUID());
		Task task = s == null ? null : s.task;
		CVMO out = new CVMO();
		if (task == null)
			out.addMessage(status(8, "No job runs for session " + m.getUID(), m));
		else if (!task.interrupt())
			out.addMessage(status(4, "The job of session " + m.getUID() + " is not running, it stands at " + task.where(), m));
		else
			out.addMessage(status(0, "Attention taken, the job of session " + m.getUID() + " stops at its next statement", m));
		trace(c, in, List.of(out));
		return List.of(out);
	}

	/** Answers one request into out; returns a batch task that starts once the packet is answered. */
	private Task reply(Conn c, DebugMessage m, CVMO out, List<CVMO> replies) {
		Session s = c.session;
		Task task = s == null ? null : s.task;
		if (m instanceof SignonMessage)
			return null;			// a good sign-on, like a good Init, has no reply of its own
		else if (m instanceof InitMessage)
			init(c, (InitMessage) m, out);
		else if (s == null && !(m instanceof GDSNMessage || m instanceof GMBRMessage || m instanceof FileGetMessage
				|| m instanceof ListQueueMessage || m instanceof SynchSymbolicMessage || m instanceof BlsEnqMessage
				|| m instanceof TerminateSessionMessage || m instanceof INQSYSMessage || m instanceof GUEXIMessage))
			out.addMessage(status(8, "No debug session, an Init message must come first", m));
		else if (m instanceof INQSYSMessage) {
			INQSYSResponseMessage r = new INQSYSResponseMessage();
			r.setSequencenumber(m.getSequencenumber());
			r.setSystemVersion(settings.getProperty("cics.version", "CICS TS 6.1 stand-in"));
			r.setAFloat(true);
			r.setWideRegs(true);
			out.addMessage(r);
		} else if (m instanceof TerminateSessionMessage) {
			c.talking = false;
			if (s != null)
				s.asking = false;
			out.addMessage(status(0, "Conversation ended", m));
		}
		else if (m instanceof MonitorMessage)
			monitor(c, (MonitorMessage) m, out, replies);
		else if (m instanceof BreakpointMessage)
			breakpoint(s, (BreakpointMessage) m, out);
		else if (m instanceof StepSetMessage)
			out.addMessage(status(0, "Step option recorded", m));
		else if (m instanceof TerminateProgramMessage) {
			if (task != null) {
				EndTaskMessage end = (EndTaskMessage) task.terminate(((TerminateProgramMessage) m).getABENDCode());
				s.task = null;
				if (!s.batch)			// a batch client does not wait for the end
					stopped(s, end, replies);
			}
		} else if (m instanceof ExecuteMessage) {
			ExecuteMessage e = (ExecuteMessage) m;
			DebugMessage stop = task == null ? null : task.resume(e.getMessageID(), e.getSubmessageID(), e.getStatement());
			if (task == null)
				out.addMessage(status(8, "No task is stopped in session " + s.id, m));
			else if (stop == null)
				out.addMessage(status(8, "Statement " + e.getStatement() + " is not an executable statement", m));
			else {
				out.addMessage(status(0, e.getMessageID() == 12 ? "Step started" : "Task resumed", m));
				stopped(s, stop, replies);
			}
		} else if (m instanceof BackStepMessage) {
			DebugMessage stop = task == null ? null : task.backStep(m.getSubmessageID(), ((BackStepMessage) m).getCount());
			if (stop == null)
				out.addMessage(status(4, "No statement trace in session " + s.id, m));
			else {
				out.addMessage(status(0, "Trace position moved", m));
				stopped(s, stop, replies);
			}
		} else if (m instanceof GetTracelogMessage)
			out.addMessage(task == null ? status(4, "No task in session " + s.id, m) : task.tracelog());
		else if (m instanceof SetBacktraceMessage) {
			String prog = shortName(m.getProgram());
			int sub = m.getSubmessageID();
			if (sub == 4)
				s.traceOff.remove(prog);
			else if (sub == 8)
				s.traceOff.add(prog);
			else if (sub == 1)
				s.dataMonitor.add(prog);
			else
				s.dataMonitor.remove(prog);
			out.addMessage(status(0, (sub == 4 || sub == 8 ? "Statement trace " : "Data monitoring ") + (sub == 4 || sub == 1 ? "on" : "off")
					+ " for " + prog, m));
		} else if (m instanceof ExecutionCountsMessage) {
			String prog = shortName(m.getProgram());
			if (m.getSubmessageID() == 1)
				s.counts.add(prog);
			else
				s.counts.remove(prog);
			out.addMessage(status(0, "Execution counts " + (m.getSubmessageID() == 1 ? "on" : "off") + " for " + prog, m));
		} else if (m instanceof GUEXIMessage) {
			PUEXIMessage r = new PUEXIMessage();
			r.setSequencenumber(m.getSequencenumber());
			r.setUEXIList(settings.getProperty("uexits", ""));
			out.addMessage(r);
		} else if (m instanceof NewcopyRequestMessage)
			newcopy(m, out);
		else if (m instanceof DataRequestMessage)
			data(s, task, (DataRequestMessage) m, out);
		else if (m instanceof GDSNMessage)
			out.addMessage(members(m, ((GDSNMessage) m).getDSName()));
		else if (m instanceof GMBRMessage) {
			GMBRMessage g = (GMBRMessage) m;
			out.addMessage(member(m, g.getDSN(), g.getMemberinfo() == null ? "" : g.getMemberinfo().getMember()));
		} else if (m instanceof FileGetMessage) {
			FileNameExtended f = ((FileGetMessage) m).getFile();
			out.addMessage(member(m, f.getDSN(), f.getMemberName()));
		} else if (m instanceof ListQueueMessage)
			return queue(c, (ListQueueMessage) m, out);
		else if (m instanceof SynchSymbolicMessage)
			synch(s, m, out);
		else if (m instanceof GetCompositeMessage)
			composite(c, (GetCompositeMessage) m, out, replies);
		else if (m instanceof BlsEnqMessage) {
			BlsEnqMessage r = new BlsEnqMessage();
			r.setSequencenumber(m.getSequencenumber());
			r.setPort(String.valueOf(port));
			r.setSysplexPort(String.valueOf(port));
			out.addMessage(r);
		} else
			out.addMessage(status(8, "Request " + m.getMessageID() + " is not supported by the stand-in", m));
		return null;
	}

	private void init(Conn c, InitMessage m, CVMO out) {
		Session s = sessions.computeIfAbsent(m.getSessionID(), Session::new);
		c.session = s;
		if (m.getSubmessageID() == 5) {				// a talker answers the host's Init 4
			if (s.pending == null)
				out.addMessage(status(4, "No stop is waiting in session " + s.id, m));
			else
				for (DebugMessage stop : s.pending.getMessages())
					out.addMessage(stop);
			s.pending = null;
			return;
		}
		c.talking = true;
		s.batch = m.getProjecttype() == 2;
		if (!s.batch && !applid(m.getApplid()))
			out.addMessage(status(8, "APPLID " + m.getApplid().trim() + " is not a CICS region of this system", m));
	}

	private void monitor(Conn c, MonitorMessage m, CVMO out, List<CVMO> replies) {
		Session s = c.session;
		String name = shortName(m.getProgram());
		FileType type = m.getFiletype() == null ? FileType.PROGID : m.getFiletype();
		if (!m.isEnabled()) {
			s.monitors.remove(name);
			out.addMessage(status(0, "Monitoring of " + name + " ended", m));
			return;
		}
		Listing prog = type == FileType.PROGID ? listing(name) : type == FileType.TRANID ? listing(transactions.get(name)) : null;
		List<CSect> csects = type == FileType.PROGID ? composite(name) : null;
		for (int i = 0; prog == null && csects != null && i < csects.size(); i++)		// a composite runs its first section that has a listing
			prog = listing(name + "_" + csects.get(i).getMonitorName());
		if (type == FileType.PROGID && prog == null) {
			out.addMessage(status(8, "Program " + name + " is not defined", m));
			return;
		}
		s.monitors.put(name, type);
		out.addMessage(status(0, "Monitoring " + type + " " + name, m));
		if (csects != null) {			// the module is linked from several sections: the debugger chooses among them
			CompositeListMessage list = new CompositeListMessage();
			list.setSequencenumber(m.getSequencenumber());
			list.setProgram(name);
			list.getCSects().addAll(csects);
			out.addMessage(list);
			s.asking = true;
		}
		if (!s.batch) {
			s.home = c;
			if (prog != null && s.task == null) {		// the monitored program (or transaction) runs now
				s.task = new Task(this, s, prog, type == FileType.TRANID ? name : null);
				stopped(s, s.task.start(), replies);
			}
		}
	}

	/** The sections of a composite load module (setting composites=MODULE:SECTION+SECTION,...); null if it is none. */
	private List<CSect> composite(String module) {
		for (String entry : settings.getProperty("composites", "").split(","))
			if (entry.contains(":") && entry.substring(0, entry.indexOf(':')).trim().equalsIgnoreCase(module)) {
				List<CSect> csects = new ArrayList<CSect>();
				for (String name : entry.substring(entry.indexOf(':') + 1).trim().toUpperCase(Locale.ROOT).split("\\+"))
					csects.add(new CSect(name, listing(module + "_" + name) == null ? "No listing in " + protsym : ""));
				return csects;
			}
		return null;
	}

	/**
	 * The debugger names the sections of a composite module to monitor: each becomes a monitored
	 * program, and the module runs (CICS) as a monitored program does.
	 */
	private void composite(Conn c, GetCompositeMessage m, CVMO out, List<CVMO> replies) {
		Session s = c.session;
		List<String> names = new ArrayList<String>();
		for (CSect csect : m.getCSects()) {
			String section = shortName(m.getProgram()) + "_" + csect.getMonitorName().trim().toUpperCase(Locale.ROOT);
			if (listing(section) != null) {
				s.monitors.put(section, FileType.PROGID);
				names.add(section);
			}
		}
		out.addMessage(names.isEmpty() ? status(8, "No section of " + shortName(m.getProgram()) + " has a listing in " + protsym, m)
				: status(0, "Monitoring " + names + " of composite " + shortName(m.getProgram()), m));
		Listing prog = listing(shortName(m.getProgram())) != null ? listing(shortName(m.getProgram())) : names.isEmpty() ? null : listing(names.get(0));
		if (!s.batch && prog != null && s.task == null) {
			s.home = c;
			s.task = new Task(this, s, prog, null);
			stopped(s, s.task.start(), replies);
		}
	}

	private void breakpoint(Session s, BreakpointMessage m, CVMO out) {
		if (m instanceof UnsetBreakpointMessage) {
			boolean removed = s.bps.removeIf(bp -> bp.id == m.getBreakpointID());
			out.addMessage(status(removed ? 0 : 4, "Breakpoint " + m.getBreakpointID() + (removed ? " removed" : " is not set"), m));
			return;
		}
		Bp bp = null;
		for (Bp old : s.bps)
			bp = old.id == m.getBreakpointID() && m.getBreakpointID() != 0 ? old : bp;
		boolean added = bp == null;
		if (added) {
			bp = new Bp();
			bp.id = m instanceof RequestBreakpointMessage ? m.getBreakpointID() : ids.incrementAndGet();
		}
		bp.kind = m.getMessageID();
		bp.sub = m.getSubmessageID();
		bp.program = shortName(m.getProgram());
		bp.enabled = m.isEnabled();
		bp.after = m.isStopAfter();
		bp.statement = m.getStatement();
		bp.para = m.getParagraph();
		bp.left = m.getAttribute("left_variable") == null ? null : m.getAttribute("left_variable").trim().toUpperCase(Locale.ROOT);
		bp.right = m.getAttribute("right_variable") == null ? "" : m.getAttribute("right_variable").trim();
		bp.op = number(m.getAttribute("operator"), 1);
		bp.skip = number(m.getAttribute("skip_count"), 0);
		bp.hits = 0;
		bp.was = false;
		bp.last = null;
		bp.codes.clear();
		if (m instanceof RequestBreakpointMessage)
			for (short code : ((RequestBreakpointMessage) m).getRbp_codes())
				bp.codes.add(code);
		if (bp.kind == 1 && bp.sub == 0)
			bp.sub = bp.para != null ? 3 : 2;
		Listing prog = listing(bp.program);
		String refused = null;
		if (bp.kind == 1 || bp.kind == 2 || bp.kind == 3) {
			if (prog == null)
				refused = "Program " + bp.program + " is not defined";
			else if ((bp.kind == 1 || bp.kind == 2) && bp.sub == 2
					&& (prog.byNumber.get(bp.statement) == null || !prog.byNumber.get(bp.statement).isVerb()))
				refused = "Statement " + bp.statement + " of " + bp.program + " is not an executable statement";
			else if (bp.kind == 1 && bp.sub == 3 && (bp.para == null || !prog.labels.containsKey(bp.para.toUpperCase(Locale.ROOT))))
				refused = "No paragraph " + bp.para + " in " + bp.program;
			else if (bp.kind != 1 && (bp.left == null || prog.items.get(bp.left) == null))
				refused = bp.left + " is not a data item of " + bp.program;
		}
		if (refused != null) {
			s.bps.remove(bp);
			out.addMessage(status(8, refused, m));
		} else if (m instanceof RequestBreakpointMessage) {
			if (!m.isEnabled())
				s.bps.remove(bp);
			else if (added)
				s.bps.add(bp);
			out.addMessage(status(0, "Request breakpoint " + bp.id + (m.isEnabled() ? " set" : " removed"), m));
		} else {
			if (added)
				s.bps.add(bp);
			SETBKPMessage r = new SETBKPMessage();
			r.setSequencenumber(m.getSequencenumber());
			r.setProgram(bp.program);
			r.setBreakpointID(bp.id);
			out.addMessage(r);
		}
	}

	private void newcopy(DebugMessage m, CVMO out) {
		Listing old = listing(shortName(m.getProgram()));
		if (old == null) {
			out.addMessage(status(8, "Program " + shortName(m.getProgram()) + " is not defined", m));
			return;
		}
		try {
			listings.put(old.name, new Listing(old.file));
			out.addMessage(status(0, "NEWCOPY of " + old.name + " complete", m));
		} catch (IOException e) {
			out.addMessage(status(8, "NEWCOPY of " + old.name + " failed " + e.getMessage(), m));
		}
	}

	/** Type 4 reads storage; type 2 updates it ("/address/old hex/new hex/password/"). */
	private void data(Session s, Task task, DataRequestMessage m, CVMO out) {
		if (task == null) {
			out.addMessage(status(8, "No task is stopped", m));
			return;
		}
		if (m.getSubmessageID() == 2) {
			String[] parts = m.getCoreCmd().split("/");
			String refused = parts.length < 5 || !signon(s.user, parts[4]) ? "The storage update password is not valid" : task.update(parts[1], parts[2], parts[3]);
			out.addMessage(status(refused == null ? 0 : 8, refused == null ? "Storage updated" : refused, m));
			return;
		}
		try {
			for (DebugMessage r : task.data(m.getProgram(), m.getCoreCmd(), m.getDataLength())) {
				r.setSequencenumber(m.getSequencenumber());
				out.addMessage(r);
			}
		} catch (RuntimeException e) {
			out.addMessage(status(e.getMessage() != null && e.getMessage().startsWith("The task has no") ? 4 : 8, e.getMessage(), m));
		}
	}

	private DebugMessage members(DebugMessage m, String dsn) {
		if (!protsym.equals(dsname(dsn)))
			return status(8, "Data set " + dsname(dsn) + " not found", m);
		ProtsymMessage r = new ProtsymMessage();
		r.setSequencenumber(m.getSequencenumber());
		r.setDSN(protsym);
		for (Listing l : new TreeMap<String, Listing>(listings).values()) {
			Map<String, String> a = new HashMap<String, String>();
			a.put("name", l.name);
			a.put("gt_m_lang", "32");
			a.put("time", l.stamp);
			a.put("gt_m_cty", "COBOL");
			a.put("gt_m_xa", "0");
			a.put("gt_m_jul", String.valueOf(l.date));
			a.put("gt_m_tim", String.valueOf(l.time));
			MemberInfo info = new MemberInfo(a);
			info.setMember(l.name);
			info.setDate(l.date);
			info.setTime(l.time);
			r.getMembers().add(info);
		}
		return r;
	}

	private DebugMessage member(DebugMessage m, String dsn, String member) {
		byte[] bytes = file(dsn, member);
		if (bytes == null)
			return status(8, "Member " + member + " not found in " + dsname(dsn), m);
		Map<String, Object> parms = new HashMap<String, Object>();
		parms.put("dsn", dsname(dsn));
		parms.put("member", member.trim().toUpperCase(Locale.ROOT));
		FileReceiveMessage r = new FileReceiveMessage(new FileNameExtended(parms));
		r.setSequencenumber(m.getSequencenumber());
		r.setProgram(member.trim().toUpperCase(Locale.ROOT));
		r.setFilesize(bytes.length);
		r.setInputstream(new ByteArrayInputStream(bytes));
		return r;
	}

	/** A member of the PROTSYM (its listing) or a file stored with putfile; null if there is none. */
	byte[] file(String dsn, String member) {
		String name = member == null ? "" : member.trim().toUpperCase(Locale.ROOT);
		byte[] stored = files.get(dsname(dsn) + "(" + name + ")");
		if (stored != null || !protsym.equals(dsname(dsn)) || listing(shortName(name)) == null)
			return stored;
		try {			// a section of a composite (MODULE_SECTION) is the listing of the section
			return Files.readAllBytes(listing(shortName(name)).file);
		} catch (IOException e) {
			return null;
		}
	}

	void putFile(String dsn, String member, byte[] bytes) {
		files.put(dsname(dsn) + "(" + (member == null ? "" : member.trim().toUpperCase(Locale.ROOT)) + ")", bytes);
	}

	private static String dsname(String dsn) {
		return dsn == null ? "" : dsn.replace("'", "").trim().toUpperCase(Locale.ROOT);
	}

	/** Without a selection: the waiting jobs. With one: the session attaches to that job. */
	private Task queue(Conn c, ListQueueMessage m, CVMO out) {
		if (m.getSelection() == null || m.getSelection().isBlank()) {
			QueueListMessage r = new QueueListMessage();
			r.setSequencenumber(m.getSequencenumber());
			List<String> entries = new ArrayList<String>();
			for (Job job : queue) {
				String entry = String.format("%-8s%-8s%-8s%s%-8s", job.name, job.step, job.owner, job.token, job.program);
				String ip = job.system == null ? null : sysplex.get(job.system);
				if (ip != null)			// a job on another system: its address (8 characters, the rest from 129) and system id
					entry = String.format("%-100s%-8.8s%-8s%13s%s", entry, ip, job.system, "", ip.length() > 8 ? ip.substring(8) : "");
				entries.add(entry);
			}
			r.setEntries(entries.toArray(new String[0]));
			out.addMessage(r);
			return null;
		}
		String token = m.getSelection().length() >= 48 ? m.getSelection().substring(24, 48) : "";
		Job job = null;
		for (Job waiting : queue)
			job = waiting.token.equalsIgnoreCase(token) ? waiting : job;
		if (job == null || !queue.remove(job)) {
			out.addMessage(status(8, "The job is no longer waiting for a debugger", m));
			return null;
		}
		Session s = sessions.computeIfAbsent(m.getUID(), Session::new);
		s.batch = true;
		c.session = s;
		s.task = new Task(this, s, listing(job.program), null);
		out.addMessage(status(0, "Session " + s.id + " attached to " + job.name + " " + job.number + " step " + job.step, m));
		return s.task;
	}

	/**
	 * Submessage 5 asks for the listing of a program: the date of the loaded program (renewed by
	 * NEWCOPY) against the member as the PROTSYM holds it now. Otherwise it is the user's choice:
	 * 3 stops monitoring the program (a task of it waiting at entry runs on without the debugger).
	 */
	private void synch(Session s, DebugMessage m, CVMO out) {
		String prog = shortName(m.getProgram());
		if (m.getSubmessageID() != 5) {
			if (s != null)
				s.asking = false;
			if (m.getSubmessageID() == 3 && s != null) {
				s.monitors.remove(prog);
				if (s.task != null && s.task.main.name.equals(prog) && s.pending != null) {
					s.task = null;
					s.pending = null;
				}
			}
			out.addMessage(status(0, "Symbolic choice " + m.getSubmessageID() + " for " + prog + " recorded", m));
			return;
		}
		Listing l = listing(prog);
		Listing member;
		try {
			member = l == null ? null : new Listing(l.file);
		} catch (IOException e) {
			member = null;
		}
		if (member == null) {
			out.addMessage(status(8, "No listing of " + prog + " in " + protsym, m));
			return;
		}
		SynchronizeMessage r = new SynchronizeMessage();
		r.setSequencenumber(m.getSequencenumber());
		r.setProgram(l.name);
		r.setSessionID(s == null ? 0 : s.id);
		r.setDate(l.date);
		r.setTime(l.time);
		r.getProtsyms().add(r.new SynchProtsym("PROTSYM", protsym, member.date, member.time));
		out.addMessage(r);
		if (s != null && (member.date != l.date || member.time != l.time))
			s.asking = true;
	}

	/** A batch job whose debugger connection closes runs on to its end without the debugger. */
	synchronized void closed(Conn c) {
		for (Session s : sessions.values())
			if (s.batch && s.home == c && s.task != null) {
				Task job = s.task;
				s.task = null;
				s.monitors.clear();
				s.bps.clear();
				log(c.name + " closed, the job of session " + s.id + " runs on without the debugger");
				Thread run = new Thread(() -> log("The job of session " + s.id + " ended: " + job.resume(10, 0, 0).getClass().getSimpleName()
						.replace("Message", "")), "job of session " + s.id);
				run.setDaemon(true);
				run.start();
			}
	}

	/** A new stop of a task: batch sends it after the reply, CICS offers it to a talker. */
	private void stopped(Session s, DebugMessage stop, List<CVMO> replies) {
		if (stop instanceof EndTaskMessage)
			s.task = null;
		CVMO cvmo = packet(s.task, stop);
		if (s.batch)
			replies.add(cvmo);
		else {
			s.pending = cvmo;
			s.offered = false;
			s.notBefore = System.currentTimeMillis() + 300;
		}
	}

	/** The packet of a stop: a break carries the calls that led to it. */
	private static CVMO packet(Task task, DebugMessage stop) {
		CVMO cvmo = new CVMO();
		cvmo.addMessage(stop);
		if (stop instanceof BreakMessage)
			cvmo.addMessage(task.calls());
		return cvmo;
	}

	/**
	 * CICS: once the session's socket has been quiet for a second, the host asks the client for a
	 * talker (Init 4) to take the waiting stop.
	 */
	void offer() {
		List<Object[]> sends = new ArrayList<Object[]>();
		synchronized (this) {
			long now = System.currentTimeMillis();
			for (Session s : sessions.values()) {
				Conn home = s.home;
				if (s.pending == null || s.offered || s.asking || home == null || home.ws == null || !home.ws.isOpen() || now < s.notBefore
						|| now - home.last < (home.talking ? 10000 : 1000))
					continue;
				InitMessage init = new InitMessage();
				try {
					init.setSubmessageID(4);
				} catch (ITException e) {
					throw new IllegalStateException(e);
				}
				init.setSessionID(s.id);
				init.setProjecttype((short) 1);
				CVMO cvmo = new CVMO();
				cvmo.addMessage(init);
				s.offered = true;
				sends.add(new Object[] { home, cvmo, s.id });
			}
		}
		for (Object[] send : sends)
			try {
				((Conn) send[0]).send((CVMO) send[1]);
				log(((Conn) send[0]).name + " -> Init(4) session " + send[2]);
			} catch (IOException | ITException e) {
				log(((Conn) send[0]).name + " cannot start a talker " + e);
			}
	}

	/** JES: takes a job; a step running a program that has a listing waits for a debugger. */
	String submit(String jcl, String user) {
		String number = String.format("JOB%05d", jobs.incrementAndGet());
		String name = "NONAME", system = null;
		for (String line : jcl.split("\\R")) {
			String card = line.toUpperCase(Locale.ROOT);
			Matcher m = JOB.matcher(card);
			if (m.find())
				name = m.group(1);
			if (card.contains("PARM="))
				log("JES " + number + " " + line.trim());
			m = SYSAFF.matcher(card);
			if (m.find())
				system = m.group(1);
			m = EXEC.matcher(card);
			if (m.find() && listing(m.group(2)) != null) {
				Job job = new Job();
				job.name = name;
				job.step = m.group(1) == null ? "" : m.group(1);
				job.owner = user == null ? "" : user.toUpperCase(Locale.ROOT);
				job.program = m.group(2);
				job.number = number;
				job.system = system;
				byte[] token = ByteBuffer.allocate(12).putInt(jobs.get()).put(String.format("%-8s", job.program).getBytes(Charset.forName("IBM1047"))).array();
				job.token = HexUtil.toHex(token);
				queue.add(job);
			}
		}
		log("JES " + number + " " + name + " submitted by " + user + (queue.stream().anyMatch(j -> j.number.equals(number)) ? ", waiting for a debugger" : ""));
		return number + " " + name;
	}

	static StatusMessage status(int code, String text, DebugMessage request) {
		StatusMessage m = new StatusMessage((short) code, text);
		if (request != null) {
			m.setRequestseqno(request.getSequencenumber());
			m.setProgram(request.getProgram());
			m.setFiletype(request.getFiletype());
		}
		return m;
	}

	private static int number(String text, int otherwise) {
		try {
			return text == null ? otherwise : Integer.parseInt(text.trim());
		} catch (NumberFormatException e) {
			return otherwise;
		}
	}

	private static void trace(Conn c, CVMI in, List<CVMO> replies) {
		StringBuilder sb = new StringBuilder(c.name).append(" <-");
		for (DebugMessage m : in.getMessages())
			sb.append(' ').append(m.getClass().getSimpleName().replace("Message", ""));
		for (CVMO out : replies) {
			sb.append(out.size() == 0 ? "" : " ->");
			for (DebugMessage m : out.getMessages())
				sb.append(' ').append(m.getClass().getSimpleName().replace("Message", ""))
						.append(m instanceof StatusMessage ? "(" + ((StatusMessage) m).getStatus() + " " + ((StatusMessage) m).getMessage() + ")" : "");
		}
		log(sb.toString());
	}
}
