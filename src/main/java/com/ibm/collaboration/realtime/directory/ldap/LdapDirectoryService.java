/*
 * Base DirectoryService for LDAP that leaves the three lookup factories to subclasses. It supplies
 * listener management and a user-attribute query on top of the LdapConnection given to
 * initConnection. queryUserAttributes translates the requested names to LDAP names and searches
 * through the user lookup. It then maps the single result's attributes back to directory-info
 * names and adds an image URL when there is no photo. Finally it reports to every listener with
 * event type 0 (complete) or 1 (failed). The listener list is guarded by this object's monitor,
 * while notification runs on a copy outside the lock.
 */
package com.ibm.collaboration.realtime.directory.ldap;

import com.ibm.collaboration.realtime.contacts.search.ContactInfo;
import com.ibm.collaboration.realtime.contacts.search.DirectoryService;
import com.ibm.collaboration.realtime.contacts.search.GroupContentLookup;
import com.ibm.collaboration.realtime.contacts.search.Lookup;
import com.ibm.collaboration.realtime.contacts.search.UserInfoLookupEvent;
import com.ibm.collaboration.realtime.contacts.search.UserLookupListener;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.osgi.util.NLS;

public abstract class LdapDirectoryService implements DirectoryService {
    static final Logger logger = Logger.getLogger(LdapDirectoryService.class.getName());

    /**
     * Must be set through initConnection before queryUserAttributes. That method uses conn for the
     * name mapping and the photo URL property.
     */
    LdapConnection conn;
    /**
     * Guarded by synchronization on this; add, remove and the copy in notifyListeners all lock the
     * same monitor.
     */
    private ArrayList<UserLookupListener> listeners = new ArrayList<UserLookupListener>();

    public void initConnection(LdapConnection connection) {
        this.conn = connection;
    }

    protected LdapConnection getLdapConnection() {
        return conn;
    }
    
    /* (non-Javadoc)
     * @see com.ibm.collaboration.realtime.contacts.search.DirectoryService#createUserLookup()
     */
    @Override
    abstract public Lookup createUserLookup();
    
    /* (non-Javadoc)
     * @see com.ibm.collaboration.realtime.contacts.search.DirectoryService#createGroupLookup()
     */
    @Override
    abstract public Lookup createGroupLookup();
    
    /* (non-Javadoc)
     * @see com.ibm.collaboration.realtime.contacts.search.DirectoryService#createGroupContentLookup()
     */
    @Override
    abstract public GroupContentLookup createGroupContentLookup();
    
    /**
     * Notify listeners
     *
     * @param evt
     */
    protected void notifyListeners(UserInfoLookupEvent evt) {
        ArrayList<UserLookupListener> copy;
        // The copy is taken under the lock and iterated outside it. Listeners may then add or
        // remove listeners, even from inside a callback, without a
        // ConcurrentModificationException, and the lock is not held while they run.
        synchronized (this) {
            copy = (ArrayList<UserLookupListener>) listeners.clone();
        }

        Iterator<UserLookupListener> it = copy.iterator();
        while (it.hasNext()) {
            UserLookupListener listener = it.next();

            // Each listener is called in its own try, so one that throws does not stop the rest
            // from being notified. The failure is logged only when INFO is enabled.
            try {
                listener.handleUserInfoLookupEvent(evt);
            } catch (Throwable t) {
                if (logger.isLoggable(Level.INFO)) {
                    String msg = NLS.bind("Exception notifying listener [{0}] of event [{1}]", new Object[] { listener.getClass().getName(), evt.getClass().getName() });
                    logger.log(Level.INFO, msg, t);
                }
            }
        }
    }

    /* (non-Javadoc)
     * @see com.ibm.collaboration.realtime.contacts.search.DirectoryService#addUserInfoLookupListener(com.ibm.collaboration.realtime.contacts.search.UserLookupListener)
     */
    @Override
    synchronized public void addUserInfoLookupListener(UserLookupListener li) {
        listeners.add(li);
    }

    /* (non-Javadoc)
     * @see com.ibm.collaboration.realtime.contacts.search.DirectoryService#removeUserInfoLookupListener(com.ibm.collaboration.realtime.contacts.search.UserLookupListener)
     */
    @Override
    synchronized public void removeUserInfoLookupListener(UserLookupListener li) {
        listeners.remove(li);
    }
 
    /* (non-Javadoc)
     * @see com.ibm.collaboration.realtime.contacts.search.DirectoryService#queryUserAttributes(java.lang.String, String[])
     */
    @Override
    public void queryUserAttributes(String userId, String[] attrNames) {
        
        // createUserLookup must return an LdapLookup here, otherwise the cast throws
        // ClassCastException.
        LdapLookup lookup = (LdapLookup) createUserLookup();
        ContactInfo[] infos = lookup.searchContact(userId, getLdapAttributes(attrNames));

        // event type 1: lookup failed
        if (infos == null || infos.length != 1)
            notifyListeners(new UserInfoLookupEvent(this, 1, userId));
        else {

            // Without a DirectoryInfo, there is nothing to map and no image URL is added, but the
            // id check below still decides the event.
            if (infos[0].getDirectoryInfo() != null) {
                // convert ldap names to directory info names
                conn.getMapping().mapLdapAttributesToDirInfo(infos[0].getDirectoryInfo());

                // set photo image url
                if (!infos[0].getDirectoryInfo().hasKey("Photo")) {
                    // "id" is present only if mapLdapAttributesToDirInfo found a value under the
                    // ID attribute, which is "mail" by default.
                    String id = (String) infos[0].getDirectoryInfo().get("id");
                    if (id != null) {
                        // The id is bound into the {0} placeholder of the "photourl" property. For
                        // example, "photos/{0}.jpg" with id "u1" gives "photos/u1.jpg".
                        String imagePath = NLS.bind(conn.getProperty(LdapConnection.PHOTO_BASEURL), id);

                        // set attribute id/value
                        if (logger.isLoggable(Level.INFO)) {
                            logger.log(Level.INFO, imagePath);
                        }
                        infos[0].getDirectoryInfo().put("ImagePath", imagePath);
                    }
                }
            }

            // The result is reported only when its id equals the requested userId exactly and
            // case-sensitively. A null userId, or an id that does not match, produces a type 1
            // failure event instead.
            if (userId != null && userId.compareTo(infos[0].getId()) == 0) {
                
                // notify listeners; event type 0: lookup complete
                notifyListeners(new UserInfoLookupEvent(this, 0, userId, infos[0]));
            }
            else
                notifyListeners(new UserInfoLookupEvent(this, 1, userId));
        }
    }

    /**
     * Map names from Directory Info Namespace (ex: 'MailAddress') to corresponding LDAP names (ex: 'mail')
     *
     * @param attrNames attr names
     * @return converted names
     */
    protected String[] getLdapAttributes(String[] attrNames) {
        // A null array is returned as null. Each name is translated, and unknown names pass
        // through, so {"MailAddress", "ImagePath"} becomes {"mail", "ImagePath"}.
        if (attrNames != null) {
            // The output has the same length and order as the input, so results line up with the
            // caller's names.
            String[] names = new String[attrNames.length];
            for (int i = 0; i < attrNames.length; i++) {
                names[i] = conn.getMapping().getLdapConstant(attrNames[i]);
            }
            return names;
        }
        return attrNames;
    }

}
