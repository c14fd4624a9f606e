/*
 * Base of the data views. It shows a tree of the session's data items with name, value, hex and
 * address columns and reloads that tree at each break. A subclass supplies the ViewData, which
 * acts as the content provider and holds the items. createControl builds the ViewData only once,
 * registers the page as a session listener, loads at once if the session already stands at a
 * break, and turns on cell editing for the value and hex columns. Break events are handled on the
 * UI thread: a new break packet loads data through the talker and moves the page to the break
 * program's debug file and open listing, while leaving the break clears the data.
 */
package com.ca.intertest.ui.views.data;

import com.ca.intertest.IntertestPlugin;
import com.ca.intertest.common.Logger;
import com.ca.intertest.common.TreeObject;
import com.ca.intertest.common.Variable;
import com.ca.intertest.debug.CVMO;
import com.ca.intertest.debug.Debug;
import com.ca.intertest.debug.DebugTalker;
import com.ca.intertest.debug.IDebug;
import com.ca.intertest.debug.IDebugListener;
import com.ca.intertest.debug.debugEvent;
import com.ca.intertest.debug.debugFile;
import com.ca.intertest.debug.debugSession;
import com.ca.intertest.tools.BreakMessage;
import com.ca.intertest.tools.DebugMessage;
import com.ca.intertest.tools.HexUtil;
import com.ca.intertest.ui.lister.ListerEditor;

import java.nio.ByteBuffer;

import org.eclipse.core.resources.IFile;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.TreeViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.part.FileEditorInput;
import org.eclipse.ui.part.Page;

/**
 * The per-project page of a data view: a tree of data items with their values at the break,
 * read again at every break. Values and hex values can be edited in place.
 */
public abstract class AbstractDataViewPage extends Page implements IDebugListener {
	static final String cacopyright = "Copyright \ufffd 2017 Example Corp";

	/**
	 * One Debug instance shared by all pages, used to find the file item and the session of a
	 * listing.
	 */
	private static final Debug debug = Debug.getInstance();

	/**
	 * Not final because load replaces it with the break program's listing when that listing is
	 * open.
	 */
	private ListerEditor editor;
	/**
	 * Starts as the item of the constructing editor's file and becomes the talker's debug file at
	 * each load.
	 */
	private IDebug debugitem;
	private final debugSession session;
	private TreeViewer viewer;
	private ViewData data;
	private AbstractDataViewPageBook pagebook;
	/**
	 * The break packet last loaded: the same break can be reported twice.
	 */
	private Object lastbreak = null;

	public AbstractDataViewPage(ListerEditor editor) {
		this.editor = editor;
		debugitem = debug.getResource(editor.getResource());
		// The session is fixed by the first editor's project and never changes, while editor and
		// debugitem can move to other files of that session.
		session = debug.getSession(editor.getResource().getProject());
	}

	/**
	 * @return the content model of the page
	 */
	protected abstract ViewData createViewData(debugSession session);

	@Override
	public void createControl(Composite parent) {
		// The page registers as a listener before any loading, and it stays registered until
		// dispose.
		session.addDebugListener(this);
		Tree tree = new Tree(parent, SWT.SINGLE | SWT.H_SCROLL | SWT.V_SCROLL | SWT.FULL_SELECTION);
		tree.setHeaderVisible(true);
		tree.setLinesVisible(true);
		tree.setFont(JFaceResources.getTextFont());
		viewer = new TreeViewer(tree);
		for (int i = 0; i < AbstractDataViewPageBook.labels.length; i++) {
			TreeViewerColumn column = new TreeViewerColumn(viewer, SWT.LEFT);
			column.getColumn().setText(AbstractDataViewPageBook.labels[i]);
			column.getColumn().setWidth(pagebook.getWidth()[i]);
			column.getColumn().setResizable(true);
			// Only the value and hex columns are editable. Their editing support receives the
			// debug file known at this point, which is null when debugitem is not a debugFile.
			if (i == AbstractDataViewPageBook.DATA_VALUE || i == AbstractDataViewPageBook.DATA_HEX)
				column.setEditingSupport(new BasicEditingSupport(viewer, session, getDebugfile(), i));
		}
		// a page shown again after its editor closed keeps its data
		if (data == null)
			data = createViewData(session);
		viewer.setContentProvider(data);
		viewer.setLabelProvider(new DataLabelProvider());
		// A page built while the program is stopped reads the talker's stored break at once
		// instead of waiting for an event.
		if (session.isAtBreakpoint())
			load();
		// The session is the input; the ViewData serves the items it holds.
		viewer.setInput(session);

		MenuManager menuMgr = new MenuManager("#PopupMenu"); //$NON-NLS-1$
		menuMgr.add(new Separator("additions")); //$NON-NLS-1$
		tree.setMenu(menuMgr.createContextMenu(tree));
		try {
			getSite().registerContextMenu(pagebook.getViewSite().getId(), menuMgr, viewer);
		} catch (Exception e) {
		}
		getSite().setSelectionProvider(viewer);
	}

	@Override
	public Control getControl() {
		return viewer.getControl();
	}

	@Override
	public void setFocus() {
		viewer.getControl().setFocus();
	}

	@Override
	public void dispose() {
		session.removeDebugListener(this);
		super.dispose();
	}

