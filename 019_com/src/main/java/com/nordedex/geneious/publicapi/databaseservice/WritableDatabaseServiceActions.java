/*
 * Supplies the actions offered for a writable database folder: new, delete, move, rename, export
 * and mark all as read, plus a document generator that is added only when not running from a
 * distribution. setImplemtation registers one instance with
 * WritableDatabaseServiceActionsProvider, and its getActions builds a fresh set of actions bound
 * to the given service. Each action keeps that service in a field and works on it, its parent
 * service or its database root when triggered. Slow work runs away from the calling thread, either
 * in a new Thread or through DelayDialog, and reports back through progress frames and dialogs.
 * Delete, move and rename compute their enabled state in checkEnabled from where the folder sits
 * and what it permits.
 */
package com.nordedex.geneious.publicapi.databaseservice;

import com.nordedex.components.DelayDialog;
import com.nordedex.core.services.ServiceManager;
import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.common.Program;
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
import com.nordedex.geneious.publicapi.utilities.StandardIcons;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.iseek.application.LocalDatabaseExporterImporter;
import com.nordedex.iseek.gui.ServiceTreeComboBox;
import com.nordedex.utilities.Utils;

import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import jebl.util.CompositeProgressListener;

public class WritableDatabaseServiceActions implements WritableDatabaseServiceActionsProvider.Implementation {
    /**
     * Private, so the only instance is the one setImplemtation creates.
     */
    private WritableDatabaseServiceActions() {

    }

    /**
     * Builds new action objects on every call, each bound to the given service, so actions for
     * different folders never share state.
     */
    @Override
    public List<GeneiousAction> getActions(WritableDatabaseService service) {
        List<GeneiousAction> actions = new ArrayList<GeneiousAction>();
        actions.add(new NewFolderAction(service));
        actions.add(new DeleteFolderAction(service));
        actions.add(new MoveFolderAction(service));
        actions.add(new RenameFolderAction(service));
        actions.add(new ExportFolderAction(service));
        actions.add(new MarkContentsUnreadFolderAction(service));
        // The bulk document generator is offered only when the program is not running from a
        // distribution.
        if(!Program.isRunningFromADistribution()) {
            actions.add(new CreateLotsOfDocuments(service));
        }
        return actions;
    }

    /**
     * Must run before the provider can hand out these actions.
     */
    public static void setImplemtation() {
        WritableDatabaseServiceActionsProvider.setImplementation(new WritableDatabaseServiceActions());
    }

    /**
     * Adds numDocs copies of one template document to the folder, each renamed to the template's
     * name plus a 1-based index.
     */
    public static class CreateLotsOfDocuments extends NordedexAction {
        private WritableDatabaseService service;

        public CreateLotsOfDocuments(WritableDatabaseService service) {
            super(new GeneiousActionOptions("Create lots of documents (dev only)").setInPopupMenu(true));
            this.service = service;
        }

