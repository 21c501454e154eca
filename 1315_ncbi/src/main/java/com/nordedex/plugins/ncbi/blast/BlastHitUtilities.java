/*
 * Static helpers for BLAST hit sequences. findAmbiguousIntervals finds runs of ambiguity
 * characters and returns them as 1-based intervals. extractHitRegion copies non-hit annotations
 * and tracks from an extracted region onto the hit sequence, reversing them when the query frame
 * is negative. createSummaryDocument pairs the gap-free second sequence of a hit with the hit
 * itself. isHitAnnotationMatch uses asBlastHitDocument to unwrap summary documents and
 * mapHitRangeToExtracted to shift the hit range into extracted coordinates before comparing; the
 * class keeps no state and cannot be instantiated.
 */
package com.nordedex.plugins.ncbi.blast;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.AminoAcidSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideGraphSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;
import com.nordedex.geneious.publicapi.implementations.sequence.CombinedAlignmentAndSequenceDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultAminoAcidSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideGraphSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultSequenceDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.SequenceTrack;
import com.nordedex.geneious.publicapi.utilities.CharSequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.plugins.ncbi.documents.GenBankContigSummarySequence;
import com.nordedex.plugins.ncbi.BlastHitRange;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

import jebl.evolution.sequences.GeneticCode;
import jebl.util.ProgressListener;

public class BlastHitUtilities {
    /**
     * Annotation type that extractHitRegion leaves out when copying and that isHitAnnotationMatch
     * searches for.
     */
    public static final String BLAST_HIT_TYPE = "BLAST Hit";
    private static final String FILTERED_VALUE = "filtered";
    static final String UNFILTERED_VALUE = "unfiltered value";
    private BlastHitUtilities() {}

    static List<SequenceAnnotationInterval> findAmbiguousIntervals(SequenceDocument.Alphabet alphabet, CharSequence sequence) {
        // Nucleotide sequences use 'N' as the ambiguity character and every other alphabet uses
        // 'X'; '.' is searched for in both cases.
        int c = (alphabet == SequenceDocument.Alphabet.NUCLEOTIDE ? 'N' : 'X');
        return findRunsOfChars(sequence, new char[]{(char)c, '.'});
    }

    // finds runs of any of the given characters, returned as 1-based intervals
    private static List<SequenceAnnotationInterval> findRunsOfChars(CharSequence sequence, char[] chars) {
        List<SequenceAnnotationInterval> returnList = new ArrayList<SequenceAnnotationInterval>();
        // Starting at -1 makes the first search begin at index 0. After that, each search starts
        // one past the end of the previous run, so runs never overlap or repeat.
        int curIndex = -1;
        String stringSequence = sequence.toString();
        while((curIndex = indexOfAny(stringSequence, curIndex + 1, chars)) != -1) {
            int startIndex = curIndex;
            // Grows the run while the next character is also in the set, and the bound stops at
            // the last index so charAt never reads past the end. Any mix of the set counts as one
            // run, e.g. "NN.A" gives a single run over indices 0 to 2.
            while(curIndex < sequence.length() - 1) {
                if(isAnyCharAt(sequence, curIndex + 1, chars)) {
                    curIndex++;
                }
                else {
                    break;
                }
            }
            // Converts the 0-based inclusive run to 1-based, so the run 0 to 2 above becomes the
            // interval 1 to 3. An empty sequence, or one without any of the characters, yields an
            // empty list.
            returnList.add(new SequenceAnnotationInterval(startIndex + 1, curIndex + 1));
        }
        return returnList;
    }
    /**
     * Linear scan of the small character array; the index must lie inside the sequence.
     */
    private static boolean isAnyCharAt(CharSequence sequence, int indexOfCharacterToCheck, char[] chars) {
        char toCheck = sequence.charAt(indexOfCharacterToCheck);
        for (char aChar : chars) {
            if (aChar == toCheck)
                return true;
        }
        return false;
    }

