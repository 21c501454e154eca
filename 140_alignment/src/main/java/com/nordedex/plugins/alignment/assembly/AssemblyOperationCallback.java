/*
 * Receives the results of one assembly job from an assembler and turns them into output through
 * the shared AssemblyTask. Each contig or scaffold is validated against the assembler's declared
 * output support and gets a consensus when one is requested. It is then named and saved through
 * the task's result callback, and its consensus is sent to an exporter. For de novo runs its
 * consensus length is also added to the statistics. Read callbacks count used and unused reads and
 * can add them to list builders held by the task. Counters here are per job, while progress,
 * statistics, exporters and the report are shared through sharedData.
 */
package com.nordedex.plugins.alignment.assembly;

import com.nordedex.geneious.common.consensusSequence.ConsensusSequenceUtilities;
import com.nordedex.geneious.privateApi.readsnaming.model.NamingSchemeClassification;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.Assembler;
import com.nordedex.geneious.publicapi.plugin.AssemblerInput;
import com.nordedex.geneious.publicapi.plugin.AssemblerInput.Read;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.RuntimeDocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.utilities.IntCounter;
import com.google.common.collect.HashMultimap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

/**
 * Handles forwarding of assembly results to DocumentOperation.OperationCallback.
 */
class AssemblyOperationCallback extends Assembler.Callback {
    final AssemblerInput assemblerInput;
    final AssemblyTask sharedData;
    private final AssemblyOptions options;
    /**
     * Per-kind counters drive both numbering ("Contig 1", "Contig 2", ...) and the check that a
     * result flagged as the only one really comes first.
     */
    final IntCounter scaffoldCount = new IntCounter(0);
    final IntCounter contigCount = new IntCounter(0);
    final String sampleName;
    final String entryName;
    /**
     * Receives an entry for each unused-read contig saved as its own document.
     */
    final ArrayList<AssemblyEntry> contigEntries = new ArrayList<AssemblyEntry>();
    /**
     * Documents added through createResultDocument; its size is compared with
     * sharedData.maxDocuments to cap how many are created.
     */
    final List<AnnotatedPluginDocument> createdDocuments = new ArrayList<AnnotatedPluginDocument>();
    final IntCounter unusedReadCount = new IntCounter(0);
    final IntCounter usedReadCount = new IntCounter(0);
    /**
     * Either set once by setNumberOfMappedReads or, while that has not happened, summed from each
     * contig's read count in addResultDocument.
     */
    final IntCounter mappedReadCount = new IntCounter(0);
    private final AtomicBoolean mappedReadsSet = new AtomicBoolean(false);
    @Nonnull
    final AssemblyJob inputEntry;
    private final List<AnnotatedPluginDocument> documents;
    /**
     * Maps each output document to the entry indexes that came from it; empty when the job has no
     * entries. It is passed to SharedMetadataUtils when fields are copied onto result documents.
     */
    private final Map<AnnotatedPluginDocument, Collection<Integer>> fieldsByDocument;

    public AssemblyOperationCallback(final AssemblyTask sharedData,
                                     final AssemblyJob inputEntry) {
        this.sharedData = sharedData;
        this.options = sharedData.options;
        this.inputEntry = inputEntry;
        if(inputEntry.getEntries() == null) {
            fieldsByDocument = Collections.emptyMap();
        }
        else {
            // HashMultimap stores values as a set per key, so a repeated document and index pair
            // is kept once.
            HashMultimap<AnnotatedPluginDocument, Integer> documentToEntries = HashMultimap.create();
            inputEntry.getEntries().forEach(item ->
                    documentToEntries.put(item.getDocument(), item.getIndex()));
            fieldsByDocument = documentToEntries.asMap();
        }
        entryName = inputEntry.getEntryName();
        // A named entry uses its own name; otherwise the options derive a name from the task's
        // default name.
        this.sampleName = entryName != null ? entryName : options.getAssemblyName(sharedData.defaultName);
        this.assemblerInput = inputEntry.getInput();
        this.documents = inputEntry.getOutputDocuments();
        assemblerInput.setSampleName(sampleName);
    }

    /**
     * getAndSet flips the flag atomically, so exactly one call succeeds and any later call throws.
     * The cast to int keeps only the low 32 bits of a count above Integer.MAX_VALUE.
     */
    public void setNumberOfMappedReads(long numberOfMappedReads) {
        boolean alreadySet = mappedReadsSet.getAndSet(true);
        if(alreadySet) {
            throw new IllegalStateException("setNumberOfMappedReads must only be called once");
        }
        mappedReadCount.set((int) numberOfMappedReads);
    }

