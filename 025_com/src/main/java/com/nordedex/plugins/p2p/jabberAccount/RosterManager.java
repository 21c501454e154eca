/*
 * Mirrors the contacts of a Smack Roster in an address-sorted map and persists the address list
 * and subscription mode to a Preferences node. A listener registered in the constructor keeps the
 * map current as the roster reports additions, updates and deletions, saving after additions and
 * deletions. loadFromPreferences and reloadRoster first seed the map with saved addresses mapped
 * to null and then overwrite them with live entries, so addresses known only from preferences stay
 * as keys with null values. Most methods delegate to the Roster; iterateEntries, getEntry and
 * getEntryCount read the map instead.
 */
package com.nordedex.plugins.p2p.jabberAccount;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Logger;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.RosterGroup;
import org.jivesoftware.smack.RosterListener;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Presence;

public class RosterManager {
    public static final int SUBSCRIPTION_ACCEPT_ALL = 0;
    public static final int SUBSCRIPTION_REJECT_ALL = 1;
    public static final int SUBSCRIPTION_MANUAL = 2;
    private static final Logger LOGGER = Logger.getLogger(RosterManager.class.getName());

    public static int getDefaultSubscriptionMode() {
        return Roster.getDefaultSubscriptionMode();
    }

    public static void setDefaultSubscriptionMode(int subscriptionMode) {
        Roster.setDefaultSubscriptionMode(subscriptionMode);
    }

    /**
     * TreeMap keeps the keys in sorted order, which is also the index order written as entry.0,
     * entry.1 and so on in saveToPreferences.
     */
    private final Map<String, RosterEntry> rosterEntries = new TreeMap<String, RosterEntry>();

    private final Preferences preferences;
    private final Roster roster;
    private final RosterListener rosterListener = new RosterListener() {
        @Override
        public void entriesAdded(Collection addresses) {
            for (Object address : addresses) {
                final String addressString = address.toString();
                // Each entry is fetched again from the roster by address, so the map holds the
                // roster's current object.
                rosterEntries.put(addressString, roster.getEntry(addressString));
                try {
                    // Saves once per address in the batch, and a storage failure is only logged.
                    saveToPreferences(preferences);
                } catch (BackingStoreException e) {
                    LOGGER.severe(e.toString());
                }
            }
        }

        @Override
        public void entriesUpdated(Collection addresses) {
            for (Object address : addresses) {
                final String addressString = address.toString();
                // No save here, because saveToPreferences stores only the addresses and the mode,
                // and an update keeps the same address.
                rosterEntries.put(addressString, roster.getEntry(addressString));
            }
        }

        @Override
        public void entriesDeleted(Collection addresses) {
            for (Object address : addresses) {
                final String addressString = address.toString();
                rosterEntries.remove(addressString);
                try {
                    saveToPreferences(preferences);
                } catch (BackingStoreException e) {
                    LOGGER.severe(e.toString());
                }
            }
        }

        @Override
        public void presenceChanged(String user) {
        }
    };

    RosterManager(Preferences preferences, Roster roster) {
        this.preferences = preferences;
        this.roster = roster;
        // Registered at construction, so the map tracks roster changes even before
        // loadFromPreferences is called.
        roster.addRosterListener(rosterListener);
    }

    void loadFromPreferences() {
        //saved entries first, then the ones the roster already knows about
        roster.setSubscriptionMode(Integer.parseInt(preferences.get("subscriptionMode", Integer.toString(getDefaultSubscriptionMode()))));
        // Defaults to 0, so a fresh preferences node seeds nothing.
        final Integer entryCount = Integer.parseInt(preferences.get("entryCount", "0"));

        for (int i = 0; i < entryCount; i++) {
            // Saved addresses enter as placeholders with null values, so they are listed even
            // before the roster knows them.
            rosterEntries.put(preferences.get("entry." + i, null), null);
        }

        // Live entries replace any placeholder with the same address, and new ones are added.
        for (Iterator iterator = roster.getEntries(); iterator.hasNext();) {
            RosterEntry rosterEntry = (RosterEntry) iterator.next();
            rosterEntries.put(rosterEntry.getUser(), rosterEntry);
        }
    }

