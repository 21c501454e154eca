package com.nordedex.plugins.fileimportexport.samimporter;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the references imported once for several SAM/BAM files, so each file can replay them.
 */
class ReferenceBuffer implements ImportJob.SequenceCallback {
    private final List<ReferencedSequenceList> forward = new ArrayList<ReferencedSequenceList>();
    private final List<ReferencedSequenceList> reverse = new ArrayList<ReferencedSequenceList>();

    public void accept(ReferencedSequenceList sequences, boolean reversed) {
        (reversed ? reverse : forward).add(sequences);
    }

    List<ReferencedSequenceList> getForward() {
        return forward;
    }

    List<ReferencedSequenceList> getReverse() {
        return reverse;
    }
}
