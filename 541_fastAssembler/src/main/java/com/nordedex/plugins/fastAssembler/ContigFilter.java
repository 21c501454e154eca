/*
 * Decides, for each pairing of two fragments offered by the match graph walker, whether to reject
 * it, and for pairs that survive, tries to join them into contigs. isRejected first applies
 * per-fragment shift limits and end flags, unless the limits flag is set. It then compares the
 * contigs the two fragments already belong to. Any pair still undecided goes to mergeContigs,
 * which adds a fragment to a contig or merges two contigs and bumps the shared counters.
 */
package com.nordedex.plugins.fastAssembler;

import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.utilities.BooleanFlag;

import unnamed.MatchGraph;

/**
 * This class is used to validate each contig match.
 */
class ContigFilter implements MatchGraph.Walker.Filter {
    /**
     * When set, pairs that reach the contig stage are accepted without any merge being attempted.
     */
    final BooleanFlag options;
    /**
     * When set, every shift-limit and end check in isRejected is skipped.
     */
    private BooleanFlag limits;
    final Fragment[] fragments;
    final Counters counters;
    final Assembly assembly;
    /**
     * The end checks run only when the two fragment positions are closer than minOverlap + 2.
     */
    private int minOverlap;

    ContigFilter(BooleanFlag options, BooleanFlag limits, Fragment[] fragments, Counters counters, Assembly assembly, int minOverlap) {
        this.options = options;
        this.limits = limits;
        this.fragments = fragments;
        this.counters = counters;
        this.assembly = assembly;
        this.minOverlap = minOverlap;
    }

    /**
     * Returns true to reject. The checks run in order: shift limits, then end flags, then contig
     * membership, and only then the merge attempt, so cheap rejections never reach mergeContigs.
     */
    public boolean isRejected(final int fragmentIndex, final Alignment alignment) {
        Fragment fragment = this.fragments[fragmentIndex];
        Fragment mate = this.fragments[alignment.fragmentIndex];
        Contig fragmentContig = fragment.contig;
        Contig mateContig = mate.contig;
        if (!limits.get()) {
            // A negative limit disables that check. Reversed alignments test the negated shift
            // against the left limit and the overlap against the right limit, mirroring the
            // forward case.
            if (fragment.maxLeftShift >= 0) {
                if (!alignment.reversed) {
                    if (alignment.getOverlap(fragment, mate) > fragment.maxLeftShift) {
                        return true;
                    }
                } else {
                    if (-alignment.getShift() > fragment.maxLeftShift) {
                        return true;
                    }
                }
            }
            if (fragment.maxRightShift >= 0) {
                if (!alignment.reversed) {
                    if (-alignment.getShift() > fragment.maxRightShift) {
                        return true;
                    }
                } else {
                    if (alignment.getOverlap(fragment, mate) > fragment.maxRightShift) {
                        return true;
                    }
                }
            }
            // The mate's limits use the same measure in either orientation.
            if (mate.maxLeftShift >= 0) {
                if (-alignment.getOverlap(fragment, mate) > mate.maxLeftShift) {
                    return true;
                }
            }
            if (mate.maxRightShift >= 0) {
                if (alignment.getShift() > mate.maxRightShift) {
                    return true;
                }
            }


            // With minOverlap 20, only positions under 22 apart are checked against the fragments'
            // start and end flags.
            if (alignment.distance(fragment.getPosition(), mate.getPosition()) < minOverlap + 2) {
                if (fragment.startsBefore) {
                    if (!alignment.reversed) {
                        if (alignment.getShift() < 0) {
                            return true;
                        }
                    } else {
                        if (alignment.getOverlap(fragment, mate) > 0) {
                            return true;
                        }
                    }
                }
                if (fragment.endsAfter) {
                    if (!alignment.reversed) {
                        if (alignment.getOverlap(fragment, mate) > 0) {
                            return true;
                        }
                    } else {
                        if (alignment.getShift() < 0) {
                            return true;
                        }
                    }
                }
                if (mate.startsBefore) {
                    if (alignment.getOverlap(fragment, mate) > 0) {
                        return true;
                    }
                }
                if (mate.endsAfter) {
                    if (alignment.getShift() < 0) {
                        return true;
                    }
                }
            }
        }

        // Two loose fragments are accepted as they are, without calling mergeContigs.
        if (fragmentContig == null && mateContig == null) {
            // a fragment to fragment pair - might be good
            return false;
        }
        // Equal contigs here are both non-null. They are rejected unless circular joins are
        // allowed and the contig is not yet circular, in which case the pair falls through to
        // mergeContigs.
        if (fragmentContig == mateContig && (!assembly.allowCircular || fragmentContig.isCircular())) {
            // already part of the same contig
            return true;
        }
        if (options.get()) {
            return false;
        }
        // Rejection is the inverse of a successful add or merge.
        return mergeContigs(fragment, mate, fragmentContig, mateContig, alignment);
    }

    @Override
    public boolean skipEdge(int i, MatchGraph.Edge match) {
        // No edge is skipped; all filtering happens in isRejected.
        return false;
    }

    private boolean mergeContigs(Fragment fragment, Fragment mate, Contig fragmentContig, Contig mateContig, Alignment alignment) {
        try {
            // Only reached from isRejected's circular case.
            if (fragmentContig != null && mateContig == fragmentContig) {
                return !fragmentContig.tryAddFragment(assembly, fragment, mate, alignment, true);
            } else if (fragmentContig != null && mateContig != null) {
                counters.merges++;
                // A strict comparison, so with sizes 120 and 80 the fragment's contig absorbs the
                // mate's, while equal sizes of 50 and 50 leave the mate's contig absorbing.
                if (fragmentContig.size() > mateContig.size()) {
                    // preserve the bigger one
                    return !fragmentContig.tryMerge(assembly, mateContig, fragment, mate, true, true, alignment);
                } else {
                    return !mateContig.tryMerge(assembly, fragmentContig, mate, fragment, false, true, alignment);
                }
            } else {
                // Exactly one contig is null here. The extensions counter rises only when the
                // fragment's contig is the one extended.
                if(fragmentContig != null) {
                    counters.extensions++;
                    return !fragmentContig.tryAddFragment(assembly, fragment, mate, true, true, alignment);
                } else {
                    return !mateContig.tryAddFragment(assembly, mate, fragment, false, true, alignment);
                }
            }
        } catch (DocumentOperationException e) {
            // Rethrown unchecked so the failure propagates out of the walker callback.
            throw new RuntimeException(e);
        }
    }

}
