/*
 * Runs the requesting side of fetching documents from a peer's shared folder through RPC calls,
 * either by sending one query or by asking for a list of URNs one at a time. A static map links
 * each callback to the retrieval that registered it. Incoming traffic identified by a callback or
 * its hash code can then find that retrieval, add or remove in-flight requests, record
 * per-document statuses and refresh the idle timer. Each retrieve method registers a callback,
 * sends its calls and polls every 100 ms. It stops when the work finishes, the service becomes
 * unavailable or two minutes pass without activity, then waits for in-flight requests to drain,
 * unregisters and returns a status.
 */
package com.nordedex.plugins.p2p.rosterEntry;

import com.nordedex.components.Dialogs;
import com.nordedex.geneious.common.Program;
import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.geneious.publicapi.databaseservice.BasicSearchQuery;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseService.RetrieveStatus;
import com.nordedex.geneious.publicapi.databaseservice.Query;
import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.MalformedURNException;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.plugins.p2p.global.NotAvailableException;
import com.nordedex.plugins.p2p.jabberAccount.JabberAccount;
import com.nordedex.plugins.p2p.peerService.PeerServiceManager;
import com.nordedex.plugins.p2p.peerService.ResponseListener;
import com.nordedex.plugins.p2p.peerService.rpc.RpcMethodArguments;
import com.nordedex.plugins.p2p.peerService.rpc.RpcMethodCall;
import com.nordedex.plugins.p2p.peerService.rpc.RpcMethodResponse;
import com.nordedex.plugins.p2p.peerService.rpc.methods.GetPluginDocumentMethod;
import com.nordedex.plugins.p2p.peerService.rpc.methods.NotifyCancelledRequestingFileMethod;
import com.nordedex.plugins.p2p.peerService.rpc.methods.NotifyFileRequestsComingMethod;
import com.nordedex.plugins.p2p.peerService.rpc.methods.retrievedocumentmethod.RetrieveDocumentMethod;
import com.nordedex.utilities.GuiUtils;
import com.nordedex.utilities.Mutable;
import com.nordedex.utilities.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.concurrent.atomic.AtomicLong;

import org.jivesoftware.smack.RosterEntry;
import org.virion.jam.util.SimpleListener;

/**
 * A class for the initiator of a remote document retrieval
 */
public class RemoteDocumentRetrieval {

    /**
     * Keys are callbacks and values are the retrieval that registered them; one static HashMap
     * shared by every retrieval.
     */
    private static Map retrievalsByCallback = new HashMap();
    public static boolean isRegistered(Integer ref) {
        return getRetrieval(ref) != null;
    }
    /**
     * Scans every key for a callback whose hashCode equals ref; if several match, the last one
     * iterated wins, and if none match the lookup with a null key returns null unless a null
     * callback was registered.
     */
    public static RemoteDocumentRetrieval getRetrieval(Integer ref) {
        RetrieveCallback callback = null;
        for(RetrieveCallback cb : (Set<RetrieveCallback>) retrievalsByCallback.keySet()) {
            if(cb.hashCode() == ref.intValue()) {
                callback = cb;
            }
        }
        return (RemoteDocumentRetrieval)retrievalsByCallback.get(callback);
    }
    public static boolean isRegistered(RetrieveCallback callback) {
        return getRetrieval(callback) != null;
    }
    public static RemoteDocumentRetrieval getRetrieval(RetrieveCallback callback) {
        return (RemoteDocumentRetrieval)retrievalsByCallback.get(callback);
    }
    /**
     * Also stores the callback on the handler, which isDocumentShared later uses to find its
     * retrieval again.
     */
    public static void register(RetrieveCallback callback, RemoteDocumentRetrieval handler) {
        Logs.info("Adding callback " + callback.hashCode());
        handler.callback = callback;
        retrievalsByCallback.put(callback, handler);
    }
    /**
     * Unregistering a callback that is absent only logs a warning.
     */
    public static void unregister(RetrieveCallback callback) {
        Logs.info("Removing callback " + callback.hashCode());
        if(retrievalsByCallback.get(callback) != null) {
            Logs.info("Removing callback " + callback.hashCode());
            retrievalsByCallback.remove(callback);            
        } else {
            Logs.warning("Tried to remove callback " + callback.hashCode() + ", but it wasn't there.");
        }
    }

