/*
 * Builds a Swing panel with a text field for a Luma login URL and two message labels beneath it,
 * each capped at 350 pixels wide. The field starts with the text last saved under the
 * "Luma.LoginUrl" preference for this package. isURLValid checks the text and shows the result. On
 * failure, the first label shows a red-tinted warning with an error icon and the browser sign-in
 * hint moves to the second label. On success, the hint returns to the first label and the text is
 * saved back to preferences. getUrl returns the URL built by the latest parse, or null before one.
 */
package com.nordedex.plugins.luma.ui;

import com.nordedex.geneious.publicapi.components.GLabel;
import com.nordedex.geneious.publicapi.components.GPanel;
import com.nordedex.geneious.publicapi.components.GTextField;
import com.nordedex.geneious.publicapi.laf.UI;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;

import java.awt.Color;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.prefs.Preferences;

import javax.swing.Icon;

import net.miginfocom.layout.CC;
import net.miginfocom.layout.LC;
import net.miginfocom.swing.MigLayout;

public class ValidatableURLField extends GPanel {
    private final GTextField field = new GTextField("");
    private final Icon icon = IconUtilities.getIconsFromPrefix("error").getIcon16();
    private final GLabel labelOne = new GLabel(" ");
    private final GLabel labelTwo = new GLabel("");
    private final String BROWSER_CAUTION = "Sign in when your browser opens then return to Geneious";
    private final Color BROWSER_CAUTION_COLOR = UI.General.getWatermarkColor();
    private final Color standardColor;
    private final int WIDTH = 350;
    private URL url;

    public ValidatableURLField() {

        setLayout(new MigLayout(new LC().fillX().insets("n", "0", "n", "n")));

        // Captured before the first label is recoloured, so reset can give the second label back
        // its default colour.
        standardColor = labelOne.getForeground();

        labelOne.setText(wrapHtml(BROWSER_CAUTION));
        labelOne.setForeground(BROWSER_CAUTION_COLOR);

        add(field, new CC().wrap().growX().maxWidth(WIDTH + "").minWidth(WIDTH + ""));
        add(labelOne, new CC().wrap().maxWidth(WIDTH + "").minWidth(WIDTH + ""));
        add(labelTwo, new CC().wrap().maxWidth(WIDTH + "").minWidth(WIDTH + ""));

        field.setText(Preferences.userNodeForPackage(ValidatableURLField.class).get("Luma.LoginUrl", ""));
    }

    private String wrapHtml(String text) {
        String[] parts = text.split(" ");
        // Words longer than this are broken into chunks with <br>. A 100-character word becomes
        // lines of 43, 43 and 14 characters. A word of exactly 43 is left whole.
        final int wrapWidth = 43; // Width of text in characters

        // Splits words that are larger than the MigLayout field width so they don't overflow
        for (int index = 0; index < parts.length; index++) {
            String word = parts[index];
            if (word.length() > wrapWidth) {
                StringBuilder builder = new StringBuilder();
                int start = 0;
                while (start + wrapWidth < word.length()) {
                    builder.append(word, start, start + wrapWidth);
                    start += wrapWidth;
                    builder.append("<br>");
                }
                builder.append(word, start, word.length());
                parts[index] = builder.toString();
            }
        }
        // The html wrapper makes the label render the <br> breaks and wrap at spaces within its
        // fixed width.
        return String.format("<html>%s</html>", String.join(" ", parts));
    }

    public boolean isURLValid() {
        // Only truly empty text takes this branch. Whitespace-only text passes here, trims to
        // nothing and then fails parsing with the second warning.
        if (field.getText().isEmpty()) {
            showWarning("A Luma URL is required before you can sign in.");
            return false;
        }
        if (!isUrlValid()) {
            showWarning("We don't recognise that Luma URL. Please consult your administrator.");
            return false;
        }

        reset();
        return true;
    }

    public URL getUrl() {
        return url;
    }

    /**
     * resets the standard message text
     */
    void reset() {
        labelOne.setIcon(null);
        labelOne.setText(wrapHtml(BROWSER_CAUTION));
        labelOne.setForeground(BROWSER_CAUTION_COLOR);
        // Blanks the second label so only the hint in the first label remains.
        labelTwo.setText(wrapHtml(" "));
        labelTwo.setForeground(standardColor);
        this.revalidate();
    }

    /**
     * Displays a warning with an error icon
     *
     * @param warning The message to display
     */
    void showWarning(String warning) {
        labelOne.setText(wrapHtml(warning));
        labelOne.setIcon(icon);
        labelOne.setForeground(UI.General.getErrorBorder());
        labelTwo.setText(wrapHtml(BROWSER_CAUTION));
        labelTwo.setForeground(BROWSER_CAUTION_COLOR);
        this.revalidate();
    }

    boolean isUrlValid() {
        try {
            // The URL constructor rejects text without a known protocol. toURI then rejects text
            // that is not valid URI syntax, such as unescaped spaces.
            url = new URL(trimUrl(field.getText()));
            url.toURI();
            // Stores the raw field text, not the trimmed form, and only after both checks have
            // passed.
            Preferences.userNodeForPackage(ValidatableURLField.class).put("Luma.LoginUrl", field.getText());
            return true;
        } catch (MalformedURLException | URISyntaxException e) {
            return false;
        }
    }

    private String trimUrl(String toTrim) {
        String s = toTrim.trim();
        if (s.endsWith("/")) {
            // Cull the last '/' if we have it
            s = s.substring(0, s.length() - 1);
        }
        return s;
    }
}
