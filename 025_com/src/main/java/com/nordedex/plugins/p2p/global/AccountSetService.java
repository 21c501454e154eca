/*
 * Top-level Collaboration service that keeps one JabberAccountService child for each stored
 * JabberAccount and supplies the Collaboration menu actions. initialize loads the accounts from
 * the AccountStore, creates a child for each, and registers the peer RPC handlers with RpcService,
 * then registers that RpcService with PeerServiceManager. New accounts arrive through
 * accountResultListener, which rejects ones the store already holds, adds the rest and flushes the
 * store on a background thread. removeAccount undoes those steps. The account actions target the
 * account only while exactly one exists.
 */
package com.nordedex.plugins.p2p.global;

import com.nordedex.geneious.common.Program;
import com.nordedex.geneious.plugins.NordedexAction;
import com.nordedex.geneious.plugins.NordedexActionOptions;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.GeneiousServiceListener;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.plugins.p2p.ContainerService;
import com.nordedex.plugins.p2p.global.gui.AccountSetPanel;
import com.nordedex.plugins.p2p.jabberAccount.AccountActions;
import com.nordedex.plugins.p2p.jabberAccount.JabberAccount;
import com.nordedex.plugins.p2p.jabberAccount.JabberAccountService;
import com.nordedex.plugins.p2p.jabberAccount.gui.AccountDialog;
import com.nordedex.plugins.p2p.peerService.PeerServiceManager;
import com.nordedex.plugins.p2p.peerService.rpc.RpcService;
import com.nordedex.plugins.p2p.peerService.rpc.methods.GetDocumentCountMethod;
import com.nordedex.plugins.p2p.peerService.rpc.methods.GetPluginDocumentMethod;
import com.nordedex.plugins.p2p.peerService.rpc.methods.GetRemoteFoldersMethod;
import com.nordedex.plugins.p2p.peerService.rpc.methods.GetSearchFieldsMethod;
import com.nordedex.plugins.p2p.peerService.rpc.methods.NotifyCancelledRequestingFileMethod;
import com.nordedex.plugins.p2p.peerService.rpc.methods.NotifyFileRequestsComingMethod;
import com.nordedex.plugins.p2p.peerService.rpc.methods.NotifyFinishedSendingFileMethod;
import com.nordedex.plugins.p2p.peerService.rpc.methods.SetDocumentCountMethod;
import com.nordedex.plugins.p2p.peerService.rpc.methods.SetRemoteFoldersMethod;
import com.nordedex.plugins.p2p.peerService.rpc.methods.SetSearchFieldsMethod;
import com.nordedex.plugins.p2p.peerService.rpc.methods.retrievedocumentmethod.RetrieveDocumentMethod;
import com.nordedex.plugins.p2p.rosterEntry.RosterEntryActions;
import com.nordedex.utilities.ValidatingResultListener;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.prefs.Preferences;

import javax.swing.JPanel;

import org.jivesoftware.smack.Roster;

import unnamed.AddAnnotatedPluginDocumentMethod;
import unnamed.AddPluginDocumentMethod;
import unnamed.IssueWarningMethod;
import unnamed.NoLongerListeningMethod;
import unnamed.RemoveMethod;
import unnamed.SetFinalStatusMethod;
import unnamed.SetPropertyFieldsMethod;
import unnamed.SetStatusMethod;

public class AccountSetService extends ContainerService<AccountStore, JabberAccountService> {

    private final AccountStore accountStore;
    private AccountSetPanel accountPanel;
    /**
     * Maps each account to its child service. addAccount uses this map, not the store, to detect
     * duplicates, so both depend on JabberAccount equality.
     */
    private Map<JabberAccount, JabberAccountService> accountServices = new HashMap<JabberAccount, JabberAccountService>();
    /**
     * Returned by getUniqueID and getName; CollaborationPlugin also uses NAME as the plugin name.
     */
    public static String UNIQUE_ID = "BMCollaboration";
    public static String NAME = "Collaboration";

    /**
     * HashMap.values() is a live view, so later additions and removals show through it.
     */
    public Collection<JabberAccountService> getAccountServices() {
        return accountServices.values();
    }

