/*
 * Shows a named group of reads as one list entry: a title row with a checkbox, an editable name
 * capped at 25 characters and an actions button, above a nested ReadList that holds the member
 * items. The constructor builds the ReadList before it sets the parent container, because the
 * override passes the container down to every member. The title row widgets are built lazily by
 * createPanel through getPanel, so isSelected and the renderer and editor methods need the panel
 * built first. The name field writes each edit back into groupName. The actions button opens a
 * popup whose entries depend on the inner list's selection and on the parent container's type.
 */
package com.nordedex.plugins.cloningvalidation.mapping.items;

import com.nordedex.geneious.publicapi.utilities.StandardIcons;
import com.nordedex.plugins.cloningvalidation.mapping.ReadListMenuBuilder;
import com.nordedex.plugins.cloningvalidation.mapping.containers.AbstractReadListContainer;
import com.nordedex.plugins.cloningvalidation.mapping.containers.Reference;
import com.nordedex.plugins.cloningvalidation.mapping.list.ReadList;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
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
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.PlainDocument;

public class GroupedReadListItem extends ReadListItem implements Serializable {

    /**
     * Owns the member items; getReads, sorting, removal and the actions menu all work through it.
     */
    private final ReadList readList;
    /**
     * Serialized, unlike the widgets, and copied from the name field on every edit, so getName
     * returns the typed text.
     */
    private String groupName;

    /**
     * The widgets are transient because the panel they sit in is transient in ReadListItem; after
     * deserialization createPanel builds them again.
     */
    private transient JCheckBox checkBox;
    private transient JTextField nameField;
    private transient JButton groupActionsButton;

    public GroupedReadListItem(List<ReadListItem> reads, String name, AbstractReadListContainer parentPanel) {
        readList = new ReadList(reads, null, null);
        groupName = name;
        // readList must already exist here, because the overridden setParentContainer iterates its
        // items.
        setParentContainer(parentPanel);
        readList.setReadListItemToRemoveOnEmpty(this);
    }

    /**
     * Wraps the read in a new single item, appends it to the group's list and then refreshes that
     * list's panel so the new row appears.
     */
    public void addRead(ReadInfo read) {
        readList.addReadItem(new SingleReadListItem(read));
        readList.updatePanel();
    }

    @Override
    public JPanel createPanel() {
        JPanel panel = new JPanel(new BorderLayout());
        panel.setBorder(ReadListBorders.normalGroupBorder);
        panel.setOpaque(false);

        // The title row is a three-column GridBag with the checkbox in column 0, the name field in
        // 1 and the actions button in 2; the inner list fills the centre below it.
        JPanel titleRow = new JPanel(new GridBagLayout());
        titleRow.setOpaque(false);
        addCheckBox(titleRow);
        addGroupNameTextField(titleRow);
        addGroupActionsButton(titleRow);

        panel.add(titleRow, BorderLayout.NORTH);
        panel.add(readList, BorderLayout.CENTER);

        return panel;
    }

    private void addCheckBox(JPanel titleBox) {
        checkBox = new JCheckBox();
        // Strips the default mouse handlers so clicking the box does not toggle it; in this class
        // its state is set only by the renderer and editor from the table selection.
        for (MouseListener listener : checkBox.getMouseListeners()) {
            checkBox.removeMouseListener(listener);
        }
        for (MouseMotionListener listener : checkBox.getMouseMotionListeners()) {
            checkBox.removeMouseMotionListener(listener);
        }

        GridBagConstraints constraints = new GridBagConstraints();
        constraints.gridx = 0;
        constraints.weightx = 0;
        constraints.weighty = 1;
        constraints.anchor = GridBagConstraints.LINE_START;
        constraints.insets = new Insets(5, 10, 5, 2);
        constraints.fill = GridBagConstraints.VERTICAL;
        titleBox.add(checkBox, constraints);
    }

    private void addGroupActionsButton(JPanel titleBox) {
        groupActionsButton = new JButton(StandardIcons.dots.getIcons().getIcon16());
        groupActionsButton.addActionListener(e -> showGroupActionsMenu(groupActionsButton));
        groupActionsButton.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
        groupActionsButton.setOpaque(false);
        groupActionsButton.setBackground(new Color(0,0,0,0));

        GridBagConstraints constraints = new GridBagConstraints();
        constraints.gridx = 2;
        // Weight 1 with a LINE_END anchor and no fill pushes the button to the right edge of the
        // title row at its natural size.
        constraints.weightx = 1;
        constraints.weighty = 1;
        constraints.anchor = GridBagConstraints.LINE_END;
        constraints.fill = GridBagConstraints.NONE;
        constraints.insets = new Insets(2, 5, 2, 5);
        titleBox.add(groupActionsButton, constraints);
    }

    /**
     * These setters replace the group panel's border; dropAboveTargetBorder reports the same
     * insets as normalGroupBorder, so switching between those two does not move the contents.
     */
    public void setNormalGroupBorder() {
        getPanel().setBorder(ReadListBorders.normalGroupBorder);
    }

    public void setDropOnTargetBorder() {
        getPanel().setBorder(ReadListBorders.dropOnTargetBorder);
    }

    public void setDropAboveTargetBorder() {
        getPanel().setBorder(ReadListBorders.dropAboveTargetBorder);
    }

