/*
 * Accepts an incoming Smack file transfer only when a RetrieveCallback is queued for its file
 * name; it then reads the stream as XML, builds a document and passes it to that callback. Callers
 * queue callbacks with addCallback before the transfer arrives and may call listenForCancel so a
 * cancelled search stops the read. Whether a callback is still wanted is decided by
 * RemoteDocumentRetriever.isRegistered, checked before receiving, after opening the stream, on
 * each read chunk and before delivery. Success or failure is recorded on that retriever as the
 * secondary status for the file name, and failures also reach any FailureListener holding the same
 * callback.
 */
package com.nordedex.plugins.p2p.jabberAccount;

import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.geneious.plugins.DocumentRetrievalCanceledException;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.plugins.p2p.rosterEntry.RemoteDocumentRetriever;
import com.nordedex.plugins.p2p.rosterEntry.RetrieveResult;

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

/**
 * Listens for incoming file transfers and hands each received document to a
 * callback registered for its file name. Transfers with no registered
 * callback are rejected.
 */
public class FileTransferReceiver {
    private static final Logger logger = Logger.getLogger(FileTransferReceiver.class.getName());
    /**
     * Maps each file name to its waiting callbacks in the order they were added; each request
     * takes the first one, so callbacks waiting on the same name are served one per transfer.
     */
    private final Map<String, List<RetrieveCallback>> callbacksByFileName = new Hashtable<String, List<RetrieveCallback>>();
    /**
     * Callbacks whose search was cancelled; readDocument stops reading when it finds one and then
     * removes it from this set.
     */
    private final Set<RetrieveCallback> cancelledCallbacks = new HashSet<RetrieveCallback>();

    /**
     * Receives the failure message for the one callback it holds; notifyFailure matches that field
     * by identity.
     */
    public static abstract class FailureListener {
        RetrieveCallback callback;

        public abstract void onFailure(String failureMessage);
    }

    class CancelListener implements SimpleListener {
        private final RetrieveCallback callback;

        CancelListener(RetrieveCallback callback) {
            this.callback = callback;
        }

        public void objectChanged() {
            cancelledCallbacks.add(callback);
        }
    }

    /**
     * Registers with the manager at once; transferListener is already set because field
     * initializers run before the constructor body.
     */
    FileTransferReceiver(FileTransferManager fileTransferManager) {
        fileTransferManager.addFileTransferListener(transferListener);
    }

    /**
     * When the callback's search is cancelled, CancelListener marks it so a readDocument in
     * progress leaves its loop and returns null.
     */
    public void listenForCancel(RetrieveCallback callback) {
        callback.addSearchCancelledListener(new CancelListener(callback));
    }

