/*
 * An Options.Option whose value is a SequenceDocument and whose component is an
 * OverhangOptionPanel. The panel is built once in the constructor, and createComponent returns
 * that same instance. The value changes when the panel's notifyChanged stores the ligated
 * document. The document passed in is fixed: setValueOnComponent does nothing, and
 * getValueFromString ignores its string and returns that document.
 */
package com.nordedex.plugins.cloning.insertoperation.insertoptions.insertfragmentoptions.overhangoption;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.Options;

import org.virion.jam.util.SimpleListener;

/**
 * Allows treatment of overhangs to be set on a piece of DNA to be inserted into a vector.
 */
public class OverhangOption extends Options.Option<SequenceDocument, OverhangOptionPanel> {
    private final OverhangOptionPanel panel;
    private final SequenceDocument sequenceDocument;

    /**
     * @param sequenceDocument the DNA with overhangs to treat
     */
    public OverhangOption(SequenceDocument sequenceDocument) {
        // The untreated document is the initial value.
        super("overhangs", "", sequenceDocument);
        this.sequenceDocument = sequenceDocument;
        // Built eagerly, so the adjustment getters and setters work before any component is
        // requested.
        panel = new OverhangOptionPanel(sequenceDocument, this) ;
    }

    public SequenceDocument getDocument(String internalName) {
        return sequenceDocument;
    }

    protected void setDocumentOnPanel(OverhangOptionPanel overhangOptionPanel, SequenceDocument object) {
        // Not possible to change the document
    }

    protected OverhangOptionPanel getPanel() {
        return panel;
    }

    /**
     * true selects the panel's left (5') end.
     */
    public OverhangOptions getOverhangAdjustment(boolean isDestinationOverhang) {
        return panel.getOverhangAdjustment(isDestinationOverhang);
    }

    /**
     * Signed encoding: 0 leaves the overhang, a positive value fills in that many bases, and a
     * negative value blunts by its magnitude, so -2 blunts 2 bases.
     */
    public void setOverhangAdjustment(boolean isDestinationOverhang, int absoluteFillIn) {
        panel.setOverhangAdjustment(isDestinationOverhang, absoluteFillIn);
    }

    /**
     * The listener goes on the inner BothOverhangOptions, not on this Option, so it fires on edits
     * made to those options.
     */
    public void addChangeListener2(SimpleListener listener) {
        panel.getBothOverhangOptions().addChangeListener(listener);
    }

    @Override
    protected OverhangOptionPanel createComponent() {
        return getPanel();
    }

    @Override
    protected void setValueOnComponent(OverhangOptionPanel overhangOptionPanel, SequenceDocument o) {
        setDocumentOnPanel(overhangOptionPanel, o);
    }

    @Override
    public SequenceDocument getValueFromString(String s) {
        return getDocument(s);
    }
}
