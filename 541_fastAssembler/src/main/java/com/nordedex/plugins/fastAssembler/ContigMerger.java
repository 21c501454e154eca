/*
 * Joins contigs whose ends overlap, in repeated rounds, until a round joins nothing. Each round
 * picks the contigs long enough to consider and scores every ordered pair of ends with
 * SequenceOps.alignmentScore. For each end it keeps only a single clear winner at least
 * computeRounds long, and it accepts a join only when both ends name each other. The accepted
 * MergeStep list is then applied in order, and each applied join rewrites later steps that refer
 * to the absorbed contig. Overlap.contigNumber indexes the per-round ContigInfo list, which
 * follows the order returned by selectContigs.
 */
package com.nordedex.plugins.fastAssembler;

import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;

import java.util.ArrayList;
import java.util.List;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

import unnamed.Log;

/**
 * Merges hitherto unmerged contigs during the final merging stage.
 */
public class ContigMerger {

    /**
     * Represents an overlap to another contig.
     */
    private static class Overlap {
        /**
         * Index into the current round's ContigInfo list, not a Contig index.
         */
        int contigNumber;
        /**
         * Score from SequenceOps.alignmentScore, used as the overlap length in bases.
         */
        int overlapLength;
        /**
         * When true the match pairs like ends (right with right, or left with left) and the other
         * contig must be reverse-complemented to join.
         */
        boolean reverseOtherContig;

        private Overlap(int contigNumber, int overlapLength, boolean reverseOtherContig) {
            this.contigNumber = contigNumber;
            this.overlapLength = overlapLength;
            this.reverseOtherContig = reverseOtherContig;
        }

        @Override
        public String toString() {
            return "Overlap{" +
                    "contigNumber=" + contigNumber +
                    ", overlapLength=" + overlapLength +
                    ", reverseOtherContig=" + reverseOtherContig +
                    '}';
        }
    }

    /**
     * Holds information relating to specific overlaps from a contig.
     * Overlaps happen in one of four ways:
     * <ul>
     * <li>The right end of this contig overlaps with the left end of another contig</li>
     * <li>The left end of this contig overlaps with the right end of another contig</li>
     * <li>The right end of this contig overlaps with the right end of a reverse-complemented other contig</li>
     * <li>The left end of this contig overlaps with the left end of a reverse-complemented other contig</li>
     * </ul>
     */
    private static class ContigInfo {
        Contig contig;

        /**
         * Sequences used for overlap scoring, matches up with left/right overlap lists, and reverse overlap.
         */
        String leftSeq, rightSeq, leftRevSeq, rightRevSeq;

        /**
         * Both lists are filled by findOverlaps, cut to at most one entry by keepBestOverlap, then
         * read and cleared by collectMerges.
         */
        private List<Overlap> rightOverlaps = new ArrayList<Overlap>();
        private List<Overlap> leftOverlaps = new ArrayList<Overlap>();

        private ContigInfo(Contig contig) {
            this.contig = contig;
            leftSeq = SequenceOps.getSequence(contig, true);
            rightSeq = SequenceOps.getSequence(contig, false);
            leftRevSeq = SequenceOps.getReverseSequence(contig, false);
            rightRevSeq = SequenceOps.getReverseSequence(contig, true);
        }

        /**
         * Leaves the list with zero or one entry: the longest overlap, and only if no other entry
         * comes within 4 of it and it reaches minLength. Ties go to the first in list order, but
         * the tied entry still makes the result ambiguous. For example, with a best of 20, a rival
         * of 16 clears the list while a rival of 15 does not, and the 20 is then kept only if
         * minLength is 20 or less.
         */
        private void keepBestOverlap(List<Overlap> overlaps, int minLength) {
            if (overlaps.size() < 1) return;
            Overlap best = null;
            for (Overlap overlap : overlaps) {
                if (best == null || overlap.overlapLength > best.overlapLength) {
                    best = overlap;
                }
            }
            if (best == null) throw new IllegalStateException();
            int bestLength = best.overlapLength;
            // An ambiguous best overlap is discarded entirely
            for (Overlap overlap : overlaps) {
                if (overlap != best && overlap.overlapLength >= bestLength - 4) {
                    overlaps.clear();
                    return;
                }
            }
            overlaps.clear();
            if (best.overlapLength >= minLength) {
                overlaps.add(best);
            }
        }
    }

