/*
 * Wraps a ReadList in a panel that uses a CardLayout to switch between a scrollable list card and
 * a placeholder card, which shows when the list's model has no rows. Three static factories build
 * the variants: a transparent drop zone that turns files into references, a reference column with
 * a name header and an action menu, and the unmapped-reads column with an add-reads button. Each
 * factory sets the placeholder before calling buildPanel. buildPanel adds that placeholder and the
 * scroll content as cards and picks the first one to show. After that, the constructor's model
 * listener keeps the card in step with the row count.
 */
package com.nordedex.plugins.cloningvalidation.mapping.containers;

import com.nordedex.geneious.laf.g;
import com.nordedex.geneious.publicapi.laf.UI;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.plugins.cloningvalidation.ColorPalette;
import com.nordedex.plugins.cloningvalidation.CloningSizes;
import com.nordedex.plugins.cloningvalidation.components.ToggleMenuButton;
import com.nordedex.plugins.cloningvalidation.ExtraReadsDocumentChooser;
import com.nordedex.plugins.cloningvalidation.mapping.MappingManager;
import com.nordedex.plugins.cloningvalidation.mapping.ReadContextMenu;
import com.nordedex.plugins.cloningvalidation.mapping.ReadListUpdateEvent;
import com.nordedex.plugins.cloningvalidation.mapping.items.ReadListItem;
import com.nordedex.plugins.cloningvalidation.mapping.items.SingleReadListItem;
import com.nordedex.plugins.cloningvalidation.mapping.list.ConvertToReferenceTransferHandler;
import com.nordedex.plugins.cloningvalidation.mapping.list.ReadList;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.MouseWheelEvent;
import java.util.Collections;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;

public class ReadListContainer extends JPanel {

    /**
     * The list this container shows; the row count of its table model decides which card is
     * visible.
     */
    protected final ReadList readList;
    /**
     * Card shown when the list has no rows. It must be set before buildPanel, which adds it to the
     * card stack.
     */
    private JPanel emptyPanel;
    /**
     * cards and cardLayout are only assigned in buildPanel, and the constructor's model listener
     * uses them. For this reason, every factory calls buildPanel before returning the container.
     */
    private JPanel cards;
    private CardLayout cardLayout;

    private ReadListContainer(ReadList readList) {
        this.readList = readList;

        // Runs on every model change: zero rows shows the placeholder card, and any other count
        // shows the list card.
        readList.getModel().addTableModelListener(l -> {
            if(readList.getModel().getRowCount() == 0) {
                cardLayout.show(cards, "empty");
            }
            else {
                cardLayout.show(cards, "list");
            }
        });
    }

    public ReadList getReadList() {
        return readList;
    }

    /**
     * Builds the dashed drop-zone column from an initially empty list whose transfer handler
     * converts dropped items into references. The header is a transparent 20 by 1 panel that takes
     * almost no height.
     */
    public static ReadListContainer forEmptyConvertToReferencePanel() {
        ReadListContainer container = new ReadListContainer(new ReadList(Collections.emptyList()));
        JPanel panel = new JPanel(new GridBagLayout());
        panel.setPreferredSize(new Dimension(20, 1));
        panel.setOpaque(false);
        container.readList.setOpaque(false);

        // The handler must be set before setPanelToShowWhenEmpty below, which copies it onto the
        // placeholder so that drops there are handled the same way.
        container.readList.setTransferHandler(new ConvertToReferenceTransferHandler());

        JScrollPane pane = new JScrollPane(container.readList,
                ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
                ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER) {

            // mouse wheel scrolling is disabled for this pane
            @Override
            protected void processMouseWheelEvent(MouseWheelEvent e) {

            }
        };
        // Pane, viewport and container are all made transparent so that the enclosing panel's
        // dashed border and background show through.
        pane.setBorder(null);
        pane.setOpaque(false);
        pane.getViewport().setOpaque(false);
        container.setOpaque(false);


        // Passing a null background leaves the placeholder transparent.
        container.setPanelToShowWhenEmpty("Drag and drop files to add a reference",
                IconUtilities.getIcons("import64.png").getOriginalIcon(), null);

        container.buildPanel(pane, panel);

        return container;
    }

