/*
 * Runs fast de novo or reference assembly on the selected documents and returns contig documents,
 * plus a list of unassembled reads when any are left over. Inputs are either an alignment, whose
 * marked reference and other ungapped sequences are used, or plain sequences and sequence lists
 * flattened into one list. For plain sequences the longest one is taken as the reference only when
 * it is at least four times as long as the next longest. Reference assembly with exactly two
 * documents, one being a paired-read list, goes through the callback-based assembler. Every other
 * reference run uses the static assembleToReference path, and a run without a reference goes de
 * novo.
 */
package com.nordedex.plugins.fastAssembler;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.DefaultSequenceListDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.PairedReads;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;
import com.nordedex.geneious.publicapi.plugin.Assembler;
import com.nordedex.geneious.publicapi.plugin.AssemblerInput;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Options;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

import unnamed.DebugLog;

public class FastReferenceSequenceAssemblyOperation extends DocumentOperation {

    @Override
    public GeneiousActionOptions getActionOptions() {
        return new GeneiousActionOptions("Fast Assembly (dev only)").setMainMenuLocation(GeneiousActionOptions.MainMenu.Tools, 0.13).setAvailableToWorkflows(false);
    }

    @Override
    public String getHelp() {
        return "New Assembly";
    }

    @Override
    public DocumentSelectionSignature[] getSelectionSignatures() {
        return new DocumentSelectionSignature[]{DocumentSelectionSignature.forNucleotideAlignment(2, Integer.MAX_VALUE), DocumentSelectionSignature.forNucleotideSequences(2, Integer.MAX_VALUE)};
    }

    @Override
    public boolean loadDocumentsBeforeShowingOptions() {
        // The options need the reference length, so documents must be loaded first.
        return true;
    }

    @Override
    public Options getOptions(AnnotatedPluginDocument... documents) throws DocumentOperationException {
        SequenceDocument reference = getReferenceSequence(documents);
        // Without a reference the options are built with a length of 0.
        return new FastAssemblyOptions(reference != null ? reference.getSequenceLength() : 0);
    }

    private static SequenceDocument getReferenceSequence(AnnotatedPluginDocument[] documents) throws DocumentOperationException {
        // The singleton list may hold null when no reference was found.
        return collectSequences(documents, true, false).get(0);
    }

    private static List<SequenceDocument> extractSequences(AnnotatedPluginDocument[] documents, boolean preferAlignment) throws DocumentOperationException {
        // Returns every sequence except the chosen reference.
        return collectSequences(documents, false, preferAlignment);
    }

    private static List<SequenceDocument> collectSequences(AnnotatedPluginDocument[] documents, boolean onlyReference, boolean preferAlignment) throws DocumentOperationException {
        // Only the first document is checked for an alignment; if it is one, the other documents
        // are ignored.
        PluginDocument first = documents[0].getDocument();
        if (first instanceof SequenceAlignmentDocument) {
            SequenceAlignmentDocument alignment = (SequenceAlignmentDocument)first;
            if (onlyReference) return Collections.singletonList(getContigReference(alignment));
            else return getNonReferenceSequences(alignment);
        } else {
            List<SequenceDocument> sequences = new ArrayList<SequenceDocument>();
            for (AnnotatedPluginDocument document : documents) {
                PluginDocument pluginDocument = document.getDocument();
                if (pluginDocument instanceof SequenceListDocument) {
                    // A sequence list contributes each of its nucleotide sequences as a separate
                    // read.
                    for (NucleotideSequenceDocument sequence : ((SequenceListDocument)pluginDocument).getNucleotideSequences()) {
                        sequences.add(sequence);
                    }
                } else sequences.add((SequenceDocument)pluginDocument);
            }
            SequenceDocument biggest = null;
            for (SequenceDocument sequence : sequences) {
                // Strict comparison keeps the earlier sequence when lengths tie.
                if (biggest == null || sequence.getSequenceLength() > biggest.getSequenceLength()) biggest = sequence;
            }
            SequenceDocument reference = null;
            // Second pass finds the longest sequence other than the longest one.
            for (SequenceDocument sequence : sequences) {
                if (sequence == biggest) continue;
                if (reference == null || sequence.getSequenceLength() > reference.getSequenceLength()) reference = sequence;
            }
            // the longest sequence is only taken as the reference if it is at least four times longer than the next longest
            if (biggest != null && reference != null && biggest.getSequenceLength() < reference.getSequenceLength() * 4) {
                // For example, 5000 against 1200 keeps the reference because 5000 is not below
                // 4800, while 4000 against 1200 drops it. A single sequence has no runner-up, so
                // it stays as the reference.
                biggest = null;
            }
            if (onlyReference) return Collections.singletonList(biggest);
            else {
                // When no reference was chosen, removing null leaves every sequence in the list as
                // a read.
                sequences.remove(biggest);
                return sequences;
            }
        }
    }