    // Contig 1 -> Contig 2 fromStart, reverse
    private static class MergeStep {
        Contig first, second;
        boolean fromStart, reverse;
        int overlapLength;

        /**
         * fromStart is true for an overlap found on first's right end and false for its left end;
         * reverse means second joins reverse-complemented. applyMerge may rewrite first, second,
         * fromStart and reverse when an earlier step changes the contigs.
         */
        private MergeStep(Contig first, Contig second, boolean fromStart, boolean reverse, int overlapLength) {
            this.first = first;
            this.second = second;
            this.fromStart = fromStart;
            this.reverse = reverse;
            this.overlapLength = overlapLength;
        }
    }

    /**
     * Each round gets four fifths of the remaining progress through a nested
     * CompositeProgressListener, and the next round nests inside the leftover fifth, so progress
     * keeps rising without a known round count. The loop stops at the first round that makes no
     * merge, or at once when Settings.skipMerge is set.
     */
    public static void mergeContigs(Assembly assembly, ProgressListener progress) throws DocumentOperationException {
        if (Settings.skipMerge) return;
        for (;;) {
            CompositeProgressListener roundProgress = new CompositeProgressListener(progress, new double[] {4, 1});
            progress = roundProgress;
            if (!mergeRound(assembly, progress)) return;
            roundProgress.beginNextSubtask();
        }
    }

    /**
     * Returns true only if at least one pair was merged; a null from selectContigs ends the
     * rounds. The three progress weights cover reading the ends, the all-pairs overlap search, and
     * filtering plus applying the merges.
     */
    private static boolean mergeRound(Assembly assembly, ProgressListener progress) throws DocumentOperationException {
        List<Contig> contigs = selectContigs(assembly);

        if (contigs == null) return false;

        CompositeProgressListener progressListener = new CompositeProgressListener(progress, new double[] { 10, 50, 40 });

        List<ContigInfo> infos = new ArrayList<ContigInfo>();
        // The ContigInfo at index i belongs to contigs.get(i), and Overlap.contigNumber relies on
        // that.
        for (int i = 0; i < contigs.size(); i++) {
            if (progressListener.setProgress(i, contigs.size())) throw new DocumentOperationException.Canceled();
            Contig contig = contigs.get(i);
            // Read out the contig bases
            infos.add(new ContigInfo(contig));
        }

        progressListener.beginNextSubtask();

        // Find overlaps
        findOverlaps(assembly, progressListener, infos);

        progressListener.beginNextSubtask();

        // Find the ideal bits
        int rounds = computeRounds(contigs);

        // The value from computeRounds is the minimum length a best overlap must reach; after this
        // loop each list holds at most one entry.
        for (ContigInfo info : infos) {
            info.keepBestOverlap(info.leftOverlaps, rounds);
            info.keepBestOverlap(info.rightOverlaps, rounds);
        }
        // Find 1:1 associations that both agree upon
        List<MergeStep> merges = collectMerges(infos);

        // Merges must run in list order, because applyMerge rewrites later steps in place to point
        // at the contig that absorbed their partner.
        for (int i = 0; i < merges.size(); i++) {
            if (progressListener.setProgress(i, merges.size())) throw new DocumentOperationException.Canceled();
            applyMerge(assembly, merges, i);
        }

        if (merges.size() > 0) {
            Log.info("Final merged " + merges.size() + " contig pairs");
        }

        return merges.size() > 0;
    }

