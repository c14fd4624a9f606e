/*
 * Extends PageBookView with one shared Page per IProject, so every ListerEditor that adapts to the
 * same project shows the same page. Subclasses create and refresh those pages and give column
 * widths in characters. This class converts those widths to pixels once, the first time the page
 * book is available. A perspective listener, added in init and removed in dispose, keeps a flag
 * that tells whether the view is currently shown.
 */
package com.ca.intertest.ui.views;

import com.ca.intertest.ui.lister.ListerEditor;

import java.util.HashMap;

import org.eclipse.core.resources.IProject;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.IPerspectiveDescriptor;
import org.eclipse.ui.IPerspectiveListener2;
import org.eclipse.ui.IViewSite;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchPartReference;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.part.IPage;
import org.eclipse.ui.part.Page;
import org.eclipse.ui.part.PageBook;
import org.eclipse.ui.part.PageBookView;

public abstract class ProjectPageBookView extends PageBookView {
	static final String cacopyright = "Copyright \ufffd 2017 Example Corp";

    /**
     * Cache from project to its page; doCreatePage fills it and reuses its entries.
     */
    HashMap <IProject, Page> projectpages = new HashMap <IProject, Page>();    
    /**
     * Set by the perspective listener on "viewShow" and "viewHide" for this view; starts as true.
     */
    boolean active = true;
    /**
     * Holds this view so the anonymous listener, where `this` means the listener itself, can
     * compare parts against the view.
     */
    Object myself;
    /** Added to the window at init, removed at dispose */
    private IPerspectiveListener2 perspectiveListener;
	/**
	 * Pixel widths derived from getColumn_Width; stays null until checkWidth can measure a font.
	 */
	protected int[] width = null;
	
    public ProjectPageBookView() {
		super();
		myself = this;
	}

	@Override
	protected final PageRec doCreatePage(IWorkbenchPart part) {
        Page projectPage;
        IProject project = part.getAdapter(IProject.class);
        if (project == null)
            return null;

        if (projectpages.containsKey(project)) {
            projectPage = projectpages.get(project);
            refreshPage(projectPage);
        } else {
            projectPage = doCreateProjectPage(part, project);
            if (projectPage != null) 
            	projectpages.put(project, projectPage);
        }
        if (projectPage != null) { 
            return new PageRec(part, projectPage);
        }
        return null;
	}

	protected abstract void refreshPage(Page page);

	protected abstract Page doCreateProjectPage(IWorkbenchPart part, IProject project);

	protected abstract int[] getColumn_Width();

	@Override
	protected IWorkbenchPart getBootstrapPart() {
		IWorkbenchPage page = getSite().getPage();
		if (page != null) {
		    return page.getActiveEditor();
		}
		return null;
	}

	@Override
    protected boolean isImportant(IWorkbenchPart part) {
        // Only ListerEditor parts get pages in this book.
        return (part instanceof ListerEditor);
    }
	
	public boolean isActive() {
	    return active;
	}

	@Override
	protected void doDestroyPage(IWorkbenchPart part, PageRec pageRecord) {
	    // The page is disposed before its record.
	    IPage page = pageRecord.page;
	    if (page != null) 
	    	page.dispose();
	    pageRecord.dispose();
	}

	@Override
    public void init(IViewSite site, IMemento memento) throws PartInitException {
        super.init(site, memento);
        
        perspectiveListener = new IPerspectiveListener2() {

            @Override
            public void perspectiveActivated(IWorkbenchPage page, IPerspectiveDescriptor perspective) {
            }

            @Override
            public void perspectiveChanged(IWorkbenchPage page, IPerspectiveDescriptor perspective, String changeId) {
            }

            @Override
            public void perspectiveChanged(IWorkbenchPage page, IPerspectiveDescriptor perspective, IWorkbenchPartReference partRef, String changeId) {
                // Passing false avoids restoring a part that has not been created just to compare
                // it.
                IWorkbenchPart part = partRef.getPart(false);
                if (myself == part) {
                    if ("viewShow".equals(changeId)) //$NON-NLS-1$
                        active = true;
                    else if ("viewHide".equals(changeId)) //$NON-NLS-1$
                        active = false;
                }
            }

        };
        // Registered on the workbench window, so dispose must remove it there.
        site.getWorkbenchWindow().addPerspectiveListener(perspectiveListener);
    }

	@Override
	public void dispose() {
		getSite().getWorkbenchWindow().removePerspectiveListener(perspectiveListener);
		super.dispose();
	}

	protected void checkWidth() {
		// Computed only once. If the page book does not exist yet, width stays null and getWidth
		// returns null.
		if (width == null) {
			PageBook pagebook = getPageBook();
			if (pagebook != null ) {
				Control control = getPageBook().getParent();
				GC gc = new GC(control);
				gc.setFont(control.getFont());
				// Every column is scaled by the width of "W" in the parent's font; for example,
				// {10, 20} with an 8-pixel W gives {80, 160}.
				int charwidth = gc.getCharWidth('W');
				gc.dispose();
				
				int[] Column_width = getColumn_Width();
				width = new int[Column_width.length];
				for (int j = 0; j < Column_width.length; j++) {
					width[j] = Column_width[j] * charwidth;
				}
			}
		}
	}
	
	/**
	 * Returns the cached pixel widths, computing them first if possible.
	 */
	public int[] getWidth() {
		checkWidth();
		return width;
	}

}
