/*
 * Supplies the folder actions for a writable database folder: creating, moving, renaming,
 * colouring, exporting and marking contents read, plus a bulk document generator in non-release
 * builds. setImplemtation registers one instance with WritableDatabaseServiceActionsProvider, and
 * getActions then builds a fresh set of action objects bound to one folder service. Each action
 * keeps that service in a field and does its work in actionDone. Slow work such as export,
 * deletion, colour changes, marking read and bulk creation runs on a new thread or in a delay
 * dialog task, and results are reported through dialogs or progress frames. The move, rename,
 * colour and delete actions set their enabled state from the service in their constructors.
 */
package com.nordedex.geneious.publicapi.databaseservice;

import com.nordedex.components.DelayDialog;
import com.nordedex.core.io.SequenceDocumentConverter;
import com.nordedex.core.services.ServiceManager;
import com.nordedex.geneious.common.BuildType;
import com.nordedex.geneious.common.ErrorReporter;
import com.nordedex.geneious.common.operations.OperationManager;
import com.nordedex.geneious.plugins.NordedexAction;
import com.nordedex.geneious.plugins.NordedexActionOptions;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.ProgressFrame;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.sequence.ByteBackedCharSequence;
import com.nordedex.geneious.publicapi.documents.sequence.DefaultSequenceListDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceBuilder;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultSequenceDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.SequenceTrack;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;
import com.nordedex.iseek.application.FolderExporter;
import com.nordedex.iseek.application.FolderMoveHandler;
import com.nordedex.iseek.application.ISeekFrame;
import com.nordedex.iseek.gui.ServiceTreeComboBox;
import com.nordedex.utilities.ExportRunner;
import com.nordedex.utilities.GeneiousRuntime;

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
 * Holds no state, and the private constructor means instances come only from setImplemtation.
 */
public class WritableDatabaseServiceActions implements WritableDatabaseServiceActionsProvider.Implementation {
    private WritableDatabaseServiceActions() {
    }

    /**
     * Builds a new list on every call, so each returned action is bound to the given service. Menu
     * placement comes from the number in each action's options (0.41 to 0.47), not from the order
     * of the adds.
     */
    public List<GeneiousAction> getActions(WritableDatabaseService service) {
        List<GeneiousAction> result = new ArrayList<GeneiousAction>();
        result.add(new NewFolderAction(service));
        result.add(new MoveFolderAction(service));
        result.add(new RenameFolderAction(service));
        result.add(new SetColorAction(service));
        result.add(new ExportFolderAction(service));
        result.add(new MarkContentsUnreadFolderAction(service));

        // The bulk document generator is offered only when the build is not a release build.
        if(!BuildType.isReleaseBuild()) {
            result.add(new CreateLotsOfDocuments(service));
        }

        return result;
    }

    /**
     * Hands a new instance to WritableDatabaseServiceActionsProvider; this is the only place the
     * private constructor is used.
     */
    public static void setImplemtation() {
        WritableDatabaseServiceActionsProvider.setImplementation(new WritableDatabaseServiceActions());        
    }

    /**
     * Exports the bound folder and its subfolders to a .geneious file chosen by the user, doing
     * the work on a background thread.
     */
    public static class ExportFolderAction extends NordedexAction {
        /**
         * Used both to register the operation and as the progress frame title, so the begin and
         * end calls use the same name.
         */
        private static final String THING_IN_PROGRESS_NAME = "Export Folder";
        private WritableDatabaseService service;

        public ExportFolderAction(WritableDatabaseService service) {
            super(new NordedexActionOptions("Export Folder...",
                    "Export folder and subfolders",
                    null, null, GeneiousActionOptions.MainMenu.Export,
                    true, false, null, false, 0.47));
            this.service = service;
        }

