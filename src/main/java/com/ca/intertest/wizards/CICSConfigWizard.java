package com.ca.intertest.wizards;

import com.ca.intertest.IntertestPlugin;
import com.ca.intertest.common.Messages;
import com.ca.intertest.debug.debugFile;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.swt.graphics.Image;

public class CICSConfigWizard extends Wizard {

	static final String cacopyright = "Copyright \ufffd 2017 CA"; //$NON-NLS-1$

	protected debugFile debugfile;
	private CICSConfigPage page;

	public CICSConfigWizard(debugFile debugfile) {
		this.debugfile = debugfile;
		setWindowTitle(Messages.CICSConfigWizard_0);
	}

	@Override
	public void addPages() {
		String type;
		// Any file type other than terminal or transaction is labelled as a program.
		switch (debugfile.getFiletype()) {
		case TERMID:
			type = "Terminal"; //$NON-NLS-1$
			break;
		case TRANID:
			type = "Transaction"; //$NON-NLS-1$
			break;
		default:
			type = "Program";  //$NON-NLS-1$
			break;
		}
		String name = debugfile.getTitle();

		page = new CICSConfigPage("CICS", type + " " + name, null); //$NON-NLS-1$ //$NON-NLS-2$
		addPage(page);

	}

	@Override
	public boolean performFinish() {
		return page.doFinish();
	}

	public debugFile getDebugfile() {
		return debugfile;
	}

	/**
	 * The registry's image of CICS_ICON_32, which the registry keeps and disposes; falls back to
	 * the default image when CICS_ICON_32 is not registered.
	 */
	public Image getDefaultPageImage() {
		ImageDescriptor newimage = IntertestPlugin.getDefault().getImageRegistry().getDescriptor("CICS_ICON_32"); //$NON-NLS-1$

		if (newimage != null) {
			return IntertestPlugin.getDefault().getImageRegistry().get("CICS_ICON_32"); //$NON-NLS-1$
		}

		return super.getDefaultPageImage();

	}

}
