/*
 * Stand-in for the mainframe side: one run of a program (a CICS task or a batch job step). It walks
 * the listing's procedure statements in order, follows IF/ELSE, PERFORM, GO TO, CALL and a few
 * EXEC CICS commands, keeps the data in its own storage and stops at breakpoints and after steps.
 */
package standin;

import com.ca.intertest.tools.BacktraceLogMessage;
import com.ca.intertest.tools.BreakMessage;
import com.ca.intertest.tools.CallTraceListMessage;
import com.ca.intertest.tools.ChannelReturnMessage;
import com.ca.intertest.tools.DebugMessage;
import com.ca.intertest.tools.EndTaskMessage;
import com.ca.intertest.tools.HexUtil;
import com.ca.intertest.tools.ITException;
import com.ca.intertest.tools.MFAddress;
import com.ca.intertest.tools.Numbers;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.MathContext;
import java.math.RoundingMode;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Runs one COBOL task or batch step for the debugger by walking the program listing's procedure
 * statements one at a time. walk drives the loop. It checks attention, entry, step and breakpoint
 * stops before exec carries out each statement against byte storage. That storage lives in memory,
 * one region per alloc, and holds working storage, registers and channel containers. Frames and
 * their Perform stacks model CALL/LINK and PERFORM ranges. Every stop refreshes the register block
 * and keeps the BreakMessage, which backStep and tracelog build on. A program check becomes an
 * abend stop, and the next resume ends the task.
 */
final class Task {
	static final int RUN = 0, INTO = 1, OVER = 2, RETURN = 3;
	private static final int LIMIT = 100000;		// statements per run before the task counts as looping
	private static final Charset EBCDIC = Charset.forName("IBM1047");
	private static final String[] OPERATORS = { "=", "NOT =", ">", "<", ">=", "<=" };

	private static final class Frame {
		final Listing prog;
		final long ws;
		final Map<Listing.Item, Long> link = new HashMap<Listing.Item, Long>();
		final Deque<Perform> performs = new ArrayDeque<Perform>();
		int pc;
		boolean fresh = true;

		Frame(Listing prog, long ws) {
			this.prog = prog;
			this.ws = ws;
		}
	}

	private static final class Perform {
		int start, end, ret, times = 1;
		List<String> until;
		String var, by;
	}

	/** A program check or an abend the program asked for. */
	private static final class Abend extends RuntimeException {
		private static final long serialVersionUID = 1L;
		final String code;

		Abend(String code, String text) {
			super(text);
			this.code = code;
		}
	}

	/** An operand: a number, character data, or a figurative constant that fills the receiver. */
	private static final class Val {
		BigDecimal num;
		byte[] bytes;
		Integer fill;
	}

	final Host host;
	final Host.Session session;
	final Listing main;
	final String tran;
	private final TreeMap<Long, byte[]> memory = new TreeMap<Long, byte[]>();
	private final Map<String, Long> ws = new HashMap<String, Long>();
	private final Deque<Frame> frames = new ArrayDeque<Frame>();
	private final List<Object[]> trace = new ArrayList<Object[]>();		// program, statement, sequence
	private final Set<String> entered = new HashSet<String>();
	private final Map<String, Map<String, long[]>> channels = new LinkedHashMap<String, Map<String, long[]>>();
	private final long regs;
	private long next = 0x20000000L, seq;
	private int tp = -1;
	private String channel, abend;
	private boolean ended, firstBreak = true;
	private BreakMessage last;
	private Host.Bp after;
	private int[] broken;			// a step an entry stop broke into: mode, frames, performs
	private volatile boolean running, attention;

	Task(Host host, Host.Session session, Listing main, String tran) {
		this.host = host;
		this.session = session;
		this.main = main;
		this.tran = tran;
		regs = alloc(128);
		frames.push(new Frame(main, storage(main)));
		for (Host.Bp bp : session.bps)
			bp.last = null;
	}

	boolean isEnded() {
		return ended;
	}

	/** The first stop: a CICS task stops at program entry, a batch step runs to its entry break. */
	synchronized DebugMessage start() {
		Frame f = frames.peek();
		if (session.batch || f.prog.stmts.isEmpty())
			return run(RUN, true);
		f.fresh = false;
		return stop(1, 1, 0, BreakMessage.names[1], f, f.prog.stmts.get(0));
	}

	/** Execute: 10 resume, 11 resume at a statement, 12 step (0 into, 1 over, 2 return). Null: no such statement. */
	synchronized DebugMessage resume(int id, int sub, int statement) {
		if (ended)
			return end(0, null);
		if (abend != null)
			return end(0, abend);
		tp = -1;
		if (id == 11) {
			Listing.Stmt target = frames.peek().prog.byNumber.get(statement);
			if (target == null || !target.isVerb())
				return null;
			frames.peek().pc = target.index;
		}
		return run(id != 12 ? RUN : sub == 1 ? OVER : sub == 2 ? RETURN : INTO, id == 10 && broken != null);
	}

	/** Moves through the statement trace: 4 back, 8 forward; the end of the trace is the live stop. */
	synchronized DebugMessage backStep(int sub, int count) {
		if (last == null || ended)
			return null;
		int live = trace.size();
		int at = tp < 0 ? live : tp;
		at = sub == 4 ? Math.max(0, at - count) : Math.min(live, at + count);
		tp = at == live ? -1 : at;
		last.setNewStatementTrace(false);
		if (tp < 0)
			return last;
		Object[] record = trace.get(at);
		Listing prog = host.listing((String) record[0]);
		BreakMessage m = message(10, 0, 0, "Statement trace " + (at + 1) + " of " + (live + 1), prog, (Integer) record[1]);
		m.setLongText(last.getLongText());
		return m;
	}

