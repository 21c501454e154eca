/*
 * Lays out the unmapped reads column: a header row with a title, a read counter, an add-reads
 * button and a kebab menu button, above a ReadListContainer seeded with the starting reads. Reads
 * added through the header go to the main list through MappingManager. Listeners registered with
 * MappingManager refresh the counter on every event and toggle the kebab on selection events, and
 * a change listener on the container picks its empty message. The counter must exist before
 * addHeader adds it, and the container before its listener is attached.
 */
package com.nordedex.plugins.cloningvalidation.mapping.containers;

import com.nordedex.geneious.laf.g;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;
import com.nordedex.plugins.cloningvalidation.ColorPalette;
import com.nordedex.plugins.cloningvalidation.CloningSizes;
import com.nordedex.plugins.cloningvalidation.ExtraReadsDocumentChooser;
import com.nordedex.plugins.cloningvalidation.components.ToggleMenuButton;
import com.nordedex.plugins.cloningvalidation.mapping.MappingManager;
import com.nordedex.plugins.cloningvalidation.mapping.ReadContextMenu;
import com.nordedex.plugins.cloningvalidation.mapping.ReadListUpdateEvent;
import com.nordedex.plugins.cloningvalidation.mapping.items.ReadInfo;
import com.nordedex.plugins.cloningvalidation.mapping.items.SingleReadListItem;
import com.nordedex.plugins.cloningvalidation.mapping.list.ReadList;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

@SuppressWarnings({"FieldCanBeLocal", "OptionalUsedAsFieldOrParameterType"})
public class UnmappedReadsHolderPanel extends JPanel {
    // One 64-pixel icon shared by both empty-list messages.
    public static final Icon EMPTY_ICON = StandardIcons.taskComplete.getIcons().getIcon(64);
    private JButton addAdditionalReads;
    private ToggleMenuButton actionKebab;
    private final CounterBox readCounter;
    // Opens the extra-reads chooser with this panel as parent, wraps each chosen read in a
    // SingleReadListItem and adds it to the main list; choosing nothing adds nothing.
    private final Runnable addMoreReadsAction = () ->
            ExtraReadsDocumentChooser.chooseReads(this).stream()
            .map(SingleReadListItem::new)
            .forEach(MappingManager::addItemToMain);

    // Null until addReadList runs. updateEmptyLabelListener dereferences it, so that listener must
    // not run before then.
    private ReadListContainer readList = null;

    // Chooses the message shown when the unmapped read list is empty.
    private final Runnable updateEmptyLabelListener = () -> {
        // Example: no main items and every reference list empty (also true when there are no
        // reference lists) gives "No reads selected". An empty main list with items in any
        // reference list gives "All reads mapped".
        if (MappingManager.getMainItems().isEmpty() && MappingManager.getReferenceLists().stream().allMatch(reference -> reference.getAllItems().isEmpty())) { // No reads selected
            readList.setPanelToShowWhenEmpty("No reads selected", EMPTY_ICON, readList.getBackground());
        } else {
            readList.setPanelToShowWhenEmpty("All reads mapped", EMPTY_ICON, readList.getBackground());
        }
    };

    public UnmappedReadsHolderPanel(List<ReadInfo> startingUnusedReads) {
        // Created before addHeader, which adds it to the header row.
        readCounter = new CounterBox(CloningSizes.getCounterSize());

        BorderLayout layout = new BorderLayout();
        layout.setVgap(0);
        layout.setHgap(0);
        setLayout(layout);
        setOpaque(false);
        // Keeps the column at least 300 pixels wide, with no minimum height.
        setMinimumSize(new Dimension(300, 0));
        addHeader();
        addReadList(startingUnusedReads);

        // Updates the empty label whenever the read list changes.
        readList.addChangeListener(updateEmptyLabelListener);

        // Runs on every event type, not only on selections.
        MappingManager.addReadListListener(event -> readCounter.updateCount(MappingManager.getTotalReadCount()));

        // Toggles the kebab button depending on whether any rows of the main list are selected
        MappingManager.addReadListListener(readListUpdateEvent -> {
            if (readListUpdateEvent.type == ReadListUpdateEvent.Type.SELECTION) {
                ReadList mainList = MappingManager.getMainList();
                // Ignores selection events that are still changing, so the kebab toggles once per
                // settled selection.
                if (mainList.getSelectionModel().getValueIsAdjusting()) {
                    return;
                }
                final boolean rowsAreSelected = mainList.getSelectedRow() != -1;
                if (rowsAreSelected) {
                    actionKebab.toggleOn();
                } else {
                    actionKebab.toggleOff();
                }

            }
        });

        // Sets the first value, since the listener above only reacts to later events.
        readCounter.updateCount(MappingManager.getTotalReadCount());
    }


