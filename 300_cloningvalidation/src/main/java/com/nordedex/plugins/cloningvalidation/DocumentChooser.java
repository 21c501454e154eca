/*
 * Opens the host's document search dialog limited to nucleotide sequences and returns what the
 * user picked. chooseDocuments prefers explicitly chosen documents. Failing those, it takes the
 * matching documents inside a chosen folder, and it returns an empty list when the dialog is
 * cancelled or nothing is chosen. chooseReads wraps each of those documents in a ReadInfo.
 */
package com.nordedex.plugins.cloningvalidation;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.Query;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AliasDocument;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionOption;
import com.nordedex.geneious.publicapi.plugin.DocumentType;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.plugin.RuntimeDocumentOperationException;
import com.nordedex.plugins.cloningvalidation.mapping.items.ReadInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import javax.swing.JComponent;

import jebl.util.ProgressListener;

public class DocumentChooser {
    public static List<AnnotatedPluginDocument> chooseDocuments(JComponent component) {
        // The same type set filters both the dialog and the documents taken from a chosen folder.
        Set<DocumentType> documentTypes = Set.of(
                DocumentType.NUCLEOTIDE_SEQUENCE_TYPE
        );
        DocumentSelectionOption.FolderOrDocuments selection = PluginUtilities.displayDocumentSearchDialog(
                "cloningValidationExtraReadsDocumentChooser",
                null,
                documentTypes,
                null,
                "Documents",
                Collections.emptyList(),
                DocumentSelectionOption.FolderOrDocuments.EMPTY,
                Collections.singletonList(DocumentField.DESCRIPTION_FIELD),
                true,
                false,
                component);

        // A null selection means the dialog was dismissed.
        if(selection == null) {
            return Collections.emptyList();
        }
        // When the user picked documents, they win even if a folder is also set.
        if(selection.getDocuments() != null && !selection.getDocuments().isEmpty()) {
            return selection.getDocuments();
        }
        if(selection.getFolder() != null) {
            WritableDatabaseService folder = selection.getFolder();
            List<AnnotatedPluginDocument> folderDocs = new ArrayList<>();
            try {
                // Browses the folder's contents without a progress display; a database failure is
                // rethrown as an unchecked operation exception.
                List<AnnotatedPluginDocument> children = folder.retrieve(Query.Factory.createBrowseQuery(), ProgressListener.EMPTY);
                for (AnnotatedPluginDocument child : children) {
                    // Aliases are resolved first, so the type check and the returned list use the
                    // target documents.
                    child = AliasDocument.followAlias(child);
                    if(DocumentType.matches(documentTypes, child)) {
                        folderDocs.add(child);
                    }
                }
            } catch (DatabaseServiceException e) {
                throw new RuntimeDocumentOperationException(new DocumentOperationException(e));
            }
            return folderDocs;
        }
        return Collections.emptyList();
    }

    /**
     * Returns an empty list when nothing was chosen, and otherwise one ReadInfo per document, in
     * chooser order.
     */
    public static List<ReadInfo> chooseReads(JComponent component) {
        List<AnnotatedPluginDocument> documents = chooseDocuments(component);
        if(documents.isEmpty()) {
            return Collections.emptyList();
        }
        List<ReadInfo> reads = new ArrayList<>(documents.size());
        for (AnnotatedPluginDocument read : documents) {
            reads.add(new ReadInfo(read));
        }
        return reads;
    }
}
