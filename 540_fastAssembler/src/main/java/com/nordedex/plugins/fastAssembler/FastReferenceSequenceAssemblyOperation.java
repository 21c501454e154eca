/*
 * Provides a menu operation that assembles selected nucleotide sequences, either to a reference or
 * de novo, and turns the results into new documents. selectSequences gathers the input. It either
 * reads a reference-bearing alignment, or it flattens sequences and sequence lists and takes the
 * longest as reference when it is at least four times the second longest. performOperation then
 * picks one of three paths from the options and the selection: a callback-driven reference
 * assembly when two documents include a paired-read list, runReferenceAssembly for other reference
 * runs, or runDeNovoAssembly. Contigs and leftover reads are wrapped as annotated documents, and
 * cancellation is raised as DocumentOperationException.Canceled.
 */
package com.nordedex.plugins.fastAssembler;

import com.nordedex.geneious.common.debug.Timing;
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
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

/**
 * The options dialog depends on the reference found in the selected documents, so the documents
 * must be loaded before options are built.
 */
public class FastReferenceSequenceAssemblyOperation extends DocumentOperation {
    public GeneiousActionOptions getActionOptions() {
        // Places the operation in the Tools main menu at position 0.13 and keeps it out of
        // workflows.
        return new GeneiousActionOptions("Fast Assembly (dev only)").setMainMenuLocation(GeneiousActionOptions.MainMenu.Tools, 0.13)
                .setAvailableToWorkflows(false);
         
    }

    public String getHelp() {
        return "New Assembly";
    }

    public DocumentSelectionSignature[] getSelectionSignatures() {
        // Accepts either nucleotide alignments or nucleotide sequences; both signatures have a
        // lower bound of 2 and no upper bound.
        return new DocumentSelectionSignature[]{
                DocumentSelectionSignature.forNucleotideAlignment(2, Integer.MAX_VALUE),
                DocumentSelectionSignature.forNucleotideSequences(2, Integer.MAX_VALUE)
        };
    }

    public boolean loadDocumentsBeforeShowingOptions() {
        // Returning true lets getOptions read the actual document contents to find a reference
        // before the options are created.
        return true;
    }

    public Options getOptions(AnnotatedPluginDocument... documents) throws DocumentOperationException {
        SequenceDocument reference = findReferenceSequence(documents);
        // Passes the detected reference length, or 0 when none qualifies, for example an alignment
        // without a reference index or a longest sequence under four times the second longest.
        return new FastAssemblyOptions(reference != null ? reference.getSequenceLength() : 0);
    }

    private static SequenceDocument findReferenceSequence(AnnotatedPluginDocument[] documents) throws DocumentOperationException {
        // Returns the single element of the reference-mode list, which may be null.
        return selectSequences(documents, true, false).get(0);
    }

    private static List<SequenceDocument> getSequencesForAssembly(AnnotatedPluginDocument[] documents, boolean referenceSequenceWasPassedIn) throws DocumentOperationException {
        // Returns every extracted sequence except the one chosen as reference; when no reference
        // qualifies, all sequences are returned as reads.
        return selectSequences(documents, false, referenceSequenceWasPassedIn);
    }

