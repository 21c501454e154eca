/*
 * Runs sequence assembly as a document operation: de novo, mapping to a reference, or the older
 * combined form, using whichever assembler plugin the options name. performOperation optionally
 * trims reads and then splits the selection into tasks with createAssemblyTasks. For each task it
 * runs the assembler with an anonymous callback that names and saves contigs, builds consensus
 * sequences into shared list builders, and gathers unused and used reads into on-disk builders.
 * Read lists and consensus lists are saved either per task or once after the loop, depending on
 * the grouping mode. Last, an AssemblyReportDocument with timings, lengths and per-sample results
 * is added or shown, and per-sample failures collected during the loop are thrown after all
 * results have been saved.
 */
package com.nordedex.plugins.alignment.assembly;

import com.nordedex.fileimportexport.builder.SequenceListBuilder;
import com.nordedex.geneious.common.consensusSequence.ConsensusOptions;
import com.nordedex.geneious.common.consensusSequence.ConsensusSequenceGenerator;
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
import com.nordedex.geneious.publicapi.utilities.CharSequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.utilities.MutableInt;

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
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

/**
 * One instance exists per AssemblyType. The type chooses the menu text, the icons, the suffix on
 * the unique id, the minimum selection size and the help text; performOperation itself branches on
 * the options rather than on the type.
 */
public class AssemblyOperation extends DocumentOperation {
    private AssemblyType assemblyType;
    static final String trimOptionsKey = "trimOptions";
    final public static String referenceSequenceNameKey = "referenceSequenceName";

    /**
     * Caps how many selected documents anyDocumentHasChromatograms inspects; documents past the
     * first 100 are never opened for that check.
     */
    public static final int maxDocumentsToCheck = 100;

    /**
     * Each constant carries its menu name, toolbar name, the suffix that getUniqueId appends, a
     * description, whether the reference option is shown, its icon set and a menu position. OLD is
     * the only constant with showReferenceOption set to true.
     */
    public enum AssemblyType {
        DENOVO("De Novo Assemble...", "De Novo", "_Denovo", "Assemble reads (eg. Sanger or NGS) without using a reference", false,
                IconUtilities.getIcons("denovo16.png", "denovo24.png", "denovo32.png", "denovo48.png", "denovo64.png"), 0.213),
        REFERENCE("Map to Reference...", "Map to Reference", "_Reference", "Align sequences or reads to a reference. Can be used for re-assembly, variant finding, locating a sub-sequence etc", false,
                IconUtilities.getIcons("mappingAlignment16.png", "mappingAlignment24.png", "mappingAlignment32.png", "mappingAlignment48.png", "mappingAlignment64.png"), 0.212),
        OLD("Assembly...", "Assembly", "", "Assemble a contig from sequences or contigs", true,
                IconUtilities.getIcons("assembly16.png", "assembly24.png", "assembly32.png", "assembly48.png", "assembly64.png"), 0.23);
        final String menuName, toolbarName, preferenceSuffix, description;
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

    public AssemblyOperation(AssemblyType assemblyType){
        this.assemblyType = assemblyType;
    }

    /**
     * OLD returns its plain options with no popup-menu or toolbar placement. DENOVO and REFERENCE
     * are placed in the popup menu at menuPosition, kept out of the main toolbar while still given
     * a toolbar name, and wrapped as a submenu entry under the align/assemble menu options.
     */
    public GeneiousActionOptions getActionOptions() {
        GeneiousActionOptions actionOptions = new GeneiousActionOptions(assemblyType.menuName, assemblyType.description, assemblyType.icons);
        actionOptions.setProOnly(false);
        if(assemblyType == AssemblyType.OLD) {
            return actionOptions;
        }
        
        actionOptions.setInPopupMenu(true, assemblyType.menuPosition);
        actionOptions.setInMainToolbar(false, assemblyType.menuPosition);
        actionOptions.setToolbarName(assemblyType.toolbarName);

        return GeneiousActionOptions.createSubmenuActionOptions(GeneiousActionOptions.ALIGN_ASSEMBLE_MENU_ACTION_OPTIONS, actionOptions);
    }

    public String getHelp() {
        StringBuilder helpText = new StringBuilder("<html>");
        if(assemblyType == AssemblyType.OLD || assemblyType == AssemblyType.DENOVO) {
            helpText.append("Select two or more sequences to assemble them.<br>").append("Select any mixture of contigs and/or sequences to assemble together.");
        } else if(assemblyType == AssemblyType.REFERENCE) {
            helpText.append("Select the reads to be mapped and optionally select the reference sequence in order to run map to reference.");
        }
        helpText.append("</html>");
        return helpText.toString();
    }

    /**
     * The suffix keeps the ids distinct per type: DENOVO ends in "_Denovo", REFERENCE ends in
     * "_Reference", and OLD has no suffix, so it keeps the bare id.
     */
    public String getUniqueId() {
        return "com.nordedex.plugins.alignment.AssemblyOperation" + assemblyType.preferenceSuffix;
    }

    /**
     * REFERENCE accepts a single nucleotide document, because the reference can also be chosen in
     * the options. DENOVO and OLD need at least two. None of the types has an upper limit.
     */
    public DocumentSelectionSignature[] getSelectionSignatures() {       
        return new DocumentSelectionSignature[]{DocumentSelectionSignature.forNucleotideSequences(assemblyType == AssemblyType.REFERENCE ? 1 : 2, Integer.MAX_VALUE, true)};
    }

    /**
     * Selected documents are not loaded before the operation runs; the code below opens documents
     * itself only where it needs their contents.
     */
    public boolean loadDocumentsBeforeRunningOperation() {
        return false;
    }

    /**
     * Saving is not reported as a separate fraction here; performOperation sets aside its own 5%
     * of progress (docSaveProgress) for saving results.
     */
    public double getFractionOfTimeToSaveResults() {
        return 0;
    }

    /**
     * Builds the full input set: the selected documents first, in order, then the source document
     * of each reference sequence. The LinkedHashSet drops duplicates, so a reference that was also
     * selected appears only once, in its selected position. If any reference has no source
     * document, the whole operation fails here, before any trimming or assembly starts.
     */
    private static AnnotatedPluginDocument[] combineDocuments(AnnotatedPluginDocument[] selectedDocuments, AssemblyOptions assemblyOptions) throws DocumentOperationException {
        Set<AnnotatedPluginDocument> resultSet = new LinkedHashSet<AnnotatedPluginDocument>();
        for (AnnotatedPluginDocument selectedDocument : selectedDocuments) {
            resultSet.add(selectedDocument);
        }
        for (AssemblerInput.ReferenceSequence referenceSequence : assemblyOptions.getReferenceSequences()) {
            AnnotatedPluginDocument referenceDocument = referenceSequence.getSourceAnnotatedPluginDocument();
            if(referenceDocument == null) {
                throw new DocumentOperationException("No reference sequence selected");
            }
            resultSet.add(referenceDocument);
        }
        return resultSet.toArray(new AnnotatedPluginDocument[resultSet.size()]);
    }

