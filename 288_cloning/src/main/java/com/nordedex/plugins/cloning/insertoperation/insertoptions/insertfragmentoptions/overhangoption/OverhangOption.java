/*
 * Presents the overhang editor as a single option whose value is a nucleotide document. The value
 * changes only when the panel pushes in a rebuilt document. Parsing a string returns the original
 * document, and applying a value to the panel does nothing, so the panel's own options hold the
 * real state. Callers reach a single end through getOverhangOptions and setOverhangAdjustment, and
 * can subscribe to changes in either end.
 */
package com.nordedex.plugins.cloning.insertoperation.insertoptions.insertfragmentoptions.overhangoption;

import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.Options;

import org.virion.jam.util.SimpleListener;

public class OverhangOption extends Options.Option<NucleotideSequenceDocument, OverhangOptionPanel> {
    private final OverhangOptionPanel panel;
    private final NucleotideSequenceDocument document;

    public OverhangOption(NucleotideSequenceDocument document) {
        super("overhangs", "", document);
        this.document = document;
        // The panel is built once, with this option passed in so it can set the value back, and
        // createComponent returns this same instance.
        this.panel = new OverhangOptionPanel(document, this);
    }

    public NucleotideSequenceDocument parseValue(String valueString) {
        return document;
    }

    protected void applyToPanel(OverhangOptionPanel panel, NucleotideSequenceDocument value) {
        // the panel keeps its own state, nothing to apply
    }

    protected OverhangOptionPanel getPanel() {
        return panel;
    }

    public OverhangOptions getOverhangOptions(boolean isLeft) {
        return panel.getOverhangAdjustment(isLeft);
    }

    /**
     * The sign of basesAdded picks the treatment: positive fills in, negative blunts by its
     * absolute size, and zero leaves the overhang.
     */
    public void setOverhangAdjustment(boolean isLeft, int basesAdded) {
        panel.setOverhangAdjustment(isLeft, basesAdded);
    }

    /**
     * The listener goes on the panel's BothOverhangOptions, so it hears the same changes that
     * refresh the ligation picture.
     */
    public void listenToOverhangs(SimpleListener simpleListener) {
        panel.getBothOverhangOptions().addChangeListener(simpleListener);
    }

    @Override
    protected OverhangOptionPanel createComponent() {
        return getPanel();
    }

    @Override
    protected void setValueOnComponent(OverhangOptionPanel component, NucleotideSequenceDocument value) {
        applyToPanel(component, value);
    }

    @Override
    public NucleotideSequenceDocument getValueFromString(String valueAsString) {
        return parseValue(valueAsString);
    }
}
