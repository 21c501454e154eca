/*
 * Shows all references side by side in one horizontally scrolling row, under a header with a
 * title, a count, an add button and a kebab menu. The panel keeps its own list of
 * ReadListContainer columns. It rebuilds the whole row whenever MappingManager reports
 * ADD_REFERENCE or REMOVE_REFERENCE, and each rebuilt row ends with a dashed drop target for new
 * references and then a filler. The listener is registered before the starting references are
 * passed to MappingManager.addReference, so any events those calls raise are handled. With no
 * starting references, the row holds only the drop target.
 */
package com.nordedex.plugins.cloningvalidation.mapping.containers;

import com.nordedex.geneious.publicapi.components.GMenuItem;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;
import com.nordedex.plugins.cloningvalidation.CloningValidationTheme;
import com.nordedex.plugins.cloningvalidation.ExtraReadsChooser;
import com.nordedex.plugins.cloningvalidation.components.ToggleMenuButton;
import com.nordedex.plugins.cloningvalidation.mapping.MappingManager;
import com.nordedex.plugins.cloningvalidation.mapping.ReadListUpdateEvent;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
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
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;

public class ReferencesHolderPanel extends JPanel {

    /**
     * Column order follows event order: additions append at the end, and removals match by
     * ReadList equality.
     */
    private final List<ReadListContainer> references;
    private final CounterBox counter;
    private JButton addButton;
    private JToggleButton actionKebab;
    private final JScrollPane scrollpane;

    public ReferencesHolderPanel(List<AnnotatedPluginDocument> startingReferences) {
        this.references = new ArrayList<>();
        this.counter = new CounterBox(16);

        BorderLayout borderLayout = new BorderLayout();
        borderLayout.setVgap(0);
        borderLayout.setHgap(0);
        setLayout(borderLayout);

        addPanelHeader();

        this.scrollpane = new JScrollPane() {
            @Override
            protected void processMouseWheelEvent(MouseWheelEvent e) {
                // This pane moves on the wheel only with shift held; other wheel events are
                // dropped here, which leaves vertical scrolling to each column's own list.
                if(e.isShiftDown()) {
                    super.processMouseWheelEvent(e);
                }
            }
        };
        scrollpane.setBorder(new CompoundBorder(new LineBorder(CloningValidationTheme.getBorderColor(),2), new EmptyBorder(-2,0,-2,-2)));
        scrollpane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        // No vertical scroll bar ever appears; columns fill the height and scroll their own lists.
        scrollpane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER);
        scrollpane.getHorizontalScrollBar().setUnitIncrement(10);
        add(scrollpane);

        MappingManager.addListener((MappingManager.ReadListUpdateListener) event -> {
            // Creates one new container per added ReadList; other event types return before the
            // row is rebuilt.
            if(event.type == ReadListUpdateEvent.Type.ADD_REFERENCE) {
                references.add(ReadListContainer.forReference(event.readList));
                JScrollBar horizontalScroll = scrollpane.getHorizontalScrollBar();
                horizontalScroll.setValue(horizontalScroll.getMaximum());
            } else if(event.type == ReadListUpdateEvent.Type.REMOVE_REFERENCE) {
                references.removeIf(r -> r.getReadList().equals(event.readList));
            } else {
                return;
            }

            // Rebuilds from scratch so column indices always run from 0 without gaps. E.g. with
            // three references the columns take gridx 0, 1 and 2, the drop target 3 and the filler
            // 4, and the counter shows 3.
            JPanel panel = new JPanel(new GridBagLayout());
            int count = 0;
            for (ReadListContainer reference : references) {
                panel.add(reference, getStandardConstraints(count));
                count ++;
            }

            addFinalExtraReferencesPanel(panel, count);
            scrollpane.setViewportView(panel);
            counter.updateCount(count);
        });

