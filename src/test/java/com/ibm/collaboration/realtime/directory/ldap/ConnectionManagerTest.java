/*
 * Tests the static ConnectionManager registry and its Eclipse jobs against the shared in-memory
 * server. Connections are keyed by server name regardless of case, and the first one registered
 * under a name wins. The cleanup job closes a context only when its connection is not searching.
 * The reconnect job repairs a context broken by a server restart.
 */
package com.ibm.collaboration.realtime.directory.ldap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import javax.naming.NamingException;
import javax.naming.directory.DirContext;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.junit.jupiter.api.Test;

class ConnectionManagerTest extends LdapServerTest {

    @Test
    void registryFindsNameInAnyCaseKeepsFirstAndRemoves() {
        LdapConnection first = new LdapConnection(properties("Registry"));
        ConnectionManager.manage(first);
        // This name differs only in case, so the registry keeps the first connection instead of
        // replacing it.
        ConnectionManager.manage(new LdapConnection(properties("REGISTRY")));

        assertSame(first, ConnectionManager.getLdapConnection("registry"));
        // find(null) returns every job, so this shows that managing a connection also scheduled a
        // reconnect job.
        assertTrue(Arrays.stream(Job.getJobManager().find(null)).anyMatch(job -> job instanceof LdapReconnectJob));

        // Removal matches names without regard to case too, so the lookup with yet another case
        // finds nothing.
        ConnectionManager.removeManagedConnections("REGISTRY");
        assertNull(ConnectionManager.getLdapConnection("Registry"));
    }

    @Test
    void cleanupJobClosesIdleContextOnly() throws Exception {
        LdapConnection conn = new LdapConnection(properties("cleanup"));
        ConnectionManager.manage(conn);
        assertNotNull(ConnectionManager.getLdapContext("cleanup"));
        ManagedConnection managed = ConnectionManager.getManagedConnection("cleanup");

        // While the connection is marked as searching, the cleanup job must leave its open context
        // alone.
        conn.setSearching(true);
        ConnectionManager.startCleanupJob("cleanup", 10);
        // join waits for the scheduled job to finish, so the check below sees its effect.
        managed.cleanupJob.join();
        // getContext(false) reports the current context without opening one, so it shows whether
        // cleanup closed it.
        assertNotNull(conn.getContext(false));

        conn.setSearching(false);
        ConnectionManager.startCleanupJob("cleanup", 10);
        managed.cleanupJob.join();
        assertNull(conn.getContext(false));
    }

    @Test
    void reconnectJobRestoresContextAfterServerRestart() throws Exception {
        ConnectionManager.manage(new LdapConnection(properties("reconnect")));
        DirContext context = ConnectionManager.getLdapContext("reconnect");
        // Restarting the server drops its open connections, so the context held above fails on its
        // next call.
        server.shutDown(true);
        server.startListening();
        assertThrows(NamingException.class, () -> context.getAttributes("uid=bob,dc=example,dc=com"));

        LdapReconnectJob job = new LdapReconnectJob();
        // run is called directly on the test thread with no progress monitor, not through the job
        // scheduler.
        IStatus result = job.run(null);
        int state = job.getState();
        // The state is read first because run leaves the job scheduled again; cancel stops that
        // later run from outliving the test.
        job.cancel();
        assertSame(Status.OK_STATUS, result);
        assertEquals(Job.SLEEPING, state);
        // The context fetched before the restart answers again, so the job repairs contexts in
        // place.
        assertEquals("Bob Smith", context.getAttributes("uid=bob,dc=example,dc=com").get("cn").get());
    }
}
