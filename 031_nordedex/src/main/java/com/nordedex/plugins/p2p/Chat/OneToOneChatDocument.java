/*
 * Holds a chat with a single roster contact over a Smack Chat. The constructor fails with
 * IllegalStateException when the contact has no full address. Otherwise it opens the chat and
 * registers a roster listener. That listener turns removals, presence changes and reconnects into
 * calls on the registered listeners and into meta messages, and it reopens the chat on a new
 * address. Incoming bodies arrive through messageListener, and outgoing text is sent through a_2.
 * Both are recorded with b. openChat always moves messageListener from the old Chat to the new
 * one, so the current chat field is the only one that feeds this document.
 */
package com.nordedex.plugins.p2p.Chat;

import com.nordedex.plugins.p2p.jabberAccount.JabberAccountService;
import com.nordedex.plugins.p2p.jabberAccount.r;
import com.nordedex.plugins.p2p.rosterEntry.RosterEntryService;

import java.util.ArrayList;
import java.util.Arrays;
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

import unnamed.dn;

public class OneToOneChatDocument extends ChatDocument {
    private Chat chat;

    /**
     * Opens a 1 on 1 chat with another user.
     *
     * @param accountService The account service
     * @param contact The other participant in the chat
     * @param chatKey A key for identifying this chat, or null
     * @throws IllegalStateException This exception is thrown if the jid for the contact cannot be
     *                               found because the user is offline.
     */
    OneToOneChatDocument(final JabberAccountService accountService, final RosterEntryService contact, String chatKey) throws IllegalStateException {
        // The contact list always holds just this contact. With no chat key, the third argument
        // comes from the account; with a key, it comes from the contact.
        super(accountService, new ArrayList<RosterEntryService>() {{add(contact);}}, chatKey == null ? accountService.a_8().h() : contact.c_3(), chatKey);
        // A null mode also differs from AVAILABLE, so a meta message is posted with a null mode
        // string; the next line keeps toString off null.
        if(contact.a_12() != Presence.Mode.AVAILABLE) {
            String modeString = contact.a_12() == null ? null : contact.a_12().toString();
            b(new ChatMetaMessage(ChatMetaMessage.Type.ModeChange, contact.getName(), modeString, new Date()));
        }

        // A null address stops construction before openChat runs or any roster listener is
        // registered, and the exception message depends on the contact's a_8 flag.
        String rosterEntryFullPath = getContact().c_3();
        if(rosterEntryFullPath == null) {
            if(getContact().a_8()) {
                throw new IllegalStateException("Could not start chat for unknown reason");
            } else {
                throw new IllegalStateException(getContact().getName() + " has just gone offline");
            }
        }
        openChat(accountService, rosterEntryFullPath);

        //add a listener for when the list of contacts is updated on the server
        accountService.a_8().a(createRosterListener(contact, accountService));
        a_8();

    }

    /**
     * skipOffline is per-listener state: a() sets it, and the presence callback reads and clears
     * it.
     */
    private dn createRosterListener(final RosterEntryService contact, final JabberAccountService accountService) {
        return new dn() {
            //When set, the next offline presence produces no chat message
            private boolean skipOffline = false;

            @Override
            public void b(String userJid) {
                // Listeners hear about the removal only when the removed entry is this contact,
                // but a Removed meta message is posted for any removed entry.
                RosterEntryService rosterEntryService = j.a(OneToOneChatDocument.this.a_7(), userJid);
                if(contact.equals(rosterEntryService)) {
                    for (g listener : listeners) {
                        listener.c();
                    }
                }
                OneToOneChatDocument.this.b(new ChatMetaMessage(ChatMetaMessage.Type.Removed, rosterEntryService.getName(), null, new Date()));
            }

            @Override
            public void d() {
                for (g listener : listeners) {
                    listener.e();
                }
            }

            @Override
            public void a() {
                // This suppresses the meta message for the next unavailable presence only, because
                // the presence callback resets the flag after one use.
                skipOffline = true;
            }

            @Override
            public void c() {
                // The chat is reopened only when a full address is known, but every listener
                // always gets d(). Listeners also get b() when no address is known.
                String rosterEntry = getContact().c_3();
                if(rosterEntry != null) {
                    openChat(accountService, rosterEntry);
                }
                for (g listener : listeners) {
                    listener.d();
                    if(rosterEntry == null) {
                        listener.b();
                    }
                }
            }

            @Override
            public void a(String fullRostAddress, Presence p) {
                // Strips the resource to compare bare addresses: "alice@host/res" gives index 10
                // and "alice@host". An address without "/" is used whole.
                int index = fullRostAddress.indexOf("/");
                if(index == -1) {
                    index = fullRostAddress.length();
                }
                String userPart = fullRostAddress.substring(0, index);
                if(userPart.equals(contact.a_11().getUser())) {
                    // A null presence is handled the same way as an unavailable one.
                    if(p==null || p.getType().equals(Presence.Type.UNAVAILABLE)) {
                        for (g listener : listeners) {
                            listener.b();
                        }
                        if(skipOffline) {
                            skipOffline = false;
                        } else {
                            OneToOneChatDocument.this.b(new ChatMetaMessage(ChatMetaMessage.Type.ModeChange, getContact().getName(), null, new Date()));
                        }
                    } else if(p.getType().equals(Presence.Type.AVAILABLE)){
                        for (g listener : listeners) {
                            listener.a();
                        }
                        Presence.Mode mode = p.getMode();
                        OneToOneChatDocument.this.b(new ChatMetaMessage(ChatMetaMessage.Type.ModeChange, getContact().getName(), mode.toString(), new Date()));
                        // The chat is reopened to the exact address that sent the presence,
                        // resource included, so replies go there.
                        openChat(accountService, fullRostAddress);
                    }
                }
            }
        };
    }

