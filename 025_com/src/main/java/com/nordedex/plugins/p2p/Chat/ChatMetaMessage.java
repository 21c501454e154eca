package com.nordedex.plugins.p2p.Chat;

import java.util.Date;

import org.jivesoftware.smack.packet.Presence;

/**
 * A message to represent changes in state that are not actual messages, like
 * a contact joining the chat. These messages are built locally.
 */
public class ChatMetaMessage extends ChatMessage {
    public enum Type {
        Joined,
        Accepted,
        Declined,
        Left,
        NoAnswer,
        AlreadyHere,
        ModeChange,
        Removed,
        NameChanged
    }

    /**
     * Chooses the wording in toString and how sentBy and content are read.
     */
    private Type type;

    public ChatMetaMessage(Type type, String sentBy, String content, Date sentTime) {
        super(sentBy, content, sentTime);
        this.type = type;
    }

    public Type getType(){
        return type;
    }

    /**
     * This will ensure that if it is a declined message and the reason has some
     * angled brackets then the brackets will be converted to text that Geneious
     * can cope with
     * @return a description of the message
     */
    @Override
 public String toString() {
        switch (type) {
            case Joined:
                return sentBy + " joined the chat";
            case Left:
                return sentBy + " left the chat";
            case Accepted:
                return sentBy + " accepted your invitation and joined the chat";
            case Declined:
                StringBuilder str = new StringBuilder(sentBy);
                str.append(" declined invitation to join the chat.");
                if (content != null) {
                    // The reason is shown as HTML entities, so a reason of "<x>" shows as
                    // "&lt;x&gt;".
                    String reason = content.replace("<", "&lt;").replace(">", "&gt;");
                    str.append("  Reason: ").append(reason);
                }
                return str.toString();
            case NoAnswer:
                return sentBy + " never responded to invitation to join the chat";
            case AlreadyHere:
                return sentBy + " is in the chat";
            case ModeChange:
                // A null mode means the contact went offline, not that the mode is unknown.
                if(content == null){
                    return sentBy + " has gone offline.";
                }
                if(content.equals(Presence.Mode.DO_NOT_DISTURB.toString())){
                    return sentBy + " is in Do Not Disturb mode.";
                } else if(content.equals(Presence.Mode.AVAILABLE.toString())){
                    return sentBy + " is in Available mode.";
                } else if(content.equals(Presence.Mode.AWAY.toString())){
                    return sentBy + " is in Away mode.";
                } else {
                    // An unknown mode fails only with assertions on; otherwise the raw mode string
                    // is shown.
                    assert false:"A ModeChange Message with unknown mode came through.  The mode was "+content;
                    return sentBy + " is in "+content+" mode.";
                }
            case Removed:
                return sentBy + " has been removed from your contact list";
            case NameChanged:
                // For NameChanged, content holds the old name and sentBy the new one.
                return "You have changed " + content + "'s name to " + sentBy;
            default:
                return null;
        }
    }


}