	/** The task abends at the request of the debugger. */
	synchronized DebugMessage terminate(String code) {
		return end(0, "Task abended with code " + (code == null || code.isBlank() ? "(no dump)" : code.trim()) + " in " + where());
	}

	/** Attention: a running job stops at its next statement; false when the job is not running. */
	boolean interrupt() {
		attention = running;
		return attention;
	}

	synchronized String where() {
		return frames.isEmpty() ? main.name : frames.peek().prog.name + " statement " + number(frames.peek());
	}

	/** The call trace of a stop (reply 37): the calls that led to it, the first caller first. */
	synchronized CallTraceListMessage calls() {
		CallTraceListMessage m = new CallTraceListMessage();
		List<Frame> callers = new ArrayList<Frame>(frames);
		for (int i = callers.size() - 1; i > 0; i--)
			m.getLogRecords().add(new CallTraceListMessage.CallLogRecord(callers.get(i).prog.name, number(callers.get(i))));
		return m;
	}

	synchronized BacktraceLogMessage tracelog() {
		BacktraceLogMessage log = new BacktraceLogMessage();
		log.setProgram(main.name);
		for (Object[] record : trace) {
			BacktraceLogMessage.TraceLogRecord r = log.new TraceLogRecord();
			r.program = (String) record[0];
			r.firstStatement = (Integer) record[1];
			r.seqnumber = (Long) record[2];
			r.number = 1;
			log.getLogRecords().add(r);
		}
		if (last != null && !ended && !frames.isEmpty()) {		// the trace ends at the live stop
			BacktraceLogMessage.TraceLogRecord r = log.new TraceLogRecord();
			r.program = frames.peek().prog.name;
			r.firstStatement = last.getStatement();
			r.seqnumber = seq + 1;
			r.number = 1;
			log.getLogRecords().add(r);
		}
		return log;
	}

	/**
	 * A storage request: REGS, CHANNEL, a dump "/address/x/y/length/" or a data name of the program.
	 * Throws IllegalArgumentException with the text of a refusal.
	 */
	synchronized List<DebugMessage> data(String program, String cmd, int length) {
		List<DebugMessage> out = new ArrayList<DebugMessage>();
		String name = cmd == null ? "" : cmd.trim().toUpperCase(Locale.ROOT);
		if (name.equals("REGS"))
			out.add(segment(program, name, regs, length > 0 ? Math.min(length, 128) : 128));
		else if (name.equals("CHANNEL")) {
			for (Map.Entry<String, Map<String, long[]>> chan : channels.entrySet())
				for (Map.Entry<String, long[]> cont : chan.getValue().entrySet()) {
					ChannelReturnMessage m = segment(chan.getKey(), cont.getKey(), cont.getValue()[0], (int) cont.getValue()[1]);
					m.setAddress(new MFAddress(cont.getValue()[2]));
					m.setCurrFlag(chan.getKey().equals(channel) ? 1 : 0);
					out.add(m);
				}
			if (out.isEmpty())
				throw new IllegalArgumentException("The task has no channels");
		} else if (name.startsWith("/")) {
			String[] parts = name.split("/");
			long address = Long.parseUnsignedLong(parts[1], 16);
			int len = parts.length > 4 && parts[4].matches("\\d+") ? Integer.parseInt(parts[4]) : length;
			Map.Entry<Long, byte[]> region = memory.floorEntry(address);
			if (region == null || address >= region.getKey() + region.getValue().length)
				throw new IllegalArgumentException("Storage at " + parts[1] + " is not addressable");
			out.add(segment(program, name, address, (int) Math.min(Math.max(len, 1), region.getKey() + region.getValue().length - address)));
		} else {
			Frame f = frame(Host.shortName(program));
			Listing.Item item = f == null ? null : f.prog.items.get(name);
			if (item == null || item.level == 88)
				throw new IllegalArgumentException(name + " is not a data item of " + Host.shortName(program));
			out.add(segment(program, name, addr(f, item), item.length * item.occurs));
		}
		return out;
	}

	/** Stores new bytes (hex) at an address when the old ones are still there; null when applied, else why not. */
	synchronized String update(String at, String oldHex, String newHex) {
		byte[] value = HexUtil.HextoBytes(newHex), old = HexUtil.HextoBytes(oldHex);
		try {
			byte[] now = read(Long.parseUnsignedLong(at, 16), value == null ? 0 : value.length);
			if (value == null || old == null || !Arrays.equals(old, now))
				return "Storage at " + at + " does not hold " + oldHex;
			write(Long.parseUnsignedLong(at, 16), value);
			return null;
		} catch (Abend | NumberFormatException e) {
			return "Storage at " + at + " is not addressable";
		}
	}

	// ---- running

	private DebugMessage run(int mode, boolean checkFirst) {
		running = true;
		try {
			return walk(mode, checkFirst);
		} finally {
			running = false;
			attention = false;
		}
	}

