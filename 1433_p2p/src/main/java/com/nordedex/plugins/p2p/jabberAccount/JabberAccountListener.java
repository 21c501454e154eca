/*
 * Turns account connection and roster events into updates on the account service. Each status
 * callback queues a Swing task that sets a message, a ServiceStatus and an icon refresh on
 * accountService.a_3, and skips the task when a_3 is null at run time. The two disconnect
 * callbacks also call accountService.a() unless the service's shuttingDown flag is set. Roster
 * callbacks look up the RosterEntryService stored under a contact's bare address, create and
 * register one when it is missing, and then refresh it. The presence callback also hands the chat
 * service a flag computed from all online entries.
 */
package com.nordedex.plugins.p2p.jabberAccount;

import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.plugins.p2p.rosterEntry.RosterEntryService;

import javax.swing.SwingUtilities;

import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.RosterPacket;
import org.jivesoftware.smack.util.StringUtils;

import unnamed.bK;

/**
 * Holds only a back reference to its account service, and reads and writes that service's
 * package-private fields directly.
 */
class JabberAccountListener extends bK {
    final JabberAccountService accountService;

    JabberAccountListener(JabberAccountService accountService) {
        this.accountService = accountService;
    }

    public void c() {
        // invokeLater moves the status writes onto the Swing event thread whatever thread fires
        // the callback. The null check sits inside the task, so a_3 is read when the task runs,
        // not when it is queued.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                if(accountService.a_3 == null){
                    return;
                }
                accountService.a_3.setMessage(accountService.account + " connecting...");
                accountService.a_3.statusChanged(GeneiousService.ServiceStatus.BUSY);
                accountService.a_3.iconsChanged();
            }
        });
    }

    public void d() {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                if(accountService.a_3 == null){
                    return;
                }
                accountService.a_3.setMessage(accountService.account + " disconnecting...");
                accountService.a_3.statusChanged(GeneiousService.ServiceStatus.BUSY);
                accountService.a_3.iconsChanged();
            }
        });
    }

    public void b() {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                // Logged before the null check, so the line appears even when a_3 is unset.
                JabberAccountService.LOG.fine(accountService.account.a_3() + " connected");
                if(accountService.a_3 == null){
                    return;
                }
                accountService.a_3.setMessage(accountService.account + " connected");
                accountService.a_3.statusChanged(GeneiousService.ServiceStatus.AVAILABLE);
                accountService.a_3.iconsChanged();
            }
        });
    }

    public void a() {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                JabberAccountService.LOG.fine(accountService.account.a_3() + " disconnected");
                if(accountService.a_3 == null){
                    return;
                }
                accountService.a_3.setMessage(accountService.account + " disconnected");
                accountService.a_3.statusChanged(GeneiousService.ServiceStatus.UNAVAILABLE);
                accountService.a_3.iconsChanged();
            }
        });
        // The UI update above is only queued, but this check runs at once on the calling thread.
        // Once _shutdown has set shuttingDown, the follow-up call is skipped.
        if (!accountService.shuttingDown) {
            accountService.a();
        }
    }

    public void e() {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                // Unlike a(), no message is set here, so a_3 keeps whatever text it last showed.
                JabberAccountService.LOG.fine(accountService.account.a_3() + " disconnected with error");
                if(accountService.a_3 == null){
                    return;
                }
                accountService.a_3.statusChanged(GeneiousService.ServiceStatus.UNAVAILABLE);
                accountService.a_3.iconsChanged();
            }
        });
        if (!accountService.shuttingDown) {
            accountService.a();
        }
    }

    public void b(String message) {
        // isBusy is false, so only the message changes and the status and icons are left as they
        // are.
        accountService.setStatusMessage(message, false);
    }

    public void a(RosterEntry rosterEntry) {
        b(rosterEntry);
    }

    @Override
    public void a(String user) {
        // Nothing happens when no service exists for user.
        RosterEntryService service = accountService.getRosterEntryService(user);
        if(service != null){
            // The entry is sent an UNSUBSCRIBED presence before being removed through b, which
            // also drops it from rosterEntryServices.
            service.a(new Presence(Presence.Type.UNSUBSCRIBED));
            accountService.b(service);
        }
    }

    public void b(RosterEntry rosterEntry) {
        JabberAccountService.LOG.fine(rosterEntry.getUser());
        // The lookup uses the bare address, so any resource part of the JID is dropped first; the
        // log line above shows it unstripped.
        String user = StringUtils.parseBareAddress(rosterEntry.getUser());
        // This local shadows the field, which is why the field is reached through
        // this.accountService below.
        RosterEntryService accountService = this.accountService.getRosterEntryService(user);
        if (accountService != null) {
            accountService.a(rosterEntry);
        }
        Roster roster = this.accountService.account.a_9();
        // A new service is built only when none exists and a_9() returned a Roster. With a null
        // roster, nothing is created and the method ends at the null check below.
        if (accountService == null && roster != null) {
            accountService = new RosterEntryService(this.accountService, rosterEntry, this.accountService.getUniqueID());
            // An entry of type NONE with no pending status is removed from the roster, but its new
            // service is still registered below.
            if (RosterPacket.ItemType.NONE.equals(rosterEntry.getType()) && rosterEntry.getStatus() == null) {
                try {
                    roster.removeEntry(rosterEntry);
                } catch (XMPPException e) {
                    // The failure is only logged, and registration goes on.
                    e.printStackTrace();
                    JabberAccountService.LOG.severe(e.toString());
                }
            }
            else {
                JabberAccountService.LOG.fine(rosterEntry.getUser() + ":" + this.accountService.getUniqueID());
            }
            // addRosterEntryService ignores a name that already has a service and a JID that g.b
            // rejects.
            this.accountService.addRosterEntryService(accountService);
        }
        RosterEntryService childService = accountService;
        if (childService == null) {
            return;
        }
        // Existing and newly created services are refreshed the same way, d() before b().
        childService.d();
        childService.b();
    }

    public void a(String user, Presence presence) {
        RosterEntry entry = accountService.account.a_9().getEntry(StringUtils.parseBareAddress(user));
        RosterEntryService entryService = null;
        synchronized (accountService.rosterEntryServices) {
            // These blocks lock the same map as addRosterEntryService and getOnlineServices.
            // Between the lookup and the add, another thread may register the same user, and
            // addRosterEntryService then keeps only the first.
            entryService = accountService.getRosterEntryService(StringUtils.parseBareAddress(user));
        }
        if (entryService == null) {
            entryService = new RosterEntryService(accountService, entry, accountService.getUniqueID());
            synchronized (accountService.rosterEntryServices) {
                accountService.addRosterEntryService(entryService);
            }
        }
        RosterEntryService childService = entryService;
        childService.d();
        // status becomes true if any online service reports b_4(). For example, three online
        // services giving false, true, false yield true.
        boolean status = false;
        for(RosterEntryService service : accountService.getOnlineServices()){
            if(service.b_4()){
                status = true;
            }
        }
        accountService.chatService.a(status, true);
    }

    @Override
    public void f() {
        if(accountService.a_3 == null){
            return;
        }
        // Unlike the status callbacks, this runs directly on the calling thread.
        accountService.a_3.nameChanged();
    }
}
