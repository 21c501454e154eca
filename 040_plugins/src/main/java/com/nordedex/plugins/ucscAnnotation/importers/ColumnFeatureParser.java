/*
 * Reads up to twelve fields of the current line from a FieldReader in the constructor. It serves
 * them to BedFeatureParser shifted by a fixed offset, so the same column numbers fit tables that
 * carry extra leading columns.
 */
package com.nordedex.plugins.ucscAnnotation.importers;

import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.plugins.bedimporter.AnnotationBuilder;
import com.nordedex.utilities.FieldReader;

import java.util.Collection;

class ColumnFeatureParser extends BedFeatureParser {
    /**
     * Holds at most MAX_COLUMNS fields; any later fields on the line are not read here.
     */
    private final String[] columns = new String[MAX_COLUMNS];
    private int columnOffset;
    private static final int MAX_COLUMNS = 12;
    private int columnCount = 0;

    public ColumnFeatureParser(AnnotationBuilder annotationBuider, Collection<String> prettyUrls, FieldReader fileReader, int columnOffset) throws DocumentImportException {
        super(annotationBuider, prettyUrls);
        try {
            while(!fileReader.atEndOfLine() && columnCount < MAX_COLUMNS) {
                columns[columnCount++] = fileReader.nextField(true);
            }
        }
        catch(DocumentOperationException e) {
            // Reader failures are rethrown as import failures with the same message and cause.
            throw new DocumentImportException(e.getMessage(), e);
        }
        this.columnOffset = columnOffset;
    }



    @Override
    protected String getColumn(int columnNumber) {
        // Example: with offset 1, getColumn(3) returns the fifth field read.
        return columns[columnNumber + columnOffset];
    }

    @Override
    protected int getColumnCount() {
        // The leading offset columns are not counted, so 12 fields with offset 1 report 11.
        return columnCount - columnOffset;
    }

    @Override
    protected boolean isCommentLine() {
        // Looks at the first raw field, ignoring the offset.
        return columns[0].startsWith("#");
    }
}
