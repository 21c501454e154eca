/*
 * Lets the user pick nucleotide sequences in a search dialog and turns them into read entries.
 * chooseDocuments shows the dialog and returns the documents picked directly. If a folder was
 * chosen instead, it returns the nucleotide sequences in that folder, with aliases resolved. A
 * cancel or empty choice yields an empty list. chooseReads calls it and wraps each document, in
 * order, in a ReadInfo.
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

public class ExtraReadsDocumentChooser {

    public static List<AnnotatedPluginDocument> chooseDocuments(JComponent parentComponent) {
        Set<DocumentType> acceptedDocuments = Set.of(DocumentType.NUCLEOTIDE_SEQUENCE_TYPE);
        DocumentSelectionOption.FolderOrDocuments result = PluginUtilities.displayDocumentSearchDialog(
                "cloningValidationExtraReadsDocumentChooser", null, acceptedDocuments, null, "Documents",
                Collections.emptyList(), DocumentSelectionOption.FolderOrDocuments.EMPTY, List.of(DocumentField.DESCRIPTION_FIELD),
                true, false, parentComponent);
        if (result == null) {
            // cancel clicked
            return Collections.emptyList();
        }
        // Documents picked directly win over a folder. They are returned as the dialog gives them;
        // only folder contents are unaliased and filtered below.
        if (result.getDocuments() != null && !result.getDocuments().isEmpty()) {
            return result.getDocuments();
        } else if (result.getFolder() != null) {
            WritableDatabaseService folder = result.getFolder();
            List<AnnotatedPluginDocument> folderDocs = new ArrayList<>();
            try {
                // A browse query lists the folder's contents. Each entry is resolved with
                // followAlias, so both the type check and the returned document use the alias
                // target. Entries whose type does not match are skipped.
                for (AnnotatedPluginDocument folderDoc : folder.retrieve(Query.Factory.createBrowseQuery(), ProgressListener.EMPTY)) {
                    AnnotatedPluginDocument unaliasedDoc = AliasDocument.followAlias(folderDoc);
                    if (DocumentType.matches(acceptedDocuments, unaliasedDoc)) {
                        folderDocs.add(unaliasedDoc);
                    }
                }
            } catch (DatabaseServiceException e) {
                // The method declares no checked exceptions, so a database failure leaves as an
                // unchecked wrapper around a DocumentOperationException.
                throw new RuntimeDocumentOperationException(new DocumentOperationException(e));
            }
            return folderDocs;
        } else {
            // The dialog was confirmed with neither documents nor a folder.
            return Collections.emptyList();
        }
    }

    public static List<ReadInfo> chooseReads(JComponent parentComponent) {
        List<AnnotatedPluginDocument> documents = chooseDocuments(parentComponent);
        if (documents.isEmpty()) {
            return Collections.emptyList();
        }
        List<ReadInfo> reads = new ArrayList<>(documents.size());
        for (AnnotatedPluginDocument document : documents) {
            reads.add(new ReadInfo(document));
        }
        return reads;
    }
}
