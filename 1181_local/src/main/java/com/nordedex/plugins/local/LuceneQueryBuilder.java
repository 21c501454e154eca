/*
 * Translates the application's search queries into Lucene queries. parseQuery recurses through
 * compound queries, turning each child into a MUST, SHOULD or MUST_NOT clause, and maps a single
 * field term to either parsed text or a RangeQuery. valueToString first turns numbers and dates
 * into sortable strings (IntEncoder, DoubleEncoder, eight-digit dates), so Lucene's string ranges
 * follow numeric and date order. Negative conditions come back as a positive query flagged as
 * negated, and only the compound branch turns that flag into an exclusion.
 */
package com.nordedex.plugins.local;

import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.geneious.publicapi.databaseservice.AdvancedSearchQueryTerm;
import com.nordedex.geneious.publicapi.databaseservice.BasicSearchQuery;
import com.nordedex.geneious.publicapi.databaseservice.CompoundSearchQuery;
import com.nordedex.geneious.publicapi.databaseservice.Query;
import com.nordedex.geneious.publicapi.documents.Condition;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.implementations.Percentage;
import com.nordedex.geneious.publicapi.plugin.DocumentType;
import com.nordedex.utilities.IntegerDisplayedAsBytes;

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

class LuceneQueryBuilder {

    /**
     * Pairs a Lucene query with a flag saying that its matches must be excluded rather than
     * required.
     */
    static class ParsedQuery {
        public final org.apache.lucene.search.Query luceneQuery;
        public final boolean negated;

        ParsedQuery(org.apache.lucene.search.Query query) {
            this(query, false);
        }

        ParsedQuery(org.apache.lucene.search.Query query, boolean negated) {
            this.luceneQuery = query;
            this.negated = negated;
        }
    }

    /**
     * Subclasses ParseException, so callers that catch ParseException also catch the builder's own
     * rule violations.
     */
    public static class GeneiousParseException extends ParseException {
        GeneiousParseException(String message) {
            super(message);
        }
    }

    public static GeneiousParseException unsupportedFirstTermError() {
        return new GeneiousParseException("'doesn't contain' condition as a first term is not supported");
    }

