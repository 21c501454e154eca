/*
 * Creates a document operation that cuts PCR products out of selected nucleotide sequences. A PCR
 * product is the stretch between a forward and a reverse primer annotation, and each product
 * becomes a new document. getOptions collects the selected sequences and wraps each in a
 * PrimerPairExtractor for ExtractPcrProductOptions, which throws when there is nothing to extract.
 * performOperation collects the same sequences again. It then either extracts every valid pair
 * that each extractor found, or builds one product from the forward and reverse primer positions
 * chosen in the dialog. A null product from the extractor ends the whole run with an empty result
 * list.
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

import unnamed.TestFailures;

public class ExtractPcrProductOperation extends DocumentOperation {
    private final GeneiousActionOptions actionOptions;

    public ExtractPcrProductOperation(GeneiousActionOptions actionOptions) {
        this.actionOptions = actionOptions;
    }

    public GeneiousActionOptions getActionOptions() {
        // The entry sits inside the submenu described by the options passed to the constructor and
        // is flagged as pro-only.
        return GeneiousActionOptions.createSubmenuActionOptions(actionOptions, new GeneiousActionOptions("Extract PCR Product...", "Extract a PCR product (area of sequence flanked by primers) from a sequence").setProOnly(true));
    }

    public String getHelp() {
        return "Select a nucleotide sequence to extract a PCR product from it";
    }

    public DocumentSelectionSignature[] getSelectionSignatures() {
        return new DocumentSelectionSignature[]{
                DocumentSelectionSignature.forNucleotideSequences(1, Integer.MAX_VALUE, true)
        };
    }

    @Override
    public Options getOptions(AnnotatedPluginDocument... documents) throws DocumentOperationException {
        // The cast holds because getSequenceDocuments keeps only nucleotide content: nucleotide
        // documents, alignments whose first row is nucleotide, and the nucleotide sequences of a
        // list.
        List<PrimerPairExtractor> extractors = new ArrayList<PrimerPairExtractor>();
        for (SequenceDocument seq : getSequenceDocuments(documents)) {
            extractors.add(new PrimerPairExtractor((NucleotideSequenceDocument)seq));
        }
        return new ExtractPcrProductOptions(extractors);
    }

    /**
     * Flattens the selection in selection order. An alignment contributes all its rows, but only
     * when row 0 is a nucleotide sequence. Documents of any other class add nothing, so the list
     * can come back empty.
     */
    private static List<SequenceDocument> getSequenceDocuments(AnnotatedPluginDocument... documents) throws DocumentOperationException {
        List<SequenceDocument> sequences = new ArrayList<SequenceDocument>();
        for (AnnotatedPluginDocument doc : documents) {
            Class docClass = doc.getDocumentClass();
            PluginDocument document = doc.getDocument();
            if(NucleotideSequenceDocument.class.isAssignableFrom(docClass)) {
                sequences.add((NucleotideSequenceDocument)document);
            } else if(SequenceAlignmentDocument.class.isAssignableFrom(docClass)) {
                SequenceAlignmentDocument alignment = (SequenceAlignmentDocument)document;
                if(alignment.getSequence(0) instanceof NucleotideSequenceDocument) {
                    sequences.addAll(alignment.getSequences());
                }
            } else if(SequenceListDocument.class.isAssignableFrom(docClass)) {
                sequences.addAll(((SequenceListDocument)document).getNucleotideSequences());
            }
        }
        return sequences;
    }

    public List<AnnotatedPluginDocument> performOperation(AnnotatedPluginDocument[] annotatedDocuments, ProgressListener progress, Options options) throws DocumentOperationException {
        final ExtractPcrProductOptions pairOptions = (ExtractPcrProductOptions)options;
        List<AnnotatedPluginDocument> results = new ArrayList<AnnotatedPluginDocument>();
        List<SequenceDocument> sequences = getSequenceDocuments(annotatedDocuments);
        // The extractors built for the dialog are not kept, so each sequence is paired again here
        // from its current annotations.
        if(pairOptions.isExtractAll()) {
            for(SequenceDocument seq : sequences) {
                PrimerPairExtractor pairExtractor = new PrimerPairExtractor((NucleotideSequenceDocument)seq);
                for(int i=0; i<pairExtractor.getPrimerPairCount(); i++) {
                    DefaultNucleotideSequence pcrProduct = pairExtractor.extractProduct(i);
                    // A null product means the primer sequences could not be added to the product
                    // ends. The method then returns an empty list, which also drops products
                    // already collected for earlier pairs or sequences.
                    if(pcrProduct == null) {
                        if(TestGeneious.isRunningTest()) {
                            TestFailures.fail("Primers found but no PCR product");
                        }
                        return Collections.emptyList(); 
                    }
                    AnnotatedPluginDocument result = DocumentUtilities.createAnnotatedPluginDocument(pcrProduct);
                    // Every product of one sequence gets the same name, for example two pairs on
                    // "pUC" both yield "pUC PCR Product".
                    result.setName(seq.getName() + " PCR Product");
                    results.add(result);
                }
            }
        } else {
            //no multiple selection for extracting one product
            assert sequences.size() == 1;
            // One-product mode is only enabled in the dialog for a single selected sequence. The
            // chosen indices are positions in that sequence's forward and reverse primer lists,
            // built the same way as the dialog's lists.
            PrimerPairExtractor pairExtractor = new PrimerPairExtractor((NucleotideSequenceDocument)sequences.get(0));
            DefaultNucleotideSequence pcrProduct = pairExtractor.extractProduct(
                    pairOptions.getForwardPrimerIndex(),
                    pairOptions.getReversePrimerIndex());
            if(pcrProduct == null) {
                if(TestGeneious.isRunningTest()) {
                    TestFailures.fail("Primers found but no PCR product");
                }
                return Collections.emptyList(); 
            }
            AnnotatedPluginDocument result = DocumentUtilities.createAnnotatedPluginDocument(pcrProduct);
            // This name comes from the selected document, not the sequence, so for an alignment or
            // list it is the container's name.
            result.setName(annotatedDocuments[0].getName() + " PCR Product");
            results.add(result);
        }
        return results;
    }
}
