/*
 * Holds the layout constants and built-in column definitions for annotation tables. Each
 * SpecialColumn pairs a display name, a code string that identifies the column, and a ValueGetter
 * that computes the cell value from an annotation wrapper and a PropertyRetrieverAndEditor. Code
 * lookups scan the enum in declaration order, and ALL lists every code in that order. The position
 * columns all start from AnnotationUtilities.getBounds or getOriginalBounds and return "" when
 * those give no result, so these columns can hold either a number or an empty string.
 */
package com.nordedex.plugins.annotationTableShared;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.SequenceViewerExtension;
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

public class AnnotationTableConstants {
    public static final int DEFAULT_ROW_HEIGHT = 60;

    public static final int MAX_ROW_HEIGHT = 200;

    /**
     * Evaluated once at class load; 90 on Mac, 68 elsewhere, and reused for several entries below.
     */
    private static final int DEFAULT_COLUMN_WIDTH = SystemUtilities.isMac() ? 90 : 68;
    /**
     * Widths keyed by column code strings taken from AnnotationTableViewer; a code that is not put
     * here has no entry, so get returns null for it.
     */
    public static final Map<String, Integer> COLUMN_WIDTHS;
    static {
        COLUMN_WIDTHS = new HashMap<String, Integer>();
        COLUMN_WIDTHS.put(AnnotationTableViewer.o, 100);
        COLUMN_WIDTHS.put(AnnotationTableViewer.d, 140);
        COLUMN_WIDTHS.put(AnnotationTableViewer.e, 75);
        COLUMN_WIDTHS.put(AnnotationTableViewer.f, 120);
        COLUMN_WIDTHS.put(AnnotationTableViewer.g, DEFAULT_COLUMN_WIDTH);
        COLUMN_WIDTHS.put(AnnotationTableViewer.h, DEFAULT_COLUMN_WIDTH);
        // This entry has its own platform pair, 68 on Mac and 44 elsewhere, rather than the shared
        // default.
        COLUMN_WIDTHS.put(AnnotationTableViewer.i, SystemUtilities.isMac() ? 68 : 44);
        COLUMN_WIDTHS.put(AnnotationTableViewer.p, DEFAULT_COLUMN_WIDTH);
        COLUMN_WIDTHS.put(AnnotationTableViewer.q_2, DEFAULT_COLUMN_WIDTH);
    }