    private static List<SequenceDocument> selectSequences(AnnotatedPluginDocument[] documents, boolean findReferenceSequence, boolean referenceSequenceWasPassedIn) throws DocumentOperationException {
        // With findReferenceSequence true the result is a one-element list holding the reference
        // or null; otherwise it holds the reads.
        PluginDocument firstDocument = documents[0].getDocument();
        // An alignment as the first document decides the mode for the whole selection, and any
        // further documents are not looked at.
        if(firstDocument instanceof SequenceAlignmentDocument) {
            SequenceAlignmentDocument multipleAlignment = (SequenceAlignmentDocument) firstDocument;
            if(findReferenceSequence) {
                return Collections.singletonList(getReferenceContigSequence(multipleAlignment));
            }
            return getUnreferencedSequences(multipleAlignment);
        }
        
        // Sequence lists contribute each of their nucleotide sequences; any other document is cast
        // directly, so a non-sequence document would throw ClassCastException here.
        List<SequenceDocument> sequences = new ArrayList<>();
        for (AnnotatedPluginDocument annotatedDocument : documents) {
            PluginDocument document = annotatedDocument.getDocument();
            if(document instanceof SequenceListDocument) {
                for (NucleotideSequenceDocument sequence : ((SequenceListDocument) document).getNucleotideSequences()) {
                    sequences.add(sequence);
                }
            }
            else {
                sequences.add((SequenceDocument) document);
            }
        }
        SequenceDocument longest = null;
        for (SequenceDocument sequence : sequences) {
            // The strict comparison keeps the first of several equally long sequences as the
            // longest.
            if(longest == null || sequence.getSequenceLength() > longest.getSequenceLength()) {
                longest = sequence;
            }
        }
        SequenceDocument secondLongest = null;
        for (SequenceDocument sequence : sequences) {
            // The search skips the longest by identity, so an equally long duplicate can become
            // the second longest; two 500-base sequences then give 500 < 2000 and no reference.
            if(sequence == longest) {
                continue;
            }
            if(secondLongest == null || sequence.getSequenceLength() > secondLongest.getSequenceLength()) {
                secondLongest = sequence;
            }
        }
        // Example: lengths 1000 and 300 give 1000 < 1200, so there is no reference; lengths 1500
        // and 300 give 1500 >= 1200, so the 1500-base sequence is the reference. With a single
        // sequence, secondLongest stays null and that sequence is kept.
        if(longest != null && secondLongest != null && longest.getSequenceLength() < (secondLongest.getSequenceLength() * 4)) {
            // Reference sequence is too short to assemble reads to
            longest = null;
        }
        if(findReferenceSequence) {
            return Collections.singletonList(longest);
        }
        else {
            // List.remove(Object) drops the first element equal to the reference; a null reference
            // leaves the list as it is.
            sequences.remove(longest);
            return sequences;
        }
    }

    public List<AnnotatedPluginDocument> performOperation(AnnotatedPluginDocument[] annotatedDocuments, ProgressListener progressListener, Options options) throws DocumentOperationException {

        FastAssemblyOptions ops = (FastAssemblyOptions) options;

        long start = SystemUtilities.milliTime();
        // Reference detection and read extraction always run first and are timed together, before
        // the options pick an assembly path.
        SequenceDocument reference = findReferenceSequence(annotatedDocuments);
        boolean referenceSequenceWasPassedIn = ops.useReferenceSequence();
        // A reference run with no qualifying reference fails before any assembly work starts.
        if(referenceSequenceWasPassedIn && reference == null) {
            throw new DocumentOperationException("Failed to find reference sequence");
        }
        List<SequenceDocument> readsForAssembly = getSequencesForAssembly(annotatedDocuments, referenceSequenceWasPassedIn);

        long timeTakenToExtractSequences = SystemUtilities.milliTime() - start;
        Timing.log("Took " + timeTakenToExtractSequences + " to extract reads from source");
        
        if(referenceSequenceWasPassedIn) {
            // With exactly two documents and at least one paired-read list, the assembler takes
            // the documents themselves so mate pairing is kept. The reference is the other
            // document, and the detected longest sequence only serves the null check above.
            if(annotatedDocuments.length == 2 && (isPairedReads(annotatedDocuments[0]) || isPairedReads(annotatedDocuments[1]))) {
                // If the first document is any sequence list, the second document becomes the
                // reference; otherwise the first one does.
                boolean pairedReadsFirst = SequenceListDocument.class.isAssignableFrom(annotatedDocuments[0].getDocumentClass());
                AssemblerInput.ReferenceSequence referenceSequence = new AssemblerInput.ReferenceSequence(annotatedDocuments[pairedReadsFirst ? 1 : 0], -1);
                AssemblerInput assemblerInput = new AssemblerInput(Arrays.asList(annotatedDocuments), Collections.singletonList(referenceSequence), true);
                final List<AnnotatedPluginDocument> newDocuments = new ArrayList<>();
                final DefaultSequenceListDocument sequenceListDocument = DefaultSequenceListDocument.forNucleotideSequences(Collections.<NucleotideSequenceDocument>emptyList());
                // An AtomicInteger serves as a counter the anonymous callback can update, since
                // captured locals must be effectively final.
                final AtomicInteger count = new AtomicInteger();
                // Adds each contig straight away as an annotated document and appends unplaced
                // reads to one shared list document.
                Assembler.Callback callback = new Assembler.Callback() {
                    @Override
                    public void addContigDocument(SequenceAlignmentDocument document, NucleotideSequenceDocument consensus, boolean unusedFlagArtifactFromDeNovoAssembly, ProgressListener callbackProgressListener) throws DocumentOperationException {
                        newDocuments.add(DocumentUtilities.createAnnotatedPluginDocument(document, callbackProgressListener));
                    }

                    @Override
                    public void addUnusedRead(AssemblerInput.Read read, ProgressListener callbackProgressListener) throws DocumentOperationException {
                        // count always equals the number of sequences already in the list, so a
                        // newly added read sits at count-1. Example: on an empty list the read
                        // goes to index 0 and count becomes 1, and its mate goes to index 1. The
                        // two setMates calls then link 0 to 1 and 1 to 0, each with its own
                        // expected distance, and count becomes 2.
                        sequenceListDocument.addNucleotideSequence(read.getRead());
                        count.incrementAndGet();
                        if (read.getMate() != null) {
                            sequenceListDocument.addNucleotideSequence(read.getMate());
                            sequenceListDocument.setMates(count.get()-1, count.get(), read.getExpectedMateDistanceForRead());
                            sequenceListDocument.setMates(count.get(), count.get()-1, read.getExpectedMateDistanceForMate());
                            count.incrementAndGet();
                        }
                    }
                };
                FastReferenceSequenceAssembly assembler = new FastReferenceSequenceAssembly();
                assembler.assemble(ops, assemblerInput, progressListener, callback);
                // Cancellation is checked after assemble returns, so partial results are thrown
                // away rather than returned.
                if(progressListener.isCanceled()) {
                    throw new DocumentOperationException.Canceled();
                }
                // The unused-reads document is added only when at least one read was left
                // unplaced.
                if(count.get() > 0) {
                    newDocuments.add(DocumentUtilities.createAnnotatedPluginDocument(sequenceListDocument));
                }
                return newDocuments;
            }
            else {
                return runReferenceAssembly(progressListener, reference, readsForAssembly, ops);
            }
        }
        else {
            return runDeNovoAssembly(progressListener, readsForAssembly, ops);
        }
    }

