package com.ca.intertest.ui.lister;

import com.ca.intertest.common.Logger;
import com.ca.intertest.common.Outline;
import com.ca.intertest.common.TreeObject;
import com.ca.intertest.debug.Debug;
import com.ca.intertest.debug.DebugTalker;
import com.ca.intertest.debug.IDebugListener;
import com.ca.intertest.debug.debugEvent;
import com.ca.intertest.debug.debugFile;
import com.ca.intertest.tools.BreakMessage;
import com.ca.intertest.tools.CVMI;
import com.ca.intertest.tools.CVMO;
import com.ca.intertest.tools.DebugMessage;
import com.ca.intertest.tools.IScanSource;
import com.ca.intertest.tools.Statement;
import com.ca.intertest.tools.StatementType;
import com.ca.intertest.ui.actions.RulerBreakpointAction;
import com.ca.intertest.ui.actions.RulerConfigureBPaction;
import com.ca.intertest.ui.views.backtrace.BacktracePage;
import com.ca.intertest.ui.views.breakpoint.BreakpointPage;
import com.ca.intertest.ui.views.calltrace.CalltracePage;
import com.ca.intertest.ui.views.data.KeepViewPage;
import com.ca.intertest.ui.views.data.RegisterViewPage;
import com.ca.intertest.ui.views.outline.OutlinePage;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.Position;
import org.eclipse.jface.text.source.Annotation;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.editors.text.TextEditor;
import org.eclipse.ui.texteditor.ITextEditorActionConstants;
import org.eclipse.ui.views.contentoutline.IContentOutlinePage;

/**
 *  Listing Editor: shows, read-only, the compile listing held in a *.intertest file, with the
 *  breakpoint markers in the ruler and a pointer on the statement where the session stopped.
 */
public class ListerEditor extends TextEditor implements IDebugListener
{
   /** Copyright statement */
   static final String cacopyright = "Copyright \ufffd 2017 Acme";

   /** Ruler context menu id; plugin.xml popupMenus (ResetBPActionDelegate) target it */
   public static final String RULER_CONTEXT_MENU_ID = "#ListerRulerContext";

   /** Annotation type of the current statement pointer */
   public static final String POINTER = "com.ca.intertest.lister.pointer";

   /** Action id of the "configure breakpoint" ruler action */
   private static final String CONFIGURE_BP = "com.ca.intertest.ui.lister.configureBP";

   /** The debug file of the listing, null when the project has no debug session */
   private debugFile debugfile;

   /** The current statement pointer, null when not shown */
   private Annotation pointer;

   public ListerEditor()
   {
      super();
      // Each editor has its own provider, as the provider keeps one annotation model.
      setDocumentProvider(new ListerDocumentProvider());
   }

   @Override
   protected void initializeEditor()
   {
      super.initializeEditor();
      // Set here, before createPartControl builds the ruler and its context menu from this id.
      setRulerContextMenuId(RULER_CONTEXT_MENU_ID);
   }

   @Override
   public void createPartControl(Composite parent)
   {
      super.createPartControl(parent);
      // Looked up once so that dispose removes the listener from the same debug file it was added
      // to. getDebugfile() looks the file up again on every call instead.
      debugfile = (debugFile) Debug.getInstance().getResource(getResource());
      if (debugfile != null)
         debugfile.addDebugListener(this);
      // an editor opened while its program stands at a break missed that break's event
      DebugTalker talker = debugfile == null ? null : debugfile.getSession().getTalker();
      // A listing opened before any session has no talker, so there is no pointer to restore.
      BreakMessage stop = talker == null ? null : talker.getBreakmessage();
      // The stored break is shown only when it belongs to this listing's program. A break in
      // another program of the same session leaves this editor without a pointer.
      if (stop != null && talker.getDebugfile() == debugfile)
         showPointer(stop.getStatement(), stop.getText());
   }

