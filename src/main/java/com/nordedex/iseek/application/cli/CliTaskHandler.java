/*
 * Base for handlers that turn one kind of CLI request into a task. Subclasses pass their request
 * and task classes to the constructor and implement createTask. The dispatcher calls supports
 * first and then createTask.
 */
package com.nordedex.iseek.application.cli;

import com.nordedex.geneious.cli.jto.CliTaskRequest;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.File;
import java.io.IOException;
import java.util.List;

import javax.annotation.Nullable;

import org.jdom.JDOMException;

public abstract class CliTaskHandler<Request extends CliTaskRequest, Task extends CliMarker> {

    public abstract Task createTask(Request request, @Nullable List<AnnotatedPluginDocument> existingDocuments, @Nullable List<File> files, ExportSettings exportSettings) throws DatabaseServiceException, JDOMException, DocumentOperationException, IOException;

    private Class<Request> requestType;
    private Class<Task> taskType;

    public CliTaskHandler(Class<Request> requestType, Class<Task> taskType) {
        this.requestType = requestType;
        this.taskType = taskType;
    }

    /**
     * Final, so subclasses cannot change how requests are matched. isAssignableFrom means a
     * handler for a parent request class also accepts its subclasses.
     */
    public final boolean supports(CliTaskRequest request) {
        return (requestType.isAssignableFrom(request.getClass()));
    }

    @JsonIgnore
    protected static TaskFiles createTaskFiles(CliTaskRequest request) {
        // Wraps the request's paths without checking that they exist. A null path makes the File
        // constructor throw NullPointerException.
        return new TaskFiles(new File(request.getOutputFile()), new File(request.getExceptionFile()));
    }
}
