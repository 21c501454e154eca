/*
 * Supplies the context actions for a writable database folder and the dialogs and background work
 * behind them. getActions builds new action objects bound to the given folder on every call. Each
 * action keeps that folder and acts on it in actionDone. Marking read, creating, deleting,
 * exporting, recolouring and bulk creation hand their slow database work to a separate thread or a
 * delay dialog. Moving and renaming call the database directly from actionDone. DeleteFolderAction
 * is not put in that list; it offers static helpers for deleting one folder or several.
 */
package com.nordedex.geneious.publicapi.databaseservice;

import com.nordedex.components.DelayDialog;
import com.nordedex.core.services.ServiceManager;
import com.nordedex.geneious.common.ApplicationInfo;
import com.nordedex.geneious.common.ErrorReporter;
import com.nordedex.geneious.common.operations.OperationsInProgress;
import com.nordedex.geneious.plugins.NordedexAction;
import com.nordedex.geneious.plugins.NordedexActionOptions;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.ProgressFrame;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.iseek.application.DeletedItemsManager;
import com.nordedex.iseek.application.ISeekFrame;
import com.nordedex.iseek.application.RepositoryTransfer;
import com.nordedex.iseek.gui.ServiceTreeComboBox;
import com.nordedex.utilities.EdtUtilities;
import com.nordedex.utilities.FileSystemUtils;

import java.awt.Color;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import jebl.util.CompositeProgressListener;

/**
 * A collection of NordedexAction for WritableDatabaseService
 */
public class WritableDatabaseServiceActions implements WritableDatabaseServiceActionsProvider.Implementation{

    /**
     * Private, so the only instance is the one setImplemtation creates and registers with the
     * provider.
     */
    private WritableDatabaseServiceActions() {
        //do nothing.
    }

    public static void setImplemtation() {
        WritableDatabaseServiceActionsProvider.setImplementation(new WritableDatabaseServiceActions());
    }

    /**
     * Builds a new list of new actions on each call, so every action is bound to the folder passed
     * in and to no other.
     */
    public List<GeneiousAction> getActions(WritableDatabaseService folder) {
        List<GeneiousAction> actions = new ArrayList<GeneiousAction>();
        actions.add(new NewFolderAction(folder));
        actions.add(new MoveFolderAction(folder));
        actions.add(new RenameFolderAction(folder));
        actions.add(new SetColorAction(folder));
        actions.add(new ExportFolderAction(folder));
        actions.add(new MarkContentsUnreadFolderAction(folder));
        // The bulk-document generator is labelled dev only, so it is offered only when the build
        // is not a release build.
        if(!ApplicationInfo.isReleaseBuild()) {
            actions.add(new CreateLotsOfDocuments(folder));
        }
        return actions;
    }

    /**
     * Marks as read every document the folder's retrieve("") returns that is still unread. The
     * work runs on a worker thread and shows a progress frame whose cancel button reads Stop.
     */
    public static class MarkContentsUnreadFolderAction extends NordedexAction {
        private WritableDatabaseService service;

        public MarkContentsUnreadFolderAction(WritableDatabaseService service) {
            super(new NordedexActionOptions("Mark All as Read", "Mark all documents in this folder and any subfolders as read", null, null, GeneiousActionOptions.MainMenu.NotPresent, true, false, null, false, 0.46));
            this.service = service;
        }

