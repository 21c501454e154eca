/*
 * Writes the chosen documents to one pretty-printed JSON file. Each document is turned into a
 * JsonFields value by ConversionUtilities.toFields, in selection order. If exactly one document is
 * chosen, it is written as a bare object; otherwise the values are written as an array.
 */
package com.nordedex.plugins.jsonimportexport;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentFileExporter;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.jsonimportexport.transfer.JsonFields;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import jebl.util.ProgressListener;

public class JsonFieldsExporter extends DocumentFileExporter {
    /**
     * A single mapper is shared by every export, since only its writer is used.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    @Override
    public String getFileTypeDescription() {
        return "JSON (Fields)";
    }

    @Override
    public String getDefaultExtension() {
        return ".json";
    }

    public DocumentSelectionSignature[] getSelectionSignatures() {
        // Accepts zero up to Integer.MAX_VALUE documents of any PluginDocument type.
        return new DocumentSelectionSignature[]{
                new DocumentSelectionSignature(PluginDocument.class, 0, Integer.MAX_VALUE)
        };
    }

    @Override
    public void export(File file, AnnotatedPluginDocument[] documents, ProgressListener progressListener, Options options) throws IOException {

        List<JsonFields> fields = new ArrayList<>(documents.length);
        for(AnnotatedPluginDocument document : documents) {
            fields.add(ConversionUtilities.toFields(document));
        }

        // One document gives a top-level object; zero gives [] and three give a three-element
        // array.
        MAPPER.writerWithDefaultPrettyPrinter().writeValue(file, fields.size() == 1 ? fields.get(0) : fields);
    }
}
