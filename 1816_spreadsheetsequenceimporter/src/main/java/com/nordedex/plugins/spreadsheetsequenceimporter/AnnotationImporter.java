/*
 * Row processor that returns the SequenceAnnotation a RowOfData already carries. extractAnnotation
 * is the step a subclass can override, and processRow just passes its result through.
 */
package com.nordedex.plugins.spreadsheetsequenceimporter;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;

class AnnotationImporter extends RowProcessor {

    /**
     * The state argument is not used here; a subclass can override this to derive the annotation
     * differently.
     */
    protected SequenceAnnotation extractAnnotation(RowOfData rowOfData, RowState state) throws DocumentOperationException {
        return rowOfData.getSequenceAnnotation();
    }

    @Override
    protected Object processRow(RowOfData rowOfData, RowState state) throws DocumentOperationException {
        return extractAnnotation(rowOfData, state);
    }
}
