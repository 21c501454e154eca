/*
 * Finds the linker between two linked fragments of a multi-chain sequence by BLAST-searching a
 * slice of the query against the linker sequences given in the options. The constructor loads
 * those sequences as templates and runs the search setup once. annotate brings a reverse-oriented
 * query into forward orientation and delegates to findBestAnnotation. findBestAnnotation orders
 * the two fragments and cuts the query slice between the framework regions that border them. After
 * a hit, adjustToLinkers moves the left fragment's FR4 end, the right fragment's FR1 start, or the
 * linker's own ends so the annotations touch. The fragment regions are changed in place.
 */
package com.nordedex.plugins.nextgenBiologics;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import jebl.util.ProgressListener;

public class MultiChainLinkerAnnotator {
    /**
     * Holds the linker sequences as templates. It is searched once for each annotate call that has
     * two fragments.
     */
    private final NextgenBiologicsAnnotatorGeneBlast geneBlastAnnotator;
    /**
     * Counts the linker templates that were added. Zero means annotate returns nothing.
     */
    private int sequenceCount = 0;

    /**
     * Number of residues (scaled for nucleotide queries) to move into neighbouring framework regions when extracting the linker.
     */
    final private static int INDEX_SHIFT_UNIT = 10;

    /**
     * The linker documents must be all nucleotide or all protein. If there are none, the
     * nucleotide alphabet is chosen and no templates are added.
     */
    public MultiChainLinkerAnnotator(NextgenBiologicsDatabase.CacheKey labelCacheKey, NextgenBiologicsAnnotatorOptions options) throws DocumentOperationException {
        List<AnnotatedPluginDocument> sequenceDocuments = options.getLinkerDocuments();
        List<? extends SequenceDocument> nucleotideSequences = SequenceUtilities.getSequences(sequenceDocuments, SequenceDocument.Alphabet.NUCLEOTIDE, ProgressListener.EMPTY);
        List<? extends SequenceDocument> proteinSequences = SequenceUtilities.getSequences(sequenceDocuments, SequenceDocument.Alphabet.PROTEIN, ProgressListener.EMPTY);
        if(!nucleotideSequences.isEmpty() && !proteinSequences.isEmpty()) {
            throw new DocumentOperationException("Linker database contains both nucleotide and protein sequences. Only one type is supported at once.");
        }

        SequenceDocument.Alphabet alphabet = proteinSequences.isEmpty() ? SequenceDocument.Alphabet.NUCLEOTIDE : SequenceDocument.Alphabet.PROTEIN;

        geneBlastAnnotator = new NextgenBiologicsAnnotatorGeneBlast("Multi-Chain Linker", labelCacheKey, options.getEvalueThreshold(), options.getMinIdentity(), BiologicsChain.Unknown, null, null, 0, false, Set.of(), alphabet == SequenceDocument.Alphabet.PROTEIN);

        for(SequenceDocument sequenceDocument : SequenceUtilities.getSequences(sequenceDocuments, alphabet, ProgressListener.EMPTY)) {
            geneBlastAnnotator.addTemplateSequence(sequenceDocument.getSequenceString(), BiologicsChain.Unknown, sequenceDocument, "", false);
            sequenceCount++;
        }
        // The templates must all be added before this call, and annotate depends on it having run.
        geneBlastAnnotator.runBlast(ProgressListener.EMPTY);
    }

    public boolean hasResults() {
        return sequenceCount > 0;
    }

    private void setChainTypes(List<SequenceAnnotation> list, BiologicsChain chain) {
        for(SequenceAnnotation annotation : list) {
            annotation.setType(AnnotationBuilder.getLinkerTypeName(chain));
        }
    }

    private void offsetAnnotations(List<SequenceAnnotation> list, int offset) {
        for(SequenceAnnotation annotation : list) {
            annotation.setIntervals(List.of(annotation.getInterval().offsetBy(offset)));
        }
    }

