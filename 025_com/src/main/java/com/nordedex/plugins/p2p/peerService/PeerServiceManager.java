/*
 * Keeps a static registry of RPC peer services and a table of presence-aware retrieval callbacks.
 * registerService puts a version-checking wrapper around a service's parser in Smack's
 * ProviderManager and adds the service to the set. installListeners, called per connection, then
 * attaches one packet listener for each service registered at that moment. Each listener answers
 * matching queries through the service's respond(). The callback table maps a delegate's hash code
 * to a wrapper that stops forwarding final results once the remote peer's roster presence is no
 * longer available.
 */
package com.nordedex.plugins.p2p.peerService;

import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.common.Program;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.plugins.p2p.jabberAccount.JabberAccount;
import com.nordedex.plugins.p2p.peerService.rpc.RpcMethodCall;
import com.nordedex.plugins.p2p.peerService.rpc.RpcMethodResponse;
import com.nordedex.utilities.VersionNumberUtilities;

import java.util.Collection;
import java.util.HashSet;
import java.util.Hashtable;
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

public final class PeerServiceManager {
    private static final Logger logger = Logger.getLogger(PeerServiceManager.class.getName());

    /**
     * Forwards retrieval results to the wrapped delegate and watches the roster for the peer at
     * bareAddress. Once that peer's presence is missing or not AVAILABLE, it reports a failed
     * final status of "Offline" and sets canceled. From then on setPropertyFields, setFinalStatus
     * and issueWarning are no longer passed on, while the overrides here for adds, removals and
     * status updates still forward.
     */
    public static class PresenceAwareCallback extends RetrieveCallback implements RosterListener {
        private static final Logger logger = Logger.getLogger(PresenceAwareCallback.class.getName());
        private final RetrieveCallback delegate;
        private final String bareAddress;
        private JabberAccount account;
        private boolean canceled;

        /**
         * Registers itself as a roster listener right away; it stays attached until unregister()
         * is called.
         */
        private PresenceAwareCallback(RetrieveCallback delegate, final String address, JabberAccount account) {
            super(delegate);
            this.delegate = delegate;
            this.account = account;

            // Reducing to the bare address makes a presence change from any resource of the peer
            // match.
            bareAddress = StringUtils.parseBareAddress(address);
            canceled = false;
            account.getRoster().addRosterListener(this);
        }

        @Override
        protected boolean _isCanceled() {
            return canceled;
        }

        @Override
        protected void _add(PluginDocument doc, Map<String, Object> keyValueMap) {
            logger.fine("RemoteCallback.add(PluginDocument doc)");
            delegate.add(doc, keyValueMap);
        }

        @Override
        protected void _add(AnnotatedPluginDocument doc, Map<String, Object> keyValueMap) {
            logger.fine("RemoteCallback.add(AnnotatedPluginDocument doc)");
            delegate.add(doc, keyValueMap);
        }

        @Override
        public void remove(AnnotatedPluginDocument doc) {
            delegate.remove(doc);
        }

        @Override
        public void setPropertyFields(List<DocumentField> fields, DocumentField pluginSearchField) {
            if(!canceled) {
                delegate.setPropertyFields(fields, pluginSearchField);
            }
        }

        @Override
        protected void _setStatus(String statusText, long count, boolean knownSize, long searched, long succeeded, long failed) {
            logger.fine(statusText);
            delegate.setStatus(statusText, count, knownSize, searched, succeeded, failed);
        }

        @Override
        public void setFinalStatus(String message, boolean success) {
            logger.fine(message);
            if(!canceled) {
                delegate.setFinalStatus(message, success);
            }
        }

        @Override
        public void issueWarning(String warningText, String warningDetails) {
            logger.fine(warningText);
            if(!canceled) {
                delegate.issueWarning(warningText, warningDetails);
            }
        }

        @Override
        public boolean equals(Object o) {
            // Equality rests on the identity of the delegate; since hashCode also comes from the
            // delegate, equal wrappers always hash alike.
            return o != null && o instanceof PresenceAwareCallback && delegate == ((PresenceAwareCallback)o).delegate;
        }

        @Override
        public int hashCode() {
            return delegate.hashCode();
        }

        public void entriesAdded(Collection addresses) { }
        public void entriesUpdated(Collection addresses) { }
        public void entriesDeleted(Collection addresses) { }

        @SuppressWarnings("unchecked")
        public void presenceChanged(String presenceJid) {
            try {
                logger.fine(presenceJid);
                Roster roster = account.getRoster();
                if(roster != null) {
                    Presence presence = roster.getPresence(presenceJid);
                    if(bareAddress.equals(StringUtils.parseBareAddress(presenceJid))) {
                        if(presence == null || !Presence.Type.AVAILABLE.equals(presence.getType())) {
                            logger.fine("Offline");
                            // setFinalStatus runs before canceled is set, because its guard would
                            // drop the "Offline" message if the flag were already true.
                            setFinalStatus("Offline", false);
                            canceled = true;
                        }
                    }
                }
            }
            catch(Exception e) {
                e.printStackTrace();
                logger.severe(e.toString());
            }
        }

