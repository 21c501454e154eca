/*
 * Defines the built-in columns of an annotation table and how each one turns a sequence annotation
 * into cell text. Each SpecialColumn pairs a display name and a lookup code with a ValueGetter.
 * The getter reads the annotation wrapper and the PropertyRetrieverAndEditor and returns one of
 * three things: nothing, a finished value, or a shared marker meaning a residue-index lookup is
 * still pending. SpecialColumn.getValue flattens that result into "", the value's text, or "...".
 * Several columns call other columns' getters, so START_WITH_GAPS, STOP_WITH_GAPS, SEQUENCE and
 * SEQUENCE_WITH_EXTENSION feed derived columns. Annotations with no sequence index (-1) fall back
 * to raw interval indices, and static fields hold preferred pixel widths measured in the table
 * font when the class loads.
 */
package com.nordedex.plugins.annotationTableShared;

import com.nordedex.geneious.publicapi.components.GTable;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationQualifier;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.OligoSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.SequenceViewerExtension;
import com.nordedex.geneious.publicapi.plugin.SequenceViewerExtension.PropertyRetrieverAndEditor;
import com.nordedex.geneious.publicapi.plugin.SequenceViewerExtension.SequenceAnnotationWrapper;
import com.nordedex.plugins.annotationTableViewer.AnnotationTableViewer;
import com.nordedex.utilities.PrimerQualifierNames;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.virion.jam.util.SimpleListener;

/**
 * Static fields initialise in textual order, so the width fields are measured before the static
 * block that reads them fills columnWidths.
 */
public class AnnotationTableConstants {

    /**
     * Pixel width of the sample text in a GTable's default font; the wide, medium and value widths
     * are multiples of it, so they scale together with the font.
     */
    public static final int digitWidth = measureStringWidth(" 1234567 ");
    public static final int wideWidth = digitWidth * 3;
    private static final int largeNumberWidth = measureStringWidth(" 250,000,000 ");
    /**
     * Keyed by the viewer's column names; it is public, static and mutable, so a change made
     * anywhere affects every reader of the map.
     */
    public static final Map<String, Integer> columnWidths = new HashMap<>();

    static {
        // Preferred column widths, measured from sample text
        columnWidths.put(AnnotationTableViewer.MEDIUM_NUMBER_COLUMN, wideWidth / 2);
        columnWidths.put(AnnotationTableViewer.WIDE_NUMBER_COLUMN, digitWidth * 2);
        columnWidths.put(AnnotationTableViewer.POLYMORPHISM_COLUMN, measureStringWidth("Polymorphism"));
        columnWidths.put(AnnotationTableViewer.WIDE_VALUE_COLUMN, digitWidth * 2);
        // Position columns use the wider sample so that numbers of up to nine digits with
        // separators fit.
        columnWidths.put(AnnotationTableViewer.START_POSITION_COLUMN, largeNumberWidth);
        columnWidths.put(AnnotationTableViewer.END_POSITION_COLUMN, largeNumberWidth);
        columnWidths.put(AnnotationTableViewer.NUMBER_COLUMN, digitWidth);
        columnWidths.put(AnnotationTableViewer.ORIGINAL_START_POSITION_COLUMN, largeNumberWidth);
        columnWidths.put(AnnotationTableViewer.ORIGINAL_END_POSITION_COLUMN, largeNumberWidth);
    }

    /**
     * The LinkedHashSet keeps the listed order, so iteration yields these nine columns as written,
     * unlike values(), which also yields all the others.
     */
    public static final Set<SpecialColumn> specialColumns = new LinkedHashSet<>(Arrays.asList(
            SpecialColumn.DOCUMENT_NAME,
            SpecialColumn.SEQUENCE_NAME,
            SpecialColumn.TYPE,
            SpecialColumn.NAME,
            SpecialColumn.START,
            SpecialColumn.STOP,
            SpecialColumn.LENGTH,
            SpecialColumn.NUMBER_OF_INTERVALS,
            SpecialColumn.DIRECTION
    ));

    public static final List<String> knownTypes = Arrays.asList("trimmed",
            "primer_bind", "primer_bind_reverse", "ORF", "motif");

    /**
     * Constant order matters: values() drives both the order of ALL_VISIBLE and the search in
     * getColumnForCode. Derived columns reach another constant's getter only when they are called,
     * not at construction.
     */
    public enum SpecialColumn {

