/*
 * Turns a search Query tree into one or more URL-encoded NCBI query strings. buildQueryStrings
 * seeds a stack with one StringBuilder and appendQuery walks the tree recursively, writing plain
 * text, field-tagged terms from advancedTermToString and parenthesised AND or OR groups into the
 * builder on top. A top-level OR group that grows too long is closed and continued in a newly
 * pushed builder, each builder becoming one string.
 */
package com.nordedex.plugins.ncbi;

import com.nordedex.geneious.common.debug.DebugLog;
import com.nordedex.geneious.publicapi.databaseservice.AdvancedSearchQueryTerm;
import com.nordedex.geneious.publicapi.databaseservice.BasicSearchQuery;
import com.nordedex.geneious.publicapi.databaseservice.CompoundSearchQuery;
import com.nordedex.geneious.publicapi.databaseservice.Query;
import com.nordedex.geneious.publicapi.documents.Condition;
import com.nordedex.geneious.publicapi.documents.DocumentField;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.text.FieldPosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Stack;

public class QueryBuilder {
    /**
     * Character count past which the top-level OR group is split into another string.
     */
    private static int getMaxQueryLength() {
        return 1900;
    }

    /**
     * Nested calls always receive false for breakSubQueries, so only the outermost OR group ever
     * pushes a builder and every nested term lands in the current top one.
     */
    private static void appendQuery(Query query, Stack<StringBuilder> result, boolean breakSubQueries) {
        StringBuilder fieldQuery = result.peek();
        if (query instanceof BasicSearchQuery) {
            String queryString = urlEncode(((BasicSearchQuery)query).getSearchText());
            DebugLog.log("NCBI query term:" + queryString);
            fieldQuery.append(queryString);
        } else if (query instanceof AdvancedSearchQueryTerm) {
            String queryString = advancedTermToString((AdvancedSearchQueryTerm) query);
            DebugLog.log("NCBI query term:" + queryString);
            fieldQuery.append(queryString);
        } else {
            CompoundSearchQuery searchQuery = (CompoundSearchQuery)query;
            boolean and = searchQuery.getOperator() == CompoundSearchQuery.Operator.AND;
            String operatorString = and ? "AND" : "OR";
            breakSubQueries = !and && breakSubQueries;
            fieldQuery.append("(");
            boolean first = true;
            for (Query child : searchQuery.getChildren()) {
                if(first) {
                    first = false;
                } else {
                    fieldQuery.append("+"+operatorString+"+");
                }

                appendQuery(child, result, false);
                // split long OR queries into several shorter queries
                if(breakSubQueries && fieldQuery.length() > getMaxQueryLength()) {
                    fieldQuery.append(")");
                    fieldQuery = new StringBuilder().append("(");
                    first = true;
                    result.push(fieldQuery);
                }

            }
            fieldQuery.append(")");
        }
    }

    public static List<String> buildQueryStrings(Query query) {
        Stack<StringBuilder> result = new Stack<StringBuilder>();
        result.push(new StringBuilder());
        appendQuery(query, result, true);

        List<String> ret = new ArrayList<String>();
        // The stack pops newest first, so the list is reversed back into build order.
        while (!result.isEmpty()) {
            ret.add(result.pop().toString());
        }
        Collections.reverse(ret);
        return ret;
    }

    /**
     * Exact class tests send subclasses of Date or Double to the URL-encoded branch; dates print
     * as yyyy/MM/dd and doubles keep every fraction digit without a trailing .0, so 2.0 gives 2
     * and 0.125 gives 0.125, both unencoded.
     */
    private static String formatValue(Object value) {
        if(value.getClass() == Date.class) {
            return new SimpleDateFormat("yyyy/MM/dd").format(value);
        } else if (value.getClass() == Double.class) {
            DecimalFormat format = new DecimalFormat("0.#");
            format.setMaximumFractionDigits(Integer.MAX_VALUE); // keep all fraction digits
            return format.format((Double)value, new StringBuffer(), new FieldPosition(0)).toString();
        } else {
            return urlEncode(value.toString());
        }
    }

    private static String urlEncode(final String toString) {
        try {
            // Spaces become + and reserved characters are percent-encoded; Java always supports
            // UTF-8, so the catch should not run.
            return URLEncoder.encode(toString, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Produces value[FIELD CODE], with no tag for the ALL field; unknown conditions, and numeric
     * or date conditions on a field of another value type, fall through to the exception.
     */
    private static String advancedTermToString(AdvancedSearchQueryTerm query) {
        Object[] values = query.getValues();

        String value1String = formatValue(values[0]);

        DocumentField field = query.getField();
        String fieldCode = field.getCode();
        if(fieldCode.equals("ALL")) {
            return value1String.replace(' ', '+');
        }
        // Each value in the array from getValues is rewritten in place to biomol_<value>[PROP].
        if(fieldCode.equals(DocumentField.MOLECULE_TYPE_FIELD.getCode())) {
            for(int i = 0; i < values.length; i++) {
                values[i] = "biomol_" + formatValue(values[i]) + "[PROP]";
            }
        }
        Condition condition = query.getCondition();
        String fieldTypeSpecifier = "["+fieldCode+"]";
        switch (condition) {
            case EQUAL:
            case CONTAINS:
                return value1String.replace(' ', '+') + fieldTypeSpecifier;
            case LESS_THAN_OR_EQUAL_TO:
                // Open numeric bounds become ranges: at most 50 gives 0:50[FIELD], at least 50
                // gives 50:2147483647[FIELD]; open date bounds use years 1800 and 5000 as the far
                // end.
                if(Number.class.isAssignableFrom(field.getValueType())) {
                    return "0:" + value1String + fieldTypeSpecifier;
                }
                break;
            case GREATER_THAN_OR_EQUAL_TO:
                if(Number.class.isAssignableFrom(field.getValueType())) {
                    return value1String + ":" + Integer.MAX_VALUE + fieldTypeSpecifier;
                }
                break;
            case DATE_AFTER_OR_ON:
                if(field.getValueType() == Date.class) {
                    return value1String + ":5000" + fieldTypeSpecifier;//if there is ever anything from year 5000 this may become a problem
                }
                break;
            case DATE_BEFORE_OR_ON:
                if(field.getValueType() == Date.class) {
                    return "1800:" + value1String + fieldTypeSpecifier; // lower bound for an open-ended date range
                }
                break;
            case IN_RANGE:
                // Both formatted values are joined by a colon, so 10 and 20 give 10:20[FIELD].
                value1String += ":" + formatValue(values[1]);
                return value1String + fieldTypeSpecifier;
        }
        throw new IllegalArgumentException("NCBI database cannot handle condition: " + condition);
    }
}
