/*
 * Converts the application's search queries into Lucene queries. A basic query is parsed as free
 * text against the all-fields code. A compound query becomes a BooleanQuery built recursively from
 * its children. An advanced term becomes a parsed query or a RangeQuery, depending on its
 * condition and the field's value type. Numbers and dates are first turned into sortable term
 * strings by valueToQueryString. Negative conditions return a positive query flagged as negated,
 * and the enclosing compound query turns it into a MUST_NOT clause. When isLucene2 is false,
 * contains-style text is wrapped in leading and trailing wildcards.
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
import java.util.List;

import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.index.Term;
import org.apache.lucene.queryParser.ParseException;
import org.apache.lucene.queryParser.QueryParser;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.RangeQuery;

import com.nordedex.plugins.local.Log;

class LuceneQueryBuilder {

    /**
     * Pairs a Lucene query with a flag saying that the caller should exclude its matches rather
     * than require them.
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
    public static class GeneiousParseException extends ParseException {
        GeneiousParseException(String s) {
            super(s);
        }
    }

    public static GeneiousParseException unsupportedNotContainsException() {
        return new GeneiousParseException("'doesn't contain' condition as a first term is not supported");
    }

    /**
     * Surrounds non-empty text with '*' wildcards unless isLucene2 is set.
     */
    private static String wrapWithWildcards(String searchText, boolean isLucene2) {
        // Example: "abc" becomes "*abc*", and "*abc" becomes "*abc*". Empty text is returned
        // unchanged.
        if(isLucene2 == false && searchText.length() > 0) {
            if (searchText.startsWith("*") == false) {
                searchText = '*' + searchText;
            }
            if (searchText.endsWith("*") == false) {
                searchText += '*';
            }
        }
        return searchText;
    }

    public static NegatableQuery toLuceneQuery(Query query, boolean isLucene2) throws ParseException {
        if(query instanceof BasicSearchQuery) {
            BasicSearchQuery bq = (BasicSearchQuery) query;
            String searchText = wrapWithWildcards(bq.getSearchText(), isLucene2);
            // Leading wildcards must be allowed because of the '*' prefix added above. With AND as
            // the default operator, every word of the text must match.
            QueryParser parser = new QueryParser(DocumentField.ALL.getCode(), new StandardAnalyzer());
            parser.setAllowLeadingWildcard(true);
            parser.setDefaultOperator(QueryParser.Operator.AND);

            return new NegatableQuery(parser.parse(searchText));
        } else if(query instanceof CompoundSearchQuery) {
            CompoundSearchQuery csq = (CompoundSearchQuery) query;

            BooleanQuery bq = new BooleanQuery();

            // Every operator other than OR is treated as AND.
            boolean andOperator = csq.getOperator() != CompoundSearchQuery.Operator.OR;

            List<Query> children = (List<Query>) (List) csq.getChildren();
            for(Query child : children) {
                NegatableQuery subQuery = toLuceneQuery(child, isLucene2);
                boolean negateThisTerm = subQuery.negated && andOperator;
                // Under OR, a negated child would be a SHOULD clause with no way to express
                // exclusion, so it is refused.
                if (!andOperator && subQuery.negated) {
                    throw new GeneiousParseException("When using 'Match any' search, 'doesn't contain' conditions are not supported");
                }
                // A negated first child would become the first clause of the query as MUST_NOT. A
                // Lucene BooleanQuery made up only of MUST_NOT clauses matches no documents.
                if (subQuery.negated && bq.getClauses().length == 0) {
                    // This may end up being too restrictive. Leading *:* could possibly help us here
                    throw unsupportedNotContainsException();
                }

                BooleanClause.Occur occur = negateThisTerm ? BooleanClause.Occur.MUST_NOT : (andOperator ? BooleanClause.Occur.MUST : BooleanClause.Occur.SHOULD);
                bq.add(subQuery.query, occur);
            }
            return new NegatableQuery(bq);
        } else {
            AdvancedSearchQueryTerm advanced = (AdvancedSearchQueryTerm) query;
            DocumentField field = advanced.getField();

            String fieldCode = field.getCode();
            String maxValue = null;
            String minValue = null;
            Object[] values = advanced.getValues();
            Condition condition = advanced.getCondition();
            Class valueType = field.getValueType();
            // Numeric fields get the codec's smallest and largest terms, which serve as the open
            // ends of one-sided ranges below.
            if(valueType == Integer.class || valueType == LongDisplayedAsBytes.class) {
                minValue = IntegerTermCodec.minimumTerm();
                maxValue = IntegerTermCodec.maximumTerm();
            } else if(valueType == Double.class || valueType == Percentage.class) {
                minValue = DoubleTermCodec.minimumTerm();
                maxValue = DoubleTermCodec.maximumTerm();
                // Approximate equality becomes an inclusive range of half a unit in the last
                // printed decimal place on each side. For example, 2.35 becomes 2.345 to 2.355.
                if(condition == Condition.APPROXIMATELY_EQUAL) {
                    condition = Condition.IN_RANGE;
                    Double value = toDouble(values[0]);
                    Double max = nudgeByPrecision(value, true);
                    Double min = nudgeByPrecision(value, false);

                    values = new Object[] { min, max };
                }
            }

            String lowerValue = valueToQueryString(values[0], field);

            if(condition == Condition.CONTAINS || condition == Condition.NOT_CONTAINS) {
                lowerValue = wrapWithWildcards(lowerValue, isLucene2);
            }
            // An empty value is replaced by a fixed quoted phrase rather than being parsed as
            // empty text.
            if((condition == Condition.EQUAL || condition == Condition.CONTAINS)) {
                Log.debug("query on field " + fieldCode + "=" + lowerValue);
                if(lowerValue.length() == 0) {
                    lowerValue = "\"a dummy string to find nothing\"";
                }
                QueryParser parser = new QueryParser(fieldCode, new StandardAnalyzer());
                parser.setAllowLeadingWildcard(true);
                parser.setDefaultOperator(QueryParser.Operator.AND);

                return new NegatableQuery(parser.parse(lowerValue));
            }

            Term lowerBound = new Term(fieldCode, lowerValue);

            // RangeQuery's inclusive flag applies to both ends. For example, GREATER_THAN 5 runs
            // from the encoded 5 to the codec maximum with both ends excluded.
            switch(condition) {
                case GREATER_THAN:
                    assert(maxValue != null);
                    return new NegatableQuery(new RangeQuery(lowerBound, new Term(fieldCode, maxValue), false));
                case GREATER_THAN_OR_EQUAL_TO:
                    assert(maxValue != null);
                    return new NegatableQuery(new RangeQuery(lowerBound, new Term(fieldCode, maxValue), true));
                case LESS_THAN:
                    assert(minValue != null);
                    return new NegatableQuery(new RangeQuery(new Term(fieldCode, minValue), lowerBound, false));
                case LESS_THAN_OR_EQUAL_TO:
                    assert(minValue != null);
                    return new NegatableQuery(new RangeQuery(new Term(fieldCode, minValue), lowerBound, true));
                case NOT_EQUAL:
                // The query is returned unnegated but flagged, so the enclosing compound query
                // applies MUST_NOT. Used on its own, the result matches the value instead of
                // excluding it.
                case NOT_CONTAINS: {
                    QueryParser parser2 = new QueryParser(fieldCode, new StandardAnalyzer());
                    parser2.setAllowLeadingWildcard(true);
                    return new NegatableQuery(parser2.parse(lowerValue), true);
                }
                // Dates are encoded as yyyyMMdd, so string order equals date order, and a fixed
                // far-future day closes the open end of the range.
                case DATE_AFTER_OR_ON: {
                    Date beyondFuture = new GregorianCalendar(2100,0,1).getTime();
                    Term beyondFutureTerm = new Term(fieldCode, formatDate(beyondFuture));
                    return new NegatableQuery(new RangeQuery(lowerBound, beyondFutureTerm, true));
                }
                case DATE_BEFORE_OR_ON: {
                    Date beforeTheBigBang = new GregorianCalendar(1900, 0, 1).getTime();
                    Term beforeBigBangTerm = new Term(fieldCode, formatDate(beforeTheBigBang));
                    return new NegatableQuery(new RangeQuery(beforeBigBangTerm, lowerBound, true));
                }                
                case IN_RANGE:
                    // IN_RANGE needs a second value; after the approximate-equality rewrite,
                    // values holds the min and max built above.
                    String upperValue = valueToQueryString(values[1], field);
                    Log.debug("query =" + lowerValue + "," + upperValue);
                    Term upperBound = new Term(fieldCode, upperValue);
                    return new NegatableQuery(new RangeQuery(lowerBound, upperBound, true));
                default:
                    throw new GeneiousParseException("Lucene doesn't support searching on condition " + condition);
            }
        }
    }
    public static String formatDate(Date date) {
        SimpleDateFormat tempDateFormat = new SimpleDateFormat();
        tempDateFormat.applyPattern("yyyyMMdd");
        String formattedDate = tempDateFormat.format(date.getTime());
                Log.debug("convert " + date + " =" + formattedDate);
        return formattedDate;
    }

    /**
     * The number of digits after the decimal point is counted in the value's toString form, and
     * half a unit at that position is added or subtracted. For example, 3.0 has one digit, so the
     * nudge is 0.05. A form such as "1.5E-5" contains a non-digit after the point, so the value is
     * returned unchanged. A form with no decimal point also returns the value unchanged.
     */
    private static Double nudgeByPrecision(Double value, boolean up) {
        String valueAsString = value.toString();
        int digitsAfterDecimal = 0;

        boolean afterDecimalPoint = false;
        boolean isFloatingPoint = false;

        for (char valueChar : valueAsString.toCharArray()) {
            if (afterDecimalPoint) {
                if(Character.isDigit(valueChar)) {
                    digitsAfterDecimal++;
                }
                else {
                    isFloatingPoint = true;
                }
            }
            if (valueChar == '.') {
                afterDecimalPoint = true;
            }
        }

        if(!isFloatingPoint && digitsAfterDecimal !=0) {
            double nudge = 0.5;
            for (int i = 0; i < digitsAfterDecimal; i++) {
                nudge /= 10;
            }
            return up ? (value + nudge) : (value - nudge);
        }
        return value;
    }

    public static String valueToQueryString(Object value, DocumentField field) {
        String stringValue;
        Class valueType = field.getValueType();
        // A Date field is only formatted when the value really is a Date. Any other value falls
        // through to the enumerated check or to plain toString.
        if(valueType == Date.class && value instanceof Date) {
            stringValue = formatDate((Date)value);
        } else if(valueType == Integer.class || valueType == LongDisplayedAsBytes.class) {
            stringValue = IntegerTermCodec.encode(toInt(value));
        } else if(valueType == Double.class || valueType == Percentage.class) {
            stringValue = DoubleTermCodec.encode(toDouble(value));
        } else if(field.isEnumeratedField()) {
            stringValue = value.toString();

            // For the document type field, one pair of surrounding quotes is stripped and a comma
            // is appended. For example, "\"abc\"" becomes "abc,".
            if(field.getCode().equals(DocumentType.DOCUMENT_TYPE_FIELD.getCode())) {
                // Remove "" surrounding string
                if (stringValue.startsWith("\"") && stringValue.endsWith("\"")) {
                    stringValue = stringValue.substring(1, stringValue.length() - 1);
                }
                
                stringValue = stringValue + ",";
            }
        }
        else {
            String stringVal =  value.toString() ;
            stringValue = stringVal;
        }
        return stringValue;
    }

    /**
     * Numbers are truncated with intValue. Other values are parsed from their toString form; for
     * example, "12" gives 12, while unparseable text prints a stack trace and gives 0.
     */
    private static int toInt(Object value) {
        int intValue;
        if(value instanceof Number) {
            intValue = ((Number) value).intValue();
        }
        else {
            try {
                intValue = Integer.parseInt(value.toString());
            } catch (NumberFormatException e) {
                e.printStackTrace();
                intValue = 0;
            }
        }
        return intValue;
    }

    /**
     * Works like toInt: numbers convert directly, other values are parsed from toString, and
     * unparseable text gives 0 after printing a stack trace.
     */
    private static double toDouble(Object value) {
        double doubleValue;
        if(value instanceof Number) {
            doubleValue = ((Number) value).doubleValue();
        }
        else {
            try {
                doubleValue = Double.parseDouble(value.toString());
            } catch (NumberFormatException e) {
                e.printStackTrace();
                doubleValue = 0;
            }
        }
        return doubleValue;
    }
}
