/*
 * Runs the application's command-line modes: a JCommander-driven entry (runCli) and a
 * prefix-argument entry (run) that picks one of three paths. The paths are a JSON batch of task
 * requests, a V2 batch handed to NucleusTaskRunner, or a single task assembled from "prefix=value"
 * arguments. Each path first installs a default uncaught-exception handler that writes stack
 * traces to the chosen exception file, so failures on any thread are reported the same way. Tasks
 * then go through the same order: import input documents, build the task, prepare its Options
 * (task defaults, then file or extra options, then overrides), and run it under a progress
 * listener. detectExporter and exportResults are the package-level helpers the tasks use to write
 * their results.
 */
package com.nordedex.iseek.application.cli;

import com.beust.jcommander.JCommander;
import com.beust.jcommander.ParameterException;
import com.nordedex.geneious.cli.jto.CliAddDatabaseRequest;
import com.nordedex.geneious.cli.jto.CliTaskRequest;
import com.nordedex.geneious.cli.jto.CliTaskRequests;
import com.nordedex.geneious.cli.jto.ExtraOption;
import com.nordedex.geneious.common.AppBuild;
import com.nordedex.geneious.privateApi.GeneiousServerOperationUtilities;
import com.nordedex.geneious.privateApi.PrivateApiUtilities;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.MalformedURNException;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.documents.XMLSerializer;
import com.nordedex.geneious.publicapi.plugin.DocumentFileExporter;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionOption;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.plugin.License;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.plugin.SequenceSelection;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.geneious.publicapi.utilities.xml.FastSaxBuilder;
import com.nordedex.iseek.application.ISeekMain;
import com.nordedex.iseek.application.LocalDatabaseExporterImporter;
import com.nordedex.iseek.application.LocalImportResult;
import com.nordedex.iseek.application.cli.nucleus.NucleusTaskRunner;
import com.nordedex.iseek.plugin.operations.OperationRegistry;
import com.nordedex.options.TagOption;
import com.nordedex.utilities.ConsoleProgressListener;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Function;
import com.google.common.collect.Lists;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

import org.jdom.JDOMException;

/**
 * Contains methods for running Geneious from the command line.
 */
public class GeneiousCli {
    /**
     * Each prefix marks one "prefix=value" argument; getArgValue strips the prefix, so
     * "operationUniqueId=abc" yields "abc".
     */
    public static final String batchTasksPrefix = "batchTasks=";
    public static final String batchTasksV2Prefix = "batchTasksV2=";
    public static final String operationUniqueIdPrefix = "operationUniqueId=";
    public static final String operationInputFilePrefix = "operationInputFile=";
    public static final String sequenceSelectionFilePrefix = "sequenceSelectionFile=";
    public static final String operationOptionsFilePrefix = "operationOptionsFile=";
    public static final String operationOutputFilePrefix = "operationOutputFile=";
    public static final String operationExceptionFilePrefix = "operationExceptionFile=";
    public static final String exporterUniqueIdPrefix = "exporterUniqueId=";
    public static final String exporterOptionsFilePrefix = "exporterOptionsFile=";
    public static final String blastProgramPrefix = "blastProgram=";
    public static final String addDatabasePrefix = "addDatabase=";
    /**
     * Printed to stdout, followed by the write error's message if there is one, when
     * writeFatalException cannot write the exception file.
     */
    public static final String fatalExceptionMessage = "FATAL Exception Occurred:";
    /**
     * Not in cliOptionPrefixes, so this argument alone does not make hasCliArguments return true.
     */
    public static final String databaseTypePrefix = "databaseType=";
    public static final String serviceIdPrefix = "serviceId=";

    /**
     * Matched by hasFlag as a whole argument, not as a prefix, so it carries no value.
     */
    public static final String retrieveFullDocumentsFlag = "-retrieveFullDocumentsForSummarys";
    /**
     * Both URN lists are comma-separated and parsed by parseUrns.
     */
    public static final String urnsToNotRetrievePrefix = "urnsToNotRetrieve=";
    public static final String urnsReferencedByOptionsPrefix = "urnsReferencedByOptions=";

    /**
     * Only static members; no instances are made.
     */
    private GeneiousCli() {
    }

    /**
     * Reserved prefixes: hasCliArguments uses them to decide whether CLI mode applies, and
     * parseKeyValueArgs uses them to keep these keys out of the option overrides.
     */
    private static final String[] cliOptionPrefixes = new String[] {
            batchTasksPrefix,
            batchTasksV2Prefix,
            operationUniqueIdPrefix,
            operationInputFilePrefix,
            sequenceSelectionFilePrefix,
            urnsReferencedByOptionsPrefix,
            operationOptionsFilePrefix,
            operationOutputFilePrefix,
            operationExceptionFilePrefix,
            exporterUniqueIdPrefix,
            exporterOptionsFilePrefix,
            blastProgramPrefix,
            addDatabasePrefix
    };

