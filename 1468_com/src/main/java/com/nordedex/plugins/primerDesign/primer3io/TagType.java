/*
 * Converts Primer3 tag values between their text form and Java values, with one subclass for each
 * value shape. Each subclass has a private constructor, so the static constants below are the only
 * instances. Tags share these constants, and they are also collected in ALL. The list types build
 * on PAIR and on Guava's transforming views, and the static helpers move between [start, length]
 * pairs and Interval objects.
 */
package com.nordedex.plugins.primerDesign.primer3io;

import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.plugins.primerDesign.OligoType;
import com.google.common.base.Function;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Represents a type of a Primer3 tag.
 */
public abstract class TagType<E> {

    /**
     * Parsing uses Integer.valueOf, so surrounding spaces or non-numeric text throw
     * NumberFormatException. Formatting by string concatenation turns a null value into the text
     * "null".
     */
    public static class IntegerType extends TagType<Integer> {
        private IntegerType() {
            super(Integer.class);
        }
        public Integer parseInteger(String value) {
            return Integer.valueOf(value);
        }
        public String formatInteger(Integer value) {
            return "" + value;
        }

        @Override
        public String format(Integer value) {
            return formatInteger(value);
        }

        @Override
        public Integer parse(String value) {
            return parseInteger(value);
        }
    }

    /**
     * Converts exactly as IntegerType does. A separate type lets tags mark their integers as
     * positions.
     */
    public static class PositionType extends TagType<Integer> {
        private PositionType() {
            super(Integer.class);
        }
        public Integer parsePosition(String value) {
            return Integer.valueOf(value);
        }
        public String formatPosition(Integer value) {
            return "" + value;
        }

        @Override
        public String format(Integer value) {
            return formatPosition(value);
        }

        @Override
        public Integer parse(String value) {
            return parsePosition(value);
        }
    }

    /**
     * Formatting uses Double's default string form, so 60 becomes "60.0" and very large or small
     * values may appear in exponent notation.
     */
    public static class DoubleType extends TagType<Double> {
        private DoubleType() {
            super(Double.class);
        }
        public Double parseDouble(String value) {
            return Double.valueOf(value);
        }
        public String formatDouble(Double value) {
            return "" + value;
        }

        @Override
        public String format(Double value) {
            return formatDouble(value);
        }

        @Override
        public Double parse(String value) {
            return parseDouble(value);
        }
    }

    public static class BooleanType extends TagType<Boolean> {
        private BooleanType() {
            super(Boolean.class);
        }
        /**
         * Only the exact text "1" parses as true. "0", "true" and any other text give false, and a
         * null argument throws NullPointerException.
         */
        public Boolean parseBoolean(String value) {
            return value.equals("1");
        }
        public String formatBoolean(Boolean value) {
            // The value is unboxed for the conditional, so it must not be null.
            return value ? "1" : "0";
        }

        @Override
        public String format(Boolean value) {
            return formatBoolean(value);
        }

        @Override
        public Boolean parse(String value) {
            return parseBoolean(value);
        }
    }

    /**
     * Text passes through unchanged in both directions.
     */
    public static class StringType extends TagType<String> {
        private StringType() {
            super(String.class);
        }
        public String parseString(String value) {
            return value;
        }
        public String formatString(String value) {
            return value;
        }

        @Override
        public String format(String value) {
            return formatString(value);
        }

        @Override
        public String parse(String value) {
            return parseString(value);
        }
    }

    public static class PairType extends TagType<List<Integer>> {
        private PairType() {
            // The raw cast is needed because a generic List<Integer> class literal cannot be
            // written.
            super((Class)List.class);
        }
        public List<Integer> parsePair(String value) {
            // The input must have at least two comma-separated integers, or an
            // ArrayIndexOutOfBoundsException is thrown. Any fields after the second are ignored.
            // For example, "10,5" parses to [10, 5].
            String[] split = value.split(",");
            int first = Integer.valueOf(split[0]);
            int second = Integer.valueOf(split[1]);
            return Arrays.asList(first, second);
        }
        public String formatPair(List<Integer> value) {
            // Only the first two elements are written, joined by comma and space, so [10, 5]
            // becomes "10, 5".
            return String.valueOf(value.get(0)) + ", " + String.valueOf(value.get(1));
        }

