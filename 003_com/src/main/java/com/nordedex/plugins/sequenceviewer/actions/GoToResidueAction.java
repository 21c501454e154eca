/*
 * Shows a dialog for jumping to, or selecting, a position in the sequence viewer, then turns the
 * 1-based answers into a 0-based SequenceRegion selection. actionPerformed gives up with an error
 * message when there are no sites. It adds a sequence chooser or row range only when the viewer
 * holds more than one sequence, and it offers a choice between going to one site and selecting a
 * span. Every field is prefilled from the current selection. After the dialog is accepted, the
 * entries are read back, and for a circular sequence a range can be shifted so that it wraps
 * across the origin.
 */
package com.nordedex.plugins.sequenceviewer.actions;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.plugins.sequenceviewer.SequenceViewer2;

import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.KeyStroke;

import org.virion.jam.util.SimpleListener;

import unnamed.RegionPairList;
import unnamed.SequenceRegion;

/**
 * Action for displaying the "Go to residue" window, where users can enter
 * a sequence viewer location to move the view to/select
 */
public class GoToResidueAction extends GeneiousAction {
    private SequenceViewer2 manager;

    public GoToResidueAction(SequenceViewer2 manager) {
        super(getActionOptions());
        this.manager = manager;
    }

    public static GeneiousActionOptions getActionOptions() {
        return new GeneiousActionOptions("Go to Position in Sequence", "Allows you to enter a base or residue " +
                        "number to jump to that site in the Sequence View.",
                IconUtilities.getIcons("goto16.png")).setMainMenuLocation(GeneiousActionOptions.MainMenu.Edit, 0.7)
                        .setShortcutKey(KeyStroke.getKeyStroke(KeyEvent.VK_G, GuiUtilities.MENU_MASK | InputEvent.ALT_MASK));
    }

