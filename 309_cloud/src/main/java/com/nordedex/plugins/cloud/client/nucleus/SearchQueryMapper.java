/*
 * The request's operator picks one root filter, AND for an AND request and OR for anything else,
 * and every term is mapped to a child filter and added to it. CONTAINS becomes a like filter on
 * one property, EQUAL a contains filter over a metadata map, and the NOT variants wrap those in a
 * not filter. Terms with other conditions produce null and are left out, so a request with none
 * mappable gives a root filter with no children. createQuery is the interface entry point and
 * simply returns buildQuery's result.
 */
package com.nordedex.plugins.cloud.client.nucleus;

import com.nordedex.geneious.publicapi.databaseservice.CompoundSearchQuery;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.plugin.DocumentType;
import com.nordedex.nucleus.rest.model.AndFilter;
import com.nordedex.nucleus.rest.model.ContainsFilter;
import com.nordedex.nucleus.rest.model.ItemSearchParameters;
import com.nordedex.nucleus.rest.model.ItemSearchQuery;
import com.nordedex.nucleus.rest.model.ItemSearchSinglePropertyParameters;
import com.nordedex.nucleus.rest.model.LikeFilter;
import com.nordedex.nucleus.rest.model.NotFilter;
import com.nordedex.nucleus.rest.model.OrFilter;
import com.nordedex.plugins.cloud.workspace.search.SearchQueryBuilder;
import com.nordedex.plugins.cloud.workspace.search.SearchRequest;
import com.nordedex.plugins.cloud.workspace.search.SearchTerm;

import java.util.Objects;

/**
 * Converts a database search query built by Geneious to a model used by Nucleus
 */
public class SearchQueryMapper implements SearchQueryBuilder {
    /**
     * The filter type set here is the one cast to below, so both places must test the operator the
     * same way.
     */
    public ItemSearchQuery buildQuery(SearchRequest searchRequest) {
        ItemSearchQuery query = new ItemSearchQuery();
        if (searchRequest.getOperator() == CompoundSearchQuery.Operator.AND) {
            query.setActualInstance(new AndFilter());
        } else {
            query.setActualInstance(new OrFilter());
        }

        searchRequest.getTerms()
                .stream()
                .map(SearchQueryMapper::toItemQuery)
                .forEach(e -> {
                    // Skips terms whose condition has no mapping instead of adding a null child.
                    if (e != null) {
                        if (searchRequest.getOperator() == CompoundSearchQuery.Operator.AND) {
                            ((AndFilter)query.getActualInstance()).addAndItem(e);
                        } else {
                            ((OrFilter)query.getActualInstance()).addOrItem(e);
                        }
                    }
                });
        return query;
    }

    /**
     * Translates the two built-in field codes, document type and name, to the server's property
     * names "documentType" and "name". Every other field code is used unchanged as the key.
     */
    private static String toFieldKey(SearchTerm term) {
        String key = term.getFieldCode();
        if (Objects.equals(key, DocumentType.DOCUMENT_TYPE_FIELD.getCode())) {
            return "documentType";
        } else if (Objects.equals(key, DocumentField.NAME_FIELD.getCode())) {
            return "name";
        }
        return key;
    }

    /**
     * Builds a one-entry metadata map, for example a name term with value "abc" becomes {"name":
     * "abc"}, which the contains filter uses for EQUAL and NOT_EQUAL.
     */
    private static ItemSearchParameters toMetadataParameters(SearchTerm term) {
        ItemSearchParameters itemSearch = new ItemSearchParameters();
        String key = toFieldKey(term);
        itemSearch.putMetadataItem(key, term.getValue());
        return itemSearch;
    }

    /**
     * Key and value for a like filter, used for CONTAINS and NOT_CONTAINS.
     */
    private static ItemSearchSinglePropertyParameters toSinglePropertyParameters(SearchTerm term) {
        return new ItemSearchSinglePropertyParameters()
                .key(toFieldKey(term))
                .value(term.getValue());
    }

    private static ItemSearchQuery toItemQuery(SearchTerm term) {
        // Switching on a null condition throws NullPointerException. A condition outside these
        // four cases falls through to the null return.
        switch (term.getCondition()) {
            case CONTAINS:
                return new ItemSearchQuery(new LikeFilter().like(toSinglePropertyParameters(term)));
            case EQUAL:
                return new ItemSearchQuery(new ContainsFilter().contains(toMetadataParameters(term)));
            case NOT_CONTAINS:
                return new ItemSearchQuery(new NotFilter().not(new ItemSearchQuery(new LikeFilter().like(toSinglePropertyParameters(term)))));
            case NOT_EQUAL:
                return new ItemSearchQuery(new NotFilter().not(new ItemSearchQuery(new ContainsFilter().contains(toMetadataParameters(term)))));
        }

        // Unsupported conditions are skipped
        return null;
    }

    @Override
    public Object createQuery(SearchRequest searchRequest) {
        return buildQuery(searchRequest);
    }
}
