/*
 * Serves documents to a peer that asks for them by URN, sending each one as pretty-printed XML
 * over a transfer writer. A peer first registers a batch of URNs under a request id with
 * registerRequests. It then calls handle once per URN. Each call queues a FileSender in a pool
 * that runs at most four sender threads at once. Each sender loads the document, checks the
 * batch's cancelled flag before and during the transfer, and finally reports SUCCESS or FAILED to
 * the peer through notifyFinishedSendingFile. Once every URN in the batch has been reported, the
 * batch is dropped from the per-peer registry.
 */
package com.nordedex.plugins.p2p.peerService.rpc.methods;

import com.nordedex.geneious.plugins.DocumentRetrievalCanceledException;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.plugins.p2p.jabberAccount.JabberAccount;
import com.nordedex.plugins.p2p.peerService.rpc.RpcHandler;
import com.nordedex.plugins.p2p.peerService.rpc.RpcMethodCall;
import com.nordedex.plugins.p2p.peerService.rpc.RpcParams;

import java.io.Writer;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

public class GetPluginDocumentMethod implements RpcHandler {
    private static final Logger logger = Logger.getLogger(GetPluginDocumentMethod.class.getName());
    public static final MethodName METHOD_NAME = new MethodName("getPluginDocument");

    public String getName() {
        return METHOD_NAME.name;
    }

    /**
     * Sets the cancelled flag on this peer's batch with the given id. Senders already running see
     * it at their next check, and queued senders see it before they open a writer. The peer must
     * already have a registered batch set.
     */
    public static void cancelRequest(JabberAccount from, Integer id) {
        findRequest(from, id).cancel();
    }

    int sequence = 0;
    
    /**
     * Params are read as the URN followed by the request id. The reply is an empty RpcParams
     * returned at once, and the outcome arrives later as a separate notifyFinishedSendingFile
     * call. The batch for this id must be registered first, because the sender looks it up when it
     * is constructed.
     */
    public RpcParams handle(JabberAccount from, String resource, RpcParams params) {
        Iterator<Object> it = params.iterator();
        URN urn = (URN) it.next();
        Integer requestId = (Integer) it.next();
        senderQueue.enqueue(new FileSender(from, resource, requestId, urn));
        return new RpcParams();
    }

    /**
     * The peer's set is created on its first batch. RequestBatch does not override equals, so two
     * batches with the same id are both kept, and findRequest returns whichever one it meets
     * first.
     */
    public static void registerRequests(JabberAccount from, Integer requestId, List<URN> elements) {
        if(requestsByPeer.get(from) == null) {
            requestsByPeer.put(from, new HashSet<RequestBatch>());
        }
        requestsByPeer.get(from).add(new RequestBatch(requestId, elements));
    }

    static class RequestBatch {
        final Integer requestId;
        boolean cancelled = false;
        /**
         * Keyed by the URN string and false until the URN has been reported. Duplicate URNs in the
         * list collapse into one key, so completion counts distinct URNs.
         */
        final Map<String,Boolean> urnStatus = new HashMap<String, Boolean>();
        int completed = 0;

        RequestBatch(Integer requestId, List<URN> elements) {
            this.requestId = requestId;
            for(URN elementURN : elements) {
                urnStatus.put(elementURN.toString(), false);
            }
        }

        void cancel() {
            cancelled = true;
        }

        /**
         * put returns the previous flag. True means the URN was reported twice, so it is logged
         * and not counted. False or null increments the count. A URN that was not in the list
         * (null) also adds a key, so with two listed URNs the map grows to three entries while
         * completed becomes 1.
         */
        void markUrnDone(String urnString) {
            Boolean wasDone = urnStatus.put(urnString, true);
            if(wasDone != null && wasDone) {
                logger.severe("marking URN request true when it wasn't false");
            }else{
                completed++;
            }
        }

        boolean isComplete() {
            return completed == urnStatus.size();
        }
    }

    /**
     * Per-peer batches, shared by the static cancel and register calls and by every sender thread.
     */
    private static final Map<JabberAccount,Set<RequestBatch>> requestsByPeer = new HashMap<JabberAccount, Set<RequestBatch>>();

    /**
     * Linear search by id that returns null when nothing matches. It needs an existing set for the
     * peer.
     */
    private static RequestBatch findRequest(JabberAccount from, Integer id) {
        for(RequestBatch batch : requestsByPeer.get(from)) {
            if(batch.requestId.equals(id)) {
                return batch;
            }
        }
        return null;
    }

    private FileSenderPool senderQueue = new FileSenderPool();

