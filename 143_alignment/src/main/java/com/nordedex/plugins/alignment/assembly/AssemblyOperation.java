/*
 * Assembles nucleotide sequences and contigs as a document operation: it checks the options,
 * optionally trims the inputs, splits them into assembly groups and runs the chosen assembler once
 * per group. The assembler sends back contigs, consensus sequences and used or unused reads
 * through a callback. The callback names and saves contigs, collects consensus and read sequences
 * in on-disk list builders, and updates shared counters and length statistics. After each group,
 * its read lists and input file results are recorded. After all groups, builders still holding
 * sequences are flushed and a report with timing, lengths and per-group results is saved or shown.
 * The class also supplies the menu action, selection rule, options and chromatogram detection, and
 * whether any installed assembler can run locally or on a server.
 */
package com.nordedex.plugins.alignment.assembly;

import com.nordedex.geneious.common.BuildInfo;
import com.nordedex.geneious.common.consensusSequence.ConsensusGenerator;
import com.nordedex.geneious.common.consensusSequence.ConsensusOptions;
import com.nordedex.geneious.common.privateapi.PrivateApiSettings;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.DocumentNote;
import com.nordedex.geneious.publicapi.documents.DocumentNoteField;
import com.nordedex.geneious.publicapi.documents.DocumentNoteType;
import com.nordedex.geneious.publicapi.documents.DocumentNoteUtilities;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.Renamable;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.sequence.DefaultSequenceListDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideGraph;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideGraphSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListOnDisk;
import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.plugin.Assembler;
import com.nordedex.geneious.publicapi.plugin.AssemblerInput;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationInput;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.DocumentType;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.License;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.plugin.SequenceSelection;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.utilities.IntCounter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

/**
 * Runs an assembly Operation
 */
public class AssemblyOperation extends DocumentOperation {

    /**
     * Places the action in the popup menu and main toolbar at ordering 0.23 and under the Tools
     * main menu at 0.12, and does not restrict it to the pro version.
     */
    public GeneiousActionOptions getActionOptions() {
        return new GeneiousActionOptions("Assembly...", "Assemble a contig from sequences or contigs", IconUtilities.getIcons("assembly16.png", "assembly24.png"))
                .setInPopupMenu(true, 0.23).setInMainToolbar(true, 0.23).setMainMenuLocation(GeneiousActionOptions.MainMenu.Tools, 0.12).setProOnly(false);
    }

    @Override
    public String getHelp() {
        return "<html>Select two or more sequence documents to assemble them.<br>Select any mixture of contig and/or sequence documents to assemble together." +
                "<br>Select two or more sequences and a reference sequence to assemble to the reference.</html>";
    }

    /**
     * Constant identifier string returned for this operation.
     */
    public String getUniqueId() {
        return "com.nordedex.plugins.alignment.AssemblyOperation";
    }

    @Override
    public DocumentSelectionSignature[] getSelectionSignatures() {
        // The operation is offered when at least 2 nucleotide sequences are selected, with no
        // practical upper limit (Integer.MAX_VALUE).
        return new DocumentSelectionSignature[]{DocumentSelectionSignature.forNucleotideSequences(2, Integer.MAX_VALUE, true)};
    }

    @Override
    public boolean loadDocumentsBeforeRunningOperation() {
        // Inputs are not loaded up front; the helpers below call getDocument() on only the
        // documents they need to inspect.
        return false;
    }

    @Override
    public double getFractionOfTimeToSaveResults() {
        // Saving is given no separate share of progress because results are saved through the
        // callback during performOperation itself.
        return 0;
    }

