/* Stand-in for the host client's API (see README): only the members this plug-in and its example use. */
package com.ibm.collaboration.realtime.contacts.search;

public interface DirectoryInfo {
    Object get(String key);

    void put(String key, Object value);

    boolean hasKey(String key);
}