    /**
     * Builds a column for one reference list. It has a header with the document name, icon and
     * menu button, a dark scrollable list, and a placeholder that asks the user to drag reads in
     * or map them automatically.
     */
    public static ReadListContainer forReference(ReadList reference) {
        ReadListContainer container = new ReadListContainer(reference);
        container.setOpaque(false);
        
        Color color = ColorPalette.getPanelDarkColor();

        JPanel emptyPanel = new JPanel();
        emptyPanel.setLayout(new BoxLayout(emptyPanel, BoxLayout.Y_AXIS));
        emptyPanel.setBackground(color);

        JLabel dragLabel = new JLabel(StandardIcons.drag.getIcons().getIcon(64));
        dragLabel.setAlignmentX(0.5f);

        JLabel dragAndDropOrText = new JLabel();
        dragAndDropOrText.setOpaque(false);
        dragAndDropOrText.setText("<html><body style=\"padding:0;margin:0;\"><p style=\"width:150px;text-align:center;\">Drag items from the reads list to map to this reference</p></body></html>");
        dragAndDropOrText.setAlignmentX(0.5f);
        dragAndDropOrText.setHorizontalAlignment(SwingConstants.CENTER);

        JLabel orText = new JLabel();
        orText.setOpaque(false);
        orText.setAlignmentX(0.5f);
        orText.setHorizontalAlignment(SwingConstants.CENTER);
        orText.setText("<html><p style=\"width:150px;text-align:center\">or</p></html>");

        JButton automaticallyMap = new JButton();
        automaticallyMap.setOpaque(false);
        automaticallyMap.setRolloverEnabled(false);
        automaticallyMap.setContentAreaFilled(false);
        automaticallyMap.setBorder(null);
        automaticallyMap.setAlignmentX(0.5f);
        automaticallyMap.setHorizontalAlignment(SwingConstants.CENTER);
        // The link-styled button's only action is MappingManager.runUpdateCallback.
        automaticallyMap.addActionListener(e -> MappingManager.runUpdateCallback());
        automaticallyMap.setCursor(new Cursor(Cursor.HAND_CURSOR));
        automaticallyMap.setText("<html><p style=\\\"width:150px;text-align:center\\\"><a href=\\\"\\\">Map reads automatically</a></p></html>");
        
        // A 112-pixel top strut and large gaps stack the icon, text, "or" label and button
        // vertically, and an alignmentX of 0.5 centres each one.
        emptyPanel.add(Box.createVerticalStrut(112));
        emptyPanel.add(dragLabel);
        emptyPanel.add(Box.createVerticalStrut(CloningSizes.getLargeGap()));
        emptyPanel.add(dragAndDropOrText);
        emptyPanel.add(Box.createVerticalStrut(CloningSizes.getLargeGap()));
        emptyPanel.add(orText);
        emptyPanel.add(Box.createVerticalStrut(CloningSizes.getLargeGap()));
        emptyPanel.add(automaticallyMap);
        container.emptyPanel = emptyPanel;
        container.emptyPanel.setBackground(color);
        // Sharing the list's transfer handler means reads dropped on the placeholder are handled
        // the same way as drops on the list itself.
        container.emptyPanel.setTransferHandler(container.readList.getTransferHandler());

        JPanel headerPanel = new JPanel(new GridBagLayout());

        // The document name is cut to 25 characters by trimToLength so that it fits the header.
        String name = StringUtilities.trimToLength(reference.getDocumentOrThrow().getName(), 25, true);
        Icon icon = reference.getDocumentOrThrow().getIcons().getIcon16();

        JLabel title = new JLabel("<html><strong>" + name + "</strong></html>", icon, SwingConstants.LEFT);

        title.setIconTextGap(CloningSizes.getSmallGap());
        title.setBorder(BorderFactory.createEmptyBorder(0, CloningSizes.getSmallGap(), 0, 0));
        // Fixes the preferred size at the value computed now from the trimmed name and the icon.
        title.setPreferredSize(new Dimension(title.getPreferredSize().width, title.getPreferredSize().height));

        // The title takes all spare header width (weightx 1), which pushes the menu button in
        // column 1 to the right edge.
        GridBagConstraints constraints = new GridBagConstraints();
        constraints.anchor = GridBagConstraints.LINE_START;
        constraints.fill = (GridBagConstraints.HORIZONTAL);
        constraints.weightx = 1.0;
        constraints.insets = new Insets(0, 0, 0, 0);

        headerPanel.add(title, constraints);

        JPanel panel = container.createActionButton();

        GridBagConstraints constraints2 = new GridBagConstraints();
        constraints2.gridx = 1;
        constraints2.anchor = GridBagConstraints.LINE_END;
        constraints2.fill = (GridBagConstraints.HORIZONTAL);
        constraints2.insets = new Insets(0, 0, 0, 0);

        headerPanel.add(panel, constraints2);
        headerPanel.setBackground(color);

        // The viewport and pane copy this colour, so the area below a short list matches the rows.
        container.readList.setBackground(UI.General.getPanelDarkColor());
        JScrollPane pane = new JScrollPane(container.readList,
                ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
                ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER) {

            // pass the wheel event on to the parent unless this pane can scroll vertically itself
            @Override
            protected void processMouseWheelEvent(MouseWheelEvent e) {
                // A shift-wheel event always goes to the parent, which leaves horizontal scrolling
                // to an enclosing component.
                if(getVerticalScrollBar() != null && getVerticalScrollBar().isVisible() && !e.isShiftDown()) {
                    super.processMouseWheelEvent(e);
                }
                else {
                    getParent().dispatchEvent(e);
                }
            }
        };

        pane.getViewport().setBackground(container.readList.getBackground());
        // The top padding takes one of two values depending on g.g(). The viewport border's side
        // padding keeps rows away from the column edges.
        pane.setBorder(BorderFactory.createEmptyBorder(g.g() ? CloningSizes.getMediumGap() - 1 : CloningSizes.getSmallGap() + 2, 0, 0, 0));
        pane.setViewportBorder(BorderFactory.createEmptyBorder(0, CloningSizes.getSmallGap(), 0, CloningSizes.getSmallGap()));
        pane.setBackground(container.readList.getBackground());

        container.buildPanel(pane, headerPanel);

        return container;
    }