        @Override
        public void actionDone(ActionEvent e) {
            // The frame is created on the calling thread, but collecting and marking run inside
            // markingThread, so actionDone returns at once.
            final ProgressFrame progress = new ProgressFrame("Marking documents read", "Marking documents as read...", 0L, false);
            progress.setCancelButtonLabel("Stop");
            Thread markingThread = new Thread("Marking contents of "+service.getFolderName()+" as read") {
                public void run() {
                    progress.setMessage("Collecting unread documents");
                    progress.setIndeterminateProgress();
                    List<AnnotatedPluginDocument> unreadDocuments = getUnreadDocuments();
                    if(unreadDocuments.size() > 0) {
                        progress.setMessage("Marking "+unreadDocuments.size()+" documents as read...");
                        String lastName = null;
                        int failureCount = 0;
                        // Gives each unread document an equal share of the frame's progress. For
                        // example, 4 documents get a quarter each.
                        CompositeProgressListener composite = new CompositeProgressListener(progress, unreadDocuments.size());
                        for(AnnotatedPluginDocument doc : unreadDocuments) {
                            composite.beginSubtask();
                            // setUnread reports failure with false. Only the last failing name is
                            // kept, because a single failure is reported by name and two or more
                            // only by count.
                            if(!doc.setUnread(false)) {
                                lastName = doc.getName();
                                failureCount++;
                            }
                            // A true result from setComplete ends the loop early; this is how Stop
                            // takes effect. Documents already marked stay marked.
                            if(composite.setComplete()) { break; }
                        }
                        // Failures are reported after the loop, including when the user pressed
                        // Stop part way through.
                        if(failureCount > 0) {
                            String message;
                            if(failureCount == 1) {
                                message = "Could not mark "+lastName+" as read";
                            }
                            else {
                                message = "Failed to mark "+failureCount+" documents as read.";
                            }
                            Dialogs.showMessageDialog(message, failureCount > 1 ? "Some documents" : "Document could not be marked read", null, Dialogs.DialogIcon.INFORMATION);
                        }
                    }
                    else {
                        // No subtask ever ran in this branch, so the frame is closed here before
                        // the message is shown.
                        progress.setComplete();
                        Dialogs.showMessageDialog("No unread documents found in "+service.getFolderName(), "No unread documents", null, Dialogs.DialogIcon.INFORMATION);
                    }
                }
            };
            markingThread.setPriority(Thread.NORM_PRIORITY);
            markingThread.start();
        }

        /**
         * Fetches the folder's documents with retrieve("") and keeps only those still unread. The
         * result is a new list, which is empty when nothing is unread.
         */
        private List<AnnotatedPluginDocument> getUnreadDocuments() {
            List<AnnotatedPluginDocument> unread = new ArrayList<AnnotatedPluginDocument>();
            for(AnnotatedPluginDocument doc : service.retrieve("")) {
                if(doc.isUnread()) {
                    unread.add(doc);
                }
            }
            return unread;
        }
    }

    public static class NewFolderAction extends NordedexAction{
        private WritableDatabaseService service;

        public NewFolderAction(WritableDatabaseService service) {
            super(new NordedexActionOptions("New Folder...", "Create a new local folder", StandardIcons.folder.getIcons(), null, GeneiousActionOptions.MainMenu.File, true, false, null, false, 0.41));
            this.service = service;
        }

        public void actionDone(ActionEvent e) {
            // The name dialog runs on the calling thread. A null result means the user cancelled,
            // and then nothing is created.
            final String folderName = askUserForNewFolderName(service, null);

            if(folderName != null) {
                // The existence check and the creation run inside DelayDialog's task. Every dialog
                // and tree update from inside the task is posted back with invokeLater.
                DelayDialog.executeTask("Creating Folder", new Runnable() {
                    public void run(){
                        // A child with the same name already exists, so a warning is shown instead
                        // of creating a folder. The user can silence the warning through its
                        // don't-show-again key.
                        if(service.getChildService(folderName) != null) {
                            //file already exists in this folder
                            SwingUtilities.invokeLater(new Runnable(){
                                public void run(){
                                    Dialogs.showOkDialogWithDontShowAgain(null, "warn_folder_exists_on_create", "Folder " + folderName + " already exists", "Folder already exists");
                                }
                            });
                        }
                        else
                        {
                            try{
                                service.createChildFolder(folderName);
                                // Expands the parent in the main frame's service tree so the new
                                // child is visible. The cast requires the main frame to be an
                                // ISeekFrame.
                                SwingUtilities.invokeLater(new Runnable(){
                                    public void run(){
                                        ((ISeekFrame)GuiUtilities.getMainFrame()).getServiceTree().expandService(service);
                                    }
                                });
                            }catch(final DatabaseServiceException ex) {
                                ex.printStackTrace();
                                SwingUtilities.invokeLater(new Runnable(){
                                    public void run(){
                                        Dialogs.showMessageDialog("can't create folder: " + ex.getMessage());
                                    }
                                });
                            }
                        }
                    }});
            }

        }

