/*
 * Builds the right-click menu for the annotation table and turns each item into a call on the
 * PropertyRetrieverAndEditor, which acts on the currently selected annotations. A click outside
 * any cell shows no menu. A click on an unselected row first makes that row the only selection.
 * This keeps a multi-row selection when the click lands inside it. The Copy item reads the clicked
 * cell's plain-text export value from the table model and puts it on the clipboard.
 */
package com.nordedex.plugins.annotationTableInSequenceViewer;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GMenuItem;
import com.nordedex.geneious.publicapi.components.GPopupMenu;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.geneious.publicapi.plugin.SequenceViewerExtension;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;
import com.nordedex.utilities.Utils;

import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTable;

/**
 * Handles the construction of the popup menu shown over the table of the
 * {@link AnnotationTableInSequenceViewer}.
 */
public class AnnotationTablePopupMenu {
    private final JTable table;
    private final SequenceViewerExtension.PropertyRetrieverAndEditor propertyRetriever;

    public AnnotationTablePopupMenu(JTable table, SequenceViewerExtension.PropertyRetrieverAndEditor propertyRetriever) {
        this.table = table;
        this.propertyRetriever = propertyRetriever;
    }

    public void showContextMenu(final MouseEvent event) {
        Point p = new Point(event.getX(), event.getY());
        final int row = table.rowAtPoint(p);
        final int col = table.columnAtPoint(p);
        if (row < 0 || col < 0)
            return;
        // Without this step, right-clicking an unselected row would run Extract, Delete and the
        // other actions on the old selection instead of the row under the mouse.
        if (!table.isRowSelected(row)) {
            table.clearSelection();
            // After clearSelection, toggle=true and extend=false select just this row.
            table.changeSelection(row, 0, true, false);
        }
        JPopupMenu menu = new GPopupMenu();
        menu.add(createCopyItem(row, col));
        menu.add(createMenuItem("Extract Regions...", IconUtilities.getIcons("extract16.png", "extract24.png", "extract32.png", "extract48.png", "extract64.png"), new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                propertyRetriever.extractSelectedAnnotations();
            }
        }));
        menu.add(createMenuItem("Translate...", StandardIcons.translate.getIcons(), new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                propertyRetriever.translateSelectedAnnotations();
            }
        }));
        // The label depends on whether the viewer is a dedicated extension viewer, but both labels
        // run the same zoom call.
        menu.add(createMenuItem(propertyRetriever.isDedicatedExtensionViewer() ? "Show on Sequence" : "Zoom to Selection", IconUtilities.getIcons("zoomToSelection16.png"), new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                propertyRetriever.zoomToSelectedAnnotations();
            }
        }));
        menu.addSeparator();
        menu.add(createMenuItem("Edit...", StandardIcons.editAnnotation.getIcons(), new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // editSelectedAnnotations returning false means editing did not happen. The
                // message wording changes with the number of selected annotations.
                if(!propertyRetriever.editSelectedAnnotations()) {
                    Dialogs.showMessageDialog(propertyRetriever.getSelectedAnnotations().size() == 1 ? "This annotation is not editable" : "At least one of the selected annotations is not editable");
                }
            }
        }));
        menu.add(createMenuItem("Delete", StandardIcons.delete.getIcons(), new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                propertyRetriever.deleteSelectedAnnotations();
            }
        }));

        menu.show(table, event.getX(), event.getY());
    }

    private JMenuItem createMenuItem(String label, Icons icon, ActionListener action) {
        // A null Icons gives an item with no icon.
        JMenuItem item = new GMenuItem(label, icon != null ? icon.getIcon16(): null);
        item.addActionListener(action);
        return item;
    }

    /**
     * The label uses the view column name at the time the menu is built.
     */
    private JMenuItem createCopyItem(final int row, final int col) {
        String columnName = table.getColumnName(col);

        GMenuItem item = new GMenuItem("Copy " + columnName);
        item.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // row and col are view indices captured when the menu opened. They are converted
                // to model indices when the item is clicked, so sorting and column moves don't
                // point the copy at the wrong cell. The cast assumes the table's model is an
                // AnnotationTableInSequenceViewerTableModel.
                Object value = ((AnnotationTableInSequenceViewerTableModel)table.getModel()).getExportableValue(table.convertRowIndexToModel(row), table.convertColumnIndexToModel(col));
                Utils.copyToClipboard(value != null ? value.toString() : "");

            }
        });
        return item;
    }
}
