/*
 * Sorts the documents chosen for export into loaded ones, each wrapped in a DocumentPair, and ones
 * whose content could not be loaded, kept only by name. The constructor does all the sorting, so
 * every later query reads these two lists. The alignment and sequence-list checks and accessors
 * look only at the first loaded document. showExportReport shows nothing when every document
 * loaded. Otherwise it chooses an error or warning dialog from the two counts, parented on the
 * progress frame's window when there is one.
 */
package com.nordedex.plugins.ncbi.importexport;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.ProgressFrame;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;

import java.awt.Window;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jebl.util.ProgressListener;

/**
 * Utility class to report failure of a document export
 *
 */
public class DocumentExportReporter {

    private final Window window;
    /**
     * Loaded documents in input order; element 0 decides the alignment and sequence-list checks.
     */
    private final List<DocumentPair> documents = new ArrayList<DocumentPair>();
    /**
     * Display names of documents whose getDocumentOrNull returned null.
     */
    private final List<String> unloadedNames = new ArrayList<String>();


    public DocumentExportReporter(AnnotatedPluginDocument[] annotatedDocuments, ProgressListener progressListener) {
        for (AnnotatedPluginDocument annotatedDocument : annotatedDocuments) {
            PluginDocument document = annotatedDocument.getDocumentOrNull();
            if (document == null) {
                unloadedNames.add(annotatedDocument.getName());
            } else {
                documents.add(new DocumentPair(annotatedDocument, document));
            }
        }
        // Stays null unless the listener is a ProgressFrame; the dialogs are then shown with no
        // parent window.
        window = windowOf(progressListener);
    }

    public DocumentPair getAlignment() {
        if (!isAlignment()) {
            throw new UnsupportedOperationException("Document is not alignment");
        }
        return documents.get(0);
    }

    public DocumentPair getSequenceList() {
        if (!isSequenceList()) {
            throw new UnsupportedOperationException("Document is not a SequenceListDocument");
        }
        return documents.get(0);
    }

    /**
     * Plain documents only; an alignment or sequence list must be fetched through getAlignment or
     * getSequenceList, and those return only the first loaded document.
     */
    public List<DocumentPair> getExportableDocuments() {
        if (!isAlignment() && !isSequenceList()) {
        return Collections.unmodifiableList(documents);} else {
            throw new UnsupportedOperationException("Document is an alignment or sequence list");
        }
    }

    /**
     * Needs at least one loaded document, since ArrayList.get(0) throws IndexOutOfBoundsException
     * when the list is empty.
     */
    public boolean isAlignment() {
        return documents.get(0).isAlignment();
    }

    public boolean isSequenceList() {
        return documents.get(0).isSequenceList();
    }

    private static Window windowOf(ProgressListener progressListener) {
        Window window = null;
        if (progressListener instanceof ProgressFrame) {
            window = ((ProgressFrame) progressListener).getWindow();
        }
        return window;
    }

    public boolean isEmpty() {
        return documents.isEmpty();
    }

    public void showExportReport() {
        if (!allLoaded()) {
            showExportFailure();
        }
    }

    private boolean allLoaded() {
        return unloadedNames.isEmpty();
    }

    /**
     * Counts loaded and unloaded documents together, so the dialog choice reflects the whole
     * selection.
     */
    public int getDocumentCount() {
        return documents.size() + unloadedNames.size();
    }

    /**
     * Only called when something failed, so a count of 1 means the single document is the unloaded
     * one. For example, 3 documents with 1 unloaded give the partial-failure warning, which names
     * that one document.
     */
    private void showExportFailure() {
        if (getDocumentCount() == 1) {
            showSingleUnloadedDialog();
        } else {
            showNoneExportedDialog();
        }
    }

    private void showNoneExportedDialog() {
        // With no loaded documents the error names none of them; a mixed selection gets a warning
        // that lists the unloaded names.
        if (isEmpty()) {
            showAllUnloadedDialog();
        } else {
            showPartialFailureDialog();
        }
    }

     private void showSingleUnloadedDialog() {
        // describeSingleUnloaded reads only element 0, so it is given a one-item list of the first
        // unloaded name.
        String message = describeSingleUnloaded(Collections.singletonList(unloadedNames.get(0)));
        showError(message, "Document Not Exported");
    }
    private void showAllUnloadedDialog() {
        String message = "Documents were not exported because they could not be loaded.";
        showError(message, "Documents Not Exported");
    }

    private void showPartialFailureDialog() {
        String message = describeUnloaded();
        showWarning(message, "Not All Documents Exported");
    }

    private String describeUnloaded() {
        return unloadedNames.size() == 1 ? describeSingleUnloaded(unloadedNames) : describeUnloadedMultiple();
    }

    private String describeUnloadedMultiple() {
        return "The following documents were not be exported because they could not be loaded:\n" +
                StringUtilities.join("\n", unloadedNames);
    }

    private static String describeSingleUnloaded(final List<String> unloadedNames) {
        return "Document " + unloadedNames.get(0) + " could not be exported because it could not be loaded.";
    }

    private void showWarning(String message, String title) {
        showDialog(message, title, Dialogs.DialogIcon.WARNING);
    }

    private void showError(String message, String title) {
        showDialog(message, title, Dialogs.DialogIcon.ERROR);
    }

    private void showDialog(final String message,
                              final String title,
                              final Dialogs.DialogIcon dialogIcon) {
        Dialogs.showMessageDialog(message, title, window, dialogIcon);
    }
}