    public void addContigDocument(final SequenceAlignmentDocument contig, NucleotideSequenceDocument contigConsensus, boolean
            isThisTheOnlyContigGeneratedByDeNovoAssembly, final ProgressListener progressListener) throws DocumentOperationException {
        addContigOrScaffoldDocument(contig, contigConsensus, isThisTheOnlyContigGeneratedByDeNovoAssembly, false, progressListener);
    }

    /**
     * When a consensus is requested, the progress is split in two: the first half covers computing
     * the consensus and the second half is handed on to addResultDocument.
     */
    @Override
    public void addContigOrScaffoldDocument(SequenceAlignmentDocument contig, NucleotideSequenceDocument contigConsensus, boolean isThisTheOnlyContigGeneratedByDeNovoAssembly, boolean isScaffoldRatherThanContig, ProgressListener progressListener) throws DocumentOperationException {
        validateContigOutput(contig, contigConsensus, options, assemblerInput.isGenerateContigs());
        ConsensusHolder consensusHolder = new ConsensusHolder(contigConsensus);
        if(sharedData.includeConsensus) {
            CompositeProgressListener progressListener2 = new CompositeProgressListener(progressListener, 2);
            progressListener2.beginSubtask();
            consensusHolder.computeConsensus(sharedData, contig, progressListener2);
            progressListener2.beginSubtask();
            progressListener = progressListener2;
        }
        addResultDocument(contig, consensusHolder, isThisTheOnlyContigGeneratedByDeNovoAssembly, isScaffoldRatherThanContig, progressListener);
    }

