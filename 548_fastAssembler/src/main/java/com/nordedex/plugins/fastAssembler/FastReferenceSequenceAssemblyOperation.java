/*
 * A Tools menu action that assembles two or more selected nucleotide sequences, or the rows of one
 * nucleotide alignment, and returns the resulting contigs plus a list of unassembled reads.
 * collectSequences both picks the reference and gathers the reads, so findReference and
 * collectReads see the same choice. performOperation then takes one of three paths: a paired-read
 * reference assembly through FastReferenceSequenceAssembly and a callback, a single-reference
 * assembly, or de novo assembly when the options ask for no reference. Each path reports
 * cancellation as DocumentOperationException.Canceled.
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

import unnamed.bI;

public class FastReferenceSequenceAssemblyOperation extends DocumentOperation {

    @Override
    public GeneiousActionOptions getActionOptions() {
        return new GeneiousActionOptions("Fast Assembly (dev only)").setMainMenuLocation(GeneiousActionOptions.MainMenu.Tools, 0.13);
    }

    @Override
    public String getHelp() {
        return "New Assembly";
    }

    @Override
    public DocumentSelectionSignature[] getSelectionSignatures() {
        // Accepts either nucleotide alignments or nucleotide sequences; collectSequences relies on
        // this when it casts each non-list document to SequenceDocument.
        return new DocumentSelectionSignature[] {
                DocumentSelectionSignature.forNucleotideAlignment(2, Integer.MAX_VALUE),
                DocumentSelectionSignature.forNucleotideSequences(2,Integer.MAX_VALUE)};
    }

    @Override
    public boolean loadDocumentsBeforeShowingOptions() {
        // The documents must be loaded because getOptions reads the reference length.
        return true;
    }

    @Override
    public Options getOptions(AnnotatedPluginDocument... documents) throws DocumentOperationException {
        SequenceDocument reference = findReference(documents);

        // With no reference, the default length is 0.
        int defaultLength = reference != null ? reference.getSequenceLength() : 0;


        return new FastAssemblyOptions(defaultLength);
    }

    private static SequenceDocument findReference(AnnotatedPluginDocument[] documents) throws DocumentOperationException {
        List<SequenceDocument> documentList = collectSequences(documents, true, false);
        // When no reference is chosen the singleton holds null, so this returns null.
        return documentList.get(0);
    }

    private static List<SequenceDocument> collectReads(AnnotatedPluginDocument[] documents, boolean withReference) throws DocumentOperationException {
        return collectSequences(documents, false, withReference);
    }

    /**
     * When the first document is an alignment, only that document is used: its reference row is
     * the reference, and all its other rows are the reads. Otherwise every selected sequence is
     * pooled, with lists flattened, and the longest becomes the reference only if it is at least
     * four times the length of the second longest. For example, lengths 5000 and 300 give 1200 <
     * 5000, so the 5000-long sequence is the reference; lengths 1000 and 300 give 1200 > 1000, so
     * there is no reference.
     */
    private static List<SequenceDocument> collectSequences(AnnotatedPluginDocument[] documents, boolean returnReference, boolean withReference) throws DocumentOperationException {
        PluginDocument document = documents[0].getDocument();
        if (document instanceof SequenceAlignmentDocument) {
            SequenceAlignmentDocument sequenceAlignmentDocument = (SequenceAlignmentDocument) document;
            if (returnReference) {
                return Collections.singletonList(getReferenceSequence(sequenceAlignmentDocument));
            } else {
                return getReadsFromAlignment(sequenceAlignmentDocument);
            }
        }

        List<SequenceDocument> allSequences = new ArrayList<SequenceDocument>();
        for (AnnotatedPluginDocument doc : documents) {
            PluginDocument pluginDocument = doc.getDocument();
            if (pluginDocument instanceof SequenceListDocument) {
                for (NucleotideSequenceDocument seq : ((SequenceListDocument)pluginDocument).getNucleotideSequences()) {
                    allSequences.add(seq);
                }
            } else {
                allSequences.add((SequenceDocument) pluginDocument);
            }
        }

        SequenceDocument max = null;
        for (SequenceDocument sequenceDocument : allSequences) {
            // The strict comparison keeps the first of several equally long sequences.
            if (max == null || sequenceDocument.getSequenceLength() > max.getSequenceLength()) {
                max = sequenceDocument;
            }
        }


        SequenceDocument secondLongest = null;

        for (SequenceDocument sequenceDocument : allSequences) {
            // Compares by identity, so a different sequence of equal length can still be the
            // second longest.
            if (sequenceDocument != max && (secondLongest == null || sequenceDocument.getSequenceLength() > secondLongest.getSequenceLength())) {
                secondLongest = sequenceDocument;
            }
        }

        // With a single sequence there is no second longest, so that sequence stays the reference.
        if (max != null && secondLongest != null) {
            if (max.getSequenceLength() < secondLongest.getSequenceLength() * 4) {
                // sequences are similar lengths, so de-novo assembly
                max = null;
            }
        }

        if (returnReference) {
            return Collections.singletonList(max);
        } else {

            // Drops the reference from the reads; when no reference was chosen, removing null
            // leaves the list unchanged.
            allSequences.remove(max);

            return allSequences;
        }


    }


    @Override
    public List<AnnotatedPluginDocument> performOperation(AnnotatedPluginDocument[] documents, ProgressListener progress, Options options) throws DocumentOperationException {

        FastAssemblyOptions assemblyOptions = (FastAssemblyOptions) options;

        long time = System.currentTimeMillis();

        SequenceDocument referenceSequence = findReference(documents);

        // Whether to assemble against a reference comes from the options, not from whether a
        // reference was found.
        boolean performReferenceAssembly = assemblyOptions.i_2();

        // A reference is required only when reference assembly was asked for.
        if (performReferenceAssembly && referenceSequence == null) {
            throw new DocumentOperationException("Failed to find reference sequence");
        }

        List<SequenceDocument> reads = collectReads(documents, performReferenceAssembly);

        long readCollectTime = System.currentTimeMillis() - time;

        bI.a("Took " + readCollectTime + " to extract reads from source");

        if (performReferenceAssembly) {

            // With exactly two selected documents, one of them a paired-reads list, the general
            // assembler input is used instead.
            if (documents.length == 2 && (isPairedReads(documents[0]) || isPairedReads(documents[1]))) {

                // The reference is the document that is not the sequence list: if the first
                // document is a list, the second is taken.
                boolean listFirst = SequenceListDocument.class.isAssignableFrom(documents[0].getDocumentClass());

                AssemblerInput.ReferenceSequence ref = new AssemblerInput.ReferenceSequence(listFirst ? documents[1] : documents[0], -1);

                AssemblerInput input = new AssemblerInput(Arrays.asList(documents), Collections.singletonList(ref), true);

                final List<AnnotatedPluginDocument> assemblies = new ArrayList<AnnotatedPluginDocument>();
                final DefaultSequenceListDocument unassembled = DefaultSequenceListDocument.forNucleotideSequences(Collections.<NucleotideSequenceDocument>emptyList());
                // Counts the sequences in unassembled, so its value is the index that the next
                // added sequence gets.
                final AtomicInteger unusedCount = new AtomicInteger();
                Assembler.Callback callback = new Assembler.Callback() {
                    public void addContigDocument(SequenceAlignmentDocument alignment, NucleotideSequenceDocument reference, boolean replaceConsensus, ProgressListener progress) throws DocumentOperationException {
                        assemblies.add(DocumentUtilities.createAnnotatedPluginDocument(alignment, progress));
                    }

                    // A read and its mate are added one after the other and linked both ways. For
                    // example, into an empty list the read goes to 0 and the count becomes 1; the
                    // mate goes to 1, setMates links 0 to 1 and 1 to 0, and the count becomes 2.
                    public void addUnusedRead(AssemblerInput.Read read, ProgressListener progress) throws DocumentOperationException {
                        unassembled.addNucleotideSequence(read.getRead());
                        unusedCount.incrementAndGet();
                        if (read.getMate() != null) {
                            unassembled.addNucleotideSequence(read.getMate());
                            unassembled.setMates(unusedCount.get() - 1, unusedCount.get(), read.getExpectedMateDistanceForRead());
                            unassembled.setMates(unusedCount.get(), unusedCount.get()-1, read.getExpectedMateDistanceForMate());
                            unusedCount.incrementAndGet();
                        }
                    }
                };


                FastReferenceSequenceAssembly referenceSequenceAssembler = new FastReferenceSequenceAssembly();
                referenceSequenceAssembler.assemble(assemblyOptions, input, progress, callback);
                if (progress.isCanceled()) {
                    throw new DocumentOperationException.Canceled();
                }

                // The unassembled document is returned only when some read was left out.
                if (unusedCount.get() > 0) {
                    assemblies.add(DocumentUtilities.createAnnotatedPluginDocument(unassembled));
                }
                return assemblies;

            } else {
                return referenceAssembly(progress, referenceSequence, reads, assemblyOptions);
            }



        }

        // Reached only when reference assembly was not asked for.
        return deNovoAssembly(progress, reads, assemblyOptions);
    }

    private boolean isPairedReads(AnnotatedPluginDocument document) {
        return SequenceListDocument.class.isAssignableFrom(document.getDocumentClass()) && PairedReads.class.isAssignableFrom(document.getDocumentClass());
    }

    private List<AnnotatedPluginDocument> deNovoAssembly(ProgressListener progress, List<SequenceDocument> reads, FastAssemblyOptions assemblyOptions) throws DocumentOperationException {
        // Assembly takes 90 percent of the progress, and building documents takes the remaining
        // 10.
        CompositeProgressListener overallProgress = new CompositeProgressListener(progress, new double[]{ 90, 10});

        overallProgress.beginSubtask();

        o assemblyResult = FastDeNovoAssembly.a(assemblyOptions, reads, overallProgress);

        // A null result means the assembly was canceled.
        if (assemblyResult == null) {
            throw new DocumentOperationException.Canceled();
        }

        ArrayList<AnnotatedPluginDocument> results = new ArrayList<AnnotatedPluginDocument>();

        overallProgress.beginSubtask("");

        addResultDocuments(overallProgress, assemblyResult, results);
        return results;
    }

    private void addResultDocuments(ProgressListener progress, o assemblyResult, List<AnnotatedPluginDocument> results) {
        CompositeProgressListener overallProgress;
        int weight;

        // One progress subtask per contig, plus one more when there are unassembled reads.
        if (assemblyResult.b.size() > 0) {
            weight = assemblyResult.a.size() + 1;
        } else  {
            weight = assemblyResult.a.size();
        }

        overallProgress = new CompositeProgressListener(progress, weight);


        for (int i = 0; i < assemblyResult.a.size(); i++) {
            SequenceAlignmentDocument documents = assemblyResult.a.get(i);
            // The message is numbered only when there are several contigs.
            if (assemblyResult.a.size() > 1) {
                overallProgress.beginSubtask(String.format("Creating contig document %,d of %,d", i+1, assemblyResult.a.size()));
            } else {
                overallProgress.beginSubtask("Creating contig document");
            }
            results.add(DocumentUtilities.createAnnotatedPluginDocument(documents, overallProgress));
        }
        if (assemblyResult.b.size() > 0) {
            overallProgress.beginSubtask("Creating unassembled reads document");

            DefaultSequenceListDocument unassembled = DefaultSequenceListDocument.forNucleotideSequences(assemblyResult.b);
            unassembled.setName(DocumentUtilities.getUniqueNameForDocument("Unassembled reads"));
            AnnotatedPluginDocument annotatedPluginDocument = DocumentUtilities.createAnnotatedPluginDocument(unassembled, overallProgress);
            results.add(annotatedPluginDocument);

        }
    }

    private List<AnnotatedPluginDocument> referenceAssembly(ProgressListener progress, SequenceDocument referenceSequence, List<SequenceDocument> reads, FastAssemblyOptions assemblyOptions) throws DocumentOperationException {
        // Assembly takes 75 percent of the progress, and document creation takes 25.
        CompositeProgressListener overallProgress = new CompositeProgressListener(progress, new double[]{ 75, 25});


        o assemblyResult = FastReferenceSequenceAssembly.a(assemblyOptions, referenceSequence, reads, overallProgress);

        if (assemblyResult == null) {
            throw new DocumentOperationException.Canceled();
        }

        // Only the first alignment of the result is used.
        SequenceAlignmentDocument alignmentDocument = assemblyResult.a.get(0);

        // One sequence or fewer means the alignment holds no reads besides the reference.
        if (alignmentDocument.getNumberOfSequences() <= 1) {
            throw new DocumentOperationException("Failed to match any sequences to the reference");
        }

        overallProgress.beginNextSubtask();
        // The start time is passed to the bI.a call after creation, labelled
        // createAnnotatedPluginDocument.
        long time = bI.a();
        AnnotatedPluginDocument annotatedPluginDocument = DocumentUtilities.createAnnotatedPluginDocument(alignmentDocument, overallProgress);
        if (progress.isCanceled()) {
            throw new DocumentOperationException.Canceled();
        }

        bI.a(time, 100L, "createAnnotatedPluginDocument");
        annotatedPluginDocument.setName(DocumentUtilities.getUniqueNameForDocument("Contig"));

        if (assemblyResult.b.isEmpty()) {
            return Collections.singletonList(annotatedPluginDocument);
        } else {
            DefaultSequenceListDocument unassembled = DefaultSequenceListDocument.forNucleotideSequences(assemblyResult.b);
            unassembled.setName(DocumentUtilities.getUniqueNameForDocument("Unassembled reads"));
            AnnotatedPluginDocument unassembledReads = DocumentUtilities.createAnnotatedPluginDocument(unassembled);

            return Arrays.asList(new AnnotatedPluginDocument[]{annotatedPluginDocument, unassembledReads});


        }
    }

    private static SequenceDocument getReferenceSequence(SequenceAlignmentDocument documents) throws DocumentOperationException {
        int referencePosition = documents.getContigReferenceSequenceIndex();
        // A negative index means the alignment has no reference row; the null then leads either to
        // de novo assembly or to the missing-reference error.
        if (referencePosition < 0) {
            return null;
        }
        SequenceDocument document = documents.getSequence(referencePosition);

        // Gaps are stripped so that the reference is a plain sequence.
        return SequenceExtractionUtilities.removeGaps(document);

    }

    private static List<SequenceDocument> getReadsFromAlignment(SequenceAlignmentDocument alignment) throws DocumentOperationException {
        List<SequenceDocument> reads = new ArrayList<SequenceDocument>();

        for (int i = 0; i < alignment.getNumberOfSequences(); i++) {
            // With no reference row the index is negative, so every row is taken as a read.
            if (i != alignment.getContigReferenceSequenceIndex()) {
                SequenceDocument seq = alignment.getSequence(i);
                seq = SequenceExtractionUtilities.removeGaps(seq);
                // After gaps are removed, rows named as reversed are reverse-complemented, so the
                // read is used in the orientation opposite to its row.
                if (seq.getName().endsWith(" (reversed)")) {
                    seq = SequenceExtractionUtilities.reverseComplement(seq);
                }
                reads.add(seq);
            }
        }
        return reads;
    }

    @Override
    public double getFractionOfTimeToSaveResults() {
        // Tells the framework that a fifth of the run is spent saving results.
        return 0.2;
    }

    @Override
    public String getUniqueId() {
        return "fastReferenceAssembly";
    }
}
