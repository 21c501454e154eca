/*
 * Builds a BLAST index from gene segments cut out of annotated reference sequences, then finds the
 * best-matching segment for a query sequence within bounds set by named flanking annotations. The
 * required call order is collectGeneSequence for each reference, runBlast once, then findBestMatch
 * per query, because runBlast is what creates blastSearch. matchedSequences and matchedAnnotations
 * grow in step, so a hit's subject index selects the annotation whose sequence was indexed at that
 * position.
 */
package com.nordedex.plugins.nextgenBiologics;

import com.nordedex.blast.BlastSettings;
import com.nordedex.blast.GeneiousBlast;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;

import java.util.ArrayList;
import java.util.List;

import jebl.evolution.align.scores.NucleotideScores;
import jebl.util.ProgressListener;

public class BlastAnnotationMatcher {
    private String annotationName;
    private int geneticCodeId;
    private int maxHits;
    private final String primaryAnnotationName;
    private final String secondaryAnnotationName;

    /**
     * Parallel lists: entry i of matchedAnnotations describes the segment at entry i of
     * matchedSequences.
     */
    private List<SequenceAnnotation> matchedAnnotations = new ArrayList<SequenceAnnotation>();
    private List<String> matchedSequences = new ArrayList<String>();
    private GeneiousBlast blastSearch;

    public BlastAnnotationMatcher(String annotationName, int geneticCodeId, int maxHits, String primaryAnnotationName, String secondaryAnnotationName) {
        this.annotationName = annotationName;
        this.geneticCodeId = geneticCodeId;
        this.maxHits = maxHits;
        this.primaryAnnotationName = primaryAnnotationName;
        this.secondaryAnnotationName = secondaryAnnotationName;
    }

    /**
     * Only single-interval gene annotations with the configured name, no truncation and in-bounds
     * 1-based inclusive indices are kept. An interval of 5..10 becomes substring(4, 10), which is
     * six bases.
     */
    public void collectGeneSequence(String sequence, String sequenceName, SequenceAnnotation v) {
        if(!v.getType().equals(SequenceAnnotation.TYPE_GENE)) {
            return;
        }
        if(!v.getName().equals(annotationName)) {
            return;
        }
        // Must be exactly 1 interval
        if(v.getNumberOfIntervals() != 1) {
            return;
        }
        SequenceAnnotationInterval interval = v.getInterval();
        if(interval.isTruncatedAtMinimumIndex() || interval.isTruncatedAtMaximumIndex()) {
            return;
        }
        if(interval.getMinimumIndex() < 1 || interval.getMaximumIndex() > sequence.length()) {
            return;
        }
        String s2 = sequence.substring(interval.getMinimumIndex() - 1, interval.getMaximumIndex());
        // if annotation is only on reverse strand, used the reverse complement
        if(interval.getDirection().isDirectedLeft()) {
            s2 = SequenceUtilities.reverseComplement(s2).toString();
        }

        matchedSequences.add(s2);
        // The stored copy has no intervals and is tagged with the name of its source sequence;
        // findBestMatch later gives it the hit's interval.
        SequenceAnnotation copy = v.copyWithoutIntervals();
        copy.setQualifier("Source-Sequence", sequenceName);
        matchedAnnotations.add(copy);
    }

    /**
     * Subjects are added in list order so BLAST subject indices line up with matchedAnnotations,
     * scoring with 5.0 and -4.0 nucleotide scores.
     */
    public void runBlast(ProgressListener progress) throws DocumentOperationException {
        blastSearch = new GeneiousBlast(BlastSettings.forGeneticCode(geneticCodeId),
                new NucleotideScores(5.0f, -4.0f), matchedSequences.size());
        for (String sequence : matchedSequences) {
            blastSearch.addSubject(sequence);
        }
        blastSearch.buildIndex(progress);
    }

