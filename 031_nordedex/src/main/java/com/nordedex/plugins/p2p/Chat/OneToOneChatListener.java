/*
 * Chat listener for a two-party session that adds callbacks for session start, session end and
 * peer changes.
 */
package com.nordedex.plugins.p2p.Chat;

public abstract class OneToOneChatListener extends ChatListener
{
    public abstract void onSessionStarted();
    public abstract void onSessionEnded();
    public abstract void onPeerChanged();

    public OneToOneChatListener(ChatDocument forDocument)
    {
        super(forDocument);
    }
}
