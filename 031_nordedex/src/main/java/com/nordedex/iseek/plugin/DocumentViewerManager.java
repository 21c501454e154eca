/*
 * Keeps a shared list of document viewer factories and works out which of them can display a given
 * selection of documents. Registration rejects a factory whose name, description or selection
 * signatures are null; both registering and unregistering notify ActionsManager. A lookup collects
 * the classes and largest size of the leading documents and keeps the factories whose signatures
 * match those classes. It may add an external-viewer factory, and it substitutes a placeholder
 * factory when nothing is selected, nothing matches, or a non-pro user selects a document over the
 * size limit.
 */
package com.nordedex.iseek.plugin;

import com.nordedex.core.documents.AnnotatedDocument;
import com.nordedex.core.documents.DocumentList;
import com.nordedex.core.services.ServicesManager;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;
import com.nordedex.geneious.publicapi.plugin.License;
import com.nordedex.iseek.application.ActionsManager;
import com.nordedex.iseek.doctable.ExternalViewersManager;

import java.util.ArrayList;
import java.util.Iterator;

public class DocumentViewerManager {
    /**
     * Holds raw DocumentViewerFactory entries in registration order; lookups return matching
     * factories in this same order.
     */
    private static ArrayList factories = new ArrayList();

    public static synchronized void registerFactory(DocumentViewerFactory factory) {
        if(factory.getName() == null) {
            throw new NullPointerException("DocumentViewerFactory.getName() cannot be null");
        }
        if(factory.getDescription() == null) {
            throw new NullPointerException("DocumentViewerFactory.getDescription() cannot be null");
        }
        if(factory.getSelectionSignatures() == null) {
            throw new NullPointerException("DocumentViewerFactory.getSelectionSignatures() cannot be null");
        }
        factories.add(factory);
        ActionsManager.notifyViewerClosed(factory);
    }

    public static synchronized void unregisterFactory(DocumentViewerFactory factory) {
        factories.remove(factory);
        ActionsManager.notifyViewerOpened(factory);
    }

    public static DocumentViewerFactory[] getViewerFactories(DocumentList list, int limit) {
        return getViewerFactories((AnnotatedDocument[]) list.toArray(new AnnotatedDocument[list.size()]), limit);
    }

    /**
     * @param documents the documents to find viewers for
     * @param limit     the number of leading documents to consider,
     *                  a negative value for all.
     *                  <code>limit</code> is to prevent searching too deep through big lists
     * @return the viewer factories for the considered documents
     */
    public static DocumentViewerFactory[] getViewerFactories(AnnotatedDocument[] documents, int limit) {
        // Clamps limit to the array size. With 5 documents, a limit of -1 or 9 becomes 5 and a
        // limit of 2 stays 2. Documents past the limit are ignored for both class and size.
        if(limit < 0) {
            limit = documents.length;
        }
        limit = Math.min(limit, documents.length);

        long largestDocumentSize = 0;
        Class[] documentClasses = new Class[limit];
        for (int i = 0; i < documentClasses.length; i++) {
            largestDocumentSize = Math.max(largestDocumentSize, documents[i].getSize());
            documentClasses[i] = documents[i].getDocumentClass();
        }
        ArrayList factoryList = new ArrayList();
        // An empty array or a limit of 0 returns only the no-document factory, and the signature
        // and size checks are skipped.
        if (documentClasses.length == 0){
            factoryList.add(new NoDocumentViewerFactory(ServicesManager.getInstance()));
        } else {

            Iterator i = factories.iterator();
            while (i.hasNext()) {
                DocumentViewerFactory factory = (DocumentViewerFactory) i.next();
                if (DocumentSelectionSignature.matches(factory.getSelectionSignatures(), documentClasses)) {
                    factoryList.add(factory);
                }
            }

            // The external-viewer factory is added only when every considered class has an
            // external viewer; a single class without one rules it out.
            boolean allDocumentsHaveViewers = true;
            for (Class documentClass : documentClasses) {
                if(ExternalViewersManager.getExternalViewer(documentClass) == null) {
                    allDocumentsHaveViewers = false;
                    break;
                }
            }
            if(allDocumentsHaveViewers) {
                factoryList.add(new ExternalDocumentViewerFactory());
            }

            if (factoryList.size() == 0) {
                factoryList.add(new NoViewersViewerFactory());
            } else if(!License.isProVersion() && largestDocumentSize > 104857600) {
                factoryList.clear();
                String popupMessage = "Documents larger than " + formatMegabytes(104857600) + " require the " + License.proVersionSuffix() + " version to view.";
                String title;
                // The document is named in the title only when the whole array has one element,
                // not when limit has cut it down to one.
                if(documents.length == 1) {
                    title = documents[0].getName() + " (" + formatMegabytes(largestDocumentSize) + ")";
                }
                else {
                    title = "Multiple documents (largest is " + formatMegabytes(largestDocumentSize) + ")";
                }
                factoryList.add(new RequireProVersionViewerFactory(License.proVersionSuffix() + " version required", title, popupMessage));
            }
        }

        return (DocumentViewerFactory[])factoryList.toArray(new DocumentViewerFactory[0]);
    }

    /**
     * Rounds to the nearest whole unit of 1024*1024 bytes by adding half a unit before dividing.
     * So 104857600 gives 100 MB, 1572864 gives 2 MB and 524287 gives 0 MB. %,d adds locale digit
     * grouping, for example 1,024 MB.
     */
    static private String formatMegabytes(long size) {
        int roundingOffset = 1024*1024/2;
        size += roundingOffset;
        long megabytes = (size / 1024) / 1024;
        return String.format("%,d MB", megabytes);
    }
}
