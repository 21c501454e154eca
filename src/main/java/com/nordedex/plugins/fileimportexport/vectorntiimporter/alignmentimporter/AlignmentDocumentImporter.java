/*
 * Builds one imported sequence document from a section of the stream. It reads the header and
 * qualifiers lines, an optional chromatogram note and the edit events (via AlignmentParser), then
 * the edited read with its optional trace data, and joins left trim, read and right trim into one
 * sequence carrying edit-history and trim annotations. Each step consumes lines in a fixed order,
 * so every helper must leave the reader exactly on the next expected line. Several helpers peek
 * with mark/reset, which allows at most 999 characters of read-ahead. Edit annotations are made
 * one per event, merged when consecutive ones share a type, then offset by the deletions before
 * them.
 */
package com.nordedex.plugins.fileimportexport.vectorntiimporter.alignmentimporter;

import com.nordedex.geneious.privateApi.NullIgnoringList;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.DocumentNote;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.plugins.fileimportexport.vectorntiimporter.PipeDelimitedLine;
import com.nordedex.plugins.fileimportexport.vectorntiimporter.VectorNtiUtilities;
import com.nordedex.utilities.NoteUtilities;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

class AlignmentDocumentImporter extends DocumentParser {
    @Override
    protected AnnotatedPluginDocument buildDocument(
            BufferedReader alignmentStream,
            DocumentFactory factory, AnnotationBlock annotationData,
            Map<DocumentField, String> formatSpecificInfoOut)
            throws DocumentImportException, IOException
    {
        // Five lines come before the qualifiers line. Skipping fewer or more would make
        // readQualifiers parse the wrong line.
        VectorNtiUtilities.skipLines(alignmentStream, 4);
        VectorNtiUtilities.skipLines(alignmentStream, 1);

        // Each index marks a column that holds no base; readSequence later inserts one extra trace
        // position for each of them.
        List<Integer> notBaseQualifiersIndices = readQualifiers(alignmentStream);
        // Its length sets both the sequence length given to the parser and the number of positions
        // expected in readSequence.
        CharSequence originalSequence = annotationData.getName();

        // May be null; it is only attached to the result further down when present.
        DocumentNote note = TokenReader.readChromatogramNote(alignmentStream);

        // Reads the event count and every event, then sorts the events and splits the trims off
        // before the read is parsed.
        AlignmentParser parser = AlignmentParser.parse(alignmentStream, originalSequence.length());
        VectorNtiUtilities.skipLines(alignmentStream, 1);
        MergedRead sequence = readSequence(originalSequence, alignmentStream, parser, notBaseQualifiersIndices);

        List<SequenceAnnotation> annotations = new ArrayList<SequenceAnnotation>(annotationData.getAnnotations());
        // With no events left after the trims are removed, no edit-history annotations are added.
        if (parser.allEvents.size() > 0) {
            annotations.addAll(buildEditAnnotations(parser));
        }

        // The left trim, the edited read and the right trim are joined in that order, so trimmed
        // bases sit at both ends of the final sequence.
        sequence = MergedRead.merge(Arrays.asList(parser.alignment.getLeftTrim(), sequence, parser.alignment.getRightTrim()));
        // The merged length places the right trim annotation so that it ends on the last base.
        annotations.addAll(parser.alignment.createAnnotations(sequence.sequence.length()));

        AnnotatedPluginDocument result = createDocument(factory, sequence.toGraph(), sequence.sequence.toString(), annotations, formatSpecificInfoOut);

        if (note != null) {
            NoteUtilities.addNotesToDocument(result, Collections.singletonList(note));
        }

        // One line follows each document and is consumed here, so the next document starts on its
        // own first line.
        VectorNtiUtilities.skipLines(alignmentStream, 1);
        return result;
    }

    private static void skipTrailingObjects(BufferedReader reader) throws IOException, DocumentImportException {
        // skips two objects
        VectorNtiUtilities.skipObjects(reader, 0);
        // The second call is identical to the first; together they pass over two consecutive
        // objects.
        VectorNtiUtilities.skipObjects(reader, 0);
    }

