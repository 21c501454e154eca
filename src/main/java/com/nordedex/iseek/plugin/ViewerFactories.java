package com.nordedex.iseek.plugin;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The registered document viewer factories, and which of them can show given documents (those
 * whose selection signatures match the documents), in the order they were registered.
 */
public class ViewerFactories {
    private static final List<DocumentViewerFactory> factories = new CopyOnWriteArrayList<DocumentViewerFactory>();

    private ViewerFactories() {
    }

    public static void register(DocumentViewerFactory factory) {
        factories.add(factory);
    }

    public static void unregister(DocumentViewerFactory factory) {
        factories.remove(factory);
    }

    /**
     * @return the factories that can show the documents
     */
    public static List<DocumentViewerFactory> getViewerFactories(AnnotatedPluginDocument... documents) {
        List<AnnotatedPluginDocument> list = Arrays.asList(documents);
        List<DocumentViewerFactory> result = new ArrayList<DocumentViewerFactory>();
        for (DocumentViewerFactory factory : factories) {
            if (DocumentSelectionSignature.matches(factory.getSelectionSignatures(), list)) {
                result.add(factory);
            }
        }
        return result;
    }

    /**
     * @param originalDocumentCount how many documents the viewing started with, or -1; it does
     *                              not change which factories match
     * @return the factories that can show the documents
     */
    public static DocumentViewerFactory[] getViewerFactories(List<AnnotatedPluginDocument> documents, int originalDocumentCount) {
        List<DocumentViewerFactory> result = getViewerFactories(documents.toArray(new AnnotatedPluginDocument[0]));
        return result.toArray(new DocumentViewerFactory[0]);
    }

    /**
     * @see #getViewerFactories(List, int)
     */
    public static DocumentViewerFactory[] getFactories(AnnotatedPluginDocument[] documents, int originalDocumentCount) {
        return getViewerFactories(Arrays.asList(documents), originalDocumentCount);
    }

    /**
     * @see #getViewerFactories(List, int)
     */
    public static DocumentViewerFactory[] findFactories(List<AnnotatedPluginDocument> documents, int originalDocumentCount) {
        return getViewerFactories(documents, originalDocumentCount);
    }
}