    /**
     * Uses the direction of the first non-null region interval, which assumes all regions share
     * one orientation.
     */
    private boolean isReverseOriented(LinkedFragments linkedFragments) {
        for(FrameworkRegions.FrameInterval fi : linkedFragments.regions.regions) {
            if (fi != null && fi.getInterval() != null) {
                return fi.getInterval().reverse;
            }
        }
        throw new IllegalStateException("There should be at least one interval");

    }

    /**
     * Needs at least two fragments; only the first two are used. For a reverse-oriented query, the
     * regions are reflected and the query is reverse-complemented. The returned annotations keep
     * coordinates on that reverse-complemented query, while the regions are reflected back to
     * their state on entry. The hasPairs reversed flag is set only around the search and reset
     * afterwards.
     */
    public List<SequenceAnnotation> annotate(List<LinkedFragments> gene, String querySequence, LinkerOptions options, BiologicsChain chain) throws DocumentOperationException {
        if(gene.size()<2 || !hasResults()) {
            return List.of();
        } else {
            boolean isReverseOriented = isReverseOriented(gene.get(0));
            if(isReverseOriented) {
                for(LinkedFragments linkedFragments : gene) {
                    linkedFragments.regions.reflect(querySequence.length());
                }
                querySequence = SequenceUtilities.reverseComplement(querySequence).toString();
            }
            if(options.hasPairs) {
                for(LinkedFragments linkedFragments : gene) {
                    linkedFragments.regions.setReversed(true);
                }
            }
            List<SequenceAnnotation> annotations = findBestAnnotation(gene, querySequence, options, chain);
            if(isReverseOriented) {
                for(LinkedFragments linkedFragments : gene) {
                    linkedFragments.regions.reflect(querySequence.length());
                }
            }
            if(options.hasPairs) {
                for(LinkedFragments linkedFragments : gene) {
                    linkedFragments.regions.setReversed(false);
                }
            }
            return annotations;
        }
    }

    private List<SequenceAnnotation> findBestAnnotation(List<LinkedFragments> gene, String querySequence, LinkerOptions linkerOptions, BiologicsChain chain) throws DocumentOperationException {
        LinkedFragments fragments0 = gene.get(0);
        LinkedFragments fragments1 = gene.get(1);

        SequenceAnnotationInterval fragments0Interval = NextgenBiologicsAnnotator.spanIntervals(fragments0.regions.regions, 0);
        SequenceAnnotationInterval fragments1Interval = NextgenBiologicsAnnotator.spanIntervals(fragments1.regions.regions, 0);
        // Makes fragments0 the fragment whose span starts leftmost, so the linker is always looked
        // for between fragments0's end and fragments1's start.
        if(fragments1Interval.getMinimumIndex() < fragments0Interval.getMinimumIndex()) {
            SequenceAnnotationInterval temp = fragments0Interval;
            fragments0Interval = fragments1Interval;
            fragments1Interval = temp;
            LinkedFragments tf = fragments0;
            fragments0 = fragments1;
            fragments1 = tf;
        }
        // The framework shift is 10 positions when hasPairs is set and 30 otherwise.
        int scalingFactor = linkerOptions.hasPairs ? 1 : 3;
        int linkerStartIndex = findFrameEnd(fragments0, scalingFactor);
        // The slice runs from just after fragments0's last framework region to just before
        // fragments1's first, widened into those regions where they are mutated or truncated.
        // substring throws if the start ends up past the end.
        String queryLinkerSequence = querySequence.substring(linkerStartIndex, findFrameStart(fragments1, scalingFactor, querySequence.length()));
        List<SequenceAnnotation> annotations = geneBlastAnnotator.findAnnotations(linkerOptions, queryLinkerSequence, List.of(), null, null, null, null, null);
        // Moves the hits onto the full query: a 1-based position p in the slice is position p +
        // linkerStartIndex in the query.
        offsetAnnotations(annotations, linkerStartIndex);
        setChainTypes(annotations, chain);
        if(annotations.isEmpty()) {
            return Collections.emptyList();
        } else {
            if(annotations.size() != 1) {
                // Multiple results are only returned when numbering annotations are produced, which is not done here
                throw new IllegalStateException("There should be only one result. getBestAnnotationAndImgtNumberingAnnotations only returns multiple results when producing numbering too");
            }
            SequenceAnnotation annotation = annotations.get(0);
            adjustToLinkers(annotation, fragments0Interval, fragments1Interval, fragments0, fragments1);
            return List.of(annotation);
        }
    }

