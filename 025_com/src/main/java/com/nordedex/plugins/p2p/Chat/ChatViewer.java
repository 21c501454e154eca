package com.nordedex.plugins.p2p.Chat;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GTextField;
import com.nordedex.geneious.publicapi.components.GTextPane;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.plugins.p2p.rosterEntry.RosterEntryService;
import com.nordedex.utilities.GuiUtils;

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
import javax.swing.SwingUtilities;
import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;

/**
 * A JPanel that shows a chat and lets the user send messages to it.
 * 
 */

public class ChatViewer extends JPanel {
    /**
     * The TextField which the user types into.
     */
    final JTextField whereYouType;

    /**
     * The Send Button, clicking on which will send the chat message.
     */
    final JButton sendButton;

    // The Document represented by this viewer.
    private final ChatDocument document;

    // The sender of the last message appended to the visible chat box.
    private String lastSentBy;

    // The visible message pane to which we append messages when we
    // send or receive them.
    private JTextPane messagePane;

    // The string builder which we manipulate to generate the chat box.
    private StringBuilder messageBuilder = new StringBuilder();

    /**
     * Owning window; its title tracks the document's short summary and it is raised whenever a
     * one-to-one message arrives.
     */
    private final JFrame frame;

    /**
     * Gap in pixels between the input field and the Send button, and around the type area and
     * message pane.
     */
    private static final int SPACING = 8;

    /**
     * Upper bound on the length of the input field's text; the document filter rejects any edit
     * that would push past it.
     */
    private static final int MAX_PASTE_SIZE = 100000;