        /**
         * asks the user for a folder name.
         *
         * @return the name of the new folder, or null if the operation was canceled.
         */
        public static String askUserForNewFolderName(WritableDatabaseService service, Dialog parent) {
            String initialName = "New Folder";

            // If the child list is null, the clash check is skipped and the plain default "New
            // Folder" is offered.
            final List<GeneiousService> childServices = service.getChildServices();
            if(childServices != null) {
                List<String> childFolderNames = new ArrayList<String>();
                for(GeneiousService service1 : childServices) {
                    if(service1 instanceof WritableDatabaseService) {
                        String name = ((WritableDatabaseService)service1).getFolderName();
                        childFolderNames.add(name);
                    }
                }

                // While the proposed name is taken, it is cut back to its first 10 characters,
                // which is the length of "New Folder", and the next counter is appended. So a
                // taken "New Folder" becomes "New Folder 1", and if that is taken too, "New Folder
                // 2". The comparison is case-sensitive and looks only at writable child folders.
                int counter = 1;
                while(childFolderNames.contains(initialName)) {
                    initialName = initialName.substring(0, 10);
                    initialName += " " + counter;
                    counter++;
                }

            }

            // Returns whatever the user typed, or null on cancel. NewFolderAction checks the typed
            // name against existing children again before creating.
            return Dialogs.showTextFieldDialog("New Folder Name:", initialName, "Create New Folder", parent);
        }
    }

    public static class DeleteFolderAction extends NordedexAction {
        private WritableDatabaseService service;

        public DeleteFolderAction(WritableDatabaseService service) {
            // getMenuPosition supplies the same value that other code can read through the static
            // method.
            super(new NordedexActionOptions("Delete Folder", "Delete this local folder", null, null, GeneiousActionOptions.MainMenu.File, true, false, null, false, getMenuPosition()));
            this.service = service;
            // Enablement is computed once here, so later changes to the folder need another
            // checkEnabled call.
            checkEnabled();
        }

        public void actionDone(ActionEvent e) {
            deleteFolder(service);
        }

        public void checkEnabled() {
            setEnabled(canDeleteFolder(service));
        }

        /**
         * A folder can be deleted only when its parent is itself a writable folder that agrees to
         * remove a child with this name. A folder whose parent is missing or not writable gives
         * false.
         */
        public static boolean canDeleteFolder(WritableDatabaseService service) {
            WritableDatabaseService parent = getParent(service);
            return parent != null && parent.canRemoveChildFolder(service.getFolderName());
        }

        public static void deleteFolder(final WritableDatabaseService folder) {
            if(!canDeleteFolder(folder)) {
                Dialogs.showMessageDialog("Can't delete folder "+folder.getFolderName());
                return;
            }
            String message = "Are you sure you want to delete the folder "+folder.getFolderName()+"?\n\n"+
                        "<b>All contents of this folder will be lost and cannot be recovered.</b>";

            Dialogs.DialogOptions options = new Dialogs.DialogOptions(Dialogs.YES_NO, "Confirm delete?", null, Dialogs.DialogIcon.WARNING);
            options.setDefaultButton(Dialogs.NO);
            // Folders under the SearchResults root are deleted without asking. chosenOption starts
            // at YES so that this path goes straight on to deletion.
            Object chosenOption = Dialogs.YES;
            if (!"SearchResults".equals(folder.getRootUniqueId())) {
                chosenOption = Dialogs.showDialog(options, message);
            }
            if(chosenOption == Dialogs.YES) {
                // Removal runs on its own thread. Its progress frame is created there and closed
                // in finally, whether the removal succeeds or throws.
                Thread deleteThread = new Thread("Delete Folder") {
                    public void run() {
                        ProgressFrame progress = new ProgressFrame("Delete Folder", "Deleting Folder", 1000, true, GuiUtilities.getMainFrame());
                        progress.setIndeterminateProgress();
                        try {
                            WritableDatabaseService parent = getParent(folder);
                            String folderName = folder.getFolderName();
                            parent.removeChildFolder(folderName, progress);
                        }
                        catch(DatabaseServiceException ex) {
                            Dialogs.showMessageDialog("Can't delete folder: "+ex.getMessage());
                        } finally {
                            progress.setComplete();
                        }
                    }
                };
                deleteThread.setPriority(Thread.NORM_PRIORITY);
                deleteThread.start();
            }
        }