        /**
         * Lambda parameters follow ValueGetter: annotation wrapper a, retriever r, completion
         * listener c and export flag e; most simple columns ignore c and e.
         */
        DOCUMENT_NAME("Document Name", "documentName", (a, r, c, e) -> new ColumnValue<>(r.getAnnotatedPluginDocument(a.getSequenceIndex()).getName())),
        SEQUENCE_NAME("Sequence Name", "sequenceName", (a, r, c, e) -> new ColumnValue<>(r.getSequenceName(a.getSequenceIndex()))),
        NAME("Name", "annotationName", (a, r, c, e) -> new ColumnValue<>(a.getSequenceAnnotation().getName())),
        TYPE("Type", "type", (a, r, c, e) -> new ColumnValue<>(a.getType())),
        /**
         * Without a stored qualifier, the text is rebuilt from the annotated sequence: each
         * interval's subsequence is fetched, given the alphabet and the export flag, and the
         * pieces are joined in the order returned.
         */
        SEQUENCE("Sequence", "sequence_1111111111111", (a, r, c, e) -> {
            for (SequenceAnnotationQualifier qualifier : a.getQualifiers()) {     // A stored "Sequence" qualifier takes precedence
                if (qualifier.getName().equals("Sequence")) {
                    return new ColumnValue<>(qualifier.getValue());
                }
            }
            int sequenceIndex = a.getSequenceIndex();
            // An annotation tied to no sequence has no residues to read, so the cell stays blank.
            if (sequenceIndex == -1) {
                return null;
            }
            SequenceCharSequence seq = r.getSequenceCharSequence(sequenceIndex);
            final boolean isNucleotide = (r.getAlphabet() == SequenceDocument.Alphabet.NUCLEOTIDE);
            List<SequenceCharSequence> subSequences = IntervalCoordinates.getSubSequences(a.getIntervals(), seq, isNucleotide, e);
            String sequenceString = "";
            for (CharSequence s : subSequences) {
                sequenceString += s.toString();
            }
            return new ColumnValue<>(sequenceString);
        }),
        /**
         * For a sequence-backed annotation, coords holds the gapped minimum and maximum at 0 and
         * 1, and flags at 2 and 3 that equal 1 when that end is truncated. The minimum becomes an
         * ungapped residue number and gets "<" when truncated.
         */
        START("Minimum", "minimum", (a, r, c, e) -> {
            int sequenceIndex = a.getSequenceIndex();
            if (sequenceIndex == -1) {
                // With no sequence, the smallest raw interval minimum is shown, prefixed with "<"
                // only if that end is truncated.
                return getMinimumIndexLabel(a);
            }
            boolean isCircular = r.isCircularSequence(sequenceIndex);
            int[] coords = IntervalCoordinates.getCoordinates(a.getIntervals(), isCircular, r.getSequenceCharSequence(sequenceIndex));
            if (coords == null) {
                return null;
            }
            // Only the minimum-end flag is passed, so a truncated start of 15 shows as "<15" and a
            // truncated far end does not affect this column.
            return getValueWithTruncation(getUngappedIndexOfThisOrNextResidue(sequenceIndex, coords[0], r, c), coords[2] == 1, false);
        }),
        STOP("Maximum", "maximum", (a, r, c, e) -> {
            int sequenceIndex = a.getSequenceIndex();
            if (sequenceIndex == -1) {
                return getMaximumIndexLabel(a);
            }
            boolean isCircular = r.isCircularSequence(sequenceIndex);
            int[] coords = IntervalCoordinates.getCoordinates(a.getIntervals(), isCircular, r.getSequenceCharSequence(sequenceIndex));
            if (coords == null) {
                return null;
            }
            // Mirror of START: the ungapped maximum gets ">" only from the maximum-end flag in
            // coords[3].
            return getValueWithTruncation(getUngappedIndexOfThisOrPreviousResidue(sequenceIndex, coords[1], r, c), false, coords[3] == 1);
        }),
        /**
         * Both paths prefix ">" when any interval is truncated at either end, so 120 residues with
         * a cut end shows ">120"; gaps are removed before measuring.
         */
        LENGTH("Length", "length", new IntervalValueCalculator<String>(true) {

            @Override
            ColumnValue<String> createValue(int length, boolean truncated) {
                return new ColumnValue<>((truncated ? ">" : "") + length);
            }

            @Override
            CalculatedValue<String> createUnknownValue() {
                return valueInCalculation(String.class);
            }

            @Override
            CalculatedValue<String> createTruncatedValue(int length, boolean truncated) {
                // Passing only the greater-than flag to getValueWithTruncation means truncation
                // never yields "<" in this column.
                return getValueWithTruncation(new ColumnValue<>(length), false, truncated);
            }
        }),
        /**
         * Same ungapped total as LENGTH, but as a plain Integer that carries no truncation marker.
         */
        LENGTH_AS_INTEGER("Length As Integer", "length_as_integer", getLengthAsIntegerCalculator(true)),
        NUMBER_OF_INTERVALS("# Intervals", "numIntervals", (a, r, c, e) -> new ColumnValue<>(a.getNumberOfIntervals())),
        DIRECTION("Direction", "direction", (a, r, c, e) -> new ColumnValue<>(IntervalCoordinates.getDirection(a.getIntervals()))),
        /**
         * Reports coords[0] unchanged, so the number counts gap columns. With no sequence it falls
         * back to the raw interval minimum, with no truncation mark.
         */
        START_WITH_GAPS("Min (with gaps)", "minWithGaps", (a, r, c, e) -> {
            int sequenceIndex = a.getSequenceIndex();
            if (sequenceIndex == -1) {
                return getMinimumIndex2(a);
            }
            boolean isCircular = r.isCircularSequence(sequenceIndex);
            SequenceCharSequence sequenceCharSequence = r.getSequenceCharSequence(sequenceIndex);
            int[] coords = IntervalCoordinates.getCoordinates(a.getIntervals(), isCircular, sequenceCharSequence);
            if (coords == null) {
                return null;
            }
            return new ColumnValue<>(coords[0]);
        }),
        STOP_WITH_GAPS("Max (with gaps)", "maxWithGaps", (a, r, c, e) -> {
            int sequenceIndex = a.getSequenceIndex();
            if (sequenceIndex == -1) {
                return getMaximumIndex2(a);
            }
            boolean isCircular = r.isCircularSequence(sequenceIndex);
            SequenceCharSequence sequenceCharSequence = r.getSequenceCharSequence(sequenceIndex);
            int[] coords = IntervalCoordinates.getCoordinates(a.getIntervals(), isCircular, sequenceCharSequence);
            if (coords == null) {
                return null;
            }
            return new ColumnValue<>(coords[1]);
        }),
        /**
         * Delegates to START_WITH_GAPS and, only in an alignment or contig for a real sequence,
         * subtracts that sequence's leading gap count; a gapped start of 12 with 5 leading gaps
         * gives 7. Elsewhere the gapped value passes through unchanged.
         */
        START_WITH_GAPS_MINUS_LEADING_GAPS("Min (with gaps minus leading gaps)", "minWithGapsMinusLeadingGaps", new ValueGetter<Integer>() {
            @Override
            public CalculatedValue<Integer> getValue(SequenceAnnotationWrapper wrapper, PropertyRetrieverAndEditor r, SimpleListener c, boolean e) {
                CalculatedValue<Integer> calculatedValue = START_WITH_GAPS.valuePossiblyInCalculationGetter.getValue(wrapper, r, c, false);
                // START_WITH_GAPS yields only null or a finished ColumnValue, so a non-null result
                // here always carries a number to subtract from.
                if (calculatedValue != null && r.isAlignmentOrContig() && wrapper.getSequenceIndex() >= 0) {
                    return new ColumnValue<>(calculatedValue.value - r.getSequenceCharSequence(wrapper.getSequenceIndex()).getLeadingGapsLength());
                }
                return calculatedValue;
            }
        }),
        STOP_WITH_GAPS_MINUS_LEADING_GAPS("Max (with gaps minus leading gaps)", "maxWithGapsMinusLeadingGaps", new ValueGetter<Integer>() {
            @Override
            public CalculatedValue<Integer> getValue(SequenceAnnotationWrapper wrapper, PropertyRetrieverAndEditor r, SimpleListener c, boolean e) {
                CalculatedValue<Integer> calculatedValue = STOP_WITH_GAPS.valuePossiblyInCalculationGetter.getValue(wrapper, r, c, false);
                // Same pattern as the minimum column: only null or a finished number comes back
                // from STOP_WITH_GAPS, and the leading gaps are subtracted just for aligned
                // sequences.
                if (calculatedValue != null && r.isAlignmentOrContig() && wrapper.getSequenceIndex() >= 0) {
                    return new ColumnValue<>(calculatedValue.value - r.getSequenceCharSequence(wrapper.getSequenceIndex()).getLeadingGapsLength());
                }
                return calculatedValue;
            }
        }),
        /**
         * Gapped counterpart of LENGTH_AS_INTEGER: interval coordinates are measured as they are,
         * counting gap columns.
         */
        LENGTH_WITH_GAPS("Length (with gaps)", "lengthWithGaps", getLengthAsIntegerCalculator(false)),
        /**
         * Blank when the retriever has no track name for this annotation's sequence and track
         * indices.
         */
        TRACK_NAME("Track Name", "trackName", (a, r, c, e) -> {
            String trackName = r.getTrackName(a.getSequenceIndex(), a.getTrackIndex());
            return trackName == null ? null : new ColumnValue<>(trackName);
        }),
        /**
         * Converts the gapped minimum through getUngappedIndexFromExtractedRegion, using the same
         * -1/+1 shift as the other index helpers. With no sequence it shows the raw interval
         * minimum.
         */
        START_ORIGINAL_SEQUENCE("Min (original sequence)", "minOriginalSequence", (a, r, c, e) -> {
            int sequenceIndex = a.getSequenceIndex();
            if (sequenceIndex == -1) {
                return getMinimumIndex2(a);
            }
            boolean isCircular = r.isCircularSequence(sequenceIndex);
            SequenceCharSequence sequenceCharSequence = r.getSequenceCharSequence(sequenceIndex);
            int[] coords = IntervalCoordinates.getCoordinates(a.getIntervals(), isCircular, sequenceCharSequence);
            if (coords == null) {
                return null;
            }
            return getUngappedIndexFromExtractedRegion(sequenceIndex, coords[0], r, c);
        }),
        /**
         * Maximum-end counterpart of START_ORIGINAL_SEQUENCE, converting coords[1] the same way.
         */
        STOP_ORIGINAL_SEQUENCE("Max (original sequence)", "maxOriginalSequence", (a, r, c, e) -> {
            int sequenceIndex = a.getSequenceIndex();
            if (sequenceIndex == -1) {
                return getMaximumIndex2(a);
            }
            boolean isCircular = r.isCircularSequence(sequenceIndex);
            SequenceCharSequence sequenceCharSequence = r.getSequenceCharSequence(sequenceIndex);
            int[] coords = IntervalCoordinates.getCoordinates(a.getIntervals(), isCircular, sequenceCharSequence);
            if (coords == null) {
                return null;
            }
            return getUngappedIndexFromExtractedRegion(sequenceIndex, coords[1], r, c);
        }),
        /**
         * Only primer binding annotations get a value. Because && binds tighter than ||, the first
         * branch runs for an alignment or contig annotation with no sequence index, or when the
         * original document is not an oligo document. That branch prefixes the "Extension"
         * qualifier to SEQUENCE's text; otherwise the oligo's whole sequence is shown. Both
         * results are upper-cased.
         */
        SEQUENCE_WITH_EXTENSION("Sequence (with extension)", "sequenceWithExtension", new ValueGetter<String>() {
            @Override
            public CalculatedValue<String> getValue(SequenceAnnotationWrapper a, PropertyRetrieverAndEditor r, SimpleListener c, boolean e) {
                if (!"primer_bind".equals(a.getType()) && !"primer_bind_reverse".equals(a.getType())) {
                    return null;
                }
                int sequenceIndex = a.getSequenceIndex();
                if (r.isAlignmentOrContig() && sequenceIndex == -1
                        || !OligoSequenceDocument.class.isAssignableFrom(r.getOriginalSequenceDocument(sequenceIndex).getClass())) {
                    String extension = a.getQualifierValue("Extension");
                    CalculatedValue<String> sequenceValue = SEQUENCE.valuePossiblyInCalculationGetter.getValue(a, r, null, e);
                    // A blank SEQUENCE value leaves this column blank too, rather than showing the
                    // extension alone.
                    if (sequenceValue == null) {
                        return null;
                    }
                    return new ColumnValue<>((extension + sequenceValue.value).toUpperCase());
                }
                CharSequence fullSequence = r.getSequenceCharSequence(sequenceIndex);
                return new ColumnValue<>(fullSequence.toString().toUpperCase());
            }
        }),
        /**
         * Character count of SEQUENCE_WITH_EXTENSION's text, so it is blank for the same
         * annotations; an extension "GGA" plus a 20-base site gives 23.
         */
        LENGTH_WITH_EXTENSION("Length (with extension)", "lengthWithExtension", new ValueGetter<Integer>() {
            @Override
            public CalculatedValue<Integer> getValue(SequenceAnnotationWrapper a, PropertyRetrieverAndEditor r, SimpleListener c, boolean e) {
                CalculatedValue<String> sequenceValue = SEQUENCE_WITH_EXTENSION.valuePossiblyInCalculationGetter.getValue(a, r, null, e);
                if (sequenceValue == null) {
                    return null;
                }
                // SEQUENCE_WITH_EXTENSION only ever builds finished values from concatenated or
                // sequence text, so a non-null result has a string to measure.
                assert sequenceValue.value != null;
                return new ColumnValue<>(sequenceValue.value.length());
            }
        }),
        /**
         * Shows the stored "translation" qualifier; an empty value leaves the cell blank.
         */
        ANNOTATED_TRANSLATION("Annotated translation", "annotatedTranslation", (a, r, c, e) -> {
            String translation = a.getQualifierValue("translation");
            return translation.isEmpty() ? null : new ColumnValue<>(translation);
        }),
        
