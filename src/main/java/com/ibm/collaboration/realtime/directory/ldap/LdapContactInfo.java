/*
 * Plain holder filled through setters; of its four fields only id and directoryInfo are read back,
 * through the ContactInfo getters.
 */
package com.ibm.collaboration.realtime.directory.ldap;

import com.ibm.collaboration.realtime.contacts.search.ContactInfo;
import com.ibm.collaboration.realtime.contacts.search.DirectoryInfo;

/**
 * A contact found in the LDAP directory, as built by {@link LdapLookup}.
 */
public class LdapContactInfo implements ContactInfo {

    String id;

    String name;

    String displayName;

    /**
     * Holds directory-side keys such as MailAddress and also dn, which callers read to fetch the
     * full entry.
     */
    DirectoryInfo directoryInfo;

    public void setId(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public void setDirectoryInfo(DirectoryInfo directoryInfo) {
        this.directoryInfo = directoryInfo;
    }

    public DirectoryInfo getDirectoryInfo() {
        return directoryInfo;
    }
}
