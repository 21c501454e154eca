/*
 * Probe version of AdvancedInput: keys start with PRIMER_INTERNAL_OLIGO_ and both
 * self-complementarity defaults are 12. It adds no options of its own, and its panel shows only
 * the warning, the Size/Tm/%GC ranges, the hairpin/dimer row, poly-X and the buttons.
 */
package com.nordedex.plugins.primerDesign.advancedinput;

import com.nordedex.geneious.publicapi.components.OptionsPanel;

import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JPanel;

public class AdvancedProbeInput extends AdvancedInput{

    public AdvancedProbeInput(List<AbstractButton> buttons, boolean disable){
        super("probe", buttons, disable);
    }

    @Override
    protected String commonStart() {
        return "PRIMER_INTERNAL_OLIGO_";
    }

    @Override
    protected double selfAnyDefault() {
        return 12;
    }

    @Override
    protected double selfEndDefault() {
        return 12;
    }

    @Override
    protected JPanel createPanel() {
        OptionsPanel optionsPanel;
        optionsPanel = new OptionsPanel();

        addTmCalculationWarning(optionsPanel);

        rangeAdder.addRows(optionsPanel);

        optionsPanel.addGap();
        addPrimerDimerHairpinComponents(optionsPanel);
        addPolyXPanel(optionsPanel);
        addButtonPanel(optionsPanel);
        return optionsPanel;
    }
}
