/* Stand-in for the host client's API (see README): only the members this plug-in and its example use. */
package com.ibm.collaboration.realtime.contacts.search;

import java.util.EventObject;

public class UserInfoLookupEvent extends EventObject {
    private final int type;
    private final String userId;
    private final ContactInfo contactInfo;

    public UserInfoLookupEvent(Object source, int type, String userId) {
        this(source, type, userId, null);
    }

    public UserInfoLookupEvent(Object source, int type, String userId, ContactInfo contactInfo) {
        super(source);
        this.type = type;
        this.userId = userId;
        this.contactInfo = contactInfo;
    }

    public int getType() {
        return type;
    }

    public String getUserId() {
        return userId;
    }

    public ContactInfo getContactInfo() {
        return contactInfo;
    }
}
