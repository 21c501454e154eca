package com.nordedex.geneious.publicapi.components;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.SequenceSelection;

import java.io.File;
import java.util.List;

import javax.swing.JComponent;

/**
 * Gives the rest of the program access to parts of this package that are not public API: the
 * operation options dialog and option profiles.
 */
public class PublicApiComponentsAccessor {

    private PublicApiComponentsAccessor() {
    }

    /**
     * Shows the options dialog of a document operation, including its option profiles menu.
     *
     * @param options the operation's options
     * @param title the dialog title
     * @param operation the operation the options are for
     * @param documents the documents the operation will run on
     * @param selection the selected part of the documents, or null
     * @param topComponent a component to show above the options, or null
     * @param persistable whether the values the user enters are remembered
     * @param owner the component that owns the dialog, or null
     * @return true if the user clicked OK
     */
    public static boolean showOptionsDialog(Options options, String title, DocumentOperation operation, List<AnnotatedPluginDocument> documents,
                                            SequenceSelection selection, JComponent topComponent, boolean persistable, JComponent owner) {
        OperationInfo operationInfo = new OperationInfo(operation, documents, options, selection);
        return Dialogs.showOptionsDialogCore(options, title, operationInfo, topComponent, null, persistable, owner);
    }

    /**
     * @return the file extension of exported option profiles, including the leading "."
     */
    public static String getOptionsProfileExtension() {
        return SaveRestoreOptions.PROFILE_EXTENSION;
    }

    /**
     * Imports an exported option profile and adds it to the profiles of its operation, telling the user the result.
     */
    public static void importOptionsProfile(File profileFile) {
        SaveRestoreOptions.importAndAddProfile(profileFile);
    }

    /**
     * Starts keeping option profiles in step between the local database and server databases; called
     * once the services have been created.
     */
    public static void initializeOptionsProfiles() {
        SaveRestoreOptions.initialize();
    }
}
