/*
 * Builds one alignment document per selected region group from the slice each sequence has in that
 * region. Sequences whose slice is all gaps are left out. Groups with one sequence, only gap
 * slices, or just one non-gap slice yield nothing. After the loop, counts of each skip reason are
 * turned into an information dialog, and results is set to the alignments that were built.
 */
package unnamed;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.DefaultAlignmentDocument;
import com.nordedex.geneious.publicapi.implementations.PairedReadManager;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.plugins.sequenceviewer.extraction.ExtractType;
import com.nordedex.plugins.sequenceviewer.extraction.extractiondialog.ExtractionOptions;
import com.nordedex.plugins.sequenceviewer.extraction.selectedregions.SelectedRegions;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

class RegionAlignmentBuilder extends GapAwareExtractionTask {

    private final SelectedRegions selectedRegions;

    private final AlignmentExtractor regionInput;

    RegionAlignmentBuilder(ExtractType extractType, ExtractionOptions extractionOptions, AlignmentExtractor regionInput, Component parentComponent, IntervalTransform intervalFilter, PairedReadManager pairedReadManager)  {
        super(extractType, extractionOptions, regionInput.getSequenceMap(), parentComponent, intervalFilter, pairedReadManager);
        this.selectedRegions = regionInput.getSelection();
        this.regionInput = regionInput;
    }

    @Override
    public void build() {
        List<AnnotatedPluginDocument> alignments = new ArrayList<AnnotatedPluginDocument>();
        int allGappedCount = 0;
        int sequencesTotal = 0;
        int regionsGapOnly = 0;
        int regionsNearlyAllGapOnly = 0;
        int regionsSomeGapOnly = 0;
        int regionsSingleSequence = 0;
        for(SelectedRegions.RegionGroup regionGroup : selectedRegions.getRegionGroups()) {
            DocumentBuilder builder = createBuilder();
            int gapOnlySequenceCount = 0;
            List<Integer> indices = new ArrayList<Integer>(regionGroup.getIndices());
            // When the group holds one more index than the sequence map's capacity, the -1 entry
            // is dropped before the size checks.
            if(indices.size() == regionInput.getSequenceMap().capacity()+1) {
                indices.remove(Integer.valueOf(-1));
            }
            // Single-sequence groups are skipped before any sequence is counted, so they add
            // nothing to sequencesTotal.
            if(indices.size() == 1) {
                regionsSingleSequence++;
                continue;
            }
            for(Integer index : indices) {
                ++sequencesTotal;
                SequenceDocument seq = getDocument(index);
                Interval regionRange = regionGroup.getInterval();
                if(coversOnlyGaps(seq.getCharSequence(), regionRange)) {
                    ++gapOnlySequenceCount;
                    ++allGappedCount;
                }
                else {
                    builder.accept(regionRange, seq, this.sourceMap.get(index));
                }
            }
            // These checks run after the builder has been filled, so a skipped group's builder is
            // simply discarded. With two sequences and one gap-only slice, the group falls into
            // the "all but one" case.
            if(gapOnlySequenceCount == indices.size()) { // nothing to extract
                ++regionsGapOnly;
                continue;
            }
            if(gapOnlySequenceCount == indices.size() - 1) {
                ++regionsNearlyAllGapOnly;
                continue;
            }
            if(gapOnlySequenceCount > 0) {
                ++regionsSomeGapOnly;
            }

            final String alignmentName;
            // A single region takes the dialog's extraction name. Several regions take a derived
            // name with a numeric suffix.
            if(selectedRegions.isSingleRegion()) {
                alignmentName = this.dialogSettings.getExtractionName();
                checkName(alignmentName);
            }
            else {
                alignmentName = ExtractedNames.createName(false, this.regionInput.getName(), this.extractType, this.dialogSettings.isModifyingNames(), Boolean.TRUE);
            }

            // Passing true removes the -1 entry before the mate pairs are computed.
            alignments.add(
                buildDocument(builder, alignmentName, indices, getMatePairs(regionGroup, true)));
        }

        // The else branch runs only when at least one sequence was counted and every counted slice
        // was all gaps. Otherwise a dialog appears only if something was skipped. For example,
        // when every group had one sequence, sequencesTotal is 0 and the single-sequence text is
        // shown.
        if(sequencesTotal == 0 || allGappedCount != sequencesTotal) {
            if (allGappedCount > 0 || regionsSingleSequence != 0) {
                // noResults takes priority over failedAll, and failedAll takes priority over the
                // partial-sequence message.
                boolean failedAll = (regionsGapOnly > 0 || regionsNearlyAllGapOnly > 0);
                boolean noResults = alignments.isEmpty();
                String title = noResults ? "Could Not Build Alignment" : "Not All Sequences Included";
                String message;
                if (noResults) {
                    message = "Alignments could not be built from any selected regions";
                } else if (failedAll) {
                    message = "Alignments could not be built from all selected regions";
                } else {
                    // The trailing "s" is added when more than one region is selected.
                    message = "Not all sequences could be included in the alignment" + (this.selectedRegions.isSingleRegion() ? "" : "s");
                }
                message += ". ";
                if (regionsGapOnly == 1) {
                    message += "One region was excluded because it consisted entirely of gaps. ";
                } else if (regionsGapOnly > 1) {
                    message += "" + regionsGapOnly + " regions were excluded because they consisted entirely of gaps. ";
                }
                if (regionsNearlyAllGapOnly == 1) {
                    message += "One region was excluded because all but one sequence consisted entirely of gaps. ";
                } else if (regionsNearlyAllGapOnly > 1) {
                    message += "" + regionsNearlyAllGapOnly + " regions were excluded because all but one sequence consisted entirely of gaps. ";
                }
                if (regionsSomeGapOnly > 0) {
                    message += "One or more sequences were excluded because they consisted entirely of gaps. ";
                }
                if (regionsSingleSequence == 1) {
                    message += "One region was excluded because it contained only one sequence.";
                } else if (regionsSingleSequence > 1) {
                    message += "" + regionsSingleSequence + " regions were excluded because they contained only one sequence.";
                }

                showMessage(title, message);
            }
        }
        else {
            showAllGapsMessage(sequencesTotal);
        }
        // Assigned even when empty, so getResults never stays null after build.
        results = alignments;
    }

    /**
     * A new builder is made for every group, so no sequences carry over between alignments. Large
     * selections use AlignmentBuilder.
     */
    private DocumentBuilder createBuilder() {
        return this.dialogSettings.isLargeSelection() ? new AlignmentBuilder(this.dialogSettings, this.intervalFilter) : new AlignmentDocumentBuilder(this.dialogSettings, this.extractType, this.intervalFilter);
    }

    protected void showMessage(String title, String message) {
        Dialogs.showMessageDialog(message, title, parentComponent, Dialogs.DialogIcon.INFORMATION);
    }

    /**
     * Each mate triple sets a link between two rows with an expected distance. The region input is
     * then applied with this group's indices, and the document is wrapped with a history entry.
     */
    private AnnotatedPluginDocument buildDocument(DocumentBuilder builder, String name, List<Integer> indices, List<int[]> matePairs) {

        checkName(name);
        DefaultAlignmentDocument resultDoc = builder.getAlignmentDocument();
        resultDoc.setName(name);
        for(int[] matePair : matePairs) {
            resultDoc.setMates(matePair[0], matePair[1], matePair[2]);
        }
        regionInput.applyTo(resultDoc, indices);
        return createAnnotatedDocument(resultDoc);
    }

}
