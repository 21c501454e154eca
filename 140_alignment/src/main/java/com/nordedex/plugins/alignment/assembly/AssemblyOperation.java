/*
 * Runs a document operation that assembles or maps nucleotide reads by handing them to an
 * installed assembler plugin, in one of three menu variants fixed by the AssemblyType given at
 * construction. performOperation saves and checks the options, adds the reference documents to the
 * selection, may trim, and splits the inputs into groups. It then either assembles the groups one
 * after another on the calling thread or queues one job per read pair on a multi-threaded
 * processing system. Each group's output passes through recordGroupResult into a shared
 * AssemblyTask, which holds builders for unused and used reads, consensus exporters and counters.
 * Whatever those still hold is saved at the end, followed by a report or a no-contigs dialog.
 * getOptions builds AssemblyOptions from the selection and uses a sampled check for chromatogram
 * reads.
 */
package com.nordedex.plugins.alignment.assembly;

import com.nordedex.fileimportexport.consensus.ConsensusExporter;
import com.nordedex.geneious.common.LicenseMessages;
import com.nordedex.geneious.common.operations.OperationChecks;
import com.nordedex.geneious.common.privateapi.Environment;
import com.nordedex.geneious.publicapi.components.Badge;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.DocumentNoteUtilities;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.sequence.DefaultSequenceListDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideGraph;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListOnDisk;
import com.nordedex.geneious.publicapi.plugin.Assembler;
import com.nordedex.geneious.publicapi.plugin.AssemblerInput;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationInput;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.DocumentType;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.geneious.publicapi.plugin.License;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.plugin.RuntimeDocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.SequenceSelection;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.MultiThreadedProcessingSystem;
import com.nordedex.geneious.publicapi.utilities.MultiThreadedTask;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.utilities.IntCounter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import javax.annotation.Nullable;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

/**
 * There is one instance per AssemblyType, and that type decides the menu placement, the unique id,
 * the help text and the minimum selection size.
 */
public class AssemblyOperation extends DocumentOperation {

    /**
     * These are the fixed menu variants. Each constant carries a menu label, a toolbar label, a
     * suffix for the operation id, a description, a reference-option flag, icons, a menu position
     * and a badge, which is null for all three constants.
     */
    public enum AssemblyType {
        DENOVO("De Novo Assemble...", "De Novo", "_Denovo", "Assemble reads (eg. Sanger or NGS) without using a reference", false, IconUtilities.getIcons("denovo16.png", "denovo24.png", "denovo32.png", "denovo48.png", "denovo64.png"), 0.213, null),
        REFERENCE("Map to Reference(s)...", "Map to Reference(s)", "_Reference", "Align sequences or reads to a reference. Can be used for re-assembly, variant finding, locating a sub-sequence etc", false, StandardIcons.mappingAlignment.getIcons(), 0.212, null),
        OLD("Assembly...", "Assembly", "", "Assemble a contig from sequences or contigs", true, StandardIcons.assembly.getIcons(), 0.230, null);

        final String menuName;
        final String toolbarName;
        /**
         * This suffix is appended to the unique id in getUniqueId. OLD has an empty suffix, so the
         * three variants still get distinct ids.
         */
        final String preferenceSuffix;
        final String description;
        /**
         * Only OLD sets this flag to true.
         */
        final boolean showReferenceOption;
        private final Icons icons;
        /**
         * getActionOptions reads this only for DENOVO and REFERENCE, so OLD's value has no effect
         * there.
         */
        private final double menuPosition;
        private final Badge badge;

        AssemblyType(String menuName, String toolbarName, String preferenceSuffix, String description, boolean showReferenceOption, Icons icons, double menuPosition, Badge badge) {
            this.menuName = menuName;
            this.toolbarName = toolbarName;
            this.preferenceSuffix = preferenceSuffix;
            this.description = description;
            this.showReferenceOption = showReferenceOption;
            this.menuPosition = menuPosition;
            this.icons = icons;
            this.badge = badge;
        }
    }
    private final AssemblyType assemblyType;
    static final String TRIM_OPTIONS_NAME = "trimOptions";
    public static final String REFERENCE_SEQUENCE_NAME = "referenceSequenceName";

    public AssemblyOperation(AssemblyType assemblyType) {
        this.assemblyType = assemblyType;
    }

    @Override
    public GeneiousActionOptions getActionOptions() {
        // Licensing is not required for the operation as a whole; assembleGroups checks the chosen
        // assembler's licence once per group.
        GeneiousActionOptions actionOptions = new GeneiousActionOptions(assemblyType.menuName, assemblyType.description, assemblyType.icons)
                .setLicensedOnly(false);

        if(assemblyType.badge != null) {
            actionOptions.setBadge(assemblyType.badge);
        }
        // DENOVO and REFERENCE are placed in the popup menu and given a toolbar name, but are kept
        // out of the main toolbar. They are then wrapped as an entry under the align/assemble
        // submenu, while OLD keeps plain top-level options.
        if (assemblyType != AssemblyType.OLD) {
            actionOptions.setInPopupMenu(true, assemblyType.menuPosition)
                    .setInMainToolbar(false, assemblyType.menuPosition)
                    .setToolbarName(assemblyType.toolbarName);
            actionOptions = GeneiousActionOptions.createSubmenuActionOptions(GeneiousActionOptions.ALIGN_ASSEMBLE_MENU_ACTION_OPTIONS, actionOptions);
        }

        // actionOptions now refers to the object returned by createSubmenuActionOptions, so for
        // DENOVO the popup placement is applied to that object as well.
        if (assemblyType == AssemblyType.DENOVO) {
            actionOptions.setInPopupMenu(true, assemblyType.menuPosition);
        }

        return actionOptions;
    }

    @Override
    public String getHelp() {
        // OLD and DENOVO share the same help text, and REFERENCE adds that the reference may
        // optionally be part of the selection.
        StringBuilder html = new StringBuilder("<html>");

        switch (assemblyType) {
            case OLD:
            case DENOVO:
                html.append("Select two or more sequences to assemble them.<br>")
                        .append("Select any mixture of contigs and/or sequences to assemble together.");
                break;
            case REFERENCE:
                html.append("Select the reads to be mapped and optionally select the reference sequence in order to run map to reference.");
                break;
        }

        html.append("</html>");
        return html.toString();
    }

    @Override
    public String getUniqueId() {
        // For example, REFERENCE gives the literal id followed by "_Reference", while OLD gives
        // the literal id with nothing appended.
        return "com.nordedex.plugins.alignment.AssemblyOperation"+assemblyType.preferenceSuffix;
    }

    @Override
    public DocumentSelectionSignature[] getSelectionSignatures() {
        // REFERENCE accepts a single nucleotide sequence because the reference can come from the
        // options; the other variants need at least two. No variant sets an upper limit.
        return new DocumentSelectionSignature[] { DocumentSelectionSignature.forNucleotideSequences(assemblyType == AssemblyType.REFERENCE ? 1 : 2, Integer.MAX_VALUE, true) };
    }

    @Override
    public boolean loadDocumentsBeforeShowingOptions() {
        return false;
    }

    @Override
    public boolean cacheDocumentsBeforeShowingOptions() {
        return true;
    }

    @Override
    public boolean loadDocumentsBeforeRunningOperation() {
        return false;
    }

    @Override
    public double getFractionOfTimeToSaveResults() {
        return 0;
    }

