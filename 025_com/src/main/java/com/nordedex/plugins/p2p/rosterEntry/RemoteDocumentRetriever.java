/*
 * Fetches documents from a contact's shared folders over RPC, either by query or by a list of
 * URNs, and blocks the calling thread until the peer reports completion, sharing stops, or two
 * minutes pass without activity (touch resets the clock). Each run registers its callback in a
 * static map, so other code can find the retriever by the callback or by the callback's hash code,
 * which is also the id sent in every RPC. URN retrieval keeps a two-slot status per URN that other
 * code fills through setPrimaryStatus and setSecondaryStatus. A background thread requests at most
 * four documents at a time, and the outcomes are merged into one exception or warning. Attached
 * listeners hold a finished retrieval open until they detach.
 */
package com.nordedex.plugins.p2p.rosterEntry;

import com.nordedex.geneious.common.Program;
import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.geneious.common.privateapi.PrivateApiUtilities;
import com.nordedex.geneious.plugins.DocumentRetrievalCanceledException;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.Query;
import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.MalformedURNException;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.plugins.p2p.jabberAccount.JabberAccount;
import com.nordedex.plugins.p2p.peerService.PeerServiceManager;
import com.nordedex.plugins.p2p.peerService.RosterResultListener;
import com.nordedex.plugins.p2p.peerService.rpc.RpcMethodCall;
import com.nordedex.plugins.p2p.peerService.rpc.RpcMethodResponse;
import com.nordedex.plugins.p2p.peerService.rpc.RpcParams;
import com.nordedex.plugins.p2p.peerService.rpc.methods.GetPluginDocumentMethod;
import com.nordedex.plugins.p2p.peerService.rpc.methods.NotifyCancelledRequestingFileMethod;
import com.nordedex.plugins.p2p.peerService.rpc.methods.NotifyFileRequestsComingMethod;
import com.nordedex.plugins.p2p.peerService.rpc.methods.retrievedocumentmethod.RetrieveDocumentMethod;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import org.jivesoftware.smack.RosterEntry;
import org.virion.jam.util.SimpleListener;

public class RemoteDocumentRetriever {

    /**
     * Millisecond time of the last activity; the wait loops give up once it is more than 120000 ms
     * (two minutes) old, and touch() moves it forward.
     */
    private AtomicLong lastActivityTime;
    final RemoteFolderService service;

    /**
     * Documents passed to retrieveDocuments; null when retrieveUrns is called directly, which
     * makes hasDocumentAvailable treat every URN as available.
     */
    private AnnotatedPluginDocument[] documents;
    /**
     * In retrieveUrns, true throws the combined failure and false turns it into a warning on the
     * callback; in retrieveFromQuery, true makes an offline contact return without an exception.
     */
    private final boolean throwOnFailure;

    /**
     * Set by register to the callback this retriever was last registered under;
     * hasDocumentAvailable uses it to check that the retriever is still registered.
     */
    private RetrieveCallback callback;
    /**
     * Keyed by URN string with summary suffixes removed; each value has exactly two slots,
     * PRIMARY_SLOT and SECONDARY_SLOT, and each slot is null until set. The map is rebuilt on
     * every retrieveUrns call.
     */
    private Map<String, RetrieveResult[]> statuses;

    /**
     * Shared by every instance; register adds an entry, unregister removes it, and the find
     * methods look entries up by the callback or by its hashCode.
     */
    private static Map<RetrieveCallback, RemoteDocumentRetriever> ACTIVE_RETRIEVALS = new HashMap<RetrieveCallback, RemoteDocumentRetriever>();

    RemoteDocumentRetriever(RemoteFolderService service) {
        this(service, false);
    }

    RemoteDocumentRetriever(RemoteFolderService service, boolean throwOnFailure) {
        this.service = service;
        this.lastActivityTime = new AtomicLong(System.currentTimeMillis());
        this.throwOnFailure = throwOnFailure;
    }

