/*
 * Builds the header row above the main read list: a tri-state select-all checkbox, an Actions
 * button that opens a read menu, and a text field that filters the list. All three act on the list
 * returned by MappingManager.getMainList(). A listener registered in the constructor keeps the
 * header in step with that list. A selection event sets the checkbox state and shows the Actions
 * button only while rows are selected, and every event hides the checkbox and filter when the list
 * has no items. The checkbox click handler reads the same tri-state client property that
 * setCheckBoxSelected writes.
 */
package com.nordedex.plugins.cloningvalidation.mapping.containers;

import com.nordedex.geneious.publicapi.laf.UI;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;
import com.nordedex.plugins.cloningvalidation.ColorPalette;
import com.nordedex.plugins.cloningvalidation.CloningSizes;
import com.nordedex.plugins.cloningvalidation.mapping.MappingManager;
import com.nordedex.plugins.cloningvalidation.mapping.ReadContextMenu;
import com.nordedex.plugins.cloningvalidation.mapping.ReadListUpdateEvent;
import com.nordedex.plugins.cloningvalidation.mapping.items.GroupedReadListItem;
import com.nordedex.plugins.cloningvalidation.mapping.list.ReadList;

import java.awt.Color;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

@SuppressWarnings({"FieldCanBeLocal", "InconsistentTextBlockIndent"})
public class UnmappedReadsHeaderPanel extends JPanel {
    // Checkbox label shown only while no rows are selected; the leading non-breaking space puts a
    // gap between the box and the text.
    private static final String HELPER_TEXT = """
        <html>&nbsp;<i>Select all</i></html>""";
    private JButton actionsButton;
    private JCheckBox checkBox;
    private JTextField filterField;

    public UnmappedReadsHeaderPanel() {
        setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
        setBackground(ColorPalette.getLightPanelBackground());
        setBorder(BorderFactory.createEmptyBorder(CloningSizes.getPadding(), CloningSizes.getPadding(), CloningSizes.getPadding(), CloningSizes.getPadding()));

        addSelectAllButton();
        addActionsButton();
        addFilterTextBox();

        // The same handler runs for every event type, so the empty-list check at the end is
        // refreshed even on updates that are not selections.
        MappingManager.addReadListListener(readListUpdateEvent -> {
            if (readListUpdateEvent.type == ReadListUpdateEvent.Type.SELECTION) {
                ReadList mainList = MappingManager.getMainList();
                // Skips intermediate events while a selection is still changing, such as during a
                // drag, so the header updates once the selection settles.
                if (!mainList.getSelectionModel().getValueIsAdjusting()) {
                    final boolean rowsAreSelected = mainList.getSelectedRow() != -1;
                    // Example: 4 of 4 rows selected gives ALL_SELECTED, 2 of 4 gives
                    // PARTIALLY_SELECTED, and a getSelectedRow() of -1 gives UNSELECTED whatever
                    // the row count.
                    final boolean allRowsSelected = mainList.getSelectedRows().length == mainList.getRowCount();

                    setActionsButtonVisible(rowsAreSelected);
                    setCheckBoxSelected(
                            rowsAreSelected ? (allRowsSelected ? CheckBoxState.ALL_SELECTED : CheckBoxState.PARTIALLY_SELECTED) : CheckBoxState.UNSELECTED);
                }
            }

            // Hides the checkbox and the filter when the list has no items; the Actions button is
            // left as it is here.
            boolean isListEmpty = MappingManager.getMainList().getAllItems().isEmpty();
            filterField.setVisible(!isListEmpty);
            checkBox.setVisible(!isListEmpty);
        });
    }

    private void addSelectAllButton() {
        checkBox = new JCheckBox(HELPER_TEXT);
        checkBox.setHorizontalTextPosition(SwingConstants.RIGHT);
        checkBox.setForeground(UI.General.getTextSecondaryColor());
        checkBox.setMargin(new Insets(0, 0, 0, 0));
        checkBox.addActionListener(e -> {
            // The click has already toggled isSelected by the time this runs. While the box shows
            // the indeterminate property, a click always selects all visible rows rather than
            // clearing them. For example, 3 of 5 selected becomes 5 of 5, and the resulting
            // selection event then sets ALL_SELECTED.
            if (checkBox.getClientProperty("JButton.selectedState") != null) {
                MappingManager.selectAllVisibleRows(MappingManager.getMainList());
                return;
            }

            // Otherwise the new checked state decides: checked selects all visible rows, and
            // unchecked clears the selection and refreshes the list.
            if (checkBox.isSelected()) {
                MappingManager.selectAllVisibleRows(MappingManager.getMainList());
            } else {
                MappingManager.resetSelectionAndRefresh(MappingManager.getMainList());
            }
        });
        add(Box.createHorizontalStrut(CloningSizes.getPadding()));
        add(checkBox);
    }

