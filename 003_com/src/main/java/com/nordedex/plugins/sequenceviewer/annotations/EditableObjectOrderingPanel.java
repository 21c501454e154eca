/*
 * Extends the ordering panel with Add, Edit and Remove buttons and with double-click editing. The
 * panel never changes the items itself. The caller-supplied InsertionIndexSource, EditValidator
 * and RemoveValidator are consulted for each action, so any change to the items must happen inside
 * those callbacks. Afterwards the panel tells the list model that the whole list or one item
 * changed. The Edit and Remove enabled states are recomputed whenever the list selection changes.
 */
package com.nordedex.plugins.sequenceviewer.annotations;

import com.nordedex.components.ObjectOrderingList;
import com.nordedex.components.ObjectOrderingPanel;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.List;

import javax.swing.JButton;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.virion.jam.util.SimpleListener;
import org.virion.jam.util.SimpleListenerManager;

class EditableObjectOrderingPanel<T> extends ObjectOrderingPanel {
    public interface RemoveValidator {
        public boolean canRemove(int index);
    }
    public static interface InsertionIndexSource {
        public int insertionIndex();
    }

    public static interface EditValidator {
        public boolean canEdit(int index);
    }

    /**
     * A list component that turns a double-click into an item-changed notification and relays
     * Swing selection changes to its own listener manager.
     */
    private static class EditableOrderingList<T> extends ObjectOrderingList<T> {
        private final SimpleListenerManager selectionListeners = new SimpleListenerManager();
        public EditableOrderingList(final int initialIndex, List<T> items, final EditValidator editValidator) {
            super(initialIndex, items);
            getComponent().addMouseListener(new MouseListener() {
                public void mouseClicked(MouseEvent e) {
                    if(e.getClickCount()==2) {
                        int index = getSelectedIndex();
                        // The double-click path checks that the selected index is in range before
                        // asking the validator, so a click with no selection does nothing.
                        if(index >= 0 && index < getItemCount() && editValidator.canEdit(index)) {
                            notifyItemChanged(index);
                        }
                    }
                }

                public void mousePressed(MouseEvent e) {

                }

                public void mouseReleased(MouseEvent e) {

                }

                public void mouseEntered(MouseEvent e) {

                }

                public void mouseExited(MouseEvent e) {

                }
            });

            getComponent().getSelectionModel().addListSelectionListener(new ListSelectionListener() {
                public void valueChanged(ListSelectionEvent e) {
                    selectionListeners.fire();
                }
            });
        }

        public void notifyModelChanged() {
            ((OrderingPanelListModel)getComponent().getModel()).modelChanged();
        }

        public void notifyItemChanged(int index) {
            ((OrderingPanelListModel)getComponent().getModel()).objectChanged(index);
        }
    }

    private JButton add = new JButton("Add");
    private JButton remove = new JButton("Remove");
    private JButton edit = new JButton("Edit");

    public EditableObjectOrderingPanel(List<T> items, int initialIndex, final InsertionIndexSource defaultInsertIndex, final EditValidator editValidator, final RemoveValidator removeValidator) {
        super(new EditableOrderingList<T>(initialIndex, items, editValidator));
        addButtonToButtonPanel(add);
        addButtonToButtonPanel(edit);
        addButtonToButtonPanel(remove);
        add.addActionListener(new ActionListener() {
            public synchronized void actionPerformed(ActionEvent e) {
                // insertionIndex() is called on every press. A result of zero or more refreshes
                // the whole model; a negative result leaves the list untouched.
                if(defaultInsertIndex.insertionIndex() >= 0) {
                    ((EditableOrderingList)getObjectOrderingComponent()).notifyModelChanged();
                }
            }
        });

        edit.addActionListener(new ActionListener() {
            public synchronized void actionPerformed(ActionEvent e) {
                // Unlike the double-click path, the index is not range-checked here, so canEdit
                // could receive -1; the button is disabled whenever nothing is selected.
                int index = getSelectedIndex();
                if(editValidator.canEdit(index)) {
                    itemChanged(index);
                }
            }
        });

        remove.addActionListener(new ActionListener() {
            public synchronized void actionPerformed(ActionEvent e) {
                int index = getSelectedIndex();
                // After a permitted removal the whole model is refreshed, since the item count and
                // positions may have changed.
                if(removeValidator.canRemove(index)) {
                    ((EditableOrderingList)getObjectOrderingComponent()).notifyModelChanged();
                }
            }
        });
        // Keeps the Edit and Remove enabled states in step with the selection.
        getObjectOrderingComponent().addSelectionListener(new SimpleListener() {
            public void objectChanged() {
                checkEnabled();
            }
        });
        checkEnabled();
    }

    protected void itemChanged(int index) {
        ((EditableOrderingList)getObjectOrderingComponent()).notifyItemChanged(index);
    }

    protected void checkEnabled() {
        super.checkEnabled();
        // The buttons are null if this runs while the superclass constructor is still executing,
        // because field initialisers run only after super() returns; the guard skips the button
        // updates in that case.
        if(remove != null) {
            // Edit and Remove each need a non-empty list and a selected row.
            remove.setEnabled(atLeastOneItem() && getObjectOrderingComponent().getSelectedIndex() != -1);
            edit.setEnabled(atLeastOneItem() && getObjectOrderingComponent().getSelectedIndex() != -1);

        }
    }
}