    private boolean isServiceAvailable() {
        return service.isSharingEnabled();
    }

    /**
     * Adds the listener to the registered retriever, which delays the end of retrieveFromQuery or
     * retrieveUrns until detach removes it. Returns that retriever, or a fresh Object when nothing
     * is registered for the callback, so the result is never null.
     */
    public static Object attach(RetrieveCallback forCallback, Object listener) {
        RemoteDocumentRetriever remoteDocRetriever = findByCallback(forCallback);
        if (remoteDocRetriever == null) {
            return new Object();
        }
        remoteDocRetriever.listeners.add(listener);
        return remoteDocRetriever;
    }

    /**
     * Same as attach, but finds the retriever by the callback's hash code, the id carried in the
     * RPC parameters.
     */
    public static Object attachById(Integer forCallbackId, Object listener) {
        RemoteDocumentRetriever remoteDocRetriever = findById(forCallbackId);
        if (remoteDocRetriever == null) {
            return new Object();
        }
        remoteDocRetriever.listeners.add(listener);
        return remoteDocRetriever;
    }

    /**
     * Does nothing when no retriever is registered for the callback.
     */
    public static void detach(RetrieveCallback fromCallback, Object listener) {
        RemoteDocumentRetriever remoteDocRetriever = findByCallback(fromCallback);
        if (remoteDocRetriever != null) {
            remoteDocRetriever.listeners.remove(listener);
        }
    }

    public static void detachById(Integer forCallbackId, Object listener) {
        RemoteDocumentRetriever remoteDocRetriever = findById(forCallbackId);
        if (remoteDocRetriever != null) {
            remoteDocRetriever.listeners.remove(listener);
        }
    }

    /**
     * Wrapped with Collections.synchronizedList, so each add, remove and size call is atomic;
     * while the list is non-empty, both retrieval methods keep sleeping in 100 ms steps before
     * they unregister.
     */
    private List<Object> listeners = Collections.synchronizedList(new ArrayList<Object>());

