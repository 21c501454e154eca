/*
 * Answers the extraction dialog's questions for a selection of alignment regions rather than
 * annotations. It holds a SelectedRegions together with the manager and extract type kept by the
 * superclass, and derives every answer from the regions: names, counts, selection type, whether
 * the result has a sequence source, and whether it is selection-only. Those answers depend on how
 * many regions and distinct positions there are, whether each selected row covers its whole
 * sequence, and whether the rows come from a contig's reference frame. A RegionNameBuilder is
 * created over this object and serves as its name builder.
 */
package com.nordedex.plugins.sequenceviewer.extraction.extractiondialog.extractionoptiondata;

import com.nordedex.geneious.common.TranslationOptions;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.plugins.sequenceviewer.SequenceViewerManager;
import com.nordedex.plugins.sequenceviewer.extraction.ExtractType;
import com.nordedex.plugins.sequenceviewer.extraction.ExtractionUtils;
import com.nordedex.plugins.sequenceviewer.extraction.extractiondialog.ExtractionOptions;
import com.nordedex.plugins.sequenceviewer.extraction.extractiondialog.translation.FrameOffset;
import com.nordedex.plugins.sequenceviewer.extraction.selectedregions.SelectedRegions;
import com.nordedex.plugins.sequenceviewer.extraction.selectedregions.SelectedRegionsFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

class RegionExtractionOptionData extends ExtractionOptionData {
    private final SelectedRegions regions;
    private final ExtractionNameBuilder selectionInfo;

    public RegionExtractionOptionData(SequenceViewerManager manager, SelectedRegions regions, ExtractType extractType,
                                      WritableDatabaseService target) throws DocumentOperationException {
        super(manager, extractType, target);
        this.regions = regions;
        // The regions field is assigned before the name builder is created over this object.
        this.selectionInfo = new RegionNameBuilder(this);
    }

    @Override
    public boolean isMulti() {
        return false;
    }

    @Override
    public boolean isGenericName() {
        // The name is generic whenever ExtractionUtils.shouldExtract says the selection should not
        // be extracted as it is.
        return !ExtractionUtils.shouldExtract(getExtractType(), getManager(), getRegions());
    }

    @Override
    public AnnotationOrRegionSelectionType getSelectionType() {
        // Both conditions must hold. For example, one row selected in two separate stretches gives
        // one distinct position and two regions, which is
        // SingleSequenceMultiIntervalNonAnnotation.
        return regions.hasSinglePosition() && regions.hasMultipleRegions() ?
                AnnotationOrRegionSelectionType.SingleSequenceMultiIntervalNonAnnotation :
                AnnotationOrRegionSelectionType.OtherNonAnnotation;
    }

    SelectedRegions getRegions() {
        return regions;
    }

    @Override
    public ExtractionNameBuilder getNameBuilder() {
        return selectionInfo;
    }

    @Override
    public ExtractionOptions.ReverseComplement getReverseComplement() {
        // Only plain extraction has a reverse-complement setting; every other extract type gets
        // null.
        return getExtractType() == ExtractType.extract ? ExtractionOptions.ReverseComplement.None : null;
    }

    @Override
    public boolean hasSequenceSource() {
        // An empty selection, or one region over a single position, always has a source. Otherwise
        // only a translation in which every selected row covers its whole sequence does.
        if(regions.isEmpty() || isSingleSequenceMultiInterval()) {
            return true;
        }
        return getExtractType() == ExtractType.translate &&
                regions.getWholeSequenceStatus(getManager()) == SelectedRegions.WholeSequence.All;
    }

    private boolean isSingleSequenceMultiInterval() {
        return regions.hasSinglePosition() && regions.isSingleRegion();
    }

    @Override
    public TranslationOptions.FrameOptionValue getFrameOption() {
        return ExtractionUtils.getFrameOption(getManager(), true);
    }

    @Override
    public String getKindName() {
        // The trailing space is part of the result, giving "region " or "regions ".
        return "region" + (regions.hasMultipleRegions() ? "s " : " ");
    }

    @Override
    public boolean isSingleAnnotation() {
        return true;
    }

    @Override
    public int getIntervalCount() {
        // An empty selection counts as 0 intervals, otherwise the count is the number of regions.
        return regions.isEmpty() ? 0 : regions.getRegions().size();
    }

    public int getSelectedPositionCount() {
        return regions.getPositions().size();
    }

    @Override
    public String getSourceName(ExtractionUtils.DocumentLookup lookup) {
        // describe accepts exactly one region, so any other count describes the whole-sequence
        // selection instead, which always has one region.
        SelectedRegions selectedRegions = getIntervalCount() == 1 ? getRegions() : SelectedRegionsFactory.wholeSequence(getManager());
        return selectedRegions.describe(lookup);
    }

