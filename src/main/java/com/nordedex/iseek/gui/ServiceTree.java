/*
 * Shows the mounted services as a tree whose DefaultMutableTreeNode rows each hold a
 * ServiceWrapper, and lets the user select, drag, drop, paste and delete folders in it. Drags that
 * start here carry the selected top-level folders as a ServiceListTransferable, while drops arrive
 * through the DropTargetListener methods, which sort documents, files and folders into transfer,
 * import, move or copy. Several methods first resolve a "primary" selected service through
 * getSelectedService, which also remembers the last service selected on its own. ServiceRenderer
 * turns each node into an HTML label and outlines the current drop target. Repaints can be
 * throttled to one per second by a counter that callers raise and lower in matched pairs.
 */
package com.nordedex.iseek.gui;

import com.nordedex.components.DelayDialog;
import com.nordedex.core.documents.DocumentImporter;
import com.nordedex.core.documents.DocumentListSelection;
import com.nordedex.core.documents.DocumentTransferHandler;
import com.nordedex.core.documents.FolderCopier;
import com.nordedex.core.services.ServiceWrapper;
import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.common.logging.ApplicationLog;
import com.nordedex.geneious.common.privateapi.ClipboardMonitor;
import com.nordedex.geneious.common.privateapi.DeletedItems;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GDefaultTreeCellRenderer;
import com.nordedex.geneious.publicapi.components.ProgressFrame;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseServiceActions;
import com.nordedex.geneious.publicapi.laf.UI;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.geneious.publicapi.utilities.CallSoon;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.iseek.application.DisplayableFieldsInitializer;
import com.nordedex.iseek.doctable.PasteAction;
import com.nordedex.iseek.doctable.PasteAliasAction;
import com.nordedex.iseek.plugin.fileimport.DropImportHandler;
import com.nordedex.utilities.TransferableUtilities;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.SystemColor;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.TransferHandler;
import javax.swing.border.Border;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import org.virion.jam.util.SimpleListener;

/**
 * A JTree that displays the currently mounted GeneiousServices.
 */
public class ServiceTree extends JTree implements DocumentImporter, DropTargetListener {
    /**
     * Serves document checks and imports for the tree's TransferHandler, and is also handed to the
     * paste actions built in the constructor.
     */
    private final DocumentTransferHandler documentTransferHandler = new DocumentTransferHandler();

    /**
     * Registered with ClipboardMonitor in the constructor; each clipboard change refreshes the
     * enabled state of the two special paste actions.
     */
    private final SimpleListener clipboardListener;

    /**
     * Single renderer for every row; besides drawing labels it records which node dragChanged
     * wants outlined as the drop target.
     */
    private ServiceRenderer renderer;

    /** Services whose labels are drawn in bold (see {@link #setBold}). */
    private final Set<GeneiousService> boldServices = Collections.newSetFromMap(new WeakHashMap<GeneiousService, Boolean>());

    /**
     * The order matters: the renderer must exist before the row height is measured from it, and
     * the delete, restore and paste actions (instance fields initialised before this body runs)
     * must exist before they are put in the action map.
     */
    public ServiceTree() {
        renderer = new ServiceRenderer();
        // Leaves get the closed-folder icon so a folder without children looks like a collapsed
        // folder; a service that supplies its own icons still replaces it during rendering.
        renderer.setLeafIcon(renderer.getClosedIcon());
        setCellRenderer(renderer);
        setBackground(UI.General.getPanelLightColor());

        // The row height is measured from sample HTML text so that all rows have the same height.
        renderer.setText("<html>Dummy text to determine row height</html>");
        // Only the height is used; the width includes the extra 5 pixels
        // ServiceRenderer.getPreferredSize adds on Java 9 or later.
        Dimension size = renderer.getPreferredSize();

        setRootVisible(false);
        setRowHeight(size.height);
        // Swing only uses large-model mode when the row height is fixed and positive, which the
        // line above just arranged.
        setLargeModel(true);
        // Without registering, the tooltip text the renderer sets on each row would never be
        // shown.
        ToolTipManager.sharedInstance().registerComponent(this);

        setDragEnabled(true);
        setTransferHandler(new TransferHandler("folder"){
            @Override
            public int getSourceActions(JComponent c) {
                return TransferHandler.COPY_OR_MOVE;
            }

            @Override
            public void exportAsDrag(JComponent comp, InputEvent e, int action) {
                // Counts only top-level selected folders, so selecting A, a child of A and C gives
                // 2 and the drag image reads "2 folders". With one or none, the primary service's
                // 24-pixel icon is used if a service is selected.
                int dragCount = getSelectedWritableDatabaseServices(true).size();
                if(dragCount > 1) {
                    setDragImage(DocumentTransferHandler.getDragImage(dragCount + " folders", null, getFont()));
                } else {
                    ServiceWrapper selectedService = getSelectedService();
                    if(selectedService != null) {
                        setDragImage(DocumentTransferHandler.getDragImage(null, selectedService.getIcons().getIcon24(), getFont()));
                    }
                }
                super.exportAsDrag(comp, e, action);
            }

            @Override
            protected Transferable createTransferable(JComponent c) {
                // Returns null, so no drag starts, when nothing is selected, the primary is not
                // writable, the primary or any selected folder has no parent, or any selected
                // folder's database root is a different object from the primary's.
                ServiceWrapper selectedService = getSelectedService();
                if(selectedService == null) {
                    return null;
                }
                GeneiousService geneiousService = selectedService.getService();
                if(geneiousService instanceof WritableDatabaseService) {
                    WritableDatabaseService writableDatabaseService = (WritableDatabaseService)geneiousService;
                    List<WritableDatabaseService> selectedServices = getSelectedWritableDatabaseServices(true);
                    for (WritableDatabaseService service : selectedServices) {
                        if (service.getParentService() == null) {
                            return null;
                        }
                        if(service.getDatabaseRoot() != writableDatabaseService.getDatabaseRoot()) {
                            return null;
                        }
                    }
                    GeneiousService parentService = writableDatabaseService.getParentService();
                    if(parentService == null) {
                        return null;
                    }
                    return new ServiceListTransferable(selectedServices);
                }
                return null;
            }

            @Override
            public boolean importData(JComponent comp, Transferable t) {
                // Dropped data is normally delivered to this class's drop method (see the
                // DropTarget created below), so this mainly serves paste actions.
                return documentTransferHandler.importData(comp, t);
            }

            @Override
            public boolean canImport(JComponent comp, DataFlavor[] transferFlavors) {
                // The target is the selected service, not the row under the mouse, so pastes go
                // into the primary selection and only when it is writable.
                if(documentTransferHandler.canImport(comp, transferFlavors)) {
                    ServiceWrapper selectedService = getSelectedService();
                    return selectedService != null && selectedService.getService() instanceof WritableDatabaseService;
                }
                return false;
            }
        });

        // Removes the Shift+Delete binding the tree inherits from its parent input map; a null
        // parent means there is nothing inherited to remove.
        InputMap inputMap = getInputMap(WHEN_FOCUSED);
        inputMap = inputMap.getParent();
        if(inputMap != null) {
            inputMap.remove(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, InputEvent.SHIFT_DOWN_MASK));
        }
        ActionMap actionMap = getActionMap();
        // Binds the action names that keystrokes look up; "delete" and "deleteDocumentOrFolder"
        // both lead to the same non-permanent delete.
        actionMap.put("delete", deleteAction);
        actionMap.put("deleteDocumentOrFolder", deleteAction);
        actionMap.put("deleteDocumentOrFolderPermanently", deletePermanentlyAction);
        actionMap.put("restoreFromDeletedItems", restoreAction);
        actionMap.put("paste-from-clipboard", TransferHandler.getPasteAction());
        // Both special paste actions write through the shared documentTransferHandler into this
        // tree's selected folder.
        final PasteAction.PasteWithoutAnnotationsAction pasteWithoutAnnotationsAction = new PasteAction.PasteWithoutAnnotationsAction(documentTransferHandler, this, TransferHandler.getPasteAction());
        final PasteAction.PasteReverseComplementAction pasteReverseComplementAction = new PasteAction.PasteReverseComplementAction(documentTransferHandler, this);
        actionMap.put("paste-as-alias", new PasteAliasAction(documentTransferHandler, this));
        actionMap.put("paste-without-annotations",
                pasteWithoutAnnotationsAction);
        actionMap.put("paste-reverse-complement",
                pasteReverseComplementAction);

