/*
 * Turns a Query tree into one SQL SELECT of annotated_document_id values. Bind values are appended
 * to queryParts in the order the ? placeholders appear, so the caller must bind them in list
 * order. Word searches become one LIKE subquery per word, intersected with INNER JOIN. Compound
 * AND queries are joined the same way, and OR queries are combined with UNION. Other advanced
 * terms become a single comparison against the table chosen by the field's value type.
 */
package com.nordedex.plugins.serverDatabase;

import com.nordedex.geneious.publicapi.databaseservice.AdvancedSearchQueryTerm;
import com.nordedex.geneious.publicapi.databaseservice.BasicSearchQuery;
import com.nordedex.geneious.publicapi.databaseservice.CompoundSearchQuery;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.Query;
import com.nordedex.geneious.publicapi.documents.Condition;
import com.nordedex.geneious.publicapi.documents.DocumentField;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * Provides a mechanism to convert Geneious queries to a prepared sql query to execute on our database
 */
final class SqlQueryBuilder{


    private SqlQueryBuilder() {
        //static util class
    }

    private static String buildBasicQuery(String text, List<Object> queryParts) {
        return buildLikeQuery(text, DocumentField.ALL.getCode(), true, queryParts);
    }

    /**
     * The text is split on single whitespace characters, and each word becomes an upper-cased
     * %word% pattern. Two spaces therefore yield an empty word whose %% pattern matches any value,
     * and empty text gives one such subquery. Aliases start at offset 3, so searching foo bar
     * joins two subqueries as R4 and R5 with parts %FOO% and %BAR%.
     */
    private static String buildLikeQuery(String text, String code, boolean includeMatches, List<Object> queryParts) {
        String[] words = text.split("\\s");
        String previousSelect = null;
        int previousOffset = 1;
        for(String word : words) {
            String currentSelect = "SELECT annotated_document_id FROM " + SearchFieldType.STRING.getSearchFieldKey() + " WHERE " +
                    "search_field_code = '" + code + "' AND value " + (includeMatches ? "" : "NOT ") +"LIKE ?"; 
            if(previousSelect == null) {
                previousSelect = currentSelect;
            }else {
                previousOffset += 2;
                previousSelect = joinQueries(previousSelect, currentSelect, previousOffset);
            }
            queryParts.add("%" + word.toUpperCase() + "%");
        }
        return previousSelect;
    }

