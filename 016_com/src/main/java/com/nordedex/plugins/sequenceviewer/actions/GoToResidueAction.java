/*
 * Shows a "Go to Position" dialog and turns the answer into a selection in the sequence viewer.
 * The dialog offers a sequence picker (only when there is more than one sequence) and either a
 * single position to jump to or a residue range to select, with defaults taken from the current
 * selection. On confirmation, the 1-based dialog values become 0-based indices and one
 * SelectedRegion covering the chosen sequences and residues is set on the selection model. If
 * there are no positions at all, an error message is shown instead of the dialog.
 */
package com.nordedex.plugins.sequenceviewer.actions;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.Options.BooleanOption;
import com.nordedex.geneious.publicapi.plugin.Options.ComboBoxOption;
import com.nordedex.geneious.publicapi.plugin.Options.IntegerOption;
import com.nordedex.geneious.publicapi.plugin.Options.Option;
import com.nordedex.geneious.publicapi.plugin.Options.OptionValue;
import com.nordedex.geneious.publicapi.plugin.Options.RadioOption;
import com.nordedex.geneious.publicapi.plugin.Options.RadioOption.DependentPosition;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.plugins.sequenceviewer.SequenceViewerController;
import com.nordedex.plugins.sequenceviewer.selection.SelectedRegion;
import com.nordedex.plugins.sequenceviewer.selection.SequenceViewerSelectionState;

import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.KeyStroke;

import org.virion.jam.util.SimpleListener;

/**
 * An action to go to a specified base or selection.
 */
public class GoToResidueAction extends GeneiousAction {

    private SequenceViewerController manager;

    public GoToResidueAction(SequenceViewerController manager) {
        super(getActionOptions());
        this.manager = manager;
    }

    public static GeneiousActionOptions getActionOptions() {
        return new GeneiousActionOptions("Go to Position in Sequence",
                "Allows you to enter a base or residue number to jump to that site in the Sequence View.",
                IconUtilities.getIcons("goto16.png"))
                .setMainMenuLocation(GeneiousActionOptions.MainMenu.Edit,0.7)
                .setShortcutKey(KeyStroke.getKeyStroke(KeyEvent.VK_G,
                               GuiUtilities.MENU_MASK | InputEvent.ALT_MASK));
    }

