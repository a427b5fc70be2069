/*
 * Base class for LDAP directory lookups. Subclasses supply the lookup entry points. This class
 * builds prefix-match filters, runs subtree searches on a context that ConnectionManager returns
 * for the connection's server name, and turns each SearchResult into an LdapContactInfo whose
 * attribute values are also copied into a DirectoryInfo. Each search locks the shared context,
 * marks the LdapConnection as searching while it runs, then clears the mark and starts a
 * ConnectionManager cleanup job. Listeners receive LookupEvents through notifyListeners, which
 * iterates over a snapshot of the listener list.
 */
package com.ibm.collaboration.realtime.directory.ldap;

import com.ibm.collaboration.realtime.contacts.search.ContactInfo;
import com.ibm.collaboration.realtime.contacts.search.DirectoryInfo;
import com.ibm.collaboration.realtime.contacts.search.Lookup;
import com.ibm.collaboration.realtime.contacts.search.LookupEvent;
import com.ibm.collaboration.realtime.contacts.search.LookupListener;
import com.ibm.collaboration.realtime.directory.ldap.strings.LogMessages;
import com.ibm.collaboration.realtime.internal.contacts.search.DirectoryInfoImpl;
import com.ibm.collaboration.realtime.util.PlatformUtil;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

import org.eclipse.osgi.util.NLS;
import org.osgi.framework.Version;

/**
 * Abstract LDAP lookup base class. This class implements the basic lookup
 * functionality and provides callbacks which derived classes must implement to
 * interact with LDAP.
 * 
 */
public abstract class LdapLookup implements Lookup
{
  /**
   * Logs under the name of LdapDirectoryService rather than this class, so output from both
   * classes is configured through one logger.
   */
  final static Logger logger = Logger.getLogger(LdapDirectoryService.class.getName());

  /**
   * Guarded by this object's monitor: add, remove and the snapshot in notifyListeners all lock on
   * this.
   */
  protected ArrayList<LookupListener> listeners = new ArrayList<LookupListener>();
  
  /**
   * Set only by the two-argument constructor; it stays false when the one-argument constructor is
   * used.
   */
  protected boolean isGroupSearch;
  
  /**
   * Supplies the server name used as the ConnectionManager key, the search base from
   * getClassName(), the attribute mapping and the searching flag.
   */
  LdapConnection conn;
  
  /**
   * Count limit used by searchContact; searchContacts takes its own countLimit argument instead.
   */
  int maxResults = 100;
  
  /**
   * Static, so the first instance to be constructed computes it and every later instance shares
   * it; it is sent as one extra requested attribute name.
   */
  private static String versionTag;
  
  public LdapLookup(LdapConnection conn)
  {
    this.conn = conn;
    initVersionTag();
  }

  private void initVersionTag()
  {
    // Runs only while the tag is null, e.g. branding version 9.0.1 with core version 8.5.3 gives
    // "LN901-ST853", and with isNotes() false or no branding version the result is just "ST853".
    if(versionTag==null)
    {
      versionTag = "";
      
      // Notes branding version
      if (PlatformUtil.isNotes())
      {
        Version notesBrandingVersion = PlatformUtil.getNotesBrandingVersion();
        if (notesBrandingVersion != null)
        {
          versionTag = "LN" + getMMM(notesBrandingVersion) + "-";
        }
      }
      
      versionTag = versionTag + "ST" + getMMM(PlatformUtil.getSametimeCoreVersion());
    }
  }
  
  private String getMMM( Version version )
  {
    // Joins major, minor and micro with no separator, so 8.5.3 gives "853" and 10.0.1 gives
    // "1001".
    return Integer.toString(version.getMajor()) + Integer.toString(version.getMinor()) + Integer.toString(version.getMicro());
  }
  
  public LdapLookup( LdapConnection conn, boolean isGroupSearch )
  {
    this.conn = conn;
    this.isGroupSearch = isGroupSearch;
    initVersionTag();
  }

  /**
   * Adds an event listener for contact/group lookup events.
   */
  @Override
  synchronized public void addLookupListener(LookupListener listener)
  {
    listeners.add(listener);
  }

  /**
   * Removes an event listener that was added with
   * {@link #addLookupListener(LookupListener)}.
   */
  @Override
  synchronized public void removeLookupListener(LookupListener listener)
  {
    listeners.remove(listener);
  }

  /**
   * Initiate a lookup given a set of strings.
   */
  @Override
  abstract public void lookup(String[] key);

  /**
   * Given a query string, initiate a lookup for matching IDs.
   */
  @Override
  abstract public void lookup(String key);

  /**
   * Affects later searchContact calls only; the value becomes the SearchControls count limit,
   * where 0 means no limit in JNDI.
   */
  public void setMaxResults(int max)
  {
    this.maxResults = max;
  }