    /**
     * Sends one RetrieveDocumentMethod call carrying the query, the search options and the child
     * folder names. It then polls every 100 ms until the folder callback is finished, sharing
     * stops, or the activity clock is two minutes stale. A reply whose first argument is "SUCCESS"
     * means success; any other reply, or no reply, ends in a DatabaseServiceException.
     */
    public void retrieveFromQuery(Query query, RetrieveCallback callback, URN[] searchOptionsUrns) throws DatabaseServiceException {
        final FolderNameRetrieveCallback folderCallback = new FolderNameRetrieveCallback(callback);
        SimpleListener retrieveFlushListener = new SimpleListener() {public void objectChanged() {
            unregister(folderCallback);
        }};
        // For browse queries whose callback accepts later changes, deregistration is left to
        // retrieveFlushListener, which unregisters folderCallback when it fires; otherwise
        // deregistration happens near the end of this method.
        boolean suppressDeregistration = query.isBrowse() && folderCallback.acceptsChangesAfterRetrieveCompletes(retrieveFlushListener);

        RosterEntry recipient = service.getRosterEntryService().sendChildrenRequest();
        // An offline contact raises an exception only when throwOnFailure is false; with true, the
        // method returns without retrieving anything.
        if (!service.getRosterEntryService().isInGeneiusClient()) {
            if (!throwOnFailure) {
                throw new DatabaseServiceException(recipient.getUser() + " is not online in " + Program.name(), false);
            }
        }
        else {
            // Stays null until the peer's reply sets it; a null after waiting is turned into a
            // failure below.
            final AtomicReference<RetrieveResult> result = new AtomicReference<RetrieveResult>(null);
            final PeerServiceManager.PresenceAwareCallback presenceCallback = PeerServiceManager.createCallback(folderCallback, recipient.getUser(), service.getJabberAccount());
            // The presence callback's hash code is the id the peer receives in params, so findById
            // can map it back to this retriever.
            register(presenceCallback, this);
            RpcParams params = new RpcParams(presenceCallback.hashCode(), query, searchOptionsUrns);
            for (String s : service.getChildNames()) {
                params.add(s);
            }

            RosterResultListener resultListener = new RosterResultListener<RpcMethodResponse>(service) {
                @Override
                public void handleResponse(RpcMethodResponse response) {
                    String firstArg = (String)response.getArguments().iterator().next();
                    if(firstArg.equals("SUCCESS")) {
                        result.set(RetrieveResult.success());
                    }
                    else {
                        DatabaseServiceException exception = new DatabaseServiceException("Download failed remotely", false);
                        result.set(RetrieveResult.failure(exception));
                    }
                }
            };

            // Checked before sending, so a cancel that arrived during setup does not start a
            // remote retrieval.
            throwIfCanceled(callback, presenceCallback);
            RpcMethodCall methodCall = new RpcMethodCall(RetrieveDocumentMethod.method, params);
            String onlyResource = service.getRosterEntryService().getAvailableResource();
            // A null resource and a failed send both abort here, before any waiting.
            if (onlyResource == null || !methodCall.send(service.getJabberAccount(), onlyResource, resultListener, RpcMethodCall.WhetherToSend.REGARDLESS)) {
                throw new DatabaseServiceException("Account or contact has gone offline", false);
            }
            // Exits when the callback finishes, sharing stops, or 120000 ms have passed since the
            // last touch: for example, with the last touch at t=0 it gives up once the clock
            // passes t=120000. Cancellation is checked every 100 ms round and throws.
            while (!folderCallback.isFinished() && isServiceAvailable() && lastActivityTime.get() + 120000 > System.currentTimeMillis()) {
                ThreadUtilities.sleep(100);
                throwIfCanceled(callback, presenceCallback);
            }
            // Waits until every listener added through attach or attachById has been detached.
            while (listeners.size() > 0) {
                ThreadUtilities.sleep(100);
            }

            if (!suppressDeregistration) {
                unregister(presenceCallback);               
            }

            // No reply was recorded: this is reported as "Service unavailable" if sharing was
            // turned off, and otherwise as a timeout.
            if (result.get() == null) {
                if (!isServiceAvailable()) {
                    result.set(RetrieveResult.failure("Service unavailable", false));
                }
                else {
                    result.set(RetrieveResult.failure("Retrieve timed out", false));
                }
            }

            presenceCallback.unregister();

            // A failure surfaces as the stored DatabaseServiceException, whether it came from the
            // peer's reply or from the timeout handling above.
            if (!result.get().isSuccess()) {
                throw result.get().getException();
            }
        }

    }

    /**
     * Unregisters before throwing, so a cancelled retrieval does not stay in ACTIVE_RETRIEVALS.
     */
    private void throwIfCanceled(RetrieveCallback callback, PeerServiceManager.PresenceAwareCallback presenceCallback) throws DocumentRetrievalCanceledException {
        if (callback.isCanceled()) {
            unregister(presenceCallback);
            throw new DocumentRetrievalCanceledException();
        }
    }

    /**
     * Skips documents with null URNs but keeps the full array in documents, which
     * hasDocumentAvailable later searches by URN prefix.
     */
    public void retrieveDocuments(AnnotatedPluginDocument[] apds, RetrieveCallback callback, URN[] searchOptionsUrns) throws DatabaseServiceException {
        List<URN> urns = new ArrayList<URN>();
        for (AnnotatedPluginDocument apd : apds) {
            URN urn = apd.getURN();
            if (urn != null) {
                urns.add(urn);
            }
        }
        this.documents = apds;
        retrieveUrns(urns, callback, searchOptionsUrns);
    }

