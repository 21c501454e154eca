/*
 * Builds the one-row header above the unmapped-reads list: a select-all checkbox, an Actions
 * button and a filter field in GridBag columns 0, 1 and 2. All three reach the shared read list
 * only through MappingManager static calls. A MappingManager listener registered in the
 * constructor watches selection events. Once a selection change has settled, it shows or hides the
 * Actions button and sets the checkbox to unselected, indeterminate or selected. The add methods
 * assign the component fields, so they run before that listener is registered.
 */
package com.nordedex.plugins.cloningvalidation.mapping.containers;

import com.nordedex.geneious.publicapi.laf.UI;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;
import com.nordedex.plugins.cloningvalidation.CloningValidationTheme;
import com.nordedex.plugins.cloningvalidation.mapping.MappingManager;
import com.nordedex.plugins.cloningvalidation.mapping.ReadListPopupMenu;
import com.nordedex.plugins.cloningvalidation.mapping.ReadListUpdateEvent;
import com.nordedex.plugins.cloningvalidation.mapping.items.GroupedReadListItem;
import com.nordedex.plugins.cloningvalidation.mapping.list.ReadList;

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

/**
 * Adds the header which contains Actions button for read list and filtering component.
 */
public class UnmappedReadsHeaderPanel extends JPanel {
    /**
     * Label beside the checkbox while nothing is selected; setActionsButtonVisible replaces it
     * with null text whenever a selection exists.
     */
    private static final String HELPER_TEXT = "<html>&nbsp;<i>Select all</i></html>";

    private JButton actionsButton;
    private JTextField filterField;
    private JCheckBox checkBox;

    /**
     * Three-way state applied by setCheckBoxSelected; PARTIALLY_SELECTED is drawn through the
     * "JButton.selectedState" client property rather than the checkbox's selected flag.
     */
    public enum CheckBoxState {
        UNSELECTED,
        PARTIALLY_SELECTED,
        ALL_SELECTED
    }

    public UnmappedReadsHeaderPanel() {

        setLayout(new GridBagLayout());
        setBackground(CloningValidationTheme.getBackgroundColor());
        setBorder(new EmptyBorder(5, 0, 2, 0));

        addSelectAllButton();
        addActionsButton();
        addFilterTextBox();

        MappingManager.addListener(readListUpdateEvent -> {
            if (readListUpdateEvent.type == ReadListUpdateEvent.Type.SELECTION) {
                ReadList readList = MappingManager.getReadList();
                // Intermediate events fire while the selection model is still adjusting, for
                // example during a drag; these are skipped so the header updates once per finished
                // change.
                if (!readList.getSelectionModel().getValueIsAdjusting()) {
                    boolean hasSelection = readList.getSelectedRow() != -1;
                    boolean allSelected = readList.getSelectedRows().length == readList.getRowCount();

                    setActionsButtonVisible(hasSelection);
                    // With 5 rows and 2 selected, hasSelection is true and allSelected is false,
                    // giving PARTIALLY_SELECTED. With 0 rows, getSelectedRow is -1, so the result
                    // is UNSELECTED even though 0 equals 0.
                    setCheckBoxSelected(!hasSelection ? CheckBoxState.UNSELECTED : allSelected ? CheckBoxState.ALL_SELECTED : CheckBoxState.PARTIALLY_SELECTED);
                }
            }
        });
    }

    private void addSelectAllButton() {
        GridBagConstraints constraints = new GridBagConstraints();
        constraints.gridx = 0;
        constraints.anchor = GridBagConstraints.LINE_START;
        constraints.insets = new Insets(0, 8, 0, 0);

        checkBox = new JCheckBox(HELPER_TEXT);
        checkBox.setHorizontalTextPosition(SwingConstants.RIGHT);
        checkBox.setForeground(UI.General.getTextSecondaryColor());
        // While the indeterminate property is set, a click selects all rather than following
        // isSelected, so a partial selection is completed instead of cleared.
        checkBox.addActionListener(e -> {
            if (checkBox.getClientProperty("JButton.selectedState") != null) {
                MappingManager.selectAll(MappingManager.getReadList());
            } else {
                if (checkBox.isSelected()) {
                    MappingManager.selectAll(MappingManager.getReadList());
                } else {
                    MappingManager.unselectAll(MappingManager.getReadList());
                }
            }
        });

        add(checkBox, constraints);
    }

