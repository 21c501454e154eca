/*
 * Swing scroll pane that lists plugins in a sortable table, either installed plugins passed in by
 * the caller or downloadable versions fetched on a background thread. Each load builds PluginRow
 * objects and wraps them in a PluginTableModel behind a TableSorter. initializeTable then adds the
 * status, control and info columns and installs renderers and editors keyed by column class. When
 * there is nothing to show, the viewport holds a centred grey label instead, whose text callers
 * set. Row buttons report to the install and uninstall listeners, which must be set before a
 * click. Checkbox edits and each non-empty load fire the state-changed listeners, which can read
 * the current choices through the two get...States methods.
 */
package com.nordedex.iseek.plugin;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.plugin.GeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.License;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.iseek.doctable.DocumentTableCellRenderer;
import com.nordedex.iseek.gui.xjam.TableSorter;
import com.nordedex.iseek.plugin.DownloadablePluginInformation.PluginVersion;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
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
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.AbstractCellEditor;
import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.MatteBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableModel;

import org.virion.jam.util.SimpleListener;
import org.virion.jam.util.SimpleListenerManager;

public class PluginTable extends JScrollPane {

    /**
     * Used only in the tooltip text of the NEW status.
     */
    private static final int NEW_THRESHOLD = 14; //days
    /**
     * One label reused by every empty view, so text set through setEmptyMessage stays until it is
     * replaced, even across reloads.
     */
    JLabel emptyLabel = new JLabel();
    /**
     * Called by a row's Install button; clicking it while this is unset throws
     * IllegalStateException.
     */
    private InstallListener installClickedListener;
    private UninstallListener uninstallClickedListener;
    /**
     * Fired after each non-empty data load and on every change of a checkbox editor.
     */
    private final SimpleListenerManager stateChangedListeners = new SimpleListenerManager();
    /**
     * Built once in the static block below and shown while the first download is in progress.
     */
    private static final String DOWNLOADING_MESSAGE;
        
    /**
     * When true, initializeTable appends a fixed 60-pixel Info column after the control column.
     */
    private final boolean showInfoButton;
    /**
     * Picks which single control column initializeTable adds and whether the info dialog offers
     * Install.
     */
    private final PluginControl pluginControl;
    final boolean includeBetaVersions;

    public static final int DEFAULT_WIDTH = 700;
    public static final int DEFAULT_HEIGHT = 440;
    /**
     * Boxed from a primitive in the downloadable constructor, so it holds the cached Boolean.TRUE
     * or Boolean.FALSE; the identity test against Boolean.TRUE in PluginRow relies on this.
     */
    final Boolean updates; //null for installed plugins
    final PluginDownloadManager.AnnouncementType announcementType;
    /**
     * Passed through to PluginDownloadManager on every download.
     */
    final Boolean includeAlreadyAnnouncedVersions;
    /**
     * Replaced by every load: an empty JTable in the empty view, or a JTable over a TableSorter
     * once rows exist.
     */
    private JTable table;

    static {
        // File.toURL resolves the relative resources path against the working directory; a
        // MalformedURLException is rethrown unchecked, so class initialisation fails.
        String spinnerImage;
        try {
            spinnerImage = "<img src=\"" + new File("resources" + File.separator + "images", "activity_white.gif").toURL() + "\">";
        } catch (MalformedURLException e) {
            throw new RuntimeException(e);
        }
        DOWNLOADING_MESSAGE = "<html><table><tr><td>" + spinnerImage + "</td><td>Downloading plugin information...</td></tr></table></html>";
    }

    /**
     * Constructs a PluginTable that displays information for installed plugins.
     *
     * @param showInfoButton flag for whether to display a browse info button for each plugin.
     */
    public PluginTable(List<InstalledPlugin> pluginsToInstall, boolean showInfoButton, PluginControl pluginControl) {
        // Installed-plugin mode: the null updates field is what makes
        // downloadAvailablePluginInformation refuse this table.
        setPreferredSize(new Dimension(DEFAULT_WIDTH, DEFAULT_HEIGHT));
        updates = null;
        includeAlreadyAnnouncedVersions = null; //not used
        announcementType = null; //not used

        this.pluginControl = pluginControl;
        this.showInfoButton = showInfoButton;
        // Installed plugins are never filtered by beta status.
        this.includeBetaVersions = false;
        setInstalledPluginsData(pluginsToInstall);
    }

    public PluginTable(boolean showInfoButton, PluginControl pluginControl, boolean includeBetaVersions, boolean updates, PluginDownloadManager.AnnouncementType announcementType, boolean includeAlreadyAnnouncedVersions) {
        // Exactly one mode is allowed: update tables take no announcement type, and announcement
        // tables need one.
        if (updates && announcementType != null) {
            throw new IllegalArgumentException("announcementType must be null if updates is true");
        }
        if (!updates && announcementType == null) {
            throw new IllegalArgumentException("announcementType must not be null if gs is false");
        }
        this.includeAlreadyAnnouncedVersions = includeAlreadyAnnouncedVersions;
        setPreferredSize(new Dimension(DEFAULT_WIDTH, DEFAULT_HEIGHT));
        this.updates = updates;
        this.announcementType = announcementType;
        this.includeBetaVersions = includeBetaVersions;
        this.pluginControl = pluginControl;
        this.showInfoButton = showInfoButton;
        // Starts in the empty view; rows appear only after downloadAvailablePluginInformation or
        // setDownloadablePluginsData is called.
        initializeEmpty();
    }

