/*
 * Finds the roster entry of an account whose bare address matches a given address, comparing both
 * sides with any text from the first slash onward removed, and returns null when none match.
 */
package com.nordedex.plugins.p2p.Chat;

import com.nordedex.plugins.p2p.jabberAccount.JabberAccountService;
import com.nordedex.plugins.p2p.rosterEntry.RosterEntryService;

public class ContactLookup {

    private ContactLookup() {
    }

    static RosterEntryService findContact(JabberAccountService accountService, String jid) {
        for(RosterEntryService service : accountService.getRosterEntries()) {
            String fullJid = service.getJid();
            // Entries without an address are skipped rather than compared.
            if(fullJid == null) {
                continue;
            }
            fullJid = stripResource(fullJid);
            
            if(fullJid.equals(stripResource(jid))) {
                return service;
            }
        }
        return null;
    }

    /**
     * Cuts at the first slash, so "a@b/c/d" becomes "a@b"; text with no slash is returned
     * unchanged.
     */
    static String stripResource(String jid) {
        int index = jid.indexOf("/");
        if(index == -1) {
            return jid;
        }
        return jid.substring(0, index);
    }
}
