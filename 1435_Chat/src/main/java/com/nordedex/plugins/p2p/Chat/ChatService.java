/*
 * Exposes chat as a browsable database service for one Jabber account. It cannot be searched; it
 * starts one-to-one chats with roster contacts and multi-user chats chosen in a participant
 * dialog, and keeps every open ChatDocument in a shared set that is always accessed under its own
 * lock. updateConnection relays connection changes on the Swing thread to registered
 * ConnectionListeners, such as the menu action's enabler, and attaches or detaches the invitation
 * and message listeners on the account's XMPP connection. Incoming messages reach messageListener
 * only when they are Message packets from a sender with no existing one-to-one chat document.
 */
package com.nordedex.plugins.p2p.Chat;

import com.nordedex.geneious.common.privateapi.i;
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
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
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
import javax.swing.WindowConstants;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smackx.muc.InvitationListener;
import org.jivesoftware.smackx.muc.MultiUserChat;

import com.nordedex.geneious.common.updatedProperties.UrlStrings;

public class ChatService extends DatabaseService implements i {

    /**
     * Domain used to build multi-user chat room addresses, read once at class load.
     */
    public static final String CHAT_SERVICE_DOMAIN = UrlStrings.get().getUrlString(
            "CHAT_SERVICE");
    /**
     * Open viewers for one-to-one chats, keyed by the document's a_9().c_3() value, so a repeat
     * call to showChatWindow for the same contact brings back the existing frame instead of
     * building a new one.
     */
    private final Map<String, ChatViewer> chatViewers = new HashMap<String, ChatViewer>();
    static Logger LOG = Logger.getLogger(ChatService.class.getName());

    public boolean isBrowsable() {
        return true;
    }

    public ChatService(JabberAccountService service) {
        this.jabberAccountService = service;
    }

    @Override
    public String getName() {
        return "Chat";
    }

    @Override
    public String getDescription() {
        return "Chat"
                + " with" + jabberAccountService.getName();
    }

    public String getHelp() {
        return new StringBuilder("Chat"
        ).toString();
    }

    public Icons getIcons() {
        return null;
    }

    public String getUniqueID() {
        // Derived from the account's ID, for example "acct1" gives "acct1_chat", so each account's
        // chat service has its own ID.
        return jabberAccountService.getUniqueID() + "_chat";
    }

    ;

    @Override
    public QueryField[] getSearchFields() {
        return new QueryField[0];
    }

    public void retrieve(Query query,
                         RetrieveCallback callback,
                         URN[] compatibleUrns)
            throws DatabaseServiceException {
        // getSearchFields offers no fields, and any retrieve call fails with
        // UnsupportedOperationException rather than returning empty results.
        throw new UnsupportedOperationException("You can't search a chat service");
    }

    public boolean isProOnly() {
        return true;
    }

    /**
     * Builds the Collaboration menu action, which opens the participant dialog through
     * createMultiUserChat. The listener is registered and connected is read inside the same
     * connectionListeners lock that updateConnection uses, so the action cannot miss a state
     * change that lands between registration and the first read.
     */
    public static NordedexAction createMenuAction(
            final ChatService service, boolean showInMenu) {
        final NordedexAction action = new NordedexAction(
                new NordedexActionOptions("New Chat Session...",
                        "Start a new chat session with this contact",
                        IconUtilities.getIcons("chat16.png", "chat32.png"),
                        null,
                        GeneiousActionOptions.MainMenu.Collaboration,
                        showInMenu,
                        false,
                        null,
                        true,
                        0.26)
        ) {
            @Override
            public void actionDone(ActionEvent e) {
                service.createMultiUserChat();
            }
        };

        if (service != null) {
            synchronized (service.connectionListeners) {
                service.connectionListeners.add(new ConnectionListener() {
                    @Override
                    public void onConnectionChanged(boolean connectedNow) {
                        action.setEnabled(connectedNow);
                    }
                });
                action.setEnabled(service.connected);
            }
        } else {
            action.setEnabled(false);
        }
        return action;
    }

    public boolean isValidDocument(ChatDocument document) {
        return true;
    }

