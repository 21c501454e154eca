/*
 * Turns a search query into an NCBI query string. Basic text gets its spaces turned into '+'. One
 * advanced term becomes a formatted value followed by its bracketed field code, or a low:high
 * range for the comparison conditions. A compound query joins its children's terms with +AND+ or
 * +OR+. Values are formatted by type before use: dates as yyyy/MM/dd, and doubles as plain digits.
 */
package com.nordedex.plugins.ncbi;

import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.geneious.publicapi.databaseservice.AdvancedSearchQueryTerm;
import com.nordedex.geneious.publicapi.databaseservice.BasicSearchQuery;
import com.nordedex.geneious.publicapi.databaseservice.CompoundSearchQuery;
import com.nordedex.geneious.publicapi.databaseservice.Query;
import com.nordedex.geneious.publicapi.documents.Condition;
import com.nordedex.geneious.publicapi.documents.DocumentField;

import java.text.DecimalFormat;
import java.text.FieldPosition;
import java.text.SimpleDateFormat;
import java.util.Date;

public class NCBIQuery {
    public static String buildQueryString(Query query) {
        String result;
        if(query instanceof BasicSearchQuery){
            result = encodeSpaces(((BasicSearchQuery)query).getSearchText());
            Logs.b("NCBI query term:" + result);
        }
        else if (query instanceof AdvancedSearchQueryTerm) {
            result = buildTermString((AdvancedSearchQueryTerm)query);
            Logs.b("NCBI query term:" + result);
        }
        else {
            result = "";
            // Any query that is neither a basic query nor an advanced term is cast to a compound
            // query, so other query types fail here with a ClassCastException.
            CompoundSearchQuery compoundQuery = (CompoundSearchQuery)query;
            String conjunction = compoundQuery.getOperator() == CompoundSearchQuery.Operator.AND ? "AND" : "OR";
            for (Query child: compoundQuery.getChildren()) {
                // The conjunction goes only before the second and later children. For example,
                // children "a[x]" and "b[y]" under AND give "a[x]+AND+b[y]".
                if (!result.equals(""))
                    result += "+" + conjunction + "+";
                // Children must be single advanced terms. When assertions are disabled, any other
                // type fails at the cast below.
                assert child instanceof AdvancedSearchQueryTerm;
                result += buildTermString((AdvancedSearchQueryTerm)child);
            }
            Logs.b("SearchQuery='" + result + "'");
        }
        return result;
    }

    private static String formatValue(Object value) {
        // The exact class is compared, so subclasses of Date are not formatted as dates here; they
        // fall through to toString.
        if (value.getClass() == Date.class)
            return new SimpleDateFormat("yyyy/MM/dd").format(value);
        else if (value.getClass() == Double.class) {
            // The "0.#" pattern with unlimited fraction digits drops trailing zeros and avoids
            // exponent form. For example, 3.0 becomes "3" and 1.0E-5 becomes "0.00001".
            DecimalFormat format = new DecimalFormat("0.#");
            format.setMaximumFractionDigits(Integer.MAX_VALUE);
            return format.format((Double)value, new StringBuffer(), new FieldPosition(0)).toString();
        }
        else
            return value.toString();
    }

    private static String encodeSpaces(String value){
        return value.replace(' ', '+');
    }

    private static String buildTermString(AdvancedSearchQueryTerm query) {
        Object[] values = query.getValues();
        // Only the first value is formatted here, and an empty values array fails with an index
        // error. The second value is read only for IN_RANGE.
        String value = formatValue(values[0]);
        DocumentField field = query.getField();
        String fieldCode = field.getCode();
        if (fieldCode.equals("ALL"))
            return value.replace(' ', '+');
        else {
            if (fieldCode.equals("moleculeType")) {
                for (int i = 0; i < values.length; i++)
                    values[i] = "biomol_" + values[i] + "[PROP]";
            }
            Condition condition = query.getCondition();
            String fieldTerm = "[" + fieldCode + "]";
            // EQUAL and CONTAINS produce the same form. For example, "homo sapiens" on field ORGN
            // gives "homo+sapiens[ORGN]".
            switch (condition) {
                case EQUAL:
                case CONTAINS: return value.replace(' ', '+') + fieldTerm;
                // One-sided numeric bounds become ranges with fixed ends. For example, at most 500
                // on SLEN gives "0:500[SLEN]", and at least 500 gives "500:2147483647[SLEN]".
                case LESS_THAN_OR_EQUAL_TO:
                    if (Number.class.isAssignableFrom(field.getValueType()))
                        return "0:" + value + fieldTerm;
                    // A field type that does not fit the condition breaks out of the switch and
                    // reaches the exception below.
                    break;
                case GREATER_THAN_OR_EQUAL_TO:
                    if (Number.class.isAssignableFrom(field.getValueType()))
                        return value + ":" + Integer.MAX_VALUE + fieldTerm;
                    break;
                // Date bounds are closed with the year 5000 on the upper side and 1800 on the
                // lower side.
                case DATE_AFTER_OR_ON:
                    if (field.getValueType() == Date.class)
                        return value + ":" + "5000" + fieldTerm;
                    break;
                case DATE_BEFORE_OR_ON:
                    if (field.getValueType() == Date.class)
                        return "1800:" + value + fieldTerm;
                    break;
                // IN_RANGE checks no field type and formats the second value the same way as the
                // first.
                case IN_RANGE: return value + ":" + formatValue(values[1]) + fieldTerm;
            }
            throw new IllegalArgumentException("NCBI database cannot handle condition: " + condition);
        }
    }
}
