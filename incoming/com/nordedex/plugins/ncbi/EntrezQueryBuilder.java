/*
 * Converts a search query tree into one or more URL-encoded Entrez terms. buildWebSafeQueries
 * seeds a list of term builders and walks the tree with append, which always writes into the last
 * builder. Plain text is encoded, field terms go through termToString and formatValue, and
 * compound queries are bracketed and joined with +AND+ or +OR+. Only the root OR compound may
 * start a new builder once the current one passes MAX_QUERY_LENGTH, so each term holds whole
 * alternatives.
 */
package com.nordedex.plugins.ncbi;

import com.nordedex.geneious.publicapi.databaseservice.AdvancedSearchQueryTerm;
import com.nordedex.geneious.publicapi.databaseservice.BasicSearchQuery;
import com.nordedex.geneious.publicapi.databaseservice.CompoundSearchQuery;
import com.nordedex.geneious.publicapi.databaseservice.Query;
import com.nordedex.geneious.publicapi.documents.Condition;
import com.nordedex.geneious.publicapi.documents.DocumentField;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Turns a search query into Entrez search terms, URL-encoded for the "term" parameter of an E-utilities request.
 * A long top-level OR query is split into several terms whose results together answer the query.
 */
public final class EntrezQueryBuilder {
    /** Length after which a top-level OR query continues in a new term. */
    private static final int MAX_QUERY_LENGTH = 1900;

    private EntrezQueryBuilder() {
    }

    /**
     * @return one or more URL-encoded Entrez terms, e.g. "BRCA1[GENE]+AND+human[ORGN]"
     * @throws IllegalArgumentException if the query uses a condition Entrez cannot express
     */
    public static List<String> buildWebSafeQueries(Query query) {
        // Starts with one empty builder; append only ever adds builders, so the result always has
        // at least one term.
        List<StringBuilder> terms = new ArrayList<StringBuilder>();
        terms.add(new StringBuilder());
        // Only the root may split; every nested call passes false.
        append(query, terms, true);
        List<String> result = new ArrayList<String>();
        for (StringBuilder term : terms) {
            result.add(term.toString());
        }
        return result;
    }

    private static void append(Query query, List<StringBuilder> terms, boolean splitOr) {
        // Children write into whichever builder is last in the list, so after a split they
        // continue in the new one.
        StringBuilder term = terms.get(terms.size() - 1);
        if (query instanceof BasicSearchQuery) {
            term.append(urlEncode(((BasicSearchQuery) query).getSearchText()));
        } else if (query instanceof AdvancedSearchQueryTerm) {
            term.append(termToString((AdvancedSearchQueryTerm) query));
        } else {
            CompoundSearchQuery compound = (CompoundSearchQuery) query;
            boolean and = compound.getOperator() == CompoundSearchQuery.Operator.AND;
            // Splitting is sound only for OR, where each part matches a subset of the results; a
            // split AND would widen them.
            boolean split = splitOr && !and;
            term.append("(");
            boolean first = true;
            for (Query child : compound.getChildren()) {
                if (!first) {
                    term.append(and ? "+AND+" : "+OR+");
                }
                first = false;
                append(child, terms, false);
                // The length is checked only after a whole child is written, so a term can exceed
                // 1900 by one child; the new term reopens with '(' and no leading +OR+.
                if (split && term.length() > MAX_QUERY_LENGTH) {
                    term.append(")");
                    term = new StringBuilder("(");
                    terms.add(term);
                    first = true;
                }
            }
            term.append(")");
        }
    }

    private static String termToString(AdvancedSearchQueryTerm query) {
        Object[] values = query.getValues();
        DocumentField field = query.getField();
        String code = field.getCode();
        // Only the first value is used here; IN_RANGE also reads the second.
        String value = formatValue(values[0]).replace(' ', '+');
        if (code.equals("ALL")) {
            return value;
        }
        if (code.equals(DocumentField.MOLECULE_TYPE_FIELD.getCode())) {
            return "biomol_" + value + "[PROP]";
        }
        String fieldTag = "[" + code + "]";
        Class<?> type = field.getValueType();
        Condition condition = query.getCondition();
        switch (condition) {
            case EQUAL:
            case CONTAINS:
                return value + fieldTag;
            // Numeric bounds become Entrez ranges: LESS_THAN_OR_EQUAL_TO 500 on code SLEN gives
            // '0:500[SLEN]', and GREATER_THAN_OR_EQUAL_TO 500 gives '500:2147483647[SLEN]'.
            case LESS_THAN_OR_EQUAL_TO:
                if (Number.class.isAssignableFrom(type)) {
                    return "0:" + value + fieldTag;
                }
                break;
            case GREATER_THAN_OR_EQUAL_TO:
                if (Number.class.isAssignableFrom(type)) {
                    return value + ":" + Integer.MAX_VALUE + fieldTag;
                }
                break;
            // Date conditions use the years 5000 and 1800 as the far end of the range, e.g.
            // '2020/01/05:5000[PDAT]'.
            case DATE_AFTER_OR_ON:
                if (type == Date.class) {
                    return value + ":5000" + fieldTag;
                }
                break;
            case DATE_BEFORE_OR_ON:
                if (type == Date.class) {
                    return "1800:" + value + fieldTag;
                }
                break;
            case IN_RANGE:
                return value + ":" + formatValue(values[1]) + fieldTag;
            default:
                break;
        }
        // Reached by order conditions on fields that are neither numeric nor dates, and by any
        // other condition.
        throw new IllegalArgumentException("NCBI databases cannot search with the condition: " + condition);
    }

    /** Dates as year/month/day, numbers without exponent, anything else URL-encoded. */
    private static String formatValue(Object value) {
        if (value instanceof Date) {
            return new SimpleDateFormat("yyyy/MM/dd").format((Date) value);
        }
        if (value instanceof Double) {
            // The pattern '0.#' with 340 fraction digits prints a double in full without an
            // exponent: 1.0E-5 becomes '0.00001' and 3.0 becomes '3'.
            DecimalFormat format = new DecimalFormat("0.#");
            format.setMaximumFractionDigits(340);
            return format.format(value);
        }
        return urlEncode(value.toString());
    }

    private static String urlEncode(String text) {
        try {
            // UTF-8 is supported on every Java platform, so the checked exception is only rethrown
            // unchecked.
            return URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
