/*
 * Supplies the java.util.prefs roots for the application and backs them with FilePreferences trees
 * that are loaded from XML files instead of the platform store. The platform's own factory is
 * built by reflection when the class loads and kept aside. It serves the system root when it is
 * available, and it is handed back to platform preference code found on the call stack. Its user
 * root is also a source for moving older settings into the file-backed user root. Both roots are
 * created lazily under their own locks, and the user tree can be reloaded from another data
 * directory. Writing happens only in syncWorld, which a daemon timer, a shutdown hook or
 * shutdown() runs, and only while writing is allowed.
 */
package com.nordedex.utilities;

import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.common.Program;
import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.Collections;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.BackingStoreException;
import java.util.prefs.InvalidPreferencesFormatException;
import java.util.prefs.Preferences;
import java.util.prefs.PreferencesFactory;

import javax.swing.SwingUtilities;

import org.jdom.Document;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;

/**
 * A preferences factory which stores preferences in xml files
 */
public class FilePreferencesFactory implements PreferencesFactory {
    private static final Logger log = Logger.getLogger(FilePreferencesFactory.class.getName());

    /**
     * The platform's built-in factory, created during class initialisation. It is null when that
     * fails, and then the system root falls back to a file and moving old user settings into a new
     * user file throws.
     */
    public static final PreferencesFactory ORIGINAL_PREFERENCES_FACTORY = getOriginalPreferencesFactory();

    /**
     * Sync period in seconds, read from the standard java.util.prefs.syncInterval property with a
     * default of 30 and raised to at least 1, so "0" gives 1 second. A non-numeric value makes
     * parseInt throw and fails class initialisation.
     */
    private static final int SYNC_INTERVAL = Math.max(1, Integer.parseInt(AccessController.doPrivileged(
            new PrivilegedAction<String>() {
                public String run() {
                    return System.getProperty("java.util.prefs.syncInterval", "30");
                }
            })));

    /**
     * A relative name, resolved against the working directory when the file-backed system root is
     * created.
     */
    private static final String SYSTEM_FILE_NAME = "system_preferences.xml";
    public static final String USER_FILE_NAME = "user_preferences.xml";

    /**
     * A daemon timer, so the periodic sync never keeps the JVM alive on its own.
     */
    private static final Timer syncTimer = new Timer(true);

    /**
     * Guards the lazy creation of systemRoot and systemRootFileName in systemRoot().
     */
    private static final Object systemLock = new Object();

    /**
     * Set once by systemRoot(). It holds either the platform system root or an empty-named
     * FilePreferences root.
     */
    private static Preferences systemRoot;

    /**
     * Absolute path of the system file. It stays null while the platform system root is in use, or
     * before systemRoot() has run.
     */
    private static String systemRootFileName;

    /**
     * Set by userRoot() from the user data directory, or by loadUserPreferences() from a given
     * directory.
     */
    private static String userRootFileName;
    private static final Object userLock = new Object();

    /**
     * Assigned once by userRoot() and never replaced. loadUserPreferences clears and refills the
     * contents of this tree instead.
     */
    private static Preferences userRoot;
    /**
     * A boolean key in the platform user store, under this package's node, that records that old
     * settings were already imported.
     */
    private static final String LOADED_OLD_PREFERENCES = "LoadedOldPreferences";

    /**
     * Makes sure the shutdown hook and the timer task are registered only once.
     */
    private static final AtomicBoolean isPreferencesFlushingThreadStarted = new AtomicBoolean(false);

    /**
     * Package-private accessor; returns null until a user root file name has been set.
     */
    static String getUserRootFileName() {
        return userRootFileName;
    }

    static String getSystemRootFileName() {
        return systemRootFileName;
    }

    /**
     * Chooses the platform factory class by operating system and instantiates it through its
     * no-argument constructor.
     */
    private static PreferencesFactory getOriginalPreferencesFactory() {
        // The static initialiser calls this while the field is still null, so only that first call
        // passes.
        if(ORIGINAL_PREFERENCES_FACTORY != null) {
            throw new IllegalStateException("This method should be called just once at initialisation");
        }
        String factoryName;
        if (SystemUtilities.isWindows()) {
            factoryName = "java.util.prefs.WindowsPreferencesFactory";
        } else if (SystemUtilities.isMac()) {
            factoryName = "java.util.prefs.MacOSXPreferencesFactory";
        } else {
            factoryName = "java.util.prefs.FileSystemPreferencesFactory";
        }
        PreferencesFactory originalFactory = null;
        try {
            // A null loader means the bootstrap loader, which holds the java.util.prefs classes.
            // Passing false delays class initialisation until the instance is created.
            Class factoryClass = Class.forName(factoryName, false, null);
            Constructor constructor = factoryClass.getDeclaredConstructor();
            // These platform factory classes are package-private in java.util.prefs, so access has
            // to be forced.
            constructor.setAccessible(true);
            originalFactory = (PreferencesFactory)constructor.newInstance();
        } catch (ClassNotFoundException e) {
            log.severe(StringUtilities.formatStackTrace(e));
        } catch (IllegalAccessException e) {
            log.severe(StringUtilities.formatStackTrace(e));
        } catch (NoSuchMethodException e) {
            log.severe(StringUtilities.formatStackTrace(e));
        } catch (InvocationTargetException e) {
            log.severe(StringUtilities.formatStackTrace(e));
        } catch (InstantiationException e) {
            log.severe(StringUtilities.formatStackTrace(e));
        }
        return originalFactory;
    }

