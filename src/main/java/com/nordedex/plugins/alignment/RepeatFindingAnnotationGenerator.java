/*
 * Finds repeated stretches within one nucleotide sequence by searching the sequence against itself
 * with a BLAST-like word search, and marks each hit as a pair of "repeat_region" annotations. The
 * plugin entry point casts its inputs and hands off to the static generateAnnotations. That method
 * first reads existing "Repeat N" group labels into a map from interval to group number, then runs
 * the search. For each hit, createAnnotations puts the two copies in a standard order, picks a
 * group number from that shared map, updates the map, and has createRepeatAnnotation build the
 * annotations.
 */
package com.nordedex.plugins.alignment;

import com.nordedex.blast.GeneiousBlast;
import com.nordedex.blast.WordMapper;
import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationGroup;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jebl.evolution.align.scores.NucleotideScores;
import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

public class RepeatFindingAnnotationGenerator extends SequenceAnnotationGenerator {
    @Override
    public GeneiousActionOptions getActionOptions() {
        return new GeneiousActionOptions("Find repeats (Dev Only)")
                .setInPopupMenu(true)
                .setMainMenuLocation(GeneiousActionOptions.MainMenu.Sequence);
    }

    @Override
    public String getHelp() {
        return null;
    }

    /**
     * Exactly one nucleotide sequence must be selected, which is why the entry method reads only
     * documents[0].
     */
    public DocumentSelectionSignature[] getSelectionSignatures() {
        return new DocumentSelectionSignature[]{
                new DocumentSelectionSignature(NucleotideSequenceDocument.class, 1, 1)
        };
    }

    @Override
    public String getNameInSequenceViewer() {
        return "Find Repeats (Dev Only)";
    }

    @Override
    public SequenceAnnotationGroup getGeneratedAnnotationGroup() {
        return new SequenceAnnotationGroup("Repeats", new String[]{"repeat_region"});
    }

    @Override
    public Options getOptions(AnnotatedPluginDocument[] annotatedPluginDocuments, SelectionRange selectionRange) throws DocumentOperationException {
        return new RepeatOptions();
    }

    static class RepeatOptions extends Options {

        /**
         * Limits the number of repeat pairs; the search is asked for up to twice this many hits.
         */
        public IntegerOption maxRepeatsToFind = addIntegerOption("maxRepeats", "Max Repeat Pairs:", 5, 1, 999);
        public IntegerOption maxMismatches;
        public IntegerOption minRepeatSize;

        public IntegerOption wordSize;

        public RepeatOptions() {
            maxMismatches = addIntegerOption("maxMismatches", "Max Mismatches:", 0, 0, 999);
            minRepeatSize = addIntegerOption("minRepeatSize", "Min Repeat Length:", 20, 4, 9999);
            wordSize = addIntegerOption("wordSize", "Word Length:", 11, 4, 13);
            wordSize.setDescription("A BLAST-like search is performed to find repeats. This indicates the BLAST word size, which is the minimum number of identical bases a potential repeat must contain.");
            wordSize.setAdvanced(true);
            setHorizontallyCompact(true);
        }

        /**
         * The word length is never allowed to exceed the minimum repeat length. For example, a
         * minRepeatSize of 8 with wordSize 11 gives a word of 8.
         */
        public int getWordSize() {
            return Math.min(minRepeatSize.getValue(), wordSize.getValue());
        }
    }

    @Override
    public List<List<SequenceAnnotation>> generateAnnotations(AnnotatedPluginDocument[] documents, SelectionRange selectionRange, ProgressListener progressListener, Options baseOptions) throws DocumentOperationException {
        // This cast relies on getOptions always returning a RepeatOptions.
        RepeatOptions options = (RepeatOptions) baseOptions;

        SequenceDocument seq = (SequenceDocument) documents[0].getDocument();

        return Collections.singletonList(generateAnnotations(progressListener, options, seq));
    }

