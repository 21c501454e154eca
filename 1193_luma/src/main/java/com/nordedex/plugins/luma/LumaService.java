/*
 * Geneious service that owns the single static Luma session and the panel used to log in and out.
 * login replaces any existing session with a new OAuth PKCE or API key session, attaches two state
 * listeners and starts it; initialize instead reuses the static session or resumes a stored OAuth
 * session. The UI listener switches a card layout between the login and logged-in panels through
 * ThreadUtilities.invokeNowOrLater. The service listener adds search child services on login and
 * removes them on logout. Shutdown logs the session out unless setLogoutSuppressed has turned that
 * off.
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
import com.nordedex.plugins.luma.session.BaseSession;
import com.nordedex.plugins.luma.session.LumaSessionType;
import com.nordedex.plugins.luma.session.SessionInfo;
import com.nordedex.plugins.luma.session.SessionStateListener;
import com.nordedex.plugins.luma.session.apikey.ApiKeySession;
import com.nordedex.plugins.luma.session.ids.DefaultIdentityProvider;
import com.nordedex.plugins.luma.session.oauth.LoginAuthenticationException;
import com.nordedex.plugins.luma.session.oauth.LoopbackCallbackServer;
import com.nordedex.plugins.luma.session.oauth.OAuthSessionBase;
import com.nordedex.plugins.luma.session.oauth.PKCEVerifier;
import com.nordedex.plugins.luma.session.oauth.PkceOAuthSession;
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
 * @see com.nordedex.plugins.luma.session.oauth.OAuthSessionBase
 * @see com.nordedex.plugins.luma.session.apikey.ApiKeySession
 */
public class LumaService extends GeneiousServiceWithPanel {
    private CardLayout cardLayout;
    private JPanel panel;
    private LumaLoginPanel loginPanel;
    private LumaLoggedInPanel loggedInPanel;
    /**
     * Static and volatile, so the static accessors and every instance of this service across
     * threads see one current session; it stays null until a login or a resumed session.
     */
    private static volatile BaseSession session;
    /**
     * Read by _shutdown to decide whether to log out; changed only through setLogoutSuppressed.
     */
    private static volatile boolean logoutSuppressed = false;
    /**
     * Child services exist only while logged in and are created together the first time LoggedIn
     * arrives while sequenceSetsService is null.
     */
    private LumaSequenceSetsService sequenceSetsService;
    private LumaMCPInsertsSearchService mcpInsertsSearchService;
    private LumaBackboneSearchService backboneSearchService;
    private LumaConstructSearchService constructSearchService;
    private LumaInsertSearchService insertSearchService;

    public static BaseSession getSession() {
        return session;
    }

    public static boolean isLoggedIn() {
        // False both when no session has been created and when the existing session is not logged
        // in.
        return session != null && session.isLoggedIn();
    }

    public static boolean isSessionReady() {
        return session != null && session.isForcedLogout();
    }

    @Override
    protected void initialize(GeneiousServiceListener listener) {
        super.initialize(listener);
        // A session already held in the static field is kept; otherwise a stored OAuth session is
        // resumed when OAuthSessionBase reports that it can be.
        if (session == null && OAuthSessionBase.canResumeSession()) {
            session = createOAuthSession();
        }
        if (session != null) {
            session.addListener(uiStateListener);
            session.addListener(serviceStateListener);
            // Replays the current state to both new listeners, so the panel and child services
            // match the session at once instead of waiting for its next state change.
            uiStateListener.sessionStateChanged(session.getState());
            serviceStateListener.sessionStateChanged(session.getState());
        }
    }

    @Override
    protected void _shutdown() {
        super._shutdown();
        if (session != null) {
            if (!logoutSuppressed) {
                session.logout();
            }
            // Listeners are detached even when logout is suppressed, so the surviving session no
            // longer drives this instance's panel or child services.
            session.removeListener(uiStateListener);
            session.removeListener(serviceStateListener);
        }
    }

    /**
     * Displays the Luma login panel. If the user is already logged in, the logged in info panel will be displayed instead.
     *
     * @return the service panel
     */
    public JPanel getPanel() {
        // The panel is built lazily on the first call and then reused; later calls only resync the
        // card with the session state.
        if (panel == null) {
            cardLayout = new CardLayout();
            panel = new GPanel(cardLayout);
            // Login callback. Unlicensed users get the upgrade dialog instead. A
            // LoginAuthenticationException is logged and shown as a warning on the login panel
            // rather than propagated.
            loginPanel = new LumaLoginPanel(() -> {
                if (!ProductTranslator.isLicensed()) {
                    License.GatedFeature.Luma.showLicenseUpgradeRequiredDialog();
                    return;
                }

                try {
                    login(LumaSessionType.OAUTH2, loginPanel.getLumaAddress(), null);
                } catch (LoginAuthenticationException ex) {
                    if (loginPanel != null) {
                        Logs.warning(ex.getMessage());
                        ThreadUtilities.invokeNowOrLater(() -> loginPanel.showWarning(ex.getMessage()));
                    }
                }
            });
            panel.add(loginPanel);
            // The card names LoggedOut and LoggedIn must match the strings passed to
            // cardLayout.show in uiStateListener.
            cardLayout.addLayoutComponent(loginPanel, "LoggedOut");
            // The logout button calls logout, which forces the session out; the resulting
            // LoggedOut state then flips the card back.
            loggedInPanel = new LumaLoggedInPanel(this::logout);
            panel.add(loggedInPanel);
            cardLayout.addLayoutComponent(loggedInPanel, "LoggedIn");
        }
        if (session != null) {
            uiStateListener.sessionStateChanged(session.getState());
        }
        return panel;
    }

