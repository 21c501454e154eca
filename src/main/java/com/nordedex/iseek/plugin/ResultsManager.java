/*
 * Chooses where operation results go and saves them there. saveDocuments resolves a destination
 * first, opening a dialog only when the policy, the selection or a deleted folder calls for one.
 * It then runs a job under a shared lock that collects the documents, optionally marks them
 * unread, validates them, copies or adds each one to the destination with progress per document,
 * and finally selects the new documents. The job runs on a low-priority thread, or inline when the
 * caller wants the saved list back. resolveDestination decides from the current service selection
 * and the destination policy whether to ask, and remembers the last chosen folder in user
 * preferences. chooseDestinationDialog builds and shows the ResultsLocationOptions dialog.
 */
package com.nordedex.iseek.plugin;

import com.nordedex.core.documents.AnnotatedDocumentImplementation;
import com.nordedex.core.services.ServiceHandle;
import com.nordedex.core.services.ServiceRegistry;
import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.common.operations.DocumentCopying;
import com.nordedex.geneious.common.privateapi.ClipboardAccess;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GLabel;
import com.nordedex.geneious.publicapi.components.GPanel;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.iseek.standard.preferences.ViewPreferences;
import com.nordedex.utilities.Utils;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;
import java.util.prefs.Preferences;

import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

/**
 * Provides static methods for choosing a destination for and saving documents that are the results of operations
 */
public class ResultsManager {

    /**
     * Held for a whole save job, so jobs started from different threads run one after another and
     * their selection steps do not interleave.
     */
    private final static Object lock = new Object();

    /**
     * One user preferences node for this class's package; only the last destination ID is stored
     * in it.
     */
    private static Preferences getPreferences() {
        return Preferences.userNodeForPackage(ResultsManager.class);
    }

    /**
     * Holds the unique ID of the last destination chosen through the dialog in resolveDestination.
     */
    private static final String lastSaveDestinationKey =  "lastSaveToDestination";

