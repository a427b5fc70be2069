/* Stand-in for the host client's API (see README): only the members this plug-in and its example use. */
package com.ibm.collaboration.realtime.contacts.search;

public interface Lookup {
    void addLookupListener(LookupListener listener);

    void removeLookupListener(LookupListener listener);

    void lookup(String[] key);

    void lookup(String key);
}
