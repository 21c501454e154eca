/*
 * Builds the cloud login dialog, with email, password, remember-me, a server-region combo box
 * whose last entry is a custom server, a child panel opened by a "Custom..." button, and a
 * password-help link. Change listeners keep the custom entry's label and the link in step with the
 * custom server fields and the selected region. Callers then read the credentials, the selected
 * region and the resolved UI and API addresses. saveServerRegionToStorage writes the region name
 * to user Preferences, which getForgottenPasswordLink uses to pick its link. The region controls
 * are hidden when running from a distribution, unless the selected region is not production or a
 * hidden shortcut toggles them.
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

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.KeyStroke;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.virion.jam.util.SimpleListener;

/**
 * Options Dialog that can be used for logging into the Geneious Cloud
 */
public class GeneiousCloudLoginOptions extends Options {

    private static final Logger LOGGER = LoggerFactory.getLogger(GeneiousCloudLoginOptions.class);
    private static final String CUSTOM_SERVER_CHILD_OPTIONS = "customServerChildOptions";

    /**
     * Preferences key in this package's user node; written by saveServerRegionToStorage and read
     * by getForgottenPasswordLink.
     */
    private String SERVER_REGION_PREF_KEY = "last_used_server_region";

    /**
     * HTML link label; both change listeners replace its value so the link follows the current
     * server.
     */
    private final Option<String, ? extends JComponent> forgottenPasswordLabel;

    private StringOption emailOption;
    private PasswordOption passwordOption;
    private BooleanOption rememberMeOption;

    /**
     * Each entry's name is a ServerRegion name, which getSelectedServerRegion turns back into the
     * enum; the custom entry is always last.
     */
    private ComboBoxOption<OptionValue> serverRegionOption;
    private final ButtonOption customServerButtonOption;

    public GeneiousCloudLoginOptions(String loginFailureTextOrNull) throws IOException {
        this(loginFailureTextOrNull, false);
    }

    /**
     * refresh is passed to ServerRegion.getServerRegions when the region list is loaded.
     */
    public GeneiousCloudLoginOptions(String loginFailureTextOrNull, boolean refresh) throws IOException {
        super(GeneiousCloudLoginOptions.class);

        beginAlignHorizontally(null, false);
        addLabel("<html>Partner login is for early access partners only.</html>");
        endAlignHorizontally();
        beginAlignHorizontally();
        addLabel("<html>If you have purchased a license for Geneious, choose \"Use License Key\" instead.<br><br></html>");
        endAlignHorizontally();
        
        emailOption = addStringOption("emailOption", "Email:", "");
        emailOption.setRestorePreferenceApplies(true);

        passwordOption = (PasswordOption)addCustomOption(new PasswordOption("passwordOption", "Password:", false, false));
        // The label is always added so the layout stays the same; it is turned red and shown only
        // when a failure message is given.
        Option loginFailureText = addLabel(loginFailureTextOrNull != null ? loginFailureTextOrNull : "");
        if(loginFailureTextOrNull != null) {
            loginFailureText.getComponent().setForeground(Color.RED);
            loginFailureText.setVisible(true);
        }
        rememberMeOption = addBooleanOption("rememberMeOption", "Remember Me", true);

        // Kept in a local so the custom-server listener can rebuild the combo values from the same
        // regions later.
        Constants.ServerRegion[] serverRegions = Constants.ServerRegion.getServerRegions(refresh);
        List<OptionValue> serverRegionOptions = getServerRegionOptionValuesWithCustom("Custom (Specify in Options)", serverRegions);
        // The default is the first entry, which is the first non-custom region if there is one,
        // otherwise the custom entry.
        serverRegionOption = addComboBoxOption("serverRegionOption", "Server Region:", serverRegionOptions, serverRegionOptions.get(0));

        CustomServerOptions customServerOptions = new CustomServerOptions();

        // Registered under CUSTOM_SERVER_CHILD_OPTIONS so getCustomServerOption and
        // getCustomApiServerOption can look the fields up again through getChildOptions.
        addChildOptions(CUSTOM_SERVER_CHILD_OPTIONS, "", "", customServerOptions);
        customServerButtonOption = addButtonOption("customServerButtonOption", "", "Custom...");
        customServerButtonOption.addDependentChildOptions(customServerOptions, "Specify Custom Server");

        serverRegionOption.setDescription("The server region to connect to. You need to have a " +
                "Geneious Account on that server to successfully connect. If you are unsure which to use, ask your admin.");
        // Distribution builds hide region selection; createPanel may reveal it again.
        serverRegionOption.setVisible(!PrivateApiUtilities.isRunningFromADistribution());
        customServerButtonOption.setVisible(!PrivateApiUtilities.isRunningFromADistribution());
        
        forgottenPasswordLabel = addLabel(getForgottenPasswordLink());
        // Not registered on any option; it is run once at the end of the constructor to set the
        // link.
        SimpleListener serverRegionChangedListener = () -> {
            forgottenPasswordLabel.setValue(getForgottenPasswordLink());
        };

        SimpleListener customServerChangedListener = () -> {
            String server = (String)getCustomServerOption().getValue();
            String apiServer = (String)getCustomApiServerOption().getValue();
            String descriptionText = !server.equals(apiServer) && !apiServer.isEmpty() ? server + " / " + apiServer : server;
            boolean empty = server.isEmpty();
            String newCustomText = "Custom" + (empty ? " (Specify in Options)" : " (" + descriptionText + ")");

            List<OptionValue> newPossibleValues = getServerRegionOptionValuesWithCustom(newCustomText, serverRegions);
            // The combo values are replaced outright, because an OptionValue's label is set when
            // it is built.
            serverRegionOption.setPossibleValues(newPossibleValues);
            forgottenPasswordLabel.setValue(getForgottenPasswordLink());
        };

        getCustomServerOption().addChangeListener(customServerChangedListener);
        getCustomApiServerOption().addChangeListener(customServerChangedListener);
        // Also listens to region changes so the link follows the newly chosen region's UI address.
        serverRegionOption.addChangeListener(customServerChangedListener);

        //manually make sure the non-custom server description is updated:
        customServerChangedListener.objectChanged();
        serverRegionChangedListener.objectChanged();
    }