        public void actionDone(ActionEvent event) {
            // The chooser suggests the folder's own name and the .geneious extension; when no file
            // comes back, nothing is exported.
            File file = FolderExporter.chooseExportFile("Export", "Export Folder", service.getFolderName(), ".geneious", "Geneious (*.geneious)");
            if(file != null) {
                Thread thread = new Thread("export document folder") {
                    @Override
                    public void run() {
                        // The operation begins here and ends in the finally block, so it is ended
                        // even when the export throws.
                        OperationManager.beginOperation(THING_IN_PROGRESS_NAME);
                        ProgressFrame progressFrame = new ProgressFrame(THING_IN_PROGRESS_NAME, "", 100, false);
                        try {
                            // ExportRunner receives the chosen file, the progress frame and a
                            // callback that writes into a target directory. The callback returns a
                            // boolean for success, so a DatabaseServiceException becomes a warning
                            // dialog and a false return instead of propagating.
                            ExportRunner.runExport(new ExportRunner.Exporter() {
                                public boolean exportify(File targetDirectory) {
                                    try {
                                        FolderExporter.exportFolder(targetDirectory, service);
                                        return true;
                                    } catch(DatabaseServiceException e) {
                                        ErrorReporter.showError(e, false, "Failed to Export Documents", Dialogs.DialogIcon.WARNING);
                                        return false;
                                    }

                                }
                            }, file, progressFrame);
                        } finally {
                            // Both cleanup calls run whatever the export outcome, closing the
                            // progress display and releasing the operation.
                            progressFrame.setComplete();
                            OperationManager.endOperation(THING_IN_PROGRESS_NAME);
                        }

                    }
                };
                // A new Java thread inherits its creator's priority; setting NORM_PRIORITY fixes
                // the export at normal priority whichever thread started it.
                thread.setPriority(Thread.NORM_PRIORITY);
                thread.start();
            }
        }

    }

    /**
     * Asks for a name, then creates a child folder of the bound service inside a delay dialog
     * task.
     */
    public static class NewFolderAction extends NordedexAction {
        private WritableDatabaseService service;

        public NewFolderAction(WritableDatabaseService service) {
            super(new NordedexActionOptions("New Folder...", "Create a new local folder",
                    StandardIcons.folder.getIcons(), null, GeneiousActionOptions.MainMenu.File,
                    true, false, null, false, 0.41));
            this.service = service;
        }


        public void actionDone(ActionEvent event) {
            // A null name stops here, before any task starts.
            final String folderName = askUserForNewFolderName(service, null);
            if (folderName == null) {
                return;
            }

            DelayDialog.executeTask(null, "Creating Folder", new Runnable() {
                public void run() {
                    // The existing-child check runs inside the task, just before creation. If the
                    // name is already taken, a warning with a don't-show-again key is shown and
                    // nothing is created.
                    if (service.getChildService(folderName) == null) {
                        try {
                            service.createChildFolder(folderName);
                            // Tree and dialog updates are posted with invokeLater so that they run
                            // on the Swing event thread rather than inside the task.
                            SwingUtilities.invokeLater(new Runnable() {
                                public void run() {
                                    ((ISeekFrame) GuiUtilities.getMainFrame()).getServiceTree().expandService(service);
                                }
                            });

                        } catch (DatabaseServiceException e) {
                            e.printStackTrace();
                            SwingUtilities.invokeLater(new Runnable() {
                                public void run() {
                                    Dialogs.showMessageDialog("can't create folder: " + e.getMessage());
                                }
                            });
                        }
                    } else {
                        SwingUtilities.invokeLater(new Runnable() {
                            public void run() {
                                Dialogs.showOkDialogWithDontShowAgain(null,
                                        "warn_folder_exists_on_create",
                                        "Folder "+folderName+" already exists",
                                        "Folder already exists");
                            }
                        });
                    }
                }
            });
        }

