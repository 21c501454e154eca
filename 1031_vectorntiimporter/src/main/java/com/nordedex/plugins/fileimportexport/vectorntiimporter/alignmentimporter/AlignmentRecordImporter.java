/*
 * Turns one alignment record into an annotated sequence document. parseDocument reads, in a fixed
 * order, a qualifier row whose flagged columns mark insert positions, an optional chromatogram
 * note, the edit history, and then either trace rows or a plain block. All steps share one stream
 * position, so each step must consume exactly its own lines. Edit-history entries become merged,
 * deletion-shifted annotations. The position map's trimmed leading and trailing data are joined
 * around the aligned part before the trim annotations and the document are built.
 */
package com.nordedex.plugins.fileimportexport.vectorntiimporter.alignmentimporter;

import com.nordedex.geneious.common.NullIgnoringList;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.DocumentNote;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.plugins.fileimportexport.vectorntiimporter.FieldReader;
import com.nordedex.plugins.fileimportexport.vectorntiimporter.VectorNtiUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

class AlignmentRecordImporter extends RecordImporter {

    @Override
    protected AnnotatedPluginDocument parseDocument(
            BufferedReader bufferedReader, SequenceDocumentReader sequenceDocumentReader, AnnotationSection annotationSection, Map<DocumentField, String> documentFields)
            throws DocumentImportException, IOException {
        VectorNtiUtils.skipLines(bufferedReader, 1);
        List<Integer> inserts = readQualifiers(bufferedReader);
        // The annotation section's name serves as the sequence text; its length sizes the
        // edit-history parse and the expected trace row length.
        CharSequence intermediateSequence = annotationSection.getName();
        DocumentNote chromatogramNote = ChromatogramNoteReader.readChromatogramNote(bufferedReader);

        // Must come before readAlignment, which reads the position map's offset from this history.
        EditHistoryParser history = EditHistoryParser.parse(bufferedReader, intermediateSequence.length());
        VectorNtiUtils.skipLines(bufferedReader, 1);

        SequenceData aligned = readAlignment(intermediateSequence, bufferedReader, history, inserts);
        List<SequenceAnnotation> annotations = new ArrayList<SequenceAnnotation>(annotationSection.getAnnotations());
        if(history.allEdits.size() > 0) {
            annotations.addAll(toAnnotations(history));
        }

        // The trimmed ends from the edit history are put back around the aligned part, so the
        // final sequence holds the full bases in their original order.
        SequenceData finalSequence = SequenceData.merge(Arrays.asList(
                history.positionMap.getLeading(),
                aligned,
                history.positionMap.getTrailing()
        ));
        // Built from the merged length so the trailing trim annotation ends exactly at the last
        // base.
        annotations.addAll(history.positionMap.buildTrimAnnotations(finalSequence.sequence.length()));

        AnnotatedPluginDocument annotatedPluginDocument = buildDocument(sequenceDocumentReader, finalSequence.toGraph(), finalSequence.sequence.toString(), annotations, documentFields);
        if(chromatogramNote != null) {
            VectorNtiUtils.addNotes(annotatedPluginDocument, Collections.singletonList(chromatogramNote));
        }
        return annotatedPluginDocument;
    }

    /**
     * Discards two consecutive blocks and keeps nothing; readAlignment calls it on every path so
     * the stream lands on the object-position line.
     */
    private static void readOrganism(BufferedReader reader) throws IOException, DocumentImportException {
        VectorNtiUtils.skipBlock(reader, 0);
        VectorNtiUtils.skipBlock(reader, 0);
    }

    /**
     * Reads one line and records the column index, counted from field 3, of every value equal to
     * Integer.MIN_VALUE or -1. Example: fields x,y,z,5,-1,7,-1 give inserts [1, 3]. The list is
     * built in ascending order, which insertGaps relies on.
     */
    List<Integer> readQualifiers(BufferedReader bufferedReader) throws DocumentImportException, IOException {
        List<Integer> inserts = new ArrayList<Integer>();
        FieldReader reader = new FieldReader(bufferedReader);
        for(int i = 0; i < reader.size() - 3; i++) {
            int integerField = reader.intAt(i + 3);
            if(integerField == Integer.MIN_VALUE || integerField == -1) {
                inserts.add(i);
            }
        }
        return inserts;
    }

