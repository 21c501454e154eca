/*
 * Connects one Jabber account to the chat windows. It opens one-to-one chats on request, launches
 * multi-user chats on a worker thread, and registers the XMPP invitation and message listeners
 * when told to listen. Open chat documents are kept in openDocuments, guarded by its own monitor,
 * and one-to-one windows are remembered in viewers so a second request reuses the window. Actions
 * made by createNewChatAction subscribe to enabledListeners, and updateListening pushes the
 * enabled state to them on the Swing thread. The service cannot be searched.
 */
package com.nordedex.plugins.p2p.Chat;

import com.nordedex.geneious.common.privateapi.Editable;
import com.nordedex.geneious.common.updatedProperties.UrlStrings;
import com.nordedex.geneious.plugins.NordedexAction;
import com.nordedex.geneious.plugins.NordedexActionOptions;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.Query;
import com.nordedex.geneious.publicapi.databaseservice.QueryField;
import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.GeneiousServiceListener;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.plugins.p2p.jabberAccount.JabberAccountService;
import com.nordedex.plugins.p2p.rosterEntry.RosterEntryService;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smackx.muc.InvitationListener;
import org.jivesoftware.smackx.muc.MultiUserChat;

public class ChatService extends DatabaseService implements Editable {

    /**
     * MessageListener skips messages whose sender domain equals this value.
     */
    public static final String chatServiceUrl = UrlStrings.get().getUrlString("CHAT_SERVICE");

    final JabberAccountService accountService;

    /**
     * Maps a one-to-one contact's full address, as returned by getContactAddress, to its viewer;
     * only showChatWindow reads and writes it.
     */
    private final Map<String, ChatViewer> viewers = new HashMap<String, ChatViewer>();
    static Logger log = Logger.getLogger(ChatService.class.getName());
    /**
     * Last enabled state set by updateListening; createNewChatAction reads it under the
     * enabledListeners lock so a new action starts with the current state.
     */
    private boolean enabled = false;
    private final List<EnabledListener> enabledListeners = new ArrayList<EnabledListener>();

    /**
     * Whether the message and invitation listeners are registered on the connection
     */
    boolean listening = false;

    /**
     * Both listeners are created once so updateListening can remove the same instances it added.
     */
    private PacketListener messageListener = new MessageListener(this);

    private InvitationListener invitationListener = new InvitationReceiver(this);

    /**
     * Open chat documents; every access in this class and in CreateChatThread synchronizes on the
     * set itself.
     */
    final Set<ChatDocument> openDocuments = new HashSet<ChatDocument>();

    public boolean isBrowsable() {
        return true;
    }

    public ChatService(JabberAccountService jabberAccount) {
        super();
        this.accountService = jabberAccount;
    }

    public String getName() {
        StringBuilder b = new StringBuilder("Chat");
        return b.toString();
    }

    public String getDescription() {
        StringBuilder b = new StringBuilder("Chat with ");
        b.append(accountService.getName());
        return b.toString();
    }

    public String getHelp() {
        StringBuilder b = new StringBuilder("Chat");
        return b.toString();
    }

    public Icons getIcons() {
        return null;
    }

    public String getUniqueID() {
        // An account whose id is "acc1" gives "acc1_chat".
        return accountService.getUniqueID() + "_chat";
    }

    public QueryField[] getSearchFields() {
        return new QueryField[0];
    }

    public void retrieve(Query query, RetrieveCallback retrieveCallback, URN[] urns) throws DatabaseServiceException {
        // Searching is not supported; this throws UnsupportedOperationException rather than the
        // declared DatabaseServiceException.
        throw new UnsupportedOperationException("You can't search a chat service");
    }

    public boolean isProOnly() {
        return true;
    }

