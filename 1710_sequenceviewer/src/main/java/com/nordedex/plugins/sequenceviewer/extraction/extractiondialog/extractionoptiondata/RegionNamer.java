/*
 * Names region extractions by trying cases in a fixed order. An alignment source is named as a PCR
 * product, a source that accepts reverse is named as a digested fragment, and otherwise the count
 * of selected sequences decides. A single selected sequence gets an extraction name from the
 * ResultStore, built from the row name or, for the consensus row, from the root document name plus
 * the consensus suffix. Several sequences get a consensus name only when the option data is
 * annotation based.
 */
package com.nordedex.plugins.sequenceviewer.extraction.extractiondialog.extractionoptiondata;

import com.nordedex.geneious.common.logging.DebugLog;
import com.nordedex.geneious.common.consensusSequence.ConsensusOptions;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.plugins.sequenceviewer.annotations.SequenceAnnotationWrapper;
import com.nordedex.plugins.sequenceviewer.extraction.ExtractType;
import com.nordedex.plugins.sequenceviewer.extraction.SequenceExtractionUtils;
import com.nordedex.plugins.sequenceviewer.extraction.selectedregions.SelectedRegions;

import java.util.List;

class RegionNamer extends ExtractionNamer<RegionOptionData> {
    public RegionNamer(RegionOptionData regionOptionData) throws DocumentOperationException {
        super(regionOptionData);
    }

    @Override
    protected String generateName(RegionOptionData regionOptionData, boolean asHistory) throws DocumentOperationException {

        if (regionOptionData.isAlignment()) {
            String nameSource = regionOptionData.getSingleSelectedSequenceName(regionOptionData.getManager());
            return nameSource + " PCR Product";
        } else if(regionOptionData.acceptsReverse(false)){
            String nameSource = regionOptionData.getSingleSelectedSequenceName(regionOptionData.getManager());

            // Looks for flanking sites around the selection on the single selected sequence.
            // Exactly two sites, for example A and B on row X, give "X (digested by A and B)"; any
            // other count falls back to "X Fragment".
            List<SequenceAnnotationWrapper> primers = SequenceExtractionUtils.findFlankingWrappersWithFlag(regionOptionData.getManager(), regionOptionData.getSelectedRegions().getSingleSequenceSelection(), false);
            if(primers.size() == 2) {
                return String.format("%s (digested by %s and %s)",nameSource, primers.get(0).getSiteName(), primers.get(1).getSiteName());
            }
            return String.format("%s Fragment",nameSource);
        }
        if (regionOptionData.getSequenceCount() == 1) {
            return regionName(regionOptionData, asHistory);
        } else if (regionOptionData.getSequenceCount() == 0 && regionOptionData.getExtractType() != ExtractType.translate) {
            return null;
        }else if(regionOptionData.isAnnotationBased()){
            return consensusName(regionOptionData, asHistory);
        }else {
            if (regionOptionData.getExtractType() == ExtractType.extract) {
                return null;
            } else {
                return "";
            }
        }
    }


    private String consensusName(RegionOptionData regionOptionData, boolean asHistory) throws DocumentOperationException {
        // A null name from the lookup switches to the option data's generic name.
        String nameSource = regionOptionData.getNameFrom(createNameSource(regionOptionData.getManager()));
        if (nameSource == null) {
            DebugLog.log("Generic extraction name");
            // Would be nice to not use generic name if at all possible
            // How much of this is determined by WritableDatabaseService
            return regionOptionData.getGenericName();
        }
        DebugLog.log("Extraction name for document");
        return regionOptionData.getResultStore().createExtractionName(false, nameSource, regionOptionData.getExtractType(), true, Boolean.valueOf(asHistory));
    }

    protected String regionName(RegionOptionData regionOptionData, boolean asHistory) throws DocumentOperationException {

        SelectedRegions.SingleSequenceSelection singleSequenceSelection = regionOptionData.getSelectedRegions().getSingleSequenceSelection();
        // The first argument of createExtractionName is true only for a whole-sequence selection;
        // selectionName passes false for a partial one.
        if (singleSequenceSelection.isWholeSequenceSelected(regionOptionData.getManager())) {
            return consensusSelectionName(regionOptionData, singleSequenceSelection.getSequenceIndex(), asHistory);
        } else {
            return selectionName(regionOptionData, singleSequenceSelection.getSequenceIndex(), asHistory);
        }
    }


    private static String selectionName(ExtractionOptionData extractionOptionData, int sequenceIndex, boolean asHistory) throws DocumentOperationException {
        String nameSource = extractionOptionData.getManager().sequenceNames.getName(sequenceIndex);
        return extractionOptionData.getResultStore().createExtractionName(false, nameSource, extractionOptionData.getExtractType(),true, Boolean.valueOf(asHistory));
    }



    private static String consensusSelectionName(ExtractionOptionData extractionOptionData, int sequenceIndex, boolean asHistory) throws DocumentOperationException {
        String nameSource;
       // Index -1 is treated as the consensus row, so its source name is built from the root
       // document's name rather than read from sequenceNames.
       if (sequenceIndex == -1) {
           // The suffix comes from the saved consensus preferences, which are restored onto a
           // non-visible options object before it is read.
           ConsensusOptions consensusOptions = new ConsensusOptions(false, false, true, Boolean.valueOf(false), false, ConsensusOptions.VisibilityAndEnabledness.NotVisible, Boolean.valueOf(false));
           consensusOptions.restorePreferences();
           String name = consensusOptions.getNameSuffix();
           nameSource = extractionOptionData.getManager().getRootDocument().getName() + name;
       } else {
           nameSource = extractionOptionData.getManager().sequenceNames.getName(sequenceIndex);
       }
       return extractionOptionData.getResultStore().createExtractionName(true, nameSource, extractionOptionData.getExtractType(), true, Boolean.valueOf(asHistory));
    }


}
