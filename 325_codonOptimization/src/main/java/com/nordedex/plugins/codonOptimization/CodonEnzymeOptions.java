/*
 * Restriction-analysis options adapted for codon optimization. The constructor hands the
 * superclass empty lists and the key "codonOptimization", then hides four inherited components.
 * d() lays out a smaller panel. getEnzymeLabel turns the current enzyme choice into short text,
 * built either from the enzyme set returned by q() or from the label of the document value held by
 * j.
 */
package com.nordedex.plugins.codonOptimization;

import com.nordedex.geneious.common.restrictionAnalysis.EnzymeSet;
import com.nordedex.geneious.common.restrictionAnalysis.RestrictionEnzyme;
import com.nordedex.geneious.publicapi.components.OptionsPanel;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.plugins.cloning.EnzymeSetDocumentOptionValue;
import com.nordedex.plugins.cloning.restrictionanalysis.options.RestrictionAnalysisOptions;

import java.awt.GridBagConstraints;
import java.util.Collections;
import java.util.stream.Collectors;

public class CodonEnzymeOptions extends RestrictionAnalysisOptions {

    CodonEnzymeOptions() throws DocumentOperationException {
        super(Collections.emptyList(), Collections.emptyList(), null, false, false, "codonOptimization");
        h.setVisible(false);
        i.setVisible(false);
        g.setVisible(false);
        f.setVisible(false);
    }

    /**
     * Keeps the text short. Up to five enzymes are listed in full; more are cut to the first four
     * names plus a count of the rest. For example, seven enzymes give four names followed by " and
     * 3 other enzymes".
     */
    private String describeEnzymes() {
        EnzymeSet selectedEnzymes = q();
        if(selectedEnzymes.isEmpty()) {
            return "No enzymes selected";
        }

        if(selectedEnzymes.size() <= 5) {
            return selectedEnzymes.getListOfAllEnzymeNamesAsString(", ");
        }
        // The count subtracts 4 because exactly four names are shown in the prefix.
        String suffix = " and " + (selectedEnzymes.size() - 4) + " other enzymes";
        String prefix = selectedEnzymes.stream()
                .limit(4)
                .map(RestrictionEnzyme::f)
                .collect(Collectors.joining(", "));
        return prefix + suffix;
    }

    @Override
    protected OptionsPanel d() {
        OptionsPanel optionsPanel = new OptionsPanel(false, true);
        optionsPanel.addComponentWithLabel(j.getLabel(), j.getComponent(), false);
        optionsPanel.addSpanningComponent(l(), false, GridBagConstraints.WEST);
        optionsPanel.addSpanningComponent(p(), false, GridBagConstraints.CENTER);
        return optionsPanel;
    }

    @Override
    protected boolean a() {
        return true;
    }

    String getEnzymeLabel() {
        // When h() is false, the value of j is cast to EnzymeSetDocumentOptionValue, so j must
        // hold that type in this branch or a ClassCastException is thrown.
        if(h()) {
            return describeEnzymes();
        }
        else {
            return ((EnzymeSetDocumentOptionValue) j.getValue()).getLabel();
        }
    }
}
