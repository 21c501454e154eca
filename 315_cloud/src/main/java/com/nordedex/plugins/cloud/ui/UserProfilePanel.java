/*
 * Builds the cloud account profile screen and rebuilds it whenever the connection logs in or
 * settles into a new retry state. A connection listener triggers resetPanel, which assembles a
 * header, a central area and a footer. The central user-info area starts with a loading
 * placeholder while a SwingWorker fetches system info, API keys, permissions, user details and
 * server settings off the event thread. The worker then fills in name, storage usage, alerts and
 * an optional API key table. resetPanel creates quotaAlertPanel and rootPanel before the worker
 * starts, and the worker's results are written into them.
 */
package com.nordedex.plugins.cloud.ui;

import com.nordedex.geneious.privateApi.components.GSeparatedPanel;
import com.nordedex.geneious.publicapi.components.AlertPanel;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GButton;
import com.nordedex.geneious.publicapi.components.GLabel;
import com.nordedex.geneious.publicapi.components.GPanel;
import com.nordedex.geneious.publicapi.components.GTable;
import com.nordedex.geneious.publicapi.components.GTextPane;
import com.nordedex.geneious.publicapi.components.HyperlinkButton;
import com.nordedex.geneious.publicapi.laf.UI;
import com.nordedex.geneious.publicapi.utilities.ColorUtilities;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.nucleus.rest.model.ApiKey;
import com.nordedex.nucleus.rest.model.ApiKeyDetails;
import com.nordedex.nucleus.rest.model.ApiPermissions;
import com.nordedex.plugins.cloud.CloudFeatures;
import com.nordedex.plugins.cloud.CloudPlugin;
import com.nordedex.plugins.cloud.CloudThreadUtilities;
import com.nordedex.plugins.cloud.CloudUtilities;
import com.nordedex.plugins.cloud.client.ConnectionLoginState;
import com.nordedex.plugins.cloud.client.ConnectionRetryState;
import com.nordedex.plugins.cloud.client.ConnectionStateListener;
import com.nordedex.plugins.cloud.client.exceptions.BackendServerDownException;
import com.nordedex.plugins.cloud.client.exceptions.ClientException;
import com.nordedex.plugins.cloud.client.exceptions.RequestCancelledException;
import com.nordedex.plugins.cloud.client.nucleus.NucleusCloudConnection;
import com.nordedex.plugins.cloud.primitives.StorageQuota;
import com.nordedex.plugins.cloud.primitives.SystemInfo;
import com.nordedex.plugins.cloud.primitives.UserDisplayName;
import com.nordedex.plugins.cloud.ui.components.GHeaderLabel;
import com.nordedex.plugins.cloud.workspace.CloudWorkspace;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.text.SimpleDateFormat;
import java.time.OffsetDateTime;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Supplier;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.ListSelectionModel;
import javax.swing.SwingWorker;
import javax.swing.event.ListSelectionEvent;
import javax.swing.table.DefaultTableModel;

import jebl.util.ProgressListener;

import net.miginfocom.layout.AC;
import net.miginfocom.layout.CC;
import net.miginfocom.layout.LC;
import net.miginfocom.swing.MigLayout;

/**
 * Nothing is shown until the listener first calls resetPanel, because the constructor only
 * registers the listener.
 */
final class UserProfilePanel extends JPanel {

    private final NucleusCloudConnection connection;
    private final ConnectionStateListener listener;
    private final Supplier<Optional<CloudWorkspace>> workspaceSupplier;
    /**
     * Replaced on every reset. It must exist before getUserInfoPanel runs, because the worker's
     * initializer hides it and addProfileInfo may show it.
     */
    private AlertPanel quotaAlertPanel;
    /**
     * Replaced on every reset. addProfileInfo appends the staff-only panel here, outside the
     * central area.
     */
    private GSeparatedPanel rootPanel;

    public UserProfilePanel(final NucleusCloudConnection connection, Supplier<Optional<CloudWorkspace>> workspaceSupplier) {
        this.connection = connection;

        listener = new ConnectionStateListener() {
            // Remembers the last retry state that was not RETRYING, so repeated reports of the
            // same settled state don't rebuild the panel.
            ConnectionRetryState lastRetryState = ConnectionRetryState.CONNECTED;

            @Override
            public void onLoginStateChanged(ConnectionLoginState state) {
                // Other login states are ignored, so the panel keeps its last content on logout.
                if (state == ConnectionLoginState.LOGGED_IN) {
                    resetPanel();
                }
            }

            @Override
            public void onRetryStateChanged(ConnectionRetryState retryState) {
                // RETRYING never triggers a rebuild. For example, CONNECTED then RETRYING then
                // CONNECTED causes no reset, while CONNECTED then a different settled state causes
                // one reset.
                if (ConnectionRetryState.RETRYING != retryState && lastRetryState != retryState) {
                    lastRetryState = retryState;
                    resetPanel();
                }
            }
        };
        this.connection.addConnectionListener(listener);
        this.workspaceSupplier = workspaceSupplier;
    }

