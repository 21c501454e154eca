/*
 * Keeps a registry of plugin instances keyed by class name, fills it from plugin files, a
 * development class list, command-line class names or a classpath scan, and switches each plugin's
 * contributions on or off. startPlugins walks every known plugin by priority from 10 down to 0 and
 * reads its enabled state from the preferences node. It then calls enablePlugin or disablePlugin,
 * which register or unregister the plugin's operations, importers, exporters, viewers, services
 * and preference panels with the application registries. The loadedPlugins map, the
 * pluginComponents map, the assemblers list and the preferences node are shared static state; many
 * methods lock the class, and every access to loadedPlugins inside a method body except the crash
 * resolver's also locks that map. startPlugins does nothing until reloadPluginsIfStarted has
 * loaded the plugins and set started. unloadPlugin drops a plugin and waits for its class loader
 * to be collected, re-adding it as modified when that fails.
 */
package com.nordedex.iseek.plugin;

import com.nordedex.core.documents.DocumentBinning;
import com.nordedex.core.documents.DocumentXml;
import com.nordedex.core.services.SelectableService;
import com.nordedex.core.services.ServiceManager;
import com.nordedex.geneious.common.ApplicationInfo;
import com.nordedex.geneious.common.ErrorReporter;
import com.nordedex.geneious.common.documents.DocumentTypeRegistry;
import com.nordedex.geneious.publicapi.plugin.AlignmentOperation;
import com.nordedex.geneious.publicapi.plugin.Assembler;
import com.nordedex.geneious.publicapi.plugin.DocumentAction;
import com.nordedex.geneious.publicapi.plugin.DocumentFileExporter;
import com.nordedex.geneious.publicapi.plugin.DocumentFileExporterAndExternalViewer;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentType;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.plugin.GeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.GeneiousPreferences;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.GeneiousTestImplementation;
import com.nordedex.geneious.publicapi.plugin.License;
import com.nordedex.geneious.publicapi.plugin.PluginPreferences;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;
import com.nordedex.geneious.publicapi.plugin.SequenceGraphFactory;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.plugin.TreeViewerExtension;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.iseek.application.GeneiousFileExporter;
import com.nordedex.iseek.application.GeneiousFileImporter;
import com.nordedex.iseek.application.ISeekMain;
import com.nordedex.iseek.application.ServiceCatalog;
import com.nordedex.iseek.doctable.ExternalViewerLauncher;
import com.nordedex.iseek.license.LicenseManager;
import com.nordedex.iseek.standard.agents.AgentPlugin;
import com.nordedex.iseek.standard.preferences.PreferencePanel;
import com.nordedex.iseek.standard.preferences.PreferencesRegistry;
import com.nordedex.plugins.documentSourceViewer.DocumentSourceViewerPlugin;
import com.nordedex.plugins.documentSourceViewer.DocumentSourceViewerSummaryPlugin;
import com.nordedex.utilities.AppDataFiles;
import com.nordedex.utilities.EdtUtilities;
import com.nordedex.utilities.PreferencesProvider;
import com.nordedex.utilities.VersionComparator;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.Preferences;
import java.util.regex.Pattern;

import javax.swing.SwingUtilities;

import org.virion.jam.util.SimpleListener;

import unnamed.DebugLog;
import unnamed.PluginChangeNotifier;

/**
 * Maintain a list of all plugins and generally manage them
 */
public class PluginManager {

    /**
     * Used for fine-level tracing of each stage of enabling and disabling a plugin, so a hang can
     * be located from the last message logged.
     */
    private static final Logger logger = Logger.getLogger(PluginManager.class.getName());

    /**
     * Holds one boolean per plugin class name plus the last-run version string. A missing key
     * means the value from isDefaultEnabled applies, and startPlugins deletes keys that equal the
     * default.
     */
    private static final Preferences preferences = PreferencesProvider.userNodeForPackage(PluginManager.class);
    private static boolean initialised = false;

    /**
     * List of plugin class names that are disabled by default.  Note that true/false is used to set the preference value,
     * even if this list is updated the users previous preference is still full respected
     */
    private static final Set<String> defaultDisabledClassNames = new HashSet<String>(Arrays.asList(
            "com.nordedex.plugins.fastaViewer.FastaViewerPlugin",
            "com.nordedex.plugins.sequenceTextViewer.SequenceTextViewerPlugin"
    ));

    /**
     * There are some plugins that we don't want to be enabled by default in some situations!
     */
    private static boolean isDefaultEnabled(String className) {

        // The two source viewer plugins default to enabled only when the build is not a release
        // build, so release users have to switch them on themselves.
        if(className.equals("com.nordedex.plugins.documentSourceViewer.DocumentSourceViewerPlugin")){
            return !ApplicationInfo.isReleaseBuild();
        }

        if(className.equals("com.nordedex.plugins.documentSourceViewer.DocumentSourceViewerSummaryPlugin")){
            return !ApplicationInfo.isReleaseBuild();
        }

        // The dotplot plugin's default follows the licence: enabled without the pro version,
        // disabled with it. startPlugins clears a stored choice for it once, for users upgrading
        // from before 4.8.
        if(className.equals("com.nordedex.plugins.dotplot.DotplotPlugin")){
            return !License.isProVersion();
        }
        
        // Names in the set fall through to disabled; every class not matched by a check above
        // defaults to enabled.
        if(defaultDisabledClassNames.contains(className)){
            return false;
        }

        return true;
    }

    /**
     * An explicitly stored boolean wins. When no key is stored the default is computed, so
     * removing a key reverts the plugin to its default behaviour.
     */
    protected static boolean isEnabled(String className) {
        return preferences.getBoolean(className, isDefaultEnabled(className));
    }

    /**
     * Register all the plugins that should not be separate classes.
     */
    public static void registerBuiltInPlugins() {
        // The plugins added here join loadedPlugins and are later enabled or disabled by
        // startPlugins like any other. The three viewer factories below go straight into
        // FactoryLookup and are never removed by this class.
        EdtUtilities.checkThread();
        {
            AgentPlugin plugin = new AgentPlugin();
            addPlugin(plugin);
        }

        {
            SummaryDocumentViewerFactory factory = new SummaryDocumentViewerFactory();
            FactoryLookup.addFactory(factory);
        }
        {
            DummyDocumentViewerFactory factory = new DummyDocumentViewerFactory();
            FactoryLookup.addFactory(factory);
        }
        {
            DocumentFromFutureVersionViewerFactory factory = new DocumentFromFutureVersionViewerFactory();
            FactoryLookup.addFactory(factory);
        }


        {
            DocumentSourceViewerPlugin plugin = new DocumentSourceViewerPlugin();
            addPlugin(plugin);
        }

        {
            DocumentSourceViewerSummaryPlugin plugin = new DocumentSourceViewerSummaryPlugin();
            addPlugin(plugin);
        }
        // BinningPreferencesPane
        {
            // The binning preferences are registered as a plugin panel of their own, outside any
            // plugin's components, so disabling plugins never removes them.
            PreferencesRegistry.addPluginPanel(DocumentBinning.getBinningPreferences());
        }
    }

    /**
     * Guards registerFileFormats so the built-in importer and exporter are registered at most once
     * per run.
     */
    private static boolean fileFormatsRegistered = false;

    public static void registerFileFormats() {

        // The flag is set before registration, so later calls return here even if the first
        // registration threw.
        if (fileFormatsRegistered) {
            return;
        }
        fileFormatsRegistered = true;

        {
            GeneiousFileImporter importer = new GeneiousFileImporter();
            DropEventHandler.addImporter(importer);
        }
        {
            GeneiousFileExporter exporter = new GeneiousFileExporter();
            ExporterRegistry.addExporter(exporter);
        }
    }

    /**
     * Maps a plugin's package name to "name version"; addPlugin fills it and crashEmailResolver
     * reads it. Entries are never removed, and a second plugin in the same package overwrites the
     * first.
     */
    private static Map<String, String> pluginDescriptions = new HashMap<String, String>();
    /**
     * Maps a plugin's package name to its class name, so crashEmailResolver can go from a stack
     * frame to the loadedPlugins entry.
     */
    private static Map<String, String> pluginClassNames = new HashMap<String, String>();