        /**
         * Deletes several folders after one confirmation (none when every folder is under the
         * SearchResults root). Folders run one after another under a delay dialog; a failure on
         * one folder is reported and the rest continue.
         */
        public static void deleteFolders(final List<WritableDatabaseService> foldersToDelete) {
            // Asking is needed as soon as any folder lies outside the SearchResults root. The loop
            // does not stop at the first such folder, but the outcome is the same.
            boolean confirmationRequired = false;
            for (WritableDatabaseService folder : foldersToDelete) {
                if (!"SearchResults".equals(folder.getRootUniqueId())) {
                    confirmationRequired = true;
                }
            }
            if (confirmationRequired) {
                // Names the target in the question. For example, three folders give "the 3
                // folders", and one folder gives "the folder" followed by its name.
                String description = foldersToDelete.size() > 1 ? (foldersToDelete.size() + " folders") : ("folder " + foldersToDelete.get(0).getFolderName());
                Dialogs.DialogOptions options = new Dialogs.DialogOptions(Dialogs.YES_NO, "Confirm delete?", null, Dialogs.DialogIcon.WARNING);
                options.setDefaultButton(Dialogs.NO);
                Object chosenOption = Dialogs.showDialog(options, "Are you sure you want to delete the " + description + "?\n\n" +
                        "<b>All contents will be lost and cannot be recovered.</b>");
                if (chosenOption != Dialogs.YES) {
                    return;
                }
            }
            // Gives each folder an equal subtask of the delay dialog's listener; for example, 4
            // folders get a quarter each. That same composite listener is passed into each
            // removeChildFolder call.
            DelayDialog.executeTask(null, "Deleting Folder" + (foldersToDelete.size() > 1 ? "s" : ""), progressListener -> {
                CompositeProgressListener listener = new CompositeProgressListener(progressListener, foldersToDelete.size());
                for (WritableDatabaseService folder : foldersToDelete) {
                    listener.beginSubtask();
                    // Cancel is checked at the start of each folder, so it stops before the next
                    // removal begins. Folders already removed stay removed.
                    if (listener.isCanceled()) {
                        return null;
                    }
                    WritableDatabaseService parent = getParent(folder);
                    // A folder without a writable parent is reported and skipped, and the loop
                    // moves on to the next folder.
                    if (parent == null) {
                        Dialogs.showMessageDialog("Can't delete folder " + folder.getFolderName());
                        continue;
                    }
                    try {
                        parent.removeChildFolder(folder.getFolderName(), listener);
                    } catch (DatabaseServiceException ex) {
                        Dialogs.showMessageDialog("Can't delete folder: " + ex.getMessage());
                    }
                }
                return null;
            }, true);
        }

        /**
         * Returns the parent only when it is a writable folder, and null otherwise.
         * canDeleteFolder and deleteFolders both test for that null.
         */
        private static WritableDatabaseService getParent(WritableDatabaseService folder) {
            GeneiousService parent = folder.getParentService();
            if(parent instanceof WritableDatabaseService) {
                return (WritableDatabaseService)parent;
            }
            return null;
        }

        public static double getMenuPosition() {
            return 0.43d;
        }
    }

    public static class MoveFolderAction extends NordedexAction {
        private WritableDatabaseService service;

        public MoveFolderAction(WritableDatabaseService service) {
            super(new NordedexActionOptions("Move Folder...", "Move this folder to another folder", null, null, GeneiousActionOptions.MainMenu.File, true, false, null, false, 0.45));
            this.service = service;
            checkEnabled();
        }

