/*
 * Shows restriction enzymes in a table, adds a status line with selection counts, marks "0 cut
 * positions" cells in red and supplies the viewer's actions. The superclass supplies the table,
 * which may be null; the constructor, fireSelectionChanged, getComponent and bindDeleteKey check
 * for that. A change in table selection calls fireSelectionChanged, which passes the selected and
 * total row counts to each SelectionCountListener, one of which writes the status text. When the
 * documents match the enzyme set signature the viewer is editable and offers add, remove and
 * combine actions and its own save action. That save action stays disabled until something such as
 * AddEnzymesAction enables it, then writes the rows back into the first document.
 */
package com.nordedex.plugins.cloning.restrictionanalysis.table;

import ca.odell.glazedlists.gui.TableFormat;
import ca.odell.glazedlists.swing.EventTableModel;

import com.nordedex.components.FlashableLabel;
import com.nordedex.geneious.common.restrictionAnalysis.EnzymeSetDocument;
import com.nordedex.geneious.common.restrictionAnalysis.RestrictionEnzyme;
import com.nordedex.geneious.plugins.TableDocumentViewer;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.ActionProvider;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Viewer for a table document consisting of {@link com.nordedex.geneious.common.restrictionAnalysis.RestrictionEnzyme}s
 */
public class EnzymeTableViewer extends TableDocumentViewer<RestrictionEnzyme> {

    private final FlashableLabel statusLabel = new FlashableLabel(" ");
    private final boolean editable;

