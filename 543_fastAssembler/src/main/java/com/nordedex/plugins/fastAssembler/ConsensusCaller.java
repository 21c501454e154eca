/*
 * Calls a consensus base for each column of a contig from weighted base counts and, when asked,
 * edits the reads' gaps so the alignment tightens. callConsensusPass walks columns with the
 * context's shared ColumnIterator. It takes counts from the contig's cached count arrays or sums
 * context.weightAt over the reads in that column. It may then delete an all-gap column, collapse a
 * cluster of nearby gaps, or slide a read's gap run so the next base joins the column's majority,
 * revisiting the column after each edit. callConsensusBase records the chosen base in
 * contig.consensus, and shouldReverseOrientation votes on a contig's orientation from its reads.
 */
package com.nordedex.plugins.fastAssembler;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentType;

import java.util.List;

import unnamed.Log;

public class ConsensusCaller {
    /**
     * Passed by AssemblyContext.addContig when a new contig's consensus is called.
     */
    public static boolean useForwardPass = true;
    /**
     * Gates both kinds of gap edit in callConsensusPass: removing all-gap columns and collapsing
     * nearby gaps.
     */
    public static boolean useGapInsertion = true;
    /**
     * Window for the nearby-gap search. Neighbour counts are summed for offsets 1 to radius-1,
     * while each read is checked for a gap at offsets 0 to radius.
     */
    public static int gapSearchRadius = 3;

