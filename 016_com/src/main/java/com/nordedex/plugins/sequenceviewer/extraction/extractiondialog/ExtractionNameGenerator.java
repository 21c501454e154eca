/*
 * Builds the default extraction name from the viewer selection, an optional annotation and the
 * extract type. generateName names a region inside one sequence from its annotation, consensus or
 * sequence name. Otherwise it names the selection's definition or counts its regions, or returns
 * null when no single name fits. The text itself is made by ExtractedNames and
 * SequenceExtractionUtilities. forDisplay is set on each generateName call and read by the
 * helpers, so they are valid only within that call.
 */
package com.nordedex.plugins.sequenceviewer.extraction.extractiondialog;

import com.nordedex.geneious.common.consensusSequence.ConsensusOptions;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;
import com.nordedex.plugins.sequenceviewer.SequenceViewerController;
import com.nordedex.plugins.sequenceviewer.extraction.ExtractType;
import com.nordedex.plugins.sequenceviewer.extraction.ExtractionUtilities;
import com.nordedex.plugins.sequenceviewer.extraction.selectedregions.SelectedRegions;
import com.nordedex.plugins.sequenceviewer.extraction.selectedregions.SelectedRegionsFactory;

import unnamed.ExtractedNames;

public class ExtractionNameGenerator {

    private final SequenceViewerController sequenceViewer;
    private final SelectedRegions selectedRegions;
    private final SequenceAnnotation annotation;
    /**
     * Set by every generateName call before any helper reads it.
     */
    private boolean forDisplay;

    private ExtractType extractType;

    ExtractionNameGenerator(SequenceViewerController sequenceViewer, SelectedRegions selectedRegions, SequenceAnnotation annotation, ExtractType extractType) {
        this.sequenceViewer = sequenceViewer;
        this.selectedRegions = selectedRegions;
        this.annotation = annotation;
        this.extractType = extractType;
    }

    public void setExtractType(ExtractType extractType) {
        this.extractType = extractType;
    }

    /**
     * Returns null for a multi-sequence selection that produces several documents, or for a
     * whole-document selection whose type isn't translate. For example, a whole-document translate
     * producing one document still gets a selection name.
     */
    String generateName(boolean allowMoreSignificantSuffix) {
        this.forDisplay = allowMoreSignificantSuffix;
        if(selectedRegions.isWithinSingleSequence()) {
            return generateRegionName();
        } else if(!(selectedRegions.isWholeDocumentSelection() && extractType != ExtractType.translate) && !selectedRegions.producesMultipleDocuments()) {
            return generateSelectionName();
        }
        return null;
    }

    private String generateRegionName() {
        if(annotation != null) {
            return generateAnnotationName();
        }

        SelectedRegions.RegionBounds bounds = selectedRegions.getBounds();
        // Regions inside an alignment are named as a consensus rather than by their sequence.
        if(bounds.isInAlignment(sequenceViewer)) {
            return generateConsensusName(bounds.getSequenceIndex());
        }
        return generateNameForRegion(bounds.getSequenceIndex());
    }

    /**
     * A selection of more than one region is replaced by a fresh selection built from the viewer;
     * when no definition name is found, the name describes the region count.
     */
    private String generateSelectionName() {
        SelectedRegions selected;
        if(selectedRegions.isSingleSelection()) {
            selected = selectedRegions;
        } else {
            selected = SelectedRegionsFactory.create(sequenceViewer);
        }

        String selectionDefinitionName = selected.getDefinitionName(createDocumentLookup(sequenceViewer));
        if(selectionDefinitionName == null) {
            return ExtractedNames.describeCount(selected.getRegions().size(), extractType);
        }
        return ExtractedNames.createName(false, selectionDefinitionName, extractType, true, forDisplay);
    }

    private String generateNameForRegion(int sequenceIndex) {
        return ExtractedNames.createName(false, sequenceViewer.sequenceNames.getName(sequenceIndex), extractType, true, forDisplay);
    }

    /**
     * Index -1 means no single sequence, so the name is the alignment name plus the consensus
     * suffix from the saved consensus preferences for document 0.
     */
    private String generateConsensusName(int sequenceIndex) {
        String sequenceName;
        if(sequenceIndex == -1) {
            ConsensusOptions options = new ConsensusOptions(new AnnotatedPluginDocument[]{sequenceViewer.getDocument(0)});
            options.restorePreferences();
            sequenceName = options.getTextToAppendToGeneratedConsensusName();
            sequenceName = sequenceViewer.getCurrentAlignment().getName() + sequenceName;
        } else {
            sequenceName = sequenceViewer.sequenceNames.getName(sequenceIndex);
        }
        return ExtractedNames.createName(true, sequenceName, extractType, true, forDisplay);
    }

    /**
     * The translate flag goes to both the annotation name and the extraction name; reverse
     * complements also get the reverse-complement suffix at the end.
     */
    private String generateAnnotationName() {
        String annotationName = ExtractionUtilities.getAnnotationName(annotation, extractType == ExtractType.translate);
        SelectedRegions.RegionBounds region = selectedRegions.getBounds();
        String seqName = sequenceViewer.sequenceNames.getName(region.getSequenceIndex());
        String name = SequenceExtractionUtilities.getExtractionName(extractType.getExtractedSequenceName(), annotationName, seqName, extractType == ExtractType.translate);
        if(extractType == ExtractType.reverseComplement) {
            name += ExtractType.reverseComplement.getExtractedSequenceNameSuffix();
        }
        return name;
    }

    /**
     * Region index -1 gives the same document as index 0.
     */
    private static ExtractionUtilities.DocumentLookup createDocumentLookup(final SequenceViewerController sequenceViewer) {
        return new ExtractionUtilities.DocumentLookup() {
            @Override
            public boolean isSingleDocument() {
                return sequenceViewer.isSingleSequenceList() || sequenceViewer.isAlignmentMode() || sequenceViewer.isAlignmentList();
            }

            @Override
            public AnnotatedPluginDocument getDocument(int regionIndex) {
                if(regionIndex == -1) {
                    return sequenceViewer.getDocumentAt(0, false);
                }
                return sequenceViewer.getDocumentAt(regionIndex, false);
            }
        };
    }
}