    public void performOperation(AnnotatedPluginDocument[] unusedAnnotatedPluginDocuments, final ProgressListener _progressListener, final Options _options, SequenceSelection sequenceSelection, final DocumentOperation.OperationCallback callback) throws DocumentOperationException {
        com.nordedex.geneious.common.operations.OperationHooks.beforeOperation();
        // When no assembler plugins are installed, the user is shown a message and the method
        // returns without results rather than throwing.
        if(PluginUtilities.getAssemblers().isEmpty()) {
            Dialogs.showMessageDialog("<html><b>There are no Assembler Plugins installed</b><br><br>To install plugins go to Plugins in the Tools menu.</html>" , "No Assembler Plugins Installed");
            return;
        }

        // Wall-clock time, JVM CPU time and current-thread CPU time are sampled now and again just
        // before the report is built. The differences become the duration line in the report.
        long initialSystemTime = SystemUtilities.milliTime();
        long initialCpuTime = SystemUtilities.getJavaVirtualMachineCpuTime();
        long initialThreadCpuTime = SystemUtilities.getCurrentThreadCpuTime();
        _progressListener.setMessage("Preparing documents for assembly");
        _progressListener.setIndeterminateProgress();
        ProgressListener progressListener = _progressListener;

        // The cast assumes the options came from getOptions or getGeneralOptions, which both
        // create AssemblyOptions.
        AssemblyOptions assemblyOptions = (AssemblyOptions)_options; //assembly options
        setProgressTitle(progressListener, assemblyOptions);

        assemblyOptions.prepare();
        boolean isSubFolderMode = assemblyOptions.isSubFolderMode();
        // In sub-folder mode the folder carries the run's name, so baseName is empty. Otherwise
        // the sub-folder name becomes a prefix on every saved result name: contigs, consensus
        // lists, read lists and the report.
        if(isSubFolderMode) {
            try {
                callback.setSubFolder(assemblyOptions.getSubFolderName());
            } catch (DatabaseServiceException e) {
                throw new DocumentOperationException("Can't create results sub-folder");
            }
        }
        String baseName = isSubFolderMode ? "" : assemblyOptions.getSubFolderName();

        // A reference option with no reference chosen is rejected before any work, so the
        // reference lists read below are known to be non-empty.
        if(assemblyOptions.hasReferenceOption() && !assemblyOptions.hasReferenceSequence()) {
            throw new DocumentOperationException("<html><b>No reference sequence selected</b><br><br>Select both the reads and the reference sequence in the document table before choosing Map to Reference.</html>");
        }
        
        final boolean groupedBySample = assemblyOptions.isGroupedBySample();
        final boolean useReadIterator = assemblyOptions.usesReadIterator();
        TrimOptionsForAssembly trimOptions = assemblyOptions.getTrimOptions();
        // Because && binds tighter than ||, trimming is skipped in three cases: there are no trim
        // options, the method is UseExisting, or the method is None and unselected reads are not
        // trimmed. If the method is None but trimsUnselectedReads() is true, ReadTrimmer still
        // runs.
        boolean skipTrimming = trimOptions == null || (trimOptions.getMethod() == TrimOptionsForAssembly.Method.UseExisting ||
                trimOptions.getMethod() == TrimOptionsForAssembly.Method.None && !assemblyOptions.trimsUnselectedReads());
        AnnotatedPluginDocument[] selectedDocuments = combineDocuments(unusedAnnotatedPluginDocuments, assemblyOptions);

        // Trimming takes the first part of progress (weights 10 and 90). progressListener is then
        // replaced by the composite, so every later progress and cancel check runs inside its
        // second subtask.
        if(!skipTrimming) {
            CompositeProgressListener trimmingProgress = new CompositeProgressListener(progressListener, 10, 90);
            trimmingProgress.beginSubtask("Trimming");
            ReadTrimmer.trim(selectedDocuments, assemblyOptions.getReferenceSequences(), trimOptions, trimmingProgress);
            trimmingProgress.beginSubtask();
            progressListener = trimmingProgress;
        }

        // Counts the reads each document contributes after sampling, so a sample fraction below 1
        // lowers the total that enableMappingQuality is based on.
        long totalSequenceCount = 0;
        final double sampleFraction = assemblyOptions.getSampleFraction();
        for (AnnotatedPluginDocument selectedDocument : selectedDocuments) {
            totalSequenceCount += AssemblerInput.getNumberOfSequencesToUseFromDocument(AssemblerInput.getNumberOfNucleotideSequences(selectedDocument), sampleFraction);
        }
        // True when every document holds exactly one read, or when there are fewer than 250 reads
        // in all. For example, 3 single-sequence documents give 3 == 3 (true); one list of 5000
        // reads gives false. The result later gates selectUnreferencedItems.
        boolean enableMappingQuality = totalSequenceCount == selectedDocuments.length || totalSequenceCount < 250;

        final MutableInt numberOfContigs = new MutableInt(0);

        LengthTotals lengthTotals = new LengthTotals();
        StringBuilder assemblyReportHtml = new StringBuilder();

        // With more than one reference, de novo-style contig names include the reference name (see
        // buildContigName).
        final boolean multipleReferenceSequences = assemblyOptions.hasReferenceOption() && assemblyOptions.getReferenceSequences().size() > 1;


        // Holds what the report is given as single-sequence references. With several references it
        // holds the first reference's document. With one reference it holds that document only if
        // it contains exactly one nucleotide sequence; otherwise the list stays empty.
        List<AnnotatedPluginDocument> singleSequenceReferenceList = new ArrayList<AnnotatedPluginDocument>();
        // Distinct reference source documents, in order, passed to the report.
        Set<AnnotatedPluginDocument> referenceSequenceDocumentSet = new LinkedHashSet<AnnotatedPluginDocument>();
        int referenceCount = 0;
        if(assemblyOptions.hasReferenceOption()) {
            List<AssemblerInput.ReferenceSequence> referenceSequenceList = assemblyOptions.getReferenceSequences();
            referenceCount = referenceSequenceList.size();
            for (AssemblerInput.ReferenceSequence referenceSequence : referenceSequenceList) {
                referenceSequenceDocumentSet.add(referenceSequence.getSourceAnnotatedPluginDocument());
            }

            if(referenceSequenceList.size() > 1) {
                singleSequenceReferenceList.add(referenceSequenceList.get(0).getSourceAnnotatedPluginDocument());
            } else {
                AnnotatedPluginDocument doc = referenceSequenceList.get(0).getSourceAnnotatedPluginDocument();
                if(AssemblerInput.getNumberOfNucleotideSequences(doc) == 1) {
                    singleSequenceReferenceList.add(doc);
                }
            }
        }

        // The three read builders are held in AtomicReferences so the anonymous callback can reach
        // them as final variables. It also lets toAnnotatedDocument swap in a fresh builder after
        // each save, so the same reads are never written twice.
        final AtomicReference<SequenceListOnDisk.Builder> unusedReadDocPairsBuilder = new AtomicReference<SequenceListOnDisk.Builder>(newSequenceBuilder());
        final AtomicReference<SequenceListOnDisk.Builder> unusedReadDocSinglesBuilder = new AtomicReference<SequenceListOnDisk.Builder>(newSequenceBuilder());
        final AtomicReference<SequenceListOnDisk.Builder> usedReadsBuilder = new AtomicReference<SequenceListOnDisk.Builder>(newSequenceBuilder());

        // Consensus sequences from contigs and from scaffolds are collected in separate builders,
        // and each builder is saved as its own sequence list by saveConsensusDocument.
        final SequenceListBuilder consensusListBuilder = new SequenceListBuilder(SequenceListBuilder.CreateSequenceListAction.CreateSequenceList);
        consensusListBuilder.initialize();

        final SequenceListBuilder scaffoldListBuilder = new SequenceListBuilder(SequenceListBuilder.CreateSequenceListAction.CreateSequenceList);
        scaffoldListBuilder.initialize();

        final boolean keepUnused = assemblyOptions.keepUnusedReads();
        final boolean keepUsed = assemblyOptions.keepUsedReads();
        final boolean splitByDocument = assemblyOptions.isSplitByDocument();
        // Contigs are required when contigs are output, or when a consensus is output that is
        // generated from contigs rather than taken from the assembler.
        final boolean requiresContigs = assemblyOptions.outputsContigs() || assemblyOptions.outputsConsensus() && assemblyOptions.usesConsensusFromContigs();
        final boolean usesMatePairs = assemblyOptions.usesMatePairs();
        final boolean createConsensus = assemblyOptions.outputsConsensus();
        final boolean createContigs = assemblyOptions.outputsContigs();
        final boolean showResultsWindow = assemblyOptions.showResults();

        final List<AnnotatedPluginDocument> unusedReadDocPairs = new ArrayList<AnnotatedPluginDocument>();
        final List<AnnotatedPluginDocument> unusedReadDocSingles = new ArrayList<AnnotatedPluginDocument>();

        final int maxContigs = assemblyOptions.getMaxContigs();

        // getConsensusOptions() is used for contigs whose reads are all graph sequences, and
        // getSequenceConsensusOptions() for the rest; consensusOptionsFor chooses between them.
        final ConsensusOptions sequenceConsensusOptions = assemblyOptions.getConsensusOptions();
        final ConsensusOptions contigConsensusOptions = assemblyOptions.getSequenceConsensusOptions();

        // Here "de novo" means the options have no reference option. This flag controls contig
        // naming, description wording, length totals and unused-read lengths.
        final boolean denovo = !assemblyOptions.hasReferenceOption();
        final List<AssemblerInput.ReferenceSequence> referenceSequenceList = assemblyOptions.getReferenceSequences();
        // createAssemblyTasks fills numberOfTasks. In read-iterator mode the value is the
        // estimated number of read pairs rather than a list size.
        MutableInt numberOfTasks = new MutableInt(0);
        Iterable<AssemblyTask> iterable = createAssemblyTasks(selectedDocuments, assemblyOptions, keepUnused, keepUsed, splitByDocument, requiresContigs, createConsensus, maxContigs, referenceSequenceList, numberOfTasks);

        // Keeps the document notes from the first contig that gets a consensus; those notes are
        // copied onto the saved consensus lists.
        final NotesOnce consensusNotesOnce = new NotesOnce();
        Map<String, AssemblyResult> sampleResults = new LinkedHashMap<String, AssemblyResult>();

        // The loop gets 95% of the remaining progress and saving gets the last 5%. innerProgress
        // divides its share evenly among the tasks.
        CompositeProgressListener docSaveProgress = new CompositeProgressListener(progressListener, 0.95, 0.05);
        CompositeProgressListener innerProgress = new CompositeProgressListener(docSaveProgress, numberOfTasks.getValue());
        int countSaved = 0;
        final AtomicBoolean hasReferences = new AtomicBoolean(false);
        // A single task changes three things: the progress message, whether assembler report text
        // is kept, and whether an assembler failure is rethrown at once instead of being
        // collected.
        boolean singleAssembly = numberOfTasks.getValue() == 1;

        Assembler assembler = assemblyOptions.getAssembler();
        // For an assembler that outputs only a consensus, saved consensus lists are named
        // Contig(s) or Scaffold(s), and consensus names are not rewritten from the contig names.
        boolean alreadyMadePairs = assembler.getContigOutputSupport() == Assembler.ContigOutputSupport.ConsensusOnly;
        // Called before any assembly runs; the time passed in is the estimate from the options,
        // not a measured duration.
        unselectAfterLongRun(assemblyOptions.getOperationTimeMillis());
        StringBuilder failedSamplesMessages = new StringBuilder();

        // Cancelling returns at once. Documents already handed to the callback stay saved, but
        // nothing pending is saved and no report is made.
        for (final AssemblyTask task : iterable) {
            if(progressListener.isCanceled()) {
                return;
            }
            String displayName = task.getSampleName();
            // sampleName falls back to the default for naming and descriptions. displayName may
            // stay null, and it is still used as the key in sampleResults and in progress text.
            String sampleName = displayName != null ? displayName : assemblyOptions.getDefaultSampleName();
            AssemblerInput assemblerInput = task.getAssemblerInput();
            final List<AnnotatedPluginDocument> referenceSequences = task.getReferenceSequences();

            assemblerInput.setSampleName(sampleName);

            // Per-task counters used to number the unnamed contigs and scaffolds. Each one is read
            // before it is incremented, so the first result is numbered 1.
            MutableInt contigCount = new MutableInt(0);
            MutableInt scaffoldCount = new MutableInt(0);

            if(!singleAssembly) {
                innerProgress.beginSubtask("Assembling for \"" + displayName + "\"");
            }
            else {
                innerProgress.setMessage("Starting assembly");
            }
            // Each task's progress is split again, with one unit for the assemble step.
            CompositeProgressListener subTaskProgress = new CompositeProgressListener(innerProgress, 1);

            // Per-task state that the callback below writes to and that the code after assemble()
            // reads to build this task's AssemblyResult.
            final List<AnnotatedPluginDocument> contigDocs = new ArrayList<AnnotatedPluginDocument>();
            final MutableInt assembledSequenceCount = new MutableInt(0);
            final MutableInt pairedUsedCount = new MutableInt(0);
            final MutableInt mappedReadCount = new MutableInt(0);
            final AtomicBoolean haveMappingCount = new AtomicBoolean(false);
            final List<ResultItem> otherResults = new ArrayList<ResultItem>();
            // The assembler reports every result through this callback while assemble() runs.
            // Contigs are named and saved as they arrive, while read lists are only buffered in
            // the builders.
            Assembler.Callback assemblerCallback = new Assembler.Callback() {
                // Only one call is allowed. The reported count replaces whatever was summed from
                // contigs so far and stops later contigs from adding to it. Values above
                // Integer.MAX_VALUE do not fit the int cast.
                public void setNumberOfMappedReads(long mappedReads) {
                    if(haveMappingCount.getAndSet(true)) {
                        throw new IllegalStateException("setNumberOfMappedReads must only be called once");
                    }
                    mappedReadCount.setValue((int)mappedReads);
                }

                public void addContigDocument(SequenceAlignmentDocument contig, NucleotideSequenceDocument consensusSequence, boolean isThisTheOnlyContigGeneratedByDeNovoAssembly, ProgressListener progressListener) throws DocumentOperationException {
                    addContigOrScaffoldDocument(contig, consensusSequence, isThisTheOnlyContigGeneratedByDeNovoAssembly, false, progressListener);
                }

                // Checks the assembler's flags and output against its declared contig support,
                // then builds a description and a name. It then saves the contig (up to
                // maxContigs), optionally builds and stores a consensus, and, for de novo runs,
                // records the consensus length in lengthTotals.
                public void addContigOrScaffoldDocument(SequenceAlignmentDocument contig, NucleotideSequenceDocument consensusSequence,
                                                        boolean isThisTheOnlyContigGeneratedByDeNovoAssembly, boolean isScaffoldNotContig,
                                                        ProgressListener progressListener) throws DocumentOperationException {
                    // The "only contig" flag is accepted only in de novo runs and only for the
                    // first result of its kind; for example, if contigCount is already 1, the call
                    // throws.
                    if(isThisTheOnlyContigGeneratedByDeNovoAssembly) {
                        if(!denovo) {
                            throw new IllegalArgumentException("Shouldn't pass in isThisTheOnlyContigGeneratedByDeNovoAssembly==true for reference sequence assembly");
                        }
                        int unnamedContigIndex = (isScaffoldNotContig ? scaffoldCount : contigCount).getValue();
                        if(unnamedContigIndex > 0) {
                            throw new IllegalArgumentException("isThisTheOnlyContigGeneratedByDeNovoAssembly==true but this is not the first result generated");
                        }
                    }
                    checkContigOutputSupport(contig, consensusSequence, assemblyOptions, assemblerInput.isGenerateContigs());
                    String specificTimes = " from " + sampleName;
                    String defaultDescription = "reads" + specificTimes;
                    String mapComment = "";
                    // Example: a contig holding a reference plus 10 reads, with
                    // NUMBER_OF_DIFFERENT_MAPPED_READS equal to 8, from sample S mapped to chr1,
                    // gives "8 reads from S mapped to 10 locations in chr1". A count of exactly 1
                    // uses "read". With no contig, the description is "reads from S".
                    if(contig != null) {
                        int numberOfSequences = contig.getNumberOfSequences();
                        if(contig.getContigReferenceSequenceIndex() >= 0) {
                            numberOfSequences--;
                        }
                        Object o = contig.getFieldValue(DocumentField.NUMBER_OF_DIFFERENT_MAPPED_READS.getCode());
                        if(o instanceof Integer) {
                            int differentMappedReads = (Integer)o;
                            if(differentMappedReads < numberOfSequences) {
                                mapComment = StringUtilities.commaFormat(numberOfSequences) + " locations in ";
                                numberOfSequences = differentMappedReads;
                            }
                        }
                        if(numberOfSequences == 1) {
                            defaultDescription = "read" + specificTimes;
                        }
                        defaultDescription = StringUtilities.commaFormat(numberOfSequences) + " " + defaultDescription;
                        // Mapped reads are summed from contigs only if the assembler has not
                        // reported a total through setNumberOfMappedReads.
                        if(!haveMappingCount.get()) {
                            mappedReadCount.setValue(mappedReadCount.getValue() + numberOfSequences);
                        }
                        int contigReferenceSequenceIndex = contig.getContigReferenceSequenceIndex();
                        if(contigReferenceSequenceIndex >= 0) {
                            defaultDescription += " mapped to " + mapComment +
                                contig.getSequence(contigReferenceSequenceIndex).getName();
                        }
                    }
                    String description;
                    if(denovo) {
                        description = defaultDescription + " assembled using " + assembler.getShortName();
                    }
                    else {
                        description = defaultDescription + " using " + assembler.getShortName();
                    }

                    String type = isScaffoldNotContig ? "Scaffold" : "Contig";
                    // Grouped and read-iterator runs both take the per-sample naming branch of
                    // buildContigName. The counter passed in is the scaffold or contig counter
                    // that matches this result.
                    String name = buildContigName(contig, isThisTheOnlyContigGeneratedByDeNovoAssembly, type, baseName, groupedBySample || useReadIterator, displayName, assemblyOptions, multipleReferenceSequences, denovo, isScaffoldNotContig ? scaffoldCount : contigCount, isScaffoldNotContig);
                    String consensusName = name;
                    // When the consensus name should differ from the contig name, the last
                    // "Contig" or "Scaffold" in the name is replaced. For example, "Run1 Contig 2"
                    // becomes "Run1 Consensus 2". This happens only for non-consensus-only
                    // assemblers, and only for an only de novo contig or any reference run.
                    int typeIndex = name.lastIndexOf(type);
                    if(!alreadyMadePairs && typeIndex >= 0 && (isThisTheOnlyContigGeneratedByDeNovoAssembly || !denovo)) {
                        consensusName = name.substring(0, typeIndex) + "Consensus" + name.substring(typeIndex + type.length());
                    }
                    int consensusSequenceLength = -1;

                    // numberOfContigs counts contigs and scaffolds across all tasks; the
                    // no-results check at the end reads it. The per-type counter is incremented
                    // after naming.
                    numberOfContigs.increment();

                    (isScaffoldNotContig ? scaffoldCount : contigCount).increment();

                    // Two halves: saving the contig, then generating the consensus.
                    CompositeProgressListener compositeProgress = new CompositeProgressListener(progressListener, 2);
                    AnnotatedPluginDocument contigPluginDoc = null;
                    // Only the first maxContigs contigs of a task are saved as documents, while a
                    // consensus is still produced for every later contig. If contigs are not
                    // output, contigPluginDoc stays null here.
                    if(createContigs && contigDocs.size() < maxContigs) {
                        contigPluginDoc = saveContigDocument(contig, compositeProgress, name, description, callback, createConsensus || showResultsWindow, sampleName, referenceSequences);
                        contigDocs.add(contigPluginDoc);
                    }

                    if(createConsensus) {
                        boolean productLacksSignificantInformation = false;
                        compositeProgress.beginNextSubtask();
                        // The consensus is regenerated from the contig with the configured
                        // options. The assembler's own consensus is used only as a source of
                        // annotations and tracks.
                        if(assemblyOptions.usesConsensusFromContigs()) {
                            assert contig != null;//otherwise we said we didn't need contigs but assembler didn't generate contigs
                            ConsensusOptions options = consensusOptionsFor(contig);
                            DefaultNucleotideSequence generatedConsensus = (DefaultNucleotideSequence) ConsensusSequenceGenerator.generateConsensus(contig, options, compositeProgress);
                            // The comparison uses circularity and gap-free text compared without
                            // regard to case; if either differs, the assembler's annotations and
                            // tracks are dropped.
                            if(consensusSequence != null && consensusSequence.isCircular() == generatedConsensus.isCircular()
                                    && CharSequenceUtilities.equalsIgnoreCase(SequenceExtractionUtilities.removeGaps(generatedConsensus).getCharSequence(), consensusSequence.getCharSequence())) {
                                // same sequence as the assembler's consensus, so keep its annotations and tracks
                                for (SequenceAnnotation annotation : consensusSequence.getSequenceAnnotations()) {
                                    generatedConsensus.addSequenceAnnotation(annotation);
                                }
                                SequenceTrack.Manager trackManager = SequenceTrack.getTrackManager(consensusSequence, true);
                                if(trackManager != null) {
                                    for (SequenceTrack track : trackManager.getTracks()) {
                                        generatedConsensus.getTrackManager(false).addTrack(track.createCopy());
                                    }
                                }
                            }
                            consensusSequence = generatedConsensus;
                            // If the options split the consensus, the gap-free consensus is later
                            // cut into several sequences instead of one.
                            productLacksSignificantInformation = options.isSplitConsensus();
                        }
                        if(compositeProgress.isCanceled()) {
                            throw new DocumentOperationException.Canceled();
                        }
                        // A consensus that cannot be renamed is replaced by an editable copy, so
                        // the later setName on its gap-free form has a renamable object.
                        if(!(consensusSequence instanceof Renamable)) {
                            consensusSequence = (NucleotideSequenceDocument) SequenceUtilities.createSequenceCopyEditable(consensusSequence);
                        }

                        DefaultNucleotideSequence consensusWithoutGaps = (DefaultNucleotideSequence) SequenceExtractionUtilities.removeGaps(consensusSequence);
                        consensusSequenceLength = consensusWithoutGaps.getSequenceLength();
                        // When the contig was not saved (contig output off or over maxContigs), an
                        // unsaved document is still made so the consensus can link to it and to
                        // the references.
                        if(contigPluginDoc == null && contig != null) {
                            contigPluginDoc = DocumentUtilities.createAnnotatedPluginDocument(contig);
                            DocumentLinker.link(contigPluginDoc, referenceSequences);
                        }
                        List<DefaultSequenceDocument> consensusSubsequences;
                        if(productLacksSignificantInformation) {
                            consensusSubsequences = ConsensusSequenceGenerator.splitConsensus(consensusWithoutGaps);
                        } else {
                            consensusSubsequences = Collections.<DefaultSequenceDocument>singletonList(consensusWithoutGaps);
                        }
                        for (int i = 0; i < consensusSubsequences.size(); i++) {
                            DefaultSequenceDocument consensusDocument = consensusSubsequences.get(i);
                            // Several pieces get " 1", " 2" and so on after the consensus name; a
                            // single piece keeps the plain name. Scaffold consensus pieces go into
                            // the scaffold list, all others into the consensus list.
                            consensusDocument.setName(consensusName + (consensusSubsequences.size() > 1 ? " " + (i + 1) : ""));
                            if(contigPluginDoc != null) {
                                ConsensusSequenceGenerator.linkToContig(consensusDocument, contigPluginDoc);
                                consensusNotesOnce.setNotes(contigPluginDoc.getDocumentNotes(false));
                            }
                            consensusDocument.setDescription(description);
                            (isScaffoldNotContig ? scaffoldListBuilder : consensusListBuilder).addSequence(consensusDocument);
                        }
                    }
                    // Lengths are tracked only for de novo runs. If no consensus was built above,
                    // the length comes from the assembler's consensus or, failing that, from a
                    // consensus generated just for measuring.
                    if(denovo) {
                        if(consensusSequenceLength == -1) {
                            if(consensusSequence != null) {
                                consensusSequenceLength = SequenceExtractionUtilities.removeGaps(consensusSequence).getSequenceLength();
                            }
                            else {
                                // no consensus from the assembler, so generate one to measure its length
                                consensusSequenceLength = SequenceExtractionUtilities.removeGaps(ConsensusSequenceGenerator.generateConsensus(contig, consensusOptionsFor(contig), ProgressListener.EMPTY)).getSequenceLength();
                            }
                        }
                        if(isScaffoldNotContig) {
                            lengthTotals.addScaffoldLength(consensusSequenceLength);
                        }
                        else {
                            lengthTotals.addContigLength(consensusSequenceLength);
                        }
                    }
                }

                // A de novo contig that still has a reference row uses getConsensusOptions(true).
                // Other contigs use the graph-read options when every read is a graph sequence.
                private ConsensusOptions consensusOptionsFor(SequenceAlignmentDocument contig) {
                    if(contig.getContigReferenceSequenceIndex() >= 0 && denovo) {
                        return assemblyOptions.getConsensusOptions(true);
                    }
                    return allReadsAreGraphs(contig) ? sequenceConsensusOptions : contigConsensusOptions;
                }

                // Called for each read the assembler left out; it throws if the assembler said it
                // provides no unused reads. A read in contig form is counted and saved straight
                // away as its own alignment, while a plain read is buffered in the pairs or
                // singles builder for saving later.
                public void addUnusedRead(AssemblerInput.Read unusedRead, ProgressListener progressListener) throws DocumentOperationException {
                    if(!assemblyOptions.getAssembler().providesUnusedReads()) {
                        throw new IllegalStateException("Assembler " + assemblyOptions.getAssembler().getShortName() + " returned false from providesUnusedReads yet it provided one");
                    }
                    // Every sequence in a contig-form unused read adds its gap-free length to the
                    // unused total, in both de novo and reference runs.
                    if(unusedRead.getContig() != null) {
                        SequenceAlignmentDocument contig = unusedRead.getContig();
                        List<SequenceDocument> sequences = contig.getSequences();
                        for (SequenceDocument sequence : sequences) {
                            int unGappedLength = sequence.getCharSequence().getUngappedLength();
                            lengthTotals.addUnusedLength(unGappedLength);
                        }
                        if(keepUnused) {
                            AnnotatedPluginDocument annotatedDocument = DocumentUtilities.createAnnotatedPluginDocument(contig);
                            annotatedDocument.setName("Unused: " + annotatedDocument.getName());
                            AnnotatedPluginDocument addedDoc = callback.addDocument(annotatedDocument, true, ProgressListener.EMPTY);
                            otherResults.add(new AlignmentResultItem(addedDoc));
                        }
                    } else {
                        // Plain unused reads add their length, and their mate's length, only in de
                        // novo runs.
                        if(denovo) {
                            lengthTotals.addUnusedLength(unusedRead.getRead().getSequenceLength());
                            if(unusedRead.getMate() != null) {
                                lengthTotals.addUnusedLength(unusedRead.getMate().getSequenceLength());
                            }
                        }
                        if(keepUnused) {
                            if(unusedRead.getMate() != null) {
                                unusedReadDocPairsBuilder.get().addSequenceWithMate(unusedRead.getRead(), unusedRead.getMate(), unusedRead.getExpectedMateDistanceForRead(), unusedRead.getExpectedMateDistanceForMate(), progressListener);
                            } else {
                                unusedReadDocSinglesBuilder.get().addSequence(unusedRead.getRead(), progressListener);
                            }
                        }
                    }
                }

                // Throws if the assembler declared it provides no used reads. Reads in contig form
                // are ignored, and plain reads are counted and, if kept, buffered.
                public void addUsedRead(AssemblerInput.Read usedRead, ProgressListener progressListener) throws DocumentOperationException {
                    if(!assemblyOptions.getAssembler().providesUsedReads()) {
                        throw new IllegalStateException("Assembler " + assemblyOptions.getAssembler().getShortName() + " returned false from providesUsedReads yet it provided one");
                    }
                    if(usedRead.getContig() != null) {
                        return; //we don't support adding used reads as alignments, only lists
                    }
                    else {
                        // A read with a mate adds 2 to pairedUsedCount, and a read without a mate
                        // adds 1, so the count is in reads rather than pairs.
                        pairedUsedCount.increment();
                        if(usedRead.getMate() != null) {
                            pairedUsedCount.increment();
                        }
                        if(keepUsed) {
                            if(usedRead.getMate() != null) {
                                usedReadsBuilder.get().addSequenceWithMate(usedRead.getRead(), usedRead.getMate(), usedRead.getExpectedMateDistanceForRead(), usedRead.getExpectedMateDistanceForMate(), progressListener);
                            } else {
                                usedReadsBuilder.get().addSequence(usedRead.getRead(), progressListener);
                            }
                        }
                    }
                }

                // Any document the assembler adds directly marks the run as having results, so the
                // "No Contigs found" dialog is not shown even when there are no contigs.
                public void addDocument(AnnotatedPluginDocument document, ProgressListener progressListener) throws DocumentOperationException {
                    hasReferences.set(true);
                    callback.addDocument(document, false, progressListener);
                }

                // Report fragments are kept only when there is a single task, because the combined
                // report shows assembler text only for a single assembly.
                public void addAssemblyReportText(String textAsHtmlFragment) {
                    if(!singleAssembly) {
                        return;//we only display the report for a single assembly
                    }
                    assemblyReportHtml.append(textAsHtmlFragment);
                }
            };
            subTaskProgress.beginSubtask("Assembling");
            // The licence is checked for each task just before assembling, so a multi-task run on
            // a non-pro licence stops at its first task.
            if(assembler.isProOnly() && !License.isProVersion()) {
                throw new DocumentOperationException(com.nordedex.geneious.common.LicenseMessages.proVersionRequired());
            }
            // Tasks with no reads never reach the assembler; their counters stay at 0, and an
            // AssemblyResult is still recorded for them.
            if(assemblerInput.getNumberOfReadSequences() > 0) {
                try {
                    assembler.assemble(assemblyOptions.getAssemblerSettings(), assemblerInput, subTaskProgress, assemblerCallback);
                }
                catch(DocumentOperationException e) {
                    // With one task the failure ends the operation. With several tasks the message
                    // is collected and the loop goes on, so the remaining samples are still
                    // assembled and saved.
                    if(singleAssembly) {
                        throw e;
                    }
                    if(failedSamplesMessages.length() == 0) {
                        failedSamplesMessages.append("One or more samples failed:\n");
                    }
                    failedSamplesMessages.append("<b>").append(sampleName).append("</b>: ").append(e.getMessage()).append("\n");
                }
            }
            // Reads not placed in a contig, for example 1000 reads with 940 mapped gives 60. If
            // contigs are not output but the assembler reported used reads, the used count is
            // subtracted instead.
            int unreferencedSequences = (int)(assemblerInput.getNumberOfReadSequences() - mappedReadCount.getValue());

            if(!createContigs && pairedUsedCount.getValue() > 0) {
                unreferencedSequences = (int)(assemblerInput.getNumberOfReadSequences() - pairedUsedCount.getValue());
            }
            // -1 marks the count as unknown for consensus-only assemblers; selectUnreferencedItems
            // then returns nothing.
            if(assembler.getContigOutputSupport().equals(Assembler.ContigOutputSupport.ConsensusOnly)) {
                assembledSequenceCount.setValue(-1);
            }
            else {
                assembledSequenceCount.setValue(unreferencedSequences);
            }
            if(progressListener.isCanceled()) {
                return;
            }
            // Reads are saved per task only for tasks without existing items and outside
            // read-iterator mode. Builders are reset on save, so the saves after the loop write
            // only what is left over.
            if(task.getExistingItems() == null && !useReadIterator) {
                // In reference mode each task's read lists are prefixed with the task's display
                // name and a space; otherwise they use the shared baseName.
                String folderName = assemblyOptions.isReferenceMode() ? displayName + " " : baseName;

                if(keepUnused) {
                    // The read list just saved is the last element that saveUnusedReads appended,
                    // and it becomes one of this task's extra result items.
                    if(saveUnusedReads(unusedReadDocPairs, folderName, unusedReadDocPairsBuilder, ProgressListener.EMPTY, callback, true, usesMatePairs)) {
                        otherResults.add(new SequenceListResultItem(unusedReadDocPairs.get(unusedReadDocPairs.size() - 1)));
                        countSaved++;
                    }
                    if(saveUnusedReads(unusedReadDocSingles, folderName, unusedReadDocSinglesBuilder, ProgressListener.EMPTY, callback, false, usesMatePairs)) {
                        otherResults.add(new SequenceListResultItem(unusedReadDocSingles.get(unusedReadDocSingles.size() - 1)));
                        countSaved++;
                    }
                }
                if(keepUsed) {
                    if(saveUsedReads(folderName, usedReadsBuilder, ProgressListener.EMPTY, callback, true, usesMatePairs)) {
                        countSaved++;
                    }
                }
            }
            AnnotatedPluginDocument consensusSequenceDoc = null;
            AnnotatedPluginDocument consensusScaffolds = null;
            // In the remaining mode createAssemblyTasks makes exactly one task, so the consensus
            // lists can be saved here and attached to that task's AssemblyResult. The other modes
            // save them once after the loop.
            if(!groupedBySample && !useReadIterator && !assemblyOptions.isReferenceMode()) {
                consensusSequenceDoc = saveConsensusDocument(consensusListBuilder, baseName, ProgressListener.EMPTY, callback, showResultsWindow, consensusNotesOnce.notes, alreadyMadePairs, false);
                consensusScaffolds = saveConsensusDocument(scaffoldListBuilder, baseName, ProgressListener.EMPTY, callback, showResultsWindow, consensusNotesOnce.notes, alreadyMadePairs, true);
            }

            // Result items come from the task when it already has them. Otherwise one item is made
            // per input document, according to whether the document is an alignment, a sequence
            // list or a single sequence.
            List<ResultItem> items = new ArrayList<ResultItem>();
            if(task.getExistingItems() != null) {
                items.addAll(task.getExistingItems());
            }
            else {
                for (AnnotatedPluginDocument doc : task.getDocuments()) {
                    if(DocumentType.isAlignment(doc)) {
                        items.add(new AlignmentResultItem(doc));
                    }
                    else if(DocumentType.isSequenceList(doc)) {
                        items.add(new SequenceListResultItem(doc, referenceSequencesFor(doc, referenceSequenceList), sampleFraction));
                    }
                    else {
                        // Single-sequence documents get index -1 (the whole document) and are
                        // marked as linked when the options flag them for output.
                        IndexedResultItem resultItem = new IndexedResultItem(doc, -1);
                        if(assemblyOptions.isMarkedForOutput(doc)) {
                            resultItem.setLinked();
                        }
                        items.add(resultItem);
                    }
                }
            }
            // Unreferenced inputs are worked out only when the counts are small enough
            // (enableMappingQuality), no other result items exist, unused reads are not being
            // saved and contigs are output.
            if(enableMappingQuality && otherResults.isEmpty() && !keepUnused && createContigs) {
                List<ResultItem> unusedItems = selectUnreferencedItems(contigDocs, items, assembledSequenceCount.getValue());
                otherResults.addAll(unusedItems);
            }

            // Results are keyed by display name, so a later task with the same name replaces an
            // earlier entry.
            AssemblyResult assemblyResult = new AssemblyResult(displayName, items, contigDocs, otherResults, assembledSequenceCount.getValue(), contigCount.getValue(), consensusSequenceDoc, scaffoldCount.getValue(), consensusScaffolds);
            sampleResults.put(displayName, assemblyResult);

        }
        // Reads left in the builders are saved under baseName. In single-task mode this is usually
        // nothing, because the loop has already saved and reset them.
        docSaveProgress.beginNextSubtask("Saving Results");
        if(keepUnused) {
            if(saveUnusedReads(unusedReadDocPairs, baseName, unusedReadDocPairsBuilder, ProgressListener.EMPTY, callback, true, usesMatePairs)) {
                countSaved++;
            }
            if(saveUnusedReads(unusedReadDocSingles, baseName, unusedReadDocSinglesBuilder, ProgressListener.EMPTY, callback, false, usesMatePairs)) {
                countSaved++;
            }
        }
        if(keepUsed) {
            if(saveUsedReads(baseName, usedReadsBuilder, ProgressListener.EMPTY, callback, true, usesMatePairs)) {
                countSaved++;
            }
        }
        // In grouped, read-iterator and reference modes, consensus sequences from all tasks were
        // gathered in the shared builders and are saved here as one list each.
        if(groupedBySample || useReadIterator || assemblyOptions.isReferenceMode()) {
            saveConsensusDocument(consensusListBuilder, baseName, ProgressListener.EMPTY, callback, showResultsWindow, consensusNotesOnce.notes, alreadyMadePairs, false);
            saveConsensusDocument(scaffoldListBuilder, baseName, ProgressListener.EMPTY, callback, showResultsWindow, consensusNotesOnce.notes, alreadyMadePairs, true);
        }

        if(progressListener.isCanceled()) {
            return;
        }
        // There is nothing to report when no contig or scaffold was made, no read list was saved
        // and the assembler added no documents itself. Then progress is completed and a dialog is
        // shown, unless the run is non-interactive.
        if(numberOfContigs.getValue() == 0 && countSaved == 0 && !hasReferences.get()) {  // no contigs
            progressListener.setProgress(1);
            if(!com.nordedex.geneious.common.privateapi.InteractionMode.isNonInteractive()) {
                Dialogs.showMessageDialog("No Contigs found", "Assembly Results", null, Dialogs.DialogIcon.INFORMATION);
            }
        } else {
            long finalSystemTime = SystemUtilities.milliTime();
            long finalCpuTime = SystemUtilities.getJavaVirtualMachineCpuTime();
            long finalThreadCpuTime = SystemUtilities.getCurrentThreadCpuTime();
            // Passes wall time, thread CPU time and JVM CPU time. buildDurationSummary prints only
            // the wall time and the JVM CPU time.
            String reportInfo = buildDurationSummary(finalSystemTime - initialSystemTime, finalThreadCpuTime - initialThreadCpuTime, finalCpuTime - initialCpuTime);
            // Length totals and assembler report text are added only for a single task, and length
            // totals only when there is no reference option.
            if(singleAssembly) {
                if(!assemblyOptions.hasReferenceOption()) {
                    reportInfo += "<br>" + lengthTotals.summary();
                }
                reportInfo += assemblyReportHtml + "<br>";
            }
            // With a prefix, the report is named after it, e.g. "Run1 " gives "Run1 Report".
            String reportName = baseName.length() > 0 ? baseName + "Report" : "Assembly Report";
            AssemblyReportDocument assemblyReportDocument = new AssemblyReportDocument(Arrays.asList(selectedDocuments), new ArrayList<AnnotatedPluginDocument>(referenceSequenceDocumentSet), singleSequenceReferenceList, referenceCount, assemblyOptions, reportName, reportInfo, sampleResults);
            showAssemblyReport(assemblyOptions, callback, sampleResults, assemblyReportDocument);
        }
        // Collected sample failures are thrown only after every result and the report have been
        // saved.
        if(failedSamplesMessages.length() > 0) {
            throw new DocumentOperationException(failedSamplesMessages.toString());
        }
    }

