/*
 * Translates Geneious search queries into Lucene queries. buildQuery dispatches on the query kind:
 * basic search text is parsed against the ALL field, compound queries recurse into a BooleanQuery,
 * and advanced terms are turned into parsed or range queries according to the field's value type
 * and condition. Negative conditions are not wrapped here; they come back flagged in a
 * NegatableQuery, and the enclosing compound query turns them into MUST_NOT clauses. Values reach
 * Lucene as strings built by valueToQueryString, so numbers and dates use the same formatters as
 * the range bounds they are compared with.
 */
package com.nordedex.plugins.local;

import com.nordedex.geneious.common.logging.Log;
import com.nordedex.geneious.publicapi.databaseservice.AdvancedSearchQueryTerm;
import com.nordedex.geneious.publicapi.databaseservice.BasicSearchQuery;
import com.nordedex.geneious.publicapi.databaseservice.CompoundSearchQuery;
import com.nordedex.geneious.publicapi.databaseservice.Query;
import com.nordedex.geneious.publicapi.documents.Condition;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.implementations.Percentage;
import com.nordedex.geneious.publicapi.plugin.DocumentType;
import com.nordedex.utilities.LongDisplayedAsBytes;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.index.Term;
import org.apache.lucene.queryParser.ParseException;
import org.apache.lucene.queryParser.QueryParser;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.RangeQuery;

/**
 * Utility methods for building Lucene queries from Geneious queries
 * Provides the different wildcard/tokenisation options for text searches
 */
class LuceneQuery
{
    /**
     * Pairs a Lucene query with a flag telling the caller to exclude its matches rather than
     * require them; only the compound branch of buildQuery reads the flag.
     */
    static class NegatableQuery
    {
        public final org.apache.lucene.search.Query query;
        /**
         * True only for the NOT_EQUAL and NOT_CONTAINS conditions.
         */
        public final boolean negated;

        NegatableQuery(org.apache.lucene.search.Query query, boolean negated)
        {
            this.query = query;
            this.negated = negated;
        }
        NegatableQuery(org.apache.lucene.search.Query query)
        {
            this(query, false);
        }
    }

    /**
     * Marks conditions this builder refuses, as opposed to syntax errors raised by QueryParser
     * itself.
     */
    public static class GeneiousParseException extends ParseException
    {
        GeneiousParseException(String message)
        {
            super(message);
        }
    }

    /**
     * Returns rather than throws, so the caller throws it where it finds a leading negated clause,
     * as the compound branch does.
     */
    public static GeneiousParseException unsupportedFirstTermException()
    {
        return new GeneiousParseException("'doesn't contain' condition as a first term is not supported");
    }

