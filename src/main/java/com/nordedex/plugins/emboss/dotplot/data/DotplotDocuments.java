/*
 * Holds the two sequences compared by a dotplot and the derived data needed to draw it. The
 * constructor puts the longer sequence first. For alignment input it first traces the alignment
 * path as a list of Lines, records gap information and only then strips gaps. Both char sequences
 * are finally upper-cased and given display names. The static create methods each check one kind
 * of selected document and return null when it cannot supply exactly two suitable sequences;
 * otherwise they call the package-private constructor.
 */
package com.nordedex.plugins.emboss.dotplot.data;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.AminoAcidSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.implementations.SequenceGapInformation;
import com.nordedex.geneious.publicapi.implementations.sequence.CombinedAlignmentAndSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.SequenceSelection;
import com.nordedex.geneious.publicapi.utilities.CharSequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.plugins.emboss.dotplot.DotplotViewerFactory;

import java.awt.Point;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Simplifies working with the input/output of a dotplot.
 */
public class DotplotDocuments {
    /**
     * Kept in the caller's order, not the longer-first order; isNucleotide and hasEmptySequence
     * read from it.
     */
    private final List<? extends SequenceDocument> sequenceDocuments;

    private boolean alignment = false;

    final SequenceDocument firstDocument;
    final SequenceDocument secondDocument;

    /**
     * Index of each document within the original input list (0 or 1), tagged as coming from an
     * alignment or from plain sequences.
     */
    final SequenceSelection.SequenceIndex firstIndex;
    final SequenceSelection.SequenceIndex secondIndex;

    /**
     * Only set for alignment input; null otherwise.
     */
    final SequenceGapInformation firstGapInformation;
    final SequenceGapInformation secondGapInformation;

    /**
     * Upper-cased and, for alignments, with gaps removed.
     */
    final CharSequence firstCharSequence;
    final CharSequence secondCharSequence;

    final String firstName;
    final String secondName;

    /**
     * Filled only by calculateAlignmentLines; stays empty for non-alignment input.
     */
    private final List<Line> alignmentLines = new ArrayList<Line>();

    /**
     * Direction of the current path segment: HORIZONTAL advances only in the first (x) sequence,
     * VERTICAL only in the second (y), and DIAGONAL in both.
     */
    private enum AlignmentLinesCalculationState{
        HORIZONTAL,
        VERTICAL,
        DIAGONAL
    }

    /**
     * Creates a new DotplotDocuments.
     *
     * @param sequenceDocuments a {@code List} of two {@code SequenceDocument}s.  The longer of the two becomes the
     * first document.
     * @param isAlignment whether these sequences come from an alignment, in which case alignment lines and gap
     * information are calculated and the gaps are removed.
     */
    DotplotDocuments(List<? extends SequenceDocument> sequenceDocuments, boolean isAlignment) {
        this.sequenceDocuments = sequenceDocuments;
        alignment = isAlignment;
        CharSequence firstDoc = sequenceDocuments.get(0).getCharSequence();
        CharSequence secondDoc = sequenceDocuments.get(1).getCharSequence();
        // Only a strictly shorter first sequence causes a swap, so equal lengths keep the input
        // order.
        boolean swap = firstDoc.length() < secondDoc.length();

        SequenceGapInformation firstGapInformation = null;
        SequenceGapInformation secondGapInformation = null;
        SequenceSelection.SequenceDocumentType type = SequenceSelection.SequenceDocumentType.Sequence;
        if(isAlignment) {
            type = SequenceSelection.SequenceDocumentType.Alignment;

            long start =  Logs.start();
            // The alignment path is traced on the gapped sequences, with the one that will become
            // first passed as sequence1, so x follows the first sequence and y the second.
            if(swap) {
                calculateAlignmentLines(secondDoc, firstDoc);
            } else {
                calculateAlignmentLines(firstDoc, secondDoc);
            }
            Logs.duration(start, 500, "Calculating Alignment Lines");
            
            start = Logs.start();
            // Gap information must be built from the gapped sequences, before removeGaps replaces
            // them below.
            firstGapInformation = new SequenceGapInformation(firstDoc);
            secondGapInformation = new SequenceGapInformation(secondDoc);
            Logs.duration(start, 500, "calculating SequenceGapInformation");

            start = Logs.start();
            firstDoc = SequenceUtilities.removeGaps(firstDoc);
            secondDoc = SequenceUtilities.removeGaps(secondDoc);
            Logs.duration(start, 500, "Removing Gaps");
        }

        // When swapped, every first* field takes the data of input index 1 and every second* field
        // that of index 0, including the gap information computed under the unswapped local names.
        if(swap) {
            this.firstCharSequence = CharSequenceUtilities.asUpperCase(secondDoc);
            this.firstDocument = sequenceDocuments.get(1);
            this.firstIndex = new SequenceSelection.SequenceIndex(1, SequenceUtilities.getSequenceType(firstDocument), type);
            this.firstGapInformation = secondGapInformation;

            this.secondCharSequence = CharSequenceUtilities.asUpperCase(firstDoc);
            this.secondDocument = sequenceDocuments.get(0);
            this.secondIndex = new SequenceSelection.SequenceIndex(0, SequenceUtilities.getSequenceType(secondDocument), type);
            this.secondGapInformation = firstGapInformation;
        } else {
            this.firstCharSequence = CharSequenceUtilities.asUpperCase(firstDoc);
            this.firstDocument = sequenceDocuments.get(0);
            this.firstIndex = new SequenceSelection.SequenceIndex(0, SequenceUtilities.getSequenceType(firstDocument), type);
            this.firstGapInformation = firstGapInformation;

            this.secondCharSequence = CharSequenceUtilities.asUpperCase(secondDoc);
            this.secondDocument = sequenceDocuments.get(1);
            // When the same document object is compared with itself, the second index reuses the
            // first, so both refer to input position 0.
            this.secondIndex = firstDocument == secondDocument ? firstIndex : new SequenceSelection.SequenceIndex(1, SequenceUtilities.getSequenceType(secondDocument), type);
            this.secondGapInformation = secondGapInformation;
        }

        this.firstName = getDisplayName(firstDocument);
        this.secondName = getDisplayName(secondDocument);
    }