    /**
     * Reads the qualifiers line. The first 3 columns are skipped; of the remaining columns, those with a value of
     * -1 or {@link Integer#MIN_VALUE} are returned.
     *
     * @param alignmentStream position set to first line of alignment
     * @return the indices, counted from the 4th column, of the non-base qualifiers
     * @throws DocumentImportException for parse errors
     */
    List<Integer> readQualifiers(BufferedReader alignmentStream) throws DocumentImportException, IOException {
        List<Integer> notBaseQualifiersIndices;
        notBaseQualifiersIndices = new ArrayList<Integer>();
        PipeDelimitedLine qualifiersLine = new PipeDelimitedLine(alignmentStream);
        // The index added is relative to the fourth column. For example, with the tokens
        // "a|b|c|5|-1|7|-1", the values at indices 1 and 3 match, so the list is [1, 3].
        for (int i = 0; i < qualifiersLine.getTokenCount() - 3; i++) {
            int qualifierValue = qualifiersLine.getIntToken(i + 3);
            if (qualifierValue == Integer.MIN_VALUE || qualifierValue == -1) {
                notBaseQualifiersIndices.add(i);
            }
        }
        return notBaseQualifiersIndices;
    }

    private MergedRead
    readSequence(CharSequence originalSequence, BufferedReader alignmentStream, AlignmentParser parseResult, List<Integer> notBaseQualifiersIndices)
            throws DocumentImportException, IOException
    {
        // When this is false, the sequence comes back without trace data, and the remaining
        // objects and qualities are still read so that the stream stays aligned.
        if (isChromatogram(alignmentStream)) {
            // The positions are shifted by the total shift of the leading trim events, but only
            // when peak tables are present.
            final int inset = parseResult.alignment.getLeftTrimLength();

            // The expected count includes the gap columns, and insertGapPositions then empties
            // notBaseQualifiersIndices. The size argument is evaluated first, so it still sees the
            // full list.
            int[] positions = insertGapPositions(readPositions(alignmentStream, originalSequence.length()+notBaseQualifiersIndices.size()), notBaseQualifiersIndices);

            PipeDelimitedLine formatIdLine = new PipeDelimitedLine(alignmentStream);
            // A format line with more than one token starts the four peak tables. Otherwise there
            // are no traces and only the bases are kept.
            if (formatIdLine.getTokenCount() > 1) {
                int[][] peakData = readTables(alignmentStream, formatIdLine);
                for (int i = 0; i < positions.length; i++) {
                    positions[i] += inset;
                }
                VectorNtiUtilities.skipLines(alignmentStream, 1);         // skip terminator
                skipTrailingObjects(alignmentStream);
                final int[] qualities = readQualities(alignmentStream);
                return new MergedRead(originalSequence, positions, peakData, qualities);
            } else {
                skipTrailingObjects(alignmentStream);
                // The qualities are read only to move past them; they are discarded.
                readQualities(alignmentStream);
                return new MergedRead(originalSequence);
            }
        } else {
            skipTrailingObjects(alignmentStream);
            readQualities(alignmentStream);
            return new MergedRead(originalSequence);
        }
    }

    /**
     * Inserts a position at each of the given indices, halfway between the neighbouring base call positions.
     * The insertion points are removed from the given list as they are used.
     */
    int[] insertGapPositions(int[] baseCallPositions, List<Integer> insertionPoints) {
        // The result has one slot per base position plus one per insertion point. For example,
        // positions [10,20,30] with insertion point [1] give [10,15,20,30]. The insertion points
        // must be ascending indices into the result, because only the head of the list is checked.
        int[] result = new int[baseCallPositions.length + insertionPoints.size()];
        int j = 0;
        for (int i = 0; i < result.length; i++) {
            if (!insertionPoints.isEmpty() && insertionPoints.get(0) == i) {
                // An insertion at the very start or end uses the same neighbour twice, so it
                // copies the first or last position.
                result[i] = midpoint(baseCallPositions[j == 0 ? 0 : j-1], baseCallPositions[j == baseCallPositions.length ? baseCallPositions.length-1 : j]);
                insertionPoints.remove(0);
            } else {
                result[i] = baseCallPositions[j++];
            }
        }
        return result;
    }