    /**
     * isProperQuery reaches formatSearchText as its isRawQuery flag, so true leaves terms without
     * added wildcards; escape sends text through SearchTextFormatter to split it into separate
     * terms.
     */
    public static NegatableQuery buildQuery(Query query, boolean isProperQuery, boolean escape) throws ParseException
    {
        if (query instanceof BasicSearchQuery)
        {
            String queryString = formatSearchText(((BasicSearchQuery)query).getSearchText(), isProperQuery, escape);

            if(queryString.isEmpty())
            {
                // An empty query is replaced by a phrase that finds nothing
                queryString = "\"a dummy string to find nothing\"";
            }

            // With AND as default operator, a search for two words needs both words in the
            // document, not either.
            QueryParser queryParser = new QueryParser(DocumentField.ALL.getCode(), new StandardAnalyzer());
            queryParser.setAllowLeadingWildcard(true);
            queryParser.setDefaultOperator(QueryParser.Operator.AND);
            return new NegatableQuery(queryParser.parse(queryString));
        }
        if (query instanceof CompoundSearchQuery)
        {
            // Recursive building
            CompoundSearchQuery compoundQuery = (CompoundSearchQuery)query;
            BooleanQuery booleanQuery = new BooleanQuery();

            boolean matchAny = compoundQuery.getOperator() == CompoundSearchQuery.Operator.OR;
            for(Query q : (List<Query>) (List) compoundQuery.getChildren())
            {
                NegatableQuery negatableQuery1 = buildQuery(q, isProperQuery, escape);
                // A negated child only becomes MUST_NOT under AND; under OR it is rejected just
                // below.
                boolean negated = !matchAny && negatableQuery1.negated;
                if(matchAny && negatableQuery1.negated)
                {
                    throw new GeneiousParseException("When using 'Match any' search, 'doesn't contain' conditions are not supported");
                }
                // An empty clause list means this is the first child. For example, AND of
                // [NOT_CONTAINS x, CONTAINS y] throws, while [CONTAINS y, NOT_CONTAINS x] gives
                // MUST y and MUST_NOT x.
                if(negatableQuery1.negated && booleanQuery.getClauses().length == 0)
                {
                    throw unsupportedFirstTermException();
                }
                // OR children become SHOULD, so any one may match; AND children become MUST, or
                // MUST_NOT when negated.
                BooleanClause.Occur occurrence = negated ? BooleanClause.Occur.MUST_NOT : matchAny ? BooleanClause.Occur.SHOULD : BooleanClause.Occur.MUST;

                booleanQuery.add(negatableQuery1.query, occurrence);
            }
            // The compound result itself is never negated, even when all but its first clause are.
            return new NegatableQuery(booleanQuery);
        }

        // Anything that is neither basic nor compound is cast to an advanced term; any other query
        // type fails here with ClassCastException.
        AdvancedSearchQueryTerm term = (AdvancedSearchQueryTerm)query;
        DocumentField field = term.getField();
        String fieldName = field.getCode();
        String minValue = null;
        String maxValue = null;

        Object[] values = term.getValues();
        Condition condition = term.getCondition();

        Class fieldValueType = field.getValueType();
        // Numeric fields get formatted extreme values so one-sided comparisons can become bounded
        // range queries.
        if(fieldValueType == Integer.class || fieldValueType == LongDisplayedAsBytes.class || fieldValueType == Long.class)
        {
            maxValue = IntegerFieldFormat.maximumValue();
            minValue = IntegerFieldFormat.minimumValue();
        }
        else if(fieldValueType == Double.class || fieldValueType == Percentage.class)
        {
            maxValue = DoubleFieldFormat.maximumValue();
            minValue = DoubleFieldFormat.minimumValue();

            if(condition == Condition.APPROXIMATELY_EQUAL)
            {
                // Approximate value will be put into a "between" filter. To do this, we need to shift it by a small value to a high and low value of interval
                condition = Condition.IN_RANGE;
                // For example 2.25 becomes the inclusive range from about 2.245 to 2.255, half a
                // unit of its last decimal place either side.
                double approximateValue = toDouble(values[0]);
                values = new Object[] {
                        nudgeApproximateValue(approximateValue, false),
                        nudgeApproximateValue(approximateValue, true)
                };
            }
        }

        // For an approximate match this is the lower nudged bound; values[1] supplies the upper
        // one under IN_RANGE.
        String queryString = valueToQueryString(values[0], field);

        // Only text-containment conditions get wildcards or term splitting; EQUAL values are
        // parsed as given.
        if(condition == Condition.CONTAINS || condition == Condition.NOT_CONTAINS)
            queryString = formatSearchText(queryString, isProperQuery, escape);

        if(condition == Condition.EQUAL || condition == Condition.CONTAINS)
        {
            Log.debug("query on field " + fieldName + "=" + queryString);

            // The phrase query stands in for empty text, so it matches nothing instead of reaching
            // the parser empty.
            if (queryString.length() == 0) queryString = "\"a dummy string to find nothing\"";

            QueryParser queryParser = new QueryParser(fieldName, new StandardAnalyzer());
            queryParser.setAllowLeadingWildcard(true);
            queryParser.setDefaultOperator(QueryParser.Operator.AND);
            org.apache.lucene.search.Query lucene = queryParser.parse(queryString);
            return new NegatableQuery(lucene);
        }

        // Used as one end of the range queries below.
        Term queryTerm = new Term(fieldName, queryString);

        switch(condition)
        {
            case NOT_EQUAL:
            case NOT_CONTAINS:
            {
                // No AND default is set here, so the parser's OR default applies: negating several
                // words excludes documents containing any one of them.
                QueryParser queryParser = new QueryParser(fieldName, new StandardAnalyzer());
                queryParser.setAllowLeadingWildcard(true);
                org.apache.lucene.search.Query lucene = queryParser.parse(queryString);

                return new NegatableQuery(lucene, true);
            }
            // The inclusive flag of RangeQuery covers both ends, so the upper bound takes the same
            // exclusivity as the query value.
            case GREATER_THAN:
                assert maxValue != null;
                return new NegatableQuery(new RangeQuery(queryTerm, new Term(fieldName, maxValue), false));
            case GREATER_THAN_OR_EQUAL_TO:
                assert maxValue != null;
                return new NegatableQuery(new RangeQuery(queryTerm, new Term(fieldName, maxValue), true));
            case LESS_THAN:
                assert minValue != null;
                return new NegatableQuery(new RangeQuery(new Term(fieldName, minValue), queryTerm, false));
            case LESS_THAN_OR_EQUAL_TO:
                assert minValue != null;
                return new NegatableQuery(new RangeQuery(new Term(fieldName, minValue), queryTerm, true));
            // Open-ended date ranges are bounded at 1 January 2100 here and 1 January 1900 below;
            // the month argument of GregorianCalendar counts from 0.
            case DATE_AFTER_OR_ON:
            {
                Date date = new GregorianCalendar(2100, 0/*january*/, 1).getTime();
                Term queryUntilDate = new Term(fieldName, formatDate(date));
                return new NegatableQuery(new RangeQuery(queryTerm, queryUntilDate, true));
            }
            case DATE_BEFORE_OR_ON:
            {
                Date date = new GregorianCalendar(1900, 0/*january*/, 1).getTime();
                Term queryFromDate = new Term(fieldName, formatDate(date));
                return new NegatableQuery(new RangeQuery(queryFromDate, queryTerm, true));
            }
            case IN_RANGE:

                // Both ends are inclusive, and values[1] is formatted by the same rules as
                // values[0].
                String queryString2 = valueToQueryString(values[1], field);
                Log.debug("query =" + queryString + "," + queryString2);
                return new NegatableQuery(new RangeQuery(queryTerm, new Term(fieldName, queryString2), true));
            // Conditions with no case above end here, after the parse has been set up.
            default:
                throw new GeneiousParseException("Lucene doesn't support searching on condition " + condition);
        }
    }

