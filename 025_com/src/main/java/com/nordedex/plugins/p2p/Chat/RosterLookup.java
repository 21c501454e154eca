/*
 * Static helpers that match a chat address against an account's roster by bare address, with any
 * "/resource" part removed from both sides.
 */
package com.nordedex.plugins.p2p.Chat;

import com.nordedex.plugins.p2p.jabberAccount.JabberAccountService;
import com.nordedex.plugins.p2p.rosterEntry.RosterEntryService;

import java.util.Collection;

public class RosterLookup {

    private RosterLookup() {
    }

    /**
     * Linear scan of the owner's child services that returns the first entry whose bare address
     * matches, or null when none match. Entries with no address are skipped. For example, "u@h/x"
     * matches an entry stored as "u@h/y".
     */
    static RosterEntryService findRosterEntry(JabberAccountService owner, String address) {
        Collection<RosterEntryService> searchList = owner.getChildServices();
        for (RosterEntryService entry : searchList) {
            String entryAddress = entry.getContactAddress();
            if (entryAddress != null && stripResource(entryAddress).equals(stripResource(address))) {
                return entry;
            }
        }
        return null;
    }

    /**
     * Cuts the address at its first slash; an address with no slash is returned unchanged.
     */
    static String stripResource(String address) {
        int slashIndex = address.indexOf("/");
        if (slashIndex == -1)
            return address;
        return address.substring(0, slashIndex);
    }
}
