/*
 * Builds the options for finding restriction sites in sequences, limited to a selected residue
 * range when one is given. A zero-based selection from the sequence view becomes the residue range
 * passed to the superclass. In compact mode the enzyme set label becomes a custom component, set
 * beside the cut-count control. The full layout shows the label with the combo and adds the enzyme
 * list. Both layouts show the summary and enzyme detail panels, and any empty enzyme list fails
 * validation.
 */
package com.nordedex.plugins.cloning.restrictionanalysis.options;

import com.nordedex.geneious.publicapi.components.GLabel;
import com.nordedex.geneious.publicapi.components.GPanel;
import com.nordedex.geneious.publicapi.components.OptionsPanel;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;
import com.nordedex.options.e;

import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.util.Collections;
import java.util.List;

import javax.swing.JPanel;

public final class RestrictionSiteFinderOptions extends RestrictionAnalysisOptions {

    /**
     * Assigned only when compact options are asked for, and read only in the compact branch of
     * createPanel, so it is null in the full layout.
     */
    private Options.Option compactLabelOption;

    public RestrictionSiteFinderOptions(List<AnnotatedPluginDocument> sequences,
                                        SequenceAnnotationGenerator.SelectionRange selectedResidues, boolean compactOptions) throws DocumentOperationException {
        super(Collections.<AnnotatedPluginDocument>emptyList(), sequences, createResidueRange(selectedResidues),
                compactOptions, false, "restrictionSiteFinder");
        if(compactOptions) {
            // The supplier builds a new label from the enzyme set option's label each time the
            // component is needed.
            compactLabelOption = addCustomComponent(() -> new GLabel(enzymeSetOption.getLabel()));
        }
    }

    // converts the zero-based selection to a one-based residue range
    private static e createResidueRange(SequenceAnnotationGenerator.SelectionRange selectedResidues) {
        // No selection gives null, so the superclass gets no residue range; first 0 and last 9
        // become 1 and 10.
        if(selectedResidues == null) {
            return null;
        }
        return new e(selectedResidues.getFirstSelectedResidue() + 1,
                selectedResidues.getLastSelectedResidue() + 1);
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
        OptionsPanel mainPanel = new OptionsPanel(!compact, !compact);
        if(compact) {
            mainPanel.setHorizontallyCompact(true);
        }
        if(compact) {
            // The label and the compact cut-count control share one left-aligned row, with the
            // enzyme set combo panel below it.
            JPanel componentWithCompactLabel = new GPanel(new FlowLayout(FlowLayout.LEFT));
            componentWithCompactLabel.add(compactLabelOption.getComponent());
            componentWithCompactLabel.add(cutCountOption.getCompactComponent());
            mainPanel.addSpanningComponent(componentWithCompactLabel);
            mainPanel.addSpanningComponent(enzymeSetOption.getComboPanel());
        } else {
            mainPanel.addComponentWithLabel(enzymeSetOption.getLabel(), enzymeSetOption.getComponent(), false);
            mainPanel.addGap();
        }
        mainPanel.addSpanningComponent(getSummaryPanel(), false, GridBagConstraints.WEST);
        if(!compact) {
            mainPanel.addSpanningComponent(getEnzymeListPanel(), false, GridBagConstraints.WEST);
        }
        mainPanel.addSpanningComponent(getEnzymeDetailsPanel(), false, GridBagConstraints.WEST);
        return mainPanel;
    }

    /**
     * Always true here, since this finder works only from the candidate enzyme set.
     */
    protected boolean usesCandidateEnzymes() {
        return true;
    }
}