    public static void callConsensusPass(Contig contig, AssemblyContext context, int start, int end, boolean insertGaps, boolean useCache, boolean pleaseDontInsertGaps) {
        // Without gap edits, a cached contig read with useCache has nothing to recompute, so the
        // pass returns at once.
        if (!insertGaps) {
            if (contig.cached && useCache) return;
        }
        // Makes sure the per-column arrays cover the contig before any column is indexed.
        ContigStorage.ensureCapacity(contig);

        ColumnIterator it = context.columns;
        boolean areWeDoneYet = false;
        boolean conflictsFound;
        // ki is the walking direction. The forward pass (ki = 1) always runs. A backward pass (ki
        // = -1) runs only when areWeDoneYet is true and the forward pass set conflictsFound,
        // because the loop test and the return after the inner loop both require that.
        for (int ki = 1; ki >= (areWeDoneYet ? -1 : 1); ki -= 2) {
            conflictsFound = false;
            it.reset(contig, start, end, ki);
            int lastGapCheckPosition = Integer.MIN_VALUE;
            int maxGapsFound = 0;

            // The loop test depends on direction: index climbs to it.last() when forward and falls
            // to it.last() when backward.
            for (int index = it.first(); ki == 1 && index <= it.last() || ki == -1 && index >= it.last(); index += ki) {
                // i is the column's slot in the contig's per-column arrays, which start at
                // contig.start.
                int i = index - contig.start;
                boolean inited = false;
                int acount = 0;
                int ccount = 0;
                int tcount = 0;
                int gcount = 0;
                int dcount = 0;
                int total = 0;
                // Counts are weighted sums, not read counts. A base other than A, C, G, T or '-'
                // adds to total but to no letter count.
                if (contig.cached && useCache) {
                    acount = contig.countA[i];
                    ccount = contig.countC[i];
                    gcount = contig.countG[i];
                    tcount = contig.countT[i];
                    dcount = contig.countGap[i];
                    total = contig.countTotal[i];
                }
                else {
                    inited = true;
                    it.moveTo(index);
                    // Only reads whose span covers this column contribute, even though the
                    // iterator may hold others.
                    for (int si = 0; si < it.size(); si++) {
                        ReadSequence seq = it.readAt(si);
                        if (index >= seq.getStart() && index <= seq.getEnd()) {
                            byte[] bases = context.settings.getBases(seq.documentIndex);
                            byte ch = seq.baseAt(bases, index);
                            int weight = context.weightAt(seq, index);
                            total += weight;
                            if (ch == 'G') {
                                gcount += weight;
                            }
                            else if (ch == 'T') {
                                tcount += weight;
                            }
                            else if (ch == 'C') {
                                ccount += weight;
                            }
                            else if (ch == 'A') {
                                acount += weight;
                            }
                            else if (ch == '-') {
                                dcount += weight;
                            }
                        }
                    }
                    // A cached contig has its counts rewritten even when useCache is false, so
                    // later cached reads see fresh values.
                    if (contig.cached) {
                        contig.countTotal[i] = total;
                        contig.countA[i] = acount;
                        contig.countC[i] = ccount;
                        contig.countG[i] = gcount;
                        contig.countT[i] = tcount;
                        contig.countGap[i] = dcount;
                    }
                }

                byte consensusBase = callConsensusBase(contig, index, acount, ccount, gcount, tcount, dcount, total);
                // A column where all weight is gap is deleted. This includes a column no read
                // covers, since then dcount and total are both 0.
                if (dcount == total && ConsensusCaller.useGapInsertion && insertGaps) {
                    if (!inited) it.moveTo(index);
                    int length = 1;
                    int contigPosition = contig.cached ? index : it.last();
                    ContigStorage.columnsShifted(contig, contigPosition);
                    // Each read covering the column loses its gap there. Reads starting beyond the
                    // column move one column left, and reads ending before it are untouched.
                    for (int i1 = 0; i1 < contig.readCount; i1++) {
                        ReadSequence sequence = contig.reads[i1];
                        if (sequence.getEnd() >= index) {
                            if (sequence.getStart() <= index) {
                                int j = index - sequence.getStart();
                                int k = sequence.gaps.gapIndexAt(j);
                                if (!sequence.gaps.isGap(j)) {
                                    Log.debug("not a gap in sequence " + sequence.documentIndex + " " + sequence.getStart() + " -> " + sequence.getEnd());
                                    Log.debug("gaps=" + sequence.gaps);
                                    Log.debug("index=" + index);
                                }
                                sequence.refresh();
                                sequence.gaps = sequence.gaps.removeGap(k);
                                sequence.refresh();
                            }
                            else {
                                sequence.offset--;
                            }
                        }
                    }
                    it.commit();
                    // The next column has slid into this index, so stepping back makes the loop
                    // visit the same index again.
                    index -= ki;
                }
                else {
                    // More than a fifth of the weight is gap, so nearby columns are checked for
                    // enough gaps to collapse one column. For example, with total 30 and dcount 7
                    // (over 6), the neighbours must raise ngaps above 10.
                    if (dcount > total / 5 && ConsensusCaller.useGapInsertion && insertGaps && contig.cached && useCache) { // check for a big gap nearby
                        int maxd = ConsensusCaller.gapSearchRadius;
                        int ngaps = dcount;
                        for (int i1 = 1; i1 < maxd; i1++) {
                            // Only neighbours strictly inside the contig's min and max positions
                            // are summed, and the search stops early once the third is passed.
                            if (index - i1 > contig.minPosition) {
                                ngaps += contig.countGap[index - i1 - contig.start];
                            }
                            if (index + i1 < contig.maxPosition) {
                                ngaps += contig.countGap[index + i1 - contig.start];
                            }
                            if (ngaps > total / 3) {
                                break;
                            }
                        }

                        if (ngaps > total / 3) {
                            if (!inited) it.moveTo(index);
                            inited = true;
                            boolean ok = true;
                            // The collapse goes ahead only if every iterator read spanning
                            // index-maxd to index+maxd has a gap within maxd of this column; one
                            // read without a gap cancels it.
                            for (int i1 = 0; i1 < it.size(); i1++) {
                                ReadSequence s = it.readAt(i1);
                                if (s.getEnd() >= index + maxd && s.getStart() <= index - maxd) {
                                    int j = index - s.getStart();
                                    boolean found = false;
                                    for (int k = 0; k <= maxd; k++) {
                                        if (s.gaps.isGap(j + k) || s.gaps.isGap(j - k)) {
                                            found = true;
                                            break;
                                        }
                                    }
                                    if (!found) {
                                        ok = false;
                                        break;
                                    }
                                }
                            }
                            if (ok) {
                                // The same rule is checked again over all of the contig's reads,
                                // and a spanning read without a nearby gap throws
                                // IllegalStateException.
                                for (int i1 = 0; i1 < contig.readCount; i1++) {
                                    ReadSequence s = contig.reads[i1];
                                    if (s.getEnd() >= index + maxd && s.getStart() <= index - maxd) {
                                        int j = index - s.getStart();
                                        boolean found = false;
                                        for (int k = 0; k <= maxd; k++) {
                                            if (s.gaps.isGap(j + k) || s.gaps.isGap(j - k)) {
                                                found = true;
                                                break;
                                            }
                                        }
                                        if (!found) {
                                            Log.debug("No gap for sequence " + s.documentIndex + " at " + s.getStart() + " -> " + s.getEnd());
                                            it.dump();
                                            throw new IllegalStateException();
                                        }
                                    }
                                }
                                // For each read reaching this column, the nearest option within
                                // maxd is used, checked in this order for each k: the read's start
                                // edge, its end edge, a gap to the right, then a gap to the left.
                                // The read's cached column counts move one column with it.
                                for (int i1 = 0; i1 < contig.readCount; i1++) {
                                    ReadSequence s = contig.reads[i1];
                                    if (s.getEnd() >= index) {
                                        if (s.getStart() <= index) {
                                            int j = index - s.getStart();
                                            boolean found = false;
                                            for (int k = 0; k <= maxd; k++) {
                                                // The read starts within k columns: its bases from
                                                // here back to its start move one column left, and
                                                // the contig grows left if the read sat on its edge.
                                                if (index - k < s.getStart()) {
                                                    // add bases to start
                                                    if (s.getStart() == contig.minPosition) {
                                                        contig.minPosition--;
                                                        ContigStorage.ensureCapacity(contig);
                                                    }
                                                    for (int b = 0; b < k; b++) {
                                                        contig.updateBase(context, s, index - b, index - b, false);
                                                        contig.updateBase(context, s, index - b, index - b - 1, true);
                                                    }
                                                    s.offset--;
                                                    found = true;
                                                    break;
                                                }

                                                // The read ends within k columns: its bases move one
                                                // column right, and the contig grows right if the
                                                // read sat on its edge.
                                                if (index + k > s.getEnd()) {
                                                    if (s.getEnd() == contig.maxPosition) {
                                                        contig.maxPosition++;
                                                        ContigStorage.ensureCapacity(contig);
                                                    }
                                                    for (int b = 0; b < k; b++) {
                                                        contig.updateBase(context, s, index + b, index + b, false);
                                                        contig.updateBase(context, s, index + b, index + b + 1, true);
                                                    }
                                                    found = true;
                                                    break;
                                                }

                                                // With a gap k columns right, the k bases before it
                                                // move one column right, the gap's count is removed
                                                // and the gap is deleted. When k is 0 only the gap
                                                // at this column is deleted.
                                                if (s.gaps.isGap(j + k)) {
                                                    for (int b = 0; b < k; b++) {
                                                        contig.updateBase(context, s, index + b, index + b, false);
                                                        contig.updateBase(context, s, index + b, index + b + 1, true);
                                                    }
                                                    contig.updateBase(context, s, index + k, index + k, false);
                                                    s.refresh();
                                                    s.gaps = s.gaps.removeGap(s.gaps.gapIndexAt(j + k));
                                                    s.refresh();
                                                    found = true;
                                                    break;
                                                }
                                                if (s.gaps.isGap(j - k)) {
                                                    for (int b = 0; b < k; b++) {
                                                        contig.updateBase(context, s, index - b, index - b, false);
                                                        contig.updateBase(context, s, index - b, index - b - 1, true);
                                                    }
                                                    contig.updateBase(context, s, index - k, index - k, false);
                                                    s.gaps = s.gaps.removeGap(s.gaps.gapIndexAt(j - k));
                                                    s.refresh();
                                                    found = true;
                                                    break;
                                                }
                                            }
                                            // A read covering the column with no usable edge or
                                            // gap within maxd is treated as an inconsistent state.
                                            if (!found) {
                                                throw new IllegalStateException();
                                            }
                                        }
                                        else {
                                            // A read starting beyond the column is moved one
                                            // column left, and the contig's left bound grows if
                                            // the read was at its edge.
                                            if (s.getStart() == contig.minPosition) {
                                                contig.minPosition--;
                                                ContigStorage.ensureCapacity(contig);
                                            }
                                            //Adding leading base
                                            s.offset--;
                                        }
                                    }
                                }
                                ContigStorage.columnsShifted(contig, index);
                                it.commit();
                                // The column is revisited after the collapse, and the continue
                                // skips the base choice below.
                                index -= ki;
                                continue;
                            }
                        }
                    }

                    // find the most frequent base
                    int bestCount = 0;
                    byte bestBase = 0;
                    // Ties keep the earlier letter in the order A, T, G, C, because each test uses
                    // a strict greater-than.
                    if (acount > bestCount) {
                        bestBase = 'A';
                        bestCount = acount;
                    }
                    if (tcount > bestCount) {
                        bestBase = 'T';
                        bestCount = tcount;
                    }
                    if (gcount > bestCount) {
                        bestBase = 'G';
                        bestCount = gcount;
                    }
                    if (ccount > bestCount) {
                        bestBase = 'C';
                        bestCount = ccount;
                    }

                    // A column mixing gaps and bases may have its gap runs slid toward the
                    // majority base. pleaseDontInsertGaps limits this to columns where the gaps
                    // are outweighed by the majority base.
                    if (dcount > 0 && bestCount > 0 && insertGaps && (!pleaseDontInsertGaps || dcount < bestCount)) {
                        boolean didSomething = false;
                        if (!inited) it.moveTo(index);
                        inited = true;
                        for (int i1 = 0; i1 < it.size(); i1++) {
                            ReadSequence s = it.readAt(i1);
                            // Reads whose last column is this index are skipped.
                            if (index >= s.getStart() && index <= s.getEnd() - 1) {
                                byte[] bases = context.settings.getBases(s.documentIndex);
                                if (s.baseAt(bases, index) == '-') {
                                    // Walks past the run of consecutive gaps in the pass direction
                                    // to the first non-gap position, pos.
                                    int pos = index + ki;
                                    while (pos >= s.getStart() && pos <= s.getEnd() && s.baseAt(bases, pos) == '-') {
                                        pos += ki;
                                    }
                                    byte nextBase = s.baseAt(bases, pos);
                                    // Only a read whose next base matches the majority base is
                                    // changed. dist is negative on a backward pass, for example -2
                                    // for pos 8 and index 10.
                                    if (nextBase == bestBase) {
                                        int dist = pos - index;
                                        boolean changeLeftEdge = false;
                                        // The read's counts are removed from every column from
                                        // index to pos before its gaps change, and re-added
                                        // afterwards.
                                        if (contig.cached) {
                                            for (int i2 = index; i2 <= pos; i2++) {
                                                contig.updateColumn(context, s, i2, false);
                                            }
                                        }
                                        s.refresh();
                                        if (ki == 1) {
                                            // When the base after the run is the read's end (or
                                            // its start on a backward pass), trimGaps is used
                                            // instead of a shift, and only this column's counts
                                            // are re-added.
                                            if (s.getEnd() == pos) {
                                                changeLeftEdge = true;
                                                s.gaps = s.gaps.trimGaps(s.length - 1, dist);
                                            }
                                            else {
                                                s.gaps = s.gaps.shiftGapForward(index - s.getStart(), dist);
                                            }
                                        }
                                        else {
                                            if (s.getStart() == pos) {
                                                changeLeftEdge = true;
                                                s.gaps = s.gaps.trimGaps(1, dist);
                                            }
                                            else {
                                                s.gaps = s.gaps.shiftGapBackward(index - s.getStart(), dist);
                                            }
                                        }
                                        s.refresh();
                                        if (contig.cached) {
                                            contig.updateColumn(context, s, index, true);
                                            if (!changeLeftEdge) {
                                                for (int i2 = index + 1; i2 <= pos; i2++) {
                                                    contig.updateColumn(context, s, i2, true);
                                                }
                                            }
                                        }
                                        s.refresh();

                                        didSomething = true;
                                        // The iterator jumps to pos, past the run this read just
                                        // moved.
                                        it.skipTo(pos);
                                    }
                                    else if (ki == 1 && !conflictsFound) {
                                        if (areWeDoneYet) {
                                            int leftPos = index - 1;
                                            while (leftPos >= s.getStart() && leftPos <= s.getEnd() && s.baseAt(bases, pos) == '-') {
                                                leftPos--;
                                            }
                                            if (s.baseAt(bases, leftPos) == bestBase) {
                                                conflictsFound = true; //never reach here
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        if (didSomething) {
                            // Any slid gap run changes this column, so it is counted again.
                            index -= ki; // do this column again
                        }
                    }
                    else if (consensusBase == '-' && useForwardPass) { // no action for a gap consensus
                    }
                }
            }

            if (ki != 1 || !conflictsFound) {
                return;
            }
            start = it.last();
            end = it.first();
        }
    }

    /**
     * Uses the cached count arrays, so the contig's counts must already be filled for this index.
     */
    public static byte callConsensusAt(Contig contig, int index) {
        int i = index - contig.start;
        return callConsensusBase(contig, index, contig.countA[i], contig.countC[i], contig.countG[i], contig.countT[i], contig.countGap[i], contig.countTotal[i]);
    }

    /**
     * Picks the heaviest of A, C, G, T and gap, with ties going to the earlier in that order. A
     * pick that is not a strict majority must beat half the non-gap weight or it becomes N. For
     * A=4, C=3, gap=3, total 10, the threshold is (10-3)/2 = 3, so A stands. For gap=4, A=3, C=3,
     * second best is A, and 3 is not above 3, so the result is N. A column with total 0 yields N.
     */
    public static byte callConsensusBase(Contig contig, int index, int acount, int ccount, int gcount, int tcount, int dcount, int total) {
        byte bestBase;
        int i = index - contig.start;

        int bestCount = 0;
        bestBase = 0;
        if (acount > bestCount) {
            bestBase = 'A';
            bestCount = acount;
        }
        if (ccount > bestCount) {
            bestBase = 'C';
            bestCount = ccount;
        }
        if (gcount > bestCount) {
            bestBase = 'G';
            bestCount = gcount;
        }
        if (tcount > bestCount) {
            bestBase = 'T';
            bestCount = tcount;
        }
        if (dcount > bestCount) {
            bestBase = '-';
            bestCount = dcount;
        }

        // mask the consensus base if neither best or second best row is a majority of all bases
        int secondBestCount = 0;
        byte secondBestBase = 0;
        if (bestBase != 'A' && acount > secondBestCount) {
            secondBestCount = acount;
            secondBestBase = 'A';
        }
        if (bestBase != 'C' && ccount > secondBestCount) {
            secondBestCount = ccount;
            secondBestBase = 'C';
        }
        if (bestBase != 'G' && gcount > secondBestCount) {
            secondBestCount = gcount;
            secondBestBase = 'G';
        }
        if (bestBase != 'T' && tcount > secondBestCount) {
            secondBestCount = tcount;
            secondBestBase = 'T';
        }
        if (bestBase != '-' && dcount > secondBestCount) {
            secondBestCount = dcount;
            secondBestBase = '-';
        }

        // A best count over half the total is kept as is, whether base or gap.
        if (bestCount <= total / 2) {
            int threshold = (total - dcount) / 2;
            if (bestBase == '-') {
                if (secondBestCount > threshold) {
                    bestBase = secondBestBase;
                }
                else {
                    bestBase = 'N';
                }
            }
            else {
                if (bestCount <= threshold) {
                    bestBase = 'N';
                }
            }
        }

        // The call is also stored in the contig's consensus array, so callers need not store the
        // return value.
        contig.consensus[i] = (byte) bestBase;
        return (byte) bestBase;
    }

    /**
     * Returns true when most reads are forward. Reads whose referenced document is a sequence with
     * an isForwardRead field vote first, counting whether that field matches the read's
     * orientation; referencedSequences is looked up by each read's documentIndex.
     */
    public static boolean shouldReverseOrientation(Contig contig, List<SequenceAlignmentDocument.ReferencedSequence> referencedSequences) {
        int forwardCount = 0;

        int referencedCount = 0;
        int referencedForwardCount = 0;

        long total = 0;
        int gaps = 0;
        for (int index = 0; index < contig.readCount; index++) {
            ReadSequence seq = contig.reads[index];
            if (referencedSequences != null) {
                SequenceAlignmentDocument.ReferencedSequence referencedSequence = referencedSequences.get(seq.documentIndex);
                if (referencedSequence != null) {
                    AnnotatedPluginDocument doc = referencedSequence.getReferencedDocument();
                    if (DocumentType.isSequence(doc)) {
                        Boolean isForwardRead = (Boolean) doc.getFieldValue("isForwardRead");
                        if (isForwardRead != null) {
                            referencedCount++;
                            if (isForwardRead == seq.forward) {
                                referencedForwardCount++;
                            }
                        }
                    }
                }
            }

            if (seq.forward) {
                forwardCount++;
            }
            total += seq.getLength();
            gaps += seq.getGapTotal();
        }

        if (referencedCount > 0) {
            // The referenced votes decide unless they tie exactly. For example, 3 votes with 2
            // matches gives 2 > 1, so true.
            if (referencedCount % 2 == 1 || referencedForwardCount != referencedCount / 2) {
                return (referencedForwardCount > referencedCount / 2);
            }
        }

        // When exactly half the reads are forward, as with 2 of 4, the result is whether total
        // read length exceeds total gaps. Otherwise a strict majority decides, so 3 of 5 gives
        // true.
        if (contig.readCount % 2 == 0 && forwardCount == contig.readCount / 2) {  // tie: compare total length with total gaps
            return total > gaps;
        }

        return forwardCount > contig.readCount / 2;

    }
}
