/*
 * Keeps a registry of plugin objects keyed by class name. It turns each enabled plugin on by
 * collecting what the plugin supplies (services, operations, importers, exporters, viewers,
 * document types, preferences) and registering each item with its manager, and turns a plugin off
 * by unregistering that same set. Plugins enter the registry through addPlugin, from built-ins,
 * plugin files read by PluginLoader, a class list file, or a classpath scan. loadAllPlugins fills
 * the registry and sets startRequested, and from then on startPlugins matches each plugin's stored
 * enabled flag against its active state. Shared state is guarded by the PluginManager class
 * monitor (the synchronized static methods) and by the pluginsByClassName monitor. Uninstalling
 * drops every reference to a plugin and then polls the garbage collector until the plugin's class
 * loader is gone or the attempts run out.
 */
package com.nordedex.iseek.plugin;

import com.nordedex.core.documents.BinningFields;
import com.nordedex.core.documents.DocumentSerializer;
import com.nordedex.core.services.Service;
import com.nordedex.core.services.ServiceManager;
import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.common.Program;
import com.nordedex.geneious.common.documents.DocumentTypeManager;
import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.geneious.publicapi.plugin.DocumentAction;
import com.nordedex.geneious.publicapi.plugin.DocumentFileExporter;
import com.nordedex.geneious.publicapi.plugin.DocumentFileExporterAndExternalViewer;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentType;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;
import com.nordedex.geneious.publicapi.plugin.GeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.GeneiousPreferences;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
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
import com.nordedex.iseek.application.ServiceInitialiser;
import com.nordedex.iseek.doctable.DocumentViewers;
import com.nordedex.iseek.standard.agents.AgentPlugin;
import com.nordedex.iseek.standard.agents.AgentStore;
import com.nordedex.iseek.standard.preferences.GeneiousPreferencePane;
import com.nordedex.iseek.standard.preferences.PreferencesManager;
import com.nordedex.plugins.documentSourceViewer.DocumentSourceViewerPlugin;
import com.nordedex.plugins.documentSourceViewer.DocumentSourceViewerSummaryPlugin;
import com.nordedex.utilities.DataDirectory;
import com.nordedex.utilities.FilePreferences;
import com.nordedex.utilities.FileUtils;
import com.nordedex.utilities.Utils;
import com.nordedex.utilities.VersionNumberUtilities;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Modifier;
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
import java.util.logging.Logger;
import java.util.prefs.Preferences;
import java.util.regex.Pattern;

import javax.swing.SwingUtilities;

import org.virion.jam.util.SimpleListener;
import org.virion.jam.util.SimpleListenerManager;

import unnamed.PluginChangeNotifier;

/**
 * Every member except listenerManager is static, so the synchronized static methods all lock
 * PluginManager.class, the same object getLockObject hands out.
 */
public class PluginManager {

    private static final Logger logger = Logger.getLogger("com.nordedex.iseek.plugin.PluginManager");

    /**
     * Stores one boolean per plugin class name, keyed by the fully qualified name; isEnabled reads
     * it and startPlugins and setPluginEnabled write it.
     */
    private static final Preferences preferences = FilePreferences.userNodeForPackage(PluginManager.class);
    /**
     * Read only in loadAllPluginsFromClasspath, where a false value lets loadIntelliJPlugins run
     * when no override list is set and no test is running.
     */
    private static boolean intelliJLoaded  = false;

    /**
     * Consulted by isDefaultEnabled only, so a class listed here can still be turned on by a
     * stored preference.
     */
    private static final Set<String> disabledByDefault = new HashSet<String>(Arrays.asList(
            "com.nordedex.plugins.ChromatogramViewer.ChromatogramViewerPlugin",
            "com.nordedex.plugins.fastaViewer.FastaViewerPlugin",
            "com.nordedex.plugins.sequenceTextViewer.SequenceTextViewerPlugin"
    ));

    /**
     * When non-null, loadAllPluginsFromClasspath registers exactly these class names and skips
     * both the test classpath scan and loadIntelliJPlugins.
     */
    private static String[] overridePluginClasses = null;

    /**
     * Supplies the value used when no preference is stored for the class. The two document source
     * viewers default to on only outside a distribution, listed classes default to off, and every
     * other class defaults to on; for example the fasta viewer class gives false.
     */
    private static boolean isDefaultEnabled(String className) {
        if(className.equals("com.nordedex.plugins.documentSourceViewer.DocumentSourceViewerPlugin")) {
            return !Program.isRunningFromADistribution();
        } else if(className.equals("com.nordedex.plugins.documentSourceViewer.DocumentSourceViewerSummaryPlugin")) {
            return !Program.isRunningFromADistribution();
        } else if(disabledByDefault.contains(className)) {
            return false;
        }
        return true;
    }

    /**
     * A stored preference always wins, and the default applies only when the key is absent. It is
     * read afresh on each call, so a changed preference takes effect the next time startPlugins or
     * getUserVisiblePlugins runs.
     */
    protected static boolean isEnabled(String className) {
        return preferences.getBoolean(className, isDefaultEnabled(className));
    }

    /**
     * Call this before starting any plugins, as these plugins may depend on things setup here
     */
    public static void registerBuiltIns() {
        // The assertion fails on the Swing event dispatch thread, so startup code must call this
        // from a worker thread.
        Utils.assertIsNotDispatchThread();


        // This only adds the plugin to the registry; it becomes active when startPlugins later
        // calls enablePlugin for it.
        PluginManager.addPlugin(new AgentPlugin());

        // These factories are registered directly and are not part of any PluginComponents record,
        // so disablePlugin does not unregister them.
        DocumentViewerManager.registerFactory(new SummaryDocumentViewerFactory());
        DocumentViewerManager.registerFactory(new DummyDocumentViewerFactory());
        DocumentViewerManager.registerFactory(new DocumentFromFutureVersionViewerFactory());

        addPlugin(new DocumentSourceViewerPlugin());
        addPlugin(new DocumentSourceViewerSummaryPlugin());

        // Added straight to PreferencesManager, outside any plugin, so these preferences stay for
        // the whole run.
        PreferencesManager.addPluginPreferences(BinningFields.getBinningPreferences());
    }

    /**
     * Makes registerFileHandlers run its registrations only once per process; the flag is not
     * guarded by a lock.
     */
    private static boolean fileHandlersRegistered = false;

    public static void registerFileHandlers() {
        if(fileHandlersRegistered) {
            return;
        }

        // Set before registering, so a second call returns at once even if a registration below
        // throws.
        fileHandlersRegistered = true;

        // Two importers are registered, one built with true and one with false.
        FileImporterManager.registerImporter(new GeneiousFileImporter(true));
        FileImporterManager.registerImporter(new GeneiousFileImporter(false));
        // One exporter is built with -1 and one more for each supported compression index; with
        // two compressions that gives exporters for -1, 0 and 1, three in all.
        FileExportManager.registerExporter(new GeneiousFileExporter(-1));
        for (int i = 0; i < FileUtils.geneiousSupportedCompressions.length; i++) {
            FileExportManager.registerExporter(new GeneiousFileExporter(i));
        }
    }

