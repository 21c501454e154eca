/*
 * Receives incoming XMPP file transfers that carry documents this side has asked for, pairs each
 * one with a queued RetrieveCallback by file name, rebuilds the XML into an
 * AnnotatedPluginDocument and hands it to that callback. addRequest must queue a callback before
 * the matching transfer arrives, or the transfer is rejected. registerCancelListener fills the
 * cancelled set, and readDocument checks it while the stream is read. Progress and outcome are
 * reported through RemoteDocumentRetrieval. Each update is wrapped in register(callback, this) and
 * removeRequest(callback, this), and is made only when isRegistered holds.
 */
package com.nordedex.plugins.p2p.jabberAccount;

import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.plugins.p2p.rosterEntry.RemoteDocumentRetrieval;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smackx.filetransfer.FileTransferListener;
import org.jivesoftware.smackx.filetransfer.FileTransferManager;
import org.jivesoftware.smackx.filetransfer.FileTransferRequest;
import org.jivesoftware.smackx.filetransfer.IncomingFileTransfer;
import org.virion.jam.util.SimpleListener;

public class DocumentDownloadManager {
    private static final Logger logger = Logger.getLogger(DocumentDownloadManager.class.getName());

    /**
     * Map from the name of the file requested to the requests associated with each name.
     */
    private final Map pendingRequests = new Hashtable();
    /**
     * Details of the downloads which have been cancelled.
     */
    private final Set cancelled = new HashSet();

