/*
 * Runs a fast assembly of nucleotide reads, either against a reference sequence or de novo, from a
 * selection of sequences or of one sequence alignment. performOperation first picks the reference
 * and the reads from the selection through one shared extraction routine. It then hands them to
 * FastReferenceSequenceAssembly or FastDeNovoAssembly and wraps the resulting contigs and unused
 * reads as new documents. A null result from either assembler is treated as cancellation. The
 * options dialog is built from the same reference lookup, so the documents are loaded before it is
 * shown.
 */
package com.nordedex.plugins.alignment.assembly.fast;

import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.DefaultSequenceListDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Options;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

public class FastReferenceSequenceAssemblyOperation extends DocumentOperation {

    @Override
    public GeneiousActionOptions getActionOptions() {
        return new GeneiousActionOptions("New Assembly").setInMainToolbar(true);
    }

    public String getHelp() {
        return "New Assembly";
    }

    @Override
    public DocumentSelectionSignature[] getSelectionSignatures() {
        // Accepts at least two items, either nucleotide alignments or nucleotide sequences.
        return new DocumentSelectionSignature[]{
                DocumentSelectionSignature.forNucleotideAlignment(2, Integer.MAX_VALUE),
                DocumentSelectionSignature.forNucleotideSequences(2, Integer.MAX_VALUE)
        };
    }

    @Override
    public boolean loadDocumentsBeforeShowingOptions() {
        return true;
    }

    @Override
    public Options getOptions(AnnotatedPluginDocument... documents) throws DocumentOperationException {
        SequenceDocument ref = getReferenceSequence(documents);
        // A selection with no qualifying reference gives the options a reference length of 0.
        return new FastReferenceSequenceAssemblyOptions(ref != null ? ref.getSequenceLength() : 0);
    }

    /**
     * Gets the reference sequence from a user's selection.  If the selection contains a Sequence Alignment it is the Reference Sequence of the Sequence Alignment.
     * Otherwise it is the longest Sequence in the Selection, provided it is at least four times as long as the second longest.
     * @param annotatedPluginDocuments The User Selection
     * @return The reference sequence, or null if there is none
     * @throws DocumentOperationException May be thrown if the reference sequence cannot be extracted from the user selection
     */
    private static SequenceDocument getReferenceSequence(AnnotatedPluginDocument[] annotatedPluginDocuments) throws DocumentOperationException {
        // The singleton list may hold null, so callers must check the returned reference.
        return (SequenceDocument)getReadsOrReferenceSequence(annotatedPluginDocuments, true, false).get(0);
    }

    /**
     * @param annotatedPluginDocuments User selection
     * @param isReferenceAssembly A flag to indicate if this operation is to perform a reference assembly or a de novo assembly
     * @return The reads form the user selection. If the selection contains a Sequence Alignment it is the original unaligned, ungapped, unreversed reads from the alignment
     * @throws DocumentOperationException May be thrown if the reads cannot be extracted from the user selection
     */
    private static List<SequenceDocument> getReads(AnnotatedPluginDocument[] annotatedPluginDocuments, boolean isReferenceAssembly) throws DocumentOperationException {
        return getReadsOrReferenceSequence(annotatedPluginDocuments, false, isReferenceAssembly);
    }