    /**
     * Stores the notes given on the first setNotes call; later calls do not replace the stored
     * notes.
     */
    private static class NotesOnce {
        private boolean notesSet = false;
        private AnnotatedPluginDocument.DocumentNotes notes = null;
        void setNotes(AnnotatedPluginDocument.DocumentNotes notes) {
            if(notesSet) {
                notes = null;
            } else {
                this.notes = notes;
                notesSet = true;
            }
        }
    }

    /**
     * Builds a contig or scaffold name from baseName, the reference name and a running number, or
     * from the options' title in per-sample and reference modes. Example, de novo, not grouped,
     * with baseName "Run1 " and contigCount 2: the result is "Run1 Contig 3". As the only de novo
     * contig it would be "Run1", and in a single-reference mapping run also "Run1".
     */
    private String buildContigName(SequenceAlignmentDocument contig, boolean isThisTheOnlyContigGeneratedByDeNovoAssembly, String type, String baseName, boolean groupedBySample, String displayName, AssemblyOptions assemblyOptions, boolean multipleReference, boolean denovo, MutableInt contigCount, boolean isScaffoldNotContig) {
        String contigName = baseName;
        // A de novo result with no contig, which is not the only one and not grouped, drops the
        // prefix, so it is named "Contig 3" and not "Run1 Contig 3".
        if(denovo && contig == null && !isThisTheOnlyContigGeneratedByDeNovoAssembly && !groupedBySample) {
            contigName = "";
        }
        // The reference name is empty when there is no contig or the contig has no reference row.
        String referenceName = contig != null && contig.getContigReferenceSequenceIndex() >= 0 ? contig.getSequence(contig.getContigReferenceSequenceIndex()).getName() : "";
        if(!assemblyOptions.isReferenceMode() && !groupedBySample) {
            // With several references, the reference name is inserted before the type, adding a
            // space if the prefix lacks one: "Run1 chr1 Contig".
            if(multipleReference && contig != null && contig.getContigReferenceSequenceIndex() >= 0) {
                if(contigName.length() > 0 && !contigName.endsWith(" ")) {
                    contigName += " ";
                }
                contigName += referenceName + " ";
            }
            contigName += type;
            if(denovo) {
                if(isThisTheOnlyContigGeneratedByDeNovoAssembly) {
                    if(!isScaffoldNotContig && baseName.length() > 0 && contigName.endsWith(" " + type)) {
                        contigName = contigName.substring(0, contigName.length() - 1 - type.length());
                    }
                }
                else {
                    contigName += " " + (contigCount.getValue() + 1);
                }
            }
            else if(contigName.endsWith(" " + type)) {
                contigName = contigName.substring(0, contigName.length() - 1 - type.length());
            }
        }
        else {
            // Per-sample and reference modes start from the options' title for the sample and
            // reference. In sub-folder mode, unless naming follows the sequence list, the name
            // becomes "sample assembled to ref", or just the sample name.
            contigName = assemblyOptions.buildTitle(displayName, referenceName);
            if(assemblyOptions.isSubFolderMode() && !assemblyOptions.isNamedFromSequenceList()) {
                if(referenceName.length() > 0) {
                    contigName = displayName + " assembled to " + referenceName;
                }
                else {
                    contigName = displayName;
                }
            }
            // Unnumbered de novo results get the type and a 1-based number appended, e.g. "S1
            // Contig 2".
            if(denovo && !isThisTheOnlyContigGeneratedByDeNovoAssembly) {
                contigName = contigName + " " + type + " " + (contigCount.getValue() + 1);
            }
        }
        return contigName;
    }