	private DebugMessage walk(int mode, boolean checkFirst) {
		int depth = frames.size();
		int performs = frames.isEmpty() ? 0 : frames.peek().performs.size();
		if (checkFirst && broken != null) {		// the resume after an entry stop: the step it broke into goes on
			mode = broken[0];
			depth = broken[1];
			performs = broken[2];
		}
		broken = null;
		boolean first = !checkFirst;
		for (int count = 0;; count++) {
			if (ended || frames.isEmpty())
				return end(0, null);
			Frame f = frames.peek();
			if (f.pc >= f.prog.stmts.size()) {
				leave();
				continue;
			}
			Listing.Stmt st = f.prog.stmts.get(f.pc);
			if (st.isVerb() && !first && attention)
				return stop(0, 0, 0, "Attention", f, st);
			if (st.isVerb() && !first && monitored(f.prog)) {
				if (after != null) {
					Host.Bp bp = after;
					after = null;
					return hitStop(bp, f, st);
				}
				if (f.fresh && session.batch && entered.add(f.prog.name)) {		// a batch program's first entry
					f.fresh = false;
					broken = mode == RUN ? null : new int[] { mode, depth, performs };
					return stop(4, 4, 128, BreakMessage.names[4], f, st);
				}
				if (mode == INTO || mode == OVER && (frames.size() < depth || frames.size() == depth && f.performs.size() <= performs)
						|| mode == RETURN && (frames.size() < depth || frames.size() == depth && f.performs.size() < performs))
					return stop(0, 0, 0, "Step", f, st);
				Host.Bp bp = hit(f, st);
				if (bp != null && !bp.after)
					return hitStop(bp, f, st);
				after = bp;
			}
			f.fresh = false;
			if (st.isVerb()) {
				if (count > LIMIT)
					return abend(new Abend(session.batch ? "S322" : "AICA", "Runaway task: " + LIMIT + " statements without a stop"), f, st);
				first = false;
				if (session.batch && host.pace > 0)
					try {
						Thread.sleep(host.pace);
					} catch (InterruptedException e) {
						Thread.currentThread().interrupt();
					}
				if (!session.traceOff.contains(f.prog.name)) {
					trace.add(new Object[] { f.prog.name, st.number, ++seq });
					if (trace.size() > 2000)
						trace.remove(0);
				}
			}
			try {
				exec(f, st);
			} catch (Abend e) {
				return abend(e, f, st);
			} catch (RuntimeException e) {
				return abend(new Abend(session.batch ? "S0C4" : "ASRA", e.getMessage()), f, st);
			}
			if (after == null)
				after = watched();
		}
	}

	private DebugMessage hitStop(Host.Bp bp, Frame f, Listing.Stmt st) {
		String text = bp.kind == 3 ? bp.left + " changed" : bp.kind == 4 ? "Request breakpoint at " + st.verb
				: BreakMessage.names[bp.kind == 2 ? 3 : 2];
		return stop(bp.kind == 1 || bp.kind == 4 ? 2 : 3, bp.kind == 1 || bp.kind == 4 ? 2 : 3, bp.id, text, f, st);
	}

	private DebugMessage abend(Abend e, Frame f, Listing.Stmt st) {
		abend = "Abend " + e.code + " in " + f.prog.name + " at statement " + st.number + ": " + e.getMessage();
		return stop(6, 0, 0, abend, f, st);
	}

	private boolean monitored(Listing prog) {
		return session.monitors.containsKey(prog.name) || tran != null && session.monitors.containsKey(tran);
	}

	private Host.Bp hit(Frame f, Listing.Stmt st) {
		for (Host.Bp bp : session.bps) {
			if (!bp.enabled || bp.kind != 4 && !bp.program.equals(f.prog.name))
				continue;
			int[] label = f.prog.labels.get(st.para);
			boolean entry = label != null && label[0] == st.index;
			boolean at = false;
			if (bp.kind == 1)
				at = bp.sub == 1 ? entry : bp.sub == 3 ? entry && st.para.equalsIgnoreCase(bp.para) : st.number == bp.statement;
			else if (bp.kind == 2 && bp.sub == 2)
				at = st.number == bp.statement && condition(f, bp);
			else if (bp.kind == 2) {			// global: stops where the condition becomes true
				boolean now = condition(f, bp);
				at = now && !bp.was;
				bp.was = now;
			} else if (bp.kind == 4)
				at = session.batch ? st.verb.equals("CALL") && bp.codes.contains((short) 64) : st.verb.equals("EXEC");
			if (at && ++bp.hits > bp.skip)
				return bp;
		}
		return null;
	}

	private boolean condition(Frame f, Host.Bp bp) {
		List<String> t = new ArrayList<String>(Listing.tokens(bp.left));
		t.addAll(Listing.tokens(OPERATORS[Math.max(1, Math.min(6, bp.op)) - 1]));
		t.addAll(Listing.tokens(bp.right));
		try {
			return cond(f, t, new int[1]);
		} catch (RuntimeException e) {
			return false;
		}
	}

	private Host.Bp watched() {
		for (Host.Bp bp : session.bps) {
			Frame f = bp.kind == 3 && bp.enabled ? frame(bp.program) : null;
			Listing.Item item = f == null ? null : f.prog.items.get(bp.left);
			if (item == null || item.level == 88)
				continue;
			byte[] now;
			try {
				now = read(addr(f, item), item.length);
			} catch (Abend e) {
				continue;
			}
			boolean changed = bp.last != null && !Arrays.equals(bp.last, now);
			bp.last = now;
			if (changed && ++bp.hits > bp.skip)
				return bp;
		}
		return null;
	}