        @Override
        public void actionDone(ActionEvent event) {
            Options options = new Options(getClass());
            // Allows 1 to 99999999 documents, defaulting to 100.
            final Options.IntegerOption numDocsOption = options.addIntegerOption("numDocs", "Number of documents", 100, 1, 99999999);
            options.addLabel("If the folder contains a single document it will be duplicated. Otherwise a new document will be created");

            final Options.IntegerOption sequenceLengthOption = options.addIntegerOption("sequenceLength", "Sequence Length", 10, 1, Integer.MAX_VALUE);
            final Options.IntegerOption annotationCountOption = options.addIntegerOption("annotationCount", "Annotation Count", 0, 0, Integer.MAX_VALUE);

            if(Dialogs.showOptionsDialog(options, "Create lots of documents", true)) {
                final int numDocs = numDocsOption.getValue();
                final ProgressFrame progressFrame = new ProgressFrame("Creating lots of documents", "", 1000, true);
                // Splits the frame's progress into numDocs equal subtasks, one per document added.
                final CompositeProgressListener compositeProgressListener = new CompositeProgressListener(progressFrame, numDocs);

                // The empty query is used to fetch the folder's documents so the code can decide
                // between duplicating a single existing document and generating a new one.
                List<AnnotatedPluginDocument> retrieve = service.retrieve("");
                final AnnotatedPluginDocument templateDocument;
                if(retrieve.size() == 1) {
                    templateDocument = DocumentUtilities.duplicateDocument(retrieve.get(0), false);
                }
                else {
                    // The fixed seed 0 makes the random sequence and annotations the same on every
                    // run with the same options.
                    Random random = new Random(0);

                    int sequenceLength = sequenceLengthOption.getValue();
                    StringBuilder builder = new StringBuilder(sequenceLength);
                    char[] letters = new char[] {'A', 'G', 'C', 'T'};
                    // Builds a random nucleotide string, e.g. a length of 10 gives ten letters,
                    // each drawn from A, G, C and T.
                    for(int i = 0; i < sequenceLength; i++) {
                        builder.append(letters[random.nextInt(4)]);
                    }

                    CharSequence sequence = StringUtilities.extract(builder);
                    DefaultNucleotideSequence sequenceDoc = new DefaultNucleotideSequence("Doc", null, sequence, null);

                    int annotationCount = annotationCountOption.getValue();
                    for (int i = 0; i < annotationCount; i++) {
                        // The length falls in 0 to min(10000, sequence length) - 1, so
                        // sequence.length() - length is at least 1 and the next nextInt call
                        // always gets a positive bound. For example, with a sequence length of 10
                        // the length is 0..9 and, when it is 7, the start is 0..2, so the interval
                        // ends at 9 at most.
                        int length = random.nextInt(Math.min(10000, sequence.length()));
                        int start = random.nextInt(sequence.length() - length);
                        sequenceDoc.addSequenceAnnotation(new SequenceAnnotation("Anno " + (i + 1),
                                "TestAnnotation", new SequenceAnnotationInterval[]{new SequenceAnnotationInterval(start, start + length)}));
                    }

                    templateDocument = DocumentUtilities.createAnnotatedPluginDocument(sequenceDoc);
                }

                // The name is captured once so each copy becomes base + " " + index, e.g. "Doc 1",
                // "Doc 2", instead of suffixes piling up on the renamed template.
                final String baseName = templateDocument.getName();
                Runnable task = new Runnable() {
                    public void run() {
                        try {
                            // Cancellation is checked after each subtask starts, so a cancel stops
                            // the loop before the next copy is added.
                            for (int i = 0; i < numDocs; i++) {
                                compositeProgressListener.beginSubtask("Creating document " + (i + 1) + " of " + numDocs);
                                if (compositeProgressListener.isCanceled()) {
                                    break;
                                }
                                // The same template object is renamed and passed to
                                // addDocumentCopy on each pass.
                                templateDocument.setName(baseName + " " + (i + 1));
                                service.addDocumentCopy(templateDocument, compositeProgressListener);
                            }
                        } catch (DatabaseServiceException e) {
                            e.printStackTrace();
                        }
                        progressFrame.setComplete();
                    }
                };
                // Runs the copies on a new thread so the action handler returns without waiting
                // for them.
                new Thread(task).start();
            }

        }
    }

    public static class ExportFolderAction extends NordedexAction {
        private WritableDatabaseService service;

        public ExportFolderAction(WritableDatabaseService service) {
            super(new NordedexActionOptions("Export Folder...",
                    "Export folder and subfolders", null, null,
                    GeneiousActionOptions.MainMenu.Export,
                    true, false, null, false, 0.47));
            this.service = service;
        }

        @Override
        public void actionDone(ActionEvent e) {
            // Returns without exporting when no save file is returned.
            final File file = LocalDatabaseExporterImporter.getGeneiousSaveFile("Export Folder...");
            if (file == null)
                return;
            // Export runs on its own named thread, and any DatabaseServiceException is shown to
            // the user with its user message.
            new Thread("export document folder") {
                public void run() {
                    try {
                        LocalDatabaseExporterImporter.exportFolderDatabase(file, service);
                    } catch (DatabaseServiceException exception) {
                        Dialogs.showMessageDialog(exception.getUserMessage(),
                                "Failed to Export Documents", null, Dialogs.DialogIcon.ERROR);
                    }
                }
            } .start();
        }
    }

    public static class NewFolderAction extends NordedexAction {

        private WritableDatabaseService service;

        public NewFolderAction(WritableDatabaseService service) {
            super(new NordedexActionOptions("New Folder...", "Create a new local folder", StandardIcons.folder.getIcons(), null, GeneiousActionOptions.MainMenu.File, true, false, null, false, 0.41));
            this.service = service;
        }

