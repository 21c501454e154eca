package com.nordedex.iseek.plugin;

import com.nordedex.components.Dialogs;
import com.nordedex.core.documents.AnnotatedDocument;
import com.nordedex.core.documents.AnnotatedDocumentImplementation;
import com.nordedex.core.documents.DocumentList;
import com.nordedex.core.documents.MemoryDocumentList;
import com.nordedex.core.repository.LocalRepository;
import com.nordedex.core.repository.Repository;
import com.nordedex.core.repository.RepositoryException;
import com.nordedex.core.services.ServiceWrapper;
import com.nordedex.core.services.ServicesManager;
import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.DocumentRetrieverException;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.iseek.databasepanel.DatabaseServicePanel;
import com.nordedex.iseek.gui.ServiceTreeComboBox;
import com.nordedex.iseek.standard.preferences.ViewPreferences;
import com.nordedex.iseek.standard.preferences.ViewPreferences.GeneratedDocumentsDestinationPolicy;
import com.nordedex.plugins.local.LocalDatabaseService;
import com.nordedex.plugins.local.NewFolderAction;
import com.nordedex.utilities.GuiUtils;
import com.nordedex.utilities.Mutable;
import com.nordedex.utilities.Utils;

import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.prefs.Preferences;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import jebl.util.ProgressListener;

/**
 * Provides functionality for saving documents to a destination
 */
public class ResultsManager {
    
    /**
     * One lock is shared by every save, so concurrent saves run one at a time. Other code can take
     * the same lock through getSaveLock.
     */
    private static final Object saveLock = new Object();

    /**
     * Per-user store for the "lastSaveToDestination" and "alwaysSaveToDestination" unique ids,
     * kept under this package's node.
     */
    private static final Preferences preferences = Preferences.userNodeForPackage(ResultsManager.class);