    /**
     * Announces the URN list to the peer; a background thread then requests each document singly
     * while this thread polls. Polling stops when every URN has both status slots set, sharing
     * stops, the download aborts, or the activity clock is stale. The outcome is summarised per
     * URN and either thrown or issued as a warning, depending on throwOnFailure.
     */
    public void retrieveUrns(final List<URN> apdUrns, final RetrieveCallback callback, URN[] searchOptionsUrns) throws DatabaseServiceException {
        final FolderNameRetrieveCallback folderCallback = new FolderNameRetrieveCallback(callback);
        final RosterEntry recipient = service.getRosterEntryService().sendChildrenRequest();
        if (!service.getRosterEntryService().isInGeneiusClient()) {
            String message = recipient.getUser() + " is offline";
            throw new DatabaseServiceException(message, false);
        }
        // Keys must match what setStatus receives, namely the same suffix-stripped URN strings;
        // otherwise setStatus throws IllegalStateException.
        statuses = new HashMap<String, RetrieveResult[]>();
        for (URN urn : apdUrns) {
            String withoutSuffixes = PrivateApiUtilities.removeSummarySuffixes(urn.toString());
            Logs.temp("adding " + withoutSuffixes);
            statuses.put(withoutSuffixes, new RetrieveResult[2]);
        }

        final JabberAccount account = service.getJabberAccount();
        final AtomicBoolean abortDownload = new AtomicBoolean();

        // On search cancellation, tells the peer using the same hash-code id as the file requests;
        // nothing is sent if the contact has no available resource.
        folderCallback.addSearchCancelledListener(new SimpleListener() {
            public void objectChanged() {
                RpcParams params = new RpcParams(folderCallback.hashCode());
                RpcMethodCall methodCall = new RpcMethodCall(NotifyCancelledRequestingFileMethod.NAME, params);
                String recipient = service.getRosterEntryService().getAvailableResource();
                if (recipient != null) {
                    methodCall.send(service.getJabberAccount(), recipient, RpcMethodCall.WhetherToSend.ONLY_IF_DIFFERENT);
                }
            }
        });

        // Registered before the notification goes out, so findById can resolve the hash-code id.
        register(folderCallback, this);
        service.getJabberAccount().getPacketSender().addCallback(folderCallback);
        RpcParams notificationParams = new RpcParams(folderCallback.hashCode(), apdUrns);
        //start downloads
        RpcMethodCall notificationMethod = new RpcMethodCall(NotifyFileRequestsComingMethod.NAME, notificationParams);
        String onlyAvailableResource = service.getRosterEntryService().getAvailableResource();
        // Short-circuits: with no available resource the send is never attempted, and the
        // retrieval fails as "contact went offline".
        boolean notificationSuccessful = onlyAvailableResource != null && notificationMethod.send(account, onlyAvailableResource, RpcMethodCall.WhetherToSend.ONLY_IF_DIFFERENT);
        if (notificationSuccessful) {
            Thread retrievalThread = new Thread("Retrieve files over collaboration") {
                @Override
                public void run() {
                    // Sliding window: at most four URNs are in flight without a primary status,
                    // and the next one waits until one of them gets its primary slot set.
                    int concurrentRetrievals = 4;

                    List<URN> currentlyRetrievingURNs = new LinkedList<URN>();
                    for (URN apdUrn : apdUrns) {
                        while (currentlyRetrievingURNs.size() == concurrentRetrievals) {
                            // Ends the thread without requesting more documents if the callback
                            // finished, sharing stopped, the download aborted, or more than 120000
                            // ms have passed since the last touch.
                            if (folderCallback.isFinished() || !isServiceAvailable() || abortDownload.get() || lastActivityTime.get() + 120000 < System.currentTimeMillis()) {
                                return;
                            }

                            List<URN> toRemove = new ArrayList<URN>();
                            // A URN leaves the window once its primary slot is set, whether with
                            // success or failure.
                            for (URN digest : currentlyRetrievingURNs) {
                                if (getStatus(PrivateApiUtilities.removeSummarySuffixes(digest.toString()), PRIMARY_SLOT) != null) {
                                    toRemove.add(digest);
                                }
                            }
                            for (URN cancelled : toRemove) {
                                currentlyRetrievingURNs.remove(cancelled);  
                            }
                        }
                        currentlyRetrievingURNs.add(apdUrn);

                        // Documents that are no longer shared are marked failed in both slots
                        // without a request; the URN stays in the window but leaves at the next
                        // check, because its primary slot is now set.
                        if (!hasDocumentAvailable(apdUrn.toString())) {
                            String urnString = PrivateApiUtilities.removeSummarySuffixes(apdUrn.toString());
                            RetrieveResult fail = RetrieveResult.failure("The document " + urnString + " was no longer shared", false);
                            setPrimaryStatus(urnString, fail);
                            setSecondaryStatus(urnString, fail);
                            continue;
                        }

                        String withoutSuffixes = PrivateApiUtilities.removeSummarySuffixes(apdUrn.toString());
                        URN realApdUrn;
                        try {
                            realApdUrn = new URN(withoutSuffixes);
                        } catch (MalformedURNException e) {
                            // The stripped string comes from a valid URN; if it were malformed,
                            // the thread would end with an unchecked exception.
                            throw new RuntimeException(e);
                        }
                        // Records the suffix-stripped URN as expected for folderCallback before
                        // the request is sent.
                        service.getJabberAccount().getPacketSender().addExpectedDocument(withoutSuffixes, folderCallback);
                        RpcParams retrieveParams = new RpcParams(realApdUrn, folderCallback.hashCode());
                        RpcMethodCall fileRequest = new RpcMethodCall(GetPluginDocumentMethod.METHOD_NAME, retrieveParams);
                        String onlyResource = service.getRosterEntryService().getAvailableResource();
                        boolean successful = onlyResource != null && fileRequest.send(account, onlyResource, RpcMethodCall.WhetherToSend.ONLY_IF_DIFFERENT);
                        // One failed send stops all further requests and makes the waiting loop
                        // below exit, logged as "aborted at this end".
                        if (!successful) {
                            abortDownload.set(true);
                            break;
                        }
                    }
                }
            };
            retrievalThread.start();

            // Besides the other exits, once the activity clock is stale the loop keeps waiting
            // only while service.waitForChange(0) returns false.
            while (!allStatusesSet() && isServiceAvailable() && !abortDownload.get() && (lastActivityTime.get() + 120000 > System.currentTimeMillis() || !service.waitForChange(0))) {
                ThreadUtilities.sleep(100);
            }

            String reason;
            // countCompleted counts URNs whose two slots are both successes, so "all documents
            // downloaded" needs that count to equal the URN count; otherwise the first matching
            // cause is logged.
            if (countCompleted() == apdUrns.size()) {
                reason = "all documents downloaded";
            } else if (!isServiceAvailable()) {
                reason = "service unavailable";
            } else if (abortDownload.get()) {
                reason = "aborted at this end";
            } else {
                reason = "timeout";
            }

            Logs.info("RemoteDocumentRetrieval: Finished retrieving by URN from " + service +
                    "with callback " + folderCallback.hashCode() + ": " + reason);

            while (listeners.size() > 0) {
                ThreadUtilities.sleep(100);
            }

            unregister(folderCallback);

            if (abortDownload.get()) {
                folderCallback.setFinalStatus("search canceled or account or contact went offline", false);
            }

            // Null means there is nothing to report; with throwOnFailure false, the message
            // becomes a warning and the method returns normally.
            CompositeDocumentRetrieverException overallException = buildCompositeException();
            if (overallException != null) {
                if (throwOnFailure) {
                    throw overallException;
                }
                else {
                    folderCallback.issueWarning(overallException.getMessage(), "Not All Documents Downloaded");
                }
            }
        } else {
            // The notification could not be sent, so no thread was started; the callback is
            // unregistered before throwing.
            String reason = "contact went offline";
            Logs.info("RemoteDocumentRetrieval: Finished retrieving by URN from " + service + ": " + reason);
            synchronized (this) {
                unregister(folderCallback);
            }
            throw new DatabaseServiceException(reason, false);
        }
    }

