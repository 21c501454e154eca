package com.nordedex.plugins.p2p.Chat;

/**
 * A listener for the events of a multi-user chat.
 */
abstract class ChatEventHandler extends ChatListener {
    /**
     * Passes the chat document on to ChatListener.
     */
    ChatEventHandler(ChatDocument x0) {
        super(x0);
    }

    /**
     * In ChatViewer this callback disables input and reports that the user left the chat.
     */
    abstract void onActivated();

    abstract void onDeactivated();

    abstract void onRemoved();
}
