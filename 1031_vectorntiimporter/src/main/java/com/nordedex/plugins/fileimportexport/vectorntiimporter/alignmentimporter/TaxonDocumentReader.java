/*
 * Imports a record with an extra line that may carry an organism name. When present, the name is
 * stored under the taxon string field in the document's field map, and the document is then built
 * from the header and annotation section already read.
 */
package com.nordedex.plugins.fileimportexport.vectorntiimporter.alignmentimporter;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.plugins.fileimportexport.vectorntiimporter.FieldReader;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.Map;

class TaxonDocumentReader extends RecordImporter {
    static final DocumentField taxonField =
        DocumentField.createStringField("tree taxon", "", "taxon");

    @Override
    protected AnnotatedPluginDocument parseDocument(BufferedReader br, SequenceDocumentReader documentReader, AnnotationSection annotationSection, Map<DocumentField, String> backingMap) throws IOException, DocumentImportException {
        String organism = readOrganism(br);
        if(organism != null) {
            backingMap.put(taxonField, organism);
        }
        return buildDocument(documentReader, null, annotationSection.getName(), annotationSection.getAnnotations(), backingMap);
    }

    private static String readOrganism(BufferedReader br) throws DocumentImportException, IOException {
        FieldReader reader = new FieldReader(br);
        // Only a line with exactly two fields is taken as the organism; any other count yields
        // null and leaves the map unchanged.
        if(reader.fieldCount() != 2) {
            return null;
        }
        return reader.readField(1);
    }
}