    public static boolean isRegistered(RetrieveCallback callback) {
        return findByCallback(callback) != null;
    }

    public static boolean isRegisteredId(Integer callbackId) {
        return findById(callbackId) != null;
    }

    /**
     * Looks up the exact registered callback through its equals and hashCode.
     */
    public static RemoteDocumentRetriever findByCallback(RetrieveCallback callback) {
        return ACTIVE_RETRIEVALS.get(callback);
    }

    /**
     * Linear scan comparing hash codes; if several callbacks share the id, the last one iterated
     * wins, and when none matches the result is null.
     */
    public static RemoteDocumentRetriever findById(Integer id) {
        RetrieveCallback callback = null;
        for (RetrieveCallback existingCallback : ACTIVE_RETRIEVALS.keySet()) {
            if (existingCallback.hashCode() == id) {
                callback = existingCallback;
            }
        }
        return ACTIVE_RETRIEVALS.get(callback);
    }

    /**
     * Also records the callback on the retriever, replacing any earlier one; registering the same
     * callback again replaces the mapped retriever.
     */
    static void register(RetrieveCallback callback, RemoteDocumentRetriever remoteDocumentRetriever) {
        Logs.info("Adding callback " + callback.hashCode());
        remoteDocumentRetriever.callback = callback;
        ACTIVE_RETRIEVALS.put(callback, remoteDocumentRetriever);
    }

