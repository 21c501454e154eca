/*
 * Computes a quality-weighted consensus for each column of a contig and, when editing is allowed,
 * realigns read gaps: it removes all-gap columns from the contig and its reads, and it shifts a
 * gap that faces the column's majority base so that base fills it. resolveGaps walks columns
 * between bounds set on the context's CacheLevels. It takes per-column counts from the contig's
 * cached arrays, or sums them from the reads and stores them back when the contig is cached.
 * chooseBase turns those counts into a consensus byte that it also writes to the contig, and
 * callBase reruns it from the cached counts alone. isMajorityReversed separately decides the
 * contig's orientation by voting over its reads.
 */
package com.nordedex.plugins.fastAssembler;

import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentType;

import java.util.List;

public class GapResolver {

    public static boolean gapMoveEnabled = true;
    /**
     * Global switch read on every resolveGaps call; when false, all-gap columns are left in place.
     */
    public static boolean gapInsertEnabled = true;

    /**
     * Columns are given in contig coordinates between start and end; with editContig false only
     * counts and consensus are computed. Edits change read gaps, read starts and the contig
     * itself, so columns are revisited after each edit.
     */
    public static void resolveGaps(Contig contig, AssemblyContext context, int start, int end, boolean editContig, boolean useCache) {
        // A read-only run over an already cached contig returns at once, leaving its stored counts
        // and consensus as they are.
        if(!editContig && contig.cached && useCache) return;
        ContigEditor.clear(contig);
        CacheLevels levels = context.levels; // for locating the reads at each position
        // When set, a backward pass follows the forward one and the column range may be refined
        boolean gapInsertVersion2 = false;
        // pass is the step direction, +1 forward then -1 backward; with gapInsertVersion2 false
        // the loop condition only admits pass 1, so a single forward pass runs.
        for(int pass = 1; pass >= (gapInsertVersion2 ? -1 : 1); pass -= 2) {
            boolean refineList = false;
            levels.setBounds(contig, start, end, pass); // work out the bounds of the columns affected and cache reads appropriately
            int counter = Integer.MIN_VALUE; // should never need to use this
            int cacheCounter = 0;
            // Columns run from levels.getLimit() toward levels.getPosition() inclusive; both
            // bounds are read again on every step, so edits that move the levels' position also
            // move where the walk stops.
            for(int columnIndex=levels.getLimit(); (pass == 1 && columnIndex <= levels.getPosition()) || (pass == -1 && columnIndex >= levels.getPosition()); columnIndex+=pass) {
                // Index into the contig's per-column arrays; e.g. offset 5 maps column 12 to slot
                // 7.
                int absolutePosition = columnIndex - contig.offset;
                // Add up the number of reads which support A,C,G,T, gap and total
                // If the contig has not been cached or useCache is false, compute them here
                // as we will need them later
                boolean levelsAdvanced = false;
                int countA = 0;
                int countC = 0;
                int countG = 0;
                int countT = 0;
                int countGap = 0;
                int total = 0;
                if (contig.cached && useCache) {
                    countA = contig.countA[absolutePosition];
                    countC = contig.countC[absolutePosition];
                    countG = contig.countG[absolutePosition];
                    countT = contig.countT[absolutePosition];
                    countGap = contig.countGap[absolutePosition];
                    total = contig.total[absolutePosition];
                } else {
                    // Records that levels already hold this column's reads, so the edit branches
                    // below don't advance them a second time.
                    levelsAdvanced = true;
                    levels.advance(columnIndex);
                    for (int handleIndex = 0; handleIndex < levels.getCount(); handleIndex++) {
                        ContigRead read = levels.get(handleIndex); {
                            if (!(columnIndex < read.getStart() || columnIndex > read.getEnd())) {
                                byte base = read.getBaseAt(context.sequences.getSequence(read.sequenceIndex), columnIndex); // get the base of the read at this column
                                int quality =  context.qualityAt(read, columnIndex);
                                // Every covering read adds its quality to total even when its base
                                // is not A, C, G, T or '-', so such bases dilute every share; e.g.
                                // qualities 30 on A, 20 on A and 10 on '-' give countA 50,
                                // countGap 10, total 60.
                                total += quality;
                                if (base == 'G') {
                                    countG += quality;
                                } else if(base == 'T') {
                                    countT += quality;
                                } else if(base == 'C') {
                                    countC += quality;
                                } else if(base == 'A') {
                                    countA += quality;
                                } else if(base == '-') {
                                    countGap+=quality;
                                }
                            }
                        }
                    }
                    // A cached contig keeps the freshly summed counts so callBase and later cached
                    // runs can read them without visiting reads.
                    if(contig.cached) {
                        contig.total[absolutePosition] = total;
                        contig.countA[absolutePosition] = countA;
                        contig.countC[absolutePosition] = countC;
                        contig.countG[absolutePosition] = countG;
                        contig.countT[absolutePosition] = countT;
                        contig.countGap[absolutePosition] = countGap;
                    }
                }

                // The consensus is computed and stored in contig.consensus even when the column is
                // about to be edited.
                byte consensus = chooseBase(contig,columnIndex,countA,countC,countG,countT,countGap, total);

                // Every unit of weight is a gap; a column with no covering weight (total 0) also
                // satisfies this test.
                if(countGap == total && gapInsertEnabled && editContig) { // This column is gaps. not sure if we should add or decrease the position
                    if(!levelsAdvanced) levels.advance(columnIndex);
                    boolean mustDecrement = true;
                    ContigEditor.insertGapAt(contig, contig.cached ? (columnIndex) : levels.getPosition());
                    int handleIndex = 0;
                    // sliding up
                    for(;handleIndex<contig.readCount;handleIndex++) {
                        ContigRead read = contig.reads[handleIndex];
                        // Reads ending before the column are untouched; reads covering it lose the
                        // gap at this column, and reads starting after it move one column left.
                        if(read.getEnd() >= columnIndex) {
                            if(read.getStart() <= columnIndex) {
                                int col = columnIndex-read.getStart();
                                // handleIndex is within the read, delete one gap but check we are actually on the gap.
                                int unpaddedPosition = read.gaps.getUnpaddedPosition(col);
                                // A non-gap here means the read disagrees with the column counts;
                                // it is only logged and the gap deletion still goes ahead.
                                if(!read.gaps.isGap(col)) {
                                    Logs.temp( "not a gap in sequence " + read.sequenceIndex + " " + read.getStart() + " -> " + read.getEnd());
                                    Logs.temp("gaps=" + read.gaps);
                                    Logs.temp("index=" + columnIndex);
                                }
                                read.gaps = read.gaps.deleteGap(unpaddedPosition);
                                read.checkGaps();
                            } else {
                                // the read is not there yet.
                                read.contigStart-=1;
                            }
                        }
                    }
                    levels.shift();
                    // After the shift the next column sits at this index, so stepping back makes
                    // the loop's increment revisit the same index.
                    columnIndex-=pass;
                } else {
                    // No gap base. But is there a read that has a gap here that is pretty sure to be wrong? If so then update
                    // the whole line.
                    int maximumBaseSupportedBySeveralReads = 0;
                    // Strict comparisons make ties go to the earlier letter in A, T, G, C order,
                    // which differs from chooseBase's A, C, G, T order; e.g. T 20 and G 20 pick T.
                    int base = 0;
                    if(countA > maximumBaseSupportedBySeveralReads) {
                        base = 'A';
                        maximumBaseSupportedBySeveralReads = countA;
                    }
                    if(countT > maximumBaseSupportedBySeveralReads) {
                        base = 'T';
                        maximumBaseSupportedBySeveralReads = countT;
                    }
                    if(countG > maximumBaseSupportedBySeveralReads) {
                        base = 'G';
                        maximumBaseSupportedBySeveralReads = countG;
                    }
                    if(countC > maximumBaseSupportedBySeveralReads) {
                        base = 'C';
                        maximumBaseSupportedBySeveralReads = countC;
                    }
                    // Only mixed columns qualify: some gap weight and some base weight, with edits
                    // allowed.
                    if(countGap > 0 && maximumBaseSupportedBySeveralReads > 0 && editContig) {
                        if(!levelsAdvanced) levels.advance(columnIndex);
                        boolean warrantsChange = false;
                        for (int handleIndex = 0; handleIndex < levels.getCount(); handleIndex++) {
                            ContigRead read = levels.get(handleIndex);
                            // Reads not covering the column, and each read's last column, are
                            // skipped, so on the forward pass there is always a next column to
                            // scan.
                            if (columnIndex < read.getStart() || columnIndex > read.getEnd() - 1) continue;
                            byte[] sequence = context.sequences.getSequence(read.sequenceIndex); // get the sequence of the read corresponding to this reference
                            if (read.getBaseAt(sequence, columnIndex) == '-') {
                                int insertionPoint = columnIndex + pass;

                                // Steps in the pass direction over consecutive gaps, stopping at
                                // the first base, or one past the read's edge if only gaps remain.
                                while (insertionPoint >= read.getStart() && insertionPoint <= read.getEnd() && read.getBaseAt(sequence, insertionPoint) == '-') {
                                    insertionPoint += pass;
                                }

                                // This is the base that we are deemed to be missing
                                if (read.getBaseAt(sequence, insertionPoint) == base) {
                                    // Couple of special cases here. If we are at the end of the read then we can make base
                                    // order out of this without too much trouble. If base is not the last base then
                                    // we have to treat this almost like a gap column.

                                    // We have to update cache too! If we are using the cache anyway we are ok.
                                    // However if we are coming from the context editor then we need to update
                                    // what we are changing.

                                    int length = insertionPoint - columnIndex;
                                    boolean extremitySituation = false;



                                    // Cached counts for every column the edit can touch,
                                    // columnIndex through insertionPoint, get updateBase with
                                    // false before the gaps change and with true afterwards.
                                    if (contig.cached) {
                                        for (int position = columnIndex; position <= insertionPoint; position++)
                                            contig.updateBase(context, read, position, false);
                                    }
                                    // Example: gaps at columns 10 and 11 and an A at 12, with
                                    // majority A at 10, give insertionPoint 12 and length 2;
                                    // moving the two gaps right puts the A at column 10 and the
                                    // gaps at 11 and 12.
                                    if (pass == 1) {
                                        // A match on the read's last column deletes the gaps
                                        // instead of moving them and marks extremitySituation,
                                        // which limits the later cache refresh to columnIndex.
                                        if (read.getEnd() == insertionPoint) {
                                            extremitySituation = true;
                                            read.gaps = read.gaps.deleteGaps(read.ungappedLength - 1, length);
                                        } else {
                                            read.gaps = read.gaps.moveGapsRight(columnIndex - read.getStart(), length);
                                        }
                                    } else {
                                        if (read.getStart() == insertionPoint) {
                                            extremitySituation = true;
                                            read.gaps = read.gaps.deleteGaps(1, length);
                                        } else {
                                            read.gaps = read.gaps.moveGapsLeft(columnIndex - read.getStart(), length);
                                        }
                                    }
                                    if (contig.cached) {
                                        contig.updateBase(context, read, columnIndex, true);
                                        if (!extremitySituation) {
                                            for (int position = columnIndex + 1; position <= insertionPoint; position++)
                                                contig.updateBase(context, read, position, true);
                                        }
                                    }
                                    read.checkGaps();
                                    warrantsChange = true;
                                    // The levels' position, which the column loop reads as its
                                    // bound, is moved to the insertion point.
                                    levels.setPosition(insertionPoint);
                                } else if (pass == 1 && !refineList && gapInsertVersion2) {
                                    int backPoint = columnIndex - 1;
                                    while (backPoint >= read.getStart() && backPoint <= read.getEnd() && read.getBaseAt(sequence, insertionPoint) == '-') {
                                        backPoint--;
                                    }
                                    if (read.getBaseAt(sequence, backPoint) == base) {
                                        refineList = true;
                                    }
                                }
                            }
                        }
                        // A moved gap changes this column's counts, so stepping back makes the
                        // loop examine the same column again.
                        if (warrantsChange) columnIndex -= pass;
                    } else if(consensus == '-' && gapMoveEnabled) {
                    }
                }
            }
            // A refined second pass runs backward over the range from the levels' position to
            // their limit; otherwise the outer loop ends after one pass.
            if(pass == 1 && refineList) {
                start = levels.getPosition();
                end = levels.getLimit();
            } else break;
        }
    }

