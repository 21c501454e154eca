/*
 * Shows a scrollable vertical list of TermPanel rows and collects their values in order. The
 * panels list mirrors the children of tablePanel index for index, so each insert and removal
 * changes both at the same position. The table starts with one empty row when no initial values
 * are given. Whenever only one row remains, its remove button is disabled.
 */
package com.nordedex.plugins.jmol.termTable;

import com.nordedex.geneious.publicapi.components.GPanel;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;

/**
 * UI panel that allows editing of a list of terms, one row per term
 */
public class TermTable<T> extends GPanel {
    private List<TermPanel<T>> panels = new ArrayList<TermPanel<T>>();
    private final InternalTermPanelFactory<T> factory;
    private JPanel tablePanel = new GPanel();

    /**
     * The grid keeps at least four rows; with fewer terms, the extra slots stay empty instead of
     * the rows stretching.
     */
    private GridLayout gridLayout = new GridLayout(4, 1);
    private final int scrollWidth;

    public TermTable(final InternalTermPanelFactory<T> factory, List<T> initialValues) {
        this.factory = factory;
        setLayout(new BorderLayout());

        final JScrollPane scrollPane = new JScrollPane(tablePanel,
                ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
                ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER
        );
        add(scrollPane, BorderLayout.CENTER);
        scrollPane.setBorder(BorderFactory.createEmptyBorder());
        scrollPane.getViewport().setOpaque(false);
        scrollPane.setOpaque(false);
        scrollWidth = scrollPane.getVerticalScrollBar().getPreferredSize().width;

        tablePanel.setLayout(gridLayout);

        if(initialValues == null || initialValues.size() == 0) {
            addNewTermAfter(null);
        } else {
            for(T value : initialValues) {
                addTermAfter(panels.size() == 0 ? null : panels.get(panels.size() - 1), new TermPanel<T>(factory.create(value), this));
            }
        }

    }

    /**
     * @return A list of the values that have been populated in the panels
     */
    public List<T> getValues() throws IllegalStateException {
        List<T> values = new ArrayList<T>();
        for(int i=0; i < panels.size(); i++) {
            TermPanel<T> panel = panels.get(i);
            try {
                values.add(panel.getValue());
            } catch (IllegalStateException ex) {
                // Stops at the first invalid row and numbers it from 1, so a failure in the third
                // panel reads Rule 3 is invalid.
                throw new IllegalStateException("Rule " + (i + 1) + " is invalid:\n\n" + ex.getMessage());
            }

        }
        return values;
    }

    void addTerm(TermPanel<T> term) {
        addTermAfter(null, term);
    }

    private void addTermAfter(TermPanel<T> previousTerm, TermPanel<T> term) {
        // A null or unknown previousTerm gives indexOf -1, so the term is inserted at the top.
        final int index = panels.indexOf(previousTerm) + 1;
        panels.add(index, term);
        if(panels.size() > gridLayout.getRows()) {
            gridLayout.setRows(panels.size());
        }
        tablePanel.add(term, index);
        // Updates the remove button of an existing row: the second row if the new term went first,
        // otherwise the first row. Going from one row to two therefore enables the old row's
        // button, while a lone first row gets it disabled.
        panels.get(index == 0 && panels.size() != 1 ? 1 : 0).enableRemoveButton(panels.size() > 1);
        term.focusDefault();
        repaintMainPanel();
    }

    void addNewTermAfter(TermPanel<T> previousPanel) {
        addTermAfter(previousPanel, new TermPanel<T>(factory.create(), this));
    }

    void removeTerm(TermPanel<T> term) {
        final int index = panels.indexOf(term);
        panels.remove(index);
        // While above four, the row count shrinks by one per removal, so the grid never drops
        // below four rows.
        if(panels.size() < gridLayout.getRows() && gridLayout.getRows() > 4) {
            gridLayout.setRows(panels.size());
        }
        tablePanel.remove(index);
        panels.get(0).enableRemoveButton(panels.size() > 1);
        // Focus moves to the row above the removed one, or to the new first row when the first row
        // was removed.
        panels.get(index == 0 ? 0 : index - 1).focusDefault();
        repaintMainPanel();
    }

    protected void repaintMainPanel() {
        revalidate();
        repaint();
    }

    @Override
    public Dimension getPreferredSize() {
        Dimension pref = super.getPreferredSize();
        // Adds the vertical scrollbar width measured in the constructor, reserving room for it
        // because horizontal scrolling is disabled.
        pref.setSize(pref.width + scrollWidth, pref.height);
        return pref;
    }
}