    /**
     * Also removes the callback from PeerServiceManager by hash code; unregistering an absent or
     * null callback only logs a severe message.
     */
    public static void unregister(RetrieveCallback callback) {
        Logs.info("Removing callback " + (callback == null ? "null" : callback.hashCode()));
        RemoteDocumentRetriever remoteDocumentRetriever = ACTIVE_RETRIEVALS.get(callback);
        if (remoteDocumentRetriever != null) {
            Logs.info("Removing callback " + callback.hashCode());
            ACTIVE_RETRIEVALS.remove(callback);
            PeerServiceManager.removeCallback(callback.hashCode());
        } else {
            Logs.severe("Tried to remove callback " + (callback == null ? "null" : callback.hashCode()) + ", but it wasn't there.");
        }
    }

    /**
     * Per URN: a missing slot counts as "Download timed out", and a failed secondary status wins
     * over the primary; otherwise the primary is used, so a URN counts as a success only if both
     * slots succeeded.
     */
    private CompositeDocumentRetrieverException buildCompositeException() {
        List<RetrieveResult> totalStatuses = new ArrayList<RetrieveResult>();
        for (RetrieveResult[] retrieveResults : statuses.values()) {
            RetrieveResult secondaryStatus = retrieveResults[SECONDARY_SLOT];
            RetrieveResult primaryStatus = retrieveResults[PRIMARY_SLOT];
            if (secondaryStatus == null || primaryStatus == null) {
                totalStatuses.add(RetrieveResult.failure("Download timed out", false));
            } else if (!secondaryStatus.isSuccess()) {
                totalStatuses.add(secondaryStatus);
            } else {
                totalStatuses.add(primaryStatus);
            }
        }
        return CompositeDocumentRetrieverException.forRetrieveResults(totalStatuses);
    }

    public void setPrimaryStatus(String eqdUrn, RetrieveResult result) {
        setStatus(eqdUrn, result, PRIMARY_SLOT);
    }

    public void setSecondaryStatus(String eqdUrn, RetrieveResult result) {
        setStatus(eqdUrn, result, SECONDARY_SLOT);
    }

