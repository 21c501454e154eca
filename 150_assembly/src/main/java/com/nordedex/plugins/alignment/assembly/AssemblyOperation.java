/*
 * Runs sequence assembly as a document operation. It reads the chosen options, optionally trims
 * the input, splits the input into one or more assembly tasks and hands each task to the selected
 * assembler plugin. The assembler reports back through a callback that names and saves contigs,
 * feeds consensus sequences into a shared builder, and streams used and unused reads into on-disk
 * list builders; these are flushed into documents after each task and again at the end. Each
 * task's contigs, input items and counts become an AssemblyResult keyed by task name, and these
 * feed an AssemblyReportDocument that is then saved or shown.
 */
package com.nordedex.plugins.alignment.assembly;

import com.nordedex.geneious.common.consensusSequence.ConsensusGenerator;
import com.nordedex.geneious.common.consensusSequence.ConsensusOptions;
import com.nordedex.geneious.common.BuildMode;
import com.nordedex.geneious.common.privateapi.RuntimeSettings;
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
import com.nordedex.geneious.publicapi.plugin.Icons;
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
import com.nordedex.utilities.IntHolder;

import java.util.ArrayList;
import java.util.Arrays;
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

import unnamed.yUNoOb;

/**
 * One instance exists per AssemblyType, and that type decides the menu text, icons, help text and
 * unique id of the instance.
 */
public class AssemblyOperation extends DocumentOperation {

    /**
     * Each constant fixes the menu label, toolbar label, id suffix, tooltip, whether a reference
     * option is shown, its icons and its menu position. DENOVO and REFERENCE are placed in the
     * align/assemble submenu, while OLD keeps plain action options.
     */
    public static enum AssemblyType {
        DENOVO("De Novo Assemble...", "De Novo", "_Denovo", "Assemble reads without a reference sequence",
                false, IconUtilities.getIcons("denovo16.png", "denovo24.png"), 0.213),
        REFERENCE("Map to Reference...", "Map to Reference", "_Reference", "Map reads to a reference sequence",
                false, IconUtilities.getIcons("mappingAlignment16.png", "mappingAlignment24.png"), 0.212),
        OLD("Assembly...", "Assembly", "", "Assemble a contig from sequences or contigs", true,
                IconUtilities.getIcons("assembly16.png", "assembly24.png"), 0.23);

        final String menuName;
        final String toolbarName;
        final String preferenceSuffix;  // appended to the operation's unique id
        final String description;
        /**
         * Only OLD sets this to true.
         */
        final boolean showReferenceOption;
        private final Icons icons;

        /**
         * Ordering value passed to both setInPopupMenu and setInMainToolbar in getActionOptions.
         */
        private double menuPosition;

        private AssemblyType(String menuName, String toolbarName, String preferenceSuffix, String description, boolean showReferenceOption, Icons icons, double menuPosition) {
            this.menuName = menuName;
            this.toolbarName = toolbarName;
            this.preferenceSuffix = preferenceSuffix;
            this.description = description;
            this.showReferenceOption = showReferenceOption;
            this.menuPosition = menuPosition;
            this.icons = icons;
        }
    }

    private AssemblyType assemblyType;
    static final String TRIM_OPTIONS = "trimOptions";
    public static final String REFERENCE_SEQUENCE_NAME = "referenceSequenceName";

    public AssemblyOperation(AssemblyType assemblyType) {
        this.assemblyType = assemblyType;
    }



    /**
     * For every type except OLD, the action is put in the popup menu, kept off the main toolbar
     * but still given a position there, given a toolbar label, and then wrapped as a child of the
     * align/assemble submenu. OLD returns the bare options built on the first line.
     */
    public GeneiousActionOptions getActionOptions() {
        GeneiousActionOptions actionOptions = new GeneiousActionOptions(assemblyType.menuName, assemblyType.description, assemblyType.icons).setProOnly(false);
        if (assemblyType != AssemblyType.OLD) {
            actionOptions.
                    setInPopupMenu(true, assemblyType.menuPosition).
                    setInMainToolbar(false, assemblyType.menuPosition).
                    setToolbarName(assemblyType.toolbarName);
            actionOptions = GeneiousActionOptions.createSubmenuActionOptions(GeneiousActionOptions.ALIGN_ASSEMBLE_MENU_ACTION_OPTIONS, actionOptions);
        }
        return actionOptions;
    }

    /**
     * REFERENCE gets its own hint that asks for a reference sequence, and DENOVO and OLD share the
     * other text. Any other type would produce an empty html body.
     */
    public String getHelp() {
        StringBuilder builder = new StringBuilder("<html>");
        if(assemblyType == AssemblyType.OLD || assemblyType == AssemblyType.DENOVO) {
            builder.append("Select two or more sequences to assemble them.<br>");
            builder.append("Select any mixture of contigs and/or sequences to assemble together.");
        }
        else if(assemblyType == AssemblyType.REFERENCE) {
            builder.append("Select two or more sequences and a reference sequence to map to the reference.");
        }
        builder.append("</html>");
        return builder.toString();
    }

    /**
     * Appending the suffix gives each type its own id, so the types keep separate stored
     * preferences. OLD's empty suffix leaves the base id unchanged.
     */
    public String getUniqueId() {
        return "com.nordedex.plugins.alignment.AssemblyOperation" + assemblyType.preferenceSuffix;
    }
    /**
     * Accepts two or more nucleotide sequence documents, with no upper limit.
     */
    public DocumentSelectionSignature[] getSelectionSignatures() {
        return new DocumentSelectionSignature[]{DocumentSelectionSignature.forNucleotideSequences(2, Integer.MAX_VALUE, true)};
    }

    /**
     * Documents are not loaded before the operation runs; the code loads what it needs on demand,
     * for example through getDocument calls during the chromatogram check and the metadata merge.
     */
    public boolean loadDocumentsBeforeRunningOperation() {
        return false;
    }
    
    public double getFractionOfTimeToSaveResults() {
        return 0;
    }

