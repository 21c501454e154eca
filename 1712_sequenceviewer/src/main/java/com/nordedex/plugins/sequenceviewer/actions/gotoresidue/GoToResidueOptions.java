/*
 * Holds the dialog's two inputs, a position text field and a Select Region checkbox, and turns the
 * typed text into a SelectedRegion through ResidueParser. The text field starts with the default
 * region formatted as text. The same default region is handed back to the parser, which uses its
 * sequences when only a position is typed.
 */
package com.nordedex.plugins.sequenceviewer.actions.gotoresidue;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GTextPane;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.plugins.sequenceviewer.selection.SelectedRegion;

import javax.swing.border.EmptyBorder;

class GoToResidueOptions extends Options {
    private SequenceData sequenceData;
    private final StringOption positionOption;
    private final BooleanOption selectRegionOption;
    private SelectedRegion selectedRegion;

    GoToResidueOptions(SequenceData sequenceData, SelectedRegion defaultRegion) {
        this.sequenceData = sequenceData;

        // A default region counts as the selected sequence only if it spans one row and that row
        // is the one SequenceData reports as selected. Its column bounds then become ungapped
        // residue indices. For columns [10,20), the start is the ungapped index at column 10 or
        // the next residue. The end is the ungapped index at column 19 or the previous residue,
        // plus 1.
        int selectedSequenceIndex = defaultRegion.getSequences().getLength() == 1 ? defaultRegion.getSequences().getMin() : -1;
        if(selectedSequenceIndex != -1 && selectedSequenceIndex == sequenceData.getSelectedSequenceIndex()) { // use ungapped residue indices if there is a selected sequence
            Interval region = defaultRegion.getResidues();
            int minWithoutGaps = sequenceData.getUngappedIndex(selectedSequenceIndex, region.getMin(), true);
            int maxExclusiveWithoutGaps = sequenceData.getUngappedIndex(selectedSequenceIndex, region.getMaxExclusive()-1, false)+1;
            Interval residueRegion = new Interval(minWithoutGaps, maxExclusiveWithoutGaps);
            defaultRegion = new SelectedRegion(defaultRegion.getSequences(), residueRegion);
        }

        // The possibly converted region is kept so that getRegion can pass it to the parser as the
        // default selection.
        this.selectedRegion = defaultRegion;
        beginAlignHorizontally("", false);
        positionOption = addStringOption("position", "Position:", "");
        positionOption.setValue(describeRegion(defaultRegion));
        selectRegionOption = addBooleanOption("selectRegion", "Select Region", true);
        selectRegionOption.setDisabledValue(true);
        endAlignHorizontally();
        addCustomComponent(createExamplesPane());
    }

    public Dialogs.DialogOptions getDialogOptions() {
        // Gives the dialog "Go" and "Cancel" buttons and uses the action's name as its title.
        return new Dialogs.DialogOptions(new String[]{"Go", "Cancel"}, GoToResidueAction.getActionOptions().getName());
    }

    private String describeRegion(SelectedRegion region) {
        if(region == null) {
            return null;
        }
        // The sequence prefix is dropped when only one sequence is loaded. With three sequences,
        // sequences [1,4) and residues [99,200) read "2-4: 100-200".
        String sequenceDescription = sequenceData.getSequenceCount(false) == 1 ? "" : ResidueParser.formatInterval(region.getSequences()) + ": ";
        try {
            return sequenceDescription + ResidueParser.formatIntervalResidues(region.getResidues(), sequenceData);
        } catch (DocumentOperationException e) {
            //can't figure out range
            Dialogs.showMessageDialog(e.getMessage(), "Could Not Determine Sequence Residue Interval", null, Dialogs.DialogIcon.INFORMATION);
            // If the residues cannot be formatted, the user is told, and the field gets just the
            // sequence prefix, which may be empty.
            return sequenceDescription;
        }
    }

    SelectedRegion getRegion() throws DocumentOperationException {
       // Returns null when the text fits no recognised form, and throws DocumentOperationException
       // for sequences or positions out of range.
       return ResidueParser.parseSelection(positionOption.getValue(), sequenceData, selectedRegion);
    }

    String getPositionText() {
        // The raw text is what the action copies into the position field when getRegion returns
        // null.
        return positionOption.getValue();
    }

    boolean isSelectRegion() {
        return selectRegionOption.getValue();
    }


    private GTextPane createExamplesPane() {
        GTextPane pane = GTextPane.createHtmlPane(
                "<span style=\"font-size:90%\">" +
                 "<b>Examples:</b>" +
                 "<br>&nbsp;&nbsp;600 <font color=\"gray\">- go to or select base 600 in current sequence</font>" +
                 "<br>&nbsp;&nbsp;chr x <font color=\"gray\">- go to or select sequence 'chr x'</font>" +
                 "<br>&nbsp;&nbsp;5: <font color=\"gray\">- go to or select sequence number 5</font>" +
                 "<br>&nbsp;&nbsp;chr x: 500-700 <font color=\"gray\">- go to or select region 500 to 700 in sequence 'chr x'</font>" +
                 "<br>&nbsp;&nbsp;5-7: 1,700-1,800 <font color=\"gray\">- go to or select region 1700 to 1800 in sequences 5 through 7</font>" +
                 "<br>&nbsp;&nbsp;:500 <font color=\"gray\">- go to or select column 500 in all sequences</font>" +
                 "<br>&nbsp;&nbsp;:500-700 <font color=\"gray\">- go to or select region 500 to 700 in all sequences</font>" +
                 "<br>&nbsp;&nbsp;2-:500-700 <font color=\"gray\">- go to or select region 500 to 700 in all sequences apart from the first sequence</font></span>");

        pane.setBorder(new EmptyBorder(10, 20, 10, 0));
        return pane;
    }
}