    /**
     * Falls back to the first 20 characters of the sequence, upper-cased, with "..." appended only
     * when more remain. For example, an unnamed 25-base sequence shows its first 20 bases followed
     * by "...", while an unnamed 12-base one shows all 12.
     */
    private String getDisplayName(SequenceDocument document) {
        String displayName = document.getName();
        if(displayName.equals("")) {
            CharSequence charSequence =  document.getCharSequence();
            int maxLength = 20;
            displayName = CharSequenceUtilities.asUpperCase(
                    charSequence.subSequence(0, Math.min(maxLength, charSequence.length()))
            ).toString();
            if(charSequence.length() > maxLength) {
                displayName += "...";
            }
        }
        return displayName;
    }

    /**
     * Walks the alignment column by column and emits one Line for each run of columns with the
     * same direction, chaining each Line's start to the previous Line's end from (0,0). Columns
     * where both sequences have a gap are ignored. Example: "AC-" against "A-G" yields a diagonal
     * from (0,0) to (1,1), a horizontal to (2,1) and a vertical to (2,2), ending at the two
     * ungapped lengths.
     */
    private void calculateAlignmentLines(CharSequence sequence1, CharSequence sequence2){
        assert(alignmentLines.isEmpty());
        assert (sequence1.length() == sequence2.length()); // strings have to be the same length because this is an alignment

        if(sequence1.length() == 0) { // no alignment lines for empty strings
            return;
        }

        // Skips leading columns that are gaps in both sequences, so the first segment's direction
        // comes from a real column.
        int startPos = 0; //start pos of the first line
        for (int i = 0; i < sequence1.length(); i++) {
            if (sequence1.charAt(i) != '-' || sequence2.charAt(i) != '-') {
                startPos = i;
                break;
            }
        }

        AlignmentLinesCalculationState currentState;
        if (sequence1.charAt(startPos) == '-') {
            currentState = AlignmentLinesCalculationState.VERTICAL;
        } else if (sequence2.charAt(startPos) == '-') {
            currentState = AlignmentLinesCalculationState.HORIZONTAL;
        } else {
            currentState = AlignmentLinesCalculationState.DIAGONAL;
        }

        int currentLineLength = 0;
        Point currentLineStartPoint = new Point(0, 0);

        // currentLineLength is bumped before the column is classified. When a direction change is
        // detected at column i, the count therefore equals the columns of the previous run, not
        // including i, and column i becomes the first column of the new run.
        for(int i = startPos + 1; i < sequence1.length(); i++) {
            currentLineLength++;
            if(sequence1.charAt(i) == '-' && sequence2.charAt(i) == '-') { // no new valid word. skip

                // Undoes the increment so a double-gap column adds no length to the current run.
                currentLineLength--;

            } else if(sequence1.charAt(i) == '-' && currentState != AlignmentLinesCalculationState.VERTICAL) { //  new vertical word

                Line genLine = createLine(currentLineStartPoint, currentLineLength, currentState);
                alignmentLines.add(genLine);

                currentLineLength = 0;
                currentLineStartPoint.setLocation(genLine.endX,genLine.endY);

                currentState = AlignmentLinesCalculationState.VERTICAL;
            } else if (sequence2.charAt(i) == '-' && currentState != AlignmentLinesCalculationState.HORIZONTAL) { //  new horizontal word

                Line genLine = createLine(currentLineStartPoint, currentLineLength, currentState);
                alignmentLines.add(genLine);

                currentLineLength = 0;
                currentLineStartPoint.setLocation(genLine.endX, genLine.endY);

                currentState = AlignmentLinesCalculationState.HORIZONTAL;
            } else if (sequence1.charAt(i) != '-' && sequence2.charAt(i) != '-' && currentState != AlignmentLinesCalculationState.DIAGONAL) { //  new diagonal word

                Line genLine = createLine(currentLineStartPoint, currentLineLength, currentState);
                alignmentLines.add(genLine);

                currentLineLength = 0;
                currentLineStartPoint.setLocation(genLine.endX, genLine.endY);

                currentState = AlignmentLinesCalculationState.DIAGONAL;
            }
        }
        // The +1 counts the final run's own first column, which is never counted because each
        // run's count starts at the column after it.
        Line genLine = createLine(currentLineStartPoint, currentLineLength + 1, currentState);
        alignmentLines.add(genLine);
    }

