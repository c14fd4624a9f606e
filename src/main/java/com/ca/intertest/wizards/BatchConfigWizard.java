package com.ca.intertest.wizards;

import com.ca.intertest.IntertestPlugin;
import com.ca.intertest.common.Messages;
import com.ca.intertest.debug.debugFile;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.swt.graphics.Image;

/**
 * Batch Debug setup for a program
 */
public class BatchConfigWizard extends Wizard {

	static final String cacopyright = "Copyright \ufffd 2017 CA";

	private BatchConfigPage page;
	protected debugFile debugfile;

	/**
	 * Create this page so you can open it.
	 * 
	 * @param item - debugFile to debug
	 */
	public BatchConfigWizard(debugFile item) {
		super();
		debugfile = item;
		setWindowTitle(Messages.BatchConfigWizard_0); //$NON-NLS-1$
	}

	/**
	 * Create the pages
	 */
	@Override
	public void addPages() {
		String name = debugfile.getTitle();
		// The single page is created here, and performFinish relies on it, so addPages must run
		// before finish.
		page = new BatchConfigPage("BATCH", Messages.BatchConfigWizard_1 + name, null); //$NON-NLS-1$
		addPage(page);

	}

	/**
	 * Tell the Wizard to finish.
	 */
	public boolean performFinish() {
		return page.doFinish();
	}

	public debugFile getDebugfile() {
		return debugfile;
	}

	@Override
	public Image getDefaultPageImage() {

		// Looks up the 32-pixel batch icon; when it is not registered, the standard wizard image
		// is used instead.
		ImageRegistry imgRegistry = IntertestPlugin.getDefault().getImageRegistry();
		ImageDescriptor newimage = imgRegistry.getDescriptor("BATCH_ICON_32"); //$NON-NLS-1$

		if (newimage != null) {

			// The registry keeps the image and disposes it with the plug-in.
			return imgRegistry.get("BATCH_ICON_32"); //$NON-NLS-1$
		} else {
			return super.getDefaultPageImage();
		}

	}

}
