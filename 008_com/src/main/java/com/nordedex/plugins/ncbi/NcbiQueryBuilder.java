/*
 * Turns a Query tree into the term string used for NCBI searches. buildQueryString walks the tree
 * recursively. Free-text queries are URL encoded, field terms become value[FIELD] expressions with
 * ranges written as low:high, and compound queries are wrapped in parentheses with their children
 * joined by +AND+ or +OR+. formatValue renders dates as yyyy/MM/dd and doubles in plain decimal
 * form, so values fit the range syntax.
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
 * Builds an NCBI query from an incoming {@link Query}
 *
 */
public class NcbiQueryBuilder {

    private static void appendQueryTerms(Query query, StringBuilder sb) {

        // Dispatch goes by runtime class. Anything that is neither a basic nor an advanced term is
        // cast to CompoundSearchQuery, so any other Query type throws ClassCastException.
        if (query instanceof BasicSearchQuery) {

            String term = urlEncode(((BasicSearchQuery)query).getSearchText());
            Logs.fine("NCBI query term:" + term);
            sb.append(term);
        }


        else if (query instanceof AdvancedSearchQueryTerm) {
            String term = buildAdvancedTerm((AdvancedSearchQueryTerm)query);
            Logs.fine("NCBI query term:" + term);

            sb.append(term);
        }

        else // implicitly query is a CompoundSearchQuery
        {
            CompoundSearchQuery compoundQuery = (CompoundSearchQuery)query;
            // Any operator other than AND is written as OR. For two children a and b under AND the
            // output is (a+AND+b); a compound with no children gives ().
            String operator = compoundQuery.getOperator() == CompoundSearchQuery.Operator.AND ? "AND" : "OR";

            sb.append("(");
            boolean first = true;
            for (Query child : compoundQuery.getChildren())
            {
                if (first)
                    first = false;
                else
                    sb.append("+" + operator + "+");

                // Recursion puts nested compounds in their own parentheses, which keeps the
                // grouping of the original tree.
                appendQueryTerms(child, sb);
            }
            sb.append(")");
        }
    }

    /**
     * Returns a string to for the NCBI query
     *
     * @param query the query to run
     * @return the NCBI query
     */
    public static String buildQueryString(Query query) {

        StringBuilder sb = new StringBuilder();

        appendQueryTerms(query, sb);

        return sb.toString();
    }

    /**
     * Converts a query value object to a string
     *
     * @param value the object to convert to a string
     * @return the {@link String} version of <code>value</code>
     */
    private static String formatValue(Object value) {
        String  result;

        // Compares the exact class, so subclasses of Date or Double fall through to toString.
        if (value.getClass() == Date.class) {

            // A new formatter is made on each call, since SimpleDateFormat is not thread-safe and
            // these methods are static.
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd");

            result = formatter.format(value);

        }
        else if (value.getClass() == Double.class) {
            // Avoid using 2.0E-45 as a search term
            DecimalFormat df = new DecimalFormat("0.#");
            df.setMaximumFractionDigits(Integer.MAX_VALUE);
            result = df.format((Double)value, new StringBuffer(), new FieldPosition(0)).toString();
        }
        else
            result = value.toString();

        return result;
    }

    /**
     * URL encodes <code>value</code>
     * @param value to encode
     * @return the encoded value
     */
    private static String urlEncode(String value) {
        try {
            // Every JVM supports UTF-8, so the catch only wraps a checked exception that does not
            // occur in practice.
            return URLEncoder.encode(value, "UTF-8");
        }
        catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    private static String buildAdvancedTerm(AdvancedSearchQueryTerm term) {
        Object[] value = term.getValues();
        // Only the first value is formatted here; IN_RANGE also reads value[1], so a range term
        // needs at least two values.
        String strValue = formatValue(value[0]);
        DocumentField field = term.getField();
        String fieldCode = field.getCode();
        String searchElement;
        // The ALL field gets no field tag: spaces become + and the bare text is returned, whatever
        // the condition.
        if (fieldCode.equals("ALL")) {
            searchElement = strValue.replace(' ', '+');
            return searchElement;
        } else if (fieldCode.equals(DocumentField.MOLECULE_TYPE_FIELD.getCode())) {
            for (int i = 0; i < value.length; i++) {
                value[i] = "biomol_" + value[i] + "[PROP]";
            }
        }

        Condition condition = term.getCondition();
        // Every case below appends this bracketed field code to the value or range.
        String elementStart = "[" + fieldCode + "]";

        switch (condition) {
            // EQUAL and CONTAINS produce the same text: spaces are replaced by + and the field tag
            // is appended.
            case EQUAL:
                searchElement = strValue.replace(' ', '+');
                searchElement += elementStart;
                break;
            case LESS_THAN_OR_EQUAL_TO:
                // Ranges are only built for numeric field types; for a field with code X and value
                // 100 this gives 0:100[X].
                if (!Number.class.isAssignableFrom(field.getValueType())) {
                    throw new IllegalArgumentException("NCBI database cannot handle condition: " + condition);
                }
                searchElement = "0:" + strValue;
                searchElement += elementStart;
                break;
            case GREATER_THAN_OR_EQUAL_TO:
                if (!Number.class.isAssignableFrom(field.getValueType())) {
                    throw new IllegalArgumentException("NCBI database cannot handle condition: " + condition);
                }
                // The upper end is Integer.MAX_VALUE, so value 50 gives 50:2147483647[X].
                searchElement = strValue + ":" + Integer.MAX_VALUE;
                searchElement += elementStart;
                break;
            case CONTAINS:
                searchElement = strValue.replace(' ', '+');
                searchElement += elementStart;
                break;
            case DATE_AFTER_OR_ON:
                // Date conditions require the field type to be exactly Date. The formatted date is
                // paired with the fixed upper bound 5000 as a low:high range.
                if (field.getValueType() != Date.class) {
                    throw new IllegalArgumentException("NCBI database cannot handle condition: " + condition);
                }
                searchElement = strValue + ":" + "5000";
                searchElement += elementStart;
                break;
            case DATE_BEFORE_OR_ON:
                if (field.getValueType() != Date.class) {
                    throw new IllegalArgumentException("NCBI database cannot handle condition: " + condition);
                }
                // Mirrors the after case, with the fixed lower bound 1800 placed before the
                // formatted date.
                searchElement = "1800:" + strValue;
                searchElement += elementStart;
                break;
            case IN_RANGE:
                // Both ends go through formatValue, so a range from Double 1.5 to Double 3.0
                // becomes 1.5:3[X].
                searchElement = strValue + ":" + formatValue(value[1]);
                searchElement += elementStart;
                break;
            default:
                throw new IllegalArgumentException("NCBI database cannot handle condition: " + condition);
        }
        return searchElement;
    }

}
