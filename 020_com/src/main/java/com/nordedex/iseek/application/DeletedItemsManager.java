/*
 * Provides the Deleted Items behaviour through static methods that share one folder reference,
 * which DeletedItemsInitThread sets. Deleting documents tags each one with the unique ID of its
 * current folder in a field and then moves it into Deleted Items. Deleting a folder moves the
 * folder itself and stores a path-style location in a hidden element on that folder and on each of
 * its subfolders. Restoring reads the field or element back, resolves it with PluginUtilities and
 * moves the item there, offering to recreate missing folders or rename on a name clash.
 * Long-running work runs on new threads behind progress frames.
 */
package com.nordedex.iseek.application;

import com.nordedex.core.documents.AnnotatedDocument;
import com.nordedex.core.documents.AnnotatedDocumentUtilities;
import com.nordedex.geneious.common.ErrorReporter;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.ProgressFrame;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.Query;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.utilities.EdtUtilities;

import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.prefs.Preferences;

import javax.swing.KeyStroke;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

import org.jdom.Element;

/**
 * Abstracts operations for adding documents and folders to the "Deleted Items" folder and
 * restoring them from the "Deleted Items" folder.
 * When deleting documents they are moved to the deleted items folder.
 * Moving documents is done by recording their original folder so they can be returned to it later.
 * Deleting folders works by actually moving the folders to the "Deleted Items" folder.
 * When documents/folders are moved from the "Deleted Items" folder they are moved back to their original location
 * if it can be found. If the location of a document could not be found, the document stays where it is and the user
 * is told; a missing original location of a folder can be recreated.
 */
public class DeletedItemsManager {

    /**
     *
     * The label to display in menu items for restoring documents from deleted items
     */
    public static final String RESTORE_FROM_DELETED_LABEL = SystemUtilities.isMac() ? "Put Back from Deleted Items" : "Restore from Deleted Items";

