/*
 * A chat message with sender, text and send time, held as plain fields and written to and read
 * from a JDOM element whose three children hold those values, the time as millisecond text.
 */
package com.nordedex.plugins.p2p.Chat;

import com.nordedex.geneious.publicapi.documents.XMLSerializable;
import com.nordedex.utilities.Utils;

import java.util.Date;

import org.jdom.Element;

/**
 * Represents a Chat Message.
 */
public class ChatMessage implements XMLSerializable {

    private static final String SENT_BY_KEY = "sentBy";
    public static final String CONTENT_KEY = "content";
    private static final String SENT_TIME_KEY = "sentTime";
    public static final String KEY = "message";

    protected String sentBy;
    protected String content;
    protected Date sentTime;

    String getSentBy(){
        return sentBy;
    }

    Date getSentTime(){
        return sentTime;
    }

    /**
     * sentTime must be set; a null time fails at getTime().
     */
    public Element toXML() {
        Element e = new Element(KEY);
        Utils.addTextElement(e,SENT_BY_KEY, sentBy);
        Utils.addTextElement(e,CONTENT_KEY,content);
        Utils.addTextElement(e,SENT_TIME_KEY,Long.toString(sentTime.getTime()));
        return e;
    }

    /**
     * Expects the time child to hold millisecond text, so "1000" becomes Date(1000); a missing or
     * non-numeric value makes Long.valueOf throw NumberFormatException.
     */
    public void fromXML(Element e) {
        sentBy = e.getChildText(SENT_BY_KEY);
        content = e.getChildText(CONTENT_KEY);
        sentTime = new Date(Long.valueOf(e.getChildText(SENT_TIME_KEY)));
    }

    ChatMessage(String sentBy, String content, Date sentTime){
        this.sentBy = sentBy;
        this.content = content;
        this.sentTime = sentTime;
    }

    /**
     * An empty constructor for when xml is loaded
     */
    public ChatMessage(){

    }
    
    String getContent(){
        return content;
    }

}
