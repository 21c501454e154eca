/*
 * Shows the signed-in user's profile, storage usage, optional API key management and legal links,
 * and rebuilds all of its content whenever the connection reports a login or a settled change in
 * retry state. resetPanel builds a fresh component tree and swaps it in. getUserInfoPanel returns
 * a placeholder at once and fills it later from a SwingWorker, whose done() hands the fetched
 * ProfileInfo to addProfileInfo. The quotaAlertPanel and rootPanel fields are shared between the
 * rebuild and that asynchronous fill, so resetPanel must assign both before it requests the user
 * info panel.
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
import com.nordedex.plugins.cloud.CloudPlugin;
import com.nordedex.plugins.cloud.CloudPreferences;
import com.nordedex.plugins.cloud.WebLinkOpener;
import com.nordedex.plugins.cloud.client.ClientStateListener;
import com.nordedex.plugins.cloud.client.ConnectionLoginState;
import com.nordedex.plugins.cloud.client.ConnectionRetryState;
import com.nordedex.plugins.cloud.client.exceptions.BackendServerDownException;
import com.nordedex.plugins.cloud.client.exceptions.ClientException;
import com.nordedex.plugins.cloud.client.nucleus.NucleusCloudConnection;
import com.nordedex.plugins.cloud.primitives.AccountInfo;
import com.nordedex.plugins.cloud.primitives.StorageQuota;
import com.nordedex.plugins.cloud.primitives.UserIdentity;
import com.nordedex.plugins.cloud.ui.components.GHeaderLabel;
import com.nordedex.plugins.cloud.workspace.CloudWorkspaceManager;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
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
import javax.swing.JTextPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingWorker;
import javax.swing.table.DefaultTableModel;

import jebl.util.ProgressListener;

import net.miginfocom.layout.AC;
import net.miginfocom.layout.CC;
import net.miginfocom.layout.LC;
import net.miginfocom.swing.MigLayout;

/**
 * Displays the user's profile information, storage quota, and a logout button.
 */
public final class UserProfilePanel extends JPanel {
    private final NucleusCloudConnection connection;
    private final ClientStateListener listener;
    /**
     * Resolved only when logout is clicked; an empty Optional makes the logout button do nothing.
     */
    private final Supplier<Optional<CloudWorkspaceManager>> workspaceSupplier;
    /**
     * Recreated on each reset; hidden while loading and shown by addProfileInfo only when usage
     * reaches the limit.
     */
    private AlertPanel quotaAlertPanel;
    /**
     * Root of the current tree; addProfileInfo appends the internal-account panel to it, below the
     * main panel.
     */
    private GSeparatedPanel rootPanel;

    /**
     * No content is built here; the panel stays empty until the listener first triggers
     * resetPanel.
     */
    public UserProfilePanel(
            NucleusCloudConnection connection,
            Supplier<Optional<CloudWorkspaceManager>> workspaceSupplier) {
        this.connection = connection;
        this.listener = new ClientStateListener() {
            // Last settled retry state seen; because it starts at CONNECTED, a first CONNECTED
            // notification causes no rebuild.
            ConnectionRetryState retryState = ConnectionRetryState.CONNECTED;

            @Override
            public void onLoginStateChanged(ConnectionLoginState connectionLoginState) {
                if (connectionLoginState == ConnectionLoginState.LOGGED_IN) {
                    resetPanel();
                }
            }

            @Override
            public void onRetryStateChanged(ConnectionRetryState connectionRetryState) {
                // RETRYING is ignored, and only a move to a different settled state rebuilds. For
                // example, with CONNECTED stored, RETRYING followed by CONNECTED rebuilds nothing,
                // while any other non-RETRYING state is stored and triggers a rebuild.
                if (ConnectionRetryState.RETRYING != connectionRetryState && retryState != connectionRetryState) {
                    retryState = connectionRetryState;
                    resetPanel();
                }
            }
        };
        connection.addListener(listener);
        this.workspaceSupplier = workspaceSupplier;
    }

