/*
 * Keeps a process-wide registry of peer services and of pending remote callbacks. registerService
 * installs each service's IQ provider with Smack's ProviderManager. The provider is wrapped so
 * that a start tag whose requiredVersion is above this program's version shows a one-time upgrade
 * warning. registerPacketListeners must then be called for each connection so that matching
 * QueryMessage packets are answered through PeerService.respond. createRemoteCallback wraps a
 * RetrieveCallback under a fresh numeric id, which getRemoteCallback later resolves. The wrapper
 * watches the requester's presence and aborts the retrieval once they go offline. All state is
 * static and shared by every account.
 */
package com.nordedex.plugins.p2p.peerService;

import com.nordedex.components.Dialogs;
import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.common.Program;
import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.plugins.p2p.jabberAccount.JabberAccount;
import com.nordedex.utilities.VersionNumberUtilities;

import java.util.Collection;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.util.StringUtils;
import org.xmlpull.v1.XmlPullParser;

/**
 * Manages XMPP packet interception and callback management.
 */
public final class PeerServiceManager {

    private final static Logger logger = Logger.getLogger(PeerServiceManager.class.getName());

    /**
     * Membership uses PeerService.equals, so two services with the same element name and namespace
     * count as one.
     */
    public static Set registeredServices = new HashSet();
    /**
     * Maps callback ids to _RemoteCallback instances; as a Hashtable, each single put and get is
     * synchronized.
     */
    private static final Map callbacks = new Hashtable();
    private static int nextCallbackId = 1;
    /**
     * Set once the upgrade warning has been shown; after that, no further warning appears in this
     * process.
     */
    public static boolean versionWarningShown = false;

    private PeerServiceManager() { }

    public static void warnNewerVersion(String version) {
        if(!versionWarningShown) {
            versionWarningShown = true;
            // Only the first newer version seen is reported; a later, even higher requiredVersion
            // gets no dialog.
            Dialogs.showMessageDialog(null, new StringBuilder().append("One of your collaboration contacts has a newer version of ").append(Program.getName()).append(" installed. You will not be able to collaborate with them ").append(" unless you upgrade to at least version ").append(version).append(".").toString(), "Warning", 1);
        }
    }

    /**
     * Registers an IQ provider for a service, so XMPP packets can be handled.
     * @param service the service to register
     * @return true if the service was added successfully
     */
    public static boolean registerService(PeerService service) {
        // A null or duplicate service returns false and leaves the provider registry untouched.
        if(service != null && !registeredServices.contains(service)) {
            final IQProvider provider = service.getIqProvider();
            IQProvider versionAwareProvider = new IQProvider() {
                public IQ parseIQ(XmlPullParser parser) throws Exception{
                    if(parser.getEventType() == XmlPullParser.START_TAG) {
                        for(int i = 0; i < parser.getAttributeCount(); i++) {
                            if(parser.getAttributeName(i).equals("requiredVersion")) {
                                String requiredVersion = parser.getAttributeValue(i);
                                if(VersionNumberUtilities.compare(requiredVersion, Program.getVersion()) > 0) {
                                    warnNewerVersion(requiredVersion);
                                }
                            }
                        }
                    }
                    // Parsing goes ahead whatever the version check found; only attributes were
                    // read, so the service's own provider starts on the same start tag.
                    return provider.parseIQ(parser);
                }
            };
            // Smack keys providers by element name and namespace, so this wrapped provider parses
            // every IQ child element with that pair.
            ProviderManager.addIQProvider(service.getElementName(), service.getNamespace(), versionAwareProvider);
            registeredServices.add(service);
            return true;
        } else
            return false;
    }

    /**
     * Registers listeners for the PeerServices.
     * @param account The account that the packet listeners should be attached to.
     * @param connection The connection to the local XMPP server for the account.
     */
    public static void registerPacketListeners(final JabberAccount account, final XMPPConnection connection) {
        logger.fine(account.jid());

        // Only services registered before this call get a listener on this connection; services
        // registered later are not attached to it.
        for(final Iterator iter = registeredServices.iterator(); iter.hasNext();) {
            final PeerService service = (PeerService)iter.next();
            PacketFilter packetFilter = service.getPacketFilter();
            // A service without a packet filter gets no listener here, so it never answers
            // requests on this connection.
            if(packetFilter != null) {
                connection.addPacketListener(new PacketListener() {

                    public void processPacket(Packet p) {
                        try {

                            if(p instanceof QueryMessage) {
                                QueryMessage queryMessage = (QueryMessage)p;

                                // respond addresses the reply to the requester and copies the
                                // request's packet ID onto it; a null reply means nothing is sent.
                                IQ response = service.respond(account, queryMessage);

                                if(response != null)
                                    connection.sendPacket(response);

                            } else
                                getLogger().severe("Packet filter let a non-QueryMessage packet through; this should not happen!");

                        } catch(Exception e) {
                            // Exceptions are handed to ErrorUtilities instead of escaping
                            // processPacket.
                            ErrorUtilities.handleException(e);
                        }
                    }
                }, packetFilter);
            }
        }
    }

