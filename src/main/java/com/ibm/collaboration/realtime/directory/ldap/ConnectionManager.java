package com.ibm.collaboration.realtime.directory.ldap;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.directory.DirContext;

import org.eclipse.core.runtime.jobs.Job;

/**
 * Manages LdapConnections:
 *  - starts/schedules cleanup jobs
 *  - saves connections
 */
public class ConnectionManager {

    // maps the LdapServer name to its connection
    private static HashMap<String, ManagedConnection> map = null;

    /** The trace/logging facility */
    protected static final Logger logger = Logger.getLogger(ConnectionManager.class.getName());

    /**
     * Save the connection
     *
     * @param conn connection to save
     */
    public static void manage(LdapConnection conn) {
        // A null connection, or one without a server name, is ignored, so callers may pass the
        // result of a failed setup directly.
        if (conn == null || conn.getServerName() == null)
            return;

        // The map is created on the first manage call; every reader treats a null map as "nothing
        // managed".
        if (map == null) {
            map = new HashMap<String, ManagedConnection>(4);
            new LdapReconnectJob().schedule(1000 * 60 * 10);
        }

        String serverName = conn.getServerName();
        // Keys are lower-cased, so names differing only in case share one entry. The first
        // connection registered for a name is kept, and later ones are ignored rather than
        // replacing it.
        if (map.containsKey(serverName.toLowerCase()))
            return;

        ManagedConnection mc = new ManagedConnection();
        // servername keeps the caller's casing; only the map key is lower-cased.
        mc.servername = serverName;
        mc.conn = conn;

        map.put(serverName.toLowerCase(), mc);
    }

    /**
     * Return DirContext for a specifed servername, null if servername not found
     *
     * @param serverName server name
     * @return DirContext
     */
    public static DirContext getLdapContext(String serverName) {
        LdapConnection conn = getLdapConnection(serverName);
        if (conn != null) {
            DirContext ctx = conn.getContext();
            if (logger.isLoggable(Level.FINER)) {
                 logger.finer("Returning context for " + serverName + ": " + ctx);
            }
            return ctx;
        }
        return null;
    }

    /**
     * Return LdapConnection for a specifed servername, null if servername not found
     *
     * @param serverName server name
     * @return LdapConnection
     */
    public static LdapConnection getLdapConnection(String serverName) {
        ManagedConnection mconn = getManagedConnection(serverName);
        if (mconn != null)
            return mconn.conn;

        return null;
    }

    // return ManagedConnection for specified serverName, null if serverName not found
    public static ManagedConnection getManagedConnection(String serverName) {
        if (map == null || serverName == null)
            return null;

        // Lower-cased to match the keys stored by manage; a null serverName is never managed.
        return map.get(serverName.toLowerCase());
    }

    /**
     * Schedule a cleanup job if one is not already scheduled to run
     *
     * @param serverName server name
     */
    public static void startCleanupJob(String serverName) {
         // 120000 ms = 2 minutes of idle time before the connection is closed.
         startCleanupJob(serverName, 120000l);
    }

    /**
     * Schedule a cleanup job if one is not already scheduled to run
     *
     * @param serverName server name
     * @param delay amount of time in millis to wait before executing job
     */
    public static void startCleanupJob(String serverName, long delay) {
         startCleanupJob(serverName, delay, false);
    }

    /**
     * Schedule a cleanup job if one is not already scheduled to run
     */
    public static void startCleanupJob(String serverName, long delay, boolean force) {

        if (logger.isLoggable(Level.FINEST)) {
            logger.finest("Starting cleanup job for " + serverName + " with delay " + delay);
        }

        ManagedConnection mconn = getManagedConnection(serverName);
        // Server names that were never passed to manage get no job.
        if (mconn == null)
            return;

        LdapCleanupJob oldJob = mconn.cleanupJob;

        // Job.NONE means the job is neither waiting, sleeping nor running, so the same job object
        // is scheduled again with the new delay.
        if (oldJob != null && oldJob.getState() == Job.NONE) { // ready to re-schedule
            if (logger.isLoggable(Level.FINEST)) {
                logger.finest("scheduling job for " + serverName);
            }

            oldJob.schedule(delay);
        } else if (oldJob == null) { // not scheduled
            if (logger.isLoggable(Level.FINEST)) {
                logger.finest("scheduling new job for " + serverName);
            }

            mconn.cleanupJob = new LdapCleanupJob(mconn.conn);
            mconn.cleanupJob.schedule(delay);
        } else { // already scheduled
            if (logger.isLoggable(Level.FINEST)) {
                logger.finest("already scheduled job for " + serverName);
            }
        }
    }

    /**
     * Return a list of ManagedConnections, or null if no connections are being managed
     *
     * @return array of ManagedConnections
     */
    public static ManagedConnection[] getManagedConnections() {
        if (map == null)
            return null;

        // The array is a snapshot; later manage or remove calls do not change it.
        return map.values().toArray(new ManagedConnection[0]);
    }

    /**
     * Remove saved connection from map
     */
    public static void removeManagedConnections(String serverName) {
        if (map == null || serverName == null)
            return;

        // Any cleanup job already scheduled is not cancelled here and still holds its connection.
        map.remove(serverName.toLowerCase());
    }
}
