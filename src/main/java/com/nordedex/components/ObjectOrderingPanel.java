/*
 * Lets the user reorder a java.util.List by selecting a row and pressing Move Up or Move Down,
 * with optional Add, Edit and Remove buttons driven by callbacks. In the list constructors an
 * inner AbstractListModel reads the caller's list and changes it in place, firing change events so
 * the JList repaints. After each change or selection, updateButtonStates sets which buttons are
 * enabled. A third constructor wraps an ObjectOrderingComponent instead and forwards the move
 * buttons to it.
 */
package com.nordedex.components;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.List;

import javax.swing.AbstractListModel;
import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * A Component that lets you re-order a list.  Presents a JList of the contents
 * of the List you pass in, with buttons to move the selected item up and down.
 */
public class ObjectOrderingPanel extends JPanel
{
    /**
     * The caller's list, read and changed in place; the ObjectOrderingComponent constructor leaves
     * it null.
     */
    private List objects;
    private JList list;
    /**
     * The buttons are created with the panel and shared by all constructors; each constructor adds
     * only the ones it uses.
     */
    private JButton moveUp = new JButton("Move Up");
    private JButton moveDown = new JButton("Move Down");
    private JButton add = new JButton("Add");
    private JButton remove = new JButton("Remove");
    private JButton edit = new JButton("Edit");

    //<editor-fold defaultstate="collapsed" desc="Private Classes">
    private class OrderingPanelListModel extends AbstractListModel
    {

        /**
         * Repaints a single row after an add or edit callback reports that index, then resets the
         * button states.
         */
        public void itemChanged(int index)
        {
            fireContentsChanged(this, index, index);
            updateButtonStates();
        }

        public void refresh()
        {
            // Marks rows 0 to size-1 as changed; the Remove handler calls this after shortening
            // the list.
            fireContentsChanged(this, 0, objects.size() - 1);
            updateButtonStates();
        }

        public int getSize()
        {
            return objects.size();
        }

        public Object getElementAt(int i)
        {
            return objects.get(i);
        }

        /**
         * Swaps the selected item with the one below it and moves the selection along. For
         * example, with three items and row 1 selected, the item moves to row 2 and row 2 becomes
         * selected.
         */
        public void moveDown()
        {
            int index = list.getSelectedIndex();
            if(index >= getSize() - 1)
            {
                return;
            }
            Object value = objects.remove(index);
            objects.add(index + 1, value);
            list.setSelectionInterval(index + 1, index + 1);
            // Only the two swapped rows are repainted.
            fireContentsChanged(this, index, index + 1);
            updateButtonStates();
        }

        public void moveUp()
        {
            int index = list.getSelectedIndex();
            // Row 0 has nothing above it, and a selection of -1 (none) also stops here.
            if(index <= 0)
            {
                return;
            }
            Object value = objects.remove(index);
            objects.add(index - 1, value);
            // The selection follows the item, so repeated presses keep moving the same item. For
            // example, with row 2 of 3 selected, the item goes to row 1 and rows 1 to 2 repaint.
            list.setSelectionInterval(index - 1, index - 1);
            fireContentsChanged(this, index - 1, index);
            updateButtonStates();
        }


    }
//</editor-fold>
    //<editor-fold defaultstate="collapsed" desc="Model">
    private OrderingPanelListModel model;
    //</editor-fold>

    public ObjectOrderingPanel(List objects, int visibleRows)
    {
        // Passes no callbacks and no Remove flag, so only the two move buttons appear.
        this(objects, visibleRows, null, null, false);
    }

