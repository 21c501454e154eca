package com.nordedex.plugins.cloning.gateway.attbpcr;

import com.nordedex.geneious.common.SequenceDocumentCopier;
import com.nordedex.geneious.common.restrictionAnalysis.gateway.Site;
import com.nordedex.geneious.common.sequenceconcatenation.SequenceConcatenator;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.plugins.cloning.gateway.bplr.bpreaction.BpFragment;
import com.nordedex.plugins.primerDesign.extractpcrproduct.ExtractAllPcrProductRerunOptions;
import com.nordedex.plugins.primerDesign.extractpcrproduct.ExtractPcrProductOptions;
import com.nordedex.plugins.primerDesign.extractpcrproduct.PcrProductExtractor;
import com.nordedex.utilities.SequenceQualifiers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

/**
 * Builds the attB-extended documents: padding GGGG, then the 5' site, the product, the 3' site,
 * and the reverse complement of the padding.
 */
public class AttBPcrInserter {

    /**
     * Runs the same insertion, but collects the results in a list instead of adding them to
     * Geneious.
     */
    public List<AnnotatedPluginDocument> runAndCollect(ProgressListener progressListener, Options options) throws DocumentOperationException {
        final List<AnnotatedPluginDocument> results = new ArrayList<AnnotatedPluginDocument>();
        addAttBSites(progressListener, options, new DocumentOperation.OperationCallback() {
            public AnnotatedPluginDocument addDocument(AnnotatedPluginDocument document, boolean b, ProgressListener progressListener) throws DocumentOperationException {
                results.add(document);
                return document;
            }
        });
        return results;
    }

    /**
     * Progress has two parts: selecting or extracting the products, then building the documents.
     */
    public void addAttBSites(ProgressListener progressProviderParent, Options options, DocumentOperation.OperationCallback callback) throws DocumentOperationException {
        CompositeProgressListener progressProvider = new CompositeProgressListener(progressProviderParent, 2);
        progressProvider.beginSubtask();
        AttBPcrOptions attBPcrOptions = (AttBPcrOptions) options;
        final AnnotatedPluginDocument sourceDocumentIfWhole = attBPcrOptions.getSourceDocumentIfWhole();
        final List<SequenceDocument> pcrProducts;
        ExtractPcrProductOptions pcrOptionsForDerivedDocuments;
        if(sourceDocumentIfWhole != null) {
            pcrProducts = Collections.singletonList((SequenceDocument)sourceDocumentIfWhole.getDocument());
            pcrOptionsForDerivedDocuments = null;
        } else {
            List<PcrProductExtractor> pcrProductExtractors = attBPcrOptions.getPcrProducts();
            if(attBPcrOptions.isPcrExtractionEnabled()) {
                pcrOptionsForDerivedDocuments = new ExtractAllPcrProductRerunOptions();
            } else {
                // For a single extraction, rerun options come from the extractor; when they are
                // null, the live PCR options are used as they are.
                pcrOptionsForDerivedDocuments = pcrProductExtractors.get(0).getRerunOptions();
            }
            if(pcrOptionsForDerivedDocuments == null) {
                pcrOptionsForDerivedDocuments = attBPcrOptions.getPcrProductOptions();
            } else {
                pcrOptionsForDerivedDocuments.setSharedSettings(attBPcrOptions.getPcrProductOptions().getSharedSettings());
            }
            // Only one extractor is expected because the operation accepts a single document.
            assert 1 == pcrProductExtractors.size();
            List<AnnotatedPluginDocument> extractedPcrProducts = attBPcrOptions.extractPcrProducts(pcrProductExtractors);

            pcrProducts = new ArrayList<SequenceDocument>();
            if (extractedPcrProducts != null) {
                for (AnnotatedPluginDocument currentDoc : extractedPcrProducts) {
                    SequenceDocument nucSeq = (SequenceDocument) currentDoc.getDocument();
                    // Products whose primers already carry attB extensions are refused, since
                    // another pair of sites would be added on top of them.
                    if (new BpFragment((NucleotideSequenceDocument) nucSeq, Collections.singletonList(Site.AttB), false).hasSiteExtensions()) {
                        throw new DocumentOperationException("The sequence " + pcrProductExtractors.get(0).getSourceDocument().getName() + " has primer annotations that already have AttB extensions. Run Primers > Extract PCR Product on this document before proceeding.");
                    }

                    pcrProducts.add(nucSeq);
                }
            }
        }

        // Rerun settings are recorded before the results are added, so the derived documents link
        // back to these choices.
        attBPcrOptions.setOptionsForDescendants(callback, pcrOptionsForDerivedDocuments);

        progressProvider.beginSubtask();
        for (SequenceDocument pcrProduct : pcrProducts) {
            callback.addDocument(buildAttBDocument(attBPcrOptions, pcrProduct), false, ProgressListener.EMPTY);
        }
    }

