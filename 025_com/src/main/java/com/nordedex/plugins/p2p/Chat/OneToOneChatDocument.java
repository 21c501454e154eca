/*
 * Runs a one-to-one chat document on a Smack Chat with a single contact, with the document URN as
 * the thread id. Incoming message bodies and this user's sent messages are added as ChatMessages.
 * An account listener turns roster deletion, login, logout and the contact's presence into
 * ChatPanelBase callbacks and mode-change meta messages. On each login a new Chat is built on the
 * account's connection, with the message listener attached again.
 */
package com.nordedex.plugins.p2p.Chat;

import com.nordedex.geneious.common.Program;
import com.nordedex.plugins.p2p.jabberAccount.JabberAccount;
import com.nordedex.plugins.p2p.jabberAccount.JabberAccountService;
import com.nordedex.plugins.p2p.rosterEntry.RosterEntryService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;

import unnamed.AccountListener;

public class OneToOneChatDocument extends ChatDocument {
    private Chat chat;

    OneToOneChatDocument(JabberAccountService service, RosterEntryService initiator, String conversationId) {
        // With no conversation id the local username is the initiator; otherwise the contact's
        // address is.
        super(service, new ArrayList<RosterEntryService>() {{
            add(initiator);
        }}, conversationId == null ? service.getAccount().getUsername() : initiator.getContactAddress(), conversationId);
        final Presence.Mode presenceMode = initiator.getPresenceMode();
        // Any mode other than AVAILABLE, including null, is shown at once; null gives a mode
        // change with no mode text.
        if (presenceMode != Presence.Mode.AVAILABLE) {
          String modeString = presenceMode == null ? null : presenceMode.toString();
          addMessage(new ChatMetaMessage(ChatMetaMessage.Type.ModeChange, initiator.getName(), modeString, new Date()));
        }
        chat = new Chat(service.getAccount().getXmppConnection(), getContact().getContactAddress(), getURN().toString());
        chat.addMessageListener(messageListener);
        service.getAccount().addListener(getAccountListener(initiator, service));
        notifyContactJoined();
    }

    private AccountListener getAccountListener(RosterEntryService contact, final JabberAccountService accountService) {
        final RosterEntryService service = contact;
        return new AccountListener() {
            // Set on connect and cleared by the next unavailable report for the contact, and that
            // report is then not shown.
            private boolean justConnected = false;

            @Override
            public void entryDeleted(String user) {
                RosterEntryService contact = RosterLookup.findRosterEntry(getAccountService(), user);
                if (service.equals(contact)) {
                    for (ChatPanelBase listener : listeners) {
                        listener.onContactRemoved();
                    }
                }
                // The Removed message is added for every deleted roster entry, while only this
                // chat's contact triggers onContactRemoved.
                addMessage(new ChatMetaMessage(ChatMetaMessage.Type.Removed, contact.getName(), null, new Date()));
            }

            @Override
            public void loggedOut() {
                for (ChatPanelBase listener : listeners) {
                    listener.onLoggedOut();
                }
            }

            @Override
            public void connected() {
                justConnected = true;
            }

            @Override
            public void loggedIn() {
                chat = new Chat(accountService.getAccount().getXmppConnection(), getContact().getContactAddress(), getURN().toString());
                chat.addMessageListener(messageListener);
                for (ChatPanelBase listener : listeners) {
                    listener.onLoggedIn();
                }
            }

            @Override
            public void presenceChanged2(String user, Presence presence) {
                // Strips any resource, so "bob@host/home" becomes "bob@host" and a user with no
                // '/' is kept whole, before it is compared with sendChildrenRequest().getUser().
                int slashIndex = user.indexOf("/");
                if (slashIndex == -1) {
                    slashIndex = user.length();
                }
                if (user.substring(0, slashIndex).equals(service.sendChildrenRequest().getUser())) {
                    // A null presence counts as unavailable; it notifies the panels and adds a
                    // mode change with no mode text.
                    if (presence == null || presence.getType().equals(Presence.Type.UNAVAILABLE)) {
                        for (ChatPanelBase listener : listeners) {
                            listener.onContactUnavailable();
                        }
                        // the first unavailable report after connecting is not shown
                        if (justConnected) {
                            justConnected = false;
                        } else {
                            addMessage(new ChatMetaMessage(ChatMetaMessage.Type.ModeChange, getContact().getName(), null, new Date()));
                        }
                    } else if (presence.getType().equals(Presence.Type.AVAILABLE)) {
                        for (ChatPanelBase listener : listeners) {
                            listener.onContactAvailable();
                        }
                        final Presence.Mode mode = presence.getMode();
                        addMessage(new ChatMetaMessage(ChatMetaMessage.Type.ModeChange, getContact().getName(), mode.toString(), new Date()));
                    }
                }
            }
        };
    }

    protected PacketListener messageListener = new PacketListener() {
        public void processPacket(Packet packet) {
            Message message = (Message) packet;
            if (message.getBody() != null) {
                // The sender's name comes from a roster lookup on the full from address.
                addMessage(new ChatMessage(RosterLookup.findRosterEntry(getAccountService(), message.getFrom()).getName(), toAngledBrackets(message.getBody()), new Date()));
            }
        }
    };

    /**
     * Plain HashSet, so panels are called in no set order.
     */
    protected Set<ChatPanelBase> listeners = new HashSet<ChatPanelBase>();

    void addChatListener(ChatPanelBase listener) {
        listeners.add(listener);
    }

    @Override
    protected void notifyMessageItemAdded(ChatMessage chatMessageiteElement) {
        for (ChatPanelBase listener : listeners) {
            listener.onMessageAdded(chatMessageiteElement);
        }
    }

    public String getName() {
        return "Chat with " + getContact().getName();
    }

    public String toHTML() {
        return null;
    }

    @Override
    protected String getStartedMessage(Collection<RosterEntryService> contacts) {
        // Uses only the first contact.
        return "Chatting with " + contacts.iterator().next().getName();
    }

    @Override
    protected void initChat(JabberAccount account, Collection<RosterEntryService> contacts) {
        // Only records the contacts; the Chat itself is built in the constructor and on login.
        setContacts(contacts);
    }

    @Override
    String shortSummary() {
        return getName();
    }

    @Override
    void sendMessage(String message) {
        try {
            // Outside a distribution build a null message throws. In a distribution build nothing
            // is sent, but the ChatMessage below is still added.
            if (message != null) {
                chat.sendMessage(message);
            } else if (Program.isRunningFromADistribution()) {
            } else {
                throw new RuntimeException("Message is null!  How did that happen?  This is bug #4673, tell Kim");
            }
            // Sent text is added locally under the account username; a failed send skips this and
            // is only printed.
            addMessage(new ChatMessage(getAccountService().getAccount().getUsername(), message, new Date()));
        } catch (XMPPException e) {
            e.printStackTrace();
        }
    }

    RosterEntryService getContact() {
        // Returns the first contact, which is the only one the constructor adds.
        return getContacts().iterator().next();
    }


}
