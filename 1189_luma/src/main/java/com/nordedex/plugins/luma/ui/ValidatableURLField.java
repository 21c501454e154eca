/*
 * Text entry for the server address, with two message lines below it. In developer mode the entry
 * is an editable combo box seeded with built-in addresses and saved history; otherwise it is a
 * plain text field. isURLValid checks the entry and shows either a warning or the browser hint. On
 * success it keeps the parsed URL for getUrl and stores the text as the last address, which the
 * constructor puts back into the field the next time one is built. addCurrentlySelectedItemToList
 * appends a new entry to the combo box and saves the whole list.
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
import com.nordedex.plugins.luma.LumaConfig;

import java.awt.Color;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.prefs.Preferences;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.text.JTextComponent;

import net.miginfocom.layout.CC;
import net.miginfocom.layout.LC;
import net.miginfocom.swing.MigLayout;

public class ValidatableURLField extends GPanel {

    private final JComponent field;
    private final Icon icon = IconUtilities.getIconsFromPrefix("error").getIcon16();
    private final GLabel labelOne = new GLabel(" ");
    private final GLabel labelTwo = new GLabel("");
    private final String BROWSER_CAUTION = "Sign in when your browser opens then return to Geneious";
    private final Color BROWSER_CAUTION_COLOR = UI.General.getWatermarkColor();
    private final Color standardColor;
    private final int WIDTH = 350;
    private URL url;

    private static final Preferences PREFERENCES = Preferences.userNodeForPackage(ValidatableURLField.class);
    private static final String LAST_URL_KEY = "Luma.LoginUrl";
    private static final String URL_HISTORY_KEY = "Luma.LoginUrlHistory";
    private final String[] STANDARD_URLS = new String[] {
            "https://dev-one.app.example/",
            "https://dev-two.app.example/",
            "https://dev-three.app.example/"
    };

    public ValidatableURLField() {
        setLayout(new MigLayout(new LC().fillX().insets("n", "0", "n", "n")));
        // Read before labelOne is recoloured, so this is the label's default colour, which reset
        // later gives back to labelTwo.
        this.standardColor = labelOne.getForeground();
        labelOne.setText(wrapHtml(BROWSER_CAUTION));
        labelOne.setForeground(BROWSER_CAUTION_COLOR);
        if(shouldShowDeveloperLoginOptions()) {
            GComboBox<String> box = new GComboBox<String>(getSavedUrls());
            box.setEditable(true);
            this.field = box;
        }
        else {
            this.field = new GTextField("");
        }
        add(field, new CC().wrap().growX().maxWidth("350").minWidth("350"));
        add(labelOne, new CC().wrap().maxWidth("350").minWidth("350"));
        add(labelTwo, new CC().wrap().maxWidth("350").minWidth("350"));
        // Runs only after field is assigned, because setText dispatches on the component type.
        // With nothing stored, the field starts empty.
        setText(PREFERENCES.get(LAST_URL_KEY, ""));
    }

    private static boolean shouldShowDeveloperLoginOptions() {
        return !PrivateApiUtilities.isRunningFromADistribution() || LumaConfig.isShowingDeveloperLoginOptions();
    }

    private String[] getSavedUrls() {
        // The LinkedHashSet keeps the built-in addresses first, in their declared order, and drops
        // history entries that repeat them. saveUrlHistory writes every combo item, built-ins
        // included, so this is what stops them doubling on each load.
        LinkedHashSet<String> urls = new LinkedHashSet<String>(Arrays.asList(STANDARD_URLS));
        urls.addAll(StringUtilities.stringToList(PREFERENCES.get(URL_HISTORY_KEY, "")));
        return urls.toArray(new String[0]);
    }

    private String wrapHtml(String text) {
        // Any token longer than 43 characters gets a br every 43 characters. For a 100-character
        // token the loop emits characters 0 to 43 and 43 to 86, then stops at j = 86 because 129
        // is not below 100, and the tail adds the last 14.
        String[] tokens = text.split(" ");
        int maxWrap = 43;

        for (int i = 0; i < tokens.length; i++) {
            String s = tokens[i];
            if (s.length() > maxWrap) {
                StringBuilder broken = new StringBuilder();
                int j;
                for (j = 0; j + maxWrap < s.length(); j += maxWrap) {
                    broken.append(s, j, j + maxWrap);
                    broken.append("<br>");
                }
                broken.append(s, j, s.length());
                tokens[i] = broken.toString();
            }
        }
        return String.format("<html>%s</html>", String.join(" ", tokens));
    }

    public boolean isURLValid() {
        String message;
        // Empty text gets the required-URL message. Text of only spaces is not empty here, but it
        // trims to an empty string that new URL rejects, so it gets the not-recognised message
        // instead.
        if(getText().isEmpty()) {
            message = "A Luma URL is required before you can sign in.";
            showWarning(message);
            return false;
        }
        if(!isUrlValid()) {
            message = "We don't recognise that Luma URL. Please consult your administrator.";
            showWarning(message);
            return false;
        }
        // On success the warning is cleared and the browser hint moves back to the first line.
        reset();
        return true;
    }

    public URL getUrl() {
        return url;
    }

    void reset() {
        labelOne.setIcon(null);
        labelOne.setText(wrapHtml(BROWSER_CAUTION));
        labelOne.setForeground(BROWSER_CAUTION_COLOR);
        labelTwo.setText(wrapHtml(" "));
        labelTwo.setForeground(standardColor);
        revalidate();
    }

    void showWarning(String warning) {
        // While a warning shows, the message takes the first line with the error icon and colour,
        // and the browser hint drops to the second line. revalidate lets the layout resize for the
        // changed text.
        labelOne.setText(wrapHtml(warning));
        labelOne.setIcon(icon);
        labelOne.setForeground(UI.General.getErrorBorder());
        labelTwo.setText(wrapHtml(BROWSER_CAUTION));
        labelTwo.setForeground(BROWSER_CAUTION_COLOR);
        revalidate();
    }

    boolean isUrlValid() {
        try {
            url = new URL(trimUrl(getText()));
            url.toURI(); // also rejects URLs that are not valid URIs
            // The text is saved untrimmed, so the field is restored exactly as it was typed.
            PREFERENCES.put(LAST_URL_KEY, getText());
            return true;
        } catch(MalformedURLException | URISyntaxException e) {
            return false;
        }
    }

    void addCurrentlySelectedItemToList() {
        // With the plain text field this does nothing, because only the combo box keeps a history.
        if (field instanceof GComboBox) {
            final GComboBox<String> box = (GComboBox<String>) field;
            String selected = (String) box.getSelectedItem();
            // Null, empty and already-listed entries return early, so this method never adds a
            // blank or a duplicate.
            if (selected == null || selected.isEmpty()) {
                return;
            }
            for (int i = 0; i < box.getItemCount(); i++) {
                if (selected.equals(box.getItemAt(i))) {
                    return;
                }
            }
            box.addItem(selected);
            saveUrlHistory(box);
        }
    }

    private static void saveUrlHistory(GComboBox<String> box) {
        List<String> urls = new ArrayList<String>();
        for (int i = 0; i < box.getItemCount(); i++) {
            urls.add(box.getItemAt(i));
        }
        PREFERENCES.put(URL_HISTORY_KEY, StringUtilities.listToString(urls, 8192));
    }

    private String trimUrl(String toTrim) {
        String trimmed = toTrim.trim();
        if(trimmed.endsWith("/")){
            trimmed = trimmed.substring(0, trimmed.length() - 1);
        }
        return trimmed;
    }

    private String getText() {
        if (field instanceof JTextComponent) {
            return ((JTextComponent) field).getText();
        }
        if (field instanceof GComboBox) {
            String text = (String) ((GComboBox<?>) field).getSelectedItem();
            // An editable combo box can have no selection, and that case maps to an empty string
            // so that callers can test isEmpty.
            return text == null ? "" : text;
        }
        throw new IllegalStateException("Unknown component used as login url field");
    }

    private void setText(String text) {
        if (field instanceof JTextComponent) {
            ((JTextComponent) field).setText(text);
            return;
        }
        if (field instanceof GComboBox) {
            ((GComboBox) field).setSelectedItem(text);
            return;
        }
        throw new IllegalStateException("Unknown component used as login url field");
    }
}