    /**
     * @param plugin the plugin to add
     * @return true if the plugin was added, false if it already exists
     */
    public static synchronized boolean addPlugin(final GeneiousPlugin plugin) {
        // Also locks the map itself because findPlugin and getAllPlugins lock only loadedPlugins,
        // not the class.
        synchronized (loadedPlugins) {
            final String className = plugin.getClass().getName();

            // If name, description, version or authors is null, or any of these getters throws,
            // the error is reported later on the event dispatch thread. The method then returns
            // false without touching loadedPlugins or the package maps.
            try {
                if (plugin.getName() == null) {
                    throw new NullPointerException("GeneiousPlugin " + plugin.getClass() + " cannot return null from getName()");
                } else if (plugin.getDescription() == null) {
                    throw new NullPointerException("GeneiousPlugin cannot return null from getDescription()");
                } else if (plugin.getVersion() == null) {
                    throw new NullPointerException("GeneiousPlugin cannot return null from getVersion()");
                } else if (plugin.getAuthors() == null) {
                    throw new NullPointerException("GeneiousPlugin cannot return null from getAuthors()");
                }
                final String plugInPackage = plugin.getClass().getPackage().getName();
                // For example a plugin named Foo at version 1.2 is recorded as "Foo 1.2" under its
                // package name.
                final String Description = plugin.getName() + " " + plugin.getVersion();
                pluginDescriptions.put(plugInPackage, Description);
                pluginClassNames.put(plugInPackage, plugin.getClass().getName());
            } catch (final Exception e) {
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        ErrorReporter.reportError("Failed to initialise plugin " + className, e);
                    }
                });
                return false;
            }

            // The metadata above has already been written, but a second instance of a class that
            // is already registered is not stored. The first instance stays in loadedPlugins and
            // false is returned.
            final boolean newPlugin = loadedPlugins.get(className) == null;

            if (newPlugin) {
                final PluginInfo info = new PluginInfo(plugin);

                loadedPlugins.put(className, info);
            }

            return newPlugin;
        }
    }

    /**
     * Instantiate the given plugin class from the class loader and add it, if it hasn't been loaded yet.
     *
     * @param classLoader the class loader to load the class from
     * @param className   the class to load
     * @return true if the plugin was loaded - false if it has already been loaded
     */
    private static synchronized boolean loadPlugin(ClassLoader classLoader, String className) {
        // Instantiates only when the class name is absent from loadedPlugins. It returns true even
        // if addPlugin then rejects the new instance, because addPlugin's result is not checked.
        synchronized (loadedPlugins) {
            //load the plugin if it hasn't already been loaded
            if (!loadedPlugins.containsKey(className)) {
                addPlugin(AppDirectories.instantiatePlugin(classLoader, className));
                return true;
            }
            return false;
        }
    }

    /**
     * Snapshot of every object a plugin contributed when it was enabled. disablePlugin unregisters
     * exactly these objects instead of calling the plugin's getters again, which could return
     * different instances.
     */
    static class PluginComponents {
        GeneiousService[] services;
        DocumentOperation[] operations;
        DocumentFileImporter[] fileImporters;
        DocumentFileExporter[] fileExporters;
        DocumentViewerFactory[] viewerFactories;
        DocumentAction[] documentActions;
        SequenceAnnotationGenerator[] annotationGenerators;
        GeneiousPreferences preferences;
        List<PluginPreferences> pluginPreferences;
        DocumentType[] documentTypes;
        SequenceGraphFactory[] sequenceGraphFactories;
        TreeViewerExtension.Factory[] treeViewerExtensionFactories;
        SimpleListener pluginChangedListener;
        public Assembler[] assemblers;
    }

    /**
     * Has an entry only for plugins whose enablePlugin got through every getter and null check;
     * disablePlugin removes it. Keyed by plugin instance, so a reinstantiated plugin gets a fresh
     * entry.
     */
    private static Map<GeneiousPlugin, PluginComponents> pluginComponents = new HashMap<GeneiousPlugin, PluginComponents>();

    /**
     * Returns null when the class was never added or has been removed by unloadPlugin.
     */
    private static PluginInfo findPlugin(String className) {
        synchronized (loadedPlugins) {
            return loadedPlugins.get(className);
        }
    }

    /**
     * Copies the values under the lock so callers can iterate, and even enable or disable plugins,
     * while the map changes.
     */
    private static List<PluginInfo> getAllPlugins() {
        synchronized (loadedPlugins) {
            return new ArrayList<PluginInfo>(loadedPlugins.values());
        }
    }

    /**
     * Initializes the plugin, gathers all its contributions, validates them and only then
     * registers them. Visibility is set before the try, so after a failed initialization the
     * plugin stays visible with no pluginComponents entry, and disablePlugin logs a warning for
     * it.
     */
    private static synchronized void enablePlugin(PluginInfo pluginInfo) {
        final GeneiousPlugin plugin = pluginInfo.getPlugin();
        final String className;
        // Visible means already enabled, so a repeated call returns without initializing the
        // plugin twice.
        if (pluginInfo.isVisible()) {
            return;
        }

        pluginInfo.setVisible(true);

        className = plugin.getClass().getName();

        // When no plugin directory is recorded, a fixed relative folder name is passed to
        // initialize in its place.
        File pluginDirectory = pluginInfo.getPluginDirectory() != null ? pluginInfo.getPluginDirectory() : new File("StandardPluginsDataFolderNotForDistribution");
        PluginComponents components = new PluginComponents();

        try {

            long tInit = DebugLog.startTiming();

            // initialize runs before any getter, so the plugin has its data folder and install
            // directory before it is asked for services or operations.
            plugin.initialize(getPluginDataFolder(className), pluginDirectory);

            logger.fine("enable plugin " + plugin.getName());
            ISeekMain.setSplashStatus(ApplicationInfo.getApplicationName() + ". Enabling plugin: " + plugin.getName());

            // On a change signal the plugin is rebuilt by a disable and enable cycle without
            // reinstantiation (canReload false), but only while it is still visible and trusted.
            // The lookup by class name lets the listener see the current PluginInfo.
            components.pluginChangedListener = new SimpleListener() {
                @Override
                public void objectChanged() {
                    // Currently just disable and re-enable the plugin
                    PluginInfo pi = findPlugin(className);
                    if (pi != null && pi.isVisible() && pi.isTrusted()) {
                        disablePlugin(pi, false);
                        enablePlugin(pi);
                    }
                }
            };
            plugin.addPluginChangedListener(components.pluginChangedListener);

            // Slow steps are logged against a threshold: 500 for initialize and 1000 for each
            // getter below.
            DebugLog.logIfSlow(tInit, 500, "initialising plug-in " + className + ". This should be almost instant. The plugin should only load classes and store the parameters for use later.");

            long time = DebugLog.startTiming();
            // The icons are fetched here only to time the call; the result is discarded and
            // fetched again when the preference panel is registered.
            plugin.getIcons();
            DebugLog.logIfSlow(time, 1000, "calling getIcons() on " + className + ". This should be quick. The plugin should only load classes and nothing else.");

            time = DebugLog.startTiming();
            components.services = plugin.getServices();
            DebugLog.logIfSlow(time, 1000, "calling getServices() on " + className + ". This should be quick. The plugin should only load classes and nothing else.");

            time = DebugLog.startTiming();

            // Each alignment operation can expand into several document operations through
            // InternalAlignmentOperation. These come before the plugin's own document operations
            // in the final array.
            List<DocumentOperation> operations = new ArrayList<DocumentOperation>();
            AlignmentOperation[] alignmentOperations = plugin.getAlignmentOperations();
            for (AlignmentOperation alignmentOperation : alignmentOperations) {
                operations.addAll(InternalAlignmentOperation.createOperations(alignmentOperation));
            }
            operations.addAll(Arrays.asList(plugin.getDocumentOperations()));
            components.operations = operations.toArray(new DocumentOperation[operations.size()]);
            DebugLog.logIfSlow(time, 1000, "calling getDocumentOperations() and getAlignmentOperations() on " + className + ". This should be quick. The plugin should only load classes and nothing else.");

            time = DebugLog.startTiming();
            components.assemblers = plugin.getAssemblers();
            DebugLog.logIfSlow(time, 1000, "calling getAssemblers() on " + className + ". This should be quick. The plugin should only load classes and nothing else.");

            time = DebugLog.startTiming();
            components.fileImporters = plugin.getDocumentFileImporters();
            DebugLog.logIfSlow(time, 1000, "calling getDocumentFileImporters() on " + className + ". This should be quick. The plugin should only load classes and nothing else.");

            time = DebugLog.startTiming();
            components.fileExporters = plugin.getDocumentFileExporters();
            DebugLog.logIfSlow(time, 1000, "calling getDocumentFileExporters() on " + className + ". This should be quick. The plugin should only load classes and nothing else.");

            time = DebugLog.startTiming();
            components.viewerFactories = plugin.getDocumentViewerFactories();
            DebugLog.logIfSlow(time, 1000, "calling getDocumentViewerFactories() on " + className + ". This should be quick. The plugin should only load classes and nothing else.");

            time = DebugLog.startTiming();
            components.documentActions = plugin.getDocumentActions();
            DebugLog.logIfSlow(time, 1000, "calling getDocumentActions() on " + className + ". This should be quick. The plugin should only load classes and nothing else.");

            time = DebugLog.startTiming();
            components.annotationGenerators = plugin.getSequenceAnnotationGenerators();
            DebugLog.logIfSlow(time, 1000, "calling getSequenceAnnotationGenerators() on " + className + ". This should be quick. The plugin should only load classes and nothing else.");

            time = DebugLog.startTiming();
            components.preferences = plugin.getPreferences();
            DebugLog.logIfSlow(time, 1000, "calling getPreferences() on " + className + ". This should be quick. The plugin should only load classes and nothing else.");

            time = DebugLog.startTiming();
            components.pluginPreferences = plugin.getPluginPreferences();
            DebugLog.logIfSlow(time, 1000, "calling getPluginPreferences() on " + className + ". This should be quick. The plugin should only load classes and nothing else.");

            time = DebugLog.startTiming();
            components.documentTypes = plugin.getDocumentTypes();
            DebugLog.logIfSlow(time, 1000, "calling getDocumentTypes() on " + className + ". This should be quick. The plugin should only load classes and nothing else.");

            time = DebugLog.startTiming();
            components.sequenceGraphFactories = plugin.getSequenceGraphFactories();
            DebugLog.logIfSlow(time, 1000, "calling getSequenceGraphFactories() on " + className + ". This should be quick. The plugin should only load classes and nothing else.");

            time = DebugLog.startTiming();
            components.treeViewerExtensionFactories = plugin.getTreeViewerExtensionFactories();
            DebugLog.logIfSlow(time, 1000, "calling getTreeViewerExtensionFactories() on " + className + ". This should be quick. The plugin should only load classes and nothing else.");

            // These checks run after every getter has been called, so a single null result aborts
            // the whole enable before anything is registered anywhere.
            if (components.sequenceGraphFactories == null) {
                throw new NullPointerException("GeneiousPlugin.sequenceGraphFactories cannot return null");
            }
            if (components.treeViewerExtensionFactories == null) {
                throw new NullPointerException("GeneiousPlugin.treeViewerExtensionFactories cannot return null");
            }
            if (components.documentTypes == null) {
                throw new NullPointerException("GeneiousPlugin.getDocumentTypes cannot return null");
            }
            if (components.operations == null) {
                throw new NullPointerException("GeneiousPlugin.getOperations() cannot return null");
            }

            if (components.annotationGenerators == null) {
                throw new NullPointerException("GeneiousPlugin.sequenceAnnotationGenerators() cannot return null");
            }

            if (components.documentActions == null) {
                throw new NullPointerException("GeneiousPlugin.getDocumentActions() cannot return null");
            }
            if (components.fileImporters == null) {
                throw new NullPointerException("GeneiousPlugin.getFileImporters() cannot return null");
            }
            if (components.assemblers == null) {
                throw new NullPointerException("GeneiousPlugin.getAssemblers() cannot return null");
            }
            if (components.fileExporters == null) {
                throw new NullPointerException("GeneiousPlugin.getFileExporters() cannot return null");
            }
            if (components.viewerFactories == null) {
                throw new NullPointerException("GeneiousPlugin.getViewerFactories() cannot return null");
            }
            // Licences are applied inside the try, so a runtime exception from a licence counts as
            // a failed initialization like any getter failure.
            for (License.PluginLicense pluginLicenses : plugin.getPluginLicenses()) {
                LicenseManager.applyLicense(pluginLicenses, true);
            }
        } catch (final RuntimeException e) {
            // Only runtime exceptions are caught. In tests, or for the local database plugin, the
            // failure is rethrown to the caller. Classes under the application's own package
            // prefix rethrow on the event dispatch thread, and all other plugins go to
            // ErrorReporter, so in those two cases startup carries on.
            final String exceptionMessage = "Failed to initialise plugin " + className;

            DebugLog.logError(exceptionMessage);
            e.printStackTrace();

            if (TestGeneious.isRunningTest() || className.equals("com.nordedex.plugins.local.LocalDatabasePlugin")) {
                throw new RuntimeException(exceptionMessage, e);
            } else if (className.startsWith("com.nordedex")) {
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        throw new RuntimeException(exceptionMessage, e);
                    }
                });
            } else {
                ErrorReporter.reportError(exceptionMessage, e);
            }
            return;
        }

        // Reached only when every getter succeeded. From here on exceptions are not caught, and
        // the entry above lets disablePlugin find everything added below.
        pluginComponents.put(plugin, components);

        for (DocumentOperation documentOperation : components.operations) {
            ActionRegistry.addOperation(documentOperation);
        }
        for (SequenceAnnotationGenerator annotationGenerator : components.annotationGenerators) {
            SequenceAnnotationGeneratorRegistry.add(annotationGenerator);
        }
        for (SequenceGraphFactory factory : components.sequenceGraphFactories) {
            SequenceGraphFactoryRegistry.add(factory);
        }
        for (TreeViewerExtension.Factory factory : components.treeViewerExtensionFactories) {
            TreeViewerFactoryRegistry.add(factory);
        }

        for (DocumentAction documentAction : components.documentActions) {
            ActionRegistry.addAction(documentAction);
        }

        for (DocumentFileImporter importer : components.fileImporters) {
            DropEventHandler.addImporter(importer);
        }

        // Appended in enable order, which is the order getAssemblers2 reports.
        for (Assembler assembler : components.assemblers) {
            assemblers.add(assembler);
        }

        for (DocumentFileExporter exporter : components.fileExporters) {
            // An exporter that can also open files externally is registered both as an external
            // viewer and as an exporter.
            if (exporter instanceof DocumentFileExporterAndExternalViewer) {
                ExternalViewerLauncher.addExternalViewer((DocumentFileExporterAndExternalViewer) exporter);
            }
            ExporterRegistry.addExporter(exporter);
        }

        for (DocumentViewerFactory viewerFactory : components.viewerFactories) {
            FactoryLookup.addFactory(viewerFactory);
        }

        for (DocumentType documentType : components.documentTypes) {
            DocumentTypeRegistry.addDocumentType(documentType);
        }
        // Stored values are loaded into the plugin's preferences, keyed by class name, before its
        // panel is registered under the plugin's name.
        PreferencePanel.loadValues(components.preferences, className);
        PreferencesRegistry.addPanel(plugin.getName(), className, components.preferences, plugin.getIcons());

        for (PluginPreferences preferences : components.pluginPreferences) {
            PreferencesRegistry.addPluginPanel(preferences);
        }
        logger.fine("enable plugin.2 " + plugin.getName());

        // Each service's stored preferences are loaded, keyed by the service class name, before
        // the service is added to the catalog and its panel registered. The finally block only
        // guarantees the trace line.
        try {
            for (GeneiousService service : components.services) {
                GeneiousPreferences preferences = service.getPreferences();
                PreferencePanel.loadValues(preferences, service.getClass().getName());

                logger.fine("enable plugin.2a " + plugin.getName());
                ServiceCatalog.getInstance().addService(service);
                logger.fine("enable plugin.2b " + plugin.getName());
                PreferencesRegistry.addPanel(service.getName(), service.getClass().getName(), preferences, service.getIcons());
            }
        } finally {
            logger.fine("enable plugin.3 " + plugin.getName());
        }

        logger.fine("enable plugin.4 " + plugin.getName());
    }

    // Return a data folder suitable for use by the given plugin class
    private static File getPluginDataFolder(String className) {
        // Only the local database plugin is special: its data folder "local" is renamed once to
        // ".localDatabase".
        if (className.equals("com.nordedex.plugins.local.LocalDatabasePlugin")) {

            File oldDirectory = AppDataFiles.getDataFolder("local");
            File newDirectory = AppDataFiles.getDataFolder(".localDatabase");

            // Renames only when the new folder does not exist yet. If the old folder still exists
            // afterwards, because the rename failed or both folders existed, an error is logged
            // and the old folder is returned.
            if (oldDirectory.exists() && !newDirectory.exists()) {
                oldDirectory.renameTo(newDirectory);
            }
            if (oldDirectory.exists()) {
                DebugLog.logError("Failed to rename " + oldDirectory + " to " + newDirectory);
                return oldDirectory;
            }
            if (!newDirectory.exists()) {
                newDirectory.mkdirs();
            }
            // On Windows the attrib command marks the folder hidden. The process is started but
            // not waited for, and a failure to start it is only logged.
            if (SystemUtilities.isWindows() && !newDirectory.isHidden()) {
                // Hide data folder on windows.
                DebugLog.log("Setting hidden attribute on folder " + newDirectory);
                try {
                    final String[] commands = {"attrib", "+h", newDirectory.getCanonicalPath()};
                    Runtime.getRuntime().exec(commands);
                } catch (IOException e) {
                    DebugLog.logError("Can't set data folder as hidden");
                    e.printStackTrace();
                }
            }
            return newDirectory;
        }
        // Every other plugin gets a data folder named after its full class name.
        return AppDataFiles.getDataFolder(className);
    }

    /**
     * canReload true replaces the plugin with a fresh instance from the same class loader, so a
     * later enablePlugin starts from a new object. unloadPlugin passes false because it discards
     * the plugin.
     */
    private static synchronized void disablePlugin(PluginInfo pluginInfo, boolean canReload) {
        if (!pluginInfo.isVisible()) {
            return;
        }
        // Visibility is cleared before the components lookup, so even a plugin that never got
        // components ends up not visible.
        pluginInfo.setVisible(false);

        GeneiousPlugin plugin = pluginInfo.getPlugin();
        logger.fine("disable plugin =" + plugin.getName());

        PluginComponents geneiousPlugins = pluginComponents.get(plugin);
        pluginComponents.remove(plugin);

        if (geneiousPlugins == null) {
            logger.warning("trying to disable plugin that hasn't been enabled " + plugin.getName());
            return;
        }

        // The listener removed is the same object enablePlugin stored, so a plugin no longer
        // triggers a re-enable once disabled.
        plugin.removePluginChangedListener(geneiousPlugins.pluginChangedListener);

        // Removal mirrors the registration order of enablePlugin, but document types are not
        // unregistered.
        for (DocumentOperation documentOperation : geneiousPlugins.operations) {
            ActionRegistry.removeOperation(documentOperation, true);
        }

        for (SequenceGraphFactory factory : geneiousPlugins.sequenceGraphFactories) {
            SequenceGraphFactoryRegistry.remove(factory);
        }

        for (TreeViewerExtension.Factory factory : geneiousPlugins.treeViewerExtensionFactories) {
            TreeViewerFactoryRegistry.remove(factory);
        }

        for (DocumentAction documentAction : geneiousPlugins.documentActions) {
            ActionRegistry.removeAction(documentAction);
        }

        for (SequenceAnnotationGenerator annotationGenerator : geneiousPlugins.annotationGenerators) {
            SequenceAnnotationGeneratorRegistry.remove(annotationGenerator);
        }

        for (DocumentFileImporter importer : geneiousPlugins.fileImporters) {
            DropEventHandler.removeImporter(importer);
        }

        for (Assembler assembler : geneiousPlugins.assemblers) {
            assemblers.remove(assembler);
        }

        for (DocumentFileExporter exporter : geneiousPlugins.fileExporters) {
            ExporterRegistry.removeExporter(exporter);
        }

        for (DocumentViewerFactory viewerFactory : geneiousPlugins.viewerFactories) {
            FactoryLookup.removeFactory(viewerFactory);
        }

        PreferencesRegistry.removePanel(plugin.getName(), plugin.getClass().getName(), geneiousPlugins.preferences, plugin.getIcons());

        for (PluginPreferences preferences : geneiousPlugins.pluginPreferences) {
            PreferencesRegistry.removePluginPanel(preferences);
        }

        // Each service is shut down exactly once, through its selectable wrapper when
        // ServiceManager knows it and directly otherwise. It then leaves the catalog and its
        // preference panel is removed.
        for (GeneiousService geneiousService : geneiousPlugins.services) {
            SelectableService ss = ServiceManager.getSelectableService(geneiousService.getUniqueID());
            if (ss != null) {
                ss.shutdown();
            } else {
                // shutdown is only done in the ServiceManager class
                // so need to do it here
                geneiousService.shutdown();
            }
            ServiceCatalog.getInstance().removeService(geneiousService);
            PreferencesRegistry.removePanel(geneiousService.getName(), geneiousService.getClass().getName(), geneiousService.getPreferences(), geneiousService.getIcons());
        }

        if (canReload) {
            // The new instance comes from the old plugin's class loader and the recorded class
            // name, so no class is reloaded from disk.
            pluginInfo.setPlugin(AppDirectories.instantiatePlugin(pluginInfo.getPlugin().getClass().getClassLoader(), pluginInfo.getClassName()));
        }
    }

    public static void reloadPluginsIfStarted() {
        // Loads every plugin source and then sets started, which makes this startPlugins call, and
        // every later one, actually enable plugins.
        EdtUtilities.checkThread();
        loadPluginsAtStartup();

        started = true;
        startPlugins();
    }

    public static void setPluginEnabled(String className, boolean enabled) {
        // Does nothing when the stored or default state already matches. Otherwise the flag is
        // stored and startPlugins runs, which may delete the key again if it equals the default.
        if (isEnabled(className) == enabled) {
            return;
        }
        preferences.putBoolean(className, enabled);
        startPlugins();
    }

    /**
     * Also syncs each plugin's trusted flag with its enabled preference, and if any flag changed,
     * calls startNewPlugins to apply it. Plugins with no instance or marked modified are skipped,
     * and four internal plugins are never listed.
     */
    public static synchronized Collection<PluginInfo> getVisiblePlugins() {
        List<PluginInfo> visiblePlugins = new ArrayList<PluginInfo>();
        boolean newPluginLoaded = false;

        for (PluginInfo info : getAllPlugins()) {
            GeneiousPlugin plugin = info.getPlugin();
            if ((plugin == null) || info.isModified()) {
                continue;
            }

            boolean enabled = isEnabled(info.getClassName());
            if (enabled != info.isTrusted()) {
                info.setTrusted(enabled);
                newPluginLoaded = true;
            }
            // local database should not be shown
            if (!plugin.getClass().getName().contains("com.nordedex.plugins.local.LocalDatabasePlugin") &&
                    (!(plugin instanceof AgentPlugin)) &&
                    (!plugin.getClass().getName().contains("com.nordedex.plugins.sequenceSearch.SequenceSearchPlugin"))
                    && (!plugin.getClass().getName().contains("com.nordedex.plugins.teaching.TutorialPlugin"))
                    ) {
                visiblePlugins.add(info);
            }
        }

        if (newPluginLoaded) {
            startNewPlugins();
        }

        return visiblePlugins;
    }

    /**
     * Returns the visible plugins that lie outside the data directory, followed by every pending
     * plugin recorded by addPluginFile.
     */
    public static List<PluginInfo> getInstalledPlugins() {
        List<PluginInfo> installedPlugins = new ArrayList<PluginInfo>();

        for (PluginInfo info : getVisiblePlugins()) {
            if (info.isOutsideDataDirectory()) {
                installedPlugins.add(info);
            }
        }
        for (PluginInfo info : pendingPlugins) {
            installedPlugins.add(info);
        }
        return installedPlugins;
    }

    /**
     * On the event dispatch thread it starts a new thread to run startPlugins; from any other
     * thread it runs startPlugins synchronously.
     */
    private static void startNewPlugins() {
        //this may be run on separate thread
        if (SwingUtilities.isEventDispatchThread()) {
            new Thread("start newly available plugin(s)") {
                @Override
                public void run() {
                    startPlugins();
                }
            }.start();
        } else {
            startPlugins();
        }
    }

    /**
     * Insertion order decides the order within each priority in startPlugins and the search order
     * in loadClass. Always locked on the map's own monitor.
     */
    private static final Map<String, PluginInfo> loadedPlugins = new LinkedHashMap<String, PluginInfo>();

    /**
     * Returns instances of visible (enabled) plugins only, in registration order; the local list
     * shadows the static map of the same name.
     */
    public static synchronized List<GeneiousPlugin> getLoadedPlugins() {
        List<GeneiousPlugin> loadedPlugins = new ArrayList<GeneiousPlugin>();

        for (PluginInfo info : getAllPlugins()) {
            final GeneiousPlugin plugin = info.getPlugin();
            if ((plugin == null) || (!info.isVisible())) {
                continue;
            }
            loadedPlugins.add(plugin);
        }
        return loadedPlugins;
    }

    /**
     * Set to true by reloadPluginsIfStarted and never reset in this class; startPlugins returns at
     * once while it is false.
     */
    private static boolean started = false;

    public static boolean isStarted() {
        return started;
    }

    /**
     * Returns the longest prefix that parses as a double, skipping prefixes that end in a dot, or
     * -1.0 for an empty string. Example "4.7.2": "4" gives 4.0, "4." is skipped, "4.7" gives 4.7,
     * "4.7." is skipped, "4.7.2" fails and stops the loop, so the result is 4.7.
     */
    private static Double parseVersion(String versionString) {
        Double version = -1.0;
        if (versionString.length() > 0) {
            for (int i = 1; i <= versionString.length(); i++) {
                if (versionString.charAt(i - 1) != '.') {
                    try {
                        version = Double.parseDouble(versionString.substring(0, i));
                    } catch (NumberFormatException e) {
                        break;
                    }
                }
            }
        }
        return version;
    }

    public static synchronized void startPlugins() {

        if (!isStarted()) {
            return;
        }

        String LAST_GENEIOUS_VERSION_RUN = "LAST_GENEIOUS_VERSION_RUN";
        // A missing key counts as 4.7, so first runs are treated as older than 4.8. In that case
        // the stored dotplot choice is removed so its new default applies. The current version is
        // then recorded on every call.
        if (parseVersion(preferences.get(LAST_GENEIOUS_VERSION_RUN, "4.7")) < 4.8) {
            preferences.remove("com.nordedex.plugins.dotplot.DotplotPlugin");
        }
        preferences.put(LAST_GENEIOUS_VERSION_RUN, Geneious.getVersion());

        EdtUtilities.checkThread();

        logger.fine("startPlugins ()");

        boolean hasLocalPlugin = false;
        boolean newPlugins = false;
        List<PluginInfo> plugins = getAllPlugins();

        // One full pass over the list per priority from 10 down to 0, so higher-priority plugins
        // are enabled first. The asserts state the 0 to 10 range; a plugin outside it never
        // matches any pass.
        for (int priority = 10; priority >= 0; --priority) {
            for (PluginInfo pluginInfo : plugins) {
                assert pluginInfo.getPriority() >= 0;
                assert pluginInfo.getPriority() <= 10;
                // The check comes before the priority and null filters, so the local database
                // plugin is noticed even if its instance is null.
                if (pluginInfo.getClassName().equals("com.nordedex.plugins.local.LocalDatabasePlugin")) {
                    hasLocalPlugin = true;
                }
                if ((pluginInfo.getPriority() != priority || pluginInfo.getPlugin() == null)) {
                    continue;
                }

                pluginInfo.setTrusted(isEnabled(pluginInfo.getClassName()));

                // A stored value equal to the default is deleted so future default changes apply
                // to this user. Any other value is written back explicitly.
                if (pluginInfo.isTrusted() == isDefaultEnabled(pluginInfo.getClassName())) {
                    // if user has preference that matches default then always remove it
                    preferences.remove(pluginInfo.getClassName());

                } else {
                    // otherwise set in the user's preference
                    preferences.putBoolean(pluginInfo.getClassName(), pluginInfo.isTrusted());
                }

                // Enables what is wanted but not visible, and disables with reload what is
                // unwanted but visible. Either case sets newPlugins so listeners are notified
                // below.
                if (pluginInfo.isTrusted() && pluginInfo.isVisible() == false) {
                    enablePlugin(pluginInfo);
                    newPlugins = true;
                }
                if (pluginInfo.isTrusted() == false && pluginInfo.isVisible() == true) {
                    disablePlugin(pluginInfo, true);
                    newPlugins = true;
                }
            }
        }

        // Outside tests, having no local database plugin is fatal. The exception comes after every
        // plugin has already been enabled or disabled.
        if (!hasLocalPlugin && !TestGeneious.isRunningTest()) {
            throw new IllegalStateException("We did not find a local database plugin");
        }


        ISeekMain.setSplashStatus("Starting " + ApplicationInfo.getApplicationName() + "...");
        // Actions are refreshed on every call, whether or not any plugin changed.
        ThreadUtilities.invokeNowOrLater(new Runnable() {
            public void run() {
                ActionRegistry.updateActions();
            }
        });
        if (newPlugins) {
            // notify that the available plugins have changed
            PluginChangeNotifier.notifyPluginsChanged();
        }
    }

    /**
     * Tries the default class loader first, then each plugin's cached class, then plugins whose
     * package prefixes the name, then all the others. Example: for "a.b.X" with plugins in
     * packages "a.b" and "c.d", the "a.b" plugin is searched before the "c.d" one. The original
     * exception is rethrown if all miss.
     */
    public static Class loadClass(String className) throws ClassNotFoundException {
        long time = DebugLog.startTiming();
        try {
            Class aClass = Class.forName(className);
            return aClass;
        } catch (ClassNotFoundException e) {
            List<PluginInfo> plugins = getAllPlugins();

            // try all of the cached classes
            for (PluginInfo pluginInfo : plugins) {
                Class cl = pluginInfo.getCachedClass(className);
                if (cl != null) {
                    return cl;
                }
            }

            for (PluginInfo pluginInfo : plugins) {
                // try local classes
                if (className.startsWith(pluginInfo.getPackageName())) {
                    Class cl = pluginInfo.findClass(className);
                    if (cl != null) {
                        return cl;
                    }
                }
            }

            for (PluginInfo pluginInfo : plugins) {
                // try the plugins whose package doesn't match the class name
                if (!className.startsWith(pluginInfo.getPackageName())) {
                    Class cl = pluginInfo.findClass(className);
                    if (cl != null) {
                        return cl;
                    }
                }
            }

            // misses for the log4j logger are not logged
            if (!className.equals("org.apache.log4j.Logger")) {
                // A threshold of 0 logs every miss together with the time spent searching.
                DebugLog.logIfSlow(time, 0, "to not find class " + className + " in any class loader");
            }

            throw e;
        }
    }

    public static void installPlugin(AppDirectories.PluginSource source) {
        // registerPluginClass asserts the class is new, so installing a class that is already
        // registered fails that assert when assertions are enabled.
        registerPluginClass(source);
        startNewPlugins();
    }

    /**
     * Plugins instantiated from a file but not added to loadedPlugins. Only getInstalledPlugins
     * and unloadPlugin read this list.
     */
    private static List<PluginInfo> pendingPlugins = new ArrayList<PluginInfo>();

    public static void addPluginFile(File pluginFile) {
        // The file is expected to have been checked already, so a load failure becomes a
        // RuntimeException. The plugin is only instantiated, never initialized or registered here.
        try {
            AppDirectories.PluginSource ps = AppDirectories.readPluginSource(pluginFile);
            GeneiousPlugin plugin = AppDirectories.instantiatePlugin(ps.getClassLoader(), ps.className);
            PluginInfo info = new PluginInfo(plugin);
            info.setPluginFile(pluginFile);
            info.markExternal();
            pendingPlugins.add(info);
        } catch (AppDirectories.FailedToLoadPluginException e) {
            throw new RuntimeException("Should not happen since we verified the plugin already: " + pluginFile.getName());
        }
    }

    /**
     * Returns true once the plugin and its class loader are gone. A missing or modified plugin is
     * searched for among pending plugins instead, and a plugin found nowhere also returns true.
     */
    public static synchronized boolean unloadPlugin(String pluginClassName) {
        PluginInfo info = findPlugin(pluginClassName);
        if (info == null || info.isModified()) {
            // We need to unload any pending plugins too!
            for (PluginInfo pendingPlugin : pendingPlugins) {
                if (pendingPlugin.getClassName().equals(pluginClassName)) {
                    ClassLoader cl = pendingPlugin.getPlugin().getClass().getClassLoader();
                    WeakReference<ClassLoader> ref = new WeakReference<ClassLoader>(cl);
                    // The local strong references are cleared, so the weak reference stays set
                    // only if something outside this method still holds the loader.
                    pendingPlugin.setPlugin(null);
                    cl = null;
                    if (awaitClassLoaderUnload(ref, "unload classloader for " + pluginClassName) != null) {
                        throw new RuntimeException("Should not fail to unload plugin that is not fully installed");
                    }
                    pendingPlugins.remove(pendingPlugin);
                    return true;
                }
            }

            // Plugin has already been unloaded and not got in a good enough state to reload
            return true;
        }

        ClassLoader cl = info.getPlugin().getClass().getClassLoader();
        WeakReference<ClassLoader> ref = new WeakReference<ClassLoader>(cl);
        // Disables without reinstantiating, drops the instance and removes the map entry, then
        // clears the locals before waiting for collection.
        disablePlugin(info, false);
        info.setPlugin(null);
        synchronized (loadedPlugins) {
            loadedPlugins.remove(pluginClassName);
        }

        info = null;
        cl = null;

        ClassLoader leaked = awaitClassLoaderUnload(ref, "unload classloader for " + pluginClassName);
        if (leaked == null) {
            return true;
        }

        // Failed to unload classloader.  Plugin is now left in some bad state
        loadPlugin(leaked, pluginClassName);

        // The surviving loader is used to register the plugin again, and the entry is marked
        // modified so getVisiblePlugins hides it and a later unloadPlugin takes the pending path.
        // It is given a fresh instance and false is returned.
        PluginInfo leakedInfo = findPlugin(pluginClassName);
        leakedInfo.setModified(true);
        leakedInfo.setPlugin(AppDirectories.instantiatePlugin(leaked, leakedInfo.getClassName()));
        return false;
    }

    /**
     * Makes five garbage-collection attempts, checking the weak reference after each. Between
     * attempts it alternately posts a no-op runnable through ThreadUtilities and sleeps for 100.
     * Returns null once the loader is collected, otherwise the loader itself.
     */
    private static ClassLoader awaitClassLoaderUnload(WeakReference<ClassLoader> ref, String description) {
        Runnable noop = new Runnable() {
            public void run() { }  // runnable used for making sure the EDT thread is idle
        };

        // Give GC a chance to GC all our stuff
        System.gc();
        if (ref.get() == null) {
            DebugLog.log("Yay - we succeeded at " + description + " on try 1");
            return null;
        }
        ThreadUtilities.invokeNowOrLater(noop);
        System.gc();
        if (ref.get() == null) {
            DebugLog.log("Yay - we succeeded at " + description + " on try 2");
            return null;
        }

        ThreadUtilities.sleep(100);
        System.gc();
        if (ref.get() == null) {
            DebugLog.log("Yay - we succeeded at " + description + " on try 3");
            return null;
        }

        ThreadUtilities.invokeNowOrLater(noop);
        System.gc();
        if (ref.get() == null) {
            DebugLog.log("Yay - we succeeded at " + description + " on try 4");
            return null;
        }

        ThreadUtilities.sleep(100);
        System.gc();
        // This get takes a strong reference, which is returned so the caller can register the
        // plugin again from that loader.
        ClassLoader leakedCl = ref.get();
        if (leakedCl == null) {
            DebugLog.log("Yay - we succeeded at " + description + " on the final try ");
            return null;
        }

        DebugLog.log(":-( Failed to " + description + " with classloader=" + leakedCl);

        return leakedCl;
    }

    private static void loadPluginsAtStartup() {
        // Makes DocumentXml resolve class names through loadClass, so documents can name classes
        // that only plugin class loaders can find.
        DocumentXml.setClassLoaderHook(new DocumentXml.ClassForNameLoader() {
            public Class forName(String className) throws ClassNotFoundException {
                return PluginManager.loadClass(className);
            }
        });

        Set<String> pluginsToInitialize = null;
        // In tests only the plugins the test implementation names are loaded; null elsewhere means
        // no restriction.
        if (TestGeneious.isRunningTest()) {
            pluginsToInitialize = GeneiousTestImplementation.getPluginsToInitialize();
        }

        loadPlugins(pluginsToInitialize);
        loadPluginsFromCommandLine();
    }

    public static void loadPlugins(Set<String> pluginsToInitialize) {

        // Plugin files are always scanned. Outside the packaged jar, tests scan the classpath for
        // plugin classes and other runs read the development class list.
        discoverPlugins(pluginsToInitialize);

        if (!isRunningFromIseekJar()) {
            if (TestGeneious.isRunningTest()) {
                startTestPlugins(pluginsToInitialize);
            } else {
                loadPluginsFromClassList();
            }
        }
    }

    private static boolean isRunningFromIseekJar() {

        // Looks for a URL ending in the jar's name in this class's loader, or in the system loader
        // when that is null. A loader that is not a URLClassLoader counts as not running from the
        // jar.
        ClassLoader cl = PluginManager.class.getClassLoader();
        if (cl == null) {
            cl = ClassLoader.getSystemClassLoader();
        }

        if (cl instanceof URLClassLoader) {
            for (URL url : ((URLClassLoader) cl).getURLs()) {
                if (url.toString().endsWith("iSeek.jar")) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Unreadable files are reported in a dialog, or logged when headless. In tests, classes not
     * listed are skipped; classes already registered are skipped. In development builds outside
     * tests, a class already on the main classpath is skipped.
     */
    private static void discoverPlugins(Set<String> pluginsToInitialize) {
        List<File> pluginFiles = AppDirectories.findPluginFiles();
        Map<String, AppDirectories.PluginSource> pluginSources = new LinkedHashMap<String, AppDirectories.PluginSource>();

        for (File pluginFile : pluginFiles) {
            AppDirectories.PluginSource ps;
            try {
                ps = AppDirectories.readPluginSource(pluginFile);
            } catch (AppDirectories.FailedToLoadPluginException e) {
                if (!Geneious.isHeadless()) {
                    AppDirectories.showLoadError(e, true);
                } else {
                    logger.log(Level.WARNING, e.getMessage(), e);
                }
                continue;
            }
            if (pluginsToInitialize != null && !pluginsToInitialize.contains(ps.className)) {
                DebugLog.logError("Test Code: Ignoring plugin " + ps.className);
                continue;
            }
            PluginInfo oldPlugin = findPlugin(ps.className);
            if (oldPlugin != null) {
                continue;
            }
            if (isOnClasspath(ps.className) && !ApplicationInfo.isReleaseBuild() && !TestGeneious.isRunningTest()) {
                DebugLog.log("Ignoring plugin " + ps.className + " that is in the main classpath and installed as a plugin. Plugin found at " + FileUtilities.getCanonicalOrAbsolutePath(ps.file));
                continue;
            }
            if (TestGeneious.isRunningTest()) {
                DebugLog.log("Found plugin " + ps.className + " , " + ps.file + " , " + ps.version);
            }

            // When a class appears in several files, a later file replaces the kept one only if
            // its version is strictly higher, so ties keep the first found.
            AppDirectories.PluginSource oldPs = pluginSources.get(ps.className);
            if (oldPs != null) {
                DebugLog.logError("Plugin " + ps.className + " found at " + oldPs.file + " version =" + oldPs.version + " and at " + ps.file + " version=" + ps.version);
                int i = VersionComparator.compare(oldPs.version, ps.version);
                if (i >= 0) {
                    // if older or equal number then ignore, we take the newer one when there are multiple
                    continue;
                }
            }

            pluginSources.put(ps.className, ps);
        }

        // The LinkedHashMap keeps discovery order, so plugins are registered in the order their
        // files were found.
        for (AppDirectories.PluginSource source : pluginSources.values()) {
            registerPluginClass(source);
        }
    }

    private static boolean isOnClasspath(String className) {
        try {
            // Class.forName also initializes the class when it is found, and it never returns
            // null, so any loadable class gives true.
            return Class.forName(className) != null;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    private static void registerPluginClass(AppDirectories.PluginSource pluginSource) {
        ClassLoader classLoader = pluginSource.getClassLoader();
        String className = pluginSource.className;
        // The assert relies on callers passing only classes not yet registered, as discoverPlugins
        // does by skipping known ones. The file is then recorded on the PluginInfo.
        boolean loaded = loadPlugin(classLoader, className);
        assert loaded : className;
        PluginInfo info = findPlugin(className);
        info.setPluginFile(pluginSource.file);
    }

    /**
     * Read extra plugins listed in '../plugins/plugin-classes.txt'. Lines starting with '#' are loaded without
     * reporting errors, lines starting with '##' are skipped.
     */
    private static void loadPluginsFromClassList() {
        // Release builds never read the class list.
        if (ApplicationInfo.isReleaseBuild()) {            // not a development build
            return;
        }

        try {

            // The relative path depends on the working directory. When the file is absent, the
            // leaf "plugin-classes.txt" is looked up at the classpath root, with "%20" in its URL
            // path turned back into spaces.
            File fileList = new File("../plugins/plugin-classes.txt");
            if (!fileList.exists()) {
                // fall back to finding the file as a resource
                String leafName = "../plugins/plugin-classes.txt".substring("../plugins/plugin-classes.txt".lastIndexOf("/") + 1);
                URL url = PluginManager.class.getResource("/" + leafName);
                if (url != null) {
                    fileList = new File(url.getFile().replace("%20", " "));
                }
            }
            // If neither location exists, the resulting IOException is caught below and logged at
            // info level, ending the method.
            BufferedReader br = new BufferedReader(new FileReader(fileList));
            String line;
            while ((line = br.readLine()) != null) {
                boolean warningSuppressed = false;
                // Example: "#a.B" is loaded with errors suppressed, "##a.B" is skipped, and "a.B"
                // logs every error except ClassNotFoundException.
                if (line.startsWith("#")) {
                    warningSuppressed = true;
                    line = line.substring(1);
                    if (line.startsWith("#")) {
                        continue;
                    }
                }

                try {
                    String className = line;
                    Class cl = Class.forName(className);
                    // newInstance needs an accessible no-argument constructor; a failure here is
                    // handled like any other error for this line.
                    GeneiousPlugin plugin = (GeneiousPlugin) cl.newInstance();
                    addPlugin(plugin);
                } catch (Exception e) {
                    if (!warningSuppressed && !(e instanceof ClassNotFoundException)) {
                        DebugLog.logError(StringUtilities.formatStackTrace(e));
                    }
                }
            }
        } catch (IOException e) {
            logger.info("Couldn't load plugins for IntelliJ: " + e.toString());
        }

    }

    private static void loadPluginsFromCommandLine() {

        // Every extra class name must instantiate. Any failure aborts with a RuntimeException,
        // unlike the class list, which tolerates failures.
        String[] additionalPluginClassNames = ISeekMain.getExtraPlugins();
        if(additionalPluginClassNames == null){
            return;
        }
        for (String additionalPluginClassName : additionalPluginClassNames) {
            GeneiousPlugin plugin;
            try {
                plugin = (GeneiousPlugin) Class.forName(additionalPluginClassName).newInstance();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            addPlugin(plugin);
        }
    }

    /**
     * Reads the plugin classes from '../plugins/plugin-classes.txt', if it exists.
     *
     * @return a set of the plugin class names, with all comment lines left out, or null in a release build.
     */
    public static Set<String> readPluginClassList() {
        // Every line not starting with "#" is kept, blank lines included. A missing file prints a
        // stack trace and gives an empty set. There is no classpath fallback here.
        if (ApplicationInfo.isReleaseBuild()) {            // not a development build
            return null;
        }

        Set<String> classNames = new HashSet<String>();
        try {
            BufferedReader br = new BufferedReader(new FileReader("../plugins/plugin-classes.txt"));
            String line;
            while ((line = br.readLine()) != null) {
                if (!line.startsWith("#")) {
                    classNames.add(line);
                }
            }
            br.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return classNames;
    }

    public static void startTestPlugins(final Set<String> pluginsToInitialize) {

        // Skips classes whose simple name ends in Test, classes in the test package and names
        // containing TestPayForPlugin. The rest are instantiated when the set is null or lists
        // them, and any reflection failure is rethrown.
        List<String> pluginClassNames = getPluginClassNames();

        List<String> startedPlugins = new ArrayList<String>();
        for (String className : pluginClassNames) {
            try {
                if (getSimpleClassName(className).endsWith("Test") ||
                        className.startsWith("com.nordedex.test.") ||
                        className.contains("TestPayForPlugin")) {
                    assert !ApplicationInfo.isReleaseBuild() || TestGeneious.isRunningTest();
                    continue;
                }
                if (pluginsToInitialize != null && !pluginsToInitialize.contains(className)) {
                    continue;
                }
                startedPlugins.add(className);
                addPlugin((GeneiousPlugin) Class.forName(className).newInstance());
            } catch (InstantiationException e) {
                throw new RuntimeException(e);
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            } catch (ClassNotFoundException e) {
                throw new RuntimeException(e);
            }
        }
        DebugLog.log("Started these plugins: " + StringUtilities.join(", ", startedPlugins));
    }

    public static Object getPluginClass() {
        return PluginManager.class;
    }

    public synchronized static void reloadPlugins() {
        // Disables every enabled plugin with reload, leaving fresh instances. This method does not
        // call startPlugins, so they stay off until something does.
        for (PluginInfo plugin : getAllPlugins()) {
            if (plugin.isTrusted() && plugin.isVisible()) {
                disablePlugin(plugin, true);
            }
        }
    }

    /**
     * Attributes a stack trace to plugins by matching each frame's class name against the recorded
     * package names; registered with ErrorReporter when the class is initialized.
     */
    private static ErrorReporter.CrashPluginResolver crashEmailResolver = new ErrorReporter.CrashPluginResolver() {
        public String getPluginDescription(StackTraceElement[] stackTrace) {
            // Example: frames from the packages of "A 1.0" and "B 2.1" give "A 1.0 or B 2.1", in
            // order of first match. No match gives null.
            LinkedHashSet<String> Description = collectMatches(stackTrace, pluginDescriptions);


            if (Description.size() == 0) {
                return null;
            }

            StringBuilder pluginsNameVersionSignature = new StringBuilder();
            for (String plugin : Description) {
                if (pluginsNameVersionSignature.length() > 0) {
                    pluginsNameVersionSignature.append(" or ");
                }
                pluginsNameVersionSignature.append(plugin);
            }
            return pluginsNameVersionSignature.toString();
        }

        private LinkedHashSet<String> collectMatches(StackTraceElement[] stackTrace, Map<String, String> pluginPackages
        ) {
            LinkedHashSet<String> matches = new LinkedHashSet<String>();

            for (StackTraceElement aStackTrace : stackTrace) {
                String className = aStackTrace.getClassName();

                for (Map.Entry<String, String> e : pluginPackages.entrySet()) {
                    // A prefix match also catches sibling packages: a recorded "x.y" matches a
                    // frame in "x.yz".
                    if (className.startsWith(e.getKey())) {
                        matches.add(e.getValue());
                    }
                }
            }
            return matches;
        }

        public String getCrashEmailAddress(StackTraceElement[] stackTrace) {
            // Here the matches are plugin class names, looked up in loadedPlugins. The first
            // loaded plugin that returns a non-null address wins.
            Set<String> matches = collectMatches(stackTrace, pluginClassNames);
            if (matches.size() == 0) {
                return null;
            }

            for (String className : matches) {
                PluginInfo info = loadedPlugins.get(className);
                if (info != null) {
                    String email = info.getPlugin().getEmailAddressForCrashes();
                    if (email != null) {
                        return email;
                    }
                }
            }
            return null;
        }
    };

    static {
        ErrorReporter.registerResolver(crashEmailResolver);
    }

    /**
     * It has the same name as logger, so Logger.getLogger returns the same logger object.
     */
    private static final Logger pluginLogger = Logger.getLogger(PluginManager.class.getName());

    /**
     * @return List of all class names of non-abstract classes in the class path that are subclasses of GeneiousPlugin
     */
    private static List<String> getPluginClassNames() {
        // Checks each classpath entry: directories are searched for files ending in Plugin.class,
        // and jars are read only when their name starts with the application's package prefix and
        // contains Plugin.
        long time = DebugLog.startTiming();

        String classpath = System.getProperty("java.class.path");
        List<String> directories = Arrays.asList(classpath.split(Pattern.quote(File.pathSeparator)));
        // In tests the test.classpath.dir property and the file URLs of this class's
        // URLClassLoader are searched too.
        if (TestGeneious.isRunningTest()) {
            directories = new ArrayList<String>(directories);

            // when running tests also search the test.classpath.dir directory and the class loader's file URLs
            String testClasspathDirectory = System.getProperty("test.classpath.dir");
            if (testClasspathDirectory != null) {
                directories.add(testClasspathDirectory);
                DebugLog.log("Adding test.classpath.dir to all plugins path. Path=" + testClasspathDirectory);
            }
            ClassLoader classLoader = PluginManager.class.getClassLoader();
            if (classLoader instanceof URLClassLoader) {
                for (URL url : ((URLClassLoader) classLoader).getURLs()) {
                    if (url.toString().startsWith("file:/")) {
                        // Only the "file:/" prefix is removed, so "file:/C:/x" becomes "C:/x".
                        directories.add(url.toString().substring("file:/".length()));
                    }
                }
            }
        }

        List<String> classNames = new ArrayList<String>();
        List<String> searched = new ArrayList<String>();

        for (String directory : directories) {
            File dir = new File(directory);
            List<String> names = new ArrayList<String>();

            if (dir.isDirectory()) {
                List<File> plugins = EdtUtilities.findFiles(dir, false, new FilenameFilter() {
                    public boolean accept(File dir, String name) {
                        return name.endsWith("Plugin.class");
                    }
                });
                if (plugins.size() > 0) {
                    searched.add(directory);
                }
                for (File plugin : plugins) {
                    // Keeps the path relative to the directory. Example: directory /c with file
                    // /c/a/BPlugin.class gives "/a/BPlugin.class", which becomes "a.BPlugin"
                    // below.
                    names.add(plugin.getAbsolutePath().substring(dir.getAbsolutePath().length()));
                }
            } else if (dir.getPath().endsWith(".jar") && (dir.getName().startsWith("com.nordedex") & dir.getName().contains("Plugin"))) {
                searched.add(directory);
                try {
                    List<String> entries = EdtUtilities.listJarEntries(dir);

                    for (String resourceName : entries) {
                        if (resourceName.startsWith("com/nordedex") && resourceName.endsWith("Plugin.class")) {
                            names.add(resourceName);
                        }
                    }
                } catch (IOException e) {
                    DebugLog.log("IOException reading " + dir.getAbsolutePath() + ": " + e.getMessage());
                }
            }

            for (String fileName : names) {
                if (fileName.endsWith(".class")) {
                    fileName = fileName.substring(0, fileName.length() - ".class".length());
                }

                String className = fileName.replace('/', '.').replace('\\', '.');
                if (className.startsWith(".")) {
                    className = className.substring(1);
                }

                Class cl;

                try {
                    // A candidate that cannot be loaded aborts the whole scan. Class.forName also
                    // runs each candidate's static initialization.
                    cl = Class.forName(className);
                } catch (ClassNotFoundException e) {
                    throw new RuntimeException(e);
                }

                // Keeps only concrete classes assignable to the plugin base type; abstract helpers
                // named ...Plugin are dropped.
                if (((cl.getModifiers() & Modifier.ABSTRACT) == 0) &&
                        GeneiousPlugin.class.isAssignableFrom(cl)) {
                    classNames.add(className);
                }
            }
        }

        DebugLog.logIfSlow(time, 0, "scanning for plugins");
        pluginLogger.info("Loading all plugins from path: " + StringUtilities.join(", ", searched));
        pluginLogger.info("Loading all plugins found these plugins: " + StringUtilities.join(", ", classNames));

        return classNames;
    }

    private static String getSimpleClassName(String plugin) {
        // Example: "a.b.FooTest$1" has its last dot at 3 and "$" at 11, giving "FooTest". Without
        // "$" the name runs to the end.
        int dollarPos = plugin.indexOf("$");
        if (dollarPos == -1) {
            dollarPos = plugin.length();
        }
        return plugin.substring(plugin.lastIndexOf(".") + 1, dollarPos);
    }

    /**
     * Assemblers of enabled plugins in enable order; enablePlugin appends and disablePlugin
     * removes.
     */
    private static List<Assembler> assemblers = new ArrayList<Assembler>();

    /**
     * @return List<Assembler> in the order they were added in the PluginManager. Returned list is a new object, not a reference
     */
    public static List<Assembler> getAssemblers2() {
        return new ArrayList<Assembler>(assemblers);
    }

    /**
     * Finds the plugin that provided the specified DocumentOperation
     * @param operation The operation to find the plugin for
     * @return The plugin with a DocumentOperation matching the given operation's unique ID
     */
    public static synchronized GeneiousPlugin getPluginForOperation(DocumentOperation operation) {
        // Compares unique IDs rather than object identity, so an equal operation from another
        // source is still attributed. The search includes operations expanded from alignment
        // operations, and only enabled plugins are searched.
        for (Map.Entry<GeneiousPlugin, PluginComponents> entry : pluginComponents.entrySet()) {
            for (DocumentOperation pluginOperation : entry.getValue().operations) {
                if (operation.getUniqueId().equals(pluginOperation.getUniqueId())) {
                    return entry.getKey();
                }
            }
        }
        return null;
    }

    /**
     * @param assembler The Assembler to get plugin for
     * @return The plugin for the assembler.  Null if not found
     */
    public static synchronized GeneiousPlugin getPluginForAssembler(Assembler assembler) {
        // Same search as for operations, over each enabled plugin's assemblers by unique ID; null
        // when nothing matches.
        for (Map.Entry<GeneiousPlugin, PluginComponents> entry : pluginComponents.entrySet()) {
            for (Assembler pluginAssembler : entry.getValue().assemblers) {
                if (assembler.getUniqueId().equals(pluginAssembler.getUniqueId())) {
                    return entry.getKey();
                }
            }
        }
        return null;
    }

    /**
     * @param generator The SequenceAnnotationGenerator to get plugin for
     * @return The plugin for the generator.  Null if not found
     */
    public static synchronized GeneiousPlugin getPluginForGenerator(SequenceAnnotationGenerator generator) {
        // Same search over each enabled plugin's annotation generators by unique ID; null when
        // nothing matches.
        for (Map.Entry<GeneiousPlugin, PluginComponents> entry : pluginComponents.entrySet()) {
            for (SequenceAnnotationGenerator annotationGenerator : entry.getValue().annotationGenerators) {
                if (generator.getUniqueId().equals(annotationGenerator.getUniqueId())) {
                    return entry.getKey();
                }
            }
        }
        return null;
    }
}
