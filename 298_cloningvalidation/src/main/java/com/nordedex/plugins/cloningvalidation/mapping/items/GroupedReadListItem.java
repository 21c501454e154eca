/*
 * Represents a named group of reads as one row of an outer read list, holding its members in an
 * inner ReadList that is drawn inside the group's panel. createPanel builds a title row of a check
 * box, an editable name field and an actions button above that inner list, and the table callbacks
 * keep the check box and border in step with the outer selection. Read-level queries such as
 * getReads, clearHighlight and sortByName walk the inner list's items, and setParentContainer
 * passes the outer list down to every member.
 */
package com.nordedex.plugins.cloningvalidation.mapping.items;

import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;
import com.nordedex.plugins.cloningvalidation.CloningSizes;
import com.nordedex.plugins.cloningvalidation.ColorPalette;
import com.nordedex.plugins.cloningvalidation.components.ToggleMenuButton;
import com.nordedex.plugins.cloningvalidation.mapping.MappingManager;
import com.nordedex.plugins.cloningvalidation.mapping.ReadContextMenu;
import com.nordedex.plugins.cloningvalidation.mapping.ReadListUpdateEvent;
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
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class GroupedReadListItem extends ReadListItem implements Serializable {

    /**
     * Inner list holding the group's members; it is created once in the constructor and is also
     * the component placed in the centre of the group panel.
     */
    private final ReadList readList;
    /**
     * Kept in step with the name field by a document listener, so getName returns whatever was
     * last typed.
     */
    private String groupName;
    /**
     * The three transient widgets are assigned only while createPanel builds the title row, so
     * toggleEditIcon, isSelected and the table callbacks need the panel to have been built on this
     * instance first.
     */
    private transient JCheckBox checkBox;
    private transient ToggleMenuButton groupActionsButton;
    /**
     * Subtracted from the name field's left inset: with a gap of 10 the inset becomes 5.
     */
    private final int NAME_FIELD_SHADOW_SIZE = 5;
    private transient EditIconTextField nameField;

    public GroupedReadListItem(List<ReadListItem> reads, String groupName, ReadList parentContainer) {
        super();
        // readList must be assigned before setParentContainer below, because the overridden
        // setParentContainer walks readList's items and would hit a null list otherwise.
        this.readList = new ReadList(reads);
        this.groupName = groupName;
        setParentContainer(parentContainer);
        // Gives the inner list a reference back to this group through
        // setReadListItemToRemoveOnEmpty.
        readList.setReadListItemToRemoveOnEmpty(this);
    }

    public void toggleEditIcon(boolean enabled) {
        nameField.toggle(enabled);
    }

    @Override
    public Pattern getNamePattern() {
        // Uses the first member's pattern, so the group needs at least one item.
        return readList.getReadItemAt(0).getNamePattern();
    }

    @Override
    public void highlightParts(List<Integer> partsToHighlight, String color) {
        // A group has no single name to mark up; highlighting applies to members, which
        // clearHighlight walks one by one.
        throw new UnsupportedOperationException("Cannot highlight a group");
    }

    @Override
    public void highlightMatches(List<String> matchingPartsToHighlight, String color) {
        throw new UnsupportedOperationException("Cannot highlight a group");
    }

    @Override
    public void clearHighlight() {
        // Goes through getIndividualReadItems, so every member must be a SingleReadListItem.
        for (SingleReadListItem singleReadItem : getIndividualReadItems()) {
            singleReadItem.clearHighlight();
        }
    }

    public void addRead(ReadInfo read) {
        // Wraps the read in a new single-row item and refreshes the inner list so the new row
        // appears.
        readList.addReadItem(new SingleReadListItem(read));
        readList.updatePanel();
    }

    @Override
    public JPanel createPanel() {
        JPanel groupPanel = new JPanel(new BorderLayout());
        groupPanel.setBorder(ItemBorders.normalBorder);
        groupPanel.setOpaque(false);

        JPanel title = new JPanel(new GridBagLayout());
        title.setOpaque(false);

        // Columns 0, 1 and 2 of the title grid hold the check box, the name field and the actions
        // button; the field and the button each get weight 1 and share spare width, while the
        // check box keeps its preferred width.
        addCheckBox(title);
        addGroupNameTextField(title);
        addGroupActionsButton(title, groupPanel);

        groupPanel.add(title, BorderLayout.NORTH);
        // Struts of one gap on both sides indent the inner list within the group border.
        groupPanel.add(Box.createHorizontalStrut(CloningSizes.getGap()), BorderLayout.WEST);
        groupPanel.add(readList, BorderLayout.CENTER);
        groupPanel.add(Box.createHorizontalStrut(CloningSizes.getGap()), BorderLayout.EAST);
        return groupPanel;
    }

    private void addCheckBox(JPanel titleBox) {
        checkBox = new JCheckBox();
        checkBox.setMargin(new Insets(0,0,0,0));
        // The check box only mirrors the group's selection state, so direct mouse interaction is disabled
        for (MouseListener mouseListener : checkBox.getMouseListeners()) {
            checkBox.removeMouseListener(mouseListener);
        }
        for (MouseMotionListener motionListener : checkBox.getMouseMotionListeners()) {
            checkBox.removeMouseMotionListener(motionListener);
        }
        GridBagConstraints checkBoxConstraints = new GridBagConstraints();
        checkBoxConstraints.gridx = 0;
        checkBoxConstraints.weightx = 0;
        checkBoxConstraints.weighty = 1;
        checkBoxConstraints.anchor = GridBagConstraints.LINE_START;
        // Left inset is three pixels less than the gap, e.g. 7 with a gap of 10.
        checkBoxConstraints.insets = new Insets(5, CloningSizes.getGap() - 3, 5, 0);
        checkBoxConstraints.fill = GridBagConstraints.VERTICAL;
        checkBox.setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
        titleBox.add(checkBox, checkBoxConstraints);
    }

    private void addGroupActionsButton(JPanel titleBox, JPanel groupPanel) {
        JPanel holdCenterPanel = new JPanel();
        // The menu comes from getGroupActionsMenu, passed as a method reference rather than as a
        // menu built here.
        groupActionsButton = new ToggleMenuButton(StandardIcons.dots.getIcons().getIcon16(),IconUtilities.getIcons("moreRoll_white16.png").getIcon16(), this::getGroupActionsMenu, holdCenterPanel);
        groupActionsButton.setOpaque(false);
        // Listens to every read-list update from MappingManager; only selection events that are no
        // longer adjusting count, and the button is toggled on while any row of this group's inner
        // list is selected and off when none is (getSelectedRow returns -1).
        MappingManager.addReadListListener(event -> {
            if (event.type == ReadListUpdateEvent.Type.SELECTION) {
                if (!readList.getSelectionModel().getValueIsAdjusting()) {
                    boolean selected = readList.getSelectedRow() != -1;
                    if (selected) {
                        groupActionsButton.toggleOn();
                    } else {
                        groupActionsButton.toggleOff();
                    }
                }
            }
        });

        GridBagConstraints buttonsConstraints = new GridBagConstraints();
        buttonsConstraints.gridx = 2;
        buttonsConstraints.weightx = 1;
        buttonsConstraints.weighty = 1;
        buttonsConstraints.anchor = GridBagConstraints.LINE_END;
        buttonsConstraints.fill = GridBagConstraints.NONE;
        buttonsConstraints.insets = new Insets(2, 5, 2, 5);
        holdCenterPanel.setLayout(new BoxLayout(holdCenterPanel, BoxLayout.X_AXIS));
        // The glue ahead of the button pushes it to the right edge of its holder.
        holdCenterPanel.add(Box.createHorizontalGlue());
        holdCenterPanel.add(groupActionsButton);

        holdCenterPanel.setOpaque(false);
        titleBox.add(holdCenterPanel, buttonsConstraints);
    }

    public void setNormalGroupBorder() {
        // These border setters hold only until the next render or edit call, which resets the
        // border to the selected or normal one.
        getPanel().setBorder(ItemBorders.normalBorder);
    }

    public void setDropOnTargetBorder() {
        getPanel().setBorder(ItemBorders.dropOnTargetBorder);
    }

    public void setDropAboveTargetBorder() {
        getPanel().setBorder(ItemBorders.dropAboveTargetBorder);
    }

    private void addGroupNameTextField(JPanel titleBox) {
        nameField = new EditIconTextField(ColorPalette.getBorderDarkColor(), groupName);
        nameField.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent documentEvent) {
                // All three callbacks copy the whole text, so groupName follows inserts, deletions
                // and attribute changes alike.
                groupName = nameField.getText();
            }
            @Override
            public void removeUpdate(DocumentEvent documentEvent) {
                groupName = nameField.getText();
            }
            @Override
            public void changedUpdate(DocumentEvent documentEvent) {
                groupName = nameField.getText();
            }
        });
        nameField.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent keyEvent) {
                // Enter ends the edit: the parent panel's selection is reset and refreshed, and
                // the event is consumed so later listeners see it as handled.
                if (keyEvent.getKeyCode() == KeyEvent.VK_ENTER) {
                    MappingManager.resetSelectionAndRefresh(getParentPanel());
                    keyEvent.consume();
                }
            }
        });
        nameField.setEditable(true);
        nameField.setOpaque(false);
        nameField.setBackground(ColorPalette.getBorderDarkColor());
        nameField.setFont(nameField.getFont().deriveFont(Font.BOLD));
        nameField.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

        GridBagConstraints nameLabelConstraints = new GridBagConstraints();
        nameLabelConstraints.gridx = 1;
        nameLabelConstraints.weightx = 1;
        nameLabelConstraints.weighty = 1;
        nameLabelConstraints.anchor = GridBagConstraints.LINE_START;
        nameLabelConstraints.insets = new Insets(5, CloningSizes.getGap() - NAME_FIELD_SHADOW_SIZE, 5, 10);
        nameLabelConstraints.fill = GridBagConstraints.VERTICAL;
        titleBox.add(nameField, nameLabelConstraints);
    }

    @Override
    public Component getTableCellRendererComponent(JTable jTable, Object o, boolean isSelected, boolean hasFocus, boolean isHovered, int row, int column) {
        JPanel panel = getPanel();
        // The check box mirrors the outer table's selection of the group row, and the border
        // switches between the selected and normal dashed outlines; isSelected later reads this
        // same check box.
        checkBox.setSelected(isSelected);
        panel.setBorder(isSelected ? ItemBorders.selectedBorder : ItemBorders.normalBorder);
        return panel;
    }

    @Override
    public Component getTableCellEditorComponent(JTable jTable, Object value, boolean isSelected, int row, int column) {
        JPanel panel = getPanel();
        // Same sync as the renderer, so the panel looks the same while it is being edited.
        checkBox.setSelected(isSelected);
        panel.setBorder(isSelected ? ItemBorders.selectedBorder : ItemBorders.normalBorder);
        return panel;
    }

    @Override
    public void setParentContainer(ReadList parentContainer) {
        // Members get the outer list as their parent as well, not the inner list, so members and
        // group share one parent container.
        super.setParentContainer(parentContainer);
        for (ReadListItem child : this.readList.getAllItems()) {
            child.setParentContainer(parentContainer);
        }
    }

    private JPopupMenu getGroupActionsMenu() {
        // The second argument is true only when more than one row in the group is selected.
        ReadContextMenu contextMenu = new ReadContextMenu(getParentPanel(), readList.getSelectedRows().length > 1);

        boolean someSelected = readList.getSelectedRows().length > 0;
        // An empty group counts as all selected, since 0 selected rows equals 0 rows. With 3 rows
        // and 3 selected, someSelected and allSelected are both true, so the map-selected entry is
        // added and addSelectAllInGroupItem receives false.
        boolean allSelected = readList.getSelectedRows().length == readList.getModel().getRowCount();
        // Every map entry receives whether any reference list exists at all.
        boolean hasListsToMapTo = !MappingManager.getReferenceLists().isEmpty();

        contextMenu
                .addMapGroupToMenu(hasListsToMapTo, this);

        if (someSelected) {
            contextMenu.addMapSelectedInGroupMenu(hasListsToMapTo, this);
        }
        contextMenu.addSortGroupItem(true, this)
                .addSelectAllInGroupItem(!allSelected, this)
                .addUngroupGroupItem(true, this)
                .addSeparator();
        // The clear entry is added only when this group's parent panel is one of the reference
        // lists.
        if (MappingManager.getReferenceLists().contains(getParentPanel())) {
            contextMenu.addClearGroupItem(true, this);
        }
       contextMenu.addRemoveGroupItem(true, this);
        return contextMenu.getMenu();
    }

    public void sortByName(boolean forwardSorted) {
        // Each item is keyed by its first read's lower-cased name, so every item must hold at
        // least one read; e.g. "b1" and "A2" sort as A2, b1 forward and b1, A2 reversed.
        Comparator<ReadListItem> sortComparator = Comparator.comparing(item -> item.getReads().get(0).getName().toLowerCase());
        readList.sort(forwardSorted ? sortComparator : sortComparator.reversed());
    }

    @Override
    public String getName() {
        return groupName;
    }

    @Override
    public List<ReadInfo> getReads() {
        // Flattens each member's reads in list order, giving one read per row for single-read
        // members.
        return readList.getAllItems().stream().map(ReadListItem::getReads).flatMap(Collection::stream).collect(Collectors.toList());
    }

    @Override
    public boolean isSelected() {
        // Reflects the state left by the last render or edit call, not a fresh query of the table.
        return checkBox.isSelected();
    }

    public List<SingleReadListItem> getIndividualReadItems()  {
        // Casts each member, so a member that is not a SingleReadListItem raises
        // ClassCastException.
        return readList.getAllItems().stream().map(r -> (SingleReadListItem)r).collect(Collectors.toList());
    }

    public ReadList getReadList() {
        return this.readList;
    }
}
