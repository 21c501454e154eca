/*
 * Swing panel that collects a login URL, validates it, and shows a caution or error message in two
 * labels beneath the field. When not running from a distribution, or with debug enabled, the field
 * is an editable combo box seeded with standard URLs plus saved history; otherwise it is a plain
 * text field. The last URL that passed validation and the combo history are kept in user
 * Preferences, so a new panel starts with that URL. Callers run isURLValid before getUrl, because
 * url is assigned only during validation.
 */
package com.nordedex.plugins.luma.ui;

import com.nordedex.geneious.privateApi.PrivateApiUtilities;
import com.nordedex.geneious.publicapi.components.GComboBox;
import com.nordedex.geneious.publicapi.components.GLabel;
import com.nordedex.geneious.publicapi.components.GPanel;
import com.nordedex.geneious.publicapi.components.GTextField;
import com.nordedex.geneious.publicapi.laf.UI;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.plugins.luma.LumaDebugSettings;

import java.awt.Color;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.prefs.Preferences;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.text.JTextComponent;

import net.miginfocom.layout.CC;
import net.miginfocom.layout.LC;
import net.miginfocom.swing.MigLayout;

public class ValidatableURLField extends GPanel {

    /**
     * Either a GComboBox or a GTextField; getText and setText branch on its runtime type.
     */
    private final JComponent field;
    private final Icon icon = IconUtilities.getIconsFromPrefix("error").getIcon16();
    private final GLabel labelOne = new GLabel(" ");
    private final GLabel labelTwo = new GLabel("");
    private final String BROWSER_CAUTION = "Sign in when your browser opens then return to Geneious";
    private final Color BROWSER_CAUTION_COLOR = UI.General.getWatermarkColor();
    /**
     * The label's default foreground, captured before recolouring so reset can restore it on the
     * second label.
     */
    private final Color standardColor;

    private final int WIDTH = 350;
    private URL url;

    private static final Preferences PREFERENCES = Preferences.userNodeForPackage(ValidatableURLField.class);
    private static final String LAST_URL_KEY = "Luma.LoginUrl";
    private static final String URL_HISTORY_KEY = "Luma.LoginUrlHistory";

    private final String[] STANDARD_URLS = {
            "https://app-one.dev.example/",
            "https://app-two.dev.example/",
            "https://app-three.dev.example/"
    };

    public ValidatableURLField() {
        this.setLayout(new MigLayout(new LC().fillX().insets("n", "0", "n", "n")));
        standardColor = labelOne.getForeground();
        labelOne.setText(wrapHtml(BROWSER_CAUTION));
        labelOne.setForeground(BROWSER_CAUTION_COLOR);

        if (shouldShowDeveloperLoginOptions()) {
            GComboBox<String> combo = new GComboBox<>(getSavedUrls());
            combo.setEditable(true);
            field = combo;
        }
        else {
            field = new GTextField("");
        }
        add(field, new CC().wrap().growX().maxWidth(WIDTH + "").minWidth(WIDTH + ""));
        add(labelOne, new CC().wrap().maxWidth(WIDTH + "").minWidth(WIDTH + ""));
        add(labelTwo, new CC().wrap().maxWidth(WIDTH + "").minWidth(WIDTH + ""));

        // Prefills with the last URL that passed validation, or empty text on first use.
        setText(PREFERENCES.get(LAST_URL_KEY, ""));
    }

    // Allow developers to change the url
    private static boolean shouldShowDeveloperLoginOptions() {
        return !PrivateApiUtilities.isRunningFromADistribution() || LumaDebugSettings.isDebugEnabled();
    }

    private String[] getSavedUrls() {

        // LinkedHashSet keeps the standard URLs first, then history in saved order, dropping
        // duplicates.
        Set<String> urls = new LinkedHashSet<>(Arrays.asList(STANDARD_URLS));
        urls.addAll(StringUtilities.stringToList(PREFERENCES.get(URL_HISTORY_KEY, "")));

        return urls.toArray(new String[0]);
    }

