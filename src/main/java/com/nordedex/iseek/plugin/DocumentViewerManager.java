/*
 * Keeps a static registry of document viewer factories and picks, from that registry, the viewers
 * that fit a given selection. Matching factories are combined with built-in placeholders for an
 * empty selection, external viewers, no match, or an over-size selection on a non-pro licence. The
 * result is ordered by precedence. Registration and removal are synchronized and also update
 * ActionsManager, so the menu side follows the registry.
 */
package com.nordedex.iseek.plugin;

import com.nordedex.core.documents.AnnotatedDocument;
import com.nordedex.core.documents.DocumentList;
import com.nordedex.core.services.ServiceManager;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;
import com.nordedex.geneious.publicapi.plugin.License;
import com.nordedex.iseek.application.ActionsManager;
import com.nordedex.iseek.doctable.DocumentViewers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * API for managing viewers for documents.
 *
 */
public class DocumentViewerManager {

    /**
     * Changed only through the synchronized register and unregister methods. Each factory is kept
     * in the order it was added.
     */
    private static ArrayList<DocumentViewerFactory> viewerFactories = new ArrayList<DocumentViewerFactory>();


    /**
     * Register a new viewer with the system.
     *
     * @param factory viewer factory to register
     */
    public static synchronized void registerViewer(DocumentViewerFactory factory) {
        // Name, description and signatures are all checked before anything is stored, so a failing
        // factory reaches neither the list nor ActionsManager.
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
        ActionsManager.addViewer(factory);
    }

    public static synchronized void unregisterViewer(DocumentViewerFactory factory) {
        viewerFactories.remove(factory);
        ActionsManager.removeViewer(factory);
    }

    /**
     * The document list is copied into an array and every element is passed on for matching.
     */
    public static DocumentViewerFactory[] getViewersForList(DocumentList documentList, int size) {
        return getViewersForDocuments((AnnotatedPluginDocument[])documentList.toArray(new AnnotatedDocument[documentList.size()]), size);
    }

    public static DocumentViewerFactory[] getViewersForDocuments(final AnnotatedPluginDocument[] documents, int size) {
        // A negative size means all documents. Any other size is capped at the array length. With
        // 10 documents, a size of 3 uses the first 3 and a size of 20 uses all 10.
        if(size < 0) {
            size = documents.length;
        } else {
            size = Math.min(size, documents.length);
        }

        // The largest size among the documents considered drives the licence size check below.
        long maxDocumentSize = 0;
        AnnotatedPluginDocument[] localCopyOfDocs = new AnnotatedPluginDocument[size];
        for(int i = 0; i < size; i++) {
            maxDocumentSize = Math.max(maxDocumentSize, documents[i].getSize());
            localCopyOfDocs[i] = documents[i];
        }
        ArrayList<DocumentViewerFactory> matchingViewers = new ArrayList<DocumentViewerFactory>();

        // An empty selection gets only the no-document viewer. It is returned directly, without
        // matching or sorting.
        if(size == 0) {
            matchingViewers.add(new NoDocumentViewerFactory(ServiceManager.getServiceView()));
            return matchingViewers.toArray(new DocumentViewerFactory[0]);
        } else {
            for (DocumentViewerFactory viewer : viewerFactories) {
                if (DocumentSelectionSignature.matches(viewer.getSelectionSignatures(), Arrays.asList(localCopyOfDocs))) {
                    matchingViewers.add(viewer);
                }
            }

            // The external viewer is offered only if every considered document has one.
            boolean hasExternalViewer = true;
            for(AnnotatedPluginDocument doc : localCopyOfDocs) {
                if(DocumentViewers.findViewer(doc) == null) {
                    hasExternalViewer = false;
                    break;
                }
            }

            if(hasExternalViewer) {
                matchingViewers.add(new ExternalDocumentViewerFactory());
            }

            // A selection that no factory matches gets a placeholder viewer. Otherwise, without a
            // pro licence, a document over 100 MiB replaces all matches with the pro-version
            // notice. The single-name form checks the full array length, not the capped size.
            if(matchingViewers.size() == 0) {
                matchingViewers.add(new NoViewersViewerFactory());
            }else if(!License.isProVersion() && maxDocumentSize > BIGGEST_DOCUMENT_TO_VIEW_IN_BYTES) {
                    matchingViewers.clear();
                    String description = "Documents larger than " + formatSizeInMegabytes(BIGGEST_DOCUMENT_TO_VIEW_IN_BYTES) + " require the " + License.proVersionSuffix() + " version to view.";
                    String documentName;
                    if(documents.length == 1) {
                        documentName = documents[0].getName() + " (" + formatSizeInMegabytes(maxDocumentSize) + ")";
                    } else {
                        documentName = "Multiple documents (largest is " + formatSizeInMegabytes(maxDocumentSize) + ")";
                    }
                    matchingViewers.add(new RequireProVersionViewerFactory(License.proVersionSuffix() + " version required", documentName, description));
            }
        }

        // Viewers are grouped by ViewPrecedence in its declared order, and registration order is
        // kept within each group.
        ArrayList<DocumentViewerFactory> sortedViewers = new ArrayList<DocumentViewerFactory>();
        for(DocumentViewerFactory.ViewPrecedence precedence : DocumentViewerFactory.ViewPrecedence.values()) {
            for (DocumentViewerFactory factory : matchingViewers) {
                if (factory.getPrecedence() == precedence) {
                    sortedViewers.add(factory);
                }
            }
        }
        return sortedViewers.toArray(new DocumentViewerFactory[0]);
    }

    /**
     * If the largest document being selected is bigger than this then we will say it can't be viewed
     */
    private static final long BIGGEST_DOCUMENT_TO_VIEW_IN_BYTES = 100 * 1024 * 1024;

    private static String formatSizeInMegabytes(long megabytes) {
        // Despite the parameter name, the input is in bytes. Adding half a MiB before the integer
        // divisions rounds to the nearest MiB. 150,000,000 bytes becomes 150,524,288, then 146,996
        // KiB, then 143, shown as "143 MB". %,d adds grouping separators in the default locale.
        megabytes = (megabytes + 512 * 1024) / 1024 / 1024;   // round to nearest megabyte and convert to megabytes from bytes
        return String.format("%,d MB", megabytes);    // put in commas
    }

    /**
     * Get a list of the currently registered document viewers that can handle the given
     * documents.
     *
     * @param  docs  an array of documents to find viewers for
     * @return a list of compatible viewers, or all registered viewers if no documents are given
     */
    public static List<DocumentViewerFactory> getAvailableViewers(AnnotatedPluginDocument[] docs) {
        // With no documents, a copy of every registered factory is returned, with no placeholders
        // and no sorting.
        if(docs == null || docs.length == 0) {
            return new ArrayList<DocumentViewerFactory>(viewerFactories);
        }
        // Passes the full length so every document is considered.
        return Arrays.asList(getViewersForDocuments(docs, docs.length));
    }

}
