package com.nordedex.geneious.common.privateapi;

import com.nordedex.core.documents.DocumentListSelection;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.utilities.Utils;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.util.List;

import javax.swing.Action;

import org.virion.jam.util.SimpleListener;

/**
 * What the sequence viewer's paste actions need to know about the system clipboard.
 */
public final class ClipboardSupport {
    private ClipboardSupport() {
    }

    public static void addClipboardListener(SimpleListener listener) {
        ClipboardReader.addClipboardListener(listener);
    }

    /**
     * Enables the paste variants that need documents only when the clipboard holds documents.
     */
    public static void updatePasteActions(Action pasteWithoutAnnotations, Action pasteReverseComplement) {
        ClipboardReader.updatePasteActions(pasteWithoutAnnotations, pasteReverseComplement);
    }

    /**
     * @return the documents on the clipboard, or null if it holds none
     */
    public static List<AnnotatedPluginDocument> getDocumentsOnClipboard() {
        return ClipboardAccess.getClipboardDocuments();
    }

    /**
     * @param fromDocuments true to take the single sequence document on the clipboard; false to take the
     *                      sequence the clipboard offers as a sequence, which for a copied alignment row is
     *                      its gapped form
     * @return the sequence on the clipboard, or null if there is no single sequence on it
     */
    public static SequenceDocument getSequenceOnClipboard(boolean fromDocuments) {
        if (fromDocuments) {
            List<AnnotatedPluginDocument> documents = getDocumentsOnClipboard();
            if (documents == null || documents.size() != 1) {
                return null;
            }
            PluginDocument document = documents.get(0).getDocumentOrNull();
            return document instanceof SequenceDocument ? (SequenceDocument) document : null;
        }
        Clipboard clipboard;
        try {
            clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
        } catch (RuntimeException e) { // headless
            return null;
        }
        try {
            if (!clipboard.isDataFlavorAvailable(DocumentListSelection.annotatedDocumentListFlavor)
                    || !clipboard.isDataFlavorAvailable(Utils.SEQUENCE_DOCUMENT_FLAVOR)) {
                return null;
            }
            return (SequenceDocument) clipboard.getData(Utils.SEQUENCE_DOCUMENT_FLAVOR);
        } catch (UnsupportedFlavorException e) {
            return null;
        } catch (IOException e) {
            return null;
        } catch (IllegalStateException e) { // in use by another application
            return null;
        }
    }
}