	private BreakMessage stop(int sub, int type, long id, String text, Frame f, Listing.Stmt st) {
		BreakMessage m = message(sub, type, id, text, f.prog, st.number);
		m.setNewStatementTrace(firstBreak);
		firstBreak = false;
		long[] r = new long[16];
		ByteBuffer now = ByteBuffer.wrap(read(regs, 128));		// R2-R11 keep what they hold
		for (int i = 0; i < 16; i++)
			r[session.batch ? 15 - i : i] = now.getLong();
		r[0] = st.number;
		r[1] = f.prog.using.isEmpty() ? 0 : f.link.getOrDefault(f.prog.using.get(0), 0L);
		r[12] = f.ws;
		r[13] = regs;
		r[14] = frames.size() > 1 ? number(new ArrayList<Frame>(frames).get(1)) : 0;
		r[15] = f.ws;
		ByteBuffer bytes = ByteBuffer.allocate(128);
		for (int i = 0; i < 16; i++)			// batch keeps the registers last to first
			bytes.putLong(r[session.batch ? 15 - i : i]);
		write(regs, bytes.array());
		last = m;
		return m;
	}

	private BreakMessage message(int sub, int type, long id, String text, Listing prog, int statement) {
		BreakMessage m = new BreakMessage();
		try {
			m.setSubmessageID(sub);
		} catch (ITException e) {
			throw new IllegalStateException(e);
		}
		m.setProgram(prog.name);
		m.setSessionID(session.id);
		m.setText(text);
		m.setLongText(type > 0 && type < BreakMessage.names.length ? BreakMessage.names[type] : text);
		m.setDSName(host.protsym);
		m.setDate(prog.date);
		m.setTime(prog.time);
		m.setBreakpointID(id);
		m.setType(type);
		m.setStatement(statement);
		return m;
	}

	private EndTaskMessage end(int rc, String abendText) {
		ended = true;
		frames.clear();
		EndTaskMessage m = new EndTaskMessage();
		m.setProgram(main.name);
		m.setSessionID(session.id);
		m.setReturncode(abendText == null ? rc : 0xffff);
		m.setAbendMessage(abendText);
		return m;
	}

	private int number(Frame f) {
		return f.pc < f.prog.stmts.size() ? f.prog.stmts.get(f.pc).number : 0;
	}

	// ---- statements

	private void exec(Frame f, Listing.Stmt st) {
		List<String> t = Listing.tokens(st.text);
		List<String> u = new ArrayList<String>();
		for (String w : t)
			u.add(w.toUpperCase(Locale.ROOT));
		int next = st.index + 1;
		switch (st.verb) {
		case "ELSE":
			next = st.alt;
			break;
		case "IF":
			if (!cond(f, t.subList(1, t.size()), new int[1]))
				next = st.alt;
			break;
		case "MOVE": {
			Val v = operand(f, t.get(1));
			for (int k = u.indexOf("TO") + 1; k < t.size(); k++)
				move(f, v, need(f, t.get(k)));
			break;
		}
		case "ADD":
		case "SUBTRACT":
		case "MULTIPLY":
		case "DIVIDE":
			arithmetic(f, st.verb, t, u);
			break;
		case "COMPUTE":
			// COBOL COMPUTE stores the result into every receiver before the = sign. Here only the
			// token right after COMPUTE gets it, and the value is always truncated toward zero.
			putNum(f, need(f, t.get(1)), expr(f, t, new int[] { u.indexOf("=") + 1 }));
			break;
		case "SET": {
			Listing.Item item = need(f, t.get(1));
			String value = t.get(u.indexOf("TO") + 1);
			// COBOL's SET condition-name TO FALSE moves the value named in WHEN SET TO FALSE. This
			// stub moves the condition's first VALUE whatever follows TO, so TRUE and FALSE act
			// alike.
			if (item.level == 88)
				move(f, operand(f, item.values.get(0)), item.parent);
			else
				move(f, operand(f, value), item);
			break;
		}
		case "INITIALIZE":
			for (int k = 1; k < t.size(); k++)
				initialize(f, need(f, t.get(k)));
			break;
		case "DISPLAY":
			host.display(this, text(f, t.subList(1, t.size())));
			break;
		case "PERFORM":
			if (perform(f, st, t, u))
				return;
			break;
		case "GO":
			advance(f, label(f, u.get(u.size() - 1))[0]);
			return;
		case "CALL":
			call(f, value(f, t.get(1)), t, u);
			return;
		case "GOBACK":
			leave();
			return;
		case "STOP":
			ended = true;
			return;
		case "EXIT":
			if (u.contains("PROGRAM")) {
				leave();
				return;
			}
			break;
		case "EXEC":
			if (cics(f, t, u))
				return;
			break;
		default:
			break;
		}
		advance(f, next);
	}

	/** Moves on to a statement; reaching the end of a performed range repeats it or returns. */
	private void advance(Frame f, int to) {
		f.pc = to;
		while (!f.performs.isEmpty() && f.pc == f.performs.peek().end) {
			Perform p = f.performs.peek();
			if (p.start < p.end && again(f, p)) {
				f.pc = p.start;
				break;
			}
			f.performs.pop();
			f.pc = p.ret;
		}
	}

	private boolean again(Frame f, Perform p) {
		if (p.until == null)
			return --p.times > 0;
		if (p.var != null)
			putNum(f, need(f, p.var), num(f, p.var).add(num(f, p.by)));
		return !cond(f, p.until, new int[1]);
	}