    private final FileTransferListener transferListener = new FileTransferListener() {
        // Counts the requests handed to each callback, keyed by the callback's hash code.
        private Map<Integer, Integer> hitCounts = new HashMap<Integer, Integer>();
        public void fileTransferRequest(FileTransferRequest request) {
            String fileName = request.getFileName();
            List<RetrieveCallback> list = callbacksByFileName.get(fileName);
            // No callback is waiting for this name, so the sender is refused.
            if(list == null || list.size() == 0) {
                request.reject();
                return;
            }
            // Takes the oldest waiting callback off the list, so the next transfer with the same
            // name goes to the next callback.
            RetrieveCallback callback = list.remove(0);
            if(hitCounts.get(callback.hashCode()) == null) {
                hitCounts.put(callback.hashCode(), 0);
            }
            int hitCount = hitCounts.get(callback.hashCode());
            hitCounts.put(callback.hashCode(), hitCount + 1);
            if(callback == null) {
                request.reject();
            } else {
                // The transfer is accepted before the wanted check; if the callback is no longer
                // wanted, the request is then rejected.
                IncomingFileTransfer incomingFileTransfer = request.accept();
                if(isStillWanted(callback)) {
                    try {
                        InputStream stream = incomingFileTransfer.recieveFile();
                        // The callback may have been dropped while the stream opened; the transfer
                        // is then cancelled, and a cancellation failure is recorded if the
                        // retriever is still registered.
                        if(!isStillWanted(callback)) {
                            incomingFileTransfer.cancel();
                            RemoteDocumentRetriever.register(callback, this);
                            if(RemoteDocumentRetriever.isRegistered(callback)) {
                                RetrieveResult result = RetrieveResult.failure(new DocumentRetrievalCanceledException());
                                RemoteDocumentRetriever.findByCallback(callback).setSecondaryStatus(fileName, result);
                            }
                            RemoteDocumentRetriever.detach(callback, this);
                        } else {
                            // readDocument returns null when the callback stops being wanted or
                            // its search is cancelled mid-read; both cases go to failTransfer,
                            // which reports nothing if the callback is no longer wanted.
                            AnnotatedPluginDocument doc = readDocument(stream, callback);
                            if(doc == null) {
                                failTransfer(incomingFileTransfer, fileName, callback, new Exception("Document could not be read"));
                            } else {
                                RemoteDocumentRetriever.register(callback, this);
                                if(!isStillWanted(callback)) {
                                    //silently ignore it
                                } else {
                                    RemoteDocumentRetriever retriever = RemoteDocumentRetriever.findByCallback(callback);
                                    // The document is delivered only if the retriever still lists
                                    // this file name as available; otherwise the transfer fails as
                                    // no longer shared.
                                    if(retriever.hasDocumentAvailable(fileName)) {
                                        callback.add(doc, null);
                                        retriever.setSecondaryStatus(fileName, RetrieveResult.success());
                                    } else {
                                        failTransfer(incomingFileTransfer, fileName, callback, new Exception("Document was no longer shared"));
                                    }
                                }
                                RemoteDocumentRetriever.detach(callback, this);
                            }
                        }
                        stream.close();
                    } catch(IOException e) {
                        failTransfer(incomingFileTransfer, fileName, callback, e);
                    } catch(JDOMException e) {
                        failTransfer(incomingFileTransfer, fileName, callback, e);
                    } catch(ClassNotFoundException e) {
                        failTransfer(incomingFileTransfer, fileName, callback, e);
                    } catch(IllegalAccessException e) {
                        failTransfer(incomingFileTransfer, fileName, callback, e);
                    } catch(InstantiationException e) {
                        failTransfer(incomingFileTransfer, fileName, callback, e);
                    } catch(XMLSerializationException e) {
                        failTransfer(incomingFileTransfer, fileName, callback, e);
                    } catch(XMPPException e) {
                        failTransfer(incomingFileTransfer, fileName, callback, e);
                    } catch(IllegalStateException e) {
                        failTransfer(incomingFileTransfer, fileName, callback, e);
                    } catch(OutOfMemoryError e) {
                        failTransfer(incomingFileTransfer, fileName, callback, e);
                    }
                } else {
                    request.reject();
                }
                // The callback was already taken off the list above, so this removes another entry
                // only if the same callback was queued twice for this name.
                removeCallback(fileName, callback);
            }
        }

        // Cancels the transfer and logs the error. If the callback is still wanted, it tells
        // matching FailureListeners and records a failure status for the file, wrapping anything
        // that is not a DatabaseServiceException and passing whether it was an IOException.
        private void failTransfer(IncomingFileTransfer incomingFileTransfer, String fileName, RetrieveCallback callback, Throwable e) {
            incomingFileTransfer.cancel();
            logger.severe(e.getClass().getName());
            logger.severe(e.toString());
            RemoteDocumentRetriever.register(callback, this);
            if(!isStillWanted(callback)) {
                //silently ignore
            } else {
                //register this exception with the RemoteDocumentRetriever
                notifyFailure(callback, "File transfer failed:" + e.toString());
                e.printStackTrace();
                DatabaseServiceException cause;
                if(e instanceof DatabaseServiceException) {
                    cause = (DatabaseServiceException) e;
                } else {
                    cause = new DatabaseServiceException(e, e.getMessage(), e instanceof IOException);
                }
                RemoteDocumentRetriever.findByCallback(callback).
                        setSecondaryStatus(fileName, RetrieveResult.failure(cause));
            }
            RemoteDocumentRetriever.detach(callback, this);
        }
    };

    /**
     * A callback counts as wanted while it is registered with RemoteDocumentRetriever.
     */
    private boolean isStillWanted(RetrieveCallback callback) {
        return RemoteDocumentRetriever.isRegistered(callback);
    }

