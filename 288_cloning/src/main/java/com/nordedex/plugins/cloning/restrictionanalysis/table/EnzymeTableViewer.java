/*
 * A table viewer of restriction enzymes with a status footer showing how many rows are selected.
 * Changes in table selection reach notifySelectionListeners. That method passes the selected and
 * total row counts to each registered SelectionListener, among them the footer label and the
 * extract and remove actions. When the documents are enzyme sets, the viewer also offers add,
 * remove and combine actions and a save action. Add and remove switch the save action on after
 * changing the list; saving writes b() into the first document and switches it off again.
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
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelListener;

/**
 * A {@link TableDocumentViewer} that displays restriction enzymes.
 */
public class EnzymeTableViewer extends TableDocumentViewer<RestrictionEnzyme> {

    private final FlashableLabel statusLabel = new FlashableLabel(" ");
    /**
     * Computed once in the constructor; it decides which actions getActionProvider offers and
     * which save action it returns.
     */
    private final boolean hasEnzymeSetDocuments;
    private TableModelListener tableModelListener;

    AddEnzymesAction addEnzymesAction;

    public EnzymeTableViewer(AnnotatedPluginDocument[] annotatedDocuments, TableFormat<RestrictionEnzyme> format,
                      List<RestrictionEnzyme> values) {
        super(annotatedDocuments, format, values);
        hasEnzymeSetDocuments = hasEnzymeSetDocuments(annotatedDocuments);
        // This must be set before the AddEnzymesEnabler below runs, because its refresh reads
        // addEnzymesAction.
        addEnzymesAction = new AddEnzymesAction(annotatedDocuments, this);
        // When b is null no listeners are attached, and getComponent returns null.
        if (b != null) {
            b.addKeyListener(new FirstLetterKeyListener(b) {
                protected RestrictionEnzyme getEnzymeAt(int index) {
                    return EnzymeTableViewer.this.b().get(index);
                }
            });
            final ListSelectionListener selectionListener = new ListSelectionListener() {
                public void valueChanged(ListSelectionEvent e) {
                    notifySelectionListeners();
                }
            };
            b.getSelectionModel().addListSelectionListener(selectionListener);
            addSelectionListener(new SelectionListener() {
                public void onSelectionChanged(int selectedRows, int allRows) {
                    // For example, 3 of 10 rows gives "3 of 10 enzymes selected", and a one-row
                    // table gives "0 of 1 enzyme selected".
                    statusLabel.setText(selectedRows + " of " + allRows + " enzyme" +(allRows == 1 ? "" : "s") + " selected");
                }
            });
            // Field initializers run right after super(), so selectionListeners and saveAction
            // already exist when this body registers listeners.
            TableModelListener listener = new AddEnzymesEnabler(this);
            b.getModel().addTableModelListener(listener);
            //noinspection ConstantConditions
            listener.tableChanged(null); //refresh the add enzymes action once at the start
        }
    }

    public void notifySelectionListeners() {
        if(b != null) {
            int selectedRows = b.getSelectedRowCount();
            int allRows = b.getRowCount();
            for(SelectionListener listener : selectionListeners) {
                listener.onSelectionChanged(selectedRows, allRows);
            }
        }
    }

    List<RestrictionEnzyme> getSelectedEnzymes() {
        List<RestrictionEnzyme> enzymes = new ArrayList<RestrictionEnzyme>();
        int[] selectedRows = b.getSelectedRows();
        // Each selected row index is used directly as an index into the EventTableModel.
        for (int row : selectedRows) {
            final EventTableModel<RestrictionEnzyme> model = (EventTableModel<RestrictionEnzyme>) b.getModel();
            enzymes.add(model.getElementAt(row));
        }
        return enzymes;
    }

    public int[] getSelectedRows() {
        return b.getSelectedRows();
    }

    public void selectRow(int rowToSelect) {
        b.clearSelection();
        // A row at or past the end leaves the table with nothing selected.
        if (rowToSelect < b.getRowCount()) {
            b.getSelectionModel().addSelectionInterval(rowToSelect, rowToSelect);
        }
    }

