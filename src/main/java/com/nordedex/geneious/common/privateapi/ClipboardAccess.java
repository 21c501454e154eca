package com.nordedex.geneious.common.privateapi;

import com.google.common.base.Function;
import com.nordedex.core.documents.DocumentListSelection;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;

import java.awt.EventQueue;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.List;
import java.util.ListIterator;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.JComponent;

import org.virion.jam.panels.StatusProvider;

/**
 * Static access to what the running application provides: its local database, the clipboard database and
 * documents, service selection, and the application-wide modes (running from a script, recreating
 * descendants, exporting). The application installs its {@link ApplicationCallbacks} at startup with
 * {@link #setCallbacks(ApplicationCallbacks)}.
 */
public final class ClipboardAccess {
    /** The name of the hidden folder of the local database that holds documents passed through the clipboard. */
    static final String CLIPBOARD_FOLDER_NAME = "clipboard";

    private static volatile ApplicationCallbacks callbacks;
    private static volatile boolean configuringScript = false;
    private static volatile boolean exportInProgress = false;
    private static volatile boolean recreatingDescendants = false;

    private ClipboardAccess() {
    }

    /**
     * What the application does for code that cannot reach it directly.
     */
    public interface ApplicationCallbacks {
        WritableDatabaseService getLocalDatabase();

        WritableDatabaseService getPrimaryLocalDatabase();

        String getLicenseKeyHash();

        boolean hasLicensee();

        JComponent selectViewer(String id);

        void addWritableDatabaseServicesListener(PluginUtilities.WritableDatabaseServicesListener listener);

        void removeWritableDatabaseServicesListener(PluginUtilities.WritableDatabaseServicesListener listener);

        void setDatabaseServiceStatusProvider(String databaseServiceId, StatusProvider statusProvider);

        boolean waitForServiceToLoad(String serviceId, int delayMillis);

        File getPluginDirectory();

        File getSystemPluginDirectory();

        void selectService(String serviceId);

        List<String> getPluginIdentifiers();

        boolean isSampleImportDone();

        void copyDocumentsToClipboard(List<AnnotatedPluginDocument> documents, SequenceDocument lastSelectedDocument, ClipboardReader.SelectedRegionFromDocument selectedRegion);

        /**
         * @return the documents on the clipboard, or null if it holds none
         */
        List<AnnotatedPluginDocument> getDocumentsFromClipboard();

        SequenceDocument getSelectedSequence();

        String getUpgradeDownloadUrl();

        List<String> getPluginNamesAndVersions();

        void runOperation(String operationId);
    }

    public static void setCallbacks(ApplicationCallbacks applicationCallbacks) {
        callbacks = applicationCallbacks;
    }

    public static WritableDatabaseService getLocalDatabase() {
        return callbacks.getLocalDatabase();
    }

    public static WritableDatabaseService getLocalDatabaseService() {
        return getLocalDatabase();
    }

    public static WritableDatabaseService getLocalRoot() {
        return getLocalDatabase();
    }

    /**
     * @return where documents go when there is no other destination: the local database
     */
    public static WritableDatabaseService getDefaultDatabase() {
        return getLocalDatabase();
    }

    public static WritableDatabaseService getDefaultDestination() {
        return getLocalDatabase();
    }

    public static boolean isLocalRoot(GeneiousService service) {
        return service != null && service == getLocalDatabase();
    }

    /**
     * @return whether documents may be moved out of this database root into another: local databases only
     */
    public static boolean isMovableRoot(WritableDatabaseService root) {
        return DatabaseRoots.isTransferSource(root);
    }

    /**
     * @return whether documents may be moved into this service from another database root: any writable
     * database that is not read-only
     */
    public static boolean isMovableService(GeneiousService service) {
        return service instanceof WritableDatabaseService && DatabaseRoots.isTransferTarget((WritableDatabaseService) service);
    }

    /**
     * @return the event counter with this name, see {@link Counters#create(String)}
     */
    public static AtomicInteger registerCounter(String name) {
        return Counters.create(name);
    }

    /**
     * Records whether a search or retrieval is running, see {@link PrivateServices#setBusy(boolean)}.
     */
    public static void setActive(boolean active) {
        PrivateServices.setBusy(active);
    }

    /**
     * Records whether the next search should show the text of its query.
     */
    public static void setShowSearchQueryText(boolean show) {
        PrivateServices.setShowSearchText(show);
    }

    public static List<WritableDatabaseService> getRootServices() {
        return PluginUtilities.getWritableDatabaseServiceRoots();
    }

    public static List<WritableDatabaseService> getWritableDatabaseServices() {
        return PluginUtilities.getWritableDatabaseServiceRoots();
    }

