/*
 * Runs the Edit-menu "Go to Position" command. It stops early when every sequence is empty, picks
 * a SequenceData variant for contigs, alignments or other documents, and seeds a dialog with a
 * default region. That region comes from the current selection, a selected sequence or the visible
 * area. The typed text is then either selected, scrolled to, or, when it yields no region, copied
 * into the annotations position field. The manager is the shared state that is read and changed
 * throughout.
 */
package com.nordedex.plugins.sequenceviewer.actions.gotoresidue;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.plugins.sequenceviewer.SequenceViewerManager;
import com.nordedex.plugins.sequenceviewer.SequenceViewerZoom;
import com.nordedex.plugins.sequenceviewer.rendering.SequenceViewerCanvasPainter;
import com.nordedex.plugins.sequenceviewer.selection.SelectedRegion;
import com.nordedex.plugins.sequenceviewer.selection.SequenceViewerSelectionState;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.List;

import javax.swing.KeyStroke;

/**
 * Action for finding/selecting a sub-range within a sequence, an entire sequence, or potentially a range of sequences
 */
public class GoToResidueAction extends GeneiousAction {
    public static final String DESCRIPTION = "Jump to a specific position in a sequence.";
    private SequenceViewerManager manager;

    public GoToResidueAction(SequenceViewerManager manager) {
        super(getActionOptions());
        this.manager = manager;
    }

    public static GeneiousActionOptions getActionOptions() {
        // The dialog title reuses this action's name. The shortcut is G with the platform menu
        // mask plus Alt.
        return new GeneiousActionOptions("Go to Position", DESCRIPTION, IconUtilities.getIcons("goto16.png"))
                .setMainMenuLocation(GeneiousActionOptions.MainMenu.Edit, 0.7)
                .setShortcutKey(KeyStroke.getKeyStroke(KeyEvent.VK_G, GuiUtilities.MENU_MASK | KeyEvent.ALT_MASK));
    }

    private static SequenceData getSequenceData(SequenceViewerManager manager) {
        // The contig test comes first, so a contig that also reports being an alignment still gets
        // NamedSequenceData. Anything that is neither gets the document-list variant.
        @SuppressWarnings("ConstantConditions") SequenceData sequenceData = manager.isContig()
                ? new NamedSequenceData(manager)
                : (manager.isAlignment() ? new AlignmentSequenceData(manager) : new DocumentListSequenceData(manager));
        return sequenceData;
    }

    private boolean failIfAllSequencesZeroLength(SequenceViewerManager manager) {
        // Fires only when the maximum sequence length is 0. The wording then depends on the count:
        // 1 gives the singular text, 2 gives "Both", and any other count gives "All".
        if ((manager.isSingleSequenceView() ? manager.getMaxSequenceLength() * 2 : manager.getMaxSequenceLength()) == 0) {
            int sequenceCount = manager.getSequenceCount();
            String message;
            String title;
            if (sequenceCount == 1) {
                message = "This sequence is of zero length";
                title = "Sequence of Zero Length";
            } else {
                String prefix;
                if (sequenceCount == 2) {
                    prefix = "Both";
                } else {
                    prefix = "All";
                }
                message = prefix + " sequences are of zero length";
                title = "Sequences of Zero Length";
            }
            Dialogs.showMessageDialog(message, title, null, Dialogs.DialogIcon.ERROR);
            return true;
        }
        return false;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        manager.requestFocus();
        if (failIfAllSequencesZeroLength(manager)) return;

        SequenceData sequenceData = getSequenceData(manager);

        SequenceViewerSelectionState selectionState = manager.selectionManager.getSelectionState();

        GoToResidueOptions options;
        SelectedRegion region;
        try {
           // Both the default-region computation and the parse of the typed text can throw. Either
           // failure shows its message and leaves the selection and scroll position unchanged.
           SelectedRegion defaultRegion = getDefaultValue(sequenceData, selectionState);
           options = new GoToResidueOptions(sequenceData, defaultRegion);
            if (!Dialogs.showOptionsDialog(options, "Go to Position in Sequence", true)) {
                return;
            }
            region = options.getRegion();
        } catch (DocumentOperationException e1) {
            Dialogs.showMessageDialog(e1.getMessage(), "Could Not Determine Selection", null, Dialogs.DialogIcon.INFORMATION);
            return;
        }

        // A null region means the text could not be turned into a region. The raw text goes to the
        // position field instead, with the annotations node expanded.
        if(region == null) {
            manager.controls.annotationsTree.setExpanded("annotations", true, true);
            manager.controls.positionField.setText(options.getPositionText());
        } else {
            // The selection manager can refuse the region, in which case nothing is selected or
            // scrolled.
            if(!manager.selectionManager.canSelect(region)) {
                return;
            }
            // With a current sequence shown, only row 0 is displayed, so the sequence interval is
            // replaced by [0,1) and the residues are kept. Sequence 5, residues [99,200) becomes
            // row 0, residues [99,200).
            if(manager.getCurrentSequenceIndex() != -1) {
                SelectedRegion fixedRegion = new SelectedRegion(0, 1, region.getResidues().getFrom(), region.getResidues().getToExclusive());
                region = fixedRegion;
            }
            // When Select Region is ticked, the region becomes the new selection and zoom limits
            // are lifted. Otherwise the view only scrolls, centred on the middle row by integer
            // division: sequences [4,9) give 4 + 5/2 = 6.
            if(options.isSelectRegion()) {
                manager.selectionManager.setSelectionState(new SequenceViewerSelectionState(region), true, true);
                manager.zoom.setAllowedZoom(SequenceViewerZoom.AllowedZoom.ANY);
            } else {
                Interval residues = region.getResidues();
                Interval seqs = region.getSequences();
                int centreSequenceIndex = seqs.getMin() + seqs.getLength()/2;
                manager.zoom.scrollDelay(centreSequenceIndex, residues.getMin(), residues.getMaxExclusive());
            }
        }
    }

