package com.nordedex.iseek.plugin;

import com.nordedex.core.documents.AnnotatedDocument;
import com.nordedex.core.documents.AnnotatedDocumentImplementation;
import com.nordedex.core.documents.AnnotatedDocumentList;
import com.nordedex.core.services.GeneiousServiceWrapper;
import com.nordedex.core.services.ServiceRegistry;
import com.nordedex.geneious.common.ErrorReporter;
import com.nordedex.geneious.common.privateapi.DestinationServices;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.OptionsPanel;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.iseek.application.ServiceTreeComboBoxNewFolderAction;
import com.nordedex.iseek.gui.ServiceTreeComboBox;
import com.nordedex.iseek.standard.preferences.ViewPreferences;
import com.nordedex.utilities.SettingsFlusher;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.prefs.Preferences;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

/**
 * Saves newly created documents, asking the user for a destination folder where needed.
 */
public class NewDocumentSaver {
    private static final Object lock = new Object();
    private static final Preferences preferences = Preferences.userNodeForPackage(NewDocumentSaver.class);
    private static final String LAST_SAVE_KEY = "lastSaveToDestination";

    /**
     * Saves new documents to a writable database service.
     *
     * @param pluginDocuments - wrapped in {@link AnnotatedDocumentImplementation} before saving; null entries are skipped.
     *                        If null, alreadyAnnotatedDocuments is used instead.
     * @param alreadyAnnotatedDocuments - used when pluginDocuments is null
     * @param destination - if null the {@link #resolveSaveDestination(boolean, com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService, String, java.util.concurrent.atomic.AtomicBoolean)}
     *                    method is called to figure out the destination service.  Documents that are already in the
     *                    local repository are not copied.
     * @param selectNewDocuments - if true and new documents are to be selected according to the preferences, the saved documents are selected
     *                           (and are not marked as unread)
     * @param markUnread - if true, documents that are not yet in the local repository are marked as unread
     * @param documentsToSelect - additional documents that are selected when new documents are to be selected according to the preferences
     * @param runSynchronously if true the documents are saved in the calling thread and returned, otherwise they are saved in a background thread
     * @param progress the progress listener for the save
     * @param validate if true then documents are checked to make sure they are valid before they are saved.  Any documents that are not
     *     valid are skipped with a message shown to the user.
     * @return the saved documents, or null if runSynchronously is false
     */
    @SuppressWarnings({"SameParameterValue", "ConstantConditions"})
    public static List<AnnotatedPluginDocument> saveNewDocuments(
            final List<PluginDocument> pluginDocuments,
            final List<AnnotatedPluginDocument> alreadyAnnotatedDocuments,
            WritableDatabaseService destination,
            final boolean selectNewDocuments,
            final boolean markUnread,
            final List<AnnotatedDocument> documentsToSelect,
            final boolean runSynchronously,
            final ProgressListener progress,
            final boolean validate
    ) {
        // Filled by the save loop; when runSynchronously is false the caller never sees this list,
        // and it is only read later for selection inside the same runnable.
        final List<AnnotatedPluginDocument> newDocuments = new ArrayList<AnnotatedPluginDocument>();
        // A null destination means the caller left the choice to preferences, which may show a
        // dialog or return the selected folder directly.
        if (destination == null) {
            destination = resolveSaveDestination(false, null, null, null);
        }
        // A service with no parent has been detached from the service tree, so the user is made to
        // pick again with an explanatory message.
        if(destination != null && destination.getParentService() == null) {
            destination = resolveSaveDestination(true, null, "Some new documents cannot be saved because their original destination folder is no longer available. Choose another folder to save to:", null);
        }
        // The user cancelled or no folder could be resolved; nothing is saved, and the return
        // value keeps the same contract as a successful call (empty list when synchronous, null
        // otherwise).
        if (destination == null) {
            if (runSynchronously) {
                return newDocuments;
            } else {
                return null;
            }
        }
        // The runnable can only capture effectively final locals, and destination is reassigned
        // above.
        final WritableDatabaseService finalDestination = destination;
        Runnable addRunnable = new Runnable() {
            @SuppressWarnings("StringConcatenationInLoop")
            public void run() {
                // Serialises all saves through one static lock, so concurrent background saves
                // never interleave their progress or selection steps.
                synchronized(lock) {
                    //noinspection TooBroadScope
                    //convert pluginDocuments to annotated document list if necessary
                    List<AnnotatedDocument> annotatedDocuments = new ArrayList<AnnotatedDocument>();
                    if(pluginDocuments != null) {
                        for(PluginDocument pluginDocument : pluginDocuments) {
                            // Null entries are dropped here so newDocuments, and the URNs taken
                            // from it later, never hold nulls.
                            if(pluginDocument != null) {   // newDocuments list should not contain nulls
                                annotatedDocuments.add(new AnnotatedDocumentImplementation(pluginDocument));
                            }
                        }
                    }
                    else {
                        // Reached only when pluginDocuments is null; alreadyAnnotatedDocuments
                        // must then be non-null or this loop throws. The cast requires every entry
                        // to be an AnnotatedDocument.
                        for(AnnotatedPluginDocument ad : alreadyAnnotatedDocuments) {
                            annotatedDocuments.add((AnnotatedDocument) ad);
                        }
                    }

                    //mark documents that are not yet in the local repository as unread
                    if (markUnread && (!selectNewDocuments || !ViewPreferences.isSelectGeneratedDocs())) {
                        for (int i = 0; i < annotatedDocuments.size(); i++) {
                            AnnotatedDocument annotatedDocument = annotatedDocuments.get(i);
                            if(!annotatedDocument.isInLocalRepository()) {
                                annotatedDocument.setUnread(true);
                            }
                        }
                    }
                    //save the documents
                    CompositeProgressListener addProgress = new CompositeProgressListener(progress, Math.max(1, annotatedDocuments.size()));
                    for (AnnotatedDocument annotatedDocument : (Iterable<AnnotatedDocument>) annotatedDocuments) {
                        addProgress.beginSubtask();
                        // Checked after beginSubtask so a cancel stops before the next document is
                        // copied; documents already saved stay saved and nothing is selected.
                        if(addProgress.isCanceled()) {
                            return;
                        }
                        AnnotatedPluginDocument createdDocument;
                        try {
                            if (validate) {
                                 String docProblem = annotatedDocument.confirmDocumentValid();
                                if(docProblem != null) {
                                    Dialogs.showMessageDialog("Invalid document: " + annotatedDocument.getName() + " " + docProblem);
                                    // An invalid document is skipped and reported; the rest of the
                                    // batch continues.
                                    continue;
                                }
                            }
                            // Documents already in the local repository are reused as they are
                            // rather than copied, so they keep their existing URN.
                            if(annotatedDocument.isInLocalRepository()) {
                                createdDocument = (AnnotatedPluginDocument)annotatedDocument;
                            }
                            else {
                                createdDocument = finalDestination.addDocumentCopy(annotatedDocument, addProgress);
                            }
                            newDocuments.add(createdDocument);
                        } catch (DatabaseServiceException e) {
                            // A cancel during addDocumentCopy can surface as an exception, which
                            // is swallowed silently so the user only sees errors from real
                            // failures.
                            if(!addProgress.isCanceled()) {    // no error when the save was cancelled
                                e.printStackTrace();
                                ErrorReporter.showError("Failed to save " + annotatedDocument.getName(), e);
                            }
                        }

                    }

                    // Skips selection after a cancel, including one raised during the last
                    // document's copy.
                    if(addProgress.isCanceled()) {
                        return;
                    }

                    // documentsToSelect is iterated without a null check, so callers must pass a
                    // list (possibly empty) whenever selection can happen.
                    if (ViewPreferences.isSelectGeneratedDocs() && finalDestination != null) {
                        List<URN> urnsToSelect = new ArrayList<URN>();
                        if (selectNewDocuments) {
                            for (AnnotatedPluginDocument newDocument : newDocuments) {
                                urnsToSelect.add(newDocument.getURN());
                            }
                        }
                        for (AnnotatedDocument documentToSelect : documentsToSelect) {
                            urnsToSelect.add(documentToSelect.getURN());
                        }
                        DocumentUtilities.selectDocuments(urnsToSelect);
                    }

                }
            }
        };
        // Asynchronous saves run at minimum priority so the UI thread stays responsive; the caller
        // then gets null and cannot see the results.
        if(!runSynchronously) {
            Thread addThread = new Thread(addRunnable, "handle new documents");
            addThread.setPriority(Thread.MIN_PRIORITY);
            addThread.start();
            return null;
        }
        else {
            addRunnable.run();
        }
        return newDocuments;
    }