    public void actionPerformed(ActionEvent e) {
        manager.focusCanvas();

        String unitsPlural = manager.isNucleotide() ? "bases" : "residues";
        String unitSingular = manager.isNucleotide() ? "base": "residue";


        // Create the GoTo options.
        Options options = new Options(GoToResidueOptionsOwner.class, "GoToResidue");

        // Populate document name option
        List<OptionValue> nameValues = new ArrayList<OptionValue>();
        // Each label is prefixed with its 1-based index, for example "2 - name", so labels stay
        // distinct even when sequence names repeat.
        for (int i=0; i<manager.getSequenceCount(); i++) {
            String seqName = (i + 1) + " - " + manager.sequenceNames.getName(i);
            nameValues.add(new OptionValue(seqName, seqName));
        }

        SequenceViewerSelectionState state = manager.selectionModel.getSelectionState();
        
        // For a wrapping sequence the limit is doubled so a range can run past the end and across
        // the origin; an offset of 100 allows positions up to 200.
        int maxPosition = manager.getGapOffset();
        if(manager.hasWrapAround(0)){
            maxPosition *= 2;
        }

        // The message wording follows the count: one sequence gives "This sequence", two give
        // "Both", more give "All".
        if (maxPosition == 0) {
            int count = manager.getSequenceCount();
            String lengthZeroDescription;
            String lengthZeroTitle;
            if (count == 1) {
                lengthZeroDescription = "This sequence is of zero length";
                lengthZeroTitle = "Sequence of Zero Length";
            } else {
                lengthZeroDescription = (count == 2 ? "Both" : "All") + " sequences are of zero length";
                lengthZeroTitle = "Sequences of Zero Length";
            }

            Dialogs.showMessageDialog(lengthZeroDescription, lengthZeroTitle, null, Dialogs.DialogIcon.ERROR);
            return;
        }

        ComboBoxOption gotoSequence = null;
        IntegerOption selectFromSequence = null;
        IntegerOption selectToSequence = null;
        BooleanOption selectMultipleSequences = null;
        if (manager.getSequenceCount() > 1) {
            Interval seqSelection = state.getBoundingSelectedSequences();
            // Clamps the selected sequence bounds into 0..count-1, so a bound of -1 becomes 0 and
            // one past the last index becomes the last index.
            int minSequenceSelectedIndex = Math.min( Math.max( 0, seqSelection.getMin() ), manager.getSequenceCount() - 1 );
            int maxSequenceSelectedIndex = Math.min( Math.max( 0, seqSelection.getMaxInclusive() ), manager.getSequenceCount() - 1 );
            // The first name is only a placeholder default; it is replaced by the selected
            // sequence a few lines below.
            gotoSequence = options.addComboBoxOption("sequenceName", "Sequence:", nameValues, nameValues.get(0));
            options.beginAlignHorizontally("", false);
            selectMultipleSequences = options.addBooleanOption("selectMultipleSequences", "Select multiple sequences:", false);
            selectFromSequence = options.addIntegerOption("selectFromSequence", "", minSequenceSelectedIndex+1, 1, manager.getSequenceCount());
            selectToSequence = options.addIntegerOption("selectToSequence", "to", maxSequenceSelectedIndex+1, 1, manager.getSequenceCount());

            selectMultipleSequences.setAdvanced(true);
            selectFromSequence.setAdvanced(true);
            selectToSequence.setAdvanced(true);
            gotoSequence.setValue(nameValues.get(minSequenceSelectedIndex));
            selectFromSequence.setValue(minSequenceSelectedIndex + 1);
            selectToSequence.setValue(maxSequenceSelectedIndex + 1);

            // Multi-sequence mode is preselected only when the current selection already spans
            // more than one sequence.
            if (minSequenceSelectedIndex != maxSequenceSelectedIndex) selectMultipleSequences.setValue(true);

            final IntegerOption nf = selectFromSequence;
            final IntegerOption nt = selectToSequence;
            // Lowering "to" below "from" drags "from" down to match.
            selectToSequence.addChangeListener(new SimpleListener(){
                public void objectChanged() {
                    if((Integer) nf.getValue() > (Integer) nt.getValue()){
                        nf.setValue(nt.getValue());
                    }
                }
            });
            // Raising "from" above "to" pushes "to" up to match, so the pair always describes a
            // range with from ≤ to.
            selectFromSequence.addChangeListener(new SimpleListener(){
                public void objectChanged() {
                    if((Integer) nf.getValue() > (Integer) nt.getValue()){
                        nt.setValue(nf.getValue());
                    }
                }
            });

            // The single-sequence combo applies while the box is unchecked, and the from/to fields
            // apply while it is checked.
            selectMultipleSequences.addDependent(gotoSequence, false);
            selectMultipleSequences.addDependent(selectFromSequence, true);
            selectMultipleSequences.addDependent(selectToSequence, true);
            options.endAlignHorizontally();
        }
        OptionValue operationHeading = new OptionValue("goto", "Go to " + unitSingular, "Goes to the position immediately prior to the specified " + unitSingular);
        OptionValue selectHeading = new OptionValue("select", "Select " + unitsPlural, "Selects a range of " + unitsPlural);

        RadioOption operation = options.addRadioOption("single", "",
                Arrays.asList(operationHeading, selectHeading), operationHeading, Options.Alignment.VERTICAL_ALIGN);

        // All three position fields are 1-based and bounded by maxPosition.
        IntegerOption gotoSite = options.addIntegerOption("gotoSite", "", 1, 1, maxPosition);

        IntegerOption selectFrom = options.addIntegerOption("selectFrom", "", 1, 1, maxPosition);
        Option selectToLabel = options.addLabel("to");
        IntegerOption selectTo = options.addIntegerOption("selectTo", "", 1, 1, maxPosition);

        operation.addDependent(operationHeading, gotoSite, true);
        operation.addDependent(selectHeading, selectFrom, true);
        operation.addDependent(selectHeading, selectToLabel, true);
        operation.addDependent(selectHeading, selectTo, true);
        operation.setDependentPosition(DependentPosition.RIGHT);

        // The value is set to select and then back to goto, leaving goto chosen; the final choice
        // is made again below from the selection.
        operation.setValue(selectHeading);
        operation.setValue(operationHeading);

        // Work out reasonable values for the a) goto position and b) selection a:b, given current
        // selection in the client.
        Interval boundingBox = state.getBoundingSelectedResidues();
        // Shifts the 0-based selection to 1-based, so selected indices 9..19 appear as 10..20.
        Interval goToRange = boundingBox.offsetBy(1);
        // A non-empty selection prefills range mode with its bounds; otherwise goto mode is
        // prefilled with the caret position plus one.
        if (boundingBox.getLength() > 0) {
            //set selection
            operation.setValue(selectHeading);
            gotoSite.setValue(goToRange.getFrom());
            selectFrom.setValue(goToRange.getFrom());
            selectTo.setValue(goToRange.getToInclusive());
        } else {
            //set goto
            operation.setValue(operationHeading);
            int newPos = goToRange.getFrom();
            gotoSite.setValue(newPos);
            selectFrom.setValue(newPos);
            selectTo.setValue(newPos);
        }

        // Cancelling leaves the current selection unchanged.
        if (!Dialogs.showOptionsDialog(options, "Go to Position in Sequence", false)) {
            return;
        }

        int sequenceFrom;
        int sequenceTo;

        // selectFromSequence is non-null only when there was more than one sequence, so with a
        // single sequence row 0 is used.
        if(selectFromSequence != null) {
            if((Boolean) selectMultipleSequences.getValue()) {
                sequenceFrom = (Integer) selectFromSequence.getValue()-1;
                sequenceTo = (Integer)selectToSequence.getValue()-1;
            } else {
                // indexOf recovers the row because every label carries its unique index prefix.
                sequenceFrom = nameValues.indexOf(gotoSequence.getValue());
                sequenceTo = sequenceFrom;
            }
        } else {
            sequenceFrom = 0;
            sequenceTo = 0;
        }

        int residueFrom;
        int residueTo;

        if (operation.getValue().equals(operationHeading)) {
            // A go-to keeps from equal to to, so the resulting region has no residues and marks a
            // position instead.
            residueFrom = ((Integer)(gotoSite.getValue())) - 1;
            residueTo = residueFrom;
        } else {
            residueFrom = (Integer)(selectFrom.getValue())-1;
            residueTo = (Integer)(selectTo.getValue())-1;
            if(manager.hasWrapAround(0)){
                int offset = manager.getGapOffset();
                // When both ends lie within one copy of a circular sequence and they are more than
                // half the length apart, one end is moved into the second copy so the range goes
                // the short way through the origin. With offset 100, entering 90 to 5 gives 89 and
                // 4; 89 > 4 + 50, so the end becomes 104 and 89..104 crosses the origin.
                if(residueFrom >= 0 && residueTo >= 0 && residueFrom < offset && residueTo < offset){
                    if(residueTo > residueFrom + (offset / 2)){
                        residueFrom += offset;
                    }else if(residueFrom > residueTo + (offset / 2)){
                        residueTo += offset;
                    }
                }
            }
            // The end moves one step further in the direction of the range, so the typed end
            // residue is covered whether the range runs forward or backward: 10 to 20 becomes
            // 9..20, and 20 to 10 becomes 19..8.
            if (residueFrom <= residueTo) {
                // add 1 so reverse selection appears the same as forward selection
                residueTo++;
            } else {
                residueTo--;
            }
        }

        // The sequence end is passed as sequenceTo + 1, so row bounds are end-exclusive here.
        SelectedRegion region = new SelectedRegion(sequenceFrom, sequenceTo+1, residueFrom, residueTo);
        manager.selectionModel.setSelection(new SequenceViewerSelectionState(region), true, true);
    }
}