    /**
     * Picks the default in priority order: an existing residue selection, then a selected sequence
     * over its whole length, then the span of the visible area.
     */
    private SelectedRegion getDefaultValue(SequenceData sequenceData, SequenceViewerSelectionState selectionState) throws DocumentOperationException {
        int currentSequenceIndex = manager.getCurrentSequenceIndex();
        Interval currentSequenceRegion = currentSequenceIndex == -1 ? null : new Interval(currentSequenceIndex, currentSequenceIndex + 1);
        SelectedRegion rawSelectedRegion;
        if(manager.selectionManager.hasSelection()) { // use selected region if present
            // With a current sequence, the sequence interval is that one sequence, whatever rows
            // the selection spans.
            Interval sequenceRegion = currentSequenceIndex != -1 ? currentSequenceRegion : selectionState.getRegionSpan();
            rawSelectedRegion = new SelectedRegion(sequenceRegion, selectionState.getSelectionBounds());
        } else if (sequenceData.getSelectedSequenceIndex() != -1 ) { // if a sequence is selected but there is no residue selection
            int index = sequenceData.getSelectedSequenceIndex();
            rawSelectedRegion =  new SelectedRegion(new Interval(index, index+1), new Interval(0, sequenceData.getSequenceLength2(index)));
        } else {  // use the current view values
            // Min starts at the full residue count and max at 0, so the loop widens them to the
            // union of the visible ranges. Ranges [100,300) and [250,400) give [100,400).
            int viewedRegionMin = sequenceData.getResidueCount(true);
            int viewedRegionMax = 0;
            List<SequenceViewerCanvasPainter.VisibleRange> sortedRanges = manager.painterState.getVisibleRanges();
            if(sortedRanges != null) {
                for (SequenceViewerCanvasPainter.VisibleRange sortedRange : sortedRanges) {
                    viewedRegionMin = Math.min(viewedRegionMin, sortedRange.start);
                    viewedRegionMax = Math.max(viewedRegionMax, sortedRange.end);
                }
            }  else {
                // Without visible-range information the whole residue width is used.
                viewedRegionMin = 0;
                viewedRegionMax = sequenceData.getResidueCount(true);
            }
            Interval sequenceRegion = currentSequenceIndex != -1 ? currentSequenceRegion : new Interval(0, sequenceData.getSequenceCount(true));


            rawSelectedRegion = new SelectedRegion(sequenceRegion, new Interval(viewedRegionMin, viewedRegionMax));
        }
        return rawSelectedRegion;
    }
}