    /**
     * A callback -- probably _RemoteCallback -- is required whenever a piece of code wants to receive
     * callback information from another system.
     *
     * @param callback the callback client
     * @param requesterAddress the FQ requester JID
     * @param account the connection to the user's local XMPP server.
     * @return a callback with a unique ID
     */
    public static synchronized _RemoteCallback createRemoteCallback(RetrieveCallback callback, String requesterAddress, JabberAccount account) {
        // Pre-incrementing under the class lock gives each callback a distinct id; with the
        // counter starting at 1, the first id issued is 2, then 3, and so on.
        _RemoteCallback remoteCallback = new _RemoteCallback(callback, ++nextCallbackId, requesterAddress, account);
        callbacks.put(nextCallbackId, remoteCallback);
        return remoteCallback;
    }

    public static _RemoteCallback getRemoteCallback(Integer id) {
        logger.fine(id.toString());
        // Returns null for an id that was never issued; a null id throws from the logging call
        // before the lookup.
        return (_RemoteCallback)callbacks.get(id);
    }

    public static Logger getLogger() {
        return logger;
    }

    /**
     * A callback class which will be used to locally represent a remote callback.
     */
    public static class _RemoteCallback extends RetrieveCallback implements RosterListener {

        private final static Logger logger = Logger.getLogger(_RemoteCallback.class.getName());

        /**
         * Receives every call until the requester is seen going offline.
         */
        private final RetrieveCallback delegate;
        private final int callbackId;
        private JabberAccount account;
        /**
         * The requester's address without a resource, so presence from any of their resources is
         * matched.
         */
        private final String bareAddress;

        /**
         * Set only by presenceChanged and never cleared, so once a callback aborts it stays
         * aborted.
         */
        private boolean aborted;

        private _RemoteCallback(RetrieveCallback delegate, int id, String address, JabberAccount account) {
            this.delegate = delegate;
            callbackId = id;
            this.account = account;
            bareAddress = StringUtils.parseBareAddress(address);
            aborted = false;

            // The callback starts watching presence as soon as it is constructed, so the account
            // must already have a roster; detach removes the watch.
            account.getRoster().addRosterListener(this);
        }

        @Override
        public Action add(PluginDocument doc, Map annotations) {
            logger.fine("RemoteCallback.add(PluginDocument doc)");

            // Once aborted, additions return ABORT without reaching the delegate.
            return aborted ? Action.ABORT : delegate.add(doc, annotations);
        }

        @Override
        public Action add(AnnotatedPluginDocument doc, Map annotations) {
            logger.fine("RemoteCallback.add(AnnotatedPluginDocument doc)");

            return aborted ? Action.ABORT : delegate.add(doc, annotations);
        }

        @Override
        public void setPropertyFields(List fields, DocumentField lastField) {
            if(!aborted)
                delegate.setPropertyFields(fields, lastField);
        }

        @Override
        public Action setStatus(String status, long totalDocuments, boolean allowMoreDocuments, long current, long max, long documentsAdded) {
            logger.fine(status);

            return aborted ? Action.ABORT : delegate.setStatus(status, totalDocuments, allowMoreDocuments, current, max, documentsAdded);
        }

        @Override
        public void setFinalStatus(String message, boolean success) {
            logger.fine(message);

            if(!aborted)
                delegate.setFinalStatus(message, success);
        }

        @Override
        public void issueWarning(String warningMessage, String warningTitle) {
            logger.fine(warningMessage);

            if(!aborted)
                delegate.issueWarning(warningMessage, warningTitle);
        }

        @Override
        public int hashCode() {
            // Hashes by the callback id, which is unique for each callback created by
            // createRemoteCallback.
            return callbackId;
        }

        /**
         * Roster entry changes do not affect a running retrieval; only presence is watched.
         */
        public void entriesAdded(Collection addresses) {

        }

        public void entriesUpdated(Collection addresses) {

        }

        public void entriesDeleted(Collection addresses) {

        }

        /**
         * Aborts callback should the sender go offline.
         * @param address the presence address
         */
        public void presenceChanged(String address) {
            try{
                logger.fine(address);

                Roster roster = account.getRoster();

                if(roster != null) {
                    Presence presence = roster.getPresence(address);

                    // Only presence changes for this callback's requester matter; changes for
                    // other contacts are ignored.
                    if(bareAddress.equals(StringUtils.parseBareAddress(address))) {
                        // No presence, or any presence type other than AVAILABLE, counts as
                        // offline.
                        if(presence == null || !Presence.Type.AVAILABLE.equals(presence.getType())) {
                            logger.fine("Offline");

                            // Called before aborted is set, so the delegate does receive this
                            // final Offline status; a second offline event finds aborted already
                            // true, and setFinalStatus passes nothing more on.
                            setFinalStatus("Offline", false);

                            aborted = true;
                        }
                    }
                }

            }catch (Exception e) {
                e.printStackTrace();
                logger.severe(e.toString());
            }
        }

        /**
         * Unregisters the roster listener.
         */
        public void detach() {
            // Removes this callback from the roster's listeners; if the account has no roster,
            // nothing is removed.
            Roster roster = account.getRoster();

            if(roster != null)
                roster.removeRosterListener(this);
        }
    }
}