        /**
         * getFirstValueOrNull checks names in the order given, so here the alternative qualifier
         * wins over the main one, whereas HAIRPIN_TM and SELF_DIMER_TM prefer the main name.
         */
        TM_BINDING_REGION(PrimerQualifierNames.TM_BINDING_REGION, "tmBindingRegion", (a, r, c, e) -> getFirstValueOrNull(a, PrimerQualifierNames.TM_BINDING_REGION_ALTERNATIVE, PrimerQualifierNames.TM_BINDING_REGION)),
        GC_BINDING_REGION(PrimerQualifierNames.GC_BINDING_REGION, "gcBindingRegion", (a, r, c, e) -> getFirstValueOrNull(a, PrimerQualifierNames.GC_BINDING_REGION_ALTERNATIVE, PrimerQualifierNames.GC_BINDING_REGION)),
        HAIRPIN_TM(PrimerQualifierNames.HAIRPIN_TM, "hairpinTm", (a, r, c, e) -> getFirstValueOrNull(a, PrimerQualifierNames.HAIRPIN_TM, PrimerQualifierNames.HAIRPIN_TM_ALTERNATIVE)),
        SELF_DIMER_TM(PrimerQualifierNames.SELF_DIMER_TM, "selfDimerTm", (a, r, c, e) -> getFirstValueOrNull(a, PrimerQualifierNames.SELF_DIMER_TM, PrimerQualifierNames.SELF_DIMER_TM_ALTERNATIVE)),
        /**
         * Lists the other primers sharing this annotation's group; PAIRED_PROBE does the same for
         * probes.
         */
        PAIRED_PRIMER("Paired Primer", "pairedPrimer", (a, r, c, e) -> getPairedPrimersOrProbes(a, true, r)),
        PAIRED_PROBE("Associated Probe", "associatedProbe", (a, r, c, e) -> getPairedPrimersOrProbes(a, false, r)),
        ;

