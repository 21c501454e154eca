/*
 * Wraps a ReadList in a panel with a header on top and, below it, a card area that shows either
 * the list or a placeholder depending on whether the list's table model has rows. Three static
 * factories build the variants: an empty drop target for turning files into references, a column
 * for one reference with a title and kebab menu, and the unmapped-reads column with an "Add more
 * reads" button. Each factory creates the container through the private constructor, prepares the
 * placeholder, and finishes with buildPanel. After that, the constructor's model listener switches
 * cards on every model change. The reference variant also listens to MappingManager selection
 * events to toggle its menu button, and it builds its popup menu anew each time the menu opens.
 */
package com.nordedex.plugins.cloningvalidation.mapping.containers;

import com.nordedex.geneious.publicapi.components.GTextPane;
import com.nordedex.geneious.publicapi.laf.UI;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.plugins.cloningvalidation.CloningValidationTheme;
import com.nordedex.plugins.cloningvalidation.ExtraReadsChooser;
import com.nordedex.plugins.cloningvalidation.components.ToggleMenuButton;
import com.nordedex.plugins.cloningvalidation.mapping.MappingManager;
import com.nordedex.plugins.cloningvalidation.mapping.ReadListPopupMenu;
import com.nordedex.plugins.cloningvalidation.mapping.ReadListUpdateEvent;
import com.nordedex.plugins.cloningvalidation.mapping.items.ReadListItem;
import com.nordedex.plugins.cloningvalidation.mapping.items.SingleReadListItem;
import com.nordedex.plugins.cloningvalidation.mapping.list.ConvertToReferenceTransferHandler;
import com.nordedex.plugins.cloningvalidation.mapping.list.ReadList;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.MouseWheelEvent;
import java.util.Collections;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.event.HyperlinkEvent;
import javax.swing.text.DefaultCaret;

public class ReadListContainer extends JPanel {

    /**
     * The same ReadList instance backs the visible list, the placeholder's transfer handler and
     * the popup menu.
     */
    protected final ReadList readList;

    /**
     * Placeholder card; a factory or setPanelToShowWhenEmpty must set it before buildPanel adds it
     * to the cards.
     */
    private JPanel emptyPanel;
    /**
     * cards and cardLayout are only assigned in buildPanel, so the constructor's listener depends
     * on buildPanel having run before the model next changes.
     */
    private JPanel cards;
    private CardLayout cardLayout;

    private ReadListContainer(ReadList list) {
        this.readList = list;
        // Re-evaluates the card on every table model event of any kind: zero rows shows "empty",
        // any other count shows "list".
        readList.getModel().addTableModelListener(l -> {
            if(readList.getModel().getRowCount() == 0) {
                cardLayout.show(cards, "empty");
            } else {
                cardLayout.show(cards, "list");
            }
        });
    }

    public ReadList getReadList() {
        return this.readList;
    }

    public static ReadListContainer forEmptyConvertToReferencePanel() {
        // Starts with no items, so the placeholder card shows until something is dropped.
        ReadList list = new ReadList(Collections.emptyList());
        ReadListContainer container = new ReadListContainer(list);

        Color readsColor = UI.General.getPanelLightColor();
        // This panel is passed to buildPanel as the header, not as the placeholder; with a
        // preferred size of 20 by 1 it forms a thin strip above the cards.
        JPanel emptyPanel = new JPanel(new GridBagLayout());
        emptyPanel.setPreferredSize(new Dimension(20,1));
        emptyPanel.setBackground(CloningValidationTheme.getPanelBackground());
        container.readList.setOpaque(false);

        // Set before setPanelToShowWhenEmpty, which copies the list's transfer handler onto the
        // placeholder, so drops on the empty card reach the same handler.
        container.readList.setTransferHandler(new ConvertToReferenceTransferHandler());
        JScrollPane listScroll = new JScrollPane(container.readList, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER) {
            @Override
            protected void processMouseWheelEvent(MouseWheelEvent e) {
                // Disable mousewheel
            }
        };
        listScroll.setBorder(BorderFactory.createEmptyBorder());

        container.setPanelToShowWhenEmpty("Drag and drop files to add a reference", IconUtilities.getIcons("import64.png").getOriginalIcon(), readsColor);

        container.buildPanel(listScroll, emptyPanel);

        return container;
    }

