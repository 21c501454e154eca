/*
 * Adds an action that creates one empty plain-text document whose title comes from a single string
 * option. getGeneralOptions delegates to getOptions, so both build the same one-field panel with
 * the default "Notes". performOperation reads that field back through NAME_KEY to title the new
 * document. No selection signatures are declared, and the input documents are ignored, so the
 * result depends only on the name option.
 */
package com.nordedex.plugins.textImporter;

import com.nordedex.geneious.publicapi.components.OverlayIcons;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.implementations.TextDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;

import java.util.Collections;
import java.util.List;

import jebl.util.ProgressListener;

/**
 * A simple operation for creating new {@link TextDocument}s
 */
public class NewTextDocumentOperation extends DocumentOperation {
    /**
     * Key that getOptions uses to register the name field and performOperation uses to read it;
     * both sides must use the same string.
     */
    private static final String NAME_KEY = "name";
    @Override
    public GeneiousActionOptions getActionOptions() {
        // The standard document icon is combined below with the add overlay to form the action's
        // icon.
        Icons document = StandardIcons.document.getIcons();

        // Places the action in the New main menu at position 0.9 and marks it pro-only; the
        // toolbar and search labels are set separately from the menu label.
        return new GeneiousActionOptions("Text Document...", "Create a blank text document that can be used for notes etc", OverlayIcons.get(document, StandardIcons.addOverlay.getIcons()))
                .setMainMenuLocation(GeneiousActionOptions.MainMenu.New, 0.9)
                .setProOnly(true)
                .setToolbarName("New Text Document")
                    .setSearchName("New Text Document...");
    }

    @Override
    public String getHelp() {
        return "";
    }

    @Override
    public DocumentSelectionSignature[] getSelectionSignatures() {
        // An empty array, so no selection signatures are declared for this operation.
        return new DocumentSelectionSignature[0];
    }

    @Override
    public Options getGeneralOptions() throws DocumentOperationException {
        // Calling with no documents yields the same single-field options that getOptions builds
        // for any selection.
        return getOptions();
    }

    @Override
    public Options getOptions(AnnotatedPluginDocument... annotatedDocuments) throws DocumentOperationException {
        Options options = new Options(NewTextDocumentOperation.class);
        // Restoring the saved preference is switched off for this field, so the name is not
        // carried over from a previous run.
        options.addStringOption(NAME_KEY, "Name:", "Notes").setRestorePreferenceApplies(false);
        return options;
    }

    @Override
    public List<AnnotatedPluginDocument> performOperation(AnnotatedPluginDocument[] annotatedDocuments, ProgressListener progressListener, Options options) throws DocumentOperationException {
        // The content starts empty and only the title varies; for example, a name entry of "Lab
        // log" yields an empty plain document titled "Lab log".
        TextDocument document = new TextDocument("", options.getValueAsString(NAME_KEY), TextDocument.Format.Plain);
        // The new document is wrapped as an annotated document and returned as a one-element list.
        return Collections.singletonList(DocumentUtilities.createAnnotatedPluginDocument(document));
    }
}
