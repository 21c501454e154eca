/*
 * Runs one document operation, or one BLAST search or retrieval, without a user interface, driven
 * by key=value command-line arguments that name an operation and its input, selection, options,
 * output and exception files. The entry method parses the arguments, installs an
 * uncaught-exception handler that writes to the exception file, and dispatches to runOperation or
 * runBlastOperation. Both paths import the input file into the temporary database and run the work
 * under a three-part console progress listener. They export any results to the output file and
 * write failures as stack traces to the exception file. A private RetrieveCallback subclass
 * collects BLAST results into the temporary database.
 */
package com.nordedex.geneious.publicapi.plugin;

import com.nordedex.geneious.common.operations.OperationCallbacks;
import com.nordedex.geneious.common.privateapi.PrivateServices;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.databaseservice.SequenceSearchDatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.MalformedURNException;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.documents.XMLSerializer;
import com.nordedex.geneious.publicapi.utilities.xml.FastSaxBuilder;
import com.nordedex.iseek.application.RepositoryTransfer;
import com.nordedex.iseek.application.ImportResult;
import com.nordedex.iseek.plugin.ActionRegistry;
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

public class HeadlessOperationUtilities {

    private HeadlessOperationUtilities(){}

    /**
     * Keys ending in = are matched as a prefix of a whole argument, and the value is the rest of
     * it; for example operationInputFile=/tmp/in.fasta gives /tmp/in.fasta.
     */
    public static final String OPERATION_ID = "operationUniqueId=";
    public static final String INPUT_FILE = "operationInputFile=";
    public static final String SELECTION_FILE = "sequenceSelectionFile=";
    public static final String OPTIONS_FILE = "operationOptionsFile=";
    public static final String OUTPUT_FILE = "operationOutputFile=";
    public static final String EXCEPTION_FILE = "operationExceptionFile=";
    public static final String BLAST_PROGRAM = "blastProgram=";
    /**
     * Unlike the key prefixes, this flag is matched only as an exact whole argument.
     */
    public static final String RETRIEVE_FULL_DOCS = "-retrieveFullDocumentsForSummarys";
    public static final String DONT_RETIREVE_URNS = "urnsToNotRetrieve=";

    /**
     * Only these prefixes switch on headless mode; the retrieve-full-documents flag or the URN
     * exclusion list on its own does not.
     */
    private static final String[] headlessArgPrefixes = new String[] { OPERATION_ID, INPUT_FILE,
        SELECTION_FILE, OPTIONS_FILE, OUTPUT_FILE, EXCEPTION_FILE, BLAST_PROGRAM};

    /**
     * Printed to standard output, followed by the reason, when a stack trace cannot be written to
     * the exception file.
     */
    public static final String FATAL_EXCEPTION = "FATAL Exception Occurred:";

    /**
     * Headless mode is set to true or false on every call, using the same test the entry method
     * uses.
     */
    public static void setStateOfHeadlessModeForGeneious(final String[] args) {
        Geneious.setHeadlessMode(isHeadlessOperationRequested(args));
    }

    /**
     * True if any argument starts with any headless prefix; an argument that is just the prefix
     * with no value still counts.
     */
    private static boolean isHeadlessOperationRequested(String[] cmdLineArgs) {
        for (final String prefix : headlessArgPrefixes) {
            for (final String arg : cmdLineArgs) {
                if(arg.startsWith(prefix)) {
                    return true;
                }
            }
        }
        return false;
    }