    /**
     * Save a list of PluginDocuments to the user-specified location
     * @param documents list of PluginDocuments to save
     * @param aDocuments list of AnnotatedPluginDocuments to save (only used if documents is null)
     * @param dest the destination to save to. If this is null the user will be asked for a destination
     * @param selectAfter if true, the saved documents will be selected after saving
     * @param candidates used to save reference documents.
     * @param extraDocuments a list of documents to highlight in the document panel.
     * @param wait if true, the method will block until the documents are saved
     * @return if wait is true, a list of the documents that were saved (empty if no destination was chosen);
     * otherwise null
     */
    public static List saveDocuments(final List documents, final List aDocuments, final WritableDatabaseService dest,
                                     final boolean selectAfter, final List candidates,
                                     final List extraDocuments, boolean wait) {
        // The save runnable fills this list. When wait is false it is filled on the background
        // thread after this method has already returned null, so the caller never sees it.
        final List savedDocuments = new ArrayList();
        WritableDatabaseService writableDatabaseService = dest;
        // Choosing a destination can show a dialog. getDestination therefore runs on the event
        // dispatch thread, and this thread waits for the answer.
        if(dest == null) {
            final Mutable newDestinationMutable = new Mutable(null);
            Utils.invokeNowOrWait(new Runnable() {
                public void run() {
                    newDestinationMutable.setValue(getDestination());
                }
            });
            writableDatabaseService = (WritableDatabaseService) newDestinationMutable.getValue();
        }

        // A null destination means the user cancelled, and nothing is saved.
        if(writableDatabaseService != null) {
            final WritableDatabaseService finalDestination = writableDatabaseService;
            Runnable runnable = new Runnable() {
                public void run() {
                    // The lock is held for the whole sequence: wrap, add referenced documents,
                    // save, then select.
                    synchronized (getSaveLock()) {
                        final MemoryDocumentList modifiedDocuments = new MemoryDocumentList();
                        //wrap the documents if they are PluginDocuments
                        if(documents != null) {
                            // PluginDocuments are wrapped so they can be saved, and null entries
                            // are skipped.
                            for(PluginDocument d : (List<PluginDocument>)documents) {
                                if(d != null) {
                                    modifiedDocuments.addDocument(new AnnotatedDocumentImplementation(d));
                                }
                            }
                        }
                        else {
                            // aDocuments is only read when documents is null. It must then be
                            // non-null, and each entry must be an AnnotatedDocument or the cast
                            // fails.
                            for(AnnotatedPluginDocument d : (List<AnnotatedPluginDocument>)aDocuments) {
                                modifiedDocuments.addDocument((AnnotatedDocument) d);
                            }
                        }

                        // A set, so a URN referenced by several documents is looked up only once.
                        Set<URN> referencedDocuments  = new HashSet<URN>();
                        for(AnnotatedDocument d : modifiedDocuments) {
                            referencedDocuments.addAll(d.getReferencedDocuments());
                        }
                        // A referenced document missing from the local repository is added from
                        // candidates as referenced-only. Only the first candidate with that URN is
                        // used. A URN with no matching candidate is left as it is. candidates must
                        // be non-null whenever some URN is missing.
                        for(URN urn : referencedDocuments) {
                            try {
                                Repository repository = LocalRepository.getDefaultRepository();
                                if(!repository.hasDocumentWithURN(urn)) {
                                    for(AnnotatedDocument document : (List<AnnotatedDocument>)candidates) {
                                        if(document.getURN().equals(urn)) {
                                            repository.addReferencedOnlyDocument(document);
                                            break;
                                        }
                                    }
                                }
                            } catch (RepositoryException e) {
                                // A repository failure is printed and the next URN is still
                                // handled.
                                e.printStackTrace();
                            }
                        }

                        //mark the documents unread unless they will be selected, then save them to the destination
                        if(!selectAfter || !ViewPreferences.isSelectGeneratedDocs()) {
                            // Documents that will not be selected afterwards are marked unread.
                            for(int i = 0; i < modifiedDocuments.size(); i++) {
                                modifiedDocuments.getDocument(i).setUnread(true);
                            }
                        }
                        for(AnnotatedDocument doc : modifiedDocuments) {
                            try {
                                // The copies returned by the destination are collected. A document
                                // that fails is reported and the rest are still saved, so the
                                // result can be shorter than the input.
                                savedDocuments.add(finalDestination.addDocumentCopy(doc, ProgressListener.EMPTY));
                            } catch (DocumentRetrieverException e) {
                                e.printStackTrace();
                                ErrorUtilities.reportError("Failed to save " + doc.getName(), e);
                            }
                        }

                        //select the saved documents in Geneious if requested
                        if((ViewPreferences.isSelectGeneratedDocs() && selectAfter) || extraDocuments.size() != 0) {
                            // Making the destination the root service lets the panel check below
                            // match it.
                            if(finalDestination instanceof GeneiousService) {
                                ServicesManager.getMainFrameHelper().setRootService(ServicesManager.findService(((GeneiousService)finalDestination).getUniqueID()));
                            }
                            if(!GuiUtils.getMainFrame().isFocused()) {
                                GuiUtils.getMainFrame().toFront();
                                GuiUtils.getMainFrame().requestFocus();
                            }                                               
                            // This runs later on the event thread. If another service panel is
                            // selected by then, nothing is shown. extraDocuments must never be
                            // null, even when empty.
                            Utils.invokeLaterReal(new Runnable() {
                                public void run() {
                                    DatabaseServicePanel p = (DatabaseServicePanel)ServicesManager.getMainFrameHelper().getSelectedServicePanel();
                                    if(p.getDatabaseService() == finalDestination) {
                                        DocumentList selection = new MemoryDocumentList();
                                        if(selectAfter) {
                                            // The documents are looked up by URN in the local
                                            // repository, so the selection holds repository
                                            // documents, not the in-memory wrappers.
                                            selection = getLocalDocuments(modifiedDocuments);
                                        }
                                        selection.addAll(extraDocuments);
                                        p.showDocuments(selection, true, true, true);
                                        p.getServiceBox().getTree().requestFocusInWindow();
                                    }
                                }
                            });
                        }
                    }
                }
            };
            // With wait, the save runs on the calling thread, which also blocks while another save
            // holds the lock.
            if(wait) {
                runnable.run();
                return savedDocuments;
            }
            else {
                // Without wait, the save runs on a low-priority thread and null is returned at
                // once.
                Thread t = new Thread(runnable);
                t.setPriority(Thread.MIN_PRIORITY);
                t.start();
            }
        }
        else {
            if(wait) {
                return savedDocuments;
            }
        }
        return null;
    }