    /**
     * Dispatches on the query kind: basic text, compound, or else a single advanced term. A
     * top-level negated result is returned unchanged, so the caller must check its flag.
     */
    public static ParsedQuery parseQuery(Query query) throws ParseException {


        if (query instanceof BasicSearchQuery) {
            BasicSearchQuery basicSearchQuery = (BasicSearchQuery) query;
            String text = basicSearchQuery.getSearchText();
            QueryParser parser = new QueryParser(DocumentField.ALL.getCode(), new StandardAnalyzer());
            // With AND as the default, text such as "abc def" matches only documents that have
            // both words in the ALL field.
            parser.setDefaultOperator(QueryParser.Operator.AND);

            return new ParsedQuery(parser.parse(text));

        } else if (query instanceof CompoundSearchQuery) {
            CompoundSearchQuery compoundSearchQuery = (CompoundSearchQuery) query;

            BooleanQuery masterQuery = new BooleanQuery();
            // Any operator other than OR is treated as match-all.
            boolean allMustBeSatisfied = compoundSearchQuery.getOperator() != CompoundSearchQuery.Operator.OR;
            List<Query> children = (List<Query>) (List) compoundSearchQuery.getChildren();

            for (Query child : children) {

                ParsedQuery parsedChild = LuceneQueryBuilder.parseQuery(child);
                boolean negateChild = parsedChild.negated && allMustBeSatisfied;
                if(!allMustBeSatisfied && parsedChild.negated) {
                    throw new GeneiousParseException("When using 'Match any' search, 'doesn't contain' " +
                            "conditions are not supported");
                }

                // A negated child is accepted only after at least one clause is already in place,
                // so the query never starts with MUST_NOT, since a Lucene BooleanQuery with only
                // MUST_NOT clauses matches nothing. As a result, reordering children can turn a
                // rejected query into an accepted one.
                if(parsedChild.negated && masterQuery.getClauses().length == 0) {
                    throw unsupportedFirstTermError();
                }

                BooleanClause.Occur occurrence;
                if(negateChild) {
                    occurrence = BooleanClause.Occur.MUST_NOT;
                } else if(allMustBeSatisfied) {
                    occurrence = BooleanClause.Occur.MUST;
                } else {
                    occurrence = BooleanClause.Occur.SHOULD;
                }

                masterQuery.add(parsedChild.luceneQuery, occurrence);

            }

            return new ParsedQuery(masterQuery);
        } else {
            // Any other Query type fails this cast with ClassCastException.
            AdvancedSearchQueryTerm advancedTerm = (AdvancedSearchQueryTerm) query;
            DocumentField field = advancedTerm.getField();
            String name = field.getCode();

            String max = null;
            String min = null;
            Object values[] = advancedTerm.getValues();
            Condition condition = advancedTerm.getCondition();

            Class type = field.getValueType();

            // For open-ended comparisons, the codes of Integer.MIN_VALUE and Integer.MAX_VALUE
            // serve as the far bound.
            if (type == Integer.class || type == IntegerDisplayedAsBytes.class) {
                max = IntEncoder.maxIntCode();
                min = IntEncoder.minIntCode();
            } else if (type == Double.class || type == Percentage.class) {
                max = DoubleEncoder.maxValueCode();
                min = DoubleEncoder.minValueCode();
                // Becomes a range of half a unit in the last printed decimal either side. For 3.14
                // the bounds are about 3.135 and 3.145.
                if (condition == Condition.APPROXIMATELY_EQUAL) {
                    condition = Condition.IN_RANGE;
                    double centralPoint = toDouble(values[0]);
                    Double value0 = expandByPrecision(centralPoint, false);
                    Double value1 = expandByPrecision(centralPoint, true);
                    values = new Object[] {value0, value1};
                }
            }

            // Every condition except IN_RANGE reads only the first value.
            Object value = values[0];
            String query0 = valueToString(value, field);

            if (condition == Condition.EQUAL || condition == Condition.CONTAINS) {
                Logs.fine("query on field " + name + "=" + query0);
                // Swaps an empty value for a phrase, so the parser never receives empty text.
                if (query0.length() == 0) {
                    query0 = "\"a dummy string to find nothing\"";
                }
                QueryParser parser = new QueryParser(name, new StandardAnalyzer());
                parser.setDefaultOperator(QueryParser.Operator.AND);
                return new ParsedQuery(parser.parse(query0));

            } else {
                // The encoded value is used verbatim here, without the analyzer applied to the
                // text queries above.
                Term term0 = new Term(name, query0);
                switch (condition) {
                    case IN_RANGE:
                        String query1 = valueToString(values[1], field);

                        Logs.fine("query =" + query0 + "," + query1);
                        org.apache.lucene.search.Query rangeQuery;
                        Term term1 = new Term(name, query1);
                        // The inclusive flag covers both ends of the range.
                        rangeQuery = new RangeQuery(term0, term1, true);
                        return new ParsedQuery(rangeQuery);
                    case GREATER_THAN_OR_EQUAL_TO:
                        assert max != null;
                        rangeQuery = new RangeQuery(term0, new Term(name, max), true);
                        return new ParsedQuery(rangeQuery);
                    case GREATER_THAN:
                        assert max != null;
                        // With inclusive false, both term0 and the max code itself are left out.
                        rangeQuery = new RangeQuery(term0, new Term(name, max), false);
                        return new ParsedQuery(rangeQuery);
                    case LESS_THAN_OR_EQUAL_TO:
                        assert min != null;
                        rangeQuery = new RangeQuery(new Term(name, min), term0, true);
                        return new ParsedQuery(rangeQuery);
                    case LESS_THAN:
                        assert min != null;
                        rangeQuery = new RangeQuery(new Term(name, min), term0, false);
                        return new ParsedQuery(rangeQuery);

                    // Builds the positive query and flags it as negated; it is excluded only when
                    // it sits inside a compound AND.
                    case NOT_CONTAINS:
                    case NOT_EQUAL: {
                        QueryParser parser = new QueryParser(name, new StandardAnalyzer());
                        org.apache.lucene.search.Query child = parser.parse(query0);
                        return new ParsedQuery(child, true);
                    }
                    // The upper bound is a fixed far-future day in the same yyyyMMdd form, so the
                    // range compares eight-digit strings.
                    case DATE_AFTER_OR_ON:
                        Date date = new GregorianCalendar(2100, 0, 1).getTime();
                        Term endTerm = new Term(name, formatDate(date));
                        rangeQuery = new RangeQuery(term0, endTerm, true);
                        return new ParsedQuery(rangeQuery);
                    case DATE_BEFORE_OR_ON:
                        // Likewise, a fixed far-past day in yyyyMMdd form is the lower bound.
                        date = new GregorianCalendar(1900, 0, 1).getTime();
                        Term startTerm = new Term(name, formatDate(date));
                        rangeQuery = new RangeQuery(startTerm, term0, true);
                        return new ParsedQuery(rangeQuery);
                }
                // Conditions with no case end here, for example APPROXIMATELY_EQUAL on an Integer
                // field.
                throw new GeneiousParseException("Lucene doesn't support searching on condition " + condition);
            }

        }

    }


