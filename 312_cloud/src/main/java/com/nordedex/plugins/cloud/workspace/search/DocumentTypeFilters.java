/*
 * Filters search results by document type on the client side. filterByDocumentType rejects browse
 * queries. When the query is a single AdvancedSearchQueryTerm on the document type field, it
 * returns a wrapping RetrieveCallback that forwards only annotated documents whose type's
 * human-readable name equals one of the term's values. Any other query gets the caller's callback
 * back unchanged. UniqueDocumentCallback is a separate wrapper that passes each URN through once
 * until it is removed.
 */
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

public class DocumentTypeFilters {
    public static RetrieveCallback filterByDocumentType(
            Query query,
            RetrieveCallback callback) {
        // Browse queries are refused before any type check, so they never reach the unwrapped
        // return either.
        if (query.isBrowse()) {
            throw new UnsupportedOperationException("Browse queries are not supported");
        }

        // Document type terms are matched locally against each result passed to the callback
        if(isDocumentTypeQuery(query)) {
            // The cast holds because isDocumentTypeQuery has already confirmed the query is an
            // AdvancedSearchQueryTerm.
            return wrapCallback(callback, (AdvancedSearchQueryTerm) query);
        }

        return callback;
    }

    private static RetrieveCallback wrapCallback(RetrieveCallback callback, AdvancedSearchQueryTerm term) {
        // Java assertions run only with -ea, so without it this precondition is not checked at run
        // time.
        assert Objects.equals(term.getField().getCode(), DocumentType.DOCUMENT_TYPE_FIELD.getCode()) : "Attempt to wrap callback as document type query, when the provided query is not searching on document type";
        return new RetrieveCallback(callback) {
            @Override
            protected void _add(PluginDocument document, Map<String, Object> searchResultProperties) {
                // Bare PluginDocument results are rejected because the type match reads
                // getDocumentType from an annotated document.
                throw new UnsupportedOperationException("Unsupported");
            }

            @Override
            protected void _add(AnnotatedPluginDocument document, Map<String, Object> searchResultProperties) {
                if(matchesDocumentType(term, document)) {
                    // Matches go straight to the original callback's public add, and non-matching
                    // documents are dropped silently.
                    callback.add(document, searchResultProperties);
                }
            }
        };
    }

    private static class UniqueDocumentCallback extends RetrieveCallback {
        private final RetrieveCallback delegate;
        /**
         * Guava weak keys compare by identity and let entries vanish once a URN is otherwise
         * unreferenced, so two equal but distinct URN objects both pass, and a collected URN's
         * document can pass again.
         */
        private Set<URN> seenUrns = Collections.newSetFromMap(new MapMaker().weakKeys().<URN, Boolean>makeMap());

        private UniqueDocumentCallback(RetrieveCallback delegate) {
            this.delegate = delegate;
        }

        @Override
        protected void _add(PluginDocument document, Map<String, Object> searchResultProperties) {
            throw new UnsupportedOperationException("Unsupported");
        }

        @Override
        protected void _add(AnnotatedPluginDocument document, Map<String, Object> searchResultProperties) {
            // Set.add returns false for a URN already present, so only the first result per URN
            // reaches the delegate.
            if(seenUrns.add(document.getURN())) {
                delegate.add(document, searchResultProperties);
            }
        }

        @Override
        public void remove(AnnotatedPluginDocument document) {
            // Forgetting the URN lets the same document be added again after a removal, and the
            // removal is still forwarded.
            seenUrns.remove(document.getURN());
            delegate.remove(document);
        }
    }

    public static boolean matchesDocumentType(AdvancedSearchQueryTerm term, AnnotatedPluginDocument document) {
        assert isDocumentTypeQuery(term) : "Tried to check if a document matches a documentType query, but the query provided is NOT a valid document type query (must only target ONE field, and the field MUST be the DocumentType field).";

        Object[] documentTypes = term.getValues();

        for(var documentType : documentTypes) {
            // Each value is compared by toString, exactly and case-sensitively; values
            // ["Sequence", "Tree"] match a document whose type name is "Tree", and an empty values
            // array matches nothing.
            if (documentType.toString().equals(document.getDocumentType().humanReadableName)) {
                return true;
            }
        }

        return false;
    }

    public static boolean isDocumentTypeQuery(Query query) {
        if(!(query instanceof AdvancedSearchQueryTerm)) {
            return false;
        }
        AdvancedSearchQueryTerm term = (AdvancedSearchQueryTerm) query;
        // Field codes are compared rather than field objects, so any field carrying the document
        // type code qualifies; a null code on both sides also counts as equal.
        return Objects.equals(term.getField().getCode(), DocumentType.DOCUMENT_TYPE_FIELD.getCode());
    }
}