    /**
     * Looks up an existing one-to-one chat by the contact's c_3() value with the resource removed.
     * Only when none exists is a new OneToOneChatDocument built and added to documents. A
     * construction failure reported as IllegalStateException becomes an error dialog, and no
     * window opens. The window is then shown later on the Swing thread.
     */
    public void startChat(RosterEntryService rosterEntryService) {
        OneToOneChatDocument chatDocument = findOneToOneChat(rosterEntryService.c_3());
        if (chatDocument == null) {
            try {
                chatDocument = new OneToOneChatDocument(
                        jabberAccountService, rosterEntryService, null
                );
            } catch (IllegalStateException e) {
                Dialogs
                        .showMessageDialog(e.getMessage(), "Could Not Start Chat",
                                GuiUtilities
                                        .getMainFrame(), Dialogs.DialogIcon.ERROR);
                return;
            }
            isValidDocument(chatDocument);
            // documents is also read by the packet filter on the connection's thread, so additions
            // hold its monitor.
            synchronized (documents) {
                documents
                        .add(chatDocument);
            }
        }
        final OneToOneChatDocument finalChatDocument = chatDocument;
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                showChatWindow(finalChatDocument);
            }
        });
    }

    /**
     * Returns early if a_2() on the dialog is false. The chat is then created on a separate named
     * thread, so the caller, such as the menu action, returns at once.
     */
    public void createMultiUserChat() {
        T chooseParticipantsDialog =
                new f(
                        jabberAccountService
                );
        if (!chooseParticipantsDialog.a_2()) {
            return;
        }

        final Collection<RosterEntryService> participants =
                chooseParticipantsDialog
                        .a_3();
        final String subject = chooseParticipantsDialog
                .a_4();

        // An empty selection is rejected with an information dialog before any thread starts.
        if (participants
                .size
                        () == 0) {
            Dialogs
                    .showMessageDialog(
                            "Chat must include at least one contact.",
                            "Cannot Create Chat Session",
                            null,
                            Dialogs.DialogIcon.INFORMATION
                    );
            return;
        }
        final Thread thread = new ChatService$3(
                this,
                "Create multi-user chat", participants, subject
        );
        thread.start();
    }

    /**
     * Last state passed to updateConnection; it is written under the connectionListeners lock and
     * read under it in createMenuAction.
     */
    private boolean connected = false;
    private final List<ConnectionListener> connectionListeners =
            new ArrayList<ConnectionListener>();

    /**
     * Listeners are notified and the state is recorded later on the Swing thread, while the
     * connection listeners are added or removed at once on the calling thread. The listening flag
     * makes repeat calls harmless: listen true while already listening, or false while not
     * listening, leaves the connection untouched, so nothing is registered twice.
     */
    public void updateConnection(final boolean connected, boolean listen) {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                synchronized (connectionListeners) {
                    for (ConnectionListener connectionListener : connectionListeners) {
                        connectionListener
                                .onConnectionChanged(
                                        connected
                                );
                    }
                    // Stored after the listeners run but inside the same lock, so an action
                    // registered in createMenuAction ends up matching the latest state either way.
                    ChatService.this.connected = connected;
                }
            }
        });
        final XMPPConnection connection =
                jabberAccountService
                        .a_7().a_7();
        if (listen
                && !listening
                ) {
            MultiUserChat.addInvitationListener(
                    connection, invitationListener
            );
            // Messages whose sender, with the resource removed, already has a one-to-one chat
            // document are filtered out here and never reach messageListener.
            connection.addPacketListener(
                    messageListener, new PacketTypeFilter(Message.class
            ) {
                        @Override
                        public boolean accept(Packet packet) {
                            if (
                                    !super
                                            .accept(
                                                    packet
                                            )
                                    ) {
                                return false;
                            }
                            String from = packet.getFrom();
                            return findOneToOneChat(
                                    from
                            ) == null;
                        }
                    }
            );
            listening = true;
        } else if (
                !listen
                        && listening
                ) {
            MultiUserChat.removeInvitationListener(
                    connection, invitationListener
            );
            connection.removePacketListener(messageListener);
            listening = false;
        }
    }

    boolean listening = false;
    private PacketListener messageListener = new ChatService$4(this);

    /**
     * Scans documents for a one-to-one chat whose a_9().c_3() value matches from, comparing both
     * without the resource part, so "alice@host/laptop" matches a chat stored as "alice@host".
     * Documents with a null value are skipped, and null is returned when nothing matches.
     */
    private OneToOneChatDocument findOneToOneChat(String from) {
        from =
                stripResource(
                        from
                );
        synchronized (documents) {
            for (ChatDocument document : documents) {
                if (document instanceof OneToOneChatDocument) {
                    String with =
                            ((OneToOneChatDocument) document)
                                    .a_9()
                                    .c_3();
                    if (with == null) {
                        continue;
                    }
                    with =
                            stripResource(
                                    with
                            );
                    if (with.equals(from)) {
                        return (OneToOneChatDocument) document;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Cuts at the first "/": "bob@host/home/x" becomes "bob@host", and a JID with no "/" comes
     * back unchanged.
     */
    static String stripResource(String xmppJid) {
        if (xmppJid
                .contains(
                        "/"
                )) {
            xmppJid =
                    xmppJid.substring(
                            0,
                            xmppJid.indexOf(
                                    "/"
                            )
                    );
        }
        return xmppJid;
    }

    private InvitationListener invitationListener = new ChatService$10(this);
    final Set
            <ChatDocument> documents =
            new HashSet<ChatDocument
                    >();
    final JabberAccountService jabberAccountService;

    public List<GeneiousAction> getActionsEnabledWhenServiceSelected() {
        List<GeneiousAction> actions = new ArrayList<GeneiousAction>();
        actions
                .add(
                        ChatService
                                .createMenuAction(
                                        this, true));
        return actions;
    }

    @Override
    public void initialize(GeneiousServiceListener listener) {
        super.initialize(listener);
    }

    /**
     * Builds and shows Swing frames, so it should run on the Swing thread. For a one-to-one chat
     * whose key is already in chatViewers, the stored viewer's frame is shown again. Otherwise a
     * new 600x400 frame is built around a ChatViewer and, for one-to-one chats only, stored under
     * that key.
     */
    void showChatWindow(ChatDocument document) {
        if (document instanceof OneToOneChatDocument && chatViewers.get(((OneToOneChatDocument) document).a_9().c_3()) != null){
            chatViewers.get(((OneToOneChatDocument) document).a_9().c_3()).showChatFrame();
        }
        else {
        final JFrame frame = new JFrame();
        final ChatViewer viewer =
                new ChatViewer(
                        document,
                        frame
                );
        if (document instanceof OneToOneChatDocument){
        String key = ((OneToOneChatDocument) document).a_9().c_3();
        chatViewers.put(key, viewer);
        }
        frame.setIconImage(IconUtilities.getImage("geneious_32.png"));
        // Closing is handled in windowClosing, so a multi-user chat can leave its room before the
        // frame is disposed.
        frame.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        frame.add(viewer);
        // Pressing Enter in the frame triggers the viewer's send button.
        frame.getRootPane().setDefaultButton(viewer.getSendButton());
        frame.addWindowListener(new WindowListener() {
            public void windowOpened(WindowEvent e) {
                viewer.getTextField().requestFocus();
            }

            public void windowClosing(WindowEvent e) {
                if (document instanceof MultiUserChatDocument) {
                    if (((MultiUserChatDocument) document).closeChat()) {
                        frame.dispose();
                    }
                } else {
                    frame.dispose();
                }
            }

            public void windowClosed(WindowEvent e) {
            }

            public void windowIconified(WindowEvent e) {
            }

            public void windowDeiconified(WindowEvent e) {
            }

            public void windowActivated(WindowEvent e) {
            }

            public void windowDeactivated(WindowEvent e) {
            }
        });
        frame.setPreferredSize(new Dimension(600, 400));
        frame.pack();
        frame.setVisible(true);
        }
    }

    /**
     * Multi-user chats are gathered first and closed in a second loop. closeChat calls each
     * listener's a(), and a listener from createListener then removes the document from documents;
     * doing that while iterating documents itself would throw ConcurrentModificationException.
     */
    public void closeMultiUserChats() {
        final List<ChatDocument> multiUserChats = new ArrayList<ChatDocument>();
        synchronized (documents) {
            for (ChatDocument document : documents) {
                if (document instanceof MultiUserChatDocument) {
                    multiUserChats.add(document);
                }
            }
            for (ChatDocument chatDocument : multiUserChats) {
                ((MultiUserChatDocument) chatDocument).closeChat();
            }
        }
    }

    /**
     * Its a() callback, reached from leaveChat, removes the document from documents under that
     * set's lock; the other callbacks do nothing.
     */
    private Q createListener(final MultiUserChatDocument document) {
        return new Q(document) {
            // Forget the chat once it has been left
            @Override
            void a() {
                synchronized (documents) {
                    documents.remove(document);
                }
            }

            @Override
            void b() {
            }

            @Override
            void c() {
            }

            @Override
            void a(ChatMessage message) {
            }

            @Override
            void d() {
            }

            @Override
            void e() {
            }
        };
    }

    /**
     * Static route for other classes in the package to get such a listener for a given service.
     */
    static
    Q createListenerFor(
            ChatService service, MultiUserChatDocument document) {
        return service.createListener(
                document
        );
    }

    /**
     * Called on the Swing thread by updateConnection with the new state.
     */
    private interface ConnectionListener {
        public void onConnectionChanged(boolean connected);
    }

}
