/*
 * Provides the Luma panel in the services tree and manages the child search services that depend
 * on login. initialize creates one OAuth2 session manager, shared statically by all instances.
 * getPanel builds a card layout with a login card and a logged-in card, and subscribes
 * sessionListener to session changes. On LoggedIn the listener creates four child services from
 * the session's datasource id and registers them; on LoggedOut it shuts them down and removes
 * them. Login and logout requests from the panels go through the session manager.
 */
package com.nordedex.plugins.luma;

import com.nordedex.geneious.publicapi.components.GPanel;
import com.nordedex.geneious.publicapi.plugin.GeneiousServiceListener;
import com.nordedex.geneious.publicapi.plugin.GeneiousServiceWithPanel;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.geneious.publicapi.plugin.License;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.plugins.luma.services.LumaBackboneSearchService;
import com.nordedex.plugins.luma.services.LumaConstructSearchService;
import com.nordedex.plugins.luma.services.LumaInsertSearchService;
import com.nordedex.plugins.luma.services.LumaSequenceSetsService;
import com.nordedex.plugins.luma.session.LumaSessionManager;
import com.nordedex.plugins.luma.session.SessionCredentials;
import com.nordedex.plugins.luma.session.SessionListener;
import com.nordedex.plugins.luma.session.oauth.DefaultOAuth2SessionManager;
import com.nordedex.plugins.luma.session.oauth.DefaultUserAgentAuthorizationCallback;
import com.nordedex.plugins.luma.session.oauth.OAuthAuthenticationException;
import com.nordedex.plugins.luma.session.oauth.PKCEVerifier;
import com.nordedex.plugins.luma.ui.LumaLoggedInPanel;
import com.nordedex.plugins.luma.ui.LumaLoginPanel;

import java.awt.CardLayout;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.swing.JPanel;

public class LumaService extends GeneiousServiceWithPanel {

    private CardLayout layout;
    private JPanel mainPanel;
    private LumaLoginPanel loginPanel;
    private LumaLoggedInPanel loggedInPanel;
    /**
     * Static so that LumaErrorHandlingUtils and other classes can reach it through
     * getSessionManager; it stays null until the first initialize.
     */
    private static LumaSessionManager sessionManager;
    private LumaSequenceSetsService sequenceService;
    private LumaBackboneSearchService backboneSearchService;
    private LumaConstructSearchService constructSearchService;
    private LumaInsertSearchService insertSearchService;


