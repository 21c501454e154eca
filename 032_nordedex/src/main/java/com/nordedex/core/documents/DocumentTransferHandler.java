/*
 * Swing transfer handler that moves document selections between components by drag and drop and
 * through the clipboard. Components that are DocumentDragSource supply the Transferable and drag
 * image, and components that are DocumentImporter receive the documents. Clipboard export reads
 * the DocumentListSelection from the transferable, registers it as clipboard owner, then lets
 * exportDone record move and link flags on it. A static Runnable, shared by every instance,
 * handles imports whose transferable lacks the document list flavor.
 */
package com.nordedex.core.documents;

import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.common.logging.ActivityLog;
import com.nordedex.geneious.common.privateapi.ClipboardReader;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;

import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.InputEvent;
import java.awt.image.BufferedImage;
import java.io.IOException;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.TransferHandler;
import javax.swing.UIManager;
import javax.swing.border.MatteBorder;

public class DocumentTransferHandler extends TransferHandler {

    private static final String HIDDEN_FOLDER_NAME = "copyAndPasteTemporaryReferenceDocuments";

    /**
     * Client property key: any non-null value on a component widens getSourceActions from copy
     * only to copy, move and link.
     */
    public static final String TABLE_IS_LOCAL = "tableIsLocal";


    public DocumentTransferHandler() {
    }

    protected Transferable createTransferable(JComponent component) {
        if (component instanceof DocumentDragSource) {
            return ((DocumentDragSource) component).exportDocuments();
        }
        return null;
    }

    public void exportAsDrag(JComponent comp, InputEvent e, int action) {
        if (comp instanceof DocumentDragSource) {
            // The drag image is set before super.exportAsDrag starts the gesture, so this drag
            // shows it.
            setDragImage(((DocumentDragSource) comp).getDragImage());
        }
        super.exportAsDrag(comp, e, action);
    }

    public void exportToClipboard(JComponent comp, Clipboard clip,
                                  int action) throws IllegalStateException {
        // Masks the requested action by what the component allows; e.g. MOVE requested on a
        // component without TABLE_IS_LOCAL gives MOVE & COPY = NONE, so nothing is exported.
        action = action & getSourceActions(comp);

        if (action != NONE) {
            Transferable t = createTransferable(comp);
            if (t != null) {
                try {
                    DocumentListSelection documentListSelection = (DocumentListSelection) t.getTransferData(DocumentListSelection.annotatedDocumentListFlavor);
                    // An empty selection leaves here without touching the clipboard and without
                    // calling exportDone.
                    if (documentListSelection.isEmpty()) {
                        return;
                    }
                    // Clearing this flag is what makes exportDone record the move and link flags
                    // for clipboard exports.
                    documentListSelection.setSelectAfterTransfer(false);
                    // Only selections whose first document is in the local repository are reported
                    // to ClipboardReader.
                    if (documentListSelection.isFirstInLocalRepository()) {
                        ClipboardReader.documentsCopied(documentListSelection.getUrns());
                    }
                    // The selection is passed as the ClipboardOwner, so it is notified when other
                    // content replaces it.
                    clip.setContents(t, documentListSelection);
                } catch (UnsupportedFlavorException ufe) {
                    // When the document flavor cannot be read, the transferable still goes on the
                    // clipboard, just with no owner.
                    clip.setContents(t, null);
                } catch (IOException ieo) {
                    clip.setContents(t, null);
                }
                exportDone(comp, t, action);
                return;
            }
        }
        // Reached when the masked action is NONE or the component yields no transferable.
        exportDone(comp, null, NONE);
    }

    public int getSourceActions(JComponent c) {
        ActivityLog.log("Drag component: " + c);
        if (c.getClientProperty(TABLE_IS_LOCAL) != null) {
        return TransferHandler.COPY_OR_MOVE |
               TransferHandler.LINK;
        } else {
            return COPY;
        }
    }
    
    public boolean importData(JComponent c, Transferable t) {
        if(t == null) {
            return false;
        }
        if(c instanceof DocumentImporter) {
            DocumentImporter importer = (DocumentImporter)c;

            if(t.isDataFlavorSupported(DocumentListSelection.annotatedDocumentListFlavor)) {
                DocumentListSelection list = null;
                try {
                    list = (DocumentListSelection)t.getTransferData(DocumentListSelection.annotatedDocumentListFlavor);
                } catch(UnsupportedFlavorException ufe) {
                    ErrorUtilities.handleError(ufe);
                    return false;
                } catch(IOException ioe) {
                    ErrorUtilities.handleError(ioe);
                    return false;
                }

                // Documents from a different source prompt before replacing duplicates; when the
                // source identifier equals the importer's, duplicates get unique names instead.
                DocumentImporter.DuplicateNamePolicy duplicateNamePolicy = DocumentImporter.DuplicateNamePolicy.promptAndReplace;
                if(list.getSourceIdentifier().equals(importer.getUniqueIdentifier())) {
                    duplicateNamePolicy = DocumentImporter.DuplicateNamePolicy.giveUniqueName;
                }
                importer.importDocuments(list, duplicateNamePolicy);
                return true;
            } else {
                // fall back to the registered clipboard import action
                importFromClipboardAction.run();
            }
        }

        return false;
    }