    private void addActionsButton() {
        GridBagConstraints constraints = new GridBagConstraints();
        constraints.gridx = 1;
        constraints.insets = new Insets(0, 5, 0, 5);
        constraints.anchor = GridBagConstraints.LINE_START;

        // Text sits left of the down-pointer icon; the button stays hidden until the selection
        // listener sees a selection.
        actionsButton = new JButton("Actions", StandardIcons.downPointer.getIcons().getIcon16());
        actionsButton.setHorizontalTextPosition(SwingConstants.LEFT);
        actionsButton.addActionListener(e -> {
            showActionsPopupMenu(actionsButton);
        });
        actionsButton.setBackground(UI.General.getCellSelectionBackgroundColor());
        actionsButton.setVisible(false);

        add(actionsButton, constraints);
    }

    private void showActionsPopupMenu(final JButton invoker) {
        // A new menu is built on every click, so groups, references and selection are read fresh.
        // Map Selected is enabled only when at least one reference exists.
        final boolean hasGroups = MappingManager.hasGroups(MappingManager.getReadList());
        final boolean hasReferences = !MappingManager.getReferences().isEmpty();
        ReadListPopupMenu contextMenu = new ReadListPopupMenu(MappingManager.getReadList(), hasGroups);
        contextMenu.addMapSelectedMenu(hasReferences)
                .addGroupSelectedItem(true);
        // Ungroup All only appears when every item is selected and at least one of them is grouped
        if (MappingManager.getReadList().getAllSelectedItems().size() == MappingManager.getReadList().getAllItems().size()
                && MappingManager.getReadList().getAllSelectedItems().stream().anyMatch(read -> read instanceof GroupedReadListItem)) {
            contextMenu.addUngroupAllItem(true);
        }

        contextMenu.addConvertToReferenceItem(true)
                .addSeparator()
                .addRemoveReadItem(true)
                .getPopupMenu();
        // The popup is anchored just below the button by adding the button's height to the y
        // offset.
        contextMenu.getPopupMenu().show(invoker, invoker.getX(), invoker.getY() + invoker.getHeight());
    }

    private void addFilterTextBox() {
        final GridBagConstraints constraints = new GridBagConstraints();
        constraints.gridx = 2;
        // weightx 1 gives this column all spare width, and LINE_END keeps the field against the
        // right edge.
        constraints.weightx = 1;
        constraints.insets = new Insets(0, 0, 0, 7);
        constraints.anchor = GridBagConstraints.LINE_END;

        filterField = new JTextField(12);
        // Placeholder text and leading icon are passed as client properties for the look and feel
        // to read.
        filterField.putClientProperty("JTextField.placeholderText", "Filter reads");
        filterField.putClientProperty("JTextField.leadingIcon", StandardIcons.filter.getIcons().getIcon16());

        // Every document change (typing, deleting, setText) re-filters at once with the full
        // current text; clearing the field passes an empty string.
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

            private void updateFilter() {
                String filterText = filterField.getText();
                MappingManager.filterReads(MappingManager.getReadList(), filterText);
            }
        });

        filterField.addKeyListener(new KeyAdapter() {
            public void keyPressed(KeyEvent e) {
                // When the field holds text, Escape clears it, which fires removeUpdate and
                // re-filters with empty text. Enter is consumed so the key has no further effect.
                if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
                    filterField.setText("");

                    e.consume();
                } else if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                    e.consume();
                }
            }
        });

        add(filterField, constraints);
    }

    private void setActionsButtonVisible(boolean visible) {
        actionsButton.setVisible(visible);
        checkBox.setText(visible ? null : HELPER_TEXT);
    }

    /**
     * UNSELECTED and ALL_SELECTED clear the indeterminate property before setting the flag.
     * PARTIALLY_SELECTED only sets the property and leaves the selected flag as it was. The
     * repaint makes the property change visible.
     */
    private void setCheckBoxSelected(CheckBoxState status) {
        if (status == CheckBoxState.UNSELECTED) {
            checkBox.putClientProperty("JButton.selectedState", null);
            checkBox.setSelected(false);
        } else if (status == CheckBoxState.PARTIALLY_SELECTED) {
            checkBox.putClientProperty("JButton.selectedState", "indeterminate");
        } else {
            checkBox.putClientProperty("JButton.selectedState", null);
            checkBox.setSelected(true);
        }
        checkBox.repaint();
    }
}