	/** PERFORM label [THRU label] [n TIMES | UNTIL c | VARYING v FROM a BY b UNTIL c]; false when nothing is performed. */
	private boolean perform(Frame f, Listing.Stmt st, List<String> t, List<String> u) {
		// In COBOL an inline PERFORM repeats its body under its TIMES, UNTIL or VARYING phrase.
		// Here such a PERFORM names no paragraph, so control falls into the body and it runs once.
		if (u.size() < 2 || !f.prog.labels.containsKey(u.get(1)))
			return false;				// an inline PERFORM is walked through once
		Perform p = new Perform();
		p.start = label(f, u.get(1))[0];
		p.end = label(f, u.get(1))[1];
		p.ret = st.index + 1;
		int k = 2;
		if (k + 1 < u.size() && (u.get(k).equals("THRU") || u.get(k).equals("THROUGH"))) {
			p.end = label(f, u.get(k + 1))[1];
			k += 2;
		}
		if (k + 1 < u.size() && u.get(k + 1).equals("TIMES"))
			p.times = num(f, t.get(k)).intValue();
		else if (k < u.size() && u.get(k).equals("VARYING")) {
			p.var = t.get(k + 1);
			p.by = t.get(u.indexOf("BY") + 1);
			move(f, operand(f, t.get(u.indexOf("FROM") + 1)), need(f, p.var));
		}
		if (u.contains("UNTIL")) {
			p.until = t.subList(u.indexOf("UNTIL") + 1, t.size());
			if (cond(f, p.until, new int[1]))
				return false;
		}
		if (p.times <= 0)
			return false;
		f.performs.push(p);
		advance(f, p.start);
		return true;
	}

	private int[] label(Frame f, String name) {
		int[] label = f.prog.labels.get(name.toUpperCase(Locale.ROOT));
		if (label == null)
			throw new Abend(session.batch ? "S0C1" : "ASRA", "No paragraph " + name + " in " + f.prog.name);
		return label;
	}

	private void call(Frame f, String name, List<String> t, List<String> u) {
		Listing prog = host.listing(name.trim().toUpperCase(Locale.ROOT));
		if (prog == null)
			throw new Abend(session.batch ? "S806" : "APCT", "Program " + name.trim() + " not found");
		Frame callee = new Frame(prog, storage(prog));
		int at = u.indexOf("USING");
		for (int k = at + 1, i = 0; at > 0 && k < t.size() && i < prog.using.size(); k++) {
			if (u.get(k).equals("BY") || u.get(k).equals("REFERENCE") || u.get(k).equals("CONTENT"))
				continue;
			callee.link.put(prog.using.get(i++), addr(f, need(f, t.get(k))));
		}
		frames.push(callee);
	}

	private void leave() {
		frames.pop();
		if (frames.isEmpty())
			ended = true;
		else
			advance(frames.peek(), frames.peek().pc + 1);
	}

	/** EXEC CICS RETURN, LINK, PUT/GET CONTAINER, SEND, ABEND; other commands do nothing. True when control moved. */
	private boolean cics(Frame f, List<String> t, List<String> u) {
		String command = u.size() > 2 ? u.get(2) : "";
		Map<String, String> opt = new HashMap<String, String>();
		for (int k = 3; k < t.size() && !u.get(k).equals("END-EXEC"); k++)
			if (k + 2 < t.size() && t.get(k + 1).equals("(")) {
				opt.put(u.get(k), t.get(k + 2));
				k += 3;
			} else
				opt.put(u.get(k), null);
		Listing.Item resp = opt.get("RESP") == null ? null : need(f, opt.get("RESP"));
		int code = 0;
		switch (command) {
		case "RETURN":
			if (frames.size() > 1)
				leave();
			else
				ended = true;
			return true;
		case "LINK":
			// Real CICS passes the COMMAREA of a LINK to DFHCOMMAREA and gives the linked program
			// fresh working storage. Here the COMMAREA option is ignored, because call only reads
			// a USING phrase. A linkage item of the linked program therefore has no address, and
			// using it abends with 0C4. The program's working storage is also shared with any
			// earlier entry in the task.
			call(f, value(f, opt.get("PROGRAM")), t, u);
			return true;
		case "ABEND":
			throw new Abend(opt.get("ABCODE") == null ? "????" : value(f, opt.get("ABCODE")), "EXEC CICS ABEND");
		case "PUT": {
			Listing.Item from = need(f, opt.get("FROM"));
			int len = opt.get("FLENGTH") != null ? num(f, opt.get("FLENGTH")).intValue() : from.length;
			String chan = opt.get("CHANNEL") != null ? value(f, opt.get("CHANNEL")) : channel != null ? channel : "DFHTRANSACTION";
			byte[] data = read(addr(f, from), len);
			long[] cont = channels.computeIfAbsent(chan, c -> new LinkedHashMap<String, long[]>()).get(value(f, opt.get("CONTAINER")));
			if (cont == null || cont[1] != len) {
				long cb = channels.get(chan).isEmpty() ? alloc(16) : channels.get(chan).values().iterator().next()[2];
				write(cb, Arrays.copyOf(chan.getBytes(EBCDIC), 16));
				cont = new long[] { alloc(Math.max(len, 1)), len, cb };
				channels.get(chan).put(value(f, opt.get("CONTAINER")), cont);
			}
			write(cont[0], data);
			channel = chan;
			break;
		}
		case "GET": {
			String chan = opt.get("CHANNEL") != null ? value(f, opt.get("CHANNEL")) : channel;
			long[] cont = channels.getOrDefault(chan, new HashMap<String, long[]>()).get(value(f, opt.get("CONTAINER")));
			if (!channels.containsKey(chan))
				code = 122;			// CHANNELERR
			else if (cont == null)
				code = 110;			// CONTAINERERR
			else {
				Listing.Item into = need(f, opt.get("INTO"));
				// Real CICS raises LENGTHERR when the container holds more than the INTO area, or
				// than FLENGTH. This stub ignores FLENGTH on GET and silently copies only as many
				// bytes as fit into the INTO item.
				write(addr(f, into), read(cont[0], (int) Math.min(cont[1], into.length)));
			}
			if (code != 0 && resp == null)
				throw new Abend("AEYZ", "GET CONTAINER failed with RESP " + code);
			break;
		}
		case "SEND":
			host.display(this, "SEND " + (opt.get("FROM") != null ? text(f, Listing.tokens(opt.get("FROM"))) : ""));
			break;
		default:
			break;
		}
		if (resp != null)
			putNum(f, resp, BigDecimal.valueOf(code));
		return false;
	}