    /**
     * Every call discards all current children and builds fresh components, including a new
     * background fetch of the profile data.
     */
    private void resetPanel() {
        setLayout(new MigLayout(new LC().alignX("50%").insets("16", "0", "16", "0")));
        rootPanel = new GSeparatedPanel(GSeparatedPanel.Style.INVISIBLE);
        rootPanel.add(getHeaderPanel());

        GPanel centralPanel = new GPanel(new MigLayout(LayoutConfig.defaultLayout().wrapAfter(1).hideMode(3).fillX()));
        rootPanel.add(centralPanel);

        GSeparatedPanel centralSeparatorPanel = new GSeparatedPanel(GSeparatedPanel.Style.VISIBLE);
        centralPanel.add(centralSeparatorPanel, new CC().growX());

        // Created before getUserInfoPanel is called because the worker's initializer touches it
        // right away.
        quotaAlertPanel = new AlertPanel(AlertPanel.TextAlign.LEFT);
        centralPanel.add(quotaAlertPanel, new CC().dockNorth().gapBottom("16"));

        centralSeparatorPanel.add(getUserInfoPanel());

        if (CloudFeatures.isHindrancePanelEnabled()) {
            centralSeparatorPanel.add(new ConnectionHindrancePanel(connection.getHindrances()));
        }

        // Old children are removed only after the new tree is built. The replacement is then added
        // with the footer docked to the bottom.
        removeAll();
        add(rootPanel, new CC());
        add(getFooterPanel(), new CC().dockSouth().growX());
    }

    private Component getHeaderPanel() {
        JPanel headerPanel = new JPanel(new MigLayout(LayoutConfig.defaultLayout().wrapAfter(1), new AC().grow().align("center")));
        headerPanel.add(new GHeaderLabel(CloudPlugin.getProductName()), new CC().gapBottom("8"));
        headerPanel.add(GTextPane.createHtmlPane(String.format("Please <a href=\"%s\">contact us</a> if you have any feedback or you are interested in more storage.", "https://help.seqsuite.example/hc/en-us/requests/new?ticket_form_id=360000789151")));
        return headerPanel;
    }

    /**
     * Immutable holder that carries everything fetched in the background to done() on the event
     * thread in a single value.
     */
    private static class ProfileInfo {
        public final UserDisplayName account;
        public final  StorageQuota quota;
        public final  List<ApiKey> apiKeys;
        public final  SystemInfo userDetails;
        public final  boolean canViewFolders;

        public ProfileInfo(UserDisplayName account, StorageQuota quota, List<ApiKey> apiKeys, SystemInfo userDetails, boolean canViewFolders) {
            this.account = account;
            this.quota = quota;
            this.apiKeys = apiKeys;
            this.userDetails = userDetails;
            this.canViewFolders = canViewFolders;
        }
    }