    /**
     * Removing the listener from the previous chat stops it from delivering into this document
     * after the switch.
     */
    private void openChat(JabberAccountService accountService, String recipient) {
        if(chat != null) {
            chat.removeMessageListener(messageListener);
        }
        r account = accountService.a_8();
        chat = new Chat(account.a_8(), recipient, chatKey(account.a_2(), recipient));
        chat.addMessageListener(messageListener);
    }

    /**
     * The result is the same for either order: each part is normalized by ChatService.a_2 and the
     * array is sorted. ("b", "a") gives "a:b" if normalization leaves them unchanged. The passed
     * array is overwritten in place.
     */
    static String chatKey(String... recipients) {
        if(recipients.length != 2) {
            throw new IllegalArgumentException("There should always be 2 participants in a one-to-one chat!");
        }
        recipients[0] = ChatService.a_2(recipients[0]);
        recipients[1] = ChatService.a_2(recipients[1]);
        Arrays.sort(recipients);
        return recipients[0] + ":" + recipients[1];
    }

    protected PacketListener messageListener = new PacketListener() {
        public void processPacket(Packet packet) {
            Message message = (Message) packet;
            // Packets without a body are ignored, so only text messages are recorded. The sender's
            // name comes from the roster lookup, and the body passes through b before storage.
            if (message.getBody() != null) {
                ChatMessage chatMessage = new ChatMessage(j.a(a_7(), message.getFrom()).getName(), b(message.getBody()), new Date());
                b(chatMessage);
            }
        }
    };

    /**
     * Being a set, the same listener added twice is notified once, and notification order is
     * unspecified.
     */
    protected Set<g> listeners = new HashSet<g>();

    void addListener(g listener) {
        listeners.add(listener);
    }

    @Override
    protected void a(ChatMessage message) {
        for (g listener : listeners) {
            listener.a(message);
        }
    }


    public String getName() {
        return "Chat with " + getContact().getName();
    }

    @Override
    public String toHTML() {
        return null;  //todo implement this
    }

    @Override
    protected String a(Collection<RosterEntryService> contacts) {
        // Uses the first contact's name; an empty collection would throw NoSuchElementException.
        return "Chatting with " + contacts.iterator().next().getName();
    }

    @Override
    protected void a(r account, Collection<RosterEntryService> contacts) {
        a_4(contacts);
    }

    @Override
    String a() {
        return getName();
    }

    @Override
    void a_2(String chatMessageString) {
        try {
            if(chatMessageString == null) {
                if(!com.nordedex.geneious.common.f.a()) {
                    throw new RuntimeException("Message is null!  How did that happen?  This is bug #4673, tell Dana");
                }
            } else {
                chat.sendMessage(chatMessageString);
            }
            ChatMessage message = new ChatMessage(a_7().a_8().h(), chatMessageString, new Date());
            b(message);
        } catch (XMPPException e) {
            e.printStackTrace();
        }
    }

    /**
     * Requires a non-empty contact collection; the constructor supplies exactly one.
     */
    RosterEntryService getContact() {
        return a_3().iterator().next();
    }

}