	private void arithmetic(Frame f, String verb, List<String> t, List<String> u) {
		List<String> a = new ArrayList<String>(), b = new ArrayList<String>(), giving = new ArrayList<String>();
		List<String> into = a;
		// ROUNDED is skipped, and the scan stops at REMAINDER or an ON/NOT SIZE ERROR phrase.
		// Unlike COBOL, results always truncate toward zero in putNum and no remainder is stored.
		// Statements under SIZE ERROR never run; an overflowing result simply loses its high-order
		// digits.
		for (int k = 1; k < t.size(); k++) {
			String w = u.get(k);
			if (w.equals("TO") || w.equals("FROM") || w.equals("BY") || w.equals("INTO"))
				into = b;
			else if (w.equals("GIVING"))
				into = giving;
			else if (w.equals("REMAINDER") || w.equals("ON") || w.equals("SIZE") || w.equals("NOT") || w.startsWith("END-"))
				break;
			else if (!w.equals("ROUNDED"))
				into.add(t.get(k));
		}
		BigDecimal sum = BigDecimal.ZERO;
		for (String s : a)
			sum = sum.add(num(f, s));
		boolean by = u.contains("BY");
		if (!giving.isEmpty()) {
			BigDecimal x = b.isEmpty() ? BigDecimal.ZERO : num(f, b.get(0));
			BigDecimal r = verb.equals("ADD") ? sum.add(x) : verb.equals("SUBTRACT") ? x.subtract(sum)
					: verb.equals("MULTIPLY") ? sum.multiply(x) : by ? divide(sum, x) : divide(x, sum);
			for (String g : giving)
				putNum(f, need(f, g), r);
			return;
		}
		for (String target : b) {
			BigDecimal x = num(f, target);
			putNum(f, need(f, target), verb.equals("ADD") ? x.add(sum) : verb.equals("SUBTRACT") ? x.subtract(sum)
					: verb.equals("MULTIPLY") ? x.multiply(sum) : divide(x, sum));
		}
	}

	private BigDecimal divide(BigDecimal x, BigDecimal y) {
		if (y.signum() == 0)
			throw new Abend(session.batch ? "S0CB" : "ASRA", "Decimal divide exception (0CB): division by zero");
		return x.divide(y, MathContext.DECIMAL64);
	}

	private BigDecimal expr(Frame f, List<String> t, int[] at) {
		BigDecimal v = term(f, t, at);
		while (at[0] < t.size() && (t.get(at[0]).equals("+") || t.get(at[0]).equals("-")))
			v = t.get(at[0]++).equals("+") ? v.add(term(f, t, at)) : v.subtract(term(f, t, at));
		return v;
	}

	private BigDecimal term(Frame f, List<String> t, int[] at) {
		BigDecimal v = factor(f, t, at);
		while (at[0] < t.size() && (t.get(at[0]).equals("*") || t.get(at[0]).equals("/")))
			v = t.get(at[0]++).equals("*") ? v.multiply(factor(f, t, at)) : divide(v, factor(f, t, at));
		return v;
	}

	private BigDecimal factor(Frame f, List<String> t, int[] at) {
		String w = t.get(at[0]++);
		if (w.equals("-"))
			return factor(f, t, at).negate();
		if (!w.equals("("))
			return num(f, w);
		BigDecimal v = expr(f, t, at);
		at[0]++;
		return v;
	}

	/** OR of ANDs of [NOT] relations, condition names and parenthesized conditions. */
	private boolean cond(Frame f, List<String> t, int[] at) {
		boolean v = and(f, t, at);
		while (at[0] < t.size() && t.get(at[0]).equalsIgnoreCase("OR")) {
			at[0]++;
			v = and(f, t, at) | v;
		}
		return v;
	}

	private boolean and(Frame f, List<String> t, int[] at) {
		boolean v = not(f, t, at);
		while (at[0] < t.size() && t.get(at[0]).equalsIgnoreCase("AND")) {
			at[0]++;
			v = not(f, t, at) & v;
		}
		return v;
	}

	private boolean not(Frame f, List<String> t, int[] at) {
		if (t.get(at[0]).equalsIgnoreCase("NOT")) {
			at[0]++;
			return !not(f, t, at);
		}
		if (t.get(at[0]).equals("(")) {
			at[0]++;
			boolean v = cond(f, t, at);
			at[0]++;
			return v;
		}
		return relation(f, t, at);
	}

