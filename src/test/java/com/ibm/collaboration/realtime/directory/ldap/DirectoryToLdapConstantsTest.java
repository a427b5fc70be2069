/*
 * Checks the two-way name mapping between directory attribute names and LDAP attribute names, and
 * the copying of LDAP-keyed values under directory keys.
 */
package com.ibm.collaboration.realtime.directory.ldap;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ibm.collaboration.realtime.contacts.search.DirectoryInfo;
import com.ibm.collaboration.realtime.internal.contacts.search.DirectoryInfoImpl;

import java.io.ByteArrayInputStream;

import org.junit.jupiter.api.Test;

class DirectoryToLdapConstantsTest {

    @Test
    void loadOverridesDefaultsAndNamesTranslateBothWays() {
        DirectoryToLdapConstants mapping = new DirectoryToLdapConstants();
        // Input is properties text; the listed names replace their defaults, and every other name
        // keeps its default.
        mapping.load(new ByteArrayInputStream("id=uid\nName=displayName\n".getBytes()));

        assertEquals("uid", mapping.getLdapConstant("id"));
        assertEquals("displayName", mapping.getLdapConstant("Name"));
        assertEquals("mail", mapping.getLdapConstant("MailAddress"));
        assertEquals("worklocation", mapping.getLdapConstant("Location"));
        // The reverse lookup follows the loaded overrides as well as the defaults, so displayName
        // maps back to Name.
        assertEquals("Name", mapping.getDirInfoConstant("displayName"));
        assertEquals("Telephone", mapping.getDirInfoConstant("telephonenumber"));
    }

    @Test
    void ldapValuesAreCopiedUnderDirectoryNames() {
        DirectoryInfo info = new DirectoryInfoImpl();
        info.put("mail", "bob@example.com");
        info.put("cn", "Bob Smith");
        info.put("worklocation", "Building 5");
        info.put("persona", "photos/bob.jpg");

        // Values are added under directory names and the LDAP keys stay, so mail is readable as
        // id, MailAddress and mail.
        new DirectoryToLdapConstants().mapLdapAttributesToDirInfo(info);

        assertEquals("bob@example.com", info.get("id"));
        assertEquals("bob@example.com", info.get("MailAddress"));
        assertEquals("bob@example.com", info.get("mail"));
        assertEquals("Bob Smith", info.get("Name"));
        assertEquals("Building 5", info.get("Location"));
        assertEquals("photos/bob.jpg", info.get("Photo"));
    }
}
