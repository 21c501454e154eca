/*
 * Reads the edits recorded for a sequence and groups them by kind. parse reads the edit count and
 * calls addEdit once per edit; addEdit reads one record through readEdit and files it as a
 * deletion, insertion or replacement. parse then calls finish, which must run after all edits are
 * added. finish sorts the deletions by start, builds the TrimmedAlignment from them, combines all
 * three groups into allEdits sorted by start, and computes the net change in length.
 */
package com.nordedex.plugins.fileimportexport.vectorntiimporter.alignmentimporter;

import com.nordedex.geneious.common.Maps;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.plugins.fileimportexport.vectorntiimporter.FieldReader;
import com.nordedex.plugins.fileimportexport.vectorntiimporter.VectorNtiUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Parses an edit history.
 */
class EditHistoryParser {
    private List<EditHistoryAnnotation> insertions = new ArrayList<EditHistoryAnnotation>();
    private List<EditHistoryAnnotation> deletions = new ArrayList<EditHistoryAnnotation>();
    private List<EditHistoryAnnotation> replacements = new ArrayList<EditHistoryAnnotation>();

    /**
     * Set by finish from the sorted deletions and the sequence length; null until finish runs.
     */
    TrimmedAlignment positionMap = null;
    List<EditHistoryAnnotation> allEdits = new ArrayList<EditHistoryAnnotation>();
    /**
     * Inserted length minus deleted length; stays zero until finish runs.
     */
    int netLengthChange = 0;
    private int sequenceLength;

    EditHistoryParser(int sequenceLength) {
        this.sequenceLength = sequenceLength;
    }

    void addEdit(BufferedReader bufferedReader) throws DocumentImportException, IOException {
        final EditHistoryAnnotation edit = readEdit(bufferedReader);
        // Anything that is neither a deletion nor an insertion is filed as a replacement.
        if(edit instanceof EditHistoryAnnotation.DeletionEdit) {
            deletions.add(edit);
        } else if(edit instanceof EditHistoryAnnotation.InsertionEdit) {
            insertions.add(edit);
        } else {
            replacements.add(edit);
        }
    }

    void finish() {
        // Deletions are sorted first so TrimmedAlignment receives them in ascending start order.
        sortByPosition(deletions);
        positionMap = new TrimmedAlignment(deletions, sequenceLength);
        allEdits = Maps.list(deletions, replacements, insertions);
        netLengthChange = computeNetLengthChange();
        // Sorted after combining so allEdits runs by start across all three kinds;
        // Collections.sort is stable, so edits with equal starts keep their order from the
        // combined list.
        sortByPosition(allEdits);
    }

    /**
     * Example: insertions of lengths 3 and 2 and one deletion of length 4 give 3 + 2 - 4 = 1.
     * Lengths come from the intervals, not from the stored bases.
     */
    int computeNetLengthChange() {
        int netLengthChange = totalInsertionLength();
        for(EditHistoryAnnotation edit : deletions) {
            netLengthChange -= edit.interval.getLength();
        }
        return netLengthChange;
    }

    private int totalInsertionLength() {
        int totalInsertionLength = 0;
        for(EditHistoryAnnotation edit : insertions) {
            totalInsertionLength += edit.interval.getLength();
        }
        return totalInsertionLength;
    }

    private static void sortByPosition(List<EditHistoryAnnotation> deletions) {
        Collections.sort(deletions, new Comparator<EditHistoryAnnotation>() {
            @Override
            public int compare(EditHistoryAnnotation o1, EditHistoryAnnotation o2) {
                // Orders by the interval's minimum index, ascending.
                return o1.interval.getMinimumIndex() - o2.interval.getMinimumIndex();
            }
        });
    }

    /**
     * Reads one edit. A header line gives the type in field 2, the affected bases in field 3, and
     * a 0-based start and end in fields 5 and 6; two skipped fields, the trace data and one more
     * skipped field follow. For example, a start of 9 and an end of 11 become the interval 10 to
     * 12.
     */
    private static EditHistoryAnnotation readEdit(BufferedReader bufferedReader) throws DocumentImportException, IOException {
        FieldReader editReader = new FieldReader(bufferedReader);
        int type = editReader.readInt(2);
        String deletedSequence = editReader.readField(3);
        SequenceAnnotationInterval annotationInterval = new SequenceAnnotationInterval(
                editReader.readInt(5) + 1, editReader.readInt(6) + 1); // 0-based -> 1-based
        VectorNtiUtils.skipFields(bufferedReader, 2);
        FieldReader reader = new FieldReader(bufferedReader);

        // Field 2 of this line is the edit order. The stream is marked and reset around reading
        // it, so the buffered reader is at the same position when both readers go to
        // readFourTracks.
        bufferedReader.mark(999);
        int order = reader.readInt(2);
        bufferedReader.reset();

        int[][] chromatograms = AlignmentRecordImporter.readFourTracks(bufferedReader, reader);
        int[] positions = AlignmentRecordImporter.readPositions(bufferedReader, deletedSequence.length());
        int[] qualities = AlignmentRecordImporter.readObjectPositions(bufferedReader);

        // An empty positions array skips this check and null qualities skip the next one, so
        // either may be absent; when present, each needs one entry per base.
        if(positions.length > 0 && deletedSequence.length() != positions.length) {
            throw new DocumentImportException("Sequence had length " + deletedSequence.length() + " but positions had length " + positions.length);
        }
        if(qualities != null && deletedSequence.length() != qualities.length) {
            throw new DocumentImportException("Sequence had length " + deletedSequence.length() + " but qualities had length " + qualities.length);
        }

        VectorNtiUtils.skipFields(bufferedReader, 1);

        return EditHistoryAnnotation.create(
                type,
                annotationInterval,
                new SequenceData(deletedSequence, positions, chromatograms, qualities),
                order
        );
    }

    static EditHistoryParser parse(BufferedReader reader, int sequenceLength) throws DocumentImportException, IOException {
        EditHistoryParser parser = new EditHistoryParser(sequenceLength);
        FieldReader editHistoryHeaderReader = new FieldReader(reader);
        int numEdits = editHistoryHeaderReader.readInt(2);

        for (int i = 0; i < numEdits; i++) {
            parser.addEdit(reader);
        }
        parser.finish();
        return parser;
    }
}
