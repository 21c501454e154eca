/*
 * Geneious service that owns one static Luma session shared by every instance, with a card panel
 * that switches between login and logged-in views. Session state changes reach two listeners: one
 * updates the panel on the UI thread, and the other adds child search services on login and
 * removes them on logout. login replaces any existing session and wires both listeners before
 * logging in. _shutdown detaches them and disconnects unless logout is suppressed, and initialize
 * reattaches them to a session that survived.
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
import com.nordedex.plugins.luma.services.LumaSequenceSetsService;
import com.nordedex.plugins.luma.session.AbstractLumaSession;
import com.nordedex.plugins.luma.session.LumaSessionType;
import com.nordedex.plugins.luma.session.SessionStateListener;
import com.nordedex.plugins.luma.session.apikey.ApiKeySessionManager;
import com.nordedex.plugins.luma.session.ids.FixedIdProvider;
import com.nordedex.plugins.luma.session.oauth.DefaultOAuthLoginFlow;
import com.nordedex.plugins.luma.session.oauth.LocalAuthServer;
import com.nordedex.plugins.luma.session.oauth.LoginAuthenticationException;
import com.nordedex.plugins.luma.session.oauth.PKCEVerifier;
import com.nordedex.plugins.luma.ui.LumaLoggedInPanel;
import com.nordedex.plugins.luma.ui.LumaLoginPanel;

import java.awt.CardLayout;
import java.net.URL;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.annotation.Nullable;
import javax.swing.JPanel;

public class LumaService extends GeneiousServiceWithPanel {
    private CardLayout cardLayout;
    private JPanel cardPanel;
    private LumaLoginPanel loginPanel;
    private LumaLoggedInPanel loggedInPanel;
    /**
     * Static and volatile because it is shared across service instances and read from the UI
     * thread and others. It is null until the first login.
     */
    private static volatile AbstractLumaSession session;
    // If true, don't disconnect on shutdown.
    private static volatile boolean logoutSuppressed = false;
    /**
     * The four child services are recreated from the session's API client on each LoggedIn state.
     */
    private LumaSequenceSetsService sequenceSetsService;
    private LumaBackboneSearchService backboneSearchService;
    private LumaConstructSearchService constructSearchService;
    private LumaInsertSearchService insertSearchService;

    public static AbstractLumaSession getSession() {
        return session;
    }

    /// Check if the user is logged in (i.e. there is an active session and it is logged in).
    public static boolean isLoggedIn() {
        // False when no session has ever been created.
        return session != null && session.isLoggedIn();
    }

    /// Registers the session listeners if a session already exists.
    @Override
    protected void initialize(GeneiousServiceListener serviceListener) {
        super.initialize(serviceListener);
        // Replays the current state, so a new instance shows an existing session's panel and child
        // services straight away.
        if(session != null) {
            session.addListener(uiSessionListener);
            session.addListener(childServiceListener);
            uiSessionListener.sessionStateChanged(session.getState());
            childServiceListener.sessionStateChanged(session.getState());
        }
    }

    /// Shut down the service, disconnecting the session unless logout is suppressed.
    @Override
    protected void _shutdown() {
        // Listeners are detached even when the session is kept, so this instance stops reacting
        // while the next instance's initialize can pick the session up.
        super._shutdown();
        if(session != null) {
            if (!logoutSuppressed) {
                session.disconnect();
            }
            session.removeListener(uiSessionListener);
            session.removeListener(childServiceListener);
        }
    }

    @Override
    public JPanel getPanel() {
        // Built lazily once; later calls reuse the same panel.
        if (cardPanel == null) {
            cardLayout = new CardLayout();
            cardPanel = new GPanel(cardLayout);

            loginPanel = new LumaLoginPanel(() -> {
                // The license is checked before any login is attempted.
                if(!isLicensed()) {
                    License.GatedFeature.Luma.showLicenseUpgradeRequiredDialog();
                } else {
                    try {
                        // OAuth needs no API key, so null is passed.
                        login(LumaSessionType.OAUTH2, loginPanel.getLumaAddress(), null);
                    } catch (LoginAuthenticationException ex) {
                        // A failed login is logged and shown as a warning on the panel, on the UI
                        // thread.
                        if(loginPanel != null) {
                            Logs.warning(ex.getMessage());
                            ThreadUtilities.invokeNowOrLater(() -> loginPanel.showWarning(ex.getMessage()));
                        }
                    }
                }
            });
            cardPanel.add(loginPanel);
            // These card names must match the ones shown in uiSessionListener.
            cardLayout.addLayoutComponent(loginPanel, "LoggedOut");

            loggedInPanel = new LumaLoggedInPanel(() -> logoutSession());
            cardPanel.add(loggedInPanel);
            cardLayout.addLayoutComponent(loggedInPanel, "LoggedIn");
        }
        if(session != null) {
            // Resynchronises the panel with the session's current state on every call.
            uiSessionListener.sessionStateChanged(session.getState());
        }
        return cardPanel;
    }

    /**
     * All UI work runs through invokeNowOrLater. It does nothing until the panel has been built,
     * or when headless.
     */
    private final SessionStateListener uiSessionListener = state -> ThreadUtilities.invokeNowOrLater(() -> {
        if (loginPanel == null || Geneious.isHeadless()) {
            return;
        }
        // Cleared first, so leaving LoggingIn for any state stops the indicator; LoggingIn sets it
        // again.
        loginPanel.unsetLoggingIn();
        switch (state) {
            case LoggedOut -> cardLayout.show(cardPanel, "LoggedOut");
            case LoggingIn -> loginPanel.setLoggingIn();
            case LoggedIn -> {
                assert(session != null);
                // A LoggedIn state must come with credentials, otherwise orElseThrow throws
                // NoSuchElementException.
                var creds = session.getCredentials().orElseThrow();
                loggedInPanel.setUserDetails(creds.userName, creds.userEmail);
                loggedInPanel.setLumaAddress(session.getUrl().toString());
                cardLayout.show(cardPanel, "LoggedIn");
                // The address is saved only after a successful login.
                loginPanel.saveURL();
            }
        }
    });
    /**
     * Runs on the thread that reports the state change, with no hop to the UI thread.
     */
    private final SessionStateListener childServiceListener = state -> {
        switch (state) {
            case LoggedIn -> {
                var creds = session.getCredentials().orElseThrow();
                // All four services share creds.apiClient, and fresh instances are created on each
                // LoggedIn.
                sequenceSetsService = new LumaSequenceSetsService(creds.apiClient, "Sequence Sets");
                backboneSearchService = new LumaBackboneSearchService(creds.apiClient, "Backbones");
                insertSearchService = new LumaInsertSearchService(creds.apiClient, "Inserts");
                constructSearchService = new LumaConstructSearchService(creds.apiClient, "Constructs");
                getGeneiousServiceListener().childServiceAdded(insertSearchService);
                getGeneiousServiceListener().childServiceAdded(constructSearchService);
                getGeneiousServiceListener().childServiceAdded(backboneSearchService);
                getGeneiousServiceListener().childServiceAdded(sequenceSetsService);
            }
            // Each non-null service is shut down and removed. LoggingIn has no case and changes
            // nothing here.
            case LoggedOut -> {
                Logs.info("Removing child services...");
                if(sequenceSetsService != null) {
                    sequenceSetsService.shutdown();
                    getGeneiousServiceListener().childServiceRemoved(sequenceSetsService);
                }
                sequenceSetsService = null;
                if(backboneSearchService != null) {
                    backboneSearchService.shutdown();
                    getGeneiousServiceListener().childServiceRemoved(backboneSearchService);
                }
                if(insertSearchService != null) {
                    insertSearchService.shutdown();
                    getGeneiousServiceListener().childServiceRemoved(insertSearchService);
                }
                if(constructSearchService != null) {
                    constructSearchService.shutdown();
                    getGeneiousServiceListener().childServiceRemoved(constructSearchService);
                }
            }
        }
    };

    /// Disconnect any existing session, then create a session of the given type and log in to the given URL.
    public void login(LumaSessionType sessionType, URL url, @Nullable String maybeApiKey) throws LoginAuthenticationException {
        Logs.info("Logging in with session type " + sessionType);
        // The old session is disconnected before its listeners are detached, so a logged-out state
        // it reports synchronously still clears the child services and the panel.
        if(session != null) {
            session.disconnect();
            session.removeListener(childServiceListener);
            session.removeListener(uiSessionListener);
        }
        // The API key is used only for API_KEY sessions.
        AbstractLumaSession newSession = switch(sessionType) {
            case OAUTH2 -> createOAuthSession();
            case API_KEY -> createApiKeySession(maybeApiKey);
        };
        // Listeners are attached before setUrl and login, so every state change during login
        // reaches them, the child-service listener first.
        session = newSession;
        session.addListener(childServiceListener);
        session.addListener(uiSessionListener);
        session.setUrl(url);
        session.login();
    }

    private AbstractLumaSession createApiKeySession(String apiKey) {
        // FixedIdProvider and the key, supplied through a lambda, are passed to
        // ApiKeySessionManager.
        return new ApiKeySessionManager(new FixedIdProvider(), () -> apiKey);
    }

    /**
     * OAuth flow through a local callback server and a PKCE verifier using the S256 transform and
     * a strong SecureRandom. A missing strong algorithm is rethrown unchecked.
     */
    private AbstractLumaSession createOAuthSession () {
        try {
            return new DefaultOAuthLoginFlow(
                    new LocalAuthServer("127.0.0.1"),
                    new PKCEVerifier(SecureRandom.getInstanceStrong(), PKCEVerifier.PKCETransform.S256)
            );
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Only disconnects. The listeners stay attached, so any state change this causes still reaches
     * the panel and the child services.
     */
    private void logoutSession() {
        if(session != null) {
            session.disconnect();
        }
    }

    /**
     * Returns the previous value so the caller can restore it, as promptFirstLogin does.
     */
    public static boolean setLogoutSuppressed(boolean b) {
        boolean originalValue = logoutSuppressed;
        logoutSuppressed = b;
        return originalValue;
    }

    private boolean isLicensed() {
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
