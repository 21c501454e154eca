/*
 * Shows a list of plugins as a sortable Swing table inside a scroll pane, either plugins already
 * installed or plugins offered for download, with a grey message panel in its place when there is
 * nothing to show. Callers fill it directly with setInstalledPluginsData or
 * setDownloadablePluginsData. A table built with the download constructor can instead call
 * downloadAvailablePluginInformation, which fetches and filters the list on a background thread.
 * Each fill wraps the plugins in PluginRow objects and hands them to a PluginTableModel behind a
 * TableSorter, then rebuilds the whole JTable with one control column chosen by PluginControl.
 * Fills and checkbox edits notify the state-changed listeners, and callers then read the ticked
 * rows through getInstalledPluginStates or getDownloadablePluginStates; the Install and Uninstall
 * buttons call the listeners set with setPluginInstalledListener and setPluginUninstalledListener.
 */
package com.nordedex.iseek.plugin;

import com.nordedex.components.ButtonEditorRenderer;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GTable;
import com.nordedex.geneious.publicapi.plugin.GeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.License;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.iseek.doctable.DocumentCellRenderer;
import com.nordedex.iseek.gui.xjam.TableSorter;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.MatteBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableModel;

import org.virion.jam.util.SimpleListener;
import org.virion.jam.util.SimpleListenerManager;

public class PluginTable extends JScrollPane {

    /**
     * Age limit in whole days: a downloadable plugin released fewer days ago than this gets the
     * NEW status, and the status tooltip quotes the same number.
     */
    private static final int NEW_THRESHOLD = 14;

    /**
     * Replaced on every fill and on every empty reset. While the empty message is shown it is a
     * GTable without a TableSorter model, which is how getPluginTableModel tells the two states
     * apart.
     */
    private JTable table;
    /**
     * One label is kept across resets, so a message set before or during a download survives
     * initializeEmpty. It is the only child of the centred white panel shown when there are no
     * rows.
     */
    JLabel emptyLabel = new JLabel();

    /**
     * Each row's Install button calls this; if it is unset the button throws
     * IllegalStateException, and the Uninstall listener below works the same way.
     */
    private InstallListener installClickedListener;
    private UninstallListener uninstallClickedListener;

    /**
     * Fired after a non-empty fill and on checkbox changes, so callers know to read the plugin
     * states again.
     */
    private final SimpleListenerManager stateChangedListeners = new SimpleListenerManager();

    private static final String DOWNLOADING_MESSAGE;
    static {
        String image;
        try {
            // File.toURL declares MalformedURLException, so it is rethrown unchecked here, and a
            // failure stops the class from initialising. The file path is resolved against the
            // process working directory.
            image = "<img src=\"" + new File("resources" + File.separator + "images", "activity_white.gif").toURL() + "\">";
        } catch (MalformedURLException e) {
            throw new RuntimeException(e);
        }
        // Written as HTML so the empty label can show the activity image beside the text;
        // setEmptyMessage passes it to the JLabel unchanged.
        DOWNLOADING_MESSAGE = "<html><table><tr><td>" + image + "</td><td>Downloading plugin information...</td></tr></table></html>";
    }

    private final boolean showInfoButton;

    private final PluginControl pluginControl;

    /**
     * Passed to the descriptor download; the installed-plugins constructor always sets it to
     * false.
     */
    final boolean includeBetaVersions;

    public static final int DEFAULT_WIDTH = 700;
    public static final int DEFAULT_HEIGHT = 440;

    /**
     * Null marks a table built from installed plugins, true a table of updates only, and false a
     * table of new downloads filtered by announcementType. The two fields below are likewise null
     * in the installed case.
     */
    final Boolean updates;
    final PluginAnnouncements.AnnouncementType announcementType;
    final Boolean includeAlreadyAnnouncedVersions;

    /**
     * Fills the table at once from installed plugins. The three nulls put it in installed mode, so
     * downloadAvailablePluginInformation rejects it and no status column is shown.
     */
    public PluginTable(List<InstalledPlugin> rows, boolean showInfoButton, PluginControl pluginControl) {
        setPreferredSize(new Dimension(DEFAULT_WIDTH, DEFAULT_HEIGHT));
        updates = null;
        includeAlreadyAnnouncedVersions = null;
        announcementType = null;
        this.pluginControl = pluginControl;
        this.showInfoButton = showInfoButton;
        this.includeBetaVersions = false;
        setInstalledPluginsData(rows);
    }

    /**
     * Create a new (empty) PluginTable
     *
     * @param showInfoButton      true iff and info button and column should be displayed
     * @param pluginControl       whether to show uninstall or enabled column
     * @param includeBetaVersions whether or not new versions that are marked as Beta (beta) should be shown
     * @param updates             true to only show updatable plugins, false if all downloadables should be shown
     * @param announcementType    The method of filtering plugins,
     *                            May only be non-null when updates is false.
     * @param includeAlreadyAnnouncedVersions whether plugins that have already been announced should still be shown.
     *                                          Has no effect if announcementType is null.
     */
    public PluginTable(boolean showInfoButton, PluginControl pluginControl, boolean includeBetaVersions, boolean updates, PluginAnnouncements.AnnouncementType announcementType, boolean includeAlreadyAnnouncedVersions) {
        // Enforces the pairing described in the javadoc: updates=true needs a null
        // announcementType and updates=false needs a non-null one. For example, updates=false with
        // announcementType=null fails at the second check.
        if(updates && announcementType != null) {
            throw new IllegalArgumentException("announcementType must be null if updates is true");
        }
        if(!updates && announcementType == null) {
            throw new IllegalArgumentException("announcementType must not be null if gs is false");
        }
        this.includeAlreadyAnnouncedVersions = includeAlreadyAnnouncedVersions;
        setPreferredSize(new Dimension(DEFAULT_WIDTH, DEFAULT_HEIGHT));
        this.updates = updates;
        this.announcementType = announcementType;
        this.includeBetaVersions = includeBetaVersions;
        this.pluginControl = pluginControl;
        this.showInfoButton = showInfoButton;
        // The table starts as the empty message; rows arrive only through
        // downloadAvailablePluginInformation or one of the setters.
        initializeEmpty();
    }

