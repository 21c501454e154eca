/*
 * Builds the menu and toolbar actions for one Jabber account: connect or disconnect, add contact,
 * do-not-disturb, edit details, remove and chat. It also keeps their enabled state, labels and
 * icons in step with that account. Each action body reads the current account field rather than
 * the constructor argument, so setAccount can swap the account later. setAccount registers a
 * ConnectionStateListener on the account and pushes the current connection state through it, and
 * the listener then updates the shared action fields on the Swing thread. Values from the details
 * dialog are checked by the nested AccountEditListener and applied on a background thread.
 */
package com.nordedex.plugins.p2p.jabberAccount;

import com.nordedex.geneious.plugins.NordedexAction;
import com.nordedex.geneious.plugins.NordedexActionOptions;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.plugins.p2p.Chat.ChatService;
import com.nordedex.plugins.p2p.global.AccountSetService;
import com.nordedex.plugins.p2p.jabberAccount.gui.AccountDialog;
import com.nordedex.plugins.p2p.jabberAccount.gui.AddContactDialog;
import com.nordedex.utilities.ResultListener;

import java.awt.event.ActionEvent;
import java.util.Arrays;
import java.util.List;

import org.jivesoftware.smack.packet.Presence;

import unnamed.AccountListener;

public class AccountActions {
    /**
     * Package-visible so ConnectionStateListener can enable it only while the account is logged
     * in.
     */
    final NordedexAction addContactAction;
    public final NordedexAction connectAction;
    final GeneiousAction.ToggleAction doNotDisturbAction;

    private final NordedexAction editDetailsAction;
    private final NordedexAction removeAction;

    private NordedexAction chatAction;

    /**
     * Read by every action body and by ConnectionStateListener; when it is null, setAccount leaves
     * every action except chat disabled.
     */
    JabberAccountService account = null;

    public AccountActions(final AccountSetService parent, JabberAccountService account, boolean isAdmin) {
        this.account = account;
        addContactAction = new NordedexAction(new NordedexActionOptions(
                "Add Contact...", "Add a new contact to this account", addContactIcon,
                null, GeneiousActionOptions.MainMenu.Collaboration, isAdmin, false, null, true, 0.32)) {
            @Override
            public void actionDone(ActionEvent e) {
                if(!AccountActions.this.account.getAccount().isConnected()) {
                    Dialogs.showMessageDialog("Not connected");
                } else {
                    new AddContactDialog(
                            AccountActions.this.account.getAccount()).setVisible(true);
                }
            }
        };
        connectAction = new NordedexAction(new NordedexActionOptions("Connect",
                "Connect this account to the server",
                connectIcon, null, GeneiousActionOptions.MainMenu.Collaboration, isAdmin, false, null, true, 0.05)
                .setToolbarName("Connect/Disconnect Jabber Account")) {
            @Override
            public void actionDone(ActionEvent e) {
                // Stays disabled until the listener reports loggedIn or loggedOut and re-enables
                // it with the matching label, so a second click cannot start another connect or
                // disconnect meanwhile.
                setEnabled(false);
                AccountActions.this.account.connectOrDisconnect();
            }
        };
        doNotDisturbAction = new GeneiousAction.ToggleAction(new NordedexActionOptions(
                "Do Not Disturb Mode", "Do Not Disturb mode",
                IconUtilities.getIcons("busy_group32.png"), null, GeneiousActionOptions.MainMenu.Collaboration, isAdmin, false, null, true, 0.16)) {
            @Override
            public void actionToggled(ActionEvent e, boolean selected) {
                // Passes the toggle's selection state after the click to the account.
                AccountActions.this.account.setDoNotDisturb(isSelected());
            }
        };
        editDetailsAction = new NordedexAction(new NordedexActionOptions(
                "Edit Account Details...", "Edit account details",
                null, null, GeneiousActionOptions.MainMenu.Collaboration, isAdmin, false, null, true, 0.84)) {
            @Override
            public void actionDone(ActionEvent e) {
                // The edit listener gets the parent service so it can check for duplicate accounts
                // and save preferences once the change is applied.
                AccountDialog.showAccountDialog(new AccountEditListener(parent, AccountActions.this.account.getAccount()),
                        AccountActions.this.account.getAccount(), parent.getPreferences());
            }
        };
        removeAction = new NordedexAction(new NordedexActionOptions(
                "Remove Account...", "Remove this account permanently",
                null, null, GeneiousActionOptions.MainMenu.Collaboration, isAdmin, false, null, true, 0.86)) {
            @Override
            public void actionDone(ActionEvent e) {
                AccountActions.this.account.removeAccount();
            }
        };
        // A null chat service is passed when there is no account; the chat action's enabled state
        // is left to ChatService, because setAccount skips it.
        chatAction = ChatService.createNewChatAction(this.account == null ? null : this.account.getChatService(), isAdmin);
        // Runs the same state sync as a later account change; connectionListener is already set
        // here because instance field initializers run before the constructor body.
        setAccount(this.account);
    }

