/*
 * Prepares the application for tests in a fixed order: a one-time core setup (license, service
 * selection, main frame helper, application startup, file formats), then plugin setup. Plugin
 * setup records which plugin class names are wanted. It then either initializes the service
 * catalog on the first run or loads and starts plugins on later runs. Static flags shared across
 * calls keep the core setup, the all-plugins run and the all-bundled run from repeating. Each step
 * goes through runInNonSwingThread, and optional hooks in a test class are called by reflection
 * when that class is on the classpath.
 */
package com.nordedex.geneious.publicapi.plugin;

import com.nordedex.components.DelayDialog;
import com.nordedex.core.services.ServiceManager;
import com.nordedex.core.services.SelectableService;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.iseek.application.ServiceCatalog;
import com.nordedex.iseek.application.ApplicationStartup;
import com.nordedex.iseek.application.LicenseManager;
import com.nordedex.iseek.license.GeneiousLicenseImplementation;
import com.nordedex.iseek.plugin.PluginManager;

import java.awt.Component;
import java.awt.Frame;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.swing.SwingUtilities;

public class GeneiousTestImplementation {
    /**
     * Set after the first initialize call and guards the core setup on every later call.
     */
    private static boolean initialized = false;
    /**
     * False until the first plugin setup has run the service catalog initialization; from then on,
     * plugin setup loads and starts plugins directly instead.
     */
    private static boolean databaseInitialized = false;
    /**
     * These two flags make repeated all-plugins or all-bundled requests return early once such a
     * run has happened.
     */
    private static boolean allPluginsInitialized = false;
    private static boolean allBundledPluginsInitialized = false;
    /**
     * Null after an all-plugins run; otherwise holds the class names from the latest named or
     * bundled request.
     */
    private static Set<String> pluginsToInitialize;

    public static void initialize() {
        if(!initialized) {
            runInNonSwingThread(new Runnable() {
                public void run() {
                    // A test license is faked only when no pro license is detected; if the test
                    // license class or its method cannot be found or called, a regular license
                    // implementation is installed instead.
                    if(!isProLicensed()) {
                        try {
                            //noinspection unchecked
                            Class licenseClass = Class.forName("com.nordedex.iseek.license.TestLicense");
                            licenseClass.getMethod("fakeLicenseIfNotAlreadyAvailable").invoke(null);
                        } catch (Exception e) {
                            // no test license available, fall back to the regular license
                            LicenseManager.setLicense(GeneiousLicenseImplementation.constructAndGetGeneiousLicenseImplementation());
                        }
                    }

                    final TestMainFrameHelper mainFrameHelper = new TestMainFrameHelper();
                    // Service selection follows the test main frame helper, and no folder is ever
                    // offered as user-selected, so getUserSelectedFolder returns null.
                    ServiceUtilities.setImplementation(new ServiceUtilities.Implementation() {
                        public GeneiousService getSelectedService() {
                            SelectableService serviceFolder = mainFrameHelper.getSelectedService();
                            return serviceFolder != null ? serviceFolder.getService(): null;
                        }

                        public WritableDatabaseService getUserSelectedFolder(Component parent) {
                            return null;
                        }
                    });
                    ServiceManager.setMainFrameHelper(mainFrameHelper);
                    ApplicationStartup.initialize();
                    PluginManager.registerFileFormats();
                }
            });
        }
        initialized = true;
    }

    /**
     * Only whether License.isProVersion() throws decides the answer; its returned value is not
     * examined, so any normal return counts as licensed.
     */
    private static boolean isProLicensed() {
        try{
            License.isProVersion();
        } catch (Exception e){
            return false;
        }
        return true;
    }