    // Starts hidden; setActionsButtonVisible shows it once a selection event reports selected
    // rows. The text sits to the left of the icon, and the colours come from the look and feel's
    // default-button keys.
    private void addActionsButton() {
        actionsButton = new JButton("Actions", IconUtilities.getIcons("expandedThickWhite16.png").getIcon16());
        actionsButton.setHorizontalTextPosition(SwingConstants.LEFT);
        actionsButton.addActionListener(event -> showActionsPopupMenu(actionsButton));
        actionsButton.setFont(actionsButton.getFont().deriveFont(Font.BOLD));
        actionsButton.setBackground((Color) UIManager.get("Button.default.background"));
        actionsButton.setForeground((Color) UIManager.get("Button.default.foreground"));
        actionsButton.setVisible(false);
        add(Box.createHorizontalStrut(5));
        add(actionsButton);
    }

    private void addFilterTextBox() {
        filterField = new JTextField(6);
        filterField.putClientProperty("JTextField.placeholderText", "Filter reads");
        filterField.putClientProperty("JTextField.leadingIcon", StandardIcons.filter.getIcons().getIcon16());

        // Each insert, removal or attribute change filters the main list again with the field's
        // whole current text, so typing filters once per keystroke.
        filterField.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                applyFilter();
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                applyFilter();
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
                applyFilter();
            }

            private void applyFilter() {
                String filterText = filterField.getText();
                MappingManager.filterList(MappingManager.getMainList(), filterText);
            }
        });

        filterField.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                // Escape empties the field, which fires removeUpdate and so filters again with
                // empty text. Enter is consumed and otherwise ignored.
                if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
                    filterField.setText("");
                    e.consume();
                } else if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                    e.consume();
                }
            }
        });

        add(Box.createHorizontalStrut(10));
        add(filterField);
        add(Box.createHorizontalStrut(CloningSizes.getPadding()));
    }

    // Builds a new menu on every click from the main list's current state and shows it positioned
    // by the button's location, offset down by the button's height.
    private void showActionsPopupMenu(JButton invoker) {
        boolean hasMultipleItemsInList = MappingManager.hasMultipleItems(MappingManager.getMainList());
        // The map-selected item is enabled when at least one reference list exists.
        boolean hasSelectedItems = !MappingManager.getReferenceLists().isEmpty();
        ReadContextMenu menu = new ReadContextMenu(MappingManager.getMainList(), hasMultipleItemsInList);
        menu.addMapSelectedToMenu(hasSelectedItems)
                .addSelectAllReadsItem(true);

        // Add Ungroup all item if every read is selected and at least one of them is a group item
        if (MappingManager.getMainList().getAllSelectedItems().size() == MappingManager.getMainList().getAllItems().size()
                && MappingManager.getMainList().getAllSelectedItems().stream().anyMatch(read -> read instanceof GroupedReadListItem)) {
            menu.addUngroupAllItem(true);
        }

        menu.addConvertToReferenceItem(true)
                .addSeparator()
                .addRemoveReadItem(true).getMenu();
        menu.getMenu().show(invoker, invoker.getX(), invoker.getY() + invoker.getHeight());
    }

    // While the Actions button is shown, the checkbox label is cleared; HELPER_TEXT comes back
    // when the button hides. The revalidate call lays the row out again for the changed sizes.
    private void setActionsButtonVisible(boolean visible) {
        actionsButton.setVisible(visible);
        checkBox.setText(visible ? null : HELPER_TEXT);
        revalidate();
    }

    private void setCheckBoxSelected(CheckBoxState state) {
        // UNSELECTED and ALL_SELECTED clear the indeterminate property and turn the check off or
        // on. PARTIALLY_SELECTED only sets the property and leaves isSelected as it was, so the
        // repaint at the end is needed to show a change made only to the property.
        if (state == CheckBoxState.UNSELECTED) {
            checkBox.putClientProperty("JButton.selectedState", null);
            checkBox.setSelected(false);
        } else if (state == CheckBoxState.PARTIALLY_SELECTED) {
            checkBox.putClientProperty("JButton.selectedState", "indeterminate");
        } else {
            checkBox.putClientProperty("JButton.selectedState", null);
            checkBox.setSelected(true);
        }

        checkBox.repaint();
    }

    // Header checkbox states, computed from the main list's selection in the constructor's
    // listener.
    public enum CheckBoxState {
        UNSELECTED, PARTIALLY_SELECTED, ALL_SELECTED
    }
}
