/*
 * Shows the sign-in form: a title bar, an icon, two fixed description paragraphs, a URL field and
 * a Sign in button. A click runs the onLogin callback only when ValidatableURLField accepts the
 * entered text and the panel is not locked. setLoggingIn locks the panel and swaps the button
 * label for a spinner until unsetLoggingIn restores both. getLumaAddress returns the parsed
 * address, saveURL adds the entry to the field's history, and showWarning forwards a message to
 * the field.
 */
package com.nordedex.plugins.luma.ui;

import com.nordedex.geneious.publicapi.components.GLabel;
import com.nordedex.geneious.publicapi.components.GPanel;
import com.nordedex.geneious.publicapi.components.GTextPane;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;

import java.awt.Font;
import java.net.URL;

import javax.swing.JButton;
import javax.swing.JPanel;

import net.miginfocom.layout.CC;
import net.miginfocom.layout.LC;
import net.miginfocom.swing.MigLayout;

public class LumaLoginPanel extends LumaServicePanel {

    Runnable onLogin;
    JButton loginButton;
    /**
     * Kept as a field so that unsetLoggingIn can restore the label after setLoggingIn clears it.
     */
    private final String loginButtonText = "Sign in";
    private final ValidatableURLField url;

    public LumaLoginPanel(Runnable onLogin) {
        super(new MigLayout(new LC().gridGapX("0")));

        this.onLogin = onLogin;
        JPanel titleBar = getTitleBar("Connect to");
        add(titleBar, new CC().sizeGroupX("leftPanel"));

        GLabel icon = new GLabel();
        icon.setIcon(LUMA_PRODUCT_ICON.getOriginalIconForRetina());
        // Spanning four rows puts the icon beside the title, text and sign-in rows, and top
        // alignment pins it to the first of them.
        add(icon, new CC().spanY(4).wrap().alignY("top"));

        GPanel text = new GPanel(new MigLayout(new LC()));
        GTextPane p1 = GTextPane.createHtmlPane("<html><a href=\"https://go.vendor.example/product\">Dotmatics Luma</a> is the AI-native Multimodal Scientific <br>Intelligence Platform. It fits the way you do science.<html>");
        p1.setFont(p1.getFont().deriveFont(12.93f));
        GTextPane p2 = GTextPane.createHtmlPane("<html>Connect Geneious Prime to Luma to streamline your <br>research with AI-driven, adaptive workflows and seamless <br>data integration.<html>");
        p2.setFont(p2.getFont().deriveFont(12.93f));
        text.add(p1, new CC().wrap());
        text.add(p2, new CC().wrap());
        add(text, new CC().wrap().sizeGroupX("leftPanel"));

        GPanel loginPanel = new GPanel(new MigLayout(new LC().fillX()));
        GLabel title = new GLabel("Luma URL");
        title.setFont(title.getFont().deriveFont(Font.BOLD));
        this.url = new ValidatableURLField();
        JButton signIn = new JButton(loginButtonText);
        this.loginButton = signIn;
        setButtonAsDefault(loginPanel, signIn);
        setupLoginButton(signIn, url);
        loginPanel.add(title, new CC().wrap());
        loginPanel.add(url, new CC().wrap().growX());
        // The 70-pixel minimum stops the button from shrinking to the size of the 16-pixel spinner
        // while its text is cleared.
        loginPanel.add(signIn, new CC().wrap().minWidth("70"));
        add(loginPanel, new CC().wrap().sizeGroupX("leftPanel"));
    }

    public void setLoggingIn() {
        // Locking first makes later clicks on the button do nothing until unsetLoggingIn runs.
        lock();
        loginButton.setText(null);
        loginButton.setIcon(GuiUtilities.getAnimatedLoadingThrobber(16).getIcon());
    }

    public void unsetLoggingIn() {
        loginButton.setIcon(null);
        loginButton.setText(loginButtonText);
        unlock();
    }

    public void saveURL() {
        url.addCurrentlySelectedItemToList();
    }

    public URL getLumaAddress() {
        // This is the URL parsed by the field's last successful check, and it is null until some
        // entered text has parsed.
        return url.getUrl();
    }

    private void setupLoginButton(JButton loginButton, ValidatableURLField url) {
        loginButton.addActionListener(event -> {
            // Validation runs before the lock check, so a click during sign-in still refreshes the
            // warning lines and the saved last address, but it does not call onLogin again.
            if(url.isURLValid() && !isLocked()) {
                onLogin.run();
            }
        });
    }

    public void showWarning(String warningMessage) {
        url.showWarning(warningMessage);
    }
}