    private void addGroupNameTextField(JPanel titleBox) {
        nameField = new JTextField(groupName) {
            // Caps the total text length; LimitDocument enforces it on every insertion, including
            // pasted text and setText.
            private final static int MAX_CHARACTER_LIMIT = 25;

            @Override
            protected Document createDefaultModel() {
                // Returning the limiting document here makes it the field's model from
                // construction on, so the initial groupName also passes through the limit.
                return new LimitDocument();
            }

            class LimitDocument extends PlainDocument {
                @Override
                public void insertString(int offset, String str, AttributeSet attr) throws BadLocationException {
                    if (str == null) {
                        return;
                    }

                    // An insertion goes in only if the whole result fits: with 20 characters
                    // present, a 5-character paste gives 25 and is inserted, but a 6-character one
                    // gives 26 and is rejected entirely with a beep rather than truncated.
                    if ((getLength() + str.length()) <= MAX_CHARACTER_LIMIT) {
                        super.insertString(offset, str, attr);
                    } else {
                        Toolkit.getDefaultToolkit().beep();
                    }
                }
            }
        };
        // Every kind of document change copies the full text into groupName. The initial text was
        // set before this listener was attached, so groupName keeps the constructor value until
        // the first edit.
        nameField.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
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
                // Enter clears the parent container's selection. Consuming the event keeps the
                // field's own Enter action and any enclosing table binding from also handling the
                // key.
                if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                    getParentPanel().unselectAll();
                    e.consume();
                }
            }
        });
        nameField.addFocusListener(new FocusListener() {
            @Override
            public void focusGained(FocusEvent e) {
                nameField.setBorder(ReadListBorders.focusedNameFieldBorder);
            }

            @Override
            public void focusLost(FocusEvent e) {
                nameField.setBorder(ReadListBorders.unfocusedNameFieldBorder);
            }
        });
        nameField.setEditable(true);
        nameField.setOpaque(false);
        // Starts with a 5-pixel empty border, the same size as unfocusedNameFieldBorder.
        nameField.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

        GridBagConstraints constraints = new GridBagConstraints();
        constraints.gridx = 1;
        // Weight 1 makes the name column share the spare width with the button column.
        constraints.weightx = 1;
        constraints.weighty = 1;
        constraints.anchor = GridBagConstraints.LINE_START;
        constraints.insets = new Insets(5, 10, 5, 10);
        constraints.fill = GridBagConstraints.VERTICAL;
        titleBox.add(nameField, constraints);
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, boolean isHovered, int row, int column) {
        // Renderer and editor return the same cached panel; the renderer copies the table's
        // selection into the checkbox and always shows the unfocused name border.
        JPanel panel = getPanel();
        checkBox.setSelected(isSelected);

        nameField.setBorder(ReadListBorders.unfocusedNameFieldBorder);

        return panel;
    }

    @Override
    public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
        JPanel panel = getPanel();

        checkBox.setSelected(isSelected);
        // In the editor the name field shows the dashed focused border.
        nameField.setBorder(ReadListBorders.focusedNameFieldBorder);

        return panel;
    }

    @Override
    public void setParentContainer(AbstractReadListContainer panel) {
        super.setParentContainer(panel);

        // Gives every current member the same parent as the group.
        for (ReadListItem item : readList.getAllItems()) {
            item.setParentContainer(panel);
        }
    }

    private void showGroupActionsMenu(JButton button) {
        // The builder's second argument is true only when more than one row of this group's inner
        // list is selected.
        ReadListMenuBuilder menu = new ReadListMenuBuilder(getParentPanel(), readList.getSelectedRows().length > 1);

        // True when any inner row is selected, and only then is removing the selected reads from
        // the group offered.
        boolean selectionIncludesThis = readList.getSelectedRows().length > 0;
        // Select-all is enabled only when not every inner row is selected; an empty list counts as
        // fully selected, because 0 equals 0, so the entry is disabled.
        boolean allAreSelected = readList.getSelectedRows().length == readList.getModel().getRowCount();

        menu.addUngroupItem(true, this);
        if (selectionIncludesThis) {
            menu.addRemoveSelectedFromGroupItem(true, this);
        }
        menu.addSortByNameItem(true, this)
                .addSelectAllItem(!allAreSelected, this)
                .addDeselectAllItem(true, this).addSeparator();
        // Unassign is offered only when the group sits in a Reference container.
        if (getParentPanel() instanceof Reference) {
            menu.addUnassignItem(true, this);
        }
        menu.addDeleteItem(true, this);
        // Shows the popup on the group panel, 6 pixels right of the button's x and 9 pixels below
        // its bottom edge, using the button's coordinates within its title row.
        menu.buildPopupMenu().show(getPanel(), button.getX() + 6, button.getY() + button.getHeight() + 9);
    }

    public void sortByName() {
        // Orders members case-insensitively by the name of each item's first read, so Read_B sorts
        // before read_c; every member must hold at least one read or get(0) throws.
        readList.sort(Comparator.comparing(item -> item.getReads().get(0).getName().toLowerCase()));
    }

    @Override
    public String getName() {
        return groupName;
    }

    @Override
    public List<ReadInfo> getReads() {
        // Flattens the members' reads in list order. ReadListItem's equals and hashCode use this
        // list, so the group name plays no part in them.
        return readList.getAllItems().stream()
                .map(ReadListItem::getReads)
                .flatMap(Collection::stream)
                .collect(Collectors.toList());
    }

    @Override
    public boolean isSelected() {
        // Reads the title checkbox, which mirrors the table selection set by the renderer or
        // editor; the panel must have been built first.
        return checkBox.isSelected();
    }

    public void removeSelectedReads() {
        // Removes the selected items from the inner list, then refreshes its panel.
        readList.removeSelectedReadItems();
        readList.updatePanel();
    }

    public List<SingleReadListItem> getIndividualReadItems() {
        // Casts every member to SingleReadListItem; a nested group in this list would raise
        // ClassCastException.
        return readList.getAllItems().stream().map(wrapper -> (SingleReadListItem)wrapper).collect(Collectors.toList());
    }

    public ReadList getReadList() {
        return readList;
    }
}