    private void resetPanel() {
        // The layout manager is replaced on every reset, not only on the first one.
        setLayout(new MigLayout(new LC()
                .alignX("50%")  // horizontally center on the screen
                .insets("16", "0", "16", "0")  // remove left/right insets so the panel can be horizontally centered
        ));
        rootPanel = new GSeparatedPanel(GSeparatedPanel.Style.INVISIBLE);
        rootPanel.add(getHeaderPanel());

        GPanel mainPanel = new GPanel(new MigLayout(
                LayoutUtils.defaultLC()
                .wrapAfter(1)
                .hideMode(3)
                .fillX()
        ));
        rootPanel.add(mainPanel);

        GSeparatedPanel infoPanel = new GSeparatedPanel(GSeparatedPanel.Style.VISIBLE);
        mainPanel.add(infoPanel, new CC().growX());

        // Must exist before getUserInfoPanel is called below, because the worker's initializer
        // hides it straight away.
        quotaAlertPanel = new AlertPanel(AlertPanel.TextAlign.LEFT);
        // Docked north, so it sits above the info panel even though it is added after it.
        mainPanel.add(quotaAlertPanel, new CC().dockNorth().gapBottom("16"));

        infoPanel.add(getUserInfoPanel());

        // The diagnostic hindrance panel appears only while the developer connection options
        // preference is on.
        if (CloudPreferences.showDeveloperConnectionOptions()) {
            infoPanel.add(new ConnectionHindrancePanel(connection.getHindrances()));
        }

        // Old content is removed only once the new tree is fully built, then replaced in one step.
        removeAll();
        add(rootPanel, new CC());
        // The footer is docked south, so it stays at the bottom below the centred root panel.
        add(getFooterPanel(), new CC().dockSouth().growX());
    }

    private Component getHeaderPanel() {
        JPanel titlePanel = new JPanel(new MigLayout(LayoutUtils.defaultLC().wrapAfter(1), new AC().grow().align("center")));

        titlePanel.add(new GHeaderLabel(CloudPlugin.getProductName()), new CC().gapBottom("8"));

        String ticketUrlPattern = "https://support.example/hc/en-us/requests/new?ticket_form_id=360000789151";
        // An HTML pane is used so the support link inside the sentence is clickable.
        GTextPane contactUsPane = GTextPane.createHtmlPane(String.format("Please <a href=\"%s\">contact us</a> " +
                        "if you have any feedback or you are interested in more storage.",
                ticketUrlPattern));
        titlePanel.add(contactUsPane);

        return titlePanel;
    }

    /**
     * Bundles the four results so they can pass together from the background thread to done() on
     * the event thread.
     */
    private static class ProfileInfo {
        public final UserIdentity user;
        public final StorageQuota quota;
        public final List<ApiKey> apiKeys;
        public final AccountInfo account;

        public ProfileInfo(UserIdentity user, StorageQuota quota, List<ApiKey> apiKeys, AccountInfo account) {
            this.user = user;
            this.quota = quota;
            this.apiKeys = apiKeys;
            this.account = account;
        }
    }

    // fetches the user info asynchronously and fills the returned panel
    private JPanel getUserInfoPanel() {
        final JPanel userInfoPanel = new GPanel();
        userInfoPanel.setLayout(new MigLayout(LayoutUtils.defaultLC().wrapAfter(1).fillX()));
        // The instance initializer runs on the calling thread when the worker is created, before
        // execute(), so the loading text and a logout button appear at once.
        new SwingWorker() {
            {
                userInfoPanel.removeAll();
                userInfoPanel.add(new GLabel("Loading..."));
                userInfoPanel.add(getLogoutButton());
                // Kept hidden until fresh quota data shows that the limit has been reached.
                quotaAlertPanel.setVisible(false);
            }

            protected ProfileInfo loadProfile() throws Exception {
                // Account info is fetched first because its apiKeysEnabled flag decides whether
                // keys are listed at all.
                AccountInfo accountInfo = connection.getAccountInfo(ProgressListener.EMPTY);
                List<ApiKey> apiKeys;
                try {
                    apiKeys = accountInfo.apiKeysEnabled ? connection.listApiKeys() : Collections.emptyList();
                } catch (ClientException e) {
                    apiKeys = Collections.emptyList();
                }
                // The profile and quota requests also run here on the worker thread, after the key
                // listing.
                return new ProfileInfo(connection.getUserProfile(), connection.getStorageQuota(), apiKeys, accountInfo);
            }

            @Override
            protected void done() {
                // Runs on the event dispatch thread; the placeholder is cleared before either the
                // profile or an error is shown.
                userInfoPanel.removeAll();
                try {
                    // get() wraps a background failure in an ExecutionException, which is why the
                    // cause is unwrapped below.
                    ProfileInfo info = (ProfileInfo) get();
                    addProfileInfo(info, userInfoPanel);
                } catch (InterruptedException e) {
                    // interrupted: leave the panel empty
                } catch (Exception ee) {
                    Logs.warning(StringUtilities.formatStackTrace(ee));
                    Throwable e = ee.getCause();
                    String prefix;
                    String content;
                    // Checked before the general ClientException branch so a server-down failure
                    // gets a blank prefix instead of the network error wording.
                    if (e instanceof BackendServerDownException) {
                        prefix = " ";
                        content =  ((ClientException) e).getUserMessage();
                    } else if (e instanceof ClientException) {
                        prefix = "Network Error: ";
                        content = ((ClientException) e).getUserMessage();
                    } else {
                        prefix = "Error occurred: ";
                        content = ee.getMessage();
                    }
                    String errorMessage = String.format("<html>%s %s</html>", prefix, content);
                    GLabel message = new GLabel(errorMessage);
                    userInfoPanel.add(message);
                    // A logout button is offered on failure too, so the user can still sign out.
                    userInfoPanel.add(getLogoutButton());

                }
                super.done();
            }

            @Override
            protected Object doInBackground() throws Exception {
                return loadProfile();
            }
        }.execute();
        return userInfoPanel;
    }

