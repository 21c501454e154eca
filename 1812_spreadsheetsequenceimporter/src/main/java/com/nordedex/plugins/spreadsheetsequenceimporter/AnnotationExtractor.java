/*
 * Yields the row's own annotation as the row result and ignores the parse context;
 * AbstractSequenceImporter adds its interval.
 */
package com.nordedex.plugins.spreadsheetsequenceimporter;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;

class AnnotationExtractor extends RowParser{
    /**
     * A null result means the importer adds no annotation.
     */
    protected SequenceAnnotation extractAnnotation(RowOfData rowData, ParseContext parseContext) throws DocumentOperationException {
        return rowData.getAnnotation();
    }

    @Override
    protected Object processRow(RowOfData row, ParseContext context) throws DocumentOperationException {
        return extractAnnotation(row, context);
    }
}