    /**
     * Time of the last activity, read by both wait loops and by the request thread; each gives up
     * once two minutes pass without updateLastActivity being called.
     */
    private AtomicLong lastActivityTime;
    public final RemoteFolderService folderService;
    private AnnotatedPluginDocument[] documents;

    /**
     * Maps a failure message to how many documents failed for that reason; filled by recordFailure
     * and read by buildFailureSummary.
     */
    private Map failureCounts = new HashMap();
    private RetrieveCallback callback;
    /**
     * Maps a URN string with its .summary suffixes removed to a two-slot array: slot 0 holds the
     * remote status and slot 1 the local one, with null meaning not yet reported.
     */
    private Map retrieveStatuses;
    /**
     * Requests currently being handled for this retrieval; both retrieve methods wait for this
     * list to empty before unregistering their callback.
     */
    private List activeRequests = new ArrayList();
    /**
     * Shared listener for the notification and per-document calls, whose replies carry nothing
     * this class uses.
     */
    private ResponseListener responseListener = new ResponseListener() {
        @Override
        public void handleResponse(RpcMethodResponse response) {
            // we don't care for the response
        }
    };

    public RemoteDocumentRetrieval(RemoteFolderService folderService) {
        this.folderService = folderService;
        lastActivityTime = new AtomicLong(System.currentTimeMillis());
    }

    private boolean isServiceAvailable() {
        return folderService.isAvailable();
    }

    /**
     * Adds the request to the retrieval registered under callback and returns that retrieval; with
     * no such retrieval nothing is tracked and a new plain Object is returned instead.
     */
    public static Object addRequest(RetrieveCallback callback, Object request) {
        RemoteDocumentRetrieval retrieval = getRetrieval(callback);
        if(retrieval == null) {
            return new Object();
        }
        retrieval.activeRequests.add(request);
        return retrieval;
    }

    /**
     * Same as the callback overload, but finds the retrieval by the callback's hash code as
     * carried in RPC arguments.
     */
    public static Object addRequest(Integer callbackHashcode, Object request) {
        RemoteDocumentRetrieval retrieval = getRetrieval(callbackHashcode);
        if(retrieval == null) {
            return new Object();
        }
        retrieval.activeRequests.add(request);
        return retrieval;        
    }

    public static void removeRequest(RetrieveCallback callback, Object request) {
        RemoteDocumentRetrieval retrieval = getRetrieval(callback);
        if(retrieval != null) {
            retrieval.activeRequests.remove(request);
        }
    }

    public static void removeRequest(Integer callbackHashcode, Object request) {
        RemoteDocumentRetrieval retrieval = getRetrieval(callbackHashcode);
        if(retrieval != null) {
            retrieval.activeRequests.remove(request);
        }
    }