    /**
     * Drives the whole run: it snapshots the timers, reads the options, trims, builds the groups,
     * assembles each group through an Assembler.Callback, saves the read and consensus outputs,
     * and finally reports. Cancellation seen between steps returns quietly without a report, while
     * documents already passed to finalCallback stay added. Missing references, a failed
     * sub-folder, or a pro-only assembler without a pro licence raise DocumentOperationException.
     */
    public void performOperation(AnnotatedPluginDocument[] originalInputDocuments, ProgressListener progressListener, Options options,
            SequenceSelection selection, OperationCallback finalCallback) throws DocumentOperationException {
        // Start snapshots are taken before trimming so that the reported duration covers trimming
        // and every assembly group.
        final long startTimeMillis = SystemUtilities.currentTimeMillis();
        final long startJavaTimeNanos = SystemUtilities.getJavaVirtualMachineCpuTime();
        final long startThreadTimeNanos = SystemUtilities.getCurrentThreadCpuTime();

        // Progress stays indeterminate until the trimming or assembly subtasks begin reporting
        // real fractions.
        progressListener.setMessage("Preparing documents for assembly");
        progressListener.setIndeterminateProgress();

        // The options are expected to be the AssemblyOptions built by getOptions; any other
        // Options type would fail this cast.
        AssemblyOptions assemblyOptions = (AssemblyOptions) options;

        setProgressTitle(progressListener, assemblyOptions);
        // prepareForRun is called before any option below is read.
        assemblyOptions.prepareForRun();

        boolean doTrim;
        boolean putResultsInSubFolder = assemblyOptions.isPutResultsInSubFolder();
        // With a sub-folder, the results name becomes the folder name and output names get no
        // prefix; a DatabaseServiceException while creating it is turned into a
        // DocumentOperationException.
        if(putResultsInSubFolder) {
            try {
                finalCallback.setSubFolder(assemblyOptions.getResultsName());
            } catch (DatabaseServiceException e) {
                throw new DocumentOperationException("Can't create results sub-folder");
            }
        }

        // Without a sub-folder, the results name is prepended to the names of contigs, consensus
        // documents, read lists and the report.
        String namePrefix = putResultsInSubFolder ? "" : assemblyOptions.getResultsName();

        // This check runs before any trimming, so a reference assembly without a selected
        // reference fails before any document is changed.
        if(assemblyOptions.isReferenceAssembly() && !assemblyOptions.isReferenceSequenceSelected()) {
            throw new DocumentOperationException("To perform a reference sequence assembly, you need to select both the reads and the reference sequence in the document table before choosing assembly.");
        }

        boolean resultsSeparatedByInput = assemblyOptions.isResultsSeparatedByInput();
        final TrimOptionsForAssembly trimOptions = assemblyOptions.getTrimOptions();
        // Trimming runs only when trim options exist, the method is not UseExisting, and either
        // the method is not None or additional trimming is enabled; for example, method None with
        // additional trimming enabled still trims.
        doTrim = trimOptions != null && trimOptions.getMethod() != TrimOptionsForAssembly.Method.UseExisting &&
                (trimOptions.getMethod() != TrimOptionsForAssembly.Method.None || assemblyOptions.isAdditionalTrimmingEnabled());

        if(doTrim) {
            // Progress is split into a trimming part and a remainder, weighted 10 and 90; after
            // trimming, the second subtask replaces progressListener for the rest of the run,
            // including the cancellation checks.
            CompositeProgressListener trimMonitor = new CompositeProgressListener(progressListener, 10, 90);
            trimMonitor.beginSubtask("Trimming");
            // Runs before buildAssemblyGroups, so every group is built from the trimmed inputs and
            // reference sequences.
            AssemblyTrimmer.trim(originalInputDocuments, assemblyOptions.getReferenceSequences(), trimOptions, trimMonitor);
            trimMonitor.beginSubtask();
            progressListener = trimMonitor;
        }

        // Unused reads are only worked out per input document when there are fewer than 250 sequences or each document holds one sequence
        final long inputNumReads = AssemblerInput.getNumberOfNucleotideSequences(Arrays.asList(originalInputDocuments));
        // Example: 300 reads in 300 single-sequence documents still allows per-input unused-read
        // detection, while 300 reads spread over 2 lists turns it off.
        final boolean dontUseMultiMessaging = inputNumReads >= 250 && inputNumReads != originalInputDocuments.length;

        // These three accumulate across all groups and are updated from inside the callback; the
        // counter decides the "No Contigs found" case, and the tracker and report text feed the
        // final report.
        IntCounter numContigsGenerated = new IntCounter(0);
        SequenceLengthTracker readSequenceLengthTracker = new SequenceLengthTracker();
        StringBuilder allReportText = new StringBuilder();

        // Reference names in contig names and reference lengths in the report are used only when
        // there is more than one reference sequence.
        boolean showReferenceSequenceLengthsInReport = assemblyOptions.isReferenceAssembly() && assemblyOptions.getReferenceSequences().size() > 1;

        // Holds at most one document: the source of the first reference when there are several
        // references, or the single reference's source only if that document contains exactly one
        // nucleotide sequence. It stays empty for de novo assembly.
        List<AnnotatedPluginDocument> mainReferenceDocument = new ArrayList<AnnotatedPluginDocument>();
        // Several reference sequences can come from the same source document; the linked set keeps
        // each source once, in first-seen order.
        Set<AnnotatedPluginDocument> referenceSequenceDocuments = new LinkedHashSet<AnnotatedPluginDocument>();
        int numberOfReferenceSequences = 0;
        if (assemblyOptions.isReferenceAssembly()) {
            List<AssemblerInput.ReferenceSequence> referenceSequences = assemblyOptions.getReferenceSequences();
            numberOfReferenceSequences = referenceSequences.size();
            for (AssemblerInput.ReferenceSequence referenceSequence : referenceSequences) {
                referenceSequenceDocuments.add(referenceSequence.getSourceAnnotatedPluginDocument());
            }
            if (referenceSequences.size() > 1) {
                mainReferenceDocument.add(referenceSequences.get(0).getSourceAnnotatedPluginDocument());
            } else {
                // Example: one reference sequence taken from a list of 5 sequences leaves
                // mainReferenceDocument empty, because the source holds more than one sequence.
                AnnotatedPluginDocument megaReferenceSequence = referenceSequences.get(0).getSourceAnnotatedPluginDocument();
                if (AssemblerInput.getNumberOfNucleotideSequences(megaReferenceSequence) == 1) {
                    mainReferenceDocument.add(megaReferenceSequence);
                }
            }
        }

        //results of the assembly
        final AtomicReference<SequenceListOnDisk.Builder> finalAssemblyPairedUnusedSequenceBuilderRef = new AtomicReference<SequenceListOnDisk.Builder>(createSequenceBuilder());
        final AtomicReference<SequenceListOnDisk.Builder> finalAssemblyUnpairedUnusedSequenceBuilderRef = new AtomicReference<SequenceListOnDisk.Builder>(createSequenceBuilder());
        AtomicReference<SequenceListOnDisk.Builder> finalAssemblyUsedSequenceBuilderRef = new AtomicReference<SequenceListOnDisk.Builder>(createSequenceBuilder());
        // The consensus builder is never swapped out, so it collects consensus sequences from
        // every group until it is saved once.
        final SequenceListOnDisk.Builder finalAssemblyConsensusSequenceBuilder = createSequenceBuilder();

        final boolean keepUnusedReads = assemblyOptions.isKeepUnusedReads();
        final boolean keepUsedReads = assemblyOptions.isKeepUsedReads();
        final boolean detectPairs = assemblyOptions.isDetectPairs();
        // Used pairs get their own document when contigs are saved, or when consensus sequences
        // are both saved and recalculated; the flag is only passed on to group construction.
        final boolean giveUsedPairsTheirSeparateDoc = assemblyOptions.isSaveContigs() || (assemblyOptions.isSaveConsensusSequences() && assemblyOptions.isRecalculateConsensus());
        final boolean nameUsedPairsInDoc = assemblyOptions.isLabelPairedUnusedReads();
        final boolean contigsAsDocument = assemblyOptions.isSaveContigs();
        final boolean contigsAsReads = assemblyOptions.isSaveConsensusSequences();
        // True only inside a workflow; it is passed as the addToCurrentQueue flag when saving
        // contigs and consensus documents, and in that mode the report is always saved as a
        // document.
        boolean generateConsensus = assemblyOptions.isRunInWorkflow();

        List<AnnotatedPluginDocument> unusedPairedDocuments = new ArrayList<AnnotatedPluginDocument>();
        List<AnnotatedPluginDocument> unusedUnpairedDocuments = new ArrayList<AnnotatedPluginDocument>();

        // The limit from getMaxContigDocuments is applied per group: the callback stops saving
        // contig documents once the group's list reaches it.
        final int maxNumberOfReads = assemblyOptions.getMaxContigDocuments();
        // The callback uses the chromatogram options when every non-reference row of a contig is a
        // NucleotideGraphSequenceDocument, and the read options otherwise.
        final ConsensusOptions contigConsensusOptions = assemblyOptions.getChromatogramConsensusOptions();
        final ConsensusOptions readConsensusOptions = assemblyOptions.getConsensusOptions();

        final boolean assemblingToReferenceSequence = assemblyOptions.isReferenceAssembly();
        final List<AssemblerInput.ReferenceSequence> referenceSequences = assemblyOptions.getReferenceSequences();
        final List<AssemblyGroup> assemblyGroups = buildAssemblyGroups(originalInputDocuments, assemblyOptions, keepUnusedReads, keepUsedReads, detectPairs, giveUsedPairsTheirSeparateDoc, contigsAsReads, maxNumberOfReads, referenceSequences);

        Map<String, AssemblyResults> assemblyResultsByGroup = new LinkedHashMap<String, AssemblyResults>();
        // Assembly takes 0.95 of overall progress and result saving 0.05; the "Saving Results"
        // subtask after the loop moves to the second part.
        CompositeProgressListener overallProgress = new CompositeProgressListener(progressListener, 0.95, 0.05);
        // Each group gets an equal share of the assembly progress.
        CompositeProgressListener allAssemblyRunsProgress = new CompositeProgressListener(overallProgress, assemblyGroups.size());
        boolean hasUnpairedOutput = false;
        for (final AssemblyGroup assemblyRun : assemblyGroups) {

            // Cancellation between groups returns without saving buffered reads or a report.
            if(progressListener.isCanceled()) {
                return;
            }

            final String nameForThisAssembly = assemblyRun.getName();
            final AssemblerInput inputForAssembly = assemblyRun.getInput();
            // Used both to number this group's contig names and to reject the "only contig" flag
            // after the first contig.
            final IntCounter numberOfContigsGeneratedForThisAssembly = new IntCounter(0);

            // Subtasks are named after the group only when there are several groups; a single run
            // just gets a status message.
            if (assemblyGroups.size() > 1) {
                allAssemblyRunsProgress.beginSubtask("Assembling for \"" + nameForThisAssembly + "\"");
            } else {
                allAssemblyRunsProgress.setMessage("Starting assembly");
            }

            CompositeProgressListener assemblyProgress = new CompositeProgressListener(allAssemblyRunsProgress, 1);

            final List<AnnotatedPluginDocument> generatedContigDocuments = new ArrayList<AnnotatedPluginDocument>();

            // After assembly it holds the input reads not placed in any contig, or -1 for
            // consensus-only assemblers; it stays 0 when unused reads are kept.
            final IntCounter wouldHaveBeenUsedReadCount = new IntCounter(0);
            // Sum of the non-reference rows of all contigs this group reported.
            final IntCounter numIndividualReadsUsedInGeneratedContigs = new IntCounter(0);

            // The assembler calls these methods while assemble() runs; they change the counters,
            // builders and lists declared above, so they must not be used after the group's
            // results are recorded.
            Assembler.Callback assemblyCallback = new Assembler.Callback() {

                // Handles one contig and/or consensus: it checks the arguments, counts reads,
                // builds names, records the length, saves the contig document up to the per-group
                // limit, and when consensus sequences are saved, adds a gapless, renamed consensus
                // to the shared consensus builder.
                public void addContigDocument(SequenceAlignmentDocument contig, NucleotideSequenceDocument consensus, boolean isThisTheOnlyContigGeneratedByDeNovoAssembly, ProgressListener progressListener) throws DocumentOperationException {
                    // The "only contig" flag is accepted only for de novo assembly and only on the
                    // first contig of the group; otherwise IllegalArgumentException is thrown.
                    if(isThisTheOnlyContigGeneratedByDeNovoAssembly) {
                        if(assemblingToReferenceSequence) {
                            throw new IllegalArgumentException("Shouldn't pass in isThisTheOnlyContigGeneratedByDeNovoAssembly==true for reference sequence assembly");
                        } else if(numberOfContigsGeneratedForThisAssembly.get() > 0) {
                            throw new IllegalArgumentException("isThisTheOnlyContigGeneratedByDeNovoAssembly==true but this is not the first result generated");
                        }
                    }
                    
                    // Uses the Options passed to performOperation, the same object as
                    // assemblyOptions, to check the contig and consensus against what the
                    // assembler declares.
                    validateContigOutput(contig, consensus, (AssemblyOptions)options);

                    if(contig != null) {
                        int numberOfReadsPreProcessed = contig.getNumberOfSequences();

                        // A non-negative reference index means one row is the reference, which is
                        // not a read; for example, a contig with 11 rows including the reference
                        // adds 10.
                        if(contig.getContigReferenceSequenceIndex() >= 0) {
                            numberOfReadsPreProcessed--;
                        }
                        numIndividualReadsUsedInGeneratedContigs.set(numIndividualReadsUsedInGeneratedContigs.get() + numberOfReadsPreProcessed);
                    }
                    String defaultContigName = "Contig";
                    String fullContigName = buildContigName(contig, isThisTheOnlyContigGeneratedByDeNovoAssembly, defaultContigName,
                            namePrefix, resultsSeparatedByInput, nameForThisAssembly, (AssemblyOptions)options, showReferenceSequenceLengthsInReport, assemblingToReferenceSequence, numberOfContigsGeneratedForThisAssembly);

                    String fullConsensusName = fullContigName;
                    // The last "Contig" in the name becomes "Consensus" only for an only contig or
                    // a reference assembly; for example, "Contig" becomes "Consensus", while a
                    // numbered de novo name such as "Contig 3" keeps its name for the consensus.
                    int lastBlank = fullConsensusName.lastIndexOf(defaultContigName);
                    if(lastBlank >= 0 && (isThisTheOnlyContigGeneratedByDeNovoAssembly || assemblingToReferenceSequence)) {
                        fullConsensusName = fullConsensusName.substring(0, lastBlank) + "Consensus" + fullConsensusName.substring(lastBlank + defaultContigName.length());
                    }

                    if(!assemblingToReferenceSequence) {
                        // Only de novo contigs are measured, using the consensus length when
                        // present and otherwise the first row of the contig.
                        readSequenceLengthTracker.addContigLength(consensus != null ? consensus.getSequenceLength() : contig.getSequence(0).getSequenceLength());
                    }
                    // The counters are incremented after the name is built, so the first contig of
                    // a group is named with number 1 (count 0 plus 1).
                    numContigsGenerated.increment();
                    numberOfContigsGeneratedForThisAssembly.increment();

                    // Two subtasks: saving the contig document, then building the consensus.
                    CompositeProgressListener assemblyCallbackProgress = new CompositeProgressListener(progressListener, 2);

                    // generatedContigDocuments is per group, so once it reaches the limit, later
                    // contigs are still counted and can still give a consensus but are not saved
                    // as documents.
                    if (contigsAsDocument && generatedContigDocuments.size() < maxNumberOfReads) {
                        // The contig is queued for the current run when consensus sequences are
                        // being produced or in a workflow.
                        AnnotatedPluginDocument newContigDocument = addContigToResults(contig, assemblyCallbackProgress, fullContigName, finalCallback, contigsAsReads || generateConsensus);
                        generatedContigDocuments.add(newContigDocument);
                    }

                    if(contigsAsReads) {
                        assemblyCallbackProgress.beginNextSubtask();

                        // Recalculation replaces the assembler's consensus with one built from the
                        // contig, so a contig is required here.
                        if(assemblyOptions.isRecalculateConsensus()) {
                            assert contig != null;
                            consensus = (NucleotideSequenceDocument) ConsensusGenerator.generate(contig, allSequencesAreNucleotideGraphs(contig) ? contigConsensusOptions : readConsensusOptions, assemblyCallbackProgress);
                        }

                        // Cancellation during consensus generation aborts the run with
                        // DocumentOperationException.Canceled rather than returning.
                        if (assemblyCallbackProgress.isCanceled()) {
                            throw new DocumentOperationException.Canceled();
                        }

                        // A consensus that cannot be renamed is first copied into an editable
                        // sequence; the gap-removed result is then cast to
                        // DefaultNucleotideSequence so it can take the consensus name.
                        if(!(consensus instanceof Renamable)) {
                            consensus = (NucleotideSequenceDocument) SequenceUtilities.createSequenceCopyEditable(consensus);
                        }
                        final DefaultNucleotideSequence gaplessConsensus = (DefaultNucleotideSequence) SequenceExtractionUtilities.removeGaps(consensus);
                        gaplessConsensus.setName(fullConsensusName);

                        finalAssemblyConsensusSequenceBuilder.addSequence(gaplessConsensus, ProgressListener.EMPTY);
                    }
                }

                // Records one unused read, with its mate if any. Reads for which getContig() is
                // non-null are ignored. For de novo assembly the lengths of the read and its mate
                // go to the tracker. When unused reads are kept, pairs go to the paired builder
                // with their expected mate distances, and single reads go to the unpaired builder.
                public void addUnusedRead(AssemblerInput.Read readResult, ProgressListener progressListener) throws DocumentOperationException {
                    // An assembler that declares it provides no unused reads but still calls this
                    // is treated as an illegal state.
                    if(!assemblyOptions.getAssembler().providesUnusedReads()) {
                        throw new IllegalStateException("Assembler " + assemblyOptions.getAssembler().getName() + " returned false from providesUnusedReads yet it provided one");
                    }
                    if (readResult.getContig() != null) {
                        return;
                    }

                    if (!assemblingToReferenceSequence) {
                        readSequenceLengthTracker.addUnusedReadLength(readResult.getRead().getSequenceLength());
                        if(readResult.getMate() != null) {
                            readSequenceLengthTracker.addUnusedReadLength(readResult.getMate().getSequenceLength());
                        }
                    }
                    if(keepUnusedReads) {
                        if(readResult.getMate() != null) {
                            finalAssemblyPairedUnusedSequenceBuilderRef.get().addSequenceWithMate(readResult.getRead(), readResult.getMate(), readResult.getExpectedMateDistanceForRead(), readResult.getExpectedMateDistanceForMate(), progressListener);
                        } else {
                            finalAssemblyUnpairedUnusedSequenceBuilderRef.get().addSequence(readResult.getRead(), progressListener);
                        }
                    }
                }

                // Same as addUnusedRead for used reads, except that lengths are not tracked and
                // paired and single reads share the one used-read builder.
                public void addUsedRead(AssemblerInput.Read readResult, ProgressListener assemblyCallbackProgress) throws DocumentOperationException {
                    if(!assemblyOptions.getAssembler().providesUsedReads()) {
                        throw new IllegalStateException("Assembler " + assemblyOptions.getAssembler().getName() + " returned false from providesUsedReads yet it provided one");
                    }

                    if(readResult.getContig() != null) {
                        return;
                    }

                    if (keepUsedReads) {
                        if (readResult.getMate() != null) {
                            finalAssemblyUsedSequenceBuilderRef.get().addSequenceWithMate(readResult.getRead(), readResult.getMate(), readResult.getExpectedMateDistanceForRead(), readResult.getExpectedMateDistanceForMate(), assemblyCallbackProgress);
                        } else {
                            finalAssemblyUsedSequenceBuilderRef.get().addSequence(readResult.getRead(), assemblyCallbackProgress);
                        }
                    }
                }

                // Extra documents from the assembler are passed straight to the operation callback
                // and are not queued for the current run.
                public void addDocument(AnnotatedPluginDocument document, ProgressListener progress) throws DocumentOperationException {
                    finalCallback.addDocument(document, false, progress);
                }
                
                @Override
                public void addAssemblyReportText(String newReportText) {
                    // Text from every group is appended, but it reaches the report only when there
                    // is a single group.
                    allReportText.append(newReportText);
                }
            };

            assemblyProgress.beginSubtask("Assembling");
            // prepareInput may clear the document selection for inputs of 10000 reads or more
            // before the assembler starts.
            prepareInput(inputForAssembly);
            final Assembler assembler = assemblyOptions.getAssembler();
            // The licence check is repeated for each group, right before that group's assembly.
            if(assembler.isProOnly() && !License.isProVersion()) {
                throw new DocumentOperationException("Geneious Pro is required for assembly");
            }
            assembler.assemble(assemblyOptions.getAssemblerOptions(), inputForAssembly, assemblyProgress, assemblyCallback);
            // Only computed when unused reads are not kept. Example: 120 input reads and contigs
            // with 100 non-reference rows give 20. Consensus-only assemblers give -1 because there
            // are no contig rows to count.
            if (!keepUnusedReads) {
                int numberOfUnusedReadsUsedToGenerateContig = (int) (inputForAssembly.getNumberOfReadSequences() - numIndividualReadsUsedInGeneratedContigs.get());
                if(assembler.getContigOutputSupport().equals(Assembler.ContigOutputSupport.ConsensusOnly)) {
                    wouldHaveBeenUsedReadCount.set(-1);
                } else {
                    wouldHaveBeenUsedReadCount.set(numberOfUnusedReadsUsedToGenerateContig);
                }
            }

            if(progressListener.isCanceled()) {
                return;
            }

            // 0 when unused reads are kept, since the count above is then skipped.
            int numberOfUnusedReadsUsedToGenerateContig = wouldHaveBeenUsedReadCount.get();

            List<FileResult> unusedSequenceLists = new ArrayList<FileResult>();
            // Read lists are saved per group only for groups built without precomputed file
            // results; otherwise their reads stay in the builders until the save after the loop.
            if(assemblyRun.getFileResults() == null) {

                String unusedResultsNamePrefix = namePrefix;
                // When lists are assembled separately, a group's read documents are named after
                // the group instead of the results name.
                if(assemblyOptions.isAssembleListsSeparately()) {
                    unusedResultsNamePrefix = nameForThisAssembly + " ";
                }

                if(keepUnusedReads) {
                    // saveUnusedReads appends the saved document to the list, so the last element
                    // is the one saved for this group; the flush also empties the builder, so the
                    // later save after the loop finds it empty.
                    boolean unreadPairedSequences = saveUnusedReads(unusedPairedDocuments, unusedResultsNamePrefix, finalAssemblyPairedUnusedSequenceBuilderRef, ProgressListener.EMPTY, finalCallback, true, nameUsedPairsInDoc);
                    if(unreadPairedSequences) {
                        unusedSequenceLists.add(new SequenceListFileResult(unusedPairedDocuments.get(unusedPairedDocuments.size() - 1)));
                        hasUnpairedOutput = true;
                    }
                    boolean unreadUnpairedSequences = saveUnusedReads(unusedUnpairedDocuments, unusedResultsNamePrefix, finalAssemblyUnpairedUnusedSequenceBuilderRef, ProgressListener.EMPTY, finalCallback, false, nameUsedPairsInDoc);
                    if(unreadUnpairedSequences) {
                        unusedSequenceLists.add(new SequenceListFileResult(unusedUnpairedDocuments.get(unusedUnpairedDocuments.size() - 1)));
                        hasUnpairedOutput = true;
                    }
                }
                if(keepUsedReads) {
                    boolean usedSequences = saveUsedReads(unusedResultsNamePrefix, finalAssemblyUsedSequenceBuilderRef, ProgressListener.EMPTY, finalCallback, true, nameUsedPairsInDoc);
                    if(usedSequences) {
                        hasUnpairedOutput = true;
                    }
                }
            }

            AnnotatedPluginDocument consensusDocument = null;
            // Without separation there is only one group, so the consensus is saved here exactly
            // once and linked to this group's results. In the separated modes it keeps collecting
            // and is saved after the loop, leaving consensusDocument null.
            if(!resultsSeparatedByInput && !assemblyOptions.isAssembleListsSeparately()) {
                consensusDocument = saveBuilderAsDocument(finalAssemblyConsensusSequenceBuilder, namePrefix, ProgressListener.EMPTY, finalCallback, generateConsensus);
            }

            List<FileResult> fileResults = new ArrayList<FileResult>();
            // Precomputed file results from the group are used as they are. Otherwise one result
            // is made per input: alignments, sequence lists with the reference sequences taken
            // from that list, and single sequences (index -1) marked as reference when the options
            // say so.
            if(assemblyRun.getFileResults() != null) {
                fileResults.addAll(assemblyRun.getFileResults());
            } else {
                for (AnnotatedPluginDocument inputDocument : assemblyRun.getInputDocuments()) {
                    if(DocumentType.isAlignment(inputDocument)) {
                        fileResults.add(new AlignmentFileResult(inputDocument));
                    } else if(DocumentType.isSequenceList(inputDocument)) {
                        fileResults.add(new SequenceListFileResult(inputDocument, getReferenceSequencesFor(inputDocument, referenceSequences)));
                    } else {
                        SequenceFileResult sequence = new SequenceFileResult(inputDocument, -1);
                        if (assemblyOptions.isReferenceDocument(inputDocument)) {
                            sequence.markAsReference();
                        }
                        fileResults.add(sequence);
                    }
                }
            }

            // Unused inputs are inferred from the saved contigs only when detection is allowed, no
            // unused-read list was saved, unused reads are not kept, and contigs are saved as
            // documents.
            if(!dontUseMultiMessaging && unusedSequenceLists.isEmpty() && !keepUnusedReads && contigsAsDocument) {
                unusedSequenceLists.addAll(filterUnusedResults(generatedContigDocuments, fileResults, numberOfUnusedReadsUsedToGenerateContig));
            }

            // Each group's names, inputs, contigs, unused lists, counts and consensus are stored
            // in insertion order for the report.
            assemblyResultsByGroup.put(nameForThisAssembly, new AssemblyResults(nameForThisAssembly, fileResults, generatedContigDocuments, unusedSequenceLists, numberOfUnusedReadsUsedToGenerateContig, numberOfContigsGeneratedForThisAssembly.get(), consensusDocument));
        }

        // Builders still holding reads, such as those filled by groups with precomputed file
        // results, are flushed here under the prefix-only names; empty builders return false and
        // are skipped.
        overallProgress.beginNextSubtask("Saving Results");
        if (keepUnusedReads) {
            if(saveUnusedReads(unusedPairedDocuments, namePrefix, finalAssemblyPairedUnusedSequenceBuilderRef, ProgressListener.EMPTY, finalCallback, true, nameUsedPairsInDoc)) {
                hasUnpairedOutput = true;
            }
            if(saveUnusedReads(unusedUnpairedDocuments, namePrefix, finalAssemblyUnpairedUnusedSequenceBuilderRef, ProgressListener.EMPTY, finalCallback, false, nameUsedPairsInDoc)) {
                hasUnpairedOutput = true;
            }
        }
        if(keepUsedReads) {
            if(saveUsedReads(namePrefix, finalAssemblyUsedSequenceBuilderRef, ProgressListener.EMPTY, finalCallback, true, nameUsedPairsInDoc)) {
                hasUnpairedOutput = true;
            }
        }

        // In the separated modes the consensus sequences of all groups are saved here as one
        // document, or as a single sequence if only one was produced.
        if (resultsSeparatedByInput || assemblyOptions.isAssembleListsSeparately()) {
            saveBuilderAsDocument(finalAssemblyConsensusSequenceBuilder, namePrefix, ProgressListener.EMPTY, finalCallback, generateConsensus);
        }

        if(progressListener.isCanceled()) {
            return;
        }

        // With no contigs and no read lists saved, a message is shown in interactive mode and no
        // report is made.
        if(numContigsGenerated.get() == 0 && !hasUnpairedOutput) {
            progressListener.setProgress(1.0);

            if (!PrivateApiSettings.isNonInteractive()) {
                Dialogs.showMessageDialog("No Contigs found", "Assembly Results", null, Dialogs.DialogIcon.INFORMATION);
            }
        } else {
            // Each elapsed value is the difference from its start snapshot; buildDurationReport
            // formats the first and third arguments.
            final long elapsedTimeMillis = SystemUtilities.currentTimeMillis() - startTimeMillis;
            final long elapsedJavaTimeNanos = SystemUtilities.getCurrentThreadCpuTime() - startThreadTimeNanos;
            final long elapsedThreadTimeNanos = SystemUtilities.getJavaVirtualMachineCpuTime() - startJavaTimeNanos;
            String reportText = buildDurationReport(elapsedTimeMillis, elapsedJavaTimeNanos, elapsedThreadTimeNanos);
            // Length statistics and the assembler's report text are added only for a single group,
            // and the length statistics are also left out for reference assembly.
            if(assemblyGroups.size() == 1) {
                if(!assemblyOptions.isReferenceAssembly()) {
                    reportText += "<br>" + readSequenceLengthTracker.getReport();
                }
                reportText += allReportText + "<br>";
            }

            String reportName = "Assembly Report";

            // Example: a results name "Run1 " used as a prefix gives "Run1 Report"; with no prefix
            // the name stays "Assembly Report".
            if(namePrefix.length() > 0) {
                reportName = namePrefix + "Report";
            }

            // addReportDocument decides from the options and results whether this report is saved,
            // shown in a dialog, or dropped.
            addReportDocument(assemblyOptions, finalCallback, assemblyResultsByGroup, new AssemblyReportDocument(Arrays.asList(originalInputDocuments), new ArrayList<AnnotatedPluginDocument>(referenceSequenceDocuments), mainReferenceDocument, numberOfReferenceSequences, assemblyOptions, reportName, reportText, assemblyResultsByGroup));
        }
    }