    @Override
    public String getAlignmentName(boolean multiple) {
        List<String> typeNames = new ArrayList<String>(getTypeNames(multiple));
        // Every type name is pluralised when a multiple result comes from zero or several regions.
        // For example, ["contig", "alignment"] becomes "contigs/alignments".
        if(multiple && !regions.isSingleRegion()) {
            for(int i = 0; i < typeNames.size(); i++) {
                typeNames.set(i, typeNames.get(i) + "s");
            }
        }
        return StringUtilities.join("/", typeNames);
    }

    protected List<String> getTypeNames(boolean multiline) {
        if(getExtractType() == ExtractType.translate) {
            // Translation always names alignments, pluralised when the document holds more than
            // one sequence.
            String name = "alignment" + (getManager().getSequenceCount() > 1 ? "s" : "");
            return Collections.singletonList(name);
        }

        Boolean contig;
        // For multiline use, a mixed contig and sequence selection lists both names, which
        // getAlignmentName joins with "/".
        if(multiline) {
            contig = isContigSelection();
            if(contig == null) {
                return Arrays.asList("contig", "alignment");
            }
        }
        else {
            contig = isContigSelection();
        }
        return Collections.singletonList(contig ? "contig" : "alignment");
    }

    /**
     * Calculates whether the selection is only multiple positions from contigs (true) or from sequences (false).  Will
     * return <code>null</code> if there is a mixture of each.
     *
     * @return whether contigs or sequences are selected from.
     */
    private Boolean isContigSelection() {
        // A non-contig document never counts as a contig selection.
        if(!getManager().isContig()) {
            return false;
        }
        int referenceIndex = getManager().referenceSequence.getIndex();
        boolean foundMultiFrame = false;
        boolean foundSingleFrame = false;
        for(SelectedRegions.IndexedRegion region : regions.getRegions()) {
            // Each region is classified by ExtractionUtils.isSingleFrame against the reference
            // sequence's index.
            if(ExtractionUtils.isSingleFrame(region.getPositions(), referenceIndex)) {
                foundSingleFrame = true;
            }
            else {
                foundMultiFrame = true;
            }
        }
        if(foundMultiFrame && foundSingleFrame) {
            return null;
        }
        // The result is true only when every region is multi-frame. A selection with no regions
        // returns false.
        return foundMultiFrame;
    }

    @Override
    public FrameOffset getSelection() {
        return FrameOffset.fromSelection(getManager(), regions);
    }

    @Override
    public boolean isFromSequence() {
        // The selection counts as from a sequence once any region spans at least two positions.
        return regions.hasMultiPositionRegion();
    }

    @Override
    public boolean isAlignment() {
        // The selection counts as an alignment only when there are no regions and no zero-length
        // regions were dropped.
        return regions.isTrulyEmpty();
    }

    @Override
    public boolean isSelectionOnly() {
        SelectedRegions.WholeSequence sequence = regions.getWholeSequenceStatus(getManager());
        // Only plain extraction where some rows cover their whole sequence and some do not is
        // selection-only.
        return getExtractType() == ExtractType.extract && sequence == SelectedRegions.WholeSequence.Some;
    }

    @Override
    public boolean hasMultipleItems() {
        // With no positions selected, the document's sequence count is compared; otherwise the
        // selected position count is. Either count must exceed
        // ExtractionTask.getMinimumContigSize(). Because && binds tighter than ||, each comparison
        // is a separate alternative.
        return getSelectedPositionCount() == 0 && getManager().getSequenceCount() > com.nordedex.plugins.sequenceviewer.extraction.alignment.ExtractionTask.getMinimumContigSize() ||
                getSelectedPositionCount() > com.nordedex.plugins.sequenceviewer.extraction.alignment.ExtractionTask.getMinimumContigSize();
    }

    public String getSequenceCountLabel() {
        int count;
        // Several regions label the whole document. A single region labels its own positions,
        // falling back to the document's count when none are selected. For example, one region
        // over 3 rows gives "3 sequences".
        if (this.getIntervalCount() > 1) {
            count = this.getManager().getSequenceCount();
        } else {
            count = this.getSelectedPositionCount();
            if (count == 0) {
                count = this.getManager().getSequenceCount();
            }
        }
        return com.nordedex.plugins.sequenceviewer.extraction.alignment.ExtractedNameGenerator.describeExtraction(count + " sequences", this.getExtractType());
    }
}