    /**
     * Returns the panel at once with placeholder content. The worker later replaces that content
     * on the event thread.
     */
    private JPanel getUserInfoPanel() {
        final JPanel userInfoPanel = new GPanel();
        userInfoPanel.setLayout(new MigLayout(LayoutConfig.defaultLayout().wrapAfter(1).fillX()));

        new SwingWorker<ProfileInfo, Void>() {
            {
                userInfoPanel.removeAll();
                userInfoPanel.add(new GLabel("Loading..."));
                userInfoPanel.add(getLogoutButton());
                quotaAlertPanel.setVisible(false);
            }

            // Runs on the worker thread. Any exception other than a ClientException from listing
            // keys propagates to done() through get().
            protected ProfileInfo fetchProfileInfo() throws Exception {
                SystemInfo systemInfo = connection.getSystemInfo(ProgressListener.EMPTY);
                List<ApiKey> apiKeys;
                try {
                    // A key-listing failure falls back to an empty list, so the profile still
                    // loads without keys.
                    apiKeys = systemInfo.apiKeysEnabled ?
                            connection.listApiKeys2() :
                            Collections.emptyList();
                } catch (ClientException exception) {
                    apiKeys = Collections.emptyList();
                }
                boolean canViewFolders = connection.hasPermission(ApiPermissions.VIEW_FOLDER_DETAILS);
                return new ProfileInfo(connection.getCurrentUserDetails(), connection.getServerSettings(), apiKeys, systemInfo, canViewFolders);
            }

            @Override
            protected void done() {
                // Cleared first, so on a cancellation the early return below leaves the panel
                // empty.
                userInfoPanel.removeAll();
                try {
                    ProfileInfo profileInfo = get();
                    addProfileInfo(profileInfo, userInfoPanel);
                } catch (InterruptedException e){
                    // do nothing
                } catch (Exception e) {
                    // Cancellation is not reported to the user or logged.
                    if(CloudUtilities.isCancellation(e)) {
                        return;
                    }
                    Logs.warning(StringUtilities.formatStackTrace(e));
                    // get() wraps worker failures, so the underlying cause picks the message
                    // prefix. A backend-down cause gets a blank prefix, a client cause gets
                    // "Network Error: ", and anything else gets "Error occurred: " with the outer
                    // message.
                    Throwable cause = e.getCause();
                    String errorName, description;
                    if(cause instanceof BackendServerDownException) {

                        errorName = " ";
                        description = ((BackendServerDownException) cause).getUserMessage();
                    } else if(cause instanceof ClientException) {
                        errorName = "Network Error: ";
                        description = ((ClientException)cause).getUserMessage();
                    } else {
                        errorName = "Error occurred: ";
                        description = e.getMessage();
                    }
                    String message = String.format("<html>%s %s</html>", errorName, description);
                    GLabel label = new GLabel(message);
                    userInfoPanel.add(label);
                    // A logout button is added again so the user can log out from the error state.
                    userInfoPanel.add(getLogoutButton());
                }

                super.done();
            }

            @Override
            protected ProfileInfo doInBackground() throws Exception {
                return fetchProfileInfo();
            }
        }.execute();
        return userInfoPanel;
    }

    private void addProfileInfo(ProfileInfo profileInfo, JPanel userInfoPanel) {
        UserDisplayName account = profileInfo.account;
        final StorageQuota quota = profileInfo.quota;
        final List<ApiKey> apiKeys = profileInfo.apiKeys;
        SystemInfo userDetails = profileInfo.userDetails;
        boolean canViewFolders = profileInfo.canViewFolders;

        // Uses the personal full name when the organization name equals the user's email.
        // Otherwise the organization name is shown.
        String fullName = account.userInfo.getOrganizationName().equals(account.userInfo.getUser().getEmail()) ? account.fullName : account.userInfo.getOrganizationName();
        GLabel usernameLabel = new GLabel("<html><b>" + fullName + "</b></html>", GLabel.LEFT);
        usernameLabel.setFont(usernameLabel.getFont().deriveFont(14f));
        userInfoPanel.add(usernameLabel);
        GTextPane mailLabel = new GTextPane(account.userInfo.getUser().getEmail());
        mailLabel.styleAsLabel();
        userInfoPanel.add(mailLabel);

        // Without a limit, no progress bar is drawn and the limit reads "Unlimited".
        boolean limitDefined = quota.limit != null;
        if (limitDefined) {
            // A 0 to 1000 range gives tenth-of-a-percent resolution. For example, a usage fraction
            // of 0.4567 becomes round(456.7) = 457.
            JProgressBar progressBar = new JProgressBar(0, 1000);
            progressBar.setValue((int)Math.round(1000 * quota.getUsageFraction()));
            progressBar.setForeground(UI.General.getBrandColor());
            userInfoPanel.add(progressBar, new CC().growX());
        }

        // The missing-permission alert takes priority: only one alert is shown, and the storage
        // check is skipped when folders can't be viewed.
        if(!canViewFolders) {
            quotaAlertPanel.setVisible(true);
            quotaAlertPanel.showAlert("<html>You do not have the correct permissions to use Cloud functionality in desktop.",null, AlertPanel.AlertLevel.ERROR);

        } else if (quota.limit != null && quota.used >= quota.limit) {
            quotaAlertPanel.setVisible(true);
            quotaAlertPanel.showAlert("<html>You've reached your storage limit. Please contact us if you are interested in more storage.</html>", null, AlertPanel.AlertLevel.ERROR);
        }

        String used = StringUtilities.bytesToString(quota.used);
        String limit = limitDefined ? StringUtilities.bytesToString(quota.limit) : "Unlimited";
        userInfoPanel.add(new GLabel("<html><b>" + used + "</b> of <b>" + limit + "</b></html>"));

        String mail = account.userInfo.getUser().getEmail();
        // Only mail addresses ending in one of the three listed domains get the extra panel
        // showing account.userLabel in the secondary text color.
        if (mail.endsWith("@seqsuite.example") || mail.endsWith("@labparent.example") || mail.endsWith("@labtools.example")) {

            GPanel warningPanel = new GPanel(new MigLayout(new LC().wrapAfter(1).insets("0")));
            // Added to the rootPanel field, so it lands outside the central bordered area.
            rootPanel.add(warningPanel);
            Color brandColor = UI.General.getTextSecondaryColor();
            JLabel mainLabel = new JLabel("<html>The following is only displayed for @seqsuite.example &amp; @labparent.example accounts:</html>", GLabel.LEFT);
            mainLabel.setForeground(brandColor);
            warningPanel.add(mainLabel);
            GTextPane userLabel = new GTextPane("<html><font color="+ColorUtilities.getColorHexString(brandColor) +">" + account.userLabel + "</html>");
            userLabel.styleAsLabel();
            warningPanel.add(userLabel);
        }

        GLabel profilePic = new GLabel(IconUtilities.getIcons("person32.png").getOriginalIcon());
        profilePic.setVerticalAlignment(GLabel.TOP);
        // Docked west, so it sits to the left of the stacked labels even though it is added after
        // them.
        userInfoPanel.add(profilePic, new CC().dockWest().gapRight("15"));

        userInfoPanel.add(getLogoutButton());
        // The key table needs both the server-wide flag from system info and the user's own
        // credential permission. The permission is checked again on the event thread here.
        if (userDetails.apiKeysEnabled && connection.hasPermission(ApiPermissions.MANAGE_SELF_CREDENTIALS)) {
            addApiKeysPanel(userInfoPanel, apiKeys);
        }

        // Needed because components were added after the panel was already laid out.
        userInfoPanel.revalidate();
    }