    /**
     * Invoked once for each incoming transfer request, and runs it all the way from matching to
     * document delivery or failure.
     */
    private final FileTransferListener transferListener = new FileTransferListener() {
        private Map receivedCounts = new HashMap();
        public void fileTransferRequest(FileTransferRequest request) {
            String fileName = request.getFileName();
            List requests = (List) pendingRequests.get(fileName);
            // A transfer whose file name has no queued callback is refused outright. This covers
            // names never requested and names whose queue has already been used up.
            if(requests == null || requests.size() == 0) {
                request.reject();
                return;
            }
            // We assume the first received transfer matches the first requested transfer with the given name.
            RetrieveCallback retrieveCallback = (RetrieveCallback) requests.remove(0);
            // Tallies how many transfers have been matched to each callback, keyed by its hash
            // code.
            if(receivedCounts.get(retrieveCallback.hashCode()) == null) {
                receivedCounts.put(retrieveCallback.hashCode(), 0);
            }
            int count = (Integer)receivedCounts.get(retrieveCallback.hashCode());
            receivedCounts.put(retrieveCallback.hashCode(), count + 1);

            if(retrieveCallback == null) {
                request.reject();
            } else {
                // The transfer is accepted before the registration check. If the retrieval is no
                // longer registered, the request is rejected and the callback is dropped from the
                // queue without reading any data.
                IncomingFileTransfer incomingFileTransfer = request.accept();
                if(!isRetrievalRegistered(retrieveCallback)) {
                    // this has been cancelled
                    request.reject();
                    removeRequest(fileName, retrieveCallback);
                    return;
                }
                try {
                    InputStream reply = incomingFileTransfer.recieveFile();
                    // Checked again after the stream opens, because the retrieval can be
                    // unregistered while the stream is being set up.
                    if(isRetrievalRegistered(retrieveCallback)) {
                        AnnotatedPluginDocument document = readDocument(reply, retrieveCallback);
                        if(document == null) {
                            failTransfer(incomingFileTransfer, fileName, retrieveCallback, new Exception("Document could not be read"));
                        } else {
                            RemoteDocumentRetrieval.register(retrieveCallback, this);
                            if(isRetrievalRegistered(retrieveCallback)) {
                                // The document is delivered only if the sender still shares it
                                // under this file name. Otherwise it is treated as a failure, even
                                // though it was fully read.
                                if(RemoteDocumentRetrieval.getRetrieval(retrieveCallback).isDocumentShared(fileName)) {
                                    retrieveCallback.add(document, null);
                                    RemoteDocumentRetrieval.getRetrieval(retrieveCallback).setLocalStatus(fileName, DatabaseService.RetrieveStatus.SUCCESS);
                                } else {
                                    failTransfer(incomingFileTransfer, fileName, retrieveCallback, new Exception("Document was no longer shared"));
                                }
                            }
                            RemoteDocumentRetrieval.removeRequest(retrieveCallback, this);
                        }
                    } else {
                        // When the retrieval is gone, the transfer is cancelled and the status is
                        // set to ABORTED rather than FAILED.
                        incomingFileTransfer.cancel();
                        RemoteDocumentRetrieval.register(retrieveCallback, this);
                        if (RemoteDocumentRetrieval.isRegistered(retrieveCallback)) {
                            RemoteDocumentRetrieval.getRetrieval(retrieveCallback).setLocalStatus(fileName, DatabaseService.RetrieveStatus.ABORTED);
                        }
                        RemoteDocumentRetrieval.removeRequest(retrieveCallback, this);
                    }
                    reply.close();
                } catch (IOException e) {
                    failTransfer(incomingFileTransfer, fileName, retrieveCallback, e);
                } catch (JDOMException e) {
                    failTransfer(incomingFileTransfer, fileName, retrieveCallback, e);
                } catch (ClassNotFoundException e) {
                    failTransfer(incomingFileTransfer, fileName, retrieveCallback, e);
                } catch (IllegalAccessException e) {
                    failTransfer(incomingFileTransfer, fileName, retrieveCallback, e);
                } catch (InstantiationException e) {
                    failTransfer(incomingFileTransfer, fileName, retrieveCallback, e);
                } catch (XMLSerializationException e) {
                    failTransfer(incomingFileTransfer, fileName, retrieveCallback, e);
                } catch (XMPPException e) {
                    failTransfer(incomingFileTransfer, fileName, retrieveCallback, e);
                } catch (IllegalStateException e) {
                    failTransfer(incomingFileTransfer, fileName, retrieveCallback, e);
                }
                // The callback was already taken from index 0 above. This List.remove therefore
                // finds it only if the same callback was queued twice under this name, and then
                // drops one more occurrence.
                removeRequest(fileName, retrieveCallback);
            }
        }

        // Cancels the transfer, logs the exception, and, if the retrieval is still registered,
        // records the message, tells matching DownloadFailedListeners and sets the status to
        // FAILED.
        private void failTransfer(IncomingFileTransfer incomingFileTransfer, final String fileName, final RetrieveCallback retrieveCallback, Exception e) {
            incomingFileTransfer.cancel();
            logger.severe(e.getClass().getName());
            logger.severe(e.toString());
            RemoteDocumentRetrieval.register(retrieveCallback, this);
            if(isRetrievalRegistered(retrieveCallback)) {
                RemoteDocumentRetrieval.getRetrieval(retrieveCallback).recordFailure(e.getMessage());
                notifyDownloadFailed(retrieveCallback, "File transfer failed:" + e.toString());
                e.printStackTrace();
                RemoteDocumentRetrieval.getRetrieval(retrieveCallback).setLocalStatus(fileName, DatabaseService.RetrieveStatus.FAILED);
            }
            RemoteDocumentRetrieval.removeRequest(retrieveCallback, this);
        }
    };

    /**
     * Create a new DocumentDownloadManager.
     * @param fileTransferManager The manager to use to listen for new incoming file transfers.
     */
    public DocumentDownloadManager(FileTransferManager fileTransferManager) {
        // Registering here means this instance sees every transfer offered through the given
        // manager.
        fileTransferManager.addFileTransferListener(transferListener);
    }

    /**
     * Must be called for a callback before its download for readDocument to notice a cancellation
     * partway through the stream.
     */
    public void registerCancelListener(final RetrieveCallback retrieveCallback) { 
        retrieveCallback.addSearchCancelledListener(new SimpleListener() {
            public void objectChanged() {
                cancelled.add(retrieveCallback);
            }
        });
    }

    private boolean isRetrievalRegistered(RetrieveCallback retrieveCallback) {
        return RemoteDocumentRetrieval.isRegistered(retrieveCallback);
    }