    public void actionPerformed(ActionEvent e) {
        manager.prepareSelection();
        String unitsPlural = manager.isNucleotide() ? "bases" : "residues";
        String unitSingular = manager.isNucleotide() ? "base" : "residue";

        Options options = new Options(SequenceViewerActions.class, "GoToResidue");
        List<Options.OptionValue> sequenceOptionValues = new ArrayList<Options.OptionValue>();

        for (int i = 0; i < manager.getSequenceCount(); i++) {
            // Each entry's number is part of its text, so entries stay distinct even when names
            // repeat. The text is both the value name and the label, which lets indexOf map the
            // chosen value back to its row later.
            String description = (i + 1) + " - " + manager.sequenceNames.getSequenceName(i);
            sequenceOptionValues.add(new Options.OptionValue(description, description));
        }

        RegionPairList selection = manager.selectionManager.getSelection();

        String title = "Go to Position in Sequence";
        int length = manager.getLength();
        // A circular sequence accepts up to twice its length, so positions past the origin can be
        // entered. For example, length 100 allows 1 to 200.
        int numberOfSites = manager.isCircular(0) ? length * 2 : length;

        if (numberOfSites == 0) {
            int sequenceCount = manager.getSequenceCount();
            String message;
            String dialogTitle;
            if (sequenceCount == 1) {
                message = "This sequence is of zero length";
                dialogTitle = "Sequence of Zero Length";
            } else {
                // With two sequences the message reads "Both sequences are of zero length". With
                // three or more it reads "All".
                message = (sequenceCount == 2 ? "Both" : "All") + " sequences are of zero length";
                dialogTitle = "Sequences of Zero Length";
            }
            Dialogs.showMessageDialog(message, dialogTitle, null, Dialogs.DialogIcon.ERROR);
            return;
        }

        Options.ComboBoxOption sequenceComboBoxOption;
        Options.BooleanOption selectRangeOfSequencesOption;
        Options.IntegerOption firstSequenceOption;
        Options.IntegerOption lastSequenceOption;
        if(manager.getSequenceCount() > 1) {
            Interval allSpan = selection.getAllSpan();
            // The selected rows are clamped into 0 to count-1. For example, a span starting at -1
            // gives row 0.
            int firstSelectedSequence = Math.min(Math.max(0, allSpan.getMin()), manager.getSequenceCount()-1);
            int lastSelectedSequence = Math.min(Math.max(0, allSpan.getMaxInclusive()), manager.getSequenceCount()-1);

            sequenceComboBoxOption = options.addComboBoxOption("sequenceName", "Sequence:", sequenceOptionValues, sequenceOptionValues.get(0));
            options.beginAlignHorizontally("", false);
            selectRangeOfSequencesOption = options.addBooleanOption("selectMultipleSequences","Select multiple sequences:", false);
            firstSequenceOption = options.addIntegerOption("selectFromSequence", "", firstSelectedSequence+1, 1, manager.getSequenceCount());
            lastSequenceOption = options.addIntegerOption("selectToSequence", "to", lastSelectedSequence+1, 1, manager.getSequenceCount());

            selectRangeOfSequencesOption.setAdvanced(true);
            firstSequenceOption.setAdvanced(true);
            lastSequenceOption.setAdvanced(true);
            sequenceComboBoxOption.setValue(sequenceOptionValues.get(firstSelectedSequence));
            firstSequenceOption.setValue(firstSelectedSequence+1);
            lastSequenceOption.setValue(lastSelectedSequence+1);
            // The multi-sequence range starts ticked only when the current selection already
            // covers more than one row.
            if(firstSelectedSequence != lastSelectedSequence) {
                selectRangeOfSequencesOption.setValue(true);
            }
            // Lowering "to" below "from" pulls "from" down to match. For example, setting "to" to
            // 2 while "from" is 4 sets "from" to 2.
            lastSequenceOption.addChangeListener(new SimpleListener() {
                public void objectChanged() {
                    if(((Integer)firstSequenceOption.getValue()).intValue() > ((Integer)lastSequenceOption.getValue()).intValue())
                        firstSequenceOption.setValue(lastSequenceOption.getValue());
                }
            });
            // The mirror rule applies here: raising "from" above "to" pushes "to" up to match, so
            // first is never greater than last.
            firstSequenceOption.addChangeListener(new SimpleListener() {
                public void objectChanged() {
                    if(((Integer)firstSequenceOption.getValue()).intValue() > ((Integer)lastSequenceOption.getValue()).intValue())
                        lastSequenceOption.setValue(firstSequenceOption.getValue());
                }
            });
            // The single-sequence combo box is tied to the unticked state and the two range fields
            // to the ticked state.
            selectRangeOfSequencesOption.addDependent(sequenceComboBoxOption, false);
            selectRangeOfSequencesOption.addDependent(firstSequenceOption, true);
            selectRangeOfSequencesOption.addDependent(lastSequenceOption, true);
            options.endAlignHorizontally();
        } else {
            // With one sequence these stay null, and the null check after the dialog leaves the
            // selection on row 0.
            firstSequenceOption = null;
            lastSequenceOption = null;
            sequenceComboBoxOption = null;
            selectRangeOfSequencesOption = null;
        }

        Options.OptionValue optionValueGoto = new Options.OptionValue("goto", "Go to " + unitSingular, "Goes to the position immediately prior to the specified " + unitSingular);
        Options.OptionValue optionValueSelect = new Options.OptionValue("select", "Select " + unitsPlural, "Selects a range of " + unitsPlural);

        Options.RadioOption radioOption = options.addRadioOption("single", "", Arrays.asList(optionValueGoto, optionValueSelect), optionValueGoto, Options.Alignment.VERTICAL_ALIGN);

        Options.IntegerOption gotoSiteOption = options.addIntegerOption("gotoSite", "", 1, 1, numberOfSites);
        Options.IntegerOption fromSiteOption = options.addIntegerOption("selectFrom", "", 1, 1, numberOfSites);
        Options.Option labelTo = options.addLabel("to");
        Options.IntegerOption toSiteOption = options.addIntegerOption("selectTo", "", 1, 1, numberOfSites);

        // Each site field is bound to its radio choice: goto shows one field, while select shows
        // "from", "to" and the label.
        radioOption.addDependent(optionValueGoto, gotoSiteOption, true);
        radioOption.addDependent(optionValueSelect, fromSiteOption, true);
        radioOption.addDependent(optionValueSelect, labelTo, true);
        radioOption.addDependent(optionValueSelect, toSiteOption, true);
        radioOption.setDependentPosition(Options.RadioOption.DependentPosition.RIGHT);

        radioOption.setValue(optionValueSelect);
        radioOption.setValue(optionValueGoto);

        Interval span = selection.getSpan();
        // The shift by one turns the 0-based selection into the 1-based numbers shown. For
        // example, a span from 4 to inclusive end 9 is shown as 5 to 10.
        Interval offsetSpan = span.offsetBy(1);
        // A non-empty selection opens in select mode with its bounds. Otherwise the dialog opens
        // in goto mode, and all three fields hold the caret position.
        if (span.getLength() > 0) {
            radioOption.setValue(optionValueSelect);
            gotoSiteOption.setValue(offsetSpan.getFrom());
            fromSiteOption.setValue(offsetSpan.getFrom());
            toSiteOption.setValue(offsetSpan.getToInclusive());
        } else {
            radioOption.setValue(optionValueGoto);
            int position = offsetSpan.getFrom();
            gotoSiteOption.setValue(position);
            fromSiteOption.setValue(position);
            toSiteOption.setValue(position);
        }

        // Cancelling the dialog leaves the selection untouched.
        if (!Dialogs.showOptionsDialog(options, title, false)) {
            return;
        }

        int minSequence = 0;
        int maxSequence = 0;
        if(firstSequenceOption != null) {
            if((Boolean) selectRangeOfSequencesOption.getValue()) {
                minSequence = (Integer) firstSequenceOption.getValue()-1;
                maxSequence = ((Integer)lastSequenceOption.getValue())-1;
            } else {
                // When the range is not ticked, the chosen combo entry's index gives a single row.
                minSequence = maxSequence = sequenceOptionValues.indexOf(sequenceComboBoxOption.getValue());
            }
        }

        int minimumPosition;
        int maximumPosition;
        if (radioOption.getValue().equals(optionValueGoto)) {
            // Goto makes an empty region at the entered site, converted to 0-based.
            minimumPosition = (Integer) gotoSiteOption.getValue() - 1;
            maximumPosition = minimumPosition;
        } else {
            minimumPosition = (Integer) fromSiteOption.getValue() - 1;
            maximumPosition = ((Integer) toSiteOption.getValue()) - 1;
            if (manager.isCircular(0)) {
                // Allow a circular selection to be made to wrap around the origin.
                int sequenceLength = manager.getLength();
                // Wrapping is considered only when both ends fall within one copy of the sequence,
                // from 0 to length-1.
                if(!(minimumPosition < 0 || maximumPosition < 0 || minimumPosition >= sequenceLength || maximumPosition >= sequenceLength)) {
                    //only allow selection across the origin if it's less than half sequence
                    if(maximumPosition > minimumPosition + sequenceLength/2) {
                        minimumPosition += sequenceLength;
                    } else if (minimumPosition > maximumPosition + sequenceLength/2) {
                        maximumPosition += sequenceLength;
                    }
                }
            }
            // The inclusive end becomes an exclusive one in the range's own direction. For
            // example, 3 to 7 entered gives 2 and 7, while a backward range has its end moved down
            // by one.
            if(minimumPosition <= maximumPosition) {
                maximumPosition++;
            }
            else {
                maximumPosition--;
            }
        }

        // The rows run from minSequence up to maxSequence, with the end row made exclusive by
        // adding one.
        SequenceRegion newSelection = new SequenceRegion(minSequence, maxSequence+1, minimumPosition, maximumPosition);

        manager.selectionManager.setSelection(new RegionPairList(newSelection), true, true);
    }
}
