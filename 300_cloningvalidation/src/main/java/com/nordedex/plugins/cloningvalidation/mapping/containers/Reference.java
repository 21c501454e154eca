/*
 * A reference panel: a read list container tied to one document, onto which reads are mapped by
 * dragging or from the menu. It lays out a header with the document's icon, its bold name and a
 * dots button above a scrolling list of the mapped reads. The dots button opens a
 * ReadListMenuBuilder popup whose entries depend on whether the reference has reads and whether
 * any are selected. toString returns the trimmed name, which the map submenus use as their entry
 * labels.
 */
package com.nordedex.plugins.cloningvalidation.mapping.containers;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.laf.UI;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.plugins.cloningvalidation.mapping.ReadListMenuBuilder;
import com.nordedex.plugins.cloningvalidation.mapping.ReferencesHolderPanel;
import com.nordedex.plugins.cloningvalidation.mapping.items.GroupedReadListItem;
import com.nordedex.plugins.cloningvalidation.mapping.items.ReadListItem;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.MouseWheelEvent;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.EmptyBorder;

public class Reference extends AbstractReadListContainer implements Serializable {

    private final String name;
    private final AnnotatedPluginDocument reference;
    private final Icon icon;

    public Reference(AnnotatedPluginDocument reference, ReferencesHolderPanel holderPanel) {
        super(holderPanel, new ArrayList<>(), "Drag items from the reads list to map to this reference",
                StandardIcons.drag.getIcons().getIcon(64));
        // Names longer than 60 characters are trimmed for the header and for menu labels.
        this.name = StringUtilities.trimToLength(reference.getName(), 60, true);
        this.reference = reference;
        this.icon = reference.getIcons().getIcon16();
        // Layout is built only after all fields are set, because the header reads name and icon.
        setupPanel();
    }

    public AnnotatedPluginDocument getDocument() {
        return reference;
    }

    public List<ReadListItem> getMappedReads() {
        return readList.getAllItems();
    }

    public ReferencesHolderPanel getReferenceHolderPanel() {
        return referencesHolderPanel;
    }

    private void setupPanel() {
        setLayout(new BorderLayout());
        // Preferred width is 300 and preferred height is 0.
        setPreferredSize(new Dimension(300, 0));
        setBackground(UI.General.getPanelDarkColor());
        setBorder(new EmptyBorder(0, 5, 0, 5));
        addReferenceHeaderPanel();
        readList.setBackground(UI.General.getPanelDarkColor());
        JScrollPane pane = new JScrollPane(readList, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER) {
            @Override
            protected void processMouseWheelEvent(MouseWheelEvent e) {
                // Wheel events go to the parent when the list has no visible vertical scrollbar or
                // Shift is held, so that scrolling reaches the enclosing component instead of
                // stopping here.
                if (getVerticalScrollBar() == null || !getVerticalScrollBar().isVisible() || e.isShiftDown()) {
                    getParent().dispatchEvent(e);
                    return;
                }
                super.processMouseWheelEvent(e);
            }
        };
        pane.setBorder(BorderFactory.createEmptyBorder());
        pane.getViewport().setBackground(readList.getBackground());
        add(pane, BorderLayout.CENTER);
    }

    private void addReferenceHeaderPanel() {
        JPanel panel = new JPanel(new GridBagLayout());
        panel.setOpaque(false);
        final JLabel label = new JLabel("<html><strong>" + name + "</strong></html>", icon, JLabel.LEFT);
        label.setBorder(new EmptyBorder(10, 5, 10, 5));
        // Adds 5 pixels to the label's preferred height.
        label.setPreferredSize(new Dimension(label.getPreferredSize().width, label.getPreferredSize().height + 5));
        GridBagConstraints c = new GridBagConstraints();
        c.anchor = GridBagConstraints.LINE_START;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.weightx = 1.0;
        panel.add(label, c);
        JPanel actionButton = createActionButton();
        c = new GridBagConstraints();
        c.gridx = 1;
        c.anchor = GridBagConstraints.LINE_END;
        panel.add(actionButton, c);
        add(panel, BorderLayout.NORTH);
    }

    private JPanel createActionButton() {
        JButton button = new JButton(StandardIcons.dots.getIcons().getIcon16());
        button.setBorder(BorderFactory.createEmptyBorder(10, 4, 4, 10));
        button.setOpaque(false);
        button.setBackground(new Color(0, 0, 0, 0));

        button.addActionListener(e -> {
            showReferencePopupMenu(button);
        });

        JPanel panel = new JPanel();
        panel.setOpaque(false);
        panel.add(button);
        return panel;
    }

    private void showReferencePopupMenu(JButton invoker) {
        // More than one selected row makes the menu labels plural.
        final boolean multipleSelected = readList.getSelectedRows().length > 1;
        final boolean hasReads = !getReads().isEmpty();
        final boolean hasSelection = readList.getSelectedRows().length != 0;
        final boolean hasGroupSelected = hasSelection && getSelectedReads().stream().anyMatch(r -> r instanceof GroupedReadListItem);

        ReadListMenuBuilder menuBuilder = new ReadListMenuBuilder(this, multipleSelected);
        // There are three menus. An empty reference offers only removal or conversion back to a
        // read. With reads but no selection, it offers whole-list actions. With a selection, it
        // offers actions on the selected items, and Ungroup is enabled only if a group is among
        // them.
        if (!hasReads) {
            menuBuilder
                    .addClearAllFromReferenceItem(false)
                    .addSortAllItem(false)
                    .addSelectAllItem(false)
                    .addSeparator()
                    .addRemoveReferenceItem(true)
                    .addConvertReferenceToReadItem(true);
        } else if (!hasSelection) {
            menuBuilder
                    .addClearAllFromReferenceItem(true)
                    .addSortAllItem(true)
                    .addSelectAllItem(true)
                    .addSeparator()
                    .addRemoveReferenceItem(true);
        } else {
            menuBuilder
                    .addMapSelectedMenu(true)
                    .addSortAllItem(true)
                    .addUnselectSelectedItem(true)
                    .addGroupSelectedItem(true)
                    .addUngroupSelectedItem(hasGroupSelected)
                    .addSeparator()
                    .addClearSelectedItem(true)
                    .addRemoveSelectedItem(true);
        }

        menuBuilder.getPopupMenu().show(invoker, invoker.getX(), invoker.getY() + invoker.getHeight());
    }

    @Override
    public String toString() {
        return name;
    }
}
