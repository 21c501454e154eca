/*
 * Builds the submenu of copy targets for one AnnotationCopyAction and runs the copy. Each target
 * is a list of half-open sequence index ranges, with the consensus written as Interval(-1, 0).
 * Menu items and the Specify dialog both pass their ranges to transferAnnotations. That method
 * shows a tip that can be turned off, asks before copying to more than 10000 sequences, makes the
 * targets editable and then calls applyTo on the source.
 */
package com.nordedex.plugins.sequenceviewer.annotations;

import com.nordedex.geneious.common.debug.DebugLog;
import com.nordedex.geneious.common.talkback.client.TalkbackIncidentFactory;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.ProOnlyComponents;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.plugins.sequenceviewer.SequenceViewerManager;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JMenu;
import javax.swing.JMenuItem;

/**
 * Encapsulates the UI for annotation copy actions.
 * 
 */
public class TransferAnnotationsMenu {

    private final SequenceViewerManager viewer;
    private final AnnotationCopyAction source;
    /**
     * Index the source sits on, read once at construction; -1 is handled as the consensus and is
     * left out of the target choices.
     */
    private final int selfIndex;

    public TransferAnnotationsMenu(SequenceViewerManager viewer, AnnotationCopyAction source) {
        this.viewer = viewer;
        this.source = source;
        this.selfIndex = source.getSequenceIndex2();
    }

    /**
     * Items depend on the sequence count. More than 2 adds All other sequences, enabled by
     * isAvailable, and a separator. Exactly 2 offers the other sequence directly. Any other count
     * below 10000 adds Specify sequences. Consensus and Reference appear unless the source is that
     * target.
     */
    public JMenu createMenu() {
        boolean applicable = source.isApplicable();
        String description = source.getDescription();
        String label = source.getLabel();

        JMenu menu = new ProOnlyComponents.Menu(label);

        menu.setToolTipText(description);
        menu.setEnabled(applicable);
        int sequences = viewer.getSequenceCount();
        if (sequences > 2) {
            JMenuItem item = createOtherSequencesItem(description);
            item.setEnabled(source.isAvailable());
            menu.add(item);
            menu.addSeparator();
        }
        if (selfIndex != -1) {
            menu.add(createConsensusItem(description));
        }
        if (viewer.referenceSequence.hasDedicatedReference() && viewer.referenceSequence.getIndex() != selfIndex) {
            menu.add(createReferenceItem(description));
        }
        if (sequences == 2) {
            // With two sequences the other one is 1 when the source is 0, and 0 otherwise.
            menu.add(createSequenceItem(selfIndex == 0 ? 1 : 0, description));
        } else if (sequences < 10000) {
            menu.add(createSpecifyItem(description));
        }

        return menu;
    }

    /**
     * The action keeps the ranges list and passes it unchanged on every click.
     */
    private JMenuItem createItem(String label, String tooltip, final List<Interval> sequenceRanges) {
        JMenuItem item = new ProOnlyComponents.MenuItem(new GeneiousAction(label) {
            @Override
            public void actionPerformed(ActionEvent e) {
                transferAnnotations(viewer, source, sequenceRanges);
            }
        });
        item.setToolTipText(tooltip);
        return item;
    }

    private JMenuItem createSequenceItem(int sequence, String tooltip) {
        String name = viewer.names.getName(sequence);
        // The single range from sequence to sequence+1 targets just that sequence.
        return createItem(name, tooltip+" to "+name, Collections.singletonList(new Interval(sequence, sequence+1)));
    }

    private JMenuItem createReferenceItem(String tooltip) {
        int sequence = viewer.referenceSequence.getIndex();
        String label = "Reference";
        return createItem(label, tooltip+" to reference", Collections.singletonList(new Interval(sequence, sequence+1)));
    }

    private JMenuItem createConsensusItem(String tooltip) {
        String label = "Consensus";
        return createItem(label, tooltip+" to consensus", Collections.singletonList(new Interval(-1, 0)));
    }

    /**
     * Example: five sequences with the source at 2 gives ranges 0 to 2 and 3 to 5; a source at
     * either end yields only one range.
     */
    private JMenuItem createOtherSequencesItem(String tooltip) {
        List<Interval> ranges = new ArrayList<Interval>();
        if (selfIndex != 0) {
            ranges.add(new Interval(0, selfIndex));
        }
        int count = viewer.getSequenceCount();
        if (selfIndex != count - 1) {
            ranges.add(new Interval(selfIndex+1, count));
        }
        String label = "All other sequences";
        return createItem(label, tooltip+" to all other sequences", ranges);
    }