    public static void runHeadlessOperationIfSpecifiedOnCommandLine(final String[] cmdLineArgs) {
        // check if we have been called with command line args to run an Operation in headless mode
        if(!isHeadlessOperationRequested(cmdLineArgs)) {
            return;
        }

        // get input file arguments
        DocumentOperation operation = null;
        // An unknown operation id is only reported, and the operation stays null, so the
        // generic-operation branch below is not taken.
        String operationId = getArgumentValue(OPERATION_ID, cmdLineArgs);
        if(operationId != null) {
            operation = ActionRegistry.getOperation(operationId);
            if(operation == null) {
                System.err.println("Operation for " + operationId + " does not exist");
            }
        }

        String blastService = getArgumentValue(BLAST_PROGRAM, cmdLineArgs);
        boolean retrieveFullDocs = hasArgument(RETRIEVE_FULL_DOCS, cmdLineArgs);
        // Parsing happens before the exception handler is installed, so a malformed URN in the
        // list surfaces as an IllegalArgumentException thrown to the caller.
        URN[] doNotFetch = parseUrns(getArgumentValue(DONT_RETIREVE_URNS, cmdLineArgs));
        File inputFile = getFileArgument(INPUT_FILE, cmdLineArgs);
        File selectionFile = getFileArgument(SELECTION_FILE, cmdLineArgs);
        File optionsFile = getFileArgument(OPTIONS_FILE, cmdLineArgs);
        File outputFile = getFileArgument(OUTPUT_FILE, cmdLineArgs);
        final File exceptionFile = getFileArgument(EXCEPTION_FILE, cmdLineArgs);
        // The handler replaces the process-wide default: an uncaught throwable on any thread is
        // written to the exception file, and outside tests the process exits with status 1.
        if(exceptionFile != null) {
            // if an uncaught exception occurs we write it out as well
            Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                @Override
                public void uncaughtException(Thread t, Throwable e) {
                writeExceptionToFile(exceptionFile, e);
                if(!TestGeneious.isRunningTest()) {
                    System.exit(1);
                }
                }
            });
        }

        // All three files must be given and must already exist, because getFileArgument drops
        // paths that are missing; otherwise nothing runs.
        if(inputFile == null || outputFile == null || exceptionFile == null) {
            return;
        }
        // A known operation with an options file wins. BLAST runs only when no such pair exists
        // and either full retrieval is requested or options are given, so the search branch always
        // has an options file. Any other combination does nothing.
        if(operation != null && optionsFile != null) {
            runOperation(operation, inputFile, selectionFile, optionsFile, outputFile, exceptionFile);
        } else if(blastService != null && (retrieveFullDocs || optionsFile != null)) {
            runBlastOperation(blastService, inputFile, selectionFile, optionsFile, outputFile, exceptionFile, retrieveFullDocs, doNotFetch);
        }
    }

    /**
     * Splits a comma-separated list, so two entries separated by one comma give a two-element
     * array. Null gives an empty array, and a malformed entry becomes an IllegalArgumentException
     * wrapping the MalformedURNException.
     */
    private static URN[] parseUrns(String urnList) throws IllegalArgumentException {
        try {
            URN[] urns;
            if (urnList != null) {
                String[] split = urnList.split(",");
                urns = new URN[split.length];
                for (int i = 0; i < split.length; i++) {
                    urns[i] = new URN(split[i]);
                }
            } else {
                urns = new URN[0];
            }
            return urns;
        } catch (MalformedURNException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Returns null both when the key is absent and when the named path does not exist; in the
     * second case it also prints a warning to standard error.
     */
    private static File getFileArgument(String key, final String[] cmdLineArgs) {
        String fileName = getArgumentValue(key, cmdLineArgs);
        if(fileName == null) {
            return null;
        }
        File inputFile = new File(fileName);
        if(!inputFile.exists()) {
            System.err.println("File does not exist: " + fileName);
            return null;
        }
        return inputFile;
    }

    /**
     * When several arguments share the prefix the last one wins, because the loop keeps
     * overwriting value; the result is empty if nothing follows the prefix.
     */
    private static String getArgumentValue(String argPrefix, String[] cmdLineArgs) {
        String value = null;
        for (String arg : cmdLineArgs) {
            if(arg.startsWith(argPrefix)) {
                value = arg.substring(argPrefix.length());
            }
        }
        return value;
    }
    
    private static boolean hasArgument(String argPrefix, String[] cmdLineArgs) {
        return (Arrays.asList(cmdLineArgs).contains(argPrefix));
    }

    private static void runOperation(DocumentOperation operation, File operationInputFile, File selectionFile, File operationOptionsFile,
                              File operationResultZipOutputFile, File exceptionFile) {
        try {
            ConsoleProgressListener progressListener = new ConsoleProgressListener(System.out, System.in);
            // The composite listener splits progress into three subtasks weighted 0.1, 0.8 and
            // 0.1, used in order for import, the operation itself and export; each beginSubtask
            // call moves on to the next one.
            CompositeProgressListener overallProgress = new CompositeProgressListener(progressListener, 0.1, .8, .1);
            overallProgress.beginSubtask("Importing input data");
            List<AnnotatedPluginDocument> inputDocs = new ArrayList<AnnotatedPluginDocument>();
            WritableDatabaseService tempService = PrivateServices.getTemporaryDatabaseService();
            // Input is imported into the temporary database, and the import result is kept for the
            // export step; the import itself reports to an empty listener, not the console.
            ImportResult options = RepositoryTransfer.importFilesWithResult(Collections.singletonList(operationInputFile),
                    tempService, null, inputDocs, false, ProgressListener.EMPTY);
            // Options are built for these specific input documents with results going to the
            // temporary database, then overwritten from the options file.
            Options operationOptions = operation.getOptions(new DocumentOperationInput(inputDocs).setResultsLocation(tempService));

            loadOptionsFromFile(operationOptionsFile, operationOptions);

            SequenceSelection selection = loadSequenceSelection(selectionFile);
            // The callback gets an empty selection when none was loaded, while performOperation
            // below still receives the selection that may be null.
            OperationManagerCallbackImplementation callback = new OperationManagerCallbackImplementation(PrivateServices.getTemporaryDatabaseService(), operation, inputDocs, operationOptions, selection != null ? selection : new SequenceSelection(new SequenceSelection.SelectionInterval[0]), null);
            try {
                // Registered and activated before the operation runs and unregistered in the
                // finally block, so a failing operation does not leave the callback registered.
                OperationCallbacks.register(callback);

                OperationCallbacks.activate(callback);
                overallProgress.beginSubtask();
                operation.performOperation(inputDocs.toArray(new AnnotatedPluginDocument[inputDocs.size()]), overallProgress, operationOptions, selection, callback);
                overallProgress.beginSubtask();
                // No export happens when the operation produced nothing, so the output file is
                // left as it was.
                if(!callback.getResultDocuments().isEmpty()) {
                    RepositoryTransfer.exportDocuments(operationResultZipOutputFile, callback.getResultDocuments(), overallProgress, options);
                }
                overallProgress.setProgress(1.0);
            } finally {
                OperationCallbacks.unregister(callback);
            }
        } catch (DocumentOperationException.Canceled ex) {
            // a cancelled operation is not written to the exception file
        } catch (Throwable ex) {
            // Every other Throwable, errors included, ends up here, and the method then returns
            // normally.
            writeExceptionToFile(exceptionFile, ex);
        }
    }

    /**
     * Reads the whole options file as XML and applies its root element. A non-null message from
     * verifyOptionsAreValid becomes a DocumentOperationException, which the callers' catch blocks
     * send to the exception file.
     */
    private static void loadOptionsFromFile(File operationOptionsFile, Options operationOptions) throws JDOMException, IOException, DocumentOperationException {
        //load the options stored in the file into the given options
        operationOptions.valuesFromXML(new FastSaxBuilder().build(new FileReader(operationOptionsFile)).getRootElement());
        String verifyOptionsResult = operationOptions.verifyOptionsAreValid();
        if(verifyOptionsResult != null) {
            throw new DocumentOperationException(verifyOptionsResult);
        }
    }

    /**
     * A null or missing file yields null, meaning no selection; a file whose XML does not
     * deserialize into a SequenceSelection is reported with its absolute path.
     */
    private static SequenceSelection loadSequenceSelection(File sequenceSelectionFile) throws JDOMException, IOException, DocumentOperationException {
        SequenceSelection selection = null;
        if(sequenceSelectionFile != null && sequenceSelectionFile.exists()) {
            try {
                selection = (SequenceSelection)XMLSerializer.classFromXML(new FastSaxBuilder().build(new FileReader(sequenceSelectionFile)).getRootElement(), SequenceSelection.class);
            } catch (XMLSerializationException e) {
                throw new DocumentOperationException("Could not restore SequenceSelection from " + sequenceSelectionFile.getAbsolutePath(), e);
            }
        }
        return selection;
    }

    /**
     * Success means the stream reports no error after printing; checkError also flushes the
     * buffer, so the trace reaches the file before success is judged.
     */
    private static void writeExceptionToFile(File exceptionFile, Throwable ex) {
        PrintWriter printWriter = null;
        IOException ie = null;
        boolean printed = false;
        try {
            printWriter = new PrintWriter(new BufferedWriter(new FileWriter(exceptionFile)));
            ex.printStackTrace(printWriter);
            printed = !printWriter.checkError();
        } catch (IOException e) {
            ie = e;
        }
        // If the file could not be opened or written, the marker and any I/O message go to
        // standard output, the I/O trace goes to standard error, and the original trace goes to
        // standard output, so the failure is still visible.
        if(!printed) {
            System.out.println(FATAL_EXCEPTION + (ie != null ? ie.getMessage() : ""));
            if(ie != null) {
                ie.printStackTrace();
            }
            ex.printStackTrace(System.out);
        }
        
    }

    private static void runBlastOperation(final String databaseServiceName, final File sequenceInputFile,
                                   final File selectionFile, final File optionsFile, final File resultZipFile,
                                   final File exceptionFile, final boolean retrieveFullDocuments,
                                   final URN[] doNotFetch) {
        try  {
            ConsoleProgressListener progressListener = new ConsoleProgressListener(System.out, System.in);
            CompositeProgressListener overallProgress = new CompositeProgressListener(progressListener, 0.1, .8, .1);

            // The service is looked up by a fixed id; if it is absent or of the wrong type, an
            // IllegalArgumentException is thrown, which the catch below writes to the exception
            // file.
            final GeneiousService service = PluginUtilities.getGeneiousService("HeadlessGeneiousBlastService");
            if (service == null || !(service instanceof SequenceSearchDatabaseService)) {
                throw new IllegalArgumentException("BLAST service not available.  Check the NCBI plugin is enabled");
            }

            overallProgress.beginSubtask("Importing input data");
            List<AnnotatedPluginDocument> inputDocs = new ArrayList<AnnotatedPluginDocument>();
            WritableDatabaseService tempService = PrivateServices.getTemporaryDatabaseService();
            ImportResult options = RepositoryTransfer.importFilesWithResult(Collections.singletonList(sequenceInputFile),
                    tempService, null, inputDocs, false, ProgressListener.EMPTY);

            SequenceSearchDatabaseService sequenceSearchService = (SequenceSearchDatabaseService) service;
            HeadlessRetrieveCallback searchCallback = new HeadlessRetrieveCallback(overallProgress);
            // Retrieval takes priority: with the flag set, the options and selection files are
            // ignored even if they are given.
            if (retrieveFullDocuments) {
                overallProgress.beginSubtask("Performing retrieval");
                runRetrieval(inputDocs, doNotFetch, sequenceSearchService, searchCallback);
            } else {
                overallProgress.beginSubtask("Running BLAST");
                runSequenceSearch(databaseServiceName, inputDocs, selectionFile, optionsFile, sequenceSearchService, searchCallback);
            }

            overallProgress.beginSubtask();
            // getDocuments rethrows the callback's last storage failure, so a partial result is
            // not exported and the failure is written to the exception file instead.
            if (!searchCallback.getDocuments().isEmpty()) {
                RepositoryTransfer.exportDocuments(resultZipFile, searchCallback.getDocuments(), overallProgress, options);
            }

            overallProgress.setComplete();
        } catch (Throwable ex) {
            writeExceptionToFile(exceptionFile, ex);
        }
    }

    private static void runSequenceSearch(String databaseServiceName, List<AnnotatedPluginDocument> inputDocs,
                                          File selectionFile, File optionsFile, SequenceSearchDatabaseService sequenceSearchService,
                                          HeadlessRetrieveCallback searchCallback) throws JDOMException, IOException, DocumentOperationException, DatabaseServiceException {
        // The BLAST program argument selects the option set and is also passed as the service name
        // in the search input.
        Options sequenceSearchOptions = sequenceSearchService.getSequenceSearchOptions(databaseServiceName);

        loadOptionsFromFile(optionsFile, sequenceSearchOptions);

        SequenceSelection selection = loadSequenceSelection(selectionFile);
        // Without a selection file the search covers the whole of each input document.
        SequenceSelectionWithDocuments docsWithSelection = selection == null ?
                new SequenceSelectionWithDocuments(inputDocs) : new SequenceSelectionWithDocuments(inputDocs, selection);

        SequenceSearchDatabaseService.SequenceSearchInput sequenceSearchInput =
                new SequenceSearchDatabaseService.SequenceSearchInput(docsWithSelection, databaseServiceName,
                        sequenceSearchOptions, searchCallback);

        sequenceSearchService.sequenceSearch(sequenceSearchInput);
    }

    private static void runRetrieval(List<AnnotatedPluginDocument> inputDocs, URN[] doNotRetrieve, SequenceSearchDatabaseService service,
                                     HeadlessRetrieveCallback searchCallback) throws JDOMException, IOException, DocumentOperationException, DatabaseServiceException {
        // URNs from the exclusion list are passed on to retrieve; with no list the array is empty.
        service.retrieve(inputDocs.toArray(new AnnotatedPluginDocument[inputDocs.size()]), searchCallback, doNotRetrieve);
    }

    /**
     * Collects results by copying each one into the temporary database with its metadata. A failed
     * copy is printed and remembered rather than thrown, so later results are still stored.
     */
    private static class HeadlessRetrieveCallback extends RetrieveCallback {
        private final WritableDatabaseService service = PrivateServices.getTemporaryDatabaseService();
        private final List<AnnotatedPluginDocument> documents = new ArrayList<AnnotatedPluginDocument>();
        private DatabaseServiceException lastException;

        private HeadlessRetrieveCallback(ProgressListener listener) {
            super(listener);
        }

        @Override
        protected void _add(PluginDocument document, Map<String, Object> metaData) {
            // Plain documents are wrapped and then handled by the annotated overload.
            _add(DocumentUtilities.createAnnotatedPluginDocument(document), metaData);
        }

        @Override
        protected void _add(AnnotatedPluginDocument document, Map<String, Object> metaData) {
            try {
                documents.add(service.addDocumentCopyWithProperties(document, ProgressListener.EMPTY, metaData));
            } catch (DatabaseServiceException e) {
                lastException = e;
                e.printStackTrace();
            }
        }

        /**
         * Only the most recent failure is kept and rethrown; when there is none, the list of
         * stored copies itself is returned.
         */
        List<AnnotatedPluginDocument> getDocuments() throws DatabaseServiceException {
            if (lastException != null) {
                throw lastException;
            }
            return documents;
        }
    }
}