    /**
     * Builds a contig name. With lists assembled separately it returns at once: "<group> Assembly
     * " or "<group> assembled to <reference name>". Otherwise it uses the prefix, plus the
     * reference name when reference lengths are shown, plus "Contig". De novo contigs get a number
     * unless the contig is the only one, in which case a prefixed trailing " Contig" is dropped.
     * Reference assembly always drops a trailing " Contig". Examples: prefix "Run ", third de novo
     * contig gives "Run Contig 3"; an only contig gives "Run"; reference "chr1" with no prefix
     * gives "chr1".
     */
    private String buildContigName(SequenceAlignmentDocument assemblyResult, boolean isThisTheOnlyContigGeneratedByDeNovoAssembly, String defaultContigName, String namePrefix, boolean resultsSeparatedByInput, String nameForThisAssembly, AssemblyOptions assemblyOptions, boolean showReferenceSequenceLengthsInReport, boolean assemblingToReferenceSequence, IntCounter numberOfContigsGeneratedForThisAssembly) {
        String contigPrefix = namePrefix;
        if(resultsSeparatedByInput) {
            // When results are separated by input, the group name follows the results-name prefix.
            contigPrefix += nameForThisAssembly + " ";
        }

        String fullContigName;
        if(assemblyOptions.isAssembleListsSeparately()) {
            final int referenceSequenceIndex = assemblyResult.getContigReferenceSequenceIndex();
            if(referenceSequenceIndex == -1) {
                return nameForThisAssembly + " Assembly ";
            } else {
                return nameForThisAssembly + " assembled to " + assemblyResult.getSequence(referenceSequenceIndex).getName();
            }
        } else if(showReferenceSequenceLengthsInReport && assemblyResult.getContigReferenceSequenceIndex() >= 0) {
            fullContigName = contigPrefix + assemblyResult.getSequence(assemblyResult.getContigReferenceSequenceIndex()).getName() + " " + defaultContigName;
        } else {
            fullContigName = contigPrefix + defaultContigName;
        }

        if(!assemblingToReferenceSequence)  {
            if(isThisTheOnlyContigGeneratedByDeNovoAssembly) {
                if((resultsSeparatedByInput || contigPrefix.length() > 0) && fullContigName.endsWith(" " + defaultContigName)) {
                    fullContigName = fullContigName.substring(0, fullContigName.length() - (1 + defaultContigName.length()));
                }
            } else {
                // The per-group count is read before the callback increments it, so numbering
                // starts at 1.
                fullContigName += " " + (numberOfContigsGeneratedForThisAssembly.get() + 1);
            }
        } else {
            if (fullContigName.endsWith(" " + defaultContigName)) {
                fullContigName = fullContigName.substring(0, fullContigName.length() - (1 + defaultContigName.length()));
            }
        }
        return fullContigName;
    }