    /**
     * Package-visible, like disconnectIcon, so the listener can swap the connect action's icon;
     * being static, they are loaded once when the class initializes, before any instance exists.
     */
    static final Icons connectIcon = IconUtilities.getIcons("connect16.png");
    private static final Icons addContactIcon = IconUtilities.getIcons("addContact16.png");
    static final Icons disconnectIcon = IconUtilities.getIcons("disconnect16.png");


    public void setAccount(JabberAccountService account) {
        this.account = account;
        if(account != null) {
            account.getAccount().addListener(connectionListener);
            // Pushes the current state through the listener so the connect action shows Connect or
            // Disconnect at once instead of waiting for the next connection event.
            if(account.getAccount().isConnected()) {
                connectionListener.loggedIn();
            } else {
                connectionListener.loggedOut();
            }
            doNotDisturbAction.setSelected(account.getPresenceMode() == Presence.Mode.DO_NOT_DISTURB);
        }
        // Enables every action except chat when an account is set and disables them when it is
        // null; invokeNowOrLater keeps the Swing change on the event thread.
        for(final GeneiousAction action : getActions()) {
            if(action != chatAction) {
                ThreadUtilities.invokeNowOrLater(new Runnable() {
                    public void run() {
                        action.setEnabled(account != null);
                    }
                });
            }
        }
    }

    private AccountListener connectionListener = new ConnectionStateListener(this);

    /**
     * Returns a new fixed-size list on each call, always in this order; setAccount walks this same
     * list.
     */
    public List<GeneiousAction> getActions() {
        return Arrays.asList(connectAction, addContactAction, editDetailsAction, removeAction, chatAction, doNotDisturbAction);
    }    


    /**
     * Decides whether values returned from the account dialog can be accepted and, if so, applies
     * them to the original account away from the calling thread.
     */
    private static class AccountEditListener extends ResultListener<JabberAccount> {
        private final JabberAccount original;
        private final AccountSetService accountSet;

        AccountEditListener(AccountSetService accountSet, JabberAccount account) {
            this.original = account;
            this.accountSet = accountSet;
        }

        @Override
        public boolean resultAccepted(final JabberAccount newAccount) {
            // Accepted when the values equal the original or no stored account has them yet;
            // values matching a different existing account are refused with a message, and false
            // is returned.
            boolean isEdit = newAccount.equals(original) || !accountSet.getAccountStore().containsAccount(newAccount);
            if(isEdit) {
                boolean okToProceed = true;
                boolean reconnect = original.isConnected();
                // The warning is skipped only for a connected account with an empty contact list;
                // an unconnected account, or one with contacts, gets it whenever any field
                // changed.
                if(!reconnect || original.getRoster().getEntryCount() > 0) {
                    List<String> changedFields = original.getChangedFields(newAccount);
                    if(changedFields.size() != 0) {
                        // Joins the field names as English: ["a","b","c"] gives "a, b and c",
                        // ["a","b"] gives "a and b", and ["a"] gives just "a"; the loop appends
                        // only the middle names.
                        StringBuilder builder = new StringBuilder("You are changing this account's ");
                        builder.append(changedFields.get(0));
                        for(int i = 1; i < changedFields.size() - 1; i++) {
                            builder.append(", ").append(changedFields.get(i));
                        }

                        if(changedFields.size() > 1) {
                            builder.append(" and ").append(changedFields.get(changedFields.size() - 1));
                        }
                        builder.append(". Changing ")
                               .append(changedFields.size() == 1 ? "this value" : "these values")
                               .append(" will effectively create a new account and")
                               .append(" your contact list will be lost.\n\n")
                               .append("Do you want to proceed?");
                        okToProceed = Dialogs.showYesNoDialog(
                                builder.toString(),
                                "Information", null, Dialogs.DialogIcon.WARNING);
                    }
                }
                if(okToProceed) {
                    // Applying the changes can involve connecting, so it runs on its own thread
                    // and resultAccepted returns before it finishes.
                    new Thread("Accept edited account details") {
                        public void run() {
                            boolean accountEdited = true;
                            // A null return means the changes were applied; any other string is
                            // the reason shown to the user, and preferences are then not flushed.
                            String s = original.applyAccountChanges(newAccount);
                            if(s != null) {
                                accountEdited = false;
                                Dialogs.showMessageDialog("The account could not connect with these values.  Reason:\n\n" + s +
                                        "\n\nThe account's values have not been changed.",
                                        "Could Not Connect", null, Dialogs.DialogIcon.ERROR);
                            }
                            if(accountEdited) {
                                accountSet.flushPreferences();
                            }
                        }
                    }.start();
                }
            } else {
                Dialogs.showDialog(new Dialogs.DialogOptions(new String[]{"OK"}, "Error setting account details", null, Dialogs.DialogIcon.INFORMATION),
                        "You have already set up an account with the same details.");
            }
            // True for an accepted edit even if the background apply later fails.
            return isEdit;
        }

    }

}