    /**
     * Builds the description and name of one contig or scaffold, optionally creates its document,
     * names and exports its consensus sequences, and records its length for de novo runs. The kind
     * counter is incremented after naming, so the first unnumbered-by-flag result is named with
     * number 1.
     */
    void addResultDocument(SequenceAlignmentDocument contig, ConsensusHolder consensusHolder,
                           boolean isThisTheOnlyContigGeneratedByDeNovoAssembly, boolean isScaffoldRatherThanContig, ProgressListener progressListener) throws DocumentOperationException {
        if(isThisTheOnlyContigGeneratedByDeNovoAssembly) {
            if(sharedData.referenceAssembly) {
                throw new IllegalArgumentException("Shouldn't pass in isThisTheOnlyContigGeneratedByDeNovoAssembly==true for reference sequence assembly");
            }
            // Only the counter of the kind being added is checked, so an only-contig flag after
            // earlier scaffolds is accepted.
            if((isScaffoldRatherThanContig ? scaffoldCount : contigCount).get() > 0) {
                throw new IllegalArgumentException("isThisTheOnlyContigGeneratedByDeNovoAssembly==true but this is not the first result generated");
            }
        }

        String reads = "reads" + " from " + sampleName;
        String toSuffix = "";

        // A consensus-only result has no contig, so the description keeps the plain text "reads
        // from" plus the sample name.
        if(contig != null) {
            // Example: 11 sequences including a reference give 10 reads. If the contig reports 7
            // different mapped reads, the text becomes "7 reads from S mapped to 10 locations in
            // Ref".
            int numReads = contig.getNumberOfSequences();
            if(contig.getContigReferenceSequenceIndex() >= 0) {
                --numReads;
            }

            Object number = contig.getFieldValue(DocumentField.NUMBER_OF_DIFFERENT_MAPPED_READS.getCode());
            if(number instanceof Integer) {
                int mappedLocations = (Integer) number;
                if(mappedLocations < numReads) {
                    toSuffix = StringUtilities.commaFormat(numReads) + " locations in ";
                    numReads = mappedLocations;
                }
            }

            if(numReads == 1) {
                reads = "read" + " from " + sampleName;
            }
            reads = StringUtilities.commaFormat(numReads) + " " + reads;

            // Counts are only accumulated here while no total has been supplied through
            // setNumberOfMappedReads.
            if(!mappedReadsSet.get()) {
                mappedReadCount.set(mappedReadCount.get() + numReads);
            }
            int contigRefIndex = contig.getContigReferenceSequenceIndex();
            if(contigRefIndex >= 0) {
                String reference = contig.getSequence(contigRefIndex).getName();
                reads = reads + " mapped to " + toSuffix + reference;
            }
        }

        String description;
        if(this.sharedData.referenceAssembly) {
            description = reads + " using " + sharedData.assembler.getShortName();
        }
        else {
            description = reads + " assembled using " + sharedData.assembler.getShortName();
        }

        String baseName = isScaffoldRatherThanContig ? "Scaffold" : "Contig";
        String name = buildContigName(contig, isThisTheOnlyContigGeneratedByDeNovoAssembly, baseName, sharedData.baseDescription, sharedData.useCustomName || sharedData.skipContigDocument, this.entryName, options, sharedData.includeReferenceName, sharedData.referenceAssembly, isScaffoldRatherThanContig ? scaffoldCount : contigCount, isScaffoldRatherThanContig);
        String consensusDocumentName = name;
        // lastIndexOf finds the final "Contig" or "Scaffold" in the name, for example turning "S
        // Contig 3" into "S Consensus 3". This only happens for an only contig, a reference
        // assembly or when consensus naming is always on.
        int contigStartIndex = name.lastIndexOf(baseName);
        if(!sharedData.keepContigName) {
            if(contigStartIndex >= 0) {
                if(isThisTheOnlyContigGeneratedByDeNovoAssembly || sharedData.referenceAssembly || sharedData.alwaysNameConsensus) {
                    consensusDocumentName = name.substring(0, contigStartIndex) + "Consensus" + name.substring(contigStartIndex + baseName.length());
                }
            }
        }

        // This shared progress counter moves on for every result, whether or not a document is
        // created for it.
        sharedData.progressCounter.increment();

        (isScaffoldRatherThanContig ? scaffoldCount : contigCount).increment();
        AnnotatedPluginDocument docCreated = null;
        // Once maxDocuments documents exist, later contigs get no document but still have their
        // consensus exported and their statistics recorded.
        if(this.sharedData.createDocuments && this.createdDocuments.size() < sharedData.maxDocuments) {
            docCreated = createResultDocument(contig, progressListener, name, description, this.sharedData.resultCallback, sharedData.includeConsensus || sharedData.includeReadNames, sampleName, documents, this.fieldsByDocument, options.isGroupingByDocumentFields());
            createdDocuments.add(docCreated);
        }
        if(sharedData.includeConsensus) {
            boolean addToResultCallback = !sharedData.skipContigDocument;
            // With no created document, a contig is wrapped in a document that is never added to a
            // callback. It exists only so its fields and shared metadata can be copied onto the
            // consensus sequences.
            if(docCreated == null && contig != null && addToResultCallback) {
                docCreated = DocumentUtilities.createAnnotatedPluginDocument(contig);
                SharedMetadataUtils.propagateSharedFields(docCreated, documents, this.fieldsByDocument);
                if(options.isGroupingByDocumentFields()) {
                    SharedMetadataUtils.mergeFieldsWithPrefix(docCreated, documents, "ReadsNamingScheme", this.fieldsByDocument);
                }
            }

            for(int i = 0; i < consensusHolder.consensusDocuments.size(); ++i) {
                DefaultSequenceDocument consensus = consensusHolder.consensusDocuments.get(i);
                // A single consensus keeps the bare name; several are numbered " 1", " 2", and so
                // on.
                consensus.setName(consensusDocumentName + (consensusHolder.consensusDocuments.size() > 1 ? " " + (i + 1) : ""));
                if(docCreated != null && addToResultCallback) {
                    ConsensusSequenceUtilities.copyContigFields(consensus, docCreated);
                    sharedData.contigNotes.addNotes(docCreated.getDocumentNotes(false));
                }

                consensus.setDescription(description);
                (isScaffoldRatherThanContig ? sharedData.scaffoldExporter : sharedData.contigExporter).addDocument(consensus);
            }
        }

        if(!sharedData.referenceAssembly) {
            // A length of -1 means it was not computed yet. It is then taken from the consensus
            // with gaps removed, or from a consensus generated from the contig.
            if(consensusHolder.consensusLength == -1) {
                if(consensusHolder.consensus != null) {
                    consensusHolder.consensusLength = SequenceExtractionUtilities.removeGaps(consensusHolder.consensus).getSequenceLength();
                }
                else {
                    assert contig != null;
                    consensusHolder.consensusLength = SequenceExtractionUtilities.removeGaps(ConsensusSequenceUtilities.generateConsensus(contig, sharedData.getConsensusOptions(contig), ProgressListener.EMPTY)).getSequenceLength();
                }
            }

            if(isScaffoldRatherThanContig) {
                sharedData.statistics.addScaffoldLength(consensusHolder.consensusLength);
            }
            else {
                sharedData.statistics.addContigLength(consensusHolder.consensusLength);
            }
        }
    }

