/*
 * A Geneious service whose panel lets the user log in to Luma and that adds Luma search services
 * as children once logged in. The session sits in a static field, so operations can call
 * isLoggedIn and getSession without an instance. Two listeners follow the session's state. The
 * panel listener switches between the logged-out and logged-in cards on the UI thread. The service
 * listener adds the child services on LoggedIn and shuts them down and removes them on LoggedOut.
 * login swaps in a new session and moves both listeners onto it; initialize restores an OAuth
 * session when a token is stored.
 */
package com.nordedex.plugins.luma;

import com.nordedex.geneious.publicapi.components.GPanel;
import com.nordedex.geneious.publicapi.plugin.Geneious;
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
import com.nordedex.plugins.luma.services.LumaMCPInsertsSearchService;
import com.nordedex.plugins.luma.services.LumaSequenceSetsService;
import com.nordedex.plugins.luma.session.BaseLumaSession;
import com.nordedex.plugins.luma.session.LumaSessionType;
import com.nordedex.plugins.luma.session.LumaSession;
import com.nordedex.plugins.luma.session.SessionStateListener;
import com.nordedex.plugins.luma.session.oauth.LoginAuthenticationException;
import com.nordedex.plugins.luma.session.oauth.OAuthCallbackServer;
import com.nordedex.plugins.luma.session.oauth.OAuthSession;
import com.nordedex.plugins.luma.session.oauth.OAuthTokenStore;
import com.nordedex.plugins.luma.session.oauth.PKCEVerifier;
import com.nordedex.plugins.luma.ui.LumaLoggedInPanel;
import com.nordedex.plugins.luma.ui.LumaLoginPanel;

import java.awt.CardLayout;
import java.net.URL;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Optional;

import javax.annotation.Nullable;
import javax.swing.JPanel;

/**
 * A service that lets users log in to Luma.
 */
public class LumaService extends GeneiousServiceWithPanel {

    /**
     * The card layout holds two cards, "LoggedOut" and "LoggedIn", which panelStateListener
     * switches between.
     */
    private CardLayout cardLayout;
    private JPanel cardPanel;
    private LumaLoginPanel loginPanel;
    private LumaLoggedInPanel loggedInPanel;

    /**
     * Static and volatile so operation threads see the latest session. It stays null until a
     * stored token is restored or login runs.
     */
    private static volatile BaseLumaSession session = null;

    /**
     * Written by setSkipLogoutOnShutdown and read in _shutdown to decide whether to log the
     * session out.
     */
    private static volatile boolean keepSessionOnShutdown = false;


    /**
     * When sequenceSetsService is null, the next LoggedIn event creates the whole group of child
     * services. A LoggedOut event resets it to null.
     */
    private LumaSequenceSetsService sequenceSetsService;
    private LumaMCPInsertsSearchService mcpInsertsService;
    private LumaBackboneSearchService backboneService;
    private LumaConstructSearchService constructService;
    private LumaInsertSearchService insertService;

    public static BaseLumaSession getSession() {
        return session;
    }

    public static boolean isLoggedIn() {
        return session != null && session.isLoggedIn();
    }

    /**
     * @return true if a session exists and it has been pinned.
     */
    public static boolean isSessionReady() {
        return session != null && session.isPinned();
    }

    @Override
    protected void initialize(GeneiousServiceListener geneiousServiceListener) {
        super.initialize(geneiousServiceListener);
        // Only an OAuth session can be restored this way, and only when no session already exists
        // in the static field.
        if (session == null && OAuthTokenStore.hasStoredToken()) {
            session = createOAuthSession();
        }
        if (session != null) {
            session.addListener(panelStateListener);
            session.addListener(serviceStateListener);
            // Both listeners are called at once with the current state, so the panel and child
            // services match a session that was already logged in before they were attached.
            panelStateListener.sessionStateChanged(session.getState());
            serviceStateListener.sessionStateChanged(session.getState());
        }
    }

    @Override
    protected void _shutdown() {
        super._shutdown();
        if (session != null) {
            // The session is logged out unless the skip flag is set. Either way the listeners are
            // detached and the session object stays in the static field.
            if (!keepSessionOnShutdown) {
                session.logOut();
            }
            session.removeListener(panelStateListener);
            session.removeListener(serviceStateListener);
        }
    }