    /**
     * Receives accounts entered in the add-account dialog and the account panel. wouldAcceptResult
     * refuses an account the store already holds and tells the user why. processResult adds an
     * accepted account and saves it. onUnacceptableResult shows the error dialog.
     */
    private final ValidatingResultListener<JabberAccount> accountResultListener = new ValidatingResultListener<JabberAccount>() {
        @Override
        public void processResult(JabberAccount result) {
            super.processResult(result);
            addAccount(result);
            // flushInBackground writes the whole account set on its own thread, after the account
            // is already in the store and map.
            accountStore.flushInBackground("Flush preferences after p2p account added");
        }

        @Override
        public boolean wouldAcceptResult(JabberAccount result) {
            // The duplicate check goes by the store's set, which compares accounts with
            // JabberAccount equality.
            boolean alreadyExists = accountStore.containsAccount(result);
            if (alreadyExists) {
                Dialogs.showMessageDialog("Cannot add this account because this account has already been added", "Account Already Exists", null, Dialogs.DialogIcon.INFORMATION);
            }
            return !alreadyExists;
        }

        @Override
        public void onUnacceptableResult() {
            showAccountError();
        }
    };

    /**
     * Returns at once; the write happens on a thread started by the store.
     */
    public void flushPreferences() {
        accountStore.flushInBackground("Flushing preferences");
    }

    public Preferences getPreferences() {
        return accountStore.getPreferences();
    }

    public AccountSetService(AccountStore accountStore) {
        super(accountStore);
        this.accountStore = accountStore;
        // Force manual approval of everyone who wants to
        // add us as a contact.
        Roster.setDefaultSubscriptionMode(2);
    }


    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public String getDescription() {
        return "Share data and chat with other " + Program.name() + " users.<br>"
                + "To start using Collaboration, create an account by clicking below.";
    }

    /**
     * Builds HTML text with <h3> and <br> markup, inserting Program.name() wherever the program is
     * mentioned.
     */
    public String getHelp() {
        StringBuilder help = new StringBuilder();
        help.append("Collaboration ").append(" lets you chat and share documents with other ").append(Program.name()).append(" collaboration users.")
                .append("<h3>Getting Started</h3>");

        help.append("Choose Collaboration -> 'Add New Account...', ");
        help.append("enter your preferred login details and click OK. ");
        help.append(Program.name()).append(" will then automatically create an account ")
                .append("on the server for you. If you know you already have an account you ")
                .append("can also connect to it.<br><br>");

        help.append("After you have added your account to ");
        help.append(Program.name());
        help.append(" you can then add contacts and begin sharing ");
        help.append("your documents. Select your account and this panel will tell you how to do this.<br><br>");
        return help.toString();
    }

    public Icons getIcons() {
        return IconUtilities.getIcons("group32.png");
    }

    public String getUniqueID() {
        return UNIQUE_ID;
    }

    @Override
    public void initialize(GeneiousServiceListener serviceListener) {
        super.initialize(serviceListener);
        // Accounts must be loaded before the store is iterated, or no child services would be
        // created.
        accountStore.loadAccounts();
        for (JabberAccount account : accountStore) {
            createAccountService(account);
        }

        // Every handler goes to the shared RpcService instance. SetSearchFieldsMethod,
        // RetrieveDocumentMethod, SetRemoteFoldersMethod and SetDocumentCountMethod are given this
        // service as a constructor argument.
        RpcService rpcService = RpcService.getInstance();
        rpcService.registerHandler(new GetSearchFieldsMethod());
        rpcService.registerHandler(new SetSearchFieldsMethod(this));
        rpcService.registerHandler(new RetrieveDocumentMethod(this));
        rpcService.registerHandler(new AddAnnotatedPluginDocumentMethod());
        rpcService.registerHandler(new RemoveMethod());
        rpcService.registerHandler(new NotifyCancelledRequestingFileMethod());
        rpcService.registerHandler(new NotifyFinishedSendingFileMethod());
        rpcService.registerHandler(new NotifyFileRequestsComingMethod());
        rpcService.registerHandler(new AddPluginDocumentMethod());
        rpcService.registerHandler(new GetPluginDocumentMethod());
        rpcService.registerHandler(new SetStatusMethod());
        rpcService.registerHandler(new SetFinalStatusMethod());
        rpcService.registerHandler(new IssueWarningMethod());
        rpcService.registerHandler(new GetRemoteFoldersMethod());
        rpcService.registerHandler(new SetRemoteFoldersMethod(this));
        rpcService.registerHandler(new GetDocumentCountMethod());
        rpcService.registerHandler(new SetDocumentCountMethod(this));
        rpcService.registerHandler(new SetPropertyFieldsMethod());
        rpcService.registerHandler(new NoLongerListeningMethod());
        // The RpcService is handed to PeerServiceManager only after all its handlers are
        // registered.
        PeerServiceManager.registerService(rpcService);
    }