        @Override
        public String format(List<Integer> value) {
            return formatPair(value);
        }

        @Override
        public List<Integer> parse(String value) {
            return parsePair(value);
        }
    }

    public static class PairListType extends TagType<List<List<Integer>>> {
        private PairListType(){
            super((Class)List.class);
        }
        public List<List<Integer>> parsePairList(String value){
            List<List<Integer>> output = new ArrayList<List<Integer>>();
            // Pairs are separated by single spaces and each one is parsed by PAIR, so "10,5 20,3"
            // parses to [[10, 5], [20, 3]].
            for(String pairValue : value.split(" ")){
                output.add(PAIR.parsePair(pairValue));
            }
            return output;
        }
        public String formatPairList(List<List<Integer>> value){
            // Each pair is formatted by PAIR.formatPair, and the results are joined with single
            // spaces.
            return StringUtilities.join(" ", Lists.transform(value, new Function<List<Integer>, String>() {
                @Override
                public String apply(List<Integer> element) {
                    return PAIR.formatPair(element);
                }
            }));
        }

        @Override
        public String format(List<List<Integer>> value) {
            return formatPairList(value);
        }

        @Override
        public List<List<Integer>> parse(String value) {
            return parsePairList(value);
        }
    }

    public static class QuadrupleListType extends TagType<List<List<Integer>>> {
        private QuadrupleListType() {
            super((Class)List.class);
        }
        public List<List<Integer>> parseQuadrupleList(String value) {
            // Groups are separated by ";" and fields within a group by ",". "1,2,3,4;5,6,7,8"
            // parses to two four-element lists. A group with fewer than four fields throws.
            List<String> quadruples = Arrays.asList(value.split(";"));
            List<List<Integer>> output = new ArrayList<List<Integer>>();
            for (String quadruple : quadruples) {
                String[] parts = quadruple.split(",");
                output.add(Arrays.asList(
                        Integer.valueOf(parts[0]),
                        Integer.valueOf(parts[1]),
                        Integer.valueOf(parts[2]),
                        Integer.valueOf(parts[3])
                ));
            }
            return output;
        }

        public String formatQuadrupleList(List<List<Integer>> value) {
            List<String> quadruples = Lists.transform(value, new Function<List<Integer>, String>() {
                @Override
                public String apply(List<Integer> quadruple) {
                    List<String> strVals = Lists.transform(quadruple, new Function<Integer, String>() {
                        @Override
                        public String apply(Integer integer) {
                            // A null entry becomes an empty field, keeping the other fields in
                            // their positions.
                            return integer == null ? "" : integer + "";
                        }
                    });
                    return StringUtilities.join(",", strVals);
                }
            });
            return StringUtilities.join(";", quadruples);
        }

        @Override
        public String format(List<List<Integer>> value) {
            return formatQuadrupleList(value);

        }

        @Override
        public List<List<Integer>> parse(String value) {
            return parseQuadrupleList(value);
        }
    }

    public static class IntervalListType extends TagType<List<Interval>> {
        private IntervalListType() {
            super((Class)List.class);
        }
        public List<Interval> parseIntervalList(String value) {
            List<Interval> intervals = new ArrayList<Interval>();
            for (String interval : value.split(" ")) {
                // Each space-separated token is "min-max" with both ends inclusive. The stored
                // interval's end is one past max, so "5-9" becomes Interval(5, 10).
                String[] split = interval.split("-");
                int min = Integer.valueOf(split[0]);
                int max = Integer.valueOf(split[1]);
                intervals.add(new Interval(min, max + 1));
            }
            return intervals;
        }
        public String formatIntervalList(List<Interval> values) {
            List<String> strings = Lists.transform(values, new Function<Interval, String>() {
                @Override
                public String apply(Interval interval) {
                    // Formatting reverses the parse, writing the minimum and the inclusive maximum
                    // joined by "-".
                    return interval.getMin() + "-" + interval.getMaxInclusive();
                }
            });
            return StringUtilities.join(" ", strings);
        }

