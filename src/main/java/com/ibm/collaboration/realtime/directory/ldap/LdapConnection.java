/*
 * Holds the JNDI environment for one LDAP server and opens an InitialLdapContext from it on
 * demand. The properties come either from a URL or from a Properties object supplied by the
 * caller. getContext creates the context lazily and caches it. close discards it, so the next
 * getContext opens a new one. The isSearching flag is set by code doing a search and is read by
 * LdapCleanupJob on its own thread. Each connection also carries its own attribute-name mapping.
 */
package com.ibm.collaboration.realtime.directory.ldap;

import com.ibm.collaboration.realtime.directory.ldap.strings.LogMessages;

import java.io.InputStream;
import java.net.URL;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.NamingException;
import javax.naming.directory.DirContext;
import javax.naming.ldap.InitialLdapContext;

import org.eclipse.osgi.util.NLS;

/**
 * Class to represent a LDAP server connection
 */
public class LdapConnection {

    /**
     * Keys read from ldapProperties: "dn" by getClassName, "server" by getServerName
     * (ConnectionManager's key), and "photourl" by LdapDirectoryService for photo URLs.
     */
    public static final String DN = "dn"; //$NON-NLS-1$
    public static final String SERVER_NAME = "server";
    public static final String PHOTO_BASEURL = "photourl"; //$NON-NLS-1$

    private static final Logger logger = Logger.getLogger(LdapConnection.class.getName());

    /**
     * Used both as lookup values and as the environment passed to InitialLdapContext.
     */
    Properties ldapProperties;

    String id;

    String name;

    DirContext context;

    /**
     * Volatile so a flag written by the searching thread is seen by the cleanup job's thread.
     */
    private volatile boolean isSearching = false;

    private final DirectoryToLdapConstants mapping = new DirectoryToLdapConstants();

    public DirectoryToLdapConstants getMapping() { return mapping; }
 
    /**
     * Constructor
     */
    public LdapConnection(URL url) {
        try {
            if (url != null) {
                // The Properties object is created before the stream is read. If opening or
                // loading fails, it stays empty or partly filled rather than null, and then
                // getServerName may return null.
                ldapProperties = new Properties();
                try (InputStream in = url.openStream()) {
                    ldapProperties.load(in);
                }
            }
        } catch (Exception e) {
            if (logger.isLoggable(Level.WARNING)) {
                logger.log(Level.WARNING, NLS.bind(LogMessages.could_not_init, url.toString()));
            }
        }
    }
    
    /**
     * Constructor 
     * @param env
     */
    public LdapConnection(Properties env) {
       // The caller's Properties object itself is kept, not copied, so changes the caller makes to
       // it later are seen by the getters.
       this.setProperties(env);
    }
    
    /**
     * Set Properties 
     * @param env
     */
    public void setProperties (Properties env) {
        this.ldapProperties = env;
    }
    

    public String getClassName() {
        if (ldapProperties != null) {
            return ldapProperties.getProperty(DN);
        } else { 
            return null;
        }
    }

    public String getServerName() {
        if (ldapProperties != null) {
            return ldapProperties.getProperty(SERVER_NAME);
        } else {
            return null;
        }
    }

    /**
     * @return LDAP context
     */
    public DirContext getContext() {
        if (ldapProperties == null)
            return null;

        try {
            // Creates a context only when none is cached. After a NamingException, context stays
            // null, so the next call tries again.
            if (context == null)
                context = new InitialLdapContext(ldapProperties, null);

            return context;
        } catch (NamingException e) {
            if (logger.isLoggable(Level.INFO)) {
                logger.log(Level.INFO,e.getMessage());
            }
            return null;
        }
    }

    /**
     * @param reset true if want to close old connection and open a new one, otherwise false
     * @return LDAP context
     */
    public DirContext getContext(boolean reset) {
        if (ldapProperties == null)
            return null;

        // Without reset, the cached context is returned as is, which is null if none has been
        // opened yet. Unlike getContext(), nothing is created.
        if (reset == false)
            return context;

        try {
            if (context != null) {
                try {
                    // Errors closing the old context are ignored so that a fresh one is still
                    // opened.
                    context.close();
                } catch (Exception e) {
                    // ignore
                }
            }

            context = new InitialLdapContext(ldapProperties, null);

            return context;
        } catch (NamingException e) {
            if (logger.isLoggable(Level.INFO)) {
                logger.log(Level.INFO,e.getMessage());
            }

            return null;
        }
    }

    /**
     * Get an ldap property
     *
     * @param s property name
     * @return property
     */
    public String getProperty(String s) {
        if (ldapProperties == null)
            return null;

        return ldapProperties.getProperty(s);
    }

    /**
     * @param id
     */
    public void setId(String id) {
        this.id = id;
    }

    /**
     * @return id
     */
    public String getId() {
        return id;
    }

    /**
     * @param name
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * @return name
     */
    public String getName() {
        return name;
    }

    /**
     * @param isSearching true if connection is being used to perform a search, otherwise false
     */
    public void setSearching(boolean isSearching) {
        // Callers set this true around a search so that LdapCleanupJob skips closing the context
        // mid-search.
        this.isSearching = isSearching;
    }

    /**
     * @return true if connection is being used to perform a search, otherwise false
     */
    public boolean isSearching() {
        return isSearching;
    }

    public void close() {
        if (context != null) {
            try {
                context.close();
            } catch (NamingException e) {
                // ignore;
            }
        }

        // Cleared even when close throws, so the next getContext opens a new context instead of
        // reusing a failed one.
        context = null;
    }

}