    /**
     * The description for the "Erase Document/Folder Permanently..." menu item
     */
    public static final GeneiousActionOptions ERASE_PERMANENTLY_OPTIONS =
            new GeneiousActionOptions("Erase Document/Folder Permanently...").
                    setShortcutKey(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, KeyEvent.SHIFT_MASK)).
                    setMainMenuLocation(GeneiousActionOptions.MainMenu.File, 0.48);

    private DeletedItemsManager() {
        // Cannot be instantiated
    }

    /**
     * The hidden field holding the original location of documents that have been recorded for a document or folder
     */
    static final DocumentField ORIGINAL_LOCATION_FIELD =
            DocumentField.createStringField("Original Location", "The folder from which this document was deleted", "originalLocation", false, false);

    /**
     * The Deleted Items folder, or null until it has been initialized
     */
    static WritableDatabaseService deletedItemsFolder = null;

    /**
     * Used to store the next recommended trash size warning
     */
    static Preferences preferences = Preferences.userNodeForPackage(DeletedItemsManager.class);

    /**
     * Whether the DeletedItemsManager has been fully initialized.
     */
    static volatile boolean initialized = false;

    /**
     * Returns as soon as the thread starts, so callers cannot assume deletedItemsFolder is set
     * afterwards. When EdtUtilities reports it is disabled, nothing starts and the folder stays
     * null, so both cannotMove checks report true for any non-empty input.
     */
    public static void initialize() {
        if(EdtUtilities.isDisabled()) {
            return;
        }

        new DeletedItemsInitThread("Initialize DocumentAndFolderTracker").start();
    }

    /**
     * Gets the total size of the underlying document file sizes within a folder including the contents of subfolders
     *
     * @param service database service to recur on
     * @return the total size of the underlying document file sizes
     * @throws DatabaseServiceException if unable to get the size
     */
    static long getTotalSize(WritableDatabaseService service) throws DatabaseServiceException {
        // Counts nothing for a service that is shutting down, and this also applies to any
        // subfolder reached through the recursion below.
        if(service.hasShutdownOrStartedShuttingDown()) {
            return 0;
        }
        
        long size = 0;
        // Adds the sizes of the documents retrieved from this folder, then adds each child
        // folder's total recursively; the cast assumes every child is writable.
        List<AnnotatedPluginDocument> documentList = service.retrieve(Query.Factory.createBrowseQuery(), ProgressListener.EMPTY);
        for(AnnotatedPluginDocument doc : documentList) {
            size += doc.getSize();
        }
        for(GeneiousService childService : service.getChildServices()) {
            size += getTotalSize((WritableDatabaseService)childService);
        }
        return size;
    }

    /**
     *
     * @param documents documents to consider moving
     * @return whether the documents cannot be moved to deleted items
     */
    public static boolean cannotMoveDocumentsToDeletedItems(AnnotatedDocumentUtilities documents) {
        // An empty selection is reported as movable; moveDocumentsToDeletedItems returns before
        // doing anything in that case.
        if (documents.size() == 0) {
            return false;
        }

        // Only the first document is examined, so the rest are assumed to share its database.
        DatabaseService service = ((AnnotatedDocument) documents.get(0)).getDatabase();

        // Without a Deleted Items folder nothing can be moved there
        if(deletedItemsFolder == null) {
            return true;
        }

        // Documents from a database other than the one holding Deleted Items cannot be moved there
        try {
            // The first document must lie somewhere within the database that holds Deleted Items.
            // A lookup failure also counts as not movable.
            if(!deletedItemsFolder.containsDocumentAnywhereWithinDatabase(((AnnotatedDocument) documents.get(0)).getURN())) {
                return true;
            }   
        } catch (DatabaseServiceException e) {
            return true;
        }

        // Documents already in Deleted Items, or in any folder below it, cannot be moved there
        // again.
        return isInDeletedItems(service);
    }

    /**
     * A folder is movable only when Deleted Items exists and the folder is not already inside it.
     * Without a same-named folder in Deleted Items, canMoveTo decides. With one, the folder only
     * needs the same database root, because moveFolderToDeletedItems renames it before moving.
     */
    public static boolean cannotMoveFolderToDeletedItems(GeneiousService service) {
        if(deletedItemsFolder == null) {
            return true;
        }
        if(isInDeletedItems(service)) {
            return true;
        }
        if(service instanceof WritableDatabaseService) {

            WritableDatabaseService writableDatabaseService = (WritableDatabaseService) service;
            GeneiousService existingDeletedItems = deletedItemsFolder.getChildService(writableDatabaseService.getFolderName());
            if(existingDeletedItems == null) {
                return !writableDatabaseService.canMoveTo(deletedItemsFolder);
            }
            else {
                // With a name clash canMoveTo is not consulted; the database roots are compared by
                // reference.
                if(writableDatabaseService.getDatabaseRoot() != deletedItemsFolder.getDatabaseRoot()) {
                    return true;
                }
                return false;
            }
        }
        else {
            // Trips the assertion when assertions are enabled; otherwise the folder is reported as
            // not movable.
            assert false : "Calling delete for non-WritableDatabaseService";
            return true;
        }
    }
    /**
     * Climbs parent links until it reaches Deleted Items (true) or a service with no parent
     * (false). The Deleted Items folder itself counts as inside, and services are compared by
     * reference.
     */
    public static boolean isInDeletedItems(GeneiousService service) {
        if(service == deletedItemsFolder) {
            return true;
        }
        GeneiousService parent = service.getParentService();
        if(parent == null) {
            return false;
        }
        return isInDeletedItems(parent);
    }

    /**
     * Returns true only when the answer is "Delete". The plural is formed by appending "s" when
     * the count is above 1, and the remembered-preference key includes the type, so the type
     * "document" gives "movedocumentToDeletedItems".
     */
    public static boolean confirmDelete(int numDocumentsOrFolders, String type) {
        String delete = "Delete";
        String s = Dialogs.showDialogWithRememberMyPreference(
                new Dialogs.DialogOptions(new String[]{delete, "Cancel"}, "Move to Deleted Items", null, Dialogs.DialogIcon.INFORMATION),
                "<html><b>" + (numDocumentsOrFolders > 1 ? ("These " + type + "s") : "This " + type) + " will be moved to Deleted Items.</b><br><br>" +
                        "Deleted " + type + "s can be recovered from the Deleted Items folder in the Sources panel to the left.<br>" +
                        "To delete " + type + "s permanently, use the \"Erase\" actions in the File menu or press " + GuiUtilities.getStringForKeyStroke(ERASE_PERMANENTLY_OPTIONS.getShortcut()) + "."
                , "move" + type + "ToDeletedItems", "Don't show this message again");
        return delete.equals(s);
    }

    /**
     * Blocks while documents move, so it must run off the event dispatch thread. It throws
     * IllegalStateException when cannotMoveDocumentsToDeletedItems is true, so callers should
     * check that first.
     */
    public static void moveDocumentsToDeletedItems(AnnotatedDocumentUtilities documents) {
        EdtUtilities.assertNotEventDispatchThread();

        if(documents.size() == 0) {
            return;
        }
        if(cannotMoveDocumentsToDeletedItems(documents)) {
            throw new IllegalStateException("These documents cannot be moved to Deleted Items");
        }
        ProgressFrame progressFrame = new ProgressFrame("Deleting Documents", "Deleting " + documents.size() + " documents", 1000, true, GuiUtilities.getMainFrame());
        try {
            progressFrame.setCancelButtonLabel("Stop");
            // Gives each document an equal share of the progress bar.
            CompositeProgressListener compositeProgressListener = new CompositeProgressListener(progressFrame, documents.size());
            for(AnnotatedPluginDocument document : documents) {
                // Pressing Stop leaves the documents already moved in Deleted Items and skips the
                // rest.
                if(compositeProgressListener.isCanceled()) {
                    break;
                }
                compositeProgressListener.beginSubtask();
                DatabaseService currentDatabase = document.getDatabase();
                if(currentDatabase != null) {
                    // The location is saved before the move. A document with no database gets no
                    // field, and restoreDocuments then has to fall back to the hidden element of
                    // the folder it sits in.
                    document.setFieldValue(ORIGINAL_LOCATION_FIELD, currentDatabase.getUniqueID());
                    document.save();
                }
                deletedItemsFolder.moveDocument(document, compositeProgressListener);
            }


        } catch (DatabaseServiceException e) {
            // The first failure ends the loop; documents moved before it stay in Deleted Items.
            ErrorReporter.reportError("Failed to move document to Deleted Items", e);
        }
        finally {
            // Closes the progress frame on success, cancellation and failure alike.
            progressFrame.setComplete();
        }

    }

    /**
     * The check runs on the caller's thread so that its exception reaches the caller; the move
     * itself runs on a new thread, and this method returns immediately.
     */
    public static void moveFolderToDeletedItems(final WritableDatabaseService folderToDelete) {
        if(cannotMoveFolderToDeletedItems(folderToDelete)) {
            throw new IllegalStateException("This folder cannot be moved to Deleted Items");
        }

        new Thread("Move folder to deleted items") {
            public void run() {
                WritableDatabaseService alternativeFolderToDelete = folderToDelete;
                // On a name clash the folder is renamed in its current parent before the move, for
                // example "Data" becomes "Data 2".
                GeneiousService existingDeletedItems = deletedItemsFolder.getChildService(alternativeFolderToDelete.getFolderName());
                if(existingDeletedItems != null) {
                    // The folder already exists in the deleted items
                    alternativeFolderToDelete = renameToAvoidConflict(alternativeFolderToDelete, deletedItemsFolder);
                }

                try {
                    // The parent's ID is captured before moveTo, because afterwards the parent is
                    // Deleted Items; this ID becomes the recorded location of the top folder.
                    String databaseRootId = alternativeFolderToDelete.getParentService().getUniqueID();
                    alternativeFolderToDelete.moveTo(deletedItemsFolder);
                    // The moved folder is looked up again by name inside Deleted Items, and that
                    // service receives the location elements.
                    WritableDatabaseService movedService = deletedItemsFolder.getChildService(alternativeFolderToDelete.getFolderName());
                    recordOriginalLocation(movedService, databaseRootId);
                } catch (DatabaseServiceException e) {
                    ErrorReporter.reportError("Failed to move folder to Deleted Items", e);
                }

            }
        }.start();
    }

    /**
     * Finds the first name of the form "<name> N", with N from 2 upward, that is free both in the
     * given target folder and in the folder's current parent. It renames the folder, then polls
     * every 100 ms until the parent lists the new name, and returns that new service. If the
     * rename throws, the error is reported and the unchanged service is returned.
     */
    private static WritableDatabaseService renameToAvoidConflict(WritableDatabaseService alternativeFolderToDelete, WritableDatabaseService deletedItemsFolder) {
        EdtUtilities.assertNotEventDispatchThread();
        int copyIndex = 2;
        // The post-increment makes the first candidate use 2 and leaves copyIndex at 3; so if
        // "Data 2" is taken, the loop tries "Data 3" next.
        String nameOfAlternativeFolderToDelete = alternativeFolderToDelete.getFolderName() + " " + copyIndex++;
        WritableDatabaseService alternativeOriginalService = (WritableDatabaseService)alternativeFolderToDelete.getParentService();
        // Checking both folders ensures the new name clashes neither where the folder is now nor
        // where it is going.
        while(deletedItemsFolder.getChildService(nameOfAlternativeFolderToDelete) != null || alternativeOriginalService.getChildService(nameOfAlternativeFolderToDelete) != null) {
            nameOfAlternativeFolderToDelete = alternativeFolderToDelete.getFolderName() + " " + copyIndex++;
        }
        try {
            alternativeFolderToDelete.renameFolder(nameOfAlternativeFolderToDelete);
            // Wait until the renamed folder shows up in its parent
            do {
                    alternativeFolderToDelete = (WritableDatabaseService) alternativeOriginalService.getChildService(nameOfAlternativeFolderToDelete);
                    ThreadUtilities.sleep(100);
            } while (alternativeFolderToDelete == null);
        } catch (DatabaseServiceException e) {
            ErrorReporter.reportError("Failed to rename folder to \"" + nameOfAlternativeFolderToDelete + "\"", e);
            e.printStackTrace();
        }
        return alternativeFolderToDelete;
    }

    /**
     * Stores databaseRootId as a hidden element on the folder, then recurses into writable
     * children, extending the path by "/" and this folder's name. For example, ID "R" on folder
     * "A" with child "B" stores "R" on A and "R/A" on B, so a restored subfolder can find its own
     * parent path. Non-writable children are skipped.
     */
    public static void recordOriginalLocation(WritableDatabaseService serviceToDelete, final String databaseRootId) throws DatabaseServiceException {
        Element hiddenElement = new Element(ORIGINAL_LOCATION_FIELD.getCode());
        hiddenElement.addContent(databaseRootId);
        serviceToDelete.addHiddenElement(ORIGINAL_LOCATION_FIELD.getCode(), hiddenElement, ProgressListener.EMPTY);
        for(GeneiousService generiousService : serviceToDelete.getChildServices()) {
            if(generiousService instanceof WritableDatabaseService) {
                recordOriginalLocation((WritableDatabaseService) generiousService, databaseRootId + "/" + serviceToDelete.getFolderName());
            }
        }
    }

    /**
     * Does nothing before initialization. Otherwise it asks for confirmation on a new thread, then
     * erases the documents directly in Deleted Items, then each direct child folder.
     */
    public static void eraseAllDeletedItems() {
        if(deletedItemsFolder == null) {
            return;
        }

        new Thread("Erase all deleted items") {
            public void run() {
                String message = "<html><b>Are you sure you want to erase all documents in Deleted Items?</b>\n\n" +
                                "The documents cannot be recovered once erased.</html>";
                String eraseAll = "Erase All";
                String answer = Dialogs.showDialog(new Dialogs.DialogOptions(new String[]{eraseAll, "Cancel"}, "Confirm Erase", null, Dialogs.DialogIcon.WARNING), message);
                if (!eraseAll.equals(answer)) {
                    return;
                }
                ProgressFrame progressFrame = new ProgressFrame("Erase All Deleted Items", "Erasing deleted items", 1000, false, GuiUtilities.getMainFrame());
                progressFrame.setCancelButtonLabel("Stop");

                // Retrieval takes the first 10% of the bar and erasing takes the remaining 90%.
                CompositeProgressListener mainProgress = new CompositeProgressListener(progressFrame, new double[]{.1, .9});
                try {
                    mainProgress.beginSubtask();
                    mainProgress.setIndeterminateProgress();

                    List<AnnotatedPluginDocument> documentsToErase = deletedItemsFolder.retrieve(Query.Factory.createBrowseQuery(), mainProgress);
                    
                    List<GeneiousService> childServices = deletedItemsFolder.getChildServices();

                    // An empty folder returns without erasing anything and leaves the warning
                    // threshold in place; the finally block still closes the frame.
                    if (documentsToErase.isEmpty() && childServices.isEmpty()) {
                        return;
                    }

                    mainProgress.beginSubtask("Erasing");
                    // Each document and each folder is one equal step, so 3 documents and 2
                    // folders give 5 steps.
                    CompositeProgressListener eraseDocumentsProgress = new CompositeProgressListener(mainProgress, documentsToErase.size() + childServices.size());

                    for (AnnotatedPluginDocument documentToErase : documentsToErase) {
                        if(eraseDocumentsProgress.isCanceled()) {
                            // Stopping keeps whatever is left and also skips resetting the
                            // threshold below.
                            return;
                        }
                        eraseDocumentsProgress.beginSubtask();
                        deletedItemsFolder.removeDocument(documentToErase, eraseDocumentsProgress);
                    }

                    for(GeneiousService folderToDelete : childServices) {
                        eraseDocumentsProgress.beginSubtask();
                        if(eraseDocumentsProgress.isCanceled()) {
                            return;
                        }
                        // Removes the child by name; the cast assumes every child is writable.
                        deletedItemsFolder.removeChildFolder(((WritableDatabaseService) folderToDelete).getFolderName(), eraseDocumentsProgress);
                    }

                    // Without the key, the init thread falls back to its default threshold of 500
                    // MB.
                    preferences.remove("nextTrashSizeWarning");
                } catch (DatabaseServiceException e) {
                    ErrorReporter.reportError("Failed to erase all deleted items", e);
                }
                finally {
                    progressFrame.setComplete();
                }
            }
        }.start();
    }

    /**
     * Restores the documents from the deleted items folder
     *
     * @param documents the documents to restore
     */
    public static void restoreDocuments(final AnnotatedDocumentUtilities documents) {
        // Runs on a new thread. For each document it takes the location from the field, or else
        // builds it from its folder's hidden element. It resolves that location, moves the
        // document there and clears the field. Documents that cannot be placed are collected and
        // reported together in one dialog at the end.
        new Thread("Move to original location") {
            public void run() {
                ProgressFrame progressFrame = new ProgressFrame("Restore Deleted Items", "Restoring deleted items", 1000, false, GuiUtilities.getMainFrame());
                progressFrame.setCancelButtonLabel("Stop");
                CompositeProgressListener compositeProgressListener = new CompositeProgressListener(progressFrame, documents.size());
                List<AnnotatedPluginDocument> failedToFindOriginalLocationList = new ArrayList<AnnotatedPluginDocument>();
                List<AnnotatedPluginDocument> noRecordedLocationList = new ArrayList<AnnotatedPluginDocument>();
                try {
                    for (AnnotatedPluginDocument document : documents) {
                        
                        compositeProgressListener.beginSubtask();
                        Object originalId = document.getFieldValue(ORIGINAL_LOCATION_FIELD);
                        // With no field, the location is built from the folder's own recorded path
                        // plus that folder's name. For a subfolder "B" tagged "R/A", this gives
                        // "R/A/B", which is where B itself originally was.
                        if (originalId == null) {
                            // Try getting the original location from the deleted item's service
                            DatabaseService originalService = document.getDatabase();
                            if (originalService != null && originalService instanceof WritableDatabaseService) {
                                originalId = getOriginalLocation((WritableDatabaseService)originalService);
                                if(originalId != null) {
                                    originalId = originalId + "/" + ((WritableDatabaseService)originalService).getFolderName();
                                }
                            }

                            if (originalId == null) {
                                noRecordedLocationList.add(document);
                                continue;
                            }
                        }
                        // The location is resolved as a unique ID string; a null result means no
                        // service currently has that ID.
                        final GeneiousService originalLocationService = PluginUtilities.getGeneiousService(originalId.toString());
                        if (originalLocationService == null) {
                            failedToFindOriginalLocationList.add(document);
                            continue;
                        }

                        if (!(originalLocationService instanceof WritableDatabaseService)) {
                            // Trips the assertion when assertions are enabled; otherwise the
                            // document is counted as not found.
                            assert false : "Documents original location is not a WritableDatabaseService";
                            failedToFindOriginalLocationList.add(document);
                            continue;
                        }
                        WritableDatabaseService db = (WritableDatabaseService) originalLocationService;
                        db.moveDocument(document, compositeProgressListener);
                        // Remove the original location from the document after it has been moved
                        document.setFieldValue(ORIGINAL_LOCATION_FIELD, null);
                        // Saving persists the cleared field. Because clearing happens only after
                        // moveDocument, a failed move leaves the field in place.
                        document.save();
                    }
                } catch (DatabaseServiceException e) {
                    ErrorReporter.reportError("Failed to restore documents from Deleted Items", e);
                } finally {
                    compositeProgressListener.setComplete();
                }
                // Both kinds of failure can appear in a single dialog, separated by a blank line.
                String message = "";
                if (!failedToFindOriginalLocationList.isEmpty()) {
                    message += "Could not restore " + failedToFindOriginalLocationList.size() + " documents from Deleted Items because the folders they came from cannot be found. " +
                            "The folders may have been deleted or renamed.\n\n";
                }
                if (!noRecordedLocationList.isEmpty()) {
                    message += "Could not restore " + noRecordedLocationList.size() + " documents from Deleted Items because their original location was not recorded. " +
                            "The documents may have been moved to Deleted Items without using the Delete function.";
                }
                if (message.length() > 0) {
                    Dialogs.showMessageDialog(message, "Restore Failed", null, Dialogs.DialogIcon.INFORMATION);
                }
            }
        }.start();
    }

    /**
     * Restores the folder from the deleted items folder
     *
     * @param folderToRestore the folder to restore
     */
    public static void restoreFolderToOriginalLocation(final WritableDatabaseService folderToRestore) {
        // Runs on a new thread. If the recorded location no longer resolves, it offers to rebuild
        // that path. If the target already holds a folder with the same name, it offers to rename
        // before moving, and after the move it clears the location elements.
        new Thread("Move folder to original location") {
            public void run() {
                WritableDatabaseService alternativeFolderToRestore = folderToRestore;
                // A null value means either no element was recorded or reading it failed, because
                // getOriginalLocation swallows read errors.
                String originalId = getOriginalLocation(alternativeFolderToRestore);
                if(originalId == null) {
                    Dialogs.showMessageDialog("Could not restore \"" + alternativeFolderToRestore.getFolderName() + "\" from Deleted Items because its original location was not recorded.");
                    return;
                }

                GeneiousService originalService = PluginUtilities.getGeneiousService(originalId);
                if(originalService == null) {
                    String createFolder = "Create Folder(s)";
                    String answer = Dialogs.showDialog(new Dialogs.DialogOptions(new String[]{createFolder, "Cancel"}, "Original Folder Not Found"), "Could not restore \"" + alternativeFolderToRestore.getFolderName() + "\" from Deleted Items because its original location could not be found. " +
                            "The folder it came from may have been deleted or renamed.\n\nOriginal location: " + originalId.replace("LocalDocuments", "Local"));
                    if (!createFolder.equals(answer)) {
                        return;
                    }
                    // The first segment is resolved as a service ID, and each later segment is a
                    // folder name that is reused or created under the previous one. For example,
                    // "R/A/B" resolves "R", then reuses or creates "A", then "B".
                    String[] foldersToRecreate = originalId.split("/");
                    GeneiousService currentService = PluginUtilities.getGeneiousService(foldersToRecreate[0]);
                    // The cast assumes the first segment resolves to a writable service.
                    WritableDatabaseService currentWritableService = (WritableDatabaseService)currentService;
                    for(int i = 1, n = foldersToRecreate.length; i < n; i++) {
                        String folderToCreate = foldersToRecreate[i];
                        if(currentWritableService.getChildService(folderToCreate) == null) {
                            try {
                                currentWritableService = currentWritableService.createChildFolder(folderToCreate);
                                
                            } catch (DatabaseServiceException e) {
                                ErrorReporter.reportError("Failed to create folder \"" + folderToCreate + "\"", e);
                                return;
                            }
                        }
                        else {
                            currentWritableService = (WritableDatabaseService) currentWritableService.getChildService(folderToCreate);
                        }
                    }
                    // The full ID is resolved again after the folders are rebuilt; if it still
                    // fails, an IllegalStateException ends this thread.
                    originalService = PluginUtilities.getGeneiousService(originalId);
                    if(originalService == null) {
                        throw new IllegalStateException("originalService is still null after creating it");
                    }
                }

                WritableDatabaseService newParent = (WritableDatabaseService)originalService;

                // On a clash, renameToAvoidConflict picks a name free both in the target and in
                // the folder's current parent, which here is Deleted Items.
                if(newParent.getChildService(alternativeFolderToRestore.getFolderName()) != null) {
                    String rename = "Rename Folder";
                    String answer = Dialogs.showDialog(new Dialogs.DialogOptions(new String[]{rename, "Cancel"}, "Folder Already Exists", null, Dialogs.DialogIcon.INFORMATION), "The folder \"" + alternativeFolderToRestore.getFolderName() + "\" already exists in the original location.");
                    if (!rename.equals(answer)) {
                        return;
                    }
                    alternativeFolderToRestore = renameToAvoidConflict(alternativeFolderToRestore, newParent);
                }

                try {
                    // The folder is looked up again by name in its new parent, and the location
                    // elements are removed from it and from all folders below it.
                    alternativeFolderToRestore.moveTo(newParent);
                    WritableDatabaseService movedService = (WritableDatabaseService)newParent.getChildService(alternativeFolderToRestore.getFolderName());
                    clearOriginalLocation(movedService);
                } catch (DatabaseServiceException e) {
                    ErrorReporter.reportError("Failed to move \"" + alternativeFolderToRestore.getFolderName() + "\" to original location", e);
                }
            }
        }.start();
    }

    /**
     * Removes the element from the folder and recursively from every child; unlike
     * recordOriginalLocation, this casts every child without checking.
     */
    private static void clearOriginalLocation(WritableDatabaseService movedService) throws DatabaseServiceException {
        movedService.removeHiddenElement(ORIGINAL_LOCATION_FIELD.getCode());
        for(GeneiousService generiousService : movedService.getChildServices()) {
            clearOriginalLocation((WritableDatabaseService) generiousService);
        }
    }

    /**
     * Gets the original location for a database service from its hidden element
     * @param service the service to get the original location for
     * @return the original location or null if one was not recorded
     */
    private static String getOriginalLocation(WritableDatabaseService service) {
        // Read failures are ignored, so an error looks the same to callers as an unrecorded
        // location.
        Element originalServiceElement = null;
        try {
            originalServiceElement = service.getHiddenElement(ORIGINAL_LOCATION_FIELD.getCode(), ProgressListener.EMPTY);
        } catch (DatabaseServiceException e1) {
            // Ignore
        }
        String originalId = null;
        if(originalServiceElement != null) {
            originalId = originalServiceElement.getText();
        }
        return originalId;
    }

    /**
     *
     * @return the id of the deleted items folder or null if it has not yet been initialized
     */
    public static String getDeletedItemsId() {
        // Returns null until the init thread has published the folder.
        if(deletedItemsFolder == null) {
            return null;
        }
        return deletedItemsFolder.getUniqueID();
    }

}