    /**
     * Drives the whole run in this order: validation, optional trimming, task building, one
     * assembler call per task, flushing read and consensus documents, and finally the report. A
     * cancel check returns early without a report, and any documents already added through the
     * callback stay in place.
     */
    public void performOperation(AnnotatedPluginDocument[] documents, ProgressListener progressListener, Options options, final SequenceSelection selection,
                                 OperationCallback callback) throws DocumentOperationException {
        // With no assembler plugin installed, the user sees a message and the method returns
        // without throwing and without results.
        if(PluginUtilities.getAssemblers().isEmpty()) {
            Dialogs.showMessageDialog("<html><b>There are no Assembler Plugins installed</b><br><br>" +
                    "To install plugins go to Plugins in the Tools menu.</html>", "No Assembler Plugins Installed");
            return;
        }
        // Wall-clock time, whole-JVM CPU time and this thread's CPU time are captured before any
        // work, so the report can show the differences at the end.
        long start = SystemUtilities.currentTimeMillis();
        long startCpuTime = SystemUtilities.getJavaVirtualMachineCpuTime();
        long threadCpuTimeStart = SystemUtilities.getCurrentThreadCpuTime();


        progressListener.setMessage("Preparing documents for assembly");
        progressListener.setIndeterminateProgress();

        // getOptions always builds AssemblyOptions, so this cast holds for options made by this
        // operation. prepareForAssembly is called before any option values are read below.
        AssemblyOptions assemblyOptions = (AssemblyOptions)options;
        setProgressTitle(progressListener, assemblyOptions);
        assemblyOptions.prepareForAssembly();

        // With multiple result locations, results go into a sub-folder named after the prefix.
        // namePrefix is then set to empty, so the prefix is not repeated inside every document
        // name.
        final boolean multipleLocations = assemblyOptions.isMultipleLocations();
        if(multipleLocations) {
            try {
                callback.setSubFolder(assemblyOptions.getNamePrefix());
            } catch (DatabaseServiceException e) {
                throw new DocumentOperationException("Can't create results sub-folder");
            }
        }
        final String namePrefix = multipleLocations ? "" : assemblyOptions.getNamePrefix(); 

        // A reference assembly with no reference sequence chosen is refused before any trimming or
        // assembly work starts.
        if(assemblyOptions.isReferenceAssembly() && !assemblyOptions.hasReferenceSequence()) {
            throw new DocumentOperationException("To perform a reference sequence assembly, you need to " +
                    "select both the reads and the " +
                    "reference sequence in the document table before choosing assembly.");
        }
        final boolean splitByList = assemblyOptions.isSplitByList();

        TrimOptionsForAssembly trimOptions = assemblyOptions.getTrimOptions();
        // Trimming runs only when trim options exist and the method is neither UseExisting nor
        // None without additional trimming. When it runs, trimming takes the first weighted part
        // of the progress, and progressListener is replaced by the second subtask. All later
        // progress reporting and cancel checks therefore go through that subtask.
        boolean skipTrimming =  trimOptions == null || trimOptions.getMethod() == TrimOptionsForAssembly.Method.UseExisting ||
                                    (trimOptions.getMethod() == TrimOptionsForAssembly.Method.None && !assemblyOptions.hasAdditionalTrimming());
        if(!skipTrimming) {
            CompositeProgressListener assemblyProgress = new CompositeProgressListener(progressListener, 10, 90);
            assemblyProgress.beginSubtask("Trimming");
            DocumentTrimmer.trim(documents, assemblyOptions.getReferenceSequences(), trimOptions, assemblyProgress);
            assemblyProgress.beginSubtask();
            progressListener = assemblyProgress;
        }
        // Counts the nucleotide sequences across all input documents. largeInput holds only for at
        // least 250 reads when the count differs from the number of documents, meaning some
        // documents carry several sequences. For example, 300 single-sequence documents give 300
        // == 300 and are not large, while two lists holding 300 reads are. largeInput later turns
        // off the unused-read selection pass.
        long readCount = AssemblerInput.getNumberOfNucleotideSequences(Arrays.asList(documents));
        final boolean largeInput = readCount >= 250 && readCount != documents.length;
        // Counts contigs across all tasks. A final value of zero, with no read documents saved
        // either, leads to the "No Contigs found" message instead of a report.
        final IntHolder contigNumber = new IntHolder(0);
        AssemblyStatistics assemblyStatistics = new AssemblyStatistics();
        final StringBuilder assemblyText = new StringBuilder();

        // When there are several references, contig names include the name of the reference each
        // contig was mapped to.
        final boolean hasMultipleRefSeqs = assemblyOptions.isReferenceAssembly() && assemblyOptions.getReferenceSequences().size() > 1;

        List<AnnotatedPluginDocument> refSeqDocs = new ArrayList<AnnotatedPluginDocument>();
        // refSeqDocSet keeps every distinct source document of the references in first-seen order.
        // refSeqDocs gets the first reference's document when there are several references, or the
        // single reference's document only when it holds exactly one nucleotide sequence. Both,
        // together with the original reference count, go to the report.
        Set<AnnotatedPluginDocument> refSeqDocSet = new LinkedHashSet<AnnotatedPluginDocument>();
        int originalRefSeqCount = 0;
        if (assemblyOptions.isReferenceAssembly()) {
            List<AssemblerInput.ReferenceSequence> referenceSequences = assemblyOptions.getReferenceSequences();
            originalRefSeqCount = referenceSequences.size();
            for (AssemblerInput.ReferenceSequence referenceSequence : referenceSequences) {
                refSeqDocSet.add(referenceSequence.getSourceAnnotatedPluginDocument());
            }
            if (referenceSequences.size() > 1) {
                refSeqDocs.add(referenceSequences.get(0).getSourceAnnotatedPluginDocument());
            } else {
                // Leave reference sequence document in place
                AnnotatedPluginDocument annotatedPluginDocument = referenceSequences.get(0).getSourceAnnotatedPluginDocument();
                if (AssemblerInput.getNumberOfNucleotideSequences(annotatedPluginDocument) == 1) {
                    refSeqDocs.add(annotatedPluginDocument);
                }
            }
        }

        // The builders sit in AtomicReferences because buildReadsDocument swaps in a fresh builder
        // after each flush. The callback, which captures these final references, therefore always
        // writes into the current builder.
        final AtomicReference<SequenceListOnDisk.Builder> pairedUnusedReadsBuilder = new AtomicReference<SequenceListOnDisk.Builder>(createReadsBuilder());
        final AtomicReference<SequenceListOnDisk.Builder> unpairedUnusedReadsBuilder = new AtomicReference<SequenceListOnDisk.Builder>(createReadsBuilder());
        final AtomicReference<SequenceListOnDisk.Builder> usedReadsBuilder = new AtomicReference<SequenceListOnDisk.Builder>(createReadsBuilder());
        // Collects the gap-free consensus sequences from the callback across tasks.
        // createConsensusDocument turns them into a document, either inside each task or once
        // after the loop, depending on the splitting mode.
        final yUNoOb sequenceBuilder = new yUNoOb(yUNoOb.CreateSequenceListAction.CreateSequenceList);
        sequenceBuilder.initialize();
        final boolean saveNonAssembledReads = assemblyOptions.isSaveNonAssembledReads();
        boolean saveUsedReads = (assemblyOptions.isSaveUsedReads());
        final boolean includedUnpairedReads = assemblyOptions.isIncludeUnpairedReads();
        // Consensus generation is wanted when contigs are requested, or when consensus is
        // requested and has to be calculated here rather than taken from the assembler. The flag
        // is only passed on to task creation.
        boolean generateConsensus = assemblyOptions.isContigRequested() ||
                (assemblyOptions.isConsensusRequested() && assemblyOptions.isCalculateConsensus());
        boolean keepPairsTogether = assemblyOptions.isKeepPairsTogether();
        boolean consensusRequested = assemblyOptions.isConsensusRequested();
        final boolean contigRequested = assemblyOptions.isContigRequested();
        final boolean addToResults = assemblyOptions.isSaveReportDocument();



        final List<AnnotatedPluginDocument> pairedUnusedReadsDocuments = new ArrayList<AnnotatedPluginDocument>();
        final List<AnnotatedPluginDocument> unpairedUnusedReadsDocuments = new ArrayList<AnnotatedPluginDocument>();
        // Caps the contig documents kept per task. Contigs beyond the cap are still counted, named
        // and fed to the consensus builder.
        int maxContigsReturned = assemblyOptions.getMaxContigsReturned();
        final ConsensusOptions contigGraphConsensusOptions = assemblyOptions.getGraphConsensusOptions();
        final ConsensusOptions contigSingleValueConsensusOptions = assemblyOptions.getSingleValueConsensusOptions();
        final boolean isReferenceAssembly = assemblyOptions.isReferenceAssembly();
        final List<AssemblerInput.ReferenceSequence> referenceSequences = assemblyOptions.getReferenceSequences();
        // Produces one task per list, one task per list plus the references, or a single task for
        // everything, according to the options.
        final List<AssemblyTask> overallTasks = buildAssemblyTasks(documents, assemblyOptions, saveNonAssembledReads, saveUsedReads,
                includedUnpairedReads, generateConsensus, consensusRequested, maxContigsReturned, referenceSequences);
        // A LinkedHashMap keeps the report in task order. The single default task has a null name,
        // which this map accepts as a key, and a repeated task name would replace the earlier
        // entry.
        Map<String, AssemblyResult> assemblyResults = new LinkedHashMap<String, AssemblyResult>();

        // Gives 95% of the progress to assembly, shared equally between tasks, and keeps 5% for
        // saving the results.
        CompositeProgressListener overallProgressListener = new CompositeProgressListener(progressListener, 0.95, 0.05);
        CompositeProgressListener perTaskProgressListener = new CompositeProgressListener(overallProgressListener, overallTasks.size());
        boolean resultsExist = false;
        for (final AssemblyTask task : overallTasks) {
            // Checked once per task; cancelling between tasks skips the rest of the tasks and the
            // report.
            if (progressListener.isCanceled()) {
                return;
            }
            final String taskName = task.getName();
            final AssemblerInput toAssemble = task.getAssemblerInput();
            // Counts contigs within this task only. It numbers de novo contig names and guards the
            // only-contig flag.
            final IntHolder numContigsInCurrentTask = new IntHolder(0);
            // A subtask label naming the task is shown only when there is more than one task.
            if (overallTasks.size() > 1) {
                perTaskProgressListener.beginSubtask("Assembling for \"" + taskName + "\"");
            } else {
                perTaskProgressListener.setMessage("Starting assembly");
            }
            CompositeProgressListener progressToUseForEachTask =
                    new CompositeProgressListener(perTaskProgressListener, 1);
            final List<AnnotatedPluginDocument> contigsFromCurrentTask = new ArrayList<AnnotatedPluginDocument>();

            // Set after assembly to the number of reads left unassembled, or to -1 when the
            // assembler returns only consensus sequences.
            final IntHolder expectedUnusedReadCount = new IntHolder(0);
            // Sum of read rows over this task's contigs, excluding reference rows.
            final IntHolder numberOfReadsUsed = new IntHolder(0);
            final List<AssemblyResultItem> assemblyResultItems = new ArrayList<AssemblyResultItem>();

            // The assembler calls these methods while assemble runs. They share the per-task
            // counters and lists declared above with the run-wide builders, statistics and report
            // text.
            Assembler.Callback assemblerCallback = new Assembler.Callback() {
                // Depending on the assembler's ContigOutputSupport, either argument may be null;
                // validateContigOutput enforces which combination is allowed.
                public void addContigDocument(SequenceAlignmentDocument newDocument, NucleotideSequenceDocument consensus, boolean isThisTheOnlyContigGeneratedByDeNovoAssembly,
                                              ProgressListener progressListener) throws DocumentOperationException {
                    // The only-contig flag is accepted only in de novo assembly and only for the
                    // first contig of a task. It changes naming: no number is added, and the
                    // consensus is named with "Consensus".
                    if(isThisTheOnlyContigGeneratedByDeNovoAssembly) {
                        if(isReferenceAssembly) {
                            throw new IllegalArgumentException("Shouldn't pass in isThisTheOnlyContigGeneratedByDeNovoAssembly==true for reference sequence assembly");
                        }
                        if(numContigsInCurrentTask.get() > 0) {
                            throw new IllegalArgumentException("isThisTheOnlyContigGeneratedByDeNovoAssembly==true but this is not the first result generated");
                        }
                    }
                    validateContigOutput(newDocument, consensus, assemblyOptions);

                    // Adds this contig's read rows to the task total, without its reference row.
                    // For example, an alignment of 11 sequences with reference index 0 adds 10.
                    if(newDocument != null) {
                        int assembledCount = newDocument.getNumberOfSequences();
                        if(newDocument.getContigReferenceSequenceIndex() >= 0) {
                            assembledCount--; // Don't count the reference sequence
                        }
                        numberOfReadsUsed.set(numberOfReadsUsed.get() + assembledCount);
                    }

                    String defaultContigName = "Contig";
                    String documentName = buildContigName(newDocument, isThisTheOnlyContigGeneratedByDeNovoAssembly,
                            defaultContigName, namePrefix, splitByList, taskName, assemblyOptions, hasMultipleRefSeqs,
                            isReferenceAssembly, numContigsInCurrentTask);

                    // The consensus name replaces the last "Contig" in the contig name with
                    // "Consensus", but only for the single de novo contig or in a reference
                    // assembly. For example, a reference contig named "Contig" gives a consensus
                    // named "Consensus", while numbered de novo contigs such as "Contig 2" keep
                    // that name for their consensus.
                    String consensusName = documentName;
                    int contigIndex = documentName.lastIndexOf(defaultContigName);
                    if (contigIndex >= 0 && (isThisTheOnlyContigGeneratedByDeNovoAssembly || isReferenceAssembly)){
                        consensusName = documentName.substring(0, contigIndex) + "Consensus" + documentName.substring(contigIndex + defaultContigName.length());
                    }
                    // Contig lengths are recorded only in de novo runs. The length comes from the
                    // consensus when there is one, otherwise from the first row of the alignment.
                    if (!isReferenceAssembly) {
                        assemblyStatistics.addContigLength(consensus != null ? consensus.getSequenceLength() : newDocument.getSequence(0).getSequenceLength());
                    }
                    // Both counters move only after naming, so buildContigName saw the count from
                    // before this contig; the first numbered contig is therefore named "Contig 1".
                    contigNumber.increment();
                    numContigsInCurrentTask.increment();

                    // Split in two: saving the contig, then the consensus.
                    CompositeProgressListener subtaskProgressListener = new CompositeProgressListener(progressListener, 2);
                    // A contig document is saved only while this task has kept fewer than
                    // maxContigsReturned. The flag passed on is true when a consensus or a report
                    // document is also wanted.
                    if (contigRequested && contigsFromCurrentTask.size() < maxContigsReturned){
                        AnnotatedPluginDocument document = createContigDocument(newDocument, subtaskProgressListener, documentName, callback, consensusRequested || addToResults);
                        contigsFromCurrentTask.add(document);
                    }
                    if (consensusRequested){
                        subtaskProgressListener.beginNextSubtask();
                        // When the consensus is calculated here, the graph consensus options are
                        // used if every non-reference row is a graph sequence, and the
                        // single-value options otherwise. The assert relies on the assembler
                        // having supplied a contig.
                        if (assemblyOptions.isCalculateConsensus()){
                            assert newDocument != null;
                            consensus = (NucleotideSequenceDocument) ConsensusGenerator.generate(newDocument,
                                    hasOnlyGraphSequences(newDocument) ? contigGraphConsensusOptions : contigSingleValueConsensusOptions, subtaskProgressListener);
                        }
                        if (subtaskProgressListener.isCanceled()) {
                            throw new DocumentOperationException.Canceled();
                        }
                        
                        if(!(consensus instanceof Renamable)) {
                            consensus = (NucleotideSequenceDocument)SequenceUtilities.createSequenceCopyEditable(consensus);  //we can only rename renamable sequences
                        }
                        // Gaps are removed before naming, so the consensus added to the shared
                        // builder is always ungapped.
                        DefaultNucleotideSequence consensusWithoutGaps = (DefaultNucleotideSequence)SequenceExtractionUtilities.removeGaps(consensus);
                        consensusWithoutGaps.setName(consensusName);
                        sequenceBuilder.addSequence(consensusWithoutGaps);
                    }
                }

                // A contract check: an assembler that declares it provides no unused reads fails
                // as soon as it hands one over.
                public void addUnusedRead(AssemblerInput.Read unusedRead, ProgressListener progressListener) throws DocumentOperationException {
                    if(!assemblyOptions.getAssembler().providesUnusedReads()) {
                        throw new IllegalStateException("Assembler " + assemblyOptions.getAssembler().getName() + " returned false from providesUnusedReads yet it provided one");
                    }
                    // An unused item that is itself a contig counts the ungapped length of each of
                    // its sequences as unused. If saving is on, the contig is saved right away as
                    // an "Unused: " alignment and recorded as a ContigResultItem, and it never
                    // enters the read builders.
                    if (unusedRead.getContig() != null) {
                        SequenceAlignmentDocument alignment = unusedRead.getContig();
                        for (SequenceDocument seq : alignment.getSequences()) {
                            assemblyStatistics.addUnusedReadLength(seq.getCharSequence().getUngappedLength());
                        }
                        if (saveNonAssembledReads) {
                            AnnotatedPluginDocument annotatedPluginDocument = DocumentUtilities.createAnnotatedPluginDocument(alignment);
                            annotatedPluginDocument.setName("Unused: " + annotatedPluginDocument.getName());
                            AnnotatedPluginDocument result = callback.addDocument(annotatedPluginDocument, true, ProgressListener.EMPTY);
                            assemblyResultItems.add(new ContigResultItem(result));
                        }
                        return;
                    }
                    // Statistics record unused read lengths only in de novo runs, and a mate's
                    // length is added as well.
                    if (!isReferenceAssembly) {
                        assemblyStatistics.addUnusedReadLength(unusedRead.getRead().getSequenceLength());
                        if(unusedRead.getMate() != null) {
                            assemblyStatistics.addUnusedReadLength(unusedRead.getMate().getSequenceLength());
                        }
                    }
                    // Reads with a mate go to the paired builder together with both expected mate
                    // distances, and reads without one go to the unpaired builder.
                    // keepPairsTogether does not affect this split; it only changes the document
                    // names.
                    if(saveNonAssembledReads) {
                        if(unusedRead.getMate() != null) {
                            pairedUnusedReadsBuilder.get().addSequenceWithMate(unusedRead.getRead(), unusedRead.getMate(), unusedRead.getExpectedMateDistanceForRead(), unusedRead.getExpectedMateDistanceForMate(), progressListener);

                        }
                        else {
                            unpairedUnusedReadsBuilder.get().addSequence(unusedRead.getRead(), progressListener);
                        }
                    }
                }

                // Same contract check as for unused reads. Used items that are contigs are
                // ignored, and all other used reads go into one builder, with mates and distances
                // kept when present.
                public void addUsedRead(AssemblerInput.Read usedRead, ProgressListener progressListener) throws DocumentOperationException {
                    if(!assemblyOptions.getAssembler().providesUsedReads()) {
                        throw new IllegalStateException("Assembler " + assemblyOptions.getAssembler().getName() + " returned false from providesUsedReads yet it provided one");
                    }
                    if(usedRead.getContig() != null) {
                        return;
                    }
                    if(saveUsedReads) {
                        if(usedRead.getMate() != null) {
                            usedReadsBuilder.get().addSequenceWithMate(usedRead.getRead(), usedRead.getMate(), usedRead.getExpectedMateDistanceForRead(), usedRead.getExpectedMateDistanceForMate(), progressListener);

                        }
                        else {
                            usedReadsBuilder.get().addSequence(usedRead.getRead(), progressListener);
                        }
                    }
                }

                // Extra documents from the assembler are passed straight to the operation callback
                // with the flag set to false.
                public void addDocument(AnnotatedPluginDocument document, ProgressListener progressListener) throws DocumentOperationException {
                    callback.addDocument(document, false, progressListener);
                }

                // Text is appended across all tasks, but it goes into the report only when the run
                // had a single task.
                public void addAssemblyReportText(String text) {
                    assemblyText.append(text);
                }
            };

            progressToUseForEachTask.beginSubtask("Assembling");
            // The document selection may be cleared first when the task has 10000 or more reads.
            unselectForLargeInput(toAssemble);
            Assembler assembler = assemblyOptions.getAssembler();
            // The license check runs per task, inside the loop, right before each assembler call.
            if(assembler.isProOnly() && !License.isProVersion()) {
                throw new DocumentOperationException("Geneious Pro is required for assembly");
            }
            assembler.assemble(assemblyOptions.getAssemblerOptions(), toAssemble,
                    progressToUseForEachTask, assemblerCallback);

            // Reads that did not land in any contig; for example, 1000 input reads with 940 placed
            // leaves 60.
            int readsLeftUnassembled = (int) (toAssemble.getNumberOfReadSequences() - numberOfReadsUsed.get());
            
            // The -1 marker makes selectUnusedReads return nothing.
            if(assembler.getContigOutputSupport().equals(Assembler.ContigOutputSupport.ConsensusOnly)) {  //-1 marks that only consensus sequences were returned, no contigs
                expectedUnusedReadCount.set(-1);
            }
            else {
                expectedUnusedReadCount.set(readsLeftUnassembled);
            }
            if(progressListener.isCanceled()) {
                return;
            }

            // Tasks without prebuilt result items flush their used and unused reads now, so each
            // task gets its own documents, named after the task when each list is assembled to the
            // reference. Tasks with result items leave reads in the builders, and these are
            // flushed once after the loop under the run prefix.
            if (task.getResultItems() == null) {
                String taskPrefix = assemblyOptions.isAssembleEachListToReference() ? taskName + " " : namePrefix;
                if (saveNonAssembledReads) {
                    if(addUnusedReadsDocument(pairedUnusedReadsDocuments, taskPrefix,
                            pairedUnusedReadsBuilder, ProgressListener.EMPTY,callback, true, keepPairsTogether)) {
                        // The document just appended is the newest one in the list, so the last
                        // element is recorded as this task's result item.
                        assemblyResultItems.add(new SequenceListResultItem(pairedUnusedReadsDocuments.get(pairedUnusedReadsDocuments.size() - 1)));
                        resultsExist = true;
                    }
                    if(addUnusedReadsDocument(unpairedUnusedReadsDocuments, taskPrefix,
                            unpairedUnusedReadsBuilder, ProgressListener.EMPTY,callback, false, keepPairsTogether)) {
                        assemblyResultItems.add(new SequenceListResultItem(unpairedUnusedReadsDocuments.get(unpairedUnusedReadsDocuments.size() - 1)));
                        resultsExist = true;
                    }
                }
                // Used-read documents are saved but never added to the task's result items.
                if (saveUsedReads) {
                    if(addUsedReadsDocument(taskPrefix,
                            usedReadsBuilder,ProgressListener.EMPTY,callback, true, keepPairsTogether)) {
                        resultsExist = true;
                    }
                }
            }
            AnnotatedPluginDocument consensusSequenceDocument = null;
            // Without per-list tasks there is only one task, so the consensus builder is turned
            // into a document here. The split modes defer this to a single call after the loop.
            if (!splitByList && !assemblyOptions.isAssembleEachListToReference()){
                consensusSequenceDocument = createConsensusDocument(sequenceBuilder, namePrefix, ProgressListener.EMPTY, callback, addToResults);
            }

            // Describes the task's input for the report. It uses prebuilt items when the task has
            // them; otherwise alignments become contig items, lists carry the references drawn
            // from them, and single sequences become read items with index -1, flagged when they
            // are a reference.
            final List<AssemblyResultItem> referencedDocumentsAndDocuments = new ArrayList<AssemblyResultItem>();
            if (task.getResultItems() != null) {
                referencedDocumentsAndDocuments.addAll(task.getResultItems());
            } else {
                for (AnnotatedPluginDocument referencedDocument : task.getDocuments()) {
                    if (DocumentType.isAlignment(referencedDocument)) {
                        referencedDocumentsAndDocuments.add(new ContigResultItem(referencedDocument));
                    } else if (DocumentType.isSequenceList(referencedDocument)) {
                        referencedDocumentsAndDocuments.add(new SequenceListResultItem(referencedDocument, getReferenceSequencesFor(referencedDocument, referenceSequences)));
                    } else {
                        ReadResultItem readResultItem = new ReadResultItem(referencedDocument, -1);
                        if (assemblyOptions.isReferenceDocument(referencedDocument)) {
                            readResultItem.markAsReference();
                        }
                        referencedDocumentsAndDocuments.add(readResultItem);
                    }
                }
            }

            // Unused reads are inferred by elimination only for input that is not large, when no
            // result items came from saved unused reads, saving unused reads is off, and contigs
            // were requested.
            if (!largeInput && assemblyResultItems.isEmpty() && !saveNonAssembledReads && contigRequested) {
                assemblyResultItems.addAll(selectUnusedReads(contigsFromCurrentTask, referencedDocumentsAndDocuments, expectedUnusedReadCount.get()));
            }

            // Stores this task's inputs, saved contigs, result items, the expected unused count,
            // the contig count and any consensus document under the task name.
            assemblyResults.put(taskName, new AssemblyResult(taskName, referencedDocumentsAndDocuments, contigsFromCurrentTask, assemblyResultItems, expectedUnusedReadCount.get(), numContigsInCurrentTask.get(), consensusSequenceDocument));
        }
        overallProgressListener.beginNextSubtask("Saving Results");

        // Flushes whatever the builders still hold. After the per-task flushes this is only what
        // tasks with prebuilt result items left behind, and empty builders add nothing.
        if (saveNonAssembledReads) {
            if(addUnusedReadsDocument(pairedUnusedReadsDocuments, namePrefix,
                    pairedUnusedReadsBuilder, ProgressListener.EMPTY,callback, true, keepPairsTogether)) {
                resultsExist = true;
            }
            if(addUnusedReadsDocument(unpairedUnusedReadsDocuments, namePrefix,
                    unpairedUnusedReadsBuilder, ProgressListener.EMPTY,callback, false, keepPairsTogether)) {
                resultsExist = true;
            }
        }
        if (saveUsedReads) {
            if(addUsedReadsDocument(namePrefix,
                    usedReadsBuilder,ProgressListener.EMPTY,callback, true, keepPairsTogether)) {
                resultsExist = true;
            }
        }

        // In the split modes, the consensus from every task is turned into a document once, here.
        if(splitByList || assemblyOptions.isAssembleEachListToReference()) {
            createConsensusDocument(sequenceBuilder, namePrefix, ProgressListener.EMPTY,callback, addToResults);
        }

        if (progressListener.isCanceled()) {
            return;
        }

        // No contigs and no saved read documents gives only a message, which is skipped in quiet
        // mode, and no report is made.
        if(contigNumber.get() == 0 && !resultsExist) {
            progressListener.setProgress(1);
            if(!RuntimeSettings.isQuietMode()) {
                Dialogs.showMessageDialog("No Contigs found", "Assembly Results", null, Dialogs.DialogIcon.INFORMATION);
            }
        } else {
            // The report starts with the timings. With a single task it also gets the assembler's
            // text and, for de novo runs only, the contig statistics.
            String extraReportText = formatAssemblyDuration(SystemUtilities.currentTimeMillis() - start, SystemUtilities.getCurrentThreadCpuTime() - threadCpuTimeStart, SystemUtilities.getJavaVirtualMachineCpuTime() - startCpuTime);
            if (overallTasks.size() == 1){
                if (!assemblyOptions.isReferenceAssembly()){
                    extraReportText = extraReportText + "<br>" + assemblyStatistics.getSummary();
                }
                extraReportText = extraReportText + assemblyText + "<br>";
            }
            // With an empty prefix the report is named "Assembly Report"; a prefix such as "Run "
            // gives "Run Report".
            String reportName = namePrefix.length() > 0 ? namePrefix + "Report" : "Assembly Report";
            AssemblyReportDocument newReportDocument = new AssemblyReportDocument(Arrays.asList(documents), new ArrayList<AnnotatedPluginDocument>(refSeqDocSet),
                    refSeqDocs, originalRefSeqCount, assemblyOptions, reportName, extraReportText, assemblyResults);

            showOrSaveReport(assemblyOptions, callback, assemblyResults, newReportDocument);
        }
    }

