/*
 * Joins contigs whose ends overlap without ambiguity, and repeats passes until a pass merges
 * nothing. Each pass selects the non-circular contigs and computes each one's end flanks once in a
 * ContigNode. It then records every end match above a small length in both orientations and trims
 * each end's list to one clear winner. Ends whose winners point at each other become MergePairs,
 * which are merged in order into the first contig of each pair. Once the state is finished, a
 * contig may also match its own other end, which sets an overhang instead of merging.
 */
package com.nordedex.plugins.fastAssembler;

import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;

import java.util.ArrayList;
import java.util.List;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

import unnamed.DebugLog;

public class ContigMerger {
  public static void mergeContigs(AssemblyState state, ProgressListener progress) throws DocumentOperationException {
    if (AssemblerSettings.skipContigMerging) return;

    for (;;) {
      // Each pass gets four fifths of the remaining progress range, and beginNextSubtask moves
      // into the last fifth, which the next iteration splits again, so no pass count is needed up
      // front.
      CompositeProgressListener merging = new CompositeProgressListener(progress, new double[] { 4, 1 });
      progress = merging;
      // The loop ends when a pass merges no pairs, including when selectContigs declines to run a
      // pass.
      boolean isMore = mergePass(state, merging);
      if (!isMore) break;
      merging.beginNextSubtask();
    }
  }

  /**
   * Returns true only if at least one pair was merged; progress is weighted 10 for building nodes,
   * 50 for overlap search and 40 for applying merges.
   */
  private static boolean mergePass(AssemblyState state, ProgressListener progress) throws DocumentOperationException {
    List<Contig> contigs = selectContigs(state);
    if (contigs == null)
      return false;
    CompositeProgressListener passProgress = new CompositeProgressListener(progress, new double[] { 10, 50, 40 });

    List<ContigNode> contigNodes = new ArrayList<ContigNode>();
    int contigNumber;
    for (contigNumber = 0; contigNumber < contigs.size(); ++contigNumber) {
      if (passProgress.setProgress(contigNumber, contigs.size()))
        throw new DocumentOperationException.Canceled();
      Contig contig = contigs.get(contigNumber);
      contigNodes.add(new ContigNode(contig));
    }

    passProgress.beginNextSubtask();

    findOverlaps(state, passProgress, contigNodes);

    passProgress.beginNextSubtask();

    // The round count is the minimum length a sole winning overlap must reach, so it rises as more
    // contigs compete.
    int rounds = roundCount(contigs);
    for (ContigNode contigNode : contigNodes) {
      contigNode.keepBestOverlap(contigNode.rightOverlaps, rounds);
      contigNode.keepBestOverlap(contigNode.leftOverlaps, rounds);
    }

    List<MergePair> mergePairs = buildMergePairs(contigNodes);

    // Pairs must be applied in list order, because applyMerge rewrites the pairs after index i to
    // point at surviving contigs.
    for (int i = 0; i < mergePairs.size(); ++i) {
      if (passProgress.setProgress(i, mergePairs.size()))
        throw new DocumentOperationException.Canceled();
      applyMerge(state, mergePairs, i);
    }
    if (mergePairs.size() > 0)
      DebugLog.log("Final merged " + mergePairs.size() + " contig pairs");

    return mergePairs.size() > 0;
  }

  // roughly log4 of 100 times the number of ordered contig pairs; used as the minimum accepted overlap length
  private static int roundCount(List<Contig> contigs) {
    int rounds = 0;
    // With three contigs, work starts at 600 and falls through 150, 37, 9, 2 and 0, giving five
    // rounds; with one contig, work is 0, rounds is 0 and no overlap is rejected for length.
    int work = 100 * (contigs.size() * (contigs.size() - 1));
    while (work > 1) {
      ++rounds;
      work /= 4;
    }

    return rounds;
  }
  /**
   * Returns null to skip the pass: when no contig qualifies, when more than 1001 contigs qualify,
   * or when the state is unfinished and fewer than two qualify.
   */
  private static List<Contig> selectContigs(AssemblyState state) {
    int minLength = 0;
    int maxContigs;
    for (Contig contig : state.contigs) {
      if (contig.isCircular())
        continue;
      if (contig.getLength() <= minLength)
        continue;
      minLength = contig.getLength();
    }

    // With at most 100 contigs and a longest non-circular contig of 800, the cutoff is 1, so only
    // the 30-base floor applies; with 200 contigs, only contigs longer than 1000 take part.
    if (state.contigs.size() <= 100
      && minLength <= 1000
      )
      minLength = 1;
    else
      minLength = 1000;
    maxContigs = 1000;

    List<Contig> contigs = new ArrayList<Contig>();
    for (Contig contig : state.contigs) {
      if (contig.isCircular())
        continue;
      if (contig.getLength() <= minLength)
        continue;
      if (contig.getLength() <= 30)
        continue;
      // Checked before adding, so the list may reach 1001 entries before the next qualifying
      // contig aborts the pass.
      if (contigs.size() > maxContigs)
        return null;
      contigs.add(contig);
    }
    if (contigs.size() < 1)
      return null;
    // A finished state lets a single contig through so that it can be tested against itself for a
    // circular overlap.
    if (!state.finished && contigs.size() < 2)
      return null;
    return contigs;
  }