    /**
     * Writes the date as eight digits, year then month then day, in the JVM's default time zone.
     * The equal width keeps string order the same as date order.
     */
    public static String formatDate(Date date) {

        SimpleDateFormat certainDateFormat = new SimpleDateFormat();
        certainDateFormat.applyPattern("yyyyMMdd");

        String formatDate = certainDateFormat.format(date.getTime());
        Logs.fine("convert " + date + " =" + formatDate);
        return formatDate;
    }

    /**
     * Reads the precision from Double.toString(d): counts the digits after the point, then adds or
     * subtracts 0.5 divided by 10 once per digit. For 3.0, one digit gives ±0.05. Text without a
     * point (NaN, Infinity), or with any non-digit after it such as "1.0E10", returns d unchanged.
     */
    private static Double expandByPrecision(Double d, boolean up) {
        String numbers = d.toString();
        boolean first = false;
        boolean fail = false;
        int count = 0;
        for (char c : numbers.toCharArray()) {
            if (first) {
                if (Character.isDigit(c)) {
                    count++;
                }
                else {
                    fail = true;
                }
            }
            if (c == '.') {
                first = true;
            }
        }
        if (fail || count == 0) {
            return d;
        }
        double bit = 0.5;
        for (int i = 0; i < count; i++) {
            bit /= 10.0;
        }
        if (up) {
            return d + bit;
        } else {
            return d - bit;
        }
    }

    /**
     * Picks the encoding from the field's value type; a Date field given a non-Date value falls
     * through to the later branches.
     */
    public static String valueToString(Object value, DocumentField field) {
        Class c = field.getValueType();
        if (c == Date.class && value instanceof Date) {
            String date = formatDate((Date) value);
            return date;
        } else if (c == Integer.class || c == IntegerDisplayedAsBytes.class) {
            return IntEncoder.encodeInt(toInt(value));
        } else if (c == Double.class || c == Percentage.class) {
            return DoubleEncoder.encodeDouble(toDouble(value));
        } else if (field.isEnumeratedField()) {

            String val = value.toString();
            // For the document type field, surrounding quotes are stripped and a comma is
            // appended, so "\"x\"" becomes "x,".
            if (field.getCode().equals(DocumentType.DOCUMENT_TYPE_FIELD.getCode())) {
                if(val.startsWith("\"") && val.endsWith("\"")) {
                    val = val.substring(1, val.length()-1);
                }
                return val + ",";
            } else {
                return val;
            }
        } else {
            return value.toString();
        }
    }

    /**
     * Numbers are truncated by intValue, so 2.7 becomes 2. Other values are parsed from their
     * text, and text that fails to parse prints a stack trace and yields 0, so the query runs
     * against 0 instead of failing.
     */
    private static int toInt(Object value) {
        int toReturn;
        if (value instanceof Number) {
            toReturn = ((Number) value).intValue();
        } else {
            try {
                toReturn = Integer.parseInt(value.toString());
            } catch (NumberFormatException ex) {
                ex.printStackTrace();
                toReturn = 0;
            }
        }
        return toReturn;
    }

    /**
     * Follows the same fallback as toInt: text that fails to parse becomes 0.0.
     */
    private static double toDouble(Object value) {
        double toReturn;
        if (value instanceof Number) {
            toReturn = ((Number) value).doubleValue();
        } else {
            try {
                toReturn = Double.parseDouble(value.toString());
            } catch (NumberFormatException ex) {
                ex.printStackTrace();
                toReturn = 0;
            }
        }
        return toReturn;
    }
}
