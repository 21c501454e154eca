/*
 * Parses a sequence record and stores an organism name from it in a "tree taxon" field.
 * buildDocument skips one object block, rewinds the reader to its last mark, then reads the next
 * line as the organism. The field is later matched against tree taxon names.
 */
package com.nordedex.plugins.fileimportexport.vectorntiimporter.alignmentimporter;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.plugins.fileimportexport.vectorntiimporter.PipeDelimitedLine;
import com.nordedex.plugins.fileimportexport.vectorntiimporter.VectorNtiUtilities;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.Map;

class TaxonRecordParser extends DocumentParser {
    static final DocumentField taxonField = DocumentField.createStringField("tree taxon", "", "taxon");

    /**
     * @param reader must support mark()
     */
    @Override
    protected AnnotatedPluginDocument buildDocument(BufferedReader reader, DocumentFactory factory,
            AnnotationBlock annotationBlock, Map<DocumentField, String> documentFields) throws IOException, DocumentImportException {
        VectorNtiUtilities.skipObjectBlocks(reader, 1, true);
        // reset() rewinds to the most recent mark(), so the organism line is read from there
        // rather than after the skipped block.
        reader.reset();

        String taxon = readOrganism(reader);
        if(taxon != null)
            documentFields.put(taxonField, taxon);

        return createDocument(factory, null, annotationBlock.getName(), annotationBlock.getAnnotations(),
                documentFields);
    }

    private static String readOrganism(BufferedReader reader) throws DocumentImportException, IOException {
        PipeDelimitedLine line = new PipeDelimitedLine(reader);
        // Only a line of exactly two tokens holds an organism; otherwise no taxon field is added.
        if(line.getTokenCount() != 2)
            return null;
        return line.getToken(1);
    }
}
