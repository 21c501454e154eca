/*
 * Builds the plugins tab of the preferences dialog. It holds an HTML note with a link, install and
 * uninstall buttons, and a sortable table of every plugin entry from PluginManager. Each build
 * copies the entries into the summaries array, which the table model edits in place through its
 * checkbox column. Saving does not go through save, which throws; the dialog calls savePlugins2
 * instead, off the Swing dispatch thread, to push each summary's enabled flag back to
 * PluginManager.
 */
package com.nordedex.iseek.standard.preferences;

import com.nordedex.components.DefaultHyperlinkListener;
import com.nordedex.components.GButton;
import com.nordedex.geneious.common.Program;
import com.nordedex.iseek.gui.xjam.TableSorter;
import com.nordedex.iseek.plugin.PluginInstaller;
import com.nordedex.iseek.plugin.PluginManager;
import com.nordedex.utilities.GuiUtils;
import com.nordedex.utilities.Utils;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.util.Collection;

import javax.swing.Icon;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextPane;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumn;

public class PluginsPreferencePane implements PreferencePane{
    public JPanel panel = new JPanel();

    public Component getComponent() {
        return panel;
    }

    public PluginsPreferencePane() {
        panel.setOpaque(false);
    }

    public String getTitle() {
        return "Plugins";
    }

    public Icon getIcon() {
        return GuiUtils.getIcons("pluginOrange.png").getIcon16();
    }


    public void build() {


        // Clears the old contents so that build can run again, as it does when the dialog reloads
        // its panes, without stacking duplicate components.
        panel.removeAll();

        panel.setLayout(new BorderLayout());

        String text = "<html>" + Utils.getHTMLHead()+"<body><center>" +
                "<font size=3>Plugins can be created by the" +
                " community to provide additional features.<br>" +
                "More plugins can be downloaded from our <a href=\"" + Program.URLs.getPluginsPageUrl() + "\">" +
                "plugins page</a>.</font></center></body></html>";

        JTextPane label = new JTextPane();
        label.setContentType("text/html");
        label.setText(text);
        label.setEditable(false);
        label.setOpaque(false);
        // Makes the plugins page link in the HTML note respond to clicks.
        label.addHyperlinkListener(new DefaultHyperlinkListener(true));
        JPanel northPanel = new JPanel(new BorderLayout());
        northPanel.setOpaque(false);
        northPanel.add(label, BorderLayout.NORTH);

        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
        buttonPanel.setOpaque(false);

        GButton button = new GButton("Install Plugin...");
        button.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Both buttons pass this panel as the parent for the installer's own dialogs.
                PluginInstaller.installPlugin(panel);
            }
        });
        buttonPanel.add(button);

        button = new GButton("Uninstall Plugin...");
        button.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                PluginInstaller.uninstallPlugin(panel);
            }
        });
        buttonPanel.add(button);

        northPanel.add(buttonPanel, BorderLayout.CENTER);
        
        panel.add(northPanel, BorderLayout.NORTH);

        Collection allPlugins = PluginManager.getAllPlugins();
        // This array is replaced on each build, so checkbox edits from an earlier table are
        // dropped when the pane is rebuilt.
        summaries = new PluginSummary[allPlugins.size()];
        int i=0;
        for (Object allPlugin : allPlugins) {
            PluginManager.PluginEntry pluginEntry = (PluginManager.PluginEntry) allPlugin;
            summaries[i++] = new PluginSummary(pluginEntry);
        }
        PluginTableModel model = new PluginTableModel(summaries);
        // The sorter wraps the model, so table row indexes are view positions and can differ from
        // the indexes into summaries.
        final TableSorter sorter = new TableSorter(model);

        JTable table = new JTable(sorter) {
            public JTableHeader createDefaultTableHeader() {
                return new JTableHeader(columnModel) {
                    // Uses the header text as the tooltip, taken from the column under the mouse x
                    // position.
                    public String getToolTipText(MouseEvent e) {
                        Point p = e.getPoint();
                        int index = columnModel.getColumnIndexAtX(p.x);
                        TableColumn column = columnModel.getColumn(index);
                        return (String)column.getHeaderValue();
                    }
                };
            }
            public String getToolTipText(MouseEvent e) {
                int row = rowAtPoint(e.getPoint());
                // Converts the view row to the model row before indexing summaries; without this,
                // a sorted table would show another plugin's details.
                row = sorter.modelIndex(row);
                PluginSummary pluginSummary = summaries[row];
                String s = "<html>" +
                        "<b>" + pluginSummary.name + "</b>" +
                        "<br>Description: " + pluginSummary.description +
                        "<br>Author(s): " + pluginSummary.authors +
                        "<br>Version: " + pluginSummary.version +
                        "<br>Filename: " + pluginSummary.filename +
                        "</html>";
                return s;
            }
        };
        sorter.setTableHeader(table.getTableHeader());

        // Starts the table sorted on the name column.
        sorter.setSortingStatus(1, 1);

        for(int col=0; col<6; col++) {
            TableColumn column = table.getColumnModel().getColumn(col);
            if(col == 0) {
                column.setPreferredWidth(30);
            } else if(col == 1) {
                // The name column fits the widest name plus 10 pixels, with a floor of 50 and a
                // cap of 200. For names measuring 120 and 250 pixels the width comes to 260, which
                // is capped to 200.
                int maxWidth = 50;
                for (Object summarie : summaries) {
                    PluginSummary summary = (PluginSummary) summarie;
                    String name = summary.name;
                    maxWidth = Math.max(table.getFontMetrics(table.getFont()).stringWidth(name) + 10, maxWidth);
                }
                if(maxWidth > 200) {
                    maxWidth = 200;
                }

                column.setMinWidth(maxWidth);
                column.setWidth(maxWidth);
            } else if(col == 2) {
                column.setPreferredWidth(400);
            } else if(col == 3) {
                column.setPreferredWidth(100);
            } else if(col == 4) {
                // Sizes the version column to fit its header.
                column.sizeWidthToFit();
            } else {
                column.setPreferredWidth(100);
            }

        }
        JScrollPane sp = new JScrollPane(table);
        // Keeps the scroll pane's natural width but sets its preferred height to 400 pixels.
        sp.setPreferredSize(new Dimension((int)sp.getPreferredSize().getWidth(), 400));
        panel.add(sp, BorderLayout.CENTER);

    }

    public boolean save() {
        // Always throws. PreferencesDialog recognises this pane and never calls save on it.
        throw new UnsupportedOperationException("PluginsPreferencePane.save() should not be called. Call savePlugins() from non-swing thread instead.");
    }

    /**
     * Must run off the dispatch thread, as the assertion enforces. Writes every summary's enabled
     * flag to PluginManager by filename and always reports success.
     */
    public boolean savePlugins2() {
        Utils.assertIsNotDispatchThread();
        for (PluginSummary summary : summaries) {
          PluginManager.setPluginEnabled(summary.filename, summary.enabled, true);
        }
        return true;
    }

    /**
     * Set by build and null until build has run.
     */
    public PluginSummary[] summaries;


}
