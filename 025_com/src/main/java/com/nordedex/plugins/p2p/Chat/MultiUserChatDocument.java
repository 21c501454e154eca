/*
 * Runs a group chat document on a Smack MultiUserChat room, whose name is the document URN encoded
 * with Utils.fileNameEncode, then '@', then ChatService.conferenceHost. One constructor joins a
 * room after an invitation; the other creates and configures a new room and invites each contact
 * on its own thread. Packet listeners turn room messages into ChatMessages and occupant presence
 * into join, leave and accept meta messages, and they rebuild the contact set from the room's
 * occupants each time. The left flag lets the room be left at most once and silences presence
 * reports after logout or close. ChatEventHandler listeners hear about messages, joins, leaves and
 * login or logout.
 */
package com.nordedex.plugins.p2p.Chat;

import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.plugins.p2p.jabberAccount.JabberAccount;
import com.nordedex.plugins.p2p.jabberAccount.JabberAccountService;
import com.nordedex.plugins.p2p.rosterEntry.RosterEntryService;
import com.nordedex.utilities.Utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smackx.Form;
import org.jivesoftware.smackx.muc.DiscussionHistory;
import org.jivesoftware.smackx.muc.InvitationRejectionListener;
import org.jivesoftware.smackx.muc.MultiUserChat;

import unnamed.AccountListener;

public class MultiUserChatDocument extends ChatDocument {
    /**
     * Assigned in the invitation constructor; initChat also replaces it with a new MultiUserChat
     * for the same room name.
     */
    private MultiUserChat chat;

    /**
     * Set once, by close or by the first logout, whichever comes first; presence handling locks on
     * this object while it checks the flag.
     */
    private final AtomicBoolean left = new AtomicBoolean(false);


    /**
     * Joins an existing room after an invitation
     *
     * @param service   account service
     * @param initiator contact who sent the invitation
     * @param room      room address; the part before the '@' is the encoded conversation URN
     */
    MultiUserChatDocument(JabberAccountService service, RosterEntryService initiator, String room) throws XMPPException {
        // The inviting contact starts as the only contact, initiatedWith is the inviter's address
        // without its resource, and the room name is decoded back to the conversation id.
        super(service, new ArrayList<RosterEntryService>() {{
            add(initiator);
        }}, RosterLookup.stripResource(initiator.getContactAddress()), deRoomName(room));
        addMessageListener(messageListener);
        chat = new MultiUserChat(service.getAccount().getXmppConnection(), roomName());
        addAccountListener(service.getAccount());
        // Current occupants are recorded as contacts before the participant listener is added.
        populateContactList();
        chat.addParticipantListener(participantListener);
        try {
            // Joins with the account JID as nickname; a "No response from server." failure is
            // tolerated and the document is kept, while any other XMPPException reaches the
            // caller.
            chat.join(service.getAccount().getJid());
        } catch (XMPPException e) {
            if (!e.getMessage().equals("No response from server.")) {
                throw e;
            }
        }
    }

    /**
     * For Starting a Chat
     */
    MultiUserChatDocument(JabberAccountService service, Collection<RosterEntryService> contacts, String reason) throws XMPPException {
        // For a chat started here, the local account's JID is the initiator and no conversation id
        // is passed.
        super(service, new ArrayList<RosterEntryService>() {{
            this.addAll(contacts);
        }}, service.getAccount().getJid(), null);
        addMessageListener(messageListener);
        startChat(service, contacts, reason, true);
        addAccountListener(service.getAccount());
    }

    /**
     * Room messages come from room@host/nick, and dequalify keeps the part after the last '/'; a
     * sender with no '/' comes back unchanged and is skipped. A nickname with '@' is shown as the
     * roster name, as the account name for its own JID, or as the local part when its host is
     * JabberAccount.defaultHost. For example, "room@conf/bob@defaultHost" with no roster entry
     * becomes "bob". Nicknames without '@' are shown as they are.
     */
    protected PacketListener messageListener = new PacketListener() {
        public void processPacket(Packet packet) {
            Message message = (Message) packet;
            if (message.getBody() != null) {
                String author = dequalify(message.getFrom());
                if (!author.equals(message.getFrom())) {
                    if (author.contains("@")) {
                        RosterEntryService contact = RosterLookup.findRosterEntry(getAccountService(), author);
                        if (contact == null) {
                            if (author.equals(getAccountService().getAccount().getJid())) {
                                author = getAccountService().getName();
                            } else {
                                if (author.substring(author.indexOf("@") + 1).equals(JabberAccount.defaultHost)) {
                                    author = author.substring(0, author.indexOf("@"));
                                }
                            }
                        } else {
                            author = contact.getName();
                        }
                    }
                    addMessage(new ChatMessage(author, toAngledBrackets(message.getBody()), new Date()));
                }
            }
        }
    };

