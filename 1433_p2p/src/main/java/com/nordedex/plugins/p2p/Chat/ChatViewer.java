/*
 * Shows a chat as HTML in a read-only pane above a text field and Send button. History from the
 * chat document, and later messages arriving through listener callbacks, pass through addMessage.
 * That method appends to messageBuilder and rewrites the whole pane each time. Send hands the
 * typed text to document.a_3 and clears the field. The constructor attaches a one-to-one or
 * multi-user listener according to the document's class and keeps the frame title in step with
 * document.a(). A DocumentFilter caps the input field at MAX_PASTE_SIZE characters.
 */
package com.nordedex.plugins.p2p.Chat;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GTextField;
import com.nordedex.geneious.publicapi.components.GTextPane;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.plugins.p2p.rosterEntry.RosterEntryService;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;

/**
 * This is a chat viewer being displayed in a frame.
 */
public class ChatViewer extends JPanel {
    /**
     * Package-visible so the listener classes can disable these controls and write status text
     * into the field.
     */
    final JTextField whereYouType;
    final JButton sendButton;

    private final ChatDocument document;
    /**
     * Sender of the last shown message. It is null at the start and after a meta message, which
     * forces the next message to show its sender's name.
     */
    private String lastSentBy;
    private JTextPane messagePane;

    /**
     * We create the HTML starting here and add to it as the chat proceeds.
     * When successive messages are from the same person, we don't repeat their name.
     */
    private StringBuilder messageBuilder = new StringBuilder();

    private final JFrame frame;

     /**
      * Width in pixels of the gap between the input field and the Send button.
      */
     private static final int SPACING = 8;
    // Maximum number of characters allowed in the message field
    private static final int MAX_PASTE_SIZE = 100000;

