/*
 * Binds a renderer to each value class on a DocumentTable, and JTable picks one per column from
 * the column's class. Documents render as HTML, whole numbers centred with comma grouping,
 * decimals in the locale's number format and dates without time at midnight. Missing values show
 * as "-" in most renderers. The nested renderers extend LabelCellRenderer and only change its
 * label's alignment or override setValue.
 */
package com.nordedex.iseek.doctable;

import com.nordedex.geneious.privateApi.PrivateApiUtilities;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;

import java.awt.Component;
import java.net.URL;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.TableCellRenderer;

/**
 * Registers the cell renderers used by the document table and provides the renderers for its value types.
 */
public class DocumentTableRenderers {

    /**
     * JTable falls back through superclasses when a column class has no renderer, so Number covers
     * numeric types not listed here and Object catches everything else.
     */
    public static void registerRenderers(DocumentTable table) {
        table.setDefaultRenderer(AnnotatedPluginDocument.class, new HtmlCellRenderer());
        table.setDefaultRenderer(Icon.class, new IconCellRenderer());
        table.setDefaultRenderer(IconValue.class, new IconCellRenderer());
        table.setDefaultRenderer(String.class, new LabelCellRenderer());
        table.setDefaultRenderer(Boolean.class, new LabelCellRenderer());
        table.setDefaultRenderer(Double.class, new DecimalRenderer());
        table.setDefaultRenderer(Float.class, new DecimalRenderer());
        table.setDefaultRenderer(Integer.class, new IntegerRenderer());
        table.setDefaultRenderer(Long.class, new IntegerRenderer());
        table.setDefaultRenderer(Date.class, new DateRenderer());
        table.setDefaultRenderer(URN.class, new LabelCellRenderer());
        table.setDefaultRenderer(URL.class, new UrlRenderer());
        table.setDefaultRenderer(Number.class, new CenteredTextRenderer());
        table.setDefaultRenderer(ArrayList.class, new ListRenderer());
        table.setDefaultRenderer(Object.class, new LabelCellRenderer());
        // Columns of class RuntimeException always show a fixed error text and ignore the cell
        // value.
        table.setDefaultRenderer(RuntimeException.class, new TableCellRenderer() {
            private final JLabel label = new JLabel();

            @Override
            public Component getTableCellRendererComponent(JTable table, Object
                    value, boolean isSelected, boolean hasFocus, int row, int column) {
                label.setText("Error: GEN-9920 ("+ PrivateApiUtilities.PLEASE_USE_SUPPORT_BUTTON +")");
                return label;
            }
        });
    }


    /**
     * Used for Number subclasses without their own renderer; the text comes from LabelCellRenderer
     * and is only centred here.
     */
    static class CenteredTextRenderer extends LabelCellRenderer {
        public CenteredTextRenderer() {
            label.setHorizontalAlignment(SwingConstants.CENTER);
        }
    }

    static class IntegerRenderer extends LabelCellRenderer {
        public IntegerRenderer() {
            label.setHorizontalAlignment(SwingConstants.CENTER);
        }

        @Override
        void setValue(Object value) {
            String valueStr;
            // Integer and Long get comma grouping from commaFormat, null or an empty string
            // becomes "-", and any other value uses toString.
            if (value instanceof Integer) {
                valueStr = StringUtilities.commaFormat(((Integer)value).intValue());
            }
            else if (value instanceof Long) {
                valueStr = StringUtilities.commaFormat((Long)value);
            }
            else if (value == null || value.equals("")) {
                valueStr = "-";
            }
            else {
                valueStr = value.toString();
            }
            label.setText(valueStr);
        }
    }

    static class ListRenderer extends LabelCellRenderer {
        @Override
        public void setValue(Object value) {
            // ArrayList.toString gives bracketed, comma-separated elements, for example [a, b].
            String valueStr = value == null ? "-" : value.toString();
            label.setText(valueStr);
        }
    }

    static class DecimalRenderer extends LabelCellRenderer {

        private NumberFormat format;

        @Override
        public void setValue(Object value) {
            // Created on first use with the default locale; in an English locale 1234.5678 formats
            // as "1,234.568", since three fraction digits is the default maximum.
            if (format == null)
                format = NumberFormat.getInstance();

            if (value == null || value.equals("")) {
                label.setText("-");
                return;
            }

            // Only Double goes through the formatter; other values such as Float are shown with
            // toString.
            if (value instanceof Double) {
                Double d = (Double)value;
                label.setText(format.format(d.doubleValue()));
            }
            else {
                label.setText(value.toString());
            }
        }
    }

    static class DateRenderer extends LabelCellRenderer {
        /**
         * SimpleDateFormat is not thread-safe, so each format is used only inside a block
         * synchronized on itself.
         */
        private final DateFormat dateTimeFormat = new SimpleDateFormat("dd MMM yyyy h:mm a");
        private final DateFormat dateFormat = new SimpleDateFormat("dd MMM yyyy");

        private boolean isMidnight(Date d) {
            GregorianCalendar c = new GregorianCalendar();
            c.setTime(d);
            // Fields are read in the default time zone; when all three are zero only the day,
            // month and year are shown.
            return c.get(GregorianCalendar.HOUR) == 0 && c.get(GregorianCalendar.MINUTE) == 0 && c.get(GregorianCalendar.SECOND) == 0;
        }

        @Override
        public void setValue(Object value) {
            // Null stays "-", and any non-Date value uses toString.
            String valueStr = "-";
            if (value instanceof java.util.Date) {
                java.util.Date d = (java.util.Date)value;
                if (isMidnight(d)) {
                    synchronized (dateFormat) {
                        valueStr = dateFormat.format(d);
                    }
                }
                else {
                    synchronized (dateTimeFormat) {
                        valueStr = dateTimeFormat.format(d);
                    }
                }
            }
            else if (value != null) {
                valueStr = value.toString();
            }
            label.setText(valueStr);
        }
    }

    static class UrlRenderer extends LabelCellRenderer {
        @Override
        public void setValue(Object value) {
            // Null becomes an empty cell rather than the "-" other renderers use.
            if (value == null) {
                label.setText("");
            }
            else {
                label.setText(value.toString());
            }
        }
    }
}
