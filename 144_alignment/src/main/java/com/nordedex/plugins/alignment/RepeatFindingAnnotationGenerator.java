/*
 * Finds repeated stretches inside one nucleotide sequence and turns each repeat pair into
 * annotations. generateAnnotations passes the single selected document to findRepeats. findRepeats
 * first scans existing annotations whose "annotation group" qualifier reads "Repeat N", mapping
 * their intervals to N and picking the next unused group number. It then indexes the sequence and
 * searches it for repeats. Each hit goes, together with that shared map, to
 * createRepeatAnnotations, which orders and orients the two intervals, reuses a group that either
 * part already has, and skips parts already recorded under that group. The new annotations are
 * returned sorted by length, then by start.
 */
package com.nordedex.plugins.alignment;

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
import com.nordedex.geneious.publicapi.utilities.StringUtilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jebl.evolution.align.scores.NucleotideScores;
import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

import unnamed.BlastLikeSearch;
import unnamed.DebugLog;
import unnamed.WordIndex;

/**
 * Basic repeat feature finder, using one of our blast-like algorithms to find repeats.
 * <p/>
 * The repeats are paired to each other and assigned to groups, where groups indicate some kind of pass or iteration.
 * <p/>
 * That is, in the first pass, we find the first X repeats, and all the repeats found in this round belong to group 1.
 * <p/>
 * In the next invocation, we find repeats, in addition to those found in the first pass (group 1), starting at repeat
 * X+1.
 * <p/>
 * A "Repeats" annotation group is used to store all the repeat features.   Individual repeats found have a qualifier
 * "annotation group" which is set to "Repeat N"  where N is the group the repeat belongs to.
 */
public class RepeatFindingAnnotationGenerator extends SequenceAnnotationGenerator {

    /**
     * The action appears both in the popup menu and under the Sequence main menu.
     */
    @Override
    public GeneiousActionOptions getActionOptions() {
        return new GeneiousActionOptions("Find repeats (Dev Only)")
                .setInPopupMenu(true)
                .setMainMenuLocation(GeneiousActionOptions.MainMenu.Sequence);
    }

    @Override
    public String getHelp() {
        // No help text is supplied for this generator.
        return null;
    }

    @Override
    public DocumentSelectionSignature[] getSelectionSignatures() {
        // Exactly one nucleotide sequence must be selected (minimum 1, maximum 1), which is why
        // generateAnnotations reads only index 0.
        return new DocumentSelectionSignature[] { new DocumentSelectionSignature(NucleotideSequenceDocument.class, 1, 1) };
    }

    @Override
    public String getNameInSequenceViewer() {
        return "Find Repeats (Dev Only)";
    }

    @Override
    public SequenceAnnotationGroup getGeneratedAnnotationGroup() {
        // The feature type repeat_region matches the type that createRepeatAnnotation gives each
        // repeat part.
        return new SequenceAnnotationGroup("Repeats", new String[] { "repeat_region" });
    }

    @Override
    public Options getOptions(AnnotatedPluginDocument[] annotatedPluginDocuments, SelectionRange selectionRange)
            throws DocumentOperationException {
        return new RepeatOptions();
    }

    /**
     * Holds the four user settings; findRepeats reads their values directly through the public
     * fields.
     */
    static class RepeatOptions extends Options {
        public IntegerOption maxRepeats;
        public IntegerOption maxMismatches;
        public IntegerOption minRepeatSize;
        public IntegerOption wordSize;

