/*
 * Names extractions made from a region selection rather than an annotation. The choice goes in a
 * fixed order: a PCR-product name when the data has an alignment, a digest or fragment name for an
 * alignment selection, then a choice by the number of selections. One selection is named from its
 * sequence or as a consensus. Several selections are named from the source document, or get null
 * or an empty string.
 */
package com.nordedex.plugins.sequenceviewer.extraction.extractiondialog.extractionoptiondata;

import com.nordedex.geneious.common.consensusSequence.ConsensusOptions;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.plugins.sequenceviewer.annotations.SequenceAnnotationWrapper;
import com.nordedex.plugins.sequenceviewer.extraction.ExtractType;
import com.nordedex.plugins.sequenceviewer.extraction.ExtractionUtils;
import com.nordedex.plugins.sequenceviewer.extraction.selectedregions.SelectedRegions;

import java.util.List;

class RegionExtractionNamer extends ExtractionNamer<SelectionOptionData>{

    public RegionExtractionNamer(SelectionOptionData data) throws DocumentOperationException {
        super(data);
    }

    @Override
    protected String createName(SelectionOptionData data, boolean forDocument) throws DocumentOperationException {
        // Checked first, so data with an alignment always gets the PCR Product name whatever its
        // selection.
        if(data.hasAlignment()) {
            return data.getSequenceName(data.getManager()) + " PCR Product";
        }
        if(data.isAlignmentSelection(false)) {
            String sourceName = data.getSequenceName(data.getManager());
            List<SequenceAnnotationWrapper> annotations = ExtractionUtils.findBoundaryAnnotations(data.getManager(), data.getSelectedRegions().getSingleSelection(), false);
            // Exactly two boundary annotations give a digest name such as "seq (digested by A and
            // B)"; any other count gives "seq Fragment".
            if (annotations.size() == 2) {
                return String.format("%s (digested by %s and %s)",
                        sourceName,
                        annotations.get(0).getDisplayName(),
                        annotations.get(1).getDisplayName());
            } else {
                return String.format("%s Fragment", sourceName);
            }
        } else if (data.getSelectionCount() == 1) {
            return createNameForSelection(data, forDocument);
        } else if (data.getSelectionCount() == 0 && data.getExtractType() != ExtractType.translate) {
            return null;
        } else {
            if (data.isAnnotation()) {
                return createNameFromSequence(data, forDocument);
            } else {
                // For several non-annotation selections, plain extraction gets null and every
                // other type an empty string.
                return data.getExtractType() == ExtractType.extract ? null : "";
            }
        }
    }

    private String createNameFromSequence(SelectionOptionData data, boolean forDocument) throws DocumentOperationException {
        ExtractionUtils.DocumentLookup source = ExtractionNamer.createSource(data.getManager());
        String name = data.getSourceDocumentName(source);
        // With no source document name, a generic extraction name is used.
        if (name == null) {
            Logs.info("Generic extraction name");
            return data.getGenericExtractionName();
        } else {
            Logs.info("Extraction name for document");
            return data.getExtractionMethod().nameForExtraction(false, name, data.getExtractType(), true, forDocument);
        }
    }

    protected String createNameForSelection(SelectionOptionData data, boolean forDocument) throws DocumentOperationException {
        SelectedRegions.SingleSelection rangeSelection = data.getSelectedRegions().getSingleSelection();
        // A selection covering the whole sequence is named as a consensus; a partial one is named
        // after its sequence.
        if (rangeSelection.coversSequence(data.getManager())) {
            return createConsensusName(data, rangeSelection.getPosition(), forDocument);
        } else {
            return createNameForInterval(data, rangeSelection.getPosition(), forDocument);
        }
    }

    private static String createNameForInterval(ExtractionOptionData data, int index, boolean forDocument) throws DocumentOperationException {
        return data.getExtractionMethod().nameForExtraction(
                false,
                data.getManager().sequenceList.getSequenceName(index),
                data.getExtractType(),
                true,
                forDocument
        );
    }

    private static String createConsensusName(ExtractionOptionData data, int index, boolean forDocument) throws DocumentOperationException {
        String name;
        // Position -1 stands for no single sequence, so the name is the main document's name plus
        // the consensus suffix from the saved consensus preferences.
        if(index == -1) {
            ConsensusOptions consensusOptions =
                    new ConsensusOptions(false, false, true, false, false, ConsensusOptions.VisibilityAndEnabledness.NotVisible, false);
            consensusOptions.restorePreferences();
            String suffix = consensusOptions.getNameSuffix();
            name = data.getManager().getMainDocument().getName() + suffix;
        } else {
            name = data.getManager().sequenceList.getSequenceName(index);
        }

        // Unlike the interval case, the first argument is true here, so the generator receives the
        // consensus form of the name.
        return data.getExtractionMethod().nameForExtraction(true, name, data.getExtractType(), true, forDocument);
    }

}