    /**
     * Builds the column for one reference. Its placeholder offers dragging reads in or a link that
     * starts automatic mapping, and its header shows the reference name and icon with a kebab menu
     * on the right.
     */
    public static ReadListContainer forReference(ReadList reference) {
        ReadListContainer container = new ReadListContainer(reference);

        Color referenceColor = CloningValidationTheme.getReferenceBackground();
        JPanel emptyPanel = new JPanel();
        emptyPanel.setLayout(new GridBagLayout());
        emptyPanel.setBackground(referenceColor);

        JLabel icon = new JLabel(StandardIcons.drag.getIcons().getIcon(64));

        GTextPane textPane = new GTextPane();
        textPane.setEditable(false);
        textPane.setContentType("text/html");
        textPane.setOpaque(false);

        textPane.setText("<html>" +
                "<p style=\"width:150px;text-align:center\">Drag items from the reads list to map to this reference</p>" +
                "<p style=\"width:150px;text-align:center\">or</p>" +
                "<p style=\"width:150px;text-align:center\"><a href=\"\">Map reads automatically</a></p>" +
                "</html>");
        textPane.addHyperlinkListener(e -> {
            // Only ACTIVATED events act, so hovering over the link does nothing; the empty href
            // makes the link a plain trigger with no target.
            if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
                MappingManager.mapReadsAutomatically();
            }
        });

        // Hide text caret
        textPane.setCaret(new DefaultCaret() {
            @Override
            public void paint(Graphics g) {
                // Do nothing and prevent the caret from being painted
            }
        });

        GridBagConstraints constraints = new GridBagConstraints();
        constraints.gridx = 0;
        constraints.gridy = 0;

        emptyPanel.add(icon, constraints);
        constraints.gridy = 1;
        emptyPanel.add(textPane, constraints);

        container.emptyPanel = emptyPanel;
        container.emptyPanel.setBackground(referenceColor);
        // Shares the list's transfer handler, so reads dropped on the placeholder are handled as
        // if dropped on the list.
        container.emptyPanel.setTransferHandler(container.readList.getTransferHandler());

        JPanel header = new JPanel(new GridBagLayout());

        // Names longer than 30 characters are shortened by trimToLength before being wrapped in
        // bold HTML.
        String name = StringUtilities.trimToLength(reference.getDocumentOrThrow().getName(), 30, true);
        Icon icon2 = reference.getDocumentOrThrow().getIcons().getIcon16();
        JLabel title = new JLabel("<html><strong>"+name+"</strong></html>", icon2, SwingConstants.LEFT);
        title.setBorder(new EmptyBorder(0,5,0,5));
        // Pins the preferred size to the one computed now, after the border is set, so later
        // changes do not resize the title.
        title.setPreferredSize(new Dimension(title.getPreferredSize().width, title.getPreferredSize().height));

        GridBagConstraints titleConstraints = new GridBagConstraints();
        titleConstraints.anchor = GridBagConstraints.LINE_START;
        titleConstraints.fill = GridBagConstraints.HORIZONTAL;
        // weightx 1 gives the title all spare header width, which pushes the action button (weight
        // 0) to the right edge.
        titleConstraints.weightx = 1;
        titleConstraints.insets = new Insets(0,0,0,0);
        header.add(title, titleConstraints);

        JPanel actionButton = container.createActionButton();
        GridBagConstraints buttonConstraints = new GridBagConstraints();
        buttonConstraints.gridx = 1;
        buttonConstraints.anchor = GridBagConstraints.LINE_END;
        buttonConstraints.fill = GridBagConstraints.HORIZONTAL;
        buttonConstraints.insets = new Insets(0,0,0,0);
        header.add(actionButton, buttonConstraints);

        header.setBackground(referenceColor);

        container.readList.setBackground(UI.General.getPanelDarkColor());

