/*
 * Builds the options for finding restriction enzymes that do not cut the given sequences. Enzymes
 * come from the superclass's enzyme set option, which starts with no extra set documents. With
 * more than one sequence, a radio option asks whether to find enzymes absent from every sequence
 * at once or from each sequence on its own. verifyOptionsAreValid rejects a choice with no
 * enzymes, and createPanel lays out a compact or a full panel depending on the superclass's
 * compact flag.
 */
package com.nordedex.plugins.cloning.restrictionanalysis.options;

import com.nordedex.geneious.publicapi.components.GLabel;
import com.nordedex.geneious.publicapi.components.OptionsPanel;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.SequenceSelection;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.util.Collections;
import java.util.List;

import javax.swing.JComboBox;

public class NotCuttingOptions extends RestrictionAnalysisOptions {
    /**
     * Null when there is exactly one sequence, since any-or-each makes no difference then.
     */
    private final Options.RadioOption<Options.OptionValue> anyOrEachOption;

    /**
     * These two values are public, static and not final, so every instance shares the same
     * objects.
     */
    public static Options.OptionValue anySequenceValue = new Options.OptionValue("any", "Any sequence", "A single enzyme set will be returned containing enzymes not present in any of the selected sequences");
    public static Options.OptionValue eachSequenceValue = new Options.OptionValue("each", "Each sequence", "One enzyme set will be for each sequence, containing enzymes not present in that sequence");

    public NotCuttingOptions(List<AnnotatedPluginDocument> sequences, SequenceSelection range) throws DocumentOperationException {
        // No enzyme set documents are passed in, so the superclass supplies the enzyme choices
        // itself.
        super(Collections.<AnnotatedPluginDocument>emptyList(), sequences, residueRangeFromSelection(range), false, true, "notCutting");



        if(sequenceCount == 1) {
            anyOrEachOption = null;
        } else {
            anyOrEachOption = addRadioOption("anyOrEach", "Find enzymes not cutting:", new OptionValue[]{anySequenceValue, eachSequenceValue}, anySequenceValue, Alignment.HORIZONTAL_ALIGN);
        }
    }

    /**
     * Callers get null when only one sequence was given and must handle that case.
     */
    public Options.OptionValue getAnyOrEachValue() {
        return anyOrEachOption == null ? null : anyOrEachOption.getValue();
    }

    protected boolean usesCandidateEnzymes() {
        return true;
    }

    @Override
    public String verifyOptionsAreValid() {
        // Any empty enzyme list gives the error message; returning null means the options are
        // accepted.
        if(getEnzymesToUse().isEmpty()) {
            return "You must select at least one restriction enzyme to use.";
        } else {
            return null;
        }
    }

    protected OptionsPanel createPanel() {
        // In compact mode the label sits above the enzyme set combo, which is fixed at 200 pixels
        // wide, and the enzyme list panel is left out; the full layout pairs the label with the
        // combo and adds the list.
        OptionsPanel mainPanel = new OptionsPanel(!compact, !compact);
        if(compact) {
            mainPanel.setHorizontallyCompact(true);
        }

        if(anyOrEachOption != null) {
            mainPanel.addComponentWithLabel(anyOrEachOption.getLabel(), anyOrEachOption.getComponent(), true);
        }

        if(compact) {
            mainPanel.addSpanningComponent(new GLabel(enzymeSetOption.getLabel()));
            JComboBox comboBox = (JComboBox)enzymeSetOption.getComponent();
            comboBox.setMaximumSize(new Dimension(200, comboBox.getPreferredSize().height));
            comboBox.setPreferredSize(new Dimension(200, comboBox.getPreferredSize().height));
            mainPanel.addSpanningComponent(comboBox, false, GridBagConstraints.WEST);
        } else {
            mainPanel.addComponentWithLabel(enzymeSetOption.getLabel(), enzymeSetOption.getComponent(), false);
            mainPanel.addGap();
        }

        if(!compact) {
            mainPanel.addSpanningComponent(getEnzymeListPanel(), false, GridBagConstraints.WEST);
        }
        mainPanel.addSpanningComponent(getEnzymeDetailsPanel(), false, GridBagConstraints.WEST);
        mainPanel.addSpanningComponent(getStatusLabel(), false, 10);

        return mainPanel;
    }
}