    /**
     * Returns the selection followed by each reference's source document, in reference order. The
     * LinkedHashSet drops a reference that was already selected: selecting R1, R2 and Ref with Ref
     * as the reference gives [R1, R2, Ref] rather than a duplicate. A reference without a source
     * document aborts the run.
     */
    private static AnnotatedPluginDocument[] combineWithReferenceDocuments(AnnotatedPluginDocument[] inputDocuments, AssemblyOptions options) throws DocumentOperationException {
        List<AssemblerInput.ReferenceSequence> referenceSequences = options.getReferenceSequences();
        Set<AnnotatedPluginDocument> docs = new LinkedHashSet<AnnotatedPluginDocument>();
        Collections.addAll(docs, inputDocuments);
        for (AssemblerInput.ReferenceSequence referenceSequence : referenceSequences) {
            AnnotatedPluginDocument sourceAnnotatedPluginDocument = referenceSequence.getSourceAnnotatedPluginDocument();
            if (sourceAnnotatedPluginDocument == null) {
                throw new DocumentOperationException("No reference sequence selected");
            }
            docs.add(sourceAnnotatedPluginDocument);
        }

        return docs.toArray(new AnnotatedPluginDocument[0]);
    }

    @Override
    public void performOperation(AnnotatedPluginDocument[] annotatedDocuments, ProgressListener progressListener, Options inputOptions, SequenceSelection sequenceSelection, OperationCallback operationCallback) throws DocumentOperationException {
        OperationChecks.checkBeforeRunning();

        // With no assembler plugins installed, the user is told and the run ends with no results;
        // getOptions returns null in the same case.
        if (PluginUtilities.getAssemblers().isEmpty()) {
            Dialogs.showMessageDialog("<html><b>There are no Assembler Plugins installed</b><br><br>To install plugins go to Plugins in the Tools menu.</html>", "No Assembler Plugins Installed");
            return ;
        }

        // Wall time, whole-JVM CPU time and thread CPU time are all sampled before any work
        // starts, so that writeReport can compute the durations.
        long startMilliTime = SystemUtilities.milliTime();
        long startJvmCpuTime = SystemUtilities.getJavaVirtualMachineCpuTime();
        long startCurrentThreadCpuTime = SystemUtilities.getCurrentThreadCpuTime();

        progressListener.setMessage("Preparing documents for assembly");
        progressListener.setIndeterminateProgress();
        AssemblyOptions options = (AssemblyOptions)inputOptions;

        //Flye can't run on sequences with names over 255 characters.
        if (checkFlyeNameLength(annotatedDocuments, options)) {
            return;
        }

        updateProgressTitle(progressListener, options);

        // Preferences are saved before the checks below that can throw, so the chosen settings
        // persist even when the run then fails.
        options.savePreferences();

        // Results go into a sub-folder named by the name prefix. A database error while creating
        // it becomes an operation failure carrying that error's message.
        if(options.isSavingInSubfolder()) {
            try {
                operationCallback.setSubFolder(options.getNamePrefix());
            }
            catch (DatabaseServiceException e) {
                throw new DocumentOperationException("Can't create results sub-folder: " + e.getMessage());
            }
        }

        // Mapping requires the reference to come from the selected documents. Otherwise the run
        // stops with a message asking the user to select both the reads and the reference.
        if(options.isMappingToReference() && !options.isReferenceFromDocuments()) {
            throw new DocumentOperationException("<html><b>No reference sequence selected</b><br><br>Select both the reads and the reference sequence in the document table before choosing Map to Reference.</html>");
        }

        // From this point on, annotatedDocuments includes the reference documents, so trimming,
        // grouping and the AssemblyTask all see them.
        annotatedDocuments = combineWithReferenceDocuments(annotatedDocuments, options);
        // trimInputs returns the listener for the rest of the run. It returns null when the user
        // declines the read-only warning, which ends the run with nothing assembled.
        progressListener = trimInputs(progressListener, options, annotatedDocuments);

        if(progressListener == null) {
            return;
        }

        AssemblyTask assemblyTask = new AssemblyTask(options, operationCallback, annotatedDocuments);
        // createAssemblyGroups sets this counter. In pair mode it holds an approximate read-entry
        // count rather than a number of list groups, and it is still used as the progress total.
        IntCounter groupCount = new IntCounter(0);

        Iterable<AssemblyInputEntry> groupInputs = createAssemblyGroups(annotatedDocuments, assemblyTask, groupCount);
        assemblyTask.groupCount = groupCount.get();
        // singleGroup decides whether an assembler failure is rethrown or collected. It also
        // decides whether writeReport adds the contig summary and warnings.
        assemblyTask.singleGroup = assemblyTask.groupCount == 1;
        // Assembly gets 95% of the progress and saving gets the remaining 5%.
        CompositeProgressListener assemblyProgress = new CompositeProgressListener(progressListener, 0.95, 0.05);

        // Inputs of 10,000 sequences or more clear the document selection before assembly starts,
        // unless the run is non-interactive, headless or a test.
        unselectDocumentsIfLarge(options.getNumberOfSequences2());

        StringBuilder combinedErrorMsg = new StringBuilder();
        // This map keeps groups in insertion order for the report. It is keyed by callback name,
        // so two groups with the same name keep only the later batch.
        Map<String, AssemblyBatch> resultMap = new LinkedHashMap<String, AssemblyBatch>();

        // Pair mode saves each job's results as the job finishes and keeps no resultMap, so no
        // report is written for it below.
        if (assemblyTask.assembleByPairs) {
            assembleByPairs(assemblyTask, groupInputs, assemblyProgress);

        } else {
            assembleGroups(assemblyProgress, groupInputs, assemblyTask, combinedErrorMsg, resultMap);
        }

        assemblyProgress.beginNextSubtask("Saving Results");

        // Builders that still hold reads after all groups were processed are saved here under the
        // run's overall prefix. Unused reads are saved first, then used reads, then consensus
        // exports when exporting is enabled.
        saveUnusedReads(assemblyTask);
        saveUsedReads(assemblyTask);
        saveOptionalResults(assemblyTask);

        // A cancel after saving skips the dialog, the report and the collected error message.
        if (progressListener.isCanceled()) {
            return;
        }

        // When nothing was output, saved or failed to save, the progress is completed and
        // interactive runs get a dialog listing each group's references and reads.
        if (assemblyTask.outputCount.get() == 0 && !assemblyTask.hasSavedDocuments.get() && !assemblyTask.hasFailedSaves.get()) {
            progressListener.setProgress(1.0);
            if(!Environment.isNonInteractive()) {
                showNoContigsDialog(groupInputs);
            }
        } else if(!assemblyTask.assembleByPairs) {
            writeReport(startMilliTime, startCurrentThreadCpuTime, startJvmCpuTime, assemblyTask, resultMap);
        }

        // Failures collected from multi-group runs are raised only after every group has run and
        // its results were saved, so the run still ends as failed.
        if (combinedErrorMsg.length() > 0) {
            throw new DocumentOperationException(combinedErrorMsg.toString());
        }
    }

