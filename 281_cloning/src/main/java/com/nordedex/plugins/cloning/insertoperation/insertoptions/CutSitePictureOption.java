/*
 * A custom option that only displays a cut-site picture panel; its value is always the empty
 * string. The insert and vector fragments are kept in fields so that a panel created later starts
 * with them, and the setters also forward them to a panel that already exists.
 */
package com.nordedex.plugins.cloning.insertoperation.insertoptions;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.Options;

import javax.swing.JComponent;

public class CutSitePictureOption extends Options.Option<String, CutSitePicturePanel> {
    /**
     * Null until createPanel runs, which is why both setters check it before forwarding.
     */
    CutSitePicturePanel panel;
    private SequenceDocument vectorFragment;
    private SequenceDocument insertFragment;
    private boolean insertOnly;

    public CutSitePictureOption(String name, String label, boolean insertOnly, SequenceDocument insertFragment) {
        super(name, label, "");
        this.insertOnly = insertOnly;
        this.insertFragment = insertFragment;
    }

    /**
     * Any stored string parses to "", so saved settings never change what the picture shows.
     */
    public String parseValue(String value) {
        return "";
    }

    /**
     * Nothing is applied here because the picture comes from the fragments, not from the option's
     * value.
     */
    protected void setPanelValue(CutSitePicturePanel panel, String value) {
        
    }

    protected CutSitePicturePanel createPanel() {
        panel = new CutSitePicturePanel(insertFragment, insertOnly);
        // Applies a vector fragment that was set before the panel existed.
        if (vectorFragment != null) {
            panel.setVectorFragment(vectorFragment);
        }
        return panel;
    }

    public void setVectorFragment(SequenceDocument vector) {
        this.vectorFragment = vector;
        if (panel != null) {
            panel.setVectorFragment(vector);
        }
    }

    public void setInsertFragment(SequenceDocument insert) {
        this.insertFragment = insert;
        if (panel != null) {
            panel.setInsertFragment(insert);
        }
    }

    protected JComponent createComponent() {
        return createPanel();
    }

    protected void setValueOnComponent(JComponent component, Object value) {
        setPanelValue((CutSitePicturePanel)component, (String)value);
    }

    public Object getValueFromString(String stringValue) {
        return parseValue(stringValue);
    }
}