    /**
     * Picks the last framework region present, looking from FR4 down to FR1. Its 1-based maximum
     * index, used as a 0-based substring start, is the position right after it. For example, an
     * FR4 ending at 120 starts the slice at 1-based 121. If that region is mutated, truncated or
     * not FR4, the start moves back by 30 nucleotide positions (10 with hasPairs), giving 90, and
     * is clamped at 0.
     */
    private int findFrameEnd(LinkedFragments fragments, int scalingFactor) {
        for(int i = 4 ; i >= 1 ; i--) {
            FrameworkRegions.FrameRegion frameRegion = fragments.getFragment(i);
            if(frameRegion != null){
                int end = frameRegion.interval.getMaximumIndex() + 1 - 1;
                if(i != 4 || frameRegion.endMutations != 0 || frameRegion.interval.isTruncatedAtMaximumIndex()) {
                    // Unless the fragments end with an unmutated, untruncated FR4, start the search inside the framework
                    end = Math.max(0, end - INDEX_SHIFT_UNIT * scalingFactor);
                }
                return end;
            }
        }
        throw new IllegalStateException("There should be at least one FR if there is a result");
    }

    /**
     * Picks the first framework region present, looking from FR1 up to FR4. Its 1-based minimum
     * index minus one is the exclusive substring end. For example, an FR1 starting at 150 ends the
     * slice at 1-based 149. If that region is mutated, truncated or not FR1, the end moves 10 ×
     * scaling positions into the framework, clamped at the query length.
     */
    private int findFrameStart(LinkedFragments fragments, int scalingFactor, int queryLength) {
        for(int i = 1 ; i <= 4 ; i++) {
            FrameworkRegions.FrameRegion frameRegion = fragments.getFragment(i);
            if(frameRegion != null){
                int start = frameRegion.interval.getMinimumIndex() - 1 - 1 + 1;
                if(i != 1 || frameRegion.startMutations != 0 || frameRegion.interval.isTruncatedAtMinimumIndex()) {
                    // Unless the fragments start with an unmutated, untruncated FR1, end the search inside the framework
                    start = Math.min(queryLength, start + INDEX_SHIFT_UNIT * scalingFactor);
                }
                return start;
            }
        }
        throw new IllegalStateException("There should be at least one FR if there is a result");
    }

    /**
     * If the framework end has no mutations, it is never moved. If it has mutations and the linker
     * hit has none, it is moved. If both have mismatches, it is moved only when the framework has
     * more than one mutation.
     */
    private static boolean isAdjustable(int mutations, int cdrMutations) {
        if(mutations == 0) {
            return false;
        }
        if(cdrMutations == 0) {
            return true;
        }
        return mutations != 1;
    }