    /**
     * Joins the run prefix, the task name when splitting by list and the reference name when there
     * are several references, then adds "Contig". It either numbers the name or trims the trailing
     * word.
     */
    private String buildContigName(SequenceAlignmentDocument document,
                                   boolean isThisTheOnlyContigGeneratedByDeNovoAssembly, String defaultContigName,
                                   String namePrefix, boolean splitByList, String taskName, AssemblyOptions assemblyOptions, boolean hasMultipleRefSeqs, boolean isReferenceAssembly, IntHolder numContigsInCurrentTask) {
        String prefix = namePrefix;
        if (splitByList) {
            prefix = prefix + taskName + " ";
        }
        // When each list is assembled to the reference, the name is built from the task name
        // alone. A contig without a reference row gets "Assembly " with a trailing space;
        // otherwise the name reads like "List1 assembled to RefA".
        if (assemblyOptions.isAssembleEachListToReference()) {
            int contigReferenceIndex = document.getContigReferenceSequenceIndex();
            if (contigReferenceIndex == -1) {
                return taskName + " Assembly ";
            } else {
                return taskName + " assembled to " + document.getSequence(contigReferenceIndex).getName();
            }
        }
        // The reference name is added only when there are several references and this contig has a
        // reference row.
        if (hasMultipleRefSeqs && document.getContigReferenceSequenceIndex() >= 0) {
            prefix += document.getSequence(document.getContigReferenceSequenceIndex()).getName() + " ";
        }
        // De novo examples: with an empty prefix, numbered contigs become "Contig 1", "Contig 2"
        // and so on; an only contig with prefix "Run " becomes "Run", while with an empty prefix
        // and no splitting it stays "Contig".
        String suffix = prefix + defaultContigName;
        if (!isReferenceAssembly) {
            if(isThisTheOnlyContigGeneratedByDeNovoAssembly) {
                if ((splitByList || namePrefix.length() > 0) && suffix.endsWith(" " + defaultContigName)) {
                    suffix = suffix.substring(0, suffix.length() - 1 - defaultContigName.length());
                }
            }
            else {
                // The number is the task's contig count before this contig, plus one.
                suffix += " " + (numContigsInCurrentTask.get() + 1);
            }
        } else if (suffix.endsWith(" " + defaultContigName)){
            suffix = suffix.substring(0, suffix.length() - 1 - defaultContigName.length());
        }
        return suffix;
    }