    /**
     * Without the "Chromotogram" line, or when the line after the positions has a single field,
     * only the sequence is returned. Either way the organism blocks and the object-position line
     * are consumed, so the stream ends at the same place.
     */
    private SequenceData readAlignment(CharSequence intermediateSequence, BufferedReader bufferedReader, EditHistoryParser history, List<Integer> inserts) throws DocumentImportException, IOException {
        if(!isChromatogramFormat(bufferedReader)) {
            readOrganism(bufferedReader);
            readObjectPositions(bufferedReader);
            return new SequenceData(intermediateSequence);
        }

        // Sum of edit indices of the leading trimmed run, added below to every trace position.
        int offset = history.positionMap.getOffset();

        // Argument order matters: inserts.size() is read for the expected row length before
        // insertGaps empties the list.
        int[] positions = insertGaps(readPositions(bufferedReader, intermediateSequence.length() + inserts.size()), inserts);

        FieldReader fieldReader = new FieldReader(bufferedReader);
        // This line has already been read; if it has more than one field it becomes the first of
        // the four track rows.
        if(fieldReader.size() > 1) {
            int[][] tracks = readFourTracks(bufferedReader, fieldReader);
            for (int i = 0; i < positions.length; i++) {
                positions[i] = positions[i] + offset;
            }

            VectorNtiUtils.skipLines(bufferedReader, 1);
            readOrganism(bufferedReader);
            int[] objectPositions = readObjectPositions(bufferedReader);
            return new SequenceData(intermediateSequence, positions, tracks, objectPositions);
        }
        else {
            readOrganism(bufferedReader);
            readObjectPositions(bufferedReader);
            return new SequenceData(intermediateSequence);
        }
    }

    /**
     * Builds an array one slot longer per insert: slots named in inserts get the midpoint of the
     * neighbouring input values, and the other slots take the input values in order. Example: ints
     * [10,20,30] with inserts [1] gives [10,15,20,30]. The caller's list is consumed: each matched
     * entry is removed, so it is empty afterwards when every index fell inside the output.
     */
    int[] insertGaps(int[] ints, List<Integer> inserts) {
        int[] positionsWithGaps = new int[ints.length + inserts.size()];
        for (int fromIndex = 0, toIndex = 0;toIndex < positionsWithGaps.length; toIndex++) {
            // Only the head of the list is checked, so inserts must be ascending output indices.
            if(!inserts.isEmpty() && inserts.get(0) == toIndex) {
                // Neighbours are clamped at the ends: an insert at slot 0 or after the last input
                // copies the edge value, since both neighbours are then the same element.
                int firstPrint = ints[fromIndex == 0 ? 0 : fromIndex - 1];
                int secondPrint = ints[fromIndex == ints.length ? ints.length - 1 : fromIndex];
                positionsWithGaps[toIndex] = midpoint(firstPrint, secondPrint);
                inserts.remove(0);
            }
            else {
                positionsWithGaps[toIndex] = ints[fromIndex++];
            }
        }
        return positionsWithGaps;
    }

    /**
     * Adds half the difference, truncated toward zero, to the first argument. Example:
     * midpoint(10, 21) gives 10 + 5 = 15 and midpoint(21, 10) gives 21 - 5 = 16.
     */
    private int midpoint(int high, int low) {
        int distance = low - high;
        return high + (int)(0.5 * distance);
    }

    /**
     * Marks the stream so a non-matching line can be reread; BufferedReader can only reset if at
     * most 999 characters have been read since the mark. A matching line stays consumed.
     */
    private static boolean isChromatogramFormat(BufferedReader bufferedReader) throws DocumentImportException, IOException {
        bufferedReader.mark(999);
        FieldReader fieldReader = new FieldReader(bufferedReader);
        if(fieldReader.size() < 2) {
            return false;
        }
        // The comparison is exact and case-sensitive, with the literal spelled as shown.
        boolean isChromatogram = fieldReader.stringAt(1).equals("Chromotogram");
        if(!isChromatogram) {
            bufferedReader.reset();
        }
        return isChromatogram;
    }

    /**
     * Takes the first row if it holds exactly sequenceLength values and then skips two lines.
     * Otherwise that row is dropped and the next row is returned, whatever its length.
     */
    static int[] readPositions(BufferedReader bufferedReader, int sequenceLength) throws DocumentImportException, IOException {
        int[] readAts = readPositionRow(bufferedReader, new FieldReader(bufferedReader));
        if(readAts.length == sequenceLength) {
            VectorNtiUtils.skipLines(bufferedReader, 2);
            return readAts;
        }
        else {
            return readPositionRow(bufferedReader, new FieldReader(bufferedReader));
        }
    }

    /**
     * Returns null in two cases: when the line does not start with "obj" (the line is reset so it
     * can be read again), and when its field 2 is not positive (the line plus one more are
     * consumed).
     */
    static int[] readObjectPositions(BufferedReader bufferedReader) throws DocumentImportException, IOException {
        bufferedReader.mark(999);
        FieldReader fieldReader = new FieldReader(bufferedReader);
        if(fieldReader.stringAt(0).equals("obj")) {
            if(fieldReader.intAt(2) > 0) {
                return readPositionRow(bufferedReader, fieldReader);
            }
            else {
                VectorNtiUtils.skipLines(bufferedReader, 1);
                return null;
            }
        }
        else {
            bufferedReader.reset();
            return null;
        }
    }