        /**
         * Proposes a default name not used by any writable child folder, then lets the user edit
         * it and returns the dialog's result unchanged. Non-writable children are ignored, and a
         * null child list skips the search.
         */
        public static String askUserForNewFolderName(WritableDatabaseService service,Dialog modalParent) {
            String folderNamePrefix = "New Folder";
            int i = 1;
            List<GeneiousService> children = service.getChildServices();
            if (children != null) {
                List<String> childFolderNames = new ArrayList<String>();
                for (GeneiousService child : children) {
                    if (child instanceof WritableDatabaseService) {
                        childFolderNames.add(((WritableDatabaseService) child).getFolderName());
                    }
                }

                // substring(0, 10) keeps exactly "New Folder", so each new number replaces the old
                // suffix instead of appending to it. For example, with "New Folder" and "New
                // Folder 1" both taken, the loop tries "New Folder 1", then "New Folder 2", and
                // stops there.
                while (childFolderNames.contains(folderNamePrefix)) {
                    folderNamePrefix = folderNamePrefix.substring(0, 10) + " " + i;
                    i++;
                }
            }
            // modalParent is passed straight to the dialog; NewFolderAction passes null.
            String newFolderName = Dialogs.showTextFieldDialog("New Folder Name:", folderNamePrefix, "Create New Folder",modalParent);

            return newFolderName;
        }
    }

    /**
     * Deletes the bound folder through its parent after asking for confirmation; the static
     * helpers work without an action instance.
     */
    public static class DeleteFolderAction extends NordedexAction {
        private WritableDatabaseService service;

        public DeleteFolderAction(WritableDatabaseService service) {
            super(new NordedexActionOptions("Delete Folder",
                    "Delete this local folder", null, null, GeneiousActionOptions.MainMenu.File,
                    true, false, null, false, getMenuPosition()));

            this.service = service;
            // The enabled state is set from canDeleteFolder once, at construction, and changes
            // only when checkEnabled is called again.
            checkEnabled();
        }

        public void actionDone(ActionEvent event) {
            deleteFolder(service);
        }

        public void checkEnabled()
        {
            setEnabled(canDeleteFolder(service));
        }

        /**
         * True only when the parent is itself a writable folder and that parent allows removing a
         * child with this name. A folder with no parent, or with a non-writable parent, gives
         * false.
         */
        public static boolean canDeleteFolder(WritableDatabaseService service)
        {
            WritableDatabaseService parent = getParent(service);
            return parent != null && parent.canRemoveChildFolder(service.getFolderName());
        }

        public static void deleteFolder(WritableDatabaseService service)
        {
            // Checked again here because the static method can be called without going through the
            // enabled state.
            if(!canDeleteFolder(service)) {
                Dialogs.showMessageDialog("Can't delete folder " + service.getFolderName());
                return;
            }

            Dialogs.DialogOptions options = new Dialogs.DialogOptions(Dialogs.YES_NO, "Confirm delete?", null, Dialogs.DialogIcon.WARNING);
            // NO is made the default button, so the non-destructive answer is preselected.
            options.setDefaultButton(Dialogs.NO);
            // Folders whose root id is "SearchResults" are deleted without asking; every other
            // folder needs a YES answer.
            if("SearchResults".equals(service.getRootUniqueId()) || Dialogs.showDialog(options, "Are you sure you want to delete the folder " +  service.getFolderName() + "?\n\n" +
                    "<b>All contents of this folder will be lost and cannot be recovered.</b>") == Dialogs.YES) {
                Thread thread = new Thread("Delete Folder") {
                    @Override
                    public void run() {
                        // The frame is indeterminate from the start. It is also passed to
                        // removeChildFolder as the progress listener and is completed in finally,
                        // even when removal fails.
                        ProgressFrame progressFrame = new ProgressFrame("Delete Folder", "Deleting Folder", 1000,
                                true, GuiUtilities.getMainFrame());
                        progressFrame.setIndeterminateProgress();
                        try {
                            // getParent is called again on this thread; canDeleteFolder found it
                            // non-null before the thread started.
                            getParent(service).removeChildFolder(service.getFolderName(), progressFrame);
                        } catch (DatabaseServiceException e) {
                            Dialogs.showMessageDialog("Can't delete folder: " + e.getMessage());
                        } finally {
                            progressFrame.setComplete();
                        }
                    }
                };
                thread.setPriority(Thread.NORM_PRIORITY);
                thread.start();
            }
        }

