/*
 * Builds a developer panel whose three buttons stress-test folder creation, plus a checkbox that
 * switches where the folders are created. Each button first asks for a folder name. A background
 * worker then removes a folder already found under that name, creates a fresh one and tries to
 * give its owner a new permission entry. It selects the new folder in the UI and fills it with one
 * hundred child folders. The mode tied to the button decides whether the children are made one
 * after another, in a single batch request or all at once. The checkbox decides whether they go
 * through the workspace's request layer or straight to the raw NucleusClient.
 */
package com.nordedex.plugins.cloud.client.nucleus;

import com.nordedex.geneious.privateApi.PrivateApiUtilities;
import com.nordedex.geneious.privateApi.components.GSeparatedPanel;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GButton;
import com.nordedex.geneious.publicapi.components.GCheckBox;
import com.nordedex.geneious.publicapi.components.GPanel;
import com.nordedex.geneious.publicapi.components.GTextField;
import com.nordedex.geneious.publicapi.plugin.GeneiousServiceListener;
import com.nordedex.geneious.publicapi.plugin.GeneiousServiceWithPanel;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.nucleus.rest.client.NucleusClient;
import com.nordedex.nucleus.rest.model.NewFolder;
import com.nordedex.plugins.cloud.CloudExecutors;
import com.nordedex.plugins.cloud.CloudPlugin;
import com.nordedex.plugins.cloud.client.exceptions.ClientException;
import com.nordedex.plugins.cloud.client.exceptions.RequestExecutionException;
import com.nordedex.plugins.cloud.database.CloudWorkspaceService;
import com.nordedex.plugins.cloud.primitives.AccessPermissions;
import com.nordedex.plugins.cloud.primitives.CallbackSwingWorker;
import com.nordedex.plugins.cloud.primitives.DocumentPermissions;
import com.nordedex.plugins.cloud.ui.components.GHeaderLabel;
import com.nordedex.plugins.cloud.workspace.CloudWorkspace;
import com.nordedex.plugins.cloud.workspace.requests.CreateChildFoldersRequest;
import com.nordedex.plugins.cloud.workspace.requests.FetchSharingRequest;
import com.nordedex.plugins.cloud.workspace.requests.RemoveFolderRequest;
import com.nordedex.plugins.cloud.workspace.requests.ShareRequest;
import com.google.common.base.Preconditions;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.swing.JComponent;
import javax.swing.JPanel;

import jebl.util.ProgressListener;

import net.miginfocom.layout.AC;
import net.miginfocom.layout.CC;
import net.miginfocom.layout.LC;
import net.miginfocom.swing.MigLayout;

public class NucleusActionDebugService extends GeneiousServiceWithPanel {

    private static final int FOLDER_COUNT = 100;

    private final CloudWorkspace workspace;
    private final NucleusClient client;

    private GSeparatedPanel separatedPanel;

    public NucleusActionDebugService(CloudWorkspace workspace, NucleusClient client) {
        this.client = client;
        // Only the workspace is null-checked; the client is used only in direct mode, where
        // createFolders calls it.
        Preconditions.checkNotNull(workspace);
        this.workspace = workspace;
    }

    @Override
    protected void initialize(GeneiousServiceListener owner) {
        super.initialize(owner);
    }

    @Override
    public String getUniqueID() {
        // Nests the ID under the parent service when there is one, so a parent with ID "cloud"
        // gives "cloud/debug_actions".
        if (getParentService() != null) {
            return getParentService().getUniqueID() + "/debug_actions";
        } else {
            return "debug_actions";
        }
    }

    @Override
    public String getName() {
        return "Debug Actions (dev)";
    }

    @Override
    public String getNameForSorting() {
        // The two leading spaces and the shared "3-Debug" text match the websocket debug service,
        // so both sort together; in plain string order a space comes before any letter or digit.
        return "  3-Debug";
    }

    @Override
    public String getDescription() {
        return "Debug actions for " + CloudPlugin.getProductName() + ".";
    }

    @Override
    public String getHelp() {
        return null;
    }

    @Override
    public Icons getIcons() {
        return StandardIcons.agent.getIcons();
    }

    @Override
    public JPanel getPanel() {
        // Each call builds a new panel and replaces the stored separatedPanel, so only the panel
        // from the latest call is kept in the field.
        final GPanel panel = new GPanel(new MigLayout(new LC().alignX("center"), new AC()));
        separatedPanel = new GSeparatedPanel(GSeparatedPanel.Style.VISIBLE);
        panel.add(separatedPanel, new CC().width("480"));
        separatedPanel.add(new GHeaderLabel("Debug Actions"));
        GCheckBox direct = new GCheckBox("Request directly to Nucleus", false);
        direct.setToolTipText("Create the final, nested folders directly in Nucleus, as if another user had created them");
        // Passing direct::isSelected rather than the current value means the checkbox is read when
        // a worker reaches the child-folder step, not when the buttons are built.
        separatedPanel.add(createTestButton(PoppingTestMode.SERIAL, direct::isSelected));
        separatedPanel.skipNextSeparator();
        separatedPanel.add(createTestButton(PoppingTestMode.BATCH, direct::isSelected));
        separatedPanel.skipNextSeparator();
        separatedPanel.add(createTestButton(PoppingTestMode.PARALLEL, direct::isSelected));
        separatedPanel.skipNextSeparator();
        separatedPanel.add(direct);
        return panel;
    }

