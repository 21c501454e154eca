/*
 * Builds the cloud login form and runs login attempts from it. The constructor assembles the
 * fields, buttons and loading overlay, then registers listeners for connection state, license type
 * and preference changes. Each listener changes the private State through updateState, which fires
 * refresh to push that State into the widgets. Pressing Login validates the form and runs
 * performLogin on a SwingWorker, guarded by a shared semaphore, and reports a message and alert
 * level through a callback that writes them back into State. buildPanel lays out and returns the
 * panel; show places it in a modal dialog that is disposed when the connection reports LOGGED_IN.
 */
package com.nordedex.plugins.cloud.ui;

import com.nordedex.geneious.privateApi.PrivateApiUtilities;
import com.nordedex.geneious.privateApi.components.GSeparatedPanel;
import com.nordedex.geneious.publicapi.components.AlertPanel;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GButton;
import com.nordedex.geneious.publicapi.components.GDialog;
import com.nordedex.geneious.publicapi.components.GLabel;
import com.nordedex.geneious.publicapi.components.GPanel;
import com.nordedex.geneious.publicapi.components.GScrollPane;
import com.nordedex.geneious.publicapi.components.GTextPane;
import com.nordedex.geneious.publicapi.components.HyperlinkButton;
import com.nordedex.geneious.publicapi.plugin.License;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.plugins.cloud.CloudPlugin;
import com.nordedex.plugins.cloud.CloudPreferences;
import com.nordedex.plugins.cloud.WebLinkOpener;
import com.nordedex.plugins.cloud.client.ClientStateListener;
import com.nordedex.plugins.cloud.client.ConnectionLoginState;
import com.nordedex.plugins.cloud.client.exceptions.BackendServerDownException;
import com.nordedex.plugins.cloud.client.exceptions.ClientException;
import com.nordedex.plugins.cloud.client.exceptions.UnsupportedClientException;
import com.nordedex.plugins.cloud.client.nucleus.NucleusCloudConnection;
import com.nordedex.plugins.cloud.login.CredentialAuthPayload;
import com.nordedex.plugins.cloud.login.CredentialStore;
import com.nordedex.plugins.cloud.login.IsulTokenAuthPayload;
import com.nordedex.plugins.cloud.login.LoginPayload;
import com.nordedex.plugins.cloud.login.NucleusServer;
import com.nordedex.plugins.cloud.login.OutagePage;
import com.nordedex.plugins.cloud.login.ServerEnvironment;
import com.nordedex.plugins.cloud.primitives.LoginState;
import com.nordedex.plugins.cloud.ui.components.GHeaderLabel;
import com.nordedex.plugins.cloud.ui.forms.CheckBoxField;
import com.nordedex.plugins.cloud.ui.forms.FormPanel;
import com.nordedex.plugins.cloud.ui.forms.FormTextField;
import com.nordedex.plugins.cloud.ui.forms.ServerSelector;

import java.awt.Component;
import java.awt.ContainerOrderFocusTraversalPolicy;
import java.awt.Dialog;
import java.awt.Dimension;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Semaphore;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.OverlayLayout;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

import net.miginfocom.layout.AC;
import net.miginfocom.layout.CC;
import net.miginfocom.layout.LC;
import net.miginfocom.swing.MigLayout;

import org.virion.jam.util.SimpleListener;
import org.virion.jam.util.SimpleListenerManager;

/**
 * UI logic for the Geneious Cloud login.
 */
public final class LoginOptions {
    /**
     * Static, so only one login attempt runs across all instances; an attempt that cannot take the
     * permit is dropped, not queued.
     */
    private static final Semaphore loginSemaphore = new Semaphore(1);

