/*
 * Keeps a list of saved logins in preferences and raises login events from it. SuperLoginOptions
 * builds one editable row per login from the template made by createHistoryOptions: a login
 * button, an edit toggle, up and down buttons, and a hidden details group holding username,
 * password, server and note. Clicking a row's login button reads that row's details and passes
 * them to the registered login listeners. rememberLogin and loginWithSavedDetails both match rows
 * by username plus server, ignoring case, using the "previous" values stored in hidden options
 * alongside the list.
 */
package com.nordedex.plugins.cloud.ui;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.PasswordOption;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;

import org.virion.jam.util.SimpleListener;

/**
 * Allows a user to save multiple different logins and log in with one of them.  These are stored in preferences.
 */
public class SuperLogin {

    /**
     * Receives the LoginDetails built when a row's login button is pressed with every required
     * field filled in.
     */
    private final ListenerList<LoginDetails> loginListeners = new ListenerList<>();
    private final SuperLoginOptions options;

    /**
     * Preferences are restored here, so each new instance starts from the last saved state.
     */
    public SuperLogin() {
        this.options = new SuperLoginOptions();
        options.restorePreferences();
    }

    public void savePreferences2() {
        options.savePreferences();
    }

    public JPanel getPanel() {
        return options.getPanel();
    }

    /**
     * Replays the last remembered login without user input. A blank previous username, or both
     * previous server values blank, or no matching row, shows an information dialog instead.
     */
    public void loginWithSavedDetails() {
        Runnable onNoOptions = () ->
                Dialogs.showMessageDialog("No previous login details, select one manually or login to re-enable this function", "No Previous Logins", null, Dialogs.DialogIcon.INFORMATION);

        String previousUsername = options.previousUsernameOption.getValue();
        if(previousUsername.isBlank()) {
            onNoOptions.run();
            return;
        }

        String previousServerUrl = options.previousServerUrlOption.getValue();
        String previousServerName = options.previousServerNameOption.getValue();
        if(previousServerUrl.isBlank() && previousServerName.isBlank()){
            onNoOptions.run();
            return;
        }

        // The URL is tried before the name because a stored row's server field may hold either
        // one.
        Options options = this.options.findEntry(previousUsername, previousServerUrl);
        if(options == null) {
            options = this.options.findEntry(previousUsername, previousServerName);
            if(options == null) {
                onNoOptions.run();
                return;
            }
        }

        // Fires the same action listeners as clicking this row's login button, so the details are
        // read and checked exactly as a manual login would be.
        Options.ButtonOption login = (Options.ButtonOption) options.getOption("login");
        login.fireActionListeners();
    }

    /**
     * Uses a throwaway instance: its constructor restores preferences, so the existing list is
     * loaded and then written back whole along with the new login.
     */
    public static void rememberLogin(String username, String password, String serverUrl, String serverName) {
        SuperLogin superLogin = new SuperLogin();
        superLogin.options.storeLogin(username, password, serverUrl, serverName);
        superLogin.options.previousUsernameOption.setValue(username);
        superLogin.options.previousServerUrlOption.setValue(serverUrl);
        superLogin.options.previousServerNameOption.setValue(serverName);
        superLogin.options.savePreferences();
    }

    /**
     * The options tree behind the panel; field values and row contents persist through the Options
     * preference methods.
     */
    private class SuperLoginOptions extends Options {
        private final MultipleOptions loginHistory;

        private final StringOption previousUsernameOption;
        private final StringOption previousServerUrlOption;
        private final StringOption previousServerNameOption;

        private SuperLoginOptions() {
            loginHistory = addMultipleOptions("loginHistory", createHistoryOptions(), false);
            previousUsernameOption = addStringOption("previousUsername", "Previous Username", "");
            previousServerUrlOption = addStringOption("previousServerUrl", "Previous Server Url", "");
            previousServerNameOption = addStringOption("previousServerName", "Previous Server Name", "");
            loginHistory.setButtonVisibility(true, true);
            // Rebuilds each row's display text from its details on any list change, so edits and
            // swaps show without any other refresh step.
            SimpleListener listener = () -> {
                List<Options> values = loginHistory.getValues();
                for(int i = 0; i < values.size(); i++) {
                    Options entry = values.get(i);
                    Option username = entry.getOption("details.username");
                    Option serverUrl = entry.getOption("details.server");
                    String footnote = entry.getOption("details.note").getValueAsString();
                    Option loginLabel = entry.getOption("label_2");
                    loginLabel.setValue(username.getValue() + " @ " + serverUrl.getValue() + " ");
                    Option loginFootnote = entry.getOption("label_3");
                    // A null note gives an empty footnote; otherwise the note is shown in italic
                    // HTML.
                    loginFootnote.setValue(footnote == null ? "" : "<html><i>" + footnote + "</i></html>");
                }
                updateButtonStates(values);
            };
            loginHistory.addChangeListener(listener);
            updateButtonStates(loginHistory.getValues());

            previousUsernameOption.setVisible(false);
            previousServerUrlOption.setVisible(false);
            previousServerNameOption.setVisible(false);
        }