    /**
     * Uses pluginDocuments when non-null and ignores annotatedDocuments; otherwise
     * annotatedDocuments must be non-null. With returnSavedDocuments it saves synchronously and
     * returns the saved list, which is empty if no destination was chosen; without it, it returns
     * null and the save runs in the background.
     */
    public static List<AnnotatedPluginDocument> saveDocuments(
            List<PluginDocument> pluginDocuments, List<AnnotatedPluginDocument> annotatedDocuments,
            WritableDatabaseService destination, boolean selectNewDocs, final boolean markAsUnread,
            List<AnnotatedPluginDocument> docsToSelect, boolean returnSavedDocuments, final ProgressListener progress, final boolean checkDocuments) {

        final List<AnnotatedPluginDocument> savedDocuments = new ArrayList<AnnotatedPluginDocument>();

        if (destination == null) {
            // try to resolve the destination without forcing the dialog
            destination = resolveDestination(false, null, null, null, null, null);
        }
        // A destination that has been deleted is replaced by forcing the dialog, with a message
        // explaining why.
        if (destination != null && destination.isDeleted()) {
            destination = resolveDestination(true, null,
                    "Some new documents cannot be saved because their original destination folder is no longer " +
                            "available. " +
                            "Choose another folder to save to:", null, null, null);
        }

        if (destination == null) {
            return returnSavedDocuments ? savedDocuments : null;
        }

        // here we need to send it off to save
        final WritableDatabaseService finalDestination = destination;
        Runnable addToDatabaseRunnable = new Runnable() {
            @Override
            public void run() {
                synchronized(lock) {
                    List<AnnotatedPluginDocument> docs = new ArrayList<AnnotatedPluginDocument>();
                    if(pluginDocuments != null) {
                        for(PluginDocument pluginDocument : pluginDocuments) {
                            // Null entries in pluginDocuments are skipped rather than wrapped.
                            if(pluginDocument != null) {
                                docs.add(new AnnotatedDocumentImplementation(pluginDocument));
                            }
                        }
                    }
                    else {
                        for(AnnotatedPluginDocument annotatedDocument : annotatedDocuments) {
                            docs.add(annotatedDocument);
                        }
                    }
                    // Marking as unread is skipped when the new documents are going to be selected
                    // anyway, for example markAsUnread true with selectNewDocs true and the
                    // select-generated-documents preference on; documents already in the local
                    // repository are never marked.
                    if(markAsUnread && !(selectNewDocs && ViewPreferences.isSelectGeneratedDocs())) {
                        for (int i = 0; i < docs.size(); i++) {
                            AnnotatedPluginDocument annotatedDocument = docs.get(i);
                            if (!annotatedDocument.isInLocalRepository()) {
                                annotatedDocument.setUnread(true);
                            }
                        }
                    }
                    // At least one subtask, so an empty document list still gives the composite
                    // listener a valid count.
                    CompositeProgressListener compositeProgress = new CompositeProgressListener(progress, Math.max(1, docs.size()));
                    for (AnnotatedPluginDocument saveDocument : docs) {
                        compositeProgress.beginSubtask();
                        // Checked before each document; cancelling stops the loop and skips the
                        // selection step, while documents already saved stay saved.
                        if(compositeProgress.isCanceled()) {
                            return;
                        }
                        try{
                            if(checkDocuments) {
                                String validationMessage = saveDocument.confirmDocumentValid();

                                // A document that fails validation is reported in a dialog and
                                // skipped, and the loop goes on with the next one.
                                if(validationMessage != null) {
                                    Dialogs.showMessageDialog("Invalid document: " + saveDocument.getName() + " " + validationMessage);
                                    continue;
                                }
                            }
                            boolean needsCopy = DocumentCopying.needsCopy(saveDocument);
                            //see if we should add a copy of it, and if we can copy the document, then copy it
                            if((needsCopy && DocumentCopying.copyIfPossible(saveDocument, finalDestination)) || (!needsCopy && saveDocument.isInLocalRepository())) {
                                savedDocuments.add(saveDocument);
                            }
                            else {
                                savedDocuments.add(finalDestination.addDocumentCopy(saveDocument, compositeProgress));//now add the doc where desired.
                            }
                        }
                        catch (DatabaseServiceException e) {
                            // A failure is reported only if the job was not cancelled, and saving
                            // carries on with the remaining documents.
                            if(!compositeProgress.isCanceled()) {
                                e.printStackTrace();
                                ErrorUtilities.displayExceptionMessage("Failed to save " + saveDocument.getName(), e);
                            }
                        }
                    }
                    if(compositeProgress.isCanceled()) {
                        return;
                    }

                    if(ViewPreferences.isSelectGeneratedDocs() && finalDestination != null) {
                        List<URN> ids = new ArrayList<URN>();
                        // The saved documents are selected only when selectNewDocs is set, but
                        // docsToSelect are always added and must be non-null here.
                        if(selectNewDocs) {
                            for (AnnotatedPluginDocument annotatedDocument : savedDocuments) {
                                ids.add(annotatedDocument.getURN());
                            }
                        }
                        for (AnnotatedPluginDocument doc : docsToSelect) {
                            ids.add(doc.getURN());
                        }

                        DocumentUtilities.selectDocuments(ids);
                    }
                }
            }
        };
        // In the background case the caller gets null straight away and savedDocuments is filled
        // later on the new thread; in the inline case the list is complete when returned.
        if (!returnSavedDocuments) {
            Thread copyThread = new Thread(addToDatabaseRunnable, "handle new documents");
            copyThread.setPriority(Thread.MIN_PRIORITY );
            copyThread.start();
        } else {
            addToDatabaseRunnable.run();
            return savedDocuments;
        }
        return null;
    }

    /**
     * Shortcut that opens the dialog with no parent, no service restriction, no message and no
     * icon.
     */
    public static WritableDatabaseService chooseDestination(AtomicBoolean dontAskAgain, String messageIfClosed, String preselectId) {
        return chooseDestinationDialog(dontAskAgain, messageIfClosed, preselectId, null, null, null, null, null);
    }