    public List<AnnotatedPluginDocument> performOperation(AnnotatedPluginDocument[] documents, ProgressListener progressListener, Options options) throws DocumentOperationException {
        FastAssemblyOptions o = (FastAssemblyOptions)options;
        long start = System.currentTimeMillis();
        SequenceDocument reference = getReferenceSequence(documents);
        boolean referenceAssembly = o.isReferenceAssembly();

        // A missing reference is only an error for reference assembly; de novo runs go on without
        // one.
        if (referenceAssembly && reference == null) {
            throw new DocumentOperationException("Failed to find reference sequence");
        }

        List<SequenceDocument> reads = extractSequences(documents, referenceAssembly);
        long took = System.currentTimeMillis() - start;
        DebugLog.log("Took " + took + " to extract reads from source");

        if (!referenceAssembly) return assembleDeNovo(progressListener, reads, o);
        else {
            // allow for pre-paired reads in a single sequence list
            if (documents.length == 2 && (isPairedReadList(documents[0]) || isPairedReadList(documents[1]))) {
                // This is reference assembly with pre-paired reads
                boolean firstIsPairedReads = SequenceListDocument.class.isAssignableFrom(documents[0].getDocumentClass());
                AssemblerInput.ReferenceSequence referenceSequence = new AssemblerInput.ReferenceSequence(firstIsPairedReads ? documents[1] : documents[0], -1);
                // All selected documents, the reference included, are passed as input.
                AssemblerInput input = new AssemblerInput(Arrays.asList(documents), Collections.singletonList(referenceSequence), true);
                final List<AnnotatedPluginDocument> result = new ArrayList<AnnotatedPluginDocument>();
                final DefaultSequenceListDocument unassembled = DefaultSequenceListDocument.forNucleotideSequences(Collections.<NucleotideSequenceDocument>emptyList());
                // Holds the index the next unassembled sequence will take, so a read and its mate
                // can be linked by position.
                final AtomicInteger numberOfUnassembled = new AtomicInteger();
                Assembler.Callback callback = new Assembler.Callback() {
                    @Override
                    public void addContigDocument(SequenceAlignmentDocument doc, NucleotideSequenceDocument consensus, boolean isUsingReference, ProgressListener progress) throws DocumentOperationException {
                        result.add(DocumentUtilities.createAnnotatedPluginDocument(doc, progress));
                    }

                    @Override
                    public void addUnusedRead(AssemblerInput.Read read, ProgressListener progress) throws DocumentOperationException {
                        unassembled.addNucleotideSequence(read.getRead());
                        numberOfUnassembled.incrementAndGet();
                        // Tracing from 0: the read goes to slot 0 and the count becomes 1. The
                        // mate goes to slot 1 and is linked both ways as 0↔1 with each side's own
                        // expected distance, and the count becomes 2.
                        if (read.getMate() != null) {
                            unassembled.addNucleotideSequence(read.getMate());
                            unassembled.setMates(numberOfUnassembled.get() - 1, numberOfUnassembled.get(), read.getExpectedMateDistanceForRead());
                            unassembled.setMates(numberOfUnassembled.get(), numberOfUnassembled.get() - 1, read.getExpectedMateDistanceForMate());
                            numberOfUnassembled.incrementAndGet();
                        }
                    }
                };
                new FastReferenceSequenceAssembly().assemble(o, input, progressListener, callback);
                // Cancellation is checked after assembly returns, before any result documents are
                // added.
                if (progressListener.isCanceled()) throw new DocumentOperationException.Canceled();
                // The unassembled list is only returned when at least one read was added to it.
                if (numberOfUnassembled.get() > 0) result.add(DocumentUtilities.createAnnotatedPluginDocument(unassembled));
                return result;
            } else return assembleToReference(progressListener, reference, reads, o);
        }
    }

    private boolean isPairedReadList(AnnotatedPluginDocument document) {
        return SequenceListDocument.class.isAssignableFrom(document.getDocumentClass()) && PairedReads.class.isAssignableFrom(document.getDocumentClass());
    }

    private List<AnnotatedPluginDocument> assembleDeNovo(ProgressListener progressListener, List<SequenceDocument> reads, FastAssemblyOptions options) throws DocumentOperationException {
        // Progress is split 90 to 10 between assembly and building documents.
        CompositeProgressListener spread = new CompositeProgressListener(progressListener, new double[]{90, 10});
        spread.beginSubtask();
        AssemblyResult result = FastDeNovoAssembly.assembleDeNovo(options, reads, spread);
        // A null result is treated as cancellation.
        if (result == null) throw new DocumentOperationException.Canceled();
        ArrayList<AnnotatedPluginDocument> list = new ArrayList<AnnotatedPluginDocument>();
        spread.beginSubtask("");
        addAssemblyDocuments(spread, result, list);
        return list;
    }

