/*
 * Shows restriction enzymes in a sortable, filterable table whose selection is stored in the
 * option's Selection value, and keeps a count summary, a subset hint and a save button in step
 * with it. createTable builds the table over the enzyme model's sorted list, and configureTable
 * then adds a striped renderer and a FastTableSelector. selectMatching records the rows whose
 * names start with typed text, the renderer outlines them, and selectFoundRows adds them to the
 * selection. setEnzymes, setEnzymeCount and setCuttingFilter change the model and then re-select
 * every row if every row was selected before the change.
 */
package com.nordedex.plugins.cloning.restrictionanalysis.options;

import ca.odell.glazedlists.SortedList;
import ca.odell.glazedlists.matchers.Matcher;
import ca.odell.glazedlists.swing.EventSelectionModel;
import ca.odell.glazedlists.swing.TableComparatorChooser;

import com.nordedex.components.FastTableSelector;
import com.nordedex.components.StripedTableCellRenderer;
import com.nordedex.geneious.common.restrictionAnalysis.RestrictionEnzyme;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.plugins.cloning.CloningPlugin;
import com.nordedex.utilities.Utils;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseMotionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.border.EmptyBorder;
import javax.swing.border.MatteBorder;
import javax.swing.table.TableCellRenderer;

import org.virion.jam.util.SimpleListener;

public class EnzymeTableSelectionOption extends TableSelectionOption {

    private final JLabel summaryLabel;
    private final JButton saveButton;
    private final EnzymeTableModel enzymeModel;

    /**
     * Translucent grey painted over the whole table while it is disabled, and also handed to the
     * FastTableSelector as its disabled colour.
     */
    private static final Color disabledColor = new Color(180, 180, 180, 180);

    private JLabel subsetLabel;

    public EnzymeTableSelectionOption(ActionListener saveAsActionListener, NucleotideSequenceDocument sequence) {
        super("selectedEnzymes", "selectedEnzymes");
        summaryLabel = new JLabel();
        summaryLabel.setBorder(new EmptyBorder(5, 0, 0, 0));

        subsetLabel = new JLabel();

        // Every change to the option's value refreshes the count and subset labels, so they always
        // follow the current selection.
        addChangeListener(new SimpleListener() {
            @Override
            public void objectChanged() {
                updateSummary();
            }
        });
        saveButton = createSaveButton(saveAsActionListener);
        enzymeModel = new EnzymeTableModel(sequence);
    }

