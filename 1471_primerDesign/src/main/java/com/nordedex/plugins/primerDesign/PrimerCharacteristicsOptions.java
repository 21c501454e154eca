/*
 * Holds the settings for characterizing an oligo: a radio choice between primer and probe, plus
 * nested melting-temperature salt settings, with a citation notice shown above the usual controls.
 * getType reports the chosen radio value's name, and getSaltConcentrationOptions exposes the
 * nested child so callers can read or copy its values.
 */
package com.nordedex.plugins.primerDesign;

import com.nordedex.geneious.publicapi.components.GPanel;
import com.nordedex.geneious.publicapi.plugin.Options;

import java.awt.BorderLayout;

import javax.swing.JComponent;
import javax.swing.JPanel;

public class PrimerCharacteristicsOptions extends Options{
    /**
     * The first argument is the value name that getType returns, so choosing Primer yields "_LEFT"
     * and Probe yields "_INTERNAL_OLIGO".
     */
    private final static OptionValue PRIMER_TYPE = new OptionValue("_LEFT", "Primer");
    private final static OptionValue PROBE_TYPE = new OptionValue("_INTERNAL_OLIGO", "Probe");
    private final RadioOption<OptionValue> typeOption = addRadioOption("oligoType", "Type:", new OptionValue[] {PRIMER_TYPE, PROBE_TYPE}, PRIMER_TYPE, Alignment.HORIZONTAL_ALIGN);

    private SaltConcentrationOptions saltConcentrationOptions = new SaltConcentrationOptions(PrimerAnnotation.class);

    public PrimerCharacteristicsOptions(Class cls) {
        super(cls);
        // Registered under the child name "saltConcentration", the same prefix
        // SaltConcentrationOptions.copyValuesTo uses for the keys it writes.
        addChildOptions("saltConcentration", "Tm Calculation Settings", null, saltConcentrationOptions);
    }

    @Override
    protected JPanel createPanel() {
        // The default options panel goes in the centre of a border layout so the citation can sit
        // above it.
        JPanel mainPanel = super.createPanel();
        GPanel thisPanel = new GPanel(new BorderLayout());
        thisPanel.add(mainPanel, BorderLayout.CENTER);

        JComponent citationLabel = PrimerDesignPlugin.createCitationPanel();
        thisPanel.add(citationLabel, BorderLayout.NORTH);

        return thisPanel;
    }

    public String getType() {
        return typeOption.getValue().getName();
    }

    public SaltConcentrationOptions getSaltConcentrationOptions() {
        return saltConcentrationOptions;
    }
}