    /**
     * Handles two shapes of input: a read that carries an unused contig, and a plain read with an
     * optional mate. The assembler must have declared that it provides unused reads.
     */
    public void addUnusedRead(Read readNotUsed, ProgressListener progressListener) throws DocumentOperationException {
        if(!options.getAssembler().providesUnusedReads()) {
            throw new IllegalStateException("Assembler " + options.getAssembler().getShortName() + " returned false from providesUnusedReads yet it provided one");
        }
        else {
            if(readNotUsed.getContig() != null) {
                SequenceAlignmentDocument unusedContig = readNotUsed.getContig();

                // The ungapped length of every sequence in the unused contig is added, including
                // any reference sequence, and this happens for reference assemblies too.
                for(SequenceDocument seq : unusedContig.getSequences()) {
                    sharedData.statistics.addUnusedLength(seq.getCharSequence().getUngappedLength());
                }

                if(sharedData.saveUnusedReads) {
                    AnnotatedPluginDocument contigDoc = DocumentUtilities.createAnnotatedPluginDocument(unusedContig);
                    contigDoc.setName("Unused: " + contigDoc.getName());
                    AnnotatedPluginDocument added = this.sharedData.resultCallback.addDocument(contigDoc, true, ProgressListener.EMPTY);
                    contigEntries.add(new Contig(added));
                }

                // The reference sequence, when present, is not counted as a read.
                unusedReadCount.add(unusedContig.getNumberOfSequences() - (unusedContig.getContigReferenceSequenceIndex() >= 0 ? 1 : 0));
            }
            else {
                // A read with a mate counts as two unused reads; its lengths go to statistics only
                // for de novo runs.
                unusedReadCount.add(readNotUsed.getMate() != null ? 2 : 1);
                if(!sharedData.referenceAssembly) {
                    sharedData.statistics.addUnusedLength(readNotUsed.getRead().getSequenceLength());
                    if(readNotUsed.getMate() != null) {
                        sharedData.statistics.addUnusedLength(readNotUsed.getMate().getSequenceLength());
                    }
                }

                if(sharedData.saveUnusedReads) {
                    if(readNotUsed.getMate() != null) {
                        // Paired reads go to contigListBuilder and single reads to
                        // scaffoldListBuilder, each keeping the expected mate distances for a
                        // pair.
                        sharedData.contigListBuilder.get().addSequenceWithMate(
                                readNotUsed.getRead(),
                                readNotUsed.getMate(),
                                readNotUsed.getExpectedMateDistanceForRead(),
                                readNotUsed.getExpectedMateDistanceForMate(),
                                progressListener);
                    }
                    else {
                        sharedData.scaffoldListBuilder.get().addSequence(readNotUsed.getRead(), progressListener);
                    }
                }
            }

        }
    }

    /**
     * The assembler must have declared that it provides used reads. Reads that carry a contig are
     * then ignored completely, neither counted nor saved.
     */
    @Override
    public void addUsedRead(Read readBeingUsed, ProgressListener progress) throws DocumentOperationException {
        if(!options.getAssembler().providesUsedReads()) {
            throw new IllegalStateException("Assembler " + options.getAssembler().getShortName() + " returned false from providesUsedReads yet it provided one");
        }
        if(readBeingUsed.getContig() != null) {
            return;
        }

        usedReadCount.increment();
        if(readBeingUsed.getMate() != null) {
            usedReadCount.increment();
        }

        // Both paired and single used reads go to consensusListBuilder.
        if(sharedData.saveUsedReads) {
            if(readBeingUsed.getMate() != null) {
                sharedData.consensusListBuilder.get().addSequenceWithMate(
                        readBeingUsed.getRead(),
                        readBeingUsed.getMate(),
                        readBeingUsed.getExpectedMateDistanceForRead(),
                        readBeingUsed.getExpectedMateDistanceForMate(),
                        progress);
            }
            else {
                sharedData.consensusListBuilder.get().addSequence(readBeingUsed.getRead(), progress);
            }
        }
    }


    /**
     * Marks that the assembler added documents of its own, and forwards the document with false as
     * the second argument, where contig documents pass true or a consensus flag.
     */
    public void addDocument(final AnnotatedPluginDocument doc, final ProgressListener progressListener) throws DocumentOperationException {
        sharedData.documentsAdded.set(true);
        sharedData.resultCallback.addDocument(doc, false, progressListener);
    }

