/*
 * Imports a JSON file whose top level is an array, turning each element into one document. Jackson
 * reads the whole array as a List of jsonClass. The validateObjects hook then sees the complete
 * list. Each element is then converted by conversionFunction and passed to the callback in file
 * order.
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

/**
 * {@link  com.nordedex.geneious.publicapi.plugin.DocumentFileImporter} for JSON
 */
public abstract class ArrayJsonImporter<JsonObject, GeneiousObject extends PluginDocument> extends DocumentFileImporter {

    /**
     * Because it is static, this one mapper is shared by every subclass and instance.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final Class<JsonObject> jsonClass;
    private final Function<JsonObject, GeneiousObject> conversionFunction;

    public ArrayJsonImporter(Class<JsonObject> jsonClass, Function<JsonObject, GeneiousObject> conversionFunction) {
        this.jsonClass = jsonClass;
        this.conversionFunction = conversionFunction;
    }

    @Override
    public String[] getPermissibleExtensions() {
        return new String[]{".json"};
    }

    @Override
    public AutoDetectStatus tentativeAutoDetect(File file, String fileContentsStart) {
        // A start that looks like an array only earns MAYBE, and any other start rejects the file
        // outright.
        if (ConversionUtilities.looksLikeJsonArray(fileContentsStart)) {
            return AutoDetectStatus.MAYBE;
        }
        return AutoDetectStatus.REJECT_FILE;
    }

    @Override
    public void importDocuments(File file, ImportCallback callback, ProgressListener progressListener) throws IOException, DocumentImportException {
        // Generic type arguments are erased at runtime, so the List-of-jsonClass type is built
        // from the stored class for Jackson to bind each element.
        JavaType type = MAPPER.getTypeFactory().constructCollectionType(List.class, jsonClass);
        List<JsonObject> objects = MAPPER.readValue(file, type);
        // Validation runs on the full list before any conversion, so a DocumentImportException
        // here means no document reaches the callback. An empty array passes through and adds
        // nothing.
        validateObjects(objects);
        for (JsonObject o : objects) {
            addDocumentToCallback(o, callback);
        }
    }

    private void addDocumentToCallback(JsonObject jsonObject, ImportCallback callback) throws IOException, DocumentImportException {
        // An exception from the conversion function stops the loop, and the earlier elements stay
        // added.
        GeneiousObject pluginDoc = conversionFunction.apply(jsonObject);
        callback.addDocument(pluginDoc);
    }

    /**
     * Validate the objects read from the file and emit legible warnings or exceptions (or do nothing)
     *
     * @param objects the objects to validate
     * @throws DocumentImportException if the objects are incompatible with this file importer
     */
    protected void validateObjects(List<JsonObject> objects) throws DocumentImportException {
    }

}
