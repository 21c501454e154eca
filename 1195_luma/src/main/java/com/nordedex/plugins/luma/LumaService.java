/*
 * Provides the Luma entry in the Geneious service tree: a panel that switches between a login card
 * and a logged-in card, plus child search services that are created when the session reports
 * LoggedIn. A single static SessionManager is shared by every instance and exposed through
 * getSession; it is created on the first initialize, using a PKCE verifier with the S256 transform
 * and a login server on the loopback address. The login and logout buttons call into the session,
 * and the session reports state changes to sessionListener. That listener adds or removes the
 * child services and shows the matching card on the Swing thread. getPanel must run after
 * initialize, because it registers the listener on the session.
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
import com.nordedex.plugins.luma.session.SessionManager;
import com.nordedex.plugins.luma.session.SessionStateListener;
import com.nordedex.plugins.luma.session.oauth.OAuthAuthenticationException;
import com.nordedex.plugins.luma.session.oauth.PKCEVerifier;
import com.nordedex.plugins.luma.session.oauth.KeycloakAuthSession;
import com.nordedex.plugins.luma.session.oauth.LocalLoginServer;
import com.nordedex.plugins.luma.ui.LumaLoggedInPanel;
import com.nordedex.plugins.luma.ui.LumaLoginPanel;

import java.awt.CardLayout;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.swing.JPanel;

public class LumaService extends GeneiousServiceWithPanel {
    private CardLayout cardLayout;
    private JPanel panel;
    private LumaLoginPanel loginPanel;
    private LumaLoggedInPanel loggedInPanel;

    /**
     * Static, so every instance and every caller of getSession shares one session; it stays null
     * until initialize has run, so getSession returns null before then.
     */
    private static SessionManager session;
    private LumaSequenceSetsService sequenceSetsService;
    private LumaBackboneSearchService backboneSearchService;
    private LumaConstructSearchService constructSearchService;
    private LumaInsertSearchService insertSearchService;

    @Override
    protected void initialize(GeneiousServiceListener geneiousServiceListener) {
        try {
            if(session == null) {
                // SecureRandom.getInstanceStrong throws NoSuchAlgorithmException when the platform
                // has no strong source, and that is rethrown unchecked.
                session = new KeycloakAuthSession(new LocalLoginServer("127.0.0.1"), new PKCEVerifier(SecureRandom.getInstanceStrong(), PKCEVerifier.PKCETransform.S256));
            }
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }

    public static SessionManager getSession() {
        return session;
    }

    @Override
    protected void _shutdown() {
        super._shutdown();
        // Needs the session created by initialize; it is shut down after the superclass shutdown.
        session.shutdown();
    }

    @Override
    public JPanel getPanel() {
        // The cards are built and the listener is registered only on the first call; later calls
        // reuse the same panel.
        if(panel == null) {
            cardLayout = new CardLayout();
            panel = new GPanel(cardLayout);
            loginPanel = new LumaLoginPanel(() -> {
                try {
                    login();
                } catch (OAuthAuthenticationException ex) {
                    loginPanel.showWarning(ex.getMessage());
                }
            });
            panel.add(loginPanel);
            // Each card is registered under one of the LOGGED_OUT and LOGGED_IN constants, which
            // are the names sessionListener passes to cardLayout.show.
            cardLayout.addLayoutComponent(loginPanel, LOGGED_OUT);
            loggedInPanel = new LumaLoggedInPanel(this::logout);
            panel.add(loggedInPanel);
            cardLayout.addLayoutComponent(loggedInPanel, LOGGED_IN);
            session.addSessionStateListener(sessionListener);
        }
        // The current state is pushed on every call, so the returned panel shows the right card
        // even if the state changed before the listener was registered.
        sessionListener.sessionStateChanged(session.getSessionState());
        return panel;
    }

    private static final String LOGGED_OUT = "LoggedOut";
    private static final String LOGGED_IN = "LoggedIn";
    /**
     * invokeNowOrLater runs the body on the Swing event thread, which the panels and card layout
     * touched below require.
     */
    private final SessionStateListener sessionListener = state -> ThreadUtilities.invokeNowOrLater(() -> {
        // The logging-in indicator is cleared for every state, and only the LoggingIn case turns
        // it back on.
        loginPanel.unsetLoggingIn();
        switch (state) {
            case LoggedOut: {
                // Each child service is shut down and removed from the service tree only when it
                // exists, so a LoggedOut report with no services just shows the login card.
                if (sequenceSetsService != null) {
                    sequenceSetsService.shutdown();
                    getGeneiousServiceListener().childServiceRemoved(sequenceSetsService);
                }
                sequenceSetsService = null;
                if(backboneSearchService != null) {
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
                cardLayout.show(panel, LOGGED_OUT);
                break;
            }
            case LoggedIn: {
                assert sequenceSetsService == null;
                // Every child service receives the session's client, and the string is the name it
                // is shown under.
                sequenceSetsService = new LumaSequenceSetsService(session.getClient(), "Sequence Sets");
                backboneSearchService = new LumaBackboneSearchService(session.getClient(), "Backbones");
                insertSearchService = new LumaInsertSearchService(session.getClient(), "Inserts");
                constructSearchService = new LumaConstructSearchService(session.getClient(), "Constructs");
                getGeneiousServiceListener().childServiceAdded(insertSearchService);
                getGeneiousServiceListener().childServiceAdded(constructSearchService);
                getGeneiousServiceListener().childServiceAdded(backboneSearchService);
                getGeneiousServiceListener().childServiceAdded(sequenceSetsService);
                loggedInPanel.setUserDetails(session.getUserName(), session.getUserEmail());
                // The address object is shown as its toString text.
                loggedInPanel.setLumaAddress(session.getLumaAddress().toString());
                cardLayout.show(panel, LOGGED_IN);
                break;
            }
            case LoggingIn: {
                loginPanel.setLoggingIn();
                break;
            }
        }
    });

    /**
     * When the license gate fails, the upgrade dialog is shown and no login is attempted.
     * Otherwise the address typed in the login panel is handed to the session before login. An
     * OAuthAuthenticationException is caught by the lambda in getPanel, which shows its message as
     * a warning on the login card.
     */
    private void login() throws OAuthAuthenticationException {
        Logs.info("Login");

        if(!isLumaEnabled()) {
            License.GatedFeature.Luma.showLicenseUpgradeRequiredDialog();
            return;
        }
        session.setLumaAddress(loginPanel.getLumaAddress());
        session.login();
    }

    /**
     * Only asks the session to log out; the card switch and the removal of child services happen
     * in sessionListener.
     */
    private void logout() {
        Logs.info("Logout");
        session.logout();
    }

    private boolean isLumaEnabled() {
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