        /**
         * Codes of every column except the eight excluded below, in declaration order; the list is
         * unmodifiable, so callers cannot alter the default set.
         */
        public static final List<String> ALL_VISIBLE;
        static {
            List<String> codes = new ArrayList<>();
            for (SpecialColumn column : values()) {
                if (!(column == START_WITH_GAPS_MINUS_LEADING_GAPS
                        || column == STOP_WITH_GAPS_MINUS_LEADING_GAPS
                        || column == LENGTH_AS_INTEGER
                        || column == ANNOTATED_TRANSLATION
                        || column == GC_BINDING_REGION
                        || column == TM_BINDING_REGION
                        || column == HAIRPIN_TM
                        || column == SELF_DIMER_TM
                )) {
                    codes.add(column.getCode());
                }
            }
            ALL_VISIBLE = Collections.unmodifiableList(codes);
        }

        private final String name;
        private final String code;
        /**
         * Declared with a raw type, so SpecialColumn.getValue treats each getter's result as a
         * plain CalculatedValue regardless of its element type.
         */
        private final ValueGetter valuePossiblyInCalculationGetter;

        /**
         * Only primers and "DNA probe bind" annotations with a non-blank "annotation group"
         * qualify. Candidates of the wanted kind are filtered to drop the annotation itself by
         * equals and to keep those in the same group. Their names are joined with "; ", so
         * partners A and B give "A; B"; no partners gives null, a blank cell.
         */
        private static ColumnValue<String> getPairedPrimersOrProbes(SequenceAnnotationWrapper a, boolean primersElseProbes, PropertyRetrieverAndEditor r) {
            if (a.getSequenceAnnotation().isPrimer() || a.getType().equals("DNA probe bind")) {
                String annotationGroup = a.getQualifierValue("annotation group");
                if (annotationGroup != null && !annotationGroup.isBlank()) {
                    String names = r.getAllAnnotationsOfType(primersElseProbes ? "primer_bind" : "DNA probe bind").stream()
                            .filter(sameType -> !Objects.equals(sameType, a) &&
                                    (primersElseProbes ? sameType.getSequenceAnnotation().isPrimer() : sameType.getType().equals("DNA probe bind")) &&
                                    annotationGroup.equals(sameType.getQualifierValue("annotation group")))
                            .map(b -> b.getSequenceAnnotation().getName())
                            .collect(Collectors.joining("; "));
                    if (!names.isBlank()) {
                        return new ColumnValue<>(names);
                    }
                }
            }
            return null;
        }

