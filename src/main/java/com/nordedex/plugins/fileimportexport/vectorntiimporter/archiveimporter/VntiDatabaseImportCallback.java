/*
 * Stores each imported document as a copy in a named subfolder of a writable database, reusing
 * that subfolder if it exists. Before storing, it looks up the document's group members in the
 * EnzymeGroupIndex and attaches them as a sorted, comma-separated "Subsets (VNTI)" note. PubMed
 * documents are looked up by PubMed id and all others by name. Checked database and note errors
 * are rethrown unchecked, because addDocument cannot throw them.
 */
package com.nordedex.plugins.fileimportexport.vectorntiimporter.archiveimporter;

import com.nordedex.geneious.common.pubmed.PubmedDocument;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.plugins.fileimportexport.vectorntiimporter.VectorNtiUtilities;
import com.nordedex.utilities.NoteUtilities;
import com.nordedex.utilities.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import jebl.util.ProgressListener;

class VntiDatabaseImportCallback extends DocumentFileImporter.ImportCallback {
    /**
     * Resolved once in the constructor and used for every document.
     */
    private final WritableDatabaseService hierarchy;
    private final EnzymeGroupIndex subsetHierarchy;


    VntiDatabaseImportCallback(WritableDatabaseService importFolder, String folderName, EnzymeGroupIndex subsetHierarchy) throws DocumentOperationException {
        hierarchy = getOrCreateFolder(importFolder, folderName);
        this.subsetHierarchy = subsetHierarchy;
    }

    /**
     * Only annotated documents are supported through this callback.
     */
    public AnnotatedPluginDocument addDocument(PluginDocument document) {
        throw new UnsupportedOperationException();
    }

    @Override
    public AnnotatedPluginDocument addDocument(AnnotatedPluginDocument pluginDocument) {
        try {
            boolean isPubmed = PubmedDocument.class.isAssignableFrom(pluginDocument.getDocumentClass());
            // The pmid field is read for every document but used only for PubMed documents; it can
            // be null when the field is missing.
            Object textFieldValue = pluginDocument.getFieldValue("pmid");
            String pubmedId = textFieldValue == null ? null : textFieldValue.toString();
            String key = isPubmed ? pubmedId : pluginDocument.getName();
            // Copies the members into a new list so that sorting does not change the index's own
            // collection.
            List<String> members = new ArrayList<String>(subsetHierarchy.getGroupMembers(key));
            Collections.sort(members, new Comparator<String>() {
                // A name containing the marker substring, in any case, sorts after the others, and
                // the rest sort alphabetically ignoring case; for example, "beta", "Alpha" becomes
                // "Alpha", "beta".
                private int compareNames(String o1, String o2) {
                    if (o1.toLowerCase().contains("invitrogen")) {
                        return 1;
                    }
                    if (o2.toLowerCase().contains("invitrogen")) {
                        return -1;
                    }
                    return o1.compareToIgnoreCase(o2);
                }
                @Override
                public int compare(String o1, String o2) {
                    return compareNames(o1, o2);
                }
            });
            try {
                // The note is added before the copy is made, so the stored copy carries it.
                NoteUtilities.addNotesToDocument(pluginDocument, Collections.singletonList(
                        AbstractRecordImporter.createOneFieldNote("Subsets (VNTI)", Utils.toNoteText(StringUtilities.join(", ", members)))));
            } catch (DocumentImportException e) {
                throw new IllegalStateException(e);
            }
            // Returns the stored copy, not the document passed in.
            return hierarchy.addDocumentCopy(pluginDocument, ProgressListener.EMPTY);
        } catch (DatabaseServiceException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Creates the child folder only when parentFolder has none with that name.
     */
    WritableDatabaseService getOrCreateFolder(WritableDatabaseService parentFolder, String instanceName) throws DocumentOperationException {
        WritableDatabaseService existingFolder = parentFolder.getChildService(instanceName);
        return existingFolder == null ? VectorNtiUtilities.createSubfolder(parentFolder, instanceName) : existingFolder;
    }
}