   @Override
   public void dispose()
   {
      // Removing the listener stops the debug file from calling back into a closed editor.
      if (debugfile != null)
         debugfile.removeDebugListener(this);
      super.dispose();
   }

   /**
    *  Ruler double-click toggles a breakpoint; the ruler menu also configures one
    */
   @Override
   protected void createActions()
   {
      super.createActions();
      // Replaces the default ruler double-click action, so a double-click toggles a breakpoint.
      setAction(ITextEditorActionConstants.RULER_DOUBLE_CLICK, new RulerBreakpointAction(this, getVerticalRuler()));
      setAction(CONFIGURE_BP, new RulerConfigureBPaction(this, getVerticalRuler()));
   }

   @Override
   protected void rulerContextMenuAboutToShow(IMenuManager menu)
   {
      super.rulerContextMenuAboutToShow(menu);
      // "debug" is the first group of the ruler menu of a decorated text editor
      addAction(menu, "debug", ITextEditorActionConstants.RULER_DOUBLE_CLICK);
      addAction(menu, "debug", CONFIGURE_BP);
   }

   /**
    *  @return the listing file
    */
   public IResource getResource()
   {
      // Assumes a file editor input, as the listing is always a workspace file.
      return ((IFileEditorInput) getEditorInput()).getFile();
   }

   public IDocument getDocument()
   {
      return getDocumentProvider().getDocument(getEditorInput());
   }

   /**
    *  @return the outline of the listing's debug file, null when the listing has none
    */
   public Outline getOutline()
   {
      return getDebugfile() == null ? null : getDebugfile().getOutline();
   }

   public IScanSource getScansource()
   {
      return getDebugfile().getScansource();
   }

   /**
    *  The outline tree of the listing, built from the statement tree: every node carries the
    *  attributes name, linenumber (1-based listing line) and statementnumber
    */
   public TreeObject getTree()
   {
      TreeObject root = new TreeObject(getResource().getName(), "0");
      Outline outline = getOutline();
      if (outline != null)
         addNodes(root, outline.getStmtTree());
      return root;
   }

   private static void addNodes(TreeObject parent, Statement statement)
   {
      for (Statement child : statement.getChildren())
      {
         String name = child.getName();
         // The tree label carries a prefix, but the "name" attribute keeps the bare name. For
         // example, verb statement 42 MOVE shows as "000042 MOVE", and a level 5 variable shows as
         // "05 NAME".
         if (child.getType() == StatementType.VERB)
            name = String.format("%06d %s", child.getStatement(), name);
         else if (child.getType() == StatementType.VARIABLE)
            name = String.format("%02d %s", child.getLevel(), name);
         // The second argument is "1" only for variables, and "0" for the root and every other
         // node.
         TreeObject node = new TreeObject(name, child.getType() == StatementType.VARIABLE ? "1" : "0");
         node.setAttribute("name", child.getName());
         node.setAttribute("linenumber", Integer.toString(child.getLine()));
         node.setAttribute("statementnumber", Integer.toString(child.getStatement()));
         parent.addChild(node);
         // Recurses to the full depth of the statement tree; a leaf ends the recursion with an
         // empty loop.
         addNodes(node, child);
      }
   }

   /**
    *  Scrolls to a statement and selects its source columns
    */
   public void positionDebugStatement(int statement)
   {
      IRegion region = getStatementRegion(statement);
      if (region != null)
      {
         IScanSource scansource = getScansource();
         int srcStart = scansource.getSourceOffset();
         int maxwidth = scansource.getSourceLength();
         // Clips the selection to the end of the line. With a source offset of 8 and a source
         // length of 72, an 80-column line selects 72 characters, while a 50-column line selects
         // 42.
         int regionwidth = region.getLength() - srcStart;
         if (maxwidth > regionwidth)
            maxwidth = regionwidth;
         selectAndReveal(region.getOffset() + srcStart, maxwidth);
      }
   }