    public ObjectOrderingPanel(
            List objects,
            int visibleRows,
            final ObjectOrderingPanel$AddAction addAction,
            final ObjectOrderingPanel$EditAction editAction,
            boolean allowRemove)
    {
        super(new BorderLayout(5, 5));
        model = new OrderingPanelListModel();
        // Must be set before the JList is built on the model, because the model's getSize reads
        // this list.
        this.objects = objects;

        list = new JList(model);
        JScrollPane scrollpane = new JScrollPane(list);
        scrollpane.setPreferredSize(new Dimension(300, 100));
        scrollpane.setMinimumSize(new Dimension(0, 0));
        list.setVisibleRowCount(visibleRows);
        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // Row 0 starts selected, so with two or more items Move Down is enabled at once.
        list.setSelectionInterval(0, 0);
        add(scrollpane, BorderLayout.CENTER);
        JPanel buttonPanel = new JPanel();
        buttonPanel.setLayout(new GridBagLayout());

        list.addMouseListener(new MouseListener()
        {
            public void mouseClicked(MouseEvent e)
            {
                if(editAction != null)
                {
                    // A double-click runs the edit callback on the row that the first click
                    // selected, and a true result repaints that row.
                    if(e.getClickCount() == 2)
                    {
                        int selected = list.getSelectedIndex();
                        if(editAction.editItem(selected))
                        {
                            model.itemChanged(selected);
                        }
                    }
                }
            }

            public void mousePressed(MouseEvent e)
            {
            }

            public void mouseReleased(MouseEvent e)
            {
            }

            public void mouseEntered(MouseEvent e)
            {
            }

            public void mouseExited(MouseEvent e)
            {
            }
        });
        // REMAINDER puts each button on its own row, filling the width and anchored to the top.
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.insets = new Insets(2, 2, 2, 2);
        gbc.weightx = 1.0;
        gbc.weighty = 0.0;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.anchor = GridBagConstraints.NORTH;
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        // Add, Edit and Remove are shown only when their callback or flag is given, though their
        // listeners below are attached either way.
        if(addAction != null)
        {
            buttonPanel.add(add, gbc);
        }
        if(editAction != null)
        {
            buttonPanel.add(edit, gbc);
        }
        if(allowRemove)
        {
            buttonPanel.add(remove, gbc);
        }

        buttonPanel.add(moveUp, gbc);
        // Move Down comes last and takes all the spare height, which keeps the buttons stacked at
        // the top.
        gbc.weighty = 1.0;
        buttonPanel.add(moveDown, gbc);
        add(buttonPanel, BorderLayout.EAST);

        moveDown.addActionListener(new ActionListener()
                {
                    public void actionPerformed(ActionEvent e)
                    {
                        model.moveDown();
                    }
                });

        moveUp.addActionListener(new ActionListener()
                {
                    public void actionPerformed(ActionEvent e)
                    {
                        model.moveUp();
                    }
                });

        add.addActionListener(new ActionListener()
                {
                    public void actionPerformed(ActionEvent e)
                    {
                        int newindex = addAction.addItem();
                        // A negative result from the add callback repaints nothing.
                        if(newindex >= 0)
                        {
                            model.itemChanged(newindex);
                        }

                    }
                });

        edit.addActionListener(new ActionListener()
                {
                    public void actionPerformed(ActionEvent e)
                    {
                        int selected = list.getSelectedIndex();
                        if(editAction.editItem(selected))
                        {
                            model.itemChanged(selected);
                        }
                    }
                });

        remove.addActionListener(new ActionListener()
                {
                    public void actionPerformed(ActionEvent e)
                    {
                        int selected = list.getSelectedIndex();
                        // Removes the selected row from the caller's list, then repaints the whole
                        // model.
                        objects.remove(selected);
                        model.refresh();
                    }
                });

        list.getSelectionModel().addListSelectionListener(new ListSelectionListener()
        {
            public void valueChanged(ListSelectionEvent e)
            {
                updateButtonStates();
            }
        });
        // Sets the starting button states for the row 0 selection made above.
        updateButtonStates();

    }

    /**
     * A panel showing the given ordering component with Move Up and Move Down buttons that move its
     * selected item; there are no Add, Edit or Remove buttons.
     */
    public ObjectOrderingPanel(final ObjectOrderingComponent<?> orderingComponent)
    {
        // The list, model and objects fields stay null in this form; the selection and contents
        // belong to the ordering component.
        super(new BorderLayout(5, 5));
        java.awt.Component component = orderingComponent.getComponent();
        JScrollPane scrollPane = new JScrollPane(component);
        // The preferred width is the component's own width held between 300 and 500. For example,
        // 200 gives 300, 420 stays 420 and 800 gives 500.
        scrollPane.setPreferredSize(new Dimension(Math.min(500, Math.max(component.getPreferredSize().width, 300)), 100));
        scrollPane.setMinimumSize(new Dimension(0, 0));
        add(scrollPane, BorderLayout.CENTER);

        JPanel buttonPanel = new JPanel(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        c.insets = new Insets(2, 2, 2, 2);
        c.weightx = 1;
        c.weighty = 0;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.anchor = GridBagConstraints.NORTH;
        c.gridwidth = GridBagConstraints.REMAINDER;
        buttonPanel.add(moveUp, c);
        c.weighty = 1;
        buttonPanel.add(moveDown, c);
        add(buttonPanel, BorderLayout.EAST);

        moveUp.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                orderingComponent.moveSelectedItemUp();
            }
        });
        moveDown.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                orderingComponent.moveSelectedItemDown();
            }
        });
        org.virion.jam.util.SimpleListener stateUpdater = new org.virion.jam.util.SimpleListener()
        {
            public void objectChanged()
            {
                int selected = orderingComponent.getSelectedIndex();
                // For example, with item 0 of 4 selected only Move Down is enabled, and with
                // nothing selected (-1) both are off.
                moveDown.setEnabled(selected >= 0 && selected < orderingComponent.getItemCount() - 1);
                moveUp.setEnabled(selected > 0);
            }
        };
        orderingComponent.addContentsChangedListener(stateUpdater);
        // Runs once now so the buttons match the component before its first change event.
        stateUpdater.objectChanged();
    }

    private void updateButtonStates()
    {
        int selected = list.getSelectedIndex();
        moveDown.setEnabled(selected >= 0 && selected < objects.size() - 1);
        moveUp.setEnabled(selected > 0);
        // Remove and Edit are enabled whenever the list has any item, whether or not a row is
        // selected.
        remove.setEnabled(objects.size() > 0);
        edit.setEnabled(objects.size() > 0);
    }
}
