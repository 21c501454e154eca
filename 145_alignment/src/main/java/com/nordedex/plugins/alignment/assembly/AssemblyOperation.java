/*
 * Runs a sequence assembly, either de novo or map to reference, through whichever installed
 * assembler plugin the AssemblyOptions select, and saves contigs, consensus sequences, read lists
 * and a report. getOptions builds the options from the selection. performOperation then optionally
 * trims the documents, splits them into assembly groups and calls the assembler once per group,
 * passing a callback that names each contig, saves it up to a limit, derives consensus sequences
 * and routes used and unused reads into builders. The read builders sit in AtomicReferences shared
 * by the callback and the save helpers, and a save swaps in an empty builder. Consensus builders
 * are flushed after each group, or once at the end when groups come from names or lists. Counters,
 * contig statistics and per-group AssemblyBatch records gathered across the loop feed the final
 * AssemblyReportDocument.
 */
package com.nordedex.plugins.alignment.assembly;

import com.nordedex.fileimportexport.builder.SequenceListBuilder;
import com.nordedex.geneious.common.CommonMessages;
import com.nordedex.geneious.common.consensusSequence.ConsensusOptions;
import com.nordedex.geneious.common.consensusSequence.ConsensusSequenceUtilities;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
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
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListOnDisk;
import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultSequenceDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.SequenceTrack;
import com.nordedex.geneious.publicapi.plugin.Assembler;
import com.nordedex.geneious.publicapi.plugin.AssemblerInput;
import com.nordedex.geneious.publicapi.plugin.AssemblerInput.ReferenceSequence;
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
import com.nordedex.geneious.publicapi.plugin.SequenceSelection;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.CharSequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.utilities.IntCounter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

/**
 * One instance exists per AssemblyType, and that type alone decides the menu placement, the help
 * text, the unique id suffix and the minimum number of selected documents.
 */
public class AssemblyOperation extends DocumentOperation{

    /**
     * Fixed at construction; it is also handed to every AssemblyOptions this operation creates, so
     * options and menu entry always agree on the mode.
     */
    private AssemblyType assemblyType;
    static final String trimOptionsKey = "trimOptions";
    public static final String referenceSequenceNameKey = "referenceSequenceName";


    /**
     * Maximum number of selected documents inspected for chromatogram data.
     */
    public final static int maxDocumentsToCheck = 100;

    public AssemblyOperation(AssemblyType assemblyType) {
        this.assemblyType = assemblyType;
    }

    public GeneiousActionOptions getActionOptions() {
        // The operation itself is not limited to the pro version; a pro-only assembler is rejected
        // later, inside performOperation, just before assembling.
        GeneiousActionOptions toolbarActionOptions = new GeneiousActionOptions(assemblyType.menuName, assemblyType.description, assemblyType.icons).setProOnly(false);
        // DENOVO and REFERENCE go into the popup menu at their menuPosition, stay out of the main
        // toolbar and are wrapped as a submenu of the align/assemble menu; OLD is returned as a
        // plain action.
        if(assemblyType != AssemblyType.OLD) {
            toolbarActionOptions.setInPopupMenu(true, assemblyType.menuPosition)
                            .setInMainToolbar(false, assemblyType.menuPosition)
                            .setToolbarName(assemblyType.toolbarName);

            toolbarActionOptions = GeneiousActionOptions.createSubmenuActionOptions(
                    GeneiousActionOptions.ALIGN_ASSEMBLE_MENU_ACTION_OPTIONS, toolbarActionOptions);
        }
        return toolbarActionOptions;
    }

    public String getHelp() {
        // Each of the three enum values has its own branch, so the returned HTML always carries
        // instructions; OLD and DENOVO share the same text.
        StringBuilder helpText = new StringBuilder("<html>");
        if(assemblyType == AssemblyType.OLD || assemblyType == AssemblyType.DENOVO) {
            helpText.append("Select two or more sequences to assemble them.<br>")
                    .append("Select any mixture of contigs and/or sequences to assemble together.");
        } else if(assemblyType == AssemblyType.REFERENCE) {
            helpText.append("Select the reads to be mapped and optionally select the reference sequence in order to run map to reference.");
        }
        helpText.append("</html>");
        return helpText.toString();
    }

    public String getUniqueId() {
        // OLD has an empty suffix, so its id is the bare base string, while the other types end in
        // "_Denovo" or "_Reference", keeping their saved preferences apart.
        return "com.nordedex.plugins.alignment.AssemblyOperation" + assemblyType.preferenceSuffix;
    }

    public DocumentSelectionSignature[] getSelectionSignatures() {
        // Map to Reference accepts a single nucleotide document, because the reads may be a list
        // and the reference is picked in the options; the other modes need at least two.
        return new DocumentSelectionSignature[]{
                              DocumentSelectionSignature.forNucleotideSequences(assemblyType == AssemblyType.REFERENCE ? 1 : 2, Integer.MAX_VALUE, true)
        };
    }

    public boolean loadDocumentsBeforeRunningOperation() {
        // Documents stay unloaded when the operation starts; the code below loads only what it
        // must, for example through getDocument while checking for chromatograms.
        return false;
    }

    public double getFractionOfTimeToSaveResults() {
        // Zero means the whole progress range belongs to the operation itself; saving is reported
        // inside performOperation's own 5% share.
        return 0;
    }

    /**
     * Returns the selected documents followed by the source document of every reference sequence,
     * without duplicates and in first-seen order, for example selected [A, B] with references from
     * B and C gives [A, B, C]. A reference without a source document aborts the run with an
     * exception.
     */
    private static AnnotatedPluginDocument[] collectDocumentsWithReferences(AnnotatedPluginDocument[] documents, AssemblyOptions options)
            throws DocumentOperationException {
        // A LinkedHashSet keeps the selection order while dropping a reference source that is
        // already selected.
        Set<AnnotatedPluginDocument> documentsToProcess = new LinkedHashSet<AnnotatedPluginDocument>();
        for (AnnotatedPluginDocument document : documents) {
            documentsToProcess.add(document);
        }
        List<ReferenceSequence> referenceSequences = options.getReferenceSequences();
        for (ReferenceSequence referenceSequence : referenceSequences) {
            AnnotatedPluginDocument sourceAnnotatedPluginDocument = referenceSequence.getSourceAnnotatedPluginDocument();
            if (sourceAnnotatedPluginDocument == null) {
                throw new DocumentOperationException("No reference sequence selected");
            }
            documentsToProcess.add(sourceAnnotatedPluginDocument);
        }
        return documentsToProcess.toArray(new AnnotatedPluginDocument[documentsToProcess.size()]);
    }

