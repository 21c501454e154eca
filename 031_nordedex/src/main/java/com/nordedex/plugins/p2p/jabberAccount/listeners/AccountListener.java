/*
 * Provides an account event listener whose handlers all do nothing, so subclasses override only
 * the events they need. It also bridges a Smack Roster's RosterListener callbacks onto those
 * handlers. Entry additions and updates are looked up by bare address and passed on as RosterEntry
 * objects. Deletions pass only the bare address, and presence changes pass a Presence that is
 * never null. The connection, authentication and roster-loaded handlers are not called from here;
 * they give callers a common set of events to dispatch.
 */
package com.nordedex.plugins.p2p.jabberAccount.listeners;

import java.util.Collection;
import java.util.logging.Logger;

import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.RosterListener;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.util.StringUtils;

public class AccountListener {

    private final static Logger logger = Logger.getLogger(AccountListener.class.getName());

    public void onConnected() {

    }

    public void onDisconnected() {

    }

    public void onReconnecting() {

    }

    public void onConnectionError() {

    }

    public void onAuthenticated() {

    }

    public void onRosterLoaded() {

    }

    public void presenceChanged2(String jid, Presence presence) {

    }

    public void presenceRemoved(String jid) {

    }

    public void entryAdded(RosterEntry entry) {

    }

    public void entryDeleted(String jid) {
        
    }

    public void entryUpdated(RosterEntry entry) {

    }

    /**
     * Creates a roster listener that forwards roster events to this account listener.
     */
    public final RosterListener createRosterListener(final Roster roster) {
        // A null roster yields no listener, so callers must check the result before registering it
        // with the roster.
        if(roster == null)
            return null;

        return new RosterListener() {
            public void entriesAdded(Collection addresses) {
                try{

                    // The try wraps the whole loop, so an exception on one address skips the rest
                    // of that batch, while addresses already handled stay delivered.
                    for(String address : (Collection<String>) addresses)
                    {
                        // Stripping the resource, so that "a@host/home" becomes "a@host", makes
                        // the lookup and the handler use the bare address.
                        address = StringUtils.parseBareAddress(address);
                        // getEntry returns null when the roster holds no entry for the address,
                        // and that null is passed to entryAdded unchanged.
                        RosterEntry entry = roster.getEntry(address);

                        if(roster.getPresence(address) != null)
                            logger.fine(roster.getPresence(address).toString());
                        else
                            logger.fine("null");

                        entryAdded(entry);
                    }

                }catch (Exception e)
                {
                    e.printStackTrace();
                    logger.severe(e.toString());
                }
            }

            public void entriesUpdated(Collection addresses) {
                try{
                    for(String address : (Collection<String>) addresses)
                    {
                        address = StringUtils.parseBareAddress(address);

                        RosterEntry entry = roster.getEntry(address);
                        entryUpdated(entry);
                    }

                }catch (Exception e)
                {
                    e.printStackTrace();
                    logger.severe(e.toString());
                }
            }

            public void entriesDeleted(Collection addresses) {
                try {
                    for(String address : (Collection<String>) addresses)
                    {
                        address = StringUtils.parseBareAddress(address);

                        // Deletions pass only the bare address, not a RosterEntry.
                        entryDeleted(address);
                    }
                }catch (Exception e)
                {
                    e.printStackTrace();
                    logger.severe(e.toString());
                }
            }

            public void presenceChanged(String address) {

                try{
                    // Unlike the entry callbacks, the address is kept whole, so the presence
                    // looked up is for that exact resource.
                    Presence presence = roster.getPresenceResource(address);

                    // A missing presence is replaced by an UNAVAILABLE one, so presenceChanged2
                    // always receives a non-null Presence.
                    if(presence == null) {
                        presence = new Presence(Presence.Type.UNAVAILABLE);
                    }

                    // The sender is set to the changed address, so handlers can read it from the
                    // packet as well as from the jid argument.
                    presence.setFrom(address);
                    logger.fine("Roster listener forwarding presenceChanged event to account listener");

                    presenceChanged2(address, presence);

                }catch (Exception e)
                {
                    e.printStackTrace();
                    logger.severe(e.toString());
                }
            }
        };
    }

    public static Logger getLogger() {
        return logger;
    }
}
