/*
 * Base class for importers that read a whole .json file into one object of a given class with a
 * shared Jackson mapper. It lets a subclass check that object through validateObject, then
 * converts it with the supplied function and passes the single resulting document to the callback.
 * Auto-detection only checks whether the content starts with "{" or "[".
 */
package com.nordedex.plugins.jsonimportexport;

import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Function;

import java.io.File;
import java.io.IOException;

import jebl.util.ProgressListener;

public abstract class ObjectJsonImporter<JsonObject, GeneiousObject extends PluginDocument> extends DocumentFileImporter {

    /**
     * Static, so one mapper is shared by every subclass and instance.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();
    private Class<JsonObject> jsonClass;

    private Function<JsonObject, GeneiousObject> conversionFunction;

    public ObjectJsonImporter(Class<JsonObject> jsonClass, Function<JsonObject, GeneiousObject> conversionFunction) {
        this.jsonClass = jsonClass;
        this.conversionFunction = conversionFunction;
    }

    @Override
    public String[] getPermissibleExtensions() {
        return new String[]{".json"};
    }

    @Override
    public AutoDetectStatus tentativeAutoDetect(File file, String fileContentsStart) {
        // No whitespace is trimmed, so content that starts with a space or newline is rejected.
        if(fileContentsStart.startsWith("{") || fileContentsStart.startsWith("[")) {
            return AutoDetectStatus.MAYBE;
        } else {
            return AutoDetectStatus.REJECT_FILE;
        }
    }

    @Override
    public void importDocuments(File file, ImportCallback callback, ProgressListener progressListener) throws IOException, DocumentImportException {
        JsonObject object = MAPPER.readValue(file, jsonClass);
        validateObject(object);
        addDocumentToCallback(object, callback);
    }

    /**
     * Hook for subclasses; throwing here stops the import before any conversion or callback.
     */
    protected void validateObject(JsonObject objects) throws DocumentImportException {
        // Nothing by default
    }

    private void addDocumentToCallback(JsonObject jsonObject, ImportCallback callback) throws IOException, DocumentImportException {
        GeneiousObject pluginDoc = conversionFunction.apply(jsonObject);
        callback.addDocument(pluginDoc);
    }
}
