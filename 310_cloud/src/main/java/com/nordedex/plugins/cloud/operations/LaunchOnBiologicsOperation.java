/*
 * A menu operation that opens the cloud web app in the browser for selected cloud-stored
 * sequences, with the chosen pipeline operation preselected. It produces no documents.
 * performOperation finds the cloud client, checks that it offers the folder view and the pipeline,
 * requires that the selection lies in one cloud folder, and then builds a URL from the server URL,
 * folder UUID, document UUIDs and the enum constant name. There is one instance per
 * PipelineOperation, and getUniqueId keeps the instances apart.
 */
package com.nordedex.plugins.cloud.operations;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.plugins.cloud.NucleusCloudService;
import com.nordedex.plugins.cloud.client.UrnHelper;
import com.nordedex.plugins.cloud.client.CloudClient;
import com.nordedex.plugins.cloud.database.CloudWorkspaceService;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

import jebl.util.ProgressListener;

public class LaunchOnBiologicsOperation extends DocumentOperation {
    private final PipelineOperation pipelineOperation;
    private final GeneiousActionOptions actionOptions;

    /**
     * rootOperationActionOptions may be null; the item then goes in the Tools menu instead of a
     * submenu.
     */
    public LaunchOnBiologicsOperation(GeneiousActionOptions rootOperationActionOptions, PipelineOperation pipelineOperation) {
        this.actionOptions = rootOperationActionOptions;
        this.pipelineOperation = pipelineOperation;
    }

    @Override
    public GeneiousActionOptions getActionOptions() {
        // The menu label comes from the enum constant.
        GeneiousActionOptions result = new GeneiousActionOptions(pipelineOperation.label, "", StandardIcons.externalLink.getIcons());
        if (actionOptions != null) {
            result = GeneiousActionOptions.createSubmenuActionOptions(actionOptions, result);
        } else {
            result.setMainMenuLocation(GeneiousActionOptions.MainMenu.Tools);
        }
        return result;
    }

    @Override
    public String getHelp() {
        return "Select documents stored in your cloud workspace";
    }

    @Override
    public DocumentSelectionSignature[] getSelectionSignatures() {
        // Accepts one or more nucleotide sequences, or one or more protein sequences.
        return new DocumentSelectionSignature[] {
                DocumentSelectionSignature.forNucleotideSequences(1, Integer.MAX_VALUE),
                DocumentSelectionSignature.forProteinSequences(1, Integer.MAX_VALUE)
        };
    }

    private static boolean allDocumentsInCloud(AnnotatedPluginDocument[] documents) {
        return Arrays.stream(documents).allMatch(d -> d.getDatabase() instanceof CloudWorkspaceService);
    }

    @Override
    public List<AnnotatedPluginDocument> performOperation(AnnotatedPluginDocument[] annotatedDocuments, ProgressListener progressListener, Options options) throws DocumentOperationException {
        CloudClient client = findCloudWorkspaceClient();
        // Both a missing client and a missing feature or pipeline show the same subscription
        // dialog and return no documents.
        if (client == null || !supportsPipeline(client)) {
            Dialogs.showMessageDialog(
                    "<strong>Antibody analysis requires a Geneious Biologics subscription</strong>" +
                    "<br><br>" +
                    "Geneious Biologics provides scalable cloud-based analysis, screening and visualization of " +
                    "antibodies and antibody-like molecules. To learn more visit " +
                    "<a href=\"http://vendor.example/biologics\">http://vendor.example/biologics</a>" +
                    "<br><br>" +
                    "If you already have Geneious Biologics please make sure you are logged in by clicking on " +
                    "Cloud in the sources panel on the left.", "Geneious Biologics Subscription Required"
            );
            return Collections.emptyList();
        }

        // distinct relies on the database objects' equals, so three documents in one folder give
        // one element and documents from two folders give two.
        List<?> folders = Arrays.stream(annotatedDocuments).map(AnnotatedPluginDocument::getDatabase).collect(Collectors.toList());
        folders = folders.stream().distinct().collect(Collectors.toList());


        if (folders.size() > 1) {
            throw new DocumentOperationException("Selection must be within one folder");
        }

        // This runs after the one-folder check, so a mixed selection from several folders gets the
        // exception rather than this dialog.
        if (!allDocumentsInCloud(annotatedDocuments)) {
            Dialogs.showMessageDialog(
                    "<strong>Antibody analysis can only be run on sequences stored in the cloud</strong>" +
                    "<br><br>" +
                    "To analyze the selected sequences, copy them to the cloud by dragging and dropping them " +
                    "into a folder under Cloud.",
                    "Sequences must be on the Cloud"
            );
            return Collections.emptyList();
        }

        try {
            // The cast holds because allDocumentsInCloud has already passed for every document.
            UUID folderUuid = ((CloudWorkspaceService) folders.get(0)).getFolderUuid();

            // A URN with no UUID maps to null before joining; two documents give "uuidA,uuidB".
            String ids = StringUtilities.join(",", Arrays.stream(annotatedDocuments).map(LaunchOnBiologicsOperation::getDocumentUuid).collect(Collectors.toList()));
            String cloudServerUrl = client.getServerUrl();
            SystemUtilities.openUrl(new URL(String.format("%s/folders/%s/files?selectRowID=%s&operationID=%s", cloudServerUrl, folderUuid,
                    ids, pipelineOperation.name())));
        } catch (MalformedURLException e) {
            throw new DocumentOperationException("we couldn't make a URL", e);
        }

        return Collections.emptyList();
    }

    /**
     * Looks up the "CloudDocuments" service, casts it to NucleusCloudService and takes any
     * CloudWorkspaceService child. It returns null if either is missing.
     */
    private static CloudClient findCloudWorkspaceClient() {
        GeneiousService service = PluginUtilities.getGeneiousService("CloudDocuments");
        if (service != null) {
            Optional<GeneiousService> cloudWorkspace = ((NucleusCloudService)service).getChildServices().stream().filter(s -> s instanceof CloudWorkspaceService).findAny();
            if (cloudWorkspace.isPresent()) {
                return ((CloudWorkspaceService)cloudWorkspace.get()).getConnection().getClient();
            }
        }
        return null;
    }

    private boolean supportsPipeline(CloudClient client) {
        // Requires both the folder file view and this operation's pipeline to be available
        return client.hasFeature("folderFileView") && client.hasPipeline(pipelineOperation.pipelineName);
    }

    @Override
    public boolean isDocumentGenerator() {
        return false;
    }

    /**
     * Only each document's database and URN are read, so the full documents need not be loaded.
     */
    @Override
    public boolean loadDocumentsBeforeRunningOperation() {
        return false;
    }

    private static UUID getDocumentUuid(AnnotatedPluginDocument annotatedPluginDocument) {
        return UrnHelper.findUuid(annotatedPluginDocument.getURN()).orElse(null);
    }

    /**
     * Appends the enum name so each pipeline's instance gets its own id.
     */
    @Override
    public String getUniqueId() {
        return super.getUniqueId() + "_" + pipelineOperation.name();
    }
}
