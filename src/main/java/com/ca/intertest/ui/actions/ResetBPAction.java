/*
 * Ruler-menu action for a lister editor: while the debug session is stopped at a breakpoint, it
 * sends an execute request for the statement under the last ruler click. The session is looked up
 * once, from the editor's resource, when the action is built. update must run before run, because
 * isValidStatement inside update stores the statement number that run sends.
 */
package com.ca.intertest.ui.actions;

import com.ca.intertest.common.Logger;
import com.ca.intertest.common.Messages;
import com.ca.intertest.debug.Debug;
import com.ca.intertest.debug.DebugTalker;
import com.ca.intertest.debug.debugSession;
import com.ca.intertest.tools.BreakMessage;
import com.ca.intertest.tools.ExecuteMessage;
import com.ca.intertest.tools.Statement;
import com.ca.intertest.tools.StatementType;
import com.ca.intertest.ui.lister.ListerEditor;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.text.source.IVerticalRuler;
import org.eclipse.jface.text.source.IVerticalRulerInfo;
import org.eclipse.ui.texteditor.ITextEditor;
import org.eclipse.ui.texteditor.IUpdate;

public class ResetBPAction extends Action implements IUpdate {
	
	static final String cacopyright = "Copyright \ufffd 2017 Example Corp"; //$NON-NLS-1$
	/**
	 * The action of adding a resetby breakpoint to the current debugged process
	 * at a particular line.
	 */

	private ListerEditor lister;
	private IVerticalRuler vRuler = null;
	private int statement = 0;
	debugSession session = null;

	/**
	 * Creates the action
	 */
	public ResetBPAction(ITextEditor editor, IVerticalRulerInfo rulerInfo) {
		super();
		setText(Messages.ResetBPAction_0);
		setToolTipText(Messages.ResetBPAction_1);
		if (editor instanceof ListerEditor) {
			lister = (ListerEditor) editor;
		}
		if (rulerInfo instanceof IVerticalRuler) {
			vRuler = (IVerticalRuler) rulerInfo;
		}
		if (lister != null) {
			session = Debug.getInstance().getSession(lister.getResource());
		}
	}

	@Override
	public void update() {
		//Available at breakpoints
		setEnabled(session != null && session.isAtBreakpoint() && isValidStatement());
	}
	
	/**
	 * @return boolean true if extracts a valid statement. 
	 */
	private boolean isValidStatement() {
		statement = 0;
		int line = vRuler.getLineOfLastMouseButtonActivity();
		if (line++ < 0) { //Rulerlines starts at zero
			return false;
		}

		//Is there a verb at line
		Statement stmt = lister.getOutline().hasLinenumber(line);
		if (stmt != null) {
			StatementType sType = stmt.getType();
			// Only a verb or label that starts on exactly this line counts; a match whose
			// statement starts on another line leaves statement at zero.
			if ((sType == StatementType.VERB || sType == StatementType.LABEL)
					&& line == stmt.getLine()) {

				statement = stmt.getStatement();
				return true;
			}
		}
		return false;
	}

	/**
	 * Runs the action
	 */
	@Override
	public void run() {
		
		//Beware of disconnections
		if (session != null && session.isAtBreakpoint()) {
			
			DebugTalker talker = session.getTalker();
			BreakMessage breakmessage = talker.getBreakmessage();
			
			try {
				ExecuteMessage msg = new ExecuteMessage();
				// The request carries message ID 11, the program from the current break message
				// and the statement chosen in update; any exception is only logged.
				msg.setMessageID((short) 11);
				msg.setProgram(breakmessage.getProgram());
				msg.setStatement(statement);
				
				talker.processExecute(msg);
				
			} catch (Exception e) {
				Logger.loggit(e);
			}
		}
	}
}