    private boolean isPairedReads(AnnotatedPluginDocument document) {
        // The document class must be both a sequence list and PairedReads.
        return SequenceListDocument.class.isAssignableFrom(document.getDocumentClass()) && PairedReads.class.isAssignableFrom(document.getDocumentClass());
    }

    private List<AnnotatedPluginDocument> runDeNovoAssembly(ProgressListener progressListener, List<SequenceDocument> reads, FastAssemblyOptions ops) throws DocumentOperationException {
        // Progress is split 90 to 10 between assembling and creating documents, and a null result
        // from FastDeNovoAssembly is taken as cancellation.
        final CompositeProgressListener compositeProgressListener = new CompositeProgressListener(progressListener, new double[]{90, 10});
        compositeProgressListener.beginSubtask();
        AssemblyResult result = FastDeNovoAssembly.assembleDocuments(ops, reads, compositeProgressListener);
        if(result == null) {
            throw new DocumentOperationException.Canceled();
        }
        ArrayList<AnnotatedPluginDocument> results = new ArrayList<AnnotatedPluginDocument>();

        compositeProgressListener.beginSubtask("");
        addAssemblyResults(compositeProgressListener, result, results);
        return results;
    }

    private void addAssemblyResults(final ProgressListener progressListener, AssemblyResult result, ArrayList<AnnotatedPluginDocument> results) {
        // One progress subtask per contig, plus one for unassembled reads when there are any;
        // three contigs with leftovers give four subtasks, labelled "Creating contig document 1 of
        // 3" and so on. Results are appended to the caller's list.
        final CompositeProgressListener compositeProgressListener = new CompositeProgressListener(progressListener, result.alignmentDocuments.size() + (result.nucleotideDocuments.size() > 0 ? 1 : 0));
        for (int i = 0; i < result.alignmentDocuments.size(); i++) {
            SequenceAlignmentDocument alignmentDocument = result.alignmentDocuments.get(i);
            if(result.alignmentDocuments.size() > 1) {
                compositeProgressListener.beginSubtask(String.format("Creating contig document %,d of %,d", i + 1, result.alignmentDocuments.size()));
            }
            else {
                compositeProgressListener.beginSubtask("Creating contig document");
            }
            results.add(DocumentUtilities.createAnnotatedPluginDocument(alignmentDocument, compositeProgressListener));
        }
        if(result.nucleotideDocuments.size() > 0) {
            compositeProgressListener.beginSubtask("Creating unassembled reads document");
            // All unassembled reads go into a single list document with a unique name.
            DefaultSequenceListDocument sequenceListDocument = DefaultSequenceListDocument.forNucleotideSequences(result.nucleotideDocuments);
            sequenceListDocument.setName(DocumentUtilities.getUniqueNameForDocument("Unassembled reads"));
            results.add(DocumentUtilities.createAnnotatedPluginDocument(sequenceListDocument, compositeProgressListener));
        }
    }