    /**
     * Builds the task list in one of three modes: one task per list, one task per list with the
     * references added, or a single task holding every document.
     */
    private List<AssemblyTask> buildAssemblyTasks(AnnotatedPluginDocument[] documents, AssemblyOptions assemblyOptions,
                                                  boolean saveNonAssembledReads, boolean saveUsedReads,
                                                  boolean includedUnpairedReads, boolean generateConsensus, boolean consensusRequested, int maxContigsReturned,
                                                  final List<AssemblerInput.ReferenceSequence> referenceSequences) throws DocumentOperationException{
        List<AssemblyTask> overallTasks = new ArrayList<AssemblyTask>();
        // Each entry of the lists map becomes a task named by its key.
        if (assemblyOptions.isSplitByList()){ //the "split by list" option
            Map<String,List<AnnotatedPluginDocument>> listsAndSequences = assemblyOptions.getListsAndSequences();
            for (Map.Entry<String, List<AnnotatedPluginDocument>> listAndSequences : listsAndSequences.entrySet()){
                overallTasks.add(AssemblyTask.forSequenceList(assemblyOptions, consensusRequested, maxContigsReturned, listAndSequences.getKey(), listAndSequences.getValue()));
            }
        } else if (assemblyOptions.isAssembleEachListToReference()){
            // Each input that is not a reference document and is a sequence list becomes its own
            // task, together with every reference document. The other non-reference inputs are
            // gathered into one "Sequences not in a list" task, which also gets all references.
            Set<AnnotatedPluginDocument> referenceSequenceDocuments = new HashSet<AnnotatedPluginDocument>();
            for (AssemblerInput.ReferenceSequence referenceSequence : referenceSequences) {
                referenceSequenceDocuments.add(referenceSequence.getSourceAnnotatedPluginDocument());
            }
            List<AnnotatedPluginDocument> notInLists = new ArrayList<AnnotatedPluginDocument>();
            for (AnnotatedPluginDocument doc : documents){
                if (!referenceSequenceDocuments.contains(doc)){
                    List<AnnotatedPluginDocument> taskDocuments = new ArrayList<AnnotatedPluginDocument>(referenceSequenceDocuments);
                    if (SequenceListDocument.class.isAssignableFrom(doc.getDocumentClass())){
                        if (!taskDocuments.contains(doc)) taskDocuments.add(doc);
                        overallTasks.add(AssemblyTask.create(doc.getName(), taskDocuments, assemblyOptions, saveNonAssembledReads,
                                saveUsedReads, includedUnpairedReads, generateConsensus, consensusRequested, maxContigsReturned, referenceSequences));
                    } else {
                        notInLists.add(doc);
                    }
                }
            }
            if (!notInLists.isEmpty()){
                notInLists.addAll(referenceSequenceDocuments);
                overallTasks.add(AssemblyTask.create("Sequences not in a list", notInLists, assemblyOptions, saveNonAssembledReads,
                        saveUsedReads, includedUnpairedReads, generateConsensus, consensusRequested, maxContigsReturned, referenceSequences));
            }
        } else {
            // The single default task has a null name, which is also its key in the results map.
            overallTasks.add(AssemblyTask.create(null, Arrays.asList(documents), assemblyOptions, saveNonAssembledReads,
                    saveUsedReads, includedUnpairedReads, generateConsensus, consensusRequested, maxContigsReturned, referenceSequences));
        }
        return overallTasks;
    }