    /**
     * Recomputes the call for contig column counter from the cached count arrays alone, so they
     * must already hold this column's counts; contig.consensus is rewritten there too.
     */
    public static byte callBase(Contig contig, int counter) {
        int index = counter - contig.offset;
        byte b = chooseBase(contig, counter, contig.countA[index],contig.countC[index],contig.countG[index],contig.countT[index],contig.countGap[index],contig.total[index]);
        return b;
    }

    /**
     * Returns the heaviest of A, C, G, T and '-' if it holds more than half of total, else the
     * best base judged against non-gap weight only, else 'N'; ties go to the earlier symbol in
     * that order.
     */
    public static byte chooseBase(Contig contig, int counter, int countA, int countC, int countG, int countT, int countGap, int total) {
        counter -= contig.offset;

        // lb and base track the heaviest symbol, la and value the heaviest among the others.
        int la=0, lb=0;
        int value = 0;
        int base = 0;

        if(countA > lb) {base = 'A';
            lb = countA;
        }
        if(countC > lb) {base = 'C';
            lb = countC;
        }
        if(countG > lb) {base = 'G';
            lb = countG;
        }
        if(countT > lb) {base = 'T';
            lb = countT;
        }
        if(countGap> lb) {base = '-';
            lb = countGap;
        }

        if(base != 'A' && countA > la) {
            la = countA; value = 'A';
        }
        if(base != 'C' && countC > la) {
            la = countC; value = 'C';
        }
        if(base != 'G' && countG > la) {
            la = countG; value = 'G';
        }
        if(base != 'T' && countT > la) {
            la = countT; value = 'T';
        }
        if(base != '-' && countGap > la) {
            la = countGap; value = '-';
        }

        // Half is truncated: total 61 gives 30, so a weight of 31 already counts as a majority.
        if(lb <= total/2) {
            // We didn't get enough...
            // or did we if you ignore gaps
            int noGap = (total - countGap)/2;

            if(base == '-') {
                // see if maybe the next highest
                if(la > noGap) {
                    base = value;
                } else {
                    base = 'N';
                }
            } else {
                if(lb <= noGap) {
                    // All-zero counts end here as well: lb 0 is not above noGap 0, so an uncovered
                    // column is called 'N'.
                    base = 'N';
                }
            }
        }

        // Stored at counter minus offset, so counter must be a contig column inside the consensus
        // array.
        contig.consensus[counter] = (byte)base;

        return (byte)base;
    }

