/*
 * Probe variant of the advanced panel. Keys use "PRIMER_INTERNAL_OLIGO_", the hairpin and dimer
 * defaults are both 12, and the poly-X row gets no extra option. It keeps the inherited no-op
 * reDisable hook.
 */
package com.nordedex.plugins.primerDesign.advancedinput;

import com.nordedex.geneious.publicapi.components.GPanel;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.plugins.primerDesign.ObjectiveProbeInput;
import com.nordedex.plugins.primerDesign.Primer3Options;

import java.awt.FlowLayout;
import java.util.HashMap;

import javax.swing.JButton;
import javax.swing.JPanel;

public class AdvancedProbeInput extends AdvancedInput {
    public AdvancedProbeInput(Primer3Options options, HashMap<String, Options.Option> alternativeOptions) {
        super("DNA Probe", "probe", new ObjectiveProbeInput(alternativeOptions), options);
        addGap();
        addPrimerDimerHairpinAndPolyX(options);
        addComponent(getObjectiveButton(), false);

        // Bottom row with the weights and salt concentration buttons, as in AdvancedPrimerInput.
        JPanel bottomPanel = new GPanel(new FlowLayout(FlowLayout.CENTER, 5, 5));
        bottomPanel.add(getObjectiveButton());
        bottomPanel.add(new JButton(options.getSaltConcentrationAction()));
        addSpanningComponent(bottomPanel);
    }

    @Override
    protected String commonStart() {
        // Yields keys such as "PRIMER_INTERNAL_OLIGO_SELF_ANY" and
        // "PRIMER_INTERNAL_OLIGO_MAX_POLY_X".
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
}
