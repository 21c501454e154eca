/*
 * Importer for JSON alignments that passes JsonAlignment as the JSON type and
 * ConversionUtilities::toAlignmentDocument as the conversion to the ObjectJsonImporter
 * constructor.
 */
package com.nordedex.plugins.jsonimportexport;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.jsonimportexport.transfer.JsonAlignment;

public class JsonAlignmentImporter extends ObjectJsonImporter<JsonAlignment, SequenceAlignmentDocument> {
    public JsonAlignmentImporter() {
        super(JsonAlignment.class, ConversionUtilities::toAlignmentDocument);
    }

    @Override
    public String getFileTypeDescription() {
        return "JSON (Alignments)";
    }
}
