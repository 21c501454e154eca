/*
 * Gathers, in one object, the settings and shared state used throughout a single assembly run. The
 * constructor reads AssemblyOptions once: it records the reference documents, creates the on-disk
 * builders for contigs, scaffolds and consensus sequences and the two prepared collectors, and
 * derives flags such as separateOutput and fewInputs. The counters, the atomic flags, the log and
 * the statistics start empty and are there to be updated during the run. getConsensusOptions
 * chooses which consensus settings apply to each alignment, and NotesOnce keeps the first notes
 * supplied.
 */
package com.nordedex.plugins.alignment.assembly;

import com.nordedex.fileimportexport.sequencelist.SequenceListCollector;
import com.nordedex.geneious.common.consensusSequence.ConsensusOptions;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideGraphSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListOnDisk;
import com.nordedex.geneious.publicapi.plugin.Assembler;
import com.nordedex.geneious.publicapi.plugin.AssemblerInput;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.ImportUtilities;
import com.nordedex.utilities.IntCounter;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/**
 * A wrapper class to hide a bunch of the fields that we need to reference often
 */
@SuppressWarnings("ALL")
class AssemblyTask {
    final AssemblyOptions options;
    final boolean consensusOnly;
    final boolean groupingByName;
    final boolean groupingByDocumentFields;
    final boolean assemblingPairsSeparately;
    final NotesOnce notesOnce = new NotesOnce();
    /**
     * Each builder is created in the constructor from AssemblyOperation.newReadsBuilder and held
     * in an AtomicReference, so the builder can be read or replaced as one atomic step.
     */
    final AtomicReference<SequenceListOnDisk.Builder<SequenceDocument>> contigListBuilder;
    final AtomicReference<SequenceListOnDisk.Builder<SequenceDocument>> scaffoldListBuilder;
    final AtomicReference<SequenceListOnDisk.Builder<SequenceDocument>> consensusListBuilder;
    final SequenceListCollector contigExporter;
    final SequenceListCollector scaffoldExporter;
    final boolean savingUnusedReads;
    final boolean savingUsedReads;
    final boolean savingUsedReadsWithMates;
    final boolean writingConsensus;
    final boolean hasPairedReads;
    final boolean savingConsensus;
    final boolean savingContigs;
    final boolean savingReport;
    final List<AnnotatedPluginDocument> referenceDocuments = new ArrayList<AnnotatedPluginDocument>();
    final List<AnnotatedPluginDocument> pendingDocuments = new ArrayList<AnnotatedPluginDocument>();
    private final ConsensusOptions consensusOptions;
    private final ConsensusOptions activeConsensusOptions;
    final boolean mappingToReference;
    final IntCounter counter = new IntCounter(0);
    final int contigLimit;
    final AtomicBoolean anyContigs = new AtomicBoolean(false);
    final AtomicBoolean anyScaffolds = new AtomicBoolean(false);
    final AssemblyStatistics statistics = new AssemblyStatistics();
    final StringBuilder log = new StringBuilder();
    final boolean separateOutput;
    final String namePrefix;
    final Assembler assembler;
    final boolean multipleReferences;
    final AnnotatedPluginDocument[] inputDocuments;
    final DocumentOperation.OperationCallback callback;
    final String assemblyName;
    final List<AssemblerInput.ReferenceSequence> referenceSequences;
    final double partialDataFraction;
    final boolean fewInputs;
    public int contigCount;
    public boolean hasReads;
    /**
     * This list holds the first reference's document when there are several references, or the
     * single reference's document only when that document has exactly one nucleotide sequence.
     */
    final List<AnnotatedPluginDocument> referenceDocumentList = new ArrayList<AnnotatedPluginDocument>();
    /**
     * The source documents of all references, in insertion order, with duplicates removed when
     * several references come from one document.
     */
    final Set<AnnotatedPluginDocument> referenceDocumentSet = new LinkedHashSet<AnnotatedPluginDocument>();
    /**
     * The number of reference sequences when mapping to a reference, otherwise 0.
     */
    final int referenceCount2;