    /**
     * Set the current data for this table
     */
    public void setInstalledPluginsData(List<InstalledPlugin> pluginsToInstall) {
        // An empty list swaps any visible table for the empty label and returns before the
        // listeners fire, so listeners hear only about non-empty loads.
        if (pluginsToInstall.isEmpty()) {
            initializeEmpty();
            return;
        }

        List<PluginRow> pluginRows = new ArrayList<PluginRow>();
        for (InstalledPlugin plugin : pluginsToInstall) {
            pluginRows.add(new PluginRow(plugin));
        }
        // False hides the status column; installed rows carry an empty status string.
        initializeTable(pluginRows, false);
        stateChangedListeners.fire();
    }

    /**
     * Same as setInstalledPluginsData, but for downloadable rows. These rows also show the status
     * column. Rows whose version is in installing show their install as already under way.
     */
    public void setDownloadablePluginsData(List<PluginVersion> downloadable, Set<PluginVersion> installing) {
        // Same empty handling as the installed path: the label replaces the table and no listener
        // is fired.
        if(downloadable.isEmpty()) {
            initializeEmpty();
            return;
        }

        List<PluginRow> pluginRows = new ArrayList<PluginRow>();
        for(PluginVersion plugin : downloadable) {
            pluginRows.add(new PluginRow(plugin, installing.contains(plugin)));
        }
        initializeTable(pluginRows, true);
        stateChangedListeners.fire();
    }

    /**
     * The label renders HTML, which is how the spinner and the multi-line error messages display.
     */
    public void setEmptyMessage(String message){
        emptyLabel.setText(message);
    }

    /**
     * Swapping in a model-less JTable makes getRowCount return 0 and getPluginTableModel return
     * null, so the state getters return empty maps.
     */
    private void initializeEmpty(){
        // A GridBagLayout holding one component with default constraints keeps the label centred
        // in the viewport.
        JPanel wrapper = new JPanel(new GridBagLayout());
        table = new JTable();
        emptyLabel.setForeground(Color.gray);
        wrapper.setBackground(Color.white);
        wrapper.add(emptyLabel);
        this.setViewportView(wrapper);
    }

