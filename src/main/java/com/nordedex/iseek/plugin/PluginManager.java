/*
 * Keeps the registry of installed plugins and runs their lifecycle. It finds plugin classes and
 * plugin files, records each plugin under its class name, initializes enabled plugins on worker
 * threads in dependency order, and registers every contribution (operations, importers, exporters,
 * viewers, preferences, services) with the application registries. Disabling or unloading a plugin
 * undoes that registration. The pluginWrappers map is the shared state, guarded by its own monitor
 * and usually by the class monitor as well. initializePlugins must run first on the event thread,
 * because startPlugins does nothing until then. A stack analyser installed at class load maps
 * crash stack frames back to plugin names.
 */
package com.nordedex.iseek.plugin;

import com.nordedex.core.documents.DocumentSerializer;
import com.nordedex.core.plugins.PluginChangeRegistry;
import com.nordedex.core.services.ServiceHandle;
import com.nordedex.core.services.ServiceRegistry;
import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.common.AppBuild;
import com.nordedex.geneious.common.documents.DocumentTypeRegistry;
import com.nordedex.geneious.common.documents.tables.MultipleTableDocumentViewerFactory;
import com.nordedex.geneious.common.documents.tables.SingleTableDocumentViewerFactory;
import com.nordedex.geneious.common.logging.ActivityLog;
import com.nordedex.geneious.common.privateapi.FeatureFlags;
import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.privateApi.PrivateApiUtilities;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.plugin.AlignmentOperation;
import com.nordedex.geneious.publicapi.plugin.Assembler;
import com.nordedex.geneious.publicapi.plugin.DatabaseFolderImporter;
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
import com.nordedex.geneious.publicapi.plugin.SequenceViewerExtension;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.plugin.TreeViewerExtension;
import com.nordedex.geneious.publicapi.utilities.CallSoon;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.iseek.application.BackupFileImporter;
import com.nordedex.iseek.application.ISeekMain;
import com.nordedex.iseek.application.ServicesManager;
import com.nordedex.iseek.doctable.ExternalViewerRegistry;
import com.nordedex.iseek.license.PluginLicenses;
import com.nordedex.iseek.plugin.fileexport.FileExporterManager;
import com.nordedex.iseek.plugin.fileimport.FileImporterManager;
import com.nordedex.iseek.plugin.fileimport.OptionProfileImporter;
import com.nordedex.iseek.plugin.operations.OperationManagerCallbackImplementation;
import com.nordedex.iseek.plugin.operations.OperationRegistry;
import com.nordedex.iseek.plugin.operations.TreeDocumentOperationWrapper;
import com.nordedex.iseek.plugin.wrapperplugins.WrapperPlugin;
import com.nordedex.iseek.plugin.wrapperplugins.WrapperPluginManager;
import com.nordedex.iseek.standard.agents.AgentPlugin;
import com.nordedex.iseek.standard.preferences.PreferencePane2;
import com.nordedex.iseek.standard.preferences.PreferencesRegistry;
import com.nordedex.utilities.DataLocation;
import com.nordedex.utilities.FilePreferences;
import com.nordedex.utilities.Utils;
import com.nordedex.utilities.VersionNumberUtilities;
import com.fasterxml.jackson.databind.type.TypeFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.lang.invoke.MethodType;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.Preferences;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.swing.SwingUtilities;

import org.virion.jam.util.SimpleListener;


/**
 * This handles all management of the different plugins
 */
public class PluginManager {

    /**
     * Used only by isOnMainClasspath, to test whether a plugin class resolves from the
     * application's own class path without any plugin jar.
     */
    private static final ClassLoader pluginClassLoader = PluginManager.class.getClassLoader();
    private static final Logger logger = Logger.getLogger(PluginManager.class.getName());
    /**
     * Created lazily by installBuiltInPlugins. scanPluginFiles calls containsPlugin on it without
     * a null check, so installBuiltInPlugins must have run before plugin files are scanned.
     */
    public static WrapperPluginManager wrapperPluginManager;


    /**
     * Plugins that are disabled unless the user has enabled them in the preferences.
     */
    private static final Set<String> disabledByDefaultPlugins = new HashSet<String>(Arrays.asList(
            "com.nordedex.plugins.fastaViewer.FastaViewerPlugin",
            "com.nordedex.plugins.sequenceTextViewer.SequenceTextViewerPlugin",
            "com.nordedex.plugins.stars.StarsPlugin",
            "com.nordedex.plugins.profileAlignment.ProfileAlignmentPlugin",
            "com.nordedex.plugins.linnaeusBlast.LinnaeusBlastPlugin",
            "com.nordedex.plugins.fileimportexport.artemisimporter.ArtemisImporterPlugin",
            "com.nordedex.plugins.stylizedDnaHelix.StylizedDnaHelixPlugin",
            "com.nordedex.plugins.shareButton.ShareButtonPlugin"
    ));

    /**
     * This plugin gets special handling in several places. getPluginDataFolder migrates its data
     * folder, a registration failure for it is rethrown, startPlugins throws outside tests when it
     * is absent, and getUsablePluginWrappers hides it.
     */
    static final String localDatabasePluginClass = "com.nordedex.plugins.local.LocalDatabasePlugin";

    /**
     * Set by initializePlugins only after every plugin source has been loaded, so startPlugins
     * calls made during loading return early.
     */
    private static boolean started = false;
    /**
     * Guards registerBuiltInFileHandlers so that a second call adds no duplicate importers or
     * exporters.
     */
    private static boolean viewersRegistered = false;

    /**
     * Keyed by the Java package of each plugin class, with the value "name version" (for example
     * "Foo 1.2"). enablePlugin writes it and the stack analyser reads it by prefix match: package
     * com.a.foo matches a frame in com.a.foo.ui.Panel.
     */
    private static Map<String, String> pluginNamesByPackage = new HashMap<String, String>();
    /**
     * Same package keys as pluginNamesByPackage, but the value is the plugin class name. The
     * crash-contact lookup uses it to find the InstalledPlugin for a frame.
     */
    private static Map<String, String> pluginClassNamesByPackage = new HashMap<String, String>();
    /**
     * What registerPluginComponents actually registered for each plugin instance, so that
     * disablePlugin can unregister exactly those objects. An entry exists only while the plugin's
     * components are registered.
     */
    private static Map<GeneiousPlugin, PluginComponents> pluginComponents = new HashMap<GeneiousPlugin, PluginComponents>();
    /**
     * Keyed by the name given to enablePlugin, normally the class name. Insertion order is kept
     * and becomes the order in which startPlugins considers plugins. The map is also the lock for
     * the other registry maps.
     */
    private static final Map<String, InstalledPlugin> pluginWrappers = new LinkedHashMap<String, InstalledPlugin>();
    /**
     * Preference key under which startPlugins records the application version on every run.
     */
    private static final String lastVersionRunKey = "LAST_GENEIOUS_VERSION_RUN";

    /**
     * Claimed with getAndSet at the start of startPlugins and cleared at its end, so overlapping
     * calls return immediately instead of starting plugins twice.
     */
    private static AtomicBoolean startingPlugins = new AtomicBoolean(false);

    /** Classes already reported as not found, so each one is only logged once. */
    private static Set<String> loggedMissingClasses = Collections.synchronizedSet(new HashSet<String>());
    /**
     * Plugins instantiated from a file by addPluginFile but never registered or started.
     * getAllPluginWrappers lists them and unloadPlugin removes them.
     */
    private static List<InstalledPlugin> filePlugins = new ArrayList<InstalledPlugin>();

    /**
     * System property that, when exactly "true", makes loadAllPlugins discover and register every
     * plugin on the class path, as test runs do.
     */
    public static final String libraryModeProperty = "libraryMode";

    /**
     * Relative to the working directory and holds one plugin class name per line.
     * loadPluginClassesFile, getPluginNames and getDisabledPluginNames explain the '#' prefixes.
     */
    static final String pluginClassesFile = "../plugins/plugin-classes.txt";


    /**
     * Installed in the static block below. Given the frames of a crash, it names the plugins whose
     * packages appear in them and finds a crash contact for them.
     */
    private static ErrorUtilities.StackAnalyser errorReporter = new ErrorUtilities.StackAnalyser() {
        @Override
        public String analyseStack(StackTraceElement[] stackTraceElements) {
            // Returns null when no frame lies in a recorded plugin package. Otherwise the names
            // are joined with " or " in the order first seen, for example "Foo 1.0 or Bar 2.1".
            LinkedHashSet<String> pluginNames = findPluginEntries(stackTraceElements, pluginNamesByPackage);
            if (pluginNames.size() == 0) return null;
            StringBuilder result = new StringBuilder();
            for (String pluginName : pluginNames) {
                if (result.length() > 0) result.append(" or ");
                result.append(pluginName);
            }
            return result.toString();
        }

        // For each frame, every map entry whose package key is a prefix of the frame's class name
        // adds its value. The LinkedHashSet drops duplicates and keeps the first-seen frame order,
        // innermost frame first.
        private LinkedHashSet<String> findPluginEntries(StackTraceElement[] stackTraceElements, Map<String, String> pluginMap) {
            LinkedHashSet<String> pluginNames = new LinkedHashSet<String>();
            for (StackTraceElement stackTraceElement : stackTraceElements) {
                String className = stackTraceElement.getClassName();
                Set<Map.Entry<String, String>> keySet;
                // The entries are copied under the pluginWrappers monitor, the lock enablePlugin
                // holds while writing these maps, so iteration cannot see a concurrent change. The
                // snapshot is retaken for each frame.
                synchronized(pluginWrappers) {
                    keySet = new HashSet<Map.Entry<String, String>>(pluginMap.entrySet());
                }
                for (Map.Entry<String, String> entry : keySet) {
                    if (className.startsWith(entry.getKey())) {
                        pluginNames.add(entry.getValue());
                    }
                }
            }
            return pluginNames;
        }

        @Override
        public String getEmailAddressToSubmitReportTo(StackTraceElement[] stackTraceElements) {
            // Uses the class-name map, so each hit is a plugin class name that can be looked up in
            // pluginWrappers. The first plugin in frame order that returns a non-null crash
            // contact wins; null when none does.
            Set<String> classNames = findPluginEntries(stackTraceElements, pluginClassNamesByPackage);
            if (classNames.size() == 0) return null;
            for (String className : classNames) {
                InstalledPlugin installedPlugin = getPluginWrapper(className);
                if (installedPlugin != null) {
                    String emailAddress = installedPlugin.getPlugin().getEmailAddressForCrashes();
                    if (emailAddress != null) return emailAddress;
                }
            }
            return null;
        }
    };

    static {
        // Runs when PluginManager is first loaded, so crash analysis is active from the first use
        // of the class.
        ErrorUtilities.setStackAnalyser(errorReporter);
    }


    /**
     * Same logger name as logger, so java.util.logging returns the same Logger. It carries the
     * class-path scan messages.
     */
    private static final Logger scanLogger = Logger.getLogger(PluginManager.class.getName());

    /**
     * Assemblers from every registered plugin, in registration order. registerPluginComponents
     * adds to it, disablePlugin removes from it and getAssemblers2 returns a copy.
     */
    private static List<Assembler> assemblerList = new ArrayList<Assembler>();

    /**
     * Node holding one boolean per plugin class name (true means the user enabled it) plus the
     * last-version key.
     */
    private static Preferences preferences() {
        return FilePreferences.userNodeForPackage(PluginManager.class);
    }

    /**
     * Default used when the user never set a value. The two source-viewer plugins are on only in
     * non-distribution builds, names in disabledByDefaultPlugins are off, and every other plugin
     * is on.
     */
    private static boolean isDefaultEnabled(String pluginName) {
        if (pluginName.equals("com.nordedex.plugins.documentSourceViewer.DocumentSourceViewerPlugin")) {
            return !AppBuild.isDistribution();
        }
        else if (pluginName.equals("com.nordedex.plugins.documentSourceViewer.DocumentSourceViewerSummaryPlugin")) {
            return !AppBuild.isDistribution();
        }
        else if (disabledByDefaultPlugins.contains(pluginName)) {
            return false;
        }
        return true;
    }

