/*
 * Turns search queries from the public database API into Lucene queries. parseQuery splits on the
 * query kind. Basic free text goes through QueryParser against the all-fields code. Compound
 * queries call parseQuery again on each child and join the results in a BooleanQuery. Single
 * advanced terms become either parsed queries or RangeQuery objects whose open ends use
 * type-specific minimum or maximum strings. valueToQueryString turns field values into the strings
 * the index holds, using IntegerQueryFormat, DoubleQueryFormat and yyyyMMdd dates, and the negated
 * flag on ParsedQuery lets the compound branch turn "doesn't contain" children into MUST_NOT
 * clauses.
 */
package com.nordedex.plugins.local;

import com.nordedex.geneious.publicapi.databaseservice.AdvancedSearchQueryTerm;
import com.nordedex.geneious.publicapi.databaseservice.BasicSearchQuery;
import com.nordedex.geneious.publicapi.databaseservice.CompoundSearchQuery;
import com.nordedex.geneious.publicapi.databaseservice.Query;
import com.nordedex.geneious.publicapi.documents.Condition;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.implementations.Percentage;
import com.nordedex.geneious.publicapi.plugin.DocumentType;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.utilities.LongDisplayedAsBytes;

import java.text.SimpleDateFormat;
import java.util.Calendar;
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

class LuceneQuery {

    /**
     * Pairs a Lucene query with a negated flag. Only NOT_EQUAL and NOT_CONTAINS terms set the
     * flag, and then query holds the positive form, so the caller must exclude its matches rather
     * than require them.
     */
    static class ParsedQuery {
        public final org.apache.lucene.search.Query query;
        public final boolean negated;

        ParsedQuery(org.apache.lucene.search.Query query, boolean negated) {
            this.query = query;
            this.negated = negated;
        }

        ParsedQuery(org.apache.lucene.search.Query query) {
            this(query, false);
        }
    }

    /**
     * Extends Lucene's ParseException, so the unsupported-construct errors raised here travel
     * through the same throws clause as parser syntax errors.
     */
    public static class GeneiousParseException extends ParseException {
        GeneiousParseException(String message) {
            super(message);
        }
    }

    /**
     * @return A suitable error for when a negated clause comes first in a query.
     */
    public static GeneiousParseException unsupportedFirstTermError() {
        return new GeneiousParseException("'doesn't contain' condition as a first term is not supported");
    }

