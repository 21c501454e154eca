/*
 * Defines the table's column set and turns each annotation row into the text shown in each column.
 * Each SpecialColumn constant pairs a display name and a lookup code with a ValueGetter, and
 * getValue turns the CellValue it returns into text: blank for null, "..." while a value is still
 * being worked out, and the value otherwise. Position columns either read interval indexes
 * directly or pass region ends from SequenceRegionUtilities.getRegion through the
 * PropertyRetrieverAndEditor ungapped-index lookups, which can report a pending result. The outer
 * class also holds shared starting column widths, the default column set and a fixed list of
 * annotation type strings.
 */
package com.nordedex.plugins.annotationTableShared;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationQualifier;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.SequenceViewerExtension.PropertyRetrieverAndEditor;
import com.nordedex.geneious.publicapi.plugin.SequenceViewerExtension.SequenceAnnotationWrapper;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.plugins.annotationTableViewer.AnnotationTableViewer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.virion.jam.util.SimpleListener;

/**
 * Holds static column settings and the SpecialColumn enum, plus position helpers used by that enum
 * when a_3() yields -1 and positions must come from the annotation's intervals alone.
 */
public class AnnotationTableConstants {
    public static final int DEFAULT_COLUMN_WIDTH = 60;
    public static final int MAX_COLUMN_WIDTH = 200;
    /**
     * Platform-dependent base width shared by the minimum, maximum, intervals and direction
     * columns: 90 on Mac, 68 elsewhere.
     */
    private static final int defaultStandardWidth = SystemUtilities.isMac() ? 90 : 68;
    /**
     * Starting widths keyed by the viewer's column name constants; a name with no entry here has
     * no preset width. The map is a plain mutable HashMap filled once by the static block below.
     */
    public static final Map<String, Integer> columnWidths = new HashMap<String, Integer>();

    static {
        columnWidths.put(AnnotationTableViewer.DOCUMENT_NAME_COLUMN, 100);
        columnWidths.put(AnnotationTableViewer.SEQUENCE_NAME_COLUMN, 140);
        columnWidths.put(AnnotationTableViewer.TYPE_COLUMN, 75);
        columnWidths.put(AnnotationTableViewer.NAME_COLUMN, 120);
        columnWidths.put(AnnotationTableViewer.MINIMUM_COLUMN, defaultStandardWidth);
        columnWidths.put(AnnotationTableViewer.MAXIMUM_COLUMN, defaultStandardWidth);
        columnWidths.put(AnnotationTableViewer.LENGTH_COLUMN, SystemUtilities.isMac() ? 68 : 44);
        columnWidths.put(AnnotationTableViewer.INTERVALS_COLUMN, defaultStandardWidth);
        columnWidths.put(AnnotationTableViewer.DIRECTION_COLUMN, defaultStandardWidth);
    }

