/*
 * Runs the blastall program from the configured BLAST directory for one query sequence, and
 * returns the path of the file it wrote its results to. runBlast writes the query to a temporary
 * FASTA file and creates a temporary output file. It then merges database, user and program
 * arguments into one map, builds the command line, and runs it through Execution. The output
 * listener is checked for errors and output only after the process returns. Both temporary files
 * are marked for deletion at JVM exit, so callers must read the output before then.
 */
package com.nordedex.plugins.ncbi.blast.localblast;

import com.nordedex.geneious.common.Maps;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.utilities.Execution;
import com.nordedex.plugins.ncbi.blast.BlastProgram;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jebl.util.Cancelable;

import unnamed.BlastDatabaseUtilities;
import unnamed.BlastDatabases;

public class LocalBlastRunner {

    public static String runBlast(Map<String, String> optionsMap, String db, String sequence, BlastProgram program, Cancelable cancelable) throws com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException {
        // The install directory both locates bin/blastall and serves as the process's working
        // directory.
        String exePath = LocalBlastDatabase.getInstance().getPath();

        File inputFile;
        try {
            // File.createTempFile puts the file in the system temp directory, not the install
            // directory.
            inputFile = createTempFile("blastIn");
            writeQueryFile(sequence, inputFile.getAbsolutePath());
        } catch (IOException e) {
            throw new DatabaseServiceException("Could not write query file: " + e.getMessage(), false);
        }

        String outputFilePath;
        try {
            outputFilePath = createTempFile("blastOut").getAbsolutePath();
        } catch (IOException e) {
            throw new DatabaseServiceException("Could not create output file at " + exePath + ": " + e.getMessage(), false);
        }

        try {
            // IO and interrupt failures are both wrapped as DatabaseServiceException, keeping the
            // original as cause.
            executeBlast(optionsMap, db, program, cancelable, exePath, inputFile.getAbsolutePath(), outputFilePath);
        } catch (IOException e) {
            throw new DatabaseServiceException(e, e.getMessage(), false);
        } catch (InterruptedException e) {
            throw new DatabaseServiceException(e, e.getMessage(), false);
        }
        return outputFilePath;
    }

    private static void executeBlast(Map<String, String> optionsMap, String db, BlastProgram program, Cancelable cancelable,
                                     String exePath, String queryFilePath, String outputFilePath)
            throws InterruptedException, IOException, DatabaseServiceException {
        // Receives the process output during execute.
        BlastOutputListener execptionHandler = new BlastOutputListener();
        Map<String, String> argumentMap = createArguments(optionsMap, db, program, queryFilePath, outputFilePath);
        Execution execution = createExecution(cancelable, exePath, argumentMap, execptionHandler);
        execution.setWorkingDirectory(exePath);
        execution.execute();
        // Errors are checked before output, so a failed run reports its error rather than missing
        // results.
        execptionHandler.checkErrors();
        execptionHandler.checkOutput();
    }

    private static Execution createExecution(Cancelable cancelable, String exePath, Map<String, String> argumentMap, BlastOutputListener execptionHandler) {
        String[] command = buildCommand(exePath, argumentMap);
        return new Execution(command, cancelable, execptionHandler, null, false);
    }

    private static File createTempFile(String prefix) throws IOException {
        File tempFile = File.createTempFile(prefix, ".txt", null);
        tempFile.deleteOnExit();
        return tempFile;
    }

    private static Map<String, String> createArguments(Map<String, String> optionsMap, String db, BlastProgram program, String queryFilePath, String outputFilePath) {
        // Database arguments (-d, -m), the caller's options and program arguments (-p, -i, -o) are
        // combined into one map by Maps.map.
        return Maps.map(createDatabaseArguments(getDatabaseArgument(db, program)),
                                optionsMap,
                                createProgramArguments(program, queryFilePath, outputFilePath));
    }

    private static String resolveDatabasePath(String friendlyDbName) {
        String dbLocation = BlastDatabaseUtilities.toUnderscored(friendlyDbName);
        return dbLocation;
    }

    /**
     * The friendly name is first converted to its underscored form, then resolved to a path for
     * the program's database sequence type.
     */
    private static String getDatabaseArgument(String db, BlastProgram program) {
        String resolvedDbName = resolveDatabasePath(db);
        resolvedDbName = BlastDatabases.getDatabasePath(resolvedDbName, program.databaseSequenceType);
        return resolvedDbName;
    }

    private static HashMap<String, String> createDatabaseArguments(final String resolvedDbName) {
        // Double-brace initialization: an anonymous HashMap subclass filled in its instance
        // initializer.
        return new HashMap<String, String>(){{
            put("-d", resolvedDbName);
            put("-m", "7");
        }};
    }

    private static HashMap<String, String> createProgramArguments(final BlastProgram program, final String inputFile,
                                                                  final String outputFile) {
        return new HashMap<String, String>() {{
                    put("-p", program.programName);
                    put("-i", inputFile);
                    put("-o", outputFile);
                }};
    }

    private static String[] buildCommand(String exePath, Map<String, String> argMap) {
        // For example, exePath "/opt/blast" on Unix gives "/opt/blast/bin/blastall".
        String programName = exePath + File.separator + "bin" + File.separator + "blastall";
        List<String> command = new ArrayList<String>(Arrays.asList(programName));
        for (Map.Entry<String, String> entry : argMap.entrySet()){
            // Flag and value form one token with no space, so "-p" with "blastn" becomes
            // "-pblastn".
            command.add(entry.getKey()+entry.getValue());
        }
        return command.toArray(new String[command.size()]);
    }

    private static void writeQueryFile(final String querySequence, final String queryFilePath) throws DatabaseServiceException {
        try {
            File queryFile = new File(queryFilePath);
            Writer writer = new FileWriter(queryFile);
            // A single FASTA record with header ">querySubject", a CRLF line break, then the
            // sequence as given.
            writer.write(">querySubject\r\n" + querySequence);
            writer.close();
        } catch (IOException e) {
            e.printStackTrace();
            throw new DatabaseServiceException(e, e.getMessage(), false);
        }
    }

}