    private void addProfileInfo(ProfileInfo info, JPanel profileInfo) {
        UserIdentity userIdentity = info.user;
        StorageQuota storageQuota = info.quota;
        List<ApiKey> apiKeys = info.apiKeys;
        AccountInfo accountInfo = info.account;
        // When the name is just the email address, the fallback name is shown instead; for
        // example, a name equal to the email shows fallbackName.
        String displayName = userIdentity.name.equals(userIdentity.email) ? userIdentity.fallbackName : userIdentity.name;
        GLabel nameLabel = new GLabel("<html><b>" + displayName + "</b></html>", SwingConstants.LEFT);
        nameLabel.setFont(nameLabel.getFont().deriveFont(14.0f));
        profileInfo.add(nameLabel);
        profileInfo.add(new GLabel(userIdentity.email, SwingConstants.LEFT));
        // A null limit means unlimited storage: no usage bar, no quota alert, and the total reads
        // Unlimited.
        boolean limited = storageQuota.limitBytes != null;
        if(limited) {
            // A 1000-step bar shows tenths of a percent; a usage fraction of 0.4567 gives
            // round(456.7) = 457.
            int maximum = 1000;
            JProgressBar usageBar = new JProgressBar(0, maximum);
            usageBar.setValue((int) Math.round(maximum * storageQuota.getUsageFraction()));
            usageBar.setForeground(UI.General.getBrandColor());
            profileInfo.add(usageBar, new CC().growX());
        }
        // Usage at or above the limit reveals the alert; for example, 10 GB used of a 10 GB limit
        // triggers it.
        if (storageQuota.limitBytes != null && storageQuota.usedBytes >= storageQuota.limitBytes) {
            this.quotaAlertPanel.setVisible(true);
            this.quotaAlertPanel.showAlert("<html>You've reached your storage limit. Please contact us if you are interested in more storage.</html>", null, AlertPanel.AlertLevel.ERROR);
        }
        String used = StringUtilities.bytesToString(storageQuota.usedBytes);
        String total = limited ? StringUtilities.bytesToString(storageQuota.limitBytes.longValue()) : "Unlimited";
        profileInfo.add(new GLabel("<html><b>" + used + "</b> of <b>" + total + "</b></html>"));
        // Accounts on these three email domains get an extra panel with internal details, added to
        // rootPanel so it appears below the main panel.
        if (userIdentity.email.endsWith("@vendor.example") ||
                userIdentity.email.endsWith("@parent.example") ||
                userIdentity.email.endsWith("@legacy.example")) {
            JPanel internalUserPanel = new GPanel(new MigLayout(new LC().wrapAfter(1).insets("0")));
            rootPanel.add(internalUserPanel);
            Color divider = UI.General.getTextSecondaryColor();
            JLabel internalUserWarning = new JLabel(
                    "<html>The following is only displayed for @vendor.example &amp; @parent.example accounts:</html>",
                    SwingConstants.LEFT);
            internalUserWarning.setForeground(divider);
            internalUserPanel.add(internalUserWarning);
            JTextPane fullName = new JTextPane();
            fullName.setContentType("text/html");
            // internalDetails is inserted into HTML markup and drawn in the secondary text colour.
            fullName.setText("<html><font color=" + ColorUtilities.getColorHexString(divider) + ">" + userIdentity.internalDetails + "</html>");
            fullName.setEditable(false);
            fullName.setBackground(null);
            fullName.setBorder(null);
            internalUserPanel.add(fullName);
        }
        GLabel iconLabel = new GLabel(IconUtilities.getIcons("person32.png").getOriginalIcon());
        iconLabel.setVerticalAlignment(SwingConstants.TOP);
        // Docked west, so the icon sits left of every label stacked in this panel, whenever those
        // labels were added.
        profileInfo.add(iconLabel, new CC().dockWest().gapRight("15"));
        profileInfo.add(getLogoutButton());
        // The API key section needs both the account-level flag and the self-credential
        // permission.
        if (accountInfo.apiKeysEnabled && connection.hasPermission(ApiPermissions.MANAGE_SELF_CREDENTIALS)) {
            addApiKeysPanel(profileInfo, apiKeys);
        }

        // Revalidating makes the layout pick up components added after the panel was already
        // shown.
        profileInfo.revalidate();
    }