    /**
     * Returns the tasks to run and writes their expected count into numberOfTasks. There are four
     * modes: a lazy one-task-per-read-pair stream, one task per sample group, one task per
     * sequence list (plus one for loose sequences) in reference mode, or else one task for
     * everything.
     */
    private Iterable<AssemblyTask> createAssemblyTasks(final AnnotatedPluginDocument[] selectedDocuments, final AssemblyOptions assemblyOptions, final boolean keepUnused, final boolean keepUsed, final boolean splitByDocument, final boolean requiresContigs,
                                                       final boolean createConsensus, final int maxContigs, final List<AssemblerInput.ReferenceSequence> referenceSequenceList, MutableInt numberOfTasks) throws DocumentOperationException {
        List<AssemblyTask> tasks = new ArrayList<AssemblyTask>();
        // Read-iterator mode: one task per read or read pair. The tasks are made lazily while the
        // caller iterates, and this branch returns before the duplicate-name setting below.
        if(assemblyOptions.usesReadIterator()) {
            final List<AnnotatedPluginDocument> inputDocuments = Arrays.asList(selectedDocuments);
            AssemblerInput assemblerInput = new AssemblerInput(inputDocuments, Collections.<AnnotatedPluginDocument>emptyList(), true);
            int numberOfTasksInt = 0;
            for (AnnotatedPluginDocument inputDocument : inputDocuments) {
                // Pairs count once. A document of 100 reads, all with mates, adds 100 - 100/2 = 50
                // tasks.
                int thisDocumentSequenceCount  = (int) SequenceUtilities.getNumberOfSequences(inputDocument, SequenceDocument.Alphabet.NUCLEOTIDE);
                Integer mateCount = (Integer)inputDocument.getFieldValue(DocumentField.NUCLEOTIDE_SEQUENCES_WITH_MATES_COUNT);
                if(mateCount != null) {
                    thisDocumentSequenceCount -= (mateCount/2);
                }
                numberOfTasksInt += thisDocumentSequenceCount;
            }
            numberOfTasks.setValue(numberOfTasksInt);
            final AssemblerInput.Reads reads = assemblerInput.getReads();
            // next() wraps a checked failure in RuntimeDocumentOperationException, because
            // Iterator.next cannot throw the checked type. The failure surfaces from the for loop
            // in performOperation.
            return new Iterable<AssemblyTask>() {
                public Iterator<AssemblyTask> iterator() {
                    return new Iterator<AssemblyTask>() {
                        public boolean hasNext() {
                            return reads.hasNext();
                        }

                        public AssemblyTask next() {
                            try {
                                return AssemblyTask.create(reads.getNextReadPair(), inputDocuments);
                            } catch (DocumentOperationException e) {
                                throw new RuntimeDocumentOperationException(e);
                            }
                        }
                    };
                }
            };
        }

        // One task per sample group, in the map's iteration order, with the group key as the
        // sample name.
        if(assemblyOptions.isGroupedBySample()) {
            Map<String, List<AnnotatedPluginDocument>> groups = assemblyOptions.getSampleGroups();
            for (Map.Entry<String, List<AnnotatedPluginDocument>> entry : groups.entrySet()) {
                tasks.add(AssemblyTask.create(assemblyOptions, createConsensus, maxContigs, entry.getKey(), entry.getValue()));
            }
        }
        else if(assemblyOptions.isReferenceMode()) {
            Set<AnnotatedPluginDocument> referenceDocuments = new HashSet<AnnotatedPluginDocument>();
            for (AssemblerInput.ReferenceSequence refenceSequence : referenceSequenceList) {
                referenceDocuments.add(refenceSequence.getSourceAnnotatedPluginDocument());
            }

            List<AnnotatedPluginDocument> nonSequenceListDocuments = new ArrayList<AnnotatedPluginDocument>();
            for (AnnotatedPluginDocument selectedDocument : selectedDocuments) {
                if(!referenceDocuments.contains(selectedDocument)) {
                    List<AnnotatedPluginDocument> docs = new ArrayList<AnnotatedPluginDocument>(referenceDocuments);
                    if(SequenceListDocument.class.isAssignableFrom(selectedDocument.getDocumentClass())){
                        if(!docs.contains(selectedDocument)) {
                            docs.add(selectedDocument);
                        }
                        AssemblyTask task = AssemblyTask.create(selectedDocument.getName(), docs, assemblyOptions, keepUnused, keepUsed, splitByDocument, requiresContigs, createConsensus, maxContigs, referenceSequenceList, assemblyOptions.getSampleFraction());
                        tasks.add(task);
                    }
                    else {
                        nonSequenceListDocuments.add(selectedDocument);
                    }
                }
            }
            // Any selected documents that are neither references nor sequence lists are assembled
            // together, with the references, in one task named "Sequences not in a list".
            if(!nonSequenceListDocuments.isEmpty()) {
                nonSequenceListDocuments.addAll(referenceDocuments);
                AssemblyTask task = AssemblyTask.create("Sequences not in a list", nonSequenceListDocuments, assemblyOptions, keepUnused, keepUsed, splitByDocument, requiresContigs, createConsensus, maxContigs, referenceSequenceList, assemblyOptions.getSampleFraction());
                tasks.add(task);
            }
        }
        else {
            // All documents go into one task with no sample name, so displayName is null in
            // performOperation.
            tasks.add(AssemblyTask.create(null, Arrays.asList(selectedDocuments), assemblyOptions,
                    keepUnused, keepUsed, splitByDocument, requiresContigs, createConsensus, maxContigs, referenceSequenceList,
                    assemblyOptions.getSampleFraction()));
        }
        // Duplicate reference names are allowed only if the assembler supports them and there is a
        // reference option.
        if(assemblyOptions.hasReferenceOption() && assemblyOptions.getAssembler().supportsReferenceSequencesWithDuplicateNames()) {
            for (AssemblyTask task : tasks) {
                task.getAssemblerInput().setAllowDuplicateReferenceSequenceNames(true);
            }
        }
        numberOfTasks.setValue(tasks.size());
        return tasks;
    }

