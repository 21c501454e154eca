/*
 * Turns one advanced search term into an SQL fragment over the search-field table that matches the
 * field's value type. Bind values go into the caller's params list in the same order as the "?"
 * placeholders it emits. buildCondition converts and unquotes the term's values, picks an operator
 * through toOperator, then branches on the condition. Ranges become two strict bounds, contains
 * becomes a per-word LIKE chain, and negative conditions become a positive match wrapped in a NOT
 * IN subquery on annotated_document_id. getTableName and the emitted SQL both follow the field's
 * value type.
 */
package com.nordedex.plugins.serverDatabase;

import com.nordedex.geneious.publicapi.databaseservice.AdvancedSearchQueryTerm;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.documents.Condition;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.plugin.DocumentType;

import java.util.Arrays;
import java.util.List;

public class AdvancedSearchQueryBuilder extends BaseQueryBuilder{
    private AdvancedSearchQueryTerm term;

    public AdvancedSearchQueryBuilder(AdvancedSearchQueryTerm query) {
        this.term = query;
    }

    @Override
    public String buildCondition(List<Object> params, String tableAlias) throws DatabaseServiceException {
        DocumentField documentField = term.getField();
        Class<?> valueType = documentField.getValueType();
        Object[] values = term.getValues();
        // Values are converted in a copy, so the term's own array keeps its contents; toOperator
        // later writes into this copy too.
        Object[] convertedValues = Arrays.copyOf(values, values.length);
        SearchFieldType dataType = SearchFieldType.forValueType(valueType);
        // A field whose value type has no SearchFieldType mapping is rejected before any SQL or
        // parameter is produced.
        if(dataType == null) {
            throw new DatabaseServiceException("Document Field of type " + valueType + " not supported", false);
        }
        for(int i = 0; i < convertedValues.length; i++) {
            convertedValues[i] = dataType.convert(convertedValues[i]);
            // A converted string written with surrounding double quotes, such as "\"abc\"", is
            // searched as abc.
            if (convertedValues[i] instanceof String && ((String)convertedValues[i]).startsWith("\"") && ((String) convertedValues[i]).endsWith("\"")) {
                String value = (String) convertedValues[i];
                // Remove surrounding quotes
                convertedValues[i] = value.substring(1, value.length() -1);
            }
        }
        Condition condition = term.getCondition();

        String queryTemplate;

        // toOperator must run before queryString is read on the next lines, because for
        // BEGINS_WITH and ENDS_WITH it rewrites convertedValues[0]; for example, BEGINS_WITH abc
        // becomes abc% here.
        String operator = toOperator(condition, convertedValues);
        String valueField = tableAlias + "." +"value";
        String queryString = convertedValues[0].toString();

        // Bounds are sorted so the smaller one is bound first. With values 10 and 3, params get 3
        // then 10 and the SQL reads value > 3 AND value < 10, so the endpoints themselves do not
        // match.
        if (condition.equals(Condition.IN_RANGE)) {
            List<Object> sortedValues = toSortedList(convertedValues);
            params.addAll(sortedValues);
            assert sortedValues.size() == 2 : "# values != 2: " + sortedValues;
            queryTemplate = " "+tableAlias+".search_field_code = '" + documentField.getCode() + "' AND " + valueField + " > ? AND " + valueField + " < ?";
        } else if (condition.equals(Condition.CONTAINS)) {
            queryTemplate = buildLikeClause(queryString, documentField.getCode(), true, params, tableAlias);
        } else {
            boolean isNegative =  false;
            // toOperator returns the NOT_LIKE_OPERATOR constant itself for NOT_EQUAL, so this
            // reference comparison detects that case. The negative is then built as a positive
            // LIKE and inverted by the NOT IN wrapper below.
            if(operator == NOT_LIKE_OPERATOR || condition.equals(Condition.NOT_CONTAINS)) {
                isNegative = true;
                operator = LIKE_OPERATOR;
            }
            if (condition.equals(Condition.NOT_CONTAINS)) {
                // The true flag yields LIKE, so this matches values containing every word, and the
                // NOT IN wrapper then excludes documents that have such a value.
                queryTemplate = buildLikeClause(queryString, documentField.getCode(), true, params, tableAlias);
            }
            else {
                // The value's placeholder is the first ? in both templates below, so it is added
                // before any second parameter.
                params.add(convertedValues[0]);
                String codeCondition = " "+tableAlias+".search_field_code = '" + documentField.getCode() + "' AND ";
                // For NOT_EQUAL, the inner match also accepts the alias document type's
                // human-readable name as a second parameter, so after inversion documents whose
                // value equals either one are excluded.
                if (QueryConditionMatcher.isConditionQuery(term, Condition.NOT_EQUAL)) {
                    queryTemplate = codeCondition + "(" + valueField + toComparisonOperator(operator, convertedValues[0]) + "? OR " +
                            valueField + " " + toComparisonOperator(operator, DocumentType.ALIAS_DOCUMENT_TYPE.humanReadableName) + "?)";
                    params.add(SearchFieldType.STRING.convert(DocumentType.ALIAS_DOCUMENT_TYPE.humanReadableName));
                } else {
                    // Numbers compare with = rather than LIKE through toComparisonOperator;
                    // strings keep LIKE, which honours any % added by toOperator.
                    queryTemplate = codeCondition + valueField + toComparisonOperator(operator, convertedValues[0]) + "?";
                }
            }
            if(isNegative) {
                // The subquery reuses the same table and alias as the outer query;
                // BaseQueryBuilder.buildJoinClause looks for " NOT IN " in this text to choose its
                // subquery form.
                queryTemplate = " "+tableAlias+".annotated_document_id NOT IN (SELECT DISTINCT(annotated_document_id) FROM "+getTableName()+" "+tableAlias+" WHERE "+ queryTemplate + " ) ";
            }
        }
        return queryTemplate;
    }

    
    /**
     * Maps a condition to an SQL operator string and, for BEGINS_WITH or ENDS_WITH, appends or
     * prepends % to the first value in place. IN_RANGE, CONTAINS and NOT_CONTAINS get an empty
     * operator because buildCondition writes their SQL itself. Any other condition raises
     * DatabaseServiceException.
     */
    private String toOperator(Condition condition, Object[] convertedValues) throws DatabaseServiceException {
        String operator;
        if(condition.equals(Condition.EQUAL)) {
            operator = LIKE_OPERATOR;
        }
        else if(condition.equals(Condition.NOT_EQUAL)) {
            operator = NOT_LIKE_OPERATOR;
        }
        else if(condition.equals(Condition.BEGINS_WITH) || condition.equals(Condition.ENDS_WITH)) {
            operator = LIKE_OPERATOR;
            if(condition.equals(Condition.BEGINS_WITH)) {
                convertedValues[0] = convertedValues[0] + "%";
            }
            else {
                convertedValues[0] = "%" + convertedValues[0];
            }
        }
        else if(condition.equals(Condition.DATE_AFTER) || condition.equals(Condition.GREATER_THAN) || condition.equals(Condition.STRING_LENGTH_GREATER_THAN)) {
            operator = " > ";
        }
        else if(condition.equals(Condition.DATE_BEFORE) || condition.equals(Condition.LESS_THAN) || condition.equals(Condition.STRING_LENGTH_LESS_THAN)) {
            operator = " < ";
        }
        else if(condition.equals(Condition.DATE_AFTER_OR_ON) || condition.equals(Condition.GREATER_THAN_OR_EQUAL_TO)) {
            operator = " >= ";
        }
        else if(condition.equals(Condition.DATE_BEFORE_OR_ON) || condition.equals(Condition.LESS_THAN_OR_EQUAL_TO)) {
            operator = " <= ";
        }
        else if(condition.equals(Condition.IN_RANGE) || condition.equals(Condition.CONTAINS) || condition.equals(Condition.NOT_CONTAINS)) {
            operator = "";
        }
        else {
            throw new DatabaseServiceException("Condition: "+condition.toString()+" not supported", false);
        }
        return operator;
    }

    @Override
    public String getTableName() {
        // Uses the same value-type mapping as buildCondition, so the join and the condition target
        // one table.
        return SearchFieldType.forValueType(term.getField().getValueType()).getTableName();
    }

    /**
     * For numeric values, LIKE becomes = and NOT LIKE becomes !=. Every other pairing is returned
     * unchanged, so " > " with a number stays " > ".
     */
    private String toComparisonOperator(String actualOperator, Object value) {
        if(value instanceof Number) {
            if (actualOperator.equals(LIKE_OPERATOR)) {
                return "=";
            }
            else if (actualOperator.equals(NOT_LIKE_OPERATOR)) {
                return "!=";
            }
        }
        return actualOperator;
    }

}
