/*
 * Chat listener for a multi-user session that adds callbacks for session start, session end and
 * participant changes.
 */
package com.nordedex.plugins.p2p.Chat;

public abstract class MultiUserChatListener extends ChatListener
{
    public abstract void onSessionStarted();
    public abstract void onSessionEnded();
    public abstract void onParticipantChanged();

    public MultiUserChatListener(ChatDocument forDocument)
    {
        super(forDocument);
    }
}
