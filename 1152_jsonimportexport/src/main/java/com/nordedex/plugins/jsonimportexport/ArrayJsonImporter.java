/*
 * Imports a file holding one JSON array. Jackson parses the whole file into a List of jsonClass,
 * and the list goes to validateObjects. Only after that is each element converted by
 * conversionFunction and handed to the import callback, in file order. Subclasses supply the
 * element class and the conversion, and may override validateObjects to reject a file before any
 * document is added.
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

public abstract class ArrayJsonImporter<JsonObject, GeneiousObject extends PluginDocument> extends DocumentFileImporter {
    private static final ObjectMapper MAPPER = new ObjectMapper();
    /**
     * Element type handed to Jackson at runtime, needed because the generic JsonObject is erased.
     */
    private Class<JsonObject> jsonClass;
    private Function<JsonObject, GeneiousObject> conversionFunction;

    public ArrayJsonImporter(Class<JsonObject> jsonClass, Function<JsonObject, GeneiousObject> conversionFunction) {
        this.jsonClass = jsonClass;
        this.conversionFunction = conversionFunction;
    }

    public String[] getPermissibleExtensions() {
        return new String[]{".json"};
    }

    public AutoDetectStatus tentativeAutoDetect(File file, String fileContentsStart) {
        // Only the first character is checked, so content with leading whitespace or an empty
        // start is rejected. Anything else is only a MAYBE.
        if (!fileContentsStart.startsWith("{") && !fileContentsStart.startsWith("[")) {
            return AutoDetectStatus.REJECT_FILE;
        } else {
            return AutoDetectStatus.MAYBE;
        }
    }

    public void importDocuments(File file, ImportCallback importCallback, ProgressListener progressListener) throws IOException, DocumentImportException {
        JavaType type = MAPPER.getTypeFactory().constructCollectionType(List.class, jsonClass);
        List<JsonObject> objects = MAPPER.readValue(file, type);
        // Validation sees the full list first, so a failure leaves no document added.
        validateObjects(objects);
        for(JsonObject o : objects) {
            addDocumentToCallback(o, importCallback);
        }
    }

    private void addDocumentToCallback(JsonObject jsonObject, ImportCallback importCallback) throws IOException, DocumentImportException {
        GeneiousObject pluginDoc = conversionFunction.apply(jsonObject);
        importCallback.addDocument(pluginDoc);
    }

    protected void validateObjects(List<JsonObject> objects) throws DocumentImportException {
        // Nothing to do by default.  Subclasses may override this method
    }
}
