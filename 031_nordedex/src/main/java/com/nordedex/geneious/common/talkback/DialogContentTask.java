/*
 * Builds the Swing parts of a report dialog and hands them out through three AtomicReference
 * holders, because run returns nothing. It makes a panel with the title message in the centre and
 * a five-row editable text area below it, plus a separate component that shows the subject's body.
 * The caller passes in the holders and reads them once run has finished.
 */
package com.nordedex.geneious.common.talkback;

import com.nordedex.components.Dialogs;
import com.nordedex.components.GTextArea;

import java.awt.BorderLayout;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;

class DialogContentTask implements Runnable {
    private final AtomicReference panelHolder;
    private final AtomicReference textAreaHolder;
    private final String title;
    private final Dialogs.DialogOptions dialogOptions;
    private final MessageWithSubject subject;
    private final AtomicReference componentHolder;

    public DialogContentTask(AtomicReference panelHolder, AtomicReference textAreaHolder, String title, Dialogs.DialogOptions dialogOptions, MessageWithSubject subject, AtomicReference componentHolder) {
        this.panelHolder = panelHolder;
        this.textAreaHolder = textAreaHolder;
        this.title = title;
        this.dialogOptions = dialogOptions;
        this.subject = subject;
        this.componentHolder = componentHolder;
    }

    public void run() {
        JPanel panel = new JPanel(new BorderLayout());
        panelHolder.set(panel);
        GTextArea textArea = new GTextArea();
        textArea.setWrapStyleWord(true);
        textAreaHolder.set(textArea);
        JComponent titleComp = Dialogs.createMessageComponent(title, true, dialogOptions);
        textArea.setRows(5);
        textArea.setEditable(true);
        JScrollPane textPane = new JScrollPane(textArea);
        // The typed text gets vertical scrolling only; this pane never scrolls sideways.
        textPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);

        panel.add(titleComp,
                BorderLayout.CENTER);
        panel.add(textPane, BorderLayout.SOUTH);

        JComponent c = Dialogs.createMessageComponent(subject.body, false, dialogOptions);
        // Only a JScrollPane result gets horizontal scrolling as needed; any other component from
        // createMessageComponent is stored as it came.
        if(c instanceof JScrollPane) {
            ((JScrollPane)c).setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        }
        componentHolder.set(c);
    }
}
