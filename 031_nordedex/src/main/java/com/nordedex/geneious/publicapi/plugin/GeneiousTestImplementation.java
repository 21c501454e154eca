/*
 * Prepares the application's services, licensing and plugins so tests can run without the normal
 * startup. initialize does a one-time setup of licensing, a test main-frame helper, the
 * ServiceUtilities implementation and the plugin registry. Each initializePlugins variant calls it
 * first and then records which plugin class names should load. The first plugin request shuts the
 * database down through an optional test initializer class and bootstraps services again, while
 * later requests reload plugins from the recorded set. Static flags shared by these methods
 * remember what has already run, and the work goes through runInNonSwingThread.
 */
package com.nordedex.geneious.publicapi.plugin;

import com.nordedex.components.DelayDialog;
import com.nordedex.core.services.MainFrameAccess;
import com.nordedex.core.services.ServiceNode;
import com.nordedex.geneious.common.privateapi.DatabaseServices;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.iseek.application.ApplicationSetup;
import com.nordedex.iseek.application.LicenseBridge;
import com.nordedex.iseek.application.ServicesBootstrap;
import com.nordedex.iseek.license.GeneiousLicenseImplementation;
import com.nordedex.iseek.plugin.PluginRegistry;

import java.awt.Component;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

public class GeneiousTestImplementation {

    /**
     * These static flags record completed steps so that repeated calls skip work, and they are
     * shared across the whole process.
     */
    private static boolean initialized = false;
    private static boolean databaseShutdown = false;
    private static boolean allPluginsInitialized = false;
    private static boolean allBundledPluginsInitialized = false;
    /**
     * Holds the class names passed to the plugin registry, where null means every plugin. Each
     * initializePluginsInternal call replaces this set rather than adding to it.
     */
    private static Set<String> pluginsToInitialize;

    public static void initialize() {
        // The setup runs only once, because the flag is set after the runnable returns and later
        // calls then do nothing.
        if(!initialized) {
            runInNonSwingThread(new Runnable() {
                public void run() {
                    // When License.isProVersion throws, a test license is faked through
                    // reflection. If that class or method cannot be found or fails, a real license
                    // implementation is registered instead.
                    if(!hasProVersion()) {
                        try {
                            Class<?> testLicense = Class.forName("com.nordedex.iseek.license.TestLicense");
                            Method initializer = testLicense.getMethod("fakeLicenseIfNotAlreadyAvailable");
                            initializer.invoke(null);
                        }
                        catch (Exception e) {
                            LicenseBridge.registerImplementation(GeneiousLicenseImplementation.constructAndGetGeneiousLicenseImplementation());
                        }
                    }

                    final TestMainFrameHelper mainFrameHelper =  new TestMainFrameHelper();

                    ServiceUtilities.setImplementation(new ServiceUtilities.Implementation() {
                        public GeneiousService getSelectedService() {
                            ServiceNode selectedService = mainFrameHelper.getSelectedService();
                            return selectedService == null ? null : selectedService.getService();
                        }

                        // Always returns null, so callers get no user-selected folder.
                        public WritableDatabaseService getUserSelectedFolder(Component parent) {
                            return null;
                        }

                        public WritableDatabaseService getResultsDestination() {
                            return DatabaseServices.getResultsDestination();
                        }
                    });

                    // The helper is installed before ApplicationSetup and PluginRegistry are set
                    // up, and the selected-service lookup above reads from this same helper.
                    MainFrameAccess.setHelper(mainFrameHelper);
                    ApplicationSetup.configureImplementations();
                    PluginRegistry.setUp();
                }
            });
        }
        initialized = true;
    }

    private static boolean hasProVersion() {
        try {
            License.isProVersion();
            return true;
        }
        catch (Exception e) {
            return false;
        }
    }

    /**
     * Calls a static no-argument method on an optional test class. An absent class is skipped
     * silently, while a missing method or a failure inside it is rethrown as RuntimeException.
     */
    private static void invokeTestInitializer(String methodName) {
        Method method = null;
        try {
            Class<?> applicationInitializer = Class.forName("tests.ApplicationInitializerForTesting");
           method = applicationInitializer.getMethod(methodName);
            method.setAccessible(true);
            method.invoke(null);
        } catch (ClassNotFoundException e) {
            // ignored when the test initializer class is absent
        } catch (NoSuchMethodException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        } catch (InvocationTargetException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * An empty class-name array defers to initializeAllPlugins.
     */
    public static synchronized void initializePlugins(String... pluginClassNames) {
        if(pluginClassNames.length == 0) {
            initializeAllPlugins();
            return;
        }
        initializePluginsInternal(pluginClassNames, new GeneiousPlugin[0], false, false);
    }
    public static synchronized void initializePlugins(GeneiousPlugin... plugins) {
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
     * Example: initializePlugins("x.Y") sets pluginsToInitialize to {"x.Y"}. A later
     * initializeAllPlugins sets it to null and marks all plugins done, so repeating that call
     * returns early.
     */
    private static void initializePluginsInternal(final String[] classNames, final GeneiousPlugin[] plugins, final boolean all, final boolean allBundled) {
        runInNonSwingThread(new Runnable() {
            public void run() {
                initialize();

                // Only the all and all-bundled requests are skipped when repeated; explicit
                // class-name or plugin requests always run again.
                if(all && allPluginsInitialized) {
                    return;
                }
                if(allBundled && allBundledPluginsInitialized) {
                    return;
                }

                for(GeneiousPlugin plugin : plugins) {
                    PluginRegistry.addPlugin(plugin);
                }
                if(all) {
                    pluginsToInitialize = null;  // null means all plugins
                    allPluginsInitialized = true;
                }
                else {
                    pluginsToInitialize = new HashSet<String>();
                    pluginsToInitialize.addAll(Arrays.asList(classNames));
                    if(allBundled) {
                        pluginsToInitialize.addAll(PluginRegistry.getBundledPluginClassNames());
                        allBundledPluginsInitialized = true;
                    }
                }

                // The first request does not call setPluginsToInitialize or loadPlugins. Instead
                // it shuts the database down and bootstraps services with ServiceNode
                // notifications disabled, re-enabling them afterwards. Later requests pass the new
                // set to the registry and reload plugins.
                if(!databaseShutdown) {
                    invokeTestInitializer("shutdownDatabase");
                    ServiceNode.notifier.setEnabled(false);
                    ServicesBootstrap.getServices();
                    ServiceNode.notifier.setEnabled(true);
                    databaseShutdown = true;
                }
                else {
                    PluginRegistry.setPluginsToInitialize(pluginsToInitialize);
                    PluginRegistry.loadPlugins();
                }

                invokeTestInitializer("assignLocalDatabaseService");
            }
        });
    }

    /**
     * On the event dispatch thread, the work is handed to a DelayDialog with the text
     * "initializing" on the JOptionPane root frame. On any other thread it runs directly and
     * synchronously.
     */
    public static void runInNonSwingThread(final Runnable r) {
        if(SwingUtilities.isEventDispatchThread()) {
            new DelayDialog(JOptionPane.getRootFrame(), new Runnable() {
                public void run() {
                    r.run();
                }
            }, "initializing", true);
        }
        else {
            r.run();
        }
    }


}