    /**
     * Report fragments are collected only when the report is being saved; otherwise they are
     * dropped.
     */
    public void addAssemblyReportText(String textAsHtmlFragment) {
        if(!sharedData.saveReport) {
            return;
        }
        sharedData.reportBuilder.append(textAsHtmlFragment);
    }

    /**
     * Two naming paths. With lists assembled separately or a custom name, the name comes from the
     * entry name and the reference, plus " Contig N" for multi-result de novo runs. Otherwise the
     * base description is combined with the reference name and the kind. Example: "S", reference
     * "chr1" and a reference assembly give "S chr1 Contig", which is trimmed to "S chr1"; the
     * third de novo contig gives "S Contig 3".
     */
    private static String buildContigName(SequenceAlignmentDocument contig,
                                          boolean isThisTheOnlyContigGeneratedByDeNovoAssembly,
                                          String typeOfObjectBeingNamed,
                                          String baseDescription,
                                          boolean useCustomName,
                                          String entryName,
                                          AssemblyOptions options,
                                          boolean includeReferenceName,
                                          boolean referenceAssembly,
                                          IntCounter resultCount,
                                          boolean isScaffold) {
        String baseName = baseDescription;
        // A de novo consensus-only result that is not the only one and has no custom name starts
        // from an empty base, so it is named just "Contig N".
        if(!referenceAssembly && contig == null && !isThisTheOnlyContigGeneratedByDeNovoAssembly && !useCustomName) {
            baseName = "";
        }

        String reference = contig != null && contig.getContigReferenceSequenceIndex() >= 0 ?
                contig.getSequence(contig.getContigReferenceSequenceIndex()).getName() : "";
        if((options.isAssemblingListsSeparately() || useCustomName)) {
            String name = options.expandNameVariables(entryName, reference);
            // When saving into a subfolder without reads in the name, the expanded name is
            // replaced by the entry name, with " assembled to" and the reference added when there
            // is one.
            if(options.isSavingInSubfolder() && !options.isNameContainingReads()) {
                if(reference.length() > 0) {
                    name = entryName + " assembled to " + reference;
                }
                else {
                    name = entryName;
                }
            }

            if(!referenceAssembly && !isThisTheOnlyContigGeneratedByDeNovoAssembly) {
                name = name + " " + typeOfObjectBeingNamed + " " + (1 + resultCount.get());
            }

            return name;
        }
        else {
            if(includeReferenceName && contig != null && contig.getContigReferenceSequenceIndex() >= 0) {
                if(baseName.length() > 0 && !baseName.endsWith(" ")) {
                    baseName = baseName + " ";
                }

                baseName = baseName + reference + " ";
            }

            baseName = baseName + typeOfObjectBeingNamed;
            if(!referenceAssembly) {
                if(isThisTheOnlyContigGeneratedByDeNovoAssembly) {
                    // A lone de novo contig with a non-empty description drops the trailing "
                    // Contig", so "S Contig" becomes "S"; scaffolds keep their suffix.
                    if(!isScaffold && baseDescription.length() > 0 && baseName.endsWith(" " + typeOfObjectBeingNamed)) {
                        baseName = baseName.substring(0, baseName.length() - 1 - typeOfObjectBeingNamed.length());
                    }
                }
                else {
                    baseName = baseName + " " + (1 + resultCount.get());
                }
            }
            else if(baseName.endsWith(" " + typeOfObjectBeingNamed)) {
                baseName = baseName.substring(0, baseName.length() - 1 - typeOfObjectBeingNamed.length());
            }
            // Grouping by document fields overrides everything built above with the scheme name
            // plus the literal " Contig", numbered unless it is the only result.
            if(options.isGroupingByDocumentFields() && contig != null) {
                baseName = buildSchemeName(contig) + " Contig";
                if(!isThisTheOnlyContigGeneratedByDeNovoAssembly) {
                    baseName = baseName + " " + (1 + resultCount.get());
                }
            }
            return baseName;
        }
    }

    /**
     * Reads the identifier and chain fields from the contig's first sequence. A missing identifier
     * is reported as an unchecked RuntimeDocumentOperationException.
     */
    private static String buildSchemeName(SequenceAlignmentDocument contig) {
        String identifierFieldName = NamingSchemeClassification.Identifier.getDocumentFieldName();
        String chainFieldName = NamingSchemeClassification.Chain.getDocumentFieldName();
        SequenceDocument sequence = contig.getSequence(0);
        String identifier = (String)sequence.getFieldValue(identifierFieldName);
        if(identifier == null) {
            throw new RuntimeDocumentOperationException(new DocumentOperationException("The Identifier classification field should always have " +
                    "been set when assembling by name scheme."));
        } else {
            String chain = (String)sequence.getFieldValue(chainFieldName);
            return joinNameParts(identifier, chain);
        }
    }