  /**
   * Compares every node against every other node in both orientations. Matches are stored on
   * testNode with the index of the other node in the list, so the lists must not be reordered
   * before buildMergePairs.
   */
  private static void findOverlaps(AssemblyState state, ProgressListener progress, List<ContigNode> contigs) throws DocumentOperationException.Canceled {
    int i;
    int minOverlap = 3;
    for (i = 0; i < contigs.size(); ++i) {
      if (progress.setProgress(i, contigs.size()))
        throw new DocumentOperationException.Canceled();

      ContigNode testNode = contigs.get(i);
      for (int j = 0; j < contigs.size(); ++j) {
        ContigNode againstNode = contigs.get(j);

        // A node is compared with itself only once the state is finished.
        if (testNode != againstNode || state.finished) {
          // Same-orientation matches: endSignature against the other node's startKey goes to
          // leftOverlaps, and startSignature against endKey goes to rightOverlaps.
          int overlap = OverlapFinder.overlapLength(0, testNode.endSignature, againstNode.startKey);
          if (overlap > minOverlap)
            testNode.leftOverlaps.add(new Overlap(j, overlap, false));

          overlap = OverlapFinder.overlapLength(0, testNode.startSignature, againstNode.endKey);
          if (overlap >= minOverlap)
            testNode.rightOverlaps.add(new Overlap(j, overlap, false));


          // For a self comparison only the same-orientation checks apply; matching a contig
          // against its own reverse is skipped.
          if (testNode == againstNode) continue;

          // Reverse-orientation matches compare end with end and start with start, and are flagged
          // so that the merge reverses the other contig.
          overlap = OverlapFinder.overlapLength(0, testNode.endSignature, againstNode.endKey);
          if (overlap > minOverlap)
            testNode.leftOverlaps.add(new Overlap(j, overlap, true));

          overlap = OverlapFinder.overlapLength(0, testNode.startSignature, againstNode.startKey);
          if (overlap >= minOverlap)
            testNode.rightOverlaps.add(new Overlap(j, overlap, true));
        }
      }
    }
  }

  /**
   * Builds a pair only when an end's single remaining overlap is matched by a single overlap on
   * the other contig that points back to index i.
   */
  private static List<MergePair> buildMergePairs(List<ContigNode> contigs) {
    List<MergePair> mergePairs = new ArrayList<MergePair>();
    int i;
    for (i = 0; i < contigs.size(); ++i) { // pair up contig ends whose single remaining overlap is mutual
      ContigNode contig = contigs.get(i);
      if (contig.rightOverlaps.size() == 1) {
        Overlap overlap = contig.rightOverlaps.get(0);
        ContigNode otherContig = contigs.get(overlap.contigNumber);
        // A reversed match lands on the same-named side of the other contig; a plain match lands
        // on the opposite side.
        List<Overlap> otherOverlaps = overlap.reverseOtherContig ? otherContig.rightOverlaps : otherContig.leftOverlaps;
        if (otherOverlaps.size() == 1 && otherOverlaps.get(0).contigNumber == i) {
          // When the overlap points to the contig itself, first and second are the same object,
          // which applyMerge treats as a circular overhang.
          mergePairs.add(new MergePair(contig.contig, otherContig.contig, false, overlap.reverseOtherContig, overlap.overlapLength));
        }
        // Clearing after the check stops the partner, visited later, from finding a size-one list
        // here and adding the same pair a second time.
        contig.rightOverlaps.clear();
      }
      if (contig.leftOverlaps.size() == 1) {
        Overlap overlap = contig.leftOverlaps.get(0);
        ContigNode otherContig = contigs.get(overlap.contigNumber);
        List<Overlap> otherOverlaps = overlap.reverseOtherContig ? otherContig.leftOverlaps : otherContig.rightOverlaps;
        if (otherOverlaps.size() == 1 && otherOverlaps.get(0).contigNumber == i) {
          mergePairs.add(new MergePair(contig.contig, otherContig.contig, true, overlap.reverseOtherContig, overlap.overlapLength));
        }
        contig.leftOverlaps.clear();
      }
    }
    return mergePairs;
  }

