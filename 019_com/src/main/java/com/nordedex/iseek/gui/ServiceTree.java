/*
 * Shows services as a Swing tree whose nodes are DefaultMutableTreeNodes holding Service objects,
 * and lets the user move folders and documents by drag, paste and delete. As a drag source, the
 * transfer handler exports the selected writable database service, except the local database, for
 * a move. The same tree is its own DropTargetListener. dragEnter and dragOver mark the node under
 * the pointer through the renderer's drag node, and drop picks a path by flavour: document lists
 * are transferred as a Task, file lists go to FileImporterManager, and dragged services are moved
 * with moveTo. The delete and paste actions are enabled or disabled by listeners that track the
 * selection and the clipboard flavour.
 */
package com.nordedex.iseek.gui;

import com.nordedex.core.documents.DocumentImporter;
import com.nordedex.core.documents.DocumentListSelection;
import com.nordedex.core.documents.DocumentTransferHandler;
import com.nordedex.core.services.Service;
import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseServiceActions;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.iseek.application.ISeekServices;
import com.nordedex.iseek.plugin.FileImporterManager;
import com.nordedex.utilities.Utils;

import java.awt.Color;
import java.awt.Component;
import java.awt.Point;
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
import java.io.IOException;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JTree;
import javax.swing.ToolTipManager;
import javax.swing.TransferHandler;
import javax.swing.UIManager;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreePath;

import unnamed.Task;
import unnamed.TaskListener;

/**
 *
 * A Components that shows to hierarchical representation of the 
 * services available to the user
 *
 */
public class ServiceTree extends JTree implements DocumentImporter, DropTargetListener {

    /**
     * Created by the field initializer before the constructor body runs, so the anonymous
     * TransferHandler below can use it for document flavour checks and for paste imports.
     */
    private final DocumentTransferHandler documentTransferHandler = new DocumentTransferHandler();