    /**
     * Builds a Line of the given length from startPoint in the direction named by the state; a
     * null state throws IllegalArgumentException.
     */
    private Line createLine(Point startPoint, int length, AlignmentLinesCalculationState alignmentLinesCalculationState){
        if (alignmentLinesCalculationState == AlignmentLinesCalculationState.VERTICAL) {
            return new Line(startPoint.x, startPoint.y, startPoint.x, startPoint.y + length);
        } else if (alignmentLinesCalculationState == AlignmentLinesCalculationState.HORIZONTAL) {
            return new Line(startPoint.x, startPoint.y, startPoint.x + length, startPoint.y);
        } else if (alignmentLinesCalculationState == AlignmentLinesCalculationState.DIAGONAL) {
            return new Line(startPoint.x, startPoint.y, startPoint.x + length, startPoint.y + length);
        }
        throw new IllegalArgumentException("unknown AlignmentLinesCalculationState " + alignmentLinesCalculationState);
    }

    /**
     * Decided from the first document in input order only.
     */
    public boolean isNucleotide() {
        return sequenceDocuments.get(0) instanceof NucleotideSequenceDocument;
    }

    public boolean isAlignment() {
        return alignment;
    }

    /**
     * Checks the original documents, so a sequence made only of gaps counts as empty even though
     * it has characters.
     */
    public boolean hasEmptySequence() {
        return isEmptyOrGapsOnly(sequenceDocuments.get(0)) || isEmptyOrGapsOnly(sequenceDocuments.get(1));
    }

    private boolean isEmptyOrGapsOnly(SequenceDocument sequenceDocument) {
        SequenceCharSequence seq = sequenceDocument.getCharSequence();
        return seq.length() == 0 || CharSequenceUtilities.isAllGaps(seq);
    }

    public SequenceDocument getFirstDocument() {
        return firstDocument;
    }

    public SequenceDocument getSecondDocument() {
        return secondDocument;
    }

    public SequenceSelection.SequenceIndex getFirstIndex() {
        return firstIndex;
    }

    public SequenceSelection.SequenceIndex getSecondIndex() {
        return secondIndex;
    }

    public SequenceGapInformation getFirstGapInformation() {
        return firstGapInformation;
    }

    public SequenceGapInformation getSecondGapInformation() {
        return secondGapInformation;
    }

    public CharSequence getFirstCharSequence() {
        return firstCharSequence;
    }