    /**
     * Returns true as soon as any argument starts with any reserved prefix; an empty array, or
     * arguments such as "-retrieveFullDocumentsForSummarys" or "databaseType=x" on their own, give
     * false.
     */
    public static boolean hasCliArguments(String[] args) {
        for (String prefix : cliOptionPrefixes) {
            for (String arg : args) {
                if (arg.startsWith(prefix)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * JCommander path: parses flags into CliArguments, requires a pro license, then prints help,
     * lists operations, prints one operation's options or runs an operation, and always ends the
     * JVM with System.exit.
     */
    public static void runCli(String[] args){
        // A null exception file makes the handler print uncaught errors to stderr instead of
        // writing a file.
        Thread.setDefaultUncaughtExceptionHandler(createExceptionHandler(null));
        CliArguments arguments = new CliArguments();
        args = CliArguments.stripLeadingArgs(args, true);
        JCommander jCommander = new JCommander(arguments, args);
        jCommander.setProgramName("Geneious cli");

        // Checked after parsing but before the banner or any work, so an unlicensed run stops with
        // this exception.
        if (!License.isProVersion()) {
            throw new IllegalStateException("An active license is required for command line use.");
        }

        printBetaBanner();

        if (arguments.showHelp) {
            jCommander.usage();
        } else if (!arguments.showVersion) {
            if (arguments.listOperations) {
                printOperationList();
            } else if (arguments.optionsFor != null) {
                printOperationOptions(arguments.optionsFor);
            } else {
                DocumentOperation operation = OperationRegistry.getOperation(arguments.operationId);
                Map<String, String> optionPairs = new HashMap<String, String>();
                if (arguments.optionValues != null) {
                    for (String exportArg : arguments.optionValues) {
                        // Each pair must split into exactly two parts: "minLength:50" maps
                        // minLength to 50, while a value containing a colon, such as "a:b:c",
                        // gives three parts and is rejected.
                        String[] split = exportArg.split(":");
                        if (split.length != 2) {
                            throw new ParameterException("Invalid option pair syntax, expected \"<name>:<value>\": " + exportArg);
                        }
                        optionPairs.put(split[0], split[1]);
                    }
                }

                List<File> inputFiles = new ArrayList<File>();
                for (String inputFile : arguments.inputFiles) {
                    inputFiles.add(new File(inputFile));
                }

                File outputFile = new File(arguments.outputFile);
                File optionsXmlFile = null;
                if (arguments.optionsXmlFile != null) {
                    optionsXmlFile = new File(arguments.optionsXmlFile);
                }

                try {
                    // No URNs are passed as referenced by options; the options XML file, if given,
                    // is passed along to the import.
                    ImportedDocuments importResult = DocumentImportHelper.importFilesAndMapUrns(inputFiles, new URN[0], optionsXmlFile);

                    // No sequence selection, no exporter and no exception file:
                    // ExportSettings(null, null) leaves exportResults to choose an exporter from
                    // the output file name.
                    DocumentOperationTask task = new DocumentOperationTask(
                            operation,
                            importResult.documents,
                            importResult.info,
                            null,
                            new ExportSettings(null, null),
                            new TaskFiles(outputFile, null)
                    );

                    // The task's options may be null; both the file step and the pair overrides
                    // are skipped in that case.
                    Options options = task.getOptions();
                    if (optionsXmlFile != null) {
                        if (options != null) {
                            task.exportOptions(options, optionsXmlFile);
                        }
                    }

                    // The name:value pairs are applied after the options file step, so they are
                    // the last values set before the run.
                    if (options != null) {
                        applyCommandLineOptions(options, optionPairs);
                    }

                    task.runWithOptions(options, new ConsoleProgressListener(System.out, System.in));

                } catch (DocumentOperationException.Canceled ex) {
                    //nothing to do
                } catch (Exception ex){
                    System.err.println(ex.getMessage());
                    ex.printStackTrace();
                    // Any other failure prints its message and trace and ends with exit code 1.
                    System.exit(1);
                }
            }
        }

        // Reached after help, version, listings, or a successful or cancelled run.
        System.exit(0);
    }

    /**
     * Runs the command line to perform any specified batch commands or available services
     * @param args the command line args from the user.
     */
    public static void run(String[] args) {
        // Without any reserved prefix this returns and does nothing.
        if(!GeneiousCli.hasCliArguments(args)) {
            return;
        }
        // Cleared for both batch paths; only the single-task branch below sets it to true.
        PrivateApiUtilities.setRunningFromGeneiousServerCommandLineInterface(false);

        // create=false: a batch file path that does not exist yields null after a stderr message,
        // so the code falls through to the next branch.
        File jsonTasks = getFileArg(GeneiousCli.batchTasksPrefix, args, false);
        File v2batchFile = getFileArg(GeneiousCli.batchTasksV2Prefix, args, false);
        // If both batch prefixes are given, the V1 JSON batch wins.
        if(jsonTasks != null) {
            // create=true makes the exception file, and its parent directories, if they are
            // missing.
            final File exceptionFile = GeneiousCli.getFileArg(GeneiousCli.operationExceptionFilePrefix, args, true);
            GeneiousCli.runBatchFile(jsonTasks, exceptionFile);
        } else if (v2batchFile != null) {
            File exceptionFile = GeneiousCli.getFileArg(GeneiousCli.operationExceptionFilePrefix, args, true);
            // Installed before NucleusTaskRunner so that its uncaught errors, including the
            // wrapped IOException below, are written to the exception file.
            GeneiousCli.installExceptionHandler(exceptionFile);
            try {
                NucleusTaskRunner.run(v2batchFile);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        } else {
            PrivateApiUtilities.setRunningFromGeneiousServerCommandLineInterface(true);
            GeneiousCli.runSingleTask(args);
        }
    }

    private static void installExceptionHandler(@Nullable File exceptionFile) {
        Thread.setDefaultUncaughtExceptionHandler(createExceptionHandler(exceptionFile));
    }

    /**
     * Deals with running the command line when there is only a single task i.e. when the user does not specify a batch.
     * @param args args from the command line.
     */
    public static void runSingleTask(String[] args) {
        // Every value comes from the last argument carrying its prefix; an absent prefix gives
        // null, or an empty array or list for URNs and input files.
        String operationId = getArgValue(operationUniqueIdPrefix, args);
        String blastProgram = getArgValue(blastProgramPrefix, args);
        boolean retrieveFullDocuments = hasFlag(retrieveFullDocumentsFlag, args);
        URN[] urnsReferencedByOptions = parseUrns(getArgValue(GeneiousCli.urnsReferencedByOptionsPrefix, args));
        URN[] urnsToNotRetrieve = parseUrns(getArgValue(GeneiousCli.urnsToNotRetrievePrefix, args));
        // Collects every operationInputFile= argument in order, without checking that the files
        // exist.
        List<File> inputFiles = getFileArgs(operationInputFilePrefix, args);
        File sequenceSelectionFile = getFileArg(sequenceSelectionFilePrefix, args, false);
        File optionsFile = getFileArg(operationOptionsFilePrefix, args, false);
        // Output and exception files are created if missing; both are required for any task to be
        // chosen below.
        File outputFile = getFileArg(operationOutputFilePrefix, args, true);
        File exceptionFile = getFileArg(operationExceptionFilePrefix, args, true);
        String addDatabase = getArgValue(addDatabasePrefix, args);
        String databaseType = getArgValue(databaseTypePrefix, args);
        String serviceId = getArgValue(serviceIdPrefix, args);
        String exporterId = getArgValue(exporterUniqueIdPrefix, args);
        File exporterOptionsFile = getFileArg(exporterOptionsFilePrefix, args, false);

        // Resolved first, so an unknown exporter id throws IllegalArgumentException before any
        // import; a missing id gives settings with null exporter and options.
        ExportSettings exportSettings = createExporter(exporterId, null);
        // Exporter options are restored from the file only when the exporter has options; read and
        // parse errors are rethrown unchecked before the exception handler below is installed.
        if(exporterOptionsFile != null) {
            try {
                if(exportSettings.options != null) {
                    GeneiousServerOperationUtilities.restoreOptionsValuesFromFile(exporterOptionsFile, exportSettings.options, "exporter options for " + exporterId, null);
                }
            } catch (JDOMException e) {
                throw new RuntimeException(e);
            } catch (IOException e) {
                throw new RuntimeException(e);
            } catch (DocumentOperationException e) {
                throw new RuntimeException(e);
            }
        }

        // From here on, uncaught exceptions are written to the exception file.
        installExceptionHandler(exceptionFile);

        Class<? extends CliMarker> taskClass = null;

        // Task choice needs both output and exception files, then goes by priority: an operation
        // id; else service id, database name and inputs give AddDatabaseTask; else, with inputs,
        // the retrieve flag or a BLAST options file plus program. With operationUniqueId and
        // serviceId both given, DocumentOperationTask is chosen. If nothing matches, taskClass
        // stays null and the method returns without output.
        if(outputFile != null && exceptionFile != null) {
            if(operationId != null) {
                taskClass = DocumentOperationTask.class;
            } else if(serviceId != null && addDatabase != null && !inputFiles.isEmpty()) {
                taskClass = AddDatabaseTask.class;
            } else if(!inputFiles.isEmpty()) {
                if(retrieveFullDocuments) {
                    taskClass = RetrieveFromSummariesTask.class;
                } else if(optionsFile != null && blastProgram != null) {
                    taskClass = BlastSearchTask.class;
                }
            }
        }

        Exception exception = null;
        if(taskClass != null) {
            // The first 10% of progress covers import and the remaining 90% the task itself.
            CompositeProgressListener delegateListener = new CompositeProgressListener(new ConsoleProgressListener(System.out, System.in), 0.1, 0.9);
            delegateListener.beginSubtask("Importing input data");
            try {
                SequenceSelection sequenceSelection = readSequenceSelection(sequenceSelectionFile);
                TaskFiles taskFiles = new TaskFiles(outputFile, exceptionFile);
                // When a database type is given, input files are not imported at all;
                // AddDatabaseTask then receives the first raw file instead of documents.
                boolean importToAnnotatedDocuments = databaseType == null;
                ImportedDocuments importResult = null;
                if(importToAnnotatedDocuments) {
                    importResult = DocumentImportHelper.importFilesAndMapUrns(inputFiles, urnsReferencedByOptions, optionsFile);
                }
                CliMarker task;
                if(DocumentOperationTask.class.isAssignableFrom(taskClass)) {
                    DocumentOperation operation = OperationRegistry.getOperation(operationId);
                    if(operation == null) {
                        throw new DocumentOperationException("Operation for " + operationId + " does not exist");
                    }
                    // Guards the operation path against a databaseType argument, which would
                    // otherwise leave no documents to operate on.
                    if(importResult == null) {
                        throw new RuntimeException("Import results were null. Maybe \"databaseType\" was non-null or something, value is: " + databaseType);
                    }
                    task = new DocumentOperationTask(operation, importResult.documents, importResult.info, sequenceSelection, exportSettings, taskFiles);
                } else if(AddDatabaseTask.class.isAssignableFrom(taskClass)) {
                    if(importToAnnotatedDocuments) {
                        // importResult is non-null here because no databaseType was given.
                        task = new AddDatabaseTask(serviceId, addDatabase, null, null, importResult.documents, taskFiles);
                    } else {
                        // Safe to take index 0: AddDatabaseTask is only chosen when inputFiles is
                        // non-empty.
                        File fileToMakeDBFrom = inputFiles.get(0);
                        task = new AddDatabaseTask(serviceId, addDatabase, databaseType, fileToMakeDBFrom, null, taskFiles);
                    }
                } else if(RetrieveFromSummariesTask.class.isAssignableFrom(taskClass)) {
                    // Both remaining task types take importResult as is, which is null if a
                    // databaseType argument was also supplied.
                    task = new RetrieveFromSummariesTask(blastProgram, importResult, exportSettings, taskFiles, urnsToNotRetrieve);
                } else if(BlastSearchTask.class.isAssignableFrom(taskClass)) {
                    task = new BlastSearchTask(blastProgram, importResult, sequenceSelection, exportSettings, taskFiles);
                } else {
                    throw new IllegalStateException("Don't support " + taskClass);
                }

                // All arguments are scanned, but keys that are reserved prefixes are dropped; the
                // result is null when nothing remains, and prepareOptions then leaves the options
                // untouched.
                Map<String, String> commandLineOptions = parseKeyValueArgs(args);
                Options options = prepareOptions(task, optionsFile, commandLineOptions);
                delegateListener.beginSubtask("Perfoming task");
                // Every task is treated as either an OptionsTask or a ProgressTask; options are
                // only passed to the former.
                if(task instanceof OptionsTask) {
                    ((OptionsTask) task).runWithOptions(options, delegateListener);
                } else {
                    ((ProgressTask) task).run(delegateListener);
                }
            } catch (DatabaseServiceException e) {
                // Checked failures are collected and written to the exception file below;
                // unchecked ones propagate to the installed handler, which writes the same file.
                exception = e;
            } catch (IOException e) {
                exception = e;
            } catch (DocumentOperationException.Canceled e) {
                //nothing to do
            } catch(DocumentOperationException e) {
                exception = e;
            } catch (JDOMException e) {
                exception = e;
            }

            if(exception != null) {
                writeFatalException(exceptionFile, exception);
            }
        }
    }

    /**
     * Three outcomes: "MultiFileExporter" wraps the exporter named by nestedExporterId, which must
     * be supplied; any other non-null id is looked up and must exist; a null id gives empty
     * settings. The exporter's options are returned alongside it so callers can set them before
     * export.
     */
    public static ExportSettings createExporter(@Nullable String exporterId, @Nullable String nestedExporterId) {
        DocumentFileExporter documentFileExporter = null;
        if ("MultiFileExporter".equals(exporterId)) {
            if (nestedExporterId == null) {
                throw new IllegalArgumentException("If using the MultiFileExporter to export, an internal exporter ID must be supplied.");
            }
            DocumentFileExporter nestedExporter = PluginUtilities.getDocumentFileExporter(nestedExporterId);
            documentFileExporter = new MultiFileExporter(nestedExporter);
        } else {

            if (exporterId != null) {
                documentFileExporter = PluginUtilities.getDocumentFileExporter(exporterId);
                if (documentFileExporter == null) {
                    throw new IllegalArgumentException("Could not locate any exporter with the ID " + exporterId);
                }
            }
        }
        Options options = null;
        if (documentFileExporter != null) {
            options = documentFileExporter.getOptions();
        }

        return new ExportSettings(documentFileExporter, options);
    }


    /**
     * Only OptionsTask instances get options; other tasks yield null. The order is the task's own
     * options, then the options file step, then command-line pairs, so the pairs are applied last.
     */
    @Nullable
    private static Options prepareOptions(CliMarker task, @Nullable File optionsFile, Map<String, String> commandLineOptions) throws DocumentOperationException, JDOMException, IOException {
        Options options = null;
        if(task instanceof OptionsTask) {
            options = ((OptionsTask) task).getOptions();
            if (optionsFile != null && options != null) {
                ((OptionsTask) task).exportOptions(options, optionsFile);
            }
            if (options != null) {
                applyCommandLineOptions(options, commandLineOptions);
            }
        }
        return options;
    }

    /**
     * Installs the handler for the batch's default exception file, then reads the whole JSON batch
     * with Jackson into CliTaskRequests; a read or mapping error is rethrown unchecked and so
     * reaches that handler.
     */
    public static void runBatchFile(File batchFile, @Nullable File defaultExceptionFile) {
        installExceptionHandler(defaultExceptionFile);
        ConsoleProgressListener consoleProgressListener = new ConsoleProgressListener(System.out, System.in);
        ObjectMapper objectMapper = new ObjectMapper();
        try {
            CliTaskRequests batch = objectMapper.readValue(batchFile, CliTaskRequests.class);
            runBatch(batch, consoleProgressListener);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The listener is split evenly by request count, so with three requests each gets a third of
     * the progress. failOnException is read once and applies to every request.
     */
    private static void runBatch(CliTaskRequests batch, ConsoleProgressListener delegateListener) {
        try {
            boolean failOnException = batch.getFailBatchOnUncaughtException();
            List<CliTaskRequest> requests = batch.getRequests();
            CompositeProgressListener progressListener = new CompositeProgressListener(delegateListener, requests.size());
            for (CliTaskRequest request : requests) {
                progressListener.beginSubtask();
                runRequest(request, failOnException, progressListener);
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Runs one batch request, reporting to the request's own exception file rather than the batch
     * default. Import takes the first 10% and the task the last 90%.
     */
    private static void runRequest(CliTaskRequest request, boolean failOnException, ProgressListener delegateListener) throws IOException {
        CompositeProgressListener listener = new CompositeProgressListener(delegateListener, 0.1, 0.9);
        listener.beginSubtask("Importing input data");
        File exceptionFile = new File(request.getExceptionFile());
        // Created up front so the file exists even when the request succeeds; an existing file is
        // left as it is until writeFatalException overwrites it.
        exceptionFile.createNewFile();
        try {
            // Null entries in the request's input list stay null rather than becoming File
            // objects.
            List<File> inputFiles = request.getDirectInputFiles().stream().map(s -> s == null ? null : new File(s)).collect(Collectors.toList());
            String extraOptionsFileName = request.getExtraOptionsFile();
            List<ExtraOption> extraOptions = Collections.emptyList();
            if(extraOptionsFileName != null) {
                extraOptions = readExtraOptions(new File(extraOptionsFileName));
            }
            String exporterId = request.getExporterUniqueId();
            String exporterOptionsFileName = request.getExporterExtraOptionsFile();
            // Exporter settings come from an optional JSON list of ExtraOption entries; with no
            // file the list is empty.
            List<ExtraOption> exporterOptions = exporterOptionsFileName == null ? Collections.emptyList() : readExtraOptions(new File(exporterOptionsFileName));
            // The "internalExporter" entry names the nested exporter for MultiFileExporter and is
            // removed below before the remaining entries are applied as exporter options.
            String internalExporterId = findExtraOptionValue(exporterOptions, opt -> "internalExporter".equals(opt.getName()));
            ExportSettings exportSettings = createExporter(exporterId, internalExporterId);
            if (exportSettings.options != null) {
                if ("MultiFileExporter".equals(exporterId)) {
                    exporterOptions = exporterOptions.stream().filter(opt -> !opt.getName().equals("internalExporter")).collect(Collectors.toList());
                }
                applyExtraOptions(exportSettings.options, exporterOptions);
            }
            List<AnnotatedPluginDocument> documents = null;
            // Documents are imported unless this is an add-database request with a database type,
            // in which case documents stays null and the task works from the raw input files.
            if(!(request instanceof CliAddDatabaseRequest) || ((CliAddDatabaseRequest)request).getDatabaseTypeString() == null) {
                documents = DocumentImportHelper.importDocuments(inputFiles).stream()
                        .flatMap(Collection::stream).collect(Collectors.toList());
            }
            CliMarker task = CliTaskDispatcher.execute(request, documents, inputFiles, exportSettings);
            // Batch requests pass no options file and no command-line pairs; the extra options
            // from the request's JSON file are the only overrides.
            Options options = prepareOptions(task, null, Collections.emptyMap());
            if(extraOptions != null) {
                applyExtraOptions(options, extraOptions);
            }

            // Starts the second, 90% subtask for the task itself.
            listener.beginSubtask();
            if(task instanceof OptionsTask) {
                ((OptionsTask) task).runWithOptions(options, listener);
            } else {
                ((ProgressTask)task).run(listener);
            }
        } catch (Exception e) {
            writeFatalException(exceptionFile, e);
            if(failOnException) {
                System.exit(1);
            }
        }
    }

    /**
     * Returns the string value of the first entry matching the predicate; a null list or no match
     * gives null.
     */
    @Nullable
    private static String findExtraOptionValue(@Nullable List<ExtraOption> extraOptions, Predicate<ExtraOption> predicate) {
        if(extraOptions != null) {
            Optional<ExtraOption> valueOpt = extraOptions.stream().filter(predicate).findFirst();
            return valueOpt.isPresent() ? valueOpt.get().getValueAsString() : null;
        }
        return null;
    }

    /**
     * Reads a JSON array into a List of ExtraOption through Jackson's collection type; a null file
     * gives an empty list.
     */
    private static List<ExtraOption> readExtraOptions(@Nullable File file) throws IOException {
        if(file == null) {
            return Collections.emptyList();
        }
        ObjectMapper objectMapper = new ObjectMapper();
        return objectMapper.readValue(file, objectMapper.getTypeFactory().constructCollectionType(List.class, ExtraOption.class));
    }

    /**
     * Applies each entry by name. An entry with multipleOptionValues replaces every existing value
     * of the named MultipleOptions, possibly given as a dotted path, with one new value per inner
     * list, applied recursively; two inner lists give exactly two values. Any other entry sets a
     * plain option, and an unknown name throws DocumentOperationException.
     */
    private static void applyExtraOptions(Options options, List<ExtraOption> extraOptions) throws DocumentOperationException {
        for(ExtraOption extraOption : extraOptions) {
            String optionName = extraOption.getName();

            List<List<ExtraOption>> multipleOptionValues = extraOption.getMultipleOptionValues();
            if(multipleOptionValues != null) {
                Options.MultipleOptions multipleOptions = findMultipleOptions(options, optionName);
                if(multipleOptions == null) {
                    throw new DocumentOperationException("Tried to set multioption name " + optionName + " but it didn't exist");
                }
                // Iterates over a copy because removeValue changes the list being cleared.
                for(Options optionToRemove : new ArrayList<Options>(multipleOptions.getValues())) {
                    multipleOptions.removeValue(optionToRemove);
                }
                for (List<ExtraOption> extraOptionList : multipleOptionValues) {
                    // Each new value's Options receives its own inner list of entries through this
                    // same method.
                    applyExtraOptions(multipleOptions.addValue(true), extraOptionList);
                }
                continue;
            }
            Options.Option option = options.getOption(optionName);
            if(option == null) {
                throw new DocumentOperationException("Tried to set option name " + optionName + " but it didn't exist for cli " + options.getClass() + " in version " + Geneious.getVersion() + " " + AppBuild.getBuildNumber());
            }
            // Documents are imported from the entry's input files; the result is null when the
            // entry lists no files.
            List<AnnotatedPluginDocument> inputDocs = getInputDocuments(extraOption);
            // A DocumentSelectionOption is set from documents, not from the string value, so files
            // are required for it.
            if(option instanceof DocumentSelectionOption) {
                if(inputDocs == null) {
                    throw new IllegalStateException("We expected documents for the option " + optionName + " but none were provided in the extraOptions");
                }
                final DocumentSelectionOption.FolderOrDocuments folderOrDocuments = new DocumentSelectionOption.FolderOrDocuments(inputDocs);
                ThreadUtilities.invokeNowOrWait(() -> option.setValue(folderOrDocuments));
            } else {
                String stringValue = extraOption.getValueAsString();
                ThreadUtilities.invokeNowOrWait(() -> options.setStringValue(optionName, stringValue));
                // A TagOption gets both the string value and tags built from the URNs of the
                // imported documents, when there are any.
                if(inputDocs != null && !inputDocs.isEmpty() && option instanceof TagOption) {
                    ((TagOption) option).setTags(Lists.transform(inputDocs, UrnFunction.INSTANCE));
                }
            }
        }
    }

    /**
     * Tries a direct lookup first, then resolves a dotted name one level at a time: "a.b.c" looks
     * up child options "a", then "b" inside it, then multi-option "c" there. Any missing level
     * gives null.
     */
    @Nullable
    private static Options.MultipleOptions findMultipleOptions(Options options, String optionName) {
        Options.MultipleOptions outputOption = options.getMultipleOptions(optionName);
        if(outputOption != null) {
            return outputOption;
        } else {
            String splitter = ".";
            //try and find a nested multioption output
            if(optionName.contains(splitter)) {
                // Pattern.quote is needed because a bare "." in a regex matches every character.
                List<String> values = Arrays.asList(optionName.split(Pattern.quote(splitter)));
                // A name such as "a." splits to a single element because trailing empty strings
                // are dropped, so it is rejected here.
                if(values.size() > 1) {
                    String firstName = values.get(0);
                    Map<String, Options> childOptionsList = options.getChildOptions();
                    Options childOptions = childOptionsList.get(firstName);
                    if(childOptions != null) {
                        return findMultipleOptions(childOptions, StringUtilities.join(splitter, values.subList(1, values.size())));
                    } else {
                        return null;
                    }
                } else {
                    return null;
                }
            } else {
                return null;
            }
        }
    }

    /**
     * Imports every file the entry lists and flattens the per-file results into one list; it
     * returns null when no files are listed and may return an empty list.
     */
    @Nullable
    private static List<AnnotatedPluginDocument> getInputDocuments(ExtraOption extraOption) {
        List<String> inputDocumentFiles = extraOption.getInputDocumentFiles();
        List<File> filesToImport = inputDocumentFiles == null ? null : inputDocumentFiles.stream().map(File::new).collect(Collectors.toList());
        List<List<AnnotatedPluginDocument>> inputDocsResults = filesToImport == null ? null : DocumentImportHelper.importDocuments(filesToImport);
        List<AnnotatedPluginDocument> inputDocs = inputDocsResults == null ? null : inputDocsResults.stream().flatMap(Collection::stream).collect(Collectors.toList());
        return inputDocs;
    }

    /**
     * Sets each pair by option name and string value; a null map leaves the options unchanged and
     * prints nothing.
     */
    private static void applyCommandLineOptions(Options actionOptions, @Nullable Map<String, String> commandLineOptions) {
        if(commandLineOptions != null) {
            System.out.println("\tSetting command line specified options.");
            for(Map.Entry<String, String> optionPair : commandLineOptions.entrySet()) {
                actionOptions.setValue(optionPair.getKey(), optionPair.getValue());
            }
        }
    }


    /**
     * Returns an {@link java.lang.Thread.UncaughtExceptionHandler} that will handle Exceptions by writing the stack
     * trace out to the supplied file.
     *
     *
     * @param exceptionFile the File to write the stack trace to.
     * @return the {@link java.lang.Thread.UncaughtExceptionHandler}
     */
    public static Thread.UncaughtExceptionHandler createExceptionHandler(@Nullable final File exceptionFile) {
        return new Thread.UncaughtExceptionHandler() {
            public void uncaughtException(Thread t, Throwable e) {
                if(exceptionFile != null) {
                    writeFatalException(exceptionFile, e);
                } else {
                    System.err.println("Error occurred: " + e.getMessage());
                    e.printStackTrace();
                }

				if(!TestGeneious.isRunningTest() && !ISeekMain.isShuttingDown()) {
					System.exit(1);
				}
            }
        };
    }

    //Useful operations that can be listed
    private static void printOperationOptions(String optionsFor) {
        // Looked up through PluginUtilities, whereas operations to run are looked up through
        // OperationRegistry; an unknown id prints a message and returns.
        DocumentOperation operation = PluginUtilities.getDocumentOperation(optionsFor);
        if(operation == null) {
            System.out.println("No operation found for " + optionsFor);
            return;
        }

        try {
            Options options = operation.getGeneralOptions();
            System.out.println("Options for " + optionsFor);
            printOptionsRecursive(options, "");
        } catch (DocumentOperationException e) {
            System.out.println("Unable to display available options for " + optionsFor);
        }

    }

    /**
     * Prints each option with its description, then recurses into child options with a dotted
     * prefix such as "parent.child.", the same dotted form findMultipleOptions resolves.
     */
    private static void printOptionsRecursive(Options options, String prefix) {
        for (Options.Option o : options.getOptions()) {
            // Despite its name this holds the option's description, with a fallback text when it
            // is null.
            String size = o.getDescription();
            size = size == null
                    ? "no description available"
                    : size;
            System.out.println("\t" + prefix + o.getName() + ": " + size);
        }
        for (Map.Entry<String, Options> children : options.getChildOptions().entrySet()) {
            printOptionsRecursive(children.getValue(), prefix + children.getKey() + ".");
        }
    }

    private static void printBetaBanner() {
        String LINE = "########################################################################";
        System.out.println("\n" + LINE);
        System.out.println("##                                                                    ##");
        System.out.println("##  The Geneious command line interface is in Beta, please take care  ##");
        System.out.println("##                                                                    ##");
        System.out.println(LINE + "\n");
    }

    /**
     * Fixed width of the description column; the id column is as wide as the longest unique id.
     */
    private static final int maxTableWidth = 80;
    private static void printOperationList() {
        // A HashMap, so rows come out in no set order and a repeated unique id keeps only its last
        // description.
        Map<String, String> toDisplay = new HashMap<String, String>();
        int maxUniqueIdWidth = 0;
        toDisplay.put("Unique ID", "Description");

        for (DocumentOperation documentOperation : PluginUtilities.getDocumentOperations()) {
            String uniqueId = documentOperation.getUniqueId();
            String description = documentOperation.getActionOptions().getDescription();
            if(description == null || description.isEmpty()) {
                description = "No description available.";
            }
            if(maxUniqueIdWidth < uniqueId.length()) {
                maxUniqueIdWidth = uniqueId.length();
            }
            toDisplay.put(uniqueId, description);
        }

        int[] tableWidths = new int[] {maxUniqueIdWidth, maxTableWidth};

        System.out.println("OPERATIONS\n");
        // Prints the header row with '=' borders before the body rows.
        System.out.print(TableFormatter.formatRow(
                new String[] { "UNIQUE ID", "DESCRIPTION" },
                tableWidths, '=', '|', '+', true, true
        ));
        System.out.println(formatTable(toDisplay, tableWidths));
    }

    /**
     * Concatenates one formatted row per map entry using the shared column widths.
     */
    private static String formatTable(Map<String, String> data, final int[] tableWidths) {
        StringBuilder output = new StringBuilder();
        for (Map.Entry<String, String> row : data.entrySet()) {
            output.append(TableFormatter.formatRow(
                    new String[] {row.getKey(), row.getValue()},
                    tableWidths, '-', '|', '+', false, true
            ));
        }
        return output.toString();
    }


    // Collects key=value arguments that are not one of the reserved CLI prefixes; returns null if there are none
    private static Map<String, String> parseKeyValueArgs(String[] args) {
        Map<String, String> toReturn = new HashMap<String, String>();
        List<String> internalArgs = Arrays.asList(cliOptionPrefixes);
        for (String arg : args) {
            if(!(internalArgs.contains(arg))) {
                String[] split = arg.split("=");
                if(split.length != 2) {
                    System.out.println("Ignoring incompatible option (Must be of the form key=value): " + arg);
                    continue;
                }
                if(!(internalArgs.contains(split[0] + "="))) {
                    toReturn.put(split[0], split[1]);
                }
            }
        }
        if (toReturn.isEmpty()) {
            toReturn = null;
        }

        return toReturn;
    }

    /**
     * A null or blank string gives an empty array; otherwise each comma-separated part becomes one
     * URN, so two parts give a two-element array. A malformed part fails the whole call with
     * IllegalArgumentException.
     */
    private static URN[] parseUrns(String urnsString) throws IllegalArgumentException {
        try {
            URN[] parsedUrns;
            if(urnsString == null || urnsString.trim().length() <= 0) {
                parsedUrns = new URN[0];
            } else {
                String[] urnStrings = urnsString.split(",");
                parsedUrns = new URN[urnStrings.length];
                for(int i = 0; i < urnStrings.length; i++) {
                    parsedUrns[i] = new URN(urnStrings[i]);
                }
            }
            return parsedUrns;
        } catch (MalformedURNException e) {
            throw new IllegalArgumentException(e);
        }
    }

    @Nullable
    private static File getFileArg(String prefix, String[] args, boolean create) {
        String filePath = getArgValue(prefix, args);

        if(filePath == null) {
            return null;
        }

        File toReturn = new File(filePath);

        if(!toReturn.exists() && !create) {
            System.err.println("File does not exist: " + filePath);
            return null;
        }

        if(!toReturn.exists()) {
            try {
                File dirToMake = toReturn.getParentFile();
                if(dirToMake != null) {
                    if(!dirToMake.exists()) {
                        dirToMake.mkdirs();
                    }
                    // Checked after mkdirs because mkdirs can fail, or the parent path can exist
                    // as a plain file.
                    if(!dirToMake.isDirectory()) {
                        System.err.println("Unable to create parent directories for " + filePath);
                        return null;
                    }
                }
                toReturn.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
        }
        return toReturn;
    }

    private static List<File> getFileArgs(String prefix, String[] args) {
        // Lists.transform returns a lazy view, so a new File is built each time an element is
        // read.
        return Lists.transform(getArgValues(prefix, args),new Function<String, File>() {
            public File toFile(String input) {
                return new File(input);
            }

            public File apply(String input) {
                return toFile(input);
            }
        });
    }

    @Nullable
    private static String getArgValue(String prefix, String[] args) {
        String value = null;
        for (String arg : args) {
            if(arg.startsWith(prefix)) {
                value = arg.substring(prefix.length());
            }
        }
        return value;
    }

    /**
     * Returns every value for the prefix, in argument order.
     */
    private static List<String> getArgValues(String prefix, String[] args) {
        List<String> toReturn = new ArrayList<String>();
        for (String arg : args) {
            if(arg.startsWith(prefix)) {
                toReturn.add(arg.substring(prefix.length()));
            }
        }
        return toReturn;
    }

    private static boolean hasFlag(String flagString, String[] args) {
        return Arrays.asList(args).contains(flagString);
    }

    @Nullable
    public static SequenceSelection readSequenceSelection(@Nullable File selectionFile) throws JDOMException, IOException, DocumentOperationException {
        if(selectionFile == null || !selectionFile.exists()) {
            return null;
        }
        try {
            return XMLSerializer.classFromXML(new FastSaxBuilder().build(new FileReader(selectionFile)).getRootElement(), SequenceSelection.class);
        } catch (XMLSerializationException e) {
            throw new DocumentOperationException("Could not restore SequenceSelection from " + selectionFile.getAbsolutePath(), e);
        }
    }


    ////////////////////////////////
    // File-writing methods... /////
    ////////////////////////////////


    public static void writeFatalException(File exceptionFile, Throwable e) {
        boolean successful = true;
        IOException secondaryException = null;
        try {

            PrintWriter writer = new PrintWriter(new BufferedWriter(new FileWriter(exceptionFile)));
            e.printStackTrace(writer);
            // checkError also flushes the buffered writer, which is what pushes the trace into the
            // file.
            if(writer.checkError()) {
                successful = false;
            }
        } catch (IOException e1) {
            secondaryException = e1;
            successful = false;
        }
        if(!successful) {
            System.out.println(fatalExceptionMessage + (secondaryException != null ? secondaryException.getMessage() : ""));
            if (secondaryException != null) {
                secondaryException.printStackTrace();
            }
            e.printStackTrace(System.out);
        }
    }

    @Nullable
    static DocumentFileExporter detectExporter(List<AnnotatedPluginDocument> documents, File outputFile) {
        DocumentFileExporter exporterToUse = null;
        if(!outputFile.getName().endsWith(".geneious")) {
            String extension = FileUtilities.getFileNameExtension(outputFile);
            if(extension.length() > 0) {
                List<DocumentFileExporter> possibleExporters = new ArrayList<DocumentFileExporter>();
                extension = "." + extension;
                for (DocumentFileExporter exporter : PluginUtilities.getDocumentFileExporters()) {
                    if (extension.equals(exporter.getDefaultExtension())) {
                        DocumentSelectionSignature[] signatures = exporter.getSelectionSignatures();
                        if (DocumentSelectionSignature.matches(signatures, documents)) {
                            possibleExporters.add(exporter);
                        }
                    }
                }
                if (!possibleExporters.isEmpty()) {
                    Collections.sort(possibleExporters, new Comparator<DocumentFileExporter>() {
                        public int compare(DocumentFileExporter o1, DocumentFileExporter o2) {
                            return o1.getUniqueId().compareTo(o2.getUniqueId());
                        }
                    });
                    exporterToUse = possibleExporters.get(0);
                    String fileType = exporterToUse.getFileTypeDescription();
                    System.out.println("Auto-detected output format to be " + exporterToUse.getDefaultExtension() + (fileType == null ? "" : ": " + fileType));
                }
            }
        }
        return exporterToUse;
    }

    /**
     * Writes nothing for an empty result list. The exporter is chosen by priority: the configured
     * exporter with its options, else one detected from the output name, else the local database
     * export with the import's URN map.
     */
    static void exportResults(List<AnnotatedPluginDocument> results, TaskFiles taskFiles, @Nullable LocalImportResult importResult, ExportSettings exportSettings, ProgressListener progressListener) throws DatabaseServiceException, IOException {
        if(!results.isEmpty()) {
            File outputFile = taskFiles.outputFile;

            DocumentFileExporter documentFileExporter = null;
            Options exporterOptions = null;
            if(exportSettings.exporter != null) {
                documentFileExporter = exportSettings.exporter;
                exporterOptions = exportSettings.options;
            } else {
                documentFileExporter = GeneiousCli.detectExporter(results, outputFile);
            }

            if(documentFileExporter == null) {
                LocalDatabaseExporterImporter.exportDocumentsWithUrnMap(taskFiles.outputFile, results, progressListener, importResult);
            } else {
                AnnotatedPluginDocument[] documentsArray = results.toArray(new AnnotatedPluginDocument[results.size()]);
                // A detected exporter has no preset options, so its own defaults are used.
                if(exporterOptions == null) {
                    exporterOptions = documentFileExporter.getOptions();
                }
                documentFileExporter.export(outputFile, documentsArray, progressListener, exporterOptions);
            }
        }
    }

}