    private int midpoint(int a, int b) {
        // The cast truncates toward zero, so odd gaps round toward a. For example, a=10 and b=15
        // give 12.
        return a + (int) (0.5 * (b-a));
    }

    private static boolean isChromatogram(BufferedReader alignmentStream) throws DocumentImportException, IOException {
        // The mark lets reset put the line back for the next reader when it turns out not to be a
        // chromatogram line.
        alignmentStream.mark(999);
        PipeDelimitedLine chromatogramLine = new PipeDelimitedLine(alignmentStream);

        if (chromatogramLine.getTokenCount() < 2) {
            return false;
        }

        // The match is exact and case-sensitive against the second token.
        boolean isChromatogram = chromatogramLine.getToken(1).equals("Chromotogram");
        if (!isChromatogram) {
            alignmentStream.reset();
        }
        return isChromatogram;
    }

    /**
     * Reads the base call positions. If the first line does not hold the expected number of values, the values
     * of the following line are used instead.
     * @param alignmentStream stream that has just read the object given to the alignment - isChromatogram will have just returned true
     * @param size the number of bases
     * @return the positions
     * @throws DocumentImportException for parse errors
     */
    static int[] readPositions(BufferedReader alignmentStream, int size) throws DocumentImportException, IOException {
        // If the first line's value count equals size, two lines are skipped and that line is
        // used. Otherwise the next line's values are returned without a count check. For example,
        // size 5 with five values on the first line returns them directly.
        int[] goodEnoughPositions = readValues(alignmentStream, new PipeDelimitedLine(alignmentStream));
        if (goodEnoughPositions.length == size) {
            VectorNtiUtilities.skipLines(alignmentStream, 2);
            return goodEnoughPositions;
        } else {
            return readValues(alignmentStream, new PipeDelimitedLine(alignmentStream));
        }
    }

    static int[] readQualities(BufferedReader alignmentStream) throws DocumentImportException, IOException {
        // The mark lets a line that is not an "obj" line be put back unread, and null is returned
        // in that case.
        alignmentStream.mark(999);
        PipeDelimitedLine objLine = new PipeDelimitedLine(alignmentStream);
        if (!objLine.getToken(0).equals("obj")) {
            alignmentStream.reset();
            return null;
        }
        // The third token gives the line count. When it is positive, the values are taken from
        // tokens four onward of this same obj line.
        int nLines = objLine.getIntToken(2);
        if (nLines > 0) {
            return readValues(alignmentStream, objLine);
        } else {
            VectorNtiUtilities.skipLines(alignmentStream, 1);
            return null;
        }
    }

    static int[][] readTables(final BufferedReader alignmentStream, PipeDelimitedLine formatLine) throws DocumentImportException, IOException {
        // The given format line supplies the first table, and each of the other three comes from a
        // fresh line.
        int[][] peakData = new int[4][];
        for (int g = 0; g < 4; g++) {
            if (g != 0) {
                formatLine = new PipeDelimitedLine(alignmentStream);
            }
            peakData[g] = readValues(alignmentStream, formatLine);
        }
        return peakData;
    }

    private static int[] readValues(BufferedReader alignmentStream, PipeDelimitedLine formatLine) throws DocumentImportException, IOException {
        // Values start at the fourth token, and 32768 becomes 0. For example, "x|y|z|12|32768|40"
        // gives [12,0,40]. A line with fewer than three tokens makes the array size negative.
        final int nBases = formatLine.getTokenCount();
        int[] result = new int[nBases - 3];
        for (int i = 3; i < nBases; i++) {
            final int value = VectorNtiUtilities.parseInteger(formatLine.getToken(i));
            result[i-3] = value == 32768 ? 0 : value;
        }
        // Each value line is followed by one line that is consumed and ignored.
        VectorNtiUtilities.skipLines(alignmentStream, 1); // read a line and throw it away
        return result;
    }

