/*
 * Keeps view and document-creation settings in the java.util.prefs user node for this package and
 * mirrors them in memory: three cached static fields, plus flags held in GuiUtils and Utils.
 * Setters write the new value to the node, and many also fire changeListeners. The setters that
 * compare first return early on an unchanged value. A static initializer registers listeners on
 * PreferenceManager.changeListeners that re-read the node after a global preference change, and
 * runs one of them at once so GuiUtils and Utils hold the stored values from class load. The
 * toolbar and the service-panel source are supplied through setters.
 */
package com.nordedex.iseek.standard.preferences;

import com.nordedex.core.prefs.PreferenceManager;
import com.nordedex.core.services.MainFrameHelper;
import com.nordedex.core.services.ServicePanel;
import com.nordedex.geneious.publicapi.components.GeneiousActionToolbar;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.geneious.publicapi.utilities.WeakSimpleListenerManager;
import com.nordedex.iseek.databasepanel.DatabaseServicePanel;
import com.nordedex.utilities.GuiUtils;
import com.nordedex.utilities.Utils;

import java.util.prefs.Preferences;

import org.virion.jam.util.SimpleListener;
import org.virion.jam.util.SimpleListenerManager;

/**
 * Preferences relating to how documents appear and are created
 */
public class ViewPreferences {
    /**
     * userNodeForPackage returns the node for this class's package, so any class in the package
     * using this method shares one node. The node is looked up on each call rather than kept in a
     * field.
     */
    static Preferences preferences() {
        return Preferences.userNodeForPackage(ViewPreferences.class);
    }

    /**
     * toString returns the display text, which a JComboBox's default renderer shows in place of
     * the constant name. Storage uses name(), so changing the text does not affect saved values.
     */
    public enum GeneratedDocumentsDestinationPolicy {
        AlwaysAsk("To a folder I choose each time"),
        SelectedLocalFolderOtherwiseAsk("To selected local folder, or ask if none selected"),
        AlwaysToDefaultDestination("To the saved default folder");
        private String string;

        GeneratedDocumentsDestinationPolicy(String string) {
            this.string = string;
        }

        public String toString() {
            return string;
        }
    }

    private static final String SMALL_DOCUMENT_TABLE_ROWS = "smallDocumentTableRows";
    /**
     * Static initializers run in textual order, so these cached fields are read from storage
     * before the static block below registers its listeners.
     */
    private static boolean smallRows = preferences().getBoolean(SMALL_DOCUMENT_TABLE_ROWS, true);

    private static final String DESTINATION_POLICY = "askWhereToPutDocs2";
    /**
     * The policy is stored as the constant's name(), and valueOf needs an exact match to a
     * constant.
     */
    static GeneratedDocumentsDestinationPolicy destinationPolicy =
            GeneratedDocumentsDestinationPolicy.valueOf(preferences().get(DESTINATION_POLICY, GeneratedDocumentsDestinationPolicy.SelectedLocalFolderOtherwiseAsk.name()));

    private static final String SELECT_GENERATED_DOCS = "selectGeneratedDocs";
    static boolean selectGeneratedDocs = preferences().getBoolean(SELECT_GENERATED_DOCS, true);

    private static final String STORE_DOCUMENT_HISTORY = "storeDocumentHistory";
    private static final String SHOULD_TRY_CREATE_ACTIVE_LINKS = "shouldTryCreateActiveLinks";
    private static final String SHOW_MEMORY_MONITOR = "showMemoryMonitor";

