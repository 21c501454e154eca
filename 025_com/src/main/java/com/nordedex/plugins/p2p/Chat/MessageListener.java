package com.nordedex.plugins.p2p.Chat;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;

/**
 * Listens for one to one chat messages. Every message of type chat that does not
 * come from the chat service starts a thread that creates a one to one chat for it.
 */
class MessageListener implements PacketListener {

    final ChatService chatService;

    MessageListener(ChatService chatService){
        this.chatService = chatService;
    }

    public void processPacket(final Packet packet) {
        final Message message = (Message)packet;
        // Only CHAT type messages start a one-to-one chat; others are ignored.
        if(message.getType() != Message.Type.CHAT){
            return;
        }
        // Takes the text after "@" and before any "/", for example "x@host/res" gives "host".
        String domain = message.getFrom().substring(message.getFrom().indexOf('@')+1);
        if(domain.contains("/")){
            domain = domain.substring(0, domain.indexOf('/'));
        }
        // Messages from the chat service's own domain are skipped.
        if(domain.equals(ChatService.chatServiceUrl)) {
            return;
        }
        // The chat is created on a new thread so the connection's packet thread is not held up.
        new IncomingChatThread(this, "Create 1on1 chat", message).start();
    }           

}