    private final FormTextField emailField;
    private final FormTextField passwordField;
    /**
     * Shown only in developer mode; while it is hidden, getSelectedServer ignores its selection
     * and uses the manifest's default flow.
     */
    private final ServerSelector<PendingUpdates.ServerChoice> serverSelector;
    private final CheckBoxField keepLoggedInCheckBox;
    private final JPanel loginPanel;
    private final GPanel ssoPanel;
    private final JButton loginAsButton;
    private final GSeparatedPanel storedCredentialsPanel;
    private final GButton storedCredentialsButton;
    private final GButton lastUsedCredentialsButton;
    private final JButton loginButton;

    private final AlertPanel alertPanel;
    private GTextPane infoPane;
    private GSeparatedPanel optionsPanel;
    /**
     * Painted over the form while loginInProgress is true, which refresh controls.
     */
    private final GPanel loadingOverlay;

    private final FormPanel form;

    private final NucleusCloudConnection connection;
    private final State state = new State();

    /**
     * Holds everything refresh renders; change it only through updateState so the widgets are
     * redrawn from it afterwards.
     */
    private static class State {
        enum LicenseType {
            PERSONAL, FLOATING, GROUP, RESTRICTED, OTHER
        }

        private LicenseType licenseType = LicenseType.OTHER;
        private boolean commercialUser = false;
        /**
         * True from LOGGING_IN or LOGGING_OUT until the next LOGGED_IN or LOGGED_OUT; it disables
         * Login, shows the overlay and blocks focus traversal into the form.
         */
        private boolean loginInProgress = false;
        /**
         * A null message hides the alert panel; a non-null one is shown with alertLevel.
         */
        private String message = null;
        private AlertPanel.AlertLevel alertLevel = null;
        /**
         * When non-null, refresh writes it into the "Log in as" button text.
         */
        public String loginAs = null;
        private boolean developerMode = false;
        private boolean ssoMode = false;
    }

    /**
     * Its only listener is refresh, added at the end of the constructor.
     */
    private final SimpleListenerManager listenerManager = new SimpleListenerManager();

    private final SimpleListener licenseListener;
    private final SimpleListener settingsListener;
    private final ClientStateListener connectionListener;

    /**
     * Set by show once its modal is current; the LOGGED_IN handler disposes it, and it stays null
     * when the panel is embedded rather than shown through show.
     */
    private Dialog dialog;