    /**
     * Builds the unmapped-reads column on MappingManager's main list. It has a light background,
     * an "All reads mapped" placeholder and an add-more-reads button below the list.
     */
    public static ReadListContainer forUnmappedReads(int numberOfStartingReads) {
        ReadListContainer instance = new ReadListContainer(MappingManager.getMainList());
        Color color = ColorPalette.getLightPanelBackground();

        instance.setPanelToShowWhenEmpty("All reads mapped", UnmappedReadsHolderPanel.EMPTY_ICON, ColorPalette.getLightPanelBackground());
        UnmappedReadsHeaderPanel headerPanel = new UnmappedReadsHeaderPanel();

        JPanel scrollPanel = new JPanel();

        BorderLayout layout = new BorderLayout();
        layout.setVgap(0);
        scrollPanel.setLayout(layout);

        instance.readList.setBackground(color);
        JScrollPane pane = new JScrollPane(instance.readList, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
                ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);

        pane.getViewport().setBackground(color);
        pane.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        pane.setViewportBorder(BorderFactory.createEmptyBorder(0, CloningSizes.getSmallGap(), 0, CloningSizes.getSmallGap()));
        pane.setBackground(color);

        scrollPanel.add(pane, BorderLayout.CENTER);
        scrollPanel.setBackground(color);

        final JButton addMoreReadsButton = new JButton("Add more reads", StandardIcons.plus.getIcons().getIcon16());

        // Each chosen document is wrapped in a SingleReadListItem and added through
        // MappingManager. The panel is refreshed once, after all documents are added.
        addMoreReadsButton.addActionListener(e ->  {
            ExtraReadsDocumentChooser.chooseReads(addMoreReadsButton).forEach(d -> MappingManager
                    .addItem(instance.readList, new SingleReadListItem(d)));
            instance.readList.updatePanel();
        });

        // After every model change, the button's visibility is set to the result of
        // MappingManager.isListEmpty for this list.
        instance.addChangeListener(() -> addMoreReadsButton.setVisible(MappingManager.isListEmpty(instance.readList)));

        JPanel buttonPanel = new JPanel();
        buttonPanel.setBackground(color);
        buttonPanel.add(addMoreReadsButton);
        // Starting state: the button is hidden when the column began with zero reads. The rule
        // above takes over at the first model change.
        addMoreReadsButton.setVisible(numberOfStartingReads != 0);
        scrollPanel.add(buttonPanel, BorderLayout.SOUTH);

        // The header goes at the top, and the card stack holds the scroll panel and the
        // placeholder.
        instance.buildPanel(scrollPanel, headerPanel);

        return instance;
    }

    /**
     * Builds the header's menu button. The supplier passed to the button creates a new popup from
     * the current selection.
     */
    private JPanel createActionButton() {
        JPanel panel = new JPanel();

        ToggleMenuButton button = new ToggleMenuButton(
                IconUtilities.getIcons("kebab16.png").getIcon16(),
                IconUtilities.getIcons("kebabWhite16.png").getIcon16(),
                () -> getReferencePopupMenu(), panel);

        button.setBackground(ColorPalette.getPanelDarkColor());

        panel.setOpaque(false);
        panel.add(button);

        // Receives all MappingManager read-list events but acts only on SELECTION events whose
        // adjustment has finished. It reads the selection from this container's own list: any
        // selected row toggles the button on, and none toggles it off.
        MappingManager.addReadListListener(readListUpdateEvent -> {
            if(readListUpdateEvent.type == ReadListUpdateEvent.Type.SELECTION &&
                    !readList.getSelectionModel().getValueIsAdjusting()) {
                boolean rowsSelected = readList.getSelectedRow() != -1;
                if(rowsSelected) {
                    button.toggleOn();
                }
                else {
                    button.toggleOff();
                }
            }
        });

        return panel;
    }

