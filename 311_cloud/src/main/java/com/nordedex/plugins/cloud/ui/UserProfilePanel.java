/*
 * Shows the signed-in cloud account: a header, a bordered profile box filled in by a background
 * worker, and a footer of links. The profile box holds the name, email, storage bar, quota alert,
 * logout button and, for some accounts, API key management. The constructor only registers a
 * connection listener. The content is built by resetPanel when the connection reports a login, or
 * when the retry state settles on a new value other than RETRYING. resetPanel replaces rootPanel
 * and quotaAlertPanel each time, and the worker's completion writes into whichever of them are
 * current when it finishes. API key creation and revocation call the connection directly from
 * their button handlers.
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
import com.nordedex.plugins.cloud.CloudExecutors;
import com.nordedex.plugins.cloud.CloudPlugin;
import com.nordedex.plugins.cloud.CloudPreferences;
import com.nordedex.plugins.cloud.LinkOpener;
import com.nordedex.plugins.cloud.client.ConnectionLoginListener;
import com.nordedex.plugins.cloud.client.ConnectionLoginState;
import com.nordedex.plugins.cloud.client.ConnectionRetryState;
import com.nordedex.plugins.cloud.client.exceptions.BackendServerDownException;
import com.nordedex.plugins.cloud.client.exceptions.ClientException;
import com.nordedex.plugins.cloud.client.nucleus.NucleusCloudConnection;
import com.nordedex.plugins.cloud.primitives.CloudUserDetails;
import com.nordedex.plugins.cloud.primitives.NamedFlags;
import com.nordedex.plugins.cloud.primitives.Ratio;
import com.nordedex.plugins.cloud.ui.components.GHeaderLabel;
import com.nordedex.plugins.cloud.workspace.CloudWorkspace;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.text.SimpleDateFormat;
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
import javax.swing.SwingConstants;
import javax.swing.SwingWorker;
import javax.swing.table.DefaultTableModel;

import jebl.util.ProgressListener;

import net.miginfocom.layout.AC;
import net.miginfocom.layout.CC;
import net.miginfocom.layout.LC;
import net.miginfocom.swing.MigLayout;

public final class UserProfilePanel extends JPanel {
    private final NucleusCloudConnection connection;
    private final ConnectionLoginListener listener;
    /**
     * Read only when Logout is clicked; an empty Optional makes the click do nothing.
     */
    private final Supplier<Optional<CloudWorkspace>> workspaceSupplier;

    /**
     * Both fields are reassigned on every reset. The profile worker's completion step reads them
     * when it runs.
     */
    private AlertPanel quotaAlertPanel;
    private GSeparatedPanel rootPanel;

    public UserProfilePanel(NucleusCloudConnection nucleusCloudConnection, Supplier<Optional<CloudWorkspace>> workspaceSupplier) {
        this.connection = nucleusCloudConnection;
        this.listener = new ConnectionLoginListener() {
            // The last retry state that caused a rebuild, starting as CONNECTED.
            ConnectionRetryState retryState = ConnectionRetryState.CONNECTED;

            @Override
            public void onLoginStateChanged(ConnectionLoginState method) {
                // Only LOGGED_IN rebuilds the panel; other login states leave the current content
                // in place.
                if (method == ConnectionLoginState.LOGGED_IN) {
                    resetPanel();
                }
            }

            @Override
            public void onRetryStateChanged(ConnectionRetryState retryState) {
                // RETRYING and repeated states are ignored. For example, CONNECTED then RETRYING
                // then CONNECTED causes no rebuild, because RETRYING is skipped and the final
                // state equals the stored one.
                if (ConnectionRetryState.RETRYING != retryState && this.retryState != retryState) {
                    this.retryState = retryState;
                    resetPanel();
                }
            }
        };
        // The panel stays empty until the listener first calls resetPanel, since the constructor
        // adds no components.
        this.connection.addListener(this.listener);
        this.workspaceSupplier = workspaceSupplier;
    }

    /**
     * Builds a complete new component tree and only then swaps it in, replacing all earlier
     * content. The column is centred horizontally with 16-pixel top and bottom insets.
     */
    private void resetPanel() {
        setLayout(new MigLayout(new LC().
                alignX("50%"). // centre horizontally
                insets("16", "0", "16", "0")));

        rootPanel = new GSeparatedPanel(GSeparatedPanel.Style.INVISIBLE);
        rootPanel.add(getHeaderPanel());

        GPanel profilePanelWrapper = new GPanel(new MigLayout(LayoutConfig.createLayoutConfig()
                .wrapAfter(1)
                .hideMode(3)
                .fillX()));
        rootPanel.add(profilePanelWrapper);

        GSeparatedPanel profilePanel = new GSeparatedPanel(GSeparatedPanel.Style.VISIBLE);
        profilePanelWrapper.add(profilePanel, new CC().growX());

        // Created before getUserInfoPanel runs, because the worker's initializer hides this panel
        // as soon as the worker is constructed.
        quotaAlertPanel = new AlertPanel(AlertPanel.TextAlign.LEFT);
        // Docked north in the wrapper, so the storage alert sits above the bordered profile box.
        profilePanelWrapper.add(quotaAlertPanel, new CC().dockNorth().gapBottom("16"));

        profilePanel.add(getUserInfoPanel()); // populated in the background with icon, username and usage, or an error message
        // The connection-hindrance panel appears only when the developer connection preference is
        // on.
        if (CloudPreferences.isShowDeveloperConnectionOptions()) {
            ConnectionHindrancePanel developerPanel = new ConnectionHindrancePanel(connection.getConnectionHindrance());
            profilePanel.add(developerPanel);
        }

        // for updated panels
        removeAll();
        add(rootPanel, new CC());
        // The footer is docked to the bottom edge and spans the full width, below the centred root
        // panel.
        add(getFooterPanel(), new CC().dockSouth().growX());
    }

    /**
     * A single centred column with the product name as a heading and an HTML pane inviting
     * feedback.
     */
    private Component getHeaderPanel() {
        JPanel panel = new JPanel(new MigLayout(LayoutConfig.createLayoutConfig().wrapAfter(1), new AC().grow().align("center")));
        panel.add(new GHeaderLabel(CloudPlugin.getProductName()), new CC().gapBottom("8"));
        panel.add(GTextPane.createHtmlPane(String.format("Please <a href=\"%s\">contact us</a> if you have any feedback or you are interested in more storage.",
                "https://help.productsite.example/hc/en-us/requests/new?ticket_form_id=360000789151")));
        return panel;
    }

    /**
     * Carries the four results of the background load, so done() can build the whole profile on
     * the event thread in one step.
     */
    private static class ProfileInfo {
        public final CloudUserDetails account;
        public final Ratio quota;
        public final List<ApiKey> apiKeys;
        public final NamedFlags usage;


        public ProfileInfo(CloudUserDetails account, Ratio quota, List<ApiKey> apiKeys, NamedFlags usage) {
            this.account = account;
            this.quota = quota;
            this.apiKeys = apiKeys;
            this.usage = usage;
        }
    }

    /**
     * Returns the panel at once with a loading placeholder. The SwingWorker fetches the profile
     * off the event thread and replaces the placeholder when it finishes.
     */
    private JPanel getUserInfoPanel() {
        JPanel statusPanel = new GPanel();
        statusPanel.setLayout(new MigLayout(LayoutConfig.createLayoutConfig().
                wrapAfter(1).
                fillX()));
        new SwingWorker<ProfileInfo, Void>() {
            {
                statusPanel.removeAll();
                statusPanel.add(new GLabel("Loading..."));
                statusPanel.add(getLogoutButton());
                quotaAlertPanel.setVisible(false);
            }

            // Calls the connection in a fixed order. A ClientException from getApiKeys reduces to
            // an empty list, while a failure in any of the other calls goes on to done().
            protected ProfileInfo loadProfile() throws Exception {
                NamedFlags usage = connection.getUserInfo(ProgressListener.EMPTY);
                List<ApiKey> apiKeys;
                try {
                    // API keys are fetched only when usage.hidden is true, and that same flag
                    // later decides whether the key panel is shown.
                    apiKeys = usage.hidden ? connection.getApiKeys() : Collections.emptyList();
                } catch (ClientException e) {
                    apiKeys = Collections.emptyList();
                }
                return new ProfileInfo(connection.getUserDetails(), connection.getQuota(), apiKeys, usage);
            }

            @Override
            protected void done() {
                statusPanel.removeAll();
                try {
                    ProfileInfo p = get();
                    addProfileInfo(p, statusPanel);
                } catch (InterruptedException ignored) {
                } catch (Exception e) {
                    Logs.warning(StringUtilities.formatStackTrace(e));
                    Throwable cause = e.getCause();

                    String errorMessage;
                    String errorText;
                    // A server-down failure shows only its user message after a blank prefix.
                    // Other client errors get "Network Error: ", and anything else shows the outer
                    // exception's message. The two parts are joined with a space, so a client
                    // message "timeout" becomes "Network Error:  timeout".
                    if (cause instanceof BackendServerDownException) {
                        errorMessage = " ";
                        errorText = ((ClientException)cause).getUserMessage();
                    } else if (cause instanceof ClientException) {
                        errorMessage = "Network Error: ";
                        errorText = ((ClientException)cause).getUserMessage();
                    } else {
                        errorMessage = "Error occurred: ";
                        errorText = e.getMessage();
                    }
                    String message = String.format("<html>%s %s</html>", errorMessage, errorText);
                    GLabel errorText2 = new GLabel(message);
                    statusPanel.add(errorText2);
                    statusPanel.add(getLogoutButton());
                }
                super.done();
            }

            @Override
            protected ProfileInfo doInBackground() throws Exception {
                return loadProfile();
            }
        }.execute();
        return statusPanel;
    }

    /**
     * Called from done() on the event thread. It fills statusPanel and may also add a section to
     * rootPanel.
     */
    private void addProfileInfo(ProfileInfo p, JPanel statusPanel) {
        CloudUserDetails account = p.account;
        Ratio quota = p.quota;
        List<ApiKey> apiKeys = p.apiKeys;
        NamedFlags usage = p.usage;

        String displayName = account.displayName;
        if (account.displayName.equals(account.email)) {
            // the display name adds nothing when it just repeats the email, so show the name instead
            displayName = account.name;
        }
        GLabel username = new GLabel("<html><b>" + displayName + "</b></html>", 2); // 2 == SwingConstants.LEFT
        username.setFont(username.getFont().deriveFont(14f)); // make it bigger
        statusPanel.add(username);


        GLabel email = new GLabel(account.email, 2);
        statusPanel.add(email);

        // A null denominator means no storage limit: no progress bar is shown and the limit reads
        // "Unlimited".
        boolean hasQuota = quota.denominator != null;
        // progress bar displaying how much space has been used up, compared to total space available
        if (hasQuota) {
            // A range of 1000 gives the bar 0.1% steps; a ratio of 0.4567 becomes round(456.7) =
            // 457.
            int arbitraryIntRange = 1000;
            JProgressBar progress = new JProgressBar(0, arbitraryIntRange);
            progress.setValue((int) Math.round(arbitraryIntRange * quota.getRatio()));
            progress.setForeground(UI.General.getBrandColor());
            statusPanel.add(progress, new CC().growX());
        }

        // Equal counts as full, so 5 GB used of a 5 GB limit shows the error alert above the
        // profile box.
        if (quota.denominator != null && quota.numerator >= quota.denominator) {
            quotaAlertPanel.setVisible(true);
            quotaAlertPanel.showAlert("<html>You've reached your storage limit. Please contact us if you" +
                    " are interested in more storage.</html>", null, AlertPanel.AlertLevel.ERROR);
        }

        // show user what their usage actually is
        String usedString = StringUtilities.bytesToString(quota.numerator);
        String quotaString = hasQuota ? StringUtilities.bytesToString(quota.denominator) : "Unlimited";
        statusPanel.add(new GLabel("<html><b>" + usedString + "</b> of <b>" + quotaString + "</b></html>"));

        // Accounts whose email ends in one of the three listed domains get an extra section with
        // the account's advanced info. It goes into rootPanel below the profile box, not into
        // statusPanel.
        if (account.email.endsWith("@productsite.example") || account.email.endsWith("@parentco.example") || account.email.endsWith("@formerco.example")) {
            GPanel disclaimerPanel = new GPanel(new MigLayout(new LC().wrapAfter(1).insets("0")));
            rootPanel.add(disclaimerPanel);

            Color textSecondaryColor = UI.General.getTextSecondaryColor();
            JLabel disclaimer = new JLabel("The following is only displayed for @productsite.example & @parentco.example accounts:", 2);
            disclaimer.setForeground(textSecondaryColor);
            disclaimerPanel.add(disclaimer);

            JTextPane advanceInfoPane = new JTextPane();
            advanceInfoPane.setContentType("text/html");
            // advancedInfo is inserted as raw HTML inside a font tag set to the secondary text
            // colour.
            advanceInfoPane.setText("<html><font color=" + ColorUtilities.getColorHexString(textSecondaryColor) + ">" +
                    account.advancedInfo
                    + "</html>");

            advanceInfoPane.setEditable(false);
            // A null background makes the pane take its parent's background, and with no border it
            // blends into the panel.
            advanceInfoPane.setBackground(null);
            advanceInfoPane.setBorder(null);

            disclaimerPanel.add(advanceInfoPane);
        }



        GLabel userIcon = new GLabel(IconUtilities.getIcons("person32.png").getOriginalIcon());
        userIcon.setVerticalAlignment(SwingConstants.TOP);
        // Docked west, so the icon sits to the left of the stacked name, email and usage rows,
        // aligned to their top.
        statusPanel.add(userIcon, new CC().dockWest().gapRight("15"));

        statusPanel.add(getLogoutButton());

        // Both conditions are needed; when usage.hidden is false the key list was never fetched.
        if (usage.hidden && account.apiKeysEnabled) {
            addApiKeysPanel(statusPanel, apiKeys);
        }
        // The components were added after the panel was already in the UI, so the layout must be
        // redone.
        statusPanel.revalidate();
    }

    /**
     * Adds a separator, a heading, Revoke and Create buttons, and a read-only key table inside a
     * 350 by 200 area. Revoke is enabled only while a row is selected.
     */
    private void addApiKeysPanel(JPanel loginPanel, List<ApiKey> apiKeys) {
        int width = 350;
        GLabel lb1Label = new GLabel("<html><strong>API Keys:</strong></html>");
        JPanel buttonsComponent = new GPanel(new BorderLayout());
        JButton btnRevoke = new GButton("Revoke");
        JButton btnCreate = new GButton("Create");
        btnRevoke.setEnabled(false);

        JPanel btnCompnent = new GPanel(new FlowLayout(FlowLayout.LEFT));
        btnCompnent.add(btnRevoke);
        btnCompnent.add(btnCreate);
        buttonsComponent.add(btnCompnent, BorderLayout.NORTH);

        GTable apiKeysTable = new GTable();
        DefaultTableModel tableModel = new DefaultTableModel() {
            @Override
            public boolean isCellEditable(int row, int column) {
                return false;
            }
        };
        tableModel.addColumn("Name");
        tableModel.addColumn("Created");
        tableModel.addColumn("Last Used");
        tableModel.addColumn("ID"); // hidden
        apiKeysTable.setModel(tableModel);

        apiKeysTable.setShowGrid(true);
        // 0 is ListSelectionModel.SINGLE_SELECTION, so at most one key can be selected for Revoke.
        apiKeysTable.setSelectionMode(0);
        // Removes the ID column from the view only. The model keeps it at index 3, where the
        // Revoke handler reads it.
        apiKeysTable.removeColumn(apiKeysTable.getColumnModel().getColumn(3));
        buttonsComponent.setPreferredSize(new Dimension(width, 200));
        buttonsComponent.add(new JScrollPane(apiKeysTable), BorderLayout.CENTER);

        DefaultTableModel model = (DefaultTableModel) apiKeysTable.getModel();
        // Formats creation and last-use times as day, abbreviated month, year and 12-hour time.
        SimpleDateFormat sf = new SimpleDateFormat("dd MMM yyyy h:mm a");
        for (ApiKey apiKey: apiKeys){
            String createdAt = sf.format(Date.from(apiKey.getCreatedAt().toInstant()));
            String lastUsedAt = "";
            // A key that has never been used shows a blank Last Used cell.
            if (apiKey.getLastUsedAt() != null){
                lastUsedAt = sf.format(Date.from(apiKey.getLastUsedAt().toInstant()));
            }
            model.addRow(new Object[]{
                    apiKey.getName(),
                    createdAt,
                    lastUsedAt,
                    apiKey.getId()
            });
        }

        apiKeysTable.getSelectionModel().addListSelectionListener((e) -> {
            // Ignores intermediate selection events, so the button state is updated once per final
            // selection.
            if (e.getValueIsAdjusting()) return;
            btnRevoke.setEnabled(apiKeysTable.getSelectedRow() != -1);
        });

        btnRevoke.addActionListener(al -> {
            int selectedRow = apiKeysTable.getSelectedRow();
            if (selectedRow == -1) return;
            // The selected view row is used directly as the model row to read the key's UUID.
            UUID apiKeyId = (UUID) tableModel.getValueAt(selectedRow, 3); // This is the hidden ID column.
            boolean continueRevoke = Dialogs.showContinueCancelDialog(
                    "<html><strong>Revoke the API key: " + (String) tableModel.getValueAt(selectedRow, 0) + "</strong><br/>" +
                    "<br/>This action is irreversible. The API key will be" +
                    " deleted forever.</html>",
                    "Are you sure?",
                    null,
                    Dialogs.DialogIcon.INFORMATION);
            // Nothing happens unless the user confirms. After confirmation the key is revoked on
            // the server and its row is removed.
            if (!continueRevoke) return;
            connection.revokeApiKey(apiKeyId);
            tableModel.removeRow(selectedRow);
        });

        btnCreate.addActionListener(al -> {
            String apiKeyName = Dialogs.showTextFieldDialog("API Key Name", "","Api Key Name",null);
            // null means the dialog was cancelled. An empty name is still sent to the server.
            if (apiKeyName == null) return;
            try {
                ApiKeyDetails apiKeyDetails = connection.createApiKey(apiKeyName);
                // The full key value appears only in this dialog; the table shows the name, times
                // and ID.
                Dialogs.showMessageDialog("<html><strong>Your API key has been created</strong><br/><br/><i>This will be the only time you see your API key. Please save your API key before dismissing this dialog:</i>"+
                        "<br/><br/> <code><font size='4'>" + apiKeyDetails.getApiKey() + "</font></code></html>", "Your API key", null, Dialogs.DialogIcon.INFORMATION);
                // Unlike the rows loaded at startup, these cells hold the returned time values
                // rather than formatted strings.
                tableModel.addRow(new Object[]{
                        apiKeyDetails.getName(),
                        apiKeyDetails.getCreatedAt(),
                        apiKeyDetails.getLastUsedAt(),
                        apiKeyDetails.getId()
                });
            } catch (ClientException e) {
                Dialogs.showMessageDialog("<html><strong>API Key Creation Failed:</strong><br/><br/>There was an error trying to create your api key, please contact support if this continues. Error was: " + e.getMessage() + "</html>"
                        , "API Key Fail", null, Dialogs.DialogIcon.WARNING);
            }
        });

        JSeparator sp = new JSeparator();
        // The separator matches the 350-pixel width of the key area.
        sp.setPreferredSize(new Dimension(width, 2));

        // Add everything together
        loginPanel.add(sp);
        loginPanel.add(lb1Label);
        loginPanel.add(buttonsComponent);
        loginPanel.add(new JSeparator());
    }

    /**
     * Each call makes a new button. The click hands the logout to CloudExecutors rather than
     * running it inside the listener.
     */
    public JButton getLogoutButton() {
        JButton jButton = new GButton("Logout");
        jButton.addActionListener(e -> CloudExecutors.execute(() -> workspaceSupplier.get().ifPresent(CloudWorkspace::logout)));
        return jButton;
    }

    private JPanel getFooterPanel() {
        HyperlinkButton privacy = new HyperlinkButton("Privacy Policy", s -> LinkOpener.openWebLink("https://www.productsite.example/privacy-policy/"), false, true);
        HyperlinkButton terms = new HyperlinkButton("Terms of service", s -> LinkOpener.openWebLink("https://assets.productsite.example/legal/terms-of-service.pdf"), false, true);

        GPanel footer = new GPanel(new MigLayout(LayoutConfig.createLayoutConfig(), new AC().grow().align("center")));
        // split() keeps both links and the bullet between them on one centred line.
        footer.add(privacy, new CC().split());
        footer.add(new GLabel("•"));
        footer.add(terms);
        return footer;
    }
}
