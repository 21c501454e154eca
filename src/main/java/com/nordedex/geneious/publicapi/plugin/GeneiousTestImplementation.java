/*
 * Prepares the application for tests in a fixed order. initialize() clears the temp folder, makes
 * sure a license is usable, installs a test main-frame helper as the service host and as the
 * source of the selected service, sets up implementations and starts services. Every plugin method
 * funnels into initializePluginsInternal, which calls initialize() first and then records which
 * plugins to load in pluginsToInitialize. Static flags shared by these methods make repeated calls
 * cheap: setup runs once, the database reset happens on the first plugin call only, and all-plugin
 * or all-bundled requests are skipped once done. runInNonSwingThread keeps this work off the Swing
 * event thread.
 */
package com.nordedex.geneious.publicapi.plugin;

import com.nordedex.components.DelayDialog;
import com.nordedex.core.services.ServiceHandle;
import com.nordedex.core.services.ServiceRegistry;
import com.nordedex.geneious.common.privateapi.ClipboardAccess;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.iseek.application.ApplicationBootstrap;
import com.nordedex.iseek.application.ISeekMain;
import com.nordedex.iseek.application.LicenseManager;
import com.nordedex.iseek.application.ServiceTreeNode;
import com.nordedex.iseek.application.ServicesManager;
import com.nordedex.iseek.license.GeneiousLicenseImplementation;
import com.nordedex.iseek.plugin.PluginManager;

import java.awt.Component;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import jebl.util.ProgressListener;

/**
 * Utilities for initializing Geneious in tests, such as setting up the license, the selected service and the
 * plugins to initialize.
 */
public class GeneiousTestImplementation {
    /**
     * Once true, later initialize() calls skip the whole setup block.
     */
    private static boolean initialized = false;
    /**
     * False until the first plugin initialization has shut the database down and restarted
     * services; after that, plugin calls load and start plugins directly.
     */
    private static boolean databaseReset = false;
    /**
     * Makes a repeated initializeAllPlugins call return early.
     */
    private static boolean allPluginsInitialized = false;
    /**
     * Makes a repeated initializeAllBundledPlugins call return early.
     */
    private static boolean allBundledPluginsInitialized = false;
    /**
     * Created in initialize(); setSelectedService throws while it is still null.
     */
    private static TestMainFrameHelper mainFrameHelper = null;
    /**
     * Null after an all-plugins request. Otherwise it holds the package names last requested, plus
     * every name from PluginManager.getPluginNames() for a bundled request. Each call replaces the
     * set instead of merging into it.
     */
    private static Set<String> pluginsToInitialize;

    public static void initialize() {
        if (!initialized) {
            runInNonSwingThread(new Runnable() {
                public void run() {
                    // Runs before any license or service setup; ProgressListener.EMPTY reports no
                    // progress.
                    ISeekMain.clearTempFolder(ProgressListener.EMPTY);
                    if (!hasProLicense()) {
                        // Try to fake the license; fall back to the real license implementation
                        try {
                            // The class is looked up by name, so its absence is tolerated: this
                            // and every other failure in the try block falls through to the catch.
                            Class<?> testLicense = Class.forName("com.nordedex.iseek.license.TestLicense");
                            //noinspection JavaReflectionMemberAccess
                            Method fakeLicenseMethod = testLicense.getMethod("fakeLicenseIfNotAlreadyAvailable");
                            fakeLicenseMethod.invoke(null);
                        } catch (Exception e) {
                            // Installs the normal license implementation when the reflective
                            // attempt fails for any reason.
                            LicenseManager.installLicenseImplementation(GeneiousLicenseImplementation.constructAndGetGeneiousLicenseImplementation());
                        }
                    }

                    // Must exist before the ServiceUtilities implementation below and
                    // ServiceRegistry.setHost use it.
                    mainFrameHelper = new TestMainFrameHelper();

                    //This is needed so that operations can run with the correct folder/service selected.

                    ServiceUtilities.setImplementation(new ServiceUtilities.Implementation() {
                        @Override
                        public GeneiousService getSelectedService() {
                            // Returns null when nothing is selected, so the missing handle is
                            // never dereferenced.
                            ServiceHandle selectedService = mainFrameHelper.getSelectedService();
                            return selectedService == null ? null : selectedService.getService();
                        }

                        @Override
                        public WritableDatabaseService getUserSelectedFolder(Component anyComponentInParentFrame) {
                            // No folder prompt in tests: callers always get null.
                            return null;
                        }

                        @Override
                        public WritableDatabaseService getResultsDestination() {
                            return ClipboardAccess.getDefaultDestination();
                        }
                    });

                    ServiceRegistry.setHost(mainFrameHelper);

                    ApplicationBootstrap.setUpImplementations();

                    // As at the program's start: the services first, then the plugins.
                    com.nordedex.iseek.application.ServicesManager.startServices();
                }
            });
        }
        // Set outside the if, so it also stays true on later calls that skipped the setup.
        initialized = true;
    }

