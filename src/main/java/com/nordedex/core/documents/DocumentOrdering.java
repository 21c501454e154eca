package com.nordedex.core.documents;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;

import java.util.ArrayList;
import java.util.List;

/**
 * Conversions between document lists and the forms shown to the user when an operation depends on
 * the order of its input documents.
 */
public class DocumentOrdering {

    private DocumentOrdering() {
    }

    /**
     * An order of the inputs, given as indices into the original document list, which it keeps so
     * that the documents can be recovered.
     */
    public static class IndexOrder extends ArrayList<Integer> {
        private final List<? extends AnnotatedPluginDocument> documents;

        IndexOrder(List<? extends AnnotatedPluginDocument> documents) {
            this.documents = new ArrayList<AnnotatedPluginDocument>(documents);
            for (int i = 0; i < documents.size(); i++) {
                add(i);
            }
        }

        public AnnotatedPluginDocument getDocument(int index) {
            return documents.get(index);
        }

        /**
         * @return the name shown for the input at the given index
         */
        public String getLabel(int index) {
            String name = documents.get(index).getName();
            return name == null ? "Unnamed document" : name;
        }
    }

    /**
     * Wraps each document so that it is shown by name.
     *
     * @return a list of {@link DocumentWrapper}s in the same order
     */
    public static List toOrderedList(List documents) {
        List<DocumentWrapper> wrappers = new ArrayList<DocumentWrapper>();
        for (Object document : documents) {
            wrappers.add(new DocumentWrapper((AnnotatedPluginDocument) document));
        }
        return wrappers;
    }

    /**
     * Reverses {@link #toOrderedList}.
     */
    public static List toDocuments(List orderedList) {
        List<AnnotatedPluginDocument> documents = new ArrayList<AnnotatedPluginDocument>();
        for (Object wrapper : orderedList) {
            documents.add(((DocumentWrapper) wrapper).getDocument());
        }
        return documents;
    }

    /**
     * @return the documents' current order as indices 0..n-1, remembering the documents
     */
    public static List<Integer> orderForDependencies(List<? extends AnnotatedPluginDocument> documents) {
        return new IndexOrder(documents);
    }

    /**
     * @param order an order returned by {@link #orderForDependencies}, possibly rearranged
     * @return the documents in that order
     */
    public static List<AnnotatedDocument> fromDependencyOrder(List<Integer> order) {
        IndexOrder indexOrder = (IndexOrder) order;
        List<AnnotatedDocument> documents = new ArrayList<AnnotatedDocument>();
        for (Integer index : indexOrder) {
            documents.add((AnnotatedDocument) indexOrder.getDocument(index));
        }
        return documents;
    }
}