  /**
   * Merges pair i and then redirects every later pair that still names the absorbed contig.
   */
  private static void applyMerge(AssemblyState state, List<MergePair> mergePairs, int i) throws DocumentOperationException {
    MergePair mergePair = mergePairs.get(i);
    Contig firstContig = mergePair.first;
    Contig secondContig = mergePair.second;
    // For a self pair, length minus overlap becomes the overhang; for example, 500 with an overlap
    // of 40 gives 460.
    if (firstContig == secondContig) {
      firstContig.setOverhang(state, firstContig.getLength() - mergePair.overlap);
      return;
    }

    int offset;
    // With a first contig of 500, a second of 300 and an overlap of 50, a left-side pair places
    // the second at 450, and a right-side pair places it at -250, before the first.
    if (mergePair.fromEnd)
      offset = firstContig.getLength() - mergePair.overlap;
    else
      offset = -(secondContig.getLength() - mergePair.overlap);

    long start = System.currentTimeMillis();
    // A refused merge throws, since the later pairs have already been planned on the assumption
    // that it succeeds.
    if (!firstContig.mergeContig(state, secondContig, offset, mergePair.reversed))
      throw new IllegalStateException();
    state.stats.mergeTimeMillis += System.currentTimeMillis() - start;
    ++state.stats.mergeCount;
    state.removeContig(secondContig.contigIndex);

    // If the absorbed contig was reversed into the survivor, any later pair involving it must flip
    // orientation too; where it was the first contig, its left and right ends also swap, so
    // fromEnd flips.
    for (int j = i + 1; j < mergePairs.size(); ++j) {
      MergePair testPair = mergePairs.get(j);
      if (testPair.second == secondContig) {
        testPair.second = firstContig;
        if (mergePair.reversed)
          testPair.reversed = !testPair.reversed;
      } else if (testPair.first == secondContig) {
        testPair.first = firstContig;
        if (mergePair.reversed) {
          testPair.reversed = !testPair.reversed;
          testPair.fromEnd = !testPair.fromEnd;
        }
      }
    }
  }

  /**
   * Fields stay mutable because applyMerge redirects and reorients the pairs that come later in
   * the list.
   */
  private static class MergePair {
    Contig first;
    Contig second;
    boolean fromEnd;
    boolean reversed;
    int overlap;

    private MergePair(Contig first, Contig second, boolean fromEnd, boolean reversed, int overlap) {
      this.first = first;
      this.second = second;
      this.fromEnd = fromEnd;
      this.reversed = reversed;
      this.overlap = overlap;
    }
  }

  /**
   * contigNumber indexes the current pass's node list, and reverseOtherContig marks an end-to-end
   * or start-to-start match.
   */
  private static class Overlap {
    int contigNumber;
    int overlapLength;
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
   * Holds one contig's flank strings, computed once so that the quadratic overlap search does not
   * rebuild them, plus the candidate overlaps found for each side.
   */
  private static class ContigNode {
    Contig contig;
    String startKey;
    String endKey;
    String startSignature;
    String endSignature;
    private List<Overlap> leftOverlaps = new ArrayList<Overlap>();
    private List<Overlap> rightOverlaps = new ArrayList<Overlap>();
    private ContigNode(Contig contig) {
      this.contig = contig;
      this.startKey = OverlapFinder.contigLeftFlank(contig, true);
      this.endKey = OverlapFinder.contigLeftFlank(contig, false);
      this.startSignature = OverlapFinder.contigRightFlank(contig, false);
      this.endSignature = OverlapFinder.contigRightFlank(contig, true);
    }
    /**
     * Leaves the list empty or holding one winner; it is empty when the list was empty, when the
     * winner is shorter than rounds, or when a rival comes within four of it.
     */
    private void keepBestOverlap(List<Overlap> overlaps, int rounds) {
      if (overlaps.size() < 1) return;
      Overlap bestOverlap = null;
      for (Overlap overlap : overlaps) {
        // Ties keep the first longest overlap found, but an equal-length rival then makes the end
        // ambiguous anyway.
        if (bestOverlap != null && overlap.overlapLength <= bestOverlap.overlapLength)
          continue;
        bestOverlap = overlap;
      }
      if (bestOverlap == null) throw new IllegalStateException();

      int bestLength = bestOverlap.overlapLength;
      for (Overlap overlap : overlaps) {
        if (overlap == bestOverlap) continue;
        // With a best of 20, a rival of 16 or more clears the list, while a rival of 15 is
        // ignored.
        if (overlap.overlapLength < bestLength - 4)
          continue;
        // another overlap is nearly as long, so this end is ambiguous
        overlaps.clear();
        return;
      }
      overlaps.clear();
      if (bestOverlap.overlapLength >= rounds)
        overlaps.add(bestOverlap);
    }
  }
}