    private SequenceListOnDisk.Builder newSequenceBuilder() throws DocumentOperationException {
        return new SequenceListOnDisk.Builder(false, SequenceDocument.Alphabet.NUCLEOTIDE, false);
    }

    /**
     * Picks the references whose source is exactly this document, compared by identity and not by
     * equals.
     */
    private List<AssemblerInput.ReferenceSequence> referenceSequencesFor(AnnotatedPluginDocument doc, List<AssemblerInput.ReferenceSequence> referenceSequences) {
        List<AssemblerInput.ReferenceSequence> intersection = new ArrayList<AssemblerInput.ReferenceSequence>();
        for (AssemblerInput.ReferenceSequence referenceSequence : referenceSequences) {
            if(referenceSequence.getSourceAnnotatedPluginDocument() == doc) {
                intersection.add(referenceSequence);
            }
        }
        return intersection;
    }

    /**
     * The assembler's short name is added to the progress title unless it is "Geneious".
     */
    private void setProgressTitle(ProgressListener progressListener, AssemblyOptions assemblyOptions) {
        String title = assemblyOptions.getBaseTitle();
        String assemblerName = assemblyOptions.getAssembler().getShortName();
        if(!"Geneious".equals(assemblerName)) {
            title += " - " + assemblerName;
        }
        progressListener.setTitle(title);
    }

