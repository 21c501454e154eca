/*
 * Translates search queries into SQL that selects annotated_document_id values from field-value
 * tables, and appends each "?" parameter to the caller's values list. The values list is shared
 * across every recursive call, so the appends must occur in the same order as the placeholders in
 * the returned string. Word searches (basic text, CONTAINS, NOT_CONTAINS) build one subquery per
 * word and intersect them, so every word must match. Other terms map their Condition to a
 * comparison operator on the value column. Compound queries intersect child SQL for AND and append
 * it with UNION otherwise.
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

final class SqlQueryBuilder {

    private SqlQueryBuilder() {}

    /**
     * Searches over all fields for words in the words text.
     * @param text
     * @param values
     * @return
     */
    private static String buildTextSearchSql(String text, List<Object> values) {
        return buildWordSearchSql(text, DocumentField.ALL.getCode(), true, values);
    }


    /**
     * Builds SQL selecting the ids of documents whose values for the given field match each of the words in text.
     *
     * @param text   the term
     * @param fieldCode the field to search over
     * @param like if true, each word must match with LIKE, if false, each word must match with NOT LIKE
     * @return the SQL selecting the matching document ids
     */
    private static String buildWordSearchSql(String text, String fieldCode, boolean like, List<Object> values) {
        String wordSql = null;
        int resultSetId = 1;
        // Splits on single whitespace characters, so "a  b" yields an empty middle word whose "%%"
        // pattern matches any value. For "a b", the first subquery is kept as is, and the second
        // is joined with resultSetId 3, giving aliases R4 and R5.
        for(String word : text.split("\\s")) {
            String sql = "SELECT annotated_document_id FROM "+ FieldValueHandler.valueTable.getTableName()+
                " WHERE search_field_code = '"+fieldCode+"' AND value"+(like ? " LIKE " : " NOT LIKE ")+"?";
            if(wordSql == null) {
                wordSql = sql;
            }
            else {
                wordSql = joinResultSets(wordSql, sql, resultSetId+=2);
            }
            // Each word is upper-cased and wrapped in % wildcards, producing a substring match.
            // One value is added per subquery, in subquery order.
            values.add("%"+word.toUpperCase()+"%");
        }
        return wordSql;
    }

    /**
     * Terminal method for building a query.
     *
     * @param term the query term
     * @return the SQL
     * @throws DatabaseServiceException if there is something wrong with the the query
     */
    private static String buildTermSql(AdvancedSearchQueryTerm term, List<Object> values) throws DatabaseServiceException {
        DocumentField field = term.getField();
        Class<?> valueType = field.getValueType();
        Object[] searchValues = term.getValues();

        FieldValueHandler valueHandler = FieldValueHandler.forType(valueType);

        if(valueHandler == null) {
            throw new DatabaseServiceException("Document Field of type "+valueType+" not supported", false);
        }

        // Convert the values so that they're in the correct format in the database
        for (int i = 0; i < searchValues.length; i++) {
            // Each value is converted to its stored form first, and then surrounding double quotes
            // are stripped, so "\"abc\"" is searched as abc.
            searchValues[i] = valueHandler.convert(searchValues[i]);
            if (searchValues[i] instanceof String && ((String)searchValues[i]).startsWith("\"") && ((String)searchValues[i]).endsWith("\"")) {
                String tempString = (String) searchValues[i];
                searchValues[i] = tempString.substring(1, tempString.length() - 1);
            }
        }

        String op; //the SQL operator to use given the search condition
        Condition c = term.getCondition();
        if(c.equals(Condition.EQUAL)) {
            // EQUAL uses LIKE, so % and _ inside a text value act as SQL wildcards. Numeric values
            // are switched to = later by operatorFor.
            op = " LIKE ";
        }
        else if(c.equals(Condition.NOT_EQUAL)) {
            op = " NOT LIKE ";
        }
        else if(c.equals(Condition.BEGINS_WITH) || c.equals(Condition.ENDS_WITH)){
            op = " LIKE ";
            //add the '%' wildcard for prefix or suffix matching
            if(c.equals(Condition.BEGINS_WITH)) {
                // Only the first value gets the wildcard: abc becomes abc% for BEGINS_WITH and
                // %abc for ENDS_WITH.
                searchValues[0] = searchValues[0]+"%";
            }
            else {
                searchValues[0] = "%"+searchValues[0];
            }
        }
        else if(c.equals(Condition.DATE_AFTER) || c.equals(Condition.GREATER_THAN) || c.equals(Condition.STRING_LENGTH_GREATER_THAN)){
            op = " > ";
        }
        else if(c.equals(Condition.DATE_BEFORE) || c.equals(Condition.LESS_THAN) || c.equals(Condition.STRING_LENGTH_LESS_THAN)) {
            op = " < ";
        }
        else if(c.equals(Condition.DATE_AFTER_OR_ON) || c.equals(Condition.GREATER_THAN_OR_EQUAL_TO)) {
            op = " >= ";
        }
        else if(c.equals(Condition.DATE_BEFORE_OR_ON) || c.equals(Condition.LESS_THAN_OR_EQUAL_TO)) {
            op = " <= ";
        }
        else if(c.equals(Condition.IN_RANGE) || c.equals(Condition.CONTAINS) || c.equals(Condition.NOT_CONTAINS)) {
            // These three conditions build their own SQL below, so the empty operator is never
            // inserted into a statement.
            op = "";
        }
        else {
            throw new DatabaseServiceException("Condition: "+c.toString()+" not supported", false);
        }

        String tableName = valueHandler.getTableName();
        // The string form of the first value is used only for splitting words in CONTAINS and
        // NOT_CONTAINS.
        final String value = searchValues[0].toString();

        String valueOperator = operatorFor(op, searchValues[0]);
        if (c.equals(Condition.IN_RANGE)) {
            // The two bounds are sorted ascending so that the smaller one binds to "value > ?" and
            // the larger to "value < ?". For example, values 10 and 3 give value > 3 AND value <
            // 10, with both ends excluded.
            List<Comparable> sortedValues = new LinkedList<Comparable>(Arrays.asList((Comparable[])searchValues));
            Collections.sort(sortedValues);
            values.addAll(sortedValues);
            assert sortedValues.size() ==2 : "# values != 2: "+ sortedValues;
            return "SELECT annotated_document_id FROM "+tableName+" WHERE "+
                "search_field_code = '"+field.getCode()+"' AND value > ? AND value < ?";
        }
        else if(c.equals(Condition.CONTAINS)) {
            return buildWordSearchSql(value, field.getCode(), true, values);
        }
        else if(c.equals(Condition.NOT_CONTAINS)) {
            return buildWordSearchSql(value, field.getCode(), false, values);
        }
        else {
            // Every remaining condition binds exactly one parameter, the first value.
            values.add(searchValues[0]);
            return "SELECT annotated_document_id"
                    +" FROM "+tableName+" WHERE "+
                    "search_field_code = '"+field.getCode()+"' AND value"+ valueOperator + "?";
        }
    }

    /**
     * For Number values, LIKE becomes = and NOT LIKE becomes !=, so EQUAL on 5 produces "value=?".
     * Any other operator, and any non-numeric value, is returned unchanged.
     */
    private static String operatorFor(String textOperator, Object object) {
        if(object instanceof Number) {
            if(textOperator.equals(" LIKE ")) {
                return "=";
            }
            if(textOperator.equals(" NOT LIKE ")) {
                return "!=";
            }
        }
        return textOperator;
    }


    /**
     * Both subqueries become derived tables named R(id+1) and R(id+2), and are inner-joined on
     * document id to give their intersection. For example, id 0 uses R1 and R2. DISTINCT removes
     * the duplicate ids that the join can produce.
     */
    private static String joinResultSets(String setA, String setB, int resultSetID) {
        String setAAlias = "R"+(resultSetID+1);
        String setBAlias = "R"+(resultSetID+2);

        return "SELECT DISTINCT "+ setAAlias + ".annotated_document_id FROM (" +
                setA + ") " +
                setAAlias +
                " INNER JOIN (" +
                setB + ") "+
                setBAlias+
                " ON "+setAAlias+".annotated_document_id = "+setBAlias+".annotated_document_id ";
    }

    /**
     * Dispatches on query type. Children are converted in iteration order, so their parameters
     * accumulate in the same order as their SQL appears.
     */
    static String toSql(Query query, List<Object> values) throws DatabaseServiceException {
        if(query instanceof BasicSearchQuery) {
            BasicSearchQuery baseQuery = (BasicSearchQuery) query;
            return buildTextSearchSql(baseQuery.getSearchText(), values);
        }
        else if (query instanceof AdvancedSearchQueryTerm) {
            AdvancedSearchQueryTerm term = (AdvancedSearchQueryTerm)query;
            return buildTermSql(term, values);
        }
        else if(query instanceof CompoundSearchQuery) {
            CompoundSearchQuery compoundQuery = (CompoundSearchQuery) query;
            String s = "";
            // One operator applies to all children. With AND, i starts at 0 and steps by 2, so
            // successive joins use R1/R2, then R3/R4, and so on.
            boolean AND = compoundQuery.getOperator().equals(CompoundSearchQuery.Operator.AND);
            boolean first = true;
            int i = 0;
            for (Query child : compoundQuery.getChildren()) {
                if(first) {
                    s = toSql(child, values);
                    first = false;
                }
                else if(AND) {
                    s = joinResultSets(s, toSql(child, values), i);
                    i+=2;
                }
                else {
                    s+= " UNION " + toSql(child, values);
                }
            }

            // A compound query with no children returns an empty string.
            return s;
        } else {
            throw new DatabaseServiceException("The server database plugin does not support queries of type " + query.getClass(), false);
        }
    }


}