        public RepeatOptions() {

            // The default is 5 and the range is 1 to 999; findRepeats asks the search for at most
            // twice this many hits.
            maxRepeats = addIntegerOption("maxRepeats", "Max Repeat Pairs:", 5, 1, 999);

            // This is a percentage from 0 to 100, passed unchanged to setMaxMismatchPercent.
            maxMismatches = addIntegerOption("maxMismatches", "Max Mismatches %:", 0, 0, 100);
            minRepeatSize = addIntegerOption("minRepeatSize", "Min Repeat Length:", 20, 4, 9999);

            // Allowed values are 4 to 13; the option is hidden among the advanced settings.
            wordSize = addIntegerOption("wordSize", "Word Length:", 11, 4, 13);
            wordSize.setDescription("A BLAST-like search is performed to find repeats. " +
                    "This indicates the BLAST word size, which is the minimum number of identical bases a potential " +
                    "repeat must contain.");
            wordSize.setAdvanced(true);

            setHorizontallyCompact(true);
        }

        /**
         * Takes the smaller value so the index word never exceeds the shortest allowed repeat.
         * With minRepeatSize 8 and wordSize 11 the result is 8; with the defaults of 20 and 11 it
         * is 11.
         */
        public int getMinimumSeedLength() {
            return Math.min(minRepeatSize.getValue(), wordSize.getValue());
        }
    }

    public List<List<SequenceAnnotation>> generateAnnotations(AnnotatedPluginDocument[] annotatedPluginDocuments, SelectionRange selectionRange, ProgressListener progressListener, Options _options) throws DocumentOperationException {

        // This cast holds because getOptions always returns a RepeatOptions.
        RepeatOptions options = (RepeatOptions) _options;

        List<SequenceAnnotation> list = findRepeats(progressListener, options, (SequenceDocument) annotatedPluginDocuments[0].getDocument());

        // A single list is returned because exactly one document is processed.
        return Collections.singletonList(list);
    }

    public static List<SequenceAnnotation> findRepeats(ProgressListener progressListener, RepeatOptions options, SequenceDocument sequence) throws DocumentOperationException {
        // Group numbering starts at 1 unless repeats from an earlier run push it higher.
        int repeatGroup = 1;

        Map<SequenceAnnotationInterval, Integer> repeatPartGroup = new HashMap<SequenceAnnotationInterval, Integer>();
        for (SequenceAnnotation annotation : sequence.getSequenceAnnotations()) {
            // Only qualifiers shaped like "Repeat N" are used. substring(7) drops the
            // seven-character "Repeat " prefix, so "Repeat 3" yields 3 and makes the next group at
            // least 4.
            if (annotation.getQualifierValue("annotation group").startsWith("Repeat ")) {
                try {
                    int groupFound = Integer.parseInt(annotation.getQualifierValue("annotation group").substring(7));

                    for (SequenceAnnotationInterval interval : annotation.getIntervals()) {
                        repeatPartGroup.put(interval, groupFound);
                    }
                    repeatGroup = Math.max(groupFound + 1, repeatGroup);
                } catch (NumberFormatException e) {
                    // Ignore groups without a valid number
                }
            }
        }

        SequenceCharSequence seq = sequence.getCharSequence();

        // Progress is split into two subtasks: building the index, then searching.
        CompositeProgressListener subListener = new CompositeProgressListener(progressListener, 2);
        // The word size comes from getMinimumSeedLength, and nucleotide scoring uses +5 for a
        // match and -4 for a mismatch.
        final BlastLikeSearch searcher = new BlastLikeSearch(WordIndex.forWordSize(options.getMinimumSeedLength()), new NucleotideScores(5.0f, -4.0f), 1);
        searcher.setSequence(seq);
        searcher.buildIndex(subListener);
        // This moves progress to the second subtask before the search starts.
        subListener.beginNextSubtask();

        BlastLikeSearch.SearchOptions searchOptions = new BlastLikeSearch.SearchOptions();
        final int minRepeatSize = options.minRepeatSize.getValue();
        // The seed can be shorter than the minimum repeat length, so hits are filtered on their
        // full length here.
        searchOptions.setResultFilter(new BlastLikeSearch.SearchOptions.ResultFilter() {
            @Override
            public boolean shouldDiscard(int seedLength, BlastLikeSearch.Hit hit) {
                // Remove repeats that are too short.
                return hit.length < minRepeatSize;
            }
        });
        // With no gaps allowed, both parts of a hit span the same result.length bases, which
        // createRepeatAnnotations assumes when building both intervals.
        searchOptions.setMaxGaps(0);
        searchOptions.setMaxMismatchPercent(options.maxMismatches.getValue());
        // The search starts at 0 and is capped at twice maxRepeats, so the default of 5 allows up
        // to 10 hits.
        List<BlastLikeSearch.Hit> repeats = searcher.search(0, searchOptions, options.maxRepeats.getValue() * 2);
        DebugLog.print("Got " + repeats.size() + " blast results");
        List<SequenceAnnotation> annotationsFound = new ArrayList<SequenceAnnotation>();

        for (BlastLikeSearch.Hit result : repeats) {

            // Each hit gets a fresh suggested number, even when it ends up joining an existing
            // group, so group numbers can skip. Because the map is updated as each hit is handled,
            // later hits see the groups assigned to earlier ones.
            annotationsFound.addAll(createRepeatAnnotations(result, seq.length(), repeatGroup++, repeatPartGroup));
        }
        // Ordering uses only the first interval, which is the only one each annotation from
        // createRepeatAnnotation holds; shorter repeats come first and ties go by start position.
        Collections.sort(annotationsFound, new Comparator<SequenceAnnotation>() {
            public int compare(SequenceAnnotation o1, SequenceAnnotation o2) {
                SequenceAnnotationInterval interval1 = o1.getIntervals().get(0);
                SequenceAnnotationInterval interval2 = o2.getIntervals().get(0);

                int lenDiff = interval1.getLength() - interval2.getLength();
                if (lenDiff != 0) return lenDiff;
                return interval1.getMinimumIndex() - interval2.getMinimumIndex();
            }
        });
        DebugLog.print("Got " + annotationsFound.size() + " annotation results");
        return annotationsFound;
    }

