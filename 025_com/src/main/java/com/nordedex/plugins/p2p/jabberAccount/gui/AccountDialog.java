/*
 * Builds and runs a non-modal Swing form for Jabber account details, used to create a new server
 * account, to register an existing one, or to edit a saved one. The private constructor lays out
 * the fields, fills the server list, pre-fills from a given account and wires the OK action to
 * saveAccount. saveAccount runs validateInput, then buildAccount, then hands the result to the
 * result listener. The mutable newAccount flag is shared state: the radio buttons change it
 * through setExistingAccountMode, and it drives tooltips, the password-confirmation check and the
 * built account's auto-reconnect flag. The two static show methods are the entry points, and the
 * new-account one wraps its listener in CreateAccountListener.
 */
package com.nordedex.plugins.p2p.jabberAccount.gui;

import com.nordedex.geneious.common.Program;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GButton;
import com.nordedex.geneious.publicapi.components.GComboBox;
import com.nordedex.geneious.publicapi.components.GDialog;
import com.nordedex.geneious.publicapi.components.GPanel;
import com.nordedex.geneious.publicapi.components.GTextField;
import com.nordedex.geneious.publicapi.components.OptionsPanel;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;
import com.nordedex.plugins.p2p.global.JabberId;
import com.nordedex.plugins.p2p.jabberAccount.AccountMap;
import com.nordedex.plugins.p2p.jabberAccount.JabberAccount;
import com.nordedex.utilities.ResultListener;
import com.nordedex.utilities.Utils;
import com.nordedex.utilities.ValidatingResultListener;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.prefs.Preferences;

import javax.swing.AbstractAction;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

import org.jivesoftware.smack.XMPPException;

/**
 * A dialog for adding or editing jabber accounts
 */
public class AccountDialog {

    private static class LowerCaseDocument extends PlainDocument {
        public void insertString(int offs, String str, AttributeSet a)
            throws BadLocationException {

            if (str == null) {
                return;
            }
            char[] upper = str.toCharArray();
            for (int i = 0; i < upper.length; i++) {
                upper[i] = Character.toLowerCase(upper[i]);
            }
            super.insertString(offs, new String(upper), a);
        }
    }

    /**
     * Editable host list: hosts known to AccountMap come first, then the remaining loaded hosts in
     * sorted order.
     */
    private JComboBox serverBox = new GComboBox();
    private JTextField serviceNameField = new GTextField();
    private JFormattedTextField portField = new JFormattedTextField();
    private JTextField accountNameField = new GTextField();
    private JTextField usernameField = new GTextField(new LowerCaseDocument(), "", 0);
    private JPasswordField passwordField = new JPasswordField();
    private JPasswordField confirmPasswordField = new JPasswordField();
    private JTextField emailField = new GTextField(new LowerCaseDocument(), "", 0);
    private JLabel confirmPasswordLabel;
    private JLabel emailLabel;
    private JCheckBox connectEveryTimeBox = new JCheckBox("Connect every time I run " + Program.name());
    /**
     * Receives the built account; when null, saveAccount accepts any input that passes validation.
     */
    private ResultListener<JabberAccount> resultListener = null;
    /**
     * Whether the account being edited was already registered, taken from the given account and
     * reset by populateFields. It stays false when no account is given, and that keeps
     * buildAccount from ever calling isModified with a null account.
     */
    private boolean autoConnect;
    final Dialogs.DialogOptions dialogOptions;
    final GPanel mainPanel;
    final OptionsPanel moreOptionsPanel;
    final JabberAccount account;
    /**
     * Not final: setExistingAccountMode flips it, and validateInput, updateTooltips and
     * buildAccount read it.
     */
    boolean newAccount;
    final Dialogs.DialogAction okAction;
    final OptionsPanel optionsPanel;
    /**
     * True exactly when an account was passed in; it locks the username field and leaves out the
     * create/connect radio buttons.
     */
    final boolean editing;
    final Preferences preferences;

