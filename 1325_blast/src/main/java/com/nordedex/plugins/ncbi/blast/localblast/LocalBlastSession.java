/*
 * Prepares one local BLAST search and runs it on its own thread. The constructor writes the query
 * sequences to a temporary FASTA file, builds the command-line options and creates a
 * LocalBlastThread that writes its output into the given pipe. Callers then call start(), and
 * later awaitCompletion(), which waits for that thread. hasFailed() reports whether that thread
 * failed, which the retriever uses to decide whether a parse error is fatal.
 */
package com.nordedex.plugins.ncbi.blast.localblast;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.plugins.ncbi.blast.BlastOptionReader;
import com.nordedex.plugins.ncbi.blast.BlastProgram;
import com.nordedex.plugins.ncbi.blast.localblast.databasemanager.BlastDatabaseFiles;
import com.nordedex.plugins.ncbi.blast.localblast.databasemanager.DatabaseFormatter;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;
import com.google.common.collect.Multimaps;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PipedInputStream;
import java.io.Writer;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class LocalBlastSession {

    /**
     * Holds the absolute path of the temporary query file, which is passed to the search as -i.
     */
    private final String databasePath;
    private final LocalBlastThread retrievalTask;

    private static final String QUERY_FILE_PREFIX = "blastIn";

    LocalBlastSession(Multimap<String, String> options, String databaseName, List<? extends SequenceDocument> sequenceList, BlastProgram program,
                      RetrieveCallback callback, PipedInputStream pipedInputStream) throws DatabaseServiceException {
        // The query file is written first because the options below need its path.
        File queryFile = writeQueryFile(sequenceList);
        databasePath = queryFile.getAbsolutePath();
        Multimap<String, String> dbOptions = buildSearchOptions(options, databaseName, program, databasePath);
        retrievalTask = new LocalBlastThread(callback, dbOptions, pipedInputStream);
    }

    void start() {
        retrievalTask.start();
    }

    void awaitCompletion() throws DatabaseServiceException {
        retrievalTask.waitForCompletion();
    }

    boolean hasFailed() {
        return retrievalTask.hasFailed();
    }

    /**
     * IO errors from creating the temporary file become a DatabaseServiceException. Errors while
     * writing are wrapped inside writeFastaQueries.
     */
    private static File writeQueryFile(List<? extends SequenceDocument> sequenceList) throws DatabaseServiceException {
        final File queryFile;
        try {
            queryFile = createTempQueryFile(QUERY_FILE_PREFIX);
            writeFastaQueries(sequenceList, queryFile.getAbsolutePath());
        } catch (IOException e) {
            throw new DatabaseServiceException("Could not write query file: " + e.getMessage(), false);
        }
        return queryFile;
    }

    private static File createTempQueryFile(String filePrefix) throws IOException {
        File queryFile = FileUtilities.createTempFile(filePrefix, ".txt", false);
        return queryFile;
    }

    /**
     * Options are layered in three steps. The database file (-d) and -m come first, caller options
     * then replace any matching keys, and -p and -i replace last, so a caller cannot override the
     * program or query file. For example, a caller passing -e and -m keeps its own -m, gains -e,
     * and still gets the fixed -p and -i.
     */
    private static Multimap<String, String> buildSearchOptions(Multimap<String, String> parameterValues, String databaseName,
                                                               BlastProgram program, String pathToQueryFile) {
        Multimap<String, String> options = ArrayListMultimap.create();
        options.putAll(Multimaps.forMap(singleDatabaseArgs(databaseFilePath(databaseName, program))));

        for (String key : parameterValues.keySet()) {
            options.replaceValues(key, parameterValues.get(key));
        }

        Map<String, String> programArgs = programArgs(program, pathToQueryFile);
        for (String key : programArgs.keySet()) {
            options.replaceValues(key, Collections.singletonList(programArgs.get(key)));
        }
        return options;
    }

    private static String databaseBasePath(String databaseName) {
        return DatabaseFormatter.getDatabaseBasePath(databaseName);
    }

    private static String databaseFilePath(String databaseName, BlastProgram program) {
        return BlastDatabaseFiles.getDatabaseFileName(databaseBasePath(databaseName), program.databaseSequenceType);
    }

    private static HashMap<String, String> singleDatabaseArgs(final String fullDatabaseName) {
        return new HashMap<String, String>() {
            {
                put("-d", fullDatabaseName);
                put("-m", "7");
            }
        };
    }

    private static HashMap<String, String> programArgs(final BlastProgram program, final String pathToInputFile) {
        return new HashMap<String, String>() {
            {
                put("-p", program.programName);
                put("-i", pathToInputFile);
            }
        };
    }

    /**
     * For local blast, we need to provide the blast hit retrieval system with a FASTA file.
     * This method writes the selected sequences to an appropriately-formatted FASTA file.
     */
    private static void writeFastaQueries(List<? extends SequenceDocument> sequences, String newQueryFileName) throws DatabaseServiceException {
        Writer queryWriter = null;
        try {
            queryWriter = new FileWriter(new File(newQueryFileName));
            for (SequenceDocument sequence : sequences) {
                // Each record is ">" and the sequence name as is, then CRLF, the query sequence
                // and another CRLF. The name is not escaped.
                String line = ">";
                line += sequence.getName();
                line += "\r\n" + BlastOptionReader.getQuerySequence(sequence) + "\r\n";
                queryWriter.write(line);
            }
            // Closing here surfaces write or flush errors as exceptions. The finally only closes
            // the writer when an error skipped this line.
            queryWriter.close();
        } catch (IOException e) {
            throw new DatabaseServiceException(e, e.getMessage(), false);
        } finally {
            GeneralUtilities.attemptClose(queryWriter);
        }
    }


}