    /**
     * Sends the query to the peer and blocks until it completes. Returns the status the peer
     * replied with, FAILED if no reply arrived before waiting ended, or ABORTED when the contact
     * is offline or goes offline while sending.
     */
    public RetrieveStatus retrieve(final Query query, RetrieveCallback callback, final URN[] urnsToSkip) {
        // An explicit browse and a basic search with empty text both count as browsing, which the
        // wrapper is told about.
        boolean isBrowsing = query.isBrowse() ||
                ((query instanceof BasicSearchQuery) && ((BasicSearchQuery) query).getSearchText().equals(""));
        final RetrieveCallbackWrapper wrapper = new RetrieveCallbackWrapper(callback, isBrowsing, folderService);
        RosterEntry rosterItem = folderService.getRemoteContact().getRosterEntry();

        String statusMessage;
        RetrieveStatus result;
        if(!folderService.getRemoteContact().isOnline()) {
            Dialogs.showMessage(rosterItem.getUser() + " is not online in " + Program.getName());
            result = RetrieveStatus.ABORTED;
        } else {
            final Mutable aborted = new Mutable();

            //create a callback specifically for this remote service retrieval, and give it to the retrieve callback wrapper
            PeerServiceManager._RemoteCallback remoteCallback = PeerServiceManager.createRemoteCallback(wrapper, rosterItem.getUser(), folderService.getAccount());
            // The remote callback's hash code is sent as the first argument, so the peer's replies
            // can be routed back here through getRetrieval(Integer).
            register(remoteCallback, this);

            try {
                RpcMethodArguments arguments = new RpcMethodArguments(remoteCallback.hashCode(), query, urnsToSkip);
                // Each folder path element is appended after the callback hash, query and skipped
                // URNs.
                for(String path : (List<String>) folderService.getFolderPath()) {
                    arguments.add(path);
                }
                ResponseListener listener = new ResponseListener(folderService) {
                    @Override
                    public void handleResponse(RpcMethodResponse response) {
                        // The reply's first parameter is a RetrieveStatus name such as SUCCESS; an
                        // optional second Integer is the number of documents to expect.
                        Iterator param = response.getParameters().iterator();
                        String status = (String) param.next();
                        aborted.set(RetrieveStatus.valueOf(status));

                        // if we've been informed how many documents there will be, let the callback know.
                        if(param.hasNext()) {
                            wrapper.setExpectedCount(((Integer)param.next()).intValue());
                        }
                    }
                };

                final RpcMethodCall methodCall = new RpcMethodCall(RetrieveDocumentMethod.method, arguments);
                methodCall.send(folderService.getAccount(), folderService.getRemoteContact().getJid(), listener);

                // 1000 * 60 * 2 is 120000 ms, so if the wrapper never completes, the loop ends two
                // minutes after the last recorded activity.
                while(!wrapper.isComplete() && this.isServiceAvailable() && (lastActivityTime.get() + (1000 * 60 * 2) > System.currentTimeMillis())) {
                    Utils.sleep(100);
                }
                // Must run before unregister: removeRequest finds this retrieval through the
                // registry, so unregistering first would leave entries that could no longer be
                // removed.
                while(activeRequests.size() > 0) {
                    Utils.sleep(100);
                }
                unregister(remoteCallback);
                // Tells why waiting ended: a reply status was received, the service became
                // unavailable, or otherwise timeout, which also covers a wrapper that completed
                // without any reply.
                statusMessage = aborted.isSet() ? ("retrieve status set to " + ((RetrieveStatus)aborted.get()).toString()) : !this.isServiceAvailable() ? "service unavailable" : "timeout";
                remoteCallback.detach();
                // A completed retrieval still returns FAILED if the peer never sent a status
                // reply.
                result = aborted.isSet() ? (RetrieveStatus)aborted.get() : RetrieveStatus.FAILED;
            } catch (NotAvailableException e) {
                statusMessage = "contact went offline";
                result = RetrieveStatus.ABORTED;
            }

            Logs.info("RemoteDocumentRetrieval.retrieve(" + query + "): Finished retrieving from " + folderService + ": " + statusMessage);
        }
        return result;
    }

    /**
     * Documents without a URN are skipped, so fewer URNs than documents may be requested.
     */
    public RetrieveStatus retrieve(AnnotatedPluginDocument[] documents, RetrieveCallback callback, final URN[] urnsToSkip) {
        final List urns = new ArrayList();
        for(AnnotatedPluginDocument d : documents) {
            URN urn = d.getURN();
            if(urn != null) {
                urns.add(urn);
            }
        }
        //kept so isDocumentShared can check which folder each document is in
        this.documents = documents;
        // Kept on the instance because isDocumentShared looks up each document's folder from this
        // array.
        return retrieveByUrns(urns, callback, urnsToSkip);
    }

