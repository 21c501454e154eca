/*
 * Represents one chat account as a container service whose children are per-contact roster-entry
 * services, kept in a map keyed by each contact's JID. Searches and document retrievals fan out to
 * every child with sharing enabled, one worker thread per child, while the calling thread polls
 * every 500 ms until all workers report or the account disconnects. A shared
 * DatabaseServiceListener is registered on each child and re-broadcasts its events to this
 * service's own listeners. Account events arrive through a JabberAccountServiceListener, which
 * adds and removes children and drives the status shown for the account.
 */
package com.nordedex.plugins.p2p.jabberAccount;

import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.geneious.plugins.DocumentRetrievalCanceledException;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceListener;
import com.nordedex.geneious.publicapi.databaseservice.ExtendedSearchOption;
import com.nordedex.geneious.publicapi.databaseservice.Query;
import com.nordedex.geneious.publicapi.databaseservice.QueryField;
import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.databaseservice.TextOrSimilaritySearchOption;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.GeneiousServiceListener;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.geneious.publicapi.plugin.License;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.plugins.p2p.Chat.ChatService;
import com.nordedex.plugins.p2p.DatabaseContainerService;
import com.nordedex.plugins.p2p.global.AccountSetService;
import com.nordedex.plugins.p2p.global.JabberId;
import com.nordedex.plugins.p2p.peerService.rpc.methods.retrievedocumentmethod.RetrieveDocumentMethod;
import com.nordedex.plugins.p2p.rosterEntry.CallbackRouter;
import com.nordedex.plugins.p2p.rosterEntry.CompositeDocumentRetrieverException;
import com.nordedex.plugins.p2p.rosterEntry.RetrieveResult;
import com.nordedex.plugins.p2p.rosterEntry.RosterEntryService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Logger;

import javax.swing.SwingUtilities;

import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.packet.Presence;

import unnamed.AccountListener;

/**
 * Represents a top level, connection to your Jabber Account
 */
public class JabberAccountService extends DatabaseContainerService {
    /**
     * Package-visible so that JabberAccountServiceListener logs through the same logger.
     */
    static final Logger log = Logger.getLogger(JabberAccountService.class.getName());
    /**
     * Chosen by getIcons: online when connected and not do-not-disturb, offline when disconnected.
     */
    private static final Icons onlineIcons = IconUtilities.getIcons("group32.png");
    private static final Icons offlineIcons = IconUtilities.getIcons("groupOffline32.png");

    final JabberAccount account;
    /**
     * Keyed by the user string of each child's roster entry. Although the map is concurrent, code
     * also locks on it so that the check-then-put in addChildService and the key scan in
     * getOnlineServices run as one step.
     */
    final Map<String, RosterEntryService> childServices = new ConcurrentHashMap<String, RosterEntryService>();

    private AccountSetService accountSetService;
    ChatService chatService = new ChatService(this);

    /**
     * Each callback below copies this set to an array first, so listeners are called outside the
     * set's lock and may add or remove themselves during the callback.
     */
    private Set<DatabaseServiceListener> listeners = Collections.synchronizedSet(new HashSet<DatabaseServiceListener>());

    /**
     * Registered on every child in addChildService, so a change in any contact reaches all
     * listeners of the account service.
     */
    private DatabaseServiceListener serviceListener = new DatabaseServiceListener() {
        @Override
        public void fieldsChanged() {
            DatabaseServiceListener[] l = listeners.toArray(new DatabaseServiceListener[listeners.size()]);
            for (DatabaseServiceListener listener : l)
                listener.fieldsChanged();
        }

        @Override
        public void searchableStatusChanged(boolean searchable, String reason) {
            DatabaseServiceListener[] l = listeners.toArray(new DatabaseServiceListener[listeners.size()]);

            // The incoming flag is discarded and recomputed: the account is searchable if at least
            // one child reports isInGeneiusClient. For example, three children with only one in
            // the client still give true.
            searchable = false;
            for (RosterEntryService service : getChildServices())
                if (service.isInGeneiusClient()) {
                    searchable = true;
                    break;
                }

            for (DatabaseServiceListener listener : l)
                listener.searchableStatusChanged(searchable, reason);
        }

        @Override
        public void browsableContentsChanged() {
            DatabaseServiceListener[] l = listeners.toArray(new DatabaseServiceListener[listeners.size()]);
            for (DatabaseServiceListener listener : l)
                listener.browsableContentsChanged();
        }
    };

