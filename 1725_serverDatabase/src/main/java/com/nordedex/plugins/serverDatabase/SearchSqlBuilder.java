/*
 * Translates a Query tree into one SQL SELECT that yields annotated_document_id values, appending
 * each parameter value to the caller's list as its "?" placeholder is written. Because the SQL is
 * built left to right in the same order as the parameters, the list always lines up with the
 * placeholders. Plain text becomes per-word LIKE tests on the string search table, and advanced
 * terms query the table for the field's value type. In compound queries, AND children are
 * inner-joined as subqueries and OR children are combined with UNION.
 */
package com.nordedex.plugins.serverDatabase;

import com.nordedex.geneious.publicapi.databaseservice.AdvancedSearchQueryTerm;
import com.nordedex.geneious.publicapi.databaseservice.BasicSearchQuery;
import com.nordedex.geneious.publicapi.databaseservice.CompoundSearchQuery;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.Query;
import com.nordedex.geneious.publicapi.documents.Condition;
import com.nordedex.geneious.publicapi.documents.DocumentField;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * SQL building for advanced search
 */
final class SearchSqlBuilder {

    private SearchSqlBuilder() {}

    // SQL query builders
    private static final String LIKE_OPERATOR = " LIKE ";
    private static final String NOT_LIKE_OPERATOR = " NOT LIKE ";

    /**
     * Builds SQL matching every word of the free text against all fields.
     */
    private static String buildFreeTextSql(String freeText, List<Object> out) {
        return buildFieldSearchSql(freeText, DocumentField.ALL.getCode(), true, out);
    }


    /**
     * Builds SQL for a free text expression applied to a single field
     *
     * @param freeText the words to match, separated by whitespace
     * @param fieldCode the field to match against
     * @param matching true for like, false for not like
     * @param out output collection into which the appropriate SQL parameter values are added
     * @return SQL for matching free text in a particular field, or all fields
     */
    private static String buildFieldSearchSql(String freeText, String fieldCode, boolean matching, List<Object> out) {
        // The text is split on single whitespace characters, so "a  b" yields an empty middle term
        // whose pattern "%%" matches any value.
        String[] terms = freeText.split("\\s");
        String sql =
                "SELECT annotated_document_id FROM " + SearchFieldType.STRING.getSearchFieldName() + " WHERE ";

        if (!DocumentField.ALL.getCode().equals(fieldCode)) {
            sql += "search_field_code = ? AND ";
            out.add(fieldCode);
        }
        boolean first = true;
        // All word tests apply to the same row, so every word must appear in one stored value. For
        // example, "abc def" on all fields gives "value LIKE ? AND value LIKE ?" with "%ABC%" and
        // "%DEF%"; with NOT LIKE, every word must be absent.
        for (String term : terms) {
            if (first) {
                first = false;
            } else {
                sql += "AND ";
            }
            sql += "value" + (matching ? LIKE_OPERATOR : NOT_LIKE_OPERATOR) + "? ";
            out.add("%" + term.toUpperCase() + "%");
        }
        return sql;
    }

    private static String buildAdvancedTermSql(AdvancedSearchQueryTerm query, List<Object> out) throws DatabaseServiceException {
        DocumentField field = query.getField();
        Class fieldType = field.getValueType();
        Object[] values = query.getValues();
        SearchFieldType searchFieldType = SearchFieldType.fromJavaClass(fieldType);
        if (searchFieldType == null) {
            throw new DatabaseServiceException("Document Field of type " + fieldType + " not supported", false);
        }
        // Values are normalised for the field's type, and one pair of surrounding double quotes is
        // stripped, e.g. "\"abc\"" becomes abc.
        for (int i = 0; i < values.length; i++) {
            values[i] = searchFieldType.normaliseValue(values[i]);
            if (values[i] instanceof String &&
                    ((String)values[i]).startsWith("\"") &&
                    ((String)values[i]).endsWith("\"")) {
                values[i] = ((String)values[i]).substring(1, ((String)values[i]).length() - 1);
            }
        }
        Condition condition = query.getCondition();
        String operator;
        if (condition.equals(Condition.EQUAL)) {
            operator = LIKE_OPERATOR;
        } else if (condition.equals(Condition.NOT_EQUAL)) {
            operator = NOT_LIKE_OPERATOR;
        } else if (condition.equals(Condition.BEGINS_WITH) || condition.equals(Condition.ENDS_WITH)) {
            operator = LIKE_OPERATOR;
            // Only the first value gets the wildcard: BEGINS_WITH "ab" becomes "ab%" and ENDS_WITH
            // becomes "%ab".
            if (condition.equals(Condition.BEGINS_WITH)) {
                values[0] = values[0] + "%";
            } else {
                values[0] = "%" + values[0];
            }
        } else if (condition.equals(Condition.DATE_AFTER) || condition.equals(Condition.GREATER_THAN) || condition.equals(Condition.STRING_LENGTH_GREATER_THAN)) {
            operator = " > ";
        } else if (condition.equals(Condition.DATE_BEFORE) || condition.equals(Condition.LESS_THAN) || condition.equals(Condition.STRING_LENGTH_LESS_THAN)) {
            operator = " < ";
        } else if (condition.equals(Condition.DATE_AFTER_OR_ON) || condition.equals(Condition.GREATER_THAN_OR_EQUAL_TO)) {
            operator = " >= ";
        } else if (condition.equals(Condition.DATE_BEFORE_OR_ON) || condition.equals(Condition.LESS_THAN_OR_EQUAL_TO)) {
            operator = " <= ";
        } else if (condition.equals(Condition.IN_RANGE) || condition.equals(Condition.CONTAINS) || condition.equals(Condition.NOT_CONTAINS)) {
            // no SQL operator needed
            operator = "";
        } else {
            throw new DatabaseServiceException("Condition: " + condition.toString() + " not supported", false);
        }


        String sql = "SELECT annotated_document_id FROM " + searchFieldType.getSearchFieldName() + " WHERE ";
        String searchFieldCode = field.getCode();
        String fieldValue = values[0].toString();

        // Range bounds are sorted ascending and exclusive: values 10 and 3 give parameters code,
        // 3, 10 and "value > 3 AND value < 10".
        if (condition.equals(Condition.IN_RANGE)) {
            List<Object> sortedComparables = toSortedComparableList(values);
            out.add(searchFieldCode);
            out.addAll(sortedComparables);
            assert sortedComparables.size() == 2 : "# values != 2: " + sortedComparables;
            return sql + "search_field_code = ? AND value > ? AND value < ?";
        } else if (condition.equals(Condition.CONTAINS)) {
            // Free text match for all words in base field search expression
            return buildFieldSearchSql(fieldValue, searchFieldCode, true, out);
        } else if (condition.equals(Condition.NOT_CONTAINS)) {
            return buildFieldSearchSql(fieldValue, searchFieldCode, false, out);
        } else {  // Ordinary comparison
            out.add(searchFieldCode);
            out.add(values[0]);
            // A Number compared with EQUAL or NOT_EQUAL uses = or != instead of LIKE; a
            // BEGINS_WITH value is already a String and keeps LIKE.
            return sql + "search_field_code = ? AND value" + toNumericOperator(operator, values[0]) + "?";
        }
    }