    /**
     * @return the hidden folder of the local database that holds documents passed through the clipboard
     */
    public static WritableDatabaseService getClipboardDatabase() {
        try {
            return getLocalDatabase().getHiddenFolder(CLIPBOARD_FOLDER_NAME, true);
        } catch (DatabaseServiceException e) {
            throw new IllegalStateException("Couldn't open the clipboard folder of the local database", e);
        }
    }

    public static WritableDatabaseService getClipboard() {
        return getClipboardDatabase();
    }

    public static WritableDatabaseService getClipboardService() {
        return getClipboardDatabase();
    }

    /**
     * @return the documents on the clipboard, or null if it holds none
     */
    public static List<AnnotatedPluginDocument> getClipboardDocuments() {
        return callbacks.getDocumentsFromClipboard();
    }

    public static void selectService(String serviceId) {
        callbacks.selectService(serviceId);
    }

    public static boolean waitForServiceToLoad(String serviceId, int delayMillis) {
        return callbacks.waitForServiceToLoad(serviceId, delayMillis);
    }

    public static boolean isRunningFromScript() {
        return PrivateApiUtilities.isRunningFromScript();
    }

    public static void setRunningFromScript(boolean runningFromScript) {
        PrivateApiUtilities.setRunningFromScript(runningFromScript);
    }

    public static boolean isConfiguringScript() {
        return configuringScript;
    }

    public static void setConfiguringScript(boolean configuring) {
        configuringScript = configuring;
    }

    /**
     * @return whether nobody can answer a dialog: when headless or running from a script
     */
    public static boolean isNonInteractive() {
        return Geneious.isHeadless() || isRunningFromScript();
    }

    /**
     * @return the value of the "advancedBinning" and "trackBinningHistory" preferences when the user has not set
     * them: advanced binning is off unless switched on
     */
    public static boolean getDefaultBinningPreference() {
        return false;
    }

    public static void setExportInProgress(boolean inProgress) {
        exportInProgress = inProgress;
    }

    public static void setRecreatingDescendants(boolean recreating) {
        recreatingDescendants = recreating;
    }

    /**
     * Called before a document's contents are loaded. Loading is allowed everywhere in this application,
     * so there is nothing to check.
     */
    public static void checkAccess() {
    }

    /**
     * Gives the application a chance to save the document itself instead of the normal save.
     *
     * @return true if the save was handled here; always false, every document is saved normally
     */
    public static boolean handleSave(AnnotatedPluginDocument document, AnnotatedPluginDocument.ActiveLinkSaveBehaviour saveBehaviour, boolean updateModifiedDate) {
        return false;
    }

    /**
     * @return whether the folder can be deleted without asking: only when it holds no documents, even in subfolders
     */
    public static boolean canDeleteWithoutConfirmation(WritableDatabaseService folder) {
        return folder.getDocumentCount(true) == 0;
    }

    /**
     * Waits until the event queue has handled everything posted to it so far. Does nothing on the event thread.
     */
    public static void sync() {
        if (EventQueue.isDispatchThread()) {
            return;
        }
        try {
            EventQueue.invokeAndWait(new Runnable() {
                public void run() {
                }
            });
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (InvocationTargetException e) {
            throw new RuntimeException(e.getCause());
        }
    }

    /**
     * Removes documents from the system clipboard, so that it no longer refers to document classes,
     * e.g. of a plugin being unloaded.
     *
     * @param onlyIfDocuments true to leave the clipboard alone unless it holds documents, false to always empty it
     */
    public static void clear(boolean onlyIfDocuments) {
        Clipboard clipboard;
        try {
            clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
        } catch (RuntimeException e) { // headless
            return;
        }
        try {
            if (!onlyIfDocuments || clipboard.isDataFlavorAvailable(DocumentListSelection.annotatedDocumentListFlavor)) {
                clipboard.setContents(new StringSelection(""), null);
            }
        } catch (IllegalStateException e) {
            // the clipboard is in use by another application
        }
    }

    /**
     * @return an iterator positioned just after the first element for which the predicate returns true, so that
     * {@link ListIterator#previous()} returns it and {@link ListIterator#remove()} removes it; null if there is none
     */
    public static <T> ListIterator<T> findFirst(List<T> list, Function<? super T, Boolean> predicate) {
        ListIterator<T> iterator = list.listIterator();
        while (iterator.hasNext()) {
            if (Boolean.TRUE.equals(predicate.apply(iterator.next()))) {
                return iterator;
            }
        }
        return null;
    }

    public static <T> ListIterator<T> iterateTo(List<T> list, Function<? super T, Boolean> predicate) {
        return findFirst(list, predicate);
    }
}
