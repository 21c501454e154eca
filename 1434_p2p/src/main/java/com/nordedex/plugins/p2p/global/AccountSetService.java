/*
 * Holds one JabberAccountService per P2pAccount and keeps three collections in step: the
 * AccountStore that persists accounts, the accounts map used to spot duplicates, and the parent
 * container's service list. Accounts enter through initialize, which loads each stored account, or
 * through accountListener, which the panel and the add-account dialog receive and which stores,
 * loads and flushes a new account. initialize also fills the singleton RPC registry with method
 * handlers before passing it to b.a. Adding or removing a service rebinds the account menu
 * actions, which stay bound only while exactly one service exists.
 */
package com.nordedex.plugins.p2p.global;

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
import com.nordedex.plugins.p2p.jabberAccount.AccountMenuActions;
import com.nordedex.plugins.p2p.jabberAccount.JabberAccountService;
import com.nordedex.plugins.p2p.jabberAccount.P2pAccount;
import com.nordedex.plugins.p2p.jabberAccount.gui.AccountDialogs;
import com.nordedex.plugins.p2p.peerService.rpc.methods.e;
import com.nordedex.plugins.p2p.peerService.rpc.methods.g;
import com.nordedex.plugins.p2p.peerService.rpc.methods.h;
import com.nordedex.plugins.p2p.rosterEntry.RosterMenuActions;
import com.nordedex.utilities.br;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.prefs.Preferences;

import javax.swing.JPanel;

import org.jivesoftware.smack.Roster;

import unnamed.A;
import unnamed.V;
import unnamed.bK;
import unnamed.cj;
import unnamed.dK;
import unnamed.dh;
import unnamed.eR;
import unnamed.eS;
import unnamed.fW;
import unnamed.fc;
import unnamed.fl;

public class AccountSetService extends ContainerService<AccountStore, JabberAccountService>
{
    private final AccountStore store;
    private AccountSetPanel panel;
    /**
     * HashMap lookups here rely on P2pAccount's equals and hashCode; addAccount uses the keys to
     * refuse an account that is already loaded.
     */
    private Map<P2pAccount, JabberAccountService> accounts = new HashMap<P2pAccount, JabberAccountService>();

    public static String UNIQUE_ID = "BMCollaboration";
    public static String NAME = "Collaboration";

    /**
     * This is the map's live values view, so it changes as accounts are added or removed.
     */
    public Collection<JabberAccountService> getAccounts() {
        return accounts.values();
    }

    /**
     * Given to the panel and the add-account dialog; b checks an entered account against the
     * store, a(value) adds and flushes it, and a() shows the duplicate-account dialog.
     */
    private final br<P2pAccount> accountListener = new br<P2pAccount>() {

        @Override
        public void a(P2pAccount value)
        {
            super.a(value);
            addAccount(value);
            // addAccount never flushes by itself, so this is where an account added through the
            // listener is flushed.
            store.flush("Flush preferences after p2p account added");
        }

        @Override
        public boolean b(P2pAccount value)
        {
            // Checks the persisted store rather than the accounts map; a hit shows an information
            // dialog and rejects the value.
            boolean alreadyExists = store.contains(value);
            if(alreadyExists) {
                Dialogs.showMessageDialog("Cannot add this account because this account has already been added", "Account Already Exists", null, Dialogs.DialogIcon.INFORMATION);
            }
            return !alreadyExists;
        }

        public void a() {
            showDuplicateAccountError();
        }
    };

    public void flushPreferences() {
        store.flush("Flushing preferences");
    }

    public Preferences getPreferences() {
        return store.getPreferences();
    }

    /**
     * Smack's default subscription mode is a static setting, so it affects every roster created
     * afterwards in the process, not only this service's accounts.
     */
    public AccountSetService(AccountStore store) {
        super(store);
        this.store = store;

        // manual subscription mode
        Roster.setDefaultSubscriptionMode(2);

    }

    public String getName()
    {
        return NAME;
    }

    public String getDescription()
    {
        return "Share data and chat with other " + com.nordedex.geneious.common.f.c() + " users.<br>" + "To start using Collaboration, create an account by clicking below.";
    }

    /**
     * Builds HTML help text, splicing the string from f.c() in at three places.
     */
    public String getHelp()
    {
        final StringBuilder helpString = new StringBuilder();
        helpString.append("Collaboration ").append(" lets you chat and share documents with other ").append(com.nordedex.geneious.common.f.c()).append(" collaboration users.").append("<h3>Getting Started</h3>");
        helpString.append("Choose Collaboration -> 'Add New Account...', ");
        helpString.append("enter your preferred login details and click OK. ");
        helpString.append(com.nordedex.geneious.common.f.c()).append(" will then automatically create an account ").append("on the server for you. If you know you already have an account you ").append("can also connect to it.<br><br>");
        helpString.append("After you have added your account to ");
        helpString.append(com.nordedex.geneious.common.f.c());
        helpString.append(" you can then add contacts and begin sharing ");
        helpString.append("your documents. Select your account and this panel will tell you how to do this.<br><br>");
        return helpString.toString();
    }

    public Icons getIcons()
    {
        return IconUtilities.getIcons("group32.png");
    }

    public String getUniqueID() {
        return UNIQUE_ID;
    }