    /**
     * A stored preference wins; isDefaultEnabled supplies the fallback only when no key exists for
     * this name.
     */
    protected static boolean isPluginEnabled(String pluginName) {
        return preferences().getBoolean(pluginName, isDefaultEnabled(pluginName));
    }

    /**
     * Registers the plugins built into the application and the internal viewer factories, then
     * initializes the wrapper plugins. enablePlugin only records a wrapper: contributions are
     * registered later, when startPlugins activates each plugin.
     */
    public static void installBuiltInPlugins() {
        if (wrapperPluginManager == null) {
            wrapperPluginManager = new WrapperPluginManager();
        }
        Utils.assertIsDispatchThread();
        enablePlugin(new com.nordedex.iseek.standard.agents.AgentPlugin());
        enablePlugin(new com.nordedex.plugins.feedback.SendFeedbackPlugin());
        //register the internal viewer factories
        ViewerFactories.register(new SummaryDocumentViewerFactory());
        ViewerFactories.register(new DummyDocumentViewerFactory());
        ViewerFactories.register(new DocumentFromFutureVersionViewerFactory());
        ViewerFactories.register(new MultipleTableDocumentViewerFactory());
        ViewerFactories.register(new SingleTableDocumentViewerFactory());
        // The test concatenate operation is registered only in non-distribution builds, and only
        // when parent-descendant callbacks are switched on.
        if (!AppBuild.isDistribution()) {
            if (OperationManagerCallbackImplementation.parentDescendantsEnabled) {
                OperationRegistry.registerOperation(new TestConcatenateOperationThatUsesCallback("TestConcatenateOperation"));
            }
        }
        enablePlugin(new com.nordedex.plugins.documentSourceViewer.DocumentSourceViewerPlugin());
        enablePlugin(new com.nordedex.plugins.documentSourceViewer.DocumentSourceViewerSummaryPlugin());
        enablePlugin(new com.nordedex.plugins.usageTracking.UsageTrackingUploadPlugin());
        enablePlugin(new com.nordedex.plugins.fileimportexport.GenBankFlatImporter.GenBankFlatImporterPlugin());

        PreferencesRegistry.addPluginPanel(com.nordedex.core.documents.BinningPreferences.getPreferences());

        // Runs last, after the built-ins are recorded. scanPluginFiles later ignores any plugin
        // jar whose name the wrapper manager already holds.
        wrapperPluginManager.initializePlugins();
    }

    /**
     * Only the first call does anything. It adds two native-format importers (flag true and
     * false), the native exporter, the image exporter when headless or image export is enabled,
     * and the backup and option-profile importers.
     */
    public static void registerBuiltInFileHandlers() {
        if (viewersRegistered) {
            return;
        }

        viewersRegistered = true;
        FileImporterManager.addDocumentFileImporter(new com.nordedex.iseek.application.GeneiousFileImporter(true));
        FileImporterManager.addDocumentFileImporter(new com.nordedex.iseek.application.GeneiousFileImporter(false));
        FileExporterManager.addExporter(new com.nordedex.iseek.application.GeneiousFileExporter());
        if (Geneious.isHeadless() || AppBuild.isImageExportEnabled()) {
            FileExporterManager.addExporter(new com.nordedex.core.imageio.SaveAsImageExporter());
        }
        FileImporterManager.addDocumentFileImporter(new BackupFileImporter());
        FileImporterManager.addDocumentFileImporter(new OptionProfileImporter());
    }

    /**
     * Registers under the class name, which is the key that startPlugins, the preference lookups
     * and the crash-contact lookup all use.
     */
    public static synchronized boolean enablePlugin(GeneiousPlugin plugin) {
        return enablePlugin(plugin, plugin.getClass().getName());
    }