    /**
     * Flanks are found by name, and if a name appears more than once the last match wins. The
     * method returns null when a configured flank is missing or when the two flanks point in
     * different directions.
     */
    public SequenceAnnotation findBestMatch(String sequence, List<SequenceAnnotation> cdrAnnotations) throws DocumentOperationException {
        SequenceAnnotation leftEndAnnotation = null;
        SequenceAnnotation rightEndAnnotation = null;
        for (SequenceAnnotation v : cdrAnnotations) {
            if(primaryAnnotationName != null && v.getName().equals(primaryAnnotationName)) {
                leftEndAnnotation = v;
            }
            if(secondaryAnnotationName != null && v.getName().equals(secondaryAnnotationName)) {
                rightEndAnnotation = v;
            }     
        }
        if(primaryAnnotationName != null && leftEndAnnotation == null) {
            return null;
        }
        if(secondaryAnnotationName != null && rightEndAnnotation == null) {
            return null;
        }
        if(leftEndAnnotation != null && rightEndAnnotation != null && leftEndAnnotation.getInterval().getDirection() != rightEndAnnotation.getInterval().getDirection()) {
            return null;
        }

        Boolean leftHand = null;
        if(leftEndAnnotation != null) {
            leftHand = leftEndAnnotation.getInterval().getDirection().isDirectedLeft();
        }
        // When both flanks exist this overwrites the left flank's direction, but the earlier check
        // has already made them equal.
        if(rightEndAnnotation != null) {
            leftHand = rightEndAnnotation.getInterval().getDirection().isDirectedLeft();
        }

        GeneiousBlast.SearchOptions params = new GeneiousBlast.SearchOptions();        
        params.setSearchBothStrands(true);
        params.setWordSize(10);
        params.setMaxGaps(3);
        params.setMaxHits(maxHits);

        final Boolean finalLeftHand = leftHand;
        final SequenceAnnotation finalLeftEndAnnotation = leftEndAnnotation;
        final SequenceAnnotation finalRightEndAnnotation = rightEndAnnotation;

        // Rejects hits on the wrong strand or reaching too far into the flanking annotations
        params.setHitFilter((hsp, hit) -> {
            // With no flank there is no known direction, so no hit is filtered.
            if (finalLeftHand == null) {
                return false;
            }
            // Hits on the strand opposite to the flanks are rejected.
            if (hit.reversed != finalLeftHand) {
                return true;
            }

            SequenceAnnotationInterval hitInterval = hitToInterval(sequence.length(), hit);
            // A left flank ending at 100 rejects hits starting below 90, so a start at 89 is
            // dropped and a start at 90 is kept; the right flank works the same way with an upper
            // bound.
            int slackAllowedWaggling = 10;
            if (finalLeftEndAnnotation != null && hitInterval.getMinimumIndex() < finalLeftEndAnnotation.getInterval().getMaximumIndex() - slackAllowedWaggling) {
                return true;
            }
            if (finalRightEndAnnotation != null && hitInterval.getMaximumIndex() > finalRightEndAnnotation.getInterval().getMinimumIndex() + slackAllowedWaggling) {
                return true;
            }
            return false;
        });

        GeneiousBlast.Hit hit = blastSearch.findBestHit(sequence, params);
        if(hit == null) {
            return null;
        }

        // We have a match

        SequenceAnnotationInterval interval = hitToInterval(sequence.length(), hit);

        // subjectIndex is valid here because subjects were indexed in the same order as
        // matchedAnnotations.
        SequenceAnnotation bestHit = matchedAnnotations.get(hit.subjectIndex).copyWithoutIntervals();
        bestHit.addInterval(interval);

        bestHit.addQualifier("Source-Mismatches", "" + hit.getMismatchCount());
        // Gaps widen the denominator: 2 mismatches, length 98 and 2 gaps give 100 - 200/100 =
        // 98.00%.
        double identity = (100 - (100.0 * hit.getMismatchCount()) / (hit.getLength() + hit.getGapCount(false)));
        bestHit.addQualifier("Source-Identity", String.format("%1.2f%%", identity));
        return bestHit;
    }

    /**
     * queryOffset is 0-based. Forward: offset 10 and length 20 give 11..30. Reversed: a query of
     * length 100 gives 90..71, with the first index larger than the second.
     */
    private SequenceAnnotationInterval hitToInterval(int sequenceLength, GeneiousBlast.Hit hit) {
        // Convert the hit's position into an interval on the query sequence
        if(hit.reversed) {
            // Flipped over!
            return new SequenceAnnotationInterval(sequenceLength - hit.queryOffset, sequenceLength - hit.queryOffset - (hit.getLength() - 1));
        }
        return new SequenceAnnotationInterval(hit.queryOffset + 1, hit.queryOffset + hit.getLength());
    }


    public String getAnnotationName() {
        return annotationName;
    }
}
