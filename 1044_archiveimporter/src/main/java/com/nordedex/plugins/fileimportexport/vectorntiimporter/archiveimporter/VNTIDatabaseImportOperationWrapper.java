/*
 * Offers the Vector NTI database import as an operation in the Import main menu and on the
 * toolbar. getOptions checks the results location and builds DatabaseImportOptions.
 * performOperation reads the chosen path from those options, picks the Express or the Advance
 * importer and runs importFolder into the service the options hold. The documents are written
 * straight into that service, so the operation returns an empty list.
 */
package com.nordedex.plugins.fileimportexport.vectorntiimporter.archiveimporter;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationInput;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Options;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.List;

import jebl.util.ProgressListener;

/**
 * Makes {@link VNTIDatabaseFolderImporter} available as a DocumentOperation
 */
public class VNTIDatabaseImportOperationWrapper extends DocumentOperation {

    public GeneiousActionOptions getActionOptions() {
        return new GeneiousActionOptions("Vector NTI Database...")
                .setMainMenuLocation(GeneiousActionOptions.MainMenu.Import)
                .setToolbarName("Import Vector NTI Database")
                .setAvailableToWorkflows(false);
    }

    /**
     * A null or non-writable results location fails here, and the import exception is rethrown as
     * a DocumentOperationException.
     */
    public Options getOptions(DocumentOperationInput operationInput) throws DocumentOperationException {
        try {
            return VNTIDatabaseFolderImporter.createOptions(operationInput.getResultsLocation());
        } catch (DocumentImportException e) {
            throw new DocumentOperationException(e);
        }
    }

    public String getHelp() {
        return "Import a Vector NTI Advance or Express database";
    }

    public DocumentSelectionSignature[] getSelectionSignatures() {
        return new DocumentSelectionSignature[0];
    }

    public List<AnnotatedPluginDocument> performOperation(
            AnnotatedPluginDocument[] annotatedDocuments, ProgressListener progressListener, Options _options
    )
            throws DocumentOperationException {
        // The cast relies on the options having come from getOptions.
        VNTIDatabaseFolderImporter.DatabaseImportOptions options = (VNTIDatabaseFolderImporter.DatabaseImportOptions) _options;
        String specifiedPathToDatabase = options.getLocationOption().getValue();
        File pathToDatabase = new File(specifiedPathToDatabase);
        // The path counts as Express when it is not a directory, or when findDatabaseFile finds a
        // database file inside the directory; any other directory is treated as Advance.
        boolean isExpressDatabase = !pathToDatabase.isDirectory() ||
                LineageUtilities.findDatabaseFile(pathToDatabase) != null;
        // Passing true makes the Express importer skip its own confirmContinue prompt.
        VNTIDatabaseFolderImporter importer = isExpressDatabase ? new VNTIExpressDatabaseImporter(true) : new VNTIAdvanceDatabaseImporter();
        try {
            // Null is passed for the options; importFolder in the shown importers does not read
            // them.
            importer.importFolder(pathToDatabase, options.getService(), null, progressListener);
        } catch (DocumentImportException | IOException e) {
            throw new DocumentOperationException(e);
        }
        return Collections.emptyList();
    }
}