    private static List<SequenceDocument> getReadsOrReferenceSequence(AnnotatedPluginDocument[] annotatedPluginDocuments, boolean wantReferenceSequence, boolean isReferenceAssmebly) throws DocumentOperationException {
        // Only the first selected document decides the mode; if it is an alignment, any other
        // selected documents are ignored.
        PluginDocument firstDoc = annotatedPluginDocuments[0].getDocument();

        if (firstDoc instanceof SequenceAlignmentDocument) {

            SequenceAlignmentDocument sequenceAlignmentDocument = (SequenceAlignmentDocument) firstDoc;
            if(wantReferenceSequence) {
                // For an alignment, the reference is its contig reference row with gaps removed,
                // or null when it has none.
                return Collections.singletonList(extractReferenceSequence(sequenceAlignmentDocument));
            }

            return extractOriginalReads(sequenceAlignmentDocument);
        }
        else {
            List<SequenceDocument> reads = new ArrayList<SequenceDocument>();
            // Sequence lists are flattened into their nucleotide sequences; any other document is
            // cast to SequenceDocument and would fail the cast if it were not one.
            for (AnnotatedPluginDocument annotatedDocument : annotatedPluginDocuments) {
                PluginDocument doc = annotatedDocument.getDocument();
                if(doc instanceof SequenceListDocument) {
                    SequenceListDocument sequenceListDocument = (SequenceListDocument) doc;
                    for (NucleotideSequenceDocument document : sequenceListDocument.getNucleotideSequences()) {
                        reads.add(document);
                    }
                } else {
                    reads.add((SequenceDocument)doc);
                }
            }

            SequenceDocument longest = null;
            //get the longest
            for (SequenceDocument sequenceDocument : reads) {
                // The comparison is strict, so among reads of equal greatest length the first one
                // in selection order is kept.
                if (longest == null || sequenceDocument.getSequenceLength() > longest.getSequenceLength()) {
                    longest = sequenceDocument;
                }
            }

            //get the biggest that is not the longest
            SequenceDocument secondLongest = null;
            for (SequenceDocument sequenceDocument : reads) {
                // The longest read is excluded by identity, so a second read of the same length
                // still counts as second longest.
                if(sequenceDocument != longest && (secondLongest == null || sequenceDocument.getSequenceLength() > secondLongest.getSequenceLength())) {
                    secondLongest = sequenceDocument;
                }

            }

            // The longest read becomes the reference only if it is at least four times the second
            // longest. For example, 3000 against 800 gives 3000 < 3200, so there is no reference;
            // 4000 against 1000 keeps it. With a single read, secondLongest stays null and that
            // read is kept.
            if (longest != null && secondLongest != null && longest.getSequenceLength() < secondLongest.getSequenceLength() * 4) {
                longest = null;
            }
            if(wantReferenceSequence) {
                return Collections.singletonList(longest); //may be null.
            } else {
                // Whichever read qualified as reference is removed from the reads for both
                // assembly kinds. When there is none, remove(null) only drops a null entry, so the
                // list is normally left whole.
                reads.remove(longest);
            }

            return reads;
        }
    }

    @Override
    public List<AnnotatedPluginDocument> performOperation(AnnotatedPluginDocument[] annotatedDocuments, ProgressListener progressListener, Options _options) throws DocumentOperationException {
        FastReferenceSequenceAssemblyOptions options = (FastReferenceSequenceAssemblyOptions) _options;

        long start = System.currentTimeMillis();
        SequenceDocument ref = getReferenceSequence(annotatedDocuments);
        boolean isReferenceAssembly = options.isReferenceAssembly();
        // A reference assembly cannot proceed without a reference; de novo assembly ignores a
        // missing one.
        if(isReferenceAssembly && ref == null) {
            throw new DocumentOperationException("Failed to find reference sequence");
        }
        List<SequenceDocument> reads = getReads(annotatedDocuments, isReferenceAssembly);
        long duration = System.currentTimeMillis() - start;
        // The logged time covers only reference and read extraction, not the assembly itself.
        Logs.temp("Took " + duration + " to extract reads from source");

        final List<AnnotatedPluginDocument> result;
        if(isReferenceAssembly) {
            result = referenceAssemble(progressListener, ref, reads, options);
        } else {
            result = deNovoAssemble(progressListener, reads, options);
        }
        return result;
    }

    private List<AnnotatedPluginDocument> deNovoAssemble(ProgressListener progressListener, List<SequenceDocument> reads, FastReferenceSequenceAssemblyOptions options) throws DocumentOperationException {
        // Progress is split 90 to 10 between the assembly and creating the result documents.
        CompositeProgressListener compositeProgressListener = new CompositeProgressListener(progressListener, new double[]{90, 10});
        compositeProgressListener.beginSubtask();
        FastDeNovoAssembly.Result result = FastDeNovoAssembly.fastDeNovoAssembly(options, reads, compositeProgressListener);
        // The assembler signals cancellation by returning null, which is turned into a Canceled
        // exception.
        if (result == null) {
            throw new DocumentOperationException.Canceled();
        }
        List<AnnotatedPluginDocument> results = new ArrayList<AnnotatedPluginDocument>();

        compositeProgressListener.beginSubtask("");
        createResultDocuments(compositeProgressListener, result, results);
        return results;
    }

    private void createResultDocuments(ProgressListener progressListener, FastDeNovoAssembly.Result result, List<AnnotatedPluginDocument> results) {
        // There is one progress subtask per contig, plus one for the unassembled reads when any
        // exist. For example, 3 contigs and some unused reads give 4 subtasks.
        final int numberOfSubTasks = result.contigs.size() + (result.unusedReads.size() > 0 ? 1 : 0);
        final CompositeProgressListener compositeProgressListener = new CompositeProgressListener(progressListener, numberOfSubTasks);

        for (int i = 0; i < result.contigs.size(); i++) {
            SequenceAlignmentDocument contig = result.contigs.get(i);

            // Contig messages are numbered only when there is more than one contig, for example
            // "Creating contig document 2 of 3".
            if (result.contigs.size() > 1) {
                compositeProgressListener.beginSubtask(String.format("Creating contig document %,d of %,d", i + 1, result.contigs.size()));
            } else {
                compositeProgressListener.beginSubtask("Creating contig document");
            }
            results.add(DocumentUtilities.createAnnotatedPluginDocument(contig, compositeProgressListener));
        }

        if (result.unusedReads.size() > 0) {
            compositeProgressListener.beginSubtask("Creating unassembled reads document");
            final DefaultSequenceListDocument unusedReads = DefaultSequenceListDocument.forNucleotideSequences(result.unusedReads);
            // The unused reads get a unique name so they do not collide with existing documents
            // named "Unassembled reads".
            unusedReads.setName(DocumentUtilities.getUniqueNameForDocument("Unassembled reads"));
            results.add(DocumentUtilities.createAnnotatedPluginDocument(unusedReads, compositeProgressListener));
        }
    }

