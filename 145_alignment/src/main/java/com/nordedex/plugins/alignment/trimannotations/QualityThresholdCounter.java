/*
 * Counts positions against a limit, where a 1-based position is accepted when its quality is at
 * least the value returned by BinningOptions.a().a().
 */
package com.nordedex.plugins.alignment.trimannotations;

import com.nordedex.geneious.common.privateapi.BinningOptions;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideGraphSequenceDocument;

class QualityThresholdCounter extends BoundedCounter {

    private final NucleotideGraphSequenceDocument document;

    QualityThresholdCounter(NucleotideGraphSequenceDocument document, int limit) {
        super(limit);

        this.document = document;
    }

    @Override
    public boolean accepts(int position) {
        // getSequenceQuality is 0-based, so the 1-based position is shifted down by one.
        return document.getSequenceQuality(position - 1) >= BinningOptions.a().a();
    }
}
