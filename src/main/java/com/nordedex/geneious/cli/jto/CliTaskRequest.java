package com.nordedex.geneious.cli.jto;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.util.List;

/**
 * One task of a command line batch file (JSON): the files it reads, where its output and any
 * exception go, and the options and exporter to use. The "type" property says which kind of task
 * it is.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type")
@JsonSubTypes({
        @JsonSubTypes.Type(value = CliAddDatabaseRequest.class, name = "addDatabase"),
        @JsonSubTypes.Type(value = CliBlastSearchRequest.class, name = "blastSearch"),
        @JsonSubTypes.Type(value = CliDocumentOperationRequest.class, name = "documentOperation"),
        @JsonSubTypes.Type(value = CliRetrieveFromSummariesRequest.class, name = "retrieveFromSummaries")
})
public abstract class CliTaskRequest {
    private List<String> directInputFiles;
    private String outputFile;
    private String exceptionFile;
    private String extraOptionsFile;
    private String exporterUniqueId;
    private String exporterExtraOptionsFile;

    /**
     * @return paths of the files to import as the task's input
     */
    public List<String> getDirectInputFiles() {
        return directInputFiles;
    }

    public String getOutputFile() {
        return outputFile;
    }

    /**
     * @return path of the file to write an exception to if the task fails
     */
    public String getExceptionFile() {
        return exceptionFile;
    }

    /**
     * @return path of a JSON file of {@link ExtraOption}s for the task's options, or null
     */
    public String getExtraOptionsFile() {
        return extraOptionsFile;
    }

    /**
     * @return the id of the exporter that writes the output, or null
     */
    public String getExporterUniqueId() {
        return exporterUniqueId;
    }

    /**
     * @return path of a JSON file of {@link ExtraOption}s for the exporter's options, or null
     */
    public String getExporterExtraOptionsFile() {
        return exporterExtraOptionsFile;
    }
}