    private String wrapHtml(String message) {
        // Splits on single spaces, and any word over 43 characters is cut into 43-character chunks
        // joined by <br>; for example, a 100-character word becomes 43 + 43 + 14. The words are
        // then rejoined with spaces inside an html wrapper so the label can wrap them.
        String[] lines = message.split(" ");

        final int MAX_WIDTH = 43; // Maximum width of a line in characters

        for (int i = 0; i < lines.length; i++) {
            final String line = lines[i];

            if (line.length() > MAX_WIDTH) {
                StringBuilder tooLong = new StringBuilder();
                int x = 0;
                while (x + MAX_WIDTH < line.length()) {
                    tooLong.append(line, x, x + MAX_WIDTH);
                    x += MAX_WIDTH;
                    tooLong.append("<br>");
                }
                tooLong.append(line, x, line.length());
                lines[i] = tooLong.toString();
            }
        }

        return String.format("<html>%s</html>", String.join(" ", lines));
    }

    public boolean isURLValid() {
        if(getText().isEmpty()) {
            showWarning("A Luma URL is required before you can sign in.");
            return false;
        }
        else if(!isUrlValid()) {
            showWarning("We don't recognise that Luma URL. Please consult your administrator.");
            return false;
        }
        // Success clears any earlier warning and restores the browser caution.
        reset();
        return true;
    }

    public URL getUrl() {
        return url;
    }

    void reset () {
        labelOne.setIcon(null);
        labelOne.setText(wrapHtml(BROWSER_CAUTION));
        labelOne.setForeground(BROWSER_CAUTION_COLOR);
        labelTwo.setText(wrapHtml(" "));
        labelTwo.setForeground(standardColor);
        this.revalidate();
    }

    /**
     * The error goes in the first label with the icon and error colour, and the caution moves down
     * to the second label.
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
            url = URI.create(trimUrl(getText())).toURL();
            url.toURI();
            PREFERENCES.put(LAST_URL_KEY, getText());
            return true;
        } catch (MalformedURLException | URISyntaxException | IllegalArgumentException exception) {
            return false;
        }
    }

    /**
     * Adds the combo's current text to the list and saves the whole list, unless the text is empty
     * or already listed; a plain text field is ignored.
     */
    void addCurrentlySelectedItemToList() {
        if(field instanceof GComboBox) {
            GComboBox<String> comboBox = (GComboBox<String>)field;
            String selected = (String)comboBox.getSelectedItem();
            if(selected == null || selected.isEmpty()) {
                return;
            }
            for (int i = 0; i < comboBox.getItemCount(); i++) {
                if(selected.equals(comboBox.getItemAt(i))) {
                    return;
                }
            }
            comboBox.addItem(selected);
            saveUrlHistory(comboBox);
        }
    }

    private static void saveUrlHistory(GComboBox<String> comboBox) {
        List<String> urls = new ArrayList<>();
        for (int i = 0; i < comboBox.getItemCount(); i++) {
            urls.add(comboBox.getItemAt(i));
        }
        // The whole list, standard URLs included, is saved as history, with 8192 passed to
        // listToString.
        PREFERENCES.put(URL_HISTORY_KEY, StringUtilities.listToString(urls, 8192));
    }

    private String trimUrl(String toTrim) {
        String url = toTrim.trim();

        // Only one trailing slash is removed, so "host//" keeps one.
        if(url.endsWith("/")) {
            url = url.substring(0, url.length() -1);
        }

        return url;
    }

    private String getText() {
        if(field instanceof JTextComponent) {
            return ((JTextComponent)field).getText();
        }
        if(field instanceof GComboBox) {
            String text = (String)((GComboBox<?>)field).getSelectedItem();
            return text == null ? "" : text;
        }
        // Not reached with the two field types the constructor creates.
        throw new IllegalStateException("Unknown component used as login url field");
    }

    private void setText(String text) {
        if(field instanceof JTextComponent) {
            ((JTextComponent)field).setText(text);
            return;
        }
        if(field instanceof GComboBox) {
            ((GComboBox<String>)field).setSelectedItem(text);
            return;
        }
        throw new IllegalStateException("Unknown component used as login url field");
    }
}
