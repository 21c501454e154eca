/*
 * Runs a local Deleted Items folder that works as a recycle bin for documents and folders. The
 * folder service is built lazily under the local database and cached in a shared volatile field.
 * initialize clears that cache and, on a background thread, rebuilds it and warns when many
 * documents have built up. Deleting moves items into the folder and records where they came from:
 * a document field on documents, and a hidden element on each folder. Restoring reads that record
 * back to move items home, and erasing removes everything for good; restore and erase each start
 * their own thread and show a progress frame.
 */
package com.nordedex.iseek.application;

import com.nordedex.components.DelayDialog;
import com.nordedex.core.services.FolderNames;
import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.common.logging.ActivityLog;
import com.nordedex.geneious.common.privateapi.ClipboardAccess;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.ProgressFrame;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceListener;
import com.nordedex.geneious.publicapi.databaseservice.Query;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.plugin.ServiceUtilities;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.utilities.Utils;

import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.prefs.Preferences;

import javax.swing.KeyStroke;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

import org.jdom.Element;

public class DeletedItemsManager {
  public static final String DELETE_ACTION_NAME = "deleteDocumentOrFolder";
  public static final String ERASE_ACTION_NAME = "deleteDocumentOrFolderPermanently";
  public static final String RESTORE_ACTION_NAME = "restoreFromDeletedItems";
  /**
   * Mac builds show "Put Back from Deleted Items"; other platforms show "Restore from Deleted
   * Items".
   */
  public static final String RESTORE_LABEL =
          "" + (SystemUtilities.isMac() ? "Put Back" : "Restore") + " from " + "Deleted Items";
  /**
   * Shift+Delete triggers permanent erase, placed in the File menu at position 0.48;
   * confirmMoveToDeletedItems quotes this shortcut in its dialog text.
   */
  public static final GeneiousActionOptions ERASE_ACTION_OPTIONS = new GeneiousActionOptions("Erase Document/Folder Permanently...")
          .setShortcutKey(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, InputEvent.SHIFT_MASK))
          .setMainMenuLocation(GeneiousActionOptions.MainMenu.File, 0.48);

  /**
   * Makes sure only one initialize thread runs at a time; that thread sets it back to false in its
   * finally block, so a later initialize can run again.
   */
  static AtomicBoolean initializing = new AtomicBoolean(false);
  /**
   * Cached Deleted Items folder, shared across threads, hence volatile. Null means it has not been
   * built yet or was reset by initialize.
   */
  static volatile WritableDatabaseService deletedItemsService = null;

  /**
   * Preference holding the document count that must be exceeded before the large-trash warning
   * shows again; when absent, WARNING_THRESHOLD is used.
   */
  private static final String NEXT_WARNING_COUNT_KEY = "nextTrashDocumentCountWarning";
  private static final int WARNING_THRESHOLD = 5000;

  private static Preferences getPreferences() {
    return Preferences.userNodeForPackage(DeletedItemsManager.class);
  }

  private DeletedItemsManager() {
  }

  /**
   * Builds the cache on first use and returns it afterwards. It does not wait for the local
   * database, so it returns null while that database is unavailable, shutting down, or when folder
   * creation fails.
   */
  private static WritableDatabaseService getDeletedItemsService() {
    if (deletedItemsService == null) {
      WritableDatabaseService
              service = getAvailableLocalService(false);
      if (service == null) {
        return null;
      }
      // An existing child named Deleted Items is reused, so the folder is only created on the
      // first run against a database.
      WritableDatabaseService child = service.getChildService("Deleted Items");
      if (child == null) {
        try {
          child = service.createChildFolder("Deleted Items");
        } catch (DatabaseServiceException exception) {
          exception.printStackTrace();
          // The error dialog is skipped while the database is shutting down, since creation
          // failing then is expected.
          if (!service.hasShutdownOrStartedShuttingDown()) {
            ErrorUtilities.displayExceptionMessage("Failed to create Deleted Items folder. Try restarting " + Geneious.getName() + ".", exception);
          }
          return null;
        }
      }
      deletedItemsService = child;
      deletedItemsService.setAllowChangingFolderProperties(false);
      // The erase-all popup action is registered through invokeNowOrLater so the UI change happens
      // on the UI thread even when this runs on the initialize thread.
      ThreadUtilities.invokeNowOrLater(() -> deletedItemsService.addAdditionalAction(new GeneiousAction("Erase All Deleted Items...", "Erase all documents and folders in the " + "Deleted Items") {
        @Override
        public void actionPerformed(ActionEvent e) {
          DeletedItemsManager.eraseAllDeletedItems();
        }
      }.setInPopupMenu(true)));
      // Any document moved in from another folder, not only through moveDocumentsToDeletedItems,
      // gets its source folder id saved, so restoreDocuments can later send it back.
      deletedItemsService.addDatabaseServiceListener(new DatabaseServiceListener() {
        @Override
        public void documentMoved(AnnotatedPluginDocument apd, DatabaseService moveFrom) {
          if (moveFrom != null) {
            apd.setFieldValue(DocumentField.DELETED_DOCUMENT_ORIGINAL_LOCATION_FIELD, moveFrom.getUniqueID());
            apd.save();
          }
        }
      });
    }
    return deletedItemsService;
  }

  /**
   * Does nothing in headless mode or while another initialize is still running; otherwise returns
   * at once and does the work on a new thread.
   */
  public static void initialize() {
    if (Geneious.isHeadless()) {
      return;
    }
    if (!initializing.compareAndSet(false, true)) {
      return;
    }
    // Clearing the cache forces getDeletedItemsService to rebuild against the current local
    // database.
    deletedItemsService = null;
    new Thread("Initialize DocumentAndFolderTracker (DeletedItemsManager") {

      @Override
      public void run() {
        try {
          // Passing true blocks, polling every 50 ms, until the local database stops being
          // UNAVAILABLE or starts shutting down.
          if (getAvailableLocalService(true) == null) {
            return;
          }

          WritableDatabaseService deletedItems = getDeletedItemsService();
          if (deletedItems == null) {
            return;
          }
          ServiceUtilities.waitForGeneiousServiceInitializationToComplete();
          int numDeletedDocuments = deletedItems.getDocumentCount(true);
          Preferences prefs = getPreferences();
          // With no stored value the warning appears above 5000 documents. If the user closes it
          // at 6200 documents, 11200 is stored and the next warning waits until the count passes
          // that.
          if (numDeletedDocuments > prefs.getInt(NEXT_WARNING_COUNT_KEY, WARNING_THRESHOLD)) {
            final String eraseAllButtonText = "Erase All Deleted Items";
            String choice = (String) Dialogs.showDialogWithDontShowAgain(
                    new Dialogs.DialogOptions(new String[]{"Close", eraseAllButtonText}, "Many Deleted Items", null,
                            Dialogs.DialogIcon.INFORMATION),
                    "Deleted Items now contains " + StringUtilities.commaFormat(numDeletedDocuments) + " documents which are using up hard drive space and may impact performance of "
                    + Geneious.getName() + ". Erasing Deleted Items periodically is recommended.", "largeTrashWarning",
                    "Don't show this again");
            // Choosing erase leaves the threshold alone; eraseAllDeletedItems removes the stored
            // key only after a successful erase, which resets it to 5000.
            if (eraseAllButtonText.equals(choice)) {
              eraseAllDeletedItems();
            } else {
              prefs.putInt(NEXT_WARNING_COUNT_KEY, numDeletedDocuments + WARNING_THRESHOLD);
            }
          }
        } finally {
          initializing.set(false);
        }
      }

    }.start();
  }


  /**
   * @param wait - If true will wait for the local service to become available before returning if false it will give up if local service is unavailable.
   * @return The local service, or null if it is not available.
   */
  private static WritableDatabaseService getAvailableLocalService(boolean wait) {
    // Returns null straight away when there is no local database. While it reports UNAVAILABLE,
    // this either gives up (wait false) or sleeps 50 ms and checks again, stopping with null once
    // shutdown begins.
    WritableDatabaseService localService = ClipboardAccess.getLocalDatabase();
    if (localService == null) {
      return null;
    }
    while (localService.getStatus(false) == GeneiousService.ServiceStatus.UNAVAILABLE) {
      if (localService.hasShutdownOrStartedShuttingDown()) {
        return null;
      }
      if (!wait) {
        return null;
      }
      ThreadUtilities.sleep(50);
    }
    return localService;

  }

  /**
   * Replaces the cached folder directly, bypassing the lazy creation and the listener and action
   * setup in getDeletedItemsService.
   */
  static void setDeletedItemsService(WritableDatabaseService newService) {
    deletedItemsService = newService;
  }


  /**
   * Returns true if the database of the first document is within the Deleted Items folder, or if Deleted Items
   * is unavailable or does not share a database with the first document. Only the first document is checked.
   *
   * @param documents the documents to check
   * @return false if the list is empty, otherwise as described above
   * @throws DatabaseServiceException if there is a problem with the database service
   */
  public static boolean isInDeletedItems(List<AnnotatedPluginDocument> documents) throws DatabaseServiceException {
    if (documents.size() == 0) {
      return false;
    }
    // A missing Deleted Items folder, or a first document that lives in another database, both
    // count as true here.
    if (getDeletedItemsService() == null) {
      return true;
    }
    if (!getDeletedItemsService().containsDocumentAnywhereWithinDatabase(documents.get(0).getURN())) {
      return true;
    }
    return isWithinDeletedItems(documents.get(0).getDatabase());
  }


  /**
   * True means the folder may not be moved into Deleted Items: no trash folder exists, the folder
   * is already inside it, or the move is not supported.
   */
  public static boolean cannotMoveToDeletedItems(GeneiousService service) {
    WritableDatabaseService deletedItemsService = getDeletedItemsService();
    if (deletedItemsService == null) {
      return true; // The delete option wont work in this case.
    }
    if (isWithinDeletedItems(service)) {
      return true;
    }
    if (service instanceof WritableDatabaseService) {
      WritableDatabaseService toDelete = (WritableDatabaseService) service;
      // With no same-named folder in the trash, the service's own canMoveTo decides. When a name
      // clash exists, the move is refused unless both share a database root.
      if (deletedItemsService.getChildService(toDelete.getFolderName()) == null) {
        return !toDelete.canMoveTo(deletedItemsService);
      } else {
        return toDelete.getDatabaseRoot() != deletedItemsService.getDatabaseRoot();
      }
    }
    // Only non-writable services reach this point; with assertions disabled they are reported as
    // not movable.
    assert (false) : "Calling delete for non-WritableDatabaseService";
    return true;
  }

  /**
   * Walks up the parent chain recursively. Any ancestor equal to the Deleted Items folder gives
   * true; reaching a root with no parent gives false.
   */
  public static boolean isWithinDeletedItems(GeneiousService service) {
    if (service == getDeletedItemsService()) {
      return true;
    } else {
      GeneiousService parent = service.getParentService();
      if (parent == null) {
        return false;
      }
      return isWithinDeletedItems(parent);
    }
  }

  /**
   * Plurals are formed by appending "s": 3 and "document" give "These documents", 1 gives "This
   * document". Returns true only when the dialog answer is the Delete button, including an answer
   * remembered from an earlier "Don't show" choice.
   */
  public static boolean confirmMoveToDeletedItems(int numObjects, String objectDescription) {
    String deleteButtonLabel = "Delete";
    // The text must be built after ERASE_ACTION_OPTIONS is set up, since it embeds that action's
    // shortcut.
    String dialogText = "<html><b>" + (numObjects > 1 ? ("These " + objectDescription + "s") :
            ("This " + objectDescription)) + " will be moved to " + "Deleted Items" +
        ".</b><br><br>" + "Deleted " + objectDescription + "s can be " +
            "recovered from the " + "Deleted Items" + " folder in the " + "Sources panel to the left" +
        ".<br>" + "To delete " + objectDescription + "s permanently, use the \"Erase\" actions in the File menu or press " +
            GuiUtilities.getStringForKeyStroke(ERASE_ACTION_OPTIONS.getShortcut()) + ".";
    return deleteButtonLabel.equals(Dialogs.showDialogWithRememberMyPreference(
            new Dialogs.DialogOptions(new String[]{deleteButtonLabel, "Cancel"}, "Move to " + "Deleted Items", null,
                Dialogs.DialogIcon.INFORMATION), dialogText,
            "move" + objectDescription + "ToDeletedItems", "Don't show this message again"
    ));
  }

  /**
   * Must run off the event dispatch thread because it blocks on database moves. Each document gets
   * an equal share of the progress frame.
   */
  public static void moveDocumentsToDeletedItems(List<AnnotatedPluginDocument> documents) {
    Utils.assertIsNotDispatchThread();
    if (documents.size() == 0) {
      return;
    }
    ProgressFrame progressFrame = new ProgressFrame("Deleting Documents", "Deleting " + documents.size() + " documents", GuiUtilities.getMainFrame());
    try {
      progressFrame.setCancelButtonLabel("Stop");
      CompositeProgressListener progress = new CompositeProgressListener(progressFrame, documents.size());
      for (AnnotatedPluginDocument document : documents) {
        // Stopping leaves the documents already moved in Deleted Items; only the rest stay put.
        if (progress.isCanceled()) {
          return;
        }
        progress.beginSubtask();
        DatabaseService service = document.getDatabase();
        if (service != null) {
          // The source folder id is saved on the document before the move, so it is stored even if
          // the move later fails or is stopped.
          document.setFieldValue(DocumentField.DELETED_DOCUMENT_ORIGINAL_LOCATION_FIELD, service.getUniqueID());
          document.save();
        }
        // Fetched for each document, so a missing trash folder throws here and the catch below
        // shows one error dialog, ending the loop.
        WritableDatabaseService trash = getDeletedItemsService();
        if (trash == null) {
          throw new DatabaseServiceException("Local Database not initialized.", false);
        }
        trash.moveDocument(document, progress);
      }
    } catch (DatabaseServiceException exception) {
      ErrorUtilities.displayExceptionMessage("Failed to move document to Deleted Items", exception);
    } finally {
      progressFrame.setComplete();
    }
  }

  /**
   * Moves each folder into Deleted Items in order, giving it a name that is unique there. When
   * setProgress returns true, the remaining folders are skipped.
   */
  public static void deleteFolders(List<WritableDatabaseService> folders) {
    DelayDialog.executeTask(null, "Deleting Folder"+(folders.size() > 1 ? "s" : ""), progress -> {
        // Names chosen earlier in this batch, so two folders both named "Data" get different names
        // even before the first has reached Deleted Items.
        Set<String> usedNames = new HashSet<String>();
        Map<WritableDatabaseService, String> toRename = new HashMap<WritableDatabaseService, String>();
        for (int i = 0; i < folders.size(); i++) {
          if (progress.setProgress(i, folders.size())) {
            return null;
          }
          WritableDatabaseService folder = folders.get(i);
          WritableDatabaseService deletedItems = getDeletedItemsService();
          if (deletedItems == null) {
            ActivityLog.warning("Couldn't delete: the Local Database was null");
            return null;
          }

          // FolderNames.getUniqueFolderName picks the name, taking into account what already
          // exists in Deleted Items and the names in usedNames.
          String newName = FolderNames.getUniqueFolderName(folder, deletedItems, usedNames);
          if(!folder.getFolderName().equals(newName)) {
            toRename.put(folder, newName);
          }
          usedNames.add(newName);
          // toRename only has an entry when the name changed, so null is passed when the folder
          // keeps its own name and no rename happens.
          moveFolderToDeletedItems(folder, toRename.get(folder));
        }
        return null;
    }, folders.size() > 1);
  }

  /**
   * Renames the folder if needed, moves it into Deleted Items, then tags it and every subfolder
   * with where it came from. Database errors are shown in a dialog, not thrown.
   */
  private static void moveFolderToDeletedItems(WritableDatabaseService folderToDelete, String newName) {
    if (folderToDelete.getParentService() == null) {
      return; // A folder with no parent is already deleted.
    }
    if (cannotMoveToDeletedItems(folderToDelete)) {
      throw new IllegalStateException("This folder cannot be moved to Deleted Items service=" + folderToDelete.getUniqueID());
    }
    WritableDatabaseService originalService = folderToDelete;
    try {
      GeneiousService parent = originalService.getParentService();
      if (parent == null) {
        ActivityLog.info("folder to delete has no parent. Probably already deleted " + originalService.getName());
        return;
      }
      // After renaming, the old service object is replaced by polling the parent every 100 ms
      // until a child under the new name appears; later steps use that fresh handle.
      if (newName != null && !newName.equals(originalService.getFolderName())) {
        originalService.renameFolder(newName);
        do {
          originalService = ((WritableDatabaseService) parent).getChildService(newName);
          ThreadUtilities.sleep(100);
        } while (originalService == null);
      }
      // The parent's unique id is read before the move, because after the move the folder's parent
      // is Deleted Items.
      String originalLocation = parent.getUniqueID();
      WritableDatabaseService deletedItems = getDeletedItemsService();
      if (deletedItems == null) {
        ActivityLog.warning("Couldn't delete: the Local Database was null");
        return;
      }
      originalService.moveTo(deletedItems);
      // The folder is found again under Deleted Items by name, since the hidden element must be
      // written on the service in its new place.
      WritableDatabaseService renamedFolder = deletedItems.getChildService(originalService.getFolderName());
      if (renamedFolder == null) {
        return;
      }
      storeOriginalLocation(renamedFolder, originalLocation);
    } catch (DatabaseServiceException exception) {
      ErrorUtilities.displayExceptionMessage("Failed to move folder to Deleted Items", exception);
    }
  }

  private static WritableDatabaseService renameToUniqueNameIn(WritableDatabaseService newFolder,
                                                              WritableDatabaseService parent) {
    return renameToUniqueName(newFolder, parent, null);
  }

  /**
   * Renames newFolder to a name unique within parent (also avoiding usedNames when given) and
   * returns a fresh handle, found by polling its current parent every 100 ms. If renaming fails,
   * an error dialog shows and the old handle is returned.
   */
  private static WritableDatabaseService renameToUniqueName(WritableDatabaseService newFolder,
                                                            WritableDatabaseService parent, Set<String> usedNames) {
    Utils.assertIsNotDispatchThread();

    String uniqueName = FolderNames.getUniqueFolderName(newFolder, parent, usedNames);

    // Despite its name, this is the folder's current parent, where the renamed child will appear.
    WritableDatabaseService grandParent = (WritableDatabaseService) newFolder.getParentService();
    try {
      newFolder.renameFolder(uniqueName);
      do {
        newFolder = grandParent.getChildService(uniqueName);
        ThreadUtilities.sleep(100);
      } while (newFolder == null);
    } catch (DatabaseServiceException exception) {
      ErrorUtilities.displayExceptionMessage("Failed to rename folder to \"" + uniqueName + "\"", exception);
      exception.printStackTrace();
    }

    return newFolder;
  }


  /**
   * Writes originalLocation as a hidden element on newService, then recurses into each writable
   * subfolder with the path extended by newService's folder name. For a folder A from parent P
   * with subfolder B, A stores "P" and B stores "P/A".
   */
  public static void storeOriginalLocation(WritableDatabaseService newService, String originalLocation) throws DatabaseServiceException {
    Element e = new Element(DocumentField.DELETED_DOCUMENT_ORIGINAL_LOCATION_FIELD.getCode());
    e.addContent(originalLocation);
    newService.addHiddenElement(DocumentField.DELETED_DOCUMENT_ORIGINAL_LOCATION_FIELD.getCode(), e, ProgressListener.EMPTY);
    for (GeneiousService toStore : newService.getChildServices()) {
      if (toStore instanceof WritableDatabaseService) {
        storeOriginalLocation((WritableDatabaseService) toStore, originalLocation + "/" + newService.getFolderName());
      }
    }
  }


  /**
   * Does nothing when there is no Deleted Items folder or the local database is hidden from the
   * service tree. Otherwise a new thread asks for confirmation and then erases all documents and
   * subfolders.
   */
  public static void eraseAllDeletedItems() {
    final WritableDatabaseService deletedItems = getDeletedItemsService();
    if (deletedItems == null || !isDeletedItemsShownInTree()) {
      return;
    }
    Thread deleteThread = new Thread("Erase all deleted items") {
      @Override
      public void run() {
        String titleText = "<html><b>Are you sure you want to erase all documents in Deleted Items?</b>" +
                "<br><br>The documents cannot be recovered once erased.</html>";
        String options[] = new String[]{"Erase All", "Cancel"};
        String answer = (String) Dialogs.showDialog(
                new Dialogs.DialogOptions(options, "Confirm Erase", null, Dialogs.DialogIcon.WARNING),
                titleText);
        // Any answer other than "Erase All", including closing the dialog, cancels.
        if (!options[0].equals(answer)) {
          return;
        }
        ProgressFrame progressFrame = new ProgressFrame("Erase All Deleted Items", "Erasing deleted items",
                GuiUtilities.getMainFrame());
        progressFrame.setCancelButtonLabel("Stop");

        // Retrieving the documents gets the first 10% of the progress bar and erasing gets the
        // remaining 90%.
        CompositeProgressListener compositeProgress = new CompositeProgressListener(progressFrame, 0.1, 0.9);
        try {
          compositeProgress.beginSubtask();
          compositeProgress.setIndeterminateProgress();
          // Copied into a new list so the loop below works on a fixed snapshot while documents are
          // being removed.
          List<AnnotatedPluginDocument> allDocuments = new ArrayList<AnnotatedPluginDocument>(deletedItems.retrieve(Query
                  .Factory.createBrowseQuery(), compositeProgress));
          List<GeneiousService> childServices = deletedItems.getChildServices();
          if (allDocuments.isEmpty() && childServices.isEmpty()) {
            return;
          }

          // Each document gets an equal share of progress; each child folder is weighted by its document count,
          // with a minimum of 0.1.
          double[] progressValues = new double[allDocuments.size() + childServices.size()];
          // For example, 3 loose documents and subfolders holding 20 and 0 documents give weights
          // 1, 1, 1, 20 and 0.1, so an empty folder still gets a small share.
          Arrays.fill(progressValues, 0, allDocuments.size(), 1);
          int i = allDocuments.size();
          for (GeneiousService child : childServices) {
            int count = ((WritableDatabaseService) child).getDocumentCount(true);
            progressValues[i++] = Math.max(0.1, count);
          }


          compositeProgress.beginSubtask("Erasing");
          CompositeProgressListener eraseProgress = new CompositeProgressListener(compositeProgress, progressValues);
          for (AnnotatedPluginDocument document : allDocuments) {
            if (eraseProgress.isCanceled()) {
              return;
            }
            eraseProgress.beginSubtask();
            deletedItems.removeDocument(document, eraseProgress);
          }

          for (GeneiousService child : childServices) {
            eraseProgress.beginSubtask();
            if (eraseProgress.isCanceled()) {
              return;
            }
            deletedItems.removeChildFolder(((WritableDatabaseService) child).getFolderName(), eraseProgress);
          }
          // Reached only after every document and folder was removed, so the warning threshold
          // goes back to its 5000 default; stopping early or an exception keeps the old value.
          getPreferences().remove(NEXT_WARNING_COUNT_KEY);
        } catch (DatabaseServiceException exception) {
          ErrorUtilities.displayExceptionMessage("Failed to erase all deleted items", exception);
        } finally {
          progressFrame.setComplete();
        }
      }
    };
    deleteThread.start();
  }

  /**
   * Moves each document back to the folder it was deleted from, on a new thread. Documents whose
   * source is unknown or missing are collected and reported in one dialog at the end.
   */
  public static void restoreDocuments(final List<AnnotatedPluginDocument> documents) {
    new Thread("Move to original location") {
      @Override
      public void run() {
        ProgressFrame progressFrame = new ProgressFrame("Restore Deleted Items", "Restoring deleted items",
                GuiUtilities.getMainFrame());
        progressFrame.setCancelButtonLabel("Stop");
        CompositeProgressListener progressListener = new CompositeProgressListener(progressFrame, documents.size());

        List<AnnotatedPluginDocument> noOriginalLocation = new ArrayList<AnnotatedPluginDocument>();
        List<AnnotatedPluginDocument> noOriginalFolder = new ArrayList<AnnotatedPluginDocument>();
        try {
          for (AnnotatedPluginDocument document : documents) {
            progressListener.beginSubtask();
            Object originalLocationObject = document.getFieldValue(DocumentField.DELETED_DOCUMENT_ORIGINAL_LOCATION_FIELD);
            // A document without its own field is assumed to sit inside a deleted folder, so its
            // location is that folder's stored location plus the folder name, e.g. "P" and "A"
            // give "P/A".
            if (originalLocationObject == null) {
              DatabaseService service = document.getDatabase();
              if (service != null) {
                if (service instanceof WritableDatabaseService) {
                  originalLocationObject = getOriginalLocation(((WritableDatabaseService) service));
                  if (originalLocationObject != null) {
                    originalLocationObject = originalLocationObject + "/" + ((WritableDatabaseService) service).getFolderName();
                  }
                }
              }
              if (originalLocationObject == null) {
                noOriginalLocation.add(document);
                continue;
              }
            }
            // The stored value is a service unique id or slash path, resolved back to a live
            // service; a deleted or renamed source folder gives null.
            GeneiousService originalService = PluginUtilities.getGeneiousService(originalLocationObject.toString());
            if (originalService == null) {
              noOriginalFolder.add(document);
              continue;
            }
            if (originalService instanceof WritableDatabaseService) {
              ((WritableDatabaseService) originalService).moveDocument(document, progressListener);
              // The field is cleared after a successful move so the document no longer carries a
              // deleted-from location.
              document.setFieldValue(DocumentField.DELETED_DOCUMENT_ORIGINAL_LOCATION_FIELD, null);
              document.save();
            } else {
              assert (false) : "Documents original location is not a WritableDatabaseService";
              noOriginalFolder.add(document);
            }
          }
        } catch (DatabaseServiceException exception) {
          ErrorUtilities.displayExceptionMessage("Failed to restore documents from " + "Deleted Items", exception);
        } finally {
          progressFrame.setComplete();
        }

        // Built after the progress frame closes, so both kinds of failure appear together in one
        // message.
        String message = "";
        if (!noOriginalFolder.isEmpty()) {
          message += "Could not restore " + noOriginalFolder.size() + " documents from " + "Deleted Items" +
              " because the folders they came from cannot be found. The folders may have been deleted or renamed.\n\n";
        }

        if (!noOriginalLocation.isEmpty()) {
          message += "Could not restore " + noOriginalLocation.size() + " documents from " + "Deleted Items" +
              " because their original location was not recorded. " + "The documents may have been moved to " +
              "Deleted Items" + " without using the Delete function.";
        }
        if (message.length() > 0) {
          Dialogs.showMessageDialog(message, "Restore Failed", null, Dialogs.DialogIcon.INFORMATION);
        }
      }
    }.

            start();
  }

  /**
   * Moves a deleted folder back to its recorded location on a new thread. It offers to recreate
   * missing parent folders and to rename the folder if the name is already taken there.
   */
  public static void restoreFolder(WritableDatabaseService folder) {
    new Thread("Move folder to original location") {
      @Override
      public void run() {

        WritableDatabaseService restoreFolder = folder;
        // Null means the folder carries no hidden location element, or reading it failed.
        String originalLocation = getOriginalLocation(restoreFolder);
        if (originalLocation == null) {
          Dialogs.showMessageDialog("" + "Could not restore \"" + folder.getFolderName() + "\" from " + "Deleted Items" + " because its original location was not " + "recorded. You can restore the data instead by dragging it out of " + "Deleted Items" + ".");
          return;
        }
        GeneiousService originalService = PluginUtilities.getGeneiousService(originalLocation);
        if (originalService == null) {
          String option = "Create Folder(s)";
          String answer = (String) Dialogs.showDialog(new Dialogs.DialogOptions(
                  new String[]{option, "Cancel"},
                  "Original Folder Not Found"),
                  "" + "Could not restore \"" + folder.getFolderName() + "\" from " + "Deleted Items" + " because its original location could not be found. The folder it " + "came from may have been deleted or renamed.\n\nOriginal location: " + originalLocation.replace("LocalDocuments", "Local")
          );
          if (!option.equals(answer)) {
            return;
          }
          // Each path segment after the first is a folder name: for "LocalDocuments/A/B", A is
          // created under the root if missing, then B under A, reusing any folder that already
          // exists.
          String[] folders = originalLocation.split("/");
          WritableDatabaseService service = (WritableDatabaseService) PluginUtilities.getGeneiousService(folders[0]); // LocalDocuments
          for (int i = 1, foldersLength = folders.length; i < foldersLength; i++) {
            String folderName = folders[i];
            if (service.getChildService(folderName) == null) {
              try {
                service = service.createChildFolder(folderName);
              } catch (DatabaseServiceException exception) {
                ErrorUtilities.displayExceptionMessage("Failed to create folder \"" + folderName + "\"", exception);
                return;
              }
            } else {
              service = service.getChildService(folderName);
            }
          }
          // Looked up again by the full path now that every segment exists, so the restore
          // continues as if the location had been found.
          originalService = PluginUtilities.getGeneiousService(originalLocation);
          if (originalService == null) {
            throw new IllegalStateException("originalService is still null after creating it");
          }
        }
        WritableDatabaseService serviceToRestore = (WritableDatabaseService) originalService;

        // Moving into a parent that already holds a folder of the same name needs the user's
        // consent to rename first.
        if (serviceToRestore.getChildService(restoreFolder.getFolderName()) != null) {
          String option = "Rename Folder";
          String answer = (String) Dialogs.showDialog(new Dialogs.DialogOptions(
                  new String[]{option, "Cancel"},
                  "Folder Already Exists", null, Dialogs.DialogIcon.INFORMATION),
                  "The folder \"" + restoreFolder.getFolderName() + "\" already exists in the original location."
          );
          if (!option.equals(answer)) {
            return;
          }

          restoreFolder = renameToUniqueNameIn(restoreFolder, serviceToRestore);
        }


        try {
          restoreFolder.moveTo(serviceToRestore);
          // The restored folder is fetched by name under its new parent, so the location elements
          // are cleared on its new position, including all subfolders.
          WritableDatabaseService restoredFolder = serviceToRestore.getChildService(restoreFolder.getFolderName());
          clearOriginalLocation(restoredFolder);
        } catch (DatabaseServiceException exception) {
          ErrorUtilities.displayExceptionMessage("Failed to move \"" + restoreFolder.getFolderName() + "\" to original location", exception);
        }
      }
    }.

            start();
  }

  /**
   * Removes the hidden location element from this folder and every nested folder, depth first.
   */
  private static void clearOriginalLocation(WritableDatabaseService fromFolder) throws DatabaseServiceException {
    fromFolder.removeHiddenElement(DocumentField.DELETED_DOCUMENT_ORIGINAL_LOCATION_FIELD.getCode());
    for (GeneiousService child : fromFolder.getChildServices()) {
      clearOriginalLocation((WritableDatabaseService) child);
    }
  }

  /**
   * Reads the hidden location element written by storeOriginalLocation. A database error is
   * ignored and treated like a missing element, giving null.
   */
  private static String getOriginalLocation(WritableDatabaseService fromFolder) {
    Element hiddenElement = null;
    try {
      hiddenElement = fromFolder.getHiddenElement(DocumentField.DELETED_DOCUMENT_ORIGINAL_LOCATION_FIELD.getCode(), ProgressListener.EMPTY);
    } catch (DatabaseServiceException ignore) { // Return null later
    }
    if (hiddenElement != null) {
      return hiddenElement.getText();
    }
    return null;
  }

  /**
   * @return the unique id of the Deleted Items folder, or null if it has not been set up yet
   */
  public static String getDeletedItemsId() {
    // Reads the cached field without triggering lazy creation, copying it once so a concurrent
    // reset cannot make it null between the check and the call.
    WritableDatabaseService service = deletedItemsService;
    return service == null ? null : service.getUniqueID();
  }

  public static String getDeletedItemsPath() {
    return "LocalDocuments/Deleted Items";
  }


  /**
   * True only when a local database exists and is set to show in the service tree;
   * eraseAllDeletedItems refuses to run otherwise.
   */
  public static boolean isDeletedItemsShownInTree() {
    WritableDatabaseService service = ClipboardAccess.getLocalDatabase();
    return service != null && service.showInServiceTree();
  }
}