        /**
         * Gives null for a missing or non-writable parent, which canDeleteFolder treats as not
         * deletable.
         */
        private static WritableDatabaseService getParent(WritableDatabaseService service)
        {
            GeneiousService parent = service.getParentService();
            if(parent instanceof WritableDatabaseService) {
                return (WritableDatabaseService)parent;
            }
            return null;
        }

        /**
         * Static so the constructor can pass it into the super call, where Java does not allow
         * instance methods to be used.
         */
        public static double getMenuPosition()
        {
            return 0.43;
        }
    }

    /**
     * Lets the user pick a new parent from the folder tree of this service's database and moves
     * the folder there.
     */
    public static class MoveFolderAction extends NordedexAction {
        private WritableDatabaseService service;

        public MoveFolderAction(WritableDatabaseService service) {
            super(new NordedexActionOptions("Move Folder...",
                    "Move this folder to another folder", null, null, GeneiousActionOptions.MainMenu.File,
                    true, false, null, false, 0.45));
            this.service = service;
            checkEnabled();
        }


        public void actionDone(ActionEvent event) {
            // Only writable folders that the service reports it can move to are offered in the
            // tree.
            ServiceTreeComboBox.ServiceFilter filter = new ServiceTreeComboBox.ServiceFilter() {
                public boolean isTrue(GeneiousService object) {
                    if (!(object instanceof WritableDatabaseService)) {
                        return false;
                    }

                    WritableDatabaseService check = (WritableDatabaseService) object;
                    return service.canMoveTo(check);
                }
            };
            // The tree is rooted at this database's root, so only folders of the same database can
            // be chosen.
            ServiceTreeComboBox combo = new ServiceTreeComboBox(new GeneiousService[]{service.getDatabaseRoot()}, filter, null, true);
            boolean accepted = Dialogs.showInputDialog("Select folder to move to:", "Move Folder", null, new JComponent[]{combo});
            if (accepted) {
                // The cast relies on the filter having admitted only writable folders.
                WritableDatabaseService newParent = (WritableDatabaseService) combo.getSelectedService();
                try {
                    // check if the folder already exists
                    if (newParent.getChildService(service.getFolderName()) != null) {
                        Dialogs.showMessageDialog("Cannot move to folder " + newParent.getFolderName() + " because it already contains a folder named " + service.getFolderName());
                        return;
                    }

                    // The previous parent's id is read before moveTo changes the folder's
                    // position, so it is still available for FolderMoveHandler.
                    String oldParentId = service.getParentService().getUniqueID();
                    service.moveTo(newParent);
                    // The handler is told only when the destination is the folder it currently
                    // handles. The moved folder is looked up again by name under the new parent
                    // and passed along with the old parent's id.
                    if(newParent.getUniqueID().equals(FolderMoveHandler.getHandledFolderId())){
                        FolderMoveHandler.folderMoved(newParent.getChildService(service.getFolderName()), oldParentId);
                    }

                } catch (DatabaseServiceException e) {
                    ErrorReporter.reportError("Failed to move folder", e);
                }
            }
        }

        /**
         * Disabled for the database root and for folders whose properties may not be changed; this
         * is evaluated in the constructor.
         */
        public void checkEnabled() {
            setEnabled(service.getDatabaseRoot() != service && service.allowChangingFolderProperties());
        }
    }


    /**
     * Renames the bound folder after checking the name and its siblings, then selects the renamed
     * folder in a later task.
     */
    public static class RenameFolderAction extends NordedexAction {
        private WritableDatabaseService service;

        public RenameFolderAction(WritableDatabaseService service) {
            super(new NordedexActionOptions("Rename Folder...",
                    "Rename this local folder", null, null, GeneiousActionOptions.MainMenu.File,
                    true, false, null, false, 0.44));
            this.service = service;
            checkEnabled();
        }