    /**
     * Returns the lowest index at or after startingIndex at which any of the given characters occurs.
     *
     * @param sequence The sequence to check
     * @param startingIndex where to start searching
     * @param anyOf array of characters to search for
     *
     * @return first index of any character in array or -1 if none is found
     */
    static int indexOfAny(String sequence, int startingIndex, char[] anyOf) {
        // Runs one String.indexOf per character and keeps the smallest hit. For "A.N" searched
        // from 0 with 'N' and '.', the hits are 2 and 1, so 1 is returned.
        int firstIndex = -1;
        for(char character : anyOf) {
            int index = sequence.indexOf(character, startingIndex);
            if(index != -1) {
                if(firstIndex == -1) {

                    firstIndex = index;
                } else {

                    firstIndex = Math.min(firstIndex, index);
                }
            }
        }
        return firstIndex;
    }

    /**
     * Copies the annotations and tracks of the extracted region onto originalBlastHit. The range
     * is extracted, translated when the two documents have different alphabets, and its residues
     * are reversed when the hit's originalQueryFrame is negative. Non-hit annotations are then
     * gap-adjusted against originalBlastHit, tracks are staged on a temporary sequence seq and
     * copied across from it, and residue numbering is set when translation was needed.
     */
    @SuppressWarnings({"ConstantConditions"})
    public static void extractHitRegion(SequenceDocument extraction, DefaultSequenceDocument originalBlastHit, BlastHitRange range, AbstractBlastHitDocument document) {
        String query_frame = (String)document.getFieldValue("originalQueryFrame");
        // translated is true only for a negative query frame. A missing field leaves it false,
        // while a non-numeric value makes Integer.parseInt throw NumberFormatException.
        boolean translated = query_frame != null && Integer.parseInt(query_frame) < 0;
        int start = range.getFrom();
        int end = range.getTo();
        SequenceExtractionUtilities.ExtractionOptions extractionOptions;
        if(translated) {
            // For a negative frame the bounds are passed as (end, start) instead of (start, end).
            extractionOptions = new SequenceExtractionUtilities.ExtractionOptions(end, start);
        }
        else {
            extractionOptions = new SequenceExtractionUtilities.ExtractionOptions(start, end);
        }
        boolean needTranslation = SequenceUtilities.getAlphabet(extraction) != SequenceUtilities.getAlphabet(originalBlastHit);
        // Different alphabets on extraction and originalBlastHit mean the extracted residues are
        // translated with the universal genetic code.
        if(needTranslation) {
            extractionOptions.setTranslation(GeneticCode.UNIVERSAL, 0, false, false);
        }
        DefaultSequenceDocument natt = SequenceExtractionUtilities.extractIntervals(extraction, extractionOptions);
        // Reverses only the order of the residues; the annotations are passed back as they were
        // and are reversed separately below.
        if(translated) {
            natt.setSequenceAndAnnotations(
                    CharSequenceUtilities.reverse(natt.getCharSequence()),
                    natt.getSequenceAnnotations()
            );
        }
        //copy in and name etc
        String name = natt.getName();
        String description = natt.getDescription();
        Date creationDate = natt.getCreationDate();
        // seq only carries the tracks over to originalBlastHit. Its residues come from natt for
        // graph sequences and from originalBlastHit otherwise, and nucleotide becomes false only
        // in the amino acid branch.
        DefaultSequenceDocument seq;
        boolean nucleotide = true;
        if (natt instanceof NucleotideGraphSequenceDocument) {
            NucleotideGraphSequenceDocument natDoc = (NucleotideGraphSequenceDocument) natt;
            seq = new DefaultNucleotideGraphSequence(name, description, natDoc.getSequenceString(), creationDate, natDoc);
        }
        else if(natt instanceof NucleotideSequenceDocument) {
            seq = new DefaultNucleotideSequence(name, description, originalBlastHit.getSequenceString(), creationDate);
        }
        else {
            seq = new DefaultAminoAcidSequence(name, description, originalBlastHit.getSequenceString(), creationDate);
            nucleotide = false;
        }
        //copy over annotations other than BLAST hits
        List<SequenceAnnotation> nonHSP = new ArrayList<SequenceAnnotation>();
        // Annotations of BLAST_HIT_TYPE on the extraction are dropped; all other types are carried
        // over.
        for (SequenceAnnotation annotation : natt.getSequenceAnnotations()) {
            if(!annotation.getType().equals(BLAST_HIT_TYPE)) {
                nonHSP.add(annotation);
            }
        }
        // The hit's own annotations stay first and the carried ones are appended, with no check
        // for duplicates.
        List<SequenceAnnotation> annotationsForOriginal = new ArrayList<SequenceAnnotation>(originalBlastHit.getSequenceAnnotations());
        // A separate final copy is needed because the lambda below cannot capture nucleotide,
        // which is reassigned above.
        final boolean nucleotideFinal = nucleotide;
        annotationsForOriginal.addAll(SequenceExtractionUtilities.adjustAnnotationsForGaps(originalBlastHit, nonHSP).stream()
                .map(annotation -> {
                    if (translated) {
                        // For a negative frame each carried annotation is mirrored over the full
                        // length of originalBlastHit.
                        annotation = annotation.reverse(originalBlastHit.getSequenceLength(),
                                nucleotideFinal ? SequenceDocument.Alphabet.NUCLEOTIDE : SequenceDocument.Alphabet.PROTEIN);
                    }
                    return annotation;
                }).collect(Collectors.toList()));
        originalBlastHit.setAnnotations(annotationsForOriginal);
        //copy over the tracks
        SequenceTrack.Manager existingManager = SequenceTrack.getTrackManager(natt, true);
        if(existingManager != null) {
            List<SequenceTrack> tracks = existingManager.getTracks();
            if(!tracks.isEmpty()) {
                SequenceTrack.Manager newManager = SequenceTrack.getTrackManager(seq, false);
                for (SequenceTrack track : tracks) {
                    SequenceTrack copy = track.createCopyWithoutAnnotations();

                    List<SequenceAnnotation> annotations = track.getSequenceAnnotations(ProgressListener.EMPTY);
                    if(translated) {
                        boolean nucleotideForTrack = nucleotide;
                        annotations = track.getSequenceAnnotations(ProgressListener.EMPTY).stream().map(anno ->
                                anno.reverse(
                                        natt.getSequenceLength(),
                                        nucleotideForTrack ? SequenceDocument.Alphabet.NUCLEOTIDE : SequenceDocument.Alphabet.PROTEIN
                                )
                        ).collect(Collectors.toList());
                    }
                    copy.setAnnotations(SequenceExtractionUtilities.adjustAnnotationsForGaps(seq, annotations));
                    newManager.addTrack(copy);
                }
            }
        }
        // The tracks reach originalBlastHit only through seq, so this must run after the loop
        // above.
        originalBlastHit.copySequenceTracksFrom(seq);
        if(needTranslation) {
            // Maps the first nucleotide position to a residue number with integer division. For
            // example, start 10 gives (10 - 1) / 3 + 1 = 4 and start 1 gives 1; the flag is true
            // when start is greater than end.
            SequenceUtilities.setOriginalResidueNumbering(originalBlastHit, (start - 1) / 3 + 1, start > end);
        }
    }

