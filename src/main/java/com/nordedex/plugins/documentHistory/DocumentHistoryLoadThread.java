/*
 * Runs off the event thread to fetch a document's history and build one DocumentHistoryEntryPanel
 * per entry, stacked vertically inside a scroll pane. It writes the fetched history into the
 * shared component's documentHistory field, which the printing code later reads through
 * getDocumentHistory. A failure or an empty history only changes the text of the "Loading..."
 * label, through SwingUtilities.invokeLater; a non-empty history ends by handing the finished
 * scroll pane to a ScrollPaneSwapThread run through ThreadUtilities.invokeNowOrLater.
 */
package com.nordedex.plugins.documentHistory;

import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.publicapi.components.BorderlessScrollPane;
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
final JLabel statusLabel;
final DocumentHistoryViewerComponent component;

DocumentHistoryLoadThread(DocumentHistoryViewerComponent component, String name, JLabel label) {
super(name);
this.component = component;
statusLabel = label;
}

public void run() {
try {
// Stored on the component before the entries are read, so printing can see the history even when
// it has no entries; on an IOException the field keeps its old value.
component.documentHistory = component.annotatedPluginDocument.getDocumentHistory();
} catch (IOException e1) {
e1.printStackTrace();
ErrorUtilities.a("Couldn't get document history.", e1);
SwingUtilities.invokeLater(new Runnable() {
public void run() {
statusLabel.setText("Couldn't get document history.");
}
});
return;
}


List<DocumentHistoryEntry> historyEntryList = component.documentHistory.getHistoryEntries();
if(historyEntryList.size() == 0){
SwingUtilities.invokeLater(new Runnable() {
public void run() {
statusLabel.setText("There is no history for this document.");
}
});
return;
}

JPanel allPanelsPanel = new JPanel();
allPanelsPanel.setLayout(new BoxLayout(allPanelsPanel, BoxLayout.Y_AXIS));
allPanelsPanel.setBackground(Color.white);

// The entries sit at NORTH of a panel that tracks the viewport width, so they keep their preferred
// heights, take the visible width and scroll only vertically.
JPanel entirePanel = new DocumentHistoryViewerComponent.NoHorizontalScrollPanel(new BorderLayout());
entirePanel.setBackground(Color.white);


for(DocumentHistoryEntry entry : historyEntryList){
// On screen the options are shown (behind buttons) and the panel is not built for printing.
DocumentHistoryEntryPanel historyEntryPanel = new DocumentHistoryEntryPanel(entry, true, false);
historyEntryPanel.setBorder(DocumentHistoryViewerComponent.INDENT_BORDER);
allPanelsPanel.add(historyEntryPanel);
}

entirePanel.add(allPanelsPanel, BorderLayout.NORTH);

final JScrollPane scroll = new BorderlessScrollPane();
scroll.setViewportView(entirePanel);
scroll.getViewport().setBackground(Color.white);

ThreadUtilities.invokeNowOrLater(new ScrollPaneSwapThread(this, "set document history viewer component content after load", scroll));
}
}