    /**
     * Logout notifies handlers only when it is the first thing to set left, so a logout after
     * close or a second logout is silent; login is always forwarded.
     */
    private void addAccountListener(JabberAccount account) {
        account.addListener(new AccountListener() {
            @Override
            public void loggedOut() {
                if (!left.getAndSet(true)) {
                    for (ChatEventHandler h : listeners) {
                        h.onLoggedOut();
                    }
                }
            }

            @Override
            public void loggedIn() {
                for (ChatEventHandler h : listeners) {
                    h.onLoggedIn();
                }
            }

            @Override
            public void presenceChanged2(String user, Presence presence) {
                final RosterEntryService user1 = RosterLookup.findRosterEntry(getAccountService(), user);
                synchronized (left) {
                    if (left.get()) {
                        return;
                    }
                    if (getContacts().contains(user1)) {
                        // A null presence is treated like unavailable and gives a mode change with
                        // no mode text; other presence types add nothing.
                        if (presence == null || presence.getType().equals(Presence.Type.UNAVAILABLE)) {
                            addMessage(new ChatMetaMessage(ChatMetaMessage.Type.ModeChange, user1.getName(), null, new Date()));
                        } else if (presence.getType().equals(Presence.Type.AVAILABLE)) {
                            addMessage(new ChatMetaMessage(ChatMetaMessage.Type.ModeChange, user1.getName(), presence.getMode().toString(), new Date()));
                        }
                    }
                }
            }
        });
    }

    /**
     * Plain HashSet, so handlers are called in no set order.
     */
    protected Set<ChatEventHandler> listeners = new HashSet<ChatEventHandler>();

    void addChatListener(ChatEventHandler h) {
        listeners.add(h);
    }

    @Override
    protected void notifyMessageItemAdded(ChatMessage chatMessageiteElement) {
        for (ChatEventHandler listener : listeners) {
            listener.onMessageAdded(chatMessageiteElement);
        }
    }

    @Override
    protected void notifyContactJoined() {
        // Joins are passed to handlers as onDeactivated and leaves as onRemoved; leaveChat sends
        // onActivated.
        super.notifyContactJoined();
        for (ChatEventHandler listener : listeners) {
            listener.onDeactivated();
        }
    }

    @Override
    protected void notifyContactLeft() {
        super.notifyContactLeft();
        for (ChatEventHandler listener : listeners) {
            listener.onRemoved();
        }
    }

    public String getName() {
        synchronized (this) {
            // Holds the document lock that the participant listener also holds while it replaces
            // contacts.
            return "Chat with " + StringUtilities.humanJoin(getContacts());
        }
    }

    public String toHTML() {
        return null;
    }

    /**
     * Bare addresses of room occupants not in the roster; replaced on every presence packet and
     * added to the names in shortSummary.
     */
    private Set<String> occupantsThatAreNotMyContacts = new HashSet<String>();