        JScrollPane listScroll = new JScrollPane(container.readList, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER) {
            @Override
            protected void processMouseWheelEvent(MouseWheelEvent e) {
                // Hand the event to the parent when this list cannot scroll vertically or shift is held
                if (getVerticalScrollBar() == null || !getVerticalScrollBar().isVisible() || e.isShiftDown()) {
                    // The parent has no wheel handling of its own, so AWT forwards the event to
                    // the nearest ancestor that has it, letting an outer scroll pane move instead
                    // of this list.
                    getParent().dispatchEvent(e);
                } else {
                    super.processMouseWheelEvent(e);
                }
            }
        };
        listScroll.setBorder(BorderFactory.createEmptyBorder(0,5,0,5));
        // Viewport and scroll pane take the list's dark background so no lighter area shows around
        // or below a short list.
        listScroll.getViewport().setBackground(container.readList.getBackground());
        listScroll.setBackground(container.readList.getBackground());
        container.buildPanel(listScroll, header);

        return container;
    }

    /**
     * Builds the unmapped-reads column around MappingManager's shared unmapped list.
     * numberOfStartingReads only sets the first visibility of the "Add more reads" button; after
     * that the change listener decides.
     */
    public static ReadListContainer forUnmappedReads(int numberOfStartingReads) {
        ReadListContainer container = new ReadListContainer(MappingManager.getUnmappedReadList());

        Color readsColor = CloningValidationTheme.getListBackground();
        container.setPanelToShowWhenEmpty("All reads mapped", UnmappedReadsHolderPanel.EMPTY_ICON, CloningValidationTheme.getListBackground());

        UnmappedReadsHeaderPanel reference = new UnmappedReadsHeaderPanel();
        
        JPanel holdingPanel = new JPanel();
        BorderLayout layout = new BorderLayout();
        layout.setVgap(0); // Ensure empty space between reference header and list is removed
        holdingPanel.setLayout(layout);

        container.readList.setBackground(readsColor);

        JScrollPane listScroll = new JScrollPane(container.readList, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        listScroll.getViewport().setBackground(readsColor);
        listScroll.setBorder(BorderFactory.createEmptyBorder(0,5,0,5));
        holdingPanel.add(listScroll, BorderLayout.CENTER);

        holdingPanel.setBackground(readsColor);

        JButton addMoreReadsButton = new JButton("Add more reads", StandardIcons.plus.getIcons().getIcon16());
        addMoreReadsButton.addActionListener( a -> {
            // Each chosen document becomes a SingleReadListItem added through MappingManager, and
            // updatePanel runs once after all additions, also when nothing was chosen.
            ExtraReadsChooser.chooseReadInfos(addMoreReadsButton)
                    .forEach(doc -> MappingManager.addReadItem(container.readList, new SingleReadListItem(doc)));
            container.readList.updatePanel();
        });

        // Runs on every model change of this list, so the button shows or hides as
        // MappingManager.canAddReads changes.
        container.addChangeListener(() -> addMoreReadsButton.setVisible(MappingManager.canAddReads(container.readList)));

        JPanel southPanel = new JPanel();
        southPanel.setBackground(readsColor);
        southPanel.add(addMoreReadsButton);

        // E.g. starting with 0 reads hides the button until the next model change re-evaluates
        // canAddReads.
        addMoreReadsButton.setVisible(numberOfStartingReads != 0);

        holdingPanel.add(southPanel, BorderLayout.SOUTH);

        container.buildPanel(holdingPanel, reference);

        return container;
    }

    private JPanel createActionButton() {
        JPanel panel = new JPanel();
        // The popup comes from a method reference, so getReferencePopupMenu runs on each opening
        // and reflects the selection at that moment.
        ToggleMenuButton menuButton = new ToggleMenuButton(IconUtilities.getIcons("kebab16.png").getIcon16(), IconUtilities.getIcons("kebabWhite16.png").getIcon16(), this::getReferencePopupMenu, panel);
        menuButton.setOpaque(false);
        panel.setBorder(BorderFactory.createEmptyBorder(0,0,0,6));
        panel.setOpaque(false);
        panel.add(menuButton);

        // Reacts to SELECTION events from any list but inspects only this container's selection.
        // It also waits until the selection stops adjusting, so a drag-select toggles once: the
        // button turns on for any selected row and off when the selected row is -1.
        MappingManager.ReadListUpdateListener listener = e -> {
            if(e.type == ReadListUpdateEvent.Type.SELECTION && !readList.getSelectionModel().getValueIsAdjusting()) {
                if(readList.getSelectedRow() != -1) {
                    menuButton.toggleOn();
                } else {
                    menuButton.toggleOff();
                }
            }
        };
        MappingManager.addListener(listener);

        return panel;
    }

    private JPopupMenu getReferencePopupMenu() {
        // True only with more than one row selected, e.g. three selected rows give true and one
        // gives false.
        boolean disableAutoRemove = readList.getSelectedRows().length > 1;
        boolean hasReads = !getReads().isEmpty();
        boolean hasSelectedRows = readList.getSelectedRows().length != 0;
        // Short-circuits, so canUngroupSelection is asked only when something is selected.
        boolean canUngroupSelection = hasSelectedRows && MappingManager.canUngroupSelection(readList);

        ReadListPopupMenu popupMenu = new ReadListPopupMenu(readList, disableAutoRemove);
        // With no reads, only removing the reference or moving it back to reads is enabled. With
        // reads but no selection, the menu offers whole-reference actions. With a selection, it
        // acts on the selected reads, and ungroup is enabled only when MappingManager allows it.
        if(!hasReads) {
            popupMenu.addClearReferenceItem(false)
                    .addSortItem(false)
                    .addSelectAllReadsItem(false)
                    .addSeparator()
                    .addRemoveReferenceItem(true)
                    .addMoveReferenceToReadsItem(true);
        } else if(!hasSelectedRows) {
            popupMenu.addClearReferenceItem(true)
                    .addSortItem(true)
                    .addSelectAllReadsItem(true)
                    .addSeparator()
                    .addRemoveReferenceItem(true);
        } else {
            popupMenu.addMapSelectedMenu(true)
                    .addSortItem(true)
                    .addUnselectItem(true)
                    .addGroupSelectedItem(true)
                    .addUngroupSelectedItem(canUngroupSelection)
                    .addSeparator()
                    .addClearSelectedItem(true)
                    .addRemoveSelectedItem(true);
        }

        return popupMenu.getPopupMenu();
    }

    /**
     * Adds emptyPanel as the "empty" card, so it must run after emptyPanel is set. A preferred
     * height of 0 leaves the height to the parent layout while the width stays 300.
     */
    private void buildPanel(JComponent list, JPanel header) {
        setLayout(new BorderLayout());
        setPreferredSize(new Dimension(300, 0));
        setBackground(CloningValidationTheme.getPanelBackground());
        setBorder(new EmptyBorder(5,5,5,5));

        this.cards = new JPanel();
        cardLayout = new CardLayout();
        cards.setLayout(cardLayout);
        cards.add(emptyPanel, "empty");
        cards.add(list, "list");

        // The first card is chosen here because the constructor's listener only fires on later
        // model changes.
        cardLayout.show(cards, readList.getRowCount() == 0 ? "empty" : "list");

        add(header, BorderLayout.NORTH);
        add(cards, BorderLayout.CENTER);

        // Cards take the list component's background so the area behind either card matches.
        cards.setBackground(list.getBackground());
    }

    private JPanel panelForEmptyPanel(String text, Icon icon) {
        JPanel emptyPanel = new JPanel(new GridBagLayout());

        GridBagConstraints constraints = new GridBagConstraints();
        // The fixed 150-pixel paragraph width wraps long text centred, and the text positions
        // place it under the icon.
        JLabel dragDropLabel = new JLabel("<html><p style=\"width:150px;text-align:center\">" + text + "</p></html>", icon, JLabel.CENTER);
        dragDropLabel.setHorizontalTextPosition(JLabel.CENTER);
        dragDropLabel.setVerticalTextPosition(JLabel.BOTTOM);
        emptyPanel.add(dragDropLabel, constraints);

        return emptyPanel;
    }

    /**
     * Only takes effect before buildPanel; afterwards the field changes but the cards keep the old
     * placeholder. It copies the transfer handler present now, so a handler set later is not
     * picked up.
     */
    public void setPanelToShowWhenEmpty(String label, Icon icon, Color backgroundColour) {
        this.emptyPanel = panelForEmptyPanel(label, icon);
        this.emptyPanel.setBackground(backgroundColour);
        this.emptyPanel.setTransferHandler(readList.getTransferHandler());
    }

    public void addChangeListener(Runnable runnable) {
        // The runnable gets no event details and runs for every kind of table model change.
        readList.getModel().addTableModelListener(l -> runnable.run());
    }

    private List<ReadListItem> getReads() {
        return readList.getAllItems();
    }
}