    public LoginOptions(NucleusCloudConnection connection) {
        this.connection = connection;
        // The server options and the default choice come from the connection's login manifest.
        final PendingUpdates.ServerList serverList = PendingUpdates.loadServers(connection.getLoginManifest());
        serverSelector = ServerSelector.create(
            "Server",
            serverList.servers
        );
        serverSelector.setSelected(serverList.defaultServer);
        emailField = FormTextField.createTextField(
            "Email",
            true
        );
        passwordField = FormTextField.createPasswordField(
            "Password",
            true
        );

        optionsPanel = new GSeparatedPanel(GSeparatedPanel.Style.INVISIBLE);

        // In developer mode, environment variables prefill email and password. CLOUD_SERVER adds
        // and selects an extra staging option, whose maintenance page is CLOUD_MAINTENANCE_PAGE,
        // or null when that variable is unset.
        if(CloudPreferences.showDeveloperConnectionOptions()) {
            emailField.setValue(System.getenv("CLOUD_USERNAME"));
            passwordField.setValue(System.getenv("CLOUD_PASSWORD"));
            final String serverOverride = System.getenv("CLOUD_SERVER");
            final String maintenancePage = System.getenv("CLOUD_MAINTENANCE_PAGE");
            if(serverOverride != null) {
                final PendingUpdates.ServerChoice serverChoice = new PendingUpdates.ServerChoice(new NucleusServer(
                        serverOverride,
                        "Environment",
                        "URL from CLOUD_SERVER environment variable",
                        ServerEnvironment.STAGING,
                        maintenancePage,
                        "http://localhost:4200/"
                ));
                serverSelector.addOption(serverChoice);
                serverSelector.setSelected(serverChoice);
            }
        }

        storedCredentialsPanel = new GSeparatedPanel(GSeparatedPanel.Style.VISIBLE);
        storedCredentialsButton = new GButton("Stored Credentials");
        lastUsedCredentialsButton = new GButton("Login with last used credentials ->");
        // Lists stored credentials in a dialog; picking a row disposes the current modal, then
        // fillCredentials fills the form and starts the login.
        storedCredentialsButton.addActionListener(e -> {
            final SuperLogin superLogin = new SuperLogin();
            superLogin.onCredentialsSelected(credentials -> {
                Dialog currentModalDialog = Dialogs.getCurrentModalDialog();
                if(currentModalDialog != null) {
                    // this is a bit of a hack
                    // we want to have the stored credentials listed in the current modal, but when we click on the row,
                    // we want to close the current modal and perform the login.
                    currentModalDialog.dispose();
                }
                fillCredentials(credentials);
            });
            Dialogs.DialogOptions dialogOptions = new Dialogs.DialogOptions(
                    new Dialogs.DialogAction[]{
                        new Dialogs.DialogAction("Done") {
                            @Override
                            public boolean performed(GDialog source) {
                                superLogin.close();
                                return true;
                            }
                        }
                    },
                    "Stored Credentials"
            );
            dialogOptions.setMaxWidth(768);
            Dialogs.showDialog(dialogOptions, superLogin.getComponent());
        });
        // No dialog here: the credentials that useLastCredentials supplies reach the same
        // fillCredentials callback.
        lastUsedCredentialsButton.addActionListener(e -> {
            final SuperLogin superLogin = new SuperLogin();
            superLogin.onCredentialsSelected(credentials -> {
                fillCredentials(credentials);
            });
            superLogin.useLastCredentials();
        });

        loadingOverlay = PendingUpdates.createLoadingOverlay();

        alertPanel = new AlertPanel(AlertPanel.TextAlign.LEFT);
        final String keepLoggedInText;
        if(PrivateApiUtilities.isRunningFromADistribution()) {
            keepLoggedInText = "Keep me logged in";
        } else {
            keepLoggedInText = "\u2601 Keep me on the cloud \u2601";
        }
        keepLoggedInCheckBox = CheckBoxField.create(keepLoggedInText);
        loginAsButton = new GButton();
        // Order matters: createForm uses loginButton, keepLoggedInCheckBox and the fields, and
        // createFormContainer wraps the finished form, so those must exist first.
        loginButton = createLoginButton();
        ssoPanel = createSsoPanel();
        form = createForm();
        form.setDefaultButton(loginButton);
        loginPanel = createFormContainer();
        // State still holds its defaults here, so the first info text uses LicenseType.OTHER until
        // the license listener runs below.
        infoPane = GTextPane.createHtmlPane(getInfoText());

        connectionListener = new ClientStateListener() {
            @Override
            public void onStateChanged(ConnectionLoginState connectionState) {
                switch (connectionState) {
                    case LOGGED_IN:
                        // In developer mode a successful login stores the typed email, password,
                        // server URI and name for the stored-credentials buttons; this is skipped
                        // when email is null or when both URI and name are null.
                        if(state.developerMode) {
                            final PendingUpdates.ServerChoice selectedServer = getSelectedServer();
                            if(selectedServer.hasServer()) {
                                final String email = emailField.getValue();
                                final String password = passwordField.getValue();
                                final String serverUri = selectedServer.getServer().getUri().toString();
                                final String serverName = selectedServer.getServer().name;
                                if(email != null && (serverUri != null || serverName != null)) {
                                    SuperLogin.storeCredentials(
                                            email,
                                            password,
                                            serverUri,
                                            serverName
                                    );
                                }
                            }
                        }
                        // There is no break here: after the dialog is disposed, LOGGED_IN falls
                        // through to the LOGGED_OUT case and clears loginInProgress.
                        if(dialog != null) {
                            dialog.dispose();
                        }
                    case LOGGED_OUT:
                        updateState(st -> st.loginInProgress = false);
                        break;
                    case LOGGING_OUT:
                    case LOGGING_IN:
                        // Both transitional states mark a login as in progress, which disables
                        // Login and shows the overlay.
                        updateState(st -> st.loginInProgress = true);
                        break;
                }
            }
        };
        connection.addListener(connectionListener);

        // A license that is not pro is RESTRICTED whatever the plugin reports. Otherwise personal,
        // group and floating are tested in that order, the first match wins, and OTHER is the
        // fallback.
        licenseListener = () -> updateState(st -> {
            st.commercialUser = License.isCommercialUser();
            if (!License.isProVersion()) {
                st.licenseType = State.LicenseType.RESTRICTED;
            } else {
                if(CloudPlugin.isPersonalLicense()) {
                    st.licenseType = State.LicenseType.PERSONAL;
                } else if (CloudPlugin.isGroupLicense()) {
                    st.licenseType = State.LicenseType.GROUP;
                } else if (CloudPlugin.isFloatingLicense()) {
                    st.licenseType = State.LicenseType.FLOATING;
                } else {
                    st.licenseType = State.LicenseType.OTHER;
                }
            }
        });
        License.addWeakLicenseTypeChangeListener(licenseListener);

        // Run once directly so State matches the current license before any change event arrives.
        licenseListener.objectChanged();

        settingsListener = () -> updateState(st -> st.developerMode = CloudPreferences.showDeveloperConnectionOptions());
        // Applied before registration so developerMode is correct for the first refresh.
        settingsListener.objectChanged();
        CloudPreferences.addListener(settingsListener);

        listenerManager.add(this::refresh);

        // The first fire pushes the assembled State into every widget.
        listenerManager.fire();
    }