    /**
     * A LinkedHashSet keeps this insertion order, so these nine columns come out in exactly the
     * order listed; referencing SpecialColumn here also runs the enum's static setup.
     */
    public static final Set<SpecialColumn> defaultColumns = new LinkedHashSet<SpecialColumn>(Arrays.asList(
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

    /**
     * Arrays.asList gives a fixed-size list: entries can be replaced with set, but add or remove
     * throws UnsupportedOperationException.
     */
    public static final List<String> annotationTypes = Arrays.asList(
            "trimmed",
            "primer_bind",
            "primer_bind_reverse",
            "ORF",
            "motif"
    );

    /**
     * Each constant is one column: a display name, a code used to look the column up with
     * getColumnForCode, and a getter that builds its cell value for one annotation row. Getters
     * may return null, which getValue shows as an empty cell.
     */
    public enum SpecialColumn {
        DOCUMENT_NAME("Document Name", "documentName", new ValueGetter<String>() {
            public CellValue<String> calculate(SequenceAnnotationWrapper annotation, final PropertyRetrieverAndEditor propertyRetrieverAndEditor, SimpleListener spawnThreadContinuation, boolean isInteractive) {
                // The document name comes from the owning plugin document found by the row's a_3()
                // value, not from the sequence itself.
                return new ConcreteValue<String>(propertyRetrieverAndEditor.getAnnotatedPluginDocument(annotation.a_3()).getName());
            }
        }),
        SEQUENCE_NAME("Sequence Name", "sequenceName", new ValueGetter<String>() {
            @Override
            public CellValue<String> calculate(SequenceAnnotationWrapper row, PropertyRetrieverAndEditor propertyRetrieverAndEditor, SimpleListener spawnThreadContinuation, boolean isInteractive) {
                return new ConcreteValue<String>(propertyRetrieverAndEditor.getSequenceName(row.a_3()));
            }
        }),
        NAME("Name", "annotationName", new ValueGetter<String>() {
            public CellValue<String> calculate(SequenceAnnotationWrapper wrapper, PropertyRetrieverAndEditor propertyRetrieverAndEditor, SimpleListener spawnThreadContinuation, boolean isInteractive) {
                return new ConcreteValue<String>(wrapper.a_2().getName());
            }
        }),
        TYPE("Type", "type", new ValueGetter<String>() {
            public CellValue<String> calculate(SequenceAnnotationWrapper wrapper, PropertyRetrieverAndEditor propertyRetrieverAndEditor, SimpleListener spawnThreadContinuation, boolean isInteractive) {
                return new ConcreteValue<String>(wrapper.e());
            }
        }),
        SEQUENCE("Sequence", "sequence_1111111111111", new ValueGetter<String>() {
            @Override
            public CellValue<String> calculate(SequenceAnnotationWrapper wrapper, PropertyRetrieverAndEditor propertyRetrieverAndEditor, SimpleListener spawnThreadContinuation, boolean isInteractive) {
                // A qualifier named exactly "Sequence" takes priority; only the first such
                // qualifier is used, and the residues are extracted only when none exists.
                List<SequenceAnnotationQualifier> qualifiers = wrapper.b();
                for (SequenceAnnotationQualifier qualifier : qualifiers) {
                    if (qualifier.getName().equals("Sequence")) {
                        return new ConcreteValue<String>(qualifier.getValue());
                    }
                }

                int sequenceIndex = wrapper.a_3();
                // Without a usable index there are no residues to extract, so the cell is left
                // blank instead of falling back to interval positions.
                if (sequenceIndex == -1) {
                    return null;
                }
                SequenceCharSequence sequenceCharSequence = propertyRetrieverAndEditor.getSequenceCharSequence(sequenceIndex);
                // The nucleotide flag is computed from the document's alphabet; the segments come
                // back in the order produced by getExtractedSegments and are joined with no
                // separator.
                List<CharSequence> extractedSegments = SequenceRegionUtilities.getExtractedSegments(wrapper.a(), sequenceCharSequence, propertyRetrieverAndEditor.getAlphabet() == SequenceDocument.Alphabet.NUCLEOTIDE, isInteractive);
                String s = "";
                for (CharSequence segment : extractedSegments) {
                    s += segment.toString();
                }
                return new ConcreteValue<String>(s);
            }
        }),

        START("Minimum", "minimum", new ValueGetter<String>() {
            public CellValue<String> calculate(final SequenceAnnotationWrapper annotation, final PropertyRetrieverAndEditor propertyRetrieverAndEditor, final SimpleListener spawnThreadContinuation, boolean isInteractive) {
                int sequenceIndex = annotation.a_3();
                // With no usable index, the label comes from the interval indexes alone, with a
                // "<" prefix when an interval holding the lowest index is truncated there.
                if (sequenceIndex == -1) {
                    return minimumLabel(annotation);
                }

                int[] region = SequenceRegionUtilities.getRegion(
                        annotation.a(),
                        propertyRetrieverAndEditor.isCircularSequence(sequenceIndex),
                        propertyRetrieverAndEditor.getSequenceCharSequence(sequenceIndex)
                );
                if (region == null) {
                    return null;
                }
                // The third region element flags truncation at the start (1 means truncated), and
                // the fourth flags it at the end, as read by STOP below.
                boolean isTruncated = region[2] == 1;

                // The gapped start is turned into an ungapped position, or into the shared pending
                // value while that lookup is still running, which the cell shows as "...".
                CellValue<Integer> startValue = getUngappedIndexOfThisOrNextResidue(sequenceIndex, region[0], propertyRetrieverAndEditor, spawnThreadContinuation);
                return getValueWithTruncation(startValue, isTruncated, false);
            }
        }),

        STOP("Maximum", "maximum", new AnnotationTableConstants.SpecialColumn.ValueGetter<String>() {
            public CellValue<String> calculate(final SequenceAnnotationWrapper annotation, final PropertyRetrieverAndEditor propertyRetrieverAndEditor, final SimpleListener spawnThreadContinuation, boolean isInteractive) {
                int sequenceIndex = annotation.a_3();
                if (sequenceIndex == -1) {
                    return maximumLabel(annotation);
                }

                int[] region = SequenceRegionUtilities.getRegion(
                        annotation.a(),
                        propertyRetrieverAndEditor.isCircularSequence(sequenceIndex),
                        propertyRetrieverAndEditor.getSequenceCharSequence(sequenceIndex)
                );
                if (region == null) {
                    return null;
                }
                // Only end truncation matters for the maximum, so any truncation flag at the start
                // is passed as false and the label can only get a ">" prefix.
                boolean isTruncated = region[3] == 1;

                // Uses the this-or-previous lookup so that an end falling on a gap snaps back to
                // the last residue, while START snaps forward to the next one.
                CellValue<Integer> stopValue = getUngappedIndexOfThisOrPreviousResidue(sequenceIndex, region[1], propertyRetrieverAndEditor, spawnThreadContinuation);
                return getValueWithTruncation(stopValue, false, isTruncated);
            }
        }),
        /**
         * Shown length as text: a ">" prefix marks any truncated interval, and the value is built
         * from ungapped positions because buildResultsOnly is true.
         */
        LENGTH("Length", "length", new IntervalValueGetter(true) {
            ConcreteValue createValue(int length, boolean truncated) {
                return new ConcreteValue<String>((truncated ? ">" : "") + length);
            }

            CellValue inCalculationValue() {
                return valueInCalculation(String.class);
            }

            @Override
            CellValue createTruncatedValue(int length, boolean truncated) {
                return getValueWithTruncation(new ConcreteValue<Integer>(length), false, truncated);
            }
        }),
        /**
         * Same ungapped length as LENGTH but returned as an Integer with no truncation marker, so
         * it can be compared numerically.
         */
        LENGTH_AS_INTEGER("Length As Integer", "length_as_integer", getLengthAsIntegerCalculator(true)),
        NUMBER_OF_INTERVALS("# Intervals", "numIntervals", new ValueGetter<Integer>() {
            public CellValue<Integer> calculate(SequenceAnnotationWrapper wrapper, PropertyRetrieverAndEditor propertyRetrieverAndEditor, SimpleListener spawnThreadContinuation, boolean isInteractive) {
                // Counts the intervals from a(), including an empty list, which gives 0 instead of
                // a blank cell.
                return new ConcreteValue<Integer>(wrapper.a().size());
            }
        }),
        DIRECTION("Direction", "direction", new ValueGetter<String>() {
            public CellValue<String> calculate(SequenceAnnotationWrapper wrapper, PropertyRetrieverAndEditor propertyRetrieverAndEditor, SimpleListener spawnThreadContinuation, boolean isInteractive) {
                return new ConcreteValue<String>(SequenceRegionUtilities.getDirection(wrapper.a()));
            }
        }),
        START_WITH_GAPS("Min (with gaps)", "minWithGaps", new ValueGetter<Integer>() {
            @Override
            public CellValue<Integer> calculate(SequenceAnnotationWrapper wrapper, PropertyRetrieverAndEditor propertyRetrieverAndEditor, SimpleListener spawnThreadContinuation, boolean isInteractive) {
                int sequenceIndex = wrapper.a_3();
                if (sequenceIndex == -1) {
                    // With no usable index, falls back to the lowest interval index with no
                    // truncation mark.
                    return findMinimum(wrapper);
                }

                int[] region = SequenceRegionUtilities.getRegion(
                        wrapper.a(),
                        propertyRetrieverAndEditor.isCircularSequence(sequenceIndex),
                        propertyRetrieverAndEditor.getSequenceCharSequence(sequenceIndex)
                );

                // Reports the gapped region start straight from getRegion, without the ungapped
                // lookup, so positions include alignment gap columns.
                return region == null ? null : new ConcreteValue<Integer>(region[0]);
            }
        }),
        STOP_WITH_GAPS("Max (with gaps)", "maxWithGaps", new ValueGetter<Integer>() {
            @Override
            public CellValue<Integer> calculate(SequenceAnnotationWrapper wrapper, PropertyRetrieverAndEditor propertyRetrieverAndEditor, SimpleListener spawnThreadContinuation, boolean isInteractive) {
                int sequenceIndex = wrapper.a_3();
                if (sequenceIndex == -1) {
                    return findMaximum(wrapper);
                }
                int[] region = SequenceRegionUtilities.getRegion(
                        wrapper.a(),
                        propertyRetrieverAndEditor.isCircularSequence(sequenceIndex),
                        propertyRetrieverAndEditor.getSequenceCharSequence(sequenceIndex)
                );
                return region == null ? null : new ConcreteValue<Integer>(region[1]);
            }
        }),
        START_WITH_GAPS_MINUS_LEADING_GAPS("Min (with gaps minus leading gaps)", "minWithGapsMinusLeadingGaps", new ValueGetter<Integer>() {
            @Override
            public CellValue<Integer> calculate(SequenceAnnotationWrapper row, PropertyRetrieverAndEditor propertyRetrieverAndEditor, SimpleListener spawnThreadContinuation, boolean isInteractive) {
                // Reuses the START_WITH_GAPS getter with isInteractive set to false and only
                // adjusts its result. For example, a gapped minimum of 12 in an alignment row with
                // 7 leading gaps gives 5.
                CellValue<Integer> cellValue = SpecialColumn.START_WITH_GAPS.valuePossiblyInCalculationGetter.calculate(row, propertyRetrieverAndEditor, spawnThreadContinuation, false);
                // Outside an alignment or contig, or without a non-negative index, the gapped
                // value is returned unchanged, since there are no leading gaps to remove.
                if (cellValue == null || !propertyRetrieverAndEditor.isAlignmentOrContig() || row.a_3() < 0) {
                    return cellValue;
                }
                return new ConcreteValue<Integer>(cellValue.value - propertyRetrieverAndEditor.getSequenceCharSequence(row.a_3()).getLeadingGapsLength());
            }
        }),
        STOP_WITH_GAPS_MINUS_LEADING_GAPS("Max (with gaps minus leading gaps)", "maxWithGapsMinusLeadingGaps", new ValueGetter<Integer>() {
            @Override
            public CellValue<Integer> calculate(SequenceAnnotationWrapper row, PropertyRetrieverAndEditor propertyRetrieverAndEditor, SimpleListener spawnThreadContinuation, boolean isInteractive) {
                // Mirrors the minimum column: the gapped maximum minus the row's leading gap
                // length, with the same cases where the value is passed through unchanged.
                CellValue<Integer> cellValue = SpecialColumn.STOP_WITH_GAPS.valuePossiblyInCalculationGetter.calculate(row, propertyRetrieverAndEditor, spawnThreadContinuation, false);
                if (cellValue == null || !propertyRetrieverAndEditor.isAlignmentOrContig() || row.a_3() < 0) {
                    return cellValue;
                }
                return new ConcreteValue<Integer>(cellValue.value - propertyRetrieverAndEditor.getSequenceCharSequence(row.a_3()).getLeadingGapsLength());
            }
        }),
        /**
         * Length measured on gapped region ends, because buildResultsOnly is false and the
         * ungapped lookups are skipped.
         */
        LENGTH_WITH_GAPS("Length (with gaps)", "lengthWithGaps", getLengthAsIntegerCalculator(false)),
        TRACK_NAME("Track Name", "trackName", new ValueGetter<String>() {
            @Override
            public CellValue<String> calculate(SequenceAnnotationWrapper row, PropertyRetrieverAndEditor propertyRetrieverAndEditor, SimpleListener spawnThreadContinuation, boolean isInteractive) {
                String value = propertyRetrieverAndEditor.getTrackName(row.a_3(), row.getTrackIndex());
                // A null track name becomes a null cell, which getValue shows as an empty string.
                return value == null ? null : new ConcreteValue<String>(value);
            }
        }),
        START_ORIGINAL_SEQUENCE("Min (original sequence)", "minOriginalSequence", new AnnotationTableConstants.SpecialColumn.ValueGetter<Integer>() {
            public CellValue<Integer> calculate(final SequenceAnnotationWrapper annotation, final PropertyRetrieverAndEditor propertyRetrieverAndEditor, final SimpleListener spawnThreadContinuation, boolean isInteractive) {
                int sequenceIndex = annotation.a_3();
                if (sequenceIndex == -1) {
                    return findMinimum(annotation);
                }

                int[] region = SequenceRegionUtilities.getRegion(
                        annotation.a(),
                        propertyRetrieverAndEditor.isCircularSequence(sequenceIndex),
                        propertyRetrieverAndEditor.getSequenceCharSequence(sequenceIndex)
                );
                if (region == null) {
                    return null;
                }
                // Maps the gapped start through getUngappedIndexFromExtractedRegion; unlike START,
                // no truncation prefix is ever added.
                return getUngappedIndexFromExtractedRegion(sequenceIndex, region[0], propertyRetrieverAndEditor, spawnThreadContinuation);
            }
        }),
        STOP_ORIGINAL_SEQUENCE("Max (original sequence)", "maxOriginalSequence", new AnnotationTableConstants.SpecialColumn.ValueGetter<Integer>() {
            public CellValue<Integer> calculate(final SequenceAnnotationWrapper annotation, final PropertyRetrieverAndEditor propertyRetrieverAndEditor, final SimpleListener spawnThreadContinuation, boolean isInteractive) {
                int sequenceIndex = annotation.a_3();
                if (sequenceIndex == -1) {
                    return findMaximum(annotation);
                }

                int[] region = SequenceRegionUtilities.getRegion(
                        annotation.a(),
                        propertyRetrieverAndEditor.isCircularSequence(sequenceIndex),
                        propertyRetrieverAndEditor.getSequenceCharSequence(sequenceIndex)
                );
                if (region == null) {
                    return null;
                }
                // Same lookup for the gapped end; a pending lookup shows as "..." like the other
                // position columns.
                return getUngappedIndexFromExtractedRegion(sequenceIndex, region[1], propertyRetrieverAndEditor, spawnThreadContinuation);
            }
        }),;

        /**
         * Builds the Integer length getter shared by LENGTH_AS_INTEGER (ungapped) and
         * LENGTH_WITH_GAPS (gapped). Both value builders here drop the truncation flag.
         */
        private static IntervalValueGetter getLengthAsIntegerCalculator(final boolean buildResultsOnly) {
            return new IntervalValueGetter(buildResultsOnly) {
                ConcreteValue createValue(int length, boolean truncated) {
                    return new ConcreteValue<Integer>(length);
                }

                CellValue inCalculationValue() {
                    return SpecialColumn.<Integer>valueInCalculation(Integer.class);
                }

                @Override
                CellValue createTruncatedValue(int length, boolean truncated) {
                    return new ConcreteValue<Integer>(length);
                }
            };
        }

        /**
         * The only CellValue type that carries a real result; the pending state is the single
         * VALUE_IN_CALCULATION instance instead.
         */
        private static class ConcreteValue<E> extends CellValue<E> {
            ConcreteValue(E value) {
                super(value);
            }
        }

        /**
         * Sums interval lengths for one row. Subclasses decide how a length and truncation flag
         * become a cell, and what to return while an ungapped index is pending.
         */
        private abstract static class IntervalValueGetter<T> implements ValueGetter<T> {
            //Only for T = String or T = Integer.
            private boolean buildResultsOnly;

            protected IntervalValueGetter(boolean buildResultsOnly) {
                this.buildResultsOnly = buildResultsOnly;
            }

            public CellValue<T> calculate(SequenceAnnotationWrapper row, PropertyRetrieverAndEditor propertyRetrieverAndEditor, SimpleListener spawnThreadContinuation, boolean isInteractive) {
                int seqIndex = row.a_3();
                if (seqIndex == -1) {
                    // With no usable index, the lengths come from the intervals themselves through
                    // calculateTotalLength.
                    return calculateTotalLength(row);
                }
                int totalLength = 0;

                boolean aTruncationUsedInTheCalculation = false;

                boolean isCircular = propertyRetrieverAndEditor.isCircularSequence(seqIndex);
                for (SequenceAnnotationInterval interval : row.a()) {
                    // Each interval is resolved on its own so that a wrap-around on a circular
                    // sequence can be corrected per interval; one unresolvable interval blanks the
                    // whole cell.
                    int[] region = SequenceRegionUtilities.getRegion(Collections.singletonList(interval), isCircular, propertyRetrieverAndEditor.getSequenceCharSequence(seqIndex));
                    if (region == null) {
                        return null;
                    }

                    int regionStart = region[0];
                    int regionStop = region[1];
                    if (buildResultsOnly) {
                        // The gapped ends are shifted down by one before the ungapped lookups, and
                        // the results are used without adding the one back, because only their
                        // difference matters.
                        int start = propertyRetrieverAndEditor.getUngappedIndexOfThisOrNextResidue(seqIndex, region[0] - 1, false, spawnThreadContinuation);
                        int stop = propertyRetrieverAndEditor.getUngappedIndexOfThisOrPreviousResidue(seqIndex, region[1] - 1, false, spawnThreadContinuation);
                        regionStart = start;
                        regionStop = stop;
                    }
                    // the ungapped index is still being calculated
                    if (regionStart == Integer.MIN_VALUE || regionStop == Integer.MAX_VALUE) {
                        return inCalculationValue();
                    }

                    // Inclusive length. For example, ends 95 and 4 on a circular sequence of
                    // length 100 give 4 - 95 + 1 = -90, and adding the length yields 10.
                    int intervalLength = regionStop - regionStart + 1;
                    if (intervalLength < 0) {
                        assert !propertyRetrieverAndEditor.isAlignmentOrContig();
                        if (isCircular) {
                            intervalLength += propertyRetrieverAndEditor.getSequenceCharSequence(seqIndex).length();
                        } else {
                            assert isCircular;
                        }
                    }
                    totalLength += intervalLength;

                    // A truncation flag at either end of any interval marks the total, so one
                    // truncated interval makes LENGTH show ">".
                    aTruncationUsedInTheCalculation |= (region[2] == 1 || region[3] == 1);
                }

                // Uses createTruncatedValue rather than createValue, so LENGTH routes through
                // getValueWithTruncation and its pending and null handling.
                return createTruncatedValue(totalLength, aTruncationUsedInTheCalculation);
            }

            /**
             * Sums getLength over the intervals and ORs their truncation flags. For example,
             * lengths 30 and 12 with one truncated interval give ">42" for LENGTH and 42 for the
             * Integer columns; an empty list gives a blank cell.
             */
            private CellValue<T> calculateTotalLength(SequenceAnnotationWrapper wrapper) {
                if (wrapper.a().isEmpty()) {
                    return null;
                }

                int totalLength = 0;
                boolean atLeastOneIntervalIsTruncated = false;
                for (SequenceAnnotationInterval interval : wrapper.a()) {
                    totalLength += interval.getLength();
                    atLeastOneIntervalIsTruncated |= (interval.isTruncatedAtMaximumIndex() || interval.isTruncatedAtMinimumIndex());
                }

                return createValue(totalLength, atLeastOneIntervalIsTruncated);
            }

            abstract ConcreteValue<T> createValue(int length, boolean truncated);

            abstract CellValue<T> inCalculationValue();

            abstract CellValue<T> createTruncatedValue(int length, boolean truncated);
        }

        /**
         * A cell is either pending (inCalculation true, value null) or concrete (inCalculation
         * false, with a value that may still be null). Both constructors are private, so only
         * classes nested in this file can create one.
         */
        private abstract static class CellValue<E> {
            public final boolean inCalculation;
            public final E value;

            private CellValue() {
                inCalculation = true;
                value = null;
            }

            private CellValue(E value) {
                inCalculation = false;
                this.value = value;
            }
        }

        /**
         * Returns the one shared pending instance through an unchecked cast; any type fits because
         * its value is always null.
         */
        private static <T> CellValue<T> valueInCalculation(Class<T> type) {
            return (CellValue<T>) VALUE_IN_CALCULATION;
        }

        /**
         * Declared after the constants but only read when a getter runs, so it is set by the time
         * any cell is calculated.
         */
        private static final CellValue VALUE_IN_CALCULATION = new CellValue() {
        };
        private String name;
        private String code;
        /**
         * Stored untyped so that String and Integer getters can share one field; getValue only
         * needs inCalculation and value.
         */
        private ValueGetter valuePossiblyInCalculationGetter;

        SpecialColumn(String name, String code, ValueGetter valueGetter) {
            this.name = name;
            this.code = code;
            this.valuePossiblyInCalculationGetter = valueGetter;
        }

        public String getName() {
            return name;
        }

        public String getCode() {
            return code;
        }

        /**
         * Converts a cell to display text: null gives "", pending gives "...", and anything else
         * is string concatenation, so a concrete null value prints as the text null.
         */
        public String getValue(SequenceAnnotationWrapper row, PropertyRetrieverAndEditor propertyRetrieverAndEditor, SimpleListener spawnThreadContinuation, boolean isInteractive) {
            CellValue cellValue = valuePossiblyInCalculationGetter.calculate(row, propertyRetrieverAndEditor, spawnThreadContinuation, isInteractive);
            if (cellValue == null) {
                return "";
            } else if (cellValue.inCalculation) {
                return "...";
            }
            return "" + cellValue.value;
        }

        /**
         * @return the column which uses code as its code
         */
        public static SpecialColumn getColumnForCode(String code) {
            // Linear scan in declaration order; an unknown code returns null instead of throwing.
            for (SpecialColumn column : values()) {
                if (column.getCode().equals(code)) {
                    return column;
                }
            }
            return null;
        }

        private static CellValue<Integer> getUngappedIndexOfThisOrPreviousResidue(int sequenceIndex, int index, PropertyRetrieverAndEditor propertyRetrieverAndEditor, SimpleListener spawnThreadContinuation) {
            // Shifts the position down by one for the lookup and back up by one for display; for
            // example, position 5 is looked up as 4, and a result of 3 is shown as 4.
            // Integer.MIN_VALUE from the lookup means the result is still pending.
            int ungappedIndex = propertyRetrieverAndEditor.getUngappedIndexOfThisOrPreviousResidue(sequenceIndex, index - 1, spawnThreadContinuation == null, spawnThreadContinuation);
            if (ungappedIndex == Integer.MIN_VALUE) {
                return valueInCalculation(Integer.class);
            }
            return new ConcreteValue<Integer>(ungappedIndex + 1);
        }

        private static CellValue<Integer> getUngappedIndexOfThisOrNextResidue(int sequenceIndex, int index, PropertyRetrieverAndEditor propertyRetrieverAndEditor, SimpleListener spawnThreadContinuation) {
            // Same shift-down, shift-up handling as the previous-residue helper, but an index on a
            // gap resolves to the following residue.
            int ungappedIndex = propertyRetrieverAndEditor.getUngappedIndexOfThisOrNextResidue(sequenceIndex, index - 1, spawnThreadContinuation == null, spawnThreadContinuation);
            if (ungappedIndex == Integer.MIN_VALUE) {
                return valueInCalculation(Integer.class);
            }
            return new ConcreteValue<Integer>(ungappedIndex + 1);
        }

        private static CellValue<Integer> getUngappedIndexFromExtractedRegion(final int sequenceIndex, final int index, final PropertyRetrieverAndEditor propertyRetrieverAndEditor, final SimpleListener spawnThreadContinuation) {
            // Passes spawnThreadContinuation == null as the third argument; as in the other
            // helpers, an Integer.MIN_VALUE result becomes the pending cell and other results are
            // shifted up by one.
            final int ungappedIndex = propertyRetrieverAndEditor.getUngappedIndexFromExtractedRegion(sequenceIndex, index - 1, spawnThreadContinuation == null, spawnThreadContinuation);
            if (ungappedIndex == Integer.MIN_VALUE) {
                return valueInCalculation(Integer.class);
            }
            return new ConcreteValue<Integer>(ungappedIndex + 1);
        }

        /**
         * Adds the display prefix to a position. For example, 37 truncated below becomes "<37"; if
         * both flags are set, the "<" wins. Null and pending inputs pass through in their String
         * forms.
         */
        private static CellValue<String> getValueWithTruncation(CellValue<Integer> cellValue, boolean isTruncatedBelow, boolean isTruncatedAbove) {
            if (cellValue == null) {
                return null;
            } else if (cellValue.inCalculation) {
                return valueInCalculation(String.class);
            }

            if (cellValue.value == null) {
                return new ConcreteValue<String>(null);
            }

            if (isTruncatedBelow) {
                return new ConcreteValue<String>("<" + cellValue.value);
            } else if (isTruncatedAbove) {
                return new ConcreteValue<String>(">" + cellValue.value);
            } else {
                return new ConcreteValue<String>("" + cellValue.value);
            }
        }

        /**
         * Getters return null for a blank cell, the shared pending value, or a ConcreteValue;
         * isInteractive is only used by the SEQUENCE extraction in this file.
         */
        private interface ValueGetter<E> {
            CellValue<E> calculate(SequenceAnnotationWrapper row, PropertyRetrieverAndEditor propertyRetrieverAndEditor, SimpleListener spawnThreadContinuation, boolean isInteractive);
        }

        public static final List<String> ALL_VISIBLE;

        static {
            // Runs after every constant is built, so values() is complete; it collects codes in
            // declaration order and skips the two leading-gap columns and LENGTH_AS_INTEGER. The
            // result cannot be modified.
            List<String> all = new ArrayList<String>();
            for (SpecialColumn column : SpecialColumn.values()) {
                if (column != START_WITH_GAPS_MINUS_LEADING_GAPS && column != STOP_WITH_GAPS_MINUS_LEADING_GAPS && column != LENGTH_AS_INTEGER) {
                    all.add(column.getCode());
                }
            }
            ALL_VISIBLE = Collections.unmodifiableList(all);
        }
    }

    /**
     * Lowest getMinimumIndex across all intervals, or null when there are none, so the
     * Integer.MAX_VALUE seed is never returned.
     */
    private static SpecialColumn.ConcreteValue<Integer> findMinimum(SequenceAnnotationWrapper annotation) {
        if (annotation.a().isEmpty()) {
            return null;
        }

        int result = Integer.MAX_VALUE;
        for (SequenceAnnotationInterval interval : annotation.a()) {
            result = Math.min(result, interval.getMinimumIndex());
        }
        return new SpecialColumn.ConcreteValue<Integer>(result);
    }

    private static SpecialColumn.ConcreteValue<String> minimumLabel(SequenceAnnotationWrapper annotation) {
        if (annotation.a().isEmpty()) {
            return null;
        }

        int minimum = Integer.MAX_VALUE;
        for (SequenceAnnotationInterval interval : annotation.a()) {
            minimum = Math.min(minimum, interval.getMinimumIndex());
        }

        // Truncation counts only for an interval whose minimum equals the overall minimum; a
        // truncated interval that starts later does not add the "<".
        boolean truncated = false;
        for (SequenceAnnotationInterval interval : annotation.a()) {
            if (minimum == interval.getMinimumIndex() && interval.isTruncatedAtMinimumIndex()) {
                truncated = true;
            }
        }
        return new SpecialColumn.ConcreteValue<String>((truncated ? "<" : "") + minimum);
    }

    private static SpecialColumn.ConcreteValue<Integer> findMaximum(SequenceAnnotationWrapper annotation) {
        if (annotation.a().isEmpty()) {
            return null;
        }

        // Highest getMaximumIndex across the intervals; the empty check above means the
        // Integer.MIN_VALUE seed is never reported.
        int result = Integer.MIN_VALUE;
        for (SequenceAnnotationInterval interval : annotation.a()) {
            result = Math.max(result, interval.getMaximumIndex());
        }

        return new SpecialColumn.ConcreteValue<Integer>(result);
    }

    private static SpecialColumn.ConcreteValue<String> maximumLabel(SequenceAnnotationWrapper annotation) {
        if (annotation.a().isEmpty()) {
            return null;
        }

        int maximum = Integer.MIN_VALUE;
        for (SequenceAnnotationInterval interval : annotation.a()) {
            maximum = Math.max(maximum, interval.getMaximumIndex());
        }

        boolean truncated = false;
        // Mirrors minimumLabel: for example, intervals ending at 40 and at 90 (the one at 90
        // truncated there) give ">90", but if only the one at 40 is truncated the label is plain
        // "90".
        for (SequenceAnnotationInterval interval : annotation.a()) {
            if (interval.getMaximumIndex() == maximum && interval.isTruncatedAtMaximumIndex()) {
                truncated = true;
            }
        }
        return new SpecialColumn.ConcreteValue<String>((truncated ? ">" : "") + maximum);
    }

    /**
     * Span from the lowest to the highest index, including any space between intervals: for
     * example, intervals 5..10 and 20..30 give 30 - 5 + 1 = 26, not the 17 residues they cover.
     */
    private static SpecialColumn.ConcreteValue<Integer> calculateLength(SequenceAnnotationWrapper annotation) {
        if (annotation.a().isEmpty()) {
            return null;
        }
        Integer start = findMinimum(annotation).value;
        Integer stop = findMaximum(annotation).value;
        return new SpecialColumn.ConcreteValue<Integer>(stop - start + 1);
    }
}