    /**
     * Appends to the list for the name and creates the list on first use; the same callback may be
     * added more than once.
     */
    public void addCallback(String fileName, RetrieveCallback callback) {
        logger.fine(fileName);
        synchronized(callbacksByFileName) {
            List<RetrieveCallback> list = callbacksByFileName.get(fileName);
            if(list == null) {
                list = new ArrayList<RetrieveCallback>();
            }
            list.add(callback);
            callbacksByFileName.put(fileName, list);
        }
    }

    /**
     * Removes the first occurrence only; the list stays in the map even when empty, and an empty
     * list makes the next request for that name be rejected.
     */
    public void removeCallback(String fileName, RetrieveCallback callback) {
        logger.fine(fileName);
        synchronized(callbacksByFileName) {
            List<RetrieveCallback> list = callbacksByFileName.get(fileName);
            list.remove(callback);
        }
    }

    /**
     * Reads the whole stream into a string in chunks of up to 4096 characters and then parses it;
     * for example, 10000 characters could arrive as 4096, 4096 and 1808 before read returns -1. A
     * null result means the read was abandoned.
     */
    @SuppressWarnings("deprecation")
    private AnnotatedPluginDocument readDocument(InputStream stream, RetrieveCallback callback) throws IOException, JDOMException, ClassNotFoundException, IllegalAccessException, InstantiationException, XMLSerializationException {
        Reader r = new InputStreamReader(stream);
        StringBuilder xmlText = new StringBuilder();
        while(true) {
            //check if we will run out of memory soon
            if(SystemUtilities.isAvailableMemoryLessThan(40)) {
                // Thrown before the next chunk is read; fileTransferRequest catches it and turns
                // it into a transfer failure.
                throw new OutOfMemoryError("Not enough memory to continue");
            }
            char[] buffer = new char[4096];
            int result = r.read(buffer);
            if(result == -1) break;
            xmlText.append(buffer, 0, result);
            // Each chunk refreshes the retriever with touch; a callback that is no longer
            // registered ends the read with null.
            RemoteDocumentRetriever.register(callback, this);
            if(isStillWanted(callback)) {
                RemoteDocumentRetriever.findByCallback(callback).touch();
                RemoteDocumentRetriever.detach(callback, this);
            } else {
                RemoteDocumentRetriever.detach(callback, this);
                return null;
            }
            // A cancelled search breaks the loop so the reader is still closed before null is
            // returned below.
            if(cancelledCallbacks.contains(callback)) {
                  break;
            }
        }
        r.close();
        if(cancelledCallbacks.contains(callback)) {
            cancelledCallbacks.remove(callback);
            return null;
        }
        StringReader stringReader = new StringReader(xmlText.toString());
        SAXBuilder saxBuilder = new SAXBuilder();
        //documents arrive from other users, so external entities are not resolved
        saxBuilder.setFeature("http://xml.org/sax/features/external-general-entities", false);
        saxBuilder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        Element xml = saxBuilder.build(stringReader).detachRootElement();
        try {
            // Loads the class named by the root's class attribute only to fail early with a
            // readable message when the plugin defining it is absent; the loaded class is not used
            // further.
            String className = xml.getAttribute("class").getValue();
            PluginUtilities.getClass(className);
        } catch(ClassNotFoundException e) {
            Logs.warning("Document of unknown type could not be downloaded");
            throw new ClassNotFoundException("This document comes from a plugin you do not have installed.", e);
        }
        // Created by reflection from a fixed class name, then filled from the parsed XML.
        AnnotatedPluginDocument doc = (AnnotatedPluginDocument) PluginUtilities.getClass("com.nordedex.core.documents.AnnotatedDocumentImplementation").newInstance();
        doc.fromXML(xml);
        return doc;
    }

    private List<FailureListener> failureListeners = new ArrayList<FailureListener>();

    /**
     * Calls only the listeners whose callback is the same object.
     */
    private void notifyFailure(RetrieveCallback callback, String failureMessage) {
        for(FailureListener failureListener : failureListeners) {
            if(failureListener.callback == callback) {
                failureListener.onFailure(failureMessage);
            }
        }
    }
}