        public void actionDone(ActionEvent event) {
            // JOptionPane.showInputDialog returns null when the user cancels, which ends the
            // action.
            String name = (String) JOptionPane.showInputDialog(
                    GuiUtilities.getMainFrame(),
                    "New folder name:",
                    "Rename Folder",
                    JOptionPane.PLAIN_MESSAGE,
                    null,
                    null,
                    service.getFolderName());
            if (name == null) {
                return;
            }
            // Both checks feed one error string. An empty name replaces any message from
            // isFileNameAllowed, and any non-null error stops the rename.
            String error = FileUtilities.isFileNameAllowed(name);
            if (name.equals("")) {
                error = "Folder name cannot be empty";
            }
            if (error != null) {
                Dialogs.showMessageDialog(error, "Invalid Name", null, Dialogs.DialogIcon.INFORMATION);
                return;
            }


            // This local variable shadows the field and holds the parent; this.service still
            // refers to the folder being renamed.
            final GeneiousService service = this.service.getParentService();
            List<GeneiousService> children = service.getChildServices();
            for (GeneiousService child : children) {
                // Sibling names are compared ignoring case, so "Data" clashes with an existing
                // "data".
                if (child instanceof WritableDatabaseService && ((WritableDatabaseService) child).getFolderName().equalsIgnoreCase(name)) {
                    Dialogs.showMessageDialog("Could not rename folder because the name already exists", "Rename Failed", null, Dialogs.DialogIcon.INFORMATION);
                    return;
                }
            }

            try {
                // Surrounding spaces are removed before renaming; the checks above saw the text
                // exactly as typed.
                final String trimmedName = name.trim();
                this.service.renameFolder(trimmedName);

                // Selection is deferred with runLater. The renamed folder is then found among the
                // parent's children by matching the trimmed name against either its tree label or
                // its name; if several match, the last one wins.
                GeneiousRuntime.runLater(new Runnable() {
                    public void run() {
                        WritableDatabaseService newService = null;

                        for (GeneiousService child : service.getChildServices()) {
                            if (trimmedName.equals(child.getServiceTreeLabel(false, false)) || trimmedName.equals(child.getName())) {
                                newService = (WritableDatabaseService) child;
                            }
                        }
                        assert newService != null;
                        // The matched folder is looked up again by unique id through
                        // ServiceManager before it is selected.
                        ServiceManager.getInstance().setSelectedService(ServiceManager.getServiceById(newService.getUniqueID()), null, false);
                    }
                });
            } catch (DatabaseServiceException e) {
                ErrorReporter.reportError("Failed to rename folder", e);
            }

        }

        public void checkEnabled() {
            setEnabled(service.getDatabaseRoot() != service && service.allowChangingFolderProperties());
        }
    }

    /**
     * Lets the user pick a colour for the bound folder, or clear it.
     */
    public static class SetColorAction extends NordedexAction {
        private WritableDatabaseService service;

        public SetColorAction(WritableDatabaseService service) {
            super(new NordedexActionOptions("Set Folder Color...",
                    "Change the color for this folder", IconUtilities.getIcons("colorPalette_16.png"), null,
                    GeneiousActionOptions.MainMenu.File, true, false, null, true, 0.441));
            this.service = service;
            checkEnabled();
        }

        public void actionDone(ActionEvent event) {
            // The colour chooser starts from the folder's current colour; a null result leaves the
            // colour unchanged.
            final Color color = GuiUtilities.getUserSelectedColor(service.getColor(false), null, "Choose Color", true);
            if(color != null) {
                // setColor runs on its own thread, so actionDone returns without waiting for the
                // store.
                new Thread("setColor on database") {
                    @Override
                    public void run() {
                        // GuiUtilities.CLEAR is compared by identity and passed on as null instead
                        // of as a colour.
                        service.setColor(color == GuiUtilities.CLEAR ? null : color);
                    }
                }.start();
            }
        }

