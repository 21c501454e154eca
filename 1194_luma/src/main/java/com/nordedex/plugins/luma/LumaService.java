/*
 * Top-level service that owns the single shared OAuth session and shows either a login panel or a
 * logged-in panel, depending on the session state. initialize creates the session once, in a
 * static field shared by every instance, which LumaPlugin reads through getSessionManager.
 * getPanel builds a two-card panel and subscribes stateListener. That listener swaps cards on
 * state changes, adds a LumaSequenceService as a child service on login and removes it again on
 * logout. getPanel needs initialize to have run first, since it uses the session.
 */
package com.nordedex.plugins.luma;

import com.nordedex.geneious.privateApi.PrivateApiUtilities;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GPanel;
import com.nordedex.geneious.publicapi.plugin.GeneiousServiceListener;
import com.nordedex.geneious.publicapi.plugin.GeneiousServiceWithPanel;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.plugins.luma.session.AbstractSession;
import com.nordedex.plugins.luma.session.SessionStateListener;
import com.nordedex.plugins.luma.session.oauth.DefaultOAuthFlow;
import com.nordedex.plugins.luma.session.oauth.OAuthAuthenticationException;
import com.nordedex.plugins.luma.session.oauth.PKCEVerifier;
import com.nordedex.plugins.luma.ui.LumaLoggedInPanel;
import com.nordedex.plugins.luma.ui.LumaLoginPanel;

import java.awt.CardLayout;
import java.net.InetSocketAddress;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.swing.JPanel;

public class LumaService extends GeneiousServiceWithPanel {

    private CardLayout cardLayout;
    private JPanel cardPanel;
    private LumaLoginPanel loginPanel;
    private LumaLoggedInPanel loggedInPanel;
    /**
     * Static so the session is shared across service instances; it is created only while still
     * null.
     */
    private static AbstractSession sessionManager;
    private LumaSequenceService sequenceService;

    @Override
    protected void initialize(GeneiousServiceListener geneiousServiceListener) {
        try {
            if (sessionManager == null) {

                // The OAuth flow listens on the loopback address at the configured callback port
                // and uses a PKCE verifier seeded from a strong SecureRandom with the S256
                // transform.
                sessionManager =
                        new DefaultOAuthFlow(new InetSocketAddress("127.0.0.1", LumaSettings.getCallbackPort()),
                                new PKCEVerifier(SecureRandom.getInstanceStrong(), PKCEVerifier.PKCETransform.S256));
            }
        } catch (NoSuchAlgorithmException e) {
            // getInstanceStrong throws when the platform has no strong random source; that error
            // is rethrown unchecked, so initialization fails.
            throw new RuntimeException(e);
        }
    }

    public static AbstractSession getSessionManager() {
        return sessionManager;
    }

    @Override
    protected void _shutdown() {
        super._shutdown();

        sessionManager.refresh();
    }

    @Override
    public JPanel getPanel() {
        // Built once; later calls reuse the cards and keep the single listener registration, so
        // the listener is never added twice.
        if (cardPanel == null) {
            cardLayout = new CardLayout();
            cardPanel = new GPanel(cardLayout);
            loginPanel = new LumaLoginPanel(
                    () -> {
                        try {
                            login();
                        } catch (OAuthAuthenticationException e) {
                            // Authentication errors are shown as a warning on the login panel
                            // instead of propagating out of the button handler.
                            loginPanel.showWarning(e.getMessage());
                        }
                    }
            );
            cardPanel.add(loginPanel);
            cardLayout.addLayoutComponent(loginPanel, "LoggedOut");

            loggedInPanel = new LumaLoggedInPanel(() -> logout());
            cardPanel.add(loggedInPanel);
            cardLayout.addLayoutComponent(loggedInPanel, "LoggedIn");

            sessionManager.addListener(stateListener);
        }

        // Pushes the current state at once, so the visible card matches the session even if no
        // change event has fired since the panel was built.
        stateListener.sessionStateChanged(sessionManager.getState());

        return cardPanel;
    }

    /**
     * Runs through ThreadUtilities.invokeNowOrLater and first clears the logging-in indicator so
     * every state starts from that baseline. For LoggedIn it creates and registers the child
     * search service and fills in the user details. For LoggedOut it shuts down and removes any
     * child service before showing the login card.
     */
    private final SessionStateListener stateListener = state -> ThreadUtilities.invokeNowOrLater(() -> {
        loginPanel.unsetLoggingIn();
        switch (state) {
            case LoggingIn:
                loginPanel.setLoggingIn();
                break;
            case LoggedIn:
                // Assumes LoggedIn is never reported twice without a LoggedOut in between; with
                // assertions enabled, a repeat fails here.
                assert sequenceService == null;
                sequenceService = new LumaSequenceService(sessionManager.getRefreshToken(), "Antibody Regions");
                getGeneiousServiceListener().childServiceAdded(sequenceService);

                loggedInPanel.setUserDetails(sessionManager.getEmail(), sessionManager.getUserName());
                loggedInPanel.setLumaAddress(sessionManager.getAuthorityUrl().toString());
                cardLayout.show(cardPanel, "LoggedIn");
                break;
            case LoggedOut:
                if (sequenceService != null) {
                    sequenceService.shutdown();
                    getGeneiousServiceListener().childServiceRemoved(sequenceService);
                }
                sequenceService = null;

                cardLayout.show(cardPanel, "LoggedOut");
                break;
        }
    });


    private void login() throws OAuthAuthenticationException {
        Logs.info("Login");
        // Without an activation token the user gets a dialog and no login is attempted.
        if (!hasLicense()) {
            Dialogs.showMessageDialog(
                    "<b>Cannot sign in to Luma because you have a legacy license type.</b><br><br>" +
                            "Luma is not available on legacy licenses - Geneious must be activated using email sign in. " +
                            "If your organization has Luma, please contact your license administrator for an updated license " +
                            "or <a href=\"https://help.example/hc/en-us/requests/new\">contact support</a> for further help.",
                    "Luma is not available on your license"
            );
            return;
        }

        // The address typed into the login panel is requested before the OAuth login starts.
        sessionManager.sendGet(loginPanel.getLumaAddress());
        sessionManager.login();
    }


    private void logout() {
        Logs.info("Logout");
        sessionManager.logout();
    }

    private boolean hasLicense() {
        return PrivateApiUtilities.getIsulActivationToken() != null;
    }

    @Override
    public String getUniqueID() {
        return "LumaService";
    }

    @Override
    public String getName() {
        return "Luma";
    }

    @Override
    public String getDescription() {
        return "Access Luma";
    }

    @Override
    public String getHelp() {
        return "";
    }

    @Override
    public Icons getIcons() {
        return IconUtilities.getIconsFromPrefix("dotmatics");
    }
}