    /**
     * True when the region combo is hidden, meaning the user has no visible region choice.
     */
    public boolean shouldAutoConnectOtherProductionServers() {
        return !serverRegionOption.isVisible();
    }

    /**
     * Offers the reset link only if the user has logged in to the cloud before and a region name
     * has been saved. The saved region only acts as a flag; the link is built from the currently
     * selected region's UI address. Otherwise it uses the CLOUD_PASSWORD_HELP property.
     */
    private String getForgottenPasswordLink() {
        String region = Preferences.userNodeForPackage(getClass()).get(SERVER_REGION_PREF_KEY, "");
        if (PrivateApiUtilities.hasUserLoggedInAtLeastOnceToCloud() && !region.isEmpty()) {
            // This server region has already been connected to. Provide the real Forgotten Password link
            return "<html><a href=\"" + getUiServerAddress() + UrlUtils.getPasswordResetPath() + "\">Forgot my password</a></html>";
        }
        return "<html><a href=\"" + PrivateApiUtilities.getPropertyAsString("CLOUD_PASSWORD_HELP") + "\">Password help</a></html>";
    }

    /**
     * Returns an error message for the dialog, or null when valid. For a custom region the API
     * address falls back to the server address, so the first check fails only when the custom
     * server field is empty.
     */
    @Override
    public String verifyOptionsAreValid() {
        if (Strings.isNullOrEmpty(getUiServerAddress()) || Strings.isNullOrEmpty(getApiServerAddress())) {
            return "Please specify custom server addresses in the \"Custom...\" dialog, or select a preset server.";
        }
        if (emailOption.getValue().isEmpty()) {
            return "Please enter an email address.";
        }
        return null;
    }

    /**
     * CUSTOM is filtered out wherever it sits in the array and then appended once with the given
     * label, so the custom entry is always the last value.
     */
    private static List<OptionValue> getServerRegionOptionValuesWithCustom(String customText, Constants.ServerRegion[] serverRegions) {
        ArrayList<OptionValue> optionValues = Arrays.stream(serverRegions)
                .filter(serverRegion -> serverRegion != Constants.ServerRegion.CUSTOM)
                .map(Constants.ServerRegion::toOptionValue)
                .collect(Collectors.toCollection(ArrayList::new)
                );
        OptionValue customOptionValue = new OptionValue(Constants.ServerRegion.CUSTOM.getName(), customText);
        optionValues.add(customOptionValue);
        return optionValues;
    }

    private StringOption getCustomServerOption() {
        return ((CustomServerOptions)this.getChildOptions().get(CUSTOM_SERVER_CHILD_OPTIONS)).getCustomServerOption();
    }
    
    private StringOption getCustomApiServerOption() {
        return ((CustomServerOptions)this.getChildOptions().get(CUSTOM_SERVER_CHILD_OPTIONS)).getCustomApiServerOption();
    }

