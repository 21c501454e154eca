/*
 * Preferences page that edits whether the proxy needs a login and, if so, its user name and
 * password. reload copies the stored proxy settings into the checkbox and fields. applyValues
 * writes them back through AppSettings and, only after a successful save, passes the login on to
 * ProxyUtilities. The two text fields are enabled only while the checkbox is ticked.
 */
package com.nordedex.iseek.standard.preferences;

import com.nordedex.geneious.publicapi.components.GCheckBox;
import com.nordedex.geneious.publicapi.components.GTextField;
import com.nordedex.geneious.publicapi.components.OptionsPanel;

import java.awt.Component;
import java.net.PasswordAuthentication;

import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

/**
 * The Proxy preferences page: the user name and password for a proxy server that requires them.
 * The proxy itself is chosen on the General page; this page edits the login stored in
 * {@link ProxySettings} (see {@link AppSettings}).
 */
public class ProxyPreferencePage implements PreferencePage {
    private final OptionsPanel panel = new OptionsPanel();
    private final JCheckBox authenticationRequiredBox = new GCheckBox("Proxy requires a user name and password");
    private final JTextField userNameField = new GTextField(18);
    private final JPasswordField passwordField = new JPasswordField(18);

    /**
     * Lays out the checkbox and the two fields and makes the fields' enabled state follow the
     * checkbox. The closing reload fills them from the stored settings, so a new page shows the
     * current login.
     */
    public ProxyPreferencePage() {
        panel.addComponent(authenticationRequiredBox, false);
        panel.addComponentWithLabel("Username:", userNameField, false);
        panel.addComponentWithLabel("Password:", passwordField, false);
        authenticationRequiredBox.addActionListener(e -> updateEnabledState());
        reload();
    }

    public String getTitle() {
        return "Proxy";
    }

    public Component getComponent() {
        return panel;
    }

    public Icon getIcon() {
        return null;
    }

    public void reload() {
        ProxySettings settings = AppSettings.getProxySettings();
        PasswordAuthentication credentials = settings.getProxyCredentials();
        authenticationRequiredBox.setSelected(settings.isAuthenticationRequired());
        // With no stored login both fields are cleared, so text typed before a reload does not
        // survive it.
        userNameField.setText(credentials == null ? "" : credentials.getUserName());
        passwordField.setText(credentials == null ? "" : new String(credentials.getPassword()));
        // setSelected does not fire an ActionEvent, so the listener added in the constructor does
        // not run here, and the enabled state has to be updated by hand.
        updateEnabledState();
    }

    /**
     * Stores the login with the other connection settings and hands it to the proxy authenticator.
     */
    public boolean applyValues() {
        ProxySettings settings = AppSettings.getProxySettings();
        boolean required = authenticationRequiredBox.isSelected();
        // When the box is unticked the credentials become null, and any text left in the fields is
        // not stored.
        PasswordAuthentication credentials = required
                ? new PasswordAuthentication(userNameField.getText(), passwordField.getPassword())
                : null;
        settings.setAuthenticationRequired(required);
        settings.setProxyCredentials(credentials);
        // If saving fails the method returns false before ProxyUtilities.setCredentials is called.
        if (!AppSettings.saveProxySettings(settings, null)) {
            return false;
        }
        ProxyUtilities.setCredentials(credentials);
        return true;
    }

    /**
     * Runs when the page loads and on every click of the checkbox.
     */
    private void updateEnabledState() {
        boolean required = authenticationRequiredBox.isSelected();
        userNameField.setEnabled(required);
        passwordField.setEnabled(required);
    }
}
