/*
 * Loads tip strings from a general properties file and a platform-specific one into one shared
 * static list, then steps through them in a circle. The current position is saved in user
 * preferences, so the sequence continues across runs. loadTips must run before nextTip or
 * previousTip, which otherwise throw IllegalStateException; all three synchronize on the class.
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

public class TipManager {
    private static final String TIP_NUMBER_KEY = "tipNumber";
    private static final List<String> tips = new ArrayList<String>();
    private static final AtomicBoolean loaded = new AtomicBoolean(false);
    /**
     * Starts at the saved index, or at -1 so the first nextTip returns tip 0.
     */
    private static int tipIndex = getPreferences().getInt(TIP_NUMBER_KEY, -1);

    public static synchronized void loadTips() {
        Utils.j();
        // Repeat calls return here, so tips are never added twice.
        if (loaded.get()) {
            return;
        }
        String commonPrefix = "resources" + File.separator + "tips" + File.separator;
        String platformTips;
        if (SystemUtilities.isWindows()) {
            platformTips = "windowsTips.properties";
        } else if (SystemUtilities.isMac()) {
            platformTips = "macTips.properties";
        } else {
            platformTips = "otherPlatformTips.properties";
        }

        // General tips come first, then platform tips: 5 general and 3 Windows tips fill indices
        // 0–7.
        for (File tipProperties : new File[]{new File(commonPrefix + "generalTips.properties"), new File(commonPrefix + platformTips)}) {
            tips.addAll(readTips(tipProperties));
        }
        loaded.set(true);
    }

    public static synchronized String nextTip() {
        if (!loaded.get()) {
            throw new IllegalStateException("Tips haven't been loaded");
        }
        // With 8 tips, index 7 wraps to 0; an empty list makes the modulo throw
        // ArithmeticException.
        tipIndex = (tipIndex + 1) % tips.size();
        getPreferences().putInt(TIP_NUMBER_KEY, tipIndex);
        return tips.get(tipIndex);
    }

    public static synchronized String previousTip() {
        if (!loaded.get()) {
            throw new IllegalStateException("Tips haven't been loaded");
        }
        // Index 0, or the initial -1, wraps to the last tip.
        tipIndex--;
        if (tipIndex < 0) {
            tipIndex = tips.size() - 1;
        }
        getPreferences().putInt(TIP_NUMBER_KEY, tipIndex);
        return tips.get(tipIndex);
    }

    private static List<String> readTips(File propertiesFile) {
        List<String> tips = new ArrayList<String>();
        Properties properties = new Properties();
        try {
            try (InputStream tipsInputStream = new FileInputStream(propertiesFile)) {
                properties.load(tipsInputStream);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Only values are kept, in the Properties hash order rather than file order.
        for(Map.Entry<Object, Object> nextEntry : properties.entrySet()) {
            tips.add((String)nextEntry.getValue());
        }
        return tips;
    }

    private static Preferences getPreferences() {
        return FilePreferencesFactory.originalPreferencesFactoryUserNodeForPackage(TipManager.class);
    }
}