        public void checkEnabled() {
            // Enabled in all cases, unlike the rename and move actions, so a database root can be
            // coloured too.
            setEnabled(true);
        }
    }

    /**
     * Clears the unread flag on the unread documents that the folder's retrieve returns, on a
     * background thread with a stoppable progress frame.
     */
    public static class MarkContentsUnreadFolderAction extends NordedexAction {
        private WritableDatabaseService service;

        public MarkContentsUnreadFolderAction(WritableDatabaseService service) {
            super(new NordedexActionOptions("Mark All as Read", "Mark all documents " +
                    "in this folder and any subfolders as read", null, null, GeneiousActionOptions.MainMenu.NotPresent,
                    true, false, null, false, 0.46));
            this.service = service;
        }

        public void actionDone(ActionEvent event) {
            // The frame starts with a total of 0, and the composite listener created later divides
            // it among the documents. The Stop button ends the loop after the current document,
            // and documents already changed stay read.
            final ProgressFrame progressFrame = new ProgressFrame("Marking documents read", "Marking documents as read...", 0, false);
            progressFrame.setCancelButtonLabel("Stop");
            Thread action = new Thread("Marking contents of "+service.getFolderName()+" as read") {
                public void run() {
                    progressFrame.setMessage("Collecting unread documents");
                    progressFrame.setIndeterminateProgress();
                    // Collection runs first under indeterminate progress, because the document
                    // count is not known until retrieval finishes.
                    List<AnnotatedPluginDocument> allDocs = getUnreadDocuments();

                    if(allDocs.size() > 0) {
                        progressFrame.setMessage("Marking " + allDocs.size() + " documents as read...");
                        String nameOfOneFailed = null;
                        int failCount = 0;
                        // Progress is split into one equal subtask per unread document.
                        CompositeProgressListener compositeProgressListener = new CompositeProgressListener(progressFrame, allDocs.size());
                        for(AnnotatedPluginDocument doc : allDocs) {
                            compositeProgressListener.beginSubtask();
                            // setUnread reports failure with false. Only the last failed name and
                            // the count are kept, which is enough to name a single failure or
                            // count several.
                            if(!doc.setUnread(false)) {
                                nameOfOneFailed = doc.getName();
                                failCount += 1;
                            }
                            // A true result from setComplete ends the loop early and leaves the
                            // remaining documents unread.
                            if(compositeProgressListener.setComplete()) {
                                break;
                            }
                        }
                        // For example, a single failure on document X reads "Could not mark X as
                        // read", while three failures read "Failed to mark 3 documents as read."
                        if(failCount > 0) {
                            String message;
                            if(failCount == 1) {
                                message = "Could not mark " + nameOfOneFailed + " as read";
                            } else {
                                message = "Failed to mark " + failCount + " documents as read.";
                            }

                            Dialogs.showMessageDialog(message, failCount > 1 ? "Some documents" : "Document could not be marked read", null, Dialogs.DialogIcon.INFORMATION);
                        }
                    } else {
                        // With nothing to mark, the frame is completed here before the message
                        // appears.
                        progressFrame.setComplete();
                        Dialogs.showMessageDialog("No unread documents found in " + service.getFolderName(), "No unread documents", null, Dialogs.DialogIcon.INFORMATION);
                    }
                }
            };
            action.setPriority(Thread.NORM_PRIORITY);
            action.start();
        }

        /**
         * Fetches documents with retrieve("") and keeps, in retrieval order, those whose isUnread
         * is true.
         */
        private List<AnnotatedPluginDocument> getUnreadDocuments() {
            List<AnnotatedPluginDocument> allDocs = service.retrieve("");
            List<AnnotatedPluginDocument> unreadDocs = new ArrayList<AnnotatedPluginDocument>();
            for(AnnotatedPluginDocument doc : allDocs) {
                if(doc.isUnread()) {
                    unreadDocs.add(doc);
                }
            }
            return unreadDocs;
        }


    
    }

