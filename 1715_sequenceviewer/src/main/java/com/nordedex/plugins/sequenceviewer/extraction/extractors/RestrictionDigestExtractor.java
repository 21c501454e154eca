/*
 * Extracts the DNA fragment that lies between two selected restriction-site annotations. Each site
 * must yield exactly one cut position. The sequence is digested at both cuts, and the fragment is
 * located by comparing each digestion product with the bases between the first site's earlier cut
 * and the second site's later cut. When recording applies to a single-document provider, the inner
 * RestrictionScanner turns the two sites into a DigestionSource stored in the inherited
 * ligationSource field. No rerun options or extract type are offered.
 */
package com.nordedex.plugins.sequenceviewer.extraction.extractors;

import com.nordedex.geneious.common.restrictionAnalysis.CutPosition;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.plugins.cloning.Digestion;
import com.nordedex.plugins.cloning.restrictionanalysis.RestrictionInformation;
import com.nordedex.plugins.pointligation.DigestionSource;
import com.nordedex.plugins.sequenceviewer.annotations.SequenceAnnotationWrapper;
import com.nordedex.plugins.sequenceviewer.extraction.ExtractType;
import com.nordedex.plugins.sequenceviewer.extraction.extractiondialog.ExtractionOptions;
import com.nordedex.plugins.sequenceviewer.extraction.extractors.provider.SequenceProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import jebl.util.ProgressListener;

/**
 * Extracts a DNA fragment from a restriction digest
 */
class RestrictionDigestExtractor extends AbstractExtractor {
    private final List<AnnotatedPluginDocument> documents = new ArrayList<>();
    private final List<SequenceAnnotationWrapper> wrappers;
    /**
     * An inner, non-static class, so it can read sequenceProvider and wrappers and write
     * ligationSource of this extractor.
     */
    private final RestrictionScanner restrictionScanner;

    public RestrictionDigestExtractor(List<SequenceAnnotationWrapper> selectAnnotations, SequenceProvider sequenceProvider, ExtractionOptions options) {
        super(sequenceProvider, options);
        this.wrappers = selectAnnotations;
        restrictionScanner = new RestrictionScanner();
    }

    @Override
    public void extract(ProgressListener listener) throws DocumentOperationException {
        List<CutPosition> cutPositions = new ArrayList<>();
        List<RestrictionInformation> restrictionInformation = new ArrayList<>();

        for (SequenceAnnotationWrapper wrapper : wrappers) {
            // Every site is scanned with sequence index 0, whatever sequence its wrapper belongs
            // to.
            RestrictionInformation information = restrictionScanner.scan(wrapper.getSequenceAnnotation(), 0);
            restrictionInformation.add(information);
            List<CutPosition> positions = information.getCutPositions();
            // Zero cut positions also fail here, not only more than one.
            if(positions.size() != 1) {
                throw new DocumentOperationException("Not yet supported for restriction sites with more than one cut position");
            }
            cutPositions.addAll(positions);
        }

        // With one cut per site, this holds only when exactly two annotations were selected.
        if(cutPositions.size() != 2) {
            throw new IllegalStateException("There should be exactly two cut positions at this point");
        }

        // The cast requires a nucleotide sequence; the sequence is taken from the first
        // annotation's index.
        NucleotideSequenceDocument sequence = (NucleotideSequenceDocument) sequenceProvider.getSequence(wrappers.get(0).getSequenceIndex());
        List<SequenceDocument> digestion = Digestion.digest(sequence, cutPositions, new HashMap<>());

        // The left end is the smaller of the first cut's top and bottom and the right end the
        // larger of the second's. For example, first cut top 10 bottom 14 and second cut top 50
        // bottom 46 give the substring from 10 to 50, which is 40 bases.
        int rightCut = getLaterCut(cutPositions.get(1));
        int leftCut = getEarlierCut(cutPositions.get(0));
        boolean isInFullDocumentMode = options.shouldRecordOperation() && sequenceProvider.getDocumentCount() == 1;
        String extractedFragmentFromOriginalDocument;

        // For example, on a circular sequence of length 100 with leftCut 90 and rightCut 5, the
        // fragment is bases 90 to 99 followed by 0 to 4, which is 15 bases.
        if(rightCut < leftCut && sequence.isCircular()) { // Fragment wraps around the origin
            extractedFragmentFromOriginalDocument = sequence.getSequenceString().substring(leftCut)+sequence.getSequenceString().substring(0, rightCut);
        } else {
            extractedFragmentFromOriginalDocument = sequence.getSequenceString().substring(leftCut, rightCut);
        }

        for (SequenceDocument sequenceDocument : digestion) {
            // Matching ignores case, and every matching product is kept, so identical fragments
            // each produce a result and each trigger computeDigest.
            if(sequenceDocument.getSequenceString().equalsIgnoreCase(extractedFragmentFromOriginalDocument)) {
                if(isInFullDocumentMode) {
                    restrictionScanner.computeDigest(restrictionInformation);
                }
                AnnotatedPluginDocument result = DocumentUtilities.createAnnotatedPluginDocument(sequenceDocument);
                // Each kept fragment gets the configured result name.
                result.setName(options.getResultName());
                documents.add(result);
            }
        }
    }

