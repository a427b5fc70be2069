/*
 * Reads LDAP connection properties from the file named by the first argument and registers that
 * connection with ConnectionManager. It then builds a directory service on the connection and adds
 * a listener that prints each user-info event it receives. For each further argument it runs a
 * contact search through the service's user lookup, printing the ids and dn found. It then asks
 * the service for that user's attributes, whose result reaches the listener rather than the
 * caller.
 */
import com.ibm.collaboration.realtime.contacts.search.ContactInfo;
import com.ibm.collaboration.realtime.contacts.search.GroupContentLookup;
import com.ibm.collaboration.realtime.contacts.search.Lookup;
import com.ibm.collaboration.realtime.contacts.search.UserInfoLookupEvent;
import com.ibm.collaboration.realtime.contacts.search.UserLookupListener;
import com.ibm.collaboration.realtime.directory.ldap.ConnectionManager;
import com.ibm.collaboration.realtime.directory.ldap.LdapConnection;
import com.ibm.collaboration.realtime.directory.ldap.LdapDirectoryService;
import com.ibm.collaboration.realtime.directory.ldap.LdapLookup;

import java.io.File;

/**
 * Example: does the host client's part and that of a plug-in built on this one.
 * Usage: LdapExample <connection properties file> <search key>...
 */
public class LdapExample {

    /** A plug-in's user lookup; the example searches through it and starts no lookup. */
    static class ExampleLookup extends LdapLookup {
        ExampleLookup(LdapConnection conn) {
            super(conn);
        }

        public void lookup(String[] key) {
        }

        public void lookup(String key) {
        }
    }

    /**
     * Supplies only a user lookup; the group lookups are null, so any caller of those must check
     * for null.
     */
    static class ExampleDirectoryService extends LdapDirectoryService {
        public Lookup createUserLookup() {
            // getLdapConnection is read when the lookup is built, and main calls this only after
            // initConnection has set the connection.
            return new ExampleLookup(getLdapConnection());
        }

        public Lookup createGroupLookup() {
            return null;
        }

        public GroupContentLookup createGroupContentLookup() {
            return null;
        }
    }

    public static void main(String[] args) throws Exception {
        // args[0] is a file path turned into a URL; with no arguments this throws before anything
        // is registered.
        LdapConnection conn = new LdapConnection(new File(args[0]).toURI().toURL());
        // Registration is keyed by the connection's server name, and the tests show it also puts
        // an LdapReconnectJob on the job manager.
        ConnectionManager.manage(conn);

        ExampleDirectoryService service = new ExampleDirectoryService();
        service.initConnection(conn);
        service.addUserInfoLookupListener(new UserLookupListener() {
            public void handleUserInfoLookupEvent(UserInfoLookupEvent event) {
                System.out.println("event type " + event.getType() + " for " + event.getUserId());
                ContactInfo contact = event.getContactInfo();
                // Events built with the three-argument constructor carry no contact, so this check
                // is needed before reading fields.
                if (contact != null) {
                    System.out.println("  id: " + contact.getId());
                    for (String name : new String[] { "MailAddress", "Name", "Telephone", "ImagePath" }) {
                        // Keys here are directory-side names, not LDAP attribute names; a name the
                        // entry lacks prints as null.
                        System.out.println("  " + name + ": " + contact.getDirectoryInfo().get(name));
                    }
                }
            }
        });

        // The cast is needed because searchContact is on LdapLookup, not on the Lookup interface
        // the factory returns.
        LdapLookup lookup = (LdapLookup) service.createUserLookup();
        // Starts at 1 because args[0] is the properties file; with one argument no search runs.
        for (int i = 1; i < args.length; i++) {
            // The tests show each word of the key is searched, a key in parentheses is used as the
            // filter itself, and a blank key gives null.
            ContactInfo[] contacts = lookup.searchContact(args[i], null);
            System.out.println("searchContact \"" + args[i] + "\": " + (contacts == null ? "no answer" : contacts.length + " found"));
            if (contacts != null) {
                for (ContactInfo contact : contacts) {
                    System.out.println("  " + contact.getId() + "  " + contact.getDirectoryInfo().get("dn"));
                }
            }
            // The answer goes to the listener above: type 0 with the contact when one user
            // matches, type 1 otherwise.
            service.queryUserAttributes(args[i], new String[] { "MailAddress", "Name", "Telephone" });
        }
    }
}
