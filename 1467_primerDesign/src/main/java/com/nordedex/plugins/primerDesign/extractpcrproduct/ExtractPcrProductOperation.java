/*
 * A document operation that extracts the stretch of a nucleotide sequence between a paired forward
 * and reverse primer annotation. Selected documents are flattened into a list of sequences: plain
 * nucleotide sequences, every sequence of an alignment whose first sequence is nucleotide, and the
 * nucleotide sequences of a sequence list. getOptions builds one PcrProductExtractor per sequence
 * for the options to display. performOperation either extracts every grouped pair from every
 * sequence, or extracts the single pair chosen by forward and reverse indices from one sequence.
 * Each product becomes a new document named after its source with " PCR Product", made unique.
 */
package com.nordedex.plugins.primerDesign.extractpcrproduct;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jebl.util.ProgressListener;

import unnamed.TestFailureReporter;

public class ExtractPcrProductOperation extends DocumentOperation {
    /**
     * The parent menu options that this operation's entry is placed under as a submenu item.
     */
    private final GeneiousActionOptions actionOptions;

    public ExtractPcrProductOperation(GeneiousActionOptions actionOptions) {
        this.actionOptions = actionOptions;
    }

    @Override
    public GeneiousActionOptions getActionOptions() {
        // The entry is marked pro-only through setProOnly(true).
        return GeneiousActionOptions.createSubmenuActionOptions(actionOptions, new GeneiousActionOptions("Extract PCR Product...", "Extract a PCR product (area of sequence flanked by primers) from a sequence").setProOnly(true));
    }

    @Override
    public String getHelp() {
        return "Select a nucleotide sequence to extract a PCR product from it";
    }

    @Override
    public DocumentSelectionSignature[] getSelectionSignatures() {
        // Accepts from one up to Integer.MAX_VALUE nucleotide sequence documents.
        return new DocumentSelectionSignature[]{
                DocumentSelectionSignature.forNucleotideSequences(1, Integer.MAX_VALUE, true)
        };
    }

    @Override
    public Options getOptions(AnnotatedPluginDocument... annotatedDocuments) throws DocumentOperationException {
        // One extractor per collected sequence, in the same order as collectSequences returns
        // them.
        List<PcrProductExtractor> options = new ArrayList<PcrProductExtractor>();
        List<SequenceDocument> documents = collectSequences(annotatedDocuments);
        for (SequenceDocument sequenceDocument : documents) {
            options.add(new PcrProductExtractor((NucleotideSequenceDocument)sequenceDocument));
        }
        return new ExtractPcrProductOptions(options);
    }

    /**
     * Keeps document order. Any document class other than the three checked here contributes
     * nothing to the result.
     */
    private static List<SequenceDocument> collectSequences(AnnotatedPluginDocument... annotatedDocuments) throws DocumentOperationException {
        List<SequenceDocument> documents = new ArrayList<SequenceDocument>();
        for (AnnotatedPluginDocument annotatedDoc : annotatedDocuments) {
            Class documentClass = annotatedDoc.getDocumentClass();
            PluginDocument document = annotatedDoc.getDocument();
            if(NucleotideSequenceDocument.class.isAssignableFrom(documentClass)){
                documents.add((NucleotideSequenceDocument) document);
            }else if(SequenceAlignmentDocument.class.isAssignableFrom(documentClass)){
                // An alignment is judged by its first sequence only. If that sequence is
                // nucleotide, all of the alignment's sequences are added.
                if(((SequenceAlignmentDocument) document).getSequence(0) instanceof NucleotideSequenceDocument){
                    documents.addAll(((SequenceAlignmentDocument) document).getSequences());
                }
            }else if(SequenceListDocument.class.isAssignableFrom(documentClass)){
                documents.addAll(((SequenceListDocument)document).getNucleotideSequences());
            }
        }
        return documents;
    }

    public java.util.List<AnnotatedPluginDocument> performOperation(AnnotatedPluginDocument[] annotatedDocuments, ProgressListener progressListener, Options options) throws DocumentOperationException {
        // The cast relies on options having been produced by getOptions, which returns
        // ExtractPcrProductOptions.
        ExtractPcrProductOptions extractOptions = (ExtractPcrProductOptions)options;

        List<AnnotatedPluginDocument> results = new ArrayList<AnnotatedPluginDocument>();
        // Sequences are collected again, and new extractors are built rather than reusing those
        // made for the options.
        List<SequenceDocument> sequences = collectSequences(annotatedDocuments);
        if(extractOptions.extractAllProducts()) {
            for(SequenceDocument sequenceDoc : sequences) {
                PcrProductExtractor extractor = new PcrProductExtractor((NucleotideSequenceDocument) sequenceDoc);
                // Iterates over the pairs the extractor matched by annotation group, from 0 to
                // getProductCount() - 1.
                for (int i = 0; i < extractor.getProductCount(); i++) {
                    DefaultNucleotideSequence product = extractor.getProductAt(i);
                    // A pair that yields no product stops the whole operation with an empty list.
                    // Products already added to results for earlier pairs or sequences are then
                    // not returned.
                    if(product == null) {
                        // Only under a test run is the missing product reported as a failure.
                        // Otherwise it just yields the empty list.
                        if(TestGeneious.isRunningTest()) {
                            TestFailureReporter.report("Primers found but no PCR product");
                        }
                        return Collections.emptyList();
                    }

                    AnnotatedPluginDocument productAsdocument = DocumentUtilities.createAnnotatedPluginDocument(product);
                    // Named from the sequence itself, so products from different sequences of one
                    // alignment or list carry their own sequence names.
                    productAsdocument.setName(DocumentUtilities.getUniqueNameForDocument(sequenceDoc.getName() + " PCR Product"));
                    results.add(productAsdocument);
                }
            }
        }else{
            // The chosen-pair mode expects exactly one sequence. With assertions disabled, only
            // the first collected sequence is used.
            assert sequences.size() == 1;
            PcrProductExtractor extractor = new PcrProductExtractor((NucleotideSequenceDocument) sequences.get(0));
            // The indices select from the extractor's forward and reverse annotation lists, not
            // from the grouped pairs. A DocumentOperationException from extraction propagates to
            // the caller.
            DefaultNucleotideSequence product = extractor.getProductForPair(extractOptions.getForwardPrimerIndex(),
                    extractOptions.getReversePrimerIndex());
            if(product == null) {
                if(TestGeneious.isRunningTest()) {
                    TestFailureReporter.report("Primers found but no PCR product");
                }
                return Collections.emptyList();
            }
            AnnotatedPluginDocument productAsdocument = DocumentUtilities.createAnnotatedPluginDocument(product);
            // Here the name comes from the first selected document rather than from the extracted
            // sequence.
            productAsdocument.setName(DocumentUtilities.getUniqueNameForDocument(annotatedDocuments[0].getName() + " PCR Product"));
            results.add(productAsdocument);
        }
        return results;
    }
}
