/*
 * Declares the sequence-level Primer3 tags as shared constants. Each one pairs the tag name with a
 * TagType that parses and formats its value text. The private TAGS list holds the same constants,
 * and findTag searches it by name. A new constant must also be added to TAGS, or findTag will
 * never return it.
 */
package com.nordedex.plugins.primerDesign.primer3io;

import java.util.Arrays;
import java.util.List;

public class Primer3Tags2 {
    /**
     * The private constructor keeps this a holder of constants that can't be instantiated.
     */
    private Primer3Tags2() {}

    public static final Primer3Tag<List<List<Integer>>, TagType.PairListType> EXCLUDED_REGION = new Primer3Tag<List<List<Integer>>, TagType.PairListType>("SEQUENCE_EXCLUDED_REGION", TagType.PAIR_LIST);
    public static final Primer3Tag<Integer, TagType.IntegerType> FORCE_LEFT_END = new Primer3Tag<Integer, TagType.IntegerType>("SEQUENCE_FORCE_LEFT_END", TagType.INTEGER);
    public static final Primer3Tag<Integer, TagType.IntegerType> FORCE_LEFT_START = new Primer3Tag<Integer, TagType.IntegerType>("SEQUENCE_FORCE_LEFT_START", TagType.INTEGER);
    public static final Primer3Tag<Integer, TagType.IntegerType> FORCE_RIGHT_END = new Primer3Tag<Integer, TagType.IntegerType>("SEQUENCE_FORCE_RIGHT_END", TagType.INTEGER);
    public static final Primer3Tag<Integer, TagType.IntegerType> FORCE_RIGHT_START = new Primer3Tag<Integer, TagType.IntegerType>("SEQUENCE_FORCE_RIGHT_START", TagType.INTEGER);
    public static final Primer3Tag<String, TagType.StringType> ID = new Primer3Tag<String, TagType.StringType>("SEQUENCE_ID", TagType.STRING);
    /**
     * Unlike EXCLUDED_REGION and TARGET, which take a list of pairs, this tag takes a single
     * [start, length] pair.
     */
    public static final Primer3Tag<List<Integer>, TagType.PairType> INCLUDED_REGION = new Primer3Tag<List<Integer>, TagType.PairType>("SEQUENCE_INCLUDED_REGION", TagType.PAIR);
    public static final Primer3Tag<List<List<Integer>>, TagType.PairListType> INTERNAL_EXCLUDED_REGION = new Primer3Tag<List<List<Integer>>, TagType.PairListType>("SEQUENCE_INTERNAL_EXCLUDED_REGION", TagType.PAIR_LIST);
    public static final Primer3Tag<String, TagType.StringType> INTERNAL_OLIGO = new Primer3Tag<String, TagType.StringType>("SEQUENCE_INTERNAL_OLIGO", TagType.STRING);
    public static final Primer3Tag<List<Integer>, TagType.IntegerListType> OVERLAP_JUNCTION_LIST = new Primer3Tag<List<Integer>, TagType.IntegerListType>("SEQUENCE_OVERLAP_JUNCTION_LIST", TagType.INTEGER_LIST);
    public static final Primer3Tag<String, TagType.StringType> PRIMER = new Primer3Tag<String, TagType.StringType>("SEQUENCE_PRIMER", TagType.STRING);
    /**
     * Its value is a list of four-integer groups. When formatted, a null element becomes an empty
     * field, so [1, null, 3, 4] is written as "1,,3,4".
     */
    public static final Primer3Tag<List<List<Integer>>, TagType.QuadrupleListType> PRIMER_PAIR_OK_REGION_LIST = new Primer3Tag<List<List<Integer>>, TagType.QuadrupleListType>("SEQUENCE_PRIMER_PAIR_OK_REGION_LIST", TagType.QUADRUPLE_LIST);
    public static final Primer3Tag<String, TagType.StringType> PRIMER_REVCOMP = new Primer3Tag<String, TagType.StringType>("SEQUENCE_PRIMER_REVCOMP", TagType.STRING);
    /**
     * Quality values are a list of integers separated by spaces, for example "30 40 35".
     */
    public static final Primer3Tag<List<Integer>, TagType.IntegerListType> QUALITY = new Primer3Tag<List<Integer>, TagType.IntegerListType>("SEQUENCE_QUALITY", TagType.INTEGER_LIST);
    public static final Primer3Tag<Integer, TagType.IntegerType> START_CODON_POSITION = new Primer3Tag<Integer, TagType.IntegerType>("SEQUENCE_START_CODON_POSITION", TagType.INTEGER);
    public static final Primer3Tag<List<List<Integer>>, TagType.PairListType> TARGET = new Primer3Tag<List<List<Integer>>, TagType.PairListType>("SEQUENCE_TARGET", TagType.PAIR_LIST);
    public static final Primer3Tag<String, TagType.StringType> TEMPLATE = new Primer3Tag<String, TagType.StringType>("SEQUENCE_TEMPLATE", TagType.STRING);

    /**
     * This list must be declared after the constants it names. Static fields are set up in text
     * order, so declaring it earlier would fill it with nulls, and findTag would then fail on
     * them.
     */
    private static final List<Primer3Tag<?, ? extends TagType<?>>> TAGS = Arrays.asList(
            EXCLUDED_REGION,
            FORCE_LEFT_END,
            FORCE_LEFT_START,
            FORCE_RIGHT_END,
            FORCE_RIGHT_START,
            ID,
            INCLUDED_REGION,
            INTERNAL_EXCLUDED_REGION,
            INTERNAL_OLIGO,
            OVERLAP_JUNCTION_LIST,
            PRIMER,
            PRIMER_PAIR_OK_REGION_LIST,
            PRIMER_REVCOMP,
            QUALITY,
            START_CODON_POSITION,
            TARGET,
            TEMPLATE
    );

    /**
     * @param tagName The name of a tag to look for in the current list of standard input and output tags
     * @return The tag that has the given name, if this tag is not in the list of standard tags then null is returned
     */
    public static Primer3Tag<Object, ? extends TagType<Object>> findTag(String tagName) {
        // A linear search that compares names exactly and is case-sensitive. An unknown or null
        // name gets null back, not an exception.
        for (Primer3Tag<?, ? extends TagType<?>> tag : TAGS) {
            if(tag.getName().equals(tagName)) {
                // The cast is unchecked and only widens the value type to Object so callers can
                // pass any value. A value of the wrong type fails later, when the tag formats it.
                return (Primer3Tag<Object, ? extends TagType<Object>>)tag;
            }
        }
        return null;
    }

}
