/* Stand-in for the host client's API (see README): only the members this plug-in and its example use. */
package com.ibm.collaboration.realtime.util;

import org.osgi.framework.Version;

/** Answers as a plain host: not the mail client, and a core version of its own. */
public class PlatformUtil {
    private static final Version CORE_VERSION = new Version(1, 0, 0);

    public static boolean isNotes() {
        return false;
    }

    public static Version getNotesBrandingVersion() {
        return null;
    }

    public static Version getSametimeCoreVersion() {
        return CORE_VERSION;
    }
}
