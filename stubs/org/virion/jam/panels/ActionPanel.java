// Stand-in for org.virion.jam.panels.ActionPanel (JAM Swing toolkit; not served by any registry).
package org.virion.jam.panels;

import java.awt.FlowLayout;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JPanel;

/**
 * A small bar of three buttons under a list or tree: add, remove and an action (popup) button.
 * Each button runs the action set for it.
 */
public class ActionPanel extends JPanel {
    private final JButton addButton = new JButton("+");
    private final JButton removeButton = new JButton("-");
    private final JButton actionButton = new JButton("*");

    public ActionPanel() {
        super(new FlowLayout(FlowLayout.LEFT, 0, 0));
        add(addButton);
        add(removeButton);
        add(actionButton);
    }

    public void setAddAction(Action action) {
        setButtonAction(addButton, action, "+");
    }

    public void setRemoveAction(Action action) {
        setButtonAction(removeButton, action, "-");
    }

    public void setActionAction(Action action) {
        setButtonAction(actionButton, action, "*");
    }

    public void setAddToolTipText(String text) {
        addButton.setToolTipText(text);
    }

    public void setRemoveToolTipText(String text) {
        removeButton.setToolTipText(text);
    }

    /**
     * The button takes the action's enabled state and tool tip, but keeps its own short label.
     */
    private static void setButtonAction(JButton button, Action action, String label) {
        button.setAction(action);
        button.setText(label);
    }
}
