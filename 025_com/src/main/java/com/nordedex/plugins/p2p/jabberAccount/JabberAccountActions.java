/*
 * Builds the Collaboration menu and toolbar actions for one Jabber account and keeps them in step
 * with a JabberAccountService: connect or disconnect, add contact, do-not-disturb, edit details,
 * remove account, and a chat action obtained from ChatService. The action handlers read the
 * accountService field when clicked rather than capturing it, so setAccountService can swap or
 * clear the service later. setAccountService registers a connection listener on the account,
 * replays the current connection state into it, syncs the do-not-disturb toggle from the presence
 * mode, and enables or disables the non-chat actions depending on whether a service is present.
 * Edited account details pass through AccountDetailsValidator, which blocks duplicates, warns
 * before changes that drop the contact list, and applies accepted changes on a background thread.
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
import com.nordedex.plugins.p2p.global.AccountSetRegistry;
import com.nordedex.plugins.p2p.global.AccountSetService;
import com.nordedex.plugins.p2p.jabberAccount.gui.AddContactDialog;
import com.nordedex.plugins.p2p.jabberAccount.gui.EditAccountDialog;
import com.nordedex.utilities.ChangeValidator;

import java.awt.event.ActionEvent;
import java.util.Arrays;
import java.util.List;

import org.jivesoftware.smack.packet.Presence;

import unnamed.ConnectionListener;

public class JabberAccountActions {

    final NordedexAction addContactAction;
    public final NordedexAction connectAction;
    final GeneiousAction.ToggleAction doNotDisturbAction;
    private final NordedexAction editAccountAction, removeAccountAction;
    /**
     * Not part of the enable or disable pass in setAccountService, so its enabled state is
     * whatever ChatService gives it.
     */
    private NordedexAction chatAction;

    public JabberAccountActions(final AccountSetService accountSetService, JabberAccountService accountService, final boolean mainDiscovery) {
        // Assigned before the chat action is created because that step reads the field;
        // setAccountService at the end assigns it again and does the listener wiring.
        this.accountService = accountService;
        addContactAction = new NordedexAction(new NordedexActionOptions("Add Contact...", "Add a new contact to this account", addContactIcon, null, GeneiousActionOptions.MainMenu.Collaboration, mainDiscovery, false, null, true, 0.32)) {
            public void actionDone(ActionEvent event) {
                // The connection is checked at click time, so the add-contact dialog only opens
                // while the account is connected.
                if(!JabberAccountActions.this.accountService.getAccount().isConnected2()) {
                    Dialogs.showMessageDialog("Not connected");
                } else {
                    AddContactDialog addContactDialog = new AddContactDialog(JabberAccountActions.this.accountService.getAccount());
                    addContactDialog.setVisible(true);
                }
            }
        };       
        connectAction = new NordedexAction(new NordedexActionOptions("Connect", "Connect this account to the server", connectIcon, null, GeneiousActionOptions.MainMenu.Collaboration, mainDiscovery, false, null, true, 0.05).setToolbarName("Connect/Disconnect Jabber Account")) {
            public void actionDone(ActionEvent event) {
                // Disabled at once so a second click cannot start another toggle while this one is
                // in progress; within this class, only the enable pass in setAccountService turns
                // it back on.
                setEnabled(false);
                JabberAccountActions.this.accountService.toggleConnection();                
            }
        };
        doNotDisturbAction = new GeneiousAction.ToggleAction(new NordedexActionOptions("Do Not Disturb Mode", "Do Not Disturb mode", IconUtilities.getIcons("busy_group32.png"), null, GeneiousActionOptions.MainMenu.Collaboration, mainDiscovery, false, null, true, 0.16)) {
            public void actionToggled(ActionEvent e, boolean newState) {
                // The busy flag is taken from the toggle's current selection.
                JabberAccountActions.this.accountService.setBusy(isSelected());               
            }
        };
        editAccountAction = new NordedexAction(new NordedexActionOptions("Edit Account Details...", "Edit account details", null, null, GeneiousActionOptions.MainMenu.Collaboration, mainDiscovery, false, null, true, 0.84)) {
            public void actionDone(ActionEvent event) {
                // The account's current object is the original that the validator compares edits
                // against, so re-entering identical details counts as no change.
                EditAccountDialog.showDialog(new AccountDetailsValidator(accountSetService, JabberAccountActions.this.accountService.getAccount()), JabberAccountActions.this.accountService.getAccount(), accountSetService.getDialogOwner());
            }
        };
        removeAccountAction = new NordedexAction(new NordedexActionOptions("Remove Account...", "Remove this account permanently", null, null, GeneiousActionOptions.MainMenu.Collaboration, mainDiscovery, false, null, true, 0.86)) {
            public void actionDone(ActionEvent event) {
                JabberAccountActions.this.accountService.removeAccount();
            }
        };
        
        // Guards against a null service, in which case the chat action is built with a null chat
        // service.
        chatAction = ChatService.createNewChatAction(this.accountService == null ? null : this.accountService.getChatService(), mainDiscovery);
        
        // Runs the same wiring and enable pass that a later service change would, including the
        // case where the service is null.
        setAccountService(this.accountService);
    }

    /**
     * Static, so the icons load once when the class initializes and every instance shares them.
     */
    final static Icons connectIcon = IconUtilities.getIcons("connect16.png");
    private final static Icons addContactIcon = IconUtilities.getIcons("addContact16.png");
    final static Icons disconnectIcon = IconUtilities.getIcons("disconnect16.png");

    /**
     * Field initializers run before the constructor body, so this null is replaced by the
     * constructor's assignment rather than overwriting it.
     */
    JabberAccountService accountService = null;
    public void setAccountService(final JabberAccountService accountService) {
        this.accountService = accountService;
        if(accountService != null) {
            accountService.getAccount().addListener(connectionListener);
            // Replays the current state into the listener so the actions match an account that is
            // already connected or disconnected without waiting for an event.
            if(accountService.getAccount().isConnected2()) {
                connectionListener.onConnected();
            } else {
                connectionListener.onDisconnected();
            }
            doNotDisturbAction.setSelected(accountService.getPresenceMode() == Presence.Mode.DO_NOT_DISTURB);
        }
        for(final GeneiousAction action : getActions()) {
            if(action != chatAction) {
                // The runnable reads the method parameter, so a null service disables each action
                // and a non-null one enables it; the change is handed to
                // ThreadUtilities.invokeNowOrLater rather than made directly.
                ThreadUtilities.invokeNowOrLater(new Runnable() {
                    public void run() {
                        action.setEnabled(accountService != null);
                    }
                });
            }
        }        
    }

    /**
     * Initialized before the constructor body runs, so it is already non-null when the constructor
     * calls setAccountService.
     */
    private ConnectionListener connectionListener = new ConnectionStateListener(this);

    public List<GeneiousAction> getActions() {
        // Builds a fresh fixed-size list on each call, in this order; chatAction may be whatever
        // ChatService returned, including null.
        return Arrays.<GeneiousAction>asList(connectAction, addContactAction, editAccountAction, removeAccountAction, chatAction, doNotDisturbAction);
    }

    private static class AccountDetailsValidator extends ChangeValidator<JabberAccount> {
        private final JabberAccount original;
        private final AccountSetService accountSetService;       

        AccountDetailsValidator(AccountSetService accountSetService, JabberAccount original) {
            this.original = original;
            this.accountSetService = accountSetService;
        }

        /**
         * The return value reflects only the duplicate check; declining the warning or a failed
         * update still returns true once the details are unique.
         */
        @Override
        public boolean validate(final JabberAccount account) {
            // make sure there's not already an account set up with the same credentials
            boolean valid = account.equals(original) || (!((AccountSetRegistry)accountSetService.getRegistry()).containsAccount(account));
            if (valid) {
                boolean wantsToContinue = true;
                // The warning is skipped only for a connected account with an empty contact list;
                // a disconnected account always gets it, because its roster size cannot be relied
                // on.
                if (!original.isConnected2() || (original.getRoster().getEntryCount() > 0)) {
                    List<String> changedFields = original.getChangedFields(account);
                    if (changedFields.size() != 0) {
                        StringBuilder valuePlural = new StringBuilder("You are changing this account's ");
                        valuePlural.append(changedFields.get(0));
                        // Joins the field names into a sentence: [a, b, c] becomes "a, b and c",
                        // [a, b] becomes "a and b", and [a] stays "a".
                        for (int i = 1; i < changedFields.size()-1; i++) {
                            valuePlural.append(", ").append(changedFields.get(i));
                        }
                        if (changedFields.size() > 1) {
                            valuePlural.append(" and ").append(changedFields.get(changedFields.size()-1));
                        }
                        valuePlural.append(". Changing ");
                        valuePlural.append(changedFields.size() == 1 ? "this value" : "these values");
                        valuePlural.append(
                                " will effectively create a new account and")
                                .append(" your contact list will be lost.\n\n")
                                .append("Do you want to proceed?");
                        wantsToContinue = Dialogs.showYesNoDialog(valuePlural.toString(), "Information", null, Dialogs.DialogIcon.WARNING);
                    }
                }
                if (wantsToContinue) {
                    // updateFrom runs off the calling thread because, as its error message shows,
                    // it tries to connect with the new values; it returns null on success and a
                    // reason string on failure.
                    new Thread("Accept edited account details") {
                        @Override
                        public void run() {
                            String errorMsg = original.updateFrom(account);
                            if (errorMsg != null) {
                                Dialogs.showMessageDialog(
                                        "The account could not connect with these values.  Reason:\n\n"
                                                + errorMsg + "\n\nThe account's values have not been changed.",
                                        "Could Not Connect", null, Dialogs.DialogIcon.ERROR);
                            } else {
                                // Registered accounts are told of the change only after a
                                // successful update.
                                accountSetService.accountsChanged();
                            }
                        };
                    }.start();
                }
            } else { // new username matches some other account
                // Reached when the edited details match a different registered account; validate
                // then returns false.
                Dialogs.showDialog(new Dialogs.DialogOptions(new String[]{"OK"}, "Error setting account details", null, Dialogs.DialogIcon.INFORMATION), "You have already set up an account with the same details.");
            }
            return valid;
        }
    };
}