    private List<AnnotatedPluginDocument> runReferenceAssembly(ProgressListener progressListener, SequenceDocument reference, List<SequenceDocument> readsForAssembly, FastAssemblyOptions ops) throws DocumentOperationException {
        // Progress is split 75 to 25 between assembly and wrapping the contig, and only the first
        // alignment of the result is used as the contig.
        final CompositeProgressListener compositeProgressListener = new CompositeProgressListener(progressListener, new double[]{75, 25});
        AssemblyResult result = FastReferenceSequenceAssembly.assembleToReference(ops, reference, readsForAssembly, compositeProgressListener);
        if(result == null) {
            throw new DocumentOperationException.Canceled();
        }
        SequenceAlignmentDocument contig = result.alignmentDocuments.get(0);
        if (contig.getNumberOfSequences() <= 1) {
            // Only reference sequence present
            throw new DocumentOperationException("Failed to match any sequences to the reference");
        }

        // Moves the composite listener to its 25 percent part before the contig document is
        // created.
        compositeProgressListener.beginNextSubtask();
        long started = Timing.now();
        AnnotatedPluginDocument contigAnnotatedDoc = DocumentUtilities.createAnnotatedPluginDocument(contig, compositeProgressListener);
        // Cancellation is checked on the caller's listener once document creation has finished.
        if(progressListener.isCanceled()) {
            throw new DocumentOperationException.Canceled();
        }
        // Logs only when creating the annotated document took longer than 100 ms.
        Timing.logIfSlow(started, 100L, "createAnnotatedPluginDocument");
        contigAnnotatedDoc.setName(DocumentUtilities.getUniqueNameForDocument("Contig"));
        if(result.nucleotideDocuments.isEmpty()) {
            return Collections.singletonList(contigAnnotatedDoc);
        }
        else {
            // Leftover reads become a second result document, and unlike the contig, its creation
            // reports no progress.
            DefaultSequenceListDocument unusedSequencesDoc = DefaultSequenceListDocument.forNucleotideSequences(result.nucleotideDocuments);
            unusedSequencesDoc.setName(DocumentUtilities.getUniqueNameForDocument("Unassembled reads"));
            AnnotatedPluginDocument unusedSequencesAnnotated = DocumentUtilities.createAnnotatedPluginDocument(unusedSequencesDoc);
            return Arrays.asList(contigAnnotatedDoc, unusedSequencesAnnotated);
        }
    }


    private static SequenceDocument getReferenceContigSequence(SequenceAlignmentDocument contig) throws DocumentOperationException {
        int indexOfReference = contig.getContigReferenceSequenceIndex();
        // A negative reference index means the alignment has no reference row, so null is
        // returned; otherwise the reference row is returned with its gaps stripped.
        if(indexOfReference < 0) {
            return null;
        }
        return SequenceExtractionUtilities.removeGaps(contig.getSequence(indexOfReference));
    }

    private static List<SequenceDocument> getUnreferencedSequences(SequenceAlignmentDocument doc) throws DocumentOperationException {
        List<SequenceDocument> unreferencedSequences = new ArrayList<>();
        for (int i = 0; i < doc.getNumberOfSequences(); i++) {
            // Only the reference row is skipped, so with a negative reference index every row is
            // kept.
            if(i != doc.getContigReferenceSequenceIndex()) {
                SequenceDocument seq = SequenceExtractionUtilities.removeGaps(doc.getSequence(i));
                // Rows whose name ends in " (reversed)" are reverse-complemented after their gaps
                // are removed.
                if(seq.getName().endsWith(" (reversed)")) {
                    seq = SequenceExtractionUtilities.reverseComplement(seq);
                }
                unreferencedSequences.add(seq);
            }
        }
        return unreferencedSequences;
    }

    @Override
    public double getFractionOfTimeToSaveResults() {
        // Reports 0.2 as the fraction of the operation's time set aside for saving results.
        return 0.2;
    }

    @Override
    public String getUniqueId() {
        return "fastReferenceAssembly";
    }
}