    protected void exportDone(JComponent c, Transferable data, int moveType) {
        if(data == null) {
            return;
        }
        try {
            DocumentListSelection list = (DocumentListSelection)data.getTransferData(DocumentListSelection.annotatedDocumentListFlavor);
            // Flags are only recorded when select-after-transfer is off; e.g. moveType
            // COPY_OR_MOVE (3) gives 3 & MOVE != 0, so move is true, and 3 & LINK = 0, so alias is
            // false.
            if(!list.isSelectAfterTransfer()) {
                list.setMoveAndAlias((moveType & TransferHandler.MOVE) != 0, (moveType & TransferHandler.LINK) != 0);
            }
        } catch(UnsupportedFlavorException ufe) {
            ufe.printStackTrace();
        } catch(IOException ieo) {
            ieo.printStackTrace();
        }
    }

    /**
     * Accepts if any offered flavor is plain text, a file list, the optional flavor when it is
     * defined, or the document list flavor, which is matched by identity rather than equals.
     */
    public boolean canImport(JComponent c, DataFlavor[] flavors) {
        ActivityLog.log("can import: " + c);
        for (DataFlavor flavor : flavors) {
            if (DataFlavor.stringFlavor.equals(flavor)
                    || DataFlavor.javaFileListFlavor.equals(flavor)
                    || (com.nordedex.utilities.DataFlavors.optionalFlavor != null && com.nordedex.utilities.DataFlavors.optionalFlavor.equals(flavor))
                    || flavor == DocumentListSelection.annotatedDocumentListFlavor) {
                return true;
            }
        }
        return false;
    }

    /**
     * Static, so one action set by setImportFromClipboardAction serves every handler instance.
     */
    private static Runnable importFromClipboardAction = null;

    public static void setImportFromClipboardAction(Runnable importFromClipboardAction) {
        DocumentTransferHandler.importFromClipboardAction = importFromClipboardAction;
    }

    public static void documentLostOwnershipOfClipbaord(String[] urn) {
        ClipboardReader.documentsLostClipboardOwnership(urn);
    }

    /**
     * Every call passes the same fixed folder name, so all callers share one hidden folder per
     * repository.
     */
    static WritableDatabaseService getHiddenFolder(WritableDatabaseService repository) throws DatabaseServiceException {
        return repository.getHiddenFolder(HIDDEN_FOLDER_NAME, true);
    }

    public static Image getDragImage(String text, Icon icon, Font font) {
        JLabel transferLabel = new JLabel();
        transferLabel.setIcon(icon);
        transferLabel.setText(text);
        transferLabel.setFont(font);

        // Only labels with text get the opaque selection colours and side borders; an icon-only
        // label paints on a transparent background.
        if (text != null) {
            transferLabel.setOpaque(true);
            transferLabel.setBorder(new MatteBorder(0, 3, 0, 3, UIManager.getDefaults().getColor("List.selectionBackground")));
            transferLabel.setForeground(UIManager.getDefaults().getColor("List.selectionForeground"));
            transferLabel.setBackground(UIManager.getDefaults().getColor("List.selectionBackground"));
        }
        // The label sits in no container, so it must be sized by hand or paint would draw nothing.
        transferLabel.setSize(transferLabel.getPreferredSize());

        // The image is enlarged by these margins and the label painted offset by them, leaving
        // transparent space to the left and top; on a Mac that is 12 scaled pixels to the left
        // rather than 18.
        int missingLeftIcon = GuiUtilities.getScaledValue(SystemUtilities.isMac() ? 12 : 18);
        int missingTopIcon = GuiUtilities.getScaledValue(4);

        BufferedImage image = new BufferedImage(transferLabel.getPreferredSize().width + missingLeftIcon,
                transferLabel.getPreferredSize().height + missingTopIcon, BufferedImage.TYPE_4BYTE_ABGR);
        Graphics g = image.createGraphics();
        g.translate(missingLeftIcon, missingTopIcon);

        transferLabel.paint(g);
        g.dispose();

        return image;
    }

}
