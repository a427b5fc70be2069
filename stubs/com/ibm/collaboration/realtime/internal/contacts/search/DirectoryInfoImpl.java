/* Stand-in for the host client's API (see README): only the members this plug-in and its example use. */
package com.ibm.collaboration.realtime.internal.contacts.search;

import com.ibm.collaboration.realtime.contacts.search.DirectoryInfo;

import java.util.HashMap;

public class DirectoryInfoImpl implements DirectoryInfo {
    private final HashMap<String, Object> values = new HashMap<String, Object>();

    public Object get(String key) {
        return values.get(key);
    }

    public void put(String key, Object value) {
        values.put(key, value);
    }

    public boolean hasKey(String key) {
        return values.containsKey(key);
    }
}