    /**
     * Each call returns a fresh, empty on-disk nucleotide builder; buildReadsDocument uses it to
     * reset a builder after a flush.
     */
    private SequenceListOnDisk.Builder createReadsBuilder() throws DocumentOperationException{
        return new SequenceListOnDisk.Builder(false, SequenceDocument.Alphabet.NUCLEOTIDE, false);
    }

    /**
     * Matches references by identity of their source document, so a list that supplied no
     * reference gets an empty list.
     */
    private List<AssemblerInput.ReferenceSequence> getReferenceSequencesFor(AnnotatedPluginDocument referencedDocument, List<AssemblerInput.ReferenceSequence> referenceSequences) {
        List<AssemblerInput.ReferenceSequence> result = new ArrayList<AssemblerInput.ReferenceSequence>();
        for (AssemblerInput.ReferenceSequence referenceSequence : referenceSequences) {
            if (referenceSequence.getSourceAnnotatedPluginDocument() == referencedDocument){
                result.add(referenceSequence);
            }
        }
        return result;
    }

    /**
     * The assembler's name is appended to the progress title unless that name is "Geneious".
     */
    private void setProgressTitle(ProgressListener progressListener, AssemblyOptions assemblyOptions) {
        String baseTitle = assemblyOptions.getProgressTitle();
        String assemblerName = assemblyOptions.getAssembler().getName();
        if(!"Geneious".equals(assemblerName)) {
            baseTitle += " - " + assemblerName;
        }
        progressListener.setTitle(baseTitle);
    }

    /**
     * Produces the first report line: wall-clock duration, then a CPU figure in brackets, ending
     * with an html line break.
     */
    private String formatAssemblyDuration(long durationInMillis, long economicTimeNanos, long cpuTimeNanos) {
        StringBuilder build = new StringBuilder();

        build.append("Assembly Duration: ").append(formatDuration(durationInMillis));
        build.append(" (").append(formatDuration(cpuTimeNanos)).append(" CPU time)");
        build.append("<br>");

        return build.toString();
    }

    /**
     * Examples: 450 gives "0.450 seconds", 12340 gives "12.34 seconds", 125000 gives "2 minutes
     * and 5 seconds", and 3660000 gives "1 hour and 1 minute". Whole units are truncated, not
     * rounded.
     */
    private static String formatDuration(long durationInMillis) {
        if (durationInMillis < 1000) {
            return String.format("%1.3f seconds", (durationInMillis / 1000.0));
        } else if (durationInMillis < 60000) {
            return String.format("%1.2f seconds", (durationInMillis / 1000.0));
        }
        if (durationInMillis < 3600 * 1000) {
            long seconds = durationInMillis / 1000;
            return String.format("%d minute%s and %d second%s", seconds / 60, pluralSuffix(seconds / 60), seconds % 60, pluralSuffix(seconds % 60));
        } else {
            long minutes = durationInMillis / 1000 / 60;
            return String.format("%d hour%s and %d minute%s", minutes / 60, pluralSuffix(minutes / 60), minutes % 60, pluralSuffix(minutes % 60));
        }
    }

    /**
     * Only exactly 1 is singular, so 0 gives "0 seconds".
     */
    private static String pluralSuffix(long value){
        return value == 1 ? "" : "s";
    }


