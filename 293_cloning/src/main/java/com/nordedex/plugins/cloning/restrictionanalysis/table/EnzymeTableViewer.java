/*
 * Shows restriction enzymes in a document table and adds a status line with "selected of total"
 * counts below it. Cells reading exactly "0 cut positions" are drawn in dark red unless their row
 * is selected. When the selected documents match a signature of one or more EnzymeSetDocuments,
 * the action provider offers add, remove and combine actions and a Save action, which writes the
 * table's items into the first document. Row selection changes on the JTable go through
 * fireSelectionChanged to every registered SelectionListener, and the first of these updates the
 * status label. Table model changes reset the add action's enabled state from isEditable on the
 * Swing event thread. The constructor, fireSelectionChanged, bindDeleteKey and getComponent
 * tolerate a null table; the selection accessors do not.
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
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableCellRenderer;

public class EnzymeTableViewer extends TableDocumentViewer<RestrictionEnzyme> {
    private TableModelListener tableModelListener;
    AddEnzymesAction addEnzymesAction;
    private final FlashableLabel statusLabel = new FlashableLabel(" ");

    public EnzymeTableViewer(AnnotatedPluginDocument[] annotatedDocuments, TableFormat<RestrictionEnzyme> format, List<RestrictionEnzyme> items1) {
        super(annotatedDocuments, format, items1);

        // Decided once from the constructor's documents; it selects both the extra actions and the
        // save action that getActionProvider exposes.
        enzymeSetSelected = isEnzymeSetSelection(annotatedDocuments);
        addEnzymesAction = new AddEnzymesAction(annotatedDocuments, this);
        if(table != null) {
            // Gives the key listener the item for a row index by indexing straight into getItems.
            table.addKeyListener(new TableKeyListener(table) {
                @Override
                protected RestrictionEnzyme getElementAt(int index) {
                    return EnzymeTableViewer.this.getItems().get(index);
                }
            });

            ListSelectionListener selectionListener = new ListSelectionListener() {
                public void valueChanged(ListSelectionEvent e) {
                    fireSelectionChanged();
                }
            };
            table.getSelectionModel().addListSelectionListener(selectionListener);
            // Registering fires at once, so the label shows counts before any user action; with 1
            // of 1 rows selected it reads "1 of 1 enzyme selected", without the plural s.
            addSelectionListener(new SelectionListener() {
                public void selectionChanged(int selected, int total) {
                    statusLabel.setText(selected + " of " + total + " enzyme" + (total==1 ? "" : "s") + " selected");
                }
            });
            table.setDefaultRenderer(Object.class, new DefaultTableCellRenderer() {
                public Component getTableCellRendererComponent(JTable table, Object object, boolean isSelected, boolean hasFocus, int row, int column) {
                    Component c = super.getTableCellRendererComponent(table, object, isSelected, hasFocus, row, column);
                    // Selected rows and null or other values stay black, so the red only marks
                    // unselected zero-cut rows.
                    if (isSelected || (object == null || !"0 cut positions".equals(object.toString()))) {
                        c.setForeground(Color.black);
                    } else {
                        c.setForeground(Color.red.darker());
                    }
                    return c;
                }
            });

            TableModelListener l2 = new TableModelListener() {
                public void tableChanged(TableModelEvent e) {
                    // Deferring onto the event thread makes the enabled-state update run after the
                    // model change has been delivered.
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            addEnzymesAction.setEnabled(EnzymeTableViewer.this.isEditable());
                        }
                    });
                }
            };
            table.getModel().addTableModelListener(l2);
            // Runs the listener once with a null event to set the initial enabled state; the
            // listener never reads the event.
            l2.tableChanged(null);
        }
    }

    public void fireSelectionChanged() {
        if(table != null) {
            int selected = table.getSelectedRowCount();
            int total = table.getRowCount();
            // Every listener receives the same counts read from the table at this moment.
            for (SelectionListener l : selectionListeners) {
                l.selectionChanged(selected, total);
            }
        }
    }


    List<RestrictionEnzyme> getSelectedEnzymes() {
        List<RestrictionEnzyme> list = new ArrayList<RestrictionEnzyme>();
        for (int rowNum : table.getSelectedRows()) {
            // Each selected row index is looked up in the table model, which must be an
            // EventTableModel or the cast fails.
            list.add((RestrictionEnzyme)((EventTableModel)table.getModel()).getElementAt(rowNum));
        }
        return list;
    }

    public int[] getSelectedRows() {
        return table.getSelectedRows();
    }

    public void selectRow(int rowIndex) {
        // Clearing first makes this replace the selection; an index at or past the row count
        // leaves nothing selected.
        table.clearSelection();
        if (rowIndex < table.getRowCount()) {
            table.getSelectionModel().addSelectionInterval(rowIndex,rowIndex);
        }
    }

    @Override
    public JComponent getComponent() {
        // Without a table there is no component to show, so the caller gets null rather than a
        // panel holding only the status label.
        if (table == null) return null;
        JPanel component = new JPanel(new BorderLayout());
        component.add(statusLabel, BorderLayout.SOUTH);
        component.add(super.getComponent(), BorderLayout.CENTER);
        return component;
    }


    interface SelectionListener {
        void selectionChanged(int selected, int totalRows);
    }

    private final List<SelectionListener> selectionListeners = new ArrayList<SelectionListener>();
    void addSelectionListener(SelectionListener listener) {
        selectionListeners.add(listener);
        // Firing after adding notifies every registered listener, not only the new one.
        fireSelectionChanged();
    }

    private final boolean enzymeSetSelected;

    /**
     * Created during construction and disabled; actionPerformed disables it again after each save,
     * and this class never re-enables it.
     */
    private GeneiousAction saveAction = createSaveAction();

    private GeneiousAction createSaveAction() {
        GeneiousAction action = new GeneiousAction(new GeneiousActionOptions("Save", "Save the current enzyme set",
                StandardIcons.save.getIcons()).setProOnly(true)) {
            public void actionPerformed(ActionEvent e) {
                ((EnzymeSetDocument)EnzymeTableViewer.this.getDocuments()[0].getDocumentOrNull()).setEnzymes(EnzymeTableViewer.this.getItems());
                EnzymeTableViewer.this.getDocuments()[0].saveDocument();
                setEnabled(false);
            }
        };
        action.setEnabled(false);
        return action;
    }

    GeneiousAction getSaveEnzymeAction() {
        return saveAction;
    }

    public ActionProvider getActionProvider() {
        // Builds a new provider each call; for enzyme sets it also makes a new RemoveEnzymesAction
        // and rebinds the delete key to it. Actions are ordered as add, remove, divider, combine,
        // then extract, divider and the inherited actions.
        return new TableDocumentViewer.TableActionProvider(this) {
            public List<GeneiousAction> getOtherActions() {

                List<GeneiousAction> toReturn = new ArrayList<GeneiousAction>();
                AnnotatedPluginDocument[] docs = EnzymeTableViewer.this.getDocuments();
                if (enzymeSetSelected) {
                    RemoveEnzymesAction removeEnzymesAction = new RemoveEnzymesAction(docs, EnzymeTableViewer.this);
                    bindDeleteKey(removeEnzymesAction);

                    toReturn.addAll(Arrays.asList(
                            addEnzymesAction,
                            removeEnzymesAction,
                            new GeneiousAction.Divider(),
                            new CombineEnzymeSetsAction(docs, EnzymeTableViewer.this)));
                }
                toReturn.add(new ExtractEnzymeSetAction(docs, EnzymeTableViewer.this));
                toReturn.add(new GeneiousAction.Divider());
                toReturn.addAll(super.getOtherActions());
                return toReturn;
            }

            @Override
            public GeneiousAction getSaveAction() {
                return enzymeSetSelected ? saveAction : super.getSaveAction();
            }
        };
    }

    private void bindDeleteKey(RemoveEnzymesAction removeEnzymesAction) {
        if(table != null) {
            // Uses the table's default input map, so the keys act only while the table has focus;
            // Backspace is bound as well on Mac.
            table.getActionMap().put("delete", removeEnzymesAction);
            table.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE,0),  "delete");
            if(SystemUtilities.isMac()) {
                table.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_BACK_SPACE,0),  "delete");
            }
        }
    }

    private static boolean isEnzymeSetSelection(AnnotatedPluginDocument[] docs) {
        // Checks the documents against a signature asking for between one and Integer.MAX_VALUE
        // EnzymeSetDocuments.
        return DocumentSelectionSignature.matches(
                new DocumentSelectionSignature[] {
                        new DocumentSelectionSignature(
                                EnzymeSetDocument.class, 1, Integer.MAX_VALUE)
                }, Arrays.asList(docs));
    }

    void showStatus(String message) {
        // Replaces the selection text until the next selection change overwrites it, and draws
        // attention with flashing.
        statusLabel.setText(message);
        statusLabel.startFlashing(3);
    }

}