    public static List<SequenceAnnotation> generateAnnotations(ProgressListener progressListener, RepeatOptions options, SequenceDocument seq) throws DocumentOperationException {
        // Get the highest group number
        int nextGroupNumber = 1;

        // Holds each interval that already carries a group number. createAnnotations reads this
        // map and adds to it, so hits later in the same run reuse groups that were assigned
        // earlier.
        Map<SequenceAnnotationInterval, Integer> groupNumbers = new HashMap<SequenceAnnotationInterval, Integer>();

        for(SequenceAnnotation sequenceAnnotation : seq.getSequenceAnnotations()) {
            String group = sequenceAnnotation.getQualifierValue("annotation group");
            if(group.startsWith("Repeat ")) {
                try {
                    // substring(7) removes the "Repeat " prefix, so "Repeat 3" yields 3 and lifts
                    // nextGroupNumber to at least 4. A suffix that is not a number throws, and
                    // that annotation is skipped.
                    int groupNum = Integer.parseInt(group.substring(7));
                    for(SequenceAnnotationInterval sequenceAnnotationInterval : sequenceAnnotation.getIntervals()) {
                        groupNumbers.put(sequenceAnnotationInterval, groupNum);
                    }
                    nextGroupNumber = Math.max(groupNum+1, nextGroupNumber);
                }
                catch(NumberFormatException ex) {
                    // Ignore
                }
            }
        }

        SequenceCharSequence charSeq = seq.getCharSequence();

        // Progress is split into two subtasks: building the word index, then running the search.
        CompositeProgressListener compositeProgressListener = new CompositeProgressListener(progressListener, 2);
        
        // Only this one sequence is indexed, and scoreSequence is later called with query index 0,
        // so the sequence is compared with itself. Each match scores 5 and each mismatch scores
        // -4.
        GeneiousBlast blast = new GeneiousBlast(WordMapper.nucleotideMapper(options.getWordSize()), new NucleotideScores(5, -4), 1);
        blast.addSequence(charSeq);
        blast.finishedAddingSequences(compositeProgressListener);
        compositeProgressListener.beginNextSubtask();
        GeneiousBlast.BlastOptions blastOptions = new GeneiousBlast.BlastOptions();
        final int minMatchLength = options.minRepeatSize.getValue();
        // Any hit shorter than the minimum repeat length is dropped here.
        blastOptions.setIgnoreResultCallback(new GeneiousBlast.BlastOptions.IgnoreResultCallback() {
            @Override
            public boolean ignoreResult(int sequenceBeingUsedAsQuery, GeneiousBlast.BlastResult result) {
                return result.matchLength < minMatchLength;
            }
        });
        // With no gaps allowed, both copies of a repeat span matchLength bases, which
        // createAnnotations relies on when it builds both intervals.
        blastOptions.setMaxSingleBaseGaps(0);
        blastOptions.setMaxMismatches(options.maxMismatches.getValue());

        int maxRepeatsToFind = options.maxRepeatsToFind.getValue();

        List<GeneiousBlast.BlastResult> blastResults = blast.scoreSequence(0, blastOptions, maxRepeatsToFind * 2);
        
        Logs.temp("Got " + blastResults.size() + " blast results");
        List<SequenceAnnotation> results = new ArrayList<SequenceAnnotation>();

        for(GeneiousBlast.BlastResult blastResult : blastResults) {
            // Each hit is offered the next fresh group number, and the counter advances even when
            // createAnnotations reuses an existing group instead.
            results.addAll(createAnnotations(blastResult, charSeq.length(), nextGroupNumber++, groupNumbers));
        }

        // Sorts by the length of the first interval, shortest first, and breaks ties by start
        // position.
        Collections.sort(results, new Comparator<SequenceAnnotation>() {
            @Override
            public int compare(SequenceAnnotation o1, SequenceAnnotation o2) {
                SequenceAnnotationInterval interval1 = o1.getIntervals().get(0);
                SequenceAnnotationInterval interval2 = o2.getIntervals().get(0);

                int lengthDiff = interval1.getLength() - interval2.getLength();
                if(lengthDiff != 0) {
                    return lengthDiff;
                }

                return interval1.getMinimumIndex() - interval2.getMinimumIndex();
            }
        });
        
        Logs.temp("Got " + results.size() + " annotation results");

        return results;
    }

