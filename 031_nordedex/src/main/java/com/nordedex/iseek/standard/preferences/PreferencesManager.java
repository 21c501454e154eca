/*
 * Keeps the list of preference panes. It holds three built-in panes, added on the Swing dispatch
 * thread when the class loads, plus panes registered at runtime and keyed by ID. getAllPanes
 * merges both into a fresh list with the built-ins first.
 */
package com.nordedex.iseek.standard.preferences;

import com.nordedex.geneious.publicapi.plugin.GeneiousPreferences;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.utilities.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PreferencesManager {
    private static final List panes = new ArrayList();
    static {

        // Runs now or later, so the built-in list can still be empty if it is read before the
        // dispatch thread has run this.
        Utils.invokeNowOrLater(new Runnable() {
            public void run() {
                getBuiltInPanes().add(new GeneralPreferencePane());
                getBuiltInPanes().add(new PluginsPreferencePane());
                getBuiltInPanes().add(new ViewPreferencePane());

            }
        });
    }

    public static Map paneMap = new HashMap();


    /**
     * Only the ID is used; the other arguments are ignored.
     */
    public static void unregisterPane(final String title, final String paneID, final GeneiousPreferences preferencePane, final Icons icon) {
        paneMap.remove(paneID);
    }

    public static void registerPane(final String title, final String paneID, final GeneiousPreferences preferencePane, final Icons icon) {
        // An ID that is already present is ignored, and null preferences are skipped, so a second
        // registration never replaces the first.
        if(paneMap.get(paneID) != null) { // don't add the same pane twice
            return;
        }
        if(preferencePane != null) {
            Utils.invokeNowOrWait(new Runnable() {
                public void run() {
                    GeneiousPreferencePane otherPane = new GeneiousPreferencePane(title, paneID, preferencePane, icon);
                    paneMap.put(paneID, otherPane);
                }
            });
        }
    }


    public static List getAllPanes() {
        List list = new ArrayList();
        for (Object pane : panes) {
            list.add(pane);
        }
        // Registered panes follow the built-ins in HashMap order, which is not their registration
        // order.
        list.addAll(paneMap.values());
        return list;
    }

    /**
     * Returns the live list, so anything added through it changes every later getAllPanes result.
     */
    public static List getBuiltInPanes() {
        return panes;
    }

}