    /**
     * Sorting happens only if every value is Comparable; otherwise the values keep their given
     * order.
     */
    private static List<Object> toSortedComparableList(Object[] values) {
        List<Comparable> list = new LinkedList<Comparable>();
        boolean allComparables = true;
        for (Object value : values) {
            if (value instanceof Comparable) {
                list.add((Comparable)value);
            } else {
                allComparables = false;
            }
        }
        if (allComparables){           
            Collections.sort(list);
            return new ArrayList(list);
        }
        return Arrays.asList(values);
    }

    /**
     * Replaces LIKE or NOT LIKE with = or != when the query value is a number
     *
     * @param operator   the initial operator to use for the query
     * @param queryValue the value used on the RHS of the operator (if the operator applies)
     * @return the operator to use for the query
     */
    private static String toNumericOperator(String operator, Object queryValue) {
        if (queryValue instanceof Number) {
            if (operator.equals(LIKE_OPERATOR)) {
                return "=";
            } else if (operator.equals(NOT_LIKE_OPERATOR)) {
                return "!=";
            }
        }
        return operator;
    }

    /**
     * Each join uses two new aliases from resultSetId, and the caller advances it by 2. So with
     * children A, B and C, A and B are joined as R1 and R2, and that result is joined with C as R3
     * and R4.
     */
    private static String joinResultSets(String sql1, String sql2, int resultSetId) {
        String r1 = "R" + (resultSetId + 1);
        String r2 = "R" + (resultSetId + 2);
        return
                "SELECT DISTINCT " + r1 + ".annotated_document_id FROM (" + sql1 + ") " + r1 + " INNER JOIN " +
                        "(" + sql2 + ") " + r2 + " ON " + r1 + ".annotated_document_id = " + r2 +
                        ".annotated_document_id ";
    }

    static String buildQuerySql(Query query, List<Object> parameters) throws DatabaseServiceException {
        if (query instanceof BasicSearchQuery) {
            return buildFreeTextSql(((BasicSearchQuery) query).getSearchText(), parameters);
        } else if (query instanceof AdvancedSearchQueryTerm) {
            return buildAdvancedTermSql((AdvancedSearchQueryTerm) query, parameters);
        } else if (query instanceof CompoundSearchQuery) {
            // A compound query with no children produces an empty string, and one child produces
            // that child's SQL unchanged.
            String sql = "";
            boolean and = ((CompoundSearchQuery) query).getOperator().equals(CompoundSearchQuery.Operator.AND);

            boolean isFirst = true;
            int resultSetId = 0;
            for (Query child : ((CompoundSearchQuery) query).getChildren()) {
                if (isFirst) {
                    sql = buildQuerySql(child, parameters);
                    isFirst = false;
                } else if (and) {
                    sql = joinResultSets(sql, buildQuerySql(child, parameters), resultSetId);
                    resultSetId += 2;
                } else {
                    // UNION also removes document ids that appear in more than one branch.
                    sql += " UNION " + buildQuerySql(child, parameters);
                }
            }
            return sql;
        }
        throw new DatabaseServiceException("The shared database plugin does not support queries of type " + query.getClass(), false);
    }
}
