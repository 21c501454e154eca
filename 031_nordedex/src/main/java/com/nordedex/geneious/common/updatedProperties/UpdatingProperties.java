/*
 * Keeps two layers of properties: defaults from a bundled file and a user file on top, with
 * lookups falling back to the defaults. The constructor loads both and starts a Timer whose task
 * runs updateFromUrl. When the check interval has passed since the check recorded in Preferences,
 * updateFromUrl fetches the remote file if it is newer, merges it into the user layer, saves that
 * layer to the user file and fires the change listeners. Readers and the updater lock on the
 * shared properties object.
 */
package com.nordedex.geneious.common.updatedProperties;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

import org.virion.jam.util.SimpleListenerManager;

import sun.net.www.content.text.PlainTextInputStream;

/**
 * Subclasses determine where to get the bundled properties, update from which URL, etc.
 */
public abstract class UpdatingProperties {
    private final Logger logger = Logger.getLogger(this.getClass().getName());
    /**
     * Read while the superclass is still constructing, before subclass fields exist, so an
     * override must not depend on subclass fields.
     */
    private long checkInterval = getCheckInterval();
    private Timer timer = null;
    private boolean initialized = false;

    public abstract long getCheckInterval();
    public abstract String getUrl();
    public abstract File getBundledFile();
    public abstract File getUserFile();
    public abstract String getPreferencesKey();

    private final Properties defaults;

    private final Properties properties;
    private SimpleListenerManager changeListeners = new SimpleListenerManager();

    public UpdatingProperties() {
        defaults = new Properties();
        try {
            FileInputStream inStream = new FileInputStream(getBundledFile());
            defaults.load(inStream);
        }
        catch(IOException e) {
            if(e instanceof FileNotFoundException) {
                logger.severe(getBundledFile() + " is missing");
            } else {
                logger.severe(getBundledFile() + " is corrupt: " + e.getMessage());
            }
        }
        // Keys missing from the user layer are looked up in defaults; a missing or unreadable user
        // file leaves that layer empty.
        properties = new Properties(defaults);
        try {
            FileInputStream in = new FileInputStream(getUserFile());
            synchronized(properties) {
                properties.load(in);
            }

        } catch(IOException e) {
            // Do nothing
        }
        startUpdates();
    }

    /**
     * Starts the periodic update checks if they have not been started yet. The constructor calls this.
     */
    public synchronized void startUpdates() {
        if(!initialized) {
            startTimer();
        }
        initialized = true;
    }

    public String getProperty(String key) {
        synchronized(properties) {
            return properties.getProperty(key);
        }
    }

    private synchronized void updateFromUrl() {
        String modifiedKey = getPreferencesKey()+"_MODIFIED";
        String checkedKey = getPreferencesKey()+"_CHECKED";
        Preferences preferences = Preferences.userNodeForPackage(UrlStrings.class);
        try {
            // The last-check time lives in Preferences, so this gate holds across restarts and a
            // Timer tick before the interval ends does nothing.
            if(new Date().getTime() - preferences.getLong(checkedKey, 0) > getCheckInterval()) {
                // Without a user file the stored modified time is reset to 0, so a newer remote
                // file is fetched again to recreate it.
                if(!getUserFile().exists()) {
                    preferences.putLong(modifiedKey, 0);
                }
                long lastModified = new URL(getUrl()).openConnection().getLastModified();
                // getLastModified gives 0 when the server reports no date; on first run the stored
                // value is absent, so 0 > -1 still downloads. Empty defaults force a download on
                // every due check.
                if(defaults.isEmpty() || lastModified > preferences.getLong(modifiedKey, -1)) {
                    PlainTextInputStream textStream = (PlainTextInputStream)(new URL(getUrl()).openConnection().getContent());
                    FileOutputStream fileStream = new FileOutputStream(getUserFile());
                    synchronized(properties) {
                        // load merges, replacing keys sent remotely and keeping others; store
                        // writes only this layer's own entries, not the defaults.
                        properties.load(textStream);
                        properties.store(fileStream, null);
                    }
                    preferences.putLong(modifiedKey, lastModified);
                }
                preferences.putLong(checkedKey, new Date().getTime());
            }
        } catch (MalformedURLException e)  {
            throw new RuntimeException("Couldn't form file url", e);
        } catch(IOException ex) {
            ex.printStackTrace();
            logger.severe("Problem getting URL file: " + ex.getMessage());
        } finally {
            // Listeners fire on every call, even when no check was due or the download failed.
            changeListeners.fire();
        }
    }

    private void startTimer() {
        timer = new Timer();
        timer.schedule(new TimerTask() {
            public void run() {
                triggerUpdate(UpdatingProperties.this);
            }
        }, 0, checkInterval);
    }

    /**
     * Checks the given properties for an update from their URL.
     * @param updatingProperties the property file to update
     */
    public static void triggerUpdate(UpdatingProperties updatingProperties) {
        updatingProperties.updateFromUrl();
    }
}
