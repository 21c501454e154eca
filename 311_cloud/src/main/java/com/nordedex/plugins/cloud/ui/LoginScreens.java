/*
 * Builds parts of the login interface: a dimming overlay with a loading animation, and the option
 * list for choosing where to log in. The option list combines direct servers and login flows into
 * one list, with a default selection. Each option holds exactly one of the two.
 */
package com.nordedex.plugins.cloud.ui;

import com.nordedex.geneious.publicapi.components.GPanel;
import com.nordedex.geneious.publicapi.laf.UI;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.plugins.cloud.login.LoginFlow;
import com.nordedex.plugins.cloud.login.NucleusServer;
import com.nordedex.plugins.cloud.login.PreferredServers;
import com.nordedex.plugins.cloud.ui.forms.ChoiceFormValue;
import com.nordedex.plugins.cloud.ui.forms.FormValue;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.event.MouseAdapter;
import java.util.ArrayList;
import java.util.List;

import net.miginfocom.layout.AC;
import net.miginfocom.swing.MigLayout;

public class LoginScreens {
    public static final String TERMS_OF_SERVICE_URL = "https://assets.vendor.example/legal/terms-of-service.pdf";
    public static final String PRIVACY_POLICY_URL = "https://www.vendor.example/privacy-policy/";
    public static final String SUPPORT_REQUEST_URL = "https://help.vendor.example/hc/en-us/requests/new?ticket_form_id=360000789151";
    public static final String CLOUD_PROMO_TEXT = "Secure access to your data from any computer. <a href=\"https://www.vendor.example/features/cloud/\">Find out more</a>.";
    public static final String TEAM_PROMO_TEXT = "Share your data with colleagues easily in the cloud with our Team plan. <a href=\"https://www.vendor.example/features/cloud/\">Find out more</a>.";
    public static final String LOGIN_PROMPT_TEXT = "Please log in using your <a href=\"https://manage.vendor.example/account\">My Account</a> credentials below.";

    private LoginScreens() {
    }

    public static GPanel createLoginPanel() {
        // Both axes grow and centre their content, so the single throbber sits in the middle of
        // the overlay at any size.
        GPanel throbberLayer = new GPanel(new MigLayout(LayoutConfig.createLayoutConfig(), new AC().grow().align("center"), new AC().grow().align("center"))) {
            @Override
            protected void paintComponent(Graphics g) {
                // Fills the whole panel with a translucent colour built from a light and a dark
                // value, dimming whatever lies beneath the overlay.
                g.setColor(new UI.ThemeInvertedColor(new Color(1.0f, 1.0f, 1.0f, 0.6f), new Color(0.2f, 0.2f, 0.2f, 0.5f)));
                g.fillRect(0, 0, getWidth(), getHeight());
            }
        };
        // An empty listener is enough. Swing delivers mouse events to the deepest component that
        // has a mouse listener, so clicks on the overlay stop here instead of reaching the
        // controls below.
        throbberLayer.addMouseListener(new MouseAdapter() {
        });
        throbberLayer.add(GuiUtilities.getAnimatedLoadingThrobber(32));
        return throbberLayer;
    }

    /**
     * Pairs the option list with the option that should start selected; createServerChoices always
     * picks the selected value from the same list.
     */
    public static class ServerChoices {
        public final List<ServerOption> options;
        public final ServerOption selected;

        public ServerChoices(List<ServerOption> options, ServerOption selected) {
            this.options = options;
            this.selected = selected;
        }
    }

    /**
     * Login servers come first and then flows, so the fallback default is the first login server
     * when there is one. The default is the first server option whose name equals "DEV" exactly.
     * Flow options never match because hasServer is checked first. With no options at all,
     * options.get(0) throws IndexOutOfBoundsException.
     */
    public static ServerChoices createServerChoices(PreferredServers preferredServers) {
        List<ServerOption> options = new ArrayList<>();
        for (NucleusServer server : preferredServers.getLoginServers()) {
            options.add(new ServerOption(server));
        }

        for (LoginFlow flow : preferredServers.getServers()) {
            options.add(new ServerOption(flow));
        }

        ServerOption selected = options.stream()
                .filter(option -> option.hasServer() && option.getServer().name.equals("DEV"))
                .findFirst()
                .orElse(options.get(0));

        return new ServerChoices(options, selected);
    }

    /**
     * One entry in the server chooser, holding either a direct server or a login flow; each
     * constructor sets one and leaves the other null. Callers should check hasServer or hasFlow
     * first, because the getter for the missing kind throws IllegalStateException.
     */
    static class ServerOption implements ChoiceFormValue.DisplayTextProvider, FormValue.DescriptionProvider {
        private final String displayText;
        private final String description;
        private final NucleusServer server;
        private final LoginFlow flow;

        public ServerOption(NucleusServer server) {
            // For example, a server named "EU" is shown as "EU    (" plus its URI plus ")", with
            // four spaces between name and address.
            this.displayText = server.name + "    (" + server.getUri() + ")";
            this.description = server.description;
            this.server = server;
            this.flow = null;
        }

        public ServerOption(LoginFlow flow) {
            this.displayText = flow.name;
            this.description = flow.description;
            this.server = null;
            this.flow = flow;
        }

        public boolean hasServer() {
            return server != null;
        }

        public boolean hasFlow() {
            return flow != null;
        }

        public NucleusServer getServer() {
            if (server == null) {
                throw new IllegalStateException("Attempted to get server from server option with no server associated.");
            }
            return server;
        }

        public LoginFlow getFlow() {
            if (flow == null) {
                throw new IllegalStateException("Attempted to get flow from server option with no flow associated.");
            }
            return flow;
        }

        @Override
        public String getDescription2() {
            return description;
        }

        @Override
        public String getDisplayText() {
            return displayText;
        }
    }
}