    private void addApiKeysPanel(JPanel loginPanel, List<ApiKey> apiKeys) {
        // Shared width for the key table area and the separator above it.
        int panelWidth = 350;
        GLabel apiKeyLabel = new GLabel("<html><strong>API Keys:</strong></html>");
        JPanel apiKeysPanel = new GPanel(new BorderLayout());
        JButton deleteButton = new GButton("Revoke");
        JButton createButton = new GButton("Create");
        // Revoke starts disabled; the selection listener enables it only while a row is selected.
        deleteButton.setEnabled(false);
        JPanel actionBtnPanel = new GPanel(new FlowLayout(FlowLayout.LEFT));
        actionBtnPanel.add(deleteButton);
        actionBtnPanel.add(createButton);
        apiKeysPanel.add(actionBtnPanel, BorderLayout.NORTH);
        GTable apiKeyTable = new GTable();
        // Cells are read-only, so the table serves only for viewing and selection.
        DefaultTableModel tableModel = new DefaultTableModel() {
            @Override
            public boolean isCellEditable(int row, int col) {
                return false;
            }
        };
        tableModel.addColumn("Name");
        tableModel.addColumn("Created");
        tableModel.addColumn("Last Used");
        tableModel.addColumn("ID");
        apiKeyTable.setModel(tableModel);
        apiKeyTable.setShowGrid(true);
        apiKeyTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // The ID column is removed from the view only; it stays in the model at index 3, where the
        // revoke action reads it.
        apiKeyTable.removeColumn(apiKeyTable.getColumnModel().getColumn(3));
        apiKeysPanel.setPreferredSize(new Dimension(panelWidth, 200));
        apiKeysPanel.add(new JScrollPane(apiKeyTable), BorderLayout.CENTER);
        DefaultTableModel model = (DefaultTableModel) apiKeyTable.getModel();
        for (ApiKey apiKey :  apiKeys) {
            String createdAtStr = formatDate(apiKey.getCreatedAt());
            String lastUsedStr = "";
            // Keys that have never been used leave the Last Used cell empty.
            if (apiKey.getLastUsedAt() != null) {
                lastUsedStr = formatDate(apiKey.getLastUsedAt());
            }
            model.addRow(new Object[]{apiKey.getName(), createdAtStr, lastUsedStr, apiKey.getId()});
        }

        apiKeyTable.getSelectionModel().addListSelectionListener(e -> {
            // Intermediate events fired while the selection is still changing are skipped.
            if(! e.getValueIsAdjusting()) {
                deleteButton.setEnabled(apiKeyTable.getSelectedRow() != -1);
            }
        });

        deleteButton.addActionListener(action -> {
            int selectedRow = apiKeyTable.getSelectedRow();
            // Guards against a click that arrives with no selected row.
            if (selectedRow == -1) {
                return;
            }
            UUID apiKeyId = (UUID)model.getValueAt(selectedRow, 3);
            String apiKeyName = (String)model.getValueAt(selectedRow, 0);
            // Revocation goes ahead only after the user confirms the dialog.
            if (! Dialogs.showContinueCancelDialog("<html><strong>Revoke the API key: " + apiKeyName + "</strong><br/><br/>This action is irreversible. " +
                            "The API key will be deleted forever.</html>",
                    "Are you sure?", null, Dialogs.DialogIcon.INFORMATION)) {
                return;
            }
            // The row is removed only after revokeApiKey returns; if that call throws, the table
            // is left unchanged.
            connection.revokeApiKey(apiKeyId);
            model.removeRow(selectedRow);
        });

        createButton.addActionListener(action -> {
            String apiKeyName = Dialogs.showTextFieldDialog("API Key Name", "", "Api Key Name", null);
            // A null result means the name dialog was cancelled, so nothing is created.
            if (apiKeyName == null) {
                return;
            }
            try {
                ApiKeyDetails apiKeyDetails = connection.createApiKey(apiKeyName);
                // The secret value appears only in this dialog and is never placed in the table.
                Dialogs.showMessageDialog(
                        "<html><strong>Your API key has been created</strong><br/><br/>" +
                        "<i>This will be the only time you see your API key. Please save your API key before dismissing this dialog:</i>" +
                        "<br/><br/> <code><font size='4'>" + apiKeyDetails.getApiKey() + "</font></code></html>",
                        "Your API key", null, Dialogs.DialogIcon.INFORMATION);
                // formatDate accepts null, so a new key with no last-used time gets an empty cell.
                model.addRow(new Object[]{
                        apiKeyDetails.getName(),
                        formatDate(apiKeyDetails.getCreatedAt()),
                        formatDate(apiKeyDetails.getLastUsedAt()),
                        apiKeyDetails.getId()
                });
            } catch (ClientException e) {
                // On failure no row is added, and the error text is shown to the user.
                Dialogs.showMessageDialog(
                        "<html><strong>API Key Creation Failed:</strong><br/><br/>" +
                                "There was an error trying to create your api key, please contact support if this continues. " +
                                "Error was: " + e.getMessage() +  "</html>",
                        "API Key Fail", null, Dialogs.DialogIcon.WARNING);
            }
        });
        JSeparator separator = new JSeparator();
        separator.setPreferredSize(new Dimension(panelWidth, 2));
        loginPanel.add(separator);
        loginPanel.add(apiKeyLabel);
        loginPanel.add(apiKeysPanel);
        loginPanel.add(new JSeparator());
    }

