/*
 * Translates a workspace SearchQuery into a Nucleus ItemSearchQuery. The top level is an AND
 * filter for the AND operator and an OR filter for every other operator, and each condition
 * becomes one sub-filter added to it. Substring conditions become like filters on a single
 * property, and equality conditions become contains filters on metadata. The negated forms wrap
 * those in a not filter, and conditions of any other kind convert to null and are dropped,
 * matching the four conditions ConditionSupport allows.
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
import com.nordedex.plugins.cloud.workspace.search.QueryConverter;
import com.nordedex.plugins.cloud.workspace.search.SearchCondition;
import com.nordedex.plugins.cloud.workspace.search.SearchQuery;

import java.util.Objects;

public class SearchQueryConverter implements QueryConverter {

    public ItemSearchQuery toItemSearchQuery(SearchQuery searchQuery) {
        final ItemSearchQuery query = new ItemSearchQuery();

        // With no conditions the result is an empty AND or OR filter.
        if (searchQuery.getOperator() == CompoundSearchQuery.Operator.AND) {
            query.setActualInstance(new AndFilter());
        } else {
            query.setActualInstance(new OrFilter());
        }

        searchQuery.getConditions().stream()
                .map(SearchConditionConverter::toQuery)
                .forEach(subQuery -> {
                    // Null sub-queries from untranslatable conditions are skipped. The cast below
                    // matches the filter type because it repeats the operator test used above.
                    if (subQuery != null) {
                        if (searchQuery.getOperator() == CompoundSearchQuery.Operator.AND) {
                            ((AndFilter) query.getActualInstance()).addAndItem(subQuery);
                        } else {
                            ((OrFilter) query.getActualInstance()).addOrItem(subQuery);
                        }
                    }
                });
        return query;
    }

    private static class SearchConditionConverter {
        private static String fieldName(SearchCondition searchCondition) {
            final String fieldName = searchCondition.getFieldCode();
            // Maps the built-in document type and name field codes to the server's property names;
            // any other field code is sent unchanged.
            if (Objects.equals(fieldName, DocumentType.DOCUMENT_TYPE_FIELD.getCode())) {
                return "documentType";
            }
            if (Objects.equals(fieldName, DocumentField.NAME_FIELD.getCode())) {
                return "name";
            }
            return fieldName;
        }

        private static ItemSearchParameters toMetadataParameters(SearchCondition searchCondition) {
            // Equality uses a metadata map of one field name to its value, for example name to the
            // searched text, inside a contains filter.
            return new ItemSearchParameters().putMetadataItem(fieldName(searchCondition), searchCondition.getValue());
        }

        private static ItemSearchSinglePropertyParameters toSinglePropertyParameters(SearchCondition searchCondition) {
            return new ItemSearchSinglePropertyParameters()
                    .key(fieldName(searchCondition))
                    .value(searchCondition.getValue());
        }

        private static ItemSearchQuery toQuery(SearchCondition condition) {
            // NOT_CONTAINS and NOT_EQUAL reuse the positive filter wrapped in a NotFilter; the
            // default branch returns null for conditions with no translation.
            switch (condition.getCondition()) {
                case CONTAINS:
                    return new ItemSearchQuery(new LikeFilter().like(toSinglePropertyParameters(condition)));
                case NOT_CONTAINS:
                    return new ItemSearchQuery(new NotFilter().not(new ItemSearchQuery(new LikeFilter().like(toSinglePropertyParameters(condition)))));
                case EQUAL:
                    return new ItemSearchQuery(new ContainsFilter().contains(toMetadataParameters(condition)));
                case NOT_EQUAL:
                    return new ItemSearchQuery(new NotFilter().not(new ItemSearchQuery(new ContainsFilter().contains(toMetadataParameters(condition)))));
                default:
                    return null;
            }
        }
    }

    @Override
    public Object convert(SearchQuery search) {
        return toItemSearchQuery(search);
    }
}
