package com.nordedex.plugins.cloud.workspace.search;

import com.nordedex.geneious.publicapi.databaseservice.AdvancedSearchQueryTerm;
import com.nordedex.geneious.publicapi.databaseservice.Query;
import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.plugin.DocumentType;
import com.google.common.collect.MapMaker;

import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Filters search results by document type on the client side, since only the human-readable type
 * name can be compared.
 */
public class DocumentTypeFilter {
    public static RetrieveCallback filterCallback(Query query, RetrieveCallback callback) {
        if (query.isBrowse()) {
            throw new UnsupportedOperationException("Browse queries are not supported");
        }
        // Only a single term on the document type field is filtered; compound queries pass the
        // callback through unchanged.
        if (isDocumentTypeQuery(query)) {
            return wrapCallback(callback, (AdvancedSearchQueryTerm) query);
        }
        return callback;
    }

    /**
     * The wrapper forwards only documents that match the term; all other callback behaviour comes
     * from the delegate passed to the super constructor.
     */
    private static RetrieveCallback wrapCallback(final RetrieveCallback callback, final AdvancedSearchQueryTerm term) {
        assert Objects.equals(
                term.getField().getCode(),
                DocumentType.DOCUMENT_TYPE_FIELD.getCode())
        : "Attempt to wrap callback as document type query, when the provided query is not searching on document type";

        return new RetrieveCallback(callback) {
            @Override
            protected void _add(PluginDocument document, Map<String, Object> searchResultProperties) {
                // Results must arrive as AnnotatedPluginDocument, since matching needs the
                // document type.
                throw new UnsupportedOperationException("Unsupported");
            }

            @Override
            protected void _add(AnnotatedPluginDocument document, Map<String, Object> searchResultProperties) {
                if (matches(term, document)) {
                    callback.add(document, searchResultProperties);
                }
            }
        };
    }

    /**
     * Forwards each URN only once. Weak keys let URNs no longer referenced elsewhere drop out of
     * the set.
     */
    private static class DeduplicatingCallback extends RetrieveCallback {
        private final RetrieveCallback delegate;
        //used WeakReferences to avoid memory leaks
        private Set<URN> seenUrns = Collections.newSetFromMap(new MapMaker().weakKeys().<URN, Boolean>makeMap());

        private DeduplicatingCallback(RetrieveCallback delegate) {
            this.delegate = delegate;
        }

        @Override
        protected void _add(PluginDocument document, Map<String, Object> searchResultProperties) {
            throw new UnsupportedOperationException("Unsupported");
        }

        @Override
        protected void _add(AnnotatedPluginDocument document, Map<String, Object> searchResultProperties) {
            // add returns false for a URN already seen, so duplicates are dropped.
            if (seenUrns.add(document.getURN())) {
                delegate.add(document, searchResultProperties);
            }
        }

        @Override
        public void remove(AnnotatedPluginDocument document) {
            // Forgetting the URN on removal lets the same document be added again later.
            seenUrns.remove(document.getURN());
            delegate.remove(document);
        }
    }

    /**
     * Checks that at least one of the document types selected in the query matches the human-readable name of the documentType of the doc
     *
     * @param term  the term to check that the document matches, the field MUST be the DocumentType field.
     * @param document the document to check
     * @return true if one of the document types selected in the query matches the human-readable name of the
     * documentType of the doc
     */
    public static boolean matches(AdvancedSearchQueryTerm term, AnnotatedPluginDocument document) {
        // Matches when any of the term's values equals the document type's human-readable name; a
        // term with no values matches nothing.
        assert isDocumentTypeQuery(term) : "Tried to check if a document matches a documentType query, but the query provided is NOT a valid document type query (must only target ONE field, and the field MUST be the DocumentType field).";
        Object[] values = term.getValues();
        for (Object value : values) {
            if (value.toString().equals(document.getDocumentType().humanReadableName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return true if the query is an advanced search term on the document type field
     */
    public static boolean isDocumentTypeQuery(Query query) {
        if (query instanceof AdvancedSearchQueryTerm) {
            // Checks the field code only, not the condition or the number of values.
            return Objects.equals(((AdvancedSearchQueryTerm) query).getField().getCode(), DocumentType.DOCUMENT_TYPE_FIELD.getCode());
        }
        return false;
    }
}
