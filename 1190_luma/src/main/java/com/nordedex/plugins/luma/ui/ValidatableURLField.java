/*
 * Shows the Luma URL input with two message labels beneath it and turns the entered text into a
 * URL. The input is a plain text field, or, when developer options apply, an editable combo box
 * prefilled with fixed addresses plus saved history; getText and setText hide which one is in use.
 * The last URL that passes validation is stored in user preferences and restored at construction,
 * and the combo history is saved only when addCurrentlySelectedItemToList adds something. Normally
 * the first label shows a browser caution; after a failed check it shows the warning and the
 * caution moves to the second label.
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
import com.nordedex.plugins.luma.LumaSettings;

import java.awt.Color;
import java.net.MalformedURLException;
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
     * Either a GTextField or a GComboBox; getText and setText throw for any other type.
     */
    private final JComponent field;
    private final Icon icon = IconUtilities.getIconsFromPrefix("error").getIcon16();
    private final GLabel labelOne = new GLabel(" ");
    private final GLabel labelTwo = new GLabel("");
    private final String BROWSER_CAUTION = "Sign in when your browser opens then return to Geneious";
    private final Color BROWSER_CAUTION_COLOR = UI.General.getWatermarkColor();
    private final Color standardColor;
    private final int WIDTH = 350;
    /**
     * Assigned only by isUrlValid.
     */
    private URL url;


    /**
     * One preferences node for the package, shared by every instance, so the last URL and the
     * history carry across sessions.
     */
    private static final Preferences PREFERENCES = Preferences.userNodeForPackage(ValidatableURLField.class);
    private static final String LAST_URL_KEY = "Luma.LoginUrl";
    private static final String URL_HISTORY_KEY = "Luma.LoginUrlHistory";
    /**
     * These addresses are listed first in the combo, ahead of the saved history.
     */
    private final String[] STANDARD_URLS = new String[] {
            "https://app-one.luma-dev.example/",
            "https://app-two.luma-dev.example/",
            "https://app-three.luma-dev.example/"
    };


    public ValidatableURLField() {
        // MigLayout insets go top, left, bottom, right; only the left is forced to zero, with "n"
        // leaving the others at their defaults.
        setLayout(new MigLayout(new LC().fillX().insets("n", "0", "n", "n")));
        // Must run before the caution colour is applied, so that reset can later restore the
        // label's default foreground.
        standardColor = labelOne.getForeground();
        labelOne.setText(wrapHtml(BROWSER_CAUTION));
        labelOne.setForeground(BROWSER_CAUTION_COLOR);

        if(shouldShowDeveloperLoginOptions()) {
            GComboBox combo = new GComboBox(getSavedUrls());
            combo.setEditable(true);
            field = combo;
        } else {
            field = new GTextField("");
        }
        // Equal minimum and maximum widths fix the field and both labels at 350 pixels.
        add(field, new CC().wrap().growX().maxWidth("" + WIDTH).minWidth("" + WIDTH));
        add(labelOne, new CC().wrap().maxWidth("" + WIDTH).minWidth("" + WIDTH));
        add(labelTwo, new CC().wrap().maxWidth("" + WIDTH).minWidth("" + WIDTH));
        setText(PREFERENCES.get(LAST_URL_KEY, ""));
    }

    private static boolean shouldShowDeveloperLoginOptions() {
        return !PrivateApiUtilities.isRunningFromADistribution() || LumaSettings.shouldShowDeveloperLoginOptions();
    }

    private String[] getSavedUrls() {
        // The LinkedHashSet keeps insertion order and drops repeats. Saved history also contains
        // the standard URLs, so they appear only once, at the front.
        Set<String> urls = new LinkedHashSet<String>(Arrays.asList(STANDARD_URLS));
        urls.addAll(StringUtilities.stringToList(PREFERENCES.get(URL_HISTORY_KEY, "")));
        return urls.toArray(new String[0]);
    }

    /**
     * Splits only words longer than 43 characters, putting <br> after every 43-character chunk.
     * For example, a 100-character word becomes 43, <br>, 43, <br>, 14. A word of exactly 86
     * characters gets a single break and no trailing one, because the loop needs more than 43
     * characters left.
     */
    private String wrapHtml(String text) {
        String[] words = text.split(" ");
        int maxLen = 43;
        for (int i = 0; i < words.length; i++) {
            String word = words[i];
            int length = word.length();
            if (length > maxLen) {
                StringBuilder wrappedWord = new StringBuilder();
                int wordWrapCnt = 0;
                while (wordWrapCnt + maxLen < length) {
                    wrappedWord.append(word, wordWrapCnt, wordWrapCnt + maxLen);
                    wordWrapCnt += maxLen;
                    wrappedWord.append("<br>");

                }
                wrappedWord.append(word, wordWrapCnt, word.length());
                words[i] = wrappedWord.toString();
            }
        }
        return String.format("<html>%s</html>", String.join(" ", words));
    }


    /**
     * Text of only spaces is not empty, so it passes the first check and fails at parsing instead.
     * On success the labels go back to the caution.
     */
    public boolean isURLValid() {
        if (getText().isEmpty()) {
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
     * Puts the caution back in the first label without an icon and blanks the second label.
     */
    void reset() {
        labelOne.setIcon(null);
        labelOne.setText(wrapHtml(BROWSER_CAUTION));
        labelOne.setForeground(BROWSER_CAUTION_COLOR);
        labelTwo.setText(wrapHtml(" "));
        labelTwo.setForeground(standardColor);
        revalidate();
    }


     /**
      * Moves the caution to the second label so it stays visible below the warning.
      */
     void showWarning(String warning){
        labelOne.setText(wrapHtml(warning));
        labelOne.setIcon(icon);
         labelOne.setForeground(UI.General.getErrorBorder());
         labelTwo.setText(wrapHtml(BROWSER_CAUTION));
         labelTwo.setForeground(BROWSER_CAUTION_COLOR);
        revalidate();
    }

     boolean isUrlValid() {
        try {
            this.url = new URL(trimUrl(getText()));
            url.toURI();
            PREFERENCES.put(LAST_URL_KEY, getText());
            return true;
        } catch (MalformedURLException | URISyntaxException e) {
            return false;
        }
    }

    /**
     * In plain text-field mode nothing is recorded. A new entry is appended to the combo, and then
     * the whole item list is written back.
     */
    void addCurrentlySelectedItemToList() {
        if (field instanceof GComboBox) {
            GComboBox combo = (GComboBox) field;
            String entered = (String) combo.getSelectedItem();
            if (entered == null || entered.isEmpty()) {
                return;
            }
            for (int i = 0; i < combo.getItemCount(); i++) {
                if (entered.equals(combo.getItemAt(i))) {
                    return;
                }
            }
            combo.addItem(entered);
            saveUrlHistory(combo);
        }
    }

    private static void saveUrlHistory(GComboBox<String> combo) {
        List<String> items = new ArrayList<String>();
        for (int i = 0; i < combo.getItemCount(); i++) {
            items.add(combo.getItemAt(i));
        }
        // Writes every combo item, including the standard URLs, which getSavedUrls removes again
        // as duplicates on the next load.
        PREFERENCES.put(URL_HISTORY_KEY, StringUtilities.listToString(items, 8192));
    }


    private String trimUrl(String toTrim) {
        String result = toTrim.trim();
        if (result.endsWith("/")) {
            result = result.substring(0, result.length() - 1);
        }
        return result;
    }


    private String getText() {
        if (field instanceof JTextComponent) {
            return ((JTextComponent)field).getText();
        } else if (field instanceof GComboBox) {
            String selected = (String) ((GComboBox)field).getSelectedItem();
            // A combo box with nothing selected reads as empty text, which isURLValid reports as a
            // missing URL.
            return selected == null ? "" : selected;
        }
        throw new IllegalStateException("Unknown component used as login url field");
    }

    private void setText(String text) {
        if (field instanceof JTextComponent) {
            ((JTextComponent)field).setText(text);
        } else if (field instanceof GComboBox) {
            ((GComboBox)field).setSelectedItem(text);
        } else {
            throw new IllegalStateException("Unknown component used as login url field");
        }
    }
}
