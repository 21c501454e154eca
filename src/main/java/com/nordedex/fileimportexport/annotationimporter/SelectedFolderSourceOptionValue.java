/*
 * Finds missing sequences by searching the service that was selected when the option was built.
 * That service must be a writable database. The search looks for documents whose type is sequence
 * or sequence list and whose name equals one of the missing names, subfolders included. Each
 * retrieved document goes to a context callback created with its first flag set to true, and the
 * method returns a short source description for the success message.
 */
package com.nordedex.fileimportexport.annotationimporter;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.Query;
import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.Condition;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.plugin.DocumentType;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.ServiceUtilities;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import jebl.util.ProgressListener;

class SelectedFolderSourceOptionValue extends SourceOptionValue {

    /**
     * Captured when the option is constructed, so later changes to the selection do not affect it.
     */
    private final GeneiousService folderService = ServiceUtilities.getSelectedService();

    SelectedFolderSourceOptionValue(boolean multipleSequences) {
        super("SELECTED_FOLDER",
                multipleSequences ? "Use sequences in the selected folder in my database"
                        : "Use a sequence in the selected folder in my database",
                multipleSequences ? "Search the selected folder for matching sequences"
                        : "Search the selected folder for a matching sequence");
    }

    @Override
    boolean isAvailable() {
        // Only a writable database service offers this option, and searchFolder casts to that
        // type, relying on this check having passed.
        return folderService instanceof WritableDatabaseService;
    }

    @Override
    protected String importSequences(ImportContext importContext, ProgressListener monitor) throws DocumentImportException, IOException {
        searchFolder(importContext.getMissingNames(), importContext.createImportCallback(true, false), monitor);
        return "selected folder";
    }

    private void searchFolder(List<String> missingNames, DocumentFileImporter.ImportCallback saver, ProgressListener monitor) throws DocumentImportException {
        // Every query node carries this same option so that the search also covers subfolders of
        // the selected folder.
        final Map<String, Object> listQueryOptions = Collections.<String,Object>singletonMap("includeSubfolders", true);
        Query sequenceQueryQueryFolder = Query.Factory.createOrQuery(new Query[]
                { Query.Factory.createFieldQuery(DocumentType.DOCUMENT_TYPE_FIELD, Condition.EQUAL, "Sequence"),
                Query.Factory.createFieldQuery(DocumentType.DOCUMENT_TYPE_FIELD, Condition.EQUAL, "Sequence list") }, listQueryOptions);
        List<Query> searchParms = new ArrayList<Query>();
        for (String searchName : missingNames) {
            // Each name is wrapped in double quotes, so My seq is sent as "My seq"; one equality
            // query is built per missing name.
            searchParms.add(Query.Factory.createFieldQuery(DocumentField.NAME_FIELD, Condition.EQUAL, new Object[] { "\"" + searchName + "\"" },
                    listQueryOptions));
        }
        // The name queries are OR-ed together and then AND-ed with the type condition, so a
        // document must match some missing name and also be a sequence or sequence list.
        Query orQueryNames = Query.Factory.createOrQuery(searchParms.toArray(new Query[searchParms.size()]), listQueryOptions);
        Query andQuery = Query.Factory.createAndQuery(new Query[] { orQueryNames, sequenceQueryQueryFolder }, listQueryOptions);

        try {
            ((WritableDatabaseService)folderService).retrieve(andQuery,
                    createRetrieveCallback(saver, monitor), new URN[0]);
        } catch (DatabaseServiceException e) {
            // A "too many different words" failure becomes advice to use the selected-documents
            // option instead; any other failure keeps its message and cause.
            if(e.getMessage().contains("too many different words")) {
                throw new DocumentImportException("Could not search folder.  This probably means you were looking for too many sequences.  Try selecting the document(s) containing the sequences you are looking for and using the \"Use the selected documents\" instead.");
            } else {
                throw new DocumentImportException(e.getMessage(), e);
            }
        }
    }

    private static RetrieveCallback createRetrieveCallback(final DocumentFileImporter.ImportCallback saver, ProgressListener monitor) {
        // Both _add overloads end at the saver, with plain documents wrapped first, so each hit
        // goes to the import callback as it arrives while the monitor reports retrieval progress.
        return new RetrieveCallback(monitor) {
            @Override
            protected void _add(PluginDocument document, Map<String, Object> searchResultProperties) {
                _add(DocumentUtilities.createAnnotatedPluginDocument(document), searchResultProperties);
            }

            @Override
            protected void _add(AnnotatedPluginDocument doc, Map<String, Object> searchResultProperties) {
                saver.addDocument(doc);
            }
        };
    }
}