    /**
     * Appending keeps arrival order, so repeated requests for one name are served in the order
     * they were made.
     */
    public void addRequest(String fileName, RetrieveCallback retrieveCallback) {
        logger.fine(fileName);
        synchronized(pendingRequests) {
            List list = (List) pendingRequests.get(fileName);
            if(list == null) {
                list = new ArrayList();
            }
            list.add(retrieveCallback);
            pendingRequests.put(fileName, list);
        }
    }

    /**
     * Expects addRequest to have created a list for fileName already.
     */
    public void removeRequest(String fileName, RetrieveCallback retrieveCallback) {
        logger.fine(fileName);
        synchronized(pendingRequests) {
            List requestList = (List)pendingRequests.get(fileName);
            requestList.remove(retrieveCallback);
        }
    }

    /**
     * Reads the whole stream into a string in chunks of up to 4096 characters, then parses it with
     * SAX. It checks that the root's class attribute names a loadable class, and fills a
     * reflectively created document from the root element. It returns null if the retrieval is
     * unregistered or cancelled during reading.
     */
    private AnnotatedPluginDocument readDocument(InputStream reply, RetrieveCallback retrieveCallback) throws IOException, JDOMException, ClassNotFoundException, IllegalAccessException, InstantiationException, XMLSerializationException {
        Reader replyReader = new InputStreamReader(reply);
        StringBuilder xmlBuilder = new StringBuilder();
        while(true) {
            char[] buffer = new char[4096];
            // This counts characters, not bytes. The reader decodes with the platform default
            // charset.
            int numBytesRead = replyReader.read(buffer);
            if(numBytesRead == -1) {
                break;
            }
            xmlBuilder.append(buffer, 0, numBytesRead);
            RemoteDocumentRetrieval.register(retrieveCallback, this);
            if(!isRetrievalRegistered(retrieveCallback)) {
                return null;
            }
            // Marks activity after each chunk. A 10,000-character document arrives as 4096, 4096
            // and 1808 characters, which gives three updates.
            RemoteDocumentRetrieval.getRetrieval(retrieveCallback).updateLastActivity();
            RemoteDocumentRetrieval.removeRequest(retrieveCallback, this);
            if(cancelled.contains(retrieveCallback)) {
                break;
            }
        }
        replyReader.close();
        // Clearing the mark lets the same callback be reused. The null return makes the caller
        // report "Document could not be read".
        if(cancelled.contains(retrieveCallback)) {
            cancelled.remove(retrieveCallback);
            return null;
        }
        Reader documentReader = new StringReader(xmlBuilder.toString());
        SAXBuilder documentBuilder = new SAXBuilder();
        // The document comes from a remote peer, so external entities are not resolved.
        documentBuilder.setFeature("http://xml.org/sax/features/external-general-entities", false);
        documentBuilder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        // Detaching the root lets fromXML receive the element on its own, without its enclosing
        // Document.
        Element documentElement = documentBuilder.build(documentReader).detachRootElement();
        try {
            Class.forName(documentElement.getAttribute("class").getValue());
        } catch (ClassNotFoundException ex) {
            Logs.d("Document of unknown type could not be downloaded");
            // The caller's ClassNotFoundException handler sends this to failTransfer, so its
            // message is what recordFailure records.
            throw new ClassNotFoundException("This document comes from a plugin you do not have installed.", ex);
        }
        // The concrete document class is loaded by name at run time.
        AnnotatedPluginDocument document = (AnnotatedPluginDocument) Class.forName("com.nordedex.core.documents.AnnotatedDocumentImplementation").newInstance();
        document.fromXML(documentElement);
        return document;
    }

    private List failedListeners = new ArrayList();

    private void notifyDownloadFailed(RetrieveCallback retrieveCallback, String error) {
        for(Object l : failedListeners) {
            DownloadFailedListener listener = (DownloadFailedListener)l;
            // The match is by identity, so a listener fires only for the exact callback object
            // assigned to its field.
            if(listener.callback == retrieveCallback) {
                listener.onFailure(error);
            }
        }
    }

    /**
     * Notified when the download for {@link #callback} fails.
     */
    public static abstract class DownloadFailedListener {
        public RetrieveCallback callback;
        public abstract void onFailure(String errorDescription);
    }
}
