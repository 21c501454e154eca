/*
 * Decides, for each candidate overlap from the search, whether to skip it: true skips it and false
 * keeps it. The overload that takes an OverlapInfo first applies read limits and read-order rules,
 * but only while pruneSignal is unset. Both overloads then check contig membership and the stop
 * signal. Any remaining case goes to resolve, which changes contigs in place by merging them or
 * adding a read, and updates the counters in stats.
 */
package com.nordedex.plugins.fastAssembler;

import com.nordedex.utilities.Signal;

import unnamed.OverlapSearch;

/**
 * Decides for each candidate overlap whether to skip it, adding reads to contigs or merging contigs as it goes.
 */
class OverlapFilter implements OverlapSearch.Scan.Filter {
    /**
     * Once set, overlaps between reads in different contigs are kept without any contig being
     * changed.
     */
    final Signal stopSignal;
    /**
     * While this is unset, skip(int, OverlapInfo) enforces the per-read limits and ordering rules;
     * once it is set, those checks are bypassed.
     */
    private Signal pruneSignal;
    final AssemblyRead[] reads;
    final AlignmentStats stats;
    final AssemblyContext context;
    /**
     * Overlaps spanning fewer than minOverlap + 2 columns must respect the reads' required order;
     * for example, with minOverlap 20 that means spans below 22.
     */
    private int minOverlap;

    OverlapFilter(Signal stopSignal, Signal pruneSignal, AssemblyRead[] reads, AlignmentStats stats, AssemblyContext context, int minOverlap) {
        this.stopSignal = stopSignal;
        this.pruneSignal = pruneSignal;
        this.reads = reads;
        this.stats = stats;
        this.context = context;
        this.minOverlap = minOverlap;
    }

    public boolean skip(int original, OverlapInfo overlap) {
        AssemblyRead source = reads[original];
        AssemblyRead target = reads[overlap.readIndex];
        Contig sourceContig = source.contig;
        Contig targetContig = target.contig;
        if (!pruneSignal.isSet()) {
            // A negative limit means no limit. For a reversed overlap, the source's left limit is
            // compared with the negated offset instead of shiftFor; the right limit below uses the
            // opposite pairing.
            if (source.leftLimit >= 0) {
                if (!overlap.reversed) {
                    if (overlap.shiftFor(source, target) > source.leftLimit) {
                        return true;
                    }
                } else {
                    if (-overlap.offset() > source.leftLimit) {
                        return true;
                    }
                }
            }
            if (source.rightLimit >= 0) {
                if (!overlap.reversed) {
                    if (-overlap.offset() > source.rightLimit) {
                        return true;
                    }
                } else {
                    if (overlap.shiftFor(source, target) > source.rightLimit) {
                        return true;
                    }
                }
            }
            // Target limits use the same measures whether or not the overlap is reversed.
            if (target.leftLimit >= 0) {
                if (-overlap.shiftFor(source, target) > target.leftLimit) {
                    return true;
                }
            }
            if (target.rightLimit >= 0) {
                if (overlap.offset() > target.rightLimit) {
                    return true;
                }
            }
            if (overlap.overlapSpan(source.getLength(), target.getLength()) < (minOverlap + 2)) {
                // short overlaps must respect the required read order
                if (source.requireLeftFirst) {
                    // The same orientation swap as for the limits applies here: which measure
                    // marks the source as coming first depends on reversed.
                    if (!overlap.reversed) {
                        if (overlap.offset() < 0) {
                            return true;
                        }
                    } else if (overlap.shiftFor(source, target) > 0) {
                        return true;
                    }
                }
                if (source.requireRightFirst) {
                    if (!overlap.reversed) {
                        if (overlap.shiftFor(source, target) > 0) {
                            return true;
                        }
                    } else if (overlap.offset() < 0) {
                        return true;
                    }
                }
                if (target.requireLeftFirst) {
                    if (overlap.shiftFor(source, target) > 0) {
                        return true;
                    }
                }
                if (target.requireRightFirst) {
                    if (overlap.offset() < 0) {
                        return true;
                    }
                }
            }
        }
        if (sourceContig == null && targetContig == null) {
            // Neither read is in a contig yet; keep the overlap
            return false;
        }
        if (sourceContig == targetContig) {
            // Both reads are already in the same contig
            return true;
        }
        if (stopSignal.isSet()) {
            // Stopping: make no more changes
            return false;
        }
        // Here at least one read is in a contig and the two contigs differ.
        return resolve(source, target, sourceContig, targetContig, overlap);
    }

    public boolean skip(int i, OverlapSearch.Match digraph) {
        AssemblyRead source = reads[i];
        AssemblyRead target = reads[digraph.readIndex];
        Contig sourceContig = source.contig;
        Contig targetContig = target.contig;
        if (sourceContig == null && targetContig == null) {
            // Neither read is in a contig yet; keep the overlap
            return false;
        }
        if (sourceContig == targetContig) {
            // Both reads are already in the same contig
            return true;
        }
        if (stopSignal.isSet()) {
            // Stopping: make no more changes
            return false;
        }
        // The Match is wrapped in an OverlapInfo only after the cheap checks, so the wrapper is
        // built just for overlaps that are actually resolved.
        return resolve(source, target, sourceContig, targetContig, new OverlapInfo(digraph, context, source.name));
    }

    /**
     * Returns the negation of merge or addRead, so a successful change keeps the overlap and a
     * refused one skips it. The deeper contig absorbs the shallower one; on equal depth, the
     * target's contig absorbs the source's. The first boolean argument is true when the receiving
     * contig holds the source read.
     */
    private boolean resolve(AssemblyRead source, AssemblyRead target, Contig sourceContig, Contig targetContig, OverlapInfo overlap) {
        if (sourceContig != null && targetContig != null) {
            // both are in contigs.
            stats.bothContigs++;
            if (sourceContig.depth() > targetContig.depth()) {
                return !sourceContig.merge(context, targetContig, source, target, true, true, overlap);
            } else {
                return !targetContig.merge(context, sourceContig, target, source, false, true, overlap);
            }
        } else if (sourceContig != null) {
            // only need to add the target to the source contig
            stats.oneContig++;
            return !sourceContig.addRead(context, source, target, true, true, overlap);
        } else {
            return !targetContig.addRead(context, target, source, false, true, overlap);
        }
    }
}