   /**
    *  @return the first listing line of the statement, or null when the statement is unknown
    */
   private IRegion getStatementRegion(int statement)
   {
      Integer line = getOutline().getStatementXref().get(statement);
      if (line == null)
         return null;
      try
      {
         return getDocument().getLineInformation(line - 1);
      }
      catch (BadLocationException e)
      {
         // A line beyond the document is logged and then treated as an unknown statement.
         Logger.loggit(e);
         return null;
      }
   }

   /**
    *  Puts the pointer on the first line of the statement and scrolls to it
    */
   private void showPointer(int statement, String text)
   {
      // At most one pointer exists at a time. The old one is removed even when the new statement
      // is unknown, which leaves no pointer at all.
      removePointer();
      IRegion region = getStatementRegion(statement);
      if (region != null)
      {
         // A non-persistent annotation whose text is the break message, shown as the ruler hover.
         pointer = new Annotation(POINTER, false, text);
         getDocumentProvider().getAnnotationModel(getEditorInput()).addAnnotation(pointer, new Position(region.getOffset(), region.getLength()));
         positionDebugStatement(statement);
      }
   }

   private void removePointer()
   {
      if (pointer != null)
         getDocumentProvider().getAnnotationModel(getEditorInput()).removeAnnotation(pointer);
      // Cleared in every case, so a second call does nothing.
      pointer = null;
   }

   /**
    *  A break in this program shows the pointer; an execute request or the end of the task
    *  removes it
    */
   @Override
   public void debugEventOccured(final debugEvent event)
   {
      // Debug events may arrive off the UI thread, so the annotation model and the selection are
      // only changed on the display thread.
      Display.getDefault().asyncExec(new Runnable()
      {
         public void run()
         {
            // the editor may have been closed meanwhile
            if (getDocumentProvider() == null)
               return;
            Object source = event.getSource();
            if (source instanceof CVMO)
            {
               // Messages are read in order, and the first break message, or the first message
               // with id 4, decides. Any later messages in the packet are ignored.
               for (DebugMessage message : ((CVMO) source).getMessages())
               {
                  if (message instanceof BreakMessage)
                  {
                     BreakMessage breakmessage = (BreakMessage) message;
                     showPointer(breakmessage.getStatement(), breakmessage.getText());
                     return;
                  }
                  if (message.getMessageID() == 4)
                  {
                     removePointer();
                     return;
                  }
               }
            }
            else if (source instanceof CVMI)
            {
               // Every CVMI event removes the pointer, whatever its messages.
               removePointer();
            }
         }
      });
   }

   /**
    *  The per-project pages of the views that follow the active listing
    */
   @Override
   public <T> T getAdapter(Class<T> adapter)
   {
      // Every call builds a new page; keeping it is up to the page book that asked.
      if (adapter == IProject.class)
         return adapter.cast(getResource().getProject());
      // Without a debug file, the request falls through to the superclass's outline.
      if (adapter == IContentOutlinePage.class && getDebugfile() != null)
      {
         OutlinePage page = new OutlinePage(getDocumentProvider(), this);
         page.setInput(getEditorInput());
         return adapter.cast(page);
      }
      // These pages are built from the project, not from this editor, so all listings of one
      // project lead to the same session data.
      if (adapter == BacktracePage.class)
         return adapter.cast(new BacktracePage(getResource().getProject()));
      if (adapter == CalltracePage.class)
         return adapter.cast(new CalltracePage(getResource().getProject()));
      if (adapter == BreakpointPage.class)
         return adapter.cast(new BreakpointPage(this));
      if (adapter == KeepViewPage.class)
         return adapter.cast(new KeepViewPage(this));
      if (adapter == RegisterViewPage.class)
         return adapter.cast(new RegisterViewPage(this));
      return super.getAdapter(adapter);
   }

   /**
    *  @return the debug file of the listing in its session, or null
    */
   private debugFile getDebugfile()
   {
      // Looked up anew each time, so it reflects a session started or ended after the editor
      // opened.
      return (debugFile) Debug.getInstance().getResource(getResource());
   }
}