    /**
     * Fired by setters so other code can react to a change. This is a separate list from
     * PreferenceManager.changeListeners, which this class itself listens to.
     */
    public static final SimpleListenerManager changeListeners = new SimpleListenerManager();
    static {
        PreferenceManager.changeListeners.add(new SimpleListener() {
                @Override
                public void objectChanged() {
                    // The small-rows setter can update the document table, a Swing component, so
                    // it runs through ThreadUtilities.invokeNowOrWait. The two fields below are
                    // plain assignments on the calling thread.
                    ThreadUtilities.invokeNowOrWait(new Runnable() {
                        @Override
                        public void run() {
                            // Going through the setter means an unchanged value returns early. A
                            // changed value is stored again, pushed to the selected table and
                            // announced on changeListeners.
                            setSmallDocumentTableRows(preferences().getBoolean(SMALL_DOCUMENT_TABLE_ROWS, true));
                        }
                    });
                    selectGeneratedDocs = preferences().getBoolean(SELECT_GENERATED_DOCS, true);
                    GeneratedDocumentsDestinationPolicy policy;
                    // An unknown stored name makes valueOf throw IllegalArgumentException. The
                    // reload then falls back to SelectedLocalFolderOtherwiseAsk.
                    try {
                        policy = GeneratedDocumentsDestinationPolicy.valueOf(preferences().get(DESTINATION_POLICY, GeneratedDocumentsDestinationPolicy.SelectedLocalFolderOtherwiseAsk.name()));
                    } catch (IllegalArgumentException e) {
                        policy = GeneratedDocumentsDestinationPolicy.SelectedLocalFolderOtherwiseAsk;
                    }
                    destinationPolicy = policy;
                }
            }
        );

        // keys declared further down are referenced by qualified name
        SimpleListener listener = () -> {
            Preferences preferences = preferences();
            GuiUtils.setUseOldSequenceViewControls(preferences.getBoolean(ViewPreferences.USE_OLD_SEQUENCE_VIEW_CONTROLS, false));
            GuiUtils.setUsePerDocumentSequenceViewPrefs(preferences.getBoolean(ViewPreferences.USE_PER_DOCUMENT_SEQUENCE_VIEW_PREFS, false));
            GuiUtils.setShowDotplotSelf(preferences.getBoolean(ViewPreferences.SHOW_DOTPLOT_SELF, false));
            GuiUtils.setShowDnaFoldOnAll(preferences.getBoolean(ViewPreferences.SHOW_DNA_FOLD_ON_ALL, false));
            GuiUtils.setLengthsGraphThreshold(preferences.getInt(ViewPreferences.LENGTHS_GRAPH_THRESHOLD, 20));
            Utils.setStoreDocumentHistory(preferences.getBoolean(STORE_DOCUMENT_HISTORY, true));
            Utils.setShouldTryCreateActiveLinks(preferences.getBoolean(SHOULD_TRY_CREATE_ACTIVE_LINKS, true));
        };

        // Runs the listener once during class initialization so GuiUtils and Utils match storage
        // as soon as this class loads. Registering it afterwards keeps them in step with later
        // global changes.
        listener.objectChanged();

        PreferenceManager.changeListeners.add(listener);
    }

    /**
     * Set by setToolbar and null until then. AppearancePreferencesPage dereferences it without a
     * check.
     */
    private static GeneiousActionToolbar toolbar;

    public static void setSmallDocumentTableRows(boolean smallRows) {
        if(ViewPreferences.smallRows == smallRows) {
            return;
        }
        ViewPreferences.smallRows = smallRows;
        preferences().putBoolean(SMALL_DOCUMENT_TABLE_ROWS, smallRows);
        // Only the currently selected panel is updated here, and only when it is a
        // DatabaseServicePanel.
        ServicePanel servicePanel = servicePanelSource.getSelectedServicePanel();
        if(servicePanel instanceof DatabaseServicePanel) {
            ((DatabaseServicePanel)servicePanel).getDocumentTablePanel().getDocumentTable().setSmallRows(smallRows);
        }
        changeListeners.fire();
    }

    public static boolean isSmallDocumentTableRows() {
        return smallRows;
    }

    public static void setDestinationPolicy(GeneratedDocumentsDestinationPolicy destinationPolicy) {
        if(destinationPolicy == ViewPreferences.destinationPolicy) {
            return;
        }
        ViewPreferences.destinationPolicy = destinationPolicy;
        preferences().put(DESTINATION_POLICY, destinationPolicy.name());
        changeListeners.fire();
    }

    public static GeneratedDocumentsDestinationPolicy getEffectiveDestinationPolicy() {
        // The stored value is left as it is; only the reported value is mapped. For example, a
        // stored AlwaysToDefaultDestination yields SelectedLocalFolderOtherwiseAsk, while
        // AlwaysAsk comes back unchanged.
        if(destinationPolicy == GeneratedDocumentsDestinationPolicy.AlwaysToDefaultDestination) {
            return GeneratedDocumentsDestinationPolicy.SelectedLocalFolderOtherwiseAsk;
        }
        return destinationPolicy;
    }

    /**
     * Declared after the static block, so it is assigned only once that block has finished. The
     * first listener there is only registered, not run, so it cannot reach this field while it is
     * still null. setServicePanelSource replaces this empty helper.
     */
    private static MainFrameHelper servicePanelSource = new MainFrameHelper() {};

    public static void setServicePanelSource(MainFrameHelper servicePanelSource) {
        ViewPreferences.servicePanelSource = servicePanelSource;
    }

    /**
     * Read from the node on every call, with no cached copy; defaults to true when unset.
     */
    public static boolean isShowMemoryMonitor() {
        return preferences().getBoolean(SHOW_MEMORY_MONITOR, true);
    }

    /**
     * Writes and fires even when the value is unchanged, unlike the setters that compare first.
     */
    public static void setShowMemoryMonitor(boolean show) {
        preferences().putBoolean(SHOW_MEMORY_MONITOR, show);
        changeListeners.fire();
    }

    public static void setSelectGeneratedDocs(boolean selectGeneratedDocs) {
        if (selectGeneratedDocs == ViewPreferences.selectGeneratedDocs) {
            return;
        }
        ViewPreferences.selectGeneratedDocs = selectGeneratedDocs;
        preferences().putBoolean(SELECT_GENERATED_DOCS, selectGeneratedDocs);
        changeListeners.fire();
    }