    private String buildDurationSummary(long systemTime, long cpuTime, long jvmCpu) {
        StringBuilder reportInfo = new StringBuilder();
        reportInfo.append("Assembly Duration: ").append(formatDuration(systemTime)).append(" (").append(formatDuration(jvmCpu)).append(" CPU time)<br>");
        return reportInfo.toString();
    }

    /**
     * Examples: 500 ms gives "0.500 seconds"; 45230 ms gives "45.23 seconds"; 125000 ms gives "2
     * minutes and 5 seconds"; 3720000 ms gives 62 minutes, "1 hour and 2 minutes". Seconds and
     * minutes are truncated, not rounded.
     */
    private static String formatDuration(long milliSeconds) {
        if(milliSeconds < 1000) {
            return String.format("%1.3f seconds", milliSeconds/1000.0);
        }
        if(milliSeconds < 60 * 1000) {
            return String.format("%1.2f seconds", milliSeconds/1000.0);
        }
        if(milliSeconds < 60 * 60 * 1000) {
            long seconds = milliSeconds/1000;
            return String.format("%d minute%s and %d second%s", seconds/60, pluralSuffix(seconds/60), seconds%60, pluralSuffix(seconds%60));
        }
        long minutes = milliSeconds/1000/60;
        return String.format("%d hour%s and %d minute%s", minutes/60, pluralSuffix(minutes/60), minutes%60, pluralSuffix(minutes%60));
    }

    private static String pluralSuffix(long n) {
        return n == 1 ? "" : "s";
    }