    private static String buildTermQuery(AdvancedSearchQueryTerm term, List<Object> queryParts) throws DatabaseServiceException {
        String tableName;
        DocumentField field = term.getField();
        Class clazz = field.getValueType();
        Object[] values = term.getValues();

        SearchFieldType type = SearchFieldType.forJavaClass(clazz);

        if(type == null) {
            throw new DatabaseServiceException("Document Field of type " + clazz + " not supported", false);
        }

        // Values are normalised for the field type and surrounding double quotes are stripped, so
        // a quoted "abc" is matched as abc.
        for(int i=0; i<values.length; i++) {
            values[i] = type.normaliseValue(values[i]);
            if(values[i] instanceof String && ((String) values[i]).startsWith("\"") && ((String) values[i]).endsWith("\"")) {
                //strip the surrounding quotes
                String stringValue = (String) values[i];
                values[i] = stringValue.substring(1, stringValue.length() -1);
            }
        }

        Condition condition = term.getCondition();

        String conditionSql;
        if(condition.equals(Condition.EQUAL)) {
            // EQUAL and NOT_EQUAL use LIKE, so % and _ in a value act as SQL wildcards.
            // BEGINS_WITH and ENDS_WITH add the % to the first value only.
            conditionSql = " LIKE ";
        }else if(condition.equals(Condition.NOT_EQUAL)) {
            conditionSql = " NOT LIKE ";
        }else if(condition.equals(Condition.BEGINS_WITH) || condition.equals(Condition.ENDS_WITH)) {
            conditionSql = " LIKE ";
            if(condition.equals(Condition.BEGINS_WITH)) {
                values[0] = values[0] + "%";
            }else {
                values[0] = "%" + values[0];
            }
        }else if(condition.equals(Condition.DATE_AFTER) || condition.equals(Condition.GREATER_THAN) || condition.equals(Condition.STRING_LENGTH_GREATER_THAN)) {
            conditionSql = " > ";
        } else if (condition.equals(Condition.DATE_BEFORE) || condition.equals(Condition.LESS_THAN) || condition.equals(Condition.STRING_LENGTH_LESS_THAN)) {
            conditionSql = " < ";
        } else if (condition.equals(Condition.DATE_AFTER_OR_ON) || condition.equals(Condition.GREATER_THAN_OR_EQUAL_TO)) {
            conditionSql = " >= ";
        } else if (condition.equals(Condition.DATE_BEFORE_OR_ON) || condition.equals(Condition.LESS_THAN_OR_EQUAL_TO)) {
            conditionSql = " <= ";
        } else if(condition.equals(Condition.IN_RANGE) || condition.equals(Condition.CONTAINS) || condition.equals(Condition.NOT_CONTAINS)) {
            // These conditions build their own SQL below and need no operator here.
            conditionSql = "";
        }else {
            throw new DatabaseServiceException("Condition: " + condition.toString() + " not supported", false);
        }

        tableName = type.getSearchFieldKey();

        // Requires at least one value; only the CONTAINS and NOT_CONTAINS branches use this
        // string.
        String value = values[0].toString();

        if(condition.equals(Condition.IN_RANGE)){
            // Bounds are sorted so the smaller one binds to the first placeholder, and both are
            // exclusive. Values 10 and 2 bind as 2 and 10, matching only values strictly between
            // them.
            List<Comparable> values2 = new LinkedList<Comparable>(Arrays.asList((Comparable[])values));
            Collections.sort(values2);
            queryParts.addAll(values2);
            assert values2.size() == 2 : "# values != 2: " + values2;
            return "SELECT annotated_document_id FROM " + tableName + " WHERE search_field_code = '" + field.getCode() + "' AND " +
                    "value > ? AND value < ?";
        }else if(condition.equals(Condition.CONTAINS)) {
            return buildLikeQuery(value, field.getCode(), true, queryParts);
        }else if(condition.equals(Condition.NOT_CONTAINS)) {
            return buildLikeQuery(value, field.getCode(), false, queryParts);
        }else {
            queryParts.add(values[0]);
            return "SELECT annotated_document_id FROM " + tableName + " WHERE " +
                    "search_field_code = '" + field.getCode() + "' AND " +
                    "value" + conditionSql + "?";
        }
    }

    /**
     * Aliases come from the offset as R(offset+1) and R(offset+2). SELECT DISTINCT keeps each
     * document once, giving the ids present in both subqueries.
     */
    private static String joinQueries(String previous, String current, int previousOffset) {
        String previousName = "R" + (previousOffset + 1);
        String currentName = "R" + (previousOffset + 2);
        return "SELECT DISTINCT " + previousName + ".annotated_document_id FROM " +
                "(" + previous + ") " + previousName + " INNER JOIN " +
                "(" + current + ") " + currentName + " ON " +
                previousName + ".annotated_document_id = " + currentName + ".annotated_document_id ";
    }

    static String buildQuery(Query geneiousQuery, List<Object> queryParts) throws DatabaseServiceException{
        if(geneiousQuery instanceof BasicSearchQuery) {
            return buildBasicQuery(((BasicSearchQuery)geneiousQuery).getSearchText(), queryParts);
        }else if(geneiousQuery instanceof AdvancedSearchQueryTerm) {
            return buildTermQuery((AdvancedSearchQueryTerm)geneiousQuery, queryParts);
        }else if(geneiousQuery instanceof CompoundSearchQuery) {
            String sql = "";
            boolean and = ((CompoundSearchQuery)geneiousQuery).getOperator().equals(CompoundSearchQuery.Operator.AND);
            boolean first = true;

            // Joins at this level use aliases R1 and R2, then R3 and R4, and so on; nested word
            // joins sit inside their own parenthesised subqueries.
            int offset=0;
            for(Query child : ((CompoundSearchQuery)geneiousQuery).getChildren()) {
                if(first) {
                    // Each child is built and its parts appended before the next child, and its
                    // SQL is placed after the earlier text, which keeps placeholder order aligned
                    // with queryParts. A compound with no children returns an empty string.
                    sql = buildQuery(child, queryParts);
                    first = false;
                }else {
                    if(and) {
                        sql = joinQueries(sql, buildQuery(child, queryParts), offset);
                        offset+=2;
                    }else {
                        sql += " UNION " + buildQuery(child, queryParts);
                    }
                }
            }
            return sql;
        }else {
            throw new DatabaseServiceException("The server database plugin does not support queries of type " + geneiousQuery.getClass(), false);
        }
    }
}