        public void actionDone(ActionEvent e) {

            // Only writable folders that this folder's canMoveTo accepts can be chosen in the
            // tree.
            ServiceTreeComboBox.ServiceFilter filter = new ServiceTreeComboBox.ServiceFilter(){
                public boolean isTrue(GeneiousService geneiousService) {
                    if(!(geneiousService instanceof WritableDatabaseService)) {
                        return false;
                    }
                    return service.canMoveTo((WritableDatabaseService)geneiousService);
                }
            };

            // The tree is rooted at this folder's own database root, so move targets come only
            // from the same database.
            final ServiceTreeComboBox box = new ServiceTreeComboBox(new GeneiousService[]{service.getDatabaseRoot()}, filter, null, true);


            // A true result means the user confirmed. The cast relies on the filter having allowed
            // only writable folders.
            if(Dialogs.showInputDialog("Select folder to move to:", "Move Folder", null, new JComponent[]{box})) {
                WritableDatabaseService target = (WritableDatabaseService)box.getSelectedService();
                try {
                    //check to be sure we can move it...
                    if(target.getChildService(service.getFolderName()) != null) {
                        Dialogs.showMessageDialog("Cannot move to folder "+target.getFolderName()+" because it already contains a folder named "+service.getFolderName());
                        return;
                    }
                    // The old parent's id is read before moveTo, because after the move the
                    // folder's parent is the target.
                    final String originalLocationId = service.getParentService().getUniqueID();
                    service.moveTo(target);
                    // When the target is the deleted-items folder, the original location is
                    // recorded against the moved folder, which is found under the target by its
                    // name.
                    if (target.getUniqueID().equals(DeletedItemsManager.getDeletedItemsId())) {
                        DeletedItemsManager.storeOriginalLocation(target.getChildService(service.getFolderName()), originalLocationId);
                    }
                }
                catch(DatabaseServiceException exception) {
                    // Move failures are passed to ErrorReporter and not rethrown.
                    ErrorReporter.report("Failed to move folder", exception);
                }

            }
        }

        public void checkEnabled() {
            // Enabled only for a folder that is not its database root and whose properties may be
            // changed. This is checked at construction.
            setEnabled(service.getDatabaseRoot() != service && service.allowChangingFolderProperties());
        }
    }

    public static class RenameFolderAction extends NordedexAction {
        private WritableDatabaseService service;

        public RenameFolderAction(WritableDatabaseService service) {
            super(new NordedexActionOptions("Rename Folder...", "Rename this local folder", null, null, GeneiousActionOptions.MainMenu.File, true, false, null, false, 0.44));
            this.service = service;
            checkEnabled();
        }

        public void actionDone(ActionEvent e) {

            // The dialog is prefilled with the current name and returns null on cancel.
            final String newName = (String)JOptionPane.showInputDialog(null, "New folder name:", "Rename Folder", JOptionPane.PLAIN_MESSAGE, null, null, service.getFolderName());
            if(newName != null) {
                // isFileNameAllowed returns an error message or null. An empty entry replaces that
                // result with its own message.
                String error = FileUtilities.isFileNameAllowed(newName);
                if (newName.equals("")) error = "Folder name cannot be empty";
                if(error != null) {
                    Dialogs.showMessageDialog(error, "Invalid Name", null, Dialogs.DialogIcon.INFORMATION);
                }
                else {
                    GeneiousService parent = service.getParentService();

                    // The clash check ignores case, so "data" is refused when "Data" exists. It
                    // also matches this folder's own entry, so a rename that only changes letter
                    // case is refused too.
                    for (GeneiousService geneiousService : parent.getChildServices()) {
                        if (geneiousService instanceof WritableDatabaseService && ((WritableDatabaseService)geneiousService).getFolderName().equalsIgnoreCase(newName)) {
                            Dialogs.showMessageDialog("Could not rename folder because the name already exists", "Rename Failed", null, Dialogs.DialogIcon.INFORMATION);
                            return;
                        }
                    }
                    try {
                        // Spaces at either end are removed before renaming, and the reselect
                        // lookup below uses this trimmed name.
                        final String trimmedName = newName.trim();
                        service.renameFolder(trimmedName);

                        // Re select renamed folder in tree
                        EdtUtilities.runOnEdt(new Runnable() {
                            public void run() {
                                WritableDatabaseService serviceToSelect = null;
                                for (GeneiousService child : parent.getChildServices()) {
                                    if (trimmedName.equals(child.getServiceTreeLabel(false, false)) || trimmedName.equals(child.getName())) {
                                        serviceToSelect = (WritableDatabaseService)child;
                                    }
                                }
                                assert serviceToSelect != null;
                                // Selects the folder by looking up its unique ID in ServiceManager
                                // rather than passing the child object directly.
                                ServiceManager.getInstance().setSelectedService(ServiceManager.getService(serviceToSelect.getUniqueID()), null, false);
                            }
                        });
                    }
                    catch(DatabaseServiceException exception) {
                        ErrorReporter.report("Failed to rename folder", exception);
                    }
                }
            }
        }