    /**
     * Fetches the plugin list on a background thread so the network call never blocks the event
     * thread. All UI changes are posted back with invokeLater. Calling it again while rows are
     * shown keeps those rows visible until the new data arrives.
     *
     * @param installing versions being downloaded and installed now; their rows show "Installing"
     */
    public void downloadAvailablePluginInformation(final Set<PluginVersion> installing){
        if(updates == null){
            throw new IllegalStateException("This table was constructed from installed plugins, downloadPluginInformation cannot be called.");
        }
        // Reads the field table; the local declared below shadows that name only from that point
        // on.
        if(table.getRowCount() == 0){
            setEmptyMessage(DOWNLOADING_MESSAGE);
        }
        // This local refers to the PluginTable itself, so the Runnables call PluginTable methods
        // and not JTable methods.
        final PluginTable table = this;
        new Thread("Download available plugin information") {
            @Override
            public void run() {
                try{
                    // Runs on the worker thread; update tables ask for updates, and the rest ask
                    // for announcements of the chosen type.
                    final List<PluginVersion> plugins = updates ? PluginDownloadManager.getPluginUpdates(includeBetaVersions, includeAlreadyAnnouncedVersions) : PluginDownloadManager.getNewPluginAnnouncements(includeBetaVersions, announcementType, includeAlreadyAnnouncedVersions);
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            // The message is set before the data so that an empty result already
                            // shows the right text when initializeEmpty puts the label back.
                            table.setEmptyMessage(updates ? "No plugin updates available" : "No new plugins available");
                            table.setDownloadablePluginsData(plugins, installing);
                        }
                    });
                }catch(final IOException ex){
                    // On failure, only the label text changes. Any rows already in the viewport
                    // stay, because the label is on screen only in the empty view.
                    ex.printStackTrace();
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            table.setEmptyMessage("<html>Failed to download plugin information:<br>"+ex.getClass().getSimpleName() + "<br>" + ex.getMessage() + "</html>");
                        }
                    });
                }
            }
        }.start();
    }

    /**
     * Builds a fresh model, sorter and JTable on each call. The order matters: the status column
     * goes in first, so it sits at index 0, then the control and info columns are appended, and
     * only then are widths read from the final indices.
     */
    private void initializeTable(List<PluginRow> pluginRows, boolean status){
        final PluginTableModel model = new PluginTableModel(pluginRows);
        final TableSorter sorter = new TableSorter(model);
        table = new JTable(sorter){
            @Override
            public String getToolTipText(MouseEvent event) {
                Point point = event.getPoint();
                int rowIndex = rowAtPoint(point);
                int colIndex = getColumnModel().getColumnIndexAtX(point.x);
                if(colIndex == getPluginTableModel().getDescriptionIndex()){
                    String description = model.getPluginAt(sorter.modelIndex(rowIndex)).getDescription();
                    // An empty description gives no tooltip; otherwise its tags are stripped and
                    // it is wrapped at about 100 characters.
                    return description.length() == 0 ? null : formatDescriptionForTooltip(description);
                }
                if(colIndex == getPluginTableModel().getCategoriesIndex()){
                    return model.getPluginAt(sorter.modelIndex(rowIndex)).getCategories();
                }
                if(colIndex == getPluginTableModel().getStatusIndex()){
                    // Status cells hold one of the STATUS_ constants, so an exact equals on the
                    // string picks the explanation.
                    String value = (String)getValueAt(rowIndex, colIndex);
                    if(value.equals(STATUS_BETA))
                        return "<html><b>Beta</b>: A beta version may be made available prior to the official release for the purposes of testing.</html>";
                    else if(value.equals(STATUS_NEW))
                        return "<html><b>New</b>: A plugin release in the last "+NEW_THRESHOLD+" days.";
                    else if(value.equals(STATUS_PRO))
                        return "<html><b>Pro</b>: This plugin will only work if you purchase a Geneious Pro license.";
                    else if(value.equals(STATUS_EXCITING)) {
                        String type = PluginDownloadManager.AnnouncementType.CHECK_FOR_EXCITING_ONLY.toString();
                        // Capitalises only the first character of the enum's toString; for
                        // example, "abc" becomes "Abc".
                        type = type.substring(0, 1).toUpperCase() + type.substring(1);
                        return "<html><b>"+type+"</b>: "+ PluginDownloadManager.AnnouncementType.CHECK_FOR_EXCITING_ONLY.getDescription();
                    }

                }
                return null;
            }
        };
        // Lets clicks on the header drive the sorter.
        sorter.setTableHeader(table.getTableHeader());

        // Inserts STATUS at index 0 when true; for example, with status shown the columns start
        // STATUS, DESCRIPTION, CATEGORIES.
        getPluginTableModel().setStatusVisible(status);
        // Adds at most one control column; a value with no case here adds none.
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
            default:
                //do nothing
        }
        if(showInfoButton){
            getPluginTableModel().addInfoColumn();
        }
        //setup cell renderers/editors for the clickable buttons
        table.setDefaultRenderer(JButton.class, new ButtonEditorRenderer());
        table.setDefaultEditor(JButton.class, new ButtonEditorRenderer());

        table.setDefaultRenderer(EnabledCheckboxType.class, new CheckboxRenderer("Enabled"));
        table.setDefaultEditor(EnabledCheckboxType.class, new CheckboxEditor("Enabled"));

        table.setDefaultRenderer(InstallCheckboxType.class, new CheckboxRenderer("Install"));
        table.setDefaultEditor(InstallCheckboxType.class, new CheckboxEditor("Install"));

        table.setDefaultRenderer(UpdateCheckboxType.class, new CheckboxRenderer("Update"));
        table.setDefaultEditor(UpdateCheckboxType.class, new CheckboxEditor("Update"));

        // Non-centred string renderer for description and categories; the status column gets its
        // own centred renderer below.
        table.setDefaultRenderer(String.class, new StringRenderer(false));


        //set the widths of the columns
        if(showInfoButton){
            // Info is fixed at 60 pixels by setting preferred, minimum and maximum widths to the
            // same value.
            table.getColumnModel().getColumn(getPluginTableModel().getInfoIndex()).setPreferredWidth(60);
            table.getColumnModel().getColumn(getPluginTableModel().getInfoIndex()).setMinWidth(60);
            table.getColumnModel().getColumn(getPluginTableModel().getInfoIndex()).setMaxWidth(60);
        }
        if(status){
            table.getColumnModel().getColumn(getPluginTableModel().getStatusIndex()).setCellRenderer(new StringRenderer(true));
            table.getColumnModel().getColumn(getPluginTableModel().getStatusIndex()).setPreferredWidth(40);
            table.getColumnModel().getColumn(getPluginTableModel().getStatusIndex()).setMinWidth(40);
            table.getColumnModel().getColumn(getPluginTableModel().getStatusIndex()).setMaxWidth(40);
        }
        // The large preferred width lets the description take most of the spare width, since
        // horizontal scrolling is turned off below.
        table.getColumnModel().getColumn(getPluginTableModel().getDescriptionIndex()).setPreferredWidth(1000);
        table.getColumnModel().getColumn(getPluginTableModel().getCategoriesIndex()).setPreferredWidth(100);
        table.getColumnModel().getColumn(getPluginTableModel().getCategoriesIndex()).setMinWidth(100);
        int startIndex = status ? 3 : 2; //skip the status (if shown), description and categories columns
        // Example: with status shown and INSTALL_BUTTON plus Info, the columns are STATUS,
        // DESCRIPTION, CATEGORIES, INSTALL_BUTTON, INFO. The loop starts at 3, fixes
        // INSTALL_BUTTON at 82 and skips INFO at 4, which keeps its 60.
        for(int i= startIndex; i < table.getColumnModel().getColumnCount(); i++){
            if(i == getPluginTableModel().getInfoIndex()) {
                continue;
            }
            table.getColumnModel().getColumn(i).setPreferredWidth(82); 
            table.getColumnModel().getColumn(i).setMinWidth(82);
            table.getColumnModel().getColumn(i).setMaxWidth(82);
        }


        //set some generic display properties
        table.setIntercellSpacing(new Dimension(0, 0));
        // Columns can be resized but not reordered, so view column indices stay equal to model
        // column indices, which the tooltip and index getters assume.
        table.getTableHeader().setResizingAllowed(true);
        table.getTableHeader().setReorderingAllowed(false);
        setViewportView(table);
        setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
        getViewport().setBackground(Color.WHITE);
        // Sets the sorter's initial state on column 0, which is STATUS when the status column is
        // shown and DESCRIPTION otherwise.
        sorter.setSortingStatus(0, 1);

        //add the mouse listener to show the plugin info dialog on double click
        table.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                // Any click count of two or more opens the dialog, including triple clicks.
                if(e.getClickCount() >= 2)
                {
                    final Point point = e.getPoint();
                    int rowIndex = table.rowAtPoint(point);
                    // rowAtPoint gives a view row, which the sorter maps back to the model row
                    // before the PluginRow is fetched.
                    final PluginRow selectedPlugin = model.getPluginAt(sorter.modelIndex(rowIndex));
                    selectedPlugin.showInfoDialog();
                }
            }
        });

        //set table selection mode
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // Repaints the whole scroll pane whenever the table gains or loses focus.
        table.addFocusListener(new FocusListener() {
            public void focusGained(FocusEvent e) {
                repaint();
            }

            public void focusLost(FocusEvent e) {
                repaint();
            }
        });
    }

    /**
     * Wraps the text in html and then inserts line breaks. Each break replaces the first space
     * found at or after each multiple of 100 characters, counted in the string as it grows.
     */
    private static String formatDescriptionForTooltip(String description){
        String desc = "<html>" +stripHtmlTags(description) + "</html>";
        int maxCharCount = 100; //approximate because we break at the next whole word
        // Example: for a 250-character text, the first space at index 100 or later becomes "<br>",
        // which adds 3 characters. The next search starts at 200 in the edited string, and the
        // loop stops once i passes the end.
        for(int i = maxCharCount; i < desc.length(); i+=maxCharCount){
            int index = desc.indexOf(" ", i);
            if(index != -1){
                desc = desc.substring(0, index) + "<br>" + desc.substring(index+1, desc.length());
            }
        }
        return desc;
    }

    //if it starts with a < + tag ends with a >....
    private static String stripHtmlTags(String text) {
        // Copies the text between tags and drops everything from each "<" up to its ">". Example:
        // "a<b>c" keeps "a", moves pos2 past ">" to 4, finds no more "<" and appends "c", giving
        // "ac".
        String noTags = "";
        String tempString = text;

        int pos = 0;
        int pos2 = 0;
        int pos3;

        while (true) {
            pos3 = pos2;
            pos = tempString.indexOf('<', pos2);
            if (pos == -1) {
                break;
            }
            noTags += tempString.substring(pos3, pos);
            pos2 = tempString.indexOf('>', pos);
            if (pos2 == -1) {
                break;
            }
            pos2++;
        }
        // pos2 is -1 only when a "<" had no closing ">"; in that case the unclosed tag and
        // everything after it are dropped, so "a<b" gives "a".
        if (pos2 != -1)
            noTags += tempString.substring(pos2, tempString.length());
        return noTags;
    }

    public void addStateChangedListener(SimpleListener listener){
        stateChangedListeners.add(listener);
    }

    public void removeStateChangeListener(SimpleListener listener){
        stateChangedListeners.remove(listener);
    }

    /**
     * INSTALL, ENABLE and UPDATE add checkbox columns; UNINSTALL_BUTTON and INSTALL_BUTTON add
     * button columns.
     */
    public static enum PluginControl{
        INSTALL, UNINSTALL_BUTTON, ENABLE, UPDATE, INSTALL_BUTTON
    }

    /**
     * Returns null in the empty view, where the JTable's model is not a TableSorter; callers must
     * handle that.
     */
    private PluginTableModel getPluginTableModel() {
        if (table == null) return null;
        TableModel model = table.getModel();
        if (model == null || !(model instanceof TableSorter)) return null;
        TableModel sorterModel = ((TableSorter) model).getTableModel();
        return (PluginTableModel)sorterModel;
    }

    /**
     * Each column's class decides which renderer and editor the JTable uses and whether the model
     * treats the cell as editable.
     */
    private static enum Column {
        STATUS(String.class),
        DESCRIPTION(String.class),
        CATEGORIES(String.class),
        INFO(JButton.class),
        UNINSTALL_BUTTON(JButton.class),
        UPDATE(UpdateCheckboxType.class),
        INSTALL(InstallCheckboxType.class),
        ENABLED(EnabledCheckboxType.class),
        INSTALL_BUTTON(JButton.class);
        private final Class columnClass;

        Column(Class c) {
            columnClass = c;
        }

        public Class getColumnClass() {
            return columnClass;
        }
    }
    
    /**
     * Column positions are not fixed: each index comes from the position of a Column in the
     * columns list. A Column that is absent has index -1, which never matches a real column.
     */
    private static final class PluginTableModel extends AbstractTableModel {

        /**
         * Kept in model order; the sorter reorders only the view.
         */
        private List<PluginRow> pluginRows;
        private final List<Column> columns = new ArrayList<Column>();

        public PluginTableModel(List<PluginRow> pluginRows) {
            // DESCRIPTION and CATEGORIES are always present and come before any control or info
            // column.
            columns.add(Column.DESCRIPTION);
            columns.add(Column.CATEGORIES);
            this.pluginRows = pluginRows;
            fireTableDataChanged();
        }

        @Override
        public String getColumnName(int col) {
            if(col == columns.indexOf(Column.DESCRIPTION)){
                return "Description";
            }
            if(col == columns.indexOf(Column.CATEGORIES)){
                return "Categories";
            }
            // Every column except description and categories has a blank header.
            return " ";
        }

        /**
         * Each add fires a structure change so the JTable rebuilds its columns from the new list.
         */
        private void addInfoColumn(){
            columns.add(Column.INFO);
            fireTableStructureChanged();
        }

        private void addUninstallColumn(){
            columns.add(Column.UNINSTALL_BUTTON);
            fireTableStructureChanged();
        }

        private void addInstallColumn(){
            columns.add(Column.INSTALL);
            fireTableStructureChanged();
        }

        public void addInstallButtonColumn(){
            columns.add(Column.INSTALL_BUTTON);
            fireTableStructureChanged();
        }

        private void addEnabledColumn(){
            columns.add(Column.ENABLED);
            fireTableStructureChanged();
        }

        private void addUpdateColumn(){
            columns.add(Column.UPDATE);
            fireTableStructureChanged();
        }

        /**
         * Inserting at index 0 shifts every other column one place to the right; hiding removes
         * STATUS if it is present and otherwise changes nothing.
         */
        public void setStatusVisible(boolean visible){
            if(visible){
                columns.add(0, Column.STATUS);
            } else{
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
         * The row is looked up by model index. A null cell value is treated as an error and
         * reported with the column name and the plugin name.
         */
        public Object getValueAt(int rowIndex, int colIndex) {
            PluginRow row = pluginRows.get(rowIndex);
            Object value = getValueAt(colIndex, row);
            if (value == null){
                String name = getColumnName(colIndex);
                if (name == null){
                    throw new IllegalArgumentException("Unknown column in plugin table: " + colIndex);
                }else{
                    throw new IllegalArgumentException("Null value in PluginRow: Column " + name + " of " + row.getName());
                }
            }
            return value;
        }

        /**
         * Compares the index against the current position of each known Column in turn; it returns
         * null only when no Column in the list sits at colIndex.
         */
        private Object getValueAt(int colIndex, PluginRow row) {
            if(colIndex == columns.indexOf(Column.DESCRIPTION)){
                return row.getDisplayHtml();
            }
            if(colIndex == columns.indexOf(Column.STATUS)){
                return row.getStatus();
            }
            if(colIndex == columns.indexOf(Column.CATEGORIES)){
                return row.getCategories();
            }
            if(colIndex == columns.indexOf(Column.INSTALL)){
                return row.getInstallSelected();
            }
            if(colIndex == columns.indexOf(Column.ENABLED)){
                return row.getEnabled();
            }
            if(colIndex == columns.indexOf(Column.UPDATE)){
                return row.getUpdateSelected();
            }
            if(colIndex == columns.indexOf(Column.INFO)){
                return row.getInfoButton();
            }
            if(colIndex == columns.indexOf(Column.UNINSTALL_BUTTON)){
                return row.getUninstallButton();
            }
            if(colIndex == columns.indexOf(Column.INSTALL_BUTTON)){
                return row.getInstallButton();
            }            
            return null;
        }

        private PluginRow getPluginAt(int rowIndex){
            return pluginRows.get(rowIndex);   
        }

        @Override
        public void setValueAt(Object value, int rowIndex, int colIndex) {
            PluginRow row = pluginRows.get(rowIndex);
            if(colIndex == columns.indexOf(Column.INSTALL)){
                row.setInstallSelected((Boolean)value);
            }else if(colIndex == columns.indexOf(Column.ENABLED)) {
                row.setEnabled((Boolean)value);
            }else if(colIndex == columns.indexOf(Column.UPDATE)){
                row.setUpdateSelected((Boolean)value);
            }
        }

        @Override
        public boolean isCellEditable(int rowIndex, int columnIndex) {
            // Buttons must be editable so that a click reaches the real JButton through the
            // editor; checkbox columns are editable so they can be toggled.
            if(getColumnClass(columnIndex) == JButton.class || getColumnClass(columnIndex) == InstallCheckboxType.class
            || getColumnClass(columnIndex) == UpdateCheckboxType.class || getColumnClass(columnIndex) == EnabledCheckboxType.class){
                return true;
            }
            return false;
        }

        public Class<?> getColumnClass(int columnIndex) {
            Column col = columns.get(columnIndex);
            return col.getColumnClass();
        }

        public int getInfoIndex(){
            return columns.indexOf(Column.INFO);
        }

        public int getStatusIndex(){
            return columns.indexOf(Column.STATUS);
        }

        public int getDescriptionIndex(){
            return columns.indexOf(Column.DESCRIPTION);
        }

        public int getCategoriesIndex(){
            return columns.indexOf(Column.CATEGORIES);   
        }

        /**
         * Reads one checkbox per row, with precedence ENABLED, then INSTALL, then UPDATE; a table
         * with none of those columns throws IllegalStateException.
         */
        public Map<InstalledPlugin, Boolean> getInstalledPluginStates(){
            Map<InstalledPlugin, Boolean> states = new HashMap<InstalledPlugin, Boolean>();
            for(PluginRow row : pluginRows){
                Boolean state;
                if(columns.contains(Column.ENABLED)){
                    state = row.getEnabled();
                }else if(columns.contains(Column.INSTALL)){
                    state = row.getInstallSelected();
                }else if(columns.contains(Column.UPDATE)){
                    state = row.getInstallSelected();
                }else{
                    throw new IllegalStateException("No checkboxes in the table");
                }
                states.put(row.getInstalledPlugin(), state);
            }
            return states;
        }

        /**
         * Same precedence as getInstalledPluginStates, keyed by each row's downloadable version.
         */
        public Map<PluginVersion, Boolean> getDownloadablePluginStates(){
            Map<PluginVersion, Boolean> states = new HashMap<PluginVersion, Boolean>();
            for(PluginRow row : pluginRows){
                Boolean state;
                if(columns.contains(Column.ENABLED)){
                    state = row.getEnabled();
                }else if(columns.contains(Column.INSTALL)){
                    state = row.getInstallSelected();
                }else if(columns.contains(Column.UPDATE)){
                    state = row.getUpdateSelected();
                }else{
                    throw new IllegalStateException("No checkboxes in the table");
                }
                states.put(row.getDownloadablePlugin(), state);
            }
            return states;
        }
    }

    //column types for rendering/editing
    private static final class InstallCheckboxType{}
    /**
     * Marker classes used only as column classes, so that each checkbox column gets its own
     * renderer and editor with its own label.
     */
    private static final class UpdateCheckboxType{}
    private static final class EnabledCheckboxType{}

    /**
     * Tooltips compare cell values to these strings with equals, so the cell must hold the very
     * same text that is compared.
     */
    private static final String STATUS_PRO = "<html><head><2></head><font color=\"#EB8500\">Pro</font></html>";
    private static final String STATUS_BETA= "<html><head><5></head><font color=\"red\"><i>beta</i></font></html>";
    private static final String STATUS_NEW = "<html><head><1></head><font color=\"green\"><i>NEW</i></font></html>";
    private static final String STATUS_NONE = "<html><head><4></head></hmlt>";

    /**
     * The star icon's URL is resolved once, when the class is initialised.
     */
    private static final String STATUS_EXCITING = "<html><head><3></head><img src=\""+ IconUtilities.createIconUrl(IconUtilities.getIcons("star16.png").getIcon16())+"\"></html>";

    /**
     * An inner class, so a row's buttons and dialog can reach the outer listeners, pluginControl,
     * updates and the current table. Each row owns its own three buttons, which the cells render
     * and edit directly.
     */
    private final class PluginRow{
        private final String name;
        private final String displayHtml;//for displaying to the user
        private final String description;
        private final String infoText;//for popping up in a dialog
        private boolean enabled;
        /**
         * Update checkboxes start ticked, while install checkboxes start clear.
         */
        private boolean updateSelected = true;
        private boolean installSelected = false;
        private final String categories;
        private final String status;
        private final InstalledPlugin installedPlugin;
        private final PluginVersion downloadablePlugin;
        /**
         * Opens the same dialog as a double click on the row.
         */
        private final JButton infoButton = new JButton(new AbstractAction("Info"){
            public void actionPerformed(ActionEvent e) {
                showInfoDialog();
            }
        });       
        /**
         * Usable only on rows built from an InstalledPlugin and only after
         * setPluginUninstalledListener; otherwise a click throws.
         */
        private final JButton uninstallButton = new JButton(new AbstractAction("Uninstall"){
            public void actionPerformed(ActionEvent e) {
                if(installedPlugin == null){
                    throw new IllegalStateException("Uninstall button should only be available for installed plugins");
                }
                if(uninstallClickedListener == null){
                    throw new IllegalStateException("plugin uninstalled listener has not been set");
                }
                uninstallClickedListener.uninstallRequested(installedPlugin);
            }
        });        

        /**
         * Usable only on rows built from a PluginVersion and only after
         * setPluginInstalledListener; otherwise a click throws.
         */
        private final JButton installButton = new JButton(new AbstractAction("Install"){
            public void actionPerformed(ActionEvent e) {
                if(downloadablePlugin == null){
                    throw new IllegalStateException("Install button should only be available for downloadable plugins");
                }
                if(installClickedListener == null){
                    throw new IllegalStateException("plugin installed listener has not been set");
                }
                installClickedListener.installRequested(downloadablePlugin);
                // The listener is called before the label changes, so an exception from the
                // listener leaves the button unchanged.
                installButton.setText("Installing");
                // Inside the anonymous action this call resolves to AbstractAction.setEnabled, and
                // the button follows its action's enabled state, so the button greys out.
                setEnabled(false);
            }   
        });

        /**
         * Installed rows have no downloadable version, and their status and categories are empty.
         */
        public PluginRow(InstalledPlugin plugin){
            GeneiousPlugin geneiousPlugin = plugin.getPlugin();
            this.name = geneiousPlugin.getName();
            // A plugin that needs a restart gets an italic note between its name and its grey
            // description.
            this.displayHtml = "<html><b>" + geneiousPlugin.getName() + "</b>: "+ (plugin.isRestartRequired() ? "<i>Restart required.</i> " : "") + "<font color=\"#777777\">"+geneiousPlugin.getDescription()+"</font></html>";
            this.description = geneiousPlugin.getDescription();
            this.enabled = plugin.isEnabled();
            this.infoText = "<html><b>" + geneiousPlugin.getName() + "</b><br>Authors: " + geneiousPlugin.getAuthors() + "<br><br>" + geneiousPlugin.getDescription() +
                    "<br>Version: " + geneiousPlugin.getVersion() + "</html>";
            this.status = "";
            this.categories = "";
            this.installedPlugin = plugin;
            this.downloadablePlugin = null;
            configureButtons();
        }

        /**
         * @param installing true if this version is being downloaded and installed already, so
         *                   its install button starts as a disabled "Installing"
         */
        public PluginRow(PluginVersion plugin, boolean installing){
            // Downloadable rows have no InstalledPlugin, so their Uninstall button throws if it is
            // clicked.
            DownloadablePluginInformation information = plugin.getPluginInformation();
            this.name = information.getName();
            this.displayHtml = "<html><b>" + information.getName() + "</b>: " + "<font color=\"#777777\">"+information.getDescription()+"</font></html>";
            this.description = information.getDescription();
            this.downloadablePlugin = plugin;
            this.installedPlugin = null;
            // Only the first matching status is shown. A restricted plugin without a Pro licence
            // shows Pro even if it is also beta. The plugin list carries no release dates, so no
            // row gets the NEW status.
            if(information.isRestricted() && !License.isProVersion()){
                status = STATUS_PRO;
            }else if(downloadablePlugin.isBeta()){
                status = STATUS_BETA;
            }else if(information.isExciting()) {
                status = STATUS_EXCITING;
            }else{
                status  = STATUS_NONE;
            }
            this.enabled = false;
            this.categories = "";

            //Get the plugin description HTML
            this.infoText = updates == Boolean.TRUE ? plugin.getUpdateDescription() : plugin.getDescription();
            // Button styling comes before the installing override so that the override is applied
            // last.
            configureButtons();
            // Restores the Installing state for versions already in progress, since each reload
            // builds new rows and new buttons.
            if(installing){
                installButton.setText("Installing");
                installButton.setEnabled(false);
            }
        }

        /**
         * Info and Uninstall get negative left and right margins, while Install keeps zero
         * margins.
         */
        private void configureButtons(){
            styleButton(infoButton, new Insets(0, -10, 0, -10));
            styleButton(uninstallButton, new Insets(0, -10, 0, -10));
            styleButton(installButton, new Insets(0, 0, 0, 0));
        }

        /**
         * The buttons neither take focus nor show rollover or focus painting.
         */
        private void styleButton(JButton button, Insets margin){
            button.setFocusable(false);
            button.setRolloverEnabled(false);
            button.setFocusPainted(false);
            button.setMargin(margin);
        }

        public String getName(){
            return name;
        }

        public String getDescription(){
            return description;
        }

        public String getDisplayHtml(){
            return displayHtml;
        }

        public String getCategories(){
            return categories;
        }

        public boolean getEnabled() {
            return enabled;
        }

        public boolean getUpdateSelected() {
            return updateSelected;
        }

        public boolean getInstallSelected() {
            return installSelected;
        }

        /**
         * Stores the enabled checkbox value only; it does not change any button.
         */
        public void setEnabled(boolean enabled){
            this.enabled = enabled;
        }

        public void setUpdateSelected(boolean install){
            this.updateSelected = install;
        }

        public void setInstallSelected(boolean install){
            this.installSelected = install;
        }

        public JButton getInfoButton() {
            return infoButton;
        }

        public JButton getUninstallButton() {
            return uninstallButton;
        }

        public String getStatus(){
            return status;
        }

        public JButton getInstallButton() {
            return installButton;
        }

        public InstalledPlugin getInstalledPlugin(){
            return installedPlugin;
        }

        public PluginVersion getDownloadablePlugin() {
            return downloadablePlugin;
        }

        /**
         * The dialog is parented to the current JTable. Only tables in INSTALL_BUTTON mode offer
         * an Install option, and Close is the default button.
         */
        void showInfoDialog() {
            final String cancelText = "Close";
            String installText = "Install";
            String[] options = {cancelText};
            if(pluginControl == PluginControl.INSTALL_BUTTON) {
                options = new String[]{installText, cancelText};
            }
            Dialogs.DialogOptions dialogOptions = new Dialogs.DialogOptions(options, "Plugin Info", table, Dialogs.DialogIcon.NO_ICON);
            dialogOptions.setDefaultButton(cancelText);

            Object option = Dialogs.showDialog(dialogOptions, infoText);
            // Choosing Install clicks the row's own install button, so the listener call and the
            // "Installing" state follow the same path as a cell click.
            if(option.equals(installText)) {
                installButton.doClick();
            }
        }
    }

    /**
     * One checkbox is reused for every cell and reconfigured on each call, the usual Swing
     * renderer pattern.
     */
    private static class CheckboxRenderer extends DefaultTableCellRenderer{

        private final JCheckBox checkBox;

        public CheckboxRenderer(String title) {
            checkBox = new JCheckBox(title);
            checkBox.setBackground(Color.white);
        }

        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {           
            // A throwaway JTable stands in for a null table, only to supply default colours.
            if (table == null) {
                table = new JTable();
            }
            if (isSelected) {
                checkBox.setBackground(table.getSelectionBackground());
                checkBox.setForeground(table.getSelectionForeground());
            } else {
                checkBox.setForeground(table.getForeground());
                // Unselected rows alternate by view row: even rows are striped and odd rows are
                // white.
                if (row % 2 == 0) {
                    checkBox.setBackground(DocumentTableCellRenderer.STRIPE_COLOR);
                } else {
                    checkBox.setBackground(DocumentTableCellRenderer.WHITE_COLOR);
                }
            }
            // Unboxing assumes a non-null Boolean, which the model guarantees because it throws on
            // null values.
            checkBox.setSelected((Boolean)value);
            return checkBox;
        }
    }

    /**
     * A non-static class, so its change listener can fire the outer table's state-changed
     * listeners.
     */
    private class CheckboxEditor extends DefaultCellEditor{

        public CheckboxEditor(String label) {
            super(new JCheckBox(label));
            ((JCheckBox)getComponent()).setOpaque(true);
            ((JCheckBox)getComponent()).addChangeListener(new ChangeListener() {
                // A checkbox ChangeListener hears every model change, including press and arm, so
                // listeners may fire more than once per click.
                public void stateChanged(ChangeEvent e) {
                    stateChangedListeners.fire();
                }
            });
        }

        /**
         * Colours the editing checkbox with the same selection and stripe rules as
         * CheckboxRenderer, so starting an edit does not change the cell's look.
         */
        public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
            if (table == null) {
                table = new JTable();
            }
            Component comp = super.getTableCellEditorComponent(table, value, isSelected, row, column);
            if (isSelected) {
                comp.setBackground(table.getSelectionBackground());
                comp.setForeground(table.getSelectionForeground());
            } else {
                comp.setForeground(table.getForeground());
                if (row % 2 == 0) {
                    comp.setBackground(DocumentTableCellRenderer.STRIPE_COLOR);
                } else {
                    comp.setBackground(DocumentTableCellRenderer.WHITE_COLOR);
                }
            }
            return comp;
        }
    }

    // This class renders a JButton in a table cell
    private static class ButtonEditorRenderer extends AbstractCellEditor implements ActionListener, TableCellEditor, TableCellRenderer {        

        /**
         * The cell value is the row's own JButton, so the renderer returns that component with
         * button colours instead of a copy.
         */
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            if (table == null) {
                table = new JTable();
            }
            if (value == null) {
                assert false : "null button value in PluginTable, what were you doing? -JD";
                return new JLabel();
            }  else {
                Component button = (Component) value;
                // Both branches set the same colours, so focus and selection do not change how a
                // button looks.
                if (hasFocus || isSelected) {
                    button.setForeground(table.getForeground());
                    button.setBackground(UIManager.getColor("Button.background"));
                } else {
                    button.setForeground(table.getForeground());
                    button.setBackground(UIManager.getColor("Button.background"));
                }
                return button;
            }
        }

        // Implement TableCellEditor interface
        public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {            
            // Returning the real button as the editor lets the mouse press reach it, which runs
            // its action.
            return (Component) value;
        }

        // Implement TableCellEditor interface
        public Object getCellEditorValue() {
            // The null value is discarded by PluginTableModel.setValueAt, whose button columns
            // match no branch.
            return null;
        }

        /**
         * Ends editing when an action event arrives, so that the button cell returns to rendering.
         */
        public void actionPerformed(ActionEvent e) {
            fireEditingStopped();
        }
    }

    /**
     * Renders description, categories and status text through one reused JLabel, which shows the
     * HTML in those strings.
     */
    private static class StringRenderer extends DefaultTableCellRenderer{

        private JLabel comp = new JLabel();

        public StringRenderer(boolean center){
            comp.setOpaque(true);
            if(center){
                comp.setHorizontalAlignment(JLabel.CENTER);
            }
            boolean isWindows = SystemUtilities.isWindows();
            // Intercell spacing is zero, so this one-pixel light grey right edge is what separates
            // columns. The empty outer border adds 2 pixels on the left unless the text is
            // centred, and 2 pixels on the right on Windows.
            Border lastBorder = new MatteBorder(0, 0, 0, 1, Color.lightGray);
            Border outsideSpace = new EmptyBorder(0, (center ? 0 : 2), 0, (isWindows ? 2 : 0));
            Border compoundBorder = new CompoundBorder(outsideSpace, lastBorder);
            comp.setBorder(compoundBorder);
        }

        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            if (table == null) {
                table = new JTable();
            }
            // A null value leaves the label's previous text in place.
            if(value != null){
                comp.setText(value.toString());
            }
            if (isSelected) {
                comp.setBackground(table.getSelectionBackground());
                comp.setForeground(table.getSelectionForeground());
            } else {
                if (row % 2 == 0) {
                    comp.setBackground(DocumentTableCellRenderer.STRIPE_COLOR);
                } else {
                    comp.setBackground(DocumentTableCellRenderer.WHITE_COLOR);
                }
            }  
            // The foreground is set to the table's normal foreground after both branches,
            // including for selected rows.
            comp.setForeground(table.getForeground());

            return comp;            
        }
    }

    /**
     * Must be called before any Install button or dialog Install option is used.
     */
    public void setPluginInstalledListener(InstallListener listener){
        this.installClickedListener = listener;
    }

    /**
     * Receives the version whose Install button was clicked; by then the button has not yet
     * changed its label.
     */
    public static abstract class InstallListener {
        public abstract void installRequested(PluginVersion plugin);
    }

    /**
     * Must be called before any Uninstall button is clicked.
     */
    public void setPluginUninstalledListener(UninstallListener listener){
        this.uninstallClickedListener = listener;
    }

    public static abstract class UninstallListener{
        public abstract void uninstallRequested(InstalledPlugin plugin);
    }

    /**
     * Returns an empty map in the empty view. Otherwise it throws if the table has no checkbox
     * column.
     */
    public Map<InstalledPlugin, Boolean> getInstalledPluginStates() {
        if(getPluginTableModel() == null) return Collections.emptyMap();
        return getPluginTableModel().getInstalledPluginStates();
    }

    /**
     * Same as getInstalledPluginStates, keyed by downloadable version; the Update column is read
     * through its own flag here.
     */
    public Map<PluginVersion, Boolean> getDownloadablePluginStates() {
        if(getPluginTableModel() == null) return Collections.emptyMap();
        return getPluginTableModel().getDownloadablePluginStates();
    }
}