    /**
     * Builds a read-only, single-selection table of keys with Revoke and Create buttons and
     * appends it below the profile info. Revoke is disabled until a row is selected.
     */
    private void addApiKeysPanel(JPanel loginPanel, List<ApiKey> apiKeys) {
        int width = 350;
        GLabel apiTitleLabel = new GLabel("<html><strong>API Keys:</strong></html>");
        JPanel apiKeysPanel = new GPanel(new BorderLayout());
        JButton revokeApiKeyButton = new GButton("Revoke");
        final JButton createApiKeyButton = new GButton("Create");
        revokeApiKeyButton.setEnabled(false);
        JPanel addApiButtonsPanel = new GPanel(new FlowLayout(FlowLayout.LEFT));
        addApiButtonsPanel.add(revokeApiKeyButton);
        addApiButtonsPanel.add(createApiKeyButton);
        apiKeysPanel.add(addApiButtonsPanel, BorderLayout.NORTH);

        final GTable apiKeyTable = new GTable();
        final DefaultTableModel model = new DefaultTableModel() {
            @Override
            public boolean isCellEditable(int row, int column) {
                return false;
            }
        };
        model.addColumn("Name");
        model.addColumn("Created");
        model.addColumn("Last Used");

        // The ID stays in the model at index 3 so actions can read it, but it is removed from the
        // view below.
        model.addColumn("ID");
        apiKeyTable.setModel(model);
        apiKeyTable.setShowGrid(true);
        apiKeyTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // Removing the view column leaves the model data intact, which is why later lookups use
        // model column 3.
        apiKeyTable.removeColumn(apiKeyTable.getColumnModel().getColumn(3)); // hide the ID column
        apiKeysPanel.setPreferredSize(new Dimension(width, 200));
        JScrollPane apiKeyScrollPane = new JScrollPane(apiKeyTable);
        apiKeysPanel.add(apiKeyScrollPane, BorderLayout.CENTER);

        DefaultTableModel tableModel = (DefaultTableModel)apiKeyTable.getModel();
        for(ApiKey apiKey : apiKeys) {
            String createdAt = formatDate(apiKey.getCreatedAt());
            String lastUsedAt = "";
            if (apiKey.getLastUsedAt() != null) {
                lastUsedAt = formatDate(apiKey.getLastUsedAt());
            }
            // Row layout must match the four model columns: name, created, last used, id.
            tableModel.addRow(new Object[]{apiKey.getName(), createdAt, lastUsedAt, apiKey.getId()});
        }

        apiKeyTable.getSelectionModel().addListSelectionListener((ListSelectionEvent e) -> {
            // Updates only once the selection settles, enabling Revoke exactly when a row is
            // selected.
            if(!e.getValueIsAdjusting()) {
                revokeApiKeyButton.setEnabled(apiKeyTable.getSelectedRow() != -1);
            }
        });

        revokeApiKeyButton.addActionListener((ActionEvent action) -> {
            // The selected view row is used directly as the model row index for the lookups below.
            int row = apiKeyTable.getSelectedRow();
            if(row == -1) {
                return; // Do nothing
            }
            // Reads the hidden model column 3 for the id and column 0 for the display name.
            UUID id = (UUID) model.getValueAt(row, 3);
            String name = (String) model.getValueAt(row, 0);
            String message = "<html><strong>Revoke the API key: " + name + "</strong><br/><br/>This action is irreversible. The API key will be deleted forever.</html>";
            boolean userInput = Dialogs.showContinueCancelDialog(message, "Are you sure?", null, Dialogs.DialogIcon.INFORMATION);
            if(!userInput) {
                return;
            }
            // The id is passed to the connection on the event thread. The row is removed only when
            // the call returns without a cancellation.
            try {
                connection.deleteFolder(id);
            } catch (RequestCancelledException ex) {
                return;
            }
            model.removeRow(row);
        });

        createApiKeyButton.addActionListener((ActionEvent action) -> {
            // A null result means the dialog was cancelled. An empty string is still sent on.
            String userInput = Dialogs.showTextFieldDialog("API Key Name", "", "Api Key Name", null);
            if(userInput == null) {
                return; // User cancelled
            }
            try {
                // Sends the entered name to the connection on the event thread. The returned
                // details supply the secret shown once and the new table row.
                ApiKeyDetails apiKeyDetails = connection.getApiKeyDetails(userInput);
                String apiKeyMessage = "<html><strong>Your API key has been created</strong><br/><br/>" +
                    "<i>This will be the only time you see your API key. Please save your API key before dismissing this dialog:</i><br/><br/>" +
                    " <code><font size='4'>" + apiKeyDetails.getApiKey() + "</font></code></html>";
                Dialogs.showMessageDialog(apiKeyMessage, "Your API key", null, Dialogs.DialogIcon.INFORMATION);
                // formatDate turns a null last-used time into an empty cell, as in the initial
                // load.
                model.addRow(new Object[]{apiKeyDetails.getName(), formatDate(apiKeyDetails.getCreatedAt()), formatDate(apiKeyDetails.getLastUsedAt()), apiKeyDetails.getId()});

            } catch (ClientException ex) {
                String errorMessage = "<html><strong>API Key Creation Failed:</strong><br/><br/>" +
                    "There was an error trying to create your api key, please contact support if this continues. Error was: " +
                    ex.getMessage() + "</html>";
                Dialogs.showMessageDialog(errorMessage, "API Key Fail", null, Dialogs.DialogIcon.WARNING);
            }
        });

        JSeparator dotSeparatorBreakAt128 = new JSeparator();
        dotSeparatorBreakAt128.setPreferredSize(new Dimension(width, 2));

        loginPanel.add(dotSeparatorBreakAt128);
        loginPanel.add(apiTitleLabel);
        loginPanel.add(apiKeysPanel);
        loginPanel.add(new JSeparator());
    }

