/*
 * A button labelled "<type> Picking Weights" that opens the given Options in a dialog. Before the
 * dialog is shown, each option's current value is recorded by name. If the dialog does not report
 * confirmation, those values are written back, so cancelling undoes edits made in the dialog.
 */
package com.nordedex.plugins.primerDesign;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.plugin.Options;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JComponent;

class ObjectiveButton extends JButton {
    private final Options objectiveInput;
    private final String label;

    public ObjectiveButton(String type, Options objectiveInput) {
        label = type;
        // label must be set before this line because buttonLabel builds the text from it.
        setText(buttonLabel());
        this.objectiveInput = objectiveInput;
        setToolTipText("Change the weight of parameters used to decide which primers and DNA probes are best");
        // The listener delegates to the protected actionPerformed below, which a subclass can
        // override.
        addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                ObjectiveButton.this.actionPerformed(e);
            }
        });
    }

    private String buttonLabel() {
        return label + " Picking Weights";
    }

    protected void actionPerformed(ActionEvent e) {
        // The values are keyed by option name, so two options with the same name would keep only
        // the last value.
        Map<String, Object> backup = new HashMap<String, Object>();
        for (Options.Option option : objectiveInput.getOptions()) {
            backup.put(option.getName(), option.getValue());
        }
        // A false return from the dialog is treated as a cancel.
        boolean wasCancelled = !Dialogs.showOptionsDialog(objectiveInput, buttonLabel(), false, getParent(e));
        if(wasCancelled) { //restore backup
            for (Map.Entry<String, Object> entry : backup.entrySet()) {
                Options.Option option = objectiveInput.getOption(entry.getKey());
                // A recorded name that no longer resolves to an option is skipped.
                if(option != null) {
                    option.setValue(entry.getValue());
                }
            }
        }
    }

    /**
     * The event source becomes the dialog's parent, or null if the source is not a JComponent.
     */
    private JComponent getParent(ActionEvent e) {
        Object source = e.getSource();
        if(source instanceof JComponent) {
            return (JComponent)source;
        }
        return null;
    }

}
