/*
 * Shows an array of plugin summaries as a six-column Swing table in which only the enabled
 * checkbox in column 0 can be edited. Edits change the summary objects in place, so any holder of
 * the same array sees the new enabled flags. Disabling is refused, with a message, when a service
 * of the plugin reports that it cannot shut down.
 */
package com.nordedex.iseek.standard.preferences;

import com.nordedex.components.Dialogs;
import com.nordedex.core.services.ServiceWrapper;
import com.nordedex.core.services.ServicesManager;
import com.nordedex.geneious.publicapi.plugin.GeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;

import javax.swing.table.AbstractTableModel;

public class PluginTableModel extends AbstractTableModel {
    public String[] columnNames = new String[] {
        " ",
            "Plugin Name",
            "Description",
            "Author(s)",
            "Version",
            "Filename"
    };

    /**
     * The caller's array is kept rather than copied, so checkbox edits land in the caller's
     * summaries.
     */
    private PluginSummary[] plugins;

    public PluginTableModel(PluginSummary[] plugins) {
        this.plugins = plugins;
    }

    public String getColumnName(int col) {
        return columnNames[col];
    }

    public int getRowCount() {
        return plugins.length;
    }

    public int getColumnCount() {
        return 6;
    }

    /**
     * Column 0 returns a Boolean, which getColumnClass passes on so the table draws a checkbox;
     * the other columns return strings.
     */
    public Object getValueAt(int row, int col) {
        PluginSummary summary = plugins[row];
        if(col == 0) {
            return summary.enabled;
        }
        if(col == 1) {
            return summary.name;
        }
        if(col == 2) {
            return summary.description;
        }
        if(col == 3) {
            return summary.authors;
        }
        if(col == 4) {
            return summary.version;
        }
        if(col == 5) {
            return summary.filename;
        }

        return "invalid column";

    }

    /**
     * Edits outside column 0 and non-Boolean values are ignored. Enabling needs no check.
     * Disabling walks the plugin's services and stops at the first one whose registered wrapper,
     * or the service itself, says it cannot shut down.
     */
    public void setValueAt(Object value, int row, int col) {
        if(col != 0) {
            return;
        }
        if(!(value instanceof Boolean)) {
            return;
        }
        Boolean enabled = (Boolean)value;
        if(!enabled) {
            // check we can disable it
            GeneiousPlugin plugin = plugins[row].plugin;
            GeneiousService[] services = plugin.getServices();
            for (GeneiousService service : services) {
                ServiceWrapper wrapper = ServicesManager.getServiceWrapper(service.getUniqueID());
                // A service with no registered wrapper is not checked at all, not even through its
                // own canShutdown.
                if (wrapper != null) {
                    if (!wrapper.canShutdown()) {
                        Dialogs.showMessageDialog("Cannot disable plugin " + plugin.getName() + " because it cannot be" +
                                " shutdown currently.");
                        return;
                    }
                    if(!service.canShutdown()) {
                        Dialogs.showMessageDialog("Cannot disable plugin " + plugin.getName() + " because it cannot be" +
                                " shutdown currently.");
                        return;
                    }
                }
            }
        }
        
        plugins[row].enabled = (Boolean)value;
        fireTableCellUpdated(row, col);
    }

    public Class getColumnClass(int col) {
        // Takes each column's type from the first row, so column 0 reports Boolean.
        return getValueAt(0, col).getClass();
    }

    public boolean isCellEditable(int row, int col) {
        return col <= 0;
    }
}