	private boolean relation(Frame f, List<String> t, int[] at) {
		String left = t.get(at[0]++);
		Listing.Item named = f.prog.items.get(left.toUpperCase(Locale.ROOT));
		if (named != null && named.level == 88) {
			Val v = operand(f, named.parent.name);
			for (String value : named.values)
				if (compare(v, operand(f, value)) == 0)
					return true;
			return false;
		}
		boolean negate = false;
		StringBuilder op = new StringBuilder();
		while (at[0] < t.size()) {
			String w = t.get(at[0]).toUpperCase(Locale.ROOT);
			if (w.equals("IS") || w.equals("TO") || w.equals("THAN"))
				at[0]++;
			else if (w.equals("NOT")) {
				negate = !negate;
				at[0]++;
			} else if (w.equals("=") || w.equals(">") || w.equals("<") || w.equals(">=") || w.equals("<=") || w.equals("EQUAL")
					|| w.equals("GREATER") || w.equals("LESS") || w.equals("OR") && op.length() > 0 && !op.toString().contains("=")) {
				op.append(w.equals("EQUAL") ? "=" : w.equals("GREATER") ? ">" : w.equals("LESS") ? "<" : w.equals("OR") ? "" : w);
				at[0]++;
			} else
				break;
		}
		int c = compare(operand(f, left), operand(f, t.get(at[0]++)));
		boolean v;
		switch (op.toString()) {
		case ">": v = c > 0; break;
		case "<": v = c < 0; break;
		case ">=": v = c >= 0; break;
		case "<=": v = c <= 0; break;
		default: v = c == 0; break;
		}
		return v != negate;
	}