    /**
     * Wraps the {@link AbstractBlastHitDocument} in a CombinedAlignmentAndSequenceDocument summary.
     *
     * @param hitDocument The BLAST hit document
     * @return A CombinedAlignmentAndSequenceDocument summarising the hit
     * @throws IllegalStateException if removing gaps does not produce a DefaultSequenceDocument
     */
    static CombinedAlignmentAndSequenceDocument createSummaryDocument(AbstractBlastHitDocument hitDocument)
    {
        // The alphabet is taken from sequence 0, but sequence 1 is the one stripped of gaps and
        // cast below, so the cast throws ClassCastException if sequence 1 is not of the matching
        // type.
        boolean nucleotide = SequenceUtilities.getAlphabet(hitDocument.getSequence(0)) == SequenceDocument.Alphabet.NUCLEOTIDE;
        SequenceDocument sequence = hitDocument.getSequence(1);

        SequenceDocument result = SequenceExtractionUtilities.removeGaps(sequence);
        if(!(result instanceof DefaultSequenceDocument)) {
            throw new IllegalStateException("The JavaDoc lied.  SequenceExtractionUtilities.removeGaps() " +
                    "returned a "+result.getClass().getName()+" instead of a DefaultSequenceDocument");
        }
        DefaultSequenceDocument queryWithoutGaps = (DefaultSequenceDocument)result;

        CombinedAlignmentAndSequenceDocument combo;
        if(nucleotide) {
            combo = new NucleotideBlastSummaryDocument((NucleotideSequenceDocument) queryWithoutGaps, hitDocument, true, false);
        }
        else{
            combo = new AminoAcidBlastSummaryDocument((AminoAcidSequenceDocument) queryWithoutGaps, hitDocument, true, false);
        }
        return combo;
    }

