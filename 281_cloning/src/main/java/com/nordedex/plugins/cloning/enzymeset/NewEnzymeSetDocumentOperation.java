/*
 * Creates one new, empty enzyme set document whose name comes from a single string option, without
 * reading any selected documents. The constructor flag picks one of two registrations. One places
 * the operation in the cloning submenu and popup menu and makes it available to workflows. The
 * other places it in the New main menu and the add toolbar, keeps it out of workflows and prefixes
 * its unique id. getGeneralOptions simply reuses getOptions, so both paths show the same name
 * field.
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
    private static final String nameKey = "name";
    private final boolean showInCloningMenu;
    /**
     * Prepended to the id when the operation is not shown in the cloning menu, so the two
     * configurations always report different unique ids.
     */
    private final String hiddenPrefix = "Hide_from_workflows_";

    public NewEnzymeSetDocumentOperation(boolean showInCloningMenu) {
        this.showInCloningMenu = showInCloningMenu;
    }

    @Override
    public GeneiousActionOptions getActionOptions() {
        Icons icons = StandardIcons.enzymeSetAdd.getIcons();
        String description = "Create an empty enzyme set";
        // Cloning-menu form: a pro-only submenu entry that is also in the popup menu, available to
        // workflows and not searchable.
        if(showInCloningMenu) {
            return GeneiousActionOptions.createSubmenuActionOptions(CloningMenu.cloningActionOptions, new GeneiousActionOptions("New Enzyme Set...", description, icons)
                            .setInPopupMenu(true, 0.8).setProOnly(true))
                    .setAvailableToWorkflows(true).setSearchable(false);
        }
        // Main-menu form: listed under New and the add toolbar with its own toolbar and search
        // names, and kept out of workflows.
        return new GeneiousActionOptions("Enzyme Set...", description, icons)
                .setMainMenuLocations(Arrays.asList(GeneiousActionOptions.MainMenu.New, GeneiousActionOptions.MainMenu.ToolBar_Add), 0.9)
                .setProOnly(true)
                .setToolbarName("New Enzyme Set").setToolbarPopupName("New Enzyme Set...").setToolbarPopupPosition(0.4)
                .setSearchName("New Enzyme Set...")
                .setAvailableToWorkflows(false);
    }

    @Override
    public String getHelp() {
        return "";
    }

    @Override
    public DocumentSelectionSignature[] getSelectionSignatures() {
        // No signatures are declared; performOperation never reads the documents it is given.
        return new DocumentSelectionSignature[0];
    }

    @Override
    public String getUniqueId() {
        final String uniqueId = super.getUniqueId();
        if(showInCloningMenu) {
            return uniqueId;
        }
        // For example, a superclass id of X becomes Hide_from_workflows_X when showInCloningMenu
        // is false, and stays X when it is true.
        return hiddenPrefix + uniqueId;
    }

    @Override
    public Options getGeneralOptions() throws DocumentOperationException {
        return getOptions();
    }

    @Override
    public Options getOptions(AnnotatedPluginDocument... annotatedDocuments) throws DocumentOperationException {
        Options options = new Options(NewEnzymeSetDocumentOperation.class);
        // The key nameKey is what performOperation reads back; the field starts at My Enzymes.
        options.addStringOption(nameKey, "Name:", "My Enzymes").setRestorePreferenceApplies(false);
        return options;
    }

    @Override
    public List<AnnotatedPluginDocument> performOperation(AnnotatedPluginDocument[] annotatedDocuments, ProgressListener progressListener, Options options) throws DocumentOperationException {
        // The new set starts with no enzymes and is returned as the only document in a one-element
        // list.
        return Collections.singletonList(DocumentUtilities.createAnnotatedPluginDocument(
                new EnzymeSetDocument(Collections.emptySet(), options.getValueAsString(nameKey))));
    }
}