    /**
     * Enforces the assembler's declared output contract for each contig. ConsensusOnly must give
     * only a consensus, ContigsOnly only a contig, and ContigsAndConsensus both. Any other support
     * value is not checked, and a breach throws IllegalArgumentException out of the assembler
     * callback.
     */
    private void validateContigOutput(final SequenceAlignmentDocument newDocument, final NucleotideSequenceDocument consensus, final AssemblyOptions assemblyOptions) {
        Assembler.ContigOutputSupport contigOutputSupport = assemblyOptions.getAssembler().getContigOutputSupport();
        if(contigOutputSupport == Assembler.ContigOutputSupport.ConsensusOnly) {
            if(newDocument != null) {
                throw new IllegalArgumentException("Assembly algorithm return Assembler.ContigOutputSupport.ConsensusOnly from getContigOutputSupport() yet it generated a contig");
            }
            if(consensus == null) {
                throw new IllegalArgumentException("Assembly algorithm return Assembler.ContigOutputSupport.ConsensusOnly from getContigOutputSupport() yet it didn't generate a consensus sequence");
            }
        }
        if(contigOutputSupport == Assembler.ContigOutputSupport.ContigsOnly) {
            if(newDocument == null) {
                throw new IllegalArgumentException("Assembly algorithm return Assembler.ContigOutputSupport.ContigsOnly from getContigOutputSupport() yet it didn't generate a contig");
            }
            if(consensus != null) {
                throw new IllegalArgumentException("Assembly algorithm return Assembler.ContigOutputSupport.ConsensusOnly from getContigOutputSupport() yet it generated a consensus sequence");
            }
        }
        if(contigOutputSupport == Assembler.ContigOutputSupport.ContigsAndConsensus) {
            if(newDocument == null) {
                throw new IllegalArgumentException("Assembly algorithm return Assembler.ContigOutputSupport.ContigsAndConsensus from getContigOutputSupport() yet it didn't generate a contig");
            }
            if(consensus == null) {
                throw new IllegalArgumentException("Assembly algorithm return Assembler.ContigOutputSupport.ContigsAndConsensus from getContigOutputSupport() yet it didn't generate a consensus sequence");
            }
        }
    }

    /**
     * The reference row is skipped, so an alignment with only a reference row also counts as
     * all-graph and gets the graph consensus options.
     */
    private static boolean hasOnlyGraphSequences(SequenceAlignmentDocument newDocument) {
        for(int i = 0; i < newDocument.getNumberOfSequences(); i++) {
            if(i == newDocument.getContigReferenceSequenceIndex()) {
                continue;
            }
            if(!(newDocument.getSequence(i) instanceof NucleotideGraphSequenceDocument)) {
                return false;
            }
        }
        return true;
    }

     /**
     * We can only select documents if all the sequences in the document were assembled and all those are accounted
     * for in the unused sequences.
     * If the user doesn't want unused sequences saved we need to search through all the contigs generated in case they
     * were assembled into those.
     *
     * @param savedDocs the documents resulting from this assembly
     * @param originalReads the documents original passed as input
     * @param expectedUnusedReadCount number of reads left unassembled, or -1 if no contigs were returned
     * @return a list of resultItems for unused reads
     */
    private List<AssemblyResultItem> selectUnusedReads(List<AnnotatedPluginDocument> savedDocs, List<AssemblyResultItem> originalReads, int expectedUnusedReadCount) {
        List<AssemblyResultItem> docsToSelect = new ArrayList<AssemblyResultItem>();

        // -1 only arises with consensus-only assemblers. Release builds quietly return nothing,
        // and other builds throw to expose the unexpected call.
        if (expectedUnusedReadCount == -1) {
            if(BuildMode.isRelease()) {
                return Collections.emptyList();
            }
            else {
                throw new IllegalStateException("Expected count should only be -1 when there are no resulting contigs.  In which case this method should never be called");
            }
        }

        List<AssemblyResultItem> originalReadsNoContigs = new ArrayList<AssemblyResultItem>();

        // Input contig items are expanded into their read items, but only when every non-reference
        // row has a read item; otherwise the whole selection is abandoned.
        for (AssemblyResultItem originalRead : originalReads) {
            if (originalRead instanceof ContigResultItem) {
                ContigResultItem contig = (ContigResultItem) originalRead;
                PluginDocument doc = DocumentUtilities.getDocumentByURN(originalRead.getUrn()).getDocumentOrNull();
                if (!(doc instanceof SequenceAlignmentDocument)) return Collections.emptyList();
                SequenceAlignmentDocument alignment = (SequenceAlignmentDocument) doc;
                // For example, an alignment with a reference row and 5 reads has 6 sequences, so
                // it needs exactly 5 read items.
                int referenceCorrection = alignment.getContigReferenceSequenceIndex() == -1 ? 0 : 1;
                if (alignment.getNumberOfSequences() - referenceCorrection == contig.getReadItems().size()) {
                    originalReadsNoContigs.addAll(contig.getReadItems());
                } else {
                    return Collections.emptyList();
                }
            } else {
                originalReadsNoContigs.add(originalRead);
            }
        }

        int totalLeft = 0;

        // An input read counts as unused when no saved contig references it and it is not the
        // reference. A read inside an input contig is checked through the document referenced at
        // its row index in that contig.
        for (AssemblyResultItem originalItem : originalReadsNoContigs) {
            boolean isReferenced = false;

            URN urnToCheck = originalItem.getUrn();
            if (originalItem instanceof ReadResultItem) {
                int contigIndex = ((ReadResultItem) originalItem).getContigIndex();
                if (contigIndex != -1) {
                    urnToCheck = getReferencedDocumentUrn(urnToCheck, contigIndex);
                }
            }
            if (urnToCheck == null) {
                return Collections.emptyList();
            }

            for (AnnotatedPluginDocument savedDoc : savedDocs) {
                isReferenced |= savedDoc.getReferencedDocuments().contains(urnToCheck);
            }
            if (!isReferenced && !originalItem.isReference()) {
                docsToSelect.add(originalItem);
                totalLeft += originalItem.getSequenceCount();
            }
        }
        // The selection is returned only when the counted sequences match the expected number
        // exactly; with 60 expected, a count of 60 returns the list and 58 returns empty.
        if (totalLeft == expectedUnusedReadCount) {
            return docsToSelect;
        }
        return Collections.emptyList();
    }

    /**
     * Returns null when the URN does not resolve to an alignment or the row has no referenced
     * document. A null makes selectUnusedReads return an empty list.
     */
    private URN getReferencedDocumentUrn(URN urn, int contigIndex) {
        PluginDocument doc = DocumentUtilities.getDocumentByURN(urn).getDocumentOrNull();
        if (!(doc instanceof SequenceAlignmentDocument)) return null;
        SequenceAlignmentDocument alignment = (SequenceAlignmentDocument)doc;
        AnnotatedPluginDocument referencedDocument = alignment.getReferencedDocument(contigIndex);
        if (referencedDocument != null) {
            return referencedDocument.getURN();
        }
        return null;
    }

    /**
     * Turns the sequences gathered in the builder into documents through a factory that wraps each
     * plugin document, then adds only the first one through the callback. Returns null when
     * nothing was produced.
     */
    private AnnotatedPluginDocument createConsensusDocument(yUNoOb sequenceBuilder, String namePrefix, ProgressListener progressListener, OperationCallback callback, boolean addToResults) throws DocumentOperationException{
        int sequenceCount = sequenceBuilder.getSequenceCount();
        yUNoOb.DocumentFactory sequenceCreator = new yUNoOb.DocumentFactory(){
            public AnnotatedPluginDocument createDocument(PluginDocument document, DocumentNote projectTag, ProgressListener progressListener) {
                return DocumentUtilities.createAnnotatedPluginDocument(document, progressListener);
            }

        };
        // Examples: with prefix "Run ", one sequence gives "Run Consensus" and three give "Run
        // Consensus Sequences".
        String defaultName = namePrefix + "Consensus" + (sequenceCount == 1 ? "" : " Sequences");
        // Document creation takes 80% of the progress and adding the document takes 20%.
        CompositeProgressListener complexProgressListener = new CompositeProgressListener(progressListener,  .8, .2);
        complexProgressListener.beginSubtask();
        List<AnnotatedPluginDocument> consensusDocuments = sequenceBuilder.createDocuments(false, "Consensus sequences", sequenceCreator, null, complexProgressListener, defaultName);
        if(consensusDocuments.isEmpty()) {
            return null;
        }
        AnnotatedPluginDocument consensusDocument = consensusDocuments.get(0);
        complexProgressListener.beginSubtask();
        consensusDocument = callback.addDocument(consensusDocument, addToResults, complexProgressListener);
        return consensusDocument;
    }

