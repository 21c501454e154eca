/*
 * Builds the column show/hide actions for the annotation table. These are a "Manage Columns..."
 * dialog action, a divider, and one toggle per column code known to the ColumnVisibilityManager.
 * The dialog and the toggles both go through applyColumnSelection. That method pushes a changed
 * visible-column list into the manager and then re-syncs the selected state of every toggle, so
 * the menu matches the table. The always-visible column's toggle is disabled and is left out of
 * the dialog's choices.
 */
package com.nordedex.plugins.annotationTableInSequenceViewer;

import com.nordedex.components.FieldChooserPanel;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.google.common.base.Function;
import com.google.common.collect.Lists;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class ShowHideColumnsActionGetter {

    private ShowHideColumnsActionGetter() {}

    public static List<GeneiousAction> getActions(final ColumnVisibilityManager columnVisibilityManager) {
        List<DocumentField> allColumnFields = toDocumentFields(columnVisibilityManager.getAllColumnCodes(), columnVisibilityManager);

        List<GeneiousAction> actions = new ArrayList<GeneiousAction>();

        // Every toggle gets this same list before it is filled. By the time a toggle fires, the
        // list holds all toggles, so each one can re-sync the rest.
        final List<AnnotationTableColumnToggleAction> columnActions = new ArrayList<AnnotationTableColumnToggleAction>();
        for (DocumentField documentField : allColumnFields) {
            AnnotationTableColumnToggleAction action = new AnnotationTableColumnToggleAction(documentField, columnActions, columnVisibilityManager);
            if(AnnotationTableInSequenceViewer.ALWAYS_VISIBLE_COLUMN.getCode().equals(documentField.getCode())) {
                action.setEnabled(false);
            }
            columnActions.add(action);
        }

        actions.add(new GeneiousAction("Manage Columns...") {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The choices come from all column codes in the summary, not only the ones shown,
                // so hidden columns can be turned back on here.
                List<DocumentField> columns = toDocumentFields(
                        columnVisibilityManager.getAllColumnCodes(), columnVisibilityManager
                ).stream().filter(field -> !AnnotationTableInSequenceViewer.ALWAYS_VISIBLE_COLUMN.getCode().equals(field.getCode())).collect(Collectors.toList());
                // Preselected fields follow the current on-screen column order, so the dialog
                // opens with the columns arranged as they are now.
                List<DocumentField> visibleColumns = toDocumentFields(columnVisibilityManager.getCurrentColumnOrder(), columnVisibilityManager);

                FieldChooserPanel panel = new FieldChooserPanel(columns, visibleColumns, true);
                panel.setPreferredSize(new Dimension(400, 500));

                if(Dialogs.showOkCancelDialog(panel, "Columns", null, Dialogs.DialogIcon.NO_ICON)) {
                    List<DocumentField> fields = panel.getSelectedFields();
                    // Visibility is applied before the order, so columns that have just become
                    // visible can be placed by setColumnOrder.
                    applyColumnSelection(columnVisibilityManager, columnActions, fields);
                    columnVisibilityManager.setColumnOrder(toColumnCodes(fields));
                }
            }
        }.setInPopupMenu(true, 0.22));
        actions.add(new GeneiousAction.Divider().setInPopupMenu(true, 0.25));
        actions.addAll(columnActions);

        // Sets each toggle's initial checked state from the manager's current visible columns. The
        // manager itself is left alone because the lists already match.
        applyColumnSelection(columnVisibilityManager, columnActions, toDocumentFields(columnVisibilityManager.getVisibleColumns(), columnVisibilityManager));

        return actions;
    }

    private static void applyColumnSelection(ColumnVisibilityManager manager, List<AnnotationTableColumnToggleAction> actions, List<DocumentField> fields) {
        ArrayList<String> visibleColumns = new ArrayList<String>(manager.getVisibleColumns());
        List<String> fieldCodes = toColumnCodes(fields);
        // List.equals compares order too, so a reordered but otherwise identical selection still
        // counts as a change and is pushed to the manager.
        if(!visibleColumns.equals(fieldCodes)) {
            manager.setVisibleColumns(fieldCodes);
        }
        for (AnnotationTableColumnToggleAction action : actions) {
            action.setSelected(fieldCodes.contains(action.getField().getCode()));
        }
    }

    /**
     * Each code becomes a string field whose name is the manager's display name for that column
     * and whose code is the column code, with an empty description.
     */
    private static List<DocumentField> toDocumentFields(List<String> columnCodes, ColumnVisibilityManager manager) {
        List<DocumentField> stringFields = new ArrayList<DocumentField>();
        for (String code : columnCodes) {
            stringFields.add(DocumentField.createStringField(manager.getColumnName(code), "",  code));
        }
        return stringFields;
    }

    /**
     * Guava's Lists.transform returns a lazy view backed by fields, not a copy.
     */
    private static List<String> toColumnCodes(List<DocumentField> fields) {
        return Lists.transform(fields, new Function<DocumentField, String>() {
            public String toCode(DocumentField field) {
                return field.getCode();
            }

            @Override
            public String apply(DocumentField field) {
                return toCode(field);
            }
        });
    }

    private static class AnnotationTableColumnToggleAction extends GeneiousAction.ToggleAction {
        private DocumentField field;
        private List<AnnotationTableColumnToggleAction> allColumnActions;
        private ColumnVisibilityManager manager;

        public AnnotationTableColumnToggleAction(DocumentField field, List<AnnotationTableColumnToggleAction> allColumnActions, ColumnVisibilityManager manager) {
            super(new GeneiousActionOptions(field.getName()));
            this.field = field;
            this.allColumnActions = allColumnActions;
            this.manager = manager;
        }

        /**
         * Starts from the manager's current visible list rather than the toggles' states, adds or
         * removes this field, and then applies the result. This also updates the other toggles.
         */
        public void actionToggled(ActionEvent e, boolean isSelected) {
            List<DocumentField> newVisibleColumns = new ArrayList<DocumentField>(toDocumentFields(manager.getVisibleColumns(), manager));
            if(isSelected) {
                newVisibleColumns.add(field);
            }
            else {
                newVisibleColumns.remove(field);
            }
            applyColumnSelection(manager, allColumnActions, newVisibleColumns);
        }

        public DocumentField getField() {
            return field;
        }
    }
}
