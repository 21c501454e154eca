/*
 * Assembles the unmapped-reads pane: a header row (title, read counter, add-reads button, kebab
 * menu) above a ReadListContainer seeded with the starting reads. Two MappingManager listeners
 * keep things current: one refreshes the counter on every event, the other turns the kebab on or
 * off after each settled selection change. A change listener on the container picks the message
 * shown when the list is empty. Reads added through the plus button go through
 * MappingManager.addItem rather than straight into the container. The header and list are built
 * before the listeners, which use actionKebab and readList.
 */
package com.nordedex.plugins.cloningvalidation.mapping.containers;

import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;
import com.nordedex.plugins.cloningvalidation.CloningValidationTheme;
import com.nordedex.plugins.cloningvalidation.ExtraReadsChooser;
import com.nordedex.plugins.cloningvalidation.components.ToggleMenuButton;
import com.nordedex.plugins.cloningvalidation.mapping.MappingManager;
import com.nordedex.plugins.cloningvalidation.mapping.ReadListPopupMenu;
import com.nordedex.plugins.cloningvalidation.mapping.ReadListUpdateEvent;
import com.nordedex.plugins.cloningvalidation.mapping.items.ReadInfo;
import com.nordedex.plugins.cloningvalidation.mapping.items.SingleReadListItem;
import com.nordedex.plugins.cloningvalidation.mapping.list.ReadList;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;

public class UnmappedReadsHolderPanel extends JPanel {

    /**
     * 64-pixel icon shared by both empty-list messages.
     */
    public static final Icon EMPTY_ICON = StandardIcons.taskComplete.getIcons().getIcon(64);
    private JButton addAdditionalReads;
    private ToggleMenuButton actionKebab;
    private final CounterBox readCounter;
    /**
     * Wraps each chosen ReadInfo in a SingleReadListItem and hands it to MappingManager; an empty
     * choice adds nothing.
     */
    private final Runnable addMoreReadsAction = () -> {
        ExtraReadsChooser.chooseReadInfos(this)
                .stream()
                .map(SingleReadListItem::new)
                .forEach(MappingManager::addItem);
    };
    private ReadListContainer readList = null;
    /**
     * Shows "No reads selected" when MappingManager has no selected items and every reference
     * holds no items; otherwise shows "All reads mapped". For example, one reference holding two
     * reads gives "All reads mapped". It dereferences readList, so it must not run before
     * addReadList.
     */
    private final Runnable updateEmptyLabelListener = () -> {
        if (MappingManager.getSelectedItems().isEmpty()
                && MappingManager.getReferences().stream().allMatch(reference -> reference.getAllItems().isEmpty())) {
            readList.setPanelToShowWhenEmpty("No reads selected", EMPTY_ICON, readList.getBackground());
        } else {
            readList.setPanelToShowWhenEmpty("All reads mapped", EMPTY_ICON, readList.getBackground());
        }
    };

    public UnmappedReadsHolderPanel(List<ReadInfo> startingUnusedReads) {

        // Created before addHeader, which places it in the header row.
        readCounter = new CounterBox(16);

        final BorderLayout layout = new BorderLayout();
        layout.setVgap(0);
        layout.setHgap(0);
        setLayout(layout);
        setBackground(CloningValidationTheme.getPanelColor());
        setMinimumSize(new Dimension(300, 0));
        addHeader();
        addReadList(startingUnusedReads);

        // Keeps the empty-list message in step with the list contents
        readList.addChangeListener(updateEmptyLabelListener);

        // Refreshes the counter on every event type, not only selection.
        MappingManager.addListener(readListUpdateEvent -> readCounter.updateCount(MappingManager.getReadCount()));
        MappingManager.addListener(readListUpdateEvent -> {
            if (readListUpdateEvent.type == ReadListUpdateEvent.Type.SELECTION) {
                ReadList readList = MappingManager.getReadList();
                // Same settled-selection check as the header panel, so the kebab toggles once per
                // finished change.
                if (!readList.getSelectionModel().getValueIsAdjusting()) {
                    boolean hasSelection = readList.getSelectedRow() != -1;

                    if (hasSelection) {
                        actionKebab.toggleOn();
                    } else {
                        actionKebab.toggleOff();
                    }
                }
            }
        });

        // Sets the initial count, since the listeners only react to later events.
        readCounter.updateCount(MappingManager.getReadCount());
    }

    private void addHeader() {
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
        panel.setBackground(CloningValidationTheme.getPanelColor());

        addAdditionalReads = new JButton(StandardIcons.plus.getIcons().getIcon24());
        addAdditionalReads.setBorder(null);
        addAdditionalReads.addActionListener(e -> addMoreReadsAction.run());
        addAdditionalReads.setBackground(CloningValidationTheme.getPanelColor());
        addAdditionalReads.setRolloverEnabled(false);

        // The supplier builds a fresh menu each time the kebab opens. Group Reads is always
        // enabled; Sort, Select All and Remove are enabled only when something is selected.
        // multipleSelected goes to the menu constructor.
        actionKebab = new ToggleMenuButton(
                IconUtilities.getIcons("kebab24.png").getIcon24(),
                IconUtilities.getIcons("kebabWhite24.png").getIcon24(),
                () -> {
                    boolean multipleSelected = MappingManager.getSelectedItems().size() > 1;
                    boolean noneSelected = MappingManager.getSelectedItems().isEmpty();

                    ReadListPopupMenu contextMenu = new ReadListPopupMenu(MappingManager.getReadList(), multipleSelected);
                    contextMenu.addGroupReadsItem(true)
                            .addSortItem(!noneSelected)
                            .addSelectAllReadsItem(!noneSelected)
                            .addSeparator()
                            .addRemoveReadItem(!noneSelected);
                    return contextMenu.getPopupMenu();
                }, this);

        JLabel panelLabel = new JLabel("Reads");
        panelLabel.setHorizontalAlignment(JLabel.CENTER);
        panelLabel.setFont(panelLabel.getFont().deriveFont(Font.BOLD));
        panelLabel.setBorder(BorderFactory.createEmptyBorder(0,5,0,0));
        panel.add(panelLabel);
        panel.add(Box.createHorizontalStrut(10));
        panel.add(readCounter);
        panel.add(Box.createHorizontalGlue());
        panel.add(addAdditionalReads);
        panel.add(Box.createHorizontalStrut(10));
        panel.add(actionKebab);
        // Negative outer insets shift the 2-pixel line border by two pixels on the top, left and
        // right sides.
        panel.setBorder(new CompoundBorder(new EmptyBorder(-2, -2, 0, -2), new LineBorder(CloningValidationTheme.getBorderColor(), 2)));

        add(panel, BorderLayout.NORTH);
    }

    private void addReadList(List<ReadInfo> startingUnusedReads) {
        // The container is given the starting count. The starting items are then added directly
        // through getReadList, not through MappingManager.addItem.
        readList = ReadListContainer.forUnmappedReads(startingUnusedReads.size());
        startingUnusedReads.forEach(readInfo -> readList.getReadList().addReadItem(new SingleReadListItem(readInfo)));
        add(readList, BorderLayout.CENTER);
    }
}