    @Override
    public JPanel getPanel() {
        // The cards are built once, on the first request; later calls reuse them.
        if (cardPanel == null) {
            cardLayout = new CardLayout();
            cardPanel = new GPanel(cardLayout);

            loginPanel = new LumaLoginPanel(() -> {
                // The license is checked at click time, so an unlicensed user gets the upgrade
                // dialog and no login is attempted.
                if(!LumaUtils.isLumaEnabled()) {
                    License.GatedFeature.Luma.showLicenseUpgradeRequiredDialog();
                    return;
                }
                try {
                    login(LumaSessionType.OAUTH2, loginPanel.getLumaAddress(), null);
                } catch (LoginAuthenticationException ex) {
                    if (loginPanel != null) {
                        Logs.warning(ex.getMessage());
                        // The failure is logged and then shown as a warning on the UI thread,
                        // since login may fail on another thread.
                        ThreadUtilities.invokeNowOrLater(() -> loginPanel.showWarning(ex.getMessage()));
                    }
                }
            });
            cardPanel.add(loginPanel);
            // These card names must match the strings passed to cardLayout.show in
            // panelStateListener.
            cardLayout.addLayoutComponent(loginPanel, "LoggedOut");

            loggedInPanel = new LumaLoggedInPanel(this::logOut);
            cardPanel.add(loggedInPanel);
            cardLayout.addLayoutComponent(loggedInPanel, "LoggedIn");
        }
        // Each request for the panel refreshes it to the session's current state, so the card
        // shown is up to date.
        if (session != null) {
            panelStateListener.sessionStateChanged(session.getState());
        }
        return cardPanel;
    }

    /**
     * The listener runs on the UI thread and does nothing when the panel is not built or the app
     * is headless. unsetLoggingIn runs for every state, so only a LoggingIn state leaves the
     * indicator on.
     */
    private final SessionStateListener panelStateListener = state -> ThreadUtilities.invokeNowOrLater(() -> {
        if(loginPanel == null || Geneious.isHeadless()) {
            return;
        }
        loginPanel.unsetLoggingIn();

        switch(state) {
            case LoggedIn -> {
                assert session != null;
                Optional<LumaSession> credentials = session.getCredentials();
                // With no credentials the panel stays on its current card and the URL is not
                // saved.
                if (credentials.isEmpty()) {
                    return;
                }
                LumaSession cred = credentials.get();
                loggedInPanel.setUserDetails(cred.userName, cred.userEmail);
                loggedInPanel.setLumaAddress(session.getBaseUrl().toString());
                cardLayout.show(cardPanel, "LoggedIn");
                // The address is saved only after a login succeeds, so a failed attempt does not
                // store it.
                loginPanel.saveURL();
            }
            case LoggedOut -> cardLayout.show(cardPanel, "LoggedOut");
            case LoggingIn -> loginPanel.setLoggingIn();
        }
    });

    /**
     * This listener runs on whichever thread reports the state, not on the UI thread. It reads the
     * static session when handling LoggedIn.
     */
    private final SessionStateListener serviceStateListener = state -> {
        switch (state) {
            case LoggedIn -> {
                Optional<LumaSession> credentials = session.getCredentials();
                // The null check stops repeated LoggedIn events from adding the child services
                // twice. All of them share the session's apiClient.
                if (sequenceSetsService == null && !credentials.isEmpty()) {
                    LumaSession cred = credentials.get();
                    sequenceSetsService = new LumaSequenceSetsService(cred.apiClient, "Sequence Sets");
                    backboneService = new LumaBackboneSearchService(cred.apiClient, "Backbones");
                    insertService = new LumaInsertSearchService(cred.apiClient, "Inserts");
                    constructService = new LumaConstructSearchService(cred.apiClient, "Constructs");
                    getGeneiousServiceListener().childServiceAdded(insertService);
                    getGeneiousServiceListener().childServiceAdded(constructService);
                    getGeneiousServiceListener().childServiceAdded(backboneService);
                    getGeneiousServiceListener().childServiceAdded(sequenceSetsService);
                    // The MCP inserts search is added only when its debug setting is on.
                    if (LumaDebugSettings.isMcpInsertsSearchEnabled()) {
                        mcpInsertsService = new LumaMCPInsertsSearchService(cred.apiClient, "MCP Inserts Search");
                        getGeneiousServiceListener().childServiceAdded(mcpInsertsService);
                    }
                }
            }
            case LoggedOut -> {
                Logs.info("Removing child services...");
                if (sequenceSetsService != null) {
                    sequenceSetsService.shutdown();
                    getGeneiousServiceListener().childServiceRemoved(sequenceSetsService);
                }
                // Setting this to null re-arms the creation check, so the next LoggedIn builds the
                // child services again.
                sequenceSetsService = null;

                if (mcpInsertsService != null) {
                    mcpInsertsService.shutdown();
                    getGeneiousServiceListener().childServiceRemoved(mcpInsertsService);
                }
                mcpInsertsService = null;

                if (backboneService != null) {
                    backboneService.shutdown();
                    getGeneiousServiceListener().childServiceRemoved(backboneService);
                }
                if (insertService != null) {
                    insertService.shutdown();
                    getGeneiousServiceListener().childServiceRemoved(insertService);
                }
                if (constructService != null) {
                    constructService.shutdown();
                    getGeneiousServiceListener().childServiceRemoved(constructService);
                }
            }
        }
    };