  /**
   * Notify listeners of a change in lookup status.
   * 
   * @param event
   *          The event to be propagated.
   */
  protected void notifyListeners(LookupEvent event)
  {
    ArrayList<LookupListener> copy;
    synchronized (this)
    {
      // The snapshot is taken under the lock, and callbacks then run without it, so a listener can
      // add or remove listeners during a callback without disturbing this iteration.
      copy = (ArrayList<LookupListener>) listeners.clone();
    }
    for (LookupListener listener : copy)
    {
      // A Throwable from one listener is logged at INFO, and the remaining listeners still get the
      // event.
      try
      {
        listener.handleLookupEvent(event);
      }
      catch (Throwable t)
      {
        String message = NLS.bind("Exception notifying listener [{0}] of event [{1}]", new Object[]{listener.getClass().getName(), event.getClass().getName()});
        logger.log(Level.INFO, message, t);
      }
    }
  }

  /**
   * Bulk search that ORs every key into one filter. It returns null for a null array, for a
   * missing context or when the search throws, and otherwise returns the processed results, which
   * may be empty. The searching flag is cleared and cleanup is started after the catch, so both
   * happen on success and on failure.
   */
  public ContactInfo[] searchContacts(String[] key, String[] returnAtts, int timeLimit, int countLimit)
  {
    if (key == null)
      return null;
    ContactInfo[] contactinfos = null;
    DirContext context = ConnectionManager.getLdapContext(conn.getServerName());
    if (context != null)
    {
      try
      {

        SearchControls sctls = new SearchControls();
        sctls.setSearchScope(SearchControls.SUBTREE_SCOPE);
        sctls.setTimeLimit(timeLimit);

        //append the version tag to the returned attributes
        if (returnAtts != null)
        {
          // For ["cn","mail"] the controls request ["cn","mail",versionTag]; with null returnAtts
          // the controls keep their default of returning all attributes, and no tag is added.
          String tempAtts[] = arrayCopyof(returnAtts, returnAtts.length+1);
          tempAtts[returnAtts.length] = versionTag;
          sctls.setReturningAttributes(tempAtts);
        }
        sctls.setCountLimit(countLimit);
        String filter = getSearchUsersFilter(key);
        
        if(logger.isLoggable(Level.FINE))
        {
          logger.log(Level.FINE, NLS.bind(LogMessages.using_filter, filter));
        }

        // Locking the context makes searches from any lookup that shares this server's context run
        // one at a time.
        synchronized (context)
        {
          conn.setSearching(true);
          NamingEnumeration<SearchResult> enumeration = context.search(conn.getClassName(), filter, sctls);
          contactinfos = processResults(enumeration, true);
        }
      }
      catch (Exception ne)
      {
        if (logger.isLoggable(Level.INFO))
          logger.log(Level.INFO, "Failure while looking up usernames in ldap.", ne);
      }
      conn.setSearching(false);
      ConnectionManager.startCleanupJob(conn.getServerName());
    }
    return contactinfos;
  }
  
  private String[] arrayCopyof(String[] source, int length)
  {
    String dnew[]= new String[length];
    for(int k=0;k<Math.min(source.length, length);++k)
    {
      dnew[k]=source[k];
    }
    return dnew;
  }

  public ContactInfo[] searchContact(String key, String[] returnAtts)
  {
    return searchContact(key, returnAtts, true);
  }
  
  /**
   * Single-key search. A null, empty or all-blank key returns null before any LDAP access. cleanup
   * decides whether a cleanup job is started afterwards, and a failure uses the startCleanupJob
   * overload that takes 100 and true.
   */
  public ContactInfo[] searchContact(String key, String[] returnAtts, boolean cleanup)
  {
    if (key == null)
      return null;
    if( key.trim().length()==0)
      return null;

    ContactInfo[] contactinfos = null;
    DirContext context = ConnectionManager.getLdapContext(conn.getServerName());
    if (context != null)
    {
      try
      {
        SearchControls sctls = new SearchControls();
        sctls.setSearchScope(SearchControls.SUBTREE_SCOPE);
        // 30000 ms, which is 30 seconds, fixed here, whereas searchContacts takes its limit from
        // the caller.
        sctls.setTimeLimit(30000);
        
        //append the version tag to the returned attributes
        if (returnAtts != null)
        {
          String tempAtts[] = arrayCopyof(returnAtts, returnAtts.length+1);
          tempAtts[returnAtts.length] = versionTag;
          sctls.setReturningAttributes(tempAtts);
        }
        sctls.setCountLimit(maxResults);
        String filter = "";
        if(logger.isLoggable(Level.FINE))
        {
          logger.log(Level.FINE, NLS.bind(LogMessages.search_contact, key));
        }

        // if filter starts with '(', assume filter was passed and no need to construct one
        if(key.charAt(0)=='(') {
          filter=key;
        }
        else {
          filter = getSearchUserFilter(key);
        }
        if (logger.isLoggable(Level.FINE))
          logger.log(Level.FINE, NLS.bind(LogMessages.using_filter, filter));

        synchronized (context)
        {
          conn.setSearching(true);
          NamingEnumeration<SearchResult> enumeration = context.search(conn.getClassName(), filter, sctls);
          contactinfos = processResults(enumeration, false);
        }
        // Cleared on both the normal path and in the catch, because the search can throw while the
        // flag is set.
        conn.setSearching(false);
        if (cleanup)
        {
          ConnectionManager.startCleanupJob(conn.getServerName());
        }
      }
      catch (Exception ne)
      {
        if (logger.isLoggable(Level.INFO))
          logger.log(Level.INFO, "Failure while looking up usernames in ldap.", ne);
        conn.setSearching(false);
        if (cleanup)
        {
          ConnectionManager.startCleanupJob(conn.getServerName(), 100, true);
        }
      }
    }
    return contactinfos;
  }
  
