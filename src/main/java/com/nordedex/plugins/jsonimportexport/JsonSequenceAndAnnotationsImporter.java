/*
 * Imports a JSON array of JsonSequenceAndAnnotations, converting each element with
 * ConversionUtilities.toSequenceDocument, and rejects the file if any sequence contains a gap.
 */
package com.nordedex.plugins.jsonimportexport;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.jsonimportexport.transfer.JsonSequenceAndAnnotations;
import com.google.common.base.Function;

import java.util.List;

public class JsonSequenceAndAnnotationsImporter extends ArrayJsonImporter<JsonSequenceAndAnnotations, SequenceDocument> {

    @Override
    public String getFileTypeDescription() {
        return "JSON files containing Geneious sequences and their annotations";
    }

    public JsonSequenceAndAnnotationsImporter() {
        // An anonymous Guava Function is used because the ArrayJsonImporter constructor takes
        // com.google.common.base.Function.
        super(JsonSequenceAndAnnotations.class, new Function<JsonSequenceAndAnnotations, SequenceDocument>() {
            @Override
            public SequenceDocument apply(JsonSequenceAndAnnotations input) {
                return ConversionUtilities.toSequenceDocument(input);
            }
        });
    }

    @Override
    protected void validateObjects(List<JsonSequenceAndAnnotations> jsonSequenceAndAnnotations) throws DocumentImportException {
        // ArrayJsonImporter validates before converting, so one gapped sequence such as AC-GT
        // fails the whole file and no document is added.
        for(JsonSequenceAndAnnotations sequence : jsonSequenceAndAnnotations) {
            // Only the hyphen is treated as a gap character.
            if(sequence.getSequence().getSequence().contains("-")) {
                throw new DocumentImportException("Sorry, it looks like you are trying to import an alignment, since one or more of the sequences contained gaps." +
                                "This is currently not supported");
            }
        }
    }
}
