/*
 * Runs a document operation, a BLAST search or retrieval, or a database addition without a UI,
 * driven by "name=value" command-line arguments. runHeadlessOperationIfSpecifiedOnCommandLine
 * reads the arguments, installs an uncaught-exception handler that writes to the exception file,
 * and dispatches to one of three runners. The document-operation and BLAST runners import the
 * input file into the local database, configure Options from an XML file and export any results to
 * the output file. The database runner instead feeds the input to a SequenceDatabaseSuperService.
 * Failures other than a cancelled document operation are written as stack traces to the exception
 * file, and setStateOfHeadlessModeForGeneious separately flags headless mode.
 */
package com.nordedex.geneious.publicapi.plugin;

import com.nordedex.geneious.common.operations.RunningOperations;
import com.nordedex.geneious.common.privateapi.DatabaseServices;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseService.SequenceSearchQueryType;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.databaseservice.SequenceDatabaseSuperService;
import com.nordedex.geneious.publicapi.databaseservice.SequenceSearchDatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.SequenceSearchDatabaseService.SequenceSearchInput;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.MalformedURNException;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.documents.XMLSerializer;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.plugin.SequenceSelection.SelectionInterval;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.xml.FastSaxBuilder;
import com.nordedex.iseek.application.DocumentArchive;
import com.nordedex.iseek.application.ISeekMain;
import com.nordedex.iseek.application.ImportResult;
import com.nordedex.iseek.plugin.DocumentOperationManager;
import com.nordedex.iseek.plugin.OperationManagerCallbackImplementation;
import com.nordedex.utilities.ConsoleProgressListener;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

import org.jdom.JDOMException;

/**
 * Allows running operations without a UI from the command line.  Supports document operations and blast searches.  The
 * options for the operation are configured via an XML file.
 */
public class HeadlessOperationUtilities {

    /**
     * These are prefixes of "name=value" arguments, and getArgumentValue takes everything after
     * the prefix. For example, "operationOutputFile=out.zip" yields "out.zip".
     */
    public static final String OPERATION_ID = "operationUniqueId=";
    public static final String INPUT_FILE = "operationInputFile=";
    public static final String SELECTION_FILE = "sequenceSelectionFile=";
    public static final String OPTIONS_FILE = "operationOptionsFile=";
    public static final String OUTPUT_FILE = "operationOutputFile=";
    public static final String EXCEPTION_FILE = "operationExceptionFile=";
    public static final String BLAST_PROGRAM = "blastProgram=";
    public static final String ADD_DATABASE = "addDatabase=";
    public static final String DATABASE_TYPE = "databaseType=";
    public static final String SEQ_SEARCH_SERVICE = "serviceId=";


    /**
     * Unlike the other constants this is a bare flag: hasArgument requires an argument equal to
     * it, not one starting with it.
     */
    public static final String RETRIEVE_FULL_DOCS = "-retrieveFullDocumentsForSummarys";
    public static final String DONT_RETIREVE_URNS = "urnsToNotRetrieve=";

    private HeadlessOperationUtilities() {

    }

    /**
     * Only these eight prefixes make hasHeadlessArguments true. DATABASE_TYPE, SEQ_SEARCH_SERVICE,
     * DONT_RETIREVE_URNS and RETRIEVE_FULL_DOCS do not trigger headless handling on their own.
     */
    private static final String[] argumentPrefixes = {OPERATION_ID, INPUT_FILE, SELECTION_FILE, OPTIONS_FILE, OUTPUT_FILE, EXCEPTION_FILE, BLAST_PROGRAM, ADD_DATABASE};

    /**
     * writeExceptionToFile prints this to standard output, followed by the traces, when the
     * exception file itself cannot be written.
     */
    public static final String FATAL_EXCEPTION = "FATAL Exception Occurred:";

    /**
     * Headless mode is on when any argument starts with one of argumentPrefixes or when
     * CliArguments recognises a CLI invocation. The flag is passed on every call, including false.
     */
    public static void setStateOfHeadlessModeForGeneious(String[] args) {
        // The command line ("cli ...", see CliArguments) runs headless too.
        Geneious.setHeadless(hasHeadlessArguments(args) || com.nordedex.iseek.application.cli.CliArguments.isCliInvocation(args));
    }

