/*
 * Backs the Choose button in SendFeedbackOptions: the value is a File array that starts empty and
 * is replaced each time the user confirms the multi-file chooser. getValueFromString always yields
 * an empty array, so a selection is never restored from a string. setValueOnComponent does
 * nothing, so the button label never reflects the choice.
 */
package com.nordedex.plugins.feedback;

import com.nordedex.geneious.publicapi.components.GButton;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.utilities.FileUtils;

import java.awt.event.ActionEvent;
import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JButton;

/**
 * A custom option that allows the user to choose multiple files
 */
class MultipleFileSelectionOption extends Options.Option<File[], JButton> {
    protected MultipleFileSelectionOption(String name, String label) {
        super(name, label, new File[0]);
    }

    public File[] getValueFromString(String s) {
        return new File[0];
    }

    protected void setValueOnComponent(JButton component, File[] value) {
        // The button keeps its label whatever files are chosen
    }

    @SuppressWarnings({"unchecked"})
    protected JButton createComponent() {
        return new GButton(new AbstractAction(getLabel()){
            public void actionPerformed(ActionEvent e) {
                FileUtils.UserSelectedFiles chosenFiles = FileUtils.promptForLoadFile(
                        Collections.emptyList(),
                        0,
                        true, true,
                        FileUtils.FileSelectionType.FILES_ONLY,
                        "Select file(s) to attach", "Attach"
                );
                // A cancelled chooser returns null, and the previous selection is kept.
                if(chosenFiles == null) {
                    return;
                }
                setValue(chosenFiles.getFiles());
            }
        }) ;
    }

    List<File> getSelectedFiles(){
        // The list is read-only, so callers that need to add files must copy it, as
        // getAttachedFiles does.
        return Collections.unmodifiableList(Arrays.asList(getValue()));
    }
}
