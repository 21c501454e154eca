/*
 * Opens the cloud web application in the browser for the selected nucleotide or protein sequences.
 * It preselects those sequences in their folder and names the pipeline operation to run.
 * performOperation first finds the cloud workspace through the "CloudDocuments" service and checks
 * that it supports the folder file view and this pipeline. It then checks that the whole selection
 * shares one database and that this database is a cloud workspace, builds the URL and opens it.
 * When a check fails, it either shows a message dialog or throws, and on every path it returns an
 * empty list.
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
import com.nordedex.plugins.cloud.client.CloudFolderView;
import com.nordedex.plugins.cloud.client.UrnResolver;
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

    /**
     * When null, the action goes in the Tools main menu rather than in a submenu.
     */
    private final GeneiousActionOptions rootActionOptions;
    /**
     * Supplies the menu label, the name() used in the URL and unique id, and the pipelineName
     * checked against the workspace.
     */
    private final PipelineOperation pipelineOperation;

    public LaunchOnBiologicsOperation(GeneiousActionOptions rootOperationActionOptions, PipelineOperation pipelineOperation) {
        this.rootActionOptions = rootOperationActionOptions;
        this.pipelineOperation = pipelineOperation;
    }

    @Override
    public GeneiousActionOptions getActionOptions() {
        GeneiousActionOptions actionOptions = new GeneiousActionOptions(
                pipelineOperation.label,
                "", // description
                StandardIcons.externalLink.getIcons());
        if(rootActionOptions != null) {
            actionOptions = GeneiousActionOptions.createSubmenuActionOptions(
                    rootActionOptions,
                    actionOptions);
        } else {
            actionOptions.setMainMenuLocation(GeneiousActionOptions.MainMenu.Tools);
        }
        return actionOptions;
    }

    @Override
    public String getHelp() {
        return "Select documents stored in your cloud workspace";
    }

    @Override
    public DocumentSelectionSignature[] getSelectionSignatures() {
        // Accepts one or more nucleotide sequences, or one or more protein sequences.
        return new DocumentSelectionSignature[]{
                DocumentSelectionSignature.forNucleotideSequences(1, Integer.MAX_VALUE),
                DocumentSelectionSignature.forProteinSequences(1, Integer.MAX_VALUE)
        };
    }

    private static boolean allOnCloudWorkspace(AnnotatedPluginDocument[] docs) {
        // allMatch gives true for an empty array; the selection signatures require at least one
        // document.
        return Arrays.stream(docs).allMatch(d -> d.getDatabase() instanceof CloudWorkspaceService);
    }

    @Override
    public List<AnnotatedPluginDocument> performOperation(
            AnnotatedPluginDocument[] annotatedDocuments,
            ProgressListener progressListener,
            Options options
    ) throws DocumentOperationException {
        // Runs before any selection check, so a missing workspace always shows the subscription
        // dialog instead of throwing.
        CloudFolderView cloudWorkspace = findCloudWorkspace();
        if (cloudWorkspace == null || !isCloudWorkspaceSelected(cloudWorkspace)) {
            String msg = "<strong>Antibody analysis requires a Geneious Biologics subscription</strong>" +
                    "<br><br>" + "Geneious Biologics provides scalable cloud-based analysis, screening and visualization " +
                    "of antibodies and antibody-like molecules. To learn more visit " +
                    "<a href=\"http://geneious.com/biologics\">http://geneious.com/biologics</a>" +
                    "<br><br>" + "If you already have Geneious Biologics please make sure you are logged in by " +
                    "clicking on Cloud in the sources panel on the left.";
            Dialogs.showMessageDialog(msg, "Geneious Biologics Subscription Required");
            return Collections.emptyList();
        }
        // Lists the distinct databases of the selected documents; two or more means the selection
        // spans folders.
        final List<?> folders =
                Arrays.stream(annotatedDocuments).map(d -> d.getDatabase()).distinct().collect(Collectors.toList());
        // Runs before the cloud check, so a selection spanning folders throws even when some of
        // its documents are local.
        if (folders.size() > 1) {
            throw new DocumentOperationException("Selection must be within one folder");
        }
        if (!allOnCloudWorkspace(annotatedDocuments)) {
            String msg = "<strong>Antibody analysis can only be run on sequences stored in the cloud</strong>" +
                    "<br><br>" + "To analyze the selected sequences, copy them to the cloud by dragging and dropping " +
                    "them into a folder under Cloud.";
            Dialogs.showMessageDialog(msg, "Sequences must be on the Cloud");
            return Collections.emptyList();
        }
        // The cast holds because every document passed allOnCloudWorkspace, and folders has
        // exactly one element at this point.
        final UUID folderId = ((CloudWorkspaceService) folders.get(0)).getWorkspaceUuid();
        // Document UUIDs are read from each URN and joined with commas, giving for example
        // "id1,id2".
        final String selectedDocumentIds =
                StringUtilities.join(",", Arrays.stream(annotatedDocuments).map(LaunchOnBiologicsOperation::getDocumentUuid)
                        .collect(Collectors.toList()));
        final String cloudBaseUrl = cloudWorkspace.getServerUrl();
        try {
            // Produces "<base>/folders/<folderId>/files?selectRowID=id1,id2&operationID=<name>".
            final String url = String.format(
                    "%s/folders/%s/files?selectRowID=%s&operationID=%s",
                    cloudBaseUrl,
                    folderId,
                    selectedDocumentIds,
                    pipelineOperation.name());
            SystemUtilities.openUrl(new URL(url));
        } catch (MalformedURLException e) {
            throw new DocumentOperationException("we couldn't make a URL", e);
        }
        return Collections.emptyList();
    }

    private static CloudFolderView findCloudWorkspace() {
        // Returns null when the service is absent or has no child that is a workspace service;
        // findAny picks an arbitrary one if there are several.
        GeneiousService cloudService = PluginUtilities.getGeneiousService("CloudDocuments");
        if (cloudService != null) {
            Optional<?> workspace = ((NucleusCloudService) cloudService).getChildServices().stream()
                    .filter(s -> s instanceof CloudWorkspaceService)
                    .findAny();
            if (workspace.isPresent()) {
                return ((CloudWorkspaceService) workspace.get()).getFolderContext().getFolderView();
            }
        }
        return null;
    }

    private boolean isCloudWorkspaceSelected(CloudFolderView folderView) {
        // Both the folder file view and this operation's pipeline must be supported.
        return folderView.supportsView("folderFileView") && folderView.supportsPipeline(
                pipelineOperation.pipelineName);
    }

    @Override
    public boolean isDocumentGenerator() {
        // Only a browser page is opened, so no documents are produced.
        return false;
    }

    @Override
    public boolean loadDocumentsBeforeRunningOperation() {
        // Only each document's URN and database are read, so the documents are not loaded first.
        return false;
    }

    private static UUID getDocumentUuid(AnnotatedPluginDocument doc) {
        // Gives null when no UUID can be resolved from the URN.
        return UrnResolver.findUuid(doc.getURN()).orElse(null);
    }

    @Override
    public String getUniqueId() {
        // Appending the pipeline name makes each pipeline's operation register under its own id.
        return super.getUniqueId() + "_" + pipelineOperation.name();
    }
}