    /**
     * Chooses the menu items from three states: no reads, reads with nothing selected, and reads
     * with a selection.
     */
    private JPopupMenu getReferencePopupMenu() {
        // True only for two or more selected rows. For example, one selected row gives false here
        // but true for hasSelection.
        boolean hasSelectedItems = readList.getSelectedRows().length > 1;
        boolean hasReads = !getReads().isEmpty();
        boolean hasSelection = readList.getSelectedRows().length != 0;
        // Short-circuit evaluation skips the group check when nothing is selected.
        boolean hasGroups = hasSelection && MappingManager.hasSelectedGroups(readList);

        ReadContextMenu menu = new ReadContextMenu(readList, hasSelectedItems);

        // With no reads, the list actions appear disabled, and only remove-reference and
        // move-to-reads are enabled.
        if(!hasReads) {
            menu.addClearReferenceItem(false)
                    .addSortAlphabeticallyItem(false)
                    .addSelectAllReadsItem(false)
                    .addSeparator()
                    .addRemoveReferenceItem(true)
                    .addMoveReferenceToReadsItem(true);
        }
        else {
            if (!hasSelection) {
                menu.addClearReferenceItem(true)
                        .addSortAlphabeticallyItem(true)
                        .addSelectAllReadsItem(true)
                        .addSeparator()
                        .addRemoveReferenceItem(true);
            }
            else {
                // Ungroup is enabled only when the selection contains groups. All other items in
                // this branch are enabled.
                menu.addMapSelectedToMenu(true)
                        .addSortAlphabeticallyItem(true)
                        .addUnselectSelectedItem(true)
                        .addGroupSelectedItem(true)
                        .addUngroupSelectedItem(hasGroups)
                        .addSeparator()
                        .addClearSelectedItem(true)
                        .addRemoveSelectedItem(true);
            }
        }

        return menu.getMenu();
    }

    /**
     * Puts the header at the top and the card stack in the centre. The preferred width is fixed at
     * 300, and the height is left to the layout.
     */
    private void buildPanel(JComponent scrollPanel, JPanel header) {
        setLayout(new BorderLayout());
        setPreferredSize(new Dimension(300, 0));
        setOpaque(false);

        cards = new JPanel();

        // A transparent scroll panel makes the card stack transparent. An opaque one gives the
        // stack its background at the end of this method.
        if(!scrollPanel.isOpaque()) {
            cards.setOpaque(false);
        }

        cardLayout = new CardLayout();
        cards.setLayout(cardLayout);

        cards.add(emptyPanel, "empty");
        cards.add(scrollPanel, "list");

        // The first card follows the current row count, because the model listener only reacts to
        // later changes.
        cardLayout.show(cards, readList.getRowCount() == 0 ? "empty" : "list");

        add(header, BorderLayout.NORTH);
        add(cards, BorderLayout.CENTER);

        if(scrollPanel.isOpaque()) {
            cards.setBackground(scrollPanel.getBackground());
        }
    }

    /**
     * Builds a placeholder with the icon centred above text that wraps at 150 pixels, pushed down
     * by a 150-pixel strut.
     */
    private JPanel panelForEmptyPanel(String labelName, Icon icon) {
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));

        JLabel dragAndDrop = new JLabel(
                "<html><p style=\"width:150px;text-align:center\">" + labelName + "</p></html>",
                icon, SwingConstants.CENTER);

        dragAndDrop.setIconTextGap(CloningSizes.getLargeGap());
        dragAndDrop.setHorizontalTextPosition(SwingConstants.CENTER);
        dragAndDrop.setVerticalTextPosition(SwingConstants.BOTTOM);

        panel.add(Box.createVerticalStrut(150));
        panel.add(dragAndDrop);

        return panel;
    }

    /**
     * Replaces the placeholder and gives it the list's current transfer handler, so the handler
     * has to be set first. Calling this after buildPanel only changes the field; the card already
     * added stays in place.
     */
    public void setPanelToShowWhenEmpty(String labelName, Icon icon, Color backgroundColor) {
        this.emptyPanel = panelForEmptyPanel(labelName, icon);
        if(backgroundColor == null) {
            emptyPanel.setOpaque(false);
        }
        else {
            emptyPanel.setBackground(backgroundColor);
        }
        emptyPanel.setTransferHandler(readList.getTransferHandler());
    }

    /**
     * Runs the callback on every model event of the list, whatever kind of event it is.
     */
    public void addChangeListener(Runnable runnable) {
        readList.getModel().addTableModelListener(l -> runnable.run());
    }

    private List<ReadListItem> getReads() {
        return readList.getAllItems();
    }
}
