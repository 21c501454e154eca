/*
 * Builds the Swing submenu that lists where annotations from one source can be copied, and runs
 * the copy once a destination is picked. buildMenu decides which items to show from the sequence
 * count and the reference. Each item carries a list of half-open index intervals, where -1 stands
 * for the consensus. Picking an item goes through confirmAndCopy, which shows a dismissible tip,
 * warns when more than 10,000 sequences are targeted and asks the edit guard before it hands the
 * intervals to the copy source. The "Specify sequences..." item first builds its intervals from a
 * checkbox dialog.
 */
package com.nordedex.plugins.sequenceviewer.annotations;

import com.nordedex.components.CheckBoxSelectionDialog;
import com.nordedex.geneious.common.talkback.client.TalkbackReporter;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.LicensedOnlyComponents;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.plugins.sequenceviewer.SequenceViewerContext;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JMenu;
import javax.swing.JMenuItem;

public class CopyAnnotationsMenu {
    private final SequenceViewerContext viewer;
    private final AnnotationCopySource annotations;
    /**
     * Index of the sequence the annotations come from, read once at construction; -1 means the
     * consensus, and this index is kept out of the destinations offered.
     */
    private final int selectedIndex;

    public CopyAnnotationsMenu(SequenceViewerContext viewer, AnnotationCopySource annotations) {
        this.viewer=viewer;
        this.annotations=annotations;
        this.selectedIndex=annotations.getSourceSequenceIndex();
    }

    /**
     * Worked cases: with 2 sequences the menu names the other one directly. With 3 to 9,999 it
     * offers "All other sequences" plus the checkbox dialog. At 10,000 or more only "All other
     * sequences", consensus and reference remain. Items are still added when the menu itself is
     * disabled.
     */
    public JMenu buildMenu() {
        boolean enabled=annotations.isEnabled();
        String tip=annotations.getDescription();
        String label=annotations.getName();

        JMenu menu=new LicensedOnlyComponents.Menu(label);
        menu.setToolTipText(tip);
        menu.setEnabled(enabled);

        int count=viewer.getSequenceCount();

        if (count>2) {
            JMenuItem item=createAllOthersItem(tip);
            item.setEnabled(annotations.canCopyToAllOthers());
            menu.add(item);
            menu.addSeparator();
        }

        if (selectedIndex!=-1)
            menu.add(createConsensusItem(tip));
        // The reference entry is skipped when the reference is the source sequence itself.
        if (viewer.reference.hasReference() && viewer.reference.getReferenceIndex()!=selectedIndex) {
            menu.add(createReferenceItem(tip));
        }
        if (count==2) {
            menu.add(createSequenceItem(selectedIndex==0?1:0,tip));
        } else if (count<10000) {
            menu.add(createSpecifyItem(tip));
        }

        return menu;
    }


    /**
     * Fixed-destination items capture their intervals when the menu is built, so they reflect the
     * sequence count and source at that moment.
     */
    private JMenuItem createMenuItem(String label,String tooltip,final List<Interval> intervals) {
        JMenuItem item=new LicensedOnlyComponents.MenuItem(new GeneiousAction(label) {
            @Override
            public void actionPerformed(ActionEvent e) {
                confirmAndCopy(viewer,annotations,intervals);
            }
        });
        item.setToolTipText(tooltip);

        return item;
    }

    private JMenuItem createSequenceItem(final int index,String tip) {
        String label=viewer.sequenceLabels.getLabel(index);
        return createMenuItem(label,tip+" to "+label,Collections.singletonList(new Interval(index,index+1)));
    }

    private JMenuItem createReferenceItem(String tip) {
        final int reference=this.viewer.reference.getReferenceIndex();
        return createMenuItem("Reference",tip+" to reference",Collections.singletonList(new Interval(reference,reference+1)));
    }

    private JMenuItem createConsensusItem(String tip) {
        return createMenuItem("Consensus",tip+" to consensus",Collections.singletonList(new Interval(-1,0)));       //consensus is actually index -1
    }

    /**
     * Splits the alignment around the source with half-open intervals: for source 3 of 10
     * sequences this gives [0,3) and [4,10), and a source at either end yields one interval.
     */
    private JMenuItem createAllOthersItem(String tip) {
        List<Interval> intervals = new ArrayList<Interval>();
        if (selectedIndex != 0) {
            intervals.add(new Interval(0,selectedIndex));
        }
        int count = viewer.getSequenceCount();
        if (selectedIndex != count-1) {
            intervals.add(new Interval(selectedIndex+1,count));
        }
        return createMenuItem("All other sequences", tip+" to all other sequences", intervals);
    }