    /**
     * A live view of the map's values, so later additions and removals show through it.
     */
    public Collection<RosterEntryService> getChildServices() {
        return childServices.values();
    }

    public ChatService getChatService() {
        return chatService;
    }

    /**
     * Needs accountSetService to be set, which is why the constructor assigns it before calling
     * this.
     */
    public AccountActions createActions(boolean forService) {
        return new AccountActions(accountSetService, this, forService);
    }

    final AccountActions actions;

    /**
     * Built during field initialisation, but only attached to the account at the end of the
     * constructor.
     */
    private AccountListener connectionListener = new JabberAccountServiceListener(this);

    /**
     * Checked by the listener's loggedOut and reconnecting so that disconnecting during shutdown
     * does not clear the child services.
     */
    boolean shuttingDown = false;

    /**
     * Runs on its own thread because toggling the connection blocks. Chat listening is stopped and
     * group chats closed before a disconnect. After a connect, listening is re-enabled with a flag
     * that is true if any sharing child is in the client.
     */
    void connectOrDisconnect() {
        new Thread("Connect or disconnect p2p account") {
            @Override
            public void run() {
                if (account.isConnected2()) {
                    chatService.updateListening(false, false);
                    chatService.closeMultiUserChats();
                }

                account.toggleConnection();

                if (account.isConnected2()) {
                    boolean b = false;
                    for (RosterEntryService service : getOnlineServices())
                        if (service.isInGeneiusClient())
                            b = true;
                    chatService.updateListening(b, true);
                }
            }
        }.start();
    }

    /**
     * Replaced on every query retrieve. retrieve(URN[], ...) reads it to learn which contact
     * supplied each URN, so a query retrieve must have run first.
     */
    CallbackRouter<RosterEntryService> callbackRouter;

    /**
     * "Online" here means isSharingEnabled. The result is a new list, so callers may change it
     * freely.
     */
    public Collection<RosterEntryService> getOnlineServices() {
        Collection<RosterEntryService> results = new ArrayList<RosterEntryService>();
        synchronized (childServices) {
            for (String accountName : childServices.keySet())
                if (childServices.get(accountName).isSharingEnabled())
                    results.add(childServices.get(accountName));
        }
        return results;
    }

    /**
     * accountSetService must be assigned before createActions, and the account listener is added
     * last, once the fields it reads are set.
     */
    public JabberAccountService(AccountSetService accountSetService, JabberAccount account) {
        super(account);

        this.accountSetService = accountSetService;
        this.account = account;

        actions = createActions(true);

        account.addListener(connectionListener);
    }

    /**
     * Returns null when no child has that JID.
     */
    public RosterEntryService getChildService(String jidForAccount) {
        return childServices.get(jidForAccount);
    }

    /**
     * Nothing changes if the user cancels. A connected account is disconnected before it is
     * removed from the account set; the server account is left in place.
     */
    void removeAccount() {
        if (!Dialogs.showOkCancelDialog("Remove " + account.getJid() + "?\r\nThis will not delete the account on the server.", "Remove Account", null, Dialogs.DialogIcon.QUESTION))
            return;

        if (account.isConnected2())
            account.disconnect();

        accountSetService.removeAccount(account);
    }

    void setDoNotDisturb(boolean doNotDisturb) {
        if (doNotDisturb)
            setPresenceMode(Presence.Mode.DO_NOT_DISTURB);
        else
            setPresenceMode(Presence.Mode.AVAILABLE);
    }

