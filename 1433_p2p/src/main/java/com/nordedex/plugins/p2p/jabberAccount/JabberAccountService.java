/*
 * Represents one XMPP account as a container service whose children are RosterEntryService
 * objects, one per contact, kept in rosterEntryServices under each entry's user string. A
 * JabberAccountListener registered with the account in the constructor feeds connection and roster
 * events back in, adding and removing children and setting status text through a_3. Searches and
 * document retrievals fan out to children that report a_7(), one thread per child, and the caller
 * polls until every thread reports back or account.d_2() turns false. Child database events are
 * relayed to the listeners registered through addDatabaseServiceListener.
 */
package com.nordedex.plugins.p2p.jabberAccount;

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
import com.nordedex.plugins.p2p.global.g;
import com.nordedex.plugins.p2p.peerService.rpc.methods.retrievedocumentmethod.RetrieveDocumentMethod;
import com.nordedex.plugins.p2p.rosterEntry.CompositeDocumentRetrieverException;
import com.nordedex.plugins.p2p.rosterEntry.RosterEntryService;
import com.nordedex.plugins.p2p.rosterEntry.s;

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

import unnamed.bK;
import unnamed.bO;

public class JabberAccountService extends DatabaseContainerService<JabberAccount, RosterEntryService> {

    public Collection<RosterEntryService> getRosterEntryServices() {
        // Returns the live values view of the concurrent map, so callers see later additions and
        // removals.
        return rosterEntryServices.values();
    }

    public ChatService getChatService() {
        return chatService;
    }

    static final Logger LOG = Logger.getLogger(JabberAccountService.class.getName());

    private static final Icons GROUP_ICON = IconUtilities.getIcons("group32.png");
    private static final Icons OFFLINE_ICON = IconUtilities.getIcons("groupOffline32.png");

    final JabberAccount account;
    /**
     * The map is a ConcurrentHashMap, yet several methods also synchronize on it so that a check
     * followed by a put or remove, as in addRosterEntryService, acts as one step against the other
     * synchronized users.
     */
    final Map<String, RosterEntryService> rosterEntryServices = new ConcurrentHashMap<String, RosterEntryService>();

    private AccountSetService accountsService;

    ChatService chatService = new ChatService(this);

    /**
     * Built once in the constructor with debug actions included; createActions builds a new v on
     * each call.
     */
    final v actions;
    public v createActions(boolean includeDebugActions) {
        return new v(accountsService, this, includeDebugActions);
    }

    private Set<DatabaseServiceListener> databaseServiceListeners = Collections.synchronizedSet(new HashSet<DatabaseServiceListener>());
    private DatabaseServiceListener childServiceListener = new DatabaseServiceListener() {
        public void fieldsChanged() {
            // The listener set is copied to an array before dispatch, so a listener may add or
            // remove listeners during the loop without a ConcurrentModificationException.
            DatabaseServiceListener[] listeners = databaseServiceListeners.toArray(new DatabaseServiceListener[databaseServiceListeners.size()]);
            for(DatabaseServiceListener l : listeners) {
                l.fieldsChanged();
            }
        }

        public void searchableStatusChanged(boolean isSearchable, String reason) {
            DatabaseServiceListener[] listeners = databaseServiceListeners.toArray(new DatabaseServiceListener[databaseServiceListeners.size()]);
            // The child's isSearchable argument is ignored. The account is reported searchable
            // when any child's b_4() is true, for example false, false, true gives true. The
            // reason string is passed on unchanged.
            boolean b = false;
            for(RosterEntryService accountService : getRosterEntryServices()){
                if(accountService.b_4()){
                    b = true;
                    break;
                }
            }
            for(DatabaseServiceListener l : listeners) {
                l.searchableStatusChanged(b, reason);
            }
        }

        public void browsableContentsChanged() {
            DatabaseServiceListener[] listeners = databaseServiceListeners.toArray(new DatabaseServiceListener[databaseServiceListeners.size()]);
            for(DatabaseServiceListener l : listeners) {
                l.browsableContentsChanged();
            }
        }
    };

    void toggleConnection() {
        // Runs on its own thread so the caller does not block on account.b(). If d_2() holds
        // before the call, the chat service is reset with a(false, false) and b(). If d_2() holds
        // afterwards, it gets the any-b_4 flag of the online children, as in the listener's
        // presence handler.
        new Thread("Connect or disconnect p2p account") {
            public void run() {
                if (account.d_2()) {
                    chatService.a(false, false);
                    chatService.b();
                }
                account.b();
                if (account.d_2()) {
                    boolean status = false;
                    for(RosterEntryService service : getOnlineServices()){
                        if(service.b_4()){
                            status = true;
                        }
                    }
                    chatService.a(status, true);
                }
            }
        }.start();
    }

