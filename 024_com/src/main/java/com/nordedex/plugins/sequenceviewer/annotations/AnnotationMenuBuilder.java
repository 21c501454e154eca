/*
 * Builds the submenu that copies a track's annotations to other sequences in the viewer. The
 * source index is read from the track once, at construction, and -1 stands for the consensus. Each
 * menu entry targets a list of half-open index intervals, where Interval(-1, 0) is the consensus.
 * Choosing an entry shows a confirmation with a don't-show-again tip, then asks the edit guard
 * about the target intervals, and only then calls transferAnnotations on the track. Which entries
 * appear depends on the sequence count, the source index and whether a reference sequence is set.
 */
package com.nordedex.plugins.sequenceviewer.annotations;

import com.nordedex.components.CheckBoxDialog;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.ProOnlyComponents;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.plugins.sequenceviewer.SequenceViewer;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JMenu;
import javax.swing.JMenuItem;

public class AnnotationMenuBuilder {
    private final SequenceViewer viewer;
    private final AnnotationTrack2 track;
    private final int sourceIndex;

    public AnnotationMenuBuilder(SequenceViewer viewer, AnnotationTrack2 track) {
        this.viewer = viewer;
        this.track = track;
        this.sourceIndex = track.getSourceIndex();
    }

    /**
     * The entries are added in this order. All-other-sequences appears when there are more than
     * two sequences, and consensus appears unless the source is the consensus. Reference appears
     * when one is set and it is not the source. Last comes either the single other sequence, when
     * there are exactly two, or a chooser for any other count below 10000.
     */
    public JMenu createMenu() {
        boolean enabled = track.isEnabled();
        String trackTooltip = track.getTooltip();
        String transferVerb = track.getMenuName();
        JMenu transferMenu = new ProOnlyComponents.Menu(transferVerb);
        transferMenu.setToolTipText(trackTooltip);
        transferMenu.setEnabled(enabled);

        int sequenceCount = viewer.getSequenceCount();

        if(sequenceCount > 2) {
            JMenuItem otherItem = createOtherSequencesItem(trackTooltip);
            otherItem.setEnabled(track.isOtherSequencesEnabled());
            transferMenu.add(otherItem);
            transferMenu.addSeparator();
        }
        if(sourceIndex != -1) {
            transferMenu.add(createConsensusItem(trackTooltip));
        }
        if(viewer.references.hasReference() && viewer.references.getReferenceIndex() != sourceIndex) {
            transferMenu.add(createReferenceItem(trackTooltip));
        }
        if (sequenceCount == 2) {
            // With two sequences, the target is whichever index is not the source; a consensus
            // source (-1) picks index 0.
            transferMenu.add(createSequenceItem(sourceIndex == 0 ? 1 : 0, trackTooltip));
        }
        else if(sequenceCount < 10000) {
            transferMenu.add(createSpecifyItem(trackTooltip));
        }
        return transferMenu;
    }

    /**
     * Wraps a transfer in a menu action. The interval list is captured once and reused each time
     * the item is chosen.
     */
    private JMenuItem createTransferItem(String label, String tooltip, final List<Interval> transferTo) {
        JMenuItem item = new ProOnlyComponents.MenuItem(new GeneiousAction(label) {
            @Override
            public void actionPerformed(ActionEvent e) {
                confirmAndTransfer(viewer, track, transferTo);
            }
        });
        item.setToolTipText(tooltip);
        return item;
    }

    private JMenuItem createSequenceItem(int index, String trackTooltip) {
        String name = viewer.sequenceNames.getSequenceName(index);
        return createTransferItem(name, trackTooltip + " to " + name, Collections.singletonList(new Interval(index, index + 1)));
    }

    private JMenuItem createReferenceItem(String trackTooltip) {
        int refIndex = viewer.references.getReferenceIndex();
        return createTransferItem("Reference", trackTooltip + " to reference", Collections.singletonList(new Interval(refIndex, refIndex + 1)));
    }

    private JMenuItem createConsensusItem(String tooltipLabel) {
        return createTransferItem("Consensus", tooltipLabel + " to consensus", Collections.singletonList(new Interval(-1, 0)));
    }

