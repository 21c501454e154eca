/*
 * Translates a SearchRequest into a Nucleus ItemSearchQuery. The top-level node is an And or an
 * Or, chosen by the request's operator, with one child query for each term whose condition is
 * recognised. The class also implements SearchRequestVisitor, and visit delegates to the same
 * conversion.
 */
package com.nordedex.plugins.cloud.client.nucleus;

import com.nordedex.geneious.publicapi.databaseservice.CompoundSearchQuery;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.plugin.DocumentType;
import com.nordedex.nucleus.rest.model.And;
import com.nordedex.nucleus.rest.model.Contains;
import com.nordedex.nucleus.rest.model.ItemSearchParameters;
import com.nordedex.nucleus.rest.model.ItemSearchQuery;
import com.nordedex.nucleus.rest.model.ItemSearchSinglePropertyParameters;
import com.nordedex.nucleus.rest.model.Like;
import com.nordedex.nucleus.rest.model.Not;
import com.nordedex.nucleus.rest.model.Or;
import com.nordedex.plugins.cloud.workspace.search.SearchRequest;
import com.nordedex.plugins.cloud.workspace.search.SearchRequestVisitor;
import com.nordedex.plugins.cloud.workspace.search.SearchTerm;

import java.util.Objects;

public class SearchQueryConverter implements SearchRequestVisitor {

    /**
     * Any operator other than AND produces an Or. Terms that convert to null are skipped, so a
     * request with no usable terms yields an empty And or Or.
     */
    public ItemSearchQuery buildItemSearchQuery(SearchRequest searchRequest) {
        ItemSearchQuery compoundQuery = new ItemSearchQuery();
        if(searchRequest.getOperator() == CompoundSearchQuery.Operator.AND) {
            compoundQuery.setActualInstance(new And());
        } else {
            compoundQuery.setActualInstance(new Or());
        }

        searchRequest.getTerms().stream()
                .map(SearchQueryConverter::toConditionQuery)
                .forEach(query -> {
                    if(query != null) {
                        if(searchRequest.getOperator() == CompoundSearchQuery.Operator.AND) {
                            ((And)compoundQuery.getActualInstance()).addAndItem(query);
                        } else {
                            ((Or)compoundQuery.getActualInstance()).addOrItem(query);
                        }
                    }
                });

        return compoundQuery;
    }

    /**
     * The document-type and name field codes map to the server keys "documentType" and "name"; any
     * other code passes through unchanged. Objects.equals lets a null field code fall through
     * without throwing.
     */
    private static String getSearchKey(SearchTerm term) {
        String fieldCode = term.getFieldCode();
        if(Objects.equals(fieldCode, DocumentType.DOCUMENT_TYPE_FIELD.getCode())) {
            return "documentType";
        }
        if(Objects.equals(fieldCode, DocumentField.NAME_FIELD.getCode())) {
            return "name";
        }
        return fieldCode;
    }

    /**
     * Builds a metadata map holding a single key/value pair for the term.
     */
    private static ItemSearchParameters toMetadataParameters(SearchTerm term) {
        return new ItemSearchParameters().putMetadataItem(getSearchKey(term), term.getValue());
    }

    private static ItemSearchSinglePropertyParameters toSinglePropertyParameters(SearchTerm term) {
        return new ItemSearchSinglePropertyParameters()
                .key(getSearchKey(term))
                .value(term.getValue());
    }

    /**
     * CONTAINS becomes a Like on a single key/value pair, and EQUAL becomes a Contains on a
     * metadata map. The NOT_ forms wrap the same query in a Not. Any other condition returns null,
     * and buildItemSearchQuery drops it.
     */
    private static ItemSearchQuery toConditionQuery(SearchTerm term) {
        switch(term.getCondition()) {
            case CONTAINS:
                return new ItemSearchQuery(new Like().like(toSinglePropertyParameters(term)));

            case NOT_CONTAINS:
                return new ItemSearchQuery(new Not().not(new ItemSearchQuery(new Like().like(toSinglePropertyParameters(term)))));

            case EQUAL:
                return new ItemSearchQuery(new Contains().contains(toMetadataParameters(term)));

            case NOT_EQUAL:
                return new ItemSearchQuery(new Not().not(new ItemSearchQuery(new Contains().contains(toMetadataParameters(term)))));
        }
        return null;
    }

    /**
     * Returns the same query that buildItemSearchQuery builds, typed as Object for the visitor
     * interface.
     */
    @Override
    public Object visit(SearchRequest request) {
        return buildItemSearchQuery(request);
    }
}
