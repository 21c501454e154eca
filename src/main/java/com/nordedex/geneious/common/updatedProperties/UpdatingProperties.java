/*
 * Answers key lookups from a chain of Properties in which values from a locally cached copy of an
 * online file override defaults read from a bundled stream. The constructor loads the defaults,
 * then the cache, then starts a Timer that runs checkForUpdates at once and again every
 * updateInterval milliseconds. A check downloads the file only when the last recorded check is
 * older than the default interval and the server's last-modified time is newer than the stored
 * one. The new file goes through a temp file, is reloaded, and update listeners are notified.
 * Subclass overrides are called during construction, so they must not rely on subclass instance
 * fields.
 */
package com.nordedex.geneious.common.updatedProperties;

import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.utilities.Utils;

import java.awt.EventQueue;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

import jebl.util.ProgressListener;

import org.virion.jam.util.SimpleListener;
import org.virion.jam.util.SimpleListenerManager;

/**
 * An abstract class for pulling properties from a url of the same format
 * as normal java property files that will also overwrite defaults looked up locally.
 * <p/>
 * The downloaded file is cached locally; the times of the last check and the last
 * modification are kept in preferences under a subclass-specific prefix.
 * The online file is checked at most once per default update interval.
 */


public abstract class UpdatingProperties {
    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 milliseconds.
     */
    protected final static long A_DAY_IN_MILLISECONDS = 86400000L;
    protected abstract long getDefaultUpdateInterval();
    protected abstract String getFileLocationOnline();
    protected abstract InputStream getDefaultInputStream();
    protected abstract File getUpdatedFile();
    /**
     * @return properties are cached locally and the time each was last checked is linked to this key
     */
    protected abstract String getPreferencePrefix();

    protected UpdatingProperties() {
        defaultProperties = new java.util.Properties();
        try {
            // When loading fails, the defaults stay empty. Construction still continues, and
            // checkForUpdates later treats empty defaults as a reason to download.
            defaultProperties.load(getDefaultInputStream());
        } catch(IOException e) {
            if (e instanceof FileNotFoundException)
                log.severe("Properties resource is missing");
            else log.severe("Properties resource is corrupt: " + e.getMessage());
        }
        // Chained to the defaults, so getProperty falls back to a bundled value for any key the
        // cached file does not contain.
        updatedProperties = new java.util.Properties(defaultProperties);
        loadUpdatedProperties();
        startUpdateThread();
    }

    private void loadUpdatedProperties() {
        try {
            FileInputStream in = new FileInputStream(getUpdatedFile());
            // Holds the same lock as get(), so a lookup waits rather than reading a partly loaded
            // map. load adds or replaces entries, so keys from an earlier load that are absent
            // from a newer file remain.
            synchronized(updatedProperties) {
                updatedProperties.load(in);
            }
        } catch(IOException e) {
            //no usable cached copy, keep the defaults
            return;
        }

    }

    private final Logger log = Logger.getLogger(getClass().getName());
    /**
     * Field initializers run before the constructor body, so this calls the subclass override
     * before startUpdateThread uses the value.
     */
    private long updateInterval = getDefaultUpdateInterval();
    private Timer updateTimer = null;
    private boolean updateStarted = false;
    private final java.util.Properties defaultProperties;
    private final Properties updatedProperties;
    private SimpleListenerManager updateListeners = new SimpleListenerManager();

    public void addUpdateListener(SimpleListener listener) {
        updateListeners.add(listener);
    }

    public void removeUpdateListener(SimpleListener listener) {
        updateListeners.remove(listener);
    }

    private class UpdateTask extends TimerTask {
        public void run() {
            checkForUpdates();
        }
    }

    public synchronized void startUpdateThread() {
        // The flag ensures repeated calls do not create a second timer.
        if(!updateStarted) {
            scheduleUpdates();
        }
        updateStarted = true;
    }

    public synchronized void stopUpdateThread() {
        if(updateStarted) {
            // A cancelled Timer cannot be reused; scheduleUpdates creates a fresh one when updates
            // are restarted.
            updateTimer.cancel();
        }
        updateStarted = false;
    }

    public String get(String key) {
        synchronized(updatedProperties) {
            return updatedProperties.getProperty(key);
        }
    }

