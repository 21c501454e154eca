/*
 * Extracts the PCR product lying between two selected primer annotations on one nucleotide
 * sequence. The constructor assigns the forward and reverse roles from the direction of the first
 * annotation's primary interval. extract then runs a PcrProductExtractor on the forward primer's
 * sequence and names the product. When the operation is recorded and the provider holds one
 * document, it also stores a ligation source built from the original and shifted intervals. Rerun
 * options and the result list are filled only by extract, so getRerunOptions and getDocuments must
 * be called after it.
 */
package com.nordedex.plugins.sequenceviewer.extraction.extractors;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.plugins.pointligation.sources.LigationSource;
import com.nordedex.plugins.primerDesign.extractpcrproduct.ExtractPcrProductRerunOptions;
import com.nordedex.plugins.primerDesign.extractpcrproduct.PcrProductExtractor;
import com.nordedex.plugins.primerDesign.extractpcrproduct.PrimerPair;
import com.nordedex.plugins.sequenceviewer.annotations.SequenceAnnotationWrapper;
import com.nordedex.plugins.sequenceviewer.extraction.ExtractType;
import com.nordedex.plugins.sequenceviewer.extraction.extractiondialog.ExtractionOptions;
import com.nordedex.plugins.sequenceviewer.extraction.extractors.provider.SequenceProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jebl.util.ProgressListener;

/**
 * Extracts a PCR product using the PCR product extractor
 */
class PrimerPairExtractor extends AbstractExtractor {
    /**
     * Holds at most one product per extract call; getDocuments hands out this list itself.
     */
    private final List<AnnotatedPluginDocument> documents = new ArrayList<>();
    private final SequenceAnnotationWrapper forwardPrimer;
    private final SequenceAnnotationWrapper reversePrimer;
    private PcrProductExtractor pcrProductExtractor;
    /**
     * Stays null until extract has built the PcrProductExtractor, so getRerunOptions returns null
     * before then.
     */
    private ExtractPcrProductRerunOptions rerunOptions;

    public PrimerPairExtractor(List<SequenceAnnotationWrapper> selectAnnotations, SequenceProvider sequenceProvider, ExtractionOptions options) {
        super(sequenceProvider, options);
        assert selectAnnotations.size() == 2;
        // Both roles are decided from the first annotation alone: if it points right it is
        // forward, otherwise the second one is. If it points left it is reverse, otherwise the
        // second one is. When the first is neither right- nor left-directed, both fields get the
        // second annotation.
        forwardPrimer = selectAnnotations.get(0).getPrimaryInterval().isDirectedRight() ? selectAnnotations.get(0) : selectAnnotations.get(1);
        reversePrimer = selectAnnotations.get(0).getPrimaryInterval().isDirectedLeft() ? selectAnnotations.get(0) : selectAnnotations.get(1);
    }

    @Override
    public void extract(ProgressListener listener) throws DocumentOperationException {
        // Catches the case where one wrapper was picked for both roles, which happens when the
        // first annotation's primary interval has no direction.
        if(forwardPrimer.equals(reversePrimer)) {
            throw new DocumentOperationException("Forward and reverse primers appear to be the same annotation. Are they annotated in the same direction?");
        }

        // The cast requires the forward primer to sit on a nucleotide sequence; any other sequence
        // type fails here with a ClassCastException.
        NucleotideSequenceDocument sequence = (NucleotideSequenceDocument)sequenceProvider.getSequence(forwardPrimer.getSequenceIndex());
        pcrProductExtractor = new PcrProductExtractor(sequence, sequenceProvider.getDocument(0), false);
        this.rerunOptions = pcrProductExtractor.getRerunOptions();

        // Recording is attempted only when the options ask for it and the provider has exactly one
        // document, because the ligation source built below always refers to document 0.
        boolean isRunningInAllDocumentsMode = options.shouldRecordOperation() && sequenceProvider.getDocumentCount() == 1;

        // Filled by the PCR extractor; the code below reads the keys original_interval and
        // shifted_interval from it.
        Map<String, Object> nameIntervalMap = new HashMap<>();
        PrimerPair info = new PrimerPair(forwardPrimer.getSequenceAnnotation(), reversePrimer.getSequenceAnnotation(), sequence);
        DefaultNucleotideSequence pcrProduct = pcrProductExtractor.extract(info, nameIntervalMap);

        // A null product leaves documents empty and records nothing.
        if(pcrProduct != null) {
            SequenceAnnotationInterval originalInterval = null;
            SequenceAnnotationInterval shiftedInterval = null;
            // Without the expected entries, recording is switched off. The asserts fire only when
            // assertions are enabled; otherwise the product is still kept and added.
            if (nameIntervalMap.isEmpty()) {
                assert false : "name interval map should have 3 entries";
                isRunningInAllDocumentsMode = false;
            } else {
                originalInterval = (SequenceAnnotationInterval) nameIntervalMap.get("original_interval");
                if(originalInterval == null) {
                    assert false : "name interval map does not contain 'original_interval' entry";
                    isRunningInAllDocumentsMode = false;
                }
                shiftedInterval = (SequenceAnnotationInterval) nameIntervalMap.get("shifted_interval");
                // shiftedInterval may be null
            }
            pcrProduct.setName(options.getResultName());

            if(isRunningInAllDocumentsMode) {
                // No fragment annotations are carried over, so an empty list is passed.
                addLigationResult(originalInterval, shiftedInterval, Collections.<SequenceAnnotation>emptyList());
            }
            documents.add(DocumentUtilities.createAnnotatedPluginDocument(pcrProduct));
        }
    }

    private void addLigationResult(SequenceAnnotationInterval originalInterval, SequenceAnnotationInterval shiftedInterval, List<SequenceAnnotation> fragmentAnnotations) throws DocumentOperationException {
        // Index 0 when the source document is a sequence list, -1 otherwise.
        final int sequenceIndexInCombinedDocument = SequenceListDocument.class.isAssignableFrom(sequenceProvider.getDocument(0).getDocumentClass()) ? 0 : -1;
        // Overwrites the inherited ligationSource field; a null shifted interval is passed as null
        // rather than wrapped in a one-element list.
        ligationSource = new LigationSource(
                0,
                sequenceProvider.getDocument(0).getURN(),
                sequenceIndexInCombinedDocument,
                Collections.singletonList(originalInterval),
                shiftedInterval == null ? null : Collections.singletonList(shiftedInterval),
                true,
                false,
                false,
                fragmentAnnotations);
    }

    @Override
    public List<AnnotatedPluginDocument> getDocuments() {
        return documents;
    }

    @Override
    public List<AnnotatedPluginDocument> getExtraDocuments() {
        return Collections.emptyList();
    }

    @Override
    public Options getRerunOptions() {
        return rerunOptions;
    }

    @Override
    public ExtractType getExtractType() {
        return ExtractType.pcr;
    }
}