    public EmailAndPassword getEmailAndPassword() {
        // The third value comes from the password option's restore-preference flag, not from
        // rememberMeOption.
        return new EmailAndPassword((String)emailOption.getValue(), passwordOption.getPassword(), passwordOption.isRestorePreferenceApplies());
    }

    /**
     * An unknown saved name, or a valueOf failure, logs a warning and falls back to DEFAULT_SERVER
     * instead of throwing.
     */
    public Constants.ServerRegion getSelectedServerRegion() {
        String regionName = serverRegionOption.getValue().getName();
        try {
            return Constants.ServerRegion.valueOf(regionName);
        } catch (IllegalArgumentException | IOException e) {
            LOGGER.warn("No region found for saved region name " + regionName + " (probably is an old dev value). " +
                    "Defaulting to Constants.DEFAULT_SERVER");
            return Constants.DEFAULT_SERVER;
        }
    }

    public void setEmail(String email) {
        this.emailOption.setValue(email);
    }

    public void setPassword(String password) {
        this.passwordOption.setPassword(password);
    }

    public void setRememberMe(boolean rememberMe) {
        this.rememberMeOption.setValue(rememberMe);
    }

    /**
     * Matches by name against the current combo values. It throws a RuntimeException if the region
     * is not among them, for example a region left out of the list loaded in the constructor.
     */
    public void setSelectedServerRegion(Constants.ServerRegion serverRegion) {
        Optional<OptionValue> possibleMatchingOptionValue = serverRegionOption.getPossibleOptionValues().stream()
                .filter(possibleRegion -> possibleRegion.getName().equals(serverRegion.toOptionValue().getName()))
                .findFirst();
        if (!possibleMatchingOptionValue.isPresent()) {
            throw new RuntimeException("No matching possible option value for " + serverRegion);
        }
        serverRegionOption.setValue(possibleMatchingOptionValue.get());
    }

    /**
     * Stores the name of the selected region, which may be DEFAULT_SERVER after the fallback in
     * getSelectedServerRegion.
     */
    public void saveServerRegionToStorage() {
        Preferences.userNodeForPackage(getClass()).put(SERVER_REGION_PREF_KEY, getSelectedServerRegion().getName());
    }

    public boolean isRememberMe() {
        return rememberMeOption.getValue();
    }

    public String getUiServerAddress() {
        Constants.ServerRegion selectedServer = getSelectedServerRegion();
        // For a custom region this is the raw text of the custom server field, which may be empty.
        return selectedServer == Constants.ServerRegion.CUSTOM ? getCustomServerOption().getValue() : selectedServer.getUiUrl();
    }

    public String getApiServerAddress() {
        Constants.ServerRegion selectedServer = getSelectedServerRegion();
        if (selectedServer != Constants.ServerRegion.CUSTOM) {
            return selectedServer.getApiUrl();
        }

        String possibleApiServerValue = getCustomApiServerOption().getValue();
        return possibleApiServerValue.isEmpty() ? (String)getCustomServerOption().getValue() : possibleApiServerValue;
    }

    @Override
    protected JPanel createPanel() {
        JPanel panel = super.createPanel();

        // Hidden shortcut (Ctrl+Alt+comma) that toggles the server region options
        String eventName = "makeServerRegionVisible";
        // Input map 2 is JComponent.WHEN_IN_FOCUSED_WINDOW, so Ctrl+Alt+comma works from any field
        // in the dialog window.
        panel.getInputMap(2).put(KeyStroke.getKeyStroke(KeyEvent.VK_COMMA, KeyEvent.CTRL_DOWN_MASK + KeyEvent.ALT_DOWN_MASK), eventName);
        panel.getActionMap().put(eventName, new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The two controls are toggled separately, each flipping from its own current
                // visibility.
                serverRegionOption.setVisible(!serverRegionOption.isVisible());
                customServerButtonOption.setVisible(!customServerButtonOption.isVisible());
            }
        });
        // A non-production selection always shows the region controls, even in a distribution
        // build.
        if (!getSelectedServerRegion().isProduction()) {
            serverRegionOption.setVisible(true);
            customServerButtonOption.setVisible(true);
        }

        return panel;
    }

    /**
     * Holds the custom server fields opened from the "Custom..." button; the outer class reads
     * them through the two getters.
     */
    private static class CustomServerOptions extends Options {
        private final StringOption customServerOption;
        private final StringOption customApiServerOption;

        public CustomServerOptions() {
            customServerOption = this.addStringOption("customServerOption", "Server (with protocol and maybe port):", "");
            customApiServerOption = this.addStringOption("customApiServerOption", "API Server (if different):", "");

            String tooltip = "The server (including the protocol and, if desired, the port number), e.g. https://mytestserver:9876";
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