    public CharSequence getSecondCharSequence() {
        return secondCharSequence;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getSecondName() {
        return secondName;
    }

    /**
     * Returns the internal list itself, not a copy, so callers see and share the same list.
     */
    public List<Line> getAlignmentLines() {
        return alignmentLines;
    }


    /**
     * Returns null for SELF plots, for documents that are neither an alignment nor a combined
     * alignment-and-sequence document, for alignments without exactly two sequences, for contigs
     * whose first sequence exceeds 10,000,000, and for sequences of unequal length. Otherwise it
     * builds an alignment-backed instance.
     */
    public static DotplotDocuments createFromAlignment(DotplotViewerFactory.DotplotType inputType, AnnotatedPluginDocument[] documents) {
        if(inputType == DotplotViewerFactory.DotplotType.SELF) {
            return null;
        }

        SequenceAlignmentDocument alignmentDocument;
        // For a combined document only its alignment part is used.
        if (CombinedAlignmentAndSequenceDocument.class.isAssignableFrom(documents[0].getDocumentClass())) { // Alignment and Sequence Document
            alignmentDocument = ((CombinedAlignmentAndSequenceDocument)documents[0].getDocumentOrNull()).getAlignmentDocument();
        } else if (SequenceAlignmentDocument.class.isAssignableFrom(documents[0].getDocumentClass())) { // Alignment document
            alignmentDocument = (SequenceAlignmentDocument)documents[0].getDocumentOrNull();
        } else {
            return null;
        }
        if(alignmentDocument.getNumberOfSequences() != 2 ||
                (alignmentDocument.isContig() && alignmentDocument.getSequence(0).getSequenceLength() > 10000000)) {
            return null;
        }

        SequenceDocument sequence1 = alignmentDocument.getSequence(0);
        SequenceDocument sequence2 = alignmentDocument.getSequence(1);

        if(sequence1.getSequenceLength() != sequence2.getSequenceLength()) {
            return null;
        }

        List<SequenceDocument> sequencesOnly = Arrays.asList(sequence1, sequence2);
        return new DotplotDocuments(sequencesOnly, true);
    }

    public static DotplotDocuments createFromSequenceList(DotplotViewerFactory.DotplotType inputType, AnnotatedPluginDocument[] documents) {
        if(inputType == DotplotViewerFactory.DotplotType.SELF) {
            return null;
        }
        // Only the first selected document is examined.
        if (SequenceListDocument.class.isAssignableFrom(documents[0].getDocumentClass())) { // Sequence List document
            SequenceListDocument sequenceListDocument = (SequenceListDocument)documents[0].getDocumentOrNull();
            List<NucleotideSequenceDocument> nucleotideSequences = sequenceListDocument.getNucleotideSequences();
            List<AminoAcidSequenceDocument> aminoAcidSequences = sequenceListDocument.getAminoAcidSequences();
            List<? extends SequenceDocument> sequences;
            // Nucleotide sequences win when present: the list must then hold exactly two of them
            // and no amino acid sequences. Otherwise it must hold exactly two amino acid
            // sequences.
            if(!nucleotideSequences.isEmpty()) {
                if(!aminoAcidSequences.isEmpty() || nucleotideSequences.size() != 2) {
                    return null;
                }
                sequences = nucleotideSequences;
            } else {
                if(aminoAcidSequences.size() != 2) {
                    return null;
                }
                sequences = aminoAcidSequences;
            }
            return new DotplotDocuments(sequences, false);
        }
        return null;
    }

    /**
     * Unlike the other factories, this one accepts SELF plots. With a single selected sequence
     * (allowed unless PAIRWISE), the document is compared against itself. With two or more, only
     * the first two are used and the second must also be a sequence.
     */
    public static DotplotDocuments createFromSequences(DotplotViewerFactory.DotplotType inputType, AnnotatedPluginDocument[] documents) {
        if (SequenceDocument.class.isAssignableFrom(documents[0].getDocumentClass())) {
            if(inputType == DotplotViewerFactory.DotplotType.PAIRWISE && documents.length == 1) {
                return null;
            }
            List<SequenceDocument> documentsList = new ArrayList<SequenceDocument>();
            documentsList.add((SequenceDocument)documents[0].getDocumentOrNull());
            if(documents.length > 1) {
                if(!SequenceDocument.class.isAssignableFrom(documents[1].getDocumentClass())) {
                    return null;
                }
                documentsList.add((SequenceDocument)documents[1].getDocumentOrNull());
            } else {
                // Adding the same object twice makes the constructor's firstDocument ==
                // secondDocument check share one index.
                documentsList.add(documentsList.get(0));
            }
            return new DotplotDocuments(documentsList, false);
        }
        return null;
    }

}
