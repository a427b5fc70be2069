/*
 * Tests queryUserAttributes end to end: each query is reported to every listener, and only a key
 * naming exactly one user comes back as type 0 with a filled contact.
 */
package com.ibm.collaboration.realtime.directory.ldap;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ibm.collaboration.realtime.contacts.search.DirectoryInfo;
import com.ibm.collaboration.realtime.contacts.search.UserInfoLookupEvent;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class LdapDirectoryServiceTest extends LdapServerTest {

    @Test
    void queryUserAttributesReportsTheOneMatchingUserToEveryListener() {
        LdapDirectoryService service = directoryService("query");
        List<UserInfoLookupEvent> events = new ArrayList<UserInfoLookupEvent>();
        // This listener throws on every event; the count of three below shows later listeners are
        // still called.
        service.addUserInfoLookupListener(event -> {
            throw new IllegalStateException("a failing listener");
        });
        service.addUserInfoLookupListener(events::add);
        String[] names = { "MailAddress", "Name", "Telephone" };

        service.queryUserAttributes("alice@example.com", names);
        service.queryUserAttributes("nobody@example.com", names);
        // A bare uid is not reported as a found user; with the unknown address above, it gives
        // type 1.
        service.queryUserAttributes("alice", names);

        assertEquals(3, events.size());
        UserInfoLookupEvent found = events.get(0);
        assertEquals(0, found.getType());
        assertEquals("alice@example.com", found.getContactInfo().getId());
        DirectoryInfo info = found.getContactInfo().getDirectoryInfo();
        assertEquals("alice@example.com", info.get("MailAddress"));
        assertEquals("Alice Brown", info.get("Name"));
        assertEquals("+1 555 0101", info.get("Telephone"));
        // ImagePath comes from the photo base pattern, with the contact id put in place of {0}.
        assertEquals("photos/alice@example.com.jpg", info.get("ImagePath"));
        assertEquals(1, events.get(1).getType());
        assertEquals(1, events.get(2).getType());
    }
}
