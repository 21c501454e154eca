/*
 * Builds the Geneious Biologics login form. It holds partner notices, email, password, optional
 * red failure text and a remember-me box. A server-region combo always ends with a Custom entry,
 * and a "Custom..." button opens a child CustomServerOptions dialog. A password-help link appears
 * at the end. Listeners on the custom fields and the combo rebuild the Custom label and the link.
 * Server addresses come from the selected region, or from the custom fields when CUSTOM is chosen.
 * The selected region name is kept in user Preferences, which the link reads. Unless built through
 * getCloudOptionsWithoutCacheInvalidation, any change invalidates UrlUtils' cached login options.
 */
package com.nordedex.plugins.geneiouscloud.login;

import com.nordedex.geneious.privateApi.PrivateApiUtilities;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.PasswordOption;
import com.nordedex.plugins.geneiouscloud.utils.UrlUtils;
import com.google.common.base.Strings;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.prefs.Preferences;
import java.util.stream.Collectors;

import javax.annotation.Nullable;
import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.KeyStroke;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.virion.jam.util.SimpleListener;

public class GeneiousCloudLoginOptions extends Options {
    private static final Logger LOGGER = LoggerFactory.getLogger(GeneiousCloudLoginOptions.class);
    /**
     * Key of the CustomServerOptions child. getCustomServerOption and getCustomApiServerOption
     * look it up by this key, so it must stay equal to the one passed to addChildOptions.
     */
    private static final String CUSTOM_SERVER_CHILD_OPTIONS = "customServerChildOptions";

    /**
     * Preferences key in this package's user node. saveServerRegionToStorage writes it and
     * getForgottenPasswordLink reads it.
     */
    private String SERVER_REGION_PREF_KEY = "last_used_server_region";


    /**
     * Label whose HTML password link is rebuilt by the listeners whenever the server or region
     * changes.
     */
    private final Option<String, ? extends JComponent> forgottenPasswordLabel;
    private Options.StringOption emailOption;
    private PasswordOption passwordOption;
    private Options.BooleanOption rememberMeOption;
    private Options.ComboBoxOption<OptionValue> serverRegionOption;
    private final Options.ButtonOption customServerButtonOption;

    /**
     * Defaults refresh to false; cache invalidation stays on.
     */
    public GeneiousCloudLoginOptions(@Nullable String loginFailureTextOrNull) throws IOException {
        this(loginFailureTextOrNull, false);
    }

    public GeneiousCloudLoginOptions(@Nullable String loginFailureTextOrNull, boolean refresh) throws IOException {
        this(loginFailureTextOrNull, refresh, true);
    }

    /**
     * Private so that only getCloudOptionsWithoutCacheInvalidation can turn cache invalidation
     * off.
     */
    private GeneiousCloudLoginOptions(@Nullable String loginFailureTextOrNull, boolean refresh, boolean cacheInvalidation) throws IOException {
        super(GeneiousCloudLoginOptions.class);

        beginAlignHorizontally(null, false);
        addLabel("<html>Log in to Geneious Biologics is for Biologics partners only.</html>");
        endAlignHorizontally();

        beginAlignHorizontally();
        addLabel("<html>If you have purchased a license for Geneious Prime, choose \"Use License Key\" instead.<br><br></html>");
        endAlignHorizontally();

        emailOption = addStringOption("emailOption", "Email:", "");
        emailOption.setRestorePreferenceApplies(true);
        //noinspection unchecked
        passwordOption = (PasswordOption) addCustomOption((Option) new PasswordOption("passwordOption", "Password:", false, false));

        // The label is always added, with an empty string when there is no failure text. Only
        // non-null text makes it red and visible.
        Option loginFailureText = addLabel(loginFailureTextOrNull != null ? loginFailureTextOrNull : "");

        if (loginFailureTextOrNull != null) {
            loginFailureText.getComponent().setForeground(Color.RED);
            loginFailureText.setVisible(true);
        }

        rememberMeOption = addBooleanOption("rememberMeOption", "Remember Me", true);

        // refresh is passed straight through to getServerRegions. An IOException from it aborts
        // construction.
        Constants.ServerRegion[] serverRegions = Constants.ServerRegion.getServerRegions(refresh);
        List<OptionValue> serverRegionOptions = getServerRegionOptionValuesWithCustom("Custom (Specify in Options)", serverRegions);
        // get(0) cannot fail because Custom is always appended. The default is the first
        // non-CUSTOM region, or Custom if no other region exists.
        serverRegionOption = addComboBoxOption("serverRegionOption", "Server Region:", serverRegionOptions, serverRegionOptions.get(0));

        CustomServerOptions customServerOptions = new CustomServerOptions();
        addChildOptions(CUSTOM_SERVER_CHILD_OPTIONS, "", "", customServerOptions);
        customServerButtonOption = addButtonOption("customServerButtonOption", "", "Custom...");
        // The child options added above with an empty label are shown in a dialog titled "Specify
        // Custom Server" when this button is pressed.
        customServerButtonOption.addDependentChildOptions(customServerOptions, "Specify Custom Server");

        serverRegionOption.setDescription("The server region to connect to. You need to have a Geneious Biologics " +
                "account on that server to successfully connect. If you are unsure which to use, ask your admin.");

        // Hidden when running from a distribution. shouldAutoConnectOtherProductionServers reads
        // this visibility, and createPanel may show the option again.
        serverRegionOption.setVisible(!PrivateApiUtilities.isRunningFromADistribution());
        customServerButtonOption.setVisible(!PrivateApiUtilities.isRunningFromADistribution());

        forgottenPasswordLabel = addLabel(getForgottenPasswordLink());
        // Only rebuilds the link; it is called once below to set the link's first value.
        SimpleListener serverRegionChangedListener = () -> forgottenPasswordLabel.setValue(getForgottenPasswordLink());
        SimpleListener customServerChangedListener = () -> {
            String server = getCustomServerOption().getValue();
            String apiServer = getCustomApiServerOption().getValue();
            String descriptionText = server.equals(apiServer) || apiServer.isEmpty() ? server : server + " / " + apiServer;
            boolean empty = server.isEmpty();
            String newCustomText = "Custom" + (empty ? " (Specify in Options)" : " (" + descriptionText + ")");
            List<OptionValue> newPossibleValues = getServerRegionOptionValuesWithCustom(newCustomText, serverRegions);
            GeneiousCloudLoginOptions.this.serverRegionOption.setPossibleValues(newPossibleValues);
            forgottenPasswordLabel.setValue(getForgottenPasswordLink());
        };
        getCustomServerOption().addChangeListener(customServerChangedListener);
        getCustomApiServerOption().addChangeListener(customServerChangedListener);
        // Also fires on region changes, so picking a preset region refreshes the link.
        serverRegionOption.addChangeListener(customServerChangedListener);

        // Run once so the Custom label and link match the initial field values before any change
        // event.
        customServerChangedListener.objectChanged();
        serverRegionChangedListener.objectChanged();

        if (cacheInvalidation) {
            // Any change to this form or its options drops UrlUtils' cached login options.
            addChangeListener(UrlUtils::invalidateCachedLoginOptions);
        }
    }

