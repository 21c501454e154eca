/*
 * Options for the characteristics action: a horizontal radio choice between primer and probe, and
 * a child group of salt concentration settings, with the citation panel placed above the standard
 * option panel.
 */
package com.nordedex.plugins.primerDesign;

import com.nordedex.geneious.publicapi.components.GPanel;
import com.nordedex.geneious.publicapi.plugin.Options;

import java.awt.BorderLayout;

import javax.swing.JPanel;

public class PrimerCharacteristicsOptions extends Options {

    /**
     * getOligoType returns these internal names, not the labels, so "_LEFT" or "_INTERNAL_OLIGO"
     * is what the generator receives.
     */
    private static final OptionValue primerValue = new OptionValue("_LEFT", "Primer");
    private static final OptionValue probeValue = new OptionValue("_INTERNAL_OLIGO", "Probe");
    private final RadioOption<OptionValue> oligoTypeOption = this.addRadioOption("oligoType", "Type:", new OptionValue[]{primerValue, probeValue}, primerValue, Alignment.HORIZONTAL_ALIGN);
    private SaltConcentrationOptions saltConcentrationOptions;

    public PrimerCharacteristicsOptions(Class plugin) {
        super(plugin);
        this.saltConcentrationOptions = new SaltConcentrationOptions(plugin);
        // The generator applies this child group to its Tm settings before annotating.
        this.addChildOptions("saltConcentration", "Tm Calculation Settings", (String)null, this.saltConcentrationOptions);
    }

    @Override
    protected JPanel createPanel() {
        JPanel panel = super.createPanel();
        GPanel bottomPanel = new GPanel(new BorderLayout());
        bottomPanel.add(panel, "Center");
        // The citation goes in the North slot, above the options, which fill the center.
        bottomPanel.add(PrimerDesignPlugin.createCitationPanel(), "North");
        return bottomPanel;
    }

    public String getOligoType() {
        return ((OptionValue)this.oligoTypeOption.getValue()).getName();
    }

    public SaltConcentrationOptions getSaltConcentrationOptions() {
        return this.saltConcentrationOptions;
    }
}
