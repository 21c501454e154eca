/*
 * Supplies a SAM-safe name for an alignment document and hands the exporter the alignment itself,
 * which is used to find the contig reference index.
 */
package com.nordedex.plugins.fileimportexport.bamexporter;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;

public class AlignmentNameProvider extends SafeNameProvider {
    private final SequenceAlignmentDocument alignment;

    public AlignmentNameProvider(SequenceAlignmentDocument alignment) {
        this.alignment = alignment;
    }

    SequenceAlignmentDocument getAlignment() {
        return alignment;
    }

    @Override
    protected String getSourceName() {
        return alignment.getName();
    }
}