    /**
     * Creates a new instance of ServiceTree
     */
    public ServiceTree() {
        // Reusing the closed-folder icon as the leaf icon makes services with no children look
        // like closed folders; ServiceRenderer replaces it when the service has its own icons.
        ServiceRenderer serRen = new ServiceTree.ServiceRenderer();
        serRen.setLeafIcon(serRen.getClosedIcon());
        setCellRenderer(serRen);
        // A JTree shows per-cell tooltips only once it is registered with the ToolTipManager; the
        // renderer sets each tooltip from the service description.
        ToolTipManager.sharedInstance().registerComponent(this);

        setDragEnabled(true);
        // The property name passed here only drives the default behaviour; export and import are
        // overridden below.
        setTransferHandler(new TransferHandler("folder") {
            @Override
            public int getSourceActions(JComponent comp) {
                // Only MOVE is offered as a source action, so dragging a service out of the tree
                // is always a relocation, never a copy.
                return MOVE;
            }


            @Override
            protected Transferable createTransferable(JComponent c) {
                // The export uses the selected node, not the node under the pointer, so a drag
                // carries whatever service is selected when it starts.
                GeneiousService service = getSelectedService().getInternalService();

                if(service instanceof WritableDatabaseService) {
                    WritableDatabaseService writableDatabaseService = (WritableDatabaseService) service;
                    // Returning null cancels the export, so the local database service can never
                    // be dragged.
                    if(writableDatabaseService == ISeekServices.getLocalDatabaseService()) {
                        return null;
                    }
                    return new WritableDatabaseServiceTransferable(writableDatabaseService);
                }
                return null;
            }

            @Override
            public boolean importData(JComponent comp, Transferable t) {
                return documentTransferHandler.importData(comp, t);
            }

            @Override
            public boolean canImport(JComponent comp, DataFlavor[] transferFlavors) {
                // A paste is allowed only if the clipboard holds a flavour the document handler
                // accepts and the selected service is writable, so pasted content always goes into
                // the selected node.
                if(!documentTransferHandler.canImport(comp, transferFlavors)) {
                    return false;
                }
                return getSelectedService().getInternalService() instanceof WritableDatabaseService;
            }
        });

        // Bound to the tree's "delete" action; it does nothing when nothing is selected, when the
        // selection is not a writable database service, or when DeleteFolderAction refuses the
        // folder.
        getActionMap().put("delete", new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                Service selectedService = getSelectedService();
                if(selectedService == null) {
                    return;
                }
                GeneiousService serv = selectedService.getInternalService();
                if(serv instanceof WritableDatabaseService) {
                    WritableDatabaseService service = (WritableDatabaseService) serv;
                    if(WritableDatabaseServiceActions.DeleteFolderAction.canDeleteFolder(service)) {
                        WritableDatabaseServiceActions.DeleteFolderAction.deleteFolder(service);
                    }
                }

            }
        });

        // The standard paste action calls this component's TransferHandler, so pastes arrive in
        // importData above.
        getActionMap().put("paste-from-clipboard", TransferHandler.getPasteAction());

        // Paste is enabled only while the clipboard holds a folder flavour; the listener asserts
        // it runs on the event dispatch thread because it changes Swing action state.
        DocumentTransferHandler.addDocumentFlavourListener(new DocumentTransferHandler.DocumentFlavourListener() {
            public void flavourChanged(boolean isFolderFlavor) {
                Utils.assertIsDispatchThread();
                getActionMap().get("paste-from-clipboard").setEnabled(isFolderFlavor);
            }
        });

        // Keeps "delete" enabled exactly when the selected node wraps a writable database service.
        addTreeSelectionListener(new TreeSelectionListener() {
            public void valueChanged(TreeSelectionEvent e) {
                Service selectedService = getSelectedService();
                boolean enableDeletion = selectedService != null && selectedService.getInternalService() instanceof WritableDatabaseService;
                getActionMap().get("delete").setEnabled(enableDeletion);
            }
        });

        // Paste starts disabled until the flavour listener first reports a folder flavour.
        getActionMap().get("paste-from-clipboard").setEnabled(false);

        // Installing this DropTarget replaces the one Swing set up for the TransferHandler, so
        // drags onto the tree go through the listener methods below rather than importData, which
        // stays reachable through paste.
        setDropTarget(new DropTarget(ServiceTree.this, DnDConstants.ACTION_COPY_OR_MOVE, this));

    }


    /**
     * Copies or moves the given documents into the selected WritableDatabaseService
     * @param documents the Documents to import
     */
    public Task importDocuments(DocumentListSelection documents, DuplicateNamePolicy duplicateNamePolicy) {
        // Needs a selection, because the target is the selected service; for a non-writable target
        // the user sees a message and the caller gets null instead of a Task.
        GeneiousService geneiousService = getSelectedService().getInternalService();
        if (!(geneiousService instanceof WritableDatabaseService)) {
            Dialogs.showMessageDialog("You cannot move documents to this service.");
            return null;
        }
        WritableDatabaseService targetService = (WritableDatabaseService) geneiousService;

        // Whether documents are copied or moved is decided by the selection object itself, not
        // here.
        return documents.transferDocuments(targetService, duplicateNamePolicy);
    }

    /**
     * Should return a name which uniquely identifies which WritableDatabaseService to import into
     * @return the unique id of the selected service
     */
    public String getUniqueIdentifier() {
        // Reads the selected node, so a selection must exist when this is called.
        return getSelectedService().getInternalService().getUniqueID();
    }




    /**
     * Gets the currently selected Service
     * @return the currently selected Service
     */
    public Service getSelectedService() {
        // Returns null when nothing is selected; otherwise the last path element is assumed to be
        // a DefaultMutableTreeNode whose user object is a Service.
        TreePath path = getSelectionPath();
        if (path == null) {
            return null;
        }
        DefaultMutableTreeNode serNode = (DefaultMutableTreeNode)
        path.getLastPathComponent();
        if (serNode == null) {
            return null;
        }
        return (Service)serNode.getUserObject();
    }

    /**
     * Draws each service with its own 16-pixel icon, its tree label and its description as
     * tooltip, and draws the current drop target as if it were selected.
     */
    static class ServiceRenderer extends DefaultTreeCellRenderer {

        /**
         * The node under the drag pointer, or null when no drag is over the tree; set by the drop
         * listener methods, which repaint afterwards.
         */
        private DefaultMutableTreeNode dDnode;

        /** Creates a new instance of ServiceRenderer */
        public ServiceRenderer() {
        }

        @Override
        public Component getTreeCellRendererComponent(JTree tree,
          Object value, boolean sel, boolean expanded, boolean leaf, int row,
          boolean hasFocus)
        {

            // Passing true for the drop-target node gives it the selected look, while the colour
            // choice below still uses the real selection flag.
            super.getTreeCellRendererComponent(tree, value, dDnode == value ? true : sel, expanded,
              leaf, row, hasFocus);

            if (value instanceof DefaultMutableTreeNode) {

                // A selection in a tree without focus gets a light gray background and black text;
                // a focused selection uses the look-and-feel selection colours.
                if (sel && !hasFocus) {
                    setBackgroundSelectionColor(new Color(220, 220, 220));
                    setForeground(Color.black);
                } else if (sel) {
                    setBackgroundSelectionColor(
                        UIManager.getColor("Tree.selectionBackground"));
                    setForeground(UIManager.getColor("Tree.selectionForeground"));
                }


                Object userObject = ((DefaultMutableTreeNode)value)
                  .getUserObject();
                if (userObject instanceof Service) {
                    Service serv = (Service) userObject;
                    Icons icons = serv.getIcons();
                      if (icons != null) {
                        setIcon(icons.getIcon16());
                      }
                    // The colour is applied only when the label is wrapped in HTML. For an
                    // unavailable service labelled "Local" the text becomes <html> <body> <font
                    // color="gray">Local</font> </body> </html>; an available plain label stays
                    // plain and keeps the renderer's own foreground.
                    String label = serv.getServiceTreeLabel(expanded, true);
                    String color = "black";

                    boolean shouldRenderHtml = false;
                    if(!serv.isAvailable()) {
                        color = "gray";
                        shouldRenderHtml = true;
                    }

                    // White text is used only when the cell has focus and is either selected or
                    // the drop target, so it stays readable on the focused selection background.
                    if(hasFocus) {
                        if(sel || dDnode == value) {
                            color = "white";
                        }
                    }
                    //in general HTML is more flexable
                    if(label.indexOf('<') >= 0) {
                        shouldRenderHtml = true;
                    }
                    if(shouldRenderHtml) {
                        label = "<html> <body> <font color=\"" + color + "\">" + label + "</font> </body> </html>";
                    }
                    setText(label);
                    setToolTipText(serv.getDescription());
                }
            }

            return this;
        }

        /**
         * Callers must repaint the tree afterwards, because the renderer only reads this value
         * while painting.
         */
        public void setDragDropNode(DefaultMutableTreeNode node) {
            dDnode = node;
        }

        /**
         * Assumes the value is a DefaultMutableTreeNode holding a Service; any other value throws
         * ClassCastException.
         */
        protected Service getService(Object value) {
            return (Service)((DefaultMutableTreeNode)value).getUserObject();
        }
    }





    /**
     * Also called from dragOver on every pointer move, so the drop-target highlight follows the
     * pointer. A dragged service that cannot be moved onto the node under the pointer clears the
     * highlight.
     */
    public void dragEnter(DropTargetDragEvent evt) {
        Point location = evt.getLocation();
        if(evt.getCurrentDataFlavorsAsList().contains(WritableDatabaseServiceTransferable.writableServiceFlavor) && !canMoveFolder(evt)) {
            ((ServiceRenderer)getCellRenderer()).setDragDropNode(null);
            repaint();
            return;
        }
        // Any node under the pointer is highlighted here, even one that dragOver has just rejected
        // as a drop target.
        TreePath path = getPathForLocation(
            (int)location.getX(), (int)location.getY());
        if (path != null) {
            DefaultMutableTreeNode node =
                (DefaultMutableTreeNode)path.getLastPathComponent();

            ((ServiceRenderer)getCellRenderer()).setDragDropNode(node);
        } else {
            ((ServiceRenderer)getCellRenderer()).setDragDropNode(null);
        }
        repaint();
    }

    public void dragOver(DropTargetDragEvent evt) {
        // Only a writable service that is not read-only counts as a destination; anything else
        // comes back as null.
        WritableDatabaseService destination = getDropOver(evt.getLocation());
        // A dragged service is accepted as MOVE only when canMoveFolder approves; other flavours
        // are rejected off a writable target and otherwise accepted with the user's current drop
        // action.
        if(evt.getCurrentDataFlavorsAsList().contains(WritableDatabaseServiceTransferable.writableServiceFlavor)) {
            if(canMoveFolder(evt)) {
                evt.acceptDrag(DnDConstants.ACTION_MOVE);
            }
            else {
                evt.rejectDrag();
            }
        }
        else if(destination == null) {
            evt.rejectDrag();
        }
        else if(!(destination instanceof WritableDatabaseService)) {
            evt.acceptDrag(DnDConstants.ACTION_COPY);
        }
        else {
            evt.acceptDrag(evt.getDropAction());
        }
        dragEnter(evt);
    }

    /**
     * Unlike getDropOver, this accepts read-only writable services as destinations and leaves the
     * decision to the dragged service's canMoveTo; flavour or I/O failures are reported and count
     * as refusal.
     */
    private boolean canMoveFolder(DropTargetDragEvent evt) {
        WritableDatabaseService destination = getWritableDatabaseServiceAt(evt.getLocation());
        if(destination == null) {
            return false;
        }
        try {
            WritableDatabaseService service = (WritableDatabaseService) evt.getTransferable().getTransferData(WritableDatabaseServiceTransferable.writableServiceFlavor);
            return service.canMoveTo(destination);
        } catch (UnsupportedFlavorException e) {
            ErrorUtilities.handleException(e);
        } catch (IOException e) {
            ErrorUtilities.handleException(e);
        }
        return false;
    }

    /**
     * Runs when the user changes modifier keys mid-drag. When both bits are set, for example
     * ACTION_COPY_OR_MOVE, copy wins over move.
     */
    public void dropActionChanged(DropTargetDragEvent evt) {
        WritableDatabaseService destination = getDropOver(evt.getLocation());
        if(destination == null) {
            evt.rejectDrag();
        }
        else {
            if (!(destination instanceof WritableDatabaseService)) {
                evt.acceptDrag(DnDConstants.ACTION_COPY);
            }
            if((evt.getDropAction() & DnDConstants.ACTION_COPY) != 0){
                evt.acceptDrag(DnDConstants.ACTION_COPY);
            }
            else if((evt.getDropAction() & DnDConstants.ACTION_MOVE) != 0) {
                evt.acceptDrag(DnDConstants.ACTION_MOVE);
            }
            Logs.fine("accept3");
        }
    }

    /**
     * Leaving the tree clears the highlight so no node stays drawn as the target.
     */
    public void dragExit(DropTargetEvent evt) {
        ((ServiceRenderer)getCellRenderer()).setDragDropNode(null);
        repaint();
    }

    /**
     * Returns null when the pointer is not over a node, when the node's service is not a
     * WritableDatabaseService, or when that service is read-only.
     */
    private WritableDatabaseService getDropOver(Point location) {
        TreePath path = getPathForLocation((int)location.getX(), (int)location.getY());
        if(path == null) {
            return null;
        }
        DefaultMutableTreeNode node =
            (DefaultMutableTreeNode)path.getLastPathComponent();
        GeneiousService geneiousService = ((Service)node.getUserObject()).getInternalService();
        if(geneiousService instanceof WritableDatabaseService) {
            WritableDatabaseService writableDatabaseService = (WritableDatabaseService)geneiousService;
            return (!writableDatabaseService.isReadOnly() ? writableDatabaseService : null);
        }
        return null;
    }

    /**
     * Same lookup as getDropOver but without the read-only check; used for service moves, where
     * canMoveTo decides.
     */
    private WritableDatabaseService getWritableDatabaseServiceAt(Point point) {
        Service service = getServiceAt(point);
        if(service == null) {
            return null;
        }
        GeneiousService geneiousService = service.getInternalService();
        if(geneiousService instanceof WritableDatabaseService) {
            return (WritableDatabaseService) geneiousService;
        }
        return null;
    }

    /**
     * Returns null off any node; the node's user object is assumed to be a Service.
     */
    private Service getServiceAt(Point point) {
        TreePath path = getPathForLocation((int)point.getX(), (int)point.getY());
        if(path == null) {
            return null;
        }
        DefaultMutableTreeNode node =
            (DefaultMutableTreeNode)path.getLastPathComponent();
        return (Service)node.getUserObject();
    }

    /**
     * The highlight is cleared first, and the final repaint clears it from the screen. The flavour
     * checks run in order, so a transferable that offers a document list is always handled as
     * documents, even if it also offers files or a service.
     */
    public void drop(DropTargetDropEvent evt) {
        Point location = evt.getLocation();
        ((ServiceRenderer)getCellRenderer()).setDragDropNode(null);
        if (evt.isDataFlavorSupported(DocumentListSelection.DOCUMENT_LIST_FLAVOR)) {
            WritableDatabaseService targetService = getDropOver(location);
            if (targetService == null) {
                repaint();
                return;
            }

            Transferable transfer = evt.getTransferable();
            DocumentListSelection selection;
            try {
                selection = (DocumentListSelection)transfer.getTransferData(DocumentListSelection.DOCUMENT_LIST_FLAVOR);
                // The documents are moved when the drop action includes the MOVE bit and copied
                // otherwise; name clashes use promptAndReplace.
                selection.setMove((evt.getDropAction() & DnDConstants.ACTION_MOVE) != 0);
                Task transferTask = selection.transferDocuments(targetService, DuplicateNamePolicy.promptAndReplace);
                transferTask.addTaskListener(new TaskListener() {
                    public void taskStarted() {
                    }
                    public void taskMessage(String message) {
                    }
                    public void taskFinished() {
                    }
                    public void taskFailed(String errorMessage) {
                    }
                    public void taskWarning(String message) {
                    }
                });
                // Success is reported as soon as the transfer Task exists, not when it finishes.
                evt.dropComplete(true);
            } catch (UnsupportedFlavorException e) {
                evt.dropComplete(false);
                assert false : "why is this happening!";
            } catch (IOException e) {
                evt.dropComplete(false);
                assert false : "why is this happening!";
            }
        } else if (evt.isDataFlavorSupported(DataFlavor.javaFileListFlavor)){
            // For file drops the service under the pointer need not be writable; targetFolder then
            // stays null and FileImporterManager gets null as the target.
            WritableDatabaseService targetFolder = null;

            Service serv = getServiceAt(location);
            if(serv == null) {
                repaint();
                return;
            }
            if(serv.getInternalService() instanceof WritableDatabaseService) {
                targetFolder = (WritableDatabaseService)serv.getInternalService();
            }
            FileImporterManager.handleDrop(evt, targetFolder, true, true);
        }
        else if(evt.isDataFlavorSupported(WritableDatabaseServiceTransferable.writableServiceFlavor)) {
            // A dragged service is moved only if the destination's canMoveTo check passes; a
            // refused move returns early after a repaint.
            WritableDatabaseService destination = getWritableDatabaseServiceAt(location);
            if(destination == null) {
                repaint();
                return;
            }
            try {
                WritableDatabaseService service = (WritableDatabaseService) evt.getTransferable().getTransferData(WritableDatabaseServiceTransferable.writableServiceFlavor);
                if(!service.canMoveTo(destination)) {
                    repaint();
                    return;
                }
                // moveTo can throw DatabaseServiceException; that case, like flavour and I/O
                // errors, is reported and the drop is marked failed.
                service.moveTo(destination);
                evt.dropComplete(true);
            } catch (UnsupportedFlavorException e) {
                evt.dropComplete(false);
                ErrorUtilities.handleException(e);
            } catch (IOException e) {
                evt.dropComplete(false);
                ErrorUtilities.handleException(e);
            } catch (DatabaseServiceException e) {
                evt.dropComplete(false);
                ErrorUtilities.handleException(e);
            }
        }
        else {
            // Any other flavour fails the drop.
            evt.dropComplete(false);
        }
        repaint();
    }

    /**
     * Carries a service during an in-JVM drag under a single flavour whose representation class is
     * WritableDatabaseService, so getTransferData hands back the same object.
     */
    private static class WritableDatabaseServiceTransferable implements Transferable {
        public static final DataFlavor writableServiceFlavor = new DataFlavor(WritableDatabaseService.class, "WritableDatabaseService");
        private WritableDatabaseService service;

        public WritableDatabaseServiceTransferable(WritableDatabaseService service) {
            this.service = service;
        }

        public DataFlavor[] getTransferDataFlavors() {
            return new DataFlavor[] {writableServiceFlavor};
        }

        public boolean isDataFlavorSupported(DataFlavor flavor) {
            return writableServiceFlavor.equals(flavor);
        }

        public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
            // Returns the wrapped service whatever flavour is asked for.
            return service;
        }
    }
}
