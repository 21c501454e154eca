/*
 * Saves generated or annotated documents into a writable database folder, and picks that folder.
 * When no destination is given, saveDocuments gets one from getDestinationService. That method
 * either takes the folder selected in the service view or shows the chooseDestination dialog on
 * the Swing event thread. The save work runs inside one Runnable guarded by a shared lock, either
 * on the calling thread or on a low-priority background thread. It copies each valid document into
 * the destination and may then select the saved documents. The ID of the last destination chosen
 * in the dialog is kept in user preferences as the default for the next dialog.
 */
package com.nordedex.iseek.plugin;

import com.nordedex.core.documents.AnnotatedDocument;
import com.nordedex.core.documents.AnnotatedDocumentImplementation;
import com.nordedex.core.documents.DefaultDocumentFields;
import com.nordedex.core.documents.MemoryDocumentList;
import com.nordedex.core.services.Service;
import com.nordedex.core.services.ServiceManager;
import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.common.privateapi.PrivateApiUtilities;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;
import com.nordedex.iseek.application.ServiceTreeComboBoxNewFolderAction;
import com.nordedex.iseek.gui.ServiceTreeComboBox;
import com.nordedex.iseek.standard.preferences.ViewPreferences;
import com.nordedex.utilities.Utils;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.lang.reflect.InvocationTargetException;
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
import javax.swing.SwingUtilities;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

public class ResultsManager {

    /**
     * Held for a whole save run, so batches from concurrent or background calls are added and
     * selected one at a time rather than interleaved.
     */
    private static final Object lock = new Object();
    /**
     * Per-user preference node for this package; it stores the unique ID of the last dialog-chosen
     * destination under "lastSaveToDestination".
     */
    private static final Preferences preferences = Preferences.userNodeForPackage(ResultsManager.class);

    /**
     * Copies documents into destinationService and reports what was saved. When documents is
     * non-null, each non-null entry is wrapped; otherwise annotatedDocuments are used as they are.
     * With blocking true, the work runs on the calling thread and the stored copies are returned.
     * With blocking false, it runs on a background thread and null is returned at once.
     * selectExtraDocs is iterated without a null check when generated documents are selected, so
     * it must be non-null in that case.
     */
    public static List<AnnotatedPluginDocument> saveDocuments(List<PluginDocument> documents, List<AnnotatedPluginDocument> annotatedDocuments, WritableDatabaseService destinationService, final boolean includingAnnotatedDocuments, final List<AnnotatedDocument> selectExtraDocs, boolean blocking, final ProgressListener pl) {
        final List<AnnotatedPluginDocument> finalSaved = new ArrayList<AnnotatedPluginDocument>();
        if(destinationService == null) {
            // No destination was given, so use the selected folder or ask the user, without
            // forcing the dialog.
            destinationService = getDestinationService(false, null);
        }
        if(destinationService == null) {
            // No destination was chosen: a blocking call gets an empty list, and a non-blocking
            // one gets null, the same value it returns after starting a save.
            if(blocking) {
                return finalSaved;
            } else {
                return null;
            }
        }
        final WritableDatabaseService finalDestinationService = destinationService;
        Runnable addDocs = new Runnable() {
            public void run() {
                synchronized(lock) {
                    MemoryDocumentList docs = new MemoryDocumentList();
                    if(documents != null) {
                        for(PluginDocument docToAdd : documents) {
                            if(docToAdd != null) {
                                docs.addDocument(new AnnotatedDocumentImplementation(docToAdd));
                            }
                        }
                    }
                    else {
                        // Only reached when documents is null; each annotated document is cast to
                        // AnnotatedDocument.
                        for (AnnotatedPluginDocument docToAdd : annotatedDocuments) {
                            docs.addDocument((AnnotatedDocument) docToAdd);
                        }
                    }

                    // Saved copies are marked unread unless they will also be selected, which
                    // needs both includingAnnotatedDocuments and the select-generated-documents
                    // preference.
                    if(!includingAnnotatedDocuments || !ViewPreferences.getSelectGeneratedDocs()) {
                        for(int i = 0 ; i < docs.size() ; i++) {
                            docs.getDocument(i).setUnread(true);
                        }                                                                                             
                    }
                    // At least one subtask, so an empty batch still gives the composite listener a
                    // valid split; with 4 documents, each gets a quarter of the progress.
                    CompositeProgressListener progress = new CompositeProgressListener(pl, Math.max(1, docs.size()));
                    for(AnnotatedDocument doc: docs) {
                        progress.beginSubtask();
                        // Checked after each subtask starts. Returning here keeps the documents
                        // already saved in finalSaved, so a blocking caller gets the partial list
                        // and no selection happens.
                        if(progress.isCanceled()) {
                            return;
                        }
                        try {
                            PluginDocument pluginDoc = doc.getDocumentOrNull();
                            if (pluginDoc == null) {
                                // Unloadable or invalid documents are reported in a dialog and
                                // skipped; the rest of the batch still saves.
                                Dialogs.showMessageDialog("Couldn't load document: " + doc.getName());
                                continue;
                            }
                            String invalidDocument = DefaultDocumentFields.confirmDocumentValid(pluginDoc);
                            if(invalidDocument != null) {
                                Dialogs.showMessageDialog("Invalid document: " + doc.getName() + " " + invalidDocument);
                                continue;
                            }
                            // Only the copy returned by the destination is kept, so the result and
                            // the selection refer to the stored documents, not the inputs.
                            finalSaved.add(finalDestinationService.addDocumentCopy(doc, progress));
                        } catch(DatabaseServiceException e) {
                            // A failed save is reported and skipped; it neither stops the loop nor
                            // appears in the result.
                            e.printStackTrace();
                            ErrorUtilities.displayExceptionMessage(
                                    "Failed to save " + doc.getName(), e);
                        }
                    }
                    if (progress.isCanceled()) {
                        return;
                    }
                    // Builds the URNs to select: the saved copies only when
                    // includingAnnotatedDocuments is set, plus every document in selectExtraDocs.
                    if (ViewPreferences.getSelectGeneratedDocs() && finalDestinationService != null) {
                        List<URN> toSelect = new ArrayList<URN>();
                        if (includingAnnotatedDocuments) {
                            for (AnnotatedPluginDocument finalSavedDoc : finalSaved) {
                                toSelect.add(finalSavedDoc.getURN());
                            }
                        }

                        for(AnnotatedDocument document : selectExtraDocs) {
                            toSelect.add(document.getURN());
                        }

                        DocumentUtilities.selectDocuments(toSelect);
                    }
                }
            }
        };
        if (!blocking) {
            // The thread runs at minimum priority; the caller gets null and never sees the saved
            // documents.
            Thread t = new Thread(addDocs, "handle new documents");
            t.setPriority(Thread.MIN_PRIORITY);
            t.start();
            return null;
        }
        else {
            addDocs.run();
            return finalSaved;
        }
    }