    public static WritableDatabaseService chooseDestinationDialog(
            AtomicBoolean dontAskAgain, String messageIfClosed, String preselectId,
            Component parent, WritableDatabaseService internalService, String message, Icon icon, String serviceSelectionMessage) {
        Utils.prepareForDialog();

        if (dontAskAgain != null) {
            // Reset first, so the container ends up true only if the box was ticked in this
            // dialog.
            dontAskAgain.set(false);
        }

        Predicate<WritableDatabaseService> serviceVisibilityChecker;
        // With an internal service, only that service is offered, and only if it is shown in the
        // service tree; otherwise every service shown in the tree except the one with ID
        // "SearchResults" is offered.
        if(internalService != null) {
            serviceVisibilityChecker = s -> s.equals(internalService) && s.showInServiceTree();
        } else {
            serviceVisibilityChecker = s -> s.showInServiceTree() && !s.getUniqueID().equals("SearchResults");
        }

        WritableDatabaseService defaultSelection = null;
        // The preselected ID is used only if it names a registered service that is writable;
        // otherwise the first offered root becomes the default.
        if (preselectId != null && !preselectId.equals("")) {
            ServiceHandle handle = ServiceRegistry.getServiceById(preselectId);
            if (handle != null) {
                GeneiousService service = handle.getService();
                if (service instanceof WritableDatabaseService) {
                    defaultSelection = (WritableDatabaseService)service;
                }
            }
        }
        if (defaultSelection == null) {
            List<WritableDatabaseService> roots = PluginUtilities.getWritableDatabaseServiceRoots();
            Optional<WritableDatabaseService> firstValidService = roots.stream().filter(serviceVisibilityChecker::test).findFirst();
            if (firstValidService.isPresent()) {
                defaultSelection = firstValidService.get();
            } else {
                // With no offered root there is nothing to choose, so a warning is shown and null
                // returned without opening the dialog.
                Dialogs.showMessageDialog("<b>No folder to select</b><br><br>There are no local folders or<br>connected shared databases",
                        "No Destination Available",
                        parent,
                        Dialogs.DialogIcon.WARNING);
                return null;
            }
        }
        ResultsLocationOptions destinationOptions = new ResultsLocationOptions(serviceSelectionMessage, message, icon, dontAskAgain, defaultSelection, serviceVisibilityChecker);
        boolean save = Dialogs.showOptionsDialog(destinationOptions, "Select Destination", true, parent instanceof JComponent ? (JComponent)parent : null);
        // This runs before the cancel check, so a ticked box is reported even when the dialog was
        // cancelled.
        if (destinationOptions.isDontAskAgain() && dontAskAgain != null) {
            dontAskAgain.set(true);
        }

        if (!save) {
            // On cancel with a confirmation message, answering Yes returns null and No reopens the
            // dialog with no preselection, parent, service restriction, message or icon; this can
            // repeat until the user confirms or picks a folder.
            if (messageIfClosed != null && !messageIfClosed.equals("")) {
                int result =
                            JOptionPane.showConfirmDialog(null, messageIfClosed, "Are you sure?", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
                if(result == JOptionPane.YES_OPTION) {
                    return null;
                }
                else {
                    return chooseDestination(dontAskAgain, messageIfClosed, "");
                }
            }
            else {
                return null;
            }
        }

        return destinationOptions.getSelectedService2();
    }

    /**
     * Dialog options holding a folder chooser and a "Don't ask again" box. With neither an
     * additional message nor an icon, the bold message becomes a top label and the chooser's label
     * is empty; otherwise a child panel shows the additional message, with the icon to its left,
     * and the bold message labels the chooser.
     */
    private static class ResultsLocationOptions extends Options {

        private final Option<WritableDatabaseService, JComponent> serviceOption;
        private final BooleanOption dontAskAgain;

        public ResultsLocationOptions(String boldMessage, String additionalMessage, final Icon icon, final AtomicBoolean dontAskAgainContainer, WritableDatabaseService internalService, Predicate<WritableDatabaseService> serviceVisibilityChecker) {
            super(ResultsManager.class);

            if (boldMessage == null) {
                boldMessage = "Select results location:";
            }

            if (additionalMessage == null && icon == null) {
                addLabel("<html><b>" + boldMessage + "</b></html>");
                setHorizontallyCompact(true);
                boldMessage = "";
            } else {
                Options labelOptions = new Options(ResultsManager.class) {
                    @Override
                    protected JPanel createPanel() {
                        JPanel panel = super.createPanel();
                        if (icon == null) {
                            return panel;
                        } else {
                            JPanel iconAndPanel = new GPanel();
                            iconAndPanel.setLayout(new BoxLayout(iconAndPanel, BoxLayout.LINE_AXIS));
                            GLabel iconLabel = new GLabel(icon);
                            iconAndPanel.add(iconLabel);
                            iconAndPanel.add(panel);
                            return iconAndPanel;
                        }
                    }
                };
                labelOptions.addLabel(additionalMessage == null ? "" : additionalMessage);
                addChildOptions("labelAndIconOptions", "", "", labelOptions);
            }
            
            // chooseDestinationDialog passes its default selection as this constructor's
            // internalService argument.
            this.serviceOption = this.addServiceOption("serviceOption", boldMessage,
                    internalService, serviceVisibilityChecker,
                    (additionalMessage != null || icon != null), true, true, null, Collections.emptyList());

            this.dontAskAgain = addBooleanOption("dontAskAgain", "<html>Don't ask again <font color=\"gray\">(always save to selected folder)</font></html>", false);
            // Without a container the answer could not be returned, so the box is disabled and
            // hidden.
            if (dontAskAgainContainer == null) {
                this.dontAskAgain.setEnabled(false);
                this.dontAskAgain.setVisible(false);
            }
        }

        boolean isDontAskAgain() {
            return this.dontAskAgain.getValue();
        }

        WritableDatabaseService getSelectedService2() {
            return this.serviceOption.getValue();
        }

        @Override
        public String verifyOptionsAreValid() {
            WritableDatabaseService selectedService2 = getSelectedService2();
            // A WritableDatabaseService.DummyService selection is rejected with this message, so
            // the dialog cannot be confirmed with it.
            if (selectedService2 instanceof WritableDatabaseService.DummyService) {
                return "<html><b>Please select a folder.</b><br><br>You must select a folder to continue.</html>";
            }
            return null;
        }
    }

    /* if forceAsk is false, then it will not pop up the dialog if a writable location is selected and the
            destination policy allows saving to the selected folder

        external service - if supplied will be the only selectable service.
    */
    public static WritableDatabaseService resolveDestination(boolean forceAsk, final WritableDatabaseService externalService, String message, AtomicBoolean dontAskAgain,
                                                             Icon iconForDialog, String messageForDialog) {
        // Only a selected service that is a WritableDatabaseService counts as the current
        // selection; anything else is treated as no selection.
        GeneiousService service = ServiceRegistry.getHost().getSelectedService() == null ? null : ServiceRegistry.getHost().getSelectedService().getService();
        final WritableDatabaseService selectedService =
                (service != null && service instanceof WritableDatabaseService) ? (WritableDatabaseService)service : null;

        final AtomicReference<WritableDatabaseService> resolvedService = new AtomicReference<WritableDatabaseService>();

        ViewPreferences.GeneratedDocumentsDestinationPolicy policy = ViewPreferences.getEffectiveDestinationPolicy();

        // Under tests no dialog is shown: the selected writable service is used, or else the
        // clipboard's default destination.
        if(TestGeneious.isRunningTest()) {
            if(selectedService != null) {
                return selectedService;
            }
            else {
                return ClipboardAccess.getDefaultDestination();
            }
        }

        // The dialog is skipped only under the selected-folder policy, with a writable selection,
        // when forceAsk is false; a read-only selection always leads to the dialog.
        if(policy == ViewPreferences.GeneratedDocumentsDestinationPolicy.SelectedLocalFolderOtherwiseAsk && selectedService != null && !forceAsk && !selectedService.isReadOnly()) {
            resolvedService.set(selectedService);
        } else {
            Preferences preferences = getPreferences();
            final String id;
            if(selectedService != null) {
                id = selectedService.getUniqueID();
            } else {
                // Without a selection, the dialog preselects the last destination chosen, or
                // nothing when the stored value is "", which chooseDestinationDialog treats as no
                // preselection.
                id = preferences.get(lastSaveDestinationKey, "");
            }

            final String messageToUser;
            // The read-only notice is used only when the caller supplied no message of its own.
            if(message == null && selectedService != null && selectedService.isReadOnly()) {
                messageToUser = "<html><b>" + selectedService.getFolderName() + "</b> is a read only folder.  Please choose another destination for your results.</html>";
            }
            else {
                messageToUser = message;
            }

            // The AtomicReference carries the dialog's result out of the Runnable, and
            // invokeNowOrWait waits for it to finish before the result is read.
            ThreadUtilities.invokeNowOrWait(new Runnable() {
                @Override
                public void run() {
                    resolvedService.set(chooseDestinationDialog(dontAskAgain, null, id, null, externalService, messageToUser,iconForDialog, messageForDialog));
                }
            });
            // Only a destination chosen in the dialog is remembered; the no-dialog path leaves the
            // stored ID unchanged.
            if (resolvedService.get() != null) {
                preferences.put(lastSaveDestinationKey, resolvedService.get().getUniqueID());
            }
        }

        return resolvedService.get();
    }

}
