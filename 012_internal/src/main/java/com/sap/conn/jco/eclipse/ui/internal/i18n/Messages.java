/*
 * Holds localized preference-page strings as public static fields, which NLS fills from the named
 * properties bundle when the class first loads.
 */
package com.sap.conn.jco.eclipse.ui.internal.i18n;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {

	private static final String BUNDLE_NAME = "com.sap.conn.jco.eclipse.ui.internal.i18n.messages"; //$NON-NLS-1$

	public static String PreferencePage_description_xmsg;

	public static String PreferencePage_traceLevel_xfld;

	public static String PreferencePage_traceLevelCpic_xfld;
	
	public static String PreferencePage_traceLevelJrfc_xfld;

	public static String PreferencePage_tracePath_xfld;

	public static String PreferencePage_configureEclipseTracing_xmsg;

	static {
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	/**
	 * The private constructor stops other classes from creating instances, so callers read the
	 * static fields directly.
	 */
	private Messages() {
	}
}