    /**
     * Compares the first BLAST hit annotation on the extracted document with the hit range of the given
     * hit document.
     *
     * @param extractedDoc The extracted SequenceDocument which has hit annotations
     * @param hitDoc The summary document which represents the hit
     * @return true if there appears to be a match
     */
    public static boolean isHitAnnotationMatch(SequenceDocument extractedDoc, AnnotatedPluginDocument hitDoc) {
        // The loop body always returns, so only the first BLAST hit annotation is compared; with
        // none the method returns false.
        for (SequenceAnnotation hitAnnotation : SequenceUtilities.getAnnotationsOfType(extractedDoc, BLAST_HIT_TYPE, true)) {
            // Only checked when assertions are enabled; otherwise any intervals after the first
            // are ignored.
            assert hitAnnotation.getIntervals().size() == 1;
            SequenceAnnotationInterval hitInterval = hitAnnotation.getIntervals().get(0);
            AbstractBlastHitDocument blastHitDocument = asBlastHitDocument(hitDoc.getDocumentOrNull());
            if(blastHitDocument == null) {
                return false;
            }
            BlastHitRange displayRange = mapHitRangeToExtracted(blastHitDocument, extractedDoc);
            // Both ends must match exactly, so a hit mapped in one direction does not match an
            // annotation running the other way.
            return displayRange.getFrom() == hitInterval.getFrom() && displayRange.getTo() == hitInterval.getTo();

        }
        return false;
    }

    /**
     * Returns the hit range unchanged when the hit's extend range is -1; otherwise it shifts the
     * range by the start of the extracted region. The offset comes from the "Extracted interval"
     * qualifier of the "extracted region" annotations; the last one read wins, and with none the
     * offset stays 0. For an extracted interval whose minimum index is 101 the offset is 100, so a
     * hit from 120 to 180 maps to 20 to 80.
     */
    public static BlastHitRange mapHitRangeToExtracted(AbstractBlastHitDocument blastHitDocument, SequenceDocument extracted) {
        BlastHitRange displayRange = blastHitDocument.getHitRange();

        //shift the hit range to be relative to the extracted region
        if(blastHitDocument.getExtendRange() != -1) {
            int offset = 0;
            for (SequenceAnnotation extractedIntInfoAnno : SequenceUtilities.getAnnotationsOfType(extracted, "extracted region", false)) {
                String extractedIntervalStr = extractedIntInfoAnno.getQualifierValue("Extracted interval");
                SequenceAnnotationInterval interval = new SequenceAnnotationInterval(extractedIntervalStr);
                offset = interval.getMinimumIndex() - 1;
            }

            SequenceAnnotationInterval displayInterval = new SequenceAnnotationInterval(displayRange.getFrom(), displayRange.getTo());
            // Shifting the minimum and maximum keeps the arithmetic independent of direction. The
            // original direction is restored below, so a hit from 180 to 120 maps to 80 to 20.
            int newFrom = displayInterval.getMinimumIndex() - offset;
            int newTo = displayInterval.getMaximumIndex() - offset;
            boolean reversed = displayInterval.getDirection() == SequenceAnnotationInterval.Direction.rightToLeft;
            displayRange = new BlastHitRange(reversed ? newTo : newFrom, reversed ? newFrom : newTo);
        }
        return displayRange;
    }

    public static AbstractBlastHitDocument asBlastHitDocument(PluginDocument document) {
        // Hit documents are returned as they are; null and any type not listed here give null.
        if(document instanceof AbstractBlastHitDocument) {
            return (AbstractBlastHitDocument)document;
        }
        // GenBankContigSummarySequence is rejected before the summary-document check is reached.
        if(document instanceof GenBankContigSummarySequence) {
            return null;
        }
        if (document instanceof NucleotideBlastSummaryDocument || document instanceof AminoAcidBlastSummaryDocument) {
            // Summary documents are unwrapped to their alignment document, which the cast requires
            // to be an AbstractBlastHitDocument.
            return (AbstractBlastHitDocument) ((CombinedAlignmentAndSequenceDocument) document).getAlignmentDocument();
        }
        return null;
    }
}
