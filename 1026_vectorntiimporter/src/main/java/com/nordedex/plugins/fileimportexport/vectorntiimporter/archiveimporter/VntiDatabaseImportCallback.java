/*
 * Import callback that files each document into a child folder named databaseName under the target
 * database, creating the folder if needed. It looks up the document's subset names in SubsetIndex,
 * using the pmid field for PubmedDocument and the document name for anything else. The sorted
 * subset names are recorded in a "Subsets (VNTI)" note, and the document is copied into the
 * folder. An alias of that stored copy is then placed in a subfolder for each subset. Only
 * annotated documents are accepted.
 */
package com.nordedex.plugins.fileimportexport.vectorntiimporter.archiveimporter;

import com.nordedex.geneious.common.pubmed.PubmedDocument;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AliasDocument;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.plugins.fileimportexport.vectorntiimporter.ImportDocuments;
import com.nordedex.utilities.NoteUtilities;
import com.nordedex.utilities.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jebl.util.ProgressListener;

class VntiDatabaseImportCallback extends DocumentFileImporter.ImportCallback {
    private final WritableDatabaseService database;
    private final SubsetIndex hierarchy;

    VntiDatabaseImportCallback(WritableDatabaseService database, String databaseName, SubsetIndex hierarchy) throws DocumentImportException {
        // From here on, database is the named child folder, not the service passed in.
        this.database = getOrCreateChildService(database, databaseName);
        this.hierarchy = hierarchy;
    }

    SubsetIndex getHierarchy() {
        return hierarchy;
    }

    public AnnotatedPluginDocument addDocument(PluginDocument document) {
        throw new UnsupportedOperationException();
    }

    @Override
    public AnnotatedPluginDocument addDocument(AnnotatedPluginDocument annotatedDocument) {
        try {
            boolean isPubmed = PubmedDocument.class.isAssignableFrom(annotatedDocument.getDocumentClass());

            Object pmid = annotatedDocument.getFieldValue("pmid");
            // Null when the document has no pmid field value.
            String hierarchyPrefix = pmid == null ? null : pmid.toString();

            String hierarchyLookupKey = isPubmed ? hierarchyPrefix : annotatedDocument.getName();
            // Copied into a mutable list so it can be sorted.
            List<String> subsets = new ArrayList<>(hierarchy.getSubsetNames(hierarchyLookupKey));
            // subsets mentioning Invitrogen go last, the rest alphabetically
            subsets.sort((o1, o2) -> {
                if(o1.toLowerCase().contains("invitrogen") && !o2.toLowerCase().contains("invitrogen")) {
                    return 1;
                } else if(o2.toLowerCase().contains("invitrogen") && !o1.toLowerCase().contains("invitrogen")) {
                    return -1;
                }
                // Example: ["Zeta", "invitrogen kits", "alpha"] sorts to ["alpha", "Zeta",
                // "invitrogen kits"]; two names that both mention it compare alphabetically.
                return o1.compareToIgnoreCase(o2);
            });
            try {
                // The note is added before the copy is stored, so the stored document and its
                // aliases carry it.
                NoteUtilities.addNotesToDocument(annotatedDocument, Collections.singletonList(ImportDocuments.createNote("Subsets (VNTI)", Utils.formatNoteValue(StringUtilities.join(", ", subsets)))));
            } catch (DocumentImportException e) {
                // addDocument cannot throw checked exceptions, so the failure is rethrown
                // unchecked.
                throw new IllegalStateException(e);
            }

            // Aliases are built from this stored copy, not from the incoming document.
            AnnotatedPluginDocument theOriginal = database.addDocumentCopy(annotatedDocument, ProgressListener.EMPTY);
            for (String subset : subsets) {
                // Subset names are turned into legal file names with "_" as the replacement, so
                // two subsets that map to the same legal name share one folder.
                String filename = FileUtilities.getLegalFileName(subset, "_");
                WritableDatabaseService folder = getOrCreateChildService(database, filename);
                AnnotatedPluginDocument alias = AliasDocument.createAlias(theOriginal);
                folder.addDocumentCopy(alias, ProgressListener.EMPTY);
            }
            return theOriginal;
        } catch (DatabaseServiceException | DocumentImportException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Reuses an existing child folder, so repeated documents and repeated subsets land in the same
     * place.
     */
    private WritableDatabaseService getOrCreateChildService(WritableDatabaseService parent, String folderName) throws DocumentImportException {
        WritableDatabaseService pubmed = parent.getChildService(folderName);
        if(pubmed != null) {
            return pubmed;
        }
        return ImportDocuments.createFolder(parent, folderName);
    }
}
