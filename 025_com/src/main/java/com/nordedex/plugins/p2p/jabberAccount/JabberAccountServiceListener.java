/*
 * Turns account connection events into status, message and icon updates for the account service,
 * posting them to the Swing event thread. Keeps the service's per-contact children in line with
 * roster additions, deletions, updates and presence changes. Each presence change also recomputes
 * whether the chat service should listen. On logout or reconnect the children are cleared, except
 * while the service is shutting down.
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

import unnamed.AccountListener;

class JabberAccountServiceListener extends AccountListener {
	final JabberAccountService accountService;

	JabberAccountServiceListener(JabberAccountService accountService) {
		JabberAccountService accountService1 = accountService;
		this.accountService = accountService1;
	}

	@Override
	public void connected() {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				// The null check is inside the runnable because the listener may be unset until
				// initialize has run.
				if (accountService.listener == null) return;
				accountService.listener.setMessage(accountService.account + " connecting...");
				accountService.listener.statusChanged(GeneiousService.ServiceStatus.BUSY);
				accountService.listener.iconsChanged();
			}
		});
	}

	@Override
	public void disconnected() {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				if (accountService.listener == null) return;
				accountService.listener.setMessage(accountService.account + " disconnecting...");
				accountService.listener.statusChanged(GeneiousService.ServiceStatus.BUSY);
				accountService.listener.iconsChanged();
			}
		});
	}

	@Override
	public void loggedIn() {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				JabberAccountService.log.fine(accountService.account.getJid() + " connected");
				if (accountService.listener == null) return;
				accountService.listener.setMessage(accountService.account + " connected");
				accountService.listener.statusChanged(GeneiousService.ServiceStatus.AVAILABLE);
				accountService.listener.iconsChanged();
			}
		});
	}

	@Override
	public void loggedOut() {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				JabberAccountService.log.fine(accountService.account.getJid() + " disconnected");
				if (accountService.listener == null) return;
				accountService.listener.setMessage(accountService.account + " disconnected");
				accountService.listener.statusChanged(GeneiousService.ServiceStatus.UNAVAILABLE);
				accountService.listener.iconsChanged();
			}
		});

		// Runs on the calling thread, not in the posted runnable. It is skipped during shutdown so
		// the children are kept.
		if (!accountService.shuttingDown)
			accountService.clearServices();
	}

	@Override
	public void reconnecting() {
		// Unlike loggedOut, this leaves the status message unchanged and sets only the status and
		// icon.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				JabberAccountService.log.fine(accountService.account.getJid() + " disconnected with error");
				if (accountService.listener == null) return;
				accountService.listener.statusChanged(GeneiousService.ServiceStatus.UNAVAILABLE);
				accountService.listener.iconsChanged();
			}
		});

		if (!accountService.shuttingDown)
			accountService.clearServices();
	}

	@Override
	public void resourceUnavailable(String source) {
		// With busy false, only the message text is shown.
		accountService.updateStatusMessage(source, false);
	}

	@Override
	public void entryAdded(RosterEntry entry) {
		entryUpdated(entry);
	}

	@Override
	public void entryDeleted(String user) {
		// The user string is used as the key as given, without being reduced to a bare address.
		RosterEntryService entryService = accountService.getChildService(user);
		if (entryService != null) {
			// The child is marked unsubscribed before it is removed, so code still holding it sees
			// the final state.
			entryService.setPresence(new Presence(Presence.Type.UNSUBSCRIBED));
			accountService.removeChildService(entryService);
		}
	}

	@Override
	public void entryUpdated(RosterEntry rosterEntry) {
		JabberAccountService.log.fine(rosterEntry.getUser());

		// The resource part is removed before lookup, e.g. "bob@host/Laptop" becomes "bob@host",
		// which matches how children are keyed.
		RosterEntryService entryService = accountService.getChildService(StringUtils.parseBareAddress(rosterEntry.getUser()));
		if (entryService != null)
			entryService.updateRosterEntry(rosterEntry);

		Roster roster = accountService.account.getRoster();

		// A new child is created only when the roster is available; otherwise the method returns
		// below without doing anything more.
		if (entryService == null && roster != null) {
			entryService = new RosterEntryService(accountService, rosterEntry, accountService.getUniqueID());

			// Entries with no subscription type and no pending status are removed from the server
			// roster, but the child service is still added for them.
			if (RosterPacket.ItemType.NONE.equals(rosterEntry.getType()) && rosterEntry.getStatus() == null) {
				try {
					roster.removeEntry(rosterEntry);
				} catch (XMPPException e) {
					e.printStackTrace();
					JabberAccountService.log.severe(e.toString());
				}
			} else
				JabberAccountService.log.fine(rosterEntry.getUser() + ":" + accountService.getUniqueID());

			accountService.addChildService(entryService);
		}

		if (entryService == null)
			return;

		entryService.checkVersionCompatible();

		entryService.refresh();
	}

	@Override
	public void presenceChanged2(String user, Presence jabPresence) {
		RosterEntry rosterEntry = accountService.account.getRoster().getEntry(StringUtils.parseBareAddress(user));
		RosterEntryService entryService;

		synchronized (accountService.childServices) {
			// The lookup and the later add lock separately, so another thread may add the same
			// contact in between. addChildService's duplicate check then discards the second
			// child.
			entryService = accountService.getChildService(StringUtils.parseBareAddress(user));
		}
		if (entryService == null) {
			entryService = new RosterEntryService(accountService, rosterEntry, accountService.getUniqueID());
			// addChildService locks the same map again; Java monitors are re-entrant, so this
			// nesting cannot deadlock.
			synchronized (accountService.childServices) {
				accountService.addChildService(entryService);
			}
		}

		entryService.checkVersionCompatible();

		// True if any sharing child is in the client. The same test is used after connecting in
		// connectOrDisconnect.
		boolean b = false;
		for (RosterEntryService service : accountService.getOnlineServices())
			if (service.isInGeneiusClient())
				b = true;

		accountService.chatService.updateListening(b, true);
	}

	@Override
	public void reconnected() {
		// Refreshes only the displayed name and runs on the calling thread rather than the event
		// thread.
		if (accountService.listener == null) return;
		accountService.listener.nameChanged();
	}
}
