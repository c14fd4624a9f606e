package com.ca.intertest.wizards;

/**
 * New debug project for CICS programs.
 */
public class projectCICS extends projectBatch
{
	static final String cacopyright = "Copyright \ufffd 2017 Example Vendor";

	public projectCICS()
	{
		// Same wizard as the batch one; only the project type and the title differ.
		super(ProjectCreationPage.CICS);
	}
}