    /**
     * Cancellation returns quietly, leaving whatever was already saved. With one group an
     * assembler failure is rethrown at once; with several groups failures are collected and thrown
     * only after all results and the report have been saved.
     */
    public void performOperation(final AnnotatedPluginDocument[] selectedDocuments, ProgressListener progressListener, Options generalOptions, SequenceSelection selection, OperationCallback callback) throws DocumentOperationException {

        com.nordedex.geneious.common.operations.OperationChecks.checkBeforeRunning();
        // With no assembler plugins the user gets a message and the method returns without any
        // result instead of throwing.
        if(PluginUtilities.getAssemblers().isEmpty()) {
            Dialogs.showMessageDialog("<html><b>There are no Assembler Plugins installed</b><br><br>" +
                    "To install plugins go to Plugins in the Tools menu.</html>", "No Assembler Plugins Installed");
            return;
        }
        // Start times for wall clock, whole-JVM CPU and current-thread CPU; the differences
        // measured after the loop are passed to buildDurationReport.
        long startTimeWallClock = SystemUtilities.milliTime();
        long startTimeAllCpu = SystemUtilities.getJavaVirtualMachineCpuTime();
        long startTimeThreadCpu = SystemUtilities.getCurrentThreadCpuTime();

        progressListener.setMessage("Preparing documents for assembly");
        progressListener.setIndeterminateProgress();
        // The options must be the AssemblyOptions built by getOptions or getGeneralOptions; any
        // other Options subclass fails this cast.
        AssemblyOptions options = (AssemblyOptions)generalOptions;
        updateProgressTitle(progressListener, options);

        // Preferences are stored before any work starts, so a later failure or cancel does not
        // prevent them from being kept.
        options.savePreferences();

        // When results go into a sub-folder the name prefix is not applied
        boolean inSubfolder = options.isInSubfolder();
        // The prefix-or-folder value serves as the sub-folder name here; a database error creating
        // it becomes a DocumentOperationException with a fixed message.
        if (inSubfolder) {
            try {
                callback.setSubFolder(options.getResultsNamePrefixOrFolder());
            } catch (DatabaseServiceException e) {
                throw new DocumentOperationException("Can't create results sub-folder");
            }
        }
        String namePrefix = inSubfolder ? "" : options.getResultsNamePrefixOrFolder();

        // Mapping without an explicitly chosen reference stops here, before any trimming or
        // assembly.
        if (options.usesReferenceSequence() && !options.hasExplicitReference()) {
            throw new DocumentOperationException("<html><b>No reference sequence selected</b><br><br>Select both the reads and the reference sequence in the document table before choosing Map to Reference.</html>");
        }

        final boolean assembleByName = options.isAssembleByName();

        TrimOptionsForAssembly trimOptions = options.getTrimOptions();
        // Trimming is skipped when there are no trim options, when existing trims are kept, or
        // when the method is None and the input is not paired; None with paired input still goes
        // through trimDocuments.
        final boolean doNotTrim = trimOptions == null || trimOptions.getMethod() == TrimOptionsForAssembly.Method.UseExisting
                || (trimOptions.getMethod() == TrimOptionsForAssembly.Method.None && !options.isPairedInput());

        // Reference source documents are included so that they are trimmed together with the reads
        // and counted in the sequence total below.
        AnnotatedPluginDocument[] allDocumentsToTrim = collectDocumentsWithReferences(selectedDocuments, options);
        if(!doNotTrim) {
            // The 10:90 split gives trimming the first tenth of the progress bar; the empty
            // beginSubtask starts the second share, and progressListener is replaced so every
            // later report falls inside that 90%.
            CompositeProgressListener trimmingProgress = new CompositeProgressListener(progressListener,10,90);
            trimmingProgress.beginSubtask("Trimming");
            SequenceTrimmer.trimDocuments(allDocumentsToTrim, options.getReferenceSequences(), trimOptions, trimmingProgress);
            trimmingProgress.beginSubtask();
            progressListener = trimmingProgress;
        }

        long numSequencesToLookAt = 0;
        double partialDataFraction = options.getPartialDataFraction();
        // Each document's nucleotide count is scaled by the partial-data fraction through
        // getNumberOfSequencesToUseFromDocument, so the total reflects what the assembler will
        // actually read.
        for (AnnotatedPluginDocument annotatedPluginDocument : allDocumentsToTrim) {
            long numInDocument = AssemblerInput.getNumberOfNucleotideSequences(annotatedPluginDocument);
            numSequencesToLookAt += AssemblerInput.getNumberOfSequencesToUseFromDocument(numInDocument, partialDataFraction);
        }
        // True under 250 sequences, or when the count equals the number of documents, meaning one
        // sequence per document; for example 300 single-sequence documents give 300 == 300. It
        // gates the costly search for unassembled entries after each group.
        final boolean fewSequencesToCheck = numSequencesToLookAt < 250 || numSequencesToLookAt == allDocumentsToTrim.length;

        // Shared across all groups and incremented for both contigs and scaffolds; zero at the
        // end, with nothing else saved, produces the "No Contigs found" message.
        final IntCounter numContigsCreated = new IntCounter(0);
        // Lengths are collected from every group, but the summary only reaches the report for a
        // single de novo assembly.
        final ContigStatistics contigStatistics = new ContigStatistics();

        // Filled by addAssemblyReportText, which ignores text unless there is exactly one group.
        final StringBuilder reportMessage = new StringBuilder();
        // With more than one reference, contig names get the reference name inserted so the
        // outputs of different references can be told apart.
        boolean addOutputToSeparateLists = options.usesReferenceSequence() && options.getReferenceSequences().size() > 1;

        List<AnnotatedPluginDocument> documentsToAddConsensusSequencesTo = new ArrayList<AnnotatedPluginDocument>();
        Set<AnnotatedPluginDocument> referenceDocuments = new LinkedHashSet<AnnotatedPluginDocument>();
        int numReferenceSequences = 0;
        // documentsToAddConsensusSequencesTo ends up with the first reference's source document
        // when there are several references, with the single reference document only when it holds
        // exactly one sequence, and empty otherwise; it is passed to the report.
        if(options.usesReferenceSequence()) {
            List<ReferenceSequence> referenceSequences = options.getReferenceSequences();
            numReferenceSequences = referenceSequences.size();
            for (ReferenceSequence referenceSequence : referenceSequences) {
                // The set removes duplicates when several references come from the same source
                // document.
                referenceDocuments.add(referenceSequence.getSourceAnnotatedPluginDocument());
            }
            if(referenceSequences.size() > 1) {
                documentsToAddConsensusSequencesTo.add(referenceSequences.get(0).getSourceAnnotatedPluginDocument());
            }
            else {
                // A single reference document holding exactly one sequence is listed with the consensus sequences
                AnnotatedPluginDocument sequenceDocument = referenceSequences.get(0).getSourceAnnotatedPluginDocument();
                if(AssemblerInput.getNumberOfNucleotideSequences(sequenceDocument) == 1) {
                    documentsToAddConsensusSequencesTo.add(sequenceDocument);
                }
            }
        }

        //create sequence builders
        AtomicReference<SequenceListOnDisk.Builder> readsUnusedPaired = new AtomicReference<SequenceListOnDisk.Builder>(newReadsBuilder());
        // These three read builders are held in AtomicReferences so the anonymous callback always
        // reaches the current builder through get(), while takeBuilderDocument swaps in a fresh
        // one after each save.
        AtomicReference<SequenceListOnDisk.Builder> readsUnusedUnpaired = new AtomicReference<SequenceListOnDisk.Builder>(newReadsBuilder());
        AtomicReference<SequenceListOnDisk.Builder> readsUsed = new AtomicReference<SequenceListOnDisk.Builder>(newReadsBuilder());
        // Contig consensus sequences and scaffold consensus sequences go to separate builders, and
        // each builder becomes its own list document in addConsensusDocument.
        SequenceListBuilder consensusSequences = new SequenceListBuilder(SequenceListBuilder.CreateSequenceListAction.CreateSequenceList);
        consensusSequences.initialize();
        SequenceListBuilder consensusSequencesForScaffolds = new SequenceListBuilder(SequenceListBuilder.CreateSequenceListAction.CreateSequenceList);
        consensusSequencesForScaffolds.initialize();

        final boolean saveUnassembledReads = options.isSaveUnusedReads();
        final boolean saveAssembledReads = options.isSaveUsedReads();
        final boolean saveMatesOfAssembledReads = options.isSaveUsedReadsIncludeMates();
        final boolean needsContigInformation = options.isSaveContigs() ||
                (options.isSaveConsensusSequences() && options.isConsensusFromContig());  // A consensus generated from a contig needs the individual reads of that contig
        final boolean isPairedData = options.hasPairedReads();
        final boolean saveConsensusSequences = options.isSaveConsensusSequences();
        final boolean saveContigs = options.isSaveContigs();
        final boolean saveReport = options.isSaveReport();

        // Collect every saved unused-read document; after a save, the latest one is the last
        // element, which the group loop wraps as a loser entry.
        final List<AnnotatedPluginDocument> unusedPairedReadsOutputDocuments = new ArrayList<AnnotatedPluginDocument>();
        final List<AnnotatedPluginDocument> unusedUnpairedReadsOutputDocuments = new ArrayList<AnnotatedPluginDocument>();

        // Caps the number of contig documents saved per group (outputDocuments size); contigs past
        // the cap are still counted and can still yield consensus sequences.
        final int generatedContigLimit = options.getGeneratedContigsLimit();

        final ConsensusOptions consensusOptions = options.getConsensusOptions();
        // consensusOptionsFor picks between these two: contigs whose non-reference rows are all
        // graph sequences use consensusOptions, other contigs use this effective copy.
        final ConsensusOptions copyOfConsensusOptions = options.getEffectiveConsensusOptions();
        final boolean usesReferenceSequence = options.usesReferenceSequence();
        final List<ReferenceSequence> referenceSequences = options.getReferenceSequences();
        // Builds one AssemblerInput per group according to the grouping mode; see
        // createSampleGroups.
        List<AssemblyGroup> groupsToAssemble = createSampleGroups(allDocumentsToTrim, options, saveUnassembledReads, saveAssembledReads, saveMatesOfAssembledReads, needsContigInformation, saveConsensusSequences, generatedContigLimit, referenceSequences);
        // Holds the notes of the first contig whose consensus is saved; those notes are later
        // copied onto every consensus list document.
        NotesHolder notesHolder = new NotesHolder();
        // Insertion order follows group order. The ungrouped case uses a null group name, which
        // LinkedHashMap accepts as a key.
        Map<String, AssemblyBatch> assemblyResults = new LinkedHashMap<String, AssemblyBatch>();
        // 95% of the remaining progress goes to assembling the groups and 5% to saving results
        // after the loop.
        final CompositeProgressListener totalProgressDivider = new CompositeProgressListener(progressListener, .95, .05);
        // Each group gets an equal share of the assembling progress.
        CompositeProgressListener sampleProgressDivider = new CompositeProgressListener(totalProgressDivider, groupsToAssemble.size());
        boolean readListsSaved = false;
        // Set when the assembler adds documents of its own; that alone is enough output to avoid
        // the "No Contigs found" message.
        AtomicBoolean assemblerAddedDocuments = new AtomicBoolean(false);
        final boolean singleAssembly = groupsToAssemble.size() == 1;
        final Assembler assembler = options.getSelectedAssembler();
        // A consensus-only assembler changes how consensus lists are named and makes the unused
        // read count -1, reported as not applicable.
        boolean assemblerCanOnlyProduceConsensusSequence = assembler.getContigOutputSupport().equals(Assembler.ContigOutputSupport.ConsensusOnly);

        // Large inputs clear the document selection before assembly starts; see unselectIfMany.
        unselectIfMany(options.getNumberOfInputSequences());
        StringBuilder errorMessages = new StringBuilder();
        // Each group gets fresh counters and a new callback that closes over them, so per-group
        // figures in AssemblyBatch don't mix.
        for (AssemblyGroup currentGroup : groupsToAssemble) {
            // Cancelling between groups returns without an exception; groups already finished keep
            // their saved results.
            if(progressListener.isCanceled()) {
                return;
            }
            String groupName = currentGroup.getName();
            // An unnamed group, the single-group case, takes the reference description as its
            // sample name.
            String sampleName = groupName != null ? groupName : options.getReferenceDescription();
            AssemblerInput input = currentGroup.getInput();
            List<AnnotatedPluginDocument> groupDocuments = currentGroup.getReadDocuments();
            input.setSampleName(sampleName);
            final IntCounter numContigsCreatedByGroup = new IntCounter(0);
            final IntCounter numScaffoldsCreatedByGroup = new IntCounter(0);
            // A named subtask is only shown when there are several groups; a single group just
            // gets a message.
            if(groupsToAssemble.size() > 1) {
                sampleProgressDivider.beginSubtask("Assembling for \"" + groupName + "\"");
            }
            else {
                sampleProgressDivider.setMessage("Starting assembly");
            }
            CompositeProgressListener assemblyTaskProgressDivider = new CompositeProgressListener(sampleProgressDivider, 1);
            final List<AnnotatedPluginDocument> outputDocuments = new ArrayList<AnnotatedPluginDocument>();
            final String currentSampleName = sampleName;
            // Per-group tallies: unused reads reported in the batch, reads mapped straight to
            // references, reads used in contigs counted through addUsedRead, and loser entries for
            // documents or reads not assembled.
            final IntCounter numberOfUnusedReads = new IntCounter(0);
            final IntCounter numberOfReadsUsedInReferenceDirectly = new IntCounter(0);
            final IntCounter numberOfReadsUsedInContigs = new IntCounter(0);
            final AtomicBoolean someNumberOfMappedReadsSet = new AtomicBoolean(false);
            final List<AssemblyEntry> losers = new ArrayList<AssemblyEntry>();
            // The assembler calls these methods while assemble runs; they write into the per-group
            // counters and the shared builders declared above.
            com.nordedex.geneious.publicapi.plugin.Assembler.Callback assemblerCallback = new com.nordedex.geneious.publicapi.plugin.Assembler.Callback() {
                public void setNumberOfMappedReads(long numberOfMappedReads) {
                    // getAndSet makes a second call throw, so the mapped read count can be set
                    // only once per group.
                    if (someNumberOfMappedReadsSet.getAndSet(true)) {
                        throw new IllegalStateException("setNumberOfMappedReads must only be called once");
                    }
                    // Once this is set, contigs added later no longer add their read counts to the
                    // mapped total.
                    numberOfReadsUsedInReferenceDirectly.set((int) numberOfMappedReads);
                }

                public void addContigDocument(SequenceAlignmentDocument contigDocument, NucleotideSequenceDocument consensusSequence, boolean isThisTheOnlyContigGeneratedByDeNovoAssembly, ProgressListener assemblerProgress) throws DocumentOperationException {
                    // Plain contigs are the scaffold-free case of the combined method.
                    addContigOrScaffoldDocument(contigDocument, consensusSequence, isThisTheOnlyContigGeneratedByDeNovoAssembly, false, assemblerProgress);
                }

                // Validates the output, builds the description and name, saves the contig within
                // the limit, derives and stores consensus sequences, and for de novo records the
                // consensus length in the statistics.
                public void addContigOrScaffoldDocument(SequenceAlignmentDocument contigDocument, NucleotideSequenceDocument consensusSequence, boolean isThisTheOnlyContigGeneratedByDeNovoAssembly, boolean isScaffoldNotContig, ProgressListener assemblerProgress) throws DocumentOperationException {
                    // The only-contig flag is accepted only in de novo mode and only for the first
                    // result of its kind in the group; otherwise numbering and naming would be
                    // inconsistent.
                    if(isThisTheOnlyContigGeneratedByDeNovoAssembly) {
                        if (usesReferenceSequence) {
                            throw new IllegalArgumentException("Shouldn't pass in isThisTheOnlyContigGeneratedByDeNovoAssembly==true for reference sequence assembly");
                        }
                        if ((isScaffoldNotContig ? numScaffoldsCreatedByGroup : numContigsCreatedByGroup).get() > 0) {
                            throw new IllegalArgumentException("isThisTheOnlyContigGeneratedByDeNovoAssembly==true but this is not the first result generated");
                        }
                    }
                    // Fails with IllegalArgumentException when the assembler's output contradicts
                    // its declared contig output support.
                    checkContigOutputs(contigDocument, consensusSequence, options, input.isGenerateContigs());

                    String readWordIfMoreThanOne = "reads from " + currentSampleName;
                    String readNamePart = readWordIfMoreThanOne;
                    String mappedToSection = "";
                    if(contigDocument != null) {
                        int numberOfSequences = contigDocument.getNumberOfSequences();
                        // A non-negative index means one row of the alignment is the reference, so
                        // it is excluded from the read count.
                        if (contigDocument.getContigReferenceSequenceIndex() >= 0) {
                            numberOfSequences = numberOfSequences - 1;      // Don't count the reference sequence
                        }

                        // Reads mapped to several locations are counted once
                        Object value = contigDocument.getFieldValue(DocumentField.NUMBER_OF_DIFFERENT_MAPPED_READS.getCode());
                        // Example: a contig of 11 rows including the reference gives 10; a
                        // distinct-read field of 7 makes the text "7 reads from S mapped to 10
                        // locations in Ref" once the reference name is appended.
                        if (value instanceof Integer) {
                            Integer differentMappedReads = (Integer) value;
                            if (differentMappedReads < numberOfSequences) {
                                mappedToSection = StringUtilities.commaFormat(numberOfSequences) + " locations in ";
                                numberOfSequences = differentMappedReads;
                            }
                        }
                        // Exactly one read switches to the singular wording.
                        if(numberOfSequences == 1) {
                            readWordIfMoreThanOne = "read from " + currentSampleName;
                            readNamePart = readWordIfMoreThanOne;
                        }
                        readNamePart = StringUtilities.commaFormat(numberOfSequences) + " " + readNamePart;
                        if(!someNumberOfMappedReadsSet.get()) {
                            // Without an explicit mapped read count, the reads in the returned contigs are counted
                            numberOfReadsUsedInReferenceDirectly.set(numberOfReadsUsedInReferenceDirectly.get() + numberOfSequences);
                        }
                        // Only contigs that contain a reference row get the "mapped to" part, and
                        // it includes the locations text from above when present.
                        int indexOfReferenceInContig = contigDocument.getContigReferenceSequenceIndex();
                        if(indexOfReferenceInContig >= 0) {
                            // single reference contig mapping
                            String referenceSequenceName = contigDocument.getSequence(indexOfReferenceInContig).getName();
                            readNamePart += " mapped to " + mappedToSection + referenceSequenceName;
                        }
                    }
                    String description;
                    // Example description for de novo: "12 reads from Sample1 assembled using X",
                    // where X is the assembler's short name.
                    if (usesReferenceSequence) {
                        description = readNamePart + " using " + assembler.getShortName();
                    } else {
                        description = readNamePart + " assembled using " + assembler.getShortName();
                    }
                    String contigOrScaffold = isScaffoldNotContig ? "Scaffold" : "Contig";
                    // The counter of the same kind is read before its increment below, so de novo
                    // numbering starts at 1.
                    String name = buildContigName(contigDocument, isThisTheOnlyContigGeneratedByDeNovoAssembly, contigOrScaffold, namePrefix, assembleByName, groupName, options, addOutputToSeparateLists, usesReferenceSequence, isScaffoldNotContig ? numScaffoldsCreatedByGroup : numContigsCreatedByGroup, isScaffoldNotContig);
                    String nameForConsensusSequence = name;
                    // In reference mode, or for the sole de novo contig, the last "Contig" or
                    // "Scaffold" in the name becomes "Consensus", for example "Contig" becomes
                    // "Consensus". This is skipped for consensus-only assemblers and for names
                    // without the word.
                    int contigOrScaffoldIndex = name.lastIndexOf(contigOrScaffold);
                    if (!assemblerCanOnlyProduceConsensusSequence && contigOrScaffoldIndex >= 0 && (isThisTheOnlyContigGeneratedByDeNovoAssembly || usesReferenceSequence)) {
                        nameForConsensusSequence = name.substring(0, contigOrScaffoldIndex) + "Consensus" + name.substring(contigOrScaffoldIndex + contigOrScaffold.length());
                    }
                    // -1 means no consensus length known yet; it is filled from the consensus
                    // below, or computed for the statistics afterwards.
                    int numberOfBases = -1;
                    numContigsCreated.increment();

                    (isScaffoldNotContig ? numScaffoldsCreatedByGroup : numContigsCreatedByGroup).increment();
                    // Two subtasks: saving the contig, then building the consensus.
                    CompositeProgressListener addDocumentsProgress = new CompositeProgressListener(assemblerProgress, 2);
                    // Add contig to set of results
                    AnnotatedPluginDocument contigOrScaffold1 = null;
                    // Contigs past the per-group limit are not saved, and contigOrScaffold1 stays
                    // null for them.
                    if(saveContigs && outputDocuments.size() < generatedContigLimit) {
                        // The flag passed on to callback.addDocument is true when consensus
                        // sequences or a report will also be saved.
                        contigOrScaffold1 = addAlignmentDocument(contigDocument, addDocumentsProgress, name, description, callback, saveConsensusSequences || saveReport, currentSampleName, groupDocuments);
                        outputDocuments.add(contigOrScaffold1);
                    }

                    if (saveConsensusSequences) {
                        boolean useConsensusListDialog = false;
                        addDocumentsProgress.beginNextSubtask();
                        // Generate the consensus sequence from the contig ourselves
                        if (options.isConsensusFromContig()) {
                            // Consensus-from-contig is only offered together with contig output,
                            // which checkContigOutputs has just enforced for ContigsOnly and
                            // ContigsAndConsensus assemblers.
                            assert contigDocument != null;
                            ConsensusOptions consensusOptionsToUse = consensusOptionsFor(contigDocument);
                            // The result is cast to DefaultNucleotideSequence so annotations and
                            // tracks can be added to it below.
                            DefaultNucleotideSequence result = (DefaultNucleotideSequence) ConsensusSequenceUtilities.generateConsensus(contigDocument, consensusOptionsToUse, addDocumentsProgress);
                            // Keep the annotations and tracks of an assembler-provided consensus that matches the generated one
                            if (consensusSequence != null && consensusSequence.isCircular() == result.isCircular() && CharSequenceUtilities.equalsIgnoreCase(SequenceExtractionUtilities.removeGaps(result).getCharSequence(), consensusSequence.getCharSequence())) {
                                // The match requires equal circularity and a case-insensitive
                                // comparison of the ungapped generated consensus with the
                                // assembler's sequence; only then are its annotations added and
                                // its tracks copied.
                                for (SequenceAnnotation annotation : consensusSequence.getSequenceAnnotations()) {
                                    result.addSequenceAnnotation(annotation);
                                }
                                SequenceTrack.Manager trackManager = SequenceTrack.getTrackManager(consensusSequence, true);
                                if(trackManager != null) {
                                    for (SequenceTrack track : trackManager.getTracks()) {
                                        // Tracks are copied with createCopy, while annotations are
                                        // added as the same objects.
                                        result.getTrackManager(false).addTrack(track.createCopy());
                                    }
                                }
                            }
                            consensusSequence = result;
                            // Splitting follows the options chosen for this contig, so different
                            // contigs in one run can split differently.
                            useConsensusListDialog = consensusOptionsToUse.isSplitIntoMultipleSequences();
                        }
                        // Consensus generation can be long, so cancellation is checked before
                        // anything else is saved.
                        if(addDocumentsProgress.isCanceled()) {
                            throw new DocumentOperationException.Canceled();
                        }

                        // A consensus that is not Renamable is replaced by an editable copy before
                        // the gaps are removed and the result is cast to
                        // DefaultNucleotideSequence.
                        if (!(consensusSequence instanceof Renamable)) {
                            consensusSequence = (NucleotideSequenceDocument) SequenceUtilities.createSequenceCopyEditable(consensusSequence);
                        }
                        DefaultNucleotideSequence ungappedConsensus = (DefaultNucleotideSequence) SequenceExtractionUtilities.removeGaps(consensusSequence);
                        // The ungapped length becomes the consensus length used for de novo
                        // statistics.
                        numberOfBases = ungappedConsensus.getSequenceLength();
                        if (contigOrScaffold1 == null && contigDocument != null) {
                            // The contig wasn't saved, so an unsaved document carries its metadata
                            contigOrScaffold1 = DocumentUtilities.createAnnotatedPluginDocument(contigDocument);
                            AssemblyMetadataMerger.propagateMetadata(contigOrScaffold1, groupDocuments);
                        }

                        List<DefaultSequenceDocument> sequences;
                        // Split output gives several sequences named with a counter, for example
                        // "Consensus 1" and "Consensus 2"; a single sequence keeps the bare name.
                        if (useConsensusListDialog) {
                            sequences = ConsensusSequenceUtilities.splitIntoSequences(ungappedConsensus);
                        } else {
                            sequences = Collections.singletonList(ungappedConsensus);
                        }
                        for (int i = 0; i < sequences.size(); i++) {
                            DefaultSequenceDocument sequence = sequences.get(i);
                            String consensusSequenceName = nameForConsensusSequence + (sequences.size() > 1 ? " " + (i+1) : "");
                            sequence.setName(consensusSequenceName);
                            // Only when there is a contig document: metadata is copied onto every
                            // consensus sequence, and only the first contig's notes are kept for
                            // the whole run.
                            if(contigOrScaffold1 != null) {
                                ConsensusSequenceUtilities.copyMetadata(sequence, contigOrScaffold1);
                                notesHolder.keepFirstNotes(contigOrScaffold1.getDocumentNotes(false));
                            }
                            sequence.setDescription(description);

                            (isScaffoldNotContig ? consensusSequencesForScaffolds : consensusSequences).addSequence(sequence);
                        }
                    }
                    // Statistics are kept only for de novo runs; the length comes from the
                    // consensus when one was built above, otherwise it is computed here.
                    if(!usesReferenceSequence) {
                        if(numberOfBases == -1) {
                            // If we didn't get the consensus sequence back from the assembly want to report the number of bases of the consensus sequence in the report
                            if (consensusSequence != null) {
                                // The assembler provided us with the consensus sequence
                                numberOfBases = SequenceExtractionUtilities.removeGaps(consensusSequence).getSequenceLength();
                            } else {
                                // Otherwise the consensus is generated from the contig to get its length
                                numberOfBases = SequenceExtractionUtilities.removeGaps(ConsensusSequenceUtilities.generateConsensus(contigDocument, consensusOptionsFor(contigDocument), ProgressListener.EMPTY)).getSequenceLength();
                            }
                        }
                        // Scaffold and contig lengths are recorded separately in the statistics.
                        if(isScaffoldNotContig) {
                            contigStatistics.addScaffoldLength(numberOfBases);
                        }
                        else {
                            contigStatistics.addContigLength(numberOfBases);
                        }
                    }
                }

                // A contig that carries a reference in a de novo run gets a fresh copy from
                // copyConsensusOptions(true); graph-only contigs use the plain options; everything
                // else uses the effective copy.
                private ConsensusOptions consensusOptionsFor(SequenceAlignmentDocument contigDocument) {
                    ConsensusOptions consensusOptionsToUse;
                    if (contigDocument.getContigReferenceSequenceIndex() >= 0 && !usesReferenceSequence) { // A contig with a reference in a de novo assembly
                        consensusOptionsToUse = options.copyConsensusOptions(true);
                    } else if (allNonReferenceAreGraphs(contigDocument)) { // all sequences apart from the reference are graph sequences
                        consensusOptionsToUse = consensusOptions;
                    } else {
                        consensusOptionsToUse = copyOfConsensusOptions;
                    }
                    return consensusOptionsToUse;
                }

                // An assembler that declares it gives no unused reads and still calls this fails
                // with IllegalStateException.
                public void addUnusedRead(AssemblerInput.Read unassembledRead, ProgressListener assemblerProgress) throws DocumentOperationException {
                    if(!options.getSelectedAssembler().providesUnusedReads()) {
                        throw new IllegalStateException("Assembler "+options.getSelectedAssembler().getShortName()+" returned false from providesUnusedReads yet it provided one");
                    }
                    // Unused reads delivered as a contig add each member's ungapped length to the
                    // statistics, in both modes. When saving is on, they are saved at once as
                    // their own "Unused: " document and recorded as a loser entry.
                    if(unassembledRead.getContig() != null) {
                        SequenceAlignmentDocument contig = unassembledRead.getContig();
                        for (SequenceDocument sequenceDocument : contig.getSequences()) {
                            contigStatistics.addUnusedReadLength(sequenceDocument.getCharSequence().getUngappedLength());
                        }
                        if (saveUnassembledReads) {
                            AnnotatedPluginDocument unusedContig = DocumentUtilities.createAnnotatedPluginDocument(contig);
                            unusedContig.setName("Unused: " + unusedContig.getName());
                            AnnotatedPluginDocument added = callback.addDocument(unusedContig, true, ProgressListener.EMPTY);
                            losers.add(new Contig(added));
                        }
                    }
                    else {
                        // Single unused reads count toward statistics only in de novo mode; a
                        // mate's length is added separately.
                        if (!usesReferenceSequence) {
                            contigStatistics.addUnusedReadLength(unassembledRead.getRead().getSequenceLength());
                            if(unassembledRead.getMate() != null) {
                                contigStatistics.addUnusedReadLength(unassembledRead.getMate().getSequenceLength());
                            }
                        }
                        if (saveUnassembledReads) {
                            // A read with a mate goes to the paired builder together with both
                            // expected mate distances; a lone read goes to the unpaired builder.
                            if (unassembledRead.getMate() != null) {
                                readsUnusedPaired.get().addSequenceWithMate(unassembledRead.getRead(), unassembledRead.getMate(),
                                        unassembledRead.getExpectedMateDistanceForRead(), unassembledRead.getExpectedMateDistanceForMate(),
                                        assemblerProgress);
                            } else {
                                readsUnusedUnpaired.get().addSequence(unassembledRead.getRead(), assemblerProgress);
                            }
                        }
                    }
                }

                // Reads reported inside a contig return early; standalone reads add one to the
                // used count, or two when a mate is present, and are stored in the used-read
                // builder if used reads are saved.
                public void addUsedRead(AssemblerInput.Read assembledRead, ProgressListener assemblerProgress) throws DocumentOperationException {
                    if(!options.getSelectedAssembler().providesUsedReads()) {
                        // An assembler that declares it gives no used reads and still calls this
                        // fails with IllegalStateException.
                        throw new IllegalStateException("Assembler "+options.getSelectedAssembler().getShortName()+" returned false from providesUsedReads yet it provided one");
                    }
                    if(assembledRead.getContig() != null) {
                        return; // Reads inside a returned contig are not counted or saved here
                    }
                    numberOfReadsUsedInContigs.increment();
                    if(assembledRead.getMate() != null) {
                        numberOfReadsUsedInContigs.increment();
                    }
                    if(saveAssembledReads) {
                        if (assembledRead.getMate() != null) {
                            readsUsed.get().addSequenceWithMate(assembledRead.getRead(), assembledRead.getMate(),
                                    assembledRead.getExpectedMateDistanceForRead(), assembledRead.getExpectedMateDistanceForMate(),
                                    assemblerProgress);
                        } else {
                            readsUsed.get().addSequence(assembledRead.getRead(), assemblerProgress);
                        }
                    }
                }

                public void addDocument(AnnotatedPluginDocument document, ProgressListener assemblerProgress) throws DocumentOperationException {
                    // The flag is set before the document is added, and it counts as output for
                    // the "No Contigs found" check.
                    assemblerAddedDocuments.set(true);
                    callback.addDocument(document, false, assemblerProgress);
                }

                public void addAssemblyReportText(String messageAssemblyHtml) {
                    // With several groups, assembler report text is dropped because the combined
                    // report only includes it for a single assembly.
                    if(!singleAssembly) {
                        return;
                    }
                    reportMessage.append(messageAssemblyHtml);
                }
            };

            assemblyTaskProgressDivider.beginSubtask("Assembling");
            // The pro-version check runs inside the loop before each assemble call, so the first
            // group already fails when the license is missing.
            if(assembler.isProOnly() && !License.isProVersion()) {
                throw new DocumentOperationException(CommonMessages.proVersionRequired());
            }
            // A group with no reads skips the assembler; its counters stay zero and an empty batch
            // is still recorded.
            if (input.getNumberOfReadSequences() > 0) {
                try {
                    assembler.assemble(options.getSelectedAssemblerOptions(), input, assemblyTaskProgressDivider, assemblerCallback);
                } catch (DocumentOperationException e) {
                    // One group rethrows the failure; with several, the sample name and message
                    // are added to errorMessages and the loop moves on to the next group.
                    if(groupsToAssemble.size() == 1) {
                        throw e;
                    }
                    else {
                        if(errorMessages.length() == 0) {
                            errorMessages.append("One or more samples failed:\n");
                        }
                        errorMessages.append("<b>").append(currentSampleName).append("</b>: ").append(e.getMessage()).append("\n");
                    }
                }
            }

            // Example: 1000 reads with 700 mapped gives 300 unassembled. When contigs are not
            // saved and addUsedRead counted 800 reads, the count becomes 1000 - 800 = 200 instead.
            int numberUnassembled = (int) (input.getNumberOfReadSequences() - numberOfReadsUsedInReferenceDirectly.get());
            if(!saveContigs && numberOfReadsUsedInContigs.get() > 0) {
                numberUnassembled = (int) (input.getNumberOfReadSequences() - numberOfReadsUsedInContigs.get());
            }

            if(assembler.getContigOutputSupport().equals(Assembler.ContigOutputSupport.ConsensusOnly)) {
                // -1 also makes selectUnaddedResults return an empty list.
                numberOfUnusedReads.set(-1);      // Will be reported as 'not applicable'
            }
            else {
                numberOfUnusedReads.set(numberUnassembled);
            }

            if(progressListener.isCanceled()) {
                return;
            }


            // Groups built from documents save their read lists right after assembly; groups built
            // from name entries leave reads in the shared builders until after the loop. With
            // lists assembled separately, the prefix is the group name and a space.
            if(currentGroup.getEntries() == null) {
                String outputNamePrefix = options.isAssembleListsSeparately() ? groupName + " " : namePrefix;
                if(saveUnassembledReads) {
                    if(saveUnusedReads(unusedPairedReadsOutputDocuments, outputNamePrefix, readsUnusedPaired, ProgressListener.EMPTY, callback, true, isPairedData)) {
                        // saveUnusedReads appends the saved document to the list, so the last
                        // element is the one just added, and it becomes a whole-document loser
                        // entry.
                        losers.add(new WholeDocumentEntry(unusedPairedReadsOutputDocuments.get(unusedPairedReadsOutputDocuments.size() - 1)));
                        readListsSaved = true;
                    }
                    if(saveUnusedReads(unusedUnpairedReadsOutputDocuments, outputNamePrefix, readsUnusedUnpaired, ProgressListener.EMPTY, callback, false, isPairedData)) {
                        losers.add(new WholeDocumentEntry(unusedUnpairedReadsOutputDocuments.get(unusedUnpairedReadsOutputDocuments.size() - 1)));
                        readListsSaved = true;
                    }
                }
                if(saveAssembledReads) {
                    if(saveUsedReads(outputNamePrefix, readsUsed, ProgressListener.EMPTY, callback, true, isPairedData)) {
                        readListsSaved = true;
                    }
                }
            }

            // Unless results are grouped by name or by list, the consensus sequences are saved here for each group; otherwise they are saved at the end
            AnnotatedPluginDocument addedConsensusDocument = null;
            AnnotatedPluginDocument addedScaffoldConsensusDocument = null;
            // In the default mode consensus lists are saved per group and their documents are kept
            // in the batch; in the grouped modes all groups share the builders, which are saved
            // after the loop.
            if (!assembleByName && !options.isAssembleListsSeparately()) {
                // If user said not to save the consensus, then the list will be empty and won't add the document
                addedConsensusDocument = addConsensusDocument(consensusSequences, namePrefix,
                        ProgressListener.EMPTY, callback, saveReport, notesHolder.notes, assemblerCanOnlyProduceConsensusSequence, false);
                addedScaffoldConsensusDocument = addConsensusDocument(consensusSequencesForScaffolds, namePrefix,
                        ProgressListener.EMPTY, callback, saveReport, notesHolder.notes, assemblerCanOnlyProduceConsensusSequence, true);
            }

            final List<AssemblyEntry> winners = new ArrayList<AssemblyEntry>();
            // Name-based groups supply their entries directly. Otherwise alignments become Contig
            // entries, sequence lists become whole-document entries with their own references, and
            // anything else becomes a sequence entry with index -1.
            if(currentGroup.getEntries() != null) {
                winners.addAll(currentGroup.getEntries());
            }
            else {
                for (final AnnotatedPluginDocument document : currentGroup.getDocuments()) {
                    if (DocumentType.isAlignment(document)) {
                        winners.add(new Contig(document));
                    }
                    else if (DocumentType.isSequenceList(document)) {
                        winners.add(new WholeDocumentEntry(document, referenceSequencesFor(document, referenceSequences), partialDataFraction));
                    }
                    else {
                        SequenceEntry entry = new SequenceEntry(document, -1);
                        if(options.isReferenceDocument(document)) {
                            entry.getReadCount();
                        }
                        winners.add(entry);
                    }
                }
            }

            // Unassembled entries are computed only when the input is small, the assembler
            // reported no unused reads, unused reads are not saved and contigs are saved.
            if(fewSequencesToCheck && losers.isEmpty() && !saveUnassembledReads && saveContigs) {
                // We will want to add the sequences which didn't make a contig to the unused sequences document
                losers.addAll(selectUnaddedResults(outputDocuments, winners, numberOfUnusedReads.get()));
            }

            // Everything the report needs for this group: inputs, saved contigs, losers, counts
            // and the consensus documents, which can be null.
            assemblyResults.put(groupName, new AssemblyBatch(groupName, winners, outputDocuments, losers,
                    numberOfUnusedReads.get(), numContigsCreatedByGroup.get(), addedConsensusDocument,
                    numScaffoldsCreatedByGroup.get(), addedScaffoldConsensusDocument));
        }
        // Moves progress into the final 5% share reserved for saving.
        totalProgressDivider.beginNextSubtask("Saving Results");
        // Save whatever is left in the shared read builders
        if(saveUnassembledReads) {
            // Builders already saved in the loop were replaced by empty ones, so these calls
            // return false for them; here the plain name prefix is used rather than a group name.
            if(saveUnusedReads(unusedPairedReadsOutputDocuments, namePrefix, readsUnusedPaired, ProgressListener.EMPTY, callback, true, isPairedData)) {
                readListsSaved = true;
            }
            if(saveUnusedReads(unusedUnpairedReadsOutputDocuments, namePrefix, readsUnusedUnpaired, ProgressListener.EMPTY, callback, false, isPairedData)) {
                readListsSaved = true;
            }
        }
        if(saveAssembledReads) {
            if(saveUsedReads( namePrefix, readsUsed, ProgressListener.EMPTY, callback, true, isPairedData)) {
                readListsSaved = true;
            }
        }
        // Grouped modes save one consensus list of each kind for all groups; these documents are
        // not recorded in any batch.
        if (assembleByName || options.isAssembleListsSeparately()) {
            addConsensusDocument(consensusSequences, namePrefix, ProgressListener.EMPTY, callback, saveReport, notesHolder.notes, assemblerCanOnlyProduceConsensusSequence, false);
            addConsensusDocument(consensusSequencesForScaffolds, namePrefix, ProgressListener.EMPTY, callback, saveReport, notesHolder.notes, assemblerCanOnlyProduceConsensusSequence, true);
        }
        if(progressListener.isCanceled()) {
            return;
        }
        // With no contigs, no read lists and nothing added by the assembler, no report is made;
        // the dialog is skipped in non-interactive runs.
        if(numContigsCreated.get()== 0 && !readListsSaved && !assemblerAddedDocuments.get()) {
            progressListener.setProgress(1.0);
            if(!com.nordedex.geneious.common.privateapi.RunEnvironment.isNonInteractive()) {
                Dialogs.showMessageDialog("No Contigs found", "Assembly Results", null, Dialogs.DialogIcon.INFORMATION);
            }
        }
        else {
            long endTimeWallClock = SystemUtilities.milliTime();
            long endTimeCpuThread = SystemUtilities.getCurrentThreadCpuTime();
            long endTotalCpu = SystemUtilities.getJavaVirtualMachineCpuTime();

            //Add report
            String assemblyReportMessage = buildDurationReport(endTimeWallClock - startTimeWallClock, endTimeCpuThread - startTimeThreadCpu, endTotalCpu - startTimeAllCpu);
            // Only a single assembly gets de novo contig statistics and the assembler's own report
            // text appended.
            if(singleAssembly) {
                if (!options.usesReferenceSequence()) {
                    assemblyReportMessage += "<br>" + contigStatistics.getSummary();
                }
                assemblyReportMessage += reportMessage + "<br>";
            }
            // Example: prefix "Run1 " gives "Run1 Report"; an empty prefix, which is also the case
            // for sub-folder output, gives "Assembly Report".
            String reportName = namePrefix.length() > 0 ? namePrefix+"Report" : "Assembly Report";
            AssemblyReportDocument reportDocument = new AssemblyReportDocument(Arrays.asList(allDocumentsToTrim), new ArrayList<AnnotatedPluginDocument>(referenceDocuments),
                    documentsToAddConsensusSequencesTo, numReferenceSequences, options, reportName, assemblyReportMessage, assemblyResults);
            showAssemblyReport(options, callback, assemblyResults, reportDocument);   
        }
        // Collected group failures are thrown last, after every result and the report have been
        // saved.
        if(errorMessages.length() > 0) {
            throw new DocumentOperationException(errorMessages.toString());
        }
    }