    public enum SpecialColumn {
        /**
         * Each getter picks its sequence through annotation.getSequenceIndex(), so the wrapper's
         * index has to be valid for the property retriever.
         */
        DOCUMENT_NAME("Document Name", "documentName", new ValueGetter(){
            public String getValue(SequenceViewerExtension.SequenceAnnotationWrapper annotation, SequenceViewerExtension.PropertyRetrieverAndEditor propertyRetriever) {
                return propertyRetriever.getAnnotatedPluginDocument(annotation.getSequenceIndex()).getName();
            }
        }),
        SEQUENCE_NAME("Sequence Name", "sequenceName", new ValueGetter(){
            public String getValue(SequenceViewerExtension.SequenceAnnotationWrapper annotation, SequenceViewerExtension.PropertyRetrieverAndEditor propertyRetriever) {
                return propertyRetriever.getSequenceName(annotation.getSequenceIndex());
            }
        }),
        NAME("Name", "annotationName", new ValueGetter(){
            public String getValue(SequenceViewerExtension.SequenceAnnotationWrapper annotation, SequenceViewerExtension.PropertyRetrieverAndEditor propertyRetriever) {
                return annotation.getAnnotation().getName();
            }
        }),
        TYPE("Type", "type", new ValueGetter(){
            public String getValue(SequenceViewerExtension.SequenceAnnotationWrapper annotation, SequenceViewerExtension.PropertyRetrieverAndEditor propertyRetriever) {
                return annotation.getType();
            }
        }),
        /**
         * Joins, in returned order, the pieces AnnotationUtilities.getSequences extracts from the
         * gapped sequence for the annotation's intervals, with a flag telling it whether the
         * alphabet is nucleotide; no intervals or pieces yields "".
         */
        SEQUENCE("Sequence", "sequence", new ValueGetter(){
            public String getValue(SequenceViewerExtension.SequenceAnnotationWrapper annotation, SequenceViewerExtension.PropertyRetrieverAndEditor propertyRetriever) {
                SequenceCharSequence sequenceWithGaps = propertyRetriever.getSequenceCharSequence(annotation.getSequenceIndex());
                List<CharSequence> sequences = AnnotationUtilities.getSequences(annotation.getIntervals(), sequenceWithGaps, propertyRetriever.getAlphabet() == SequenceDocument.Alphabet.NUCLEOTIDE);
                String string = "";
                for(CharSequence seq : sequences) {
                    string += seq.toString();
                }
                return string;
            }
        }),
        /**
         * getBounds receives the intervals, the circular flag and the gapped sequence; bounds[0]
         * is then converted with getUngappedIndexOfThisOrPreviousResidue, unlike START_WITH_GAPS,
         * which returns it raw.
         */
        START("Minimum", "minimum", new ValueGetter(){
            public Object getValue(SequenceViewerExtension.SequenceAnnotationWrapper annotation, SequenceViewerExtension.PropertyRetrieverAndEditor propertyRetriever) {
                int sequenceIndex = annotation.getSequenceIndex();
                int[] bounds = AnnotationUtilities.getBounds(
                        annotation.getIntervals(),
                        propertyRetriever.isCircularSequence(sequenceIndex),
                        propertyRetriever.getSequenceCharSequence(sequenceIndex));
                if(bounds == null) {
                    return "";
                }
                return propertyRetriever.getUngappedIndexOfThisOrPreviousResidue(sequenceIndex, bounds[0], true, null);
            }
        }),
        STOP("Maximum", "maximum", new ValueGetter(){
            public Object getValue(SequenceViewerExtension.SequenceAnnotationWrapper annotation, SequenceViewerExtension.PropertyRetrieverAndEditor propertyRetriever) {
                int sequenceIndex = annotation.getSequenceIndex();
                int[] bounds = AnnotationUtilities.getBounds(
                        annotation.getIntervals(),
                        propertyRetriever.isCircularSequence(sequenceIndex),
                        propertyRetriever.getSequenceCharSequence(sequenceIndex));
                if(bounds == null) {
                    return "";
                }
                return propertyRetriever.getUngappedIndexOfThisOrPreviousResidue(sequenceIndex, bounds[1], true, null);
            }
        }),
        /**
         * Both bounds are converted the same way as START and STOP before subtracting, so this can
         * differ from LENGTH_WITH_GAPS on the same annotation, e.g. converted start 10 and end 17
         * give 17 - 10 + 1 = 8.
         */
        LENGTH("Length", "length", new ValueGetter(){
            public Object getValue(SequenceViewerExtension.SequenceAnnotationWrapper annotation, SequenceViewerExtension.PropertyRetrieverAndEditor propertyRetriever) {
                int sequenceIndex = annotation.getSequenceIndex();
                int[] bounds = AnnotationUtilities.getBounds(
                        annotation.getIntervals(),
                        propertyRetriever.isCircularSequence(sequenceIndex),
                        propertyRetriever.getSequenceCharSequence(sequenceIndex));
                if(bounds == null) {
                    return "";
                }
                int start = propertyRetriever.getUngappedIndexOfThisOrPreviousResidue(sequenceIndex, bounds[0], true, null);
                int end = propertyRetriever.getUngappedIndexOfThisOrPreviousResidue(sequenceIndex, bounds[1], true, null);
                return (int)(end - start + 1);
            }
        }),
        /**
         * Returned as an Integer, so the table model comma formats counts above 999.
         */
        NUMBER_OF_INTERVALS("# Intervals", "numIntervals", new ValueGetter(){
            public Object getValue(SequenceViewerExtension.SequenceAnnotationWrapper annotation, SequenceViewerExtension.PropertyRetrieverAndEditor propertyRetriever) {
                return annotation.getIntervals().size();
            }
        }),
        DIRECTION("Direction", "direction", new ValueGetter(){
            public String getValue(SequenceViewerExtension.SequenceAnnotationWrapper annotation, SequenceViewerExtension.PropertyRetrieverAndEditor propertyRetriever) {
                return AnnotationUtilities.getDirection(annotation.getIntervals());
            }
        }),
        /**
         * Raw bounds are returned with no index conversion; the "with gaps" columns expose the
         * positions from getBounds directly.
         */
        START_WITH_GAPS("Min (with gaps)","minWithGaps", new ValueGetter(){
            public Object getValue(SequenceViewerExtension.SequenceAnnotationWrapper annotation, SequenceViewerExtension.PropertyRetrieverAndEditor propertyRetriever) {
                int sequenceIndex = annotation.getSequenceIndex();
                int[] bounds = AnnotationUtilities.getBounds(
                        annotation.getIntervals(),
                    propertyRetriever.isCircularSequence(sequenceIndex),
                            propertyRetriever.getSequenceCharSequence(sequenceIndex));
                if(bounds == null) {
                    return "";
                }
                return bounds[0];
            }
        }),
        STOP_WITH_GAPS("Max (with gaps)", "maxWithGaps", new ValueGetter(){
            public Object getValue(SequenceViewerExtension.SequenceAnnotationWrapper annotation, SequenceViewerExtension.PropertyRetrieverAndEditor propertyRetriever) {
                int sequenceIndex = annotation.getSequenceIndex();
                int[] bounds = AnnotationUtilities.getBounds(
                        annotation.getIntervals(),
                    propertyRetriever.isCircularSequence(sequenceIndex),
                            propertyRetriever.getSequenceCharSequence(sequenceIndex));
                if(bounds == null) {
                    return "";
                }
                return bounds[1];
            }
        }),
        /**
         * Inclusive count over the raw bounds, e.g. bounds 5 and 14 give 14 - 5 + 1 = 10.
         */
        LENGTH_WITH_GAPS("Length (with gaps)", "lengthWithGaps", new ValueGetter(){
            public Object getValue(SequenceViewerExtension.SequenceAnnotationWrapper annotation, SequenceViewerExtension.PropertyRetrieverAndEditor propertyRetriever) {
                int sequenceIndex = annotation.getSequenceIndex();
                int[] bounds = AnnotationUtilities.getBounds(
                        annotation.getIntervals(),
                        propertyRetriever.isCircularSequence(sequenceIndex),
                        propertyRetriever.getSequenceCharSequence(sequenceIndex));
                if(bounds == null) {
                    return "";
                }
                return bounds[1] - bounds[0] + 1;
            }
        }),
        TRACK_NAME("Track Name", "trackName", new ValueGetter() {
            public String getValue(SequenceViewerExtension.SequenceAnnotationWrapper annotation, SequenceViewerExtension.PropertyRetrieverAndEditor propertyRetriever) {
                return propertyRetriever.getTrackName(annotation.getSequenceIndex(), annotation.getTrackIndex());
            }
        }),
        /**
         * The empty interval list is rejected before getOriginalBounds is called, and a null
         * result from that call also yields "".
         */
        START_ORIGINAL_SEQUENCE("Min (original sequence)", "minOriginalSequence", new ValueGetter(){
            public Object getValue(SequenceViewerExtension.SequenceAnnotationWrapper annotation, SequenceViewerExtension.PropertyRetrieverAndEditor propertyRetriever) {
                if(annotation.getIntervals().isEmpty()) {
                    return "";
                }
                int sequenceIndex = annotation.getSequenceIndex();
                int[] bounds = AnnotationUtilities.getOriginalBounds(
                        annotation.getIntervals(), sequenceIndex, propertyRetriever);
                if(bounds == null) {
                    return "";
                }
                return bounds[0];
            }
        }),
        STOP_ORIGINAL_SEQUENCE("Max (original sequence)", "maxOriginalSequence", new ValueGetter(){
            public Object getValue(SequenceViewerExtension.SequenceAnnotationWrapper annotation, SequenceViewerExtension.PropertyRetrieverAndEditor propertyRetriever) {
                if(annotation.getIntervals().isEmpty()) {
                    return "";
                }
                int sequenceIndex = annotation.getSequenceIndex();
                int[] bounds = AnnotationUtilities.getOriginalBounds(
                        annotation.getIntervals(), sequenceIndex, propertyRetriever);
                if(bounds == null) {
                    return "";
                }
                return bounds[1];
            }
        });

