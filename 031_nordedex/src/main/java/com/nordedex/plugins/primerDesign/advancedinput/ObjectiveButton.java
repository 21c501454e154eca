/*
 * Button that opens an OK/Cancel dialog around the given weights panel, titled "<name> Picking
 * Weights", e.g. "Primer Picking Weights". The dialog carries a Help button whose message is built
 * from the type word. Clicks reach the public actionPerformed through an inner listener.
 */
package com.nordedex.plugins.primerDesign.advancedinput;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GButton;
import com.nordedex.geneious.publicapi.components.GPanel;
import com.nordedex.geneious.publicapi.components.OptionsPanel;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractAction;
import javax.swing.JButton;

class ObjectiveButton extends JButton {
    private OptionsPanel objectiveInput;
    private final String label;
    private final String type;

    ObjectiveButton(String name, String type, OptionsPanel objectiveInput) {
        // The label must be set before setText, because buttonLabel() reads it; type plays no part
        // in the button text.
        label = name;
        setText(buttonLabel());
        this.type =type;
        this.objectiveInput = objectiveInput;
        setToolTipText("Change the weight of parameters used to decide which primers and DNA probes are best");
        // The button is not itself a listener; this anonymous one forwards each click to
        // actionPerformed below.
        addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                ObjectiveButton.this.actionPerformed(e);
            }
        });
    }

    private String buttonLabel() {
        return label + " Picking Weights";
    }

    /**
     * The dialog's owner is the clicked component. The Help button sits in a separate panel passed
     * along with the weights panel, and its message dialog is parented to the weights panel.
     */
    public void actionPerformed(ActionEvent e) {
        Dialogs.DialogOptions dialogOptions = new Dialogs.DialogOptions(Dialogs.OK_CANCEL,
                buttonLabel(), getParent(e), Dialogs.DialogIcon.NO_ICON);
        GButton helpButton = new GButton(new AbstractAction("Help") {
            public void actionPerformed(ActionEvent ae) {
                Dialogs.showMessageDialog(getMessage(), "Weights Help", objectiveInput,
                        Dialogs.DialogIcon.INFORMATION);
            }
        });
        GPanel optionsPanel = new GPanel();
        optionsPanel.add(helpButton);

        Dialogs.showDialog(dialogOptions, objectiveInput, optionsPanel);
    }

    /**
     * Owner is the event source when it is a Component, otherwise null.
     */
    private Component getParent(ActionEvent e) {
        Object source = e.getSource();
        return source instanceof Component ? (Component)source : null;
    }

    /**
     * Inserts the type word, e.g. "probe", so each weights dialog refers to its own kind of
     * sequence.
     */
    private String getMessage() {
        return "Use " + type + " picking weights to adjust the criteria by which the best " + type
        + " sequences are chosen.\n\nEach parameter (such as GC%) is assigned a penalty weight which "
                + "determines its importance relative to other options. A higher weight means candidate " + type
                + "s will be more heavily penalized for non-optimal values and therefore less likely "
                + "to be chosen.\n\nSome options have \"less than\" and \"greater than\" weights which are the penalty "
                + "weights used when the candidate " + type + " is less than or more than the optimal value "
                + "respectively. Other parameters can only vary in one direction so "
                + "only have one penalty weight option (such as hairpin score for which 0 is optimal).";
    }
}