    /**
     * Splits the inputs into assembly runs. Separated by input: one group per entry of
     * getInputGroups. Lists assembled separately: one group per non-reference sequence list, named
     * after it and holding all reference documents plus that list, and one "Sequences not in a
     * list" group for the remaining non-reference documents plus the references. Otherwise: one
     * group with a null name holding every input.
     */
    private List<AssemblyGroup> buildAssemblyGroups(AnnotatedPluginDocument[] originalInputDocuments, AssemblyOptions assemblyOptions, boolean keepUnusedReads, boolean keepUsedReads, boolean detectPairs, boolean giveUsedPairsTheirSeparateDoc, boolean contigsAsReads, int maxNumberOfReads, List<AssemblerInput.ReferenceSequence> referenceSequences) throws DocumentOperationException {
        List<AssemblyGroup> assemblyGroups = new ArrayList<AssemblyGroup>();
        if (assemblyOptions.isResultsSeparatedByInput()) {
            Map<String, List<AnnotatedPluginDocument>> resultsGroupedByInputDoc = assemblyOptions.getInputGroups();
            for (Map.Entry<String, List<AnnotatedPluginDocument>> resultsGroupAndInput : resultsGroupedByInputDoc.entrySet()) {
                assemblyGroups.add(AssemblyGroup.fromInputGroup(assemblyOptions, contigsAsReads, maxNumberOfReads, resultsGroupAndInput.getKey(), resultsGroupAndInput.getValue()));
            }
        } else if (assemblyOptions.isAssembleListsSeparately()) {
            Set<AnnotatedPluginDocument> referenceSequenceDocuments = new HashSet<AnnotatedPluginDocument>();
            for (AssemblerInput.ReferenceSequence referenceSequence : referenceSequences) {
                referenceSequenceDocuments.add(referenceSequence.getSourceAnnotatedPluginDocument());
            }

            List<AnnotatedPluginDocument> documentsOutsideOfSequenceLists = new ArrayList<AnnotatedPluginDocument>();

            for (AnnotatedPluginDocument inputDocument : originalInputDocuments) {
                if (!referenceSequenceDocuments.contains(inputDocument)) {
                    // Each list gets its own copy of the reference documents so that adding the
                    // list does not change the copies used by other groups.
                    List<AnnotatedPluginDocument> referenceDocumentsForAligningSequenceList = new ArrayList<AnnotatedPluginDocument>(referenceSequenceDocuments);
                    if (SequenceListDocument.class.isAssignableFrom(inputDocument.getDocumentClass())) {
                        if (!referenceDocumentsForAligningSequenceList.contains(inputDocument)) {
                            referenceDocumentsForAligningSequenceList.add(inputDocument);
                        }
                        assemblyGroups.add(AssemblyGroup.create(inputDocument.getName(), referenceDocumentsForAligningSequenceList, assemblyOptions, keepUnusedReads, keepUsedReads, detectPairs, giveUsedPairsTheirSeparateDoc, contigsAsReads, maxNumberOfReads, referenceSequences));
                    } else {
                        documentsOutsideOfSequenceLists.add(inputDocument);
                    }
                }
            }

            // The leftover group is created only when some non-list, non-reference documents
            // exist, and then it also gets the reference documents.
            if (!documentsOutsideOfSequenceLists.isEmpty()) {
                documentsOutsideOfSequenceLists.addAll(referenceSequenceDocuments);
                assemblyGroups.add(AssemblyGroup.create("Sequences not in a list", documentsOutsideOfSequenceLists, assemblyOptions, keepUnusedReads, keepUsedReads, detectPairs, giveUsedPairsTheirSeparateDoc, contigsAsReads, maxNumberOfReads, referenceSequences));
            }
        } else {
            assemblyGroups.add(AssemblyGroup.create(null, Arrays.asList(originalInputDocuments), assemblyOptions, keepUnusedReads, keepUsedReads, detectPairs, giveUsedPairsTheirSeparateDoc, contigsAsReads, maxNumberOfReads, referenceSequences));
        }
        return assemblyGroups;
    }

