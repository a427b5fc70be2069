package com.ibm.collaboration.realtime.directory.ldap.strings;

import org.eclipse.osgi.util.NLS;

/**
 * The externalised strings for errors in the directory plugin.<br>
 */
public class Errors extends NLS {

	/**
	 * The bundle name.<br>
	 */
	private static final String BUNDLE_NAME = "com.ibm.collaboration.realtime.directory.ldap.strings.errors";//$NON-NLS-1$
	
	/**
	 * Must stay non-final so NLS can assign it.
	 */
	public static String could_not_init;
	
	public static String error_closing_ldap;


	static {
		// Fills each public static String field from the bundle key with the same name.
		NLS.initializeMessages(BUNDLE_NAME, Errors.class);
	}


}
