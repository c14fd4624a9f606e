package com.ca.intertest.wizards;

/**
 * Names shared by the storage display wizard and its pages.
 */
public interface IMemoryWizard
{
	/** page name of the storage dump page */
	String dumppageName = "CoreDumpPage"; //$NON-NLS-1$
}
