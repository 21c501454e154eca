/*
 * filterCallback returns the caller's callback unchanged unless the query is a lone advanced term
 * on the document type field. In that case it returns a wrapper whose add passes an annotated
 * document on only when matchesDocumentType accepts it. isDocumentTypeQuery decides which case
 * applies, and matchesDocumentType compares the document's type name with the term's values.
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

/**
 * Filters retrieved documents on the client side when a query searches on the document type field.
 */
public class DocumentTypeFilter {
    public static RetrieveCallback filterCallback(Query query, RetrieveCallback callback) {
        // Checked first, so a browse query fails even if it would target the document type field.
        if(query.isBrowse()) {
            throw new UnsupportedOperationException("Browse queries are not supported");
        }
        // Only a single AdvancedSearchQueryTerm qualifies; a compound query containing a document
        // type term is passed through unfiltered.
        if(isDocumentTypeQuery(query)) {
            return wrapCallback(callback, (AdvancedSearchQueryTerm)query);
        }

        return callback;
    }

    private static RetrieveCallback wrapCallback(RetrieveCallback callback, AdvancedSearchQueryTerm term) {
        assert Objects.equals(term.getField().getCode(), DocumentType.DOCUMENT_TYPE_FIELD.getCode()) : "Attempt to wrap callback as document type query, when the provided query is not searching on document type";

        return new RetrieveCallback(callback) {
            // Plain documents are rejected; only annotated documents can be filtered here.
            @Override
            protected void _add(PluginDocument document, Map<String, Object> searchResultProperties) {
                throw new UnsupportedOperationException("Unsupported");
            }

            @Override
            protected void _add(AnnotatedPluginDocument document, Map<String, Object> searchResultProperties) {
                // Non-matching documents are dropped silently; matches reach the outer callback
                // with their properties unchanged.
                if(matchesDocumentType(term, document)) {
                    callback.add(document, searchResultProperties);
                }
            }
        };
    }

    // Forwards each document to the delegate at most once, keyed by URN
    private static class DedupingCallback extends RetrieveCallback {
        private final RetrieveCallback delegate;
        /**
         * Weak keys let an entry drop out once nothing else holds that URN, so the set does not
         * keep every URN alive.
         */
        private Set<URN> seenUrns = Collections.newSetFromMap(new MapMaker().weakKeys().makeMap());

        private DedupingCallback(RetrieveCallback delegate) {
            this.delegate = delegate;
        }

        @Override
        protected void _add(PluginDocument document, Map<String, Object> searchResultProperties) {
            throw new UnsupportedOperationException("Unsupported");
        }

        @Override
        protected void _add(AnnotatedPluginDocument document, Map<String, Object> searchResultProperties) {
            if(seenUrns.add(document.getURN())) {
                delegate.add(document, searchResultProperties);
            }
        }

        @Override
        public void remove(AnnotatedPluginDocument documentToRemove) {
            // Forgetting the URN lets the same document be forwarded again if it is added after
            // removal.
            seenUrns.remove(documentToRemove.getURN());
            delegate.remove(documentToRemove);
        }
    }

    public static boolean matchesDocumentType(AdvancedSearchQueryTerm term, AnnotatedPluginDocument document) {
        assert isDocumentTypeQuery(term) : "Tried to check if a document matches a documentType query, but the query provided is NOT a valid document type query (must only target ONE field, and the field MUST be the DocumentType field).";

        // One value equal to the type's display name is enough, and an empty array matches
        // nothing. Example: values {"A", "B"} match a document whose type name is "B". Each
        // value's toString is compared exactly and case-sensitively.
        Object[] values = term.getValues();
        for(Object value : values) {
            if(value.toString().equals(document.getDocumentType().humanReadableName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * True only for a lone advanced term whose field code equals the document type field code;
     * every other query kind returns false.
     */
    public static boolean isDocumentTypeQuery(Query query) {
        if(query instanceof AdvancedSearchQueryTerm) {
            return Objects.equals(
                    ((AdvancedSearchQueryTerm)query).getField().getCode(),
                    DocumentType.DOCUMENT_TYPE_FIELD.getCode());
        }
        return false;
    }
}
