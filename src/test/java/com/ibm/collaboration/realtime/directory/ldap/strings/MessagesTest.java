/*
 * Checks that each listed Errors and LogMessages constant got text from its bundle, since an
 * absent key leaves a placeholder starting "NLS missing message".
 */
package com.ibm.collaboration.realtime.directory.ldap.strings;

import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.Test;

class MessagesTest {

    @Test
    void bundlesHoldEveryMessage() {
        for (String message : new String[] { Errors.could_not_init, Errors.error_closing_ldap,
                LogMessages.search_contact, LogMessages.using_filter, LogMessages.could_not_init }) {
            assertFalse(message.startsWith("NLS missing message"), message);
        }
    }
}