    /**
     * Log in to the supplied Luma address using the given session type.
     *
     * @param sessionType The type of session to use for logging in to Luma.
     * @param lumaAddress The web address where Luma is hosted.
     * @param credential The credential for API key and context sessions, may be null for OAuth.
     * @throws LoginAuthenticationException if the login fails.
     */
    public void login(LumaSessionType sessionType, URL lumaAddress, @Nullable String credential) throws LoginAuthenticationException {
        Logs.info("Logging in with session type " + sessionType);
        // The old session is logged out and detached first, so its later state changes no longer
        // drive this panel or the child services.
        if(session != null) {
            session.logOut();
            session.removeListener(serviceStateListener);
            session.removeListener(panelStateListener);
        }
        // Exhaustive switch over the session types; the credential is ignored for OAuth.
        session = switch (sessionType) {
            case OAUTH2 -> createOAuthSession();
            case API_KEY -> createApiKeySession(credential);
            case SCIPLAT_CONTEXT -> createSciplatSession(credential);
        };
        // The listeners are attached before setBaseUrl and signIn, so they see the LoggingIn and
        // LoggedIn changes raised during sign-in.
        session.addListener(serviceStateListener);
        session.addListener(panelStateListener);
        session.setBaseUrl(lumaAddress);
        session.signIn();
    }

    private BaseLumaSession createApiKeySession(String credential) {
        // The credential is captured in the supplier lambda, and the session reads it from there
        // when it needs it.
        return new com.nordedex.plugins.luma.session.apikey.ApiKeySession(
                new com.nordedex.plugins.luma.session.ids.IdGenerator(),
                () -> credential
        );
    }

    private BaseLumaSession createSciplatSession(String credential) {
        return new com.nordedex.plugins.luma.session.sciplat.SciplatAuthenticator(
                new com.nordedex.plugins.luma.session.ids.IdGenerator(),
                () -> credential
        );
    }

    /**
     * Builds an OAuth session with a callback server on the loopback address and an S256 PKCE
     * verifier seeded from a strong SecureRandom. getInstanceStrong throws
     * NoSuchAlgorithmException when the platform has no strong algorithm, and this is rethrown
     * unchecked.
     */
    private BaseLumaSession createOAuthSession() {
        try {
            return new OAuthSession(
                    new OAuthCallbackServer("127.0.0.1"),
                    new PKCEVerifier(SecureRandom.getInstanceStrong(), PKCEVerifier.PKCETransform.S256)
            );
        } catch (NoSuchAlgorithmException ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Forget the current login details.
     */
    private void logOut() {
        Logs.info("User logging out");
        if(session != null) {
            // Pins the session instead of calling logOut, and the session stays in the static
            // field; isSessionReady reports true once a session is pinned.
            session.pin();
        }
    }

    /**
     * If true, skips the logout step when this service shuts down. Returns the previous value.
     */
    public static boolean setSkipLogoutOnShutdown(boolean keepSessionOntShutDown) {
        // The first call to setSkipLogoutOnShutdown(true) returns false. LumaPlugin passes that
        // returned value back in later to restore the flag.
        boolean previousValue = LumaService.keepSessionOnShutdown;
        LumaService.keepSessionOnShutdown = keepSessionOntShutDown;
        return previousValue;
    }

    @Override
    public String getUniqueID() {
        // This ID must match the string that LumaOperation passes to selectService when it sends
        // the user to log in.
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