    /**
     * Creates a new ChatViewer for the given chat document and JFrame.
     * 
     * @param document
     *            the chat document to associate with this new ChatViewer.
     * @param frame
     *            the JFrame into which this ChatViewer will be placed.
     */
    public ChatViewer(final ChatDocument document, final JFrame frame) {
        // Checked before use because listeners, title updates and showChatFrame all dereference
        // the frame.
        if (frame == null)
            throw new IllegalArgumentException("frame cannot be null!!!");

        this.frame = frame;

        this.document = document;

        // Layout the viewer.
        setLayout(new BorderLayout());

        // Create the field the user types into.
        whereYouType = new GTextField();

        // Add a filter that stops the user from typing too much in
        // the whereYouType area at once.
        ((AbstractDocument) whereYouType.getDocument()).
            setDocumentFilter(new DocumentFilter() {
                // Deletions only shrink the text, so they pass through without the length check.
                @Override
                public void remove(FilterBypass fb, int offset, int length)
                    throws BadLocationException
                {
                    fb.remove(offset, length);
                }
        
                @Override
                public void insertString(FilterBypass fb,
                  int offset,
                  String string,
                  AttributeSet attr)
                    throws BadLocationException
                {
                    // Projected length is the new text plus the current text; for example 99,990
                    // existing characters plus a 20 character paste gives 100,010, which is
                    // rejected.
                    if(string.length()+
                        whereYouType.
                            getText().
                                length()>MAX_PASTE_SIZE)
                    {
                        Dialogs.showDialog(new Dialogs.DialogOptions(
                            Dialogs.OK_ONLY, "Warning", ChatViewer.this,
                            Dialogs.DialogIcon.INFORMATION),
                            "Messages must be fewer than "+
                            MAX_PASTE_SIZE+
                            " characters in length."
                        );
                        // A rejected insert is dropped whole rather than truncated, so the field
                        // keeps its previous text.
                        return;
                    }

                    fb.insertString(offset, string, attr);
                }
            
                @Override
                public void replace(FilterBypass fb,
                  int offset,
                  int length,
                  String string,
                  AttributeSet attr)
                    throws BadLocationException
                {
                    // The replaced span is subtracted because it disappears, so replacing 10
                    // characters with 15 in a 99,995 character field gives 100,000 and is allowed.
                    if(string.length()+
                        whereYouType.
                            getText().
                                length()-
                                    length>MAX_PASTE_SIZE)
                    {
                        Dialogs.showDialog(new Dialogs.DialogOptions(
                            Dialogs.OK_ONLY, "Warning", ChatViewer.this,
                            Dialogs.DialogIcon.INFORMATION),
                            "Messages must be fewer than "+
                            MAX_PASTE_SIZE+
                            " characters in length."
                        );
                        return;
                    }
        
                    fb.replace(offset, length, string, attr);
                }
        });

        // Create a send button.
        sendButton = new JButton("Send");

        // Make it send the current message in whereYouType when
        // pushed.
        sendButton.addActionListener(new ActionListener() {
          // Runs on the event thread; the field is emptied only after sendMessage returns, and the
          // caret is moved to the last character of the log.
          public void actionPerformed(ActionEvent e) {
            // Ask the document to send a message.
            document.sendMessage(whereYouType.getText());
            
            // Delete the message from the input box.
            whereYouType.setText("");
            
            // Reset the caret.
            messagePane.setCaretPosition(messagePane.getDocument().getLength()-1);
          }
        });

        // Add the area where we type then housed in a JPanel that causes
        // this to resize with the size of the panel.
        JPanel typePanel = new JPanel(new BorderLayout());

        // House the field in the center and the send button on the
        // right side of this panel.
        typePanel.add(whereYouType, BorderLayout.CENTER);

        // Create a panel to hold the send button.
        JPanel buttonPanel = new JPanel();

        // Make the button fill this panel.
        buttonPanel.setLayout(new BorderLayout());
        buttonPanel.add(sendButton, BorderLayout.CENTER);

        // Leave a gap between the field and the button.
        buttonPanel.setBorder(
            BorderFactory.createEmptyBorder(
                0, SPACING, 0, 0));

        typePanel.add(buttonPanel, BorderLayout.EAST);

        // Space out the buttons some from the edge of the component.
        typePanel.setBorder(
            BorderFactory.
                createEmptyBorder(
                    SPACING, SPACING, 
                    SPACING, SPACING));

        // Add it to the viewer.
        add(typePanel, BorderLayout.SOUTH);

        // Create the pane in which we place our messages.
        messagePane = new GTextPane();

        // Set it to display HTML so that we can control things like text
        // color.
        messagePane.setContentType("text/html");

        // Disallow editing (we want this to act as a log).
        messagePane.setEditable(false);

        // Build the heading shown at the top of the chat.
        setTitle();

        // Set the pane up.
        messagePane.setText(start + title + "<body>");

        // Append all of the messages that have already occurred.
        for (ChatMessage message : document.getMessages()) {
            // Replays history so a viewer opened late shows earlier messages; runs before
            // listeners are registered.
            addMessage(message);
        }

        // If this shows info regarding a one-to-one chat...
        if (document instanceof OneToOneChatDocument) {
            // Listen for disconnection of the chat partner.
            ((OneToOneChatDocument) document).addChatListener(
                new ChatPanelBase(document) {
                    // Every callback body is posted with invokeLater because events may arrive on
                    // network threads while Swing components must change on the event thread.
                    @Override
                    void initializeContent() {
                        SwingUtilities.invokeLater(
                          new Runnable() {
                            public void run() {
                                // If it was offline before, clear the
                                // message.
                                if (!whereYouType.isEnabled()) {
                                    // Clears the offline notice shown in the disabled field, but
                                    // keeps a draft the user typed while enabled.
                                    whereYouType.setText("");
                                }
                                
                                // Re-enable the area where we type.
                                whereYouType.setEnabled(true);
                                sendButton.setEnabled(true);
                            }
                        });
                    }

                    @Override
                    void layoutContent() {
                        SwingUtilities.invokeLater(
                          new Runnable() {
                            public void run() {
                                // Disable the area where we type.
                                whereYouType.setEnabled(false);
                                sendButton.setEnabled(false);

                                // Tell the user what happened.
                                whereYouType.setText(
                                    "This contact is offline.");
                            }
                        });
                    }

                    @Override
                    void refreshContent() {
                        SwingUtilities.invokeLater(
                          new Runnable() {
                            public void run() {
                                // Disable the area where we type.
                                whereYouType.setEnabled(false);
                                sendButton.setEnabled(false);

                                // Tell the user that the buddy has been removed
                                // from the buddy list.
                                whereYouType.setText(
                                    "This contact is no longer in your contact list.");
                            }
                        });
                    }

                    @Override
                    void onMessage(final ChatMessage message) {
                        SwingUtilities.invokeLater(
                          new Runnable() {
                            public void run() {
                                addMessage(message);
                            }
                        });
                    }

                    @Override
                    void onReconnected() {
                        SwingUtilities.invokeLater(
                          new Runnable() {
                            public void run() {
                                whereYouType.setEnabled(true);
                                sendButton.setEnabled(true);
                                whereYouType.setText("");
                            }
                        });
                    }

                    @Override
                    void onOffline() {
                        SwingUtilities.invokeLater(
                          new Runnable() {
                            public void run() {
                                whereYouType.setEnabled(false);
                                sendButton.setEnabled(false);
                                whereYouType.setText("You are offline.");
                            }
                        });
                    }
            });
        }
        else {
            // Any document that is not one-to-one is treated as a multi-user chat; the cast throws
            // if that assumption fails.
            assert(document instanceof MultiUserChatDocument);
            ((MultiUserChatDocument) document).addChatListener(
                new ChatEventHandler(document) {
                    @Override
                    void onActivated() {
                        SwingUtilities.invokeLater(
                          new Runnable() {
                            public void run() {
                                // Disable the area where we type.
                                whereYouType.setEnabled(false);
                                sendButton.setEnabled(false);

                                // Tell the user what happened.
                                whereYouType.setText(
                                    "You have left this chat.");
                            }
                        });
                    }

                    @Override
                    void onDeactivated() {
                        // Unlike the other callbacks this touches the frame directly on the
                        // calling thread.
                        frame.setTitle(document.shortSummary());
                    }

                    @Override
                    void onRemoved() {
                        frame.setTitle(document.shortSummary());
                    }

                    @Override
                    void onMessage(final ChatMessage message) {
                        SwingUtilities.invokeLater(
                          new Runnable() {
                            public void run() {
                                addMessage(message);
                            }
                        });
                    }

                    @Override
                    void onReconnected() {
                        SwingUtilities.invokeLater(
                          new Runnable() {
                            public void run() {
                                // Tell the user that a multi-user chat
                                // cannot be reconnected to.
                                whereYouType.setText(
                                    "You cannot reconnect to a multi-user chat.");
                            }
                        });
                    }

                    @Override
                    void onOffline() {
                        SwingUtilities.invokeLater(
                          new Runnable() {
                            public void run() {
                                whereYouType.setEnabled(false);
                                sendButton.setEnabled(false);
                                whereYouType.setText("You are offline.");
                            }
                        });
                    }
            });
        }

        // Set after the listeners are attached; the rename listener below keeps it current.
        frame.setTitle(document.shortSummary());

        // Renaming the contact changes the summary, so the window title is rebuilt from the
        // document.
        document.addNameChangeListener(new RosterEntryService.RenameListener(){
            public void onRename(String original, String newName) {
                // Grab the new name.
                frame.setTitle(document.shortSummary());
            }

        });

        // Put the text pane in a scroll pane and add.
        JScrollPane scrollPane = new JScrollPane(messagePane);

        // Put the scroll pane in a panel with a margin around it that
        // fills the rest of the viewer.
        JPanel borderPanel = new JPanel();
        borderPanel.setLayout(new BorderLayout());
        borderPanel.setBorder(
            BorderFactory.createEmptyBorder(SPACING, SPACING, 0, SPACING));
        borderPanel.add(scrollPane, BorderLayout.CENTER);
        
        this.add(borderPanel, BorderLayout.CENTER);
    }

