package com.nordedex.geneious.plugins;

import com.nordedex.geneious.publicapi.plugin.AlignmentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;

import java.util.ArrayList;
import java.util.List;

/**
 * An alignment method of the application's own plugins. Besides aligning it may change the document
 * operations the application builds from it, e.g. to set properties of the resulting alignments.
 */
public abstract class NordedexAlignmentOperation extends AlignmentOperation {

    /**
     * @return the operation to use in place of one built from this alignment method; this one unchanged by default
     */
    public DocumentOperation wrapOperation(DocumentOperation operation) {
        return operation;
    }

    /**
     * @param variants the document operations built from this alignment method, one per alphabet variant
     * @return the operations to show in the menus: each variant passed through {@link #wrapOperation(DocumentOperation)}
     */
    public List<DocumentOperation> adjustOperations(List<? extends DocumentOperation> variants) {
        List<DocumentOperation> result = new ArrayList<DocumentOperation>(variants.size());
        for (DocumentOperation variant : variants) {
            result.add(wrapOperation(variant));
        }
        return result;
    }
}