        private String name;
        private String code;
        /**
         * Per-constant strategy object; getValue below simply delegates to it.
         */
        private SpecialColumn.ValueGetter valueGetter;
        SpecialColumn(String name, String code, ValueGetter valueGetter) {
            this.name = name;
            this.code = code;
            this.valueGetter = valueGetter;
        }

        public String getName() {
            return name;
        }

        public String getCode() {
            return code;
        }

        public Object getValue(SequenceViewerExtension.SequenceAnnotationWrapper annotation, SequenceViewerExtension.PropertyRetrieverAndEditor propertyRetriever) {
            return valueGetter.getValue(annotation, propertyRetriever);
        }

        /**
         * Linear scan of values(); codes in the shown constants are distinct, so at most one
         * matches. Null means the code is not built in, and the table model then treats it as a
         * qualifier name.
         */
        public static SpecialColumn getColumnForCode(String column) {
            for(SpecialColumn c : SpecialColumn.values()) {
                if(c.getCode().equals(column)) {
                    return c;
                }
            }
            return null;
        }

        /**
         * The static block in an enum runs after all constants are built, so values() is complete
         * here; the list holds all 16 codes in declaration order and cannot be modified.
         */
        public static final List<String> ALL;
        static {
            List<String> all = new ArrayList<String>();
            for(SpecialColumn s : SpecialColumn.values()) {
                all.add(s.getCode());
            }
            ALL = Collections.unmodifiableList(all);
        }

        /**
         * Returns Object so a getter can give a String, an Integer, or "" for a missing value.
         */
        private static interface ValueGetter {
            Object getValue(SequenceViewerExtension.SequenceAnnotationWrapper annotation, SequenceViewerExtension.PropertyRetrieverAndEditor propertyRetriever);
        }
    }


    /**
     * LinkedHashSet keeps the listed order, which puts TYPE before NAME unlike the enum; it holds
     * nine of the sixteen columns.
     */
    public static final Set<SpecialColumn> SPECIAL_COLUMNS = new LinkedHashSet<SpecialColumn>(Arrays.asList(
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
     * Fixed-size list of five annotation type strings; Arrays.asList allows set but rejects add
     * and remove.
     */
    public static final List<String> ANNOTATION_TYPES = Arrays.asList(
            "trimmed",
            "primer_bind",
            "primer_bind_reverse",
            "ORF",
            "motif"
    );
}