    /**
     * The key comes from the child's roster entry. Invalid JIDs are logged and ignored, and a
     * second child with a JID already in the map is dropped. Otherwise the child is added to the
     * inherited services list and the map, and gets the shared serviceListener.
     */
    public void addChildService(RosterEntryService rosterEntryService) {
        String jidForService = rosterEntryService.sendChildrenRequest().getUser();

        synchronized (childServices) {
            if (!JabberId.isValid(jidForService)) {
                log.severe("Invalid JID: " + jidForService);
                return;
            }

            if (childServices.get(jidForService) != null)
                return; // a service with this id is already in our list of children, this does nothing.
            log.fine(account + "'s account service adds a child service for its new contact " + jidForService);
            services.add(rosterEntryService);
            childServices.put(jidForService, rosterEntryService);
            rosterEntryService.addDatabaseServiceListener(serviceListener);
            // With no listener yet, the child is still fully registered; only the UI notification
            // is skipped.
            if (listener == null) return;
            listener.childServiceAdded(rosterEntryService);
        }
    }

    /**
     * Calls super.removeService directly, not the override below, so removal does not loop back
     * into this method.
     */
    public void removeChildService(RosterEntryService rosterEntryService) {
        super.removeService(rosterEntryService);
        RosterEntry rosterEntry = rosterEntryService.sendChildrenRequest();
        synchronized (childServices) {
            childServices.remove(rosterEntry.getUser());
        }
    }

    /**
     * The status is reported as unavailable before initialisation. Auto-connect happens only for
     * the pro version with auto-connect enabled, and on a background thread so initialisation does
     * not wait for the network.
     */
    @Override
    public void initialize(GeneiousServiceListener l) {
        l.statusChanged(GeneiousService.ServiceStatus.UNAVAILABLE);
        super.initialize(l);

        if (License.isProVersion() && account.getAutoConnect())
            new Thread("Auto-connect JabberAccount") {
                @Override
                public void run() {
                    account.connect();
                }
            }.start();
    }

    /**
     * shuttingDown is set before the disconnect starts so the listener keeps the child services.
     * The disconnect runs on a daemon thread so it cannot hold the JVM open.
     */
    public void _shutdown() {
        shuttingDown = true;

        Thread thread = new Thread("Disconnect p2p account on account service shutdown") {
            @Override
            public void run() {
                account.disconnect();
            }
        };

        thread.setDaemon(true);
        thread.start();

        // Waits at most 50 × 100 ms, about five seconds, then returns even if the disconnect is
        // still running.
        for (int i = 0; i < 50; i++)
            if (thread.isAlive())
                ThreadUtilities.sleep(100);
    }

    /**
     * The name of the account service, also displayed in the tree view.
     *
     * @return name
     */
    @Override
    public String getName() {
        return account.toString();
    }

    /**
     * Provides a more textual description of the service
     */
    @Override
    public String getDescription() {
        return account.getJid();
    }

    /**
     * The text includes HTML tags (<br>, <h3>), so it is meant for an HTML-capable help view.
     */
    public String getHelp() {
        StringBuilder help = new StringBuilder("This account represents your connection to the collaboration");
        help.append(" server. From here you can chat with your contacts and access their shared data. ");
        help.append("Use the Collaboration menu to add contacts, chat etc. Any documents shared ");
        help.append("by your contacts will appear inside folders below the contact on the left.<br><br>");
        help.append("Searching here will search all of your online contacts.<br><br>");
        help.append("<h3>Getting Started</h3>");
        help.append("Once you are connected, you can select \"Add Contact...\" from the Collaboration menu, ");
        help.append("or from this account's pop-up menu.");
        help.append(" This allows you to add a user by entering their Jabber ID ");
        help.append("or by searching for them name.<br><br>");
        help.append("After adding a contact, any documents they are sharing will");
        help.append(" appear in folders underneath the contact on the left");
        help.append(". To share your documents with your contacts you need to ");
        help.append("select the folder that you wish to share and choose");
        help.append(" File -> Share Folder");
        return help.toString();
    }

