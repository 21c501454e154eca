/*
 * Generic base for importers that read a JSON file holding a list of jsonClass values. The whole
 * list is parsed first, then passed to validateObjects, which subclasses may override. Each value
 * is then converted by the function given to the constructor and sent to the import callback in
 * file order.
 */
package com.nordedex.plugins.jsonimportexport;

import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Function;

import java.io.File;
import java.io.IOException;
import java.util.List;

import jebl.util.ProgressListener;

public abstract class JsonImporter<JsonObject, GeneiousObject extends PluginDocument> extends DocumentFileImporter {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private Class<JsonObject> jsonClass;
    private Function<JsonObject, GeneiousObject> conversionFunction;

    public JsonImporter(Class<JsonObject> jsonClass, Function<JsonObject, GeneiousObject> conversionFunction) {
        this.jsonClass = jsonClass;
        this.conversionFunction = conversionFunction;
    }

    @Override
    public String[] getPermissibleExtensions() {
        return new String[] {".json"};
    }

    @Override
    public AutoDetectStatus tentativeAutoDetect(File file, String fileContentsStart) {
        // Only the first character is checked, so this gives MAYBE rather than a firm match;
        // anything else rejects the file.
        if(fileContentsStart.startsWith("{") || fileContentsStart.startsWith("[")) {
            return AutoDetectStatus.MAYBE;
        }
        return AutoDetectStatus.REJECT_FILE;
    }

    @Override
    public void importDocuments(File file, ImportCallback callback, ProgressListener progress) throws IOException, DocumentImportException {
        // The element type must be supplied at run time because the type parameter is erased, so
        // jsonClass fills it in.
        JavaType type = MAPPER.getTypeFactory().constructCollectionType(List.class, jsonClass);
        // The whole file is parsed before any conversion starts; a parse failure surfaces as
        // IOException and no document is added.
        List<JsonObject> objects = MAPPER.readValue(file, type);

        // Validation runs on the full list before any document reaches the callback, so a
        // rejection here adds nothing.
        validateObjects(objects);
        for (JsonObject o : objects) {
            addSequenceToCallback(o, callback);
        }
    }

    /**
     * Converts one parsed value with the constructor's function and hands the result to the
     * callback.
     */
    private void addSequenceToCallback(JsonObject jsonObject, ImportCallback callback) throws IOException, DocumentImportException {
        GeneiousObject pluginDoc = conversionFunction.apply(jsonObject);
        callback.addDocument(pluginDoc);
    }

    /**
     * The default accepts every list; subclasses override this to reject input by throwing
     * DocumentImportException.
     */
    protected void validateObjects(List<JsonObject> objects) throws DocumentImportException {
        // no-op
    }
}