    /**
     * Null gives an empty string. Otherwise the instant is printed with the JVM's default time
     * zone and locale, 12-hour clock with AM/PM.
     */
    private String formatDate(OffsetDateTime dateTime) {
        if (dateTime == null) {
            return "";
        }
        return new SimpleDateFormat("dd MMM yyyy h:mm a").format(Date.from(dateTime.toInstant()));
    }

    /**
     * Each call creates a new button. Logout runs on a background thread and does nothing if the
     * supplier yields no workspace.
     */
    public JButton getLogoutButton() {
        final JButton logoutButton = new GButton("Logout");
        logoutButton.addActionListener(e -> CloudThreadUtilities.runInBackground(() -> workspaceSupplier.get().ifPresent(CloudWorkspace::logout)));
        return logoutButton;
    }

    private JPanel getFooterPanel() {

        HyperlinkButton privacyButton = new HyperlinkButton("Privacy Policy", e -> CloudUtilities.openWebLink("https://www.seqsuite.example/privacy-policy/"), false, true);
        HyperlinkButton tosButton = new HyperlinkButton("Terms of service", e -> CloudUtilities.openWebLink("https://assets.seqsuite.example/legal/terms-of-service.pdf"), false, true);

        JPanel footerPanel = new GPanel(new MigLayout(LayoutConfig.defaultLayout(), new AC().grow().align("center")));
        // split() keeps both links and the bullet in one centered cell.
        footerPanel.add(privacyButton, new CC().split());
        footerPanel.add(new GLabel("•"));
        footerPanel.add(tosButton);
        return footerPanel;
    }
}
