/*
 * A background Eclipse job that closes one connection's LDAP context after a delay, so an idle
 * context is released. The next getContext call then opens a new one.
 * ConnectionManager.startCleanupJob schedules it and reschedules the same instance once its state
 * is NONE. A run that finds a search in progress returns a cancel status and does not reschedule
 * itself.
 */
package com.ibm.collaboration.realtime.directory.ldap;

import java.util.logging.Level;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

/**
 * Class to call close on LDAP connections periodically
 */
class LdapCleanupJob extends Job {

    /**
     * Set only by the constructor; its context is what run closes.
     */
    LdapConnection conn;

    LdapCleanupJob(LdapConnection c) {
        super("LdapCleanupJob");
        conn = c;
    }

    protected IStatus run(IProgressMonitor monitor) {
        if (conn == null)
            return null;

        if (ConnectionManager.logger.isLoggable(Level.FINER)) {
            ConnectionManager.logger.finer("Running cleanup job for " + conn.getServerName());
        }

        // Closing during a search would drop the context that the search is using, so this run is
        // abandoned instead.
        if (conn.isSearching()) {
            if (ConnectionManager.logger.isLoggable(Level.FINER)) {
                ConnectionManager.logger.finer("cancelling cleanup job because still searching on " + conn.getServerName());
            }

            return Status.CANCEL_STATUS;
        }

        // Any failure from close is logged and turned into an OK status, so the job ends normally
        // and can be scheduled again.
        try {
            conn.close();
        } catch (Throwable t) {
            if (ConnectionManager.logger.isLoggable(Level.INFO)) {
                ConnectionManager.logger.log(Level.INFO, "Error closing " + conn.getServerName());
            }

            return Status.OK_STATUS;
        }

        if (ConnectionManager.logger.isLoggable(Level.FINER)) {
            ConnectionManager.logger.finer("Done running cleanup job for " + conn.getServerName());
        }

        return Status.OK_STATUS;
    }

}
