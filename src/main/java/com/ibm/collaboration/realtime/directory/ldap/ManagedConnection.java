package com.ibm.collaboration.realtime.directory.ldap;

/**
 * A managed LDAP connection tracked by {@link ConnectionManager}.
 *
 */
class ManagedConnection {
  String servername;
  LdapConnection conn;
  long timeadded;
  LdapCleanupJob cleanupJob;
}
