package com.nordedex.core.documents;

import ca.odell.glazedlists.EventList;

import com.nordedex.geneious.publicapi.documents.PluginDocument;

import java.util.ArrayList;
import java.util.List;

/**
 * An event list of annotated documents, with static helpers in {@link ResultList}.
 */
public interface AnnotatedDocumentUtilities extends EventList<AnnotatedDocument> {

    final class ResultList {
        private ResultList() {
        }

        /**
         * @return the document class of each document in the list, in order; empty for null
         */
        @SuppressWarnings("unchecked")
        public static Class<? extends PluginDocument>[] getDocumentClasses(List<? extends AnnotatedDocument> documents) {
            List<Class<? extends PluginDocument>> result = new ArrayList<Class<? extends PluginDocument>>();
            if (documents != null) {
                for (AnnotatedDocument document : documents) {
                    result.add(document.getDocumentClass());
                }
            }
            return result.toArray(new Class[0]);
        }
    }
}