        /**
         * Only the first row loses its up button and only the last loses its down button. With
         * three rows, row 0 gets up off and down on, row 1 gets both on, and row 2 gets up on and
         * down off. A single row gets both off.
         */
        private void updateButtonStates(List<Options> values) {
            for(int i = 0; i < values.size(); i++) {
                Options entry = values.get(i);
                ButtonOption up = (ButtonOption) entry.getOption("up");
                ButtonOption down = (ButtonOption) entry.getOption("down");
                up.setEnabled(i > 0);
                down.setEnabled(i < values.size() - 1);
            }
        }

        /**
         * Builds the template row for loginHistory. The option names "login", "edit", "up", "down"
         * and the "details." paths are looked up by name elsewhere, so renaming them here breaks
         * those lookups.
         */
        private Options createHistoryOptions() {
            Options optionsEntry = new Options(SuperLoginOptions.class);
            // The details group starts invisible, and this asks the entry to save preferences for
            // invisible children too.
            optionsEntry.setSavePreferencesForInvisibleChildOptions(true);

            Options details = new Options(SuperLoginOptions.class);
            details.setVisible(false);

            optionsEntry.setPlaceOptionsOnLeft(true);
            optionsEntry.beginAlignHorizontally();
            optionsEntry.addLabel(" ");
            ButtonOption loginButton = optionsEntry.addButtonOption("login", "", "Login", StandardIcons.rightPointer.getIcons().getIcon16(), 0);
            // Buttons are excluded from saved values, since they carry no data.
            loginButton.setShouldSaveValue(false);
            ButtonOption detailsButton = optionsEntry.addButtonOption("edit", "", "", StandardIcons.edit.getIcons().getIcon16(), 1);
            detailsButton.setShouldSaveValue(false);
            ButtonOption upButton = optionsEntry.addButtonOption("up", "", "", StandardIcons.upPointer.getIcons().getIcon16(), 1);
            upButton.setShouldSaveValue(false);
            ButtonOption downButton = optionsEntry.addButtonOption("down", "", "", StandardIcons.downPointer.getIcons().getIcon16(), 1);
            downButton.setShouldSaveValue(false);
            optionsEntry.addLabel("placeholder");
            optionsEntry.endAlignHorizontally();
            optionsEntry.addLabel("");

            optionsEntry.addChildOptions("details", "Details", "The finer details of your account", details, true);
            optionsEntry.addDivider("");

            int lineLength = 30;
            details.addStringOption("username", "Username  ", "").setNumberOfColumns(lineLength);
            details.addCustomOption(new PasswordOption("password", "Password  ", false, true));
            // New rows default the server field to "DEV".
            details.addStringOption("server", "Server (URL or name) ", "DEV").setNumberOfColumns(lineLength);
            details.addStringOption("note", "Note  ", "").setNumberOfColumns(lineLength);

            // Toggles the row's details group. It saves before hiding, so closing the editor
            // commits the edits. The button icon then switches between save (open) and edit
            // (closed).
            detailsButton.addActionListener(e -> {
                ButtonOption associatedOption = (ButtonOption) ((JComponent) e.getSource()).getClientProperty("AssociatedOption");
                Options detailsOptions = (Options) associatedOption.getParentOptions().getChildOptions().get("details");
                if(detailsOptions.isVisible()) {
                    savePreferences();
                }
                detailsOptions.setVisible(!detailsOptions.isVisible());
                associatedOption.setValue("");
                StandardIcons icon = detailsOptions.isVisible() ? StandardIcons.save : StandardIcons.edit;
                // Assumes the option's component is a panel whose first child is the actual
                // button.
                JButton button = (JButton) ((JPanel) associatedOption.getComponent()).getComponent(0);
                button.setIcon(icon.getIcons().getIcon16());
            });
            // Each listener finds its own row through the AssociatedOption client property of the
            // clicked component, because one template listener serves every row.
            upButton.addActionListener(e -> {
                ButtonOption associatedOption = (ButtonOption) ((JComponent) e.getSource()).getClientProperty("AssociatedOption");
                Options parent = associatedOption.getParentOptions();
                moveUp(parent);
            });
            downButton.addActionListener(e -> {
                ButtonOption associatedOption = (ButtonOption) ((JComponent) e.getSource()).getClientProperty("AssociatedOption");
                Options parent = associatedOption.getParentOptions();
                moveDown(parent);
            });
            loginButton.addActionListener(e -> {
                ButtonOption associatedOption = (ButtonOption) ((JComponent) e.getSource()).getClientProperty("AssociatedOption");
                Options parent = associatedOption.getParentOptions();

                // Saving first persists any edits still in an open details group before they are
                // read.
                SuperLogin.this.options.savePreferences();
                LoginDetails loginDetails = new LoginDetails(
                        parent.getOption("details.username").getValueAsString(),
                        ((PasswordOption)parent.getOption("details.password")).getPassword(),
                        parent.getOption("details.server").getValueAsString()
                );
                // If anything is missing, the user gets a dialog and the listeners are not called.
                List<String> missingFields = loginDetails.getMissingFields();
                if(!missingFields.isEmpty()) {
                    Dialogs.showMessageDialog("Cannot login due to missing fields:\n\n" +
                            StringUtilities.join("\n", missingFields), "Cannot Login", null, Dialogs.DialogIcon.INFORMATION);
                    return;
                }

                loginListeners.fire(loginDetails);
            });
            return optionsEntry;
        }