    @Override
    protected void initialize(GeneiousServiceListener listener) {
        try {
            // Created only once, even when several LumaService instances are initialized; if no
            // strong SecureRandom algorithm is available, the error is rethrown unchecked.
            if (sessionManager == null) {
                sessionManager = new DefaultOAuth2SessionManager(
                        new DefaultUserAgentAuthorizationCallback("127.0.0.1"),
                        new PKCEVerifier(SecureRandom.getInstanceStrong(), PKCEVerifier.PKCETransform.S256)
                );
            }
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns null if no instance has been initialized yet.
     */
    public static LumaSessionManager getSessionManager() {
        return sessionManager;
    }

    @Override
    protected void _shutdown() {
        super._shutdown();
        sessionManager.shutdown();
    }

    @Override
    public JPanel getPanel() {
        // The panels and the listener subscription are built only on the first call, so each
        // instance adds its listener to the session manager once.
        if(mainPanel == null) {
            layout = new CardLayout();
            mainPanel = new GPanel(layout);

            loginPanel = new LumaLoginPanel(() -> {
                try {
                    login();
                } catch (OAuthAuthenticationException e) {
                    loginPanel.showWarning(e.getMessage());
                }
            });
            mainPanel.add(loginPanel);
            // Naming the cards lets layout.show switch between the login and logged-in panels by
            // the LoginCard and LoggedInCard keys.
            layout.addLayoutComponent(loginPanel, LoginCard);

            loggedInPanel = new LumaLoggedInPanel(this::logout);
            mainPanel.add(loggedInPanel);
            layout.addLayoutComponent(loggedInPanel, LoggedInCard);

            sessionManager.addSessionListener(sessionListener);
        }

        // Replays the current session state on each call, so the card shown matches the session.
        sessionListener.sessionStateChanged(sessionManager.getSessionState());

        return mainPanel;
    }

    private static final String LoginCard = "LoggedOut";
    private static final String LoggedInCard = "LoggedIn";

    /**
     * Every state change is handed to ThreadUtilities.invokeNowOrLater, and each one first clears
     * the login panel's logging-in indicator before the work for that state.
     */
    private final SessionListener sessionListener = state -> ThreadUtilities.invokeNowOrLater(() -> {
                loginPanel.unsetLoggingIn();
                switch (state) {
                    case LoggedIn -> {
                        // Relies on an earlier LoggedOut having reset sequenceService to null; all
                        // four services are created from the same datasource id, with the display
                        // names given.
                        assert sequenceService == null;
                        // orElseThrow fails with NoSuchElementException if a LoggedIn state
                        // arrives without credentials.
                        final SessionCredentials credentials = sessionManager.getCredentials().orElseThrow();
                        sequenceService = new LumaSequenceSetsService(
                                credentials.geneiousDatasourceId,
                                "Sequence Sets"
                        );
                        backboneSearchService = new LumaBackboneSearchService(
                                credentials.geneiousDatasourceId,
                                "Backbones"
                        );
                        insertSearchService = new LumaInsertSearchService(
                                credentials.geneiousDatasourceId,
                                "Inserts"
                        );
                        constructSearchService = new LumaConstructSearchService(
                                credentials.geneiousDatasourceId,
                                "Constructs"
                        );

                        // Child services are registered only after all four are built, so the tree
                        // is never handed a partly created set.
                        getGeneiousServiceListener().childServiceAdded(insertSearchService);
                        getGeneiousServiceListener().childServiceAdded(constructSearchService);
                        getGeneiousServiceListener().childServiceAdded(backboneSearchService);
                        getGeneiousServiceListener().childServiceAdded(sequenceService);

                        loggedInPanel.setUserDetails(credentials.userName, credentials.email);
                        loggedInPanel.setLumaAddress(sessionManager.getLumaAddress().toString());

                        layout.show(mainPanel, LoggedInCard);
                        // saveURL is called only on reaching LoggedIn, so a failed login attempt
                        // does not save the address.
                        loginPanel.saveURL();
                    }
                    case LoggedOut -> {
                        // Each service is shut down and removed only if it exists, so a LoggedOut
                        // before any login just shows the login card.
                        if (sequenceService != null) {
                            sequenceService.shutdown();
                            getGeneiousServiceListener().childServiceRemoved(sequenceService);
                        }

                        sequenceService = null;

                        if (backboneSearchService != null) {
                            backboneSearchService.shutdown();
                            getGeneiousServiceListener().childServiceRemoved(backboneSearchService);
                        }

                        if (insertSearchService != null) {
                            insertSearchService.shutdown();
                            getGeneiousServiceListener().childServiceRemoved(insertSearchService);
                        }

                        if (constructSearchService != null) {
                            constructSearchService.shutdown();
                            getGeneiousServiceListener().childServiceRemoved(constructSearchService);
                        }

                        layout.show(mainPanel, LoginCard);
                    }
                    case LoggingIn -> loginPanel.setLoggingIn();
                }
            });

    private void login() throws OAuthAuthenticationException {
        Logs.info("Login");

        // Without the gated feature enabled, the upgrade dialog is shown and no login is
        // attempted.
        if(!LumaService.this.hasValidLicense()) {
            License.GatedFeature.Luma.showLicenseUpgradeRequiredDialog();
            return;
        }

        // The address typed in the login panel is set before the background login starts; its
        // outcome is reported as state changes through sessionListener.
        sessionManager.setLumaAddress(loginPanel.getLumaAddress());
        sessionManager.loginInBackground();
    }

    private void logout() {
        Logs.info("Logout");

        sessionManager.logout();
    }

    private boolean hasValidLicense() {
        return License.GatedFeature.Luma.isEnabled();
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
