/*
 * Builds the header row above the unmapped read list: a tri-state select-all check box, an
 * "Actions" popup button and a filter field, placed left to right in one GridBag row. Each control
 * calls back into the owning AbstractReadListContainer to select, unselect, filter or act on
 * reads. The owner pushes its selection state back through setActionsButtonVisible and
 * setCheckBoxSelected, so the check box and button always reflect the list rather than their own
 * clicks.
 */
package com.nordedex.plugins.cloningvalidation.mapping.containers;

import com.nordedex.geneious.publicapi.laf.UI;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;
import com.nordedex.plugins.cloningvalidation.mapping.ReadListMenuBuilder;
import com.nordedex.plugins.cloningvalidation.mapping.items.GroupedReadListItem;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class UnmappedReadsHeaderPanel extends JPanel {

    /**
     * States the owner passes to setCheckBoxSelected; PARTIALLY_SELECTED is shown through a client
     * property, not through the check box's selected flag.
     */
    enum CheckBoxState {UNSELECTED, PARTIALLY_SELECTED, ALL_SELECTED}

    /**
     * HTML label shown beside the box only while the Actions button is hidden; the leading
     * non-breaking space separates it from the box.
     */
    private static final String HELPER_TEXT = "<html>&nbsp;<i>Select all</i></html>";

    /**
     * Receives every select, filter and menu action, and is queried for selected and total reads
     * when the Actions menu is built.
     */
    private final AbstractReadListContainer parentPanel;
    private JButton actionsButton;
    private JCheckBox checkBox;
    private JTextField filterField;

    public UnmappedReadsHeaderPanel(AbstractReadListContainer parentPanel) {
        this.parentPanel = parentPanel;
        setLayout(new GridBagLayout());
        setBackground(UnmappedReadsPanel.BACKGROUND_COLOR);
        setBorder(new EmptyBorder(5, 0, 2, 0));

        addSelectAllButton();
        addActionsButton();
        addFilterTextBox();
    }

    private void addSelectAllButton() {
        GridBagConstraints constraints = new GridBagConstraints();
        constraints.gridx = 0;
        constraints.anchor = GridBagConstraints.LINE_START;

        checkBox = new JCheckBox(HELPER_TEXT);
        checkBox.setHorizontalTextPosition(SwingConstants.RIGHT);
        checkBox.setForeground(UI.General.getTextSecondaryColor());
        checkBox.addActionListener(e -> {
            // The partial marker is tested before isSelected, so the flag the click just toggled
            // is ignored and any click on a partial box selects everything; the owner's selection
            // listener then calls setCheckBoxSelected(ALL_SELECTED), which clears the marker.
            if(checkBox.getClientProperty("JButton.selectedState") != null) { //Partially selected: clicking selects everything
                parentPanel.selectAll();
            }
            else if (checkBox.isSelected()) {
                parentPanel.selectAll();
            } else {
                parentPanel.unselectAll();
            }

        });

        add(checkBox, constraints);
    }

    private void addActionsButton() {
        GridBagConstraints constraints = new GridBagConstraints();
        constraints.gridx = 1;
        constraints.insets = new Insets(0, 5, 0, 5);
        constraints.anchor = GridBagConstraints.LINE_START;

        // Starts hidden and is shown only through setActionsButtonVisible once the owner reports a
        // selection.
        actionsButton = new JButton("Actions", StandardIcons.downPointer.getIcons().getIcon16());
        actionsButton.setHorizontalTextPosition(SwingConstants.LEFT);
        actionsButton.addActionListener(event -> showActionsPopupMenu(actionsButton));
        actionsButton.setBackground(UI.General.getCellSelectionBackgroundColor());
        actionsButton.setVisible(false);

        add(actionsButton, constraints);
    }

    private void showActionsPopupMenu(JButton invoker) {
        // The flag handed to the menu builder is true only when two or more reads are selected.
        boolean enabled = parentPanel.getSelectedReads().size() > 1;

        ReadListMenuBuilder menuBuilder = new ReadListMenuBuilder(parentPanel, enabled);

        menuBuilder
                .addMapSelectedMenu(true)
                .addGroupSelectedItem(true);

        // Ungroup all is offered only when every read in the list is selected and at least one of
        // them is a group.
        if(parentPanel.getSelectedReads().size() == parentPanel.getReads().size() &&
                parentPanel.getSelectedReads().stream().anyMatch(read -> read instanceof GroupedReadListItem)){
            menuBuilder.addUngroupAllItem(true);
        }

        menuBuilder
                .addSortAllItem(true)
                .addConvertReadsToReferencesItem(true)
                .addSeparator()
                .addRemoveReadsItem(true)
                .getPopupMenu();

        // Places the menu relative to the button, shifted down by its height so it opens beneath
        // it.
        menuBuilder.getPopupMenu().show(invoker, invoker.getX(), invoker.getY() + invoker.getHeight());
    }

    private void addFilterTextBox() {
        GridBagConstraints constraints = new GridBagConstraints();
        constraints.gridx = 2;
        // weightx 1 gives the filter field all spare width and LINE_END keeps it flush right, so
        // the check box and button stay packed at the left.
        constraints.weightx = 1;
        constraints.insets = new Insets(0, 0, 0, 0);
        constraints.anchor = GridBagConstraints.LINE_END;

        filterField = new JTextField(12);
        filterField.putClientProperty("JTextField.placeholderText", "Filter reads");
        filterField.putClientProperty("JTextField.leadingIcon", StandardIcons.filter.getIcons().getIcon16());

        filterField.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                updateFilter();
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                updateFilter();
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
                updateFilter();
            }

            // Re-filters with the whole current text on every edit, so the list narrows or widens
            // with each keystroke; clearing the field passes an empty string.
            private void updateFilter() {
                String text = filterField.getText();
                parentPanel.filter(text);
            }
        });

        filterField.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                if(e.getKeyCode() == KeyEvent.VK_ESCAPE) {
                    // Setting empty text fires removeUpdate, which re-filters with an empty string
                    // and so shows all reads again.
                    filterField.setText("");
                    e.consume();
                }
                else if(e.getKeyCode() == KeyEvent.VK_ENTER) {
                    // Enter is consumed so it goes no further than the field; filtering already
                    // happens as the user types.
                    e.consume();
                }
            }
        });

        add(filterField, constraints);
    }

    public void setActionsButtonVisible(boolean visible) {
        actionsButton.setVisible(visible);
        // Helper text and Actions button alternate: null text leaves only the box while the button
        // is shown.
        checkBox.setText(visible ? null : HELPER_TEXT);
    }

    public void setCheckBoxSelected(CheckBoxState state) {
        if(state == CheckBoxState.UNSELECTED) {
            // The marker must be cleared here too, otherwise the click handler would still treat
            // the box as partial and select everything on the next click.
            checkBox.putClientProperty("JButton.selectedState", null);
            checkBox.setSelected(false);
        } else if(state == CheckBoxState.PARTIALLY_SELECTED) {
            // isSelected is left unchanged; only the property marks the partial look, which is why
            // the click handler checks the property first.
            checkBox.putClientProperty("JButton.selectedState", "indeterminate");
        } else {
            checkBox.putClientProperty("JButton.selectedState", null);
            checkBox.setSelected(true);
        }
        // Forces a redraw so the new client property value is shown.
        checkBox.repaint();
    }
}
