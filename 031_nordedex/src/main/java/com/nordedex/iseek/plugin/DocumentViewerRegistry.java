package com.nordedex.iseek.plugin;

import com.nordedex.core.documents.AnnotatedDocument;
import com.nordedex.core.documents.DocumentList;
import com.nordedex.core.services.ServiceRegistry;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;
import com.nordedex.iseek.application.ListenerRegistry;
import com.nordedex.iseek.doctable.ExternalViewerLauncher;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Holds a list of DocumentViewerFactory's and lets you query what viewers it can provide
 * for a given list of documents.  DocumentViewerFactory's are registered using registerViewerFactory
 * and unregisterViewerFactory.  Each viewer registers a list of SelectionSignature's that
 * indicate what kind of documents it can view.
 */
public class DocumentViewerRegistry {
    
    //DocumentViewerFactory's are in this ArrayList
    private static ArrayList<DocumentViewerFactory> viewerFactories = new ArrayList<DocumentViewerFactory>();


    /**
     * Register a viewer factory.
     * @param factory the factory to register
     */
    public static synchronized void registerViewerFactory(DocumentViewerFactory factory) {
        if(factory.getName() == null) {
            throw new NullPointerException("DocumentViewerFactory.getName() cannot be null");
        }
        if(factory.getDescription() == null) {
            throw new NullPointerException("DocumentViewerFactory.getDescription() cannot be null");
        }
        if(factory.getSelectionSignatures() == null) {
            throw new NullPointerException("DocumentViewerFactory.getSelectionSignatures() cannot be null");
        }
        viewerFactories.add(factory);
        ListenerRegistry.fireViewerAdded(factory);
    }

    /**
     * Unregister the given viewer
     * @param factory the viewer to unregister
     */
    public static synchronized void unregisterViewerFactory(DocumentViewerFactory factory) {
        // Listeners are notified even when the factory was not registered.
        viewerFactories.remove(factory);
        ListenerRegistry.fireViewerRemoved(factory);
    }

    /**
     * Returns all the DocumentViewerFactory's registered with the registry that can view
     * the first 'restrictToFirstDocuments' documents in the 'documents' list.
     * @param restrictToFirstDocuments The number of documents to pass to DocumentSelectionSignature.matches() or -1 to specify all.
     * @return An array of matching DocumentViewerFactory's
     */
    public static DocumentViewerFactory[] getViewerFactories(DocumentList documents, int restrictToFirstDocuments) {
        // The cast only succeeds at runtime if each element is an AnnotatedPluginDocument;
        // otherwise a ClassCastException is thrown.
        final AnnotatedPluginDocument[] documentArray = (AnnotatedPluginDocument[]) documents.toArray(new AnnotatedDocument[documents.size()]);
        return getViewerFactoriesFor(documentArray, restrictToFirstDocuments);
    }

    /**
     * Returns all the DocumentViewerFactory's registered with the registry that can view
     * the first 'restrictToFirstDocuments' documents in the 'documents' array.
     * @param documents the documents we want viewers for
     * @param restrictToFirstDocuments The number of documents to pass to DocumentSelectionSignature.matches() or -1 to specify all.
     * @return An array of matching DocumentViewerFactory's
     */
    public static DocumentViewerFactory[] getViewerFactoriesFor(AnnotatedPluginDocument[] documents, int restrictToFirstDocuments) {
        // A negative count means use all documents; larger counts are capped at the array length.
        if(restrictToFirstDocuments < 0) {
            restrictToFirstDocuments = documents.length;
        }
        int selectionSize = Math.min(restrictToFirstDocuments, documents.length);
        AnnotatedPluginDocument[] selectionDocs = new AnnotatedPluginDocument[selectionSize];
        long largestDocumentSize = 0;
        for (int i = 0; i < selectionSize; i++) {
            //noinspection UnnecessaryLocalVariable
            final AnnotatedPluginDocument doc = documents[i];

            // the largest size among the selected documents is tracked but not used further
            largestDocumentSize = Math.max(largestDocumentSize, doc.getSize());

            selectionDocs[i] = doc;
        }
        ArrayList<DocumentViewerFactory> matchingFactories = new ArrayList<DocumentViewerFactory>();

        if(selectionDocs.length == 0) {
            // An empty selection always gets just the no-document factory, and no registered
            // viewer is consulted.
            matchingFactories.add(new NoDocumentViewerFactory(ServiceRegistry.getInstance()));
            return matchingFactories.toArray(new DocumentViewerFactory[matchingFactories.size()]);
        }

        //find the viewers that can match the documents
        for (DocumentViewerFactory factory : viewerFactories) {
            if (DocumentSelectionSignature.matches(factory.getSelectionSignatures(), Arrays.asList(selectionDocs))) {
                    matchingFactories.add(factory);
            }
        }

        //see if there are any external viewers with matching document types
        boolean hasExternalViewers = true;
        // The external viewer is offered only when every selected document has one; a single
        // document without one rules it out.
        for (AnnotatedPluginDocument s : selectionDocs) {
            if(ExternalViewerLauncher.findViewer(s) == null) {
                hasExternalViewers = false;
                break;
            }
        }
        if(hasExternalViewers) {
            matchingFactories.add(new ExternalDocumentViewerFactory());
        }

        //if we didn't find anything, then tell the user
        if(matchingFactories.size() == 0) {
            matchingFactories.add(new NoViewersViewerFactory());
        }

        final ArrayList<DocumentViewerFactory> sortedFactories = new ArrayList<DocumentViewerFactory>();
        // Orders the result by the enum order of ViewPrecedence and keeps registration order
        // within each precedence. A factory whose precedence is none of these values would be
        // dropped.
        for (DocumentViewerFactory.ViewPrecedence precedence : DocumentViewerFactory.ViewPrecedence.values()) {
            for (DocumentViewerFactory f : matchingFactories) {
                if(f.getPrecedence() != precedence) {
                    continue;
                }
                sortedFactories.add(f);
            }
        }

        return sortedFactories.toArray(new DocumentViewerFactory[sortedFactories.size()]);
    }


    /**
     * Returns all the DocumentViewerFactory's that can view the given documents. Similar to {@link #getViewerFactoriesFor(com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument[], int)}, except this returns a list and can additionally take null documents, in which case it will return all viewers.
     */
    public static List<DocumentViewerFactory> getViewerFactoriesAsList(AnnotatedPluginDocument[] documents) {
        // Null or empty input returns a copy of every registered factory, not the placeholder that
        // getViewerFactoriesFor returns for an empty selection.
        if(documents == null || documents.length == 0) {
            return new ArrayList<DocumentViewerFactory>(viewerFactories);
        }
        return Arrays.asList(getViewerFactoriesFor(documents, documents.length));
    }
}
