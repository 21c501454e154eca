/*
 * Ordering option for sequences that need no end checks; it shows each one in a plain list model
 * labelled by its document name.
 */
package com.nordedex.geneious.common.sequenceconcatenation;

import com.nordedex.components.ListObjectOrderingModel;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;

import java.util.List;

class GeneralSequenceOrderingOption extends SequenceOrderingOption<SequenceDocument> {

    GeneralSequenceOrderingOption(String name, String description, List<SequenceDocument> documents, boolean isCircular) throws DocumentOperationException {
        super(name, description, documents, isCircular, new ListObjectOrderingModel<SequenceDocument>(10, documents) {
            @Override
            protected String getLabel(int index) {
                // documents is the constructor parameter, which the model also holds, because
                // fields cannot be read before super returns.
                return documents.get(index).getName();
            }
        });
    }

}
