/*
 * Shows the debug sessions, their debug files and breakpoint markers in a multi-selection tree.
 * The Debug singleton is the tree's input, DebugTreeContentProvider builds the nodes, and a nested
 * label provider draws them. The viewer is the site's selection provider and carries a registered
 * context menu that contributed actions fill. As a Show In target, the view looks up the node of a
 * session or debug file and selects it. createPartControl sets up the viewer and the content
 * provider, so show, setFocus and getTreeViewer need it to have run first.
 */
package com.ca.intertest.ui.views.debugtree;

import com.ca.intertest.common.IT_TreeItem;
import com.ca.intertest.common.TreeType;
import com.ca.intertest.debug.Debug;
import com.ca.intertest.debug.IDebug;

import org.eclipse.core.resources.IMarker;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.IWorkbenchActionConstants;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.part.IShowInTarget;
import org.eclipse.ui.part.ShowInContext;
import org.eclipse.ui.part.ViewPart;

/**
 * The "Debug" view: a tree of the debug sessions, their programs, terminals and transactions,
 * and their breakpoints. Actions are contributed to its context menu through plugin.xml.
 */
public class DebugTreeView extends ViewPart implements IShowInTarget {

	static final String cacopyright = "Copyright \ufffd 2017 Example Corp"; //$NON-NLS-1$

	/**
	 * Null until createPartControl runs.
	 */
	private TreeViewer viewer;

	/**
	 * Kept so that show can reuse the same cached nodes the tree displays.
	 */
	private DebugTreeContentProvider provider;

	/**
	 * Session and file nodes show their title, marker nodes their message.
	 */
	private static class DebugTreeLabelProvider extends LabelProvider {
		@Override
		public String getText(Object element) {
			// The content provider hands out only IT_TreeItem nodes, so the cast holds for every
			// element.
			Object obj = ((IT_TreeItem) element).getObj();
			if (obj instanceof IDebug)
				return ((IDebug) obj).getTitle();
			if (obj instanceof IMarker)
				return ((IMarker) obj).getAttribute(IMarker.MESSAGE, ""); //$NON-NLS-1$
			// Any other object shows its string form, and a null object shows "null".
			return String.valueOf(obj);
		}

		@Override
		public Image getImage(Object element) {
			TreeType type = ((IT_TreeItem) element).getType();
			// Shared workbench images are used, so this provider disposes none.
			ISharedImages images = PlatformUI.getWorkbench().getSharedImages();
			if (type == TreeType.SESSION)
				return images.getImage(IDE.SharedImages.IMG_OBJ_PROJECT);
			if (type == TreeType.FILE)
				return images.getImage(ISharedImages.IMG_OBJ_FILE);
			return images.getImage(ISharedImages.IMG_OBJ_ELEMENT);
		}
	}

	@Override
	public void createPartControl(Composite parent) {
		viewer = new TreeViewer(parent, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL);
		provider = new DebugTreeContentProvider();
		viewer.setContentProvider(provider);
		viewer.setLabelProvider(new DebugTreeLabelProvider());
		// Siblings are sorted by their label text.
		viewer.setComparator(new ViewerComparator());
		// Setting the input calls the provider's inputChanged, which subscribes it to Debug;
		// getElements ignores the input object itself.
		viewer.setInput(Debug.getInstance());
		// Actions read this selection, and the provider's refresh sets it again so they re-enable.
		getSite().setSelectionProvider(viewer);

		MenuManager menuMgr = new MenuManager("#PopupMenu"); //$NON-NLS-1$
		// Menu contributions are placed at this additions group.
		menuMgr.add(new Separator(IWorkbenchActionConstants.MB_ADDITIONS));
		Menu menu = menuMgr.createContextMenu(viewer.getControl());
		viewer.getControl().setMenu(menu);
		getSite().registerContextMenu(menuMgr, viewer);
	}

	public TreeViewer getTreeViewer() {
		return viewer;
	}

	@Override
	public void setFocus() {
		viewer.getControl().setFocus();
	}

	/**
	 * Selects and reveals the node of a debug file or session.
	 */
	@Override
	public boolean show(ShowInContext context) {
		// A null node for any input other than a session or debug file means this view cannot show
		// it.
		IT_TreeItem item = provider.getItem(context.getInput());
		if (item == null)
			return false;
		// Passing true also expands the node's ancestors so it becomes visible.
		viewer.setSelection(new StructuredSelection(item), true);
		return true;
	}
}
