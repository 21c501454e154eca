/*
 * Turns a Geneious search query tree into the text of an Entrez query term. toQueryString hands an
 * empty builder to appendQuery, which recurses through the tree. Basic free text is URL-encoded.
 * Advanced field terms are formatted through formatAdvancedTerm and formatValue. Compound queries
 * are wrapped in parentheses with their children joined by the operator. Advanced terms become a
 * value or a colon-separated range followed by the field code in square brackets, and a condition
 * the code cannot express ends in IllegalArgumentException.
 */
package com.nordedex.plugins.ncbi;

import com.nordedex.geneious.common.logs.Logs;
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
import java.util.Date;

/**
 * Translates Geneious query fields into Entrez query terms.
 */
public class EntrezQueryEncoder {
    

    /**
     * A query that is neither basic nor advanced is cast to CompoundSearchQuery, so any other
     * Query type throws ClassCastException.
     */
    private static void appendQuery(Query query, StringBuilder stringBuilder) {
        if(query instanceof BasicSearchQuery) {
            String queryt = urlEncode(((BasicSearchQuery) query).getSearchText());
            Logs.fine("NCBI query term:" + queryt);
            stringBuilder.append(queryt);
        } else if(query instanceof AdvancedSearchQueryTerm) {
            String queryt = formatAdvancedTerm((AdvancedSearchQueryTerm) query);
            Logs.fine("NCBI query term:" + queryt);
            stringBuilder.append(queryt);
        } else {
            CompoundSearchQuery csq = (CompoundSearchQuery) query;
            // Every operator other than AND is written as OR. Example: an AND of basic texts "p53
            // human" and "mouse" gives "(p53+human+AND+mouse)", because URL encoding turns spaces
            // into plus signs and the joiner uses plus signs too.
            String op = csq.getOperator() == CompoundSearchQuery.Operator.AND ? "AND" : "OR";
            boolean first = true;
            stringBuilder.append("(");
            for(Query cq : csq.getChildren()) {
                if(first) first = false;
                else stringBuilder.append("+" + op + "+");
                appendQuery(cq, stringBuilder);
            }
            stringBuilder.append(")");
        }
    }

    public static String toQueryString(Query query) {
        StringBuilder sb = new StringBuilder();
        appendQuery(query, sb);
        return sb.toString();
    }

    /**
     * Only the exact Date and Double classes get special formatting, and subclasses and other
     * numbers fall back to toString. A null value throws NullPointerException at getClass.
     */
    private static String formatValue(Object o) {
        if (o.getClass() == Date.class) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
            return sdf.format(o);
        } else if (o.getClass() == Double.class) {
            // "0.#" with unlimited fraction digits drops a zero fraction and keeps every other
            // digit, so 3.0 gives "3" and 2.25 gives "2.25".
            DecimalFormat df = new DecimalFormat("0.#");
            df.setMaximumFractionDigits(Integer.MAX_VALUE);
            return df.format(o, new StringBuffer(), new FieldPosition(0)).toString();
        } else {
            return o.toString();
        }
    }

    private static String urlEncode(String query) {
        try {
            return URLEncoder.encode(query, "UTF-8");
        } catch(UnsupportedEncodingException ex) {
            throw new RuntimeException(ex);
        }
    }

    private static String formatAdvancedTerm(AdvancedSearchQueryTerm searchTerm) {
        Object[] values = searchTerm.getValues();
        String value = formatValue(values[0]);
        DocumentField field = searchTerm.getField();
        String fieldCode = field.getCode();
        // The ALL field is sent bare, with spaces turned into plus signs and no bracketed suffix.
        if(fieldCode.equals("ALL")) {
            return value.replace(' ','+');
        }
        if(fieldCode.equals("moleculeType")) {
            for (int i = 0; i < values.length; i++) {
                values[i] = "biomol_" + values[i] + "[PROP]";
            }
        }
        Condition c = searchTerm.getCondition();
        String idField = "[" + fieldCode + "]";
        switch (c) {
            case EQUAL:
            case CONTAINS:
                // Example: value "heat shock" on field code "TITL" gives "heat+shock[TITL]".
                return value.replace(' ','+') + idField;
            case LESS_THAN_OR_EQUAL_TO:
                if(Number.class.isAssignableFrom(field.getValueType())) {
                    // The open lower bound becomes zero, so 500 on a numeric "SLEN" field gives
                    // "0:500[SLEN]". A non-numeric field falls through to the exception.
                    return "0:" + value + idField;
                }
                break;
            case GREATER_THAN_OR_EQUAL_TO:
                if(Number.class.isAssignableFrom(field.getValueType())) {
                    // The open upper bound is Integer.MAX_VALUE, so 500 gives
                    // "500:2147483647[SLEN]".
                    return value + ":" + Integer.MAX_VALUE + idField;
                }
                break;
            case DATE_AFTER_OR_ON:
                if(field.getValueType() == Date.class) {
                    // Open date ends are filled with the fixed years 5000 and 1800, for example
                    // "2001/03/05:5000[PDAT]".
                    return value + ":5000" + idField; 
                }
                break;
            case DATE_BEFORE_OR_ON:
                if(field.getValueType() == Date.class) {
                    return "1800:" + value + idField;
                }
                break;
            case IN_RANGE:
                // IN_RANGE reads a second value and does no value-type check.
                String value2 = formatValue(values[1]);
                return value + ":" + value2 + idField;
            default:
                break;

        }
        throw new IllegalArgumentException("NCBI database cannot handle condition: " + c);
    }
}