    /**
     * Keeps the notes from the first call; later calls leave the stored notes as they are, so all
     * consensus lists carry the first contig's notes.
     */
    private static class NotesHolder {
        private boolean notesSet = false;
        private AnnotatedPluginDocument.DocumentNotes notes = null;

        void keepFirstNotes(AnnotatedPluginDocument.DocumentNotes notes) {
            if(notesSet) {
                notes = null;
            }
            else {
                this.notes = notes;
                notesSet = true;
            }

        }
    }

    /**
     * Example in the default mode with prefix "Run1 ": a de novo contig with counter 2 becomes
     * "Run1 Contig 3", the sole de novo contig becomes "Run1", and a single-reference mapping also
     * becomes "Run1". With several references and prefix "Run1", reference "chr1" gives "Run1
     * chr1". The counter argument is whichever counter matches the output kind.
     */
    private String buildContigName(SequenceAlignmentDocument contigDocument, boolean isThisTheOnlyContigGeneratedByDeNovoAssembly, String contigOrScaffold, String namePrefix, boolean assembleByName, String currentSampleName, AssemblyOptions options, boolean addOutputToSeparateLists, boolean usesReferenceSequence, IntCounter numScaffoldsCreatedByGroup, boolean isScaffoldNotContig) {
        String internalNamePrefix = namePrefix;
        // De novo output without a contig, from a consensus-only assembler, drops the prefix when
        // it is not the sole contig and groups are not by name, giving for example "Contig 1".
        if (!usesReferenceSequence && contigDocument == null && !isThisTheOnlyContigGeneratedByDeNovoAssembly && !assembleByName) {
            internalNamePrefix = "";
        }
        String referenceSequenceName = "";
        int referenceSequenceIndex = contigDocument != null ? contigDocument.getContigReferenceSequenceIndex() : -1;
        if(referenceSequenceIndex >= 0) {
            referenceSequenceName = contigDocument.getSequence(referenceSequenceIndex).getName();
        }
        String name;
        if (!options.isAssembleListsSeparately()  && !assembleByName) {
            // The reference name is inserted only when several references are in use and this
            // contig carries a reference row; a space is added first if the prefix lacks one.
            if (addOutputToSeparateLists && contigDocument != null && contigDocument.getContigReferenceSequenceIndex() >= 0) {
                    // This is a reference sequence mapping
                    if (internalNamePrefix.length() > 0 && !internalNamePrefix.endsWith(" ")) {
                        internalNamePrefix += " ";
                    }
                    internalNamePrefix += referenceSequenceName + " ";
            }
            name = internalNamePrefix + contigOrScaffold;
            if(!usesReferenceSequence) {
                if(isThisTheOnlyContigGeneratedByDeNovoAssembly) {
                    // Only contigs are trimmed, not scaffolds; without a prefix the sole contig
                    // keeps the name "Contig".
                    if(!isScaffoldNotContig && namePrefix.length() >0 && name.endsWith(" " + contigOrScaffold)) {
                        name = name.substring(0, name.length() - 1 - contigOrScaffold.length()); // With a name prefix, the only contig of a de novo assembly drops the trailing word
                    }
                }
                else {
                    name += " " + (numScaffoldsCreatedByGroup.get() + 1);
                }
            } else if(name.endsWith(" " + contigOrScaffold)) {
                // Remove redundant words "Contig" or "Scaffold" as the whole document is a contig
                name = name.substring(0, name.length() - 1 - contigOrScaffold.length());
            }
        } else {
            // Grouped modes build the name from the options' pattern using the sample name and
            // reference name; de novo output that is not the sole contig appends, for example, "
            // Contig 2".
            name = options.expandAssemblyName(currentSampleName, referenceSequenceName);
            if(!usesReferenceSequence && !isThisTheOnlyContigGeneratedByDeNovoAssembly) {
                name += " " + contigOrScaffold + " " + (numScaffoldsCreatedByGroup.get() + 1);
            }
        }
        return name;
    }
    /**
     * Splits the documents into the groups to be assembled.
     * @param selectedAlignmentsAndDocument   The documents selected
     * @return   List of AssemblyGroups with their documents.
     */
    private List<AssemblyGroup> createSampleGroups(AnnotatedPluginDocument[] selectedAlignmentsAndDocument, AssemblyOptions options, boolean saveUnassembledReads, boolean saveAssembledReads, boolean saveMatesOfAssembledReads, boolean needsContigInformation, boolean saveConsensusSequences, int generatedContigLimit, List<ReferenceSequence> referenceSequences) throws DocumentOperationException {
        // By-name mode uses the option groups' entries. List mode makes one group per selected
        // sequence list that is not a reference source, plus one pooled group for other documents.
        // Otherwise everything forms a single unnamed group. In list mode every group includes all
        // reference source documents.
        List<AssemblyGroup> groupsToAssemble = new ArrayList<AssemblyGroup>();
        if(options.isAssembleByName()) {
            for (Map.Entry<String, List<AssemblyEntry>> entry : options.getGroups().entrySet()) {
                groupsToAssemble.add(AssemblyGroup.createFromEntries(options, saveConsensusSequences, generatedContigLimit, entry.getKey(), entry.getValue()));
            }
        } else if(options.isAssembleListsSeparately()) {
            Set<AnnotatedPluginDocument> referencedDocuments = new HashSet<AnnotatedPluginDocument>();
            for (ReferenceSequence referenceSequence : referenceSequences) {
                referencedDocuments.add(referenceSequence.getSourceAnnotatedPluginDocument());
            }
            List<AnnotatedPluginDocument> documentsNotInLists = new ArrayList<AnnotatedPluginDocument>();
            for (AnnotatedPluginDocument document : selectedAlignmentsAndDocument) {
                // Reference source documents never form groups of their own; if every selected
                // document is a reference source, list mode yields no groups.
                if(!referencedDocuments.contains(document)) {
                    List<AnnotatedPluginDocument> referencesAndList = new ArrayList<AnnotatedPluginDocument>(referencedDocuments);
                    if(SequenceListDocument.class.isAssignableFrom(document.getDocumentClass())) {
                        if (!referencesAndList.contains(document)) {
                            referencesAndList.add(document);
                        }
                        groupsToAssemble.add(AssemblyGroup.createWithReferences(document.getName(), referencesAndList,
                                options, saveUnassembledReads, saveAssembledReads, saveMatesOfAssembledReads, needsContigInformation,
                                saveConsensusSequences, generatedContigLimit, referenceSequences, options.getPartialDataFraction()));
                    } else {
                        documentsNotInLists.add(document);
                    }
                }
            }
            // The pooled group is named "Sequences not in a list" and exists only when some
            // non-list, non-reference document was selected.
            if(!documentsNotInLists.isEmpty()) {
                documentsNotInLists.addAll(referencedDocuments);
                groupsToAssemble.add(AssemblyGroup.createWithReferences("Sequences not in a list", documentsNotInLists, options, saveUnassembledReads,
                        saveAssembledReads, saveMatesOfAssembledReads, needsContigInformation, saveConsensusSequences,
                        generatedContigLimit, referenceSequences, options.getPartialDataFraction()));
            }
        }
        else {
            groupsToAssemble.add(AssemblyGroup.createWithReferences(null, Arrays.asList(selectedAlignmentsAndDocument),
                    options, saveUnassembledReads, saveAssembledReads, saveMatesOfAssembledReads, needsContigInformation,
                    saveConsensusSequences, generatedContigLimit, referenceSequences, options.getPartialDataFraction()));
        }

        // Duplicate reference names are only allowed when the assembler supports them
        if (options.usesReferenceSequence() && options.getSelectedAssembler().supportsReferenceSequencesWithDuplicateNames()) {
            // The duplicate-names permission is applied to every group's input.
            for (AssemblyGroup assemblyGroup : groupsToAssemble) {
                assemblyGroup.getInput().setAllowDuplicateReferenceSequenceNames(true);
            }

        }
        return groupsToAssemble;
    }