        public void checkEnabled() {
            setEnabled(service.getDatabaseRoot() != service && service.allowChangingFolderProperties());
        }
    }

    public static class SetColorAction extends NordedexAction{
        private WritableDatabaseService service;
        public SetColorAction(WritableDatabaseService service){
            super(new NordedexActionOptions("Set Folder Color...", "Change the color for this folder", IconUtilities.getIcons("colorPalette_16.png"), null, GeneiousActionOptions.MainMenu.File, true, false, null, true, 0.441));

            this.service = service;
            checkEnabled();
        }

        public void actionDone(ActionEvent e) {
            // The colour chooser starts from the folder's current colour, and null means the user
            // cancelled. Picking the CLEAR value, compared by identity, stores null and so removes
            // the colour.
            final Color c = GuiUtilities.getUserSelectedColor(service.getColor(false), null, "Choose Color", true);
            if(c != null)
            {
                // setColor runs on its own unnamed-purpose thread, so the caller does not wait for
                // the database.
                new Thread("setColor on database"){
                    public void run(){
                        service.setColor(c == GuiUtilities.CLEAR ? null : c);
                    }
                }.start();
            }
        }

        public void checkEnabled() {
            // Always enabled, unlike move and rename, even for the database root.
            setEnabled(true);
        }
    }

    public static class ExportFolderAction extends NordedexAction {
        /**
         * The name under which the export is registered with OperationsInProgress. begin and end
         * must be given this same string.
         */
        private static final String THING_IN_PROGRESS_NAME = "Export Folder";
        private WritableDatabaseService service;

        public ExportFolderAction(WritableDatabaseService service) {
            super(new NordedexActionOptions("Export Folder...", "Export folder and subfolders", null, null, GeneiousActionOptions.MainMenu.Export, true, false, null, false, 0.47));
            this.service = service;
        }

        public void actionDone(ActionEvent e) {

            // The file chooser proposes the folder's name with a .geneious extension and returns
            // null on cancel.
            final File exportFile = RepositoryTransfer.chooseFile("Export", "Export Folder", service.getFolderName(), ".geneious", "Geneious (*.geneious)");

            if(exportFile != null) {
                Thread exportThread = new Thread("export document folder") {
                    public void run() {
                        // Each begin is paired with the end in finally, so the operation is
                        // unregistered and the frame closed even if the export throws.
                        OperationsInProgress.begin(THING_IN_PROGRESS_NAME);
                        ProgressFrame progress = new ProgressFrame("Export Folder", "", 100, false);
                        try {
                            // Exports the folder to whatever file runWithProgress passes in. A
                            // database failure is reported as a warning and turned into false.
                            FileSystemUtils.FileAction exportify = new FileSystemUtils.FileAction() {
                                public boolean exportify(File destinationFile) {
                                    try {
                                        RepositoryTransfer.exportToFile(destinationFile, service);
                                        return true;
                                    }
                                    catch(DatabaseServiceException e) {
                                        ErrorReporter.report(e, false, "Failed to Export Documents", Dialogs.DialogIcon.WARNING);
                                        return false;
                                    }
                                }
                            };
                            FileSystemUtils.runWithProgress(exportify, exportFile, progress);
                        }
                        finally {
                            progress.setComplete();
                            OperationsInProgress.end(THING_IN_PROGRESS_NAME);
                        }
                    }
                };
                exportThread.setPriority(Thread.NORM_PRIORITY);
                exportThread.start();
            }
        }
    }

    public static class CreateLotsOfDocuments extends NordedexAction {
        private WritableDatabaseService service;

        public CreateLotsOfDocuments(WritableDatabaseService service) {
            super(new GeneiousActionOptions("Create lots of documents (dev only)").setInPopupMenu(true));
            this.service = service;
        }