        /**
         * Returns the first row in list order whose username and server both match, ignoring case,
         * or null. The second argument is compared against whatever the row's server field holds,
         * URL or name alike.
         */
        public Options findEntry(String username, String serverUrlOrName) {
            List<Options> values = loginHistory.getValues();
            for(Options entry : values) {
                if(entry.getOption("details.username").getValueAsString().equalsIgnoreCase(username) &&
                        entry.getOption("details.server").getValueAsString().equalsIgnoreCase(serverUrlOrName)) {
                    return entry;
                }
            }

            return null;
        }

        /**
         * A row matched on the URL or the name only has its password replaced. A new row stores
         * the URL, not the name, with an empty note.
         */
        public void storeLogin(String username, String password, String serverUrl, String serverName) {
            Options entry = findEntry(username, serverUrl);
            if(entry != null) {
                entry.setValue("details.password", password);
                return;
            }

            entry = findEntry(username, serverName);
            if(entry != null) {
                entry.setValue("details.password", password);
                return;
            }

            // Appends a row built from the template returned by createHistoryOptions.
            Options newEntry = loginHistory.addValue(true);
            newEntry.setValue("details.username", username);
            newEntry.setValue("details.password", password);
            newEntry.setValue("details.server", serverUrl);
            newEntry.setValue("details.note", "");
        }

        /**
         * Rows are reordered by swapping their contents rather than moving the row objects. An
         * entry not in the list gives index -1, which fails both this check and the one in
         * moveDown, so nothing changes.
         */
        private void moveUp(Options entry) {
            List<Options> values = loginHistory.getValues();
            int entryIndex = values.indexOf(entry);
            if(entryIndex > 0) {
                Options aboveEntry = values.get(entryIndex - 1);
                swapEntries(aboveEntry, entry);
            }
        }

        private void moveDown(Options entry) {
            List<Options> values = loginHistory.getValues();
            int entryIndex = values.indexOf(entry);
            if(entryIndex >= 0 && entryIndex < values.size() - 1) {
                Options belowEntry = values.get(entryIndex + 1);
                swapEntries(entry, belowEntry);
            }
        }

        /**
         * Reads all eight values before writing any, so neither row overwrites data the other
         * still needs. It saves afterwards so the new order persists.
         */
        private void swapEntries(Options e1, Options e2) {
            String e1Username = e1.getOption("details.username").getValueAsString();
            String e1Password = ((PasswordOption)e1.getOption("details.password")).getPassword();
            String e1Server = e1.getOption("details.server").getValueAsString();
            String e1Note = e1.getOption("details.note").getValueAsString();

            String e2Username = e2.getOption("details.username").getValueAsString();
            String e2Password = ((PasswordOption)e2.getOption("details.password")).getPassword();
            String e2Server = e2.getOption("details.server").getValueAsString();
            String e2Note = e2.getOption("details.note").getValueAsString();

            e1.setValue("details.username", e2Username);
            e1.setValue("details.password", e2Password);
            e1.setValue("details.server", e2Server);
            e1.setValue("details.note", e2Note);

            e2.setValue("details.username", e1Username);
            e2.setValue("details.password", e1Password);
            e2.setValue("details.server", e1Server);
            e2.setValue("details.note", e1Note);

            savePreferences();
        }
    }

    /**
     * Listeners are only called for logins that pass getMissingFields.
     */
    public void addLoginListener(LoginListener<LoginDetails> listener) {
        loginListeners.addListener(listener);
    }

    /**
     * Holds the values read from one row at the moment its login button is pressed.
     */
    public static class LoginDetails {
        public final String username;
        public final String password;
        public final String server;

        public LoginDetails(String username, String password, String server) {
            this.username = username;
            this.password = password;
            this.server = server;
        }

        /**
         * Returns the user-facing names of the missing fields, in display order. Username and
         * server count as missing when blank, so whitespace alone fails. The password only fails
         * when empty, so a password of spaces passes. For example, ("", "x", "  ") gives
         * ["username", "server name or URL"].
         */
        public List<String> getMissingFields() {
            List<String> fields = new ArrayList<>();
            if(username.isBlank()) {
                fields.add("username");
            }
            if(password.isEmpty()) {
                fields.add("password");
            }
            if(server.isBlank()) {
                fields.add("server name or URL");
            }
            return fields;
        }
    }
}
