package com.nordedex.iseek.gui;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionOption;

import java.util.Comparator;
import java.util.List;

import javax.swing.JComponent;

/**
 * The part of the document chooser dialog that lists documents and lets the user pick some.
 */
abstract class DocumentChooserComponent {
    /** Orders documents by name, ignoring case. */
    static final Comparator<AnnotatedPluginDocument> DOCUMENT_COMPARATOR = new Comparator<AnnotatedPluginDocument>() {
        public int compare(AnnotatedPluginDocument a, AnnotatedPluginDocument b) {
            return String.CASE_INSENSITIVE_ORDER.compare(String.valueOf(a.getName()), String.valueOf(b.getName()));
        }
    };

    /**
     * @return the component to show
     */
    abstract JComponent getComponent();

    /**
     * Shows these documents instead of the current ones.
     */
    abstract void setDocuments(List<AnnotatedPluginDocument> documents);

    /**
     * @return what the user picked
     */
    abstract DocumentSelectionOption.FolderOrDocuments getFolderOrDocuments();

    /**
     * Picks these documents (a folder cannot be picked here, so it picks nothing).
     */
    abstract void setFolderOrDocuments(DocumentSelectionOption.FolderOrDocuments folderOrDocuments);
}