        @Override
        public String format(List<Interval> value) {
            return formatIntervalList(value);
        }

        @Override
        public List<Interval> parse(String value) {
            return parseIntervalList(value);
        }
    }

    public static class IntegerListType extends TagType<List<Integer>> {
        private IntegerListType() {
            super((Class)List.class);
        }

        public List<Integer> parseIntegerList(String value) {
            // The result is a lazy Guava view over the split tokens, not a copied list. Each token
            // is converted only when it is read, so a bad token throws NumberFormatException at
            // access time, and the view does not support adding elements.
            return Lists.transform(Arrays.asList(value.split(" ")), new Function<String, Integer>() {
                @Override
                public Integer apply(String value) {
                    return Integer.valueOf(value);
                }
            });
        }

        public String formatIntegerList(List<Integer> value) {
            // Elements are joined with single spaces, matching the separator that parse splits on.
            return StringUtilities.join(" ", value);
        }

        @Override
        public String format(List<Integer> value) {
            return formatIntegerList(value);
        }

        @Override
        public List<Integer> parse(String value) {
            return parseIntegerList(value);
        }
    }

    public static class StringListType extends TagType<List<String>> {
        private StringListType() {
            super((Class)List.class);
        }

        public List<String> parseStringList(String value) {
            // The separator must be exactly comma and space: "a, b" gives [a, b], but "a,b" stays
            // one element.
            return Arrays.asList(value.split(", "));
        }

        public String formatStringList(List<String> values) {
            return StringUtilities.join(", ", values);
        }

        @Override
        public String format(List<String> value) {
            return formatStringList(value);
        }

        @Override
        public List<String> parse(String value) {
            return parseStringList(value);
        }
    }

    /**
     * The class is raw, and every list type reports List.class, so it cannot tell element shapes
     * apart.
     */
    private final Class valueClass;

    protected TagType(Class valueClass) {
        this.valueClass = valueClass;
    }

    public Class getValueClass() {
        return valueClass;
    }

    /**
     * For each subclass, parse and format use the same separators, so a maintainer changing one
     * must change the other.
     */
    public abstract E parse(String value);

    public abstract String format(E value);

    /**
     * The list types call PAIR only inside their methods, not while being constructed, so the
     * order of these declarations does not affect them.
     */
    public static final IntegerType INTEGER = new IntegerType();
    public static final PositionType POSITION = new PositionType();
    public static final DoubleType DOUBLE = new DoubleType();
    public static final BooleanType BOOLEAN = new BooleanType();
    public static final StringType STRING = new StringType();
    public static final PairType PAIR = new PairType();
    public static final PairListType PAIR_LIST = new PairListType();
    public static final QuadrupleListType QUADRUPLE_LIST = new QuadrupleListType();
    public static final IntegerListType INTEGER_LIST = new IntegerListType();
    public static final IntervalListType INTERVAL_LIST = new IntervalListType();
    public static final StringListType STRING_LIST = new StringListType();

    /**
     * This must stay after the constants above. Static fields are set up in text order, so an
     * earlier declaration would capture nulls.
     */
    public static final  List<TagType<?>> ALL = Arrays.asList(INTEGER, POSITION, DOUBLE, BOOLEAN, STRING, PAIR, PAIR_LIST, QUADRUPLE_LIST, INTEGER_LIST, INTERVAL_LIST, STRING_LIST);

    /**
     * Value holds [start, length] and must have at least two elements. For [10, 5], forward gives
     * Interval(10, 15), while OligoType.Reverse counts backwards and gives Interval(10, 5).
     */
    public static Interval toInterval(List<Integer> value, OligoType type) {
        int start = value.get(0);
        int length = value.get(1);
        return type == OligoType.Reverse ? new Interval(start, start - length) : new Interval(start, start + length);
    }

    public static List<Integer> fromInterval(Interval interval) {
        // Produces a [from, length] pair from the interval's getFrom and getLength.
        return Arrays.asList(interval.getFrom(), interval.getLength());
    }
}
