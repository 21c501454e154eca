package com.nordedex.core.documents;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;

import java.util.ArrayList;
import java.util.List;

/**
 * Helpers about the types of documents.
 */
public class DocumentTypes {

    private DocumentTypes() {
    }

    /**
     * Finds the document classes of a list of documents.
     */
    public static final class ClassFinder {
        private ClassFinder() {
        }

        /**
         * @return the document class of each document, in order
         */
        @SuppressWarnings("unchecked")
        public Class<? extends PluginDocument>[] getDocumentClasses(List<? extends AnnotatedPluginDocument> documents) {
            List<Class<? extends PluginDocument>> classes = new ArrayList<Class<? extends PluginDocument>>();
            for (AnnotatedPluginDocument document : documents) {
                classes.add(document.getDocumentClass());
            }
            return classes.toArray(new Class[0]);
        }
    }

    public static final ClassFinder classFinder = new ClassFinder();
}