    /**
     * Counts how many integer divisions by 4 it takes for 100·n·(n−1) to fall to 1 or below, about
     * log base 4 of that product. For n = 2 the value goes 200, 50, 12, 3, 0, giving 4; n = 10
     * gives 7; a single contig gives 0. With selectContigs capping n near a thousand, the product
     * stays within int range.
     */
    private static int computeRounds(List<Contig> contigs) {
        int rounds = 0;
        int maxRounds = 100 * contigs.size() * (contigs.size() - 1);
        while (maxRounds > 1) {
            maxRounds /= 4;
            rounds++;
        }
        return rounds;
    }

    /**
     * Returns null, which stops merging, when no contig qualifies, when a non-circular assembly
     * has fewer than two, or when more than 1001 would qualify. Removed contigs are skipped.
     */
    private static List<Contig> selectContigs(Assembly assembly) {
        int maxSize = 0;

        for (Contig contig : assembly.contigs) {
            if (contig.isRemoved()) continue;
            if (contig.getLength() > maxSize) {
                maxSize = contig.getLength();
            }
        }

        // The threshold of 1 applies only to small assemblies: at most 100 entries in
        // assembly.contigs, removed ones included, and no live contig over 1000 bases. Otherwise
        // only contigs above 1000 bases take part, and with either threshold contigs of 30 bases
        // or fewer are excluded.
        int minSize = assembly.contigs.size() <= 100 && maxSize <= 1000 ? 1 : 1000;
        int maxContigs = 1000;

        // Very short contigs are not considered for merging
        List<Contig> contigs = new ArrayList<Contig>();
        for (Contig contig : assembly.contigs) {
            if (contig.isRemoved()) continue;
            if (contig.getLength() <= minSize) continue;
            if (contig.getLength() <= 30) continue;
            // The check runs before adding, so up to 1001 contigs are accepted and the next
            // qualifying one aborts the round.
            if (contigs.size() > maxContigs) return null;
            contigs.add(contig);
        }
        // A circular assembly may go ahead with one contig, which can then only be joined to
        // itself.
        if (contigs.size() < 1 || (!assembly.circular && contigs.size() < 2)) return null;
        return contigs;
    }

    /**
     * Compares every ordered pair, so an overlap between two different contigs is normally
     * recorded from both sides, which collectMerges needs in order to confirm it. Scores below the
     * minimum overlap, which is never less than 4, are dropped. Forward matches pair an end with
     * the opposite end of the other contig.
     */
    private static void findOverlaps(Assembly assembly, ProgressListener progressListener, List<ContigInfo> infos) throws DocumentOperationException.Canceled {
        int minOverlapLength = Math.max(assembly.minOverlap, 4);

        for (int i = 0; i < infos.size(); i++) {
            if (progressListener.setProgress(i, infos.size())) throw new DocumentOperationException.Canceled();
            ContigInfo info = infos.get(i);

            for (int j = 0; j < infos.size(); j++) {
                ContigInfo other = infos.get(j);

                // A contig with only a few reads is not compared with itself
                if (info == other && info.contig.readCount <= 2) continue;

                // Only compare a contig with itself if it's circular
                if (info == other && !assembly.circular) continue;

                int score;
                score = SequenceOps.alignmentScore(0, info.rightRevSeq, other.leftSeq, assembly.gapPenalty);
                if (score >= minOverlapLength) {
                    info.rightOverlaps.add(new Overlap(j, score, false));
                }
                score = SequenceOps.alignmentScore(0, info.leftRevSeq, other.rightSeq, assembly.gapPenalty);
                if (score >= minOverlapLength) {
                    info.leftOverlaps.add(new Overlap(j, score, false));
                }
                // Reverse-complemented overlaps are not checked against the contig itself
                if (info == other) continue;
                // The right-right and left-left tests set reverseOtherContig, and collectMerges
                // then looks for the returning entry in the other contig's list for the same side.
                score = SequenceOps.alignmentScore(0, info.rightRevSeq, other.rightSeq, assembly.gapPenalty);
                if (score >= minOverlapLength) {
                    info.rightOverlaps.add(new Overlap(j, score, true));
                }
                score = SequenceOps.alignmentScore(0, info.leftRevSeq, other.leftSeq, assembly.gapPenalty);
                if (score >= minOverlapLength) {
                    info.leftOverlaps.add(new Overlap(j, score, true));
                }
            }
        }
    }