    /**
     * Enforces what the assembler declared. ConsensusOnly needs a consensus and no contig.
     * ContigsOnly needs a contig and no consensus. ContigsAndConsensus always needs a consensus,
     * and needs a contig only when contigs were requested. Any mismatch throws
     * IllegalArgumentException from within the callback.
     */
    private void checkContigOutputSupport(SequenceAlignmentDocument contig, NucleotideSequenceDocument consensusSequence, AssemblyOptions assemblyOptions, boolean generateContigsInput) {
        Assembler.ContigOutputSupport contigOutputSupport = assemblyOptions.getAssembler().getContigOutputSupport();
        if(contigOutputSupport == Assembler.ContigOutputSupport.ConsensusOnly) {
            if(contig != null) {
                throw new IllegalArgumentException("Assembly algorithm return Assembler.ContigOutputSupport.ConsensusOnly from getContigOutputSupport() yet it generated a contig");
            }
            else if(consensusSequence == null) {
                throw new IllegalArgumentException("Assembly algorithm return Assembler.ContigOutputSupport.ConsensusOnly from getContigOutputSupport() yet it didn't generate a consensus sequence");
            }
        }
        if(contigOutputSupport == Assembler.ContigOutputSupport.ContigsOnly) {
            if(contig == null) {
                throw new IllegalArgumentException("Assembly algorithm return Assembler.ContigOutputSupport.ContigsOnly from getContigOutputSupport() yet it didn't generate a contig");
            }
            else if(consensusSequence != null) {
                throw new IllegalArgumentException("Assembly algorithm return Assembler.ContigOutputSupport.ContigsOnly from getContigOutputSupport() yet it generated a consensus sequence");
            }
        }
        if(contigOutputSupport == Assembler.ContigOutputSupport.ContigsAndConsensus) {
            if(contig == null && generateContigsInput) {
                throw new IllegalArgumentException("Assembly algorithm return Assembler.ContigOutputSupport.ContigsAndConsensus from getContigOutputSupport() yet it didn't generate a contig");
            }
            else if(consensusSequence == null) {
                throw new IllegalArgumentException("Assembly algorithm return Assembler.ContigOutputSupport.ContigsAndConsensus from getContigOutputSupport() yet it didn't generate a consensus sequence");
            }
        }
    }

