/*
 * Keeps one shared list of tip strings and a current index that is persisted in preferences, so
 * the position survives restarts. loadTips fills the list once from a general file and one
 * platform-specific file. nextTip and previousTip move the index with wraparound and require
 * loadTips to have run first. All three are synchronized on the class, so the list and the index
 * change together.
 */
package com.nordedex.security.gui;

import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.utilities.FilePreferencesFactory;
import com.nordedex.utilities.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.prefs.Preferences;

/** Loads tips from the tips resource files and cycles through them
 *
 */

public class TipsManager {
    private final static String TIP_NUMBER_KEY = "tipNumber";

    private static final List<String> tips = new ArrayList<String>();
    private static final AtomicBoolean loaded = new AtomicBoolean(false);
    /**
     * The default of -1 makes the first nextTip return index 0.
     */
    private static int tipNumber = preferences().getInt(TIP_NUMBER_KEY, -1);

    public synchronized static void loadTips() {
        Utils.ensureInitialized();
        if(!loaded.get()) {
            String resourcesFolder = "resources" + File.separator + "tips" + File.separator;
            String platformTipsFileName = SystemUtilities.isWindows() ? "windowsTips.properties" :
                    (SystemUtilities.isMac() ? "macTips.properties" : "otherPlatformTips.properties");
            File[] tipsFiles = {
                    new File(resourcesFolder + "generalTips.properties"),
                    new File(resourcesFolder + platformTipsFileName)
            };
            for (File tipsFile : tipsFiles) {
                tips.addAll(readTips(tipsFile));
            }
            loaded.set(true);
        }
    }

    public synchronized static String nextTip() {
        if(!loaded.get()) {
            throw new IllegalStateException("Tips haven't been loaded");
        }
        // For example, with 5 tips at index 4, (4 + 1) % 5 gives 0. A stored index larger than the
        // list also folds back into range here.
        tipNumber = (tipNumber + 1 ) % tips.size();
        preferences().putInt(TIP_NUMBER_KEY, tipNumber);
        return tips.get(tipNumber);
    }

    public synchronized static String previousTip() {
        if(!loaded.get()) {
            throw new IllegalStateException("Tips haven't been loaded");
        }
        tipNumber--;
        // For example, with 5 tips, stepping back from 0 gives -1, which wraps to the last index,
        // 4.
        if(tipNumber < 0) {
            tipNumber = tips.size() - 1;
        }
        preferences().putInt(TIP_NUMBER_KEY, tipNumber);
        return tips.get(tipNumber);
    }

    private static List<String> readTips(File tipsFile) {
        List<String> newTips = new ArrayList<String>();
        // A missing or unreadable file prints its stack trace and adds no tips. Properties is a
        // hash table, so tips come out in hash order, not in file order.
        Properties tips = new Properties();
        try (InputStream stream = new FileInputStream(tipsFile)) {
            tips.load(stream);
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        for (Map.Entry<Object, Object> entry : tips.entrySet()) {
            newTips.add((String) entry.getValue());
        }

        return newTips;
    }

    private static Preferences preferences() {
        return FilePreferencesFactory.originalPreferencesFactoryUserNodeForPackage(TipsManager.class);
    }
}
