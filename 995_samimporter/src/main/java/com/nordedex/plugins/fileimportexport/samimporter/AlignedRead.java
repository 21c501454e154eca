package com.nordedex.plugins.fileimportexport.samimporter;

import com.nordedex.geneious.publicapi.documents.sequence.ImmutableSequence;

class AlignedRead {
    final ImmutableSequence sequence;
    final Placement placement;
    int index = -1;

    public AlignedRead(ImmutableSequence sequence, Placement placement) {
        this.sequence = sequence;
        this.placement = placement;
    }

    static class Placement {
        final Cigar cigar;
        final int start;        // where the cigar is applied to the reference: the record's POS minus the leading soft clip
        final boolean reverse;

        public Placement(Cigar cigar, int pos, boolean reverse) {
            this.cigar = cigar;
            // A soft-clipped read can start before position 1, giving zero or a negative start.
            this.start = pos - cigar.getLeadingSoftClip();
            this.reverse = reverse;
        }
    }
}