    public void setInstalledPluginsData(List<InstalledPlugin> installedPluginRows) {
        // An empty list shows the message panel and does not notify the listeners.
        if(installedPluginRows.isEmpty()) {
            initializeEmpty();
            return;
        }
        List<PluginRow> rows = new ArrayList<PluginRow>();
        for (InstalledPlugin installedPlugin : installedPluginRows) {
            rows.add(new PluginRow(installedPlugin));
        }
        // Installed rows carry an empty status value, so the status column is hidden.
        initializeTable(rows, false);
        stateChangedListeners.fire();
    }

    public void setDownloadablePluginsData(List<PluginDescriptor.DownloadablePlugin> downloadablePlugins) {
        if(downloadablePlugins.isEmpty()) {
            initializeEmpty();
            return;
        }
        List<PluginRow> rows = new ArrayList<PluginRow>();
        for (PluginDescriptor.DownloadablePlugin downloadablePlugin : downloadablePlugins) {
            rows.add(new PluginRow(downloadablePlugin));
        }
        // Downloadable rows always carry one of the STATUS_ strings, so the status column is
        // shown.
        initializeTable(rows, true);
        stateChangedListeners.fire();
    }

    public void setEmptyMessage(String message) {
        emptyLabel.setText(message);
    }

    private void initializeEmpty() {
        // A GTable without a TableSorter makes getPluginTableModel return null, so the public
        // state getters return empty maps while the message is shown.
        table = new GTable();
        emptyLabel.setForeground(Color.gray);

        JPanel emptyPanel = new JPanel(new GridBagLayout());
        emptyPanel.setBackground(Color.white);

        emptyPanel.add(emptyLabel);
        setViewportView(emptyPanel);
    }