    /**
     * Returns false without touching the callback when the builder is empty. Otherwise it appends
     * the saved document to unusedDocuments, so callers can take the newest one from the end.
     */
    private boolean addUnusedReadsDocument(List<AnnotatedPluginDocument> unusedDocuments, String namePrefix, AtomicReference<SequenceListOnDisk.Builder> builder, ProgressListener progressListener, OperationCallback callback, boolean paired, boolean keepPairsTogether) throws DocumentOperationException{
        if(builder.get().getNumberOfSequences() == 0) {
            return false;
        }
        CompositeProgressListener complexListener = new CompositeProgressListener(progressListener, 2);
        AnnotatedPluginDocument document = buildReadsDocument(builder, complexListener);
        // Pair labels are added only when pairs are kept together; for example, prefix "Run " with
        // paired reads gives "Run Unused Reads (Paired)".
        String name = namePrefix + "Unused Reads";
        if(keepPairsTogether) {
            if(paired) {
                name += " (Paired)";
            }
            else {
                name += " (Unpaired)";
            }
        }
        document.setName(name);
        // Cancellation is checked after the list is built but before it is added, so a cancelled
        // run saves no partial read document.
        if(progressListener.isCanceled()) {
            throw new DocumentOperationException.Canceled();
        }
        complexListener.beginNextSubtask();
        document = callback.addDocument(document, true, complexListener);
        unusedDocuments.add(document);
        return true;
    }
    /**
     * Works like addUnusedReadsDocument with the fixed name "Used Reads", but records the document
     * nowhere and only reports whether one was saved.
     */
    private boolean addUsedReadsDocument(String namePrefix, AtomicReference<SequenceListOnDisk.Builder> builder, ProgressListener progressListener, OperationCallback callback, boolean addToResults, boolean keepPairsTogether) throws DocumentOperationException{
        if(builder.get().getNumberOfSequences() == 0) {
            return false;
        }
        CompositeProgressListener complexListener = new CompositeProgressListener(progressListener, 2);

        AnnotatedPluginDocument document = buildReadsDocument(builder, complexListener);
        String name = namePrefix + "Used Reads";
        document.setName(name);
        if(progressListener.isCanceled()) {
            throw new DocumentOperationException.Canceled();
        }
        complexListener.beginNextSubtask();
        document = callback.addDocument(document, true, complexListener);
        return true;
    }

    /**
     * Converts the builder's reads into a list document, then swaps in a fresh builder. Reads
     * arriving afterwards therefore start a new document and never reappear in this one.
     */
    private AnnotatedPluginDocument buildReadsDocument(AtomicReference<SequenceListOnDisk.Builder> builder, ProgressListener progressListener) throws DocumentOperationException{
        CompositeProgressListener complexListener = new CompositeProgressListener(progressListener, 2);

        DefaultSequenceListDocument list = builder.get().toSequenceListDocument(complexListener);
        builder.set(createReadsBuilder());
        complexListener.beginNextSubtask();
        return DocumentUtilities.createAnnotatedPluginDocument(list, complexListener);
    }
    
    /**
     * Wraps the contig, loads it, renames it and, when the runtime setting asks for read metadata
     * to be inherited, copies shared fields and notes before adding it through the callback.
     */
    private AnnotatedPluginDocument createContigDocument(SequenceAlignmentDocument newDocument, ProgressListener progressListener, String nameToUse, OperationCallback callback, boolean addToResults) throws DocumentOperationException{
        CompositeProgressListener complexListener = new CompositeProgressListener(progressListener, 2);
        complexListener.beginSubtask();
        AnnotatedPluginDocument documentToAdd = DocumentUtilities.createAnnotatedPluginDocument(newDocument, complexListener);
        if (complexListener.isCanceled()) {
            throw new DocumentOperationException.Canceled();
        }

        // Load the document before renaming it
        documentToAdd.getDocument();
        complexListener.beginSubtask();
        // Renaming happens after the explicit load above, as the existing comment requires.
        documentToAdd.setName(nameToUse);
        if(RuntimeSettings.isInheritReadMetadata()) {
            copySharedFields(documentToAdd);
            mergeSequencingPrimerNotes(documentToAdd);
        }
        return callback.addDocument(documentToAdd, addToResults, complexListener);
    }

    /**
     * Copies onto the contig every displayable field value that all source documents of its read
     * rows share, except the excluded codes. The first read seeds the map, and each later read
     * drops fields whose value is null or differs. For example, values "A", "A" and "B" drop the
     * field.
     */
    private void copySharedFields(AnnotatedPluginDocument contigPluginDocument) throws DocumentOperationException {
        SequenceAlignmentDocument alignment = (SequenceAlignmentDocument)contigPluginDocument.getDocument();
        Map<DocumentField, Object> fieldsToCopy = null;
        for(int i = 0; i < alignment.getNumberOfSequences(); i++) {
            if(i == alignment.getContigReferenceSequenceIndex()) {
                continue;
            }
            AnnotatedPluginDocument referencedDocument = alignment.getReferencedDocument(i);
            // A read row without a source document ends the method with nothing copied.
            if(referencedDocument == null) {
                return;
            }
            if(fieldsToCopy == null) {
                fieldsToCopy = new LinkedHashMap<DocumentField, Object>();
                for(DocumentField field : referencedDocument.getDisplayableFields()) {
                    if(!excludedFieldCodes.contains(field.getCode())) {
                        fieldsToCopy.put(field, referencedDocument.getFieldValue(field));
                    }
                }
            }
            else {
                // The entries are copied into a new set first, so fields can be removed from the
                // map during the loop.
                for(Map.Entry<DocumentField, Object> fieldValue : new LinkedHashSet<Map.Entry<DocumentField, Object>>(fieldsToCopy.entrySet())) {
                    Object value = referencedDocument.getFieldValue(fieldValue.getKey());
                    if(value == null || !value.equals(fieldValue.getValue())) {
                        fieldsToCopy.remove(fieldValue.getKey());
                    }
                }
            }
            // Once nothing is shared, later reads cannot add fields back, so the method stops.
            if(fieldsToCopy.isEmpty()) {
                return;
            }
        }

        if(fieldsToCopy == null) {
            return;
        }
        if(fieldsToCopy.isEmpty()) {
            return;
        }
        for(Map.Entry<DocumentField, Object> fieldValue : fieldsToCopy.entrySet()) {
            contigPluginDocument.setFieldValue(fieldValue.getKey(), fieldValue.getValue());
        }
        // The contig is saved once, after all fields have been set.
        contigPluginDocument.save();
    }

    /**
     * Keeps every note that is equal across all reads' source documents. If the reads don't
     * already share a sequencingPrimer note, it merges their primer field values by position: a
     * read lacking the note stops the merge, and a conflicting value ends that read's field scan.
     */
    private void mergeSequencingPrimerNotes(AnnotatedPluginDocument contigPluginDocument) throws DocumentOperationException {
        SequenceAlignmentDocument alignment = (com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument)contigPluginDocument.getDocument();
        Map<String, DocumentNote> noteTypesToNotes = null;
        for(int i = 0; i < alignment.getNumberOfSequences(); i++) {
            if(i == alignment.getContigReferenceSequenceIndex()) {
                continue;
            }
            AnnotatedPluginDocument referencedDocument = alignment.getReferencedDocument(i);
            if(referencedDocument == null) {
                return;
            }
            // The first read seeds the map by note type code, and later reads drop every type
            // whose note is missing or unequal.
            if(noteTypesToNotes == null) {
                noteTypesToNotes = new LinkedHashMap<String, DocumentNote>();
                for(DocumentNote documentNote : referencedDocument.getDocumentNotes(false).getAllNotes()) {
                    noteTypesToNotes.put(documentNote.getNoteTypeCode(), documentNote);
                }
            }
            else {
                for(Map.Entry<String, DocumentNote> fieldValue : new LinkedHashSet<Map.Entry<String, DocumentNote>>(noteTypesToNotes.entrySet())) {
                    DocumentNote note = referencedDocument.getDocumentNotes(false).getNote(fieldValue.getKey());
                    boolean equal = notesEqual(note, fieldValue.getValue());
                    if(!equal) {
                        noteTypesToNotes.remove(fieldValue.getKey());
                    }
                }
            }
        }
        List<Object> sequencingPrimerFieldValues = new ArrayList<Object>();
        for(int i = 0; i < alignment.getNumberOfSequences(); i++) {
            if(i == alignment.getContigReferenceSequenceIndex()) {
                continue;
            }
            if(noteTypesToNotes.get("sequencingPrimer") != null) { //all sequences already share the same sequencing primer note
                break;
            }
            AnnotatedPluginDocument referencedDocument = alignment.getReferencedDocument(i);
            DocumentNote sequencingPrimerNote = referencedDocument.getDocumentNotes(false).getNote("sequencingPrimer");
            if(sequencingPrimerNote == null) {
                break;
            }
            List<DocumentNoteField> sequencingPrimerFields = sequencingPrimerNote.getFields();
            for (int j = 0; j < sequencingPrimerFields.size(); j++) {
                DocumentNoteField documentNoteField = sequencingPrimerFields.get(j);
                Object fieldValue = sequencingPrimerNote.getFieldValue(documentNoteField.getCode());
                // The first value seen at each field position is stored, and later non-null equal
                // values keep it in place.
                if(sequencingPrimerFieldValues.size() < j + 1) {
                    sequencingPrimerFieldValues.add(sequencingPrimerNote.getFieldValue(documentNoteField.getCode()));
                }
                if(sequencingPrimerFieldValues.get(j) != null && !sequencingPrimerFieldValues.get(j).equals(fieldValue)) { //conflicting value, stop merging this note's fields
                    break;
                }
                if(fieldValue != null) {
                    sequencingPrimerFieldValues.set(j, fieldValue);
                }
            }
            // The merged note is built only when the loop reaches the last row without breaking.
            // If the last row is the reference row it is skipped, and no merged note is made.
            if(i == alignment.getNumberOfSequences() - 1) {
                DocumentNoteType sequencingPrimerNoteType = DocumentNoteUtilities.getNoteType("sequencingPrimer");
                if(sequencingPrimerNoteType != null) {
                    DocumentNote note = sequencingPrimerNoteType.createDocumentNote();
                    // Values are matched by position j, so this assumes the new note lists its
                    // fields in the same order as the reads' notes.
                    for (int j = 0; j < note.getFields().size(); j++) {
                        DocumentNoteField documentNoteField = note.getFields().get(j);
                        Object sequencingPrimerFieldValue = sequencingPrimerFieldValues.get(j);
                        if(sequencingPrimerFieldValue != null) {
                            note.setFieldValue(documentNoteField.getCode(), sequencingPrimerFieldValue);
                        }
                    }
                    noteTypesToNotes.put(sequencingPrimerNoteType.getCode(), note);
                }

            }
        }

        if(noteTypesToNotes == null) {
            return;
        }
        if(noteTypesToNotes.isEmpty()) {
            return;
        }
        // Notes are written to the contig's notes in one pass and saved once.
        AnnotatedPluginDocument.DocumentNotes contigDocumentNotes = contigPluginDocument.getDocumentNotes(true);
        for(Map.Entry<String, DocumentNote> fieldValue : noteTypesToNotes.entrySet()) {
            contigDocumentNotes.setNote(fieldValue.getValue());
        }
        contigDocumentNotes.saveNotes();
    }