    /**
     * Runs the assembler once per group on the calling thread and gives each group an equal share
     * of the progress. Each group's AssemblyOperationCallback receives that group's output, and
     * recordGroupResult then merges it into the task and resultMap.
     */
    private void assembleGroups(ProgressListener progressListener, Iterable<AssemblyInputEntry> groupInputs, AssemblyTask assemblyTask, StringBuilder combinedErrorMsg, Map<String, AssemblyBatch> resultMap) throws DocumentOperationException {
        CompositeProgressListener groupProgress = new CompositeProgressListener(progressListener, assemblyTask.groupCount);
        int groupNumber = 0;
        for (AssemblyInputEntry groupInput : groupInputs) {
            groupNumber++;
            groupProgress.throwExceptionIfCanceled();
            AssemblyOperationCallback callback = new AssemblyOperationCallback(assemblyTask, groupInput);
            // In a multi-group run each sub-task is labelled with the group's position and name,
            // such as group 2 of 5; a single group only shows "Starting assembly".
            if (!assemblyTask.singleGroup) {
                groupProgress.beginSubtask("Assembling group  " + groupNumber + " of " + assemblyTask.groupCount + " (" + callback.name + ")");
            } else {
                groupProgress.setMessage("Starting assembly");
            }
            CompositeProgressListener assemblingProgress = new CompositeProgressListener(groupProgress, 1);
            assemblingProgress.beginSubtask("Assembling");
            // This check depends only on the shared assembler, so if it fails it fails on the
            // first group, before any group is assembled.
            if (assemblyTask.assembler.isLicensedOnly() && !License.isLicensed()) {
                throw new DocumentOperationException(LicenseMessages.getNotLicensedMessage());
            }
            // A group with no reads skips the assembler but is still recorded below, so it still
            // gets a batch in the report.
            if (callback.input.getNumberOfReadSequences() > 0) {
                try {
                    assemblyTask.assembler.assemble(assemblyTask.options.getAssemblerOptions(), callback.input, assemblingProgress, callback);
                } catch (DocumentOperationException e) {
                    // With a single group, the failure propagates unchanged and ends
                    // performOperation before anything is saved.
                    if (assemblyTask.singleGroup) {
                        throw e;
                    }
                    // With several groups, keep going and report every failed sample at the end
                    if (combinedErrorMsg.length() == 0) {
                        combinedErrorMsg.append("One or more samples failed:\n");
                    }
                    // Each failed group adds one line made of its sample name in bold, a colon and
                    // the exception message.
                    combinedErrorMsg.append("<b>").append(callback.sampleName).append("</b>: ").append(e.getMessage()).append("\n");
                }
            }
            // Cancellation is checked after assembly, so a cancel during assemble does not get
            // recorded as a result.
            assemblingProgress.throwExceptionIfCanceled();
            recordGroupResult(callback, assemblyTask, resultMap);
        }
    }

    /**
     * Pairs the group callback, which is used for counting and recording, with the callback that
     * stores the assembler's output until saveResults is called on completion.
     */
    private static class AssemblyJob {
        final AssemblyOperationCallback callback;
        final AssembleByPairsCallbackThatStoresResults pairCallback;

        public AssemblyJob(AssemblyOperationCallback callback, AssembleByPairsCallbackThatStoresResults pairCallback) {
            this.callback = callback;
            this.pairCallback = pairCallback;
        }
    }

    /**
     * This value serves both as the processing system's batch size and as the interval between
     * progress updates in assembleByPairs.
     */
    public static final int BATCH_SIZE = 100;
    /**
     * Each read pair becomes one job. process runs the assembler without progress reporting, and
     * finishedProcessing saves the stored output and records the pair with a null resultMap.
     */
    private void assembleByPairs(final AssemblyTask assemblyTask, Iterable<AssemblyInputEntry> groupInputs, final ProgressListener assemblyProgress) throws DocumentOperationException {
        MultiThreadedProcessingSystem<AssemblyJob> processingSystem = new MultiThreadedProcessingSystem<AssemblyJob>("assembleByPairs", BATCH_SIZE, 5, MultiThreadedTask.getNumberOfProcessors()) {
            @Override
            public void process(AssemblyJob job) throws DocumentOperationException {
                if (job.callback.input.getNumberOfReadSequences() > 0) {
                    assemblyTask.assembler.assemble(assemblyTask.options.getAssemblerOptions(), job.callback.input, ProgressListener.EMPTY, job.pairCallback);
                }
            }

            @Override
            public void finishedProcessing(AssemblyJob job) throws DocumentOperationException {
                job.pairCallback.saveResults();
                recordGroupResult(job.callback, assemblyTask, null);
            }
        };
        processingSystem.setThresholdToStartThreads(10);
        try {
            int count = 0;
            // The data types are read from the first input and passed, wrapped as unmodifiable, to
            // every later input, so all pairs share the first pair's data types.
            List dataTypes = Collections.emptyList();
            for (AssemblyInputEntry groupInput : groupInputs) {
                AssemblerInput input = groupInput.getInput();
                if(count == 0) {
                    dataTypes = Collections.unmodifiableList(input.getDataTypes());
                }
                else {
                    input.setDataTypes(dataTypes);
                }
                input.disableSettingReferencedDocumentsOnContig();
                // Every 100th pair reports count out of groupCount; for example, pair 300 of an
                // estimated 1,000 shows 0.3. The other pairs only check for cancellation. Because
                // groupCount is an estimate, the ratio is approximate.
                if(++count % BATCH_SIZE == 0) {
                    assemblyProgress.setProgressOrThrow(count, assemblyTask.groupCount, true);
                }
                else {
                    assemblyProgress.throwExceptionIfCanceled();
                }
                AssemblyOperationCallback callback = new AssemblyOperationCallback(assemblyTask, groupInput);
                processingSystem.add(new AssemblyJob(callback, new AssembleByPairsCallbackThatStoresResults(callback)));
            }
        }
        finally {
            // Because this call sits in the finally block, the method waits for the queued jobs
            // even when the loop throws through a cancel or a read error.
            processingSystem.waitForCompletion();
        }
    }

    /**
     * Wall time becomes the duration line. The report document gathers the inputs, reads,
     * references, options and per-group batches, and is then passed to showReport.
     */
    private void writeReport(long startMilliTime, long startCurrentThreadCpuTime, long startJvmCpuTime, AssemblyTask assemblyTask, Map<String, AssemblyBatch> resultMap) throws DocumentOperationException {
        long milliSecondsTaken = SystemUtilities.milliTime() - startMilliTime;
        long currentThreadCpuTimeTaken = SystemUtilities.getCurrentThreadCpuTime() - startCurrentThreadCpuTime;
        long javaVirtualMachineCpuTimeTaken = SystemUtilities.getJavaVirtualMachineCpuTime() - startJvmCpuTime;

        String html = buildDurationSummary(assemblyTask.options, milliSecondsTaken, currentThreadCpuTimeTaken, javaVirtualMachineCpuTimeTaken);

        // Only a single group gets the warnings text, and its contig summary is added only when
        // the run is not mapping to a reference.
        if (assemblyTask.singleGroup) {

            if (!assemblyTask.options.isMappingToReference()) {
                html += "<br>" + assemblyTask.contigSummary.getSummary();
            }
            html += assemblyTask.warningText + "<br>";
        }
        // For example, the prefix "S1 " gives "S1 Report", and an empty prefix gives "Assembly
        // Report".
        String reportName = assemblyTask.namePrefix.length() > 0 ? assemblyTask.namePrefix + "Report" : "Assembly Report";

        AssemblyReportDocument doc = new AssemblyReportDocument(
                Arrays.asList(assemblyTask.inputDocuments),
                new ArrayList<AnnotatedPluginDocument>(assemblyTask.readDocuments),
                assemblyTask.referenceDocuments,
                assemblyTask.referenceOnlyDocuments,
                assemblyTask.options,
                reportName,html,
                resultMap);

         showReport(assemblyTask.options, assemblyTask.operationCallback, resultMap, doc);
    }