    /**
     * Convenience overload with no parent component, offering every local database service.
     */
    public static WritableDatabaseService chooseDestination(AtomicBoolean askAgain, String errorMessage, String defaultServiceID) {
        return chooseDestination(askAgain, errorMessage, defaultServiceID, null, null);
    }

    /**
     * Shows a modal "Select Destination" dialog and returns the chosen writable service, or null;
     * it must be called on the event dispatch thread. When askAgain is given, it is cleared first
     * and set to true only if the user ticks "Don't ask me again", whichever button is pressed.
     * Without askAgain, the checkbox is not shown.
     */
    public static WritableDatabaseService chooseDestination(AtomicBoolean askAgain, String errorMessage, String defaultServiceID, Component parentComponent, WritableDatabaseService selectableDestination) {
        Utils.assertIsDispatchThread();
        if(askAgain != null) {
            askAgain.set(false);
        }
        JPanel myPanel = new JPanel(new GridBagLayout());
        List<DatabaseService> services = PrivateApiUtilities.getLocalDatabaseServices();
        // A given selectableDestination replaces the local service list, so it is the only choice
        // in the tree.
        if(selectableDestination != null) {
            services = Collections.<DatabaseService>singletonList(selectableDestination);
        }
        ServiceTreeComboBox combo = new ServiceTreeComboBox(services, null, null, false);
        GridBagConstraints c1 = new GridBagConstraints();
        c1.insets = new Insets(10,5,0,5);
        c1.weightx = 1;
        c1.weighty = 0;
        c1.fill = GridBagConstraints.BOTH;
        c1.anchor = GridBagConstraints.WEST;
        // Preselects the service with this ID when one is found; an empty or unknown ID leaves the
        // combo's own default.
        if (defaultServiceID != null && !defaultServiceID.equals("")) {
            Service defaultService = ServiceManager.findService(defaultServiceID);
            if (defaultService != null) {
                combo.setSelectedService(defaultService.getInternalService());
            }
        }

        myPanel.add(combo, c1);
        // Caps the combo's preferred width at 500 pixels so long service names do not widen the
        // dialog.
        if (combo.getPreferredSize().getWidth() > 500)
            combo.setPreferredSize(new Dimension(500, (int) combo.getPreferredSize().getHeight()));
        c1.weightx = 0;
        // The new-folder button takes the rest of the first row; the checkbox added next starts a
        // new row and spans the remaining height.
        c1.gridwidth = GridBagConstraints.REMAINDER;
        JButton actionComponent = new JButton(new ServiceTreeComboBoxNewFolderAction(combo, null));
        actionComponent.setIcon(StandardIcons.folder.getIcons().getIcon16());
        actionComponent.setRolloverIcon(StandardIcons.folder.getIcons().getIcon16());

        c1.insets = new Insets(10,0,0,5);
        myPanel.add(actionComponent, c1);
        c1.gridheight = GridBagConstraints.REMAINDER;
        c1.insets = new Insets(5,5,5,5);

        final JCheckBox dontAskAgain = new JCheckBox("Don't ask me again");
        if(askAgain != null) {
            myPanel.add(dontAskAgain, c1);
        }

        boolean proceed = Dialogs.showDialog(new Dialogs.DialogOptions(Dialogs.OK_CANCEL, "Select Destination", parentComponent, Dialogs.DialogIcon.NO_ICON), myPanel).equals(Dialogs.OK);
        if(dontAskAgain.isSelected() && askAgain != null) {
            askAgain.set(true);
        }
        // A result requires OK and a selected service that is writable; picking a read-only folder
        // counts the same as cancelling.
        if(proceed && (combo.getSelectedService() instanceof WritableDatabaseService)) {
            return (WritableDatabaseService)combo.getSelectedService();
        } else {
            // With a non-empty errorMessage, the user confirms giving up. Yes returns null. No
            // reopens the dialog through the three-argument overload, so nothing is preselected
            // and parentComponent and selectableDestination are not passed on.
            if(errorMessage != null && !errorMessage.equals("")) {
                if(JOptionPane.showConfirmDialog(null, errorMessage, "Are you sure?", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE) == JOptionPane.YES_OPTION) {
                    return null;
                } else {
                    return chooseDestination(askAgain, errorMessage, "");
                }
            }
            return null;
        }
    }