    public Collection<RosterEntryService> getOnlineServices() {
        // Returns a fresh list, so later map changes do not affect it.
        Collection<RosterEntryService> onlineServices = new ArrayList<RosterEntryService>();
        // Each value is fetched twice by key. Holding the lock keeps addRosterEntryService and b
        // from changing the map between the two calls.
        synchronized (rosterEntryServices) {
            for (String contact : rosterEntryServices.keySet()) {
                if (rosterEntryServices.get(contact).a_7()) {
                    onlineServices.add(rosterEntryServices.get(contact));
                }
            }
        }
        return onlineServices;
    }

    public JabberAccountService(AccountSetService accountsService, JabberAccount account) {
        super(account);
        this.accountsService = accountsService;
        this.account = account;
        actions = createActions(true);
        // Field initializers, including connectionListener and chatService, run before this
        // constructor body, so the listener already exists when it is registered.
        account.a(connectionListener);
    }

    public RosterEntryService getRosterEntryService(String contact) {
        return rosterEntryServices.get(contact);
    }

    void removeAccount() {
        // Cancel returns with nothing changed. Otherwise account.c() runs while d_2() holds,
        // before the account is handed to accountsService.a.
        if (!Dialogs.showOkCancelDialog("Remove " + account.a_3() + "?\r\nThis will not delete the account on the server.", "Remove Account", null, Dialogs.DialogIcon.QUESTION)) {
            return;
        }
        if (account.d_2()) {
            account.c();
        }
        accountsService.a(account);
    }

    void setDoNotDisturb(boolean isBusy){
        if(isBusy){
            setPresenceMode(Presence.Mode.DO_NOT_DISTURB);
        }
        else{
            setPresenceMode(Presence.Mode.AVAILABLE);
        }
    }

    public void addRosterEntryService(RosterEntryService s) {
        String contactName = s.a_10().getUser();
        synchronized (rosterEntryServices) {
            // A service is added only when g.b accepts the name and no service is stored under it.
            // A duplicate name is ignored silently, while a rejected name is logged as severe.
            if (g.b(contactName) && rosterEntryServices.get(contactName) == null) {
                LOG.fine(account + "'s account service adds a child service for its new contact " + contactName);
                // The service goes into both the inherited a and the map, so the two stay in step.
                // b undoes both.
                a.add(s);
                rosterEntryServices.put(contactName, s);
                s.addDatabaseServiceListener(childServiceListener);
                // This return, made while the lock is held, only skips the childServiceAdded
                // notice; the service is already registered.
                if(a_3 == null){
                    return;
                }
                a_3.childServiceAdded(s);
            }
            else if (!g.b(contactName)) {
                LOG.severe("Invalid JID: " + contactName);
            }
        }
    }

    @Override
    public void b(RosterEntryService s) {
        // super.b handles the inherited side. The map entry is then removed under the lock, keyed
        // by the same getUser() string that was used when adding.
        super.b(s);
        RosterEntry r = s.a_10();
        synchronized (rosterEntryServices) {
            rosterEntryServices.remove(r.getUser());
        }
    }

    private bK connectionListener = new JabberAccountListener(this);

    public void initialize(GeneiousServiceListener listener) {
        // UNAVAILABLE is reported before super.initialize. The auto-connect through account.a_4()
        // starts only when License.isProVersion() and account.b_4() both hold, and it runs on its
        // own thread.
        listener.statusChanged(GeneiousService.ServiceStatus.UNAVAILABLE);
        super.initialize(listener);
        if(License.isProVersion() && account.b_4()) {
            new Thread("Auto-connect JabberAccount") {
                public void run() {
                    account.a_4();
                }
            }.start();
        }
    }

    /**
     * Set by _shutdown and read by JabberAccountListener to skip the call it makes after a
     * disconnect.
     */
    boolean shuttingDown = false;

