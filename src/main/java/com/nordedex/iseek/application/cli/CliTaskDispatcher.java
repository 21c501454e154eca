/*
 * Routes a CLI task request to the first registered handler whose supports check accepts the
 * request's runtime class, and returns the task that handler creates. Handlers are registered in a
 * fixed order in the static initializer. When several could accept a request, the earlier one
 * wins.
 */
package com.nordedex.iseek.application.cli;

import com.nordedex.geneious.cli.jto.CliTaskRequest;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import org.jdom.JDOMException;

public class CliTaskDispatcher
{
    /**
     * The handlers are raw-typed, so createTask is called unchecked. A request no handler accepts
     * ends in IllegalArgumentException.
     */
    public static CliMarker execute(CliTaskRequest requestObject, @Nullable List<AnnotatedPluginDocument> existingDocuments, @Nullable List<File> files, ExportSettings exportSettings) throws JDOMException, DocumentOperationException, IOException, DatabaseServiceException {
        for(CliTaskHandler handler : handlers) {
            if (handler.supports(requestObject)) {
                return handler.createTask(requestObject, existingDocuments, files, exportSettings);
            }
        }
        throw new IllegalArgumentException("Unsupported CliTaskRequest subclass: " + requestObject.getClass());
    }

    /**
     * This must stay above the static block: static initializers run in source order, and register
     * would otherwise hit a null list.
     */
    private static final List<CliTaskHandler> handlers = new ArrayList<>();

    static {
        register(new AddDatabaseRequestHandler());
        register(new BlastSearchRequestHandler());
        register(new DocumentOperationRequestHandler());
        register(new RetrieveFromSummariesRequestHandler());
    }

    /**
     * Appends to the end without a duplicate check, so later registrations are tried after the
     * built-in ones.
     */
    static void register(CliTaskHandler handler) {
        handlers.add(handler);
    }
}
