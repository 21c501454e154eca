package com.nordedex.geneious.publicapi.plugin;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;

import java.util.Collections;
import java.util.List;

/**
 * Subclasses supply the name, description, help, selection signatures and viewer creation; every
 * other setting has a default below.
 */
public abstract class DocumentViewerFactory {
    /**
     * The method for choosing a viewer to render plugin document in (if there is
     * more than one choice) one of these precedence enumerations is returned.
     */
    public enum ViewPrecedence {
        /**
         * Ordered from strongest to weakest; reordering these constants changes their ordinal and
         * compareTo results.
         */
        HIGHEST,
        HIGH,
        MEDIUM_HIGH,
        MEDIUM,
        MEDIUM_LOW,
        LOW,
        LOWEST,
        /**
         * Not ranked with the others: the viewer is shown in the information panel beside the main viewers.
         */
        INFO
    }

    public abstract String getName();

    public abstract String getDescription();

    /**
     * Provides information about how the document viewer works to the user
     *
     * @return some help text this viewer
     */
    public abstract String getHelp();

    /**
     * This can be used to conditionally display (or not) views based on the
     * contents/attributes of AnnotatedPluginDocument objects. For example a "Graph"
     * viewer may only make sense for a graph annotation on a sequence document.
     *
     * @return the signature for the document or group of documents to be viewed
     *         by the document viewer view.
     */
    public abstract DocumentSelectionSignature[] getSelectionSignatures();


    /**
     * Creates a new viewer for the specified documents. A document viewer will only be shown
     * if one of its selection signatures matches the documents in the selection.
     *
     * @param documents the documents that should be viewed
     */
    public abstract DocumentViewer createViewer(AnnotatedPluginDocument[] documents);

    /**
     * @return the precedence the view should have when this document is previewed
     */
    public ViewPrecedence getPrecedence() {
        // The default sits in the middle of the scale, three steps from either end.
        return ViewPrecedence.MEDIUM;
    }

    /**
     * If this viewer stores internal-only annotation documents, return true here, otherwise return false.
     * @return true If this viewer stores internal-only annotation documents, return true here, otherwise return false.
     */
    public boolean loadInternalPluginDocuments() {
        // Defaults to true, so internal annotation documents are loaded unless a subclass opts
        // out.
        return true;
    }

    /**
     * Indicates whether the viewer is displayed in the help panel or
     * other place where a DocumentEditor is present.
     *
     * @return true if displayed in a Help pane
     */
    public boolean isDisplayedInHelpPanel() {
        return false;
    }

    /**
     * A document viewer factory may indicate the key that it needs
     * document-specific preferences for during initialization.
     *
     * @return if this is non-null this key will be used to retrieve
     *         select per-document preferences before each document viewer's
     *         constructor is called.
     */
    public String getKeyForPerDocumentPreferencesNeededDuringInitialization() {
        // Null means no per-document preferences are fetched before the viewer is constructed.
        return null;
    }

    /**
     * @return true if this document viewer factory only produces document
     *         viewers that can be placed in their own top-level window (frame). This
     *         is the default case.
     */
    public boolean isDisplayableInSecondaryFrame() {
        return true;
    }

    /**
     * The icons to be displayed for this viewer.
     *
     * @return the icons to be displayed for this viewer.
     */
    public Icons getIcons() {
        // Null means the viewer supplies no icons of its own.
        return null;
    }

    public boolean isProOnly() {
        return false;
    }

    /**
     * Gets a list of actions that will be supported by documents open inside this viewer.
     *
     * @return the list of possible external actions
     */
    @SuppressWarnings({"MethodMayBeStatic"})
    public List<GeneiousAction> getPossibleExternalActions() {
        // The default list is immutable; callers cannot add actions to it.
        return Collections.<GeneiousAction>emptyList();
    }
}
