/*
 * Wraps one document for export, giving SafeNameProvider the document's name and deriving a name
 * for it in BAM output.
 */
package com.nordedex.plugins.fileimportexport.bamexporter;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentType;

class DocumentExportItem extends SafeNameProvider {
    private final AnnotatedPluginDocument document;

    public DocumentExportItem(AnnotatedPluginDocument document) {
        this.document = document;
    }


    /**
     * Supplies the raw name that the exporter's uniqueness check sees through getSafeName.
     */
    @Override
    protected String getSourceName() {
        return document.getName();
    }

    AnnotatedPluginDocument getDocument() {
        return document;
    }

    /**
     * Alignments with a contig reference become "assembled_against_" plus the reference sequence
     * name. Other documents, including alignments whose reference index is -1, become "in_" plus
     * the document name; both forms go through sanitize.
     */
    String getBamName() throws DocumentOperationException {
        if(DocumentType.isAlignment(document)) {
            SequenceAlignmentDocument alignment = (SequenceAlignmentDocument)document.getDocument();
            int reference = alignment.getContigReferenceSequenceIndex();
            if(reference != -1) {
                return sanitize("assembled_against_" + alignment.getSequence(reference).getName());
            }
        }
        return sanitize("in_" + document.getName());
    }
}