    private static AnnotatedPluginDocument buildAttBDocument(AttBPcrOptions options, SequenceDocument pcrProduct) throws DocumentOperationException {
        SequenceDocument fivePrime = concatenateDocuments(new SequenceDocument[]{createPaddingSequence(), options.getFivePrimeSequence()});
        SequenceDocument threePrime = concatenateDocuments(new SequenceDocument[]{
                options.getThreePrimeSequence(),
                SequenceExtractionUtilities.reverseComplement(createPaddingSequence())
        });

        // Runs before concatenation so that the primer Extension qualifiers on the product already
        // include the added padding and site sequence.
        updateExtensionAnnotations(fivePrime.getSequenceString(), threePrime.getSequenceString(), pcrProduct);

        SequenceDocument concatenatedSequence = concatenateDocuments(new SequenceDocument[]{fivePrime, pcrProduct, threePrime});

        SequenceExtractionUtilities.copyDocumentFields(pcrProduct, concatenatedSequence, false);

        return toPluginDocument(concatenatedSequence, pcrProduct.getName());
    }

    /**
     * A primer counts as 5' when it starts just after its extension (1-based), e.g. a 6-base
     * extension with the primer starting at 7. It counts as 3' when it ends where the reverse
     * complement of the extension begins. The matching new flank is then prefixed to the
     * extension.
     */
    private static void updateExtensionAnnotations(String fivePrimeExtension, String threePrimeExtension, SequenceDocument pcrProduct) {
        final String seq = pcrProduct.getSequenceString();
        List<SequenceAnnotation> annotations = SequenceQualifiers.getPrimerAnnotations(pcrProduct.getSequenceAnnotations(), false);

        for(SequenceAnnotation annotation : annotations) {
            int start = annotation.getIntervals().get(0).getFrom();
            String extension = annotation.getQualifierValue("Extension");
            // Throws if a primer annotation has no Extension qualifier, because extension would be
            // null.
            boolean needsFivePrimeExtension = start == extension.length() + 1 && seq.startsWith(extension);
            boolean needsThreePrimeExtension = start == (seq.length() - extension.length())
                    && seq.endsWith(SequenceUtilities.reverseComplement(extension).toString());

            if(needsFivePrimeExtension || needsThreePrimeExtension) {
                final String firstTwoBases = needsFivePrimeExtension ? fivePrimeExtension : SequenceUtilities.reverseComplement(threePrimeExtension).toString();
                annotation.setQualifier("Extension", firstTwoBases + extension);
            }
        }
    }

    private static NucleotideSequenceDocument createPaddingSequence() {
        return new DefaultNucleotideSequence("GGGG", "GGGG");
    }

    private static DefaultSequenceDocument concatenateDocuments(SequenceDocument[] sequences) throws DocumentOperationException {
        return SequenceConcatenator.concatenate(sequences, false, -1, ProgressListener.EMPTY);
    }

    /**
     * Removes the "Concatenated sequence" annotations that the concatenator adds, keeping all the
     * others.
     */
    private static AnnotatedPluginDocument toPluginDocument(SequenceDocument sequence, String sourceDocName) throws DocumentOperationException {
        DefaultSequenceDocument result = createNamedCopy(sourceDocName, sequence);

        List<SequenceAnnotation> concatOnly = SequenceUtilities.getAnnotationsOfType(new ArrayList<SequenceAnnotation>(sequence.getSequenceAnnotations()), "Concatenated sequence");
        List<SequenceAnnotation> allButConcat = new ArrayList<SequenceAnnotation>(sequence.getSequenceAnnotations());
        allButConcat.removeAll(concatOnly);

        result.setAnnotations(allButConcat);

        return DocumentUtilities.createAnnotatedPluginDocument(result);
    }

    /**
     * The description is cleared so the result does not carry over the description copied from the
     * concatenation.
     */
    private static DefaultSequenceDocument createNamedCopy(String sourceName, SequenceDocument innerSequence) {
        final DefaultSequenceDocument nameChangedCopy = SequenceDocumentCopier.copy(innerSequence);
        SequenceExtractionUtilities.copyDocumentFields(innerSequence, nameChangedCopy, false);
        nameChangedCopy.setName(sourceName + AttBPcrOperation.ATTB_SITES_SUFFIX);
        nameChangedCopy.setDescription("");

        return nameChangedCopy;
    }

}
