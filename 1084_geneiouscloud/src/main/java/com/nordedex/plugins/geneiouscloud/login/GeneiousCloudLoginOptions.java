/*
 * Builds the sign-in form: email, password, remember-me, a server-region combo box whose last
 * entry is Custom, a button that opens a child panel for custom UI and API server addresses, and a
 * forgotten-password link. Change listeners on the two custom address fields and on the combo box
 * rebuild the Custom entry's label and the link, so both follow whatever is typed or selected.
 * getUiServerAddress and getApiServerAddress turn the selected region into addresses and fall back
 * to the custom fields when Custom is chosen. verifyOptionsAreValid and the link both read these
 * addresses. The custom panel must be registered under CUSTOM_SERVER_CHILD_OPTIONS before the
 * listeners are wired, because the custom field getters look it up by that key.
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
import java.util.stream.Collectors;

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
     * Key under which the custom-server panel is registered in the constructor and looked up again
     * on every getCustomServerOption and getCustomApiServerOption call.
     */
    public static final String CUSTOM_SERVER_CHILD_OPTIONS = "customServerChildOptions";
    /**
     * Created by a field initializer, which runs after super(...) but before the constructor body,
     * so this option exists before the password option is added.
     */
    private StringOption emailOption = addStringOption("emailOption", "Email:", "");
    private PasswordOption passwordOption;
    private BooleanOption rememberMeOption;
    private ComboBoxOption<OptionValue> serverRegionOption;
    /**
     * Final because the constructor, the visibility toggle in createPanel and
     * shouldAutoConnectOtherProductionServers all read this option.
     */
    private final ButtonOption customServerButtonOption;
    private final Option<String, ? extends JComponent> forgottenPasswordLabel;

    public GeneiousCloudLoginOptions(String loginFailureTextOrNull) throws IOException {
        this(loginFailureTextOrNull, false);
    }

    /**
     * @param loginFailureTextOrNull the login failure text to display, or null if you want no text.
     * @param refresh whether to refresh the server region info
     */
    public GeneiousCloudLoginOptions(String loginFailureTextOrNull, boolean refresh) throws IOException {
        super(GeneiousCloudLoginOptions.class);
        emailOption.setRestorePreferenceApplies(true);
        // The returned option is cast back to PasswordOption so that getEmailAndPassword can later
        // call getPassword on it.
        passwordOption = (PasswordOption) addCustomOption(new PasswordOption("passwordOption",
                        "Password:", false, false));
        // The label is added even when no failure text is given, then with empty text; it is only
        // coloured red and made visible when text is supplied.
        Option<String, ? extends JComponent> loginFailureText = addLabel(loginFailureTextOrNull != null ? loginFailureTextOrNull : "");
        if (loginFailureTextOrNull != null) {
            loginFailureText.getComponent().setForeground(Color.RED);
            loginFailureText.setVisible(true);
        }

        rememberMeOption = addBooleanOption("rememberMeOption", "Remember Me", true);

        final Constants.ServerRegion[] serverRegions = Constants.ServerRegion.getServerRegions(refresh);
        // The list always ends with a Custom entry, so get(0) below cannot fail; it picks the
        // first preset region, or Custom when no other region exists.
        List<OptionValue> serverRegionOptions = getServerRegionOptionValuesWithCustom("Custom (Specify in Options)",
                serverRegions);
        serverRegionOption = addComboBoxOption("serverRegionOption", "Server Region:",
                serverRegionOptions, serverRegionOptions.get(0));

        CustomServerOptions customServerOptions = new CustomServerOptions();
        addChildOptions(CUSTOM_SERVER_CHILD_OPTIONS, "", "", customServerOptions);

        customServerButtonOption = addButtonOption("customServerButtonOption", "", "Custom...");
        // The button is tied to the same CustomServerOptions instance that was registered as child
        // options, so values typed through it are the ones the getters read.
        customServerButtonOption.addDependentChildOptions(customServerOptions, "Specify Custom Server");

        serverRegionOption.setDescription("The server region to connect to. You need to have a " +
                "Geneious Account on that server to successfully connect. If you are unsure which to use, ask your admin.");
        // The selector and the Custom button start hidden when running from a distribution;
        // shouldAutoConnectOtherProductionServers reports this hidden state.
        serverRegionOption.setVisible(!PrivateApiUtilities.isRunningFromADistribution());
        customServerButtonOption.setVisible(!PrivateApiUtilities.isRunningFromADistribution());

        forgottenPasswordLabel = addLabel(getForgottenPasswordLink());

        SimpleListener serverRegionChangedListener = () -> forgottenPasswordLabel.setValue(getForgottenPasswordLink());
        SimpleListener customServerChangedListener = () -> {
            String server = getCustomServerOption().getValue();
            String apiServer = getCustomApiServerOption().getValue();
            String descriptionText = !server.equals(apiServer) && !apiServer.isEmpty() ? server + " / " + apiServer : server;
            boolean empty = server.isEmpty();
            String newCustomText = "Custom" + (empty ? " (Specify in Options)" : " (" + descriptionText + ")");
            List<OptionValue> newPossibleValues = getServerRegionOptionValuesWithCustom(newCustomText, serverRegions);
            // Swapping in a new list is how the Custom entry's visible label gets updated; the
            // preset entries are rebuilt from the same serverRegions array each time.
            serverRegionOption.setPossibleValues(newPossibleValues);
            forgottenPasswordLabel.setValue(getForgottenPasswordLink());
        };
        getCustomServerOption().addChangeListener(customServerChangedListener);
        getCustomApiServerOption().addChangeListener(customServerChangedListener);
        // Also registered on the combo box, so picking another region refreshes the
        // forgotten-password link through the same listener.
        serverRegionOption.addChangeListener(customServerChangedListener);
        // Run once now so the Custom label and the link match any values the fields already hold
        // before the user changes anything.
        customServerChangedListener.objectChanged();
        serverRegionChangedListener.objectChanged();
    }

    /**
     * @return true if the server region selector is hidden.
     */
    public boolean shouldAutoConnectOtherProductionServers() {
        // The visibility can be flipped by the shortcut set up in createPanel, so the result may
        // change after the panel is built.
        return !serverRegionOption.isVisible();
    }

    private String getForgottenPasswordLink() {
        // With Custom selected and an empty server field, the href holds only the reset path.
        return "<html><a href=\"" + getUiServerAddress() + UrlUtils.getPasswordResetPath() + "\">Forgot my password</a></html>";
    }

    @Override
    public String verifyOptionsAreValid() {
        // With Custom selected, the API address falls back to the server field, so this check
        // fails whenever that field is empty.
        if (Strings.isNullOrEmpty(getUiServerAddress()) || Strings.isNullOrEmpty(getApiServerAddress())) {
            return "Please specify custom server addresses in the \"Custom...\" dialog, or select a preset server.";
        }

        if (emailOption.getValue().isEmpty()) {
            return "Please enter an email address.";
        }

        // Null means no error; the checks above return the message for the first problem found.
        return null;
    }

    private static List<OptionValue> getServerRegionOptionValuesWithCustom(String customText,
                                                                           Constants.ServerRegion[] serverRegions) {
        // Any CUSTOM entry in the given array is dropped and one is appended at the end, so the
        // list holds exactly one Custom entry, labelled with customText.
        ArrayList<OptionValue> optionValues = Arrays.stream(serverRegions)
                .filter(serverRegion -> serverRegion != Constants.ServerRegion.CUSTOM)
                .map(Constants.ServerRegion::toOptionValue)
                .collect(Collectors.toCollection(ArrayList::new));

        OptionValue customOptionValue = new OptionValue(Constants.ServerRegion.CUSTOM.getName(), customText);
        optionValues.add(customOptionValue);
        return optionValues;
    }

    private StringOption getCustomServerOption() {
        // The cast relies on the constructor having registered a CustomServerOptions under this
        // key.
        return ((CustomServerOptions)getChildOptions(). get(CUSTOM_SERVER_CHILD_OPTIONS)).getCustomServerOption();
    }

    private StringOption getCustomApiServerOption() {
        return ((CustomServerOptions)getChildOptions(). get(CUSTOM_SERVER_CHILD_OPTIONS)).getCustomApiServerOption();
    }

    public EmailAndPassword getEmailAndPassword() {
        return new EmailAndPassword(emailOption.getValue(), passwordOption.getPassword(), passwordOption.isRestorePreferenceApplies());
    }

    public Constants.ServerRegion getSelectedServerRegion() {
        String regionName = serverRegionOption.getValue().getName();
        try {
            // If the stored name does not resolve, for example a saved value that is no longer
            // listed, the failure is logged and DEFAULT_SERVER is returned instead of an
            // exception.
            return Constants.ServerRegion.valueOf(regionName);
        }catch (IllegalArgumentException | IOException e){
            LOGGER.warn("No region found for saved region name " + regionName +
                    " (probably is an old dev value). Defaulting to " + "Constants.DEFAULT_SERVER");
            return Constants.DEFAULT_SERVER;
        }
    }

    public void setSelectedServerRegion(Constants.ServerRegion serverRegion) {
        // Matching is by option-value name and the first match wins; a region with no matching
        // entry in the combo box raises a RuntimeException.
        Optional<OptionValue> possibleMatchingOptionValue = serverRegionOption.getPossibleOptionValues().stream()
                .filter(possibleRegion -> possibleRegion.getName().equals(serverRegion.toOptionValue().getName()))
                .findFirst();
        if(!possibleMatchingOptionValue.isPresent()) {
            throw new RuntimeException("No matching possible option value for " + serverRegion);
        }
        serverRegionOption.setValue(possibleMatchingOptionValue.get());
    }

    public boolean isRememberMe() {
        return rememberMeOption.getValue();
    }

    public String getUiServerAddress() {
        Constants.ServerRegion selectedServer = getSelectedServerRegion();
        // With Custom selected the raw server field is returned, which may be empty; otherwise the
        // result is the region's UI URL.
        return selectedServer == Constants.ServerRegion.CUSTOM
                ? getCustomServerOption().getValue()
                : selectedServer.getUiUrl();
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
        String eventName = "makeServerRegionVisible";
        // Ctrl+Alt+Backslash is bound with WHEN_IN_FOCUSED_WINDOW, so it fires while any component
        // in the window has focus, not only the panel itself.
        panel.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_BACK_SLASH, KeyEvent.CTRL_DOWN_MASK | KeyEvent.ALT_DOWN_MASK), eventName);
        panel.getActionMap().put(eventName, new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Each option is flipped from its own current state, so the two stay in step only
                // while they start out equally visible.
                serverRegionOption.setVisible(!serverRegionOption.isVisible());
                customServerButtonOption.setVisible(!customServerButtonOption.isVisible());
            }
        });
        // A non-production selection forces both controls visible every time a panel is created,
        // even in a distribution.
        if (!getSelectedServerRegion().isProduction()) {
            this.serverRegionOption.setVisible(true);
            customServerButtonOption.setVisible(true);
        }
        return panel;
    }

    private static class CustomServerOptions extends Options {
        private final StringOption customServerOption = addStringOption("customServerOption", "Server (with protocol and maybe port):", "");
        private final StringOption customApiServerOption = addStringOption("customApiServerOption", "API Server (if different):", "");

        public CustomServerOptions() {
            String tooltip = "The server (including the protocol and, if desired, the port number), e.g. https://mytestserver:9876";
            customServerOption.setDescription(tooltip);
            // Both fields share the example tooltip, and the API one adds that blank falls back to
            // the Server value, as getApiServerAddress does.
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