        /**
         * Returns the first non-empty qualifier value among the names, tried in order; null if
         * every one is missing or empty.
         */
        private static ColumnValue<String> getFirstValueOrNull(SequenceAnnotationWrapper a, String... qualifierNames) {
            for (String qualifierName : qualifierNames) {
                final String qualifierValue = a.getQualifierValue(qualifierName);
                if (qualifierValue != null && !qualifierValue.isEmpty()) {
                    return new ColumnValue<>(qualifierValue);
                }
            }
            return null;
        }

        /**
         * Integer length calculator shared by LENGTH_AS_INTEGER (gaps removed) and
         * LENGTH_WITH_GAPS; both factory methods ignore the truncated flag, so the number never
         * carries a prefix.
         */
        private static IntervalValueCalculator getLengthAsIntegerCalculator(boolean removeGaps) {
            return new IntervalValueCalculator<Integer>(removeGaps) {

                @Override
                ColumnValue<Integer> createValue(int length, boolean truncated) {
                    return new ColumnValue<>(length);
                }

                @Override
                CalculatedValue<Integer> createUnknownValue() {
                    return valueInCalculation(Integer.class);
                }

                @Override
                CalculatedValue<Integer> createTruncatedValue(int length, boolean truncated) {
                    return new ColumnValue<>(length);
                }
            };
        }

        private interface ValueGetter<E> {
            /**
             *
             * @param annotation The annotation to get the value for
             * @param propertyRetriever Gives access to the annotated sequences and their properties
             * @param calculationCompleteListener An optional listener passed on to calculations that may not have finished yet
             * @param isForExport Whether the value is being fetched for exporting
             * @return A CalculatedValue<E> for the given annotation and inputs.
             *         null is returned if the column has no value for the annotation.
             *         If the value is still being calculated, the returned value has inCalculation=true and value==null
             */
            CalculatedValue<E> getValue(SequenceViewerExtension.SequenceAnnotationWrapper annotation, SequenceViewerExtension.PropertyRetrieverAndEditor propertyRetriever, SimpleListener calculationCompleteListener, boolean isForExport);
        }

