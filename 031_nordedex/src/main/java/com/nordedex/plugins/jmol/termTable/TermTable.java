package com.nordedex.plugins.jmol.termTable;

import com.nordedex.components.GPanel;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * TermTable displays a scrollable table of TermPanel objects.  Each of the
 * discreet panels contains two buttons, one for adding a new TermPanel below
 * the current one, and one for removing the current one.  The TermPanel's
 * all use the same InternalTermPanelFactory while created.
 *
 */
public class TermTable extends GPanel {
    private List panels = new ArrayList();
    private final InternalTermPanelFactory factory;
    private JPanel tablePanel = new GPanel();
    /**
     * Starts with four rows so a short table still lays out four equal row slots; the count grows
     * as panels are added.
     */
    private GridLayout gridLayout = new GridLayout(4, 1);
    /**
     * Added to the preferred width so the scrollbar, when it appears, does not squeeze the rows.
     */
    final private int scrollWidth;

    /**
     * Creates a new TermTable object.
     *
     * @param factory the factory which will be used to create the different
     *                TermPanel objects it contains.
     * @param panelData each is passed to the factory to create a panel
     */
    public TermTable(InternalTermPanelFactory factory, List panelData) {
        this.factory = factory;

        setLayout(new BorderLayout());

        JScrollPane scrollPane = new JScrollPane(tablePanel, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
            JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        add(scrollPane, BorderLayout.CENTER);
        scrollPane.setBorder(BorderFactory.createEmptyBorder());
        scrollPane.getViewport().setOpaque(false);
        scrollPane.setOpaque(false);
        scrollWidth = scrollPane.getVerticalScrollBar().getPreferredSize().width;

        tablePanel.setLayout(gridLayout);
        // The table always holds at least one row, so an empty or null list still yields a single
        // default panel.
        if((panelData == null) || (panelData.size() == 0)) {
            addPanel(null);
        } else {
            for (Iterator iter = panelData.iterator(); iter.hasNext();) {
                Object element = iter.next();
                // Each element is inserted after the current last panel, keeping the rows in the
                // order of panelData.
                TermPanel lastPanel = (panels.size() == 0) ? null : (TermPanel)panels.get(panels.size() - 1);
                insertPanel(lastPanel, new TermPanel(factory.a(element), this));
            }
        }
    }

    public List getRules() throws IllegalStateException {
        List l = new ArrayList();
        for (int i = 0; i < panels.size(); i++) {
            TermPanel panel = (TermPanel) panels.get(i);
            try {
                l.add(panel.getValue());
            } catch (IllegalStateException e) {
                // Rows are numbered from 1 in the message, so a failure at index 0 reports Rule 1.
                throw new IllegalStateException("Rule " + (i + 1) + " is invalid:\n\n" + e.getMessage());
            }
        }

        return l;
    }

    private void insertPanel(TermPanel p, TermPanel newPanel) {
        // indexOf returns -1 for null or an unknown panel, so the new panel then goes to index 0,
        // the top.
        int index = panels.indexOf(p) + 1;
        panels.add(index, newPanel);
        if(panels.size() > gridLayout.getRows()) {
            gridLayout.setRows(panels.size());
        }
        tablePanel.add(newPanel, index);
        ((TermPanel)panels.get((index == 0) && (panels.size() != 1) ? 1 : 0)).setRemoveEnabled(panels.size() > 1);
        newPanel.update();
        refresh();
    }

    /**
     * Adds a new TermPanel row directly below the passed TermPanel.
     *
     * @param p the TermPanel which the new TermPanel should follow.  Can be
     *          null, in which case the new TermPanel will be first, or at
     *          the top of the table
     */
    public void addPanel(TermPanel p) {
        insertPanel(p, new TermPanel(factory.a(), this));
    }

    /**
     * Removes a TermPanel object from the list.  Updates the GridLayout's row
     * count, and updates the other TermPanel objects in the table.
     *
     * @param p the panel to be removed.
     */
    public void removePanel(TermPanel p) {
        int index = panels.indexOf(p);
        panels.remove(index);
        // Rows shrink only while above the initial four, so the grid never drops below four slots.
        if((panels.size() < gridLayout.getRows()) && (gridLayout.getRows() > 4)) {
            gridLayout.setRows(panels.size());
        }
        // The panel list and the component order in tablePanel must stay aligned, so both use the
        // same index.
        tablePanel.remove(index);
        ((TermPanel)panels.get(0)).setRemoveEnabled(panels.size() > 1);
        ((TermPanel)panels.get((index == 0) ? 0 : (index - 1))).update();
        refresh();
    }

    /**
     * Calls revalidate and then repaint.
     */
    public void refresh() {
        revalidate();
        repaint();
    }

    public Dimension getPreferredSize() {
        Dimension s = super.getPreferredSize();
        s.setSize(s.width + scrollWidth, s.height);
        return s;
    }

}
