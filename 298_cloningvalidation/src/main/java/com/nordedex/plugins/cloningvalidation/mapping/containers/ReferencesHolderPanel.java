/*
 * Shows the reference columns side by side in a strip that scrolls horizontally. Above the strip
 * is a header with a title, a reference counter, an add button and a menu. The panel listens to
 * MappingManager read-list events: ADD_REFERENCE appends a ReadListContainer for the event's list,
 * and REMOVE_REFERENCE drops the matching one. Either event then rebuilds the whole grid from the
 * references list, followed by a drop-zone column and a filler; all other event types are ignored.
 * Both the add button and the starting references add documents through MappingManager rather than
 * creating columns here.
 */
package com.nordedex.plugins.cloningvalidation.mapping.containers;

import com.nordedex.geneious.laf.g;
import com.nordedex.geneious.publicapi.components.GMenuItem;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;
import com.nordedex.plugins.cloningvalidation.ColorPalette;
import com.nordedex.plugins.cloningvalidation.CloningSizes;
import com.nordedex.plugins.cloningvalidation.components.ToggleMenuButton;
import com.nordedex.plugins.cloningvalidation.ExtraReadsDocumentChooser;
import com.nordedex.plugins.cloningvalidation.mapping.MappingManager;
import com.nordedex.plugins.cloningvalidation.mapping.ReadListUpdateEvent;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.MouseWheelEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;

/**
 * widget for holding references. Listens to the {@link com.nordedex.plugins.cloningvalidation.mapping.ReadListUpdateEvent} to keep
 * the display in sync with the managers' state.
 *
 */
public class ReferencesHolderPanel extends JPanel {

    /**
     * Reference columns in display order. Each rebuild reads from this list, and
     * getCurrentReferences returns it as is.
     */
    private final List<ReadListContainer> references = new ArrayList<>();
    private JButton addButton;
    private JToggleButton actionKebab;
    private final JScrollPane scrollpane;
    /**
     * Shows the number of reference columns after each rebuild.
     */
    private final CounterBox counter = new CounterBox(CloningSizes.getCounterHeight());

