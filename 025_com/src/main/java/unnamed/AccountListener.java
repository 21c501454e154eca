package unnamed;

import java.util.Collection;
import java.util.logging.Logger;

import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.RosterListener;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.util.StringUtils;

/**
 * Listens to events which occur, for example, when an account is connected
 * or a resource becomes unavailable.
 */
public class AccountListener {
    private static final Logger logger = Logger.getLogger(AccountListener.class.getName());

    /**
     * Called when a new addressRoster entry is added.
     *
     * @param entry the entry.
     */
    public void entryAdded(RosterEntry entry) {}

    /**
     * Called when a addressRoster entry is removed.
     *
     * @param jid the jid of the account which is to be removed
     */
    public void entryDeleted(String jid) {}

    /**
     * Called when a addressRoster entry is updated.
     *
     * @param entry the entry.
     */
    public void entryUpdated(RosterEntry entry) {}

    /**
     * Called when a addressRoster presence changed.
     *
     * @param jid      the jid the presence has changed for.
     * @param presence the new presence.
     */
    public void presenceChanged2(String jid, Presence presence) {}

    /**
     * Called when a connection to a remote jabber server has been established.
     */
    public void connected() {}

    /**
     * Called when the connection to a remote jabber server has been lost.
     */
    public void disconnected() {}
    /**
     * Called when a user of this jabber account has logged in.
     *
     */
    public void loggedIn() {}
    /**
     * Called when a user of this jabber account has logged out.
     *
     */
    public void loggedOut() {}
    /**
     * Called when the connection to a remote jabber server is being re-established.
     */
    public void reconnecting() {}
    /**
     * Called when a resource has become unavailable.
     */
    public void resourceUnavailable(String resourceJid) {}
    
    /**
     * Called when the connection to a remote jabber server has been re-established.
     */
    public void reconnected() {}

    public final RosterListener createRosterListener(final Roster roster) {
        if (roster == null)
            return null;
        return new RosterListener() {
            public void entriesAdded(Collection colJids) {
                try {
                    for (Object colJid : colJids) {
                        String jid = StringUtils.parseBareAddress((String) colJid);
                        RosterEntry entry = roster.getEntry(jid);
                        if (roster.getPresence(jid) != null) {
                            logger.fine(roster.getPresence(jid).toString());
                        }
                        else {
                            logger.fine("null");
                        }
                        entryAdded(entry);
                    }
                } catch (Exception e) {

                    e.printStackTrace();
                    logger.severe(e.toString());
                }
            }

            public void entriesUpdated(Collection colJids) {
                try {
                    for (Object colJid : colJids) {
                        String jid = StringUtils.parseBareAddress((String) colJid);
                        RosterEntry entry = roster.getEntry(jid);
                        entryUpdated(entry);
                    }
                } catch (Exception e) {

                    e.printStackTrace();
                    logger.severe(e.toString());
                }
            }

            public void entriesDeleted(Collection colJIds) {
                try {
                    for (Object colJId : colJIds) {
                        String jId = StringUtils.parseBareAddress((String) colJId);
                        entryDeleted(jId);
                    }
                } catch (Exception e) {

                    e.printStackTrace();
                    logger.severe(e.toString());
                }
            }

            public void presenceChanged(String jidString) {
                
                try{
                    Presence delegate = roster.getPresenceResource(jidString);
                    // No known presence for the resource means it went offline
                    if (delegate == null) {
                        delegate = new Presence(Presence.Type.UNAVAILABLE);
                    }
                    delegate.setFrom(jidString);
                    logger.fine("Roster listener forwarding presenceChanged event to account listener");
                    presenceChanged2(jidString, delegate);
                }catch(Exception e){

                    e.printStackTrace();
                    logger.severe(e.toString());

                }
            }
        };
    }
}