        clipboardListener = new SimpleListener() {
            @Override
            public void objectChanged() {
                ClipboardMonitor.updatePasteActions(pasteWithoutAnnotationsAction,
                                pasteReverseComplementAction, true);
            }
        };

        // Runs the listener once by hand so the paste actions start out matching whatever is
        // already on the clipboard, before any change is reported.
        clipboardListener.objectChanged();
        ClipboardMonitor.addClipboardListener(clipboardListener);

        // Recomputes the three action states from the primary selection on every selection change.
        // Restore is enabled only when delete is, so canRestore is never asked about a missing or
        // non-writable selection.
        TreeSelectionListener toggleDeleteAction = new TreeSelectionListener() {
            @Override
            public void valueChanged(TreeSelectionEvent e) {
                ServiceWrapper currentSelection = getSelectedService();
                boolean canDelete = isDeletable(currentSelection);
                deleteAction.setEnabled(canDelete);
                deletePermanentlyAction.setEnabled(canDelete);
                restoreAction.setEnabled(canDelete && DisplayableFieldsInitializer.canRestore(currentSelection.getService()));
            }
        };
        // The listener ignores its event, so a null call sets the initial state for the empty
        // selection.
        toggleDeleteAction.valueChanged(null);
        this.addTreeSelectionListener(toggleDeleteAction);
        actionMap.get("paste-from-clipboard").setEnabled(false);
        // Constructing a DropTarget on this component makes it the component's drop target with
        // this tree as listener, so drag-and-drop goes to dragEnter, dragOver and drop below
        // rather than to the TransferHandler.
        new DropTarget(this, DnDConstants.ACTION_COPY_OR_MOVE, this);

