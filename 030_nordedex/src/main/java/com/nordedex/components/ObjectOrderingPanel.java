/*
 * Shows a list of objects in a scroll pane with Move Up and Move Down buttons stacked on its
 * right, where each click is passed to the wrapped ObjectOrderingComponent to move its selected
 * item. Whenever that component reports a change through its contents-changed listener, the
 * buttons are re-enabled or disabled from the current selection and item count. Subclasses can put
 * extra buttons under the two built-in ones and read the selection through the protected
 * accessors.
 */
package com.nordedex.components;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import org.virion.jam.util.SimpleListener;

public class ObjectOrderingPanel<T> extends JPanel {
    public ObjectOrderingPanel(List<T> objects, int numberOfVisibleRows) {
        this(new ObjectOrderingList<T>(numberOfVisibleRows, objects));
    }

    public ObjectOrderingPanel(ObjectOrderingComponent<T> objectOrderingComponent) {
        super(new BorderLayout(5, 5));
        this.objectOrderingComponent = objectOrderingComponent;
        Component component = objectOrderingComponent.getComponent();
        // The scroll pane width is the component's preferred width clamped to 300..500, e.g. 120
        // becomes 300 and 800 becomes 500.
        int textWidth = Math.min(500, Math.max(component.getPreferredSize().width, 300));
        JScrollPane scrollPane = new JScrollPane(component);
        scrollPane.setPreferredSize(new Dimension(textWidth, 100));
        scrollPane.setMinimumSize(new Dimension(0, 0));
        add(scrollPane, BorderLayout.CENTER);
        JPanel buttonPanel = new JPanel();
        buttonPanel.setLayout(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        c.insets = new Insets(2, 2, 2, 2);
        c.weightx = 1;
        c.weighty = 0;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.anchor = GridBagConstraints.NORTH;
        // With REMAINDER each button gets its own row, so the buttons form a single column.
        c.gridwidth = GridBagConstraints.REMAINDER;

        buttonPanel.add(moveUp, c);
        // Only from the second button on does the row take the panel's spare height; with anchor
        // NORTH this keeps the buttons packed at the top.
        c.weighty = 1;
        buttonPanel.add(moveDown, c);
        this.buttonPanel = buttonPanel;
        // These constraints, still with weighty 1, are reused by addButtonToButtonPanel so added
        // buttons go below Move Down in the same column.
        this.buttonPanelConstraints = c;
        add(buttonPanel, BorderLayout.EAST);

        // The button fields are already set here because instance initializers run right after the
        // super call in this constructor.
        moveDown.addActionListener(new ActionListener() {
            public synchronized void actionPerformed(ActionEvent e) {
                ObjectOrderingPanel.this.objectOrderingComponent.moveSelectedItemDown();
            }
        });

        moveUp.addActionListener(new ActionListener() {
            public synchronized void actionPerformed(ActionEvent e) {
                objectOrderingComponent.moveSelectedItemUp();
            }
        });


        objectOrderingComponent.addContentsChangedListener(new SimpleListener() {
            public void objectChanged() {
                checkEnabled();
            }
        });

        // Set the buttons' enabled state to match the initial selection.
        checkEnabled();
    }

    private final JPanel buttonPanel;
    private final GridBagConstraints buttonPanelConstraints;

    private JButton moveUp = new JButton("Move Up");
    private JButton moveDown = new JButton("Move Down");

    private ObjectOrderingComponent<T> objectOrderingComponent;

    /**
     * With 4 items and index 3 selected, Move Down is off (3 < 3 fails) and Move Up is on; with no
     * selection (-1) both are off.
     */
    protected void checkEnabled(){
        int selectedIndex = objectOrderingComponent.getSelectedIndex();
        moveDown.setEnabled(selectedIndex >= 0 && selectedIndex < objectOrderingComponent.getItemCount() - 1);
        moveUp.setEnabled(selectedIndex > 0);
    }


    protected  boolean atLeastOneItem(){
        return objectOrderingComponent.getItemCount() > 0;
    }

    protected int getSelectedIndex(){
        return objectOrderingComponent.getSelectedIndex();
    }

    protected ObjectOrderingComponent<T> getObjectOrderingComponent() {
        return objectOrderingComponent;
    }

    /**
     * Uses the stored constraints, so the new button takes a new row at the bottom of the column.
     */
    protected void addButtonToButtonPanel(JButton button) {
        buttonPanel.add(button, buttonPanelConstraints);
    }
}