    private static List<SequenceAnnotation> buildEditAnnotations(AlignmentParser edits) {
        List<SequenceAnnotation> result = new ArrayList<SequenceAnnotation>();
		// allEvents is already sorted by start position, so the annotations come out in sequence
		// order.
		for (EditEvent dEdit : edits.allEvents) {
            result.add(dEdit.createAnnotation());
		}

        // Merging must come before offsetting, because the offset reads the merged deletions'
        // combined "Original Bases" length.
        result = mergeAdjacentAnnotations(result);
        result = offsetDeletionAnnotations(result);

        return result;
    }

    private static List<SequenceAnnotation> mergeAdjacentAnnotations(List<SequenceAnnotation> annotations) {
        // The loop adds the previous run each time the type changes, which adds null on the first
        // pass. Consecutive annotations of the same type merge in list order, and their positions
        // are not compared.
        List<SequenceAnnotation> finalAnnotations = new NullIgnoringList<SequenceAnnotation>();
        SequenceAnnotation lastAnnotation = null;
        for (SequenceAnnotation annotation : annotations) {
            if(lastAnnotation==null || !lastAnnotation.getType().equals(annotation.getType())) {
                finalAnnotations.add(lastAnnotation);
                lastAnnotation = annotation;
            }else {
                lastAnnotation = mergeAnnotations(lastAnnotation, annotation);
            }
        }
        finalAnnotations.add(lastAnnotation);
        return finalAnnotations;
    }

    private static List<SequenceAnnotation> offsetDeletionAnnotations(List<SequenceAnnotation> annotations) {
        List<SequenceAnnotation> offsetAnnotations = new ArrayList<SequenceAnnotation>();
        // The offset is the total length of the deletions' original bases before each annotation.
        // For example, a deletion of "AC" followed by an insertion gives the deletion offset 0 and
        // the insertion -2.
        int offset = 0;
        for (SequenceAnnotation origAnn : annotations) {
            SequenceAnnotation newAnn = new SequenceAnnotation(origAnn, -offset);
            offsetAnnotations.add(newAnn);

            if("Editing History Deletion".equals(origAnn.getType())) {
                offset += getOriginalBases(origAnn).length();
            }
        }
        return offsetAnnotations;
    }

    private static SequenceAnnotation mergeAnnotations(SequenceAnnotation oldAnn, SequenceAnnotation newAnn) {
        SequenceAnnotationInterval combinedInterval = mergeIntervals(oldAnn, newAnn);

        // The names are concatenated; the type and the single resulting interval come from
        // mergeIntervals and the older annotation.
        SequenceAnnotation combinedAnn = new SequenceAnnotation(oldAnn.getName()+newAnn.getName(), oldAnn.getType(), new SequenceAnnotationInterval[]{ combinedInterval });
        String originalBases = mergeBases(oldAnn, newAnn);
        combinedAnn.addQualifier("Original Bases", originalBases);
        return combinedAnn;
    }

    private static String mergeBases(SequenceAnnotation oldAnn, SequenceAnnotation newAnn) {
        return getOriginalBases(oldAnn) + getOriginalBases(newAnn);
    }

    private static String getOriginalBases(SequenceAnnotation ann) {
        return ann.getQualifierValue("Original Bases");
    }

    private static SequenceAnnotationInterval mergeIntervals(SequenceAnnotation oldAnn, SequenceAnnotation newAnn) {
        SequenceAnnotationInterval oldInterval = oldAnn.getIntervals().get(0);
        SequenceAnnotationInterval combinedInterval;
        // A deletion keeps its zero-length point. Other types span from the old start to the new
        // end, in the old direction; for example, 4..4 merged with 5..6 becomes 4..6.
        if("Editing History Deletion".equals(oldAnn.getType())) {
            combinedInterval = oldInterval;
        } else {
            SequenceAnnotationInterval newInterval = newAnn.getIntervals().get(0);
            combinedInterval = new SequenceAnnotationInterval(oldInterval.getMinimumIndex(), newInterval.getMaximumIndex(), oldInterval.getDirection());
        }
        return combinedInterval;
    }

}