    /**
     * The action opens the invite dialog through createMultiUserChat. The listener is added and
     * the current value read inside the same lock that updateListening takes, so no update can
     * fall between the two. With a null service the action is disabled.
     */
    public static NordedexAction createNewChatAction(final ChatService chatService, boolean directory) {
        final NordedexAction action = new NordedexAction(new NordedexActionOptions("New Chat Session...", "Start a new chat session with this contact", IconUtilities.getIcons("chat16.png", "chat32.png"), null, GeneiousActionOptions.MainMenu.Collaboration, directory, false, null, true, 0.26)) {
            public void actionDone(ActionEvent arg0) {
                chatService.createMultiUserChat();
            }
        };

        if (chatService != null) {
            synchronized (chatService.enabledListeners) {
                chatService.enabledListeners.add(new EnabledListener() {
                    public void onEnabledChanged(boolean enabled) {
                        action.setEnabled(enabled);
                    }
                });
                action.setEnabled(chatService.enabled);
            }
        } else {
            action.setEnabled(false);
        }

        return action;
    }

    public boolean canOpen(ChatDocument document) {
        return true;
    }

    /**
     * Reuses an open one-to-one document for the contact's bare address if there is one. Otherwise
     * it builds one, and an IllegalStateException from the constructor is treated as a
     * disconnected account, ending the call with a dialog. The window is then shown later on the
     * Swing thread.
     */
    public void startChat(final RosterEntryService contact) {
        OneToOneChatDocument doc = findOneToOneChat(contact.getContactAddress());
        if (doc == null) {
            try {
                doc = new OneToOneChatDocument(accountService, contact, null);
            } catch (IllegalStateException ise) {
                Dialogs.showMessageDialog("Your account has disconnected", "Account Disconnected");
                return;
            }
            canOpen(doc);
            synchronized (openDocuments) {
                openDocuments.add(doc);
            }
        }
        final ChatDocument openChat = doc;
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                showChatWindow(openChat);
            }
        });
    }

    /**
     * Returns if the dialog is cancelled or no contact is picked; the dialog's reason text becomes
     * the chat name, and the chat is created on a CreateChatThread.
     */
    public void createMultiUserChat() {

        AbstractChatRequestDialog invitations = new InviteContactsChat(accountService);
        if (!invitations.showInviteDialog()) {
            return;
        }

        Collection<RosterEntryService> contacts = invitations.getContacts();
        String chatName = invitations.getReason();

        if (contacts.size() == 0) {
            Dialogs.showMessageDialog("Chat must include at least one contact.",
                    "Cannot Create Chat Session", null, Dialogs.DialogIcon.INFORMATION);
            return;
        }

        new CreateChatThread(this, "Create multi-user chat", contacts, chatName).start();
    }


    /**
     * enabled only sets the state of the actions, on the Swing thread. listening controls the
     * connection listeners, which are added or removed only when it differs from the current
     * field, so repeated calls with the same value change nothing.
     */
    public void updateListening(final boolean enabled, boolean listening) {

        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                synchronized (enabledListeners) {
                    for (EnabledListener enabledListener : enabledListeners) {
                        enabledListener.onEnabledChanged(enabled);
                    }
                    ChatService.this.enabled = enabled;
                }
            }
        });
        XMPPConnection conn = accountService.getAccount().getXmppConnection();
        if (listening && !this.listening) {
            MultiUserChat.addInvitationListener(conn, invitationListener);

            // Lets through only Message packets from senders with no open one-to-one chat, so
            // MessageListener receives only messages that may start a new chat.
            conn.addPacketListener(messageListener, new PacketTypeFilter(Message.class) {
                public boolean accept(Packet packet) {
                    if (!super.accept(packet)) {
                        return false;
                    }
                    String from = packet.getFrom();
                    return findOneToOneChat(from) == null;
                }
            });

            this.listening = true;
        } else if (!listening && this.listening) {
            MultiUserChat.removeInvitationListener(conn, invitationListener);
            conn.removePacketListener(messageListener);
            this.listening = false;
        }
    }

    /**
     * Compares bare addresses by cutting everything from the first slash, so "user@host/home"
     * matches an open chat with "user@host/work". Entries with a null address are skipped, and
     * null is returned when nothing matches.
     */
    private OneToOneChatDocument findOneToOneChat(String participant) {
        String participantBare = participant.contains("/") ? participant.substring(0, participant.indexOf("/")) : participant;
        synchronized (openDocuments) {
            for (ChatDocument openDocument : openDocuments) {
                if (openDocument instanceof OneToOneChatDocument) {
                    String match = ((OneToOneChatDocument) openDocument).getContact().getContactAddress();
                    if (match != null) {
                        match = match.contains("/") ? match.substring(0, match.indexOf("/")) : match;
                        if (match.equals(participantBare)) {
                            return (OneToOneChatDocument) openDocument;
                        }
                    }
                }
            }
        }
        return null;
    }

    @Override
    public List<GeneiousAction> getActionsEnabledWhenServiceSelected() {
        List<GeneiousAction> actions = new ArrayList<GeneiousAction>();
        actions.add(createNewChatAction(this, true));
        return actions;
    }

    @Override
    public void initialize(GeneiousServiceListener controller) {
        super.initialize(controller);
    }

    /**
     * Shows the window that will contain {@code chatDocument}. If a one to one chat already has a window
     * that window is shown. Otherwise a new window is created and made visible
     *
     * @param chatDocument the chat document to show
     */
    void showChatWindow(final ChatDocument chatDocument) {
        // Only one-to-one windows are reused, looked up by the contact's full address; multi-user
        // chats always get a new window.
        if (chatDocument instanceof OneToOneChatDocument && viewers.get(((OneToOneChatDocument) chatDocument).getContact().getContactAddress()) != null) {
            viewers.get(((OneToOneChatDocument) chatDocument).getContact().getContactAddress()).showChatFrame();
            return;
        }
        final JFrame frame = new JFrame();
        final ChatViewer viewer = new ChatViewer(chatDocument, frame);

        if (chatDocument instanceof OneToOneChatDocument) {
            String chatId = ((OneToOneChatDocument) chatDocument).getContact().getContactAddress();
            viewers.put(chatId, viewer);
        }
        frame.setIconImage(IconUtilities.getImage("geneious_32.png"));
        // The frame does not close by itself; windowClosing below decides whether to dispose it.
        frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        frame.add(viewer);
        // Pressing Enter in the frame presses the send button.
        frame.getRootPane().setDefaultButton(viewer.getSendButton());
        frame.addWindowListener(new WindowListener() {
            public void windowOpened(WindowEvent windowEvent) {
                viewer.getTextField().requestFocus();
            }

            public void windowClosing(WindowEvent windowEvent) {
                // a multi-user chat window is only disposed once the chat has closed
                if (chatDocument instanceof MultiUserChatDocument) {
                    MultiUserChatDocument multiUserChatDocument = (MultiUserChatDocument) chatDocument;
                    // If close() returns false, the multi-user window stays open.
                    if (multiUserChatDocument.close()) {
                        frame.dispose();
                    }
                } else {
                    frame.dispose();
                }
            }

            public void windowClosed(WindowEvent windowEvent) {
            }

            public void windowIconified(WindowEvent windowEvent) {

            }

            public void windowDeiconified(WindowEvent windowEvent) {

            }

            public void windowActivated(WindowEvent windowEvent) {

            }

            public void windowDeactivated(WindowEvent windowEvent) {

            }
        });
        frame.setPreferredSize(new Dimension(600, 400));
        frame.pack();
        frame.setVisible(true);
    }


    /**
     * Multi-user documents are collected first so the loop over openDocuments has finished before
     * any close() runs; the whole step holds the openDocuments lock.
     */
    public void closeMultiUserChats() {
        List<ChatDocument> toClose = new ArrayList<ChatDocument>();
        synchronized (openDocuments) {
            for (ChatDocument openDocument : openDocuments) {
                if (openDocument instanceof MultiUserChatDocument) {
                    toClose.add(openDocument);
                }
            }
            for (ChatDocument document : toClose) {
                ((MultiUserChatDocument) document).close();
            }
        }
    }

    private interface EnabledListener {
        void onEnabledChanged(boolean enabled);
    }

    /**
     * The returned handler removes the document from openDocuments when onActivated fires; its
     * other callbacks do nothing.
     */
    ChatEventHandler createDocumentListener(final MultiUserChatDocument document) {
        return new ChatEventHandler(document){


            void onActivated() {
                synchronized (openDocuments) {
                    openDocuments.remove(document);
                }
            }

            void onDeactivated() {
   
            }

            void onRemoved() {
         
            }

            void onMessageAdded(ChatMessage message) {
                
            }

            @Override
            void onUpdated() {
                
            }

            @Override
            void onClosed() {
                
            }
        };
    }

}