    /**
     * Does nothing before getPanel has built the components, or in headless mode. Every state
     * first clears the logging-in indicator, and LoggingIn then sets it again.
     */
    private final SessionStateListener uiStateListener = state -> ThreadUtilities.invokeNowOrLater(() -> {
        if (loginPanel == null || Geneious.isHeadless()) return;
        loginPanel.unsetLoggingIn();
        switch (state) {
            case LoggedOut:
                cardLayout.show(panel, "LoggedOut");
                break;
            case LoggedIn:
                assert session != null;
                Optional<SessionInfo> session1 = session.getSession();
                // If the session reports LoggedIn without any SessionInfo, the card is left
                // unchanged.
                if (session1.isEmpty()) {
                    break;
                }
                SessionInfo sessionInfo = session1.get();
                loggedInPanel.setUserDetails(sessionInfo.userName, sessionInfo.userEmail);
                loggedInPanel.setLumaAddress(session.getBaseUrl().toString());
                cardLayout.show(panel, "LoggedIn");
                // The entered address is saved only once a login has succeeded.
                loginPanel.saveURL();
                break;
            case LoggingIn:
                loginPanel.setLoggingIn();
                break;
        }
    });

    /**
     * Unlike uiStateListener, this runs directly on whichever thread fires the state change.
     */
    private final SessionStateListener serviceStateListener = state -> {
        switch (state) {
            case LoggedIn -> {
                Optional<SessionInfo> session1 = session.getSession();
                // The null check stops a repeated LoggedIn event from adding a second set of child
                // services. All of them share the client from the current SessionInfo.
                if (sequenceSetsService == null && !session1.isEmpty()) {
                    SessionInfo sessionInfo = session1.get();
                    sequenceSetsService = new LumaSequenceSetsService(sessionInfo.client, "Sequence Sets");
                    backboneSearchService = new LumaBackboneSearchService(sessionInfo.client, "Backbones");
                    insertSearchService = new LumaInsertSearchService(sessionInfo.client, "Inserts");
                    constructSearchService = new LumaConstructSearchService(sessionInfo.client, "Constructs");
                    getGeneiousServiceListener().childServiceAdded(insertSearchService);
                    getGeneiousServiceListener().childServiceAdded(constructSearchService);
                    getGeneiousServiceListener().childServiceAdded(backboneSearchService);
                    getGeneiousServiceListener().childServiceAdded(sequenceSetsService);
                    // The MCP inserts search is added only if its setting is on at the moment of
                    // login.
                    if (LumaSettings.isMcpInsertsSearchEnabled()) {
                        mcpInsertsSearchService = new LumaMCPInsertsSearchService(sessionInfo.client, "MCP Inserts Search");
                        getGeneiousServiceListener().childServiceAdded(mcpInsertsSearchService);
                    }
                }
            }
            case LoggedOut -> {
                // Each child service is shut down before its removal is reported to the service
                // listener.
                Logs.info("Removing child services...");

                if (sequenceSetsService != null) {
                    sequenceSetsService.shutdown();
                    getGeneiousServiceListener().childServiceRemoved(sequenceSetsService);
                }
                sequenceSetsService = null;

                if (mcpInsertsSearchService != null) {
                    mcpInsertsSearchService.shutdown();
                    getGeneiousServiceListener().childServiceRemoved(mcpInsertsSearchService);
                }
                mcpInsertsSearchService = null;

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
            }
            // LoggingIn and any other states leave the child services untouched.
            default -> {
                // No-op
            }
        }
    };

    /**
     * Starts a session with Luma. This method sets the session object and starts session. Connects API clients to the
     * appropriate endpoints.
     *
     * @param sessionType the authentication method to use for this session.
     * @param address     the base address for the API clients to use.
     * @param apiKey      the API key to use for the session. Ignored if {@link LumaSessionType#OAUTH2} is used.
     * @throws LoginAuthenticationException if the user failed, cancelled login.
     */
    public void login(LumaSessionType sessionType, URL address, @Nullable String apiKey) throws LoginAuthenticationException {
        Logs.info("Logging in with session type " + sessionType);
        // The old session is logged out while both listeners are still attached, so a LoggedOut
        // event it fires can still update the panel and remove child services; only then are the
        // listeners detached.
        if (session != null) {
            session.logout();
            session.removeListener(serviceStateListener);
            session.removeListener(uiStateListener);
        }
        // The apiKey argument is used only for API_KEY sessions and is ignored for OAUTH2.
        session = switch (sessionType) {
            case OAUTH2 -> createOAuthSession();
            case API_KEY -> createApiKeySession(apiKey);
        };
        // Listeners and the base URL are set before login starts, so this service sees the
        // session's state changes from the start of the login.
        session.addListener(serviceStateListener);
        session.addListener(uiStateListener);
        session.setBaseUrl(address);
        session.login();
    }

    private BaseSession createApiKeySession(String apiKey) {
        return new ApiKeySession(new DefaultIdentityProvider(), () -> apiKey);
    }

    private BaseSession createOAuthSession() {
        try {
            return new PkceOAuthSession(new LoopbackCallbackServer("127.0.0.1"),
                    new PKCEVerifier(SecureRandom.getInstanceStrong(), PKCEVerifier.PKCETransform.S256));
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }

    private void logout() {
        Logs.info("User logging out");
        if (session != null) {
            // Calls forceLogout rather than logout; with no session this does nothing.
            session.forceLogout();
        }
    }

    /**
     * Determines whether logging out should be suppressed or not.
     *
     * @param suppressed <code>true</code> if session logout should be suppressed.
     * @return The previous suppression value.
     */
    public static boolean setLogoutSuppressed(boolean suppressed) {
        // Returns the old value so a caller can restore it after a temporary change, as
        // performFirstTimeLogin does.
        boolean result = logoutSuppressed;
        logoutSuppressed = suppressed;
        return result;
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