    private SequenceListOnDisk.Builder newReadsBuilder() throws DocumentOperationException {
        // Each builder collects nucleotide reads on disk; a new one is made at start and after
        // every save in takeBuilderDocument.
        return new SequenceListOnDisk.Builder(false, SequenceDocument.Alphabet.NUCLEOTIDE, false);
    }

    private List<ReferenceSequence> referenceSequencesFor(AnnotatedPluginDocument document, List<ReferenceSequence> allReferenceSequences) {
        List<ReferenceSequence> refsForThisDocument = new ArrayList<ReferenceSequence>();
        for (ReferenceSequence ref : allReferenceSequences) {
            // Matching uses object identity, so only references whose source is this exact
            // document instance are returned.
            if(ref.getSourceAnnotatedPluginDocument() == document) {
                refsForThisDocument.add(ref);
            }
        }
        return refsForThisDocument;
    }

    private void updateProgressTitle(ProgressListener progressListener, AssemblyOptions options) {
        // Example: assembly name "De Novo" with an assembler named "X" gives the title "De Novo -
        // X".
        String progressTitleWithAssemblyName = options.getAssemblyName();
        String shortNameOfAssemblyAlgorithmToBeUsed = options.getSelectedAssembler().getShortName();
        // The name of the built-in Geneious assembler is left out of the title
        if(!"Geneious".equals(shortNameOfAssemblyAlgorithmToBeUsed)) {
            progressTitleWithAssemblyName += " - " + shortNameOfAssemblyAlgorithmToBeUsed;
        }
        progressListener.setTitle(progressTitleWithAssemblyName);
    }