        SpecialColumn(String name, String code, ValueGetter valuePossiblyInCalculationGetter) {
            this.name = name;
            this.code = code;
            this.valuePossiblyInCalculationGetter = valuePossiblyInCalculationGetter;
        }

        public String getName() {
            return name;
        }

        public String getCode() {
            return code;
        }

        /**
         * Flattens a getter's three outcomes into cell text: null gives "", the in-calculation
         * marker gives "...", and anything else gives its string form. A later call may return the
         * finished value once the pending calculation completes.
         */
        public String getValue(SequenceAnnotationWrapper a, PropertyRetrieverAndEditor retriever, SimpleListener c, boolean e) {
            final CalculatedValue valuePossiblyInCalculation = valuePossiblyInCalculationGetter.getValue(a, retriever, c, e);
            if (valuePossiblyInCalculation == null) {
                return "";  // No value for this annotation
            } else if (valuePossiblyInCalculation.inCalculation) {
                return "...";  // Actual value is still being computed
            } else {
                return "" + valuePossiblyInCalculation.value;
            }
        }

        /**
         * Linear search over values(); every code is distinct, so at most one column matches. An
         * unknown code gives null, which callers must handle.
         */
        public static SpecialColumn getColumnForCode(String code) {
            for (SpecialColumn column : values()) {
                if (column.getCode().equals(code)) {
                    return column;
                }
            }
            return null;
        }
        /**
         * Single shared marker built with the no-argument constructor, so inCalculation is true
         * and value is null.
         */
        private static final CalculatedValue VALUE_IN_CALCULATION = new CalculatedValue(){};

        /**
         * The class argument only fixes the generic type; every call returns the same marker
         * instance.
         */
        private static <T> CalculatedValue<T> valueInCalculation(Class<T> clazz) {
            return VALUE_IN_CALCULATION;
        }

        /**
         * Returns the result of getUngappedIndexOfThisOrPreviousResidue(sequenceIndex, gappedIndex-1, ...) + 1,
         * dealing with potential calculationIncompleteValues
         */
        private static CalculatedValue<Integer> getUngappedIndexOfThisOrPreviousResidue(int sequenceIndex, int gappedIndex, PropertyRetrieverAndEditor annotationTableViewer, SimpleListener c) {
            // The index is lowered by one for the lookup and the answer raised by one, so
            // coordinate 5 is looked up at 4 and an answer of 3 shows as 4. The flag argument is
            // true exactly when no listener was given.
            int ungappedIndexOfThisOrPreviousResidue =
                    annotationTableViewer.getUngappedIndexOfThisOrPreviousResidue(sequenceIndex, gappedIndex - 1, c == null, c);
            // Integer.MIN_VALUE from the retriever means the answer is not ready yet, so the
            // in-calculation marker is returned instead of a number.
            if (ungappedIndexOfThisOrPreviousResidue == Integer.MIN_VALUE) {
                return valueInCalculation(Integer.class);
            } else {
                return new ColumnValue<>(ungappedIndexOfThisOrPreviousResidue + 1);
            }
        }

        /**
         * Returns the result of getUngappedIndexOfThisOrNextResidue(sequenceIndex, gappedIndex-1, ...) + 1,
         * dealing with potential calculationIncompleteValues
         */
        private static CalculatedValue<Integer> getUngappedIndexOfThisOrNextResidue(int sequenceIndex, int gappedIndex, PropertyRetrieverAndEditor annotationTableViewer, SimpleListener c) {
            // Same shift and sentinel handling as the previous-residue helper, but the retriever
            // is asked for this residue or the next one.
            int ungappedIndexOfThisOrPreviousResidue =
                    annotationTableViewer.getUngappedIndexOfThisOrNextResidue(sequenceIndex, gappedIndex - 1, c == null, c);
            if (ungappedIndexOfThisOrPreviousResidue == Integer.MIN_VALUE) {
                return valueInCalculation(Integer.class);
            } else {
                return new ColumnValue<>(ungappedIndexOfThisOrPreviousResidue + 1);
            }
        }

        /**
         * Returns a string of the given integer value,
         * prefixed with "<" or ">" based on the given truncation flags.
         * @param calculatedValue The integer value to handle truncations and completion status for
         */
        private static CalculatedValue<String> getValueWithTruncation(CalculatedValue<Integer> calculatedValue, boolean usesLessThan, boolean usesGreaterThan) {
            // null passes through as no value, and an in-calculation Integer becomes the
            // String-typed marker so the caller's type matches. A finished null value stays null
            // without a prefix, and if both flags are set "<" wins; 42 with usesLessThan gives
            // "<42".
            if (calculatedValue == null) {
                return null;
            }
            if (calculatedValue.inCalculation) {
                return valueInCalculation(String.class);
            }
            if(calculatedValue.value == null) {
                return new ColumnValue<>(null);
            }
            if (usesLessThan) {
                return new ColumnValue<>("<" + calculatedValue.value);
            } else if (usesGreaterThan) {
                return new ColumnValue<>(">" + calculatedValue.value);
            }
            return new ColumnValue<>("" + calculatedValue.value);
        }