    /**
     * Asks the peer for each URN in list and blocks until every document has both statuses, the
     * service becomes unavailable, the user cancels, or the idle timeout passes and
     * folderService.waitForFolders(0) returns true. Returns ABORTED when the contact is offline or
     * the user cancelled, otherwise the combined status of all documents.
     */
    public RetrieveStatus retrieveByUrns(final List list, final RetrieveCallback callback, final URN[] urnsToSkip) {  // list<URN>
        // create a RetrieveCallbackWrapper with callback

        final RetrieveCallbackWrapper wrapper = new RetrieveCallbackWrapper(callback, false, folderService);
        // The expected count is the raw list size, taken before duplicate names collapse in
        // retrieveStatuses.
        wrapper.setExpectedCount(list.size());
        RosterEntry entry = folderService.getRemoteContact().getRosterEntry();

        final JabberAccount account;

        if(!folderService.getRemoteContact().isOnline()) {
            Dialogs.showMessageDialog(GuiUtils.getMainFrame(), entry.getUser() + " is offline", "Cannot Download Document" + (list.size() > 1 ? "s" : ""), 1);
            return RetrieveStatus.ABORTED;
        }
        // A fresh status table for each call; URNs differing only by .summary suffixes share one
        // entry, e.g. x.summary and x both map to x.
        retrieveStatuses = new HashMap();
        for(Object urn : list) {
            retrieveStatuses.put(stripSummarySuffix(urn.toString()), new RetrieveStatus[2]);
        }
        account = folderService.getAccount();
        final Mutable aborted = new Mutable();

        // On cancel, the peer is told to stop sending for this wrapper's hash code, and aborted is
        // set, which ends both the request thread and the main wait loop.
        wrapper.addSearchCancelledListener(new SimpleListener() {
            public void objectChanged() {
                RpcMethodArguments arguments = new RpcMethodArguments(wrapper.hashCode());
                RpcMethodCall call = new RpcMethodCall(NotifyCancelledRequestingFileMethod.methodName, arguments);
                try {
                    call.send(account, folderService.getRemoteContact().getJid(), responseListener);
                } catch (NotAvailableException e) {
                    Logs.warning("could not inform peer to cancel transfer because it has gone offline");
                }
                aborted.set("");
            }
        });
        // Registered before any call goes out, so replies carrying wrapper.hashCode() can already
        // find this retrieval.
        register(wrapper, this);
        folderService.getAccount().getDownloadManager().addRetrieval(wrapper);

        // call NotifyFileRequestsComing on remote end
        {
            // Sends the whole URN list to the peer up front, keyed by the wrapper's hash code; if
            // the contact is unreachable here, the wrapper is unregistered and nothing more is
            // sent.
            RpcMethodArguments arguments = new RpcMethodArguments(wrapper.hashCode(), list);
            RpcMethodCall call = new RpcMethodCall(NotifyFileRequestsComingMethod.methodName, arguments);
            try {
                call.send(account, folderService.getRemoteContact().getJid(), responseListener);
            } catch (NotAvailableException e) {
                Logs.info("RemoteDocumentRetrieval: Finished retrieving by URN from " + folderService + ": " + "contact went offline");
                synchronized (this) {
                    unregister(wrapper);
                }
                return RetrieveStatus.ABORTED;
            }
        }

        // call GetPluginDocument on remote end for each urn in list.
        Thread documentRequestThread = new Thread(new Runnable() {
            // Runs on its own thread so the caller can poll statuses while requests go out one URN
            // at a time.
            public void run() {
                List downloadedURNsToCheck = new LinkedList();
                // At most four URNs may await a remote status; when the window is full, the wait
                // below drops those whose slot 0 is set before another is added.
                int concurrentDownloadMaximum = 4;
                for(Object object : list) {
                    final URN urn = (URN) object;
                    while(downloadedURNsToCheck.size() == concurrentDownloadMaximum) { //i.e. we have lots of documents being downloaded so wait before trying more
                        // Leaves the whole thread if all statuses are set, the service is
                        // unavailable, the user cancelled or two minutes pass without activity.
                        if (!allStatusesSet() && isServiceAvailable() &&
                                !aborted.isSet() &&
                                (lastActivityTime.get() + (1000 * 60 * 2) >= System.currentTimeMillis())) {
                            List<URN> finishedDownloadedUrns = new ArrayList<URN>();
                            for(URN downloaded : (List<URN>)downloadedURNsToCheck) {
                                String downloadedName = stripSummarySuffix(downloaded.toString());
                                if(getStatus(downloadedName, true) != null) {                         
                                    finishedDownloadedUrns.add(downloaded);
                                }
                            }
                            for(URN downloadedURN : finishedDownloadedUrns) {
                                downloadedURNsToCheck.remove(downloadedURN);
                            }
                        } else {
                            return;
                        }
                    }
                    downloadedURNsToCheck.add(urn);
                    // A document whose folder can no longer be found on the peer is counted under
                    // that reason and gets FAILED in both slots, so the wait loops treat it as
                    // finished.
                    if(!isDocumentShared(urn.toString())) {
                        recordFailure("Document was no longer shared");
                        // Cuts one .summary suffix by length, e.g. a.summary gives a.
                        String docName = urn.toString().substring(0, urn.toString().length() - ".summary".length());
                        setStatus(docName, RetrieveStatus.FAILED, true);
                        setStatus(docName, RetrieveStatus.FAILED, false);
                        continue;
                    }

                    String urnStr = urn.toString();
                    String dotSummary = ".summary";
                    URN fileURN = urn;
                    try {
                        // Strips every trailing .summary so the peer is asked for the document URN
                        // itself, e.g. d.summary becomes d.
                        while(urnStr.endsWith(dotSummary)) {
                            urnStr = urnStr.substring(0, urnStr.lastIndexOf('.'));
                            fileURN = new URN(urnStr);
                        }
                    } catch (MalformedURNException e) {
                        throw new RuntimeException(e);
                    }
                    // The download manager is told to expect the stripped name for this wrapper
                    // before the request is sent.
                    folderService.getAccount().getDownloadManager().addExpectedDownload(urnStr, wrapper);
    
                    // The wrapper hash tells the peer which retrieval the document belongs to.
                    RpcMethodArguments arguments = new RpcMethodArguments(fileURN, wrapper.hashCode());
                    RpcMethodCall call = new RpcMethodCall(GetPluginDocumentMethod.methodName, arguments);
                    try {
                        call.send(account, folderService.getRemoteContact().getJid(), responseListener);
                    } catch (NotAvailableException e) {
                        // When the contact is unavailable, the thread stops only if the user has
                        // cancelled; otherwise it goes on to the next URN.
                        if (aborted.isSet()) {
                            break;
                        }
                    }
                }

            }
        });
        documentRequestThread.start();

        // Keeps waiting past the idle timeout as long as folderService.waitForFolders(0) returns
        // false.
        while(!this.allStatusesSet() && this.isServiceAvailable() && !aborted.isSet() && ((lastActivityTime.get() + (1000 * 60 * 2) > System.currentTimeMillis()) || !folderService.waitForFolders(0))) {
            Utils.sleep(100);
        }
        String statusMsg = this.allStatusesSet() ? "status set for all" : !this.isServiceAvailable() ? "service unavailble" : aborted.isSet() ? "aborted at this end" : "timeout";
        Logs.info("RemoteDocumentRetrieval: Finished retrieving by URN from " + folderService + "with callback " + wrapper.hashCode() + ": " + statusMsg);
        // Status and success count are taken before waiting on active requests, so statuses
        // recorded after this point are not included.
        RetrieveStatus left = this.overallStatus();
        int numSuccessful = this.countSuccessful();
        while(activeRequests.size() > 0) {
            Utils.sleep(100);
        }
        unregister(wrapper);
        if(aborted.isSet() && !aborted.equals("")) {
            wrapper.setFinalStatus((String)aborted.get(), false);
        }
        String failureSummary = buildFailureSummary(list.size(), numSuccessful);
        if(failureSummary != null) {
            wrapper.issueWarning(failureSummary, "Not All Documents Downloaded");
        }
        // A cancel overrides the combined status.
        return aborted.isSet() ? RetrieveStatus.ABORTED : left;
    }