    /**
     * Every builder is created with the nucleotide alphabet; the same settings are used for the
     * initial builders and for the ones swapped in after a flush.
     */
    private SequenceListOnDisk.Builder createSequenceBuilder() throws DocumentOperationException {
        return new SequenceListOnDisk.Builder(false, SequenceDocument.Alphabet.NUCLEOTIDE, false);
    }

    /**
     * Returns the reference sequences whose source is this exact document, compared by identity;
     * the result is empty when none match.
     */
    private List<AssemblerInput.ReferenceSequence> getReferenceSequencesFor(AnnotatedPluginDocument inputDocument, List<AssemblerInput.ReferenceSequence> referenceSequences) {
        List<AssemblerInput.ReferenceSequence> referenceSubset = new ArrayList<AssemblerInput.ReferenceSequence>();
        for (AssemblerInput.ReferenceSequence referenceSequence : referenceSequences) {
            if(referenceSequence.getSourceAnnotatedPluginDocument() == inputDocument) {
                referenceSubset.add(referenceSequence);
            }
        }
        return referenceSubset;
    }

    /**
     * Assemblers not named "Geneious" are added to the title, e.g. "<title> - <assembler name>".
     */
    private static void setProgressTitle(ProgressListener progressListener, AssemblyOptions assemblyOptions) {
        String progressTitle = assemblyOptions.getProgressTitle();
        String assemblyAlgorithmName = assemblyOptions.getAssembler().getName();
        if (!"Geneious".equals(assemblyAlgorithmName)) {
            progressTitle = progressTitle + " - " + assemblyAlgorithmName;
        }
        progressListener.setTitle(progressTitle);
    }

    /**
     * Produces one HTML line with the wall-clock duration and the value passed as CPU time, each
     * formatted by formatDuration.
     */
    private String buildDurationReport(long elapsedTimeMillis, long elapsedJavaTimeNanos, long elapsedThreadTimeNanos) {
        StringBuilder reportText = new StringBuilder();
        reportText.append("Assembly Duration: ").append(formatDuration(elapsedTimeMillis)).append(" (").append(formatDuration(elapsedThreadTimeNanos)).append(" CPU time)<br>");
        return reportText.toString();
    }

    /**
     * Examples: 250 gives "0.250 seconds", 42500 gives "42.50 seconds", 125000 gives "2 minutes
     * and 5 seconds", 3720000 gives "1 hour and 2 minutes". String.format uses the default locale,
     * so the decimal separator can differ.
     */
    private static String formatDuration(long durationMillis) {
        if(durationMillis < 1000) {
            return String.format("%1.3f seconds", (durationMillis / 1000.0));
        } else if(durationMillis < 60 * 1000) {
            return String.format("%1.2f seconds", (durationMillis / 1000.0));
        } else if(durationMillis < 60 * 60 * 1000) {
            long seconds = durationMillis / 1000;
            long minutes = seconds / 60;
            seconds = seconds % 60;
            return String.format("%d minute%s and %d second%s", minutes, pluralSuffix(minutes), seconds, pluralSuffix(seconds));
        } else {
            long minutes = (durationMillis / 1000) / 60;
            long hours = minutes / 60;
            minutes = minutes % 60;
            return String.format("%d hour%s and %d minute%s", hours, pluralSuffix(hours), minutes, pluralSuffix(minutes));
        }
    }

    /**
     * Only exactly 1 is singular; 0 and other counts get "s".
     */
    private static String pluralSuffix(long integer) {
        return integer == 1 ? "" : "s";
    }