    /**
     * Returns an empty string for null. Otherwise it formats the instant in the JVM's default time
     * zone and locale as day, abbreviated month, year and 12-hour time with an AM/PM marker.
     */
    private String formatDate(OffsetDateTime date) {
        if (date == null) {
            return "";
        }
        // A new formatter is made on each call, since SimpleDateFormat instances hold mutable
        // state.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd MMM yyyy h:mm a");
        return (simpleDateFormat.format(Date.from(date.toInstant())));
    }

    /**
     * Each call builds a new button; the logout runs off the event thread and does nothing when no
     * workspace manager is present.
     */
    public JButton getLogoutButton() {
        JButton logoutButton = new GButton("Logout");
        logoutButton.addActionListener(e -> com.nordedex.plugins.cloud.CloudThreadUtilities.runAsync(() -> workspaceSupplier.get().ifPresent(CloudWorkspaceManager::logout)));
        return logoutButton;
    }

    private JPanel getFooterPanel() {
        // Both footer links open their pages through WebLinkOpener when clicked.
        HyperlinkButton privacyPolicyLink = new HyperlinkButton("Privacy Policy", e -> {
            WebLinkOpener.openWebLink("https://www.vendor.example/privacy-policy/");
        }, false, true);
        HyperlinkButton termsOfServiceLink = new HyperlinkButton("Terms of service", e -> {
            WebLinkOpener.openWebLink("https://assets.vendor.example/legal/terms-of-service.pdf");
        }, false, true);
        GPanel linksPanel = new GPanel(new MigLayout(
                LayoutUtils.defaultLC(), new AC().grow().align("center")));
        // split() keeps both links and the bullet together in one centred cell.
        linksPanel.add(privacyPolicyLink, new CC().split());
        linksPanel.add(new GLabel("\u2022"));  // bullet
        linksPanel.add(termsOfServiceLink);

        return linksPanel;
    }
}