    /**
     * Checks the plugin's metadata, records its package mappings for crash analysis, and adds an
     * InstalledPlugin under pluginName if none exists. It returns true only for a new entry: false
     * means a duplicate or a failed check, and in the failed case the error is shown later on the
     * event thread. Nothing is initialized or registered here. The locks are taken class monitor
     * first, then pluginWrappers, the same order the other synchronized methods use.
     */
    public static synchronized boolean enablePlugin(final GeneiousPlugin plugin, final String pluginName) {
        synchronized (pluginWrappers) {
            try {
                if (plugin.getName() == null) {
                    throw new NullPointerException("GeneiousPlugin " + plugin.getClass() + " cannot return null from getName()");
                }
                if (plugin.getDescription() == null) {
                    throw new NullPointerException("GeneiousPlugin cannot return null from getDescription()");
                }
                if (plugin.getVersion() == null) {
                    throw new NullPointerException("GeneiousPlugin cannot return null from getVersion()");
                }
                // The comparison with "1.0" serves only as a parse check. A version that
                // VersionNumberUtilities.compare cannot parse throws NumberFormatException, which
                // is turned into the explanatory IllegalStateException.
                try {
                    VersionNumberUtilities.compare(plugin.getVersion(), "1.0");
                } catch (NumberFormatException e) {
                    throw new IllegalStateException("GeneiousPlugin.getVersion() must be of the form x[.y[.z]] where x,y,z are a positive integers. e.g 0.1 or 1.0 or 1.0.1 or 1.0.12");
                }
                if (plugin.getAuthors() == null) {
                    throw new NullPointerException("GeneiousPlugin cannot return null from getAuthors()");
                }
                // The package mappings are written before the duplicate check. A second plugin in
                // the same package therefore overwrites both values even when this call returns
                // false.
                String packageName = plugin.getClass().getPackage().getName();
                final String versionedName = plugin.getName() + " " + plugin.getVersion();
                pluginNamesByPackage.put(packageName, versionedName);
                pluginClassNamesByPackage.put(packageName, plugin.getClass().getName());
            } catch (final Exception ex) {
                // The message is posted to the event thread, so a caller on any thread only sees
                // the false result.
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        ErrorUtilities.displayExceptionMessage("Failed to initialise plugin " + pluginName, ex);
                    }
                });
                return false;
            }

            // The first registration under a name wins, and a later plugin with the same name
            // never replaces it.
            boolean needToRegister = pluginWrappers.get(pluginName) == null;

            if (needToRegister) {
                InstalledPlugin iplugin = new InstalledPlugin(plugin);
                pluginWrappers.put(pluginName, iplugin);
            }
            return needToRegister;
        }
    }

    /**
     * Instantiates the plugin from the given loader only when the name is not yet registered,
     * inside the pluginWrappers lock, so two callers cannot both create an instance. It returns
     * true whenever it made the attempt, whatever enablePlugin returned.
     */
    private static synchronized boolean loadAndEnablePlugin(ClassLoader classLoader, final String pluginName) {
        synchronized (pluginWrappers) {
            if (!pluginWrappers.containsKey(pluginName)) {
                GeneiousPlugin plugin = LoadPlugins.instantiatePlugin(classLoader, pluginName);
                enablePlugin(plugin);
                return true;
            }
            return false;
        }
    }

    /**
     * Same pattern as loadAndEnablePlugin but with an existing instance, registered under the
     * given name. enableLoadedPlugin uses it for wrapper plugins from the development area.
     */
    private static synchronized boolean enableIfAbsent(GeneiousPlugin plugin, String pluginName) {
        synchronized (pluginWrappers) {
            if (!pluginWrappers.containsKey(pluginName)) {
                enablePlugin(plugin, pluginName);
                return true;
            }
            return false;
        }
    }

    /**
     * Looks up by registration name and returns null when nothing is registered under it.
     */
    static InstalledPlugin getPluginWrapper(String pluginName) {
        synchronized (pluginWrappers) {
            return pluginWrappers.get(pluginName);
        }
    }

    /**
     * Returns a copy so callers can initialize or disable plugins without holding the registry
     * lock.
     */
    private static List<InstalledPlugin> copyPluginWrappers() {
        synchronized (pluginWrappers) {
            return new ArrayList<InstalledPlugin>(pluginWrappers.values());
        }
    }

    /**
     * A second call is a no-op. The active flag is set before registration, and
     * registerPluginComponents can return without registering anything, in which case a later
     * disablePlugin finds no recorded components.
     */
    private static void enableInstalled(InstalledPlugin iplugin) {
        GeneiousPlugin plugin = iplugin.getPlugin();
        if (iplugin.isActive()) {
            return;
        }
        iplugin.setActive(true);
        registerPluginComponents(plugin, plugin.getClass().getName());
    }

    /**
     * Does nothing for an active plugin. Otherwise it calls initialize with the plugin's data
     * folder and its application folder, falling back to a placeholder folder name when the plugin
     * has none. The thread context class loader is switched to the plugin's loader for the call,
     * so code that resolves classes through the context loader finds the plugin's classes. The
     * finally block restores the previous loader even when initialize throws.
     */
    static void initializePlugin(InstalledPlugin iplugin) {
        GeneiousPlugin plugin = iplugin.getPlugin();
        if (iplugin.isActive()) {
            return;
        }
        String pluginName = plugin.getClass().getName();
        File pluginAppFolder = iplugin.getPluginFolder() != null ? iplugin.getPluginFolder() : new File("StandardPluginsDataFolderNotForDistribution");

        final ClassLoader prevContextClassLoader = Thread.currentThread().getContextClassLoader();
        Thread.currentThread().setContextClassLoader(plugin.getClass().getClassLoader());
        try {
            plugin.initialize(getPluginDataFolder(pluginName), pluginAppFolder);
        } finally {
            Thread.currentThread().setContextClassLoader(prevContextClassLoader);
        }
    }

    /**
     * Collects every contribution from the plugin, timing each getter against a 2000 ms threshold.
     * It then checks that the required arrays and their options are not null and checks the
     * plugin's licenses. Only after that, under the class lock, does it register each item with
     * its registry and record the components in pluginComponents for later removal. A
     * RuntimeException during collection is caught before any registration, so a failing plugin
     * leaves no contributions behind.
     */
    public static void registerPluginComponents(final GeneiousPlugin plugin, final String className) {
        PluginComponents component = new PluginComponents();
        // Becomes true only after every registration below has finished. The change listener
        // defers its work until then.
        final AtomicBoolean finished = new AtomicBoolean(false);
        try {
            long t1 = ActivityLog.time();

            if (!TestGeneious.isRunningTest()) {
                logger.fine("enable plugin " + plugin.getName());
            }
            PluginManager.warnMissingEmail(plugin);
            component.changeListener = new SimpleListener() {
                @Override
                public void objectChanged() {
                    ActivityLog.logDetail("pluginChanged for " + className);
                    // A change notification that arrives before registration has finished is
                    // retried after 1000 ms by rescheduling this same listener, again and again
                    // until finished is set.
                    if (!finished.get()) {
                        ActivityLog.logWarning("Not finished activating plugin " + className + " yet. Delaying pluginChangeListener for 1 second");
                        CallSoon.add(new Runnable() {
                            public void run() {
                                objectChanged();
                            }
                        }, 1000, false);
                        return;
                    }
                    InstalledPlugin iplugin = getPluginWrapper(className);
                    if (iplugin != null) {
                        boolean isInitialized = false;
                        // disableInstalled clears the active flag first, which is what lets
                        // initializePlugin and enableInstalled run again instead of returning
                        // early. Passing false keeps the same plugin instance, so the plugin that
                        // signalled the change is initialized again and re-registered with fresh
                        // contributions.
                        synchronized(PluginManager.class) {
                            if (iplugin.isActive() && iplugin.isEnabled()) {
                                isInitialized = true;
                                disableInstalled(iplugin, false);
                                initializePlugin(iplugin);
                                enableInstalled(iplugin);
                            }
                        }
                        // The selection is refreshed on the event thread only when a
                        // re-initialization actually happened, so operation availability reflects
                        // the new components.
                        if (isInitialized) {
                            ThreadUtilities.invokeLater(new Runnable() {
                                @Override
                                public void run() {
                                    OperationRegistry.refreshSelection();
                                }
                            });
                        }
                    }
                }
            };
            plugin.addPluginChangedListener(component.changeListener);


            long t2 = ActivityLog.time();
            // The result is discarded: the call is only timed here. The icons are fetched again
            // when the preference panel is added.
            plugin.getIcons();


            String defaultReason = ". This should be quick. The plugin should only load classes and nothing else.";
            // Each getter below is reported when it takes over 2000 ms. The final report at the
            // end of the try block measures the whole collection from t1 against the same
            // threshold.
            int warningThreshold = 2000;
            ISeekMain.reportSlowCall(t2, warningThreshold, false, className, "getIcons()", defaultReason);

            t2 = ActivityLog.time();
            component.services = plugin.getServices();
            ISeekMain.reportSlowCall(t2, warningThreshold, false, className, "getServices()", defaultReason);

            t2 = ActivityLog.time();
            // alignment operations are registered as wrapped document operations
            List<DocumentOperation> documentOperations = new ArrayList<DocumentOperation>();

            // Each alignment operation expands into the document operations that
            // InternalAlignmentOperation.createOperations returns. These come before the plugin's
            // own document operations in the combined array.
            for (AlignmentOperation operation : plugin.getAlignmentOperations()) {
                documentOperations.addAll(InternalAlignmentOperation.createOperations(operation));
            }

            documentOperations.addAll(Arrays.asList(plugin.getDocumentOperations()));
            component.documentOperations = documentOperations.toArray(new DocumentOperation[documentOperations.size()]);
            ISeekMain.reportSlowCall(t2, warningThreshold, false, className, "getDocumentOperations() and getAlignmentOperations()", defaultReason);

            t2 = ActivityLog.time();
            component.assemblers = plugin.getAssemblers();
            ISeekMain.reportSlowCall(t2, warningThreshold, false, className, "getAssemblers()", defaultReason);

            t2 = ActivityLog.time();
            component.fileImporters = plugin.getDocumentFileImporters();
            ISeekMain.reportSlowCall(t2, warningThreshold, false, className, "getDocumentFileImporters()", defaultReason);

            t2 = ActivityLog.time();
            component.fileExporters = plugin.getDocumentFileExporters();
            ISeekMain.reportSlowCall(t2, warningThreshold, false, className, "getDocumentFileExporters()", defaultReason);

            t2 = ActivityLog.time();
            component.databaseFolderImporters = plugin.getDatabaseFolderImporters();
            ISeekMain.reportSlowCall(t2, warningThreshold, false, className, "getDatabaseFolderImporters()", defaultReason);

            t2 = ActivityLog.time();
            component.viewerFactories = plugin.getDocumentViewerFactories();
            ISeekMain.reportSlowCall(t2, warningThreshold, false, className, "getDocumentViewerFactories()", defaultReason);

            t2 = ActivityLog.time();
            component.documentActions = plugin.getDocumentActions();
            ISeekMain.reportSlowCall(t2, warningThreshold, false, className, "getDocumentActions()", defaultReason);

            t2 = ActivityLog.time();
            component.annotationGenerators = plugin.getSequenceAnnotationGenerators();
            ISeekMain.reportSlowCall(t2, warningThreshold, false, className, "getSequenceAnnotationGenerators()", defaultReason);

            t2 = ActivityLog.time();
            component.preferences = plugin.getPreferences();
            ISeekMain.reportSlowCall(t2, warningThreshold, false, className, "getPreferences()", defaultReason);

            t2 = ActivityLog.time();
            component.pluginPreferences = plugin.getPluginPreferences();
            ISeekMain.reportSlowCall(t2, warningThreshold, false, className, "getPluginPreferences()", defaultReason);

            t2 = ActivityLog.time();
            component.documentTypes = plugin.getDocumentTypes();
            ISeekMain.reportSlowCall(t2, warningThreshold, false, className, "getDocumentTypes()", defaultReason);

            t2 = ActivityLog.time();
            component.sequenceGraphFactories = plugin.getSequenceGraphFactories();
            ISeekMain.reportSlowCall(t2, warningThreshold, false, className, "getSequenceGraphFactories()", defaultReason);

            t2 = ActivityLog.time();
            component.treeViewerFactories = plugin.getTreeViewerExtensionFactories();
            // Tree and sequence viewer extension factories are fetched together and timed under
            // one report label.
            component.sequenceViewerFactories = plugin.getSequenceViewerExtensionFactories();
            ISeekMain.reportSlowCall(t2, warningThreshold, false, className, "getTreeViewerExtensionFactories()", defaultReason);

            // A null from any checked getter throws here, is caught below, and ends the method
            // with nothing registered.
            if (component.sequenceGraphFactories == null) {
                throw new NullPointerException("GeneiousPlugin.sequenceGraphFactories cannot return null");
            }
            if (component.treeViewerFactories == null) {
                throw new NullPointerException("GeneiousPlugin.treeViewerExtensionFactories cannot return null");
            }
            if (component.sequenceViewerFactories == null) {
                throw new NullPointerException("GeneiousPlugin.sequenceViewerExtensionFactories cannot return null");
            }
            if (component.documentTypes == null) {
                throw new NullPointerException("GeneiousPlugin.getDocumentTypes cannot return null");
            }
            if (component.documentOperations == null) {
                throw new NullPointerException("GeneiousPlugin.getOperations() cannot return null");
            }
            if (component.annotationGenerators == null) {
                throw new NullPointerException("GeneiousPlugin.sequenceAnnotationGenerators() cannot return null");
            }
            if (component.documentActions == null) {
                throw new NullPointerException("GeneiousPlugin.getDocumentActions() cannot return null");
            }
            if (component.fileImporters == null) {
                throw new NullPointerException("GeneiousPlugin.getFileImporters() cannot return null");
            }
            if (component.assemblers == null) {
                throw new NullPointerException("GeneiousPlugin.getAssemblers() cannot return null");
            }
            if (component.fileExporters == null) {
                throw new NullPointerException("GeneiousPlugin.getFileExporters() cannot return null");
            }
            if (component.viewerFactories == null) {
                throw new NullPointerException("GeneiousPlugin.getViewerFactories() cannot return null");
            }

            // Each generator and operation must supply action options. The check happens before
            // any registration, so one bad item blocks the whole plugin rather than leaving it
            // half registered.
            for (SequenceAnnotationGenerator annotationGenerator : component.annotationGenerators) {
                if (annotationGenerator.getActionOptions() == null) {
                    throw new NullPointerException("SequenceAnnotationGenerator.getActionOptions() cannot return null for generator " + annotationGenerator.getUniqueId());
                }
            }

            for (DocumentOperation documentOperation : component.documentOperations) {
                if (documentOperation.getActionOptions() == null) {
                    throw new NullPointerException("DocumentOperation.getActionOptions() cannot return null for operation " + documentOperation.getUniqueId());
                }
            }

            // Each declared license is checked with the flag true; the boolean result is not used
            // here.
            for (License.PluginLicense pluginLicense : plugin.getPluginLicenses()) {
                PluginLicenses.isLicensed(pluginLicense, true);
            }

            ISeekMain.reportSlowCall(t1, warningThreshold, true, className, "get()", ". This should be almost instant. The plugin should only load classes and store the parameters for use later.");

        } catch (final RuntimeException ex) {
            final String error = "Failed to initialise plugin " + className;
            ActivityLog.logError(error);
            ex.printStackTrace();
            // In tests, or for the local database plugin, the failure is rethrown with a
            // "tellUser:" message. A cause whose message already starts with "tellUser:" keeps
            // that message. For example, the cause "tellUser:Disk full" stays "tellUser:Disk
            // full", while any other cause becomes "tellUser:Failed to initialise plugin X".
            if (TestGeneious.isRunningTest() || className.equals(localDatabasePluginClass)) {
                String msg = "tellUser:" + error;
                if (ex.getMessage() != null && ex.getMessage().startsWith("tellUser:")) {
                    msg = ex.getMessage();
                }
                throw new RuntimeException(msg, ex);
            } else {
                // For Nordedex plugins the error is rethrown on the event thread with a
                // "tellUser:" prefix. Other plugins go through the normal error report. In both
                // cases the method returns with nothing registered.
                if (className.startsWith("com.nordedex")) {
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            throw new RuntimeException("tellUser:" + error, ex);
                        }
                    });
                } else {
                    ErrorUtilities.displayExceptionMessage(error, ex);
                }
                return;
            }
        }
        // The record and all registrations happen under the class monitor, which disablePlugin and
        // the find methods also hold, so they never see a plugin whose components are only partly
        // recorded.
        synchronized(PluginManager.class) {
            pluginComponents.put(plugin, component);

            for (final DocumentOperation documentOperation : component.documentOperations) {
                OperationRegistry.registerOperation(documentOperation);
            }

            for (final SequenceAnnotationGenerator annotationGenerator : component.annotationGenerators) {
                SequenceAnnotationGeneratorRegistry.register(annotationGenerator);
            }

            for (SequenceGraphFactory factory : component.sequenceGraphFactories) {
                SequenceGraphFactoryRegistry.register(factory);
            }

            for (TreeViewerExtension.Factory factory : component.treeViewerFactories) {
                TreeViewerExtensionRegistry.register(factory);
            }

            for (SequenceViewerExtension.Factory factory : component.sequenceViewerFactories) {
                SequenceViewerExtensionRegistry.registerFactory(factory);
            }

            for (final DocumentAction documentAction : component.documentActions) {
                OperationRegistry.registerAction(documentAction);
            }

            for (DocumentFileImporter fileImporter : component.fileImporters) {
                FileImporterManager.addDocumentFileImporter(fileImporter);
            }

            for (DatabaseFolderImporter databaseFolderImporter : component.databaseFolderImporters) {
                FileImporterManager.addDatabaseFolderImporter(databaseFolderImporter);
            }

            for (Assembler assembler : component.assemblers) {
                // Assemblers have no separate registry: they go into the local assemblerList.
                assemblerList.add(assembler);
            }

            for (DocumentFileExporter fileExporter : component.fileExporters) {
                // An exporter that is also an external viewer goes into ExternalViewerRegistry and
                // is still added as an ordinary exporter.
                if (fileExporter instanceof DocumentFileExporterAndExternalViewer) {
                    ExternalViewerRegistry.register((DocumentFileExporterAndExternalViewer) fileExporter);
                }
                FileExporterManager.addExporter(fileExporter);
            }

            for (DocumentViewerFactory viewerFactory : component.viewerFactories) {
                ViewerFactories.register(viewerFactory);
            }

            for (DocumentType type : component.documentTypes) {
                DocumentTypeRegistry.register(type);
            }

            // Stored user values, keyed by the plugin class name, are loaded into the preferences
            // before the panel is added.
            PreferencePane2.importFromUserPreferences(component.preferences, className);
            PreferencesRegistry.addPanel(plugin.getName(), className, component.preferences, plugin.getIcons());
            for (PluginPreferences pluginPreferences : component.pluginPreferences) {
                PreferencesRegistry.addPluginPanel(pluginPreferences);
            }
            if (!TestGeneious.isRunningTest()) {
                logger.fine("enable plugin.2 " + plugin.getName());
            }
            // Each service gets its stored preferences (keyed by the service class name), is
            // announced to the services manager, and then gets its own panel. The finally block
            // only logs. An exception from a service leaves the method before finished is set and
            // the feature flag is enabled, and the items registered above stay in place.
            try {
                for (final GeneiousService service : component.services) {
                    final GeneiousPreferences servicePreferences = service.getPreferences();
                    PreferencePane2.importFromUserPreferences(servicePreferences, service.getClass().getName());

                    if (!TestGeneious.isRunningTest()) {
                        logger.fine("enable plugin.2a " + plugin.getName());
                    }

                    ServicesManager.getServices().notifyChildServiceAdded(service);

                    if (!TestGeneious.isRunningTest()) {
                        logger.fine("enable plugin.2b " + plugin.getName());
                    }
                    PreferencesRegistry.addPanel(service.getName(), service.getClass().getName(), servicePreferences, service.getIcons());
                }
            }
            finally {
                if (!TestGeneious.isRunningTest()) {
                    logger.fine("enable plugin.3 " + plugin.getName());
                }
            }
            // Setting finished releases any deferred change notification. The feature flag is
            // keyed by the plugin's display name.
            finished.set(true);
            FeatureFlags.setEnabled(plugin.getName(), true);
        }
        if (!TestGeneious.isRunningTest()) {
            logger.fine("enable plugin.4 " + plugin.getName());
        }
    }

    /**
     * Asks only third-party plugins for a crash contact. No warning is given when a contact is
     * set, when the plugin is a NordedexGeneiousPlugin, when its authors contain the vendor name
     * in the literal, when its class lies in the vendor package, or for the two listed class
     * names.
     */
    private static void warnMissingEmail(GeneiousPlugin plugin) {
        if (plugin.getEmailAddressForCrashes() == null && !(plugin instanceof NordedexGeneiousPlugin) &&
                !plugin.getAuthors().contains("Nordedex") && !plugin.getClass().getName().startsWith("com.nordedex.") &&
                !plugin.getClass().getName().equals("org.suchard.membrane.MembranePredictionPlugin") &&
                !plugin.getClass().getName().equals("speciesDelimitation.SpeciesDelimitationPlugin")) {
            boolean testing = false;
            // The assignment runs only when Java assertions are enabled, so the warning appears
            // only in runs started with assertions on.
            assert testing = true;
            if (testing) {
                String message = "<b>No email address for the plugin \"" + plugin.getName() + "\" specified.</b><br><br>" +
                        "If this is not your plugin, you can avoid this message by deactivating this plugin. " +
                        "If it is yours, please override 'GeneiousPlugin.getEmailAddressForCrashes()' to " +
                        "provide an email address that reports about errors in this plugin will be sent to.";
                logger.warning(message);
                // Headless runs only log the warning; a dialog is shown only when there is a UI.
                if (!Geneious.isHeadless()) {
                    Dialogs.showMessageDialog(message, "Plugin doesn't specify email contact address", null,
                            Dialogs.DialogIcon.WARNING);
                }
            }
        }
    }

    /**
     * Other plugins get a data folder named after their class name. The local database plugin's
     * data moves once from the folder "local" to ".localDatabase". If the old folder still exists
     * afterwards, the error is logged and the old folder stays in use, so the data is not split
     * between two places.
     */
    private static File getPluginDataFolder(String pluginName) {
        if (pluginName.equals(localDatabasePluginClass)) {
            File oldFolder = DataLocation.getDataFolder("local");
            File newLocation = DataLocation.getDataFolder(".localDatabase");
            // The rename is attempted only when the new folder is absent, so an existing new
            // folder is never overwritten. The check that follows covers both a failed rename and
            // the case where both folders already existed.
            if (oldFolder.exists() && !newLocation.exists()) {
                oldFolder.renameTo(newLocation);
            }
            if (oldFolder.exists()) {
                ActivityLog.logError("Failed to rename " + oldFolder + " to " + newLocation);
                return oldFolder;
            }
            if (!newLocation.exists()) newLocation.mkdirs();
            // Windows does not treat a leading dot as hidden, so the attribute is set there with
            // "attrib +h". If setting it fails, the folder is still returned.
            if (SystemUtilities.isWindows() && !newLocation.isHidden()) {
                ActivityLog.log("Setting hidden attribute on folder " + newLocation);
                try {
                    Runtime.getRuntime().exec(new String[]{"attrib", "+h", newLocation.getCanonicalPath()});
                } catch (IOException ex) {
                    ActivityLog.logError("Can't set data folder as hidden");
                    ex.printStackTrace();
                }
            }
            return newLocation;
        }
        else {
            return DataLocation.getDataFolder(pluginName);
        }
    }

    /**
     * Clears the active flag and unregisters the components. If no components were recorded, it
     * returns before reinstantiating or touching the feature flag. With reinstantiate, a fresh
     * instance is created from the same class loader so the next initialize starts from a new
     * object; wrapper plugins keep their instance. The feature flag uses the old instance's name.
     */
    private static synchronized void disableInstalled(InstalledPlugin iplugin, boolean reinstantiate) {
        if (!iplugin.isActive()) {
            return;
        }
        iplugin.setActive(false);
        GeneiousPlugin plugin = iplugin.getPlugin();
        if (!disablePlugin(plugin)) {
            return;
        }
        if (reinstantiate && !(plugin instanceof WrapperPlugin)) {
            iplugin.setPlugin(LoadPlugins.instantiatePlugin(iplugin.getPlugin().getClass().getClassLoader(), iplugin.getClassName()));
        }

        FeatureFlags.setEnabled(plugin.getName(), false);
    }

    /**
     * Removes the plugin's recorded components and unregisters every item registerPluginComponents
     * added, then shuts down its services and finally the plugin itself. It returns false, with a
     * warning, when nothing was recorded. The entry is removed before the null check, so a
     * repeated call only warns.
     */
    public static synchronized boolean disablePlugin(GeneiousPlugin plugin) {
        logger.fine("disable plugin =" + plugin.getName());
        PluginComponents plc = pluginComponents.get(plugin);
        pluginComponents.remove(plugin);
        if (plc == null) {
            logger.warning("trying to disable plugin that hasn't been enabled " + plugin.getName());
            return false;
        }
        plugin.removePluginChangedListener(plc.changeListener);
        for (DocumentOperation op : plc.documentOperations) {
            OperationRegistry.unregisterOperation(op, true);
        }

        for (SequenceGraphFactory factory : plc.sequenceGraphFactories) {
            SequenceGraphFactoryRegistry.unregister(factory);
        }
        for (TreeViewerExtension.Factory factory : plc.treeViewerFactories) {
            TreeViewerExtensionRegistry.unregister(factory);
        }

        for (SequenceViewerExtension.Factory factory : plc.sequenceViewerFactories) {
            SequenceViewerExtensionRegistry.unregisterFactory(factory);
        }
        for (DocumentAction documentAction : plc.documentActions) {
            OperationRegistry.unregisterAction(documentAction);
        }
        for (SequenceAnnotationGenerator annotationGenerator : plc.annotationGenerators) {
            SequenceAnnotationGeneratorRegistry.unregister(annotationGenerator);
        }
        for (DocumentFileImporter importer : plc.fileImporters) {
            FileImporterManager.removeDocumentFileImporter(importer);
        }
        for (DatabaseFolderImporter importer : plc.databaseFolderImporters) {
            FileImporterManager.removeDatabaseFolderImporter(importer);
        }
        for (Assembler assembler : plc.assemblers) {
            assemblerList.remove(assembler);
        }
        for (DocumentFileExporter exporter : plc.fileExporters) {
            FileExporterManager.removeExporter(exporter);
        }
        for (DocumentViewerFactory factory : plc.viewerFactories) {
            ViewerFactories.unregister(factory);
        }
        for (DocumentType type : plc.documentTypes) {
            DocumentTypeRegistry.unregister(type);
        }
        PreferencesRegistry.removePanel(plugin.getName(), plugin.getClass().getName(), plc.preferences, plugin.getIcons());
        for (PluginPreferences preferences : plc.pluginPreferences) {
            PreferencesRegistry.removePluginPanel(preferences);
        }
        // A service is shut down through its ServiceRegistry handle when one exists for its unique
        // ID, and directly otherwise. It is then announced as removed and its preference panel is
        // taken down.
        for (GeneiousService service : plc.services) {
            final ServiceHandle internalService = ServiceRegistry.getServiceById(service.getUniqueID());
            if (internalService != null) {
                internalService.shutdown();
            }
            else {
                service.shutdown();
            }
            ServicesManager.getServices().notifyChildServiceRemoved(service);
            PreferencesRegistry.removePanel(service.getName(), service.getClass().getName(),
                    service.getPreferences(), service.getIcons());
        }
        // The plugin's own shutdown comes last, after all of its contributions are gone.
        plugin.shutdown();
        return true;
    }

    /**
     * Startup entry point, to be called on the event thread. It installs the class finder, loads
     * every plugin source, then sets started and runs the first activation pass.
     */
    public static void initializePlugins() {
        Utils.assertIsDispatchThread();
        initSerializer();
        started = true;
        startPlugins();
    }

    /**
     * Registers the plugins and then runs an activation pass. That pass does nothing if
     * initializePlugins has not run yet or another pass is in progress.
     */
    public static void enablePlugins(GeneiousPlugin... plugins) {
        for (GeneiousPlugin plugin : plugins) {
            enablePlugin(plugin);
        }
        startPlugins();
    }

    /**
     * Only records the plugins; they stay inactive until the next startPlugins.
     */
    public static void addPlugins(GeneiousPlugin... plugins) {
        for (GeneiousPlugin plugin : plugins) {
            enablePlugin(plugin);
        }
    }

    /**
     * Writes the preference only when the effective value changes, then lets startPlugins apply
     * it. For example, a disabled-by-default plugin with no stored key reads as false, so
     * setPluginEnabled(name, false) returns without writing.
     */
    public static void setPluginEnabled(String name, boolean b) {
        boolean old = isPluginEnabled(name);
        if (old == b) {
            return;
        }
        //only set if we need to
        preferences().putBoolean(name, b);
        startPlugins();
    }

    /**
     * Refreshes each wrapper's enabled flag from preferences and returns the installed plugins,
     * hiding the local database, agent, sequence search and tutorial plugins by class-name match.
     * Wrappers without a plugin or marked not installed are skipped. A changed flag triggers
     * startNewPlugins, so simply reading this list can start or stop plugins.
     */
    public static synchronized Collection<InstalledPlugin> getUsablePluginWrappers() {
        List<InstalledPlugin> results = new ArrayList<InstalledPlugin>();
        boolean changed = false;
        for (InstalledPlugin iplugin : copyPluginWrappers()) {
            if (iplugin.getPlugin() == null) {
                continue;
            }
            if (iplugin.isNotInstalled()) {
                continue;
            }
            boolean enabled = isPluginEnabled(iplugin.getClassName());
            if (enabled != iplugin.isEnabled()) {
                iplugin.setEnabled(enabled);
                changed = true;
            }
            if (iplugin.getPlugin().getClass().getName().contains(localDatabasePluginClass) || iplugin.getPlugin() instanceof AgentPlugin) {
                //skip
            } else if (iplugin.getPlugin().getClass().getName().contains("com.nordedex.plugins.sequenceSearch.SequenceSearchPlugin")) {
                //skip
            } else if (iplugin.getPlugin().getClass().getName().contains("com.nordedex.plugins.teaching.TutorialPlugin")) {
                //skip
            } else {
                results.add(iplugin);
            }
        }
        if (changed) {
            startNewPlugins();
        }
        return results;
    }

    /**
     * Listed plugins among the usable ones, followed by the uninstalled file plugins from
     * addPluginFile.
     */
    public static List<InstalledPlugin> getAllPluginWrappers() {
        List<InstalledPlugin> results = new ArrayList<InstalledPlugin>();
        for (InstalledPlugin iplugin : getUsablePluginWrappers()) {
            if (iplugin.isListed()) {
                results.add(iplugin);
            }
        }
        for (InstalledPlugin iplugin : filePlugins) {
            results.add(iplugin);
        }
        return results;
    }

    /**
     * When called on the event thread, the activation pass runs on a new named thread instead;
     * otherwise it runs on the calling thread.
     */
    private static void startNewPlugins() {
        if (SwingUtilities.isEventDispatchThread()) {
            new Thread("start newly available plugin(s)") {
                public void run() {
                    startPlugins();
                }
            }.start();
        } else {
            startPlugins();
        }
    }

    /**
     * Active plugins in registration order. Wrappers whose plugin was cleared by an unload are
     * skipped.
     */
    public static synchronized List<GeneiousPlugin> getLoadedPlugins() {
        List<GeneiousPlugin> results = new ArrayList<GeneiousPlugin>();
        for (InstalledPlugin iplugin : copyPluginWrappers()) {
            if (iplugin.getPlugin() == null) {
                continue;
            }
            if (iplugin.isActive()) {
                results.add(iplugin.getPlugin());
            }
        }
        return results;
    }

    public static boolean isStarted() {
        return started;
    }

    /**
     * Brings the active set into line with preferences. Active plugins that are now disabled are
     * torn down. Enabled inactive plugins are initialized on one thread each, in rounds, so a
     * plugin starts only after each dependency is active or known to be missing. The calling
     * thread waits until every started initializer has finished.
     */
    public static void startPlugins() {
        if (!started) {
            return;
        }
        // getAndSet checks and claims the flag in one atomic step, so only one pass runs at a
        // time.
        if (startingPlugins.getAndSet(true)) {
            return;
        }
        AtomicInteger numBusy = new AtomicInteger();
        Preferences preferences = preferences();
        preferences.put(lastVersionRunKey, Geneious.getVersion());
        Utils.assertIsDispatchThread();
        logger.fine("startPlugins ()");
        boolean hasLocal = false;
        boolean doTellManager = false;
        long t1 = ActivityLog.time();

        List<InstalledPlugin> wrappers = copyPluginWrappers();
        final List<PluginTiming> timings = new ArrayList<PluginTiming>();

        // readyPluginsNoDeps holds plugins that declare an empty dependency list. readyPlugins
        // holds those with a null or non-empty list, which start only after the whole first batch
        // has finished.
        Set<InstalledPlugin> readyPluginsNoDeps = new LinkedHashSet<InstalledPlugin>();
        Set<InstalledPlugin> readyPlugins = new LinkedHashSet<InstalledPlugin>();
        Set<String> allPluginNamesAndClasses = new HashSet<String>();
        // Names that count as satisfied dependencies: plugins already active, dependencies that
        // are not installed, and each plugin as its initializer finishes. Both class names and
        // display names are added, so a dependency may be given as either.
        final Set<String> acceptableDependencies = new HashSet<String>(); // Includes missing dependencies
        for (InstalledPlugin iplugin : wrappers) {
            allPluginNamesAndClasses.add(iplugin.getClassName());
            if (iplugin.getPlugin() != null) {
                allPluginNamesAndClasses.add(iplugin.getPlugin().getName());
            }
            if (iplugin.isEnabled() && iplugin.isActive()) {
                acceptableDependencies.add(iplugin.getClassName());
                if (iplugin.getPlugin() != null) {
                    acceptableDependencies.add(iplugin.getPlugin().getName());
                }
            }
        }
        for (final InstalledPlugin iplugin : wrappers) {
            if (iplugin.getClassName().equals(localDatabasePluginClass)) {
                hasLocal = true;
            }
            if (iplugin.getPlugin() == null) {
                continue;
            }
            iplugin.setEnabled(isPluginEnabled(iplugin.getClassName()));
            // Only plugins with no stored value are touched. A state equal to the default removes
            // the key; any other state is written, so the file holds only explicit choices.
            if (FilePreferences.getValue(preferences.absolutePath(), iplugin.getClassName()) == null) {
                if (iplugin.isEnabled() == isDefaultEnabled(iplugin.getClassName())) {
                    preferences.remove(iplugin.getClassName());  //should reduce some of the number of writes to prefs
                } else {
                    preferences.putBoolean(iplugin.getClassName(), iplugin.isEnabled());
                }
            }
            if (iplugin.isEnabled() && !iplugin.isActive()) {
                List<String> dependencies = iplugin.getDependencies();
                if (dependencies != null) {
                    Set<String> dependencySet = new LinkedHashSet<String>(dependencies);
                    // For example, dependencies [A, X] where A is installed and X is not: the set
                    // shrinks to {X}, which is logged and added to acceptableDependencies, so the
                    // plugin waits only for A.
                    dependencySet.removeAll(allPluginNamesAndClasses);
                    if (!dependencySet.isEmpty()) {
                        ActivityLog.logDetail(iplugin.getPlugin().getName() + " depends on " + StringUtilities.join(", ", dependencySet) + " which isn't installed");
                    }
                    // missing dependencies don't block loading
                    acceptableDependencies.addAll(dependencySet);
                }
                if (dependencies != null && dependencies.isEmpty()) {
                    readyPluginsNoDeps.add(iplugin);
                } else {
                    readyPlugins.add(iplugin);
                }
                doTellManager = true;
            }
            // An enabled flag turned off while the plugin is active tears it down, and a fresh
            // instance is created ready for a later re-enable.
            if (!iplugin.isEnabled() && iplugin.isActive()) {
                disableInstalled(iplugin, true);
                doTellManager = true;
            }
        }
        // Checked after the whole loop: outside tests, a registry without the local database
        // plugin stops startup.
        if (!hasLocal && !TestGeneious.isRunningTest()) {
            throw new IllegalStateException("We did not find a local database plugin");
        }

        // Starts at 1 so that the first dependency round prints as round 2, the batch without
        // dependencies counting as round 1.
        final int[] countRef = new int[]{1};
        long stime = ActivityLog.time();
        // Every plugin without dependencies starts on its own thread at once. The loop after this
        // one polls numBusy every 50 ms until all of them are done.
        for (final InstalledPlugin iplugin : readyPluginsNoDeps) {
            final String friendlyName = iplugin.getClassName();
            final String displayName = iplugin.getPlugin() != null ? iplugin.getPlugin().getName() : null;
            numBusy.incrementAndGet();
            (new Thread("initialize " + friendlyName) {
                public void run() {
                    try {
                        long time1 = SystemUtilities.milliTime();
                        initializePlugin(iplugin);
                        enableInstalled(iplugin);
                        long d = SystemUtilities.milliTime() - time1;
                        // Several initializer threads finish at the same time and these are plain
                        // collections, so their updates are serialized on the timings monitor.
                        synchronized (timings) {
                            timings.add(new PluginTiming(friendlyName, d));
                            if (displayName != null) {
                                acceptableDependencies.add(displayName);
                            }
                            acceptableDependencies.add(friendlyName);
                        }
                    } finally {
                        numBusy.decrementAndGet();
                    }
                }
            }).start();
        }
        while (numBusy.get() > 0) ThreadUtilities.sleep(50);
        ActivityLog.logTime(stime, 0, "Initialize all plugins without dependencies - " + readyPluginsNoDeps.size() + " plugins: " + readyPluginsNoDeps.stream().map(InstalledPlugin::getClassName).collect(Collectors.toList()));
        stime = ActivityLog.time();

        // Each pass starts every waiting plugin whose remaining dependencies are all satisfied,
        // then sleeps 50 ms. The loop keeps going while initializers are still busy, because a
        // finishing plugin can unblock others. For example, with B depending on A and C on B, A
        // starts in one pass, B in a later pass once A's thread has added its names, and C after
        // that.
        while (!readyPlugins.isEmpty() || numBusy.get() > 0) {
            Iterator<InstalledPlugin> iter = readyPlugins.iterator();
            List<InstalledPlugin> initializedList = new ArrayList<InstalledPlugin>();
            while (iter.hasNext()) {
                final InstalledPlugin iplugin = iter.next();
                List<String> dependencies = iplugin.getDependencies();
                if (dependencies != null) {
                    // The list is copied so that removing satisfied entries does not change the
                    // plugin's own dependency list.
                    dependencies = new ArrayList<String>(dependencies);
                    for (Iterator<String> iter2 = dependencies.iterator(); iter2.hasNext(); ) {
                        String p = iter2.next();
                        if (acceptableDependencies.contains(p)) {
                            iter2.remove();
                        }
                    }
                    if (dependencies.size() > 0) {
                        continue;
                    }
                }
                initializedList.add(iplugin);
                final String friendlyName = iplugin.getClassName();
                final String displayName = iplugin.getPlugin() != null ? iplugin.getPlugin().getName() : null;
                numBusy.incrementAndGet();
                (new Thread("initialize " + friendlyName) {
                    public void run() {
                        try {
                            long time1 = SystemUtilities.milliTime();
                            initializePlugin(iplugin);
                            enableInstalled(iplugin);
                            long d = SystemUtilities.milliTime() - time1;
                            synchronized (timings) {
                                timings.add(new PluginTiming(friendlyName, d));
                                if (displayName != null) {
                                    acceptableDependencies.add(displayName);
                                }
                                acceptableDependencies.add(friendlyName);
                            }
                        } finally {
                            numBusy.decrementAndGet();
                        }
                    }
                }).start();
            }
            if (initializedList.size() > 0) {
                GeneralUtilities.println("Plugin Initialization Round " + (++countRef[0]) + " started " + initializedList.size() + " plugins: " + initializedList.stream().map(InstalledPlugin::getClassName).collect(Collectors.toList()));
            }
            // Started plugins are removed after the iteration, so the next pass examines only
            // those still waiting.
            readyPlugins.removeAll(initializedList);
            ThreadUtilities.sleep(50);
        }

        ActivityLog.logTime(stime, 0, "Initialize all plugins with dependencies");


        synchronized(PluginManager.class) {
            ActivityLog.logTime(t1, 0, "to initialize all plugins");

            // Sorted slowest first. The comparator subtracts int milliseconds.
            Collections.sort(timings, (o1, o2) -> o2.millis - o1.millis);
            for (PluginTiming timing : timings) {
                String pname = ISeekMain.getSimpleName(timing.pluginName);
                String d = ActivityLog.formatDuration(timing.millis * 1000);
                // For example, 2500 ms is only printed, while 3500 ms is printed and also raises
                // the slow-plugin warning.
                if (timing.millis > 2000) {
                    GeneralUtilities.println("initialize " + pname + " took " + d);
                }
                if (timing.millis > 3000) {

                    ISeekMain.showSlowWarning(pname + " (" + d + ")", timing.millis);
                }
            }

            ISeekMain.setStatus("Plugins Loaded");
            // Operation availability is refreshed on the event thread now that the plugin set has
            // changed.
            ThreadUtilities.invokeNowOrLater(new Runnable() {
                @Override
                public void run() {
                    OperationRegistry.refreshSelection();
                }
            });
            // Plugin-change listeners are fired only when this pass activated or tore down at
            // least one plugin.
            if (doTellManager) {
                PluginChangeRegistry.firePluginsChanged();
            }

            // Released inside the class lock, at the very end of a completed pass.
            startingPlugins.set(false);
        }
    }

    /**
     * Pairs a plugin class name with its initialization time, for the report sorted at the end of
     * startPlugins.
     */
    private static class PluginTiming {
        String pluginName;
        int millis;

        PluginTiming(String pluginName, long millis) {
            this.pluginName = pluginName;
            // Narrowed from long to int for the comparator's subtraction.
            this.millis = (int) millis;
        }
    }


    /**
     * Resolution order: the application's own loader, then classes already loaded by any plugin's
     * loader, then plugins whose package is a prefix of the name, then every other plugin. If all
     * fail, the miss is logged once per class name and the original ClassNotFoundException is
     * rethrown. The document serializer resolves class names through this method.
     */
    public static Class loadClass(String pluginClass) throws ClassNotFoundException {
        long start = ActivityLog.time();
        try {
            return Class.forName(pluginClass);
        } catch (ClassNotFoundException e) {
            List<InstalledPlugin> wrappers = copyPluginWrappers();
            for (InstalledPlugin iplugin : wrappers) {
                Class cls = iplugin.findLoadedClass(pluginClass);
                if (cls != null) {
                    return cls;
                }
            }
            // For example, "com.a.x.Foo" is looked up first in a plugin whose package is
            // "com.a.x", and only then in unrelated plugins.
            for (InstalledPlugin iplugin : wrappers) {
                //plugins whose package matches the class are tried first
                if (pluginClass.startsWith(iplugin.getPackageName())) {
                    Class cls = iplugin.findClass(pluginClass);
                    if (cls != null) {
                        return cls;
                    }
                }
            }
            for (InstalledPlugin iplugin : wrappers) {
                if (pluginClass.startsWith(iplugin.getPackageName())) {
                    // already tried
                } else {
                    Class cls = iplugin.findClass(pluginClass);
                    if (cls != null) {
                        return cls;
                    }
                }
            }
            // loggedMissingClasses.add returns false for a name already logged, so each missing
            // class is logged once. The log4j Logger is never logged.
            if (!pluginClass.equals("org.apache.log4j.Logger")) {
                if (loggedMissingClasses.add(pluginClass)) {
                    ActivityLog.logTime(start, 0, "to not find class " + pluginClass + " in any class loader");
                }
            }
            throw e;
        }
    }

    /**
     * Registers the plugin from information that was already read, then runs an activation pass,
     * on a new thread when called from the event thread.
     */
    public static void loadPluginFile(LoadPlugins.PluginInfo pluginInfo) {
        enableLoadedPlugin(pluginInfo);
        startNewPlugins();
    }

    /**
     * Builds a wrapper marked not installed, so the plugin can be listed without its contributions
     * being registered. A load failure becomes a RuntimeException because the caller is expected
     * to have checked the file already.
     */
    public static void addPluginFile(File pluginFile) {
        try {
            LoadPlugins.PluginInfo info = LoadPlugins.loadPlugin(pluginFile, false);
            GeneiousPlugin plugin = LoadPlugins.instantiatePlugin(info.createClassLoader(), info.name);
            InstalledPlugin iplugin = new InstalledPlugin(plugin);
            iplugin.setPluginFile(pluginFile);
            iplugin.markNotInstalled();
            filePlugins.add(iplugin);
        } catch (LoadPlugins.FailedToLoadPluginException e) {
            throw new RuntimeException("Should not happen since we verified the plugin already: " + pluginFile.getName(), e);
        }
    }

    /**
     * @param pluginName the name the plugin is registered under
     * @return false if this doesn't work and requires a restart
     */
    public static synchronized boolean unloadPlugin(String pluginName) {
        // For a registered, installed plugin: disable it, drop it from the registry, clear strong
        // references and try to get its class loader collected. It returns true for a wrapper
        // plugin or when the loader was collected. Otherwise it reloads the plugin from the
        // surviving loader, marks it restart-required and returns false. Unknown or not-installed
        // names are looked up in filePlugins instead.
        InstalledPlugin iplugin = getPluginWrapper(pluginName);
        if (iplugin == null || iplugin.isNotInstalled()) {
            for (InstalledPlugin iplugin2 : filePlugins) {
                if (iplugin2.getClassName().equals(pluginName)) {
                    ClassLoader classLoader = iplugin2.getPlugin().getClass().getClassLoader();
                    // The weak reference lets waitForUnload detect collection. The local strong
                    // references are set to null so this frame does not keep the loader reachable.
                    WeakReference<ClassLoader> weakReference = new WeakReference<ClassLoader>(classLoader);
                    iplugin2.setPlugin(null);
                    classLoader = null;
                    boolean unloaded = waitForUnload(weakReference, "unload classloader for " + pluginName, iplugin2.getClassName()) == null;
                    if (unloaded) {
                        filePlugins.remove(iplugin2);
                        return false;
                    } else {
                        throw new RuntimeException("Should not fail to unload plugin (" + pluginName + ") that is not fully installed. " +
                                "All Geneious has done on this plugin is instantiate the class and call GeneiousPlugin.getName(). " +
                                "So this bug is probably due to a plugin that breaks the plugin model by either " +
                                "starting threads or storing a reference to itself under classes outside of the plugin");
                    }
                }
            }
            // Reached when no file plugin matched: true when the name was unknown, false when it
            // is registered but marked not installed.
            return iplugin == null;
        }
        GeneiousPlugin plugin;
        {
            ClassLoader classLoader = iplugin.getPlugin().getClass().getClassLoader();
            WeakReference<ClassLoader> weakReference = new WeakReference<ClassLoader>(classLoader);
            {
                disableInstalled(iplugin, false);
                // Whether the plugin is a wrapper is captured before the plugin is cleared. A
                // wrapper returns without waiting for collection.
                boolean isWrapper = iplugin.getPlugin() instanceof WrapperPlugin;
                iplugin.setPlugin(null);
                synchronized (pluginWrappers) {
                    pluginWrappers.remove(pluginName);
                }
                if (isWrapper) {
                    return true;
                }
                String pluginName2 = iplugin.getClassName();
                {
                    // Every local that could reach the plugin or its loader is cleared before
                    // garbage collection is attempted.
                    plugin = null;
                    classLoader = null;
                    iplugin = null;
                }
                ClassLoader transitionLoader = waitForUnload(weakReference, "unload classloader for " + pluginName, pluginName2);
                if (transitionLoader == null) {
                    //the class loader was collected
                    return true;
                }
                //the old class loader is still in use, so the plugin is loaded again from it
                loadAndEnablePlugin(transitionLoader, pluginName);
                iplugin = getPluginWrapper(pluginName);
                iplugin.setRestartRequired(true);
                if (iplugin.getPlugin() == null) {
                    throw new IllegalStateException("plugin shouldn't be null since the addPlugin call above 3 lines above should have set it");
                }
                return false;
            }
        }
    }

    /**
     * Uses reflection on MethodType's private intern table to run its stale-entry cleanup, so
     * interned method types no longer reach plugin classes. This relies on JDK internal names, and
     * any reflective failure is rethrown as RuntimeException.
     */
    private static void expungeMethodTypeCache() {
        try {
            Field f = MethodType.class.getDeclaredField("internTable");
            f.setAccessible(true);
            Object cache = f.get(null);
            Method expungeStaleElements = cache.getClass().getDeclaredMethod("expungeStaleElements");
            expungeStaleElements.setAccessible(true);
            expungeStaleElements.invoke(cache);
        } catch (InvocationTargetException e) {
            throw new RuntimeException(e);
        } catch (NoSuchMethodException e) {
            throw new RuntimeException(e);
        } catch (NoSuchFieldException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Clears the toolkit's URL-keyed image cache, which can hold images loaded from plugin jars.
     * The clear runs under the cache's own monitor, and any reflective failure is rethrown.
     */
    private static void clearUrlImageCache() {
        try {
            Field volatileCacheField = Class.forName("sun.awt.SunToolkit").getDeclaredField("urlImgCache");
            volatileCacheField.setAccessible(true);
            Object volatileCache = volatileCacheField.get(null);
            Method clear = volatileCache.getClass().getDeclaredMethod("clear");
            clear.setAccessible(true);
            synchronized (volatileCache) {
                clear.invoke(volatileCache);
            }
        } catch (NoSuchFieldException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        } catch (NoSuchMethodException e) {
            throw new RuntimeException(e);
        } catch (InvocationTargetException e) {
            throw new RuntimeException(e);
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Removes jar cache entries whose URL text contains pluginName, plus the reverse entries for
     * the same JarFile objects. For example, pluginName "com.a.FooPlugin" removes every URL key
     * containing that text. The key set is copied first so removal does not disturb iteration.
     */
    private static void clearJarFileCache(String pluginName) {
        try {
            Class jarFileFactoryClass = Class.forName("sun.net.www.protocol.jar.JarFileFactory");
            Method getInstance = jarFileFactoryClass.getDeclaredMethod("getInstance");
            getInstance.setAccessible(true);
            Object jarFileFactory = getInstance.invoke(null);

            synchronized (jarFileFactory) {
                Field fileCacheField = jarFileFactoryClass.getDeclaredField("fileCache");
                fileCacheField.setAccessible(true);
                HashMap<URL, JarFile> fileCache = (HashMap<URL, JarFile>) fileCacheField.get(null);

                Set<Object> urls = new HashSet<Object>(fileCache.keySet());
                Set<JarFile> removedFiles = new HashSet<JarFile>();
                for (Object key : urls) {
                    if (key.toString().contains(pluginName)) {
                        GeneralUtilities.println("remove " + key + " -> " + fileCache.get(key));
                        removedFiles.add(fileCache.remove(key));
                    }
                }

                Field urlCacheField = jarFileFactoryClass.getDeclaredField("urlCache");
                urlCacheField.setAccessible(true);
                HashMap<JarFile, URL> urlCache = (HashMap<JarFile, URL>) urlCacheField.get(null);

                for (JarFile file : removedFiles) {
                    urlCache.remove(file);
                }
            }
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        } catch (NoSuchMethodException e) {
            throw new RuntimeException(e);
        } catch (InvocationTargetException e) {
            throw new RuntimeException(e);
        } catch (NoSuchFieldException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Makes up to 10 attempts, 100 ms apart. Each attempt posts an empty task to the event thread,
     * requests garbage collection, clears the clipboard, the Jackson type cache, the method type
     * table, the image cache and the jar cache, then checks the weak reference. It returns null
     * once the loader is gone, or the loader itself when it survives the final check.
     */
    private static ClassLoader waitForUnload(WeakReference<ClassLoader> weakReference, String msg, String pluginName) {
        ClassLoader classLoader;
        for (int n = 1; n <= 10; n++) {
            ThreadUtilities.invokeNowOrLater(new Runnable() {
                public void run() {
                }
            });
            System.gc();
            com.nordedex.geneious.common.privateapi.ClipboardAccess.clear(true);
            TypeFactory.defaultInstance().clearCache();

            expungeMethodTypeCache();
            clearUrlImageCache();
            clearJarFileCache(pluginName);
            classLoader = weakReference.get();
            if (classLoader == null) {
                ActivityLog.log("Yay - we succeeded at " + msg + " on try " + n);
                return null;
            }
            ThreadUtilities.sleep(100);
        }
        classLoader = weakReference.get();
        if (classLoader == null) {
            ActivityLog.log("Yay - we succeeded at " + msg + " on the final try ");
            return null;
        }
        ActivityLog.log(":-( Failed to " + msg + " with classloader=" + classLoader + " hc=" + System.identityHashCode(classLoader));
        return classLoader;
    }

    /**
     * Installs loadClass as the serializer's class finder, so documents that name plugin classes
     * can be read. It then loads plugins, limited to the test's list when running tests, followed
     * by any extra configured plugin classes.
     */
    private static void initSerializer() {
        DocumentSerializer.setCompleteClassFinder(new DocumentSerializer.ClassFinder() {
            @Override
            public Class findClass(String classname) throws ClassNotFoundException {
                return loadClass(classname);
            }
        });
        Set<String> pluginClassNames = null;
        if (TestGeneious.isRunningTest()) {
            pluginClassNames = GeneiousTestImplementation.getPluginsToInitialize();
        }
        loadAllPlugins(pluginClassNames);
        loadConfiguredPlugins();
    }

    /**
     * True only when the property is exactly "true"; any other value, or none, means false.
     */
    private static boolean isLibraryMode() {
        return Boolean.TRUE.toString().equals(System.getProperty(libraryModeProperty, Boolean.FALSE.toString()));
    }

    /**
     * @param pluginNames - The plugins to load if running tests. May be null.
     */
    public static void loadAllPlugins(Set<String> pluginNames) {
        // && binds tighter than ||, so loadAll holds for a test run outside a distribution, or in
        // library mode. Plugin names then come from jar manifests in a distribution, or from a
        // class-path scan otherwise.
        boolean loadAll = TestGeneious.isRunningTest() && !PrivateApiUtilities.isRunningFromADistribution() || isLibraryMode();

        List<String> names = null;
        if (loadAll) {
            names = PrivateApiUtilities.isRunningFromADistribution() ? getPluginNamesFromManifests() : findPluginClassNames();
        }
        // Plugin files are scanned before the class-path plugins are registered, and those names
        // are passed in so that jars for class-path plugins are skipped.
        scanPluginFiles(pluginNames, names);
        if (loadAll) {
            List<String> list;
            // A non-empty test list replaces the discovered names. A null or empty list registers
            // every discovered plugin.
            if (pluginNames == null || pluginNames.isEmpty()) {
                list = names;
            } else {
                list = new ArrayList<String>(pluginNames);
            }
            PluginManager.enablePluginsByName(list);
        } else {
            //Edit plugin-classes.txt to enable different plugins (The preferable way is via the UI).
            if (!PrivateApiUtilities.isRunningFromADistribution()) {
                loadPluginClassesFile();
            }
        }
    }

    /**
     * For example, with version 11.0, "p-11.0-alpha3.jar" and "p-11.0-SNAPSHOT.jar" both match.
     * The version is inserted into the regex unquoted.
     */
    private static boolean matchesCurrentVersion(String str) {
        return str.matches(".+-" + Geneious.getVersion() + "-alpha.*.jar") || str.matches(".+-" + Geneious.getVersion() + "-SNAPSHOT.*.jar");
    }

    /**
     * Reads each plugin file, drops those filtered out below, keeps one entry per plugin name, and
     * then registers the survivors in discovery order.
     */
    private static void scanPluginFiles(Set<String> testPluginNames, List<String> allPluginClassNames) {
        List<File> pluginFiles = LoadPlugins.findPluginFiles();
        Map<String, LoadPlugins.PluginInfo> infoMap = new LinkedHashMap<String, LoadPlugins.PluginInfo>();
        for (File f : pluginFiles) {
            LoadPlugins.PluginInfo info;
            // Files whose names start with "._" are skipped before any read is attempted.
            if (f.getName().startsWith("._")) {
                logger.info("Ignoring " + f.getName() + " since this can't be loaded and will get loaded elsewhere");
                continue;
            }
            try {
                info = LoadPlugins.loadPlugin(f, false);
            } catch (LoadPlugins.FailedToLoadPluginException e) {
                // A file that fails to load is reported in a dialog when there is a UI and logged
                // otherwise; it is skipped either way.
                if (!Geneious.isHeadless()) {
                    LoadPlugins.showLoadFailure(e, true);
                } else {
                    // log the stacktrace if there is an underlying exception
                    logger.log(Level.WARNING, e.getMessage(), e);
                }
                continue;
            }
            // alpha and snapshot jars built for the current version are loaded even if their version number is older
            boolean runOnStartUpAlphaPlugin = info.urls != null && Arrays.stream(info.urls)
                    .anyMatch(url -> matchesCurrentVersion(url.toString()));

            // A bundled Nordedex plugin older than the application is skipped, unless its jar is
            // an alpha or snapshot build of this version.
            if (info.nordedexPlugin && !runOnStartUpAlphaPlugin && VersionNumberUtilities.compare(info.version, Geneious.getVersion()) < 0) {
                ActivityLog.logError("Ignoring old bundled plugin " + info.name + " version=" + info.version + ", file=" + f);
                continue;
            }

            if (testPluginNames != null && !testPluginNames.contains(info.name)) {
                continue;
            }
            if (allPluginClassNames != null && allPluginClassNames.contains(info.name)) {
                //skip since this will be loaded from the classpath
                continue;
            }
            // A name already in the registry is skipped, so built-in and earlier registrations
            // take precedence over files.
            if (getPluginWrapper(info.name) != null) {
                // skip since we already loaded this (hopefully the same plugin)
                continue;
            }
            if (wrapperPluginManager.containsPlugin(info.name)) {
                ActivityLog.logWarning("Ignoring plugin " + info.name + " at " + f + " because it is also in the wrapper plugin development area");
                continue;
            }
            if (!AppBuild.isDistribution() && !TestGeneious.isRunningTest() && isOnMainClasspath(info.name)) {
                ActivityLog.log("Ignoring plugin " + info.name + " that is in the main classpath and installed as a plugin. Plugin found at " + FileUtilities.getCanonicalOrAbsolutePath(info.pluginFile));
                continue;
            }
            //check we don't have duplicate versions of the same plugin.
            {
                // When a name appears twice, the earlier entry is kept if its version compares as
                // equal or greater; otherwise the later file replaces it.
                LoadPlugins.PluginInfo prev = infoMap.get(info.name);
                if (prev != null) {
                    ActivityLog.logError("Plugin " + info.name + " found at " + prev.getLocation() + " version =" + prev.version + " and at " + info.getLocation() + " version=" + info.version);
                    int c = VersionNumberUtilities.compare(prev.version, info.version);
                    if (c >= 0) {
                        continue;   //skip the smaller version
                    }
                }
            }
            infoMap.put(info.name, info);
        }
        for (LoadPlugins.PluginInfo info : infoMap.values()) {
            enableLoadedPlugin(info);
        }
    }

    /**
     * True when the application's own loader can load the class, meaning the plugin is already on
     * the main class path.
     */
    private static boolean isOnMainClasspath(String pluginName) {
        try {
            return pluginClassLoader.loadClass(pluginName) != null;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    /**
     * Instantiates each class through its no-argument constructor. Any failure, including a class
     * that is not a plugin, is wrapped in a RuntimeException and stops the loop.
     */
    public static void enablePluginClasses(String... classNames) {
        for (String className : classNames) {
            try {
                Class cls = Class.forName(className);
                enablePlugin((GeneiousPlugin) cls.newInstance());
            } catch (Exception e) {
                throw new RuntimeException(e);
            }

        }
    }

    /**
     * A wrapper plugin is recorded by instance, with its source folder as the plugin file; any
     * other plugin is instantiated from a new class loader, with its jar as the plugin file. With
     * assertions on, a name that was already registered fails the assertion.
     */
    private static void enableLoadedPlugin(LoadPlugins.PluginInfo loadedInfo) {
        String pluginName = loadedInfo.name;
        boolean needsToEnableButUsedTo = false;
        if (loadedInfo.wrapperPlugin != null) {
            needsToEnableButUsedTo = enableIfAbsent(loadedInfo.wrapperPlugin, pluginName);
            getPluginWrapper(pluginName).setPluginFile(loadedInfo.wrapperPlugin.getSource().getFolder());
        } else {
            needsToEnableButUsedTo = loadAndEnablePlugin(loadedInfo.createClassLoader(), pluginName);
            getPluginWrapper(pluginName).setPluginFile(loadedInfo.pluginFile);
        }
        assert needsToEnableButUsedTo : pluginName;
    }

    /**
     * Skipped in a distribution. A plain line is loaded and failures are logged; "#Name" is loaded
     * with failures ignored; "##..." is a comment. Setting the IGNORE_PLUGIN_NOT_FOUND_ERRORS
     * property silences ClassNotFoundException. Throwable is caught per line so one bad class does
     * not stop the rest. A missing or unreadable file ends with an info message.
     */
    private static void loadPluginClassesFile() {
        if (AppBuild.isDistribution()) {
            return;
        }
        BufferedReader reader = null;
        try {
            File pluginsFile = new File(pluginClassesFile);
            if (!pluginsFile.exists()) {
                //attempt to load the classes file from the classpath
                String resourceName = pluginClassesFile.substring(pluginClassesFile.lastIndexOf("/") + 1);
                pluginsFile = FileUtilities.getResourceForClass(PluginManager.class, "/" + resourceName);
            }
            reader = new BufferedReader(new FileReader(pluginsFile));
            String className;
            boolean ignoreNotFoundExceptions = System.getProperty("IGNORE_PLUGIN_NOT_FOUND_ERRORS") != null;
            while ((className = reader.readLine()) != null) {
                boolean ignore = false;
                if (className.startsWith("#")) {
                    //lines starting with # are still loaded but failures are ignored
                    className = className.substring(1);
                    ignore = true;
                    if (className.startsWith("#")) {
                        //we have a comment!
                        continue;
                    }
                }
                GeneiousPlugin plugin;
                try {
                    long t1 = ActivityLog.time();
                    plugin = (GeneiousPlugin) Class.forName(className).newInstance();
                    // Reported when the constructor takes over 1000 ms.
                    ISeekMain.reportSlowCall(t1, 1000, true, className, "newInstance()", "instantiating a plugin should do no work. If necessary it should initialize things during GeneiousService.initialize() or start a background thread during GeneiousPlugin.initialize()");

                    PluginManager.enablePlugin(plugin);
                } catch (Throwable ex) {
                    if (ignore) {
                        continue;
                    }
                    if (!(ignoreNotFoundExceptions && ex instanceof ClassNotFoundException)) {
                        ActivityLog.logError(StringUtilities.formatStackTrace(ex));
                    }
                }
            }
        } catch (IOException ex) {
            logger.info("Couldn't load plugins for IntelliJ: " + ex.toString());
        } finally {
            GeneralUtilities.attemptClose(reader);
        }
    }

    /**
     * Extra plugin classes come from ISeekMain. A null list means none; any class that cannot be
     * instantiated stops startup with a RuntimeException.
     */
    private static void loadConfiguredPlugins() {
        String[] pluginClassNames = ISeekMain.getExtraPlugins();
        if (pluginClassNames == null) {
            return;
        }
        GeneiousPlugin plugin;
        for (String className : pluginClassNames) {
            try {
                plugin = (GeneiousPlugin) Class.forName(className).newInstance();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            PluginManager.enablePlugin(plugin);
        }
    }

    /**
     * Always false outside a distribution or when headless. A folder that cannot be listed counts
     * as having jars.
     */
    public static boolean hasPluginJars() {
        if (!AppBuild.isDistribution() || Geneious.isHeadless()) {
            return false;
        }
        File bundledPluginsFolder = LoadPlugins.getBundledPluginsFolder();
        String[] filenames = bundledPluginsFolder.list();
        if (filenames == null) {
            return true; //error listing the files - assume a problem.
        }
        for (String filename : filenames) {
            if (filename.endsWith(".jar")) {
                return true;
            }
        }
        return false;
    }

    /**
     * In a distribution, returns the bundled plugin file names with a ".jar" suffix removed
     * case-insensitively, so "Foo.JAR" becomes "Foo". Otherwise it returns every line of the
     * plugin classes file that does not start with '#'. An IOException is printed and whatever was
     * read is returned.
     */
    public static Set<String> getPluginNames() {
        if (AppBuild.isDistribution()) {
            Set<String> plugins = new LinkedHashSet<String>();
            for (File file : LoadPlugins.listPluginFilesToLoad(LoadPlugins.getBundledPluginsFolder())) {
                String name = file.getName();
                if (name.toLowerCase().endsWith(".jar")) {
                    name = name.substring(0, name.length() - 4);
                }
                plugins.add(name);
            }
            return plugins;
        }
        Set<String> plugins = new HashSet<String>();
        try {
            BufferedReader reader = new BufferedReader(new FileReader(pluginClassesFile));
            String line;
            while ((line = reader.readLine()) != null) {
                if (!line.startsWith("#")) {
                    plugins.add(line);
                }
            }
            reader.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return plugins;
    }

    /**
     * For example, "#com.a.P" gives "com.a.P" and "##com.a.Q" gives "com.a.Q", while "###note" and
     * unprefixed lines are ignored.
     */
    public static Set<String> getDisabledPluginNames() {
        Set<String> disabledPlugins = new HashSet<String>();
        try {
            BufferedReader reader = new BufferedReader(new FileReader(pluginClassesFile));
            String line;
            while ((line = reader.readLine()) != null) {
                if (!line.startsWith("###")) {
                    if (line.startsWith("##")) {
                        disabledPlugins.add(line.substring(2));
                    } else if (line.startsWith("#")) {
                        disabledPlugins.add(line.substring(1));
                    }
                }
            }
            reader.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return disabledPlugins;
    }

    /**
     * Skips built-in plugin classes, test-like names and the wrapper plugin class, and
     * instantiates and registers the rest in list order. A reflective failure aborts the whole
     * loop.
     */
    public static void enablePluginsByName(List<String> classNames) {
        for (String className : classNames) {
            if (LoadPlugins.getBuiltInPluginClassNames().contains(className)) {
                continue;
            }
            GeneiousPlugin plugin = null;
            try {
                final String simpleClassName = getSimpleClassName(className);

                //test plugins and the wrapper plugin class are not enabled here
                if (simpleClassName.endsWith("Test") || className.startsWith("com.nordedex.test.") || className.contains("TestPayForPlugin")
                        || className.equals(WrapperPlugin.class.getName())) {
                    // With assertions on, finding a test plugin in a distribution that is not
                    // running tests fails here.
                    assert !AppBuild.isDistribution() || TestGeneious.isRunningTest();
                    continue;
                }
                plugin = (GeneiousPlugin) Class.forName(className).newInstance();
            } catch (InstantiationException e) {
                throw new RuntimeException(e);
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            } catch (ClassNotFoundException e) {
                throw new RuntimeException(e);
            }
            enablePlugin(plugin);
        }
    }

    public static Object getPluginClass() {
        return PluginManager.class;
    }

    /**
     * Tears down every enabled active plugin, reinstantiating each one, in three passes. The first
     * pass handles plugins with a non-empty dependency list, the second those with a null list,
     * and the third the rest, which have an empty list.
     */
    public static synchronized void enableReadyPlugins() {
        for (InstalledPlugin iplugin : copyPluginWrappers()) {
            //first the plugins that have dependencies
            if (iplugin.isEnabled() && iplugin.isActive()) {
                List<String> dependencies = iplugin.getDependencies();
                if (dependencies != null && !dependencies.isEmpty()) {
                    disableInstalled(iplugin, true);
                }
            }
        }
        for (InstalledPlugin iplugin : copyPluginWrappers()) {
            //then the plugins without a dependency list
            if (iplugin.isEnabled() && iplugin.isActive()) {
                List<String> dependencies = iplugin.getDependencies();
                if (dependencies == null) {
                    disableInstalled(iplugin, true);
                }
            }
        }
        for (InstalledPlugin iplugin : copyPluginWrappers()) {
            //then everything remaining
            if (iplugin.isEnabled() && iplugin.isActive()) {
                disableInstalled(iplugin, true);
            }
        }
    }

    /**
     * @return A list of plugin class names. The plugin list is generated via looking at the contents of all the jars in the classpath.
     */
    private static List<String> findPluginClassNames() {
        // Scans class path entries for concrete GeneiousPlugin classes. Directories are searched
        // recursively for files ending in "Plugin.class"; jars are read only when their name
        // matches the rules below. Candidates are loaded with Class.forName, which runs their
        // static initializers, and kept when non-abstract and assignable to GeneiousPlugin.
        long t1 = ActivityLog.time();

        final List<String> classesOnClasspath;
        classesOnClasspath = getClassPathEntries();

        final List<String> classNames = new ArrayList<String>();

        final List<String> jarsBeingLoaded = new ArrayList<String>();

        for (String classPathEntry : classesOnClasspath) {
            // Only "%20" is decoded, to a space; other URL escapes stay as they are.
            File sourceLocation = new File(classPathEntry.replace("%20", " "));
            if (!sourceLocation.exists()) {
                continue;
            }

            boolean isJar = sourceLocation.getPath().endsWith(".jar");

            List<String> moreClasses = new ArrayList<String>();
            if (sourceLocation.isDirectory()) {
                List<File> allClasses = Utils.listAllFiles(sourceLocation, false, new FilenameFilter() {
                    @Override
                    public boolean accept(File file, String name) {
                        return name.endsWith("Plugin.class");
                    }
                });
                if (allClasses.size() > 0) {
                    jarsBeingLoaded.add(classPathEntry);
                }
                for (File classFile : allClasses) {
                    String classFilePath = classFile.getAbsolutePath();
                    String rootSourceLocationPath = sourceLocation.getAbsolutePath();
                    // For example, root /out/classes and file /out/classes/com/a/FooPlugin.class
                    // give "/com/a/FooPlugin.class". The loop below strips ".class", turns
                    // separators into dots and drops the leading dot, ending with
                    // "com.a.FooPlugin".
                    String className = classFilePath.substring(rootSourceLocationPath.length());
                    moreClasses.add(className);
                }
            } else if (isJar) {

                if ((sourceLocation.getName().startsWith("com.nordedex") & sourceLocation.getName().contains("Plugin"))
                        || "big-fat-jar.jar".equals(sourceLocation.getName()) || sourceLocation.getName().contains("geneious-cloud-plugin")) {
                    jarsBeingLoaded.add(classPathEntry);

                    try {
                        List<String> entryNames = Utils.listJarContents(sourceLocation);
                        for (String classFileEntry : entryNames) {
                            if (classFileEntry.startsWith("com/nordedex") && classFileEntry.endsWith("Plugin.class")) {
                                moreClasses.add(classFileEntry);
                            }
                        }
                    } catch (IOException e) {
                        final String message = "IOException reading " + sourceLocation.getAbsolutePath() + ": " + e.getMessage();
                        ActivityLog.log(message);
                    }
                } else {
                    // A jar whose path matches "lasspath", optional digits and then any character
                    // before "jar" is taken as a condensed class-path jar that is not parsed. The
                    // scan stops with an explanatory error rather than silently missing plugins.
                    Pattern CLASSPATH_JAR;
                    CLASSPATH_JAR = Pattern.compile("lasspath(\\d)*.jar");
                    Matcher matcher = CLASSPATH_JAR.matcher(sourceLocation.getPath());
                    if (matcher.find()) {
                        throw new RuntimeException("It looks like IntelliJ is using dynamic.classpath. For tests that need to load all plugins, " +
                                "many of them will be skipped since we don't handle parsing the classpathXXXX.jar file. Please disable this setting in workspace.xml");
                    }
                }
            }

            // keep the non-abstract GeneiousPlugin classes
            for (String classFileEntry : moreClasses) {
                if (classFileEntry.endsWith(".class")) {
                    classFileEntry = classFileEntry.substring(0, classFileEntry.length() - ".class".length());
                }

                // just dots
                final String packageGuess = classFileEntry.replace('/', '.').replace('\\', '.');

                String className = packageGuess;

                if (className.startsWith(".")) {
                    className = className.substring(1);
                }

                // Classes that fail to load are logged and skipped; the scan continues.
                final Class aClass;
                try {
                    aClass = Class.forName(className);
                    if (((aClass.getModifiers() & Modifier.ABSTRACT) == 0)
                            && GeneiousPlugin.class.isAssignableFrom(aClass)) {
                        classNames.add(className);
                    }
                } catch (ClassNotFoundException e) {
                    // not a valid class
                    scanLogger.log(Level.WARNING, "Couldn't load class for " + className + ".  Probably not a valid classname.", e);
                } catch (NoClassDefFoundError e) {
                    scanLogger.log(Level.WARNING, "Couldn't load class for " + className + ".  Probably not a valid classname.", e);
                }
            }
        }

        ActivityLog.logTime(t1, 0, "scanning for plugins");
        scanLogger.info("Loading all plugins from path: " + StringUtilities.join(", ", jarsBeingLoaded));
        scanLogger.info("Loading all plugins found these plugins: " + StringUtilities.join(", ", classNames));
        return classNames;
    }

    /**
     * Splits java.class.path on the platform separator. When running tests, or when the path does
     * not contain "iSeek", it also appends the test.classpath.dir property and the file URLs of a
     * URLClassLoader. Otherwise it returns the raw fixed-size list.
     */
    private static List<String> getClassPathEntries() {
        List<String> classesOnClasspath;

        String classPath = System.getProperty("java.class.path");
        classesOnClasspath = Arrays.asList(classPath.split(Pattern.quote(File.pathSeparator)));
        final boolean failedToLoadAddonsCorrectly = classPath.contains("iSeek");
        if (TestGeneious.isRunningTest() || !failedToLoadAddonsCorrectly) {
            classesOnClasspath = new ArrayList<String>(classesOnClasspath);
            String testClasspath = System.getProperty("test.classpath.dir");
            if (testClasspath != null) {
                classesOnClasspath.add(testClasspath);
                ActivityLog.log("Adding test.classpath.dir to all plugins path. Path=" + testClasspath);
            }

            ClassLoader classloader = PluginManager.class.getClassLoader();
            if (classloader instanceof URLClassLoader) {
                URL[] urls = ((URLClassLoader) classloader).getURLs();
                for (URL url : urls) {
                    if ("file".equals(url.getProtocol())) {
                        classesOnClasspath.add(url.getPath().replace("%20", " "));
                    }
                }
            }
        }
        return classesOnClasspath;
    }

    /**
     * Reads the "geneious-plugin-name" manifest attribute from each existing jar on the class
     * path, in class-path order. Jars that cannot be read, or that lack the attribute, are skipped
     * without a message.
     */
    private static List<String> getPluginNamesFromManifests() {
        long t1 = ActivityLog.time();
        List<String> names = new ArrayList<String>();

        for (String string : getClassPathEntries()) {
            File file = new File(string);
            if(!file.exists() || !file.getName().endsWith(".jar")) {
                continue;
            }

            try(JarFile jarFile = new JarFile(file)) {
                Manifest manifest = jarFile.getManifest();
                if(manifest != null) {
                    String pluginName = manifest.getMainAttributes().getValue("geneious-plugin-name");
                    if(pluginName != null) {
                        names.add(pluginName);
                    }
                }
            } catch (IOException ignored) {
            }
        }
        ActivityLog.logTime(t1, 0, "Getting plugin names from manifests");
        return names;
    }

    /**
     * For example, "com.a.Outer$InnerTest" gives "Outer", because everything from the first '$' is
     * cut. A nested test class is therefore judged by its outer class name.
     */
    private static String getSimpleClassName(String className) {
        int index = className.indexOf("$");
        int endIndex = (index >= 0) ? index : className.length();
        return className.substring(className.lastIndexOf(".") + 1, endIndex);
    }

    /**
     * Returns a copy, so callers cannot change the registry list.
     */
    public static List<Assembler> getAssemblers2() {
        return new ArrayList<Assembler>(assemblerList);
    }

    /**
     * Compares unique IDs against the operations recorded for each plugin. A tree wrapper's ID
     * loses the prefix "TreeDocumentOperationWrapper" plus one separator character before the
     * comparison. It returns the first match in HashMap order, or null when no registered plugin
     * supplies the operation.
     */
    public static synchronized GeneiousPlugin findPluginForOperation(DocumentOperation operation) {
        for (Map.Entry<GeneiousPlugin, PluginManager.PluginComponents> pluginComponentsEntry : pluginComponents
                .entrySet()) {
            for (DocumentOperation documentOperation : pluginComponentsEntry.getValue().documentOperations) {
                String operationId = operation.getUniqueId();
                if (operation instanceof TreeDocumentOperationWrapper) {
                    operationId = operationId.substring("TreeDocumentOperationWrapper".length() + 1);
                }
                if (operationId.equals(documentOperation.getUniqueId())) {
                    return pluginComponentsEntry.getKey();
                }
            }
        }
        return null;
    }

    /**
     * Matches by unique ID among the recorded assemblers and returns null when no registered
     * plugin supplied one with that ID.
     */
    public static synchronized GeneiousPlugin findPluginForAssembler(Assembler assembler) {
        for (Map.Entry<GeneiousPlugin, PluginManager.PluginComponents> pluginComponentsEntry : pluginComponents
                .entrySet()) {
            for (Assembler assembler1 : pluginComponentsEntry.getValue().assemblers) {
                if (assembler.getUniqueId().equals(assembler1.getUniqueId())) {
                    return pluginComponentsEntry.getKey();
                }
            }
        }
        return null;
    }

    /**
     * Matches by unique ID among the recorded annotation generators, returning null when none
     * match.
     */
    public static synchronized GeneiousPlugin findPluginForGenerator(SequenceAnnotationGenerator generator) {
        for (Map.Entry<GeneiousPlugin, PluginManager.PluginComponents> pluginComponentsEntry : pluginComponents
                .entrySet()) {
            for (SequenceAnnotationGenerator sequenceAnnotationGenerator : pluginComponentsEntry.getValue().annotationGenerators) {
                if (generator.getUniqueId().equals(sequenceAnnotationGenerator.getUniqueId())) {
                    return pluginComponentsEntry.getKey();
                }
            }
        }
        return null;
    }

    /**
     * Snapshot of the objects a plugin returned at registration time. disablePlugin unregisters
     * exactly these, even if the plugin would now return different ones.
     */
    static class PluginComponents {
        public Assembler[] assemblers;
        GeneiousService[] services;
        DocumentOperation[] documentOperations;
        DocumentFileImporter[] fileImporters;
        DocumentFileExporter[] fileExporters;
        DatabaseFolderImporter[] databaseFolderImporters;
        DocumentViewerFactory[] viewerFactories;
        DocumentAction[] documentActions;
        SequenceAnnotationGenerator[] annotationGenerators;
        GeneiousPreferences preferences;
        List<PluginPreferences> pluginPreferences;
        DocumentType[] documentTypes;
        SequenceGraphFactory[] sequenceGraphFactories;
        TreeViewerExtension.Factory[] treeViewerFactories;
        SequenceViewerExtension.Factory[] sequenceViewerFactories;
        /**
         * Kept so that disablePlugin can remove the same listener instance it added.
         */
        SimpleListener changeListener;
    }

}
