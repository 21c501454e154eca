package com.nordedex.plugins.primerDesign.advancedinput;

import com.nordedex.geneious.publicapi.components.OptionsPanel;

import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * The {@code AdvancedProbeInput} implements a specialised class
 * of {@code AdvancedInput} which defines the advanced options specific to
 * requesting hybridization probe input.
 */
public class AdvancedProbeInput extends AdvancedInput {


    /**
     * Constructs an instance of {@code AdvancedProbeInput}.
     *
     * @param buttons The components shown in the button row of the panel.
     */
    public AdvancedProbeInput(List<JComponent> buttons) {
        super("probe", buttons);
    }

    @Override
    protected String getPrefix() {
        // Group keys become, for example, "PRIMER_INTERNAL_OLIGO_MIN_SIZE".
        return "PRIMER_INTERNAL_OLIGO_";
    }

    /**
     * Shows only the shared groups and the dimer and poly-X row, with no product, GC clamp or
     * primer-only rows.
     */
    @Override
    protected JPanel createPanel() {
        OptionsPanel op = new OptionsPanel();
        addMeltingWarning(op);
        optionGroup.addRows(op);
        op.addGap();
        addDimerAndPolyXRow(op);
        addButtonPanel(op);
        return op;
    }
}