    /**
     * wholeWordsOnly and caseSensitive only change basic text and CONTAINS or NOT_CONTAINS terms;
     * other conditions use the value string as produced.
     */
    public static ParsedQuery parseQuery(Query query, boolean wholeWordsOnly, boolean caseSensitive) throws ParseException {
        if(query instanceof BasicSearchQuery) {
            String queryString = ((BasicSearchQuery)query).getSearchText();
            queryString = prepareText(queryString, wholeWordsOnly, caseSensitive);
            // Text can be empty here, for example when the search text itself was empty. It is
            // swapped for a quoted phrase meant to match nothing, so an empty search returns no
            // documents instead of sending empty text to the parser.
            if(queryString.isEmpty()) {
                queryString = "\"a dummy string to find nothing\"";
            }
            QueryParser parser = new QueryParser(DocumentField.ALL.getCode(), new StandardAnalyzer());
            parser.setAllowLeadingWildcard(true);
            // With AND as the default, "foo bar" requires both words instead of either.
            parser.setDefaultOperator(QueryParser.Operator.AND);
            return new ParsedQuery(parser.parse(queryString));
        }
        else {
            if(query instanceof CompoundSearchQuery) {
                CompoundSearchQuery compoundQuery = (CompoundSearchQuery)query;
                BooleanQuery booleanQry = new BooleanQuery();
                // Any operator other than OR is treated as AND.
                boolean and = compoundQuery.getOperator() != CompoundSearchQuery.Operator.OR;

                for(Query child : compoundQuery.getChildren()) {
                    LuceneQuery.ParsedQuery childQueryParsed = parseQuery(child, wholeWordsOnly, caseSensitive);
                    // Under AND a negated child becomes MUST_NOT and any other child MUST; under
                    // OR every child becomes SHOULD.
                    BooleanClause.Occur operator = childQueryParsed.negated && and ? BooleanClause.Occur.MUST_NOT : (and ?
                            BooleanClause.Occur.MUST : BooleanClause.Occur.SHOULD);
                    if(!and && childQueryParsed.negated) {
                        throw new GeneiousParseException("When using 'Match any' search, 'doesn't contain' conditions are not supported");
                    }
                    // The check runs before add, so it rejects a negated child only when it would
                    // be the first clause. A BooleanQuery made only of MUST_NOT clauses matches
                    // nothing in Lucene.
                    if(childQueryParsed.negated && booleanQry.getClauses().length == 0) {
                        throw unsupportedFirstTermError();
                    }
                    booleanQry.add(childQueryParsed.query, operator);
                }
                return new ParsedQuery(booleanQry);
            } else {

                AdvancedSearchQueryTerm qt = (AdvancedSearchQueryTerm)query;
                DocumentField field = qt.getField();
                String fieldCode = field.getCode();
                String fromValue = null;
                String toValue = null;
                Object values[] = qt.getValues();
                Condition condition = qt.getCondition();
                Class type = field.getValueType();
                // These types get sentinel bounds, which the one-sided comparisons below use as
                // the open end of their range.
                boolean isIntegerField = type == Integer.class || type == LongDisplayedAsBytes.class ||  type == Long.class ;
                if(isIntegerField){
                    fromValue = IntegerQueryFormat.minValue();
                    toValue = IntegerQueryFormat.maxValue();
                }
                else if(type == Double.class || type == Percentage.class){
                    fromValue = DoubleQueryFormat.minValue();
                    toValue = DoubleQueryFormat.maxValue();
                    // Approximate equality on decimals becomes an inclusive range widened by half
                    // a unit of the last shown digit. For example, 23.0 becomes about 22.95 to
                    // 23.05.
                    if(condition == Condition.APPROXIMATELY_EQUAL){
                        condition = Condition.IN_RANGE;
                        double val = toDouble(values[0]);
                        values = new Object[]{widenByPrecision(val, false), widenByPrecision(val, true)};
                    }
                }
                // Only values[0] is read here; values[1] is used only by IN_RANGE.
                String lowerQuery = valueToQueryString(values[0], field);

                // Only the contains-style conditions get wildcard or escaping treatment, so EQUAL
                // searches the raw value string.
                String query1 = condition == Condition.CONTAINS || condition == Condition.NOT_CONTAINS ? prepareText(lowerQuery, wholeWordsOnly, caseSensitive) : lowerQuery;

                if(condition == Condition.EQUAL || condition == Condition.CONTAINS) {
                    Logs.fine("query on field "+fieldCode+"="+query1);
                    if(query1.length() == 0) {
                        query1 = "\"a dummy string to find nothing\"";
                    }
                    QueryParser parser = new QueryParser(fieldCode, new StandardAnalyzer());
                    parser.setAllowLeadingWildcard(true);
                    parser.setDefaultOperator(QueryParser.Operator.AND);
                    return new ParsedQuery(parser.parse(query1));
                } else {
                    // term1 holds the formatted value and serves as the lower or upper bound,
                    // depending on the condition.
                    Term term1 = new Term(fieldCode, query1);
                    switch(condition) {
                        case IN_RANGE :
                            String query2 = valueToQueryString(values[1], field);
                            Logs.fine("query ="+query1+","+query2);
                            Term term2 = new Term(fieldCode, query2);
                            return new ParsedQuery(new RangeQuery(term1, term2, true));
                        case GREATER_THAN :
                            assert toValue != null;
                            // Relies on toValue, which is set only for integer and decimal fields.
                            // The true or false argument decides whether both ends of the range
                            // are inclusive.
                            return new ParsedQuery(new RangeQuery(term1, new Term(fieldCode, toValue), false));
                        case GREATER_THAN_OR_EQUAL_TO :
                            assert toValue != null;
                            return new ParsedQuery(new RangeQuery(term1, new Term(fieldCode, toValue), true));
                        case LESS_THAN :
                            assert fromValue != null;
                            return new ParsedQuery(new RangeQuery(new Term(fieldCode, fromValue), term1, false));
                        case LESS_THAN_OR_EQUAL_TO :
                            assert fromValue != null;
                            return new ParsedQuery(new RangeQuery(new Term(fieldCode, fromValue), term1, true));
                        case DATE_BEFORE_OR_ON:
                            // Lower bound 1900-01-01, which formats as 19000101. yyyyMMdd strings
                            // sort in date order, so the inclusive range runs up to the given
                            // date.
                            GregorianCalendar calendar = new GregorianCalendar(1900,Calendar.JANUARY,1);
                            Date date = calendar.getTime();
                            Term term = new Term(fieldCode, formatDate(date));
                            return new ParsedQuery(new RangeQuery(term, term1, true));

                        case DATE_AFTER_OR_ON:
                            // Upper bound 2100-01-01, or 21000101, closes the range that starts at
                            // the given date.
                            GregorianCalendar calendar2 = new GregorianCalendar(2100, Calendar.JANUARY,1);
                            Date date2 = calendar2.getTime();
                            Term term3 = new Term(fieldCode, formatDate(date2));
                            return new ParsedQuery(new RangeQuery(term1, term3, true));
                        case NOT_EQUAL:
                        case NOT_CONTAINS:
                            // The AND default operator is not set here, so multi-word text uses
                            // the parser's default OR. The result is flagged as negated for the
                            // compound branch to exclude.
                            QueryParser parser = new QueryParser(fieldCode, new StandardAnalyzer());
                            parser.setAllowLeadingWildcard(true);
                            return new ParsedQuery(parser.parse(query1), true);
                    }
                }
                // Reached for any condition not handled by the switch.
                throw new GeneiousParseException("Lucene doesn't support searching on condition "+condition);
            }
        }
    }