    /**
     * Returns the destination for generated documents, asking the user unless the selected
     * writable folder may be used.
     */
    public static WritableDatabaseService getDestinationService(boolean alwaysAsk, final WritableDatabaseService annotatedDocuments) {
        // The service selected in the service view, or null when nothing is selected.
        GeneiousService selectedService = ServiceManager.getServiceView().getSelectedService() == null ? null : ServiceManager.getServiceView().getSelectedService().getInternalService();
        final AtomicReference<WritableDatabaseService> destinationRef = new AtomicReference<WritableDatabaseService>();

        // The selected folder is used without a dialog only under the
        // SelectedLocalFolderOtherwiseAsk policy, when it is writable and alwaysAsk is false;
        // every other case shows the dialog.
        if(ViewPreferences.getDestinationPolicy() == ViewPreferences.GeneratedDocumentsDestinationPolicy.SelectedLocalFolderOtherwiseAsk && selectedService instanceof WritableDatabaseService && !alwaysAsk) {
            destinationRef.set((WritableDatabaseService)selectedService);
        }
        else {
            String defaultChoice;
            // The dialog's default is the selected writable folder if there is one, else the last
            // stored destination ID, or "" when none was stored.
            if(selectedService instanceof WritableDatabaseService) {
                defaultChoice = selectedService.getUniqueID();
            }
            else {
                defaultChoice = preferences.get("lastSaveToDestination", "");
            }
            final String finalDefaultChoice = defaultChoice;
            Runnable askForSaveLocation = new Runnable() {
                public void run() {
                    // annotatedDocuments is passed as selectableDestination, so when it is
                    // non-null the dialog offers only that service.
                    destinationRef.set(chooseDestination(null, null, finalDefaultChoice, null, annotatedDocuments));
                }
            };
            // chooseDestination asserts that it runs on the event thread, so callers on other
            // threads block in invokeAndWait until the dialog closes. If that wait is interrupted
            // or the dialog throws, the stack trace is printed and null is returned.
            if(!EventQueue.isDispatchThread()) {
                try {
                    SwingUtilities.invokeAndWait(askForSaveLocation);
                } catch(InterruptedException interrupted) {
                    interrupted.printStackTrace();
                } catch(InvocationTargetException ite) {
                    ite.printStackTrace();
                }
            }
            else {
                askForSaveLocation.run();
            }
            if(destinationRef.get() != null && ((WritableDatabaseService) destinationRef.get()) != null) {
                // Only choices made through the dialog are remembered; a cancelled dialog keeps
                // the previously stored ID.
                preferences.put("lastSaveToDestination", destinationRef.get().getUniqueID());
            }
        }
        return destinationRef.get();
    }

}