    private int getLaterCut(CutPosition restrictionInformation) {
        return Math.max(restrictionInformation.top, restrictionInformation.bottom);
    }

    private int getEarlierCut(CutPosition restrictionInformation) {
        return Math.min(restrictionInformation.top, restrictionInformation.bottom);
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
        // No rerun options are offered for this extraction.
        return null;
    }

    @Override
    public ExtractType getExtractType() {
        // No extract type is reported for this extractor.
        return null;
    }

    /**
     * Reads restriction sites and records the digestion they produce.
     */
    public class RestrictionScanner {
        /**
         * Returns restriction information for the specified restriction site annotation.
         *
         * @param restrictionSite annotation for the restriction site
         * @param sequenceIndex index of the sequence which the restriction site annotates
         *
         */
        RestrictionInformation scan(SequenceAnnotation restrictionSite, int sequenceIndex) throws DocumentOperationException {
                // Only wraps the annotation; cut positions are read later through getCutPositions.
                return new RestrictionInformation(restrictionSite, sequenceIndex);
        }

        void computeDigest(List<RestrictionInformation> restrictionInformation) throws DocumentOperationException {
            // Exactly two sites are needed, since the digestion is described by a left and a right
            // enzyme.
            if (restrictionInformation.size()!=2) {
                throw new IllegalStateException("There should be exactly two restriction sites");
            }

            RestrictionInformation site1 = restrictionInformation.get(0);
            RestrictionInformation site2 = restrictionInformation.get(1);
            final List<CutPosition> cutPositions1 = site1.getCutPositions();
            final List<CutPosition> cutPositions2 = site2.getCutPositions();
            if (cutPositions1.size()==1 && cutPositions2.size()==1) {
                CutPosition enzyme1cut = cutPositions1.get(0);
                CutPosition enzyme2cut = cutPositions2.get(0);
                // The first enzyme's top-strand cut is moved one place right to become the
                // fragment start, and the second's top cut is the end. For example, tops 10 and 50
                // give the interval 11 to 50.
                int enzyme1Cut = enzyme1cut.top+1;
                int enzyme2Cut = enzyme2cut.top;
                final SequenceDocument sequence = sequenceProvider.getSequence(wrappers.get(0).getSequenceIndex());
                // On a circular sequence an end before the start is pushed past the origin: with
                // length 100, tops 90 and 5 give 91 to 105.
                if (enzyme2Cut < enzyme1Cut && sequence.isCircular()) {
                    enzyme2Cut += sequence.getSequenceLength();
                }
                createDigestion(new SequenceAnnotationInterval(enzyme1Cut, enzyme2Cut),
                        site1.getEnzymeName(),
                        site2.getEnzymeName());
                return;

            }


            // Reached when either site has other than one cut position.
            throw new DocumentOperationException("Digestion is only supported for enzymes with one cut site.");
        }

        private void createDigestion(SequenceAnnotationInterval digestedFragment, String leftEnzyme, String rightEnzyme) throws DocumentOperationException {
            // Index 0 when the source document is a sequence list, -1 otherwise.
            final int sequenceIndexInCombinedDocument = SequenceListDocument.class.isAssignableFrom(sequenceProvider.getDocument(0).getDocumentClass()) ? 0 : -1;
            ligationSource = new DigestionSource(0, sequenceProvider.getDocument(0).getURN(), sequenceIndexInCombinedDocument, true, leftEnzyme, rightEnzyme ,digestedFragment);
        }
    }
}