    /**
     * Enforces what the assembler declares: ConsensusOnly needs a consensus and no contig,
     * ContigsOnly needs a contig and no consensus, ContigsAndConsensus needs both. Any other value
     * is not checked here. A mismatch throws IllegalArgumentException, which stops the assembly.
     */
    private void validateContigOutput(SequenceAlignmentDocument contig, NucleotideSequenceDocument consensus, AssemblyOptions options) {
        Assembler.ContigOutputSupport contigOutputSupport = options.getAssembler().getContigOutputSupport();
        if(contigOutputSupport == Assembler.ContigOutputSupport.ConsensusOnly) {
            if(contig != null) {
                throw new IllegalArgumentException("Assembly algorithm return Assembler.ContigOutputSupport.ConsensusOnly from getContigOutputSupport() yet it generated a contig");
            }
            if(consensus == null) {
                throw new IllegalArgumentException("Assembly algorithm return Assembler.ContigOutputSupport.ConsensusOnly from getContigOutputSupport() yet it didn't generate a consensus sequence");
            }
        }
        if(contigOutputSupport == Assembler.ContigOutputSupport.ContigsOnly) {
            if(contig == null) {
                throw new IllegalArgumentException("Assembly algorithm return Assembler.ContigOutputSupport.ContigsOnly from getContigOutputSupport() yet it didn't generate a contig");
            }
            if(consensus != null) {
                throw new IllegalArgumentException("Assembly algorithm return Assembler.ContigOutputSupport.ConsensusOnly from getContigOutputSupport() yet it generated a consensus sequence");
            }
        }
        if(contigOutputSupport == Assembler.ContigOutputSupport.ContigsAndConsensus) {
            if(contig == null) {
                throw new IllegalArgumentException("Assembly algorithm return Assembler.ContigOutputSupport.ContigsAndConsensus from getContigOutputSupport() yet it didn't generate a contig");
            }
            if(consensus == null) {
                throw new IllegalArgumentException("Assembly algorithm return Assembler.ContigOutputSupport.ContigsAndConsensus from getContigOutputSupport() yet it didn't generate a consensus sequence");
            }
        }
    }

