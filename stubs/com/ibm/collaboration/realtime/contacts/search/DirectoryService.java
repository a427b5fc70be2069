/* Stand-in for the host client's API (see README): only the members this plug-in and its example use. */
package com.ibm.collaboration.realtime.contacts.search;

public interface DirectoryService {
    Lookup createUserLookup();

    Lookup createGroupLookup();

    GroupContentLookup createGroupContentLookup();

    void addUserInfoLookupListener(UserLookupListener li);

    void removeUserInfoLookupListener(UserLookupListener li);

    void queryUserAttributes(String userId, String[] attrNames);
}
