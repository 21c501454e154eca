/*
 * Prepares and drives one local BLAST run for a list of query sequences. The constructor writes
 * the queries to a temporary FASTA-style file, then builds the command options from the database
 * path, the caller's options, the program and the input file. It hands these options, together
 * with the callback and the piped stream, to a BlastProcessThread. LocalBlastRetriever calls start
 * before parsing the pipe and awaitCompletion afterwards, and uses isRecoverable to decide whether
 * a parse failure is passed on.
 */
package com.nordedex.plugins.ncbi.blast.localblast;

import com.nordedex.geneious.common.CollectionUtilities;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.plugins.ncbi.blast.BlastProgram;
import com.nordedex.plugins.ncbi.blast.BlastUtils;
import com.nordedex.plugins.ncbi.blast.localblast.databasemanager.DatabaseFiles;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PipedInputStream;
import java.io.Writer;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class LocalBlastRunner {
    private final BlastProcessThread retrievalThread;
    private final String queryFilePath;

    LocalBlastRunner(Map<String, String> options, final String databaseName,
                             List<? extends SequenceDocument> sequences,
                             BlastProgram program, RetrieveCallback callback,
                             PipedInputStream pipedInputStream) throws DatabaseServiceException {

        // The query file is written first because its path becomes the input argument.
        queryFilePath = createQueryFile(sequences).getAbsolutePath();
        Map<String, String> commandOptions = buildCommandArgs(options, databaseName, program, queryFilePath);
        retrievalThread = new BlastProcessThread(callback, commandOptions, pipedInputStream);
    }

    void start() {
        retrievalThread.start();
    }

    /**
     * Waits for the BLAST process to finish.
     *
     * @throws DatabaseServiceException if the command fails
     */
    void awaitCompletion() throws DatabaseServiceException {
        retrievalThread.awaitCompletion();
    }

    boolean isRecoverable() {
        return retrievalThread.isRecoverable();
    }

    private static File createQueryFile(List<? extends SequenceDocument> queries) throws DatabaseServiceException {
        File queryFile;
        try {
            queryFile = createTempFileNamed("blastIn");
            writeQueryFile(queries, queryFile.getAbsolutePath());
        } catch (IOException e) {
            // Any I/O failure while creating the file is reported as a DatabaseServiceException
            // carrying the I/O message.
            throw new DatabaseServiceException("Could not write query file: " + e.getMessage(), false);
        }
        return queryFile;
    }

    private static File createTempFileNamed(String suffix) throws IOException {
        // The argument is the file prefix, so names start with blastIn, get a generated middle
        // part and end in .txt in the default temp directory; the file is deleted when the JVM
        // exits.
        File result = File.createTempFile(suffix, ".txt", null);
        result.deleteOnExit();
        return result;
    }

    private static Map<String, String> buildCommandArgs(Map<String, String> options, String databaseName, BlastProgram program, String queryFilePath) {
        // Merged in the order database arguments, caller options, input arguments; which value
        // survives a repeated key is decided by mergeMaps.
        return CollectionUtilities.mergeMaps(makeDatabaseArgs(getDatabaseFilePath(databaseName, program)), options, makeInputArgs(program, queryFilePath));
    }

    private static String getDatabasePath(String databaseName) {
        // Normalised through DatabaseNames before the database file path is derived from it.
        return com.nordedex.plugins.ncbi.blast.localblast.databasemanager.DatabaseNames.toDatabaseName(databaseName);
    }

    private static String getDatabaseFilePath(String databaseName, BlastProgram program) {
        return DatabaseFiles.getDatabasePath(getDatabasePath(databaseName), program.databaseSequenceType);
    }

    private static HashMap<String, String> makeDatabaseArgs(final String database) {
        // Anonymous subclass whose initializer block fills the map at construction.
        return new HashMap<String, String>() {{
            put("-d", database);
            put("-m", "7");
        }};
    }

    private static HashMap<String, String> makeInputArgs(final BlastProgram program, final String queryFilePath) {
        return new HashMap<String, String>() {{
            put("-p", program.programName);
            put("-i", queryFilePath);
        }};
    }

    private static void writeQueryFile(List<? extends SequenceDocument> queries, String fileName) throws DatabaseServiceException {
        Writer writer = null;
        try {
            writer = new FileWriter(new File(fileName));
            for (SequenceDocument annotatedQuery : queries) {
                // Each query becomes a '>' header with its name followed by the cleaned sequence
                // on one line, both ending with CRLF; an empty list gives an empty file.
                writer.write(">" + annotatedQuery.getName() + "\r\n" + BlastUtils.getCleanSequenceString(annotatedQuery) + "\r\n");
            }
            // Closing inside the try lets an error while flushing on close surface as the wrapped
            // exception; the close in finally then has nothing left to release.
            writer.close();
        } catch (IOException e) {
            throw new DatabaseServiceException(e, e.getMessage(), false);
        } finally {
            GeneralUtilities.attemptClose(writer);
        }
    }
}
