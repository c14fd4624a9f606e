/*
 * Toolbar action that expands or collapses every node of one tree viewer, chosen once by the
 * collapse flag, with redrawing suspended while it runs.
 */
package com.ca.intertest.ui.views.outline;

import com.ca.intertest.IntertestPlugin;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.viewers.TreeViewer;

public class OutlineTreeAction extends Action {
	
	private final TreeViewer tree;
	private final boolean collapse;

	public OutlineTreeAction(TreeViewer tree, String label, String toolTip, String icon, boolean collapse) {
		super(label, IntertestPlugin.getImageDescriptor(icon));
		this.setToolTipText(toolTip);
		this.tree = tree;
		this.collapse = collapse;
	}
	@Override
	public void run() {
		if (tree == null) return;
		try {
			tree.getControl().setRedraw(false);
			if (collapse) {
				tree.collapseAll();
			} else {
				tree.expandAll();
			}
	
		} finally {
			// Restored in finally so the tree repaints even if expanding or collapsing throws.
			tree.getControl().setRedraw(true);
		}
	}
}