    public void _shutdown() {
        // The flag is set before the disconnect starts, so the disconnect events it causes do not
        // trigger the listener's follow-up call.
        shuttingDown = true;
        Thread thread = new Thread("Disconnect p2p account on account service shutdown") {
            public void run() {
                account.c();
            }
        };
        // As a daemon, the thread cannot keep the JVM alive if account.c() is still running when
        // the wait below ends.
        thread.setDaemon(true);
        thread.start();
        // Waits at most 50 × 100 ms, about 5 seconds, and leaves as soon as the thread has
        // finished.
        for (int i = 0; i < 50; i++) {
            if (thread.isAlive()) {
                ThreadUtilities.sleep(100);
            } else {
                break;
            }
        }
    }

    public String getName() {
        return account.toString();
    }

    public String getDescription() {
        return account.a_3();
    }

    public String getHelp() {
        StringBuilder help = new StringBuilder("This account represents your connection to the collaboration")
                .append(" server. From here you can chat with your contacts and access their shared data. ")
                .append("Use the Collaboration menu to add contacts, chat etc. Any documents shared ")
                .append("by your contacts will appear inside folders below the contact on the left.<br><br>");
        help.append("Searching here will search all of your online contacts.<br><br>");
        help.append("<h3>Getting Started</h3>");
        help.append("Once you are connected, you can select \"Add Contact...\" from the Collaboration menu, ")
                .append("or from this account's pop-up menu.")
                .append(" This allows you to add a user by entering their Jabber ID ")
                .append("or by searching for them name.<br><br>");
        help.append("After adding a contact, any documents they are sharing will")
                .append(" appear in folders underneath the contact on the left");
        help.append(". To share your documents with your contacts you need to ")
                .append("select the folder that you wish to share and choose").append(" File -> Share Folder");
        return help.toString();
    }

    public Icons getIcons() {
        if (account.d_2()) {
            if(getPresenceMode() == Presence.Mode.DO_NOT_DISTURB){
                return IconUtilities.getIcons("busy_group32.png");
            }
            else{
                return GROUP_ICON;
            }
        }
        return OFFLINE_ICON;
    }

    public String getUniqueID() {
        // Also used by JabberAccountListener as the id for each new RosterEntryService.
        return AccountSetService.a_7 + "_" + account.a_3();
    }

    @Override
    public String toString() {
        return "service[" + account.toString() + "]";
    }

    public List<GeneiousAction> getActionsEnabledWhenServiceSelected() {
        // Copied into a new list so callers can change it without touching actions.
        return new ArrayList<GeneiousAction>(actions.a());
    }

    public Presence.Mode getPresenceMode() {
        return account.a();
    }

    void setPresenceMode(Presence.Mode mode) {
        if (account.a() != mode) {
            // The icon refresh follows because getIcons picks the busy icon for DO_NOT_DISTURB.
            // When the mode is unchanged, nothing is sent.
            account.a(mode);
            a_3.iconsChanged();
        }
    }

    public void notifyFieldsChanged() {
        childServiceListener.fieldsChanged();
    }

    public QueryField[] getSearchFields() {
        // The union of all children's fields goes into a HashSet, so equal QueryFields collapse
        // into one and the array order is unspecified. A child returning null is skipped.
        Set<QueryField> fields = new HashSet<QueryField>();
        for (RosterEntryService rosterService : rosterEntryServices.values()) {
            if (rosterService.getSearchFields() != null) {
                fields.addAll(Arrays.asList(rosterService.getSearchFields()));
            }
        }
        return fields.toArray(new QueryField[0]);
    }

    /**
     * Each query retrieve replaces this. retrieve(URN[], ...) reads it to find the owner of each
     * URN, so a query retrieve must have run before that call.
     */
    com.nordedex.plugins.p2p.rosterEntry.p<RosterEntryService> retriever;

    /**
     * Searches all of the online contacts of this user, each in its own thread, and waits until
     * every search has finished or the account is disconnected.
     */
    public void retrieve(final Query query, final RetrieveCallback callback, final URN[] with) throws DatabaseServiceException {
        // Each search thread adds one result, a success marker or the caught exception. The wait
        // loop compares the number of results with threadsInProgress.
        final List<s> results = Collections.synchronizedList(new ArrayList<s>());
        final AtomicInteger threadsInProgress = new AtomicInteger(0);

        retriever = new com.nordedex.plugins.p2p.rosterEntry.p<RosterEntryService>(callback);
        for(final RosterEntryService rosterEntryService : rosterEntryServices.values()){
            // retriever.a is called for every child, online or not, before the a_7 check.
            final RetrieveCallback serviceCallback = retriever.a(rosterEntryService);
            if(rosterEntryService.a_7()){
                // All counting happens before the wait loop starts, so the loop compares against
                // the final number of threads.
                threadsInProgress.incrementAndGet();
                new Thread("JabberAccountService retrieve status update"){
                    RosterEntryService child = rosterEntryService;
                    @Override
                    public void run() {
                        try {
                            child.a(query, serviceCallback, with, true);
                            results.add(s.a());
                        } catch (DatabaseServiceException e) {
                            LOG.severe(e.toString());
                            results.add(s.a(e));
                        }
                    }
                }.start();
            }
        }
        //wait for threads to finish
        while(results.size() < threadsInProgress.get() && account.d_2()){
            ThreadUtilities.sleep(500);
        }
        // With no child reporting a_7(), no thread starts and the loop exits at once, so zero
        // online contacts ends in this exception rather than an empty result.
        if(threadsInProgress.get() == 0){
            throw new DatabaseServiceException("You have no contacts online", false);
        }
    }