    public static boolean isSelectGeneratedDocs() {
        return selectGeneratedDocs;
    }

    /**
     * Whether tips are shown (defaults to true).
     */
    public static boolean getShowTips() {
        return preferences().getBoolean("showTips", true);
    }

    public static void setShowTips(boolean showTips) {
        preferences().putBoolean("showTips", showTips);
        changeListeners.fire();
    }

    /**
     * Updates the Utils mirror and the node but fires no change event. The preferences page calls
     * it on every save.
     */
    static void setStoreDocumentHistory(boolean store) {
        Utils.setStoreDocumentHistory(store);
        preferences().putBoolean(STORE_DOCUMENT_HISTORY, store);
    }

    static void setShouldTryCreateActiveLinks(boolean shouldTryCreateActiveLinks) {
        Utils.setShouldTryCreateActiveLinks(shouldTryCreateActiveLinks);
        preferences().putBoolean(SHOULD_TRY_CREATE_ACTIVE_LINKS, shouldTryCreateActiveLinks);
    }


    private static final String SHOW_BREADCRUMBS_FOLDER_PATH = "showBreadcrumbsFolderPath";
    public static boolean isShowBreadcrumbsFolderPath() {
        return preferences().getBoolean(SHOW_BREADCRUMBS_FOLDER_PATH, false);
    }
    /**
     * Notifies both the general listeners and the breadcrumbs-only listeners registered through
     * addBreadcrumbsListener.
     */
    public static void setShowBreadcrumbsFolderPath(boolean show) {
        preferences().putBoolean(SHOW_BREADCRUMBS_FOLDER_PATH, show);
        changeListeners.fire();
        breadcrumbsListeners.fire();
    }
    /**
     * Used by the methods above. Declaration order restricts only initializers, not method bodies.
     */
    private static final WeakSimpleListenerManager breadcrumbsListeners = new WeakSimpleListenerManager();
    public static void addBreadcrumbsListener(SimpleListener listener) {
        breadcrumbsListeners.add(listener);
    }

    public static void setToolbar(GeneiousActionToolbar toolbar) {
        ViewPreferences.toolbar = toolbar;
    }

    public static GeneiousActionToolbar getToolbar() {
        return toolbar;
    }

    /**
     * These are compile-time constant strings, so their values are inlined where the static
     * block's lambda refers to them.
     */
    private static final String USE_OLD_SEQUENCE_VIEW_CONTROLS = "useOldSequenceViewControls2";
    private static final String USE_PER_DOCUMENT_SEQUENCE_VIEW_PREFS = "usePerDocumentSequenceViewPrefs2";
    private static final String SHOW_DOTPLOT_SELF = "showDotplotSelf";
    private static final String SHOW_DNA_FOLD_ON_ALL = "showDnaFoldOnAll";
    private static final String LENGTHS_GRAPH_THRESHOLD = "lengthsGraphThreshold";

    public static void setUsePerDocumentSequenceViewPrefs(boolean usePerDocumentSequenceViewPrefs) {
        // The current value lives in GuiUtils rather than in a field here, so the comparison reads
        // it from there. An equal value skips the write and the event.
        if(usePerDocumentSequenceViewPrefs == GuiUtils.isUsePerDocumentSequenceViewPrefs()) {
            return;
        }
        GuiUtils.setUsePerDocumentSequenceViewPrefs(usePerDocumentSequenceViewPrefs);
        preferences().putBoolean(USE_PER_DOCUMENT_SEQUENCE_VIEW_PREFS, usePerDocumentSequenceViewPrefs);
        changeListeners.fire();
    }

    public static void setUseOldSequenceViewControls(boolean useOldSequenceViewControls) {
        if(useOldSequenceViewControls == GuiUtils.isUseOldSequenceViewControls()) {
            return;
        }
        GuiUtils.setUseOldSequenceViewControls(useOldSequenceViewControls);
        preferences().putBoolean(USE_OLD_SEQUENCE_VIEW_CONTROLS, useOldSequenceViewControls);
        changeListeners.fire();
    }

    /**
     * Like the next two methods, updates GuiUtils and storage with no unchanged-value check and no
     * changeListeners event.
     */
    static void setShowDotplotSelf(boolean show) {
        GuiUtils.setShowDotplotSelf(show);
        preferences().putBoolean(SHOW_DOTPLOT_SELF, show);
    }

    static void setShowDnaFoldOnAll(boolean show) {
        GuiUtils.setShowDnaFoldOnAll(show);
        preferences().putBoolean(SHOW_DNA_FOLD_ON_ALL, show);
    }

    /**
     * Stores whatever count it is given. The page's spinner model is built with a minimum of 1,
     * but this method checks nothing.
     */
    static void setLengthsGraphThreshold(int sequenceCount) {
        GuiUtils.setLengthsGraphThreshold(sequenceCount);
        preferences().putInt(LENGTHS_GRAPH_THRESHOLD, sequenceCount);
    }

}