    /**
     * How the test folders are created.
     */
    enum PoppingTestMode {
        SERIAL,
        PARALLEL,
        BATCH
    }

    private JComponent createTestButton(PoppingTestMode mode, BooleanSupplier directSupplier) {
        // The button label is built from the lower-cased enum name, for example "... popping in
        // parallel".
        GButton button = new GButton("Make a bunch of folders to test popping in " + mode.toString().toLowerCase());
        button.addActionListener(event -> {
            GTextField nameField = new GTextField("Popping Test");
            Dialogs.showInputDialog("Enter a folder name", "Enter a folder name", button, nameField);
            // The name is read from the field after the dialog closes, and the dialog's return
            // value is not checked.
            final String folderName = nameField.getText();
            CallbackSwingWorker<Object, Object> task = new CallbackSwingWorker<Object, Object>() {
                protected Void createTestFolder() throws Exception {
                    // findByName yields at most one match, so only that one existing folder is
                    // removed before the new one is created.
                    final Optional<CloudWorkspaceService> existing = workspace.getFolderServices().findByName(folderName);
                    if (existing.isPresent()) {
                        CloudWorkspaceService service = existing.get();
                        workspace.executeRequest(new RemoveFolderRequest(service, ProgressListener.EMPTY));
                    }

                    CloudWorkspaceService service = workspace.getFolderServices().createFolder(folderName);
                    try {
                        // Sharing is built from the folder's current grants, with the owner's
                        // entry added or overwritten by a new AccessPermissions.
                        DocumentPermissions permissions =
                                workspace.executeRequest(new FetchSharingRequest(ProgressListener.EMPTY, service.getFolderId()));
                        Map<String, AccessPermissions> share = new HashMap<>(permissions.grants);
                        share.put(permissions.owner, new AccessPermissions(true, true, true, false));

                        workspace.executeRequest(new ShareRequest(ProgressListener.EMPTY, service, share));
                    } catch (ClientException e) {
                        Logs.warning("Failed to set sharing, you may be in a personal workspace");
                    }

                    // The worker pauses one second before and one second after selecting the new
                    // folder, and only then creates the children.
                    ThreadUtilities.sleep(1000);
                    PrivateApiUtilities.selectService(service.getUniqueID());
                    ThreadUtilities.sleep(1000);
                    createFolders(mode, directSupplier.getAsBoolean(), service);
                    return null;
                }

                @Override
                protected Object doInBackground() throws Exception {
                    return createTestFolder();
                }
            };
            // Exceptions thrown by the worker are shown as a formatted stack trace in a message
            // dialog.
            task.addErrorListener(err -> Dialogs.showMessageDialog(StringUtilities.formatStackTrace(err), "Something went wrong!"));
            task.execute();
        });
        button.setToolTipText("Creates " + FOLDER_COUNT + " folders");
        return button;
    }

    private void createFolders(PoppingTestMode mode, boolean direct, CloudWorkspaceService service) throws RequestExecutionException {
        // Names run from "Folder 001" to "Folder 100": the index is shifted by one and zero-padded
        // to three digits, so i = 0 gives "Folder 001".
        List<String> names =
                IntStream.range(0, FOLDER_COUNT).mapToObj(i -> String.format("Folder %03d", i + 1)).collect(Collectors.toList());

        switch (mode) {
            // Each folder is created in turn, and each call returns before the next one starts.
            case SERIAL:
                for (String name : names) {
                    if (direct) {
                        client.dataManagementApi().createFolder(new NewFolder().name(name).parentID(service.getFolderId()));
                    } else {
                        workspace.executeRequest(new CreateChildFoldersRequest(service, name));
                    }
                }
                break;
            case BATCH:
                // In direct mode there is no batch call, so the user is asked. Cancel stops here
                // with no children made, and OK falls through to the parallel loop below.
                if (direct) {
                    if (!Dialogs.showOkCancelDialog("No batch create folders method on NucleusClient, perform parallel operation?", "Invalid action", null)) {
                        break;
                    }
                } else {
                    // Without direct mode, one request carries all one hundred names.
                    workspace.executeRequest(new CreateChildFoldersRequest(service, names, ProgressListener.EMPTY));
                    break;
                }
                // Fall through to an unbatched parallel implementation if the directly supplied was selected
            case PARALLEL:
                for (String name : names) {
                    if (direct) {
                        // Each direct create is handed to CloudExecutors, so this method returns
                        // while the creates may still be running.
                        CloudExecutors.execute(() -> client.dataManagementApi().createFolder(new NewFolder().name(name).parentID(service.getFolderId())));
                    } else {
                        // Each name gets its own request worker, which is started and not waited
                        // on.
                        workspace.createRequestWorker(new CreateChildFoldersRequest(service, name)).execute();
                    }
                }
                break;
            default:
                // All three enum values are handled above, so this branch is reached only if a new
                // mode is added without a case.
                assert false : "Unknown test mode: " + mode;
        }
    }
}
