/*
 * Table row item that groups several read items under an editable name. The group owns an inner
 * ReadList built from the given items, and its panel stacks a title row (check box, name field,
 * actions button) above that list. The check box, name field and button are transient and are
 * created only by createPanel, which ReadListItem.getPanel calls lazily. The table renderer and
 * editor methods call getPanel before touching the check box, and the actions button opens a popup
 * whose entries depend on the inner list's selection and on MappingManager's mapped lists. Reads,
 * sorting and highlight clearing are all delegated to the inner items.
 */
package com.nordedex.plugins.cloningvalidation.mapping.items;

import com.nordedex.geneious.publicapi.utilities.StandardIcons;
import com.nordedex.plugins.cloningvalidation.CloningValidationTheme;
import com.nordedex.plugins.cloningvalidation.mapping.MappingManager;
import com.nordedex.plugins.cloningvalidation.mapping.ReadListPopupMenu;
import com.nordedex.plugins.cloningvalidation.mapping.automatic.Pattern;
import com.nordedex.plugins.cloningvalidation.mapping.list.ReadList;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.io.Serializable;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class GroupedReadListItem extends ReadListItem implements Serializable {

    private final ReadList readList;
    /**
     * Kept in step with the name field's text by a document listener, so getName returns the
     * latest edit.
     */
    private String groupName;

    // Do not initialise these here as this object gets serialised.
    // These are initialized lazily when getTableCellRendererComponent and getTableCellEditorComponent are called.
    private transient JCheckBox checkBox;
    private transient EditIconTextField nameField;
    private transient JButton groupActionsButton;

    public GroupedReadListItem(List<ReadListItem> readList, String groupName, ReadList parentContainer) {
        // readList must be assigned before setParentContainer, because the overridden
        // setParentContainer iterates its items.
        this.readList = new ReadList(readList);
        this.groupName = groupName;
        setParentContainer(parentContainer);
        // Registers this group with its own inner list through setReadListItemToRemoveOnEmpty.
        this.readList.setReadListItemToRemoveOnEmpty(this);
    }

    @Override
    public Pattern getNamePattern() {
        // Takes the pattern of the first inner item, so the group must contain at least one item.
        return this.readList.getReadItemAt(0).getNamePattern();
    }

    @Override
    public void highlightParts(List<Integer> indices, String colour) {
        throw new UnsupportedOperationException("Cannot highlight a group");
    }

    @Override
    public void highlightMatches(List<String> matches, String colour) {
        throw new UnsupportedOperationException("Cannot highlight a group");
    }

    @Override
    public void clearHighlight() {
        // The cast in getIndividualReadItems means this assumes every inner item is a
        // SingleReadListItem.
        for (SingleReadListItem item : getIndividualReadItems()) {
            item.clearHighlight();
        }
    }

    public void addRead(ReadInfo newItem) {
        // Wraps the read in a new single item and then refreshes the inner list's panel so the
        // added row is shown.
        readList.addReadItem(new SingleReadListItem(newItem));
        readList.updatePanel();
    }

    @Override
    public JPanel createPanel() {
        // Layout: the title row goes at the top and the inner ReadList fills the centre, so the
        // group's reads appear inside the group's border.
        JPanel containerPanel = new JPanel(new BorderLayout());
        containerPanel.setBorder(ItemBorders.normalGroupBorder);
        containerPanel.setOpaque(false);
        JPanel titleBox = new JPanel(new GridBagLayout());
        titleBox.setOpaque(false);
        addCheckBox(titleBox);
        addGroupNameTextField(titleBox);
        addGroupActionsButton(titleBox);
        containerPanel.add(titleBox, BorderLayout.NORTH);
        containerPanel.add(readList, BorderLayout.CENTER);
        return containerPanel;
    }

    private void addCheckBox(JPanel titleBox) {
        checkBox = new JCheckBox();
        // Remove the check box's own mouse listeners so mouse events reach the parent table
        for (MouseListener mouseListener : checkBox.getMouseListeners()) {
            checkBox.removeMouseListener(mouseListener);
        }
        for (MouseMotionListener listener : checkBox.getMouseMotionListeners()) {
            checkBox.removeMouseMotionListener(listener);
        }
        GridBagConstraints gbc_checkBox = new GridBagConstraints();
        gbc_checkBox.gridx = 0;
        gbc_checkBox.weightx = 0;
        gbc_checkBox.weighty = 1;
        gbc_checkBox.anchor = GridBagConstraints.LINE_START;
        gbc_checkBox.insets = new Insets(5, 10, 5, 2);
        gbc_checkBox.fill = GridBagConstraints.VERTICAL;
        // Grid column 0 of the title row: column 1 holds the name field and column 2 holds the
        // actions button.
        titleBox.add(checkBox, gbc_checkBox);
    }

    private void addGroupActionsButton(JPanel titleBox) {
        groupActionsButton = new JButton(StandardIcons.dots.getIcons().getIcon16());
        groupActionsButton.addActionListener(e -> showGroupActionsMenu(groupActionsButton));
        groupActionsButton.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
        groupActionsButton.setOpaque(false);
        groupActionsButton.setContentAreaFilled(false);
        GridBagConstraints gbc_groupActionsButton = new GridBagConstraints();
        gbc_groupActionsButton.gridx = 2;
        // With weightx 1 and LINE_END anchoring, the button is pushed to the right edge of the
        // title row.
        gbc_groupActionsButton.weightx = 1;
        gbc_groupActionsButton.weighty = 1;
        gbc_groupActionsButton.anchor = GridBagConstraints.LINE_END;
        gbc_groupActionsButton.fill = GridBagConstraints.NONE;
        gbc_groupActionsButton.insets = new Insets(2, 5, 2, 5);
        titleBox.add(groupActionsButton, gbc_groupActionsButton);
    }

    public void setNormalGroupBorder() {
        // These three border setters call getPanel, so each builds the panel if it does not exist
        // yet; all three borders have equal insets, so switching does not shift the layout.
        this.getPanel().setBorder(ItemBorders.normalGroupBorder);
    }

    public void setDropOnTargetBorder() {
        this.getPanel().setBorder(ItemBorders.dropOnTargetBorder);
    }

    public void setDropAboveTargetBorder() {
        this.getPanel().setBorder(ItemBorders.dropAboveTargetBorder);
    }

    private void addGroupNameTextField(JPanel titleBox) {
        nameField = new EditIconTextField(CloningValidationTheme.getEditBackgroundColor(), groupName);
        nameField.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                // Each of the three callbacks copies the whole text, covering inserts, removals
                // and attribute changes alike.
                groupName = nameField.getText();
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                groupName = nameField.getText();
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
                groupName = nameField.getText();
            }
        });
        nameField.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                // Enter ends the table edit through MappingManager.stopEditing, and consuming the
                // event keeps other listeners from also handling the key.
                if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                    MappingManager.stopEditing(getParentPanel());
                    e.consume();
                }
            }
        });
        nameField.setEditable(true);
        nameField.setOpaque(false);
        nameField.setBackground(CloningValidationTheme.getEditBackgroundColor());
        nameField.setFont(nameField.getFont().deriveFont(Font.BOLD));
        // This border is set while the edit-icon flag is still off, so the field reserves room on
        // the right for its icon.
        nameField.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        GridBagConstraints gbc_nameField = new GridBagConstraints();
        gbc_nameField.gridx = 1;
        gbc_nameField.weightx = 1;
        gbc_nameField.weighty = 1;
        gbc_nameField.anchor = GridBagConstraints.LINE_START;
        gbc_nameField.insets = new Insets(5, 10, 5, 10);
        gbc_nameField.fill = GridBagConstraints.VERTICAL;
        titleBox.add(nameField, gbc_nameField);
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, boolean reorderMode, int rowIndex, int vColIndex) {
        JPanel panel = getPanel();
        // Mirrors the table's row selection into the check box, which isSelected then reports; the
        // edit icon is drawn only while reorderMode is true.
        checkBox.setSelected(isSelected);
        nameField.toggle(reorderMode);
        return panel;
    }

    @Override
    public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int rowIndex, int vColIndex) {
        // Unlike the renderer, this leaves the name field's icon flag unchanged.
        JPanel panel = getPanel();
        checkBox.setSelected(isSelected);
        return panel;
    }

    @Override
    public void setParentContainer(ReadList newParentPanel) {
        // Inner items get the same parent as the group, the outer ReadList, not the group's own
        // inner list.
        super.setParentContainer(newParentPanel);
        for (ReadListItem item : readList.getAllItems()) {
            item.setParentContainer(newParentPanel);
        }
    }

    private void showGroupActionsMenu(JButton groupOptionsButton) {
        // The boolean marks whether more than one inner row is selected.
        ReadListPopupMenu popup = new ReadListPopupMenu(getParentPanel(), readList.getSelectedRows().length > 1);

        // True only when at least one inner row is selected; the items menu is added only in that
        // case.
        boolean itemsInReadList = readList.getSelectedRows().length > 0;
        // The select entry is enabled only if some inner rows are still unselected.
        boolean allRowsSelected = readList.getSelectedRows().length == readList.getModel().getRowCount();

        // Mapping entries are enabled only when MappingManager holds at least one mapped read
        // list.
        boolean referencesExist = !MappingManager.getMappedReadLists().isEmpty();

        popup.addMapGroupMenu(referencesExist, this);

        if (itemsInReadList) {
            popup.addMapGroupItemsMenu(referencesExist, this);
        }

        popup.addSortGroupItem(true, this)
                .addSelectGroupItem(!allRowsSelected, this)
                .addUngroupGroupItem(true, this)
                .addSeparator();

        // The clear entry appears only when the outer list is itself one of the mapped lists.
        if (MappingManager.getMappedReadLists().contains(getParentPanel())) {
            popup.addClearGroupItem(true, this);
        }

        popup.addRemoveGroupItem(true, this);

        // Shows the popup just below the actions button, relative to the group's panel.
        popup.getPopupMenu().show(getPanel(), groupOptionsButton.getX() + 6, groupOptionsButton.getY() + groupOptionsButton.getHeight() + 9);
    }

    public void sortByName(boolean forward) {
        // Compares each inner item by the lower-cased name of its first read; for names "b" and
        // "A", forward gives A then b, and reversed gives b then A.
        Comparator<ReadListItem> comparator = Comparator.comparing(item -> item.getReads().get(0).getName().toLowerCase());
        readList.sort(forward ? comparator : comparator.reversed());
    }

    @Override
    public String getName() {
        return groupName;
    }

    @Override
    public List<ReadInfo> getReads() {
        // Flattens the reads of every inner item, in list order, into one new list.
        return readList.getAllItems()
                .stream()
                .map(ReadListItem::getReads)
                .flatMap(List<ReadInfo>::stream)
                .collect(Collectors.toList());
    }

    @Override
    public boolean isSelected() {
        // Reads the check box created in createPanel, so the panel must have been built first.
        return checkBox.isSelected();
    }

    public List<SingleReadListItem> getIndividualReadItems() {
        // Casts each inner item, so any item that is not a SingleReadListItem fails with
        // ClassCastException.
        return readList.getAllItems().stream().map(readItem -> (SingleReadListItem)readItem).collect(Collectors.toList());
    }

    public ReadList getReadList() {
        return readList;
    }
}
