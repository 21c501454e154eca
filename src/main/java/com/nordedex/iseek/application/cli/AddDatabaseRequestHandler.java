/*
 * Turns a CLI add-database request into an AddDatabaseTask, passing along the request's service
 * id, database name, optional type string, output files and any imported documents.
 */
package com.nordedex.iseek.application.cli;

import com.nordedex.geneious.cli.jto.CliAddDatabaseRequest;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;

import java.io.File;
import java.util.List;

import javax.annotation.Nullable;

/**
 * Creates an {@link AddDatabaseTask} from a CLI add database request.
 */
public class AddDatabaseRequestHandler extends CliTaskHandler<CliAddDatabaseRequest, AddDatabaseTask> {

    public AddDatabaseRequestHandler() {
        super(CliAddDatabaseRequest.class, AddDatabaseTask.class);
    }

    @Override
    public AddDatabaseTask createTask(CliAddDatabaseRequest request, @Nullable List<AnnotatedPluginDocument> importedDocs,
                                      @Nullable List<File> cliFiles, @Nullable ExportSettings ignored) throws DatabaseServiceException {
        // Only the first CLI file becomes the input file, and none when cliFiles is null; a null
        // type string leaves AddDatabaseTask to detect the type from importedDocs.
        return new AddDatabaseTask(request.getSearchSuperServiceId(), request.getDatabaseName(),
                request.getDatabaseTypeString(), cliFiles == null ? null : cliFiles.get(0), importedDocs, createTaskFiles(request));
    }
}