    /**
     * Votes on read metadata first, then settles an exact split of reversed flags by the summed
     * overhangs, otherwise takes the majority of reversed flags; referencedSequences, when given,
     * is indexed by each read's sequenceIndex.
     */
    public static boolean isMajorityReversed(Contig contig, List<SequenceAlignmentDocument.ReferencedSequence> referencedSequences) {
        int reverses = 0;
        int directionCount = 0;
        int directionRight = 0;
        long contigRight = 0;
        int contigLeft = 0;
        for(int i=0; i<contig.readCount; i++) {

            ContigRead read = contig.reads[i];
            if(referencedSequences != null) {
                SequenceAlignmentDocument.ReferencedSequence referencedSequence = referencedSequences.get(read.sequenceIndex);
                if(referencedSequence != null) {
                    AnnotatedPluginDocument documentReference = referencedSequence.getReferencedDocument();
                    if(DocumentType.isSequence(documentReference)) {
                        // Only sequence documents carrying an isForwardRead value vote; a vote
                        // counts as right when that flag equals the read's reversed flag, i.e. a
                        // forward read placed reversed or a reverse read placed forward.
                        Boolean isForwardRead = (Boolean)documentReference.getFieldValue("isForwardRead");
                        if(isForwardRead != null) {
                            directionCount++;
                            if(isForwardRead == read.reversed) directionRight++;
                        }
                    }
                }
            }

            if(read.reversed) {
                reverses++;
            }

            // Left overhangs accumulate in contigRight and right overhangs in contigLeft, used by
            // the tie-break below.
            contigRight+=read.getLeftOverhang();
            contigLeft+=read.getRightOverhang();
        }

        // Metadata decides unless it splits exactly: 3 votes with 1 right return false, while 4
        // votes with 2 right fall through.
        if(directionCount >0 && (directionCount % 2 == 1 || directionRight != directionCount/2)) {
            return directionRight > directionCount/2;
        }
        // An exact half of reversed reads, e.g. 2 of 4, is settled by comparing the overhang sums.
        if(contig.readCount%2 == 0 && reverses == contig.readCount/2) {
           return contigRight > contigLeft;
        }
        // Integer halving means 2 of 3 reversed returns true (2 > 1) and 1 of 3 returns false.
        return reverses > contig.readCount/2;
    }

}