    public void downloadAvailablePluginInformation() {
        // Only the constructor that takes an announcement type sets updates, so a table of
        // installed plugins fails fast here.
        if (updates == null) {
            throw new IllegalStateException("This table was constructed from installed plugins, downloadPluginInformation cannot be called.");
        }

        // The downloading message replaces the empty text only when no rows are shown; a table
        // that already has rows keeps them visible until the new list replaces them.
        if (table.getRowCount() == 0) {
            setEmptyMessage(DOWNLOADING_MESSAGE);
        }

        // The network fetch runs on its own named thread, so the caller returns at once; each call
        // starts a further thread.
        new Thread("Download available plugin information") {
            @Override
            public void run() {
                try {
                    List<PluginRow> pluginRows = new ArrayList<PluginRow>();

                    PluginDescriptor.DownloadedPlugins downloadedPlugins = PluginDescriptor.getDownloadablePlugins(includeBetaVersions);
                    
                    List<PluginDescriptor.DownloadablePlugin> downloadablePlugins = downloadedPlugins.getDownloadablePlugins();
                    // Update mode narrows the list to what PluginUtilities reports as updatable,
                    // and no announcement filtering applies.
                    if(updates) {
                        downloadablePlugins = PluginUtilities.getUpdatablePlugins(downloadablePlugins);
                    }
                    else {
                        // Removes entries from a copy while iterating the original, which avoids a
                        // ConcurrentModificationException. A plugin whose id is in the seen list
                        // stays only when includeAlreadyAnnouncedVersions is true; an unseen
                        // plugin stays only when announcementType.shouldInclude accepts it.
                        List<String> ignoreIds = PluginAnnouncements.getSeenPluginIDs(announcementType);
                        List<PluginDescriptor.DownloadablePlugin> inclusionList = new ArrayList<PluginDescriptor.DownloadablePlugin>(downloadablePlugins);
                        for(PluginDescriptor.DownloadablePlugin plugin : downloadablePlugins) {
                            if(ignoreIds.contains(PluginUtilities.getPluginId(plugin))) {
                                if(!includeAlreadyAnnouncedVersions) {
                                    inclusionList.remove(plugin);
                                }
                            }
                            else {
                                if(!announcementType.shouldInclude(plugin)) {
                                    inclusionList.remove(plugin);
                                }
                            }
                        }

                        downloadablePlugins = inclusionList;                        
                    }

                    for (PluginDescriptor.DownloadablePlugin plugin : downloadablePlugins) {
                        pluginRows.add(new PluginRow(plugin));
                    }

                    // Always rebuilds the table, even with zero rows, so an empty result shows an
                    // empty grid with headers rather than the message panel. Listeners are told
                    // only when at least one row was found.
                    initializeTable(pluginRows, true);

                    if (!pluginRows.isEmpty()) {
                        stateChangedListeners.fire();
                    }

                } catch (final IOException e) {
                    e.printStackTrace();
                    // Only the error path is posted to the event thread. The message names the
                    // server URL, followed by the exception message or, when that is null, the
                    // exception's toString.
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            String errMsg = "Unable to connect to " + UserSettings.getGeneiousPluginServerUrl();
                            if (e.getMessage() != null) {
                                errMsg += ": " + e.getMessage();
                            } else {
                                errMsg += "\n\n" + e.toString();
                            }
                            setEmptyMessage(errMsg);
                        }
                    });
                }
            }
        }.start();
    }


    /**
     * Builds a fresh model, sorter and GTable for the given rows and puts them in the viewport.
     * The model starts with DESCRIPTION and CATEGORIES; STATUS is then inserted at index 0 when
     * showStatus is true, one control column for pluginControl follows, and INFO comes last. With
     * status and info shown the order is status 0, description 1, categories 2, control 3, info 4,
     * and the width settings below depend on this order.
     */
    private void initializeTable(List<PluginRow> rows, boolean showStatus) {
        final PluginTableModel model = new PluginTableModel(rows);

        final TableSorter sorter = new TableSorter(model);
        // Tooltips depend on the model column under the pointer. The row is mapped through
        // sorter.modelIndex because the view order can differ from the order of pluginRows.
        table = new GTable(sorter) {
            public String getToolTipText(MouseEvent e) {
                java.awt.Point p = e.getPoint();
                int rowIndex = rowAtPoint(p);
                int colIndex = getColumnModel().getColumnIndexAtX(p.x);

                // Comparing the view column index with model indexes works only because header
                // reordering is turned off below.
                if (colIndex == getPluginTableModel().getDescriptionIndex()) {
                    String desc = model.getPluginAt(sorter.modelIndex(rowIndex)).getDescription();
                    // An empty plain description produces no tooltip at all.
                    if (desc.length() == 0) {
                        return null;
                    }
                    return formatDescriptionForTooltip(desc);
                } else if (colIndex == getPluginTableModel().getCategoriesIndex()) {
                    return model.getPluginAt(sorter.modelIndex(rowIndex)).getCategories();
                } else if (colIndex == getPluginTableModel().getStatusIndex()) {
                    // Each status cell holds one of the STATUS_ constants, so equals against each
                    // one picks the matching explanation; STATUS_NONE matches none of them and
                    // gets no tooltip.
                    String html = (String) getValueAt(rowIndex, colIndex);
                    if (html.equals(STATUS_BETA)) {
                        return "<html><b>Beta</b>: A beta version may be made available prior to the official release for the purposes of testing.</html>";
                    } else if (html.equals(STATUS_NEW)) {
                        return "<html><b>New</b>: A plugin release in the last " + NEW_THRESHOLD + " days.";
                    } else if (html.equals(STATUS_PRO)) {
                        return "<html><b>Pro</b>: This plugin will only work if you purchase a Geneious Pro license.";
                    } else if (html.equals(STATUS_EXCITING)) {
                        String announcement = PluginAnnouncements.AnnouncementType.CHECK_FOR_EXCITING_ONLY.toString();
                        // Upper-cases only the first character of the announcement type's text, to
                        // use it as the bold heading.
                        String capString = announcement.substring(0,1).toUpperCase() + announcement.substring(1);
                        return "<html><b>" + capString + "</b>: " + PluginAnnouncements.AnnouncementType.CHECK_FOR_EXCITING_ONLY.getDescription();
                    }
                    else if(html.equals(STATUS_PAYFOR)) {
                        return "<html><b>Pay-for</b>: This plugin requires its own separately purchased license (trial may be available)";
                    }

                }

                return null;
            }
        };

        // Lets clicks on the column headers change the sort.
        sorter.setTableHeader(table.getTableHeader());
        // Each of these model calls fires fireTableStructureChanged. Renderers and column widths
        // are set only after the last of them.
        getPluginTableModel().setStatusVisible(showStatus);
        // Adds exactly one control column, matching pluginControl.
        switch (pluginControl) {
            case INSTALL:
                getPluginTableModel().addInstallColumn();
                break;
            case INSTALL_BUTTON:
                getPluginTableModel().addInstallButtonColumn();
                break;
            case ENABLE:
                getPluginTableModel().addEnabledColumn();
                break;
            case UNINSTALL_BUTTON:
                getPluginTableModel().addUninstallColumn();
                break;
            case UPDATE:
                getPluginTableModel().addUpdateColumn();
                break;
        }
        if (showInfoButton) {
            getPluginTableModel().addInfoColumn();
        }

        // The column class of each Column constant selects these renderers and editors. The three
        // marker classes let each checkbox column show its own label text.
        table.setDefaultRenderer(JButton.class, new ButtonEditorRenderer());
        table.setDefaultEditor(JButton.class, new ButtonEditorRenderer());

        table.setDefaultRenderer(EnabledColumnClass.class, new CheckboxRenderer("Enabled"));
        table.setDefaultEditor(EnabledColumnClass.class, new CheckboxEditor("Enabled"));

        table.setDefaultRenderer(InstallColumnClass.class, new CheckboxRenderer("Install"));
        table.setDefaultEditor(InstallColumnClass.class, new CheckboxEditor("Install"));

        table.setDefaultRenderer(UpdateColumnClass.class, new CheckboxRenderer("Update"));
        table.setDefaultEditor(UpdateColumnClass.class, new CheckboxEditor("Update"));

        // Applies to the DESCRIPTION and CATEGORIES columns; the status column gets a centred
        // instance below.
        table.setDefaultRenderer(String.class, new StringRenderer(false));

        if (showInfoButton) {
            table.getColumnModel().getColumn(getPluginTableModel().getInfoIndex()).setPreferredWidth(60);
            table.getColumnModel().getColumn(getPluginTableModel().getInfoIndex()).setMinWidth(60);
            table.getColumnModel().getColumn(getPluginTableModel().getInfoIndex()).setMaxWidth(60);
        }

        if (showStatus) {
            table.getColumnModel().getColumn(getPluginTableModel().getStatusIndex()).setCellRenderer(new StringRenderer(true));

            table.getColumnModel().getColumn(getPluginTableModel().getStatusIndex()).setPreferredWidth(40);
            table.getColumnModel().getColumn(getPluginTableModel().getStatusIndex()).setMinWidth(40);
            table.getColumnModel().getColumn(getPluginTableModel().getStatusIndex()).setMaxWidth(40);
        }

        // With horizontal scrolling turned off, this large preferred width gives the description
        // column most of the spare space.
        table.getColumnModel().getColumn(getPluginTableModel().getDescriptionIndex()).setPreferredWidth(1000);
        table.getColumnModel().getColumn(getPluginTableModel().getCategoriesIndex()).setPreferredWidth(100);
        table.getColumnModel().getColumn(getPluginTableModel().getCategoriesIndex()).setMinWidth(100);

        // Starts after the text columns, at index 3 with status and 2 without, and fixes the
        // control column at 82 pixels. The info column is already fixed at 60 and is skipped.
        // getInfoIndex is -1 when there is no info column, and then nothing is skipped.
        for (int i = showStatus ? 3 : 2; i < table.getColumnModel().getColumnCount(); i++) {
            if (i != getPluginTableModel().getInfoIndex()) {
                table.getColumnModel().getColumn(i).setPreferredWidth(82);
                table.getColumnModel().getColumn(i).setMinWidth(82);
                table.getColumnModel().getColumn(i).setMaxWidth(82);
            }
        }
        table.setIntercellSpacing(new Dimension(0, 0));

        table.getTableHeader().setResizingAllowed(true);
        // Keeps view column indexes equal to model indexes, which the tooltip code and the width
        // settings rely on.
        table.getTableHeader().setReorderingAllowed(false);
        setViewportView(table);
        setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
        getViewport().setBackground(Color.WHITE);

        // Sorts on column 0, which is the status column when showStatus is true and the
        // description column otherwise.
        sorter.setSortingStatus(0, 1);

        table.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                // A double-click anywhere on a row opens the same dialog as the Info button; the
                // view row is converted to the model row first.
                if (e.getClickCount() >= 2) {
                    java.awt.Point p = e.getPoint();
                    int rowIndex = table.rowAtPoint(p);
                    PluginRow plugin = model.getPluginAt(sorter.modelIndex(rowIndex));
                    plugin.showInfoDialog();
                }
            }
        });

        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        // Repaints the whole pane each time the table gains or loses focus.
        table.addFocusListener(new FocusListener() {
            public void focusGained(FocusEvent focusEvent) {
                repaint();
            }

            public void focusLost(FocusEvent focusEvent) {
                repaint();
            }
        });
    }

    /**
     * Strips tags from the description, wraps it in html, then walks in steps of 100 characters
     * and replaces the first space at or after each mark with a br. Positions count the six
     * characters of the opening tag and the three extra characters each br adds. Example: in a 260
     * character string with spaces at 104 and 230, the first break goes at 104; the search then
     * resumes at 200 and breaks at 233, after the shift. The loop stops when no space follows a
     * mark.
     */
    private static String formatDescriptionForTooltip(String description) {
        description = stripHtmlTags(description);
        description = "<html>" + description + "</html>";
        int lim = 100;
        int firstSpace = 0;
        while (lim < description.length()) {
            firstSpace = description.indexOf(" ", lim);
            if (firstSpace == -1) {
                break;
            }
            description = description.substring(0, firstSpace) + "<br>" + description.substring(firstSpace + 1, description.length());
            lim += 100;

        }

        return description;
    }

    /**
     * Copies the text outside every angle-bracket pair. For "a<b>c", "a" is copied, the tag is
     * skipped and the tail "c" is appended, giving "ac". With an unclosed bracket, as in "a<b",
     * the loop breaks with endPos at -1 and the tail is dropped, giving "a".
     */
    private static String stripHtmlTags(String s) {
        String returnMe = "";
        int beginPos = 0, endPos = 0;
        while ((beginPos = s.indexOf('<', endPos)) != -1) {
            returnMe += s.substring(endPos, beginPos);
            endPos = s.indexOf('>', beginPos);
            if (endPos == -1) {
                break;
            }
            endPos++;
        }
        if (endPos != -1) {
            returnMe += s.substring(endPos, s.length());
        }
        return returnMe;
    }

    /**
     * Listeners are fired after non-empty fills and on checkbox changes.
     */
    public void addStateChangedListener(SimpleListener listener) {
        stateChangedListeners.add(listener);
    }

    public void removeStateChangeListener(SimpleListener listener) {
        stateChangedListeners.remove(listener);
    }

    /**
     * Chooses the single control column that initializeTable adds. INSTALL_BUTTON also adds an
     * Install option to the info dialog.
     */
    public static enum PluginControl {
        INSTALL, UNINSTALL_BUTTON, ENABLE, UPDATE, INSTALL_BUTTON
    }

    /**
     * The tooltip code compares status values with equals, and the centred StringRenderer shows
     * them as HTML. All of them share the same prefix, so a string comparison between two of them
     * is settled by the digit inside the head element.
     */
    private static final String STATUS_PRO = "<html><head><2></head><font color=\"#EB8500\">Pro</font></html>";
    private static final String STATUS_BETA = "<html><head><6></head><font color=\"red\"><i>beta</i></font></html>";
    private static final String STATUS_NEW = "<html><head><1></head><font color=\"green\"><i>NEW</i></font></html>";
    private static final String STATUS_NONE = "<html><head><5></head></hmlt>";
    /**
     * The icon URLs are built once, when the class loads.
     */
    private static final String STATUS_EXCITING = "<html><head><4></head><img src=\"" + IconUtilities.createIconUrl(IconUtilities.getIcons("star16.png").getIcon16()) + "\"></html>";
    private static final String STATUS_PAYFOR = "<html><head><3></head><img src=\"" + IconUtilities.createIconUrl(IconUtilities.getIcons("payFor16.png").getIcon16()) + "\"></html>";

    /**
     * Returns null while the empty message is shown, because that table has no TableSorter model;
     * the public state getters turn null into empty maps.
     */
    private PluginTableModel getPluginTableModel() {
        if(table == null) {
            return null;
        }
        TableModel model = table.getModel();
        if (model != null && model instanceof TableSorter) {
            return (PluginTableModel) ((TableSorter) model).getTableModel();
        } else {
            return null;
        }
    }

    /**
     * Holds the rows and an ordered list of Column values. Every index lookup goes through
     * columns.indexOf, so a column's index is its position in that list, and an absent column
     * gives -1.
     */
    private final static class PluginTableModel extends AbstractTableModel {
        private List<PluginRow> pluginRows;
        private final List<Column> columns = new ArrayList<Column>();

        /**
         * Each constant carries the class that JTable uses to pick a renderer and an editor, and
         * that isCellEditable checks.
         */
        private enum Column {
            STATUS(String.class),
            DESCRIPTION(String.class),
            CATEGORIES(String.class),
            INFO(JButton.class),
            UNINSTALL_BUTTON(JButton.class),
            UPDATE(UpdateColumnClass.class),
            INSTALL(InstallColumnClass.class),
            ENABLED(EnabledColumnClass.class),
            INSTALL_BUTTON(JButton.class);

            private final Class columnClass;
            Column(Class columnClass) {
                this.columnClass = columnClass;
            }

            public Class getColumnClass() {
                return columnClass;
            }
        }

        public PluginTableModel(List<PluginRow> pluginRows) {
            columns.add(Column.DESCRIPTION);
            columns.add(Column.CATEGORIES);
            this.pluginRows = pluginRows;
            // Fires before the sorter or the table can have registered as listeners.
            fireTableDataChanged();
        }

        /**
         * Only the two text columns have headers; the status, control and info columns show a
         * single space.
         */
        public String getColumnName(int index) {
            if (index == columns.indexOf(Column.DESCRIPTION)) {
                return "Description";
            }
            if (index == columns.indexOf(Column.CATEGORIES)) {
                return "Categories";
            }
            return " ";
        }

        private void addInfoColumn() {
            columns.add(Column.INFO);
            fireTableStructureChanged();
        }

        private void addUninstallColumn() {
            columns.add(Column.UNINSTALL_BUTTON);
            fireTableStructureChanged();
        }

        private void addInstallColumn() {
            columns.add(Column.INSTALL);
            fireTableStructureChanged();
        }

        public void addInstallButtonColumn() {
            columns.add(Column.INSTALL_BUTTON);
            fireTableStructureChanged();
        }

        private void addEnabledColumn() {
            columns.add(Column.ENABLED);
            fireTableStructureChanged();
        }

        private void addUpdateColumn() {
            columns.add(Column.UPDATE);
            fireTableStructureChanged();
        }

        /**
         * Inserting at the front keeps status as column 0. Removing does nothing when status is
         * absent.
         */
        public void setStatusVisible(boolean visible) {
            if (visible) {
                columns.add(0, Column.STATUS);
            } else {
                columns.remove(Column.STATUS);
            }
            fireTableStructureChanged();
        }

        public int getRowCount() {
            return pluginRows.size();
        }

        public int getColumnCount() {
            return columns.size();
        }

        /**
         * A null from the lookup throws with the column name and the plugin name, so every shown
         * column needs a value for every row. Booleans autobox, and both PluginRow constructors
         * set all the String fields.
         */
        public Object getValueAt(int rowIndex, int columnIndex) {
            PluginRow row = pluginRows.get(rowIndex);
            Object value = getValueAt(columnIndex, row);
            if (value == null) {
                String columnName = getColumnName(columnIndex);
                if (columnName != null) {
                    throw new IllegalArgumentException("Null value in PluginRow: Column " + columnName + " of " + row.getName());
                } else {
                    throw new IllegalArgumentException("Unknown column in plugin table: " + columnIndex);
                }
            }
            return value;
        }

        /**
         * A column missing from the list has index -1, which never equals a real index, so only
         * present columns can match.
         */
        private Object getValueAt(int columnIndex, PluginRow plugin) {
            if (columnIndex == columns.indexOf(Column.DESCRIPTION)) return plugin.getHtmlDescription();
            if (columnIndex == columns.indexOf(Column.STATUS)) return plugin.getStatusHtml();
            if (columnIndex == columns.indexOf(Column.CATEGORIES)) return plugin.getCategories();
            if (columnIndex == columns.indexOf(Column.INSTALL)) return plugin.isInstallSelected();
            if (columnIndex == columns.indexOf(Column.ENABLED)) return plugin.isInstalled();
            if (columnIndex == columns.indexOf(Column.UPDATE)) return plugin.isUpdateSelected();
            if (columnIndex == columns.indexOf(Column.INFO)) return plugin.getInfoButton();
            if (columnIndex == columns.indexOf(Column.UNINSTALL_BUTTON)) return plugin.getUninstallButton();
            if (columnIndex == columns.indexOf(Column.INSTALL_BUTTON)) return plugin.getInstallButton();
            return null;
        }

        private PluginRow getPluginAt(int rowIndex) {
            return pluginRows.get(rowIndex);
        }

        /**
         * Only the checkbox columns store values; edits reported for text or button columns are
         * ignored. The value is cast to Boolean, as the checkbox editor supplies.
         */
        public void setValueAt(Object obj, int row, int col) {
            PluginRow plugin = pluginRows.get(row);
            if (col == columns.indexOf(Column.INSTALL)) {
                plugin.setInstallSelected((Boolean) obj);
            } else if (col == columns.indexOf(Column.ENABLED)) {
                plugin.setInstalled((Boolean) obj);
            } else if (col == columns.indexOf(Column.UPDATE)) {
                plugin.setUpdateSelected((Boolean) obj);
            }

        }

        /**
         * Button columns count as editable so that clicks reach the JButton editor; text and
         * status cells stay read-only.
         */
        public boolean isCellEditable(int row, int col) {
            return (getColumnClass(col) == JButton.class ||
                    getColumnClass(col) == InstallColumnClass.class ||
                    getColumnClass(col) == UpdateColumnClass.class ||
                    getColumnClass(col) == EnabledColumnClass.class);
        }

        /**
         * Looks up the column by position; an index beyond the list throws.
         */
        public Class<?> getColumnClass(int columnIndex) {
            return columns.get(columnIndex).getColumnClass();
        }

        public int getInfoIndex() {
            return columns.indexOf(Column.INFO);
        }

        public int getStatusIndex() {
            return columns.indexOf(Column.STATUS);
        }

        public int getDescriptionIndex() {
            return columns.indexOf(Column.DESCRIPTION);
        }

        public int getCategoriesIndex() {
            return columns.indexOf(Column.CATEGORIES);
        }

        /**
         * Reads whichever checkbox column exists, checking ENABLED, then INSTALL, then UPDATE, and
         * throws when the table has none of them. Keys are each row's InstalledPlugin, which is
         * null for downloadable rows, so all such rows share one null key in the HashMap.
         */
        public Map<InstalledPlugin, Boolean> getInstalledPluginStates() {
            Map<InstalledPlugin, Boolean> enabledPlugins = new HashMap<InstalledPlugin, Boolean>();
            for (PluginRow row : pluginRows) {
                Boolean enabled;
                if (columns.contains(Column.ENABLED)) {
                    enabled = row.isInstalled();
                } else if (columns.contains(Column.INSTALL)) {
                    enabled = row.isInstallSelected();
                } else if (columns.contains(Column.UPDATE)) {
                    enabled = row.isInstallSelected();
                } else {
                    throw new IllegalStateException("No checkboxes in the table");
                }
                enabledPlugins.put(row.getInstalledPlugin(), enabled);
            }
            return enabledPlugins;
        }

        /**
         * Chooses the column the same way, but here the UPDATE case reads updateSelected.
         * Installed rows have a null downloadable plugin and share a null key.
         */
        public Map<PluginDescriptor.DownloadablePlugin, Boolean> getDownloadablePluginStates() {
            Map<PluginDescriptor.DownloadablePlugin, Boolean> enabledPlugins = new HashMap<PluginDescriptor.DownloadablePlugin, Boolean>();
            for (PluginRow row : pluginRows) {
                Boolean enabled;
                if (columns.contains(Column.ENABLED)) {
                    enabled = row.isInstalled();
                } else if (columns.contains(Column.INSTALL)) {
                    enabled = row.isInstallSelected();
                } else if (columns.contains(Column.UPDATE)) {
                    enabled = row.isUpdateSelected();
                } else {
                    throw new IllegalStateException("No checkboxes in the table");
                }
                enabledPlugins.put(row.getDownloadablePlugin(), enabled);
            }
            return enabledPlugins;
        }
    }

    // Marker classes that select the checkbox renderer and editor of a column
    private final static class InstallColumnClass {
    }

    private final static class UpdateColumnClass {
    }

    private final static class EnabledColumnClass {
    }

    /**
     * Inner class so it can read the table's control mode, update flag, JTable and listeners. Each
     * row owns its three buttons, which the button columns return as cell values. A row is built
     * from either an installed plugin or a downloadable one, and the other reference stays null.
     */
    private final class PluginRow {
        private final String htmlDescription;
        private final String description;
        private boolean installed;
        /**
         * Update checkboxes start ticked, and install checkboxes start unticked.
         */
        private boolean updateSelected = true;
        private boolean installSelected = false;
        private final String name;
        private final String detailsHtml;
        private final String categories;
        private final String statusHtml;
        private final InstalledPlugin installedPlugin;
        private final PluginDescriptor.DownloadablePlugin downloadablePlugin;
        private final JButton infoButton = new JButton(new AbstractAction("Info") {
            public void actionPerformed(ActionEvent e) {
                showInfoDialog();
            }
        });

        /**
         * Throws unless the row came from an installed plugin and an uninstall listener is set;
         * otherwise it passes the installed plugin to that listener.
         */
        private final JButton uninstallButton = new JButton(new AbstractAction("Uninstall") {
            public void actionPerformed(ActionEvent e) {
                if (installedPlugin == null) {
                    throw new IllegalStateException("Uninstall button should only be available for installed plugins");
                }

                if (uninstallClickedListener == null) {
                    throw new IllegalStateException("plugin uninstalled listener has not been set");
                } else {
                    uninstallClickedListener.onUninstall(installedPlugin);
                }
            }
        });

        private final JButton installButton = new JButton(new AbstractAction("Install") {
            public void actionPerformed(ActionEvent e) {
                if (downloadablePlugin == null) {
                    throw new IllegalStateException("Install button should only be available for downloadable plugins");
                }

                if (installClickedListener == null) {
                    throw new IllegalStateException("plugin installed listener has not been set");
                } else {
                    installClickedListener.onInstall(downloadablePlugin);
                    // Changes the label and disables the action after notifying the listener. The
                    // unqualified setEnabled belongs to the action itself, so the button bound to
                    // it becomes inactive.
                    installButton.setText("Installing");
                    setEnabled(false);
                }
            }
        });

        /**
         * An installed row takes its enabled state from the plugin, has empty status and
         * categories, and adds a note to the description when a restart is required.
         */
        public PluginRow(InstalledPlugin installedPlugin) {
            GeneiousPlugin plugin = installedPlugin.getPlugin();
            name = plugin.getName();
            htmlDescription = "<html><b>" + plugin.getName() + "</b>: " + (installedPlugin.isRestartRequired() ? "<i>Restart required.</i> " : "") + "<font color=\"#777777\">" + plugin.getDescription() + "</font></html>";
            description = plugin.getDescription();
            installed = installedPlugin.isEnabled();
            detailsHtml = "<html>" +
                    "<b>" + plugin.getName() + "</b><br>" +
                    "Authors: " + plugin.getAuthors() + "<br><br>" +
                    plugin.getDescription() + "<br>" +
                    "Version: " + plugin.getVersion() +
                    "</html>";
            statusHtml = "";
            categories = "";
            this.installedPlugin = installedPlugin;
            this.downloadablePlugin = null;
            styleButtons();
        }

        public PluginRow(final PluginDescriptor.DownloadablePlugin plugin) {
            PluginDescriptor desc = plugin.getDescriptor();
            name = desc.getName();
            htmlDescription = "<html><b>" + desc.getName() + "</b>: <font color=\"#777777\">" + desc.getDescription() + "</font></html>";
            description = desc.getDescription();
            this.downloadablePlugin = plugin;
            this.installedPlugin = null;
            long timeNow = new java.util.Date().getTime();
            long timeInstalled = desc.getReleaseDate().getTime();
            // Age in whole days from the release date to now, with the fraction dropped; 13.9 days
            // gives 13, which is below the 14 day threshold.
            long differenceInDays = ((timeNow - timeInstalled) / 1000 / 60 / 60 / 24);
            // The first matching case wins: pay-for, then Pro-only unless a Pro license is active,
            // then beta, then new, then exciting. For example, a free, non-beta release that is 10
            // days old shows NEW even when it is also exciting.
            if (desc.isPayFor()) {
                statusHtml = STATUS_PAYFOR;
            } else if (desc.isProOnly() && !License.isProVersion()) {
                statusHtml = STATUS_PRO;
            } else if (this.downloadablePlugin.isBeta()) {
                statusHtml = STATUS_BETA;
            } else if (differenceInDays < NEW_THRESHOLD) {
                statusHtml = STATUS_NEW;
            } else if (desc.isExciting()) {
                statusHtml = STATUS_EXCITING;
            } else {
                statusHtml = STATUS_NONE;
            }

            installed = false;
            categories = desc.getCategories();
            // Boolean.TRUE.equals also handles the null updates of an installed-mode table, and
            // picks the plain details there.
            if (Boolean.TRUE.equals(updates)) {
                detailsHtml = plugin.getUpdateDetailsHtml();
            } else {
                detailsHtml = plugin.getDetailsHtml();
            }
            styleButtons();
        }

        /**
         * Every button of the row is made non-focusable, loses rollover and focus painting, and
         * gets its margins. Info and Uninstall get negative left and right margins, while Install
         * keeps zero margins.
         */
        private void styleButtons() {
            styleButton(infoButton, new Insets(0, -10, 0, -10));
            styleButton(uninstallButton, new Insets(0, -10, 0, -10));
            styleButton(installButton, new Insets(0, 0, 0, 0));
        }

        private void styleButton(JButton button, Insets margins) {
            button.setFocusable(false);
            button.setRolloverEnabled(false);
            button.setFocusPainted(false);
            button.setMargin(margins);

        }

        public String getName() {
            return name;
        }

        public String getDescription() {
            return description;
        }

        public String getHtmlDescription() {
            return htmlDescription;
        }

        public String getCategories() {
            return categories;
        }

        public boolean isInstalled() {
            return installed;
        }

        public boolean isUpdateSelected() {
            return updateSelected;
        }

        public boolean isInstallSelected() {
            return installSelected;
        }

        public void setInstalled(boolean installed) {
            this.installed = installed;
        }

        public void setUpdateSelected(boolean updateSelected) {
            this.updateSelected = updateSelected;
        }

        public void setInstallSelected(boolean installSelected) {
            this.installSelected = installSelected;
        }

        public JButton getInfoButton() {
            return infoButton;
        }

        public JButton getUninstallButton() {
            return uninstallButton;
        }

        public String getStatusHtml() {
            return statusHtml;
        }

        public JButton getInstallButton() {
            return installButton;
        }

        public InstalledPlugin getInstalledPlugin() {
            return installedPlugin;
        }

        public PluginDescriptor.DownloadablePlugin getDownloadablePlugin() {
            return downloadablePlugin;
        }

        /**
         * The dialog is parented on the current table and Close is the default button. Choosing
         * Install clicks the row's Install button, so it goes through the same listener check and
         * disabling as a direct click.
         */
        void showInfoDialog() {
            String closeString = "Close";
            String installString = "Install";
            String[] options = new String[]{closeString};
            if (pluginControl == PluginControl.INSTALL_BUTTON) {
                options = new String[]{installString, closeString};
            }
            Dialogs.DialogOptions dialogOptions = new Dialogs.DialogOptions(
                    options,
                    "Plugin Info",
                    table,
                    Dialogs.DialogIcon.NO_ICON
            );
            dialogOptions.setDefaultButton(closeString);
            Object chosen = Dialogs.showDialog(dialogOptions, detailsHtml);
            if(chosen.equals(installString)) {
                installButton.doClick(0);
            }
        }
    }

    /**
     * One checkbox instance paints every cell, so each call sets its colours and ticked state
     * again. Unselected rows alternate colours by view row parity, and a null value paints
     * unticked.
     */
    private static class CheckboxRenderer extends DefaultTableCellRenderer {
        private final JCheckBox checkBox;

        public CheckboxRenderer(String name) {
            checkBox = new JCheckBox(name);
            checkBox.setBackground(Color.white);
        }

        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean isFocused, int row, int column) {
            // A null table is replaced by a new GTable, used only to read default colours.
            if (table == null) {
                table = new GTable();
            }
            if (isSelected) {
                checkBox.setBackground(table.getSelectionBackground());
                checkBox.setForeground(table.getSelectionForeground());
            } else {
                checkBox.setForeground(table.getForeground());
                if (row % 2 == 0) {
                    checkBox.setBackground(DocumentCellRenderer.ALTERNATE_ROW_COLOR);
                } else {
                    checkBox.setBackground(DocumentCellRenderer.PLAIN_ROW_COLOR);
                }
            }
            Boolean val = (Boolean) value;
            if (val == null) {
                val = Boolean.FALSE;
            }
            checkBox.setSelected(val);
            return checkBox;
        }
    }

    /**
     * Inner class so its checkbox can fire the table's state-changed listeners. A JCheckBox change
     * listener hears every model change, such as arm and press, so listeners can fire more than
     * once per click. DefaultCellEditor reports the checkbox state as the edited value, which
     * JTable writes back through its model.
     */
    private class CheckboxEditor extends DefaultCellEditor {
        public CheckboxEditor(String name) {
            super(new JCheckBox(name));
            ((JCheckBox) getComponent()).setOpaque(true);
            ((JCheckBox) getComponent()).addChangeListener(new ChangeListener() {
                public void stateChanged(ChangeEvent changeEvent) {
                    stateChangedListeners.fire();
                }
            });
        }

        public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
            if (table == null) {
                table = new GTable();
            }
            Component component = super.getTableCellEditorComponent(table, value, isSelected, row, column);
            if (isSelected) {
                component.setBackground(table.getSelectionBackground());
                component.setForeground(table.getSelectionForeground());
            } else {
                component.setForeground(table.getForeground());

                if (row % 2 == 0) {
                    component.setBackground(DocumentCellRenderer.ALTERNATE_ROW_COLOR);
                } else {
                    component.setBackground(DocumentCellRenderer.PLAIN_ROW_COLOR);
                }
            }
            return component;
        }
    }

    /**
     * One label is reused for every text cell. A centred label gets no left padding, Windows adds
     * 2 pixels of right padding, and a one pixel light grey line is drawn on the right edge of
     * each cell.
     */
    private static class StringRenderer extends DefaultTableCellRenderer {
        private JLabel comp = new JLabel();

        public StringRenderer(boolean center) {
            comp.setOpaque(true);
            if (center) {
                comp.setHorizontalAlignment(SwingConstants.CENTER);
            }
            boolean isWindows = SystemUtilities.isWindows();
            comp.setBorder(new CompoundBorder(new EmptyBorder(0, center ? 0 : 2, 0, isWindows ? 2 : 0), new MatteBorder(0, 0, 0, 1, Color.lightGray)));
        }

        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean isFocused, int row, int column) {
            if (table == null) {
                table = new GTable();
            }
            if (value != null) {
                comp.setText(value.toString());
            }
            if (isSelected) {
                comp.setBackground(table.getSelectionBackground());
                comp.setForeground(table.getSelectionForeground());
            } else {

                // Row shading alternates by view row number, as in the checkbox cells.
                if (row % 2 == 0) {
                    comp.setBackground(DocumentCellRenderer.ALTERNATE_ROW_COLOR);
                } else {
                    comp.setBackground(DocumentCellRenderer.PLAIN_ROW_COLOR);
                }
            }
            comp.setForeground(table.getForeground());
            return comp;
        }
    }


    /**
     * Replaces any earlier listener, since only one is kept; setPluginUninstalledListener below
     * works the same way.
     */
    public void setPluginInstalledListener(InstallListener installListener) {
        installClickedListener = installListener;
    }

    /**
     * Receives the downloadable plugin of the row whose Install button or dialog option was
     * chosen.
     */
    public static abstract class InstallListener {
        public abstract void onInstall(PluginDescriptor.DownloadablePlugin plugin);
    }

    public void setPluginUninstalledListener(UninstallListener uninstallListener) {
        uninstallClickedListener = uninstallListener;
    }

    public static abstract class UninstallListener {
        public abstract void onUninstall(InstalledPlugin plugin);
    }

    /**
     * Returns an empty map while the message panel is shown. Otherwise it returns the model's map,
     * and the model throws if the table has no checkbox column.
     */
    public Map<InstalledPlugin, Boolean> getInstalledPluginStates() {
        if (getPluginTableModel() == null) {
            return Collections.emptyMap();
        }
        return getPluginTableModel().getInstalledPluginStates();
    }

    /**
     * Same rule as above, keyed by downloadable plugin.
     */
    public Map<PluginDescriptor.DownloadablePlugin, Boolean> getDownloadablePluginStates() {
        if (getPluginTableModel() == null) {
            return Collections.emptyMap();
        }
        return getPluginTableModel().getDownloadablePluginStates();
    }
}
