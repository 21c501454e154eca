/*
 * Wraps CutSitePicturePanel as a plugin option whose string value is always empty, so it only
 * shows a preview and stores nothing. The insert and vector fragments are cached here. The setters
 * forward them to the panel only after createComponent has built it, and buildPanel applies a
 * vector that was set before the panel existed.
 */
package com.nordedex.plugins.cloning.insertoperation.insertoptions;

import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.Options;

public class CutSitePictureOption extends Options.Option<String, CutSitePicturePanel> {

    /**
     * Stays null until buildPanel runs; both setters check it before forwarding.
     */
    CutSitePicturePanel panel;

    private NucleotideSequenceDocument vectorFragment;

    private NucleotideSequenceDocument insertFragment;

    private boolean insertOnly;

    public CutSitePictureOption(String name, String label, boolean insertOnly,
                                NucleotideSequenceDocument insertFragment) {
        super(name, label, "");
        this.insertOnly = insertOnly;
        this.insertFragment = insertFragment;
    }

    /**
     * Every value maps to "", and getValueFromString also goes through here, so the option never
     * holds a value.
     */
    public String toValueString(String aValue) {
        return "";
    }

    protected void applyValueToPanel(CutSitePicturePanel guiPanel, String labelVisibility) {
    }

    protected CutSitePicturePanel buildPanel() {
        panel = new CutSitePicturePanel(insertFragment, insertOnly);
        if(vectorFragment != null) {
            panel.setVectorFragment(vectorFragment);
        }
        return panel;
    }

    public void setVectorFragment(NucleotideSequenceDocument vectorFragment) {
        this.vectorFragment = vectorFragment;
        if(panel != null) {
            panel.setVectorFragment(vectorFragment);
        }
    }

    public void setInsertFragment(NucleotideSequenceDocument insertFragment) {
        this.insertFragment = insertFragment;
        if(panel != null) {
            panel.setInsertFragment(insertFragment);
        }
    }

    @Override
    protected CutSitePicturePanel createComponent() {
        return buildPanel();
    }

    @Override
    protected void setValueOnComponent(CutSitePicturePanel component, String value) {
        applyValueToPanel(component, value);
    }

    @Override
    public String getValueFromString(String valueString) {
        return toValueString(valueString);
    }
}