	/**
	 * Reads the data of the current break. The page follows the break program: its editor becomes
	 * the open listing of that program.
	 */
	private void load() {
		DebugTalker talker = session.getTalker();
		debugFile debugfile = talker.getDebugfile();
		// When the talker has no debug file, debugitem and editor keep their earlier values and
		// ViewData receives a null listing.
		ListerEditor lister = null;
		if (debugfile != null) {
			debugitem = debugfile;
			// Only a ListerEditor already open on the break program's file is taken. Otherwise
			// editor keeps its previous value and ViewData still receives null.
			IEditorPart part = getSite().getPage().findEditor(new FileEditorInput((IFile) debugfile.getResource()));
			if (part instanceof ListerEditor) {
				lister = (ListerEditor) part;
				editor = lister;
			}
		}
		// The break message is read from the talker, not from the event, so the immediate load in
		// createControl and the event-driven load take the same path.
		data.load(talker.getBreakmessage(), lister);
	}

	@Override
	public void debugEventOccured(final debugEvent event) {
		Display.getDefault().asyncExec(new Runnable() {
			public void run() {
				if (viewer.getControl().isDisposed())
					return;
				Object source = event.getSource();
				// A new break packet while stopped triggers a load, and the same packet seen again
				// returns without a refresh. Any event while the session is not at a break clears
				// the data. Other events at a break only refresh.
				if (isBreak(source) && session.isAtBreakpoint()) {
					// Packets are compared by identity, so only the very same packet object
					// reported twice is skipped.
					if (source == lastbreak)
						return;
					lastbreak = source;
					load();
				} else if (!session.isAtBreakpoint()) {
					data.clear();
				}
				viewer.refresh();
			}
		});
	}

	/**
	 * True only for a response packet holding at least one BreakMessage.
	 */
	private static boolean isBreak(Object source) {
		if (source instanceof CVMO) {
			for (DebugMessage message : ((CVMO) source).getMessages()) {
				if (message instanceof BreakMessage)
					return true;
			}
		}
		return false;
	}

	public IDebug getDebugitem() {
		return debugitem;
	}

	private debugFile getDebugfile() {
		// Null for any IDebug that is not a debugFile.
		return (debugitem instanceof debugFile) ? (debugFile) debugitem : null;
	}

	public ListerEditor getEditor() {
		return editor;
	}

	public debugSession getSession() {
		return session;
	}

	public TreeViewer getTreeViewer() {
		return viewer;
	}

	public void setPagebook(AbstractDataViewPageBook pagebook) {
		this.pagebook = pagebook;
	}

	/**
	 * The columns of a data item: its name, its value, its hex value and its address.
	 */
	private class DataLabelProvider extends LabelProvider implements ITableLabelProvider {

		public Image getColumnImage(Object element, int columnIndex) {
			return null;
		}

		public String getColumnText(Object element, int columnIndex) {
			TreeObject item = (TreeObject) element;
			switch (columnIndex) {
			case AbstractDataViewPageBook.DATA_NAME:
				return item.getName();
			case AbstractDataViewPageBook.DATA_VALUE:
				// Without backing data the value column shows NOT_AVAILABLE before the item's kind
				// is checked. A non-variable item with children then reads as a group level.
				if (item.backingdata == null)
					return Variable.NOT_AVAILABLE;
				if (!(item instanceof Variable))
					return item.hasChildren() ? Variable.GROUP_LEVEL : Variable.NOT_VARIABLE;
				// A failed display conversion is logged, and the cell shows NOT_DISPLAYABLE so the
				// row still gets a text.
				try {
					return ((Variable) item).getDisplayValue();
				} catch (Exception e) {
					Logger.loggit(e);
					return Variable.NOT_DISPLAYABLE;
				}
			case AbstractDataViewPageBook.DATA_HEX:
				// Variables format their own hex before backing data is checked, so only
				// non-variables depend on the buffer here.
				if (item instanceof Variable)
					return ((Variable) item).getHexValue();
				if (item.backingdata == null)
					return Variable.NOT_AVAILABLE;
				return HexUtil.toHex(getBytes(item));
			case AbstractDataViewPageBook.DATA_ADDRESS:
				if (item.getAddress() == null)
					return ""; //$NON-NLS-1$
				// The addrsize preference chooses between the full address string and its low
				// part.
				if (IntertestPlugin.getDefault().getPreferenceStore().getBoolean("addrsize")) //$NON-NLS-1$
					return item.getAddress().getAddrString();
				return item.getAddress().getLowString();
			default:
				return ""; //$NON-NLS-1$
			}
		}

		/**
		 * The bytes of an item that is not a variable: its length from its structure offset
		 * within the backing data.
		 */
		private byte[] getBytes(TreeObject item) {
			// The duplicate shares the bytes but has its own position, so reading it leaves the
			// item's buffer position untouched.
			ByteBuffer buffer = item.backingdata.duplicate();
			// Position is the structure offset relative to where the backing data starts, so
			// offset 120 in data starting at 100 reads from position 20.
			buffer.position(ViewData.intAttribute(item, "structureoffset") - item.getBackingdataOffset()); //$NON-NLS-1$
			// Length is capped at the bytes remaining, so a length of 8 with 5 bytes left reads 5
			// instead of failing with an underflow.
			byte[] bytes = new byte[Math.min(ViewData.intAttribute(item, "length"), buffer.remaining())]; //$NON-NLS-1$
			buffer.get(bytes);
			return bytes;
		}
	}
}