    private JMenuItem createSpecifyItem(String tooltip) {
        JMenuItem specify = new ProOnlyComponents.MenuItem(new GeneiousAction("Specify sequences...") {
            @Override
            public void actionPerformed(ActionEvent e) {
                List<JCheckBox> options = createCheckBoxes(viewer, selfIndex);
                boolean confirmed = com.nordedex.components.CheckBoxDialog.showDialog("Copy To", options);
                // Cancelling the dialog, or confirming with nothing checked, copies nothing.
                if (!confirmed) {
                    return;
                }

                List<Interval> sequenceRanges = intervalsFromChecks(options);

                if (sequenceRanges.isEmpty()) {
                    return;
                }
                transferAnnotations(viewer, source, sequenceRanges);
            }
        });
        specify.setToolTipText(tooltip);
        return specify;
    }

    // The first check box is the consensus (index -1), the rest are sequences 0..n-1
    private static List<Interval> intervalsFromChecks(List<JCheckBox> options) {
        List<Interval> ranges = new ArrayList<Interval>();
        // Runs of checked boxes become half-open ranges, where box i+1 is sequence i, and a
        // checked consensus box starts a run at -1. Example with four boxes, consensus and
        // sequence 0 checked, 1 unchecked and 2 checked: the ranges are -1 to 1 and 2 to 3.
        Integer start = options.get(0).isSelected() ? Integer.valueOf(-1) : null;
        for (int i=0; i<options.size()-1; i++) {
            if (!options.get(i+1).isSelected()) {
                if (start != null) {
                    ranges.add(new Interval(start, i));
                }
                start = null;
            } else if (start == null) {
                start = i;
            }
        }
        // A run still open after the last box closes at the sequence count.
        if (start != null) {
            ranges.add(new Interval(start, options.size()-1));
        }
        return ranges;
    }

    /**
     * Consensus box first, then one box per sequence in index order, which is the layout
     * intervalsFromChecks relies on; the source's own box is disabled.
     */
    private static List<JCheckBox> createCheckBoxes(SequenceViewerManager viewer, int sequence) {
        int sequences = viewer.getSequenceCount();

        List<JCheckBox> options = new ArrayList<JCheckBox>();
        JCheckBox checkBoxConsensus = new JCheckBox("Consensus");
        if (sequence == -1) {
            checkBoxConsensus.setEnabled(false);
        }
        options.add(checkBoxConsensus);
        for (int i=0; i<sequences; i++) {
            JCheckBox checkBox = new JCheckBox(viewer.names.getName(i));
            if (i == sequence) {
                checkBox.setEnabled(false);
            }
            options.add(checkBox);
        }
        return options;
    }

    private static void transferAnnotations(SequenceViewerManager viewer, AnnotationCopyAction source,
            List<Interval> sequenceRanges) {
        String message = "<html>" +
                "Tip: You can also automatically transfer annotations covering similar regions in an alignment using the '<b>Transfer Annotations</b>' feature available from '<i>Live Annotate & Predict</i>' section in the controls on the right or from the '<i>Annotate & Predict</i>' menu." +
        "</html>";

        Dialogs.DialogOptions options = new Dialogs.DialogOptions(Dialogs.OK_CANCEL,
                "Copying Annotations", viewer.getViewComponent(), Dialogs.DialogIcon.INFORMATION);
        String prefId = "SequenceViewerAnnotationActions.transferAnnotations";
        // The preference id lets the tip be suppressed; choosing Cancel in it stops the copy.
        Object dialogChoice = Dialogs.showDialogWithDontShowAgain(options, message, prefId, "Don't show again");
        if (dialogChoice == Dialogs.CANCEL) {
            return;
        }

        // Counts target sequences as the sum of range lengths; above 10000 the user must confirm,
        // and continuing is logged and reported.
        int totalItems = 0;
        for (Interval interval : sequenceRanges) {
            totalItems += interval.getLength();
        }
        if (totalItems > 10000) {
            String message2 = "Copying to " + StringUtilities.commaFormat(totalItems)+" sequences is likely to cause Geneious to hang. Are you sure you want to continue?";
            if (!Dialogs.showContinueCancelDialog(message2, "Too many sequences", null, Dialogs.DialogIcon.WARNING)) {
                return;
            }
            DebugLog.info("Continuing despite: "+message2);
            TalkbackIncidentFactory.reportIncident("PotentialHangCopyingLotsOfAnnotations");
        }

        // The copy runs only if ensureEditable accepts the target ranges.
        if (!viewer.editing.ensureEditable(sequenceRanges, true)) {
            return;
        }
        source.applyTo(sequenceRanges);
    }


}