	private int compare(Val a, Val b) {
		if (a.num != null && b.num != null)
			return a.num.compareTo(b.num);
		byte[] x = bytes(a, b), y = bytes(b, a);
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			int c = (i < x.length ? x[i] & 0xff : 0x40) - (i < y.length ? y[i] & 0xff : 0x40);
			if (c != 0)
				return c;
		}
		return 0;
	}

	private byte[] bytes(Val v, Val other) {
		if (v.bytes != null)
			return v.bytes;
		if (v.fill != null) {
			byte[] b = new byte[Math.max(1, other.bytes != null ? other.bytes.length : 1)];
			Arrays.fill(b, v.fill.byteValue());
			return b;
		}
		return v.num.abs().toPlainString().replace(".", "").getBytes(EBCDIC);
	}

	// ---- data

	private Val operand(Frame f, String tok) {
		Val v = new Val();
		String w = tok.toUpperCase(Locale.ROOT);
		if (w.startsWith("'") || w.startsWith("\"")) {
			char q = tok.charAt(0);
			v.bytes = tok.substring(1, tok.length() - 1).replace(String.valueOf(q) + q, String.valueOf(q)).getBytes(EBCDIC);
		} else if (w.startsWith("X'"))
			v.bytes = HexUtil.HextoBytes(tok.substring(2, tok.length() - 1));
		else if (w.matches("[+-]?\\d*\\.?\\d+"))
			v.num = new BigDecimal(w);
		else if (w.startsWith("SPACE"))
			v.fill = 0x40;
		else if (w.startsWith("ZERO")) {
			v.fill = 0xF0;
			v.num = BigDecimal.ZERO;
		} else if (w.startsWith("HIGH-VALUE"))
			v.fill = 0xFF;
		else if (w.startsWith("LOW-VALUE"))
			v.fill = 0x00;
		else if (w.startsWith("QUOTE"))
			v.fill = 0x7F;
		else {
			Listing.Item item = need(f, tok);
			byte[] b = read(addr(f, item), item.length);
			if (item.numeric)
				v.num = decode(item, b);
			if (!item.numeric || item.usage == 'D')
				v.bytes = b;
		}
		return v;
	}

	private BigDecimal num(Frame f, String tok) {
		Val v = operand(f, tok);
		if (v.num == null)
			throw new Abend(session.batch ? "S0C7" : "ASRA", "Data exception (0C7): " + tok + " is not numeric");
		return v.num;
	}

	/** The value of a literal or a data item as text. */
	private String value(Frame f, String tok) {
		Val v = operand(f, tok);
		return v.bytes != null ? new String(v.bytes, EBCDIC).trim() : v.num != null ? v.num.toPlainString() : "";
	}

	private String text(Frame f, List<String> t) {
		StringBuilder sb = new StringBuilder();
		for (String tok : t) {
			if (tok.equalsIgnoreCase("UPON") || tok.equalsIgnoreCase("END-EXEC"))
				break;
			Val v = operand(f, tok);
			sb.append(v.bytes != null ? new String(v.bytes, EBCDIC) : v.num != null ? v.num.toPlainString() : "");
		}
		return sb.toString();
	}

	private BigDecimal decode(Listing.Item item, byte[] b) {
		BigInteger v;
		if (item.usage == 'B')
			v = item.signed ? new BigInteger(b) : new BigInteger(1, b);
		else {
			for (int i = 0; i < b.length; i++) {
				int hi = (b[i] >> 4) & 0x0f, lo = b[i] & 0x0f;
				boolean last = i == b.length - 1;
				boolean ok = item.usage == 'P' ? hi <= 9 && (last ? lo >= 10 : lo <= 9)
						: lo <= 9 && (hi == 0xf || last && (hi == 0xc || hi == 0xd));
				if (!ok)
					throw new Abend(session.batch ? "S0C7" : "ASRA", "Data exception (0C7) in " + item.name + ": X'" + HexUtil.toHex(b) + "'");
			}
			v = item.usage == 'P' ? Numbers.unpack(b) : Numbers.formatDisplayNumber(b).toBigInteger();
		}
		return new BigDecimal(v, item.scale);
	}

	private void putNum(Frame f, Listing.Item item, BigDecimal value) {
		if (!item.numeric) {
			move(f, operand(f, "'" + value.abs().toPlainString() + "'"), item);
			return;
		}
		BigInteger u = value.setScale(item.scale, RoundingMode.DOWN).unscaledValue();
		if (!item.signed)
			u = u.abs();
		byte[] b;
		if (item.usage == 'P')
			b = Numbers.pack(u, item.length, item.signed);
		else if (item.usage == 'B') {
			long x = u.remainder(BigInteger.TEN.pow(item.digits)).longValue();
			b = new byte[item.length];
			for (int i = 0; i < b.length; i++)
				b[b.length - 1 - i] = (byte) (x >>> (8 * i));
		} else {
			b = Numbers.buildDisplayNumber(u, item.length, true);
			if (item.signed && u.signum() >= 0)
				b[b.length - 1] = (byte) (0xc0 | (b[b.length - 1] & 0x0f));
		}
		write(addr(f, item), b);
	}

	private void move(Frame f, Val v, Listing.Item to) {
		if (to.numeric && v.num != null) {
			putNum(f, to, v.num);
			return;
		}
		byte[] b = new byte[to.length];
		Arrays.fill(b, (byte) (v.fill != null ? v.fill : 0x40));
		byte[] src = v.fill != null ? null : v.bytes != null ? v.bytes : bytes(v, v);
		if (to.numeric && src != null) {
			try {			// character data that reads as a number moves as a number
				putNum(f, to, new BigDecimal(new String(src, EBCDIC).trim()));
				return;
			} catch (NumberFormatException e) {
				// moved as it is; arithmetic on it then ends in a data exception
			}
		}
		if (src != null)
			System.arraycopy(src, 0, b, 0, Math.min(src.length, b.length));
		write(addr(f, to), b);
	}

	private void initialize(Frame f, Listing.Item item) {
		if (item.children.isEmpty() || item.level == 88) {
			if (item.level != 88)
				move(f, operand(f, item.numeric ? "ZERO" : "SPACES"), item);
			return;
		}
		for (Listing.Item child : item.children)
			if (child.redefines == null)
				initialize(f, child);
	}

	private Listing.Item need(Frame f, String name) {
		Listing.Item item = f.prog.items.get(name.toUpperCase(Locale.ROOT));
		if (item == null)
			throw new Abend(session.batch ? "S0C4" : "ASRA", name + " is not a data item of " + f.prog.name + " (not supported by the stand-in)");
		return item;
	}

	private long addr(Frame f, Listing.Item item) {
		Listing.Item root = item;
		while (root.parent != null)
			root = root.parent;
		if (!root.linkage)
			return f.ws + item.offset;
		Long base = f.link.get(root);
		if (base == null)
			throw new Abend(session.batch ? "S0C4" : "ASRA", "Protection exception (0C4): " + root.name + " has no storage");
		return base + item.offset;
	}

	/** The innermost frame of a program, or its storage when it has returned. */
	private Frame frame(String program) {
		for (Frame f : frames)
			if (f.prog.name.equals(program))
				return f;
		Listing prog = host.listing(program);
		return prog != null && ws.containsKey(prog.name) ? new Frame(prog, ws.get(prog.name)) : null;
	}

	/** The working storage of a program in this task, with its VALUE clauses applied the first time. */
	private long storage(Listing prog) {
		Long base = ws.get(prog.name);
		if (base != null)
			return base;
		base = alloc(Math.max(prog.wsSize, 8));
		ws.put(prog.name, base);
		Frame f = new Frame(prog, base);
		for (Listing.Item item : prog.items.values())
			if (item.parent == null && !item.linkage && item.level != 88)
				initial(f, item);
		return base;
	}

	private void initial(Frame f, Listing.Item item) {
		if (item.value != null && item.level != 88)
			move(f, operand(f, item.value), item);
		else
			for (Listing.Item child : item.children)
				initial(f, child);
	}

	private long alloc(int size) {
		long base = next;
		memory.put(base, new byte[size]);
		next += (size + 0xfff) / 0x1000 * 0x1000 + 0x1000;
		return base;
	}

	private byte[] read(long address, int len) {
		Map.Entry<Long, byte[]> region = memory.floorEntry(address);
		if (region == null || address + len > region.getKey() + region.getValue().length)
			throw new Abend(session.batch ? "S0C4" : "ASRA", "Protection exception (0C4) at " + Long.toHexString(address));
		int from = (int) (address - region.getKey());
		return Arrays.copyOfRange(region.getValue(), from, from + len);
	}

	private void write(long address, byte[] b) {
		Map.Entry<Long, byte[]> region = memory.floorEntry(address);
		if (region == null || address + b.length > region.getKey() + region.getValue().length)
			throw new Abend(session.batch ? "S0C4" : "ASRA", "Protection exception (0C4) at " + Long.toHexString(address));
		System.arraycopy(b, 0, region.getValue(), (int) (address - region.getKey()), b.length);
	}

	private ChannelReturnMessage segment(String channel, String container, long address, int length) {
		ChannelReturnMessage m = new ChannelReturnMessage();
		m.setChannel(channel);
		m.setContainer(container);
		m.setAddress(new MFAddress(address));
		m.setCodePage("01047");
		m.addSegment(HexUtil.toHex(read(address, length)), new MFAddress(address), length);
		return m;
	}
}