    /**
     * Returns the same listener when no trimming applies. After trimming it returns a composite
     * listener whose second, 90-weight share covers the rest of the run. It returns null when the
     * user cancels at the read-only prompt.
     */
    @Nullable
    private static ProgressListener trimInputs(ProgressListener progressListener, AssemblyOptions options, AnnotatedPluginDocument[] annotatedDocuments) throws DocumentOperationException {
        TrimOptionsForAssembly trimOptions = options.getTrimOptions();
        // Trimming needs trim options whose method is not UseExisting, plus either a method other
        // than None or dissolving contigs. For example, None with dissolving switched on still
        // calls trimDocuments, while None with dissolving switched off does not.
        boolean shouldTrim = trimOptions != null && trimOptions.getMethod() != TrimOptionsForAssembly.Method.UseExisting && (trimOptions.getMethod() != TrimOptionsForAssembly.Method.None || options.isDissolvingContigs());
        if(shouldTrim) {
            CompositeProgressListener trimmingProgress = new CompositeProgressListener(progressListener, 10, 90);
            trimmingProgress.beginSubtask("Trimming");
            boolean allDocumentsEditable = Arrays.stream(annotatedDocuments).noneMatch(AnnotatedPluginDocument::isReadOnly);
            // Trimming proceeds without a prompt in headless mode, when no document is read-only,
            // or when the options are already marked as updating. The fourth argument passed is
            // true only when no document is read-only.
            if (Geneious.isHeadless() || allDocumentsEditable || options.isUpdating()) {
                AssemblyTrimmer.trimDocuments(annotatedDocuments, options.getReferenceSequences(), trimOptions, allDocumentsEditable, trimmingProgress);
            }
            else {
                // The updating flag is set before the prompt, so later runs with these options do
                // not ask again. Once the user accepts, trimming runs with the editable flag set
                // to false.
                options.setUpdating(true);
                boolean okClicked = Dialogs.showContinueCancelDialog("Some of your selected documents are read-only, but you have selected to trim these documents. Continuing will not save changes to these documents.", "Some documents are read-only", null, Dialogs.DialogIcon.WARNING);
                if(okClicked) {
                    AssemblyTrimmer.trimDocuments(annotatedDocuments, options.getReferenceSequences(), trimOptions, false, trimmingProgress);
                }
                else {
                    return null;
                }
            }
            // Starts the second sub-task, which receives all progress that the caller reports
            // afterwards.
            trimmingProgress.beginSubtask();
            progressListener = trimmingProgress;
        }
        return progressListener;
    }

    /**
     * Returns true when the chosen assembler's short name matches the checked name and any input
     * nucleotide sequence has a name longer than 255 characters; a dialog explains the limit and
     * the caller stops. Every document's sequences are fetched whenever that assembler is chosen.
     */
    private static boolean checkFlyeNameLength(AnnotatedPluginDocument[] annotatedDocuments, AssemblyOptions options) throws DocumentOperationException {
        if (options.getAssembler().getShortName().equals("Flye")) {
            int count = 0;
            for (AnnotatedPluginDocument annotatedDocument : annotatedDocuments) {
                List<? extends SequenceDocument> sequenceDocuments = SequenceUtilities.getSequences(new AnnotatedPluginDocument[]{annotatedDocument}, SequenceDocument.Alphabet.NUCLEOTIDE, ProgressListener.EMPTY);
                if (sequenceDocuments.stream().anyMatch(doc -> doc.getName().length() > 255)) {
                    count++;
                }
            }
            if (count > 0) {
                Dialogs.showMessageDialog("Flye cannot run on sequences with names over 255 characters.<br>Try the Edit -> Batch Rename tool to shorten the names of your sequences.");
                return true;
            }
        }
        return false;
    }

    /**
     * With export enabled, consensus documents are saved once here for the whole run instead of
     * per group in recordGroupResult: contigs first, then scaffolds.
     */
    private void saveOptionalResults(AssemblyTask task) throws DocumentOperationException {
        if(task.exportResults) {
            saveConsensusDocument(task, task.contigExporter, ProgressListener.EMPTY, false);
            saveConsensusDocument(task, task.scaffoldExporter, ProgressListener.EMPTY, true);
        }
    }

    /**
     * Sets hasSavedDocuments so that performOperation does not show the no-contigs dialog when
     * only used reads were written.
     */
    private void saveUsedReads(AssemblyTask assemblyTask) throws DocumentOperationException {
        if(assemblyTask.saveUsedReads && addUsedReadsDocument(assemblyTask.namePrefix, assemblyTask.consensusListBuilder, ProgressListener.EMPTY, assemblyTask.operationCallback, assemblyTask.sampleName)) {
            assemblyTask.hasSavedDocuments.set(true);
        }
    }

    /**
     * Saves the contig builder with the paired flag and the scaffold builder with the unpaired
     * flag. Each is saved only when it holds sequences, and the pair labels are added only when
     * labelPairs is set.
     */
    private void saveUnusedReads(AssemblyTask assemblyTask) throws DocumentOperationException {
        if(assemblyTask.splitUnusedReads) {
            if (addUnusedReadsDocument(assemblyTask, assemblyTask.unusedContigDocs, assemblyTask.namePrefix, assemblyTask.contigListBuilder, ProgressListener.EMPTY, true, assemblyTask.sampleName)) {
                assemblyTask.hasSavedDocuments.set(true);
            }
            if(addUnusedReadsDocument(assemblyTask, assemblyTask.unusedScaffoldDocs, assemblyTask.namePrefix, assemblyTask.scaffoldListBuilder, ProgressListener.EMPTY, false, assemblyTask.sampleName)) {
                assemblyTask.hasSavedDocuments.set(true);
            }
        }
    }

