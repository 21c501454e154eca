/*
 * Generic importer that reads a whole JSON file into one object of a given class, lets subclasses
 * validate it, converts it with the supplied function and adds the resulting document to the
 * callback. Auto-detection offers only MAYBE for content that looks like a JSON object, so several
 * JSON importers can compete for one file. Conversion failures arriving as
 * RuntimeDocumentOperationException are unwrapped back into the checked exceptions importDocuments
 * may throw.
 */
package com.nordedex.plugins.jsonimportexport;

import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.RuntimeDocumentOperationException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Function;

import java.io.File;
import java.io.IOException;

import jebl.evolution.io.ImportException;
import jebl.util.ProgressListener;

public abstract class ObjectJsonImporter<JsonObject, GeneiousObject extends PluginDocument> extends DocumentFileImporter {
    /**
     * A plain default ObjectMapper shared by all subclasses, separate from the JacksonUtilities
     * mapper that the exporters write with.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final Class<JsonObject> jsonClass;
    private final Function<JsonObject,GeneiousObject> conversionFunction;

    public ObjectJsonImporter(Class<JsonObject> jsonClass, Function<JsonObject,GeneiousObject> conversionFunction) {
        this.jsonClass = jsonClass;
        this.conversionFunction = conversionFunction;
    }

    @Override
    public String[] getPermissibleExtensions() {
        return new String[] { ".json" };
    }


    @Override
    public AutoDetectStatus tentativeAutoDetect(File file, String fileContentsStart) {
        // Any JSON object passes this test, so the answer is MAYBE rather than a firm match;
        // anything else is rejected.
        if(ConversionUtilities.looksLikeJsonObject(fileContentsStart)) return AutoDetectStatus.MAYBE;
        return AutoDetectStatus.REJECT_FILE;
    }

    @Override
    public void importDocuments(File file, ImportCallback callback, ProgressListener progressListener)
            throws IOException, DocumentImportException
    {
        // The whole file is bound in one call; malformed JSON or unmappable content fails here
        // with Jackson's IOException subclasses.
        JsonObject object = MAPPER.readValue(file, jsonClass);

        validateObject(object);

        addDocumentToCallback(object, callback);
    }

    /**
     * Subclass hook; the default accepts every object.
     */
    protected void validateObject(JsonObject objects) throws DocumentImportException {
        // Does nothing by default
    }

    private void addDocumentToCallback(JsonObject jsonObject, ImportCallback callback) throws IOException, DocumentImportException {
        final GeneiousObject pluginDoc;
        try {
            pluginDoc = conversionFunction.apply(jsonObject);
        } catch(RuntimeDocumentOperationException e) {
            // The runtime wrapper carries a DocumentOperationException whose own cause picks the
            // branch: an IOException is rethrown unchanged, and a missing cause falls through to
            // the final branch, which wraps the runtime exception itself.
            DocumentOperationException wrapper = e.getCause();
            Throwable cause = wrapper.getCause();
            if(cause instanceof IOException) {
                throw (IOException)cause;
            } else if(cause instanceof ImportException || cause instanceof DocumentOperationException) {
                throw new DocumentImportException(cause.getMessage(), cause);
            } else if(cause instanceof DocumentImportException) {
                throw (DocumentImportException)cause;
            } else {
                throw new DocumentImportException(e.getMessage(), e);
            }
        }
        callback.addDocument(pluginDoc);
    }
}