    /**
     * Documents whose URN is not found, or whose lookup throws, are left out. The result can
     * therefore be shorter than the input.
     */
    private static DocumentList retrieveFromRepository(MemoryDocumentList documents) {
        DocumentList result = new MemoryDocumentList();
        for(AnnotatedDocument document : documents) {
            try {
                AnnotatedDocument d = LocalRepository.getDefaultRepository().getDocument(document.getURN());
                if(d != null) {
                    result.add(d);
                }
            } catch (RepositoryException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     *
     * @param dontAskAgainForSession set index 0 to true if the user has chosen to not be asked again
     * @param confirmationMessage if not null or empty and no destination was chosen, the user is shown this
     *   message and asked "Are you sure?". If the user says "No", then the user will be
     *   redisplayed the destination dialogue.
     * @param defaultUniqueId the unique id of the service to select initially, may be null or empty
     * @return the chosen destination or null if none was chosen
     */
    public static LocalDatabaseService chooseDestination(final boolean[] dontAskAgainForSession, String confirmationMessage, String defaultUniqueId) {
        // Builds and shows a modal dialog, so it must be called on the event dispatch thread.
        Utils.assertIsDispatchThread();
        // Reset so the flag reflects only the checkbox in this dialog.
        dontAskAgainForSession[0] = false;

        JPanel content = new JPanel(new GridBagLayout());

        final ServiceTreeComboBox serviceBox = new ServiceTreeComboBox();
        GridBagConstraints c = new GridBagConstraints();
        c.insets = new Insets(10, 5, 0, 5);
        c.weightx = 1.0;
        c.weighty = 0;
        c.fill = GridBagConstraints.BOTH;
        c.anchor = GridBagConstraints.WEST;
        // A null or empty id keeps the combo box default. An id that matches no service is
        // ignored.
        if(defaultUniqueId != null && !defaultUniqueId.equals("")) {
            ServiceWrapper wrapper = ServicesManager.findService(defaultUniqueId);
            if(wrapper != null) {
                serviceBox.setSelectedService(wrapper.getService());
            }
        }
        content.add(serviceBox, c);
        // Caps the width at 500 pixels and keeps the height. For example, 720x24 becomes 500x24.
        if(serviceBox.getPreferredSize().getWidth() > 500) {
            serviceBox.setPreferredSize(new Dimension(500, (int)serviceBox.getPreferredSize().getHeight()));
        }

        c.weightx = 0;
        // REMAINDER ends the row after the button, so the checkbox goes on the next row.
        c.gridwidth = GridBagConstraints.REMAINDER;
        JButton newFolderButton = new JButton(new NewFolderAction(serviceBox, null));
        newFolderButton.setIcon(GuiUtils.getIcons("folder").getIcon16());
        newFolderButton.setRolloverIcon(GuiUtils.getIcons("folder").getIcon16());
        c.insets = new Insets(10, 0, 0, 5);
        content.add(newFolderButton, c);

        c.gridheight = GridBagConstraints.REMAINDER;
        c.insets = new Insets(5, 5, 5, 5);
        JCheckBox dontAskAgainCheckBox = new JCheckBox("Don't ask me again");
        content.add(dontAskAgainCheckBox, c);

        boolean ok = Dialogs.showDialog(content, "Select Destination", -1);

        // Recorded even when the dialog is cancelled. getDestination only acts on it if a
        // destination is returned.
        if(dontAskAgainCheckBox.isSelected()) {
            dontAskAgainForSession[0] = true;
        }

        // Only local database services are accepted. Choosing any other service counts as
        // cancelling.
        if(ok && serviceBox.getSelectedWrapper().getService() instanceof LocalDatabaseService) {
            return (LocalDatabaseService)serviceBox.getSelectedWrapper().getService();
        }
        else if (confirmationMessage != null && !confirmationMessage.equals("")) {
            if(JOptionPane.showConfirmDialog(null, confirmationMessage, "Are you sure?", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE) != JOptionPane.YES_OPTION) {
                // Any answer but Yes shows the dialog again with no initial selection. The
                // checkbox of the new dialog then decides the flag.
                return chooseDestination(dontAskAgainForSession, confirmationMessage, "");
            }
            return null;
        }
        else {
            return null;
        }
    }

    /**
     * Gets the user's desired destination from the options on the preferences panel
     *
     * @return the user's desired destination or null if the user cancels the destination dialog
     */
    public static LocalDatabaseService getDestination(){
        // The service currently set as root in the main frame, or null.
        GeneiousService selection = ServicesManager.getMainFrameHelper().getRootService() == null ? null : ServicesManager.getMainFrameHelper().getRootService().getService();
        //we need a final pointer to hold the result
        final LocalDatabaseService[] destination = new LocalDatabaseService[1];

        //first check to see if the user wants to save to the selection
        GeneratedDocumentsDestinationPolicy option = ViewPreferences.getDestinationPolicy();
        // Order of choice: the selected local service under SelectedLocalFolderOtherwiseAsk, then
        // the stored default under AlwaysToDefaultDestination, then the dialog.
        if(option == GeneratedDocumentsDestinationPolicy.SelectedLocalFolderOtherwiseAsk && selection instanceof LocalDatabaseService){
            destination[0] = (LocalDatabaseService)selection;
        }
        else {
            //has the user asked to always save to a specific destination?
            ServiceWrapper pref = ServicesManager.findService(preferences.get("alwaysSaveToDestination", ""));
            // The stored id may no longer name a service, or may name a non-local one. In either
            // case the user is asked instead.
            if(option == GeneratedDocumentsDestinationPolicy.AlwaysToDefaultDestination && pref != null && pref.getService() instanceof LocalDatabaseService){
                destination[0] = (LocalDatabaseService)pref.getService();
            }
        }
        if(destination[0] == null) {
            final boolean[] dontAsk = new boolean[1];
            final String defaultId;
            // The dialog starts at the selected local service, otherwise at the last destination
            // used.
            if (selection instanceof LocalDatabaseService) {
                defaultId = selection.getUniqueID(); 
            } else {
                defaultId = preferences.get("lastSaveToDestination", "");
            }
            Runnable runnable = new Runnable() {
                public void run() {
                    destination[0] = chooseDestination(dontAsk, null, defaultId);
                }
            };
            // chooseDestination must run on the event thread, so other threads block here until
            // the dialog closes. If the wait is interrupted or the dialog throws, destination
            // stays null and counts as cancelled.
            if(!EventQueue.isDispatchThread()) {
                try {
                    SwingUtilities.invokeAndWait(runnable);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                }
            }
            else {
                runnable.run();
            }
            if(destination[0] != null) {
                // Used as the initial choice of the next dialog.
                preferences.put("lastSaveToDestination", destination[0].getUniqueID());
                // "Don't ask me again" makes this destination the default and switches the policy,
                // so later calls skip the dialog.
                if(dontAsk[0]) {
                    preferences.put("alwaysSaveToDestination", destination[0].getUniqueID());
                    ViewPreferences.setDestinationPolicy(GeneratedDocumentsDestinationPolicy.AlwaysToDefaultDestination);
                }
            }
        }
        return destination[0];
    }

    /**
     * @return the save lock guards against multiple threads trying to save simultaneously
     */
    public static Object getSaveLock() {
        // Code that synchronizes on this object waits for any save in progress.
        return saveLock;
    }

    /**
     *
     * @param memoryDocuments documents to look up in the local repository
     * @return the documents from the local repository with the same URNs, skipping any that are not found
     */
    public static DocumentList getLocalDocuments(MemoryDocumentList memoryDocuments) {
        return retrieveFromRepository(memoryDocuments);
    }
}
