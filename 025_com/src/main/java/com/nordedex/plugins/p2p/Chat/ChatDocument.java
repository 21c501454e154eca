/*
 * Keeps the state shared by one-to-one and multi-user chats as document fields: the account
 * service, the value stored as initiated_with, the contacts, the message list and a start text.
 * The constructor stores these and sets the URN. It then lets the subclass build the chat through
 * initChat, and only afterwards asks it for the start text. Messages go through addMessage, which
 * appends and then calls the subclass hook. Rename listeners are kept in a list and attached to or
 * detached from the current contacts.
 */
package com.nordedex.plugins.p2p.Chat;

import com.nordedex.geneious.publicapi.documents.AbstractPluginDocument;
import com.nordedex.geneious.publicapi.documents.MalformedURNException;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.plugins.p2p.jabberAccount.JabberAccount;
import com.nordedex.plugins.p2p.jabberAccount.JabberAccountService;
import com.nordedex.plugins.p2p.rosterEntry.RosterEntryService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

/**
 * Superclass for {@link OneToOneChatDocument} and {@link MultiUserChatDocument}
 */
public abstract class ChatDocument extends AbstractPluginDocument {

    private static final String KEY_CONTACT = "contact";
    private static final String KEY_MESSAGES = "messages";
    private static final String KEY_STARTED = "started";
    private static final String KEY_INITIATED_WITH = "initiated_with";
    private static final String KEY_ACCOUNT = "account";

    /**
     * Creates and starts a new chat
     */
    ChatDocument(JabberAccountService accountService, Collection<RosterEntryService> contacts, String password, String urn) {
        super(new Date(System.currentTimeMillis()));

        setFieldValue(KEY_ACCOUNT, accountService);
        setFieldValue(KEY_INITIATED_WITH, password);
        setFieldValue(KEY_MESSAGES, new ArrayList<ChatMessage>());
        if (urn == null) {
            // Without a given URN, the creation time names the chat: a chat created at t ms ends
            // in Long.toString(t).
            setURN(new URN("chat", "collaboration", Long.toString(getCreationDate().getTime())));
        } else {
            try {
                setURN(new URN(urn));
            } catch (MalformedURNException e) {
                e.printStackTrace();
            }
        }
        JabberAccount account = accountService.getAccount();
        // initChat runs once the account, the initiated_with value, the message list and the URN
        // are stored, so it can read them through the getters.
        initChat(account, contacts);
         setFieldValue(KEY_STARTED, getStartedMessage(contacts));
        // The listener reaches only contacts stored by now; later ones get it through
        // notifyContactJoined. Renaming A to B logs B as sender and A as content, shown as "You
        // have changed A's name to B".
        addNameChangeListener(new RosterEntryService.RenameListener() {

            public void onRename(String oldName, String newName) {
                addMessage(new ChatMetaMessage(ChatMetaMessage.Type.NameChanged, newName, oldName, new Date()));
            }
        });
    }

    protected abstract void notifyMessageItemAdded(ChatMessage itemAdded);

    protected abstract String getStartedMessage(Collection<RosterEntryService> contacts);

    /**
     * Creates the chat.
     *
     * @param account     the account the chat belongs to
     * @param contacts    the contacts the chat is with
     */
    protected abstract void initChat(JabberAccount account, Collection<RosterEntryService> contacts);


    /**
     * @return a short version of the summary to be displayed when the chat is loaded.
     */
    abstract String shortSummary();

    abstract void sendMessage(String message);

    Collection<RosterEntryService> getContacts() {
        Collection<RosterEntryService> rosterEntryServices = (Collection<RosterEntryService>) getFieldValue(KEY_CONTACT);
        // With no contacts stored, a new empty set is returned each time, so adding to it stores
        // nothing.
        return rosterEntryServices == null ? new HashSet<RosterEntryService>() : rosterEntryServices;
    }

    void setContacts(Collection<RosterEntryService> rosterEntryServices) {
        setFieldValue(KEY_CONTACT, rosterEntryServices);
    }

    List<ChatMessage> getMessages() {
        return (List<ChatMessage>) getFieldValue(KEY_MESSAGES);
    }


    String getStarted() {
        return (String) getFieldValue(KEY_STARTED);
    }

    JabberAccountService getAccountService() {
        return (JabberAccountService) getFieldValue(KEY_ACCOUNT);
    }

    String initiatedWith() {
        return (String) getFieldValue(KEY_INITIATED_WITH);
    }

    /**
     * The hook runs after the append, so it sees the message already in the list.
     */
    void addMessage(ChatMessage message) {
        getMessages().add(message);
        notifyMessageItemAdded(message);
    }

    /**
     * Reverses fromAngledBrackets; null stays null.
     */
    static String toAngledBrackets(String userText) {
        return userText == null ? null : userText.replace("LESS_THAN", "<").replace("GREATER_THAN", ">");
    }

    /**
     * Both null and empty input give null; "<b>" gives "LESS_THANbGREATER_THAN".
     */
    static String fromAngledBrackets(String userText) {
        if(userText == null || userText.length() == 0) {
            return null;
        }
        String str = userText.replace("<", "LESS_THAN").replace(">", "GREATER_THAN");
        return str;
    }

    public String getDescription() {
        return null;
    }

    /**
     * Builds an English list from the elements' toString values: x, y, z gives "x, y and z", one
     * element gives itself and none gives "".
     */
    protected String iterableToString(Iterable iterable) {
        StringBuilder str = new StringBuilder();
        boolean firstContact = true;
        Iterator iterator = iterable.iterator();
        while (iterator.hasNext()) {
            String name = iterator.next().toString();
            if (!firstContact) {
                if (!iterator.hasNext()) {
                    str.append(" and ");
                } else {
                    str.append(", ");
                }
            }
            firstContact = false;
            str.append(name);
        }
        return str.toString();
    }


    /**
     * Kept so the listeners can be re-applied when contacts join or leave.
     */
    private List<RosterEntryService.RenameListener> nameChangeListeners = new ArrayList<RosterEntryService.RenameListener>();

     void addNameChangeListener(RosterEntryService.RenameListener listener) {
        nameChangeListeners.add(listener);
        for (RosterEntryService contact : getContacts()) {
            contact.addRenameListener(listener);
        }
    }

    void removeNameChangeListener(RosterEntryService.RenameListener listener) {
        nameChangeListeners.remove(listener);
        for (RosterEntryService contact : getContacts()) {
            contact.removeRenameListener(listener);
        }
    }

    /**
     * Calls addRenameListener with every stored listener on every contact getContacts returns now.
     */
    protected void notifyContactJoined() {
        for (RosterEntryService.RenameListener nameChangeListener : nameChangeListeners) {
            for (RosterEntryService contact : getContacts()) {
                contact.addRenameListener(nameChangeListener);
            }
        }
    }
    /**
     * Calls removeRenameListener with every stored listener on every contact getContacts returns
     * now.
     */
    protected void notifyContactLeft() {
        for (RosterEntryService.RenameListener nameChangeListener : nameChangeListeners) {
            for (RosterEntryService contact : getContacts()) {
                contact.removeRenameListener(nameChangeListener);
            }
        }
    }
}