    /**
     * Must run after the table component exists, because it casts getComponent() to JTable and
     * replaces its default renderer.
     */
    public void configureTable() {
        JTable component = (JTable)getComponent();
        component.setOpaque(true);
        final TableCellRenderer defaultRenderer = component.getDefaultRenderer(Object.class);
        component.setShowGrid(false);
        // Wraps the table's own default renderer so that rows found by selectMatching get a green
        // outline and a green tint on top of the striping.
        component.setDefaultRenderer(Object.class, new StripedTableCellRenderer() {
            @Override
            protected Component createRendererComponent(JTable jTable, Object value, boolean isSelected, boolean hasFocus, int row, int column) throws IllegalArgumentException {
                Component renderer = defaultRenderer.getTableCellRendererComponent(jTable, value, isSelected, hasFocus, row, column);
                // outline each block of matched rows
                if (selectedRows.contains(row) && renderer instanceof JComponent) {
                    // Each run of adjacent matched rows is boxed as one block. For matched rows 3,
                    // 4 and 5, only row 3 gets the top edge, only row 5 the bottom edge, and only
                    // the first and last columns get the side edges.
                    boolean firstRow = !selectedRows.contains(row - 1);
                    boolean lastRow = !selectedRows.contains(row + 1);
                    boolean firstColumn = column == 0;
                    boolean lastColumn = column == jTable.getColumnCount() - 1;
                    ((JComponent)renderer).setBorder(new MatteBorder(firstRow ? 1 : 0,
                            firstColumn ? 1 : 0,
                            lastRow ? 1 : 0,
                            lastColumn ? 1 : 0,
                            new Color(51, 172, 54)));
                }
                return renderer;
            }

            @Override
            protected void setRowBackground(JTable jTable, boolean firstRow, boolean selected, Component component, int row, Color backgroundColour) {
                super.setRowBackground(jTable, firstRow, selected, component, row, backgroundColour);
                // Matched rows that are not selected become light green, and matched rows that are
                // selected get a brighter shade of the selection colour, so the two stay
                // distinguishable.
                if(selectedRows.contains(row)) {
                    if (selected) {
                        component.setBackground(component.getBackground().brighter());
                    } else {
                        component.setBackground(new Color(210, 240, 204));
                    }
                }
            }
        });
        final FastTableSelector selector = new FastTableSelector(component, selectAllComponent()) {
            @Override
            protected boolean tableIsEmpty() {
                return ((JTable)EnzymeTableSelectionOption.this.getComponent()).getRowCount() == 0;
            }

            @Override
            public boolean mayCheck() {
                return true;
            }

            @Override
            protected Color getDisabledColor() {
                return disabledColor;
            }

            // The selector is refreshed on changes to the parent options, not only on changes to
            // this option.
            @Override
            protected void addListener(SimpleListener listener) {
                EnzymeTableSelectionOption.this.getParentOptions().addChangeListener(listener);
            }
        };
        ((JTable)getComponent()).addPropertyChangeListener(new PropertyChangeListener() {
            // Any property change on the table copies this option's enabled state onto the
            // selector.
            public void propertyChange(PropertyChangeEvent evt) {
                selector.setEnabled(EnzymeTableSelectionOption.this.isEnabled());
            }
        });
    }

    @Override
    public void restoreDefault() {
        // Sets the value back to an empty Selection after the superclass has restored its default.
        super.restoreDefault();
        resetSelection();
    }