    /**
     * Produces one HTML line of wall time and whole-JVM CPU time, for example "Assembly Duration:
     * 2.50 seconds (7.10 seconds CPU time)<br>".
     */
    private String buildDurationReport(long durationVeryAccurate, long cpuConsumedTh, long cpuConsumedAll) {
        StringBuilder info = new StringBuilder();
        info.append("Assembly Duration: ").append(formatDuration(durationVeryAccurate)).append(" (").append(formatDuration(
                    cpuConsumedAll))
                    .append(" CPU time)<br>");
        return info.toString();
    }

    /**
     * Examples: 250 gives "0.250 seconds", 2500 gives "2.50 seconds", 125000 gives "2 minutes and
     * 5 seconds", and 3725000 gives "1 hour and 2 minutes", with the seconds dropped.
     * String.format uses the default locale, so the decimal mark can vary.
     */
    private static String formatDuration(long durationInMillis) {
        if (durationInMillis < 1000) {
            return String.format("%1.3f seconds", durationInMillis / 1000.0);
        } else if (durationInMillis < 60 * 1000) {
            return String.format("%1.2f seconds", durationInMillis / 1000.0);
        } else if (durationInMillis < 60 * 60 * 1000) {
            long s = durationInMillis / 1000;
            long m = s / 60;
            s -= m * 60;

            return String.format("%d minute%s and %d second%s", m, pluralSuffix(m), s, pluralSuffix(s));
        } else {
            long s = durationInMillis / 1000;
            long m = s / 60;
            s -= m * 60;

            long h = m / 60;
            m -= h * 60;

            return String.format("%d hour%s and %d minute%s", h, pluralSuffix(h), m, pluralSuffix(m));
        }
    }