        @Override
        public void actionDone(ActionEvent e) {
            Options options = new Options(this.getClass());
            // Option ranges are: 1 to 99999999 documents with a default of 100, sequence length
            // from 1 with a default of 10, and annotations from 0 with a default of 0.
            final Options.IntegerOption numDocsOption = options.addIntegerOption("numDocs", "Number of documents", 100, 1, 99999999);
            options.addLabel("If the folder contains a single document it will be duplicated. Otherwise a new document will be created");
            final Options.IntegerOption sequenceLengthOption = options.addIntegerOption("sequenceLength", "Sequence Length", 10, 1, Integer.MAX_VALUE);
            final Options.IntegerOption sequenceAnnotationCountOption = options.addIntegerOption("annotationCount", "Annotation Count", 0, 0, Integer.MAX_VALUE);

            if(Dialogs.showOptionsDialog(options, "Create lots of documents", true)) {
                final int numDocs = numDocsOption.getValue();

                final ProgressFrame progress = new ProgressFrame("Creating lots of documents", "", 1000, true);
                // Gives each document copy one equal subtask of the frame's progress.
                final CompositeProgressListener composite = new CompositeProgressListener(progress, numDocs);

                List<AnnotatedPluginDocument> documents = service.retrieve("");
                final AnnotatedPluginDocument document;
                // If the folder holds exactly one document, a duplicate of it is the template.
                // Otherwise a random sequence is built, and the length and annotation options
                // apply only in that case.
                if (documents.size() == 1) {
                    document = DocumentUtilities.duplicateDocument(documents.get(0), false);
                } else {
                    // The fixed seed 0 makes the same settings produce the same bases and
                    // annotations on every run.
                    Random random = new Random(0);
                    int sequenceLength = sequenceLengthOption.getValue();
                    final StringBuilder builder = new StringBuilder(sequenceLength);
                    final char[] chars = new char[] {'A', 'G', 'C', 'T'};
                    for (int i=0; i<sequenceLength; i++) {
                        builder.append(chars[random.nextInt(4)]);
                    }
                    final CharSequence sequence = StringUtilities.extract(builder);

                    DefaultNucleotideSequence sequencedoc = new DefaultNucleotideSequence("Doc", null, sequence, null);

                    int annotationCount = sequenceAnnotationCountOption.getValue();
                    for(int i = 0; i < annotationCount; i++) {
                        // Length is drawn below min(10000, sequence length) and start below the
                        // sequence length minus that, so each interval stays inside the sequence.
                        // For example, with length 10, an annotation length of 3 gets a start from
                        // 0 to 6 and ends at 9 at most.
                        int annotationLength = random.nextInt(Math.min(10000, sequence.length()));
                        int startIndex = random.nextInt(sequence.length() - annotationLength);
                        sequencedoc.addSequenceAnnotation(new SequenceAnnotation("Anno " + (i + 1), "TestAnnotation", new SequenceAnnotationInterval[] {new SequenceAnnotationInterval(startIndex, startIndex + annotationLength)}));
                    }

                    document = DocumentUtilities.createAnnotatedPluginDocument(sequencedoc);
                }

                // The base name is read once, so copies are named base plus a 1-based number, such
                // as "Doc 1" and "Doc 2". The single template object is renamed before each copy.
                final String baseName = document.getName();

                Runnable run = new Runnable() {
                    public void run() {
                        for(int i = 0; i < numDocs; i++) {
                            composite.beginSubtask("Creating document "+(i+1)+" of "+numDocs);
                            // Cancel is checked right after each subtask begins, so no further
                            // copy is added once the user cancels.
                            if(composite.isCanceled()) {
                                break;
                            }
                            document.setName(baseName + " " + (i + 1));
                            try {
                                // Adds a copy of the freshly renamed template, with the composite
                                // listener tracking this copy's subtask.
                                service.addDocumentCopy(document, composite);
                            } catch (DatabaseServiceException e) {
                                // The first failure ends the loop, and the frame is still
                                // completed after it.
                                e.printStackTrace();
                                break;
                            }
                        }
                        progress.setComplete();
                    }
                };
                Thread thread = new Thread(run);
                thread.setPriority(Thread.NORM_PRIORITY);
                thread.start();
            }
        }
    }
}
