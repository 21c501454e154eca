/*
 * Translates a search query into a Lucene query for the local index. build calls parseQuery, which
 * recurses through compound queries. Each result carries a negated flag, and only an AND compound
 * can turn that flag into a MUST_NOT clause; a negated query anywhere else is rejected. Numbers
 * are encoded by Base36IntCodec or DoubleSortKeyCodec, and dates are formatted as yyyyMMdd, so
 * that range queries, which compare terms as text, follow numeric and calendar order. Values are
 * encoded by valueToString, which range bounds and field terms share.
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
import com.nordedex.utilities.LongDisplayedAsBytes;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;

import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.index.Term;
import org.apache.lucene.queryParser.ParseException;
import org.apache.lucene.queryParser.QueryParser;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.RangeQuery;

class LuceneQuery {


    /**
     * A translated query plus a flag saying that matches must be excluded rather than included;
     * the enclosing AND compound turns the flag into MUST_NOT.
     */
    static class NegatableQuery {
        public final org.apache.lucene.search.Query query;
        public final boolean negated;

        NegatableQuery(org.apache.lucene.search.Query query, boolean negated) {
            this.query = query;
            this.negated = negated;
        }

        NegatableQuery(org.apache.lucene.search.Query query) {
            this(query, false);
        }
    }

    /**
     * ParseException subtype for the messages built here when a query can't be translated.
     */
    public static class GeneiousParseException extends ParseException {
        GeneiousParseException(String message) {
            super(message);
        }
    }

    /**
     * A search query translated for the index. emptyResult is set when the query has no terms, so
     * it can match nothing.
     */
    static class Result {
        final org.apache.lucene.search.Query luceneQuery;
        final boolean emptyResult;

        Result(org.apache.lucene.search.Query luceneQuery, boolean emptyResult) {
            this.luceneQuery = luceneQuery;
            this.emptyResult = emptyResult;
        }
    }

    /**
     * Translates a search query for the index.
     *
     * @param wholeWords match whole words only (no wildcards are added around the search text)
     * @throws ParseException if the query can't be run, e.g. it only says what must not match
     */
    static Result build(Query query, boolean wholeWords) throws ParseException {
        // A negated query at the top level has no positive clause to subtract from, so it is
        // rejected rather than run.
        NegatableQuery negatableQuery = parseQuery(query, wholeWords);
        if (negatableQuery.negated) {
            throw createNotContainsException();
        }
        // A compound query with no children yields a BooleanQuery with no clauses, and the caller
        // is told through emptyResult.
        boolean empty = negatableQuery.query instanceof BooleanQuery && ((BooleanQuery) negatableQuery.query).getClauses().length == 0;
        return new Result(negatableQuery.query, empty);
    }

    public static GeneiousParseException emptyQueryException() {
        return new GeneiousParseException("The search has no search terms");
    }

    public static GeneiousParseException createNotContainsException() {
        return new GeneiousParseException("'doesn't contain' condition as a first term is not supported");
    }

    /**
     * When the flag is false and the pattern is non-empty, wraps it in '*' on each side that lacks
     * one. For example "abc" becomes "*abc*" and "*abc" becomes "*abc*". When the flag is true, or
     * the text is empty, the pattern is returned unchanged.
     */
    private static String toWildcardSearch(String pattern, boolean leadingWildCard) {
        if(!leadingWildCard && pattern.length() > 0) {
            if(!pattern.startsWith("*")) {
                pattern = "*" + pattern;
            }
            if(!pattern.endsWith("*")) {
                pattern = pattern + "*";
            }
        }
        return pattern;
    }

    /**
     * hasComparableName is the wholeWords flag from build; it only decides whether
     * toWildcardSearch adds wildcards.
     */
    public static NegatableQuery parseQuery(Query query, boolean hasComparableName) throws ParseException {
        if(query instanceof BasicSearchQuery) {
            String searchTerm = toWildcardSearch(((BasicSearchQuery)query).getSearchText(), hasComparableName);
            // Basic text searches the ALL field. Leading wildcards must be allowed because
            // toWildcardSearch may put '*' first, and the AND default means every word typed must
            // match.
            QueryParser basicQueryParser = new QueryParser(DocumentField.ALL.getCode(), new StandardAnalyzer());
            basicQueryParser.setAllowLeadingWildcard(true);
            basicQueryParser.setDefaultOperator(QueryParser.Operator.AND);
            return new NegatableQuery(basicQueryParser.parse(searchTerm));
        }
        else if(query instanceof CompoundSearchQuery) {
            CompoundSearchQuery compoundQuery = (CompoundSearchQuery)query;
            BooleanQuery lucenceQuery = new BooleanQuery();

            // Any operator other than OR is treated as AND.
            boolean isAnd = compoundQuery.getOperator() != CompoundSearchQuery.Operator.OR;
            for (Query child : compoundQuery.getChildren()) {
                NegatableQuery nQuery = parseQuery(child, hasComparableName);

                // Negation becomes MUST_NOT only under AND; under OR the next check rejects it.
                final boolean negate = nQuery.negated && isAnd;

                if(!isAnd && nQuery.negated) {
                     throw new GeneiousParseException("When using 'Match any' search, " +
                            "'doesn't contain' conditions are not supported");
                }

                if(nQuery.negated && lucenceQuery.getClauses().length == 0) {
                    // a negated term cannot start the query
                    throw createNotContainsException();
                }

                // A Lucene boolean query made only of MUST_NOT clauses matches nothing, which is
                // why a positive clause must come first.
                BooleanClause.Occur occur;
                if(negate) {
                    occur = BooleanClause.Occur.MUST_NOT;
                } else {
                    if(isAnd) {
                        occur = BooleanClause.Occur.MUST;
                    }
                    else occur = BooleanClause.Occur.SHOULD;
                }
                
               lucenceQuery.add(nQuery.query, occur);
            }
            return new NegatableQuery(lucenceQuery);
        }
        else {
            // Any query that is neither basic nor compound is taken to be a single field term;
            // another Query type would fail this cast.
            AdvancedSearchQueryTerm term = (AdvancedSearchQueryTerm)query;

            DocumentField field = term.getField();
            String fieldCode = field.getCode();

            String maxNumber = null;
            String minNumber = null;
            Object[] values = term.getValues();
            Condition cond = term.getCondition();
            Class type = field.getValueType();
            // Only numeric field types set these bounds. They serve as the open end of one-sided
            // range queries, encoded the same way as the values.
            if(type == Integer.class || type == LongDisplayedAsBytes.class || type == Long.class) {
                maxNumber = Base36IntCodec.encodeMaxInt();
                minNumber = Base36IntCodec.encodeMinInt();
            } else if(type == Double.class || type == Percentage.class) {
                maxNumber = DoubleSortKeyCodec.encodeMaxValue();
                minNumber = DoubleSortKeyCodec.encodeMinValue();
                // "Approximately equal" becomes an inclusive range of half a unit in the last
                // shown decimal place. For example, 2.5 becomes 2.45 to 2.55.
                if(cond == Condition.APPROXIMATELY_EQUAL) {
                    cond = Condition.IN_RANGE;
                    double mid = toDoubleValue(values[0]);
                    values = new Object[]{ adjustForPrecision(mid, false), adjustForPrecision(mid, true)};
                }

            }

            // For IN_RANGE this is the lower bound, and values[1] is the upper bound.
            String text = valueToString(values[0], field);

            if(cond == Condition.CONTAINS || cond == Condition.NOT_CONTAINS) {
                text = toWildcardSearch(text, hasComparableName);
            }
           
            if(cond == Condition.EQUAL || cond == Condition.CONTAINS) {

                Log.debug("query on field " + fieldCode + "=" + text);
                if(text.length() == 0) { // dummy text to find nothing when searching for contains()
                    text = "\"a dummy string to find nothing\"";
                }
                // The AND default makes each word of a multi-word value required.
                QueryParser queryParser = new QueryParser(fieldCode, new StandardAnalyzer());
                queryParser.setAllowLeadingWildcard(true);
                queryParser.setDefaultOperator(QueryParser.Operator.AND);
                return new NegatableQuery(queryParser.parse(text));
            } else {
                // Used unanalysed as a range bound, so it must already be in the indexed encoding
                // produced by valueToString.
                Term term1 = new Term(fieldCode, text);

                switch (cond) {
                    case NOT_CONTAINS:
                    case NOT_EQUAL:
                        QueryParser queryParser = new QueryParser(fieldCode, new StandardAnalyzer());
                        queryParser.setAllowLeadingWildcard(true);
                        // The parsed text is returned with the negated flag; the enclosing AND
                        // compound excludes it.
                        return new NegatableQuery(queryParser.parse(text), true);

                    case GREATER_THAN:
                        assert maxNumber != null;
                        // RangeQuery's inclusive flag covers both ends, so false here excludes the
                        // given value itself.
                        return new NegatableQuery(new RangeQuery(term1, new Term(fieldCode, maxNumber), false));
                    case GREATER_THAN_OR_EQUAL_TO:
                        assert maxNumber != null;
                        return new NegatableQuery(new RangeQuery(term1, new Term(fieldCode, maxNumber), true));
                    case LESS_THAN:
                        assert minNumber != null;
                        // Range from the minimum encoded value up to the given value, with both
                        // ends excluded.
                        return new NegatableQuery(new RangeQuery(new Term(fieldCode, minNumber), term1, false));
                    case LESS_THAN_OR_EQUAL_TO:
                        assert minNumber != null;
                        return new NegatableQuery(new RangeQuery(new Term(fieldCode, minNumber), term1, true));

                    case DATE_AFTER_OR_ON:
                        // A fixed far-future bound makes "after or on" an inclusive range, which
                        // works because the yyyyMMdd text sorts in calendar order.
                        Date rightend = new GregorianCalendar(2100, 0, 1).getTime();
                        Term term2 = new Term(fieldCode, formatDate(rightend));
                        return new NegatableQuery(new RangeQuery(term1, term2 , true));
                    case DATE_BEFORE_OR_ON:
                        // A fixed far-past lower bound makes "before or on" an inclusive range
                        // ending at the given date.
                        Date leftend = new GregorianCalendar(1900, 0, 1).getTime();
                        Term term22 = new Term(fieldCode, formatDate(leftend));
                        return new NegatableQuery(new RangeQuery(term22, term1 , true));
                    case IN_RANGE:
                        String q2 = valueToString(values[1], field);
                        Log.debug("query =" + text +"," + q2);
                        Term term3 = new Term(fieldCode, q2);
                        // Both ends are inclusive, so values equal to either bound match.
                        return new NegatableQuery(new RangeQuery(term1, term3 , true));

                    // Conditions with no mapping, such as those not listed above, can't be
                    // searched in the index.
                    default: throw new GeneiousParseException("Lucene doesn't support searching on condition " + cond);
                }
            } // end else
        }
    }

    /**
     * The pattern gives eight digits with the year first, so comparing the text gives the same
     * order as comparing the dates; SimpleDateFormat uses the default time zone.
     */
    public static String formatDate(Date date1) {
        SimpleDateFormat    formatter  = new SimpleDateFormat();
        String p = "yyyyMMdd";
        formatter.applyPattern(p);
        String s = formatter.format(date1.getTime());
        Log.debug("convert " + date1 + " =" + s);
        return s;
    }

    /**
     * Counts the digits after the '.' in the double's text and moves the value by 0.5 divided by
     * ten for each digit. For example, 2.0 has one digit, so the delta is 0.05 and the result is
     * 1.95 or 2.05. If a non-digit follows the dot, as in exponent form "1.0E10", or there is no
     * fraction, the value is returned unchanged.
     */
    private static Double adjustForPrecision(Double d, boolean plus) {

        String s = d.toString();

        boolean afterDot = false;
        boolean otherThanDigit = false;
        int digits = 0;
        for(char c : s.toCharArray()) {
            if(afterDot) {
                if(Character.isDigit(c)) digits++;
                else otherThanDigit = true;
            }
            if(c == '.') afterDot = true;
        }
        if(!otherThanDigit && digits != 0) {
            double delata = 0.5d;
            for(int i = 0; i < digits; i++) delata /= 10d;
            if(plus) return d + delata;
            else return d - delata;

        }
        return d;
    }

    public static String valueToString(Object value, DocumentField field) {
        Class type = field.getValueType();

        // A Date-typed field whose value is not a Date skips this step and ends up as
        // value.toString().
        if(type == Date.class && value instanceof Date) {
            return formatDate((Date)value);
        }
        if(type == Integer.class || type == LongDisplayedAsBytes.class || type == Long.class) {
            return Base36IntCodec.encodeInt(toIntValue(value));
        }
        else if(type == Double.class || type == Percentage.class) {
            return DoubleSortKeyCodec.encodeDouble(toDoubleValue(value));
        }
        else if(field.isEnumeratedField()) {
            String s = value.toString();
            // For the document type field, surrounding quotes are stripped and a comma is
            // appended. For example, "\"x\"" becomes "x,".
            if(field.getCode().equals(DocumentType.DOCUMENT_TYPE_FIELD.getCode())) {
                if(s.startsWith("\"") && s.endsWith("\"")) {
                    s = s.substring(1, s.length() - 1);
                }
                return s + ",";
                
            }
            else return s;
            }
        return  value.toString();
    }

    /**
     * Converts the value through long and clamps it to the range from -Integer.MAX_VALUE to
     * Integer.MAX_VALUE - 1. For example, 5000000000 gives 2147483646. Long-typed fields pass
     * through here as well, so larger values hit the clamp. Text that can't be parsed prints a
     * stack trace and yields 0.
     */
    private static int toIntValue(Object value) {
        long longValue = 0;
        if (value instanceof Number){
            longValue = ((Number)value).longValue();
        }else{
            try {
                longValue = Long.parseLong(value.toString());
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        if (longValue > Integer.MAX_VALUE - 1){
            return Integer.MAX_VALUE -1;
        }else if (longValue < -Integer.MAX_VALUE){
            return -Integer.MAX_VALUE;
        }
        return (int)longValue;
    }


    /**
     * Numbers convert directly, and other values are parsed from their text. Text that can't be
     * parsed prints a stack trace and yields 0.0.
     */
    private static double toDoubleValue(Object value) {
        double doubleValue = 0;
        if (value instanceof Number){
            doubleValue = ((Number)value).doubleValue();
        }else{
            try {
                doubleValue = Double.parseDouble(value.toString());
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        return doubleValue;
    }


}