        // Releasing the mouse stops the auto-scroll thread started in dragOver, whose loop runs
        // only while dragScrolling is true.
        addMouseListener(new MouseAdapter() {
            @Override
            public void mouseReleased(MouseEvent e) {
                dragScrolling = false;
            }
        });
    }

    /**
     * True while the auto-scroll thread started by dragOver should keep running; cleared when the
     * pointer returns to the inner band or the mouse button is released.
     */
    boolean dragScrolling = false;

    /**
     * False for no selection or a non-writable service; otherwise the folder-delete rules decide.
     * Static so the popup-menu builder below can share it.
     */
    private static boolean isDeletable(ServiceWrapper currentSelection) {
        boolean canDelete = currentSelection != null && (currentSelection.getService() instanceof WritableDatabaseService);
        if(canDelete) {
            canDelete = WritableDatabaseServiceActions.DeleteFolderAction.canDeleteFolder((WritableDatabaseService)currentSelection.getService());
        }
        return canDelete;
    }

    /**
     * Deletes the top-level selected folders without forcing; folders whose ancestors are also
     * selected are left out of the list.
     */
    private GeneiousAction deleteAction = new GeneiousAction("Delete Folder") {

        public void actionPerformed(ActionEvent e) {
            deleteFolders(getSelectedWritableDatabaseServices(true), false);
        }
    };

    /**
     * Sorts folders into two lists. Without forceDelete, a folder that passes
     * isAllowedWithoutWarning and can be deleted goes to canDelete, and one that fails
     * isAllowedWithoutWarning goes to willTriggerWarning and is never deleted here. Example: A
     * allowed and deletable, B allowed but not deletable, C not allowed gives canDelete [A] and
     * warning [C], with B dropped. With forceDelete, every deletable folder goes to canDelete.
     */
    private static void deleteFolders(List<WritableDatabaseService> services, boolean forceDelete) {
        List<WritableDatabaseService> canDelete = new ArrayList<WritableDatabaseService>();
        List<WritableDatabaseService> willTriggerWarning = new ArrayList<WritableDatabaseService>();
        for(WritableDatabaseService service : services) {
            if(forceDelete || DisplayableFieldsInitializer.isAllowedWithoutWarning(service)) {
                if(WritableDatabaseServiceActions.DeleteFolderAction.canDeleteFolder(service)) {
                    canDelete.add(service);
                }
            }else {
                willTriggerWarning.add(service);
            }
        }
        // The bulk-delete confirmation receives the count and the word "folder"; the not-deletable
        // warning listing those folders appears only when it returns true, and the deletion of
        // canDelete below runs whatever the answer.
        if(willTriggerWarning.size() > 0) {
            if(DisplayableFieldsInitializer.confirmBulkDelete(willTriggerWarning.size(), "folder")) {
                DisplayableFieldsInitializer.showNotDeletableWarning(willTriggerWarning);
            }
        }
        // Called even when canDelete is empty.
        WritableDatabaseServiceActions.DeleteFolderAction.deleteFolders(canDelete);
    }

    /**
     * Uses the same top-level selection as deleteAction but forces deletion, so the warning split
     * in deleteFolders is skipped.
     */
    private Action deletePermanentlyAction = new AbstractAction("Delete Folder Permanently...") {
        public void actionPerformed(ActionEvent e) {
            deleteFolders(getSelectedWritableDatabaseServices(true), true);
        }
    };

    /**
     * Restores the primary selected folder. The selection listener enables this only for a
     * deletable, restorable selection, which is what makes the cast to WritableDatabaseService
     * hold.
     */
    private GeneiousAction restoreAction = new GeneiousAction(DisplayableFieldsInitializer.restoreLabel) {
        public void actionPerformed(ActionEvent e) {
            ServiceWrapper currentSelection = getSelectedService();
            DisplayableFieldsInitializer.restoreFolder((WritableDatabaseService)currentSelection.getService());
        }
    };

    @Override
    public void importDocuments(DocumentListSelection documents, DuplicateNamePolicy duplicateNamePolicy) {
        ServiceWrapper selectedService = getSelectedService();
        if(selectedService == null) {
            return;
        }
        GeneiousService geneiousService = selectedService.getService();
        if(geneiousService instanceof WritableDatabaseService) {
            documents.transferTo((WritableDatabaseService)geneiousService, duplicateNamePolicy);
        } else {
            Dialogs.showMessageDialog("You cannot move documents to this service.");
        }
    }

    @Override
    public String getUniqueIdentifier() {
        ServiceWrapper selectedService = getSelectedService();
        if(selectedService == null) {
            return null;
        }
        return selectedService.getService().getUniqueID();
    }

    /** A way to prevent ambiguity about the selected service
     */
    private ServiceWrapper mostRecentServiceSelectedAlone = null;

    /**
     * Draws the service's label in bold, or no longer in bold.
     */
    public void setBold(GeneiousService service, boolean bold) {
        // The set is backed by a WeakHashMap, which is not thread-safe, so both setBold and isBold
        // lock it; entries disappear on their own once a service is no longer otherwise reachable.
        synchronized (boldServices) {
            if (bold) {
                boldServices.add(service);
            } else {
                boldServices.remove(service);
            }
        }
        // Goes through the overridden repaint, so it may be delayed while delayed repaints are
        // allowed.
        repaint();
    }

    /**
     * Read by ServiceRenderer while painting each row.
     */
    boolean isBold(GeneiousService service) {
        synchronized (boldServices) {
            return boldServices.contains(service);
        }
    }

    /**
     * With one selected path, returns its service and remembers it as the one most recently
     * selected alone. The selection listener calls this on every change, so a lone selection is
     * always recorded. With several paths, returns the remembered service if it is still selected,
     * otherwise the first path's. Example: select A, then add B: A stays primary; later replace
     * the selection with C and D without a lone selection: C is returned.
     */
    public ServiceWrapper getSelectedService() {
        if (getSelectionPath() == null) {
            return null;
        }
        TreePath[] paths = getSelectionPaths();
        if (paths.length == 1) {
            final ServiceWrapper service = getServiceForTreePath(paths[0]);
            mostRecentServiceSelectedAlone = service;
            return service;
        } else {
            // If we can be certain which was the most recent service to be selected on its own (without other
            // folders selected) then we will provide that one. If no one service was selected alone since the last
            // selection then we will just provide the first.
            for (TreePath path1 : paths) {
                ServiceWrapper service = getServiceForTreePath(path1);
                if (service == mostRecentServiceSelectedAlone) {
                    return service;
                }
            }
            return getServiceForTreePath(paths[0]);
        }
    }

    /**
     * Assumes every path ends in a DefaultMutableTreeNode whose user object is a ServiceWrapper,
     * as the renderer also does.
     */
    private ServiceWrapper getServiceForTreePath(TreePath path) {
        if (path == null) {
            return null;
        }
        DefaultMutableTreeNode node = (DefaultMutableTreeNode) path.getLastPathComponent();
        if (node == null) {
            return null;
        }
        return (ServiceWrapper)node.getUserObject();
    }

    /**
     * Puts the primary first, then the other selected writable services. Returns an empty list
     * when the primary is missing or not writable, even if other selected services are writable.
     * With the flag set, drops any service with a selected ancestor: A, A's child B and C give [A,
     * C]. The parent walk goes all the way to the root, so grandchildren are dropped too.
     */
    public List<WritableDatabaseService> getSelectedWritableDatabaseServices(boolean canOnlyBeTopLevelFolders) {
        ServiceWrapper selectedService = getSelectedService();
        if(selectedService == null || !(selectedService.getService() instanceof WritableDatabaseService)) {
            return Collections.emptyList();
        }
        List<WritableDatabaseService> selectedServices = new ArrayList<WritableDatabaseService>();
        selectedServices.add((WritableDatabaseService)selectedService.getService());
        selectedServices.addAll(getExtraSelectedServices());
        if(canOnlyBeTopLevelFolders) {
            //Exclude services that are child folders of other selected folders.
            List<WritableDatabaseService> topLevelFolders = new ArrayList<WritableDatabaseService>();
            Set<WritableDatabaseService> selectedServicesSet = new HashSet<WritableDatabaseService>();
            selectedServicesSet.addAll(selectedServices);
            for(WritableDatabaseService service : selectedServices) {
                boolean hasSelectedParent = false;
                GeneiousService parentService = service.getParentService();
                while(parentService != null) {
                    if(selectedServicesSet.contains(parentService)) {
                        hasSelectedParent = true;
                    }
                    parentService = parentService.getParentService();
                }
                if(!hasSelectedParent) {
                    topLevelFolders.add(service);
                }
            }
            return topLevelFolders;
        }
        return selectedServices;
    }

    /**
     * A single path or none is always allowed; a multi-path selection is allowed only if every
     * path leads to a writable service, so non-writable services can only be selected on their
     * own. Null paths count as not writable.
     */
    public boolean allowSelectionToChange(TreePath[] proposedSelectedPaths) {
        if (proposedSelectedPaths.length <= 1) {
            return true;
        }

        // If there is more than one path in the new selection then it must all be Service selections.
        for (TreePath path : proposedSelectedPaths) {
            if (!(getServiceForPath(path) instanceof WritableDatabaseService)) {
                return false;
            }
        }
        return true;
    }

    /**
     * From an empty selection, adding one path is allowed. Otherwise every already-selected path
     * and every new path must lead to a writable service; for example, adding a writable folder to
     * a selected non-writable service is refused.
     */
    public boolean allowSelectionToAdd(TreePath[] proposedNewPaths) {
        TreePath[] oldSelection = getSelectionPaths();

        if (oldSelection == null || oldSelection.length == 0) {
            if (proposedNewPaths.length <= 1) {
                return true;
            }
        }

        // If there is more than one path in the new selection then it must all be Service selections.
        if (oldSelection != null) {
            for (TreePath path : oldSelection) {
                if (!(getServiceForPath(path) instanceof WritableDatabaseService)) {
                    return false;
                }
            }
        }
        for (TreePath path : proposedNewPaths) {
            if (!(getServiceForPath(path) instanceof WritableDatabaseService)) {
                return false;
            }
        }
        return true;
    }

    /**
     * @return List of all the selected {@link WritableDatabaseService Services} other than the one returned by {@link #getSelectedService()}.
     */
    public List<WritableDatabaseService> getExtraSelectedServices() {
        ServiceWrapper selected = getSelectedService();
        if (selected == null) {
            return Collections.emptyList();
        }
        List<WritableDatabaseService> selectedServices = new ArrayList<WritableDatabaseService>();
        TreePath[] paths = getSelectionPaths();
        for (TreePath path1 : paths) {
            GeneiousService service = getServiceForPath(path1);
            if (service != selected.getService() && (service instanceof WritableDatabaseService)) {
                selectedServices.add((WritableDatabaseService)service);
            }
        }
        return selectedServices;
    }

    /**
     * Unlike getServiceForTreePath this also tolerates a node with no ServiceWrapper, returning
     * null, which the callers' instanceof tests treat as not writable.
     */
    private static GeneiousService getServiceForPath(TreePath path) {
        if (path == null) {
            return null;
        }
        DefaultMutableTreeNode node = (DefaultMutableTreeNode) path.getLastPathComponent();
        if (node == null) {
            return null;
        }
        ServiceWrapper serviceWrapper = (ServiceWrapper)node.getUserObject();
        if (serviceWrapper == null) {
            return null;
        }
        return serviceWrapper.getService();
    }

    /**
     * Accepts or rejects the current drag on the basis of its data flavors and the folder under the mouse,
     * and highlights that folder.
     */
    public void dragChanged(DropTargetDragEvent dropTargetDragEvent) {
        Point location = dropTargetDragEvent.getLocation();

        TreePath path = getPathForLocation(location.x, location.y);
        DefaultMutableTreeNode nodeUnderMouse = null;
        if (path != null) {
            nodeUnderMouse = (DefaultMutableTreeNode)path.getLastPathComponent();
        }

        boolean movingFolder = dropTargetDragEvent.getCurrentDataFlavorsAsList().contains(ServiceListTransferable.serviceFlavor);
        WritableDatabaseService serviceUnderMouse = getDropOver(location, movingFolder);
        boolean linkAction = (dropTargetDragEvent.getDropAction() & DnDConstants.ACTION_LINK) != 0;
        boolean moveAction = (dropTargetDragEvent.getDropAction() & DnDConstants.ACTION_MOVE) != 0;

        if(serviceUnderMouse != null && serviceUnderMouse.getStatus(true) != GeneiousService.ServiceStatus.UNAVAILABLE) {
            // Example: dragging folders from one database onto a folder in another makes
            // allHaveSameDatabaseRoot false, so the drag is accepted as a copy even when canCopy
            // would refuse.
            if(dropTargetDragEvent.getCurrentDataFlavorsAsList().contains(ServiceListTransferable.serviceFlavor)) {
                // folders

                List<WritableDatabaseService> folders = getSourceServices(dropTargetDragEvent.getTransferable());
                boolean allCanMoveTo = allCanMoveTo(folders, serviceUnderMouse);
                // Accept the drop if the service under the mouse pointer CAN accept a move (or this is a copy operation)
                if(moveAction && allCanMoveTo) {
                    dropTargetDragEvent.acceptDrag(DnDConstants.ACTION_MOVE);

                } else if(!allCanMoveTo && allHaveSameDatabaseRoot(folders, serviceUnderMouse) && !canCopy(folders, serviceUnderMouse)){
                    dropTargetDragEvent.rejectDrag();
                    nodeUnderMouse = null;
                } else {
                    dropTargetDragEvent.acceptDrag(DnDConstants.ACTION_COPY);
                }
            } else {
                // documents

                if(linkAction && isAliasDocumentsAllowed(dropTargetDragEvent.getTransferable(), serviceUnderMouse)) {
                    dropTargetDragEvent.acceptDrag(DnDConstants.ACTION_LINK);
                } else if(moveAction && isMoveDocumentsAllowed(dropTargetDragEvent.getTransferable(), serviceUnderMouse)) {
                    dropTargetDragEvent.acceptDrag(DnDConstants.ACTION_MOVE);
                } else {
                    dropTargetDragEvent.acceptDrag(DnDConstants.ACTION_COPY);
                }
            }
        } else {
            dropTargetDragEvent.rejectDrag();
            nodeUnderMouse = null;
        }
        // Only a change of node touches the renderer and repaints, so repeated dragOver events
        // over the same row cost no repaint.
        if (nodeUnderMouse != lastHighlightNode) {
            renderer.setDropTargetNode(nodeUnderMouse);
            repaint();
            lastHighlightNode = nodeUnderMouse;
        }
    }

    /**
     * Refuses when any dragged folder's unique ID is a prefix of the target's ID, when the target
     * already has a child with that folder name, or when the dragged folder is the deleted-items
     * folder. An empty list is allowed.
     */
    private boolean canCopy(List<WritableDatabaseService> folders, WritableDatabaseService dropOn) {
        for(WritableDatabaseService service : folders) {
            if(dropOn.getUniqueID().startsWith(service.getUniqueID())) {
                return false;//Disallow copying a folder into itself or its subfolders
            }
            if(dropOn.getChildService(service.getFolderName()) != null) {
                return false;//Disallow if folder with same name already exists
            }
            if(service.getUniqueID().equals(DeletedItems.getFolderUniqueId())) {
                return false;//Disallow if trying to copy deleted items.
            }
        }
        return true;
    }


    /**
     * Compares database roots by unique ID string; an empty folder list counts as all the same.
     */
    private static boolean allHaveSameDatabaseRoot(List<WritableDatabaseService> folders, WritableDatabaseService destinationRoot) {
        for(WritableDatabaseService service : folders) {
            if(!service.getDatabaseRoot().getUniqueID().equals(destinationRoot.getDatabaseRoot().getUniqueID())) {
                return false;
            }
        }
        return true;
    }

    /**
     * True only when every dragged folder allows moving to the target; an empty list gives true.
     */
    private static boolean allCanMoveTo(List<WritableDatabaseService> folders, WritableDatabaseService serviceUnderMouse) {
        for(WritableDatabaseService service : folders) {
            if(!service.canMoveTo(serviceUnderMouse)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Reads the folder list during the drag itself; the checked flavor and I/O failures are
     * rethrown unchecked, as the caller cannot handle them.
     */
    private static List<WritableDatabaseService> getSourceServices(Transferable transferable) {
        try {
            //noinspection unchecked
            return (List<WritableDatabaseService>)transferable.getTransferData(ServiceListTransferable.serviceFlavor);
        } catch(UnsupportedFlavorException e) {
            throw new RuntimeException(e);
        } catch(IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Entering the tree and changing the drop action (for example by pressing a modifier key) both
     * re-run the full acceptance and highlight logic.
     */
    @Override
    public void dragEnter(DropTargetDragEvent dropTargetDragEvent) {
        dragChanged(dropTargetDragEvent);
    }
    @Override
    public void dropActionChanged(DropTargetDragEvent dropTargetDragEvent) {
        dragChanged(dropTargetDragEvent);
    }

    /**
     * The inner band is the visible area less 20 pixels at top and bottom, tested at x = 5 so only
     * the vertical position counts. Example: visible y 100, height 300 gives a band covering y 120
     * to 379; a pointer at y 110 or 390 starts auto-scrolling.
     */
    @Override
    public void dragOver(DropTargetDragEvent dropTargetDragEvent) {
        // Check to see if we are close to the top or bottom of the tree
        int padding = 20;
        Rectangle topRectangle = new Rectangle(0, getVisibleRect().y+padding, getVisibleRect().width, getVisibleRect().height-padding*2);
        Point location = dropTargetDragEvent.getLocation();
        if (!topRectangle.contains(5, location.y)) {

            // Checking the flag first means a second thread is never started while one is already
            // scrolling.
            if (!dragScrolling) {
                dragScrolling = true;
                // Every 100 ms the thread posts one scroll step to the event thread, until
                // dragScrolling goes false.
                new Thread("Respond to service tree mouse drag") {
                    public void run() {
                        while (dragScrolling) {
                            ThreadUtilities.sleep(100);
                            ThreadUtilities.invokeNowOrLater(new Runnable() {
                                public void run() {
                                    // The absolute mouse position is read because no drag event
                                    // reaches this loop; a null position skips this step.
                                    Point p = GuiUtilities.getAbsoluteMouseLocation();
                                    if (p == null)
                                        return;
                                    SwingUtilities.convertPointFromScreen(p, ServiceTree.this);
                                    Rectangle visibleRect = getVisibleRect();
                                    // Determine the height of the scroll region based on your location
                                    int scrollHeight = (int) (p.getY() > visibleRect.getY() + visibleRect.getHeight() ?
                                            ( 2 * (p.getY() - (visibleRect.getY() + visibleRect.getHeight()))) :
                                            (visibleRect.getY() - p.getY()));

                                    // Scroll to a rectangle whose Y value tracks the mouse position
                                    ServiceTree.this.scrollRectToVisible(new Rectangle((int) visibleRect.getX(), (int) p.getY(), (int) visibleRect.getWidth(), scrollHeight));
                                }
                            });
                        }
                    }
                }.start();
            }
        }
        else {
            // Back inside the band: the flag stops the scroll thread at its next check.
            dragScrolling = false;
        }

        // Runs on every dragOver so the accepted action and highlight follow the pointer.
        dragChanged(dropTargetDragEvent);
    }

    /**
     * Like JTree.scrollPathToVisible, but the requested rectangle starts at x = 0, so the view is
     * brought to the left edge rather than to the node's indentation. Example: path bounds (80,
     * 200, 120, 18) become (0, 200, 120, 18).
     */
    public void scrollPathToVisibleButDontScrollHorizontally(TreePath path) {
        makeVisible(path);

        Rectangle bounds = getPathBounds(path);
        if (bounds != null) {
            Rectangle widenedBounds = new Rectangle(bounds);
            widenedBounds.x = 0;
            scrollRectToVisible(widenedBounds);
            // Only needed for accessibility.
            if(accessibleContext != null) {
                ((AccessibleJTree)accessibleContext).fireVisibleDataPropertyChange();
            }
        }
    }

    @Override
    public void dragExit(DropTargetEvent dropTargetEvent) {
        // Removes the outline from the row the drag just left.
        renderer.setDropTargetNode(null);
        repaint();
    }

    /**
     * Returns the writable service under the point when it suits the kind of drag: it must be able
     * to modify subfolders for folders, and must not be read-only for documents. Any other row, or
     * no row, gives null.
     */
    private WritableDatabaseService getDropOver(Point location, boolean isFolder) {

        TreePath path = getPathForLocation(location.x, location.y);
        if (path == null) {
            return null;
        }
        DefaultMutableTreeNode node = (DefaultMutableTreeNode)path.getLastPathComponent();
        ServiceWrapper serviceUnderMouse = (ServiceWrapper)node.getUserObject();

        if (serviceUnderMouse.getService() instanceof WritableDatabaseService) {
            WritableDatabaseService serviceUnderMouse1 = (WritableDatabaseService)serviceUnderMouse.getService();
            if((isFolder && serviceUnderMouse1.canModifySubFolders()) || (!isFolder && !serviceUnderMouse1.isReadOnly())) {
                return serviceUnderMouse1;
            }
        }
        return null;
    }

    /**
     * Unlike getDropOver, returns the service under the point whatever its kind or permissions.
     */
    private ServiceWrapper getServiceAt(Point location) {
        TreePath path = getPathForLocation(location.x, location.y);
        if (path == null) {
            return null;
        }
        DefaultMutableTreeNode node = (DefaultMutableTreeNode)path.getLastPathComponent();
        return (ServiceWrapper)node.getUserObject();
    }

    /**
     * Aliasing uses exactly the same permission as moving.
     */
    private boolean isAliasDocumentsAllowed(Transferable transferable, WritableDatabaseService serviceUnderMouse1) {
        return isMoveDocumentsAllowed(transferable, serviceUnderMouse1);
    }

    /**
     * Only transferables that carry an annotated document list can be moved or aliased; anything
     * else gives false.
     */
    private boolean isMoveDocumentsAllowed(Transferable transferable, WritableDatabaseService serviceUnderMouse1) {
        try {
            if(transferable.isDataFlavorSupported(DocumentListSelection.annotatedDocumentListFlavor)) {
                DocumentListSelection documentListSelection = (DocumentListSelection)transferable.getTransferData(DocumentListSelection.annotatedDocumentListFlavor);
                return documentListSelection.canTransferTo(serviceUnderMouse1);
            } else {
                return false;
            }
        } catch (UnsupportedFlavorException e) {
            throw new RuntimeException(e);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void drop(DropTargetDropEvent dropTargetDropEvent) {

        Point location = dropTargetDropEvent.getLocation();
        renderer.setDropTargetNode(null);
        boolean moveAction = (dropTargetDropEvent.getDropAction() & DnDConstants.ACTION_MOVE) != 0;
        boolean linkAction = (dropTargetDropEvent.getDropAction() & DnDConstants.ACTION_LINK) != 0;


        if (dropTargetDropEvent.isDataFlavorSupported(DocumentListSelection.annotatedDocumentListFlavor)) {
            WritableDatabaseService serviceUnderMouse = getDropOver(location, false);
            if (serviceUnderMouse == null) {
                repaint();
                return;
            }
            Transferable transferable = dropTargetDropEvent.getTransferable();
            try {
                DocumentListSelection documentListSelection = (DocumentListSelection)transferable.getTransferData(DocumentListSelection.annotatedDocumentListFlavor);
                // Move and alias are each set only when both asked for and allowed, so a refused
                // move leaves both flags false, matching the copy dragChanged accepted in that
                // case.
                documentListSelection.setMoveAndAlias(moveAction && isMoveDocumentsAllowed(transferable, serviceUnderMouse), linkAction && isAliasDocumentsAllowed(transferable, serviceUnderMouse));
                documentListSelection.transferTo(serviceUnderMouse, DuplicateNamePolicy.promptAndReplace);

                dropTargetDropEvent.dropComplete(true);
            } catch (UnsupportedFlavorException e) {
                dropTargetDropEvent.dropComplete(false);
                // Assertions only fire when enabled; otherwise the drop is just reported as
                // failed.
                assert (false) : "why is this happening!";
            } catch (IOException e) {
                dropTargetDropEvent.dropComplete(false);
                assert (false) : "why is this happening!";
            }
        } else if(TransferableUtilities.containsFiles(dropTargetDropEvent.getTransferable())){
            WritableDatabaseService serviceUnderMouse = null;
            // getServiceAt rather than getDropOver, so a writable but read-only service is still
            // passed on, and a non-writable one is passed on as null.
            ServiceWrapper serviceWrapper = getServiceAt(location);
            if (serviceWrapper == null) {
                repaint();
                return;
            }
            if(serviceWrapper.getService() instanceof WritableDatabaseService) {
                serviceUnderMouse = (WritableDatabaseService) (WritableDatabaseService) serviceWrapper.getService();
            }
            // The target service may be null when a file is dropped on a service that is not
            // writable. That case is left to handleDrop.
            DropImportHandler.handleDrop(dropTargetDropEvent, serviceUnderMouse, true, true);
        } else if (dropTargetDropEvent.isDataFlavorSupported(ServiceListTransferable.serviceFlavor)) {
            // drop of a folder
            final WritableDatabaseService newParent = getDropOver(location, true);
            // The folder target comes from getDropOver with folders set, so it must be able to
            // modify subfolders.
            if (newParent == null) {
                repaint();
                return;
            }
            try {
                @SuppressWarnings("unchecked")
                final List<WritableDatabaseService> folders = (List<WritableDatabaseService>)dropTargetDropEvent.getTransferable().getTransferData(ServiceListTransferable.serviceFlavor);
                boolean allCanMoveTo = allCanMoveTo(folders, newParent);

                // if this is a move and all the folders can move, do the move
                if(moveAction && allCanMoveTo) {
                    // The Runnable cannot throw the checked exception, so it stores it here; it is
                    // read once executeTask returns and rethrown into the catch below.
                    final AtomicReference<DatabaseServiceException> dse = new AtomicReference<DatabaseServiceException>();

                    DelayDialog.executeTask(null, "Moving Folder" + (folders.size() > 1 ? "s" : ""), new Runnable() {
                        @Override
                        public void run() {

                            try {
                                // Moves the folders one after another; the first exception ends
                                // the loop and earlier moves stay done. A folder without a parent
                                // trips the assertion and ends the loop without moving the
                                // remaining folders.
                                for (WritableDatabaseService folder : folders) {
                                    final GeneiousService folderParentService = folder.getParentService();
                                    // if folder has a parent, do the move
                                    if (folderParentService != null) {
                                        // The old parent's ID must be taken before moveTo, because
                                        // afterwards the parent is the new one. It is recorded on
                                        // the moved folder, found in the new parent by name, only
                                        // when the new parent is the deleted-items folder.
                                        String folderFrom = folderParentService.getUniqueID();
                                        folder.moveTo(newParent);
                                        if (newParent.getUniqueID().equals(DeletedItems.getFolderUniqueId())) {
                                            DisplayableFieldsInitializer.recordMovedFrom(newParent.getChildService(folder.getFolderName()), folderFrom);
                                        }
                                    } else {
                                        assert (false) : "Congratz! You managed to drag a root service. Now tell Morgan how you pulled this off";
                                        return; // we don't want to error out if the above assertion fails
                                    }
                                }
                            } catch (DatabaseServiceException e) {
                                dse.set(e);
                            }
                        }
                    });
                    if(dse.get() != null) {
                        throw dse.get();
                    }
                } else {
                    // Reached by copy drags and by move drags where some folder cannot move.
                    // Applies the same refusal test as dragChanged; otherwise each folder is
                    // copied on its own thread.
                    if(!allCanMoveTo && allHaveSameDatabaseRoot(folders, newParent) && !canCopy(folders, newParent)){
                        repaint();
                        return;
                    }
                    for(WritableDatabaseService service : folders) {
                        copyFolder(service, newParent);
                    }
                }

                // For copies, this reports success as soon as the copy threads start, not when
                // they finish.
                dropTargetDropEvent.dropComplete(true);
            } catch(UnsupportedFlavorException e) {
                dropTargetDropEvent.dropComplete(false);
                ErrorUtilities.handleException(e);
            } catch(IOException e) {
                dropTargetDropEvent.dropComplete(false);
                ErrorUtilities.displayExceptionMessage("Failed to move folder", e);
            } catch(DatabaseServiceException e) {
                dropTargetDropEvent.dropComplete(false);
                ErrorUtilities.displayExceptionMessage("Failed to move folder", e);
            }
        } else {
            dropTargetDropEvent.dropComplete(false);
        }
        repaint();
    }

    /**
     * Runs on a new thread with a progress window. The name clash is checked again here because
     * the drop may skip canCopy (across database roots) and the destination may have changed.
     * Failures are not reported if the user cancelled, and finally always marks the progress
     * complete. The priority MAX_PRIORITY/2 is 10/2 = 5, the normal priority.
     */
    private void copyFolder(final WritableDatabaseService folder, final WritableDatabaseService newParent) {
        Thread copyFolderThread = new Thread("Copy folder") {
            @Override
            public void run() {
                String name = folder.getFolderName();
                if(newParent.getChildService(name) != null) {
                    Dialogs.showMessageDialog("<html><b>The destination folder already contains a folder called \"" + name + "\"</b><br><br>One of the folders must be renamed before copying.</html>");
                    return;
                }
                ProgressFrame pb = new ProgressFrame("Copy Folder", "Copying Folder \"" + name + "\"");
                try {
                    FolderCopier.copyFolder(folder, newParent, pb);
                } catch(DatabaseServiceException e) {
                    if(!pb.isCanceled()) {
                        ErrorUtilities.displayExceptionMessage("Failed to copy folder", e);
                    }
                } finally {
                    pb.setComplete();
                }
            }
        };
        copyFolderThread.setPriority(Thread.MAX_PRIORITY/2);
        copyFolderThread.start();
    }
    /**
     * Builds popup-menu actions for a clicked service. A non-deletable service gets only a
     * disabled "Delete Folder". Otherwise the label follows allSelectedServices: empty deletes the
     * clicked service itself; [A, B, C] reads "Delete 3 Folders"; one entry equal to the clicked
     * service reads "Delete Folder"; one other entry reads "Delete Folder " plus its name and
     * deletes that entry, not the clicked one. A restore action is added when the clicked service
     * can be restored.
     */
    public static List<GeneiousAction> getDeleteAndRestoreActions(ServiceWrapper service, List<WritableDatabaseService> allSelectedServices) {
        List<GeneiousAction> deleteActions = new ArrayList<GeneiousAction>();
        if(!isDeletable(service)) {
            GeneiousAction unavailableAction = getDeleteAction(null, "Delete Folder");
            unavailableAction.setEnabled(false);
            deleteActions.add(unavailableAction);
        }else {
            // A LinkedHashSet drops duplicates while keeping selection order; the label count uses
            // the list's size.
            Set<WritableDatabaseService> servicesToDelete = new LinkedHashSet<WritableDatabaseService>();
            servicesToDelete.addAll(allSelectedServices);

            String deleteLabel;

            if(allSelectedServices.isEmpty()) {
                servicesToDelete.add((WritableDatabaseService)service.getService());
                deleteLabel = "Delete Folder";
            }
            else if(allSelectedServices.size() > 1) {
                deleteLabel = "Delete " + allSelectedServices.size() + " Folders";
            }
            else {
                WritableDatabaseService selectedService = allSelectedServices.get(0);
                if(selectedService == service.getService()) {
                    deleteLabel = "Delete Folder";
                }
                else {
                    deleteLabel = "Delete Folder " + selectedService.getFolderName();
                }
            }
            deleteActions.add(getDeleteAction(servicesToDelete, deleteLabel));

            if(DisplayableFieldsInitializer.canRestore(service.getService())) {
                deleteActions.add(new GeneiousAction(DisplayableFieldsInitializer.restoreLabel) {
                    public void actionPerformed(ActionEvent e) {
                        DisplayableFieldsInitializer.restoreFolder((WritableDatabaseService)service.getService());
                    }
                });
            }
        }
        return deleteActions;
    }

    /**
     * The set is copied into a fresh list each time the action runs, and the delete is never
     * forced; the action is placed at the folder-delete position in popup menus.
     */
    private static GeneiousAction getDeleteAction(final Set<WritableDatabaseService> servicesToDelete, String label) {
        return new GeneiousAction(label) {
            public void actionPerformed(ActionEvent e) {
                deleteFolders(new ArrayList<WritableDatabaseService>(servicesToDelete), false);
            }
        }.setInPopupMenu(true, WritableDatabaseServiceActions.DeleteFolderAction.getMenuPosition());
    }

    /**
     * Carries a list of folders under a single flavor; getTransferData returns the stored list,
     * the same reference passed in, whatever flavor is asked for.
     */
    private static class ServiceListTransferable implements Transferable {
        public static final DataFlavor serviceFlavor = new DataFlavor(WritableDatabaseService.class, "WritableDatabaseService");

        private List<WritableDatabaseService> services;

        public ServiceListTransferable(List<WritableDatabaseService> services) {
            this.services = services;
        }

        public DataFlavor[] getTransferDataFlavors() {
            return new DataFlavor[] { serviceFlavor };
        }

        public boolean isDataFlavorSupported(DataFlavor flavor) {
            return serviceFlavor.equals(flavor);
        }

        public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
            return services;
        }
    }

    /**
     * Builds each row's HTML label, icon and tooltip, and outlines the row a drag would drop onto.
     */
    static class ServiceRenderer extends GDefaultTreeCellRenderer {

        /** Drawn around the node that dragged documents or folders would be dropped on. */
        private static final Border DROP_TARGET_BORDER = BorderFactory.createLineBorder(SystemColor.textHighlight);

        /**
         * Compared by identity with each rendered value.
         */
        private Object dropTargetNode = null;

    	public ServiceRenderer() {
    		super();
    	}

        /**
         * Highlights the node that a drag is over, or none if null.
         */
        void setDropTargetNode(Object node) {
            dropTargetNode = node;
        }

        @Override
        public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus) {
            Component component = super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
            // The border is set on every call, so the reused component drops the outline again for
            // every row other than the drop target.
            setBorder(value != null && value == dropTargetNode ? DROP_TARGET_BORDER : null);
            return component;
        }
    	
        /**
         * Only the width changes; example: a preferred size of 120 by 18 becomes 125 by 18 on Java
         * 9 or later.
         */
        public Dimension getPreferredSize() {
            // Add some extra width on Java 9 or later
            return new Dimension(super.getPreferredSize().width + (SystemUtilities.isJava9OrLater() ? 5 : 0), super.getPreferredSize().height);
        }

        /**
         * Off screen the label is just "...". Otherwise the label is built as a list of sections
         * and wrapped in layers: emphasis first (underline for the primary of several selected
         * folders, gray for a disabled service, or the service colour), then bold, then the
         * top-level font size, then html/nobr outermost. Each later wrap encloses the earlier
         * ones. Values that are not DefaultMutableTreeNode throw.
         */
        protected void _getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus) {
            if(!tree.isShowing()) {
                setText("...");
            }else {
                if(value instanceof DefaultMutableTreeNode) {

                    DefaultMutableTreeNode node = (DefaultMutableTreeNode)value;

                    Object userObject = node.getUserObject();

                    if (userObject instanceof ServiceWrapper) {

                        ServiceWrapper serviceWrapper = (ServiceWrapper)userObject;

                        Color serviceColor = serviceWrapper.getColor();

                        List<String> sections = new ArrayList<String>();
                        // The builder is a field reused across rows, so it is emptied before use
                        // and again after its text is taken.
                        renderedLabelText.clear();
                        sections.add(processServiceLabel(serviceWrapper.getLabel(expanded, true), sel, serviceColor));
                        boolean appendText = false;
                        String textToPrepend = null;
                        String textToAppend = null;
                        if (sel) {
                            // Underlining marks which of several selected folders is the primary;
                            // calling getSelectedService here can also update the remembered lone
                            // selection.
                            if (((ServiceTree)tree).getSelectedService() == serviceWrapper &&
                                   !((ServiceTree)tree).getExtraSelectedServices().isEmpty()) {
                                appendText = true;
                                textToPrepend = "<u>";
                                textToAppend = "</u>";
                            }
                        }
                        else if (!serviceWrapper.isEnabled()) {
                            appendText = true;
                            textToPrepend = "<font color=\"gray\">";
                            textToAppend = "</font>";
                        }
                        // Colour the name of the service
                        else if(serviceColor != null) {
                            appendText = true;
                            String colorAsHtml = GuiUtilities.getColorAsHtml(serviceColor);
                            textToPrepend = "<font color=\"" + colorAsHtml + "\">";
                            textToAppend = "</font>";
                        }
                        
                        if(appendText) {
                            wrapText(textToPrepend, textToAppend, sections);
                        }
                        if (((ServiceTree) tree).isBold(serviceWrapper.getService())) {
                            wrapText("<b>", "</b>", sections);
                        }
                        
                        // The root is hidden, so level 1 nodes are the top-level services, drawn
                        // at the root service label font size.
                        if(node.getLevel() == 1) {
                            int rootsize = UI.Misc.getServiceTreeRootServiceLabelFont().getSize();

                            wrapText("<span style=\"font-size:" + rootsize + "\">", "</span>", sections);
                        }

                        wrapText("<html><nobr>", " </nobr></html>", sections);

                        for(String section : sections) {
                            // appendText turns every space, including those inside tags, into
                            // &nbsp;. The tag attributes still work because they are quoted and
                            // nobr closes with a preceding space.
                            renderedLabelText.appendText(section);
                        }

                        String stringToDisplay =  renderedLabelText.toString();
                        renderedLabelText.clear();
                        setText(stringToDisplay);
                        Icons icon = serviceWrapper.getIcons();
                        if(icon != null) {
                            // A custom colour other than black tints the 16-pixel icon; no colour
                            // or black uses the plain icon.
                            if(serviceColor != null && !serviceColor.equals(Color.black)) {
                                setIcon(icon.getIcon(16, serviceColor));
                            }else {
                                setIcon(icon.getIcon16());
                            }
                        }
                        setToolTipText(serviceWrapper.getToolTipText());
                    }
                }else {
                    throw new IllegalStateException("Tree value type not supported: "+value.getClass().getName());
                }
            }
        }

        /**
         * Static, so all renderers share it; keyed by source colour, and Color equality compares
         * colour values.
         */
        private final static WeakHashMap<Color, Color> fainterColorCache = new WeakHashMap<Color, Color>();
        
        private final HtmlTextBuilder renderedLabelText = new HtmlTextBuilder();

        /**
         * Replaces the "fainter" tags in the service label with a fainter font colour.
         * @param serviceLabel Service label
         * @param isSelected the "fainter" tags are left as they are if the cell is selected
         * @param overrideColor Specify a Color to override the user's default
         * @return The processed service label
         */
        private String processServiceLabel(String serviceLabel, boolean isSelected, Color overrideColor) {
            String processedLabel = serviceLabel;

            // Use an attenuated version of the text colour for any text marked as "fainter" in the service label.
            if(!isSelected && serviceLabel.contains("<fainter>")) {
                // The fainter colour is derived from the service colour when there is one,
                // otherwise from the text colour.
                String textColorAsHtml = GuiUtilities.getColorAsHtml(getLegibleFainterColor(UI.General.getTextColor(), overrideColor));
                processedLabel = processedLabel.replace("<fainter>", "<font color=\"" + textColorAsHtml + "\">");
                processedLabel = processedLabel.replace("</fainter>", "</font>");
            }
            return processedLabel;
        }

        /**
         * Inserting at index 0 and appending at the end makes each call enclose everything from
         * earlier calls.
         */
        private void wrapText(String textToPrepend, String textToAppend, List<String> sectionsToWrap) {
            sectionsToWrap.add(0, textToPrepend);
            sectionsToWrap.add(textToAppend);
        }

        /**
         * Cuts saturation to a fifth, then pulls dark colours toward white and dims bright ones.
         * Example: black text (brightness 0) becomes 0 + 1 × 0.6 = 0.6, gray 153,153,153; white
         * (brightness 1) becomes 1 − 0.2 = 0.8, gray 204,204,204. Results are cached per source
         * colour. With no override, a null text colour throws.
         */
        private Color getLegibleFainterColor(Color systemTextColor, Color overrideColor) {
            // If there is an override then use that one. Otherwise use the text colour.
            Color colorToUse1 = (overrideColor != null ? overrideColor : Objects.requireNonNull(systemTextColor));
            Color cachedRecord = fainterColorCache.get(colorToUse1);
            if(cachedRecord != null) {
                return cachedRecord;
            }
            float[] hsb = new float[3];
            Color.RGBtoHSB(colorToUse1.getRed(), colorToUse1.getGreen(), colorToUse1.getBlue(), hsb);

            // Remove some saturation from the grabbed colour to make it less gaudy.
            hsb[1] = hsb[1] / 5f;

            // If the starting colour was dark attenuate it even more, brighter colours (that are still legible) will
            // generally be attenuated less.
            if(hsb[2] <= 0.7f) {
                hsb[2] = hsb[2] + ((1f - hsb[2]) * 0.6f);
            }
            else {
                hsb[2] = hsb[2] - (hsb[2] * 0.2f);
            }
            if(hsb[2] > 1) hsb[2] = 1f;
            if(hsb[2] < 0) hsb[2] = 0f;

            int colorIntRep = Color.HSBtoRGB(hsb[0], hsb[1], hsb[2]);
            Color colorToCache = new Color(colorIntRep);
            fainterColorCache.put(colorToUse1, colorToCache);
            return colorToCache;
        }

        /**
         * Assumes the value is a DefaultMutableTreeNode holding a ServiceWrapper.
         */
        protected ServiceWrapper getService(Object value) {
            return (ServiceWrapper)((DefaultMutableTreeNode)value).getUserObject();
        }
    }

    /**
     * Accumulates label HTML; appendText changes only spaces, so "a  b" becomes "a&nbsp;&nbsp;b"
     * while tags and other characters pass through as they are.
     */
    private static final class HtmlTextBuilder {
        private final StringBuilder text = new StringBuilder();
        
        public void appendText(String plainText) {
            // Spaces become &nbsp; so HTML rendering does not collapse runs of spaces.
            for (int i = 0; i < plainText.length(); i++) {
                char nextChar = plainText.charAt(i);
                if (nextChar == ' ') {
                    text.append("&nbsp;");
                } else {
                    text.append(nextChar);
                }
            }
        }
        
        /**
         * Deleting the contents keeps the builder's capacity for the next row.
         */
        public void clear() {
            text.delete(0, text.length());
        }
        
        @Override
        public String toString() {
            return text.toString();
        }
    }
    
    /**
     * The node last given to the renderer as drop target, used by dragChanged to skip repainting
     * for an unchanged node.
     */
    private DefaultMutableTreeNode lastHighlightNode = null;

    /**
     * Repaints straight away or, while delayed repaints are allowed, schedules a repaint no sooner than
     * one second after the last one.
     */
    public void repaint() {
        // allowDelayedRepaint is null while the JTree constructor runs, because field initialisers
        // run only after it returns; the null check lets repaints from that time go straight
        // through.
        if (allowDelayedRepaint != null && allowDelayedRepaint.get() > 0) {
            repaintNowOrSoon();
        } else {
            repaintNow();
        }
    }

    @Override
    protected void paintComponent(Graphics g) {
        // A paint counts as full when its clip equals the visible area. If a throttled full
        // repaint is pending, that scheduled repaint is cancelled; a partial paint then asks for
        // another repaint afterwards so the full repaint is not lost. Paints over 100 ms are
        // logged.
        boolean fullRepaint = getVisibleRect().equals(g.getClipBounds());
        boolean repaintAgainNext = false;
        if(fullRepaintPending.get()) {
            // if this is a full, visible repaint, then we can cancel pending repaintNow or repaintLater because this will be taking care of the full repaint
            // otherwise (if this is not a full, visible repaint) then we can't cancel the other repaints, and we will do another full repaint (if necessary) at the rate
            // determined by the repaintNowOrSoon
            repaintAgainNext = !fullRepaint;
            fullRepaintPending.set(false);
            CallSoon.cancel(repaintNow);
        }
        long timeBeforeHeavyThing = ApplicationLog.getStartTime();
        super.paintComponent(g);
        ApplicationLog.logIfSlow(timeBeforeHeavyThing, 100, "Paint ServiceTree");
        if(repaintAgainNext) {
            repaint();
        }
    }

    public void repaintNowOrSoon() {
        // Marks a full repaint as pending, which a paint or repaintNow clears, and queues the
        // timing step.
        fullRepaintPending.set(true);
        CallSoon.add(repaintNowOrSoon);
    }

    /**
     * Set by repaintNow; used to space throttled repaints one second apart.
     */
    private long lastRepaintTime = 0;
    private final AtomicBoolean fullRepaintPending = new AtomicBoolean(false);

    /**
     * If required, delays invoking {@link JTree#repaint()}
     */
    private final Runnable repaintNowOrSoon = new Runnable() {
        @Override
        public void run() {
            // Waits until one second after the last real repaint: a repaint 300 ms ago gives 700
            // ms, and one 1500 ms ago gives 0.
            long now = SystemUtilities.milliTime();
            long timeSinceLastRepaint = now - lastRepaintTime;
            long timeUntilNextRepaint = Math.max(0, 1000 - timeSinceLastRepaint); // 1 second delay
            CallSoon.add(repaintNow, timeUntilNextRepaint, true);
        }
    };

    private final Runnable repaintNow = () -> {
        fullRepaintPending.set(false);
        repaintNow();
    };
    
    /**
     * Records the time, then calls the inherited repaint directly so the override is bypassed and
     * not called again.
     */
    private void repaintNow() {
        lastRepaintTime = SystemUtilities.milliTime();
        super.repaint();
    }

    /**
     * Number of setAllowDelayedRepaint(true) calls not yet matched by false; above zero, repaint
     * is throttled.
     */
    private final AtomicInteger allowDelayedRepaint = new AtomicInteger(0);

    /**
     * Allows or disallows delayed repaints. While more calls with true than with false have been made,
     * {@link ServiceTree#repaint} delays repaints to 1000ms after the last repaint to the screen.
     * Calls with true and false must match.
     * @param allow if true then delayed repaints will be allowed. Otherwise an earlier call with true is undone.
     */
    @SuppressWarnings("unused")
	public void setAllowDelayedRepaint(boolean allow) {
        // Example: true, true, false leaves the counter at 1, so repaints are still delayed; a
        // false with no earlier true takes it below zero and throws.
        int newValue = allowDelayedRepaint.addAndGet(allow ? 1 : -1);
        if (newValue < 0) {
            throw new IllegalStateException("setAllowDelayedRepaint(true) and setAllowDelayedRepaint(false) calls should match. allowDelayedRepaintCounter" + newValue);
        }
    }
}