    public EnzymeTableViewer(AnnotatedPluginDocument[] documents, TableFormat<RestrictionEnzyme> tableFormat, List<RestrictionEnzyme> data) {
        super(documents, tableFormat, data);

        // Editable when the documents match a signature of EnzymeSetDocument with a count from 1
        // to Integer.MAX_VALUE.
        this.editable = isSingleEnzymeSetSelection(documents);
        
        if(table != null) {
            table.addKeyListener(new EnzymeKeyNavigator(table) {
                @Override
                protected RestrictionEnzyme getEnzyme(int row) {
                    // Resolves a row number to the enzyme at that index in getRows().
                    return getRows().get(row);
                }
            });

            ListSelectionListener selectionListener = new ListSelectionListener() {
                public void valueChanged(ListSelectionEvent e) {
                    fireSelectionChanged();
                }
            };

            table.getSelectionModel().addListSelectionListener(selectionListener);

            addSelectionListener(new SelectionCountListener() {
                public void onSelectionCountChanged(int selectedCount, int totalCount) {
                    // The plural follows the total, giving "2 of 5 enzymes selected" or "0 of 1
                    // enzyme selected".
                    statusLabel.setText(selectedCount + " of " + totalCount + " enzyme" + (totalCount == 1 ? "" : "s") + " selected");
                }
            });

            table.setDefaultRenderer(Object.class, new DefaultTableCellRenderer() {
                @Override
                public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
                    //we don't appreciate "0 cut positions" colouration for selected rows.
                    Component r = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
                    // Matching is on the exact cell text; the else branch resets to black because
                    // DefaultTableCellRenderer reuses one component for every cell, so a red
                    // foreground would otherwise carry over to later cells.
                    if (!isSelected && value != null && "0 cut positions".equals(value.toString())) {
                        r.setForeground(Color.red.darker());
                    } else {
                        r.setForeground(Color.black);
                    }
                    return r;
                }
            });
        }
    }

    public void fireSelectionChanged() {
        if(table != null) {
            int selectedCount = table.getSelectedRowCount();
            int rowCount = table.getRowCount();
            for(SelectionCountListener selectionListener : selectionListeners) {
                selectionListener.onSelectionCountChanged(selectedCount, rowCount);
            }
        }
    }

    List<RestrictionEnzyme> getSelectedEnzymes() {
        List<RestrictionEnzyme> result = new ArrayList<RestrictionEnzyme>();
        int[] rows = table.getSelectedRows();
        // Each selected row index is looked up in the table model, which must be an
        // EventTableModel for the cast to succeed.
        for (int row : rows) {
            //noinspection unchecked
            result.add((((EventTableModel<RestrictionEnzyme>)table.getModel()).getElementAt(row)));
        }
        return result;
    }

    public int[] getSelectedRowIndices() {
        return table.getSelectedRows();
    }

    public void selectRow(int row) {
        // Clearing comes first, so a row at or past the row count leaves nothing selected.
        table.clearSelection();
        if(row < table.getRowCount()) {
            table.getSelectionModel().addSelectionInterval(row, row);
        }
    }

    @Override
    public JComponent getComponent() {
        if(table == null) {
            return null;
        }

        JPanel result = new JPanel(new BorderLayout());
        // A new panel is built on each call, and the single status label moves into it, since a
        // Swing component has only one parent.
        result.add(statusLabel, BorderLayout.SOUTH);
        result.add(super.getComponent(), BorderLayout.CENTER);
        return result;
    }

    interface SelectionCountListener {
        void onSelectionCountChanged(int selected, int total);
    }

    private final List<SelectionCountListener> selectionListeners = new ArrayList<SelectionCountListener>();

    void addSelectionListener(SelectionCountListener listener) {
        selectionListeners.add(listener);
        // Firing at once gives the new listener the current counts, so the status label is filled
        // as soon as it is registered.
        fireSelectionChanged();
    }

    private GeneiousAction saveAction = createSaveAction();

    private GeneiousAction createSaveAction() {
        GeneiousAction result = new GeneiousAction(new GeneiousActionOptions("Save", "Save the current enzyme set", StandardIcons.save.getIcons()).setProOnly(true)) {
            public void actionPerformed(ActionEvent event) {
                // Writes the current rows into the first selected document only and saves it; any
                // other selected documents are left unchanged.
                EnzymeSetDocument enzymeSetDocument = (EnzymeSetDocument) getDocuments()[0].getDocumentOrNull();
                enzymeSetDocument.setEnzymes(getRows());
                getDocuments()[0].saveDocument();
                // Disabled after saving until something enables it again.
                setEnabled(false);
            }
        };

        result.setEnabled(false);
        return result;
    }

    GeneiousAction getSaveEnzymesAction() {
        return saveAction;
    }

    public ActionProvider getActionProvider() {
        return new TableActionProvider(this) {
            @Override
            public List<GeneiousAction> getOtherActions() {
                List<GeneiousAction> actions = new ArrayList<GeneiousAction>();
                // Each call builds new action instances, and the remove action is bound to the
                // Delete key, so the binding always points at the newest one.
                if(editable) {
                    RemoveEnzymesAction removeEnzymesAction = new RemoveEnzymesAction(getDocuments(), EnzymeTableViewer.this);
                    bindDeleteKey(removeEnzymesAction);                    
                    actions.addAll(Arrays.asList(
                            new AddEnzymesAction(getDocuments(), EnzymeTableViewer.this),
                            removeEnzymesAction,
                            new GeneiousAction.Divider(),
                            new CombineEnzymeSetsAction(getDocuments(), EnzymeTableViewer.this)
                    ));
                }
                // The extract action and a divider are always offered, ahead of the superclass
                // actions.
                actions.add(new ExtractEnzymeSetAction(getDocuments(), EnzymeTableViewer.this));
                actions.add(new GeneiousAction.Divider());
                
                actions.addAll(super.getOtherActions());
                return actions;
            }

            @Override
            public GeneiousAction getSaveAction() {
                // Viewers that are not editable fall back to the superclass save action.
                return editable ? saveAction : super.getSaveAction();
            }
        };
    }

    private void bindDeleteKey(RemoveEnzymesAction removeEnzymesAction) {
        if(table != null) {
            table.getActionMap().put("delete", removeEnzymesAction);
            // getInputMap() without arguments is the WHEN_FOCUSED map, so the key works only while
            // the table has focus; on Mac, Backspace is bound to the same action too.
            table.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0), "delete");
            if(SystemUtilities.isMac()) {
                table.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_BACK_SPACE, 0), "delete");
            }
        }
    }

    private static boolean isSingleEnzymeSetSelection(AnnotatedPluginDocument[] documents) {
        return DocumentSelectionSignature.matches(
                new DocumentSelectionSignature[]{new DocumentSelectionSignature(EnzymeSetDocument.class, 1, Integer.MAX_VALUE)},
                Arrays.asList(documents)
        );
    }
}
