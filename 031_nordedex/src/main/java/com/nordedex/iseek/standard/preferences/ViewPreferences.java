/*
 * Keeps view settings in static fields that cache values from a java.util.prefs node for this
 * package. Each setter does nothing when the value is unchanged; otherwise it updates the field
 * and writes it to the store. A listener registered with PreferencesUtils reloads the cached
 * values whenever preferences change. Most of the reloads go through update methods that assign
 * the field without writing back. The small-rows setting also reaches the current document table
 * through a replaceable MainFrameHelper.
 */
package com.nordedex.iseek.standard.preferences;

import com.nordedex.components.GeneiousActionToolbar;
import com.nordedex.core.preferences.PreferencesUtils;
import com.nordedex.core.services.MainFrameHelper;
import com.nordedex.core.services.ServicePanel;
import com.nordedex.iseek.databasepanel.DatabaseServicePanel;
import com.nordedex.utilities.Utils;

import java.util.prefs.Preferences;

import org.virion.jam.util.SimpleListener;

public class ViewPreferences {
    private static final Preferences preferences = Preferences.userNodeForPackage(ViewPreferences.class);

    private static boolean smallTableRows = preferences.getBoolean("smallDocumentTableRows", false);

    private static boolean selectGeneratedDocs = preferences.getBoolean("selectGeneratedDocs", true);
    /**
     * The policy is persisted by its enum name(), not its display label, under the key
     * askWhereToPutDocs2.
     */
    private static GeneratedDocumentsDestinationPolicy destinationPolicy =
            GeneratedDocumentsDestinationPolicy.valueOf(preferences.get("askWhereToPutDocs2", GeneratedDocumentsDestinationPolicy.SelectedLocalFolderOtherwiseAsk.name()));

    static {
        PreferencesUtils.preferencesListeners.add(new SimpleListener() {
            public void objectChanged() {
                // Only the small-rows reload is wrapped in Utils.invokeNowOrWait. It is also the
                // only reload that goes through a full setter, which can touch the document table.
                Utils.invokeNowOrWait(new Runnable() {
                    public void run() {
                        setSmallTableRows(getPreferences().getBoolean("smallDocumentTableRows", false));
                    }
                });
                updateSelectGeneratedDocs(getPreferences().getBoolean("selectGeneratedDocs", true));

                GeneratedDocumentsDestinationPolicy policy;
                try {
                    // If the stored text matches no constant name, valueOf throws, and the catch
                    // falls back to SelectedLocalFolderOtherwiseAsk.
                    policy = GeneratedDocumentsDestinationPolicy.valueOf(getPreferences().get("askWhereToPutDocs2", GeneratedDocumentsDestinationPolicy.SelectedLocalFolderOtherwiseAsk.name()));
                } catch(IllegalArgumentException e) {
                    policy = GeneratedDocumentsDestinationPolicy.SelectedLocalFolderOtherwiseAsk;
                }
                updateDestinationPolicy(policy);
            }
        });
    }

    public static void setSmallTableRows(boolean smallTableRows) {
        // Returning early on an unchanged value skips both the preference write and the table
        // update.
        if(ViewPreferences.smallTableRows == smallTableRows) {
            return;
        }
        ViewPreferences.smallTableRows = smallTableRows;
        preferences.putBoolean("smallDocumentTableRows", smallTableRows);

        // The table is resized only when the current service panel is a DatabaseServicePanel; for
        // any other panel only the stored value changes.
        ServicePanel panel = mainFrameHelper.getCurrentServicePanel();
        if (panel instanceof DatabaseServicePanel) {
            ((DatabaseServicePanel)panel).getDocumentsPanel().getDocumentTable().setSmallRows(smallTableRows);
        }
    }

    public static boolean isSmallTableRows() {
        return smallTableRows;
    }

    public static void setDestinationPolicy(GeneratedDocumentsDestinationPolicy destinationPolicy) {
        // Enum constants are singletons, so comparing them with == is enough.
        if(destinationPolicy == ViewPreferences.destinationPolicy) {
            return;
        }
        ViewPreferences.destinationPolicy = destinationPolicy;
        preferences.put("askWhereToPutDocs2", destinationPolicy.name());
    }

    public static GeneratedDocumentsDestinationPolicy getDestinationPolicy() {
        return destinationPolicy;
    }

    private static MainFrameHelper mainFrameHelper = new MainFrameHelper() { };
    public static void setMainFrameHelper(MainFrameHelper mainFrameHelper) {
        ViewPreferences.mainFrameHelper = mainFrameHelper;
    }

    /**
     * Show-tips is not cached in a field; it is read from the node on every call, so the reload
     * listener never needs to refresh it.
     */
    public static boolean isShowTips() {
        return preferences.getBoolean("showTips", true);
    }

    public static void setShowTips(boolean showTips) {
        preferences.putBoolean("showTips", showTips);
    }

    public static void setSelectGeneratedDocs(boolean selectGeneratedDocs) {
        if(selectGeneratedDocs == ViewPreferences.selectGeneratedDocs) {
            return;
        }
        ViewPreferences.selectGeneratedDocs = selectGeneratedDocs;
        preferences.putBoolean("selectGeneratedDocs", selectGeneratedDocs);
    }

    public static boolean isSelectGeneratedDocs() {
        return selectGeneratedDocs;
    }

    /**
     * The toolbar lives only in memory and is never persisted; it stays null until
     * setActionToolbar is called.
     */
    private static GeneiousActionToolbar actionToolbar;

    public static void setActionToolbar(GeneiousActionToolbar actionToolbar) {
        ViewPreferences.actionToolbar = actionToolbar;
    }

    public static GeneiousActionToolbar getActionToolbar() {
        return actionToolbar;
    }

    public static Preferences getPreferences() {
        return preferences;
    }

    /**
     * The field is assigned without writing to the preferences node, so a reload does not store
     * the same value again. The assigned value is returned.
     */
    public static boolean updateSelectGeneratedDocs(boolean selectGeneratedDocs) {
        return ViewPreferences.selectGeneratedDocs = selectGeneratedDocs;
    }

    public static GeneratedDocumentsDestinationPolicy updateDestinationPolicy(GeneratedDocumentsDestinationPolicy destinationPolicy) {
        return ViewPreferences.destinationPolicy = destinationPolicy;
    }

    /**
     * Each constant carries a display label, and toString() returns it. That label is what the
     * preference combo box shows.
     */
    public enum GeneratedDocumentsDestinationPolicy {
        AlwaysAsk("To a folder I choose each time"),
        SelectedLocalFolderOtherwiseAsk("To selected local folder, or ask if none selected"),
        AlwaysToDefaultDestination("To the saved default folder");

        private String string;

        GeneratedDocumentsDestinationPolicy(String string) {
            this.string = string;
        }

        @Override
        public String toString() {
            return string;
        }
    }
}