    private List<AnnotatedPluginDocument> referenceAssemble(ProgressListener progressListener, SequenceDocument ref, List<SequenceDocument> reads, FastReferenceSequenceAssemblyOptions options) throws DocumentOperationException {
        // Progress is split 75 to 25. The whole composite listener goes to the assembler, and the
        // second part is started before the contig document is created.
        CompositeProgressListener compositeProgressListener = new CompositeProgressListener(progressListener, new double[]{75, 25});

        FastReferenceSequenceAssembly.Result result = FastReferenceSequenceAssembly.referenceSequenceAssemble(options, ref, reads, compositeProgressListener);
        if(result == null) {
            throw new DocumentOperationException.Canceled();
        }
        SequenceAlignmentDocument contig = result.contig;
        // A contig holding at most one sequence is reported as having matched no reads to the
        // reference.
        if (contig.getNumberOfSequences() <= 1) {
            throw new DocumentOperationException("Failed to match any sequences to the reference");
        }
        compositeProgressListener.beginNextSubtask();

        AnnotatedPluginDocument contigDocument = DocumentUtilities.createAnnotatedPluginDocument(contig, compositeProgressListener);
        contigDocument.setName(DocumentUtilities.getUniqueNameForDocument("Contig"));

        // The result holds just the contig when every read was used, and otherwise the contig
        // followed by the unassembled reads document.
        if (result.unusedReads.isEmpty()) {
            return Collections.singletonList(contigDocument);
        }
        final DefaultSequenceListDocument unusedReads = DefaultSequenceListDocument.forNucleotideSequences(result.unusedReads);
        unusedReads.setName(DocumentUtilities.getUniqueNameForDocument("Unassembled reads"));
        // Unlike the contig, the unassembled reads document is created without a progress
        // listener.
        final AnnotatedPluginDocument unusedReadsDocument = DocumentUtilities.createAnnotatedPluginDocument(unusedReads);

        return Arrays.asList(
                contigDocument,
                unusedReadsDocument
        );
    }

    @Override
    public double getFractionOfTimeToSaveResults() {
        // Reports that saving the results takes 0.2 of the total operation time.
        return 0.2;
    }

    private static SequenceDocument extractReferenceSequence(SequenceAlignmentDocument assembly) throws DocumentOperationException {
        int index = assembly.getContigReferenceSequenceIndex();

        // A negative index means the alignment has no contig reference. The resulting null makes
        // getOptions use length 0 and makes a reference assembly fail in performOperation.
        if (index < 0) {
            return null;
        }

        return SequenceExtractionUtilities.removeGaps(assembly.getSequence(index));
    }

    /**
     * Creates a list from the Sequence Alignment without the gaps.  If a sequence's name ends with " (reversed)" it is reverse complemented back to the original.
     * @param assembly The Sequence Alignment from which the original reads are to be taken
     * @return A List of all of the reads in the sequence alignment (except the reference sequence)
     * @throws DocumentOperationException May be thrown if creating copies of the sequences fails
     */
    private static List<SequenceDocument> extractOriginalReads(SequenceAlignmentDocument assembly) throws DocumentOperationException {
        List<SequenceDocument> reads = new ArrayList<SequenceDocument>();
        for (int i = 0; i < assembly.getNumberOfSequences(); i++) {
            // The reference row is skipped, so the returned reads are the alignment's other rows
            // in their original order.
            if(i != assembly.getContigReferenceSequenceIndex()) {
                SequenceDocument seq = assembly.getSequence(i);
                seq = SequenceExtractionUtilities.removeGaps(seq);
                
                // Rows whose names end with " (reversed)" are reverse complemented after their
                // gaps are removed, to restore the read's original orientation.
                if(seq.getName().endsWith(" (reversed)")) {
                    seq = SequenceExtractionUtilities.reverseComplement(seq);
                }
                reads.add(seq);
            }
        }
        return reads;
    }

    public String getUniqueId() {
        // This fixed string is the identifier the operation is registered under.
        return "fastReferenceAssembly";
    }
}
