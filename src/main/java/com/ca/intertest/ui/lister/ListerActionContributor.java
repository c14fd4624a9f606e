package com.ca.intertest.ui.lister;

import org.eclipse.ui.editors.text.TextEditorActionContributor;

/**
 *  Listing Editor action contributor
 */
public class ListerActionContributor extends TextEditorActionContributor
{
   /** Copyright statement */
   static final String cacopyright = "Copyright \ufffd 2017 Acme";
}