    public static void setSelectedService(GeneiousService service) {
        if(mainFrameHelper == null) {
            // Enforces that initialize() has run before a service can be selected.
            throw new IllegalStateException("TestGeneious.initialize() has not yet been called");
        }
        // Reuses the registered handle when the service's unique ID is already known; otherwise it
        // wraps the service in a new tree node and starts it before selecting it.
        ServiceHandle serviceHandle = ServiceRegistry.getServiceById(service.getUniqueID());
        if(serviceHandle == null) {
            serviceHandle = new ServiceTreeNode(service);
            serviceHandle.start();
        }
        mainFrameHelper.setSelectedService(serviceHandle, null, false);
    }

    // True when the license can be queried without an exception
    private static boolean hasProLicense() {
        try {
            License.isProVersion();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Calls a public no-argument static method on the test initializer class by name. If the class
     * is absent, nothing happens. A missing method, an access failure or an exception thrown by
     * the method is rethrown as a RuntimeException.
     */
    private static void invokeTestInitializer(String methodName) {
        try {
            @SuppressWarnings("NullableProblems")
            Method m = Class.forName("tests.ApplicationInitializerForTesting").getMethod(methodName);
            // Lets the call succeed even when the declaring class itself is not public.
            m.setAccessible(true);
            m.invoke(null);
        } catch (ClassNotFoundException e) {
            // Ignored: the test initializer class is not available
        } catch (NoSuchMethodException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        } catch (InvocationTargetException e) {
            throw new RuntimeException(e);
        }
    }

    public static synchronized void initializePlugins(String... pluginNames) {
        // With no names given, e.g. initializePlugins(), this behaves exactly like
        // initializeAllPlugins().
        if (pluginNames.length == 0) {
            initializeAllPlugins();
            return;
        }

        initializePluginsInternal(pluginNames, new GeneiousPlugin[0], false, false);
    }


    /**
     * Enables the given plugin objects; pluginsToInitialize becomes an empty set because no
     * package names are passed.
     */
    public static synchronized void initializePlugins(GeneiousPlugin... plugins) {
        initializePluginsInternal(new String[0], plugins, false, false);
    }

    public static synchronized void initializeAllPlugins() {
        initializePluginsInternal(new String[0], new GeneiousPlugin[0], true, false);
    }

    public static synchronized void initializeAllBundledPlugins() {
        initializePluginsInternal(new String[0], new GeneiousPlugin[0], false, true);
    }


    /**
     * Returns the live set, not a copy; it is null after initializeAllPlugins.
     */
    public static Set<String> getPluginsToInitialize() {
        return pluginsToInitialize;
    }

    private static void initializePluginsInternal(final String[] pluginPackageNames, final GeneiousPlugin[] pluginsToEnable, final boolean allPlugins, final boolean allBundledPlugins) {
        runInNonSwingThread(new Runnable() {
            public void run() {
                // Makes sure license, host and services exist; this is a no-op after the first
                // time.
                GeneiousTestImplementation.initialize();

                // These early returns come before plugins are enabled, so an already-satisfied
                // all-plugins or all-bundled request does nothing else, not even
                // assignLocalDatabaseService.
                if (allPlugins && allPluginsInitialized) {
                    return;
                }

                if (allBundledPlugins && allBundledPluginsInitialized) {
                    return;
                }


                // Enabling happens before the set is rebuilt and before services or plugins start.
                for (GeneiousPlugin plugin : pluginsToEnable) {
                    PluginManager.enablePlugin(plugin);
                }


                if (allPlugins) {
                    pluginsToInitialize = null;
                    allPluginsInitialized = true;

                } else {
                    // Example: initializePlugins("x.y") leaves the set as {"x.y"}, and
                    // initializeAllBundledPlugins() leaves it as every name PluginManager reports;
                    // the HashSet drops duplicates.
                    pluginsToInitialize = new HashSet<String>();
                    pluginsToInitialize.addAll(Arrays.asList(pluginPackageNames));

                    if (allBundledPlugins) {
                        pluginsToInitialize.addAll(PluginManager.getPluginNames());
                        allBundledPluginsInitialized = true;
                    }
                }

                // On the first plugin call, the database is shut down through the test initializer
                // and services are restarted with the startup tracker switched off, then switched
                // back on. Later calls only load the recorded plugins and start them.
                if (!databaseReset) {
                    invokeTestInitializer("shutdownDatabase");

                    ServiceHandle.startupTracker.setEnabled(false);
                    ServicesManager.startServices();
                    ServiceHandle.startupTracker.setEnabled(true);

                    databaseReset = true;
                } else {
                    PluginManager.loadAllPlugins(pluginsToInitialize);
                    PluginManager.startPlugins();
                }

                // Runs on every call that gets past the early returns, after services or plugins
                // are up.
                invokeTestInitializer("assignLocalDatabaseService");
            }
        });

    }

    /**
     * Called from any thread other than the event dispatch thread, the runnable runs directly and
     * synchronously. Only calls from the event dispatch thread go through a DelayDialog with the
     * text "initializing".
     */
    public static void runInNonSwingThread(final Runnable runnable) {
        if (SwingUtilities.isEventDispatchThread()) {
            // Run off the event dispatch thread while showing a delay dialog
            new DelayDialog(JOptionPane.getRootFrame(), new Runnable() {
                public void run() {
                    runnable.run();
                }
            }, "initializing", true);
        } else {
            runnable.run();
        }
    }
}