        public void unregister() {
            // The roster may be null, in which case there is no listener to remove.
            Roster roster = account.getRoster();
            if(roster != null) {
                roster.removeRosterListener(this);
            }
        }


    }
    /**
     * Set membership uses PeerService equality by element name and namespace, so a second service
     * with the same pair is refused by registerService.
     */
    static Set<PeerService<RpcMethodCall, RpcMethodResponse>> registeredServices = new HashSet<PeerService<RpcMethodCall, RpcMethodResponse>>();
    /**
     * A Hashtable keyed by the delegate's hash code; a later callback whose delegate has the same
     * hash replaces the earlier entry.
     */
    private static final Map<Integer, PresenceAwareCallback> callbacks = new Hashtable<Integer, PresenceAwareCallback>();

    private PeerServiceManager() { }

    /**
     * Static and never reset, so the upgrade dialog appears at most once per run.
     */
    static boolean warningShown = false;
    public static void showUpgradeWarning(String versionRequired) {
        if(!warningShown) {
            warningShown = true;
            Dialogs.showMessageDialog("One of your collaboration contacts has a newer version of " + Program.name() + " installed. You will not be able to collaborate with them " +
                    " unless you upgrade to at least version " + versionRequired + ".", "Warning", null, Dialogs.DialogIcon.INFORMATION);
        }
    }

    /**
     * Returns false, and changes nothing, for a null service or one equal to a service already
     * registered. Otherwise it installs the wrapped provider, records the service and returns
     * true.
     */
    public static boolean registerService(final PeerService<RpcMethodCall, RpcMethodResponse> service) {
        if(service == null || registeredServices.contains(service)) {
            return false;
        }
        final IQProvider provider = service.getProvider();
        // wraps the service's provider to warn when a peer requires a newer version
        IQProvider wrapperProvider = new IQProvider() {
            // Checks only the attributes of the current start tag, which does not move the parser,
            // and then always hands parsing to the service's own provider, so the result is
            // unchanged. If a requiredVersion attribute compares higher than Program.version(),
            // the one-time upgrade dialog is shown.
            public IQ parseIQ(XmlPullParser xmlPullParser) throws Exception {
                if(xmlPullParser.getEventType() == XmlPullParser.START_TAG) {
                    for(int i = 0; i < xmlPullParser.getAttributeCount(); i++) {
                        if(xmlPullParser.getAttributeName(i).equals("requiredVersion")) {
                            String requiredVersion = xmlPullParser.getAttributeValue(i);
                            if(VersionNumberUtilities.compare(requiredVersion, Program.version()) > 0) {
                                showUpgradeWarning(requiredVersion);
                            }
                        }
                    }
                }
                return provider.parseIQ(xmlPullParser);
            }
        };
        // ProviderManager looks up providers by element name and namespace, matching the pair that
        // PeerService uses for equality.
        ProviderManager.addIQProvider(service.getElementName(), service.getNamespace(), wrapperProvider);
        registeredServices.add(service);
        return true;
    }

    /**
     * Only services already in registeredServices get a listener, so services registered later
     * need another call on this connection. A service with a null filter gets none. Each listener
     * replies on the same connection that delivered the query.
     */
    public static void installListeners(final JabberAccount account, final XMPPConnection connection) {
        logger.fine(account.getJid());
        for(final PeerService service : registeredServices) {
            final PacketFilter filter = service.getFilter();
            if(filter != null) {
                connection.addPacketListener(new PacketListener() {
                    public void processPacket(Packet packet) {
                        try {
                            if(packet instanceof QueryMessage) {
                                QueryMessage request = (QueryMessage) packet;
                                IQ response = service.respond(account, request);
                                if (response != null) {
                                    connection.sendPacket(response);
                                }
                            }
                            else {
                                logger.severe("Packet filter let a non-QueryMessage packet through; this should not happen!");
                            }
                        }
                        catch(IllegalStateException e) {
                            // the connection is no longer usable; the response is dropped
                        }
                        catch(Exception e) {
                            ErrorUtilities.handleException(e);
                        }
                    }
                }, filter);
            }
        }

    }

    /**
     * The entry is keyed by delegate.hashCode(), so getCallback and removeCallback must be given
     * that same value.
     */
    public static synchronized PresenceAwareCallback createCallback(RetrieveCallback delegate, String address, JabberAccount account) {
        PresenceAwareCallback callback = new PresenceAwareCallback(delegate, address, account);
        callbacks.put(delegate.hashCode(), callback);
        return callback;
    }

    /**
     * Returns null for an unknown id.
     */
    public static PresenceAwareCallback getCallback(Integer callbackId) {
        logger.fine(callbackId.toString());
        return callbacks.get(callbackId);
    }

    /**
     * Only drops the table entry; the callback remains a roster listener until its unregister() is
     * called.
     */
    public static void removeCallback(Integer callbackId) {
        callbacks.remove(callbackId);
    }
}
