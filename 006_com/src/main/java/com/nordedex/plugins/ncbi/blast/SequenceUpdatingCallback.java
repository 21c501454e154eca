/*
 * Before forwarding each hit, finds the supplied sequence whose name equals the hit's sequence 0
 * and transfers that sequence's annotations onto it over the hit's query range. The same document
 * is then passed to the wrapped callback.
 */
package com.nordedex.plugins.ncbi.blast;

import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.EditableSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;

import java.util.List;
import java.util.Map;

/**
 * Copies annotations from the matching query sequence onto each hit before passing it on
 */
public class SequenceUpdatingCallback extends RetrieveCallback {
    private RetrieveCallback callback;
    private List<SequenceDocument> sequences;

    public SequenceUpdatingCallback(RetrieveCallback callback, List<SequenceDocument> sequences) {
        super(callback);
        this.callback = callback;
        // Checked only when assertions are enabled; with them off, a null list fails later, on the
        // first hit.
        assert sequences != null;
        this.sequences = sequences;
    }

    protected void _add(PluginDocument document, Map<String, Object> searchResultProperties) {
        updateSequence(document);
        callback.add(document, searchResultProperties);
    }

    protected void _add(AnnotatedPluginDocument document, Map<String, Object> searchResultProperties) {
        updateSequence(document.getDocumentOrNull());
        callback.add(document, searchResultProperties);
    }

    /**
     * Names are compared with `equals`, so the match is exact and case-sensitive, and if several
     * sequences share a name, the last one in the list is used. With no match, or a non-editable
     * sequence 0, the hit is left unchanged.
     */
    private void updateSequence(PluginDocument document) {
        AbstractBlastHitDocument hit = BlastHitUtils.asHitDocument(document);
        SequenceDocument originalSequence = hit.getSequence(0);
        SequenceDocument matchingSequence = null;
        for (SequenceDocument sequence : sequences) {
            if(sequence.getName().equals(originalSequence.getName())) {
                matchingSequence = sequence;
            }
        }
        if(matchingSequence != null && originalSequence instanceof EditableSequenceDocument) {
            BlastHitUtils.transferHitAnnotations(matchingSequence, (EditableSequenceDocument)originalSequence, hit.getQueryRange());
        }
    }
}