    /**
     * Takes a search term and returns the properly formatted query
     * @param searchString search term
     * @param isRawQuery true if no wildcards should be added to the search term
     * @param escape true if the search term should be split into terms by {@link SearchTextFormatter}
     * @return the properly formatted query
     */
    private static String formatSearchText(String searchString, boolean isRawQuery, boolean escape) {

        // Escaping takes precedence over wrapping. For example, with wildcards wanted, "abc def"
        // becomes "*abc* *def*" when escaping but "*abc def*" otherwise.
        if(escape) {
            return escapeText(searchString, isRawQuery);
        }else {
            if(!isRawQuery) {
                return wrapWithWildcards(searchString);
            }
            return searchString;
        }
    }

    private static String wrapWithWildcards(String searchString) {
        // An empty string stays empty, so the caller's empty-query check still applies.
        if(searchString.length() > 0) {
            if(!searchString.startsWith("*")) {
                searchString = "*" + searchString;
            }
            if(!searchString.endsWith("*")) {
                searchString = searchString + "*";
            }
            return searchString;
        }else {
            return searchString;
        }
    }

    private static String escapeText(String text, boolean isRawQuery) {
        return SearchTextFormatter.formatQueryText(text, isRawQuery);
    }

    /**
     * Formats a date in the yyyyMMdd form used for date fields in the index
     *
     * @param date the date to format
     * @return the formatted date string
     */
    public static String formatDate(Date date)
    {
        // Uses the default locale and time zone; for example 1 January 2100 formats as "21000101".
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat();
        simpleDateFormat.applyPattern("yyyyMMdd");
        String result = simpleDateFormat.format(date.getTime());
        Log.debug("convert " + date + " =" + result);
        return result;
    }