    /**
     * Merges one group's output into the task. It fills in the unused-read count when the
     * assembler gave none, saves the group's read lists when the result is a plain document list,
     * saves the per-group consensus, and converts the result documents into entries. An
     * AssemblyBatch is stored only when resultMap is non-null.
     */
    private void recordGroupResult(AssemblyOperationCallback callback, AssemblyTask assemblyTask, Map<String, AssemblyBatch> resultMap) throws DocumentOperationException {
        // This runs only when no unused count arrived and the input does not save unused reads.
        // For example, 1,000 reads with 940 in contigs gives 60. If consensus is not built from
        // reads and 950 reads were assembled, 50 is used instead. Consensus-only assemblers get
        // -1, meaning unknown, which also disables contig selection below.
        if(callback.unusedCount.get() == 0 && !callback.input.isSaveUnusedReads()) {
            int unusedSequences = (int)(callback.input.getNumberOfReadSequences() - callback.contigReadCount.get());
            if(!assemblyTask.consensusFromReads && callback.assembledCount.get() > 0) {
                 unusedSequences = (int)(callback.input.getNumberOfReadSequences() - callback.assembledCount.get());
            }
            if (assemblyTask.assembler.getContigOutputSupport() == Assembler.ContigOutputSupport.ConsensusOnly) {
                callback.unusedCount.set(-1);
            } else {
                callback.unusedCount.set(unusedSequences);
            }
        }

        // This applies in group mode when the result lists documents rather than contigs. Pair
        // mode leaves the builders to be saved once at the end of the run.
        if(callback.result.getContigs() == null && !assemblyTask.assembleByPairs) {
            // Save the unused and used reads of this group under the group's own prefix
             String groupPrefix = assemblyTask.options.isAssemblingListsSeparately() ? callback.name + " " : assemblyTask.namePrefix;
            // When lists are assembled separately, the group's name becomes the prefix, so group
            // "L1" gives "L1 Unused Reads"; otherwise the run's prefix is used.
            if(assemblyTask.splitUnusedReads) {

                if(addUnusedReadsDocument(assemblyTask, assemblyTask.unusedContigDocs, groupPrefix, assemblyTask.contigListBuilder, ProgressListener.EMPTY, true, callback.sampleName)) {
                    // addUnusedReadsDocument appends the document it saved to this list, so the
                    // last element is the one just saved, and it is linked into this group's
                    // result entries.
                    callback.resultEntries.add(new SingleDocumentEntry(assemblyTask.unusedContigDocs.get(assemblyTask.unusedContigDocs.size() - 1)));
                    assemblyTask.hasSavedDocuments.set(true);
                }

                if(addUnusedReadsDocument(assemblyTask, assemblyTask.unusedScaffoldDocs, groupPrefix, assemblyTask.scaffoldListBuilder, ProgressListener.EMPTY, false, callback.sampleName)) {
                    callback.resultEntries.add(new SingleDocumentEntry(assemblyTask.unusedScaffoldDocs.get(assemblyTask.unusedScaffoldDocs.size() - 1)));
                    assemblyTask.hasSavedDocuments.set(true);
                }
            }

            if(assemblyTask.saveUsedReads && addUsedReadsDocument(groupPrefix, assemblyTask.consensusListBuilder, ProgressListener.EMPTY, assemblyTask.operationCallback, callback.sampleName)) {
                assemblyTask.hasSavedDocuments.set(true);
            }
        }

        AnnotatedPluginDocument consensusDocument = null;
        AnnotatedPluginDocument scaffoldDocument = null;
        // Without export, the consensus documents are saved for this group here and attached to
        // its batch. With export enabled, both stay null and saveOptionalResults saves them once
        // at the end.
        if(!assemblyTask.exportResults) {
            consensusDocument = saveConsensusDocument(assemblyTask, assemblyTask.contigExporter, ProgressListener.EMPTY, false);
            scaffoldDocument = saveConsensusDocument(assemblyTask, assemblyTask.scaffoldExporter, ProgressListener.EMPTY, true);
        }

        List<AssemblyEntry> foundContigs = new ArrayList<AssemblyEntry>();
        // Result documents are classified as follows. Alignments become Contig entries. Sequence
        // lists become single-document entries carrying the references whose source is that same
        // document. Anything else becomes a sequence entry with index -1, marked as changed when
        // it is a reference document.
        if(callback.result.getContigs() != null) {
            foundContigs.addAll(callback.result.getContigs());
        }
        else {
            for (AnnotatedPluginDocument singleDocument : callback.result.getDocuments()) {
                if(DocumentType.isAlignment(singleDocument)) {
                    foundContigs.add(new Contig(singleDocument));
                }
                else if(DocumentType.isSequenceList(singleDocument)) {
                    foundContigs.add(new SingleDocumentEntry(singleDocument, referencesFromDocument(singleDocument, assemblyTask.referenceSequences), assemblyTask.withReferenceList));
                }
                else {
                    AlignmentSequenceEntry sequenceEntry = new AlignmentSequenceEntry(singleDocument, -1);
                    if (assemblyTask.options.isReferenceDocument(singleDocument)) {
                        sequenceEntry.markChanged();
                    }
                    foundContigs.add(sequenceEntry);
                }
            }
        }
        // Contigs are selected automatically only when this group has no result entries yet,
        // unused reads are not split out, and consensus is built from reads.
        if(assemblyTask.selectContigs && callback.resultEntries.isEmpty() && !assemblyTask.splitUnusedReads && assemblyTask.consensusFromReads) {
            callback.resultEntries.addAll(selectContigsForReads(callback.readDocuments, foundContigs, callback.unusedCount.get()));
        }

        // resultMap is null in pair mode, where no report batch is kept.
        if (resultMap != null) {
            resultMap.put(callback.name, new AssemblyBatch(callback.name, foundContigs, callback.readDocuments, callback.resultEntries, callback.unusedCount.get(), callback.scaffoldCount.get(), consensusDocument, callback.consensusCount.get(), scaffoldDocument));
        }
    }

    /**
     * Builds one block per group containing up to 50 reference names and a bulleted list of the
     * group's output documents, with the blocks joined by "/" separators. For example, references
     * A and B with documents r1 and r2 give "Reference Sequence: [A, B]" followed by a list of r1
     * and r2. A reference read error is rethrown unchecked from inside the stream.
     */
    private static void showNoContigsDialog(Iterable<AssemblyInputEntry> groupInputs) {
        String message = StreamSupport.stream(groupInputs.spliterator(), false).map(groupInput -> {
            List<String> referenceSequenceNames = new ArrayList<>();
            for (int i = 0; i < Math.min(50, groupInput.getInput().getNumberOfReferenceSequences()); i++) {
                try {
                    referenceSequenceNames.add(groupInput.getInput().getReferenceSequence(i, ProgressListener.EMPTY).getName());
                } catch (DocumentOperationException e) {
                    throw new RuntimeException(e);
                }
            }
            String readList = groupInput.getOutputDocuments().stream().map(AnnotatedPluginDocument::getName).collect(Collectors.joining("</li><li>", "<ul><li>", "</li></ul>"));
            return "Reference Sequence: " + referenceSequenceNames + "<br/>Reads:" + readList;
        }).collect(Collectors.joining("<br/>/<br/>"));
        Dialogs.showMessageDialog("<html><strong>This assembly run produced no contigs</strong><br/><br/>" + message + "</html>", "No Contigs Found", null, Dialogs.DialogIcon.INFORMATION);
    }