    /**
     * Covers every sequence except the source in at most two runs; for example, source 2 of 5
     * gives [0,2) and [3,5). A source at either end yields a single run.
     */
    private JMenuItem createOtherSequencesItem(String label) {
        List<Interval> transferTo = new ArrayList<Interval>();
        if(sourceIndex != 0) {
            transferTo.add(new Interval(0, sourceIndex));
        }
        int sequenceCount = viewer.getSequenceCount();
        if(sourceIndex != sequenceCount - 1) {
            transferTo.add(new Interval(sourceIndex + 1, sequenceCount));
        }
        return createTransferItem("All other sequences", label + " to all other sequences", transferTo);
    }

    /**
     * Shows a checkbox dialog and transfers to the ticked sequences; cancelling the dialog or
     * ticking nothing ends without a transfer.
     */
    private JMenuItem createSpecifyItem(String labelStart) {
        JMenuItem item = new ProOnlyComponents.MenuItem(new GeneiousAction("Specify sequences...") {
            @Override
            public void actionPerformed(ActionEvent e) {
                List<JCheckBox> checkBoxes = createCheckBoxes(viewer, sourceIndex);
                if(!CheckBoxDialog.showDialog("Copy To", checkBoxes)) {
                    return;
                }

                List<Interval> intervals = intervalsFromCheckBoxes(checkBoxes);
                if(intervals.isEmpty()) {
                    return;
                }
                confirmAndTransfer(viewer, track, intervals);
            }
        });
        item.setToolTipText(labelStart);
        return item;
    }

    /**
     * Checkbox 0 is the consensus and checkbox i+1 is sequence i, so each run of ticked boxes
     * becomes one interval, with the consensus at -1. For example, with four boxes where the
     * consensus and seq0 are ticked, seq1 is not and seq2 is: start is -1, the run closes at i=1
     * as [-1,1), a new run opens at 2, and that run is closed after the loop as [2,3).
     */
    private static List<Interval> intervalsFromCheckBoxes(List<JCheckBox> checkBoxes) {
        List<Interval> intervals = new ArrayList<Interval>();
        Integer start = checkBoxes.get(0).isSelected() ? -1 : null;
        for(int i = 0; i < checkBoxes.size() - 1; i++) {
            if(checkBoxes.get(i + 1).isSelected()) {
                if(start == null) {
                    start = i;
                }
            }
            else if(start != null) {
                intervals.add(new Interval(start, i));
                start = null;
            }
        }
        // A run still open after the loop reaches the last sequence, so it ends at the box count
        // minus one, which equals the sequence count.
        if(start != null) {
            intervals.add(new Interval(start, checkBoxes.size() - 1));
        }
        return intervals;
    }

    /**
     * Builds one box for the consensus and then one per sequence in index order, the layout that
     * intervalsFromCheckBoxes relies on. The source's own box is disabled.
     */
    private static List<JCheckBox> createCheckBoxes(SequenceViewer viewer, int sourceIndex) {
        int sequenceCount = viewer.getSequenceCount();
        List<JCheckBox> checkBoxes = new ArrayList<JCheckBox>();
        JCheckBox consensusCheckBox = new JCheckBox("Consensus");
        if(sourceIndex == -1) {
            consensusCheckBox.setEnabled(false);
        }
        checkBoxes.add(consensusCheckBox);
        for (int i = 0; i < sequenceCount; i++) {
            JCheckBox checkBox = new JCheckBox(viewer.sequenceNames.getSequenceName(i));
            if (i == sourceIndex) {
                checkBox.setEnabled(false);
            }
            checkBoxes.add(checkBox);
        }
        return checkBoxes;
    }

    /**
     * Cancelling the confirmation, or a refusal from the guard, stops the transfer. The dialog key
     * lets the user hide this confirmation on later transfers.
     */
    private static void confirmAndTransfer(SequenceViewer viewer, AnnotationTrack2 track, List<Interval> intervals) {
        String tipText = "Tip: You can also automatically transfer annotations covering similar regions in an"
                   + " alignment using the 'Transfer Annotations' feature available from 'Live Annotate & Predict' section in the controls on the right.";
        Dialogs.DialogOptions dialogOptions = new Dialogs.DialogOptions(Dialogs.OK_CANCEL, "Copying Annotations", viewer.getParentComponent(), Dialogs.DialogIcon.INFORMATION);
        int confirmationOption = Dialogs.showDialogWithDontShowAgain(dialogOptions, tipText, "SequenceViewerAnnotationActions.transferAnnotations", "Don't show again");
        if (confirmationOption == Dialogs.CANCEL) {
            return;
        }
        if(!viewer.editGuard.allowsIntervals(intervals, true)) {
            return;
        }
        track.transferAnnotations(intervals);
    }
}