    /**
     * Maps a plugin's package name to "name version" text, such as "a.b.foo" to "Foo 1.2".
     * stackAnalyser uses it to name the plugins seen in a crash stack.
     */
    private static Map<String, String> packageNames = new HashMap<String, String>();
    /**
     * Maps a plugin's package name to its class name, so the crash analyser can find the installed
     * plugin for a stack frame. Both maps are written for every plugin that passes the checks in
     * addPlugin, even a duplicate, and a later plugin in the same package overwrites the earlier
     * entry.
     */
    private static Map<String,String> packageClassNames = new HashMap<String, String>();

    /**
     * Adds a plug-in that has been created outside of the plugin loading.
     *
     * @param plugin plugin to add
     * @return true if added, false if there was already a GeneiousPlugin of the same class already loaded.
     */
    public static synchronized boolean addPlugin(final GeneiousPlugin plugin) {

        // The method already holds the class monitor, but getPlugin and getAllPlugins lock only
        // the map, so the map lock is also needed to keep them consistent with this update.
        synchronized(pluginsByClassName) {
            final String className = plugin.getClass().getName();

            // Any exception here, including the null checks below, stops the plugin from being
            // registered. The error is shown later and the method returns false.
            try {
                if(plugin.getName() == null) {
                    throw new NullPointerException("GeneiousPlugin cannot return null from getName()");
                }
                if(plugin.getDescription() == null) {
                    throw new NullPointerException("GeneiousPlugin cannot return null from getDescription()");
                }
                if(plugin.getVersion() == null) {
                    throw new NullPointerException("GeneiousPlugin cannot return null from getVersion()");
                }
                if(plugin.getAuthors() == null) {
                    throw new NullPointerException("GeneiousPlugin cannot return null from getAuthors()");
                }
                // For a plugin named "Foo" at version "1.2" in package a.b.foo, packageNames gets
                // "a.b.foo" → "Foo 1.2".
                String packageName = plugin.getClass().getPackage().getName();
                String name = plugin.getName() + " " + plugin.getVersion();
                packageNames.put(packageName, name);
                packageClassNames.put(packageName, plugin.getClass().getName());
            }catch (final Exception e) {
                // addPlugin may run on a worker thread, so the error dialog is queued for the
                // Swing thread and the method returns false without waiting for it.
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        ErrorUtilities.displayExceptionMessage("Failed to initialise plugin " + className, e);
                    }
                });
                return false;
            }

            // The first instance registered for a class name wins; a second instance returns false
            // and leaves the existing InstalledPlugin untouched.
            boolean isAdded = pluginsByClassName.get(className) == null;
            if(isAdded) {
                // A new handle starts inactive; only startPlugins enables it.
                final InstalledPlugin p = new InstalledPlugin(plugin);
                pluginsByClassName.put(className, p);
            }
            return isAdded;
        }
    }

    /**
     * Instantiates the plugin through PluginLoader only when no entry exists for the class name,
     * and returns true in that case. It returns false when an entry already exists, with no
     * instance created.
     */
    private static synchronized boolean loadPluginClass(ClassLoader pluginClassLoader, String pluginClassName) {
        synchronized(pluginsByClassName) {
            if(!pluginsByClassName.containsKey(pluginClassName)) {
                GeneiousPlugin newPlugin = PluginLoader.createPlugin(pluginClassLoader, pluginClassName);
                addPlugin(newPlugin);
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * A record of exactly what a plugin returned when it was enabled. disablePlugin unregisters
     * these stored objects rather than asking the plugin again, so the same instances that were
     * registered are the ones removed.
     */
    static class PluginComponents {

        GeneiousService[] services;
        DocumentOperation [] operations;
        DocumentFileImporter[] fileImporters;
        DocumentFileExporter[] fileExporters;
        DocumentViewerFactory[] viewerFactories;
        DocumentAction[] documentActions;
        SequenceAnnotationGenerator[] annotationGenerators;
        GeneiousPreferences preferences;
        List<PluginPreferences> pluginPreferences;
        DocumentType[] documentTypes;
        SequenceGraphFactory[] graphFactories;
        TreeViewerExtension.Factory[] treeExtensionFactories;
        /**
         * Kept so disablePlugin can remove the very listener instance that enablePlugin added.
         */
        SimpleListener changeListener;
    }

    /**
     * Has an entry only for a plugin whose enablePlugin got past all the null checks;
     * disablePlugin removes it. It is accessed from the synchronized enable and disable methods.
     */
    static Map<GeneiousPlugin, PluginComponents> pluginComponents = new HashMap<GeneiousPlugin, PluginComponents>();

    private static InstalledPlugin getPlugin(String className) {
        synchronized(pluginsByClassName) {
            return pluginsByClassName.get(className);
        }
    }

    /**
     * Returns a copy, so callers can loop over it and call enablePlugin or disablePlugin, which
     * may change the map, without holding the map lock.
     */
    private static List<InstalledPlugin> getAllPlugins() {
        synchronized (pluginsByClassName) {
            return new ArrayList<InstalledPlugin>(pluginsByClassName.values());
        }
    }

    /**
     * The active flag is set before initialising, so a repeated or re-entrant call returns at
     * once. If initialisation or a getter throws outside a test run, the handle stays marked
     * active with no components recorded. A later disablePlugin then clears the flag, logs a
     * warning and returns.
     */
    private static synchronized void enablePlugin(final InstalledPlugin localPluginHandle) {
        final GeneiousPlugin plugin = localPluginHandle.getPlugin();
        if(localPluginHandle.isActive()) return;
        localPluginHandle.setActive(true);

        final String className = plugin.getClass().getName();

        // Plugins loaded from a file get that file. Plugins added directly, such as the built-ins,
        // have none and get a File with a fixed relative name instead.
        File dataFolder = localPluginHandle.getPluginFile() != null ? localPluginHandle.getPluginFile() : new File("StandardPluginsDataFolderNotForDistribution");
        PluginComponents components = new PluginComponents();
        try {
            long start = Logs.start();
            // initialize receives the per-class data folder from getPluginDataFolder first and the
            // plugin file second.
            plugin.initialize(getPluginDataFolder(className), dataFolder);
            logger.fine("enable plugin " + plugin.getName());
            ISeekMain.fireStatusChange(Program.nameAndVersion() + ". Enabling plugin: " + plugin.getName());


            // When the plugin reports a change, the current handle is looked up again by class
            // name. If that handle is active and enabled, it is disabled without reload and then
            // re-enabled, so every component is collected afresh. This runs on whatever thread the
            // plugin fires from, and the synchronized enable and disable methods serialise the
            // work.
            components.changeListener = new SimpleListener() {
                public void objectChanged() {
                    final InstalledPlugin changedPlugin = getPlugin(className);
                    if(changedPlugin != null && changedPlugin.isActive() && changedPlugin.isEnabled()) {
                        disablePlugin(changedPlugin, false);
                        enablePlugin(changedPlugin);

                    }
                }
            };
            plugin.addPluginChangedListener(components.changeListener);

            // Each step below is timed with Logs.start and Logs.duration, with a threshold of 500
            // for initialize and 1000 for each getter.
            Logs.duration(start, 500, "initialising plug-in " +  className + ". This should be almost instant. The plugin should only load classes and store the parameters for use later.");

            start = Logs.start();
            // The result is discarded here; getIcons is called again when the preferences are
            // registered.
            plugin.getIcons();
            Logs.duration(start, 1000, "calling getIcons() on " +  className + ". This should be quick. The plugin should only load classes and nothing else.");

            start = Logs.start();
            components.services = plugin.getServices();
            Logs.duration(start, 1000, "calling getServices() on " +  className + ". This should be quick. The plugin should only load classes and nothing else.");


            start = Logs.start();
            components.operations = plugin.getDocumentOperations();
            Logs.duration(start, 1000, "calling getDocumentOperations() on " +  className + ". This should be quick. The plugin should only load classes and nothing else.");

            start = Logs.start();
            components.fileImporters = plugin.getDocumentFileImporters();
            Logs.duration(start, 1000, "calling getDocumentFileImporters() on " +  className + ". This should be quick. The plugin should only load classes and nothing else.");

            start = Logs.start();
            components.fileExporters = plugin.getDocumentFileExporters();
            Logs.duration(start, 1000, "calling getDocumentFileExporters() on " +  className + ". This should be quick. The plugin should only load classes and nothing else.");


            start = Logs.start();
            components.viewerFactories = plugin.getDocumentViewerFactories();
            Logs.duration(start, 1000, "calling getDocumentViewerFactories() on " +  className + ". This should be quick. The plugin should only load classes and nothing else.");


            start = Logs.start();
            components.documentActions = plugin.getDocumentActions();
            Logs.duration(start, 1000, "calling getDocumentActions() on " +  className + ". This should be quick. The plugin should only load classes and nothing else.");

            start = Logs.start();
            components.annotationGenerators = plugin.getSequenceAnnotationGenerators();
            Logs.duration(start, 1000, "calling getSequenceAnnotationGenerators() on " + className + ". This should be quick. The plugin should only load classes and nothing else.");

            start = Logs.start();
            components.preferences = plugin.getPreferences();
            Logs.duration(start, 1000, "calling getPreferences() on " + className + ". This should be quick. The plugin should only load classes and nothing else.");

            start = Logs.start();
            components.pluginPreferences = plugin.getPluginPreferences();
            Logs.duration(start, 1000, "calling getPluginPreferences() on " + className + ". This should be quick. The plugin should only load classes and nothing else.");

            start = Logs.start();
            components.documentTypes = plugin.getDocumentTypes();
            Logs.duration(start, 1000, "calling getDocumentTypes() on " + className + ". This should be quick. The plugin should only load classes and nothing else.");

            start = Logs.start();
            components.graphFactories = plugin.getSequenceGraphFactories();
            Logs.duration(start, 1000, "calling getSequenceGraphFactories() on " + className + ". This should be quick. The plugin should only load classes and nothing else.");

            start = Logs.start();
            components.treeExtensionFactories = plugin.getTreeViewerExtensionFactories();
            Logs.duration(start, 1000, "calling getTreeViewerExtensionFactories() on " + className + ". This should be quick. The plugin should only load classes and nothing else.");


            // The null checks run only after all getters, and only the first null found is
            // reported; the NullPointerException is caught below, so nothing from this plugin gets
            // registered.
            if(components.graphFactories == null) {
                throw new NullPointerException("GeneiousPlugin.sequenceGraphFactories cannot return null");
            }
            if(components.treeExtensionFactories == null) {
                throw new NullPointerException("GeneiousPlugin.treeViewerExtensionFactories cannot return null");
            } else if (components.documentTypes == null) {
                throw new NullPointerException("GeneiousPlugin.getDocumentTypes cannot return null");
            } else if (components.operations == null) {
                throw new NullPointerException("GeneiousPlugin.getOperations() cannot return null");
            } else if (components.annotationGenerators == null) {
                throw new NullPointerException("GeneiousPlugin.sequenceAnnotationGenerators() cannot return null");
            } else if (components.documentActions == null) {
                throw new NullPointerException("GeneiousPlugin.getDocumentActions() cannot return null");
            } else if (components.fileImporters == null) {
                throw new NullPointerException("GeneiousPlugin.getFileImporters() cannot return null");
            } else if (components.fileExporters == null) {
                throw new NullPointerException("GeneiousPlugin.getFileExporters() cannot return null");
            } else if (components.viewerFactories == null) {
                throw new NullPointerException("GeneiousPlugin.getViewerFactories() cannot return null");
            }
        // A plugin that fails to initialise is reported instead of aborting startup.
        } catch(RuntimeException e) {
            // Under tests the failure is rethrown so the test fails; otherwise the error is shown
            // and the plugin is left without registered components.
            if(TestGeneious.isRunningTest()) {
                throw e;
            }
            ErrorUtilities.displayExceptionMessage("Failed to initialise plugin " + className, e);
            return;
        }


        // Stored before anything is registered, so disablePlugin can find what to undo even if a
        // later registration step throws.
        pluginComponents.put(plugin, components);

        // Registration order is: operations, annotation generators, graph factories, tree viewer
        // extensions, actions, importers, exporters, viewer factories, document types,
        // preferences, and services last.
        for (DocumentOperation operation : components.operations) {
            OperationManager.registerOperation(operation);
        }
        for (SequenceAnnotationGenerator generator : components.annotationGenerators) {
            SequenceAnnotationGeneratorManager.registerGenerator(generator);
        }

        for(SequenceGraphFactory factory : components.graphFactories) {
            SequenceGraphFactoryManager.registerFactory(factory);
        }
        for(TreeViewerExtension.Factory factory : components.treeExtensionFactories) {
            TreeViewerExtensionFactoryManager.registerFactory(factory);
        }
        for (DocumentAction documentAction : components.documentActions) {
            OperationManager.registerAction(documentAction);
        }

        for (DocumentFileImporter factory : components.fileImporters) {
            FileImporterManager.registerImporter(factory);
        }
        for (DocumentFileExporter factory : components.fileExporters) {
            // An exporter that also acts as an external viewer is registered with DocumentViewers
            // as well as with FileExportManager.
            if(factory instanceof DocumentFileExporterAndExternalViewer) {
                DocumentViewers.registerViewer((DocumentFileExporterAndExternalViewer)factory);
            }
            FileExportManager.registerExporter(factory);
        }
        for (DocumentViewerFactory factory : components.viewerFactories) {
            DocumentViewerManager.registerFactory(factory);
        }
        for (DocumentType dt : components.documentTypes) {
            DocumentTypeManager.add(dt);
        }
        // The plugin's preferences are registered with the preference pane under the class name,
        // and with PreferencesManager under the plugin name, the class name and the icons.
        GeneiousPreferencePane.registerPreferences(components.preferences, className);
        PreferencesManager.addPreferences(plugin.getName(), className, components.preferences, plugin.getIcons());

        for(PluginPreferences pluginPreferences : components.pluginPreferences) {
            PreferencesManager.addPluginPreferences(pluginPreferences);
        }

        logger.fine("enable plugin.2 " + plugin.getName());
        // The finally block only writes the trace log. An exception from a service still
        // propagates out of enablePlugin, after the components above were stored and registered.
        try {
            // For each service, its preferences are registered under the service class name before
            // the service is added to the service set, and are then listed in PreferencesManager
            // under the service name.
            for (GeneiousService service : components.services) {
                GeneiousPreferences servicePreferences = service.getPreferences();
                GeneiousPreferencePane.registerPreferences(servicePreferences, service.getClass().getName());
                logger.fine("enable plugin.2a " + plugin.getName());
                ServiceInitialiser.getISeekServices().addService(service);
                logger.fine("enable plugin.2b " + plugin.getName());

                PreferencesManager.addPreferences(service.getName(), service.getClass().getName(), servicePreferences, service.getIcons());
            }
        } finally {
            logger.fine("enable plugin.3 " + plugin.getName());
        }
        logger.fine("enable plugin.4 " + plugin.getName());

    }

    /**
     * Returns the folder named by the full class name in the user data directory. The local
     * database plugin is the one exception: it uses ".localDatabase", and an older "local" folder
     * is renamed to that name when only the old one exists. Whenever "local" still exists after
     * that step, it is returned with a warning.
     */
    private static File getPluginDataFolder(String className) {
        if(className.equals("com.nordedex.plugins.local.LocalDatabasePlugin")) {
            File legacyLocalDatabase = DataDirectory.getFileInUserDataDirectory("local");
            File localDatabase = DataDirectory.getFileInUserDataDirectory(".localDatabase");

            if(legacyLocalDatabase.exists() && !localDatabase.exists()) {
                legacyLocalDatabase.renameTo(localDatabase);
            }

            if(legacyLocalDatabase.exists()) {
                Logs.warning("Failed to rename " + legacyLocalDatabase + " to " + localDatabase);
                return legacyLocalDatabase;
            }

            // The mkdirs result is ignored; the folder is returned whether or not creation
            // succeeded.
            if(!localDatabase.exists()) {
                //noinspection ResultOfMethodCallIgnored
                localDatabase.mkdirs();
            }

            // On Windows the folder is hidden by running attrib +h on its canonical path. The
            // process is started but not waited for, so an I/O failure is only logged and the
            // folder is still returned.
            if(SystemUtilities.isWindows() && !localDatabase.isHidden()) {
                Logs.temp("Setting hidden attribute on folder " + localDatabase);
                try {
                    Runtime.getRuntime().exec(new String[] {"attrib", "+h", localDatabase.getCanonicalPath()});
                } catch (IOException e) {
                    Logs.warning("Can't set data folder as hidden");
                    e.printStackTrace();
                }
            }
            return localDatabase;
        }
        // For example the class a.b.FooPlugin gets the folder "a.b.FooPlugin" in the user data
        // directory; isMarkedForDeletion checks this same path.
        return DataDirectory.getFileInUserDataDirectory(className);
    }

    /**
     * Undoes enablePlugin from the stored PluginComponents. The active flag is cleared first, so a
     * second call is a no-op. With reload true, the handle gets a new instance of the same class
     * from the old instance's class loader, ready to be enabled later with fresh state.
     * startPlugins and disableDeletedPlugins pass true; the change listener and uninstallPlugin
     * pass false.
     */
    private static synchronized void disablePlugin(InstalledPlugin localPluginHandle, boolean reload) {
        if(!localPluginHandle.isActive()) {
            return;
        }
        localPluginHandle.setActive(false);

        final GeneiousPlugin plugin = localPluginHandle.getPlugin();
        logger.fine("disable plugin =" + plugin.getName());
        // The entry is removed before the null check, so the record is gone even when the warning
        // path returns early.
        PluginComponents components = pluginComponents.get(plugin);
        pluginComponents.remove(plugin);

        // This happens when enablePlugin failed during initialisation and so stored no components.
        if(components == null) {
            logger.warning("trying to disable plugin that hasn't been enabled " + plugin.getName());
            return;
        }

        // Removed before teardown, so a change event fired while the components are being
        // unregistered does not re-enable the plugin.
        plugin.removePluginChangedListener(components.changeListener);

        for (DocumentOperation op : components.operations) {
            OperationManager.unregisterOperation(op, true);
        }

        for (SequenceGraphFactory op : components.graphFactories) {
            SequenceGraphFactoryManager.unregisterFactory(op);
        }
        for (TreeViewerExtension.Factory op : components.treeExtensionFactories) {
            TreeViewerExtensionFactoryManager.unregisterFactory(op);
        }

        for (DocumentAction documentAction : components.documentActions) {
            OperationManager.unregisterAction(documentAction);
        }

        for (SequenceAnnotationGenerator generator : components.annotationGenerators) {
            SequenceAnnotationGeneratorManager.unregisterGenerator(generator);
        }

        for (DocumentFileImporter factory : components.fileImporters) {
            FileImporterManager.unregisterImporter(factory);
        }
        for (DocumentFileExporter factory : components.fileExporters) {
            FileExportManager.unregisterExporter(factory);
        }
        for (DocumentViewerFactory factory : components.viewerFactories) {
            DocumentViewerManager.unregisterFactory(factory);
        }

        PreferencesManager.removePreferences(plugin.getName(), plugin.getClass().getName(), components.preferences, plugin.getIcons());
        for(PluginPreferences pp : components.pluginPreferences) {
            PreferencesManager.removePluginPreferences(pp);
        }

        // A running Service registered in ServiceManager under the same unique ID is shut down in
        // preference to the plugin's own service object; only when none is found is the plugin
        // object itself shut down.
        for (GeneiousService gS : components.services) {
            Service service = ServiceManager.findService(gS.getUniqueID());
            if (service != null) {
                service.shutdown();
            }
            else {
                gS.shutdown();
            }
            ServiceInitialiser.getISeekServices().removeService(gS);

            PreferencesManager.removePreferences(gS.getName(), gS.getClass().getName(), gS.getPreferences(), gS.getIcons());

        }
        // The new instance replaces the old one in the same handle, so the handle keeps its plugin
        // file and registry entry but is left inactive.
        if(reload) {
            localPluginHandle.setPlugin(PluginLoader.createPlugin(localPluginHandle.getPlugin().getClass().getClassLoader(), localPluginHandle.getClassName()));
        }
    }

    /**
     * Must run off the event dispatch thread. The registry is filled first and only then is
     * startRequested set, so no earlier call to startPlugins can start a half-filled registry.
     */
    public static void loadAllPlugins() {
        Utils.assertIsNotDispatchThread();

        loadAllPluginsFromClasspath();
        //from now on, installPlugin will call startPlugins() asynchronously whenever a plugin is installed
        startRequested = true;
        startPlugins();
    }

    /**
     * Returns at once when the effective state already matches. Otherwise the preference is stored
     * and startPlugins runs on the calling thread, which that method requires not be the event
     * dispatch thread.
     */
    public static void setPluginEnabled(String pluginClassName, boolean enabled) {
        if(isEnabled(pluginClassName) == enabled) {
            return;
        }
        preferences.putBoolean(pluginClassName, enabled);
        startPlugins();
    }

    /**
     * Besides filtering, this copies the current preference into each handle's enabled flag. If
     * any flag changed, it starts plugins in the background. The sync runs before the name
     * filters, so hidden plugins are synced too; handles with no instance or marked uninstalled
     * are skipped entirely.
     */
    public static synchronized Collection<InstalledPlugin> getUserVisiblePlugins() {
        List<InstalledPlugin> allAvailablePlugins = new ArrayList<InstalledPlugin>();
        boolean needsReload = false;
        for (final InstalledPlugin localPlugin : getAllPlugins()) {
            if (localPlugin.getPlugin() == null) {
                continue;
            }
            if(localPlugin.isUninstalled()) {
                continue;
            }
            final boolean pluginEnabledNow = isEnabled(localPlugin.getClassName());
            if (pluginEnabledNow != localPlugin.isEnabled()) {
                localPlugin.setEnabled(pluginEnabledNow);
                needsReload = true;
            }

            // These checks use contains on the class name, so any class whose name includes one of
            // these strings is hidden from the list.
            if (localPlugin.getPlugin().getClass().getName().contains("com.nordedex.plugins.local.LocalDatabasePlugin")) {
                continue;
            }
            if (localPlugin.getPlugin() instanceof AgentPlugin) {
                continue;
            }
            if (localPlugin.getPlugin().getClass().getName().contains("com.nordedex.plugins.sequenceSearch.SequenceSearchPlugin")) {
                continue;
            }
            if (localPlugin.getPlugin().getClass().getName().contains("com.nordedex.plugins.teaching.TutorialPlugin")) {
                continue;
            }
            allAvailablePlugins.add(localPlugin);
        }
        if (needsReload) {
            startPluginsAsync();
        }
        return allAvailablePlugins;
    }

    /**
     * Pending plugins are added without filtering, so they appear even though they are not in the
     * registry and never started.
     */
    public static List<InstalledPlugin> getInstalledPlugins() {
        List<InstalledPlugin> installedHandles = new ArrayList<InstalledPlugin>();
        for (InstalledPlugin localPluginHandle : getUserVisiblePlugins()) {
            if (localPluginHandle.isUserInstalled()) {
                installedHandles.add(localPluginHandle);
            }
        }
        for (InstalledPlugin localPluginHandle : pendingPlugins) {
            installedHandles.add(localPluginHandle);
        }
        return installedHandles;
    }


    /**
     * startPlugins asserts it is not on the event dispatch thread, so a call from that thread
     * starts a new thread; any other thread runs startPlugins directly and waits for it.
     */
    private static void startPluginsAsync() {
        if(SwingUtilities.isEventDispatchThread()) {
            new Thread("start newly available plugin(s)") {
                public void run() {
                    startPlugins();
                }
            }.start();
        }
        else {
            startPlugins();
        }
    }

    /*
     *
     * Internals
     *
     */

    private static final Map<String, InstalledPlugin> pluginsByClassName = new LinkedHashMap<String, InstalledPlugin>();

    /**
     * Set once by loadAllPlugins. Until then startPlugins does nothing, so installPlugin and
     * setPluginEnabled only register and store state.
     */
    private static boolean startRequested = false;

    /**
     * Reports that a start was requested, not that every plugin finished enabling.
     */
    public static boolean isStarted() {
        return startRequested;
    }

    /**
     * For each plugin, reads the enabled preference, stores it back into the handle and the
     * preference node, then enables it or disables it with reload to match. Entries are visited in
     * registry order within each load phase. A run finds nothing to do for plugins that already
     * match, so it can be called repeatedly.
     */
    public static synchronized void startPlugins() {
        if(!startRequested) {
            return;
        }

        Utils.assertIsNotDispatchThread();

        logger.fine("startPlugins ()");

        boolean foundLocalDatabase = false;

        boolean localPluginChanged = false;

        List<InstalledPlugin> allPlugins = getAllPlugins();

        // Phase 1 runs before phase 0; for example a phase-1 plugin registered last is still
        // enabled before every phase-0 plugin.
        for(int phase = 1; phase >= 0; phase--) {
            for (InstalledPlugin localPlugin : allPlugins) {
                assert(localPlugin.getLoadPhase() >= 0);
                assert(localPlugin.getLoadPhase() <= 1);
                // This check runs before the phase and null-instance filters, so the local
                // database counts as found even when its handle has no instance.
                if(localPlugin.getClassName().equals("com.nordedex.plugins.local.LocalDatabasePlugin")) {
                    foundLocalDatabase = true;
                }
                if (localPlugin.getLoadPhase() != phase) {
                    continue;
                }
                if(localPlugin.getPlugin() == null) {
                    continue;
                }
                boolean isEnabled = isEnabled(localPlugin.getClassName());
                localPlugin.setEnabled(isEnabled);
                // Writing the value back stores the default, so later changes to isDefaultEnabled
                // do not affect a plugin that has already started once.
                preferences.putBoolean(localPlugin.getClassName(), localPlugin.isEnabled());

                if (localPlugin.isEnabled() && !localPlugin.isActive()) {
                    enablePlugin(localPlugin);
                    localPluginChanged = true;
                }
                if (!localPlugin.isEnabled() && localPlugin.isActive()) {
                    disablePlugin(localPlugin, true);
                    localPluginChanged = true;
                }
            }
        }

        // Thrown only after every plugin has been processed, so plugins enabled in this run stay
        // enabled.
        if(!foundLocalDatabase && !TestGeneious.isRunningTest()) {
            throw new IllegalStateException("We did not find a local database plugin");
        }

        ISeekMain.fireStatusChange("Starting " + Program.nameAndVersion() + "...");
        // refreshActions is handed to ThreadUtilities.invokeNowOrLater rather than called here,
        // because this method runs off the event dispatch thread.
        ThreadUtilities.invokeNowOrLater(new Runnable() { public void run() {
            OperationManager.refreshActions();
        }});


        // Listeners are notified only when at least one plugin was enabled or disabled in this
        // run.
        if(localPluginChanged) {
            PluginChangeNotifier.notifyChanged();
        }
    }
    /**
     * Used as the class finder for document deserialisation. The application class loader is tried
     * first. Then come classes each plugin has already loaded, then findClass on plugins whose
     * package prefixes the name, then findClass on all remaining plugins. For example a.b.foo.Bar
     * is tried in the a.b.foo plugin before any other. If all fail, the original
     * ClassNotFoundException is rethrown.
     */
    public static Class loadClass(String className) throws ClassNotFoundException {
        long start = Logs.start();
        try {
            return Class.forName(className);
        } catch(ClassNotFoundException e) {

            List<InstalledPlugin> allPlugins = getAllPlugins();
            for(InstalledPlugin localPlugin : allPlugins) {
                Class c = localPlugin.getLoadedClass(className);
                if(c != null) {
                    return c;
                }
            }

            for(InstalledPlugin localPlugin : allPlugins) {
                if(className.startsWith(localPlugin.getPackageName())) {
                    Class c = localPlugin.findClass(className);
                    if(c != null) {
                        return c;
                    }
                }
            }

            for(InstalledPlugin localPlugin : allPlugins) {
                if(!className.startsWith(localPlugin.getPackageName())) {
                    Class c = localPlugin.findClass(className);
                    if(c != null) {
                        return c;
                    }
                }
            }
            Logs.duration(start, 0, "to not find class " + className + " in any class loader");
            throw e;
        }

    }
    /**
     * Registers first and then starts. Before loadAllPlugins has run, the start returns at once
     * and the plugin waits for the first full start.
     */
    public static void installPlugin(final PluginLoader.LoadedPlugin pluginInfo) {
        registerPlugin(pluginInfo);
        startPluginsAsync();
    }
    /**
     * Holds handles marked pending. They are not in pluginsByClassName, so startPlugins never
     * enables them. The list is not guarded by a lock.
     */
    private static List<InstalledPlugin> pendingPlugins = new ArrayList<InstalledPlugin>();

    /**
     * A class loader and instance are created only to build a handle for the list. A load failure
     * becomes a RuntimeException, because the file is expected to have been checked already.
     */
    public static void addPendingPlugin(File pluginFile) {
        try {
            PluginLoader.LoadedPlugin plugin = PluginLoader.loadPlugin(pluginFile);
            ClassLoader classLoader = plugin.createClassLoader();
            GeneiousPlugin p = PluginLoader.createPlugin(classLoader, plugin.pluginName);
            InstalledPlugin pending = new InstalledPlugin(p);
            pending.setPluginFile(pluginFile);
            pending.markPending();
            pendingPlugins.add(pending);
        } catch (PluginLoader.FailedToLoadPluginException e) {
            throw new RuntimeException("Should not happen since we verified the plugin already");
        }

    }

    /**
     * Returns true when the plugin's class loader is collected, or when there is nothing to
     * uninstall. It returns false when the loader stays reachable. In that case the class is
     * registered again from the surviving loader and marked uninstalled, which hides it from
     * getUserVisiblePlugins and sends the next call for the same name down the pending path.
     */
    public static synchronized boolean uninstallPlugin(String className) {
        InstalledPlugin toUninstall = getPlugin(className);
        // A name that is neither registered nor pending returns true; a pending plugin is dropped
        // from the list once its loader is collected.
        if(toUninstall == null || toUninstall.isUninstalled()) {
            for (InstalledPlugin pendingPlugin : pendingPlugins) {
                 if(pendingPlugin.getClassName().equals(className)) {
                     ClassLoader classLoader = pendingPlugin.getPlugin().getClass().getClassLoader();
                     final WeakReference<ClassLoader> weakReference = new WeakReference<ClassLoader>(classLoader);
                     // Both the handle's reference and the local variable are cleared, so the weak
                     // reference is the only link left to the loader.
                     pendingPlugin.setPlugin(null);
                     classLoader = null;

                     classLoader = awaitClassLoaderGc(weakReference, "unload classloader for " + className);
                     if(classLoader == null) {
                         pendingPlugins.remove(pendingPlugin);
                         return true;
                     } else {
                         throw new RuntimeException("Should not fail to unload plugin that is not fully installed");
                     }
                 }
            }
            return true;
        }

        // The weak reference is taken before the plugin instance is dropped, since the loader is
        // reached through that instance.
        ClassLoader classLoader = toUninstall.getPlugin().getClass().getClassLoader();
        final WeakReference<ClassLoader> weakReference = new WeakReference<ClassLoader>(classLoader);

        // Disabled without reload, so no new instance is created from the loader that is meant to
        // be collected.
        disablePlugin(toUninstall, false);
        toUninstall.setPlugin(null);
        synchronized(pluginsByClassName) {
            pluginsByClassName.remove(className);
        }

        // Clears the local so this frame does not keep the loader reachable during the collection
        // attempts.
        classLoader = null;
        classLoader = awaitClassLoaderGc(weakReference, "unload classloader for " + className);
        if(classLoader == null) {
            return true;
        }

        // Registers a handle again under the same class name using the surviving loader, then
        // marks it uninstalled and gives it another new instance from that loader.
        loadPluginClass(classLoader, className);
        InstalledPlugin newPlugin = getPlugin(className);
        newPlugin.setUninstalled(true);
        GeneiousPlugin plugin = PluginLoader.createPlugin(classLoader, newPlugin.getClassName());
        newPlugin.setPlugin(plugin);
        return false;
    }

    /**
     * Calls System.gc up to five times and returns null as soon as the weak reference clears.
     * Between attempts it passes an empty Runnable through ThreadUtilities.invokeNowOrLater twice
     * and sleeps 100 ms twice. If the reference never clears, the loader is returned as a strong
     * reference, which callers treat as failure.
     */
    private static ClassLoader awaitClassLoaderGc(WeakReference<ClassLoader> weakReference, String description) {
        Runnable runnable = new Runnable() {
            public void run() {

            }
        };

        ClassLoader classLoader;
        System.gc();

        if(weakReference.get() == null) {
            Logs.temp("Yay - we succeeded at " + description + " on try 1");
            return null;
        }

        ThreadUtilities.invokeNowOrLater(runnable);
        System.gc();

        if(weakReference.get() == null) {
            Logs.temp("Yay - we succeeded at " + description + " on try 2");
            return null;
        }
        ThreadUtilities.sleep(100);
        System.gc();

        if(weakReference.get() == null) {
            Logs.temp("Yay - we succeeded at " + description + " on try 3");
            return null;
        }

        ThreadUtilities.invokeNowOrLater(runnable);
        System.gc();

        if(weakReference.get() == null) {
            Logs.temp("Yay - we succeeded at " + description + " on try 4");
            return null;
        }
        ThreadUtilities.sleep(100);

        System.gc();

        // From here on the loader is strongly held again by this local and by the caller.
        classLoader = weakReference.get();        
        if(classLoader == null) {
            Logs.temp("Yay - we succeeded at " + description + " on the final try ");
            return null;
        } else {
            Logs.temp(":-( Failed to " + description + " with classloader=" + classLoader);
        }
        return classLoader;
    }

    /**
     * Installs loadClass as the serializer's class finder. It then reads every plugin file and
     * keeps one file per plugin class, the highest version, and registers them in first-seen
     * order. Finally it adds plugins from at most one extra source: the override list, a classpath
     * scan under tests, or loadIntelliJPlugins.
     */
    private static void loadAllPluginsFromClasspath() {
        DocumentSerializer.setCompleteClassFinder(new DocumentSerializer.ClassFinder() {
            public Class findClass(String className) throws ClassNotFoundException {
                return loadClass(className);
            }
        });
        
        List<File> pluginFiles = PluginLoader.getPluginFiles();
        Map<String, PluginLoader.LoadedPlugin> pluginsByName = new LinkedHashMap<String, PluginLoader.LoadedPlugin>();

        Set<String> pluginClassList = null;
        // In test mode only classes named in the class list file are loaded; if that file is
        // missing the set is empty and every plugin file is skipped.
        if(TestMode.isActive()) {
            pluginClassList = readPluginClassList();
        }

        for (File pluginFile : pluginFiles) {
            PluginLoader.LoadedPlugin p;
            try {
                p = PluginLoader.loadPlugin(pluginFile);
            } catch (PluginLoader.FailedToLoadPluginException e) {
                PluginLoader.showLoadError(e, true);
                continue;
            }

            if(pluginClassList != null && !pluginClassList.contains(p.pluginName)) {
                Logs.warning("Test Code: Ignoring plugin " + p.pluginName);
                continue;
            }

            if(getPlugin(p.pluginName) != null) {
                continue; //we have already added this
            }
            // In a run that is neither a distribution nor a test, a plugin class already on the
            // main classpath is not loaded from its file.
            if(isClassOnClasspath(p.pluginName) && !Program.isRunningFromADistribution() && !TestGeneious.isRunningTest()) {
                Logs.temp("Ignoring plugin " +  p.pluginName + " that is in the main classpath and installed as a plugin. Plugin found at " + FileUtilities.getCanonicalOrAbsolutePath(p.pluginFile));
                continue;
            }

            PluginLoader.LoadedPlugin previousVersion = pluginsByName.get(p.pluginName);
            if(TestGeneious.isRunningTest()) {
                Logs.temp("Found plugin " + p.pluginName + " , " + p.pluginFile + " , " + p.version);
            }
            // A file whose version compares at or below the one already kept is skipped; for
            // example with 2.0 kept, 1.5 or 2.0 is skipped and 2.1 replaces it.
            if(previousVersion != null) {
                Logs.warning("Plugin " + p.pluginName + " found at " + previousVersion.pluginFile + " version =" + previousVersion.version
                        + " and at " + p.pluginFile + " version=" + p.version);

                if(VersionNumberUtilities.compare(previousVersion.version, p.version) >= 0) {
                    continue;
                }
            }
            // Replacing the value for an existing key in a LinkedHashMap keeps the key's original
            // position, so a newer version is registered where the first copy was found.
            pluginsByName.put(p.pluginName, p);
        }
        for(PluginLoader.LoadedPlugin pluginInfo : pluginsByName.values()) {
            registerPlugin(pluginInfo);
        }
        
        if(overridePluginClasses != null) {
            registerPluginClasses(overridePluginClasses);
        } else if (TestGeneious.isRunningTest()) {
            startFromClasspath(false);
        } else if(!intelliJLoaded) {
            loadIntelliJPlugins();
        }
    }

    /**
     * Class.forName with one argument also initialises the class, so this check runs its static
     * initialisers.
     */
    private static boolean isClassOnClasspath(String type) {
        try {
            Class c = Class.forName(type);
            if(c != null) {
                return true;
            }
        } catch (ClassNotFoundException e) {
            return false;
        }
        return false;
    }

    /**
     * Each class is created through its public no-argument constructor. The first failure is
     * wrapped in a RuntimeException and stops the rest; a duplicate class name is ignored by
     * addPlugin.
     */
    public static void registerPluginClasses(String ... classNames) {
        for (String className : classNames) {
            try {
                addPlugin((GeneiousPlugin) Class.forName(className).newInstance());
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Each call creates a new class loader. The plugin file is recorded afterwards so enablePlugin
     * passes the real file rather than the fixed fallback.
     */
    private static void registerPlugin(final PluginLoader.LoadedPlugin pluginInfo) {
        final ClassLoader pluginClassLoader = pluginInfo.createClassLoader();
        String pluginClassName = pluginInfo.pluginName;
        boolean loadedClass = loadPluginClass(pluginClassLoader, pluginClassName);
        assert loadedClass : pluginClassName;
        getPlugin(pluginClassName).setPluginFile(pluginInfo.pluginFile);
    }

    /**
     * Reads class names from a file relative to the working directory. A line starting with "#" is
     * still instantiated and added, but its errors are not logged; a line starting with "##" is
     * skipped. ClassNotFoundException is never logged. Whether an added plugin starts is decided
     * later by the preferences.
     */
    private static void loadIntelliJPlugins() {
        if(Program.isRunningFromADistribution()) {
            return;
        }
        try {
            BufferedReader reader = new BufferedReader(new FileReader("../plugins/plugin-classes.txt"));
            String line;
            while((line = reader.readLine()) != null) {
                boolean isDisabled = false;
                if(line.startsWith("#")) {
                    line = line.substring(1);
                    isDisabled = true;
                    if(line.startsWith("#")) {
                        continue;
                    }
                }
                try {
                    final GeneiousPlugin geneiousPlugin = (GeneiousPlugin)Class.forName(line).newInstance();
                    addPlugin(geneiousPlugin);
                } catch (Exception e) {
                    if(!isDisabled && !(e instanceof ClassNotFoundException)) {
                        Logs.warning(StringUtilities.formatStackTrace(e));
                    }
                }
            }
        } catch (IOException e) {
            // Not important if it's not there.
            logger.info("Couldn't load plugins for IntelliJ: " + e.toString());
        }
    }

    /**
     * Reads the same file as loadIntelliJPlugins but skips every line starting with "#". If the
     * file is missing, the stack trace is printed and an empty set is returned.
     */
    private static Set<String> readPluginClassList() {
        Set<String> pluginClasses = new HashSet<String>();
        try {
            BufferedReader reader = new BufferedReader(new FileReader("../plugins/plugin-classes.txt"));
            String line;
            while((line = reader.readLine()) != null) {
                if(line.startsWith("#")) {
                    continue;
                }

                pluginClasses.add(line);
            }
            reader.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return pluginClasses;
    }
    
    /**
     * Adds, but does not enable, every plugin class found on the classpath. With testPluginsOnly,
     * classes absent from the class list file are skipped. Any reflection failure aborts the loop
     * with a RuntimeException.
     */
    public static void startFromClasspath(boolean testPluginsOnly) {
        List<String> pluginClassNames = scanForPluginClasses();
        List<String> pluginsStarted = new ArrayList<String>();

        Set<String> pluginClasses = readPluginClassList();

        for(String className : pluginClassNames) {
            try {
                // Classes whose simple name ends in "Test", or that are in com.nordedex.test,
                // are never started from the classpath.
                if(getSimpleClassName(className).endsWith("Test") || className.startsWith("com.nordedex.test.")) {
                    // Finding such a class is allowed only outside a distribution or under a test
                    // run; with assertions on, it fails otherwise.
                    assert !Program.isRunningFromADistribution() || TestGeneious.isRunningTest();
                    continue;
                }
                if(testPluginsOnly && !pluginClasses.contains(className)) {
                    continue;
                }
                pluginsStarted.add(className);                
                addPlugin((GeneiousPlugin)Class.forName(className).newInstance());
            } catch (InstantiationException e) {
                throw new RuntimeException(e);
            }
            catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
            catch (ClassNotFoundException e) {
                throw new RuntimeException(e);
            }
        }
        Logs.temp("Started these plugins: " + StringUtilities.join(", ", pluginsStarted));
    }

    /**
     * Shuts down the agent store and disables every running plugin that is marked for deletion.
     */
    public static synchronized void disableDeletedPlugins() {
        // The agent store is shut down before any plugin is disabled.
        AgentStore.shutdown();
        for (InstalledPlugin localPlugin : getAllPlugins()) {
            if(localPlugin.isEnabled() && localPlugin.isActive()) {
                // Only enabled, active plugins are checked, and each one found is disabled with
                // reload.
                boolean disable = isMarkedForDeletion(localPlugin);
                if(!disable) {
                    continue;
                }
                Logs.temp(" disable plug-in =" + localPlugin.getClassName());
                disablePlugin(localPlugin, true);
            }
        }
    }

    /**
     * Returns the monitor used by the synchronized static methods, so code holding it blocks
     * starting, enabling, disabling and uninstalling.
     */
    public static Object getLockObject() {
        return PluginManager.class;
    }

    /**
     * True whenever the folder from getPluginDataFolder exists. For the local database class that
     * call may rename or create the folder before the check.
     */
    private static boolean isMarkedForDeletion(InstalledPlugin localPlugin) {
        return getPluginDataFolder(localPlugin.getClassName()).exists();
    }

    public final SimpleListenerManager listenerManager = new SimpleListenerManager();
    /**
     * Supplies crash text naming every registered plugin whose package name prefixes a class in
     * the stack. The names are joined with " or ", for example "Foo 1.2 or Baz 3.0". It returns
     * null when no frame matches.
     */
    private static ErrorUtilities.StackAnalyser stackAnalyser = new ErrorUtilities.StackAnalyser() {
        public String analyseStack(StackTraceElement[] stack) {
            LinkedHashSet<String> plugins = matchingPlugins(stack, PluginManager.packageNames);
            if(plugins.size() == 0) {
                return null;
            }
            StringBuilder mainError = new StringBuilder();
            for (String plugin : plugins) {
                if(mainError.length() > 0) {
                    mainError.append(" or ");
                }
                mainError.append(plugin);
            }
            return mainError.toString();
        }

        // Frames are visited from the top of the stack down, and the LinkedHashSet keeps the first
        // match order and drops repeats. Matches within one frame follow the HashMap's iteration
        // order.
        private LinkedHashSet<String> matchingPlugins(StackTraceElement[] stack, Map<String, String> packages) {
            LinkedHashSet<String> plugins = new LinkedHashSet<String>();
            for (StackTraceElement stack1 : stack) {
                final String className = stack1.getClassName();
                for (Map.Entry<String, String> stringStringEntry : packages.entrySet()) {
                    if (className.startsWith(stringStringEntry.getKey())) {
                        plugins.add(stringStringEntry.getValue());
                    }
                }
            }
            return plugins;
        }

        // Matching against packageClassNames yields plugin class names, which are the registry
        // keys. The first registered plugin that gives a non-null value from
        // getEmailAddressForCrashes decides the result.
        public String getEmailAddressToSubmitReportTo(StackTraceElement[] stack) {
            Set<String> packageNames = matchingPlugins(stack, packageClassNames);
            if(packageNames.size() == 0) {
                return null;
            }
            for (String packageName : packageNames) {
                InstalledPlugin plugin = pluginsByClassName.get(packageName);
                if(plugin != null) {
                    String s = plugin.getPlugin().getEmailAddressForCrashes();
                    if (s != null)
                        return s;
                }
            }
            return null;
        }
    };

    static {
        // Runs when PluginManager is first initialised, so the analyser is installed before any
        // plugin is registered.
        ErrorUtilities.setStackAnalyser(stackAnalyser);
    }

    /**
     * Splits java.class.path on the platform path separator and, under tests, adds
     * test.classpath.dir. Directories are searched for files ending in "Plugin.class", and
     * matching jars are read for entries with that ending. Each entry is turned into a class name
     * and loaded, and only non-abstract GeneiousPlugin subclasses are kept.
     */
    private static List<String> scanForPluginClasses(){

        long start = Logs.start();
        List<String> classPath = Arrays.asList(System.getProperty("java.class.path").split(Pattern.quote(File.pathSeparator)));
        if(TestGeneious.isRunningTest()) {
            String testClassPath = System.getProperty("test.classpath.dir");
            if(testClassPath != null) {
                classPath = new ArrayList<String>(classPath);
                classPath.add(testClassPath);
                Logs.temp("Adding test.classpath.dir to all plugins path. Path=" + testClassPath);
            }
        }
        List<String> fullClassNames = new ArrayList<String>();
        List<String> dirsWithPluginsInThem = new ArrayList<String>();
        for (String classFolder : classPath) {
            File base = new File(classFolder);
            List<String> entries = new ArrayList<String>();
            if(base.isDirectory()) {
                List<File> subDirFiles = Utils.listAllFiles(base, false, new FilenameFilter() {
                    public boolean accept(File dir, String name) {
                        return name.endsWith("Plugin.class");
                    }
                });
                if(subDirFiles.size() > 0) {
                    dirsWithPluginsInThem.add(classFolder);
                }
                for (File file : subDirFiles) {
                    String absolutePath = file.getAbsolutePath();
                    // The relative path keeps its leading separator, for example
                    // "/a/b/FooPlugin.class", which is removed a few steps below.
                    String relativePath = absolutePath.substring(base.getAbsolutePath().length());
                    entries.add(relativePath);
                }
            } else {
                // Only paths ending in ".jar" are opened; any other non-directory entry
                // contributes nothing.
                boolean isDirectoryWithClasses = base.getPath().endsWith(".jar");

                if(isDirectoryWithClasses) {
                    // Only jars whose file name starts with com.nordedex and contains "Plugin"
                    // are scanned. The single "&" evaluates both tests, which has no side effect
                    // here.
                    if(base.getName().startsWith("com.nordedex") & base.getName().contains("Plugin")) {
                        dirsWithPluginsInThem.add(classFolder);
                        try {
                            for (String name : Utils.listJarContents(base)) {
                                if(name.startsWith("com.nordedex") && name.endsWith("Plugin.class")) {
                                    entries.add(name);
                                }
                            }
                        } catch (IOException e) {
                            Logs.temp("IOException reading " + base.getAbsolutePath() + ": " + e.getMessage());
                        }
                    }
                }
            }

            // Continuing the example, "/a/b/FooPlugin.class" loses ".class", has both slash kinds
            // turned into dots to give ".a.b.FooPlugin", and then loses the leading dot to give
            // "a.b.FooPlugin".
            for(String dirListing : entries) {
                if(dirListing.endsWith(".class")) {
                    dirListing = dirListing.substring(0, dirListing.length() - ".class".length());
                }
                dirListing = dirListing.replace('/','.').replace('\\', '.');
                if(dirListing.startsWith(".")) {
                    dirListing = dirListing.substring(1);
                }

                try {
                    // Loading initialises the class. A missing class aborts the whole scan with a
                    // RuntimeException. Interfaces carry the abstract modifier, so they are
                    // skipped along with abstract classes.
                    final Class dirListingClass = Class.forName(dirListing);

                    boolean isAbstract = (dirListingClass.getModifiers() & Modifier.ABSTRACT) != 0;
                   
                    if(isAbstract || !GeneiousPlugin.class.isAssignableFrom(dirListingClass)) {
                        continue;
                    }
                } catch (ClassNotFoundException e) {
                    //noinspection RedundantCast
                    throw new RuntimeException((Throwable)e);
                }
                fullClassNames.add(dirListing);
            }
        }
        Logs.duration(start, 0, "scanning for plugins");
        Logs.temp("Loading all plugins from path: " + StringUtilities.join(", ", dirsWithPluginsInThem));
        Logs.temp("Loading all plugins found these plugins: " + StringUtilities.join(", ", fullClassNames));
        return fullClassNames; 
    }

    /**
     * Returns the text between the last "." and the first "$"; "a.b.FooTest" gives "FooTest",
     * while "a.b.Outer$InnerTest" gives "Outer", so a nested class is judged by its outer class
     * name.
     */
    private static String getSimpleClassName(String qualifiedClassName) {
        int indexOfOuterClass = qualifiedClassName.indexOf("$");
        if(indexOfOuterClass == -1) {
            indexOfOuterClass = qualifiedClassName.length();
        }
        return qualifiedClassName.substring(qualifiedClassName.lastIndexOf(".") + 1, indexOfOuterClass);
    }
}