    private void fillCredentials(SuperLogin.Credentials credentials) {
        emailField.setValue(credentials.email);
        passwordField.setValue(credentials.password);
        PendingUpdates.ServerChoice match = null;
        String serverInput = credentials.server.trim().toLowerCase();
        if(serverInput.endsWith("/")) {
            serverInput = serverInput.substring(0, serverInput.length() - 1);
        }
        for (PendingUpdates.ServerChoice choice : serverSelector.getOptions()) {
            if (!choice.hasServer()) continue;
            if(serverInput.startsWith("https:") || serverInput.startsWith("localhost")) {
                String serverUri = choice.getServer().getUri().toString().toLowerCase();
                if(serverUri.endsWith("/")) {
                    serverUri = serverUri.substring(0, serverUri.length() - 1);
                }
                if(serverInput.equals(serverUri)) {
                    match = choice;
                    break;
                }
            } else {
                if(serverInput.equalsIgnoreCase(choice.getServer().name)) {
                    match = choice;
                    break;
                }
            }
        }
        // With no match, a new staging option is added that uses the raw, untrimmed server string
        // as both its URI and its name.
        if (match == null) {
            match = new PendingUpdates.ServerChoice(new NucleusServer(
                credentials.server,
                credentials.server,
                "",
                ServerEnvironment.STAGING,
                "https://nordedex-biologics-ui-stage-eu-maintenance.s3.amazonaws.com/data.json",
                "http://localhost:4200/"
            ));
            serverSelector.addOption(match);
        }
        serverSelector.setSelected(match);
        // Clicking Login programmatically runs the same path as a user click, including form
        // validation and the result callback.
        loginButton.doClick();
    }