    // The glue between the counter and the buttons pushes the add and kebab buttons to the right
    // edge.
    private void addHeader() {
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
        panel.setOpaque(false);

        // The icon is 16 or 20 pixels depending on g.g(), and the kebab icons below follow the
        // same choice.
        addAdditionalReads = new JButton(g.g() ?
                StandardIcons.plus.getIcons().getIcon16() :
                StandardIcons.plus.getIcons().getIcon(20));
        addAdditionalReads.addActionListener(event -> addMoreReadsAction.run());
        addAdditionalReads.setBackground(ColorPalette.getPanelContentBackground());
        addAdditionalReads.setBorderPainted(false);

        // Takes a plain and a white kebab icon, plus a lambda that builds a new menu from the main
        // list's current contents each time it runs.
        actionKebab = new ToggleMenuButton(
                g.g() ? IconUtilities.getIcons("kebab16.png").getIcon16() : IconUtilities.getIcons("kebab24.png").getIcon(20),
                g.g() ? IconUtilities.getIcons("kebabWhite16.png").getIcon16() : IconUtilities.getIcons("kebabWhite24.png").getIcon(20),
                () -> {
                // Group-into-clones is always enabled, and the other items are disabled when the
                // main list has no items. hasMultipleInUnusedList is true only from two items up.
                boolean hasMultipleInUnusedList = MappingManager.getMainItems().size() > 1;
                boolean disabled = MappingManager.getMainItems().isEmpty();
                ReadContextMenu menu = new ReadContextMenu(MappingManager.getMainList(), hasMultipleInUnusedList);
                return menu.addGroupIntoClonesItem(true)
                        .addClearSelectedItem(!disabled)
                        .addUngroupSelectedItem(!disabled)
                        .addSeparator()
                        .addRemoveReadItem(!disabled)
                        .getMenu();
        }, this);
        actionKebab.setBackground(ColorPalette.getPanelContentBackground());

        JLabel label = new JLabel("Reads");
        label.setHorizontalAlignment(SwingConstants.CENTER);
        label.setBorder(null);

        panel.add(Box.createHorizontalStrut(CloningSizes.getPadding()));
        panel.add(label);
        panel.add(Box.createHorizontalStrut(CloningSizes.getSmallGap()));
        panel.add(readCounter);
        panel.add(Box.createHorizontalGlue());
        panel.add(addAdditionalReads);
        panel.add(actionKebab);
        panel.add(Box.createHorizontalStrut(CloningSizes.getPadding()));
        // The negative empty insets cancel the line border's width on the top, left and right, so
        // the line there falls outside the panel and only its bottom edge shows. With thickness t
        // and vertical padding p, content sits p from the top and t plus p from the bottom.
        panel.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createCompoundBorder(
                        BorderFactory.createEmptyBorder(-CloningSizes.getBorderThickness(), -CloningSizes.getBorderThickness(), 0, -CloningSizes.getBorderThickness()), BorderFactory.createLineBorder(ColorPalette.getBorderDarkColor(), CloningSizes.getBorderThickness())),
                BorderFactory.createEmptyBorder(CloningSizes.getHeaderVerticalPadding(), 0, CloningSizes.getHeaderVerticalPadding(), 0)));

        add(panel, BorderLayout.NORTH);
    }

    // Sizes the container from the starting read count, then adds each ReadInfo, in list order, as
    // its own SingleReadListItem.
    private void addReadList(List<ReadInfo> startingUnusedReads) {
        readList = ReadListContainer.forUnmappedReads(startingUnusedReads.size());
        startingUnusedReads.forEach(read -> readList.getReadList().addReadItem(new SingleReadListItem(read)));

        readList.setBorder(BorderFactory.createEmptyBorder(CloningSizes.getPadding(), CloningSizes.getPadding(), CloningSizes.getPadding(), CloningSizes.getPadding()));
        add(readList, BorderLayout.CENTER);
    }
}