    private static String pluralSuffix(long num) {
        // Only exactly 1 is singular, so 0 reads as "0 seconds".
        return num == 1 ? "" : "s";
    }

    /**
     * Checks that the assembler's output agrees with the contig output support it declares.
     * @param contigOutput    The alignment document which may have a contig
     * @param consensusOutput    The consensus sequence which may have been generated
     * @param options        Options the user chose for assembly
     */
    private void checkContigOutputs(SequenceAlignmentDocument contigOutput, NucleotideSequenceDocument consensusOutput, AssemblyOptions options, boolean generateContigs) {
        // ConsensusOnly must give a consensus and no contig, and ContigsOnly a contig and no
        // consensus. ContigsAndConsensus always needs a consensus, and may leave out the contig
        // only when the input did not ask for contigs. Any other support value passes unchecked.
        Assembler.ContigOutputSupport contigOutputSupport = options.getSelectedAssembler().getContigOutputSupport();
        if(contigOutputSupport == Assembler.ContigOutputSupport.ConsensusOnly) {
            if(contigOutput != null) {
                throw new IllegalArgumentException("Assembly algorithm return Assembler.ContigOutputSupport." +
                        "ConsensusOnly from getContigOutputSupport() yet it generated a contig");
            } else if(consensusOutput == null) {
                throw new IllegalArgumentException("Assembly algorithm return Assembler.ContigOutputSupport." +
                        "ConsensusOnly from getContigOutputSupport() yet it didn't generate a consensus sequence");
            }
        }
        if(contigOutputSupport == Assembler.ContigOutputSupport.ContigsOnly) {
            if(contigOutput == null) {
                 throw new IllegalArgumentException("Assembly algorithm return Assembler.ContigOutputSupport." +
                         "ContigsOnly from getContigOutputSupport() yet it didn't generate a contig");
            }
            else if(consensusOutput != null) {
                throw new IllegalArgumentException("Assembly algorithm return Assembler.ContigOutputSupport." +
                         "ContigsOnly from getContigOutputSupport() yet it generated a consensus sequence");
            }
        }
        if(contigOutputSupport == Assembler.ContigOutputSupport.ContigsAndConsensus) {
            if(contigOutput == null && generateContigs) {
                 throw new IllegalArgumentException("Assembly algorithm return Assembler.ContigOutputSupport." +
                         "ContigsAndConsensus from getContigOutputSupport() yet it didn't generate a contig");
            }
            if(consensusOutput == null) {
                 throw new IllegalArgumentException("Assembly algorithm return Assembler.ContigOutputSupport." +
                         "ContigsAndConsensus from getContigOutputSupport() yet it didn't generate a consensus sequence");
            }
        }
    }