    /**
     * Can run any number of times: each call rewrites the same widget properties from State. The
     * message is HTML-escaped before it is wrapped in html tags, so its characters show as literal
     * text.
     */
    private void refresh() {
        if(state.loginAs != null) {
            loginAsButton.setText("<html>Log in as <b>" + StringUtilities.escapeHtmlCharacters(state.loginAs) + "</b></html>");
        }
        if(state.message != null) {
            String message = StringUtilities.escapeHtmlCharacters(state.message);
            alertPanel.showAlert("<html>" + message + "</html>", null, state.alertLevel);
        }
        alertPanel.setVisible(state.message != null);
        loginButton.setEnabled(!state.loginInProgress);
        loadingOverlay.setVisible(state.loginInProgress);
        form.setFocusable(!state.loginInProgress);

        serverSelector.getComponent().setVisible(state.developerMode);
        serverSelector.getComponent().setVisible(state.developerMode);
        String newInfoText = getInfoText();

        // The text is reset only when it changes, and optionsPanel is revalidated because a new
        // text can change the header's height.
        if(!infoPane.getText().equals(newInfoText)) {
            infoPane.setText(newInfoText);
            optionsPanel.revalidate();
        }
        // The stored-credentials buttons appear only in developer mode, even though buildPanel
        // always adds them.
        storedCredentialsPanel.setVisible(state.developerMode);
    }

    /**
     * Every State change goes through here, so refresh runs after each one.
     */
    private void updateState(Consumer<State> consumer) {
        consumer.accept(state);
        listenerManager.fire();
    }

    private JButton createLoginButton() {
        JButton button = new JButton("Login");
        // The old message is cleared first. A successful login then reports a null message, which
        // keeps the alert hidden, while a failure sets the message and its level.
        button.addActionListener(e -> {
            updateState(s -> s.message = null);
            loginWithForm((message, type) -> updateState(st -> {
                st.message = message;
                st.alertLevel = type;
            }));
        });
        return button;
    }

    private JComponent createForgotPasswordLink() {
        HyperlinkButton button = new HyperlinkButton("Forgot Password", e -> {
            // An explicit server uses its environment's reset URL. A preset flow that is the
            // manifest's production flow (the same object, compared with ==) uses the production
            // URL, and anything else uses the staging URL.
            final PendingUpdates.ServerChoice selectedServer = getSelectedServer();
            String url;
            if(selectedServer.hasServer()) {
                url = selectedServer.getServer().environment.passwordResetUrl;
            } else if(selectedServer.hasFlow() && selectedServer.getFlow() == connection.getLoginManifest().getProductionFlow()) {
                url = ServerEnvironment.PRODUCTION.passwordResetUrl;
            } else {
                url = ServerEnvironment.STAGING.passwordResetUrl;
            }
            WebLinkOpener.openWebLink(url);
        }, false, true);
        button.setHorizontalAlignment(SwingConstants.RIGHT);
        return button;
    }