    /**
     * Ensures the error dialog appears at most once per process, however many syncs fail; each
     * failure is still logged.
     */
    private static AtomicBoolean displayedFailedToSavePreferencesMessage = new AtomicBoolean(false);
    private static void failedToSavePreferences(final BackingStoreException exception) {
        log.severe(StringUtilities.formatStackTrace(exception));
        Logs.warning(exception.getMessage());
        if(!displayedFailedToSavePreferencesMessage.getAndSet(true)) {
            // The dialog goes to the Swing event thread because syncWorld runs on timer and
            // shutdown-hook threads.
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    ErrorUtilities.displayExceptionMessage("Failed to save preferences. Check your disk is not full and check "
                            + "the disk for errors.", exception);
                }
            });
        }
    }

    /**
     * Returns at once while writing is disallowed. An unset user root is skipped, and each root's
     * failure is reported separately, so a failed user flush does not stop the system flush.
     */
    private static void syncWorld() {
        if (!allowPreferenceWriting) {
            return;
        }
        if (userRoot != null) {
            try {
                userRoot.flush();
            }  catch (BackingStoreException bse) {
                failedToSavePreferences(bse);
            }
        }
        // The platform system root is not a FilePreferences, so it is never flushed here; only a
        // file-backed system root is.
        if (systemRoot instanceof FilePreferences) {
            try {
                systemRoot.flush();
            } catch (BackingStoreException bse) {
                failedToSavePreferences(bse);
            }
        }
    }

    /**
     * A thin wrapper whose method name userRoot() looks for on the stack. While an export runs
     * through it, Preferences.userRoot() gives back the platform user root instead of the
     * file-backed one.
     */
    private static void specialExportSubTree(Preferences node, OutputStream out)
            throws BackingStoreException, IOException
    {
        node.exportSubtree(out);
    }

    private static String SPECIAL_EXPORT_SUBTREE_METHOD_NAME = "specialExportSubTree";
    static {
        try {
            FilePreferencesFactory.class.getDeclaredMethod(SPECIAL_EXPORT_SUBTREE_METHOD_NAME, Preferences.class, OutputStream.class);
        } catch (NoSuchMethodException e) {
            log.severe(StringUtilities.formatStackTrace(e));
            e.printStackTrace();
            throw new RuntimeException(SPECIAL_EXPORT_SUBTREE_METHOD_NAME + " could not be found (has it been obfuscated?)", e);
        }
    }

    /**
     * Copies a whole preferences tree into the file-backed user root by exporting it to XML,
     * marking it as a user tree and importing it again. Every failure is logged and swallowed.
     */
    private static void importUserRootPreferencesFirstTime(Preferences source) {

        InputStream in = null;
        File tmpPrefsInFile = null;
        File tmpPrefsOutFile = null;
        try {

            // First export the old user preferences into a temporary file
            // using the standard XML format.
            tmpPrefsInFile = File.createTempFile("tmp-prefs", null);
            // A second temporary file holds the rewritten XML, so the plain export is kept as a
            // fallback.
            tmpPrefsOutFile = File.createTempFile("tmp-prefs", null);;

            OutputStream out = null;
            try {
                out = new BufferedOutputStream(new FileOutputStream(tmpPrefsInFile));
                specialExportSubTree(source, out);
                out.flush();
            } finally {
                if (out != null) {
                    out.close();
                }
            }

            // Now change the <root type="system"> to <root type="user">
            // and then import the user preferences
            
            File user_prefs_xml = tmpPrefsInFile;
			SAXBuilder builder;
			try {
				builder = new SAXBuilderWithoutValidation();

	            Document doc = builder.build(tmpPrefsInFile);
	            
	            // A missing root child or type attribute throws NullPointerException here, which
	            // is caught below.
	            doc.getRootElement().getChild("root").getAttribute("type").setValue("user");
	            
	            XMLOutputter outp = new XMLOutputter();
	            outp.output(doc, new FileWriter(tmpPrefsOutFile));
	            // Switched only after the rewritten document has been written.
	            user_prefs_xml = tmpPrefsOutFile;
	            
			} catch (JDOMException e) {
				log.severe(StringUtilities.formatStackTrace(e));
			} catch (IOException e) {
				log.severe(StringUtilities.formatStackTrace(e));
			} catch (IllegalStateException e) {
				log.severe(StringUtilities.formatStackTrace(e));
			} catch (NullPointerException e) {
				log.severe(StringUtilities.formatStackTrace(e));
			}
			

            in = new BufferedInputStream(new FileInputStream(user_prefs_xml));
            // Imports into the root named by the XML type attribute, merging with existing nodes;
            // keys that are already present take the imported values.
            Preferences.importPreferences(in);

        } catch (BackingStoreException bse) {
            log.severe(StringUtilities.formatStackTrace(bse));
    	} catch (InvalidPreferencesFormatException ipfe) {
    		log.severe(StringUtilities.formatStackTrace(ipfe));
    	} catch (FileNotFoundException fnfe) {
    		log.severe(StringUtilities.formatStackTrace(fnfe));
    	} catch (IOException ioe) {
    		log.severe(StringUtilities.formatStackTrace(ioe));
    	} catch (IllegalArgumentException iae) {
    		log.severe(StringUtilities.formatStackTrace(iae));
    	} catch (java.lang.SecurityException se) {
    		log.severe(StringUtilities.formatStackTrace(se));
        } finally {
            // Both temporary files are deleted whatever happened. A close failure is ignored
            // because the data has already been read.
            if (in != null) {
                try {
					in.close();
				} catch (IOException ioe) { }
            }
            if (tmpPrefsInFile != null) {
            	tmpPrefsInFile.delete();
            }
            if (tmpPrefsOutFile != null) {
            	tmpPrefsOutFile.delete();
            }
        }
    }

    /**
     * Loads the user preferences from the given data directory into memory.
     * @param dataDir the data directory in which the user_preferences.xml file resides.
     */
    static void loadUserPreferences(String dataDir) {
        // Serialises with other code that locks FilePreferences.fileLock, because the file name
        // and the tree contents change together.
        synchronized (FilePreferences.fileLock) {
            // Replaces the path that getUserRootFileName() reports.
            userRootFileName = dataDir +
                    File.separator +
                    USER_FILE_NAME;
            File file = new File(userRootFileName);

            try {
                // The current user tree is emptied first, with an empty list passed as the second
                // argument. Keys absent from the new file therefore do not survive, and a missing
                // or corrupt file leaves the tree empty.
                Utils.clearPreferencesRecursively(Preferences.userRoot(), Collections.<Preferences>emptyList());
            } catch (BackingStoreException e) {
                log.severe(StringUtilities.formatStackTrace(e));
                ErrorUtilities.handleException(e);
            }

            // With no file in the directory the tree simply stays empty.
            if(SafeFileInputStream.exists(file)) {
                try {
                    BufferedInputStream in = new BufferedInputStream(new SafeFileInputStream(file));
                    try {
                        Preferences.importPreferences(in);
                    } finally {
                        in.close();
                    }
                } catch (IOException e) {
                    log.severe(StringUtilities.formatStackTrace(e));
                    ErrorUtilities.handleException(e);
                } catch(InvalidPreferencesFormatException e) {
                    log.severe(StringUtilities.formatStackTrace(e));
                    Dialogs.DialogOptions options = new Dialogs.DialogOptions(Dialogs.OK_ONLY, "Preferences Reset", null, Dialogs.DialogIcon.ERROR);
                    options.setMoreOptionsButtonText("Show Details", "Hide Details");
                    String message = "Your preferences have become corrupted, " + Program.name() + " has reset them to their " +
                            "default values. If you need any help then please email " + Program.supportEmail() + " with a description of " +
                            "what you were doing and the \"Details\" below.";
                    Dialogs.showMoreOptionsDialog(options, message, ErrorUtilities.getStackTraceOnly(e));
                }
            }
            log.fine("userRootFileName = " + userRootFileName);
        }
    }

    /**
     * Creates the system root lazily on the first call and returns the same object from then on.
     */
    public Preferences systemRoot() {
        synchronized (systemLock) {
            if (systemRoot == null) {
                if (ORIGINAL_PREFERENCES_FACTORY != null) {
                    // The platform system root is used as it is and has no file name; syncWorld
                    // skips it.
                    systemRoot = ORIGINAL_PREFERENCES_FACTORY.systemRoot();;
                    systemRootFileName = null;
                } else {
                    try {
                        AccessController.doPrivileged(new PrivilegedExceptionAction<Object>() {
                            public Object run() throws IOException, InvalidPreferencesFormatException
                            {
                                File file = new File(SYSTEM_FILE_NAME);
                                systemRootFileName = file.getAbsolutePath();

                                // Assigned before the import, because importing a system-type file
                                // calls back into systemRoot() on this thread. The lock is
                                // reentrant, and the non-null field is returned instead of
                                // recursing.
                                systemRoot = new FilePreferences(null, "");

                                if (SafeFileInputStream.exists(file)) {
                                    // The system preferences file is not loaded while running tests
                                    if (!TestGeneious.isRunningTest() && allowPreferenceReading) {
                                        SafeFileInputStream in = new SafeFileInputStream(file);
                                        try {
                                            Preferences.importPreferences(in);
                                        } finally {
                                            in.close();
                                        }
                                    }
                                }
                                return null;
                            }
                        });
                    } catch (PrivilegedActionException e) {
                        throw new RuntimeException(e);
                    }
                }
            }
            return systemRoot;
        }
    }

    /**
     * Opens a node in the platform user store directly, bypassing this factory. It assumes
     * ORIGINAL_PREFERENCES_FACTORY is not null.
     */
    public static Preferences originalPreferencesFactoryUserNodeForPackage(Class c)  {
        return ORIGINAL_PREFERENCES_FACTORY.userRoot().node(nodeName(c));
   }

    /**
     * Builds the same path that userNodeForPackage uses. For example,
     * com.nordedex.utilities.FilePreferencesFactory cuts at the last dot to com.nordedex.utilities
     * and gives "/com/nordedex/utilities". A class without a package gives "/<unnamed>", and
     * arrays are rejected.
     */
    private static String nodeName(Class c) {
        if (c.isArray())
            throw new IllegalArgumentException("Arrays have no associated preferences node.");
            String className = c.getName();
            int pkgEnd = className.lastIndexOf('.');
            if (pkgEnd < 0)
                return "/<unnamed>";
            String packageName = className.substring(0, pkgEnd);
            return "/" + packageName.replace('.', '/');
    }

    /**
     * Preferences.userRoot() comes here for every caller, including the platform implementation
     * itself, which must keep working on its own store.
     */
    public Preferences userRoot() {
        if(ORIGINAL_PREFERENCES_FACTORY != null) {
            String origClass;
            if(SystemUtilities.isWindows()) {
                origClass = "java.util.prefs.WindowsPreferences";
            } else if(SystemUtilities.isMac()) {
                origClass = "java.util.prefs.MacOSXPreferences";
            } else {
                origClass = "java.util.prefs.FileSystemPreferences";
            }
            // Walks the whole stack on every call. A frame from the platform preferences class or
            // from specialExportSubTree gets the platform user root.
            for(StackTraceElement ste : Thread.currentThread().getStackTrace()) {
                if(origClass.equals(ste.getClassName()) || SPECIAL_EXPORT_SUBTREE_METHOD_NAME.equals(ste.getMethodName())) {
                    /*
                     * If we find that the original preferences factory is trying to get something then we let it
                     */
                    return ORIGINAL_PREFERENCES_FACTORY.userRoot();
                }
            }
        }

        // Lazy creation under userLock; later calls skip the block and return the same root.
        synchronized (userLock) {
            if (userRoot == null) {
                try {
                    AccessController.doPrivileged(new PrivilegedExceptionAction<Object>() {
                        public Object run() throws IOException, InvalidPreferencesFormatException {
                            // Assigned before any import for the same reentrancy reason as the
                            // system root: importPreferences calls back into userRoot() on this
                            // thread.
                            userRoot = new FilePreferences(null, "");
                            File userPreferencesFile = DataDirectory.getFileInUserDataDirectory(USER_FILE_NAME);
                            userRootFileName = userPreferencesFile.getAbsolutePath();
                            log.fine("userRootFileName = " + userRootFileName);

                            // The user preferences file is not loaded while running tests
                            if (!TestGeneious.isRunningTest()) {
                                // With no file yet, settings are brought in from the platform
                                // store and from OldFilePreferences, but only while the
                                // LOADED_OLD_PREFERENCES flag is unset.
                                if (!SafeFileInputStream.exists(userPreferencesFile)) {
                                    if (ORIGINAL_PREFERENCES_FACTORY == null) {
                                        throw new RuntimeException("The original preferences factory was null!");
                                    }

                                    Preferences userNode = originalPreferencesFactoryUserNodeForPackage(FilePreferencesFactory.class);
                                    boolean loadedOldPrefences = userNode.getBoolean(LOADED_OLD_PREFERENCES, false);
                                    if(!loadedOldPrefences) {
                                        // The platform store is imported first and
                                        // OldFilePreferences second, so keys found in both end
                                        // with the second source's values.
                                        importUserRootPreferencesFirstTime(ORIGINAL_PREFERENCES_FACTORY.userRoot());
                                        importUserRootPreferencesFirstTime(OldFilePreferences.userRoot());
                                        userNode.putBoolean(LOADED_OLD_PREFERENCES, true);
                                    }
                                }
                                else {
                                    try {
                                        SafeFileInputStream in = new SafeFileInputStream(userPreferencesFile);
                                        try {
                                            Preferences.importPreferences(in);
                                            // Set only when the file exists and its import has
                                            // succeeded.
                                            loadedFromExistingUserRootPreferencesFile = true;

                                            // The roots were just filled from the file, so their
                                            // dirty state is cleared.
                                            FilePreferences.clearDirty(FilePreferencesFactory.userRoot);
                                            FilePreferences.clearDirty(FilePreferencesFactory.systemRoot);
                                        } finally {
                                            in.close();
                                        }
                                    } catch (InvalidPreferencesFormatException e) {
                                        // look to bring in old preferences:

                                        log.log(Level.WARNING, "Could not parse the user preferences file", e);

                                        if (ORIGINAL_PREFERENCES_FACTORY == null) {
                                            throw new RuntimeException("Could not parse the user preferences file, and the " +
                                                    "original preferences factory was null!", e);
                                        }

                                        Preferences userNode = originalPreferencesFactoryUserNodeForPackage(FilePreferencesFactory.class);


                                        importUserRootPreferencesFirstTime(ORIGINAL_PREFERENCES_FACTORY.userRoot());
                                        importUserRootPreferencesFirstTime(OldFilePreferences.userRoot());
                                        userNode.putBoolean(LOADED_OLD_PREFERENCES, true);

                                    }
                                }
                            }
                            return null;
                        }
                    });
                } catch (PrivilegedActionException e) {
                    throw new RuntimeException(e);
                }
            }
        }

        return userRoot;
    }

    /**
     * Volatile because the timer and shutdown-hook threads read these flags while other threads
     * set them.
     */
    private static volatile boolean allowPreferenceWriting = true;
    private static volatile boolean allowPreferenceReading = true;
    private static volatile boolean loadedFromExistingUserRootPreferencesFile = false;

    /**
     * Switches writing of the preferences files on or off, e.g. off while this process does not
     * hold the lock on the data directory.
     */
    public static void setAllowPreferenceWriting(boolean allow) {
        allowPreferenceWriting = allow;
    }

    /**
     * Switches loading of the user preferences file on or off. It is checked when the user root
     * is first created.
     */
    public static void setAllowPreferenceReading(boolean allow) {
        allowPreferenceReading = allow;
    }

    public static boolean isAllowPreferenceReading() {
        return allowPreferenceReading;
    }

    /**
     * @return true if the user root was loaded from an existing user preferences file
     */
    public static boolean isSuccessfullyFoundAndLoadedFromExistingUserRootPreferencesFile() {
        return loadedFromExistingUserRootPreferencesFile;
    }

    /**
     * Stops the periodic sync and writes the preferences one last time.
     */
    public static void shutdown() {
        // The timer is cancelled first so the periodic task is never scheduled again; a task that
        // is already running is not interrupted.
        syncTimer.cancel();
        syncWorld();
    }

    /**
     * Registers the shutdown hook and the periodic sync on the first call and returns true. Every
     * later call returns false and does nothing.
     */
    public static boolean createPreferencesFlushingShutdownHookAndTimerTask() {
        if(isPreferencesFlushingThreadStarted.getAndSet(true)) {
            return false;
        }
        AccessController.doPrivileged(
            new PrivilegedAction<Object>() {
                public Object run() {
                    // At JVM exit the hook repeats shutdown(): it stops the timer and writes a
                    // last time if writing is allowed.
                    Runtime.getRuntime().addShutdownHook(new Thread() {
                        @Override
                        public void run() {
                            syncTimer.cancel();
                            syncWorld();
                        }
                    });
                    return null;
                }
            }
        );
        // The first sync runs one interval after scheduling and then repeats. With the default of
        // 30 seconds, that is a 30000 ms delay and period.
        syncTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                syncWorld();
            }
        }, SYNC_INTERVAL*1000, SYNC_INTERVAL*1000);
        return true;
    }

}
