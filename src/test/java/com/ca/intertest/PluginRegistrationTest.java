/*
 * Walks every configuration element that the plug-in contributes to the extension registry,
 * descending into child elements. Each class-valued attribute must load from the plug-in's bundle,
 * each icon path must resolve to a bundle entry, and each view must open as its own class. The
 * active page is stored in a field before the walk because check uses it to open views. The views
 * found are counted in another field and compared with the expected total at the end.
 */
package com.ca.intertest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import eclipse.junit.ui.UIThread;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.text.source.Annotation;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.texteditor.AnnotationPreference;
import org.eclipse.ui.texteditor.AnnotationPreferenceLookup;
import org.junit.jupiter.api.Test;
import org.osgi.framework.Bundle;

/** What plugin.xml registers: every class loads, every icon exists, every view opens. */
@UIThread
class PluginRegistrationTest {

	/**
	 * Looked up once per test instance; loadClass and getEntry resolve against this bundle, so
	 * classes and icons are checked in the plug-in's own class loader and contents.
	 */
	private final Bundle bundle = Platform.getBundle(IntertestPlugin.PLUGIN_ID);
	private IWorkbenchPage page;
	private int views;

	@Test
	void everyClassLoadsAndEveryViewOpens() throws Exception {
		// Must be set before the loop, since check reads page for every view element.
		page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
		for (IExtension extension : Platform.getExtensionRegistry().getExtensions(IntertestPlugin.PLUGIN_ID))
			for (IConfigurationElement element : extension.getConfigurationElements())
				check(element);
		// This is the number of view elements anywhere in the registry tree, so adding or removing
		// a view in plugin.xml means changing it.
		assertEquals(7, views);

		// BacktracePage tints the current row with the colour of the pointer annotation
		AnnotationPreference pointer = new AnnotationPreferenceLookup()
				.getAnnotationPreference(new Annotation("com.ca.intertest.lister.pointer", false, null));
		assertNotNull(pointer.getColorPreferenceValue());
		assertNotNull(pointer.getImageDescriptor());
	}

	/**
	 * Recursive: an element's own attributes are checked before its children, so nested elements
	 * are covered too. A class that cannot be loaded makes loadClass throw, which fails the test.
	 */
	private void check(IConfigurationElement element) throws Exception {
		for (String attribute : new String[] { "class", "contributorClass", "defaultHandler" })
			if (element.getAttribute(attribute) != null)
				bundle.loadClass(element.getAttribute(attribute));
		// The icon path doubles as the failure message, so a missing file is named.
		if (element.getAttribute("icon") != null)
			assertNotNull(bundle.getEntry(element.getAttribute("icon")), element.getAttribute("icon"));
		if ("view".equals(element.getName())) {
			IViewPart view = page.showView(element.getAttribute("id"));
			// a view that fails to create is replaced by an error part
			assertEquals(element.getAttribute("class"), view.getClass().getName());
			// Each view is hidden again once checked, so the page does not keep every contributed
			// view open.
			page.hideView(view);
			views++;
		}
		for (IConfigurationElement child : element.getChildren())
			check(child);
	}
}
