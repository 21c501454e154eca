/*
 * Receives the documents that a query agent's search returns and stores those whose URN the agent
 * has not yet recorded. It resolves each new document's referenced documents, tags it with its
 * source, then copies it into the agent's smart folder or destination, or only counts it when the
 * agent records without storing. It updates the agent's shared retrieved-URN list and not-stored
 * count. Cancellation comes from low memory or the agent's cancel flag; a Swing timer polls it and
 * notifies cancel listeners once. Storage errors go into the shared failure reference, and the
 * caller sets the shared finished flag once retrieval ends.
 */
package com.nordedex.iseek.standard.agents;

import com.nordedex.core.services.ReferencedDocumentsResolver;
import com.nordedex.core.services.SourceServiceLookup;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.Timer;

import jebl.util.ProgressListener;

import org.virion.jam.util.SimpleListener;
import org.virion.jam.util.SimpleListenerManager;

/**
 * RetrieveCallback for Agent search results.
 *
 */
class AgentRetrieveCallback extends RetrieveCallback {

    /**
     * Replaced with an empty manager after firing or finishing, so listeners of an ended search
     * are dropped and can never be fired later.
     */
    private SimpleListenerManager searchCancelledListeners = new SimpleListenerManager();

    /**
     * Polls every 150 ms on the Swing event thread once addSearchCancelledListener starts it, and
     * stops itself when the search finishes or is cancelled.
     */
    Timer pollTimer = new Timer(150, new ActionListener() {
        public void actionPerformed(ActionEvent e)
        {
            if(finished.get())
            {
                searchCancelledListeners = new SimpleListenerManager();
                pollTimer.stop();
            }
            else if (isCanceled())
            {
                // Fired before the reset so the registered listeners get exactly one cancellation
                // notice.
                searchCancelledListeners.fire();
                searchCancelledListeners = new SimpleListenerManager();
                pollTimer.stop();
            }
        }
    });

    /**
     * Holds the last DatabaseServiceException from storeDocument; performAction reads it after
     * retrieval returns.
     */
    final AtomicReference failure;

    final AtomicBoolean finished;

    final QueryAgent agent;

    AgentRetrieveCallback(QueryAgent agent, AtomicReference failure, AtomicBoolean finished) {
        this.agent = agent;
        this.failure = failure;
        this.finished = finished;
    }

    @Override
    protected boolean _isCanceled() {
        // Low memory stops retrieval like a cancel but leaves the agent's searching flag and
        // status untouched.
        if(SystemUtilities.isAvailableMemoryLessThan(50)) {
            QueryAgent.log.info("Agent stopped retrieval because memory is low");
            return true;
        }
        if(agent.isCancelled)
        {
            // Clears the agent's searching flag and notifies listeners so the status no longer
            // shows a running search.
            agent.isSearching = false;
            agent.fireStatusChanged(false);
            return true;
        }
        return false;
    }

    @Override
    protected void _add(AnnotatedPluginDocument document, Map<String, Object> searchResultProperties) {
        URN id = document.getURN();

        if (id == null)
        {
            throw new IllegalArgumentException("AnnotatedPluginDocument URN is null");
        }

        // Duplicates are only logged, with no store and no status event.
        if (agent.docsAlreadyRetrieved.contains(id))
        {
            QueryAgent.log.fine("service returning documents that agent already has");
        }
        else
        {
            ReferencedDocumentsResolver.retrieveReferencedDocuments(document, agent.databaseService);
            storeDocument(document);
            // Recorded even when storing was skipped, so later searches pass this URN to the
            // retriever as already retrieved.
            agent.docsAlreadyRetrieved.add(id); // remember that the agent already has the document
            agent.fireStatusChanged(false);
        }
    }

    @Override
    public void setPropertyFields(List<DocumentField> searchFields, DocumentField resultField) {
    }

    private void storeDocument(AnnotatedPluginDocument document)
    {
        SourceServiceLookup.tagDocumentWithSource(document, agent.databaseService);
        // When the agent only records, the document is counted in docsNotStored, which
        // getNumberOfDocsRetrieved subtracts from the list size.
        if (!agent.onlyStoreNew)
        {
            final AnnotatedPluginDocument docToStore = document;
            docToStore.setUnread(true);
            try
            {
                if(agent.smartFolder != null) {
                    // A disabled agent skips the copy, yet the caller still records the URN.
                    if(agent.isEnabled()) {
                        agent.smartFolder.smartAddDocumentCopy(docToStore, ProgressListener.EMPTY);
                    }
                }
                else {
                    WritableDatabaseService storeLocation = agent.getDestination();
                    if(agent.isEnabled()) {
                        storeLocation.addDocumentCopy(docToStore, ProgressListener.EMPTY);
                    }
                }
            }
            catch (DatabaseServiceException e)
            {
                // Not rethrown, so retrieval goes on; a later failure overwrites an earlier one.
                failure.set(e);
            }
        }
        else
        {
            agent.docsNotStored++;
        }
    }

    @Override
    protected void _add(PluginDocument document, Map<String, Object> searchResultProperties) {
        if (!agent.docsAlreadyRetrieved.contains(document.getURN()))
        {
            final AnnotatedPluginDocument annDoc = DocumentUtilities.createAnnotatedPluginDocument(document);
            ReferencedDocumentsResolver.retrieveReferencedDocuments(annDoc, agent.databaseService);
            storeDocument(annDoc);
            // Unlike the annotated overload, a null URN is accepted here: the document is stored
            // but never recorded.
            if (document.getURN() != null)
            {
                agent.docsAlreadyRetrieved.add(document.getURN()); // remember that the agent already has the document
            }
            agent.fireStatusChanged(false);
        }
    }

    @Override
    public void issueWarning(String warningTitle, String warningMessage) {
        Dialogs.showMessageDialog(warningTitle, warningMessage, null, Dialogs.DialogIcon.INFORMATION);
    }

    @Override
     public void addSearchCancelledListener(SimpleListener listener)
     {
         searchCancelledListeners.add(listener);
         // A stopped timer is restarted, so a new listener is polled again.
         if(!pollTimer.isRunning())
         {
             pollTimer.start();
         }
     }


     public void removeSearchCancelledListener(SimpleListener listener)
     {
         searchCancelledListeners.remove(listener);
     }
}
