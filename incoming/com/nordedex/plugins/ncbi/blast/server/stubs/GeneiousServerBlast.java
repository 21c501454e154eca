package com.nordedex.plugins.ncbi.blast.server.stubs;

import java.util.List;

import javax.activation.DataHandler;
import javax.jws.WebService;

/**
 * The BLAST web service of a document server. Its address is set on the port (see
 * {@link GeneiousServerBlastService#getGeneiousServerBlastPort()}) from the server the user logged in to.
 */
@WebService(name = "GeneiousServerBlast", targetNamespace = "http://blast.server.ncbi.plugins.nordedex.com/")
public interface GeneiousServerBlast {

    /**
     * Starts a BLAST search of the documents.
     *
     * @return the id of the job
     */
    int submitBlastJob(String clientVersion, String pluginVersion, ExportedDocumentsData documentsData, DataHandler querySelection,
                       List<StringToStringEntry> searchOptions, String databaseName, String programName, int numHitsToReturn,
                       int wordSize, boolean geneticCode, boolean entrezQuery, boolean isProtein) throws RemoteDatabaseServiceException;

    /**
     * Starts retrieving the full documents of hits.
     *
     * @return the id of the job
     */
    int submitFullDocumentRetrievalJob(String clientVersion, String pluginVersion, String programName, ExportedDocumentsData documentsData,
                                       List<String> urns) throws RemoteDatabaseServiceException;

    List<ServerBlastDatabase> getDatabases() throws RemoteDatabaseServiceException;

    /**
     * @return the name of the job importing the new database's documents
     */
    String addBlastDatabaseFromFile(DataHandler sequenceFile, String databaseName, String type) throws RemoteDatabaseServiceException;

    /**
     * @return the name of the job importing the new database's documents
     */
    String addBlastDatabaseFromDocuments(ExportedDocumentsData documents, String databaseName) throws RemoteDatabaseServiceException;

    /**
     * @return the progress of adding the database, or null when it is done
     */
    CurrentProgress getAddDatabaseProgress(String databaseName) throws RemoteDatabaseServiceException;

    void removeDatabase(String databaseName) throws RemoteDatabaseServiceException;
}