    /**
     * The reference row is skipped, so an alignment holding only a reference, or no rows at all,
     * counts as all graphs and returns true.
     */
    private static boolean allNonReferenceAreGraphs(SequenceAlignmentDocument contigDocument) {
        for (int i = 0; i < contigDocument.getNumberOfSequences(); i++) {
            if(i == contigDocument.getContigReferenceSequenceIndex()) {
                continue;
            }
            SequenceDocument sequence = contigDocument.getSequence(i);
            if(!(sequence instanceof NucleotideGraphSequenceDocument)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns the entries not used in any saved contig, but only when their read counts add up
     * exactly to numExpected; any inconsistency gives an empty list. Example: expected 3 and
     * unused entries with counts 1, 1, 1 returns them; counts totalling 2 return nothing.
     */
    private List<AssemblyEntry> selectUnaddedResults(List<AnnotatedPluginDocument> additions, List<AssemblyEntry> winners, int numExpected) {
        List<AssemblyEntry> finalLosers = new ArrayList<AssemblyEntry>();
        // -1 marks a consensus-only assembler, for which unused reads are not known.
        if(numExpected == -1) {
            return Collections.emptyList();
        }
        List<AssemblyEntry> losers = new ArrayList<AssemblyEntry>();

        // Expand the contigs into their sequences when the counts agree
        for (AssemblyEntry winner : winners) {
            // Contig winners are replaced by their member sequences, but only if the alignment's
            // non-reference row count equals the entry's sequence count; otherwise the whole
            // search gives up.
            if(! (winner instanceof Contig)) {
                losers.add(winner);
            }
            else {
                Contig contigWinner = (Contig) winner;
                AnnotatedPluginDocument actualContig = DocumentUtilities.getDocumentByURN(winner.getUrn());
                PluginDocument contigDocument = actualContig.getDocumentOrNull();
                if(!(contigDocument instanceof SequenceAlignmentDocument)) {
                    // The document is not an alignment, so we don't know what it contains
                    return Collections.emptyList();
                }
                int numSequencesInContig = ((SequenceAlignmentDocument) contigDocument).getNumberOfSequences() - (((SequenceAlignmentDocument) contigDocument).getContigReferenceSequenceIndex() == -1 ? 0 : 1);
                if(numSequencesInContig == contigWinner.getSequences().size()) {
                    losers.addAll(contigWinner.getSequences());
                }
                else {
                    // Discrepancy between the number of sequences in the contig and the number of sequences it thinks are in there
                    return Collections.emptyList();
                }
            }
        }

        int numUndeclared = 0;
        for (AssemblyEntry loser : losers) {
            // Find out if the entry has been encapsulated into a contig
            boolean usedInContig = false;
            URN parentUrn = loser.getUrn();
            // An entry for one sequence inside an alignment is looked up through the document that
            // the alignment references at that index.
            if(loser instanceof SequenceEntry) {
                int indexOfEntry = ((SequenceEntry) loser).getSequenceIndex();
                if(indexOfEntry != -1) {
                    parentUrn = referencedDocumentUrn(parentUrn, indexOfEntry);
                }
            }
            if(parentUrn == null) {
                // Not able to find associated document
                return Collections.emptyList();
            }
            // An entry counts as used when any saved contig lists its URN among its referenced
            // documents.
            for (AnnotatedPluginDocument document : additions) {
                usedInContig |= document.getReferencedDocuments().contains(parentUrn);
            }

            // Reference entries are never reported as unused, even when no contig refers to them.
            if(!usedInContig && !loser.isReference()) {
                    finalLosers.add(loser);
                    numUndeclared += loser.getReadCount();
            }
        }

        if(numUndeclared != numExpected) {
            return Collections.emptyList();
        }
        else {
            return finalLosers;
        }
    }


    /**
     * Resolves the document an alignment row came from; returns null when the parent is not an
     * alignment or has no referenced document at that index, which makes selectUnaddedResults give
     * up.
     */
    private URN referencedDocumentUrn(URN documentURN, int indexOfEntry) {
        AnnotatedPluginDocument antecedent = DocumentUtilities.getDocumentByURN(documentURN);
        PluginDocument document = antecedent.getDocumentOrNull();
        if(document instanceof SequenceAlignmentDocument) {
            AnnotatedPluginDocument subsumed = ((SequenceAlignmentDocument) document).getReferencedDocument(indexOfEntry);
            if(subsumed != null) {
                return subsumed.getURN();
            }
        }
        return null;
    }

    private AnnotatedPluginDocument addConsensusDocument(SequenceListBuilder consensusSequences, String outputPrefix, ProgressListener progressListener, OperationCallback callback, boolean saveReport, AnnotatedPluginDocument.DocumentNotes consensusNotes, boolean assemblerProducesConsensusOnly, boolean isScaffoldNotContig) throws DocumentOperationException {
        int numConsensusSequences = consensusSequences.getNumberOfSequences();
        // Examples with prefix "Run1 ": one sequence gives "Run1 Consensus", three give "Run1
        // Consensus Sequences"; for a consensus-only assembler, three scaffold sequences give
        // "Run1 Scaffolds".
        String nameOfSequenceList = outputPrefix + "Consensus" + (numConsensusSequences == 1 ? "" : " Sequences");
        if(assemblerProducesConsensusOnly) {
            nameOfSequenceList = outputPrefix + (isScaffoldNotContig ? "Scaffold" : "Contig") + (numConsensusSequences == 1 ? "" : "s");
        }
        // Building the list takes 80% of this progress and adding it to the results 20%.
        CompositeProgressListener progressDivider = new CompositeProgressListener(progressListener, .8, .20);
        progressDivider.beginSubtask();
        List<AnnotatedPluginDocument> contigsList = consensusSequences.build(false, "Consensus sequences", SequenceListBuilder.Settings.defaults(), null, progressDivider, nameOfSequenceList);
        // An empty builder produces no document, and null is returned without adding anything.
        if(contigsList.isEmpty()) {
            return null;
        }
        AnnotatedPluginDocument consensusSequencesDocument =  contigsList.get(0);
        // The first contig's notes, when present, are copied onto the list document before it is
        // added.
        if(consensusNotes != null) {
            DocumentNoteUtilities.addNotesTo(consensusSequencesDocument, consensusNotes.getAllNotes());
        }
        progressDivider.beginSubtask();
        return callback.addDocument(consensusSequencesDocument, saveReport, progressDivider);
    }

    /**
     * Returns false without saving when the builder is empty. Otherwise it saves the builder's
     * contents as a list, resetting the builder, adds it to the results and to unusedReadsList,
     * and returns true.
     */
    private boolean saveUnusedReads(List<AnnotatedPluginDocument> unusedReadsList, String namePrefix, AtomicReference<SequenceListOnDisk.Builder> unusedReads, ProgressListener progressListener, OperationCallback callback, boolean paired, boolean isPairedData) throws DocumentOperationException {
        if(unusedReads.get().getNumberOfSequences() == 0) {
            return false;
        }
        CompositeProgressListener unusedDivider = new CompositeProgressListener(progressListener, 2);
        AnnotatedPluginDocument unusedReadsDocument = takeBuilderDocument(unusedReads, unusedDivider);
        String name = namePrefix + "Unused Reads";
        // The "(Paired)" or "(Unpaired)" suffix appears only for paired data, for example "Run1
        // Unused Reads (Paired)".
        if(isPairedData) {
            if(paired) {
                name += " (Paired)";
            }
            else {
                name += " (Unpaired)";
            }
        }
        unusedReadsDocument.setName(name);
        // Cancellation is checked after the list is built and before it is added to the results.
        if(progressListener.isCanceled()) {
            throw new DocumentOperationException.Canceled();
        }
        unusedDivider.beginNextSubtask();
        unusedReadsList.add(callback.addDocument(unusedReadsDocument, true, unusedDivider));
        return true;
    }

    /**
     * Same flow as saveUnusedReads, but the name is always the prefix plus "Used Reads" and the
     * added document is not collected.
     */
    private boolean saveUsedReads(String namePrefix, AtomicReference<SequenceListOnDisk.Builder> assembledReads, ProgressListener progressListener, OperationCallback callback, boolean paired, boolean isPairedData) throws DocumentOperationException {
        if(assembledReads.get().getNumberOfSequences() == 0) {
            return false;
        }
        CompositeProgressListener assembledDivider = new CompositeProgressListener(progressListener, 2);
        AnnotatedPluginDocument unassembledReadsDocument = takeBuilderDocument(assembledReads, assembledDivider);
        String name = namePrefix + "Used Reads";
        unassembledReadsDocument.setName(name);
        if(progressListener.isCanceled()) {
            throw new DocumentOperationException.Canceled();
        }

        assembledDivider.beginNextSubtask();
        callback.addDocument(unassembledReadsDocument, true, assembledDivider);
        return true;
    }

    /**
     * The builder is turned into a list document first and only then replaced with an empty one;
     * the same holder can therefore be saved again later without repeating reads.
     */
    private AnnotatedPluginDocument takeBuilderDocument( AtomicReference<SequenceListOnDisk.Builder> readsUnused, ProgressListener progressListener) throws DocumentOperationException {
        CompositeProgressListener divider = new CompositeProgressListener(progressListener, 2);
        DefaultSequenceListDocument sequenceListDocument = readsUnused.get().toSequenceListDocument(divider);
        readsUnused.set(newReadsBuilder());
        divider.beginNextSubtask();
        return DocumentUtilities.createAnnotatedPluginDocument(sequenceListDocument, divider);
    }

    /**
     * Wraps the contig, names it, sets the description when one is given and the sample name,
     * copies metadata from the group's input documents, then adds it to the results and returns
     * the added document.
     */
    private AnnotatedPluginDocument addAlignmentDocument(SequenceAlignmentDocument contigDocument, ProgressListener progressListener, String name, String description, OperationCallback callback, boolean isSingleAssembly, String currentSampleName, List<AnnotatedPluginDocument> groupDocuments) throws DocumentOperationException {


        CompositeProgressListener progressDivider = new CompositeProgressListener(progressListener, 2);
        progressDivider.beginSubtask();
        AnnotatedPluginDocument doc = DocumentUtilities.createAnnotatedPluginDocument(contigDocument, progressDivider);
        // Cancellation during wrapping aborts before the document is named or added.
        if(progressDivider.isCanceled()) {
            throw new DocumentOperationException.Canceled();
        }
        doc.getDocument();
        progressDivider.beginSubtask();

        doc.setName(name);
        if(description != null) {
           doc.setFieldValue(DocumentField.DESCRIPTION_FIELD, description);           
        }
        doc.setFieldValue(DocumentField.SAMPLE_NAME_FIELD, currentSampleName);

        AssemblyMetadataMerger.propagateMetadata(doc, groupDocuments);

        return callback.addDocument(doc, isSingleAssembly, progressDivider);
    }

    /**
     * With one group: a single saved contig is returned. With no saved contigs, the scaffold
     * consensus list is preferred over the contig consensus list. Every other case returns null.
     */
    private static AnnotatedPluginDocument getSoleResultDocument(Map<String, AssemblyBatch> assemblyResults) {
        if(assemblyResults.size() == 1) {
            AssemblyBatch sampleBatch = assemblyResults.values().iterator().next();
            List<AnnotatedPluginDocument> contigs = sampleBatch.documents;
            if(contigs.size() == 1) {
                return contigs.get(0);
            }
            else {
                if(contigs.size() == 0 && sampleBatch.consensusSequencesForScaffolds !=null && sampleBatch.consensusSequencesForScaffolds.getUrn() != null) {
                    return DocumentUtilities.getDocumentByURN(sampleBatch.consensusSequencesForScaffolds.getUrn());
                }
                else if(contigs.size() == 0 && sampleBatch.consensusSequences !=null && sampleBatch.consensusSequences.getUrn() != null) {
                    return DocumentUtilities.getDocumentByURN(sampleBatch.consensusSequences.getUrn());
                }
            }
        }
        return null;
    }

    private static void showAssemblyReport(AssemblyOptions options, OperationCallback callback, Map<String, AssemblyBatch> assemblyResults, final AssemblyReportDocument reportDocument) throws DocumentOperationException {
        // A saved report becomes a result document. Otherwise a non-modal report dialog appears
        // only in an interactive client, and only when there is no single result to show or some
        // reads were left unassembled.
        if(options.isSaveReport()) {
            callback.addDocument(DocumentUtilities.createAnnotatedPluginDocument(reportDocument), false, ProgressListener.EMPTY);
        }
        else if (getSoleResultDocument(assemblyResults) == null || !reportDocument.allReadsAssembled()) {
            if(Geneious.isClient() && !com.nordedex.geneious.common.privateapi.RunEnvironment.isNonInteractive()) {
                Dialogs.DialogOptions dialogOptions = new Dialogs.DialogOptions(new String[]{"Close"}, "Assembly Report", null);
                dialogOptions.setModal(false);
                Dialogs.showDialog(dialogOptions, AssemblyReportDocumentViewerFactory.createReportComponent(reportDocument, true));
            }
        }   
    }


    public Options getOptions(DocumentOperationInput input) throws DocumentOperationException {
        // Returning null when no assembler plugins are installed leaves performOperation to show
        // its message.
        if(PluginUtilities.getAssemblers().isEmpty()) {
            return null;
        }
        final AnnotatedPluginDocument[] selectedAlignmentsAndDocument = input.getInputDocumentsArray();
        // The chromatogram flag is computed from the selection here, which loads some documents;
        // see hasChromatogramDocuments.
        return new AssemblyOptions(assemblyType, selectedAlignmentsAndDocument, hasChromatogramDocuments(selectedAlignmentsAndDocument), input.getLocationOptions(), input.getResultsLocation());
    }

    public Options getGeneralOptions() throws DocumentOperationException {
        // General options have no documents, no chromatograms and no location settings.
        return new AssemblyOptions(assemblyType, new AnnotatedPluginDocument[0], false, null, null);
    }

    /**
     * Looks at the selected documents and checks whether any are chromatograms or contain chromatograms.
     * @param selectedApd the documents selected by the user.
     * @return true if any documents are chromatogram documents or are sequence lists or alignments containing chromatograms
     */
    private static boolean hasChromatogramDocuments(AnnotatedPluginDocument... selectedApd) throws DocumentOperationException {
        // At most the first 100 documents are checked; lists and alignments with 10000 or more
        // sequences are skipped, and only the first 1000 sequences of a list are examined, so a
        // chromatogram can go undetected in large inputs.
        for (int i = 0; i < Math.min(maxDocumentsToCheck, selectedApd.length); i++) {
            AnnotatedPluginDocument apd = selectedApd[i];
            // Graph documents are loaded with getDocument to look at their chromatogram channels.
            if(NucleotideGraph.class.isAssignableFrom(apd.getDocumentClass())) {
                if(hasChromatogramValues((NucleotideGraph)apd.getDocument())) {
                    return true;
                }
            } else if(DocumentType.isSequenceList(apd)) {
                if(AssemblerInput.getNumberOfNucleotideSequences(apd) < 10000) {
                    SequenceListDocument list = (SequenceListDocument) apd.getDocument();
                    List<NucleotideSequenceDocument> sequences = list.getNucleotideSequences();
                    //check each Chromat individually
                    for (int j = 0; j < Math.min(1000, sequences.size()); j++) {
                        if(hasChromatogramSequence(sequences.get(j))) {
                            return true;
                        }
                    }
                }
            } else if (DocumentType.isAlignment(apd)) {
                if (AssemblerInput.getNumberOfNucleotideSequences(apd) < 10000) {
                    for (SequenceDocument sequence : ((SequenceAlignmentDocument)apd.getDocument()).getSequences()) {
                        if(hasChromatogramSequence(sequence)) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    private static boolean hasChromatogramSequence(SequenceDocument sequence) {
        return sequence instanceof NucleotideGraph && hasChromatogramValues((NucleotideGraph)sequence);
    }

    private static boolean hasChromatogramValues(NucleotideGraph sequence) {
        // True when any of the four channels, indexes 0 to 3, holds chromatogram values.
        return sequence.hasChromatogramValues(0) || sequence.hasChromatogramValues(1) || sequence.hasChromatogramValues(2) || sequence.hasChromatogramValues(3);
    }

    public boolean loadDocumentsBeforeShowingOptions() {
        // The options dialog opens without loading documents first; hasChromatogramDocuments loads
        // only the ones it inspects.
        return false;
    }

    /**
     * Clears the document selection when 10,000 or more sequences are to be processed.
     */
    public void unselectIfMany(long numSequences) {
        // Tests, non-interactive runs and headless mode never touch the selection; only
        // interactive runs with 10000 or more sequences do.
        if(TestGeneious.isRunningTest()) {
            return;
        }
        if (com.nordedex.geneious.common.privateapi.RunEnvironment.isNonInteractive()) {
            return;
        }
        if(Geneious.isHeadless()) {
            return;            
        }        
        if(numSequences < 10000) {
            return;
        }
        // invokeNowOrWait blocks until the selection has been cleared, so the assembly starts
        // afterwards.
        ThreadUtilities.invokeNowOrWait(new Runnable() {
            @Override
            public void run() {
                DocumentUtilities.unselectDocuments();
            }
        });
    }

    @Override
    public boolean canRunOnLocalGeneious() {
        // With no assemblers installed, this reports true so the operation can still run and tell
        // the user that none are installed; otherwise any assembler able to run locally is enough.
        List<Assembler> assemblers = PluginUtilities.getAssemblers();
        if(assemblers.isEmpty()) {
            return true;
        }
        for (Assembler assembler : assemblers) {
            if(assembler.canRunOnLocalGeneious()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean canRunOnGeneiousServer() {
        // Unlike the local check, no installed assemblers means false.
        List<Assembler> assemblers = PluginUtilities.getAssemblers();
        for (Assembler assembler : assemblers) {
            if(assembler.canRunOnGeneiousServer()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Each type carries its menu label, toolbar name, preference suffix, description,
     * reference-option flag, icons and menu position; the position orders the entries, so
     * REFERENCE at 0.212 comes before DENOVO at 0.213.
     */
    public enum AssemblyType {
        DENOVO("De Novo Assemble...", "De Novo", "_Denovo", "Assemble reads (eg. Sanger or NGS) without using a reference", false, IconUtilities.getIcons("denovo16.png", "denovo24.png"), 0.213),
        REFERENCE("Map to Reference...", "Map to Reference", "_Reference", "Align sequences or reads to a reference. Can be used for re-assembly, variant finding, locating a sub-sequence etc", false, IconUtilities.getIcons("mappingAlignment16.png", "mappingAlignment24.png"), 0.212),
        OLD("Assembly...", "Assembly", "", "Assemble a contig from sequences or contigs", true, IconUtilities.getIcons("assembly16.png", "assembly24.png"), 0.23);

        final String menuName;
        final String toolbarName;
        final String preferenceSuffix;
        final String description;
        final boolean showReferenceOption;
        private final Icons icons;
        private double menuPosition;

        AssemblyType(String menuName, String toolbarName, String preferenceSuffix, String description, boolean showReferenceOption, Icons icons, double menuPosition) {
            this.menuName = menuName;
            this.toolbarName = toolbarName;
            this.preferenceSuffix = preferenceSuffix;
            this.description = description;
            this.showReferenceOption = showReferenceOption;
            this.menuPosition = menuPosition;
            this.icons = icons;
        }
    }
}