    public ReferencesHolderPanel(List<AnnotatedPluginDocument> startingReferences) {
        BorderLayout layout = new BorderLayout();
        layout.setVgap(0);
        layout.setHgap(0);
        this.setLayout(layout);
        setOpaque(false);

        addPanelHeader();

        scrollpane = new JScrollPane() {
            // only scroll with the wheel while shift is held
            @Override
            protected void processMouseWheelEvent(MouseWheelEvent e) {
                if (e.isShiftDown()) {
                    super.processMouseWheelEvent(e);
                }
            }
        };
        // The negative empty insets take one pixel off the line border's top, right and bottom
        // insets, so its edges overlap the neighbouring borders.
        scrollpane.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createEmptyBorder(-1, 0, -1, -1),
                BorderFactory.createLineBorder(ColorPalette.getBorderDarkColor(), CloningSizes.getBorderThickness())));
        scrollpane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        // The strip never scrolls vertically; each column's own list scrolls instead.
        scrollpane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_NEVER);
        // Each horizontal scroll unit moves the strip by 10 pixels.
        scrollpane.getHorizontalScrollBar().setUnitIncrement(10);
        scrollpane.setOpaque(false);

        add(scrollpane);

        MappingManager.addReadListListener(event -> {
            if (event.type == ReadListUpdateEvent.Type.ADD_REFERENCE) {
                references.add(ReadListContainer.forReference(event.readList));

                // scroll to right
                JScrollBar horizontalScrollBar = scrollpane.getHorizontalScrollBar();
                horizontalScrollBar.setValue(horizontalScrollBar.getMaximum());
            } else if(event.type == ReadListUpdateEvent.Type.REMOVE_REFERENCE) {
                // Columns are matched by ReadList equality. The grid is rebuilt even when no
                // column matches.
                references.removeIf(r -> r.getReadList().equals(event.readList));
            } else {
                // Other event types leave the grid and counter untouched.
                return;
            }

            // Rebuilds the grid from scratch. For example, with two references they take columns 0
            // and 1, the drop zone takes column 2, the filler takes column 3, and the counter
            // shows 2.
            JPanel panel = new JPanel(new GridBagLayout());
            panel.setOpaque(false);
            int column = 0;
            for (ReadListContainer currentReference : references) {
                panel.add(currentReference, getStandardConstraints(column));
                column++;
            }

            addFinalExtraReferencesPanel(panel, column);

            // The new grid replaces the old view completely, and the viewport is made transparent
            // so the panel behind it shows.
            scrollpane.setViewportView(panel);
            scrollpane.getViewport().setOpaque(false);

            counter.updateCount(column);
        });
        
        // With no starting references, the drop zone and filler are laid out here so the strip is
        // not blank before the first event.
        if(startingReferences.isEmpty()) {
            JPanel panel = new JPanel(new GridBagLayout());
            panel.setOpaque(false);
            addFinalExtraReferencesPanel(panel, 0);
            scrollpane.setViewportView(panel);
            scrollpane.getViewport().setOpaque(false);
        }
        else {
            // The listener is registered above before this runs, so any ADD_REFERENCE events
            // raised by these calls build the columns.
            startingReferences.forEach(MappingManager::addReferenceDocument);
        }
    }

    /**
     * Header row order: title, counter, then glue that pushes the add and menu buttons to the
     * right edge.
     */
    private void addPanelHeader() {
        JPanel headerPanel = new JPanel();
        headerPanel.setLayout(new BoxLayout(headerPanel, BoxLayout.X_AXIS));
        headerPanel.setOpaque(false);

        JLabel referenceLabel = new JLabel("References");
        referenceLabel.setHorizontalAlignment(SwingConstants.CENTER);
        referenceLabel.setBorder(null);

        headerPanel.add(Box.createHorizontalStrut(CloningSizes.getSmallGap()));
        headerPanel.add(referenceLabel);
        headerPanel.add(Box.createHorizontalStrut(CloningSizes.getMediumGap()));
        headerPanel.add(counter);
        headerPanel.add(Box.createHorizontalGlue());

        // Uses a 16-pixel or 20-pixel plus icon depending on g.g().
        addButton = new JButton(g.g() ? StandardIcons.plus.getIcons().getIcon16() : StandardIcons.plus.getIcons().getIcon(20));
        addButton.addActionListener(e -> addUserSelectedReference());
        addButton.setBorderPainted(false);
        addButton.setBackground(ColorPalette.getPanelContentBackground());

        // The popup is rebuilt each time it opens, so its enabled states match the current
        // mapping.
        actionKebab = new ToggleMenuButton(g.g() ? IconUtilities.getIcons("kebab16.png").getIcon16() :
                IconUtilities.getIcons("kebab24.png").getIcon(20),
                g.g() ? IconUtilities.getIcons("kebabWhite16.png").getIcon16() :
                        IconUtilities.getIcons("kebabWhite24.png").getIcon(20),
                () -> {
            JPopupMenu boxMenu = new JPopupMenu();

            // Reset is enabled only when MappingManager reports reference items. Remove-all is
            // enabled only when at least one column exists.
            boolean canResetMapping = MappingManager.hasReferenceItems();

            JMenuItem reset = new GMenuItem("Reset mapping");
            reset.setToolTipText("Reset reference mappings");
            reset.addActionListener(a -> MappingManager.moveAllReferenceItemsToMain());
            reset.setEnabled(canResetMapping);

            JMenuItem removeAll = new GMenuItem("Remove all references");
            removeAll.setToolTipText("Remove all references");
            removeAll.addActionListener(a -> MappingManager.removeAllReferences());
            removeAll.setEnabled(!references.isEmpty());

            boxMenu.add(reset);
            boxMenu.addSeparator();
            boxMenu.add(removeAll);
            return boxMenu;
        }, this);

        actionKebab.setBackground(ColorPalette.getPanelContentBackground());

        headerPanel.add(addButton);
        headerPanel.add(actionKebab);
        headerPanel.add(Box.createHorizontalStrut(CloningSizes.getSmallGap()));

        // The outer negative insets cancel the line border's thickness on the top and right so
        // that it overlaps adjacent edges. The inner empty border adds vertical padding.
        headerPanel.setBorder(
                BorderFactory.createCompoundBorder(BorderFactory.createCompoundBorder(
                        BorderFactory.createEmptyBorder(-(CloningSizes.getBorderThickness()), 0, 0, -CloningSizes.getBorderThickness()),
                        BorderFactory.createLineBorder(ColorPalette.getBorderDarkColor(), CloningSizes.getBorderThickness())),
                        BorderFactory.createEmptyBorder(CloningSizes.getHeaderVerticalPadding(), 0, CloningSizes.getHeaderVerticalPadding(), 0)));

        add(headerPanel, BorderLayout.NORTH);
    }

    /**
     * Does nothing when the chooser returns no documents. Otherwise each chosen document goes to
     * MappingManager.addReferenceDocument.
     */
    private void addUserSelectedReference() {
        List<AnnotatedPluginDocument> toAdd = ExtraReadsDocumentChooser.chooseDocuments(this);
        if(toAdd.isEmpty()) {
            return;
        }
        toAdd.forEach(MappingManager::addReferenceDocument);
    }

    /**
     * Adds the dashed drop-zone column at the given index and a filler column right after it.
     */
    private void addFinalExtraReferencesPanel(JPanel overallPanel, int column) {
        JPanel extraReadsPanel = ReadListContainer.forEmptyConvertToReferencePanel();

        // Matches the 300-pixel preferred width of the reference columns.
        extraReadsPanel.setPreferredSize(new Dimension(300, 0));

        // Dashes are 2 units long with 2-unit gaps and rounded ends.
        extraReadsPanel.setBorder(BorderFactory.createDashedBorder(
                ColorPalette.getShadowColor(),
                CloningSizes.getDashedBorderThickness(),
                2.f,
                2.f,
                true));

        extraReadsPanel.setOpaque(false);

        overallPanel.add(extraReadsPanel, getStandardConstraints(column));

        JPanel space = new JPanel();
        space.setOpaque(false);

        // The filler's weight of 100 against 1 per column gives it nearly all spare width. For
        // example, with three columns it gets 100/103 of the extra space, so the columns stay
        // packed at the left.
        GridBagConstraints spaceConstraint = getStandardConstraints(column + 1);
        spaceConstraint.fill = GridBagConstraints.HORIZONTAL;
        spaceConstraint.weightx = 100;

        overallPanel.add(space, spaceConstraint);
    }

    /**
     * Places a cell in row 0 at the given column and stretches it vertically to full height. It
     * has small gaps on the top, left and bottom, and none on the right.
     */
    private GridBagConstraints getStandardConstraints(int column) {
        GridBagConstraints constraints = new GridBagConstraints();

        constraints.gridx = column;
        constraints.gridy = 0;
        constraints.anchor = GridBagConstraints.LINE_START;
        constraints.fill = GridBagConstraints.VERTICAL;
        constraints.weighty = 1.0;
        constraints.weightx = 1.f;
        constraints.insets = new Insets(CloningSizes.getSmallGap(), CloningSizes.getSmallGap(), CloningSizes.getSmallGap(), 0);

        return constraints;
    }

    /**
     * Returns the live list, not a copy, so changes to it alter what the next rebuild shows.
     */
    public List<ReadListContainer> getCurrentReferences() {
        return references;
    }
}