        // The counter keeps its initial 0 on this path, since only the listener calls updateCount.
        if(startingReferences.isEmpty()) {
            JPanel panel = new JPanel(new GridBagLayout());
            addFinalExtraReferencesPanel(panel, 0);
            scrollpane.setViewportView(panel);
        } else {
            startingReferences.forEach(MappingManager::addReference);
        }

    }

    private void addPanelHeader() {
        JPanel header = new JPanel();
        BoxLayout layout = new BoxLayout(header, BoxLayout.X_AXIS);
        header.setLayout(layout);
        header.setBackground(CloningValidationTheme.getPanelBackground());

        JLabel title = new JLabel("References");
        title.setHorizontalAlignment(SwingConstants.CENTER);
        title.setFont(title.getFont().deriveFont(Font.BOLD));
        title.setBorder(BorderFactory.createEmptyBorder(0,5,0,0));
        header.add(title);

        header.add(Box.createHorizontalStrut(10));
        header.add(counter);

        header.add(Box.createHorizontalGlue());

        this.addButton = new JButton(StandardIcons.plus.getIcons().getIcon24());
        addButton.addActionListener(a -> addUserSelectedReference());
        addButton.setBorder(null);
        addButton.setBackground(CloningValidationTheme.getPanelBackground());
        addButton.setRolloverEnabled(false);

        // The popup is built on each opening, so its enabled states are current: reset needs
        // existing mappings, and remove-all needs at least one reference column.
        actionKebab = new ToggleMenuButton(IconUtilities.getIcons("kebab24.png").getIcon24(), IconUtilities.getIcons("kebabWhite24.png").getIcon24(), () -> {
            JPopupMenu popup = new JPopupMenu();

            boolean hasMappings = MappingManager.hasMappings();

            final JMenuItem unmapItem = new GMenuItem("Reset mapping");
            unmapItem.setToolTipText("Reset reference mappings");
            unmapItem.addActionListener(a -> MappingManager.resetMapping());
            unmapItem.setEnabled(hasMappings);

            final JMenuItem removeAllItem = new GMenuItem("Remove all references");
            removeAllItem.setToolTipText("Remove all references");
            removeAllItem.addActionListener(a -> MappingManager.removeAllReferences());
            removeAllItem.setEnabled(!references.isEmpty());

            popup.add(unmapItem);
            popup.addSeparator();
            popup.add(removeAllItem);

            return popup;
        }, this);

        header.add(addButton);
        header.add(Box.createHorizontalStrut(10));
        header.add(actionKebab);

        header.setBorder(new CompoundBorder(new EmptyBorder(-2,0,0,-2), new LineBorder(CloningValidationTheme.getBorderColor(),2)));

        add(header, BorderLayout.NORTH);
    }

    private void addUserSelectedReference() {
        List<AnnotatedPluginDocument> doc = ExtraReadsChooser.chooseDocuments(this);
        // Choosing nothing gives an empty list and adds nothing.
        if(doc.isEmpty()) {
            return;
        }
        doc.forEach(MappingManager::addReference);
    }

    /**
     * count is the first free column; the drop target takes it and the filler takes count + 1.
     */
    private void addFinalExtraReferencesPanel(JPanel panel, int count) {
        JPanel emptyRead = ReadListContainer.forEmptyConvertToReferencePanel();
        emptyRead.setPreferredSize(new Dimension(300,0));
        Border matteBorder = new EmptyBorder(5, 5, 5, 5);
        Border dashedBorder = BorderFactory.createDashedBorder(CloningValidationTheme.getDashedBorderColor(), 2.5f, 2, 2, true);
        emptyRead.setBorder(new CompoundBorder(matteBorder, dashedBorder));
        emptyRead.setOpaque(false);
        panel.add(emptyRead, getStandardConstraints(count));

        JPanel filler = new JPanel();
        GridBagConstraints constraints = getStandardConstraints(count + 1);
        constraints.fill = GridBagConstraints.HORIZONTAL;
        // Each column has weight 1 and the filler 100, so the filler takes nearly all extra width,
        // e.g. 100 of every 104 parts with three columns, which keeps the columns packed to the
        // left.
        constraints.weightx = 100;
        panel.add(filler, constraints);
    }

    /**
     * Puts every item in row 0 at column rightList, anchored at line start and stretched
     * vertically with weighty 1 so columns use the full height.
     */
    private GridBagConstraints getStandardConstraints(int rightList) {
        GridBagConstraints constraints = new GridBagConstraints();
        constraints.gridx = rightList;
        constraints.gridy = 0;
        constraints.anchor = GridBagConstraints.LINE_START;
        constraints.fill = GridBagConstraints.VERTICAL;
        constraints.weighty = 1;
        constraints.weightx = 1;
        constraints.insets = new Insets(0,0,0,0);
        return constraints;
    }

    /**
     * Returns the field itself, so callers see later additions and removals, and any change they
     * make alters this panel's record of columns.
     */
    public List<ReadListContainer> getCurrentReferences() {
        return this.references;
    }
}
