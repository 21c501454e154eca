/*
 * Represents a whole document as one assembly entry, recording its URN, a display name and whether
 * reference sequences were taken from it. The read count passed to the superclass excludes the
 * references. The name comes from the reference itself when there is exactly one.
 */
package com.nordedex.plugins.alignment.assembly;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.plugin.AssemblerInput;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;

import java.util.Collections;
import java.util.List;

import jebl.util.ProgressListener;

public class WholeDocumentEntry extends AssemblyEntry {
    private URN urn;
    private String name;

    /**
     * Whether any reference sequences were given for this document.
     */
    private boolean hasReferences;

    public WholeDocumentEntry(AnnotatedPluginDocument annotatedPluginDocument) {
        // Uses no reference sequences and a progress value of 1.
        this(annotatedPluginDocument, Collections.<AssemblerInput.ReferenceSequence>emptyList(), 1);
    }

    public WholeDocumentEntry(AnnotatedPluginDocument annotatedPluginDocument, List<AssemblerInput.ReferenceSequence> referenceSequences, double progress) {
        // Example: a document of 10 reads with 2 references gives a count of 8; the progress value
        // goes to countReads along with the document.
        super(countReads(annotatedPluginDocument, progress) - referenceSequences.size());
        urn = annotatedPluginDocument.getURN();
        hasReferences = !referenceSequences.isEmpty();
        try {
            // With exactly one reference, the name of that reference's sequence document is used;
            // with zero or several, the document's own name is used. If fetching the reference
            // fails, the document name is the fallback.
            name = referenceSequences.size() != 1 ? annotatedPluginDocument.getName() : referenceSequences.get(0).getSequenceDocument(ProgressListener.EMPTY).getName();
        } catch (DocumentOperationException e) {
            name = annotatedPluginDocument.getName();
        }
    }

    @Override
    URN getUrn() {
        return urn;
    }

    @Override
    String getName2() {
        return name;
    }

    @Override
    boolean isAlignment() {
        return false;
    }

    @Override
    boolean isReference() {
        return hasReferences;
    }
}