        /**
         * Applies the same -1/+1 shift and MIN_VALUE sentinel as the residue helpers, but uses the
         * retriever's extracted-region lookup.
         */
        private static CalculatedValue<Integer> getUngappedIndexFromExtractedRegion(
            int sequenceIndex, int gappedIndex, PropertyRetrieverAndEditor annotationTableViewer, SimpleListener c) {

            int ungappedIndexFromExtractedRegion =
                annotationTableViewer.getUngappedIndexFromExtractedRegion(sequenceIndex, gappedIndex - 1, c == null, c);
            if (ungappedIndexFromExtractedRegion == Integer.MIN_VALUE) {
                return valueInCalculation(Integer.class);
            } else {
                return new ColumnValue<>(ungappedIndexFromExtractedRegion + 1);
            }
        }
    }

    /**
     * Calculates a value for a column from intervals
     * @param <T> The object type that is being calculated
     */
    private abstract static class IntervalValueCalculator<T> implements AnnotationTableConstants.SpecialColumn.ValueGetter<T> {

        /**
         * When true, each interval end is converted to an ungapped residue index before the
         * difference is taken, so gap columns are not counted.
         */
        private final boolean removeGaps;

        protected IntervalValueCalculator(boolean removeGaps) {
            this.removeGaps = removeGaps;
        }

        /**
         * createValue formats annotations without a sequence and createTruncatedValue formats
         * sequence-backed ones, so a subclass may render the two paths differently;
         * createUnknownValue covers pending lookups.
         */
        abstract ColumnValue<T> createValue(int length, boolean truncated);
        abstract CalculatedValue<T> createUnknownValue();
        abstract CalculatedValue<T> createTruncatedValue(int length, boolean truncated);

        @Override
        public CalculatedValue<T> getValue(SequenceAnnotationWrapper a, PropertyRetrieverAndEditor r, SimpleListener c, boolean forExporting) {
            int sequenceIndex = a.getSequenceIndex();
            if (sequenceIndex == -1) {
                return computeLengthValue(a);
            }
            boolean circularSequence = r.isCircularSequence(sequenceIndex);
            int totalLength = 0;
            boolean truncated = false;

            for (SequenceAnnotationInterval interval : a.getIntervals()) {
                int[] coords = IntervalCoordinates.getCoordinates(Collections.singletonList(interval), circularSequence, r.getSequenceCharSequence(sequenceIndex));
                if (coords == null) {
                    return null;
                }

                int minimumIndex = coords[0];
                int maximumIndex = coords[1];
                if (removeGaps) {
                    // Both ends are shifted down by one with no +1 afterwards; that is enough
                    // because only their difference is used.
                    minimumIndex = r.getUngappedIndexOfThisOrNextResidue(sequenceIndex, coords[0] - 1,
                            false, c);
                    maximumIndex = r.getUngappedIndexOfThisOrPreviousResidue(sequenceIndex, coords[1] - 1,
                            false, c);
                }
                if(minimumIndex == Integer.MIN_VALUE || maximumIndex == Integer.MAX_VALUE) {
                    return createUnknownValue();
                }
                int intervalLength = maximumIndex - minimumIndex + 1;
                // On a circular sequence of length 100, an interval from 90 to 10 gives 10 - 90 +
                // 1 = -79, and adding 100 gives 21: the 11 residues 90-100 plus the 10 residues
                // 1-10.
                if (intervalLength < 0) {
                    // Negative lengths only come from intervals wrapping around a circular sequence
                    assert (!r.isAlignmentOrContig());
                    if (circularSequence)  intervalLength += r.getSequenceCharSequence(sequenceIndex).length();
                    assert (circularSequence);
                }
                totalLength += intervalLength;
                // Any interval truncated at either end marks the whole total as truncated.
                truncated |= (coords[2] == 1) | coords[3] == 1;
            }
            return createTruncatedValue(totalLength, truncated);
        }

        /**
         * Fallback for annotations without a sequence: it sums each interval's own length, and
         * truncation at either end of any interval sets the flag. No intervals gives null.
         */
        private CalculatedValue<T> computeLengthValue(SequenceAnnotationWrapper a) {
            int numberOfIntervals = a.getNumberOfIntervals();
            if (numberOfIntervals == 0) {
                return null;
            }
            int totalLength = 0;
            boolean truncated = false;
            for (int i = 0; i < numberOfIntervals; i++) {
                SequenceAnnotationInterval interval = a.getInterval(i);
                totalLength += interval.getLength();
                truncated |= (interval.isTruncatedAtMaximumIndex() || interval.isTruncatedAtMinimumIndex());
            }
            return createValue(totalLength, truncated);
        }
    }

    /**
     * Creates a throwaway GTable on each call just to read its font metrics; every call comes from
     * static initialisation of this class.
     */
    private static int measureStringWidth(String text) {
        GTable label = new GTable();
        return label.getFontMetrics(label.getFont()).stringWidth(text);
    }