    @Override
    public JComponent getComponent() {
        if(b == null) {
            return null;
        }
        // The table goes in the centre, with the status label in a decorated footer strip at the
        // bottom.
        JPanel panel = new JPanel(new BorderLayout());
        JPanel innerPanel = new JPanel(new BorderLayout());
        innerPanel.add(statusLabel, BorderLayout.CENTER);
        GuiUtilities.decorateAsDocumentViewerFooterPanel(innerPanel);

        panel.add(innerPanel, BorderLayout.SOUTH);
        panel.add(super.getComponent(), BorderLayout.CENTER);
        return panel;
    }

    private final List<SelectionListener> selectionListeners = new ArrayList<SelectionListener>();
    void addSelectionListener(SelectionListener listener) {
        selectionListeners.add(listener);
        // Notifying right away gives a new listener the current counts, so the actions added in
        // getActionProvider start with the right enabled state.
        notifySelectionListeners();
    }

    interface SelectionListener {
        /**
         *
         * @param selectedRows number of selected enzymes
         * @param allRows total number of enzymes (ie the number selected if everything was selected)
         */
        void onSelectionChanged(int selectedRows, int allRows);
    }

    private GeneiousAction saveAction = createSaveAction();

    private GeneiousAction createSaveAction() {
        // The action works on the first document only. It starts disabled and turns itself off
        // again after saving, so it is live only while there are unsaved edits.
        GeneiousAction saveAction = new GeneiousAction(new GeneiousActionOptions("Save", "Save the current enzyme set", StandardIcons.save.getIcons()).setProOnly(true)) {
            public void actionPerformed(ActionEvent e) {
                EnzymeSetDocument document = (EnzymeSetDocument) EnzymeTableViewer.this.c()[0].getDocumentOrNull();
                document.a(EnzymeTableViewer.this.b());
                EnzymeTableViewer.this.c()[0].saveDocument();
                setEnabled(false);
            }
        };
        saveAction.setEnabled(false);
        return saveAction;
    }

    GeneiousAction getSaveAction2() {
        return saveAction;
    }

    public ActionProvider getActionProvider() {
        return new TableActionProvider(this) {
            public List<GeneiousAction> getOtherActions() {
                List<GeneiousAction> actionList = new ArrayList<GeneiousAction>();
                AnnotatedPluginDocument[] documents = EnzymeTableViewer.this.c();
                // Add, remove and combine are offered only for enzyme set documents, while extract
                // is always offered.
                if (hasEnzymeSetDocuments) {
                    RemoveEnzymesAction removeEnzymesAction = new RemoveEnzymesAction(documents, EnzymeTableViewer.this);
                    // Each call to getOtherActions builds a new RemoveEnzymesAction and binds
                    // Delete to it, replacing the previous binding.
                    installDeleteKeyBinding(removeEnzymesAction);
                    actionList.addAll(Arrays.asList(addEnzymesAction, removeEnzymesAction, new GeneiousAction.Divider(), new CombineEnzymeSetsAction(documents, EnzymeTableViewer.this)));
                }
                actionList.add(new ExtractEnzymeSetAction(documents, EnzymeTableViewer.this));
                actionList.add(new GeneiousAction.Divider());
                actionList.addAll(super.getOtherActions());

                return actionList;
            }

            @Override
            public GeneiousAction getSaveAction() {
                // Enzyme set documents use this viewer's own save action, and other documents fall
                // back to the provider's default.
                return hasEnzymeSetDocuments ? saveAction : super.getSaveAction();
            }
        };
    }

    private void installDeleteKeyBinding(RemoveEnzymesAction action) {
        if (b != null) {
            b.getActionMap().put("delete", action);
            b.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0), "delete");
            // Backspace also deletes on Mac.
            if (SystemUtilities.isMac()) {
                b.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_BACK_SPACE, 0), "delete");
            }
        }
    }

    private static boolean hasEnzymeSetDocuments(AnnotatedPluginDocument[] documents) {
        // True when the documents match a signature of one or more EnzymeSetDocuments.
        return DocumentSelectionSignature.matches(
                new DocumentSelectionSignature[]{new DocumentSelectionSignature(EnzymeSetDocument.class, 1, Integer.MAX_VALUE)}, Arrays.asList(documents));
    }

    void setStatus(String message) {
        statusLabel.setText(message);
        // The label flashes 3 times so that the new message is noticed.
        statusLabel.startFlashing(3);
    }
}