    /**
     * The icon of the service, also displayed in the tree view.
     *
     * @return icon
     */
    public Icons getIcons() {
        if (account.isConnected2()) {
            if (getPresenceMode() == Presence.Mode.DO_NOT_DISTURB)
                return IconUtilities.getIcons("busy_group32.png");
            else
                return onlineIcons;
        } else
            return offlineIcons;
    }

    /**
     * Returns a unique ID for this geneious service, built from the account's JID.
     *
     * @return A String to uniquely identify the service
     */
    public String getUniqueID() {
        // The JID is appended to the account-set prefix, so two accounts with different JIDs get
        // different IDs, e.g. UNIQUE_ID + "_" + "a@host".
        return AccountSetService.UNIQUE_ID + "_" + account.getJid();
    }

    @Override
    public String toString() {
        return "service[" + account.toString() + "]";
    }

    public List<GeneiousAction> getActionsEnabledWhenServiceSelected() {
        // A copy, so callers can change the list without touching the actions object.
        return new ArrayList<GeneiousAction>(actions.getActions());
    }

    public Presence.Mode getPresenceMode() {
        return account.getPresenceMode();
    }

    /**
     * Changes and icon updates happen only when the mode really differs. listener is used without
     * a null check here, so it must already be set by initialize.
     */
    void setPresenceMode(Presence.Mode presenceMode) {
        if (account.getPresenceMode() != presenceMode) {
            account.setPresenceMode(presenceMode);
            listener.iconsChanged();
        }
    }

    /**
     * Goes through serviceListener so that every registered listener is told, in the same way as a
     * change reported by a child.
     */
    public void notifyFieldsChanged() {
        serviceListener.fieldsChanged();
    }

    @Override
    public QueryField[] getSearchFields() {
        // The set merges fields that appear in more than one child (by equals). Children that
        // return null are skipped.
        Set<QueryField> fields = new HashSet<QueryField>();
        for (RosterEntryService service : childServices.values())
            if (service.getSearchFields() != null)
                fields.addAll(Arrays.asList(service.getSearchFields()));
        return fields.toArray(new QueryField[0]);
    }

    public void retrieve(final Query query, final RetrieveCallback callback, final URN[] currentDocumentUrns) throws DatabaseServiceException {
        //errors from each individual child service query are collected as failure results.
        final List<RetrieveResult> retrieveResultses = Collections.synchronizedList(new ArrayList<RetrieveResult>());
        // Incremented on the calling thread before each worker starts, so its value is final by
        // the time the wait loop below begins.
        final AtomicInteger serviceCount = new AtomicInteger(0);

        callbackRouter = new CallbackRouter<RosterEntryService>(callback);

        for (final RosterEntryService service : childServices.values()) {
            // A routed callback is created for every child, including those whose sharing is
            // disabled.
            final RetrieveCallback threadCallback = callbackRouter.createCallback(service);
            if (service.isSharingEnabled()) {
                serviceCount.incrementAndGet();
                // The instance initializer copies the loop's service into the field when the
                // thread object is built, before start.
                new Thread("JabberAccountService retrieve status update") {
                    RosterEntryService childService;

                    @Override
                    public void run() {
                        try {
                            childService.retrieveDocuments(query, threadCallback, currentDocumentUrns, true);
                            retrieveResultses.add((RetrieveResult.success()));
                        } catch (DatabaseServiceException e) {
                            log.severe(e.toString());
                            retrieveResultses.add(RetrieveResult.failure(e));
                        }
                    }

                    {
                        childService = service;
                    }
                }.start();
            }
        }

        // Ends when every worker has added a result or the account disconnects. In the second
        // case, workers may still be running after this method returns.
        while (retrieveResultses.size() < serviceCount.get() && account.isConnected2())
            ThreadUtilities.sleep(500);

        // Raised only when no child had sharing enabled, and only after the wait.
        if (serviceCount.get() == 0)
            throw new DatabaseServiceException("You have no contacts online", false);
    }