    /**
     * Removes every trailing .summary, e.g. a.summary.summary gives a; names without the suffix
     * come back unchanged.
     */
    private static String stripSummarySuffix(String name) {
        String dotSummary = ".summary";

        while(name.endsWith(dotSummary)) {
            name = name.substring(0, name.length() - dotSummary.length());
        }
        return name;
    }

    /**
     * Counts one more failure for message, starting at 1 the first time that message is seen.
     */
    public void recordFailure(String message) {
        Integer integer = (Integer)failureCounts.get(message);
        int failures = integer != null ? integer + 1 : 1;
        failureCounts.put(message, failures);
    }

    /**
     * Returns null when no failure was recorded. Otherwise it writes one line per reason, plus a
     * timeout line for documents neither successful nor failed. For example, 10 documents with 5
     * successful and 3 no longer shared give the Not all heading, 3 documents for that reason and
     * 2 documents for download timed out.
     */
    private String buildFailureSummary(int numDocuments, int numSuccessful) {
        if(failureCounts.size() == 0) {
            return null;
        }
        int failures = 0;
        for (Object aFailureCounts : failureCounts.values()) {
            failures += (Integer) aFailureCounts;
        }
        StringBuilder summary = new StringBuilder();
        // The heading changes only when recorded failures equal the number of documents.
        if(failures == numDocuments) {
            summary.append("Documents did not download successfully:\n\n");
        } else {
            summary.append("Not all documents downloaded successfully:\n\n");
        }
        for(Object failure : failureCounts.keySet()) {
            summary.append(failureCounts.get(failure)).append(" document");
            if(!failureCounts.get(failure).equals(new Integer(1))) {
                summary.append("s");
            }
            summary.append(" failed due to reason: ").append((String)failure).append("\n");
        }
        int itemsThatNeverReturned = numDocuments - numSuccessful - failures;
        if(itemsThatNeverReturned > 0) {
            summary.append(itemsThatNeverReturned).append(" document");
            if(itemsThatNeverReturned != 1) {
                summary.append("s");
            }
            summary.append(" failed due to reason: download timed out\n");
        }
        return summary.toString();
    }

