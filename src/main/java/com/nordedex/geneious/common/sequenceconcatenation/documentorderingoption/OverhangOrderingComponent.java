/*
 * Shows the documents as table rows of left overhang, name and right overhang, and lets the
 * selected row be moved up or down. It keeps a list of DocumentOverhangs parallel to the caller's
 * document list and moves both lists together so their indexes stay aligned. After each move it
 * relinks neighbours so each shared end is matched again. The cell renderer colours each overhang
 * by its match state. Contents listeners fire after each move and on every selection change.
 */
package com.nordedex.geneious.common.sequenceconcatenation.documentorderingoption;

import com.nordedex.components.ObjectOrderingComponent;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.SystemColor;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

import org.virion.jam.util.SimpleListener;
import org.virion.jam.util.SimpleListenerManager;

class OverhangOrderingComponent implements ObjectOrderingComponent<JTable> {
    private final JTable table;
    /**
     * Parallel to documents: index i holds the overhangs of documents.get(i).
     */
    private final List<DocumentOverhangs> overhangs;
    /**
     * This is the caller's list, reordered in place here so that the owner sees the new order.
     */
    private final List<AnnotatedPluginDocument> documents;
    private boolean circular;
    private final SimpleListenerManager contentsListeners = new SimpleListenerManager();

    OverhangOrderingComponent(
            List<AnnotatedPluginDocument> documents,
            boolean circular
    ) throws DocumentOperationException
    {
        overhangs = new ArrayList<DocumentOverhangs>();
        this.documents = documents;
        for (AnnotatedPluginDocument document : documents) {
            overhangs.add(new DocumentOverhangs(document));
        }

        // Links are computed before the table exists. The circular field is only set at the end of
        // the constructor, and later moves read that field.
        relink(circular);

        AbstractTableModel model = new AbstractTableModel() {
            public int getRowCount() {
                return overhangs.size();
            }

            public int getColumnCount() {
                return 3;
            }

            public Object getValueAt(int rowIndex, int columnIndex) {
                DocumentOverhangs overhang = overhangs.get(rowIndex);

                if (columnIndex == 0) {
                    return overhang.left;
                } else if (columnIndex == 1) {
                    return overhang.document;
                } else {
                    return overhang.right;
                }
            }

            @Override
            public String getColumnName(int column) {
                if (column == 0) {
                    return "Overhang";
                } else if (column == 1) {
                    return "";
                } else {
                    return "Overhang";
                }
            }
        };
        table = new JTable(model);
        // The middle column holds the document name and gets double the width of the overhang
        // columns.
        for (int i = 0; i < 3; i++) {
            TableColumn column = table.getColumnModel().getColumn(i);
            if (i == 1) {
                column.setPreferredWidth(200);
            } else {
                column.setPreferredWidth(100);
            }
        }
        table.setDefaultRenderer(Object.class, new OverhangCellRenderer());
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        table.setIntercellSpacing(new Dimension(0, 0));
        table.getTableHeader().setReorderingAllowed(false);
        // Selection changes notify contents listeners too, so listeners cannot tell a move from a
        // click.
        table.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                contentsListeners.fire();
            }
        });
        this.circular = circular;
    }

    List<DocumentOverhangs> getOverhangs() {
        // This is a read-only view, so later reorders show through it.
        return Collections.unmodifiableList(overhangs);
    }

    void setCircular(boolean circular) {
        relink(circular);
        this.circular = circular;
        table.repaint();
    }

    /**
     * Needs at least one document, because it reads the first and last entries. Each adjacent pair
     * is joined. In circular mode the last document joins the first; with a single document, its
     * right end is matched against its own left end. In linear mode the two outer ends are reset
     * to NOT_JOINED. This also clears any match state left by an earlier circular link.
     */
    private void relink(boolean circular) {
        for (int i = 0; i < overhangs.size() - 1; i++) {
            overhangs.get(i).joinTo(overhangs.get(i+1));
        }
        if (circular) {
            overhangs.get(overhangs.size() - 1).joinTo(overhangs.get(0));
        } else {
            overhangs.get(0).clearLeft();
            overhangs.get(overhangs.size() - 1).clearRight();
        }
    }

    public void moveSelectedItemUp() {
        int row = table.getSelectedRow();
        // This covers both no selection (-1) and the top row.
        if (row <= 0) return;

        // Both lists are moved the same way, which keeps them parallel.
        DocumentOverhangs s = overhangs.remove(row);
        overhangs.add(row - 1, s);
        AnnotatedPluginDocument d = documents.remove(row);
        documents.add(row - 1, d);
        // The selection follows the moved item, so repeated moves keep acting on the same
        // document.
        table.getSelectionModel().setSelectionInterval(row - 1, row - 1);
        // repaint only schedules a paint, so the colours drawn are the ones that relink sets
        // below.
        table.repaint();
        relink(circular);
        contentsListeners.fire();
    }

    public void moveSelectedItemDown() {
        int row = table.getSelectedRow();
        // Returns when nothing is selected or when the last row is selected.
        if (row < 0 || row >= overhangs.size() - 1) return;

        DocumentOverhangs s = overhangs.remove(row);
        overhangs.add(row + 1, s);
        AnnotatedPluginDocument d = documents.remove(row);
        documents.add(row + 1, d);
        table.getSelectionModel().setSelectionInterval(row + 1, row + 1);
        table.repaint();
        relink(circular);
        contentsListeners.fire();
    }

    public int getSelectedIndex() {
        return table.getSelectedRow();
    }

    public JTable getComponent() {
        return table;
    }

    public void addContentsChangedListener(SimpleListener listener) {
        contentsListeners.add(listener);
    }

    public void addSelectionListener(final SimpleListener listener) {
        // Each call adds its own separate listener to the table's selection model.
        table.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                listener.objectChanged();
            }
        });
    }

    public int getItemCount() {
        return overhangs.size();
    }

    /**
     * Column 1 holds the document and the other columns hold an Overhang, matching what the table
     * model returns.
     */
    private static class OverhangCellRenderer implements TableCellRenderer {
        public Component getTableCellRendererComponent(
                JTable table,
                Object value,
                boolean isSelected,
                boolean hasFocus,
                int row,
                int column
        ) {
            JLabel label = new JLabel("", JLabel.CENTER);
            label.setOpaque(true);
            // Selected rows get the system highlight and other rows get white. On a selected row
            // the overhang colours below use lighter tints so they stay readable.
            label.setBackground(isSelected ? SystemColor.textHighlight : Color.WHITE);
            if (value == null) return label;

            if (column == 1) {
                label.setText(((AnnotatedPluginDocument) value).getName());
            } else {
                Overhang overhang = (Overhang)value;
                Color color;
                // Green means MATCHES, red means DOESNT_MATCH, and plain text means NOT_JOINED.
                switch (overhang.getMatchedness()) {
                    case MATCHES:
                        color = isSelected ? new Color(0x80, 0xff, 0x80) : new Color(0, 0xa0, 0);
                        break;
                    case DOESNT_MATCH:
                        color = isSelected ? new Color(0xff, 0x80, 0x80) : Color.RED;
                        break;
                    default:
                        color = isSelected ? Color.WHITE : Color.BLACK;
                }

                label.setForeground(color);
                label.setText(overhang.describe());
            }

            return label;
        }
    }
}
