/*
 * Runs a chat session on its own thread by passing the owning roster entry service to its
 * account's chat service.
 */
package com.nordedex.plugins.p2p.rosterEntry;

class ChatSessionThread extends Thread {
    final RosterEntryService owner;

    ChatSessionThread(RosterEntryService owner, String runnableName) {
        super(runnableName);
        this.owner = owner;
    }

    public void run(){
        owner.account.getChatService().startChatSession(owner);
    }
}