    public void retrieve(URN[] urns, RetrieveCallback callback) throws DatabaseServiceException {
        // Groups the URNs by the child that returned them. For example, u1 and u2 from contact A
        // and u3 from B give one request of two URNs to A and one of a single URN to B. URNs with
        // no known source are only logged.
        Map<RosterEntryService, List<URN>> q = new HashMap<RosterEntryService, List<URN>>();
        for (URN urn : urns) {
            RosterEntryService result = callbackRouter.getResult(urn);
            if (result == null)
                Logs.warning("Trying to receive urn " + urn + " which no contact is known to have");
            else {
                Logs.warning("Document with urn " + urn + " can be obtained from " + result.getName());
                if (!q.containsKey(result))
                    q.put(result, new LinkedList<URN>());
                q.get(result).add(urn);
            }
        }

        for (RosterEntryService re : q.keySet()) {
            List<URN> thisRequest = q.get(re);
            // A child whose sharing has since been disabled is skipped silently, so its URNs are
            // not fetched.
            if (re.isSharingEnabled())
                re.retrieve(thisRequest.toArray(new URN[0]), callback);
        }
    }

    public void retrieve(AnnotatedPluginDocument[] urnsToretrieve, final RetrieveCallback callback, final URN[] currentDocumentUrns) throws DatabaseServiceException {
        final List<RetrieveResult> retrieveResultses = Collections.synchronizedList(new ArrayList<RetrieveResult>());
        final AtomicInteger serviceCount = new AtomicInteger(0);
        final AtomicInteger doneCount = new AtomicInteger(0);
        // Documents are grouped by account name, and each group goes to the child whose getName
        // equals that name.
        Map<String, List<AnnotatedPluginDocument>> q = new HashMap<String, List<AnnotatedPluginDocument>>();
        for (AnnotatedPluginDocument urn : urnsToretrieve) {
            String folderPath = RetrieveDocumentMethod.folderField.getCode();
            String folderRelativePath = (String) urn.getFieldValue(folderPath);
            // Documents without a folder value are left out of every group.
            if (folderRelativePath != null) {
                String fpOveride = "override_" + folderPath;
                String aOveride = "override_account";
                // This local shadows the account field inside the loop; the wait loop below refers
                // to the JabberAccount field again.
                String account = "";
                // A folder path such as "alice@host/shared/seqs" is split at the first "/". The
                // account becomes "alice@host", and "shared/seqs" is stored in the hidden
                // override_<folder code> field, alongside a hidden override_account field.
                if (folderRelativePath.contains("/")) {
                    DocumentField a = DocumentField.createStringField(aOveride, aOveride, aOveride, false, false);
                    DocumentField f = DocumentField.createStringField(fpOveride, fpOveride, fpOveride, false, false);
                    urn.setHiddenFieldValue(f, folderRelativePath.substring(folderRelativePath.indexOf("/") + 1));
                    account = folderRelativePath.substring(0, folderRelativePath.indexOf("/"));
                    urn.setHiddenFieldValue(a, account);
                } else {
                    // Can be null if the document lacks this field. HashMap accepts a null key, so
                    // such documents are grouped together.
                    account = (String) urn.getFieldValue("account");
                }

                List<AnnotatedPluginDocument> toRetrieve = q.get(account);
                if (toRetrieve == null)
                    toRetrieve = new ArrayList<AnnotatedPluginDocument>();
                toRetrieve.add(urn);
                q.put(account, toRetrieve);
            }
        }

        for (final RosterEntryService service : childServices.values()) {
            if (service.isSharingEnabled()) {
                // Only groups whose key equals a sharing child's name are sent; other groups are
                // never counted or retrieved.
                final List<AnnotatedPluginDocument> toRetrieve = q.get(service.getName());
                if (toRetrieve == null)
                    continue;
                serviceCount.incrementAndGet();

                new Thread("Status update from individual service retrieve") {
                    RosterEntryService childService;

                    @Override
                    public void run() {
                        AnnotatedPluginDocument[] urns = toRetrieve.toArray(new AnnotatedPluginDocument[0]);
                        try {
                            childService.retrieve(urns, callback, currentDocumentUrns);
                            retrieveResultses.add((RetrieveResult.success()));
                        } catch (DatabaseServiceException e) {
                            retrieveResultses.add(RetrieveResult.failure(e));
                        }
                        // The wait below counts this value rather than the results list's size,
                        // and it is incremented only after the result is recorded.
                        doneCount.incrementAndGet();
                    }

                    {
                        childService = service;
                    }
                }.start();
            }
        }

        while (doneCount.get() < serviceCount.get() && account.isConnected2())
            ThreadUtilities.sleep(500);

        // The wording depends on the counts. For example, two account groups and one document give
        // "The contacts sharing this document are not online".
        if (serviceCount.get() == 0)
            throw new DatabaseServiceException("The contact" + (q.size() > 1 ? "s" : "") + " sharing " +
                    (urnsToretrieve.length == 1 ? "this document" : "these documents") + " " +
                    (q.size() > 1 ? "are" : "is") + " not online", false);

        // Cancellation is checked only after all workers have finished or the account has
        // disconnected.
        if (callback.isCanceled())
            throw new DocumentRetrievalCanceledException();

        // Failures do not stop the retrieval: they become a single warning, so the documents that
        // did arrive are kept. A null result means there is nothing to report.
        CompositeDocumentRetrieverException warning = CompositeDocumentRetrieverException.forRetrieveResults(retrieveResultses);
        if (warning != null) {
            callback.issueWarning(warning.getMessage(), "Not all documents downloaded");
        }
    }