    /**
     * Returns true when every non-reference row carries graph data, including a contig whose only
     * row is the reference.
     */
    private static boolean allSequencesAreNucleotideGraphs(SequenceAlignmentDocument contig) {
        //NOTE: We don't check the contig reference sequence.
        for (int i = 0; i < contig.getNumberOfSequences(); i++) {
            if (i != contig.getContigReferenceSequenceIndex()) {
                if (!(contig.getSequence(i) instanceof NucleotideGraphSequenceDocument)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Works out which input file results gave no reads to any saved contig. Alignment results are
     * broken into their parts; each remaining result's URN, or the URN of the document its row
     * refers to, is checked against the contig documents' referenced documents. Unused
     * non-reference results are returned only if their read counts add up to the expected number;
     * for example, expected 20 with unused results of 12 and 8 reads returns both, while a total
     * of 15 returns an empty list.
     */
    private List<FileResult> filterUnusedResults(List<AnnotatedPluginDocument> additionalDocuments, List<FileResult> fileResults, int numReadsUsedToGenerateContigs) {
        List<FileResult> filteredResult = new ArrayList<FileResult>();
        // -1 comes from consensus-only assemblers; release builds quietly return nothing, other
        // builds throw.
        if (numReadsUsedToGenerateContigs == -1) {
            if (BuildInfo.isReleaseBuild()) {
                return Collections.emptyList();
            }
            throw new IllegalStateException("Expected count should only be -1 when there are no resulting contigs.  In which case this method should never be called");
        }

        List<FileResult> fileResultsWithMultiParts = new ArrayList<FileResult>();
        for (FileResult fileResult : fileResults) {
            if (fileResult instanceof AlignmentFileResult) {
                AlignmentFileResult multiPartFileResult = (AlignmentFileResult)fileResult;
                // Expanding an alignment needs its loaded document; if it is not a
                // SequenceAlignmentDocument the inference is abandoned.
                PluginDocument documentOrNull = DocumentUtilities.getDocumentByURN(fileResult.getUrn()).getDocumentOrNull();
                if (!(documentOrNull instanceof SequenceAlignmentDocument)) {
                    return Collections.emptyList();
                }
                SequenceAlignmentDocument assemblerInputAlignment = (SequenceAlignmentDocument) documentOrNull;

                // Example: an input alignment with 11 rows, one of them the reference, must have
                // exactly 10 parts to be expanded.
                int numNonReferenceSequencesInInputAlignment = assemblerInputAlignment.getNumberOfSequences() - (assemblerInputAlignment.getContigReferenceSequenceIndex() == -1 ? 0 : 1);
                if (numNonReferenceSequencesInInputAlignment == multiPartFileResult.getParts().size()) {
                    fileResultsWithMultiParts.addAll(multiPartFileResult.getParts());
                } else {
                    return Collections.emptyList(); //if we don't know what documents were given to the assembler then we don't know what has been omitted
                }
            } else {
                fileResultsWithMultiParts.add(fileResult);
            }
        }

        int numReferencedReadsIncluded = 0;
        for (final FileResult fileResult : fileResultsWithMultiParts) {
            boolean isUsed = false;
            URN seqListDocument = fileResult.getUrn();
            if (fileResult instanceof SequenceFileResult) {
                // An index of -1 means the result is the whole document; otherwise the URN of the
                // document referenced by that row is used instead.
                int sequenceReferenceIndex = ((SequenceFileResult)fileResult).getSequenceIndex();
                if (sequenceReferenceIndex != -1) {
                    seqListDocument = getReferencedUrn(seqListDocument, sequenceReferenceIndex);
                }
            }


            if (seqListDocument == null) {
                return Collections.emptyList();
            }

            for (AnnotatedPluginDocument additionalDocument : additionalDocuments) {
                // One contig referring to the URN is enough to mark the result as used.
                isUsed |= additionalDocument.getReferencedDocuments().contains(seqListDocument);
            }
            if (!isUsed && !fileResult.isReference()) {
                filteredResult.add(fileResult);
                numReferencedReadsIncluded += fileResult.getReadCount();
            }
        }

        if (numReferencedReadsIncluded == numReadsUsedToGenerateContigs) {
            return filteredResult;
        } else {
            return Collections.emptyList();
        }
    }

    /**
     * Resolves the URN of the document referenced by one row of an alignment; returns null when
     * the URN does not load as an alignment or the row refers to no document, which makes
     * filterUnusedResults give up.
     */
    private URN getReferencedUrn(URN urn, int sequenceIndex) {
        PluginDocument documentOrNull = DocumentUtilities.getDocumentByURN(urn).getDocumentOrNull();
        if (documentOrNull instanceof SequenceAlignmentDocument) {
            SequenceAlignmentDocument referringDoc = (SequenceAlignmentDocument)documentOrNull;
            AnnotatedPluginDocument referencedDocument = referringDoc.getReferencedDocument(sequenceIndex);
            if (referencedDocument != null) {
                return referencedDocument.getURN();
            }
        }

        return null;
    }



    /**
     * Saves the collected consensus sequences: returns null when there are none, saves one
     * sequence as "<prefix>Consensus", and saves several as a list named "<prefix>Consensus
     * Sequences". Cancellation is checked before the callback is called. The builder is not reset,
     * so each call saves everything collected so far.
     */
    private AnnotatedPluginDocument saveBuilderAsDocument(SequenceListOnDisk.Builder consensusSequenceBuilder, String namePrefix, ProgressListener progressListener, OperationCallback callback, boolean addToCurrentQueue) throws DocumentOperationException {
        final int numContigs = consensusSequenceBuilder.getNumberOfSequences();
        if(numContigs == 0) {
            return null;
        }
        CompositeProgressListener methodProgress = new CompositeProgressListener(progressListener, 3);

        DefaultSequenceListDocument assemblyResultsDocument = consensusSequenceBuilder.toSequenceListDocument(methodProgress);
        methodProgress.beginNextSubtask();
        if(numContigs == 1) {
            AnnotatedPluginDocument consensusDocument = DocumentUtilities.createAnnotatedPluginDocument((NucleotideSequenceDocument)assemblyResultsDocument.getNucleotideSequences().get(0), methodProgress);
            consensusDocument.setName(namePrefix + "Consensus");
            methodProgress.beginNextSubtask();
            if (progressListener.isCanceled()) {
                throw new DocumentOperationException.Canceled();
            }
            return callback.addDocument(consensusDocument, addToCurrentQueue, methodProgress);
        } else {
            AnnotatedPluginDocument consensusDocument = DocumentUtilities.createAnnotatedPluginDocument(assemblyResultsDocument, methodProgress);
            consensusDocument.setName(namePrefix + "Consensus Sequences");
            methodProgress.beginNextSubtask();
            if (progressListener.isCanceled()) {
                throw new DocumentOperationException.Canceled();
            }
            return callback.addDocument(consensusDocument, addToCurrentQueue, methodProgress);
        }
    }

    /**
     * Saves the buffered unused reads as one list document and appends the stored document to
     * resultsList. It returns false without saving when the builder is empty. When labelling is
     * on, the name gets " (Paired)" or " (Unpaired)" according to isPaired. The document is always
     * queued for the current run.
     */
    private boolean saveUnusedReads(List<AnnotatedPluginDocument> resultsList, String namePrefix, AtomicReference<SequenceListOnDisk.Builder> finalAssemblyUnusedSequenceBuilderRef, ProgressListener progressListener, OperationCallback callback, boolean isPaired, boolean incrementFileNames) throws DocumentOperationException {
        if(finalAssemblyUnusedSequenceBuilderRef.get().getNumberOfSequences() == 0) {
            return false;
        }

        CompositeProgressListener saveProgress = new CompositeProgressListener(progressListener, 2);
        AnnotatedPluginDocument unusedSequencesDocument = flushBuilderToDocument(finalAssemblyUnusedSequenceBuilderRef, saveProgress);

        String docName = namePrefix + "Unused Reads";
        if(incrementFileNames) {
            if(isPaired) {
                docName += " (Paired)";
            } else {
                docName += " (Unpaired)";
            }
        }
        unusedSequencesDocument.setName(docName);
        if (progressListener.isCanceled()) {
            throw new DocumentOperationException.Canceled();
        }
        saveProgress.beginNextSubtask();
        resultsList.add(callback.addDocument(unusedSequencesDocument, true, saveProgress));
        return true;
    }

    /**
     * Same flow as saveUnusedReads for the used-read builder; the document is always named
     * "<prefix>Used Reads" and the stored result is not collected.
     */
    private boolean saveUsedReads(String namePrefix, AtomicReference<SequenceListOnDisk.Builder> finalAssemblyUsedSequenceBuilderRef, ProgressListener progressListener, OperationCallback callback, boolean isPaired, boolean incrementFileNames) throws DocumentOperationException {
        if(finalAssemblyUsedSequenceBuilderRef.get().getNumberOfSequences() == 0) {
            return false;
        }

        CompositeProgressListener saveProgress = new CompositeProgressListener(progressListener, 2);
        AnnotatedPluginDocument usedSequencesDocument = flushBuilderToDocument(finalAssemblyUsedSequenceBuilderRef, saveProgress);

        String docName = namePrefix + "Used Reads";
        usedSequencesDocument.setName(docName);
        if (progressListener.isCanceled()) {
            throw new DocumentOperationException.Canceled();
        }
        saveProgress.beginNextSubtask();
        callback.addDocument(usedSequencesDocument, true, saveProgress);
        return true;
    }


    /**
     * Turns the current builder into a list document, then puts a fresh builder in the reference
     * before wrapping it, so later reads start a new list and the same reads are never saved
     * twice.
     */
    private AnnotatedPluginDocument flushBuilderToDocument(AtomicReference<SequenceListOnDisk.Builder> finalAssemblyUnusedSequenceBuilderRef, ProgressListener progressListener) throws DocumentOperationException {
        CompositeProgressListener methodProgress = new CompositeProgressListener(progressListener, 2);
        DefaultSequenceListDocument list = finalAssemblyUnusedSequenceBuilderRef.get().toSequenceListDocument(methodProgress);
        finalAssemblyUnusedSequenceBuilderRef.set(createSequenceBuilder());
        methodProgress.beginNextSubtask();

        return DocumentUtilities.createAnnotatedPluginDocument(list, methodProgress);
    }

    /**
     * Wraps the contig in an annotated document, checks for cancellation, names it, optionally
     * copies properties shared by all its reads, and returns the document returned by the
     * callback, which is what later appears in the group results.
     */
    private AnnotatedPluginDocument addContigToResults(SequenceAlignmentDocument contig, ProgressListener progressListener, String contigName, OperationCallback callback, boolean addToCurrentQueue) throws DocumentOperationException {
        CompositeProgressListener methodProgress = new CompositeProgressListener(progressListener, 2);

        methodProgress.beginSubtask();
        AnnotatedPluginDocument contigDoc = DocumentUtilities.createAnnotatedPluginDocument(contig, methodProgress);
        if (methodProgress.isCanceled()) {
            throw new DocumentOperationException.Canceled();
        }
        contigDoc.getDocument();

        methodProgress.beginSubtask();
        contigDoc.setName(contigName);

        // Shared fields and notes are copied only when the private setting enables it; both
        // helpers save the contig document themselves.
        if (PrivateApiSettings.shouldCopySharedReadProperties()) {
            copySharedFields(contigDoc);
            copySharedNotes(contigDoc);
        }
        return callback.addDocument(contigDoc, addToCurrentQueue, methodProgress);
    }

    /**
     * Copies to the contig the notes that all non-reference reads share by type code and field
     * values. If any such row has no referenced document, nothing is copied. When the reads do not
     * already agree on a sequencing primer note, primer field values are collected by position
     * from each read's primer, and a new primer note is built from them when the last row is
     * reached.
     */
    private void copySharedNotes(AnnotatedPluginDocument contigDoc) throws DocumentOperationException {
        SequenceAlignmentDocument contig = (SequenceAlignmentDocument)contigDoc.getDocument();
        Map<String, DocumentNote> sharedFieldValues = null;
        for(int k = 0; k < contig.getNumberOfSequences(); ++k) {
            if (k != contig.getContigReferenceSequenceIndex()) {
                AnnotatedPluginDocument referencedDocument = contig.getReferencedDocument(k);
                if(referencedDocument == null) {
                    return;
                }
                if(sharedFieldValues == null) {
                    sharedFieldValues = new LinkedHashMap<String, DocumentNote>();
                    List<DocumentNote> fieldValues = referencedDocument.getDocumentNotes(false).getAllNotes();
                    for (DocumentNote note : fieldValues) {
                        sharedFieldValues.put(note.getNoteTypeCode(), note);
                    }
                } else {
                    //compare
                    Set<Map.Entry<String, DocumentNote>> set = new LinkedHashSet<Map.Entry<String, DocumentNote>>(sharedFieldValues.entrySet());
                    for (Map.Entry<String, DocumentNote> entry : set) {
                        DocumentNote otherNote = referencedDocument.getDocumentNotes(false).getNote(entry.getKey());
                        if(!notesMatch(otherNote, entry.getValue())) {
                            sharedFieldValues.remove(entry.getKey());
                        }
                    }
                }
            }
        }

        List<Object> sharedPrimerNoteEntries = new ArrayList<Object>();
        for(int k = 0; k < contig.getNumberOfSequences(); ++k) {
            if(k == contig.getContigReferenceSequenceIndex()) {
                continue; //don't copy fields across from the reference
            }
            // A primer note already in the shared set means every read agreed on it, so it needs
            // no merging.
            if(sharedFieldValues.get("sequencingPrimer") != null) {
                continue;
            }
            DocumentNote note = contig.getReferencedDocument(k).getDocumentNotes(false).getNote("sequencingPrimer");
            if(note == null) {
                // A read with no primer note stops the merging loop, so no new primer note is
                // built.
                break; //if one sequence doesn't have a primer, no primer for the whole set
            }
            for (int i = 0; i < note.getFields().size(); i++) {
                DocumentNoteField field = note.getFields().get(i);
                Object fieldValue = note.getFieldValue(field.getCode());
                // The first read that has a field at this position sets the starting value; a null
                // entry is later replaced by the first non-null value seen.
                if(sharedPrimerNoteEntries.size() < i + 1) {
                    //new field
                    sharedPrimerNoteEntries.add(note.getFieldValue(field.getCode()));
                }
                Object existingFieldValue  = sharedPrimerNoteEntries.get(i);
                // A value that differs from the stored one stops reading the rest of this read's
                // primer fields.
                if(existingFieldValue != null && !existingFieldValue.equals(fieldValue)) {
                    break;
                }
                if(fieldValue != null) {
                    sharedPrimerNoteEntries.set(i, fieldValue);
                }
            }
            if(k == contig.getNumberOfSequences() - 1) {
                //we have a full set
                DocumentNoteType type = DocumentNoteUtilities.getNoteType("sequencingPrimer");
                if(type != null) {
                    note = type.createDocumentNote();
                    for (int i = 0; i < note.getFields().size(); i++) {
                        DocumentNoteField field = note.getFields().get(i);
                        Object fieldValue = sharedPrimerNoteEntries.get(i);
                        if(fieldValue != null) {
                            note.setFieldValue(field.getCode(), fieldValue);
                        }
                    }
                    sharedFieldValues.put(type.getCode(), note);
                }
            }
        }
        // All shared notes are set first and then saved in one saveNotes call.
        if(sharedFieldValues != null && !sharedFieldValues.isEmpty()) {
            AnnotatedPluginDocument.DocumentNotes childNotes = contigDoc.getDocumentNotes(true);
            for (Map.Entry<String, DocumentNote> entry : sharedFieldValues.entrySet()) {
                childNotes.setNote(entry.getValue());
            }
            childNotes.saveNotes();
        }
    }

    /**
     * Two notes match when both are present, have the same type code, and every field of note1 has
     * a safeEquals-equal value in note2; fields that only note2 has are not compared.
     */
    private static boolean notesMatch(DocumentNote note1, DocumentNote note2) {
        if(note1 == null || note2 == null) {
            return false;
        }
        if(!note1.getNoteTypeCode().equals(note2.getNoteTypeCode())) {
            return false;
        }
        List<DocumentNoteField> fields = note1.getFields();
        for (DocumentNoteField field : fields) {
            if(!GeneralUtilities.safeEquals(note1.getFieldValue(field.getCode()), note2.getFieldValue(field.getCode()))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Copies to the contig the displayable field values that all non-reference reads share, apart
     * from the excluded codes. The first read's values start the set; each later read removes
     * fields whose value is null or not equal. The scan stops once nothing is shared, and stops
     * with no copy if a row has no referenced document. The contig document is saved once at the
     * end.
     */
    private void copySharedFields(AnnotatedPluginDocument contigDoc) throws DocumentOperationException {
        SequenceAlignmentDocument contig = (SequenceAlignmentDocument)contigDoc.getDocument();
        Map<DocumentField, Object> sharedFieldValues = null;
        for(int k = 0; k < contig.getNumberOfSequences(); ++k) {
            if (k != contig.getContigReferenceSequenceIndex()) {
                AnnotatedPluginDocument referencedDocument = contig.getReferencedDocument(k);
                if(referencedDocument == null) {
                    return;
                }
                if(sharedFieldValues == null) {
                    sharedFieldValues = new LinkedHashMap<DocumentField, Object>();
                    Collection<? extends DocumentField> fieldValues = referencedDocument.getDisplayableFields();
                    for (DocumentField field : fieldValues) {
                        if(!excludedSharedFieldCodes.contains(field.getCode())) {
                            sharedFieldValues.put(field, referencedDocument.getFieldValue(field));
                        }
                    }
                } else {
                    //compare
                    Set<Map.Entry<DocumentField, Object>> set = new LinkedHashSet<Map.Entry<DocumentField, Object>>(sharedFieldValues.entrySet());
                    for (Map.Entry<DocumentField, Object> entry : set) {
                        Object otherValue = referencedDocument.getFieldValue(entry.getKey());
                        if(otherValue == null || !otherValue.equals(entry.getValue())) {
                            sharedFieldValues.remove(entry.getKey());
                        }
                    }
                }
                if(sharedFieldValues.isEmpty()) {
                    break;
                }
            }
        }
        if(sharedFieldValues != null && !sharedFieldValues.isEmpty()) {
            for (Map.Entry<DocumentField, Object> entry : sharedFieldValues.entrySet()) {
                contigDoc.setFieldValue(entry.getKey(), entry.getValue());
            }
            contigDoc.save();
        }
    }

    /**
     * Field codes never copied from reads to the contig: names, descriptions, dates, sizes,
     * lengths, counts and quality or residue values that describe each read on its own.
     */
    private static final List<String> excludedSharedFieldCodes = Arrays.asList(DocumentField.AMBIGUITIES.getCode(), DocumentField.BIN.getCode(),
            DocumentField.CREATED_FIELD.getCode(), DocumentField.DESCRIPTION_FIELD.getCode(), DocumentField.FIRST_SEQUENCE_RESIDUES.getCode(),
            DocumentField.HIGH_QUALITY_PERCENT.getCode(), DocumentField.LOW_QUALITY_PERCENT.getCode(), DocumentField.MEDIMUM_QUALITY_PERCENT.getCode(),
            DocumentField.NAME_FIELD.getCode(), DocumentField.POST_TRIM_LENGTH.getCode(), DocumentField.SEQUENCE_LENGTH.getCode(),
            DocumentField.TOPOLOGY_FIELD.getCode(), DocumentField.UNREAD_FIELD.getCode(), PluginDocument.MODIFIED_DATE_FIELD.getCode(), "document_size",
            DocumentField.SEQUENCE_COUNT.getCode());



    /**
     * A single contig document is returned only when there is exactly one group and it saved
     * exactly one contig; otherwise null.
     */
    private static AnnotatedPluginDocument getSoleResultDocument(Map<String, AssemblyResults> assemblyResultsByGroup) {
        if (assemblyResultsByGroup.size() == 1) {
            AssemblyResults assemblyResults = assemblyResultsByGroup.values().iterator().next();
            if (assemblyResults.contigDocuments.size() == 1) {
                return assemblyResults.contigDocuments.get(0);
            }
        }
        return null;
    }

    /**
     * In a workflow the report is always saved as a document. Otherwise it is shown in a non-modal
     * dialog with a Close button, unless the run produced a sole contig and a simple result. The
     * dialog appears only in an interactive client, and outside a workflow the report is never
     * saved.
     */
    private static void addReportDocument(AssemblyOptions assemblyOptions, OperationCallback callback, Map<String, AssemblyResults> assemblyResultsByGroup, AssemblyReportDocument reportDocument) throws DocumentOperationException {
        if (assemblyOptions.isRunInWorkflow()) {
            callback.addDocument(DocumentUtilities.createAnnotatedPluginDocument(reportDocument), false, ProgressListener.EMPTY);
        } else if(getSoleResultDocument(assemblyResultsByGroup) == null || !reportDocument.isSimpleResult()){
            if(Geneious.isClient() && !PrivateApiSettings.isNonInteractive()) {
                Dialogs.DialogOptions dialogOptions = new Dialogs.DialogOptions(new String[]{"Close"}, "Assembly Report", null);
                dialogOptions.setModal(false);
                Dialogs.showDialog(dialogOptions, AssemblyReportDocumentViewerFactory.createReportPanel(reportDocument, true));
            }
        }
    }


    /**
     * The chromatogram check runs before the options exist, so the options can depend on whether
     * any input has trace data.
     */
    @Override
    public Options getOptions(DocumentOperationInput operationInput) throws DocumentOperationException {
        AnnotatedPluginDocument[] originalDocuments = operationInput.getInputDocumentsArray();
        boolean hasChromatogramData = hasChromatogramData(originalDocuments);
        return new AssemblyOptions(originalDocuments, hasChromatogramData, operationInput.getLocationOptions(), operationInput.getResultsLocation());
    }

    /**
     * Returns true as soon as any input, or a sequence inside a list or alignment, has
     * chromatogram values. Lists and alignments with 10000 or more sequences are skipped; only the
     * first 1000 sequences of a list are checked, while every row of an alignment, the reference
     * included, is checked.
     */
    private static boolean hasChromatogramData(AnnotatedPluginDocument ... docs) throws DocumentOperationException {
        for (AnnotatedPluginDocument assemblyDoc : docs) {
            if(NucleotideGraph.class.isAssignableFrom(assemblyDoc.getDocumentClass())) {
                if(hasChromatogram((NucleotideGraph)assemblyDoc.getDocument())) {
                    return true;
                }
            } else if(DocumentType.isSequenceList(assemblyDoc)) {
                if(AssemblerInput.getNumberOfNucleotideSequences(assemblyDoc) >= 10000) {
                    continue; //large inputs are skipped to keep this check fast
                }
                List<NucleotideSequenceDocument> sequenceListDocument = ((SequenceListDocument)assemblyDoc.getDocument()).getNucleotideSequences();
                for (int i = 0; i < Math.min(1000, sequenceListDocument.size()); i++) {
                    NucleotideSequenceDocument sequenceDocument = sequenceListDocument.get(i);
                    if(hasChromatogramSequence(sequenceDocument)) {
                        return true;
                    }
                }
            } else if(DocumentType.isAlignment(assemblyDoc)) {
                if(AssemblerInput.getNumberOfNucleotideSequences(assemblyDoc) >= 10000) {
                    continue; //large inputs are skipped to keep this check fast
                }
                for (SequenceDocument sequenceDocument : ((SequenceAlignmentDocument)assemblyDoc.getDocument()).getSequences()) {
                    if(hasChromatogramSequence(sequenceDocument)) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    private static boolean hasChromatogramSequence(SequenceDocument sequenceDocument) {
        return (sequenceDocument instanceof NucleotideGraph) && hasChromatogram((NucleotideGraph) sequenceDocument);
    }

    /**
     * True if hasChromatogramValues reports values for any of the indices 0 through 3.
     */
    private static boolean hasChromatogram(NucleotideGraph graph) {
        return graph.hasChromatogramValues(0) ||
            graph.hasChromatogramValues(1) ||
            graph.hasChromatogramValues(2) ||
            graph.hasChromatogramValues(3);
    }

    @Override
    public boolean loadDocumentsBeforeShowingOptions() {
        // Options are built before inputs are loaded; hasChromatogramData loads only the documents
        // it inspects.
        return false;
    }

    /**
     * Does nothing under tests. In interactive mode, input of 10000 or more reads clears the
     * document selection through ThreadUtilities.invokeNowOrWait, which blocks until that is done,
     * unless the application runs headless.
     */
    public void prepareInput(final AssemblerInput inputForAssembly) {
        if(TestGeneious.isRunningTest()) {
            return;
        }
        if(!PrivateApiSettings.isNonInteractive()) {
            if(inputForAssembly.getNumberOfReadSequences() >= 10000) {
                ThreadUtilities.invokeNowOrWait(new Runnable() {
                    public void run() {
                        if (!Geneious.isHeadless()) {
                            DocumentUtilities.unselectDocuments();
                        }
                    }
                });
            }
        }
    }

    /**
     * True if any registered assembler can run locally; false when none can or none are
     * registered.
     */
    @Override
    public boolean canRunOnLocalGeneious() {
        for (Assembler assembler : PluginUtilities.getAssemblers()) {
            if (assembler.canRunOnLocalGeneious()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same check as canRunOnLocalGeneious, for running on a server.
     */
    @Override
    public boolean canRunOnGeneiousServer() {
        for (Assembler assembler : PluginUtilities.getAssemblers()) {
            if (assembler.canRunOnGeneiousServer()) {
                return true;
            }
        }
        return false;
    }
}
