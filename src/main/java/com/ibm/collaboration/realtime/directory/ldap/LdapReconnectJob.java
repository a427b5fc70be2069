/*
 * Eclipse job that, on each run, calls reconnect with no request controls on every managed
 * connection whose context is an InitialLdapContext. It then reschedules itself ten minutes later.
 */
package com.ibm.collaboration.realtime.directory.ldap;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.NamingException;
import javax.naming.directory.DirContext;
import javax.naming.ldap.InitialLdapContext;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

/**
 * LDAP reconnection job.
 * 
 */
class LdapReconnectJob extends Job {

  private final static Logger logger = Logger.getLogger(LdapReconnectJob.class.getPackage().getName());

  LdapReconnectJob() {
    super("LdapReconnectJob");
  }

  /* (non-Javadoc)
   * @see org.eclipse.core.runtime.jobs.Job#run(org.eclipse.core.runtime.IProgressMonitor)
   */
  protected IStatus run(IProgressMonitor monitor) {

    // When getManagedConnections returns null, the job returns without rescheduling, which ends
    // the cycle.
    ManagedConnection[] managed = ConnectionManager.getManagedConnections();
    if (managed != null) {
      // Reconnect all LDAP connections every 10 minutes.
      for (int i=0;i<managed.length;i++) {
        DirContext context = managed[i].conn.getContext(false);
        if (context instanceof InitialLdapContext) {
          try {
            // Reconnect to LDAP with no controls
            ((InitialLdapContext)context).reconnect(null);
          } catch (NamingException e) {        
            if( logger.isLoggable(Level.WARNING)) {
              logger.log(Level.WARNING, e.getMessage(), e);
            }    
          }
        }
      }
      // Delay in milliseconds: 1000 * 60 * 10 = 600000.
      schedule(1000 * 60 * 10);
    }
    return Status.OK_STATUS;
  }

}