        @Override
        public void actionDone(ActionEvent e) {
            // A null name means the dialog produced no name, and nothing is created.
            final String name = askUserForNewFolderName(service, null);
            if(name != null) {
                DelayDialog.executeTask("Creating Folder", new Runnable() {
                    public void run() {
                        // The check and the creation both run inside the task, so a name taken
                        // since the dialog was shown gets the "already exists" warning instead of
                        // a create call.
                        if (service.getChildService(name) == null) {
                            try {
                                service.createChildFolder(name);
                            } catch (final DatabaseServiceException e1) {
                                e1.printStackTrace();
                                // Failures are shown by posting the dialog to the Swing event
                                // thread.
                                SwingUtilities.invokeLater(new Runnable() {
                                    public void run() {
                                        Dialogs.showMessageDialog("can't create folder: " + e1.getMessage());
                                    }
                                });
                            }
                        } else {
                            SwingUtilities.invokeLater(new Runnable() {
                                public void run() {
                                    Dialogs.showOkDialogWithDontShowAgain(null, "warn_folder_exists_on_create", "Folder " + name + " already exists", "Folder already exists");
                                }
                            });
                        }
                    }
                });
            }
        }

        /**
         * Proposes a default name that no writable child folder already uses, then returns
         * whatever the text field dialog returns. Only WritableDatabaseService children count
         * toward existing names, and a null child list skips the check entirely.
         */
        public static String askUserForNewFolderName(WritableDatabaseService service, Dialog parent) {
            String initialFolderName = "New Folder";
            List<GeneiousService> existingFolders = service.getChildServices();
            if (existingFolders != null) {
                List<String> currentFolderNames = new ArrayList<String>();
                for (GeneiousService existingFolder : existingFolders) {
                    if(existingFolder instanceof WritableDatabaseService){
                        WritableDatabaseService existingWritableService = (WritableDatabaseService)existingFolder;
                        currentFolderNames.add(existingWritableService.getFolderName());
                    }
                }
                int count = 1;
                // substring(0, 10) keeps "New Folder", so the candidates go "New Folder", "New
                // Folder 1", "New Folder 2" and so on until one is unused.
                while (currentFolderNames.contains(initialFolderName)) {
                    initialFolderName = initialFolderName.substring(0, 10) + " " + count;
                    count++;
                }
            }
            return Dialogs.showTextFieldDialog("New Folder Name:", initialFolderName, "Create New Folder", parent);

        }
    }

    /**
     * Deletes the service's folder through its parent, after confirmation, and is enabled only
     * when the parent permits the removal.
     */
    public static class DeleteFolderAction extends NordedexAction {
        private WritableDatabaseService service;

        public DeleteFolderAction(WritableDatabaseService service) {
            super(new NordedexActionOptions("Delete Folder", "Delete this local folder",
                    null, null, GeneiousActionOptions.MainMenu.File, true, false, null, false, 0.43));
            this.service = service;
            // Sets the enabled state at construction from canDeleteFolder.
            checkEnabled();
        }

        @Override
        public void actionDone(ActionEvent e) {
            deleteFolder(service);
        }

        @Override
        public void checkEnabled() {
            setEnabled(canDeleteFolder(this.service));
        }

        /**
         * Requires a writable parent that accepts removing a child with this folder name; a folder
         * whose parent is not writable, or has no parent, cannot be deleted.
         */
        public static boolean canDeleteFolder(WritableDatabaseService service) {
            WritableDatabaseService parent = getParent(service);
            return parent != null && parent.canRemoveChildFolder(service.getFolderName());
        }

        public static void deleteFolder(final WritableDatabaseService service) {
            // Checked again here because deleteFolder is public static and can be called without
            // the action's enabled state.
            if (!canDeleteFolder(service)) {
                Dialogs.showMessageDialog("Can't delete folder " + service.getFolderName());
                return;
            }
            Dialogs.DialogOptions buttonOptions = new Dialogs.DialogOptions(Dialogs.YES_NO, "Confirm delete?", null, Dialogs.DialogIcon.WARNING);
            // No is the default button, so pressing Enter does not delete.
            buttonOptions.setDefaultButton(Dialogs.NO);
            // Folders whose root unique ID is "SearchResults" skip the confirmation and are
            // treated as if Yes was chosen.
            Object result = (!"SearchResults".equals(service.getRootUniqueId())) ?
                    Dialogs.showDialog(buttonOptions,
                    "Are you sure you want to delete the folder " + service.getFolderName() + "?\n\n" +
                    "<b>All contents of this folder will be lost and cannot be recovered.</b>") : Dialogs.YES;

            if (result == Dialogs.YES) {
                // The runnable needs the DelayDialog that is created only after it, so the dialog
                // is reached through this reference. The null check below covers a failure before
                // the reference has been set.
                final AtomicReference<DelayDialog> delayDialog = new AtomicReference<DelayDialog>(null);

                Runnable runnable = new Runnable() {
                    public void run() {
                        try {
                            getParent(service).removeChildFolder(service.getFolderName());
                        } catch (final DatabaseServiceException e) {
                            if (delayDialog.get() != null) {
                                // On failure the delay dialog is hidden and disposed on the event
                                // thread before the error message is shown.
                                ThreadUtilities.invokeNowOrLater(new Runnable() {
                                    public void run() {
                                        delayDialog.get().setVisible(false);
                                        delayDialog.get().dispose();
                                    }
                                });
                            }

                            Dialogs.showMessageDialog("Can't delete folder: " + e.getMessage());
                        }
                    }
                };

                // Creating the DelayDialog is what starts the removal runnable.
                delayDialog.set(new DelayDialog(GuiUtilities.getMainFrame(), runnable, "Deleting folder " + service.getFolderName(), false));
            }
        }

