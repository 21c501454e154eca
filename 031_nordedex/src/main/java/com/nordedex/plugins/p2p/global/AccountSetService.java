/*
 * Runs the top-level collaboration service, with one JabberAccountService child per stored
 * account. initialize builds a service for each account in the store, fills the shared RPC
 * registry with method handlers and passes it to the peer service. Accounts confirmed in the add
 * dialog go through accountListener into addAccount, which stores the account and creates its
 * service. removeAccount undoes both steps and flushes preferences. Whenever the child count
 * changes, the account actions are rebound to the sole account service, or to null when there are
 * zero or several.
 */
package com.nordedex.plugins.p2p.global;

import com.nordedex.geneious.plugins.NordedexAction;
import com.nordedex.geneious.plugins.NordedexActionOptions;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.GeneiousServiceListener;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.plugins.p2p.ContainerService;
import com.nordedex.plugins.p2p.global.gui.AccountSetPanel;
import com.nordedex.plugins.p2p.jabberAccount.JabberAccountService;
import com.nordedex.plugins.p2p.jabberAccount.c;
import com.nordedex.plugins.p2p.jabberAccount.gui.k;
import com.nordedex.plugins.p2p.jabberAccount.r;
import com.nordedex.plugins.p2p.peerService.rpc.methods.e;
import com.nordedex.plugins.p2p.peerService.rpc.methods.g;
import com.nordedex.plugins.p2p.peerService.rpc.methods.h;
import com.nordedex.plugins.p2p.rosterEntry.l;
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

/**
 * The service to collaborate in
 *
 */
@SuppressWarnings({"MismatchedReadAndWriteOfArray"})
public class AccountSetService extends ContainerService {
    // Persistent account store; it is iterable over accounts and also backs getPreferences and the
    // flushes.
    private final b accountStore;
    private AccountSetPanel panel;

    // Maps each account to its running service; addAccount uses the keys to refuse accounts that
    // already have one.
    private Map<r, JabberAccountService> accounts = new HashMap<r, JabberAccountService>();
    public static String uniqueId = "BMCollaboration";
    public static String name = "Collaboration";


    public Collection<JabberAccountService> getAccounts(){
        return accounts.values();
    }

    public void flushPreferences(){
        accountStore.a("Flushing preferences");
    }

    public Preferences getPreferences(){
        return accountStore.a_3();
    }

    public AccountSetService(b accountStore) {
        super(accountStore);
        this.accountStore = accountStore;
        // Sets a static Smack default that applies to every Roster created afterwards in this JVM.
        Roster.setDefaultSubscriptionMode(2);
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return "Share data and chat with other " +
                com.nordedex.geneious.common.f.c() + " users.<br>" +
                "To start using Collaboration, create an account by clicking below.";
    }

    public String getHelp() {
        StringBuilder help = new StringBuilder();
        help.append("Collaboration ");
        help.append(" lets you chat and share documents with other ").append(com.nordedex.geneious.common.f.c()).append(" collaboration users.");
        help.append("<h3>Getting Started</h3>");
        help.append("Choose Collaboration -> 'Add New Account...', ");
        help.append("enter your preferred login details and click OK. ");
        help.append(com.nordedex.geneious.common.f.c()).append(" will then automatically create an account ");
        help.append("on the server for you. If you know you already have an account you ");
        help.append("can also connect to it.<br><br>");
        help.append("After you have added your account to ");
        help.append(com.nordedex.geneious.common.f.c());
        help.append(" you can then add contacts and begin sharing ");
        help.append("your documents. Select your account and this panel will tell you how to do this.<br><br>");
        return help.toString();
    }

    public Icons getIcons() {
        return IconUtilities.getIcons("group32.png");
    }

    public String getUniqueID() {
        return uniqueId;
    }

    public void initialize(GeneiousServiceListener listener){
        super.initialize(listener);
        // The store's a() runs before its accounts are iterated, and each account yields one
        // service.
        accountStore.a();
        for (r account : accountStore) {
            createAccountService(account);
        }
        // Takes the shared registry from a_4 and registers every handler. Some handlers receive
        // this service so they can reach its accounts. The registry is handed to the peer service
        // only after it is filled.
        com.nordedex.plugins.p2p.peerService.rpc.d d = com.nordedex.plugins.p2p.peerService.rpc.d.a_4();
        d.a(new com.nordedex.plugins.p2p.peerService.rpc.methods.k());
        d.a(new com.nordedex.plugins.p2p.peerService.rpc.methods.f(this));
        d.a(new com.nordedex.plugins.p2p.peerService.rpc.methods.retrievedocumentmethod.a(this));
        d.a(new dK());
        d.a(new cj());
        d.a(new A());
        d.a(new h());
        d.a(new dh());
        d.a(new eR());
        d.a(new V());
        d.a(new bK());
        d.a(new eS());
        d.a(new fc());
        d.a(new g());
        d.a(new com.nordedex.plugins.p2p.peerService.rpc.methods.d(this));
        d.a(new e());
        d.a(new com.nordedex.plugins.p2p.peerService.rpc.methods.c(this));
        d.a(new fl());
        d.a(new fW());

        com.nordedex.plugins.p2p.peerService.b.a(d);
    }

