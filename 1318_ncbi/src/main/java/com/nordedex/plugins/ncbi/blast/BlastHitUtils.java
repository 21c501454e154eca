package com.nordedex.plugins.ncbi.blast;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.AminoAcidSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;
import com.nordedex.geneious.publicapi.implementations.sequence.CombinedAlignmentAndSequenceDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultSequenceDocument;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.plugins.ncbi.documents.GenBankContigSummarySequence;
import com.nordedex.plugins.ncbi.Interval2;

import java.util.ArrayList;
import java.util.List;

import jebl.evolution.sequences.GeneticCode;

/**
 * Utility methods for handling BLAST hit documents.
 */
public class BlastHitUtils {
    public static final String BLAST_HIT_TYPE = "BLAST Hit";
    private static final String FILTERED = "filtered";
    static final String UNFILTERED_VALUE = "unfiltered value";

    private BlastHitUtils() {
    }

    /**
     * @return List of SequenceAnnotationInterval representing the intervals that had ambiguous or gap characters
     */
    static List<SequenceAnnotationInterval> findAmbiguousIntervals(SequenceDocument.Alphabet alphabet, CharSequence residues) {
        // Nucleotide sequences mark unknown residues with 'N'; every other alphabet is searched
        // for 'X'. The '.' added below is also counted, so runs of either character form one
        // interval.
        int ambiguousChar = alphabet == SequenceDocument.Alphabet.NUCLEOTIDE ? 'N' : 'X';

        return findIntervals(residues, new char[] {(char)ambiguousChar, '.'});
    }

    private static List<SequenceAnnotationInterval> findIntervals(CharSequence residues, final char[] charsToFind) {
        List<SequenceAnnotationInterval> intervals = new ArrayList<SequenceAnnotationInterval>();

        int i=-1;
        String residueString = residues.toString();

        // The search resumes one past the end of the previous run, so every run is reported once
        // and in order. An empty residue string yields an empty list.
        while((i = indexOfAnyChar(residueString, i + 1, charsToFind)) != -1) {
            int intervalStart = i;
            // Extends the run while the next character is still one of the searched ones, stopping
            // at the last index so charAt never goes past the end.
            while(i < residues.length() - 1 && containsAnyChar(residues, i + 1, charsToFind)) {
                i++;
            }
            // The intervals are 1-based and inclusive. For example, "ANNA" gives the interval
            // 2..3.
            intervals.add(new SequenceAnnotationInterval(intervalStart + 1, i + 1));
        }
        return intervals;
    }