    /**
     * Remote status goes in slot 0, the slot the request thread watches to free its download
     * window.
     */
    public void setRemoteStatus(String filename, RetrieveStatus status) {
        setStatus(filename, status, true);
    }

    /**
     * Local status goes in slot 1; a document counts as finished only when both slots are set.
     */
    public void setLocalStatus(String filename, RetrieveStatus status) {
        setStatus(filename, status, false);
    }

    /**
     * An empty status table counts as all set.
     */
    private boolean allStatusesSet() {
        for(Object urn : retrieveStatuses.keySet()) {
            if(getStatus((String)urn, true) == null || getStatus((String)urn, false) == null) {
                return false;
            }
        }
        return true;
    }

    /**
     * Counts entries whose remote and local statuses are both SUCCESS.
     */
    private int countSuccessful() {
        int count = 0;
        for(Object key : retrieveStatuses.keySet()) {
            String id = (String)key;
            if(getStatus(id, true) == RetrieveStatus.SUCCESS && getStatus(id, false) == RetrieveStatus.SUCCESS) {
                count++;
            }
        }
        return count;
    }

    /**
     * Pushes back the two-minute idle timeout used by both retrieve methods and the request
     * thread.
     */
    public void updateLastActivity() {
        lastActivityTime.set(System.currentTimeMillis());
    }