    /**
     * On each occupant presence, rebuilds roster contacts and non-contacts from chat.getOccupants,
     * leaving out the own JID, and then reports the change. An unavailable packet always adds a
     * Left message. An available packet adds a message only for a newcomer: Accepted when this
     * account started the chat, nothing when the newcomer is the inviter, and Joined otherwise.
     * For example, if Alice starts a chat and invites Bob, Alice sees Bob as Accepted; if Carol
     * later joins, Bob, who was invited by Alice, sees Carol as Joined.
     */
    private PacketListener participantListener = new PacketListener() {
        public void processPacket(Packet packet) {
            synchronized (MultiUserChatDocument.this) {
                final Presence presence = (Presence) packet;
                String from = RosterLookup.stripResource(dequalify(presence.getFrom()));
                RosterEntryService contact = RosterLookup.findRosterEntry(getAccountService(), from);
                String name;
                if (contact == null) {
                    if (from.equals(getAccountService().getAccount().getJid())) {
                        // Presence from our own occupant is ignored entirely.
                        return;
                    }
                    name = from;
                } else {
                    name = contact.getName();
                }

                // These snapshots are taken before the rebuild so the available branch can tell a
                // newcomer from someone already counted.
                Set<RosterEntryService> previousContacts = new HashSet<RosterEntryService>(getContacts());
                Set<RosterEntryService> contacts = new HashSet<RosterEntryService>();
                Set<String> localNonContactsPresent = new HashSet<String>();
                Set<String> previousNonContacts = new HashSet<String>(occupantsThatAreNotMyContacts);
                for (Iterator<String> iterator = chat.getOccupants(); iterator.hasNext(); ) {
                    String occupant = dequalify(iterator.next());
                    if (!occupant.equals(getAccountService().getAccount().getJid())) {
                        RosterEntryService occupantService = RosterLookup.findRosterEntry(getAccountService(), occupant);
                        if (occupantService != null) {
                            contacts.add(occupantService);
                        } else {
                            localNonContactsPresent.add(RosterLookup.stripResource(occupant));
                        }
                    }
                }
                // Replaced even on a departure, so a leaver drops out of contacts before the Left
                // message is added.
                setContacts(contacts);
                occupantsThatAreNotMyContacts = localNonContactsPresent;
                if (presence.getType() == Presence.Type.UNAVAILABLE) {
                    addMessage(new ChatMetaMessage(ChatMetaMessage.Type.Left, name, null, new Date()));
                    notifyContactLeft();
                } else {
                    RosterEntryService contact1 = RosterLookup.findRosterEntry(getAccountService(), from);
                    if (from.equals(getAccountService().getAccount().getJid()) ||
                            previousContacts.contains(contact1) ||
                            previousNonContacts.contains(from)) {
                        return;
                    }
                    if (contact1 == null) {
                        name = from;
                    } else {
                        name = contact1.getName();
                    }
                    ChatMetaMessage.Type metaMessageType;
                    if (initiatedWith().equals(getAccountService().getAccount().getJid())) {
                        metaMessageType = ChatMetaMessage.Type.Accepted;
                    } else if (initiatedWith().equals(RosterLookup.stripResource(from))) {
                        return;
                    } else {
                        metaMessageType = ChatMetaMessage.Type.Joined;
                    }
                    addMessage(new ChatMetaMessage(metaMessageType, name, null,
                            new Date()));
                    notifyContactJoined();
                }
            }
        }
    };

    protected void addMessageListener(PacketListener listener) {
        chat.addMessageListener(listener);
    }

    @Override
    protected String getStartedMessage(Collection<RosterEntryService> contacts) {
        // When the chat was joined by invitation, names the inviter found in the roster. For a
        // chat started here, it lists the invitees and names the invitee when there is exactly
        // one; otherwise it waits for "contacts".
        if (!initiatedWith().equals(getAccountService().getAccount().getJid())) {
            final RosterEntryService invitingContact = RosterLookup.findRosterEntry(getAccountService(), initiatedWith());
            return "Accepted " + invitingContact.getName() + "'s invitation to chat";
        } else {
            return "Started chat with " + StringUtilities.humanJoin(contacts) + ", waiting for " + (contacts.size() == 1 ? contacts.iterator().next().getName() : "contacts") + " to accept...";
        }
    }

    /**
     * Returns the text after the last '/', or the whole string when there is none;
     * "room@conf/bob@host" gives "bob@host".
     */
    public String dequalify(String keepResource) {
        return keepResource.substring(keepResource.lastIndexOf('/') + 1);
    }

    @Override
    protected void initChat(JabberAccount account, Collection<RosterEntryService> contacts) {
        // Builds a new MultiUserChat for the room derived from the URN on the given account's
        // connection, replacing any earlier one.
        chat = new MultiUserChat(account.getXmppConnection(), roomName());
    }

    @Override
    void sendMessage(String message) {
        try {
            // Outgoing text goes through fromAngledBrackets, while incoming bodies go through
            // toAngledBrackets.
            chat.sendMessage(fromAngledBrackets(message));
        } catch (XMPPException e) {
            e.printStackTrace();
        }
    }

    @Override
    String shortSummary() {
        StringBuilder result = new StringBuilder("Chat");
        // The summary is "Chat" alone when there are no roster contacts, even if non-contacts are
        // present; otherwise it is "Chat - " followed by roster names and then non-contact
        // addresses.
        synchronized (getContacts()) {
            List<String> names = new ArrayList<String>();
            for (RosterEntryService entry : getContacts()) {
                names.add(entry.getName());
            }
            names.addAll(occupantsThatAreNotMyContacts);
            if (getContacts() != null && getContacts().size() > 0) {
                result.append(" - ").append(StringUtilities.humanJoin(names));
            }
        }
        return result.toString();
    }