    private void addAssemblyDocuments(ProgressListener spread, AssemblyResult result, List<AnnotatedPluginDocument> list) {
        // One progress step per contig, plus one more when there are unassembled reads.
        int toDo = result.contigs.size() + (result.unassembledReads.size() > 0 ? 1 : 0);
        CompositeProgressListener progress = new CompositeProgressListener(spread, toDo);
        for (int i = 0; i < result.contigs.size(); i++) {
            SequenceAlignmentDocument document = result.contigs.get(i);
            // With several contigs the message numbers them with digit grouping, such as 1,234 of
            // 2,000.
            if (result.contigs.size() > 1) progress.beginSubtask(String.format("Creating contig document %,d of %,d", i + 1, result.contigs.size()));
            else progress.beginSubtask("Creating contig document");
            list.add(DocumentUtilities.createAnnotatedPluginDocument(document, progress));
        }
        // some reads didn't assemble
        if (result.unassembledReads.size() > 0) {
            progress.beginSubtask("Creating unassembled reads document");
            DefaultSequenceListDocument document = DefaultSequenceListDocument.forNucleotideSequences(result.unassembledReads);
            document.setName(DocumentUtilities.getUniqueNameForDocument("Unassembled reads"));
            list.add(DocumentUtilities.createAnnotatedPluginDocument(document, progress));
        }
    }


    private List<AnnotatedPluginDocument> assembleToReference(ProgressListener progressListener, SequenceDocument reference, List<SequenceDocument> reads, FastAssemblyOptions options) throws DocumentOperationException {
        CompositeProgressListener memoryOrTimeProgress = new CompositeProgressListener(progressListener, new double[]{75, 25}); // 75% for assembly, 25% for creating the contig document
        // The first progress share is used by the assembly itself.
        AssemblyResult result = FastReferenceSequenceAssembly.assembleToReference(options, reference, reads, memoryOrTimeProgress);
        if (result == null) throw new DocumentOperationException.Canceled();
        // The first contig is the only one used here; the count check below compares it with the
        // reference alone.
        SequenceAlignmentDocument contig = result.contigs.get(0);
        if (contig.getNumberOfSequences() <= 1) throw new DocumentOperationException("Failed to match any sequences to the reference"); // only contains the reference
        // Moves progress on to the 25% share used for creating the contig document.
        memoryOrTimeProgress.beginNextSubtask();
        long start = DebugLog.currentTime();
        AnnotatedPluginDocument contigDoc = DocumentUtilities.createAnnotatedPluginDocument(contig, memoryOrTimeProgress);
        if (progressListener.isCanceled()) throw new DocumentOperationException.Canceled();
        DebugLog.logElapsed(start, 100L, "createAnnotatedPluginDocument");
        contigDoc.setName(DocumentUtilities.getUniqueNameForDocument("Contig"));
        if (result.unassembledReads.isEmpty()) return Collections.singletonList(contigDoc); // all were assembled
        else {
            // some reads didn't assemble
            DefaultSequenceListDocument document = DefaultSequenceListDocument.forNucleotideSequences(result.unassembledReads);
            document.setName(DocumentUtilities.getUniqueNameForDocument("Unassembled reads"));
            // The unassembled reads document is created without a progress listener.
            AnnotatedPluginDocument readDoc = DocumentUtilities.createAnnotatedPluginDocument(document);
            return Arrays.asList(contigDoc, readDoc);
        }
    }

    private static SequenceDocument getContigReference(SequenceAlignmentDocument alignment) throws DocumentOperationException {
        int index = alignment.getContigReferenceSequenceIndex();
        // A negative reference index means the alignment has no reference, and null is returned.
        if (index < 0) return null;
        else return SequenceExtractionUtilities.removeGaps(alignment.getSequence(index));
    }

    /**
     * Returns every non-reference sequence with gaps removed. A name ending in " (reversed)" is
     * reverse-complemented back to its forward strand.
     */
    private static List<SequenceDocument> getNonReferenceSequences(SequenceAlignmentDocument alignment) throws DocumentOperationException {
        List<SequenceDocument> results = new ArrayList<SequenceDocument>();
        for (int i = 0; i < alignment.getNumberOfSequences(); i++) {
            if (i == alignment.getContigReferenceSequenceIndex()) continue;
            SequenceDocument sequence = SequenceExtractionUtilities.removeGaps(alignment.getSequence(i));
            if (sequence.getName().endsWith(" (reversed)")) sequence = SequenceExtractionUtilities.reverseComplement(sequence);
            results.add(sequence);
        }
        return results;
    }

    @Override
    public double getFractionOfTimeToSaveResults() {
        // Reserves a fifth of the operation's time for saving results.
        return 0.2;
    }

    @Override
    public String getUniqueId() {
        return "fastReferenceAssembly";
    }
}
