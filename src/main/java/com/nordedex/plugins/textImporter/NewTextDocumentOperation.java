/*
 * Adds an action that creates one empty plain-text document whose name the user types in.
 * getOptions builds a single string option stored under NAME_KEY, and performOperation reads the
 * same key back to name the new document. The operation declares no selection signatures and never
 * reads its input documents. getGeneralOptions delegates to getOptions, so both paths show the
 * same name field.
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

public class NewTextDocumentOperation extends DocumentOperation {
    /**
     * This key links the option created in getOptions to the lookup in performOperation, so both
     * must keep using this constant.
     */
    private static final String NAME_KEY = "name";

    public GeneiousActionOptions getActionOptions() {
        // The icon is the standard document icon with an add overlay. The action goes in the New
        // main menu, is marked pro-only and gets its own toolbar label.
        return new GeneiousActionOptions("Text Document...",
                "Create a blank text document that can be used for notes etc",
                OverlayIcons.get(StandardIcons.document.getIcons(), new Icons[]{StandardIcons.addOverlay.getIcons()})).
                setMainMenuLocation(GeneiousActionOptions.MainMenu.New, 0.9).setProOnly(true).
                setToolbarName("New Text Document");
    }

    public String getHelp() {
        return "";
    }

    public DocumentSelectionSignature[] getSelectionSignatures() {
        return new DocumentSelectionSignature[0];
    }

    public Options getGeneralOptions() throws DocumentOperationException {
        // Calls the varargs overload with no documents, which is harmless because getOptions
        // ignores its arguments.
        return getOptions();
    }

    public Options getOptions(AnnotatedPluginDocument... documents) throws DocumentOperationException {
        Options options = new Options(NewTextDocumentOperation.class);
        // The name field defaults to "Notes", and restore-preference is switched off for this
        // option.
        options.addStringOption(NAME_KEY, "Name:", "Notes").setRestorePreferenceApplies(false);
        return options;
    }

    /**
     * Ignores both the input documents and the progress listener. It returns an immutable
     * one-element list: an empty plain-format TextDocument named from the option and wrapped as an
     * annotated document.
     */
    public List<AnnotatedPluginDocument> performOperation(AnnotatedPluginDocument[] annotatedDocuments, ProgressListener progressListener, Options options) throws DocumentOperationException {
        return Collections.singletonList(
                DocumentUtilities.createAnnotatedPluginDocument(
                        new TextDocument("", options.getValueAsString(NAME_KEY), TextDocument.Format.Plain)
                )
        );
    }
}