    /**
     * Shows the destination dialog with all root services and no parent or description.
     */
    public static WritableDatabaseService chooseDestination(AtomicBoolean defaultSettingForCheckBox, String extraMessage, String folderUrnToForceSelection) {
        return showDestinationDialog(defaultSettingForCheckBox, extraMessage, folderUrnToForceSelection, null, null, null);
    }

    public static WritableDatabaseService showDestinationDialog(AtomicBoolean defaultSettingForCheckBox, String extraMessage, String folderUrnToForceSelection, Component parent, WritableDatabaseService availableServicesIsh, String selectionSourceDescription) {

        // Pending settings are flushed first so the service tree reflects the latest state before
        // the dialog lists it.
        SettingsFlusher.flush();

        // Reset before the dialog so the flag reads true only if the box is ticked this time.
        if (defaultSettingForCheckBox != null)
            defaultSettingForCheckBox.set(false);
        OptionsPanel optionsPanel = new OptionsPanel();

        List ret = DestinationServices.getRootServices();
        // A given service restricts the dialog to that single service; otherwise every root
        // destination service is offered.
        List<GeneiousService> destinations = availableServicesIsh == null ? null : Collections.<GeneiousService>singletonList(availableServicesIsh);
        if (destinations == null) {
            destinations = ret;
        }

        Dialogs.DialogOptions dialogOptions = new Dialogs.DialogOptions(Dialogs.OK_CANCEL, "Select Destination", parent, Dialogs.DialogIcon.NO_ICON);

        if (selectionSourceDescription != null) {
            optionsPanel.addSpanningComponent(Dialogs.createTextComponentForDialog(selectionSourceDescription, true, dialogOptions));
        }

        final ServiceTreeComboBox serviceTreeComboBox = new ServiceTreeComboBox(destinations, null, null, false);
        JPanel panelForMultipleUpdater = new JPanel(new BorderLayout(5, 5));
        // An empty or null id leaves the combo box on its own default; an unknown id is silently
        // ignored.
        if (folderUrnToForceSelection != null && !"".equals(folderUrnToForceSelection)) {
            GeneiousServiceWrapper serviceToSelect = ServiceRegistry.findServiceById(folderUrnToForceSelection);
            if (serviceToSelect != null) {
                serviceTreeComboBox.setSelectedService(serviceToSelect.getService());
            }
        }
        panelForMultipleUpdater.add(serviceTreeComboBox, BorderLayout.CENTER);
        // Caps the width at 400 pixels so long folder paths cannot stretch the dialog; height is
        // kept.
        if(serviceTreeComboBox.getPreferredSize().getWidth() > 400) {
            serviceTreeComboBox.setPreferredSize(new Dimension(400, (int) serviceTreeComboBox.getPreferredSize().getHeight()));
        }
        JButton newFolderButton = new JButton(new ServiceTreeComboBoxNewFolderAction(serviceTreeComboBox, null));
        newFolderButton.setIcon(StandardIcons.folder.getIcons().getIcon16());
        newFolderButton.setRolloverIcon(StandardIcons.folder.getIcons().getIcon16());
        panelForMultipleUpdater.add(newFolderButton, BorderLayout.EAST);

        optionsPanel.addSpanningComponent(panelForMultipleUpdater);
        
        JCheckBox disableChooserCheckBox = new JCheckBox("<html>Don't ask again <font color=\"gray\">(always save to selected folder)</font></html>");
        // The "don't ask again" box is shown only when there is a flag to report it into.
        if (defaultSettingForCheckBox != null)
            optionsPanel.addSpanningComponent(disableChooserCheckBox);
        boolean okPressed = Dialogs.showDialog(dialogOptions, optionsPanel).equals(Dialogs.OK);

        if (disableChooserCheckBox.isSelected() && defaultSettingForCheckBox != null) {
            defaultSettingForCheckBox.set(true);
        }

        // Only writable services are returned; choosing a non-writable node counts the same as
        // cancelling.
        if (okPressed && serviceTreeComboBox.getSelectedService() instanceof WritableDatabaseService) {
            return (WritableDatabaseService) serviceTreeComboBox.getSelectedService();
        } else if (extraMessage != null && !"".equals(extraMessage)) {//This is for forcing the selection of the location folder
            // With extraMessage set, cancelling asks for confirmation; answering No reopens the
            // dialog (recursively) with no forced selection and without the parent, services or
            // description passed in originally.
            if (JOptionPane.showConfirmDialog(null, extraMessage,"Are you sure?", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE) == JOptionPane.YES_OPTION) {
                return null;
            } else {
                return chooseDestination(defaultSettingForCheckBox, extraMessage, "");
            }
        } else {
            return null;
        }
    }

