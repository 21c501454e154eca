package com.nordedex.geneious.cli.jto;

/**
 * A batch task that adds a database to a search service.
 */
public class CliAddDatabaseRequest extends CliTaskRequest {
    private String searchSuperServiceId;
    private String databaseName;
    private String databaseTypeString;

    public String getSearchSuperServiceId() {
        return searchSuperServiceId;
    }

    public String getDatabaseName() {
        return databaseName;
    }

    /**
     * @return the type of the database to build from the input files, or null to build it from imported documents
     */
    public String getDatabaseTypeString() {
        return databaseTypeString;
    }
}