    /**
     * The parent is initialized first, then the store is loaded so that iterating it yields the
     * saved accounts; each gets its service before any RPC handler is registered.
     */
    public void initialize(GeneiousServiceListener listener) {
        super.initialize(listener);
        store.load();

        for (P2pAccount value : store) {
            loadAccount(value);
        }

        // Handlers go into a shared singleton; those constructed with this get a reference to this
        // service.
        com.nordedex.plugins.p2p.peerService.rpc.d registry = com.nordedex.plugins.p2p.peerService.rpc.d.getInstance();
        registry.register(new com.nordedex.plugins.p2p.peerService.rpc.methods.k());
        registry.register(new com.nordedex.plugins.p2p.peerService.rpc.methods.f(this));
        registry.register(new com.nordedex.plugins.p2p.peerService.rpc.methods.retrievedocumentmethod.a(this));
        registry.register(new dK());
        registry.register(new cj());
        registry.register(new A());
        registry.register(new h());
        registry.register(new dh());
        registry.register(new eR());
        registry.register(new V());
        registry.register(new bK());
        registry.register(new eS());
        registry.register(new fc());
        registry.register(new g());
        registry.register(new com.nordedex.plugins.p2p.peerService.rpc.methods.d(this));
        registry.register(new e());
        registry.register(new com.nordedex.plugins.p2p.peerService.rpc.methods.c(this));
        registry.register(new fl());
        registry.register(new fW());
        // Runs only after every handler above is registered, so b.a receives the filled registry.
        com.nordedex.plugins.p2p.peerService.b.a(registry);

    }

    /**
     * Built on first call and reused, so later calls return the same panel tied to
     * accountListener.
     */
    public JPanel getPanel() {
        if (panel == null) {
            panel = new AccountSetPanel(this, accountListener, getPreferences());
        }
        return panel;
    }

    /**
     * Calls c() on the account, then drops it from the store and the map; the service is removed
     * and the store flushed only if the map held a service for it, so removing an unloaded account
     * is not flushed here.
     */
    public void removeAccount(P2pAccount value) {
        value.c();
        store.remove(value);

        JabberAccountService svc = accounts.remove(value);
        if (svc != null) {
            removeService(svc);
            store.flush("Flush preferences after p2p account removed");
        }
    }

    private void showDuplicateAccountError() {
        Dialogs.DialogOptions options = new Dialogs.DialogOptions(new String[]{"OK"}, "Error setting account details", null, Dialogs.DialogIcon.INFORMATION);
        String helpText = "You have already set up an account with the same details.";
        Dialogs.showDialog(options, helpText);
    }

    /**
     * Registers the service with the container before recording it in the map and never touches
     * the store, which lets initialize use it for accounts already stored.
     */
    private void loadAccount(P2pAccount value) {
        JabberAccountService svc = new JabberAccountService(this, value);
        addService(svc);
        accounts.put(value, svc);
    }

    /**
     * Returns false with no change when the account is already loaded; otherwise it stores then
     * loads it and leaves flushing to the caller.
     */
    public boolean addAccount(P2pAccount value) {

        if (!accounts.containsKey(value)) {
            store.add(value);

            loadAccount(value);
            return true;
        }
        return false;
    }

    /**
     * Collaboration menu item that opens the add-account dialog with accountListener, so accounts
     * entered there pass through the listener.
     */
    private final GeneiousAction addAccountAction = new NordedexAction(new NordedexActionOptions(
        "Add New Account...",
        "Create a new jabber account",
        null, null,
        GeneiousActionOptions.MainMenu.Collaboration, true, false, null, true, 0.82)) {

        public void actionDone(ActionEvent ev)
        {
            AccountDialogs.showAddAccountDialog(accountListener, getPreferences());
        }
    };

    /**
     * Builds a fresh list on each call: the add action, account actions and roster actions, each
     * group followed by a divider.
     */
    public List<GeneiousAction> getActionsAlwaysEnabled() {
        List<GeneiousAction> actions = new ArrayList<GeneiousAction>();
        actions.add(addAccountAction);
        actions.add(new GeneiousAction.Divider().setMainMenuLocation(GeneiousActionOptions.MainMenu.Collaboration, 0.1));
        actions.addAll(accountMenuActions.getActions());
        actions.add(new GeneiousAction.Divider().setMainMenuLocation(GeneiousActionOptions.MainMenu.Collaboration, 0.3));
        actions.addAll(rosterMenuActions.getActions());
        actions.add(new GeneiousAction.Divider().setMainMenuLocation(GeneiousActionOptions.MainMenu.Collaboration, 0.8));
        return actions;
    }

    /**
     * The menu actions bind to s only when it is now the sole service: the first account binds
     * them, and adding a second passes null.
     */
    public synchronized void addService(JabberAccountService s) {
        super.addService(s);
        accountMenuActions.setAccount(services.size() == 1 ? s : null);
    }

    /**
     * After removal the actions bind to the one remaining service if exactly one is left,
     * otherwise to null; with two accounts, removing one binds the other.
     */
    public synchronized void removeService(JabberAccountService s) {
        super.removeService(s);
        accountMenuActions.setAccount(services.size() == 1 ? services.iterator().next() : null);
    }

    /**
     * Set at construction, so both exist before initialize can call addService; the roster actions
     * get no account here and are never rebound in this class.
     */
    private AccountMenuActions accountMenuActions = new AccountMenuActions(this, null, false);
    private RosterMenuActions rosterMenuActions = new RosterMenuActions(null,null,false);

    public boolean isProOnly() {
        return true;
    }
}