        /**
         * Returns null when the parent is missing or is not a WritableDatabaseService, because
         * instanceof is false for null.
         */
        private static WritableDatabaseService getParent(WritableDatabaseService service) {
            GeneiousService parent = service.getParentService();
            if (parent instanceof WritableDatabaseService) {
                return (WritableDatabaseService) parent;
            }
            return null;
        }
    }

    /**
     * Moves the folder under another folder of the same database, which the user picks from a tree
     * rooted at the database root.
     */
    public static class MoveFolderAction extends NordedexAction {
        private WritableDatabaseService service;

        public MoveFolderAction(WritableDatabaseService service) {
            super(new NordedexActionOptions("Move Folder...", "Move this folder to another folder",
                    null, null, GeneiousActionOptions.MainMenu.File, true, false, null, false, 0.45));
            this.service = service;
            checkEnabled();
        }

        @Override
        public void actionDone(ActionEvent e) {
            GeneiousService[] services = new GeneiousService[]{((WritableDatabaseService) service).getDatabaseRoot()};
            // Marks a tree node as a valid target only if it is writable and this folder's
            // canMoveTo accepts it.
            ServiceTreeComboBox.BooleanGetter booleanGetter = new ServiceTreeComboBox.BooleanGetter() {
                public boolean isTrue(GeneiousService service) {
                    if (!(service instanceof WritableDatabaseService)) {
                        return false;
                    }
                    // The parameter named service hides the field, so the folder being moved is
                    // reached through MoveFolderAction.this.service.
                    return ((WritableDatabaseService) MoveFolderAction.this.service).canMoveTo((WritableDatabaseService) service);
                }
            };
            ServiceTreeComboBox serviceTreeComboBox = new ServiceTreeComboBox(services, booleanGetter, null, true);

            if (Dialogs.showInputDialog("Select folder to move to:", "Move Folder", null, new JComponent[]{serviceTreeComboBox})) {
                WritableDatabaseService selectedService = (WritableDatabaseService) serviceTreeComboBox.getSelectedService();
                try {
                    // A target that already holds a child with this folder's name is refused
                    // before moveTo is called.
                    if (selectedService.getChildService(service.getFolderName()) != null) {
                        Dialogs.showMessageDialog("Cannot move to folder "+selectedService.getFolderName()+
                        " because it already contains a folder named " + service.getFolderName());
                        return;
                    }
                    service.moveTo(selectedService);
                } catch (DatabaseServiceException e1) {
                    ErrorUtilities.handleException(e1);
                }
            }
        }

        @Override
        public void checkEnabled() {
            // The database root itself cannot be moved, nor can a folder whose properties may not
            // be changed.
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

        @Override
        public void actionDone(ActionEvent e) {
            // Prefills the current name; a null result means the dialog was closed without a name,
            // and nothing happens.
            final String name = (String) JOptionPane.showInputDialog(null, "New folder name:", "Rename Folder", JOptionPane.PLAIN_MESSAGE, null, null, service.getFolderName());

            if(name != null) {
                // isFileNameAllowed yields an error message or null, and an empty name replaces
                // that with its own message.
                String errorString = FileUtilities.isFileNameAllowed(name);
                if (name.equals("")) {
                    errorString = "Folder name cannot be empty";
                }
                if (errorString != null) {
                    Dialogs.showMessageDialog(errorString, "Invalid Name", null, Dialogs.DialogIcon.INFORMATION);
                    return;
                }
                final GeneiousService parent = service.getParentService();
                // Sibling names are compared without regard to case, and the folder itself is
                // among the siblings, so entering its current name also reports that the name
                // exists.
                for (GeneiousService child : parent.getChildServices()) {
                    if (child instanceof WritableDatabaseService) {
                        WritableDatabaseService writableDatabaseService = (WritableDatabaseService) child;
                        if (writableDatabaseService.getFolderName().equalsIgnoreCase(name)) {
                            Dialogs.showMessageDialog("Could not rename folder because the name already exists", "Rename Failed", null, Dialogs.DialogIcon.INFORMATION);
                            return;
                        }
                    }
                }

                try {
                    // The stored name is trimmed, e.g. " Data " becomes "Data".
                    service.renameFolder(name.trim());
                    // Select the renamed folder in the service tree later, looking it up again by its new label
                    Utils.invokeLaterReal(new Runnable() {
                        @Override
                        public void run() {
                            // Scans every child of the parent and keeps the last one whose tree
                            // label equals the trimmed new name.
                            WritableDatabaseService serviceToSelect = null;
                            for (GeneiousService child : parent.getChildServices()) {
                                if(child.getServiceTreeLabel(false,false).equals(name.trim())) {
                                    serviceToSelect = (WritableDatabaseService) child;
                                }
                            }
                            assert(serviceToSelect != null);
                            // The selection is made through the service found by unique ID in
                            // ServiceManager, not through the child object itself.
                            ServiceManager.getServiceView().setSelectedService(ServiceManager.findService(serviceToSelect.getUniqueID()), null);
                        }
                    });
                } catch (DatabaseServiceException ex) {
                    ErrorUtilities.displayExceptionMessage("Failed to rename folder", ex);
                }
            }

        }

        @Override
        public void checkEnabled() {
            // Same rule as moving: not for the database root, and only when folder properties may
            // be changed.
            setEnabled(service.getDatabaseRoot() != service && service.allowChangingFolderProperties());
        }
    }

