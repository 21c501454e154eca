/*
 * Runs a nucleotide assembly on a selection of sequences, sequence lists or an alignment, either
 * against a reference or de novo, and turns the results into documents. getSequences splits the
 * input into one reference candidate and the remaining reads, and both getOptions and
 * performOperation call it; the reference length seeds the options. performOperation then takes
 * one of three paths: paired reads handed to the assembler through a callback,
 * assembleReferenceBased, or assembleDeNovo. Each path returns contig documents first, followed by
 * an unassembled-reads list when any reads are left over.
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
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

public class FastReferenceSequenceAssemblyOperation extends DocumentOperation {

    /**
     * Places the action under the Tools menu at position 0.13 and keeps it out of workflows.
     */
    public GeneiousActionOptions getActionOptions() {
        return new GeneiousActionOptions("Fast Assembly (dev only)").setMainMenuLocation(GeneiousActionOptions.MainMenu.Tools, 0.13).setAvailableToWorkflows(false);
    }

    public String getHelp() {
        return "New Assembly";
    }

    @Override
    public DocumentSelectionSignature[] getSelectionSignatures() {
        // There are two signatures, one for nucleotide alignments and one for nucleotide
        // sequences, each with a count range from 2 upward.
        return new DocumentSelectionSignature[]{
                DocumentSelectionSignature.forNucleotideAlignment(2, Integer.MAX_VALUE),
                DocumentSelectionSignature.forNucleotideSequences(2, Integer.MAX_VALUE)
        };
    }

    @Override
    public boolean loadDocumentsBeforeShowingOptions() {
        // getOptions reads sequence lengths through getDocument, so the documents must be loaded
        // before the options are built.
        return true;
    }

    @Override
    public Options getOptions(AnnotatedPluginDocument... documents) throws DocumentOperationException {
        SequenceDocument referenceSequence = getReferenceSequence(documents);
        // When no reference qualifies, the options are built with a length of 0.
        return new FastAssemblyOptions(referenceSequence != null ? referenceSequence.getSequenceLength() : 0);
    }

    /**
     * Returns the list's only element, which is null when the longest sequence fails the
     * four-times rule or the alignment has no reference index; performOperation and getOptions
     * both handle that null.
     */
    private static SequenceDocument getReferenceSequence(AnnotatedPluginDocument[] documents) throws DocumentOperationException {
        List<SequenceDocument> reference = getSequences(documents, true, false);
        return reference.get(0);
    }

    private static List<SequenceDocument> getReads(AnnotatedPluginDocument[] documents, boolean isReferenceBased) throws DocumentOperationException {
        return getSequences(documents, false, isReferenceBased);
    }

    /**
     * Returns either a one-element list holding the reference candidate, which may be null, or all
     * other sequences as reads. Sequence lists are flattened into their nucleotide sequences.
     */
    private static List<SequenceDocument> getSequences(AnnotatedPluginDocument[] documents, boolean extractReference, boolean isReferenceBased) throws DocumentOperationException {
        // Only the first document decides the mode: if it is an alignment, every other selected
        // document is ignored.
        PluginDocument doc = documents[0].getDocument();
        if(doc instanceof SequenceAlignmentDocument) {
            SequenceAlignmentDocument alignment = (SequenceAlignmentDocument) doc;
            if(extractReference) {
                return Collections.singletonList(getReferenceFromAlignment(alignment));
            }
            return getReadsFromAlignment(alignment);
        }
        List<SequenceDocument> sequences = new ArrayList<SequenceDocument>();
        for (AnnotatedPluginDocument document : documents) {
            PluginDocument pluginDocument = document.getDocument();
            if(pluginDocument instanceof SequenceListDocument) {
                for (NucleotideSequenceDocument sequence : ((SequenceListDocument) pluginDocument).getNucleotideSequences()) {
                    sequences.add(sequence);
                }
            }
            else {
                // Any document that is not a list is cast to a sequence, and the cast throws
                // ClassCastException for any other type.
                sequences.add((SequenceDocument) pluginDocument);
            }
        }

        SequenceDocument longest = null;
        for (SequenceDocument sequence : sequences) {
            // Strict > keeps the first of several equally long sequences as longest.
            if(longest == null || sequence.getSequenceLength() > longest.getSequenceLength()) {
                longest = sequence;
            }
        }
        SequenceDocument secondLongest = null;
        for (SequenceDocument sequence : sequences) {
            // The != test compares identity, so an equally long second sequence can still become
            // secondLongest; the reference is then dropped, because L < 4L.
            if(sequence != longest && (secondLongest == null || sequence.getSequenceLength() > secondLongest.getSequenceLength())) {
                secondLongest = sequence;
            }
        }
        // With lengths 1000 and 300, 1000 < 1200, so there is no reference; with 1000 and 250,
        // 1000 is not below 1000, so it is kept. With only one sequence, secondLongest stays null
        // and that sequence remains the reference.
        if(longest != null && secondLongest != null && longest.getSequenceLength() < 4*secondLongest.getSequenceLength()) {
            //The longest sequence only counts as a reference if it is at least four times longer than the second longest
            longest = null;
        }

        if(extractReference) {
            return Collections.singletonList(longest);
        }
        else {
            // Removing null changes nothing, so when there is no reference every sequence is a
            // read; otherwise the reference is excluded in either mode.
            sequences.remove(longest);
            return sequences;
        }
    }

    public List<AnnotatedPluginDocument> performOperation(AnnotatedPluginDocument[] annotatedDocuments, ProgressListener progressListener, Options _options) throws DocumentOperationException {
        FastAssemblyOptions options = (FastAssemblyOptions)_options;

        long start = SystemUtilities.milliTime();
        SequenceDocument reference = getReferenceSequence(annotatedDocuments);
        boolean isReferenceBased = options.isReferenceBased();
        // Only reference-based mode requires a reference; de novo continues when it is null.
        if(isReferenceBased && reference == null) {
            throw new DocumentOperationException("Failed to find reference sequence");
        }
        List<SequenceDocument> reads = getReads(annotatedDocuments, isReferenceBased);
        long now = SystemUtilities.milliTime();
        Timing.log("Took " + (now - start) + " to extract reads from source");

        if(isReferenceBased) {
            // Exactly two inputs where either is a paired-reads list take the callback path; all
            // other reference-based inputs go to assembleReferenceBased.
            if(annotatedDocuments.length == 2 && (isPairedReads(annotatedDocuments[0]) || isPairedReads(annotatedDocuments[1]))) {
                //Assume the paired reads document is the read set and the other input is a reference sequence
                boolean isPairedReadsFirst = SequenceListDocument.class.isAssignableFrom(annotatedDocuments[0].getDocumentClass());
                AssemblerInput.ReferenceSequence referenceSequence = new AssemblerInput.ReferenceSequence(annotatedDocuments[isPairedReadsFirst ? 1 : 0], -1);
                // Both selected documents are passed as input, alongside the one marked as
                // reference.
                AssemblerInput input = new AssemblerInput(Arrays.asList(annotatedDocuments), Collections.singletonList(referenceSequence), true);
                final List<AnnotatedPluginDocument> contigs = new ArrayList<AnnotatedPluginDocument>();
                final DefaultSequenceListDocument unassembledReads = DefaultSequenceListDocument.forNucleotideSequences(Collections.<NucleotideSequenceDocument>emptyList());
                // Counts the sequences added to unassembledReads, so after each call it equals the
                // next free index.
                final AtomicInteger currentUnassembledIndex = new AtomicInteger();
                Assembler.Callback callback = new Assembler.Callback() {

                    public void addContigDocument(SequenceAlignmentDocument contig, NucleotideSequenceDocument consensus,
                                                  boolean isThisTheOnlyContigGeneratedByDeNovoAssembly, ProgressListener progress) throws DocumentOperationException {
                        contigs.add(DocumentUtilities.createAnnotatedPluginDocument(contig, progress));
                    }

                    public void addUnusedRead(AssemblerInput.Read read, ProgressListener progress) throws DocumentOperationException {
                        unassembledReads.addNucleotideSequence(read.getRead());
                        currentUnassembledIndex.incrementAndGet();
                        if(read.getMate() != null) {
                            unassembledReads.addNucleotideSequence(read.getMate());
                            // With an empty list, the read lands at 0 and the counter becomes 1;
                            // the mate lands at 1, the two are linked 0→1 and 1→0, each with its
                            // own expected distance, and the counter becomes 2.
                            unassembledReads.setMates(currentUnassembledIndex.get() - 1, currentUnassembledIndex.get(), read.getExpectedMateDistanceForRead());
                            unassembledReads.setMates(currentUnassembledIndex.get(), currentUnassembledIndex.get() - 1, read.getExpectedMateDistanceForMate());
                            currentUnassembledIndex.incrementAndGet();
                        }
                    }

                };
                FastReferenceSequenceAssembly realAssembler = new FastReferenceSequenceAssembly();
                realAssembler.assemble(options, input, progressListener, callback);
                // Cancellation is checked only after assemble returns, and any contigs collected
                // so far are discarded.
                if(progressListener.isCanceled()) {
                    throw new DocumentOperationException.Canceled();
                }
                // The unassembled document is added only if at least one read reached the
                // callback.
                if(currentUnassembledIndex.get() > 0) {
                    contigs.add(DocumentUtilities.createAnnotatedPluginDocument(unassembledReads));
                }
                return contigs;
            }
            else {
                return assembleReferenceBased(progressListener, reference, reads, options);
            }
        }
        else {
            return assembleDeNovo(progressListener, reads, options);
        }
    }

    private boolean isPairedReads(AnnotatedPluginDocument doc) {
        // A document counts as paired only if its class is both a sequence list and paired reads.
        return SequenceListDocument.class.isAssignableFrom(doc.getDocumentClass()) && PairedReads.class.isAssignableFrom(doc.getDocumentClass());
    }

    private List<AnnotatedPluginDocument> assembleDeNovo(ProgressListener progress, List<SequenceDocument> reads, FastAssemblyOptions options) throws DocumentOperationException {
        // The first 90% of progress goes to assembly and the last 10% to building documents.
        CompositeProgressListener compositeProgress = new CompositeProgressListener(progress, 90.0, 10.0);
        compositeProgress.beginSubtask();
        AssemblyResult result = FastDeNovoAssembly.run(options, reads, compositeProgress);
        // A null result from the assembler is treated as cancellation.
        if(result == null) {
            throw new DocumentOperationException.Canceled();
        }

        List<AnnotatedPluginDocument> toReturn = new ArrayList<AnnotatedPluginDocument>();

        compositeProgress.beginSubtask("");

        addDocuments(compositeProgress, result, toReturn);
        return toReturn;
    }

    private void addDocuments(CompositeProgressListener compositeProgress, AssemblyResult result, List<AnnotatedPluginDocument> toReturn) {
        // One step per contig plus one for leftover reads; for example, 3 contigs with unassembled
        // reads give 4 steps.
        int stepCount = result.contigs.size() + (result.unassembledReads.size() > 0 ? 1 : 0);
        CompositeProgressListener progressDivider = new CompositeProgressListener(compositeProgress, stepCount);

        for(int i = 0; i < result.contigs.size(); i++) {
            SequenceAlignmentDocument contig = result.contigs.get(i);
            // Numbered messages appear only when there is more than one contig.
            if(result.contigs.size() > 1) {
                progressDivider.beginSubtask(String.format("Creating contig document %,d of %,d", i + 1, result.contigs.size()));
            }
            else {
                progressDivider.beginSubtask("Creating contig document");
            }
            toReturn.add(DocumentUtilities.createAnnotatedPluginDocument(contig, progressDivider));
        }


        if(result.unassembledReads.size() > 0) {
            progressDivider.beginSubtask("Creating unassembled reads document");
            DefaultSequenceListDocument doc = DefaultSequenceListDocument.forNucleotideSequences(result.unassembledReads);
            // The name is made unique so that repeated runs do not produce clashing "Unassembled
            // reads" names.
            doc.setName(DocumentUtilities.getUniqueNameForDocument("Unassembled reads"));

            toReturn.add(DocumentUtilities.createAnnotatedPluginDocument(doc, progressDivider));
        }
    }

    private List<AnnotatedPluginDocument> assembleReferenceBased(
            ProgressListener progress, SequenceDocument referenceSequence, List<SequenceDocument> reads, FastAssemblyOptions options) throws DocumentOperationException {
        // Assembly gets 75% of the progress and creating the contig document gets 25%.
        CompositeProgressListener compositeProgress = new CompositeProgressListener(progress, 75.0, 25.0);

        AssemblyResult result = FastReferenceSequenceAssembly.run(options, referenceSequence, reads, compositeProgress);
        if(result == null) {
            throw new DocumentOperationException.Canceled();
        }

        // Only the first contig is used, so the result is expected to hold at least one.
        SequenceAlignmentDocument contig = result.contigs.get(0);
        // A contig with one sequence or none is treated as no read having matched the reference.
        if (contig.getNumberOfSequences() <= 1) {
            throw new DocumentOperationException("Failed to match any sequences to the reference");
        }

        compositeProgress.beginNextSubtask();

        long start = Timing.now();
        AnnotatedPluginDocument contigDoc = DocumentUtilities.createAnnotatedPluginDocument(contig, compositeProgress);
        // Cancellation is checked on the outer listener after the costly document creation, before
        // naming or adding more output.
        if(progress.isCanceled()) {
            throw new DocumentOperationException.Canceled();
        }
        Timing.recordTime(start, 100, "createAnnotatedPluginDocument");

        contigDoc.setName(DocumentUtilities.getUniqueNameForDocument("Contig"));
        // Without leftover reads, only the contig is returned.
        if(result.unassembledReads.isEmpty()) {
            return Collections.singletonList(contigDoc);
        }
        DefaultSequenceListDocument unassembledReads = DefaultSequenceListDocument.forNucleotideSequences(result.unassembledReads);
        unassembledReads.setName(DocumentUtilities.getUniqueNameForDocument("Unassembled reads"));

        AnnotatedPluginDocument unassembledReadsDoc = DocumentUtilities.createAnnotatedPluginDocument(unassembledReads);
        return Arrays.asList(new AnnotatedPluginDocument[] {
                contigDoc, unassembledReadsDoc
        });
    }



    private static SequenceDocument getReferenceFromAlignment(SequenceAlignmentDocument document) throws DocumentOperationException {
        int index = document.getContigReferenceSequenceIndex();
        // A negative index means the alignment has no reference sequence, so null flows back as
        // "no reference".
        if(index < 0) {
            return null;
        }

        // Gaps are stripped so that the reference is a plain ungapped sequence.
        return SequenceExtractionUtilities.removeGaps(document.getSequence(index));
    }

    private static List<SequenceDocument> getReadsFromAlignment(SequenceAlignmentDocument alignment) throws DocumentOperationException {
        List<SequenceDocument> toReturn = new ArrayList<SequenceDocument>();
        for(int i = 0; i < alignment.getNumberOfSequences(); i++) {
            // Every row except the reference becomes a read, with its gaps removed.
            if(i != alignment.getContigReferenceSequenceIndex()) {
                SequenceDocument sequence = SequenceExtractionUtilities.removeGaps(alignment.getSequence(i));
                // Rows whose name ends with " (reversed)" are reverse-complemented before being
                // added.
                if(sequence.getName().endsWith(" (reversed)")) {
                    sequence = SequenceExtractionUtilities.reverseComplement(sequence);
                }
                toReturn.add(sequence);
            }
        }
        return toReturn;
    }

    public double getFractionOfTimeToSaveResults() {
        // Reports 0.2 as the share of the operation's time given to saving results.
        return 0.2;
    }

    public String getUniqueId() {
        return "fastReferenceAssembly";
    }
}
