/*
 * Loads one document's history on its own thread and builds the scrollable list of entry panels
 * there, then hands the finished view to Swing. run() first stores the loaded history in the
 * shared component's documentHistory field. On a read failure or an empty history it only changes
 * the status label text via invokeLater. Otherwise it wraps one DocumentHistoryEntryPanel per
 * entry in a scroll pane and passes that to HistoryContentUpdater.
 */
package com.nordedex.plugins.documentHistory;

import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.publicapi.documents.DocumentHistoryEntry;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;

import java.awt.BorderLayout;
import java.awt.Color;
import java.io.IOException;
import java.util.List;

import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

class DocumentHistoryLoadThread extends Thread {

    final JLabel label;
    final DocumentHistoryViewerComponent component;

    DocumentHistoryLoadThread(DocumentHistoryViewerComponent component, String name, JLabel label) {
        super(name);
        this.component = component;
        this.label = label;
    }

    public void run() {
        try {
            // The history is stored on the shared component before any check, so the component
            // holds it even when it has no entries.
            component.documentHistory = component.annotatedPluginDocument.getDocumentHistory();
        } catch (IOException e) {
            e.printStackTrace();
            ErrorUtilities.a("Couldn't get document history.", e);
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    label.setText("Couldn't get document history.");
                }
            });
            return;
        }
        List<DocumentHistoryEntry> entries = component.documentHistory.getHistoryEntries();
        // An empty history only updates the label; no panel is built.
        if (entries.size() == 0) {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    label.setText("There is no history for this document.");
                }
            });
            return;
        }
        JPanel allHistoryPanel = new JPanel();
        allHistoryPanel.setLayout(new BoxLayout(allHistoryPanel, BoxLayout.Y_AXIS));
        allHistoryPanel.setBackground(Color.white);

        // The entries form a vertical box placed NORTH in a BorderLayout wrapper, so they keep
        // their preferred heights at the top instead of stretching.
        JPanel wrapperPanel = new DocumentHistoryViewerComponent.NoHorizontalScrollPanel(new BorderLayout());
        wrapperPanel.setBackground(Color.white);
        for(DocumentHistoryEntry entry : entries) {
            // Arguments true and false give each entry an options button and linked references.
            DocumentHistoryEntryPanel historyEntryPanel = new DocumentHistoryEntryPanel(entry, true, false);
            historyEntryPanel.setBorder(DocumentHistoryViewerComponent.INDENT_BORDER);

            allHistoryPanel.add(historyEntryPanel);
        }
        wrapperPanel.add(allHistoryPanel, BorderLayout.NORTH);
        JScrollPane scroll = new JScrollPane();
        scroll.setViewportView(wrapperPanel);
        scroll.getViewport().setBackground(Color.white);

        ThreadUtilities.invokeNowOrLater(new HistoryContentUpdater(this, "set document history viewer component content after load", scroll));
    }
}