    void saveToPreferences(Preferences preferences) throws BackingStoreException {
        preferences.put("subscriptionMode", Integer.toString(roster.getSubscriptionMode()));

        // Example: keys {a@x, b@x} give entryCount 2, entry.0=a@x and entry.1=b@x; leftover
        // entry.N keys from an earlier, longer list stay in storage but loading ignores them
        // because it reads only up to entryCount.
        preferences.put("entryCount", Integer.toString(rosterEntries.size()));

        int i = 0;
        for (String s : rosterEntries.keySet()) {
            preferences.put("entry."+i, s);
            i++;
        }

        // Forces the writes to the backing store, which is where BackingStoreException comes from.
        preferences.flush();
    }

    public void addRosterListener(RosterListener rosterListener) {
        roster.addRosterListener(rosterListener);
    }

    public boolean hasEntry(String address) {
        // Asks the roster, not the map, so an address known only from preferences returns false
        // here even though getEntry has a key for it.
        return roster.contains(address);
    }

    public void createEntry(String address, String nickname, String[] groups) throws XMPPException {
        roster.createEntry(address, nickname, groups);
    }

    public RosterGroup createGroup(String name) {
        return roster.createGroup(name);
    }

    public Iterator<RosterEntry> iterateEntries() {
        // Values come in address order and may include null for preference-only addresses.
        return rosterEntries.values().iterator();
    }

    public RosterEntry getEntry(String address) {
        // Returns null both for unknown addresses and for addresses known only from preferences.
        return rosterEntries.get(address);
    }

    public int getEntryCount() {
        // The count includes preference-only placeholders, not just live roster entries.
        return rosterEntries.size();
    }

    public RosterGroup getGroup(String name) {
        return roster.getGroup(name);
    }

    public int getGroupCount() {
        return roster.getGroupCount();
    }

    public Iterator getGroups() {
        return roster.getGroups();
    }

    public Presence getPresence(String user) {
        return roster.getPresence(user);
    }

    public Presence getPresenceResource(String user) {
        return roster.getPresenceResource(user);
    }

    public Iterator getPresences(String user) {
        return roster.getPresences(user);
    }

    public int getSubscriptionMode() {
        return roster.getSubscriptionMode();
    }

    public Iterator getUnfiledEntries() {
        return roster.getUnfiledEntries();
    }

    public int getUnfiledEntryCount() {
        return roster.getUnfiledEntryCount();
    }

    public void reloadRoster() {
        // After the roster reloads, the map is merged the same way as in loadFromPreferences but
        // is not cleared first, so earlier keys remain; the subscription mode is not re-read.
        roster.reload();

        final Integer entryCount = Integer.parseInt(preferences.get("entryCount", "0"));

        for (int i = 0; i < entryCount; i++) {
            rosterEntries.put(preferences.get("entry." + i, null), null);
        }

        for (Iterator iterator = roster.getEntries(); iterator.hasNext();) {
            RosterEntry rosterEntry = (RosterEntry) iterator.next();
            rosterEntries.put(rosterEntry.getUser(), rosterEntry);
        }

        try {
            saveToPreferences(preferences);
        } catch (BackingStoreException e) {
            LOGGER.severe(e.toString());
        }
    }

    public void removeEntry(RosterEntry entry) throws XMPPException {
        // The map changes only when the roster later reports the deletion through entriesDeleted.
        roster.removeEntry(entry);
    }

    public void removeRosterListener(RosterListener rosterListener) {
        roster.removeRosterListener(rosterListener);
    }

    public void setSubscriptionMode(int subscriptionMode) {
        // The new mode is saved immediately; a storage failure is logged and the in-memory mode
        // stays changed.
        roster.setSubscriptionMode(subscriptionMode);
        try {
            saveToPreferences(preferences);        
        } catch (BackingStoreException e) {
            LOGGER.severe(e.toString());
        }
    }
}