    /**
     * A missing note on either side is never equal. Only note1's fields are compared, after the
     * type codes match.
     */
    private static boolean notesEqual(DocumentNote note1, DocumentNote note2) {
        if(note1 == null || note2 == null) {
            return false;
        }
        if(!note1.getNoteTypeCode().equals(note2.getNoteTypeCode())) {
            return false;
        }
        for(DocumentNoteField field : note1.getFields()) {
            if(!GeneralUtilities.safeEquals(note1.getFieldValue(field.getCode()), note2.getFieldValue(field.getCode()))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Field codes never copied onto a contig: values that describe a single sequence document,
     * such as its name, lengths, quality percentages, dates, size and counts.
     */
    private static final List<String> excludedFieldCodes = Arrays.asList(DocumentField.AMBIGUITIES.getCode(),
                DocumentField.BIN.getCode(), DocumentField.CREATED_FIELD.getCode(), DocumentField.DESCRIPTION_FIELD.getCode(),
                DocumentField.FIRST_SEQUENCE_RESIDUES.getCode(),
                DocumentField.HIGH_QUALITY_PERCENT.getCode(), DocumentField.LOW_QUALITY_PERCENT.getCode(), DocumentField.MEDIMUM_QUALITY_PERCENT.getCode(),
                DocumentField.NAME_FIELD.getCode(), DocumentField.POST_TRIM_LENGTH.getCode(),
                DocumentField.SEQUENCE_LENGTH.getCode(), DocumentField.TOPOLOGY_FIELD.getCode(), DocumentField.UNREAD_FIELD.getCode(),
                PluginDocument.MODIFIED_DATE_FIELD.getCode(), "document_size", DocumentField.SEQUENCE_COUNT.getCode());

    /**
     * Returns the contig only when the run had exactly one task and that task saved exactly one
     * contig.
     */
    private static AnnotatedPluginDocument getSingleContigDocument(Map<String, AssemblyResult> assemblyResults) {
        if(assemblyResults.size() == 1) {
            List<AnnotatedPluginDocument> contigs = assemblyResults.values().iterator().next().contigs;
            if(contigs.size() == 1) {
                return contigs.get(0);
            }
        }
        return null;
    }

    /**
     * When a report document is requested it is always saved. Otherwise the report is shown in a
     * non-modal dialog in the client, outside quiet mode, unless the run produced a single contig
     * and the report can be hidden.
     */
    private static void showOrSaveReport(AssemblyOptions assemblyOptions, OperationCallback callback, Map<String, AssemblyResult> assemblyResults, AssemblyReportDocument newReportDocument) throws DocumentOperationException {
        if(assemblyOptions.isSaveReportDocument()) {
            callback.addDocument(DocumentUtilities.createAnnotatedPluginDocument(newReportDocument), false, ProgressListener.EMPTY);
        }
        else if(getSingleContigDocument(assemblyResults) == null || !newReportDocument.canBeHidden()) {
            if(Geneious.isClient()) {
                if(!RuntimeSettings.isQuietMode()) {
                    Dialogs.DialogOptions options = new Dialogs.DialogOptions(new String[] {"Close"}, "Assembly Report", null);
                    options.setModal(false);
                    Dialogs.showDialog(options, AssemblyReportDocumentViewerFactory.createViewer(newReportDocument, true));
                }
            }
        }

    }

    /**
     * Returns no options when no assembler is installed, matching the early return in
     * performOperation.
     */
    public Options getOptions(DocumentOperationInput documentOperationInput) throws DocumentOperationException {
        if(PluginUtilities.getAssemblers().isEmpty()) {
            return null;
        }
        final AnnotatedPluginDocument[] curDocs = documentOperationInput.getInputDocumentsArray();

        return new AssemblyOptions(assemblyType, curDocs, containsChromatogramData(curDocs), documentOperationInput.getLocationOptions(), documentOperationInput.getResultsLocation());
    }

    /**
     * Returns true on the first chromatogram found. Graph documents are checked directly, lists
     * under 10000 sequences only through their first 1000 records, and alignments under 10000
     * sequences in full. Larger lists and alignments are not inspected.
     */
    private static boolean containsChromatogramData(AnnotatedPluginDocument... documents) throws DocumentOperationException{
        for (AnnotatedPluginDocument document : documents) {
            if (NucleotideGraph.class.isAssignableFrom(document.getDocumentClass())) {  //quick check to see if any graph values are populated.
                if (hasChromatogramValues((NucleotideGraph)document.getDocument())) {
                    return true;
                }
            }
            else if (DocumentType.isSequenceList(document)) { //check the first sequences in each list for chromatogram data.
                if (AssemblerInput.getNumberOfNucleotideSequences(document) < 10000) {
                    List<? extends SequenceDocument> records = ((SequenceListDocument)document.getDocument()).getNucleotideSequences();
                    for (int i = 0; i < Math.min(1000, records.size()); i++) {
                        if (hasChromatogramSequence(records.get(i))) {
                            return true;
                        }
                    }
                }
            }
            else if (DocumentType.isAlignment(document)) {  
                if (AssemblerInput.getNumberOfNucleotideSequences(document) < 10000) {
                    for (SequenceDocument record : ((SequenceAlignmentDocument)document.getDocument()).getSequences()) {
                        if (hasChromatogramSequence(record)) {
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

    /**
     * True when any of the channel indices 0 to 3 holds chromatogram values.
     */
    private static boolean hasChromatogramValues(NucleotideGraph sequence) {
        return sequence.hasChromatogramValues(0) || sequence.hasChromatogramValues(1) || sequence.hasChromatogramValues(2) || sequence.hasChromatogramValues(3);
    }

    public boolean loadDocumentsBeforeShowingOptions() {
        return false;
    }

    /**
     * Skipped under tests and in quiet mode. For 10000 or more reads it clears the document
     * selection through invokeNowOrWait, and only when not headless.
     */
    public void unselectForLargeInput(AssemblerInput assemblerInput) {
        if(TestGeneious.isRunningTest()) {
            return;
        }
        if(RuntimeSettings.isQuietMode()) {
            return;
        }
        if(assemblerInput.getNumberOfReadSequences() >= 10000) {
            ThreadUtilities.invokeNowOrWait(new Runnable() {
                public void run() {
                    if(!Geneious.isHeadless())  {
                        DocumentUtilities.unselectDocuments();
                    }
                }
            });
        }
    }

    /**
     * Local runs are allowed when no assembler is installed, so the operation can show its
     * message; otherwise at least one assembler must support local runs.
     */
    @Override
    public boolean canRunOnLocalGeneious() {
        List<Assembler> assemblers = PluginUtilities.getAssemblers();
        if (assemblers.isEmpty()) {
            // Allow running locally when no assemblers are installed.
            return true;
        }
        for (Assembler assembler : assemblers) {
            if (assembler.canRunOnLocalGeneious()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Unlike the local check, having no assemblers gives false here.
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