  /**
   * Process results from a search result.
   */
  protected ContactInfo[] processResults(NamingEnumeration<SearchResult> results, boolean bulk) throws NamingException
  {
    // Entries whose processed contact has no ID are dropped. Any exception during iteration, such
    // as JNDI reporting that a count or time limit was reached, ends the loop, and the entries
    // collected so far are returned.
    ArrayList<ContactInfo> temps = new ArrayList<ContactInfo>();
    try
    {
      while (results.hasMore())
      {
        SearchResult searchResult = results.next();
        ContactInfo contactinfo = processSearchResult(searchResult);
        if (contactinfo.getId() != null)
          temps.add(contactinfo);
      }
    }
    catch (Exception e)
    {
    }
    return temps.toArray(new ContactInfo[temps.size()]);
  }


  protected LdapContactInfo processSearchResult(SearchResult searchResult) throws NamingException
  {
    // The table is seeded with "dn": the relative result name joined to the base from
    // getClassName(), e.g. "uid=ann" and "o=example" give "uid=ann,o=example". The DirectoryInfo
    // is attached only when processAttribute found an ID.
    Hashtable<String, String> attributes = new Hashtable<String, String>();
    LdapContactInfo contactInfo = new LdapContactInfo();
    NamingEnumeration<?> ae = searchResult.getAttributes().getAll();
    attributes.put("dn", searchResult.getName() + ","+conn.getClassName());
    while (ae.hasMore())
    {
      Attribute att = (Attribute) ae.next();
      processAttribute(contactInfo, att, attributes);
    }
    if (!attributes.isEmpty())
    {
      if (contactInfo.getId() != null)
        contactInfo.setDirectoryInfo(getDirectoryInfo(attributes));
    }
    return contactInfo;
  }

  /**
   * Given a Hashtable create a DirectoryInfo
   */
  private DirectoryInfo getDirectoryInfo(Map<String, ?> attributes)
  {
    // Copies every key and value into a new DirectoryInfoImpl.
    DirectoryInfoImpl info = new DirectoryInfoImpl();
    for (String key : attributes.keySet())
    {
      info.put(key, attributes.get(key));
    }
    return info;
  }

  /**
   * Generate a filter to search for the given usernames in ldap.
   * 
   * @param usernames
   * @return the filter
   */
  public String getSearchUsersFilter(String[] usernames)
  {
    // For ["ann","bo lee"] this yields (|(mail=ann*)(mail=bo*)(mail=lee*)); an empty array yields
    // "(|)".
    StringBuffer filter = new StringBuffer();
    filter.append("(|");
    for (int i = 0; i < usernames.length; i++)
      appendDefaultUserFilter(filter, usernames[i]);
    filter.append(')');
    return filter.toString();
  }

  /**
   * Generate a filter to search for the given username in ldap.
   * 
   * @param username
   * @return the filter
   */
  public String getSearchUserFilter(String username)
  {
    // Same shape for one username; searchContact uses it when the key is not already a filter.
    StringBuffer filter = new StringBuffer();
    filter.append("(|");
    appendDefaultUserFilter(filter, username);
    filter.append(")");
    return filter.toString();
  }