    private String roomName() {
        // deRoomName reverses this by decoding the part before the first '@'.
        return Utils.fileNameEncode(getURN().toString()) + "@" + ChatService.conferenceHost;
    }

    private static String deRoomName(String roomName) {
        return Utils.fileNameDecode(roomName.substring(0, roomName.indexOf('@')));
    }

    /**
     * When newConversation is true: listen for occupants, create the room, accept its
     * configuration, watch for declines, then invite each contact. When it is false: rejoin with
     * history since the last held message. The starting constructor passes true.
     */
    private void startChat(JabberAccountService service, Collection<RosterEntryService> contacts, final String reason, boolean newConversation) throws XMPPException {
        if (newConversation) {
            populateContactList();
            chat.addParticipantListener(participantListener);

            try {
                // Same tolerance as in join: only "No response from server." is swallowed.
                chat.create(service.getAccount().getJid());
            } catch (XMPPException e) {
                if (!e.getMessage().equals("No response from server.")) {
                    throw e;
                }
            }

            try {
                // Submitting an empty "submit" form accepts the room's default configuration, as
                // an instant room does in XEP-0045.
                Form subVal = new Form("submit");
                chat.sendConfigurationForm(subVal);
            } catch (XMPPException e) {
                if (!e.getMessage().equals("No response from server.")) {
                    throw e;
                }
            }
            chat.addInvitationRejectionListener(new InvitationRejectionListener() {
                public void invitationDeclined(String participant, String reasonWhy) {
                    // The decliner is named from the roster, and a non-null reason is converted
                    // with toAngledBrackets.
                    addMessage(new ChatMetaMessage(ChatMetaMessage.Type.Declined,
                            RosterLookup.findRosterEntry(getAccountService(), participant).getName(),
                            reasonWhy == null ? null : toAngledBrackets(reasonWhy),
                            new Date()));
                }
            });
            for (final RosterEntryService contact : contacts) {
                // Each invite runs on its own unjoined thread, so startChat returns without
                // waiting for them.
                Thread t = new Thread("Invite contact to multi-user chat") {
                    public void run() {
                        chat.invite(contact.getContactAddress(), reason == null ? null : fromAngledBrackets(reason));
                    }
                };
                t.start();
            }
        } else {
            DiscussionHistory history = new DiscussionHistory();
            // Asks for room history since the sent time of the last message held.
            history.setSince(getMessages().get(getMessages().size() - 1).getSentTime());
            populateContactList();
            chat.addParticipantListener(participantListener);
            // Joins with the service description as nickname, no password and a 5000 ms reply
            // timeout.
            chat.join(service.getDescription(), null, history, 5000);
        }
    }

    /**
     * Rebuilds contacts from the current occupants. Each roster entry that was not a contact
     * before gets an AlreadyHere message with no time, and leavers are not reported.
     * notifyContactJoined then fires whether or not anything changed.
     */
    private synchronized void populateContactList() {
        synchronized (this) {
            Set<RosterEntryService> previousContacts = new HashSet<RosterEntryService>(getContacts());
            Set<RosterEntryService> contacts = new HashSet<RosterEntryService>();
            for (Iterator<String> iterator = chat.getOccupants(); iterator.hasNext(); ) {
                String participant = iterator.next();
                RosterEntryService entry = RosterLookup.findRosterEntry(getAccountService(), participant);
                if (entry != null) {
                    contacts.add(entry);
                    if (!previousContacts.contains(entry) && (!entry.equals(initiatedWith()))) {
                        addMessage(new ChatMetaMessage(ChatMetaMessage.Type.AlreadyHere, entry.getName(), null, null));
                    }
                }
            }
            setContacts(contacts);
            notifyContactJoined();
        }
    }

    protected void leaveChat() {
        // The Left message carries the own JID; an IllegalStateException from leave is ignored,
        // and handlers then get onActivated.
        addMessage(new ChatMetaMessage(ChatMetaMessage.Type.Left, getAccountService().getAccount().getJid(), null, new Date()));
        try {
            chat.leave();
        } catch (IllegalStateException ignore) {

        }
        for (ChatEventHandler listener : listeners) {
            listener.onActivated();
        }
    }


    /**
     * Only the first of close or logout leaves the room; it always returns true.
     */
    boolean close() {
        if (!left.getAndSet(true)) {
            leaveChat();
        }
        return true;
    }
}