    /**
     * Builds the whole form without showing it; account may be null for a fresh form, and
     * resultListener may be null.
     */
    private AccountDialog(ResultListener<JabberAccount> resultListener, final JabberAccount account, boolean newAccount, Preferences preferences) {
        editing = (account != null);
        this.account = account;
        this.preferences = preferences;
        this.autoConnect = account != null && account.registered;
        this.resultListener = resultListener;
        this.newAccount = newAccount;
        optionsPanel = new OptionsPanel(false, false);

        // Only need the switch between new/existing if not editing existing account
        if(!editing) {
            ButtonGroup group = new ButtonGroup();
            // Create starts selected, and each listener passes the connect state into
            // setExistingAccountMode. Selecting create therefore enables the confirm and email
            // inputs, and selecting connect disables them.
            final JRadioButton createRadio = new JRadioButton("Create a new account on the server", true);
            final JRadioButton connectRadio = new JRadioButton("This account already exists, just connect");
            group.add(createRadio);
            group.add(connectRadio);

            GPanel radioPanel = new GPanel(new BorderLayout());
            radioPanel.add(createRadio, BorderLayout.NORTH);
            radioPanel.add(connectRadio, BorderLayout.SOUTH);
            optionsPanel.addSpanningComponent(radioPanel, false, 10);
            optionsPanel.addGap();

            createRadio.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    setExistingAccountMode(!createRadio.isSelected());
                }
            });

            connectRadio.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    setExistingAccountMode(connectRadio.isSelected());
                }
            });

        }

        // "Save" when editing, otherwise "OK"; the help text below quotes the same word.
        final String okText = editing ? "Save" : "OK";

        if(editing) {
            // While editing, the username identifies the stored account, so it cannot be changed.
            usernameField.setEnabled(false);
        }

        optionsPanel.addComponentWithLabel("Username", usernameField, true);
        optionsPanel.addComponentWithLabel("Password", passwordField, true);

        if(newAccount) {
            // Runs before confirmPasswordLabel and emailLabel are assigned, so both labels are
            // still null here; setExistingAccountMode skips null components for this reason.
            setExistingAccountMode(false);
        }

        // The returned label is kept so setExistingAccountMode can grey it out together with its
        // field.
        confirmPasswordLabel = optionsPanel.addComponentWithLabel("Confirm password", confirmPasswordField, true);

        GButton helpButton = new GButton();
        helpButton.setAction(new AbstractAction(null, StandardIcons.help.getIcons().getIcon16()) {
            public void actionPerformed(ActionEvent e) {
                StringBuilder b = new StringBuilder();
                b.append("An email address is not required ");
                b.append("to use collaboration.  However, if you forget the password ");
                b.append("for your account, we can only reset it for you ");
                b.append("if there is an email address associated with the account. ");
                b.append("Since your account can be used from any computer running Geneious, ");
                b.append("your email address is the only way we have of knowing ");
                b.append("that the request to change the password ");
                b.append("came from the real owner of the account. ");
                Dialogs.showMessageDialog(
                        b.toString(),
                        "Why supply your email address?",
                        GuiUtilities.getMainFrame(),
                        Dialogs.DialogIcon.INFORMATION
                );
            }
        });
        // Puts the help button to the right of the email field; the panel, not the bare field,
        // receives the label.
        GPanel emailPanel = new GPanel(new BorderLayout());
        emailPanel.add(emailField, BorderLayout.CENTER);
        emailPanel.add(helpButton, BorderLayout.EAST);

        emailLabel = optionsPanel.addComponentWithLabel("Email address (optional)", emailPanel, true);


        GPanel serverPanel = new GPanel(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        c.fill = GridBagConstraints.HORIZONTAL;
        c.weightx = 1;
        c.weighty = 1;
        c.insets = new Insets(0, 0, 0, 5);
        serverPanel.add(serverBox, c);
        GButton helpButton2 = new GButton("", StandardIcons.help.getIcons().getIcon16());
        helpButton2.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                StringBuilder b = new StringBuilder();
                b.append("Collaboration uses Jabber to let you share files with other users of Geneious.<br><br>");
                b.append("To  add an account, enter a username and password then click ").append(okText).append(".<br><br>");
                b.append("If your account does not already exist on the server you will be prompted to create the<br>");
                b.append("account on the server automatically.  If the account already exists it will connect.<br><br>");
                b.append("Check the box to connect every time Geneious starts.<br><br><br>");
                b.append("<b>MORE OPTIONS</b><br><br>");
                b.append("If you wish to use a different server (on your local network for example) click more<br>");
                b.append("options.  You can then edit the server name, the service name (required for some<br>");
                b.append("services) and the port number.  Consult your Jabber service provider for the correct<br>");
                b.append("values for these.<br><br>");
                b.append("Account Name is simply the name you see in the sevice tree on the left hand side of<br>");
                b.append(Program.name()).append(".<br><br>");
                b.append("Some ").append(Program.name()).append(" Collaboration features may not work with third party service providers.</b><br><br>");

                Dialogs.showMessageDialog(b.toString(), "Account Help", null, Dialogs.DialogIcon.NO_ICON);
            }
        });

        c.weightx = 0;
        c.fill = GridBagConstraints.NONE;
        c.gridwidth = GridBagConstraints.REMAINDER;

        optionsPanel.addComponent(connectEveryTimeBox, true);

        // Advanced connection settings start hidden; show passes this panel to
        // showMoreOptionsDialog as the extra section.
        moreOptionsPanel = new OptionsPanel(false, false);
        moreOptionsPanel.setVisible(false);
        moreOptionsPanel.addComponentWithLabel("Account Name", accountNameField, true);
        moreOptionsPanel.addComponentWithLabel("Server", serverBox, true);
        moreOptionsPanel.addComponentWithLabel("Jabber Service Name", serviceNameField, true);
        moreOptionsPanel.addComponentWithLabel("Port Number", portField, true);

        // sort the servers
        Set<String> servers = JabberAccount.loadHosts();
        // Each known host is added and then removed from the loaded set, so no host is listed
        // twice. Example: loaded {"b.org","a.org","x.net"} and known {"x.net"} give the order
        // x.net, a.org, b.org. Known hosts keep the map's iteration order.
        Set<String> knownServers = AccountMap.getInstance().keySet();
        for (String currentServer : knownServers)
        {
            serverBox.addItem(currentServer);
            servers.remove(currentServer);
        }
        List<String> sortedList = new LinkedList<String>(servers);
        Collections.sort(sortedList);
        for (String server : sortedList)
        {
            serverBox.addItem(server);
        }

        // Fills the port and service for the first listed host if AccountMap knows it; this
        // explicit call is needed because the listener is attached only afterwards.
        onServerSelected();

        // Every later selection change, including a typed host or the selection made by
        // populateFields, re-reads the port and service from AccountMap. Hosts it does not know
        // leave both fields unchanged.
        serverBox.addItemListener(new ItemListener(){

            public void itemStateChanged(ItemEvent e) {
                onServerSelected();
            }
        });

        serverBox.setEditable(true);

        // Runs after onServerSelected, so a fresh form shows 5222 even if the first known host
        // uses another port; populateFields then replaces it for a given account.
        portField.setText(Integer.toString(5222));

        // Editing gives "Edit Account Details"; otherwise newAccount chooses between "Add New
        // Account" and "Register Existing Account".
        String title = (!editing) ? (newAccount ? "Add New Account" : "Register Existing Account") : "Edit Account Details";

        populateFields(account);

        mainPanel = new GPanel(new BorderLayout());
        mainPanel.add(optionsPanel, BorderLayout.CENTER);
        
        okAction = new Dialogs.DialogAction(okText) {
            // The boolean from saveAccount goes back to the dialog framework; it is false when
            // validation fails or the listener rejects the account.
            public boolean performed(GDialog gDialog) {
                return saveAccount();
            }
        };

        updateTooltips();

        confirmPasswordField.setToolTipText("Verification of password above");
        emailField.setToolTipText("To recover your password, should you ever lose it.");
        accountNameField.setToolTipText("Name by which you want to know this account");
        portField.setToolTipText("Port to connect to (usually 5222)");
        serverBox.setToolTipText("Host to connect to; can be any public jabber server or your own");
        serviceNameField.setToolTipText("Only required if different from host name; Leave blank when using "+JabberAccount.defaultHost);

        dialogOptions = new Dialogs.DialogOptions(
                new Dialogs.DialogAction[]{okAction, Dialogs.CANCEL},
                title,
                GuiUtilities.getMainFrame()
        );
        dialogOptions.setModal(false);
    }

    /**
     * Shows the dialog
     */
    public void show() {
        Dialogs.showMoreOptionsDialog(
                dialogOptions,
                mainPanel, moreOptionsPanel);
    }

    /**
     * Static convenience method to show the dialog
     *
     * @param resultListener Object will be provided to the listener if the Save button is pressed
     * @param account        The account to pre-populate the fields with (may be null)
     */
    public static void showAccountDialog(ResultListener<JabberAccount> resultListener, JabberAccount account, Preferences preferences) {
        // Passes newAccount false, so without an account the title is "Register Existing Account"
        // and the built account's auto-reconnect flag starts false.
        new AccountDialog(resultListener, account, false, preferences).show();
    }

    /**
     * Walks the cause chain until some throwable has a non-null message, following
     * getWrappedThrowable for XMPPException and getCause otherwise. Example: an XMPPException
     * without a message that wraps an exception whose message is "Connection refused" yields
     * "Connection refused". Null is returned if nothing in the chain has a message, and t must not
     * be null.
     */
    static String getErrorMessage(Throwable t) {
        String message;
        do {
            message = t.getMessage();
            if (message != null) {
                break;
            }
            Throwable cause;
            if(t instanceof XMPPException) {
                cause = ((XMPPException)t).getWrappedThrowable();
            } else {
                cause = t.getCause();
            }

            if (cause == null) {
                break;
            }
            t = cause;
        } while (message == null);
        return message;
    }

    public static void showNewAccountDialog(final ValidatingResultListener<JabberAccount> syncListener, Preferences preferences) {
        // Wraps the caller's validating listener so the account can be created on the server
        // before it is accepted; newAccount true opens the form in create mode.
        ResultListener<JabberAccount> asyncListener = new CreateAccountListener(syncListener);
        AccountDialog dialog = new AccountDialog(asyncListener, null, true, preferences);
        dialog.show();
    }

    /**
     * Called when the save button is pressed.  Validates that user has correctly
     *  entered data and, if successful, informs result listener and closes dialog
     */
    private boolean saveAccount() {
        // validateInput shows its own error dialog, so a false result needs no further message
        // here.
        boolean valid = validateInput();

        if(!valid) {
            return false;
        }

        JabberAccount result = buildAccount(preferences);
        // A null listener accepts every account that passed validation.
        return (resultListener == null || resultListener.resultAccepted(result));
    }

    private void updateTooltips() {
        // Create mode asks the user to choose credentials; connect mode asks for credentials
        // already on the server.
        if(newAccount) {
            usernameField.setToolTipText("Pick a login name for authentication with the server.  Letters must be lower case.");
            passwordField.setToolTipText("A password of your choosing for authentication with the server");
        }
        else {
            usernameField.setToolTipText("Your login name on the server");
            passwordField.setToolTipText("Your password on the server");
        }
    }

    public void populateFields(JabberAccount account) {
        // A null account leaves the constructor's defaults in place.
        if (account == null) {
            return;
        }

        usernameField.setText(account.getUsername());
        passwordField.setText(account.getPassword());
        confirmPasswordField.setText(account.getPassword());
        emailField.setText(account.getEmail());
        accountNameField.setText(account.getAccountName());
        portField.setText(Integer.toString(account.getPort()));
        // A host that AccountMap does not know is added to the list before it is selected.
        if (!AccountMap.getInstance().containsKey(account.getHost()))
        {
            serverBox.addItem(account.getHost());
        }
        // Selecting a different host fires the item listener, which may replace the port and
        // service with AccountMap's values. The service is then set again from the account, but
        // the port is not.
        serverBox.setSelectedItem(account.getHost());
        serviceNameField.setText(account.getService());
        connectEveryTimeBox.setSelected(account.getAutoConnect());
        // Overrides the constructor's value, which came from the registered field, with
        // isRegistered.
        this.autoConnect = account.isRegistered();
    }


    private JabberAccount buildAccount(Preferences preferences) {
        // Lower-cases the host and parses the port text, which validateInput has already checked.
        // The account stays registered only if autoConnect is set and isModified finds no change.
        // Example: editing a registered account and changing only the account name keeps it
        // registered, while changing the password clears it.
        JabberAccount toReturn = new JabberAccount(usernameField.getText(), new String(passwordField.getPassword()), emailField.getText().length() == 0 ? "" : emailField.getText(), ((String)serverBox.getSelectedItem()).toLowerCase(), serviceNameField.getText(), Integer.parseInt(portField.getText()), accountNameField.getText(), connectEveryTimeBox.isSelected(), autoConnect && !isModified(account), preferences);
        // Stores the create-mode flag as auto-reconnect; CreateAccountListener reads it to decide
        // whether the account must be created on the server first.
        toReturn.setAutoReconnect(newAccount);
        return toReturn;
    }


    /**
     * Compares only connection fields: username, both password fields, port text, selected host
     * and service name; account name, email and the connect checkbox are ignored. The account must
     * not be null. The port is compared as text, so "05222" against port 5222 counts as modified.
     */
    public boolean isModified(JabberAccount account) {
        if(!GeneralUtilities.safeEquals(usernameField.getText(), account.getUsername())) {
            return true;
        }
        if(!GeneralUtilities.safeEquals(new String(passwordField.getPassword()), account.getPassword())) {
            return true;
        }
        if(!GeneralUtilities.safeEquals(new String(confirmPasswordField.getPassword()), account.getPassword())) {
            return true;
        }
        String portString = Integer.toString(account.getPort());
        if(!GeneralUtilities.safeEquals(portField.getText(), portString)) {
            return true;
        }
        if(!GeneralUtilities.safeEquals((String) serverBox.getSelectedItem(), account.getHost())) {
            return true;
        }
        return !GeneralUtilities.safeEquals(serviceNameField.getText(), account.getService());
    }


    /**
     * @return <code>true</code> if the entered data is valid
     */
    private boolean validateInput() {

        // Collects every problem into one HTML list shown in a single dialog, so the user sees all
        // missing items at once.
        StringBuilder errorMessage = new StringBuilder("You have not entered some required information:<ul class=\"noBullet\">");
        boolean showError = false;

        // validate username
        if(usernameField.getText()==null) {
            showError=true;
            errorMessage.append("<li>A username</li>");
        }
        else if(!JabberId.isValidUser(usernameField.getText())) {
            showError=true;
            errorMessage.append("<li>Username must be composed of number and letters</li>");
        }

        // validate server
        if(serverBox.getSelectedItem()==null) {
            showError=true;
            errorMessage.append("<li>A server</li>");
        }
        else if(!JabberId.isValidHost(((String)serverBox.getSelectedItem()))) {
            showError=true;
            errorMessage.append("<li>Server name is invalid</li>");
        }

        // validate port
        if(portField.getText()==null || "".equals(portField.getText())) {
            showError = true;
            errorMessage.append("<li>A port number</li>");
        } else {
            // validatePort returns an error text or null, and any text is added to the list as
            // given.
            String portError = Utils.validatePort(portField.getText());
            if(portError != null) {
                showError = true;
                errorMessage.append("<li>").append(portError).append("</li>");
            }
        }

        // validate password
        if(passwordField.getPassword()==null || passwordField.getPassword().length==0) {
            showError = true;
            errorMessage.append("<li>A password</li>");
        }

        // validate password/confirm
        if((newAccount || editing) && (confirmPasswordField.getPassword()==null || !Arrays.equals(confirmPasswordField.getPassword(), passwordField.getPassword()))) {
            showError = true;
            errorMessage.append("<li>The passwords you entered do not match</li>");
        }

        errorMessage.append("</ul>");
        if(showError) {
            Dialogs.showMessageDialog(errorMessage.toString(), "Invalid Account Details", null, Dialogs.DialogIcon.INFORMATION);
        }
        // True only when no check added an entry.
        return !showError;

    }

    private void onServerSelected() {
        // The lookup uses the selected item as the key, so a typed host is looked up as typed.
        JabberAccount jabberHost = AccountMap.getInstance().get(serverBox.getSelectedItem());
        if (jabberHost != null) {
            portField.setText(Integer.toString(jabberHost.getPort()));
            serviceNameField.setText(jabberHost.getService());
        }
    }

    /**
     * Set whether we are in existing account mode or not
     */
    private void setExistingAccountMode(boolean existing) {
        // Existing-account mode disables these fields and their labels, and create mode enables
        // them; labels may still be null during construction, hence the null check.
        Component[] disableComponents = {confirmPasswordField, emailField, confirmPasswordLabel, emailLabel};
        for (Component component : disableComponents) {
            if(component != null) {
                component.setEnabled(!existing);
            }
        }
        // True in create mode, which also turns on the confirmation check and the built account's
        // auto-reconnect flag.
        newAccount = !existing;
        updateTooltips();
    }

}
