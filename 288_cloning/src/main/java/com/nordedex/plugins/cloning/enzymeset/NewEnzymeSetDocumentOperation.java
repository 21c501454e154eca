/*
 * Defines a menu action that creates one empty enzyme set document named by the user. The boolean
 * given to the constructor picks one of two presentations: a Cloning submenu entry or a New
 * main-menu entry. It also changes the unique id, so both variants can be registered side by side.
 * The operation takes no input documents. performOperation reads the name option that getOptions
 * builds and wraps the new set in one annotated document.
 */
package com.nordedex.plugins.cloning.enzymeset;

import com.nordedex.geneious.common.restrictionAnalysis.EnzymeSetDocument;
import com.nordedex.geneious.privateApi.plugin.CloningMenu;
import com.nordedex.geneious.publicapi.components.OverlayIcons;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;

import java.util.Collections;
import java.util.List;

import jebl.util.ProgressListener;

/**
 * Creates a new EnzymeSet document.
 */
public class NewEnzymeSetDocumentOperation extends DocumentOperation {
    private static final String NAME_OPTION_KEY = "name";

    /**
     * Set once in the constructor and read by getActionOptions and getUniqueId, so one instance
     * keeps a single presentation for its whole life.
     */
    private final boolean showInCloningMenu;
    private final String HIDE_PREFIX = "Hide_from_workflows_";

    public NewEnzymeSetDocumentOperation(boolean showInCloningMenu) {
        this.showInCloningMenu = showInCloningMenu;
    }

    public GeneiousActionOptions getActionOptions() {
        OverlayIcons icons = OverlayIcons.get(
                IconUtilities.getIcons(new String[]{"enzymeSet16.png", "enzymeSet32.png", "enzymeSet48.png", "enzymeSet64.png"}),
                new Icons[]{StandardIcons.addOverlay.getIcons()});
        String description = "Create an empty enzyme set";
        // The cloning variant sits in the Cloning submenu and popup menu at priority 0.8 and is
        // offered to workflows but not to search. The other variant appears under New at 0.9 with
        // its own toolbar and search names and is withheld from workflows.
        if (showInCloningMenu) {
            return GeneiousActionOptions.createSubmenuActionOptions(CloningMenu.cloningActionOptions, new GeneiousActionOptions("New Enzyme Set...", description, icons).setInPopupMenu(true, 0.8).setProOnly(true))
                    .setAvailableToWorkflows(true).setSearchable(false);
        } 
        
        return new GeneiousActionOptions("Enzyme Set...", description, icons).setMainMenuLocation(
                GeneiousActionOptions.MainMenu.New, 0.9).setProOnly(true)
                .setToolbarName("New Enzyme Set").setSearchName("New Enzyme Set...")
                .setAvailableToWorkflows(false);
    }

    public String getHelp() {
        return "";
    }

    public DocumentSelectionSignature[] getSelectionSignatures() {
        return new DocumentSelectionSignature[]{};
    }

    @Override
    public String getUniqueId() {

        // The cloning-menu variant keeps the inherited id while the other is prefixed, so two
        // instances with different flags never share an id.
        String s = super.getUniqueId();
        if (showInCloningMenu) {
            return s;
        }
        return HIDE_PREFIX + s;  // the variant outside the cloning menu is kept out of workflows
    }

    public Options getGeneralOptions() throws DocumentOperationException {
        // Delegates with no documents, so general options and per-document options are built the
        // same way.
        return getOptions();
    }

    public Options getOptions(AnnotatedPluginDocument... documents) throws DocumentOperationException {
        Options options = new Options(NewEnzymeSetDocumentOperation.class);
        // The single option is stored under NAME_OPTION_KEY, which performOperation reads back,
        // and restoring saved preferences is switched off for it.
        options.addStringOption(NAME_OPTION_KEY, "Name:", "My Enzymes").setRestorePreferenceApplies(false);
        return options;
    }

    public List<AnnotatedPluginDocument> performOperation(AnnotatedPluginDocument[] annotatedDocuments, ProgressListener progressListener, Options options) throws DocumentOperationException {
        // Input documents are ignored; the set starts with no enzymes and takes the entered name,
        // and the returned list always holds exactly one document.
        EnzymeSetDocument enzymeSetDocument = new EnzymeSetDocument(Collections.emptySet(), options.getValueAsString(NAME_OPTION_KEY));
		return Collections.singletonList(DocumentUtilities.createAnnotatedPluginDocument(enzymeSetDocument));
    }
}
