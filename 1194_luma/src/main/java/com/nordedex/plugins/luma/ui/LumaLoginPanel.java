/*
 * Displays the sign-in form: a title bar, a product icon, two HTML message panes, a URL field and
 * a sign-in button. A click hands control to onLogin, and the caller reads the entered address
 * through getLumaAddress. setLoggingIn and unsetLoggingIn set and clear the shared lock and swap
 * the button text for a loading throbber, so clicks do nothing while a login runs. showWarning
 * passes messages on to the URL field.
 */
package com.nordedex.plugins.luma.ui;

import com.nordedex.geneious.publicapi.components.GLabel;
import com.nordedex.geneious.publicapi.components.GPanel;
import com.nordedex.geneious.publicapi.components.GTextPane;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;

import java.awt.Font;
import java.net.URL;

import javax.swing.JButton;

import net.miginfocom.layout.CC;
import net.miginfocom.layout.LC;
import net.miginfocom.swing.MigLayout;

public class LumaLoginPanel extends LumaServicePanel {
    Runnable onLogin;
    /**
     * Kept as a field so setLoggingIn and unsetLoggingIn can switch the same button between text
     * and throbber.
     */
    JButton loginButton;
    private final String loginButtonText = "Sign in";
    private final ValidatableURLField url;

    public LumaLoginPanel(Runnable onLogin) {
        super(new MigLayout(new LC().gridGapX("0")));
        this.onLogin = onLogin;

        // Title bar
        this.add(getTitleBar("Connect to"), new CC().sizeGroupX("leftPanel"));

        // Product icon
        final GLabel productIcon = new GLabel();
        productIcon.setIcon(LUMA_PRODUCT_ICON.getOriginalIconForRetina());
        // spanY(4) with top alignment keeps the icon in the right column beside the title, message
        // and form rows.
        this.add(productIcon, new CC().spanY(4).wrap().alignY("top"));

        // Sign in text
        GPanel signInMessage = new GPanel(new MigLayout(new LC())); // use a sub-panel to force a different column count

        GTextPane lighttpMessage = GTextPane.createHtmlPane("<html><a href=\"https://go.acme.example/acme-luma\">Acme Luma</a> is the AI-native Multimodal Scientific <br>Intelligence Platform. It fits the way you do science.<html>");
        lighttpMessage.setFont(lighttpMessage.getFont().deriveFont(12.93f));

        GTextPane genMessage = GTextPane.createHtmlPane("<html>Connect Geneious Prime to Luma to streamline your <br>research with AI-driven, adaptive workflows and seamless <br>data integration.<html>");
        genMessage.setFont(genMessage.getFont().deriveFont(12.93f));

        signInMessage.add(lighttpMessage, new CC().wrap());
        signInMessage.add(genMessage, new CC().wrap());

        this.add(signInMessage, new CC().wrap().sizeGroupX("leftPanel"));

        // Url
        GPanel loginPanel = new GPanel(new MigLayout(new LC().fillX())); // use a sub-panel to force a different column count
        GLabel urlPrompt = new GLabel("Luma URL");
        urlPrompt.setFont(urlPrompt.getFont().deriveFont(Font.BOLD));
        // ValidatableURLField provides both the isURLValid check used on click and the URL
        // returned by getLumaAddress.
        url = new ValidatableURLField();

        JButton loginButton = new JButton(loginButtonText);
        this.loginButton = loginButton;
        setButtonAsDefault(loginPanel, loginButton);

        // The listener checks the field's contents at the moment of the click, not at
        // construction.
        setupLoginButton(loginButton, url);

        loginPanel.add(urlPrompt, new CC().wrap());
        loginPanel.add(url, new CC().wrap().growX());
        // The minimum width keeps the button from shrinking when setLoggingIn removes its text.
        loginPanel.add(loginButton, new CC().wrap().minWidth("70"));
        this.add(loginPanel, new CC().wrap().sizeGroupX("leftPanel"));

    }

    /**
     * Must be paired with unsetLoggingIn, which restores the text, removes the icon and clears the
     * lock. Without that call the button stays a throbber and every click is ignored.
     */
    public void setLoggingIn() {
        lock();
        loginButton.setText(null);
        loginButton.setIcon(GuiUtilities.getAnimatedLoadingThrobber(16).getIcon());
    }

    public void unsetLoggingIn() {
        loginButton.setIcon(null);
        loginButton.setText(loginButtonText);
        unlock();
    }

    public URL getLumaAddress() {
        // Delegates to the URL field; onLogin is reached only after that field has validated.
        return url.getUrl();
    }

    private void setupLoginButton(JButton loginButton, ValidatableURLField url) {
        loginButton.addActionListener(e -> {
            // Only log in with a valid URL and while no other action holds the lock
            if (!url.isURLValid() || isLocked()) {
                return;
            }

            // Runs on the event thread; the panel is locked only once setLoggingIn is called.
            onLogin.run();
        });
    }

    public void showWarning(String warningMessage) {
        // Displaying the warning is left to the URL field.
        url.showWarning(warningMessage);
    }
}