    public void touch() {
        lastActivityTime.set(System.currentTimeMillis());
    }

    /**
     * Returns false once this retriever's callback is unregistered. Matches documents whose URN
     * string starts with eqdUrn; a match with no folder field counts as available, and otherwise
     * the folder path is split on "/" and looked up in the service.
     */
    public boolean hasDocumentAvailable(String eqdUrn) {
        RemoteDocumentRetriever fileRequest = findByCallback(callback);

        if (fileRequest == null)
            return false;

        // no document list was given, so assume the document is available
        if (fileRequest.documents == null)
            return true;

        for (AnnotatedPluginDocument document : fileRequest.documents) {
            if (document.getURN().toString().startsWith(eqdUrn)) {
                // the document exists, but the folder it is in may not
                String folderName = (String) document.getFieldValue(RetrieveDocumentMethod.folderField.getCode());

                if (folderName == null) {
                    return true;
                }

                // unpack the folder name
                StringTokenizer tok = new StringTokenizer(folderName, "/");
                List<String> folderParts = new ArrayList<String>();
                while (tok.hasMoreTokens()) {
                    folderParts.add(tok.nextToken());
                }

                // Retries the lookup up to 30 times, stopping early when
                // service.waitForChange(20000) returns true, then checks once more; for example,
                // folder "A/B" is looked up as the parts ["A", "B"].
                for (int i = 0; i < 30 && !fileRequest.service.waitForChange(20000); i++) {
                    if (fileRequest.service.findServiceAtPath(folderParts, false) != null) {
                        return true;
                    }
                }
                return (fileRequest.service.findServiceAtPath(folderParts, false) != null);
            }
        }

        return false;
    }

    /**
     * Indexes into each two-element status array in statuses.
     */
    private int PRIMARY_SLOT = 0;
    private int SECONDARY_SLOT = 1;

    /**
     * A null result is ignored; a non-null result for a URN that is not a key of statuses throws
     * IllegalStateException, listing every known key.
     */
    void setStatus(String eqdUrn, RetrieveResult result, int slot) {
        RetrieveResult[] statusHolder = statuses.get(eqdUrn);
        if (result != null) {
            if (statusHolder == null) {
                StringBuilder stringBuilder = new StringBuilder("Tried to get status for " + eqdUrn + " but there was none.  Existing statuses: ");
                for (Map.Entry<String, RetrieveResult[]> statusEntry : statuses.entrySet()) {
                    stringBuilder.append("\n").append(statusEntry.getKey());
                    stringBuilder.append("\t").append(statusEntry.getValue() == null ? "null" : "not null");
                }
                throw new IllegalStateException(stringBuilder.toString());
            }
            statusHolder[slot] = result;
        }
    }

    /**
     * Also true for an empty map, so with no URNs the waiting loop in retrieveUrns exits at once.
     */
    boolean allStatusesSet() {
        for (RetrieveResult[] statusHolder : statuses.values()) {
            if (statusHolder[SECONDARY_SLOT] == null)
                return false;
            if (statusHolder[PRIMARY_SLOT] == null)
                return false;
        }
        return true;
    }

    /**
     * Returns null both for an unknown URN and for an unset slot.
     */
    private RetrieveResult getStatus(String eqdUrn, int slot) {
        RetrieveResult[] results = statuses.get(eqdUrn);
        if (results == null) return null;
        return results[slot];
    }

    private int countCompleted() {
        int completed = 0;
        for (String eqdUrn : statuses.keySet()) {
            RetrieveResult primaryStatus = getStatus(eqdUrn, PRIMARY_SLOT);
            RetrieveResult secondaryStatus = getStatus(eqdUrn, SECONDARY_SLOT);
            if (primaryStatus != null && primaryStatus.isSuccess() && secondaryStatus != null && secondaryStatus.isSuccess()) {
                completed++;
            }
        }
        return completed;
    }
}