    /**
     * Retrieves documents based on their urns, grouped by the contact known to have each one.
     */
    public void retrieve(URN[] urns, RetrieveCallback callback) throws DatabaseServiceException {
        Map<RosterEntryService, List<URN>> documentsByService = new HashMap<RosterEntryService, List<URN>>();
        // URNs are grouped by the child that retriever maps them to, and a URN with no known owner
        // is only logged. For example, u1 and u2 from contact A plus an unknown u3 give {A: [u1,
        // u2]}, and u3 is dropped.
        for(URN urn : urns){
            RosterEntryService accountService = retriever.a(urn);
            if(accountService == null){
                bO.d("Trying to receive urn " + urn + " which no contact is known to have");
            }
            else{
                bO.d("Document with urn " + urn + " can be obtained from " + accountService.getName());
                if(!documentsByService.containsKey(accountService)){
                    documentsByService.put(accountService, new LinkedList<URN>());
                }
                documentsByService.get(accountService).add(urn);
            }
        }
        for(RosterEntryService accountService : documentsByService.keySet()){
            List<URN> urnList = documentsByService.get(accountService);
            // Only children reporting a_7() are asked, one after another on the calling thread,
            // and the other groups are skipped silently.
            if(accountService.a_7()){
                accountService.retrieve(urnList.toArray(new URN[0]), callback);
            }
        }
    }

    /**
     * Used to retrieve a set of documents. The documents are divided into sets by the contact who shares them and
     * then a request is sent out for each contact.
     */
    public void retrieve(AnnotatedPluginDocument[] documents, RetrieveCallback callback, URN[] with) throws DatabaseServiceException {
        final List<s> results = Collections.synchronizedList(new ArrayList<s>());

        final AtomicInteger threadsInProgress = new AtomicInteger(0);
        // Completion is counted with this counter, which each thread increments after adding its
        // result.
        final AtomicInteger threadsFinished = new AtomicInteger(0);

        Map<String, List<AnnotatedPluginDocument>> documentsByService = new HashMap<String, List<AnnotatedPluginDocument>>();
        for (AnnotatedPluginDocument doc : documents) {
            // A document without this field joins no group and is never requested.
            String urn = (String) doc.getFieldValue(RetrieveDocumentMethod.a_5.getCode());
            String ownerAccount;
            if (urn != null) {
                String overrideURN = "override_" + RetrieveDocumentMethod.a_5.getCode();
                String accountURN = "override_account";
                // With a slash, the text before the first slash is the owner and the rest is
                // stored in a hidden override field. For example, "owner/doc1" gives the owner
                // "owner" and the hidden value "doc1". Without a slash, the owner comes from the
                // "account" field.
                if (urn.contains("/")) {
                    DocumentField accountField = DocumentField.createStringField(accountURN, accountURN, accountURN, false, false);
                    DocumentField urnField = DocumentField.createStringField(overrideURN, overrideURN, overrideURN, false, false);
                    doc.setHiddenFieldValue(urnField, urn.substring(urn.indexOf("/") + 1));
                    ownerAccount = urn.substring(0, urn.indexOf("/"));
                    doc.setHiddenFieldValue(accountField, ownerAccount);
                }
                else {
                    ownerAccount = (String) doc.getFieldValue("account");
                }
                List<AnnotatedPluginDocument> serviceDocs = documentsByService.get(ownerAccount);
                if (serviceDocs == null) {
                    serviceDocs = new ArrayList<AnnotatedPluginDocument>();
                }
                serviceDocs.add(doc);
                documentsByService.put(ownerAccount, serviceDocs);
            }
        }

        for (final RosterEntryService rosterEntryService : rosterEntryServices.values()) {
            if(rosterEntryService.a_7()){
                // Groups are matched to children by getName(), so a document is requested only
                // when its owner string equals an online child's name. Groups that match no child
                // are never sent.
                final List<AnnotatedPluginDocument> documentList = documentsByService.get(rosterEntryService.getName());
                if (documentList != null) {
                    threadsInProgress.incrementAndGet();
                    new Thread("Status update from individual service retrieve") {
                        RosterEntryService child = rosterEntryService;

                        public void run() {
                            AnnotatedPluginDocument[] documents = documentList.toArray(new AnnotatedPluginDocument[0]);
                            try {
                                child.retrieve(documents, callback, with);
                                results.add(s.a());
                            } catch (DatabaseServiceException e) {
                                results.add(s.a(e));
                            }
                            // Reached in both the success and the failure path, so each started
                            // thread is counted once.
                            threadsFinished.incrementAndGet();
                        }
                    }.start();
                }
            }
        }
        // Same polling as the query retrieve, and it also ends early once d_2() turns false.
        while (threadsFinished.get() < threadsInProgress.get() && account.d_2()) {
            ThreadUtilities.sleep(500);
        }
        // The wording follows the counts. For example, two owner groups and three documents give
        // "The contacts sharing these documents are not online".
        if (threadsInProgress.get() == 0) {
            throw new DatabaseServiceException("The contact" + (documentsByService.size() > 1 ? "s" : "") +
                    " sharing " + (documents.length == 1 ? "this document" : "these documents") + " " +
                    (documentsByService.size() > 1 ? "are" : "is") + " not online", false);
        }
        // Checked after the wait, so a canceled callback ends with this exception instead of a
        // warning.
        if (callback.isCanceled()) {
            throw new DocumentRetrievalCanceledException();
        }
        // Failures from individual children do not abort the call. If an exception is built from
        // the results, its message becomes a warning on the callback and the method returns
        // normally.
        CompositeDocumentRetrieverException e = CompositeDocumentRetrieverException.forRetrieveResults(results);
        if (e != null) {
            callback.issueWarning(e.getMessage(), "Not all documents downloaded");
        }
    }

