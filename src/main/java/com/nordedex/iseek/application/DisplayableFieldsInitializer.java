package com.nordedex.iseek.application;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;

import java.util.List;

/**
 * The Deleted Items folder as the folder tree and the standard actions use it: deleting folders
 * into it, restoring them from it, and the related actions. The work is done by
 * {@link DeletedItemsManager}.
 */
public class DisplayableFieldsInitializer {
    /**
     * Label of the action that moves something in Deleted Items back to where it came from.
     */
    public static final String restoreLabel = DeletedItemsManager.RESTORE_LABEL;
    /**
     * Name of the standard action restoring from Deleted Items.
     */
    public static final String restoreFromDeletedItemsName = DeletedItemsManager.RESTORE_LABEL;
    /**
     * Action options of the standard action erasing documents and folders permanently.
     */
    public static final GeneiousActionOptions deletePermanentlyOptions = DeletedItemsManager.ERASE_ACTION_OPTIONS;

    private DisplayableFieldsInitializer() {
    }

    /**
     * Finds (or creates) the Deleted Items folder of the local database in the background.
     */
    public static void initialize() {
        DeletedItemsManager.initialize();
    }

    /**
     * @return true if the service is a folder inside Deleted Items, which can be put back
     */
    public static boolean canRestore(GeneiousService service) {
        GeneiousService parent = service.getParentService();
        return parent != null && DeletedItemsManager.isWithinDeletedItems(parent);
    }

    /**
     * Moves a folder in Deleted Items back to its original location, in the background.
     */
    public static void restoreFolder(WritableDatabaseService folder) {
        DeletedItemsManager.restoreFolder(folder);
    }

    /**
     * @return true if the folder can't be moved to Deleted Items (it is already in there, or in
     *         another database), so deleting it removes it directly
     */
    public static boolean isAllowedWithoutWarning(WritableDatabaseService service) {
        return DeletedItemsManager.cannotMoveToDeletedItems(service);
    }

    /**
     * Tells the user that the objects will be moved to Deleted Items.
     *
     * @param objectDescription e.g. "folder"
     * @return true if the user goes ahead
     */
    public static boolean confirmBulkDelete(int numberOfObjects, String objectDescription) {
        return DeletedItemsManager.confirmMoveToDeletedItems(numberOfObjects, objectDescription);
    }

    /**
     * Moves the folders to Deleted Items.
     */
    public static void showNotDeletableWarning(List<WritableDatabaseService> folders) {
        DeletedItemsManager.deleteFolders(folders);
    }

    /**
     * Records, on a folder just moved into Deleted Items (and on its subfolders), where it came
     * from, so it can be restored there.
     *
     * @param movedFrom the unique id of the folder it was moved out of
     */
    public static void recordMovedFrom(WritableDatabaseService folder, String movedFrom) throws DatabaseServiceException {
        DeletedItemsManager.storeOriginalLocation(folder, movedFrom);
    }
}