    private static boolean containsAnyChar(CharSequence chars, int position, char[] charsToFind) {
        char charAtPosition = chars.charAt(position);
        for (char charToFind : charsToFind) {
            if(charToFind == charAtPosition) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the smallest index at or after startIndex of any of the characters, or -1 if none
     * occur. The string is scanned once per character, so the cost grows with the length of
     * charsToFind.
     */
    static int indexOfAnyChar(String string, int startIndex, char[] charsToFind) {
        int earliestIndex = -1;
        for (char charToFind : charsToFind) {
            int index = string.indexOf(charToFind, startIndex);
            if(index != -1) {
                if(earliestIndex == -1) {
                    earliestIndex = index;
                }else{
                    earliestIndex = Math.min(earliestIndex, index);
                }
            }
        }
        return earliestIndex;
    }

    public static void extractInto(SequenceDocument nucleotideSequenceDocument, DefaultSequenceDocument resultDocument, Interval2 selectionOfResultDocumentToFill) {
        int fromIndex = selectionOfResultDocumentToFill.getStart();
        int toIndex = selectionOfResultDocumentToFill.getEnd();

        SequenceExtractionUtilities.ExtractionOptions options = new SequenceExtractionUtilities.ExtractionOptions(fromIndex, toIndex);
        // A differing alphabet means the source is nucleotide and the result holds protein, so the
        // extracted bases have to be translated.
        boolean translated = SequenceUtilities.getAlphabet(nucleotideSequenceDocument) != SequenceUtilities.getAlphabet(resultDocument);

        if(translated) {
            // Translation uses the universal genetic code at frame offset 0.
            options.setTranslation(GeneticCode.UNIVERSAL, 0, false, false);
        }

        DefaultSequenceDocument extracted = SequenceExtractionUtilities.extractIntervals(nucleotideSequenceDocument, options);

        List<SequenceAnnotation> annotations = new ArrayList<SequenceAnnotation>();
        // BLAST hit annotations from the source are dropped, so the result never gains a second
        // copy of the hit annotation it already carries.
        for (SequenceAnnotation annotation : extracted.getSequenceAnnotations()) {
            if(!annotation.getType().equals(BLAST_HIT_TYPE)) {
                annotations.add(annotation);
            }
        }

        // The extracted annotations follow ungapped positions, so they are shifted to match the
        // gapped result document before being merged with its existing annotations.
        annotations = SequenceExtractionUtilities.adjustAnnotationsForGaps(resultDocument, annotations);
        List<SequenceAnnotation> combinedAnnotations = new ArrayList<SequenceAnnotation>(resultDocument.getSequenceAnnotations());
        combinedAnnotations.addAll(annotations);
        resultDocument.setAnnotations(combinedAnnotations);

        // copy sequence tracks from extracted to results
        resultDocument.copySequenceTracksFrom(extracted);

        if(translated) {
            // Converts the 1-based nucleotide start into a 1-based residue number. For example,
            // fromIndex 7 gives (7-1)/3+1 = 3. A start greater than the end marks a reverse-strand
            // extraction.
            SequenceUtilities.setOriginalResidueNumbering(resultDocument, (fromIndex - 1) / 3 + 1, fromIndex > toIndex);
        }

    }

    /**
     * @param blastHit The blast hit which is to be summarized.  It is assumed that this blastHit has the query
     * sequence document in its 0th position and the matching sequence document in the 1st position.
     * @see AminoAcidBlastSummaryDocument
     * @see NucleotideBlastSummaryDocument
     */
    static CombinedAlignmentAndSequenceDocument createSummaryDocument(AbstractBlastHitDocument blastHit) {
        boolean nucleotide = SequenceUtilities.getAlphabet(blastHit.getSequenceDocument(0)) == SequenceDocument.Alphabet.NUCLEOTIDE;
        // Gaps are stripped from the matching sequence (index 1) before it is wrapped in a summary
        // document. The alphabet of the query (index 0) decides which summary type is built.
        SequenceDocument document = SequenceExtractionUtilities.removeGaps(blastHit.getSequenceDocument(1));
        if (!(document instanceof DefaultSequenceDocument)) {
            throw new IllegalStateException("The JavaDoc lied.  SequenceExtractionUtilities.removeGaps() returned a " + document.getClass().getName() + " instead of a DefaultSequenceDocument");
        }
        DefaultSequenceDocument gaplessDocument = (DefaultSequenceDocument) document;
        if (nucleotide)
            return new NucleotideBlastSummaryDocument((NucleotideSequenceDocument) gaplessDocument, blastHit, true, false);
        else
            return new AminoAcidBlastSummaryDocument((AminoAcidSequenceDocument) gaplessDocument, blastHit, true, false);
    }

    /**
     * Returns true if the given AnnotatedPluginDocument was used to create the given SequenceDocument, based on
     * which parts of the query sequence were extracted for display in the given SequenceDocument.
     * <p/>
     * By "used to create", this method means that the given AnnotatedPluginDocument was used to create the |BLAST hit|
     * annotation in the SequenceDocument, but not necessarily in the same manner.  Only the first |BLAST hit|
     * annotation of the SequenceDocument is compared.
     * 
     * @param sequence The sequence document to test.
     * @param doc The doc to test.
     * @return True if the doc was used to create the hit.
     */
    public static boolean isSameHit(SequenceDocument sequence, AnnotatedPluginDocument doc) {
        final List<SequenceAnnotation> hitAnnotations = SequenceUtilities.getAnnotationsOfType(sequence, BLAST_HIT_TYPE, true);
        // Only the first annotation is checked: the loop returns on its first pass, and an empty
        // list falls through to false.
        for (final SequenceAnnotation annotation : hitAnnotations) {
            assert annotation.getIntervals().size() == 1;
            SequenceAnnotationInterval firstInterval = annotation.getIntervals().get(0);{
                AbstractBlastHitDocument doc2 = asBlastHitDocument(doc.getDocumentOrNull());
                if (doc2 == null) {
                    return false;
                }
                Interval2 hitRange = getAdjustedRange(doc2, sequence);
                return hitRange.getStart() == firstInterval.getFrom() && hitRange.getEnd() == firstInterval.getTo();
            }
        }
        return false;
    }

    /**
     * Returns the range within a query sequence at which a BLAST hit was found.  Unless the hit document's range
     * to extend is -1, the range is shifted by the start of the extracted region recorded in the given sequence.
     * 
     * @return Range in indicies of the sequence
     */
    public static Interval2 getAdjustedRange(AbstractBlastHitDocument doc, SequenceDocument sequence) {
        Interval2 result = doc.getHitRange();
        // A rangeToExtend of -1 means the hit range is used unchanged.
        if (doc.getRangeToExtend() != -1) {
            int startIndex = 0;
            // If more than one extracted region exists, the last one returned wins.
            for (SequenceAnnotation annotation : SequenceUtilities.getAnnotationsOfType(sequence, "extracted region", false)) {
                SequenceAnnotationInterval interval = new SequenceAnnotationInterval(annotation.getQualifierValue("Extracted interval"));
                // This is wrong, it assumes that at most one extracted region ever exists in the document
                startIndex = interval.getMinimumIndex() - 1;
            }
            SequenceAnnotationInterval hitInterval = new SequenceAnnotationInterval(result.getStart(), result.getEnd());
            // Shifts the hit into the coordinates of the extracted sequence. For example, a hit at
            // 105..120 within a region starting at 101 becomes 5..20.
            int hitStart = hitInterval.getMinimumIndex() - startIndex;
            int hitEnd = hitInterval.getMaximumIndex() - startIndex;
            // Right-to-left hits keep their reversed order, so the start stays greater than the
            // end after the shift.
            boolean swapIndices = hitInterval.getDirection() == SequenceAnnotationInterval.Direction.rightToLeft;
            result = new Interval2(swapIndices ? hitEnd : hitStart, swapIndices ? hitStart : hitEnd);
        }
        return result;
    }

    /**
     * For a given PluginDocument, if it is a "BLAST hit" type document, then it will be cast to an AbstractBlastHitDocument
     * and returned.  For a GenBankContigSummarySequence, null is returned.  For NucleotideBlastSummaryDocument and
     * AminoAcidBlastSummaryDocument, the wrapped AbstractBlastHitDocument will be returned.  Otherwise, null is returned.
     * 
     * @return AbstractBlastHitDocument as described above, or null
     */
    public static AbstractBlastHitDocument asBlastHitDocument(PluginDocument doc) {
        if (doc instanceof AbstractBlastHitDocument) {
            return (AbstractBlastHitDocument) doc;
        }
        // Checked before the summary-document types so that this document type never reaches the
        // cast below.
        if (doc instanceof GenBankContigSummarySequence) {
            return null;
        }
        if (doc instanceof NucleotideBlastSummaryDocument || doc instanceof AminoAcidBlastSummaryDocument) {
            return (AbstractBlastHitDocument) ((CombinedAlignmentAndSequenceDocument) doc).getAlignmentDocument();
        }
        // IF YOU COME UP WITH SPECIAL BLAST DOCUMENT IMPLEMENTATIONS, MAKE SURE THAT YOU ADD CASES FOR THEM HERE; YOU MAY ALSO NEED TO IMPLEMENT INTERFACES
        return null;
    }
}
