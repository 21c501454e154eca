/*
 * Reads the edit-event section: a count line, then that many events, each parsed by parseEvent
 * with AlignmentDocumentImporter's table, position and quality readers. Events are filed into
 * deletion, insertion or replacement lists as they are read. build() must run after every event is
 * added: it sorts the deletions and hands that list to AlignmentTrims, which removes the leading
 * and trailing runs from it. It then concatenates deletions, replacements and insertions into
 * allEvents, computes the net length change and sorts allEvents by start. parse performs this
 * whole sequence.
 */
package com.nordedex.plugins.fileimportexport.vectorntiimporter.alignmentimporter;

import com.nordedex.geneious.common.CollectionUtilities;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.plugins.fileimportexport.vectorntiimporter.PipeDelimitedLine;
import com.nordedex.plugins.fileimportexport.vectorntiimporter.VectorNtiUtilities;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

class AlignmentParser {
    private List<EditEvent> insertions = new ArrayList<EditEvent>();
    private List<EditEvent> deletions = new ArrayList<EditEvent>();
    private List<EditEvent> replacements = new ArrayList<EditEvent>();
    /**
     * Stays null until build() has run.
     */
    AlignmentTrims alignment = null;
    List<EditEvent> allEvents = new ArrayList<EditEvent>();
    /**
     * The net length change is computed in build(), after the trimmed deletions have been removed
     * from the list.
     */
    int netLengthChange = 0;
    private int sequenceLength;

    AlignmentParser(int sequenceLength) {
        this.sequenceLength = sequenceLength;
    }

    /**
     * Any event that is neither a deletion nor an insertion is filed as a replacement.
     */
    void readAndAdd(BufferedReader alignmentStream) throws DocumentImportException, IOException {
        EditEvent e = parseEvent(alignmentStream);
        if (e instanceof EditEvent.DeletionEvent) {
            deletions.add(e);
        } else if (e instanceof EditEvent.InsertionEvent) {
            insertions.add(e);
        } else {
            replacements.add(e);
        }
    }

    void addInsertion(EditEvent.InsertionEvent event) {
        insertions.add(event);
    }

    void addDeletion(EditEvent.DeletionEvent event) {
        deletions.add(event);
    }

    void build() {
        sortByPosition(deletions);
        // AlignmentTrims removes the trim events from this list, so only the remaining deletions
        // reach allEvents.
        alignment = new AlignmentTrims(deletions, sequenceLength);

        allEvents = CollectionUtilities.concatenate(new Collection[]{deletions, replacements, insertions});
        netLengthChange = computeNetLengthChange();
        sortByPosition(allEvents);
    }

    /**
     * The result is the total insertion interval length minus the total deletion interval length.
     * For example, one insertion of length 3 and one deletion of length 2 give +1.
     */
    int computeNetLengthChange() {
        int netLengthChange = sumInsertionLength();

        for (EditEvent editEvent : deletions) {
            netLengthChange -= editEvent.interval.getLength();
        }
        return netLengthChange;
    }

    private int sumInsertionLength() {
        int insertionVsDeletion = 0;
        for (EditEvent x : insertions) {
            insertionVsDeletion += x.interval.getLength();
        }
        return insertionVsDeletion;
    }

    private static void sortByPosition(List<EditEvent> changes) {
        //noinspection unchecked
        Collections.sort(changes, new Comparator() {
            public int compare(Object o1, Object o2) {
                return compareMinimumIndex((EditEvent) o1, (EditEvent) o2);
            }

            public int compareMinimumIndex(EditEvent o1, EditEvent o2) {
                // The comparator subtracts start indices. Collections.sort is stable, so events
                // that share a start keep the order deletions, replacements, insertions.
                return o1.interval.getMinimumIndex() - o2.interval.getMinimumIndex();
            }
        });
    }

    /**
     * Parses a single edit event: its type, bases and interval, followed by its peak data, base call positions
     * and qualities.
     *
     * @return a fully read but as-yet unsorted event
     * @throws DocumentImportException for parsing problems
     */
    private static EditEvent parseEvent(BufferedReader alignmentStream) throws DocumentImportException, IOException {
        PipeDelimitedLine typeAndNLinesLine = new PipeDelimitedLine(alignmentStream);
        // The third token holds the type code and the fourth holds the bases. Tokens six and seven
        // are zero-based and become one-based; for example, 9 and 11 become 10..12.
        int type = typeAndNLinesLine.getIntToken(2);
        String bases = typeAndNLinesLine.getToken(3);
        SequenceAnnotationInterval coords = new SequenceAnnotationInterval(typeAndNLinesLine.getIntToken(5) + 1, typeAndNLinesLine.getIntToken(6) + 1);

        // skip next 2 lines
        VectorNtiUtilities.skipLines(alignmentStream, 2);

        PipeDelimitedLine dataTypesLine = new PipeDelimitedLine(alignmentStream);
        alignmentStream.mark(999);
        // The third token of the data-types line is passed to EditEvent.create as the event's
        // shift.
        int peakDataVersion = dataTypesLine.getIntToken(2);
        alignmentStream.reset();

        // The data-types line itself supplies the first of the four peak tables.
        int[][] peakData = AlignmentDocumentImporter.readTables(alignmentStream, dataTypesLine);
        int[] baseCallPositions = AlignmentDocumentImporter.readPositions(alignmentStream, bases.length());
        int[] baseCallQualities = AlignmentDocumentImporter.readQualities(alignmentStream);

        // An empty position array is accepted. Otherwise there must be one position per base.
        if (baseCallPositions.length > 0 && bases.length() != baseCallPositions.length) {
            throw new DocumentImportException("Sequence had length "+bases.length() + " but positions had length " + baseCallPositions.length);
        }
        if (baseCallQualities != null && bases.length() != baseCallQualities.length) {
            // Extra qualities are cut to the number of bases; for example, 5 bases and 7 qualities
            // keep the first 5. Fewer qualities than bases is an error.
            if (baseCallQualities.length > bases.length()) {
                int[] newQualities = new int[bases.length()];
                System.arraycopy(baseCallQualities, 0, newQualities, 0, bases.length());
                baseCallQualities = newQualities;
            } else {
                throw new DocumentImportException("Sequence had length " + bases.length() + " but qualities had length " + baseCallQualities.length);
            }
        }

        // One line ends each event.
        VectorNtiUtilities.skipLines(alignmentStream, 1);

        return EditEvent.create(type, coords, new MergedRead(bases, baseCallPositions, peakData, baseCallQualities), peakDataVersion);
    }

    /**
     * Reads the number of events and then each event.
     * @return a fully read and assembled {@link AlignmentParser} object which will contain read events
     */
    static AlignmentParser parse(BufferedReader alignmentStream, int sequenceLength) throws DocumentImportException, IOException {
        AlignmentParser aligner = new AlignmentParser(sequenceLength);

        // The count is the third token. A count of zero still runs build(), leaving empty trims
        // and no events.
        int nEvents = new PipeDelimitedLine(alignmentStream).getIntToken(2);
        for (int eventI = 0; eventI < nEvents; eventI++) {
            aligner.readAndAdd(alignmentStream);
        }
        aligner.build();
        return aligner;
    }
}
