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

/**
 * Static helpers that let the user pick extra nucleotide sequence reads, either as documents or as
 * a folder to scan.
 */
public class ExtraReadsChooser {

    /**
     * Displays a dialog for choosing one or more nucleotide sequence documents.
     *
     * @param parent the parent component to the chooser dialog
     * @return a potentially empty list of chosen documents
     */
    public static List<AnnotatedPluginDocument> chooseDocuments(JComponent parent) {
        Set<DocumentType> desiredTypes = Set.of(DocumentType.NUCLEOTIDE_SEQUENCE_TYPE);
        DocumentSelectionOption.FolderOrDocuments selection = PluginUtilities.displayDocumentSearchDialog(
                "cloningValidationExtraReadsDocumentChooser",
                null,
                desiredTypes,
                null,
                "Documents",
                Collections.emptyList(),
                DocumentSelectionOption.FolderOrDocuments.EMPTY,
                List.of(DocumentField.DESCRIPTION_FIELD),
                true,
                false,
                parent);

        if (selection == null) {
            // The user cancelled.
            return Collections.emptyList();
        }

        // An explicit document selection takes priority over a folder, so a result with both set
        // returns only the documents.
        if (selection.getDocuments() != null && !selection.getDocuments().isEmpty()) {
            return selection.getDocuments();
        }

        // For a folder, every document it holds is browsed and only nucleotide sequences are kept,
        // because the dialog's type filter does not cover folder contents.
        if (selection.getFolder() != null) {
            WritableDatabaseService folder = selection.getFolder();
            List<AnnotatedPluginDocument> result = new ArrayList<AnnotatedPluginDocument>();
            try {
                for(AnnotatedPluginDocument readCandidate : folder.retrieve(Query.Factory.createBrowseQuery(), ProgressListener.EMPTY)) {
                    // Aliases are resolved before the type check so that the check, and the
                    // returned list, see the target document and not the alias.
                    final AnnotatedPluginDocument annotatedPluginDocument = AliasDocument.followAlias(readCandidate);
                    if(DocumentType.matches(desiredTypes, annotatedPluginDocument)) {
                        result.add(annotatedPluginDocument);
                    }
                }
            } catch (DatabaseServiceException e) {
                // The checked database exception is wrapped in an unchecked one because this
                // method declares no checked exceptions.
                throw new RuntimeDocumentOperationException(new DocumentOperationException(e));
            }
            return result;
        }
        // Reached when the dialog returns neither documents nor a folder; callers get an empty
        // list and never null.
        return Collections.emptyList();
    }

    /**
     * Display a dialog for choosing one or more nucleotide sequence documents and returns the chosen values in a form
     * that's ready for use in the mapping.
     *
     * @param parent the parent component to the chooser dialog
     * @return a potentially empty list of chosen documents
     */
    public static List<ReadInfo> chooseReadInfos(JComponent parent) {
        List<AnnotatedPluginDocument> selectedDocuments = chooseDocuments(parent);
        // Returning early skips allocating a list when nothing was chosen; the result is empty
        // either way.
        if(selectedDocuments.isEmpty()) {
            return Collections.emptyList();
        }
        List<ReadInfo> reads = new ArrayList<>(selectedDocuments.size());
        for(AnnotatedPluginDocument readCandidate : selectedDocuments) {
            reads.add(new ReadInfo(readCandidate));
        }
        return reads;
    }

}