    public JPanel getPanel() {
        // Created on first request and reused afterwards; this method is not synchronized.
        if(panel==null)panel = new AccountSetPanel(this, accountListener, getPreferences());
        return panel;
    }

    public void removeAccount(r account){
        // The account's c() runs and the account leaves the store even when no service exists for
        // it. The service removal and the flush happen only when a service was mapped.
        account.c();
        this.accountStore.b(account);
        JabberAccountService accountServiceBeingRemoved = accounts.remove(account);
        if(accountServiceBeingRemoved != null) {
            removeAccountService(accountServiceBeingRemoved);
            this.accountStore.a("Flush preferences after p2p account removed");
        }
    }

    // Feeds the add-account dialog. a_2 and b reject accounts already in the store and show a
    // dialog. a() adds the account and then flushes even when addAccount returns false.
    private final br<r> accountListener = new br<r>() {
        @Override
        public void a(r account) {
            super.a(account);
            addAccount(account);
            accountStore.a("Flush preferences after p2p account added");
        }

        public boolean a_2(r account) {
            boolean alreadyExisted = accountStore.a_2(account);
            if(alreadyExisted) Dialogs.showMessageDialog("Cannot add this account because this account has already been added","Account Already Exists", null, Dialogs.DialogIcon.INFORMATION);
            return !alreadyExisted;
        }

        public void a() {
            showDuplicateError();
        }

        @Override
        public boolean b(Object object) {
            // Any argument that is not an account throws ClassCastException here.
            return a_2((r) object);
        }
    };

    private void showDuplicateError() {
        Dialogs.showDialog(new Dialogs.DialogOptions(new String[]{"OK"}, "Error setting account details", null, Dialogs.DialogIcon.INFORMATION), "You have already set up an account with the same details.");
    }

    // The service is attached as a child before it is recorded in the map.
    private void createAccountService(r account) {
        JabberAccountService accountService = new JabberAccountService(this, account);
        addAccountService(accountService);
        accounts.put(account, accountService);
    }

    public boolean addAccount(r account) {
        // An account that already has a service is not stored again, and the method returns false.
        if(!accounts.containsKey(account)) {
            accountStore.a(account);
            createAccountService(account);
            return true;
        }
        return false;
    }

    private final GeneiousAction addAccountAction = new NordedexAction(new NordedexActionOptions("Add New Account...", "Create a new jabber account", null, null, GeneiousActionOptions.MainMenu.Collaboration, true, false, null, true, 0.82)) {
        public void actionDone(ActionEvent e) {
            // Passes accountListener so accounts confirmed in the dialog reach addAccount.
            k.a(accountListener, getPreferences());
        }
    };

    // Built once; addAccountService and removeAccountService rebind it with a().
    private c accountActions = new c(this, null, false);
    private l rosterActions = new l(null, null, false);

    @Override
    public List<GeneiousAction> getActionsAlwaysEnabled() {
        List<GeneiousAction> allActions = new ArrayList<GeneiousAction>();
        allActions.add(addAccountAction);
        // Dividers sit at 0.1, 0.3 and 0.8 in the Collaboration menu, grouping the add action
        // (0.82), the account actions and the roster actions.
        allActions.add(new GeneiousAction.Divider().setMainMenuLocation(GeneiousActionOptions.MainMenu.Collaboration, .1));
        allActions.addAll(accountActions.a());
        allActions.add(new GeneiousAction.Divider().setMainMenuLocation(GeneiousActionOptions.MainMenu.Collaboration, .3));
        allActions.addAll(rosterActions.a());
        allActions.add(new GeneiousAction.Divider().setMainMenuLocation(GeneiousActionOptions.MainMenu.Collaboration, .8));
        return allActions;
    }

    public synchronized void addAccountService(JabberAccountService accountService) {
        super.b(accountService);
        // The first child makes a_3's size 1, so the actions bind to it; adding a second makes it
        // 2 and binds null.
        accountActions.a(a_3.size()==1?accountService:null);
    }

    public synchronized void removeAccountService(JabberAccountService accountService) {
        super.a(accountService);
        // When one service remains, it is cast and bound; this assumes every child is a
        // JabberAccountService.
        accountActions.a(a_3.size()==1?(JabberAccountService) a_3.iterator().next():null);
    }


    @Override
    public boolean isProOnly() {
        return true;
    }

    @Override
    public void a(GeneiousService service) {
        removeAccountService((JabberAccountService) service);
    }

    @Override
    public void b(GeneiousService service) {
        addAccountService((JabberAccountService) service);
    }
}
