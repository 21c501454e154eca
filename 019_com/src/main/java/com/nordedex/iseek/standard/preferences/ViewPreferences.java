/*
 * Holds view and behavior settings in a java.util.prefs node for this package. The small-row flag,
 * the select-new-documents flag and the destination policy are cached in static fields, while the
 * tips and memory-monitor flags are read from the node on each call. The caching setters return
 * early when the value is unchanged, so nothing is written and no listener fires; otherwise the
 * setters write the node and fire changeListeners. A listener registered with
 * PreferenceTools.restoreListeners reloads the cached fields from the node. The class also holds
 * the ServiceViewController used to reach the current document table and the toolbar that the
 * preferences pane edits.
 */
package com.nordedex.iseek.standard.preferences;

import com.nordedex.core.services.ServiceViewController;
import com.nordedex.core.services.ServicePanel;
import com.nordedex.geneious.common.Program;
import com.nordedex.geneious.publicapi.components.GeneiousActionToolbar;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.iseek.databasepanel.DatabaseServicePanel;

import java.util.prefs.Preferences;

import org.virion.jam.util.SimpleListener;
import org.virion.jam.util.SimpleListenerManager;

import unnamed.PreferenceTools;

public class ViewPreferences {
    private static final Preferences preferences = Preferences.userNodeForPackage(ViewPreferences.class);

    /**
     * Cached copy of the stored row-size flag. It defaults to true when the key is absent.
     */
    private static boolean smallRows = preferences.getBoolean("smallDocumentTableRows", true);


    /**
     * Besides storing the flag, this pushes it straight to the document table of the selected
     * service panel when that panel is a DatabaseServicePanel, so the visible table follows at
     * once; any other kind of panel is left alone.
     */
    public static void setSmallRows2(boolean smallRows2) {
        if(smallRows == smallRows2) {
            return;
        }
        smallRows = smallRows2;
        preferences.putBoolean("smallDocumentTableRows", smallRows2);
        ServicePanel panel = servicePanelProvider.getSelectedServicePanel();
        if(panel instanceof DatabaseServicePanel) {
            ((DatabaseServicePanel)panel).getDocumentTablePanel().getDocumentTable().setSmallRows(smallRows2);
        }
        changeListeners.fire();
    }


    public static boolean getSmallRows() {
        return smallRows;
    }


    private static boolean selectGeneratedDocs = preferences.getBoolean("selectGeneratedDocs", true);

    public static final SimpleListenerManager changeListeners = new SimpleListenerManager();

    static {
        // The restore listener runs the row setter on the event thread through invokeNowOrWait, so
        // the table update happens there. The other two cached fields are simply reassigned,
        // without firing changeListeners.
        PreferenceTools.restoreListeners.add(new SimpleListener() {
            public void objectChanged() {
                ThreadUtilities.invokeNowOrWait(new Runnable() {
                    public void run() {
                        setSmallRows2(preferences.getBoolean("smallDocumentTableRows", true));
                    }
                });
                selectGeneratedDocs = preferences.getBoolean("selectGeneratedDocs", true);
                GeneratedDocumentsDestinationPolicy policy;
                // valueOf throws IllegalArgumentException for a stored name that matches no
                // constant, and the catch falls back to SelectedLocalFolderOtherwiseAsk.
                try {
                    policy = GeneratedDocumentsDestinationPolicy.valueOf(preferences.get("askWhereToPutDocs2", GeneratedDocumentsDestinationPolicy.SelectedLocalFolderOtherwiseAsk.name()));
                } catch (IllegalArgumentException e) {
                    policy = GeneratedDocumentsDestinationPolicy.SelectedLocalFolderOtherwiseAsk;
                }
                ViewPreferences.destinationPolicy = policy;
            }
        });
    }

    private static GeneratedDocumentsDestinationPolicy destinationPolicy = GeneratedDocumentsDestinationPolicy.valueOf(preferences.get("askWhereToPutDocs2", GeneratedDocumentsDestinationPolicy.SelectedLocalFolderOtherwiseAsk.name()));

    /**
     * toString returns the descriptive label, which is what a combo box holding these constants
     * displays.
     */
    public enum GeneratedDocumentsDestinationPolicy {
        AlwaysAsk("To a folder I choose each time"),
        SelectedLocalFolderOtherwiseAsk("To selected local folder, or ask if none selected"),
        AlwaysToDefaultDestination("To the saved default folder");

        private String string;

        GeneratedDocumentsDestinationPolicy(String s) {
            this.string = s;
        }

        @Override
        public String toString() {
            return string;
        }
    }

    public static void setDestinationPolicy(GeneratedDocumentsDestinationPolicy destinationPolicy) {
        if(destinationPolicy == ViewPreferences.destinationPolicy){
            return;
        }
        ViewPreferences.destinationPolicy = destinationPolicy;
        // The constant's name() is stored rather than its label, so valueOf can read it back.
        preferences.put("askWhereToPutDocs2", destinationPolicy.name());
        changeListeners.fire();
    }

    public static GeneratedDocumentsDestinationPolicy getDestinationPolicy() {
        //the pane doesn't offer AlwaysToDefaultDestination, so it is reported as SelectedLocalFolderOtherwiseAsk
        if(destinationPolicy == GeneratedDocumentsDestinationPolicy.AlwaysToDefaultDestination) {
            return GeneratedDocumentsDestinationPolicy.SelectedLocalFolderOtherwiseAsk;
        }
        return destinationPolicy;
    }

    /**
     * setSmallRows2 asks this provider for the selected panel; setServicePanelProvider replaces
     * it.
     */
    private static ServiceViewController servicePanelProvider = new ServiceViewController() {};

    /**
     * Set the <code>ServiceViewController</code>
     * @param provider the <code>ServiceViewController</code> to set
     */
    public static void setServicePanelProvider(ServiceViewController provider) {
        ViewPreferences.servicePanelProvider = provider;
    }

    public static boolean getShowTips() {
        return preferences.getBoolean("showTips", true);
    }

    /**
     * Unlike the cached setters, this always writes and fires, even when the value is unchanged.
     */
    public static void setShowTips(boolean showTips) {
        preferences.putBoolean("showTips", showTips);
        changeListeners.fire();
    }

    public static boolean getShowMemoryMonitor() {
        // Defaults to shown when not running from a distribution, and to hidden otherwise.
        return preferences.getBoolean("showMemoryMonitor", !Program.isRunningFromADistribution());
    }

    /**
     * @param memMonitor True to show the memory monitor, otherwise false
     */
    public static void setShowMemoryMonitor(boolean memMonitor) {
        preferences.putBoolean("showMemoryMonitor", memMonitor);
        changeListeners.fire();
    }

    public static void setSelectGeneratedDocs(boolean select) {
        if (select == selectGeneratedDocs) {
            return;
        }
        selectGeneratedDocs = select;
        preferences.putBoolean("selectGeneratedDocs", select);
        changeListeners.fire();
    }

    public static boolean getSelectGeneratedDocs() {
        return selectGeneratedDocs;
    }

    /**
     * Stays null until setToolbar is called. ViewPreferencePane calls methods on it in refresh and
     * save, so it must be set before that pane is used.
     */
    private static GeneiousActionToolbar toolbar;

    public static void setToolbar(GeneiousActionToolbar toolbar) {
        ViewPreferences.toolbar = toolbar;
    }

    public static GeneiousActionToolbar getToolbar() {
        return toolbar;
    }
}
