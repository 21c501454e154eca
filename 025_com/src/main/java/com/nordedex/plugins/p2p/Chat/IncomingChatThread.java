package com.nordedex.plugins.p2p.Chat;

import com.nordedex.plugins.p2p.rosterEntry.RosterEntryService;

import java.util.Date;

import javax.swing.SwingUtilities;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.util.StringUtils;

/**
 * Opens a one-to-one chat for an incoming message off the event thread.
 */
class IncomingChatThread extends Thread {
    IncomingChatThread(ChatService$2 outer, String x0, Message message) {
        super(x0);
        listener = outer;
        this.message = message;
    }

    @Override
    public void run() {
        // The sender's resource is stripped so the lookup uses the bare address.
        RosterEntryService entry =
          listener.
            chatService.
              accountService.
                getRosterEntry(
                  StringUtils.parseBareAddress(
                    message.getFrom()));

        // Messages from senders without a roster entry are ignored and no document is created.
        if (entry != null) {
            // Make a new document for it.
            OneToOneChatDocument document = 
                new OneToOneChatDocument(
                    listener.
                        chatService.
                            accountService, 
                                    entry,
                                    message.getThread());
            
            // The result is not used; the document is registered whatever canOpen returns.
            listener.chatService.canOpen(document);
            
            // Add the document to the list of those open.
            synchronized(listener.chatService.openDocuments) {
                listener.chatService.openDocuments.add(document);
            }
            
            // Messages without a body, such as some state notifications, open the document
            // silently without a window.
            if (message.getBody() != null) {
                // Add the first message to the new document.
                RosterEntryService entry2 = RosterLookup.findRosterEntry(
                    listener.chatService.accountService,
                    message.getFrom());
                
                // The displayed name comes from a second lookup on the full sender address.
                document.addMessage(
                    new ChatMessage(
                        entry2.getName(),
                        message.getBody(),
                        new Date()));

                // Create a copy of the document for benefit of
                // the thread.  It must be declared final so that
                // the callback code can refer to it.
                final OneToOneChatDocument document2 = document;
                
                SwingUtilities.invokeLater(
                    new Runnable() {
                        public void run() {
                          listener.chatService.showChatWindow(document2);
                        }
                });
            }
        }
    }
    
    final Message message;
    final ChatService$2 listener;
}
