package com.nordedex.core.documents;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;

import java.util.ArrayList;
import java.util.List;

/**
 * The documents selected in a document table, as a document list, with static helpers for
 * copying a selection.
 */
public interface DocumentSelection extends DocumentList {

    final class Query {
        private Query() {
        }

        /**
         * @return a copy of the selected documents; empty for null
         */
        public static List<AnnotatedDocument> getDocuments(DocumentSelection selection) {
            List<AnnotatedDocument> documents = new ArrayList<AnnotatedDocument>();
            if (selection != null) {
                for (Object document : selection) {
                    documents.add((AnnotatedDocument) document);
                }
            }
            return documents;
        }
    }

    final class Conversions {
        private Conversions() {
        }

        /**
         * @return a copy of the selected documents; empty for null
         */
        public static List toDocumentList(DocumentSelection selection) {
            List<Object> documents = new ArrayList<Object>();
            if (selection != null) {
                for (Object document : selection) {
                    documents.add(document);
                }
            }
            return documents;
        }

        public static AnnotatedPluginDocument[] toPluginDocuments(DocumentSelectionSnapshot snapshot) {
            return snapshot.getDocuments().toArray(new AnnotatedPluginDocument[0]);
        }
    }
}