    /**
     * Case-sensitive text goes through SearchTextEscaper. Case-insensitive substring search wraps
     * the text in wildcards, so "abc" becomes "*abc*". Case-insensitive whole-word search leaves
     * the text unchanged.
     */
    private static String prepareText(String query, boolean wholeWordsOnly, boolean caseSensitive) {
        if(caseSensitive) {
            query = processText(query, wholeWordsOnly);
        }
        else if(!wholeWordsOnly) {
            query = wrapWithWildcards(query);
        }
        return query;
    }

    private static String wrapWithWildcards(String query) {
        // Empty text stays empty, so the callers' empty checks still replace it with the
        // match-nothing phrase. Existing leading or trailing stars are not doubled.
        if(query.length() > 0) {
            if(!query.startsWith("*")) {
                query = "*"+query;
            }
            if(!query.endsWith("*")) {
                query += "*";
            }
        }
        return query;
    }

    private static String processText(String searchText, boolean wholeWordsOnly)
    {
        return SearchTextEscaper.process(searchText, wholeWordsOnly);
    }

    /**
     * Builds a new formatter on each call and uses the default time zone. For example, January 1
     * 1900 gives "19000101".
     */
    public static String formatDate(Date date){
        SimpleDateFormat sdf = new SimpleDateFormat();
        sdf.applyPattern("yyyyMMdd");
        String ret = sdf.format(date.getTime());
        Logs.fine("convert "+date+" ="+ret);
         return ret;
    }

    /**
     * Reads precision from Double.toString, which always shows a point. "23.0" counts 1 digit and
     * gives an increment of 0.05. The returned bound is a double sum, so it may be off by a tiny
     * rounding amount.
     */
    private static Double widenByPrecision(Double val, boolean up){
        String s = val.toString();
        int digitsAfterDp = 0;
        boolean afterDp = false;
        boolean weirdStuff = false;
        for(char c : s.toCharArray()) {
            if(afterDp) {
                if(Character.isDigit(c)) {
                    digitsAfterDp++;
                }
                else {
                    //There is some weird stuff after the decimal point.  Better leave the value unchanged.
                    weirdStuff = true;
                }
            }
            // A value in scientific form such as "1.0E10" has 'E' after the point, which sets
            // weirdStuff and leaves it unwidened.
            if(c == '.') {
                afterDp = true;
            }
        }
        if(weirdStuff || digitsAfterDp == 0) {
            return val;
        }
        else {
            //now find a "increment" that will result in a query bracketing the "val"
            //example, if val = 23.25 -> precision is 2dp, increment is 0.005
            double increment = 0.5;
            for(int i=0;i<digitsAfterDp;i++) {
                increment /= 10;
            }
            if(up) {
                return val + increment;
            }
            else {
                return val - increment;
            }
        }
    }

    /**
     * The Date branch needs both a Date-typed field and a Date value. A Date field with another
     * value falls through to the toString branches at the end.
     */
    public static String valueToQueryString(Object value, DocumentField field) {
        Class type = field.getValueType();
        if(type == Date.class && value instanceof Date) {
            return formatDate((Date)value);
        }else
        if(type == Integer.class || type == LongDisplayedAsBytes.class ||  type == Long.class){
            // Long and byte-count fields are clamped to int range before formatting too.
            return IntegerQueryFormat.format(toClampedInt(value));
        }else
        if(type == Double.class || type == Percentage.class){
             return DoubleQueryFormat.format(toDouble(value));
        }
        else {
            if(field.isEnumeratedField()) {
                String s = value.toString();
                if(field.getCode().equals(DocumentType.DOCUMENT_TYPE_FIELD.getCode())) {
                    //document type values are matched with a trailing comma
                    if(s.startsWith("\"") && s.endsWith("\"")) {
                        //strip the surrounding quotes
                        s = s.substring(1, s.length()-1);
                    }
                    return s + ",";
                }
                else {
                    return s;
                }
            }
            else {
                return value.toString();
            }
        }
    }

    /**
     * Numbers are read as long; other values are parsed from their text, and text that won't parse
     * prints a stack trace and becomes 0.
     */
    private static int toClampedInt(Object value) {
        long longValue;
        if(value instanceof Number){
            longValue = ((Number) value).longValue();
        }
        else{
            try{
                longValue = Long.parseLong(value.toString());
            }
            catch(NumberFormatException e){
                e.printStackTrace();
                longValue = 0;
            }
        }
        // prevent overflow, clamping one short of each int extreme
        if(longValue > Integer.MAX_VALUE - 1){
            longValue = Integer.MAX_VALUE - 1;
        }else if (longValue < -Integer.MAX_VALUE){
            longValue = -Integer.MAX_VALUE;
        }
        return (int) longValue;
    }

    /**
     * Same fallback as toClampedInt: text such as "abc" prints a stack trace and yields 0.0
     * instead of throwing.
     */
    private static double toDouble(Object val) {
        double ret;
        if(val instanceof Number){
            ret = ((Number)val).doubleValue();
        }
        else{
            try{
                ret = Double.parseDouble(val.toString());
            }
            catch(NumberFormatException e){
                e.printStackTrace();
                ret = 0.0;
            }
        }
        return ret;
    }
}