    /**
     * Figures out where documents should go to.
     * When the preference is to save to the selected folder and a writable folder is selected, that folder is used
     * unless forceDialog is true. Otherwise a dialog asks the user for the destination, with the selected writable folder
     * or else the last chosen destination selected by default. The chosen destination is remembered for next time.
     *
     * @param forceDialog - if true the dialog is always displayed
     * @param availableService - if not null, the only service offered in the dialog
     * @param warningText - This shows up in the dialog that opens
     * @param disableChooserDefault - if provided then this is set to whether the don't ask again box was ticked.
     */
    public static WritableDatabaseService resolveSaveDestination(boolean forceDialog, final WritableDatabaseService availableService, final String warningText, final AtomicBoolean disableChooserDefault) {
        // The folder currently selected in the service tree, used both as the direct destination
        // and as the dialog's default.
        GeneiousServiceWrapper currentlySelected = ServiceRegistry.getInstance().getSelectedService();
        GeneiousService currentDocumentDestinationOrNull = currentlySelected == null ? null : currentlySelected.getService();
        final AtomicReference<WritableDatabaseService> realChosenDestination = new AtomicReference<WritableDatabaseService>();
        final ViewPreferences.GeneratedDocumentsDestinationPolicy selectedPolicy = ViewPreferences.getEffectiveDestinationPolicy();


        //when running in a test, save to the selected folder or else the default service without asking
        if(TestGeneious.isRunningTest()) {
            // Tests never show a dialog, so they fall back to the default service when no writable
            // folder is selected.
            WritableDatabaseService destination;
            if(currentDocumentDestinationOrNull instanceof WritableDatabaseService) {
                destination = (WritableDatabaseService) currentDocumentDestinationOrNull;
            }
            else {
                destination = DestinationServices.getDefaultService();
            }
            return destination;
        }
        // Saves straight to the selected folder without asking only under this policy and when the
        // caller does not force the dialog.
        if (selectedPolicy == ViewPreferences.GeneratedDocumentsDestinationPolicy.SelectedLocalFolderOtherwiseAsk && currentDocumentDestinationOrNull instanceof WritableDatabaseService && !forceDialog) {
            realChosenDestination.set((WritableDatabaseService) currentDocumentDestinationOrNull);
        } else {
            String defaultSelection;//default selection to use when asking which folder to save to
            if (currentDocumentDestinationOrNull instanceof WritableDatabaseService) {
                defaultSelection = currentDocumentDestinationOrNull.getUniqueID();
            } else {
                // With no writable selection, the dialog defaults to the last destination chosen;
                // an empty string means no forced selection.
                defaultSelection = preferences.get(LAST_SAVE_KEY, "");
            }
            // The dialog is Swing UI, so it is shown on the event thread while this call blocks
            // until it closes; the reference carries the answer back.
            ThreadUtilities.invokeNowOrWait(new Runnable() {
                public void run() {
                    realChosenDestination.set(showDestinationDialog(disableChooserDefault, null, defaultSelection, null, availableService, warningText));
                }
            });

            // Remembered only after a dialog choice, not when the selected folder was used
            // silently.
            if(realChosenDestination.get() != null) {
                preferences.put(LAST_SAVE_KEY, realChosenDestination.get().getUniqueID());
            }
        }
        return realChosenDestination.get();
    }
}