    /**
     * Returns true when there are no stored documents or the matching document has no
     * document_folder field. Otherwise it takes the first stored document whose URN starts with
     * urn and checks that its folder path still exists on the peer. Returns false when no stored
     * document matches or this retrieval's callback is not registered.
     */
    public boolean isDocumentShared(String urn) {
        RemoteDocumentRetrieval retrieval = getRetrieval(callback);
        if(retrieval == null) {
            return false;
        }
        if(retrieval.documents == null) {
            return true;    
        }
        for(AnnotatedPluginDocument doc : retrieval.documents) {
            if(doc.getURN().toString().startsWith(urn)) {
                String folderPath = (java.lang.String) doc.getFieldValue("document_folder");
                if(folderPath == null) {
                    return true;
                }
                // Splits the folder field on '/', e.g. a/b/c becomes [a, b, c]; StringTokenizer
                // drops empty segments.
                StringTokenizer tokenizer = new StringTokenizer(folderPath, "/");
                List path = new ArrayList();
                while(tokenizer.hasMoreTokens()) {
                    path.add(tokenizer.nextToken());
                }
                // Up to 30 waits of 20000 ms each, ending when waitForFolders returns true or
                // returning early once the folder is found; a final lookup then decides.
                for(int i=0; i < 30; i++) {
                    if(retrieval.folderService.waitForFolders(20000)) {
                        break;
                    } else if(retrieval.folderService.findFolder(path, false) != null) {
                        return true;
                    }
                }
                if(retrieval.folderService.findFolder(path, false) != null) {
                    return true;
                }

                return false;
            }
        }
        return false;
    }

    /**
     * name must be a key of retrieveStatuses, otherwise statuses is null and the assignment throws
     * NullPointerException; a null status leaves the slot unchanged, so a status can be replaced
     * but never cleared.
     */
    public void setStatus(String name, RetrieveStatus status, boolean phase1) {
        RetrieveStatus[] statuses = ((RetrieveStatus[])retrieveStatuses.get(name));
        if(status != null) {
            statuses[phase1 ? 0 : 1] = status;
        }
    }

    /**
     * Returns null both for an unknown name and for a slot not yet reported.
     */
    private RetrieveStatus getStatus(String name, boolean phase1) {
        RetrieveStatus[] statuses = ((RetrieveStatus[])retrieveStatuses.get(name));
        if(statuses == null) {
            return null;
        }
        return statuses[phase1 ? 0 : 1];
    }

    /**
     * Walks entries in HashMap order; for each one it returns the remote status if not SUCCESS,
     * else the local status if not SUCCESS, e.g. remote SUCCESS and local FAILED gives FAILED. A
     * missing status gives FAILED with a warning, and an empty table gives SUCCESS.
     */
    private RetrieveStatus overallStatus() {
        for(Object key : retrieveStatuses.keySet()) {
            String name = (String)key;
            RetrieveStatus remote = getStatus(name, true);
            if(remote == null) {
                Logs.warning("Not all documents had remote retrieve status set when retrieve returned");
                return RetrieveStatus.FAILED;
            }
            if(remote != RetrieveStatus.SUCCESS) {
                return remote;
            } else {
                RetrieveStatus local = getStatus(name, false);
                if(local == null) {
                    Logs.warning("Not all documents had local retrieve status set when retrieve returned");
                    return RetrieveStatus.FAILED;
                }
                if(local != RetrieveStatus.SUCCESS) {
                    return local;
                }
            }
        }
        return RetrieveStatus.SUCCESS;
    }

}
