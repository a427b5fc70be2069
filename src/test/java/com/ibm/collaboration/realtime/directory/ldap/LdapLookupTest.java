/*
 * Tests LdapLookup's synchronous searches against the in-memory server: word-by-word and
 * raw-filter keys, filter escaping, multi-key search and reading one full entry by dn.
 */
package com.ibm.collaboration.realtime.directory.ldap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.ibm.collaboration.realtime.contacts.search.ContactInfo;

import java.util.Arrays;
import java.util.Hashtable;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class LdapLookupTest extends LdapServerTest {

    /**
     * JUnit builds a new instance per test, so this runs again each time; the registry keeps the
     * first "lookup" connection.
     */
    final LdapLookup lookup = (LdapLookup) directoryService("lookup").createUserLookup();

    static Set<String> ids(ContactInfo[] contacts) {
        return Arrays.stream(contacts).map(ContactInfo::getId).collect(Collectors.toSet());
    }

    @Test
    void searchContactFindsEachWordTakesGivenFilterAndRejectsEmptyKey() {
        // Each word is searched separately and the results are merged, so both Alice and Brown
        // entries appear.
        assertEquals(Set.of("alice@example.com", "alice.jones@example.com", "brown@example.com"),
                ids(lookup.searchContact("Alice Brown", null)));
        assertEquals(Set.of("bob@example.com"), ids(lookup.searchContact("(cn=Bob Smith)", null)));
        assertNull(lookup.searchContact(" ", null));
        // The special characters are hex-escaped as in an LDAP filter, and a trailing * makes it a
        // prefix match on mail.
        assertEquals("(|(mail=a\\2a\\28b\\29*))", lookup.getSearchUserFilter("a*(b)"));
    }

    @Test
    void searchContactsFindsEveryKeyAndDetailedLookupReadsTheEntry() {
        ContactInfo[] contacts = lookup.searchContacts(new String[] { "bob", "dave" }, null, 30000, 100);
        assertEquals(Set.of("bob@example.com", "dave@example.com"), ids(contacts));

        ContactInfo dave = lookup.searchContact("dave", null)[0];
        // The dn stored in a search result's directory info is the key for reading the whole
        // entry.
        Hashtable<String, Object> attributes = lookup.doDetailedLookup((String) dave.getDirectoryInfo().get("dn"), false);
        assertEquals("uid=dave,dc=example,dc=com", attributes.get("dn"));
        assertEquals("Dave Miller", attributes.get("cn"));
        // Keys of the detailed result are raw LDAP attribute names plus dn.
        assertEquals("+1 555 0105", attributes.get("telephonenumber"));
    }
}