    /**
     * Development-only action that fills the folder with many generated or duplicated documents.
     */
    public static class CreateLotsOfDocuments extends NordedexAction {
        private WritableDatabaseService service;

        public CreateLotsOfDocuments(WritableDatabaseService service) {
            // Built from plain GeneiousActionOptions with only a name, and placed in the popup
            // menu through setInPopupMenu(true).
            super(new GeneiousActionOptions("Create lots of documents (dev only)").setInPopupMenu(true));
            this.service = service;
        }

        @Override
        public void actionDone(ActionEvent e) {
            // The options are keyed by this class, and each integer option's range enforces a
            // lower bound of 1 or 0.
            Options options = new Options(this.getClass());
            final Options.IntegerOption numDocsOption = options.addIntegerOption("numDocs", "Number of documents", 100, 1, 99999999);
            options.addLabel("If the folder contains a single document it will be duplicated. Otherwise a new document will be created");
            Options.IntegerOption sequenceLength = options.addIntegerOption("sequenceLength", "Sequence Length", 10, 1, Integer.MAX_VALUE);
            Options.IntegerOption annotationCount = options.addIntegerOption("annotationCount", "Annotation Count", 0, 0, Integer.MAX_VALUE);
            Options.IntegerOption numSeqsOption = options.addIntegerOption("numSeqs", "Number of sequences in sequence list", 1, 1, 99999999);
            Options.IntegerOption numTracksOption = options.addIntegerOption("numberOfTracks", "Number of tracks", 0, 0, 99999999);
            Options.IntegerOption numAnnosPerTrackOption = options.addIntegerOption("annotationsPerTrack", "Annotations per track", 100, 0, 99999999);

            // A false result from the options dialog ends the action before anything is built.
            boolean doIt = Dialogs.showOptionsDialog(options, "Create lots of documents", true);
            if(!doIt) {
                return;
            }
            final int numDocs = numDocsOption.getValue();
            // The frame's 1000 units are split into numDocs subtasks, and each addDocumentCopy
            // call receives the listener for its own subtask.
            final ProgressFrame progressFrame = new ProgressFrame("Creating lots of documents", "", 1000L, true);
            final CompositeProgressListener listener = new CompositeProgressListener(progressFrame, numDocs);

            final AnnotatedPluginDocument document;
            List<AnnotatedPluginDocument> documents = service.retrieve("");
            // When the folder holds exactly one document, a duplicate of it is the template. With
            // zero documents, or two or more, a new sequence is generated instead.
            if(documents.size() == 1) {
                document = DocumentUtilities.duplicateDocument(documents.get(0), false);
            } else {
                // Seed 0 makes the bases and annotation positions the same on every run with the
                // same option values.
                Random r = new Random(0);
                int seqLength = sequenceLength.getValue();
                byte[] sequenceBytes = new byte[seqLength];

                char[] bases = {'A', 'G', 'C', 'T'};
                for(int i=0; i < seqLength; i++) {
                    // Each byte is one of A, G, C or T, picked uniformly.
                    sequenceBytes[i] = (byte)bases[r.nextInt(4)];
                }

                CharSequence charSequence = new ByteBackedCharSequence(sequenceBytes);
                // The byte-backed text is converted to a compact char sequence before the
                // nucleotide sequence is built on it.
                charSequence = SequenceBuilder.createCompactCharSequence(charSequence);
                DefaultNucleotideSequence seq = new DefaultNucleotideSequence("Doc", null, charSequence, null);

                for(int i=0; i < annotationCount.getValue(); i++) {
                    // The length is below min(10000, sequence length), and the start keeps start +
                    // length below the sequence length. For example, with a sequence length of 10
                    // and an annotation length of 3, the start falls in 0 to 6, so the interval
                    // ends at 9 at most.
                    int anoLength = r.nextInt(Math.min(10000, charSequence.length()));
                    int anoStart = r.nextInt(charSequence.length() - anoLength);
                    SequenceAnnotation annotation = new SequenceAnnotation("Anno " + (i + 1), "TestAnnotation",
                            new SequenceAnnotationInterval(anoStart, anoStart + anoLength));
                    seq.addSequenceAnnotation(annotation);
                }

                // Each track gets its own list of annotations, placed by the same rule and with no
                // direction, and is then added to the sequence's track manager.
                for(int t = 0; t < numTracksOption.getValue(); t++) {
                    SequenceTrack track = new SequenceTrack("track " + (t+1));
                    List<SequenceAnnotation> anotations = new ArrayList<SequenceAnnotation>();
                    for(int i=0; i < numAnnosPerTrackOption.getValue(); i++) {
                        int anoLength = r.nextInt(Math.min(10000, charSequence.length()));
                        int anoStart = r.nextInt(charSequence.length() - anoLength);
                        SequenceAnnotation annotation = new SequenceAnnotation("Anno " + (i + 1), "TestAnnotation",
                                new SequenceAnnotationInterval(anoStart, anoStart + anoLength,
                                        SequenceAnnotationInterval.Direction.none));

                        // Heatmap Value is the start minus half the sequence length, so it is
                        // negative in the first half. For example, length 1000 and start 200 give
                        // -300.
                        annotation.addQualifier("Heatmap Value", "" + (anoStart - charSequence.length() / 2));
                        annotation.addQualifier("All Positive Value", "" + (charSequence.length()-anoStart)/(charSequence.length()/50) + 50);
                        annotation.addQualifier("All Negative Value", "-" + (charSequence.length()-anoStart)/(charSequence.length()/50)+50);
                        annotation.addQualifier("Evenness", anoStart % 2 == 0 ? "Even" : "Odd");

                        anotations.add(annotation);
                    }
                    track.setAnnotations(anotations);
                    seq.getTrackManager(false).addTrack(track);
                }

                int numSeqs = numSeqsOption.getValue();
                // With more than one sequence, the generated one comes first, followed by copies
                // named "Doc 1", "Doc 2" and so on, all wrapped into a sequence list document. A
                // single sequence becomes the document directly.
                if(numSeqs > 1) {
                    List<NucleotideSequenceDocument> sequences = new ArrayList<NucleotideSequenceDocument>();
                    sequences.add(seq);
                    for(int i = 1; i < numSeqs; i++) {
                        DefaultSequenceDocument copy = seq.createCopy();
                        copy.setName("Doc " + i);
                        // Each copy is converted and cast to a nucleotide sequence document, the
                        // element type the list document is built from.
                        sequences.add((NucleotideSequenceDocument) SequenceDocumentConverter.convertDocument(copy));
                    }
                    document = DocumentUtilities.createAnnotatedPluginDocument(DefaultSequenceListDocument.forNucleotideSequences(sequences));
                } else {
                    document = DocumentUtilities.createAnnotatedPluginDocument(seq);
                }
            }

            // The base name is read once, so the renaming below yields "name 1", "name 2" and so
            // on instead of stacking suffixes such as "name 1 2".
            final String docName = document.getName();


            Runnable r = new Runnable() {
                public void run() {
                    // The same template is renamed and added as a copy each time. The loop stops
                    // on cancel, which is checked just after each subtask begins, or on the first
                    // DatabaseServiceException.
                    for(int i=0; i < numDocs; i++) {
                        listener.beginSubtask( "Creating document " + (i+1) + " of " + numDocs);
                        if(listener.isCanceled()) {
                            break;
                        }
                        document.setName(docName + " " + (i+1));
                        try {
                            service.addDocumentCopy(document, listener);
                        } catch (DatabaseServiceException e1) {
                            e1.printStackTrace();
                            break;
                        }
                    }
                    // The frame is completed however the loop ends.
                    progressFrame.setComplete();
                }
            };
            Thread thread = new Thread(r);
            // 5 is the value of Thread.NORM_PRIORITY.
            thread.setPriority(5);
            thread.start();
        }
    }
}
