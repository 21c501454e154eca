/*
 * Describes each key that Primer3 writes to its output, and turns raw key and value pairs back
 * into typed matches. A key is a base name with an insertion point where a type marker, a result
 * index, or both are placed. Each constant records its base name, the TagType that parses its
 * value and an optional QualifierKeys key. It also records the character position after which
 * suffixes are inserted and which markers it accepts. parse builds a regular expression from each
 * constant in ALL_TAGS and returns the first whole-key match. formatName goes the other way and
 * builds a concrete key from a marker and an index. Equality and hashing use only the name.
 */
package com.nordedex.plugins.primerDesign.primer3io;

import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.plugins.primerDesign.primer3io.TagType.DoubleType;
import com.nordedex.plugins.primerDesign.primer3io.TagType.IntegerType;
import com.nordedex.plugins.primerDesign.primer3io.TagType.PairType;
import com.nordedex.plugins.primerDesign.primer3io.TagType.PositionType;
import com.nordedex.plugins.primerDesign.primer3io.TagType.StringListType;
import com.nordedex.plugins.primerDesign.primer3io.TagType.StringType;
import com.nordedex.utilities.QualifierKeys;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static com.nordedex.plugins.primerDesign.primer3io.TagType.DOUBLE;
import static com.nordedex.plugins.primerDesign.primer3io.TagType.INTEGER;
import static com.nordedex.plugins.primerDesign.primer3io.TagType.PAIR;
import static com.nordedex.plugins.primerDesign.primer3io.TagType.POSITION;
import static com.nordedex.plugins.primerDesign.primer3io.TagType.STRING;
import static com.nordedex.plugins.primerDesign.primer3io.TagType.STRING_LIST;

/**
 * A tag that Primer3 outputs.
 */
public class OutputTag<F, E extends TagType<F>> {

    /**
     * Says which suffixes a tag carries at its insertion point. A tag built with null markers
     * takes neither and matches only its plain name.
     */
    enum Markers {
        TYPE_ONLY,
        NUMBER_ONLY,
        BOTH;
    }

    /**
     * One parsed output line. marker is null when the tag takes no type marker, index is null when
     * it takes no number, and value is whatever the tag's TagType parse returned.
     */
    public static class Match<F, E extends TagType<F>> {
        public final OutputTag<F, E> tag;
        public final Object value;
        public final TypeMarker marker;
        public final Integer index;

        public Match(OutputTag<F, E> tag, Object value, TypeMarker marker, Integer index) {
            this.tag = tag;
            this.value = value;
            this.marker = marker;
            this.index = index;
        }
    }

    public boolean hasNumber() {
        // Returns false for null markers as well as for TYPE_ONLY.
        return markers == Markers.BOTH || markers == Markers.NUMBER_ONLY;
    }

    public List<TypeMarker> getValidTypeMarkers() {
        return validTypeMarkers;
    }

    public String getName() {
        return name;
    }

    public String formatName(TypeMarker type, int index) {
        // A type this tag does not accept is left out silently rather than rejected. A negative
        // index means no index part.
        String markerPart = validTypeMarkers.contains(type) ? "_" + type.getInsertionString() : "";
        String indexPart = index >= 0 ? "_" + index : "";

        // Example: PAIR_PRODUCT_SIZE has position 10 and no markers, so index 3 gives
        // "PRIMER_PAIR" + "_3" + "_PRODUCT_SIZE". Tags built without a position, such as ERROR,
        // hold null here and fail on unboxing, so only positioned tags can be formatted.
        return name.substring(0, positionBeforeMarkers + 1) + markerPart + indexPart + name.substring(positionBeforeMarkers + 1);
    }