    public AssemblyTask(AssemblyOptions options, DocumentOperation.OperationCallback callback, AnnotatedPluginDocument[] plugInDocs) throws DocumentOperationException {
        this.callback = callback;
        this.options = options;

        int referenceCount = 0;
        if (options.isMappingToReference()){
            final List<AssemblerInput.ReferenceSequence> references = options.getReferenceSequences();
            referenceCount = references.size();

            for (AssemblerInput.ReferenceSequence reference : references) {
                referenceDocumentSet.add(reference.getSourceAnnotatedPluginDocument());
            }
            // Example: three references add only the first one's document. A single reference
            // taken from a document that holds five sequences adds nothing.
            if(references.size() > 1) {
                referenceDocumentList.add(references.get(0).getSourceAnnotatedPluginDocument());
            } else {
                AnnotatedPluginDocument singleReferenceDocument = references.get(0).getSourceAnnotatedPluginDocument();
                if(AssemblerInput.getNumberOfNucleotideSequences(singleReferenceDocument) == 1) {
                    referenceDocumentList.add(singleReferenceDocument);
                }
            }
        }
        this.referenceCount2 = referenceCount;
        partialDataFraction = options.getPartialDataFraction();
        this.referenceSequences = options.getReferenceSequences();
        this.assembler = options.getAssembler();
        // True only when mapping to a reference with more than one reference sequence.
        this.multipleReferences = options.isMappingToReference() && options.getReferenceSequences().size() > 1;
        this.inputDocuments = plugInDocs;
        // create the contig, scaffold and consensus lists
        contigListBuilder = new AtomicReference<SequenceListOnDisk.Builder<SequenceDocument>>(
                AssemblyOperation.newReadsBuilder());
        scaffoldListBuilder = new AtomicReference<SequenceListOnDisk.Builder<SequenceDocument>>(
                AssemblyOperation.newReadsBuilder());
        consensusListBuilder = new AtomicReference<SequenceListOnDisk.Builder<SequenceDocument>>(
                AssemblyOperation.newReadsBuilder());
        contigExporter = new SequenceListCollector(ImportUtilities.CreateSequenceListAction.CreateSequenceList);
        // Both collectors are prepared straight after they are created, so they are ready before
        // any contig or scaffold is added.
        contigExporter.prepare();
        scaffoldExporter = new SequenceListCollector(ImportUtilities.CreateSequenceListAction.CreateSequenceList);
        scaffoldExporter.prepare();
        savingUnusedReads = options.isSavingUnusedReads();
        savingUsedReads = options.isSavingUsedReads();
        savingUsedReadsWithMates = options.isSavingUsedReadsWithMates();
        // Consensus is written when contigs are saved, or when consensus is saved and it is taken
        // from the contigs.
        writingConsensus = (options.isSavingContigs()) || (options.isSavingConsensus() && options.usesContigConsensus());
        hasPairedReads = options.hasPairedReads();
        this.savingConsensus = options.isSavingConsensus();
        this.savingContigs = options.isSavingContigs();
        this.savingReport = options.isSavingReport();
        contigLimit = options.getContigLimit();
        this.consensusOptions = options.getConsensusOptions();
        this.activeConsensusOptions = options.getActiveConsensusOptions();
        this.mappingToReference = options.isMappingToReference();
        // True when the assembler can output only consensus sequences and not full contigs.
        consensusOnly = assembler.getContigOutputSupport() == Assembler.ContigOutputSupport.ConsensusOnly;
        this.groupingByName = options.isGroupingByName();
        this.groupingByDocumentFields = options.isGroupingByDocumentFields();
        boolean isAssemblingPairsSeparately = options.isAssemblingPairsSeparately();
        this.assemblingPairsSeparately = isAssemblingPairsSeparately;
        boolean saveAsList = options.isSavingConsensusAsList();
        // Separate output needs both some kind of splitting (by name, by document fields, by pairs
        // or by lists) and saving the consensus as a list; grouping by name with list saving
        // turned off gives false.
        separateOutput = (groupingByName || groupingByDocumentFields || isAssemblingPairsSeparately || options.isAssemblingListsSeparately()) && saveAsList;
        // The name prefix is dropped when results are saved in a subfolder.
        namePrefix = options.isSavingInSubfolder() ? "" : options.getNamePrefix();

        long numberOfInputSequences = 0;
        // Each document contributes its nucleotide sequence count after the partial-data fraction
        // has been applied.
        for (AnnotatedPluginDocument plugInDoc : plugInDocs) {
            numberOfInputSequences += AssemblerInput.getNumberOfSequencesToUseFromDocument(
                    AssemblerInput.getNumberOfNucleotideSequences(plugInDoc), partialDataFraction);
        }
        // Example: 1000 documents of one sequence each give a total of 1000, which equals the
        // document count, so the flag is true. Two documents of 300 sequences each give 600, which
        // is at least 250 and not 2, so the flag is false.
        fewInputs = numberOfInputSequences < 250 || numberOfInputSequences == plugInDocs.length;
        assemblyName = options.getAssemblyNameFor(plugInDocs);
    }

    /**
     * An alignment with a reference row, when this run is not mapping to a reference, uses the
     * options from getConsensusOptionsFor(true). Otherwise an alignment whose non-reference rows
     * are all nucleotide graph sequences uses consensusOptions, and any other alignment uses the
     * active options.
     */
    public ConsensusOptions getConsensusOptions(SequenceAlignmentDocument alignment){
        if (alignment.getContigReferenceSequenceIndex() >= 0 && !mappingToReference){
            return options.getConsensusOptionsFor(true);
        }
        return isGraphOnly(alignment) ? consensusOptions : activeConsensusOptions;
    }

    /**
     * The reference row is skipped, so an alignment whose only row is the reference, or an empty
     * alignment, counts as graph-only.
     */
    private static boolean isGraphOnly(SequenceAlignmentDocument alignment) {
        for (int i = 0; i < alignment.getNumberOfSequences(); i++) {
            if(i != alignment.getContigReferenceSequenceIndex() && !(alignment.getSequence(i) instanceof NucleotideGraphSequenceDocument)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Keeps only the first notes that are set.
     */
    static class NotesOnce {
    	/**
    	 * The flag is checked instead of the notes, so a null passed first still counts as set and
    	 * blocks any later notes.
    	 */
    	private boolean notesSet = false;
    	AnnotatedPluginDocument.DocumentNotes notes = null;
    	void setNotesOnce(AnnotatedPluginDocument.DocumentNotes notes) {
            if (notesSet) return;
            this.notes = notes;
            notesSet = true;
        }
    }
}
