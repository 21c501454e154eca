package com.nordedex.geneious.publicapi.plugin;

import java.io.File;
import java.util.Collections;
import java.util.List;

import org.virion.jam.util.SimpleListener;
import org.virion.jam.util.SimpleListenerManager;

/**
 * Base class of every plugin: describes the plugin and hands the program the components it provides
 * (services, operations, importers, exporters, viewers, annotation generators, graphs and so on).
 * Each component getter returns an empty array by default; subclasses override the ones they provide.
 */
public abstract class GeneiousPlugin {

    private final SimpleListenerManager pluginChangedListeners = new SimpleListenerManager();

    /**
     * Called once after the plugin is instantiated, before any component getter.
     *
     * @param pluginUserDirectory a directory where the plugin can store per-user data
     * @param pluginDirectory the directory the plugin was loaded from
     */
    public void initialize(File pluginUserDirectory, File pluginDirectory) {
    }

    /**
     * Called when the plugin is disabled or the program exits.
     */
    public void shutdown() {
    }

    /**
     * @return the plugin's name, never null
     */
    public abstract String getName();

    /**
     * @return a short description of the plugin, never null
     */
    public abstract String getDescription();

    /**
     * @return help text for the plugin, or null
     */
    public abstract String getHelp();

    /**
     * @return the plugin's authors, never null
     */
    public abstract String getAuthors();

    /**
     * @return the plugin's version of the form x[.y[.z]]
     */
    public abstract String getVersion();

    /**
     * @return the oldest API version this plugin works with
     */
    public abstract String getMinimumApiVersion();

    /**
     * @return the newest major API version this plugin works with
     */
    public abstract int getMaximumApiVersion();

    /**
     * @return an email address to send crash reports in this plugin to, or null
     */
    public String getEmailAddressForCrashes() {
        return null;
    }

    /**
     * @return icons for the plugin, or null for none
     */
    public Icons getIcons() {
        return null;
    }

    /**
     * @return the licenses this plugin checks through {@link License#isPluginLicenseActive}
     */
    public List<License.PluginLicense> getPluginLicenses() {
        return Collections.emptyList();
    }

    public GeneiousService[] getServices() {
        return new GeneiousService[0];
    }

    public AlignmentOperation[] getAlignmentOperations() {
        return new AlignmentOperation[0];
    }

    public DocumentOperation[] getDocumentOperations() {
        return new DocumentOperation[0];
    }

    public Assembler[] getAssemblers() {
        return new Assembler[0];
    }

    public DocumentFileImporter[] getDocumentFileImporters() {
        return new DocumentFileImporter[0];
    }

    public DocumentFileExporter[] getDocumentFileExporters() {
        return new DocumentFileExporter[0];
    }

    public DatabaseFolderImporter[] getDatabaseFolderImporters() {
        return new DatabaseFolderImporter[0];
    }

    public DocumentViewerFactory[] getDocumentViewerFactories() {
        return new DocumentViewerFactory[0];
    }

    public DocumentAction[] getDocumentActions() {
        return new DocumentAction[0];
    }

    public SequenceAnnotationGenerator[] getSequenceAnnotationGenerators() {
        return new SequenceAnnotationGenerator[0];
    }

    /**
     * @return a preference pane for this plugin, or null for none
     */
    public GeneiousPreferences getPreferences() {
        return null;
    }

    public List<PluginPreferences> getPluginPreferences() {
        return Collections.emptyList();
    }

    /**
     * @return the names (or class names) of the plugins this plugin needs; it is only activated
     *         when they are available. Empty by default.
     */
    public List<String> getDependencies() {
        return Collections.emptyList();
    }

    public DocumentType[] getDocumentTypes() {
        return new DocumentType[0];
    }

    public SequenceGraphFactory[] getSequenceGraphFactories() {
        return new SequenceGraphFactory[0];
    }

    public TreeViewerExtension.Factory[] getTreeViewerExtensionFactories() {
        return new TreeViewerExtension.Factory[0];
    }

    public SequenceViewerExtension.Factory[] getSequenceViewerExtensionFactories() {
        return new SequenceViewerExtension.Factory[0];
    }

    /**
     * @param listener notified when the plugin's components change, so the program can register them again
     */
    public final void addPluginChangedListener(SimpleListener listener) {
        pluginChangedListeners.add(listener);
    }

    public final void removePluginChangedListener(SimpleListener listener) {
        pluginChangedListeners.remove(listener);
    }

    /**
     * Tells the program that the components this plugin returns have changed.
     */
    protected final void firePluginChangedListeners() {
        pluginChangedListeners.fire();
    }
}