    /**
     * Synchronized on this object, so a check never overlaps start, stop or setUpdateInterval.
     */
    private synchronized void checkForUpdates() {
        final String PREFERENCE_NAME_MODIFIED = getPreferencePrefix() + "_MODIFIED";
        final String PREFERENCE_NAME_CHECKED = getPreferencePrefix() + "_CHECKED";
        // The preferences node comes from the UrlStrings package for every subclass, so subclasses
        // are kept apart only by their preference prefix.
        Preferences prefs = Preferences.userNodeForPackage(UrlStrings.class);
        try {
            // Example: with a one-day interval and a last check 30 hours ago, 108,000,000 >
            // 86,400,000, so the check proceeds. A missing stored value reads as 0, so the first
            // run always proceeds.
            if(new Date().getTime() - prefs.getLong(PREFERENCE_NAME_CHECKED, 0) > getDefaultUpdateInterval()) {
                if(!getUpdatedFile().exists()) {
                    // Forgetting the stored modification time when the cache file is gone lets a
                    // newer server time trigger a fresh download.
                    prefs.putLong(PREFERENCE_NAME_MODIFIED, 0);
                }
                // The network calls below must not run on the Swing event thread; the Timer's own
                // thread satisfies this.
                assert !EventQueue.isDispatchThread();
                long modTime = new URL(getFileLocationOnline()).openConnection().getLastModified();
                // Empty defaults force a download whatever the server's modification time.
                if (defaultProperties.isEmpty() || modTime> prefs.getLong(PREFERENCE_NAME_MODIFIED, -1)) {
                    assert !EventQueue.isDispatchThread();
                    Object obj = new URL(getFileLocationOnline()).openConnection().getContent();
                    InputStream in;
                    // Any content other than an InputStream ends in a ClassCastException. The
                    // IOException handler does not catch it, but the finally block still notifies
                    // listeners.
                    if (obj instanceof InputStream) {
                        in = (InputStream) obj;
                    }
                    else throw new ClassCastException("Expected InputStream, got " + obj.getClass());
                    File saveTo = getUpdatedFile();
                    // The download goes to a sibling ".tmp" file first, so an interrupted transfer
                    // does not overwrite the existing cache. The temp file is then copied over the
                    // cache and deleted.
                    File tempFile = new File(saveTo.getParentFile(), saveTo.getName() + ".tmp");
                    OutputStream out = new FileOutputStream(tempFile);
                    copyStream(in, out);
                    out.close();
                    in.close();
                    FileUtilities.copyFile(tempFile, saveTo, FileUtilities.TargetExistsAction.Overwrite, ProgressListener.EMPTY);
                    tempFile.delete();

                    // The cache is reloaded before the new modification time is stored.
                    loadUpdatedProperties();
                    prefs.putLong(PREFERENCE_NAME_MODIFIED, modTime);
                }
                // The check time is recorded even when nothing needed downloading, which starts
                // the next interval from now.
                prefs.putLong(PREFERENCE_NAME_CHECKED, new Date().getTime());
            }
        } catch (MalformedURLException e) {
            // A bad online location is rethrown unchecked instead of being logged like a network
            // failure.
            throw new RuntimeException("Couldn't form file url", e);
        }
        catch(IOException e) {
            e.printStackTrace();
            log.severe("Problem getting URL file: " + e.getMessage());
        } finally {
            // Listeners are notified after every run, including runs that skipped the check
            // because the interval had not passed.
            updateListeners.fire();
        }
    }

    private static void copyStream(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[1024];
        int count;
        // Only the count of bytes actually read is written, so a short final read is copied
        // correctly.
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
    }

    public synchronized void setUpdateInterval(long updateInterval) {
        this.updateInterval = updateInterval;
        // While updates are running, the timer is replaced. The new schedule has zero delay, so a
        // check runs immediately.
        if(updateStarted) {
            updateTimer.cancel();
            scheduleUpdates();
        }
    }

    private void scheduleUpdates() {
        // During performance testing no timer is created and no checks run, although
        // startUpdateThread still marks updates as started.
        if (!Utils.isPerformanceTesting()) {
            updateTimer = new Timer();
            updateTimer.schedule(new UpdateTask(), 0L, updateInterval);
        }
    }

}
