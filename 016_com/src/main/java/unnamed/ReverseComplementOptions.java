/*
 * Base extraction dialog that decides once, during construction, whether the extracted selection
 * should be reverse complemented. The question is put to the user only when an annotation is
 * given, the viewer shows nucleotides, a canvas exists as dialog parent, and
 * allIntervalsRightToLeft accepts the region's intervals. The answer is fixed in
 * reverseComplement. It is then applied to the name generator and the name panel so the default
 * name matches the effective extract type. getFrameOption lays out the concatenate, name and
 * modify-names controls.
 */
package unnamed;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.OptionsPanel;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.plugins.sequenceviewer.SequenceViewerController;
import com.nordedex.plugins.sequenceviewer.extraction.ExtractType;
import com.nordedex.plugins.sequenceviewer.extraction.ExtractionUtilities;
import com.nordedex.plugins.sequenceviewer.extraction.extractiondialog.AbstractExtractionDialog;
import com.nordedex.plugins.sequenceviewer.extraction.extractiondialog.ExtractionOptions;
import com.nordedex.plugins.sequenceviewer.extraction.selectedregions.SelectedRegions;

import java.awt.Component;
import java.util.List;

import jebl.evolution.sequences.SequenceType;

@SuppressWarnings({"unchecked"})
abstract class ReverseComplementOptions extends AbstractExtractionDialog {
    private final ExtractionOptions.ReverseComplement reverseComplement;

    ReverseComplementOptions(SequenceViewerController sequenceViewer, SelectedRegions selectedRegions, SequenceAnnotation annotation) {
        // The superclass is built with ExtractType.extract before reverseComplement exists, which
        // is why the name generator and name panel are refreshed on the following lines.
        super(sequenceViewer, selectedRegions, annotation, ExtractType.extract);

        reverseComplement = determineReverseComplement(sequenceViewer, selectedRegions, annotation);
        // These two calls must stay after reverseComplement is assigned, so that the generated
        // name is produced once the choice is known.
        nameGenerator.setExtractType(getEffectiveExtractType());
        namePanel.setText(getGeneratedName(false));
    }

    private ExtractionOptions.ReverseComplement determineReverseComplement(
            SequenceViewerController sequenceViewer, SelectedRegions selectedRegions,
            SequenceAnnotation annotation
    ) {
        // With no annotation, or for sequences that are not nucleotides, the answer is None and no
        // dialog is shown.
        if(annotation == null) return ExtractionOptions.ReverseComplement.None;
        SelectedRegions.RegionBounds region = selectedRegions.getRegion();
        int sequenceIndex = region.getSequenceIndex();
        if(sequenceViewer.getSequenceType()!= SequenceType.NUCLEOTIDE) {
            return ExtractionOptions.ReverseComplement.None;
        }
        // The region's intervals are converted using the length and wrap-around flag of the
        // region's sequence before their direction is examined.
        List<SequenceAnnotationInterval> toExtract = ExtractionUtilities.toAnnotationIntervals(region.getIntervals(), sequenceViewer.sequenceStore.getSequenceLength(sequenceIndex),sequenceViewer.hasWrapAround(sequenceIndex));
        return needsReverseComplement(toExtract, sequenceViewer.canvas) ? ExtractionOptions.ReverseComplement.SelectionExtracted : ExtractionOptions.ReverseComplement.None;
    }

    public ExtractionOptions.ReverseComplement getReverseComplement() {
        return reverseComplement;
    }

    boolean askReverseComplement(Component parent) {
        final String message = "The selected annotation is in the reverse direction.\nDo you wish to reverse complement?";
        final String reverseComplement = "Reverse Complement";
        // The preference key autoReverseExtraction is passed so the dialog can remember the user's
        // answer.
        return Dialogs.showYesNoDialogWithRememberMyPreference(parent, "autoReverseExtraction", message, reverseComplement);
    }

    boolean needsReverseComplement(List<SequenceAnnotationInterval> regions, Component dialogParent) {
        // A null parent yields false without prompting. The question is asked only when
        // allIntervalsRightToLeft holds for the regions.
        return dialogParent!=null && allIntervalsRightToLeft(regions) ? askReverseComplement(dialogParent) : false;
    }

    protected OptionsPanel getFrameOption() {
        final OptionsPanel frameOptionsPanel = new OptionsPanel(false, false);

        addConcatenateOption(frameOptionsPanel, null);

        frameOptionsPanel.addSpanningComponent(namePanel);
        addModifyNamesOption(frameOptionsPanel);

        return frameOptionsPanel;
    }

    @Override
    protected boolean shouldDisableNameChange() {
        // Renaming is also disabled when the selection reports WholeSequence.All, in addition to
        // the superclass's own conditions.
        return selectedRegions.getWholeSequence(sequenceViewer) == SelectedRegions.WholeSequence.All || super.shouldDisableNameChange();
    }
}