    public void addDatabaseServiceListener(DatabaseServiceListener listener) {
        databaseServiceListeners.add(listener);
    }

    public void removeDatabaseServiceListener(DatabaseServiceListener listener) {
        databaseServiceListeners.remove(listener);
    }

    void setStatusMessage(final String message, final boolean isBusy) {
        SwingUtilities.invokeLater(new Runnable(){
            // Runs on the Swing event thread. With isBusy false, only the message changes.
            public void run() {
                if(a_3 == null){
                    return;
                }
                a_3.setMessage(message);
                if(isBusy){
                    a_3.statusChanged(GeneiousService.ServiceStatus.BUSY);
                    a_3.iconsChanged();
                }
            }
        });
    }

    public boolean isProOnly() {
        return true;
    }

    /**
     * Returns the account that is being used by this service
     *
     * @return the account associated with the service
     */
    public JabberAccount getAccount() {
        // account is final and assigned in the constructor. This check only prints a stack trace
        // and still returns the value.
        if (account == null) {
            System.out.println("Account is null!");
            new Exception().printStackTrace();
        }
        return account;
    }

    public int locateSummaryDocument(AnnotatedPluginDocument document, AnnotatedPluginDocument[] againstDocuments) {
            URN urn = document.getURN();
        LOG.fine(urn == null ? "null" : urn.toString());
        if (urn != null) {
            String requestedUrn = urn.toString();
            for (int j = 0; j < againstDocuments.length; j++) {
                URN foundUrn = againstDocuments[j].getURN();
                // A prefix match is enough, and the first match wins. For example, a requested
                // "x:1" also matches "x:12". The result is -1 when the document has no URN or
                // nothing matches.
                if (foundUrn != null && foundUrn.toString().startsWith(requestedUrn)) {
                    return j;
                }
            }
        }
        return -1;
    }

    public ExtendedSearchOption[] getExtendedSearchOptions(boolean forRefinedSearch) {
        // Refined searches get no extended options. Otherwise the only option is a
        // text-or-similarity choice keyed "searchType".
        if (forRefinedSearch) {
            return new ExtendedSearchOption[0];
        }
        return new ExtendedSearchOption[]{new TextOrSimilaritySearchOption("searchType")};
    }
}