    /**
     * Returns the assembler inputs and sets groupCount. There are four modes: pairs separately,
     * which is lazy with one entry per read pair; grouping by name or fields; lists separately;
     * and one group holding everything.
     */
    private Iterable<AssemblyInputEntry> createAssemblyGroups(AnnotatedPluginDocument[] annotatedDocuments, AssemblyTask assemblyTask, IntCounter groupCount) throws DocumentOperationException {
        List<AssemblyInputEntry> groupInputs = new ArrayList<AssemblyInputEntry>();

        if (assemblyTask.options.isAssemblingPairsSeparately()) {

            List<AnnotatedPluginDocument> docs = Arrays.asList(annotatedDocuments);
            AssemblerInput pairInput = new AssemblerInput(docs, Collections.<AnnotatedPluginDocument>emptyList(), true);

            // Each document counts its sequences minus half of those with mates. For example,
            // 1,000 sequences of which 800 have mates count as 600 entries: 400 pairs plus 200
            // single reads. This estimate is the only groupCount in pair mode, because this branch
            // returns before the count is set below.
            int approximateReadCount = 0;
            for (AnnotatedPluginDocument doc : docs) {
                int numSequences = (int) SequenceUtilities.getNumberOfSequences(doc, SequenceDocument.Alphabet.NUCLEOTIDE);
                Integer pairCount = (Integer) doc.getFieldValue(DocumentField.NUCLEOTIDE_SEQUENCES_WITH_MATES_COUNT);
                if (pairCount != null) {
                    numSequences -= pairCount / 2;
                }
                approximateReadCount += numSequences;
            }

            groupCount.set(approximateReadCount);

            // Every iterator made from the returned iterable shares this one Reads cursor, so
            // iterating the iterable a second time continues from where the previous pass stopped.
            final AssemblerInput.Reads reads = pairInput.getReads();

            return new Iterable<AssemblyInputEntry>() {
                public Iterator<AssemblyInputEntry> iterator() {
                    return new Iterator<AssemblyInputEntry>() {
                        public boolean hasNext() {
                            return reads.hasNext();
                        }

                        public AssemblyInputEntry next() {
                            try {
                                // A checked read error is wrapped unchecked because Iterator.next
                                // cannot declare it.
                                return AssemblyInputEntry.createForRead(reads.getNextReadPair(), docs);
                            } catch (DocumentOperationException e) {
                                throw new RuntimeDocumentOperationException(e);
                            }
                        }
                    };
                }
            };
        }

        // Grouping by name or by fields takes precedence over list-separate mode, and each map
        // entry becomes one group named by its key.
        if (assemblyTask.options.isGroupingByName() || assemblyTask.options.isGroupingByDocumentFields()) {
            for (Map.Entry<String, List<AnnotatedPluginDocument>> entry : assemblyTask.options.getGroupedDocuments().entrySet()) {
                String groupName = entry.getKey();
                List<AnnotatedPluginDocument> docList = entry.getValue();
                groupInputs.add(AssemblyInputEntry.createFromEntries(assemblyTask.options, assemblyTask.useReferenceNames, assemblyTask.entryLimit, groupName, docList));
            }
        } else if (assemblyTask.options.isAssemblingListsSeparately()) {
            // The reference source documents seed every list's group, so each list is assembled
            // against all the references.
            Set<AnnotatedPluginDocument> referenceDocumentSet = new HashSet<AnnotatedPluginDocument>();
            for (AssemblerInput.ReferenceSequence referenceSequence : assemblyTask.referenceSequences) {
                referenceDocumentSet.add(referenceSequence.getSourceAnnotatedPluginDocument());
            }

            // Any documents that are not lists are put into a separate group
            List<AnnotatedPluginDocument> outsideAGroupList = new ArrayList<AnnotatedPluginDocument>();

            for (AnnotatedPluginDocument d : annotatedDocuments) {
                if (!referenceDocumentSet.contains(d)) {
                    List<AnnotatedPluginDocument> groupInputList = new ArrayList<AnnotatedPluginDocument>(referenceDocumentSet);
                    if(SequenceListDocument.class.isAssignableFrom(d.getDocumentClass())) {
                        // A list that is itself a reference is already in the group and is not
                        // added twice.
                        if (!groupInputList.contains(d)) {
                            groupInputList.add(d); // the list itself
                        }
                        groupInputs.add(AssemblyInputEntry.createFromRequest(d.getName(), groupInputList, assemblyTask));
                    }
                    else {
                        outsideAGroupList.add(d);
                    }
                }
            }

            // Documents that are not lists are pooled, together with the references, into one
            // extra group. For example, lists L1 and L2 plus sequences s1 and s2 give three
            // groups.
            if(!outsideAGroupList.isEmpty()) {
                outsideAGroupList.addAll(referenceDocumentSet);
                groupInputs.add(AssemblyInputEntry.createFromRequest("Sequences not in a list", outsideAGroupList, assemblyTask));
            }
        } else {
            // By default there is a single unnamed group holding every document, references
            // included.
            groupInputs.add(AssemblyInputEntry.createFromRequest(null, Arrays.asList(annotatedDocuments), assemblyTask));
        }

        // Duplicate reference names are allowed only when mapping with an assembler that supports
        // them. Pair mode never reaches this point because its branch returns earlier.
        if(assemblyTask.options.isMappingToReference() && assemblyTask.options.getAssembler().supportsReferenceSequencesWithDuplicateNames()) {
            for (AssemblyInputEntry groupInput : groupInputs) {
                groupInput.getInput().setAllowDuplicateReferenceSequenceNames(true);
            }
        }
        groupCount.set(groupInputs.size());
        return groupInputs;
    }

    /**
     * buildDocumentFromBuilder installs a fresh builder from this method after each save.
     */
    static SequenceListOnDisk.Builder<SequenceDocument> newReadsBuilder() throws DocumentOperationException {
        return new SequenceListOnDisk.Builder<SequenceDocument>(false, SequenceDocument.Alphabet.NUCLEOTIDE, false);
    }

    /**
     * Uses identity comparison (==), so a reference is kept only when its source is this exact
     * document object.
     */
    private List<AssemblerInput.ReferenceSequence> referencesFromDocument(AnnotatedPluginDocument doc, List<AssemblerInput.ReferenceSequence> referenceSequences) {
        List<AssemblerInput.ReferenceSequence> references = new ArrayList<AssemblerInput.ReferenceSequence>();
        for (AssemblerInput.ReferenceSequence referenceSequence : referenceSequences) {
            if(referenceSequence.getSourceAnnotatedPluginDocument() == doc) {
                references.add(referenceSequence);
            }
        }
        return references;
    }

    /**
     * For example, assembly name "Run" with assembler short name "X" gives "Run - X". A short name
     * equal to the literal checked here is not appended.
     */
    private void updateProgressTitle(ProgressListener progressListener, AssemblyOptions options) {
        String nameToUse = options.getAssemblyName();
        String shortName = options.getAssembler().getShortName();
        if (!"Geneious".equals(shortName)) {
            nameToUse += " - " + shortName;
        }
        progressListener.setTitle(nameToUse);
    }

    /**
     * CPU time is added only for assemblers whose short name starts with the checked prefix, and
     * it uses whole-JVM CPU time. For example: "Assembly Duration: 2 minutes and 5 seconds (4
     * minutes and 10 seconds CPU time)<br>".
     */
    private String buildDurationSummary(AssemblyOptions options, long milliSecondsTaken, long currentThreadCpuTimeTaken, long javaVirtualMachineCpuTimeTaken) {
        StringBuilder html = new StringBuilder();
        html.append("Assembly Duration: ").append(formatDuration(milliSecondsTaken));

        if (options.getAssembler().getShortName().startsWith("Geneious")) {
            html.append(" (").append(formatDuration(javaVirtualMachineCpuTimeTaken)).append(" CPU time)");
        }
        html.append("<br>");
        return html.toString();
    }

    /**
     * The unit is chosen by range. 250 ms gives "0.250 seconds", 12,340 ms gives "12.34 seconds",
     * 125,000 ms gives "2 minutes and 5 seconds", and 3,660,000 ms gives "1 hour and 1 minute".
     * The minute and hour forms truncate, and a value just under a minute can format as "60.00
     * seconds".
     */
    private static String formatDuration(long durationMilliSeconds) {
        if(durationMilliSeconds < 1000) {
            return String.format("%1.3f seconds", durationMilliSeconds/1000.0);
        }
        if(durationMilliSeconds < 1000*60) {
            return String.format("%1.2f seconds", durationMilliSeconds/1000.0);
        }
        if (durationMilliSeconds < 1000 * 60 * 60) {
            long seconds = durationMilliSeconds / 1000;
            return String.format("%d minute%s and %d second%s", seconds / 60, pluralSuffix(seconds/60), seconds % 60, pluralSuffix(seconds%60));
        }
        long minutes = (durationMilliSeconds / 1000) / 60;
        return String.format("%d hour%s and %d minute%s", minutes/60, pluralSuffix(minutes/60), minutes % 60, pluralSuffix(minutes%60));
    }

    /**
     * Only exactly 1 is singular, so 0 gives "0 seconds".
     */
    private static String pluralSuffix(long quantity) {
        return quantity == 1 ? "" : "s" ;
    }