    /**
     * Returns true as soon as any argument starts with any listed prefix; an empty args array
     * gives false.
     */
    private static boolean hasHeadlessArguments(String[] args) {
        for(String argument : argumentPrefixes) {
            for(String arg : args) {
                if(arg.startsWith(argument)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The exception handler is installed before the required-file check. As a result, a run with
     * an exception file but no usable input or output file still routes later uncaught exceptions
     * to that file.
     */
    public static void runHeadlessOperationIfSpecifiedOnCommandLine(String[] args) {
        if(!hasHeadlessArguments(args)) {
            return;
        }

        DocumentOperation operation = null;
        String operationId = getArgumentValue(OPERATION_ID, args);
        if(operationId != null) {
            operation = DocumentOperationManager.getOperation(operationId);
            // An unknown id is reported on standard error and leaves operation null, so the
            // dispatch below falls through to the BLAST or add-database branches.
            if(operation == null) {
                System.err.println("Operation for " + operationId + " does not exist");
            }
        }
        String blastProgram = getArgumentValue(BLAST_PROGRAM, args);
        boolean retrieveFullDocuments = hasArgument(RETRIEVE_FULL_DOCS, args);

        // This is parsed before the exception handler is installed, so a malformed URN surfaces as
        // IllegalArgumentException from this method.
        URN[] dontRetrieveUrns = parseUrns(getArgumentValue(DONT_RETIREVE_URNS, args));

        File inputFile = getFileArgument(INPUT_FILE, args);
        File selectionFile = getFileArgument(SELECTION_FILE, args);
        File optionsFile = getFileArgument(OPTIONS_FILE, args);
        File outputFile = getFileArgument(OUTPUT_FILE, args);
        File exceptionFile = getFileArgument(EXCEPTION_FILE, args);

        String databaseName = getArgumentValue(ADD_DATABASE, args);
        String databaseType = getArgumentValue(DATABASE_TYPE, args);
        String serviceId = getArgumentValue(SEQ_SEARCH_SERVICE, args);

        if(exceptionFile != null) {
            Thread.setDefaultUncaughtExceptionHandler(getUncaughtExceptionHandler(exceptionFile));
        }

        // getFileArgument returns null for paths that do not exist, so the input, output and
        // exception files must all already exist or nothing runs.
        if(inputFile == null || outputFile == null || exceptionFile == null) {
            return;
        }
        // A known operation with an options file wins. Otherwise a BLAST program runs only with
        // the retrieval flag or an options file. Otherwise an add-database run needs both a
        // service id and a database name, and any other combination does nothing.
        if(operation != null && optionsFile != null) {
            runDocumentOperation(operation, inputFile, selectionFile, optionsFile, outputFile, exceptionFile);
        }
        else if(blastProgram != null) {
            if(retrieveFullDocuments || optionsFile != null) {
                runBlastOperation(blastProgram, inputFile, selectionFile, optionsFile, outputFile, exceptionFile, retrieveFullDocuments, dontRetrieveUrns);
            }
        }
        else if(serviceId != null && databaseName != null) {
            runAddDatabaseOperation(serviceId, databaseName, inputFile, optionsFile, databaseType, outputFile, exceptionFile);

        }
    }

    /**
     * The handler writes the trace, then exits with status 1 unless tests are running or the
     * application is already shutting down.
     */
    public static Thread.UncaughtExceptionHandler getUncaughtExceptionHandler(final File file) {
        return new Thread.UncaughtExceptionHandler() {
            public void uncaughtException(Thread t, Throwable e) {
                writeExceptionToFile(file, e);
                if(!TestGeneious.isRunningTest() && !ISeekMain.isShuttingDown()) {
                    System.exit(1);
                }
            }
        };
    }



    /**
     * Progress is split 10% for preparing the input and 90% for adding the database. The service
     * must exist and be a SequenceDatabaseSuperService, or a DatabaseServiceException is written
     * to the exception file.
     */
    private static void runAddDatabaseOperation(String serviceId, String databaseName, File inputFile, File optionsFile, String databaseType, File exportFile, File exceptionFile) {
        ConsoleProgressListener progress = new ConsoleProgressListener(System.out, System.in);
        CompositeProgressListener compositeProgress = new CompositeProgressListener(progress, new double[] {0.1, 0.9});
        try {
            GeneiousService retrieveService = PluginUtilities.getGeneiousService(serviceId);
            if(retrieveService == null) {
                throw new DatabaseServiceException("Service for " + serviceId + " does not exist", false);
            }
            if(!(retrieveService instanceof SequenceDatabaseSuperService)) {
                throw new DatabaseServiceException("Service for " + serviceId + " does not support adding of databases", false);
            }
            compositeProgress.beginSubtask("Preparing database file");

            SequenceSearchQueryType queryType = null;
            List<AnnotatedPluginDocument> documents = new ArrayList<AnnotatedPluginDocument>();
            // Without an explicit databaseType, the input is imported into the local database and
            // the query type is inferred from its first document. An empty import or an
            // unrecognised document type is reported as a DatabaseServiceException.
            if(databaseType == null) {
                WritableDatabaseService localService = DatabaseServices.getLocalDatabase();
                DocumentArchive.importFilesWithResult(Collections.singletonList(inputFile), localService, null, documents, false, ProgressListener.EMPTY);

                if(documents.isEmpty()) {
                    throw new DatabaseServiceException("Input file contained no documents", false);
                }
                queryType = inferQueryType(documents);
                if(queryType == null) {
                    throw new DatabaseServiceException("Unsupported document types contained in input file", false);
                }
            }
            else {
                // valueOf needs the exact constant name, such as "NUCLEOTIDE". Any other string
                // throws IllegalArgumentException, which the Throwable catch writes to the
                // exception file.
                queryType = DatabaseService.SequenceSearchQueryType.valueOf(databaseType);
            }
            SequenceDatabaseSuperService sequenceSearchService = (SequenceDatabaseSuperService)retrieveService;
            Options options = sequenceSearchService.getAddDatabaseOptions(queryType);
            // The options file is optional here, unlike in runDocumentOperation; without it, the
            // Options returned by getAddDatabaseOptions are used unchanged.
            if(optionsFile != null) {
                applyOptionsFile(optionsFile, options);
            }

            compositeProgress.beginSubtask("Adding database");
            // When the type was inferred, the imported documents are passed on; with an explicit
            // type, the service is given the input file itself.
            if(databaseType == null) {
                sequenceSearchService.addDatabase(documents.toArray(new AnnotatedPluginDocument[documents.size()]), databaseName, options, compositeProgress);
            }
            else {
                sequenceSearchService.addDatabase(
                        inputFile,
                        databaseName,
                        options,
                        compositeProgress,
                        queryType);
            }
            compositeProgress.setProgress(1.0);
        }
        catch (Throwable e) {
            writeExceptionToFile(exceptionFile, e);
        }
    }

    /**
     * Only the first document decides the type. A SequenceListDocument counts as nucleotide when
     * it holds at least one nucleotide sequence, so a mixed list gives NUCLEOTIDE. An alignment is
     * judged by its sequence 0, and any other document type yields null.
     */
    private static SequenceSearchQueryType inferQueryType(List<AnnotatedPluginDocument> documents) throws DatabaseServiceException {
        PluginDocument firstDocument = documents.get(0).getDocumentOrThrow(DatabaseServiceException.class);
        if(firstDocument instanceof SequenceDocument) {
            return SequenceUtilities.getAlphabet((SequenceDocument)firstDocument) == SequenceDocument.Alphabet.NUCLEOTIDE ? SequenceSearchQueryType.NUCLEOTIDE : SequenceSearchQueryType.PROTEIN;
        }
        else if(firstDocument instanceof SequenceListDocument) {
            return ((SequenceListDocument)firstDocument).getNucleotideSequences().isEmpty() ? SequenceSearchQueryType.PROTEIN : SequenceSearchQueryType.NUCLEOTIDE;
        }
        else if(firstDocument instanceof SequenceAlignmentDocument) {
            return SequenceUtilities.getAlphabet(((SequenceAlignmentDocument)firstDocument).getSequence(0)) == SequenceDocument.Alphabet.NUCLEOTIDE ? SequenceSearchQueryType.NUCLEOTIDE_ALIGNMENT : SequenceSearchQueryType.PROTEIN_ALIGNMENT;
        }
        return null;
    }

    private static URN[] parseUrns(String dontRetrieveUrns) throws IllegalArgumentException {
        try {
            URN[] dontRetrieve;
            // A null or whitespace-only value gives an empty array. Otherwise the value is split
            // on commas with no trimming of the pieces, so "a,b" yields two URNs.
            if(dontRetrieveUrns == null || dontRetrieveUrns.trim().length() <= 0) {
                dontRetrieve = new URN[0];
            }
            else {
                String[] urnStrings = dontRetrieveUrns.split(",");
                dontRetrieve = new URN[urnStrings.length];
                for(int i = 0; i < urnStrings.length; i++) {
                    dontRetrieve[i] = new URN(urnStrings[i]);
                }
            }
            return dontRetrieve;
        }
        catch (MalformedURNException e) {
            // One malformed piece aborts the whole list, which is rethrown unchecked with the
            // MalformedURNException as its cause.
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * A named path that does not exist is reported on standard error and treated the same as an
     * absent argument.
     */
    private static File getFileArgument(String argumentName, String[] args) {
        String file = getArgumentValue(argumentName, args);
        if(file == null) {
            return null;
        }
        File f = new File(file);
        if(!f.exists()) {
            System.err.println("File does not exist: " + file);
            return null;
        }
        return f;
    }

    /**
     * Every argument is scanned, so the last match wins: "operationInputFile=a" followed by
     * "operationInputFile=b" yields "b". "operationInputFile=" alone yields an empty string, and
     * no match yields null.
     */
    private static String getArgumentValue(String prefix, String[] args) {
        String value = null;
        for(String arg : args) {
            if(arg.startsWith(prefix)) {
                value = arg.substring(prefix.length());
            }
        }
        return value;
    }

    private static boolean hasArgument(String argumentName, String[] args) {
        return Arrays.asList(args).contains(argumentName);
    }

    private static void runDocumentOperation(DocumentOperation operation, File inputFile, File selectionFile, File optionsFile, File outputFile, File exceptionFile) {
        try {
            ConsoleProgressListener progress = new ConsoleProgressListener(System.out, System.in);
            // Progress is split 10% for import, 80% for the operation and 10% for export.
            CompositeProgressListener compositeProgress = new CompositeProgressListener(progress, new double[] {0.1, 0.8, 0.1});

            compositeProgress.beginSubtask("Importing input data");
            List<AnnotatedPluginDocument> documents = new ArrayList<AnnotatedPluginDocument>();
            WritableDatabaseService localService = DatabaseServices.getLocalDatabase();
            ImportResult importResult = DocumentArchive.importFilesWithResult(Collections.singletonList(inputFile), localService, null, documents, false, ProgressListener.EMPTY);

            // Options are built from the operation for the imported documents, with the local
            // database as the results location, and are then overwritten from the options file.
            Options options = operation.getOptions(new DocumentOperationInput(documents).setResultsLocation(localService));

            applyOptionsFile(optionsFile, options);

            SequenceSelection selection = readSequenceSelection(selectionFile);

            // The callback gets an empty selection in place of a missing one, while
            // performOperation below still receives the possibly null selection.
            OperationManagerCallbackImplementation managerCallback = new OperationManagerCallbackImplementation(DatabaseServices.getLocalDatabase(),
            operation, documents, options, selection == null ? new SequenceSelection(new SelectionInterval[0]) : selection, null);

            managerCallback.setAddDescendantRecords(false);
            boolean operationRunSuccessfully = false;
            try {
                // The callback is registered as running and active before the operation starts,
                // and the finally block removes it on success and failure alike.
                RunningOperations.add(managerCallback);
                RunningOperations.setActive(managerCallback);
                compositeProgress.beginSubtask();
                operation.performOperation(documents.toArray(new AnnotatedPluginDocument[documents.size()]), compositeProgress, options, selection, managerCallback);
                // The flag is set only after performOperation returns; if it throws, the finally
                // block discards the operation record with true. After a normal return, the record
                // is discarded only if progress was cancelled.
                operationRunSuccessfully = true;
                managerCallback.discardOperationRecord(compositeProgress.isCanceled());
                compositeProgress.beginSubtask();

                List<AnnotatedPluginDocument> results = managerCallback.getResultDocuments();
                // Export happens only when the callback collected results; with an empty result
                // list, nothing is exported.
                if(!results.isEmpty()) {
                    DocumentArchive.exportDocumentsWithResult(outputFile, managerCallback.getResultDocuments(), compositeProgress, importResult);
                }
                compositeProgress.setProgress(1.0);
            }finally {
                if(!operationRunSuccessfully) {
                    managerCallback.discardOperationRecord(true);
                }
                RunningOperations.remove(managerCallback);
            }
        }
        catch(DocumentOperationException.Canceled e) {
            //nothing is written if the user cancelled
        }
        catch(Throwable e) {
            writeExceptionToFile(exceptionFile, e);
        }
    }

    /**
     * Reads the XML root element into the Options. If verifyOptionsAreValid then returns a
     * non-null message, the run is rejected with that message.
     */
    private static void applyOptionsFile(File optionsFile, Options options) throws JDOMException, IOException, DocumentOperationException {
        options.valuesFromXML(new FastSaxBuilder().build(new FileReader(optionsFile)).getRootElement());
        String invalidOptions = options.verifyOptionsAreValid();
        if(invalidOptions != null) {
            throw new DocumentOperationException(invalidOptions);
        }
    }

    private static SequenceSelection readSequenceSelection(File selectionFile) throws JDOMException, IOException, DocumentOperationException {
        // A missing selection file means no selection, and null is returned.
        if(selectionFile == null || !selectionFile.exists()) {
            return null;
        }

        try {
            return (SequenceSelection)XMLSerializer.classFromXML(new FastSaxBuilder().build(new FileReader(selectionFile)).getRootElement(), SequenceSelection.class);
        }
        catch (XMLSerializationException e) {
            // A file that does not deserialize into a SequenceSelection becomes a
            // DocumentOperationException naming the file's absolute path.
            throw new DocumentOperationException("Could not restore SequenceSelection from " + selectionFile.getAbsolutePath(), e);
        }

    }


    /**
     * The exception file is overwritten with the stack trace, and checkError flushes the writer
     * and reports any write failure. When opening or writing fails, FATAL_EXCEPTION, the I/O
     * message if there is one, and both traces go to standard output instead.
     */
    private static void writeExceptionToFile(File exceptionFile, Throwable e) {
        boolean success = true;
        IOException ioException = null;
        try {
            PrintWriter outputStream = new PrintWriter(new BufferedWriter(new FileWriter(exceptionFile)));
            e.printStackTrace(outputStream);
            if(outputStream.checkError()) {
                success = false;
            }
        }
        catch(IOException e1) {
            success = false;
            ioException = e1;
        }

        if(!success) {
            System.out.println(FATAL_EXCEPTION + (ioException != null ? ioException.getMessage() : ""));
            if(ioException != null) {
                ioException.printStackTrace();
            }
            e.printStackTrace(System.out);
        }
    }

    private static void runBlastOperation(String blastProgram, File inputFile, File selectionFile, File optionsFile, File outputFile, File exceptionFile, boolean retrieveFullDocuments, URN[] dontRetrieve) {
        try {
            ConsoleProgressListener progress = new ConsoleProgressListener(System.out, System.in);
            CompositeProgressListener compositeProgress = new CompositeProgressListener(progress, new double[] {0.1, 0.8, 0.1});
            // The service is looked up under a fixed id. If it is absent or is not a
            // SequenceSearchDatabaseService, an exception is thrown, and like every failure here
            // it is written to the exception file.
            GeneiousService seqSearchService = PluginUtilities.getGeneiousService("HeadlessGeneiousBlastService");
            if(seqSearchService == null || !(seqSearchService instanceof SequenceSearchDatabaseService)) {
                throw new IllegalArgumentException("BLAST service not available.  Check the NCBI plugin is enabled");
            }

            compositeProgress.beginSubtask("Importing input data");
            List<AnnotatedPluginDocument> documents = new ArrayList<AnnotatedPluginDocument>();
            WritableDatabaseService localService = DatabaseServices.getLocalDatabase();
            ImportResult importResult = DocumentArchive.importFilesWithResult(Collections.singletonList(inputFile), localService, null, documents, false, ProgressListener.EMPTY);

            SequenceSearchDatabaseService sequenceSearchService = (SequenceSearchDatabaseService)seqSearchService;
            HeadlessRetrieveCallback retrieveCallback = new HeadlessRetrieveCallback(compositeProgress);

            // With the retrieval flag, the imported documents are passed to retrieve, skipping the
            // dontRetrieve URNs. Otherwise a BLAST search runs on them.
            if(retrieveFullDocuments) {
                compositeProgress.beginSubtask("Performing retrieval");
                runRetrieval(documents, dontRetrieve, sequenceSearchService, retrieveCallback);
            }
            else {
                compositeProgress.beginSubtask("Running BLAST");
                runSequenceSearch(blastProgram, documents, selectionFile, optionsFile, sequenceSearchService, retrieveCallback);
            }

            compositeProgress.beginSubtask();
            // getDocuments rethrows any failure recorded while adding results, so a failed copy
            // ends up in the exception file instead of an export.
            if(!retrieveCallback.getDocuments().isEmpty()) {
                DocumentArchive.exportDocumentsWithResult(outputFile, retrieveCallback.getDocuments(), compositeProgress, importResult);
            }
            compositeProgress.setComplete();
        }
        catch(Throwable e) {
            writeExceptionToFile(exceptionFile, e);
        }
    }


    /**
     * This is reached only with a non-null options file, since the dispatch requires one whenever
     * the retrieval flag is absent. Without a selection file, the search covers the whole
     * documents.
     */
    private static void runSequenceSearch(String blastProgram, List<AnnotatedPluginDocument> documents, File selectionFile, File optionsFile, SequenceSearchDatabaseService sequenceSearchService, HeadlessRetrieveCallback retrieveCallback) throws JDOMException, IOException, DocumentOperationException, DatabaseServiceException {
        Options options = sequenceSearchService.getSequenceSearchOptions(blastProgram);
        applyOptionsFile(optionsFile, options);
        SequenceSelection selection = readSequenceSelection(selectionFile);
        SequenceSelectionWithDocuments selectionWithDocuments = selection == null ? new SequenceSelectionWithDocuments(documents) : new SequenceSelectionWithDocuments(documents, selection);
        SequenceSearchInput sequenceSearchInput = new SequenceSearchInput(selectionWithDocuments, blastProgram, options, retrieveCallback);
        sequenceSearchService.sequenceSearch(sequenceSearchInput);
    }

    private static void runRetrieval(List<AnnotatedPluginDocument> documents, URN[] dontRetrieve, SequenceSearchDatabaseService sequenceSearchService, HeadlessRetrieveCallback retrieveCallback) throws JDOMException, IOException, DocumentOperationException, DatabaseServiceException {
        sequenceSearchService.retrieve(documents.toArray(new AnnotatedPluginDocument[documents.size()]), retrieveCallback, dontRetrieve);
    }


    /**
     * Collects search or retrieval results by copying each one into the local database with its
     * properties, and getDocuments returns those copies.
     */
    private static class HeadlessRetrieveCallback extends RetrieveCallback {
        private WritableDatabaseService writableService = DatabaseServices.getLocalDatabase();
        private List<AnnotatedPluginDocument> documents = new ArrayList<AnnotatedPluginDocument>();
        private DatabaseServiceException retrievalFailure;
        private HeadlessRetrieveCallback(ProgressListener progress) {
            super(progress);
        }

        /**
         * Plain documents are wrapped into an AnnotatedPluginDocument and handled by the overload
         * below.
         */
        protected void _add(PluginDocument document, Map<String, Object> properties) {
            _add(DocumentUtilities.createAnnotatedPluginDocument(document), properties);
        }

        protected void _add(AnnotatedPluginDocument document, Map<String, Object> properties) {
            try {
                documents.add(writableService.addDocumentCopyWithProperties(document, ProgressListener.EMPTY, properties));
            }
            catch (DatabaseServiceException e) {
                // A failed copy is remembered, replacing any earlier failure, and later results
                // are still added. The failure is raised only when getDocuments is called.
                retrievalFailure = e;
                e.printStackTrace();
            }
        }

        List<AnnotatedPluginDocument> getDocuments() throws DatabaseServiceException {
            if(retrievalFailure != null) {
                throw retrievalFailure;
            }
            return documents;
        }
    }

}