    public String getPrimerConstantsKey() {
        return primerConstantsKey;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        OutputTag outputTag = (OutputTag) o;

        // Only the name is compared, which keeps equals consistent with hashCode.
        if (name != null ? !name.equals(outputTag.name) : outputTag.name != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        return name != null ? name.hashCode() : 0;
    }

    @Override
    public String toString() {
        return getName();
    }

    public E getValueType() {
        return valueType;
    }

    /**
     * ERROR, WARNING and STOP_CODON_POSITION use the short constructors. They take no marker or
     * number and match only their literal names.
     */
    public static final OutputTag<String, StringType> ERROR = new OutputTag<>("PRIMER_ERROR", STRING);
    public static final OutputTag<String, StringType> WARNING = new OutputTag<>("PRIMER_WARNING", STRING);
    /**
     * The integer after the value type is the index of the last character before the inserted
     * part. 5 points at the final R of "PRIMER", 10 at the end of "PRIMER_PAIR" and 14 at the end
     * of "PRIMER_INTERNAL".
     */
    public static final OutputTag<Integer, IntegerType> NUM_RETURNED = new OutputTag<>("PRIMER_NUM_RETURNED", INTEGER, 5, Markers.TYPE_ONLY, TypeMarker.ALL);
    public static final OutputTag<String, StringType> PROBLEMS = new OutputTag<>("PRIMER_PROBLEMS", STRING, 5, Markers.BOTH, TypeMarker.LEFT_RIGHT_PROBE);
    public static final OutputTag<String, StringType> EXPLAIN = new OutputTag<>("PRIMER_EXPLAIN", STRING, 5, Markers.TYPE_ONLY, TypeMarker.ALL);
    public static final OutputTag<List<Integer>, PairType> PRIMER = new OutputTag<>("PRIMER", PAIR, 5, Markers.BOTH, TypeMarker.LEFT_RIGHT_PROBE);
    /**
     * SEQUENCE, PAIR_PRODUCT_SIZE, TM and GC_PERCENT are the only constants that name a
     * QualifierKeys key. All others store null.
     */
    public static final OutputTag<String, StringType> SEQUENCE = new OutputTag<>("PRIMER_SEQUENCE", QualifierKeys.SEQUENCE, STRING, 5, Markers.BOTH, TypeMarker.LEFT_RIGHT_PROBE);

    /**
     * NUMBER_ONLY tags pass null markers, which the constructor stores as an empty list. Their
     * pattern therefore has an index group but no marker group.
     */
    public static final OutputTag<Integer, PositionType> PAIR_PRODUCT_SIZE = new OutputTag<>("PRIMER_PAIR_PRODUCT_SIZE", QualifierKeys.PRODUCT_SIZE, POSITION, 10, Markers.NUMBER_ONLY, null);
    public static final OutputTag<Double, DoubleType> PENALTY = new OutputTag<>("PRIMER_PENALTY", DOUBLE, 5, Markers.BOTH, TypeMarker.ALL);
    public static final OutputTag<Double, DoubleType> TM = new OutputTag<>("PRIMER_TM", QualifierKeys.MELTING_TEMPERATURE, DOUBLE, 5, Markers.BOTH, TypeMarker.LEFT_RIGHT_PROBE);
    public static final OutputTag<Double, DoubleType> PAIR_PRODUCT_TM = new OutputTag<>("PRIMER_PAIR_PRODUCT_TM" , DOUBLE, 10, Markers.NUMBER_ONLY, null);
    public static final OutputTag<Double, DoubleType> PAIR_PRODUCT_TM_OLIGO_TM_DIFF = new OutputTag<>("PRIMER_PAIR_PRODUCT_TM_OLIGO_TM_DIFF", DOUBLE, 10, Markers.NUMBER_ONLY, null);

    public static final OutputTag<Double, DoubleType> PAIR_T_OPT_A = new OutputTag<>("PRIMER_PAIR_T_OPT_A", DOUBLE, 10, Markers.NUMBER_ONLY, null);
    public static final OutputTag<Double, DoubleType> GC_PERCENT = new OutputTag<>("PRIMER_GC_PERCENT", QualifierKeys.GC_PERCENT, DOUBLE, 5, Markers.BOTH, TypeMarker.LEFT_RIGHT_PROBE);
    public static final OutputTag<Double, DoubleType> SELF_ANY = new OutputTag<>("PRIMER_SELF_ANY", DOUBLE, 5, Markers.BOTH, TypeMarker.LEFT_RIGHT_PROBE);
    public static final OutputTag<Double, DoubleType> SELF_ANY_TH = new OutputTag<>("PRIMER_SELF_ANY_TH", DOUBLE, 5, Markers.BOTH, TypeMarker.LEFT_RIGHT_PROBE);
    public static final OutputTag<Double, DoubleType> HAIRPIN_TH = new OutputTag<>("PRIMER_HAIRPIN_TH", DOUBLE, 5, Markers.BOTH, TypeMarker.LEFT_RIGHT_PROBE);
    public static final OutputTag<Double, DoubleType> PAIR_COMPL_ANY = new OutputTag<>("PRIMER_PAIR_COMPL_ANY", DOUBLE, 10, Markers.NUMBER_ONLY, null);
    public static final OutputTag<Double, DoubleType> PAIR_COMPL_ANY_TH = new OutputTag<>("PRIMER_PAIR_COMPL_ANY_TH", DOUBLE, 10, Markers.NUMBER_ONLY, null);
    public static final OutputTag<Double, DoubleType> SELF_END = new OutputTag<>("PRIMER_SELF_END", DOUBLE, 5, Markers.BOTH, TypeMarker.LEFT_RIGHT_PROBE);
    public static final OutputTag<Double, DoubleType> SELF_END_TH = new OutputTag<>("PRIMER_SELF_END_TH", DOUBLE, 5, Markers.BOTH, TypeMarker.LEFT_RIGHT_PROBE);
    public static final OutputTag<Double, DoubleType> PAIR_COMPL_END = new OutputTag<>("PRIMER_PAIR_COMPL_END", DOUBLE, 10, Markers.NUMBER_ONLY, null);
    public static final OutputTag<Double, DoubleType> PAIR_COMPL_END_TH = new OutputTag<>("PRIMER_PAIR_COMPL_END_TH", DOUBLE, 10, Markers.NUMBER_ONLY, null);
    public static final OutputTag<Double, DoubleType> END_STABILITY = new OutputTag<>("PRIMER_END_STABILITY", DOUBLE, 5, Markers.BOTH, (TypeMarker.LEFT_RIGHT));

    public static final OutputTag<Double, DoubleType> TEMPLATE_MISPRIMING = new OutputTag<>("PRIMER_TEMPLATE_MISPRIMING", DOUBLE, 5, Markers.BOTH, TypeMarker.LEFT_RIGHT_PAIR);
    public static final OutputTag<Double, DoubleType> TEMPLATE_MISPRIMING_TH = new OutputTag<>("PRIMER_TEMPLATE_MISPRIMING_TH", DOUBLE, 5, Markers.BOTH, TypeMarker.LEFT_RIGHT_PAIR);
    public static final OutputTag<List<String>, StringListType> LIBRARY_MISPRIMING = new OutputTag<>("PRIMER_LIBRARY_MISPRIMING", STRING_LIST, 5, Markers.BOTH, TypeMarker.LEFT_RIGHT_PAIR);
    public static final OutputTag<List<String>, StringListType> INTERNAL_LIBRARY_MISHYB = new OutputTag<>("PRIMER_INTERNAL_LIBRARY_MISHYB", STRING_LIST, 14, Markers.NUMBER_ONLY, null);

    //Misc
    public static final OutputTag<Integer, IntegerType> MIN_SEQ_QUALITY = new OutputTag<>("PRIMER_MIN_SEQ_QUALITY", INTEGER, 5, Markers.BOTH, TypeMarker.LEFT_RIGHT_PROBE);
    public static final OutputTag<Integer, IntegerType> STOP_CODON_POSITION = new OutputTag<>("PRIMER_STOP_CODON_POSITION", INTEGER);
    public static final OutputTag<Double, DoubleType> POSITION_PENALTY = new OutputTag<>("PRIMER_POSITION_PENALTY", DOUBLE, 5, Markers.BOTH, TypeMarker.LEFT_RIGHT);

    //The tags that parse tries, in this order, against the tags in the primer output
    public static final List<OutputTag<?, ? extends TagType<?>>> ALL_TAGS = Arrays.asList(
        ERROR, WARNING, NUM_RETURNED, PROBLEMS, EXPLAIN, PRIMER, SEQUENCE, PAIR_PRODUCT_SIZE, PENALTY, TM, PAIR_PRODUCT_TM,
        PAIR_PRODUCT_TM_OLIGO_TM_DIFF, PAIR_T_OPT_A, GC_PERCENT, SELF_ANY, SELF_ANY_TH, HAIRPIN_TH, PAIR_COMPL_ANY,
        PAIR_COMPL_ANY_TH, SELF_END, SELF_END_TH, PAIR_COMPL_END, PAIR_COMPL_END_TH, END_STABILITY, TEMPLATE_MISPRIMING ,
        TEMPLATE_MISPRIMING_TH, LIBRARY_MISPRIMING, INTERNAL_LIBRARY_MISHYB, MIN_SEQ_QUALITY, STOP_CODON_POSITION, POSITION_PENALTY
    );

    private String name;
    private E valueType;
    private String primerConstantsKey;
    /**
     * This is null for tags built without markers. It serves as a substring end in both formatName
     * and parse.
     */
    private Integer positionBeforeMarkers;

    private Markers markers;

    /**
     * The type markers this tag may take; empty if it takes none.
     */
    private List<TypeMarker> validTypeMarkers;

    /**
     * @param name the name of the tag as used by primer 3
     */
    private OutputTag(String name, E valueType) {
        this(name, null, valueType);
    }

    /**
     * @param name the name of the tag as used by primer 3
     * @param primerConstantsKey the key this tag's value is stored under, or null if none
     * @param valueType the type of the value
     */
    private OutputTag(String name, String primerConstantsKey, E valueType) {
        this(name, primerConstantsKey, valueType, null, null, null);
    }

    /**
     * @param name the name of the tag as used by primer 3
     * @param valueType the type of the value
     * @param positionBeforeMarkers the position before pair/sequence markers
     * @param markers if this tag may be postfixed by a marker, a number or both
     * @param validTypeMarkers valid type markers for this tag
     */
    private OutputTag(String name, E valueType, Integer positionBeforeMarkers, Markers markers, List<TypeMarker> validTypeMarkers) {
        this(name, null, valueType, positionBeforeMarkers, markers, validTypeMarkers);
    }

    /**
     * @param name the name of the tag as used by primer 3
     * @param primerConstantsKey the key this tag's value is stored under, or null if none
     * @param valueType the type of the value
     * @param positionBeforeMarkers the position before pair/sequence markers
     * @param markers if this tag may be postfixed by a marker, a number or both
     * @param validTypeMarkers valid type markers for this tag
     */
    private OutputTag(String name, String primerConstantsKey, E valueType, Integer positionBeforeMarkers, Markers markers, List<TypeMarker> validTypeMarkers) {
        // This check guarantees that every TYPE_ONLY or BOTH tag holds a non-empty marker list by
        // the time parse builds its alternation from it.
        if(markers == Markers.TYPE_ONLY || markers == Markers.BOTH) {
            if(validTypeMarkers == null || validTypeMarkers.isEmpty()) {
                throw new IllegalArgumentException("You specified that this output tag takes a type marker, you must give which types of type marker it takes. Ie can't be null or empty.");
            }
        }

        this.name = name;
        this.primerConstantsKey = primerConstantsKey;
        this.valueType = valueType;
        this.positionBeforeMarkers = positionBeforeMarkers;
        this.markers = markers;
        // The list is copied into an unmodifiable list, so the list returned by
        // getValidTypeMarkers cannot change which markers the tag accepts.
        this.validTypeMarkers = validTypeMarkers == null ? Collections.emptyList() : Collections.unmodifiableList(new ArrayList<>(validTypeMarkers));
    }

    public static <F, E extends TagType<F>> Match<F, E> parse(String tagName, String primerOutputValue) {
        for (OutputTag tag : ALL_TAGS) {
            // Builds an alternation of the valid markers by joining the TypeMarker objects. The
            // matched text is later compared with getInsertionString, and a mismatch ends in the
            // IllegalStateException below.
            String markerPart = tag.getValidTypeMarkers().isEmpty() ? "" : "(" + StringUtilities.join("|", tag.getValidTypeMarkers()) + ")";
            String indexPart = !tag.hasNumber() ? "" : "([0-9]*)";
            // Example: PENALTY takes both a marker and a number, so bothPart becomes
            // "_(markers)_([0-9]*)" and the pattern is "PRIMER" + that + "_PENALTY".
            // PAIR_PRODUCT_SIZE gives "PRIMER_PAIR_([0-9]*)_PRODUCT_SIZE".
            String bothPart = markerPart + (markerPart.isEmpty() || indexPart.isEmpty() ? "" : "_") + indexPart;
            bothPart = bothPart.isEmpty() ? "" : "_" + bothPart;

            String tagString = bothPart.isEmpty() ? tag.getName() :
                    tag.getName().substring(0, tag.positionBeforeMarkers + 1) + bothPart + tag.getName().substring(tag.positionBeforeMarkers + 1);
            // A new Pattern is compiled for every tag on every call.
            Pattern markerPattern = Pattern.compile(tagString);
            Matcher markerMatcher = markerPattern.matcher(tagName);
            // matches requires the whole key to fit. A key that only contains a tag's pattern is
            // left for later tags.
            if(markerMatcher.matches()) {
                TypeMarker type = null;
                Integer index = null;
                if(!markerPart.isEmpty()) {
                    String markerSuffix = markerMatcher.group(1);
                    for (TypeMarker marker : TypeMarker.values()) {
                        if(marker.getInsertionString().equals(markerSuffix)) {
                            type = marker;
                            break;
                        }
                    }

                    // Reached when the captured marker text equals no TypeMarker's insertion
                    // string.
                    if (type == null) {
                        throw new IllegalStateException("Marker name " + markerSuffix + " unknown!");
                    }
                }
                if(!indexPart.isEmpty()) {
                    // Group 2 holds the index when a marker group precedes it, otherwise group 1
                    // does. An empty digit run makes Integer.valueOf throw NumberFormatException
                    // here, and it propagates without the tag name.
                    index = Integer.valueOf(markerMatcher.group(markerPart.isEmpty() ? 1 : 2));
                }
                Object value;
                try {
                    // Only a NumberFormatException from value parsing is wrapped with the tag
                    // name. Other exceptions pass through unchanged.
                    value = tag.getValueType().parse(primerOutputValue);
                } catch (NumberFormatException e) {
                    throw new RuntimeException("Error for tag " + tag.getName(), e);
                }

                //noinspection unchecked
                return new Match(tag, value, type, index);
            }
        }
        // Returns null when no tag in ALL_TAGS matches, so callers must handle unknown keys.
        return null;
    }
}