    /**
     * A utility method for getting the send button for testing.
     * 
     * @return the send button.
     */
    JButton getSendButton() {
        return sendButton;
    }

    /**
     * A utility method for getting the where you type text field for
     * testing.
     * 
     * @return the where you type text field.
     */
    JTextField getTextField() {
        return whereYouType;
    }

    // The beginnings of the HTML document that displays the chat
    // box.
    final static String start = 
        "<html>" + 
            GuiUtilities.getHtmlHead() +
            "<body>";
    
    // The end of the HTML document that displays the chat box.
    final static String end = "<body>";

    // The heading shown at the beginning of the chat display, built
    // from the document.
    String title;

    /**
     * Builds the heading shown at the top of the chat from the
     * document.
     */
    void setTitle() {
        title = "<i>" + document.getStarted() + "</i>";
    }

    /**
     * Appends the given message to the chat log of this viewer and
     * updates the displayed messages.
     *
     * @param message the message to show.
     */
    final void addMessage(ChatMessage message) {
        // If the thing sent to the chat is a message from the chat
        // document itself...
        if (message instanceof ChatMetaMessage) {
            messageBuilder.
                append("<br><br><i>").
                    append(escapeHtml(message.toString())).
                        append("</i>");
            
            // The next message will show who sent it in any event.
            lastSentBy = null;
        }
        else {
            // If this is the start of a new message (one from someone whose
            // messages haven't show since the last non-message...
            if (lastSentBy == null ||
                !lastSentBy.equals(message.getSentBy()))
            {
                messageBuilder
                    .append("<br><br><b>")
                        .append(escapeHtml(message.getSentBy()))
                            .append(":</b>");
            }
    
            // Grab the actual messages' content and replace spaces with HTML
            // spaces and &, > and < with HTML-friendly &amp;, &gt; and &lt;.
            String content = message
                    .getContent()
                        .replace("&", "&amp;")
                            .replace("<", "&lt;")
                                .replace(">", "&gt;")
                                    .replace(" ", "&nbsp;");
    
            // Place the message into the display.
            messageBuilder.append("<br>").append(content);
    
            // Remember this as the last sender.
            lastSentBy = message.getSentBy();
        }

        // Update the text pane.
        messagePane.setText(start + title + messageBuilder.toString() + "<body>");

        // Something changed.
        messagePane.invalidate();

        // If this is a one-to-one chat, show the window if it is
        // not showing already.
        if (document instanceof OneToOneChatDocument) {
            // Meta messages update the log without popping the window forward; only real chat
            // lines do.
            if (!(message instanceof ChatMetaMessage))
              showChatFrame();
        }
    }

    /**
     * Converts the given plain text into HTML text.
     *
     * @param text the text to convert.
     * @return the text with HTML special characters replaced.
     */
    private static String escapeHtml(String text) {
        // String.valueOf turns a null sender into the literal text "null" instead of throwing.
        return String.valueOf(text)
            .replace("&", "&amp;")
            .replace("<", "&lt;")
            .replace(">", "&gt;")
            .replace("\"", "&quot;");
    }

    /**
     * Shows the frame of this chat.
     */
    public void showChatFrame() {
        // Show the frame.
        if (!frame.isVisible())
          frame.setVisible(true);

        // Make hitting ENTER equivalent to sending the message.
        frame.getRootPane().setDefaultButton(getSendButton());

        // Bring the frame to the front.
        GuiUtils.notify(frame);

        // Focus on the message window.
        whereYouType.requestFocusInWindow();
    }
}
