/*
 * Registers a filter operation that takes the selected documents and returns those that match the
 * filter rows the user built. getOptions builds a FilterOptions from the same documents, and
 * performOperation asks that object whether each document matches.
 */
package com.nordedex.plugins.filter;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Options;

import java.util.ArrayList;
import java.util.List;

import jebl.util.ProgressListener;

class FilterOperation extends DocumentOperation {

    public GeneiousActionOptions getActionOptions() {
        return new GeneiousActionOptions("Filter", "Filters some documents based on the contents of their fields",null,
                GeneiousActionOptions.Category.None, GeneiousActionOptions.MainMenu.NotPresent, false, false, null, true);
    }

    public String getHelp() {
        return "Filters some documents based on the contents of their fields";
    }

    public DocumentSelectionSignature[] getSelectionSignatures() {
        return new DocumentSelectionSignature[]{new DocumentSelectionSignature(PluginDocument.class, 1, Integer.MAX_VALUE)};
    }

    public Options getOptions(AnnotatedPluginDocument... annotatedDocuments) throws DocumentOperationException {
        // The options are built from the selected documents, so each row's field list offers the
        // fields those documents carry. performOperation expects this same object back.
        return new FilterOptions(annotatedDocuments);
    }

    public List<AnnotatedPluginDocument> performOperation(AnnotatedPluginDocument[] annotatedDocuments, ProgressListener progress, Options options) throws DocumentOperationException {
        // The cast works only if options is the FilterOptions built by getOptions; any other
        // Options type throws ClassCastException.
        FilterOptions filterOptions = (FilterOptions)options;
        List<AnnotatedPluginDocument> document = new ArrayList<AnnotatedPluginDocument>();
        // Matching documents are added in input order as the same objects, and the result is an
        // empty list when none match.
        for (AnnotatedPluginDocument annotatedDocument : annotatedDocuments) {
            if (filterOptions.matches(annotatedDocument)) {
                document.add(annotatedDocument);
            }
        }
        return document;
    }
}