    /**
     * The no-argument constructor is used only by the VALUE_IN_CALCULATION subclass and the value
     * constructor only by ColumnValue, so an inCalculation check and an identity check against the
     * marker agree.
     */
    private static abstract class CalculatedValue<E> {

        public final boolean inCalculation;
        public final E value;
        private CalculatedValue() {
            inCalculation = true;
            this.value = null;
        }
        private CalculatedValue(E value) {
            inCalculation = false;
            this.value = value;
        }

    }

    private static class ColumnValue<E> extends CalculatedValue<E> {
        ColumnValue(E value) {
            super(value);
        }
    }

    /**
     * Smallest raw interval minimum, ignoring truncation; intervals 30-40 and 5-12 give 5, and no
     * intervals gives null.
     */
    private static ColumnValue<Integer> getMinimumIndex2(final SequenceAnnotationWrapper a) {
        final int numberOfIntervals = a.getNumberOfIntervals();
        if (numberOfIntervals == 0) {
            return null;
        }
        int minimumIndex = Integer.MAX_VALUE;
        for (int i = 0; i < numberOfIntervals; i++) {
            SequenceAnnotationInterval interval = a.getInterval(i);
            minimumIndex = Math.min(minimumIndex, interval.getMinimumIndex());
        }
        return new ColumnValue<>(minimumIndex);
    }

    /**
     * Same minimum as getMinimumIndex2, but prefixed with "<" only when an interval starting at
     * that minimum is truncated there. Intervals 5-9 truncated at its minimum and 3-4 give 3, not
     * "<3".
     */
    private static ColumnValue<String> getMinimumIndexLabel(final SequenceAnnotationWrapper a) {
        final int numberOfIntervals = a.getNumberOfIntervals();
        if (numberOfIntervals == 0) {
            return null;
        }
        int minimumIndex = Integer.MAX_VALUE;
        for (int i = 0; i < numberOfIntervals; i++) {
            SequenceAnnotationInterval interval = a.getInterval(i);
            minimumIndex = Math.min(minimumIndex, interval.getMinimumIndex());
        }
        boolean truncated = false;
        for (int i = 0; i < numberOfIntervals; i++) {
            SequenceAnnotationInterval interval = a.getInterval(i);
            if (minimumIndex == interval.getMinimumIndex() && interval.isTruncatedAtMinimumIndex()) {
                truncated = true;
            }
        }
        return new ColumnValue<>((truncated ? "<" : "") + minimumIndex);
    }

    /**
     * Largest raw interval maximum, with no truncation mark; null when there are no intervals.
     */
    private static ColumnValue<Integer> getMaximumIndex2(final SequenceAnnotationWrapper a) {
        final int numberOfIntervals = a.getNumberOfIntervals();
        if (numberOfIntervals == 0) {
            return null;
        }
        int maximumIndex = Integer.MIN_VALUE;
        for (int i = 0; i < numberOfIntervals; i++) {
            SequenceAnnotationInterval interval = a.getInterval(i);
            int maximumIndex1 = interval.getMaximumIndex();
            maximumIndex = Math.max(maximumIndex, maximumIndex1);
        }
        return new ColumnValue<>(maximumIndex);
    }

    /**
     * Mirror of the minimum label: ">" is added only when an interval ending at the overall
     * maximum is truncated at that end.
     */
    private static ColumnValue<String> getMaximumIndexLabel(final SequenceAnnotationWrapper a) {
        final int numberOfIntervals = a.getNumberOfIntervals();
        if (numberOfIntervals == 0) {
            return null;
        }
        int maximumIndex = Integer.MIN_VALUE;
        for (int i = 0; i < numberOfIntervals; i++) {
            SequenceAnnotationInterval interval = a.getInterval(i);
            maximumIndex = Math.max(maximumIndex, interval.getMaximumIndex());
        }
        boolean truncated = false;
        for (int i = 0; i < numberOfIntervals; i++) {
            SequenceAnnotationInterval interval = a.getInterval(i);
            if (interval.getMaximumIndex() == maximumIndex && interval.isTruncatedAtMaximumIndex()) {
                truncated = true;
            }
        }
        return new ColumnValue<>((truncated ? ">" : "") + maximumIndex);
    }


    /**
     * Inclusive span from the lowest to the highest raw index, so space between intervals counts:
     * intervals 3-5 and 10-12 give 12 - 3 + 1 = 10. The early empty check ensures both helpers
     * return non-null values here.
     */
    private static ColumnValue<Integer> getSpanLength(SequenceAnnotationWrapper a) {
        final int numberOfIntervals = a.getNumberOfIntervals();
        if (numberOfIntervals == 0) {
            return null;
        }
        ColumnValue<Integer> minimumIndex = getMinimumIndex2(a);
        ColumnValue<Integer> maximumIndex = getMaximumIndex2(a);
        return new ColumnValue<>(Objects.requireNonNull(maximumIndex).value
                - Objects.requireNonNull(minimumIndex).value + 1);
    }
}
