/*
 * Keeps a persisted history of login entries (username, password, server), shows them as rows with
 * Login and Edit buttons, and passes the chosen credentials to registered listeners. The
 * constructor restores stored preferences, which brings back the history and three hidden
 * "previous" fields. rememberLogin works on a fresh instance: it stores or updates an entry,
 * records the last-used values and saves. loginWithPreviousDetails finds the entry matching those
 * hidden values and triggers its Login button. That button saves preferences, checks the fields
 * and dispatches a LoginDetails through the shared EventDispatcher.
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

public class SuperLogin {
    /**
     * Shared by the Login button of every history row, so each listener added through
     * addLoginListener receives every LoginDetails that passes the missing-field check.
     */
    private final EventDispatcher<LoginDetails> logins = new EventDispatcher<>();
    private final SuperLoginOptions options;

    public SuperLogin() {
        options = new SuperLoginOptions();
        // Runs after SuperLoginOptions is built, so stored entries and previous values replace the
        // defaults set in its field initializers.
        options.restorePreferences();
    }

    /**
     * Persists the whole options tree, meaning the history entries and the three hidden
     * previous-login fields.
     */
    public void savePreferences2() {
        options.savePreferences();
    }

    public JPanel getPanel() {
        return options.getPanel();
    }

    public void loginWithPreviousDetails() {
        // One message shared by both failure paths below: missing previous values, and no history
        // entry matching them.
        Runnable message = () -> Dialogs.showMessageDialog("No previous login details, select one manually or login to re-enable this function",
                "No Previous Logins",
                null,
                Dialogs.DialogIcon.INFORMATION);
        String previousUsername = options.usernameOption.getValue();
        String previousServerUrl = options.serverUrlOption.getValue();
        String previousServerName = options.serverNameOption.getValue();
        // A lookup needs a username and at least one of the two server values; whitespace-only
        // counts as blank.
        if (previousUsername.isBlank() || (previousServerUrl.isBlank() && previousServerName.isBlank())) {
            message.run();
            return;
        }

        // The entry's server field is compared with the stored URL value first and then with the
        // stored name value, because rememberLogin keeps both. Matching is case-insensitive.
        Options found = options.findLogin(previousUsername, previousServerUrl);
        if (found == null) {
            found = options.findLogin(previousUsername, previousServerName);
            if (found == null) {
                message.run();
                return;
            }
        }

        // Reuses the row's own Login listeners, so the automatic login runs the same save, check
        // and dispatch steps as a manual click.
        Options.ButtonOption o = (Options.ButtonOption) found.getOption("login");
        ((Options.ButtonOption)o).fireActionListeners();
    }

    /**
     * Builds a throwaway instance whose constructor restores stored preferences, so this works
     * without an existing UI. For example, rememberLogin("ann", "pw", "srvA", "nucA") updates the
     * password of an entry for ann at srvA or nucA, or else adds one with server srvA. It then
     * records all three values as the previous login and saves.
     */
    public static void rememberLogin(String username, String password, String server, String nucleusUrl) {
        SuperLogin superLogin = new SuperLogin();
        superLogin.options.storeLogin(username, password, server, nucleusUrl);
        superLogin.options.usernameOption.setValue(username);
        superLogin.options.serverUrlOption.setValue(server);
        superLogin.options.serverNameOption.setValue(nucleusUrl);
        superLogin.options.savePreferences();
    }

    /**
     * Inner, non-static class, so the row listeners can reach SuperLogin.this.options and the
     * logins dispatcher.
     */
    private class SuperLoginOptions extends Options {
        /**
         * Every row in the history is built from the template returned by createLoginOptions. This
         * initializer runs before the constructor body below.
         */
        Options.MultipleOptions loginHistory = addMultipleOptions("loginHistory", createLoginOptions(), false);
        /**
         * These three fields hold the last remembered login. They are saved with the rest of the
         * options but never shown.
         */
        StringOption usernameOption = addStringOption("previousUsername", "Previous Username", "");
        StringOption serverUrlOption = addStringOption("previousServerUrl", "Previous Server Url", "");
        StringOption serverNameOption = addStringOption("previousServerName", "Previous Server Name", "");

        private SuperLoginOptions() {
            loginHistory.setButtonVisibility(true, true);
            // Rebuilds each row's "label_2" text as "username @ server " whenever the history
            // changes, so rows stay titled after edits, additions and removals.
            SimpleListener listener = () -> {
                for (Options c : loginHistory.getValues()) {
                    Option username = c.getOption("details.username");
                    Option server = c.getOption("details.server");
                    Option label = c.getOption("label_2");
                    label.setValue(username.getValue() + " @ " + server.getValue() + " ");
                }
            };
            loginHistory.addChangeListener(listener);
            usernameOption.setVisible(false);
            serverUrlOption.setVisible(false);
            serverNameOption.setVisible(false);
        }

        /**
         * Template for one history row: a horizontal strip with a spacer label, a Login button, an
         * Edit button and a second label, then a hidden "details" child holding username, password
         * and server. The server field defaults to "DEV".
         */
        private Options createLoginOptions() {
            Options loginHistoryEntryOptions = new Options(SuperLoginOptions.class);
            // Keeps the username, password and server saved while their details child is hidden,
            // which is its normal state.
            loginHistoryEntryOptions.setSavePreferencesForInvisibleChildOptions(true);
            Options detailsOptions = new Options(SuperLoginOptions.class);
            detailsOptions.setVisible(false);

            loginHistoryEntryOptions.setPlaceOptionsOnLeft(true);

            loginHistoryEntryOptions.beginAlignHorizontally();
            loginHistoryEntryOptions.addLabel(" ");
            Options.ButtonOption loginButtonOption = loginHistoryEntryOptions.addButtonOption("login", "", "Login", StandardIcons.rightPointer.getIcons().getIcon16(), 0);
            // Button values are not persisted; only the details fields carry data between
            // sessions.
            loginButtonOption.setShouldSaveValue(false);
            Options.ButtonOption editLoginButtonOption = loginHistoryEntryOptions.addButtonOption("edit", "", "", StandardIcons.edit.getIcons().getIcon16(), 1);
            editLoginButtonOption.setShouldSaveValue(false);
            loginHistoryEntryOptions.addLabel("placeholder");
            loginHistoryEntryOptions.endAlignHorizontally();
            loginHistoryEntryOptions.addChildOptions("details", "Details", "The finer details of your account", detailsOptions, true);
            loginHistoryEntryOptions.addDivider("");

            int arbitraryNoColumns = 30;
            detailsOptions.addStringOption("username", "Username  ", "").setNumberOfColumns(arbitraryNoColumns);
            detailsOptions.addCustomOption(new PasswordOption("password", "Password  ", false, true));
            detailsOptions.addStringOption("server", "Server (URL or name) ", "DEV").setNumberOfColumns(arbitraryNoColumns);

            // The template is shared by all rows, so the listener finds its own row through the
            // "AssociatedOption" client property of the clicked component. A click while the
            // details are open saves them and closes them, and a click while they are closed opens
            // them. The icon then shows save while the details are open and edit while they are
            // closed.
            editLoginButtonOption.addActionListener(e -> {
                Options.ButtonOption o = (Options.ButtonOption) ((JComponent) (e.getSource())).getClientProperty("AssociatedOption");
                Options details = (Options) o.getParentOptions().getChildOptions().get("details");
                if (details.isVisible()) {
                    savePreferences();
                }
                details.setVisible(!details.isVisible());
                o.setValue("");

                // Relies on the option's component being a JPanel whose first child is the
                // JButton.
                JPanel buttonPanel = (JPanel) o.getComponent();
                JButton button = (JButton) buttonPanel.getComponent(0);
                StandardIcons icon = details.isVisible() ? StandardIcons.save : StandardIcons.edit;
                button.setIcon(icon.getIcons().getIcon16());
            });

            loginButtonOption.addActionListener(e -> {
                Options.ButtonOption o = (Options.ButtonOption) ((JComponent) (e.getSource())).getClientProperty("AssociatedOption");
                Options loginAttempt = o.getParentOptions();

                // Saves before the check, so edits made in the row persist even when the login is
                // refused for missing fields.
                SuperLogin.this.options.savePreferences();

                LoginDetails login = new LoginDetails(loginAttempt.getOption("details.username").getValueAsString(),
                        ((PasswordOption) loginAttempt.getOption("details.password")).getPassword(),
                        loginAttempt.getOption("details.server").getValueAsString());
                List<String> missing = login.getMissingFields();
                if (!missing.isEmpty()) {
                    Dialogs.showMessageDialog("Cannot login due to missing fields:\n\n" + StringUtilities.join("\n", missing), "Cannot Login", null, Dialogs.DialogIcon.INFORMATION);
                    return;
                }
                logins.fire(login);
            });

            return loginHistoryEntryOptions;
        }

        /**
         * Linear scan over the history that returns the first row whose username and server both
         * match, ignoring case. It returns null when no row matches.
         */
        public Options findLogin(String username, String server) {
            for (Options c : loginHistory.getValues()) {
                Option usernameOption = c.getOption("details.username");
                Option serverOption = c.getOption("details.server");

                if (usernameOption.getValueAsString().equalsIgnoreCase(username) && serverOption.getValueAsString().equalsIgnoreCase(server)) {
                    return c;
                }
            }
            return null;
        }

        /**
         * A matching row, found by server first and then by nucleusUrl, only has its password
         * replaced. Otherwise a new row is appended with server, not nucleusUrl, as its server
         * field.
         */
        public void storeLogin(String username, String password, String server, String nucleusUrl) {
            Options loginHistoryEntryOptions = findLogin(username, server);
            if (loginHistoryEntryOptions != null) {
                loginHistoryEntryOptions.setValue("details.password", password);
                return;
            }
            loginHistoryEntryOptions = findLogin(username, nucleusUrl);
            if (loginHistoryEntryOptions != null) {
                loginHistoryEntryOptions.setValue("details.password", password);
                return;
            }
            Options newEntry = loginHistory.addValue(true);
            newEntry.setValue("details.username", username);
            newEntry.setValue("details.password", password);
            newEntry.setValue("details.server", server);
        }
    }

    public void addLoginListener(Listener<LoginDetails> listener) {
        logins.addListener(listener);
    }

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
         * Username and server use isBlank, so whitespace-only values count as missing, while
         * password uses isEmpty, so a password of spaces passes. All three fields must be
         * non-null. For example, ("", "x", " ") yields [username, server name or URL].
         */
        public List<String> getMissingFields() {
            List<String> missing = new ArrayList<>();
            if (username.isBlank()) {
                missing.add("username");
            }
            if (password.isEmpty()) {
                missing.add("password");
            }
            if (server.isBlank()) {
                missing.add("server name or URL");
            }
            return missing;
        }
    }
}