    // Runs queued senders, at most four at a time.
    private static class FileSenderPool {
        private LinkedList<FileSender> pending = new LinkedList<FileSender>();
        private Set<FileSender> active = new HashSet<FileSender>();

        /**
         * FIFO: the sender goes to the tail and is started at once only if fewer than four are
         * active.
         */
        private synchronized void enqueue(FileSender fileSender) {
            pending.addLast(fileSender);
            if(active.size() < 4) {
                startNext();
            }
        }

        /**
         * Fills free slots in FIFO order, one new thread per sender. Because it is synchronized
         * with enqueue and release, the active count and the pending list change together.
         */
        private synchronized void startNext() {
            while(!pending.isEmpty() && active.size() < 4) {
                FileSender fileSender = pending.removeFirst();
                active.add(fileSender);
                new Thread(fileSender, "Run FileSender in response to getPluginDocument() RPC").start();
            }
        }

        /**
         * Called from the sender's finally block, so every sender frees its slot. For example,
         * with five enqueued, four start and the fifth starts only after one of them releases.
         */
        public synchronized void release(FileSender fileSender) {
            active.remove(fileSender);
            startNext();
        }
    }

    final static Map<Integer,Integer> counts = new HashMap<Integer,Integer>();

    private class FileSender implements Runnable {
        final URN urn;
        final RequestBatch batch;
        final JabberAccount peer;
        final String resource;

        private FileSender(JabberAccount from, String resource, Integer requestId, URN urn) {
            this.peer = from;
            this.resource = resource;
            // The batch is bound here, so cancellation and completion tracking use the batch
            // registered when handle ran.
            this.batch = findRequest(from, requestId);
            this.urn = urn;
        }

        public void run() {
            logger.fine("starting urn "+urn);
            boolean retrieved = true;
            Writer writer = null;
            try {
                logger.fine(urn.toString());
                AnnotatedPluginDocument doc = DocumentUtilities.getDocumentByURN(urn);
                if(doc == null) {
                    // A missing document becomes an exception, so it is reported to the peer as
                    // FAILED.
                    throw new DatabaseServiceException("Couldn't find document: "+urn, false);
                }
                Format format = Format.getPrettyFormat();
                XMLOutputter o = new XMLOutputter(format);
                // The whole XML is built in memory, and its character length is the size passed to
                // openTransferWriter.
                String result = o.outputString(doc.toXML());

                // Checked before opening a writer, so a cancelled batch never starts a transfer.
                if(batch.cancelled) {
                    throw new DocumentRetrievalCanceledException();
                }
                writer = peer.openTransferWriter(urn.toString(), result.length(), doc.getName(), resource);
                if(writer == null) {
                    throw new DatabaseServiceException("Could not create file writer", false);
                }

                String remaining = result;

                // send the XML in chunks of at most 4096 characters, checking for cancellation between chunks
                while(remaining.length() > 0) {
                    if(batch.cancelled) {
                        throw new DocumentRetrievalCanceledException();
                    }
                    // A 10000-character result goes out as 4096, 4096 and 1808 characters.
                    int chunkSize = Math.min(4096, remaining.length());
                    String chunk = remaining.substring(0, chunkSize);
                    remaining = remaining.substring(chunkSize);
                    
                    long time = System.currentTimeMillis();
                    writer.write(chunk);
                    // A single write taking over ten seconds is only logged; the loop carries on.
                    if(time+10000 < System.currentTimeMillis()) {
                        logger.fine("Looks like we're stuck");
                    }
                }
                writer.flush();
            }catch(Throwable ex) {
                ex.printStackTrace();
                logger.severe(ex.toString());
                retrieved = false;
            }finally{
                // Runs on success, failure and cancellation alike. The URN is marked done before
                // isComplete is checked, so the last sender to finish is the one that removes the
                // batch.
                batch.markUrnDone(urn.toString());
                String result = retrieved ? "SUCCESS" : "FAILED";
                RpcParams params = new RpcParams(batch.requestId, urn, result);
                new RpcMethodCall(NotifyFinishedSendingFileMethod.NAME, params).send(peer, resource, RpcMethodCall.WhetherToSend.REGARDLESS);
                if(batch.isComplete()) {
                    requestsByPeer.get(peer).remove(batch);
                }

                try {
                    if(writer != null) {
                        writer.close();
                    }
                }catch(Exception ex) {
                }
                // Released last, after the notification and the close, so the next queued sender
                // starts only when this one is fully done.
                senderQueue.release(this);
            }
            logger.fine("finishing urn "+urn);
        }
    }
}
