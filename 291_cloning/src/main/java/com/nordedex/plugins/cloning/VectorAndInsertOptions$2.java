package com.nordedex.plugins.cloning;

import com.nordedex.components.DelayDialog;
import com.nordedex.components.RunnableWithProgress;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.Query;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionOption;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import jebl.util.ProgressListener;

class VectorAndInsertOptions$2 implements ActionListener {
    final Set excludedUrns;
    final String dialogTitle;
    final DocumentSelectionOption.FolderOrDocuments defaultSelection;
    final List selectionList;
    final Options.ButtonOption buttonOption;
    final VectorAndInsertOptions options;

    VectorAndInsertOptions$2(VectorAndInsertOptions options, Set set, String string, DocumentSelectionOption.FolderOrDocuments folderOrDocuments, List list, Options.ButtonOption buttonOption) {
        this.options = options;
        this.excludedUrns = set;
        this.dialogTitle = string;
        this.defaultSelection = folderOrDocuments;
        this.selectionList = list;
        this.buttonOption = buttonOption;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        DocumentSelectionOption.FolderOrDocuments folderOrDocuments = PluginUtilities.displayDocumentSearchDialog(
                "gibsonInsertChooser",
                null,
                this.excludedUrns,
                options.documentFilter,
                this.dialogTitle,
                Collections.emptyList(),
                this.defaultSelection,
                this.selectionList,
                true,
                false,
                null
        );

        // A null result means the user cancelled the dialog, so the current inserts are left
        // unchanged.
        if(folderOrDocuments == null) {
            return;
        }

        final WritableDatabaseService folder = folderOrDocuments.getFolder();
        List<AnnotatedPluginDocument> documents = new ArrayList<AnnotatedPluginDocument>();
        final List existingInserts = options.getCurrentUrns();
        // Choosing a folder returns no document list. Its contents are fetched here and then
        // filtered, while documents chosen individually are used as returned.
        if(folder != null) {
            final List<AnnotatedPluginDocument> fetched = new ArrayList<AnnotatedPluginDocument>();
            RunnableWithProgress loader = new RunnableWithProgress<Object>() {

                public Object run(ProgressListener progressListener) {
                    try {
                        fetched.addAll(folder.retrieve(Query.Factory.createBrowseQuery(), progressListener));
                    }
                    catch(DatabaseServiceException e) {
                        if(!progressListener.isCanceled()) {
                            Dialogs.showMessageDialog("Couldn\'t load documents. Cause: " + e.getMessage(), "Couldn\'t load documents");
                        }
                    }
                    return null;
                }
            };
            // This runs the load with a progress dialog anchored to the button. Results are read
            // from the fetched list only after the call returns.
            DelayDialog.executeTask(this.buttonOption.getComponent(), "Loading contents of folder", loader, true);

            for(AnnotatedPluginDocument doc : fetched) {
                // A null filter accepts every fetched document.
                if(options.documentFilter != null && !options.documentFilter.accepts(doc)) {
                    continue;
                }
                documents.add(doc);
            }
        }
        else {
            documents = folderOrDocuments.getDocuments();
        }
        // The count is checked against the full selection, before backbone and duplicate documents
        // are removed. A non-null result is the warning text, and nothing is added.
        String checkResult = options.checkInsertCount(documents.size());
        if(checkResult != null) {
            Dialogs.showMessageDialog(checkResult, "Too many sequences", null, Dialogs.DialogIcon.WARNING);
            return;
        }
        AnnotatedPluginDocument backbone = options.getBackbone();
        List inserts = new ArrayList();
        for(AnnotatedPluginDocument doc : documents) {
            // Identity comparison: only the exact backbone document object is rejected here.
            if(doc == backbone) {
                Dialogs.showMessageDialog("The selected insert " + doc.getName() + " is already set as backbone. To set it as insert choose another backbone first.");
                continue;
            }
            if(existingInserts.contains(doc.getURN())) {
                Dialogs.showMessageDialog("The selected insert " + doc.getName() + " is already set as insert and can\'t be added a second time.");
                continue;
            }
            inserts.add(options.toInsert(doc));
            // The URN is recorded as each document is accepted, so the same document appearing
            // twice in one selection is added only once.
            existingInserts.add(doc.getURN());
        }
        // Only the newly accepted inserts are passed to the panel.
        options.insertPanel.setInserts(inserts);
    }
}