    /**
     * Created on the first call and reused afterwards.
     */
    public JPanel getPanel() {
        if (accountPanel == null) {
            accountPanel = new AccountSetPanel(this, accountResultListener, getPreferences());
        }
        return accountPanel;
    }

    /**
     * Disconnects first, then drops the account from the store and the map. The child service is
     * removed and preferences flushed only if the map held a service for it.
     */
    public void removeAccount(JabberAccount account) {
        account.disconnect();
        accountStore.removeAccount(account);
        JabberAccountService accountService = accountServices.remove(account);
        if (accountService != null) {
            removeService(accountService);
            accountStore.flushInBackground("Flush preferences after p2p account removed");
        }
    }

    /**
     * Called from the listener's onUnacceptableResult.
     */
    private void showAccountError() {
        Dialogs.showDialog(new Dialogs.DialogOptions(
                new String[]{"OK"},
                "Error setting account details",
                null,
                Dialogs.DialogIcon.INFORMATION), "You have already set up an account with the same details.");
    }

    /**
     * Goes through the overridden addService, which also retargets accountActions, before the
     * service is recorded in the map.
     */
    private void createAccountService(JabberAccount account) {
        JabberAccountService newAccount = new JabberAccountService(this, account);
        addService(newAccount);
        accountServices.put(account, newAccount);
    }

    /**
     * Returns false and changes nothing when this account already has a service. Otherwise it
     * stores the account and creates its service. It does not flush preferences; the listener does
     * that after calling it.
     */
    public boolean addAccount(JabberAccount account) {
        if (!accountServices.containsKey(account)) {
            accountStore.addAccount(account);
            createAccountService(account);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Always-enabled item with priority 0.82 in the Collaboration menu. It opens the new-account
     * dialog, whose result goes to accountResultListener.
     */
    private final GeneiousAction addAccountAction = new NordedexAction(new NordedexActionOptions(
            "Add New Account...",
            "Create a new jabber account",
            null,
            null,
            GeneiousActionOptions.MainMenu.Collaboration,
            true,
            false,
            null, // no user data
            true, //alwaysEnabled
            0.82 //priority of addAccountAction
    )) {
        @Override
        public void actionDone(ActionEvent e) {
            AccountDialog.showNewAccountDialog(accountResultListener, getPreferences());
        }
    };

    /**
     * Builds a new list on each call. The add-account action comes first, then the account actions
     * and then the sharing actions, with dividers at menu positions 0.1, 0.3 and 0.8.
     */
    @Override
    public List<GeneiousAction> getActionsAlwaysEnabled() {
        List<GeneiousAction> actions = new ArrayList<GeneiousAction>();
        actions.add(addAccountAction);
        actions.add(new GeneiousAction.Divider().setMainMenuLocation(GeneiousActionOptions.MainMenu.Collaboration, 0.1));
        actions.addAll(accountActions.getActions());
        actions.add(new GeneiousAction.Divider().setMainMenuLocation(GeneiousActionOptions.MainMenu.Collaboration, 0.3));
        actions.addAll(sharingActions.getActions());
        actions.add(new GeneiousAction.Divider().setMainMenuLocation(GeneiousActionOptions.MainMenu.Collaboration, 0.8));
        return actions;
    }

    @Override
    public synchronized void addService(JabberAccountService jabberAccountService) {
        super.addService(jabberAccountService);
        accountActions.setAccount(services.size() == 1 ? jabberAccountService : null);
    }

    @Override
    public synchronized void removeService(JabberAccountService service) {
        super.removeService(service);
        // If exactly one account remains, the actions switch to it; going from two accounts to
        // one, for example, makes the survivor the target. With zero left the target is null.
        accountActions.setAccount(services.size() == 1 ? services.iterator().next() : null);
    }

    /**
     * Built together with the object, before initialize can reach addService. It starts with this
     * service and a null second argument.
     */
    private AccountActions accountActions = new AccountActions(this, null, false);

    /**
     * Built with null for its first two arguments; getActionsAlwaysEnabled lists its actions.
     */
    private RosterEntryActions sharingActions = new RosterEntryActions(null, null, false);

    public boolean isProOnly() {
        return true;
    }
}