    private static List<SequenceAnnotation> createAnnotations(GeneiousBlast.BlastResult result, int sequenceLength, int groupNumber, Map<SequenceAnnotationInterval, Integer> groupNumbers) {
        SequenceAnnotationInterval interval1;
        SequenceAnnotationInterval interval2;

        Logs.temp("result=" + result);
        // Converts the 0-based hit position into a 1-based inclusive interval. A position of 9
        // with length 20 gives 10..29.
        interval1 = new SequenceAnnotationInterval(result.sequencePosition + 1, result.sequencePosition + result.matchLength);
        int queryPos = result.queryPosition;
        if(result.reverse) {
            // Reverse hits report the query position on the reverse complement
            queryPos = sequenceLength - queryPos - result.matchLength;
        }
        interval2 = new SequenceAnnotationInterval(queryPos + 1, queryPos + result.matchLength, result.reverse ? SequenceAnnotationInterval.Direction.rightToLeft : SequenceAnnotationInterval.Direction.leftToRight);

        // Swaps the two copies so that interval1 is always the one that starts first.
        if(interval1.getMinimumIndex() > interval2.getMinimumIndex()) {
            SequenceAnnotationInterval temp = interval1;
            interval1 = interval2;
            interval2 = temp;
        }
        // If the earlier copy points left and the later one points right, both are flipped so the
        // earlier copy reads forward. This keeps a single orientation for each pair.
        if(interval1.getDirection().isDirectedLeft() && interval2.getDirection().isDirectedRight()){
            interval1 = interval1.reverse();
            interval2 = interval2.reverse();
        }

        Logs.temp("Repeat " + interval1 + " / " + interval2);
        Integer existingGroupForInterval1 = groupNumbers.get(interval1);
        Integer existingGroupForInterval2 = groupNumbers.get(interval2);
        // If neither interval is known yet, their reversed forms are looked up. When one of those
        // matches, the reversed orientation is kept so that the map keys match the earlier
        // annotations.
        if(existingGroupForInterval1 == null && existingGroupForInterval2 == null) {
            existingGroupForInterval1 = groupNumbers.get(interval1.reverse());
            existingGroupForInterval2 = groupNumbers.get(interval2.reverse());
            if(existingGroupForInterval1 != null || existingGroupForInterval2 != null) {
                interval1 = interval1.reverse();
                interval2 = interval2.reverse();
            }
        }

        // Whenever interval1 already has a group, its group is used, even if interval2 belongs to
        // a different group. Otherwise interval2's group is used. If neither has a group, the
        // fresh number passed in is kept.
        if(existingGroupForInterval1 != null && existingGroupForInterval2 != null && !existingGroupForInterval1.equals(existingGroupForInterval2)) {
            groupNumber = existingGroupForInterval1;
        }
        else if(existingGroupForInterval1 != null) {
            groupNumber = existingGroupForInterval1;
        }
        else if(existingGroupForInterval2 != null) {
            groupNumber = existingGroupForInterval2;
        }

        Logs.temp("Repeat " + interval1 + " / " + interval2 + " group =" + groupNumber);
        // The number is boxed so it can be compared with equals against map values; comparing with
        // a missing entry (null) gives false.
        Integer newGroupNumber = groupNumber;
        List<SequenceAnnotation> results = new ArrayList<SequenceAnnotation>();

        // An annotation is added only if the interval is not already in this group, so finding a
        // known repeat again creates no duplicate. The map is updated at once so later hits can
        // see it.
        if(!newGroupNumber.equals(groupNumbers.get(interval1))) {
            results.add(createRepeatAnnotation(interval1, groupNumber, result.matchLength, result.mismatchCount));
            groupNumbers.put(interval1, groupNumber);
            Logs.temp("Put1 " + interval1 + " as " + groupNumber);
        }
        if(!newGroupNumber.equals(groupNumbers.get(interval2))) {
            results.add(createRepeatAnnotation(interval2, groupNumber, result.matchLength, result.mismatchCount));
            groupNumbers.put(interval2, groupNumber);
            Logs.temp("Put2 " + interval2 + " as " + groupNumber);
        }
        return results;
    }

    static SequenceAnnotation createRepeatAnnotation(SequenceAnnotationInterval interval, int groupNumber, int matchLength, int mismatchCount) {
        // Produces names such as "Repeat 4 (1,234 bases)"; %,d inserts the locale's digit
        // grouping.
        SequenceAnnotation anno = new SequenceAnnotation(String.format("Repeat %d (%,d bases)", groupNumber,  matchLength), "repeat_region", new SequenceAnnotationInterval[]{interval});
        // Identical bases equals the hit length minus its mismatches; 20 bases with 2 mismatches
        // gives 18.
        anno.addQualifier("Identical Bases", String.format("%,d", matchLength - mismatchCount));
        if(mismatchCount > 0) {
            anno.addQualifier("Mismatched Bases", "" + mismatchCount);
        }
        // This qualifier is written in the same "Repeat N" form that the scan at the start of
        // generateAnnotations parses back in a later run.
        anno.addQualifier("annotation group", "Repeat " + groupNumber);
        return anno;
    }
}