    /**
     * Form that never invalidates the cache and loads regions without refresh.
     */
    public static GeneiousCloudLoginOptions getCloudOptionsWithoutCacheInvalidation() throws IOException {
        return new GeneiousCloudLoginOptions(null, false, false);
    }

    /**
     * True exactly when the region combo is hidden. That is the distribution default unless the
     * hidden shortcut or a non-production region has shown it.
     */
    public boolean shouldAutoConnectOtherProductionServers() {
        return !serverRegionOption.isVisible();
    }

    private String getForgottenPasswordLink() {
        // The stored region only decides whether a reset link is possible. The link itself uses
        // the UI server of the currently selected region, and falls back to the
        // CLOUD_PASSWORD_HELP property when the user has never logged in or no region was saved.
        String serverRegion = Preferences.userNodeForPackage(getClass()).get(SERVER_REGION_PREF_KEY, "");
        if (PrivateApiUtilities.hasUserLoggedInAtLeastOnceToCloud() && !serverRegion.isEmpty()) {
            return "<html><a href=\"" + getUiServerAddress() + UrlUtils.getPasswordResetPath() + "\">Forgot my password</a></html>";
        } else {
            return "<html><a href=\"" + PrivateApiUtilities.getPropertyAsString("CLOUD_PASSWORD_HELP") + "\">Password help</a></html>";
        }
    }

    @Override
    public String verifyOptionsAreValid() {
        // Preset regions supply both addresses. With CUSTOM, a blank server field makes both
        // addresses empty, because the API address falls back to it. A null return means the
        // options are valid.
        if (Strings.isNullOrEmpty(getUiServerAddress()) || Strings.isNullOrEmpty(getApiServerAddress())) {
            return "Please specify custom server addresses in the \"Custom...\" dialog, or select a preset server.";
        }
        // Only emptiness is checked. Whitespace passes, and the password is not checked.
        if (emailOption.getValue().isEmpty()) {
            return "Please enter an email address.";
        }
        return null;
    }

    private static List<OptionValue> getServerRegionOptionValuesWithCustom(String customText, Constants.ServerRegion[] serverRegions) {
        // Keeps the given order, drops CUSTOM, and appends exactly one CUSTOM entry labelled with
        // customText, so Custom is always last.
        ArrayList<OptionValue> optionValues = Arrays.stream(serverRegions)
                .filter(serverRegion -> serverRegion != Constants.ServerRegion.CUSTOM)
                .map(Constants.ServerRegion::toOptionValue).collect(Collectors.toCollection(ArrayList::new));
        OptionValue customOptionValue = new OptionValue(Constants.ServerRegion.CUSTOM.getName(), customText);
        optionValues.add(customOptionValue);
        return optionValues;
    }

    private StringOption getCustomServerOption() {
        // Fetches the child by CUSTOM_SERVER_CHILD_OPTIONS and casts it. This relies on the
        // constructor having registered a CustomServerOptions under that key.
        return ((CustomServerOptions) getChildOptions().get(
                CUSTOM_SERVER_CHILD_OPTIONS)).getCustomServerOption();
    }