    /**
     * Builds a new instance and shows it in a modal that has only a Cancel button.
     */
    public static void show(NucleusCloudConnection connection) {
        LoginOptions loginOptions = new LoginOptions(connection);

        Dialogs.DialogOptions options = new Dialogs.DialogOptions(
            new String[]{"Cancel"},
            "Login"
        );
        options.setMaxWidth(400);
        options.setMaxHeight(800);
        JPanel panel = loginOptions.buildPanel();
        // The column width runs from 0 to a preferred 360 px, which keeps the form narrow inside
        // the scroll pane.
        GPanel parent = new GPanel(new MigLayout(new LC(), new AC().grow().size("0:360")));
        parent.add(panel);
        GScrollPane pane = new GScrollPane(parent, GScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, GScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        pane.setMaximumSize(new Dimension(380, 600));
        // The capture is queued with invokeLater so that it reads the current modal after
        // showDialog has opened it, which lets the LOGGED_IN handler dispose that modal.
        SwingUtilities.invokeLater(() -> loginOptions.dialog = Dialogs.getCurrentModalDialog());
        Dialogs.showDialog(options, pane);
    }

    /**
     * Adds the header, the stored-credentials row and the login panel to optionsPanel, which the
     * constructor creates, and returns it; each call appends these again.
     */
    public JPanel buildPanel() {
        optionsPanel.add(createHeader());
        optionsPanel.skipNextSeparator();
        storedCredentialsPanel.add(storedCredentialsButton);
        storedCredentialsPanel.skipNextSeparator();
        storedCredentialsPanel.add(lastUsedCredentialsButton);
        optionsPanel.add(storedCredentialsPanel);
        optionsPanel.skipNextSeparator();
        GPanel panel = new GPanel(new MigLayout(
                LayoutUtils.createConstraints()
                        .wrapAfter(1)
                        .hideMode(3),
                new AC().grow()));
        optionsPanel.add(panel);
        panel.add(loginPanel, new CC().growX());
        return optionsPanel;
    }

    private JComponent createHeader() {
        JPanel panel = new JPanel(new MigLayout(LayoutUtils.createConstraints().wrapAfter(1).gridGapY("16").alignX("center")));
        panel.add(new GHeaderLabel(CloudPlugin.getProductName()), new CC().alignX("center"));
        // Resets the text because the license state may have changed since the constructor created
        // the pane.
        infoPane.setText(getInfoText());
        panel.add(infoPane);
        return panel;
    }

    private String getInfoText() {
        // With no activation token, floating and group licenses get the team-plan text and every
        // other type gets the general text; with a token, the user is asked for account
        // credentials.
        if (PrivateApiUtilities.getIsulActivationToken() == null) {
            switch (state.licenseType) {
                case FLOATING:
                case GROUP:
                    return "Share your data with colleagues easily in the cloud with our Team plan. <a href=\"https://www.geneious.com/features/cloud/\">Find out more</a>.";
                case OTHER:
                case RESTRICTED:
                case PERSONAL:
                default:
                    return "Secure access to your data from any computer. <a href=\"https://www.geneious.com/features/cloud/\">Find out more</a>.";
            }
        } else {
            return "Please log in using your <a href=\"https://manage.geneious.com/account\">My Account</a> credentials below.";
        }
    }

    private GPanel createSsoPanel() {
        GPanel panel = new GPanel(new MigLayout(LayoutUtils.createConstraints(), new AC().grow()));
        panel.add(new GLabel("<html>To log in with SSO, navigate to <i>Help > Activate License</i></html>"));
        return panel;
    }

    /**
     * @return a boxed container for the login form. Has a MigLayout with 1 column.
     */
    private JPanel createFormContainer() {
        GPanel panel = new GPanel(new MigLayout(LayoutUtils.createConstraints().wrapAfter(1).hideMode(3)));
        panel.add(createFormWrapper(form), new CC().width("100:999:999"));
        return panel;
    }

    /**
     * The overlay is added to contentPane before the wrapper, and in Swing the earlier child
     * paints on top, so the loading overlay covers the form.
     */
    private JPanel createFormWrapper(FormPanel form) {
        GSeparatedPanel wrapper = new GSeparatedPanel(GSeparatedPanel.Style.VISIBLE);
        GPanel formPanel = new GPanel(new MigLayout(new LC().insets("0").flowY().hideMode(3), new AC().grow().gap("0")));
        formPanel.add(alertPanel, new CC().growX());
        formPanel.add(form, new CC().growX());
        wrapper.add(formPanel);

        GPanel contentPane = new GPanel() {
            @Override
            public boolean isOptimizedDrawingEnabled() {
                return false; // makes overlay panel visible correctly
            }
        };
        contentPane.setLayout(new OverlayLayout(contentPane));
        contentPane.add(loadingOverlay);
        // The SSO hint sits inside the same bordered wrapper, below the alert and the form.
        wrapper.add(ssoPanel);
        contentPane.add(wrapper);

        contentPane.setFocusTraversalPolicy(new ContainerOrderFocusTraversalPolicy() {
            @Override
            protected boolean accept(Component aComponent) {
                // preventing focus moving to login form components while a login is in progress
                return !state.loginInProgress;
            }
        });
        return contentPane;
    }

    private FormPanel createForm() {
        FormPanel panel = new FormPanel();
        panel.add(serverSelector);
        panel.add(emailField);
        panel.add(passwordField);
        // The keep-logged-in box and the forgot-password link share one row; every other field
        // gets a row of its own.
        panel.beginRow();
        panel.add(keepLoggedInCheckBox);
        panel.add(createForgotPasswordLink());
        panel.endRow();
        panel.add(loginButton);
        return panel;

    }

    /**
     * An explicit server gets the credential store's flow for that server and a preset flow is
     * used as it is. If neither is set, it logs and falls back to the manifest's production flow;
     * the assert only fires when assertions are enabled.
     */
    private LoginHelper getSelectedFlow() {
        final PendingUpdates.ServerChoice selectedServer = getSelectedServer();

        if(selectedServer.hasServer()) {
            return new LoginHelper(
                    connection,
                    CredentialStore.flowForServer(selectedServer.getServer())
            );
        } else if(selectedServer.hasFlow()) {
            return new LoginHelper(
                    connection,
                    selectedServer.getFlow()
            );
        } else {
            assert false : "Selected server has neither server nor flow associated";
            Logs.severe("Selected server has neither severe nor flow associated. Falling back to production flow.");

            return new LoginHelper(
                    connection,
                    connection.getLoginManifest().getProductionFlow()
            );
        }

    }

    /**
     * Runs helper.login off the event thread, then done() on the event thread maps the result to
     * onResult: null and null on success, or the refusal message with ERROR. A null result means
     * another attempt held the permit; no callback is made, so the message cleared on click stays
     * hidden.
     */
    private void performLogin(LoginHelper helper,
        LoginPayload payload,
        boolean keepLoggedIn,
        BiConsumer<String, AlertPanel.AlertLevel> onResult)
    {
        new SwingWorker() {

            protected LoginState attemptLogin() throws ClientException {
                // only one login may run at a time
                if (!loginSemaphore.tryAcquire()) {
                    // A dropped attempt returns before the try, so it neither releases the permit
                    // nor clears the password field.
                    return null;
                }
                try {
                    return helper.login(payload, keepLoggedIn);
                } finally {
                    loginSemaphore.release();
                    // clear the password field once the attempt has finished
                    ThreadUtilities.invokeNowOrWait(() -> passwordField.setValue(""));
                }
            }

            @Override
            protected void done() {
                try {
                    // get() rethrows any exception from the background work wrapped in an
                    // ExecutionException, which the catch below hands to handleLoginFailure.
                    LoginState loginState = (LoginState) get();
                    if (loginState == null) {
                        // another login was already running
                        return;
                    }
                    if (loginState.loggedIn) {
                        // successful login
                        onResult.accept(null, null);
                    } else {
                        Logs.warning("Failed to login: " + loginState.message);
                        onResult.accept(loginState.message, AlertPanel.AlertLevel.ERROR);
                    }
                } catch (CancellationException | InterruptedException e) {
                    onResult.accept("Cancelled", AlertPanel.AlertLevel.INFO);
                } catch (ExecutionException e) {
                    handleLoginFailure(onResult, e);
                }
            }

            @Override
            protected Object doInBackground() throws Exception {
                return attemptLogin();
            }
        }.execute();
    }

    private void loginWithForm(BiConsumer<String, AlertPanel.AlertLevel> onResult) {
        // An invalid form stops here with no callback.
        if (!form.validateForm()) {
            return;
        }
        // The email is trimmed; the password is sent exactly as typed.
        String username = emailField.getValue().trim();
        String password = passwordField.getValue();

        performLogin(
                getSelectedFlow(),
                new CredentialAuthPayload(username, password),
                keepLoggedInCheckBox.getValue(),
                onResult);
    }

    private void loginWithSessionToken(BiConsumer<String, AlertPanel.AlertLevel> onResult) {
        // A blank or missing session token gives a warning with no login attempt. The activation
        // token may be null, and keep-logged-in is always false on this path.
        String isulSessionToken = PrivateApiUtilities.getIsulSessionToken();
        String isulActivationToken = PrivateApiUtilities.getIsulActivationToken();
        if (isulSessionToken == null || isulSessionToken.isBlank()) {
            onResult.accept("Please activate a Geneious license using email/password first!", AlertPanel.AlertLevel.WARNING);
            return;
        }

        performLogin(
                getSelectedFlow(),
                new IsulTokenAuthPayload(isulSessionToken, isulActivationToken),
                false,
                onResult);
    }

    private PendingUpdates.ServerChoice getSelectedServer() {
        // The selector's visibility follows developerMode through refresh, so outside developer
        // mode the choice always comes from the manifest's default flow.
        if(serverSelector.getComponent().isVisible()) {
            return serverSelector.getSelected();
        } else {
            return new PendingUpdates.ServerChoice(connection.getLoginManifest().getDefaultFlow());
        }
    }

    private void handleLoginFailure(
        BiConsumer<String, AlertPanel.AlertLevel> onResult,
        ExecutionException e)
    {
        // Walks the cause chain, starting with the ExecutionException itself; the first exception
        // that matches any branch decides the message, with the branches tested in the order
        // written.
        Throwable cause = e;
        do {
            if (cause instanceof UnsupportedClientException) {
                onResult.accept(
                        "<html><b>Your version of the " + CloudPlugin.getProductName() + " Plugin is no longer supported</b><br>" +
                                "Please use \"Check for Updates\" in the \"Help\" menu to access your database.</html>",
                        AlertPanel.AlertLevel.WARNING
                );
                Logs.warning("Cloud: Client login failed -- version is out-of-date:<br>" + cause.getMessage());
                return;
            } else if(cause instanceof BackendServerDownException) {
                String message;
                // Reads the outage status from the selected server's maintenance page; an active
                // outage shows its description, otherwise a network error with the cause's
                // message.
                final OutagePage outagePage = new OutagePage(serverSelector.getSelected().getServer().getMaintenancePage());
                final OutagePage.OutageStatus outageStatus = outagePage.getStatus();
                if (outageStatus.isActive()) {
                    message = outageStatus.getDescription();
                    Logs.info("Nucleus down for scheduled maintenance :<br>" + cause.getMessage());
                } else {
                    message = "Network error: " + cause.getMessage();
                    Logs.warning("Unexpected error at login:<br>" + StringUtilities.formatStackTrace(e));
                }
                onResult.accept(message, AlertPanel.AlertLevel.WARNING);
                return;
            } else if (cause instanceof ClientException) {
                onResult.accept("Network error: " + cause.getMessage(), AlertPanel.AlertLevel.WARNING);
                Logs.warning("Unexpected error at login: %s", StringUtilities.formatStackTrace(e));
                return;
            } else if (cause instanceof CancellationException) {
                onResult.accept("Cancelled", AlertPanel.AlertLevel.INFO);
                Logs.fine("Cloud: Cancelled login swing worker");
                return;
            }
            cause = cause.getCause();
        }
        while (cause != null);

        // When no cause matches, the alert shows "Unexpected Error" and the exception is rethrown
        // wrapped, so it propagates out of done() on the event thread.
        onResult.accept("Unexpected Error", AlertPanel.AlertLevel.ERROR);
        throw new RuntimeException(e);
    }

    /**
     * Static and independent of any form: it shows only a warning with an OK button.
     */
    public static void showUnsupportedDialog() {
        Dialogs.DialogOptions options = new Dialogs.DialogOptions(
                new String[]{"OK"},
                "Your Geneious Cloud plugin is no longer supported",
                null,
                Dialogs.DialogIcon.WARNING
        );
        Dialogs.showDialog(options,
                "<b>The version of Geneious Cloud plugin that you are using is no longer supported.</b><br/><br/>" +
                        "Please use \"Check for Updates\" in the \"Help\" menu to access your workspace."
        );
    }
}
