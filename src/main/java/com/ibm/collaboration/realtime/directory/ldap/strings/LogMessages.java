/*
 * Holds localized LDAP directory log messages, filled from a properties bundle when the class
 * loads.
 */
package com.ibm.collaboration.realtime.directory.ldap.strings;

import org.eclipse.osgi.util.NLS;

public class LogMessages extends NLS {
    private static final String BUNDLE_NAME = "com.ibm.collaboration.realtime.directory.ldap.strings.logmessages"; //$NON-NLS-1$
	
    public static String search_contact;
    public static String using_filter;
    
    public static String could_not_init;

	static {
		// NLS sets each public static String field from the bundle key of the same name.
		NLS.initializeMessages(BUNDLE_NAME, LogMessages.class);
	}
}