    /**
     * Calls a public static no-argument method of the optional test initializer class by
     * reflection. If that class is absent the call is skipped silently, while a missing method or
     * a failure inside it is rethrown as a RuntimeException.
     */
    private static void runTestInitializer(String methodName) {
        @SuppressWarnings({"unchecked", "RawUseOfParameterizedType"})
        Class c = null;
        try {
            c = Class.forName("tests.ApplicationInitializerForTesting");
        }
        catch (ClassNotFoundException e) {
            return;
        }

        try {
            Method method = c.getMethod(methodName);
            method.setAccessible(true);
            method.invoke(null);
        } catch (NoSuchMethodException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        } catch (InvocationTargetException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * An empty argument list means all plugins, so initializePlugins() with no names behaves like
     * initializeAllPlugins(); named classes are requested without touching the all or bundled
     * flags.
     */
    public static synchronized void initializePlugins(String ... pluginClassNames) {

        if(pluginClassNames.length == 0) {
            initializeAllPlugins();
            return;
        }
        initializePluginsInternal(pluginClassNames, new GeneiousPlugin[0], false, false);
    }

    /**
     * Adds the given plugin instances to the plugin manager; with no instances the name set
     * becomes empty rather than meaning all plugins.
     */
    public static synchronized void initializePlugins(GeneiousPlugin ... plugins) {
        initializePluginsInternal(new String[0], plugins, false, false);
    }

    public static synchronized void initializeAllPlugins() {
        initializePluginsInternal(new String[0], new GeneiousPlugin[0], true, false);
    }

    public static synchronized void initializeAllBundledPlugins() {
        initializePluginsInternal(new String[0], new GeneiousPlugin[0], false, true);
    }

    public static Set<String> getPluginsToInitialize() {
        return pluginsToInitialize;
    }

    /**
     * Runs the shared plugin setup: core initialization first, then an early return if the
     * requested all or bundled run already happened. After that come direct plugin registration,
     * recording of the name set, and either the catalog step or the plugin load step.
     */
    private static void initializePluginsInternal(final String[] pluginClassNames, final GeneiousPlugin[] plugins, final boolean initializeAllPlugins, final boolean initializeAllBundledPlugins) {
        runInNonSwingThread(new Runnable() {
            @Override
            public void run() {
                initialize();
                if(initializeAllPlugins && allPluginsInitialized)
                    return;
                if(initializeAllBundledPlugins && allBundledPluginsInitialized)
                    return;

                for (GeneiousPlugin plugin : plugins) {
                    PluginManager.addPlugin(plugin);
                }

                if(initializeAllPlugins) {
                    pluginsToInitialize = null;
                    allPluginsInitialized = true;
                }
                else {
                    pluginsToInitialize = new HashSet<String>();
                    pluginsToInitialize.addAll(Arrays.asList(pluginClassNames));
                    if(initializeAllBundledPlugins) {
                        // Bundled setup merges the plugin manager's class list into any names
                        // given.
                        pluginsToInitialize.addAll(PluginManager.readPluginClassList());
                        allBundledPluginsInitialized = true;
                    }
                }

                // On the first run the default selectable service is disabled while the service
                // catalog initializes and is re-enabled afterwards, and the name set is not passed
                // here. Later runs hand pluginsToInitialize to loadPlugins and then start plugins.
                if(!databaseInitialized) {
                    runTestInitializer("shutdownDatabase");
                    SelectableService.DEFAULT.setEnabled(false);
                    ServiceCatalog.initialize();
                    SelectableService.DEFAULT.setEnabled(true);
                    databaseInitialized = true;
                } else {
                    PluginManager.loadPlugins(pluginsToInitialize);
                    PluginManager.startPlugins();
                }
                // Runs after either branch, so the local database service hook is applied on every
                // plugin setup call.
                runTestInitializer("assignLocalDatabaseService");
            }
        });
    }

    /**
     * Off the event dispatch thread the work runs at once on the calling thread. On it, the
     * runnable is passed to a DelayDialog, and this method does not call run itself.
     */
    public static void runInNonSwingThread(Runnable a) {
        if(SwingUtilities.isEventDispatchThread()) {
            // on the event dispatch thread the work is handed to a DelayDialog
            DelayDialog d = new DelayDialog((Frame)null, a, "initializing", true);
            return;
        }
        a.run();
    }
}