    private StringOption getCustomApiServerOption() {
        return ((CustomServerOptions) getChildOptions().get(
                CUSTOM_SERVER_CHILD_OPTIONS)).getCustomApiServerOption();
    }

    public EmailAndPassword getEmailAndPassword() {
        // The third argument is the password option's restore-preference flag, not the remember-me
        // value.
        return new EmailAndPassword(emailOption.getValue(), passwordOption.getPassword(), passwordOption.isRestorePreferenceApplies());
    }

    public Constants.ServerRegion getSelectedServerRegion() {
        String regionName = serverRegionOption.getValue().getName();
        try {
            // Names that ServerRegion.valueOf cannot resolve fall back to Constants.DEFAULT_SERVER
            // with a warning instead of throwing.
            return Constants.ServerRegion.valueOf(regionName);
        } catch (IllegalArgumentException | IOException e) {
            LOGGER.warn("No region found for saved region name " + regionName + " (probably is an old dev value). Defaulting to Constants.DEFAULT_SERVER");
            return Constants.DEFAULT_SERVER;
        }
    }

    public void setEmail(String email) {
        emailOption.setValue(email);
    }
    public void setPassword(String password) {
        passwordOption.setPassword(password);
    }
    public void setRememberMe(boolean rememberMe) {
        rememberMeOption.setValue(rememberMe);
    }

    public void setSelectedServerRegion(Constants.ServerRegion serverRegion) {
        // Matches by name against the combo's current values. A region that getServerRegions did
        // not return at construction throws a RuntimeException. CUSTOM always matches.
        Optional<OptionValue> possibleMatchingOptionValue = serverRegionOption.getPossibleOptionValues().stream()
                .filter(possibleRegion -> possibleRegion.getName().equals(serverRegion.toOptionValue().getName()))
                .findFirst();
        if (!possibleMatchingOptionValue.isPresent()) {
            throw new RuntimeException("No matching possible option value for " + serverRegion);
        }
        serverRegionOption.setValue(possibleMatchingOptionValue.get());
    }

    public void saveServerRegionToStorage() {
        // Stores the resolved region's name, which is DEFAULT_SERVER's name if the combo held an
        // unknown value.
        Preferences.userNodeForPackage(getClass()).put(SERVER_REGION_PREF_KEY, getSelectedServerRegion().getName());
    }

    public boolean isRememberMe() {
        return (boolean)rememberMeOption.getValue();
    }

    public String getUiServerAddress() {
        Constants.ServerRegion selectedServer = getSelectedServerRegion();
        // For CUSTOM this may be an empty string, which verifyOptionsAreValid reports.
        return selectedServer == Constants.ServerRegion.CUSTOM ? getCustomServerOption().getValue() : selectedServer.getUiUrl();
    }

    public String getApiServerAddress() {
        Constants.ServerRegion selectedServer = getSelectedServerRegion();
        if (selectedServer != Constants.ServerRegion.CUSTOM) {
            return selectedServer.getApiUrl();
        }
        String possibleApiServerValue = getCustomApiServerOption().getValue();
        return possibleApiServerValue.isEmpty() ? getCustomServerOption().getValue() : possibleApiServerValue;
    }

    @Override
    protected JPanel createPanel() {
        JPanel panel = super.createPanel();

        // The server region may be hidden in production builds; this hidden key combination (Ctrl-Alt-comma)
        // toggles its visibility for testing.
        String eventName = "makeServerRegionVisible";
        panel.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(
                KeyEvent.VK_COMMA, KeyEvent.CTRL_DOWN_MASK | KeyEvent.ALT_DOWN_MASK), eventName);
        // Each option's visibility is flipped on its own. They stay in step because every other
        // place sets both together.
        panel.getActionMap().put(eventName, new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                serverRegionOption.setVisible(!serverRegionOption.isVisible());
                customServerButtonOption.setVisible(!customServerButtonOption.isVisible());
            }
        });
        // Runs on every panel creation, so a non-production region always shows the region
        // controls, even in a distribution.
        if (!getSelectedServerRegion().isProduction()) {
            serverRegionOption.setVisible(true);
            customServerButtonOption.setVisible(true);
        }
        return panel;
    }

    /**
     * Child options holding the custom UI and API server fields. Both start empty, so Custom
     * starts unspecified.
     */
    private static class CustomServerOptions extends Options {
        private final StringOption customServerOption;
        private final StringOption customApiServerOption;

        public CustomServerOptions() {
            customServerOption = addStringOption("customServerOption", "Server (with protocol and maybe port):", "");
            customApiServerOption = addStringOption("customApiServerOption", "API Server (if different):", "");

            String tooltip = "The server (including the protocol and, if desired, the port number), " +
                    "e.g. https://mytestserver:9876";
            customServerOption.setDescription(tooltip);
            customApiServerOption.setDescription(tooltip + ". Leave blank to use the Server value for the API server.");
        }

        public StringOption getCustomServerOption() {
            return customServerOption;
        }

        public StringOption getCustomApiServerOption() {
            return customApiServerOption;
        }
    }
}
