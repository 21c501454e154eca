/*
 * Offers a document operation that keeps only the selected documents that match field conditions
 * the user builds. getOptions builds a FilterOptions from the selection, so its field lists
 * reflect those documents. performOperation then tests each document against those options and
 * returns the ones that pass.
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
    static final String DESCRIPTION = "Filters some documents based on the contents of their fields";
    
    @Override
    public GeneiousActionOptions getActionOptions() {
        return new GeneiousActionOptions("Filter", DESCRIPTION,
                null, GeneiousActionOptions.Category.None, GeneiousActionOptions.MainMenu.NotPresent, false, false, null, true);
    }

    public String getHelp() {
        return DESCRIPTION;    
    }

    /**
     * Accepts a selection of one or more documents of any PluginDocument type, with no upper
     * limit.
     */
    public DocumentSelectionSignature[] getSelectionSignatures() {
        return new DocumentSelectionSignature[]{
                new DocumentSelectionSignature(PluginDocument.class, 1, Integer.MAX_VALUE)
        }; 
    }

    public Options getOptions(AnnotatedPluginDocument... documents) throws DocumentOperationException {
        return new FilterOptions(documents);
    }

    @Override
    public List<AnnotatedPluginDocument> performOperation(AnnotatedPluginDocument[] documents, ProgressListener progressListener, Options optionsUntyped) throws DocumentOperationException {
        // The cast assumes the options passed in are the ones getOptions created.
        FilterOptions options = (FilterOptions) optionsUntyped;
        
        List result = new ArrayList();
        // Output keeps the input order, and a document that fails the test is left out, so an
        // empty list can be returned.
        for(AnnotatedPluginDocument document : documents) {
            if(options.matches(document)) result.add(document);
        }

        return result;
    }
}
