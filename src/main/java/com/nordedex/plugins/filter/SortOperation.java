/*
 * Offers a sort action over any selection of one or more documents. performOperation copies the
 * input into a new list, has SortOptions reorder that list in place, and returns the same
 * documents in the new order. The options are built without reference to the selection, so
 * getOptions and getGeneralOptions both return a fresh SortOptions.
 */
package com.nordedex.plugins.filter;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jebl.util.ProgressListener;

class SortOperation extends DocumentOperation {
    static final String description = "Sorts some documents based on the contents of their fields";

    public GeneiousActionOptions getActionOptions() {
        return new GeneiousActionOptions("Sort Documents", description, StandardIcons.sort.getIcons(), GeneiousActionOptions.Category.None).setMainMenuLocation(GeneiousActionOptions.MainMenu.NotPresent).setAvailableToWorkflows(true);
    }

    public String getHelp() {
        return description;
    }

    @Override
    public DocumentSelectionSignature[] getSelectionSignatures() {
        return new DocumentSelectionSignature[]{
                new DocumentSelectionSignature(PluginDocument.class, 1, Integer.MAX_VALUE)
        };
    }

    /**
     * The selected documents are ignored; the sort form is the same for every selection.
     */
    public Options getOptions(final AnnotatedPluginDocument... documents) throws DocumentOperationException {
        return new SortOptions();
    }

    @Override
    public Options getGeneralOptions() throws DocumentOperationException {
        return new SortOptions();    
    }

    public List<AnnotatedPluginDocument> performOperation(AnnotatedPluginDocument[] documents, ProgressListener progressListener, Options options) throws DocumentOperationException {
        // The cast assumes the options came from getOptions or getGeneralOptions; any other
        // Options type throws ClassCastException.
        SortOptions sortOptions = (SortOptions)options;
        // Arrays.asList writes through to the caller's array, so copying into an ArrayList leaves
        // that array's order untouched while sortDocuments reorders the copy.
        ArrayList<AnnotatedPluginDocument> sortedDocuments = new ArrayList<AnnotatedPluginDocument>(Arrays.asList(documents));
        sortOptions.sortDocuments(sortedDocuments);
        // The returned list holds the input document instances themselves, not copies, in sorted
        // order.
        return sortedDocuments;
    }

    public String getUniqueId() {
        return "SortOperation";
    }
}