  /**
   * Look at the username and append to the filter.
   * 
   * @param buffer
   * @param username
   * @return the buffer contents
   */
  protected String appendDefaultUserFilter(StringBuffer buffer, String username)
  {
    // Appends one condition per attribute and per space-separated part, with the attribute as the
    // outer loop. Leading or repeated spaces produce empty parts, and each empty part becomes a
    // bare (attr=*) condition. The returned string is the whole buffer, not only the part appended
    // here.
    String parts[] = username.split(" ");
    String attrs[] = getDefaultSearchAttributes();
    for (int i = 0; i < attrs.length; i++)
    {
      for (int j = 0; j < parts.length; j++)
      {
        appendFilterCondition(buffer, attrs[i], parts[j]);
      }
    }
    return buffer.toString();
  }

  public String[] getDefaultSearchAttributes()
  {
    // Subclasses override this to match more attributes than mail in the default filters.
    return new String[] { "mail" };
  }

  /**
   * Appending condition to ldap filter.
   * 
   * @param buffer
   * @param attrib
   * @param value
   */
  protected void appendFilterCondition(StringBuffer buffer, String attrib, String value)
  {
    // The value is escaped and then followed by an unescaped *, making a prefix match, so "a*b"
    // becomes (mail=a\2ab*).
    buffer.append("(");
    buffer.append(attrib);
    buffer.append("=");
    buffer.append(escapeFilterValue(value));
    buffer.append("*)");
  }

  /**
   * Escapes the characters that have a special meaning in an LDAP filter value.
   */
  private static String escapeFilterValue(String value)
  {
    // Replaces backslash, *, (, ) and NUL with a backslash and two hex digits, as LDAP filter
    // syntax requires. Other characters pass through unchanged, and a null value comes back as
    // null.
    if (value == null)
      return value;
    StringBuffer escaped = new StringBuffer();
    for (int i = 0; i < value.length(); i++)
    {
      char c = value.charAt(i);
      switch (c)
      {
        case '\\':
          escaped.append("\\5c");
          break;
        case '*':
          escaped.append("\\2a");
          break;
        case '(':
          escaped.append("\\28");
          break;
        case ')':
          escaped.append("\\29");
          break;
        case '\0':
          escaped.append("\\00");
          break;
        default:
          escaped.append(c);
      }
    }
    return escaped.toString();
  }

  protected void processAttribute(LdapContactInfo info, Attribute attrib, Hashtable<String, String> attributes)
  {
    try
    {
      if (attrib != null)
      {
        // The lower-cased, trimmed ID is compared with the mapping's ID and NAME entries: ID sets
        // the contact ID, and NAME sets both display name and name. Every attribute's first value
        // is then stored under its own ID and under the mapped directory-info key. A non-string
        // value or a naming error skips the rest of that attribute only.
        String attribName = attrib.getID().toLowerCase().trim();
        if (attribName.compareTo(conn.getMapping().ID) == 0)
          info.setId((String) attrib.get());
        else if (attribName.compareTo(conn.getMapping().NAME) == 0)
        {
          info.setDisplayName((String) attrib.get());
          info.setName((String) attrib.get());
        }
        attributes.put(attribName, (String) attrib.get());
        attributes.put(conn.getMapping().getDirInfoConstant(attribName), (String) attrib.get());
      }
    }
    catch (NamingException | ClassCastException e)
    {
    }
  }
  
  /**
   * Reads every attribute of the entry named dn directly rather than by search. It returns
   * lower-cased IDs mapped to each attribute's first value plus "dn", or null when there is no
   * context or a NamingException occurs.
   */
  protected Hashtable<String, Object> doDetailedLookup(String dn, boolean setAttributes)
  {
    Hashtable<String,Object> attributes = null;
    try 
    {
      DirContext context = ConnectionManager.getLdapContext(conn.getServerName());
      if (context == null)
      {
        return null;
      }
      SearchControls sctls = new SearchControls();
      sctls.setSearchScope(SearchControls.SUBTREE_SCOPE);
      sctls.setTimeLimit(30000);
      
      synchronized (context)
      {
        conn.setSearching(true);
        
        Attributes atts = context.getAttributes( dn );
        if( atts != null )
        {
          NamingEnumeration<?> ae = atts.getAll();
          attributes = new Hashtable<String,Object>();
          attributes.put("dn", dn);
          while( ae.hasMore() )
          {
            Attribute attr = (Attribute)ae.next();
            attributes.put(attr.getID().toLowerCase(), attr.get());
          }
        }
        // Cleared inside the lock; if getAttributes or the iteration throws, the catch clears it
        // instead and still starts cleanup.
        conn.setSearching(false);
      }
      
      ConnectionManager.startCleanupJob(conn.getServerName());
    } 
    catch(NamingException ex) {
      conn.setSearching(false);
      ConnectionManager.startCleanupJob(conn.getServerName());
      return null;
    }
    
    return attributes;
  }
  
  /**
   * Gives subclasses the connection passed at construction.
   */
  protected LdapConnection getConnection()
  {
    return conn;
  }
}