    @Override
    protected JTable createTable() {
        // The table reads from the enzyme model's table model, and paintComponent covers it with
        // disabledColor whenever it is disabled.
        final JTable table = new JTable(enzymeModel.getTableModel()) {
            @Override
            protected void paintComponent(Graphics g) {
                super.paintComponent(g);
                if(!isEnabled()) {
                    g.setColor(disabledColor);
                    g.fillRect(0, 0, getWidth(), getHeight());
                }
            }
        };

        // Sorting reorders rows, so selectionChanged runs after each sort to keep the stored
        // selection in line with the new row order.
        new TableComparatorChooser(table, getSortedEnzymes(), false).addSortActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                selectionChanged();
            }
        });
        // The selection model is bound to the same sorted list, so row indices in the selection
        // refer to positions in the sorted order.
        table.setSelectionModel(new EventSelectionModel<RestrictionEnzyme>(getSortedEnzymes()));
        removeMouseMotionListeners(table);
        table.setIntercellSpacing(new Dimension(0, 0));
        // The table shows every enzyme rather than a limited number of rows.
        enzymeModel.setMaximumRows(Integer.MAX_VALUE);
        return table;
    }

    /**
     * Indices into the sorted enzyme list of the rows that matched the last search.
     * selectFoundRows and the renderer in configureTable both read this list.
     */
    private final List<Integer> selectedRows = new ArrayList<Integer>();
    /**
     * Matching ignores case and looks only at name prefixes: typing "eco" matches "EcoRI" but not
     * "BsaECO". Empty text clears the matches. Returns true when at least one row matched.
     */
    @Override
    boolean selectMatching(String text) {
        SortedList<RestrictionEnzyme> enzymes = getSortedEnzymes();
        selectedRows.clear();
        if(!text.isEmpty()) {
            for(int i = 0; i < enzymes.size(); i++) {
                RestrictionEnzyme enzyme = enzymes.get(i);
                if(enzyme.getName().toLowerCase().startsWith(text.toLowerCase())) {
                    selectedRows.add(i);
                }
            }
        }
        // The repaint is needed so the renderer draws or removes the outlines of the rows that
        // changed.
        table.repaint();
        if(!selectedRows.isEmpty()) {
            // scrollToRows needs at least one row, because it builds its bounds from the first row
            // in the list.
            scrollToRows(selectedRows);
        }
        return !selectedRows.isEmpty();
    }

    /**
     * Adds every matched row to the table selection, keeping rows that are already selected. The
     * result is true only if every matched row was already selected before the call, and it is
     * also true when nothing matched.
     */
    @Override
    boolean selectFoundRows() {
        boolean changed = true;
        for(int row : selectedRows) {
            changed &= table.isRowSelected(row);
            table.addRowSelectionInterval(row, row);
        }
        return changed;
    }

    @Override
    protected String describeSelection() {
        String additionText = null;
        // Names are only listed for one to four selected rows. For any other count the result is
        // null.
        if (table.getSelectedRowCount() <= 4 && table.getSelectedRowCount() > 0) {
            String allNames = "( ";
            for (RestrictionEnzyme enzyme : getSelectedEnzymes()) {
                allNames += enzyme.getName() + ", ";
            }
            // Cuts the trailing ", " left by the loop, so EcoRI and BamHI give "( EcoRI, BamHI )".
            String enzymes = allNames.substring(0, allNames.length() - 2) + " )";
            additionText = enzymes;
        }
        return additionText;
    }

    /**
     * Joins the cell rectangles of all the given rows and scrolls to show that block.
     */
    private void scrollToRows(List<Integer> selectedRows) {
        Rectangle bounds = null;
        for(int row : selectedRows) {
            if(bounds == null) {
                bounds = table.getCellRect(row, table.getColumnCount() - 1, true);
            } else {
                bounds.add(table.getCellRect(row, table.getColumnCount() - 1, true));
            }
        }
        // The scroll target takes the full visible width, so the table only scrolls vertically.
        bounds.width = table.getVisibleRect().width;
        if(bounds.height < table.getVisibleRect().height) {
            // A block shorter than the viewport is centred in it. For a block at y=400 with height
            // 32 and a viewport 200 high, y becomes 400-100+16=316 and the height becomes 200. The
            // y value never goes below zero.
            bounds.y = Math.max(0, bounds.y - table.getVisibleRect().height / 2 + bounds.height / 2);
            bounds.height = table.getVisibleRect().height;
        }
        table.scrollRectToVisible(bounds);
    }

    private void updateSummary() {
        int selectedCount = getSelectedCount();
        String label = selectedCount + " enzyme" + (selectedCount == 1 ? "" : "s") + " selected";
        summaryLabel.setText(label);

        // The subset hint appears whenever the selected count differs from the model's total
        // count.
        boolean notAllEnzymes = selectedCount != enzymeModel.getTotalCount();
        subsetLabel.setText(notAllEnzymes ? "(subset)" : "");
        subsetLabel.setToolTipText(notAllEnzymes ? "Click Advanced button to pick specific enzymes" : null);

    }

    private JButton createSaveButton(ActionListener saveAsActionListener) {
        JButton saveButton = new JButton("Save Selected Enzymes", CloningPlugin.enzymeSetIcons.getIcon16());
        saveButton.addActionListener(saveAsActionListener);
        return saveButton;
    }

    JButton getSaveButton() {
        return saveButton;
    }

    JLabel getSummaryLabel() {
        return summaryLabel;
    }

    JLabel getSubsetLabel() {
        return subsetLabel;
    }

    /**
     * Replaces the enzyme list, clears the selection and then fires selectionChanged, so listeners
     * only see the new list.
     */
    public synchronized final void setEnzymes(Set<RestrictionEnzyme> enzymes, EnzymeTableFormat.EnzymesToShow enzymesToShow) {
        Utils.checkThread();
        enzymeModel.setEnzymes(enzymes, enzymesToShow);
        resetSelection();
        updateSummary();
        selectionChanged();
    }
    /**
     * Converts the indices stored in the value into enzymes from the table model, so its order
     * follows those indices.
     */
    synchronized List<RestrictionEnzyme> getSelectedEnzymes(){
        List<RestrictionEnzyme> selection = new LinkedList<RestrictionEnzyme>();
        for(int index : selectedIndices((Selection) getValue())) {
            selection.add(enzymeModel.getTableModel().getElementAt(index));
        }
        return selection;
    }

    public List<RestrictionEnzyme> getEnzymeSelection() {
        // when everything is selected the value holds the ALL marker instead of the enzyme names
        if(((Selection) getValue()).equals(Selection.ALL)) {
            return enzymeModel.getSortedList();
        } else {
            List<String> enzymeNames = ((Selection) getValue()).getNames();
            // Names that the model cannot resolve are skipped below. A selection that names only
            // unknown enzymes therefore gives an empty list.
            if(enzymeNames.size() == 0 || enzymeModel.getEnzymeCount() == 0) {
                return Collections.emptyList();
            }
            List<RestrictionEnzyme> selectedEnzymes = new ArrayList<RestrictionEnzyme>();
            for(String enzymeName : enzymeNames) {
                RestrictionEnzyme enzyme = enzymeModel.getEnzyme(enzymeName);
                if(enzyme != null) {
                    selectedEnzymes.add(enzyme);
                }
            }
            return selectedEnzymes;
        }
    }

    /**
     * oldCount is read before the model changes, so refreshSelection can tell whether the whole
     * list was selected.
     */
    synchronized void setEnzymeCount(int numEnzymes) {
        int oldCount = enzymeModel.getEnzymeCount();
        enzymeModel.setEnzymeCount(numEnzymes);
        refreshSelection(oldCount);
        selectionChanged();
    }

    void setCuttingFilter(Boolean cutting) {
        Matcher<RestrictionEnzyme> matcher = createCuttingMatcher(cutting);
        // The model change and the selection refresh are done together under the lock.
        // selectionChanged is called after the lock is released.
        synchronized (this) {
            int oldCount = enzymeModel.getEnzymeCount();
            enzymeModel.setMatcher(matcher);
            refreshSelection(oldCount);
        }
        selectionChanged();
    }

    private Matcher<RestrictionEnzyme> createCuttingMatcher(final Boolean cuttingFilter) {
        return new Matcher<RestrictionEnzyme>() {
            public boolean matchesEnzyme(RestrictionEnzyme enzyme) {
                // A null filter accepts every enzyme. TRUE keeps only enzymes whose cut info
                // reports cutting, and FALSE keeps only the others.
                return cuttingFilter == null || cuttingFilter == enzyme.getCutInfo().isCutting();
            }

            @Override
            public boolean matches(Object element) {
                return matchesEnzyme((RestrictionEnzyme)element);
            }
        };
    }

    // if every enzyme was selected before the change, select every enzyme again
    private synchronized void refreshSelection(int oldCount) {
        if(oldCount == getSelectedCount()) {
            resetSelection();
            if(table != null) {
                // After the reset the whole table is selected again, from row 0 to the last row.
                // This is skipped if the table has not been created yet.
                table.getSelectionModel().setSelectionInterval(0, table.getRowCount() - 1);
            }
        }
    }

    /**
     * A Selection without names counts as all enzymes, so the model's current enzyme count is
     * returned in that case.
     */
    private int getSelectedCount() {
        return ((Selection)getValue()).getNames() == null ? enzymeModel.getEnzymeCount() : ((Selection)getValue()).getNames().size();
    }

    private SortedList<RestrictionEnzyme> getSortedEnzymes() {
        return enzymeModel.getSortedList();
    }

    private void removeMouseMotionListeners(JTable table) {
        for(MouseMotionListener listener : table.getMouseMotionListeners()) {
            table.removeMouseMotionListener(listener);
        }
    }

    /**
     * Replaces the value with a new Selection object, which clears any earlier selection.
     */
    private void resetSelection() {
        setValue(new Selection());
    }

    
}
