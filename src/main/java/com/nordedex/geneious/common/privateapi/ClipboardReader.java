package com.nordedex.geneious.common.privateapi;

import com.nordedex.core.documents.DocumentListSelection;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.SequenceSelection;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.FlavorEvent;
import java.awt.datatransfer.FlavorListener;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.Action;

import org.virion.jam.util.SimpleListener;

/**
 * Reads documents from the system clipboard and tells listeners when its contents change.
 */
public final class ClipboardReader {
    /** The flavor of a {@link SelectedRegionFromDocument} on the clipboard. */
    public static final DataFlavor SELECTED_REGION_FLAVOR = new DataFlavor(SelectedRegionFromDocument.class, "Selected region from document");

    private static final List<SimpleListener> listeners = new CopyOnWriteArrayList<SimpleListener>();
    private static boolean listeningToClipboard = false;

    private ClipboardReader() {
    }

    /**
     * A region selected in a document, as copied to the clipboard.
     */
    public static final class SelectedRegionFromDocument {
        private final AnnotatedPluginDocument document;
        private final SequenceSelection selection;

        public SelectedRegionFromDocument(AnnotatedPluginDocument document, SequenceSelection selection) {
            this.document = document;
            this.selection = selection;
        }

        public AnnotatedPluginDocument getDocument() {
            return document;
        }

        public SequenceSelection getSelection() {
            return selection;
        }
    }

    /**
     * @return the documents on the clipboard, or null if it holds none
     */
    public static List<AnnotatedPluginDocument> readDocuments() {
        return ClipboardAccess.getClipboardDocuments();
    }

    /**
     * Adds a listener told whenever the kinds of data on the system clipboard change.
     */
    public static synchronized void addClipboardListener(SimpleListener listener) {
        listeners.add(listener);
        if (!listeningToClipboard) {
            Clipboard clipboard = systemClipboard();
            if (clipboard != null) {
                clipboard.addFlavorListener(new FlavorListener() {
                    public void flavorsChanged(FlavorEvent e) {
                        for (SimpleListener l : listeners) {
                            l.objectChanged();
                        }
                    }
                });
                listeningToClipboard = true;
            }
        }
    }

    /**
     * Enables the paste actions if the clipboard holds documents, otherwise disables them.
     */
    public static void updatePasteActions(Action pasteWithoutAnnotations, Action pasteReverseComplement) {
        boolean documentsOnClipboard = hasDocuments();
        pasteWithoutAnnotations.setEnabled(documentsOnClipboard);
        pasteReverseComplement.setEnabled(documentsOnClipboard);
    }

    /**
     * @return whether the system clipboard holds documents
     */
    static boolean hasDocuments() {
        Clipboard clipboard = systemClipboard();
        if (clipboard == null) {
            return false;
        }
        try {
            return clipboard.isDataFlavorAvailable(DocumentListSelection.annotatedDocumentListFlavor);
        } catch (IllegalStateException e) { // in use by another application
            return false;
        }
    }

    private static Clipboard systemClipboard() {
        try {
            return Toolkit.getDefaultToolkit().getSystemClipboard();
        } catch (RuntimeException e) { // headless
            return null;
        }
    }
}