    /**
     * Example: identifier "S1" and chain "K" give "S1_K"; a null chain gives "S1".
     */
    public static String joinNameParts(String identifier, @Nullable String chain) {
        return chain == null ? identifier : identifier + "_" + chain;
    }

    /**
     * Splits progress in two: the first half wraps the contig in a document, which then has its
     * content loaded after a cancel check. The second half is passed to the callback's
     * addDocument. The document the callback returns is what the caller records.
     */
    private static AnnotatedPluginDocument createResultDocument(SequenceAlignmentDocument seq, ProgressListener progressListener, String baseName, String base, DocumentOperation.OperationCallback callback, boolean isDocument, String sampleName, List<AnnotatedPluginDocument> documents, Map<AnnotatedPluginDocument, Collection<Integer>> fields, boolean needToMergeFields) throws DocumentOperationException {
        CompositeProgressListener compositeProgressListener = new CompositeProgressListener(progressListener, 2);
        compositeProgressListener.beginSubtask();
        AnnotatedPluginDocument newExportDocument = DocumentUtilities.createAnnotatedPluginDocument(seq, compositeProgressListener);
        if(compositeProgressListener.isCanceled()) {
            throw new DocumentOperationException.Canceled();
        }
        else {
            // load the document
            newExportDocument.getDocument();
            compositeProgressListener.beginSubtask();
            newExportDocument.setName(baseName);
            if(base != null) {
                newExportDocument.setFieldValue(DocumentField.DESCRIPTION_FIELD, base);
            }

            // The sample name field is always set, while the description is set only when it is
            // non-null.
            newExportDocument.setFieldValue(DocumentField.SAMPLE_NAME_FIELD, sampleName);

            SharedMetadataUtils.propagateSharedFields(newExportDocument, documents, fields);
            if(needToMergeFields) {
                SharedMetadataUtils.mergeFieldsWithPrefix(newExportDocument, documents, "ReadsNamingScheme", fields);
            }

            return callback.addDocument(newExportDocument, isDocument, compositeProgressListener);
        }
    }

    /**
     * Checks the result against the assembler's declared output support. ConsensusOnly needs a
     * consensus and no contig, and ContigsOnly needs a contig and no consensus.
     * ContigsAndConsensus needs a consensus and allows a missing contig only when contig
     * generation is off. Any other support value is not checked.
     */
    static void validateContigOutput(SequenceAlignmentDocument contig, NucleotideSequenceDocument contigConsensus,
                                     AssemblyOptions options, boolean generateContigs) {
        Assembler.ContigOutputSupport contigOutput = options.getAssembler().getContigOutputSupport();
        if(contigOutput == Assembler.ContigOutputSupport.ConsensusOnly) {
            if(contig != null) {
                throw new IllegalArgumentException("Assembly algorithm return Assembler.ContigOutputSupport.ConsensusOnly from getContigOutputSupport() yet it generated a contig");
            }

            if(contigConsensus == null) {
                throw new IllegalArgumentException("Assembly algorithm return Assembler.ContigOutputSupport.ConsensusOnly from getContigOutputSupport() yet it didn't generate a consensus sequence");
            }
        }

        if(contigOutput == Assembler.ContigOutputSupport.ContigsOnly) {
            if(contig == null) {
                throw new IllegalArgumentException("Assembly algorithm return Assembler.ContigOutputSupport.ContigsOnly from getContigOutputSupport() yet it didn't generate a contig");
            }

            if(contigConsensus != null) {
                throw new IllegalArgumentException("Assembly algorithm return Assembler.ContigOutputSupport.ContigsOnly from getContigOutputSupport() yet it generated a consensus sequence");
            }
        }

        if(contigOutput == Assembler.ContigOutputSupport.ContigsAndConsensus) {
            if(contig == null && generateContigs) {
                throw new IllegalArgumentException("Assembly algorithm return Assembler.ContigOutputSupport.ContigsAndConsensus from getContigOutputSupport() yet it didn't generate a contig");
            }
            if(contigConsensus == null) {
                throw new IllegalArgumentException("Assembly algorithm return Assembler.ContigOutputSupport.ContigsAndConsensus from getContigOutputSupport() yet it didn't generate a consensus sequence");
            }
        }

    }
}