    private static List<SequenceAnnotation> createRepeatAnnotations(BlastLikeSearch.Hit result, int sequenceLength, int suggestedRepeatGroup, Map<SequenceAnnotationInterval, Integer> repeatPartGroup) {
        DebugLog.print("result=" + result);
        // This converts the 0-based hit start to a 1-based inclusive interval; queryStart 9 with
        // length 20 gives 10..29.
        SequenceAnnotationInterval forwardInterval = new SequenceAnnotationInterval(result.queryStart + 1, result.queryStart + result.length);

        // Reverse the location of the sequence being compared (but still use forward for searching seed)
        int partnerFwdStart = result.targetStart;
        if (result.isReverse) {
            // This maps a reverse-strand hit back to forward coordinates. With sequenceLength 100,
            // targetStart 10 and length 20 the result is 70, giving an interval of 71..90 marked
            // rightToLeft.
            partnerFwdStart = sequenceLength - partnerFwdStart - result.length;
        }
        SequenceAnnotationInterval reverseInterval = new SequenceAnnotationInterval(partnerFwdStart + 1, partnerFwdStart + result.length, result.isReverse ? SequenceAnnotationInterval.Direction.rightToLeft : SequenceAnnotationInterval.Direction.leftToRight);

        // After this swap, forwardInterval is the leftmost part whatever its direction, and
        // reverseInterval is the rightmost.
        if (forwardInterval.getMinimumIndex() > reverseInterval.getMinimumIndex()) {
            SequenceAnnotationInterval swap = forwardInterval;
            forwardInterval = reverseInterval;
            reverseInterval = swap;
        }
        if (forwardInterval.getDirection().isDirectedLeft() && reverseInterval.getDirection().isDirectedRight()) {
            // We prefer that left component is always directed left, and the right is directed right, as it's just simpler.

            forwardInterval = forwardInterval.reverse();
            reverseInterval = reverseInterval.reverse();
        }

        DebugLog.print("Repeat " + forwardInterval + " / " + reverseInterval);
        // Both lookups need an exact key match in the map, so the orientation chosen above decides
        // whether a part already seen is recognised.
        Integer leftRepeatGroup = repeatPartGroup.get(forwardInterval);
        Integer rightRepeatGroup = repeatPartGroup.get(reverseInterval);
        if (leftRepeatGroup == null && rightRepeatGroup == null) {
            // The flipped orientation is tried only when neither part matched as it stands.
            leftRepeatGroup = repeatPartGroup.get(forwardInterval.reverse());
            rightRepeatGroup = repeatPartGroup.get(reverseInterval.reverse());


            if (leftRepeatGroup != null || rightRepeatGroup != null) {
                // We found a repeat in the "flipped" direction (i.e., instead of rightToLeft/leftToRight, we found leftToRight/rightToLeft)
                // its easier it we just reverse our intervals in this case.
                forwardInterval = forwardInterval.reverse();
                reverseInterval = reverseInterval.reverse();
            }
        }
        // The fresh suggested number is used only when neither part already belongs to a group.
        Integer currentRepeatGroup = suggestedRepeatGroup;
        // When the parts disagree, the left part's group wins, and the right part is re-recorded
        // under it below. For example, left group 2 and right group 3 give group 2.
        if (leftRepeatGroup != null && rightRepeatGroup != null && !leftRepeatGroup.equals(rightRepeatGroup)) {
            // The parts of this repeat are in conflict with each other - one already belongs to one repeat group, the other belongs to a different repeat group.
            currentRepeatGroup = leftRepeatGroup;
        } else if (leftRepeatGroup != null) {
            currentRepeatGroup = leftRepeatGroup;
        } else if (rightRepeatGroup != null) {
            currentRepeatGroup = rightRepeatGroup;
        }

        DebugLog.print("Repeat " + forwardInterval + " / " + reverseInterval + " group =" + currentRepeatGroup);

        List<SequenceAnnotation> newAnnotations = new ArrayList<SequenceAnnotation>();
        // This skips a part already recorded under the chosen group, so re-running the search over
        // existing repeats does not duplicate annotations.
        if (!currentRepeatGroup.equals(repeatPartGroup.get(forwardInterval))) {
            // Only add parts that don't already belong to this repeat group

            newAnnotations.add(createRepeatAnnotation(forwardInterval, currentRepeatGroup, result.length, result.mismatches));
            // Recording the part here lets later hits in the same run join or skip it.
            repeatPartGroup.put(forwardInterval, currentRepeatGroup);
            DebugLog.print("Put1 " + forwardInterval + " as " + currentRepeatGroup);

        }
        if (!currentRepeatGroup.equals(repeatPartGroup.get(reverseInterval))) {
            newAnnotations.add(createRepeatAnnotation(reverseInterval, currentRepeatGroup, result.length, result.mismatches));
            repeatPartGroup.put(reverseInterval, currentRepeatGroup);
            DebugLog.print("Put2 " + reverseInterval + " as " + currentRepeatGroup);

        }
        return newAnnotations;
    }

    static SequenceAnnotation createRepeatAnnotation(SequenceAnnotationInterval forwardInterval, int repeatGroup, int length, int mismatches) {
        // %,d groups the digits by thousands, so group 4 of length 1234 is named something like
        // "Repeat 4 (1,234 bases)".
        SequenceAnnotation repeatAnnot = new SequenceAnnotation(String.format("Repeat %d (%,d bases)", repeatGroup, length), "repeat_region", new SequenceAnnotationInterval[] { forwardInterval });
        // The count of identical bases is length minus mismatches; 20 bases with 2 mismatches
        // gives 18.
        repeatAnnot.addQualifier("Identical Bases", StringUtilities.commaFormat(length - mismatches));
        if (mismatches > 0) {
            repeatAnnot.addQualifier("Mismatched Bases", "" + mismatches);
        }
        // findRepeats parses this qualifier on the next run to rebuild the group map, which links
        // successive runs.
        repeatAnnot.addQualifier("annotation group", "Repeat " + repeatGroup);
        return repeatAnnot;
    }
}