    /**
     * The reference row is skipped. A contig holding only a reference, or nothing at all, counts
     * as all graphs.
     */
    private static boolean allReadsAreGraphs(SequenceAlignmentDocument contig) {
        for(int i = 0; i < contig.getNumberOfSequences(); i++) {
            if(i != contig.getContigReferenceSequenceIndex()) {
                if(!(contig.getSequence(i) instanceof NucleotideGraphSequenceDocument)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Picks the result items that no contig references, provided their sequence counts add up to the number of
     * reads not mapped to a contig.
     * @param contigDocs saved contig documents
     * @param assemblyResultItems result items
     * @param assembledSequenceCount number of reads not mapped to a contig, or -1 if unknown
     * @return the unreferenced result items, or an empty list if they cannot be determined
     */
    private List<ResultItem> selectUnreferencedItems(List<AnnotatedPluginDocument> contigDocs, List<ResultItem> assemblyResultItems, int assembledSequenceCount) {
        // Collects the result items that no saved contig refers to, and keeps them only if their
        // sequence counts add up exactly to the number of reads left out.
        List<ResultItem> result = new ArrayList<ResultItem>();
        // -1 means the count is unknown (consensus-only assembler).
        if(assembledSequenceCount == -1) {
            return Collections.emptyList();
        }
        List<ResultItem> resultItems = new ArrayList<ResultItem>();
        //transform result items for alignments to result items for individual sequences
        for (ResultItem resultItem : assemblyResultItems) {
            // An alignment item is expanded into its per-sequence items, but only when their
            // number matches the alignment's read count excluding any reference row. A mismatch,
            // or a URN that does not resolve to an alignment, gives up with an empty list.
            if(resultItem instanceof AlignmentResultItem) { 
                AlignmentResultItem alignmentResultItem = (AlignmentResultItem) resultItem;
                URN urn = resultItem.getUrn();
                PluginDocument pluginDocument = DocumentUtilities.getDocumentByURN(urn).getDocumentOrNull();
                if(!(pluginDocument instanceof SequenceAlignmentDocument)) {
                    return Collections.emptyList();
                }
                SequenceAlignmentDocument alignmentDoc = (SequenceAlignmentDocument) pluginDocument;

                int sequenceCount = alignmentDoc.getNumberOfSequences() - (alignmentDoc.getContigReferenceSequenceIndex() == -1 ? 0 : 1);
                int ambiguousGenerated = alignmentResultItem.getItems().size();
                if(sequenceCount == ambiguousGenerated) {
                    resultItems.addAll(alignmentResultItem.getItems());
                }
                else {
                    return Collections.emptyList();//cannot resolve so just return an empty list
                }
            }
            else {
                resultItems.add(resultItem);
            }
        }

        int expectedCount = 0;
        for (ResultItem resultItem : resultItems) {
            boolean referenced = false;
            URN urn = resultItem.getUrn();
            // A per-sequence item with an index is resolved to the document that row of the
            // alignment refers to. If that cannot be found, the whole selection gives up.
            if(resultItem instanceof IndexedResultItem) {
                int index = ((IndexedResultItem)resultItem).getIndex();
                if(index != -1) {
                    urn = getReferencedDocumentUrn(urn, index);
                }
            }
            if(urn == null) {
                return Collections.emptyList();//cannot resolve
            }
            // An item counts as referenced if any saved contig lists its URN among its referenced
            // documents.
            for (AnnotatedPluginDocument contigDoc : contigDocs) {
                referenced |= contigDoc.getReferencedDocuments().contains(urn);
            }
            if(!referenced && !resultItem.isExcluded()) {
                result.add(resultItem);
                expectedCount += resultItem.getSequenceCount();
            }
        }
        // Example: 60 reads were left out, and the unreferenced, non-excluded items hold 40 + 20
        // sequences, so the list is returned. A total of 59 or 61 gives an empty list.
        return expectedCount == assembledSequenceCount ? result : Collections.<ResultItem>emptyList();
    }

    /**
     * Returns the URN of the document referenced by row index of the alignment at urn, or null
     * when the urn does not resolve to an alignment or that row has no referenced document.
     */
    private URN getReferencedDocumentUrn(URN urn, int index) {
        PluginDocument pluginDocument = DocumentUtilities.getDocumentByURN(urn).getDocumentOrNull();
        if(pluginDocument instanceof SequenceAlignmentDocument) {
            SequenceAlignmentDocument doc = (SequenceAlignmentDocument) pluginDocument;
            AnnotatedPluginDocument annotatedReferencedDocument = doc.getReferencedDocument(index);
            if(annotatedReferencedDocument != null) {
                return annotatedReferencedDocument.getURN();
            }
        }
        return null;
    }

    /**
     * Builds the accumulated sequences into one list document, copies the first contig's notes
     * onto it, saves it and returns the saved document, or returns null when the builder produced
     * nothing. Progress is split 80/20 between building and saving.
     */
    private AnnotatedPluginDocument saveConsensusDocument(SequenceListBuilder consensusListBuilder, String baseName, ProgressListener progressListener, OperationCallback callback, boolean showResultsWindow, AnnotatedPluginDocument.DocumentNotes documentNotes, boolean alreadyMadePairs, boolean forScaffolds) throws DocumentOperationException {
        int numSequences = consensusListBuilder.getNumberOfSequences();
        // Example with baseName "Run1 ": one sequence gives "Run1 Consensus", several give "Run1
        // Consensus Sequences". For consensus-only assemblers the names are "Run1 Contig"/"Run1
        // Contigs" or "Run1 Scaffold"/"Run1 Scaffolds".
        String newName = baseName + "Consensus" + (numSequences == 1 ? "" : " Sequences");
        if(alreadyMadePairs) {
            newName = baseName + (forScaffolds ? "Scaffold" : "Contig") + (numSequences == 1 ? "" : "s");
        }
        CompositeProgressListener progressListeners = new CompositeProgressListener(progressListener, 0.8, 0.2);
        progressListeners.beginSubtask();
        List<AnnotatedPluginDocument> consensusDocuments = consensusListBuilder.buildDocuments(false, "Consensus sequences",
                SequenceListBuilder.ListSettings.defaults(), null, progressListeners, newName);
        if (consensusDocuments.isEmpty()) {
            return null;
        }
        AnnotatedPluginDocument docToAdd = consensusDocuments.get(0);
        if(documentNotes != null) {
            DocumentNoteUtilities.addNotesTo(docToAdd, documentNotes.getAllNotes());
        }

        progressListeners.beginSubtask();
        return callback.addDocument(docToAdd, showResultsWindow, progressListeners);
    }

    /**
     * Saves the buffered unused reads as one list and appends the saved document to the given
     * list, whose last element performOperation reads. Returns false when nothing is buffered,
     * which the callers use to count saved documents.
     */
    private boolean saveUnusedReads(List<AnnotatedPluginDocument> unusedReadDocPairs, String baseForName,
                                    AtomicReference<SequenceListOnDisk.Builder> unusedReadDocPairsBuilder,
                                    ProgressListener progressListener, OperationCallback callback, boolean pairReads, boolean usesMatePairs) throws DocumentOperationException {
        if(unusedReadDocPairsBuilder.get().getNumberOfSequences() == 0) {
            return false;
        }
        CompositeProgressListener saveProgress = new CompositeProgressListener(progressListener, 2);
        AnnotatedPluginDocument unusedDoc = toAnnotatedDocument(unusedReadDocPairsBuilder, saveProgress);
        // With mate pairs in use, the name is "Unused Reads (Paired)" for the pairs builder and
        // "Unused Reads (Unpaired)" for singles; otherwise it is plain "Unused Reads" after the
        // prefix.
        String unusedReadsName = baseForName + "Unused Reads";
        if(usesMatePairs) {
            if(pairReads) {
                unusedReadsName += " (Paired)";
            }
            else {
                unusedReadsName += " (Unpaired)";
            }
        }
        unusedDoc.setName(unusedReadsName);
        // Cancellation is checked after the list is built but before it is saved, so a cancelled
        // run leaves no partial read list.
        if(progressListener.isCanceled()) {
            throw new DocumentOperationException.Canceled();
        }
        saveProgress.beginNextSubtask();
        unusedReadDocPairs.add(callback.addDocument(unusedDoc, true, saveProgress));
        return true;
    }

    /**
     * Same flow as saveUnusedReads, for used reads, with the fixed name "Used Reads" after the
     * prefix and nothing recorded for the caller.
     */
    private boolean saveUsedReads(String baseForName, AtomicReference<SequenceListOnDisk.Builder> usedReadsBuilder, ProgressListener progressListener, OperationCallback callback, boolean pairReads, boolean usesMatePairs) throws DocumentOperationException {
        if(usedReadsBuilder.get().getNumberOfSequences() == 0) {
            return false;
        }
        CompositeProgressListener saveProgress = new CompositeProgressListener(progressListener, 2);
        AnnotatedPluginDocument usedDoc = toAnnotatedDocument(usedReadsBuilder, saveProgress);
        String unusedReadsName = baseForName + "Used Reads";

        usedDoc.setName(unusedReadsName);
        if(progressListener.isCanceled()) {
            throw new DocumentOperationException.Canceled();
        }
        saveProgress.beginNextSubtask();
        callback.addDocument(usedDoc, true, saveProgress);
        return true;
    }

    /**
     * Turns the builder's reads into a list document and replaces the builder with an empty one.
     * This reset is what keeps the saves after the loop from writing reads that a task has already
     * saved.
     */
    private AnnotatedPluginDocument toAnnotatedDocument(AtomicReference<SequenceListOnDisk.Builder> sequenceListBuilder, ProgressListener progressListener) throws DocumentOperationException {
        CompositeProgressListener progressUpdater = new CompositeProgressListener(progressListener, 2);
        DefaultSequenceListDocument sequenceListDocument = sequenceListBuilder.get().toSequenceListDocument(progressUpdater);
        sequenceListBuilder.set(newSequenceBuilder());
        progressUpdater.beginNextSubtask();
        return DocumentUtilities.createAnnotatedPluginDocument(sequenceListDocument, progressUpdater);
    }

    /**
     * Wraps the contig as a document, sets its name, description and sample name, links it to the
     * task's reference documents and saves it through the callback, returning the saved document.
     */
    private AnnotatedPluginDocument saveContigDocument(SequenceAlignmentDocument contig, ProgressListener progressListener, String name, String description, OperationCallback callback, boolean showResults, String sampleName, List<AnnotatedPluginDocument> linkedReferenceSequences) throws DocumentOperationException {
        CompositeProgressListener contigSpecificProgressListener = new CompositeProgressListener(progressListener, 2);
        contigSpecificProgressListener.beginSubtask();
        AnnotatedPluginDocument contigDoc = DocumentUtilities.createAnnotatedPluginDocument(contig, contigSpecificProgressListener);
        // Cancellation is checked right after creating the document, so a cancelled run saves no
        // contig that has no name.
        if(contigSpecificProgressListener.isCanceled()) {
            throw new DocumentOperationException.Canceled();
        }
        contigDoc.getDocument();
        contigSpecificProgressListener.beginSubtask();
        contigDoc.setName(name);
        if(description != null) {
            contigDoc.setFieldValue(DocumentField.DESCRIPTION_FIELD, description);
        }
        contigDoc.setFieldValue(DocumentField.SAMPLE_NAME_FIELD, sampleName);
        DocumentLinker.link(contigDoc, linkedReferenceSequences);
        return callback.addDocument(contigDoc, showResults, contigSpecificProgressListener);
    }

    /**
     * Finds the one document that stands for the whole run: it requires exactly one sample result,
     * and then takes its only document. If that result has no documents, it falls back to the
     * contig item, then the consensus item. Anything else gives null.
     */
    private static AnnotatedPluginDocument findSingleResultDocument(Map<String, AssemblyResult> sampleResults) {
        if(sampleResults.size() == 1) {
            AssemblyResult singleResult = sampleResults.values().iterator().next();
            List<AnnotatedPluginDocument> docs = singleResult.documents;
            if(docs.size() == 1) {
                return docs.get(0);
            }
            else if(docs.size() == 0) {
                if(singleResult.contigItem != null && singleResult.contigItem.getUrn() != null) {
                    return DocumentUtilities.getDocumentByURN(singleResult.contigItem.getUrn());
                }
                else if(singleResult.consensusItem != null && singleResult.consensusItem.getUrn() != null) {
                    return DocumentUtilities.getDocumentByURN(singleResult.consensusItem.getUrn());
                }
            }
        }
        return null;
    }

    /**
     * When results are shown, the report is saved as a document. Otherwise a non-modal report
     * dialog appears in an interactive client when there is no single result document or the
     * report has no content.
     */
    private static void showAssemblyReport(AssemblyOptions assemblyOptions, OperationCallback callback, Map<String, AssemblyResult> sampleResults, AssemblyReportDocument assemblyReportDocument) throws DocumentOperationException {
        if(assemblyOptions.showResults()) {
            callback.addDocument(DocumentUtilities.createAnnotatedPluginDocument(assemblyReportDocument), false, ProgressListener.EMPTY);
        }
        else {
            AnnotatedPluginDocument singleResultDocument = findSingleResultDocument(sampleResults);
            if(singleResultDocument == null || !assemblyReportDocument.hasContent()) {
                if(Geneious.isClient() && !com.nordedex.geneious.common.privateapi.InteractionMode.isNonInteractive()) {
                    Dialogs.DialogOptions options = new Dialogs.DialogOptions(new String[] { "Close" }, "Assembly Report", null);
                    options.setModal(false);
                    Dialogs.showDialog(options, AssemblyReportDocumentViewerFactory.createViewer(assemblyReportDocument, true));
                }
            }
        }
    }

    /**
     * Returns null when no assemblers are installed; performOperation checks the same condition
     * and shows its message.
     */
    public Options getOptions(DocumentOperationInput documentOperationInput) throws DocumentOperationException {
        if(PluginUtilities.getAssemblers().isEmpty()) {
            return null;
        }
        AnnotatedPluginDocument[] documents = documentOperationInput.getInputDocumentsArray();
        return new AssemblyOptions(assemblyType, documents, anyDocumentHasChromatograms(documents), documentOperationInput.getLocationOptions(), documentOperationInput.getResultsLocation());
    }

    /**
     * Used for preferences, so no documents and no results location are passed in.
     */
    public Options getGeneralOptions() throws DocumentOperationException {
        //when we are showing preferences
        return new AssemblyOptions(assemblyType, new AnnotatedPluginDocument[0], false, null, null);
    }

    /**
     * Looks for chromatogram data in at most the first 100 documents. Sequence lists and
     * alignments with 10000 or more nucleotide sequences are not opened; for smaller lists only
     * the first 1000 sequences are checked, while smaller alignments are checked in full.
     */
    private static boolean anyDocumentHasChromatograms(AnnotatedPluginDocument ... selectedDocuments) throws DocumentOperationException {
        for (int i = 0; i < Math.min(maxDocumentsToCheck,selectedDocuments.length); i++) {
            AnnotatedPluginDocument selectedDocument = selectedDocuments[i];
            if(NucleotideGraph.class.isAssignableFrom(selectedDocument.getDocumentClass())) {
                if(graphHasChromatograms((com.nordedex.geneious.publicapi.documents.sequence.NucleotideGraph) selectedDocument.getDocument())) {
                    return true;
                }
            }
            else if(DocumentType.isSequenceList(selectedDocument)) { //for sequence lists check the first sequences for chromatograms
                if(AssemblerInput.getNumberOfNucleotideSequences(selectedDocument) < 10000) {
                    SequenceListDocument sequenceListDocument = (SequenceListDocument) selectedDocument.getDocument();
                    List<NucleotideSequenceDocument> nucleotideSequences = sequenceListDocument.getNucleotideSequences();
                    for (int j = 0; j < Math.min(1000,nucleotideSequences.size()); j++) {
                        if(sequenceHasChromatograms(nucleotideSequences.get(j))) {
                            return true;
                        }
                    }
                }
            }
            else if(DocumentType.isAlignment(selectedDocument)) {
                if(AssemblerInput.getNumberOfNucleotideSequences(selectedDocument) < 10000) {
                    SequenceAlignmentDocument alignment = (SequenceAlignmentDocument) selectedDocument.getDocument();
                    for (SequenceDocument sequence : alignment.getSequences()) {
                        if(sequenceHasChromatograms(sequence)) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    private static boolean sequenceHasChromatograms(SequenceDocument sequence) {
        return sequence instanceof NucleotideGraph && graphHasChromatograms((NucleotideGraph) sequence);
    }

    /**
     * True if any of value indices 0 to 3 has chromatogram values.
     */
    private static boolean graphHasChromatograms(NucleotideGraph selectedDocument) {
        return selectedDocument.hasChromatogramValues(0) || selectedDocument.hasChromatogramValues(1) || selectedDocument.hasChromatogramValues(2) || selectedDocument.hasChromatogramValues(3);
    }

    public boolean loadDocumentsBeforeShowingOptions() {
        return false;
    }

    /**
     * Unselects the selected documents when the given time is at least ten seconds, except when running a test,
     * headless or non-interactively.
     * @param totalTimeInMilliseconds time in milliseconds
     */
    public void unselectAfterLongRun(long totalTimeInMilliseconds) {
        // Tests, non-interactive runs and headless runs never change the document selection.
        if(TestGeneious.isRunningTest()) {
            return;
        }
        if(com.nordedex.geneious.common.privateapi.InteractionMode.isNonInteractive()) {
            return;
        }
        if(Geneious.isHeadless()) {
            return;
        }
        final long tenSeconds = 1000 * 10;
        if(totalTimeInMilliseconds < tenSeconds) {
            return;
        }
        // Unselecting runs on the UI thread, and this call waits until it has finished.
        ThreadUtilities.invokeNowOrWait(new Runnable() {
            public void run() {
                DocumentUtilities.unselectDocuments();
            }
        });
    }

    /**
     * With no assemblers installed this returns true, so the operation can still run locally and
     * show its "no assembler" message. Otherwise at least one assembler must support local runs.
     */
    @Override
    public boolean canRunOnLocalGeneious() {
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

    /**
     * Server runs need at least one installed assembler that supports them; with none installed
     * this is false.
     */
    @Override
    public boolean canRunOnGeneiousServer() {
        for (Assembler assembler : PluginUtilities.getAssemblers()) {
            if(assembler.canRunOnGeneiousServer()) {
                return true;
            }
        }
        return false;
    }
}