    /**
     * Counts the digits after '.' in Double.toString. A string with letters after the point, such
     * as exponent form "1.0E-5", is returned unchanged, because places cannot be counted from it.
     */
    private static Double nudgeApproximateValue(Double value, boolean higherValue) {
        String doubleAsString = value.toString();
        boolean afterComma = false;
        int numberOfPlacesAfterComma = 0;
        boolean letters = false;
        for(char character : doubleAsString.toCharArray()) {
            if(afterComma) {
                if(Character.isDigit(character)) {
                    numberOfPlacesAfterComma++;
                }else {
                    letters = true;
                }
            }
            if(character == '.') {
                afterComma = true;
            }
        }

        if(letters || numberOfPlacesAfterComma == 0) {
            return value;
        }

        // The delta is halved once per decimal place. For example, two places give 0.005, and one
        // place as in "1.0" gives 0.05, so the range runs from 0.95 to 1.05.
        double delta = 0.5d; // half of aprox value interval at the same precision

        for(int i = 0; i < numberOfPlacesAfterComma; i++) {
            delta /= 10;
        }

        if(higherValue) {
            return value + delta;
        }

        return value - delta;
    }

    public static String valueToQueryString(Object value, DocumentField documentField)
    {
        Class fieldValueType = documentField.getValueType();
        // A Date field given a non-Date value falls through to toString at the end.
        if(fieldValueType == Date.class && value instanceof Date)
        {
            return formatDate((Date) value);
        }
        else if(fieldValueType == Integer.class || fieldValueType == LongDisplayedAsBytes.class || fieldValueType == Long.class)
        {
            return IntegerFieldFormat.format(toClampedInt(value));
        }
        else if(fieldValueType == Double.class || fieldValueType == Percentage.class)
        {
            return DoubleFieldFormat.format(toDouble(value));
        }
        else if(documentField.isEnumeratedField())
        {
            String string = value.toString();
            // For the document type field, a quoted value such as "\"x\"" has its quotes stripped
            // and a comma appended, giving "x,"; other enumerated fields pass through as text.
            if(documentField.getCode().equals(DocumentType.DOCUMENT_TYPE_FIELD.getCode()) && string.startsWith("\"") && string.endsWith("\""))
            {
                // Strip leading and trailing quotes
                string = string.substring(1, string.length() - 1);
            }
            // The document type field gets a trailing delimiter
            if(documentField.getCode().equals(DocumentType.DOCUMENT_TYPE_FIELD.getCode()))
            {
                return string + ",";
            }
            return string;
        }
        
        return value.toString();
    }

    /**
     * Text that is not a long prints a stack trace and counts as 0. Values outside the range are
     * clamped; for example 5000000000 becomes 2147483646 and any value below -2147483647 becomes
     * -2147483647.
     */
    private static int toClampedInt(Object number) {
        long l;
        if(number instanceof Number) {
            l = ((Number)number).longValue();
        }else {
            try {
                l = Long.parseLong(number.toString());
            }catch(NumberFormatException e) {
                e.printStackTrace();
                l = 0;
            }
        }

        // Clamp to the int range, leaving out its two end values
        if(l > 0x7FFFFFFE)
        {
            return 0x7FFFFFFE;
        }else if (l < 0xFFFFFFFF80000001L)
        {
            return 0x80000001;
        }else {
            return (int)l;
        }
    }

    /**
     * Like toClampedInt, an unparseable value prints its stack trace and becomes 0 rather than
     * failing the query.
     */
    private static double toDouble(Object number) {

        double d;
        if(number instanceof Number) {
            d = ((Number)number).doubleValue();
        }else {
            try {
                d = Double.parseDouble(number.toString());
            }catch(NumberFormatException e) {
                e.printStackTrace();
                d = 0;
            }
        }
        return d;
    }
}
