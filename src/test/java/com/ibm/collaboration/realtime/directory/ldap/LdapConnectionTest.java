/*
 * Tests how LdapConnection loads its properties from a file URL or a Properties object. It also
 * tests how the connection opens, caches, resets and closes its JNDI context against the in-memory
 * server.
 */
package com.ibm.collaboration.realtime.directory.ldap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.directory.DirContext;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LdapConnectionTest extends LdapServerTest {

    @Test
    void contextOpensFromPropertiesFile(@TempDir Path dir) throws Exception {
        Path file = dir.resolve("ldap.properties");
        try (OutputStream out = Files.newOutputStream(file)) {
            // Properties.store writes the same format that the URL constructor reads back.
            properties("file").store(out, null);
        }
        LdapConnection conn = new LdapConnection(file.toUri().toURL());

        assertEquals("file", conn.getServerName());
        // getClassName answers the DN property given in properties(...).
        assertEquals("dc=example,dc=com", conn.getClassName());
        assertNotNull(conn.getContext());
        conn.close();
    }

    @Test
    void contextIsCachedResetReopenedAfterCloseAndNullWithoutServer() throws Exception {
        LdapConnection conn = new LdapConnection(properties("props"));
        DirContext first = conn.getContext();
        assertNotNull(first);
        // Without arguments the open context is cached and returned again.
        assertSame(first, conn.getContext());

        // true discards the cached context and opens a new one.
        DirContext reset = conn.getContext(true);
        assertNotNull(reset);
        assertNotSame(first, reset);

        conn.close();
        // After close, getContext(false) does not reopen, while the no-argument form on the next
        // line does.
        assertNull(conn.getContext(false));
        assertNotNull(conn.getContext());
        conn.close();

        Properties nothingListening = properties("none");
        // freePort's socket is already closed, so nothing listens there; getContext then gives
        // null rather than throwing.
        nothingListening.setProperty(Context.PROVIDER_URL, "ldap://localhost:" + freePort());
        assertNull(new LdapConnection(nothingListening).getContext());
    }
}
