/*
 * Sets up restriction analysis for nucleotide sequences, taking the enzymes from a chosen enzyme
 * set document rather than from a supplied list. It passes an empty enzyme list and the range of
 * the current sequence selection to the shared options base class. It rejects any option set that
 * has no enzymes, and it lays out a panel whose controls depend on compactOptions.
 */
package com.nordedex.plugins.cloning.restrictionanalysis.options;

import com.nordedex.geneious.publicapi.components.GLabel;
import com.nordedex.geneious.publicapi.components.OptionsPanel;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.SequenceSelection;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.util.Collections;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JPanel;

public class NotCuttingOptions extends RestrictionAnalysisOptions {

    public NotCuttingOptions(List<NucleotideSequenceDocument> input, SequenceSelection selection) throws DocumentOperationException {
        // The empty list means no enzymes are supplied up front; the enzyme set document option
        // supplies them.
        super(Collections.emptyList(), input, getSelectionRange(selection), false, true);
    }

    @Override
    boolean enzymeSetIsFromEnzymeDocument() {
        return true;
    }

    public String verifyOptionsAreValid() {
        if(enzymes().isEmpty()) {
            // A null return means the options are valid; this message is returned whenever
            // enzymes() is empty.
            return "You must select at least one restriction enzyme to use.";
        }
        return null;
    }

    @Override
    protected JPanel _createPanel() {
        OptionsPanel optionsPanel = new OptionsPanel(!compactOptions, !compactOptions);
        if (compactOptions) {
            optionsPanel.setHorizontallyCompact(true);
        }

        // In the compact layout the label gets its own row, and the combo box is held at 170
        // pixels wide so long set names cannot widen the narrow panel.
        if (compactOptions) {
            optionsPanel.addSpanningComponent(new GLabel(enzymeSetDocumentOption.getLabel()));
            JComboBox enzymeComboBox = (JComboBox)enzymeSetDocumentOption.getComponent();
            enzymeComboBox.setMaximumSize(new Dimension(170, enzymeComboBox.getPreferredSize().height));
            enzymeComboBox.setPreferredSize(new Dimension(170, enzymeComboBox.getPreferredSize().height));
            optionsPanel.addSpanningComponent(enzymeComboBox, false, GridBagConstraints.WEST);
        }
        else {
            optionsPanel.addComponentWithLabel(enzymeSetDocumentOption.getLabel(), enzymeSetDocumentOption.getComponent(), false);
            optionsPanel.addGap();
        }
        // The minimum length control appears only in the full layout.
        if (!compactOptions) {
            optionsPanel.addSpanningComponent(getMinimumLengthPanel(), false, GridBagConstraints.WEST);
        }

        // Both layouts end with the excluded range panel and the enzyme table label.
        optionsPanel.addSpanningComponent(getExcludedRangePanel(), false, GridBagConstraints.WEST);
        optionsPanel.addSpanningComponent(getEnzymeTableLabel(), false, GridBagConstraints.CENTER);

        return optionsPanel;


    }
}