    /**
     * Keeps the entries that no input read document references and that are not alignment-only.
     * The selection is returned only if their read counts add up exactly to expectedSelectedReads;
     * any uncertainty returns an empty list, so the caller adds nothing.
     */
    private List<AssemblyEntry> selectContigsForReads(List<AnnotatedPluginDocument> assemblyReads, List<AssemblyEntry> assemblyEntries, int expectedSelectedReads) {
        List<AssemblyEntry> selection = new ArrayList<AssemblyEntry>();

        // -1 means the unused count is unknown, as with consensus-only assemblers, so there is
        // nothing to match against.
        if (expectedSelectedReads == -1) {
            return Collections.emptyList();
        }

        List<AssemblyEntry> entriesToCheck = new ArrayList<>();
        // A contig is expanded into its member entries only when there is one entry per
        // non-reference row. For example, 5 rows including a reference must match 4 entries. A
        // mismatch, or a document that is not an alignment, aborts the selection.
        for (AssemblyEntry assemblyEntry : assemblyEntries) {
            if (assemblyEntry instanceof Contig) {
                PluginDocument document = DocumentUtilities.getDocumentByURN(assemblyEntry.getUrn()).getDocumentOrNull();
                if (document instanceof SequenceAlignmentDocument) {
                    SequenceAlignmentDocument contigDocument = (SequenceAlignmentDocument) document;
                    if (contigDocument.getNumberOfSequences() -
                            (contigDocument.getContigReferenceSequenceIndex() == -1 ? 0 : 1)
                            == ((Contig) assemblyEntry).getContigs().size()) {
                        entriesToCheck.addAll(((Contig) assemblyEntry).getContigs());
                    } else {
                        return Collections.emptyList();//can't tell which sequences were used in this contig
                    }
                } else {
                    return Collections.emptyList();
                }
            } else {
                entriesToCheck.add(assemblyEntry);
            }
        }

        int actualSelectedReads = 0;
        for (AssemblyEntry assemblyEntry : entriesToCheck) {
            boolean referenced = false;
            // An entry inside an alignment is traced to the document its row references. If the
            // row references nothing, the URN is null and the selection is aborted.
            URN derivedFrom = assemblyEntry.getUrn();
            if(assemblyEntry instanceof AlignmentSequenceEntry) {
                int contigIndex = ((AlignmentSequenceEntry) assemblyEntry).getIndex();
                if(contigIndex != -1) {
                    derivedFrom = getReferencedDocumentUrn(derivedFrom, contigIndex);
                }
            }
            if(derivedFrom == null) {
                return Collections.emptyList();
            }
            // Every read is checked with no early exit, and |= keeps the flag true once any read
            // references the entry.
            for (AnnotatedPluginDocument assemblyRead : assemblyReads) {
                referenced |= assemblyRead.getReferencedDocuments().contains(derivedFrom);
            }

            // For example, if 60 unused reads are expected, selected entries with read counts 40
            // and 20 pass, but 40 alone fails and returns an empty list.
            if (!referenced && !assemblyEntry.isAlignmentOnly()) {
                 selection.add(assemblyEntry);
                 actualSelectedReads += assemblyEntry.getReadCount();
            }
        }
        if(actualSelectedReads != expectedSelectedReads) {
            return Collections.emptyList();
        }

        return selection;
    }

    /**
     * Returns null when the document cannot be loaded, is not an alignment, or has no document
     * referenced at that row.
     */
    private URN getReferencedDocumentUrn(URN derivedFrom, int contigIndex) {
        PluginDocument pluginDocument = DocumentUtilities.getDocumentByURN(derivedFrom).getDocumentOrNull();
        if(pluginDocument instanceof SequenceAlignmentDocument) {
            AnnotatedPluginDocument referencedDocument = ((SequenceAlignmentDocument) pluginDocument).getReferencedDocument(contigIndex);
            if(referencedDocument != null) {
                return referencedDocument.getURN();
            }
        }
        return null;
    }

    /**
     * Names the export from the prefix and the count. For example, prefix "S1 " with 3 documents
     * gives "S1 Consensus Sequences", or "S1 Contigs"/"S1 Scaffolds" when namesAsScaffolds is set;
     * a single document drops the plural. Returns null when nothing was exported, otherwise the
     * saved document.
     */
    private AnnotatedPluginDocument saveConsensusDocument(AssemblyTask assemblyTask, ConsensusExporter exporter, ProgressListener progressListener, boolean isScaffolds) throws DocumentOperationException {
        boolean addToNewFolder = assemblyTask.addToFolder;
        int documentCount = exporter.getDocumentCount();
        String name = assemblyTask.namePrefix + "Consensus" + (documentCount == 1 ? "" : " Sequences");
        if(assemblyTask.namesAsScaffolds) {
            name = assemblyTask.namePrefix + (isScaffolds ? "Scaffold" : "Contig") + (documentCount == 1 ? "" : "s");
        }
        // Export takes 80% of this progress and saving takes 20%.
        CompositeProgressListener saving = new CompositeProgressListener(progressListener, 0.8, 0.2);
        saving.beginSubtask();
        List<AnnotatedPluginDocument> consensusDocs = exporter.export(false, "Consensus sequences", ConsensusExporter.ExportSettings.createDefault(), null, saving, name);
        if(consensusDocs.isEmpty()) {
            return null;
        }
        // Only the first exported document receives the source notes and is saved.
        AnnotatedPluginDocument annotated = consensusDocs.get(0);
        if(assemblyTask.noteSource.sourceDocument != null) {
            DocumentNoteUtilities.addNotesTo(annotated, assemblyTask.noteSource.sourceDocument.getAllNotes());
        }
        saving.beginSubtask();
        return assemblyTask.operationCallback.addDocument(annotated, addToNewFolder, saving);
    }

    /**
     * An empty builder returns false and saves nothing. Otherwise the reads become one list
     * document named prefix + "Unused Reads", with " (Paired)" or " (Unpaired)" appended when
     * labelPairs is set. The saved document is appended to the given list, which callers read back
     * from its end.
     */
    private boolean addUnusedReadsDocument(AssemblyTask assemblyTask, List<AnnotatedPluginDocument> unsedDoc, String namePrefix, AtomicReference<SequenceListOnDisk.Builder<SequenceDocument>> unused, ProgressListener progressListener, boolean paired, String sampleName) throws DocumentOperationException {
        if(unused.get().getNumberOfSequences() == 0){
            return false;
        }
        CompositeProgressListener saveProgress = new CompositeProgressListener(progressListener, 2);
        AnnotatedPluginDocument unusedReads = buildDocumentFromBuilder(unused, saveProgress);
        String name = namePrefix + "Unused Reads";
        if(assemblyTask.labelPairs) {
            if(paired) {
                name += " (Paired)";
            }
            else {
                name += " (Unpaired)";
            }
        }
        unusedReads.setName(name);
        // Cancellation is checked after the builder has already been swapped for an empty one, so
        // a cancel here leaves those reads unsaved.
        if (progressListener.isCanceled()) throw new DocumentOperationException.Canceled();
        saveProgress.beginNextSubtask();
        unusedReads.setFieldValue(DocumentField.SAMPLE_NAME_FIELD, sampleName);
        unsedDoc.add(assemblyTask.operationCallback.addDocument(unusedReads, true, saveProgress));
        return true;
    }

    /**
     * Follows the same flow as addUnusedReadsDocument, but uses the fixed name suffix "Used
     * Reads", adds no pair label, and keeps the saved document in no list.
     */
    private boolean addUsedReadsDocument(String namePrefix, AtomicReference<SequenceListOnDisk.Builder<SequenceDocument>> used, ProgressListener progressListener, OperationCallback operationCallback, String sampleName) throws DocumentOperationException {
        if(used.get().getNumberOfSequences() == 0) {
            return false;
        }
        CompositeProgressListener saveProgress = new CompositeProgressListener(progressListener, 2);
        AnnotatedPluginDocument usedReads = buildDocumentFromBuilder(used, saveProgress);
        usedReads.setName(namePrefix + "Used Reads");
        if (progressListener.isCanceled()) throw new DocumentOperationException.Canceled();
        saveProgress.beginNextSubtask();
        usedReads.setFieldValue(DocumentField.SAMPLE_NAME_FIELD, sampleName);
        operationCallback.addDocument(usedReads, true, saveProgress);
        return true;
    }

