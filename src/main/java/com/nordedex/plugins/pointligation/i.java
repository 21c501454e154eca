package com.nordedex.plugins.pointligation;

import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;

/**
 * A ligation piece that is a plain segment of a source sequence.
 */
public class i extends SourceLigationPart {

    public i(int index, URN sourceUrn, int joinIndex, SequenceAnnotationInterval interval,
             boolean copyAnnotations, boolean startIsSequenceEnd, boolean endIsSequenceEnd) {
        super(index, sourceUrn, joinIndex, interval, copyAnnotations, startIsSequenceEnd, endIsSequenceEnd);
    }
}