    /**
     * The first row comes from the line the caller already read; the next three are read here.
     * Since readPositionRow skips a line after each row, one line is skipped between rows.
     */
    static int[][] readFourTracks(BufferedReader bufferedReader, FieldReader fieldReader) throws DocumentImportException, IOException {
        FieldReader reader = fieldReader;
        int[][] tracks = new int[4][];
        for(int i = 0; i < 4; i++) {
            if(i != 0) {
                reader = new FieldReader(bufferedReader);
            }
            tracks[i] = readPositionRow(bufferedReader, reader);
        }
        return tracks;
    }

    /**
     * Values start at field 3, so a line with n fields yields n - 3 values; any value equal to
     * 0x8000 is stored as 0. One line after the row is always skipped.
     */
    private static int[] readPositionRow(
            BufferedReader bufferedReader, FieldReader fieldReader) throws DocumentImportException, IOException {
        int count = fieldReader.size();
        int[] tracks = new int[count - 3];
        for(int i = 3; i < count; i++) {
            int position = VectorNtiUtils.parseFieldValue(fieldReader.stringAt(i));
            tracks[i - 3] = position == 0x8000 ? 0 : position;
        }
        VectorNtiUtils.skipLines(bufferedReader, 1);
        return tracks;
    }

    /**
     * Merging runs before shifting, so a merged deletion shifts later annotations by its full
     * concatenated original-bases length.
     */
    private static List<SequenceAnnotation> toAnnotations(EditHistoryParser history) {
        List<SequenceAnnotation> annotations = new ArrayList<SequenceAnnotation>();
        for (EditHistoryAnnotation variant : history.allEdits) {
            annotations.add(variant.createAnnotation());
        }

        return shiftForDeletions(
                mergeAdjacent(
                        annotations
                )
        );
    }

    /**
     * Folds consecutive annotations of equal type, judged only by list order and not by interval
     * position. Example: types Insertion, Insertion, Deletion give two annotations. On the first
     * pass merged is still null when added to the NullIgnoringList result.
     */
    private static List<SequenceAnnotation> mergeAdjacent(List<SequenceAnnotation> annotations) {
        List<SequenceAnnotation> result = new NullIgnoringList<SequenceAnnotation>();
        SequenceAnnotation merged = null;
        for (SequenceAnnotation annotation : annotations) {
            if (merged != null && merged.getType().equals(annotation.getType())) {
                merged = mergeAnnotations(merged, annotation);
            }
            else {
                result.add(merged);
                merged = annotation;
            }
        }

        result.add(merged);

        return result;
    }

    /**
     * Each annotation is copied with -shift, the total original-bases length of all earlier
     * deletions, not counting itself. Example: a deletion with original bases "AC" followed by an
     * annotation at 30 moves the latter to 28.
     */
    private static List<SequenceAnnotation> shiftForDeletions(List<SequenceAnnotation> annotations) {
        int shift = 0;
        List<SequenceAnnotation> result = new ArrayList<SequenceAnnotation>();
        for (SequenceAnnotation annotation : annotations) {
            result.add(new SequenceAnnotation(annotation, -shift));
            if ("Editing History Deletion".equals(annotation.getType())) {
                shift += originalBases(annotation).length();
            }
        }
        return result;
    }

    /**
     * Names are concatenated, the type and direction come from the first annotation, and the
     * "Original Bases" qualifiers are joined in order.
     */
    private static SequenceAnnotation mergeAnnotations(SequenceAnnotation a, SequenceAnnotation b) {
        SequenceAnnotationInterval interval = mergeIntervals(a, b);
        SequenceAnnotation result = new SequenceAnnotation(a.getName() + b.getName(), a.getType(), new SequenceAnnotationInterval[]{interval});
        result.addQualifier("Original Bases", concatOriginalBases(a, b));
        return result;
    }

    private static String concatOriginalBases(SequenceAnnotation a, SequenceAnnotation b) {
        return originalBases(a) + originalBases(b);
    }

    private static String originalBases(SequenceAnnotation annotation) {
        return annotation.getQualifierValue("Original Bases");
    }

    /**
     * Only each annotation's first interval is used. A deletion keeps its first interval
     * unchanged; other types span from the first annotation's minimum to the second's maximum.
     */
    private static SequenceAnnotationInterval mergeIntervals(SequenceAnnotation a, SequenceAnnotation b) {
        SequenceAnnotationInterval aInterval = a.getIntervals().get(0);
        SequenceAnnotationInterval interval;
        if("Editing History Deletion".equals(a.getType())) {
            interval = aInterval;
        }
        else {
            SequenceAnnotationInterval bInterval = b.getIntervals().get(0);
            interval = new SequenceAnnotationInterval(aInterval.getMinimumIndex(), bInterval.getMaximumIndex(), aInterval.getDirection());
        }
        return interval;
    }
}