    private JMenuItem createSpecifyItem(String tip) {
        JMenuItem item = new LicensedOnlyComponents.MenuItem(new GeneiousAction("Specify sequences...") {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Cancelling the dialog or ticking nothing ends the action with no prompt and no
                // copy.
                List<JCheckBox> boxes=createCheckBoxes(viewer,selectedIndex);
                if (!CheckBoxSelectionDialog.showDialog("Copy To",boxes))
                    return;
                List<Interval> intervals =toIntervals(boxes);
                if (intervals.isEmpty())
                    return;
                confirmAndCopy(viewer,annotations,intervals);
            }
        });
        item.setToolTipText(tip);

        return item;
    }


    /**
     * Convert a list of checkboxes to a list of equivalent copy intervals.
     *
     * <p>The first box stands for the consensus (index -1), each following box for the sequence before it.</p>
     *
     * @param boxes a non-null, non-empty list of checkboxes.
     * @return The list of intervals equivalent to {@code boxes} possibly-empty.
     */
    private static List<Interval> toIntervals(List<JCheckBox> boxes) {
        // Walks the boxes and keeps the start of the current run of ticked boxes in index, closing
        // the run at the next unticked box; box i+1 maps to sequence i. Example: boxes [consensus,
        // s0, s1, s2] ticked yes, yes, no, yes give [-1,1) and [2,3).
        List<Interval> intervals=new ArrayList<Interval>();
        Integer index=boxes.get(0).isSelected()?-1:null;    //start copying consensus if checked
        for (int i=0;i<boxes.size()-1;i++)
            if (!boxes.get(i+1).isSelected()) {
                if (index!=null)
                    intervals.add(new Interval(index,i));
                index=null;
            } else if (index==null)
                index=i;
        // A run still open after the loop reaches the last sequence, so it ends at boxes.size()-1,
        // which equals the sequence count.
        if (index!=null)
            intervals.add(new Interval(index,boxes.size()-1));
        return intervals;
    }

    /**
     * Produce a list of check boxes containing the consensus followed by every sequence in the alignment.
     *
     * <p>The returned boxes are not selected and the box of the source sequence is disabled.</p>
     *
     * @param viewer orders the boxes. Cannot be null
     * @return a list of unselected checkboxes, one for the consensus and one for every sequence
     */
    private static List<JCheckBox> createCheckBoxes(SequenceViewerContext viewer, int selectedIndex) {
        int count=viewer.getSequenceCount();

        List<JCheckBox> boxes = new ArrayList<JCheckBox>();
        JCheckBox consensusBox = new JCheckBox("Consensus");
        // The source's box is disabled so the user cannot tick it, which keeps the source out of
        // its own destinations.
        if (selectedIndex==-1)
            consensusBox.setEnabled(false);
        boxes.add(consensusBox);
        for (int j=0;j<count;j++) {
            JCheckBox box=new JCheckBox(viewer.sequenceLabels.getLabel(j));
            if (j==selectedIndex) 
                box.setEnabled(false);
            boxes.add(box);
        }

        return boxes;
    }

    private static void confirmAndCopy(SequenceViewerContext viewer, AnnotationCopySource annotations, List<Interval> intervals) {
        String message="<html>Tip: You can also automatically transfer annotations covering similar regions in an alignment using" +
                " the '<b>Transfer Annotations</b>' feature available from '<i>Live Annotate & Predict</i>' section in the controls on the right" +
                " or from the '<i>Annotate & Predict</i>' menu.</html>";

        Dialogs.DialogOptions options=new Dialogs.DialogOptions(Dialogs.OK_CANCEL,"Copying Annotations",viewer.getDialogParent(), Dialogs.DialogIcon.INFORMATION);
        // Only a Cancel answer stops the copy here; the string identifies the don't-show-again
        // setting for this tip.
        if (Dialogs.CANCEL==Dialogs.showDialogWithDontShowAgain(options,message,"SequenceViewerAnnotationActions.transferAnnotations", "Don't show again")) {
            return;
        }

        // The total counts every targeted row across the intervals, for example [0,3) and [4,10)
        // sum to 9.
        int total=0;
        for (Interval i : intervals) {
            total+=i.getLength();
        }
        // Past 10,000 targets the user must confirm, and going ahead is logged and reported as an
        // event.
        if (total>10000) {
            String message1="Copying to "+ StringUtilities.commaFormat(total)+" sequences is likely to cause "+ Geneious.getName()+" to hang. Are you sure you want to continue?";
            if (!Dialogs.showContinueCancelDialog(message1,"Too many sequences",null, Dialogs.DialogIcon.WARNING)) {
                return;
            }
            Logs.warning("Continuing despite: "+message1);
            TalkbackReporter.reportEvent("PotentialHangCopyingLotsOfAnnotations");
        }

        // The edit guard gets the final say after both prompts; copyTo runs only when it agrees.
        if (!viewer.editGuard.confirmCanEdit(intervals, true, false))
            return;

        annotations.copyTo(intervals);
    }

}
