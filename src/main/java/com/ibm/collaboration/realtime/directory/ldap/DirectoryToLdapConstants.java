/*
 * Translates attribute names between the directory-info names used by callers ("id",
 * "MailAddress", "Name", "Title", "Telephone", "Location", "Photo") and the LDAP attribute names a
 * server stores. The LDAP names start at the field defaults, and load can replace some of them
 * from a properties stream. getLdapConstant turns a directory-info name into an LDAP name for a
 * query. mapLdapAttributesToDirInfo and getDirInfoConstant go the other way for results. Both
 * directions read the current field values, so they follow whatever load set.
 */
package com.ibm.collaboration.realtime.directory.ldap;

import com.ibm.collaboration.realtime.contacts.search.DirectoryInfo;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class DirectoryToLdapConstants {

    public String ID = "mail";
    public String MAIL_ADDRESS = "mail";
    public String NOTES_MAIL_ADDRESS = "notesemail";
    public String NAME = "cn";
    public String LAST_NAME = "sn";
    public String TITLE = "jobresponsibilities";
    public String LOCATION = "worklocation";
    public String TELEPHONE = "telephonenumber";
    public String PHOTO = "persona";
    public String KEY_HOST = "session_host";

    /**
     * Only keys that are present replace a default. If reading the stream throws an IOException,
     * no assignment has run yet, so every default is kept.
     */
    public void load(InputStream in) {
        try {
            Properties prop = new Properties();
            prop.load(in);

            if (prop.getProperty("id") != null)
                ID = prop.getProperty("id");

            if (prop.getProperty("MailAddress") != null)
                MAIL_ADDRESS = prop.getProperty("MailAddress");

            if (prop.getProperty("Title") != null)
                TITLE = prop.getProperty("Title");

            if (prop.getProperty("Name") != null)
                NAME = prop.getProperty("Name");

            if (prop.getProperty("Telephone") != null)
                TELEPHONE = prop.getProperty("Telephone");

            if (prop.getProperty("ImagePath") != null)
                PHOTO = prop.getProperty("ImagePath");
        } catch (IOException e) {
            // swallow
        }

    }

    /**
     * Names without a branch, and null, are returned unchanged; for example "ImagePath" maps to
     * "ImagePath".
     */
    public String getLdapConstant(String name) {
        if (name != null) {
            // compareTo returning 0 means an exact, case-sensitive match, so "ID" or "mailaddress"
            // fall through and are returned unchanged.
            if (name.compareTo("id") == 0) {
                return ID;
            } else if (name.compareTo("MailAddress") == 0) {
                return MAIL_ADDRESS;
            } else if (name.compareTo("Name") == 0) {
                return NAME;
            } else if (name.compareTo("Title") == 0) {
                return TITLE;
            } else if (name.compareTo("Telephone") == 0) {
                return TELEPHONE;
            } else if (name.compareTo("Location") == 0) {
                return LOCATION;
            } else if (name.compareTo("Photo") == 0) {
                return PHOTO;
            }
        }

        return name;
    }

    /**
     * Reverse of getLdapConstant, checked in branch order so the first field with an equal value
     * wins. With the defaults, "mail" gives "MailAddress". "sn" has no branch and comes back as
     * "sn".
     */
    public String getDirInfoConstant(String name) {
        if (name != null) {
            if (name.compareTo(MAIL_ADDRESS) == 0) {
                return "MailAddress";
            } else if (name.compareTo(NAME) == 0) {
                return "Name";
            } else if (name.compareTo(TITLE) == 0) {
                return "Title";
            } else if (name.compareTo(TELEPHONE) == 0) {
                return "Telephone";
            } else if (name.compareTo(LOCATION) == 0) {
                return "Location";
            } else if (name.compareTo(PHOTO) == 0) {
                return "Photo";
            }
        }

        return name;
    }

    /**
     * Converts the LDAP attribute name to the corresponding Directory attribute name
     * <br>
     * Ex: 'mail' -> 'MailAddress'
     *
     */
    public DirectoryInfo mapLdapAttributesToDirInfo(DirectoryInfo attrs) {
        // Works in place on the given object and returns it. A null argument is returned as null.
        if (attrs != null) {
            String[] dirAttrNames = { "id", "MailAddress", "Name", "Location", "Telephone", "Title", "Photo" };

            for (int i = 0; i < dirAttrNames.length; i++) {
                // Each value is read under its LDAP name and copied under the directory-info name.
                // With the defaults, the "mail" value is stored under both "id" and "MailAddress",
                // and a "persona" value is stored under "Photo". Names with no value are skipped.
                Object value = attrs.get(getLdapConstant(dirAttrNames[i]));
                if (value != null)
                    attrs.put(dirAttrNames[i], value);
            }
        }

        return attrs;
    }

    public String[] getDefaultAttributes() {
        // Builds a new array on every call with eight entries. With the defaults, "mail" appears
        // twice because ID and MAIL_ADDRESS share it.
        return new String[] { ID, LAST_NAME, MAIL_ADDRESS, NAME, LOCATION, TELEPHONE, TITLE, PHOTO };
    }

}
