/*
 * Starts the in-memory LDAP server before each subclass's tests and stops it after them. Tests
 * build connections from properties(...) or a ready directory service from directoryService(...).
 * server and port are static and are set again each time the server starts, and
 * ConnectionManager's registry is shared by every test in the JVM.
 */
package com.ibm.collaboration.realtime.directory.ldap;

import com.ibm.collaboration.realtime.contacts.search.GroupContentLookup;
import com.ibm.collaboration.realtime.contacts.search.Lookup;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Properties;

import javax.naming.Context;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;

/**
 * Starts UnboundID's in-memory LDAP server on a free loopback port, loaded with the example's directory.
 */
abstract class LdapServerTest {

    /**
     * Shared with subclasses so a test can restart it, as the reconnect test does.
     */
    static InMemoryDirectoryServer server;

    /**
     * Read by properties(...) to build the provider URL, so startServer must run first.
     */
    static int port;

    @BeforeAll
    static void startServer() throws Exception {
        port = freePort();
        // This base DN must match the DN property set in properties(...).
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(), port, null));
        server = new InMemoryDirectoryServer(config);
        // true clears any existing entries before loading; the LDIF path is relative to the
        // working directory.
        server.importFromLDIF(true, "example/directory.ldif");
        server.startListening();
    }

    @AfterAll
    static void stopServer() {
        // true closes client connections before shutting down.
        server.shutDown(true);
    }

    static int freePort() throws Exception {
        // Port 0 lets the system choose a free port; the socket is closed on return so the server
        // can bind it.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return socket.getLocalPort();
        }
    }

    static Properties properties(String serverName) {
        Properties props = new Properties();
        // The server name is the key under which ConnectionManager registers the connection.
        props.setProperty(LdapConnection.SERVER_NAME, serverName);
        props.setProperty(LdapConnection.DN, "dc=example,dc=com");
        props.setProperty(LdapConnection.PHOTO_BASEURL, "photos/{0}.jpg");
        props.setProperty(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        props.setProperty(Context.PROVIDER_URL, "ldap://localhost:" + port);
        return props;
    }

    /** A directory service as a plug-in writes it, on a connection registered under serverName. */
    static LdapDirectoryService directoryService(String serverName) {
        LdapConnection conn = new LdapConnection(properties(serverName));
        // Registered before the service is built; a name already registered keeps its earlier
        // connection.
        ConnectionManager.manage(conn);
        LdapDirectoryService service = new LdapDirectoryService() {
            public Lookup createUserLookup() {
                // The lookups' asynchronous methods do nothing, so tests call searchContact and
                // searchContacts directly.
                return new LdapLookup(getLdapConnection()) {
                    public void lookup(String[] key) {
                    }

                    public void lookup(String key) {
                    }
                };
            }

            public Lookup createGroupLookup() {
                return null;
            }

            public GroupContentLookup createGroupContentLookup() {
                return null;
            }
        };
        // initConnection gives the service the connection that createUserLookup later reads.
        service.initConnection(conn);
        return service;
    }
}