    /**
     * Closes gaps or overlaps between the linker hit and the nearest ends of the two fragment
     * spans. Each side either moves the framework region or moves the linker end, but not both.
     */
    private void adjustToLinkers(SequenceAnnotation annotation, SequenceAnnotationInterval fragments0, SequenceAnnotationInterval fragments1, LinkedFragments fragments0Regions, LinkedFragments fragments1Regions) {
        SequenceAnnotationInterval linkerInterval = annotation.getInterval();
        // The hit must carry a numeric Source-Mismatches qualifier, otherwise parseInt throws.
        int cdrMutations = Integer.parseInt(annotation.getQualifierValue("Source-Mismatches"));
        int start0 = linkerInterval.getMinimumIndex();
        int end1 = linkerInterval.getMaximumIndex();
        FrameworkRegions.FrameRegion frameRegion0End = fragments0Regions.getFragment(4);
        if(frameRegion0End != null) {
            boolean truncated = frameRegion0End.interval.isTruncatedAtMaximumIndex();
            // FR4 is moved when it is truncated at its end, when isAdjustable allows it, or when
            // it reaches as far as the linker's end.
            boolean adjustable = truncated || isAdjustable(frameRegion0End.endMutations, cdrMutations) || frameRegion0End.interval.getMaximumIndex() >= linkerInterval.getMaximumIndex();
            // This is the gap between the left span and the linker. For example, a span ending at
            // 120 and a linker starting at 125 give 4, while an overlap gives a negative value.
            int onebased = start0 - (fragments0.getMaximumIndex() + 1);
            if(adjustable) {
                SequenceAnnotationInterval frameInterval = frameRegion0End.interval;
                // A truncated FR4 is rebuilt even with no gap so that its end-truncation flag is
                // cleared. In the example, its end moves from 120 to 124.
                if(onebased != 0 || truncated) {
                    int newEnd = frameInterval.getMaximumIndex() + onebased;
                    // An overlap larger than FR4 itself removes FR4 from the fragment.
                    if(newEnd < frameInterval.getMinimumIndex()) {
                        fragments0Regions.clearFragment(4);
                    } else {
                        frameRegion0End.interval = new SequenceAnnotationInterval(frameInterval.getMinimumIndex(), newEnd, SequenceAnnotationInterval.Direction.leftToRight,
                                frameInterval.isTruncatedAtMinimumIndex(), false);
                        annotation.addQualifier("FR4 adjustment to touch linker", String.valueOf(onebased));
                    }
                }
            } else {
                // Otherwise the linker start is pulled back to touch the span. In the example, it
                // moves from 125 to 121.
                if(onebased != 0) {
                    start0 -= onebased;
                    annotation.addQualifier("Linker adjustment to touch FR4", String.valueOf(-onebased));
                }
            }
        }

        FrameworkRegions.FrameRegion frameRegion1Start = fragments1Regions.getFragment(1);
        if(frameRegion1Start != null) {
            boolean truncated = frameRegion1Start.interval.isTruncatedAtMinimumIndex();
            // Mirrors the FR4 side, using FR1's start truncation, its start mutations, and whether
            // it begins at or before the linker's start.
            boolean adjustable = truncated || isAdjustable(frameRegion1Start.startMutations, cdrMutations) || frameRegion1Start.interval.getMinimumIndex() <= linkerInterval.getMinimumIndex();
            // For example, a linker ending at 200 and a right span starting at 205 give 4. An
            // adjustable FR1 then starts at 201; otherwise the linker end moves to 204. The FR1
            // qualifier records -4 and the linker qualifier records 4.
            int onebased = fragments1.getMinimumIndex() - 1 - end1;
            if(adjustable) {
                SequenceAnnotationInterval frameInterval = frameRegion1Start.interval;
                if(onebased != 0 || truncated) {
                    int newStart = frameInterval.getMinimumIndex() - onebased;
                    if(newStart > frameInterval.getMaximumIndex()) {
                        fragments1Regions.clearFragment(1);
                    }else {
                        frameRegion1Start.interval = new SequenceAnnotationInterval(newStart, frameInterval.getMaximumIndex(), SequenceAnnotationInterval.Direction.leftToRight,
                                false, frameInterval.isTruncatedAtMaximumIndex());
                        annotation.addQualifier("FR1 adjustment to touch linker", String.valueOf(-onebased));
                    }
                }
            } else {
                if(onebased != 0) {
                    end1 += onebased;
                    annotation.addQualifier("Linker adjustment to touch FR1", String.valueOf(onebased));
                }
            }
        }

        // The adjusted ends replace the hit's interval with a single left-to-right interval.
        annotation.setIntervals(List.of(new SequenceAnnotationInterval(start0, end1, SequenceAnnotationInterval.Direction.leftToRight)));
    }



}