    /**
     * Converts the builder's reads into a list document, then swaps in a new empty builder.
     * Because the builder sits in an AtomicReference that the task shares, the next group and the
     * final save start from empty.
     */
    private AnnotatedPluginDocument buildDocumentFromBuilder(AtomicReference<SequenceListOnDisk.Builder<SequenceDocument>> builder, ProgressListener progressListener) throws DocumentOperationException {
        CompositeProgressListener saveProgress = new CompositeProgressListener(progressListener, 2);
        DefaultSequenceListDocument usedReadsList = builder.get().toSequenceListDocument(saveProgress);
        builder.set(newReadsBuilder());
        saveProgress.beginNextSubtask();
        return DocumentUtilities.createAnnotatedPluginDocument(usedReadsList, saveProgress);
    }

    /**
     * Returns a document only when there is exactly one batch: its single source document, or,
     * when it has none, the scaffold consensus and then the contig consensus, if either was saved
     * with a URN. showReport uses this to decide whether the pop-up can be skipped.
     */
    private static AnnotatedPluginDocument getSingleResultDocument(Map<String, AssemblyBatch> resultMap) {
        if(resultMap.size() == 1) {
            AssemblyBatch singleEntry = resultMap.values().iterator().next();
            List<AnnotatedPluginDocument> sourceDocuments = singleEntry.sourceDocuments;
            if(sourceDocuments.size() == 1) {
                return sourceDocuments.get(0);
            }
            else if(sourceDocuments.size() == 0 && singleEntry.scaffoldConsensusSequences != null && singleEntry.scaffoldConsensusSequences.getUrn() != null) {
                return DocumentUtilities.getDocumentByURN(singleEntry.scaffoldConsensusSequences.getUrn());
            }
            else if(sourceDocuments.size() == 0 && singleEntry.consensusSequences != null && singleEntry.consensusSequences.getUrn() != null) {
                return DocumentUtilities.getDocumentByURN(singleEntry.consensusSequences.getUrn());
            }
        }
        return null;
    }

    /**
     * A saved report takes priority. Otherwise nothing is shown when there is a single result
     * document and no unassembled reads. In any other case an interactive client gets a non-modal
     * report dialog with a Close button.
     */
    private static void showReport(final AssemblyOptions options, OperationCallback operationCallback, Map<String, AssemblyBatch> resultMap, AssemblyReportDocument doc) throws DocumentOperationException {
        if (options.isSavingReport()) {
            operationCallback.addDocument(DocumentUtilities.createAnnotatedPluginDocument(doc),
                    false, ProgressListener.EMPTY);
        } else if (getSingleResultDocument(resultMap) != null && doc.noUnassembledReads()) {
            //do nothing
        } else {
            if(Geneious.isClient() && !Environment.isNonInteractive()) {
                Dialogs.DialogOptions dialogOptions = new Dialogs.DialogOptions(new String[]{
                        "Close"
                }, "Assembly Report", null);
                dialogOptions.setModal(false);

                Dialogs.showDialog(dialogOptions, AssemblyReportDocumentViewerFactory.createReportComponent(doc, true));
            }
        }
    }

    /**
     * Returns null when no assembler is installed, matching the check in performOperation. The
     * options receive the selection, the chromatogram sample result and the location settings.
     */
    public Options getOptions(DocumentOperationInput inputs) throws DocumentOperationException {
        if (PluginUtilities.getAssemblers().isEmpty()) {
            return null;
        }
        final AnnotatedPluginDocument[] annotatedDocuments = inputs.getInputDocumentsArray();
        return new AssemblyOptions(assemblyType, annotatedDocuments, hasChromatogramReads(annotatedDocuments), inputs.getLocationOptions(), inputs.getResultsLocation());
    }

    /**
     * General options are built with an empty selection and no chromatogram reads.
     */
    public Options getGeneralOptions() throws DocumentOperationException {
        return new AssemblyOptions(assemblyType, new AnnotatedPluginDocument[0], false, null, null);
    }

    /**
     * Sampling bounds the cost. Only the first 100 documents are checked. A list is checked only
     * when it has fewer than 10,000 sequences, and then only its first 1,000. An alignment with
     * fewer than 10,000 sequences is checked in full. The method returns true at the first
     * sequence with chromatogram values.
     */
    private static boolean hasChromatogramReads(AnnotatedPluginDocument... annotatedDocuments) throws DocumentOperationException {
        for (int i = 0; i < Math.min(100, annotatedDocuments.length); i++) {
            AnnotatedPluginDocument doc = annotatedDocuments[i];
            if(NucleotideGraph.class.isAssignableFrom(doc.getDocumentClass())) {
                if(hasChromatogram((NucleotideGraph) doc.getDocument())) {
                    return true;
                }
            }
            else if (DocumentType.isSequenceList(doc)) {
                if (AssemblerInput.getNumberOfNucleotideSequences(doc) < 10000) {
                    List<? extends SequenceDocument> nucleotideSequences = ((SequenceListDocument) doc.getDocument()).getNucleotideSequences();
                    for (int j = 0; j < Math.min(1000, nucleotideSequences.size()); j++) {
                        if (isChromatogramDocument(nucleotideSequences.get(j))) {
                            return true;
                        }
                    }
                }
            } else if (DocumentType.isAlignment(doc)) {
                if (AssemblerInput.getNumberOfNucleotideSequences(doc) < 10000) {
                    for (SequenceDocument sequence : ((SequenceAlignmentDocument) doc.getDocument()).getSequences()) {
                        if (isChromatogramDocument(sequence)) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    private static boolean isChromatogramDocument(SequenceDocument sequence) {
        return sequence instanceof NucleotideGraph && hasChromatogram((NucleotideGraph) sequence);
    }

    /**
     * True when any of the four channels, indices 0 to 3, has chromatogram values.
     */
    private static boolean hasChromatogram(NucleotideGraph nucleotideGraph) {
        return nucleotideGraph.hasChromatogramValues(0) ||
                nucleotideGraph.hasChromatogramValues(1) ||
                nucleotideGraph.hasChromatogramValues(2) ||
                nucleotideGraph.hasChromatogramValues(3);
    }


    /**
     * The check is skipped in tests, non-interactive runs and headless mode. Otherwise any count
     * of 10,000 or more clears the document selection through ThreadUtilities.invokeNowOrWait.
     */
    public void unselectDocumentsIfLarge(long numSequences) {
        if(TestGeneious.isRunningTest()) {
            return;
        }
        if(Environment.isNonInteractive()) {
            return;
        }
        if(Geneious.isHeadless()) {
            return;
        }
        long tenK = 10000;

        if(numSequences < tenK) {
            return;
        }

        ThreadUtilities.invokeNowOrWait(() -> DocumentUtilities.unselectDocuments());
    }

    @Override
    public boolean canRunOnLocalGeneious() {
        List<Assembler> assemblers = PluginUtilities.getAssemblers();
        // If there are no assemblers, 'return true' will cause the option of adding assemblers to show up.
        if (assemblers.isEmpty()) {
            return true;
        }
        // True when at least one installed assembler can run locally.
        for (Assembler assembler : assemblers) {
            if (assembler.canRunOnLocalGeneious()) return true;
        }
        return false;
    }

    @Override
    public boolean canRunOnGeneiousServer() {
        // Unlike the local check, having no assemblers gives false here.
        List<Assembler> assemblers = PluginUtilities.getAssemblers();
        for (Assembler assembler : assemblers) {
            if (assembler.canRunOnGeneiousServer()) return true;
        }
        return false;
    }
}
