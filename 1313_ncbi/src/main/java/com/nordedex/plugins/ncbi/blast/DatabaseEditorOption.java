/*
 * An option edited through a single button. The button opens a database chooser and keeps the
 * user's chosen BLAST databases in a list of its own. The option's value defaults to the list from
 * createDefaultDatabases.
 */
package com.nordedex.plugins.ncbi.blast;

import com.nordedex.plugins.ncbi.blast.BlastDatabase;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.plugins.ncbi.blast.ncbiblast.NcbiBlastServices;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JButton;

public class DatabaseEditorOption extends Options.Option<List<BlastDatabase>, JButton> {
    /**
     * Starts as a copy of currentDatabases, so the caller's list is not changed. Each accepted
     * chooser result replaces it whole.
     */
    private List<BlastDatabase> databases;

    public DatabaseEditorOption(String name, String label, List<BlastDatabase> currentDatabases) {
        super(name, label, NcbiBlastServices.createDefaultDatabases());
        this.databases = new ArrayList<BlastDatabase>(currentDatabases);
    }

    public List<BlastDatabase> parseDatabases(String string) {
        // Values are not read from strings; the default value is returned instead
        return getDefaultValue();
    }

    protected void setButtonValue(JButton button, List<BlastDatabase> value) {
    }

    public String getDisplayedLabel() {
        return null;
    }

    /**
     * The chooser's parent window is looked up from the button's root pane at click time. A null
     * result, for example from a cancelled dialog, leaves the list unchanged.
     */
    private final JButton editButton = new JButton(new AbstractAction(getLabel()) {

        @Override
        public void actionPerformed(ActionEvent e) {

            List<BlastDatabase> result = DatabaseChooser.chooseDatabases(databases, (Window) editButton.getRootPane().getParent());
            if (result != null) {
                databases = result;
            }

        }
    });

    protected JButton getButton() {
        return editButton;
    }

    /**
     * Returns the live list held by this option, not a copy.
     */
    public List<BlastDatabase> getDatabases() {
        return databases;
    }

    @Override
    protected JButton createComponent() {
        // Every call returns the same button instance built when the option was created.
        return getButton();
    }

    @Override
    protected void setValueOnComponent(JButton component, List<BlastDatabase> value) {
        setButtonValue(component, value);
    }

    @Override
    public List<BlastDatabase> getValueFromString(String valueString) {
        return parseDatabases(valueString);
    }

}
