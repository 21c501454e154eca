/*
 * Save action that stores the viewer's current state script in a hidden document field. Any script
 * written through the ScriptWriter enables it. Saving reads Jmol's state, strips inline model data
 * and frame lines, appends a model line, stores the result, saves the document and disables the
 * action. setDocument must be called before actionPerformed or getSavedState, since both
 * dereference document.
 */
package com.nordedex.plugins.jmol.actions;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;
import com.nordedex.plugins.jmol.ScriptWriter;

import java.awt.event.ActionEvent;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;

import org.jmol.api.JmolViewer;

class SaveAction extends GeneiousAction {
    /**
     * Static, so one field definition with the code 'state' is used for every document.
     */
    private static final DocumentField stateField = DocumentField.createStringField("State", "current appearance of this molecule", "state");
    private final JmolViewer viewer;
    private AnnotatedPluginDocument document;

    SaveAction(ScriptWriter writer, JmolViewer viewer) {
        super(new GeneiousActionOptions("Save", "Save the current appearance of this molecule", StandardIcons.save.getIcons()).setProOnly(true));
        this.viewer = viewer;

        // Every write, including a restore, marks the view as changed. Callers that know the view
        // now matches the document disable the action afterward.
        writer.addListener(new ScriptWriter.ScriptWriteListener() {
            public void scriptWritten(String script) {
                setEnabled(true);
            }
        });
    }

    void setDocument(AnnotatedPluginDocument document) {
        this.document = document;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        document.setHiddenFieldValue(stateField, getStateFromViewer());
        document.saveDocument();
        setEnabled(false);
    }

    private String getStateFromViewer() {
        return getActualStateSection(viewer.getStateInfo());
    }

    String getSavedState() {
        Object fieldValue = document.getFieldValue(stateField);
        // A missing field becomes the empty string, which ResetMenu treats as nothing saved.
        return fieldValue == null ? "" : (String)fieldValue;
    }

    // Keeps the state script but skips inline model data blocks and frame lines
    private String getActualStateSection(String stateInfo) {
        BufferedReader reader = new BufferedReader(new StringReader(stateInfo));
        // In state 0 lines are copied; in state 1 lines inside an inline data block are skipped
        // until the end marker appears.
        int state = 0;
        StringBuilder result = new StringBuilder();
        try {
            String line = reader.readLine();
            while(line != null) {
                if(state == 0) {
                    // Example: a 'data "model inline"' line, its atom lines and the 'end "model
                    // inline"' line are all dropped; the end line is dropped too because state 1
                    // never appends.
                    if(line.trim().startsWith("data ")) {
                        state = 1;
                    } else if(!line.startsWith("frame ")) {
                        result.append(line).append("\n");
                    }
                } else if(line.contains("end \"model inline\"")) {
                    state = 0;
                }
                line = reader.readLine();
            }
        } catch (IOException e) {

        }
        return result.toString() + getModelScript();
    }

    private String getModelScript() {
        // getDisplayModelIndex is zero-based while the written line is one-based, so index 0
        // writes 'Model 1'.
        return "Model " + (viewer.getDisplayModelIndex()+1) + "\n";
    }
}
