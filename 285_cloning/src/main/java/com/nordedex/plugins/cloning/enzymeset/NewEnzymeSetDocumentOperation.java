/*
 * Creates a new enzyme set document with no enzymes, named by the user. The constructor flag picks
 * one of two presentations. One is a popup entry in the cloning submenu that is available to
 * workflows. The other is a New menu and toolbar entry that is not available to workflows and
 * whose unique ID gets a prefix. Both options methods build the same single string option, which
 * performOperation reads back through the shared key to name the new document.
 */
package com.nordedex.plugins.cloning.enzymeset;

import com.nordedex.geneious.common.restrictionAnalysis.EnzymeSetDocument;
import com.nordedex.geneious.privateApi.plugin.CloningMenu;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import jebl.util.ProgressListener;

public class NewEnzymeSetDocumentOperation extends DocumentOperation {

    /**
     * Shared by getOptions, which creates the name option, and performOperation, which reads it;
     * the two must stay in step or the value lookup finds nothing.
     */
    private static final String nameOptionKey = "name";
    /**
     * Fixed at construction, it decides both the menu placement in getActionOptions and the ID
     * returned by getUniqueId, so the two variants never report the same ID.
     */
    private final boolean showInCloningMenu;
    private final String hideFromWorkflowsPrefix = "Hide_from_workflows_";

    public NewEnzymeSetDocumentOperation(boolean showInCloningMenu) {
        this.showInCloningMenu = showInCloningMenu;
    }
    
    @Override
    public GeneiousActionOptions getActionOptions() {
        Icons icons = StandardIcons.enzymeSetAdd.getIcons();
        String descriptionForTooltips = "Create an empty enzyme set";
        // The cloning-menu variant is offered to workflows but is not searchable; the other
        // variant has a search name but is kept out of workflows.
        if(showInCloningMenu) {
            GeneiousActionOptions gaoAgainstDocument = new GeneiousActionOptions("New Enzyme Set...", descriptionForTooltips, icons);
            gaoAgainstDocument.setInPopupMenu(true, 0.8).setLicensedOnly(true);
            return GeneiousActionOptions.createSubmenuActionOptions(CloningMenu.cloningActionOptions, gaoAgainstDocument)
                    .setAvailableToWorkflows(true).setSearchable(false);
        } else {
            // Listed under both the New main menu and the toolbar's add menu at position 0.9, with
            // its own toolbar and search names.
            return new GeneiousActionOptions("Enzyme Set...", descriptionForTooltips, icons)
                    .setMainMenuLocations(Arrays.asList(GeneiousActionOptions.MainMenu.New, GeneiousActionOptions.MainMenu.ToolBar_Add), 0.9).setLicensedOnly(true)
                    .setToolbarName("New Enzyme Set").setToolbarPopupName("New Enzyme Set...").setToolbarPopupPosition(0.4)
                    .setSearchName("New Enzyme Set...").setAvailableToWorkflows(false);
        }
    }

    @Override
    public String getHelp() {
        return "";
    }

    @Override
    public DocumentSelectionSignature[] getSelectionSignatures() {
        // No documents are needed, because performOperation never reads the documents it is given.
        return new DocumentSelectionSignature[0];
    }

    @Override
    public String getUniqueId() {
        String unique = super.getUniqueId();
        // Only the non-cloning-menu variant is prefixed; for example, if the inherited ID were
        // "X", it would return "Hide_from_workflows_X".
        if(showInCloningMenu) {
            return unique;
        } else {
            return hideFromWorkflowsPrefix + unique;
        }
    }

    @Override
    public Options getGeneralOptions() throws DocumentOperationException {
        // Calls getOptions with no documents, so the general and per-selection options are
        // identical freshly built objects.
        return getOptions();
    }

    @Override
    public Options getOptions(AnnotatedPluginDocument... documents) throws DocumentOperationException {
        Options options = new Options(NewEnzymeSetDocumentOperation.class);
        // Each call builds a new Options holding a single string field with the default "My
        // Enzymes".
        options.addStringOption(nameOptionKey, "Name:", "My Enzymes").setRestorePreferenceApplies(false);
        return options;
    }

    @Override
    public List<AnnotatedPluginDocument> performOperation(AnnotatedPluginDocument[] annotatedDocuments,
                                                          ProgressListener progressListener, Options options)
            throws DocumentOperationException {
        // Always returns exactly one document: an enzyme set with an empty enzyme collection,
        // named by the option value; the input documents and the progress listener are not used.
        return Collections.singletonList(DocumentUtilities.createAnnotatedPluginDocument(
                new EnzymeSetDocument(Collections.emptySet(), options.getValueAsString(nameOptionKey))));
    }
}