    public void addDatabaseServiceListener(DatabaseServiceListener listener) {
        listeners.add(listener);
    }

    public void removeDatabaseServiceListener(DatabaseServiceListener listener) {
        listeners.remove(listener);
    }

    /**
     * Posted to the Swing event thread. With busy false, only the message changes; status and icon
     * stay as they are.
     */
    void updateStatusMessage(final String message, final boolean busy) {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                if (listener == null) return;
                listener.setMessage(message);
                if (busy) {
                    listener.statusChanged(GeneiousService.ServiceStatus.BUSY);
                    listener.iconsChanged();
                }
            }
        });
    }

    public boolean isProOnly() {
        return true;
    }

    /**
     * A null account is reported on standard output with a stack trace, but still returned.
     */
    public JabberAccount getAccount() {
        if (account == null) {
            System.out.println("Account is null!");
            new Exception().printStackTrace();
        }
        return account;
    }

    /**
     * Returns the index of the first result whose URN text begins with the fragment's URN text.
     * For example, with fragment P and results [Q, P+"x"], the result is 1. Returns -1 if the
     * fragment has no URN or nothing matches.
     */
    public int locateSummaryDocument(AnnotatedPluginDocument fragmentResult, AnnotatedPluginDocument[] results) {
        URN u = fragmentResult.getURN();
        log.fine(u == null ? "null" : u.toString());
        if (u != null) {
            String s = u.toString();
            for (int i = 0; i < results.length; i++) {
                URN r = results[i].getURN();
                if (r != null && r.toString().startsWith(s))
                    return i;
            }
        }
        return -1;
    }

    public ExtendedSearchOption[] getExtendedSearchOptions(boolean layingOut) {
        // While the layout is being built, no options are offered; otherwise there is one
        // text-or-similarity option keyed "searchType".
        if(layingOut)
            return new ExtendedSearchOption[0];
        return new ExtendedSearchOption[]{ new TextOrSimilaritySearchOption("searchType")};
    }

    @Override
    public void removeService(GeneiousService geneiousService) {
        // Every child of this container must be a RosterEntryService; any other service fails the
        // cast.
        removeChildService((RosterEntryService)geneiousService);
    }
}