    public ChatViewer(ChatDocument chatDocument, JFrame frame) {
        if (frame == null) {
            throw new IllegalArgumentException("frame cannot be null!!!");
        }
        this.frame = frame;
        document = chatDocument;
        setLayout(new BorderLayout());

        whereYouType = new GTextField();
        ((AbstractDocument)whereYouType.getDocument()).setDocumentFilter(new DocumentFilter() {

            @Override
            public void remove(FilterBypass fb, int offset, int length) throws BadLocationException {
                fb.remove(offset, length);
            }

            @Override
            public void insertString(FilterBypass fb, int offset, String string, AttributeSet attr) throws BadLocationException {
                // An insert that would push the total past MAX_PASTE_SIZE is refused whole, not
                // truncated. For example, with 99,990 characters present, pasting 20 shows a
                // warning and inserts nothing.
                if (whereYouType.getText().length() + string.length() > MAX_PASTE_SIZE) {
                        Dialogs.showDialog(new Dialogs.DialogOptions(Dialogs.OK_ONLY, "Warning", ChatViewer.this, Dialogs.DialogIcon.INFORMATION), "Messages must be fewer than 100000 characters in length." );
                        return;
                }
                fb.insertString(offset, string, attr);
            }

            @Override
            public void replace(FilterBypass fb, int offset, int length, String text, AttributeSet attrs) throws BadLocationException {
                // The replaced length is subtracted first. With 100,000 characters, replacing a
                // 50-character selection with 30 gives 99,950 + 30 = 99,980, which is allowed.
                int currentLength = whereYouType.getText().length();
                int minusRemoved = currentLength - length;
                if (minusRemoved + text.length() > MAX_PASTE_SIZE) {
                        Dialogs.showDialog(new Dialogs.DialogOptions(Dialogs.OK_ONLY, "Warning", ChatViewer.this, Dialogs.DialogIcon.INFORMATION), "Messages must be fewer than 100000 characters in length." );
                        return;
                }

                fb.replace(offset, length, text, attrs);
            }
        });

        sendButton = new JButton("Send");
        sendButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                document.a_3(whereYouType.getText());
                whereYouType.setText("");

                // Moving the caret near the end of the pane scrolls the view to the newest
                // message.
                messagePane.setCaretPosition(messagePane.getDocument().getLength()-1);
            }
        });

        JPanel whereYouTypePanel = new JPanel(new BorderLayout());
        whereYouTypePanel.add(whereYouType,BorderLayout.CENTER);

        JPanel rightComponent = new JPanel();
        rightComponent.setLayout(new BorderLayout());
        rightComponent.add(sendButton, BorderLayout.CENTER);
        rightComponent.setBorder(BorderFactory.createEmptyBorder(0, SPACING, 0, 0));

        whereYouTypePanel.add(rightComponent, BorderLayout.EAST);
        whereYouTypePanel.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));

        add(whereYouTypePanel, BorderLayout.SOUTH);

        messagePane = new GTextPane();
        messagePane.setContentType("text/html");
        messagePane.setEditable(false);
        setTitle();
        // setTitle must run before this line, because the pane's initial HTML includes title.
        messagePane.setText(start + title + end);

        // History is replayed through addMessage, so name suppression and meta-message formatting
        // apply to it as well.
        for (ChatMessage historyMessage : chatDocument.a_6()) {
            addMessage(historyMessage);
        }

        // Any document that is not one-to-one is treated as multi-user; a different type would
        // fail the cast.
        if(chatDocument instanceof OneToOneChatDocument) {
            ChatViewerOneToOneListener listener = new ChatViewerOneToOneListener(this, chatDocument);
            ((OneToOneChatDocument)chatDocument).a(listener);
        } else {
            assert(chatDocument instanceof MultiUserChatDocument);
            ChatViewerMultiUserListener listener = new  ChatViewerMultiUserListener(this, chatDocument, frame, chatDocument);
            ((MultiUserChatDocument)chatDocument).a(listener);
        }

        // Also re-applied whenever the document fires its RosterEntryService.b callback; the
        // callback's arguments are ignored.
        frame.setTitle(chatDocument.a());
        chatDocument.a(new RosterEntryService.b() {
            public void a(String s, String userName) {
                frame.setTitle(chatDocument.a());
            }
        });

        JScrollPane sp = new JScrollPane(messagePane);
        JPanel viewerPanel = new JPanel();
        viewerPanel.setLayout(new BorderLayout());
        viewerPanel.setBorder(BorderFactory.createEmptyBorder(8, 8, 0, 8));
        viewerPanel.add(sp, BorderLayout.CENTER);
        add(viewerPanel, BorderLayout.CENTER);

    }

    JButton getSendButton() {
        return sendButton;
    }

    JTextField getTextField() {
        return whereYouType;
    }

    final static String start = "<html>" + GuiUtilities.getHtmlHead() + "<body>";
    final static String end = "<body>";
    String title;
    /**
     * The title is the escaped text of document.b() in italics. It is computed once in the
     * constructor and prefixed to every rewrite of the pane.
     */
    void setTitle() {
        this.title = "<i>" + escapeHtml(document.b()) + "</i>";
    }

    /**
     * String.valueOf turns null into "null". The & is replaced first so the entities produced by
     * the later replacements are not escaped again; for example, "a<b" becomes "a&lt;b".
     */
    private static String escapeHtml(Object value) {
        String text = String.valueOf(value);
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /**
     *  displays the chat message, suppressing the name if it is from the same person as the last message.
     */
    final void addMessage(ChatMessage message) {

        // A meta message appears in italics and clears lastSentBy, so the next ordinary message
        // shows its sender again.
        if(message instanceof ChatMetaMessage) {
            messageBuilder.append("<br><br><i>").append(escapeHtml(message.toString())).append("</i>");
            lastSentBy = null;
        } else {
            // The bold name header appears only when the sender changes; two messages in a row
            // from the same sender share one header.
            if(lastSentBy == null || !lastSentBy.equals(message.a())) {
                messageBuilder.append("<br><br><b>").append(escapeHtml(message.a())).append(":</b>");
            }

            // Spaces become &nbsp; so runs of spaces survive HTML whitespace collapsing.
            final String theMessage = message.b().replace("<", "&lt;").replace(">", "&gt;").replace(" ", "&nbsp;");
            messageBuilder.append("<br>").append(theMessage);
            lastSentBy = message.a();
        }


        // The full HTML is rebuilt on every call, so the cost grows with the length of the chat.
        messagePane.setText(start + title + messageBuilder.toString() + end);
        messagePane.invalidate();

        // Only in one-to-one chats, and only for ordinary messages, does an incoming message bring
        // the frame forward.
        if (document instanceof OneToOneChatDocument && !(message instanceof ChatMetaMessage)) {
            showChatFrame();
        }

    }

    public void showChatFrame() {
        if (!frame.isVisible()) {
            frame.setVisible(true);
        }

        // Making Send the default button lets Enter in the frame send the message.
        frame.getRootPane().setDefaultButton(getSendButton());
        com.nordedex.utilities.Y.a(frame);
        whereYouType.requestFocusInWindow();
    }
}