    /**
     * Despite the class name, it marks the unread documents of the folder as read, in the
     * background, with a stoppable progress frame.
     */
    public static class MarkContentsUnreadFolderAction extends NordedexAction {

        private WritableDatabaseService service;

        public MarkContentsUnreadFolderAction(WritableDatabaseService service) {
            super(new NordedexActionOptions("Mark All as Read", "Mark all documents in this folder and any subfolders as read", null, null, GeneiousActionOptions.MainMenu.NotPresent, true, false, null, false, 0.46));
            this.service = service;
        }

        @Override
        public void actionDone(ActionEvent e) {
            final ProgressFrame progress = new ProgressFrame("Marking documents read", "Marking documents as read...", 0L, false);
            progress.setCancelButtonLabel("Stop");
            // Collecting and marking run on a named background thread so the action handler
            // returns at once.
            new Thread("Marking contents of " + this.service.getFolderName() + " as read") {
                @Override
                public void run() {
                    progress.setMessage("Collecting unread documents");
                    // The frame stays indeterminate while the documents are gathered, because
                    // their count is not known yet.
                    progress.setIndeterminateProgress();

                    List<AnnotatedPluginDocument> unread = getUnreadDocuments();
                    if (unread.size() > 0) {
                        progress.setMessage("Marking " + unread.size() + " documents as read...");
                        String lastFailedName = null;
                        int failCount = 0;

                        // Each unread document gets one equal share of the progress.
                        CompositeProgressListener progressListener = new CompositeProgressListener(progress, unread.size());
                        for (AnnotatedPluginDocument doc : unread) {
                            progressListener.beginSubtask();
                            // A false result from setUnread counts as a failure, and the last
                            // failing name is kept for the message.
                            if (!doc.setUnread(false)) {
                                lastFailedName = doc.getName();
                                failCount++;
                            }
                            // The loop ends early when setComplete returns true.
                            if (progressListener.setComplete()) {
                                break;
                            }
                        }
                        if (failCount > 0) {
                            // One failure names the document, e.g. "Could not mark X as read";
                            // three give "Failed to mark 3 documents as read." under the title
                            // "Some documents".
                            String dialogText = failCount == 1 ? ("Could not mark " + lastFailedName + " as read") : "Failed to mark " + failCount + " documents as read.";
                            Dialogs.showMessageDialog(dialogText, (failCount > 1 ? "Some documents" : "Document could not be marked read"), null, Dialogs.DialogIcon.INFORMATION);
                        }
                    } else {
                        // The frame is completed before the message so it does not stay open
                        // behind the dialog.
                        progress.setComplete();
                        Dialogs.showMessageDialog("No unread documents found in " + service.getFolderName(), "No unread documents", null, Dialogs.DialogIcon.INFORMATION);
                    }
                }
            }.start();
        }

        /**
         * Fetches the service's documents with an empty query and keeps those whose isUnread is
         * true, in the order returned.
         */
        private List<AnnotatedPluginDocument> getUnreadDocuments() {
            List<AnnotatedPluginDocument> unread = new ArrayList<AnnotatedPluginDocument>();
            for (AnnotatedPluginDocument doc : service.retrieve("")) {
                if (doc.isUnread()) {
                    unread.add(doc);
                }
            }
            return unread;
        }
    }
}
