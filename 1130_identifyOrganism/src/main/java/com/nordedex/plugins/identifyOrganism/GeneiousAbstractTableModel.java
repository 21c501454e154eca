/*
 * Base Swing table model that keeps its own copy of the rows and lets subclasses map a row object
 * and a column index to a cell value. The model can render itself as an HTML table with a row cap
 * and can sort its rows by the text of any column. Both the HTML output and the sorting first
 * remove HTML tags from cell text that starts with "<html>". Subclasses supply the columns and can
 * set default sort hints.
 */
package com.nordedex.plugins.identifyOrganism;

import com.nordedex.geneious.publicapi.utilities.StringUtilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Pattern;

import unnamed.StringComparison;

/**
 * A table model for displaying in the Geneious result viewer
 */
public abstract class GeneiousAbstractTableModel<T> extends javax.swing.table.AbstractTableModel {
    private String caption;
    private List<T> rows;

    protected GeneiousAbstractTableModel(String caption, List<T> results) {
        this.caption = caption;
        // The rows are copied into a new list, so sorting reorders this model's list and not the
        // caller's.
        rows = new ArrayList<T>(results);
    }

    @Override
    public final int getRowCount() {
        return rows.size();
    }

    public T getRow(int rowIndex) {
        return rows.get(rowIndex);
    }

    /**
     * Final so that every index-based lookup goes through getRow and the subclass's row-based
     * getValueAt.
     */
    @Override
    public final Object getValueAt(int rowIndex, int columnIndex) {
        T row = getRow(rowIndex);
        return getValueAt(row, columnIndex);
    }

    protected abstract Object getValueAt(T row, int columnIndex);

    public String getCaption() {
        return caption;
    }

    // Generates HTML, capped at a maximum number of rows
    public String toHtml(boolean includesCaption, int maxRows) {
        StringBuilder sb = new StringBuilder();
        if(includesCaption)  {
            sb.append("<h3>").append(htmlEncode(getCaption())).append("</h3>");
        }
        sb.append(tableModelToHtml(this, maxRows));

        return sb.toString();
    }

    private static String tableModelToHtml(javax.swing.table.AbstractTableModel tableModel, int maxRows) {
        StringBuilder sb = new StringBuilder();
        sb.append("<table 'style=\"border: 1px solid\"'>\n<tr>");
        for (int i = 0; i < tableModel.getColumnCount(); i++) {
            sb.append("<th>").append(htmlEncode(tableModel.getColumnName(i))).append("</th>");
        }
        sb.append("</tr>\n");

        for (int i = 0; i < tableModel.getRowCount(); i++) {
            sb.append("<tr>");
            // When the table has more rows than maxRows, the row at index maxRows-1 is replaced by
            // a notice spanning all columns, and output stops there. For example, 10 rows with
            // maxRows 5 produce four data rows and then the notice.
            if(i == maxRows-1 && tableModel.getRowCount() > maxRows) {
                sb.append("<td colspan=").append(tableModel.getColumnCount()).append(" align=center>Only the first ").append(StringUtilities.commaFormat(maxRows)).append(" rows out of ").append(StringUtilities.commaFormat(tableModel.getRowCount())).append(" rows are shown above</td></tr>");
                break;
            }
            for (int j = 0; j < tableModel.getColumnCount(); j++) {
                // Each cell goes through toString, tag stripping and encoding, in that order.
                // Stripping first means an "<html>" cell appears as its text and not as escaped
                // markup.
                String s = tableModel.getValueAt(i, j).toString();
                s = stripHtmlTags(s);
                sb.append("<td>").append(htmlEncode(s)).append("</td>");
            }
            sb.append("</tr>\n");
        }

        sb.append("</table>");
        return sb.toString();
    }

    /**
     * Replaces angle brackets and turns line breaks into <br>, so multi-line cell text keeps its
     * breaks in the HTML.
     */
    private static String htmlEncode(String s) {
        s = s.replace("<", "&lt;");
        s = s.replace(">", "&gt;");
        s = s.replace("\n", "<br>");
        return s;
    }

    /**
     * Sorts the shared row list in place by the tag-stripped text of the chosen column. The order
     * is negated when descending is true.
     */
    public void sortByColumn(final int column, final boolean descending) {
        Collections.sort(rows, new Comparator<T>() {
            public int compare(T o1, T o2) {
                int result = compareColumn(column, o1, o2);
                if(descending) {
                    result = -result;
                }
                int count = 0;
                // Ties are broken by comparing columns from 0 upward, each reversed the same way,
                // until one differs or all columns are used.
                while(result == 0 && count < getColumnCount()) {
                    result = compareColumn(count++, o1, o2);
                    if(descending) {
                        result = -result;
                    }
                }
                return result;
            }

            private int compareColumn(int column, T o1, T o2) {
                String s1 = getValueAt(o1, column).toString();
                String s2 = getValueAt(o2, column).toString();
                s1 = stripHtmlTags(s1);
                s2 = stripHtmlTags(s2);
                return StringComparison.compare(s1, s2);
            }
        });
    }

    /**
     * Returns the model's own list, so changes made through it affect the table without firing any
     * change events.
     */
    public List<T> getRows() {
        return rows;
    }

    /**
     * A null array and a column of -1 tell callers that no columns sort in reverse and that no
     * default sort column is set.
     */
    public boolean[] getColumnsToSortReverseByDefault() {
        return null;
    }

    public int getDefaultSortingColumn() {
        return -1;  //no default sorting
    }

    private static final Pattern htmlTagPattern = Pattern.compile(
            "</?[a-zA-Z0-9][^>]*>");

    public static String stripHtmlTags(String input) {
        // Only text starting with "<html>" (in any letter case) is stripped. Other text, including
        // null or empty strings, is returned unchanged.
        if (input != null && !"".equals(input) && input.toLowerCase().startsWith("<html>")) {
            return htmlTagPattern.matcher(input).replaceAll("");
        } else {
            return input;
        }
    }
}
