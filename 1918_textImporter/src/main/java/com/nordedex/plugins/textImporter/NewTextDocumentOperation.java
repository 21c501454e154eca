/*
 * Adds a "new text document" command to the main menu and toolbar. getOptions builds a dialog with
 * a single name field. performOperation reads that name and wraps a plain-format TextDocument,
 * holding placeholder text, into one new annotated document. The command uses none of the selected
 * documents passed to it.
 */
package com.nordedex.plugins.textImporter;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.implementations.TextDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import jebl.util.ProgressListener;

public class NewTextDocumentOperation extends DocumentOperation {
    /**
     * The same key creates the option in getOptions and reads it back in performOperation, so the
     * two uses must stay identical.
     */
    private static final String NAME_KEY = "name";

    public GeneiousActionOptions getActionOptions() {
        return new GeneiousActionOptions("Text Document...",
                "Create a blank text document that can be used for notes etc",
                StandardIcons.documentAdd.getIcons())
                .setMainMenuLocations(Arrays.asList(GeneiousActionOptions.MainMenu.New, GeneiousActionOptions.MainMenu.ToolBar_Add), 0.9)
                .setLicensedOnly(true)
                .setToolbarName("New Text Document").setToolbarPopupName("New Text Document...").setToolbarPopupPosition(0.3)
                .setSearchName("New Text Document...");
    }

    public String getHelp() {
        return "";
    }

    public DocumentSelectionSignature[] getSelectionSignatures() {
        return new DocumentSelectionSignature[0];
    }

    /**
     * getOptions ignores its documents argument, so this call with no documents gives the same
     * one-field Options as any other call.
     */
    public Options getGeneralOptions() throws DocumentOperationException {
        return getOptions();
    }

    public Options getOptions(AnnotatedPluginDocument... documents) throws DocumentOperationException {
        Options options = new Options(NewTextDocumentOperation.class);
        // The field starts with "Notes", so a user who confirms without editing gets a document
        // named "Notes".
        options.addStringOption(NAME_KEY, "Name:", "Notes").setRestorePreferenceApplies(false);
        return options;
    }

    public List<AnnotatedPluginDocument> performOperation(AnnotatedPluginDocument[] annotatedDocuments, ProgressListener progressListener, Options options) throws DocumentOperationException {
        // The result always holds exactly one document. The annotatedDocuments array and
        // progressListener are not read, and the body text is fixed placeholder text that the user
        // replaces.
        return Collections.singletonList(DocumentUtilities.createAnnotatedPluginDocument(new TextDocument("Type your notes here...", options.getValueAsString(NAME_KEY), TextDocument.Format.Plain)));
    }
}