    /**
     * Accepts an end's single overlap only when the other contig's matching list also holds
     * exactly one entry pointing back to this index: the other's right list for a forward left
     * match, its left list for a reversed one. This contig's list is cleared after each check,
     * matched or not, so the partner's later back-check fails and each pair yields one MergeStep.
     * A circular self-overlap works the same way: the left check passes against the right list,
     * and the right check then finds the left list empty.
     */
    private static List<MergeStep> collectMerges(List<ContigInfo> infos) {
        List<MergeStep> merges = new ArrayList<MergeStep>();
        for (int i = 0; i < infos.size(); i++) {
            ContigInfo info = infos.get(i);
            if (info.leftOverlaps.size() == 1) {
                Overlap overlap = info.leftOverlaps.get(0);
                ContigInfo other = infos.get(overlap.contigNumber);
                List<Overlap> backOverlaps = overlap.reverseOtherContig ? other.leftOverlaps : other.rightOverlaps;
                if (backOverlaps.size() == 1 && backOverlaps.get(0).contigNumber == i) {
                    merges.add(new MergeStep(info.contig, other.contig, false, overlap.reverseOtherContig, overlap.overlapLength));
                }
                info.leftOverlaps.clear();
            }
            if (info.rightOverlaps.size() == 1) {
                Overlap overlap = info.rightOverlaps.get(0);
                ContigInfo other = infos.get(overlap.contigNumber);
                List<Overlap> backOverlaps = overlap.reverseOtherContig ? other.rightOverlaps : other.leftOverlaps;
                if (backOverlaps.size() == 1 && backOverlaps.get(0).contigNumber == i) {
                    merges.add(new MergeStep(info.contig, other.contig, true, overlap.reverseOtherContig, overlap.overlapLength));
                }
                info.rightOverlaps.clear();
            }
        }
        return merges;
    }

    private static void applyMerge(Assembly assembly, List<MergeStep> merges, int i) throws DocumentOperationException {
        MergeStep step = merges.get(i);
        Contig first = step.first;
        Contig second = step.second;

        // For example, a 5000-base circular contig whose ends overlap by 200 is trimmed with 4800.
        if (first == second) {
            // Circular alignment
            // We ignore whether reverse is true here: a self-alignment in reverse also implies an alignment in forward
            first.trim(assembly, first.getLength() - step.overlapLength);
            return;
        }

        int gap;
        // Compute gap
        if (step.fromStart) {
            gap = first.getLength() - step.overlapLength;
        } else {
            gap = -(second.getLength() - step.overlapLength);
        }

        // Perform merge
        long startTime = System.currentTimeMillis();
        if (!first.merge(assembly, second, gap, step.reverse)) {
            throw new IllegalStateException();
        }
        assembly.timing.mergeTimeMillis += System.currentTimeMillis() - startTime;
        assembly.timing.mergeCount++;
        // After the merge, first holds both contigs and second leaves the assembly.
        assembly.removeContig(second.index);

        // Update the list of merges to reflect the new arrangement
        for (int j = i+1; j < merges.size(); j++) {
            MergeStep jstep = merges.get(j);
            if (jstep.second == second) {
                jstep.second = first;
                if (step.reverse) {
                    jstep.reverse = !jstep.reverse;
                }
            } else if (jstep.first == second) {
                jstep.first = first;
                if (step.reverse) {
                    jstep.reverse = !jstep.reverse;
                    jstep.fromStart = !jstep.fromStart;
                }
            }
        }
    }
}
