/*
 * Wraps a cut-site picture panel as an option whose value is always the empty string. The panel is
 * built once in the constructor and handed out as the component, so the fragment setters update
 * the displayed picture.
 */
package com.nordedex.plugins.cloning.insertoperation.insertoptions;

import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.Options;

public class CutSitePictureOption extends Options.Option<String, CutSitePicturePanel> {

    final CutSitePicturePanel panel;

    public CutSitePictureOption(String name, String label, boolean isMergeOperation, NucleotideSequenceDocument insertFragment) {
        super(name, label, "");
        panel = new CutSitePicturePanel(insertFragment, isMergeOperation);
    }

    @Override
    public String getValueFromString(String value) {
        // Any stored string is ignored; the value carries no state.
        return "";
    }

    @Override
    protected void setValueOnComponent(CutSitePicturePanel component, String value) { }

    @Override
    protected CutSitePicturePanel createComponent() {
        // Returns the same instance on every call, so later setter calls reach the panel on
        // screen.
        return panel;
    }

    public void setVectorFragment(NucleotideSequenceDocument vectorFragment) {
        panel.setVectorFragment(vectorFragment);
    }

    public void setInsertFragment(NucleotideSequenceDocument insertFragment) {
        panel.setInsertFragment(insertFragment);
    }
}
